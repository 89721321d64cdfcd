// Stand-in for FPSAnimator's UI util (not served; obfuscated name kept): c = window width,
// b = window height, a = status bar height, in pixels.
package com.daasuu.library.l;

import android.content.Context;
import android.content.res.Resources;

public class a_2 {

    public static float c(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float b(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float a(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
