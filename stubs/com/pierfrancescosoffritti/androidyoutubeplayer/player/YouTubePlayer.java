// Stand-in for android-youtube-player 8's YouTubePlayer (not served): the player a
// YouTubePlayerView hands out; it loads a video by id.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

public interface YouTubePlayer {
    void loadVideo(String videoId, float startSeconds);

    boolean addListener(YouTubePlayerListener listener);
}
