/*
 * Turns multi-user chat occupant events for one room on one account into status lines saved in
 * chat history. Every grant and revoke callback goes through announceRoleChange, which reads the
 * occupant's current presence from the room that MelodyService holds, maps its MUC item to a
 * localized rank label, saves a status message and dispatches a contact-updated event. Join,
 * leave, kick, ban and nickname events build their own messages. joined also writes the public
 * static MiraVel fields, which every instance shares. Each message is attributed to the occupant's
 * nickname, the resource part of the occupant address.
 */
package org.nornevo.incoming;

import android.os.Bundle;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.nornevo.R;
import org.nornevo.android.Chats.ChatDetailsInfo;
import org.nornevo.android.Chats.ChatIdFactory;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.talk.MeloDyTalkApp;
import org.nornevo.chatui.ChatHistory;
import org.nornevo.chatui.StoragePaths;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.packet.MUCUser;

public class RoomOccupantListener implements ParticipantStatusListener {

	/**
	 * Service singleton, read once at construction, that supplies the account's rooms and the
	 * resources for labels.
	 */
	private MelodyService service;
	/**
	 * Account and room keys used on every event to find this room's MultiUserChat and its contact.
	 */
	private String accountId;
	private String roomId;
    /**
     * These static fields outlive a single event and are shared by all rooms and accounts; each
     * join sets the label and jid afresh.
     */
    public static String MiraVel4 = "";
    public static  String MiraVel3  ="";
    public   static  String MiraVel2="";
    public   static String MiraVel = "";


    public static Hashtable<String,String> cache = new Hashtable<String, String>();


    /**
     * The service is fetched here, so it must already exist when the listener is created.
     */
    public RoomOccupantListener(String account, String room) {

        accountId = account;
        roomId = room;
        service = MelodyService.getInstance();
    }




    /**
     * Reads presence at call time, so the message names the occupant's rank now, not which right
     * was granted or revoked.
     */
    private void  announceRoleChange(String occupant){
        String nick = org.jivesoftware.smack.util.StringUtils
                .parseResource(occupant);

        Presence presence = service
                .getMultiUserChats(accountId).get(roomId).getOccupantPresence(occupant);
        MUCUser mucExtension = (MUCUser) presence.getExtension("x",
                "http://jabber.org/protocol/muc#user");

        if (mucExtension != null) {
            String role = mucExtension.getItem().getRole();
            String affilation = mucExtension.getItem().getAffiliation();

            // getIdentifier returns 0 when no resource matches the name, so the raw protocol value
            // is kept unless it resolves to a resource.
            int id = service.getResources().getIdentifier(role, null, null);
            if (id > 0)
                role = service.getResources().getString(id);

            id = service.getResources().getIdentifier(affilation, null, null);
            if (id > 0)
                affilation = service.getResources().getString(id);

            // Affiliation is checked before role. For example, affiliation "none" with role
            // "moderator" gives the moderator label, and a member whose role is visitor gets a
            // fixed text rather than a string resource. Any role not listed falls back to the
            // participant label.
            if (affilation.equals("owner"))
                affilation = MeloDyTalkApp.getStringById(R.string.owner);
            else if (affilation.equals("admin"))
                affilation = MeloDyTalkApp.getStringById(R.string.admin);
            else if (affilation.equals("member") && role.equals("visitor"))
                affilation = "عضو صامت";

            else if (affilation.equals("member") && !role.equals("visitor"))
                affilation = MeloDyTalkApp.getStringById(R.string.member);

            else if (role.equals("participant"))
                affilation = MeloDyTalkApp.getStringById(R.string.participant);

            else if (role.equals("visitor"))
                affilation = MeloDyTalkApp.getStringById(R.string.visitor);

            else if (role.equals("moderator"))
                affilation = MeloDyTalkApp.getStringById(R.string.moderator);

            else
                affilation = MeloDyTalkApp.getStringById(R.string.participant);

            // Fixed prefix, a newline, then the label.
            String statusText = "اصبح الآن\n"
                    + affilation;
            // Same argument pattern as the other events; only the text changes, and joined also
            // fills the first argument.
            ChatDetailsInfo msg = new ChatDetailsInfo("" , ChatIdFactory.newStamp(), AppRegistry.contactList.getContact(roomId),  statusText,
                    false  , "status", ChatDetailsInfo.MessageType.none,false,true,null,null,nick,null,0);

            ChatHistory.saveMessage(msg);


            Bundle bundle = new Bundle();
            // The bundle is empty, so receivers get no jid with this event.
            AppRegistry.eventDispatcher.dispatch(266, "CONTACT_UPDATED", bundle , null);



        }
    }


