/*
 * Robolectric tests that drive the main screen's tabs and the sublevel, object and search-result
 * screens through their menus, dialogs and row views. The tests check the rows and screens that
 * appear and the database values that result. setUp seeds one personal catalog through the shared
 * Session database handle, and it resets the static Session modes that every screen reads. Most
 * tests build MainActivity and use open() to reach a catalog's sublevels. They then pick menu
 * items, check the Intent each one starts or confirm the dialog it shows, and read back
 * collection, note and search state.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTests.page;
import static testsupport.AppTests.pick;
import static testsupport.AppTests.row;
import static testsupport.AppTests.text;
import static testsupport.AppTests.waitFor;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;


import app.catalog.Collection;
import app.catalog.NoteRecord;
import app.catalog.ObjectRecord;

import com.calmenia.mbc_collection.R;

import search.SearchTask;
import search.SearchTaskManager;
import testsupport.AppTests;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The search, favourites, batch and price jobs, the catalog and sublevel menus, the synoptic view. */
@RunWith(RobolectricTestRunner.class)
public class MainMenusTest {

    /**
     * Writable handle from Session's helper, used to seed rows with raw SQL so the tests do not
     * depend on the app's own insert paths.
     */
    private SQLiteDatabase db;

    /**
     * Session fields are static and outlive a test, so each test sets the management and synoptic
     * modes again before any screen reads them.
     */
    @Before
    public void setUp() {
        Session.initPictureFolder();
        db = Session.databaseHelper.getWritableDatabase();
        Session.managementMode = 3;
        Session.synopticMode = false;
        addCatalog("c001", "Stamps");
    }

    /** Personal catalog: sublevel _s1 "Summer" (objects "Été", a favourite, and "Winter"), _s2 "Autumn" ("Leaves"). */
    private void addCatalog(String ref, String name) {
        // The catalog's object count of 3 matches the three objects inserted below, and the
        // synoptic test shows it as the denominator in "2 / 3".
        db.execSQL("INSERT INTO catalog_table(catalog_reference, catalog_name, catalog_icon_filename, catalog_nb_object, catalog_nb_picture, catalog_nb_picture_perso, catalog_is_catalog_perso) VALUES (?, ?, '', '3', '0', '0', 'P')", new Object[] {ref, name});
        String sql = "INSERT INTO sublevel_table(sublevel_reference, sublevel_catalog_reference, sublevel_catalog_name, sublevel_name, sublevel_icon_filename, catalog_nb_object, catalog_nb_picture, catalog_nb_picture_perso, sublevel_is_sublevel_perso) VALUES (?, ?, ?, ?, '', ?, '0', '0', 'P')";
        // Sublevel object counts 2 and 1 match the objects placed in _s1 and _s2 below.
        db.execSQL(sql, new Object[] {ref + "_s1", ref, name, "Summer", "2"});
        db.execSQL(sql, new Object[] {ref + "_s2", ref, name, "Autumn", "1"});
        sql = "INSERT INTO object_table(object_reference, object_sublevel_reference, object_catalog_reference, object_catalog_name, object_sublevel_name, object_name, object_description, object_is_object_favorite) VALUES (?, ?, ?, ?, ?, ?, '', ?)";
        // Only this object carries the favourite flag 'Y', so the favourites list later holds
        // exactly c001_o1.
        db.execSQL(sql, new Object[] {ref + "_o1", ref + "_s1", ref, name, "Summer", "Été", "Y"});
        db.execSQL(sql, new Object[] {ref + "_o2", ref + "_s1", ref, name, "Summer", "Winter", ""});
        db.execSQL(sql, new Object[] {ref + "_o3", ref + "_s2", ref, name, "Autumn", "Leaves", ""});
        // The UPDATE has no WHERE clause, so it also sets the parameters of objects from catalogs
        // added earlier, such as c001 when the sublevel test adds c002.
        db.execSQL("UPDATE object_table SET object_param_01='', object_param_02='', object_param_03='', object_param_04='', object_param_05='',"
                + " object_param_06='', object_param_07='', object_param_08='', object_param_09='', object_param_10=''");
    }

