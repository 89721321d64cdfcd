/*
 * Lists the account's conversations in a swipe-to-refresh list built over the shared contact
 * store, and turns taps and long presses into actions. A tap on a room that is not joined yet
 * shows a join offer, and its button starts a background join task. Each join task registers a
 * MultiUserChat and a joined-room record in MelodyService, then opens ActivityChatDetails or shows
 * a follow-up toast whose button leads back into actionListener. A pull-down adds entries built
 * from the newest stored message of each conversation the store lacks. Dispatcher events and the
 * delete option end in adapter redraws. The static service and prefs are set in onCreateView and
 * read by the tasks and by getAccountJid, so that method must run first.
 */
package org.nornevo.chatlist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import common.toast.ui.widget.overlay.OverlayToast;
import common.toast.ui.widget.overlay.ToastStyle;
import common.toast.ui.widget.overlay.util.ColorPalette;

import org.nornevo.R;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.nornevo.android.dbsqlitfor.MelodyProvider;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.room.RoomJoin;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.chatui.ChatMessage;
import org.nornevo.chatui.ClientInfo;
import org.nornevo.chatui.Notifications;
import org.nornevo.chatui.StoragePaths;
import org.nornevo.chatlist2.ContactAdapter;
import org.nornevo.chatlist2.Contact;
import org.nornevo.incoming.RoomOccupantListener;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Acts as both a dispatcher listener and the SwipeRefreshLayout's refresh listener, and both paths
 * end in notifyDataSetChanged on the shared adapter.
 */
