/*
 * WebView that keeps touch gestures for itself by asking its parents not to intercept each event,
 * then handles the event as usual.
 */
package org.nornevo.android.kmal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchyWebView extends WebView {
  public TouchyWebView(Context context) {
    super(context); }

  public TouchyWebView(Context context, AttributeSet attrs) {
    super(context, attrs); }

  public TouchyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public boolean onTouchEvent(MotionEvent event) {
    // Repeated on every event because a parent clears this request when a new gesture starts.
    requestDisallowInterceptTouchEvent(true);
    return super.onTouchEvent(event);
  }
}
