/*
 * Reacts to a switch that turns off the notification WebView. The new checked state is stored in
 * ActivityChatDetails.isWebviewDisabled either way. Turning it on also hides the view, clears the
 * shared visibility, restore and URL state, removes the pending hide callback from webviewHandler
 * and shows a short toast.
 */
package org.nornevo.android.Chats;

import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Toast;

import org.nornevo.R;

class WebviewToggleListener implements CompoundButton.OnCheckedChangeListener {
    final ActivityChatDetails activity;

    WebviewToggleListener(ActivityChatDetails activityChatDetails) {
        this.activity = activityChatDetails;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean disabled) {
        ActivityChatDetails.isWebviewDisabled = disabled;
        if (disabled) {
            // This cleanup runs only if the layout has a webview_notification view, and unchecking
            // the switch does not show the view again.
            WebView webView = (WebView) this.activity.findViewById(R.id.webview_notification);
            if (webView != null) {
                webView.setVisibility(View.GONE);
                ActivityChatDetails.isWebviewVisible = false;
                ActivityChatDetails.isWebviewShowing = false;
                ActivityChatDetails.shouldRestoreOnResume = false;
                ActivityChatDetails.savedWebviewUrl = null;
                ActivityChatDetails.webviewHandler.removeCallbacks(ActivityChatDetails.currentHideRunnable);
                Toast.makeText(this.activity, "تم إيقاف عرض WebView", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
