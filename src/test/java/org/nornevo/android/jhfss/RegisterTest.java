/*
 * Robolectric tests of registration reached from the launcher. openFromSplash presses the splash's
 * register button and builds the dsfdsf form from the intent that the click started. A valid
 * submission must create the server account and start rxsem; a plain Smack login then confirms the
 * account. Invalid input must set field errors and start no activity.
 */
package org.nornevo.android.jhfss;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import config.ServerConfig;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.TestAccounts;
import org.nornevo.android.kmal.SplashActivity;
import org.nornevo.android.kmal.rxsem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Registration from the launcher's register button: a new account on the server, or the form's messages. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    static dsfdsf openFromSplash(Application app) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling 5 s lets the splash's delayed work run before its button is read.
        TestAccounts.idle(5000);
        Button register = splash.findViewById(R.id.privacyButton);
        assertEquals(splash.getString(R.string.splash_register), register.getText().toString());
        register.performClick();
        TestAccounts.idle(500);
        // The started intent must target the form and is reused to build it, so the form gets the
        // same extras.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(dsfdsf.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(dsfdsf.class, next).setup().get();
    }

    /**
     * Fills both fields and submits; any validation result appears as an error on the matching
     * EditText.
     */
    static void fill(dsfdsf form, String name, String password) {
        ((EditText) form.findViewById(R.id.reg_name)).setText(name);
        ((EditText) form.findViewById(R.id.reg_password)).setText(password);
        form.findViewById(R.id.reg_submit).performClick();
    }

    @Test
    public void registerButtonCreatesTheAccountThenOpensLogin() throws Exception {
        Application app = TestAccounts.device();
        dsfdsf form = openFromSplash(app);
        // The time in base 36 gives a short name made of digits and lowercase letters that was not
        // used before.
        String name = "rg" + Long.toString(System.currentTimeMillis(), 36);
        fill(form, name, "pass42");
        TestAccounts.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(rxsem.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A separate connection to ServerConfig.host, logging in with resource "check", proves the
        // account exists with that password.
        XMPPConnection c = new XMPPConnection(ServerConfig.host);
        try {
            c.connect();
            c.login(name, "pass42", "check");
            assertTrue(c.isAuthenticated());
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void emptyFieldsAndTakenNameGiveTheirMessages() throws Exception {
        Application app = TestAccounts.device();
        dsfdsf form = openFromSplash(app);
        EditText name = form.findViewById(R.id.reg_name), password = form.findViewById(R.id.reg_password);
        // An empty name sets the name error, and an empty password sets the password error; both
        // are set before anything is awaited.
        fill(form, "", "pass42");
        assertEquals(form.getString(R.string.Pleaseaddyouraccount), String.valueOf(name.getError()));
        fill(form, "someone", "");
        assertEquals(form.getString(R.string.Enterthepassword), String.valueOf(password.getError()));
        String taken = TestAccounts.register("tk");
        // For an existing name the error appears only after the server answers, hence the await;
        // afterwards no activity may have been started.
        fill(form, taken.substring(0, taken.indexOf('@')), "pass42");
        TestAccounts.await(() -> form.getString(R.string.reg_name_taken).equals(String.valueOf(name.getError())));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
