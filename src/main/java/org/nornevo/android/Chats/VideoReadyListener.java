/*
 * Loads the owner's video id starting at second zero when the player reports ready, using the
 * player instance captured when VideoInitListener added this listener.
 */
package org.nornevo.android.Chats;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

class VideoReadyListener extends AbstractYouTubePlayerListener {
    final VideoInitListener owner;
    final YouTubePlayer player;

    VideoReadyListener(VideoInitListener videoInitListener, YouTubePlayer youTubePlayer) {
        this.owner = videoInitListener;
        this.player = youTubePlayer;
    }

    @Override
    public void onReady() {
        this.player.loadVideo(owner.videoId, 0);
    }
}
