/*
 * Browses XMPP service discovery for one entity and node, read from the intent or defaulting to
 * the chat server's domain. It looks up the current account's connection, and if that is not
 * connected it only shows a notice. Otherwise a background thread queries the entity's info and
 * then its items, and posts the results back to the UI thread. There showResult fills the header
 * text and the list in matching order. A click maps the row back to its item and opens either a
 * command form or another browser page for that item.
 */
package org.nornevo.android.kmal;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import config.ServerConfig;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;

import org.nornevo.R;

/**
 * Service discovery browser: shows the identities and features of an entity (extras "jid", "node";
 * the chat server when none) and lists its items. An item opens its own page; an item of the
 * commands node opens the command's form.
 */
public class SDiscovery extends ListActivity {

    /**
     * Compared with this page's "node" extra to decide whether a clicked item is a command.
     */
    private static final String COMMANDS = "http://jabber.org/protocol/commands";

    /**
     * Kept parallel to the adapter rows, so row i shows items.get(i). Both are replaced together
     * in showResult.
     */
    private final List<DiscoverItems.Item> items = new ArrayList<DiscoverItems.Item>();
    private TextView infoView;
    private ArrayAdapter<String> adapter;
    /**
     * Read once, then used both for the connection lookup and as the "account" extra passed to
     * command forms.
     */
    private String account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null node means the entity's root rather than a named node.
        final String jid = getIntent().hasExtra("jid") ? getIntent().getStringExtra("jid") : ServerConfig.domain;
        final String node = getIntent().getStringExtra("node");
        setTitle(node != null ? jid + " / " + node : jid);
        account = MelodyService.currentAccount;
        infoView = new TextView(this);
        infoView.setPadding(16, 16, 16, 16);
        // The header cannot be selected but still takes list position 0, which onListItemClick
        // subtracts.
        getListView().addHeaderView(infoView, null, false);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        setListAdapter(adapter);

        final XMPPConnection connection = MelodyService.getInstance().getConnection(account);
        // When offline no thread is started, so the list stays empty.
        if (connection == null || !connection.isConnected()) {
            infoView.setText(R.string.notconnectedtotheprogram);
            return;
        }
        infoView.setText(R.string.Loading);
        new Thread() {
            public void run() {
                // Reuses the manager registered for this connection, creating one only if none
                // exists.
                ServiceDiscoveryManager discovery = ServiceDiscoveryManager.getInstanceFor(connection);
                if (discovery == null) {
                    discovery = new ServiceDiscoveryManager(connection);
                }
                final StringBuilder info = new StringBuilder();
                final List<DiscoverItems.Item> found = new ArrayList<DiscoverItems.Item>();
                // Info and items are queried in order. If discoverInfo throws, items are never
                // requested and the list comes back empty.
                try {
                    DiscoverInfo discoverInfo = discovery.discoverInfo(jid, node);
                    for (Iterator<DiscoverInfo.Identity> it = discoverInfo.getIdentities(); it.hasNext(); ) {
                        DiscoverInfo.Identity identity = it.next();
                        info.append(identity.getCategory()).append('/').append(identity.getType());
                        info.append(identity.getName() != null ? " " + identity.getName() : "").append('\n');
                    }
                    for (Iterator<DiscoverInfo.Feature> it = discoverInfo.getFeatures(); it.hasNext(); ) {
                        info.append("  ").append(it.next().getVar()).append('\n');
                    }
                    for (Iterator<DiscoverItems.Item> it = discovery.discoverItems(jid, node).getItems(); it.hasNext(); ) {
                        found.add(it.next());
                    }
                } catch (XMPPException e) {
                    // Uses the server's error condition when present, otherwise the exception
                    // message.
                    info.append(e.getXMPPError() != null ? e.getXMPPError().toString() : e.getMessage());
                }
                // Views may only be touched on the UI thread, so the collected text and items are
                // handed over here.
                runOnUiThread(new Runnable() {
                    public void run() {
                        showResult(info.toString().trim(), found);
                    }
                });
            }
        }.start();
    }

    /**
     * Trimming drops the trailing newline left by the last appended line.
     */
    private void showResult(String info, List<DiscoverItems.Item> found) {
        infoView.setText(info);
        items.clear();
        items.addAll(found);
        adapter.clear();
        for (DiscoverItems.Item item : found) {
            String name = item.getName() != null ? item.getName() : item.getEntityID();
            // An item with no name shows its entity and node: entity "conf" with node "x" gives
            // "conf / x".
            adapter.add(item.getNode() != null && item.getName() == null ? name + " / " + item.getNode() : name);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // With one header, list position 1 maps to index 0.
        int index = position - l.getHeaderViewsCount();
        if (index < 0 || index >= items.size()) {
            return;
        }
        DiscoverItems.Item item = items.get(index);
        Intent intent;
        // A command form opens only on the commands page and only for items that carry a node.
        if (COMMANDS.equals(getIntent().getStringExtra("node")) && item.getNode() != null) {
            intent = new Intent(this, DataFormActivity.class);
            intent.putExtra("account", account);
            intent.putExtra("comndx", true);
            intent.putExtra("name", item.getName() != null ? item.getName() : item.getNode());
        } else {
            intent = new Intent(this, SDiscovery.class);
        }
        // Both targets get the item's entity and node. A null node makes a new browser page show
        // that entity's root.
        intent.putExtra("jid", item.getEntityID());
        intent.putExtra("node", item.getNode());
        startActivity(intent);
    }
}
