package org.nornevo.android.Chats;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import com.appeaser.sublimenavigationviewlibrary.SublimeNavigationView;
import java.util.concurrent.atomic.AtomicReference;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.TestAccounts;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.kmal.service;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.talk.ChatEventListener;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PaidRoomActionsTest {

    private String room;
    private MelodyService service;
    private org.robolectric.android.controller.ActivityController<ActivityChatDetails> screen;

    @org.junit.After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
    }

    private ActivityChatDetails openRoom(int credit) throws Exception {
        String jid = TestAccounts.signInWithPoints("paid", credit);
        service = MelodyService.getInstance();
        room = "paid" + System.nanoTime() + "@conference.chatserver.example";
        service.joinRoom(jid, room, "me", null);
        TestAccounts.await(() -> service.getMultiUserChats(jid).get(room) != null && service.getMultiUserChats(jid).get(room).isJoined());
        screen = Robolectric.buildActivity(ActivityChatDetails.class,
                new Intent().putExtra("jid", room).putExtra("account", jid)).setup();
        return screen.get();
    }

    private static void drawer(ActivityChatDetails chat, int id) {
        SublimeNavigationView nav = (SublimeNavigationView) chat.findViewById(R.id.chat_navigation);
        chat.menuListener.onNavigationMenuEvent(null, nav.getMenu().findItem(id));
        ok();
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestAccounts.idle(10);
    }

    /** With 0 points the song upload is refused and "buy points" opens the points screen (request 11). */
    @Test
    public void lowCreditOpensThePointsScreen() throws Exception {
        ActivityChatDetails chat = openRoom(0);
        drawer(chat, R.id.send_audio);
        ok();
        ShadowActivity.IntentForResult next = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(service.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(11, next.requestCode);
    }

    /** With 2000 points: the subject changes in the room, the song picker opens (72), removing sends the notice (465). */
    @Test
    public void paidActionsRunWithPoints() throws Exception {
        ActivityChatDetails chat = openRoom(2000);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.chat_subject));
        ok();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.edit1)).setText("paid subject");
        ok();
        MultiUserChat muc = service.getMultiUserChats(MelodyService.currentAccount).get(room);
        TestAccounts.await(() -> "paid subject".equals(muc.getSubject()));

        drawer(chat, R.id.send_audio);
        ok();
        assertEquals(72, shadowOf(chat).getNextStartedActivityForResult().requestCode);

        AtomicReference<Bundle> notice = new AtomicReference<>();
        ChatEventListener listener = (id, name, params, item) -> {
            if (id == 465) notice.set(params);
        };
        AppRegistry.eventDispatcher.addListener(listener, 465);
        try {
            drawer(chat, R.id.remove_audio);
            ok();
            ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit1)).setText("song.mp3");
            ok();
            TestAccounts.await(() -> notice.get() != null);
            assertEquals(room, notice.get().getString("jid"));
        } finally {
            AppRegistry.eventDispatcher.removeListener(listener);
        }
    }
}
