/*
 * Shows a web page on the chat screen for ten seconds, then hides it. showWebviewWithQueue sets
 * the shared static flags on ActivityChatDetails. It then loads the URL with JavaScript on and
 * schedules a HideWebviewTask on the shared handler. run passes this task to restoreEffectPage,
 * which can use owner and savedState.
 */
package org.nornevo.android.Chats;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import org.nornevo.android.utils.CryptoUtils;

/**
 * Runs restoreEffectPage with this task. It also holds the saved state of the activity.
 */
public class ShowWebviewTask implements Runnable {

    public final ActivityChatDetails owner;
    public final Bundle savedState;

    ShowWebviewTask(ActivityChatDetails details,Bundle bundle){
        owner=details;
        savedState=bundle;
    }

    public void run() {

        CryptoUtils.restoreEffectPage(this);
    }






    public void showWebviewWithQueue(WebView view, String url) {

        // Returns before any state changes when the hide_sub menu item has turned display off.
        if (ActivityChatDetails.isWebviewDisabled) {
            return; // المستخدم عطّل العرض
        }

        if (url == null) {
            url = "about:blank"; // fallback خفيف
        }

        ActivityChatDetails.savedWebviewUrl = url;

        ActivityChatDetails.isWebviewVisible = true;
        ActivityChatDetails.isWebviewShowing = true;
        ActivityChatDetails.isQueueRunning = true;
        ActivityChatDetails.shouldRestoreOnResume = true;

        // ⏳ عشر ثواني
        ActivityChatDetails.webviewExpireTime = System.currentTimeMillis() + 10000;

        view.setVisibility(View.VISIBLE);
        view.setAlpha(1.0f);
        view.setBackgroundColor(Color.TRANSPARENT);

        view.getSettings().setJavaScriptEnabled(true);
        view.loadUrl(url);

        // Clearing every pending callback first means a new call restarts the ten-second timer, so
        // an earlier hide cannot cut the new page short.
        ActivityChatDetails.webviewHandler.removeCallbacksAndMessages(null);
        ActivityChatDetails.currentHideRunnable = new HideWebviewTask(this,view);
        ActivityChatDetails.webviewHandler.postDelayed(ActivityChatDetails.currentHideRunnable, 10000);
    }
}
