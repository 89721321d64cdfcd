// Stand-in for android-youtube-player 8's YouTubePlayerView (not served; a renderer that needs the
// video site): a plain host view. initialize() hands out a player, tells its listeners it is ready,
// and loadVideo shows which video is playing and from where.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer {

    private final List<YouTubePlayerListener> listeners = new ArrayList<YouTubePlayerListener>();
    private final TextView screen;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        screen = new TextView(context);
        screen.setGravity(Gravity.CENTER);
        screen.setBackgroundColor(Color.BLACK);
        screen.setTextColor(Color.WHITE);
        addView(screen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Ignores handleNetworkEvents and calls onInitSuccess at once, unlike the library, which first
     * loads its web player.
     */
    public void initialize(final YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        initListener.onInitSuccess(this);
        post(new Runnable() {
            public void run() {
                for (YouTubePlayerListener listener : new ArrayList<YouTubePlayerListener>(listeners)) listener.onReady();
            }
        });
    }

    @Override
    public void loadVideo(String videoId, float startSeconds) {
        screen.setText("\u25B6 " + videoId + " @ " + (int) startSeconds + "s");
    }

    @Override
    public boolean addListener(YouTubePlayerListener listener) {
        return !listeners.contains(listener) && listeners.add(listener);
    }
}