    /** The main screen's tab at position, its first catalog tapped: the catalog's sublevels. */
    private static AllSublevelsActivity open(MainActivity main, int tab) {
        // Tab 1 is used as the catalogs tab and tab 2 as the collection tab in these tests. The
        // page is selected first so that page() reads that tab's list.
        main.viewPager.setCurrentItem(tab);
        ListView catalogs = page(main, "viewpager_main", tab);
        // The tap only queues an Intent on MainActivity's shadow. getNextStartedActivity removes
        // that Intent from the queue, and buildActivity runs it as a real screen.
        catalogs.performItemClick(row(catalogs, 0), 0, 0);
        return Robolectric.buildActivity(AllSublevelsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Drops the gui package prefix from the started component, so
     * com.calmenia.mbc.gui.NoteActivity compares as "NoteActivity".
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getShortClassName().replace("com.calmenia.mbc.gui.", "");
    }

    /**
     * Presses the positive button of the latest dialog, then idles the main looper so that work
     * posted by the click runs before the caller's assertions.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void searchFromACatalogFavouritesBatchToSellAndPrice() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AllSublevelsActivity sublevels = open(main, 1);
        shadowOf(sublevels).clickMenuItem(R.id.menu_allsublevels_search_id);
        // The search menu item only asks for the system search. The system dialog does not run
        // under Robolectric, so the test checks the searchable metadata and builds the
        // ACTION_SEARCH Intent itself.
        assertTrue(sublevels.onSearchRequested());
        // The system's search dialog then starts the searchable screen with the query and the catalog.
        ActivityInfo info = sublevels.getPackageManager().getActivityInfo(new ComponentName(sublevels, AllSearchResultActivity.class), PackageManager.GET_META_DATA);
        assertEquals(R.xml.searchable, info.metaData.getInt("android.app.searchable"));
        // APP_DATA limits the search to catalog c001, with an empty sublevel reference.
        Bundle appData = new Bundle();
        appData.putString("CATALOG_REFERENCE", "c001");
        appData.putString("SUBLEVEL_REFERENCE", "");
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(sublevels, AllSearchResultActivity.class)
                .putExtra(SearchManager.QUERY, "ete").putExtra(SearchManager.APP_DATA, appData);
        AllSearchResultActivity results = Robolectric.buildActivity(AllSearchResultActivity.class, search).setup().get();
        // The search finishes asynchronously, so the count is read only after isSearchFinished
        // turns true.
        waitFor(() -> results.isSearchFinished);
        assertEquals(1, results.resultListView.getCount());
        // The result row joins "catalog / sublevel", a newline, then the object name.
        assertEquals("Stamps / Summer\nÉté", text(row(results.resultListView, 0), R.id.text1));

        // The favourites of the catalog
        shadowOf(sublevels).clickMenuItem(R.id.menu_favorite_id);
        // The favourites item starts the results screen through an Intent rather than a search,
        // and it yields the single flagged object.
        AllSearchResultActivity favourites = Robolectric.buildActivity(AllSearchResultActivity.class,
                shadowOf(sublevels).getNextStartedActivity()).setup().get();
        waitFor(() -> favourites.isSearchFinished);
        assertEquals(1, favourites.resultListView.getCount());
        assertEquals("c001_o1", ((ObjectRecord) favourites.searchResultAdapter.items.get(0)).reference);

        // "e" finds the three objects: in the to-sell list, the three are checked and added in one go.
        search.putExtra(SearchManager.QUERY, "e");
        AllSearchResultActivity all = Robolectric.buildActivity(AllSearchResultActivity.class, search).setup().get();
        waitFor(() -> all.isSearchFinished);
        // The title's menu item starts no screen, so pick returns null and the title reads "To
        // sell".
        assertNull(pick(all, all.viewModeTitle, R.id.menu_change_to_sold_id));
        assertEquals("To sell", all.viewModeTitle.getText().toString());
        for (int i = 0; i < 3; i++) {
            row(all.resultListView, i).findViewById(R.id.checkbox_manage_collection).performClick();
        }
        // The plus button's menu adds every checked row as one batch. Counts are read only once
        // the batch task's state reaches 3.
        pick(all, all.findViewById(R.id.img_bottombar_plus), R.id.menu_add_object_1_id);
        waitFor(() -> batch.BatchTaskManager.instance.task.state == 3);
        for (String object : new String[] {"c001_o1", "c001_o2", "c001_o3"}) {
            // Each of the three checked objects ends with a to-sell count of 1.
            assertEquals(1, Collection.findByObjectReference(object).get(0).toSoldNbT1);
        }

        // The price of the first one, edited from the list
        row(all.resultListView, 0).findViewById(R.id.linearlayout_price).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_change_price)).setText("12,50");
        confirm();
        // The object is taken from the adapter's first item, because this test does not fix the
        // order of the three results.
        ObjectRecord first = (ObjectRecord) all.searchResultAdapter.items.get(0);
        assertEquals(12.5, Collection.findByObjectReference(first.reference).get(0).toSoldPrice, 0);
    }

    @Test
    public void resultsScreenOpenedWhileASearchRunsShowsItsEnd() throws Exception {
        // Seeds the Session state that the results screen expects to find already loaded,
        // including stale results that must not be shown as final.
        Session.noteRecords = NoteRecord.findAll(); // as the start-up and the catalog's screen load them
        Session.loadCatalogParamsByReference("c001");
        Session.searchResults = ObjectRecord.getByCatalog("c001"); // an earlier search's results
        // A fresh manager gives no leftover task from another test a chance to finish first.
        SearchTaskManager.instance = new SearchTaskManager();
        SearchTask task = SearchTaskManager.instance.task = new SearchTask("", "c001", "");
        // The open transaction holds the database, so the task stays mid-run while the screen is
        // built. The screen therefore attaches to a search that has not finished.
        db.beginTransaction(); // the search waits for the database while the screen opens
        task.execute();
        AppTests.waitBeside(() -> task.state == 2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllSearchResultActivity.class)
                .putExtra("com.calmenia.mbc.MESSAGE_NOTE_CATALOG_REFERENCE", "c001");
        ActivityController<AllSearchResultActivity> favourites = Robolectric.buildActivity(AllSearchResultActivity.class, intent).setup();
        // Ends the transaction without marking it successful. Nothing was written inside it, and
        // the waiting search can now read and finish.
        db.endTransaction();
        waitFor(() -> favourites.get().isSearchFinished);
        assertEquals(1, favourites.get().resultListView.getCount());
        // Made again after the system ended the process: the results went with it and are searched again.
        Session.searchResults = null;
        favourites.recreate();
        waitFor(() -> favourites.get().isSearchFinished);
        assertEquals(1, favourites.get().resultListView.getCount());
    }

    /** Writes text through the note screen that the intent opens; returns the text it showed first. */
    private static String note(Intent intent, String text) {
        assertEquals("NoteActivity", screen(intent));
        NoteActivity screen = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
        String shown = screen.noteText.getText().toString();
        screen.noteText.setText(text);
        shadowOf(screen).clickMenuItem(R.id.menu_validate_id);
        return shown;
    }

    /**
     * Inserts one owned row in catalog c001 with the given count as collection_nb_t1. Only
     * catalogs and sublevels with such rows appear on the collection tab.
     */
    private void owned(String object, String sublevel, int count) {
        db.execSQL("INSERT INTO collection_table(collection_object_reference, collection_sublevel_reference, collection_catalog_reference, collection_nb_t1) VALUES (?, ?, 'c001', ?)",
                new Object[] {object, sublevel, count});
    }

    @Test
    public void catalogMenuOnTheCatalogsAndCollectionTabs() throws Exception {
        owned("c001_o1", "c001_s1", 2);
        owned("c001_o3", "c001_s2", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.viewPager.setCurrentItem(1);
        ListView catalogs = page(main, "viewpager_main", 1);
        // The row's imageView15 view opens the catalog menu. A first note starts empty and is
        // saved as "mint".
        assertEquals("", note(pick(main, row(catalogs, 0).findViewById(R.id.imageView15), R.id.menu_add_note_id), "mint"));
        // onResume is called by hand to reload the tab, and the page is looked up again because
        // its rows are rebuilt.
        main.onResume();
        catalogs = page(main, "viewpager_main", 1);
        assertEquals("mint", text(row(catalogs, 0), R.id.textViewNoteCatalog));
        assertEquals("mint", note(pick(main, row(catalogs, 0).findViewById(R.id.imageView15), R.id.menu_add_note_id), "used"));
        main.onResume();
        catalogs = page(main, "viewpager_main", 1);
        assertEquals("used", text(row(catalogs, 0), R.id.textViewNoteCatalog));
        // Removing the note starts WaitingActivity, and no catalog-level note is left for c001.
        assertEquals("WaitingActivity", screen(pick(main, row(catalogs, 0).findViewById(R.id.imageView15), R.id.menu_remove_note_id)));
        assertEquals(0, NoteRecord.findNotes("c001", "", "").size());

        Intent modify = pick(main, row(catalogs, 0).findViewById(R.id.imageView15), R.id.menu_modify_catalog_id);
        assertEquals("MODIFY_CATALOG", modify.getStringExtra("com.calmenia.mbc.MESSAGE_MODIFY_OR_CREATE"));
        assertEquals("PdfExportActivity", screen(pick(main, row(catalogs, 0).findViewById(R.id.imageView15), R.id.menu_save_as_pdf_id)));
        Intent excel = pick(main, row(catalogs, 0).findViewById(R.id.imageView15), R.id.menu_save_as_excel_id);
        assertEquals("CatalogExportExcelActivity", screen(excel));
        assertEquals("c001", excel.getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF"));
        // Removing a catalog first asks for confirmation, so no screen starts until confirm().
        // CatalogRemoveActivity then receives the catalog reference as its folder name.
        assertNull(pick(main, row(catalogs, 0).findViewById(R.id.imageView15), R.id.menu_remove_catalog_id));
        confirm();
        Intent remove = shadowOf(main).getNextStartedActivity();
        assertEquals("CatalogRemoveActivity", screen(remove));
        assertEquals("c001", remove.getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_FOLDER_NAME"));

        // On the collection tab, the same item resets the catalog's counts.
        main.viewPager.setCurrentItem(2);
        ListView collection = page(main, "viewpager_main", 2);
        // Both owned rows belong to c001, so the collection tab lists one catalog.
        assertEquals(1, collection.getCount());
        assertNull(pick(main, row(collection, 0).findViewById(R.id.imageView15), R.id.menu_remove_catalog_id));
        confirm();
        assertEquals("WaitingActivity", screen(shadowOf(main).getNextStartedActivity()));
        // On this tab the item resets the counts of every owned object in the catalog to 0, and
        // after reload the tab lists nothing.
        assertEquals(0, Collection.findByObjectReference("c001_o1").get(0).collectionNbT1);
        assertEquals(0, Collection.findByObjectReference("c001_o3").get(0).collectionNbT1);
        main.onResume();
        assertEquals(0, page(main, "viewpager_main", 2).getCount());
    }

    @Test
    public void sublevelMenuThenTheObjectsListInTheCollection() throws Exception {
        // A second catalog gives the catalogs tab two rows while the collection tab still holds
        // only c001.
        addCatalog("c002", "Tins");
        owned("c001_o1", "c001_s1", 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AllSublevelsActivity sublevels = open(main, 1);
        // Row 1 is Summer because Autumn's row comes first. imageView2 opens the sublevel menu.
        View summer = row(page(sublevels, "page_type", 0), 1).findViewById(R.id.imageView2);
        assertEquals("", note(pick(sublevels, summer, R.id.menu_add_note_id), "mint"));
        // The sublevel note is stored under the catalog and sublevel references with an empty
        // object reference.
        assertEquals("mint", NoteRecord.findNotes("c001", "c001_s1", "").get(0).description);
        assertEquals("MODIFY_SUBLEVEL", pick(sublevels, summer, R.id.menu_modify_sublevel_id).getStringExtra("com.calmenia.mbc.MESSAGE_MODIFY_OR_CREATE"));
        assertEquals("CatalogSelectorActivity", screen(pick(sublevels, summer, R.id.menu_move_sublevel_id)));
        assertEquals("WaitingActivity", screen(pick(sublevels, summer, R.id.menu_remove_sublevel_id)));
        confirm();
        assertEquals("SublevelRemoveActivity", screen(shadowOf(sublevels).getNextStartedActivity()));
        // Both generate items confirm first, then start AutomaticUpdateActivity with the
        // sublevel's reference.
        for (int item : new int[] {R.id.menu_generate_to_buy_id, R.id.menu_generate_to_sold_id}) {
            assertNull(pick(sublevels, summer, item));
            confirm();
            Intent update = shadowOf(sublevels).getNextStartedActivity();
            assertEquals("AutomaticUpdateActivity", screen(update));
            assertEquals("c001_s1", update.getStringExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_REF"));
        }

        // In the collection: the objects list edits a price and opens the note screen, then the sublevel's counts are reset.
        AllSublevelsActivity owned = open(main, 2);
        ListView list = page(owned, "page_type", 0);
        assertEquals(1, list.getCount());
        list.performItemClick(row(list, 0), 0, 0);
        AllObjectsActivity objects = Robolectric.buildActivity(AllObjectsActivity.class, shadowOf(owned).getNextStartedActivity()).setup().get();
        ListView objectList = objects.findViewById(R.id.list_objects);
        assertEquals("Été", text(row(objectList, 1), R.id.text1)); // after "Winter": SQLite's lower() leaves "É"
        // objects are added and edited in the catalogs mode only
        assertFalse(shadowOf(objects).getOptionsMenu().findItem(R.id.menu_add_new_object_id).isVisible());
        // A dot is accepted as well as the comma used earlier, so "3.20" stores 3.2.
        row(objectList, 1).findViewById(R.id.linearlayout_price).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_change_price)).setText("3.20");
        confirm();
        assertEquals(3.2, Collection.findByObjectReference("c001_o1").get(0).collectionPrice, 0);
        // an emptied field clears the price
        row(objectList, 1).findViewById(R.id.linearlayout_price).performClick();
        ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.edt_change_price)).setText("");
        confirm();
        assertEquals(0, Collection.findByObjectReference("c001_o1").get(0).collectionPrice, 0);
        // The object's note item sends the object's own reference to the note screen.
        Intent objectNote = pick(objects, row(objectList, 1).findViewById(R.id.imageView2), R.id.menu_add_note_id);
        assertEquals("c001_o1", objectNote.getStringExtra("com.calmenia.mbc.MESSAGE_NOTE_OBJECT_REFERENCE"));

        // In the collection, the sublevel's remove item confirms, then resets the count of the
        // owned object in it to 0.
        assertNull(pick(owned, row(list, 0).findViewById(R.id.imageView2), R.id.menu_remove_catalog_id));
        confirm();
        assertEquals("WaitingActivity", screen(shadowOf(owned).getNextStartedActivity()));
        assertEquals(0, Collection.findByObjectReference("c001_o1").get(0).collectionNbT1);
    }

    @Test
    public void collectionTabSwitchesBetweenSynopticAndListViews() {
        owned("c001_o1", "c001_s1", 2);
        owned("c001_o2", "c001_s1", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.viewPager.setCurrentItem(2);
        // Switches the collection tab to the synoptic layout, which hides the catalog layout of
        // each row.
        shadowOf(main).clickMenuItem(R.id.menu_synoptic_id);
        View synoptic = row(page(main, "viewpager_main", 2), 0);
        assertEquals(View.VISIBLE, synoptic.findViewById(R.id.linearlayoutSynoptic).getVisibility());
        assertEquals(View.GONE, synoptic.findViewById(R.id.linearlayoutCatalog).getVisibility());
        // Progress is 2 because two distinct objects are owned (c001_o1 and c001_o2), not the
        // three units they add up to. It is shown against the catalog's count of 3.
        assertEquals(2, ((ProgressBar) synoptic.findViewById(R.id.progressBarSynoptic)).getProgress());
        assertEquals("Stamps: 2 / 3", text(synoptic, R.id.textViewCatalogName));
        // The sublevels screen opened afterwards also uses the synoptic layout.
        AllSublevelsActivity sublevels = open(main, 2);
        View summer = row(page(sublevels, "page_type", 0), 0);
        assertEquals(View.VISIBLE, summer.findViewById(R.id.linearlayoutSynoptic).getVisibility());

        shadowOf(main).clickMenuItem(R.id.menu_list_id);
        View list = row(page(main, "viewpager_main", 2), 0);
        assertEquals(View.GONE, list.findViewById(R.id.linearlayoutSynoptic).getVisibility());
        // Back in list mode the row shows the catalog's count of 3 in its object-count text.
        assertEquals("3 New", text(list, R.id.textViewNbObject));
    }
}
