/*
 * Handles taps on the room list. Group headers toggle their payload in the service's
 * expanded-groups collection and refresh the adapter. A room not yet joined opens a dialog whose
 * nickname field is prefilled and auto-saved and whose buttons join, discover visitors or close. A
 * joined room opens ActivityChatDetails directly with the saved nickname.
 */
package org.nornevo.android.room;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import org.nornevo.R;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.contacts.Contact;

/**
 * RoomItemClickListener - Handles click events for room items and group headers
 */
class RoomItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Read by JoinClickListener, DiscoverClickListener and NicknameWatcher for preferences, the
     * service and the activity.
     */
    final RoomFragment fragment;

    RoomItemClickListener(RoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            RoomItem model = (RoomItem) adapterView.getItemAtPosition(position);
            if (model.isGroup()) {
                if (model.isExpanded()) {
                    // Removes every copy of the payload, so a collapsed group is absent even if it
                    // was added more than once.
                    while (fragment.melodyService.getExpandedGroups().contains(model.getPayload())) {
                        fragment.melodyService.getExpandedGroups().remove(model.getPayload());
                    }
                    model.setExpanded(false);
                } else {
                    // The payload is stored as a string through "" + concatenation.
                    fragment.melodyService.getExpandedGroups().add("" + model.getPayload());
                    model.setExpanded(true);
                }
                // The full refresh is posted through the service, while notifyDataSetChanged below
                // redraws at once.
                fragment.melodyService.post(new Runnable() {
                    @Override
                    public void run() {
                        RoomFragment.roomAdapter.refresh();
                    }
                });
                RoomFragment.roomAdapter.notifyDataSetChanged();
                return;
            }
            view.startAnimation(AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.zoom_in_activity));
            // The joined check uses the current account's joined-rooms map; only unjoined rooms
            // get the dialog.
            if (!(fragment.melodyService.getJoinedRooms(MelodyService.currentAccount).containsKey(model.key))) {
                LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                View dialogView = inflater.inflate(R.layout.room_dialog_other, null);
                builder.setView(dialogView);
                Button join = (Button) dialogView.findViewById(R.id.positive_button);
                Button close = (Button) dialogView.findViewById(R.id.close_button);
                Button discover = (Button) dialogView.findViewById(R.id.positive_buttonx);
                EditText myname = (EditText) dialogView.findViewById(R.id.myname);

                final AlertDialog dialog = builder.create();
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

                // Set default value: first try saved nickname, then user account name, then preference
                String savedNickname = fragment.getActivity()
                        .getSharedPreferences("room_prefs", Context.MODE_PRIVATE)
                        .getString("saved_nickname", "");
                String defaultNickname = "";
                // Precedence: saved nickname, then the account's local part, then "some_key". The
                // "some_key" branch runs only when the account is null or its local part is empty,
                // e.g. "@host" gives "" and so "some_key" with "" as default.
                if (!savedNickname.isEmpty()) {
                    defaultNickname = savedNickname;
                } else {
                    // Try to get from the current account
                    String account = MelodyService.currentAccount;
                    if (account != null) {
                        String[] accountParts = account.split("\\@");
                        if (accountParts.length > 0) {
                            defaultNickname = accountParts[0];
                        }
                    }
                    // If still empty, try preference
                    if (defaultNickname == null || defaultNickname.isEmpty()) {
                        String account2 = MelodyService.currentAccount;
                        String[] temp = account2 == null ? new String[] {""} : account2.split("\\@");
                        defaultNickname = fragment.prefs.getString("some_key", temp[0]);
                    }
                }
                myname.setText(defaultNickname);

                // Save nickname when user changes it (auto-save as they type)
                myname.addTextChangedListener(new NicknameWatcher(this, myname));

                // Click listeners
                join.setOnClickListener(new JoinClickListener(this, dialog, myname, model));
                discover.setOnClickListener(new DiscoverClickListener(this, model, dialog));
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog.show();
                return;
            }
            // Get the saved nickname from SharedPreferences
            String savedNickname = fragment.getActivity()
                    .getSharedPreferences("room_prefs", Context.MODE_PRIVATE)
                    .getString("saved_nickname", "");
            Intent intent = new Intent(fragment.getActivity(), ActivityChatDetails.class);
            intent.putExtra("jid", model.key);
            intent.putExtra("saved_nickname", savedNickname);  // Pass saved nickname
            Contact contactBy_jid = AppRegistry.contactList.getContact(model.key);
            intent.putExtra(ActivityChatDetails.EXTRA_CONTACT, contactBy_jid);
            fragment.startActivity(intent);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}
