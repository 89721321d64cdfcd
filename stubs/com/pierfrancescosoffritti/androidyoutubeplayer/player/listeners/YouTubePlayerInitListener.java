// Stand-in for android-youtube-player 8's YouTubePlayerInitListener (not served): handed the player
// once the player view has set it up.
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;

public interface YouTubePlayerInitListener {
    void onInitSuccess(YouTubePlayer youTubePlayer);
}
