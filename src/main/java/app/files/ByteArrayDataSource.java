/*
 * Wraps a byte array as a read-only activation data source that always reports plain text. This
 * lets a data handler carry the array as mail content.
 */
package app.files;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * data source backed by a byte array
 */
public final class ByteArrayDataSource implements DataSource {
    public final byte[] data;

    public ByteArrayDataSource(byte[] data) {
        super();
        this.data = data;
    }

    @Override
    public final String getContentType() {
        return "text/plain";
    }

    @Override
    public final InputStream getInputStream() {
        // Each call returns a new stream positioned at the start, so the content can be read more
        // than once.
        return new ByteArrayInputStream(data);
    }

    @Override
    public final String getName() {
        return "ByteArrayDataSource";
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        // Writing is refused, so new content needs a new source.
        throw new IOException("read-only data source");
    }
}
