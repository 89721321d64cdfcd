package org.nornevo.chatlist2;

import org.nornevo.android.widget.StatusInfo;

/**
 * One row of the chats list: a conversation with its last message and unread count.
 */
public class Contact {
    public enum ContactType {room, chatroom, user}

    public ContactType type = ContactType.user;
    /**
     * Fields start as empty strings rather than null, because the chats list lowercases and
     * matches them without null checks.
     */
    public String jid = "";
    public String name = "";
    public String statusText = "";
    public int unreadCount;
    public StatusInfo presence = new StatusInfo();
}
