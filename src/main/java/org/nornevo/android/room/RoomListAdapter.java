/*
 * Builds the grouped room list for an Android list view. loadRooms asks the XMPP server for the
 * items of one fixed conference service and parses each item into a RoomItem. It keeps the rooms
 * whose local part contains the filter text and sorts each into a bucket by which fixed text its
 * status contains. Each non-empty bucket becomes a header row with its room count and summed
 * occupants, followed by its rooms unless the header's label is in the service's expanded-groups
 * collection. getView binds header and room rows to two layouts, and tapping a header's state icon
 * toggles its label and reloads everything. Static fields share the context, the service, the
 * pending-image and hidden-room tables, and the marker that seeds the group labels once per
 * service instance.
 */
package org.nornevo.android.room;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.github.ybq.android.spinkit.sprite.Sprite;
import com.github.ybq.android.spinkit.style.ThreeBounce;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.nornevo.R;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.mymenu.AvatarCropper;
import org.nornevo.chatui.StoragePaths;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverItems;

/**
 * Header rows (isGroup) and room rows live together in the ArrayAdapter's own list through add,
 * and positions count both kinds. The rooms field holds only the filtered rooms of the last load,
 * before they are split into groups.
 */
public class RoomListAdapter extends ArrayAdapter<RoomItem> {
    private Activity activity;
    /**
     * Room keys for which a LoadImageTask has been queued; this class only puts an empty string as
     * the value, so only the key matters. Being static, the table is shared by every adapter
     * instance and outlives a single load.
     */
    public static Hashtable<String, String> pendingImages = new Hashtable();
    /**
     * Public and shared across adapters; the only thing this class does with it is remove a room's
     * key when that room's icon is tapped.
     */
    public static Hashtable<String, String> hiddenRooms = new Hashtable();
    /**
     * The constructor replaces this with the caller's list, so every load clears and refills the
     * caller's list object as well.
     */
    List<RoomItem> rooms = new ArrayList();
    /**
     * Overwritten by every construction, so LoadImageTask and ImageLoadRunnable, which read it
     * statically, use the context of the most recently built adapter.
     */
    static Context context;
    /**
     * Set from MelodyService.getInstance() on each construction; the header click listener in
     * getView reads it to toggle group labels.
     */
    private static MelodyService service;
    /**
     * Replaced on every load with the manager for the current account's connection, so it always
     * matches the connection used for the last query.
     */
    ServiceDiscoveryManager discoveryManager;
    /**
     * Always stored in lowercase by setFilter; the empty string matches every room, because any
     * string contains it.
     */
    private String filterText="";
    /**
     * Remembers which service instance already had the group labels added. The != test compares
     * identity, so a different service instance is seeded again even if it is equal to the old
     * one.
     */
    private static Object labelled;

    /**
     * Passes R.id.name where ArrayAdapter expects a layout resource, which is why the
     * resource-type lint check is suppressed; getView inflates its own layouts, so that id is not
     * used for room or header rows. Construction ends with refresh(), so building an adapter runs
     * the server query and fills the rows before it returns.
     */
    @SuppressLint("ResourceType")
    public RoomListAdapter(Context context, List<RoomItem> rooms, Activity activity){
        super(context,R.id.name);
        this.activity = activity;
        RoomListAdapter.context = context;
        service = MelodyService.getInstance();
        // The list is kept by reference, not copied, so loadRooms' clear and add calls change the
        // caller's list too.
        this.rooms = rooms;
        if (labelled != service) { // the labels go in once per service, so a reload keeps the groups the user opened
        labelled = service;
        // A label placed in this collection makes loadRooms show only that group's header and
        // leave its members out. Twenty-one labels are added here. The label carried by the
        // mixedtitles header is not among them, so that group starts with its members listed,
        // while every other group starts with its members hidden.
        service.getExpandedGroups().add("\u0633\u0640\u0640\u0648\u0631\u064a\u0627");
        service.getExpandedGroups().add("\u0645\u062e\u062a\u0644\u0640\u0640\u0637");
        service.getExpandedGroups().add("\u0645\u0635\u0640\u0640\u0631");
        service.getExpandedGroups().add("\u0627\u0644\u0639\u0640\u0640\u0631\u0627\u0642");
        service.getExpandedGroups().add("\u0644\u0628\u0640\u0640\u0646\u0640\u0627\u0646");
        service.getExpandedGroups().add("\u0627\u0644\u0623\u0631\u062f\u0646");
        service.getExpandedGroups().add("\u0627\u0644\u0633\u0639\u0640\u0640\u0648\u062f\u064a\u0640\u0629");
        service.getExpandedGroups().add("\u0627\u0644\u0643\u0640\u0640\u0648\u064a\u0640\u062a");
        service.getExpandedGroups().add("\u0627\u0644\u0623\u0645\u0640\u0640\u0627\u0631\u0627\u062a");
        service.getExpandedGroups().add("\u0639\u0645\u0640\u0640\u0640\u0627\u0646");
        service.getExpandedGroups().add("\u0627\u0644\u064a\u0640\u0640\u0645\u0646");
        service.getExpandedGroups().add("\u0641\u0644\u0633\u0637\u0640\u0640\u064a\u0646");
        service.getExpandedGroups().add("\u0627\u0644\u0633\u0640\u0640\u0648\u062f\u0627\u0646");
        service.getExpandedGroups().add("\u062a\u0640\u0640\u0648\u0646\u0640\u0640\u0633");
        service.getExpandedGroups().add("\u0627\u0644\u062c\u0640\u0640\u0632\u0627\u0626\u0640\u0640\u0631");
        service.getExpandedGroups().add("\u0644\u064a\u0640\u0640\u0628\u0640\u0640\u064a\u0627");
        service.getExpandedGroups().add("\u0627\u0644\u0645\u063a\u0640\u0640\u0631\u0628");
        service.getExpandedGroups().add("\u0627\u0644\u0645\u0640\u0640\u0627\u0646\u064a\u0640\u0627");
        service.getExpandedGroups().add("\u062a\u0640\u0640\u0631\u0643\u0640\u064a\u0627");
        service.getExpandedGroups().add("\u0643\u0646\u0640\u062f\u0627");
        service.getExpandedGroups().add("\u0623\u0645\u064a\u0640\u0640\u0631\u0643\u0627");
        }
        // Runs the same path as a later reload, so a new adapter shows data only if the account
        // and connection checks in loadRooms pass.
        refresh();
    }

