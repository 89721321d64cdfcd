// Stand-in for HTextView's RainbowTextView (com.hanks:htextview-rainbow, not served): a TextView
// whose text is painted with a rainbow gradient that keeps sliding along the text.
package com.hanks.htextview.rainbow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

public class RainbowTextView extends TextView {

    private static final int[] COLORS = {0xFFFF2B22, 0xFFFF7F22, 0xFFEDFF22, 0xFF22FF22, 0xFF22F4FF, 0xFF2239FF, 0xFF5400F7};
    private final Matrix matrix = new Matrix();
    private LinearGradient gradient;
    private float offset;

    /**
     * Only TextView reads the attributes; the library's colorSpace and colorSpeed attributes are
     * ignored, so the gradient's width and speed stay fixed.
     */
    public RainbowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        gradient = new LinearGradient(0, 0, Math.max(w, 1), 0, COLORS, null, Shader.TileMode.MIRROR);
        getPaint().setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (gradient != null) {
            offset = (offset + getWidth() / 60f) % Math.max(2 * getWidth(), 1);
            matrix.setTranslate(offset, 0);
            gradient.setLocalMatrix(matrix);
            postInvalidateDelayed(50);
        }
        super.onDraw(canvas);
    }
}
