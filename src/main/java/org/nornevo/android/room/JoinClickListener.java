/*
 * Handles the join button of the room dialog by closing the dialog, storing the typed nickname and
 * starting a JoinRoomTask for the room.
 */
package org.nornevo.android.room;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * JoinClickListener - Handles the click event for joining a room
 */
class JoinClickListener implements View.OnClickListener {
    private final RoomItemClickListener listener;
    private final AlertDialog dialog;
    private final EditText text;
    private final RoomItem item;

    JoinClickListener(RoomItemClickListener listener, AlertDialog dialog, EditText text, RoomItem item) {
        this.listener = listener;
        this.dialog = dialog;
        this.text = text;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        dialog.cancel();
        // Stored under "some_key" in the fragment's default preferences, which several join paths
        // read as their nickname fallback.
        listener.fragment.prefs.edit().putString("some_key", text.getText().toString()).apply();
        // Constructor order is (jid, password, nickname), so the item's nick fills the password
        // slot and the typed text the nickname slot.
        listener.fragment.new JoinRoomTask(item.key, item.nick, text.getText().toString()).execute();
    }
}
