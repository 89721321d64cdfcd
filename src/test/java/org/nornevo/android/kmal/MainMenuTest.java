/*
 * Exercises MainActivity's options menu with accounts registered and signed in through
 * TestAccounts, under the gate rule taken from MainActivityTest. Each test opens the screen
 * through open, which also lets it settle for half a second, and clicks menu items through
 * Robolectric's shadow. It then checks the intents started and their request codes, the dialogs
 * shown, the messages sent and the provider rows left behind; count reports how many rows a
 * provider URI holds. The tests cover exit with and without history deletion, the screen each item
 * opens, the support message, logout through accounts, and toggling the connection from the status
 * item.
 */
package org.nornevo.android.kmal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.TestAccounts;
import org.nornevo.android.MemberAdapter.SerashUser.SerashUsers;
import org.nornevo.android.MemberAdapter.profail.ProfailActivitynew;
import org.nornevo.android.dbsqlitfor.MelodyProvider;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @Rule
    public final MainActivityTest.Gate gate = new MainActivityTest.Gate();

    static MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Half a second of idling lets the work posted during setup run, so the menu is used on a
        // settled screen.
        TestAccounts.idle(500);
        return main;
    }

    static int count(Uri uri) {
        android.database.Cursor c = TestAccounts.device().getContentResolver().query(uri, null, null, null, null);
        // No selection is passed, so every row is counted; the cursor is closed before the count
        // is returned.
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void exitLogsOutAndDeletesHistoryOnlyWhenSet() throws Exception {
        Application app = TestAccounts.device();
        String me = TestAccounts.register("mexit");
        TestAccounts.signIn(me);
        // One stored message and one shown notification give exit something to remove. The
        // notification must go on every exit, but the message only once DeleteHistory is set.
        ContentValues msg = new ContentValues();
        msg.put("jid", "x@" + config.ServerConfig.domain);
        msg.put("body", "hi");
        app.getContentResolver().insert(MelodyProvider.MESSAGES_URI, msg);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(5, new NotificationCompat.Builder(app).setSmallIcon(R.drawable.icon_msg).build());

        MainActivity main = open();
        shadowOf(main).clickMenuItem(R.id.exit);
        assertTrue(main.isFinishing());
        assertEquals(MelodyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // With DeleteHistory not set, exit clears the notifications but keeps the single message
        // row.
        assertEquals(0, shadowOf(nm).size());
        assertEquals(1, count(MelodyProvider.MESSAGES_URI));

        // A second MainActivity is opened because the first has finished. The settings screen is
        // built from the intent the prefs item started with request code 3.
        main = open();
        shadowOf(main).clickMenuItem(R.id.prefs);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, settings.requestCode);
        Preferences prefs = Robolectric.buildActivity(Preferences.class, settings.intent).setup().get();
        // Only the presence of these keys is checked, not their values.
        for (String key : new String[]{"FontSize", "LoadAvatar", "hideOffline", "soundDisabled", "vibrationModet", "statusawayq"}) {
            assertNotNull(key, prefs.findPreference(key));
        }
        ((CheckBoxPreference) prefs.findPreference("DeleteHistory")).setChecked(true);
        shadowOf(main).clickMenuItem(R.id.exit);
        assertEquals(0, count(MelodyProvider.MESSAGES_URI));
    }

    @Test
    public void menuOpensItsScreens() throws Exception {
        String me = TestAccounts.register("mmenu");
        TestAccounts.signIn(me);
        MainActivity main = open();
        ShadowActivity shadow = shadowOf(main);
        // Each click is followed by reading the next started intent, so the intents are checked in
        // click order. The search and shop items use startActivityForResult, which lets their
        // request codes, 5 and 10, be checked.
        shadow.clickMenuItem(R.id.frinds_search);
        ShadowActivity.IntentForResult find = shadow.getNextStartedActivityForResult();
        assertEquals(SerashUsers.class.getName(), find.intent.getComponent().getClassName());
        assertEquals(5, find.requestCode);
        shadow.clickMenuItem(R.id.mtgr);
        ShadowActivity.IntentForResult shop = shadow.getNextStartedActivityForResult();
        assertEquals(service.class.getName(), shop.intent.getComponent().getClassName());
        assertEquals(10, shop.requestCode);
        shadow.clickMenuItem(R.id.mProfile);
        assertEquals(ProfailActivitynew.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.help);
        Intent help = shadow.getNextStartedActivity();
        // Help must send a VIEW intent; only its https scheme is checked, not the address.
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https", help.getData().getScheme());
        shadow.clickMenuItem(R.id.shari);
        // Share wraps the SEND intent in a chooser, so the real intent is taken from EXTRA_INTENT,
        // and its text must contain id=org.nornevo.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=org.nornevo"));
        shadow.clickMenuItem(R.id.admin);
        assertEquals(SDiscovery.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // The two messaging items match the two command nodes by index. Each must open
        // DataFormActivity for the signed-in account and ServerConfig.jid, with comndx set.
        String[] nodes = {"http://jabber.org/protocol/admin#msg-users", "http://jabber.org/protocol/admin#vipmsg"};
        int[] items = {R.id.msgsendz, R.id.msgsendvip};
        for (int i = 0; i < 2; i++) {
            shadow.clickMenuItem(items[i]);
            Intent form = shadow.getNextStartedActivity();
            assertEquals(DataFormActivity.class.getName(), form.getComponent().getClassName());
            assertEquals(nodes[i], form.getStringExtra("node"));
            assertEquals(me, form.getStringExtra("account"));
            assertEquals(config.ServerConfig.jid, form.getStringExtra("jid"));
            assertTrue(form.getBooleanExtra("comndx", false));
        }
        // These two items open plain dialogs, each recognised only by a view its layout contains.
        shadow.clickMenuItem(R.id.add_rooms);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.room_name));
        shadow.clickMenuItem(R.id.add);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.userjid));
    }

    @Test
    public void supportDialogSendsTheTextToTheSystemJid() throws Exception {
        String me = TestAccounts.register("msupp");
        MelodyService service = TestAccounts.signIn(me);
        final List<Message> sent = new ArrayList<>();
        // A sending listener filtered to Message records each outgoing message on this account's
        // connection, so the test sees what the dialog sends without a second client.
        service.getConnection(me).addPacketSendingListener(new PacketListener() {
            public void processPacket(Packet p) {
                sent.add((Message) p);
            }
        }, new PacketTypeFilter(Message.class));
        MainActivity main = open();
        shadowOf(main).clickMenuItem(R.id.support);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.help_description_tv);
        // The first click, with empty text, must set an error on the field and send nothing, so
        // only the second click produces a message.
        dialog.findViewById(R.id.help_description_button).performClick();
        assertNotNull(text.getError());
        text.setText("help me");
        dialog.findViewById(R.id.help_description_button).performClick();
        TestAccounts.await(() -> !sent.isEmpty());
        // Only the first recorded message is checked: it must go to ServerConfig.systemJid with
        // the typed body, and the dialog must have closed.
        assertEquals(config.ServerConfig.systemJid, sent.get(0).getTo());
        assertEquals("help me", sent.get(0).getBody());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void accountsLogsOutDeletesTheRowAndOpensLogin() throws Exception {
        String me = TestAccounts.register("macct");
        MelodyService service = TestAccounts.signIn(me);
        MainActivity main = open();
        shadowOf(main).clickMenuItem(R.id.accounts);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming logs the account out. The await comes before the row and intent checks
        // because the disconnect may finish after the click.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestAccounts.await(() -> !service.isAccountConnected(me));
        assertEquals(0, count(MelodyProvider.ACCOUNTS_URI));
        assertEquals(rxsem.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statusDialogDisconnectsAndConnects() throws Exception {
        String me = TestAccounts.register("mstat");
        MelodyService service = TestAccounts.signIn(me);
        MainActivity main = open();
        // The status item is taken from the toolbar's menu so that its icon can be read after each
        // toggle; getCreatedFromResId tells which drawable it was last set from.
        MenuItem status = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.statuszx);
        shadowOf(main).clickMenuItem(R.id.statuszx);
        // The same dialog button disconnects when the account is connected and connects it when it
        // is not, so two rounds must end connected and showing the onn icon again.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        TestAccounts.await(() -> !service.isAccountConnected(me));
        assertNotEquals(R.drawable.onn, shadowOf(status.getIcon()).getCreatedFromResId());
        shadowOf(main).clickMenuItem(R.id.statuszx);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        // The connection and the icon are polled together because the icon may change after the
        // connection is back.
        TestAccounts.await(() -> service.isAccountConnected(me)
                && shadowOf(status.getIcon()).getCreatedFromResId() == R.drawable.onn);
    }
}
