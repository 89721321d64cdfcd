/*
 * Checks the presence the app's session sends when its screen goes to the background and when it
 * returns, as seen by a second login of the same account. Each test collects only stanzas from the
 * app session's full JID with resource test. It reads them through next, which fails after 10
 * seconds without one.
 */
package org.nornevo.chatui;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.TestAccounts;
import org.nornevo.android.jhfss.dsfdsf;
import org.nornevo.android.kmal.MelodyService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Away presence: the app in the background shows "last seen" as away; back in front it is available. */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleCallbacksTest {

    /** The next presence the user's other client sees from the app's session. */
    private static Presence next(PacketCollector presences) {
        // nextResult waits up to 10000 ms and returns null on timeout, which the assertion turns
        // into a failure.
        Presence p = (Presence) presences.nextResult(10000);
        assertNotNull(p);
        return p;
    }

    @Test
    public void backgroundIsAwayWithLastSeenAndFrontIsAvailable() throws Exception {
        String jid = TestAccounts.register("aw");
        MelodyService service = TestAccounts.signIn(jid);
        XMPPConnection other = TestAccounts.login(jid);
        try {
            ActivityController<dsfdsf> screen = Robolectric.buildActivity(dsfdsf.class).setup();
            PacketCollector presences = other.createPacketCollector(new FromMatchesFilter(jid + "/test"));
            // Pausing and stopping the only screen puts the app in the background.
            screen.pause().stop();
            Presence p;
            // Presences sent before the away one, such as those from sign-in, are skipped until
            // one in away mode arrives.
            do {
                p = next(presences);
            } while (p.getMode() != Presence.Mode.away);
            assertTrue(p.getStatus().startsWith("آخر ظهور"));
            screen.start().resume();
            p = next(presences);
            assertEquals(Presence.Type.available, p.getType());
            assertEquals(1, MelodyService.getPresenceCode(p));
            assertFalse(service.isAway());
        } finally {
            other.disconnect();
        }
    }

    @Test
    public void stayAvailablePrefKeepsThePresence() throws Exception {
        String jid = TestAccounts.register("as");
        MelodyService service = TestAccounts.signIn(jid);
        XMPPConnection other = TestAccounts.login(jid);
        try {
            // commit writes the preference synchronously, before the screen is built.
            PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("statusawayq", true).commit();
            ActivityController<dsfdsf> screen = Robolectric.buildActivity(dsfdsf.class).setup();
            PacketCollector presences = other.createPacketCollector(new FromMatchesFilter(jid + "/test"));
            screen.pause().stop();
            // If going to the background had sent an away presence, it would arrive before this
            // marker and fail the check below.
            service.setStatus(jid, "marker", "available", 0);
            assertEquals("marker", next(presences).getStatus());
            assertFalse(service.isAway());
        } finally {
            other.disconnect();
        }
    }
}
