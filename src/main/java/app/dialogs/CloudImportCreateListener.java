/*
 * On a dialog button press, asks the cloud downloader activity to run its check in "IMPORT_CREATE"
 * mode. This listener does not dismiss the dialog.
 */
package app.dialogs;

import android.content.DialogInterface;

import com.calmenia.mbc.gui.CatalogCloudDownloaderActivity;

public final class CloudImportCreateListener implements DialogInterface.OnClickListener {
    public final CatalogCloudDownloaderActivity activity;

    public CloudImportCreateListener(CatalogCloudDownloaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        activity.runCheckAction("IMPORT_CREATE");
    }
}
