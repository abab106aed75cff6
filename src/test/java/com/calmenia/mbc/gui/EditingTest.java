/*
 * Robolectric tests that drive the app's editing screens and the managers behind them, then check
 * the results in the SQLite tables and the picture folder. The editing covers catalogs, sublevels,
 * objects and notes, along with the automatic to-buy and to-sell updates, the synthesis totals,
 * search and batch work. Before each test, setUp starts the app and takes its writable database,
 * which the helpers use to seed catalog, object and collection rows directly. Most screens are
 * built from the intent that the previous screen started, so control follows the same path a
 * user's taps would. Background work is awaited with waitFor, and an open database transaction
 * holds a running task while its screen is made again.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTests.page;
import static testsupport.AppTests.pick;
import static testsupport.AppTests.row;
import static testsupport.AppTests.text;
import static testsupport.AppTests.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import app.catalog.Catalog;
import app.catalog.CatalogSummary;
import app.catalog.Collection;
import app.catalog.NoteRecord;
import app.catalog.ObjectRecord;
import app.catalog.SublevelRecord;
import app.download.DownloadManager;
import app.move.tasks.MoveController;

import batch.BatchTask;
import batch.BatchTaskManager;

import com.calmenia.mbc_collection.R;

import search.SearchTask;
import search.SearchTaskManager;
import synthesis.SynthesisTaskManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTests;

/** The jobs of the editing screens, each through its screen (or its manager, as its screen calls it). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class EditingTest {

    /**
     * Folder handed to the class-wide server. Being static and used by a ClassRule, it is shared
     * by every test in the class.
     */
    private static final File DATA = new File("target/stub-data-editing");
    /**
     * As a ClassRule, the server is set up once for the whole class rather than once per test.
     */
    @ClassRule
    public static final AppTests.StubServer SERVER = new AppTests.StubServer(DATA);

    /**
     * Reassigned in setUp for each test, after the app has started, so the seeding helpers and the
     * tests that hold transactions all use the database of the app that was just started.
     */
    private SQLiteDatabase db;
    /** The main screen, as the start opens it. */
    private Intent mainScreen;

    @Before
    public void setUp() throws Exception {
        // The start comes first and the database helper is read only afterwards; setUp runs before
        // each test, so every test gets a fresh main-screen intent.
        mainScreen = AppTests.startApp();
        db = Session.databaseHelper.getWritableDatabase();
    }

    /** Personal catalog ref: sublevels ref_s1 "Summer" (objects o1 "Été", a favourite with a picture, and o2) and ref_s2 (o3). */
    private void addCatalog(String ref, String name) {
        // Counts are stored as text: 3 objects, 0 pictures, 1 personal picture and the personal
        // flag 'P'. These match the three objects and the one picture inserted below, and the
        // removal test checks that they go down from these values.
        db.execSQL("INSERT INTO catalog_table(catalog_reference, catalog_name, catalog_icon_filename, catalog_nb_object, catalog_nb_picture, catalog_nb_picture_perso, catalog_is_catalog_perso) VALUES (?, ?, '', '3', '0', '1', 'P')", new Object[] {ref, name});
        String sql = "INSERT INTO sublevel_table(sublevel_reference, sublevel_catalog_reference, sublevel_catalog_name, sublevel_name, sublevel_icon_filename, catalog_nb_object, catalog_nb_picture, catalog_nb_picture_perso) VALUES (?, ?, ?, ?, '', ?, '0', ?)";
        // Summer holds 2 objects and 1 personal picture and Autumn holds 1 object and none, so the
        // sublevel counts add up to the catalog's 3 and 1.
        db.execSQL(sql, new Object[] {ref + "_s1", ref, name, "Summer", "2", "1"});
        db.execSQL(sql, new Object[] {ref + "_s2", ref, name, "Autumn", "1", "0"});
        sql = "INSERT INTO object_table(object_reference, object_sublevel_reference, object_catalog_reference, object_catalog_name, object_name, object_description, object_picture_filename, object_is_object_favorite) VALUES (?, ?, ?, ?, ?, '', ?, ?)";
        // Only o1 is marked favourite ("Y") and only o1 has a picture file name; o2 and o3 have a
        // null picture and an empty flag.
        db.execSQL(sql, new Object[] {ref + "_o1", ref + "_s1", ref, name, "Été", "o1.jpg", "Y"});
        db.execSQL(sql, new Object[] {ref + "_o2", ref + "_s1", ref, name, "Winter", null, ""});
        db.execSQL(sql, new Object[] {ref + "_o3", ref + "_s2", ref, name, "Leaves", null, ""});
    }

    private void counts(String object, String sublevel, int owned1, int owned2, int toBuy1) {
        // Every collection row is filed under catalog c001 whatever object is given, so this
        // helper only fits the c001 data. owned1 and owned2 are the owned counts for types 1 and
        // 2, and toBuy1 is the type-1 to-buy count.
        db.execSQL("INSERT INTO collection_table(collection_object_reference, collection_sublevel_reference, collection_catalog_reference, collection_nb_t1, collection_nb_t2, to_buy_nb_t1) VALUES (?, ?, 'c001', ?, ?, ?)",
                new Object[] {object, sublevel, owned1, owned2, toBuy1});
    }

    /**
     * The extras come as alternating key and value. An odd count throws
     * ArrayIndexOutOfBoundsException at extras[i + 1].
     */
    private static <T extends Activity> T start(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            // Each key gets the app's package prefix before it is put in the intent.
            intent.putExtra("com.calmenia.mbc." + extras[i], extras[i + 1]);
        }
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Fills in a fixed catalog name "Coins", an empty icon and the sublevel name "Gold" whatever
     * references are passed. Creation calls give empty sublevel and object references.
     */
    private static AddModifyElementActivity edit(String action, String catalogRef, String sublevelRef, String objectRef) {
        return start(AddModifyElementActivity.class, "MESSAGE_MODIFY_OR_CREATE", action, "MESSAGE_CATALOG_REF", catalogRef,
                "MESSAGE_CATALOG_NAME", "Coins", "MESSAGE_CATALOG_ICON_FILENAME", "", "MESSAGE_SUBLEVEL_REF", sublevelRef,
                "MESSAGE_SUBLEVEL_NAME", "Gold", "MESSAGE_OBJECT_REF", objectRef);
    }

    /** The edit screen that the activity started. */
    private static AddModifyElementActivity edit(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call must come after
        // exactly one start from that activity.
        return Robolectric.buildActivity(AddModifyElementActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static void save(AddModifyElementActivity screen, String name) throws InterruptedException {
        screen.nameText.setText(name);
        shadowOf(screen).clickMenuItem(R.id.menu_validate_id);
        // Waits, because the screen may finish some time after the click rather than at once.
        waitFor(screen::isFinishing);
    }

    @Test
    public void catalogSublevelAndObjectsAreCreatedModifiedDuplicatedMovedAndRemoved() throws Exception {
        // The controller is kept so the main screen can be paused and resumed later, which reloads
        // its lists.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, mainScreen).setup();
        MainActivity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.menu_add_new_catalog_id);
        AddModifyElementActivity screen = edit(main);
        assertEquals("CREATE_CATALOG", screen.action);
        // A name of only a space is refused with the empty-name toast, and the screen stays open.
        screen.nameText.setText(" ");
        shadowOf(screen).clickMenuItem(R.id.menu_validate_id);
        assertEquals(screen.getString(R.string.name_is_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // The icon comes from the icon screen, among those the start-up copied; the Enter key validates
        screen.iconImageView.performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        SelectIconActivity icons = Robolectric.buildActivity(SelectIconActivity.class, pick).setup().get();
        GridView grid = icons.findViewById(R.id.gridview_all_icons);
        // Position 1 of the icon grid is chosen. Its result is then handed back to the edit screen
        // through receiveResult, as the system would hand it on.
        grid.performItemClick(grid, 1, 1);
        shadowOf(screen).receiveResult(pick, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
        screen.nameText.setText("Coins");
        // The Enter key's ACTION_UP validates the form in the same way as the menu item.
        screen.nameText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(screen::isFinishing);
        Catalog coins = Catalog.listAll().get(0);
        assertEquals("Coins", coins.name);
        assertEquals("P", coins.isCatalogPerso);
        assertEquals("catalog_MIN.png", coins.iconFilename);

        save(edit("CREATE_SUBLEVEL", coins.reference, "", ""), "Gold");
        save(edit("CREATE_SUBLEVEL", coins.reference, "", ""), "Silver");
        // Sublevel references are generated on save, so they are looked up again by name.
        String gold = SublevelRecord.findBySublevelName(coins.reference, "Gold").get(0).reference;
        String silver = SublevelRecord.findBySublevelName(coins.reference, "Silver").get(0).reference;

        // The objects list of Gold, from the catalogs tab: objects are added from its menu
        controller.pause().resume();
        // Page 1 of the pager is the catalogs tab. Its row 0 is taken to be Coins, and the
        // sublevel list's row 0 below is taken to be Gold.
        main.viewPager.setCurrentItem(1);
        ListView catalogs = page(main, "viewpager_main", 1);
        catalogs.performItemClick(row(catalogs, 0), 0, 0);
        AllSublevelsActivity sublevels = Robolectric.buildActivity(AllSublevelsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView sublevelList = page(sublevels, "page_type", 0);
        sublevelList.performItemClick(row(sublevelList, 0), 0, 0);
        ActivityController<AllObjectsActivity> objects = Robolectric.buildActivity(AllObjectsActivity.class,
                shadowOf(sublevels).getNextStartedActivity()).setup();
        for (String name : new String[] {"Ducat", "Florin"}) {
            shadowOf(objects.get()).clickMenuItem(R.id.menu_add_new_object_id);
            save(edit(objects.get()), name);
        }
        objects.pause().resume();
        ListView list = objects.get().findViewById(R.id.list_objects);
        assertEquals(2, list.getCount());
        // The catalog's object count is kept as text and rises to "2" after the two additions.
        assertEquals("2", Catalog.findByCatalogReference(coins.reference).get(0).nbObject);

        // Then modified, duplicated, moved and removed from a row's popup
        String ducat = ObjectRecord.getBySublevelReference(gold).get(0).reference;
        // pick opens the popup of the row's imageView2, chooses the item and returns the intent
        // that was started.
        screen = Robolectric.buildActivity(AddModifyElementActivity.class,
                pick(objects.get(), row(list, 0).findViewById(R.id.imageView2), R.id.menu_modify_object_id)).setup().get();
        assertEquals("Ducat", screen.nameText.getText().toString());
        // The first parameter field is saved as param01.
        screen.paramTexts[0].setText("1540");
        save(screen, "Gold ducat");
        ObjectRecord modified = ObjectRecord.getByObjectReference(ducat).get(0);
        assertEquals("Gold ducat", modified.name);
        assertEquals("1540", modified.param01);

        objects.pause().resume();
        // The rows now read Florin, then Gold ducat, so row 1 is the modified object. The
        // duplicate keeps its name and param01, giving 3 objects in Gold, 2 of them with "1540".
        screen = Robolectric.buildActivity(AddModifyElementActivity.class,
                pick(objects.get(), row(list, 1).findViewById(R.id.imageView2), R.id.menu_duplicate_object_id)).setup().get();
        save(screen, screen.nameText.getText().toString());
        assertEquals(3, ObjectRecord.getBySublevelReference(gold).size());
        assertEquals(2, ObjectRecord.getBySublevelReference(gold).stream().filter(o -> "1540".equals(o.param01)).count());

        objects.pause().resume();
        // Row 1 is one of the two Gold ducats. Index 2 of its String[] tag holds its object
        // reference, which is read after the move.
        View copy = row(list, 1).findViewById(R.id.imageView2);
        screen = Robolectric.buildActivity(AddModifyElementActivity.class, pick(objects.get(), copy, R.id.menu_move_object_id)).setup().get();
        ListView targets = screen.findViewById(android.R.id.list);
        // Target row 1 is Silver. After the move, Silver counts "1" object and Gold keeps 2.
        targets.performItemClick(targets, 1, 1);
        waitFor(screen::isFinishing);
        assertEquals(silver, ObjectRecord.getByObjectReference(((String[]) copy.getTag())[2]).get(0).sublevelReference);
        assertEquals("1", SublevelRecord.findBySublevel(silver).get(0).objectCountText);
        assertEquals(2, ObjectRecord.getBySublevelReference(gold).size());

        objects.pause().resume();
        assertEquals("Florin", text(row(list, 0), R.id.text1));
        ObjectRemoveActivity removal = Robolectric.buildActivity(ObjectRemoveActivity.class,
                pick(objects.get(), row(list, 0).findViewById(R.id.imageView2), R.id.menu_remove_object_id)).setup().get();
        // The removal screen is opened straight from the popup and finishes without any further
        // input.
        waitFor(removal::isFinishing);
        objects.pause().resume();
        // Only Gold ducat is left, because Florin, which sorted first, was removed.
        assertEquals(1, list.getCount());
        assertEquals("Gold ducat", text(row(list, 0), R.id.text1));
    }

    @Test
    public void sublevelAddedToAnOfficialCatalogTakesObjectsAndTheOfficialOnesStayUnedited() throws Exception {
        // The download queue is cleared before the official catalog STA is fetched from the
        // class's server.
        Session.downloadQueue = new ArrayList<>();
        DownloadManager.getInstance().start("STA.zip", "1", "STA", "Timbres de France", "5", "6", "1");
        waitFor(() -> !DownloadManager.getInstance().isBusy());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainScreen).setup().get();
        main.viewPager.setCurrentItem(1);
        ListView catalogs = page(main, "viewpager_main", 1);
        catalogs.performItemClick(row(catalogs, 0), 0, 0);
        ActivityController<AllSublevelsActivity> sublevels = Robolectric.buildActivity(AllSublevelsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        shadowOf(sublevels.get()).clickMenuItem(R.id.menu_add_new_sublevel_id);
        save(edit(sublevels.get()), "Mine");
        sublevels.pause().resume();
        ListView sublevelList = page(sublevels.get(), "page_type", 0);
        // The downloaded catalog brings 2 sublevels, and with "Mine" added the list has 3.
        assertEquals(3, sublevelList.getCount());

        for (int i = 0; i < 3; i++) {
            sublevelList.performItemClick(row(sublevelList, i), i, i);
            ActivityController<AllObjectsActivity> objects = Robolectric.buildActivity(AllObjectsActivity.class,
                    shadowOf(sublevels.get()).getNextStartedActivity()).setup();
            // The clicked sublevel is read back from Session.currentSublevel, so the test does not
            // rely on where "Mine" falls in the list.
            boolean mine = "Mine".equals(Session.currentSublevel.sublevelName);
            // The add-object menu item is visible only in the personal sublevel.
            assertEquals(mine, shadowOf(objects.get()).getOptionsMenu().findItem(R.id.menu_add_new_object_id).isVisible());
            if (mine) {
                shadowOf(objects.get()).clickMenuItem(R.id.menu_add_new_object_id);
                save(edit(objects.get()), "Marianne");
                objects.pause().resume();
            }
            ListView list = objects.get().findViewById(R.id.list_objects);
            // Row 0 has to exist in each sublevel, official ones included, for its popup to be
            // opened.
            List<MenuItem> items = AppTests.popup(row(list, 0).findViewById(R.id.imageView2));
            MenuItem remove = items.stream().filter(m -> m.getItemId() == R.id.menu_remove_object_id).findFirst().orElse(null);
            if (mine) {
                assertEquals(1, list.getCount());
                assertEquals("Marianne", text(row(list, 0), R.id.text1));
                assertEquals(objects.get().getString(R.string.menu_remove_the_object), remove.getTitle().toString());
                assertTrue(items.stream().anyMatch(m -> m.getItemId() == R.id.menu_modify_object_id));
            } else {
                // Official objects offer neither remove nor modify in their popup; the personal
                // object offers both.
                assertNull(remove);
                assertFalse(items.stream().anyMatch(m -> m.getItemId() == R.id.menu_modify_object_id));
            }
        }
        // The added sublevel is stored with the personal flag "P" even though its catalog is
        // official.
        assertEquals("P", SublevelRecord.findBySublevelName("STA", "Mine").get(0).isSublevelPerso);
    }

    @Test
    public void noteOfASublevelIsAddedModifiedAndRemoved() throws Exception {
        addCatalog("c001", "Stamps");
        // The mode is set before any note screen is opened.
        Session.currentMode = 3;
        String shown = "";
        // Each pass opens the screen on the text saved by the pass before, starting from "". A
        // blank text removes the note rather than storing it empty.
        for (String text : new String[] {"mint", "for Paul", ""}) {
            NoteActivity screen = start(NoteActivity.class, "MESSAGE_NOTE_CATALOG_REFERENCE", "c001",
                    "MESSAGE_NOTE_SUBLEVEL_REFERENCE", "c001_s1", "MESSAGE_NOTE_OBJECT_REFERENCE", "");
            assertEquals(shown, screen.noteText.getText().toString());
            screen.noteText.setText(text);
            shadowOf(screen).clickMenuItem(R.id.menu_validate_id);
            // Unlike the edit screen, the note screen is already finishing when the click returns.
            assertTrue(screen.isFinishing());
            shown = text;
            if (text.isEmpty()) {
                assertEquals(0, NoteRecord.findNotes("c001", "c001_s1", "").size());
            } else {
                assertEquals(text, NoteRecord.findNotes("c001", "c001_s1", "").get(0).collectionDescription);
            }
        }
    }

    @Test
    public void objectThenSublevelThenCatalogAreRemoved() throws Exception {
        addCatalog("c001", "Stamps");
        counts("c001_o1", "c001_s1", 2, 0, 0);
        // The folder path copies o1's catalog and sublevel references, and the file name matches
        // o1's picture, so the object removal has a real file to delete.
        File persoFolder = new File(Session.getPictureFolder(), "collection_perso/c001/c001_s1");
        persoFolder.mkdirs();
        File picture = new File(persoFolder, "o1.jpg");
        picture.createNewFile();

        ObjectRemoveActivity objectScreen = start(ObjectRemoveActivity.class, "MESSAGE_OBJECT_NAME", "Été",
                "MESSAGE_OBJECT_REF", "c001_o1", "MESSAGE_SUBLEVEL_REF", "c001_s1", "MESSAGE_CATALOG_REF", "c001");
        waitFor(objectScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(objectScreen).getResultCode());
        assertFalse(picture.exists());
        assertEquals(0, ObjectRecord.getByObjectReference("c001_o1").size());
        assertEquals(0, Collection.findByObjectReference("c001_o1").size());
        SublevelRecord summer = SublevelRecord.findBySublevel("c001_s1").get(0);
        // Summer goes from 2 objects to 1 and from 1 personal picture to 0, and the catalog goes
        // from 3 objects to 2 and from 1 personal picture to 0.
        assertEquals("1", summer.objectCountText);
        assertEquals("0", summer.persoPictureCountText);
        assertEquals("2", Catalog.findByCatalogReference("c001").get(0).nbObject);
        assertEquals("0", Catalog.findByCatalogReference("c001").get(0).nbPicturePerso);

        SublevelRemoveActivity sublevelScreen = start(SublevelRemoveActivity.class, "MESSAGE_SUBLEVEL_NAME", "Autumn",
                "MESSAGE_CATALOG_REFERENCE", "c001", "MESSAGE_SUBLEVEL_REFERENCE", "c001_s2");
        waitFor(sublevelScreen::isFinishing);
        assertEquals(0, SublevelRecord.findBySublevel("c001_s2").size());
        assertEquals(0, ObjectRecord.getByObjectReference("c001_o3").size());
        // Removing Autumn also takes its one object o3, so the catalog count falls from 2 to 1.
        assertEquals("1", Catalog.findByCatalogReference("c001").get(0).nbObject);

        // The catalog is found by its folder name, and the whole c001 picture folder is deleted
        // along with its rows.
        CatalogRemoveActivity catalogScreen = start(CatalogRemoveActivity.class, "MESSAGE_CATALOG_NAME", "Stamps",
                "MESSAGE_CATALOG_FOLDER_NAME", "c001");
        waitFor(catalogScreen::isFinishing);
        assertEquals(0, Catalog.listAll().size());
        assertEquals(0, ObjectRecord.getByCatalog("c001").size());
        assertFalse(new File(Session.getPictureFolder(), "collection_perso/c001").exists());
    }

    @Test
    public void sublevelMovesToAnotherCatalog() throws Exception {
        addCatalog("c001", "Stamps");
        addCatalog("c002", "Coins");
        // The selector lists the catalogs from Session.catalogs, so that list is filled first.
        Session.catalogs = Catalog.listAll();
        CatalogSelectorActivity first = start(CatalogSelectorActivity.class, "MESSAGE_CATALOG_REF", "c001",
                "MESSAGE_SUBLEVEL_REF", "c001_s1", "MESSAGE_SUBLEVEL_NAME", "Summer");
        ListView catalogs = first.findViewById(android.R.id.list);
        db.beginTransaction(); // the move waits for the database while the screen is made again
        catalogs.performItemClick(catalogs, 0, 0); // "Coins"
        // waitBeside waits until the move task reaches status 2, which is while the test's open
        // transaction is holding it.
        AppTests.waitBeside(() -> MoveController.getInstance().task.status == 2);
        // A second screen is built from the same intent while the move is held. Ending the
        // transaction lets the move finish, and the new screen gets its end.
        CatalogSelectorActivity screen = Robolectric.buildActivity(CatalogSelectorActivity.class, first.getIntent()).setup().get();
        db.endTransaction();
        waitFor(screen::isFinishing);
        // The moved sublevel's reference takes the new catalog's prefix (c001_s1 becomes c002_s1),
        // and its objects take c002 and the name "Coins".
        SublevelRecord moved = SublevelRecord.findBySublevel("c002_s1").get(0);
        assertEquals("c002", moved.catalogReference);
        ObjectRecord object = ObjectRecord.getBySublevelReference("c002_s1").get(0);
        assertEquals("c002", object.catalogReference);
        assertEquals("Coins", object.catalogName);
        // Summer's 2 objects go from Stamps (3, leaving 1) to Coins (3, making 5).
        assertEquals("5", Catalog.findByCatalogReference("c002").get(0).nbObject);
        assertEquals("1", Catalog.findByCatalogReference("c001").get(0).nbObject);
    }

    @Test
    public void sublevelModifiedWithAnEmptyNameKeepsItsObjectsSublevelName() throws Exception {
        addCatalog("c001", "Stamps");
        // addCatalog leaves the objects' sublevel name unset, so it is filled in here to give the
        // modification something to keep.
        db.execSQL("UPDATE object_table SET object_sublevel_name = 'Summer'");
        // The sublevel is modified with an empty new name, and all the other arguments are empty
        // apart from the references, the names and 0.
        MoveController.getInstance().startMove("MODIFY_SUBLEVEL", "c001", "Stamps", "", "c001_s1", "Summer", "", 0,
                "", "", "", "", "", "", "", "", "", "", "", "", "", "");
        waitFor(() -> !MoveController.getInstance().isRunning());
        assertEquals("Summer", ObjectRecord.getByObjectReference("c001_o1").get(0).sublevelName);
    }

    @Test
    public void toBuyAndToSellListsAreFilledAutomatically() throws Exception {
        addCatalog("c001", "Stamps");
        counts("c001_o1", "c001_s1", 2, 1, 0);
        AutomaticUpdateActivity screen = start(AutomaticUpdateActivity.class, "MESSAGE_CATALOG_REF", "c001",
                "MESSAGE_SUBLEVEL_REF", "c001_s1", "LIST_TO_UPDATE", "TO_BUY", "TYPE_TO_USE", "8");
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.toast_update_tobuy_done), ShadowToast.getTextOfLatestToast());
        // Type 8 with TO_BUY gives o2, which has no owned copy, a new collection row with 1 to
        // buy; o1, which has 3 copies, gets 0.
        assertEquals(1, Collection.findByObjectReference("c001_o2").get(0).toBuyNbT1);
        assertEquals(0, Collection.findByObjectReference("c001_o1").get(0).toBuyNbT1);

        screen = start(AutomaticUpdateActivity.class, "MESSAGE_CATALOG_REF", "c001",
                "MESSAGE_SUBLEVEL_REF", "c001_s1", "LIST_TO_UPDATE", "TO_SOLD", "TYPE_TO_USE", "0");
        waitFor(screen::isFinishing);
        // One copy stays, in the lowest type; the others go to the to-sell list
        Collection owned = Collection.findByObjectReference("c001_o1").get(0);
        // o1 had 2 copies of type 1 and 1 of type 2. One type-1 copy is kept, and the other type-1
        // copy and the type-2 copy go to the to-sell counts.
        assertEquals(1, owned.collectionNbT1);
        assertEquals(0, owned.collectionNbT2);
        assertEquals(1, owned.toSoldNbT1);
        assertEquals(1, owned.toSoldNbT2);
    }

    @Test
    public void synthesisGivesTheTotalsPerCatalogAndMode() throws Exception {
        addCatalog("c001", "Stamps");
        counts("c001_o1", "c001_s1", 2, 1, 0);
        counts("c001_o2", "c001_s1", 0, 0, 3);
        SynthesisActivity screen = Robolectric.buildActivity(SynthesisActivity.class).setup().get();
        waitFor(() -> screen.summaryFinished);
        assertEquals(View.VISIBLE, screen.listLayout.getVisibility());
        // Row 0 is Stamps, the only catalog.
        CatalogSummary stamps = (CatalogSummary) screen.adapter.getItem(0);
        assertEquals("Stamps", stamps.label);
        // objectCount counts all 3 objects of the catalog, while the collection count is only o1,
        // the one object with owned copies.
        assertEquals(3, stamps.objectCount);
        assertEquals(1, stamps.collectionStats.objectCount);
        assertEquals(2, stamps.collectionStats.count1);
        assertEquals(1, stamps.collectionStats.count2);
        // The 3 to-buy copies come from o2's row.
        assertEquals(3, stamps.toBuyStats.count1);
        db.execSQL("UPDATE object_table SET object_param_05 = '2'");
        CatalogSummary all = CatalogSummary.loadSummary(null, "", "");
        // Each object's price is read from param_05. With "2" on every object, price1 is 2.0 times
        // the object count across all catalogs.
        assertEquals(2.0 * all.objectCount, all.price1, 0);

        // Opened again while the new synthesis waits for a thread: no earlier totals under the progress.
        counts("c001_o3", "c001_s2", 5, 0, 0);
        // The latch keeps worker threads from running, so the reopened screen is caught before any
        // result and its list is GONE.
        CountDownLatch threads = AppTests.holdThreads();
        ActivityController<SynthesisActivity> again = Robolectric.buildActivity(SynthesisActivity.class).setup();
        int listShown = again.get().listLayout.getVisibility();
        // Turned while it runs: the new screen gets its end.
        db.beginTransaction();
        threads.countDown();
        // The open transaction holds the synthesis task at status 2 while the screen is recreated.
        AppTests.waitBeside(() -> SynthesisTaskManager.getInstance().task.status == 2);
        again.recreate();
        db.endTransaction();
        assertEquals(View.GONE, listShown);
        waitFor(() -> again.get().summaryFinished);
        // o3's 5 copies make the owned objects o1 and o3, so the new screen shows 2.
        assertEquals(2, ((CatalogSummary) again.get().adapter.getItem(0)).collectionStats.objectCount);
        // Made again after the system ended the process: the summaries went with it and are computed again.
        Session.catalogSummaries = null;
        again.recreate();
        waitFor(() -> again.get().summaryFinished);
    }

    @Test
    public void searchFavouritesAndBatchRunThroughTheirManagers() throws Exception {
        addCatalog("c001", "Stamps");
        // A fresh manager is made so that no task from another test is in it.
        SearchTaskManager.instance = new SearchTaskManager();
        boolean[] shown = new boolean[1];
        for (String query : new String[] {"ete", ""}) {
            shown[0] = false;
            // "ete" finds "Été" in c001, so accents are ignored in the match. The empty query with
            // no catalog yields only o1, the only object marked favourite.
            SearchTaskManager.instance.task = new SearchTask(query, query.isEmpty() ? "" : "c001", "");
            SearchTaskManager.instance.task.execute();
            SearchTaskManager.instance.task.listener = () -> shown[0] = true;
            waitFor(() -> shown[0]);
            assertEquals(1, Session.searchResults.size());
            assertEquals("Été", Session.searchResults.get(0).name);
            // The results are the very list that Session.objectRecords holds, not a copy.
            assertSame(Session.searchResults, Session.objectRecords);
        }

        Session.managementMode = 4;
        Session.batchObjects = ObjectRecord.getByCatalog("c001");
        BatchTaskManager.instance = new BatchTaskManager();
        // The batch runs over all 3 objects of c001 in management mode 4.
        BatchTaskManager.instance.task = new BatchTask(new boolean[] {true, true, true}, 1);
        BatchTaskManager.instance.task.execute();
        // shown[0] is still true from the last search, and the batch listener clears it, so the
        // wait below ends once the batch is done.
        BatchTaskManager.instance.task.listener = () -> shown[0] = false;
        waitFor(() -> !shown[0]);
        for (String object : new String[] {"c001_o1", "c001_o2", "c001_o3"}) {
            // The batch also adds 1 type-1 copy to sell for o2 and o3, which had no collection row
            // before.
            assertEquals(1, Collection.findByObjectReference(object).get(0).toSoldNbT1);
        }
    }
}
