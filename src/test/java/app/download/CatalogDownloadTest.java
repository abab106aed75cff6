/*
 * Runs the official-catalog flow end to end against a stub HTTPS server that serves files from a
 * data folder. CatalogUpdateTask fetches the catalog list into Session.catalogInfos, icons and
 * news are then downloaded, and catalogs are queued and installed through the DownloadManager
 * singleton. The tests share static Session state, so setUp resets the picture folders, the
 * catalog list and the download queue before each one. Helpers poll tasks until they finish, look
 * up listed catalogs, and count database rows per catalog reference to check what an install
 * wrote. Tests that rewrite a served file put its original content back in a finally block, so
 * later tests see unchanged data.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.AppTests.string;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.calmenia.mbc.gui.CatalogDownloadActivity;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import app.catalog.CatalogInfo;
import app.catalog.CatalogUpdateTask;
import app.excel.CatalogDownloadManager;
import app.excel.ExcelCatalogImport;
import app.files.FileUtils;
import icons.CatalogIconsTask;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.xmlpull.v1.XmlPullParser;

import testsupport.AppTests;

/** Official catalogs from the catalog server stand-in: list, icons, news, download, queue, update, failure. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in; with Conscrypt installed its handshake fails
public class CatalogDownloadTest {

    /**
     * The server's data folder; tests edit files under catalogs/collection to change what the
     * server answers.
     */
    private static final File DATA = new File("target/stub-data-catalogdownload");
    /**
     * As a class rule, one server serves every test of the class; the failure test stops it and
     * restarts it.
     */
    @ClassRule
    public static final AppTests.StubServer SERVER = new AppTests.StubServer(DATA);
    /**
     * Each success flag the download listener receives, in order; install returns the last one,
     * and the queue test counts the entries.
     */
    private final ArrayList<Boolean> reported = new ArrayList<>();
    /**
     * Writable database of the session's helper, opened in setUp; rows() and the direct queries
     * read it.
     */
    private SQLiteDatabase db;
    private String catalogFolder;

    @Before
    public void setUp() {
        Session.initPictureFolder();
        new File(Session.currentPictureFolder, string(R.string.folder_catalog_icons)).mkdirs(); // as the start-up does
        // Installed packages are unpacked under this folder, one subfolder per catalog reference,
        // which the tests inspect.
        catalogFolder = Session.currentPictureFolder + "/" + string(R.string.folder_catalog);
        // No list is carried over, so each test must call fetchList before listed(); a for-each
        // over a null list throws NullPointerException.
        Session.catalogInfos = null;
        // A fresh queue per test, because install appends to it and the manager empties it as it
        // works through the batch.
        Session.downloadQueue = new ArrayList<>();
        db = Session.databaseHelper.getWritableDatabase();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        AppTests.waitFor("task did not finish", done);
    }

    /**
     * The list URL is three resources joined by "/". The method polls until the task's status is 3
     * and returns the task's result, which is false when the server is down.
     */
    private static Boolean fetchList() throws InterruptedException {
        CatalogUpdateTask task = new CatalogUpdateTask(string(R.string.catalogsUrl) + "/" + string(R.string.folder_catalog)
                + "/" + string(R.string.catalogsFilename));
        task.execute();
        waitFor(() -> task.status == 3);
        return task.result;
    }

    /**
     * An unlisted reference yields a built CatalogInfo whose package is the reference plus ".zip",
     * so "GON" asks for GON.zip, which the server does not hold.
     */
    private static CatalogInfo listed(String reference) {
        for (CatalogInfo info : Session.catalogInfos) if (info.reference.equals(reference)) return info;
        return new CatalogInfo("9", "Gone", reference, "", "", "1", "1", reference + ".zip", "1", "1", "en", "", "0", "collection");
    }

    /** Queues the catalogs and starts the first one, as a tap in the download list does; returns the reported result. */
    private Boolean install(String... references) throws InterruptedException {
        // Every reference is queued, including the first, but only the first is started here. The
        // manager goes on with the rest of the queue, as the queue test shows both catalogs
        // installed.
        for (String reference : references) Session.downloadQueue.add(listed(reference));
        CatalogInfo first = Session.downloadQueue.get(0);
        DownloadManager.getInstance().start(first.packageFilename, first.version, first.reference, first.name,
                first.nbObjects, first.nbPictures, first.packageSize);
        // Only onDownloadFinished records anything. In the queue test, two install calls with two
        // catalogs each leave two entries, so one report arrives per batch, not per catalog.
        DownloadManager.getInstance().setListener(new DownloadManager.DownloadListener() {
            public void onDownloadStarted() { }
            public void onProgressChanged(DownloadManager.DownloadState state, Integer progress) { }
            public void onDownloadFinished(Boolean success) { reported.add(success); }
        });
        // Once the manager is idle, the last recorded flag is the result of the whole batch.
        waitFor(() -> !DownloadManager.getInstance().isBusy());
        return reported.get(reported.size() - 1);
    }

    /**
     * A catalog counts as installed only for this exact package file, version and reference. After
     * the server raises a version, the listed entry no longer matches what was installed.
     */
    private boolean installed(String reference) {
        CatalogInfo info = listed(reference);
        return Session.isCatalogDownloaded(info.packageFilename, info.version, info.reference);
    }

    /**
     * Counts the rows whose given column equals the reference, which is passed as a bound
     * argument.
     */
    private long rows(String table, String column, String reference) {
        return DatabaseUtils.queryNumEntries(db, table, column + "=?", new String[] {reference});
    }

    @Test
    public void fetchesCatalogListIconsAndNews() throws Exception {
        assertTrue(fetchList());
        CatalogInfo stamps = listed("STA"), minerals = listed("MIN");
        assertEquals("Timbres de France", stamps.name);
        assertEquals("World coins", listed("COI").name);
        assertEquals("1", stamps.version);
        assertEquals("5", stamps.nbObjects);
        // The size arrives as text and must parse as a number greater than zero.
        assertTrue(Integer.parseInt(stamps.packageSize) > 0);
        assertEquals("catalog_STA.png", stamps.iconFilename);
        assertEquals("premium", minerals.type);

        // The icon task takes the base icon URL with a trailing "/" and the local folder name.
        // Each listed catalog's icon must then be a non-empty file under icons in the picture
        // folder.
        CatalogIconsTask icons = new CatalogIconsTask(string(R.string.catalogsUrl) + "/" + string(R.string.folder_catalog_icons) + "/",
                string(R.string.folder_catalog_icons));
        icons.execute();
        waitFor(() -> icons.status == 3);
        for (String reference : new String[] {"STA", "COI", "MIN"})
            assertTrue(reference, new File(Session.currentPictureFolder + "/icons/catalog_" + reference + ".png").length() > 0);

        // the news download and reading of the start-up
        String news = string(R.string.warnNewsInformationXml);
        // The news file is saved in the picture folder under its own name, and the next lines open
        // it from there.
        FileUtils.downloadFileWithProgress(string(R.string.warnNewsInformationUrl) + news, news, null, 0, 0, 0);
        try (FileInputStream in = new FileInputStream(new File(Session.currentPictureFolder, news))) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Moves the parser past the XML prolog to the root start tag before readNews reads the
            // document.
            parser.nextTag();
            Session.readNews(parser);
        }
        assertEquals("Two new catalogs are available.", Session.warningMessage);
    }

    @Test
    public void downloadsAndInstallsOneCatalog() throws Exception {
        fetchList();
        assertFalse(installed("STA"));
        assertTrue(install("STA"));
        assertTrue(installed("STA"));
        // An STA install writes one catalog row, two sublevels and five objects, matching the
        // nbObjects value "5" from the list.
        assertEquals(1, rows("catalog_table", "catalog_reference", "STA"));
        assertEquals(2, rows("sublevel_table", "sublevel_catalog_reference", "STA"));
        assertEquals(5, rows("object_table", "object_catalog_reference", "STA"));
        // The picture count is stored as text, so it is compared with the string "6".
        assertEquals("6", DatabaseUtils.stringForQuery(db, "SELECT catalog_nb_picture FROM catalog_table WHERE catalog_reference=?", new String[] {"STA"}));
        assertEquals("STA001_2.jpg", DatabaseUtils.stringForQuery(db,
                "SELECT object_picture_filename_2 FROM object_table WHERE object_name=?", new String[] {"Printemps"}));
        // Pictures land in numbered subfolders, here STA_1 and STA_2, under the catalog's folder.
        assertTrue(new File(catalogFolder + "/STA/STA_1/STA001_2.jpg").length() > 0);
        assertTrue(new File(catalogFolder + "/STA/STA_2/STA005.jpg").length() > 0);
        // After the install, neither the downloaded archive nor the extracted package XML file is
        // left in the catalog folder.
        assertFalse(new File(catalogFolder, "STA.zip").exists());
        assertFalse(new File(catalogFolder, string(R.string.packageXMLFilename)).exists());
    }

    @Test
    public void aPersonalPictureFillsTheEmptyPictureOfAnOfficialObject() throws Exception {
        // The served STA.zip is edited in place through a zip file system; its original bytes are
        // kept so the finally block can restore them.
        Path zip = new File(DATA, "catalogs/collection/STA.zip").toPath();
        byte[] original = Files.readAllBytes(zip);
        try {
            try (FileSystem content = FileSystems.newFileSystem(zip)) { // STA002 comes without a picture
                Path xml = content.getPath("package.xml");
                // Deleting STA002's picture element leaves that object without an official
                // picture.
                Files.writeString(xml, Files.readString(xml).replace("<OBJ_PICTURE_FILENAME><![CDATA[STA002.jpg]]></OBJ_PICTURE_FILENAME>", ""));
            }
            // The personal picture for STA002 exists in the personal folder, with the personal
            // prefix, before the install runs.
            File perso = new File(Session.currentPictureFolder + "/" + string(R.string.folder_catalog_perso) + "/STA/STA_1");
            perso.mkdirs();
            Files.write(new File(perso, string(R.string.prefix_catalog_perso) + "STA002_1.jpg").toPath(), new byte[] {1});
            fetchList();
            assertTrue(install("STA"));
            // The empty picture slot now holds the personal file name, prefix included.
            assertEquals(string(R.string.prefix_catalog_perso) + "STA002_1.jpg", DatabaseUtils.stringForQuery(db,
                    "SELECT object_picture_filename FROM object_table WHERE object_reference=?", new String[] {"STA002"}));
        } finally {
            Files.write(zip, original);
        }
    }

    @Test
    public void installsQueuedCatalogsInTurnAndReportsAFailedLaterOne() throws Exception {
        fetchList();
        // Both queued catalogs are installed, with one successful report for the batch.
        assertTrue(install("STA", "COI"));
        assertTrue(installed("STA"));
        assertTrue(installed("COI"));

        // The batch reports false because GON fails, although MIN, the first in the queue, is
        // still installed.
        assertFalse(install("MIN", "GON")); // GON has no package on the server
        assertTrue(installed("MIN"));
        assertFalse(installed("GON"));
        // Whatever the outcome, the manager leaves the queue empty.
        assertTrue(Session.downloadQueue.isEmpty());
        assertEquals(2, reported.size());
    }

    @Test
    public void newerVersionOnTheServerIsAnUpdate() throws Exception {
        File list = new File(DATA, "catalogs/collection/catalogs.xml");
        String original = Files.readString(list.toPath());
        try {
            fetchList();
            assertTrue(install("COI"));
            // Only the first version tag after COI's reference is bumped, so the other catalogs
            // keep version 1.
            int at = original.indexOf("<reference>COI</reference>");
            Files.writeString(list.toPath(), original.substring(0, at)
                    + original.substring(at).replaceFirst("<version>1</version>", "<version>2</version>"));
            fetchList();
            CatalogInfo coins = listed("COI");
            assertEquals("2", coins.version);
            // Version 1 stays recorded as downloaded, while the listed version 2 does not count as
            // installed.
            assertTrue(Session.isCatalogDownloaded(coins.packageFilename, "1", "COI"));
            assertFalse(installed("COI"));

            assertTrue(install("COI"));
            assertTrue(installed("COI"));
            // Updating keeps a single downloaded record for COI and three objects, so the new
            // version replaces the old rows instead of adding more.
            assertEquals(1, rows("downloaded_catalog_table", "reference", "COI"));
            assertEquals(3, rows("object_table", "object_catalog_reference", "COI"));
        } finally {
            Files.writeString(list.toPath(), original);
        }
    }

    @Test
    public void downloadScreenOpenedDuringACloudImportOnlyCloses() throws Exception {
        fetchList();
        CatalogInfo stamps = listed("STA");
        // A running Excel import is simulated by giving the catalog download manager a task with
        // status 2.
        CatalogDownloadManager.getInstance().task = new ExcelCatalogImport(new File("x.xls"), "CHECK_EXCEL_FILE", "X", "1", false);
        CatalogDownloadManager.getInstance().task.status = 2; // importing
        Intent open = new Intent(Session.appContext, CatalogDownloadActivity.class).putExtra("com.calmenia.mbc.MESSAGE", stamps.packageFilename)
                .putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_VERSION", stamps.version).putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_REFERENCE", "STA")
                .putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_NAME", stamps.name).putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_SIZE", stamps.packageSize)
                .putExtra("com.calmenia.mbc.MESSAGE_NB_OBJECT", stamps.nbObjects).putExtra("com.calmenia.mbc.MESSAGE_NB_PICTURE", stamps.nbPictures);
        // With that import running, the download screen is already finishing after onCreate, and
        // no download starts.
        assertTrue(Robolectric.buildActivity(CatalogDownloadActivity.class, open).create().get().isFinishing());
        // The manager is a singleton, so the task is cleared to keep later tests from seeing an
        // import in progress.
        CatalogDownloadManager.getInstance().task = null;
        assertFalse(DownloadManager.getInstance().isBusy());
    }

    @Test
    public void downloadFromAServerThatIsNotRunningFailsCleanly() throws Exception {
        fetchList();
        // With the server stopped, both the list fetch and the install must report false.
        // Restarting in finally keeps the shared server up for the other tests.
        SERVER.stop();
        try {
            assertFalse(fetchList());
            assertFalse(install("STA"));
        } finally {
            SERVER.restart();
        }
        // A failed install leaves no record, no rows, no catalog folder and no archive behind.
        assertFalse(installed("STA"));
        assertEquals(0, rows("catalog_table", "catalog_reference", "STA"));
        assertEquals(0, rows("object_table", "object_catalog_reference", "STA"));
        assertFalse(new File(catalogFolder, "STA").exists());
        assertFalse(new File(catalogFolder, "STA.zip").exists());
    }
}
