/*
 * Shows a modal dialog that asks for a room name and, on confirmation, registers a conference room
 * locally. The room jid is the typed name plus a fixed conference-domain suffix. It is added to
 * AppRegistry.roomStore and, unless a contact with that jid already exists, to
 * AppRegistry.contactList as a room-type Contact. The dialog then dispatches an event carrying the
 * jid so that registered listeners can react.
 */
package org.nornevo.android.kmal;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.nornevo.R;
import org.nornevo.android.room.RoomItem;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.talk.ContactRoster;
import org.nornevo.ui.adapters.ConversationAdapter;
import org.nornevo.contacts.Contact;

public class RoomDialog {

	static {
		// Calls MelodyService.getInstance() once, when the class is loaded, before any dialog
		// method runs.
		MelodyService.getInstance();
	}

	public static void showAddRoomDialog(Activity activity) {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.add_room_dialog, (ViewGroup) activity.findViewById(R.id.bookmarks_dialog_linear));
				final EditText roomNameInput = (EditText) view.findViewById(R.id.room_name);
		// Caps input at 100 characters, so the jid built below is at most 100 characters plus the
		// suffix.
		roomNameInput.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(100)
		});
		roomNameInput.setLineSpacing(2.0f, 1.0f);
		dialog.setView(view);
		final Button bProceed = (Button) view.findViewById(R.id.positive_button);
		Button bCancel = (Button) view.findViewById(R.id.close_button);
		final AlertDialog createDialog = dialog.create();
		// The animation style is set on the window attributes before show(), which is the call
		// that displays the window.
		createDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		bProceed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Checks run in order: an empty name first, then any '@', which would put a second
				// '@' into the name-plus-suffix jid. Either error keeps the dialog open.
				if (roomNameInput.getText().toString().length() < 1) {
					roomNameInput.setError("رجاء اضف اسم الغرفة");
					roomNameInput.setHintTextColor(Color.parseColor("#110F10"));
				} else { 
					if (roomNameInput.getText().toString().contains("@")) {
						roomNameInput.setError("اسم غرفة خاطئ");
						roomNameInput.setHintTextColor(Color.parseColor("#110F10"));
						
					} else {
						// The dialog closes only after the name has passed both checks.
						createDialog.cancel();
						String room = roomNameInput.getText().toString();
						if (room.length() > 0) {
							RoomItem roomItem;
				
							// Example: typing team gives team + '@conference.' + domain. If that
							// jid is already stored, nothing is added, but the event below is
							// still dispatched.
							if (AppRegistry.roomStore.getRoom(room + "@" + "conference" + "." + "chatserver.example") == null) {
								roomItem = new RoomItem();
								roomItem.jid = room + "@" + "conference" + "." + "chatserver.example";
								roomItem.name = room;
								AppRegistry.roomStore.addRoom(roomItem);
								
								ContactRoster con = AppRegistry.contactList;
								Contact c = null;
								
								String conferenceSuffix = "@" + "conference" + "."+ "chatserver.example"; 
								ConversationAdapter.sleepUntilTokenValid();
								if ((c = con.getContact(room + conferenceSuffix)) == null) {// just double check, maybe we have already create a conversation for this
									c = new Contact();
									c.jid = room + conferenceSuffix;
									c.type = Contact.ContactType.room;
									c.jid = room + conferenceSuffix;
									AppRegistry.contactList.addContact(c);
								}
							}
							
							Bundle bundle = new Bundle();
							bundle.putString("jid", room + "@" + "conference" +"."+ "chatserver.example");
							// Sent with event id 924 and the jid under the key "jid", whether the
							// room was new or already present.
							AppRegistry.eventDispatcher.dispatch(924, "CONTACT_REMOVED", bundle, null);
		
						}
					}
				}

			}
		});

		bCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createDialog.cancel();
			}
		});

		createDialog.show();
	}

}
