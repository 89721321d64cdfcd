/*
 * Save-button handler for the room nickname dialog. It holds everything the change needs (the
 * dialog's input, the previous nick, the MultiUserChat, the service, the account and the room
 * jid). On click it closes the dialog and starts a NicknameChangeThread, so NicknameUpdateTask
 * makes the Smack call away from the UI thread.
 */
package org.nornevo.android.Chats;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.nornevo.android.kmal.MelodyService;

import org.jivesoftware.smackx.muc.MultiUserChat;

class NicknameSaveClickListener implements View.OnClickListener {
    final ActivityChatDetails activity;
    final String account;
    final AlertDialog dialog;
    final EditText input;
    final MultiUserChat chat;
    final String jid;
    final MelodyService service;
    final String oldNick;

    NicknameSaveClickListener(ActivityChatDetails activityDetails, AlertDialog alertDialog, EditText editText, String oldNick, MultiUserChat multiUserChat, MelodyService melodyService, String accountJid, String roomJid) {
        this.activity = activityDetails;
        this.dialog = alertDialog;
        this.input = editText;
        this.oldNick = oldNick;
        this.chat = multiUserChat;
        this.service = melodyService;
        this.account = accountJid;
        this.jid = roomJid;
    }

    @Override
    public void onClick(View view) {
        // The dialog is cancelled before the change runs, so its outcome shows only in the updated
        // state, never in this dialog.
        this.dialog.cancel();
        new NicknameChangeThread(this).start();
    }
}
