package org.nornevo.android.widget;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.TestAccounts;
import org.nornevo.android.kmal.rxsem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The login screen's password field: typing shows the eye icon, tapping it shows and hides the password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordEditTextTest {

    /**
     * Presses and releases at the same point, half way down the field, 50 ms apart; x is in the
     * field's own coordinates, not the screen's.
     */
    static void tap(PasswordEditText field, float x) {
        long t = SystemClock.uptimeMillis();
        float y = field.getHeight() / 2f;
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void eyeIconShowsAndHidesThePassword() {
        TestAccounts.device();
        rxsem login = Robolectric.buildActivity(rxsem.class).setup().get();
        PasswordEditText field = login.findViewById(R.id.account_password);
        // Index 2 is the end (right) drawable: an empty field carries no eye icon.
        assertNull(field.getCompoundDrawables()[2]);
        field.setText("secret1");
        TestAccounts.idle(100);
        assertNotNull(field.getCompoundDrawables()[2]);
        assertTrue(field.getLeft() > 0);
        // inside the icon's area (its width plus 50 px), in the field's own coordinates
        float x = field.getWidth() - field.getCompoundDrawables()[2].getBounds().width() - 45;
        tap(field, x);
        // A null transformation method shows the text in clear; a non-null one masks it.
        assertNull(field.getTransformationMethod());
        tap(field, x);
        assertNotNull(field.getTransformationMethod());
        // a tap on the text leaves it masked
        tap(field, 10);
        assertNotNull(field.getTransformationMethod());
    }
}
