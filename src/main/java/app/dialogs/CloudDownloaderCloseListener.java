/*
 * Works like the cancel listener but on a button press: it dismisses the dialog, stops the
 * activity's cloud download and finishes the activity, in that order.
 */
package app.dialogs;

import android.content.DialogInterface;

import com.calmenia.mbc.gui.CatalogCloudDownloaderActivity;

public final class CloudDownloaderCloseListener implements DialogInterface.OnClickListener {
    public final CatalogCloudDownloaderActivity activity;

    public CloudDownloaderCloseListener(CatalogCloudDownloaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        activity.stopDownloading();
        activity.finish();
    }
}
