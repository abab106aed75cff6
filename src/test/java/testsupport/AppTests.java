package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.calmenia.mbc.gui.Session;
import com.sun.net.httpserver.HttpsServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

import app.files.FileUtils;
import stubs.CatalogServer;

/** The mechanics the Robolectric tests share: waiting for a background task, the stand-in server, resources, pager pages. */
public final class AppTests {

    private AppTests() {
    }

    /** Lets the main looper run until done holds, 20 seconds at the most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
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
        assertTrue(message, done.getAsBoolean());
    }

    /** Starts the stand-in on a fresh data folder and trusts its certificate. */
    public static HttpsServer startServer(File data) throws Exception {
        FileUtils.deleteRecursively(data);
        HttpsServer server = CatalogServer.start(data);
        CatalogServer.trustStubCertificate();
        return server;
    }

    public static String string(int id, Object... args) {
        return Session.appContext.getString(id, args);
    }

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** The list of the pager's page at position (its fragment's argument). */
    public static ListView page(FragmentActivity activity, String argument, int position) {
        ShadowLooper.idleMainLooper();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ListFragment && f.getArguments().getInt(argument) == position && f.getView() != null) {
                return ((ListFragment) f).getListView();
            }
        }
        throw new AssertionError("no page " + position);
    }

    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
