/*
 * Watches the nickname field of the room dialog and, after each edit, saves the trimmed text as
 * "saved_nickname" in the private "room_prefs" preferences. The join tasks and
 * RoomItemClickListener read that key before any other nickname source.
 */
package org.nornevo.android.room;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * NicknameWatcher - Saves the nickname when user changes it in the dialog
 */
class NicknameWatcher implements TextWatcher {
    private final RoomItemClickListener listener;
    private final EditText text;

    NicknameWatcher(RoomItemClickListener listener, EditText text) {
        this.listener = listener;
        this.text = text;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Not needed
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Not needed
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the watched EditText itself rather than the Editable argument; both hold the same
        // text when the watcher is attached to that field.
        String nickname = text.getText().toString().trim();
        // Whitespace-only input such as "  " trims to empty and is skipped, so clearing the field
        // keeps the last saved nickname.
        if (!nickname.isEmpty() && listener.fragment != null) {
            // Save nickname when user types/changes it
            listener.fragment.getActivity().getSharedPreferences("room_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("saved_nickname", nickname)
                    .apply();
        }
    }
}
