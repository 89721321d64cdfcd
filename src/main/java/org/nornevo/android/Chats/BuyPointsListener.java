/*
 * Dialog button handler that starts the service activity for a result with request code 11. It
 * reaches the activity through the confirm listener's menu listener.
 */
package org.nornevo.android.Chats;

import android.content.DialogInterface;
import android.content.Intent;

import org.nornevo.android.kmal.service;

class BuyPointsListener implements DialogInterface.OnClickListener {

    final RemoveAudioConfirmListener confirmListener;
    BuyPointsListener(RemoveAudioConfirmListener confirm){
        confirmListener=confirm;
    }

    public void onClick(DialogInterface dialog, int which) {

        confirmListener.menuListener.activity.startActivityForResult(new Intent(confirmListener.menuListener.activity, service.class), 11);


    }
}
