/*
 * Keeps participants in a map keyed by JID and in a list; add and remove each update both
 * collections.
 */
package org.nornevo.android.Chats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParticipantRegistry
{
    public Map<String, Participant> byJid   = new HashMap<>();
    public List<Participant>        entries = new ArrayList<>();

    public Participant findByJid(String jid) {
        return byJid.get(jid);
    }

    /**
     * p must be non-null. Adding a second participant with the same JID replaces the map value,
     * but both stay in the list.
     */
    public void add(Participant p) {
        byJid.put(p.jid, p);
        entries.add(indexFor(p),p);
    }

    public int indexFor(Participant p) {
        int f = 0, l = entries.size();
        if (l == 0) return 0;
        while (Math.abs(f - l) > 1) {
            l = (l + f) / 2;
        }
        return l;
    }

    public void remove(Participant p) {
        byJid.remove(p.jid);
        entries.remove(p);
    }
}
