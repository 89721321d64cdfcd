/*
 * Robolectric tests of VIP handling, with the SystemJid test helper acting as the system JID. The
 * local signIn resets the helper and the last reply body, then waits for the app's own VIP query
 * to be answered. Because of that wait, later checks of IncomingMessageListener.tmyzBody only see
 * replies that the test itself caused. One test opens a VIP's profile and expects its page both at
 * start and after a pause and resume. The other test expects a "vip" push to raise event 31 and a
 * room's distinction nick to raise event 8.
 */
package org.nornevo.android.MemberAdapter.profail;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.SystemJid;
import org.nornevo.TestAccounts;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.talk.ChatEventListener;
import org.nornevo.incoming.IncomingMessageListener;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VipTest {

    /**
     * The sentinel "x" is overwritten when the reply to the app's query arrives, which is what the
     * await detects. The 300 ms pause leaves a margin after that reply before the test goes on.
     */
    private static MelodyService signIn(String jid) throws Exception {
        SystemJid.connect();
        IncomingMessageListener.tmyzBody = "x";
        org.nornevo.android.kmal.MelodyService.getInstance().disconnect(); // earlier tests' users stay signed in otherwise
        MelodyService service = TestAccounts.signIn(jid);
        // the app asks about its own VIP state after the balance comes; a user with none gets "tmez" alone
        TestAccounts.await(() -> IncomingMessageListener.tmyzBody.isEmpty());
        Thread.sleep(300);
        return service;
    }

    /** A VIP's profile asks the system JID ("tmez") and shows the VIP name and page (sparkle). */
    @Test
    public void vipProfileSparkles() throws Exception {
        String vip = TestAccounts.register("vip");
        // The account is registered as VIP by its local part, before '@', together with the HTML
        // page the profile must show.
        SystemJid.vip(vip.substring(0, vip.indexOf('@')), "<b>star</b>");
        signIn(TestAccounts.register("fan"));
        org.robolectric.android.controller.ActivityController<PageProfailShow> page =
                Robolectric.buildActivity(PageProfailShow.class, new Intent().putExtra("jid", vip)).setup();
        PageProfailShow profile = page.get();
        TestAccounts.await(() -> profile.findViewById(R.id.webkmal).getVisibility() == View.VISIBLE);
        // The page body and the name shown must both come from the reply to the profile's query.
        assertEquals("<b>star</b>", IncomingMessageListener.tmyzBody);
        assertEquals(IncomingMessageListener.tmyz_name, ((TextView) profile.findViewById(R.id.altmez)).getText().toString());

        page.pause().resume(); // left briefly and back: the page still hears the system JID
        // Hiding the web view first means the await passes only if the push made after resume
        // makes it visible again.
        profile.findViewById(R.id.webkmal).setVisibility(View.GONE);
        SystemJid.push(MelodyService.currentAccount, null, "tmez<i>again</i>");
        TestAccounts.await(() -> profile.findViewById(R.id.webkmal).getVisibility() == View.VISIBLE);
    }

    /** A "vip" push from the system JID becomes the VIP marquee (event 31); the room's distinction nick sends event 8. */
    @Test
    public void vipPushAndDistinctionEntry() throws Exception {
        String jid = TestAccounts.register("vipm");
        MelodyService service = signIn(jid);
        // Events are stored by id, and a null params becomes an empty Bundle because
        // ConcurrentHashMap rejects null values.
        Map<Integer, Bundle> events = new ConcurrentHashMap<>();
        ChatEventListener listener = (id, name, params, item) -> events.put(id, params == null ? new Bundle() : params);
        AppRegistry.eventDispatcher.addListener(listener, 31);
        XMPPConnection other = TestAccounts.login(TestAccounts.register("dist"));
        try {
            SystemJid.push(jid, null, "vip welcome");
            // The pushed body "vip welcome" must leave " welcome" in vipMessage: the text after
            // the "vip" keyword, with its leading space.
            TestAccounts.await(() -> events.containsKey(31) && " welcome".equals(MelodyService.vipMessage));

            // nanoTime makes a fresh room for each run.
            String room = "vipm" + System.nanoTime() + "@conference.chatserver.example";
            service.joinRoom(jid, room, "me", null);
            TestAccounts.await(() -> service.getMultiUserChats(jid).get(room) != null && service.getMultiUserChats(jid).get(room).isJoined());
            MultiUserChat muc = new MultiUserChat(other, room);
            // The second user joins under the distinction nick, and its message "entry: star8
            // welcome" must produce event 8 carrying nick "star" and this room.
            muc.join("التميز");
            muc.sendMessage("entry: star8 welcome");
            TestAccounts.await(() -> events.containsKey(8));
            assertEquals("star", events.get(8).getString("nick"));
            assertEquals(room, events.get(8).getString("room"));
        } finally {
            // The dispatcher is a static field of AppRegistry, so the listener is removed to stop
            // it collecting events from later tests.
            AppRegistry.eventDispatcher.removeListener(listener);
            other.disconnect();
        }
    }
}
