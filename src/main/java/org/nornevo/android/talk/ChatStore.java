package org.nornevo.android.talk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.nornevo.chatlist2.Contact;

/**
 * The conversations shown in the chats list: a list in display order and a map by JID, kept in
 * step by add, update and remove.
 */
public class ChatStore {

    public List<Contact> contacts = new ArrayList<>();
    public Map<String, Contact> contactsByJid = new HashMap<>();

    public Contact find(String jid) {
        return contactsByJid.get(jid);
    }

    /** A new conversation goes to the top of the list. */
    public void add(Contact contact) {
        // A JID appears only once. The old entry is dropped from the list before the new one goes
        // in at index 0.
        Contact old = contactsByJid.put(contact.jid, contact);
        if (old != null) {
            contacts.remove(old);
        }
        contacts.add(0, contact);
    }

    /** The updated conversation moves to the top of the list. */
    public void update(Contact contact) {
        add(contact);
    }

    public void remove(Contact contact) {
        // A null contact is ignored.
        if (contact == null) {
            return;
        }
        contactsByJid.remove(contact.jid);
        contacts.remove(contact);
    }
}
