package org.nornevo.android.Chats;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Positive-button handler for the song-name dialog. It passes the typed name to RemoveSongTask for
 * the current chat.
 */
class NameInputListener implements DialogInterface.OnClickListener {

    final RemoveAudioConfirmListener confirmListener;
    final EditText input;

    NameInputListener(RemoveAudioConfirmListener confirm,EditText text){
        confirmListener=confirm;
        input=text;
    }


public void onClick(DialogInterface dialog, int which) {

        // The text is read when the button is clicked, so it includes all typing up to then. An
        // empty field is sent as "".
        confirmListener.menuListener.activity.new RemoveSongTask(input.getText().toString(), ActivityChatDetails.ChatConstants.chatJid).execute();
    }
}
