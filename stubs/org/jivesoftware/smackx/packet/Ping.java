// Stands in for the XMPP ping IQ (XEP-0199, urn:xmpp:ping) that later Smack releases carry and Smack 3.2.1 lacks.
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class Ping extends IQ {

    public static final String NAMESPACE = "urn:xmpp:ping";

    // A ping request carries <ping/>; its answer is an empty result.
    @Override
    public String getChildElementXML() {
        return getType() == IQ.Type.GET ? "<ping xmlns='" + NAMESPACE + "'/>" : null;
    }

    // Parses an incoming <ping xmlns='urn:xmpp:ping'/> (register for "ping", NAMESPACE).
    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            return new Ping();
        }
    }
}
