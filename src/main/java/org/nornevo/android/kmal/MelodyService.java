package org.nornevo.android.kmal;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.nornevo.chatui.ChatHistory;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.Ping;
import org.jivesoftware.smackx.packet.ReceiptExtension;
import org.xmlpull.v1.XmlPullParser;

import config.ServerConfig;
import org.nornevo.android.Chats.ChatDetailsInfo;
import org.nornevo.android.dbsqlitfor.MelodyProvider;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.talk.MeloDyTalkApp;
import org.nornevo.chatui.AvatarCache;
import org.nornevo.chatui.ClientInfo;
import org.nornevo.contacts.Contact;

/**
 * Holds one XMPP connection per account row of the accounts table, with its roster, joined rooms
 * and chat state. The object is one for the whole process: getInstance creates it on the
 * application context, and the service the system starts hands its work to it. Network work runs
 * on a background queue; UI callbacks and posted jobs run on the main thread.
 */
public class MelodyService extends Service {

    private static final String CAPS_NAMESPACE = "http://jabber.org/protocol/caps";

    /**
     * Replaced by getInstance whenever the application context changes.
     */
    private static MelodyService instance;

    /** Bare JID of the account in use. */
    public static String currentAccount = "";
    /** Room whose radio ticker is shown. */
    public static String playerRoom = "";
    /** Latest VIP text from the system bot, and the text shown (copied by updateVipStatus). */
    public static String vipInfo = "";
    public static String vipMessage = "";
    public static boolean vipSoundPlayed;
    /** 1 while the login screen waits for the result of its login. */
    public static int loginMode;

    /**
     * Keyed by the account's bare JID. login puts a connection here only after it logged in;
     * errors, removeAccount and disconnect take it out.
     */
    public final Map<String, XMPPConnection> connections = new ConcurrentHashMap<>();
    /**
     * Keyed by chat JID alone, not by account; addAccount clears it when the account in use
     * changes.
     */
    public final Map<String, List<ChatDetailsInfo>> chatMessages = new ConcurrentHashMap<>();
    /**
     * Set together with savedPresence when setStatus found the account offline.
     */
    public boolean presencePending;
    public Presence savedPresence;

    private final Map<String, Map<String, MultiUserChat>> multiUserChats = Collections.synchronizedMap(new HashMap<String, Map<String, MultiUserChat>>());
    private final Map<String, Map<String, ClientInfo>> joinedRooms = Collections.synchronizedMap(new HashMap<String, Map<String, ClientInfo>>());
    /**
     * Keyed by account and JID joined with a space; see setChatState.
     */
    private final Map<String, ChatState> chatStates = new ConcurrentHashMap<>();
    /**
     * Keyed by chat JID alone, like chatMessages.
     */
    private final Map<String, Integer> unreadCounts = new ConcurrentHashMap<>();
    private final List<String> expandedGroups = new ArrayList<>();
    private final AvatarCache avatarCache = new AvatarCache();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so connects, logins, sends and disconnects run in the order they were
     * queued; a packet queued after a disconnect finds the connection closed and is dropped.
     */
    private final ExecutorService connectionQueue = Executors.newSingleThreadExecutor();
    /**
     * Jobs from execute() run here in parallel, apart from the connection queue.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private String currentChatJid = "";
    private boolean running;
    private boolean away;

    /**
     * What the app does around a connection: the packet and roster listeners it registers and the
     * screens it tells about progress. Implemented by kmal.ServiceEvents, which names the screens.
     */
    public interface ConnectionEvents {
        void onConnecting(MelodyService service);

        /** Called after connect and before login, so no packet sent at login is missed. */
        void onConnectionOpened(MelodyService service, XMPPConnection connection, String account);

        void onLoggedIn(MelodyService service, XMPPConnection connection, String account, boolean fromLogin);

        void onLoginFailed(MelodyService service, String account, String message, boolean fromLogin);

