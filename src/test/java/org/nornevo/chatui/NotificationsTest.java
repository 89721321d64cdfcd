/*
 * Raises four kinds of notification through the code paths that post them: file offer, room
 * invitation, finished transfer and chat message. It checks each one under the id the test
 * expects.
 */
package org.nornevo.chatui;

import static org.junit.Assert.*;
import static org.nornevo.TestAccounts.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.android.activity.filetransfer.ReceiveFileActivity;
import org.robolectric.RobolectricTestRunner;
import static org.robolectric.Shadows.shadowOf;

/** Notifications as their callers raise them: each on a channel that exists; */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Fails unless a notification is posted under this id and the manager knows its channel.
     * getNotificationChannel returns null for a channel that was never created.
     */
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
        // A null request is enough for the offer listener to post its notification.
        new ReceiveFileActivity.OfferListener().fileTransferRequest(null);
        posted(nm, 4);
        XMPPConnection other = login(b);
        try {
            MultiUserChat muc = new MultiUserChat(other, "n" + System.nanoTime() + "@conference.chatserver.example");
            muc.join("bob");
            // An empty submitted form unlocks the new room, so the invitation can be sent from it.
            muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
            muc.invite(a, "come");
            // The invitation arrives asynchronously, so the test waits for id 7 before checking
            // its channel.
            await(() -> shadowOf(nm).getNotification(7) != null);
            posted(nm, 7);
        } finally {
            other.disconnect();
        }
        Notifications.showFileTransferNotification("song.mp3", FileTransfer.Status.complete);
        posted(nm, 3);

        Notifications.showMessageNotification(a, b, Notifications.ChatType.Chat, "hello", null, null, null, null, null);
        posted(nm, 0);
    }
}
