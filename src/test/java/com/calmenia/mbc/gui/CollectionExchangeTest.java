/*
 * Runs the collection's exchange screens against an HTTPS catalog server that serves files from
 * target/stub-data-exchange. setUp starts that server and the app, seeds one personal catalog with
 * one sublevel and three objects, gives them owned and to-buy counts and a note, and saves Anne's
 * account. Each test then drives a screen with clicks and waits for the background archive or
 * import task to reach FINISHED. It checks the screen text, the database totals and the files the
 * server received. tearDown stops the server, so a test that stops it must start a new one before
 * it ends.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTests.string;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.catalog.Catalog;
import app.catalog.CatalogNode;
import app.catalog.ObjectRecord;
import app.catalog.SublevelNode;
import app.download.CatalogDownloadTask;
import app.download.DownloadManager;
import app.excel.CatalogDownloadManager;
import app.excel.ExcelCatalogImport;
import app.export.ArchiveManager;
import app.export.ExportTask;
import app.files.FileUtils;
import app.importer.CollectionImportState;

import cloud.CloudCatalogManager;

import com.calmenia.mbc_collection.R;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sharing.ImportManager;
import stubs.CatalogServer;
import testsupport.AppTests;
import utils.DateUtils;

/** The collection with the catalog server stand-in: archive and restore, LOGI Collector, cloud catalogs, sharing, e-mail, account. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in; with Conscrypt installed its handshake fails
public class CollectionExchangeTest {

    /**
     * Folder the server reads and writes; tests look here for uploaded archives, shares and
     * avatars.
     */
    private static final File DATA = new File("target/stub-data-exchange");
    private static final String ANNE = "anne@example.com", BOB = "bob@example.com";
    /** Accented letters of two and three bytes, so that some fall across any 256-byte boundary of a reply. */
    private static final String LONG_NAME = "é".repeat(150) + "x" + "é€".repeat(100);
    /**
     * Reassigned by the offline test, so tearDown always stops the server that is currently
     * running.
     */
    private HttpsServer server;
    /**
     * Writable database of the app started in setUp; seeds and totals go straight through it.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // The server must be up before the app starts, as the app may contact it at launch.
        server = AppTests.startServer(DATA);
        AppTests.startApp();
        db = Session.databaseHelper.getWritableDatabase();
        // 'P' marks the catalog as personal; its three-object count matches the three object rows
        // inserted below.
        db.execSQL("INSERT INTO catalog_table(catalog_reference, catalog_name, catalog_icon_filename, catalog_nb_object, catalog_nb_picture, catalog_nb_picture_perso, catalog_is_catalog_perso) VALUES ('p1', 'Timbres', '', '3', '0', '0', 'P')");
        db.execSQL("INSERT INTO sublevel_table(sublevel_reference, sublevel_catalog_reference, sublevel_catalog_name, sublevel_name, sublevel_icon_filename, catalog_nb_object, catalog_nb_picture, catalog_nb_picture_perso) VALUES ('p1_s1', 'p1', 'Timbres', 'Saisons', '', '3', '0', '0')");
        // The third name is the long accented one, so every archive, export and share carries
        // multi-byte text.
        String[][] objects = {{"p1_o1", "Été"}, {"p1_o2", "Hiver"}, {"p1_o3", LONG_NAME}};
        // Each pair fills the two ? placeholders: the reference, then the object name.
        for (String[] o : objects)
            db.execSQL("INSERT INTO object_table(object_reference, object_sublevel_reference, object_sublevel_name, object_catalog_reference, object_catalog_name, object_name, object_description) VALUES (?, 'p1_s1', 'Saisons', 'p1', 'Timbres', ?, '')", o);
        // Owned counts are 2 + 0 + 1 = 3 and to-buy counts are 0 + 1 + 3 = 4, the totals every
        // restore and import is checked against.
        counts("p1_o1", 2, 0);
        counts("p1_o2", 0, 1);
        counts("p1_o3", 1, 3);
        // The only note, on p1_o1; reset must delete it and restore must bring back 'Très beau'.
        db.execSQL("INSERT INTO note_table(note_catalog_reference, note_sublevel_reference, note_object_reference, note_description_collection) VALUES ('p1', 'p1_s1', 'p1_o1', 'Très beau')");
        // Validates the account, so the uploads below are filed under ANNE's address.
        save(account(ANNE, "Anne"));
    }

    @After
    public void tearDown() {
        // Stops at once with no delay, so the next test can start its own server.
        server.stop(0);
    }

    /**
     * Adds one collection row: type-1 owned count and type-1 to-buy count for the object.
     */
    private void counts(String object, int owned, int toBuy) {
        db.execSQL("INSERT INTO collection_table(collection_object_reference, collection_sublevel_reference, collection_catalog_reference, collection_nb_t1, to_buy_nb_t1) VALUES (?, 'p1_s1', 'p1', ?, ?)",
                new Object[] {object, owned, toBuy});
    }

    /**
     * TOTAL returns 0.0 on an empty table, where SUM would return null, so a fully deleted
     * collection reads as 0 rather than failing.
     */
    private long total(String column) {
        return DatabaseUtils.longForQuery(db, "SELECT TOTAL(" + column + ") FROM collection_table", null);
    }

    /**
     * Polls until the condition holds, failing with "not done in time" otherwise.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        AppTests.waitFor("not done in time", done);
    }

    /**
     * The archive manager's singleton task serves archive, export and share alike.
     */
    private static void waitForArchiveTask() throws InterruptedException {
        waitFor(() -> ArchiveManager.getInstance().task.status == ArchiveManager.ArchiveState.FINISHED);
    }

    /**
     * The import state's current task serves restore and LOGI Collector import alike.
     */
    private static void waitForImportTask() throws InterruptedException {
        waitFor(() -> CollectionImportState.getInstance().currentTask.status == CollectionImportState.ImportState.FINISHED);
    }

    /** Opens the account screen and types the e-mail and pseudo in; save() validates them. */
    private static MyAccountActivity account(String email, String pseudo) {
        // setup() runs the whole create-start-resume cycle, so the fields exist before the text is
        // typed in.
        MyAccountActivity screen = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        screen.emailField.setText(email);
        screen.pseudoField.setText(pseudo);
        return screen;
    }

    private static void save(MyAccountActivity screen) {
        // Simulates the validate menu item, the same path a tap on the toolbar takes.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_validate_id));
    }

    private static void clickYes() {
        // Presses the positive button of the newest dialog; idling the main looper then runs what
        // the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Resets the collection through the screen's dialog: counts and list notes gone. */
    private void reset(ManageCollectionActivity screen) {
        // The reset button asks for confirmation first, so nothing changes until clickYes.
        screen.resetButton.performClick();
        clickYes();
        assertEquals(string(R.string.reset_done), ShadowToast.getTextOfLatestToast());
        // Both count columns together must sum to 0 once the reset is done.
        assertEquals(0, total("collection_nb_t1") + total("to_buy_nb_t1"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "note_table"));
    }

    private void assertRestored(ManageCollectionActivity screen) throws InterruptedException {
        // Uses the seeded counts: 3 owned plus 4 to buy gives the "7 objects restored" line,
        // across all 3 objects.
        waitForImportTask();
        assertTrue(screen.progressText.getText().toString().startsWith("7 objects restored\n3 of 3 references"));
        assertEquals(3, total("collection_nb_t1"));
        assertEquals(4, total("to_buy_nb_t1"));
        assertEquals("Très beau", DatabaseUtils.stringForQuery(db, "SELECT note_description_collection FROM note_table WHERE note_object_reference='p1_o1'", null));
    }

    /** The screen as it comes back after a restart of the process with these finished flags saved: no task is left. */
    private static <T extends Activity> T restarted(Class<T> screen, String... finished) {
        // Clearing both singletons leaves no task, so the screen has only the saved flags to go
        // on.
        ArchiveManager.instance = null;
        CollectionImportState.INSTANCE = null;
        Bundle saved = new Bundle();
        // Each flag is saved as true, as an activity's saved instance state would carry it.
        for (String flag : finished) saved.putBoolean(flag, true);
        return Robolectric.buildActivity(screen).setup(saved).get();
    }

    @Test
    public void archiveResetAndRestoreFromTheArchiveThenFromTheServer() throws Exception {
        // Opening the screen starts the cloud check, which decides whether a server archive can be
        // restored.
        ManageCollectionActivity screen = Robolectric.buildActivity(ManageCollectionActivity.class).setup().get();
        // Waits for state 3 of the cloud task before the restore button's visibility is read.
        waitFor(() -> CloudCatalogManager.getInstance().task.state == 3);
        assertEquals(View.GONE, screen.restoreCloudButton.getVisibility()); // nothing on the server yet
        screen.archiveButton.performClick();
        waitForArchiveTask();
        assertEquals(string(R.string.archive_done), screen.progressText.getText().toString());
        // archivePath is set by the archive task; the archive is XML, with names in CDATA
        // sections.
        String archive = Files.readString(new File(screen.archivePath).toPath());
        assertTrue(archive.contains("<OBJECT_NAME><![CDATA[Hiver]]></OBJECT_NAME>") && archive.contains("Très beau"));
        // The archive is also uploaded, named after the account's e-mail.
        assertTrue(new File(DATA, "public/collection/upload_" + ANNE + ".zip").isFile());
        // Sets the cancel flag by hand before writing, to check that the earlier file survives.
        ExportTask cancelled = new ExportTask(false, false); // an archive cancelled midway keeps the earlier one
        cancelled.cancelled = true;
        // A cancelled writer returns false, and the comparison after it shows the file is byte for
        // byte unchanged.
        assertFalse(cancelled.writeCatalogXml(screen.archivePath));
        assertEquals(archive, Files.readString(new File(screen.archivePath).toPath()));

        reset(screen);
        // The first restore reads the local archive just written.
        screen.restoreButton.performClick();
        assertRestored(screen);
        // With both finished flags saved and no task left, the done icon still shows after the
        // restart.
        assertEquals(View.VISIBLE, restarted(ManageCollectionActivity.class, "isArchiveFinished", "isRestoreFinished").archiveDoneIcon.getVisibility());

        // a new visit learns the archive's date from the server, and restores from there
        Session.cloudArchiveDate = "";
        // A fresh screen, so the cloud check runs again and fills in the archive date.
        screen = Robolectric.buildActivity(ManageCollectionActivity.class).setup().get();
        waitFor(() -> CloudCatalogManager.getInstance().task.state == 3);
        // The server's archive was made today, so its date is today's text.
        assertEquals(DateUtils.todayText(), Session.cloudArchiveDate);
        assertEquals(View.VISIBLE, screen.restoreCloudButton.getVisibility());
        assertEquals(View.GONE, screen.progressLayout.getVisibility()); // the earlier archive is not replayed
        reset(screen);
        // The second restore reads the archive from the server instead of the local file.
        screen.restoreCloudButton.performClick();
        assertRestored(screen);
    }

    @Test
    public void catalogPublishedByAnotherUserBecomesAPersonalCatalog() throws Exception {
        // Builds an old-format .xls sheet with the layout the importer reads, then places it on
        // the server as anne_mineraux.
        HSSFWorkbook workbook = new HSSFWorkbook();
        Sheet sheet = workbook.createSheet("Catalogue");
        // Row 1, column 5 holds the catalog name.
        sheet.createRow(1).createCell(5).setCellValue("Minéraux");
        // Row 4, column 8 holds the header of the extra field, which the objects' first parameter
        // takes its value from.
        sheet.createRow(4).createCell(8).setCellValue("Origine");
        String[][] rows = {{"Quartz", "Améthyste", "Brésil"}, {"Quartz", "Cristal de roche", "Alpes"}, {"Carbonates", "Calcite", ""}};
        // Data rows start at row 8, one per object.
        for (int i = 0; i < rows.length; i++) {
            Row row = sheet.createRow(8 + i);
            // Columns go 5, 6, then 8, skipping 7: for c = 2 the +1 puts "Brésil" under the
            // "Origine" header in column 8.
            for (int c = 0; c < 3; c++) row.createCell(5 + c + (c == 2 ? 1 : 0)).setCellValue(rows[i][c]);
        }
        // Written into the server's catalog folder under the name the intent asks for.
        try (FileOutputStream out = new FileOutputStream(new File(DATA, "catalogs/collection/anne_mineraux.xls"))) {
            workbook.write(out);
        }
        // The extras carry the catalog reference, its display name and its size text.
        Intent open = new Intent(Session.appContext, CatalogCloudDownloaderActivity.class).putExtra("com.calmenia.mbc.MESSAGE", "anne_mineraux")
                .putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_NAME", "Minéraux").putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_SIZE", "0.01");
        CatalogCloudDownloaderActivity screen = Robolectric.buildActivity(CatalogCloudDownloaderActivity.class, open).setup().get();
        // The screen closes itself once the Excel import ends.
        waitFor(screen::isFinishing);
        assertEquals(string(R.string.import_catalog_as_excel_done), ShadowToast.getTextOfLatestToast());
        Catalog catalog = Catalog.listAll().get(0);
        assertEquals("Minéraux", catalog.name);
        // A downloaded catalog becomes personal, like the seeded one.
        assertEquals("P", catalog.isCatalogPerso);
        // The first object's first parameter is read from column 8.
        assertEquals("Brésil", ObjectRecord.getByCatalog(catalog.reference).get(0).param01);
        assertEquals(3, ObjectRecord.getByCatalog(catalog.reference).size());

        // a second download of the same catalog replaces it
        screen = Robolectric.buildActivity(CatalogCloudDownloaderActivity.class, open).setup().get();
        // The second download finds the catalog already present and asks before replacing it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        clickYes();
        waitFor(screen::isFinishing);
        // Two catalogs, the seeded one and Minéraux, so the replacement added no third.
        assertEquals(2, Catalog.listAll().size());
        assertEquals(3, ObjectRecord.getByCatalog(Catalog.listAll().get(0).reference).size());

        // while a catalog download runs, the screen only closes: it starts no check import
        DownloadManager.getInstance().task = new CatalogDownloadTask("x.zip", "1", "X", "X", "1", "1", "1");
        // Kept so the check below can show that this task was not replaced.
        ExcelCatalogImport running = CatalogDownloadManager.getInstance().task;
        // create() alone is enough: the screen finishes during creation while a download task is
        // set.
        assertTrue(Robolectric.buildActivity(CatalogCloudDownloaderActivity.class, open).create().get().isFinishing());
        // Cleared so that later code sees no running download.
        DownloadManager.getInstance().task = null;
        assertSame(running, CatalogDownloadManager.getInstance().task);
    }

    @Test
    public void exportToLogiCollectorAndImportBack() throws Exception {
        // Export and import both go through this screen's two layouts.
        ImportExportCollectionActivity screen = Robolectric.buildActivity(ImportExportCollectionActivity.class).setup().get();
        screen.exportLayout.performClick();
        waitForArchiveTask();
        // The done message names the account, ANNE.
        assertEquals(string(R.string.export_logi_collector_done, ANNE), screen.statusText.getText().toString());
        // The export upload is an XML file under the same public folder as the archive.
        String uploaded = Files.readString(new File(DATA, "public/collection/upload_" + ANNE + ".xml").toPath());
        assertTrue(uploaded.contains("<OBJECT_NAME><![CDATA[Été]]></OBJECT_NAME>"));

        // Empties the collection, while notes and objects stay, so the import alone must bring the
        // counts back.
        db.execSQL("DELETE FROM collection_table");
        screen.importLayout.performClick();
        waitForImportTask();
        assertEquals(3, total("collection_nb_t1"));
        assertEquals(4, total("to_buy_nb_t1"));
        // 3 owned plus 4 to buy make the 7 imported objects.
        assertTrue(screen.statusText.getText().toString().startsWith("7 objects imported\n3 of 3 references"));
        // Same restart check as the archive screen, with this screen's flag names.
        assertEquals(View.VISIBLE, restarted(ImportExportCollectionActivity.class, "isExportCollectionFinished", "isImportCollectionFinished").doneIcon.getVisibility());
    }

    @Test
    public void offlineTheScreensSaySoAndNothingIsLost() throws Exception {
        // With the server down, every request fails.
        server.stop(0);
        ImportExportCollectionActivity screen = Robolectric.buildActivity(ImportExportCollectionActivity.class).setup().get();
        screen.importLayout.performClick();
        waitForImportTask();
        // The import fails and says so on the screen.
        assertEquals(string(R.string.import_logicollector_failed), screen.statusText.getText().toString());
        screen.exportLayout.performClick(); // online, but the server is down
        waitForArchiveTask();
        assertEquals(string(R.string.export_not_done), screen.statusText.getText().toString());
        // The restore is started by hand, whatever the cloud check found.
        ManageCollectionActivity manage = Robolectric.buildActivity(ManageCollectionActivity.class).setup().get();
        manage.restoreCloudButton.performClick();
        waitForImportTask();
        assertEquals(string(R.string.restore_failed), manage.progressText.getText().toString());

        // With no active network, the app sees itself as offline.
        shadowOf((ConnectivityManager) Session.appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShareCollectionActivity share = Robolectric.buildActivity(ShareCollectionActivity.class).setup().get();
        // Waits for the share screen's own load task to reach state 3 before tapping share.
        waitFor(() -> ImportManager.getInstance().task.state == 3);
        share.findViewById(R.id.LinearLayout_share).performClick();
        waitForArchiveTask();
        // Offline, the share warns about the network and does not finish.
        assertEquals(string(R.string.internet_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.share_not_done), share.statusText.getText().toString());
        // Failed operations left the seeded counts at 3 and 4.
        assertEquals(3, total("collection_nb_t1"));
        assertEquals(4, total("to_buy_nb_t1"));
        // A new server, so tearDown has a running one to stop.
        server = CatalogServer.start(DATA);
    }

    @Test
    public void sharedCollectionIsSeenByASecondUser() throws Exception {
        // from the account screen, which offers it once the user has a pseudo
        save(account(ANNE, ""));
        // Saved with an empty pseudo, the account screen hides the share link.
        assertEquals(View.GONE, account(ANNE, "").findViewById(R.id.tv_share_collection).getVisibility());
        // Once a pseudo is saved the link shows, and clicking it starts the share screen.
        save(account(ANNE, "Anne"));
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        account.findViewById(R.id.tv_share_collection).performClick();
        // Builds the share screen from the intent the account screen started.
        ShareCollectionActivity share = Robolectric.buildActivity(ShareCollectionActivity.class,
                shadowOf(account).getNextStartedActivity()).setup().get();
        File blocked = new File(DATA, "shared/collection/" + ANNE); // a file where the server unpacks the share: it answers an error
        blocked.getParentFile().mkdirs();
        // createNewFile must return true, which proves the blocking file did not already exist.
        assertTrue(blocked.createNewFile());
        share.findViewById(R.id.LinearLayout_share).performClick();
        waitForArchiveTask();
        assertEquals(string(R.string.share_not_done), share.statusText.getText().toString());
        // Removed so that the second share can unpack where the first one failed.
        assertTrue(blocked.delete());
        share.findViewById(R.id.LinearLayout_share).performClick();
        waitForArchiveTask();
        assertEquals(string(R.string.share_done), share.statusText.getText().toString());
        // The server unpacks the share into a folder named after ANNE.
        assertTrue(new File(DATA, "shared/collection/" + ANNE + "/upload_" + ANNE + ".xml").isFile());

        // Switches the account to Bob, so the shared list is seen as a second user.
        save(account(BOB, "Bob"));
        share = Robolectric.buildActivity(ShareCollectionActivity.class).setup().get();
        waitFor(() -> ImportManager.getInstance().task.state == 3);
        // One group: Anne's share yields only the to-buy list, since she has nothing for sale or
        // exchange.
        assertEquals(1, share.sharedObjectsList.getExpandableListAdapter().getGroupCount());
        assertEquals(1, ImportManager.count());
        CatalogNode toBuy = (CatalogNode) share.sharedObjectsList.getExpandableListAdapter().getGroup(0);
        // The group reference holds the list label and the name holds the catalog reference,
        // reversed from what the field names suggest.
        assertEquals(string(R.string.change_mode_choice_to_buy), toBuy.reference);
        assertEquals("p1", toBuy.name);
        SublevelNode sublevel = toBuy.sublevels.get(0);
        // Only p1_o2 (to buy 1) and p1_o3 (to buy 3) have to-buy counts; p1_o1 has 0, so the
        // sentence lists Hiver and the long name.
        assertEquals(string(R.string.to_buy_sentence) + " Hiver,   " + LONG_NAME, sublevel.name);
        // The child holds the sharer's e-mail as its reference, which the e-mail screen below uses
        // as recipient.
        assertEquals(ANNE, sublevel.objects.get(0).reference);
        assertEquals(string(R.string.sentence_sold, ANNE, "Anne"), sublevel.objects.get(0).name);
        // Builds the child view to check the text it actually displays.
        Spanned line = (Spanned) ((TextView) share.sharedObjectsList.getExpandableListAdapter()
                .getChildView(0, 0, false, null, share.sharedObjectsList).findViewById(R.id.description)).getText();
        // The first clickable span must cover exactly the sentence naming Anne.
        ClickableSpan link = line.getSpans(0, line.length(), ClickableSpan.class)[0];
        assertEquals(sublevel.objects.get(0).name, line.subSequence(line.getSpanStart(link), line.getSpanEnd(link)).toString());

        // Bob e-mails Anne from the list: he has one "Hiver" for sale
        System.setProperty("greenmail.tls.keystore.file", CatalogServer.KEYSTORE.getPath());
        // GreenMail's SMTPS server uses the same keystore as the HTTPS server, so the app's TLS
        // check accepts it.
        System.setProperty("greenmail.tls.keystore.password", CatalogServer.PASSWORD);
        GreenMail mail = new GreenMail(ServerSetupTest.SMTPS);
        // Registers the app's SMTP login, so the app can authenticate when it sends.
        mail.setUser(string(R.string.smtp_user), string(R.string.smtp_password));
        mail.start();
        try {
            EmailActivity email = email(sublevel.objects.get(0).reference);
            // Send asks for confirmation first; clickYes sends.
            email.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send_email_id));
            clickYes();
            // Waits up to 20000 ms for exactly one message.
            assertTrue(mail.waitForIncomingEmail(20000, 1));
            MimeMessage received = mail.getReceivedMessages()[0];
            assertEquals(email.titleField.getText().toString(), received.getSubject());
            // The subject ends with catalog / sublevel / object, taken from the intent.
            assertTrue(received.getSubject().endsWith("Timbres / Saisons / Hiver"));
            assertEquals(ANNE, received.getAllRecipients()[0].toString());
            assertEquals(BOB, received.getFrom()[0].toString());
            // SMTP carries lines ending in CRLF, so the screen text's LF endings are converted
            // before comparing.
            assertEquals(email.messageField.getText().toString().replace("\n", "\r\n"), new String(received.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

            // an empty recipient is refused with its message: no confirmation, nothing sent
            AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
            // A blank recipient is rejected before any dialog opens.
            email(" ").onOptionsItemSelected(new RoboMenuItem(R.id.menu_send_email_id));
            assertEquals(confirmation, ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(string(R.string.warning_recipient_email_not_valid), ShadowToast.getTextOfLatestToast());
            // Gives a stray send time to arrive before the message count is checked.
            Thread.sleep(500);
            assertEquals(1, mail.getReceivedMessages().length);
        } finally {
            // In finally, so the SMTPS port is freed even when an assertion fails.
            mail.stop();
        }
    }

    private static EmailActivity email(String recipient) {
        // Bob writes to the given recipient about Hiver, with a to-sell price of "2,5".
        Intent intent = new Intent(Session.appContext, EmailActivity.class).putExtra("com.calmenia.mbc.EMAIL_SENDER", BOB)
                .putExtra("com.calmenia.mbc.PSEUDO_SENDER", "Bob").putExtra("com.calmenia.mbc.EMAIL_RECIPIENT", recipient)
                .putExtra("com.calmenia.mbc.PSEUDO_RECIPIENT", "Anne").putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME", "Timbres")
                .putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_NAME", "Saisons").putExtra("com.calmenia.mbc.MESSAGE_OBJECT_NAME", "Hiver")
                .putExtra("com.calmenia.mbc.PRICE_TO_BUY", "").putExtra("com.calmenia.mbc.PRICE_TO_SOLD", "2,5");
        // Fills 12 count extras, three lists times four types; only TO_SOLD type 1 is "1",
        // matching one Hiver for sale.
        for (String list : new String[] {"TO_BUY", "TO_SOLD", "TO_EXCHANGE"})
            for (int t = 1; t <= 4; t++) intent.putExtra("com.calmenia.mbc.NB_" + list + "_T" + t, list.equals("TO_SOLD") && t == 1 ? "1" : "0");
        return Robolectric.buildActivity(EmailActivity.class, intent).setup().get();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void accountWithAnUploadedAvatar() throws Exception {
        // A 300×300 JPEG at quality 90 in the cache folder plays the picture the picker returns.
        File picked = new File(Session.appContext.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MyAccountActivity screen = account("carol@example.com", "Carol");
        screen.avatarView.performClick();
        // Sends the result back for the picker intent the avatar tap started, as a gallery would.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        // Saving stores the account and starts the avatar upload.
        save(screen);
        assertEquals("carol@example.com", Session.getUserEmail());
        assertEquals("Carol", Session.getUserPseudo());
        File held = new File(DATA, "public/collection/avatar/carol@example.com.jpg");
        // Done when the server holds the avatar and the app has removed its local copy under the
        // picture folder.
        waitFor(() -> held.isFile() && !new File(Session.currentPictureFolder, "carol@example.com.jpg").exists());

        // the start-up reads it back from the server
        assertTrue(Session.getAvatarFile().delete());
        // uploadAvatar returns false once the local avatar file is gone.
        assertFalse(FileUtils.uploadAvatar(Session.appContext)); // no avatar to upload
        // Same path the start-up uses: the public folder, the catalog folder, then avatar/<user
        // id>.jpg.
        FileUtils.downloadFileWithProgress(string(R.string.publicLocation) + "/" + string(R.string.folder_catalog) + "/avatar/"
                + Session.getIdUser() + ".jpg", string(R.string.avatarLocalFileName), null, 0, 0, 0);
        // Equal lengths show the downloaded file is the uploaded one.
        assertEquals(held.length(), Session.getAvatarFile().length());
        screen = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        assertEquals("carol@example.com", screen.emailField.getText().toString());
        // The reopened screen shows the avatar read back from the downloaded file.
        assertNotNull(screen.avatarView.getDrawable());
    }
}
