/*
 * Hides the given WebView if there is one, then clears the shared WebView state in
 * ActivityChatDetails: the showing flag goes off, the current URL becomes null and the expiry time
 * becomes zero. The activity field is stored, but run does not read it.
 */
package org.nornevo.android.Chats;

import android.view.View;
import android.webkit.WebView;

class RestoreWebviewRunnable implements Runnable {
    final ActivityChatDetails activity;
    final WebView webview;

    RestoreWebviewRunnable(ActivityChatDetails activityChatDetails, WebView webView) {
        this.activity = activityChatDetails;
        this.webview = webView;
    }

    @Override
    public void run() {
        if (this.webview != null) {
            this.webview.setVisibility(View.GONE);
        }
        ActivityChatDetails.isWebviewShowing = false;
        ActivityChatDetails.currentWebviewUrl = null;
        ActivityChatDetails.webviewExpireTime = 0;
    }
}
