/*
 * Robolectric tests of the rooms tab against the chat server. A host connection creates a room
 * whose name starts with a country word. The app user then opens the tab on the main screen and
 * filters it by a per-run tag, so only this run's rooms remain. Headers are found by their country
 * label and rooms by name, and rows are clicked to unfold groups, open join dialogs, or show room
 * info. The static adapter is cleared before each tab opens and after each test, and every host
 * connection is closed after each test.
 */
package org.nornevo.android.room;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.TestAccounts;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.nornevo.android.kmal.MainActivity;
import org.nornevo.android.kmal.MelodyService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rooms tab: the server's rooms under their country, folding, search, refresh; joining from a row. */
@RunWith(RobolectricTestRunner.class)
public class RoomFragmentTest {
    /**
     * Each country word is paired with a separate label form; headers are matched by the label,
     * and room names are built from the plain word.
     */
    static final String IRAQ = "\u0627\u0644\u0639\u0631\u0627\u0642", IRAQ_LABEL = "\u0627\u0644\u0639\u0640\u0640\u0631\u0627\u0642";
    static final String SYRIA = "\u0633\u0648\u0631\u064a\u0627", SYRIA_LABEL = "\u0633\u0640\u0640\u0648\u0631\u064a\u0627";
    /**
     * Connections opened by hostRoom; they stay joined for the whole test so their rooms exist and
     * show occupants.
     */
    private final List<XMPPConnection> others = new ArrayList<>();
    private MainActivity main;
    private RoomFragment tab;

    @After
    public void close() {
        for (XMPPConnection c : others) c.disconnect();
        // The static adapter would outlive the test, so it is cleared to keep the next test from
        // reading a stale list.
        RoomFragment.roomAdapter = null;
    }

    /** Another user who creates (and stays in) a room with that local part. */
    MultiUserChat hostRoom(String local, String nick) throws Exception {
        XMPPConnection c = TestAccounts.login(TestAccounts.register("rhost"));
        others.add(c);
        MultiUserChat muc = new MultiUserChat(c, local + "@conference.chatserver.example");
        muc.join(nick);
        return muc;
    }

