/*
 * Robolectric tests of the chat screen's occupant list, run against a live chat server. A second
 * connection joins a room, sometimes adding presence properties, and the app's service joins the
 * same room. The chat screen's options menu then opens a dialog, and a recursive view walk finds
 * the list adapter inside it. Rows are rendered through getView into a throwaway FrameLayout and
 * checked for colour, badge, reuse and click behaviour. Server-side effects are polled with
 * TestAccounts.await, and each extra connection is disconnected in a finally block; guestRow holds
 * the setup shared by the two admin tests.
 */
package org.nornevo.android.room;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.nornevo.android.talk.AppRegistry;
import org.robolectric.shadows.ShadowDialog;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.TestAccounts;
import org.nornevo.android.MemberAdapter.profail.PageProfailShow;
import org.nornevo.android.kmal.MelodyService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The occupant list (chat screen menu): occupants under their role headers with counts; the avatar opens the profile. */
@RunWith(RobolectricTestRunner.class)
public class MemberListAdapterTest {

    /**
     * Depth-first walk of the view tree that returns the first ListView backed by a
     * MemberListAdapter, checking a node before its children; returns null when none lies under v.
     */
    static ListView findList(android.view.View v) {
        if (v instanceof ListView && ((ListView) v).getAdapter() instanceof MemberListAdapter) return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    @Test
    public void occupantsUnderHeadersWithCountsColourAndBadgeAndAvatarOpensProfile() throws Exception {
        // nanoTime in the local part gives each run a room name of its own on a shared server.
        String room = "occ" + System.nanoTime() + "@conference.chatserver.example";
        XMPPConnection boss = TestAccounts.login(TestAccounts.register("rboss"));
        try {
            MultiUserChat bossRoom = new MultiUserChat(boss, room);
            // The interceptor adds both properties to each presence this room object sends, the
            // join presence included, so the app sees them on the boss occupant.
            bossRoom.addPresenceInterceptor(p -> { // the colour and badge the boss bought (RoomJoin)
                p.setProperty("lang", "BLUE/13-12-2026");
                p.setProperty("nato", "nawrs2");
            });
            // Joining first makes the boss the creator, which is why the list is expected to open
            // with the owner header.
            bossRoom.join("boss");
            String me = TestAccounts.register("rocc");
            MelodyService s = TestAccounts.signIn(me);
            s.joinRoom(me, room, "me", "");
            // Polls until the service's joined-room map holds the room, so the chat screen opens
            // on a room the service already knows.
            TestAccounts.await(() -> s.getJoinedRooms(me).containsKey(room));
            Intent open = new Intent().putExtra("jid", room) // as the join opens the room's chat
                    .putExtra(ActivityChatDetails.EXTRA_CONTACT, AppRegistry.contactList.getContact(room));
            Activity screen = Robolectric.buildActivity(ActivityChatDetails.class, open).setup().visible().get();
            TestAccounts.idle(300);
            // MenuBuilder lets the activity inflate its options menu without a toolbar;
            // performIdentifierAction then runs the occupants item as a tap would.
            android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(screen);
            screen.onCreateOptionsMenu(menu); // the toolbar's menu
            menu.performIdentifierAction(R.id.chat_occupants, 0);
            // The occupants dialog is the most recent one shown, and its decor view is searched
            // for the adapter-backed list.
            MemberListAdapter occupants = (MemberListAdapter) findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getAdapter();
            assertEquals(4, occupants.getCount()); // owner header, boss, participant header, me
            // The owner header's tag is expected to carry the number of occupants beneath it, here
            // "1" for the boss.
            assertEquals("1", occupants.getItem(0).getTag());
            assertEquals(room + "/boss", occupants.getItem(1).getJid());
            // The participant header's payload names its role.
            assertEquals("participant", occupants.getItem(2).getPayload());
            FrameLayout parent = new FrameLayout(screen);
            View bossRow = occupants.getView(1, null, parent);
            // The opaque colour the test expects for the BLUE value in the boss's lang property.
            assertEquals(0xFF0099CC, ((TextView) bossRow.findViewById(R.id.name)).getCurrentTextColor());
            ImageView badge = bossRow.findViewById(R.id.nawrsimage);
            // The badge image arrives after the row is bound, so its drawable is polled instead of
            // read once.
            TestAccounts.await(() -> badge.getDrawable() != null);
            // Clicking the avatar inside the row, not the row itself, is what should record the
            // start of the profile screen.
            bossRow.findViewById(R.id.contactlist_pic).performClick();
            Intent profile = shadowOf(screen).getNextStartedActivity();
            assertEquals(PageProfailShow.class.getName(), profile.getComponent().getClassName());
        } finally {
            boss.disconnect();
        }
    }

    /** The app's user owns a room a guest is in; the occupant list from the chat screen's menu, and the guest's row. */
    static View guestRow(String room, MultiUserChat guest) throws Exception {
        // The app's user joins the new room first and so owns it; the guest joins afterwards.
        String me = TestAccounts.register("rown");
        MelodyService s = TestAccounts.signIn(me);
        s.joinRoom(me, room, "me", "");
        TestAccounts.await(() -> s.getJoinedRooms(me).containsKey(room));
        guest.join("guest");
        // Waits until the service holds the guest's presence, so the occupant list built next
        // includes the guest.
        TestAccounts.await(() -> s.getPresence(me, room + "/guest") != null);
        Activity screen = Robolectric.buildActivity(ActivityChatDetails.class, new Intent().putExtra("jid", room)).setup().get();
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.chat_occupants, 0);
        MemberListAdapter occupants = (MemberListAdapter) findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getAdapter();
        // The guest's row is found by its full room/nick JID and rendered into a fresh parent; an
        // absent row ends in an AssertionError.
        for (int i = 0; i < occupants.getCount(); i++) {
            if ((room + "/guest").equals(occupants.getItem(i).getJid())) return occupants.getView(i, null, new FrameLayout(screen));
        }
        throw new AssertionError("no guest row");
    }

