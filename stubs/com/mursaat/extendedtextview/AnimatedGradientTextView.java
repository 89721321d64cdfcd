// Stand-in for AnimatedGradientTextView (com.mursaat.extendedtextview, not served): a TextView whose
// text is painted with a two-colour gradient that keeps moving across it.
package com.mursaat.extendedtextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

public class AnimatedGradientTextView extends TextView {

    private final Matrix matrix = new Matrix();
    private LinearGradient gradient;
    private float offset;

    public AnimatedGradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient always runs from the text colour to a fixed gold, whereas the library reads
        // its colours, angle and speed from the colors, angle and speed attributes.
        gradient = new LinearGradient(0, 0, Math.max(w, 1), 0, getCurrentTextColor(), 0xFFFFD700, Shader.TileMode.MIRROR);
        getPaint().setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (gradient != null && getVisibility() == VISIBLE) {
            offset = (offset + getWidth() / 80f) % Math.max(2 * getWidth(), 1);
            matrix.setTranslate(offset, 0);
            gradient.setLocalMatrix(matrix);
            postInvalidateDelayed(40);
        }
        super.onDraw(canvas);
    }
}
