/*
 * Paints the view's text with a rainbow gradient. The gradient is rebuilt on each size change so
 * that it always spans the view's current width.
 */
package org.nornevo.android.kmal;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text is painted with a horizontal rainbow gradient across its width.
 */
public class RainbowTextViewz extends TextView {

	private static final int[] COLORS = {0xFFFF0000, 0xFFFF7F00, 0xFFFFFF00, 0xFF00FF00,
			0xFF0000FF, 0xFF4B0082, 0xFF9400D3};

	public RainbowTextViewz(Context context) {
		super(context);
	}

	public RainbowTextViewz(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RainbowTextViewz(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// With null positions the seven colors are spread evenly from x=0 to x=w, and CLAMP
		// repeats the end colors past those edges. At zero width the shader is cleared instead of
		// building a gradient with no length.
		getPaint().setShader(w > 0 ? new LinearGradient(0, 0, w, 0, COLORS, null, Shader.TileMode.CLAMP) : null);
	}
}
