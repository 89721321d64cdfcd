/*
 * Builds a short toast whose view is a white-text TextView on a solid background. showError and
 * showSuccess each pass a fixed ARGB colour to the shared show method.
 */
package org.nornevo.ui.toast;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Short toasts coloured by outcome: red for errors, green for success.
 */
public class ToastHelper {

    public static void showError(Context context, String text) {
        show(context, text, 0xFFF44336);
    }

    public static void showSuccess(Context context, String text) {
        show(context, text, 0xFF4CAF50);
    }

    private static void show(Context context, String text, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color);
        // The padding is 12 density-independent pixels converted to pixels, for example 36 at
        // density 3, and it is halved top and bottom.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad / 2, pad, pad / 2);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
