// Stand-in for FPSAnimator's Util (not served; obfuscated name kept): a(dp, context) = convertDpToPixel.
package com.daasuu.library.l;

import android.content.Context;

public class b_2 {

    public static float a(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