	@Override
	public void adminGranted(String occupant) {
        // As in every grant and revoke callback below, the occupant is the only input; the event
        // kind is not passed on.
        announceRoleChange(occupant);



	}

	@Override
	public void adminRevoked(String occupant) {
        announceRoleChange(occupant);
	}

	@Override
	public void banned(String occupant, String actor, String reason) {

        String nick = org.jivesoftware.smack.util.StringUtils
                .parseResource(occupant);

        // The reason goes in parentheses after a fixed prefix. Like kicked, this saves a message
        // but dispatches no contact update.
        String statusText ="تم فصله("+reason+")";

        ChatDetailsInfo msg = new ChatDetailsInfo("" , ChatIdFactory.newStamp(), AppRegistry.contactList.getContact(roomId),  statusText,
                false  , "status", ChatDetailsInfo.MessageType.none,false,true,null,null,nick,null,0);

        ChatHistory.saveMessage(msg);

    }

	@Override
	public void joined(String occupant) {




        String  nick = org.jivesoftware.smack.util.StringUtils.parseResource(occupant);
        // The own-nickname resource and the room nickname are read here; myNick stays null when
        // the account has no entry for this room.
        String selfNick = service.getResources().getString(R.string.Me);
        String myNick=null;
        if (service.getMultiUserChats(accountId).containsKey(roomId))  myNick = service.getMultiUserChats(accountId).get(roomId).getNickname();

        // statusText holds the join time, e.g. "05/03/2024 14:07:09", but the saved message shows
        // MiraVel instead.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "dd/MM/yyyy HH:mm:ss");


        String statusText =dateFormat
                .format(new Date());


        // The room entry is read without the containsKey check used just above.
        Presence presence = service.getMultiUserChats(accountId).get(roomId).getOccupantPresence(occupant);
        MUCUser mucExtension = (MUCUser) presence.getExtension("x",
                "http://jabber.org/protocol/muc#user");

        // The label and jid start empty for each join, so a join that carries neither shows no
        // earlier occupant's.
        MiraVel2 = "";
        MiraVel = "";
        if (mucExtension != null) {
            String role = mucExtension.getItem().getRole();
            String affilation = mucExtension.getItem().getAffiliation();


            // Raw affiliation, possibly null. Unlike the label and jid, it is not reset before the
            // extension check, so after a join with no extension it still holds the previous
            // join's value.
            MiraVel4 = affilation;

            // If either value is null the label stays empty.
            if (!(affilation == null || role == null)) {
                // Any member gets the member label whatever its role, so the not-member tests
                // below always hold when reached. For example, affiliation "none" with role
                // "visitor" gives the visitor label, and role "none" falls to participant.
                if (affilation.equals("owner"))
                    MiraVel2 = MeloDyTalkApp.getStringById(R.string.owner);
                else if (affilation.equals("admin"))
                    MiraVel2 = MeloDyTalkApp.getStringById(R.string.admin);
                else if (affilation.equals("member"))
                    MiraVel2 = MeloDyTalkApp.getStringById(R.string.member);

                else if (!affilation.equals("member")  && role.equals("participant"))
                    MiraVel2 = MeloDyTalkApp.getStringById(R.string.participant);

                else if (!affilation.equals("member") && role.equals("visitor"))
                    MiraVel2 = MeloDyTalkApp.getStringById(R.string.visitor);

                else if (!affilation.equals("member") && role.equals("moderator"))
                    MiraVel2 = MeloDyTalkApp.getStringById(R.string.moderator);

                else
                    MiraVel2 = MeloDyTalkApp.getStringById(R.string.participant);

            }


            // Under the MUC protocol the item carries a real jid only when the room reveals it,
            // for example in non-anonymous rooms.
            String jid= mucExtension.getItem().getJid();

            // A missing jid, or one of three characters or fewer, leaves MiraVel empty.
            if (jid!=null && jid.length() > 3)
                MiraVel=jid;




        }

        // the label and jid are empty when the presence has no MUC extension
        ChatDetailsInfo msg = new ChatDetailsInfo("["+MiraVel2+"]\n", ChatIdFactory.newStamp(), AppRegistry.contactList.getContact(roomId),  MiraVel,
                false  , "status", ChatDetailsInfo.MessageType.none,false,true,null,null,nick,null,0);

        // With no extension this saves the first argument "[]\n" and an empty text; with an owner
        // and a jid it saves the owner label in brackets and the jid as the text.
        ChatHistory.saveMessage(msg);




    }

