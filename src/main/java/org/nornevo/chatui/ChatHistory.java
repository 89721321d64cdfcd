/*
 * Keeps the chat screens' per-jid message lists, held in the service's chatMessages map, in step
 * with the rows behind MelodyProvider.MESSAGES_URI. loadHistory fills a jid's cached list from
 * stored rows the first time storedLoaded accepts that jid. saveMessage appends to that list,
 * creates or refreshes the jid's entry in the account store, dispatches event 4 and inserts a row
 * unless the item is a group chat. The three status methods each start a new thread that marks
 * matching cached items, then update the newest matching row for jids without "conference".
 * setMessageStatus and setMessageProgress also dispatch event 4.
 */
package org.nornevo.chatui;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import java.util.ConcurrentModificationException;
import java.util.List;

import org.nornevo.android.Chats.ChatDetailsInfo;
import org.nornevo.android.dbsqlitfor.MelodyProvider;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.widget.StatusInfo;
import org.nornevo.contacts.Contact;
import org.nornevo.chatlist2.Contact.ContactType;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Every member is static and reaches the service through MelodyService.getInstance().
 */
public class ChatHistory {

    /** Chats whose stored rows were read once already; a cleared chat stays cleared on screen. */
    public static final java.util.Set<String> storedLoaded = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

