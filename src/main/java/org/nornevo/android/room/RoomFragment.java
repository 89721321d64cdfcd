/*
 * Shows the current account's room list and joins rooms over XMPP multi-user chat through
 * MelodyService. LoadRoomsTask reads the rooms of a conference service by service discovery, turns
 * them into RoomItems and publishes them in the static roomAdapter the list view shows; swipe
 * refresh, onResume and event 7 start it. Joins run through JoinRoomTask (item dialog, visitors
 * dialog, event 924) or QuickJoinTask (snackbar button), which register a MultiUserChat in the
 * service's per-account maps, call RoomJoin.join, then open ActivityChatDetails or show an error
 * snackbar. All tasks share the snackbar and currentJid fields, and the event listener is
 * registered from onCreateView/onResume until onPause.
 */
package org.nornevo.android.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import common.toast.ui.widget.overlay.ToastStyle;
import common.toast.ui.widget.overlay.OverlayToast;
import common.toast.ui.widget.overlay.util.ColorPalette;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.github.ybq.android.spinkit.sprite.SpriteContainer;
import com.github.ybq.android.spinkit.style.FadingCircle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.nornevo.R;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.nornevo.android.Chats.ChatDetailsInfo;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.mymenu.AvatarCropper;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.talk.ChatEventListener;
import org.nornevo.android.talk.MeloDyTalkApp;
import org.nornevo.chatui.ClientInfo;
import org.nornevo.chatui.StoragePaths;
import org.nornevo.contacts.Contact;
import org.nornevo.incoming.RoomOccupantListener;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverItems;

