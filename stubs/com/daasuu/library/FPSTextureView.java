// Stand-in for FPSAnimator's FPSTextureView (com.daasuu:FPSAnimator, not served): a view that redraws
// its containers about 30 times a second while ticking.
package com.daasuu.library;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's FPSTextureView, which is a TextureView, this stub is a plain View whose
 * frames are painted in onDraw after invalidate().
 */
public class FPSTextureView extends View {

    private static final long FRAME_MS = 1000 / 30;
    private final List<Container> children = new ArrayList<Container>();
    private boolean ticking;

    private final Runnable tick = new Runnable() {
        public void run() {
            if (!ticking) return;
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public FPSTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FPSTextureView addChild(Container container) {
        synchronized (children) {
            children.add(container);
        }
        return this;
    }

    public void tickStart() {
        post(new Runnable() {
            public void run() {
                if (ticking) return;
                ticking = true;
                post(tick);
            }
        });
    }

    public void tickStop() {
        post(new Runnable() {
            public void run() {
                ticking = false;
                removeCallbacks(tick);
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!ticking) return;
        synchronized (children) {
            for (Container container : children) container.draw(canvas);
        }
    }
}
