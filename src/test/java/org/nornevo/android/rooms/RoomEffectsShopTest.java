/*
 * Drives the room-effects shop end to end against a live chat server. An account holding 400
 * points joins a fresh room, buys the first effect through its confirmation dialog, and is then
 * refused a second purchase. The same shop screen's nickname dialog then renames the user in the
 * room, and the test checks the new name on the joined MultiUserChat itself.
 */
package org.nornevo.android.rooms;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.SystemJid;
import org.nornevo.TestAccounts;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.incoming.IncomingMessageListener;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RoomEffectsShopTest {

    /**
     * In a room's shop 400 points buy one room effect (400, debited; shown bought), the next is refused,
     * and a new room nickname is taken by the joined room at once.
     */
    @Test
    public void buyEffectAndChangeTheRoomNicknameLive() throws Exception {
        String jid = TestAccounts.signInWithPoints("rfx", 400);
        MelodyService service = MelodyService.getInstance();
        // A nanoTime suffix gives each run a room that no earlier run has created.
        String room = "rfx" + System.nanoTime() + "@conference.chatserver.example";
        service.joinRoom(jid, room, "first", null);
        // Waits until the room is joined, so that the MultiUserChat fetched at the end exists and
        // is live.
        TestAccounts.await(() -> service.getMultiUserChats(jid).get(room) != null && service.getMultiUserChats(jid).get(room).isJoined());
        RoomEffectsActivity shop = Robolectric.buildActivity(RoomEffectsActivity.class,
                new Intent().putExtra("room_jid", room)).setup().get();
        shop.getSharedPreferences("room_prefs", Context.MODE_PRIVATE).edit().putString("current_room_jid", room).apply();

        row(shop, 0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestAccounts.idle(10);
        // With 400 points and a 400-point effect, the balance lands on exactly 0, and the
        // listener's cachedTitle must also read "0".
        TestAccounts.await(() -> SystemJid.balance(jid) == 0 && "0".equals(IncomingMessageListener.cachedTitle));
        // The pause gives the shop time to relabel the bought row before its text is read.
        TestAccounts.idle(600);
        assertEquals("تم✓", row(shop, 0).getText().toString());
        // With 0 points left, tapping the second row yields the refusal toast.
        row(shop, 1).performClick();
        assertEquals("نقاط غير كافية!", ShadowToast.getTextOfLatestToast());

        shop.findViewById(R.id.btn_edit_nickname_room).performClick();
        Dialog nick = ShadowDialog.getLatestDialog();
        nick.findViewById(R.id.btn_edit_mode).performClick();
        ((EditText) nick.findViewById(R.id.myname)).setText("second");
        nick.findViewById(R.id.btn_save_message).performClick();
        MultiUserChat muc = service.getMultiUserChats(jid).get(room);
        TestAccounts.await(() -> "second".equals(muc.getNickname()));
    }

    private static Button row(RoomEffectsActivity shop, int i) {
        return (Button) ((LinearLayout) shop.findViewById(R.id.effects_container_room)).getChildAt(i).findViewById(R.id.btn_effect_buy);
    }
}
