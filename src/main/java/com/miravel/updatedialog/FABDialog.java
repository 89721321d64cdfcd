package com.miravel.updatedialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.widget.LinearLayout;

import org.nornevo.R;

/**
 * Update dialog: the first time a screen calls show after the app was installed or updated, it
 * tells the user which version is now running (under the app's name in AnimatedLetterSorter's letter
 * animation). Each version is announced once.
 */
public class FABDialog {

    public static void show(Activity activity) {
        String version;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = info.versionName != null ? info.versionName : String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("update_dialog", Context.MODE_PRIVATE);
        if (version.equals(prefs.getString("shown_version", null)) || activity.isFinishing()) {
            return;
        }
        prefs.edit().putString("shown_version", version).apply();
        LinearLayout letters = new LinearLayout(activity);
        letters.setGravity(Gravity.CENTER);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_dialog_title)
                .setMessage(activity.getString(R.string.update_dialog_message, version))
                .setView(letters)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        // the app's name, letter by letter, then re-spelled in sorted order
        new AnimatedLetterSorter(activity, letters).start(activity.getString(R.string.app_name));
    }
}
