// Stand-in for Android-SpinKit's Sprite (com.github.ybq:Android-SpinKit, not served): an animated
// drawable whose frame follows a repeating 0..1 clock.
package com.github.ybq.android.spinkit.sprite;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

public abstract class Sprite extends Drawable implements Animatable, ValueAnimator.AnimatorUpdateListener {

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected float progress;
    private ValueAnimator animator;

    protected Sprite() {
        paint.setColor(Color.WHITE);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    protected abstract void drawFrame(Canvas canvas, float progress);

    @Override
    public void draw(Canvas canvas) {
        drawFrame(canvas, progress);
    }

    @Override
    public void start() {
        if (isRunning()) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this);
        animator.start();
    }

    @Override
    public void stop() {
        if (animator != null) animator.cancel();
        animator = null;
    }

    @Override
    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        progress = (Float) animation.getAnimatedValue();
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
