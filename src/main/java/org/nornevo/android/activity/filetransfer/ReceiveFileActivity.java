/*
 * Holds the latest incoming file offer in a static field so that the screen opened from the
 * notification can take it. onCreate takes the offer and clears it, then shows the sender, the
 * file name and the size in KiB. Reject declines the offer, while Accept receives it on a new
 * thread and closes the screen. The receiving thread saves into the images directory and refreshes
 * the transfer notification once a second until the transfer is done, then once more with the
 * final status.
 */
package org.nornevo.android.activity.filetransfer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.nornevo.R;
import org.nornevo.chatui.Notifications;
import org.nornevo.chatui.StoragePaths;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

/**
 * Shows the file a contact offers and accepts it into StoragePaths.imagesDir, or rejects it.
 */
public class ReceiveFileActivity extends Activity {

    /**
     * Only the most recent offer is kept, so a second offer that arrives before the screen opens
     * replaces the first.
     */
    static FileTransferRequest pending;

    /**
     * Added to each connection's FileTransferManager: keeps the offer and posts the notification
     * that opens this screen.
     */
    public static class OfferListener implements FileTransferListener {
        @Override
        public void fileTransferRequest(FileTransferRequest request) {
            pending = request;
            Notifications.showFileReceiveNotification();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The offer is read into a final local and then cleared, so the click handlers keep this
        // offer even if a later one arrives, and a recreated screen finds null and closes.
        final FileTransferRequest request = pending;
        pending = null;
        if (request == null) {
            finish();
            return;
        }
        // The offer text gives the size in whole KiB by integer division, so 1536 bytes shows as 1
        // and anything under 1024 bytes shows as 0.
        setContentView(R.layout.receive_file);
        ((TextView) findViewById(R.id.receive_file_info)).setText(getString(R.string.receive_file_offer,
                request.getRequestor(), request.getFileName(), request.getFileSize() / 1024));
        findViewById(R.id.receive_file_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting and receiving block on the network, so they run on their own thread;
                // the screen finishes at once and the notification carries the progress.
                new Thread() {
                    public void run() {
                        receive(request);
                    }
                }.start();
                finish();
            }
        });
        findViewById(R.id.receive_file_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                request.reject();
                finish();
            }
        });
    }

    /**
     * Receives the file and keeps the transfer notification up to date until it ends.
     */
    static void receive(FileTransferRequest request) {
        IncomingFileTransfer transfer = request.accept();
        File dir = new File(StoragePaths.imagesDir);
        dir.mkdirs();
        try {
            // Only the last path part of the offered name is used, so a/b/photo.jpg is saved as
            // photo.jpg directly inside the images directory.
            transfer.recieveFile(new File(dir, new File(request.getFileName()).getName()));
            // The receive call starts the transfer and returns, so this loop polls isDone once a
            // second to refresh the notification.
            while (!transfer.isDone()) {
                Notifications.showFileTransferNotification(request.getFileName(), transfer.getStatus());
                Thread.sleep(1000);
            }
        } catch (XMPPException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // On interrupt the transfer is cancelled, and the final notification below shows the
            // resulting status.
            transfer.cancel();
        }
        // This runs after success, after a receive error and after a cancel, so the notification
        // always ends on the last known status.
        Notifications.showFileTransferNotification(request.getFileName(), transfer.getStatus());
    }
}
