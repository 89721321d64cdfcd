/*
 * Shows the affiliated members of one room in a list and reloads them on each resume and on each
 * matching broadcast. onCreateView takes the chat from the service for the account and room held
 * by Owner and attaches an AffiliateAdapter. onResume registers a receiver and loads the members,
 * and onPause unregisters that same receiver. loadMembers passes the fetched collection to the
 * adapter's setAffiliates.
 */
package org.nornevo.android.room;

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

public class MemberListFragment extends Fragment {
	private MultiUserChat chat;

	private BroadcastReceiver updateReceiver;
	private ListView membersList;

	/**
	 * The new thread only posts a runnable, so getMembers and the adapter update both execute on
	 * the UI thread.
	 */
	private void loadMembers() {
		new Thread() {
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// If the service has no chat for that account and room, chat is null and
						// loading is skipped without a message.
						if (chat != null) {
							try {
								Collection<Affiliate> members = chat
										.getMembers();
								((AffiliateAdapter)membersList.getAdapter()).setAffiliates(members);
							} catch (XMPPException e) {
								Toast.makeText(getActivity(),
										"Members: " + e.getLocalizedMessage(),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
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
		chat = MelodyService.getInstance()
				  .getMultiUserChats(Owner.account)
				  .get(Owner.room);
		
		View view = inflater.inflate(R.layout.listmuc_admin, null);
		membersList = (ListView) view.findViewById(R.id.muc);
		membersList.setDividerHeight(3);
		membersList.setAdapter(new AffiliateAdapter(getActivity(),chat));
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// This unregisters the receiver built in the latest onResume, and each resume creates a
		// new one, so the pairing keeps receivers from piling up.
		getActivity().unregisterReceiver(updateReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		 updateReceiver = new BroadcastReceiver() {
	         @Override
	         public void onReceive(Context context, Intent intent) {
	             // Only broadcasts whose updatex extra is true cause a reload, and a missing extra
	             // counts as false.
	             if (intent.getBooleanExtra("updatex", false)) {
	            	 loadMembers();
	             }
	         }
	     };
	     getActivity().registerReceiver(updateReceiver, new IntentFilter("com.go3chat.android.UPDATE"));
	     // The list loads once on every resume, on top of any reloads caused by broadcasts.
	     loadMembers();
	}
}
