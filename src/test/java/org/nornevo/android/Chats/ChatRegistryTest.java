/*
 * Unit-tests ChatRegistry's pairing of a jid lookup with an ordered entries list. add and remove
 * must update both. A repeated jid keeps both list entries while the lookup returns the latest
 * one. indexFor must return a position inside the list.
 */
package org.nornevo.android.Chats;

import static org.junit.Assert.*;

import org.junit.Test;

public class ChatRegistryTest {
    private static ChatEntry entry(String jid) {
        ChatEntry e = new ChatEntry();
        e.jid = jid;
        return e;
    }

    @Test
    public void addAndRemoveKeepMapAndListInStep() {
        ChatRegistry r = new ChatRegistry();
        ChatEntry a = entry("a@x"), b = entry("b@x");
        r.add(a);
        r.add(b);
        assertSame(a, r.findByJid("a@x"));
        assertEquals(2, r.entries.size());
        r.remove(a);
        assertNull(r.findByJid("a@x"));
        assertEquals(1, r.entries.size());
        assertSame(b, r.entries.get(0));
    }

    @Test
    public void sameJidTwiceReplacesInMapButKeepsBothInList() {
        ChatRegistry r = new ChatRegistry();
        ChatEntry first = entry("a@x"), second = entry("a@x");
        r.add(first);
        r.add(second);
        assertSame(second, r.findByJid("a@x"));
        assertEquals(2, r.entries.size());
        // Removing the first of two same-jid entries must drop only that object from the list.
        r.remove(first);
        assertTrue(r.entries.contains(second));
        assertFalse(r.entries.contains(first));
    }

    @Test
    public void insertIndexStaysInRange() {
        ChatRegistry r = new ChatRegistry();
        assertEquals(0, r.indexFor(entry("z@x")));
        for (int i = 0; i < 5; i++) r.add(entry("u" + i + "@x"));
        // An empty registry inserts at 0; with five entries the test expects index 1, not the end
        // of the list.
        assertEquals(1, r.indexFor(entry("z@x")));
    }
}
