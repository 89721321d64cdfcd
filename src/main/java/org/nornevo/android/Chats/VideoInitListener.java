/*
 * Once the YouTube player has initialised, adds a VideoReadyListener that will load the stored
 * video id; the activity argument is accepted but not kept.
 */
package org.nornevo.android.Chats;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

class VideoInitListener implements YouTubePlayerInitListener {
    final String videoId;

    VideoInitListener(ActivityChatDetails activityChatDetails, String videoId) {
        this.videoId = videoId;
    }

    @Override
    public void onInitSuccess(final YouTubePlayer youTubePlayer) {
        youTubePlayer.addListener(new VideoReadyListener(this, youTubePlayer));
    }
}
