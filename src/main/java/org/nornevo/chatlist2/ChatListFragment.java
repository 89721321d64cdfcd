/*
 * Shows the conversations of the current account, one row per jid built from its newest stored
 * message, and lets the user open, archive, delete or join them. A swipe refresh runs
 * LoadChatsTask, which reads the message provider off the main thread and then, through
 * service.post, merges new contacts into the shared AppRegistry.accountStore and refreshes the
 * static adapter that wraps that same list. Tapping a room that is not joined stores its jid in
 * pendingJid and shows a join prompt. The button ids that snackbarCallback handles start
 * ConnectAndJoinTask, start JoinRoomTask, reconnect, or shut the app down. Both join tasks share
 * the static snackbar field: onPreExecute puts a progress overlay in it, and onPostExecute
 * dismisses it and, while it is non-null, shows an error overlay whose button id picks the next
 * action. A long press opens a bottom sheet whose archive entry runs ArchiveChatTask, which writes
 * the chat to a dated text file and offers an undo.
 */
package org.nornevo.chatlist2;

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
import common.toast.ui.widget.overlay.OverlayToast;
import common.toast.ui.widget.overlay.ToastStyle;
import common.toast.ui.widget.overlay.util.ColorPalette;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.nornevo.R;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.nornevo.android.Chats.ChatDetailsInfo;
import org.nornevo.android.dbsqlitfor.MelodyProvider;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.room.RoomJoin;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.talk.ChatEventListener;
import org.nornevo.android.widget.StatusInfo;
import org.nornevo.chatui.ChatMessage;
import org.nornevo.chatui.ClientInfo;
import org.nornevo.chatui.Notifications;
import org.nornevo.chatui.StoragePaths;
import org.nornevo.incoming.RoomOccupantListener;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Registered with AppRegistry.eventDispatcher under 1230 in onCreateView and onResume; onPause and
 * onDestroyView remove it. onRefresh is wired to the swipe layout in onCreateView.
 */
