// Stand-in for the Jitsi Meet SDK's JitsiMeet (not served): holds the default conference options
// that a JitsiMeetActivity joins with.
package org.jitsi.meet.sdk;

import android.util.Log;

public class JitsiMeet {

    private static JitsiMeetConferenceOptions defaultOptions;

    public static void setDefaultConferenceOptions(JitsiMeetConferenceOptions options) {
        defaultOptions = options;
    }

    public static JitsiMeetConferenceOptions getDefaultConferenceOptions() {
        return defaultOptions;
    }

    /** The SDK opens its developer menu here; the stand-in has none and logs the options in force. */
    public static void showDevOptions() {
        Log.i("JitsiMeet", "options: room=" + (defaultOptions == null ? null : defaultOptions.getRoom())
                + " server=" + (defaultOptions == null ? null : defaultOptions.getServerURL())
                + " flags=" + (defaultOptions == null ? null : defaultOptions.getFeatureFlags()));
    }
}
