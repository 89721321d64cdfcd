/*
 * Robolectric tests that drive the own-profile screen against a live chat server, using accounts
 * from TestAccounts. The first test seeds a vCard from a plain connection and signs the same user
 * into the app. It then edits rows through their dialogs, supplies an avatar through a faked
 * picker result and saves from the menu. A second connection then reads back the presence and the
 * card. The second test checks that a card whose load found no connection is not written back when
 * only the status is saved, and the third removes an entry through the blocked-list dialog.
 */
package org.nornevo.android.MemberAdapter.profail;

import static org.junit.Assert.*;
import static org.nornevo.TestAccounts.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.android.Chats.ChatEntry;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.talk.AppRegistry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Own profile: loads the own vCard, edits and saves vCard and presence, allow-PM switch, blocked list. */
@RunWith(RobolectricTestRunner.class)
public class ProfailActivitynewTest {

    /**
     * The id must belong to a TextView, or the cast fails.
     */
    static String text(ProfailActivitynew page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Clicking a row is expected to open an AlertDialog holding R.id.edit1. The value is typed
     * there and the positive button pressed, and idling 100 ms lets that click's work run before
     * the next edit starts.
     */
    static void edit(ProfailActivitynew page, int row, String value) {
        page.findViewById(row).performClick();
        // getLatestAlertDialog returns the most recently shown dialog, so this has to follow the
        // click directly.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit1)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** The plain colour a JPEG pixel stands for. */
    static Color near(int rgb) {
        // Each channel above 128 becomes 255 and the rest become 0, so a JPEG-blurred green such
        // as (12, 240, 30) maps back to exactly (0, 255, 0).
        Color c = new Color(rgb);
        return new Color(c.getRed() > 128 ? 255 : 0, c.getGreen() > 128 ? 255 : 0, c.getBlue() > 128 ? 255 : 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels for the avatar
    public void loadsEditsAndSavesOwnCardAndPresence() throws Exception {
        // The first account owns the profile; the second watches its presence and reads its card.
        String alice = register("ma"), bob = register("mb");
        XMPPConnection a = login(alice), b = login(bob);
        try {
            VCard card = new VCard();
            card.setNickName("Alice A");
            card.setAddressFieldHome("CTRY", "Chile");
            card.setEmailHome("alice@mail.example");
            card.save(a);
            // Waiting for roster item type "to" means the subscription was accepted, so the app's
            // presence later reaches the watcher.
            b.getRoster().createEntry(alice, "Alice", null);
            await(() -> b.getRoster().getEntry(alice) != null && b.getRoster().getEntry(alice).getType() == org.jivesoftware.smack.packet.RosterPacket.ItemType.to);
            // The seeding connection is dropped before the app signs in as the same user, so the
            // presence checked later comes from the app's session.
            a.disconnect();
            signIn(alice);
            // The card loads asynchronously after setup(), so the name is awaited rather than
            // asserted at once.
            ProfailActivitynew page = Robolectric.buildActivity(ProfailActivitynew.class).setup().get();
            await(() -> text(page, R.id.profile_settings_name_value).equals("Alice A"));
            assertEquals("Chile", text(page, R.id.profile_settings_country_value));
            assertEquals("alice@mail.example", text(page, R.id.profile_settings_mail_value));

            edit(page, R.id.profile_settings_name_row, "Alicia");
            edit(page, R.id.profile_settings_country_row, "Peru");
            // The check after saving expects this spinner position to publish Presence.Mode.dnd.
            edit(page, R.id.profile_settings_status_row, "busy now");
            ((Spinner) page.findViewById(R.id.statuss)).setSelection(3);
            // The switch writes "nutmsgz" to the default preferences, and the value is readable at
            // once without idling.
            page.findViewById(R.id.profile_settings_allow_pm_switch).performClick();
            assertTrue(PreferenceManager.getDefaultSharedPreferences(page).getBoolean("nutmsgz", false));
            java.io.File png = java.io.File.createTempFile("pick", ".png");
            // Red fills the whole image, green covers x 80 to 399, blue covers x 400 to 479 and
            // yellow the top 43 rows. A centred square crop of this 320-high image starts at (480
            // - 320) / 2 = 80, so it takes exactly the green band and no red or blue.
            BufferedImage picked = new BufferedImage(480, 320, BufferedImage.TYPE_INT_RGB); // 3:2, wider than the screen
            Graphics2D g = picked.createGraphics();
            g.setColor(Color.RED); // the left and right sixths: cut off by a centred crop
            g.fillRect(0, 0, 480, 320);
            g.setColor(Color.GREEN);
            g.fillRect(80, 0, 320, 320);
            g.setColor(Color.BLUE);
            g.fillRect(400, 0, 80, 320);
            g.setColor(Color.YELLOW); // the top band: kept when the height is not stretched
            g.fillRect(0, 0, 480, 43);
            javax.imageio.ImageIO.write(picked, "png", png);
            page.findViewById(R.id.avatar_change_button).performClick();
            // The avatar button starts an activity for result, and the test answers that request
            // with RESULT_OK and the temp PNG's file Uri, as a picker would.
            android.content.Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
            shadowOf(page).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(png)));
            android.graphics.Bitmap preview = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) page.findViewById(R.id.profile_picture_view)).getDrawable()).getBitmap();
            // A 3:2 source must give a preview two thirds as high as it is wide, e.g. 480 wide and
            // 320 high.
            assertEquals(preview.getWidth() * 2 / 3, preview.getHeight()); // the preview keeps the proportions
            // The statuszx menu item saves the profile; the watcher must then see mode dnd
            // together with the typed status.
            shadowOf(page).clickMenuItem(R.id.statuszx);
            await(() -> {
                Presence p = b.getRoster().getPresence(alice);
                return p.getMode() == Presence.Mode.dnd && "busy now".equals(p.getStatus());
            });
            VCard saved = new VCard();
            // load throws while the card is not yet readable, so an exception counts as "not yet"
            // and polling continues until the new nickname appears.
            await(() -> {
                try {
                    saved.load(b, alice);
                } catch (Exception e) {
                    return false;
                }
                return "Alicia".equals(saved.getNickName());
            });
            assertEquals("Peru", saved.getAddressFieldHome("CTRY"));
            BufferedImage avatar = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(saved.getAvatar()));
            // The centred 320x320 square is scaled to 170x170. Points x = 8, 85 and 160 on row 100
            // all fall in the former green band, so a crop that kept the red or blue sixths would
            // fail at 8 or 160. Row 3 lies in the yellow band, which spans about 43 * 170 / 320 ≈
            // 23 rows after scaling.
            assertEquals(170, avatar.getWidth()); // the centre, proportions kept
            assertEquals(170, avatar.getHeight());
            for (int x : new int[] {8, 85, 160}) assertEquals(Color.GREEN, near(avatar.getRGB(x, 100)));
            assertEquals(Color.YELLOW, near(avatar.getRGB(85, 3)));
            // Saving also finishes the activity.
            assertTrue(page.isFinishing());
        } finally {
            a.disconnect();
            b.disconnect();
        }
    }

    @Test
    public void aCardThatFailedToLoadIsNotSavedOverTheServers() throws Exception {
        String alice = register("md");
        XMPPConnection a = login(alice);
        try {
            VCard card = new VCard();
            card.setNickName("Alice A");
            card.save(a);
            MelodyService s = signIn(alice);
            // The app is disconnected before the page opens, so the card load fails; the dialog
            // closing marks the end of that failed attempt.
            s.disconnect(); // the load finds no connection
            ProfailActivitynew page = Robolectric.buildActivity(ProfailActivitynew.class).setup().get();
            await(() -> !ShadowDialog.getLatestDialog().isShowing());
            // The app reconnects so that the presence save can reach the server.
            s.connect();
            await(() -> s.isAccountConnected(alice));
            edit(page, R.id.profile_settings_status_row, "back soon");
            shadowOf(page).clickMenuItem(R.id.statuszx);
            // The owner's presence is read through the full JID with resource "test".
            await(() -> "back soon".equals(a.getRoster().getPresence(alice + "/test").getStatus()));
            // The card is saved on its own thread, so a fixed pause gives it time to run. The
            // nickname must still be the seeded one, showing the empty loaded card was not written
            // over the server's.
            Thread.sleep(1000); // the card's save thread
            VCard now = new VCard();
            now.load(a, alice);
            assertEquals("Alice A", now.getNickName());
        } finally {
            a.disconnect();
        }
    }

    @Test
    public void blockedListRemovesSelectedUsers() throws Exception {
        String alice = register("mc");
        signIn(alice);
        ChatEntry blocked = new ChatEntry();
        // A blocked JID on the test server's domain is added to the chat manager's entries so the
        // dialog lists it.
        blocked.jid = "pest@" + config.ServerConfig.domain;
        AppRegistry.chatManager.add(blocked);
        ProfailActivitynew page = Robolectric.buildActivity(ProfailActivitynew.class).setup().get();
        // Blocked users are kept in the "com.MeloDyTalk.block" preferences under "jid_" plus the
        // JID, and commit() writes the entry before the dialog is opened.
        page.getSharedPreferences("com.MeloDyTalk.block", 0).edit().putString("jid_" + blocked.jid, blocked.jid).commit();
        page.findViewById(R.id.profile_settings_showblockedd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // The dialog's rows follow the order of chatManager.entries, so the entry's index there is
        // its row. Clicking that row selects it before the positive button applies the removal.
        int at = AppRegistry.chatManager.entries.indexOf(blocked);
        list.getAdapter().getView(at, null, list).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // Removal drops the entry from the chat manager and deletes its key from the block
        // preferences.
        assertFalse(AppRegistry.chatManager.entries.contains(blocked));
        assertFalse(page.getSharedPreferences("com.MeloDyTalk.block", 0).contains("jid_" + blocked.jid));
    }
}
