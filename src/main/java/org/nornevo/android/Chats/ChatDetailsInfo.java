package org.nornevo.android.Chats;

import java.io.Serializable;

import org.nornevo.contacts.Contact;

/**
 * Row data for a chat. It is Serializable, so it can be put in a Bundle or Intent.
 */
public class ChatDetailsInfo implements Serializable {


    public boolean isHidden() {
        return hidden;
    }

    private String title, jid;
    private Contact account;
    private MessageType type;
    private String subtitle;
    private boolean enabled;
    private String url;
    /**
     * hidden and displayName have defaults, but the constructor overwrites both.
     */
    private boolean hidden=false;
    private boolean editable;
    private String avatarUrl;
    private String statusText;
    private String displayName="";
    private int priority=0;
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }


    public MessageType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    private String note;


    public void setType(MessageType type) {
        this.type = type;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isEditable() {
        return editable;
    }

    public enum MessageType {none,send,stlam,red}

/**
 * The string getters return "" in place of null, but title, jid and url can still return null.
 */
public String getSubtitle() {
    return (subtitle != null ? subtitle : "");
}
    public String getJid() {
        return jid;
    }

    public Contact getAccount() {
        return account;
    }

    /**
     * Joins the title and subtitle with no separator. A null part appears as "null".
     */
    public String developedByMiraVel() {
        return title + subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getAvatarUrl() {
        return (avatarUrl != null ? avatarUrl : "");
    }

    public String getStatusText() {
        return (statusText != null ? statusText : "");
    }
    public String getDisplayName() {
        return (displayName != null ? displayName : "");
    }

    /**
     * The parameters are not matched by name. hidden sets enabled, isHidden sets hidden, and dddd
     * sets note.
     */
    public ChatDetailsInfo(String title, String jid, Contact account, String subTitle, boolean hidden,
                           String url, MessageType type, boolean isHidden, boolean isEditable,
                           String avatar, String statusText, String displayName,String dddd,
                           int priority) {
        this.title = title;
        this.jid = jid;
        this.account = account;
        this.subtitle = subTitle;
        this.enabled = hidden;
        this.url = url;
        this.type = type;
        this.hidden = isHidden;
        this.editable = isEditable;
        this.avatarUrl = avatar;
        this.statusText = statusText;
        this.displayName = displayName;
        this.note = dddd;
        this.priority = priority;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
