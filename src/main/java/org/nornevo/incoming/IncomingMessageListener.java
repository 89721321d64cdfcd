/*
 * Takes incoming XMPP message packets for one account and routes them. processPacket first handles
 * errors, chat-state notices, delivery receipts and read markers. It then sends group-chat packets
 * either to video-member bookkeeping or to handleRoomMessage, and sends chat, normal and headline
 * packets either to a friend-count exchange or to handleDirectMessage. Both handlers classify the
 * content, make sure a contact exists in AppRegistry.contactList, save a ChatDetailsInfo to
 * ChatHistory and may raise a notification. State shared between calls lives in static fields
 * (room video members, the slot strings, lastSenderJid), and notification sounds are played on a
 * separate looper thread.
 */
package org.nornevo.incoming;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.nornevo.R;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.nornevo.android.Chats.ChatDetailsInfo;
import org.nornevo.android.Chats.ChatIdFactory;
import org.nornevo.android.kmal.MainActivity;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.utils.CryptoUtils;
import org.nornevo.chatui.ChatHistory;
import org.nornevo.chatui.Notifications;
import org.nornevo.contacts.Contact;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.ReceiptExtension;
import org.nornevo.android.MemberAdapter.profail.PageProfailShow;

public class IncomingMessageListener implements PacketListener {

    private Context context;
    private SharedPreferences preferences;
    private XMPPConnection connection;
    /**
     * Taken once from the singleton at construction; every joined-room lookup goes through it,
     * keyed by accountKey.
     */
    private MelodyService melodyService;
    private String accountKey;
    
     /**
      * Read only in playNotificationSound, where the ringer check sits inside a try, so a failure
      * there falls through to playing the sound.
      */
     protected AudioManager audioManager;

    /**
     * Created lazily on the notification queue thread; soundLoading makes sure the sample load is
     * requested at most once, and soundId stays 0 until load returns an id.
     */
    private SoundPool soundPool;
    private boolean soundLoading = false;
    private int soundId;
    
    
    /**
     * account is the key used for room, roster and notification lookups.
     */
    public IncomingMessageListener(Context context, XMPPConnection connection, String account) {
        this.context = context;
        this.connection = connection;
        accountKey = account;
        // Only the preference object is kept, and its flags are read again for each message, so a
        // changed setting applies from the next packet on.
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        melodyService = MelodyService.getInstance();
    }

    /**
     * Does nothing for an unknown room. Otherwise it removes the member by value and stores the
     * same list back, so a member who is not in the list leaves it unchanged.
     */
    public static void removeRoomMember(String room, String jid) {
        if (!ActivityChatDetails.videoMembers.containsKey(room)) {
            return;
        }
        List<String> members = ActivityChatDetails.videoMembers.get(room);
        if (members.contains(jid)) {
            members.remove(jid);
        }
        ActivityChatDetails.videoMembers.put(room, members);
    }

