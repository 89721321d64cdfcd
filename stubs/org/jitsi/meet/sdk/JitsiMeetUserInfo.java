// Stand-in for the Jitsi Meet SDK's JitsiMeetUserInfo (not served): the user shown in a conference.
package org.jitsi.meet.sdk;

public class JitsiMeetUserInfo {

    private String displayName;

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
