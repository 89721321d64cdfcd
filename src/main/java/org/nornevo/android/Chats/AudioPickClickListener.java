/*
 * Handles a dialog choice that lets the user pick an audio file, gated on the point balance kept
 * as text in IncomingMessageListener.cachedTitle. With at least 500 points it opens a chooser over
 * the system audio picker; with fewer it shows a low-credit dialog whose buy button leads to the
 * purchase screen through BuyPointsClickListener.
 */
package org.nornevo.android.Chats;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.Toast;

import org.nornevo.R;
import org.nornevo.incoming.IncomingMessageListener;

class AudioPickClickListener implements DialogInterface.OnClickListener {
    /**
     * Gives access to the hosting activity as owner.activity; BuyPointsClickListener reaches the
     * same activity through this field.
     */
    final MenuSelectionListener owner;

    AudioPickClickListener(MenuSelectionListener menuSelectionListener) {
        this.owner = menuSelectionListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        try {
            // Picking an audio file needs at least 500 points
            if (Integer.parseInt(IncomingMessageListener.cachedTitle) >= 500) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                // Request code 72 is how the activity tells this audio pick apart when the result
                // comes back.
                this.owner.activity.startActivityForResult(Intent.createChooser(intent, null), 72);
            } else {
                // The later setPositiveButton and setNegativeButton calls replace the earlier null
                // ones, so Buy points opens the purchase screen and Cancel only closes the dialog.
                new AlertDialog.Builder(this.owner.activity).setIcon(R.drawable.ic_send_cancel_dnd)
                        .setTitle(this.owner.activity.getString(R.string.Lowcredit))
                        .setMessage(this.owner.activity.getString(R.string.reditpointsPleasebuypointstocontinue))
                        .setPositiveButton(this.owner.activity.getString(R.string.Buypoints), null)
                        .setNegativeButton(this.owner.activity.getString(R.string.cancel_a), null)
                        .setPositiveButton(this.owner.activity.getString(R.string.Buypoints), new BuyPointsClickListener(this))
                        .setNegativeButton(this.owner.activity.getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).show();
            }
        } catch (NumberFormatException e) {
            // A balance that is not an integer, including null, which parseInt also rejects with
            // NumberFormatException, ends here with a long toast instead of a crash.
            e.printStackTrace();
            Toast.makeText(this.owner.activity, "هناك مشكلة في نقاطك يرجى مراجعة الادارة", Toast.LENGTH_LONG).show();
        }
    }
}