        void onRoomCreated(MultiUserChat muc, String account, String roomJid);
    }

    private ConnectionEvents events;

    /**
     * Made on first use; synchronized so two threads cannot make two.
     */
    private synchronized ConnectionEvents events() {
        if (events == null) {
            events = new ServiceEvents();
        }
        return events;
    }

    public static synchronized MelodyService getInstance() {
        // one per Application (a process has one; a test host makes a new one per test)
        if (instance == null || instance.getBaseContext() != MeloDyTalkApp.getInstance()) {
            // The object is made with new rather than by the system, so attaching the application
            // context is what lets it reach preferences, broadcasts and the content resolver.
            instance = new MelodyService();
            instance.attachBaseContext(MeloDyTalkApp.getInstance());
        }
        return instance;
    }

    // ---- the system service: it only marks the singleton running and starts the connection ----

    @Override
    public void onCreate() {
        super.onCreate();
        // The system-made service is a different object from the singleton; it only flags the
        // singleton as running.
        getInstance().running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MelodyService service = getInstance();
        if (!service.isConnected()) {
            // Connects only when no account is logged in; START_STICKY asks the system to restart
            // the service after it is killed.
            service.connect();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        getInstance().running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean isRunning() {
        return running;
    }

    // ---- threads ----

    public void post(Runnable job) {
        mainHandler.post(job);
    }

    public void execute(Runnable job) {
        workers.execute(job);
    }

    // ---- accounts and connections ----

    public boolean isConnected() {
        for (XMPPConnection connection : connections.values()) {
            // True as soon as any one account is connected and logged in.
            if (connection.isConnected() && connection.isAuthenticated()) {
                return true;
            }
        }
        return false;
    }

    public boolean isAccountConnected(String account) {
        XMPPConnection connection = getConnection(account);
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

    public boolean isAccountActive(String account) {
        return account != null && connections.containsKey(account);
    }

    public boolean hasNoAccounts() {
        return connections.isEmpty();
    }

    public XMPPConnection getConnection(String account) {
        return account == null ? null : connections.get(account);
    }

    /** Keeps a connection made elsewhere (in-band registration) under the given account name. */
    public void addConnection(String account, XMPPConnection connection) {
        connections.put(account, connection);
    }

    /** A newly stored account becomes the one in use; the next connect logs it in. */
    public void addAccount(String jid) {
        // The chat caches and contact lists belong to the account in use, so a switch clears them;
        // the same JID again keeps them.
        if (!jid.equals(currentAccount)) {
            currentAccount = jid;
            chatMessages.clear();
            unreadCounts.clear();
            ChatHistory.storedLoaded.clear();
            AppRegistry.accountStore.contacts.clear();
            AppRegistry.accountStore.contactsByJid.clear();
        }
    }

    public void removeAccount(final String account) {
        // Taken out of the maps at once so callers see it gone; the disconnect itself waits its
        // turn on the connection queue.
        final XMPPConnection connection = connections.remove(account);
        multiUserChats.remove(account);
        joinedRooms.remove(account);
        if (account.equals(currentAccount)) {
            currentAccount = "";
        }
        if (connection != null) {
            connectionQueue.execute(new Runnable() {
                @Override
                public void run() {
                    connection.disconnect();
                }
            });
        }
    }

    /** Logs in every enabled account row that has no live connection. */
    public void connect() {
        events().onConnecting(this);
        connectionQueue.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the queue, since it reads the database and each login blocks on the
                // network.
                Cursor cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = ?", new String[]{"1"}, null);
                if (cursor == null) {
                    return;
                }
                // Rows are copied out first so the cursor is closed before the slow logins.
                List<ContentRow> rows = new ArrayList<>();
                while (cursor.moveToNext()) {
                    rows.add(new ContentRow(cursor));
                }
                cursor.close();
                for (ContentRow row : rows) {
                    // Accounts already logged in are skipped.
                    if (!isAccountConnected(row.jid)) {
                        login(row);
                    }
                }
            }
        });
    }

