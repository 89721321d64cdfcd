// Stand-in for Android-SpinKit's SpriteContainer (not served): a sprite made of several dots, laid on
// a turning ring or in a pulsing row.
package com.github.ybq.android.spinkit.sprite;

import android.graphics.Canvas;
import android.graphics.Rect;

public class SpriteContainer extends Sprite {

    private final int count;
    private final boolean ring;

    public SpriteContainer(int count, boolean ring) {
        this.count = count;
        this.ring = ring;
    }

    @Override
    protected void drawFrame(Canvas canvas, float progress) {
        Rect b = getBounds();
        if (b.isEmpty()) return;
        float size = Math.min(b.width(), b.height());
        for (int i = 0; i < count; i++) {
            float phase = (progress + (float) i / count) % 1f;
            float scale = (float) (0.5 + 0.5 * Math.sin(phase * 2 * Math.PI));
            if (ring) {
                double angle = 2 * Math.PI * i / count;
                float r = size / 2 - size / 10;
                canvas.drawCircle(b.exactCenterX() + (float) (r * Math.cos(angle)),
                        b.exactCenterY() + (float) (r * Math.sin(angle)), size / 10 * scale, paint);
            } else {
                float step = b.width() / (float) count;
                canvas.drawCircle(b.left + step * (i + 0.5f), b.exactCenterY(),
                        Math.min(step, b.height()) / 2 * scale, paint);
            }
        }
    }
}
