/*
 * Tests the SQLite layer under Robolectric through Session's shared database helper. They cover
 * schema creation and the upgrade from version 8, and reading and saving catalog, sublevel,
 * object, collection and note records. They also check the count, price and note rules, and
 * archive import with ImportTask. Each test fills rows with addCatalog or raw SQL, then checks
 * what the record classes read back. Archive tests write an XML file into the picture folder and
 * wait for the import to reach FINISHED.
 */
package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static testsupport.AppTests.idleUntil;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.calmenia.mbc.gui.Session;

import app.importer.ImportTask;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // Archives are written into Session.getPictureFolder(), so the folder is set up before
        // every test.
        Session.initPictureFolder();
        db = Session.databaseHelper.getWritableDatabase();
    }

    /** Rows as a catalog package fills them: catalog c001, sublevels s1 and s2, three objects. */
    private void addCatalog() {
        db.execSQL("INSERT INTO catalog_table(catalog_reference, catalog_name, catalog_icon_filename) VALUES ('c001', 'Stamps', 'c001.png')");
        db.execSQL("INSERT INTO sublevel_table(sublevel_reference, sublevel_catalog_reference, sublevel_catalog_name, sublevel_name) VALUES ('s1', 'c001', 'Stamps', 'Summer'), ('s2', 'c001', 'Stamps', 'Autumn')");
        // o1 is the only favourite, and its accented name is what the search test below finds.
        addObject("o1", "s1", "Summer", "Été", "Y");
        addObject("o2", "s1", "Summer", "Winter", "");
        addObject("o3", "s2", "Autumn", "Leaves", "");
    }

    private void addObject(String ref, String subRef, String subName, String name, String favorite) {
        ContentValues v = new ContentValues();
        v.put("object_reference", ref);
        v.put("object_sublevel_reference", subRef);
        v.put("object_sublevel_name", subName);
        v.put("object_catalog_reference", "c001");
        v.put("object_catalog_name", "Stamps");
        v.put("object_name", name);
        v.put("object_description", "");
        v.put("object_is_object_favorite", favorite);
        db.insert("object_table", null, v);
    }

    private static void runTask(ImportTask task) throws InterruptedException {
        // The import runs off the test thread; idling until FINISHED keeps assertions from reading
        // half-imported rows.
        task.execute();
        idleUntil(() -> task.status == app.importer.CollectionImportState.ImportState.FINISHED);
    }

    /** Imports an archive with these children of OBJECTS; returns the finished task. */
    private static ImportTask importArchive(String children) throws Exception {
        // Every call rewrites the same file.
        File archive = new File(Session.getPictureFolder(), "archive.xml");
        try (FileWriter w = new FileWriter(archive)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><OBJECTS>" + children + "</OBJECTS>");
        }
        ImportTask task = new ImportTask(archive.getPath(), true);
        runTask(task);
        return task;
    }

    /** An OBJECT of the catalog named Stamps, with a count in the collection. */
    private static String object(String catalogRef, String subRef, String subName, String ref, int count) {
        return String.format("<OBJECT><CATALOG_REF>%s</CATALOG_REF><CATALOG_NAME>Stamps</CATALOG_NAME><SUBLEVEL_REF>%s</SUBLEVEL_REF><SUBLEVEL_NAME>%s</SUBLEVEL_NAME>"
                + "<OBJECT_REF>%s</OBJECT_REF><COLLECTION_T1>%d</COLLECTION_T1></OBJECT>", catalogRef, subRef, subName, ref, count);
    }

    private static boolean hasTable(SQLiteDatabase db, String name) {
        // sqlite_master holds one row per table, so a count of one means the table exists.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] {name})) {
            return c.getCount() == 1;
        }
    }

    @Test
    public void freshInstallCreatesVersion9AndVersion8IsUpgraded() {
        assertEquals("mbc", Session.databaseHelper.getDatabaseName());
        // A fresh install opens at version 9 with every listed table already created.
        assertEquals(9, db.getVersion());
        for (String t : new String[] {"catalog_table", "sublevel_table", "object_table", "note_table", "collection_table", "downloaded_catalog_table", "user_table"}) {
            assertTrue(t, hasTable(db, t));
        }
        // A version 8 file: the same tables without the per-user ones, which the upgrade adds.
        Session.databaseHelper.close();
        // The file is opened directly at its path after the helper was closed, and a new helper
        // opens it afterwards.
        File path = RuntimeEnvironment.getApplication().getDatabasePath("mbc");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        for (String t : new String[] {"catalog_all_users_table", "sublevel_all_users_table", "object_all_users_table", "user_table"}) {
            old.execSQL("DROP TABLE " + t);
        }
        // Version 8 makes the next helper that opens the file run its upgrade to 9, which must
        // recreate the dropped tables.
        old.setVersion(8);
        old.close();
        SQLiteDatabase upgraded = new app.catalog.storage.CatalogDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals(9, upgraded.getVersion());
        assertTrue(hasTable(upgraded, "user_table"));
        assertTrue(hasTable(upgraded, "object_all_users_table"));
    }

    @Test
    public void catalogIsReadBackThroughTheRecords() {
        addCatalog();
        assertEquals("Stamps", Catalog.listAll().get(0).name);
        ArrayList<SublevelRecord> sublevels = SublevelRecord.findByCatalog("c001");
        // Autumn (s2) comes first although Summer (s1) was inserted first.
        assertEquals("Autumn", sublevels.get(0).sublevelName);
        assertEquals(3, ObjectRecord.getByCatalog("c001").size());
        ArrayList<ObjectRecord> summer = ObjectRecord.getBySublevelReference("s1");
        assertEquals(2, summer.size());
        // The query "ete" matches the stored accented name because accents and case are ignored;
        // empty catalog and sublevel references search every catalog.
        assertEquals("Été", ObjectRecord.search("ete", "", "").get(0).name);
        // An empty catalog reference gives the favourites of every catalog, and o1 is the only
        // one.
        assertEquals("o1", ObjectRecord.getFavorites("").get(0).reference);

        ObjectRecord winter = ObjectRecord.getByObjectReference("o2").get(0);
        winter.name = "Snow";
        // save writes the changed name back to the existing row, which a fresh lookup then
        // returns.
        winter.save();
        assertEquals("Snow", ObjectRecord.getByObjectReference("o2").get(0).name);
    }

    @Test
    public void countsStopAtZeroAndPricesResetAndNotesFollowTheMode() {
        addCatalog();
        Session.managementMode = 3;
        ObjectRecord object = ObjectRecord.getByObjectReference("o1").get(0);
        object.incrementLevel1();
        object.incrementLevel1();
        // Two increments give a collection count of 2, while adjustCount with 8 adds 1 to the
        // to-buy count instead.
        object.progress.adjustCount("o1", "s1", "c001", 1, 8);
        // The price is set directly so the test can see it cleared once the count reaches zero.
        db.execSQL("UPDATE collection_table SET collection_price = 4.5");
        Collection row = Collection.findByObjectReference("o1").get(0);
        assertEquals(2, row.collectionNbT1);
        assertEquals(1, row.toBuyNbT1);
        assertEquals(4.5, row.collectionPrice, 0);

        object = ObjectRecord.getByObjectReference("o1").get(0);
        // From a count of 2, the -5 adjustment and the decrement leave 0 rather than a negative
        // count. The price drops back to 0 with it, and the to-buy count of 1 is left alone.
        object.progress.adjustCount("o1", "s1", "c001", -5, 4);
        object.decrementLevel1();
        row = Collection.findByObjectReference("o1").get(0);
        assertEquals(0, row.collectionNbT1);
        assertEquals(0, row.collectionPrice, 0);
        assertEquals(1, row.toBuyNbT1);

        // Surrounding spaces are trimmed before storing, and 3 writes the collection description.
        NoteRecord.insertTypedNote("c001", "s1", "o1", " mint ", 3);
        NoteRecord note = NoteRecord.findNotes("c001", "s1", "o1").get(0);
        assertEquals("mint", note.collectionDescription);
        // Updating with 6 sets the to-buy text and keeps the collection text.
        NoteRecord.updateNote(note.rowId, "c001", "s1", "o1", "for Paul", 6);
        note = NoteRecord.findNotes("c001", "s1", "o1").get(0);
        assertEquals("mint", note.collectionDescription);
        assertEquals("for Paul", note.toBuyDescription);
        // Clearing with 3 empties only the collection text, so the row survives; clearing the
        // to-buy text with 6 then removes the row.
        NoteRecord.clearNoteById(note.rowId, 3);
        assertEquals("", NoteRecord.findNotes("c001", "s1", "o1").get(0).collectionDescription);
        NoteRecord.clearNoteById(note.rowId, 6);
        assertEquals(0, NoteRecord.findNotes("c001", "s1", "o1").size());
    }

    @Test
    public void archiveImportFillsCountsAndNotesAndReportsMissingCatalogs() throws Exception {
        // The second OBJECT names catalog c999, which is not installed. It gets no collection row,
        // is counted as rejected, and its reference is added to Session.changedCatalogs followed
        // by a comma.
        addCatalog();
        File archive = new File(Session.getPictureFolder(), "archive.xml");
        try (FileWriter w = new FileWriter(archive)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><OBJECTS>"
                    + "<OBJECT><CATALOG_REF>c001</CATALOG_REF><CATALOG_NAME>Stamps</CATALOG_NAME><SUBLEVEL_REF>s1</SUBLEVEL_REF><SUBLEVEL_NAME>Summer</SUBLEVEL_NAME>"
                    + "<OBJECT_REF>o2</OBJECT_REF><COLLECTION_T1>3</COLLECTION_T1><TO_SOLD_T2>1</TO_SOLD_T2>"
                    + "<OBJECT_NOTE_COLLECTION>boxed</OBJECT_NOTE_COLLECTION></OBJECT>"
                    + "<OBJECT><CATALOG_REF>c999</CATALOG_REF><CATALOG_NAME>Coins</CATALOG_NAME><SUBLEVEL_REF>s9</SUBLEVEL_REF>"
                    + "<OBJECT_REF>o9</OBJECT_REF><COLLECTION_T1>1</COLLECTION_T1></OBJECT>"
                    + "</OBJECTS>");
        }
        ImportTask task = new ImportTask(archive.getPath(), true);
        runTask(task);
        assertTrue(task.result);
        Collection row = Collection.findByObjectReference("o2").get(0);
        // COLLECTION_T1 and TO_SOLD_T2 fill collectionNbT1 and toSoldNbT2, and
        // OBJECT_NOTE_COLLECTION becomes the collection note.
        assertEquals(3, row.collectionNbT1);
        assertEquals(1, row.toSoldNbT2);
        assertEquals("boxed", NoteRecord.findNotes("c001", "s1", "o2").get(0).collectionDescription);
        assertEquals(0, Collection.findByObjectReference("o9").size());
        assertEquals("c999,", Session.changedCatalogs);
        assertEquals(1, Session.importedObjectCount);
        assertEquals(1, Session.rejectedObjectCount);
    }

    @Test
    public void newRecordIsInsertedAndFailedLoadsAndSavesEndTheirTransaction() {
        addCatalog();
        Collection fresh = new Collection("o3", "s2", "c001");
        // Saving a record that has no row inserts one and sets its rowId.
        fresh.save();
        assertEquals(fresh.rowId, Collection.findByObjectReference("o3").get(0).rowId);
        // A bad where clause yields an empty list, and the failed read leaves no transaction open
        // on the shared database.
        assertEquals(0, Collection.CREATOR.getList(Session.databaseHelper, "no_such_column=1", null).size());
        assertFalse(db.inTransaction());
        db.execSQL("DELETE FROM collection_table");
        // Once its row is deleted, saving the record again fails with an AssertionError, and the
        // transaction is still ended.
        assertThrows(AssertionError.class, fresh::save);
        assertFalse(db.inTransaction());
    }

    @Test
    public void objectInTwoSublevelsKeepsTheCountsOfEach() {
        addCatalog();
        // o1 now exists in both sublevels, with collection counts of 1 in s1 and 5 in s2.
        addObject("o1", "s2", "Autumn", "Été", "");
        db.execSQL("INSERT INTO collection_table(collection_object_reference, collection_sublevel_reference, collection_catalog_reference, collection_nb_t1) VALUES ('o1', 's1', 'c001', 1), ('o1', 's2', 'c001', 5)");
        // Every object gets '2' in object_param_05, which the price total below multiplies by the
        // counts.
        db.execSQL("UPDATE object_table SET object_param_05 = '2'");
        for (ObjectRecord o : ObjectRecord.getByCatalog("c001")) {
            // Each record carries the count of its own sublevel's row, not one merged count.
            if (o.reference.equals("o1")) assertEquals(o.sublevelReference.equals("s1") ? 1 : 5, o.progress.collectionNbT1);
        }
        ObjectRecord summer = ObjectRecord.getByObjectReference("o1").get(0);
        assertEquals(1, summer.progress.collectionNbT1);
        Session.managementMode = 3;
        // Incrementing the s1 record raises only s1's row from 1 to 2 and s2 keeps 5, so price1 is
        // 2 * (2 + 5) = 14.
        summer.incrementLevel1();
        assertEquals(5, Collection.findBySublevelReference("s2").get(0).collectionNbT1);
        assertEquals(2 * (2 + 5), CatalogSummary.loadSummary("c001", "", "").collectionStats.price1, 0);
    }

    @Test
    public void archiveOfACatalogKnownByNameReplacesItsCountsOnEachImport() throws Exception {
        addCatalog();
        db.execSQL("INSERT INTO collection_table(collection_object_reference, collection_sublevel_reference, collection_catalog_reference, collection_nb_t1) VALUES ('o1', 's1', 'c001', 1)");
        // The objects carry catalog reference p9, which is not installed, together with the
        // installed catalog's name and its sublevel and object references.
        String objects = object("p9", "s1", "Summer", "o2", 3) + object("p9", "s2", "Autumn", "o3", 1);
        assertTrue(importArchive(objects).result);
        assertTrue(importArchive(objects).result);
        // Each import replaces the catalog's counts: the o1 row missing from the archive is gone,
        // and two imports leave one row per object, not two.
        assertEquals(0, Collection.findByObjectReference("o1").size());
        assertEquals(1, Collection.findByObjectReference("o2").size());
        assertEquals(1, Collection.findByObjectReference("o3").size());
    }

    @Test
    public void archiveImportKeepsItsCatalogAcrossANoteAndStoresNamesAsWritten() throws Exception {
        addCatalog();
        // A NOTE with another catalog reference sits between two objects of c001, and the last
        // OBJECT has no CATALOG_REF at all.
        ImportTask task = importArchive(object("c001", "s1", "Summer", "o1", 1) + "<NOTE><CATALOG_REF>c002</CATALOG_REF></NOTE>"
                + object("c001", "s1", "Summer", "o2", 2) + "<OBJECT><CATALOG_NAME>Ann's coins</CATALOG_NAME><SUBLEVEL_REF>n1</SUBLEVEL_REF>"
                + "<SUBLEVEL_NAME>Kid's</SUBLEVEL_NAME><OBJECT_REF>n1</OBJECT_REF><OBJECT_NAME>O'Brien</OBJECT_NAME><OBJECT_DESC>Ann's</OBJECT_DESC></OBJECT>");
        assertTrue(task.result);
        // Nothing is rejected and o2 still gets its count of 2, so the NOTE did not switch the
        // catalog used for the next object.
        assertEquals(0, Session.rejectedObjectCount);
        assertEquals(2, Collection.findByObjectReference("o2").get(0).collectionNbT1);
        // The OBJECT without a catalog reference creates a new catalog whose reference starts with
        // "-".
        Catalog coins = Catalog.listAll().stream().filter(c -> c.reference.startsWith("-")).findFirst().get();
        // Names and texts containing an apostrophe are stored exactly as written in the catalog,
        // sublevel and object rows.
        assertEquals("Ann's coins", coins.name);
        assertEquals("Kid's", SublevelRecord.findByCatalog(coins.reference).get(0).sublevelName);
        ObjectRecord object = ObjectRecord.getByCatalog(coins.reference).get(0);
        assertEquals("O'Brien", object.name);
        assertEquals("Ann's", object.description);
    }
}
