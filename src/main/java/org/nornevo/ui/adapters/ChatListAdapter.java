/*
 * Shows the chat manager's shared entries list directly as multiple-choice rows labelled with each
 * entry's jid. A tap flips the entry's selected flag and the row's check mark together, so the
 * selection is kept in the entries rather than in the list view.
 */
package org.nornevo.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import org.nornevo.android.Chats.ChatEntry;
import org.nornevo.android.talk.AppRegistry;

/**
 * The blocked users; a tap on a row toggles whether it is selected for removal.
 */
public class ChatListAdapter extends ArrayAdapter<ChatEntry> {

    public ChatListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_multiple_choice, AppRegistry.chatManager.entries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        final ChatEntry entry = getItem(position);
        view.setText(entry.jid);
        view.setChecked(entry.isSelected());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The model is updated before the view, so a recycled row is correct the next time
                // getView reads isSelected.
                entry.selected = !entry.selected;
                view.setChecked(entry.selected);
            }
        });
        return view;
    }
}
