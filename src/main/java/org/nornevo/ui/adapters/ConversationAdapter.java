/*
 * At construction, copies the account store's contacts whose unread count is above zero, and shows
 * each one as its name followed by the count in parentheses. For example, name Ann with count 3
 * shows "Ann (3)". The two static helpers do nothing but delegate to Notifications.awaitSession.
 */
package org.nornevo.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.nornevo.android.talk.AppRegistry;
import org.nornevo.chatlist2.Contact;
import org.nornevo.chatui.Notifications;

/**
 * The conversations that have unread messages, each shown as "name (count)".
 */
public class ConversationAdapter extends ArrayAdapter<Contact> {

    public ConversationAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        for (Contact contact : AppRegistry.accountStore.contacts) {
            // A contact with a count of zero or below is left out of the list.
            if (contact.unreadCount > 0) {
                add(contact);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        Contact contact = getItem(position);
        view.setText(contact.name + " (" + contact.unreadCount + ")");
        return view;
    }

    /** The same session gate as Notifications.awaitSession. */
    public static void sleepUntilKeyValid() {
        Notifications.awaitSession();
    }

    /** The same session gate as Notifications.awaitSession. */
    public static void sleepUntilTokenValid() {
        Notifications.awaitSession();
    }
}
