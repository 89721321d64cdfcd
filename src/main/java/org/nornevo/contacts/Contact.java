/*
 * Holds one list entry: its kind, address, display texts, subscription state and numeric presence
 * code. The constructor makes every string empty and the kind a user.
 */
package org.nornevo.contacts;

import java.io.Serializable;

public class Contact implements Serializable {
    public Contact.ContactType type;
    public String jid;
    public String caps;
    public String nickname;
    public String subscription;
    public String statusText;
    public int presenceCode;
    public String attachmentPath;

    public enum ContactType {
        user,
        invite,
        adfrind,
        room,
        chatroom
    }

    public Contact() {
        caps="";
        type = ContactType.user;
        jid = "";
        nickname = "";
        subscription = "";
        statusText = "";
        // 6 is the code ContactAdapter shows as offline and hides when the hideOffline preference
        // is on.
        presenceCode = 6;
        attachmentPath = "";
    }
}
