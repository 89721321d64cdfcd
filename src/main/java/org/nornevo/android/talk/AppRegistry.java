package org.nornevo.android.talk;

import org.nornevo.android.Chats.ChatRegistry;
import org.nornevo.android.Chats.ParticipantRegistry;

/**
 * The app-wide stores, created once when the class is loaded.
 */
public class AppRegistry {
    /**
     * Every ChatEventListener event passes through this single dispatcher. All the stores are
     * final and never replaced.
     */
    public static final EventDispatcher eventDispatcher = new EventDispatcher();
    /** Roster users, rooms and room occupants. */
    public static final ContactRoster contactList = new ContactRoster();
    /** Conversations of the chats list. */
    public static final ChatStore accountStore = new ChatStore();
    /** Muted senders. */
    public static final ChatRegistry chatManager = new ChatRegistry();
    /** Blocked senders. */
    public static final ParticipantRegistry chatHistory = new ParticipantRegistry();
    /** Rooms the user added. */
    public static final RoomStore roomStore = new RoomStore();
}
