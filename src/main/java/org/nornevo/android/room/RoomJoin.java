package org.nornevo.android.room;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Joins a room with the given presence: its status and mode, plus the name colour ("msgcolornew") and
 * badge ("nawrsimage") the prefs hold, travel on the join presence ("@" means unset).
 */
public class RoomJoin {

    public static void join(MultiUserChat muc, String nickname, String password, DiscussionHistory history,
                            long timeout, final Presence presence, final SharedPreferences prefs) throws XMPPException {
        // Every presence sent during the join is rewritten with the given status and mode.
        PacketInterceptor interceptor = new PacketInterceptor() {
            @Override
            public void interceptPacket(Packet packet) {
                Presence joinPresence = (Presence) packet;
                joinPresence.setStatus(presence.getStatus());
                joinPresence.setMode(presence.getMode());
                // Any value containing "@" counts as unset for the colour, while the badge is
                // unset only when it equals "@".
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

    /**
     * The room's owners. Smack 3.2.1's getOwners() asks in the muc#owner namespace, which servers that follow
     * XEP-0045 as it now stands leave unanswered; this asks in muc#admin through Smack's own request.
     */
    public static Collection<Affiliate> owners(MultiUserChat muc) throws XMPPException {
        try {
            // getAffiliatesByAdmin is private, so it is reached by reflection. If it is missing, a
            // NoSuchMethodException comes out as an XMPPException.
            Method byAdmin = MultiUserChat.class.getDeclaredMethod("getAffiliatesByAdmin", String.class);
            byAdmin.setAccessible(true);
            return (Collection<Affiliate>) byAdmin.invoke(muc, "owner");
        } catch (InvocationTargetException e) {
            // A server error keeps its own XMPPException. Anything else the method throws is
            // wrapped in one.
            throw e.getCause() instanceof XMPPException ? (XMPPException) e.getCause() : new XMPPException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new XMPPException(e);
        }
    }
}
