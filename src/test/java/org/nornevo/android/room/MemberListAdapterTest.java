package org.nornevo.android.room;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;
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

/** The occupant list: occupants under their role headers with counts; the avatar opens the profile. */
@RunWith(RobolectricTestRunner.class)
public class MemberListAdapterTest {

    @Test
    public void occupantsUnderHeadersWithCountsAndAvatarOpensProfile() throws Exception {
        String room = "occ" + System.nanoTime() + "@conference.chatserver.example";
        XMPPConnection boss = TestAccounts.login(TestAccounts.register("rboss"));
        try {
            new MultiUserChat(boss, room).join("boss");
            String me = TestAccounts.register("rocc");
            MelodyService s = TestAccounts.signIn(me);
            s.joinRoom(me, room, "me", "");
            TestAccounts.await(() -> s.getJoinedRooms(me).containsKey(room));
            Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
            MemberListAdapter occupants = new MemberListAdapter(screen, me, room);
            occupants.loadOccupants();
            assertEquals(4, occupants.getCount()); // owner header, boss, participant header, me
            assertEquals("1", occupants.getItem(0).getTag());
            assertEquals(room + "/boss", occupants.getItem(1).getJid());
            assertEquals("participant", occupants.getItem(2).getPayload());
            FrameLayout parent = new FrameLayout(screen);
            occupants.getView(1, null, parent).findViewById(R.id.contactlist_pic).performClick();
            Intent profile = shadowOf(screen).getNextStartedActivity();
            assertEquals(PageProfailShow.class.getName(), profile.getComponent().getClassName());
        } finally {
            boss.disconnect();
        }
    }
}
