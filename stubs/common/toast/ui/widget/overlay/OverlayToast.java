// Stand-in for SuperToasts' SuperActivityToast (com.github.johnpersano:supertoasts 2.0, not served):
// a toast drawn over the activity's content (text, optional icon, button or progress) that hides
// itself after its duration; its button reports the token given with the listener.
package common.toast.ui.widget.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Each toast goes on screen as soon as show() runs and stacks over any others in the content view,
 * while SuperToasts queues its toasts and shows them one after another.
 */
public class OverlayToast {

    public interface OnButtonClickListener {
        void onClick(View view, int token);
    }

    private static final String STATE_KEY = "overlay_toast_texts";
    private static final List<OverlayToast> showing = new ArrayList<OverlayToast>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private final Context context;
    private final ToastStyle style;
    private OnButtonClickListener listener;
    private String tag;
    private int token;
    private View view;

    private final Runnable hide = new Runnable() {
        public void run() {
            remove();
        }
    };

    private OverlayToast(Context context, ToastStyle style, int type) {
        this.context = context;
        this.style = style;
        style.type = type;
    }

    public static OverlayToast create(Context context, ToastStyle style, int type) {
        return new OverlayToast(context, style, type);
    }

    /** Saves the texts of the toasts on screen, so a restored screen knows what was showing. */
    public static void onSaveState(Bundle bundle) {
        // Only each toast's text is saved, whereas the library saves each toast's whole style so
        // it can put the toasts back on screen after a restore.
        ArrayList<String> texts = new ArrayList<String>();
        synchronized (showing) {
            for (OverlayToast toast : showing) texts.add(toast.style.text);
        }
        bundle.putStringArrayList(STATE_KEY, texts);
    }

    public void setText(String text) { style.text = text; }
    public void setButtonText(String text) { style.buttonText = text; }
    public void setDuration(int duration) { style.duration = duration; }
    public void setColor(int color) { style.color = color; }
    public void setTextColor(int color) { style.textColor = color; }
    public void setIconResource(int resource) { style.iconResource = resource; }
    public void setFrame(int frame) { style.frame = frame; }
    public void setAnimations(int animations) { style.animations = animations; }

    public void setOnButtonClickListener(String tag, int token, OnButtonClickListener listener) {
        this.tag = tag;
        this.token = token;
        this.listener = listener;
    }

    public void show() {
        main.post(new Runnable() {
            public void run() {
                attach();
            }
        });
    }

    public void dismiss() {
        main.post(hide);
    }

    private void attach() {
        // Without an Activity this falls back to a platform Toast showing only the text, long when
        // the duration exceeds 2000 ms, while the library throws for a non-Activity context.
        if (!(context instanceof Activity)) {
            Toast.makeText(context, style.text, style.duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            return;
        }
        Activity activity = (Activity) context;
        if (activity.isFinishing()) return;
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        if (root == null) return;
        view = build(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                style.frame == ToastStyle.FRAME_KITKAT ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        root.addView(view, params);
        animateIn(view);
        synchronized (showing) {
            showing.add(this);
        }
        main.postDelayed(hide, style.duration);
    }

    private View build(Context ctx) {
        int pad = (int) (12 * ctx.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(style.color);
        background.setCornerRadius(style.frame == ToastStyle.FRAME_KITKAT ? 0 : pad);
        layout.setBackground(background);
        if (style.type == ToastStyle.TYPE_PROGRESS_CIRCLE || style.type == ToastStyle.TYPE_PROGRESS_BAR) {
            ProgressBar progress = style.type == ToastStyle.TYPE_PROGRESS_BAR
                    ? new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal) : new ProgressBar(ctx);
            progress.setIndeterminate(true);
            layout.addView(progress, new LinearLayout.LayoutParams(pad * 3, pad * 3));
        } else if (style.iconResource != 0) {
            ImageView icon = new ImageView(ctx);
            icon.setImageResource(style.iconResource);
            layout.addView(icon);
        }
        TextView text = new TextView(ctx);
        text.setText(style.text);
        text.setTextColor(style.textColor);
        text.setPadding(pad, 0, pad, 0);
        layout.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (style.type == ToastStyle.TYPE_BUTTON) {
            Button button = new Button(ctx);
            button.setText(style.buttonText);
            button.setTag(tag);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    remove();
                    if (listener != null) listener.onClick(v, token);
                }
            });
            layout.addView(button);
        }
        return layout;
    }

    private void animateIn(View v) {
        switch (style.animations) {
            case ToastStyle.ANIMATIONS_FLY:
                v.setTranslationY(200);
                v.animate().translationY(0).setDuration(250).start();
                break;
            case ToastStyle.ANIMATIONS_SCALE:
            // Scale and pop share one grow-from-half animation here, while the library gives each
            // its own animation.
            case ToastStyle.ANIMATIONS_POP:
                v.setScaleX(0.5f);
                v.setScaleY(0.5f);
                v.animate().scaleX(1).scaleY(1).setDuration(250).start();
                break;
            default:
                v.setAlpha(0);
                v.animate().alpha(1).setDuration(250).start();
        }
    }

    private void remove() {
        main.removeCallbacks(hide);
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
        synchronized (showing) {
            showing.remove(this);
        }
    }
}
