/*
 * Signs in a freshly registered user and opens ActivityChatDetails for a new room jid. It checks
 * that the drawer row for hide_sub contains an unchecked checkbox and that the first row has none.
 * Clicking that entry must set ActivityChatDetails.isWebviewDisabled, and a newly built row for it
 * must then show the box checked.
 */
package com.appeaser.sublimenavigationviewlibrary;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.CheckBox;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.TestAccounts;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The chat drawer draws its checkable entry ("hide effects") as a checkbox row that follows a tap. */
@RunWith(RobolectricTestRunner.class)
public class SublimeCheckboxItemViewTest {

    @Test
    public void hideEffectsIsACheckboxRowThatFollowsTaps() throws Exception {
        String me = TestAccounts.register("drw");
        TestAccounts.signIn(me);
        // Putting System.nanoTime in the room name gives each run a different room.
        Intent open = new Intent().putExtra("jid", "r" + System.nanoTime() + "@conference.chatserver.example").putExtra("account", me);
        ActivityChatDetails chat = Robolectric.buildActivity(ActivityChatDetails.class, open).setup().get();
        SublimeNavigationView drawer = chat.findViewById(R.id.chat_navigation);
        int at = drawer.getMenu().getItems().indexOf(drawer.getMenu().findItem(R.id.hide_sub));
        CheckBox box = drawer.getAdapter().getView(at, null, drawer).findViewById(R.id.checkbox_ctrl);
        assertFalse(box.isChecked());
        assertNull(drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.checkbox_ctrl));
        drawer.performItemClick(null, at, R.id.hide_sub);
        assertTrue(ActivityChatDetails.isWebviewDisabled);
        // The row is built again instead of reusing box, so the checked state has to come from the
        // adapter's data, not from the old view.
        box = drawer.getAdapter().getView(at, null, drawer).findViewById(R.id.checkbox_ctrl);
        assertTrue(box.isChecked());
    }
}
