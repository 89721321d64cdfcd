/*
 * Lists a group chat room's current occupants, grouped by rank, in a ListView. loadOccupants reads
 * live presences from the service's MultiUserChat for the room. It sorts each available occupant
 * into an owner, moderator (admin affiliation), member, participant or visitor bucket. It then
 * fills the adapter with a header row for each non-empty bucket, followed by that bucket's
 * entries. getView draws headers and entries with two holder types and styles each entry from
 * custom presence properties, the shared contact and chat registries, and the preferences. addMenu
 * attaches the list to a chat menu item that shows a freshly loaded copy in a dialog.
 */
package org.nornevo.android.room;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.nornevo.R;
import org.nornevo.android.MemberAdapter.profail.PageProfailShow;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.kmal.RainbowTextViewz;
import org.nornevo.android.kmal.RoomDialogs;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.chatui.AvatarCache;
import org.nornevo.chatui.AvatarLoader;
import org.nornevo.chatui.ClientIconHelper;
import org.nornevo.chatui.ItemViewHolder;
import org.nornevo.chatui.MemberViewHolder;
import org.nornevo.chatui.StoragePaths;
import org.nornevo.chatui.ThemeColors;
import org.nornevo.contacts.Contact;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * Items are RoomItem values of two kinds. A group item is a header whose tag holds the count as
 * text and whose payload holds the bucket key. An entry item holds one occupant's full room JID.
 */
public class MemberListAdapter extends ArrayAdapter<RoomItem>{
	/**
	 * Key into the account's map of MultiUserChats; when it is null, loadOccupants adds nothing.
	 */
	private String roomJid;
	private String account;
	private Activity activity;
	/**
	 * Default shared preferences, read on every getView call for FontSize and LoadAvatar.
	 */
	private SharedPreferences preferences;
	
	public MemberListAdapter(Activity activity, String account, String roomJid){
		// Resource id 0 is passed because getView inflates its own layout for each row kind and
		// never uses the ArrayAdapter default.
		super(activity, 0);
		this.activity = activity; 
		this.roomJid = roomJid;
		this.account = account;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
	}
	
