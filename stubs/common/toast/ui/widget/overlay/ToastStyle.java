// Stand-in for SuperToasts' Style (com.github.johnpersano:supertoasts 2.0, not served): the look and
// timing of one OverlayToast, filled in by the toast's setters.
package common.toast.ui.widget.overlay;

import android.graphics.Color;

public class ToastStyle {

    public static final int TYPE_STANDARD = 1;
    public static final int TYPE_BUTTON = 2;
    public static final int TYPE_PROGRESS_CIRCLE = 3;
    public static final int TYPE_PROGRESS_BAR = 4;

    public static final int FRAME_STANDARD = 1;
    public static final int FRAME_KITKAT = 2;

    public static final int ANIMATIONS_FADE = 1;
    public static final int ANIMATIONS_FLY = 2;
    public static final int ANIMATIONS_SCALE = 3;
    public static final int ANIMATIONS_POP = 4;

    public int type = TYPE_STANDARD;
    public String text = "";
    public String buttonText = "";
    public int color = Color.DKGRAY;
    public int textColor = Color.WHITE;
    public int iconResource;
    public int duration = 2000;
    public int frame = FRAME_STANDARD;
    public int animations = ANIMATIONS_FADE;
}
