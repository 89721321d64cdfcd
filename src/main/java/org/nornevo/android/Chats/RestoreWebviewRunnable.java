package org.nornevo.android.Chats;

import android.view.View;
import android.webkit.WebView;

/**
 * Hides the given WebView and forgets which URL it was showing.
 */
class RestoreWebviewRunnable implements Runnable {
    final ActivityChatDetails activity;
    final WebView webview;

    RestoreWebviewRunnable(ActivityChatDetails activityChatDetails, WebView webView) {
        this.activity = activityChatDetails;
        this.webview = webView;
    }

    @Override
    public void run() {
        WebView webView = this.webview;
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
        ActivityChatDetails.isWebviewShowing = false;
        ActivityChatDetails.currentWebviewUrl = null;
        // Zero means no pending expiry.
        ActivityChatDetails.webviewExpireTime = 0;
    }
}
