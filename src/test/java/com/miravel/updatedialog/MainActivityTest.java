/*
 * Launches MainActivity and expects the latest alert dialog to be showing, with the update title
 * and a view of letter TextViews that spell "Chat". It then advances the main looper by 3 seconds
 * and expects the letters to spell "Caht". After the dialog is dismissed, a second launch must not
 * leave a showing dialog.
 */
package com.miravel.updatedialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update-dialog library's own screen shows the dialog (with its letter animation), once per version. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Joins the text of each child in order; a child that is not a TextView makes the cast fail.
     */
    static String spelled(ViewGroup letters) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < letters.getChildCount(); i++) sb.append(((TextView) letters.getChildAt(i)).getText());
        return sb.toString();
    }

    @Test
    public void showsTheUpdateDialogOncePerVersion() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(c.get().getString(R.string.update_dialog_title), shadowOf(dialog).getTitle().toString());
        ViewGroup letters = (ViewGroup) shadowOf(dialog).getView();
        assertEquals("Chat", spelled(letters));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Uppercase C has code 67, below lowercase a, h and t, which is why it stays first after
        // sorting.
        assertEquals("Caht", spelled(letters)); // the letter animation re-spells it sorted
        dialog.dismiss();
        // This passes whether the second launch creates no dialog or creates one that is not
        // shown.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
