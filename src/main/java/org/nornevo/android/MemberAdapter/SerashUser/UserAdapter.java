/*
 * Backs the search results list. Each SearchUser becomes a row showing its jid without the server
 * domain, plus nickname, country, birthday and organization, with a chat button and an add button.
 * Rows reuse their views through a ViewHolder kept as the view's tag. Chat opens
 * ActivityChatDetails with the jid. Add runs on MelodyService's executor and checks the account's
 * roster and the app's contact list. If the jid is in neither, it sends a roster update, adds a
 * placeholder Contact, dispatches CONTACT_UPDATED and shows a "request sent" notice; otherwise it
 * shows an "already added" notice.
 */
package org.nornevo.android.MemberAdapter.SerashUser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import common.toast.ui.widget.overlay.OverlayToast;
import common.toast.ui.widget.overlay.ToastStyle;

import java.util.List;

import config.ServerConfig;

import org.nornevo.R;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.talk.MeloDyTalkApp;
import org.nornevo.contacts.Contact;

import org.jivesoftware.smack.RosterEntry;

public class UserAdapter extends ArrayAdapter<SearchUser> {

    /**
     * The context this adapter was built with, for its rows' animations, intents and notices.
     */
    Context context;
    /**
     * Written by the add task. It is shared by all rows, so each add press overwrites it with the
     * latest lookup.
     */
    private RosterEntry rosterEntry = null;
    /**
     * Holds the last notice created by any add press.
     */
    private OverlayToast notifier;

    @SuppressLint("ResourceType")
    public UserAdapter(Context context) {
        // A view id is passed where ArrayAdapter takes a resource id. The lint suppression covers
        // this, and getView builds every row itself without calling ArrayAdapter's own view code.
        super(context, R.id.name);
        this.context = context;
        // This sets the static service used by every adapter's click handlers.
        melodyService = MelodyService.getInstance();
    }


