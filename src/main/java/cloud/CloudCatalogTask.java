package cloud;

import android.net.Uri;

import app.files.FileUtils;
import asynctask.BackgroundTask;
import com.calmenia.mbc.gui.Session;

/**
 * Asks the server for the date (yyyy-MM-dd) of the user's cloud archive, the file
 * <prefix><email>.xml of the folder, and keeps it in Session.cloudArchiveDate ("" when there is
 * none or the server cannot be reached).
 */
public final class CloudCatalogTask extends BackgroundTask<Void, Void, Boolean> {

    public final String url;
    public final String userEmail;
    public final String folder;
    public final String prefix;
    /**
     * 1 not started, 2 running, 3 done or cancelled.
     */
    public int state = 1;
    public CloudCatalogManager.CloudCatalogListener listener;

    public CloudCatalogTask(String url, String userEmail, String folder, String prefix) {
        this.url = url;
        this.userEmail = userEmail;
        this.folder = folder;
        this.prefix = prefix;
    }

    @Override
    public Boolean doInBackground() {
        state = 2;
        // Uri.encode escapes each value, so a plus sign in the email is not read as a space by the
        // server.
        Session.cloudArchiveDate = FileUtils.fetchUrlText(url + "?email=" + Uri.encode(userEmail)
                + "&product=" + Uri.encode(folder) + "&prefix=" + Uri.encode(prefix)).trim();
        // Success means a non-empty answer; the listener is called either way.
        return !Session.cloudArchiveDate.isEmpty();
    }

    @Override
    public void onPostExecute() {
        state = 3;
        if (listener != null) listener.onCloudCatalogUpdate();
    }

    @Override
    public void onCancelled() {
        state = 3;
        // A cancelled request does not call back.
        listener = null;
    }
}