    /** Tapping an occupant's row opens the admin menu; "grant membership" makes the guest a member on the server. */
    @Test
    public void ownerGrantsMembershipFromTheOccupantsRow() throws Exception {
        // guestJid is used both to log the guest in and as the member JID expected on the server.
        String room = "adm" + System.nanoTime() + "@conference.chatserver.example", guestJid = TestAccounts.register("rgst");
        XMPPConnection other = TestAccounts.login(guestJid);
        try {
            MultiUserChat guest = new MultiUserChat(other, room);
            View row = guestRow(room, guest);
            // Tapping the row opens the admin menu; position 2 of that menu is the membership
            // grant.
            row.performClick();
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
            // The app's own room object for the current account, used to query the server's member
            // list.
            MultiUserChat mine = MelodyService.getInstance().getMultiUserChats(MelodyService.currentAccount).get(room);
            // Only the first entry of the member list is checked, and it should be the guest's
            // JID.
            assertEquals(guestJid, mine.getMembers().iterator().next().getJid());
            row.performClick(); // the menu is open when the guest leaves: taking membership back then does nothing
            guest.leave();
            // Waits until the app's room object no longer lists the guest, so the menu action
            // below runs after the guest has left.
            TestAccounts.await(() -> mine.getOccupant(room + "/guest") == null);
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
            // After the position 3 action, the member list still starts with the guest.
            assertEquals(guestJid, mine.getMembers().iterator().next().getJid());
        } finally {
            other.disconnect();
        }
    }

    /** A long press on the row offers kick and ban; kick with a reason puts the guest out with that reason. */
    @Test
    public void ownerKicksFromTheOccupantsRowWithAReason() throws Exception {
        String room = "kick" + System.nanoTime() + "@conference.chatserver.example";
        XMPPConnection other = TestAccounts.login(TestAccounts.register("rkck"));
        try {
            MultiUserChat guest = new MultiUserChat(other, room);
            // A one-element array lets the anonymous listener hand the kick reason to the await
            // lambda below.
            String[] reason = new String[1];
            guest.addUserStatusListener(new org.jivesoftware.smackx.muc.DefaultUserStatusListener() {
                @Override
                public void kicked(String actor, String why) {
                    reason[0] = why;
                }
            });
            guest.addPresenceInterceptor(p -> p.setProperty("lang", "rainbow/13-12-2026")); // a rainbow name
            View row = guestRow(room, guest);
            MemberListAdapter occupants = (MemberListAdapter) findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getAdapter();
            // Positions of the app user's row and the guest's row, found by a linear scan over the
            // adapter items.
            int me = 0, guestAt = 0;
            while (!(room + "/me").equals(occupants.getItem(me).getJid())) me++;
            while (!(room + "/guest").equals(occupants.getItem(guestAt).getJid())) guestAt++;
            FrameLayout parent = new FrameLayout(row.getContext());
            // The view built for the guest's rainbow row is passed as convertView for the app
            // user's position, so the adapter rebinds a view first set up for a rainbow name.
            View reused = occupants.getView(me, occupants.getView(guestAt, null, parent), parent);
            assertEquals(View.VISIBLE, reused.findViewById(R.id.name).getVisibility()); // a rainbow row reused for a plain name shows it
            // A long click opens the kick and ban menu; position 0 of that menu is kick, which
            // opens the reason prompt.
            row.performLongClick();
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            // The reason prompt is now the latest dialog, and its nick_edit field holds the reason
            // text.
            android.app.AlertDialog prompt = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            ((TextView) prompt.findViewById(R.id.nick_edit)).setText("spam");
            prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            // The guest's kicked callback runs when the server delivers the kick, so the reason is
            // polled.
            TestAccounts.await(() -> "spam".equals(reason[0]));
        } finally {
            other.disconnect();
        }
    }
}
