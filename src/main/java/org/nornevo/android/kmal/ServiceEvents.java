package org.nornevo.android.kmal;

import android.content.Intent;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.Ping;

import org.nornevo.R;
import org.nornevo.incoming.IncomingMessageListener;
import org.nornevo.incoming.PingResponder;
import org.nornevo.incoming.RoomOccupantListener;
import org.nornevo.incoming.RosterPresenceListener;

/**
 * The service's listeners and screen callbacks: incoming messages, roster and presence, pings,
 * room occupants, and the progress shown by the splash, login and main screens (each ignores the
 * call while it is not showing).
 */
public class ServiceEvents implements MelodyService.ConnectionEvents {

    @Override
    public void onConnecting(final MelodyService service) {
        service.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.showProgress();
                SplashActivity.showLoading(service, service.getString(R.string.core_connecting));
            }
        });
    }

    @Override
    public void onConnectionOpened(final MelodyService service, XMPPConnection connection, String account) {
        connection.addPacketListener(new IncomingMessageListener(service, connection, account), new PacketTypeFilter(Message.class));
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                service.sendBroadcast(new Intent("com.go3chat.android.NEW_MESSAGE"));
            }
        }, new PacketTypeFilter(Message.class));
        connection.addPacketListener(new PingResponder(connection), new PacketTypeFilter(Ping.class));
        connection.getRoster().addRosterListener(new RosterPresenceListener(account));
    }

    @Override
    public void onLoggedIn(final MelodyService service, XMPPConnection connection, String account, final boolean fromLogin) {
        service.post(new Runnable() {
            @Override
            public void run() {
                SplashActivity.showStatus(service, service.getString(R.string.core_connected));
                MainActivity.updateStatusIcon();
                if (fromLogin) {
                    rxsem.showSuccess(service, service.getString(R.string.core_connected));
                }
            }
        });
    }

    @Override
    public void onLoginFailed(final MelodyService service, final String account, final String message, final boolean fromLogin) {
        service.post(new Runnable() {
            @Override
            public void run() {
                if (fromLogin) {
                    rxsem.handleLoginError(service, message);
                }
                SplashActivity.showError(account, message);
                // The message itself reaches the main screen as the ERROR broadcast.
                MainActivity.updateStatusIcon();
            }
        });
    }

    @Override
    public void onRoomCreated(MultiUserChat muc, String account, String roomJid) {
        muc.addParticipantStatusListener(new RoomOccupantListener(account, roomJid));
    }
}
