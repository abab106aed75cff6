/*
 * Runs the app under Robolectric against a local CatalogServer. A class rule starts the server on
 * a fresh data folder before the tests and stops it after them. One test takes a new user through
 * the welcome screen's legal terms into the main screen, prints its tabs and dashboard buttons,
 * and draws the window into target/main-screen.png. Two tests check the start-up load: that it is
 * made only once, and that it ends on a welcome screen rebuilt while it runs. The last downloads
 * the STA sample catalog and follows it down to one object, then back to the collection tab.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTests.grantPermissions;
import static testsupport.AppTests.page;
import static testsupport.AppTests.row;
import static testsupport.AppTests.text;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.download.DownloadManager;
import app.startup.DataLoadManager;
import app.startup.StartupTask;

import com.calmenia.mbc_collection.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTests;

/**
 * The start as a new user and the main screens, against the catalog server stand-in. The first test is
 * also the README's command that starts the app here: it prints what the main screen shows and saves a
 * picture of it in target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
@GraphicsMode(GraphicsMode.Mode.NATIVE) // draws the real screen for the picture
public class StartAppTest {

    /**
     * Each test class gets its own data folder, and the rule deletes it before starting the
     * server, so the sample catalogs and catalogs.xml are made again from scratch.
     */
    private static final File DATA = new File("target/stub-data-startapp");
    @ClassRule
    public static final AppTests.StubServer SERVER = new AppTests.StubServer(DATA);

    /**
     * Lets the main looper run every 20 ms for up to 20 seconds until done holds, then fails with
     * a message naming the unfinished task.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        AppTests.waitFor("task did not finish", done);
    }

    /** Taps the row and returns the screen it starts. */
    private static Intent tap(FragmentActivity activity, ListView list, int position) {
        // Builds the row view from the adapter and passes the position as both position and id.
        // getNextStartedActivity then hands back the intent the click started, or null when it
        // started none.
        list.performItemClick(row(list, position), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newUserAcceptsTheLegalTermsAndStartsOnTheDashboard() throws Exception {
        grantPermissions();
        // setup() takes the activity through create, start and resume, so the legal-terms layout
        // must already show before any tap.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, welcome.legalsLayout.getVisibility());

        // Without the box ticked: a message, and the screen stays.
        welcome.findViewById(R.id.tv_btn_legals_ok).performClick();
        assertEquals(welcome.getString(R.string.warning_legals), ShadowToast.getTextOfLatestToast());
        assertFalse(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());

        ((CheckBox) welcome.findViewById(R.id.checkBoxAgreeLegals)).setChecked(true);
        welcome.findViewById(R.id.tv_btn_legals_ok).performClick();
        // Accepting shows the progress layout at once. The load runs off the main thread, so the
        // test idles the main looper until the load task's state is 3.
        assertEquals(View.VISIBLE, welcome.progressLayout.getVisibility());
        waitFor(() -> DataLoadManager.getInstance().task.state == 3);
        // The intent is kept to build the main screen, and the welcome screen must be finishing
        // once it has started it.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // The start-up load copied the placeholder icons and read the news of the stand-in.
        assertTrue(new File(Session.currentPictureFolder, "icons/catalog_STA.png").exists());
        // catalog_STA.png is the icon CatalogServer.makeCatalog writes for the STA sample. The
        // warning message must be non-empty because the server's news.xml holds one warn entry.
        assertFalse(Session.warningMessage.isEmpty());

        // visible() attaches the window, so the decor view has a laid-out size for the picture
        // below. Idling the main looper lets the pager's posted work finish before its tabs are
        // read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        ShadowLooper.idleMainLooper();
        assertEquals(0, main.viewPager.getCurrentItem());
        StringBuilder shown = new StringBuilder("Main screen, tabs:");
        for (int i = 0; i < main.pagerAdapter.getCount(); i++) shown.append(" [").append(main.pagerAdapter.getPageTitle(i)).append(']');
        // The loop above records every tab title for the printed summary before the count of six
        // is checked.
        assertEquals(6, main.pagerAdapter.getCount());
        View dashboard = main.findViewById(R.id.textWelcome).getRootView();
        shown.append("\nDashboard: ").append(text(dashboard, R.id.textWelcome)).append(" / ").append(text(dashboard, R.id.textInfo));
        // Only buttons currently shown are listed. The download-catalogs label is looked for in
        // that summary text, so the check fails when its button is hidden.
        for (int id : new int[] {R.id.textView_btn_01, R.id.textView_btn_02, R.id.textView_btn_03, R.id.textView_btn_04,
                R.id.textView_btn_05, R.id.textView_btn_06, R.id.textView_btn_07}) {
            TextView button = dashboard.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) shown.append("\n  button: ").append(button.getText());
        }
        assertTrue(shown.toString().contains(main.getString(R.string.menu_download_catalogs)));
        System.out.println(shown);

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics put real pixels
        // into it. PNG is lossless, so the quality argument 100 has no effect.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the main screen: " + new File("target/main-screen.png").getAbsolutePath());
    }

    @Test
    public void aSecondStartBeforeTheLoadRunsKeepsTheOneLoad() throws Exception {
        Session.initialize();
        // holdThreads fills every core thread of the background pool with a task blocked on the
        // latch. The first start therefore only queues the load, and the second start comes while
        // that load has not run yet.
        CountDownLatch hold = AppTests.holdThreads(); // the load waits in the queue
        DataLoadManager.getInstance().start();
        StartupTask load = DataLoadManager.getInstance().task;
        DataLoadManager.getInstance().start();
        hold.countDown();
        // After the latch is released the queued load runs. The task field must still hold the
        // object from the first start, which shows the second start made no new load.
        assertSame(load, DataLoadManager.getInstance().task);
        waitFor(() -> load.state == 3);
    }

    @Test
    public void loadWaitsForTheLegalTermsAndTellsTheWelcomeScreenMadeAgainMeanwhile() throws Exception {
        // Clears the DataLoadManager kept from earlier tests, so the null task asserted below
        // cannot be a left-over one.
        DataLoadManager.instance = null;
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        grantPermissions();
        // The permissions are granted after the welcome screen exists, and the permission result
        // is replayed by hand. That must not start the load while the terms are still unaccepted.
        welcome.get().onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNull(DataLoadManager.getInstance().task);
        ((CheckBox) welcome.get().findViewById(R.id.checkBoxAgreeLegals)).setChecked(true);
        SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
        db.beginTransaction(); // the load waits for the database while the screen is turned
        welcome.get().findViewById(R.id.tv_btn_legals_ok).performClick();
        // waitBeside polls until the task's state is 2 without idling the main looper, so whatever
        // the load posts there stays queued while the activity is recreated.
        AppTests.waitBeside(() -> DataLoadManager.getInstance().task.state == 2);
        welcome.recreate();
        // Ending the transaction lets the load go on. welcome.get() now returns the recreated
        // activity, so the finishing check shows the load's end reached the new screen and not the
        // destroyed one.
        db.endTransaction();
        waitFor(() -> DataLoadManager.getInstance().task.state == 3);
        assertTrue(welcome.get().isFinishing());
    }

    @Test
    public void installedCatalogOpensItsSublevelsAndObjectsAndTheCollectionTabCountsIt() throws Exception {
        Session.initialize();
        // An empty download queue is set before the download. STA.zip holds 5 objects with
        // 2+1+1+1+1 = 6 pictures across STA001 to STA005, as CatalogServer builds it, and the test
        // idles until the manager is no longer busy.
        Session.downloadQueue = new ArrayList<>();
        DownloadManager.getInstance().start("STA.zip", "1", "STA", "Timbres de France", "5", "6", "1");
        waitFor(() -> !DownloadManager.getInstance().isBusy());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.viewPager.setCurrentItem(1);
        // page() picks the ListFragment whose viewpager_main argument is 1, the tab just selected.
        // One row means only the downloaded catalog is listed.
        ListView catalogs = page(main, "viewpager_main", 1);
        assertEquals(1, catalogs.getCount());
        assertEquals("Timbres de France", text(row(catalogs, 0), R.id.text6));
        assertEquals("5 objects / 6 pictures", text(row(catalogs, 0), R.id.textViewNbObject));

        AllSublevelsActivity sublevels = Robolectric.buildActivity(AllSublevelsActivity.class, tap(main, catalogs, 0)).setup().get();
        ListView sublevelList = page(sublevels, "page_type", 0);
        // The list shows Monuments before Saisons, although the package lists Saisons (STA_1)
        // first. Row 1 is Saisons, whose three objects are Printemps, Été and Automne.
        assertEquals(2, sublevelList.getCount());
        assertEquals("Monuments", text(row(sublevelList, 0), R.id.tv_catalog_name));
        assertEquals("Saisons", text(row(sublevelList, 1), R.id.tv_catalog_name));

        Intent objectsIntent = tap(sublevels, sublevelList, 1);
        assertEquals(AllObjectsActivity.class.getName(), objectsIntent.getComponent().getClassName());
        AllObjectsActivity objects = Robolectric.buildActivity(AllObjectsActivity.class, objectsIntent).setup().get();
        ListView objectList = objects.findViewById(R.id.list_objects);
        assertEquals(3, objectList.getCount());
        // Automne comes first in the list, though the package lists it third.
        assertEquals("Automne", text(row(objectList, 0), R.id.text1));
        // an official catalog's objects are not added or edited
        assertFalse(shadowOf(objects).getOptionsMenu().findItem(R.id.menu_add_new_object_id).isVisible());

        // On the first object's detail page: the counters of the catalog's price types; two in the
        // collection (type 1).
        ActivityController<ObjectDetailActivity> detail = Robolectric.buildActivity(ObjectDetailActivity.class,
                tap(objects, objectList, 0)).setup();
        // Managing the collection is switched on from the menu. Pausing, resuming and idling the
        // looper then let the detail fragment show its counters.
        shadowOf(detail.get()).clickMenuItem(R.id.menu_manage_collection_id);
        detail.pause().resume();
        ShadowLooper.idleMainLooper();
        View detailPage = detail.get().getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(View.VISIBLE, detailPage.findViewById(R.id.layout_collection_type1).getVisibility());
        // Neuf is the name of price parameter 05 in the STA sample, which titles counter type 1.
        // Every sample object starts its counters at 0, so two taps on plus give 2.
        assertEquals("Neuf", text(detailPage, R.id.tv_title_collection_type1));
        detailPage.findViewById(R.id.img_plus_collection_type1).performClick();
        detailPage.findViewById(R.id.img_plus_collection_type1).performClick();
        assertEquals("2", text(detailPage, R.id.tv_nb_collection_type1));

        // Pausing and resuming the main screen refreshes it, so the collection tab then lists the
        // catalog with its two Neuf objects counted.
        controller.pause().resume();
        main.viewPager.setCurrentItem(2);
        ListView collection = page(main, "viewpager_main", 2);
        assertEquals(1, collection.getCount());
        assertEquals("Timbres de France", text(row(collection, 0), R.id.text6));
        assertEquals("2 Neuf", text(row(collection, 0), R.id.textViewNbObject));
    }
}
