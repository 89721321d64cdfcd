/*
 * Exercises the friends tab and its ContactAdapter against live accounts on a chat server. Other
 * accounts, logged in directly through Smack, change presence, send subscription requests and send
 * room invitations. Meanwhile the app's signed-in service reflects these in
 * AppRegistry.contactList, the roster and the rows. Rows are found by measuring and laying out the
 * RecyclerView, and the static RosterFragment.adapter is driven directly for filtering and for row
 * menu actions. A tab opened through friendsTab is recorded so that the After method tears it
 * down.
 */
package org.nornevo.contacts;

import static org.junit.Assert.*;
import static org.nornevo.TestAccounts.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.nornevo.android.MemberAdapter.profail.PageProfailShow;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.chatui.Notifications;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.Arrays;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The friends tab: roster rows with presence and status, refresh, filter, tap -> chat, avatar -> profile. */
@RunWith(RobolectricTestRunner.class)
public class RosterFragmentTest {
    /**
     * Set by friendsTab. It stays null in tests that build no tab, which closeTab allows for.
     */
    private org.robolectric.android.controller.ActivityController<FragmentActivity> tab;

    /** The tab's listeners are static: a tab left open would bind the next test's rows. */
    @org.junit.After
    public void closeTab() {
        // Pausing, stopping and destroying the activity detaches the fragment before the next test
        // runs.
        if (tab != null) tab.pause().stop().destroy();
    }

