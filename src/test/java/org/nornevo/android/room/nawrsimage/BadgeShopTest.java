/*
 * A Robolectric test of the badge shop. It signs in an account with 100 points and lays out the
 * shop's list so its rows exist. Buying the first badge should spend the points and save the
 * badge, and a second purchase at 0 points should show a refusal dialog whose confirm opens
 * another screen.
 */
package org.nornevo.android.room.nawrsimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.SystemJid;
import org.nornevo.TestAccounts;
import org.nornevo.android.kmal.service;
import org.nornevo.incoming.IncomingMessageListener;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BadgeShopTest {

    /** A badge costs price slot 0 (100): bought with 100 points (debited, kept for the presence); refused at 0. */
    @Test
    public void buyBadgeWithPointsAndRefuseWithout() throws Exception {
        // signInWithPoints creates and signs in an account with a balance of 100, the exact price
        // of the first badge.
        String jid = TestAccounts.signInWithPoints("bdg", 100);
        showimageactivete shop = Robolectric.setupActivity(showimageactivete.class);
        RecyclerView list = (RecyclerView) shop.findViewById(R.id.recyclerView);
        // The list has no child views until it is measured and laid out; 2000 px of height leaves
        // room for at least two rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.getChildAt(0).findViewById(R.id.lyt_parentz).performClick();
        // Waits until the server balance is 0 and the cached title reads "0", so the debit has
        // been applied before the preference is checked.
        TestAccounts.await(() -> SystemJid.balance(jid) == 0 && "0".equals(IncomingMessageListener.cachedTitle));
        assertEquals("nawrs1", PreferenceManager.getDefaultSharedPreferences(shop).getString("nawrsimage", null));

        Robolectric.setupActivity(showimageactivete.class); // a second shop screen: the first keeps its own context
        // Row 1 is clicked on the first shop's list, with no points left, which should show a
        // refusal dialog.
        list.getChildAt(1).findViewById(R.id.lyt_parentz).performClick();
        // The dialog's base context is the first shop, not the second screen built above.
        assertSame(shop, ((android.content.ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestAccounts.idle(10);
        // Confirming the refusal starts the service screen.
        assertEquals(service.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
        // The refusal leaves the saved badge unchanged.
        assertEquals("nawrs1", PreferenceManager.getDefaultSharedPreferences(shop).getString("nawrsimage", null));
    }
}
