/*
 * Watches activity lifecycle and memory callbacks to switch the chat presence between away and the
 * user's chosen status. The static resumedActivities works as a 0/1 flag, not a count:
 * onActivityResumed sets it and onActivityPaused clears it. When an activity stops or is destroyed
 * while the flag is 0, setAwayPresence sends an away-time presence through the MelodyService
 * singleton and marks the service away. The next resume clears that state and restores the saved
 * status and mode. All preferences come from the default SharedPreferences.
 */
package org.nornevo.chatui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Date;

import org.nornevo.android.kmal.MelodyService;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks,
    ComponentCallbacks2 {

    private static final String TAG = AppLifecycleCallbacks.class.getSimpleName();
    /**
     * When switching screens, the old activity pauses (0), the new one resumes (1), and only then
     * does the old one stop. So setAwayPresence sees 1 and sends nothing.
     */
    public static int resumedActivities = 0;
    /**
     * Set once no activity is in front. It is cleared when the service is already away or when an
     * activity resumes.
     */
    public boolean awayPending = false;

    public void setAwayPresence(Activity activity) {
        if (activity == null)
            return;

        MelodyService service = MelodyService.getInstance();

        if (service == null)
            return;

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

            // Runs only when nothing is in front, as after a pause with no following resume.
            if (resumedActivities == 0) {
                //  get the current msg lang.
                String msgLang;

                if (prefs != null)
                    msgLang = prefs.getString("msgcolornew", "@");
                else
                    msgLang = "@";

                //  get the current IMAGE.
                String imageprefs;

                if (prefs != null)
                    imageprefs = prefs.getString("nawrsimage", "@");
                else
                    imageprefs = "@";

                // A new status is pending
                awayPending = true;

                if (!service.isConnected())
                    return;

                // With this preference on, away is still recorded as pending, but no presence is
                // sent.
                if (prefs.getBoolean("statusawayq", false))
                    return;

                if (!service.isAway()) {
                    String currentMode = prefs.getString("currentMode", "available");
                    String currentStatus = prefs.getString("currentStatus", "");

                    Presence presence = new Presence(Presence.Type.available);
                    presence.setStatus(currentStatus);
                    // valueOf throws on a stored mode that names no constant. The catch below then
                    // ends the method without sending.
                    presence.setMode(Presence.Mode.valueOf(currentMode));
                    presence.setProperty("xmls", StringUtils.parseName(MelodyService.currentAccount));
                    presence.setPriority(0);

                    // The default "@" means unset. A value containing "@" adds no lang property.
                    if (!msgLang.contains("@")) presence.setProperty("lang", msgLang);

                    // Unlike lang, only the exact default "@" suppresses the nato property.
                    if (!imageprefs.equals("@")) presence.setProperty("nato", imageprefs);

                    service.sendPresence(presence);
                    service.setAway(true);

                    Date date = new Date();
                    date.setTime(Long.parseLong(System.currentTimeMillis() + ""));
                    java.text.DateFormat df = DateFormat.getTimeFormat(service);

                    // The status text is a fixed prefix followed by the current time, formatted in
                    // the device's 12- or 24-hour time format.
                    service.setStatus(MelodyService.currentAccount, "آخر ظهور الساعة" + df.format(date),
                            Presence.Mode.away.name(), 0);

                } else {
                    awayPending = false;
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        setAwayPresence(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.i(TAG, activity.getLocalClassName());
        // Cleared before the next activity's resume, so a stop that follows a real switch sees 1.
        resumedActivities = 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.i(TAG, activity.getLocalClassName());
        resumedActivities = 1;
        // Back in front: the away presence gives way to the status the user chose.
        MelodyService service = MelodyService.getInstance();
        if (service.isAway()) {
            service.setAway(false);
            awayPending = false;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            service.setStatus(MelodyService.currentAccount, prefs.getString("currentStatus", ""),
                    prefs.getString("currentMode", "available"), 0);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.i(TAG, activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        setAwayPresence(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_UI_HIDDEN) {

            // Clears the flag. The call below passes null, which setAwayPresence returns from
            // without doing anything.
            resumedActivities = 0;
            setAwayPresence(null);
        }
    }
}
