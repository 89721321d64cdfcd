/*
 * Holds one chat list row: its kind, an optional roster entry, an unread count, and local and
 * custom names. The display name prefers the roster entry's data and uses the local name only when
 * there is no entry.
 */
package org.nornevo.chatui;

import org.jivesoftware.smack.RosterEntry;

public class ChatListItem {
    private ContactType kind;
    private RosterEntry rosterEntry;
    private int unreadCount;
    private String localName;
    /**
     * Stored and returned only. getDisplayName never reads it.
     */
    private String customName = null;

    public ChatListItem(ContactType kind, RosterEntry rosterEntry) {
        this.kind = kind;
        this.rosterEntry = rosterEntry;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setCustomName(String name){
        customName=name;
    }

    public String getCustomName(){
        return this.customName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    /**
     * Falls back in order. With no entry it returns localName, which is null until setLocalName
     * runs. Otherwise it returns the roster name if non-empty, or else the user address.
     */
    public String getDisplayName() {
        if (rosterEntry == null) {
            return localName;
        } else if (rosterEntry.getName() != null && rosterEntry.getName().length() > 0) {
            return rosterEntry.getName();
        } else {
            return rosterEntry.getUser();
        }
    }

    public boolean isGroup() {
        // True only for the group kind. A muc item returns false.
        return kind == ContactType.group;
    }

    public enum ContactType {
        account,
        group,
        entry,
        self,
        muc
    }

}
