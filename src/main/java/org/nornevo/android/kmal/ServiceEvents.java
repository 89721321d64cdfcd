package org.nornevo.android.kmal;

import android.content.Intent;
import android.os.Bundle;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.Ping;

import org.nornevo.R;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.chatui.Notifications;
import org.nornevo.contacts.Contact;
import org.nornevo.contacts.RosterFragment;
import org.nornevo.android.activity.filetransfer.ReceiveFileActivity;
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

    /**
     * One shared instance is added to every available presence. The element name "c" must match
     * the lookup in the interceptor below, or the extension would be added twice.
     */
    static final PacketExtension CLIENT_CAPS = new PacketExtension() {
        @Override
        public String getElementName() {
            return "c";
        }

        @Override
        public String getNamespace() {
            return "http://jabber.org/protocol/caps";
        }

        @Override
        public String toXML() {
            return "<c xmlns=\"" + getNamespace() + "\" hash=\"sha-1\" node=\"http://chatserver.example/caps_new\" ver=\"1\"/>";
        }
    };

    @Override
    public void onConnecting(final MelodyService service) {
        // The screen updates run through service.post, away from the connection's thread.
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
        // There are two Message listeners: this one handles the message, and the next one only
        // broadcasts that one arrived.
        connection.addPacketListener(new IncomingMessageListener(service, connection, account), new PacketTypeFilter(Message.class));
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                service.sendBroadcast(new Intent("com.go3chat.android.NEW_MESSAGE"));
            }
        }, new PacketTypeFilter(Message.class));
        connection.addPacketListener(new PingResponder(connection), new PacketTypeFilter(Ping.class));
        final RosterPresenceListener rosterListener = new RosterPresenceListener(account);
        connection.getRoster().addRosterListener(rosterListener);
        // Smack hands subscription requests to no RosterListener: the user answers them on the request row
        connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
        // In manual mode subscribe presences reach no RosterListener, so this filter passes
        // exactly those to the roster listener for the request row.
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                rosterListener.presenceChanged((Presence) packet);
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet instanceof Presence && ((Presence) packet).getType() == Presence.Type.subscribe;
            }
        });
        // This client's entity-caps node on its presences: a profile page asks such peers for their friend count (Show_Frind)
        connection.addPacketInterceptor(new PacketInterceptor() {
            @Override
            public void interceptPacket(Packet packet) {
                // The cast holds because the filter only passes Presence. The extension is added
                // only when no caps element is already present.
                if (((Presence) packet).getType() == Presence.Type.available && packet.getExtension("c", CLIENT_CAPS.getNamespace()) == null) {
                    packet.addExtension(CLIENT_CAPS);
                }
            }
        }, new PacketTypeFilter(Presence.class));
        // A room invitation: a notification and a row on the friends tab (ContactAdapter joins or deletes it)
        MultiUserChat.addInvitationListener(connection, new InvitationListener() {
            @Override
            public void invitationReceived(Connection conn, String room, String inviter, String reason, String password, Message message) {
                Notifications.showInviteNotification(account, room, password, inviter, reason);
                // The row is keyed by the room's local part, so a second invite to the same room
                // replaces the first row in the friends list. The status line shows the inviter's
                // bare JID.
                Contact contact = new Contact();
                contact.jid = StringUtils.parseName(room);
                contact.nickname = contact.jid;
                contact.statusText = StringUtils.parseBareAddress(inviter);
                contact.type = Contact.ContactType.invite;
                AppRegistry.contactList.addContact(contact);
                Bundle data = new Bundle();
                data.putString("jid", contact.jid);
                // Event 266 tells open screens that the row with this jid changed.
                AppRegistry.eventDispatcher.dispatch(266, "CONTACT_UPDATED", data, null);
            }
        });
    }

    @Override
    public void onLoggedIn(final MelodyService service, XMPPConnection connection, String account, final boolean fromLogin) {
        // Files contacts offer: ReceiveFileActivity keeps the offer and posts the notification.
        new FileTransferManager(connection).addFileTransferListener(new ReceiveFileActivity.OfferListener());
        // The balance and the prices come from the system JID: ask for them (CryptoUtils.bb6 takes the answers).
        org.nornevo.android.utils.CryptoUtils.executeSendPointsUpdate(connection);
        // getRoster waits for the server's roster: it goes into the friends list, which a friends tab shows when it
        // opens, and an open one reloads it (event 32)
        connection.getRoster();
        service.post(new Runnable() {
            @Override
            public void run() {
                new RosterFragment.RosterLoadTask().execute();
                AppRegistry.eventDispatcher.dispatch(32, "ROSTER_LOADED", new Bundle(), null);
                SplashActivity.showStatus(service, service.getString(R.string.core_connected));
                MainActivity.updateStatusIcon();
                // Only a login started from the login screen reports success there. Splash and
                // main screens are updated either way.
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
                // Only a login started from the login screen shows the error there. The splash
                // screen shows it in every case.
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
        // Each room created on this account gets its own occupant listener, bound to that room's
        // JID.
        muc.addParticipantStatusListener(new RoomOccupantListener(account, roomJid));
    }
}
