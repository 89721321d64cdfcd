package org.nornevo.incoming;

import static org.junit.Assert.*;
import static org.nornevo.TestAccounts.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.ReceiptExtension;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.nornevo.android.Chats.ChatEntry;
import org.nornevo.android.Chats.Participant;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.talk.ChatEventListener;
import org.nornevo.chatlist2.Contact;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Receiving: what an incoming message does to the chat, the lists, the notification, and what drops it. */
@RunWith(RobolectricTestRunner.class)
public class IncomingMessageListenerTest {
    /**
     * Connections opened by other(). They are closed after each test so no session outlives it.
     */
    private final List<XMPPConnection> others = new ArrayList<>();
    private ChatEntry muted;
    private Participant blocked;

    /**
     * Mute and block entries live in shared AppRegistry lists. They are removed here, or they
     * would drop messages in later tests.
     */
    @After
    public void close() {
        for (XMPPConnection c : others) c.disconnect();
        if (muted != null) AppRegistry.chatManager.remove(muted);
        if (blocked != null) AppRegistry.chatHistory.remove(blocked);
    }

    private XMPPConnection other(String jid) throws Exception {
        XMPPConnection c = login(jid);
        others.add(c);
        return c;
    }

    private static Message chat(String to, String body) {
        Message m = new Message(to, Message.Type.chat);
        m.setBody(body);
        return m;
    }

    @Test
    public void privateMessageIsCountedNotifiedAcknowledgedAndShownLiveInTheOpenChat() throws Exception {
        String a = register("ia"), b = register("ib");
        signIn(a);
        Application app = device();
        XMPPConnection other = other(b);
        // The collector exists before anything is sent, so the receipt coming back to b cannot
        // arrive unseen.
        PacketCollector inbox = other.createPacketCollector(new PacketTypeFilter(Message.class));
        final List<Bundle> states = new ArrayList<>();
        // Keeps the params of event 5. The typing check below expects the first one to carry
        // "state" and "jid".
        ChatEventListener listener = (id, name, params, item) -> {
            if (id == 5) states.add(params);
        };
        AppRegistry.eventDispatcher.addListener(listener, 77);
        try {
            Message m = chat(a, "hi a");
            // Asks for a delivery receipt. The app must answer with "received" carrying this
            // packet's id.
            m.addExtension(new ReceiptExtension("request", null));
            other.sendPacket(m);
            // Handling is asynchronous, and b's entry only exists once the first message is
            // processed.
            await(() -> AppRegistry.accountStore.find(b) != null);
            Contact entry = AppRegistry.accountStore.find(b);
            assertEquals(1, entry.unreadCount);
            assertEquals("hi a", entry.statusText);
            // Waits up to 10 s for the receipt.
            ReceiptExtension ack = (ReceiptExtension) ((Message) inbox.nextResult(10000)).getExtension(ReceiptExtension.NAMESPACE);
            assertEquals("received", ack.getElementName());
            assertEquals(m.getPacketID(), ack.getId());
            ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
            await(() -> nm.getNotification(0) != null);

            Message typing = new Message(a, Message.Type.chat);
            typing.addExtension(new ChatStateExtension(ChatState.composing));
            other.sendPacket(typing);
            await(() -> !states.isEmpty());
            assertEquals("composing", states.get(0).getString("state"));
            assertEquals(b, states.get(0).getString("jid"));

            // Opening the chat with b must zero the unread count and cancel notification 0.
            ActivityChatDetails open = Robolectric.buildActivity(ActivityChatDetails.class,
                    new android.content.Intent(app, ActivityChatDetails.class).putExtra("jid", b)).setup().get();
            assertEquals(0, entry.unreadCount);
            assertNull(nm.getNotification(0));
            ListView list = (ListView) open.findViewById(R.id.chat_messages);
            // While the chat is open, new messages add rows but leave unread at 0.
            other.sendPacket(chat(a, "second"));
            // "hi a" plus "second" gives two rows.
            await(() -> list.getAdapter().getCount() == 2);
            assertEquals(0, AppRegistry.accountStore.find(b).unreadCount);
            Message odd = chat(a, "third");
            // This extension uses the chat-state namespace with a name that ChatState does not
            // define, alongside a body.
            odd.addExtension(new org.jivesoftware.smack.packet.DefaultPacketExtension("typing", "http://jabber.org/protocol/chatstates"));
            other.sendPacket(odd);
            await(() -> list.getAdapter().getCount() == 3); // a chat state with no such name does not drop the message
        } finally {
            AppRegistry.eventDispatcher.removeListener(listener);
        }
    }

