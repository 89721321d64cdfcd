/*
 * Signs a new account into the app, then logs the same account in again over a second Smack
 * connection and pings the full JID with resource test from there. The test passes only if an IQ
 * of type result with the ping's packet id arrives.
 */
package org.nornevo.incoming;

import static org.junit.Assert.*;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.Ping;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.TestAccounts;
import org.robolectric.RobolectricTestRunner;

/** The app's session answers an XMPP ping (XEP-0199) with a result. */
@RunWith(RobolectricTestRunner.class)
public class PingResponderTest {

    @Test
    public void pingIsAnswered() throws Exception {
        String jid = TestAccounts.register("pg");
        TestAccounts.signIn(jid);
        XMPPConnection other = TestAccounts.login(jid);
        try {
            Ping ping = new Ping();
            ping.setTo(jid + "/test");
            // The collector is created before sending so that a quick reply is not missed; the
            // filter accepts only packets carrying this ping's id.
            PacketCollector answers = other.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
            other.sendPacket(ping);
            IQ answer = (IQ) answers.nextResult(SmackConfiguration.getPacketReplyTimeout());
            assertNotNull(answer);
            assertEquals(IQ.Type.RESULT, answer.getType());
        } finally {
            other.disconnect();
        }
    }
}
