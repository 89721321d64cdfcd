package org.nornevo.android.talk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Presence;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.contacts.Contact;

/**
 * Known contacts (roster users, rooms, room occupants) in a list and a map by JID. The methods
 * keep the two in step; callers that fill them directly must do the same.
 */
public class ContactRoster {

    public List<Contact> contacts = new ArrayList<>();
    public Map<String, Contact> contactMap = new HashMap<>();
    private MelodyService service;

    public Contact getContact(String jid) {
        return contactMap.get(jid);
    }

    public void addContact(Contact contact) {
        // The new contact replaces any entry with the same JID and goes to the end of the list.
        Contact old = contactMap.put(contact.jid, contact);
        if (old != null) {
            contacts.remove(old);
        }
        contacts.add(contact);
    }

    /** Replaces the contact with the same JID, or adds it. */
    public void updateContact(Contact contact) {
        Contact old = contactMap.put(contact.jid, contact);
        // The replacement takes the old entry's place in the list. A JID not yet known is
        // appended.
        int index = old == null ? -1 : contacts.indexOf(old);
        if (index >= 0) {
            contacts.set(index, contact);
        } else {
            contacts.add(contact);
        }
    }

    public void removeContact(Contact contact) {
        contactMap.remove(contact.jid);
        contacts.remove(contact);
    }

    public void setService(MelodyService service) {
        this.service = service;
    }

    /**
     * Sorts the list by presence (online first) and then by name. With reloadPresence, each roster
     * contact's presence code and status text are first read again from the service.
     */
    public void refresh(boolean reloadPresence) {
        if (reloadPresence && service != null) {
            for (Contact contact : contacts) {
                if (contact.type == Contact.ContactType.user) {
                    // Only roster users are reloaded. Rooms and occupants keep their codes, and a
                    // null presence leaves the old values.
                    Presence presence = service.getPresence(MelodyService.currentAccount, contact.jid);
                    if (presence != null) {
                        contact.presenceCode = MelodyService.getPresenceCode(presence);
                        contact.statusText = presence.getStatus() == null ? "" : presence.getStatus();
                    }
                }
            }
        }
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact a, Contact b) {
                // A lower presence code sorts first, so codes 0 and 2 put the code-0 contact
                // ahead. Within the same code, names are compared ignoring case.
                if (a.presenceCode != b.presenceCode) {
                    return a.presenceCode - b.presenceCode;
                }
                // An empty or null nickname sorts by the JID.
                String na = a.nickname == null || a.nickname.length() == 0 ? a.jid : a.nickname;
                String nb = b.nickname == null || b.nickname.length() == 0 ? b.jid : b.nickname;
                return na.compareToIgnoreCase(nb);
            }
        });
        // The map is rebuilt from the sorted list, so entries added only to the list are mapped
        // again. With a repeated JID, the later list entry wins.
        contactMap.clear();
        for (Contact contact : contacts) {
            contactMap.put(contact.jid, contact);
        }
    }
}
