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
        String room = "occ" + System.nanoTime() + "@conference.chatserver.example";
        XMPPConnection boss = TestAccounts.login(TestAccounts.register("rboss"));
        try {
            MultiUserChat bossRoom = new MultiUserChat(boss, room);
            bossRoom.addPresenceInterceptor(p -> { // the colour and badge the boss bought (RoomJoin)
                p.setProperty("lang", "BLUE/13-12-2026");
                p.setProperty("nato", "nawrs2");
            });
            bossRoom.join("boss");
            String me = TestAccounts.register("rocc");
            MelodyService s = TestAccounts.signIn(me);
            s.joinRoom(me, room, "me", "");
            TestAccounts.await(() -> s.getJoinedRooms(me).containsKey(room));
            Intent open = new Intent().putExtra("jid", room) // as the join opens the room's chat
                    .putExtra(ActivityChatDetails.EXTRA_CONTACT, AppRegistry.contactList.getContact(room));
            Activity screen = Robolectric.buildActivity(ActivityChatDetails.class, open).setup().visible().get();
            TestAccounts.idle(300);
            android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(screen);
            screen.onCreateOptionsMenu(menu); // the toolbar's menu
            menu.performIdentifierAction(R.id.chat_occupants, 0);
            MemberListAdapter occupants = (MemberListAdapter) findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getAdapter();
            assertEquals(4, occupants.getCount()); // owner header, boss, participant header, me
            assertEquals("1", occupants.getItem(0).getTag());
            assertEquals(room + "/boss", occupants.getItem(1).getJid());
            assertEquals("participant", occupants.getItem(2).getPayload());
            FrameLayout parent = new FrameLayout(screen);
            View bossRow = occupants.getView(1, null, parent);
            assertEquals(0xFF0099CC, ((TextView) bossRow.findViewById(R.id.name)).getCurrentTextColor());
            ImageView badge = bossRow.findViewById(R.id.nawrsimage);
            TestAccounts.await(() -> badge.getDrawable() != null);
            bossRow.findViewById(R.id.contactlist_pic).performClick();
            Intent profile = shadowOf(screen).getNextStartedActivity();
            assertEquals(PageProfailShow.class.getName(), profile.getComponent().getClassName());
        } finally {
            boss.disconnect();
        }
    }
}
