/*
 * Dialog click listener whose onClick does nothing; the constructor takes a MenuSelectionListener
 * but keeps no reference to it.
 */
package org.nornevo.android.Chats;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {

    NoOpClickListener(MenuSelectionListener menuSelectionListener) {

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
