// Stand-in for the Jitsi Meet SDK's JitsiMeetActivity (not served; the conference renderer needs a
// Jitsi server): a plain host screen. initialize() joins the default options unless
// extraInitialize() did the work; the screen shows the room and who joins, and its hang-up button
// ends the conference through onConferenceTerminated.
package org.jitsi.meet.sdk;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class JitsiMeetActivity extends FragmentActivity {

    protected static final String TAG = JitsiMeetActivity.class.getSimpleName();

    private JitsiMeetConferenceOptions joined;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }

    protected void initialize() {
        if (!extraInitialize()) join(JitsiMeet.getDefaultConferenceOptions());
    }

    protected boolean extraInitialize() {
        return false;
    }

    public void join(JitsiMeetConferenceOptions options) {
        joined = options;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView info = new TextView(this);
        info.setGravity(Gravity.CENTER);
        if (options != null) {
            info.setText(options.getRoom() + "\n" + options.getServerURL()
                    + (options.getUserInfo() != null ? "\n" + options.getUserInfo().getDisplayName() : "")
                    + (options.isAudioMuted() ? "\n\uD83D\uDD07" : "") + (options.isVideoMuted() ? "\n\uD83D\uDCF7\u2715" : ""));
        }
        Button hangUp = new Button(this);
        hangUp.setText(android.R.string.cancel);
        hangUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                leave();
            }
        });
        layout.addView(info);
        layout.addView(hangUp);
        setContentView(layout);
    }

    public void leave() {
        Map<String, Object> data = new HashMap<String, Object>();
        if (joined != null) data.put("url", joined.getServerURL() + "" + joined.getRoom());
        joined = null;
        onConferenceTerminated(data);
    }

    public void onConferenceTerminated(Map<String, Object> data) {
        finish();
    }
}
