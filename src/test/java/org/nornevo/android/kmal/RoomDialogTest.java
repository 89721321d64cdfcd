package org.nornevo.android.kmal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.TestAccounts;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.nornevo.android.talk.AppRegistry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Menu "add room", from the tab the app opens on: the name typed is stored and joined; the room's chat opens. */
@RunWith(RobolectricTestRunner.class)
public class RoomDialogTest {

    @Test
    public void addRoomStoresAndJoinsIt() throws Exception {
        TestAccounts.signIn(TestAccounts.register("radd"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestAccounts.idle(500); // on the tab the app opens on: the rooms tab joins what is added all the same
        main.onOptionsItemSelected(new RoboMenuItem(R.id.add_rooms));
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.room_name).getRootView();
        // The nanoTime suffix gives each run a new room, so a room stored by an earlier run cannot
        // satisfy the checks.
        String room = "added" + System.nanoTime(), jid = room + "@conference.chatserver.example";
        ((EditText) dialog.findViewById(R.id.room_name)).setText(room);
        // the click runs behind the gate (DESIGN §8): on a thread that is interrupted once it waits there
        Thread click = new Thread(() -> dialog.findViewById(R.id.positive_button).performClick());
        click.start();
        // TIMED_WAITING marks the click as parked behind the gate. The interrupt then releases it.
        TestAccounts.await(() -> click.getState() == Thread.State.TIMED_WAITING);
        click.interrupt();
        // Bounded at 5 s, so a click that never returns fails the checks below instead of hanging
        // the run.
        click.join(5000);
        assertEquals(room, AppRegistry.roomStore.getRoom(jid).name);
        // The room's chat is started after the click returns, so it is awaited.
        TestAccounts.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityChatDetails.class.getName(), chat.getComponent().getClassName());
        assertEquals(jid, chat.getStringExtra("jid"));
        assertTrue(MelodyService.getInstance().getJoinedRooms(MelodyService.currentAccount).containsKey(jid));
    }
}