    public void reconnect() {
        // Both use the one queue, so the queued closes finish before the new logins begin.
        disconnect();
        connect();
    }

    /** Connects when offline; otherwise tells the screens to redraw. */
    public void refresh() {
        if (!isConnected()) {
            connect();
        } else {
            sendBroadcast(new Intent("com.go3chat.android.UPDATE"));
        }
    }

    public void disconnect() {
        // Copied, then the maps are cleared at once; the copies are closed on the queue before the
        // screens are told.
        final List<XMPPConnection> closing = new ArrayList<>(connections.values());
        connections.clear();
        multiUserChats.clear();
        joinedRooms.clear();
        connectionQueue.execute(new Runnable() {
            @Override
            public void run() {
                for (XMPPConnection connection : closing) {
                    connection.disconnect();
                }
                sendBroadcast(new Intent("com.go3chat.android.UPDATE"));
            }
        });
    }

    /** Drops the failed account's connection so the next connect starts afresh. */
    public void onConnectionError(String account) {
        final XMPPConnection connection = connections.remove(account);
        if (connection != null) {
            connectionQueue.execute(new Runnable() {
                @Override
                public void run() {
                    connection.disconnect();
                }
            });
        }
    }

    private static class ContentRow {
        /**
         * A plain copy of one account row; each flag is on only when its column holds "1".
         */
        final String jid, password, resource, server;
        final int port;
        final boolean tls, sasl, compression;

        ContentRow(Cursor c) {
            jid = c.getString(c.getColumnIndex("jid"));
            password = c.getString(c.getColumnIndex("password"));
            resource = c.getString(c.getColumnIndex("resource"));
            server = c.getString(c.getColumnIndex("server"));
            port = c.getInt(c.getColumnIndex("port"));
            tls = "1".equals(c.getString(c.getColumnIndex("tls")));
            sasl = "1".equals(c.getString(c.getColumnIndex("sasl")));
            compression = "1".equals(c.getString(c.getColumnIndex("compression")));
        }
    }

    /** Runs on the connection queue. */
    private void login(final ContentRow row) {
        registerProviders();
        // Host and port from the row; the service name is the domain part of the JID, so "a@host"
        // gives "host".
        ConnectionConfiguration config = new ConnectionConfiguration(row.server, row.port, StringUtils.parseServer(row.jid));
        config.setSecurityMode(row.tls ? ConnectionConfiguration.SecurityMode.enabled : ConnectionConfiguration.SecurityMode.disabled);
        config.setSASLAuthenticationEnabled(row.sasl);
        config.setCompressionEnabled(row.compression);
        // No automatic reconnect: a drop removes the account (connectionClosedOnError) and the
        // next connect starts afresh.
        config.setReconnectionAllowed(false);
        // Nothing is sent at login; setStatus below sends the stored status once logged in.
        config.setSendPresence(false);
        final XMPPConnection connection = new XMPPConnection(config);
        try {
            connection.connect();
            events().onConnectionOpened(this, connection, row.jid);
            // The user name is the local part of the JID.
            connection.login(StringUtils.parseName(row.jid), row.password, row.resource);
        } catch (XMPPException | IllegalStateException e) {
            // A failed attempt is closed and never kept in connections.
            connection.disconnect();
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            // Smack 3.2.1 drops the condition of a refused SASL login; the screens look for the
            // code (401) of the server's not-authorized answer, as a non-SASL login reports it
            if (message.startsWith("SASL authentication")) {
                message = new XMPPError(XMPPError.Condition.not_authorized) + " " + message;
            }
            onLoginFailed(row.jid, message);
            return;
        }
        // Only now does the account count as connected, and it becomes the account in use: with
        // several rows, the last to log in wins.
        connections.put(row.jid, connection);
        currentAccount = row.jid;
        connection.addConnectionListener(new ConnectionListener() {
            @Override
            public void connectionClosed() {
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                // Forgets the account's connection and rooms, so isAccountConnected turns false
                // and the next connect logs in again.
                connections.remove(row.jid);
                multiUserChats.remove(row.jid);
                joinedRooms.remove(row.jid);
                Intent intent = new Intent("com.go3chat.android.CONNECTION_CLOSED");
                intent.putExtra("msg", e.getMessage());
                sendBroadcast(intent);
            }

            @Override
            public void reconnectingIn(int seconds) {
            }

            @Override
            public void reconnectionSuccessful() {
            }

            @Override
            public void reconnectionFailed(Exception e) {
            }
        });
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the status text and mode stored in the settings, at priority 0.
        setStatus(row.jid, prefs.getString("currentStatus", ""), prefs.getString("currentMode", "available"), 0);
        sendBroadcast(new Intent("com.go3chat.android.UPDATE"));
        // Read and reset, so only the first login to finish after the login screen set the flag
        // reports to that screen.
        boolean fromLogin = loginMode == 1;
        loginMode = 0;
        events().onLoggedIn(this, connection, row.jid, fromLogin);
    }

