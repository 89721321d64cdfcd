/*
 * Hides the WebView that ThreadWebviewRunnable showed, if it is not null, then passes this
 * runnable to CryptoUtils.majd22. The owner reference is stored, but run does not read it.
 */
package org.nornevo.android.Chats;

import android.view.View;
import android.webkit.WebView;

import org.nornevo.android.utils.CryptoUtils;

public class WebviewCleanupRunnable implements Runnable {
    final ThreadWebviewRunnable owner;
    final WebView webview;

    public WebviewCleanupRunnable(ThreadWebviewRunnable threadWebviewRunnable, WebView webView) {
        this.owner = threadWebviewRunnable;
        this.webview = webView;
    }

    @Override
    public void run() {
        if (this.webview != null) {
            this.webview.setVisibility(View.GONE);
        }
        CryptoUtils.majd22(this);
    }
}