    /** The user signed in opens the rooms tab; returns its list once loaded. */
    ListView openRoomsTab() throws Exception {
        TestAccounts.signIn(TestAccounts.register("rtab"));
        // Clearing the static adapter before the main screen is built makes the fragment load a
        // new list.
        RoomFragment.roomAdapter = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpagerx)).setCurrentItem(3);
        TestAccounts.idle(500);
        // If several RoomFragment instances exist, the last one found is used.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof RoomFragment) tab = (RoomFragment) f;
        ListView list = tab.getView().findViewById(R.id.recyclerView);
        TestAccounts.await(() -> list.getAdapter() != null && list.getCount() > 0);
        return list;
    }

    /** A room name with the country word: Arabic at both ends, as a JID's bidi rule wants. */
    static String room(String country, String tag) {
        // With tag "42", the name is the country word, then "42", then one closing Arabic letter.
        return country + tag + "\u0645";
    }

    /**
     * Group rows are matched on their payload (the label) and room rows on their name; returns -1
     * when no row matches.
     */
    static int find(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            RoomItem r = (RoomItem) list.getItemAtPosition(i);
            if (text.equals(r.isGroup() ? r.getPayload() : r.name)) return i;
        }
        return -1;
    }

    void search(String q) {
        main.runOnUiThread(() -> RoomFragment.roomAdapter.setFilter(q)); // what the toolbar search's submit runs
        // The idle lets the filter take effect before the list is read.
        TestAccounts.idle(100);
    }

    @Test
    public void roomsAreGroupedByCountryFoldAndFilter() throws Exception {
        // The nanoTime tag makes the room name unique and also serves as the search query, which
        // narrows the list to this run's rooms.
        String tag = Long.toString(System.nanoTime());
        hostRoom(room(IRAQ, tag), "boss");
        ListView list = openRoomsTab();
        search(tag);
        int header = find(list, IRAQ_LABEL);
        assertEquals(-1, find(list, SYRIA_LABEL)); // not every room lands in the first group
        RoomItem group = (RoomItem) list.getItemAtPosition(header);
        assertEquals("1", group.getTag());
        assertEquals(1, group.getCount()); // its room's one occupant
        assertEquals(-1, find(list, room(IRAQ, tag))); // groups start folded
        // Clicking the header unfolds it; the await expects the room directly under its header.
        list.performItemClick(null, header, 0);
        TestAccounts.await(() -> find(list, room(IRAQ, tag)) == header + 1);
        assertEquals("1", ((RoomItem) list.getItemAtPosition(header + 1)).jid); // one occupant
        hostRoom(room(SYRIA, tag), "boss");
        // The refresh reloads from the server, so the Syria header shows up only after polling.
        tab.onRefresh(); // pull to refresh
        TestAccounts.await(() -> find(list, SYRIA_LABEL) >= 0);
        assertEquals(find(list, IRAQ_LABEL) + 1, find(list, room(IRAQ, tag))); // the opened group stays open
        search("nosuchroom" + tag);
        // A query that matches nothing leaves zero rows, headers included.
        assertEquals(0, list.getCount());
    }

    /** Taps the room's row and joins from the dialog with the typed nickname. */
    void join(ListView list, String room, String nick) {
        // The row is rendered first so performItemClick gets a real view; the join dialog is then
        // reached through the root of its myname field.
        int row = find(list, room);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.myname).getRootView();
        ((EditText) dialog.findViewById(R.id.myname)).setText(nick);
        dialog.findViewById(R.id.positive_button).performClick();
    }

    void openGroup(ListView list, String tag) {
        search(tag);
        // Unfolds the first country's header after filtering; the await uses > 0 because the
        // header itself sits at position 0 or above.
        list.performItemClick(null, find(list, IRAQ_LABEL), 0);
        TestAccounts.await(() -> find(list, room(IRAQ, tag)) > 0);
    }

    @Test
    public void joinFromDialogOpensTheRoomsChatWithTheBoughtBadgeAndColour() throws Exception {
        String tag = Long.toString(System.nanoTime());
        MultiUserChat host = hostRoom(room(IRAQ, tag), "boss");
        ListView list = openRoomsTab();
        // Written before the join, so the join presence is built with this badge and colour.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putString("nawrsimage", "nawrs2")
                .putString("msgcolornew", "RED/13-12-2026").apply(); // what the badge and colour shops keep
        openGroup(list, tag);
        join(list, room(IRAQ, tag), "guest" + tag);
        // peekNextStartedActivity leaves the intent in the queue, so the next line can still take
        // it.
        TestAccounts.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityChatDetails.class.getName(), chat.getComponent().getClassName());
        assertEquals(room(IRAQ, tag) + "@conference.chatserver.example", chat.getStringExtra("jid"));
        TestAccounts.await(() -> host.getOccupant(host.getRoom() + "/guest" + tag) != null);
        assertEquals("guest" + tag, MelodyService.getInstance().getJoinedRooms(MelodyService.currentAccount)
                .get(host.getRoom()).getVersion()); // ClientInfo(jid, nickname, password)
        // The presence the host sees from the guest should carry the badge under nato and the
        // colour under lang.
        org.jivesoftware.smack.packet.Presence seen = host.getOccupantPresence(host.getRoom() + "/guest" + tag);
        assertEquals("nawrs2", seen.getProperty("nato"));
        assertEquals("RED/13-12-2026", seen.getProperty("lang"));
    }

    @Test
    public void nameInUseShowsErrorAndRetryRejoins() throws Exception {
        String tag = Long.toString(System.nanoTime());
        // The host takes nick "boss"+tag, and the app later joins with the same nick, which causes
        // the name-in-use error.
        MultiUserChat host = hostRoom(room(IRAQ, tag), "boss" + tag);
        ListView list = openRoomsTab();
        openGroup(list, tag);
        join(list, room(IRAQ, tag), "boss" + tag);
        // The retry button is found by its tag; the child at index 1 of its parent is expected to
        // hold the error text.
        View button = awaitTag("good_tag_name");
        TextView text = (TextView) ((android.view.ViewGroup) button.getParent()).getChildAt(1);
        assertEquals(main.getString(R.string.Thisnameisintheroom), text.getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity()); // a failed join opens no chat
        host.leave();
        org.jivesoftware.smackx.ServiceDiscoveryManager.getInstanceFor(others.get(0)).discoverInfo(host.getRoom()); // a round trip to the room: the leave is done
        // After the host has left, the nick is free and the retry's join can succeed.
        button.performClick();
        TestAccounts.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ActivityChatDetails.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void discoverListsTheVisitorsAndJoinsFromThere() throws Exception {
        String tag = Long.toString(System.nanoTime());
        hostRoom(room(IRAQ, tag), "boss" + tag);
        ListView list = openRoomsTab();
        openGroup(list, tag);
        int row = find(list, room(IRAQ, tag));
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        // This button in the room dialog asks the server for the room's occupants and lists them
        // in a new dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_buttonx).performClick();
        ListView[] visitors = new ListView[1];
        // Each poll stores the found list in the array and passes once it holds exactly one entry.
        TestAccounts.await(() -> (visitors[0] = ShadowDialog.getLatestDialog().findViewById(R.id.listisx)) != null
                && visitors[0].getCount() == 1);
        // The visitors list holds plain nicknames.
        assertEquals("boss" + tag, visitors[0].getItemAtPosition(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.joine_button).performClick();
        TestAccounts.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ActivityChatDetails.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void roomInfoDialogShowsTheNameAndSendJoins() throws Exception {
        String tag = Long.toString(System.nanoTime());
        hostRoom(room(IRAQ, tag), "boss");
        ListView list = openRoomsTab();
        openGroup(list, tag);
        int row = find(list, room(IRAQ, tag));
        // A tap on the row's icon opens the info dialog instead of the join dialog that a tap on
        // the row opens.
        list.getAdapter().getView(row, null, list).findViewById(R.id.room_icon).performClick();
        android.app.Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(room(IRAQ, tag), ((TextView) info.findViewById(R.id.address)).getText().toString());
        info.findViewById(R.id.bt_send_message).performClick(); // not joined yet: it joins, then the chat opens
        TestAccounts.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ActivityChatDetails.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Polls the main window's decor view until a view with tag t appears, and returns it.
     */
    View awaitTag(String t) {
        View[] v = new View[1];
        TestAccounts.await(() -> (v[0] = main.getWindow().getDecorView().findViewWithTag(t)) != null);
        return v[0];
    }
}
