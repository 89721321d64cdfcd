// Stand-in for FPSAnimator's DisplayObject (not served): one drawer placed at a position. with(drawer)
// gives the composer that places it.
package com.daasuu.library;

import android.graphics.Canvas;

import com.daasuu.library.animator.TweenAnimator;
import com.daasuu.library.drawer.SpriteSheetDrawer;

public class DisplayObject {

    private SpriteSheetDrawer drawer;
    private float x;
    private float y;

    public TweenAnimator with(SpriteSheetDrawer drawer) {
        this.drawer = drawer;
        return new TweenAnimator(this);
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    void draw(Canvas canvas) {
        if (drawer != null) drawer.draw(canvas, x, y);
    }
}
