/*
 * Robolectric tests of room administration against the chat server. The app's service joins a new
 * room first and so owns it, while a second connection acts as an occupant or as an invited
 * friend. Results are checked on the Owner screen's ViewPager tabs, whose list items are Smack
 * Affiliate objects, or through listener state gathered on the second connection. Each test polls
 * with TestAccounts.await and disconnects the second connection in finally.
 */
package org.nornevo.android.room;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import java.util.Iterator;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.TestAccounts;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.nornevo.android.Chats.ChatScreenTest;
import org.nornevo.android.kmal.MelodyService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Room administration: the occupant menu acts on the server and the lists show it; the owner's drawer entries. */
@RunWith(RobolectricTestRunner.class)
public class OwnerTest {

    /**
     * True when the list has an adapter and any item's Affiliate JID equals jid; it is false while
     * the adapter is unset, so a polling caller keeps waiting.
     */
    static boolean lists(ListView list, String jid) {
        if (list.getAdapter() == null) return false;
        for (int i = 0; i < list.getCount(); i++) if (jid.equals(((Affiliate) list.getItemAtPosition(i)).getJid())) return true;
        return false;
    }

    /**
     * Switches the owner pager to position and idles 300 ms so the page's fragment has a view. It
     * then takes the fragment at the same index from the fragment manager, which assumes the
     * manager lists fragments in page order.
     */
    ListView tab(Owner screen, int position) {
        ((ViewPager) screen.findViewById(R.id.owner_pager)).setCurrentItem(position);
        TestAccounts.idle(300);
        Fragment f = screen.getSupportFragmentManager().getFragments().get(position);
        return f.getView().findViewById(R.id.muc);
    }

    @Test
    public void ownerGrantsMembershipFromTheOccupantMenu() throws Exception {
        String room = "admin" + System.nanoTime() + "@conference.chatserver.example";
        String me = TestAccounts.register("rown"), bobJid = TestAccounts.register("rbob");
        MelodyService s = TestAccounts.signIn(me);
        s.joinRoom(me, room, "me", ""); // the first to join creates the room and owns it
        TestAccounts.await(() -> s.getJoinedRooms(me).containsKey(room));
        XMPPConnection bob = TestAccounts.login(bobJid);
        try {
            // Bob joins on his own connection; the app's room object must see him before the menu
            // is built for his nick.
            new MultiUserChat(bob, room).join("bob");
            MultiUserChat muc = s.getMultiUserChats(me).get(room);
            TestAccounts.await(() -> muc.getOccupant(room + "/bob") != null);
            Intent intent = new Intent().putExtra("account", me).putExtra("group", room); // as the chat drawer opens it
            Owner screen = Robolectric.buildActivity(Owner.class, intent).setup().get();
            // The occupant menu is opened directly for nick "bob", without going through a list
            // row.
            new AffiliateMenuListener(screen, muc, "bob").showAffiliateMenu();
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(8, menu.getListView().getCount()); // an owner gets every entry
            menu.getListView().performItemClick(null, 2, 2); // grant membership
            // The members list is on tab 2.
            ListView members = tab(screen, 2);
            TestAccounts.await(() -> {
                // Each poll broadcasts the update action with updatex set to true so the screen
                // reloads its lists; the members tab is then checked for Bob.
                screen.sendBroadcast(new Intent("com.go3chat.android.UPDATE").putExtra("updatex", true));
                return lists(members, bobJid);
            });
        } finally {
            bob.disconnect();
        }
    }

    /** The room's drawer, for its owner: the owners list, the subject, and inviting a friend. */
    @Test
    public void ownerSeesOwnersSetsTheSubjectAndInvitesAFriend() throws Exception {
        String me = TestAccounts.register("rodr"), friend = TestAccounts.register("rofr");
        String room = "drawer" + System.nanoTime() + "@conference.chatserver.example";
        MelodyService s = TestAccounts.signIn(me);
        XMPPConnection f = TestAccounts.login(friend);
        List<String> invited = new ArrayList<>();
        // The friend's connection records "room reason" for each invitation it receives, and the
        // last step waits for that string.
        MultiUserChat.addInvitationListener(f, (conn, r, inviter, reason, password, message) -> invited.add(r + " " + reason));
        try {
            // The roster entry is awaited (count 1) together with the join, so the invite dialog
            // later has the friend at position 0.
            s.getRoster(me).createEntry(friend, "Friend", null);
            s.joinRoom(me, room, "me", "");
            TestAccounts.await(() -> s.getJoinedRooms(me).containsKey(room) && s.getRoster(me).getEntryCount() == 1);
            ActivityChatDetails chat = ChatScreenTest.open(TestAccounts.device(), room).get();

            // The drawer item starts the Owner screen, and building it from the recorded intent
            // passes along the drawer's extras.
            ChatScreenTest.drawer(chat, R.id.text_with_badge_item_2);
            Owner screen = Robolectric.buildActivity(Owner.class, shadowOf(chat).getNextStartedActivity()).setup().get();
            ListView owners = tab(screen, 0);
            // The owners tab should list the app user, who created the room.
            TestAccounts.await(() -> lists(owners, me));

            ChatScreenTest.drawer(chat, R.id.text_with_badge_item_3);
            SubjectActivity subject = Robolectric.buildActivity(SubjectActivity.class,
                    shadowOf(chat).getNextStartedActivity()).setup().get();
            ((EditText) subject.findViewById(R.id.subject_edit)).setText("Tonight");
            subject.findViewById(R.id.subject_save).performClick();
            // Waits until the subject screen has finished and the server-side subject reads
            // "Tonight".
            TestAccounts.await(() -> subject.isFinishing() && "Tonight".equals(s.getMultiUserChats(me).get(room).getSubject()));

            ChatScreenTest.drawer(chat, R.id.text_with_badge_item_4);
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            // Picking the friend opens a second dialog, and its nick_edit field becomes the
            // invitation reason.
            android.app.AlertDialog message = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) message.findViewById(R.id.nick_edit)).setText("come in");
            message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestAccounts.await(() -> invited.contains(room + " come in"));
        } finally {
            f.disconnect();
        }
    }
}
