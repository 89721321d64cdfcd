package org.nornevo.android.room;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Collection;

import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Lists one affiliation list of a room (owners, outcasts or members): nickname or JID on the first
 * line, JID and affiliation on the second. Tapping a row that has a nickname opens the
 * AffiliateMenuListener menu for that occupant.
 */
public class AffiliateAdapter extends ArrayAdapter<Affiliate> {
    private final MultiUserChat chat;

    public AffiliateAdapter(Context context, MultiUserChat chat) {
        super(context, android.R.layout.simple_list_item_2);
        this.chat = chat;
    }

    /**
     * Replaces the rows with the given affiliates.
     */
    public void setAffiliates(Collection<Affiliate> affiliates) {
        // Suppresses a refresh for clear and again for addAll. notifyDataSetChanged sends the
        // single refresh and turns notify-on-change back on.
        setNotifyOnChange(false);
        clear();
        addAll(affiliates);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        final Affiliate affiliate = getItem(position);
        // A row without a nickname shows its JID twice, and tapping it does nothing.
        String nick = affiliate.getNick();
        ((TextView) row.findViewById(android.R.id.text1)).setText(nick != null ? nick : affiliate.getJid());
        ((TextView) row.findViewById(android.R.id.text2)).setText(affiliate.getJid() + " (" + affiliate.getAffiliation() + ")");
        // Rows are recycled, so the listener is set again on every bind to point at this row's
        // affiliate.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu needs the room, the occupant's nickname and an Activity context.
                // Without any of them the tap is ignored.
                if (chat != null && affiliate.getNick() != null && getContext() instanceof Activity) {
                    new AffiliateMenuListener((Activity) getContext(), chat, affiliate.getNick()).showAffiliateMenu();
                }
            }
        });
        return row;
    }
}
