/*
 * Runs personal catalogs and exports through the app's screens under Robolectric. A user workbook
 * plus a picture zip is imported, exported back to Excel, published to a local HTTPS catalog
 * server and removed from it. The collection is also exported to Excel and PDF, and its personal
 * pictures go through an archive round trip. Each test starts the app afresh and works in the
 * session's picture folder. Helpers build the workbook cell by cell at fixed rows and columns,
 * answer file pickers with a file Uri, and seed a small catalog straight through SQL. Screens work
 * in the background, so tests poll visible state with waitFor.
 */
package app.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTests.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.gui.CatalogCloudRemoverActivity;
import com.calmenia.mbc.gui.CatalogExportCollectionAndPersoPicturesActivity;
import com.calmenia.mbc.gui.CatalogExportExcelActivity;
import com.calmenia.mbc.gui.CatalogImportCollectionAndPersoPicturesActivity;
import com.calmenia.mbc.gui.CatalogImportExcelActivity;
import com.calmenia.mbc.gui.ExcelExportActivity;
import com.calmenia.mbc.gui.MainActivity;
import com.calmenia.mbc.gui.PdfExportActivity;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sun.net.httpserver.HttpsServer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.catalog.Catalog;
import app.catalog.Collection;
import app.catalog.NoteRecord;
import app.catalog.ObjectRecord;
import app.catalog.SublevelRecord;
import app.catalog.export.CatalogExcelExporter;
import app.catalog.export.CatalogPublishState;
import app.excel2.ExportHolder;
import stubs.CatalogServer;
import testsupport.AppTests;

@RunWith(RobolectricTestRunner.class)
public class PersonalCatalogTest {

    /**
     * The session's picture folder. Exports write into it, while inputs such as workbooks and
     * archives go in its parent.
     */
    File files;
    /** The main screen, as the start opens it. */
    Intent mainScreen;

