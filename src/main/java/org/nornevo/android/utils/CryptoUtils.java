package org.nornevo.android.utils;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import org.nornevo.R;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.nornevo.android.Chats.ShowWebviewTask;
import org.nornevo.android.Chats.WebviewCleanupRunnable;
import org.nornevo.android.kmal.MainActivity;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.rooms.RoomEffectsActivity;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.incoming.IncomingMessageListener;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

import config.ServerConfig;

/**
 * Bodies its callers hand over: the exchange with the points server behind the system JID, the
 * two effects shops, the pushed web pages and the VIP page.
 *
 * Every request to the system JID is a chat message. Requests: subject "points", body "points"
 * asks for the balance; the shops send subject "profile" or "room" with a body of four lines:
 * effect type, effect id, price and text (empty when absent). A price means a purchase, an id
 * without a price an activation, a type alone a deactivation, and type "message" carries the
 * profile or distinction message. Answers: body "points" with the balance as subject; body
 * "prices" with the price slots 0..8 as subject, separated by spaces; body "url" with a page
 * address as subject (a room message carries the address in its "url" property instead).
 */
public class CryptoUtils {

    private static final String PROFILE_SHOP = "profile";
    private static final String ROOM_SHOP = "room";
    private static final String MESSAGE_TYPE = "message";
    /**
     * The main screen's ad stays 20 s and the chat screen's 10 s before the hide timer fires.
     */
    private static final long AD_SHOW_MS = 20000;
    private static final long CHAT_AD_SHOW_MS = 10000;

    // ========== system JID ==========

    private static void sendToSystem(XMPPConnection connection, String subject, String body) {
        // Without a connection or a logged-in user, the request is dropped without being queued or
        // reported.
        if (connection == null || connection.getUser() == null) {
            return;
        }
        Message message = new Message(ServerConfig.systemJid, Message.Type.chat);
        message.setSubject(subject);
        message.setBody(body);
        connection.sendPacket(message);
    }

    private static void sendShopOrder(XMPPConnection connection, String shop, String type, String effectId,
                                      String price, String text) {
        // Always four lines, with a null field sent as an empty line. E.g. type "text", id "7",
        // price "50", no text gives "text\n7\n50\n", and a deactivation of "text" gives
        // "text\n\n\n".
        sendToSystem(connection, shop, (type == null ? "" : type) + "\n" + (effectId == null ? "" : effectId)
                + "\n" + (price == null ? "" : price) + "\n" + (text == null ? "" : text));
    }

    private static boolean fromSystem(Message message) {
        // Bare address and case-insensitive match, so a resource or a case difference in the
        // sender's JID still counts as the system JID.
        return StringUtils.parseBareAddress(message.getFrom()).equalsIgnoreCase(ServerConfig.systemJid);
    }

    /**
     * Takes the balance and price answers of the system JID; true when the message was one.
     */
    public static boolean bb6(IncomingMessageListener listener, Message message, String type, String pid) {
        String subject = message.getSubject();
        if (subject == null) {
            return false;
        }
        String command = message.getBody().trim();
        // "colors" is consumed whatever the body is, so it never shows as chat text; its content
        // is not read here.
        if (subject.equals("colors")) {
            return true; // the colour prices: JsonColorManager waits for this answer itself
        }
        if (command.equals("points")) {
            // The balance is kept as the trimmed subject text, without being parsed as a number.
            IncomingMessageListener.cachedTitle = subject.trim();
            AppRegistry.eventDispatcher.dispatch(78, "POINTS", new Bundle(), null); // the points screen shows it
            return true;
        }
        if (command.equals("prices")) {
            // Split on whitespace runs, e.g. " 10 20  30 " gives slots 0, 1, 2 = "10", "20", "30".
            // An empty subject still sets slot 0, to "".
            String[] prices = subject.trim().split("\\s+");
            for (int i = 0; i < prices.length; i++) {
                IncomingMessageListener.setPriceField(i, prices[i]);
            }
            return true;
        }
        return false;
    }

    /**
     * Asks the system JID for this account's own VIP ("tmez") state, the query the profile page
     * sends for other users.
     */
    public static void bb4(IncomingMessageListener listener) {
        XMPPConnection connection = MelodyService.getInstance().getConnection(MelodyService.currentAccount);
        if (connection != null && connection.getUser() != null) {
            // The subject is this account's own local part and the body the query word.
            sendToSystem(connection, StringUtils.parseName(connection.getUser()), "tmez");
        }
    }

