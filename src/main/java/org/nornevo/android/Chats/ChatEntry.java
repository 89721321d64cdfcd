/*
 * Mutable record pairing a JID string with a selection flag.
 */
package org.nornevo.android.Chats;

public class ChatEntry
{
    public String  jid      = "";
    public boolean selected = false;

    // getters
    public boolean isSelected() {
        return selected;
    }
}
