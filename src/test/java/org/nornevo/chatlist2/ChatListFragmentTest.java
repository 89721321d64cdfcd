/*
 * Runs both chat-list tabs side by side in one host activity, against a live chat server and a
 * seeded message store. Rows inserted through the provider and a room message saved through chat
 * history decide which tab lists each chat. The main test then follows a live incoming message,
 * opens a chat, and joins a room after a refused first try. It also archives and deletes through
 * each row's long-press sheet. The helpers find a contact's row index and click sheet menu items
 * by id.
 */
package org.nornevo.chatlist2;

import static org.junit.Assert.*;
import static org.nornevo.TestAccounts.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.nornevo.android.Chats.ChatDetailsInfo;
import org.nornevo.android.Chats.ChatIdFactory;
import org.nornevo.android.dbsqlitfor.MelodyProvider;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.chatui.ChatHistory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The private-chats tab (this package) and the public-chats tab (chatlist). */
@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {

    /**
     * Returns the first index whose item is a Contact with this jid, or -1. Items of other types
     * are skipped, so the index can be passed straight to performItemClick.
     */
    static int position(ListView list, String jid) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Contact && ((Contact) item).jid.equals(jid)) return i;
        }
        return -1;
    }

    /**
     * Does a depth-first search of a view tree for the first AbsListView and returns null if none
     * is found. The sheet's list sits somewhere under the dialog's decor view.
     */
    static AbsListView sheetList(View v) {
        if (v instanceof AbsListView) return (AbsListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AbsListView found = sheetList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Clicks the entry in the latest dialog's list whose MenuItem id matches, and fails the test
     * if none does. Every adapter item is cast to MenuItem, so any other item type throws
     * ClassCastException.
     */
    static void pick(int itemId) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        AbsListView items = sheetList(sheet.getWindow().getDecorView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                return;
            }
        }
        fail("no sheet item " + itemId);
    }

    @Test
    public void tabsSplitPrivateAndRoomChatsRefreshLiveOpenJoinArchiveAndDelete() throws Exception {
        String a = register("la"), b = register("lb");
        MelodyService service = signIn(a);
        Application app = device();
        // One ContentValues is reused for both inserts. Every key is set again for the second row,
        // which adds only cot.
        ContentValues row = new ContentValues();
        row.put("id", "0");
        row.put("type", "msg");
        row.put("jid", b);
        row.put("stamp", ChatIdFactory.newStamp());
        row.put("body", "fish &amp; chips"); // an escaped ampersand, shown unescaped in the archive
        row.put("me", "false");
        row.put("ismuc", "false");
        row.put("received", "none");
        app.getContentResolver().insert(MelodyProvider.MESSAGES_URI, row);
        row.put("id", "1");
        row.put("type", "msg");
        row.put("jid", b);
        row.put("stamp", ChatIdFactory.newStamp());
        row.put("body", "stored text");
        row.put("me", "false");
        row.put("ismuc", "false");
        row.put("received", "none");
        // The second row carries cot 2, which the test expects to become the chat's unread count,
        // while this row's body becomes the status text.
        row.put("cot", 2);
        app.getContentResolver().insert(MelodyProvider.MESSAGES_URI, row);
        String room = "r" + System.nanoTime() + "@conference.chatserver.example";
        org.nornevo.contacts.Contact roomContact = new org.nornevo.contacts.Contact();
        roomContact.jid = room;
        // A message saved under a room jid gives the public tab a room entry to list.
        ChatHistory.saveMessage(new ChatDetailsInfo("5", ChatIdFactory.newStamp(), roomContact, "room text", false, "msg",
                ChatDetailsInfo.MessageType.none, false, true, null, null, "x", null, 0));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ChatListFragment privateTab = new ChatListFragment();
        org.nornevo.chatlist.ChatListFragment publicTab = new org.nornevo.chatlist.ChatListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, privateTab)
                .add(android.R.id.content, publicTab).commitNow();
        ListView privateList = list(privateTab), publicList = list(publicTab);
        privateTab.onRefresh();
        await(() -> position(privateList, b) >= 0);
        Contact chat = AppRegistry.accountStore.find(b);
        assertEquals(2, chat.unreadCount);
        assertEquals("stored text", chat.statusText);
        // Each chat must appear on one tab only: the room never in the private list, and the
        // contact never in the public one.
        assertEquals(-1, position(privateList, room));
        assertTrue(position(publicList, room) >= 0);
        assertEquals(-1, position(publicList, b));

        XMPPConnection other = login(b);
        try {
            Message m = new Message(a, Message.Type.chat);
            m.setBody("live text");
            other.sendPacket(m);
            // The row's status text switches to the live message while the tab stays open.
            await(() -> "live text".equals(((Contact) privateList.getItemAtPosition(position(privateList, b))).statusText));
        } finally {
            other.disconnect();
        }

        privateList.performItemClick(null, position(privateList, b), 0);
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(ActivityChatDetails.class.getName(), opened.getComponent().getClassName());
        assertEquals(b, opened.getStringExtra("jid"));

        XMPPConnection holder = login(b);
        MultiUserChat taken = new MultiUserChat(holder, room);
        // A second session holds the room under the first account's local part as nickname. The
        // app's join of that room is therefore refused, and the control turns to "Re-enter".
        taken.join(a.substring(0, a.indexOf('@')));
        // Submitting an empty configuration form unlocks the new room so that others can try to
        // enter it.
        taken.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
        publicList.performItemClick(null, position(publicList, room), 0);
        idle(100);
        View join = host.getWindow().getDecorView().findViewWithTag("good_tag_name");
        // Tapping a room row shows the join control rather than opening the room.
        assertNull(shadowOf(host).getNextStartedActivity());
        join.performClick();
        await(() -> host.getWindow().getDecorView().findViewWithTag("good_tag_name") instanceof TextView
                && "Re-enter".equals(((TextView) host.getWindow().getDecorView().findViewWithTag("good_tag_name")).getText().toString()));
        View retry = host.getWindow().getDecorView().findViewWithTag("good_tag_name");
        assertFalse(service.getJoinedRooms(a).containsKey(room));
        // Leaving frees the nickname, so the retry joins and only then opens the room.
        holder.disconnect();
        retry.performClick();
        await(() -> service.getJoinedRooms(a).containsKey(room));
        // peek waits without consuming the intent, so the get on the next line still returns it.
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertEquals(room, shadowOf(host).getNextStartedActivity().getStringExtra("jid"));

        privateList.getOnItemLongClickListener().onItemLongClick(privateList, null, position(privateList, b), 0);
        pick(R.id.archiv);
        // The archive file sits in a folder named from today's day and month (dd_MM) under
        // archiveDir, and the file is named by the contact's chat key.
        File archive = new File(config.ServerConfig.archiveDir + new SimpleDateFormat("dd_MM/").format(new Date())
                + ChatListFragment.toChatKey(b) + ".txt");
        await(archive::exists);
        assertTrue(new String(java.nio.file.Files.readAllBytes(archive.toPath()), "UTF-8").contains("fish & chips"));
        privateList.getOnItemLongClickListener().onItemLongClick(privateList, null, position(privateList, b), 0);
        pick(R.id.delusers);
        // After 200 ms of idle, the contact is gone from accountStore and from the list. Its
        // stored message rows are awaited separately.
        idle(200);
        assertNull(AppRegistry.accountStore.find(b));
        assertEquals(-1, position(privateList, b));
        await(() -> org.nornevo.android.Chats.ChatScreenTest.rows(app, "jid = ?", b) == 0);
        publicList.getOnItemLongClickListener().onItemLongClick(publicList, null, position(publicList, room), 0);
        pick(R.id.delusers);
        // Deleting a room both removes it from the service's joined-room map and drops its
        // MultiUserChat.
        await(() -> !service.getJoinedRooms(a).containsKey(room) && service.getMultiUserChats(a).get(room) == null);
    }

    /** Joining a room from the public tab with no connection opens no chat and offers to reconnect. */
    @Test
    public void joiningWithoutAConnectionOffersToReconnect() throws Exception {
        signIn(register("lj"));
        String room = "nc" + System.nanoTime() + "@conference.chatserver.example";
        org.nornevo.contacts.Contact roomContact = new org.nornevo.contacts.Contact();
        roomContact.jid = room;
        ChatHistory.saveMessage(new ChatDetailsInfo("5", ChatIdFactory.newStamp(), roomContact, "room text", false, "msg",
                ChatDetailsInfo.MessageType.none, false, true, null, null, "x", null, 0));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        org.nornevo.chatlist.ChatListFragment publicTab = new org.nornevo.chatlist.ChatListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, publicTab).commitNow();
        ListView publicList = list(publicTab);
        await(() -> position(publicList, room) >= 0);
        // The connection is dropped only after the row is listed, so the tap reaches the join path
        // offline.
        MelodyService.getInstance().disconnect();
        publicList.performItemClick(null, position(publicList, room), 0);
        idle(100);
        host.getWindow().getDecorView().findViewWithTag("good_tag_name").performClick();
        String reconnect = host.getString(R.string.Contacttheprogram);
        // The join control's text changes to the Contacttheprogram string instead of the room
        // being started.
        await(() -> host.getWindow().getDecorView().findViewWithTag("good_tag_name") instanceof TextView
                && reconnect.equals(((TextView) host.getWindow().getDecorView().findViewWithTag("good_tag_name")).getText().toString()));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    private static ListView list(Fragment tab) {
        return (ListView) tab.getView().findViewById(R.id.users_chats);
    }
}
