/*
 * Shows a URL from an event bundle in the main screen's web panel; MainActivity.onEvent runs it
 * through the service's post. When no MainActivity is resumed, it parks the URL with a deadline
 * 20000 ms ahead for onResume to show. Otherwise it ends any panel already showing, then loads the
 * new URL with JavaScript enabled.
 */
package org.nornevo.android.kmal;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import org.nornevo.R;
import org.nornevo.android.utils.CryptoUtils;

public class ThreadWebviewRunnable implements Runnable {
    final MainActivity activity;
    final Bundle bundle;

    ThreadWebviewRunnable(MainActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        if (MainActivity.currentInstance == null) {
            // Save the URL for later display
            String savedUrl = bundle.getString("url");
            if (savedUrl != null) {
                MainActivity.pendingThreadUrl = savedUrl;
                MainActivity.pendingThreadExpireTime = System.currentTimeMillis() + 20000;
                MainActivity.hasPendingThread = true;
            }
            return;
        }

        final String url = bundle.getString("url");
        if(url == null) {
            return;
        }

        if (MainActivity.isWebviewShowing) {
            // removeCallbacks stops the old hide task from firing later. Running it directly hides
            // the old panel at once.
            MainActivity.webviewHandler.removeCallbacks(MainActivity.currentHideRunnable);
            if (MainActivity.currentHideRunnable != null) {
                MainActivity.currentHideRunnable.run();
            }
            MainActivity.isWebviewShowing = false;
            MainActivity.isWebviewVisible = false;
        }

        final WebView webviewAds = (WebView) MainActivity.currentInstance.findViewById(R.id.webview_ads);
        if (webviewAds == null) {
            return;
        }

        showWebviewWithQueue(webviewAds, url);
    }

    void showWebviewWithQueue(WebView webviewAds, String url){
        // While isWebviewDisabled is true, nothing is shown.
        if(MainActivity.isWebviewDisabled){
            return;
        }
        if(url == null){
            url = "about:blank";
        }

        webviewAds.setVisibility(View.VISIBLE);
        webviewAds.setAlpha(1.0f);
        webviewAds.setBackgroundColor(Color.TRANSPARENT);
        webviewAds.getSettings().setJavaScriptEnabled(true);
        webviewAds.loadUrl(url);
        CryptoUtils.majd23(this,webviewAds,url);
    }
}