	@Override
	public void kicked(String occupant, String actor, String reason) {


        String nick = org.jivesoftware.smack.util.StringUtils.parseResource(occupant);


        // Same message shape as banned, with a different fixed prefix.
        String statusText = "تم طرده(" + reason + ")";
        ChatDetailsInfo msg = new ChatDetailsInfo("", ChatIdFactory.newStamp(), AppRegistry.contactList.getContact(roomId), statusText,
                false, "status", ChatDetailsInfo.MessageType.none, false, true, null, null, nick, null, 0);

        ChatHistory.saveMessage(msg);


	}

	@Override
	public void left(String occupant) {


        String nick = org.jivesoftware.smack.util.StringUtils.parseResource(occupant);
        // Leaving saves only a text from the Leave_a resource; no event is dispatched.
        ChatDetailsInfo msg = new ChatDetailsInfo("", ChatIdFactory.newStamp(), AppRegistry.contactList.getContact(roomId), service.getString(R.string.Leave_a),
                false, "status", ChatDetailsInfo.MessageType.none, false, true, null, null, nick, null, 0);

        ChatHistory.saveMessage(msg);



	}

	@Override
	public void membershipGranted(String occupant) {
        announceRoleChange(occupant);

	}

	@Override
	public void membershipRevoked(String occupant) {

        announceRoleChange(occupant);

	}

	@Override
	public void moderatorGranted(String occupant) {
        announceRoleChange(occupant);

	}

	@Override
	public void moderatorRevoked(String occupant) {
        announceRoleChange(occupant);


	}

	@Override
	public void nicknameChanged(String old, String newNickname) {


        // The nickname comes from the old address, so the message is attributed to the name before
        // the change.
        String nick = org.jivesoftware.smack.util.StringUtils.parseResource(old);
        ChatDetailsInfo msg = new ChatDetailsInfo("", ChatIdFactory.newStamp(), AppRegistry.contactList.getContact(roomId), "\nقام بتغيراسمه الى:" + newNickname,
                false, "status", ChatDetailsInfo.MessageType.none, false, true, null, null, nick, null, 0);

        ChatHistory.saveMessage(msg);
        try {


            // Cached avatars are named by the full occupant address with each '/' replaced by '%'.
            // For example, "room@conf/alice" maps to "room@conf%alice" and is renamed to
            // "room@conf%bob", built from roomId and the new nickname.
            File file1 = new File(StoragePaths.imageCacheDir + "/" + old.replaceAll("/", "%"));
            // The rename is attempted only when a cached file exists; its boolean result and any
            // exception are both ignored.
            if (file1.exists()) {

                File f2 = new File(StoragePaths.imageCacheDir + "/" + (roomId + "/" + newNickname).replaceAll("/", "%"));
                file1.renameTo(f2);

            }
        } catch (Exception e) {
        }









	}

	@Override
	public void ownershipGranted(String occupant) {
        announceRoleChange(occupant);
	}

	@Override
	public void ownershipRevoked(String occupant) {

        announceRoleChange(occupant);
	}

	// Not a ParticipantStatusListener callback in Smack 3.2.1: the listener's own method.
	public void statusChanged(String occupant) {
        String[] statusArray = service.getResources().getStringArray(R.array.statusArray);

        String nick = org.jivesoftware.smack.util.StringUtils
                .parseResource(occupant);

        // Saves no history message; it only dispatches the same contact-updated event as
        // announceRoleChange, with an empty bundle.
        Bundle bundle = new Bundle();


        AppRegistry.eventDispatcher.dispatch(266, "CONTACT_UPDATED", bundle , null);



	}

	@Override
	public void voiceGranted(String occupant) {
        // Voice changes also go through announceRoleChange, so they show the occupant's full
        // current rank.
        announceRoleChange(occupant);
	}

	@Override
	public void voiceRevoked(String occupant) {
        announceRoleChange(occupant);
	}

}
