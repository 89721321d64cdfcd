/*
 * Shows the current account's roster in a swipe-to-refresh list and lets the user add, rename,
 * remove and open contacts. The list view is bound to the shared AppRegistry.contactList.contacts
 * list, and the fragment registers with the event dispatcher. Incoming events post work through
 * MelodyService to refilter the adapter or reload the roster. A reload runs RosterLoadTask, which
 * reads roster entries in the background, builds Contact objects, then posts a merge into the
 * shared contact list and refilters the adapter. The add and edit dialogs send the change to the
 * server through the service, update the shared list and dispatch event 266. The service and
 * adapter are static fields assigned in onCreateView, and onEvent and onResume dereference them,
 * so they rely on that having run first.
 */
package org.nornevo.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import config.ServerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.nornevo.R;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.nornevo.android.Chats.ChatDetailsInfo;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.talk.ChatEventListener;
import org.nornevo.android.talk.MeloDyTalkApp;
import org.nornevo.chatui.Notifications;
import org.nornevo.chatui.StoragePaths;
import org.nornevo.ui.jazzy.PagingScrollListener;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

public class RosterFragment extends Fragment implements ChatEventListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Assigned in onCreateView and again in RosterLoadTask.doInBackground; onPreExecute reads it
     * before the background step reassigns it.
     */
    private static MelodyService service;
    /**
     * Public and static so the static loader task can refilter it; it wraps the same list object
     * as AppRegistry.contactList.contacts, so merges into that list show after a refilter or
     * notify.
     */
    public static ContactAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Static so onRefresh's delayed runnable and RosterLoadTask.onPostExecute can stop the
     * spinner; both null-check it because it is set only once onCreateView runs.
     */
    private static SwipeRefreshLayout refreshLayout;
    private PagingScrollListener scrollListener;

    /**
     * Builds and shows the add-contact dialog, prefilling the address field when user is
     * non-empty. OK with an empty address does nothing and the dialog stays open; otherwise the
     * address and name are normalised, the dialog closes, and the roster change is posted to the
     * service only when it is connected.
     */
    public static void showAddDialog(final Activity context, String user) {
        final MelodyService service = MelodyService.getInstance();
        LayoutInflater inflater = context.getLayoutInflater();
        View layout = inflater.inflate(R.layout.add_user_dialog, (ViewGroup) context.findViewById(R.id.bookmarks_dialog_linear));
        final EditText userjid = (EditText) layout.findViewById(R.id.userjid);
        // The edit dialog inflates the same layout but does not make this field visible; only the
        // add flow shows it.
        userjid.setVisibility(View.VISIBLE);
        if (user != null && user.length() > 0)
            userjid.setText(user);
        TextView title = (TextView) layout.findViewById(R.id.title);
        final EditText username = (EditText) layout.findViewById(R.id.username);
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setView(layout);
        Button okbutton = (Button) layout.findViewById(R.id.positive_button);
        Button closebutton = (Button) layout.findViewById(R.id.close_button);
        final AlertDialog ad = dialog.create();
        ad.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        title.setText(R.string.add_friend);
        okbutton.setOnClickListener(new View.OnClickListener() {
            public static String domain;

            @Override
            public void onClick(View view) {

                String contactName = username.getText().toString();
                String contactJID = userjid.getText().toString();

                if (contactJID.length() > 0) {

                    if (!contactJID.contains("@")) {
                        // A bare name gets the default domain appended, e.g. "sam" becomes "sam@"
                        // followed by ServerConfig.domain. Input that already has an "@" is
                        // kept as typed.
                        contactJID = contactJID + "@" + ServerConfig.domain;
                    }
                    // An empty display name falls back to the full address, so "sam" with no name
                    // is sent as both name and address "sam@"+ServerConfig.domain.
                    if (contactName.length() <= 0) {
                        contactName = contactJID;
                    }
                    final String finalJID = contactJID;
                    final String finalName = contactName;
                    // The dialog closes before the connection check, so when the service is not
                    // connected the dialog simply goes away and nothing is sent.
                    ad.cancel();
                    if (service.isConnected()) {
                        // The server update and the local list change both run inside the posted
                        // runnable rather than in the click handler.
                        service.post(new Runnable() {
                            @Override
                            public void run() {
                                service.updateRosterEntry(MelodyService.currentAccount, finalJID, finalName, "");
                                Contact contact = AppRegistry.contactList.getContact(finalJID);

                                // An existing contact keeps its nickname and subscription and only
                                // has its address, presence code, status text and type
                                // overwritten. A new one starts with subscription "none" and the
                                // address as its local nickname, while finalName goes to the
                                // server call.
                                if (contact != null) {
                                    contact.jid = finalJID;
                                    contact.presenceCode = 6;
                                    contact.statusText = MeloDyTalkApp.getStringById(R.string.Newaddition);
                                    contact.type = Contact.ContactType.user;

                                    AppRegistry.contactList.updateContact(contact);
                                } else {
                                    contact = new Contact();
                                    contact.jid = finalJID;
                                    contact.subscription = "none";
                                    contact.nickname = finalJID;
                                    contact.presenceCode = 6;
                                    contact.type = Contact.ContactType.user;
                                    contact.statusText = MeloDyTalkApp.getStringById(R.string.Newaddition);
                                    AppRegistry.contactList.addContact(contact);
                                }


                                Bundle data = new Bundle();
                                data.putString("jid", finalJID);
                                // The address travels under the "jid" key; this fragment's onEvent
                                // answers type 266 by refiltering the adapter.
                                AppRegistry.eventDispatcher.dispatch(266, "CONTACT_UPDATED", data, null);
                            }
                        });
                    }
                }
            }
        });
        closebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.cancel();
            }
        });

        ad.show();
    }

    @Override
    public void onEvent(int type, String account, Bundle data, ChatDetailsInfo chatDetailsInfo) {
        // Cases fall through on purpose: 7/32 refilter, reload and refilter; 128 reloads and refilters.
        switch (type) {
            case 7:
            case 32:
                service.post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty-query refilter is how the fragment makes the adapter redisplay
                        // after the shared list changes; the same call appears in the 266 case and
                        // in onPostExecute.
                        adapter.getFilter().filter("");
                    }
                });
            case 128:
                service.post(new Runnable() {
                    @Override
                    public void run() {
                        onRefresh();
                    }
                });

            case 266:
                service.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.getFilter().filter("");
                    }
                });
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addListener in onResume, so the fragment gets no dispatched events while
        // paused.
        AppRegistry.eventDispatcher.removeListener(this);
    }

    @Override
    public void onRefresh() {
        // The Handler binds to the calling thread's looper. After one second it stops the spinner
        // and starts a fresh RosterLoadTask. Each call starts its own task, so repeated swipes or
        // repeated 128 events can run several loads.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }

                new RosterLoadTask().execute();
            }
        }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter notify is posted through the service like the other adapter work, and the
        // listener is registered again for as long as the fragment stays resumed.
        service.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
        AppRegistry.eventDispatcher.addListener(this, 1230);
    }

    /**
     * Static nested task, so it holds no fragment reference and reaches the list, spinner and
     * service only through the static fields. The order is: onPreExecute hands the service to the
     * contact list, doInBackground snapshots the roster and posts a merge, and onPostExecute stops
     * the spinner and refilters.
     */
    public static class RosterLoadTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            service = MelodyService.getInstance();

            // Contacts are gathered in this local list, so the shared contact list is only changed
            // inside the posted runnable.
            List<Contact> contacts = new ArrayList<>();


            Roster roster = service.getRoster(MelodyService.currentAccount);
            // When getRoster returns null, nothing is built or posted, and onPostExecute still
            // stops the spinner and refilters.
            if (roster != null) {
                for (RosterEntry rosterEntry : roster.getEntries()) {
                    String caps = service.getCapsNode(MelodyService.currentAccount, rosterEntry.getUser());

                    final Contact contact = new Contact();
                    contact.jid = rosterEntry.getUser();

                    String filePath = "";
                    // The avatar path is the image cache directory, "/", then the address with
                    // each "/" turned into "%", e.g. "a@b/phone" becomes ".../a@b%phone". It is
                    // kept only if that file exists, otherwise the path is "".
                    String avatarPath = StoragePaths.imageCacheDir + "/" + rosterEntry.getUser().replace("/", "%");
                    File avatarFile = new File(avatarPath);
                    if (avatarFile.exists()) {
                        filePath = avatarPath;
                    }
                    contact.attachmentPath = filePath;

                    Presence presence = service.getPresence(MelodyService.currentAccount, contact.jid);

                    contact.caps = caps;

                    // Stores the name of Smack's roster item type enum constant, e.g. "both" or
                    // "none".
                    contact.subscription = rosterEntry.getType().name();
                    // A roster entry without a name shows its address instead.
                    contact.nickname = rosterEntry.getName() == null ? contact.jid : rosterEntry.getName();
                    contact.presenceCode = MelodyService.getPresenceCode(presence);
                    contact.type = Contact.ContactType.user;
                    contact.statusText = service.getStatusText(MelodyService.currentAccount, contact.jid);

                    contacts.add(contact);
                }
                service.post(new Runnable() {
                    @Override
                    public void run() {


                        for (Contact contact : contacts) {
                            // Contacts already in the map take only the nickname and subscription
                            // from the roster, keeping their existing presence, status, caps and
                            // avatar. New ones are appended to the list and put in the map keyed
                            // by address, so the two stay in step.
                            if (AppRegistry.contactList.contactMap.containsKey(contact.jid)) {
                                Contact modifyContact = AppRegistry.contactList.contactMap.get(contact.jid);
                                modifyContact.nickname = contact.nickname;
                                modifyContact.subscription = contact.subscription;
                            } else {
                                AppRegistry.contactList.contacts.add(contact);
                                AppRegistry.contactList.contactMap.put(contact.jid, contact);
                            }
                        }
                        // Both exception types are printed and swallowed, so a failed refresh does
                        // not throw out of the posted runnable after the merge has already been
                        // applied.
                        try {
                            AppRegistry.contactList.refresh(false);
                        } catch (ConcurrentModificationException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            try {
                if (adapter != null) {
                    adapter.getFilter().filter("");
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the static service as it stands before doInBackground reassigns it, normally
            // the instance set in onCreateView.
            AppRegistry.contactList.setService(service);

        }
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The adapter is rebuilt on every view creation and stored in the static field, so the
        // task and event handlers always refilter the latest one.
        service = MelodyService.getInstance();
        PreferenceManager.getDefaultSharedPreferences(getActivity());
        adapter = new ContactAdapter(getActivity(), AppRegistry.contactList.contacts);

        View rootView = inflater.inflate(R.layout.roster, null);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration itemDecorator = new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecorator);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(
                R.color.blue, R.color.blue2, R.color.blue3, R.color.primary_1);

        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.secondBar);
        recyclerView.setAdapter(adapter);
scrollListener = new PagingScrollListener();
        recyclerView.setOnScrollListener(scrollListener);
// The threshold is set after the listener is attached to the RecyclerView.
scrollListener.setVisibleThreshold(4);

        // Registered here as well as in onResume, with the same 1230 argument.
        AppRegistry.eventDispatcher.addListener(this, 1230);

        adapter.setMenuListener(new ContactAdapter.MenuActionListener() {
            @Override
            public void onMenuItemAction(View view, final Contact contact, int operandId) {
                switch (operandId) {
                    case R.id.action_edit: {
                        showEditDialog(getActivity(), MelodyService.currentAccount, contact.jid, contact.nickname, "");
                        break;

                    }

                    // The server removal comes first. The local removal follows only when the
                    // contact is found with a non-null address, then the friend-request
                    // notification is cleared and 266 is dispatched with an empty bundle, so this
                    // event has no "jid" key.
                    case R.id.action_remove: {
                        service.removeRosterEntry(MelodyService.currentAccount, contact.jid);
                        Contact removeContact = AppRegistry.contactList.getContact(contact.jid);
                        if (removeContact != null && removeContact.jid != null) {
                            AppRegistry.contactList.removeContact(removeContact);
                        }
                        Notifications.cancelFriendRequestNotification();
                        Bundle data = new Bundle();
                        AppRegistry.eventDispatcher.dispatch(266, "CONTACT_UPDATED", data, null);
                        break;
                    }
                }
            }
        });

        adapter.setClickListener(new ContactAdapter.ClickListener() {
            @Override
            public void onItemClick(View view, Contact contact, int itemPosition) {
                // The chat screen gets the whole contact under EXTRA_CONTACT and its address
                // separately under "jid".
                Intent intent = new Intent(getActivity(), ActivityChatDetails.class);
                intent.putExtra(ActivityChatDetails.EXTRA_CONTACT, contact);
                intent.putExtra("jid", contact.jid);
                startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * Reuses the add dialog's layout with the address field left as the layout defines it. The
     * title shows the address after leading spaces when it is non-null. On OK an empty name falls
     * back to the address; only if the account is connected are the roster entry, local nickname
     * and event 266 updated, directly in the click handler. The dialog closes either way.
     */
    private static void showEditDialog(final Activity context, final String account, final String jid, String nickname, String group) {
        final MelodyService service = MelodyService.getInstance();
        LayoutInflater inflater = context.getLayoutInflater();
        View layout = inflater.inflate(R.layout.add_user_dialog, (ViewGroup) context.findViewById(R.id.bookmarks_dialog_linear));
        final EditText username = (EditText) layout.findViewById(R.id.username);
        username.setText(nickname);
        TextView title = (TextView) layout.findViewById(R.id.title);
        if (jid != null) title.setText("          " + jid);
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setView(layout);
        Button okbutton = (Button) layout.findViewById(R.id.positive_button);
        Button closebutton = (Button) layout.findViewById(R.id.close_button);
        final AlertDialog ad = dialog.create();
        ad.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = username.getText().toString();
                if (newName.length() <= 0) {
                    newName = jid;
                }

                if (service.isAccountConnected(account)) {
                    MelodyService.getInstance().updateRosterEntry(account, jid, newName, "");
                    Contact contact = AppRegistry.contactList.getContact(jid);
                    if (contact != null) {
                        contact.nickname = newName;
                        AppRegistry.contactList.updateContact(contact);
                    }
                    Bundle data = new Bundle();
                    data.putString("jid", jid);
                    AppRegistry.eventDispatcher.dispatch(266, "CONTACT_UPDATED", data, null);
                }
                ad.cancel();
            }
        });

        // The friend-request notification is cleared as soon as the dialog is built, before either
        // button is pressed.
        Notifications.cancelFriendRequestNotification();
        closebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.cancel();
            }
        });

        ad.show();
    }


}
