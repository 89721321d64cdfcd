/*
 * Runs the user search screen against a live server's directory. Two accounts share a fresh
 * prefix: one gets a vCard with every shown field, the other only a nickname, and a third account
 * signs in the app. A two-letter query must finish with the progress hidden and no rows. The full
 * prefix must list exactly both accounts, and the fully filled row is checked field by field
 * before its chat and add buttons are pressed. shows searches the window for the confirmation text
 * after each add.
 */
package org.nornevo.android.MemberAdapter.SerashUser;

import static org.junit.Assert.*;
import static org.nornevo.TestAccounts.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.nornevo.android.kmal.MelodyService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** User search: fewer than 3 letters is refused; a prefix lists the directory's users; chat and friend request. */
@RunWith(RobolectricTestRunner.class)
public class SerashUsersTest {

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals the string;
     * partial matches do not count.
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void searchesDirectoryListsFieldsOpensChatAndSendsRequest() throws Exception {
        // A base-36 nanoTime suffix makes a prefix no earlier run used, so the search can only
        // match the two accounts registered below.
        String prefix = "su" + Long.toString(System.nanoTime(), 36);
        String alice = register("sa"), bob = register(prefix), carol = register(prefix);
        XMPPConnection b = login(bob), c = login(carol);
        try {
            VCard card = new VCard();
            card.setNickName("Bob B");
            card.setAddressFieldHome("CTRY", "Norway");
            card.setField("BDAY", "1:2:1990");
            card.setOrganization("Male");
            card.save(b);
            VCard bare = new VCard();
            bare.setNickName("Carol");
            bare.save(c);
            signIn(alice);
            SerashUsers act = Robolectric.buildActivity(SerashUsers.class).setup().get();
            EditText edit = act.findViewById(R.id.search_friends_edit);
            View button = act.findViewById(R.id.friends_search_button);
            ListView list = act.findViewById(R.id.search_friends_rv);
            // Two letters is below the search minimum: after the click the progress must be hidden
            // and the list empty.
            edit.setText(prefix.substring(0, 2));
            button.performClick();
            idle(500);
            assertEquals(View.GONE, act.findViewById(R.id.search_friends_progress).getVisibility());
            assertEquals(0, list.getAdapter().getCount());

            edit.setText(prefix);
            button.performClick();
            await(() -> list.getAdapter().getCount() == 2);
            SearchUser first = (SearchUser) list.getAdapter().getItem(0);
            // The directory's row order is not fixed, so the fully filled account's position is
            // taken from the first item's jid.
            View row = list.getAdapter().getView(first.jid.equals(bob) ? 0 : 1, null, list);
            assertEquals("Bob B", text(row, R.id.search_friends_displayname));
            // The jid column shows only the part before the @.
            assertEquals(bob.substring(0, bob.indexOf('@')), text(row, R.id.search_friends_jid));
            assertEquals("Norway", text(row, R.id.search_friends_country_tv));
            assertEquals("1:2:1990", text(row, R.id.search_friends_age_tv));
            // The BDAY value is shown as stored, and the vCard's organization field is what
            // appears in the gender column.
            assertEquals("Male", text(row, R.id.search_friends_gender_tv));

            row.findViewById(R.id.search_friends_chat).performClick();
            Intent chat = shadowOf(act).getNextStartedActivity();
            assertEquals(ActivityChatDetails.class.getName(), chat.getComponent().getClassName());
            assertEquals(bob, chat.getStringExtra("jid"));

            row.findViewById(R.id.search_friends_add).performClick();
            MelodyService service = MelodyService.getInstance();
            // Adding must put the contact in both rosters: the app's account and the found user's
            // own connection.
            await(() -> service.getRoster(alice).getEntry(bob) != null);
            await(() -> b.getRoster().getEntry(alice) != null);
            await(() -> shows(act.getWindow().getDecorView(), act.getString(R.string.requestsent)));
            row.findViewById(R.id.search_friends_add).performClick();
            // A second add for the same person must show the already-added message.
            await(() -> shows(act.getWindow().getDecorView(), act.getString(R.string.Thepersonyouhavepreviouslyadded)));
        } finally {
            b.disconnect();
            c.disconnect();
        }
    }
}