    /**
     * A page pushed by the system JID to a private chat goes to the ads view (event 466).
     */
    public static boolean takePushedPage(Message message) {
        // Only a message from the system JID with body "url" counts; the page address is its
        // subject.
        if (!fromSystem(message) || !message.getBody().trim().equals("url") || message.getSubject() == null) {
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putString("url", message.getSubject().trim());
        AppRegistry.eventDispatcher.dispatch(466, "url", bundle, null);
        return true;
    }

    /**
     * A room message carrying a page in its "url" property is an effect for that room's overlay
     * (event 467 with "url" and "room"), not chat text.
     */
    public static boolean takeRoomEffectPage(Message message) {
        // Any sender's message with a "url" property is taken; the room is the sender's bare
        // address, i.e. the room JID without the nickname.
        Object url = message.getProperty("url");
        if (url == null) {
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putString("url", url.toString());
        bundle.putString("room", StringUtils.parseBareAddress(message.getFrom()));
        AppRegistry.eventDispatcher.dispatch(467, "url", bundle, null);
        return true;
    }

    /**
     * The web address a room's page name is appended to (the room's audio page; index 2 is the
     * only one asked for): the server's web host from ServerConfig.
     */
    public static String majd18(int index) {
        // The index is not used; every index returns ServerConfig.WEB_URL.
        return ServerConfig.WEB_URL;
    }

    // ========== pushed pages ==========

    /**
     * Shows the VIP page: an address is loaded, anything else is shown as HTML.
     */
    public static void showVipPage(WebView webView, String body) {
        String content = body.trim();
        // Only http and https addresses are loaded; anything else, including other schemes, is
        // shown as HTML with no base URL.
        if (content.startsWith("http://") || content.startsWith("https://")) {
            webView.loadUrl(content);
        } else {
            webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        }
    }

    /**
     * The main screen's ad page has started loading: remember it and hide it after its time.
     */
    public static void majd23(org.nornevo.android.kmal.ThreadWebviewRunnable task, final WebView view, String url) {
        MainActivity.savedWebviewUrl = url;
        // A wall-clock expiry, e.g. loading at t gives t + 20000 ms, matching the delay of the
        // hide timer below.
        MainActivity.webviewExpireTime = System.currentTimeMillis() + AD_SHOW_MS;
        MainActivity.isWebviewVisible = true;
        MainActivity.isWebviewShowing = true;
        MainActivity.isQueueRunning = true;
        MainActivity.shouldRestoreOnResume = true;
        // Drop the pending hide first, so a new page gets its full 20 s instead of being hidden by
        // the earlier page's timer.
        MainActivity.webviewHandler.removeCallbacks(MainActivity.currentHideRunnable);
        MainActivity.currentHideRunnable = new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                // After hiding, the state is cleared so the page is not restored on resume.
                majd24();
            }
        };
        MainActivity.webviewHandler.postDelayed(MainActivity.currentHideRunnable, AD_SHOW_MS);
    }

    /**
     * The main screen's ad page was hidden: nothing is left to restore.
     */
    public static void majd24() {
        MainActivity.isWebviewShowing = false;
        MainActivity.isWebviewVisible = false;
        MainActivity.isQueueRunning = false;
        MainActivity.shouldRestoreOnResume = false;
        MainActivity.savedWebviewUrl = null;
        MainActivity.currentHideRunnable = null;
    }

    /**
     * The chat screen's ad page has started loading: remember it and hide it after its time.
     */
    public static void majd21(org.nornevo.android.Chats.ThreadWebviewRunnable task, WebView view, String url) {
        ActivityChatDetails.savedWebviewUrl = url;
        ActivityChatDetails.webviewExpireTime = System.currentTimeMillis() + CHAT_AD_SHOW_MS;
        ActivityChatDetails.isWebviewVisible = true;
        ActivityChatDetails.isWebviewShowing = true;
        ActivityChatDetails.shouldRestoreOnResume = true;
        // As on the main screen, a new page cancels the earlier page's hide and restarts the 10 s.
        ActivityChatDetails.webviewHandler.removeCallbacks(ActivityChatDetails.currentHideRunnable);
        ActivityChatDetails.currentHideRunnable = new WebviewCleanupRunnable(task, view);
        ActivityChatDetails.webviewHandler.postDelayed(ActivityChatDetails.currentHideRunnable, CHAT_AD_SHOW_MS);
    }

    /**
     * The chat screen's ad page was hidden.
     */
    public static void majd22(WebviewCleanupRunnable task) {
        // The task is not used; only the chat screen's shared state is cleared.
        clearChatWebview();
    }