    /**
     * items must be non-null. Clearing first means the adapter ends up holding exactly the given
     * list, in order.
     */
    public void replaceItems(List<SearchUser> items)
    {
        this.clear();
        for (int i=0; i< items.size();i++)
        {
            this.add(items.get(i));
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ViewHolder holder;
        final SearchUser user = getItem(position);

        // A fresh row is inflated and its child views are looked up once; the holder is stored as
        // the tag for later reuse.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.search_friends_item, null);
            holder = new ViewHolder();
            holder.chatButton = ((ImageView) v.findViewById(R.id.search_friends_chat));
            holder.nameView = ((TextView) v.findViewById(R.id.search_friends_displayname));
            holder.jidView = ((TextView) v.findViewById(R.id.search_friends_jid));
            holder.addButton = ((ImageView)v.findViewById(R.id.search_friends_add));
            holder.countryView = ((TextView)v.findViewById(R.id.search_friends_country_tv));
            holder.genderView = ((TextView)v.findViewById(R.id.search_friends_gender_tv));
            holder.ageView = ((TextView)v.findViewById(R.id.search_friends_age_tv));
            v.setTag(holder);
        }
        else
        {
            // A recycled row brings its holder, so findViewById is skipped.
            holder = (ViewHolder) v.getTag();
        }

        // The argument to replaceAll is a regular expression, so dots in the domain match any
        // character. For example, "ann@" + domain is shown as "ann".
        holder.jidView.setText(user.jid.replaceAll("@" + ServerConfig.domain, ""));
        holder.nameView.setText(user.nickname);
        holder.countryView.setText(user.country);
        holder.ageView.setText(user.birthday);
        holder.genderView.setText(user.organization);

        // The animations are loaded again on every bind and shared by both buttons of this row.
        final Animation zoomIn = AnimationUtils.loadAnimation(context,
                R.anim.zoomin);
        final Animation zoomOut = AnimationUtils.loadAnimation(context,
                R.anim.zoomout);
        // Listeners are set again on each bind, and each captures the final user. This keeps a
        // recycled row's buttons acting on its current position.
        holder.chatButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                holder.chatButton.startAnimation(zoomIn);
                holder.chatButton.startAnimation(zoomOut);
                Intent intent;
                intent = new Intent(context, ActivityChatDetails.class);
                intent.putExtra("jid", user.jid);
                context.startActivity(intent);
            }
        });

        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.addButton.startAnimation(zoomIn);
                holder.addButton.startAnimation(zoomOut);
                // Nothing happens for an empty jid or while the service is not connected.
                if (user.jid.length() > 0) {
                    if (melodyService.isConnected()) {
                        final String jid = user.jid;
                        if (jid != null) {
                            // The roster lookup, contact updates and notice all run inside this
                            // runnable on the service's executor, not in the click handler.
                            melodyService.execute(new Runnable() {
                                public void run() {
                                    rosterEntry = melodyService.getRoster(MelodyService.currentAccount).getEntry(jid);
                                    // Red is used for the already-added notices; only the
                                    // new-request branch switches it to dark gray.
                                    int color = Color.RED;
                                    OverlayToast notice = null;

                                    if (rosterEntry == null) {

                                        Contact contact = AppRegistry.contactList
                                                .getContact(jid);
                                        if (contact == null) {

                                            // The jid is not in the roster or the contact list, so
                                            // a roster update is sent for it with two empty
                                            // strings. A local contact is then made with the jid
                                            // as its nickname and subscription "none".
                                            melodyService.updateRosterEntry(MelodyService.currentAccount, jid, "", "");

                                            contact = new Contact();
                                            contact.jid = jid;
                                            contact.nickname = jid;
                                            contact.subscription = "none";
                                            contact.presenceCode = 6;
                                            contact.statusText = MeloDyTalkApp
                                                    .getStringById(R.string.Newaddition);
                                            AppRegistry.contactList.addContact(contact);

                                            Bundle bundle = new Bundle();
                                            bundle.putString("jid", jid);

                                            // Other parts of the app learn about the new contact
                                            // through this event, whose bundle carries the jid.
                                            AppRegistry.eventDispatcher.dispatch(
                                                    2,
                                                    "CONTACT_UPDATED", bundle, null);

                                            notifier = OverlayToast.create(context, new ToastStyle(), ToastStyle.TYPE_STANDARD);
                                            notice = notifier;
                                            notice.setText(
                                                    MeloDyTalkApp.getStringById(R.string.requestsent));
                                            notice.setDuration(2000);
                                            color = Color.DKGRAY;

                                        } else {

                                            // The contact is already in the app's list but not in
                                            // the roster, and it gets the same notice as a roster
                                            // entry.
                                            notifier = OverlayToast.create(context, new ToastStyle(), ToastStyle.TYPE_STANDARD);
                                            notice = notifier;
                                            notice.setText(
                                                    MeloDyTalkApp
                                                            .getStringById(R.string.Thepersonyouhavepreviouslyadded));
                                            notice.setDuration(2000);

                                        }
                                    } else {
                                        // Contact is already in the roster.
                                        notifier = OverlayToast.create(context, new ToastStyle(), ToastStyle.TYPE_STANDARD);
                                        notice = notifier;
                                        notice.setText(
                                                MeloDyTalkApp
                                                        .getStringById(R.string.Thepersonyouhavepreviouslyadded));
                                        notice.setDuration(2000);

                                    }
                                    // Each of the three branches assigns notice, so it is non-null
                                    // here.
                                    notice.setColor(color);
                                    notice.setFrame(ToastStyle.FRAME_STANDARD);
                                    notice.setAnimations(ToastStyle.ANIMATIONS_FLY);
                                    notice.show();
                                }
                            });
                        }
                    }
                }
            }
        });

        return v;
    }

    /**
     * Caches a row's child views so that binding a recycled row needs no lookups.
     */
    static class ViewHolder {
        protected ImageView chatButton;
        protected ImageView addButton;
        protected TextView nameView;
        protected TextView jidView;
        protected TextView countryView;
        protected TextView genderView;
        protected TextView ageView;
    }

    /**
     * Static and shared by all instances; each constructor sets it to MelodyService.getInstance().
     */
    private static MelodyService melodyService;
}
