/*
 * Drives the activation screen under Robolectric against a local HTTPS server that serves files
 * from a data folder. Each test checks the toast each click produces, the task's unreachable flag
 * and that the user never becomes premium. One test never starts the server, so the connection
 * fails.
 */
package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.AppTests.idleUntil;

import android.view.View;

import com.calmenia.mbc.gui.EnterActivationCodeActivity;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.CatalogServer;
import validation.ValidationHolder;

/** The activation screen against the licence server stand-in, as a user who has not paid. */
@RunWith(RobolectricTestRunner.class)
public class ActivationCodeTest {

    private static final String EMAIL = "user@example.com";
    private HttpsServer server;
    private EnterActivationCodeActivity activity;

    @Before
    public void setUp() throws Exception {
        // The task puts the user's e-mail into the request URL, so a user row must exist before
        // the screen starts.
        Session.databaseHelper.getWritableDatabase().execSQL("INSERT INTO user_table(user_email) VALUES (?)", new Object[] {EMAIL});
        // Lets HTTPS connections accept the local server's certificate.
        CatalogServer.trustStubCertificate();
        activity = Robolectric.buildActivity(EnterActivationCodeActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Only tests that called startServer have a server to stop.
        if (server != null) server.stop(0);
    }

    private void startServer() throws Exception {
        server = CatalogServer.start(new File("target/stub-data-activation"));
    }

    /** Clicks the view and waits for the toast the screen shows in answer. */
    private String toastAfterClick(View view) throws InterruptedException {
        // The toast appears only after the background request ends, so the count before the click
        // is kept and the test idles until a new toast shows.
        int shown = ShadowToast.shownToastCount();
        view.performClick();
        idleUntil(() -> ShadowToast.shownToastCount() != shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private String validate(String code) throws InterruptedException {
        activity.codeField.setText(code);
        return toastAfterClick(activity.validateView);
    }

    @Test
    public void codeIsRefusedByTheLicenceServer() throws Exception {
        startServer();
        assertEquals(activity.getString(R.string.activation_code_empty), validate(""));
        // unreachable stays false because the server answered, just not with "OK".
        assertEquals(activity.getString(R.string.activation_code_refused), validate("ABCD-1234-EFGH"));
        assertFalse(ValidationHolder.getInstance().task.unreachable);
        assertFalse(Session.isPremium());
    }

    @Test
    public void codeCannotBeSentAgain() throws Exception {
        startServer();
        // The forgotten-code message is formatted with the user's e-mail.
        assertEquals(activity.getString(R.string.no_code, EMAIL), toastAfterClick(activity.forgottenCodeView));
        assertFalse(Session.isPremium());
    }

    @Test
    public void standInNotRunningMeansNoNetwork() throws Exception {
        // an empty code is refused before anything is sent, so the missing server is not noticed
        assertEquals(activity.getString(R.string.activation_code_empty), validate(""));
        // With no server the connection throws an IOException, which sets unreachable and selects
        // the no-network message.
        assertEquals(activity.getString(R.string.internet_not_available), validate("ABCD-1234-EFGH"));
        assertTrue(ValidationHolder.getInstance().task.unreachable);
        assertFalse(Session.isPremium());
    }
}
