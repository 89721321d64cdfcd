/*
 * Lists pairs as rows, each showing the pair's first value with an ok and a no button. A press
 * sends a groupchat message with an empty body to the room id held in the pair's second value. The
 * message's thread marks the answer, and its file property carries the pair's first value.
 * replaceItems swaps in a whole new list, and getView reuses rows through a ViewHolder kept in the
 * tag.
 */
package org.nornevo.ui.adapters2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.nornevo.R;
import org.nornevo.android.kmal.MelodyService;
import android.util.Pair;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * Each Pair holds the name to show and the target JID in first, and the room id in second.
 */
public class VideoRequestAdapter extends ArrayAdapter<Pair<String, String>> {

	private MelodyService melodyService;

	public VideoRequestAdapter(Activity activity) {
		super(activity, R.id.name);
		melodyService = MelodyService.getInstance();
	}

	static class ViewHolder {
		protected TextView nameText;
		protected Button noButton;
		protected Button okButton;
	}

	/**
	 * The refusal is sent with thread noopenvideo. Nothing is sent unless the current account has
	 * a connection and that connection reports a user.
	 */
	private void sendDenial(String roomId, String targetJid) {

		final XMPPConnection connection = melodyService.getConnection(MelodyService.currentAccount);
		final Message m = new Message(roomId, Message.Type.groupchat);

		if (connection != null) {
			m.setBody("");
			m.setThread("noopenvideo");
			m.setProperty("file", targetJid);

			if (connection != null && connection.getUser() != null) {

				connection.sendPacket(m);

			}

		}

	}

	/**
	 * Identical to sendDenial apart from the okopenvideo thread value.
	 */
	private void sendAcceptance(String roomId, String targetJid) {

		final XMPPConnection connection = melodyService.getConnection(MelodyService.currentAccount);
		final Message m = new Message(roomId, Message.Type.groupchat);

		if (connection != null) {
			m.setBody("");
			m.setThread("okopenvideo");
			m.setProperty("file", targetJid);

			if (connection != null && connection.getUser() != null) {

				connection.sendPacket(m);

			}

		}

	}

	/**
	 * Clearing first leaves the adapter holding exactly the given pairs, in list order.
	 */
	public void replaceItems(List<Pair<String, String>> users) {
		clear();
		for (int i = 0; i < users.size(); i++) {
			Log.e("lissst.rrrrr.", users.get(i).first);

			add(users.get(i));

		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder;
		final Pair<String, String> item = getItem(position);

		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.videotlab_item, null);
			// configure view holder
			viewHolder = new ViewHolder();
			
			viewHolder.okButton = (Button) rowView.findViewById(R.id.ok);
			viewHolder.noButton = (Button) rowView.findViewById(R.id.no);

			viewHolder.nameText = (TextView) rowView
					.findViewById(R.id.search_friends_displayname);

			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}

		// set data into viewHolder
		viewHolder.nameText.setText(item.first);

		// Listeners are set again on every call because a recycled row still carries the listeners
		// bound to the item it showed before; without this, a press would answer for that earlier
		// item.
		viewHolder.noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.e("remooove", item.first);

				// The arguments are swapped relative to the pair: room id first, target JID
				// second.
				sendDenial(item.second, item.first);

			}
		});
		
		viewHolder.okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.e("remooove", item.first);

				sendAcceptance(item.second, item.first);
				
			}
		});

		return rowView;
	}

}
