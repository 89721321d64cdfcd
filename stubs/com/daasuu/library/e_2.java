// Stand-in for FPSAnimator's DisplayObject (not served; obfuscated name kept): one drawer placed at
// a position. b(drawer) = with(drawer), giving the composer that places it.
package com.daasuu.library;

import android.graphics.Canvas;

import com.daasuu.library.g.b_2;
import com.daasuu.library.i.c_2;

public class e_2 {

    private c_2 drawer;
    private float x;
    private float y;

    /** with(drawer) */
    public b_2 b(c_2 drawer) {
        this.drawer = drawer;
        return new b_2(this);
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    void draw(Canvas canvas) {
        if (drawer != null) drawer.draw(canvas, x, y);
    }
}
