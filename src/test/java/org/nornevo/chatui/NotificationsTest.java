package org.nornevo.chatui;

import static org.junit.Assert.*;
import static org.nornevo.TestAccounts.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.android.activity.filetransfer.ReceiveFileActivity;
import org.robolectric.RobolectricTestRunner;
import static org.robolectric.Shadows.shadowOf;

/** Notifications as their callers raise them: each on a channel that exists; the sound setting. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private static Notification posted(NotificationManager nm, int id) {
        Notification n = shadowOf(nm).getNotification(id);
        assertNotNull(n);
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        return n;
    }

    @Test
    public void invitationFileOfferTransferAndMessageNotificationsPostOnAChannel() throws Exception {
        String a = register("na"), b = register("nb");
        signIn(a);
        NotificationManager nm = (NotificationManager) device().getSystemService(Context.NOTIFICATION_SERVICE);
        XMPPConnection other = login(b);
        try {
            MultiUserChat muc = new MultiUserChat(other, "n" + System.nanoTime() + "@conference.chatserver.example");
            muc.join("bob");
            muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
            muc.invite(a, "come");
            await(() -> shadowOf(nm).getNotification(7) != null);
            posted(nm, 7);
        } finally {
            other.disconnect();
        }
        new ReceiveFileActivity.OfferListener().fileTransferRequest(null);
        posted(nm, 4);
        Notifications.showFileTransferNotification("song.mp3", FileTransfer.Status.complete);
        posted(nm, 3);

        PreferenceManager.getDefaultSharedPreferences(device()).edit().putBoolean("soundDisabled", true).commit();
        Notifications.showMessageNotification(a, b, Notifications.ChatType.Chat, "quiet", null, null, null, null, null);
        assertNull(posted(nm, 0).sound);
        PreferenceManager.getDefaultSharedPreferences(device()).edit().putBoolean("soundDisabled", false).commit();
        Notifications.showMessageNotification(a, b, Notifications.ChatType.Chat, "loud", null, null, null, null, null);
        assertNotNull(posted(nm, 0).sound);
    }
}
