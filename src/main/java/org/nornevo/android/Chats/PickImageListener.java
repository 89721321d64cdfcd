/*
 * Dialog button handler that opens a system chooser for any image type. The result goes to the
 * menu's activity under request code 94, unlike the 68 of the menu's own image item.
 */
package org.nornevo.android.Chats;

import android.content.DialogInterface;
import android.content.Intent;

class PickImageListener implements DialogInterface.OnClickListener {
    final MenuSelectionListener menuListener;
    PickImageListener(MenuSelectionListener menu){
        menuListener=menu;
    }



    public void onClick(DialogInterface dialog, int which) {


        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        menuListener.activity.startActivityForResult(Intent.createChooser(i, null), 94);
    }

}
