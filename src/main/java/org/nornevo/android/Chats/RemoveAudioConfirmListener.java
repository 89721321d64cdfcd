/*
 * Handles the OK button of the song-removal cost dialog by checking the points value parsed from
 * IncomingMessageListener.cachedTitle. At 200 or more it opens a name-entry dialog whose OK
 * button, through NameInputListener, starts the removal. A lower value opens a low-credit dialog
 * whose buy button goes to BuyPointsListener. A value that is not a number shows an error toast
 * instead.
 */
package org.nornevo.android.Chats;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.nornevo.R;
import org.nornevo.incoming.IncomingMessageListener;

class RemoveAudioConfirmListener implements DialogInterface.OnClickListener {

    final MenuSelectionListener menuListener;
    RemoveAudioConfirmListener(MenuSelectionListener menu){
        menuListener=menu;
    }

    public void onClick(DialogInterface dialog, int which) {
        try {
            // parseInt throws NumberFormatException for null, empty or non-digit text such as
            // "12a", which lands in the catch below.
            int cp = Integer.parseInt(IncomingMessageListener.cachedTitle);
            // The threshold is the constant 200 here: for example 199 opens the low-credit dialog
            // and 200 opens the name dialog.
            if (cp >= 200) {
                AlertDialog.Builder alert = new AlertDialog.Builder(menuListener.activity);
                LayoutInflater inflater = menuListener.activity.getLayoutInflater();
                View view = inflater.inflate(R.layout.custom_dialog, null);
                alert.setView(view);
                final EditText input = (EditText) view.findViewById(R.id.edit1);
                // The hint only shows an example file name; the typed text is passed on unchecked.
                input.setHint("123456789.mp3");
                alert.setTitle("ادخل اسم الاغنية");
                alert.setPositiveButton(menuListener.activity.getString(R.string.ok_a), new NameInputListener(this, input));
                alert.setNegativeButton(menuListener.activity.getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Canceled.
                    }
                });
                AlertDialog dialog2 = alert.create();

                dialog2.show();

            } else {
                // Both buttons are set twice. The builder keeps the last setting, so
                // BuyPointsListener and the empty cancel handler are what run.
                new AlertDialog.Builder(menuListener.activity)
                        .setIcon(R.drawable.ic_send_cancel_dnd)
                        .setTitle(menuListener.activity.getString(R.string.Lowcredit))

                        .setMessage(menuListener.activity.getString(R.string.reditpointsPleasebuypointstocontinue))
                        .setPositiveButton(menuListener.activity.getString(R.string.Buypoints), null)//setting null as onclick listener on creating..
                        .setNegativeButton(menuListener.activity.getString(R.string.cancel_a), null)
                        .setPositiveButton(menuListener.activity.getString(R.string.Buypoints), new BuyPointsListener(this))
                        .setNegativeButton(menuListener.activity.getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Canceled.
                            }
                        })
                        .show();
            }
        } catch (NumberFormatException nfe) {
            // Only the parse failure is caught here; any other exception from building the dialogs
            // propagates.
            nfe.printStackTrace();
            // غير رقم
            Toast.makeText(menuListener.activity, "هناك مشكلة في نقاطك يرجى مراجعة الادارة", Toast.LENGTH_LONG).show();

        }
    }
}
