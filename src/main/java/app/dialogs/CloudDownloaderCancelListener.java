/*
 * When the dialog is cancelled, stops the downloader activity's cloud download and then finishes
 * the activity, so stopping happens while the activity is still alive.
 */
package app.dialogs;

import android.content.DialogInterface;

import com.calmenia.mbc.gui.CatalogCloudDownloaderActivity;

public final class CloudDownloaderCancelListener implements DialogInterface.OnCancelListener {
    public final CatalogCloudDownloaderActivity activity;

    public CloudDownloaderCancelListener(CatalogCloudDownloaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.stopDownloading();
        activity.finish();
    }
}
