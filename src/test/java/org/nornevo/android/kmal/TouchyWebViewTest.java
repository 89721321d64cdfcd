/*
 * A Robolectric test that signs in a fresh account, builds the main screen, and sends a single
 * press to its vip web view. It expects the view to have asked its direct parent to stop
 * intercepting touch events.
 */
package org.nornevo.android.kmal;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.TestAccounts;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowViewGroup;

/** The main screen's VIP page keeps its touches from the views around it. */
@RunWith(RobolectricTestRunner.class)
public class TouchyWebViewTest {

    @Test
    public void touchOnTheVipPageKeepsItFromTheParentsScrolling() throws Exception {
        TestAccounts.signIn(TestAccounts.register("tou"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TouchyWebView vip = main.findViewById(R.id.vip);
        // MotionEvent.obtain(downTime 0, eventTime 0, action, x 5, y 5, metaState 0) builds a
        // press at (5, 5) in view coordinates.
        vip.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowViewGroup parent = org.robolectric.Shadows.shadowOf((ViewGroup) vip.getParent());
        // The group shadow keeps the last value passed to requestDisallowInterceptTouchEvent, so
        // true here means the view made that request on ACTION_DOWN.
        assertTrue(parent.getDisallowInterceptTouchEvent());
    }
}