    @Test
    public void mutedSenderIsDroppedButAMutedNameDoesNotMuteEveryRoomOccupant() throws Exception {
        String a = register("ma"), b = register("mb");
        MelodyService service = signIn(a);
        muted = new ChatEntry();
        muted.jid = b;
        AppRegistry.chatManager.add(muted);
        other(b).sendPacket(chat(a, "muted text"));
        // processPacket is fed directly, so a room sender can be faked without a server room.
        IncomingMessageListener listener = new IncomingMessageListener(service, service.getConnection(a), a);
        Message fromRoom = chat(a, "from a room occupant");
        // nanoTime gives a room name no earlier run has used.
        fromRoom.setFrom("r" + System.nanoTime() + "@conference.chatserver.example/nick");
        listener.processPacket(fromRoom);
        // The room's entry is keyed by the bare room address, without the nick.
        String room = org.jivesoftware.smack.util.StringUtils.parseBareAddress(fromRoom.getFrom());
        // The room entry is awaited first, so b's earlier message has had time to arrive before
        // its absence is checked.
        await(() -> AppRegistry.accountStore.find(room) != null);
        assertNull(AppRegistry.accountStore.find(b));
    }

    @Test
    public void joinedRoomOccupantsPrivateMessageCountsOnItsOwnChat() throws Exception {
        String a = register("oa");
        MelodyService service = signIn(a);
        String room = "r" + System.nanoTime() + "@conference.chatserver.example";
        service.joinRoom(a, room, "anick", "");
        await(() -> service.getJoinedRooms(a).containsKey(room));
        Message whisper = chat(a, "just to you");
        whisper.setFrom(room + "/nick");
        // The whisper comes from room/nick as type chat, not groupchat.
        new IncomingMessageListener(service, service.getConnection(a), a).processPacket(whisper);
        await(() -> AppRegistry.accountStore.find(room + "/nick") != null);
        assertEquals(1, AppRegistry.accountStore.find(room + "/nick").unreadCount);
        // The whisper counts under room/nick, so the room's own count stays 0.
        assertEquals(0, service.getUnreadCount(room, 0));
    }

    private static Message roomMessage(String to, String from, String body) {
        Message m = new Message(to, Message.Type.groupchat);
        m.setBody(body);
        m.setFrom(from);
        return m;
    }

    @Test
    public void blockedOccupantIsDroppedInRooms() throws Exception {
        String a = register("ba");
        MelodyService service = signIn(a);
        blocked = new Participant();
        blocked.jid = "troll" + System.nanoTime();
        AppRegistry.chatHistory.add(blocked);
        String room = "r" + System.nanoTime() + "@conference.chatserver.example";
        IncomingMessageListener listener = new IncomingMessageListener(service, service.getConnection(a), a);
        // The occupant's nickname equals the blocked jid, so this one must be dropped.
        listener.processPacket(roomMessage(a, room + "/" + blocked.jid, "spam"));
        listener.processPacket(roomMessage(a, room + "/friend", "welcome"));
        await(() -> AppRegistry.accountStore.find(room) != null);
        // Only "welcome" shows, and history holds one line. So "spam" was dropped, not just
        // overwritten.
        assertEquals("welcome", AppRegistry.accountStore.find(room).statusText);
        assertEquals(1, service.getMessages(service.chatMessages, room).size());
    }

    @Test
    public void privateMessagesOffRepliesAndLockPrivateDropsWithItsNotice() throws Exception {
        // c is never registered, so only the app's own reply can be seen being sent.
        String a = register("pa"), b = register("pb"), c = "\u0628\u0644" + System.nanoTime() + "@" + config.ServerConfig.domain;
        MelodyService service = signIn(a);
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device());
        // The sending listener runs on the connection's thread while the test reads the list.
        final List<Message> sent = new java.util.concurrent.CopyOnWriteArrayList<>();
        service.getConnection(a).addPacketSendingListener(p -> {
            if (!config.ServerConfig.systemJid.equals(p.getTo())) sent.add((Message) p); // not the sign-in's points query
        }, new PacketTypeFilter(Message.class));
        prefs.edit().putBoolean("lock_private", true).commit();
        Message locked = chat(a, "locked out");
        locked.setFrom(c + "/phone");
        new IncomingMessageListener(service, service.getConnection(a), a).processPacket(locked);
        await(() -> !sent.isEmpty());
        Message notice = sent.get(0);
        // The notice goes to the bare jid; the "/phone" resource is not kept.
        assertEquals(c, notice.getTo());
        assertTrue(notice.getBody().length() > 0);
        assertNull(AppRegistry.accountStore.find(c));

        // With lock_private off, nutmsgz alone must answer b with the same notice and store
        // nothing.
        prefs.edit().putBoolean("lock_private", false).putBoolean("nutmsgz", true).commit();
        XMPPConnection other = other(b);
        // Created before b sends, so the automatic reply is not missed.
        PacketCollector inbox = other.createPacketCollector(new PacketTypeFilter(Message.class));
        other.sendPacket(chat(a, "anyone there"));
        Message reply = (Message) inbox.nextResult(10000);
        assertEquals(notice.getBody(), reply.getBody());
        assertNull(AppRegistry.accountStore.find(b));
        assertTrue(service.getMessages(service.chatMessages, b).isEmpty());
    }
}
