/*
 * Runs the app's startup work in doInBackground, then uses onPostExecute to move the user on from
 * the welcome screen. The background step copies catalog icon assets into the picture folder and
 * downloads and loads catalogs, notes and news. It then reads preferences into static Session
 * fields and writes several of them back, fetches the avatar and refreshes the SD card registry.
 * The state field (1 created, 2 working, 3 finished or cancelled) is read by DataLoadManager to
 * decide whether to start a new task and whether one is running.
 */
package app.startup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Xml;
import android.widget.Toast;

import app.catalog.Catalog;
import app.catalog.NoteRecord;

import app.dialogs.ImportUpdateOrExitListener;

import app.files.FileUtils;
import app.files.SdCardRegistry;

import asynctask.BackgroundTask;

import com.calmenia.mbc.gui.MainActivity;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.gui.WelcomeActivity;
import com.calmenia.mbc_collection.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;

public final class StartupTask extends BackgroundTask<Void, Void, Boolean> {
    /**
     * onPostExecute casts this to WelcomeActivity, so any other implementation would fail there
     * with a ClassCastException.
     */
    public DataLoadManager.DataLoadListener callback;
    /**
     * DataLoadManager.start replaces the task only at 3, and isRunning reports true only at 2.
     */
    public int state = 1;

    /**
     * Clearing the callback keeps a cancelled task away from the activity, and state 3 lets
     * DataLoadManager.start create a fresh task.
     */
    @Override
    public final void onCancelled() {
        callback = null;
        state = 3;
    }

