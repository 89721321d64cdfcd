/*
 * Holds the data for one chat item: title, stamp, sender contact, body, direction, kind, type,
 * selection, group flag, avatar, status text, display name, file and progress. One constructor
 * sets all of them. Afterwards only type, selected, file and progress can change, through their
 * setters. Getters for body, avatar URL, status text and display name turn a stored null into an
 * empty string.
 */
package org.nornevo.android.Chats;

import java.io.Serializable;

import org.nornevo.contacts.Contact;

/**
 * Serializing an instance also writes the Contact field, so a non-Serializable Contact makes
 * writeObject throw NotSerializableException.
 */
public class ChatDetailsInfo implements Serializable {


    public boolean isSelected() {
        return selected;
    }

    /**
     * title, stamp and account have no setters and keep their constructor values.
     */
    private String title, stamp;
    private Contact account;
    private MessageType type;
    private String body;
    private boolean outgoing;
    private String kind;
    /**
     * selected and displayName have defaults, but the constructor overwrites both.
     */
    private boolean selected=false;
    private boolean groupChat;
    private String avatarUrl;
    private String statusText;
    private String displayName="";
    /**
     * No range is enforced; setProgress stores any int, negative or above 100.
     */
    private int progress=0;
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }


    public MessageType getType() {
        return type;
    }

    public String getKind() {
        return kind;
    }

    /**
     * Returns the stored path as is, so this can be null when the constructor or setFile got null.
     */
    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    private String file;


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
 * The string getters return "" in place of null, but title, stamp and kind can still return null.
 */
public String getBody() {
    return (body != null ? body : "");
}
    public String getStamp() {
        return stamp;
    }

    public Contact getAccount() {
        return account;
    }

    /**
     * Joins the title and body with no separator. A null part appears as "null".
     */
    public String developedByMiraVel() {
        return title + body;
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
     * Stores every argument as given, nulls included; the avatar argument is kept as avatarUrl.
     */
    public ChatDetailsInfo(String title, String stamp, Contact account, String body, boolean outgoing,
                           String kind, MessageType type, boolean selected, boolean groupChat,
                           String avatar, String statusText, String displayName,String file,
                           int progress) {
        this.title = title;
        this.stamp = stamp;
        this.account = account;
        this.body = body;
        this.outgoing = outgoing;
        this.kind = kind;
        this.type = type;
        this.selected = selected;
        this.groupChat = groupChat;
        this.avatarUrl = avatar;
        this.statusText = statusText;
        this.displayName = displayName;
        this.file = file;
        this.progress = progress;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

}
