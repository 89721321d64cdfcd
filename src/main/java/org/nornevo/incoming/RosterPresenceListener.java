/*
 * Keeps the shared contact list in step with roster and presence changes for one account. Roster
 * add, delete and update each send the same update broadcast. presenceChanged treats a subscribe
 * request as a friend request: it shows a notification and stores the sender as a friend-request
 * contact. Any other presence updates or creates the sender's contact with a code from
 * modeToPriority, a status in parentheses, a roster nickname and caps, then dispatches a
 * contact-updated event that carries the bare jid.
 */
package org.nornevo.incoming;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;

import org.nornevo.R;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.talk.MeloDyTalkApp;
import org.nornevo.chatui.Notifications;
import org.nornevo.contacts.Contact;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class RosterPresenceListener implements RosterListener {



    private String accountId;
    /**
     * In presenceChanged a local of the same name shadows this field; only the new-contact branch
     * reads it, through this.
     */
    private RosterEntry rosterEntry = null;
    private MelodyService service;
    public static HashMap<String , HashMap<String, String>> rosterCaps = new HashMap<String, HashMap<String, String>>();

    public RosterPresenceListener(String account) {
        super();
        service = MelodyService.getInstance();
        accountId = account;

    }

    /**
     * Codes stored in contact.presenceCode are chat 4, away 3, xa 2, dnd 5 and available 1. Any
     * other mode, null included, gives 6, the same code written for unavailable presences.
     */
    public int modeToPriority(Presence.Mode m) {

        if (m == Presence.Mode.chat) {
            return 4;
        } else if (m == Presence.Mode.away) {
            return 3;
        } else if (m == Presence.Mode.xa) {
            return 2;
        } else if (m == Presence.Mode.dnd) {
            return 5;
        } else if (m == Presence.Mode.available) {
            return 1;
        } else
            return 6;
    }

    /**
     * The collection is ignored, so each call sends one broadcast whatever its size, even when it
     * is empty.
     */
    @Override
    public void entriesAdded(Collection<String> arg0) {

        Intent i = new Intent("com.go3chat.android.UPDATE");

        service.sendBroadcast(i);

    }

    @Override
    public void entriesDeleted(Collection<String> arg0) {

        Intent i = new Intent("com.go3chat.android.UPDATE");

        service.sendBroadcast(i);

    }

    @Override
    public void entriesUpdated(Collection<String> arg0) {

        Intent i = new Intent("com.go3chat.android.UPDATE");

        service.sendBroadcast(i);

    }

    @Override
    public void presenceChanged(Presence presence) {

        // Logs the full presence XML at error level for every presence.
        Log.e("presencepresence" , presence.toXML());


        if (presence.getType() == Presence.Type.subscribe) {

            Notifications.showFriendRequestNotification(service, accountId , presence.getFrom());



            // The resource is stripped, so all resources of one user map to one contact.
            String user = StringUtils.parseBareAddress(presence.getFrom());

            Contact contact = AppRegistry.contactList.getContact(user);

            // Both branches write the same fields; only update versus add differs.
            if (contact != null) {
                contact.jid = user;
                contact.nickname = user;
                contact.presenceCode = 1;
                contact.statusText = MeloDyTalkApp.getStringById(R.string.friendrequest);
                contact.type = Contact.ContactType.adfrind;
                AppRegistry.contactList.updateContact(contact);

            } else {
                contact = new Contact();
                contact.jid = user;
                contact.nickname = user;
                contact.presenceCode = 1;
                contact.statusText = MeloDyTalkApp.getStringById(R.string.friendrequest);
                contact.type = Contact.ContactType.adfrind;
                AppRegistry.contactList.addContact(contact);
            }




            Bundle bundle = new Bundle();
            // Unlike the event at the end of the other branch, this bundle carries no jid.
            AppRegistry.eventDispatcher.dispatch(128, "CONTACT_UPDATED", bundle , null);



        } else {

            String from = org.jivesoftware.smack.util.StringUtils
                    .parseBareAddress(presence.getFrom());
            // Looked up on this listener's account, while the branch for new contacts reads
            // MelodyService.currentAccount.
            RosterEntry rosterEntry = service.getRoster(accountId)
                    .getEntry(from);

            // The roster name is preferred; without one the bare jid is shown.
            String nick = null;
            if (rosterEntry != null && rosterEntry.getName() != null)
                nick = rosterEntry.getName();
            else
                nick = from;
            // A presence with no show element has a null mode, so it counts as available and gets
            // code 1.
            Presence.Mode mode = presence.getMode();
            if (mode == null)
                mode = Presence.Mode.available;
            String statusText = presence.getStatus();
            // For example, status "Busy" becomes "(Busy)", while a null or empty status becomes
            // "".
            if (statusText != null && statusText.length() > 0)
                statusText = "(" + statusText + ")";
            else
                statusText = "";


            // update the DB
            Contact contact = AppRegistry.contactList.getContact(from);
            String versionCaps = service.getCapsNode(MelodyService.currentAccount, from);

            if (contact != null) {

                // An available presence refreshes every field. An unavailable one sets code 6 and
                // clears the status, but keeps the nickname, caps and subscription.
                if (presence.isAvailable()) {
                    contact.jid = from;
                    contact.presenceCode = modeToPriority(mode);
                    contact.statusText = statusText;

                    contact.caps = versionCaps;
                    contact.nickname = nick;
                    // The subscription is the roster item type's enum name, and it is only
                    // overwritten when the entry exists.
                    if (rosterEntry != null)
                        contact.subscription = rosterEntry.getType().name();
                } else {
                    contact.presenceCode = 6;
                    contact.statusText = "";

                }

                AppRegistry.contactList.updateContact(contact);


            } else {


                try {

                    // Stored in a field, which a failed lookup clears, so no earlier call's
                    // entry sets the subscription.
                    this.rosterEntry = service.getRoster(MelodyService.currentAccount)
                            .getEntry(from);


                } catch (Exception e) {
                    this.rosterEntry = null;
                }
                contact = new Contact();
                contact.jid = from;
                contact.nickname = nick;
                if (this.rosterEntry != null)
                    contact.subscription = this.rosterEntry.getType().name();

                // room for a bare conference address, room occupant when a resource is present, else a user
                Contact.ContactType type = from.contains("conference") && StringUtils.parseResource(from) == ""
                        ? Contact.ContactType.room
                        : from.contains("conference") && StringUtils.parseResource(from) != ""
                        ? Contact.ContactType.adfrind : Contact.ContactType.user;

                contact.caps = versionCaps;
                // A new contact that arrives unavailable is stored with code 6 but keeps its
                // status text.
                contact.presenceCode = presence.isAvailable() ? modeToPriority(mode) : 6;
                contact.statusText = statusText;
                contact.type = type;
                AppRegistry.contactList.addContact(contact);

            }





            Bundle bundle = new Bundle();
            bundle.putString("jid",from);
            // The bare jid tells receivers which contact changed.
            AppRegistry.eventDispatcher.dispatch(266, "CONTACT_UPDATED", bundle , null);




        }


    }

}
