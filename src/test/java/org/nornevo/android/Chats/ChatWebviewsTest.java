/*
 * Checks the chat screen's two web overlays against a live server. In the first test a second
 * client pushes room messages with a "url" property. The screen must load the first into the
 * effects overlay and hide it after ten seconds. Once the drawer's hide item is checked, it must
 * ignore the second. The second test opens a one-to-one chat with a "url" extra and expects the
 * ads overlay to show it, hide it, and clear the saved overlay address. Each test tears its
 * activity down itself.
 */
package org.nornevo.android.Chats;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import com.appeaser.sublimenavigationviewlibrary.SublimeBaseMenuItem;
import com.appeaser.sublimenavigationviewlibrary.SublimeNavigationView;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.SystemJid;
import org.nornevo.TestAccounts;
import org.nornevo.android.kmal.MelodyService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatWebviewsTest {

    /** A page pushed to the room shows in the effects overlay, hides after 10 s, and not at all once the user hides effects. */
    @Test
    public void roomEffectPageShowsHidesAndCanBeTurnedOff() throws Exception {
        SystemJid.connect();
        String jid = TestAccounts.register("fxw");
        org.nornevo.android.kmal.MelodyService.getInstance().disconnect(); // earlier tests' users stay signed in otherwise
        MelodyService service = TestAccounts.signIn(jid);
        String room = "fxw" + System.nanoTime() + "@conference.chatserver.example";
        service.joinRoom(jid, room, "me", null);
        // Waits for the room object to exist and report joined, so pushed messages reach this
        // account's room.
        TestAccounts.await(() -> service.getMultiUserChats(jid).get(room) != null && service.getMultiUserChats(jid).get(room).isJoined());
        org.robolectric.android.controller.ActivityController<ActivityChatDetails> screen = Robolectric.buildActivity(
                ActivityChatDetails.class, new Intent().putExtra("jid", room).putExtra("account", jid)).setup();
        ActivityChatDetails chat = screen.get();
        WebView overlay = (WebView) chat.findViewById(R.id.webview_notification);
        XMPPConnection other = TestAccounts.login(TestAccounts.register("fxo"));
        try {
            MultiUserChat muc = new MultiUserChat(other, room);
            muc.join("pusher");
            Message push = muc.createMessage();
            push.setBody("effect");
            push.setProperty("url", "http://localhost/effect1");
            muc.sendMessage(push);
            TestAccounts.await(() -> overlay.getVisibility() == View.VISIBLE);
            assertEquals("http://localhost/effect1", shadowOf(overlay).getLastLoadedUrl());
            // Advances the main looper by the overlay's 10 s display time, after which the overlay
            // must be gone.
            TestAccounts.idle(10000);
            assertEquals(View.GONE, overlay.getVisibility());

            SublimeBaseMenuItem hide = ((SublimeNavigationView) chat.findViewById(R.id.chat_navigation)).getMenu().findItem(R.id.hide_sub);
            // The item is checked first and then passed to the menu listener, as a drawer tap
            // would do. After that, a pushed page must not load.
            hide.setChecked(true);
            chat.menuListener.onNavigationMenuEvent(null, hide);
            push = muc.createMessage();
            push.setBody("effect");
            push.setProperty("url", "http://localhost/effect2");
            muc.sendMessage(push);
            // The real sleep lets the pushed message arrive over the network. idle then runs
            // whatever the screen posted, so a shown overlay would already be visible here.
            Thread.sleep(500);
            TestAccounts.idle(100);
            assertEquals(View.GONE, overlay.getVisibility());
            // The last loaded address is still the first page, so the second page was never
            // loaded, not just hidden.
            assertEquals("http://localhost/effect1", shadowOf(overlay).getLastLoadedUrl());
        } finally {
            other.disconnect();
            screen.pause().stop().destroy();
            // isWebviewDisabled is static and outlives the activity, so it is reset here or later
            // tests would start with effects turned off.
            ActivityChatDetails.isWebviewDisabled = false;
        }
    }

    /** A chat opened with an ad page shows it over the chat and hides it after its 10 s. */
    @Test
    public void adPageShowsAndHides() throws Exception {
        String jid = TestAccounts.register("adw");
        org.nornevo.android.kmal.MelodyService.getInstance().disconnect(); // earlier tests' users stay signed in otherwise
        TestAccounts.signIn(jid);
        org.robolectric.android.controller.ActivityController<ActivityChatDetails> screen = Robolectric.buildActivity(ActivityChatDetails.class,
                new Intent().putExtra("jid", TestAccounts.register("adp")).putExtra("account", jid)
                        .putExtra("url", "http://localhost/ad")).setup();
        ActivityChatDetails chat = screen.get();
        WebView ads = (WebView) chat.findViewById(R.id.webview_ads);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals("http://localhost/ad", shadowOf(ads).getLastLoadedUrl());
        TestAccounts.idle(10000);
        assertEquals(View.GONE, ads.getVisibility());
        // Once the ad has hidden, the static savedWebviewUrl must no longer hold its address.
        assertEquals(null, ActivityChatDetails.savedWebviewUrl);
        screen.pause().stop().destroy();
    }
}
