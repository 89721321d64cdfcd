package org.nornevo.android.kmal;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.jitsi.meet.sdk.JitsiMeet;
import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;

/**
 * Activity that joins a Jitsi Meet conference for the room id and jid
 * passed in the starting intent.
 */
public class jitsi extends JitsiMeetActivity {
    /**
     * Request code used for managing "draw on top" permission.
     */
    private static final int overlayRequestCode
            = (int) (Math.random() * Short.MAX_VALUE);

    private  JitsiMeetUserInfo userInfo ;

    public jitsi() {
        // A key listener that only logs events; it is never attached to a view.
        new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                Log.d(TAG, "event" + event);
                event.getAction();
                return false;
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        if (requestCode == overlayRequestCode && needsOverlayPermission()) {
            if (!Settings.canDrawOverlays(this)) {
                throw new RuntimeException("Overlay permission is required when running in Debug mode.");
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    String roomId = "";
    String jid = "";

    @Override
    protected void initialize() {
        Intent intent = getIntent();

        if (intent != null) {
            roomId = intent.getExtras().getString("roomId");
            jid = getIntent().getExtras().getString("jid");
        } else {
            finish();
        }
        userInfo = new JitsiMeetUserInfo();
        userInfo.setDisplayName(jid);
        JitsiMeet.setDefaultConferenceOptions(
                new JitsiMeetConferenceOptions.Builder()
                        .setWelcomePageEnabled(false)
                        .setRoom(roomId)
                        .setAudioMuted(false)
                        .setVideoMuted(true)
                        .setUserInfo(userInfo)
                        .setFeatureFlag("chat.enabled", false)
                        .setFeatureFlag("calendar.enabled", false)
                        .setFeatureFlag("calendar.enabled", false)
                        .setFeatureFlag("ios.recording.enabled", false)
                        .setServerURL(parseUrl("https://meet.jit.si/"))
                        .build()
        );
        super.initialize();

    }

    @Override
    protected boolean extraInitialize() {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent  event) {
        Log.d(TAG,"keyCode"+keyCode);

        Log.d(TAG,"event"+event);

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            JitsiMeet.showDevOptions();

            return true;
        }

        return super.onKeyUp(keyCode, event);
    }
    @Override
    public void onConferenceTerminated(Map<String, Object> data){
        Log.d(TAG,"nawrsnawrs"+data);
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                finishAndRemoveTask();
            } else {
                finish();
            }
        }catch (NullPointerException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Parse the url path and returns URL object
     * @param urlString is the string url that we want to parse
     */
    private URL parseUrl(String urlString){
        URL serverUrl;
        try {
            serverUrl = new URL(urlString);
        } catch (MalformedURLException e) {
            return null;
        }
        return serverUrl;
    }

    /**
     * Check if need overlay permission.
     */
    private boolean needsOverlayPermission() {
        // 'android:targetSdkVersion' is set in the application's AndroidManifest.xml, NOT
        // the 'android:targetSdkVersion' set in the AndroidManifest.xml of the SDK.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M;
    }
}
