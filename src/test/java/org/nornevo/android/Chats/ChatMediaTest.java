/*
 * Drives the room chat screen under Robolectric against a live chat server. openRoom joins a
 * second plain client to a fresh room as "host" and signs the app in as "me", then builds the chat
 * activity. The video test exchanges groupchat signals whose thread carries the command and whose
 * "file" property carries a nickname. awaitThread reads the app's replies through a packet
 * collector on the host's connection. The media test posts a link and a video message from the
 * host, clicks their rows with clickRow, and checks the in-chat player and the started player
 * activity.
 */
package org.nornevo.android.Chats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.TestAccounts;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.kmal.jitsi;
import org.nornevo.playvid;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Media in a room's chat: video-call requests, YouTube links and video messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    /**
     * Connections opened by openRoom; close disconnects each one after every test, so a failed
     * assertion still leaves no extra session signed in.
     */
    private final List<XMPPConnection> others = new ArrayList<>();
    /**
     * The nanosecond suffix gives each test instance its own room name, so occupants and history
     * from an earlier run are never seen.
     */
    String room = "media" + System.nanoTime() + "@conference.chatserver.example";

    @After
    public void close() {
        for (XMPPConnection c : others) c.disconnect();
    }

    /** The app signed in and in the room as "me", a second user in it as "host"; the room's chat open. */
    ActivityChatDetails openRoom(MultiUserChat[] host) throws Exception {
        // Order matters: the host joins before the app does, so it is already an occupant when the
        // chat opens. host[0] is filled through the array because the method already returns the
        // activity.
        String me = TestAccounts.register("cmme");
        XMPPConnection other = TestAccounts.login(TestAccounts.register("cmho"));
        others.add(other);
        host[0] = new MultiUserChat(other, room);
        host[0].join("host");
        MelodyService service = TestAccounts.signIn(me);
        service.joinRoom(me, room, "me", null);
        // Waits until the service lists the room as joined, so the activity is built only once the
        // join has completed.
        TestAccounts.await(() -> service.getJoinedRooms(me).containsKey(room));
        Intent open = new Intent().putExtra("jid", room).putExtra("account", me);
        return Robolectric.buildActivity(ActivityChatDetails.class, open).setup().get();
    }

    /**
     * Builds a control message with an empty body and the command in the thread field. When file
     * is non-null it also sets a nickname in the "file" property; with null that property is left
     * unset.
     */
    static Message signal(String room, String thread, String file) {
        Message m = new Message(room, Message.Type.groupchat);
        m.setBody("");
        m.setThread(thread);
        if (file != null) m.setProperty("file", file);
        return m;
    }

    @Test
    public void videoRequestIsRefusedAndAnAcceptedOneOpensTheCall() throws Exception {
        MultiUserChat[] host = new MultiUserChat[1];
        ActivityChatDetails chat = openRoom(host);
        // Created before any request is sent, so the app's replies are queued from the start and
        // none is lost before awaitThread reads them. It filters only by type, so awaitThread has
        // to skip unrelated messages.
        PacketCollector heard = others.get(0).createPacketCollector(new PacketTypeFilter(Message.class));
        ListView requests = chat.findViewById(R.id.chat_video_requests);

        // the host asks to join the video: a row with accept / refuse; refusing sends noopenvideo
        host[0].sendMessage(signal(room, "joinvedio", null));
        // The request list must become visible with exactly one row, whose display name is the
        // requester's nickname.
        TestAccounts.await(() -> requests.getVisibility() == View.VISIBLE && requests.getChildCount() == 1);
        View row = requests.getChildAt(0);
        assertEquals("host", ((TextView) row.findViewById(R.id.search_friends_displayname)).getText().toString());
        row.findViewById(R.id.no).performClick();
        TestAccounts.await(() -> requests.getVisibility() == View.GONE);
        Message refusal = awaitThread(heard, "noopenvideo");
        // The refusal goes back with the requester's nickname, here "host", in its file property.
        assertEquals("host", refusal.getProperty("file"));
        // A second request after the refusal must again give exactly one row, so the refused row
        // was removed, not kept.
        host[0].sendMessage(signal(room, "joinvedio", null));
        TestAccounts.await(() -> requests.getVisibility() == View.VISIBLE && requests.getChildCount() == 1);
        requests.getChildAt(0).findViewById(R.id.ok).performClick();
        assertEquals("host", awaitThread(heard, "okopenvideo").getProperty("file"));
        TestAccounts.await(() -> requests.getVisibility() == View.GONE);

        // this user asks; the host accepts: the call opens for this room as this user
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.chat_video));
        // Choosing the video menu item must send a joinvedio request the host can see. The host
        // then replies okopenvideo naming "me", and that reply is what starts the call screen.
        awaitThread(heard, "joinvedio");
        host[0].sendMessage(signal(room, "okopenvideo", "me"));
        TestAccounts.await(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent call = shadowOf(chat).getNextStartedActivity();
        assertEquals(jitsi.class.getName(), call.getComponent().getClassName());
        String local = room.substring(0, room.indexOf('@'));
        assertEquals(local, call.getStringExtra("roomId"));
        assertEquals("me", call.getStringExtra("jid"));
        jitsi screen = Robolectric.buildActivity(jitsi.class, call).setup().get();
        android.view.ViewGroup shown = (android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The call screen's first text starts with the room id, the meeting base address and the
        // nickname, each on its own line.
        assertTrue(((TextView) shown.getChildAt(0)).getText().toString().startsWith(local + "\nhttps://meet.jit.si/\nme"));
    }

    /** Clicks the chat's first message row of that kind, once it has arrived. */
    static void clickRow(ActivityChatDetails chat, String kind) {
        // Polls the adapter until a row of that kind exists, because messages arrive
        // asynchronously. performItemClick is given the row index as both position and id.
        ListView list = chat.findViewById(R.id.chat_messages);
        TestAccounts.await(() -> {
            for (int i = 0; i < chat.messageAdapter.getCount(); i++) {
                if (kind.equals(chat.messageAdapter.getItem(i).getKind())) {
                    list.performItemClick(null, i, i);
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void youTubeLinkPlaysInTheChatAndAVideoMessageInThePlayerScreen() throws Exception {
        MultiUserChat[] host = new MultiUserChat[1];
        ActivityChatDetails chat = openRoom(host);
        Message link = new Message(room, Message.Type.groupchat);
        link.setBody("watch https://youtu.be/abcDEF123/ now");
        host[0].sendMessage(link);
        clickRow(chat, "youtube");
        View player = chat.findViewById(R.id.chat_youtube);
        assertEquals(View.VISIBLE, player.getVisibility());
        // Lets the player's queued work run for 100 ms before its text is read.
        TestAccounts.idle(100);
        // The id is the path segment after youtu.be, without the trailing slash or the surrounding
        // words of the body.
        assertEquals("\u25B6 abcDEF123 @ 0s", ((TextView) ((android.view.ViewGroup) player).getChildAt(0)).getText().toString());

        Message video = new Message(room, Message.Type.groupchat);
        video.setBody("clip");
        video.setProperty("filetype", "video");
        video.setProperty("file", "/sdcard/clip.mp4");
        host[0].sendMessage(video);
        clickRow(chat, "video");
        // A video row starts the player activity directly, and the started intent carries the path
        // the host sent.
        Intent play = shadowOf(chat).getNextStartedActivity();
        assertEquals(playvid.class.getName(), play.getComponent().getClassName());
        playvid screen = Robolectric.buildActivity(playvid.class, play).setup().get();
        org.robolectric.shadows.ShadowVideoView shown = shadowOf((android.widget.VideoView) screen.findViewById(R.id.vidview));
        assertEquals("/sdcard/clip.mp4", shown.getVideoPath());
        // The player must be in the started state, not merely loaded, once the screen is set up.
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shown.getCurrentVideoState());
    }

    /**
     * Polls in 200 ms steps for up to 10 s, dropping messages with another thread, and fails
     * naming the missing thread. Dropped messages are gone from the collector, so a later call
     * cannot see them.
     */
    static Message awaitThread(PacketCollector c, String thread) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Message m = (Message) c.nextResult(200);
            if (m != null && thread.equals(m.getThread())) return m;
        }
        throw new AssertionError("no " + thread);
    }
}
