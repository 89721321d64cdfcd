/*
 * At construction, adds one ContactItem of type entry for each roster entry of MelodyService's
 * current account. Each row shows the item's display name. If getRoster returns null, the adapter
 * stays empty.
 */
package org.nornevo.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.nornevo.android.kmal.MelodyService;
import org.nornevo.chatui.ContactItem;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;

/**
 * The roster entries of the current account, for picking a friend.
 */
public class RosterAdapter extends ArrayAdapter<ContactItem> {

    public RosterAdapter(Activity activity) {
        super(activity, android.R.layout.simple_list_item_1);
        Roster roster = MelodyService.getInstance().getRoster(MelodyService.currentAccount);
        if (roster != null) {
            for (RosterEntry entry : roster.getEntries()) {
                // The item is given the entry's user address and the entry itself.
                add(new ContactItem(entry.getUser(), ContactItem.ItemType.entry, entry));
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getDisplayName());
        return view;
    }
}
