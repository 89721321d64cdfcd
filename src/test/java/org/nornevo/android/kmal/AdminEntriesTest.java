/*
 * Robolectric tests of the main menu's admin entries. fromMenu opens MainActivity, clicks a menu
 * item and returns the intent that click started; the tests build DataFormActivity or SDiscovery
 * from that intent. The form tests instead pass "account", "muc" and "group" extras to fetch a
 * room's configuration form from the server. Each test signs in a fresh account, and
 * MainActivityTest's Gate rule applies to each test.
 */
package org.nornevo.android.kmal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.TestAccounts;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The admin entries of the main menu: the ad-hoc command forms and service discovery. */
@RunWith(RobolectricTestRunner.class)
public class AdminEntriesTest {
    @Rule
    public final MainActivityTest.Gate gate = new MainActivityTest.Gate();

    static Intent fromMenu(int item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(item);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void broadcastCommandShowsTheServersError() throws Exception {
        TestAccounts.signIn(TestAccounts.register("madm"));
        // For a newly registered account the server answers the broadcast command with an error;
        // the form must show it and keep submit disabled.
        DataFormActivity form = Robolectric.buildActivity(DataFormActivity.class, fromMenu(R.id.msgsendz)).setup().get();
        TextView error = form.findViewById(R.id.form_error);
        TestAccounts.await(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(error.getText().length() > 0);
        assertFalse(form.findViewById(R.id.form_submit).isEnabled());
    }

    @Test
    public void discoveryShowsTheServersInfoAndItems() throws Exception {
        TestAccounts.signIn(TestAccounts.register("mdisco"));
        SDiscovery disco = Robolectric.buildActivity(SDiscovery.class, fromMenu(R.id.admin)).setup().get();
        ListView list = disco.getListView();
        // Row 0 is the server's info text and the items follow from row 1, so more than one row
        // means the items have arrived.
        TestAccounts.await(() -> list.getAdapter().getCount() > 1);
        String info = ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
        // The info row must name the identity category and type "server/im".
        assertTrue(info, info.contains("server/im"));
        int rooms = -1;
        // The scan starts at 1, skipping the info row; rooms stays -1 if the conference service is
        // not listed.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            if ("conference.chatserver.example".equals(list.getAdapter().getItem(i))) rooms = i;
        }
        assertTrue(rooms > 0);
        // Clicking an item opens another SDiscovery for that item's JID, passed as the "jid"
        // extra.
        shadowOf(list).performItemClick(rooms);
        Intent next = shadowOf(disco).getNextStartedActivity();
        assertEquals(SDiscovery.class.getName(), next.getComponent().getClassName());
        assertEquals("conference.chatserver.example", next.getStringExtra("jid"));
    }

    /** A form the server sends (a room's configuration) is rendered, edited and submitted. */
    @Test
    public void formIsRenderedAndSubmitted() throws Exception {
        String me = TestAccounts.register("mform");
        // The room is named after the account's local part, so each run uses its own room.
        String room = me.substring(0, me.indexOf('@')) + "@conference.chatserver.example";
        MelodyService service = TestAccounts.signIn(me);
        MultiUserChat muc = new MultiUserChat(service.getConnection(me), room);
        muc.join("me");
        // Sending an empty submit form accepts the default configuration, which unlocks a room
        // that was just created.
        muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
        Intent intent = new Intent().putExtra("account", me).putExtra("muc", true).putExtra("group", room);
        DataFormActivity form = Robolectric.buildActivity(DataFormActivity.class, intent).setup().get();
        ViewGroup fields = form.findViewById(R.id.form_fields);
        TestAccounts.await(() -> fields.getChildCount() > 0);
        EditText name = null;
        // Fields are laid out as a label followed by its input. Stopping one short keeps i + 1 in
        // range, and the input after a label containing "title" is taken.
        for (int i = 0; i + 1 < fields.getChildCount(); i++) {
            View label = fields.getChildAt(i);
            if (label instanceof TextView && !(label instanceof EditText)
                    && ((TextView) label).getText().toString().toLowerCase().contains("title")) {
                name = (EditText) fields.getChildAt(i + 1);
            }
        }
        name.setText("Renamed Room");
        form.findViewById(R.id.form_submit).performClick();
        TestAccounts.await(form::isFinishing);
        // A separate login reads the room's discovery identity, whose name must show the submitted
        // title.
        XMPPConnection other = TestAccounts.login(me);
        try {
            assertEquals("Renamed Room", ServiceDiscoveryManager.getInstanceFor(other).discoverInfo(room)
                    .getIdentities().next().getName());
        } finally {
            other.disconnect();
        }
    }

    /** After the joined room's settings form was opened, the room's events are still recorded (a guest leaving). */
    @Test
    public void joinedRoomKeepsItsEventsAfterTheSettingsForm() throws Exception {
        String me = TestAccounts.register("mkeep"), room = "keep" + System.nanoTime() + "@conference.chatserver.example";
        MelodyService service = TestAccounts.signIn(me);
        service.joinRoom(me, room, "me", null);
        TestAccounts.await(() -> service.getJoinedRooms(me).containsKey(room));
        XMPPConnection guest = TestAccounts.login(TestAccounts.register("mgst"));
        new MultiUserChat(guest, room).join("guest");
        Intent intent = new Intent().putExtra("account", me).putExtra("muc", true).putExtra("group", room);
        // Waiting for the fields means the configuration fetch has finished before the guest
        // leaves.
        ViewGroup fields = Robolectric.buildActivity(DataFormActivity.class, intent).setup().get().findViewById(R.id.form_fields);
        TestAccounts.await(() -> fields.getChildCount() > 0);
        guest.disconnect();
        // The guest's disconnect must be recorded among the room's chatMessages as "Left the room"
        // from "guest".
        TestAccounts.await(() -> service.getMessages(service.chatMessages, room).stream()
                .anyMatch(m -> "guest".equals(m.getDisplayName()) && "Left the room".equals(m.getBody())));
    }
}
