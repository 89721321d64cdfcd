/*
 * Keeps one room per JID, with every access synchronized on the store.
 */
package org.nornevo.android.talk;

import java.util.HashMap;
import java.util.Map;

import org.nornevo.android.room.RoomItem;

/**
 * Rooms the user added, by room JID.
 */
public class RoomStore {

    private final Map<String, RoomItem> byJid = new HashMap<>();

    public synchronized RoomItem getRoom(String jid) {
        return byJid.get(jid);
    }

    public synchronized void addRoom(RoomItem room) {
        // A second room with the same JID replaces the first.
        byJid.put(room.jid, room);
    }
}
