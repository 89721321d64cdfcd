// Stand-in for android-youtube-player 8's YouTubePlayerListener (not served): told when the player is ready.
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

public interface YouTubePlayerListener {
    void onReady();
}