	/** Adds the room's occupants entry to the chat screen's menu: it shows this list in a dialog. */
	public static void addMenu(final Activity activity, Menu menu, final String account, final String roomJid) {
		menu.add(0, R.id.chat_occupants, 0, R.string.occupants_list).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Each click builds a new adapter and loads it synchronously before the dialog
				// opens, so the dialog shows the occupants present at that moment; returning true
				// consumes the click.
				MemberListAdapter occupants = new MemberListAdapter(activity, account, roomJid);
				occupants.loadOccupants();
				ListView list = new ListView(activity);
				list.setAdapter(occupants);
				new android.app.AlertDialog.Builder(activity).setView(list).show();
				return true;
			}
		});
	}

	/**
	 * Text shown under the occupant's name in each entry row.
	 */
	private String statusText(Presence presence)
	{
		return presence.getStatus();
	}
	/**
	 * Substring test against the names of the shared chat history entries, true as soon as one
	 * name contains the argument. For example, an entry named "sara_1" matches "sara". getView
	 * uses the result to show the block icon.
	 */
	public static boolean isListed(String name){
	    for(int index = 0; index < AppRegistry.chatHistory.entries.size(); index++){
	        if(AppRegistry.chatHistory.entries.get(index).name.contains(name)){
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Rebuilds the list from the live occupants of roomJid in the given account. Nothing is added
	 * when roomJid is null or the room is not in the account's rooms, but the old rows are still
	 * cleared.
	 */
	public void loadOccupants(){
		List<String> moderators = new ArrayList<String>();
		
		List<String> participants = new ArrayList<String>();
		
		List<String> visitors = new ArrayList<String>();
		
		List<String> owners = new ArrayList<String>();
		
		List<String> Members = new ArrayList<String>();
		
		MelodyService service = MelodyService.getInstance();
		// The account's rooms are refreshed and synced through the service before its map of
		// MultiUserChats is read below.
		service.refreshRooms(account);
		service.syncRooms(account);
		
		// Clearing happens before the room checks, so a room that is missing from the account
		// leaves an empty list rather than stale rows.
		clear();
		if(roomJid != null){
			if(service.getMultiUserChats(account).containsKey(roomJid)){
				MultiUserChat muc = service.getMultiUserChats(account).get(roomJid);
				// Occupants are iterated by full room JID (room/nickname), and only those whose
				// presence is known and available are listed.
				for(Iterator<String> occ = muc.getOccupants(); occ.hasNext();){
					Presence p = muc.getOccupantPresence(occ.next());
					if(p != null && p.isAvailable()){
						Presence.Mode mode = p.getMode();
						if(mode == null)
							mode = Presence.Mode.available;
						String jid = p.getFrom();
						
						// An occupant not yet in the shared contact list is added as a chatroom
						// contact, nicknamed with the resource part of its room JID.
						if(AppRegistry.contactList.getContact(jid) == null)
						{
							Contact n = new Contact();
                            n.jid = jid;
                            // The cached image name is the JID with "/" replaced by "%", so
                            // room@host/bob becomes room@host%bob; the path is stored only when
                            // that file exists.
                            String path = StoragePaths.imageCacheDir + "/" + jid.replace("/", "%");
                            if(new File(path).exists())
                                n.attachmentPath = path;
                            n.type = Contact.ContactType.chatroom;
                            n.nickname = StringUtils.parseResource(jid);
                            AppRegistry.contactList.addContact(n);
						}							
												
						// The muc#user extension carries role and affiliation. An occupant without
						// it is still added as a contact but lands in no bucket.
						MUCUser mucUser = (MUCUser) p.getExtension("x", "http://jabber.org/protocol/muc#user");
						if(mucUser != null) {
							String role = mucUser.getItem().getRole();
							String affiliation = mucUser.getItem().getAffiliation();
							// Tests run in this order and the first match wins: a visitor role
							// beats any affiliation, then affiliation none, admin, owner and
							// member. For example, role moderator with affiliation owner goes to
							// owners, and role visitor with affiliation owner goes to visitors.
							// Any other affiliation, such as outcast, drops the occupant.
							if(role.equals("visitor")) {
								visitors.add(jid);
							}
							else if(affiliation.equals("none") && !role.equals("visitor")) {
								participants.add(jid);
							}
							else if(affiliation.equals("admin") && !role.equals("visitor")) {
								moderators.add(jid);
							}
							else if(affiliation.equals("owner")) {
								owners.add(jid);
							}
							else if(affiliation.equals("member") && !role.equals("visitor")) {
								Members.add(jid);
							}
						}
					}
				}
				int moderatorCount = moderators.size();
				int participantCount = participants.size();
				int visitorCount = visitors.size();
				int ownerCount = owners.size();
				int MemberCount = Members.size();
				// Buckets are emitted in the fixed order owner, moderator, member, participant,
				// visitor. With two owners and three participants the rows are: an owner header
				// tagged "2", two owners, a participant header tagged "3", then three
				// participants. Empty buckets add no header.
				if(ownerCount > 0){
					RoomItem ri = new RoomItem(account, "", RoomItem.Kind.group);
					ri.setTag("" + ownerCount);
					ri.setPayload("owner");
					add(ri);
					for(String l: owners){
						add(new RoomItem(account, l, RoomItem.Kind.entry));
					}
				}
				if(moderatorCount > 0){
					RoomItem ri = new RoomItem(account, "", RoomItem.Kind.group);
					ri.setTag("" + moderatorCount);
					ri.setPayload("moderator");
					add(ri);
					for(String l: moderators){
						add(new RoomItem(account, l, RoomItem.Kind.entry));
					}
				}
				if(MemberCount > 0){
					RoomItem ri = new RoomItem(account, "", RoomItem.Kind.group);
					ri.setTag("" + MemberCount);
					ri.setPayload("member");
					add(ri);
					for(String l: Members){
						add(new RoomItem(account, l, RoomItem.Kind.entry));
					}
				}
				if(participantCount > 0){
					RoomItem ri = new RoomItem(account, "", RoomItem.Kind.group);
					ri.setTag("" + participantCount);
					ri.setPayload("participant");
					add(ri);
					for(String k: participants){
						add(new RoomItem(account, k, RoomItem.Kind.entry));
					}
				}
				if(visitorCount > 0){
					RoomItem ri = new RoomItem(account, "", RoomItem.Kind.group);
					ri.setTag("" + visitorCount);
					ri.setPayload("visitor");
					add(ri);
					for(String k: visitors){
						add(new RoomItem(account, k, RoomItem.Kind.entry));
					}
				}
			}
		}
	}
	
	/**
	 * Loads a drawable badge through Picasso into the badge view, scaled to 50 by 50 and cropped
	 * by AvatarCropper. The load completes asynchronously, after getView has returned.
	 */
	public void loadImage(int resId, final MemberViewHolder holder){
		RequestCreator request = Picasso.with(activity)
		.load(resId);
		request.resize(50, 50);
		request.transform(new org.nornevo.android.mymenu.AvatarCropper());
		request.into(holder.badgeView);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		MelodyService service = MelodyService.getInstance();
		AvatarCache avatarCache = service.getAvatarCache();
		// Starts from the app default and is replaced by the FontSize preference when that value
		// parses as an integer; a non-numeric preference keeps the default. Sizes below are
		// offsets from it: with 16, the header is 14, the name 18, the status 12 and the counter
		// 15.
		int fontSize = Integer.parseInt(service.getResources().getString(R.string.DefaultFontSize));
        try{
			fontSize = Integer.parseInt(preferences.getString("FontSize", service.getResources().getString(R.string.DefaultFontSize)) );
		}
		catch(NumberFormatException e){ }
		
		final RoomItem item = getItem(position);
			if (item.isGroup()) {
				ItemViewHolder holder;
				// A recycled row is reused only when its tag is already a group holder. A row with
				// no tag, or with an entry holder, is inflated afresh, because the two row kinds
				// use different layouts.
				if (rowView == null || rowView.getTag() == null || rowView.getTag() instanceof MemberViewHolder) {
					rowView = activity.getLayoutInflater().inflate(R.layout.group, null, false);
					holder = new ItemViewHolder();
					holder.textView = (TextView) rowView.findViewById(R.id.name);
					holder.textView.setTextSize(fontSize-2);
		            holder.textView.setTextColor(ThemeColors.panelColor);
		            holder.textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
					holder.iconView = (ImageView) rowView.findViewById(R.id.state);
					holder.iconView.setVisibility(View.GONE);
					rowView.setTag(holder);
				} else {
					holder = (ItemViewHolder) rowView.getTag();
				}
				holder.textView.setText(item.getTag());
				// The header label is chosen from the payload key and shows the count from the tag
				// in brackets. A key other than the four named ones, which in loadOccupants is
				// visitor, uses parentheses instead.
				String group = (String) item.getPayload();
				if(group.equals("owner"))
					holder.textView.setText("أونر ["+item.getTag()+"]");
				else if(group.equals("moderator"))
					holder.textView.setText("أدمن ["+item.getTag()+"]");
				else if(group.equals("participant"))
					holder.textView.setText("ضيف ["+item.getTag()+"]");
				else if(group.equals("member"))
					holder.textView.setText("عضو دائم ["+item.getTag()+"]");
				else
					holder.textView.setText("صامت ("+item.getTag()+")");
				
				
			} else if (item.isEntry()) {
				final String jid = item.getJid();
				// The shown name is the nickname, taken from the resource part of the room JID.
				// The presence comes from the service lookup, not from the room object.
				String name = StringUtils.parseResource(jid);
				Presence p = service.getPresence(item.getAccount(), jid);
				
				MemberViewHolder holder = new MemberViewHolder();
				// Mirror of the header rule: only a row already holding a MemberViewHolder is
				// reused. A fresh row starts with the rainbow view hidden and all sizes offset
				// from the font size.
				if(rowView == null || rowView.getTag() == null || rowView.getTag() instanceof ItemViewHolder) {
					rowView = activity.getLayoutInflater().inflate(R.layout.chat_muc_user, null, false);
					holder.nameView = (TextView) rowView.findViewById(R.id.name);
					holder.rainbowNameView = (RainbowTextViewz) rowView.findViewById(R.id.namenew);
					holder.rainbowNameView.setVisibility(View.GONE);
					holder.rainbowNameView.setTextSize(fontSize);
					holder.nameView.setTextSize(fontSize+2);
					holder.statusView = (TextView) rowView.findViewById(R.id.status);
					holder.statusView.setTextSize(fontSize-4);
					holder.counterView = (TextView) rowView.findViewById(R.id.msg_counter);
					holder.counterView.setTextSize(fontSize-1);
					holder.counterView.setTextColor(ThemeColors.panelColor);
					holder.statusIcon = (ImageView) rowView.findViewById(R.id.status_icon);
					holder.statusIcon.setPadding(3, 3, 0, 0);
					holder.statusIcon.setVisibility(View.VISIBLE);
					holder.avatarView = (ImageView) rowView.findViewById(R.id.contactlist_pic);
					holder.clientIcon = (ImageView) rowView.findViewById(R.id.caps);
					
					holder.blockIcon = (ImageView) rowView.findViewById(R.id.blockuser);
					holder.badgeView = (ImageView) rowView.findViewById(R.id.nawrsimage);
					rowView.setTag(holder);
				}
				else
					holder = (MemberViewHolder) rowView.getTag();
				
				holder.nameView.setText(name);
				// the lang field carries the chosen name style
				if(p.getProperty("lang") != null && !((String) p.getProperty("lang")).contains("@")){
					// "rainbow" swaps in the rainbow view. Any other style shows the plain view
					// and picks a colour by case-sensitive substring tests, taken in written order
					// with the first match winning. So a value containing both BLUE and GREEN is
					// drawn blue, and a value matching none is drawn black.
					if(((String) p.getProperty("lang")).contains("rainbow")){
						holder.nameView.setVisibility(View.GONE);
						holder.rainbowNameView.setVisibility(View.VISIBLE);
						holder.rainbowNameView.setText(name);
					}
					else{
					holder.nameView.setVisibility(View.VISIBLE);
					holder.rainbowNameView.setVisibility(View.GONE);
					if(((String) p.getProperty("lang")).contains("GREY")){
						holder.nameView.setTextColor(0xFFC7C7C7);
					}
					else if(((String) p.getProperty("lang")).contains("Deep_purple")){
						holder.nameView.setTextColor(0xFF7E1691);
					}
					else if(((String) p.getProperty("lang")).contains("BLUE")){
						holder.nameView.setTextColor(0xFF0099CC);
					}
					else if(((String) p.getProperty("lang")).contains("GREEN")){
						holder.nameView.setTextColor(0xFF4CAF50);
					}
					else if(((String) p.getProperty("lang")).contains("PURPLE")){
						holder.nameView.setTextColor(0xFF9933CC);
					}
					else if(((String) p.getProperty("lang")).contains("Pink")){
						holder.nameView.setTextColor(0xFFE91E63);
					}
					else if(((String) p.getProperty("lang")).contains("Golden")){
						holder.nameView.setTextColor(0xFFFF8800);
					}
					else if(((String) p.getProperty("lang")).contains("Dark_Red")){
						holder.nameView.setTextColor(0xFFAF1414);
					}
					else if(((String) p.getProperty("lang")).contains("Amber")){
						holder.nameView.setTextColor(0xFFDA5C2E);
					}
					else if(((String) p.getProperty("lang")).contains("Black")){
						holder.nameView.setTextColor(0xFF0F0F0F);
					}
					else if(((String) p.getProperty("lang")).contains("Star")){
						holder.nameView.setTextColor(0xFF009688);
					}
					else{
						holder.nameView.setTextColor(Color.BLACK);
					}
					}
				}
				else{
					// A missing lang value, or one containing "@", resets the row to a plain black
					// name; this also clears any style left on a recycled row.
					holder.nameView.setVisibility(View.VISIBLE);
					holder.rainbowNameView.setVisibility(View.GONE);
					holder.nameView.setTextColor(Color.BLACK);
				}
				
				// The badge is shown first. An exact nato match from nawrs1 to nawrs25 loads the
				// drawable of the same name. Any other value, or none, hides the badge and passes
				// the client icon view to ClientIconHelper with the caps node the service reports
				// for this occupant.
				holder.badgeView.setVisibility(View.VISIBLE);
				holder.clientIcon.setVisibility(View.GONE);
				if(p.getProperty("nato") != null){	
					if(p.getProperty("nato").equals("nawrs1")){
						loadImage(R.drawable.nawrs1, holder);
					}
					else if(p.getProperty("nato").equals("nawrs2")){
						loadImage(R.drawable.nawrs2, holder);
					}
					else if(p.getProperty("nato").equals("nawrs3")){
						loadImage(R.drawable.nawrs3, holder);
					}
					else if(p.getProperty("nato").equals("nawrs4")){
						loadImage(R.drawable.nawrs4, holder);
					}
					else if(p.getProperty("nato").equals("nawrs5")){
						loadImage(R.drawable.nawrs5, holder);
					}
					else if(p.getProperty("nato").equals("nawrs6")){
						loadImage(R.drawable.nawrs6, holder);
					}
					else if(p.getProperty("nato").equals("nawrs7")){
						loadImage(R.drawable.nawrs7, holder);
					}
					else if(p.getProperty("nato").equals("nawrs8")){
						loadImage(R.drawable.nawrs8, holder);
					}
					else if(p.getProperty("nato").equals("nawrs9")){
						loadImage(R.drawable.nawrs9, holder);
					}
					else if(p.getProperty("nato").equals("nawrs10")){
						loadImage(R.drawable.nawrs10, holder);
					}
					else if(p.getProperty("nato").equals("nawrs11")){
						loadImage(R.drawable.nawrs11, holder);
					}
					else if(p.getProperty("nato").equals("nawrs12")){
						loadImage(R.drawable.nawrs12, holder);
					}
					else if(p.getProperty("nato").equals("nawrs13")){
						loadImage(R.drawable.nawrs13, holder);
					}
					else if(p.getProperty("nato").equals("nawrs14")){
						loadImage(R.drawable.nawrs14, holder);
					}
					else if(p.getProperty("nato").equals("nawrs15")){
						loadImage(R.drawable.nawrs15, holder);
					}
					else if(p.getProperty("nato").equals("nawrs16")){
						loadImage(R.drawable.nawrs16, holder);
					}
					else if(p.getProperty("nato").equals("nawrs17")){
						loadImage(R.drawable.nawrs17, holder);
					}
					else if(p.getProperty("nato").equals("nawrs18")){
						loadImage(R.drawable.nawrs18, holder);
					}
					else if(p.getProperty("nato").equals("nawrs19")){
						loadImage(R.drawable.nawrs19, holder);
					}
					else if(p.getProperty("nato").equals("nawrs20")){
						loadImage(R.drawable.nawrs20, holder);
					}
					else if(p.getProperty("nato").equals("nawrs21")){
						loadImage(R.drawable.nawrs21, holder);
					}
					else if(p.getProperty("nato").equals("nawrs22")){
						loadImage(R.drawable.nawrs22, holder);
					}
					else if(p.getProperty("nato").equals("nawrs23")){
						loadImage(R.drawable.nawrs23, holder);
					}
					else if(p.getProperty("nato").equals("nawrs24")){
						loadImage(R.drawable.nawrs24, holder);
					}
					else if(p.getProperty("nato").equals("nawrs25")){
						loadImage(R.drawable.nawrs25, holder);
					}
					else{
					String clientName = service.getCapsNode(account, jid);
					ClientIconHelper.setClientIcon(activity,
								holder.clientIcon, clientName);
					holder.badgeView.setVisibility(View.GONE);
					}			
				}
				else{
				String clientName = service.getCapsNode(account, jid);
					ClientIconHelper.setClientIcon(activity,
								holder.clientIcon, clientName);
					holder.badgeView.setVisibility(View.GONE);
				}
				// The block icon follows isListed, a substring match of the nickname against chat
				// history entry names.
				if(isListed(name)) {
					holder.blockIcon.setVisibility(View.VISIBLE);
				} else {
					holder.blockIcon.setVisibility(View.GONE);
				}
				
				// The unread count comes from the account store entry for the full room JID and is
				// shown only when it is above zero.
				org.nornevo.chatlist2.Contact chatInfo = AppRegistry.accountStore.find(jid);
				if(chatInfo != null && chatInfo.unreadCount > 0) {
					holder.counterView.setVisibility(View.VISIBLE);
					holder.counterView.setText(""+chatInfo.unreadCount);
				} else {
					holder.counterView.setVisibility(View.GONE);
				}
				holder.statusView.setText(statusText(p));
				// The status icon is updated only when the service has an avatar cache.
				if(avatarCache != null) {
					holder.statusIcon.setImageBitmap(avatarCache.getStatusIcon(p));
					holder.statusIcon.setVisibility(View.VISIBLE);
				}
				// When LoadAvatar is off the avatar is hidden; when it is on, a reused row shows it again.
				boolean loadAvatar = preferences.getBoolean("LoadAvatar", true);
		        if(loadAvatar){
				holder.avatarView.setVisibility(View.VISIBLE);
				// The avatar key uses the same "/"-to-"%" form of the room JID that loadOccupants
				// uses for cached image files.
				AvatarLoader.loadContactAvatar(activity,
						jid.replaceAll("/", "%"), 
						holder.avatarView);
				}
				else{
					holder.avatarView.setVisibility(View.GONE);
				}
				// Tapping the avatar opens the profile page with the occupant's full room JID as
				// the "jid" extra, separate from the row's own click handlers.
				holder.avatarView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						Intent i = new Intent(activity, PageProfailShow.class);
						i.putExtra("jid", jid);
						activity.startActivity(i);
					}
				});
				// The row itself opens the admin menu for the occupant's nickname; a long press offers kick (by
				// nickname) and ban (by the occupant's real JID).
				final MultiUserChat muc = service.getMultiUserChats(account).get(roomJid);
				rowView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						new AffiliateMenuListener(activity, muc, name).showAffiliateMenu();
					}
				});
				rowView.setOnLongClickListener(new View.OnLongClickListener(){
					@Override
					public boolean onLongClick(View v){
						CharSequence[] actions = {activity.getString(R.string.kick), activity.getString(R.string.ban)};
						new android.app.AlertDialog.Builder(activity).setItems(actions, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								// The occupant is looked up only once an action is picked. Kick
								// needs just the nickname. Ban runs only when the room exposes the
								// occupant's real JID, which is reduced to its bare form.
								Occupant occupant = muc.getOccupant(jid);
								if(which == 0)
									RoomDialogs.showKickDialog(activity, muc, name);
								else if(occupant != null && occupant.getJid() != null)
									RoomDialogs.showBanDialog(activity, muc, StringUtils.parseBareAddress(occupant.getJid()));
							}
						}).show();
						// Returning true consumes the long press, so the plain click handler does
						// not also fire.
						return true;
					}
				});
				
			}
			else
				return null;
		return rowView;
	}
}