    /**
     * Shows the effect page of the task's saved state ("url") in the chat screen's overlay.
     */
    public static void restoreEffectPage(ShowWebviewTask task) {
        // Nothing was saved, so there is nothing to restore.
        if (task.savedState == null) {
            return;
        }
        WebView view = task.owner.findViewById(R.id.webview_notification);
        // A screen without the overlay view is skipped.
        if (view != null) {
            task.showWebviewWithQueue(view, task.savedState.getString("url"));
        }
    }

    /**
     * The chat screen's effect page was hidden.
     */
    public static void clearEffectPage(ShowWebviewTask task, WebView view) {
        // The view is not touched here; hiding it is left to the caller, and only the shared state
        // is reset.
        clearChatWebview();
    }

    private static void clearChatWebview() {
        ActivityChatDetails.isWebviewShowing = false;
        ActivityChatDetails.isWebviewVisible = false;
        ActivityChatDetails.isQueueRunning = false;
        ActivityChatDetails.shouldRestoreOnResume = false;
        ActivityChatDetails.savedWebviewUrl = null;
        ActivityChatDetails.currentHideRunnable = null;
    }

    // ========== profile effects shop ==========

    public static void executeSendPointsUpdate(XMPPConnection connection) {
        sendToSystem(connection, "points", "points");
    }

    public static void executeSendProfileMessage(org.nornevo.android.activities.SimpleEffectsAdapter adapter, String title) {
        // Type "message" with no id and no price sends the title as the profile message.
        sendShopOrder(adapter.xmppConnection, PROFILE_SHOP, MESSAGE_TYPE, null, null, title);
    }

    /**
     * The product name is the effect id (the catalogue gives both the same value).
     */
    public static void executeSendXMPPMessage(org.nornevo.android.activities.SimpleEffectsAdapter adapter,
                                              String productName, String price, String type) {
        // With a price this is a purchase, and the product name goes in the id line.
        sendShopOrder(adapter.xmppConnection, PROFILE_SHOP, type, productName, price, null);
    }

    public static void executeSendXMPPMessageNoToast(org.nornevo.android.activities.SimpleEffectsAdapter adapter,
                                                     String productName, String type, String effectId, String price) {
        // productName is not sent; the id line carries effectId.
        sendShopOrder(adapter.xmppConnection, PROFILE_SHOP, type, effectId, price, null);
    }

    public static void executeSendDeactivateMessage(org.nornevo.android.activities.SimpleEffectsAdapter adapter,
                                                    org.nornevo.android.activities.Effect effect) {
        // Only the type is sent, which the server takes as a deactivation.
        sendShopOrder(adapter.xmppConnection, PROFILE_SHOP, effect.type, null, null, null);
    }

    /**
     * The buy is confirmed: order it, record it as owned and ask for the new balance. Nothing is
     * recorded without a connection.
     */
    public static void executePurchase(org.nornevo.android.activities.SimpleEffectsAdapter adapter,
                                       org.nornevo.android.activities.Effect effect) {
        // Without a connection only sendXMPPMessage is called: the effect is not recorded as
        // owned, no balance is asked for and the listener is not told.
        if (adapter.xmppConnection == null) {
            adapter.sendXMPPMessage(effect.name, String.valueOf(effect.price), effect.type, effect.id);
            return;
        }
        adapter.sendXMPPMessageNoToast(effect.name, effect.type, effect.id, String.valueOf(effect.price));
        // The effect counts as owned as soon as the order is sent, before the server answers.
        adapter.addPurchasedEffect(effect.id);
        // The new balance arrives later as a "points" answer, handled in bb6.
        adapter.sendPointsUpdate();
        if (adapter.listener != null) {
            adapter.listener.onEffectPurchased(effect.id, effect.name);
            adapter.listener.onStatisticsChanged();
        }
    }

    /**
     * Buying again orders the effect again; the server decides and the balance is asked for.
     */
    public static void executeRepurchase(org.nornevo.android.activities.SimpleEffectsAdapter adapter,
                                         org.nornevo.android.activities.Effect effect) {
        adapter.sendXMPPMessage(effect.name, String.valueOf(effect.price), effect.type, effect.id);
        adapter.sendPointsUpdate();
    }

    /**
     * Activates an owned effect; the last activation of a text or image effect wins.
     */
    public static void executeActivateMessage(org.nornevo.android.activities.SimpleEffectsAdapter adapter,
                                              org.nornevo.android.activities.Effect effect) {
        adapter.sendXMPPMessageNoToast(effect.name, effect.type, effect.id, null);
        // A "text" effect clears the active "image" effect, and an "image" effect clears the
        // active "text" effect.
        adapter.clearActiveEffect(effect.type.equals("text") ? "image" : "text");
        adapter.setActiveEffectId(effect.id, effect.type);
        adapter.updateDisplay();
        if (adapter.listener != null) {
            adapter.listener.onEffectActivated(effect.id, effect.name);
        }
    }

