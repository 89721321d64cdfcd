// Stand-in for FPSAnimator's Container (not served): a group of display objects drawn together.
package com.daasuu.library;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

public class Container {

    private final List<DisplayObject> children = new ArrayList<DisplayObject>();

    public Container addChild(DisplayObject child) {
        synchronized (children) {
            children.add(child);
        }
        return this;
    }

    public void removeAllChildren() {
        synchronized (children) {
            children.clear();
        }
    }

    void draw(Canvas canvas) {
        synchronized (children) {
            for (DisplayObject child : children) child.draw(canvas);
        }
    }
}
