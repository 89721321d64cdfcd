package org.nornevo.android.kmal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.SystemJid;
import org.nornevo.TestAccounts;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.nornevo.android.room.RoomFragment;
import org.nornevo.android.room.RoomItem;
import org.nornevo.android.room.RoomListAdapter;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.chatlist2.ChatListFragment;
import org.nornevo.chatlist2.Contact;
import org.nornevo.chatui.StoragePaths;
import org.nornevo.contacts.RosterFragment;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The main screen after sign-in: tabs, search, server pushes, the update dialog and joining rooms. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final Gate gate = new Gate();

    /**
     * Around each test: clears what other tests leave, and opens the session gate, which holds the test's (main)
     * thread while unread chats are counted, by interrupting that thread when it waits there.
     */
    static class Gate extends ExternalResource {
        /**
         * Counts how many times the gate was opened; tests reset it and read it.
         */
        final AtomicInteger opened = new AtomicInteger();
        private Thread keeper;

        @Override
        protected void before() {
            clearChats();
            final Thread waiting = Thread.currentThread();
            keeper = new Thread(() -> {
                // Polls every 100 ms; it interrupts only when the held thread is inside
                // awaitSession and in TIMED_WAITING, so other waits are left alone.
                while (!Thread.currentThread().isInterrupted()) {
                    for (StackTraceElement e : waiting.getStackTrace()) {
                        if (e.getMethodName().equals("awaitSession") && waiting.getState() == Thread.State.TIMED_WAITING) {
                            opened.incrementAndGet();
                            waiting.interrupt();
                            break;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            keeper.start();
        }

        @Override
        protected void after() {
            // Stops the watcher and joins it, so it cannot interrupt the next test.
            keeper.interrupt();
            try {
                keeper.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Clears an interrupt that may still be pending on the test thread, so it cannot break
            // the next test's first wait.
            Thread.interrupted();
        }
    }

    /** Static state other tests may leave: chats, the VIP text. */
    static void clearChats() {
        // These are static and survive between tests, so each test starts empty.
        AppRegistry.accountStore.contacts.clear();
        AppRegistry.accountStore.contactsByJid.clear();
        MelodyService.vipInfo = MelodyService.vipMessage = "";
        // Gives every media source a 1000 ms duration and no preparation delay, so players can
        // prepare in the test.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static ActivityController<MainActivity> open(String jid) {
        TestAccounts.signIn(jid);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the screen's posted startup work run before the test looks at it.
        TestAccounts.idle(500);
        return c;
    }

    static String tab(MainActivity main, int i) {
        TabLayout tabs = main.findViewById(R.id.tabsx);
        return ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab)).getText().toString();
    }

    static String room(String owner, String name) throws Exception {
        String jid = name + "@conference.chatserver.example";
        XMPPConnection c = TestAccounts.login(owner);
        try {
            MultiUserChat muc = new MultiUserChat(c, jid);
            muc.join("owner");
            // The empty submit form unlocks the new room so it persists after the owner
            // disconnects.
            muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
        } finally {
            c.disconnect();
        }
        return jid;
    }

    /**
     * Depth-first search; returns the first view whose text matches exactly, or null.
     */
    static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void showsToolbarTabsStatusAndCopiesEmoticons() throws Exception {
        MainActivity main = open(TestAccounts.register("mtab")).get();
        assertNotNull(main.getSupportActionBar());
        assertEquals("الأصدقاء", tab(main, 0));
        // With no unread chats, both counted tabs show (0).
        assertEquals("خاص(0)", tab(main, 1));
        assertEquals("عام(0)", tab(main, 2));
        assertEquals("الغرف", tab(main, 3));
        MenuItem status = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.statuszx);
        assertEquals(R.drawable.onn, shadowOf(status.getIcon()).getCreatedFromResId());
        TestAccounts.await(() -> new File(StoragePaths.smilesDir + "/default/table.xml").exists()
                && new File(StoragePaths.smilesDir + "/default/smile.png").length() > 0);
    }

    /** Each unread conversation passes the session gate, which holds the (main) thread until it is interrupted. */
    @Test
    public void unreadCountsInTabsWaitBehindTheGate() throws Exception {
        String me = TestAccounts.register("mgate");
        Contact friend = new Contact(), roomChat = new Contact();
        friend.jid = "someone@" + config.ServerConfig.domain;
        friend.unreadCount = 2;
        roomChat.jid = "r@conference.chatserver.example/x";
        roomChat.unreadCount = 3;
        TestAccounts.signIn(me);
        AppRegistry.accountStore.add(friend);
        AppRegistry.accountStore.add(roomChat);
        // Counts from zero so the check after create() sees only those passes.
        gate.opened.set(0);
        MainActivity activity;
        // Registers a receiver package for the badge broadcast, so the app has somewhere to send
        // the count.
        android.content.pm.ResolveInfo launcher = new android.content.pm.ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = "launcher.example";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
            activity = controller.get();
            // Two unread conversations, so the gate is opened twice during create().
            assertEquals(2, gate.opened.get());
            controller.start().resume();
            activity.sendBroadcast(new Intent("com.go3chat.android.UPDATE"));
            TestAccounts.idle(100);
        } finally {
            // The contacts are static; removing them keeps other tests' counts at zero.
            AppRegistry.accountStore.remove(friend);
            AppRegistry.accountStore.remove(roomChat);
        }
        assertEquals("خاص(2)", tab(activity, 1));
        assertEquals("عام(3)", tab(activity, 2));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The badge is the sum of the unread counts: 2 + 3 = 5.
        assertEquals(5, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));
    }

    @SuppressWarnings("unchecked")
    static List<RoomItem> rooms() {
        try {
            // Reads the adapter's private "rooms" field; renaming it breaks this helper. The copy
            // fixes a snapshot that later filtering cannot change.
            java.lang.reflect.Field f = RoomListAdapter.class.getDeclaredField("rooms");
            f.setAccessible(true);
            return new ArrayList<>((List<RoomItem>) f.get(RoomFragment.roomAdapter));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void searchFiltersFriendsRoomsAndPrivateChats() throws Exception {
        // The base-36 tag keeps names unique per run, and "keep" + tag matches only the keeper's
        // items.
        String tag = Long.toString(System.nanoTime(), 36), me = TestAccounts.register("msrch");
        XMPPConnection keeper = TestAccounts.login(TestAccounts.register("keep" + tag)),
                dropper = TestAccounts.login(TestAccounts.register("drop" + tag)), mine = TestAccounts.login(me);
        try {
            new MultiUserChat(keeper, "keep" + tag + "@conference.chatserver.example").join("host");
            new MultiUserChat(keeper, "drop" + tag + "@conference.chatserver.example").join("host");
            mine.getRoster().createEntry(keeper.getUser().split("/")[0], "keep" + tag, null);
            mine.getRoster().createEntry(dropper.getUser().split("/")[0], "drop" + tag, null);
            // Disconnects before open(), so the app's own session loads the roster.
            mine.disconnect();
            // Cleared so the await below can see the adapter the new screen creates.
            RoomFragment.roomAdapter = null;
            MainActivity main = open(me).get();
            // One message from each, so the private list holds two chats before the search.
            for (XMPPConnection c : new XMPPConnection[] {keeper, dropper}) {
                c.getChatManager().createChat(me, null).sendMessage("hi");
            }
            ((ViewPager) main.findViewById(R.id.viewpagerx)).setCurrentItem(3);
            TestAccounts.await(() -> RosterFragment.adapter.getItemCount() == 2 && RoomFragment.roomAdapter != null
                    && rooms().size() >= 2 && ChatListFragment.adapter.getCount() == 2);
            MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_searchv);
            // a list still loading at sign-in refilters with "" when it is done (RosterFragment case 32): search again
            TestAccounts.await(() -> {
                ((SearchView) search.getActionView()).setQuery("keep" + tag, true);
                TestAccounts.idle(300);
                return RosterFragment.adapter.getItemCount() == 1 && rooms().size() == 1 && ChatListFragment.adapter.getCount() == 1;
            });
            // The remaining room is the one whose name matches the query.
            assertEquals("keep" + tag, rooms().get(0).name);
        } finally {
            keeper.disconnect();
            dropper.disconnect();
        }
    }

    @Test
    public void friendsTabListsOfflineFriendOnceTheRosterIsThere() throws Exception {
        String me = TestAccounts.register("mrost"), friend = TestAccounts.register("mofl");
        XMPPConnection mine = TestAccounts.login(me);
        // hashCode gives this friend a display name unique to this jid.
        mine.getRoster().createEntry(friend, "away" + friend.hashCode(), null);
        mine.disconnect();
        MainActivity main = open(me).get();
        TestAccounts.await(() -> withText(main.findViewById(R.id.viewpagerx), "away" + friend.hashCode()) != null);
        TextView name = (TextView) withText(main.findViewById(R.id.viewpagerx), "away" + friend.hashCode());
        // The status text sits in the row two levels above the name view.
        assertEquals("Offline", ((TextView) ((View) name.getParent().getParent()).findViewById(R.id.statusp)).getText().toString());
    }

    @Test
    public void vipPushShowsMarqueeAndPlaysSoundOnce() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String me = TestAccounts.register("mvip");
        SystemJid.connect();
        ActivityController<MainActivity> c = open(me);
        MainActivity main = c.get();
        assertEquals(View.GONE, main.findViewById(R.id.vip).getVisibility());
        SystemJid.push(me, null, "vip welcome");
        TestAccounts.await(() -> main.findViewById(R.id.vip).getVisibility() == View.VISIBLE);
        // The "vip" prefix is removed and the rest kept as is, so "vip welcome" leaves " welcome"
        // with its leading space.
        assertEquals(" welcome", MelodyService.vipMessage);
        android.media.MediaPlayer sound = main.mediaPlayer;
        c.pause().resume();
        TestAccounts.idle(500);
        assertSame(sound, main.mediaPlayer); // shown again with the same player, not a new one
        assertEquals(View.VISIBLE, main.findViewById(R.id.vip).getVisibility());
        // Players are created more than once, but exactly one leaves the PREPARED state, so the
        // sound is started only once.
        assertEquals(1, players.stream().filter(p -> p.getState() != ShadowMediaPlayer.State.PREPARED).count());
        assertTrue(players.size() > 1);
    }

    @Test
    public void adPageShownThenHiddenAfterItsTime() throws Exception {
        String me = TestAccounts.register("mads");
        SystemJid.connect();
        ActivityController<MainActivity> c = open(me);
        WebView ads = c.get().findViewById(R.id.webview_ads);
        SystemJid.push(me, "http://localhost/ad1", "url");
        TestAccounts.await(() -> ads.getVisibility() == View.VISIBLE);
        assertEquals("http://localhost/ad1", shadowOf(ads).getLastLoadedUrl());
        // 21 s is past the page's display time.
        TestAccounts.idle(21000);
        assertEquals(View.GONE, ads.getVisibility());
        // pushed as the screen is left: shown on return, and again (for the rest of its time) in a new screen
        Bundle page = new Bundle();
        page.putString("url", "http://localhost/ad2");
        // A page pushed while the screen is paused is held as pending and shown on resume.
        AppRegistry.eventDispatcher.dispatch(466, "url", page, null);
        c.pause();
        TestAccounts.idle(100);
        assertTrue(MainActivity.hasPendingThread);
        c.resume();
        TestAccounts.idle(100);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals("http://localhost/ad2", shadowOf(ads).getLastLoadedUrl());
        c.pause().stop().destroy();
        // A new screen shows the pending page again for the rest of its time.
        WebView again = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.webview_ads);
        assertEquals(View.VISIBLE, again.getVisibility());
        assertEquals("http://localhost/ad2", shadowOf(again).getLastLoadedUrl());
        TestAccounts.idle(21000);
        assertEquals(View.GONE, again.getVisibility());
    }

    @Test
    public void updateDialogShownOnResumeOncePerVersion() throws Exception {
        ActivityController<MainActivity> c = open(TestAccounts.register("mupd"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(c.get().getString(R.string.update_dialog_message, "3.3.5"), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // Once dismissed, the dialog does not come back on the next resume for the same version.
        c.pause().resume();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void joinRoomOpensItOrOffersAnotherNickname() throws Exception {
        String me = TestAccounts.register("mjoin"), owner = TestAccounts.register("mjoino");
        String roomJid = room(owner, owner.substring(0, owner.indexOf('@')));
        XMPPConnection other = TestAccounts.login(owner);
        try {
            MultiUserChat taken = new MultiUserChat(other, roomJid);
            // Another connection holds the nickname "taken", so the first join must offer a new
            // one.
            taken.join("taken");
            MainActivity main = open(me).get();
            main.new JoinRoomTask(roomJid, "taken", "").execute();
            View root = main.findViewById(android.R.id.content);
            TestAccounts.await(() -> withText(root, main.getString(R.string.Re_enter)) != null);
            withText(root, main.getString(R.string.Re_enter)).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.nick_name)).setText("free");
            dialog.findViewById(R.id.positive_button).performClick();
            TestAccounts.await(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(ActivityChatDetails.class.getName(), opened.getComponent().getClassName());
            assertEquals(roomJid, opened.getStringExtra("jid"));
            assertTrue(MelodyService.getInstance().getJoinedRooms(me).containsKey(roomJid));
        } finally {
            other.disconnect();
        }
    }

    @Test
    public void joinRoomWhileDisconnectedOffersReconnect() throws Exception {
        String me = TestAccounts.register("mjoinx");
        MainActivity main = open(me).get();
        MelodyService service = MelodyService.getInstance();
        // Only the service is disconnected; the screen stays open and offers to reconnect.
        service.disconnect();
        TestAccounts.await(() -> !service.isAccountConnected(me));
        main.new JoinRoomTask("any@conference.chatserver.example", "n", "").execute();
        View root = main.findViewById(android.R.id.content);
        TestAccounts.await(() -> withText(root, main.getString(R.string.Contacttheprogram)) != null);
        withText(root, main.getString(R.string.Contacttheprogram)).performClick();
        TestAccounts.await(() -> service.isAccountConnected(me));
    }
}
