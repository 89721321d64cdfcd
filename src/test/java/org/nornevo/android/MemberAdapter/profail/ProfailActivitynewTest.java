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
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.android.Chats.ChatEntry;
import org.nornevo.android.talk.AppRegistry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Own profile: loads the own vCard, edits and saves vCard and presence, allow-PM switch, blocked list. */
@RunWith(RobolectricTestRunner.class)
public class ProfailActivitynewTest {

    static String text(ProfailActivitynew page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static void edit(ProfailActivitynew page, int row, String value) {
        page.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit1)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void loadsEditsAndSavesOwnCardAndPresence() throws Exception {
        String alice = register("ma"), bob = register("mb");
        XMPPConnection a = login(alice), b = login(bob);
        try {
            VCard card = new VCard();
            card.setNickName("Alice A");
            card.setAddressFieldHome("CTRY", "Chile");
            card.setEmailHome("alice@mail.example");
            card.save(a);
            b.getRoster().createEntry(alice, "Alice", null);
            await(() -> b.getRoster().getEntry(alice) != null && b.getRoster().getEntry(alice).getType() == org.jivesoftware.smack.packet.RosterPacket.ItemType.to);
            a.disconnect();
            signIn(alice);
            ProfailActivitynew page = Robolectric.buildActivity(ProfailActivitynew.class).setup().get();
            await(() -> text(page, R.id.profile_settings_name_value).equals("Alice A"));
            assertEquals("Chile", text(page, R.id.profile_settings_country_value));
            assertEquals("alice@mail.example", text(page, R.id.profile_settings_mail_value));

            edit(page, R.id.profile_settings_name_row, "Alicia");
            edit(page, R.id.profile_settings_country_row, "Peru");
            edit(page, R.id.profile_settings_status_row, "busy now");
            ((Spinner) page.findViewById(R.id.statuss)).setSelection(3);
            page.findViewById(R.id.profile_settings_allow_pm_switch).performClick();
            assertTrue(PreferenceManager.getDefaultSharedPreferences(page).getBoolean("nutmsgz", false));
            java.io.File png = java.io.File.createTempFile("pick", ".png");
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
            page.findViewById(R.id.avatar_change_button).performClick();
            android.content.Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
            shadowOf(page).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(png)));
            shadowOf(page).clickMenuItem(R.id.statuszx);
            await(() -> {
                Presence p = b.getRoster().getPresence(alice);
                return p.getMode() == Presence.Mode.dnd && "busy now".equals(p.getStatus());
            });
            VCard saved = new VCard();
            await(() -> {
                try {
                    saved.load(b, alice);
                } catch (Exception e) {
                    return false;
                }
                return "Alicia".equals(saved.getNickName());
            });
            assertEquals("Peru", saved.getAddressFieldHome("CTRY"));
            assertTrue(saved.getAvatar() != null && saved.getAvatar().length > 0);
            assertTrue(page.isFinishing());
        } finally {
            a.disconnect();
            b.disconnect();
        }
    }

    @Test
    public void blockedListRemovesSelectedUsers() throws Exception {
        String alice = register("mc");
        signIn(alice);
        ChatEntry blocked = new ChatEntry();
        blocked.jid = "pest@" + config.ServerConfig.domain;
        AppRegistry.chatManager.add(blocked);
        ProfailActivitynew page = Robolectric.buildActivity(ProfailActivitynew.class).setup().get();
        page.getSharedPreferences("com.MeloDyTalk.block", 0).edit().putString("jid_" + blocked.jid, blocked.jid).commit();
        page.findViewById(R.id.profile_settings_showblockedd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        int at = AppRegistry.chatManager.entries.indexOf(blocked);
        list.getAdapter().getView(at, null, list).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(AppRegistry.chatManager.entries.contains(blocked));
        assertFalse(page.getSharedPreferences("com.MeloDyTalk.block", 0).contains("jid_" + blocked.jid));
    }
}
