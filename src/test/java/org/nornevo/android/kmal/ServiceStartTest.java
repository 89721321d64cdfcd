/*
 * Starts the app the way a device with a stored account would. launch inserts an enabled account
 * row, builds SplashActivity, takes the service intent the splash started, and creates and starts
 * MelodyService from it by hand, because Robolectric only records started services. Results are
 * then read from the splash's splashSub text, from MelodyService's account state and from the
 * activities started afterwards. close disconnects the service after each test.
 */
package org.nornevo.android.kmal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;
import config.ServerConfig;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.TestAccounts;
import org.nornevo.android.dbsqlitfor.MelodyProvider;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starting with a stored account: the launcher starts the service, which connects and reports to the screens. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    private final Application app = TestAccounts.device();

    @After
    public void close() {
        MelodyService.getInstance().disconnect();
    }

    /** The launcher over an enabled account row; the started service is created as the system would. */
    private TextView launch(String jid, String password) {
        // The row holds what a connection needs: the jid, password, resource 'start', the
        // configured host on port 5222, and the flags as '1' strings. enabled = '1' is what makes
        // it the account that is used.
        ContentValues row = new ContentValues();
        row.put("jid", jid);
        row.put("password", password);
        row.put("resource", "start");
        row.put("server", ServerConfig.host);
        row.put("port", 5222);
        row.put("enabled", "1");
        row.put("tls", "1");
        row.put("sasl", "1");
        row.put("compression", "1");
        app.getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, row);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1, as for a first start.
        Robolectric.buildService(MelodyService.class, service).create().startCommand(0, 1);
        // Returns the splash's status line, where the tests expect the service's progress and
        // errors to appear.
        return splash.findViewById(R.id.splashSub);
    }

    @Test
    public void storedAccountConnectsAndOpensMain() throws Exception {
        String jid = TestAccounts.register("st");
        TextView status = launch(jid, TestAccounts.PASSWORD);
        // The status text must reach core_connected before the test waits for MainActivity to
        // start.
        TestAccounts.await(() -> app.getString(R.string.core_connected).equals(status.getText().toString()));
        assertTrue(MelodyService.getInstance().isAccountConnected(jid));
        TestAccounts.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongStoredPasswordShowsPasswordIncorrect() throws Exception {
        // The account exists on the server, but the stored password does not match it, so the
        // failure must show on the splash status line.
        TextView status = launch(TestAccounts.register("sw"), "wrong");
        TestAccounts.await(() -> app.getString(R.string.Thepasswordisincorrect).equals(status.getText().toString()));
    }

    @Test
    public void lostConnectionShowsItsMessageOnMain() throws Exception {
        String jid = TestAccounts.register("sl");
        launch(jid, TestAccounts.PASSWORD);
        TestAccounts.await(() -> MelodyService.getInstance().isAccountConnected(jid));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the same resource logging in elsewhere makes the server close this session with an error
        XMPPConnection other = new XMPPConnection(ServerConfig.host);
        try {
            other.connect();
            // The resource 'start' is the one the stored row uses, so this login clashes with the
            // service's session.
            other.login(jid.substring(0, jid.indexOf('@')), TestAccounts.PASSWORD, "start");
            // The service's error text is expected in a snackbar on MainActivity, and the account
            // must no longer be active afterwards.
            TestAccounts.await(() -> main.findViewById(R.id.snackbar_text) != null
                    && ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString().contains("stream:error"));
            assertFalse(MelodyService.getInstance().isAccountActive(jid));
        } finally {
            other.disconnect();
        }
    }
}
