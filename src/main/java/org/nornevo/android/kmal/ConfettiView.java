/*
 * A view that, after burst(), draws one anti-aliased circle of radius 30 at its centre for 1.5
 * seconds and then clears. The circle's colour is picked at random from a four-entry opaque
 * palette.
 */
package org.nornevo.android.kmal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class ConfettiView extends View {

    private Random random = new Random();
    private int[] colors = new int[]{
            0xFFFBC4E3, // Pink
            0xFFFFFF00, // Yellow
            0xFF00FF00, // Green
            0xFF005F60, // Teal
    };
    private boolean running = false;

    public ConfettiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The Handler uses the calling thread's Looper. Each call posts its own reset, so an earlier
     * call's reset can end a later burst early.
     */
    public void burst() {
        running = true;
        invalidate();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                running = false;
                invalidate();
            }
        }, 1500);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!running) return;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The colour is picked on every draw, so any redraw during a burst may change it.
        paint.setColor(colors[random.nextInt(colors.length)]);

        // Draw something simple like a burst
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, 30, paint);
    }

    public static class Confetti {
        public float x, y, speed, size, rotation, rotationSpeed;
        public Paint paint;
    }
}
