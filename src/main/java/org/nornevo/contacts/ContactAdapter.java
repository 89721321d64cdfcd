/*
 * Binds a list of Contact entries into RecyclerView cards, with separate layouts of buttons, icons
 * and avatars for invitations, friend requests and roster users. The constructor keeps the given
 * list as the full set and starts a filter pass. ContactFilter builds a new display list from that
 * set on each filter call, and publishResults swaps it in and redraws. onBindViewHolder wires each
 * row: invite and request buttons talk to MelodyService, remove the entry from
 * AppRegistry.contactList and dispatch a contact-update event, while user rows forward taps to
 * registered listeners or open a profile page.
 */
package org.nornevo.contacts;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import config.ServerConfig;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.nornevo.R;
import org.nornevo.android.MemberAdapter.profail.PageProfailShow;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.mymenu.AvatarCropper;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.talk.MeloDyTalkApp;
import org.nornevo.chatui.ClientIconHelper;
import org.nornevo.chatui.Notifications;
import org.nornevo.chatui.StoragePaths;

import org.jivesoftware.smack.packet.Presence;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder>  implements Filterable {
    private ClickListener itemClickListener;
    private LongClickListener itemLongClickListener;
    public static String defaultDomain;
    /**
     * Overwritten with ServerConfig.domain each time a friend-request row is bound.
     */
    public static String domain;
    /**
     * Keyed by adapter position; a true entry marks that row's card as activated when it is bound.
     */
    private SparseBooleanArray selectedItems;
    /**
     * The rows actually shown. It starts as the same list object as allContacts and is replaced by
     * each published filter result.
     */
    private List<Contact> displayedContacts =new ArrayList<>();
    private ContactFilter filter=new ContactFilter();
    /**
     * The unfiltered source list; filtering reads it into a new list and does not change it.
     */
    private List<Contact> allContacts=new ArrayList<>();
    private Activity activity;
    private MenuActionListener menuListener;
    /**
     * Static, so it is shared by all adapters; the constructor and every bind reload it from
     * MelodyService.getInstance().
     */
    private static MelodyService service;
    /**
     * LoadAvatar is read on each user bind and hideOffline on each filter pass, so a changed
     * setting applies at the next bind or filter.
     */
    private SharedPreferences preferences;
    /**
     * Caches the card's child views, looked up once per holder. Holders are reused across entry
     * types, so each bind branch sets button and icon visibility itself.
     */
    public  class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView statusView;
        public ImageView iconView;
        public ImageView avatarView;
        public CardView cardView;
        public ImageView bothIcon;
        public ImageView capsIcon;
        public ImageView moreButton;
        public android.widget.Button addButton,deleteButton;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.namep);
            statusView = (TextView) itemView.findViewById(R.id.statusp);
            iconView = (ImageView) itemView.findViewById(R.id.statusicon);
            avatarView= (ImageView) itemView.findViewById(R.id.contactlist_picp);
            cardView= (CardView) itemView.findViewById(R.id.lyt_parent);
            bothIcon= (ImageView) itemView.findViewById(R.id.buth);
            capsIcon= (ImageView) itemView.findViewById(R.id.caps);
            moreButton=(ImageView) itemView.findViewById(R.id.more);
            addButton=(android.widget.Button) itemView.findViewById(R.id.addfrind);
            deleteButton=(android.widget.Button) itemView.findViewById(R.id.delfrind);





        }
    }

    /**
     * The list passed in is kept by reference, not copied, so later changes to it show up at the
     * next filter pass. The filter call runs asynchronously; until its result is published,
     * displayedContacts is the full list, rooms included.
     */
    public ContactAdapter(Activity activity, List<Contact> contacts) {
        this.service = MelodyService.getInstance();
        this.activity = activity;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        this.allContacts = contacts;
        this.displayedContacts = contacts;
        selectedItems = new SparseBooleanArray();
        getFilter().filter("");
    }

    public Filter getFilter() {
        return filter;
    }
    /**
     * Pops up the friends menu anchored at view and hands the chosen item id, with the view and
     * contact, to menuListener, so setMenuListener must have been called before an item is picked.
     * Returning true marks the click as handled.
     */
    private void showContextMenu(final View view, final Contact contact)
    {

        PopupMenu popup = new PopupMenu(activity, view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public  boolean onMenuItemClick(MenuItem item)
            {
                menuListener.onMenuItemAction(view, contact, item.getItemId());
                return true;
            }
        });
        popup.inflate(R.menu.menu_friends_popup);
        popup.show();
    }

    @Override
    public int getItemCount() {
        // A null display list reports zero rows instead of throwing.
        try {
            return displayedContacts.size();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Set the listener for this Adapter
     * @param listener ClickListener that was passed in
     */
    public void setClickListener(ClickListener listener) {
        itemClickListener = listener;
    }

    public void setMenuListener(MenuActionListener listener) {
        menuListener = listener;
    }
   @Override
    public void onBindViewHolder(final ContactViewHolder holder, final int position) {
        service = MelodyService.getInstance();
        final Contact contact = displayedContacts.get(position);
        // A null entry returns before any view is touched.
        if (contact == null) {
            return;
        }

        // Invitation row: no overflow menu, client icon or subscription icon, and two buttons to
        // accept or reject.
        if (contact.type.equals(Contact.ContactType.invite)) {
            holder.moreButton.setVisibility(View.GONE);
            holder.nameView.setText(contact.jid);
            // A fixed label is appended after the invite's status text.
            holder.statusView.setText(contact.statusText + "دعوة من:");
            holder.capsIcon.setVisibility(View.GONE);
            holder.bothIcon.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.VISIBLE);
            holder.addButton.setText(R.string.join_a);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.addButton.setOnClickListener(new android.view.View.OnClickListener() {
                // The current account is split at '@'; accountParts[0] is the local part, used as the nickname
                // when joining the room.
                public void onClick(View ve) {String[] accountParts = MelodyService.currentAccount.split("\\@");
                                // The room address is the invite's jid plus a fixed conference
                                // host. After joining, the invite notification is cleared, the
                                // entry is removed from the shared contact list, and event 266 is
                                // dispatched as CONTACT_UPDATED with the jid.
                                service.joinRoom(MelodyService.currentAccount, contact.jid + "@conference.chatserver.example", accountParts[0], "");
                                Notifications.cancelInviteNotification();
                                if (contact != null) {AppRegistry.contactList.removeContact(contact);}
                                Bundle args = new Bundle();
                                args.putString("jid", contact.jid);
                                AppRegistry.eventDispatcher.dispatch(266, "CONTACT_UPDATED", args, null);

                }});
              // Rejecting does the same cleanup as accepting but sends nothing to the server.
              holder.deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View ve) {
                    if (contact != null) {AppRegistry.contactList.removeContact(contact);}
                    Notifications.cancelInviteNotification();
                    Bundle args = new Bundle();
                    args.putString("jid", contact.jid);
                    AppRegistry.eventDispatcher.dispatch(266, "CONTACT_UPDATED", args, null);

                }});
            // The cached avatar's file name is the jid with each '/' turned into '%', e.g. jid a/b
            // maps to imageCacheDir/a%b. Every avatar here is resized to 100 by 100 and cropped by
            // AvatarCropper.
            File avatarFile = new File(StoragePaths.imageCacheDir + "/" + contact.jid.replace("/", "%"));
            if (avatarFile.exists()) {
                RequestCreator creator = Picasso.with(activity).load(avatarFile);
                creator.resize(100, 100);
                 creator.transform(new AvatarCropper());
                creator.into(holder.avatarView);
            } else {
                // Without a cached image, a group placeholder is shown and the presence icon is
                // set to offline.
                RequestCreator creator = Picasso.with(activity).load(R.drawable.avatar_group);
                creator.resize(100, 100);
                creator.transform(new AvatarCropper());
                creator.into(holder.avatarView);
                creator = Picasso.with(activity).load(R.drawable.presence_offline);
                  creator.transform(new AvatarCropper());
                creator.into(holder.iconView);


            }

        } else if (contact.type.equals(Contact.ContactType.adfrind)) {
            // Friend-request row: shows the requester's name with a pending icon, plus accept and
            // decline buttons.
            holder.moreButton.setVisibility(View.GONE);
            // Only the exact suffix '@' plus ServerConfig.domain is removed; e.g. with domain d,
            // user1@d shows as user1, while an address on another server is shown whole.
            holder.nameView.setText(contact.jid.replace("@" + ServerConfig.domain, ""));
            holder.statusView.setText(contact.statusText);
            holder.capsIcon.setVisibility(View.GONE);
            holder.bothIcon.setVisibility(View.VISIBLE);
            holder.bothIcon.setImageResource(R.drawable.ic_send_cancel_dnd);
            holder.addButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.addButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View ve) {
                    String response = "<presence to='" + contact.jid + "' type='subscribe'/>";
                    response += "<presence to='" + contact.jid + "' type='subscribed'/>";
                    // Each Presence gets its final type from setType, which replaces the type
                    // passed to the constructor, so this packet ends up as subscribe and the next
                    // as subscribed.
                    Presence subscribe = new Presence(Presence.Type.subscribed);
                    subscribe.setTo(contact.jid);
                    subscribe.setType(Presence.Type.subscribe);
                    Presence subscribed = new Presence(Presence.Type.subscribed);
                    subscribed.setTo(contact.jid);
                    subscribed.setType(Presence.Type.subscribed);
                    // Only with a live connection is the request removed, both packets sent
                    // (subscribed first, then subscribe) and the notification cleared. Offline,
                    // the row stays, but the update event below is still dispatched.
                    if (service.isConnected()) {
                        AppRegistry.contactList.removeContact(contact); // old request will be removed
                        service.sendPacket(MelodyService.currentAccount, subscribed);
                        service.sendPacket(MelodyService.currentAccount, subscribe);
                        Notifications.cancelFriendRequestNotification();
                    }
                    Bundle args = new Bundle();
                    AppRegistry.eventDispatcher.dispatch(266, "CONTACT_UPDATED", args, null);}});
            holder.deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View ve) {
                        // Declining sends unsubscribed only when connected, yet removes the entry
                        // and clears the notification in every case, unlike accepting.
                        Presence unsubscribed = new Presence(Presence.Type.subscribed);
                        unsubscribed.setType(Presence.Type.unsubscribed);
                        unsubscribed.setTo(contact.jid);
                        if (service.isConnected()) {
                            service.sendPacket(MelodyService.currentAccount, unsubscribed);
                        }
                        AppRegistry.contactList.removeContact(contact); // old request will be removed
                        Notifications.cancelFriendRequestNotification();
                        Bundle args = new Bundle();
                        AppRegistry.eventDispatcher.dispatch(266, "CONTACT_UPDATED", args, null);

                }});



            domain = ServerConfig.domain;
            Notifications.awaitSession();
            // The avatar comes from the entry's attachmentPath; when no file exists there, a
            // generic contact-card image is used. The presence icon for requests is always the
            // offline one.
            File avatarFile = new File(contact.attachmentPath);
            if (avatarFile.exists()) {
                RequestCreator creator = Picasso.with(activity).load(avatarFile);
                creator.resize(100, 100);
                 creator.transform(new AvatarCropper());
              creator.into(holder.avatarView);
            } else {
                RequestCreator creator = Picasso.with(activity).load(R.drawable.attach_contact);
                creator.resize(100, 100);
                 creator.transform(new AvatarCropper());
                creator.into(holder.avatarView);
            }
            RequestCreator creator = Picasso.with(activity).load(R.drawable.presence_offline);
          creator.resize(100, 100);
             creator.transform(new AvatarCropper());
            creator.into(holder.iconView);


        } else if (contact.type.equals(Contact.ContactType.user)) {
            // Roster user row: the overflow menu is shown and the accept and decline buttons are
            // hidden, since the holder may have last shown a request or invite.
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.addButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);

            String name = contact.nickname;
            String status = "";
            // The display name falls back to the jid when the nickname is empty, then drops the
            // '@' plus server-domain suffix.
            if (name.length() < 1) {name = contact.jid;}
            name = name.replace("@" + ServerConfig.domain, "");holder.nameView.setText(name);
            // Maps presenceCode to an icon and a default label: 1 online, 2 not available, 3 away,
            // 4 available (chat icon), 5 do not disturb, 6 offline. Any other code leaves the icon
            // unchanged and the label empty.
            try { switch (contact.presenceCode) {
                    case 5:
                        holder.iconView.setImageResource(R.drawable.presence_busy);
                        status = MeloDyTalkApp.getStringById(R.string.do_not_disturb);
                        break;
                    case 3:
                        holder.iconView.setImageResource(R.drawable.presence_away);
                        status = MeloDyTalkApp.getStringById(R.string.away);
                        break;
                    case 4:
                        holder.iconView.setImageResource(R.drawable.ic_status_chat_18dp);
                        status = MeloDyTalkApp.getStringById(R.string.Available);
                        break;
                    case 1:
                        holder.iconView.setImageResource(R.drawable.presence_online);
                        status = MeloDyTalkApp.getStringById(R.string.online);
                        break;
                    case 2:
                        holder.iconView.setImageResource(R.drawable.ic_status_xa_18dp);
                        status = MeloDyTalkApp.getStringById(R.string.not_available);
                        break;
                    case 6:
                        holder.iconView.setImageResource(R.drawable.presence_offline);
                        status = MeloDyTalkApp.getStringById(R.string.ofline);
                        break;
                }
            } catch (NullPointerException e) {e.printStackTrace();}
            // A custom status text wins over the presence label; e.g. code 3 with an empty
            // statusText shows the away label, while statusText "busy" shows "busy".
            holder.statusView.setText(contact.statusText.length() == 0 ? status : contact.statusText);
            holder.bothIcon.setVisibility(View.VISIBLE);
            // A mutual subscription, or a jid containing the current account, gets the both-ways
            // icon. contains is a substring test, so "both" inside a longer value also matches.
            if ((contact.subscription.contains("both")) || (contact.jid.contains(MelodyService.currentAccount))) {holder.bothIcon.setImageResource(R.drawable.ic_buth);} else {
                // A "from" subscription (they see our presence, we do not see theirs).
                if ((contact.subscription.contains("from"))) {  holder.bothIcon.setImageResource(R.drawable.ic_send_cancel_away);} else {holder.bothIcon.setImageResource(R.drawable.ic_send_cancel_dnd);}
            }

            // When avatars are turned off the view is hidden; when they are on, a recycled holder
            // shows it again.
            if (preferences.getBoolean("LoadAvatar",true)) {
            holder.avatarView.setVisibility(View.VISIBLE);
            // The server's own domain jid and one fixed service address get the app icon instead
            // of a cached avatar.
            if ((contact.jid.equals(ServerConfig.domain)) || (contact.jid.contains("info@service.example"))) {
                RequestCreator creator = Picasso.with(activity).load(R.drawable.ic_launcher2);
                creator.resize(100, 100);
            creator.transform(new AvatarCropper());
             creator.into(holder.avatarView);
            } else {
                // Uses the same cache naming as invites; without a cached file, the default
                // contact avatar is shown.
                File avatarFile = new File(StoragePaths.imageCacheDir + "/" + contact.jid.replace("/", "%"));
                if (avatarFile.exists()) {
                    RequestCreator creator = Picasso.with(activity).load(avatarFile);
                    creator.resize(100, 100);
                 creator.transform(new AvatarCropper());
                     creator.into(holder.avatarView);
                } else {
                    RequestCreator creator = Picasso.with(activity).load(R.drawable.avatar_contact);
                   creator.resize(100, 100);
                 creator.transform(new AvatarCropper());
                  creator.into(holder.avatarView);
                }
            }
			} else {holder.avatarView.setVisibility(View.GONE);}
            // position is the one captured at bind time and is passed unchanged to the listener;
            // with no listener set, a tap does nothing.
            holder.cardView.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {if (itemClickListener != null) {itemClickListener.onItemClick(v, contact, position);}}
            });
            // Returning false leaves the long press unconsumed, so the view's click handling still
            // runs when the press is released.
            holder.cardView.setOnLongClickListener(new android.view.View.OnLongClickListener() {
                public boolean onLongClick(View v) {if (itemLongClickListener != null) {itemLongClickListener.onItemLongClick(v, contact, position);}
                    return false;
                }
            });
            // Activation is looked up by adapter position, so it follows the row slot, not the
            // contact, when the filter changes the list.
            holder.cardView.setActivated(selectedItems.get(position, false));
            // The overflow button opens the friends popup for this contact.
            holder.moreButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    showContextMenu(v, contact);
                }
            });
            // Tapping the avatar opens the profile page, passing this jid as the "jid" extra.
            holder.avatarView.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(activity, PageProfailShow.class);
                    intent.putExtra("jid", contact.jid); activity.startActivity(intent);
                }
            });
            // The client icon is chosen from the entry's caps string.
            ClientIconHelper.setClientIcon(activity, holder.capsIcon, contact.caps);
        }
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, because RecyclerView attaches the item view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.xcv, parent, false);
        return new ContactViewHolder(itemView);
    }
    /**
     * Receives a tap on a user row's card, with the contact and its bind-time position.
     */
    public interface ClickListener {
        public void onItemClick(View view, Contact contact, int position);
    }
    public interface LongClickListener {
        public void onItemLongClick(View view, Contact contact, int position);
    }
    /**
     * Receives the chosen popup item id for the contact whose overflow button was pressed.
     */
    public interface MenuActionListener {
        public void onMenuItemAction(View view, Contact contact, int action);
    }
    /**
     * performFiltering runs off the UI thread, reading allContacts and the hideOffline preference;
     * publishResults runs on the UI thread and swaps the result in.
     */
    private class ContactFilter extends Filter {
        protected android.widget.Filter.FilterResults performFiltering(CharSequence constraint) {
            // The match below ignores case.
            String query = constraint.toString().toLowerCase();
            android.widget.Filter.FilterResults results = new android.widget.Filter.FilterResults();
            // The result is a new list in the same order as allContacts, so the source list is not
            // modified.
            List<Contact> entries =allContacts;
            final int count = entries.size();
            final List<Contact> newValues = new ArrayList<Contact>(count);
            boolean hideOfflineContacts = preferences.getBoolean("hideOffline", false);
            for (int i = 0; i < count; i++) {
                // With a query, an entry matches if its nickname contains it, or if its jid
                // contains it and the entry is not a room or chatroom. Presence and hideOffline
                // are ignored here, e.g. query "ab" keeps an offline user whose jid is abc@x.
                if (constraint.length() > 0) {
                    if (entries.get(i).nickname.toLowerCase().contains(query) || (
                            entries.get(i).jid.toLowerCase().contains(query) &&
                                    entries.get(i).type != Contact.ContactType.room &&
                                    entries.get(i).type != Contact.ContactType.chatroom)
                            ) {

                        newValues.add(entries.get(i));
                    }
                } else {
                    // With no query, rooms and chatrooms are always dropped, and when hideOffline
                    // is on, entries with presenceCode 6 are dropped as well.
                    if (hideOfflineContacts) {
 if (entries.get(i).presenceCode == 6 || entries.get(i).type == Contact.ContactType.room || entries.get(i).type == Contact.ContactType.chatroom) //hide
                        {
                            // continue
                        } else {
                            newValues.add(entries.get(i));
                        }
                    } else if (entries.get(i).type == Contact.ContactType.room || entries.get(i).type == Contact.ContactType.chatroom) // hide
                    {
                        // continue
                    } else {
                        newValues.add(entries.get(i));
                    }
                }
            }
            results.values = newValues;
            results.count = newValues.size();
            return results;
        }

        /**
         * Replaces the display list with the filtered one and redraws every row; the cast matches
         * the list performFiltering stores.
         */
        protected void publishResults(CharSequence constraint, android.widget.Filter.FilterResults results) {
            displayedContacts=(List<Contact>) results.values;
            notifyDataSetChanged();
        }
    }


}