    /**
     * Called by processPacket only for group-chat packets with a non-empty body, so body is never
     * null here; from is room/nickname.
     */
    private void handleRoomMessage(Message msg) {

        String from = msg.getFrom();
        String body = msg.getBody();
        String package_id = msg.getPacketID();

        // A missing or empty packet id is replaced by the current time in milliseconds, so later
        // steps always have digits to work with.
        if (package_id != null && !package_id.isEmpty()) {
           package_id = package_id;
        }
        else {
           package_id = System.currentTimeMillis() + "";
        }

        int packet_id_int = 0;
        String packet_id = package_id;
        try {
            // Keeps only the digits and parses them as an int, so "ab12c34" gives 1234. An id with
            // no digits, or a digit run beyond int range, throws and falls to the catch.
            packet_id_int = Integer.parseInt(packet_id.replaceAll("[\\D]", ""));
        } catch (NumberFormatException ex) {
            // The cast keeps only the low 32 bits of the millisecond clock, so this fallback id
            // can be negative. package_id becomes this number, while packet_id keeps the raw id
            // for the echo check below.
            packet_id_int = (int)System.currentTimeMillis();
        }
        package_id = packet_id_int+"";

        // In a room address the resource is the sender's nickname and the bare part is the room
        // itself.
        String chatter_name = StringUtils.parseResource(from);
        String chatter_owner_id = StringUtils.parseBareAddress(from);

        String thread = msg.getThread();
        String nawrsImg = (String) msg.getProperty("nawrsImg");
        // A thread longer than one character carrying this exact body is a signal, not a chat
        // line: it dispatches event 465 with nick and room and saves nothing.
        if (thread != null && thread.length() > 1) {
            if (body.equals("is Upload Room")) {

                Bundle bundle = new Bundle();
                bundle.putString("nick", chatter_name);
                bundle.putString("jid", chatter_owner_id);
                AppRegistry.eventDispatcher.dispatch(465, "shatstat", bundle, null);
                return;
            }
        }

        // When this returns true the packet is consumed here and nothing is saved or notified.
        if (CryptoUtils.takeRoomEffectPage(msg)) {
            return;
        }


       // The localized default nickname, replaced below by the nickname actually used in the room
       // when the room is joined on this account.
       String nic = context.getResources().getString(R.string.Me);

       String file = null;

       String contentType = "msg";

       // A filetype property is kept only if it contains audio, img, video or youtube; anything
       // else falls back to "msg". For example "img/png" stays as it is, while "doc" becomes
       // "msg". file comes from the "file" property either way.
       if (msg.getProperty("filetype") != null) {

        contentType = (String) msg.getProperty("filetype");

        file = (String) msg.getProperty("file");


        if(((String) msg.getProperty("filetype")).contains("audio")){
        contentType = (String) msg.getProperty("filetype");
        }
        else if(((String) msg.getProperty("filetype")).contains("img")){
          contentType = (String) msg.getProperty("filetype");
        }
        else if(((String) msg.getProperty("filetype")).contains("video")){
          contentType = (String) msg.getProperty("filetype");
        }
        else if(((String) msg.getProperty("filetype")).contains("youtube")) {

        contentType = (String) msg.getProperty("filetype");
        }
        else {
        contentType = "msg";
        }

       }
       else{


       if(body.contains("https://youtu.be/")){
	   file = extractLinks(body.replaceAll("chatserver.example", ""));
	   
	   file = file.replaceAll("https://youtu.be/", "");
	   file = file.replaceAll("https://youtu.be/", "").replaceAll("/", "");
	   
	   Log.d(MainActivity.TAG, "URL extracted: " + file);
	   contentType = "youtube";
       }
       else if(body.contains("https://www.youtube.com/embed/")){
	   file = extractLinks(body.replaceAll("chatserver.example", ""));
	   
	   file = file.replaceAll("https://www.youtube.com/embed/", "");
	   file = file.replaceAll("https://www.youtube.com/embed/", "").replaceAll("/", "");
	   Log.d(MainActivity.TAG, "URL extracted: " + file);
	   contentType = "youtube";	   
       }
       else if(body.contains("https://www.youtu.be/")){
	       
	   file = extractLinks(body.replaceAll("chatserver.example", ""));
	   
	   file = file.replaceAll("https://www.youtu.be/", "");
	   file = file.replaceAll("https://www.youtu.be/", "").replaceAll("/", "");
	   Log.d(MainActivity.TAG, "URL extracted: " + file);   
	   contentType = "youtube";   
       }else if(body.contains("https://youtu.be/")){
	       
	   file = extractLinks(body.replaceAll("chatserver.example", ""));
	   
	   file = file.replaceAll("https://youtu.be/", "");
	   file.replaceAll("https://youtu.be/", "").replaceAll("/", "");
	   Log.d(MainActivity.TAG, "URL extracted: " + file);   
	   contentType = "youtube";   
       }
       else{
		   
	   contentType = "msg";
       }

        }


       MultiUserChat channel = null;

       // When the room is joined, the comparison below uses the room's nickname, so echoes of this
       // user's own messages are recognized.
       if (melodyService.getMultiUserChats(accountKey).containsKey(chatter_owner_id)) {
       channel = melodyService.getMultiUserChats(accountKey).get(chatter_owner_id);
       nic = channel.getNickname();
       }

       // Own echo from the room: mark it as delivered using the raw packet id
       if (nic.equals(chatter_name)) {
       ChatHistory.setMessageStatus(chatter_owner_id, packet_id, ChatDetailsInfo.MessageType.stlam);
       return;
       }


       // Checked on the full room address, so blocking works by the nickname part.
       if (isBlockedSender(from)) {
       return;
       }


      // Creates the room contact the first time it is needed. The contact is then read back from
      // the list, so the saved item refers to the instance the list holds.
      Contact contact = AppRegistry.contactList.getContact(chatter_owner_id);

      if (contact == null) {

      contact = new Contact();
      contact.jid = chatter_owner_id;
      contact.type = Contact.ContactType.room;


      AppRegistry.contactList.addContact(contact);

      }


      contact = AppRegistry.contactList.getContact(chatter_owner_id);


      // The saved text has the YouTube prefixes removed and uses the numeric package_id. The
      // thread, the nawrsImg property, the sender nickname and the extracted file travel with it.
      ChatDetailsInfo chatHistoryItem = new ChatDetailsInfo(package_id, ChatIdFactory.newStamp(), contact, body.replaceAll("https://youtu.be/", "").replaceAll("https://www.youtu.be/", "").replaceAll("https://www.youtube.com/embed/", "").replaceAll("https://youtu.be/", ""), false, contentType, ChatDetailsInfo.MessageType.none, false, true, thread, nawrsImg, chatter_name, file, 0);
      ChatHistory.saveMessage(chatHistoryItem);



      // A notification is raised only when the body mentions this user's room nickname, shown as
      // "nick:body".
      if (body.contains(nic)) {
      Notifications.showMessageNotification(accountKey, from, Notifications.ChatType.Direct, chatter_name + ":" + body, null, null, null, null, null);
      }

      // A single fixed sender nickname gets extra parsing on API 16 and newer; for every other
      // sender, processing ends after saving.
      if (chatter_name.equals("التميز")) {

       if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.JELLY_BEAN) {
       Intent intent = new Intent("com.go3chat.android.CONNECTION_RECONNECT");

       if (body != null && body.split(":").length > 1 && body.split(":")[1].split(" ").length > 1) {
       // Expects a ':' followed by at least two space-separated tokens, and keeps the part of the
       // second token before the first '8'. For example "x: a b8c" gives "a". A body without them
       // is not an entry and is passed over.
       String[] nickParts = body.split(":")[1].split(" ")[1].split("8");

       Bundle in = new Bundle();
       in.putString("nick", nickParts[0]);
       in.putString("room", chatter_owner_id);

       // Event 8 carries the parsed nickname and the room address.
       AppRegistry.eventDispatcher.dispatch(8, "TMAYZ", in, null);  
    }
  }

}

    }

    /**
     * pid is the digits-only id built by processPacket; type is the Smack message type name, such
     * as "chat" or "normal".
     */
    private void handleDirectMessage(Message message, String type, String pid) {
        String from = message.getFrom();
        String body = message.getBody();
        // These extensions are only passed through to the notification for media previews.
        PacketExtension img = message.getExtension("img");
        PacketExtension ved = message.getExtension("ved");
        PacketExtension file = message.getExtension("file");
        PacketExtension ply = message.getExtension("ply");

        String jid = StringUtils.parseBareAddress(from).toLowerCase();

        // When this returns true the message is consumed and nothing below runs.
        if (CryptoUtils.takePushedPage(message)) {
            return;
        }

        // True when the bare address is a room joined on this account, which means the message is
        // a private one from a room occupant.
        boolean channel = melodyService.getMultiUserChats(accountKey).containsKey(jid);

        // The system account's address, also stored in the static lastSenderJid each time a direct
        // message arrives.
        String userJid = lastSenderJid = config.ServerConfig.systemJid;

        if (jid.equals(userJid)) {
            if (body != null && body.length() > 1) {

                // When the helper consumes the message, a non-null slotTwo (set through
                // setPriceField index 2) also triggers the follow-up send.
                if (CryptoUtils.bb6(this, message, type, pid)) {

                    if(slotTwo != null){
                      sendTmyzMessage();
                    }

                    return;
                }

                // A body marked with "tmez" sets the static name and body fields and dispatches
                // event 77 with an empty bundle, so listeners read the statics instead.
                if (body.contains("tmez")) {
                    tmyz_name = "VIP حساب";

                    tmyz_name = tmyz_name.replaceAll("tmez", "");

                    tmyzBody = body.replaceAll("tmez", "");

                    Bundle bundle = new Bundle();

                    AppRegistry.eventDispatcher.dispatch(77, "TMYZ", bundle, null);

                    return;
                }


                // Only when the first space-separated word contains "vip" is the body stored, with
                // every "vip" removed, so "vip 30 days" becomes " 30 days". The status refresh
                // then runs on the service's handler. If "vip" appears only later in the body,
                // processing continues.
                if (body.contains("vip")) {

                    String[] body_pieces = body.split(" ");
                    if (body_pieces[0].contains("vip")) {

                        MelodyService.vipInfo = body.replaceAll("vip", "");
                        Bundle bundle = new Bundle();
                        AppRegistry.eventDispatcher.dispatch(31, "", bundle, null);

                        melodyService.post(new Runnable() {
                            @Override
                            public void run() {
                                MelodyService.updateVipStatus();
                            }
                        });
                    }
                } else if (preferences.getBoolean("zngarmsg", false) == true && type.equals("normal")) {
                    // Reached only for system messages without "vip". With the zngarmsg preference
                    // on, "normal" ones are dropped while "chat" ones go on.
                    return;
                }
            }
        }

        // Muting applies only to senders other than the system account and only outside joined
        // rooms. Room occupants are filtered by the block list further down.
        if (!from.equals(userJid)) {
            if (!channel) {
                if (isMutedSender(from)) {
                    return;
                }
            }
        }

        // Messages carrying a conference invitation element are not stored or notified here.
        if (message.getExtension("jabber:x:conference") != null) {
            return;
        }

        // The sender gets a notice that private chat is closed, and the message is dropped.
        if (preferences.getBoolean("lock_private", false) == true) {
            // Replies only when the bare address contains one of the listed letters. Other senders
            // pass on to the next check.
            if (containsArabicLetter(jid)) {
                Message msg = new Message(jid, Message.Type.chat);

                String package_id = System.currentTimeMillis() + "";

                msg.setBody("الدردشة الخاصة مغلقة حاليا\nمن الطرف الاخر");
                msg.setPacketID(package_id);
                msg.setSubject("تنبيه:");
                melodyService.sendPacket(accountKey, msg);
                return;
            }
        }

        // With this preference on, every remaining sender gets the same notice and the message is
        // dropped.
        if (preferences.getBoolean("nutmsgz", false) == true) {

            final Message msg = new Message(jid, Message.Type.chat);

            String package_id = System.currentTimeMillis() + "";

            msg.setBody("الدردشة الخاصة مغلقة حاليا\nمن الطرف الاخر");
            msg.setPacketID(package_id);
            msg.setSubject("تنبيه:");

            // The packet goes out on a new thread over this listener's own connection, and only
            // while it is logged in (getUser is non-null). Otherwise it is silently skipped.
            Thread closetype = new Thread() {
                public void run() {

                    if (connection != null && connection.getUser() != null) {
                        connection.sendPacket(msg);
                    }
                }
            };

            closetype.start();
            return;

        }

        // Unread is marked before the block check, and only when this chat is not the one open on
        // screen. A joined room's occupant has its own chat, under the full address.
        String chatJid = channel ? from : jid;
        if (!melodyService.getCurrentChatJid().equals(chatJid)) {
            melodyService.markUnread(accountKey, chatJid);

        }


        // Room occupants are stored under their full address as chatroom contacts, so each
        // nickname gets its own chat.
        if (channel) {
            if (isBlockedSender(from)) {
                return;
            }
            Contact contact = AppRegistry.contactList.getContact(from);

            if (contact == null) {

                contact = new Contact();
                contact.jid = from;
                contact.type = Contact.ContactType.chatroom;


                AppRegistry.contactList.addContact(contact);

            }


            contact = AppRegistry.contactList.getContact(from);

            // Same filetype rule as for rooms. Without a filetype, a system-account body
            // containing "~~" is typed "ad"; everything else is "msg".
            String contentType = "msg";

            if (message.getProperty("filetype") != null) {

                contentType = (String) message.getProperty("filetype");

                if(((String) message.getProperty("filetype")).contains("audio")){
                contentType = (String) message.getProperty("filetype");
                }
                else if(((String) message.getProperty("filetype")).contains("img")){
                contentType = (String) message.getProperty("filetype");
                }
                else if(((String) message.getProperty("filetype")).contains("video")){
                contentType = (String) message.getProperty("filetype");
                }
                else if(((String) message.getProperty("filetype")).contains("youtube")) {

                contentType = (String) message.getProperty("filetype");
                }
                else {
                contentType = "msg";
                }

            }
            else if(jid.equals(config.ServerConfig.systemJid) && body.contains("~~")){
            contentType = "ad";
            }
            else{
            contentType = "msg";

            }

            ChatDetailsInfo chatHistoryItem = new ChatDetailsInfo(pid, ChatIdFactory.newStamp(), contact, body, false, contentType, ChatDetailsInfo.MessageType.none, false, false, null, null, null, (String) message.getProperty("file"), 0);
            ChatHistory.saveMessage(chatHistoryItem);

            // The notification is keyed by the occupant's full address, matching the stored
            // contact.
            Notifications.showMessageNotification(accountKey, from, Notifications.ChatType.Chat, body, img, ved, file, ply, contact);


        } else {

            // Ordinary senders are keyed by the lowercased bare address, and a new contact keeps
            // its default type.
            Contact contact = AppRegistry.contactList.getContact(jid);

            if (contact == null) {

                contact = new Contact();
                contact.jid = jid;


                AppRegistry.contactList.addContact(contact);

            }

            contact = AppRegistry.contactList.getContact(jid);

            String contentType = "msg";

            if (message.getProperty("filetype") != null) {

                contentType = (String) message.getProperty("filetype");

                if(((String) message.getProperty("filetype")).contains("audio")){
                contentType = (String) message.getProperty("filetype");
                }
                else if(((String) message.getProperty("filetype")).contains("img")){
                contentType = (String) message.getProperty("filetype");
                }
                else if(((String) message.getProperty("filetype")).contains("video")){
                contentType = (String) message.getProperty("filetype");
                }
                else if(((String) message.getProperty("filetype")).contains("youtube")) {

                contentType = (String) message.getProperty("filetype");
                }
                else {
                contentType = "msg";
                }

            }
            else if(jid.equals(config.ServerConfig.systemJid) && body.contains("~~")){
            contentType = "ad";
            }
            else{
            contentType = "msg";

            }

            ChatDetailsInfo chatHistoryItem = new ChatDetailsInfo(pid, ChatIdFactory.newStamp(), contact, body, false,contentType, ChatDetailsInfo.MessageType.none, false, false, null, null, null, (String) message.getProperty("file"), 0);
            ChatHistory.saveMessage(chatHistoryItem);

            // Keyed by the bare address, so all resources of one sender share one chat and
            // notification.
            Notifications.showMessageNotification(accountKey, jid, Notifications.ChatType.Chat, body, img, ved, file, ply, contact);

        }
        
    }
    
    
      /**
       * Scans the chatManager entries by substring. For room addresses it matches the nickname,
       * otherwise the local part, so an entry "alice2@host" also mutes "alice@host". An empty list
       * mutes no one.
       */
      public static boolean isMutedSender(String chatter_id) {

        for (int i = 0; i < AppRegistry.chatManager.entries.size(); i++) {
            if (chatter_id.contains("@conference.chatserver.example")) {
                if (AppRegistry.chatManager.entries.get(i).jid.contains(StringUtils.parseResource(chatter_id))) {
                    return true;
                }
            } else {
                if (AppRegistry.chatManager.entries.get(i).jid.contains(StringUtils.parseName(chatter_id))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Substring match of the sender's resource against each chatHistory entry. An address without
     * a resource yields an empty string, which every entry contains, so then any non-empty list
     * blocks.
     */
    public static boolean isBlockedSender(String from) {

        for (int i = 0; i < AppRegistry.chatHistory.entries.size(); i++) {
             if (AppRegistry.chatHistory.entries.get(i).jid.contains(StringUtils.parseResource(from))) {
                return true;
            }
        }

        return false;
    }
    
    // True if the text contains any of the listed Arabic letters
    public static boolean containsArabicLetter(String txt) {

        // Only the listed characters count, so text made only of other characters, such as ASCII,
        // gives false.
        return txt.contains("أ")
                || txt.contains("ب")
                || txt.contains("ت")
                || txt.contains("ث")
                || txt.contains("ج")
                || txt.contains("ح")
                || txt.contains("خ")
                || txt.contains("د")
                || txt.contains("ذ")
                || txt.contains("ر")
                || txt.contains("ز")
                || txt.contains("س")
                || txt.contains("ش")
                || txt.contains("ع")
                || txt.contains("غ")
                || txt.contains("ص")
                || txt.contains("ض")
                || txt.contains("ك")
                || txt.contains("ل")
                || txt.contains("ه")
                 || txt.contains("أ")
                  || txt.contains("ر")
                   || txt.contains("ز")
                    || txt.contains("ن");
    }
    /**
     * Runs only after the system-message helper has consumed a message while slotTwo is non-null.
     */
    private void sendTmyzMessage() {
        CryptoUtils.bb4(this);
    }

    // The first link in the text, or "" when it has none.
    private static String extractLinks(String text) {
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("https?://\\S+").matcher(text);
        return link.find() ? link.group() : "";
    }

    /**
     * Static and shared by every listener instance. They start as "1" and are written through
     * setPriceField, except tmyz_name and tmyzBody, which the "tmez" branch sets.
     */
    public static String slotZero = "1";
    public static String slotOne = "1";
    public static String slotTwo = "1";
    public static String slotThree = "1";
    public static String slotFour = "1";
    public static String slotFive = "1";
    public static String slotSix = "1";
    public static String slotSeven = "1";
    public static String cachedLabel = "1";
    public static String cachedTitle = "1";
    public static String tmyzBody = "";
    public static String cachedPrefix = "1";
    public static String tmyz_name = "1";
    public static String slotEight = "1";

    /**
     * Written on every direct message with the system account's address.
     */
    public static String lastSenderJid;

    /**
     * Indexes 0 to 8 map to the slot fields; any other index is ignored.
     */
    public static void setPriceField(int index, String value) {
        switch (index) {
            case 0:
                slotZero = value;
                break;
            case 1:
                slotOne = value;
                break;
            case 2:
                slotTwo = value;
                break;
            case 3:
                slotThree = value;
                break;
            case 4:
                slotFour = value;
                break;
            case 5:
                slotFive = value;
                break;
            case 6:
                slotSix = value;
                break;
            case 7:
                slotSeven = value;
                break;
            case 8:
                slotEight = value;
                break;
        }
    }
    
    // Notifications with new thread
    private org.nornevo.android.talk.LooperThread notificationQueue = new org.nornevo.android.talk.LooperThread("notificationsQueue");
    /**
     * Read and written only on the notification queue thread, which serializes the debounce check.
     */
    private long lastSoundTime;
    /**
     * Returns early in silent ringer mode. Otherwise it queues the work so loading and playing
     * never run on the caller's thread.
     */
    public void playNotificationSound() {
        try {
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                return;
            }
        } catch (Exception e) {
        }
        notificationQueue.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Debounces to one sound per 100 ms. Two read markers 50 ms apart play once,
                    // and abs keeps a clock step backwards from blocking sounds forever.
                    if (Math.abs(System.currentTimeMillis() - lastSoundTime) <= 100) {
                        return;
                    }
                    lastSoundTime = System.currentTimeMillis();
                    if (soundPool == null) {
                        // Up to three simultaneous streams on the system stream, created only on
                        // the first call.
                        soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
                        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                // Loading is asynchronous, so the first request plays from this
                                // callback once status 0 (success) arrives. Later calls play
                                // soundId directly.
                                if (status == 0) {
                                    try {
                                        soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
                                    } catch (Exception e) {
                                    }                                    
                                }
                            }
                        });
                    }
                    // soundLoading is never cleared, so the sample is requested only once. If load
                    // returns 0, no sound plays and no retry happens.
                    if (soundId == 0 && !soundLoading) {
                        soundLoading = true;
                        soundId = soundPool.load(melodyService, R.raw.sound_out, 1);
                    }
                    if (soundId != 0) {
                        soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
                    }
                } catch (Exception e) {
                }
            }
        });
    }
    
    /**
     * The cast assumes the listener is registered only for Message packets.
     */
    @Override
    public void processPacket(Packet pkt) {
        Message msg = ((Message) pkt);

        String from = msg.getFrom();
        String package_id = msg.getPacketID();

        String jid = StringUtils.parseBareAddress(from).toLowerCase();
        String type = msg.getType().name();
        String body = msg.getBody();

        // Same fallback as in the room handler, but here non-digits are stripped without parsing,
        // so "ab12c34" becomes "12c34" and then "1234" as a string of any length.
        if (package_id != null && !package_id.isEmpty()) {
            package_id = package_id;
        } else {
            package_id = System.currentTimeMillis() + "";
        }
        package_id = package_id.replaceAll("\\D+", "");

        // Error text longer than one character is dispatched as event 64, and processing continues
        // through the checks below.
        if (type.equals("error") && msg.getError().getMessage() != null && msg.getError().getMessage().length() > 1) {

            Bundle bundle = new Bundle();
            bundle.putString("msg", msg.getError().getMessage());
            AppRegistry.eventDispatcher.dispatch(64, "MSG_ERROR", bundle, null);

        }

        PacketExtension reding = msg.getExtension("reding");
        PacketExtension chatState = msg.getExtension("http://jabber.org/protocol/chatstates");

        // Chat states are tracked only for non-room senders and only on non-error packets. The
        // element name must equal a ChatState constant name; an unknown name throws and is
        // swallowed.
        if (chatState != null) {
            if (!type.equals("error")) {
                if (!melodyService.getMultiUserChats(accountKey).containsKey(jid)) {
                    ChatState state = null;
                    try {
                        state = ChatState.valueOf(chatState.getElementName());
                        melodyService.setChatState(accountKey, jid, state);
                    } catch (Exception e) {
                    }

                    // A state with no such name dispatches nothing, and the message goes on.
                    if (state != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("state", state.name());
                    bundle.putString("jid", jid);

                    AppRegistry.eventDispatcher.dispatch(5, "shatstat", bundle, null);
                    }
                }
            }
        }

        // For a receipt from a room occupant, jid switches to the full address so it matches that
        // occupant's chat.
        ReceiptExtension received = (ReceiptExtension) msg.getExtension("urn:xmpp:receipts");

        if (received != null) {

            if (!type.equals("error")) {
                if (from.contains("conference") && StringUtils.parseResource(from) != "") {
                jid = from;
                }

                String receiptsName = received.getElementName();

                if (receiptsName.equals("request")) {
                    // The receipt echoes the message's own id.
                    melodyService.sendReceipt(connection, jid, msg.getPacketID());


                } else if (receiptsName.equals("received")) {

                    String id = received.getId();
                    if (id != null && !id.isEmpty()) {
                        id = id;
                    }


                    // Status is matched by the id carried in the receipt.
                    ChatHistory.setMessageStatus(jid, id, ChatDetailsInfo.MessageType.stlam);

                    // A "received" receipt ends processing, while a "request" falls through so the
                    // message itself is still handled.
                    return;
                }
            }

        }

        // A read marker plays the sound, marks the message with this id as read, and stops there.
        if (reding != null) {

            playNotificationSound();

            ChatHistory.setMessageStatus(jid, package_id, ChatDetailsInfo.MessageType.red);

            return;
        }


        if (type.equals("groupchat")) {

            // A "joinvedio" thread adds the sender's nickname to that room's member list. The list
            // is created on first use and a nickname is never added twice. Event 38 then fires
            // with a fixed text.
            if (msg.getThread() != null && msg.getThread().contains("joinvedio")) {

                if (ActivityChatDetails.videoMembers.containsKey(StringUtils.parseBareAddress(from))) {

                    List<String> container = ActivityChatDetails.videoMembers.get(StringUtils.parseBareAddress(from));
                    if (!container.contains(StringUtils.parseResource(from))) {
                        container.add(StringUtils.parseResource(from));
                    }
                } else {
                    List<String> container = new ArrayList<>();
                    container.add(StringUtils.parseResource(from));
                    ActivityChatDetails.videoMembers.put(StringUtils.parseBareAddress(from), container);
                }

                Bundle bundle = new Bundle();
                bundle.putString("msg", "msg.getError().getMessage()");
                AppRegistry.eventDispatcher.dispatch(38, "MSG_ERROR", bundle, null);

                return;
            }

            // Here the member to remove is named by the "file" property, not by the sender.
            if (msg.getThread() != null && msg.getThread().contains("noopenvideo")) {
                removeRoomMember(StringUtils.parseBareAddress(from), (String) msg.getProperty("file"));

                Bundle bundle = new Bundle();
                bundle.putString("msg", "msg.getError().getMessage()");
                AppRegistry.eventDispatcher.dispatch(38, "MSG_ERROR", bundle, null);

                return;
            }

            // Like "noopenvideo", but event 39 carries the room's local part and the removed
            // member, for the UI to act on.
            if (msg.getThread() != null && msg.getThread().contains("okopenvideo")) {

                removeRoomMember(StringUtils.parseBareAddress(from), (String) msg.getProperty("file"));

                Bundle bundle = new Bundle();
                bundle.putString("room", StringUtils.parseName(from));
                bundle.putString("jid", (String) msg.getProperty("file"));
                AppRegistry.eventDispatcher.dispatch(39, "MSG_ERROR", bundle, null);

                return;
            }

            // Room packets with no body, such as presence-like signals, end here.
            if (body != null && body.length() > 0) {
                handleRoomMessage(msg);
            }
        } else if (type.equals("chat") || type.equals("normal") || type.equals("headline")) {
           // The property names are checked through the collection's string form. A "Frind_Number"
           // reply is handed to the main thread and goes no further.
           if(String.valueOf(msg.getPropertyNames()).contains("Frind_Number")) {
              Handler handlerRefresh = new Handler(Looper.getMainLooper());
              handlerRefresh.post(new DelayedProfileRefresh(this,msg));
              return;
            }else if(String.valueOf(msg.getPropertyNames()).contains("Show_Frind")) {

              // Answers a count request with a property named by the roster size. With 12 entries
              // it is "Frind_Number12" with value 4, and the thread carries the current account.
              int friendCount = melodyService.getRoster(MelodyService.currentAccount).getEntryCount();
              final Message message = new Message(msg.getFrom(), Message.Type.normal);
              String package_idtosend = System.currentTimeMillis() + "";
              message.setProperty("Frind_Number"+friendCount,4);
              message.setThread(MelodyService.currentAccount);
              message.setPacketID(package_idtosend);

              Thread closetype =  new Thread() {
                   public void run() {

                     XMPPConnection connection = melodyService.getConnection(MelodyService.currentAccount);

                     if (connection != null && connection.getUser() != null) {
                         connection.sendPacket(message);
                     }
                 }
              };
              closetype.start();
              return;
            }

            // Direct messages reach the handler only with a non-empty body; empty ones are dropped
            // here.
            if (msg.getBody() != null && msg.getBody().length() > 0) {
                handleDirectMessage(msg, type, package_id);
            }
        }

    }

  /**
   * Posted to the main looper. If the message thread is longer than one character, it schedules
   * ProfileRefresh 500 ms later on that same looper, because new Handler() binds to the current
   * thread.
   */
  static class DelayedProfileRefresh implements Runnable {

    final Message msg;
     DelayedProfileRefresh(IncomingMessageListener listener, Message message) {
            this.msg = message;
        }

         public void run(){

            if (this.msg.getThread() != null && this.msg.getThread().length() > 1) {
            try {
                 Handler handlerAddressing = new Handler();
                 handlerAddressing.postDelayed(new ProfileRefresh(this),500);
          }catch (NullPointerException e) {e.printStackTrace();}
          }

        }

     /**
      * Dispatches event 94 with the thread value, then updates the profile page's static views
      * directly, so it must run on the main thread.
      */
     class ProfileRefresh implements Runnable{

        final DelayedProfileRefresh refresh;
        ProfileRefresh( DelayedProfileRefresh refresh){
            this.refresh = refresh;
        }

       public void run(){
            Bundle bundle = new Bundle();
            bundle.putString("Mail", refresh.msg.getThread());
            AppRegistry.eventDispatcher.dispatch(94, "Mail", bundle, null);

            // Shows the string form of the property names with the prefix removed. For a standard
            // collection holding "Frind_Number12" that is "[12]".
            PageProfailShow.frindnumber.setText(String.valueOf(refresh.msg.getPropertyNames()).replaceAll("Frind_Number",""));
            // The thread holds the answering account, set when the reply was built.
            PageProfailShow.friendJid = refresh.msg.getThread();
            PageProfailShow.addFriendButton.setEnabled(true);
            PageProfailShow.friendLoading.stop();
            PageProfailShow.frindnumber.setCompoundDrawables(null, null, null, null);

       }
    }

  }
}
