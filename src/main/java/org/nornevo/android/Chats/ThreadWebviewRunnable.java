/*
 * Shows the ad WebView with the URL taken from the bundle's url extra, then passes this runnable,
 * the view and the URL to CryptoUtils.majd21. It returns without doing anything when the extra is
 * missing or the layout has no webview_ads view.
 */
package org.nornevo.android.Chats;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import org.nornevo.R;
import org.nornevo.android.utils.CryptoUtils;

public class ThreadWebviewRunnable implements Runnable {
    final ActivityChatDetails activity;
    final Bundle extras;

    ThreadWebviewRunnable(ActivityChatDetails activityChatDetails, Bundle bundle) {
        this.activity = activityChatDetails;
        this.extras = bundle;
    }

    @Override
    public void run() {
        String url = this.extras.getString("url");
        if (url == null) {
            return;
        }
        WebView webView = (WebView) this.activity.findViewById(R.id.webview_ads);
        if (webView == null) {
            return;
        }
        webView.setVisibility(View.VISIBLE);
        webView.invalidate();
        // Fully transparent, so the page draws over the screen behind it.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript is enabled before loadUrl, so the page's scripts run from its first load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        CryptoUtils.majd21(this, webView, url);
    }
}
