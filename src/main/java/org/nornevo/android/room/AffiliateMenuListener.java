/*
 * Shows a list dialog of moderation actions for one room occupant and runs the chosen action
 * against the multi-user chat. showAffiliateMenu reads the local user's own affiliation and builds
 * two, four or eight entries from it. It registers this object as the click listener, so the
 * tapped position arrives in onClick. Entry positions and switch cases must stay aligned. Indexes
 * 0 and 1 change voice by nickname, while 2 to 7 first resolve the target's JID and then change
 * membership, ownership or admin rights.
 */
package org.nornevo.android.room;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import org.nornevo.R;
import org.nornevo.android.talk.MeloDyTalkApp;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

public class AffiliateMenuListener implements DialogInterface.OnClickListener {

	private Activity activity;
	private MultiUserChat chat;
	private String nick;
	private String room;

	public AffiliateMenuListener(Activity activity, MultiUserChat chat,
			String nick) {
		super();
		this.activity = activity;
		this.chat = chat;
		this.nick = nick;
		// The room address is captured once here, and onClick joins it with nick to find the
		// target occupant.
		this.room = chat.getRoom();
	}

	public void showAffiliateMenu() {
		// The default gives the smallest menu, and any exception in the lookup below, such as a
		// missing own occupant, leaves it as none.
		String myAffiliation = "none";
		try {
			// The own occupant address is the room, a slash and the own nickname, the same form
			// onClick uses for the target.
			Occupant myOccupant = chat.getOccupant(chat.getRoom()+"/"+chat.getNickname());
			myAffiliation = myOccupant.getAffiliation();
		} catch (Exception e) {
		}
		
		CharSequence[] menuEntries;
		// The array length fixes how many entries appear: 8 for owner, 4 for admin and 2 for
		// anyone else, so an admin never sees indexes 4 to 7.
		if (myAffiliation.equals("owner")) {
			menuEntries = new CharSequence[8];
		} else if (myAffiliation.equals("admin")) {
			menuEntries = new CharSequence[4];
		} else {
			menuEntries = new CharSequence[2];
		}

		// Indexes 0 and 1 are filled for every affiliation, so the voice actions are always
		// offered.
		menuEntries[0] = MeloDyTalkApp.getStringById(R.string.Granttherighttospeak);
		menuEntries[1] = MeloDyTalkApp.getStringById(R.string.Pulltherighttospeak);
		
		if (myAffiliation.equals("owner")) {
			menuEntries[2] = MeloDyTalkApp.getStringById(R.string.Grantmember);
			menuEntries[3] = MeloDyTalkApp.getStringById(R.string.Membershipwithdrawal);
			menuEntries[4] = MeloDyTalkApp.getStringById(R.string.Grantowner);
			menuEntries[5] = MeloDyTalkApp.getStringById(R.string.PullOnwer);
			menuEntries[6] = MeloDyTalkApp.getStringById(R.string.Grantadmin);
			menuEntries[7] = MeloDyTalkApp.getStringById(R.string.Pulladmin);
		} else if (myAffiliation.equals("admin")) {
			menuEntries[2] = MeloDyTalkApp.getStringById(R.string.Grantmember);
			menuEntries[3] = MeloDyTalkApp.getStringById(R.string.Membershipwithdrawal);
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				this.activity);
		// Passing this as the listener sends the tapped position to onClick as which.
		dialog.setItems(menuEntries,
				this);
		dialog.create().show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is a position in menuEntries, so each case number must match the entry placed at
		// that index; for example, an admin tapping the fourth entry gives 3 and calls
		// revokeMembership.
		switch (which) {
		case 0:
			// grantVoice
			try {
				// Voice changes address the occupant by nickname, so no JID lookup is needed.
				chat.grantVoice(nick);
			} catch (XMPPException e) {
				// Only XMPPException is caught, and its message is shown in a long toast.
				Toast.makeText(this.activity, e.getLocalizedMessage(),
						Toast.LENGTH_LONG).show();
			}
			break;
		case 1:
			// revokeVoice
			try {
				chat.revokeVoice(nick);
			} catch (XMPPException e) {
				Toast.makeText(this.activity, e.getLocalizedMessage(),
						Toast.LENGTH_LONG).show();
			}
			break;
		case 2:
			// grantMembership
			try {
				// The occupant is looked up as room/nick. If the occupant has left or the JID is
				// null, the action is skipped without a toast.
				Occupant o = chat.getOccupant(room + "/" + nick);
				String jid = o == null ? null : o.getJid();
				if (jid != null) {
					chat.grantMembership(jid);
				}
			} catch (XMPPException e) {
				Toast.makeText(this.activity, e.getLocalizedMessage(),
						Toast.LENGTH_LONG).show();
			}
			break;

		case 3:
			// revokeMembership
			try {
				// The same lookup and silent skip as case 2 apply here and in cases 4 to 7.
				Occupant o = chat.getOccupant(room + "/" + nick);
				String jid = o == null ? null : o.getJid();
				if (jid != null) {
					chat.revokeMembership(jid);
				}
			} catch (XMPPException e) {
				Toast.makeText(this.activity, e.getLocalizedMessage(),
						Toast.LENGTH_LONG).show();
			}
			break;

		case 4:
			// grantOwnership
			try {
				Occupant o = chat.getOccupant(room + "/" + nick);
				String jid = o == null ? null : o.getJid();
				if (jid != null) {
					chat.grantOwnership(jid);
				}
			} catch (XMPPException e) {
				Toast.makeText(this.activity, e.getLocalizedMessage(),
						Toast.LENGTH_LONG).show();
			}
			break;
			
		case 5:
			// revokeOwnership
			try {
				Occupant o = chat.getOccupant(room + "/" + nick);
				String jid = o == null ? null : o.getJid();
				if (jid != null) {
					chat.revokeOwnership(jid);
				}
			} catch (XMPPException e) {
				Toast.makeText(this.activity, e.getLocalizedMessage(),
						Toast.LENGTH_LONG).show();
			}
			break;
		case 6:
			// grantAdmin
			try {
				Occupant o = chat.getOccupant(room + "/" + nick);
				String jid = o == null ? null : o.getJid();
				if (jid != null) {
					chat.grantAdmin(jid);
				}
			} catch (XMPPException e) {
				Toast.makeText(this.activity, e.getLocalizedMessage(),
						Toast.LENGTH_LONG).show();
			}
			break;
			
		case 7:
			// revokeAdmin
			try {
				Occupant o = chat.getOccupant(room + "/" + nick);
				String jid = o == null ? null : o.getJid();
				if (jid != null) {
					chat.revokeAdmin(jid);
				}
			} catch (XMPPException e) {
				Toast.makeText(this.activity, e.getLocalizedMessage(),
						Toast.LENGTH_LONG).show();
			}
			break;
		}
	}
}
