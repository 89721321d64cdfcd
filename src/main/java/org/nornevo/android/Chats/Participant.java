/*
 * Mutable record pairing a JID with a name, both empty by default.
 */
package org.nornevo.android.Chats;

public class Participant {
    public String jid = "";
    public String name = "";
}
