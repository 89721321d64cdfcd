/*
 * Drives the login activity rxsem with accounts registered through TestAccounts. A bare user name
 * logs in and opens MainActivity, with that account as the enabled row. A wrong password leaves
 * the refusal on the OK button. A JID from another domain is refused with a toast and leaves no
 * enabled row. The logo starts in-band registration through DataFormActivity. logIn fills the two
 * account fields and presses OK, enabledJid reads the provider back, and close disconnects the
 * shared MelodyService after each test so the next one starts without a connection.
 */
package org.nornevo.android.kmal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

/** The login screen: log in, its refusals, and registering in-band from it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = TestAccounts.device();

    @After
    public void close() {
        MelodyService.getInstance().disconnect();
    }

    /**
     * Returns right after the click, while the login itself finishes later, so callers wait with
     * TestAccounts.await instead of asserting at once.
     */
    private rxsem logIn(String name, String password) {
        rxsem login = Robolectric.buildActivity(rxsem.class).setup().get();
        ((EditText) login.findViewById(R.id.account_jid)).setText(name);
        ((EditText) login.findViewById(R.id.account_password)).setText(password);
        login.findViewById(R.id.account_ok).performClick();
        return login;
    }

    private String enabledJid() {
        Cursor c = app.getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
        try {
            // Only the first row matching enabled = '1' is read; null means no account is enabled,
            // which is what the refused-domain test expects.
            return c.moveToFirst() ? c.getString(c.getColumnIndex("jid")) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void nameWithoutDomainLogsInAndOpensMain() throws Exception {
        String jid = TestAccounts.register("li");
        // Everything from '@' on is cut off, so the screen must add the domain itself: for
        // name@domain only name is typed.
        logIn(jid.substring(0, jid.indexOf('@')), TestAccounts.PASSWORD);
        TestAccounts.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(jid, enabledJid());
        assertTrue(MelodyService.getInstance().isAccountConnected(jid));
    }

    @Test
    public void wrongPasswordShowsPasswordIncorrect() throws Exception {
        String jid = TestAccounts.register("lw");
        rxsem login = logIn(jid, "wrong");
        Button ok = login.findViewById(R.id.account_ok);
        // The refusal shows as the OK button's text, not as a toast, so the test polls the button
        // label.
        TestAccounts.await(() -> login.getString(R.string.Thepasswordisincorrect).equals(ok.getText().toString()));
        assertFalse(MelodyService.getInstance().isAccountActive(jid));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void otherDomainIsRefused() {
        logIn("someone@elsewhere.example", "secret");
        assertEquals(app.getString(R.string.Youenteredthewrongaccount), ShadowToast.getTextOfLatestToast());
        assertNull(enabledJid());
    }

    @Test
    public void logoRegistersInBandThroughTheServerForm() throws Exception {
        rxsem login = Robolectric.buildActivity(rxsem.class).setup().get();
        login.findViewById(R.id.imgLogo).performClick();
        TestAccounts.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("regnew", false));
        DataFormActivity form = Robolectric.buildActivity(DataFormActivity.class, next).setup().get();
        ViewGroup fields = form.findViewById(R.id.form_fields);
        TestAccounts.await(() -> fields.getChildCount() > 0);
        // The timestamp in base 36 keeps the user name unique across runs, e.g. millis 1000000
        // gives 'lfls', so the name is 'iblfls'.
        String name = "ib" + Long.toString(System.currentTimeMillis(), 36);
        // Walks the form's children in pairs, treating a non-EditText followed by an EditText as a
        // label and its input. A label starting with 'user' gets the new name, one starting with
        // 'pass' gets the password, and any other gets empty text. The i + 1 bound stops the last
        // child from being read as a label without an input.
        for (int i = 0; i + 1 < fields.getChildCount(); i++) {
            View label = fields.getChildAt(i), input = fields.getChildAt(i + 1);
            if (!(label instanceof EditText) && input instanceof EditText) {
                String var = ((TextView) label).getText().toString().toLowerCase();
                ((EditText) input).setText(var.startsWith("user") ? name : var.startsWith("pass") ? "pass42" : "");
            }
        }
        form.findViewById(R.id.form_submit).performClick();
        // The form finishing is taken as the sign that registration has been answered; the direct
        // login below is what proves the account exists.
        TestAccounts.await(form::isFinishing);
        // A separate plain connection with resource 'check' logs in with the new credentials, and
        // a failed login throws and fails the test.
        XMPPConnection c = new XMPPConnection(ServerConfig.host);
        try {
            c.connect();
            c.login(name, "pass42", "check");
        } finally {
            c.disconnect();
        }
    }
}
