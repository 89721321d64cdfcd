package org.nornevo.android.room;

import android.content.SharedPreferences;

import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Joins a room with the given presence: its status and mode, plus the name colour ("msgcolornew") and
 * badge ("nawrsimage") the prefs hold, travel on the join presence ("@" means unset).
 */
public class RoomJoin {

    public static void join(MultiUserChat muc, String nickname, String password, DiscussionHistory history,
                            long timeout, final Presence presence, final SharedPreferences prefs) throws XMPPException {
        PacketInterceptor interceptor = new PacketInterceptor() {
            @Override
            public void interceptPacket(Packet packet) {
                Presence joinPresence = (Presence) packet;
                joinPresence.setStatus(presence.getStatus());
                joinPresence.setMode(presence.getMode());
                String lang = prefs.getString("msgcolornew", "@");
                if (!lang.contains("@")) joinPresence.setProperty("lang", lang);
                String nato = prefs.getString("nawrsimage", "@");
                if (!nato.equals("@")) joinPresence.setProperty("nato", nato);
            }
        };
        muc.addPresenceInterceptor(interceptor);
        try {
            muc.join(nickname, password, history, timeout);
        } finally {
            muc.removePresenceInterceptor(interceptor);
        }
    }
}
