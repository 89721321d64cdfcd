// Stand-in for FPSAnimator's UIUtil (not served): the window's width and height and the status bar's
// height, in pixels.
package com.daasuu.library.util;

import android.content.Context;
import android.content.res.Resources;

public class UIUtil {

    public static float getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float getWindowHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
