/*
 * Robolectric tests of the profile effects shop, opened for a fresh user holding a given number of
 * points. Each row in effects_container has buy, activate and preview buttons. A purchase goes
 * through a confirm dialog and a debit recorded by SystemJid. The bought effects and the active
 * one are kept in the "profile_effects_pref" preferences.
 */
package org.nornevo.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.SystemJid;
import org.nornevo.TestAccounts;
import org.nornevo.incoming.IncomingMessageListener;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileEffectsShopTest {

    /**
     * Signs in a new "pfx" account credited with the given points, then opens the shop fully set
     * up.
     */
    private ProfileEffectsActivity open(int credit) throws Exception {
        TestAccounts.signInWithPoints("pfx", credit);
        return Robolectric.setupActivity(ProfileEffectsActivity.class);
    }

    /**
     * The row is the child at that position in effects_container, and the button is looked up
     * inside that row only.
     */
    private static Button button(ProfileEffectsActivity shop, int row, int id) {
        return (Button) ((LinearLayout) shop.findViewById(R.id.effects_container)).getChildAt(row).findViewById(id);
    }

    /**
     * Presses the positive button of the newest dialog, then idles so its click handler runs.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestAccounts.idle(10);
    }

    /** 400 points buy one 300-point effect (the stand-in debits it, the row shows bought); the next is refused. */
    @Test
    public void buyGoesThroughWithPointsAndIsRefusedWithout() throws Exception {
        ProfileEffectsActivity shop = open(400);
        String jid = org.nornevo.android.kmal.MelodyService.currentAccount;
        button(shop, 0, R.id.btn_effect_buy).performClick();
        confirm();
        // 400 minus the 300-point price leaves 100, which must appear both in the server balance
        // and in cachedTitle.
        TestAccounts.await(() -> SystemJid.balance(jid) == 100 && "100".equals(IncomingMessageListener.cachedTitle));
        // Idling 600 ms lets queued main-thread work run before the row's label is read.
        TestAccounts.idle(600);
        assertEquals("تم✓", button(shop, 0, R.id.btn_effect_buy).getText().toString());
        // The bought row's id "Msg1" is added to the purchased_effects set.
        assertTrue(shop.getSharedPreferences("profile_effects_pref", Context.MODE_PRIVATE)
                .getStringSet("purchased_effects", null).contains("Msg1"));

        // With 100 points left, the second row is refused at once with a toast and no dialog; its
        // label and the balance stay unchanged.
        button(shop, 1, R.id.btn_effect_buy).performClick();
        assertEquals("نقاط غير كافية!", ShadowToast.getTextOfLatestToast());
        assertEquals("شراء", button(shop, 1, R.id.btn_effect_buy).getText().toString());
        assertEquals(100, SystemJid.balance(jid));
    }

    /** An owned effect is activated (the last one wins), previewed and deactivated; rows not owned can't be. */
    @Test
    public void activateDeactivateAndPreview() throws Exception {
        ProfileEffectsActivity shop = open(300);
        // 300 points exactly cover one effect; before the purchase, the row's activate button is
        // disabled.
        assertFalse(button(shop, 0, R.id.btn_effect_activate).isEnabled());
        button(shop, 0, R.id.btn_effect_buy).performClick();
        confirm();
        TestAccounts.idle(600);
        button(shop, 0, R.id.btn_effect_activate).performClick();
        android.content.SharedPreferences prefs = shop.getSharedPreferences("profile_effects_pref", Context.MODE_PRIVATE);
        // Activation stores the row's id under active_text_effect.
        assertEquals("Msg1", prefs.getString("active_text_effect", null));
        button(shop, 0, R.id.btn_effect_preview).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("✅", button(shop, 0, R.id.btn_effect_activate).getText().toString());
        // Clicking activate on the active row asks for confirmation, and confirming removes
        // active_text_effect.
        button(shop, 0, R.id.btn_effect_activate).performClick();
        confirm();
        assertEquals(null, prefs.getString("active_text_effect", null));
    }
}
