package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import app.catalog.CatalogUpdateChecker;
import app.dialogs.MainScreenFragment;

import com.calmenia.mbc.gui.MainActivity;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.gui.WelcomeActivity;
import com.calmenia.mbc_collection.R;
import com.sun.net.httpserver.HttpsServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import app.files.FileUtils;
import asynctask.BackgroundTask;
import app.startup.DataLoadManager;
import stubs.CatalogServer;

/** The mechanics the Robolectric tests share: waiting for a background task, the stand-in server, resources, pager pages. */
public final class AppTests {

    private AppTests() {
    }

    /** Lets the main looper run until done holds, 20 seconds at the most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 20 seconds at the most. After that it returns without failing, and the callers decide.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The main looper runs between checks, so what a background task posts to it gets
            // delivered. done is read on this thread.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** As idleUntil, then fails when done does not hold. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(null, done);
    }

    /** As idleUntil, then fails with the message (null: none) when done does not hold. */
    public static void waitFor(String message, BooleanSupplier done) throws InterruptedException {
        idleUntil(done);
        // done is read once more: a timeout fails here with the message, while a late success
        // still passes.
        assertTrue(message, done.getAsBoolean());
    }

    /** As waitFor, but leaves the main looper alone: what a background task posts to it waits there. */
    public static void waitBeside(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The main looper never runs here.
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Keeps every thread of the background tasks' pool busy until the returned latch counts down: a task started meanwhile waits in the queue. */
    public static CountDownLatch holdThreads() {
        CountDownLatch hold = new CountDownLatch(1);
        // One blocking task per core thread. An interrupt ends a held task early and frees its
        // thread.
        for (int i = 0; i < BackgroundTask.executor.getCorePoolSize(); i++) {
            BackgroundTask.executor.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        }
        return hold;
    }

    /** Starts the stand-in on a fresh data folder and trusts its certificate. */
    public static HttpsServer startServer(File data) throws Exception {
        // Empties the folder first. makeSamples keeps an existing catalogs.xml, so catalogs
        // published in an earlier run would otherwise stay listed.
        FileUtils.deleteRecursively(data);
        HttpsServer server = CatalogServer.start(data);
        // Sets the JVM-wide default SSL context, so it holds for every later test in this JVM too.
        CatalogServer.trustStubCertificate();
        return server;
    }

    /** The stand-in around a test class: started as startServer starts it before the class, stopped after it. */
    public static final class StubServer extends ExternalResource {
        private final File data;
        private HttpsServer server;

        public StubServer(File data) {
            this.data = data;
        }

        @Override
        protected void before() throws Exception {
            server = startServer(data);
        }

        @Override
        protected void after() {
            stop();
        }

        /** Stops the stand-in, as a server that is down. */
        public void stop() {
            // 0 means no wait for exchanges in progress. before() must have run first, or server
            // is null.
            server.stop(0);
        }

        /** Starts it again on the same data. */
        public void restart() throws Exception {
            // Keeps the data folder as it is and does not set the trust again, since the keystore
            // file and its certificate stay the same.
            server = CatalogServer.start(data);
        }
    }

    public static String string(int id, Object... args) {
        return Session.appContext.getString(id, args);
    }

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** Starts the app as a new user: accepts the legal terms on the welcome screen, waits for the start-up load; returns the main screen it opens. */
    public static Intent startApp() throws InterruptedException {
        CatalogUpdateChecker.instance = null; // a new process: no check left over from an earlier test's looper
        grantPermissions();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((CheckBox) welcome.findViewById(R.id.checkBoxAgreeLegals)).setChecked(true);
        welcome.findViewById(R.id.tv_btn_legals_ok).performClick();
        // As in StartAppTest, state 3 is taken as the end of the start-up load.
        waitFor("start-up not done", () -> DataLoadManager.getInstance().task.state == 3);
        // The main screen's intent, or null if the welcome screen started none.
        return shadowOf(welcome).getNextStartedActivity();
    }

    /** The dashboard page of the main screen, refreshed as when the user comes back to it. */
    public static View dashboard(ActivityController<MainActivity> main) {
        // The pause and resume refresh the page before it is read.
        main.pause().resume();
        ShadowLooper.idleMainLooper();
        // The first MainScreenFragment found is the one taken.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments())
            if (f instanceof MainScreenFragment) return f.getView();
        throw new AssertionError("no dashboard");
    }

    /** Taps the dashboard button that shows this label; returns the screen it starts (null: no such button shows). */
    public static Intent tapButton(ActivityController<MainActivity> main, int label) {
        View page = dashboard(main);
        for (int id : new int[] {R.id.textView_btn_01, R.id.textView_btn_02, R.id.textView_btn_03, R.id.textView_btn_04,
                R.id.textView_btn_05, R.id.textView_btn_06, R.id.textView_btn_07, R.id.textView_btn_08}) {
            View button = page.findViewById(id);
            // Matched on the shown text, so label is a string resource id.
            if (button.getVisibility() == View.VISIBLE && ((TextView) button).getText().toString().equals(string(label))) {
                button.performClick();
                return shadowOf(main.get()).getNextStartedActivity();
            }
        }
        return null;
    }

    /** Taps the view that opens a popup; returns the popup's items. */
    public static List<MenuItem> popup(View anchor) {
        anchor.performClick();
        ShadowLooper.idleMainLooper();
        ListView list = popupList();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((MenuItem) list.getAdapter().getItem(i));
        }
        return items;
    }

    private static ListView popupList() {
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps the view that opens a popup, then the popup's item; returns the screen it starts (or null). */
    public static Intent pick(FragmentActivity activity, View anchor, int item) {
        List<MenuItem> items = popup(anchor);
        ListView list = popupList();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemId() == item) {
                // A fresh row from the adapter, with the position as the id. The looper then runs
                // what the click posts.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        // Names the missing item by its resource entry.
        throw new AssertionError("no item " + activity.getResources().getResourceEntryName(item));
    }

    /** The list of the pager's page at position (its fragment's argument). */
    public static ListView page(FragmentActivity activity, String argument, int position) {
        ShadowLooper.idleMainLooper();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only pages that have a view: a page the pager has not built, or has taken down, is
            // skipped. Each activity keys its pages by its own argument name.
            if (f instanceof ListFragment && f.getArguments().getInt(argument) == position && f.getView() != null) {
                return ((ListFragment) f).getListView();
            }
        }
        throw new AssertionError("no page " + position);
    }

    public static View row(ListView list, int position) {
        // A new row view on each call, not the one on screen. Reading or clicking it shows what
        // the adapter gives for that position.
        return list.getAdapter().getView(position, null, list);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
