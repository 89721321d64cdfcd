/*
 * Runs the restore-password flow from the login screen. send starts RestorePasswordForm, opens
 * restpas from the intent the restpass button starts, types the address and presses send. A real
 * address must produce a toast that echoes it back, while an empty one must produce a single toast
 * reading Error.
 */
package org.nornevo.android.kmal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.TestAccounts;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import restore.RestorePasswordForm;

/** Restoring the password: the e-mail goes to the server's web form, whose reply is shown. */
@RunWith(RobolectricTestRunner.class)
public class RestorePasswordTest {

    private restpas send(String email) throws Exception {
        // The form is started first, before any screen sends anything to it.
        RestorePasswordForm.start();
        rxsem login = Robolectric.buildActivity(rxsem.class).setup().get();
        login.findViewById(R.id.restpass).performClick();
        restpas screen = Robolectric.buildActivity(restpas.class, shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.pin_email_tv)).setText(email);
        screen.findViewById(R.id.send_pin_button).performClick();
        return screen;
    }

    @Test
    public void emailGoesToTheFormAndItsReplyIsShown() throws Exception {
        TestAccounts.device();
        send("me@mail.example");
        TestAccounts.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("sent to me@mail.example"));
    }

    @Test
    public void emptyEmailIsRefused() throws Exception {
        TestAccounts.device();
        send("");
        // Half a second of idling gives any later toast time to appear, and a shownToastCount of 1
        // rules one out.
        TestAccounts.idle(500);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
