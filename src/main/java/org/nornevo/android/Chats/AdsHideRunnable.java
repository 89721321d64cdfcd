/*
 * Hides the ad WebView once its timed display ends and resets the shared static WebView state in
 * ActivityChatDetails, so the ad is neither showing nor restored on resume and no hide callback
 * stays recorded.
 */
package org.nornevo.android.Chats;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;

class AdsHideRunnable implements Runnable {

    private final WebView webview;

    AdsHideRunnable(WebView webView) {
        this.webview = webView;
    }

    @Override
    public void run() {
        Log.d("ActivityChatDetails", "⏰ 10 ثوان انتهت - إخفاء WebView Ads");
        if (webview != null) {
            webview.setVisibility(View.GONE);
            Log.d("ActivityChatDetails", "WebView Ads مخفي");
        }
        // These flags are cleared even when the view is null, so the activity's state always ends
        // as "no ad showing".
        ActivityChatDetails.isWebviewShowing = false;
        ActivityChatDetails.isWebviewVisible = false;
        ActivityChatDetails.shouldRestoreOnResume = false;
        ActivityChatDetails.savedWebviewUrl = null;
        ActivityChatDetails.currentHideRunnable = null;
    }
}
