/*
 * Walks a new user through the main screen's dashboard and the screens it opens, all talking to
 * one HTTPS server shared by the class, which serves files from target/stub-data-dashboard. Each
 * test resets the Session statics and starts the main activity as a fresh install. The helpers tap
 * dashboard buttons and list rows and return the intent started, and open checks that intent
 * before building the target screen. Background work is held back by taking the database in a
 * transaction on the test thread and then released. Tests that change the server's files or stop
 * the server put them back in finally blocks, so later tests see the same server.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTests.string;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.catalog.CatalogSummary;
import app.download.DownloadManager;
import app.export.ArchiveManager;
import app.files.FileUtils;
import app.files.SdCardRegistry;
import app.importer.CollectionImportState;

import com.calmenia.mbc_collection.R;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTests;

/** The dashboard, the download list, the settings and the about screens, reached as a new user. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class DashboardTest {

    /**
     * Served by the class-wide server; tests may edit files here.
     */
    private static final File DATA = new File("target/stub-data-dashboard");
    /**
     * A class rule runs once around all tests, so one server serves every test in the class.
     */
    @ClassRule
    public static final AppTests.StubServer SERVER = new AppTests.StubServer(DATA);
    /**
     * Kept as a controller so that the dashboard and menu helpers can use the live main activity.
     */
    private ActivityController<MainActivity> main;

    /** Starts as a new user: accepts the terms on the welcome screen and opens the main screen it starts. */
    @Before
    public void newUser() throws Exception {
        // Clearing the catalog list makes the download list fetch it from the server again.
        Session.catalogInfos = null;
        Session.downloadQueue = new ArrayList<>();
        // startApp returns the intent that MainActivity is built from, after the terms are
        // accepted.
        main = Robolectric.buildActivity(MainActivity.class, AppTests.startApp()).setup();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        AppTests.waitFor("not done in time", done);
    }

    private static SharedPreferences prefs() {
        // The app's default preferences, named after its package.
        return Session.appContext.getSharedPreferences(Session.appContext.getPackageName(), Context.MODE_PRIVATE);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private View dashboard() {
        return AppTests.dashboard(main);
    }

    /**
     * Returns the intent the button started, or null when the button is hidden or starts nothing.
     */
    private Intent tapButton(int label) {
        return AppTests.tapButton(main, label);
    }

    private static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        // Fails early if the tap started a screen other than the expected one.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void dashboardButtonsOpenTheirScreensAndTheSettingsChangeThem() throws Exception {
        Object[][] buttons = {{R.string.menu_archive_restore_collection, ManageCollectionActivity.class},
                {R.string.menu_import_export_collection, ImportExportCollectionActivity.class}, {R.string.see_synthesis, SynthesisActivity.class},
                {R.string.import_catalog_excel, CatalogImportExcelActivity.class}, {R.string.export_collection_excel, ExcelExportActivity.class},
                {R.string.menu_download_catalogs, AllCatalogsToDownloadActivity.class}};
        // Each label must open its own screen class.
        for (Object[] button : buttons)
            assertEquals(((Class<?>) button[1]).getName(), tapButton((Integer) button[0]).getComponent().getClassName());

        // Help: the stand-in's help page.
        HelpActivity help = open(HelpActivity.class, tapButton(R.string.help));
        // The help page URL is the English help string.
        assertEquals(string(R.string.urlHelp_en), shadowOf((WebView) help.findViewById(R.id.webView1)).getLastLoadedUrl());

        // About from the welcome text, then the terms.
        dashboard().findViewById(R.id.textWelcome).performClick();
        AboutActivity about = open(AboutActivity.class, shadowOf(main.get()).getNextStartedActivity());
        // The version and date text as the about screen builds it.
        assertEquals("1.0 2024", text(about.findViewById(R.id.tv_app_version_date)));
        about.findViewById(R.id.tv_legals).performClick();
        LegalsActivity legals = open(LegalsActivity.class, shadowOf(about).getNextStartedActivity());
        // The terms text is the first child of the content view's first child.
        ViewGroup terms = (ViewGroup) ((ViewGroup) legals.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(string(R.string.legals_text), text(terms.getChildAt(0)));

        // Settings from the main menu: synthesis off, help off; the dashboard follows and the choice is kept.
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        SettingsActivity settings = open(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity());
        // Synthesis is shown by default.
        assertTrue(settings.synthesisCheckBox.isChecked());
        settings.synthesisCheckBox.performClick();
        settings.findViewById(R.id.linearlayout_help).performClick();
        // Turns off synthesis and help, and toggles the display option.
        settings.findViewById(R.id.linearlayout_option_display).performClick();
        // A hidden button gives null when tapped.
        assertNull(tapButton(R.string.see_synthesis));
        assertNull(tapButton(R.string.help));
        assertNotNull(tapButton(R.string.menu_download_catalogs));
        SharedPreferences prefs = prefs();
        assertFalse(prefs.getBoolean("_bDrawerSynthesisIsVisible", true));
        assertFalse(prefs.getBoolean("_bDrawerHelpIsVisible", true));
        // Passes the opposite of the session value as default, so this holds only if the key was
        // saved and matches the session.
        assertEquals(Session.displayTwoPictures, prefs.getBoolean("_bDisplayTwoPictures", !Session.displayTwoPictures));
    }

    /** Opens the download list from the dashboard and waits until it shows the stand-in's catalogs (or gives up). */
    private AllCatalogsToDownloadActivity downloadList() throws InterruptedException {
        AllCatalogsToDownloadActivity list = open(AllCatalogsToDownloadActivity.class, tapButton(R.string.menu_download_catalogs));
        // Stays hidden until the catalog list has loaded.
        waitFor(() -> list.listLayout.getVisibility() == View.VISIBLE);
        return list;
    }

    private static View row(AllCatalogsToDownloadActivity list, int position) {
        ListView view = list.findViewById(android.R.id.list);
        // A null convertView makes the adapter build a fresh row each call.
        return view.getAdapter().getView(position, null, view);
    }

    private static Intent tapRow(AllCatalogsToDownloadActivity list, int position) {
        ListView view = list.findViewById(android.R.id.list);
        // The position is also passed as the row id.
        view.performItemClick(row(list, position), position, position);
        // Null when the tap started no screen.
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void downloadListInstallsAFreeCatalogAndRefusesAPremiumOne() throws Exception {
        AllCatalogsToDownloadActivity list = downloadList();
        // The server lists three catalogs.
        assertEquals(3, ((ListView) list.findViewById(android.R.id.list)).getCount());
        assertEquals("Timbres de France", text(row(list, 0).findViewById(R.id.tv_catalog_name)));
        assertNotNull(((BitmapDrawable) ((ImageView) row(list, 0).findViewById(R.id.im_catalog_icon)).getDrawable()).getBitmap());
        // The third catalog is the premium one tapped below.
        assertEquals("premium", Session.catalogInfos.get(2).type);

        // The premium minerals: asked to buy, nothing downloads.
        tapRow(list, 2);
        // The refusal message comes in a dialog.
        assertEquals(string(R.string.permitted_only_for_premium), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(DownloadManager.getInstance().isBusy());
        assertFalse(Session.isPremium());

        // The stamps: queued and downloading (held at its database step while this thread holds the
        // database); the dashboard shows it; a second tap shows the progress screen.
        Session.databaseHelper.getWritableDatabase().beginTransaction();
        // The first tap only queues and starts the download, so it opens no screen.
        assertNull(tapRow(list, 0));
        assertEquals("STA", Session.downloadQueue.get(0).reference);
        assertEquals(View.VISIBLE, dashboard().findViewById(R.id.linearLayoutDownloading).getVisibility());
        // With the download running, a second tap opens its progress screen.
        CatalogDownloadActivity download = open(CatalogDownloadActivity.class, tapRow(list, 0));
        assertEquals(string(R.string.downloading_text), download.getTitle().toString());
        // Lets the held download finish its database step.
        Session.databaseHelper.getWritableDatabase().endTransaction();
        waitFor(() -> !DownloadManager.getInstance().isBusy());
        assertEquals(string(R.string.catalog_installed, "Timbres de France"), ShadowToast.getTextOfLatestToast());
        // The progress screen closes once the catalog is installed.
        assertTrue(download.isFinishing());
        assertTrue(Session.isCatalogDownloaded("STA.zip", "1", "STA"));
        // Pictures unpack under collection/<reference>/<reference>_<version>.
        assertTrue(new File(Session.currentPictureFolder, "collection/STA/STA_1/STA001.jpg").isFile());
        assertEquals(View.GONE, dashboard().findViewById(R.id.linearLayoutDownloading).getVisibility());

        // Opened again, the list shows at once with the stamps installed.
        AllCatalogsToDownloadActivity again = open(AllCatalogsToDownloadActivity.class, tapButton(R.string.menu_download_catalogs));
        // The catalog list was kept, so it shows without a fetch.
        assertEquals(View.VISIBLE, again.listLayout.getVisibility());
        // The size column shows "already installed" instead of a size.
        assertEquals(string(R.string.catalog_already_installed), text(row(again, 0).findViewById(R.id.tv_catalog_size)));

        // The synthesis counts two stamps in the collection, at the first stamp's type-1 price of "1,50" each.
        Session.databaseHelper.getWritableDatabase().execSQL("INSERT INTO collection_table(collection_object_reference,"
                + " collection_sublevel_reference, collection_catalog_reference, collection_nb_t1) SELECT object_reference,"
                + " object_sublevel_reference, object_catalog_reference, 2 FROM object_table WHERE object_reference = 'STA001'");
        SynthesisActivity synthesis = open(SynthesisActivity.class, tapButton(R.string.see_synthesis));
        waitFor(() -> synthesis.summaryFinished);
        assertEquals(2, ((CatalogSummary) synthesis.adapter.getItem(0)).collectionStats.count1);
        // 2 stamps × 1.50 = 3.0.
        assertEquals(3.0, ((CatalogSummary) synthesis.adapter.getItem(0)).collectionStats.price1, 0.001);

        // The server publishes version 2 of the stamps: the dashboard's check marks it.
        File published = new File(DATA, "catalogs/collection/catalogs.xml");
        // Kept so the finally block can put the file back for later tests.
        String original = Files.readString(published.toPath());
        try {
            // Bumps only the first version tag, the stamps' entry.
            Files.writeString(published.toPath(), original.replaceFirst("<version>1</version>", "<version>2</version>"));
            Session.autoCheckCatalogs = true;
            // Showing the dashboard with auto-check on starts the update check.
            dashboard();
            // The check stores the new version in the catalog list.
            waitFor(() -> Session.catalogInfos.get(0).version.equals("2"));
            View update = dashboard().findViewById(R.id.textViewCheckUpdateAvailable);
            assertEquals(View.VISIBLE, update.getVisibility());
            assertTrue(text(update).contains("Timbres de France"));
        } finally {
            Files.writeString(published.toPath(), original);
        }

        // The stand-in stopped: the list says the network is not available.
        SERVER.stop();
        try {
            // Forces the list to fetch from the stopped server.
            Session.catalogInfos = null;
            downloadList();
            assertEquals(string(R.string.internet_not_available), ShadowToast.getTextOfLatestToast());
        } finally {
            // In finally, so later tests in the class have the server back.
            SERVER.restart();
        }
    }

    @Test
    public void aMonthAfterTheLastArchiveTheReminderArchivesAndUploadsWhileTheStripsShowWhatRuns() throws Exception {
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        account.emailField.setText("anne@example.com");
        account.pseudoField.setText("Anne");
        // Saving an account gives the archive an address to upload under.
        account.onOptionsItemSelected(new RoboMenuItem(R.id.menu_validate_id));
        // 31 days is 2,678,400,000 ms, more than an int holds, so the long 31L keeps the product
        // from overflowing.
        Date monthAgo = new Date(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        // Stored as yyyy-MM-dd in the US locale, so the digits come out the same in every default
        // locale.
        prefs().edit().putString("last_archive_date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(monthAgo)).commit();
        View page = dashboard();
        assertEquals(View.VISIBLE, page.findViewById(R.id.linearLayoutWarnArchive).getVisibility());
        assertEquals(string(R.string.warning_archive_collection), text(page.findViewById(R.id.textViewWarnArchive)));
        // Nothing is importing yet.
        assertEquals(View.GONE, page.findViewById(R.id.linearLayoutImporting).getVisibility());

        // An archive that fails (a file where its folder goes) keeps the reminder and says nothing of success.
        File folder = new File(Session.currentPictureFolder, string(R.string.folder_archive));
        // A file where the archive folder goes makes the archive fail.
        FileUtils.deleteRecursively(folder);
        assertTrue(folder.createNewFile());
        page.findViewById(R.id.linearLayoutWarnArchive).performClick();
        // The failed archive still ends as FINISHED.
        waitFor(() -> ArchiveManager.getInstance().task.status == ArchiveManager.ArchiveState.FINISHED);
        // Deleted so that the second archive can create the folder.
        assertTrue(folder.delete());
        assertFalse(ShadowToast.showedToast(string(R.string.warning_archive_collection_done)));
        page = dashboard();
        // A failed archive leaves the reminder shown.
        assertEquals(View.VISIBLE, page.findViewById(R.id.linearLayoutWarnArchive).getVisibility());

        // The archive and an import run, held at their database step while this thread holds the database.
        Session.databaseHelper.getWritableDatabase().beginTransaction();
        page.findViewById(R.id.linearLayoutWarnArchive).performClick();
        // The import file, none.xml in the export folder, is named only so that a task runs
        // alongside the archive.
        CollectionImportState.getInstance().startImport(string(R.string.export_logi_collector_foldername) + "none.xml", false);
        // The archive is running but held at its database step.
        waitFor(() -> ArchiveManager.getInstance().isActive());
        page = dashboard();
        assertEquals(View.VISIBLE, page.findViewById(R.id.linearLayoutImporting).getVisibility());
        // While the archive runs, the reminder reads "in progress" with a progress bar.
        assertEquals(string(R.string.warning_archive_collection_in_progress), text(page.findViewById(R.id.textViewWarnArchive)));
        assertEquals(View.VISIBLE, page.findViewById(R.id.progressBarWarnArchive).getVisibility());
        Session.databaseHelper.getWritableDatabase().endTransaction();

        // Both tasks must end before the strips are checked.
        waitFor(() -> !ArchiveManager.getInstance().isActive() && !CollectionImportState.getInstance().isBusy());
        assertTrue(ShadowToast.showedToast(string(R.string.warning_archive_collection_done)));
        // The reminder's archive is uploaded, named after the account.
        assertTrue(new File(DATA, "public/collection/upload_anne@example.com.zip").isFile());
        page = dashboard();
        assertEquals(View.GONE, page.findViewById(R.id.linearLayoutWarnArchive).getVisibility());
        // Once both tasks end, both strips hide.
        assertEquals(View.GONE, page.findViewById(R.id.linearLayoutImporting).getVisibility());
    }

    @Test
    public void picturesMoveToAnotherFolderChosenInTheSettings() throws Exception {
        // Installs the stamps directly, so their pictures and icon exist to be moved.
        DownloadManager.getInstance().start("STA.zip", "1", "STA", "Timbres de France", "5", "6", "1");
        waitFor(() -> !DownloadManager.getInstance().isBusy());
        String before = Session.currentPictureFolder;
        File persoPicture = new File(before, "collection_perso/p1/s1/persoo1_1.jpg");
        persoPicture.getParentFile().mkdirs();
        // Writes a small file under collection_perso so that personal pictures are moved too.
        Files.write(persoPicture.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 7});
        // Robolectric has one storage volume: a second card joins the list the main screen makes at its start.
        String target = new File(new File(before).getParentFile(), "card2").getPath();
        new File(target).mkdirs();
        // Three paths: the first existing entry, the current folder and a new card2 folder next to
        // it.
        SdCardRegistry.paths = new String[] {SdCardRegistry.paths[0], before, target};
        // The count must match the path array.
        SdCardRegistry.count = 3;
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        SettingsActivity settings = open(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity());
        settings.changeFolderLayout.performClick();
        // The first dialog lists the storage folders.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        chooser.getListView().setItemChecked(1, true);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A second dialog confirms the move.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The confirmation makes the settings screen start the move screen.
        FolderMoveActivity move = open(FolderMoveActivity.class, shadowOf(settings).getNextStartedActivity());
        // The move screen closes when the move ends.
        waitFor(() -> move.isFinishing());
        assertEquals(string(R.string.folder_moved), ShadowToast.getTextOfLatestToast());
        // The session now points to card2.
        assertEquals(target, Session.currentPictureFolder);
        for (String moved : new String[] {"collection/STA/STA_1/STA001.jpg", "collection_perso/p1/s1/persoo1_1.jpg", "icons/catalog_STA.png"}) {
            assertTrue(moved, new File(target, moved).isFile());
            // Every file is present in the new folder and gone from the old one.
            assertFalse(moved, new File(before, moved).exists());
        }
        // the icon list follows: a new catalog takes its icon from the new folder
        assertEquals(new File(target, "icons"), Session.iconFiles[0].getParentFile());
    }
}
