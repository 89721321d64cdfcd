// Stand-in for FPSAnimator's SpriteSheetDrawer (not served): draws one frame of a sprite sheet per
// step; frequency is the number of ticks per frame.
package com.daasuu.library.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class SpriteSheetDrawer {

    private final Bitmap sheet;
    private final int frameWidth;
    private final int frameHeight;
    private final int frameNum;
    private final int framesPerLine;
    private boolean loop;
    private int frequency = 1;
    private int tick;
    private int frame;

    public SpriteSheetDrawer(Bitmap sheet, int frameWidth, int frameHeight, int frameNum, int framesPerLine) {
        this.sheet = sheet;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.frameNum = frameNum;
        this.framesPerLine = framesPerLine;
    }

    public SpriteSheetDrawer spriteLoop(boolean loop) {
        this.loop = loop;
        return this;
    }

    public SpriteSheetDrawer frequency(int frequency) {
        this.frequency = Math.max(1, frequency);
        return this;
    }

    public void draw(Canvas canvas, float x, float y) {
        if (sheet == null || frame >= frameNum) return;
        int left = (frame % framesPerLine) * frameWidth;
        int top = (frame / framesPerLine) * frameHeight;
        canvas.drawBitmap(sheet, new Rect(left, top, left + frameWidth, top + frameHeight),
                new RectF(x, y, x + frameWidth, y + frameHeight), null);
        if (++tick % frequency == 0) {
            frame++;
            if (frame >= frameNum && loop) frame = 0;
        }
    }
}
