/*
 * Opens the points purchase activity when Buy points is tapped in the low-credit dialog that
 * AudioPickClickListener shows.
 */
package org.nornevo.android.Chats;

import android.content.DialogInterface;
import android.content.Intent;

import org.nornevo.android.kmal.service;

class BuyPointsClickListener implements DialogInterface.OnClickListener {
    final AudioPickClickListener owner;

    BuyPointsClickListener(AudioPickClickListener audioPickClickListener) {
        this.owner = audioPickClickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Reaches the activity through two owner links; request code 11 is the same one
        // CreditCheckClickListener uses for this screen.
        this.owner.owner.activity.startActivityForResult(new Intent(this.owner.owner.activity, service.class), 11);
    }
}
