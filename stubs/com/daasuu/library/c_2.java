// Stand-in for FPSAnimator's Container (not served; obfuscated name kept): a group of display
// objects drawn together. a(e_2) = addChild, b() = removeAllChildren.
package com.daasuu.library;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

public class c_2 {

    private final List<e_2> children = new ArrayList<e_2>();

    /** addChild */
    public c_2 a(e_2 child) {
        synchronized (children) {
            children.add(child);
        }
        return this;
    }

    /** removeAllChildren */
    public void b() {
        synchronized (children) {
            children.clear();
        }
    }

    void draw(Canvas canvas) {
        synchronized (children) {
            for (e_2 child : children) child.draw(canvas);
        }
    }
}
