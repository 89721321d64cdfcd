package org.nornevo.chatlist2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.nornevo.R;
import org.nornevo.chatui.AvatarLoader;

/**
 * The chats list: name, last message, time and unread count of each conversation. filter(query)
 * narrows it to names or jids containing the query, and shows the query in headerLayout. It lists
 * the private conversations (users and private chats in rooms), or the rooms after rooms().
 */
public class ContactAdapter extends BaseAdapter {

    /** A line showing the current search; hidden when the search closes (MainActivity). */
    public static View headerLayout;

    private final List<Contact> all;
    private List<Contact> shown;
    private final Activity activity;
    private final boolean showAvatars;
    private final boolean showLastMessage;
    private String query = "";
    private boolean rooms;
    private final View header;

    public ContactAdapter(List<Contact> contacts, Activity activity, boolean showAvatars, boolean showLastMessage) {
        this.all = contacts;
        this.activity = activity;
        this.showAvatars = showAvatars;
        this.showLastMessage = showLastMessage;
        // The static field points to the newest adapter's header; header keeps this adapter's own.
        header = headerLayout = new TextView(activity);
        headerLayout.setVisibility(View.GONE);
        select();
    }

    /** Makes this the list of room conversations (the public-chats tab). */
    public ContactAdapter rooms() {
        rooms = true;
        select();
        return this;
    }

    public void filter(String text) {
        // filter takes the static field back for this adapter, so MainActivity hides the header of
        // the list filtered last.
        headerLayout = header;
        // Lowercased here, and names and JIDs are lowercased in select, so matching ignores case,
        // e.g. "HoSt" matches "x@host".
        query = text == null ? "" : text.toLowerCase();
        ((TextView) headerLayout).setText(query);
        // An empty query hides the header, and since every string contains "", every conversation
        // of the tab is shown.
        headerLayout.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Select again before notifying, so getCount and getItem reflect the current list and
        // query.
        select();
        super.notifyDataSetChanged();
    }

    private void select() {
        shown = new ArrayList<Contact>();
        // A copy: the service adds conversations from its own thread.
        for (Contact contact : all.toArray(new Contact[0])) {
            // The rooms tab shows only type room; the other tab shows user and chatroom.
            if ((contact.type == Contact.ContactType.room) == rooms
                    && (contact.name.toLowerCase().contains(query) || contact.jid.toLowerCase().contains(query))) {
                shown.add(contact);
            }
        }
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Contact getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever the filter or the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.chat_list_row, parent, false);
        Contact contact = getItem(position);
        ImageView avatar = (ImageView) row.findViewById(R.id.chat_row_avatar);
        ((TextView) row.findViewById(R.id.chat_row_name)).setText(contact.name);
        TextView text = (TextView) row.findViewById(R.id.chat_row_text);
        text.setText(contact.statusText);
        text.setVisibility(showLastMessage ? View.VISIBLE : View.GONE);
        ((TextView) row.findViewById(R.id.chat_row_time)).setText(contact.presence.toString());
        TextView unread = (TextView) row.findViewById(R.id.chat_row_unread);
        unread.setText(String.valueOf(contact.unreadCount));
        // An unread count of 0 is hidden.
        unread.setVisibility(contact.unreadCount > 0 ? View.VISIBLE : View.GONE);
        if (showAvatars) {
            avatar.setVisibility(View.VISIBLE);
            if (contact.type == Contact.ContactType.room) {
                AvatarLoader.loadGroupAvatar(activity, contact.jid, avatar);
            } else {
                AvatarLoader.loadContactAvatar(activity, contact.jid, avatar);
            }
        } else {
            avatar.setVisibility(View.GONE);
        }
        return row;
    }
}