public class ChatListFragment extends Fragment
          implements org.nornevo.android.talk.ChatEventListener,
        SwipeRefreshLayout.OnRefreshListener {

   /**
    * Static, so the inner tasks share it. The join tasks read the nickname, status text and
    * presence mode from it.
    */
   private   static SharedPreferences prefs;
   /**
    * Static because getAccountJid is static and reads it when currentAccount is too short. Without
    * a prior onCreateView it is still unset.
    */
   private   static MelodyService service;
    private ListView listView;
    /**
     * Built over AppRegistry.accountStore.contacts, the same list RefreshChatsTask adds to, so
     * changes there show after a notifyDataSetChanged.
     */
    public static ContactAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds the latest overlay toast, either the join offer from a tap or a join task's progress
     * toast. The tasks dismiss it when they finish, and they show a follow-up toast only while it
     * is non-null.
     */
    private    static           OverlayToast pendingDialog;
    private Contact selectedChat;
    /**
     * Set by each finished join task. Button 2 of a follow-up toast rejoins this room.
     */
    private String currentJid = "";
    /**
     * Set when a tap lands on a room that is not joined. Button 1 of the join offer joins this
     * jid.
     */
    private String pendingJid = "";
    CoordinatorLayout  snackbarHost;

    /**
     * The number passed to setOnButtonClickListener picks the action. Button 1 joins pendingJid
     * from scratch, 2 rejoins currentJid, 3 asks the service to reconnect and 4 shuts the app
     * down. Other numbers do nothing.
     */
    private final OverlayToast.OnButtonClickListener actionListener = new   OverlayToast.OnButtonClickListener() {
        @Override
        public void onClick(View view, int number) {
            if (number == 1) new ConnectAndJoinChatTask(pendingJid, "").execute();
             else if (number == 2) new JoinChatTask(currentJid, "").execute();
             else if (number == 3) service.reconnect();
             else if (number == 4) {
                 // Notifications are cleared and the service is stopped before finish, because
                 // System.exit right after ends the process.
                 Notifications.cancelAllNotifications(getActivity());
                 getActivity().stopService(new Intent(getActivity(), MelodyService.class));
                 getActivity().finish();
                 System.exit(0);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set before anything else, because every listener and task below reads these two statics.
        service = MelodyService.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The list rows come from the store's contacts list, so a refresh only adds to that list
        // and then notifies.
        adapter = new ContactAdapter(AppRegistry.accountStore.contacts, getActivity(), true, true).rooms();
        View rootView = inflater.inflate(
                R.layout.chatsnewx, null);
        listView = (ListView) rootView.findViewById(
                R.id.users_chats);

        adapter.notifyDataSetChanged();

        snackbarHost = (CoordinatorLayout) rootView.findViewById(
                R.id.snackbarCoordinatorLayout);
        listView.setCacheColorHint(-58342);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // A pull-down calls onRefresh, which starts RefreshChatsTask. That task's onPostExecute
        // turns the spinner off again.
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.blue, R.color.blue2, R.color.blue3, R.color.blue3);
        listView.setDividerHeight(1);


        // For a room entry, as tested below, the tap first looks in the service's joined rooms for
        // the current account. An unjoined room gets a join offer. A joined room, and every other
        // entry, opens ActivityChatDetails with the contact from AppRegistry.contactList and the
        // jid as extras.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact chat = (Contact) parent.getItemAtPosition(position);
                selectedChat = chat;

                org.nornevo.contacts.Contact selectedContact;
                Intent intent;
                if (selectedChat.jid.contains("conference") && StringUtils.parseResource(selectedChat.jid) == "") {
                    service = MelodyService.getInstance();
                    // The join tasks add to this map only after RoomJoin.join succeeds, so a room
                    // joined earlier goes straight to the chat screen.
                    if (!service.getJoinedRooms(MelodyService.currentAccount).containsKey(selectedChat.jid)) {
                    // not joined yet: offer to join the room
                    pendingJid = selectedChat.jid;
                    // Kept in the static field so the join task started from its button can
                    // dismiss it.
                    pendingDialog = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_BUTTON);
                    if (pendingDialog != null) {
                        OverlayToast currentDialog = pendingDialog;
                          currentDialog.setIconResource(R.drawable.icon_msg);
                          currentDialog.setTextColor(Color.WHITE);
                          // Button number 1 makes actionListener start ConnectAndJoinChatTask for
                          // pendingJid.
                          currentDialog.setOnButtonClickListener("good_tag_name", 1, actionListener);
                          currentDialog.setButtonText(getString(R.string.join_room));

                          currentDialog.setIconResource(R.drawable.ic_undo);
                          currentDialog.setTextColor(Color.BLUE);
                          currentDialog.setText(getString(R.string.nut_join_room));
                          currentDialog.setDuration(2750);
                          currentDialog.setFrame(ToastStyle.FRAME_KITKAT);
                          currentDialog.setColor(ColorPalette.fromHex("F44336"));
                          currentDialog.setAnimations(ToastStyle.ANIMATIONS_SCALE);
                          currentDialog.show();
                    }
                    // No screen opens here. The chat opens only after the join task succeeds.
                    return;
                } else {
                        selectedContact = AppRegistry.contactList.getContact(selectedChat.jid);

                         intent = new Intent(getActivity(), ActivityChatDetails.class);
                        intent.putExtra(ActivityChatDetails.EXTRA_CONTACT, selectedContact);
                        intent.putExtra("jid", selectedChat.jid);
                        startActivity(intent); }

                } else {
                selectedContact = AppRegistry.contactList.getContact(selectedChat.jid);
                intent = new Intent(getActivity(), ActivityChatDetails.class);
                intent.putExtra(ActivityChatDetails.EXTRA_CONTACT, selectedContact);
                intent.putExtra("jid", selectedChat.jid);

                 startActivity(intent); }


            }

        });


        // A long press shows the archive and delete sheet for the pressed entry. Returning true
        // consumes the press, so no item click follows it.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                service = MelodyService.getInstance();

                Contact chat = (Contact) parent.getItemAtPosition(position);
                selectedChat = chat;
                String account = MelodyService.currentAccount;

                showChatOptions(selectedChat.jid, account, selectedChat.name);
                return true;
            }
        });

        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });


        // Paired with removeListener in onPause and onDestroyView. onResume adds the listener
        // again.
        AppRegistry.eventDispatcher.addListener(this, 1230);


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppRegistry.eventDispatcher.removeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppRegistry.eventDispatcher.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws on resume, so entries added or removed in the shared store while paused show up.
        service.post(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
        AppRegistry.eventDispatcher.addListener(this, 1230);

    }

    /**
     * Codes 5, 4 and 266 each post notifyDataSetChanged through the service, and code 5 posts it
     * twice. Any other code is ignored. showChatOptions dispatches code 4 after a delete, so a
     * delete comes back here as a redraw.
     */
    @Override
    public void onEvent(int what, String args, android.os.Bundle bundle, org.nornevo.android.Chats.ChatDetailsInfo sender) {
        switch (what) {

            case 5:

                service.post(new Runnable() {
                     public void run() {
                        adapter.notifyDataSetChanged();
                       }
                });
                service.post(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });

                break;
            case 4:
            case 266:
                service.post(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                break;
        }
    }



    @Override
    public void onRefresh() {
        new RefreshChatsTask().execute();
    }

    /**
     * Adds entries for conversations the store does not have yet, built from the message table in
     * the background. The merge and redraw are posted to the service. onPostExecute stops the
     * spinner whether or not the merge happened.
     */
    public class RefreshChatsTask extends AsyncTask<String, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {

                service = MelodyService.getInstance();


                // latest message of every conversation
                Cursor cursor = getActivity().getContentResolver().query(MelodyProvider.MESSAGES_URI, null, "_id IN (SELECT MAX(_id)\n" +
                        "                 FROM msg\n" +
                        "                 GROUP BY jid)", null, "id");

                List<Contact> contacts = new ArrayList<>();
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {

                        String jid = cursor.getString(cursor.getColumnIndex("jid"));
                        String body = cursor.getString(cursor.getColumnIndex("body"));
                        String stamp = cursor.getString(cursor.getColumnIndex("stamp"));
                        int cot = cursor.getInt(cursor.getColumnIndex("cot"));
                        cursor.getString(cursor.getColumnIndex("received"));


                        // Only jids with no store entry get a new Contact, so existing entries
                        // keep their state.
                        if (AppRegistry.accountStore.find(jid) == null) {

                            Contact contact = new Contact();
                            String name = "";

                            // Three kinds of entry are built here. A room jid passing this test is
                            // named by its local part. One with a resource becomes a chatroom.
                            // Anything else is a user named by its full jid. For a chatroom with
                            // local part lobby and resource bob, parseResource of
                            // lobby@…/bob/lobby returns bob/lobby.
                            if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
                                name = StringUtils.parseName(jid);
                                File image = new File(StoragePaths.imageCacheDir + "/" + jid.replace("/", "%"));
                                boolean imageExists = image.exists();
                                contact.type =   Contact.ContactType.room;

                            } else if (jid.contains("conference") && StringUtils.parseResource(jid) != "") {
                                name = StringUtils.parseResource(jid + "/" + StringUtils.parseName(jid));
                                contact.type =   Contact.ContactType.chatroom;
                                  } else {

                                contact.type =   Contact.ContactType.user;
                                name = jid;

                                  }
                            // The cot column becomes the unread count, the newest body becomes the
                            // status line, and the stamp is parsed into the presence field.
                            contact.unreadCount = cot;
                            contact.jid = jid;
                            contact.name = name;
                            contact.statusText = body;
                            contact.presence = org.nornevo.android.widget.StatusInfo.parse(stamp);
                            contacts.add(contact);
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
                // The merge runs in a Runnable posted to the service. It checks contactsByJid
                // again, so a jid already mapped by then is not added twice, and it adds to both
                // the list and the map to keep them in step.
                service.post(new Runnable() {
                    public void run() {
                        for (int i = 0; i < contacts.size(); i++) {
                            if (!AppRegistry.accountStore.contactsByJid.containsKey(contacts.get(i).jid)) {
                                AppRegistry.accountStore.contacts.add(contacts.get(i));
                                AppRegistry.accountStore.contactsByJid.put(contacts.get(i).jid, contacts.get(i));
                            }
                        }
                        // The redraw is posted only after the merge loop, so the adapter sees the
                        // added entries.
                        service.post(new Runnable() {
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            } catch (java.lang.NullPointerException ex) {
                // A NullPointerException, such as getActivity() returning null once the fragment
                // is detached, or an IllegalStateException is logged, and the refresh ends without
                // a merge.
                ex.printStackTrace();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // stop the animation

            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }

    }

   /**
    * Shows a bottom sheet built from menu_dialog_chatnew, and the listener receives the chosen
    * item's id as i. Archive starts ArchiveChatTask with snackbarHost as the Snackbar anchor.
    * Delete removes the chat from the store, the service and the message table, leaves the room if
    * the entry is one, and dispatches event 4.
    */
   private   void showChatOptions(final String jid, final String account, final String name) {
        BottomSheet.Builder dialog = new BottomSheet.Builder(getActivity(), R.style.BottomSheet_StyleDialog);
        dialog.title(R.string.Chatoptions);
        dialog.sheet(R.menu.menu_dialog_chatnew);
        dialog.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {

                    case R.id.archiv:

                        new ArchiveChatTask(getActivity(), jid, snackbarHost).execute();
                        break;




                    case R.id.delusers:

                        // A NullPointerException anywhere in the delete steps is caught below and
                        // skips the steps after it.
                        try {
                            if (jid != null) {

                                Contact contact = AppRegistry.accountStore.find(jid);

                                AppRegistry.accountStore.remove(contact);

                                // The service's in-memory chat and message list for this account
                                // are cleared before the stored rows are deleted.
                                service.removeChat(getAccountJid(), jid);
                                service.setMessages(getAccountJid(), jid, new ArrayList<>());
                                // The provider delete is passed from a new thread to the UI thread
                                // with runOnUiThread, so it runs after this click handler returns.
                                new Thread() {
                                    public void run() {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                getActivity().getContentResolver().delete(MelodyProvider.MESSAGES_URI, "jid = ?", new String[]{jid});
                                            }
                                        });
                                    }
                                }.start();


                                // Room entries, by the same test as the tap handler, are also left
                                // through the service.
                                if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {


                                    service.leaveRoom(getAccountJid(), jid);

                                }
                                Bundle args = new Bundle();
                                // Event 4 goes to every registered listener. In this fragment,
                                // onEvent turns it into a redraw.
                                AppRegistry.eventDispatcher.dispatch(4, "", args, null);

                            }

                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                        }
                        break;

                }
            }
        });
        dialog.build().show();
    }

    /**
     * Builds the archive file name from a jid, and jid must be non-null. A jid without
     * "conference", such as bob@host/phone, gives bob, the text before the first "@". A room jid
     * passing the resource test also keeps the text before "@". Other room jids get the "@", the
     * fixed room-service domain and the slash after it replaced by one underscore, so room@…/nick
     * becomes room_nick.
     */
    public static String normalizeJid(final String jid) {
        String fileName = "";
        if (!jid.contains("conference")) {
            fileName = jid.split("\\@")[0];
        } else if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
            fileName = jid.split("\\@")[0];
        } else {
            fileName = jid.replaceAll("@conference.chatserver.example/", "_");
        }
        return fileName;
    }

    /**
     * Uses MelodyService.currentAccount when it is longer than three characters. An empty or
     * shorter value falls back to the jid of the first enabled row in the accounts table, trimmed.
     * With no enabled row the result is null, and callers pass that on as an account key or intent
     * extra.
     */
    public static String getAccountJid() {
        String result = null;

        if (MelodyService.currentAccount.length() > 3) {
            return MelodyService.currentAccount;
        }

        Cursor cursor = service.getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            result = cursor.getString(cursor.getColumnIndex("jid"));
            result = result.trim();
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Static, so it works through the activity and anchor passed in rather than the fragment.
     * doInBackground writes one conversation to a text file and returns null on success or the
     * IOException message. onPostExecute then shows a Snackbar whose action deletes that file, or
     * an error toast.
     */
    public   static class ArchiveChatTask extends AsyncTask<Void, Void, String> {
        private Activity activity;
        private String jid;
        private CoordinatorLayout anchorLayout;

        public ArchiveChatTask(Activity activity, String jid, CoordinatorLayout anchorLayout) {
            this.jid = jid;
            this.activity = activity;
            this.anchorLayout = anchorLayout;
        }

        @Override
        protected String doInBackground(Void... params) {

            StringBuffer text = new StringBuffer();
            // Rows come back in _id order, so the file lists messages in stored order.
            Cursor cursor = activity.getContentResolver().query(MelodyProvider.MESSAGES_URI, null, "jid = ?", new String[]{String.valueOf(jid)},
                    "_id");


            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {

                    String jid1 = cursor.getString(cursor.getColumnIndex("jid"));
                    String start = cursor.getString(cursor.getColumnIndex("stamp"));
                    String end1 = cursor.getString(cursor.getColumnIndex("body"));
                    // Boolean.valueOf is true only for the text "true", ignoring case. Null or any
                    // other value counts as a received message.
                    Boolean isMine = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("me")));
                   ChatMessage message = new ChatMessage(getAccountJid(), jid);

                    // Own messages get an empty sender and a timestamp ending in /me. Others get
                    // the row's jid as sender and a timestamp ending in a bare slash.
                    // ChatMessage.toString decides how each message is written.
                    if (isMine) {

                        message.setSender("");
                        message.setTimestamp(start+"/me");
                        message.setBody(end1);

                    } else {

                        message.setTimestamp(start+"/");
                        message.setSender(jid1);
                        message.setBody(end1);

                    }

                    text.append(message.toString());


                } while (cursor.moveToNext());
                cursor.close();
            }
            // The folder is day and month, so 7 March gives 07_03/. substring(0, 6) keeps exactly
            // those six characters.
            Date date = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("dd_MM/");
            String folder = formatter.format(date).substring(0, 6);


            // The full path is archiveDir plus folder plus normalizeJid(jid) plus .txt. mkdirs
            // creates the dated folder when it is missing. A second archive of the same jid on the
            // same day replaces the file, because FileWriter truncates it.
            String home = config.ServerConfig.archiveDir + folder ;
            String fileName = home + normalizeJid(jid) + ".txt";


            new File(home).mkdirs();


            FileWriter myFile = null;
            try {
                myFile = new FileWriter(fileName);
                myFile.write(text.toString());
                myFile.close();
            } catch (IOException ex) {
                // The message returned here becomes the text of the error toast in onPostExecute.
                return ex.getLocalizedMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {

                Snackbar snackbar = Snackbar
                        .make(anchorLayout, R.string.Successfullysupervised, Snackbar.LENGTH_LONG)
                        .setAction(R.string.cancel_a, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Undo rebuilds the path the same way doInBackground does, so it
                                // names the written file as long as the date has not changed.
                                Date date = new Date();
                                SimpleDateFormat formatter = new SimpleDateFormat("dd_MM/");
                                String folder = formatter.format(date).substring(0, 6);


                                String home = config.ServerConfig.archiveDir + folder ;
                                String fileName = home + normalizeJid(jid) + ".txt";
                                new File(fileName).delete();
                            }
                        });
                snackbar.setActionTextColor(Color.YELLOW);
                View sbView = snackbar.getView();
                // snackbar_text is the design library's own message view, found by id so its
                // colour can be set.
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();

            } else {
                Toast.makeText(activity, "Error: " + result, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the UI thread before the query starts. The fixed message is followed by the
            // jid.
            Toast.makeText(activity, "\u062c\u0627\u0631\u0631\u064a \u0627\u0631\u0634\u0641\u0629 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629: " + jid, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Joins a room from scratch. It checks that the account connection is connected and
     * authenticated, replaces any stored MultiUserChat for the jid, joins through RoomJoin with no
     * history and records the join. The result is null on success, or a message that picks the
     * follow-up toast.
     */
    public class ConnectAndJoinChatTask extends AsyncTask<Void, Void, String> {
        private String jid;
        private String nickname = "";
        private String password;


        public ConnectAndJoinChatTask(String jid, String password) {
            this.jid = jid;
            // The default nickname is the part of currentAccount before the first "@", such as
            // bob. A value stored under some_key takes precedence.
            final String[] userName = MelodyService.currentAccount.split("\\@");

            nickname = prefs.getString("some_key", userName[0]);
            this.password = password;


        }

        @Override
        protected String doInBackground(Void... params) {
            String account = MelodyService.currentAccount;

            MultiUserChat muc = null;
            String result = null;

            // A missing connection returns the no-connection text, which onPostExecute answers
            // with button 3, reconnect.
            XMPPConnection connection = service.getConnection(account);
            if (connection == null) {
                return getString(R.string.Noconnectioncurrentlyavailable);
            }


            // A connection that is not both connected and authenticated returns the restart text,
            // which leads to button 4.
            if (connection.isConnected() && connection.isAuthenticated()) {

            } else {
                result = getString(R.string.Restartthe_program);
                return result;
            }


            // Drops any earlier MultiUserChat for this jid, so the service keeps the one created
            // below.
            while (service.getMultiUserChats(account).containsKey(jid)) {
                service.getMultiUserChats(account).remove(jid);
            }


            DiscussionHistory history = new DiscussionHistory();
            // Zero stanzas asks the room to send no past messages on join.
            history.setMaxStanzas(0);


            Presence presence;
            try {
                muc = new MultiUserChat(connection, jid);


                // The occupant listener is attached and the chat stored in the service before
                // RoomJoin.join runs.
                muc.addParticipantStatusListener(new RoomOccupantListener(account, jid));

                service.getMultiUserChats(account).put(jid, muc);

                presence = new Presence(Presence.Type.available);

                // The join presence copies the status text and mode saved under currentStatus and
                // currentMode. The mode defaults to available.
                presence.setStatus(prefs.getString("currentStatus", ""));
                presence.setMode(Presence.Mode.valueOf(prefs.getString("currentMode", Presence.Mode.available.name())));
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                // Returning null here sends onPostExecute down the success path, which opens the
                // chat screen.
                return null;
            }


            try {
               RoomJoin.join(muc, nickname, password, history, 10000, presence, prefs);

                // This ClientInfo of jid, nickname and password is what onItemClick looks up to
                // skip the join offer. An existing record is left as it is.
                if (!service.getJoinedRooms(account).containsKey(jid)) {


                     ClientInfo clientInfo = new ClientInfo(jid, nickname, password);


                    service.getJoinedRooms(account).put(jid, clientInfo);
                }


                return result;
            } catch (Exception ex) {
                try {

                    // Errors are mapped by substring, checked in order. A message containing 400
                    // gives the invalid-name text, 999 the name-in-room text, and "Not connected
                    // to" the no-connection text. Anything else is passed on as it is. A message
                    // holding both 400 and 999 gets the invalid-name text, because that check
                    // comes first.
                    if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("400")) {
                        result = getString(R.string.Yournameisnotvalidforlogin);
                    } else if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("999")) {
                        result = getString(R.string.Thisnameisintheroom);
                    } else if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("Not connected to")) {
                        result = getString(R.string.Noconnectioncurrentlyavailable);
                    } else {
                        result = ex.getLocalizedMessage();
                    }


                } catch (IllegalStateException e) {
                    result = null;
                    e.printStackTrace();
                }
                return result;
            }


        }

        @Override
        protected void onPostExecute(String result) {

            // Set first, so button 2 in any follow-up toast rejoins this same room.
            currentJid = jid;
            try {

                // Dismisses the progress toast from onPreExecute, or the join offer if that is
                // still the stored toast.
                if (pendingDialog != null) {
                    OverlayToast currentDialog = pendingDialog;
                    currentDialog.dismiss();
                }

                if (result != null) {
                    // The result text picks the follow-up toast. The restart text offers button 4,
                    // the no-connection text button 3, and any other text button 2 with the
                    // shorter duration. A follow-up is shown only while pendingDialog is non-null.
                    if (result.contains(getString(R.string.Restartthe_program))) {
                        if (pendingDialog != null) {
                            OverlayToast currentDialog = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_BUTTON);
                            currentDialog.setIconResource(R.drawable.icon_msg);
                            currentDialog.setTextColor(Color.WHITE);
                            currentDialog.setOnButtonClickListener("good_tag_name", 4, actionListener);
                            currentDialog.setButtonText(getString(R.string.Restart));
                            currentDialog.setIconResource(R.drawable.ic_undo);
                            currentDialog.setTextColor(Color.BLUE);
                            currentDialog.setText(result);
                            currentDialog.setDuration(8500);
                            currentDialog.setFrame(ToastStyle.FRAME_KITKAT);
                            currentDialog.setColor(ColorPalette.fromHex("F44336"));
                            currentDialog.setAnimations(ToastStyle.ANIMATIONS_SCALE);
                            currentDialog.show();
                        }
                    } else if (result.contains(getString(R.string.Noconnectioncurrentlyavailable))) {
                        if (pendingDialog != null) {
                            OverlayToast currentDialog = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_BUTTON);
                            currentDialog.setIconResource(R.drawable.icon_msg);
                            currentDialog.setTextColor(Color.WHITE);
                            currentDialog.setOnButtonClickListener("good_tag_name", 3, actionListener);
                            currentDialog.setButtonText(getString(R.string.Contacttheprogram));
                            currentDialog.setIconResource(R.drawable.ic_undo);
                            currentDialog.setTextColor(Color.BLUE);
                            currentDialog.setText(result);
                            currentDialog.setDuration(8500);
                            currentDialog.setFrame(ToastStyle.FRAME_KITKAT);
                            currentDialog.setColor(ColorPalette.fromHex("F44336"));
                            currentDialog.setAnimations(ToastStyle.ANIMATIONS_SCALE);
                            currentDialog.show();
                        }
                    } else {
                        if (pendingDialog != null) {
                            OverlayToast currentDialog = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_BUTTON);
                            currentDialog.setIconResource(R.drawable.icon_msg);
                            currentDialog.setTextColor(Color.WHITE);
                            currentDialog.setOnButtonClickListener("good_tag_name", 2, actionListener);
                            currentDialog.setButtonText(getString(R.string.Re_enter));
                            currentDialog.setIconResource(R.drawable.ic_undo);
                            currentDialog.setTextColor(Color.BLUE);
                            currentDialog.setText(result);
                            currentDialog.setDuration(2750);
                            currentDialog.setFrame(ToastStyle.FRAME_KITKAT);
                            currentDialog.setColor(ColorPalette.fromHex("F44336"));
                            currentDialog.setAnimations(ToastStyle.ANIMATIONS_SCALE);
                            currentDialog.show();
                        }
                    }

                } else {
                        // On success the chat screen opens with account and jid extras. Unlike a
                        // tap, no contact extra is added.
                        Intent intent = new Intent(getActivity(), ActivityChatDetails.class);
                        intent.putExtra("account", getAccountJid());
                        intent.putExtra("jid", jid);
                        startActivity(intent);
                }


            } catch (NullPointerException ex) {

                ex.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {

            // Stored in pendingDialog in place of the join offer's reference, so onPostExecute
            // dismisses this progress toast.
            pendingDialog = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_PROGRESS_CIRCLE);
            if (pendingDialog != null) {
                   OverlayToast currentDialog = pendingDialog;
                  currentDialog.setIconResource(R.drawable.icon_msg);
                  currentDialog.setTextColor(Color.WHITE);
                  currentDialog.setText(getString(R.string.Joiningtheroom));
                  currentDialog.setDuration(8500);
                  currentDialog.setFrame(ToastStyle.FRAME_KITKAT);
                  currentDialog.setColor(ColorPalette.fromHex("9E9E9E"));
                  currentDialog.setAnimations(ToastStyle.ANIMATIONS_POP);
                  currentDialog.show();
            }
        }
    }


    /**
     * Rejoins a room. It sends an unavailable presence to the room jid to leave, then repeats
     * ConnectAndJoinChatTask's steps. It takes the connection straight from service.connections
     * and skips the connected and authenticated check. The result mapping and follow-up toasts are
     * the same as in that task.
     */
    public class JoinChatTask extends AsyncTask<Void, Void, String> {
        private String jid;
        private String nickname = "";
        private String password;


        public JoinChatTask(String jid, String password) {
            this.jid = jid;
            final String[] userName = MelodyService.currentAccount.split("\\@");
            // The default nickname here is the local part followed by a dot, such as bob., where
            // ConnectAndJoinChatTask uses the plain local part.
            nickname = prefs.getString("some_key", userName[0] + ".");
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... params) {

            XMPPConnection connection = service.connections.get(MelodyService.currentAccount);


            MultiUserChat muc = null;
            String result = null;
            // A missing connection gives the restart text, so the follow-up offers button 4 rather
            // than reconnect.
            if (connection == null)
                return getString(R.string.Restartthe_program);

            // leave the room first, then join it again
            Presence leavePacket = new Presence(Presence.Type.unavailable);
            leavePacket.setTo(jid);
            connection.sendPacket(leavePacket);


            // The stale chat is dropped after the leave presence has been sent.
            while (service.getMultiUserChats(MelodyService.currentAccount).containsKey(jid))
                service.getMultiUserChats(MelodyService.currentAccount).remove(jid);

            DiscussionHistory history = new DiscussionHistory();
            history.setMaxStanzas(0);


            Presence presence;
            try {
                muc = new MultiUserChat(connection, jid);


                muc.addParticipantStatusListener(new RoomOccupantListener(MelodyService.currentAccount, jid));

                service.getMultiUserChats(MelodyService.currentAccount).put(jid, muc);


                presence = new Presence(Presence.Type.available);

                presence.setStatus(prefs.getString("currentStatus", ""));
                presence.setMode(Presence.Mode.valueOf(prefs.getString("currentMode", Presence.Mode.available.name())));
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                // As in ConnectAndJoinChatTask, null here leads onPostExecute to open the chat
                // screen.
                return null;
            }


            try {
                RoomJoin.join(muc, nickname, password, history, 10000, presence, prefs);


                if (!service.getJoinedRooms(MelodyService.currentAccount).containsKey(jid)) {

                    ClientInfo clientInfo = new ClientInfo(jid, nickname, password);


                    service.getJoinedRooms(MelodyService.currentAccount).put(jid, clientInfo);
                }

                // Success returns right away. Errors fall through to the single return at the end,
                // after the same substring mapping.
                return null;
            } catch (Exception ex) {
                try {

                    if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("400")) {
                        result = getString(R.string.Yournameisnotvalidforlogin);
                    } else if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("999")) {
                        result = getString(R.string.Thisnameisintheroom);
                    } else if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("Not connected to")) {
                        result = getString(R.string.Noconnectioncurrentlyavailable);
                    } else {
                        result = ex.getLocalizedMessage();
                    }


                } catch (IllegalStateException e) {
                    result = null;
                    e.printStackTrace();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            // Set first, so a retry through button 2 targets this room again.
            currentJid = jid;
            try {

                if (pendingDialog != null) {
                    OverlayToast currentDialog = pendingDialog;
                    currentDialog.dismiss();
                }

                // Same follow-up choice as ConnectAndJoinChatTask: restart text gives button 4,
                // no-connection text button 3, anything else button 2.
                if (result != null) {
                    if (result.contains(getString(R.string.Restartthe_program))) {
                        if (pendingDialog != null) {
                            OverlayToast currentDialog = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_BUTTON);
                            currentDialog.setIconResource(R.drawable.icon_msg);
                            currentDialog.setTextColor(Color.WHITE);
                            currentDialog.setOnButtonClickListener("good_tag_name", 4, actionListener);
                            currentDialog.setButtonText(getString(R.string.Restart));
                            currentDialog.setIconResource(R.drawable.ic_undo);
                            currentDialog.setTextColor(Color.BLUE);
                            currentDialog.setText(result);
                            currentDialog.setDuration(8500);
                            currentDialog.setFrame(ToastStyle.FRAME_KITKAT);
                            currentDialog.setColor(ColorPalette.fromHex("F44336"));
                            currentDialog.setAnimations(ToastStyle.ANIMATIONS_SCALE);
                            currentDialog.show();
                        }
                    } else if (result.contains(getString(R.string.Noconnectioncurrentlyavailable))) {
                        if (pendingDialog != null) {
                            OverlayToast currentDialog = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_BUTTON);
                            currentDialog.setIconResource(R.drawable.icon_msg);
                            currentDialog.setTextColor(Color.WHITE);
                            currentDialog.setOnButtonClickListener("good_tag_name", 3, actionListener);
                            currentDialog.setButtonText(getString(R.string.Contacttheprogram));
                            currentDialog.setIconResource(R.drawable.ic_undo);
                            currentDialog.setTextColor(Color.BLUE);
                            currentDialog.setText(result);
                            currentDialog.setDuration(8500);
                            currentDialog.setFrame(ToastStyle.FRAME_KITKAT);
                            currentDialog.setColor(ColorPalette.fromHex("F44336"));
                            currentDialog.setAnimations(ToastStyle.ANIMATIONS_SCALE);
                            currentDialog.show();
                        }
                    } else {
                        if (pendingDialog != null) {
                            OverlayToast currentDialog = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_BUTTON);
                            currentDialog.setIconResource(R.drawable.icon_msg);
                            currentDialog.setTextColor(Color.WHITE);
                            currentDialog.setOnButtonClickListener("good_tag_name", 2, actionListener);
                            currentDialog.setButtonText(getString(R.string.Re_enter));
                            currentDialog.setIconResource(R.drawable.ic_undo);
                            currentDialog.setTextColor(Color.BLUE);
                            currentDialog.setText(result);
                            currentDialog.setDuration(2750);
                            currentDialog.setFrame(ToastStyle.FRAME_KITKAT);
                            currentDialog.setColor(ColorPalette.fromHex("F44336"));
                            currentDialog.setAnimations(ToastStyle.ANIMATIONS_SCALE);
                            currentDialog.show();
                        }
                    }

                } else {
                        Intent intent = new Intent(getActivity(), ActivityChatDetails.class);
                        intent.putExtra("account", getAccountJid());
                        intent.putExtra("jid", jid);

                        startActivity(intent);
                }

            } catch (NullPointerException ex) {

                ex.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {

            // The same progress toast as in ConnectAndJoinChatTask, set up directly on the static
            // field.
            pendingDialog = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_PROGRESS_CIRCLE);
            if (pendingDialog != null) {
                pendingDialog.setIconResource(R.drawable.icon_msg);
                pendingDialog.setTextColor(Color.WHITE);
                pendingDialog.setText(getString(R.string.Joiningtheroom));
                pendingDialog.setDuration(8500);
                pendingDialog.setFrame(ToastStyle.FRAME_KITKAT);
                pendingDialog.setColor(ColorPalette.fromHex("9E9E9E"));
                pendingDialog.setAnimations(ToastStyle.ANIMATIONS_POP);
                pendingDialog.show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // OverlayToast writes its own entries into the same bundle the fragment saves.
        OverlayToast.onSaveState(savedInstanceState);

    }

}