    /**
     * Returns the cached list for the jid, appending its stored rows the first time the chat is
     * opened, for every jid except a bare room jid.
     */
    public static List<ChatDetailsInfo> loadHistory(Contact contact, boolean loadAll) {
        MelodyService service = MelodyService.getInstance();
        // The list returned here is the one that gets appended to and written back under the same
        // jid, so callers share it with the service.
        List<ChatDetailsInfo> list =service.getMessages(service.chatMessages, contact.jid);

        // Uses == on strings, so this compares references, not contents.
        if(storedLoaded.add(contact.jid) && !(contact.jid.contains("conference") && StringUtils.parseResource(contact.jid) == "")) {
            // This runs only when storedLoaded.add returned true, meaning the jid was not yet in
            // the set. The jid is added even when the room test then skips the query, so later
            // calls for that jid never read rows. Rows come back ordered by _id, oldest first,
            // which is why the newest rows sit at the end of the cursor.
            Cursor cursor = service.getContentResolver().query(MelodyProvider.MESSAGES_URI, null, "jid = ?", new String[]{contact.jid}, "_id");
            // The count check matters because the do-while below reads the current row before its
            // first move, which would fail on an empty cursor.
            if(cursor != null && cursor.getCount() > 0) {
                // Unless loadAll is set, only the last 10 rows are loaded; for example, with 25
                // rows loading starts at position 15.
                if(cursor.getCount() > 10 && !loadAll) {
                    cursor.moveToPosition(cursor.getCount() - 10);
                } else {
                    cursor.moveToFirst();
                }
                // The row the cursor was positioned on is read first, and moveToNext then walks to
                // the end. For example, with 25 rows it reads positions 15 to 24.
                do {
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String body = cursor.getString(cursor.getColumnIndex("body"));
                    String stamp = cursor.getString(cursor.getColumnIndex("stamp"));
                    String received = cursor.getString(cursor.getColumnIndex("received"));
                    // saveMessage stores "me" and "ismuc" as the text "true" or "false".
                    // Boolean.valueOf yields true only for "true", ignoring case, and false for
                    // anything else, including null.
                    boolean me =    Boolean.valueOf(cursor.getString(cursor.getColumnIndex("me")));
                    boolean muc =   Boolean.valueOf(cursor.getString(cursor.getColumnIndex("ismuc")));
                    int progres =   cursor.getInt(cursor.getColumnIndex("progres"));
                    String url = cursor.getString(cursor.getColumnIndex("uri"));

                    // The received column holds a MessageType name. MessageType.valueOf throws for
                    // a null or unknown name. Stored rows are appended after anything already in
                    // the cached list.
                    list.add(new ChatDetailsInfo(id, stamp, contact, body,me, type, ChatDetailsInfo.MessageType.valueOf(received), false, muc, null, null, null, url, progres));
                } while (cursor.moveToNext());
                cursor.close();

                service.putMessages(service.chatMessages, contact.jid, list);
            } else if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Returns at once, because the work runs on a new thread. A caller cannot count on the cache
     * or the database showing the new state when the call returns.
     */
    public static void setMessageStatus(final String fullJid, final String messID, final ChatDetailsInfo.MessageType state) {
        final MelodyService service = MelodyService.getInstance();
        new Thread() {
            public void run() {

                List<ChatDetailsInfo> receivedMessages = service.getMessages(service.chatMessages, fullJid);
                try{
                    // A ConcurrentModificationException ends the scan early, and items after that
                    // point keep their old state. The catch lets the event and the database update
                    // still run.
                    for(ChatDetailsInfo messItem:receivedMessages) {
                        if (messItem != null && messItem.getTitle() != null) {
                            // The title holds the message id, which is the value saveMessage
                            // writes to the "id" column.
                            if (messItem.getTitle().equals(messID)) {
                                Log.e("fghjxxdddkk", messItem.getBody());
                                Log.e("fghjxxdddkk", state.name());
                                messItem.setType(state);
                            }
                        }
                    }
                } catch (ConcurrentModificationException ex) {
                    ex.printStackTrace();
                }
                Bundle params = new Bundle();
                params.putString("jid",fullJid);

                // Listeners get event 4 with the jid and no item, after the cached items have been
                // changed.
                AppRegistry.eventDispatcher.dispatch(4, "", params, null);

                if(!fullJid.contains("conference")) {
                    Cursor cursor = service.getContentResolver().query(MelodyProvider.MESSAGES_URI, null, "jid = ? AND id = ?", new String[]{fullJid, String.valueOf(messID)}, "_id");

                    if (cursor != null && cursor.getCount() > 0) {

                        // Because of the "_id" ordering, moveToLast picks the newest row. When
                        // several rows share the same jid and id, only that newest row is updated.
                        cursor.moveToLast();
                        String  id = cursor.getString(cursor.getColumnIndex("_id"));

                        ContentValues cv = new ContentValues();

                        cv.put("received", state.name());
                        service.getContentResolver().update(MelodyProvider.MESSAGES_URI, cv, "_ID = '" + id + "'", null);
                    }
                    if (cursor != null) cursor.close();
                }
            }
        }.start();
    }

    /**
     * Works like setMessageStatus, but each matching cached item and the stored row also get the
     * progress value, and the row gets the url when one is given.
     */
    public static void setMessageProgress(final String fullJid, final String messID, final ChatDetailsInfo.MessageType state, final int progress, final String url) {
        final MelodyService service = MelodyService.getInstance();
        new Thread() {
            public void run() {

                List<ChatDetailsInfo> receivedMessages = service.getMessages(service.chatMessages, fullJid);
                try{
                    for(ChatDetailsInfo messItem:receivedMessages) {
                        if (messItem != null && messItem.getTitle() != null) {
                            if (messItem.getTitle().equals(messID)) {
                                messItem.setType(state);
                                messItem.setProgress(progress);
                            }
                        }
                    }
                } catch (ConcurrentModificationException ex) {
                    ex.printStackTrace();
                }
                Bundle params = new Bundle();
                params.putString("jid",fullJid);

                AppRegistry.eventDispatcher.dispatch(4, "", params, null);
                if(!fullJid.contains("conference")) {
                    Cursor cursor = service.getContentResolver().query(MelodyProvider.MESSAGES_URI, null, "jid = ? AND id = ?", new String[]{fullJid, String.valueOf(messID)}, "_id");

                    if (cursor != null && cursor.getCount() > 0) {

                        cursor.moveToLast();
                        String  id = cursor.getString(cursor.getColumnIndex("_id"));

                        ContentValues cv = new ContentValues();

                        // The status is written with String.valueOf, the enum's toString, where
                        // the other two status methods use name().
                        cv.put("received", String.valueOf(state));
                        cv.put("progres", progress);

                        // When url is null the stored uri is left as it was.
                        if (url != null)
                            cv.put("uri", url);
                        service.getContentResolver().update(MelodyProvider.MESSAGES_URI, cv, "_ID = '" + id + "'", null);
                    }
                    if (cursor != null) cursor.close();
                }
            }
        }.start();
    }

    /**
     * Runs entirely on the caller's thread, including the database insert.
     */
    public static void saveMessage(ChatDetailsInfo item) {
        MelodyService service = MelodyService.getInstance();

        List<ChatDetailsInfo> items = service.getMessages(service.chatMessages, item.getAccount().jid);

        // An empty cached list triggers loadHistory first, so up to the last 10 stored rows come
        // before the new item. No rows are read if storedLoaded already holds the jid.
        if (items.isEmpty())
            items = loadHistory(item.getAccount(), false);

        items.add(item);
        service.putMessages(service.chatMessages, item.getAccount().jid, items);

        org.nornevo.chatlist2.Contact contact = AppRegistry.accountStore.find(item.getAccount().jid);

        if(contact == null) {
            contact = new org.nornevo.chatlist2.Contact();

            ContactType type;
            String name;
            // There are three naming cases. A conference jid with no resource becomes a room named
            // by its local part. A conference jid with a resource becomes a chatroom. Any other
            // jid becomes a user named by the full jid.
            if(item.getAccount().jid.contains("conference") && StringUtils.parseResource(item.getAccount().jid) == "") {
                name = StringUtils.parseName(item.getAccount().jid);
                type = ContactType.room;
            } else if(item.getAccount().jid.contains("conference") && StringUtils.parseResource(item.getAccount().jid) != "") {
                name = StringUtils.parseResource(item.getAccount().jid+"/"+StringUtils.parseName(item.getAccount().jid));
                type = ContactType.chatroom;
            } else {
                name = item.getAccount().jid;
                type = ContactType.user;
            }
            contact.type = type;
            contact.jid = item.getAccount().jid;
            contact.name = name;
            contact.statusText = item.getBody();
            contact.presence = StatusInfo.parse(item.getStamp());
            // The service works out the unread count from the jid and the contact's current
            // unreadCount. For a new contact that current value is the field's initial value.
            contact.unreadCount  = service.getUnreadCount(item.getAccount().jid, contact.unreadCount);

            AppRegistry.accountStore.add(contact);
        } else {
            contact.unreadCount  = service.getUnreadCount(item.getAccount().jid, contact.unreadCount);
            contact.statusText = item.getBody();
            contact.presence = StatusInfo.parse(item.getStamp());

            AppRegistry.accountStore.update(contact);
        }

        Bundle params = new Bundle();
        params.putString("jid",item.getAccount().jid);
        // Unlike the status methods, this passes the item itself along with the jid.
        AppRegistry.eventDispatcher.dispatch(4,"", params, item);
        // Group chat messages are not stored in the database
        if(!item.isGroupChat()) {

            // A new row always starts with received set to send, whatever state the item holds,
            // and with "cot" holding the unread count.
            ContentValues cv = new ContentValues();
            cv.put("id", item.getTitle());
            cv.put("type", item.getKind());
            cv.put("jid", item.getAccount().jid);
            cv.put("stamp", item.getStamp());
            cv.put("body", item.getBody());
            cv.put("me", item.isOutgoing()?"true":"false");
            cv.put("ismuc", item.isGroupChat()?"true":"false");
            cv.put("received", ChatDetailsInfo.MessageType.send.name());
            cv.put("uri", item.getFile());
            cv.put("progres", item.getProgress());
            cv.put("cot", service.getUnreadCount(item.getAccount().jid, contact.unreadCount));
            service.getContentResolver().insert(MelodyProvider.MESSAGES_URI, cv);
        }
    }

    /**
     * Does the same as setMessageStatus but dispatches no event, so listeners are not told about
     * the change.
     */
    public static void updateMessageStatus(final String fullJid, final String messID, final ChatDetailsInfo.MessageType state) {
        final MelodyService service = MelodyService.getInstance();
        new Thread() {
            public void run() {

                List<ChatDetailsInfo> receivedMessages = service.getMessages(service.chatMessages, fullJid);
                try{
                    for(ChatDetailsInfo messItem:receivedMessages) {
                        if (messItem != null && messItem.getTitle() != null) {
                            if (messItem.getTitle().equals(messID)) {
                                messItem.setType(state);
                            }
                        }
                    }
                } catch (ConcurrentModificationException ex) {
                    ex.printStackTrace();
                }
                if(!fullJid.contains("conference")) {
                    Cursor cursor = service.getContentResolver().query(MelodyProvider.MESSAGES_URI, null, "jid = ? AND id = ?", new String[]{fullJid, String.valueOf(messID)}, "_id");

                    if (cursor != null && cursor.getCount() > 0) {

                        cursor.moveToLast();
                        String  id = cursor.getString(cursor.getColumnIndex("_id"));

                        ContentValues cv = new ContentValues();

                        cv.put("received", state.name());

                        service.getContentResolver().update(MelodyProvider.MESSAGES_URI, cv, "_ID = '" + id + "'", null);
                    }
                    if (cursor != null) cursor.close();
                }
            }
        }.start();
    }
}