    @Override
    public final void onPostExecute() {
        // Set before the early return, so a new task can start even when no activity was
        // listening.
        state = 3;

        // if no callback
        if (callback == null || result == null) {
            // A null result also ends here, though doInBackground as shown only ever returns true.
            return;
        }

        WelcomeActivity activity = (WelcomeActivity) callback;

        // if success
        if (result) {

            // When the card is missing, doInBackground returned true early, so this dialog is what
            // reports it; the quit button is handled by the listener, and the method returns
            // before the finish call below.
            if (!Session.isSdCardAvailable()) {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setIcon(R.drawable.ic_launcher);
                dialogBuilder.setTitle(activity.getString(R.string.app_name));
                dialogBuilder.setMessage(activity.getString(R.string.sdcard_missing));
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton(R.string.quit, new ImportUpdateOrExitListener(activity, 1));
                dialogBuilder.create().show();
                return;
            }

            // Without write access doInBackground also returned true early, so this branch shows
            // the error toast instead of opening MainActivity.
            if (Session.hasWriteAccess) {
			               // While the legal terms are not accepted, this returns before both
			               // startActivity and finish, so the welcome activity stays open.
			               if(!Session.isLegalsAccepted) return;
                activity.startActivity(new Intent(activity, MainActivity.class));
            } else {
                Toast.makeText(Session.appContext, activity.getString(R.string.error_while_starting_app_try_again), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Session.appContext, activity.getString(R.string.error_while_starting_app_try_again), Toast.LENGTH_LONG).show();
        }

        // Reached after opening MainActivity or after either error toast, so the welcome screen
        // closes in those cases.
        activity.finish();
    }

    /**
     * Any exception thrown outside the two try blocks is not caught here and ends the method
     * without a result.
     */
    @Override
    public final Boolean doInBackground() {
        // From here until onPostExecute or onCancelled sets 3, DataLoadManager.isRunning reports
        // true.
        state = 2;

        // if read or write access doesn't exist, then stop here
        if (!Session.isSdCardAvailable() || !Session.hasWriteAccess) {
            // Returns true, not false, so the missing card or missing write access is reported by
            // the dedicated checks in onPostExecute rather than by the generic error toast.
            return true;
        }

        // copy icons
        // An exception while listing or copying stops the remaining icon copies but not startup.
        try {
			            // The target is <currentPictureFolder>/<folder_catalog_icons>; mkdirs
			            // returns false without throwing when the folder already exists.
			            File file = new File(Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.folder_catalog_icons));
            file.mkdirs();
            // An empty path lists the files at the root of the assets.
            String[] assetFilenames = Session.appContext.getAssets().list("");
            // A null listing becomes a NullPointerException, which the catch below absorbs, so the
            // loop never runs over null.
            Objects.requireNonNull(assetFilenames);
            for (String assetFilename : assetFilenames) {
               // Both tests use contains, so the substrings may sit anywhere in the name; for
               // example, catalog_coins.png matches.
               if (assetFilename.contains("catalog_") && assetFilename.contains(".png")) {
					   File targetFilename = new File(file, assetFilename);
                   FileUtils.copyAsset(Session.appContext, assetFilename, targetFilename);
                }
                // no_picture.png lacks the catalog_ text, so it needs this exact-name test of its
                // own.
                if (assetFilename.equals("no_picture.png")) {
					   File targetFilename = new File(file, assetFilename);
                  FileUtils.copyAsset(Session.appContext, assetFilename, targetFilename);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // the icons a catalog can take: the ones just copied, and any added before
        Session.loadIconFiles();

        // download and import catalog
        FileUtils.downloadCatalog();

        // load Catalog and Notes
        // These are loaded after downloadCatalog, so the lists reflect what it produced.
        Session.catalogs = Catalog.listAll();
        // Loaded right after the catalogs and before the search is reset.
        Session.noteRecords = NoteRecord.findAll();
        // An empty search string means the first screen starts with no filter applied.
        Session.currentSearch = "";

        // load informations (news)
        try {
			            // The URL is warnNewsInformationUrl followed by the XML file name, and the
			            // file is saved under that same name; if the download fails, any copy from
			            // an earlier run is still read below.
			            FileUtils.downloadFileWithProgress(Session.appContext.getString(R.string.warnNewsInformationUrl) + Session.appContext.getString(R.string.warnNewsInformationXml), Session.appContext.getString(R.string.warnNewsInformationXml), null, 0, 0, 0);
        } catch (Exception e) {
            // ne rien faire, et passer au prochain item
        }
        // When this file is absent, nothing is parsed and readNews is never called.
        File newsFile = new File(Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.warnNewsInformationXml));
        try {
           if (newsFile.exists()) {
					  final InputStream in = new FileInputStream(newsFile.getAbsolutePath());
                // The finally block closes the stream even when parsing throws.
                try {
                  final XmlPullParser xmlPullParser = Xml.newPullParser();
                  xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                  xmlPullParser.setInput(in, "UTF-8");
                  // Moves to the root start tag, skipping the XML declaration and whitespace, so
                  // readNews begins on the first element.
                  xmlPullParser.nextTag();
                  Session.readNews(xmlPullParser);
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            // ne rien faire, et passer au prochain item
        }

        // read shared preferences for collection display
        SharedPreferences prefs = Session.appContext.getSharedPreferences(Session.appContext.getPackageName(), Context.MODE_PRIVATE);
        boolean sublevelSortOrder = prefs.getBoolean("_SublevelSortOrder", false);
        int allUsersSortOrder = prefs.getInt("_AllUsersSortOrder", 0);

        // setup shared preferences for thumbnail zoom
        Session.zoomThumbnail = Session.appContext.getSharedPreferences(Session.appContext.getPackageName(), Context.MODE_PRIVATE).getInt("_CurrentZoomThumbnail", 4);

        // setup shared preferences to know if 1 picture or 2 pictures must be displayed
        Session.displayTwoPictures = Session.appContext.getSharedPreferences(Session.appContext.getPackageName(), Context.MODE_PRIVATE).getBoolean("_bDisplayTwoPictures", Session.appContext.getString(R.string.display_2_pictures).equals("yes"));

        // setup shared preferences to know if pictures managing toolbar is visible or not
        SharedPreferences.Editor editor = prefs.edit();
        // Reading with default false and writing the value straight back makes sure the key exists
        // after the first start.
        Session.managePictureToolbarVisible = prefs.getBoolean("_isManagePictureToolbarVisible", false);
        editor.putBoolean("_isManagePictureToolbarVisible", Session.managePictureToolbarVisible);
        editor.apply();

        // setup shared preferences belonging to the logged user
        Session.user = Session.getIdUser();
        String user = Session.getIdUser();
        SharedPreferences.Editor editIdentifiant = Session.appContext.getSharedPreferences(Session.appContext.getPackageName(), Context.MODE_PRIVATE).edit();
        // The id and the pseudo are stored under "idUser" and "pseudoUser" through separate
        // editors, each applied asynchronously.
        editIdentifiant.putString("idUser", user);
        editIdentifiant.apply();
        String pseudo = Session.getUserPseudo();
        SharedPreferences.Editor editPseudo = Session.appContext.getSharedPreferences(Session.appContext.getPackageName(), Context.MODE_PRIVATE).edit();
        editPseudo.putString("pseudoUser", pseudo);
        editPseudo.apply();

        // setup shared preferences to know which tab must remain selected
        Session.managementMode = Session.getManagementMode();

        // other shared preferences for menu elements
        SharedPreferences themesUtilisateurs = Session.appContext.getSharedPreferences(Session.appContext.getPackageName(), Context.MODE_PRIVATE);
        // Help defaults to visible; each other drawer entry defaults to whether its matching
        // resource string equals "yes".
        Session.drawerHelpVisible = themesUtilisateurs.getBoolean("_bDrawerHelpIsVisible", true);
        Session.drawerDownloadVisible = themesUtilisateurs.getBoolean("_bDrawerDownloadIsVisible", Session.appContext.getResources().getString(R.string.has_download_catalog).equals("yes"));
        Session.drawerSynthesisVisible = themesUtilisateurs.getBoolean("_bDrawerSynthesisIsVisible", Session.appContext.getResources().getString(R.string.has_synthesis).equals("yes"));
        Session.drawerImportExportVisible = themesUtilisateurs.getBoolean("_bDrawerImportExportIsVisible", Session.appContext.getResources().getString(R.string.has_import_logi_collector).equals("yes"));
        Session.drawerManageCollectionVisible = themesUtilisateurs.getBoolean("_bDrawerManageCollectionIsVisible", Session.appContext.getResources().getString(R.string.has_manage_collection).equals("yes"));
        Session.drawerExportExcelVisible = themesUtilisateurs.getBoolean("_bDrawerExportExcelIsVisible", Session.appContext.getResources().getString(R.string.has_export_collection_as_excel).equals("yes"));
        Session.drawerImportExcelVisible = themesUtilisateurs.getBoolean("_bDrawerImportExcelIsVisible", Session.appContext.getResources().getString(R.string.has_import_catalog_as_excel).equals("yes"));

		       // manage legals
		       Session.isLegalsAccepted = themesUtilisateurs.getBoolean("_isLegalsAcccepted", false);

        // save some value
        SharedPreferences.Editor drawerEditor = themesUtilisateurs.edit();
        // Saving the resolved values means later starts read the stored flags, so changing a
        // resource default no longer affects devices that already ran this code.
        drawerEditor.putBoolean("_bDrawerHelpIsVisible", Session.drawerHelpVisible);
        drawerEditor.putBoolean("_bDrawerDownloadIsVisible", Session.drawerDownloadVisible);
        drawerEditor.putBoolean("_bDrawerSynthesisIsVisible", Session.drawerSynthesisVisible);
        drawerEditor.putBoolean("_bDrawerImportExportIsVisible", Session.drawerImportExportVisible);
        drawerEditor.putBoolean("_bDrawerManageCollectionIsVisible", Session.drawerManageCollectionVisible);
        drawerEditor.putBoolean("_bDrawerExportExcelIsVisible", Session.drawerExportExcelVisible);
        drawerEditor.putBoolean("_bDrawerImportExcelIsVisible", Session.drawerImportExcelVisible);
			 // Stored with the drawer flags; onPostExecute reads the Session copy and stops before
			 // MainActivity while it is false.
			 drawerEditor.putBoolean("_isLegalsAcccepted", Session.isLegalsAccepted);
        drawerEditor.apply();

        // avatar
        FileUtils.downloadFileWithProgress(Session.appContext.getString(R.string.publicLocation) + "/" + Session.appContext.getString(R.string.folder_catalog) + "/avatar/" + Session.getIdUser() + ".jpg", Session.appContext.getString(R.string.avatarLocalFileName), null, 0, 0, 0);

        Session.checkForUpdate();

        Session.loadZoomThumbnail();

        // init SdCardRegistry
        SdCardRegistry.refresh();
        // Reached on every path that gets past the early check without an uncaught exception.
        return true;
    }

}
