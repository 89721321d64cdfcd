// Stands in for the message delivery receipt extension (XEP-0184, urn:xmpp:receipts) that Smack 3.2.1 lacks:
// one class for both of its elements, <request/> and <received id='...'/>.
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class ReceiptExtension implements PacketExtension {

    public static final String NAMESPACE = "urn:xmpp:receipts";

    private final String elementName;
    private final String id;

    // elementName is "request" or "received"; id names the acknowledged message (null for a request).
    public ReceiptExtension(String elementName, String id) {
        this.elementName = elementName;
        this.id = id;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toXML() {
        return "<" + elementName + " xmlns='" + NAMESPACE + "'" + (id == null ? "" : " id='" + StringUtils.escapeForXML(id) + "'") + "/>";
    }

    // Parses both elements (register for "request" and "received" under NAMESPACE).
    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            String name = parser.getName();
            String id = parser.getAttributeValue("", "id");
            while (parser.getEventType() != XmlPullParser.END_TAG || !name.equals(parser.getName())) {
                parser.next();
            }
            return new ReceiptExtension(name, id);
        }
    }
}
