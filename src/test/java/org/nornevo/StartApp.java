/*
 * Runs the app under Robolectric the way a launcher would, and saves screenshots. The outer start
 * reads src/main/AndroidManifest.xml, finds the application class and the first activity with a
 * MAIN intent filter, and returns quietly if either class fails to load; otherwise it runs Host
 * through JUnitCore and rethrows the first failure. Host grants the requested permissions, sets an
 * ANDROID_ID, connects SystemJid, starts RestorePasswordForm and WebHost, and opens the launcher
 * activity. Then, for start.seconds (default 20), it advances the main looper in 100 ms steps,
 * starts the services and activities queued so far, and every two seconds draws each live activity
 * to a numbered PNG in target/screens.
 */
package org.nornevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric as the launcher would (README: "Start the app").
 * It grants the manifest's permissions, launches the launcher activity, runs the main looper,
 * creates each activity and service the app starts and writes a PNG of every screen to
 * target/screens/. Not a test: surefire leaves it out unless -Dtest=StartApp names it.
 */
public class StartApp {
    @Test
    public void start() throws Exception {
        String manifest = new String(java.nio.file.Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()));
        // Takes the first application tag's android:name, which must be a double-quoted attribute
        // inside the opening tag.
        java.util.regex.Matcher app = java.util.regex.Pattern.compile("<application[^>]*android:name=\"([^\"]+)\"").matcher(manifest);
        // Matches only when the activity's opening tag is followed, with nothing but whitespace
        // between, by an intent-filter whose first element is the MAIN action.
        java.util.regex.Matcher act = java.util.regex.Pattern.compile("<activity[^>]*android:name=\"([^\"]+)\"[^>]*>\\s*<intent-filter>\\s*<action android:name=\"android.intent.action.MAIN\"").matcher(manifest);
        for (java.util.regex.Matcher m : new java.util.regex.Matcher[] {app, act}) {
            // A pattern that finds nothing is skipped, so only a named class that cannot be loaded
            // stops the start.
            if (m.find() && !exists(m.group(1))) {
                System.out.println("START: " + m.group(1) + " is not in the build yet; the app cannot start");
                return;
            }
        }
        // JUnitCore honours Host's own @RunWith, so Host gets the Robolectric environment while
        // this outer method runs with the plain JUnit runner.
        org.junit.runner.Result r = new org.junit.runner.JUnitCore().run(Host.class);
        // Throwing inside the loop rethrows only the first failure, using its stack trace text as
        // the message.
        for (org.junit.runner.notification.Failure f : r.getFailures()) throw new AssertionError(f.getTrace());
    }

    /**
     * Class.forName also initialises the class, so an error in a static initialiser propagates
     * instead of returning false.
     */
    static boolean exists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
    /**
     * Each activity opened so far, in the order it was opened; shoot draws them in this order.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final File out = new File("target/screens");
    /**
     * Running screenshot number, kept across rounds so file names keep increasing.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        SystemJid.connect(); // the system JID's stand-in (points/VIP bot), as the server would have it
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // requestedPermissions is null when the manifest requests none.
        if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
        // a device has its own ANDROID_ID; Robolectric's is unset
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f3c0a7e12b94d68");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = pm.queryIntentActivities(launch, 0);
        // If several activities match, the first one resolved is used.
        String launcher = found.isEmpty() ? null : found.get(0).activityInfo.name;
        if (launcher == null || !exists(launcher)) {
            System.out.println("START: the launcher " + launcher + " is not in the build yet");
            return;
        }
        out.mkdirs();
        restore.RestorePasswordForm.start(); // stand-in for the server's password-restore web form
        webhost.WebHost.start(); // stand-in for the chat server's web host (pictures, room songs)
        launch.setComponent(new ComponentName(app, launcher));
        open(launch);
        long seconds = Long.getLong("start.seconds", 20);
        // There are seconds * 10 steps of 100 ms, which is 200 steps with the default of 20.
        for (long t = 0; t < seconds * 10; t++) {
            // Each step lets 100 ms of real time pass and also advances the looper's clock by 100
            // ms.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) startService(next);
            while ((next = shadowOf(app).getNextStartedActivity()) != null) open(next);
            // Fires at t = 19, 39, and so on, every 2 seconds of looper time; with 20 seconds that
            // gives ten rounds before the final one.
            if (t % 20 == 19) shoot();
        }
        // A final round after the loop captures the end state even when seconds is below 2.
        shoot();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        // The activity is resolved through the package manager, so an undeclared or unloadable
        // target is only logged and skipped.
        ComponentName c = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        if (c == null || !exists(c.getClassName())) {
            System.out.println("START: no activity for " + intent);
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(c.getClassName());
            System.out.println("START: activity " + cls.getName());
            // setup runs the activity through create, start, resume and visible; the controller is
            // kept so shoot can draw it later.
            screens.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        // The intent must name its component explicitly, because the service class is read from
        // it.
        String name = intent.getComponent().getClassName();
        System.out.println("START: service " + name);
        // Creates the service and delivers one start command with flags 0 and start id 1.
        Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1);
    }

    private void shoot() throws Exception {
        for (ActivityController<? extends Activity> c : screens) {
            Activity a = c.get();
            // Finished or destroyed activities are skipped but stay in the list.
            if (a.isFinishing() || a.isDestroyed()) continue;
            View root = a.getWindow().getDecorView();
            // Each size is clamped to at least 1 pixel because Bitmap.createBitmap rejects zero
            // sizes, as from a view not yet laid out.
            int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // File names are the shot number padded to two digits followed by the simple class
            // name, for example 03-MainActivity.png.
            File f = new File(out, String.format("%02d-%s.png", ++shot, a.getClass().getSimpleName()));
            try (FileOutputStream s = new FileOutputStream(f)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, s);
            }
            System.out.println("START: screen " + f);
        }
    }
    }
}