    @Before
    public void setUp() throws Exception {
        // startApp returns the Intent of the main screen; importCatalog builds MainActivity from
        // it.
        mainScreen = AppTests.startApp();
        files = new File(Session.currentPictureFolder);
        // FileProvider keeps its roots in a static cache, and each test has another files folder
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private, hence reflection. Clearing the map makes FileProvider build its
        // roots again from the current test's folder.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Clicks a "choose a file" view of the screen and returns the file as the picker would. */
    static void pick(Activity activity, int viewId, File file) {
        // The click starts the picker for a result. The shadow then delivers RESULT_OK with the
        // file's Uri, so the screen's result handling runs as if a user had chosen the file.
        activity.findViewById(viewId).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A workbook as a user writes it: three objects in two sublevels, two with a picture (one at the archive's root), a catalog note. */
    File workbook(String sheetName) throws Exception {
        // Fixed layout: row 1 column 5 holds the catalog name, row 2 column 5 the icon file, row 4
        // column 8 the first parameter's name, and object rows start at row 8.
        HSSFWorkbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet(sheetName);
        sheet.createRow(1).createCell(5).setCellValue("Rocks");
        sheet.createRow(2).createCell(5).setCellValue("catalog_rock.png");
        sheet.createRow(4).createCell(8).setCellValue("Colour");
        String[][] rows = {{"pics/quartz.jpg", "Silicates", "Quartz", "Clear", "white", "2"},
                {"beryl.jpg", "Silicates", "Beryl", "Green", "green", ""}, {"", "Carbonates", "Calcite", "Soft", "", ""}};
        for (int i = 0; i < 3; i++) {
            org.apache.poi.ss.usermodel.Row row = sheet.createRow(8 + i);
            // The six values of an object go to columns 0 (picture path), 5 (sublevel), 6 (name),
            // 7 (text), 8 (first parameter) and 20 (count owned). Empty values get no cell at all,
            // so Calcite has no picture cell.
            int[] columns = {0, 5, 6, 7, 8, 20};
            for (int c = 0; c < 6; c++) if (!rows[i][c].isEmpty()) row.createCell(columns[c]).setCellValue(rows[i][c]);
        }
        // Column 40 of the first object row holds the text that the import stores as the catalog's
        // note.
        sheet.getRow(8).createCell(40).setCellValue("Found in the Alps");
        // Written beside the picture folder, not inside it, as a file the user picked from
        // elsewhere would be.
        File xls = new File(files.getParentFile(), "rocks.xls");
        try (FileOutputStream out = new FileOutputStream(xls)) { wb.write(out); }
        return xls;
    }

    /** Imports the workbook and its pictures through the import screen that the dashboard opens; returns the screen. */
    CatalogImportExcelActivity importCatalog(File xls, boolean withPictures) throws Exception {
        // tapButton presses the dashboard button and returns the Intent it started, which then
        // opens the import screen.
        Intent open = AppTests.tapButton(Robolectric.buildActivity(MainActivity.class, mainScreen).setup(), R.string.import_catalog_excel);
        CatalogImportExcelActivity activity = Robolectric.buildActivity(CatalogImportExcelActivity.class, open).setup().get();
        pick(activity, R.id.textView_select_excel, xls);
        if (withPictures) {
            File zip = new File(files.getParentFile(), "pictures.zip");
            // The entry names match the workbook's picture paths, one inside pics/ and one at the
            // archive root; both get the same four bytes.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                for (String name : new String[] {"pics/quartz.jpg", "beryl.jpg"}) {
                    out.putNextEntry(new ZipEntry(name));
                    out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2});
                }
            }
            pick(activity, R.id.textView_select_zip, zip);
        }
        activity.findViewById(R.id.textView_start_import).performClick();
        // Any result text, whether success or error, marks the end of the background import.
        waitFor(() -> text(activity, R.id.textView_import_result).length() > 0);
        return activity;
    }

    @Test
    public void importsAnExcelCatalogWithItsPicturesAndRefusesAWorkbookWithoutItsSheet() throws Exception {
        CatalogImportExcelActivity activity = importCatalog(workbook("Catalogue"), true);
        assertEquals(activity.getString(R.string.import_catalog_as_excel_done), text(activity, R.id.textView_import_result));
        // The database holds only this catalog, so index 0 is the import.
        Catalog catalog = Catalog.listAll().get(0);
        assertEquals("Rocks", catalog.name);
        assertEquals("P", catalog.isCatalogPerso);
        assertEquals("3", catalog.nbObject);
        // Both pictures from the zip count as personal pictures.
        assertEquals("2", catalog.nbPicturePerso);
        assertEquals("Colour", catalog.param01Name);
        assertEquals(2, SublevelRecord.findByCatalog(catalog.reference).size());
        // The list places Quartz third, the same order as the exported rows in the next test:
        // Calcite, Beryl, Quartz.
        ObjectRecord quartz = ObjectRecord.getByCatalog(catalog.reference).get(2);
        assertEquals("Quartz", quartz.name);
        assertEquals("white", quartz.param01);
        assertFalse(quartz.isFileMissing(quartz.pictureFilename));
        // The value 2 from column 20 becomes Quartz's collection count.
        assertEquals(2, Collection.findByObjectReference(quartz.reference).get(0).collectionNbT1);
        assertEquals("Found in the Alps", NoteRecord.findNotes(catalog.reference, "", "").get(0).description);

        activity = importCatalog(workbook("Sheet1"), false);
        // A workbook whose sheet has another name is refused with error 04, and no second catalog
        // appears.
        assertTrue(text(activity, R.id.textView_import_result).startsWith(activity.getString(R.string.error_import_excel_04)));
        assertEquals(1, Catalog.listAll().size());

        // A user who has not paid keeps at most 24 personal objects: 3 + 19 here, and 3 more refused
        for (int i = 0; i < 19; i++) Session.databaseHelper.getWritableDatabase().execSQL("INSERT INTO object_table(object_reference, object_is_object_perso) VALUES ('x" + i + "', 'P')");
        activity = importCatalog(workbook("Catalogue"), false);
        // The limit refuses the third import with error 07, and the catalog count stays at 1.
        assertTrue(text(activity, R.id.textView_import_result).startsWith(activity.getString(R.string.error_import_excel_07)));
        assertEquals(1, Catalog.listAll().size());
    }

    @Test
    public void exportsTheCatalogToExcelThenPublishesAndUnpublishesIt() throws Exception {
        importCatalog(workbook("Catalogue"), true);
        Catalog catalog = Catalog.listAll().get(0);
        File xls = new File(files, "Rocks.xls");
        // The export screen takes the target file and the catalog's reference, name, icon and
        // counts as extras.
        Intent intent = new Intent().putExtra("com.calmenia.mbc.EXCEL_EXPORT_FILE", xls.getPath())
                .putExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF", catalog.reference).putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME", "Rocks")
                .putExtra("com.calmenia.mbc.MESSAGE_CATALOG_ICON_FILENAME", catalog.iconFilename)
                .putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NB_OBJECT", "3").putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NB_PICTURE", "2");
        CatalogExportExcelActivity activity = Robolectric.buildActivity(CatalogExportExcelActivity.class,
                intent.setClass(Session.appContext, CatalogExportExcelActivity.class)).setup().get();
        // The main layout becoming visible marks the end of the background export.
        waitFor(() -> activity.findViewById(R.id.LinearLayout_main).getVisibility() == View.VISIBLE);
        Sheet sheet = new HSSFWorkbook(new FileInputStream(xls)).getSheet("Catalogue");
        assertEquals("Rocks", sheet.getRow(1).getCell(5).getStringCellValue());
        assertEquals("Found in the Alps", sheet.getRow(8).getCell(40).getStringCellValue());
        // Rows come out sorted by sublevel, then by name. Calcite, the workbook's last object,
        // becomes the first exported row.
        String[][] expected = {{"Carbonates", "Calcite"}, {"Silicates", "Beryl"}, {"Silicates", "Quartz"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], sheet.getRow(8 + i).getCell(5).getStringCellValue());
            assertEquals(expected[i][1], sheet.getRow(8 + i).getCell(6).getStringCellValue());
        }
        // The export also writes a picture archive beside the workbook.
        assertTrue(new File(files, "Rocks.zip").exists());

        // nanoTime gives each run its own server data folder, so files from earlier runs cannot
        // interfere.
        File data = new File("target/stub-data-personal-" + System.nanoTime());
        HttpsServer server = CatalogServer.start(data);
        try {
            CatalogServer.trustStubCertificate();
            // A user row with an email is stored before publishing. The removal URL below carries
            // the same address, URL-encoded.
            Session.databaseHelper.getWritableDatabase().execSQL("INSERT INTO user_table(user_email) VALUES ('ann@example.com')");
            activity.findViewById(R.id.textView_publish_excel_file).performClick();
            // Publishing is done when the filename text shows the published message for Rocks. The
            // server then holds the workbook, the archive and a list entry.
            waitFor(() -> text(activity, R.id.textView_export_filename).equals(activity.getString(R.string.catalog_published, "Rocks")));
            File list = new File(data, "catalogs/collection/catalogs.xml");
            assertTrue(new File(data, "catalogs/collection/Rocks.xls").exists() && new File(data, "catalogs/collection/Rocks.zip").exists());
            assertTrue(new String(Files.readAllBytes(list.toPath())).contains("<name>Rocks</name>"));

            // The remover gets a full URL naming the product, the user's email and the catalog
            // name.
            Intent remove = new Intent(Session.appContext, CatalogCloudRemoverActivity.class).putExtra("com.calmenia.mbc.URL",
                    activity.getString(R.string.url_remove_catalog) + "?product=collection&user_email=ann%40example.com&name=Rocks");
            CatalogCloudRemoverActivity remover = Robolectric.buildActivity(CatalogCloudRemoverActivity.class, remove).setup().get();
            waitFor(remover::isFinishing);
            // Removal reports success, drops the list entry and deletes the workbook from the
            // server.
            assertTrue(remover.finalResult);
            assertFalse(new String(Files.readAllBytes(list.toPath())).contains("<name>Rocks</name>"));
            assertFalse(new File(data, "catalogs/collection/Rocks.xls").exists());

            // the server cannot store the workbook (a folder holds its name) and answers an error
            assertTrue(new File(data, "catalogs/collection/Rocks.xls").mkdir());
            activity.findViewById(R.id.textView_publish_excel_file).performClick();
            waitFor(() -> text(activity, R.id.textView_export_filename).equals(activity.getString(R.string.catalog_not_published)));
            // A failed publish shows the not-published message and adds no list entry.
            assertFalse(new String(Files.readAllBytes(list.toPath())).contains("<name>Rocks</name>"));
        } finally {
            // stop(0) closes the server without waiting for exchanges in progress.
            server.stop(0);
        }
    }

    /** An installed catalog as a package fills it: Stamps, sublevels s1 and s2, three objects; New is priced 2,5. */
    static SQLiteDatabase addCatalog() {
        SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
        db.execSQL("INSERT INTO catalog_table(catalog_reference, catalog_name, catalog_icon_filename) VALUES ('c001', 'Stamps', 'catalog_rock.png')");
        db.execSQL("INSERT INTO sublevel_table(sublevel_reference, sublevel_catalog_reference, sublevel_catalog_name, sublevel_name) VALUES ('s1', 'c001', 'Stamps', 'Summer'), ('s2', 'c001', 'Stamps', 'Autumn')");
        // The accented name Été lets the PDF test check that non-ASCII text survives.
        String[][] objects = {{"o1", "s1", "Summer", "Été"}, {"o2", "s1", "Summer", "Winter"}, {"o3", "s2", "Autumn", "Leaves"}};
        for (String[] o : objects) {
            // The price '2,5' uses a decimal comma. The 5.0 checked in the Excel export equals 2 ×
            // 2.5, so the comma is read as a decimal point.
            db.execSQL("INSERT INTO object_table(object_reference, object_sublevel_reference, object_sublevel_name, object_catalog_reference, object_catalog_name, object_name, object_description, object_param_05)"
                    + " VALUES (?, ?, ?, 'c001', 'Stamps', ?, '', '2,5')", o);
        }
        Session.currentCatalogReference = ""; // as a fresh start has it
        // Loads the catalog's parameter names into the session from the first, and only, catalog.
        Session.loadCatalogParams(Catalog.listAll().get(0));
        return db;
    }

    @Test
    public void exportsTheCollectionToExcelWithOneSheetPerModeAndTheirTotals() throws Exception {
        SQLiteDatabase db = addCatalog();
        // Counts: o1 owns 2, o2 owns 1 plus 1 of the second type, and o3 owns none but is wanted
        // once.
        db.execSQL("INSERT INTO collection_table(collection_object_reference, collection_sublevel_reference, collection_catalog_reference, collection_nb_t1, collection_nb_t2, to_buy_nb_t1)"
                + " VALUES ('o1', 's1', 'c001', 2, 0, 0), ('o2', 's1', 'c001', 1, 1, 0), ('o3', 's2', 'c001', 0, 0, 1)");
        Session.noteRecords = NoteRecord.findAll();
        File xls = new File(files, "export_Collection.xls");
        Intent intent = new Intent(Session.appContext, ExcelExportActivity.class).putExtra("com.calmenia.mbc.EXCEL_EXPORT_FILE", xls.getPath());
        ExcelExportActivity activity = Robolectric.buildActivity(ExcelExportActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.LinearLayout_main).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.export_collection_excel_success, xls.getPath()), text(activity, R.id.textView_export_filename));

        HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(xls));
        // The workbook holds five sheets, one per mode plus notes, in this fixed order.
        String[] sheets = {"Collection", "To buy", "To sell", "To exchange", "Notes"};
        for (int i = 0; i < sheets.length; i++) assertEquals(sheets[i], wb.getSheetName(i));
        Sheet collection = wb.getSheet("Collection");
        assertEquals("Stamps", collection.getRow(0).getCell(0).getStringCellValue());
        assertEquals(5.0, collection.getRow(2).getCell(5).getNumericCellValue(), 0.001);
        // The Total label comes in row 4, after the header rows and the object rows.
        assertEquals("Total", collection.getRow(4).getCell(3).getStringCellValue());
        org.apache.poi.ss.usermodel.FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
        // Totals are formulas, so they are evaluated: column 4 sums 2 + 1 + 0 = 3, and column 6
        // sums 0 + 1 + 0 = 1.
        assertEquals(3.0, evaluator.evaluate(collection.getRow(4).getCell(4)).getNumberValue(), 0);
        assertEquals(1.0, evaluator.evaluate(collection.getRow(4).getCell(6)).getNumberValue(), 0);
        // o3, with only a wanted count, appears on the To buy sheet.
        assertEquals("Leaves", wb.getSheet("To buy").getRow(2).getCell(2).getStringCellValue());

        // A file that cannot be written fails; a first price type without a name leaves the others
        Intent unwritable = new Intent(intent).putExtra("com.calmenia.mbc.EXCEL_EXPORT_FILE", new File(files, "none/x.xls").getPath());
        ExcelExportActivity failed = Robolectric.buildActivity(ExcelExportActivity.class, unwritable).setup().get();
        waitFor(() -> failed.findViewById(R.id.LinearLayout_main).getVisibility() == View.VISIBLE);
        assertEquals(failed.getString(R.string.export_collection_excel_failed), text(failed, R.id.textView_export_filename));
        // The first price type loses its name. Resetting the current reference makes the next
        // export load the catalog's parameters again.
        db.execSQL("UPDATE catalog_table SET catalog_param_05_name = ''");
        Session.currentCatalogReference = "";
        ExcelExportActivity again = Robolectric.buildActivity(ExcelExportActivity.class, intent).setup().get();
        waitFor(() -> again.findViewById(R.id.LinearLayout_main).getVisibility() == View.VISIBLE);
        // Without that named price type, row 2 column 2 now reads Winter.
        assertEquals("Winter", new HSSFWorkbook(new FileInputStream(xls)).getSheet("Collection").getRow(2).getCell(2).getStringCellValue());
        Session.currentCatalogReference = ""; // the next test loads the catalog's own type names
        // after a restart of the process the screen shows its saved result; a file outside the shared folder does not open
        ExportHolder.instance = null;
        Bundle saved = new Bundle();
        saved.putBoolean("isExcelExportFinished", true);
        saved.putBoolean("bFinalResult", true);
        // The file sits in the parent folder, outside the shared folder, so opening it fails with
        // the toast message.
        intent.putExtra("com.calmenia.mbc.EXCEL_EXPORT_FILE", new File(files.getParentFile(), "export_Collection.xls").getPath());
        Robolectric.buildActivity(ExcelExportActivity.class, intent).setup(saved).get().findViewById(R.id.textView_open_excel_file).performClick();
        assertEquals(activity.getString(R.string.export_open_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportsACatalogToPdf() throws Exception {
        addCatalog();
        File pdf = new File(files, "Stamps.pdf");
        Intent intent = new Intent(Session.appContext, PdfExportActivity.class)
                .putExtra("com.calmenia.mbc.PDF_EXPORT_FILE", pdf.getPath()).putExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF", "c001");
        PdfExportActivity activity = Robolectric.buildActivity(PdfExportActivity.class, intent).setup().get();
        // The screen finishes once the PDF is written and starts a viewer intent of type
        // application/pdf.
        waitFor(activity::isFinishing);
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
        PdfReader reader = new PdfReader(pdf.getPath());
        String text = PdfTextExtractor.getTextFromPage(reader, 1);
        // Page 1 must contain the catalog, sublevel and object names, accented Été included.
        for (String name : new String[] {"Stamps", "Summer", "Été", "Winter", "Leaves"}) assertTrue(name, text.contains(name));
    }

    @Test
    public void exportsPersonalPicturesAndImportsThemIntoAFreshInstall() throws Exception {
        SQLiteDatabase db = addCatalog();
        // Personal pictures sit under collection_perso/<catalog>/<sublevel>/.
        File picture = new File(files, "collection_perso/c001/s1/persoo1_1.jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 7});
        db.execSQL("UPDATE object_table SET object_picture_filename = 'persoo1_1.jpg' WHERE object_reference = 'o1'");
        // The doubled quote in SQL stores Winter's. This checks that a name with an apostrophe
        // survives export and import.
        db.execSQL("UPDATE object_table SET object_name = 'Winter''s' WHERE object_reference = 'o2'");
        Intent intent = new Intent().putExtra("com.calmenia.mbc.MESSAGE_NOTE_CATALOG_REFERENCE", "c001").putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME", "Stamps");
        db.beginTransaction(); // holds the export at its first read: the screen turns while it runs
        ActivityController<CatalogExportCollectionAndPersoPicturesActivity> screen = Robolectric.buildActivity(CatalogExportCollectionAndPersoPicturesActivity.class,
                new Intent(intent).setClass(Session.appContext, CatalogExportCollectionAndPersoPicturesActivity.class)).setup();
        // Waits until the export has started and is blocked by the open transaction.
        waitFor(CatalogPublishState.getInstance()::isRunning);
        CatalogExcelExporter running = CatalogPublishState.getInstance().currentTask;
        // Recreating the screen mimics a rotation during the run. The assertion after it shows the
        // new screen keeps the same task instead of starting another.
        screen.recreate();
        // Ending the transaction without marking it successful rolls it back, which releases the
        // blocked export; nothing was written in it.
        db.endTransaction();
        assertSame(running, CatalogPublishState.getInstance().currentTask);
        AppCompatActivity export = screen.get();
        waitFor(export::isFinishing);
        // The finished export offers the archive through a share chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(export).getNextStartedActivity().getAction());
        File archive = new File(files.getParentFile(), "Stamps-pictures.zip");
        // The export names its archive stamps.zip, in lower case, in the picture folder. It is
        // moved to the parent folder so the picker can hand it in.
        assertTrue(new File(files, "stamps.zip").renameTo(archive));

        // A fresh install: the same catalog, without the personal pictures, and without Winter's, which the import adds
        for (File f : new File[] {picture, picture.getParentFile(), new File(files, "stamps.xls")}) f.delete();
        // Clears every picture name and drops o2, so the import has to restore both.
        db.execSQL("UPDATE object_table SET object_picture_filename = ''");
        db.execSQL("DELETE FROM object_table WHERE object_reference = 'o2'");
        CatalogImportCollectionAndPersoPicturesActivity activity = Robolectric.buildActivity(CatalogImportCollectionAndPersoPicturesActivity.class,
                new Intent(intent).setClass(Session.appContext, CatalogImportCollectionAndPersoPicturesActivity.class)).setup().get();
        // Picking the archive starts the import, and the screen finishes when it is done.
        pick(activity, R.id.textView_select_archive, archive);
        waitFor(activity::isFinishing);
        ObjectRecord object = ObjectRecord.getByObjectReference("o1").get(0);
        // The import restores o1's picture name and file and counts one personal picture.
        assertEquals("persoo1_1.jpg", object.pictureFilename);
        assertTrue(picture.exists());
        assertEquals("1", Catalog.listAll().get(0).nbPicturePerso);
        assertTrue(ObjectRecord.getBySublevelReference("s1").stream().anyMatch(o -> o.name.equals("Winter's")));
    }
}
