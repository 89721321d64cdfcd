/*
 * Robolectric tests of the account authenticator service, called the way the system account
 * manager calls it. bind() creates AuthenticationService and wraps its binder as an
 * IAccountAuthenticator. Replies come through the response stub: onResult stores the Bundle in
 * result, and onError fails the test. Adding an account must return an intent for rxsem, whose
 * login then adds the account. Removing one must be allowed and must drop its provider row, its
 * active state and its connection.
 */
package org.nornevo.android.kmal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.TestAccounts;
import org.nornevo.android.dbsqlitfor.MelodyProvider;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Accounts in the system settings: adding one opens the login screen; removing one drops it from the app. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationServiceTest {
    private final Application app = TestAccounts.device();
    /**
     * Holds the Bundle of the latest onResult.
     */
    private Bundle result;

    /** The authenticator as the system's account manager binds it. */
    private IAccountAuthenticator bind() {
        // The account-manager permission is granted before the authenticator is called.
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        AuthenticationService service = Robolectric.buildService(AuthenticationService.class).create().get();
        // asInterface on a binder from the same process returns the local object, so calls run
        // directly and result is set before they return.
        return IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            fail(message);
        }
    };

    /** From the settings: the login screen opens; after the login the account is listed and the request answered. */
    @Test
    public void addingAnAccountOpensLoginThatAddsIt() throws Exception {
        bind().addAccount(response, "org.nornevo", null, null, new Bundle());
        // Instead of an account, the reply carries an intent under KEY_INTENT, which must target
        // rxsem.
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(rxsem.class.getName(), intent.getComponent().getClassName());
        String jid = TestAccounts.register("aa");
        // Building the screen from the returned intent lets it answer the same response: after the
        // login, result must hold the account name.
        rxsem login = Robolectric.buildActivity(rxsem.class, intent).setup().get();
        ((android.widget.EditText) login.findViewById(org.nornevo.R.id.account_jid)).setText(jid);
        ((android.widget.EditText) login.findViewById(org.nornevo.R.id.account_password)).setText(TestAccounts.PASSWORD);
        login.findViewById(org.nornevo.R.id.account_ok).performClick();
        TestAccounts.await(login::isFinishing);
        // The account must be the first one listed for type "org.nornevo".
        assertEquals(jid, AccountManager.get(app).getAccountsByType("org.nornevo")[0].name);
        assertEquals(jid, result.getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void removingAnAccountDeletesItsRowAndConnection() throws Exception {
        String jid = TestAccounts.register("ar");
        XMPPConnection connection = TestAccounts.signIn(jid).getConnection(jid);
        bind().getAccountRemovalAllowed(response, new Account(jid, "org.nornevo"));
        // The removal request must be answered with true.
        assertTrue(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        // No provider row may remain for the JID.
        Cursor rows = app.getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "jid = ?", new String[]{jid}, null);
        assertEquals(0, rows.getCount());
        rows.close();
        assertFalse(MelodyService.getInstance().isAccountActive(jid));
        // The connection closes asynchronously, so its state is awaited.
        TestAccounts.await(() -> !connection.isConnected());
        android.app.NotificationManager notifications = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // After the removal, notification 1 must carry this title.
        assertEquals("أقرب اليك", org.robolectric.Shadows.shadowOf(notifications).getNotification(1).extras.getString(android.app.Notification.EXTRA_TITLE));
    }
}
