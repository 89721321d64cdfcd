/*
 * Answers XMPP pings: each incoming packet is cast to Ping, and a GET request gets a RESULT reply
 * sent back to its sender over the stored connection.
 */
package org.nornevo.incoming;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.Ping;

public class PingResponder implements PacketListener {

	private XMPPConnection connection;

	public PingResponder(XMPPConnection connection) {
		super();
		this.connection = connection;
	}

	@Override
	public void processPacket(Packet packet) {
		
		
		Ping ping = (Ping) packet;
		if (ping.getType() == IQ.Type.GET) {

			
			Ping pong= new Ping();
			pong.setType(IQ.Type.RESULT);
			// Copying the request's packet id lets the pinging side match this result to its ping.
			pong.setPacketID(ping.getPacketID());
			pong.setTo(ping.getFrom());
			
			
			// A send failure is caught and ignored, so that ping simply gets no reply.
			try {
				connection.sendPacket(pong);
			} catch (Exception e) {
				
			}
			
		}

	}
}
