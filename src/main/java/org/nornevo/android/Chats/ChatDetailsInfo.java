package org.nornevo.android.Chats;

import java.io.Serializable;

import org.nornevo.contacts.Contact;

/**
 * Row data for a chat. It is Serializable, so it can be put in a Bundle or Intent.
 */
public class ChatDetailsInfo implements Serializable {


    public boolean isSelected() {
        return selected;
    }

    private String title, jid;
    private Contact account;
    private MessageType type;
    private String subtitle;
    private boolean outgoing;
    private String url;
    /**
     * selected and displayName have defaults, but the constructor overwrites both.
     */
    private boolean selected=false;
    private boolean groupChat;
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

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isGroupChat() {
        return groupChat;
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
     * The parameters are not matched by name: dddd sets note.
     */
    public ChatDetailsInfo(String title, String jid, Contact account, String subTitle, boolean outgoing,
                           String url, MessageType type, boolean selected, boolean groupChat,
                           String avatar, String statusText, String displayName,String dddd,
                           int priority) {
        this.title = title;
        this.jid = jid;
        this.account = account;
        this.subtitle = subTitle;
        this.outgoing = outgoing;
        this.url = url;
        this.type = type;
        this.selected = selected;
        this.groupChat = groupChat;
        this.avatarUrl = avatar;
        this.statusText = statusText;
        this.displayName = displayName;
        this.note = dddd;
        this.priority = priority;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

}
