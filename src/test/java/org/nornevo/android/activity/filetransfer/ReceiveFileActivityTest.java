/*
 * Robolectric tests of incoming file offers. A second account sends a file with Smack's file
 * transfer to the app's signed-in connection. The offer notification's content intent opens
 * ReceiveFileActivity, and accepting writes the file into StoragePaths.imagesDir. The other test
 * opens the screen without an offer and expects it to finish at once.
 */
package org.nornevo.android.activity.filetransfer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.TestAccounts;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.chatui.StoragePaths;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** A contact sends a file: the offer notification opens the screen, which accepts it into the images folder. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveFileActivityTest {

    @Test
    public void offeredFileIsShownAcceptedAndSaved() throws Exception {
        String me = TestAccounts.register("rfme");
        String other = TestAccounts.register("rfot");
        MelodyService service = TestAccounts.signIn(me);
        XMPPConnection sender = TestAccounts.login(other);
        try {
            File file = File.createTempFile("offer", ".txt");
            try (FileWriter w = new FileWriter(file)) {
                w.write("hello file");
            }
            // The target is the full user string of the app's connection, resource included, since
            // an outgoing transfer is addressed to a full JID.
            OutgoingFileTransfer out = new FileTransferManager(sender)
                    .createOutgoingFileTransfer(service.getConnection(me).getUser());
            out.sendFile(file, "a note");
            ShadowNotificationManager nm = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE));
            // The offer shows as notification 4; the intent saved in its content PendingIntent is
            // what a tap would start.
            TestAccounts.await(() -> nm.getNotification(4) != null);
            Intent tap = shadowOf(nm.getNotification(4).contentIntent).getSavedIntent();
            ReceiveFileActivity screen = Robolectric.buildActivity(ReceiveFileActivity.class, tap).setup().get();
            String info = ((TextView) screen.findViewById(R.id.receive_file_info)).getText().toString();
            // The info text must name both the file and the sender; on failure the message shows
            // the text.
            assertTrue(info, info.contains(file.getName()) && info.contains(other));
            screen.findViewById(R.id.receive_file_accept).performClick();
            File saved = new File(StoragePaths.imagesDir, file.getName());
            // Progress is reported as notification 3, and the file is read only once its text
            // reads "Completed".
            TestAccounts.await(() -> nm.getNotification(3) != null
                    && "Completed".equals(nm.getNotification(3).extras.getString(Notification.EXTRA_TEXT)));
            assertEquals("hello file", new String(Files.readAllBytes(saved.toPath())));
            assertTrue(screen.isFinishing());
        } finally {
            sender.disconnect();
        }
    }

    @Test
    public void withoutAnOfferTheScreenCloses() {
        // With no offer in the intent, setup must already have finished the activity.
        assertTrue(Robolectric.buildActivity(ReceiveFileActivity.class).setup().get().isFinishing());
    }
}