public class RoomFragment extends Fragment implements ChatEventListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Static, assigned in onCreateView from MelodyService.getInstance(); the join tasks,
     * LoadRoomsTask, onEvent and showContactDialog read it, so they depend on onCreateView having
     * run.
     */
    static MelodyService melodyService;
    /**
     * Default shared preferences, set in onCreateView; they hold the "some_key" nickname fallback
     * and the "currentStatus" and "currentMode" values copied into join presences.
     */
    SharedPreferences prefs;
    /**
     * Static, so it outlives the view: onCreateView attaches whatever adapter is here, which stays
     * null until the first LoadRoomsTask finishes.
     */
    public static RoomListAdapter roomAdapter;
    /**
     * Written by each join task's onPostExecute; the snackbar button rejoins whichever room a task
     * finished with most recently.
     */
    private String currentJid = ""; // Track current room JID for snackbar
    /**
     * Static and overwritten by every onCreateView; onRefresh stops its spinner.
     */
    private static SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private View rootView;
    /**
     * One snackbar shared by all tasks: each onPreExecute replaces it, and each onPostExecute
     * dismisses the one held here at that moment.
     */
    private OverlayToast snackbar;

    // Snackbar action callback: retries joining the last room
    private final OverlayToast.OnButtonClickListener snackbarListener;

    /**
     * Join started only by the snackbar button; it picks the nickname from "saved_nickname", then
     * "some_key", then the account's local part.
     */
    private class QuickJoinTask extends AsyncTask<Void, Void, String> {
        private String jid;
        private String nickname = "";
        private String password;

        public QuickJoinTask(String jid, String password) {
            this.jid = jid;
            // Fallback nickname is the local part of the account, e.g. "user@host" gives "user"; a
            // stored "some_key" value overrides it.
            String provider = MelodyService.currentAccount;
            String[] split = provider.split("\\@");
            this.nickname = prefs.getString("some_key", split[0]);
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... params) {
            String response = null;
            Contact contactBy_jid = AppRegistry.contactList.getContact(this.jid);
            String[] jidParts = this.jid.split("\\@");
            if (contactBy_jid == null) {
                Contact contact = new Contact();
                contact.jid = this.jid;
                contact.type = Contact.ContactType.room;
                contact.nickname = jidParts[0];
                AppRegistry.contactList.addContact(contact);
            }
            String provider = MelodyService.currentAccount;
            XMPPConnection connection = melodyService.getConnection(provider);
            // A null result reads as success in onPostExecute, so a missing or unauthenticated
            // connection returns an error text instead.
            if (connection == null) {
                return getString(R.string.Noconnectioncurrentlyavailable);
            }
            // Connected but not authenticated returns the restart text; not connected falls to the
            // else branch with the same text.
            if (connection.isConnected()) {
                if (!connection.isAuthenticated()) {
                    return getString(R.string.Restartthe_program);
                }
                // Removes every mapping for this JID so the MultiUserChat created below is the
                // only one the service holds for it.
                while (melodyService.getMultiUserChats(provider).containsKey(this.jid)) {
                    melodyService.getMultiUserChats(provider).remove(this.jid);
                }
                DiscussionHistory discussionHistory = new DiscussionHistory();
                // The join asks the room for no history.
                discussionHistory.setMaxStanzas(0);
                MultiUserChat muc;
                Presence presence;
                try {
                    muc = new MultiUserChat(connection, this.jid);
                    // The occupant listener is attached and the chat stored in the service map
                    // before the join is attempted.
                    muc.addParticipantStatusListener(new RoomOccupantListener(provider, this.jid));
                    melodyService.getMultiUserChats(provider).put(this.jid, muc);
                    presence = new Presence(Presence.Type.available);
                    presence.setStatus(prefs.getString("currentStatus", ""));
                    // The stored mode must be the name of a Presence.Mode constant; with nothing
                    // stored it is "available".
                    presence.setMode(Presence.Mode.valueOf(prefs.getString("currentMode", "available")));
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                    return response;
                }
                try {
                    // Retrieve saved nickname from SharedPreferences
                    String savedNickname = getActivity().getSharedPreferences("room_prefs", Context.MODE_PRIVATE)
                            .getString("saved_nickname", "");
                    // Precedence: the nickname the dialog saved wins; only an empty value falls
                    // back to the one computed in the constructor.
                    if (savedNickname.isEmpty()) {
                        savedNickname = nickname;
                    }
                    // Any exception from the join lands in the catch below, where its message is
                    // mapped to a user-facing text.
                    RoomJoin.join(muc, savedNickname, this.password, discussionHistory,
                            10000, presence, prefs);
                    // An existing ClientInfo for this JID is kept; a new one is added only on the
                    // first successful join.
                    if (!melodyService.getJoinedRooms(provider).containsKey(this.jid)) {
                        melodyService.getJoinedRooms(provider).put(this.jid, new ClientInfo(this.jid, this.nickname, this.password));
                    }
                    response = null;
                } catch (Exception e2) {
                    try {
                        // Checked in order, so a message containing both "400" and "999" is
                        // reported as an invalid name; other messages are shown as they are.
                        if (e2.getLocalizedMessage() != null && e2.getLocalizedMessage().contains("400")) {
                            response = getString(R.string.Yournameisnotvalidforlogin);
                        } else if (e2.getLocalizedMessage() != null && e2.getLocalizedMessage().contains("999")) {
                            response = getString(R.string.Thisnameisintheroom);
                        } else if (e2.getLocalizedMessage() != null && e2.getLocalizedMessage().contains("Not connected to")) {
                            response = getString(R.string.Noconnectioncurrentlyavailable);
                        } else {
                            response = e2.getLocalizedMessage();
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                response = getString(R.string.Restartthe_program);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                // Set first so the button of any snackbar shown below retries this room.
                currentJid = jid; // Store for snackbar listener
                if (snackbar != null) snackbar.dismiss();
                if (response != null) {
                    // The restart text selects a snackbar with a Restart button, token 4 and 8500
                    // duration; any other error gets a Re-enter button, token 8 and 2750.
                    if (response.contains(getString(R.string.Restartthe_program))) {
                        // Connection lost - show snackbar with Restart button
                        snackbar = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_BUTTON);
                        snackbar.setIconResource(R.drawable.icon_msg);
                        snackbar.setTextColor(Color.WHITE);
                        snackbar.setOnButtonClickListener("good_tag_name", 4, snackbarListener);
                        snackbar.setButtonText(getString(R.string.Restart));
                        // Later setters override earlier ones, so the snackbar ends with the
                        // ic_undo icon and blue text.
                        snackbar.setIconResource(R.drawable.ic_undo);
                        snackbar.setTextColor(Color.BLUE);
                        snackbar.setText(response);
                        snackbar.setDuration(8500);
                        snackbar.setFrame(ToastStyle.FRAME_KITKAT);
                        snackbar.setColor(ColorPalette.fromHex("F44336"));
                        snackbar.setAnimations(ToastStyle.ANIMATIONS_SCALE);
                        snackbar.show();
                    } else {
                        // Show error message with retry button
                        snackbar = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_BUTTON);
                        snackbar.setIconResource(R.drawable.icon_msg);
                        snackbar.setTextColor(Color.WHITE);
                        snackbar.setOnButtonClickListener("good_tag_name", 8, snackbarListener);
                        snackbar.setButtonText(getString(R.string.Re_enter));
                        snackbar.setIconResource(R.drawable.ic_undo);
                        snackbar.setTextColor(Color.BLUE);
                        snackbar.setText(response);
                        snackbar.setDuration(2750);
                        snackbar.setFrame(ToastStyle.FRAME_KITKAT);
                        snackbar.setColor(ColorPalette.fromHex("F44336"));
                        snackbar.setAnimations(ToastStyle.ANIMATIONS_SCALE);
                        snackbar.show();
                    }
                } else {
                    // Success - open the room
                    Intent intent = new Intent(getActivity(), ActivityChatDetails.class);
                    intent.putExtra("jid", jid);
                    Contact contactBy_jid = AppRegistry.contactList.getContact(jid);
                    intent.putExtra(ActivityChatDetails.EXTRA_CONTACT, contactBy_jid);
                    startActivity(intent);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                // Show joining message
                snackbar = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_PROGRESS_CIRCLE);
                snackbar.setIconResource(R.drawable.icon_msg);
                snackbar.setTextColor(Color.WHITE);
                snackbar.setText(getString(R.string.Joiningtheroom));
                snackbar.setDuration(8500);
                snackbar.setFrame(ToastStyle.FRAME_KITKAT);
                snackbar.setColor(ColorPalette.fromHex("9E9E9E"));
                snackbar.setAnimations(ToastStyle.ANIMATIONS_POP);
                snackbar.show();
            } catch (NullPointerException e) {
                Toast.makeText(getActivity(), getString(R.string.Joiningtheroom), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Lists the occupants of one room by a disco#items query on the room JID and offers a dialog
     * to join it.
     */
    class DiscoverVisitorsTask extends AsyncTask<Void, Void, List<String>> {
        private RoomItem room;

        public DiscoverVisitorsTask(RoomItem roomItem) {
            this.room = roomItem;
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            // Fetches the service itself rather than using the static field.
            MelodyService melodyService = MelodyService.getInstance();
            String roomJid = this.room.key;
            if (melodyService.getConnection(MelodyService.currentAccount) != null) {
                try {
                    List<String> visitors = new ArrayList<>();
                    Iterator<DiscoverItems.Item> meetIterator = ServiceDiscoveryManager.getInstanceFor(melodyService.getConnection(MelodyService.currentAccount))
                            .discoverItems(roomJid).getItems();
                    while (meetIterator.hasNext()) {
                        String visitor = StringUtils.parseResource(meetIterator.next().getEntityID());
                        if (!visitors.contains(visitor)) {
                            visitors.add(visitor);
                        }
                    }
                    return visitors;
                } catch (XMPPException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            // Null means no connection or a failed query; onPostExecute then shows a "try again
            // later" snackbar.
            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            try {
                // Dismiss "Discovering visitors..." snackbar
                if (snackbar != null) {
                    snackbar.dismiss();
                }
                if (result != null) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_list_item_1, result);
                    AlertDialog.Builder builder = new AlertDialog.Builder(RoomFragment.this.getActivity());
                    View dialogView = RoomFragment.this.getActivity().getLayoutInflater().inflate(R.layout.room_users, null);
                    builder.setView(dialogView);
                    ((ListView) dialogView.findViewById(R.id.listisx)).setAdapter(adapter);
                    Button joineButton = (Button) dialogView.findViewById(R.id.joine_button);
                    Button closeButton = (Button) dialogView.findViewById(R.id.close_button);
                    final AlertDialog dialog = builder.create();
                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
                    joineButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String provider = MelodyService.currentAccount;
                            String[] splitName = provider.split("\\@");
                            // Joins with the room's nick as password and a nickname from
                            // "some_key" or the account's local part; JoinRoomTask still prefers
                            // "saved_nickname" over it.
                            new JoinRoomTask(room.key, room.nick, prefs.getString("some_key", splitName[0])).execute();
                            dialog.cancel();
                        }
                    });
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                    // Returning here skips the failure snackbar that follows.
                    return;
                }
                try {
                    snackbar = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_STANDARD);
                    snackbar.setIconResource(R.drawable.icon_msg);
                    snackbar.setTextColor(Color.WHITE);
                    snackbar.setText(getString(R.string.Tryagainlater));
                    snackbar.setDuration(2000);
                    snackbar.setFrame(ToastStyle.FRAME_KITKAT);
                    snackbar.setColor(ColorPalette.fromHex("2196F3"));
                    snackbar.setAnimations(ToastStyle.ANIMATIONS_POP);
                    snackbar.show();
                } catch (NullPointerException e2) {
                    // Same fallback pattern as onPreExecute: a plain toast when the snackbar
                    // cannot be built.
                    Toast.makeText(getActivity(), R.string.Tryagainlater, Toast.LENGTH_LONG).show();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                snackbar = OverlayToast.create(getActivity(), new ToastStyle(), ToastStyle.TYPE_PROGRESS_BAR);
                snackbar.setIconResource(R.drawable.icon_msg);
                snackbar.setTextColor(Color.WHITE);
                snackbar.setText(getString(R.string.Discoveringvisitors));
                snackbar.setDuration(8500);
                snackbar.setFrame(ToastStyle.FRAME_KITKAT);
                snackbar.setColor(ColorPalette.fromHex("2196F3"));
                snackbar.setAnimations(ToastStyle.ANIMATIONS_POP);
                snackbar.show();
            } catch (NullPointerException e) {
                Toast.makeText(getActivity(), R.string.Discoveringvisitors, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Main join path, used by the item dialog, the visitors dialog and event 924; unlike
     * QuickJoinTask it checks isAdded before every getString.
     */
    class JoinRoomTask extends AsyncTask<Void, Void, String> {
        private String jid;
        private String nickname = "";
        private String password;

        /**
         * Argument order is (jid, password, nickname); callers pass the room's nick or "" as
         * password.
         */
        public JoinRoomTask(String jid, String password, String nickname) {
            this.jid = jid;
            this.nickname = nickname;
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... params) {
            String response = null;
            Contact contactBy_jid = AppRegistry.contactList.getContact(this.jid);
            String[] jidParts = this.jid.split("\\@");
            if (contactBy_jid == null) {
                Contact contact = new Contact();
                contact.jid = this.jid;
                contact.type = Contact.ContactType.room;
                contact.nickname = jidParts[0];
                AppRegistry.contactList.addContact(contact);
            }
            String provider = MelodyService.currentAccount;
            XMPPConnection connection = melodyService.getConnection(provider);
            if (connection == null) {
                // getString needs an attached fragment, so a detached one returns "" instead;
                // onPostExecute returns early when detached.
                return isAdded() ? getString(R.string.Noconnectioncurrentlyavailable) : "";
            }
            // Both connected and authenticated are required; any other state yields the restart
            // text.
            if (connection.isConnected() && connection.isAuthenticated()) {
                while (melodyService.getMultiUserChats(provider).containsKey(this.jid)) {
                    melodyService.getMultiUserChats(provider).remove(this.jid);
                }
                DiscussionHistory discussionHistory = new DiscussionHistory();
                discussionHistory.setMaxStanzas(0);
                MultiUserChat muc;
                Presence presence;
                try {
                    muc = new MultiUserChat(connection, this.jid);
                    muc.addParticipantStatusListener(new RoomOccupantListener(provider, this.jid));
                    melodyService.getMultiUserChats(provider).put(this.jid, muc);
                    presence = new Presence(Presence.Type.available);
                    presence.setStatus(prefs.getString("currentStatus", ""));
                    presence.setMode(Presence.Mode.valueOf(prefs.getString("currentMode", "available")));
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                    return response;
                }
                try {
                    Activity activity = getActivity();
                    // A null activity means the fragment is detached; onPostExecute checks isAdded
                    // before it uses the result.
                    if (activity == null) return null;
                    String savedNickname = activity.getSharedPreferences("room_prefs", Context.MODE_PRIVATE)
                            .getString("saved_nickname", "");
                    // Precedence: saved nickname, then the account's local part, then the
                    // constructor nickname. With account "user@host" and nothing saved, "user" is
                    // used even if the constructor got "bob"; "@host" splits to ["", "host"],
                    // giving an empty part and so the constructor nickname; "@" splits to an empty
                    // array, which takes the else branch.
                    if (savedNickname.isEmpty()) {
                        // Try to get from the current account
                        String account = MelodyService.currentAccount;
                        if (account != null) {
                            String[] accountParts = account.split("\\@");
                            if (accountParts.length > 0) {
                                savedNickname = accountParts[0];
                                if (savedNickname.isEmpty()) {
                                    savedNickname = nickname;
                                }
                            } else {
                                savedNickname = nickname;
                            }
                        } else {
                            savedNickname = nickname;
                        }
                    }
                    RoomJoin.join(muc, savedNickname, this.password, discussionHistory,
                            10000, presence, prefs);
                    // Store current room JID for retrieving saved nickname later
                    Activity activityForPrefs = getActivity();
                    if (activityForPrefs != null) {
                        activityForPrefs.getSharedPreferences("room_prefs", Context.MODE_PRIVATE)
                                .edit()
                                .putString("current_room_jid", jid)
                                .apply();
                    }
                    if (!melodyService.getJoinedRooms(provider).containsKey(this.jid)) {
                        // The record keeps the nickname actually used for the join, not the
                        // constructor argument.
                        melodyService.getJoinedRooms(provider).put(this.jid, new ClientInfo(this.jid, savedNickname, this.password));
                    }
                    response = null;
                } catch (Exception e2) {
                    // Every failure produces a message while the fragment is attached, so the
                    // room screen opens only after a join that succeeded.
                    if (e2.getLocalizedMessage() != null && e2.getLocalizedMessage().contains("400")) {
                        if (isAdded()) {
                            response = getString(R.string.Yournameisnotvalidforlogin);
                        }
                    }
                    // any other failure is an error too: a name in use (999, or the server's conflict),
                    // a lost connection, else the server's text
                    else if (isAdded()) {
                        // String.valueOf turns a null message into "null", so an exception without
                        // a message still gives a non-null response and is shown as the text
                        // "null".
                        String m = String.valueOf(e2.getLocalizedMessage());
                        response = m.contains("999") || m.contains("conflict") ? getString(R.string.Thisnameisintheroom)
                                : m.contains("Not connected to") ? getString(R.string.Noconnectioncurrentlyavailable) : m;
                    }
                }
            } else {
                if (isAdded()) {
                    response = getString(R.string.Restartthe_program);
                } else {
                    // Same detached-fragment rule as the null-connection case.
                    response = "";
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // Check if fragment is still attached before showing snackbars
            if (!isAdded()) {
                return;
            }
            try {
                currentJid = jid; // Store for snackbar listener
                // Dismiss the current snackbar before showing a new one
                if (snackbar != null) snackbar.dismiss();
                if (response != null) {
                    if (!isAdded()) {
                        return;
                    }
                    if (response.contains(getString(R.string.Restartthe_program))) {
                        // Connection lost - show snackbar with Restart button
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        snackbar = OverlayToast.create(activity, new ToastStyle(), ToastStyle.TYPE_BUTTON);
                        snackbar.setIconResource(R.drawable.icon_msg);
                        snackbar.setTextColor(Color.WHITE);
                        // Same button tokens and durations as QuickJoinTask: 4 with 8500 for
                        // restart, 8 with 2750 for other errors.
                        snackbar.setOnButtonClickListener("good_tag_name", 4, snackbarListener);
                        if (!isAdded()) {
                            return;
                        }
                        snackbar.setButtonText(getString(R.string.Restart));
                        snackbar.setIconResource(R.drawable.ic_undo);
                        snackbar.setTextColor(Color.BLUE);
                        snackbar.setText(response);
                        snackbar.setDuration(8500);
                        snackbar.setFrame(ToastStyle.FRAME_KITKAT);
                        snackbar.setColor(ColorPalette.fromHex("F44336"));
                        snackbar.setAnimations(ToastStyle.ANIMATIONS_SCALE);
                        snackbar.show();
                    } else {
                        // Show error message with retry button
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        snackbar = OverlayToast.create(activity, new ToastStyle(), ToastStyle.TYPE_BUTTON);
                        snackbar.setIconResource(R.drawable.icon_msg);
                        snackbar.setTextColor(Color.WHITE);
                        snackbar.setOnButtonClickListener("good_tag_name", 8, snackbarListener);
                        if (!isAdded()) {
                            return;
                        }
                        snackbar.setButtonText(getString(R.string.Re_enter));
                        snackbar.setIconResource(R.drawable.ic_undo);
                        snackbar.setTextColor(Color.BLUE);
                        snackbar.setText(response);
                        snackbar.setDuration(2750);
                        snackbar.setFrame(ToastStyle.FRAME_KITKAT);
                        snackbar.setColor(ColorPalette.fromHex("F44336"));
                        snackbar.setAnimations(ToastStyle.ANIMATIONS_SCALE);
                        snackbar.show();
                    }
                } else {
                    // Success - open the room
                    FragmentActivity activity = getActivity();
                    if (activity == null) return;
                    Intent intent = new Intent(activity, ActivityChatDetails.class);
                    intent.putExtra("jid", jid);
                    Contact contactBy_jid = AppRegistry.contactList.getContact(jid);
                    intent.putExtra(ActivityChatDetails.EXTRA_CONTACT, contactBy_jid);
                    startActivity(intent);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Check if fragment is still attached before showing joining message
            if (!isAdded()) {
                return;
            }
            try {
                // Show joining message
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                // Progress snackbar for the join; on a NullPointerException the catch shows a
                // plain toast if still attached.
                snackbar = OverlayToast.create(activity, new ToastStyle(), ToastStyle.TYPE_PROGRESS_CIRCLE);
                snackbar.setIconResource(R.drawable.icon_msg);
                snackbar.setTextColor(Color.WHITE);
                if (!isAdded()) {
                    return;
                }
                snackbar.setText(getString(R.string.Joiningtheroom));
                snackbar.setDuration(8500);
                snackbar.setFrame(ToastStyle.FRAME_KITKAT);
                snackbar.setColor(ColorPalette.fromHex("9E9E9E"));
                snackbar.setAnimations(ToastStyle.ANIMATIONS_POP);
                snackbar.show();
            } catch (NullPointerException e) {
                if (!isAdded()) {
                    return;
                }
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                Toast.makeText(activity, getString(R.string.Joiningtheroom), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The snackbar button listener is built here; the click token is ignored.
     */
    public RoomFragment() {
        this.snackbarListener = new OverlayToast.OnButtonClickListener() {
            @Override
            public void onClick(View view, int token) {
                // Reads currentJid at click time and rejoins with an empty password through
                // QuickJoinTask.
                new QuickJoinTask(currentJid, "").execute();
            }
        };
    }

    /**
     * Builds the room list from disco#items on the conference service and publishes it through the
     * static roomAdapter.
     */
    private class LoadRoomsTask extends AsyncTask<String, Void, List<RoomItem>> {
        /**
         * Set in onPreExecute only when a connection exists; when it stays null, the discoverItems
         * call throws, the catch keeps the empty DiscoverItems, and an adapter over an empty list
         * is published.
         */
        ServiceDiscoveryManager discoveryManager;

        private LoadRoomsTask() {
        }

        @Override
        protected List<RoomItem> doInBackground(String... params) {
            List<RoomItem> virtualRoomItems = new ArrayList();
            DiscoverItems virtualRooms = new DiscoverItems();
            try {
                virtualRooms = this.discoveryManager.discoverItems("conference." + "chatserver.example");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Iterator<DiscoverItems.Item> iterator = virtualRooms.getItems();
            try {
                while (iterator.hasNext()) {
                    DiscoverItems.Item item = (DiscoverItems.Item) iterator.next();
                    Log.e("sdfdsf", item.toXML());
                    String name = item.getEntityID();
                    String[] jidParts = name.split("\\@");
                    item.getNode();
                    String[] nameParts;
                    name = item.getName();
                    if (name == null || name.length() <= 0) {
                        name = item.getEntityID();
                    }
                    // A display name like "Lounge (12)" gives status "Lounge" and jid "12" once
                    // ")" is removed; a name without " (" has no second part, so jid becomes "?".
                    nameParts = name.split("\\ \\(");
                    RoomItem ri = new RoomItem();
                    ri.key = item.getEntityID();
                    ri.name = jidParts[0];
                    ri.status = nameParts[0];
                    try {
                        ri.jid = nameParts[1].replaceAll("\\)", "");
                    } catch (ArrayIndexOutOfBoundsException e2) {
                        e2.printStackTrace();
                        ri.jid = "?";
                    }
                    ri.room = "0"; // a stock disco#items item carries no room points: it counts 0
                    virtualRoomItems.add(ri);
                }
                // Sorts by room number ascending, then reverses for descending. Every item here
                // has room "0", and Collections.sort is stable, so the result is the discovery
                // order reversed.
                Collections.sort(virtualRoomItems, new RoomNumberComparator());
                Collections.reverse(virtualRoomItems);
                // The adapter is built here and kept in the static field; doInBackground always
                // returns null, so onPostExecute reads the field, not its argument.
                RoomFragment.roomAdapter = new RoomListAdapter(RoomFragment.this.getActivity(),
                        virtualRoomItems, RoomFragment.this.getActivity());
            } catch (ArrayIndexOutOfBoundsException | NullPointerException e3) {
                e3.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<RoomItem> virtualRoomItems) {
            super.onPostExecute(virtualRoomItems);
            // If doInBackground stopped before replacing the adapter, the previous adapter is set
            // again.
            RoomFragment.this.listView.setAdapter(RoomFragment.roomAdapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String provider = MelodyService.currentAccount;
            // Runs before doInBackground, on the thread that called execute.
            XMPPConnection connection = RoomFragment.melodyService.getConnection(provider);
            if (connection != null) {
                this.discoveryManager = ServiceDiscoveryManager.getInstanceFor(connection);
            }
        }
    }

    /**
     * Compares RoomItem.room as integers; a non-numeric value makes Integer.valueOf throw
     * NumberFormatException.
     */
    public class RoomNumberComparator implements Comparator<RoomItem> {
        @Override
        public int compare(RoomItem a, RoomItem b) {
            return Integer.valueOf(a.room).compareTo(Integer.valueOf(b.room));
        }
    }


    @Override
    public void onEvent(int what, String handler, Bundle bundle, ChatDetailsInfo chatDetails) {
        switch (what) {
            // Event 7 posts a room reload, then falls through to 923's adapter refresh.
            case 7:
                melodyService.post(new Runnable() {
                    @Override
                    public void run() {
                        new LoadRoomsTask().execute(new String[]{""});
                    }
                });
                // falls through to refresh the list
            case 923:
                try {
                    melodyService.post(new Runnable() {
                        @Override
                        public void run() {
                            if (RoomFragment.roomAdapter != null) {
                                RoomFragment.roomAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    return;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    return;
                }
            case 924:
                try {
                    melodyService.post(new Runnable() {
                        @Override
                        public void run() {
                            if (RoomFragment.roomAdapter != null) {
                                RoomFragment.roomAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // Event 924 needs a non-null bundle with "jid"; showContactDialog sends it for a
                // room that is not joined yet.
                String jid = bundle.getString("jid");
                String provider = MelodyService.currentAccount;
                String[] splitName = provider.split("\\@");
                // Joins with an empty password and a nickname from "some_key" or the account's
                // local part; currentAccount must be non-null for the split.
                new JoinRoomTask(jid, "", prefs.getString("some_key", splitName[0])).execute(new Void[0]);
                break;
            default:
        }
    }

    @Override
    public void onRefresh() {
        // Clearing the adapter's hidden set lets the reloaded list show every room.
        RoomListAdapter.hiddenRooms.clear();
        new LoadRoomsTask().execute(new String[]{""});
        // Stops the spinner straight away; it does not wait for the load to finish.
        refreshLayout.setRefreshing(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        melodyService = MelodyService.getInstance();
        // Service and preferences are assigned here, before any task or listener in this class can
        // use them.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        AppRegistry.eventDispatcher.addListener(this, 753);
        this.rootView = inflater.inflate(R.layout.page_fragment_group, container, false);
        this.listView = (ListView) this.rootView.findViewById(R.id.recyclerView);
        this.listView.setDividerHeight(0);
        refreshLayout = (SwipeRefreshLayout) this.rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        // Attaches the existing static adapter, which is null until the first load finishes.
        this.listView.setAdapter(roomAdapter);
        this.listView.setOnItemClickListener(new RoomItemClickListener(this));
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        try {
            if (roomAdapter != null) {
                roomAdapter.notifyDataSetChanged();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on pause means events arriving while paused do not reach onEvent.
        AppRegistry.eventDispatcher.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            melodyService.post(new Runnable() {
                @Override
                public void run() {
                    // With no adapter yet, the first load is started; otherwise the current list
                    // is redrawn.
                    if (RoomFragment.roomAdapter != null) {
                        RoomFragment.roomAdapter.notifyDataSetChanged();
                    } else {
                        new LoadRoomsTask().execute(new String[]{""});
                    }
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        AppRegistry.eventDispatcher.addListener(this, 753);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets OverlayToast write its own overlay state into the saved bundle.
        OverlayToast.onSaveState(outState);
    }

    /**
     * Holds the image view, context and progress bar that AvatarRunnable reads; the fields are
     * package-visible for that.
     */
    public static class AvatarTask extends AsyncTask<String, Integer, String> {
        ImageView avatarView;
        Context context;
        ProgressBar progressBar;
        private String roomJid;

        public AvatarTask(ImageView imageView, ProgressBar progressBar, String roomJid, Context context) {
            this.avatarView = imageView;
            this.roomJid = roomJid;
            this.progressBar = progressBar;
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            return "";
        }

        @Override
        protected void onPostExecute(final String path) {
            super.onPostExecute(path);
        }


        @Override
        protected void onPreExecute() {
            // Shows the progress bar with a FadingCircle drawable tinted with colorPrimaryvioe.
            this.progressBar.setVisibility(View.VISIBLE);
            SpriteContainer progressDrawable = new FadingCircle();
            this.progressBar.setIndeterminateDrawable(progressDrawable);
            progressDrawable.setColor(this.context.getResources().getColor(R.color.colorPrimaryvioe));
            super.onPreExecute();
        }


    }


    /**
     * Shows a room info dialog with the room name and avatar, and a button that either joins the
     * room or opens its chat.
     */
    public static void showContactDialog(final RoomItem item, final Context context) {
        final Dialog dialog = new Dialog(context);
        // Clears the app cache through MeloDyTalkApp.clearCache before the dialog is built.
        MeloDyTalkApp.clearCache(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_contact_info);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        // Copies the window's attributes with wrap-content sizes; they are applied after show at
        // the end of this method.
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.ddf);
        TextView name = (TextView) dialog.findViewById(R.id.name);
        name.setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.address)).setText(item.name);
        String imagePath = StoragePaths.imageCacheDir + "/" + item.key;
        File file = new File(imagePath);
        // The cached avatar file is named by the room key under imageCacheDir; without it nothing
        // is loaded here.
        if (file.exists()) {
            try {
                RequestCreator requestCreator = Picasso.with(context).load(file);
                requestCreator.resize(100, 100);
                requestCreator.transform(new AvatarCropper());
                requestCreator.into((ImageView) dialog.findViewById(R.id.image));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        new AvatarTask((ImageView) dialog.findViewById(R.id.image), (ProgressBar) dialog.findViewById(R.id.progresso), item.key, context).execute();
        ((Button) dialog.findViewById(R.id.bt_send_message)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!melodyService.getJoinedRooms(MelodyService.currentAccount).containsKey(item.key)) {
                    dialog.cancel();
                    Bundle bundle = new Bundle();
                    bundle.putString("jid", item.key);
                    // A room that is not joined goes through the 924 event, which onEvent in this
                    // class turns into a JoinRoomTask.
                    AppRegistry.eventDispatcher.dispatch(924, "CONTACT_REMOVED", bundle, null);
                    return;
                }
                dialog.cancel();
                if (AppRegistry.contactList.getContact(item.key) == null) {
                    Contact contact = new Contact();
                    contact.jid = item.key;
                    contact.type = Contact.ContactType.room;
                    // Here the contact's nickname is the full JID, not the local part used by the
                    // join tasks.
                    contact.nickname = contact.jid;
                    AppRegistry.contactList.addContact(contact);
                }
                Intent intent = new Intent(context, ActivityChatDetails.class);
                intent.putExtra("account", MelodyService.currentAccount);
                intent.putExtra("jid", item.key);
                context.startActivity(intent);
            }
        });
        dialog.show();
        dialog.getWindow().setAttributes(params);
    }

}
