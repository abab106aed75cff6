/*
 * Downloads catalog icons in the background for the screen that lists catalogs. It uses the
 * catalog list already cached in Session, reading it from the server only when it is missing, then
 * downloads every non-empty icon filename. The status field lets code that holds the task through
 * CatalogIconsManager tell a run in progress from an ended one, and the listener is told when the
 * run ends.
 */
package icons;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import app.catalog.CatalogInfo;
import app.catalog.CatalogUpdateTask;
import app.files.FileUtils;

import asynctask.BackgroundTask;

import java.util.ArrayList;

/**
 * Downloads the icon of each catalog of the server's list from iconsUrl into
 * <picture folder>/<iconsFolder>. The list is read first when it has not been read yet.
 */
public final class CatalogIconsTask extends BackgroundTask<Void, Void, Boolean> {

    public CatalogIconsManager.CatalogIconsListener listener;

    /** 1 created, 2 running, 3 finished or cancelled. */
    public int status = 1;

    public final String iconsUrl;
    public final String iconsFolder;

    public CatalogIconsTask(String iconsUrl, String iconsFolder) {
        this.iconsUrl = iconsUrl;
        this.iconsFolder = iconsFolder;
    }

    @Override
    public final Boolean doInBackground() {
        status = 2;
        // The list URL is built from resources as catalogsUrl/folder_catalog/catalogsFilename, and
        // the list is cached in Session so later runs skip this read.
        if (Session.catalogInfos == null)
            Session.catalogInfos = CatalogUpdateTask.readCatalogList(Session.appContext.getString(R.string.catalogsUrl) + "/"
                    + Session.appContext.getString(R.string.folder_catalog) + "/" + Session.appContext.getString(R.string.catalogsFilename));
        ArrayList<CatalogInfo> catalogs = Session.catalogInfos;
        // A failed read leaves catalogInfos null and ends in false, so the next run tries to read
        // the list again.
        if (catalogs == null) return false;
        for (CatalogInfo catalog : catalogs) {
            // Cancellation is checked only between downloads, so a download already in progress
            // completes before the loop stops.
            if (cancelled) return false;
            if (!catalog.iconFilename.isEmpty())
                FileUtils.downloadFile(iconsUrl, catalog.iconFilename, iconsFolder);
        }
        return true;
    }

    @Override
    public final void onPostExecute() {
        status = 3;
        // The listener is called whether the run succeeded or not; no result is passed to it.
        if (listener != null) listener.onIconsDownloaded();
    }

    @Override
    public final void onCancelled() {
        status = 3;
        listener = null;
    }
}
