// Stand-in for FadeInTextView (believe.cht.fadeintextview, not served): a TextView that fades its
// text in each time the text changes.
package believe.cht.fadeintextview;

import android.content.Context;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {

    private static final long FADE_MS = 600;

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        boolean changed = getText() != null && !getText().toString().equals(String.valueOf(text));
        super.setText(text, type);
        if (changed && isAttachedToWindow()) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(FADE_MS).start();
        }
    }
}
