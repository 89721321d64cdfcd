package org.nornevo.android.Chats;

import android.view.View;
import android.webkit.WebView;

import org.nornevo.android.utils.CryptoUtils;

/**
 * Posted by showWebviewTask after 10000 ms to end one effect display.
 */
class HideWebviewTask implements Runnable {
    final ShowWebviewTask owner;
    final WebView view;
    HideWebviewTask(ShowWebviewTask task,WebView webView){
        owner=task;
        view=webView;
    }
    public void run() {
        // A null view is allowed here. The call to clearEffectPage below still runs.
        if (view != null) view.setVisibility(View.GONE);





        CryptoUtils.clearEffectPage(owner,view);
    }
}
