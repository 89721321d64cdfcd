/*
 * Checks the points screen, the activity class service, and the colour shop against balances held
 * by SystemJid. signIn registers and signs in an account with the given credit. The tests then
 * read the balance from the screen, from SystemJid.balance, or from the prices the colour shop
 * stores. In colourCostsItsOwnPrice the order matters: the refused purchase must leave the balance
 * at 1000, so the following grey purchase can bring it to exactly 0.
 */
package org.nornevo.android.kmal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.SystemJid;
import org.nornevo.TestAccounts;
import org.nornevo.android.activities.ProfileEffectsActivity;
import org.nornevo.android.room.nawrsimage.showimageactivete;
import org.nornevo.android.rooms.RoomEffectsActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PointsShopsTest {

    /**
     * Every test registers under the same 'pts' prefix; credit is the starting balance, e.g. 1234
     * in the first test.
     */
    private static String signIn(int credit) throws Exception {
        return TestAccounts.signInWithPoints("pts", credit);
    }

    /** The points screen shows the balance, buying points is answered unpaid, and it leads to the four shops. */
    @Test
    public void pointsScreenShowsBalanceBuysUnpaidAndLeadsToTheShops() throws Exception {
        String jid = signIn(1234);
        service screen = Robolectric.setupActivity(service.class);
        assertTrue(((TextView) screen.findViewById(R.id.points_balance)).getText().toString().contains("1234"));
        // Buying is answered with the not-paid toast and must leave the balance unchanged at 1234.
        screen.findViewById(R.id.points_buy).performClick();
        assertEquals(screen.getString(R.string.points_not_paid), ShadowToast.getTextOfLatestToast());
        assertEquals(1234, SystemJid.balance(jid));
        // buttons and shops are parallel arrays: the i-th button must start the i-th activity,
        // read back through the next started intent.
        int[] buttons = {R.id.shop_colors, R.id.shop_images, R.id.shop_profile_effects, R.id.shop_room_effects};
        Class<?>[] shops = {GoogleAdscolor.class, showimageactivete.class, ProfileEffectsActivity.class, RoomEffectsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals(shops[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The screen asks the system JID for the balance when it opens: points credited after sign-in show. */
    @Test
    public void pointsScreenShowsTheBalanceCreditedAfterSignIn() throws Exception {
        String jid = signIn(0);
        // The account signs in with 0 and is credited 750 afterwards, so a screen showing a
        // balance held since sign-in would never show 750.
        SystemJid.credit(jid, 750);
        service screen = Robolectric.setupActivity(service.class);
        TestAccounts.await(() -> ((TextView) screen.findViewById(R.id.points_balance)).getText().toString().contains("750"));
    }

    /**
     * Each colour costs its own price from the system JID (deep purple 2000, not grey's 1000): with 1000
     * points it is refused and "buy points" opens the points screen (request 11); grey goes through.
     */
    @Test
    public void colourCostsItsOwnPrice() throws Exception {
        String jid = signIn(1000);
        GoogleAdscolor shop = Robolectric.setupActivity(GoogleAdscolor.class);
        // Waiting until deep_purple reads 2000 in colors_pref makes sure the prices have arrived
        // before anything is clicked.
        TestAccounts.await(() -> "2000".equals(shop.getSharedPreferences("colors_pref", Context.MODE_PRIVATE)
                .getString("deep_purple", null)));
        shop.findViewById(R.id.color_id_blue).performClick();
        AlertDialog low = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal dialog's positive button is the buy-points action; idling 10 ms lets its
        // startActivityForResult run before the intent is read.
        low.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestAccounts.idle(10);
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(shop).getNextStartedActivityForResult();
        assertEquals(service.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(11, next.requestCode);

        shop.findViewById(R.id.color_id_red).performClick();
        // Grey at 1000 against a balance of 1000 leaves exactly 0, which is what the await waits
        // for. The chosen colour is then stored under msgcolornew in the default preferences with
        // a GREY/ prefix.
        TestAccounts.await(() -> SystemJid.balance(jid) == 0);
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(shop)
                .getString("msgcolornew", "").startsWith("GREY/"));
    }
}
