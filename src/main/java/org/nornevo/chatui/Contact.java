package org.nornevo.chatui;

/**
 * Holds a contact's jid, nick and status; status starts as null until set, and jid and nick start
 * unset.
 */
public class Contact {

    private String jid;
    private String nick;
    private String status = null;

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the nick
     */
    public String getNick() {
        return nick;
    }

    /**
     * @param nick the nick to set
     */
    public void setNick(String nick) {
        this.nick = nick;
    }

    /**
     * @return the jid
     */
    public String getJid() {
        return jid;
    }

    /**
     * @param jid the jid to set
     */
    public void setJid(String jid) {
        this.jid = jid;
    }

}
