/*
 * Signs a registered account in, opens MainActivity and checks the two ways out through its menu.
 * Exit must finish the activity, stop MelodyService and drop the connection. Accounts, once its
 * confirmation is accepted, must open rxsem, leave the accounts table empty and drop the
 * connection as well.
 */
package org.nornevo.android.kmal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.TestAccounts;
import org.nornevo.android.dbsqlitfor.MelodyProvider;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Logging out from the main screen's menu: "exit" and "accounts". */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private final Application app = TestAccounts.device();

    @Test
    public void exitStopsTheServiceAndDisconnects() throws Exception {
        String jid = TestAccounts.register("lx");
        // The connection object is captured before the menu click, so the later await checks that
        // same object.
        XMPPConnection connection = TestAccounts.signIn(jid).getConnection(jid);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.exit);
        assertTrue(main.isFinishing());
        assertEquals(MelodyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The disconnect may finish after the click returns, so it is polled rather than asserted.
        TestAccounts.await(() -> !connection.isConnected());
    }

    @Test
    public void accountsLogsOutDeletesTheRowAndOpensLogin() throws Exception {
        String jid = TestAccounts.register("la");
        XMPPConnection connection = TestAccounts.signIn(jid).getConnection(jid);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the activities started during setup, so the next one read is the one the accounts
        // item starts.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.accounts);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the confirmed logout 100 ms to start the login screen before the check.
        TestAccounts.idle(100);
        assertEquals(rxsem.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Cursor rows = app.getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
        TestAccounts.await(() -> !connection.isConnected());
    }
}