    /**
     * Preview: the effect's name over the profile message it decorates.
     */
    public static void executeOnClick(org.nornevo.android.activities.SimpleEffectsAdapter adapter,
                                      org.nornevo.android.activities.Effect effect) {
        showPreview(adapter.context, effect.name, adapter.userMessage);
    }

    private static void showPreview(android.content.Context context, String effectName, String text) {
        // The single button has no listener and only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(effectName)
                .setMessage(text)
                .setPositiveButton("حسناً", null)
                .show();
    }

    // ========== room effects shop ==========

    public static void sendPointsRequest(XMPPConnection connection) {
        sendToSystem(connection, "points", "points");
    }

    public static void sendRoomMessage(org.nornevo.android.rooms.SimpleEffectsAdapter adapter, String newMessage) {
        sendShopOrder(adapter.xmppConnection, ROOM_SHOP, MESSAGE_TYPE, null, null, newMessage);
    }

    public static void sendEffectMessage(org.nornevo.android.rooms.SimpleEffectsAdapter adapter, String type,
                                         String effectId, String effectPrompt, String price) {
        sendShopOrder(adapter.xmppConnection, ROOM_SHOP, type, effectId, price, effectPrompt);
    }

    /**
     * The type word of a deactivation: 0 text, 1 nick, anything else image.
     */
    public static String getEffectMessageType(int index) {
        // E.g. 0 gives "text", 1 gives "nick", and 2 or -1 gives "image".
        if (index == 0) {
            return "text";
        }
        return index == 1 ? "nick" : "image";
    }

    public static void handlePurchaseConfirmed(org.nornevo.android.rooms.SimpleEffectsAdapter adapter,
                                               org.nornevo.android.activities.Effect effect) {
        if (adapter.xmppConnection == null) {
            // The room adapter takes type, id, text and price in that order; a purchase sends no
            // text.
            adapter.sendXMPPMessage(effect.type, effect.id, null, String.valueOf(effect.price));
            return;
        }
        adapter.sendXMPPMessageNoToast(effect.type, effect.id, null, String.valueOf(effect.price));
        adapter.addPurchasedEffect(effect.id);
        adapter.sendPointsUpdate();
        if (adapter.listener != null) {
            // The room listener gets the effect name and the user's JID, not the effect id.
            adapter.listener.onEffectPurchased(effect.name, adapter.userJid);
            adapter.listener.onStatisticsChanged();
        }
    }

    public static void resetPurchase(org.nornevo.android.rooms.SimpleEffectsAdapter adapter,
                                     org.nornevo.android.activities.Effect effect) {
        adapter.sendXMPPMessage(effect.type, effect.id, null, String.valueOf(effect.price));
        adapter.sendPointsUpdate();
    }

    /**
     * Activates an owned effect with what it shows on entering a room: the distinction message
     * for a text effect, the nickname otherwise. Text and image effects replace each other.
     */
    public static void activateEffect(org.nornevo.android.rooms.SimpleEffectsAdapter adapter,
                                      org.nornevo.android.activities.Effect effect) {
        // The same text that showEffectPreview shows is sent with the activation.
        String prompt = effect.type.equals("text") ? adapter.userMessage : adapter.loadNickname();
        adapter.sendXMPPMessageNoToast(effect.type, effect.id, prompt, null);
        // A nick effect leaves the text and image effects active; only text and image replace each
        // other.
        if (!effect.type.equals("nick")) {
            adapter.clearActiveEffect(effect.type.equals("text") ? "image" : "text");
        }
        adapter.setActiveEffectId(effect.id, effect.type);
        adapter.updateDisplay();
        if (adapter.listener != null) {
            // The room is only known when the adapter belongs to RoomEffectsActivity; otherwise
            // the listener gets null.
            String room = adapter.context instanceof RoomEffectsActivity
                    ? ((RoomEffectsActivity) adapter.context).currentRoomJid : null;
            adapter.listener.onEffectActivated(effect.name, room);
        }
    }

    public static void showEffectPreview(org.nornevo.android.rooms.SimpleEffectsAdapter adapter,
                                         org.nornevo.android.activities.Effect effect) {
        showPreview(adapter.context, effect.name,
                effect.type.equals("text") ? adapter.userMessage : adapter.loadNickname());
    }
}
