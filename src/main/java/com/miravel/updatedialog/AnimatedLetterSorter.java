/*
 * Shows a word as a row of letter views, then after a delay rewrites them one at a time, with an
 * animation, so they spell its letters in sorted order. start builds the views and schedules
 * SortScheduler. That runs sortWithAnimation, which schedules one LetterChangeTask per position,
 * and each task animates its view and swaps in the new letter. letterViews is shared between these
 * steps and is reset by each start call.
 */
package com.miravel.updatedialog;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AnimatedLetterSorter {

    private Context context;
    private LinearLayout container;
    private List<TextView> letterViews = new ArrayList<>();

    public AnimatedLetterSorter(Context context, LinearLayout container) {
        this.context = context;
        this.container = container;
    }

    // Start sorting after showing the name
    public void start(String name) {
        // Clearing both the container and the list keeps list indices matched to the views on
        // screen.
        container.removeAllViews();
        letterViews.clear();

        char[] chars = name.toCharArray();

        for (char c : chars) {
            TextView tv = new TextView(context);
            tv.setText(String.valueOf(c));
            tv.setTextSize(32);
            tv.setTextColor(Color.BLACK);
            tv.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            params.setMargins(dp(8), 0, dp(8), 0);
            tv.setLayoutParams(params);

            container.addView(tv);
            letterViews.add(tv);
        }

        // Wait 1.5 seconds then start sorting animation
        new Handler().postDelayed(new SortScheduler(), 1500);
    }

    private int dp(int dp) {
        // Rounds to the nearest pixel: at density 1.5, dp(8) is 8 * 1.5 + 0.5 = 12.5, which
        // truncates to 12.
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    private void sortWithAnimation() {
        // Sort letters alphabetically and animate
        int size = letterViews.size();
        Character[] sortedLetters = new Character[size];

        for (int i = 0; i < size; i++) {
            // Each view holds exactly one character set in start, so charAt(0) reads it back; an
            // empty name gives no views and nothing to sort.
            sortedLetters[i] = new Character(letterViews.get(i).getText().charAt(0));
        }

        // Characters sort by code unit value, so capitals come before lowercase: "Bob" becomes B,
        // b, o.
        Arrays.sort(sortedLetters);

        for (int i = 0; i < size; i++) {
            final TextView tv = letterViews.get(i);
            final String newChar = String.valueOf(sortedLetters[i]);
            // Delays grow by 300 ms per position, so with three letters the views change at 0, 300
            // and 600 ms after sorting begins.
            new Handler().postDelayed(new LetterChangeTask(tv, newChar), i * 300);
        }
    }

    class SortScheduler implements Runnable {
        public void run() {
            sortWithAnimation();
        }
    }

    class LetterChangeTask implements Runnable {
        private final TextView tv;
        private final String newChar;

        LetterChangeTask(TextView view, String s) {
            tv = view;
            newChar = s;
        }

        public void run() {
            animateLetterChange(tv, newChar);
        }
    }

    private void animateLetterChange(TextView tv, String newChar) {
        // Zoom effect
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1, 1.5f, 1);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1, 1.5f, 1);
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
        // The letter drops from 20 dp above its place while fading in from fully transparent.
        PropertyValuesHolder translateY = PropertyValuesHolder.ofFloat("translationY", -dp(20), 0);

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(tv, scaleX, scaleY, alpha, translateY);
        animator.setDuration(400);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();

        // Change the text and color
        tv.setTextColor(Color.parseColor("#4CAF50")); // Green
        tv.setText(newChar);
    }
}
