package picker;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a Uri returned by a file picker into a readable local file path: a file:// Uri gives its
 * own path, a content:// Uri is copied into the cache folder under its display name (so the
 * extension is kept).
 */
public class FilePickerHelper {

    public final Context context;
    public final FileSelectionListener listener;
    public final Activity activity;

    public FilePickerHelper(Context context, FileSelectionListener listener, Activity activity) {
        this.context = context;
        this.listener = listener;
        this.activity = activity;
    }

    /** Calls the listener with the local path; a null Uri or a failed copy calls nothing. */
    public void handleUri(Uri uri, int sdkInt) {
        if (uri == null) {
            return;
        }
        if ("file".equals(uri.getScheme())) {
            listener.onFileSelected(uri.getPath(), true);
            return;
        }
        // The copy keeps the document's display name, so a later pick with the same name replaces
        // the earlier copy in the cache.
        File copy = new File(context.getCacheDir(), displayName(uri));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            // The copy is made in 8 KB chunks, so a large document is never held in memory whole.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Log.v("MBC", "Cannot copy " + uri + ": " + e);
            return;
        }
        listener.onFileSelected(copy.getPath(), false);
    }

    /** The document's display name, or "picked." plus the extension of its MIME type. */
    public String displayName(Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                // getName keeps only the last path segment, so a display name holding slashes
                // still lands directly in the cache folder.
                return new File(c.getString(0)).getName();
            }
        } catch (Exception ignored) {
        }
        // Reached when the query fails or gives no name; for example, a document of type image/png
        // is named picked.png.
        return "picked." + MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
    }
}