    FragmentActivity friendsTab() {
        tab = Robolectric.buildActivity(FragmentActivity.class).setup();
        tab.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RosterFragment()).commitNow();
        return tab.get();
    }

    /**
     * A RecyclerView creates child rows only when it is measured and laid out. Each call therefore
     * lays it out at 480 by 4000 px, tall enough for every row in these tests, then returns the
     * first row whose namep text equals name, or null.
     */
    static View row(FragmentActivity act, String name) {
        RecyclerView list = act.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (name.equals(((TextView) v.findViewById(R.id.namep)).getText().toString())) return v;
        }
        return null;
    }

    static String status(View row) {
        return ((TextView) row.findViewById(R.id.statusp)).getText().toString();
    }

    @Test
    public void listsFriendsWithPresenceRefreshesFiltersAndOpensChatAndProfile() throws Exception {
        String alice = register("ra"), bob = register("rb"), carol = register("rc");
        XMPPConnection b = login(bob), a = login(alice);
        try {
            // The away presence is sent before the app signs in, so the row has to show a presence
            // received at sign-in.
            Presence away = new Presence(Presence.Type.available, "at work", 0, Presence.Mode.away);
            b.sendPacket(away);
            a.getRoster().createEntry(bob, "Bobby", null);
            a.getRoster().createEntry(carol, "Carol", null);
            // The roster entries are created over a direct login. That session then ends, so the
            // app's own sign-in is the one that loads them.
            a.disconnect();
            signIn(alice);
            FragmentActivity act = friendsTab();
            await(() -> row(act, "Bobby") != null && status(row(act, "Bobby")).contains("at work"));
            // With no caps extension in the presence, the client icon stays hidden.
            assertEquals(View.GONE, row(act, "Bobby").findViewById(R.id.caps).getVisibility());
            Presence busy = new Presence(Presence.Type.available, "meeting", 0, Presence.Mode.dnd);
            // The caps extension's node selects the icon resource asserted below.
            busy.addExtension(new org.jivesoftware.smack.packet.PacketExtension() {
                public String getElementName() { return "c"; }
                public String getNamespace() { return "http://jabber.org/protocol/caps"; }
                public String toXML() { return "<c xmlns='http://jabber.org/protocol/caps' hash='sha-1' node='http://qip.ru/caps' ver='1'/>"; }
            });
            b.sendPacket(busy);
            await(() -> status(row(act, "Bobby")).contains("meeting"));
            assertEquals(R.drawable.client_qip, shadowOf(((android.widget.ImageView) row(act, "Bobby").findViewById(R.id.caps)).getDrawable()).getCreatedFromResId());
            assertEquals(5, AppRegistry.contactList.getContact(bob).presenceCode);
            ((RosterFragment) act.getSupportFragmentManager().getFragments().get(0)).onRefresh();
            // After the refresh, the third account, which never logged in, gets a row showing the
            // ofline string.
            await(() -> row(act, "Carol") != null);
            assertEquals(act.getString(R.string.ofline), status(row(act, "Carol")));

            // "Car" matches only the third contact's row, and an empty filter brings all rows
            // back.
            RosterFragment.adapter.getFilter().filter("Car");
            await(() -> row(act, "Bobby") == null && row(act, "Carol") != null);
            RosterFragment.adapter.getFilter().filter("");
            await(() -> row(act, "Bobby") != null);

            row(act, "Bobby").findViewById(R.id.lyt_parent).performClick();
            Intent chat = shadowOf(act).getNextStartedActivity();
            assertEquals(ActivityChatDetails.class.getName(), chat.getComponent().getClassName());
            assertEquals(bob, chat.getStringExtra("jid"));
            row(act, "Bobby").findViewById(R.id.contactlist_picp).performClick();
            Intent profile = shadowOf(act).getNextStartedActivity();
            assertEquals(PageProfailShow.class.getName(), profile.getComponent().getClassName());
            assertEquals(bob, profile.getStringExtra("jid"));
            AppRegistry.contactList.removeContact(AppRegistry.contactList.getContact(bob)); // not in the list when bob goes
            b.disconnect();
            // The logout's unavailable presence re-adds the removed contact to contactList.
            await(() -> AppRegistry.contactList.getContact(bob) != null);
            assertEquals(6, AppRegistry.contactList.getContact(bob).presenceCode); // offline
            // The row then shows the ofline string.
            await(() -> status(row(act, "Bobby")).equals(act.getString(R.string.ofline)));
        } finally {
            b.disconnect();
            a.disconnect();
        }
    }

    /** The row's "more" popup, item chosen (the popup calls the adapter's menu listener). */
    static void menu(View row, String jid, int action) throws Exception {
        // menuListener is private, so reflection reads it from the static adapter. Renaming the
        // field makes getDeclaredField throw NoSuchFieldException.
        java.lang.reflect.Field f = ContactAdapter.class.getDeclaredField("menuListener");
        f.setAccessible(true);
        ((ContactAdapter.MenuActionListener) f.get(RosterFragment.adapter)).onMenuItemAction(row, AppRegistry.contactList.getContact(jid), action);
    }

    @Test
    public void addsRenamesAndRemovesFriendOnServer() throws Exception {
        String alice = register("aa"), bob = register("ab");
        // Only the local part is typed into the add dialog, and the roster entry is then looked up
        // under the full jid.
        String bobName = bob.substring(0, bob.indexOf('@'));
        XMPPConnection b = login(bob);
        try {
            MelodyService service = signIn(alice);
            FragmentActivity act = friendsTab();
            // Builds and shows the add dialog directly, so the latest alert dialog is the one it
            // created.
            RosterFragment.showAddDialog(act, null);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.userjid)).setText(bobName);
            ((EditText) dialog.findViewById(R.id.username)).setText("Bobby");
            dialog.findViewById(R.id.positive_button).performClick();
            await(() -> service.getRoster(alice).getEntry(bob) != null && row(act, "Bobby") != null);
            assertEquals("Bobby", service.getRoster(alice).getEntry(bob).getName());

            menu(row(act, "Bobby"), bob, R.id.action_edit);
            dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.username)).setText("Robert");
            dialog.findViewById(R.id.positive_button).performClick();
            // The rename must reach the server roster and relabel the row.
            await(() -> "Robert".equals(service.getRoster(alice).getEntry(bob).getName()) && row(act, "Robert") != null);

            menu(row(act, "Robert"), bob, R.id.action_remove);
            // Removal deletes the entry on the server and removes its row.
            await(() -> service.getRoster(alice).getEntry(bob) == null && row(act, "Robert") == null);
        } finally {
            b.disconnect();
        }
    }

    /** Binds the row on its own thread: the row's bind holds at Notifications.awaitSession() until interrupted. */
    static ContactAdapter.ContactViewHolder bindBehindGate(ContactAdapter adapter, FragmentActivity act, int position) throws Exception {
        // The holder is created against a throwaway FrameLayout parent.
        ContactAdapter.ContactViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(act), 0);
        Thread bind = new Thread(() -> {
            try {
                // Any IllegalStateException from the bind on this non-main thread is swallowed, so
                // the thread ends without failing the test.
                adapter.onBindViewHolder(holder, position);
            } catch (IllegalStateException picassoOffMainThread) {
            }
        });
        bind.start();
        // After 300 ms, the thread must be parked in a timed wait, which is where the gate holds
        // it. Interrupting it lets the bind finish.
        Thread.sleep(300);
        assertEquals(Thread.State.TIMED_WAITING, bind.getState());
        bind.interrupt();
        // join waits at most 5 s, and the holder is returned whether or not the thread has ended.
        bind.join(5000);
        return holder;
    }

    @Test
    public void friendRequestsShowAsRowsAndNotificationThenAcceptAndDecline() throws Exception {
        String alice = register("qa"), bob = register("qb"), carol = register("qc");
        XMPPConnection b = login(bob), c = login(carol);
        try {
            MelodyService service = signIn(alice);
            // There are two kinds of request: one account adds the app's user to its roster, and
            // the other sends a bare subscribe presence.
            b.getRoster().createEntry(alice, "Alice", null);
            Presence ask = new Presence(Presence.Type.subscribe);
            ask.setTo(alice);
            c.sendPacket(ask);
            await(() -> AppRegistry.contactList.getContact(bob) != null && AppRegistry.contactList.getContact(carol) != null);
            Contact fromBob = AppRegistry.contactList.getContact(bob), fromCarol = AppRegistry.contactList.getContact(carol);
            // Both requests become contacts of type adfrind, and a notification is expected under
            // id 89.
            assertEquals(Contact.ContactType.adfrind, fromBob.type);
            assertEquals(Contact.ContactType.adfrind, fromCarol.type);
            NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNotNull(shadowOf(nm).getNotification(89));

            FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // A standalone adapter, outside the tab, holds the two request contacts and binds them
            // at positions 0 and 1.
            ContactAdapter adapter = new ContactAdapter(act, new ArrayList<>(Arrays.asList(fromBob, fromCarol)));
            ContactAdapter.ContactViewHolder bobRow = bindBehindGate(adapter, act, 0);
            ContactAdapter.ContactViewHolder carolRow = bindBehindGate(adapter, act, 1);
            // The request row shows the sender's local part as its name.
            assertEquals(bob.substring(0, bob.indexOf('@')), bobRow.nameView.getText().toString());

            // Accepting makes the subscription mutual on the sender's side, turns the contact into
            // a user and clears notification 89.
            bobRow.addButton.performClick();
            await(() -> b.getRoster().getEntry(alice).getType() == org.jivesoftware.smack.packet.RosterPacket.ItemType.both);
            await(() -> AppRegistry.contactList.getContact(bob).type == Contact.ContactType.user);
            assertNull(shadowOf(nm).getNotification(89));

            // The collector is created before the decline so that the unsubscribed presence cannot
            // be missed.
            PacketCollector declined = c.createPacketCollector(p -> p instanceof Presence && ((Presence) p).getType() == Presence.Type.unsubscribed);
            carolRow.deleteButton.performClick();
            assertNotNull(declined.nextResult(5000));
            assertNull(AppRegistry.contactList.getContact(carol));
            assertNull(service.getRoster(alice).getEntry(carol));
        } finally {
            b.disconnect();
            c.disconnect();
        }
    }

    @Test
    public void roomInvitationRowsJoinOrDelete() throws Exception {
        String alice = register("ia"), bob = register("ib");
        // Base-36 nanoTime gives a short unique room name, and the second room is the first plus
        // x.
        String room1 = "ir" + Long.toString(System.nanoTime(), 36), room2 = room1 + "x";
        XMPPConnection b = login(bob);
        try {
            MelodyService service = signIn(alice);
            FragmentActivity act = friendsTab();
            // The inviter creates and unlocks each room, then sends the invitation to the app's
            // account.
            for (String room : new String[]{room1, room2}) {
                MultiUserChat muc = new MultiUserChat(b, room + "@conference.chatserver.example");
                muc.join("bob");
                muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
                muc.invite(alice, "join us");
            }
            // Invitation rows are named by the room's local part, without the conference domain.
            await(() -> row(act, room1) != null && row(act, room2) != null);
            assertTrue(status(row(act, room1)).contains(bob));
            NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNotNull(shadowOf(nm).getNotification(7));

            // addfrind joins the invited room and removes its row, while delfrind on the other row
            // drops the invitation without joining.
            row(act, room1).findViewById(R.id.addfrind).performClick();
            await(() -> row(act, room1) == null);
            await(() -> service.getJoinedRooms(alice).containsKey(room1 + "@conference.chatserver.example"));
            row(act, room2).findViewById(R.id.delfrind).performClick();
            await(() -> row(act, room2) == null);
            assertNull(AppRegistry.contactList.getContact(room2));
            assertFalse(service.getJoinedRooms(alice).containsKey(room2 + "@conference.chatserver.example"));
        } finally {
            b.disconnect();
        }
    }
}
