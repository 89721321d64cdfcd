// Stand-in for the Jitsi Meet SDK's JitsiMeetConferenceOptions (not served): which room on which
// server to join, as whom, and with which features.
package org.jitsi.meet.sdk;

import android.os.Bundle;

import java.net.URL;

public class JitsiMeetConferenceOptions {

    private URL serverURL;
    private String room;
    private JitsiMeetUserInfo userInfo;
    private boolean audioMuted;
    private boolean videoMuted;
    private final Bundle featureFlags = new Bundle();

    public URL getServerURL() {
        return serverURL;
    }

    public String getRoom() {
        return room;
    }

    public JitsiMeetUserInfo getUserInfo() {
        return userInfo;
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public boolean isVideoMuted() {
        return videoMuted;
    }

    public Bundle getFeatureFlags() {
        return featureFlags;
    }

    public static class Builder {

        private final JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions();

        public Builder setServerURL(URL url) {
            options.serverURL = url;
            return this;
        }

        public Builder setRoom(String room) {
            options.room = room;
            return this;
        }

        public Builder setUserInfo(JitsiMeetUserInfo userInfo) {
            options.userInfo = userInfo;
            return this;
        }

        public Builder setAudioMuted(boolean muted) {
            options.audioMuted = muted;
            return this;
        }

        public Builder setVideoMuted(boolean muted) {
            options.videoMuted = muted;
            return this;
        }

        public Builder setWelcomePageEnabled(boolean enabled) {
            return setFeatureFlag("welcomepage.enabled", enabled);
        }

        public Builder setFeatureFlag(String flag, boolean value) {
            options.featureFlags.putBoolean(flag, value);
            return this;
        }

        /**
         * Returns the Builder's single instance, so setters called after build() still change that
         * object, while the SDK's build() copies the fields into a new options object.
         */
        public JitsiMeetConferenceOptions build() {
            return options;
        }
    }
}
