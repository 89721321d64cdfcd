/*
 * Runs a multi-user chat room from extra Smack connections while a signed-in MelodyService account
 * sits in the room. After each occupant event it waits until a matching line shows up in that
 * service's stored messages for the room. enter() registers and logs in a new account for each
 * occupant and keeps its connection in others, which close() disconnects after every test.
 */
package org.nornevo.incoming;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.TestAccounts;
import org.nornevo.android.Chats.ChatDetailsInfo;
import org.nornevo.android.kmal.MelodyService;
import org.robolectric.RobolectricTestRunner;

/** Room events: joins, nickname changes, role changes and kicks land in the room's history. */
@RunWith(RobolectricTestRunner.class)
public class RoomOccupantListenerTest {
    private final List<XMPPConnection> others = new ArrayList<>();

    @After
    public void close() {
        for (XMPPConnection c : others) c.disconnect();
    }

    MultiUserChat enter(String room, String nick) throws Exception {
        XMPPConnection c = TestAccounts.login(TestAccounts.register("rev"));
        others.add(c);
        MultiUserChat muc = new MultiUserChat(c, room);
        muc.join(nick);
        return muc;
    }

    /** Waits for a history line about that nickname whose text contains the words. */
    static void awaitLine(MelodyService s, String room, String nick, String words) {
        TestAccounts.await(() -> {
            // The list is copied before scanning, so lines the service adds meanwhile don't
            // disturb the loop.
            for (ChatDetailsInfo m : new ArrayList<>(s.getMessages(s.chatMessages, room)))
                if (nick.equals(m.getDisplayName()) && (m.getTitle() + m.getBody()).contains(words)) return true;
            return false;
        });
    }

    @Test
    public void occupantEventsAreWrittenToTheRoomsHistory() throws Exception {
        // nanoTime makes the room name unique on each run, so no state from an earlier room is
        // reused.
        String room = "events" + System.nanoTime() + "@conference.chatserver.example";
        MultiUserChat owner = enter(room, "owner");
        MelodyService s = TestAccounts.signIn(TestAccounts.register("rme"));
        s.joinRoom(MelodyService.currentAccount, room, "me", "");
        TestAccounts.await(() -> s.getJoinedRooms(MelodyService.currentAccount).containsKey(room));
        MultiUserChat bob = enter(room, "bob");
        awaitLine(s, room, "bob", "]\n"); // joined: "[role]" over the real jid
        bob.changeNickname("bobby");
        awaitLine(s, room, "bob", "bobby");
        // others.get(1) is bob's connection, because index 0 is the owner's and signIn adds
        // nothing to the list; membership goes to its bare JID, the part before the slash.
        owner.grantMembership(others.get(1).getUser().split("/")[0]);
        awaitLine(s, room, "bobby", "\n"); // "now ..." and the new affiliation
        owner.kickParticipant("bobby", "noise");
        awaitLine(s, room, "bobby", "(noise)");
    }
}
