package org.nornevo.android.kmal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import config.ServerConfig;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Keeps the message-colour prices in the "colors_pref" preferences (colour key -> points, as
 * text). The prices are a JSON object sent by the system account: a chat message with subject
 * "colors" asks for it and the answer (same subject) carries it in its body. updateIfNeeded asks
 * only when the stored prices are older than an hour; forceUpdate always asks. The callback runs on
 * the main thread once the answer is stored, or when none came (the stored prices stay).
 */
public class JsonColorManager {

    private static final String TAG = "JsonColorManager";
    private static final String SUBJECT = "colors";
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long MAX_AGE = 60 * 60 * 1000L;

    public void updateIfNeeded(Context context, Runnable done) {
        SharedPreferences prefs = context.getSharedPreferences("colors_pref", Context.MODE_PRIVATE);
        // Math.abs makes a stored time more than an hour in the future count as stale too, as
        // after the clock was set back; a missing time (0) is always stale.
        if (Math.abs(System.currentTimeMillis() - prefs.getLong("updated_at", 0)) < MAX_AGE) {
            // Posted even when nothing is asked, so the callback always runs later, on the main
            // thread.
            new Handler(Looper.getMainLooper()).post(done);
            return;
        }
        forceUpdate(context, done);
    }

    public void forceUpdate(final Context context, final Runnable done) {
        final SharedPreferences prefs = context.getSharedPreferences("colors_pref", Context.MODE_PRIVATE);
        new Thread() {
            public void run() {
                String json = requestPrices();
                if (json != null) {
                    try {
                        // Every key in the answer is stored as text, numbers included; keys absent
                        // from it keep their old values.
                        JSONObject prices = new JSONObject(json);
                        SharedPreferences.Editor editor = prefs.edit();
                        for (Iterator<String> it = prices.keys(); it.hasNext(); ) {
                            String key = it.next();
                            editor.putString(key, prices.getString(key));
                        }
                        // Stamped only after a good parse, so a bad or missing answer is asked for
                        // again by the next updateIfNeeded.
                        editor.putLong("updated_at", System.currentTimeMillis()).apply();
                    } catch (JSONException e) {
                        Log.w(TAG, "bad price list: " + e.getMessage());
                    }
                }
                // Runs on every path, whether or not new prices were stored.
                new Handler(Looper.getMainLooper()).post(done);
            }
        }.start();
    }

    /** Asks the system account for the price list; null when not logged in or no answer came. */
    private String requestPrices() {
        XMPPConnection connection = MelodyService.getInstance().getConnection(MelodyService.currentAccount);
        if (connection == null || !connection.isAuthenticated()) {
            return null;
        }
        // Made before sending so a quick answer is not missed; it takes only messages with subject
        // "colors" from the system JID's bare address, compared ignoring case.
        PacketCollector collector = connection.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message && SUBJECT.equals(((Message) packet).getSubject())
                        && ServerConfig.systemJid.equalsIgnoreCase(StringUtils.parseBareAddress(packet.getFrom()));
            }
        });
        Message request = new Message(ServerConfig.systemJid, Message.Type.chat);
        request.setSubject(SUBJECT);
        request.setBody(SUBJECT);
        connection.sendPacket(request);
        // Blocks this thread for up to the reply timeout; null when nothing matched in time.
        Message answer = (Message) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        return answer != null ? answer.getBody() : null;
    }
}
