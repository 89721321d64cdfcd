/*
 * Shows the room's outcast affiliates in a list and keeps it current while the fragment is
 * visible. onCreateView resolves the MultiUserChat for Owner.account and Owner.room and attaches
 * an empty AffiliateAdapter, so chat and listView are set before any load. onResume registers a
 * broadcast receiver and loads once; onPause unregisters it. Each load fetches on a background
 * thread and passes the result to the adapter on the UI thread.
 */
package org.nornevo.android.room;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Collection;

import org.nornevo.R;
import org.nornevo.android.kmal.MelodyService;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class OutcastsFragment extends Fragment {
    private ListView listView;
    private MultiUserChat chat;
    private BroadcastReceiver updateReceiver;
    /**
     * The fetch runs on its own thread and the list is filled on the UI thread of the activity the
     * load started from. A failed request shows a short toast, and a null chat does nothing.
     */
    private void loadOutcasts() {
        final Activity activity = getActivity();
        new Thread() {
            public void run() {
                if(chat != null) {
                    try {
                        final Collection<Affiliate> affiliates = chat.getOutcasts();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The adapter is read from listView when the result arrives; it is
                                // the one set in onCreateView.
                                AffiliateAdapter adapter = (AffiliateAdapter) listView.getAdapter();
                                adapter.setAffiliates(affiliates);
                            }
                        });
                    } catch(final XMPPException e) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, "Outcasts: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        MelodyService.getInstance();
        // The room is found through the static Owner.account and Owner.room. If the room is not in
        // the account's map, chat stays null and every load is skipped.
        chat = MelodyService.getInstance().getMultiUserChats(Owner.account).get(Owner.room);

        View layout = inflater.inflate(R.layout.listmuc_none, null);
        listView = (ListView) layout.findViewById(R.id.muc);

        listView.setDividerHeight(3);
        // The adapter stays empty until the first loadOutcasts result reaches setAffiliates.
        AffiliateAdapter adapter = new AffiliateAdapter(getActivity(), chat);
        listView.setAdapter(adapter);

        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the receiver created by the matching onResume, so there is one registration per
        // resumed period.
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is created on each resume. A broadcast on the action reloads the list
        // only when its updatex extra is true.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getBooleanExtra("updatex", false)) {
                    loadOutcasts();
                }
            }
        };
        getActivity().registerReceiver(updateReceiver,
            new IntentFilter("com.go3chat.android.UPDATE"));

        // Runs on every resume, so coming back to the fragment also refreshes the banned list.
        loadOutcasts();
    }
}
