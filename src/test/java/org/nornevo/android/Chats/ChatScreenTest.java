package org.nornevo.android.Chats;

import static org.junit.Assert.*;
import static org.nornevo.TestAccounts.*;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.chatlist2.ChatListFragment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import static org.robolectric.Shadows.shadowOf;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.ReceiptExtension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.android.dbsqlitfor.MelodyProvider;
import org.nornevo.android.kmal.MelodyService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The chat screen: the conversation so far, sending, and the delivery receipt. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    /**
     * Only "jid" is passed, no "account", so the screen works out the account for itself.
     */
    public static ActivityController<ActivityChatDetails> open(Application app, String jid) {
        return Robolectric.buildActivity(ActivityChatDetails.class,
                new Intent(app, ActivityChatDetails.class).putExtra("jid", jid)).setup();
    }

    /**
     * Counts stored message rows that match the selection; the cursor is closed before returning.
     */
    public static int rows(Application app, String where, String... args) {
        Cursor c = app.getContentResolver().query(MelodyProvider.MESSAGES_URI, null, where, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void privateChatShowsStoredHistoryOnceSendsAndTakesTheReceipt() throws Exception {
        String a = register("ca"), b = register("cb");
        MelodyService service = signIn(a);
        Application app = device();
        storeIncoming(app, b, "earlier");
        XMPPConnection other = login(b);
        try {
            PacketCollector inbox = other.createPacketCollector(new PacketTypeFilter(Message.class));
            // A first screen is opened and fully destroyed before the second one. The stored
            // message must then show exactly once, not once per opening.
            open(app, b).pause().stop().destroy();
            ActivityChatDetails chat = open(app, b).get();
            ListView list = (ListView) chat.findViewById(R.id.chat_messages);
            assertEquals(1, list.getAdapter().getCount());
            assertEquals("earlier", ((ChatDetailsInfo) list.getAdapter().getItem(0)).getBody());
            assertNotNull(chat.findViewById(R.id.chat_navigation));

            ((EditText) chat.findViewById(R.id.chat_input)).setText("hello b");
            chat.findViewById(R.id.chat_send).performClick();
            Message got = (Message) inbox.nextResult(10000);
            assertEquals("hello b", got.getBody());
            // The sent message asks for a receipt; that request is what the other side answers
            // below.
            assertNotNull(got.getExtension(ReceiptExtension.NAMESPACE));
            assertEquals(2, list.getAdapter().getCount());
            assertEquals(1, rows(app, "jid = ? AND me = 'true' AND body = 'hello b'", b));

            Message receipt = new Message(a, Message.Type.chat);
            // The receipt names the sent packet's id; this is how the app finds the row it
            // confirms.
            receipt.addExtension(new ReceiptExtension("received", got.getPacketID()));
            other.sendPacket(receipt);
            final ChatDetailsInfo sent = (ChatDetailsInfo) list.getAdapter().getItem(1);
            // Both the shown item and the stored row must move to stlam.
            await(() -> sent.getType() == ChatDetailsInfo.MessageType.stlam);
            await(() -> rows(app, "jid = ? AND received = 'stlam'", b) == 1);
        } finally {
            other.disconnect();
        }
    }

    static void storeIncoming(Application app, String jid, String body) {
        ContentValues row = new ContentValues();
        // An incoming row: me is "false", received is "none", and the stamp comes from
        // ChatIdFactory, as the screen reads it back.
        row.put("id", "7");
        row.put("type", "msg");
        row.put("jid", jid);
        row.put("stamp", ChatIdFactory.newStamp());
        row.put("body", body);
        row.put("me", "false");
        row.put("ismuc", "false");
        row.put("received", "none");
        app.getContentResolver().insert(MelodyProvider.MESSAGES_URI, row);
    }

    /**
     * Gives -1 when no row has that body.
     */
    static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((ChatDetailsInfo) list.getAdapter().getItem(i)).getBody())) return i;
        }
        return -1;
    }

    static void choose(ListView list, int row, int item) {
        // An unlaid-out row has no child view, so the list itself stands in as the popup's anchor.
        View anchor = list.getChildAt(row) != null ? list.getChildAt(row) : list;
        // Item positions as the tests use them: 0 quotes the sender and body, 1 copies the body,
        // and 2, in a room, inserts the sender's nick.
        list.getOnItemLongClickListener().onItemLongClick(list, anchor, row, row);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
    }

    public static void drawer(Activity chat, int id) {
        ListView nav = (ListView) chat.findViewById(R.id.chat_navigation);
        for (int i = 0; i < nav.getAdapter().getCount(); i++) {
            // Drawer items are matched by id, not position. A missing id fails the test.
            if (nav.getAdapter().getItemId(i) == id) {
                nav.performItemClick(null, i, id);
                idle(100);
                return;
            }
        }
        fail("no drawer item " + id);
    }

    /**
     * Depth-first search; the view itself is checked first and the first match wins. Gives null
     * when there is none.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void roomChatReceivesSendsEchoMarksDeliveredRepliesAndChangesNick() throws Exception {
        String a = register("ra"), b = register("rb");
        MelodyService service = signIn(a);
        Application app = device();
        XMPPConnection other = login(b);
        try {
            String room = "r" + System.nanoTime() + "@conference.chatserver.example";
            MultiUserChat owner = new MultiUserChat(other, room);
            owner.join("bnick");
            // Submitting the form completes the new room's setup before the app joins it.
            owner.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
            service.joinRoom(a, room, "anick", "");
            await(() -> service.getJoinedRooms(a).containsKey(room));
            ActivityChatDetails chat = open(app, room).get();
            ListView list = (ListView) chat.findViewById(R.id.chat_messages);
            owner.sendMessage("hello room");
            await(() -> row(list, "hello room") >= 0);
            assertEquals(org.nornevo.chatlist2.Contact.ContactType.room, AppRegistry.accountStore.find(room).type);

            EditText input = (EditText) chat.findViewById(R.id.chat_input);
            input.setText("a");
            // The cursor sits after "a", so the nick goes in there: "a" + " bnick:\n".
            input.setSelection(1);
            choose(list, row(list, "hello room"), 2);
            assertEquals("a bnick:\n", input.getText().toString());
            input.setText("hi all");
            chat.findViewById(R.id.chat_send).performClick();
            Message echo;
            // The owner also hears other room traffic; messages are skipped until the one with
            // this body.
            do {
                echo = owner.nextMessage(10000);
            } while (!"hi all".equals(echo.getBody()));
            // The room sends the message back from this account's nick, and that echo marks the
            // sent row.
            assertEquals(room + "/anick", echo.getFrom());
            final ChatDetailsInfo sent = (ChatDetailsInfo) list.getAdapter().getItem(row(list, "hi all"));
            await(() -> sent.getType() == ChatDetailsInfo.MessageType.stlam);
            // Room messages are not stored as provider rows under the room's jid.
            assertEquals(0, rows(app, "jid = ?", room));

            drawer(chat, R.id.namemawrs);
            Dialog nick = ShadowDialog.getLatestDialog();
            find(nick.getWindow().getDecorView(), EditText.class).setText("anick2");
            ((android.app.AlertDialog) nick).getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle(100);
            await(() -> "anick2".equals(service.getMultiUserChats(a).get(room).getNickname()));
            // The static nickname on the screen follows the change as well.
            await(() -> "anick2".equals(ActivityChatDetails.nickname));
        } finally {
            other.disconnect();
        }
    }

    @Test
    public void messageMenuAndDrawerItemsDoWhatTheySay() throws Exception {
        String a = register("da"), b = register("db");
        MelodyService service = signIn(a);
        Application app = device();
        storeIncoming(app, b, "earlier");
        ActivityChatDetails chat = open(app, b).get();
        ListView list = (ListView) chat.findViewById(R.id.chat_messages);
        EditText input = (EditText) chat.findViewById(R.id.chat_input);
        choose(list, 0, 0);
        // Quoting in a private chat uses the jid's local part: "localpart: earlier" plus a
        // newline.
        assertEquals(b.substring(0, b.indexOf('@')) + ": earlier\n", input.getText().toString());
        choose(list, 0, 1);
        assertEquals("earlier", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        // hide_sub toggles the pref each time, and turning it on also hides the effects overlay.
        drawer(chat, R.id.hide_sub);
        assertTrue(app.getSharedPreferences("webview_prefs", Context.MODE_PRIVATE).getBoolean("isWebviewDisabled", false));
        assertEquals(View.GONE, chat.findViewById(R.id.webview_notification).getVisibility());
        drawer(chat, R.id.hide_sub);
        assertFalse(app.getSharedPreferences("webview_prefs", Context.MODE_PRIVATE).getBoolean("isWebviewDisabled", true));

        drawer(chat, R.id.imgnew);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The picker is a chooser wrapping GET_CONTENT in EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pics/1")));
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // "@" is the stored value for no chat background; the negative button sets it back.
        assertEquals("content://pics/1", prefs.getString("imgchatx", "@"));
        drawer(chat, R.id.imgnew);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals("@", prefs.getString("imgchatx", ""));

        drawer(chat, R.id.text_with_badge_item_4);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        drawer(chat, R.id.text_with_badge_item_51);
        // The archive file sits in a day_month folder under archiveDir, named by the chat key with
        // ".txt".
        File archive = new File(config.ServerConfig.archiveDir + new SimpleDateFormat("dd_MM/").format(new Date())
                + ChatListFragment.toChatKey(b) + ".txt");
        await(archive::exists);
        await(() -> chat.findViewById(android.support.design.R.id.snackbar_action) != null);
        // The snackbar's action deletes the archive just written.
        chat.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertFalse(archive.exists());

        // item_513 reopens the chat with the same jid and an empty list. The stored row survives,
        // since the chat opened afterwards shows it again.
        drawer(chat, R.id.text_with_badge_item_513);
        Intent reopened = shadowOf(chat).getNextStartedActivity();
        assertEquals(b, reopened.getStringExtra("jid"));
        ActivityChatDetails cleared = Robolectric.buildActivity(ActivityChatDetails.class, reopened).setup().get();
        assertEquals(0, ((ListView) cleared.findViewById(R.id.chat_messages)).getAdapter().getCount());
        // item_6 finishes the screen and drops the chat from the service's in-memory messages.
        drawer(cleared, R.id.text_with_badge_item_6);
        assertTrue(cleared.isFinishing());
        assertFalse(service.chatMessages.containsKey(b));
        ActivityChatDetails again = open(app, b).get();
        assertEquals(1, ((ListView) again.findViewById(R.id.chat_messages)).getAdapter().getCount());

        String c = register("dc");
        XMPPConnection other = login(c);
        try {
            Message m = new Message(a, Message.Type.chat);
            m.setBody("unread one");
            other.sendPacket(m);
            // A third user's message gives that contact an unread count, which puts it in the
            // unread dialog.
            await(() -> AppRegistry.accountStore.find(c) != null && AppRegistry.accountStore.find(c).unreadCount > 0);
        } finally {
            other.disconnect();
        }
        drawer(again, R.id.text_with_badge_item_11);
        ListView unread = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, unread.getAdapter().getCount());
        // Choosing an unread chat opens it and finishes the current screen.
        unread.performItemClick(null, 0, 0);
        assertEquals(c, shadowOf(again).getNextStartedActivity().getStringExtra("jid"));
        assertTrue(again.isFinishing());
    }
}
