package org.nornevo.chatui;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatMessage {

    public static enum MessageKind {
        message, status, connectionstatus, separator
    }

    private String timestamp = null;
    private String body = "";
    private String sender = null;
    private String id = null;
    private MessageKind kind = MessageKind.message;
    private String jid = null;
    public static enum MessageState {
        none, send, stlam, red
    }
    private MessageState mstate = MessageState.none;

    /**
     * The timestamp defaults to creation time as local "dd.MM.yyyy HH:mm:ss", e.g. "05.03.2024
     * 14:07:09"; setTimestamp replaces it.
     */
    public ChatMessage(String jid, String id) {
        this.jid = jid;
        this.id = id;
        final Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        timestamp = formatter.format(date);
         this.mstate = MessageState.none;
        
    }

    /**
     * @return the jid
     */
    public String getJid() {
        return jid;
    }

    /**
     * @param body the body to set
     */
    public void setBody(String body) {
        // Undoes two escapes in order: "&lt;" becomes "<", then "&amp;" becomes "&". A null body
        // throws here.
        this.body = body.replaceAll("&lt;", "<");
        this.body = this.body.replaceAll("&amp;", "&");
    }

    /**
     * @return the body
     */
    public String getBody() {
        return body;
    }

    /**
     * @param sender the sender to set
     */
    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return the sender
     */
    public String getSender() {
        return sender;
    }

    /**
     * @return the timestamp
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * @return the kind
     */
    public MessageKind getKind() {
        return kind;
    }

    /**
     * Plain messages put the body on a new line after "sender:"; other kinds keep it on the sender
     * line. Each entry ends with a blank line.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(getTimestamp() + " ");
        buf.append(getSender());
        if (getKind() == MessageKind.message) {
            buf.append(":\n");
        } else {
            buf.append(" ");
        }
        buf.append(getBody() + "\n\n");
        return buf.toString();
    }
}
