/*
 * Exercises room actions that depend on the signed-in account's points, against a live chat server
 * and the test WebHost. openRoom signs in with the given credit, joins a fresh room and builds the
 * chat screen. It stores room, service and screen in fields that the helpers and close use. drawer
 * fires a drawer item and confirms the first dialog, and ok presses a dialog's positive button.
 * occupant and next provide a second plain client and a wait for a matching message. get fetches
 * an address.
 */
package org.nornevo.android.Chats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import java.io.File;
import java.nio.file.Files;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.nornevo.android.utils.CryptoUtils;
import org.nornevo.imageslider.FullScreenViewActivity;
import org.robolectric.shadows.ShadowToast;
import webhost.WebHost;
import android.content.Intent;
import android.widget.EditText;
import com.appeaser.sublimenavigationviewlibrary.SublimeNavigationView;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.TestAccounts;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.kmal.service;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PaidRoomActionsTest {

    /**
     * Set by openRoom; occupant and the audio page addresses are built from it.
     */
    private String room;
    private MelodyService service;
    /**
     * Kept so close can pause, stop and destroy the screen even when an assertion fails; it stays
     * null if openRoom was never reached.
     */
    private org.robolectric.android.controller.ActivityController<ActivityChatDetails> screen;

    @org.junit.After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
    }

    private ActivityChatDetails openRoom(int credit) throws Exception {
        // The credit goes to signInWithPoints: the tests use 0 to reach the refusal path and 2000
        // for the paid actions.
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
        // Each drawer item used with this helper opens a confirmation dialog first, which this
        // confirms. The tests then call ok again for the dialog that follows.
        ok();
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs 10 ms of queued main-thread work, so a new dialog or started activity is in place
        // before the next step reads it.
        TestAccounts.idle(10);
    }

    /** With 0 points the song upload is refused and "buy points" opens the points screen (request 11). */
    @Test
    public void lowCreditOpensThePointsScreen() throws Exception {
        ActivityChatDetails chat = openRoom(0);
        drawer(chat, R.id.send_audio);
        // drawer confirmed the upload prompt. With 0 points the next dialog is the refusal, and
        // its positive button, "buy points", starts the points screen.
        ok();
        ShadowActivity.IntentForResult next = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(service.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(11, next.requestCode);
    }

    static byte[] get(String address) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(address).openConnection();
        // Returns the body only for status 200 and null for any other status, which the removal
        // test relies on; connection failures throw instead.
        return c.getResponseCode() == 200 ? c.getInputStream().readAllBytes() : null;
    }

    /** Another occupant of the room, as a plain client. */
    private MultiUserChat occupant() throws Exception {
        // Registers and signs in a new account on every call and joins as "other". The tests leave
        // the room but never disconnect this connection.
        MultiUserChat there = new MultiUserChat(TestAccounts.login(TestAccounts.register("occ")), room);
        there.join("other");
        return there;
    }

    private static Message next(MultiUserChat there, java.util.function.Predicate<Message> wanted) {
        Message[] found = new Message[1];
        TestAccounts.await(() -> {
            // Drains queued room messages on each poll and keeps the first match. Non-matching
            // messages read before it are dropped. Once a match is found, the loop's update still
            // polls one more message, which is also dropped.
            for (Message m = there.pollMessage(); m != null && found[0] == null; m = there.pollMessage()) {
                if (wanted.test(m)) found[0] = m;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A picked picture goes to the web host, reaches the other occupant as a picture message, and its row opens the viewer. */
    @Test
    public void pictureIsSentAndItsRowOpensTheViewer() throws Exception {
        WebHost.start();
        ActivityChatDetails chat = openRoom(0);
        MultiUserChat there = occupant();
        SublimeNavigationView nav = (SublimeNavigationView) chat.findViewById(R.id.chat_navigation);
        // Fires the picture item through the listener directly, without drawer's confirmation
        // step. It must start a picker for result with request code 68.
        chat.menuListener.onNavigationMenuEvent(null, nav.getMenu().findItem(R.id.text_with_badge_item_15));
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(68, pick.requestCode);
        File png = File.createTempFile("pick", ".png");
        // A real 40 by 30 PNG, so the width check on the viewer's bitmap can tell it was decoded
        // from this file.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // Feeds the picker's result back to the screen as if this file had been chosen, which
        // starts the upload.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        // The first message carrying a filetype is the picture notice. Its file property holds the
        // uploaded address, and fetching that address must return exactly the bytes written.
        Message got = next(there, m -> m.getProperty("filetype") != null);
        assertEquals("img", got.getProperty("filetype"));
        String address = (String) got.getProperty("file");
        assertArrayEquals(Files.readAllBytes(png.toPath()), get(address));
        there.leave();

        ListView list = chat.findViewById(R.id.chat_messages);
        int[] row = {-1};
        // Scans until an img row appears; if there are several, the last one's index is kept.
        TestAccounts.await(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if ("img".equals(((ChatDetailsInfo) list.getAdapter().getItem(i)).getKind())) row[0] = i;
            }
            return row[0] >= 0;
        });
        // Clicking the row must open the viewer with the same address in its image extra.
        list.performItemClick(null, row[0], 0);
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(address, viewer.getStringExtra("image"));
        ViewGroup content = Robolectric.buildActivity(FullScreenViewActivity.class, viewer).setup().get().findViewById(android.R.id.content);
        // Waits until the viewer has decoded a bitmap 40 pixels wide, the width of the picked
        // file.
        TestAccounts.await(() -> ((ImageView) content.getChildAt(0)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable()).getBitmap().getWidth() == 40);
    }

    /** With 2000 points: the subject changes; a picked song goes on the room's audio page, the room gets the notice. */
    @Test
    public void paidActionsRunWithPoints() throws Exception {
        WebHost.start();
        ActivityChatDetails chat = openRoom(2000);
        MultiUserChat there = occupant();
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.chat_subject));
        // Confirms the subject action's first dialog, after which the latest dialog is the text
        // prompt.
        ok();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.edit1)).setText("paid subject");
        ok();
        // Reads the subject from the service's own room object for the current account, not from
        // the second client.
        MultiUserChat muc = service.getMultiUserChats(MelodyService.currentAccount).get(room);
        TestAccounts.await(() -> "paid subject".equals(muc.getSubject()));

        drawer(chat, R.id.send_audio);
        ok();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(72, pick.requestCode);
        File song = File.createTempFile("song", ".mp3");
        Files.write(song.toPath(), "la la".getBytes());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        // The room notice has the body "is Upload Room" and carries the uploaded file's name in
        // its thread field.
        String name = next(there, m -> "is Upload Room".equals(m.getBody())).getThread();
        there.leave();
        // The room's audio page address is majd18(2) followed by the room's local part. The page
        // must list the new name, and the address ending in that name must serve the song's bytes.
        String page = CryptoUtils.majd18(2) + StringUtils.parseName(room);
        assertTrue(new String(get(page)).contains(name));
        assertEquals("la la", new String(get(page + "/" + name)));
        // The screen also shows a toast naming the uploader's nickname.
        TestAccounts.await(() -> "me put up a new room song".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Removing a song by its name (200 points) takes it off the room's audio page. */
    @Test
    public void songRemovalTakesItOffTheAudioPage() throws Exception {
        WebHost.start();
        ActivityChatDetails chat = openRoom(2000);
        // Puts a song straight on the web host first and checks for 200, so the removal has
        // something to delete.
        String song = CryptoUtils.majd18(2) + StringUtils.parseName(room) + "/123.mp3";
        java.net.HttpURLConnection put = (java.net.HttpURLConnection) new java.net.URL(song).openConnection();
        put.setDoOutput(true);
        put.getOutputStream().write("la la".getBytes());
        assertEquals(200, put.getResponseCode());

        drawer(chat, R.id.remove_audio);
        ok();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit1)).setText("123.mp3");
        ok();
        // Waits until the address answers with a status other than 200, which get reports as null;
        // any connection error fails the test.
        TestAccounts.await(() -> {
            try {
                return get(song) == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
