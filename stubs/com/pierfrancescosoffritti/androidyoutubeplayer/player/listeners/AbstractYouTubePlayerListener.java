// Stand-in for android-youtube-player 8's AbstractYouTubePlayerListener (not served): the base
// class listeners extend to hear only the events they override.
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

/**
 * Subclasses must define onReady here; the library's class gives it an empty default.
 */
public abstract class AbstractYouTubePlayerListener implements YouTubePlayerListener {
}
