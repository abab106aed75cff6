/*
 * Handles a dialog button for two kinds of host, picked by the action code. For 0 the host is a
 * CatalogDownloadActivity: the dialog closes, the shared DownloadManager task is flagged as
 * cancelled, the catalog files are deleted, a long toast reports the cancellation and the activity
 * finishes. Any other code treats the host as a CatalogImportExcelActivity and starts an import in
 * "IMPORT_CREATE" mode without dismissing the dialog.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import app.download.DownloadManager;
import app.files.FileUtils;
import com.calmenia.mbc.gui.CatalogDownloadActivity;
import com.calmenia.mbc.gui.CatalogImportExcelActivity;
import com.calmenia.mbc_collection.R;

public final class DownloadCancelListener implements DialogInterface.OnClickListener {
    public final int action; // 0 == CatalogDownloadActivity, 1 == CatalogImportExcelActivity
    public final AppCompatActivity host;

    public DownloadCancelListener(AppCompatActivity host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        switch (action) {
            case 0:
                CatalogDownloadActivity downloadActivity = (CatalogDownloadActivity) host;
                dialog.dismiss();
                // Only the cancelled flag is set on the shared task; the file deletion that
                // follows runs at once on this thread.
                DownloadManager.getInstance().task.cancelled = true;
                FileUtils.deleteCatalogFiles();
                Toast.makeText(downloadActivity.getApplicationContext(), R.string.cancel_downloading,
                        Toast.LENGTH_LONG).show();
                downloadActivity.finish();
                break;
            default:
                ((CatalogImportExcelActivity) host).startImport("IMPORT_CREATE");
                break;
        }
    }
}