    /**
     * clear() empties the displayed rows before loadRooms queries again. If the account check, the
     * connection check or the query fails, the rows stay empty rather than stale.
     */
    public void refresh(){
        clear();
        loadRooms();
    }

    /**
     * Lowercases the filter and reloads only when it differs from the current one. Null is
     * ignored, and an unchanged filter costs no server query. Example: setFilter("Lob") stores
     * "lob" and reloads, and a following setFilter("lob") does nothing because the lowercased text
     * is equal. Both inner branches store the lowercased text, the empty case simply storing "".
     */
    public void setFilter(String filter){
        if(filter!=null){
        String f = filter.toLowerCase();
            if(!filterText.equals(f)){
                if (f.length()>0){
                    filterText=f;
                    refresh();
                }else{
                    filterText="";
                    refresh();
                }
            }
        }
    }

    /** The occupant count a room's name carries ("Lobby (35)" gives 35); a name without one ("?") adds none. */
    private static int occupants(RoomItem room) {
        // matches needs the whole jid to be digits, so "35" counts 35, while "?", "" or "x" count
        // 0. A digit run too large for an int makes parseInt throw NumberFormatException.
        return room.jid.matches("\\d+") ? Integer.parseInt(room.jid) : 0;
    }

    /**
     * Does a full reload: query, parse, filter, order, bucket, then add header and room rows
     * through ArrayAdapter.add. MelodyService.currentAccount must be non-null, because its length
     * is read directly. The discovery request returns only when the server replies or the request
     * fails, and this method runs both from the constructor and from the header click listener.
     */
    public void loadRooms(){
        String account = MelodyService.currentAccount;
        int i;
        // Twenty-two buckets in all. The classification chain below puts each kept room into
        // exactly one of them, and others takes any room whose status contains none of the match
        // texts.
        List<RoomItem> mixedtitles = new ArrayList();
        List<RoomItem> arabtitles = new ArrayList();
        List<RoomItem> iraqtitles = new ArrayList();
        List<RoomItem> syriatitles = new ArrayList();
        List<RoomItem> lebtitles = new ArrayList();
        List<RoomItem> jtitles = new ArrayList();
        List<RoomItem> satitles = new ArrayList();
        List<RoomItem> kutitles = new ArrayList();
        List<RoomItem> untitles = new ArrayList();
        List<RoomItem> omtitles = new ArrayList();
        List<RoomItem> ytitles = new ArrayList();
        List<RoomItem> ptitles = new ArrayList();
        List<RoomItem> sutitles = new ArrayList();
        List<RoomItem> utitles = new ArrayList();
        List<RoomItem> atitles = new ArrayList();
        List<RoomItem> ltitles = new ArrayList();
        List<RoomItem> mtitles = new ArrayList();
        List<RoomItem> gtitles = new ArrayList();
        List<RoomItem> ttitles = new ArrayList();
        List<RoomItem> catitles = new ArrayList();
        List<RoomItem> catitles2 = new ArrayList();
        List<RoomItem> others = new ArrayList();

        // This local shadows the static field of the same name; both come from
        // MelodyService.getInstance().
        MelodyService service = MelodyService.getInstance();
        // Emptying both the displayed rows and the rooms list first means any early return or
        // caught exception leaves an empty list, never rows from an earlier load.
        clear();
        this.rooms.clear();
        // An account string shorter than two characters skips the whole query, and the list stays
        // empty.
        if (account.length() >= 2){
            XMPPConnection xmppConnection = service.getConnection(account);
            // No connection for the account also leaves the list empty, with no error shown.
            if (xmppConnection != null){
                this.discoveryManager = ServiceDiscoveryManager.getInstanceFor(xmppConnection);
                DiscoverItems discoverItems = new DiscoverItems();
                try {
                    // Asks for the items of the conference service address built here. An
                    // XMPPException skips everything below, and the list stays empty.
                    discoverItems = this.discoveryManager.discoverItems("conference." + "chatserver.example");
                    Iterator items = discoverItems.getItems();
                    // Parsing and grouping share this block. An ArrayIndexOutOfBoundsException
                    // raised while parsing, for example split[0] on an entity ID made only of '@'
                    // characters, which splits into an empty array, ends the load before any row
                    // is added, although rooms may already hold some parsed items.
                    try {
                        while (items.hasNext()){
                            String name;
                            DiscoverItems.Item discoverItem = (DiscoverItems.Item) items.next();
                            // Each discovered item's XML is logged at error level under the tag
                            // shown, once per item on every load.
                            Log.e("StartMuisc", discoverItem.toXML());
                            String entityID = discoverItem.getEntityID();
                            String node = discoverItem.getNode();
                            name = discoverItem.getName();
                            // When there is no usable display name, the entity ID stands in. Its
                            // text is then what gets split on " (" and matched against the group
                            // texts, and jid falls back to "?" unless that text contains " (".
                            if (name == null || name.length() <= 0){
                                name = entityID;
                            }
                        // Example: an entity ID with local part "lobby" and the name "Lobby (35)"
                        // give name "lobby", status "Lobby" and jid "35". Only the second piece of
                        // the " (" split is used, so "A (x) (35)" yields jid "x", which
                        // occupants() counts as 0.
                        String[] split = entityID.split("\\@");
                            String[] nameParts = name.split("\\ \\(");
                            RoomItem roomItem = new RoomItem();
                            // The full entity ID is the key this class uses for the icon cache
                            // file name, the joined-rooms lookup, the radio-marker match and
                            // hiddenRooms.
                            roomItem.key = entityID;
                            // The local part before the first '@' is both the name shown in the
                            // row and the only text the filter is tested against.
                            roomItem.name = split[0];
                            // The status is the display name up to the first " (", and it is this
                            // text the classification chain searches.
                            roomItem.status = nameParts[0];
                            try {
                                // replaceAll strips every ')' from the second piece, so "35)"
                                // becomes "35". A name with no " (" splits into a single piece, so
                                // nameParts[1] throws, and this catch turns it into "?".
                                roomItem.jid = nameParts[1].replaceAll("\\)", "");
                            }catch(ArrayIndexOutOfBoundsException e){
                                e.printStackTrace();
                                roomItem.jid = "?";
                            }
                            roomItem.room = "0"; // a stock disco#items item carries no room points: it counts 0
                            // Filtering happens before sorting and grouping, so rooms that fail it
                            // count toward no header and add nothing to any header's occupant
                            // total.
                            if (roomItem.name.toLowerCase().contains(filterText)) this.rooms.add(roomItem);
                            }
                        // The comparator orders by the room field, which every item parsed above
                        // sets to "0", so all items compare equal. Collections.sort is stable, so
                        // the discovery order stays as it was, and reverse then turns it
                        // backwards. Example: items A, B and C discovered in that order end up as
                        // C, B, A within each group.
                        Collections.sort(this.rooms, new OccupantComparator());
                        Collections.reverse(this.rooms);
                        // Sort each room into a group by the country named in its status
                        int size = this.rooms.size();
                        // The chain tests the status in a fixed order, and the first text it
                        // contains wins, so a status containing two of the texts goes to the
                        // earlier branch. Every match text except the mixedtitles one differs from
                        // the header label its group gets below, so editing a match text does not
                        // change the label, or the reverse.
                        for (i = 0; i < size; i++){
                            if (this.rooms.get(i).status.contains("\u0633\u0648\u0631\u064a\u0627")){
                                syriatitles.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u0627\u0644\u0639\u0631\u0627\u0642")) {
                                iraqtitles.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u0645\u0635\u0631"))  {
                                arabtitles.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u0644\u0628\u0646\u0627\u0646"))  {
                                lebtitles.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u0627\u0644\u0627\u0631\u062f\u0646")) {
                                jtitles.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u0627\u0644\u0633\u0639\u0648\u062f\u064a\u0629")) {
                                satitles.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u0627\u0644\u0643\u0648\u064a\u062a")) {
                                kutitles.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u0627\u0644\u0627\u0645\u0627\u0631\u0627\u062a")){
                                untitles.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u0639\u0645\u0627\u0646")){
                                omtitles.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u0627\u0644\u064a\u0645\u0646")){
                                ytitles.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u0641\u0644\u0633\u0637\u064a\u0646")){
                                ptitles.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u0627\u0644\u0633\u0648\u062f\u0627\u0646")){
                                sutitles.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u062a\u0648\u0646\u0633")){
                                utitles.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u0627\u0644\u062c\u0632\u0627\u0626\u0631")){
                                atitles.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u0644\u064a\u0628\u064a\u0627")){
                                ltitles.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u0627\u0644\u0645\u063a\u0631\u0628")){
                                mtitles.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u0627\u0644\u0645\u0627\u0646\u064a\u0627")){
                                gtitles.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u062a\u0631\u0643\u064a\u0627")){
                                ttitles.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u0643\u0646\u062f\u0627")){
                                catitles.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u0627\u0645\u064a\u0631\u0643\u0627")){
                                catitles2.add(this.rooms.get(i));
                            }else if (this.rooms.get(i).status.contains("\u0645\u062e\u062a\u0644\u0637")){
                                mixedtitles.add(this.rooms.get(i));
                            }else{
                                others.add(this.rooms.get(i));
                            }
                        }
                        // A bucket with no rooms gets no header at all, so getView and the
                        // expanded-groups collection only ever see labels of non-empty groups.
                        int size2 = mixedtitles.size();
                        int size3 = arabtitles.size();
                        int size4 = iraqtitles.size();
                        int size5 = syriatitles.size();
                        int size6 = others.size();
                        int size7 = lebtitles.size();
                        int size8 = jtitles.size();
                        int size9 = satitles.size();
                        int size10 = kutitles.size();
                        int size11 = untitles.size();
                        int size12 = omtitles.size();
                        int size13 = ytitles.size();
                        int size14 = ptitles.size();
                        int size15 = sutitles.size();
                        int size16 = utitles.size();
                        int size17 = atitles.size();
                        int size18 = ltitles.size();
                        int size19 = mtitles.size();
                        int size20 = gtitles.size();
                        int size21 = ttitles.size();
                        int size22 = catitles.size();
                        int size23 = catitles2.size();
                        // Each group header is added before its members. The members follow it
                        // only when the group's label is absent from service.getExpandedGroups(). When the label
                        // is present, the header is marked expanded and its members are left out.
                        if (size5 > 0){
                            // tag holds the room count as text and payload holds the label.
                            // addCount sums the occupants of every member whether or not the
                            // members are then shown. Example: members with jid "35", "12" and "?"
                            // give tag "3" and a count of 47.
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size5);
                            header.setPayload("\u0633\u0640\u0640\u0648\u0631\u064a\u0627");
                        	for (i = 0; i < syriatitles.size(); i++){
                            RoomItem room = syriatitles.get(i);
                            header.addCount(occupants(room));
        				}
                        add(header);
                            // The test uses the header label, the same string getView's click
                            // listener adds and removes, so one tap toggles exactly this group on
                            // the next load.
                            if (!service.getExpandedGroups().contains("\u0633\u0640\u0640\u0648\u0631\u064a\u0627")){
                            	for (i = 0; i < syriatitles.size(); i++){
                                add(syriatitles.get(i));
                            }
                            }else{
                                // The header row itself is always added; only its members are
                                // skipped, and the expanded flag tells getView which state icon to
                                // draw.
                                header.setExpanded(true);
                            }

                        }
                        // Groups appear in the order of these blocks, not the order of the
                        // classification chain. The others bucket comes ninth and the mixedtitles
                        // bucket last, so reordering groups on screen means moving whole blocks.
                        if (size4 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size4);
                            header.setPayload("\u0627\u0644\u0639\u0640\u0640\u0631\u0627\u0642");
                            for (i = 0; i < iraqtitles.size(); i++){
                                RoomItem room = iraqtitles.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u0627\u0644\u0639\u0640\u0640\u0631\u0627\u0642")){
                                for (i = 0; i < iraqtitles.size(); i++){
                                    add(iraqtitles.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                        if (size14 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size14);
                            header.setPayload("\u0641\u0644\u0633\u0637\u0640\u0640\u064a\u0646");
                            for (i = 0; i < ptitles.size(); i++){
                                RoomItem room = ptitles.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u0641\u0644\u0633\u0637\u0640\u0640\u064a\u0646")){
                                for (i = 0; i < ptitles.size(); i++){
                                    add(ptitles.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                        if (size3 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size3);
                            header.setPayload("\u0645\u0635\u0640\u0640\u0631");
                            for (i = 0; i < arabtitles.size(); i++){
                                RoomItem room = arabtitles.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u0645\u0635\u0640\u0640\u0631")){
                                for (i = 0; i < arabtitles.size(); i++){
                                    add(arabtitles.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                        if (size18 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size18);
                            header.setPayload("\u0644\u064a\u0640\u0640\u0628\u0640\u0640\u064a\u0627");
                            for (i = 0; i < ltitles.size(); i++){
                                RoomItem room = ltitles.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u0644\u064a\u0640\u0640\u0628\u0640\u0640\u064a\u0627")){
                                for (i = 0; i < ltitles.size(); i++){
                                    add(ltitles.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                        if (size13 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size13);
                            header.setPayload("\u0627\u0644\u064a\u0640\u0640\u0645\u0646");
                            for (i = 0; i < ytitles.size(); i++){
                                RoomItem room = ytitles.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u0627\u0644\u064a\u0640\u0640\u0645\u0646")){
                                for (i = 0; i < ytitles.size(); i++){
                                    add(ytitles.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                        if (size9 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size9);
                            header.setPayload("\u0627\u0644\u0633\u0639\u0640\u0640\u0648\u062f\u064a\u0640\u0629");
                            for (i = 0; i < satitles.size(); i++){
                                RoomItem room = satitles.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u0627\u0644\u0633\u0639\u0640\u0640\u0648\u062f\u064a\u0640\u0629")){
                                for (i = 0; i < satitles.size(); i++){
                                    add(satitles.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                        if (size7 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size7);
                            header.setPayload("\u0644\u0628\u0640\u0640\u0646\u0640\u0627\u0646");
                            for (i = 0; i < lebtitles.size(); i++){
                                RoomItem room = lebtitles.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u0644\u0628\u0640\u0640\u0646\u0640\u0627\u0646")){
                                for (i = 0; i < lebtitles.size(); i++){
                                    add(lebtitles.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                         // The others bucket holds rooms matching none of the texts. Its label is
                         // the same string as the constructor's second seeded label, so it starts
                         // with its members left out.
                         if (size6 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size6);
                            header.setPayload("\u0645\u062e\u062a\u0644\u0640\u0640\u0637");
                            for (i = 0; i < others.size(); i++){
                                RoomItem room = others.get(i );
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u0645\u062e\u062a\u0644\u0640\u0640\u0637")){
                                for (i = 0; i < others.size(); i++){
                                    add(others.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                        if (size8 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size8);
                            header.setPayload("\u0627\u0644\u0623\u0631\u062f\u0646");
                            for (i = 0; i < jtitles.size(); i++){
                                RoomItem room = jtitles.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u0627\u0644\u0623\u0631\u062f\u0646")){
                                for (i = 0; i < jtitles.size(); i++){
                                    add(jtitles.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                        if (size10 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size10);
                            header.setPayload("\u0627\u0644\u0643\u0640\u0640\u0648\u064a\u0640\u062a");
                            for (i = 0; i < kutitles.size(); i++){
                                RoomItem room = kutitles.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u0627\u0644\u0643\u0640\u0640\u0648\u064a\u0640\u062a")){
                                for (i = 0; i < kutitles.size(); i++){
                                    add(kutitles.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                        if (size11 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size11);
                            header.setPayload("\u0627\u0644\u0623\u0645\u0640\u0640\u0627\u0631\u0627\u062a");
                            for (i = 0; i < untitles.size(); i++){
                                RoomItem room = untitles.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u0627\u0644\u0623\u0645\u0640\u0640\u0627\u0631\u0627\u062a")){
                                for (i = 0; i < untitles.size(); i++){
                                    add(untitles.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                        if (size12 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size12);
                            header.setPayload("\u0639\u0645\u0640\u0640\u0640\u0627\u0646");
                            for (i = 0; i < omtitles.size(); i++){
                                RoomItem room = omtitles.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u0639\u0645\u0640\u0640\u0640\u0627\u0646")){
                                for (i = 0; i < omtitles.size(); i++){
                                    add(omtitles.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                        if (size15 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size15);
                            header.setPayload("\u0627\u0644\u0633\u0640\u0640\u0648\u062f\u0627\u0646");
                            for (i = 0; i < sutitles.size(); i++){
                                RoomItem room = sutitles.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u0627\u0644\u0633\u0640\u0640\u0648\u062f\u0627\u0646")){
                                for (i = 0; i < sutitles.size(); i++){
                                    add(sutitles.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                       if (size16 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size16);
                            header.setPayload("\u062a\u0640\u0640\u0648\u0646\u0640\u0640\u0633");
                            for (i = 0; i < utitles.size(); i++){
                                RoomItem room = utitles.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u062a\u0640\u0640\u0648\u0646\u0640\u0640\u0633")){
                                for (i = 0; i < utitles.size(); i++){
                                    add(utitles.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                        if (size17 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size17);
                            header.setPayload("\u0627\u0644\u062c\u0640\u0640\u0632\u0627\u0626\u0640\u0640\u0631");
                            for (i = 0; i < atitles.size(); i++){
                                RoomItem room = atitles.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u0627\u0644\u062c\u0640\u0640\u0632\u0627\u0626\u0640\u0640\u0631")){
                                for (i = 0; i < atitles.size(); i++){
                                    add(atitles.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                        if (size19 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size19);
                            header.setPayload("\u0627\u0644\u0645\u063a\u0640\u0640\u0631\u0628");
                            for (i = 0; i < mtitles.size(); i++){
                                RoomItem room = mtitles.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u0627\u0644\u0645\u063a\u0640\u0640\u0631\u0628")){
                                for (i = 0; i < mtitles.size(); i++){
                                    add(mtitles.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                        if (size20 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size20);
                            header.setPayload("\u0627\u0644\u0645\u0640\u0640\u0627\u0646\u064a\u0640\u0627");
                            for (i = 0; i < gtitles.size(); i++){
                                RoomItem room = gtitles.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u0627\u0644\u0645\u0640\u0640\u0627\u0646\u064a\u0640\u0627")){
                                for (i = 0; i < gtitles.size(); i++){
                                    add(gtitles.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                       if (size21 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size21);
                            header.setPayload("\u062a\u0640\u0640\u0631\u0643\u0640\u064a\u0627");
                            for (i = 0; i < ttitles.size(); i++){
                                RoomItem room = ttitles.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u062a\u0640\u0640\u0631\u0643\u0640\u064a\u0627")){
                                for (i = 0; i < ttitles.size(); i++){
                                    add(ttitles.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                        if (size22 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size22);
                            header.setPayload("\u0643\u0646\u0640\u062f\u0627");
                            for (i = 0; i < catitles.size(); i++){
                                RoomItem room = catitles.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u0643\u0646\u0640\u062f\u0627")){
                                for (i = 0; i < catitles.size(); i++){
                                    add(catitles.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                        if (size23 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size23);
                            header.setPayload("\u0623\u0645\u064a\u0640\u0640\u0631\u0643\u0627");
                            for (i = 0; i < catitles2.size(); i++){
                                RoomItem room = catitles2.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u0623\u0645\u064a\u0640\u0640\u0631\u0643\u0627")){
                                for (i = 0; i < catitles2.size(); i++){
                                    add(catitles2.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                        // The mixedtitles header uses its match text as its label. That label is
                        // not one the constructor seeds, so the group shows its members until a
                        // tap adds the label.
                        if (size2 > 0){
                            RoomItem header = new RoomItem(RoomItem.Kind.group);
                            header.setTag("" + size2);
                            header.setPayload("\u0645\u062e\u062a\u0644\u0637");
                            for (i = 0; i < mixedtitles.size(); i++){
                                RoomItem room = mixedtitles.get(i);
                                header.addCount(occupants(room));
                            }
                            add(header);
                            if (!service.getExpandedGroups().contains("\u0645\u062e\u062a\u0644\u0637")){
                                for (i = 0; i < mixedtitles.size(); i++){
                                    add(mixedtitles.get(i));
                                }
                            }else{
                                header.setExpanded(true);
                            }

                        }
                    }catch(ArrayIndexOutOfBoundsException e){
                        // Only ArrayIndexOutOfBoundsException is caught here, and it is just
                        // logged; any other runtime exception from parsing or sorting leaves this
                        // method.
                        e.printStackTrace();
                        }
                } catch (XMPPException e1) {
                    // A failed discovery is only logged. The list is already empty because both
                    // lists were cleared before the request.
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Binds one row. Header rows use the groupbld layout with GroupViewHolder, and room rows use
     * room_list_item_layout with RoomViewHolder. A recycled view is reused only when its tag holds
     * the holder type for this row's kind; otherwise a fresh view is inflated.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
    String key;
    RoomItem item2 = getItem(position);

    // Every header row returns from inside this branch, so everything after it deals with room
    // rows only.
    if (item2.isGroup()) {
    	final GroupViewHolder viewHolder;
        // A view with no tag, or one tagged for a room row, cannot serve a header, so a new header
        // view is inflated.
        if (view == null || view.getTag() == null || (view.getTag() instanceof RoomViewHolder)) {
    	    view = activity.getLayoutInflater().inflate(R.layout.groupbld, null, false);
    		viewHolder = new GroupViewHolder();
                viewHolder.nameText = (TextView)view.findViewById(R.id.name);
                viewHolder.statusText = (TextView)view.findViewById(R.id.statusx);
                viewHolder.allUsersText = (TextView)view.findViewById(R.id.allusers);
                viewHolder.nameText.setTextSize(12);
                viewHolder.nameText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                viewHolder.stateIcon = (ImageView)view.findViewById(R.id.state);
                viewHolder.flagIcon = (ImageView)view.findViewById(R.id.flag);
                // The state icon shows close when isExpanded is true, meaning the group's members
                // were left out, and open otherwise; this line runs only when a new view is
                // inflated.
                viewHolder.stateIcon.setImageResource(item2.isExpanded() ? R.drawable.close : R.drawable.open);
                view.setTag(viewHolder);

            }else{
    		viewHolder = (GroupViewHolder)view.getTag();
            }
        // allUsersText shows a fixed prefix followed by the summed occupant count. statusText
        // shows another prefix followed by the tag, which is the group's room count.
        viewHolder.allUsersText.setText("\u0639\u062f\u062f \u0627\u0644\u0645\u062a\u0648\u0627\u062c\u062f\u064a\u0646 " +item2.getCount());
    		viewHolder.nameText.setText(item2.getPayload() + "");
            viewHolder.statusText.setText("\u0639\u062f\u062f \u0627\u0644\u063a\u0631\u0641 " + item2.getTag());
            // The flag is chosen by comparing the payload with the header labels used in
            // loadRooms, so a label changed there must be changed here too. A label matching no
            // branch, such as the one the mixedtitles header carries, gets pngwing from the final
            // else.
            if(item2.getPayload().equals("\u0633\u0640\u0640\u0648\u0631\u064a\u0627")){
                viewHolder.flagIcon.setImageResource(R.drawable.syria);
            }else if(item2.getPayload().equals("\u0645\u0635\u0640\u0640\u0631")){
                    	            viewHolder.flagIcon.setImageResource(R.drawable.egypt);
            }else if(item2.getPayload().equals("\u0627\u0644\u0639\u0640\u0640\u0631\u0627\u0642")){
                                        viewHolder.flagIcon.setImageResource(R.drawable.iraq);
            }else if(item2.getPayload().equals("\u0644\u0628\u0640\u0640\u0646\u0640\u0627\u0646")){
                                        viewHolder.flagIcon.setImageResource(R.drawable.lbnan);
            }else if(item2.getPayload().equals("\u0627\u0644\u0623\u0631\u062f\u0646")){
                                        viewHolder.flagIcon.setImageResource(R.drawable.jordan);
            }else if(item2.getPayload().equals("\u0627\u0644\u0633\u0639\u0640\u0640\u0648\u062f\u064a\u0640\u0629")){
                                        viewHolder.flagIcon.setImageResource(R.drawable.saudi);
            }else if(item2.getPayload().equals("\u0627\u0644\u0643\u0640\u0640\u0648\u064a\u0640\u062a")){
                                        viewHolder.flagIcon.setImageResource(R.drawable.kuwait);
            }else if(item2.getPayload().equals("\u0627\u0644\u0623\u0645\u0640\u0640\u0627\u0631\u0627\u062a")){
                                        viewHolder.flagIcon.setImageResource(R.drawable.united);
            }else if(item2.getPayload().equals("\u0639\u0645\u0640\u0640\u0640\u0627\u0646")){
                                        viewHolder.flagIcon.setImageResource(R.drawable.oman);
            }else if(item2.getPayload().equals("\u0627\u0644\u064a\u0640\u0640\u0645\u0646")){
                                        viewHolder.flagIcon.setImageResource(R.drawable.yemen);
            }else if(item2.getPayload().equals("\u0627\u0644\u0633\u0640\u0640\u0648\u062f\u0627\u0646")){
                                        viewHolder.flagIcon.setImageResource(R.drawable.sudan);
            }else if(item2.getPayload().equals("\u062a\u0640\u0640\u0648\u0646\u0640\u0640\u0633")){
                                        viewHolder.flagIcon.setImageResource(R.drawable.tunisia);
            }else if(item2.getPayload().equals("\u0627\u0644\u062c\u0640\u0640\u0632\u0627\u0626\u0640\u0640\u0631")){
                                        viewHolder.flagIcon.setImageResource(R.drawable.algeria);
            }else if(item2.getPayload().equals("\u0644\u064a\u0640\u0640\u0628\u0640\u0640\u064a\u0627")){
                                        viewHolder.flagIcon.setImageResource(R.drawable.libya);
            }else if(item2.getPayload().equals("\u0627\u0644\u0645\u063a\u0640\u0640\u0631\u0628")){
                                        viewHolder.flagIcon.setImageResource(R.drawable.morocco);
            }else if(item2.getPayload().equals("\u0627\u0644\u0645\u0640\u0640\u0627\u0646\u064a\u0640\u0627")){
                                        viewHolder.flagIcon.setImageResource(R.drawable.germany);
            }else if(item2.getPayload().equals("\u062a\u0640\u0640\u0631\u0643\u0640\u064a\u0627")){
                                        viewHolder.flagIcon.setImageResource(R.drawable.turkey);
            }else if(item2.getPayload().equals("\u0643\u0646\u0640\u062f\u0627")){
                                        viewHolder.flagIcon.setImageResource(R.drawable.canada);
            }else if(item2.getPayload().equals("\u0623\u0645\u064a\u0640\u0640\u0631\u0643\u0627")){
                                        viewHolder.flagIcon.setImageResource(R.drawable.united_states);
            }else  if(item2.getPayload().equals("\u0641\u0644\u0633\u0637\u0640\u0640\u064a\u0646")){
                                        viewHolder.flagIcon.setImageResource(R.drawable.palestine);
            }else if(item2.getPayload().equals("\u0645\u062e\u062a\u0644\u0640\u0640\u0637")){
    	                                viewHolder.flagIcon.setImageResource(R.drawable.pngwing);
            }else if(item2.getPayload().equals("\u0633\u0640\u0640\u0648\u0631\u064a\u0627")){
                viewHolder.flagIcon.setImageResource(R.drawable.six);
            }else{
                viewHolder.flagIcon.setImageResource(R.drawable.pngwing);
            }
            // A new listener is set on every bind, so a recycled header view toggles the group it
            // shows now. The reload at the end builds new header objects whose state comes from
            // the service's collection, so that collection, not item2, carries the state across
            // loads.
            viewHolder.stateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item2.isExpanded()) {
                        // Removing in a loop clears every copy of the label, so the group's
                        // members come back even if the collection holds the label more than once.
                        while (service.getExpandedGroups().contains(item2.getPayload())) {
                            service.getExpandedGroups().remove(item2.getPayload());
                        }
                        item2.setExpanded(false);
                        viewHolder.stateIcon.setImageResource(R.drawable.open);
                    } else {
                        // Concatenating with "" stores the payload as a String, which is what the
                        // contains checks in loadRooms compare against.
                        service.getExpandedGroups().add("" + item2.getPayload());
                        item2.setExpanded(true);
                        viewHolder.stateIcon.setImageResource(R.drawable.close);
                    }
                    // The toggle takes effect only through this full reload, which queries the
                    // server again before the list changes.
                    refresh();
                }
            });
            return view;
        }
        // From here the row is a room, and item2 is copied into a final local for the icon's click
        // listener.
        final RoomViewHolder holder ;
            final RoomItem item = item2;

        // key is the room's full entity ID, used below for the cache file, the pending table, the
        // joined-rooms lookup and the radio match.
        key = item2.key;

        // A view with no tag, or one tagged for a header row, cannot serve a room, so a new room
        // view is inflated and its holder is stored as the tag.
        if(view==null || view.getTag()==null || (view.getTag() instanceof GroupViewHolder)){
            view = activity.getLayoutInflater().inflate(R.layout.room_list_item_layout, null, false);
         holder = new RoomViewHolder();
        holder.roomIcon = ((ImageView)view.findViewById(R.id.room_icon));
        holder.radio = ((ImageView)view.findViewById(R.id.radio));
        holder.roomName = ((TextView)view.findViewById(R.id.room_list_roomname));
        holder.occupantCount = ((TextView)view.findViewById(R.id.room_list_occupantcount));
        holder.rankText = ((TextView)view.findViewById(R.id.room_item_rank_tv));
        holder.progressBar = (ProgressBar) view.findViewById(R.id.progresso);
        holder.statusIcon = (ImageView)view.findViewById(R.id.statusicon);
        view.setTag(holder);
           }else{
            // On reuse, every field bound below is set again, except the radio marker, which is
            // updated only under the playerRoom condition.
            holder = (RoomViewHolder)view.getTag();
        }

        // The rank counts every row above, headers included. Example: the first room under a
        // header at position 0 shows rank 2.
        int rank =position+1;
        holder.rankText.setText(""+rank);
        holder.roomName.setText(item2.name);
        // Shows jid over a fixed 200, then a fixed label and the room field. Example: jid "35" and
        // room "0" give "35/200 | ", followed by that label and 0.
        holder.occupantCount.setText(item2.jid+"/"+200 + " | \u0627\u0644\u0646\u0642\u0627\u0637:" + item2.room);

        // The icon is looked up as a file named by the full room key inside
        // StoragePaths.imageCacheDir.
        String iconPath = StoragePaths.imageCacheDir+"/"+key;
        File iconFile = new File(iconPath);
         // Three cases follow: a cached file is loaded with Picasso, a key not yet queued starts
         // one LoadImageTask, and a key already queued gets the default group drawable.
         if(iconFile.exists()){
             try {
                 RequestCreator request = Picasso.with(context).load(iconFile);
                 request.resize(100,100);
                 request.transform(new AvatarCropper());
                 request.into(holder.roomIcon);
             }catch (IllegalArgumentException e){
                 e.printStackTrace();
             }
         }else if (!pendingImages.containsKey(key)) {
             // The key is marked before posting, so every later bind of the same key takes the
             // default-drawable branch instead of queuing again for as long as the entry stays.
             pendingImages.put(key, "");
             // Posting to the main looper starts the task on the UI thread, where AsyncTask
             // expects execute to be called, after this bind has returned; the icon view is not
             // set during this bind.
             Handler h = new Handler(Looper.getMainLooper());
             final RoomViewHolder finalHolder = holder;
             h.post(new Runnable() {
                 @Override
                 public void run() {
                     RoomListAdapter.LoadImageTask task = new RoomListAdapter.LoadImageTask(finalHolder, key);
                     task.execute();

                 }
             });

         } else {
             // A key already in pendingImages, with no cached file, gets the default group
             // drawable, cropped and sized like a cached icon.
             try {
                 RequestCreator request = Picasso.with(context).load(R.drawable.group);
                 request.resize(100,100);
                 request.transform(new AvatarCropper());
                 request.into(holder.roomIcon);
             }catch (IllegalArgumentException e){
                 e.printStackTrace();
             }
         }

        // The status icon depends on whether the room key is in the map for the current account,
        // MelodyService.currentAccount.
        if(service.getJoinedRooms(MelodyService.currentAccount).containsKey(key)){
            holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.status_online));
        }else{
            holder.statusIcon.setImageResource(R.drawable.status_ofline);
        }

        // The radio marker is updated only when MelodyService.playerRoom has at least two characters.
        // Otherwise a recycled view keeps its previous visibility.
        if (MelodyService.playerRoom.length()>=2){
            // contains is a substring test, so a playerRoom of "ab" also marks a room whose key
            // begins "abc" followed by its domain.
            if (key.contains(MelodyService.playerRoom)){
                holder.radio.setVisibility(View.VISIBLE);
            }else{
                holder.radio.setVisibility(View.GONE);
            }
        }

                // The listener is set on every bind, so a recycled row opens the room it now
                // shows. A tap first removes the room's key from hiddenRooms and then opens the
                // room dialog with the shared context.
                holder.roomIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hiddenRooms.remove(item.key);
                        RoomFragment.showContactDialog(item,context);
                     }
                 });
      return view;
    }

    /**
     * Views of a header row, stored as the row's tag; getView tells header views from room views
     * by whether the tag is this type or RoomViewHolder.
     */
    public static class GroupViewHolder {
        public TextView allUsersText;
        public ImageView flagIcon;
        public TextView nameText;
        public TextView statusText;
        public ImageView stateIcon;
    }

    /**
     * Orders rooms ascending by the room field read as an integer; it does not look at jid. The
     * room field must be a decimal integer string, because Integer.valueOf throws
     * NumberFormatException otherwise and loadRooms does not catch it.
     */
    public class OccupantComparator implements Comparator<RoomItem> {
        @Override
        public int compare(RoomItem item1, RoomItem room1) {

            Integer score1 =  Integer.valueOf(item1.room);
            Integer score2 = Integer.valueOf(room1.room);
            return score1.compareTo(score2);
        }
    }
    /**
     * Views of a room row, kept as the row's tag so a recycled view skips the findViewById
     * lookups; progressBar is the spinner LoadImageTask turns on.
     */
    static class RoomViewHolder{
        protected TextView rankText;
        protected ImageView roomIcon;
        protected ImageView radio;
        protected TextView roomName;
        protected TextView occupantCount;
        protected ProgressBar progressBar;
        protected ImageView statusIcon;

    }
    /**
     * Created by getView once per newly queued room key. holder is the row's views at the time of
     * queuing, and url receives that room key.
     */
    public static class LoadImageTask extends AsyncTask<String, Integer, String> {

        private String url;
        RoomViewHolder holder;

        /**
         * Keeps the holder and key for onPreExecute and for ImageLoadRunnable, which reads both
         * through the task.
         */
        public LoadImageTask(RoomViewHolder holder, String url) {
            this.holder = holder;
            this.url = url;
        }


        @Override
        protected String doInBackground(String... params) {
            return "";
        }
        /**
         * Applies an image result to the task's holder. It hides the spinner, then loads url with
         * Picasso unless url is null, empty or contains "error"; in those cases it loads the
         * default group drawable. It updates views, so it has to run on the main thread.
         */
        static class ImageLoadRunnable implements Runnable{
            final String url;
            final RoomListAdapter.LoadImageTask task;

            ImageLoadRunnable(LoadImageTask task, String url) {
                this.task = task;
                this.url = url;
            }

            @Override
            public void run() {
                // The spinner is hidden before any branch, so it goes away on the success path and
                // on both fallbacks alike.
                task.holder.progressBar.setVisibility(View.GONE);
                if (url!=null && !url.isEmpty()){
                    // The test is a plain substring match, so any url containing "error" anywhere
                    // takes the default-drawable branch.
                    if (!url.contains("error")){
                        try {
                            RequestCreator request = Picasso.with(RoomListAdapter.context).load(url);
                            request.resize(100,100);
                            request.transform(new AvatarCropper());
                            request.into(task.holder.roomIcon);
                        }catch (IllegalArgumentException e){
                            // Picasso signals bad arguments, such as a null target view, with
                            // IllegalArgumentException; it is logged and the icon keeps whatever
                            // it showed before.
                            e.printStackTrace();
                        }
                    }else{
                        try {
                            // Same default drawable, size and crop as getView's fallback, so a
                            // failed load looks the same as a still-pending one.
                            RequestCreator request = Picasso.with(RoomListAdapter.context).load(R.drawable.group);
                            request.resize(100,100);
                            request.transform(new AvatarCropper());
                            request.into(task.holder.roomIcon);
                        }catch (IllegalArgumentException e){
                            e.printStackTrace();
                        }
                    }
                }else{
                    try {
                        RequestCreator request = Picasso.with(RoomListAdapter.context).load(R.drawable.group);
                        request.resize(100,100);
                        request.transform(new AvatarCropper());
                        request.into(task.holder.roomIcon);
                    }catch (IllegalArgumentException e){
                        e.printStackTrace();
                    }
                }
            }
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }

        /**
         * Runs on the UI thread before the background step. It makes the row's progress bar
         * visible with a fresh ThreeBounce sprite as its indeterminate drawable. It reads the
         * static context, so an adapter must have been constructed first.
         */
        @Override
        protected void onPreExecute() {
            holder.progressBar.setVisibility(View.VISIBLE);
            Sprite wallDrawable = new ThreeBounce();
            holder.progressBar.setIndeterminateDrawable(wallDrawable);
            // The tint is applied to the sprite after it is set on the bar; both refer to the same
            // drawable object, so the bar shows the white color.
            wallDrawable.setColor(context.getResources().getColor(R.color.white));
            super.onPreExecute();
        }

    }
}
