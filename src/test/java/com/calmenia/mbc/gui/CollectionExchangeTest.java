package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;

import app.catalog.CatalogNode;
import app.catalog.SublevelNode;
import app.export.ArchiveManager;
import app.files.FileUtils;
import app.importer.CollectionImportState;

import com.calmenia.mbc_collection.R;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sharing.ImportManager;
import stubs.CatalogServer;

/** Exchanging the collection with the catalog server stand-in: LOGI Collector, sharing, account. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in; with Conscrypt installed its handshake fails
public class CollectionExchangeTest {

    private static final File DATA = new File("target/stub-data-exchange");
    private static final String ANNE = "anne@example.com", BOB = "bob@example.com";
    /** Accented letters of two and three bytes, so that some fall across any 256-byte boundary of a reply. */
    private static final String LONG_NAME = "é".repeat(150) + "x" + "é€".repeat(100);
    private HttpsServer server;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        FileUtils.deleteRecursively(DATA);
        server = CatalogServer.start(DATA);
        CatalogServer.trustStubCertificate();
        Session.initPictureFolder();
        db = Session.databaseHelper.getWritableDatabase();
        db.execSQL("INSERT INTO catalog_table(catalog_reference, catalog_name, catalog_icon_filename, catalog_nb_object, catalog_nb_picture, catalog_nb_picture_perso, catalog_is_catalog_perso) VALUES ('p1', 'Timbres', '', '3', '0', '0', 'P')");
        db.execSQL("INSERT INTO sublevel_table(sublevel_reference, sublevel_catalog_reference, sublevel_catalog_name, sublevel_name, sublevel_icon_filename, catalog_nb_object, catalog_nb_picture, catalog_nb_picture_perso) VALUES ('p1_s1', 'p1', 'Timbres', 'Saisons', '', '3', '0', '0')");
        String[][] objects = {{"p1_o1", "Été"}, {"p1_o2", "Hiver"}, {"p1_o3", LONG_NAME}};
        for (String[] o : objects)
            db.execSQL("INSERT INTO object_table(object_reference, object_sublevel_reference, object_sublevel_name, object_catalog_reference, object_catalog_name, object_name, object_description) VALUES (?, 'p1_s1', 'Saisons', 'p1', 'Timbres', ?, '')", o);
        counts("p1_o1", 2, 0);
        counts("p1_o2", 0, 1);
        counts("p1_o3", 1, 3);
        db.execSQL("INSERT INTO note_table(note_catalog_reference, note_sublevel_reference, note_object_reference, note_description_collection) VALUES ('p1', 'p1_s1', 'p1_o1', 'Très beau')");
        save(account(ANNE, "Anne"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void counts(String object, int owned, int toBuy) {
        db.execSQL("INSERT INTO collection_table(collection_object_reference, collection_sublevel_reference, collection_catalog_reference, collection_nb_t1, to_buy_nb_t1) VALUES (?, 'p1_s1', 'p1', ?, ?)",
                new Object[] {object, owned, toBuy});
    }

    private long total(String column) {
        return DatabaseUtils.longForQuery(db, "SELECT TOTAL(" + column + ") FROM collection_table", null);
    }

    private static String string(int id, Object... args) {
        return Session.appContext.getString(id, args);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("not done in time", done.getAsBoolean());
    }

    private static void waitForArchiveTask() throws InterruptedException {
        waitFor(() -> ArchiveManager.getInstance().task.status == ArchiveManager.ArchiveState.FINISHED);
    }

    private static void waitForImportTask() throws InterruptedException {
        waitFor(() -> CollectionImportState.getInstance().currentTask.status == CollectionImportState.ImportState.FINISHED);
    }

    /** Types the e-mail and pseudo into the account screen and saves them. */
    private static MyAccountActivity account(String email, String pseudo) {
        MyAccountActivity screen = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        screen.emailField.setText(email);
        screen.pseudoField.setText(pseudo);
        return screen;
    }

    private static void save(MyAccountActivity screen) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_validate_id));
    }

    @Test
    public void exportToLogiCollectorAndImportBack() throws Exception {
        ImportExportCollectionActivity screen = Robolectric.buildActivity(ImportExportCollectionActivity.class).setup().get();
        screen.exportLayout.performClick();
        waitForArchiveTask();
        assertEquals(string(R.string.export_logi_collector_done, ANNE), screen.statusText.getText().toString());
        String uploaded = Files.readString(new File(DATA, "public/collection/upload_" + ANNE + ".xml").toPath());
        assertTrue(uploaded.contains("<OBJECT_NAME><![CDATA[Été]]></OBJECT_NAME>"));

        db.execSQL("DELETE FROM collection_table");
        screen.importLayout.performClick();
        waitForImportTask();
        assertEquals(3, total("collection_nb_t1"));
        assertEquals(4, total("to_buy_nb_t1"));
        assertTrue(screen.statusText.getText().toString().startsWith("7 objects imported\n3 of 3 references"));
    }

    @Test
    public void offlineTheScreensSaySoAndNothingIsLost() throws Exception {
        server.stop(0);
        ImportExportCollectionActivity screen = Robolectric.buildActivity(ImportExportCollectionActivity.class).setup().get();
        screen.importLayout.performClick();
        waitForImportTask();
        assertEquals(string(R.string.import_logicollector_failed), screen.statusText.getText().toString());

        shadowOf((ConnectivityManager) Session.appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShareCollectionActivity share = Robolectric.buildActivity(ShareCollectionActivity.class).setup().get();
        waitFor(() -> ImportManager.getInstance().task.state == 3);
        share.findViewById(R.id.LinearLayout_share).performClick();
        waitForArchiveTask();
        assertEquals(string(R.string.internet_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.share_not_done), share.statusText.getText().toString());
        assertEquals(3, total("collection_nb_t1"));
        assertEquals(4, total("to_buy_nb_t1"));
        server = CatalogServer.start(DATA);
    }

    @Test
    public void sharedCollectionIsSeenByASecondUser() throws Exception {
        ShareCollectionActivity share = Robolectric.buildActivity(ShareCollectionActivity.class).setup().get();
        share.findViewById(R.id.LinearLayout_share).performClick();
        waitForArchiveTask();
        assertEquals(string(R.string.share_done), share.statusText.getText().toString());
        assertTrue(new File(DATA, "shared/collection/" + ANNE + "/upload_" + ANNE + ".xml").isFile());

        save(account(BOB, "Bob"));
        share = Robolectric.buildActivity(ShareCollectionActivity.class).setup().get();
        waitFor(() -> ImportManager.getInstance().task.state == 3);
        assertEquals(1, share.sharedObjectsList.getExpandableListAdapter().getGroupCount());
        CatalogNode toBuy = (CatalogNode) share.sharedObjectsList.getExpandableListAdapter().getGroup(0);
        assertEquals(string(R.string.change_mode_choice_to_buy), toBuy.reference);
        assertEquals("p1", toBuy.name);
        SublevelNode sublevel = toBuy.sublevels.get(0);
        assertEquals(string(R.string.to_buy_sentence) + " Hiver,   " + LONG_NAME, sublevel.name);
        assertEquals(ANNE, sublevel.objects.get(0).reference);
        assertEquals(string(R.string.sentence_sold, ANNE, "Anne"), sublevel.objects.get(0).name);
    }

    @Test
    public void accountWithAnUploadedAvatar() throws Exception {
        File picked = new File(Session.appContext.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MyAccountActivity screen = account("carol@example.com", "Carol");
        screen.avatarView.performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        save(screen);
        assertEquals("carol@example.com", Session.getUserEmail());
        assertEquals("Carol", Session.getUserPseudo());
        File held = new File(DATA, "public/collection/avatar/carol@example.com.jpg");
        waitFor(() -> held.isFile() && !new File(Session.currentPictureFolder, "carol@example.com.jpg").exists());

        // the start-up reads it back from the server
        assertTrue(Session.getAvatarFile().delete());
        FileUtils.downloadFileWithProgress(string(R.string.publicLocation) + "/" + string(R.string.folder_catalog) + "/avatar/"
                + Session.getIdUser() + ".jpg", string(R.string.avatarLocalFileName), null, 0, 0, 0);
        assertEquals(held.length(), Session.getAvatarFile().length());
        screen = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        assertEquals("carol@example.com", screen.emailField.getText().toString());
        assertNotNull(screen.avatarView.getDrawable());
    }
}
