package picker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked file Uri into a readable local path: a file Uri is used as it is, any other Uri
 * is copied into the cache folder under its display name.
 */
public final class FilePickerHelper {
    public final Context context;
    public final FileSelectionListener listener;
    public final Activity activity;

    public FilePickerHelper(Context context, FileSelectionListener listener, Activity activity) {
        this.context = context;
        this.listener = listener;
        this.activity = activity;
    }

    public void handleUri(Uri uri, int sdkInt) {
        if (uri == null) return;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            listener.onFileSelected(uri.getPath(), true);
            return;
        }
        String name = uri.getLastPathSegment();
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getColumnIndex(OpenableColumns.DISPLAY_NAME) >= 0) {
                name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        File copy = new File(context.getCacheDir(), new File(String.valueOf(name)).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        listener.onFileSelected(copy.getAbsolutePath(), false);
    }
}