public class ChatListFragment extends Fragment implements ChatEventListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Static and first assigned in onCreateView; the join tasks read the some_key, currentStatus
     * and currentMode settings from it.
     */
    private static SharedPreferences prefs;
    private List<Contact> items=new ArrayList<Contact>();
    /**
     * Static handle on the running MelodyService, reassigned from MelodyService.getInstance() in
     * onCreateView, in the click handlers and in LoadChatsTask; its post method carries every
     * adapter refresh and the contact merge.
     */
    private static MelodyService service;
    /**
     * Public and static, and it wraps AppRegistry.accountStore.contacts directly, so changes made
     * to that list appear once notifyDataSetChanged runs.
     */
    public static ContactAdapter adapter;

    /**
     * Shared by the item click handler and both join tasks: it holds the overlay created most
     * recently, and a join task's onPostExecute dismisses it and shows an error overlay only when
     * it is non-null.
     */
    private static OverlayToast snackbar;
    /**
     * Row last tapped or long-pressed; the click handlers read it right after setting it.
     */
    private Contact selectedChat;

    private ListView chatList;

    /**
     * Anchor for the archive Snackbar, passed into ArchiveChatTask because that static class has
     * no access to the fragment's views.
     */
    CoordinatorLayout coordinatorLayout;

    /**
     * Its spinner is turned off in LoadChatsTask.onPostExecute.
     */
    private SwipeRefreshLayout refreshLayout;
    // Empty constructor required for fragment subclasses
    public ChatListFragment() {
    }






    /**
     * Builds a bottom sheet from menu_dialog_chatnew. The archive item starts ArchiveChatTask; the
     * delete item removes the chat from the in-memory store, from the service and from the message
     * provider.
     */
    private void showChatOptions(final String jid, final String account, String name){
        final com.cocosw.bottomsheet.BottomSheet.Builder builder = new com.cocosw.bottomsheet.BottomSheet.Builder(getActivity(),R.style.BottomSheet_StyleDialog);
        builder.title(R.string.Chatoptions);

        builder.sheet(R.menu.menu_dialog_chatnew);
        // which is the id of the chosen menu item, so the switch compares it with the R.id values
        // of the sheet's menu.
        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case R.id.archiv:
                        // ArchiveChatTask is static, so it receives the activity and the
                        // CoordinatorLayout anchor directly instead of reaching them through the
                        // fragment.
                        ArchiveChatTask mArchiveChatTask = new ArchiveChatTask(getActivity(), jid,coordinatorLayout);
                        mArchiveChatTask.execute();

                        break;

                    case R.id.delusers:
                        try{
                            if(jid !=null){

                                // The entry found by jid is removed from AppRegistry.accountStore
                                // so the list loses its row.
                                Contact r = AppRegistry.accountStore.find(jid);
                                AppRegistry.accountStore.remove(r);

                                // The service side is cleared next: the chat is dropped for the
                                // active account and its message list is replaced with an empty
                                // one.
                                service.removeChat(getActiveAccount(), jid);
                                service.setMessages(getActiveAccount(),jid,new ArrayList<ChatDetailsInfo>());
                                // A new thread hands the provider delete to runOnUiThread, so the
                                // delete is queued on the main thread and runs after this handler
                                // has returned.
                                new Thread() {
                                    public void run() {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                // Deletes every stored message whose jid column
                                                // equals this chat's jid, which also removes the
                                                // chat from the rows LoadChatsTask builds the list
                                                // from.
                                                getActivity().getContentResolver().
                                                        delete(MelodyProvider.MESSAGES_URI, "jid = ?", new String[]{jid});

                                            }
                                        });
                                    }
                                }.start();

                                // Leaves the room on the service only for jids that pass the same
                                // conference and parseResource check used by toChatKey and
                                // LoadChatsTask; one-to-one chats are not left.
                                if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {

                                    service.leaveRoom(getActiveAccount(), jid);

                                }
                                Bundle args=new Bundle();
                                // Dispatches event 4 with an empty account and an empty bundle;
                                // onEvent in this class answers type 4 by posting one adapter
                                // refresh.
                                AppRegistry.eventDispatcher.dispatch(4,"",args,null);

                            }
                        }catch (NullPointerException o){
                            // Any NullPointerException thrown in this branch is printed and
                            // ignored, and whatever steps already ran stay done.
                            o.printStackTrace();
                        }
                        break;
                }
            }
        });
        builder.build().show();
    }

    /**
     * Writes the whole stored history of one chat to a text file under the archive directory, then
     * offers an undo that deletes that file. It keeps the Activity and anchor it was given, not
     * the fragment.
     */
    public static class ArchiveChatTask extends AsyncTask<Void, Void, String> {

        private Activity activity;
        private String jid;
        private CoordinatorLayout anchorLayout;


        public ArchiveChatTask(Activity activity, String jid,CoordinatorLayout anchorLayout) {

            this.jid = jid;
            this.activity = activity;
            this.anchorLayout=anchorLayout;
        }

        /**
         * Reads every message of jid sorted by _id, turns each row into a ChatMessage and appends
         * their toString output, then writes the text to archiveDir plus a day_month folder plus
         * the chat key and .txt. Returns null on success, or the IOException's localized message
         * for onPostExecute to show.
         */
        protected String doInBackground(Void... arg0) {

            StringBuffer allmsg = new StringBuffer();

            String where = "jid = ?";

            // Sorting by _id keeps the file in the order the rows were stored.
            Cursor cursor = activity.getContentResolver().query(MelodyProvider.MESSAGES_URI, null, where, new String[]{jid}, "_id");
            // With no rows the loop is skipped and an empty file is still written.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String Msg_Jid = cursor.getString(cursor.getColumnIndex("jid"));
                    String Msg_stamp = cursor.getString(cursor.getColumnIndex("stamp"));
                    String Msg_body = cursor.getString(cursor.getColumnIndex("body"));
                    // Boolean.valueOf(String) is true only for "true" in any letter case; null or
                    // any other stored text counts as a message from someone else.
                    Boolean msg_me = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("me")));

                    // The account comes from getActiveAccount, called again for each row.
                    ChatMessage chatMessage = new ChatMessage(getActiveAccount(), jid);

                    // Own messages get an empty sender and their stamp S becomes S/me; other
                    // messages keep the row's jid as sender and their stamp becomes S/.
                    if (msg_me) {
                        chatMessage.setSender("");
                        chatMessage.setTimestamp(Msg_stamp + "/me");

                    } else {
                        chatMessage.setTimestamp(Msg_stamp + "/");
                        chatMessage.setSender(Msg_Jid);
                    }
                    chatMessage.setBody(Msg_body);
                    String oneMsg = chatMessage.toString();

                    allmsg.append(oneMsg);

                } while (cursor.moveToNext());
                cursor.close();

            }
            // The folder name is the current day and month: the 7th of month 4 formats as 07_04/,
            // and substring(0, 6) keeps all six characters.
            Date dateNow = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("dd_MM/");
            String datestring = formatter.format(dateNow);
            String folder = datestring.substring(0, 6).toString();
            // archiveDir and the folder are joined without a separator, so any separator must
            // already be part of archiveDir.
            String HomeDir = config.ServerConfig.archiveDir + folder;

            // toChatKey gives the file stem, so the history of user1@host is stored as user1.txt.
            String fname = toChatKey(jid)+".txt";

            String filePath = HomeDir + fname;

            FileWriter mFileWriter = null;
            // mkdirs creates the dated folder and any missing parents; its result is not read, and
            // a folder that could not be made surfaces as an IOException from FileWriter.
            File file = new File(HomeDir);
            file.mkdirs();
            try {

                // FileWriter without append replaces any archive of the same chat written earlier
                // the same day.
                mFileWriter = new FileWriter(filePath);
                mFileWriter.write(allmsg.toString());
                mFileWriter.close();
            } catch (IOException e) {

                // Any IOException ends the task, and its localized message becomes the result that
                // onPostExecute shows.
                return e.getLocalizedMessage();
            }

            return null;

        }

        /**
         * A null result means the file was written: a long Snackbar on anchorLayout offers an
         * undo. Any other result is shown in a toast prefixed with Error:.
         */
        protected void onPostExecute(String str) {

            if(str==null) {
                Snackbar archivedBar = Snackbar.make(anchorLayout, R.string.Successfullysupervised, Snackbar.LENGTH_LONG).setAction(R.string.cancel_a, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The undo rebuilds the path with the same steps as doInBackground, from
                        // the current date, archiveDir and toChatKey, then deletes that file; the
                        // result of delete is not read.
                        Date dateNow = new Date();
                        SimpleDateFormat formatter = new SimpleDateFormat("dd_MM/");
                        String datestring = formatter.format(dateNow);
                        String folder = datestring.substring(0, 6).toString();
                        String dirnam = config.ServerConfig.archiveDir + folder;
                        String fname = toChatKey(jid)+".txt";

                        String filePath = dirnam + fname;
                        File f1 = new File(filePath);
                        f1.delete();

                    }
                });
                // The action text is yellow; the message text, found by the design library's
                // snackbar_text id, is set to white.
                archivedBar.setActionTextColor(Color.YELLOW);
                View sbView = archivedBar.getView();
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                archivedBar.show();

            }else {

                Toast.makeText(activity, "Error: " + str, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Shows a long toast with a fixed message followed by the chat jid before the
            // background work starts.
            Toast.makeText(activity, "\u062c\u0627\u0631\u0631\u064a \u0627\u0631\u0634\u0641\u0629 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629: "+jid, Toast.LENGTH_LONG).show();
        }
    }


    public static String toChatKey(String jid) {

       if (!jid.contains("conference")) {
           return jid.split("\\@")[0];
       }
       else if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {

           return jid.split("\\@")[0];

       } else {
           // Any other conference jid has the fixed conference host and the slash after it
           // replaced by an underscore, so room1 at that host with resource nick1 gives
           // room1_nick1. replaceAll reads the pattern as a regular expression, so its dots match
           // any character.
           return jid.replaceAll("@conference.chatserver.example/", "_");
       }
    }

    /**
     * Room jid waiting for the user to press the join button; the item click handler sets it and
     * button id 1 reads it.
     */
    private String pendingJid="";
    /**
     * Room jid of the last join attempt. Both join tasks set it in onPostExecute whatever the
     * outcome, and button id 2 retries it.
     */
    private String lastJoinedJid="";
    /**
     * Routes overlay buttons by the id passed to setOnButtonClickListener: 1 comes from the join
     * prompt in the item click handler, 2 from generic join errors, 3 from the no-connection error
     * and 4 from the restart error.
     */
    private final OverlayToast.OnButtonClickListener snackbarCallback = new OverlayToast.OnButtonClickListener() {
        @Override
        public void onClick(View bar, int id) {

            if (id == 1) {
                // Each press creates a new task, since an AsyncTask instance can be executed only
                // once.
                new ConnectAndJoinTask(pendingJid,"").execute();
            } else if (id == 2) {
                new JoinRoomTask(lastJoinedJid,"").execute();

            } else if (id == 3) {
                service.reconnect();


            } else if (id == 4) {
                // Shutdown order: notifications are cancelled and the service stopped while the
                // activity still exists, then the activity finishes and the process exits.
                Notifications.cancelAllNotifications(getActivity());
                getActivity().stopService(new Intent(getActivity(), MelodyService.class));
                getActivity().finish();
                System.exit(0);

            }

        }

    };

    /**
     * Handles events from AppRegistry.eventDispatcher by posting adapter refreshes through
     * service.post instead of touching the adapter here. Types 4 and 266 post one refresh each.
     * Type 5 has no break and falls into 266, so it posts two. Every other type is ignored.
     */
    @Override
    public void onEvent(int eventType, String account, Bundle params, ChatDetailsInfo data) {
        switch (eventType) {
            case 4: {
                service.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                break;
            }
            case 5: {
                service.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                // falls through
            }
            case 266: {
                service.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                break;
            }
            default:
                break;
        }
    }


    /**
     * Static lookup of the account to use. currentAccount is returned when it is longer than three
     * characters; otherwise the first account row with enabled = '1' is read from the provider and
     * its jid is returned trimmed. Returns null when no such row exists. It needs the static
     * service to have been set, as onCreateView does.
     */
    public static String getActiveAccount() {


        if (MelodyService.currentAccount.length() > 3) {
            return MelodyService.currentAccount;
        }
        Cursor cursor = service.getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("jid")).trim();
        }

        return null;

    }

    /**
     * Each swipe starts a fresh LoadChatsTask; its onPostExecute stops the spinner.
     */
    @Override
    public void onRefresh() {
        new LoadChatsTask().execute();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The static service and prefs are set first because the adapter, the click handlers and
        // the tasks below read them.
        service=MelodyService.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The adapter is built over the shared accountStore contacts list, so rows LoadChatsTask
        // adds to that list appear after notifyDataSetChanged.
        adapter = new ContactAdapter(AppRegistry.accountStore.contacts, getActivity(), true,true);
        View rootView = inflater.inflate(R.layout.chatsnew, null);
        chatList = (ListView) rootView.findViewById(R.id.users_chats);
        // The header is the static ContactAdapter.headerLayout and is not selectable; it is added
        // before setAdapter below, which older platform versions require.
        chatList.addHeaderView(ContactAdapter.headerLayout, null, false);
        adapter.notifyDataSetChanged();
        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.snackbarCoordinatorLayout);
        chatList.setCacheColorHint(0xffff1c1a);
        refreshLayout= (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.blue, R.color.blue2, R.color.blue3, R.color.blue3);
        chatList.setDividerHeight(1);




        // Opens a chat. For a jid that passes the conference and parseResource check, details open
        // only if the service's joined rooms for currentAccount contain it; otherwise the jid goes
        // into pendingJid, a join prompt is shown and the handler returns without starting
        // anything. Any other jid opens ActivityChatDetails with the contact from
        // AppRegistry.contactList.
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                selectedChat = (Contact) parent.getItemAtPosition(position);
                Intent i=null;
                org.nornevo.contacts.Contact cont=null;
                String sJid = selectedChat.jid;
                if (sJid.contains("conference") && StringUtils.parseResource(sJid) == "") {
                    service = service.getInstance();
                    if(service.getJoinedRooms(MelodyService.currentAccount).containsKey(sJid)) {

                         cont = AppRegistry.contactList.getContact(selectedChat.jid);
                         i = new Intent(getActivity(), ActivityChatDetails.class);
                    }else{

                        pendingJid=sJid;

                        // The prompt is stored in the static snackbar field; if the user presses
                        // join, ConnectAndJoinTask.onPreExecute replaces it with its progress
                        // overlay.
                        snackbar = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_BUTTON);
                        if (snackbar != null) {
                            snackbar.setIconResource(R.drawable.icon_msg);
                            snackbar.setTextColor(Color.WHITE);
                            // Button id 1 makes snackbarCallback start ConnectAndJoinTask for
                            // pendingJid.
                            snackbar.setOnButtonClickListener("good_tag_name", 1, snackbarCallback);
                            snackbar.setButtonText(getString(R.string.join_room));
                            snackbar.setIconResource(R.drawable.ic_undo);
                            snackbar.setTextColor(Color.BLUE);
                            snackbar.setText(getString(R.string.nut_join_room));
                            snackbar.setDuration(2750);
                            snackbar.setFrame(ToastStyle.FRAME_KITKAT);
                            snackbar.setColor(ColorPalette.fromHex("F44336"));
                            snackbar.setAnimations(ToastStyle.ANIMATIONS_SCALE);
                            snackbar.show();
                        }

                        return;

                    }

                }else{
                    cont = AppRegistry.contactList.getContact(selectedChat.jid);
                     i = new Intent(getActivity(), ActivityChatDetails.class);
                }
                // Both the contact object and the raw jid are passed to ActivityChatDetails.
                i.putExtra(ActivityChatDetails.EXTRA_CONTACT,cont);
                i.putExtra("jid",selectedChat.jid);
                startActivity(i);
            }
        });

        // Returning true consumes the long press, so the short-click handler does not also fire.
        chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                service=service.getInstance();

                selectedChat = (Contact) parent.getItemAtPosition(position);
                showChatOptions(selectedChat.jid, MelodyService.currentAccount, selectedChat.name);

                return true;
            }
        });

        chatList.setAdapter(adapter);

        chatList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }


        });


        // Registers with the dispatcher under 1230; onResume registers again, and onPause and
        // onDestroyView remove the registration.
        AppRegistry.eventDispatcher.addListener(this, 1230);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view is gone, so dispatched events stop reaching this fragment.
        AppRegistry.eventDispatcher.removeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters so dispatched events do not post refreshes while the fragment is paused;
        // onResume restores the registration.
        AppRegistry.eventDispatcher.removeListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the fragment posts one adapter refresh through the service so rows changed
        // elsewhere are redrawn.
        service.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
        AppRegistry.eventDispatcher.addListener(this, 1230);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Passes the bundle to OverlayToast.onSaveState so the overlay library saves its state
        // along with the fragment's.
        OverlayToast.onSaveState(outState);
    }

    /**
     * Joins the room held in jid for the current account and returns null on success or a message
     * to show: the no-connection message when there is no connection, and the restart message
     * when the connection is not connected or not authenticated.
     */
    public  class ConnectAndJoinTask extends AsyncTask<Void, Void, String> {

        /**
         * Room jid to join; onPostExecute also copies it into lastJoinedJid.
         */
        private String jid;
        private String password;
        private String nickname = "";


        public ConnectAndJoinTask(String jid,String password) {
            this.jid = jid;

            // The nickname is the some_key setting, falling back to the part of currentAccount
            // before @, so user1@host joins as user1; prefs must already be set.
            String[] mine = MelodyService.currentAccount.split("\\@");
            nickname = prefs.getString("some_key", mine[0]);

        }

        /**
         * Runs on the background thread. It checks the connection, drops any MultiUserChat cached
         * for this jid, builds an available presence from the saved status and mode, and joins
         * through RoomJoin. A successful join records a ClientInfo in the service's joined rooms
         * unless one is already there.
         */
        @Override
        protected String doInBackground(Void... args) {
            String account = MelodyService.currentAccount;

            XMPPConnection connection = service.getConnection(account);
            if (connection == null) {
                return getString(R.string.Noconnectioncurrentlyavailable);
            }
            if (!connection.isConnected() || !connection.isAuthenticated()) {
                return getString(R.string.Restartthe_program);
            }


            // Removes the cached MultiUserChat for jid, looping until containsKey is false.
            while (service.getMultiUserChats(account).containsKey(jid)) {
                service.getMultiUserChats(account).remove(jid);
            }
            DiscussionHistory history = new DiscussionHistory();
            // Zero max stanzas asks the room to send no history on join.
            history.setMaxStanzas(0);
            MultiUserChat muc;
            Presence presence;
            try {
                muc = new MultiUserChat(connection, jid);
                muc.addParticipantStatusListener(new RoomOccupantListener(account, jid));
                // The new MultiUserChat goes into the service map before the join, so it stays
                // there even when the join below throws.
                service.getMultiUserChats(account).put(jid, muc);
                presence = new Presence(Presence.Type.available);
                String status = prefs.getString("currentStatus", "");
                presence.setStatus(status);

                // The stored currentMode text must match a Presence.Mode constant name exactly;
                // available is the default.
                Presence.Mode availability = Presence.Mode.valueOf(prefs
                        .getString("currentMode", "available"));
                presence.setMode(availability);
            } catch (IllegalStateException e) {
                e.printStackTrace();

                // Returns null, the same result a completed join gives.
                return null;
            }
            try {
                RoomJoin.join(muc, nickname, password, history, 10000, presence, prefs);
                // Nickname and password are recorded only the first time; an existing ClientInfo
                // for the room is kept as it is.
                if(!service.getJoinedRooms(account).containsKey(jid)){
                    ClientInfo clientInfo=new ClientInfo(jid,nickname,password);
                    service.getJoinedRooms(account).put(jid,clientInfo);
                }
            } catch (Exception e) {

                try {
                    // Failures are mapped by searching the exception text, in this order: 400
                    // gives the invalid-name string, 999 the name-in-use string, Not connected to
                    // the no-connection string, and anything else is returned as it is. A text
                    // containing both 400 and 999 therefore maps to the invalid-name string.
                    if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("400")) {

                        return getString(R.string.Yournameisnotvalidforlogin);
                    } else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("999")) {

                        return getString(R.string.Thisnameisintheroom);

                    } else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("Not connected to")) {

                        return getString(R.string.Noconnectioncurrentlyavailable);

                    } else {

                        return e.getLocalizedMessage();
                    }

                } catch (IllegalStateException x) {
                    x.printStackTrace();

                }

            }

            return null;
        }

        /**
         * Runs on the main thread. It dismisses the progress overlay, then picks the follow-up by
         * which known string the result contains: the restart message offers button 4 with
         * duration 8500, the no-connection message button 3 with 8500, and any other error button
         * 2 with 2750. A null result opens ActivityChatDetails for the active account and this
         * jid.
         */
        @Override
        protected void onPostExecute(String errorMessage) {
            lastJoinedJid=jid;

            try {
                if (snackbar != null)
                    snackbar.dismiss();

                if (errorMessage != null) {
                    if (errorMessage.contains(getString(R.string.Restartthe_program))) {


                        // Error overlays are only built while the static snackbar is non-null
                        // after the dismiss above.
                        if (snackbar != null) {
                            OverlayToast errorBar = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_BUTTON);
                            errorBar.setIconResource(R.drawable.icon_msg);
                            errorBar.setTextColor(Color.WHITE);
                            errorBar.setOnButtonClickListener("good_tag_name", 4, snackbarCallback);
                            errorBar.setButtonText(getString(R.string.Restart));
                            errorBar.setIconResource(R.drawable.ic_undo);
                            errorBar.setTextColor(Color.BLUE);
                            errorBar.setText(errorMessage);
                            errorBar.setDuration(8500);
                            errorBar.setFrame(ToastStyle.FRAME_KITKAT);
                            errorBar.setColor(ColorPalette.fromHex("F44336"));
                            errorBar.setAnimations(ToastStyle.ANIMATIONS_SCALE);
                            errorBar.show();

                        }

                    } else if (errorMessage.contains(getString(R.string.Noconnectioncurrentlyavailable))) {

                        if (snackbar != null) {
                            OverlayToast errorBar = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_BUTTON);
                            errorBar.setIconResource(R.drawable.icon_msg);
                            errorBar.setTextColor(Color.WHITE);
                            errorBar.setOnButtonClickListener("good_tag_name", 3, snackbarCallback);
                            errorBar.setButtonText(getString(R.string.Contacttheprogram));
                            errorBar.setIconResource(R.drawable.ic_undo);
                            errorBar.setTextColor(Color.BLUE);
                            errorBar.setText(errorMessage);
                            errorBar.setDuration(8500);
                            errorBar.setFrame(ToastStyle.FRAME_KITKAT);
                            errorBar.setColor(ColorPalette.fromHex("F44336"));
                            errorBar.setAnimations(ToastStyle.ANIMATIONS_SCALE);
                            errorBar.show();

                        }

                    } else {

                        if (snackbar != null) {
                            OverlayToast errorBar = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_BUTTON);
                            errorBar.setIconResource(R.drawable.icon_msg);
                            errorBar.setTextColor(Color.WHITE);
                            errorBar.setOnButtonClickListener("good_tag_name", 2, snackbarCallback);
                            errorBar.setButtonText(getString(R.string.Re_enter));
                            errorBar.setIconResource(R.drawable.ic_undo);
                            errorBar.setTextColor(Color.BLUE);
                            errorBar.setText(errorMessage);
                            errorBar.setDuration(2750);
                            errorBar.setFrame(ToastStyle.FRAME_KITKAT);
                            errorBar.setColor(ColorPalette.fromHex("F44336"));
                            errorBar.setAnimations(ToastStyle.ANIMATIONS_SCALE);
                            errorBar.show();
                        }


                    }

                } else {
                    Intent i = new Intent(getActivity(), ActivityChatDetails.class);
                    i.putExtra("account", getActiveAccount());
                    i.putExtra("jid", jid);
                    startActivity(i);
                }
            } catch (NullPointerException e) {
                // Any NullPointerException while showing the result is printed and dropped.
                e.printStackTrace();
            }


        }

        /**
         * Shows a progress-circle overlay with the joining text and stores it in snackbar so
         * onPostExecute can dismiss it.
         */
        @Override
        protected void onPreExecute() {

            snackbar = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_PROGRESS_CIRCLE);
            if (snackbar != null) {
                snackbar.setIconResource(R.drawable.icon_msg);
                snackbar.setTextColor(Color.WHITE);
                snackbar.setText(getString(R.string.Joiningtheroom));
                snackbar.setDuration(8500);
                snackbar.setFrame(ToastStyle.FRAME_KITKAT);
                snackbar.setColor(ColorPalette.fromHex("9E9E9E"));
                snackbar.setAnimations(ToastStyle.ANIMATIONS_POP);
                snackbar.show();
            }
        }
    }
    //join room
    public class JoinRoomTask extends AsyncTask<Void, Void, String> {

        private String jid;
        private String password;
        private String nickname = "";


        public JoinRoomTask(String jid,String password) {
            this.jid = jid;

           String[] mine = MelodyService.currentAccount.split("\\@");
            // Same setting as ConnectAndJoinTask, but the fallback adds a dot, so user1@host joins
            // as user1. when some_key is unset.
            nickname = prefs.getString("some_key", mine[0]+".");
            this.password=password;

        }

        /**
         * Reads the connection directly from service.connections, maps a missing one to the
         * restart message, and does not check connected or authenticated state. It first sends an
         * unavailable presence to the room jid, then rejoins with the same steps as
         * ConnectAndJoinTask.
         */
        @Override
        protected String doInBackground(Void... args) {

            XMPPConnection connection = service.connections.get(MelodyService.currentAccount);

            if (connection == null) {
                return getString(R.string.Restartthe_program);
            }

            // The unavailable presence addressed to the room jid leaves the room before the cached
            // MultiUserChat is dropped and a new one joins.
            Packet leavePresence = new Presence(Presence.Type.unavailable);
            leavePresence.setTo(jid);
            connection.sendPacket(leavePresence);


            while (service.getMultiUserChats(MelodyService.currentAccount).containsKey(jid)) {
                service.getMultiUserChats(MelodyService.currentAccount).remove(jid);
            }

            DiscussionHistory history = new DiscussionHistory();
            history.setMaxStanzas(0);
            MultiUserChat muc;
            Presence presence;
            try {
                muc = new MultiUserChat(connection, jid);
                muc.addParticipantStatusListener(new RoomOccupantListener(MelodyService.currentAccount, jid));
                service.getMultiUserChats(MelodyService.currentAccount).put(jid, muc);
                presence = new Presence(Presence.Type.available);
                String status = prefs.getString("currentStatus", "");
                presence.setStatus(status);

                Presence.Mode availability = Presence.Mode.valueOf(prefs
                        .getString("currentMode", "available"));
                presence.setMode(availability);
            } catch (IllegalStateException e) {
                e.printStackTrace();

                return null;
            }
            try {
                RoomJoin.join(muc, nickname, password, history, 10000, presence, prefs);
                if(!service.getJoinedRooms(MelodyService.currentAccount).containsKey(jid)){
                    ClientInfo clientInfo=new ClientInfo(jid,nickname,password);
                    service.getJoinedRooms(MelodyService.currentAccount).put(jid,clientInfo);
                }
            } catch (Exception e) {

                try {
                    if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("400")) {

                        return getString(R.string.Yournameisnotvalidforlogin);
                    } else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("999")) {

                        return getString(R.string.Thisnameisintheroom);

                    } else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("Not connected to")) {

                        return getString(R.string.Noconnectioncurrentlyavailable);

                    } else {

                        return e.getLocalizedMessage();
                    }

                } catch (IllegalStateException x) {
                    x.printStackTrace();

                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            // Result handling matches ConnectAndJoinTask.onPostExecute, including setting
            // lastJoinedJid so button 2 retries this room.
            lastJoinedJid=jid;

            try {
                if (snackbar != null)
                    snackbar.dismiss();

                if (errorMessage != null) {
                    if (errorMessage.contains(getString(R.string.Restartthe_program))) {


                        if (snackbar != null) {
                            OverlayToast errorBar = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_BUTTON);
                            errorBar.setIconResource(R.drawable.icon_msg);
                            errorBar.setTextColor(Color.WHITE);
                            errorBar.setOnButtonClickListener("good_tag_name", 4, snackbarCallback);
                            errorBar.setButtonText(getString(R.string.Restart));
                            errorBar.setIconResource(R.drawable.ic_undo);
                            errorBar.setTextColor(Color.BLUE);
                            errorBar.setText(errorMessage);
                            errorBar.setDuration(8500);
                            errorBar.setFrame(ToastStyle.FRAME_KITKAT);
                            errorBar.setColor(ColorPalette.fromHex("F44336"));
                            errorBar.setAnimations(ToastStyle.ANIMATIONS_SCALE);
                            errorBar.show();

                        }

                    } else if (errorMessage.contains(getString(R.string.Noconnectioncurrentlyavailable))) {

                        if (snackbar != null) {
                            OverlayToast errorBar = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_BUTTON);
                            errorBar.setIconResource(R.drawable.icon_msg);
                            errorBar.setTextColor(Color.WHITE);
                            errorBar.setOnButtonClickListener("good_tag_name", 3, snackbarCallback);
                            errorBar.setButtonText(getString(R.string.Contacttheprogram));
                            errorBar.setIconResource(R.drawable.ic_undo);
                            errorBar.setTextColor(Color.BLUE);
                            errorBar.setText(errorMessage);
                            errorBar.setDuration(8500);
                            errorBar.setFrame(ToastStyle.FRAME_KITKAT);
                            errorBar.setColor(ColorPalette.fromHex("F44336"));
                            errorBar.setAnimations(ToastStyle.ANIMATIONS_SCALE);
                            errorBar.show();

                        }

                    } else {

                        if (snackbar != null) {
                            OverlayToast errorBar = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_BUTTON);
                            errorBar.setIconResource(R.drawable.icon_msg);
                            errorBar.setTextColor(Color.WHITE);
                            errorBar.setOnButtonClickListener("good_tag_name", 2, snackbarCallback);
                            errorBar.setButtonText(getString(R.string.Re_enter));
                            errorBar.setIconResource(R.drawable.ic_undo);
                            errorBar.setTextColor(Color.BLUE);
                            errorBar.setText(errorMessage);
                            errorBar.setDuration(2750);
                            errorBar.setFrame(ToastStyle.FRAME_KITKAT);
                            errorBar.setColor(ColorPalette.fromHex("F44336"));
                            errorBar.setAnimations(ToastStyle.ANIMATIONS_SCALE);
                            errorBar.show();
                        }


                    }

                } else {
                    Intent i = new Intent(getActivity(), ActivityChatDetails.class);
                    i.putExtra("account", getActiveAccount());
                    i.putExtra("jid", jid);
                    startActivity(i);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }


        }

        @Override
        protected void onPreExecute() {

            // Same progress overlay as ConnectAndJoinTask, stored in the static snackbar so
            // onPostExecute can dismiss it.
            snackbar = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_PROGRESS_CIRCLE);
            if (snackbar != null) {
                snackbar.setIconResource(R.drawable.icon_msg);
                snackbar.setTextColor(Color.WHITE);
                snackbar.setText(getString(R.string.Joiningtheroom));
                snackbar.setDuration(8500);
                snackbar.setFrame(ToastStyle.FRAME_KITKAT);
                snackbar.setColor(ColorPalette.fromHex("9E9E9E"));
                snackbar.setAnimations(ToastStyle.ANIMATIONS_POP);
                snackbar.show();
            }
        }
    }

    /**
     * Rebuilds list entries from the message provider, one row per jid. Jids already in
     * accountStore are skipped; new ones become Contact objects that are merged through
     * service.post, followed by a posted adapter refresh.
     */
    public class LoadChatsTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {


            try {
                service=MelodyService.getInstance();

                // The subquery keeps, for each jid in table msg, only the row with the largest
                // _id, so a chat holding messages 3, 8 and 12 is represented by message 12.
                String query="_id IN (SELECT MAX(_id)\n" +
                        "                 FROM msg\n" +
                        "                 GROUP BY jid)";
                Cursor cursor = getActivity().getContentResolver().query(MelodyProvider.MESSAGES_URI, null, query, null, "id");
                final List<Contact> loaded = new ArrayList<Contact>();

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        String jid = cursor.getString(cursor.getColumnIndex("jid"));
                        String body = cursor.getString(cursor.getColumnIndex("body"));
                        String status = cursor.getString(cursor.getColumnIndex("stamp"));
                        int cot = cursor.getInt(cursor.getColumnIndex("cot"));
                        String drafts= cursor.getString(cursor.getColumnIndex("received"));



                        // find decides whether a contact is built; existing contacts keep their
                        // current fields and are not updated from the newer message.
                        Contact mContact = AppRegistry.accountStore.find(jid);
                        if (mContact == null) {

                            mContact = new Contact();
                            String name = jid;
                            // The type follows the jid's shape. A jid that passes the same
                            // parseResource check as toChatKey is a room named by the part before
                            // @; a conference jid that fails it is a chatroom; any other jid is a
                            // user shown by its full jid.
                            if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {

                                name = StringUtils.parseName(jid);
                                String filename = StoragePaths.imageCacheDir + "/" + jid.replace("/", "%");
                                File file = new File(filename);
                                if (file.exists()) {


                                }

                                mContact.type = Contact.ContactType.room;
                            } else if (jid.contains("conference") && StringUtils.parseResource(jid) != "") {

                                name = StringUtils.parseResource(jid + "/" + StringUtils.parseName(jid));
                                mContact.type = Contact.ContactType.chatroom;

                            } else {
                                mContact.type = Contact.ContactType.user;
                            }

                            // unreadCount comes from the cot column of the newest row, statusText
                            // from its body and presence from StatusInfo.parse of its stamp.
                            mContact.unreadCount = cot;

                            mContact.jid = jid;
                            mContact.name = name;
                            mContact.statusText = body;
                            mContact.presence = StatusInfo.parse(status);

                            loaded.add(mContact);

                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();


                // The merge goes through service.post instead of changing the shared list and map
                // directly on this background thread.
                service.post(new Runnable() {
                    @Override
                    public void run() {

                        for (Contact contact : loaded) {
                            // contactsByJid is checked again at merge time and a jid already
                            // present is skipped; each new contact is added to both contacts and
                            // contactsByJid so the two stay in step.
                            if (AppRegistry.accountStore.contactsByJid.containsKey(contact.jid)) {

                                continue;

                            } else {

                                AppRegistry.accountStore.contacts.add(contact);
                                AppRegistry.accountStore.contactsByJid.put(contact.jid,contact);
                            }

                        }
                        // The refresh is posted rather than called inline, so it is queued after
                        // this merge.
                        service.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });

                    }
                });

            } catch (NullPointerException n) {
                // Either exception is printed and the task still returns, so onPostExecute still
                // stops the spinner.
                n.printStackTrace();
            } catch (IllegalStateException x) {
               
                x.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Stops the swipe spinner whether or not loading succeeded.
            if(refreshLayout!=null)
            refreshLayout.setRefreshing(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

}
