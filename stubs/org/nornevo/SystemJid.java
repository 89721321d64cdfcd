/*
 * Stand-in for the points/VIP bot behind the system JID (config.ServerConfig.systemJid, "chat.example"),
 * a server that cannot be had. It is an external component (XEP-0114, through the Whack library) on the
 * local ejabberd's ejabberd_service listener (server/ejabberd.yml), started in-process by the start
 * (StartApp) and by the tests. It is a billing stand-in: every user has 0 points; only a test's own call
 * (credit) gives points. It speaks what CryptoUtils and the other callers send and parse:
 *   "points"/"points"      -> the price slots (body "prices") and the balance (body "points")
 *   "colors"/"colors"      -> subject "colors", body the colour prices as JSON (JsonColorManager)
 *   "changecolor"/colour   -> a colour purchase;  badge/"nawrsimage" -> a badge purchase (price slot 0)
 *   "profile"|"room" / type,id,price,text -> an effect purchase (slot 1 | 4) when the price line is set
 *   user/"tmez"            -> "tmez" followed by the user's VIP page (none: "tmez" alone)
 * A purchase is applied (and debited) only when the balance covers it; every order is answered with the
 * balance it leaves.
 */
package org.nornevo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.whack.ExternalComponentManager;
import org.json.JSONObject;
import org.xmpp.component.AbstractComponent;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class SystemJid extends AbstractComponent {

    /** Price slots 0..8: badge, profile effect, -, -, room effect, -, -, room song upload, room song removal. */
    static final String[] PRICES = {"100", "300", "0", "0", "400", "0", "0", "500", "200"};
    static final String COLORS = "{\"rainbow\":\"5000\",\"grey\":\"1000\",\"deep_purple\":\"2000\",\"blue\":\"2000\","
            + "\"green\":\"2000\",\"purple\":\"2000\",\"pink\":\"2000\",\"golden\":\"2000\",\"dark_red\":\"2000\","
            + "\"amber\":\"2000\",\"star\":\"2000\",\"black\":\"2000\"}";

    // One stand-in per JVM: Robolectric may load this class once per sandbox, so the state and the
    // connected component's push live in the JVM-wide system properties, under java.* types.
    private static final Map<String, Integer> balances = shared("balances");
    private static final Map<String, String> vipPages = shared("vipPages");

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> shared(String name) {
        return (Map<String, V>) System.getProperties().computeIfAbsent("nornevo.systemjid." + name,
                k -> new ConcurrentHashMap<String, V>());
    }

    /** Connects the stand-in to the local server once per process. */
    public static void connect() throws Exception {
        synchronized (System.class) {
            if (System.getProperties().get("nornevo.systemjid.push") != null) {
                return;
            }
            ExternalComponentManager manager = new ExternalComponentManager("127.0.0.1", 5275);
            manager.setServerName("example");
            manager.setSecretKey("chat", "standin");
            final SystemJid component = new SystemJid();
            manager.addComponent("chat", component);
            java.util.function.Consumer<String[]> push = m -> component.send(component.message(new JID(m[0]), m[1], m[2]));
            System.getProperties().put("nornevo.systemjid.push", push);
        }
    }

    /** A test's own call: gives the user (bare jid) points. */
    public static void credit(String jid, int points) {
        balances.merge(jid, points, Integer::sum);
    }

    public static int balance(String jid) {
        return balances.getOrDefault(jid, 0);
    }

    /** A test's own call: the user (local part) is a VIP whose page is the given text. */
    public static void vip(String user, String page) {
        vipPages.put(user, page);
    }

    /** A test's own call: a push from the system JID to the user (VIP text, ad page address). */
    @SuppressWarnings("unchecked")
    public static void push(String jid, String subject, String body) {
        ((java.util.function.Consumer<String[]>) System.getProperties().get("nornevo.systemjid.push"))
                .accept(new String[] {jid, subject, body});
    }

    @Override
    public String getName() {
        return "system";
    }

    @Override
    public String getDescription() {
        return "points and VIP stand-in";
    }

    @Override
    protected void handleMessage(Message in) {
        String user = in.getFrom().toBareJID();
        String subject = in.getSubject() == null ? "" : in.getSubject();
        String body = in.getBody() == null ? "" : in.getBody();
        try {
            if (subject.equals("points") && body.equals("points")) {
                reply(in, String.join(" ", PRICES), "prices");
            } else if (subject.equals("colors")) {
                reply(in, "colors", COLORS);
                return;
            } else if (body.equals("tmez")) {
                String page = vipPages.get(subject);
                reply(in, subject, "tmez" + (page == null ? "" : page));
                return;
            } else if (subject.equals("changecolor")) {
                buy(user, Integer.parseInt(new JSONObject(COLORS).getString(body.toLowerCase())));
            } else if (body.equals("nawrsimage")) {
                buy(user, Integer.parseInt(PRICES[0]));
            } else if (subject.equals("profile") || subject.equals("room")) {
                String[] order = body.split("\n", -1);
                if (order.length > 2 && !order[2].isEmpty()) {
                    buy(user, Integer.parseInt(PRICES[subject.equals("profile") ? 1 : 4]));
                }
            } else {
                return;
            }
        } catch (Exception e) {
            log.warn("bad order from " + user + ": " + e);
        }
        reply(in, String.valueOf(balance(user)), "points");
    }

    private static void buy(String user, int price) {
        synchronized (balances) {
            if (balance(user) >= price) {
                balances.put(user, balance(user) - price);
            }
        }
    }

    private void reply(Message in, String subject, String body) {
        send(message(in.getFrom(), subject, body));
    }

    private Message message(JID to, String subject, String body) {
        Message out = new Message();
        out.setType(Message.Type.chat);
        out.setTo(to);
        out.setFrom(getJID());
        out.setSubject(subject);
        out.setBody(body);
        return out;
    }
}
