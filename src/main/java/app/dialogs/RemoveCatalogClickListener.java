/*
 * Confirms a catalog removal by building a query URL for the remove-catalog endpoint from the
 * product folder name, the session user's email and the catalog name. It then launches
 * CatalogCloudRemoverActivity through the activity's resultLauncher, so the outcome comes back to
 * that activity.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.content.Intent;

import com.calmenia.mbc.gui.AllCatalogsToDownloadActivity;
import com.calmenia.mbc.gui.CatalogCloudRemoverActivity;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class RemoveCatalogClickListener implements DialogInterface.OnClickListener {

    public final AllCatalogsToDownloadActivity activity;
    public final String catalogName;

    public RemoveCatalogClickListener(AllCatalogsToDownloadActivity activity, String catalogName) {
        this.activity = activity;
        this.catalogName = catalogName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        try {
            // Each value is URL-encoded as UTF-8, e.g. the name "A & B" becomes "A+%26+B", so
            // spaces and ampersands cannot break the query.
            String url = activity.getApplicationContext().getString(R.string.url_remove_catalog) + "?product="
                    + URLEncoder.encode(activity.getApplicationContext().getString(R.string.folder_catalog), "UTF-8")
                    + "&user_email=" + URLEncoder.encode(Session.getUserEmail(), "UTF-8") + "&name="
                    + URLEncoder.encode(catalogName, "UTF-8");
            Intent intent = new Intent(activity.getApplication(), CatalogCloudRemoverActivity.class);
            intent.putExtra("com.calmenia.mbc.URL", url);
            activity.resultLauncher.launch(intent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