    private void onLoginFailed(final String account, final String message) {
        Intent intent = new Intent("com.go3chat.android.ERROR");
        intent.putExtra("error", message);
        sendBroadcast(intent);
        boolean fromLogin = loginMode == 1;
        loginMode = 0;
        events().onLoginFailed(this, account, message, fromLogin);
    }

    private static boolean providersRegistered;

    /** Ping and receipts (stand-ins for what Smack 3.2.1 lacks) and the entity-caps node. */
    private static synchronized void registerProviders() {
        // Registered once per process; the flag is static, like the provider registry it guards.
        if (providersRegistered) {
            return;
        }
        providersRegistered = true;
        ProviderManager providers = ProviderManager.getInstance();
        providers.addIQProvider("ping", Ping.NAMESPACE, new Ping.Provider());
        providers.addExtensionProvider("request", ReceiptExtension.NAMESPACE, new ReceiptExtension.Provider());
        providers.addExtensionProvider("received", ReceiptExtension.NAMESPACE, new ReceiptExtension.Provider());
        providers.addExtensionProvider("c", CAPS_NAMESPACE, new PacketExtensionProvider() {
            @Override
            public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
                DefaultPacketExtension caps = new DefaultPacketExtension("c", CAPS_NAMESPACE);
                caps.setValue("node", parser.getAttributeValue("", "node"));
                caps.setValue("ver", parser.getAttributeValue("", "ver"));
                // Leaves the parser on the end tag of c, skipping any children it may have.
                while (parser.getEventType() != XmlPullParser.END_TAG || !"c".equals(parser.getName())) {
                    parser.next();
                }
                return caps;
            }
        });
    }

    // ---- presence ----

    public boolean isAway() {
        return away;
    }

    public void setAway(boolean away) {
        this.away = away;
    }

    /** Sends the presence on every connection. */
    public void sendPresence(final Presence presence) {
        for (final XMPPConnection connection : connections.values()) {
            // Queued per connection; a connection closed by then is skipped.
            sendOnQueue(connection, presence);
        }
    }

    /**
     * Sends an available presence with this status text, mode name and priority for the account;
     * when it is offline the presence is kept and sent on the next resume.
     */
    public void setStatus(String account, String status, String mode, int priority) {
        Presence presence = new Presence(Presence.Type.available);
        presence.setStatus(status);
        // mode must be a Presence.Mode name such as "available" or "dnd"; Enum.valueOf throws for
        // any other.
        presence.setMode(Presence.Mode.valueOf(mode));
        presence.setPriority(priority);
        XMPPConnection connection = getConnection(account);
        if (connection == null || !connection.isConnected()) {
            // Only the latest offline presence is kept; an earlier one is replaced.
            savedPresence = presence;
            presencePending = true;
            return;
        }
        sendOnQueue(connection, presence);
        sendBroadcast(new Intent("com.go3chat.android.PRESENCE_CHANGED"));
    }

    /** A new status text, sent with the mode chosen in the settings. */
    public void setStatusText(String text) {
        if (isAccountConnected(currentAccount)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            setStatus(currentAccount, text, prefs.getString("currentMode", "available"), 0);
        }
    }

    /** Ranks a presence as contacts.Contact does: available 1, xa 2, away 3, chat 4, dnd 5, offline 6. */
    public static int getPresenceCode(Presence presence) {
        if (presence == null || presence.getType() != Presence.Type.available) {
            return 6;
        }
        Presence.Mode mode = presence.getMode();
        if (mode == null || mode == Presence.Mode.available) {
            return 1;
        } else if (mode == Presence.Mode.xa) {
            return 2;
        } else if (mode == Presence.Mode.away) {
            return 3;
        } else if (mode == Presence.Mode.chat) {
            return 4;
        } else {
            return 5;
        }
    }

    /**
     * A room occupant's presence for a room JID with a nickname (unavailable once the occupant has left, as the
     * roster answers for someone offline), else the roster presence.
     */
    public Presence getPresence(String account, String jid) {
        // A full room JID such as "room@service/nick" in a joined room is answered from the room;
        // a bare JID goes to the roster.
        MultiUserChat muc = getMultiUserChats(account).get(StringUtils.parseBareAddress(jid));
        if (muc != null && StringUtils.parseResource(jid).length() > 0) {
            Presence occupant = muc.getOccupantPresence(jid);
            return occupant != null ? occupant : new Presence(Presence.Type.unavailable);
        }
        Roster roster = getRoster(account);
        return roster == null ? null : roster.getPresence(jid);
    }

    public String getStatusText(String account, String jid) {
        Presence presence = getPresence(account, jid);
        return presence == null || presence.getStatus() == null ? "" : presence.getStatus();
    }

    /** The entity-capabilities node announced in the JID's presence, or null. */
    public String getCapsNode(String account, String jid) {
        Presence presence = getPresence(account, jid);
        PacketExtension caps = presence == null ? null : presence.getExtension("c", CAPS_NAMESPACE);
        // Only a DefaultPacketExtension, as the caps provider registered above builds, yields a
        // node.
        return caps instanceof DefaultPacketExtension ? ((DefaultPacketExtension) caps).getValue("node") : null;
    }

    // ---- roster ----

    public Roster getRoster(String account) {
        XMPPConnection connection = getConnection(account);
        // Null while the account is missing or not logged in.
        return connection == null || !connection.isAuthenticated() ? null : connection.getRoster();
    }

    /** Adds the JID to the roster, or renames it (the server asks the contact for subscription). */
    public void updateRosterEntry(final String account, final String jid, final String name, final String group) {
        connectionQueue.execute(new Runnable() {
            @Override
            public void run() {
                Roster roster = getRoster(account);
                if (roster == null) {
                    return;
                }
                try {
                    // A null or empty group name creates the entry without a group.
                    roster.createEntry(jid, name, group == null || group.length() == 0 ? null : new String[]{group});
                } catch (XMPPException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void removeRosterEntry(final String account, final String jid) {
        connectionQueue.execute(new Runnable() {
            @Override
            public void run() {
                Roster roster = getRoster(account);
                RosterEntry entry = roster == null ? null : roster.getEntry(jid);
                if (entry == null) {
                    return;
                }
                try {
                    roster.removeEntry(entry);
                } catch (XMPPException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Remembers the typing state a contact last sent. */
    public void setChatState(String account, String jid, ChatState state) {
        // Key is account and JID joined by a space, so one JID has a separate state per account.
        chatStates.put(account + " " + jid, state);
    }

    // ---- rooms ----

    public synchronized Map<String, MultiUserChat> getMultiUserChats(String account) {
        Map<String, MultiUserChat> rooms = multiUserChats.get(account);
        if (rooms == null) {
            rooms = new ConcurrentHashMap<>();
            multiUserChats.put(account, rooms);
        }
        return rooms;
    }

    /** The account's joined MultiUserChat for the room, else a new one: a second one for a joined room would take over its listeners. */
    public MultiUserChat getRoomChat(String account, XMPPConnection connection, String roomJid) {
        MultiUserChat joined = getMultiUserChats(account).get(roomJid);
        return joined != null ? joined : new MultiUserChat(connection, roomJid);
    }

    /** Room JID to the nickname and password it was joined with. */
    public synchronized Map<String, ClientInfo> getJoinedRooms(String account) {
        Map<String, ClientInfo> rooms = joinedRooms.get(account);
        if (rooms == null) {
            rooms = new ConcurrentHashMap<>();
            joinedRooms.put(account, rooms);
        }
        return rooms;
    }

    /** Labels of the room-list groups the user opened. */
    public List<String> getExpandedGroups() {
        return expandedGroups;
    }

    public void joinRoom(final String account, final String roomJid, final String nick, final String password) {
        connectionQueue.execute(new Runnable() {
            @Override
            public void run() {
                XMPPConnection connection = getConnection(account);
                if (connection == null) {
                    return;
                }
                // The room is a contact before joining, as with the other joiners: the chat
                // screen and the occupant listener look it up by JID.
                if (AppRegistry.contactList.getContact(roomJid) == null) {
                    Contact room = new Contact();
                    room.jid = roomJid;
                    room.type = Contact.ContactType.room;
                    room.nickname = StringUtils.parseName(roomJid);
                    AppRegistry.contactList.addContact(room);
                }
                MultiUserChat muc = new MultiUserChat(connection, roomJid);
                events().onRoomCreated(muc, account, roomJid);
                DiscussionHistory history = new DiscussionHistory();
                // Asks the room for no past messages on join.
                history.setMaxStanzas(0);
                // In the map before joining: the occupant listener looks the room up on our own join.
                getMultiUserChats(account).put(roomJid, muc);
                try {
                    // Waits up to 10 seconds; on failure the room leaves the map again and the
                    // error goes to the screens.
                    muc.join(nick, password, history, 10000L);
                } catch (XMPPException e) {
                    getMultiUserChats(account).remove(roomJid);
                    Intent intent = new Intent("com.go3chat.android.ERROR");
                    intent.putExtra("error", e.getMessage());
                    sendBroadcast(intent);
                    return;
                }
                // Remembered with nickname and password only after a successful join.
                getJoinedRooms(account).put(roomJid, new ClientInfo(roomJid, nick, password));
                Bundle bundle = new Bundle();
                bundle.putString("jid", roomJid);
                // Tells the screens the room's contact changed, now that it is joined.
                AppRegistry.eventDispatcher.dispatch(266, "CONTACT_UPDATED", bundle, null);
            }
        });
    }

    public void leaveRoom(String account, String roomJid) {
        // Forgotten at once; leaving happens on the queue, and only when still joined.
        final MultiUserChat muc = getMultiUserChats(account).remove(roomJid);
        getJoinedRooms(account).remove(roomJid);
        if (muc != null) {
            connectionQueue.execute(new Runnable() {
                @Override
                public void run() {
                    if (muc.isJoined()) {
                        muc.leave();
                    }
                }
            });
        }
    }

    /** Forgets the room objects the server no longer has us in. */
    public void refreshRooms(String account) {
        Map<String, MultiUserChat> rooms = getMultiUserChats(account);
        // The map is a ConcurrentHashMap (from getMultiUserChats), so removing while iterating it
        // is allowed.
        for (Map.Entry<String, MultiUserChat> room : rooms.entrySet()) {
            if (!room.getValue().isJoined()) {
                rooms.remove(room.getKey());
            }
        }
    }

    /** Drops joined-room entries that have no joined room object left. */
    public void syncRooms(String account) {
        Map<String, MultiUserChat> rooms = getMultiUserChats(account);
        Map<String, ClientInfo> joined = getJoinedRooms(account);
        // Also a ConcurrentHashMap, so removing during the loop is allowed.
        for (String jid : joined.keySet()) {
            if (!rooms.containsKey(jid)) {
                joined.remove(jid);
            }
        }
    }

    // ---- messages ----

    public void sendPacket(String account, Packet packet) {
        XMPPConnection connection = getConnection(account);
        if (connection != null) {
            sendOnQueue(connection, packet);
        }
    }

    /** Acknowledges a message that asked for a delivery receipt. */
    public void sendReceipt(XMPPConnection connection, String jid, String id) {
        Message receipt = new Message(jid, Message.Type.chat);
        receipt.addExtension(new ReceiptExtension("received", id));
        sendOnQueue(connection, receipt);
    }

    /** A chat message to the system JID from the account in use. */
    public void sendSupportMessage(String text) {
        Message message = new Message(ServerConfig.systemJid, Message.Type.chat);
        message.setBody(text);
        sendPacket(currentAccount, message);
    }

    private void sendOnQueue(final XMPPConnection connection, final Packet packet) {
        connectionQueue.execute(new Runnable() {
            @Override
            public void run() {
                // A packet for a connection closed in the meantime is dropped without notice.
                if (connection.isConnected()) {
                    connection.sendPacket(packet);
                }
            }
        });
    }

    /** The cached messages of a chat; a chat without any gets an empty list, kept in the map. */
    public List<ChatDetailsInfo> getMessages(Map<String, List<ChatDetailsInfo>> messages, String jid) {
        List<ChatDetailsInfo> list = messages.get(jid);
        if (list == null) {
            list = new ArrayList<>();
            messages.put(jid, list);
        }
        return list;
    }

    public void putMessages(Map<String, List<ChatDetailsInfo>> messages, String jid, List<ChatDetailsInfo> list) {
        messages.put(jid, list);
    }

    public void setMessages(String account, String jid, List<ChatDetailsInfo> list) {
        // Stored under the chat JID alone, as everything in chatMessages is.
        chatMessages.put(jid, list);
    }

    public void removeChat(String account, String jid) {
        chatMessages.remove(jid);
        unreadCounts.remove(jid);
        ChatHistory.storedLoaded.remove(jid);
    }

    public void markUnread(String account, String jid) {
        Integer count = unreadCounts.get(jid);
        // The first unread gives 1; each later one adds 1.
        unreadCounts.put(jid, count == null ? 1 : count + 1);
    }

    /** The unread count the service counted for the JID, or the given one when it counted none. */
    public int getUnreadCount(String jid, int current) {
        Integer count = unreadCounts.get(jid);
        // With no count kept for the JID, the caller's value comes back: 0 with none counted gives
        // 0.
        return count == null ? current : count;
    }

    /** The chat open on screen ("me" when none); opening a chat clears its unread count. */
    public void setActiveChat(String jid) {
        currentChatJid = jid;
        // The chat now on screen starts again with no unread count.
        unreadCounts.remove(jid);
    }

    public String getCurrentChatJid() {
        return currentChatJid;
    }

    // ---- misc ----

    public AvatarCache getAvatarCache() {
        return avatarCache;
    }

    public void savePreference(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, null included, is stored as its text; null becomes "null".
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    /** Shows the latest VIP text; the sound plays again for it. */
    public static void updateVipStatus() {
        // Copies the latest text into the shown one and lets the sound play again.
        vipMessage = vipInfo;
        vipSoundPlayed = false;
    }
}
