/*
 * Robolectric tests of the launcher activity. The main looper is run forward by fixed spans so
 * work the splash posts with a delay gets a chance to run. The tests then inspect the views, the
 * permission requests and the intents the application shadow recorded. Before each test the
 * application is taken from TestAccounts.device, and every started activity and service is read
 * from its shadow. One test inserts an enabled account row through the content provider before the
 * activity is built, so startup finds it.
 */
package org.nornevo.android.kmal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.android.dbsqlitfor.MelodyProvider;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The start: the launcher with no account shows its two buttons; with an enabled account it opens the app. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The application whose shadow queues the intents that the splash starts; it is reassigned
     * before every test.
     */
    private Application app;

    @Before
    public void grant() {
        app = org.nornevo.TestAccounts.device();
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task that falls due within
     * that span, including delayed posts.
     */
    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void withoutAccountShowsLoginAndRegisterButtons() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Five seconds covers any delayed startup work before the two buttons are looked up and
        // checked.
        run(5000);
        View login = splash.findViewById(R.id.logenstart), register = splash.findViewById(R.id.privacyButton);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.VISIBLE, register.getVisibility());
        assertTrue(login.performClick());
        run(500);
        // getNextStartedActivity removes and returns the oldest recorded start, so the login click
        // must be the first activity started here.
        assertEquals(rxsem.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDeniedPermissionIsAskedForOnceNotOnEveryResume() {
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
        // 88 is the request code the activity is expected to use; the denial below is replayed
        // with the same code and the same permission array.
        assertEquals(88, asked.requestCode);
        int[] no = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(no, android.content.pm.PackageManager.PERMISSION_DENIED);
        c.get().onRequestPermissionsResult(88, asked.requestedPermissions, no); // the user says no
        c.pause().resume(); // the permission screen has closed
        // assertSame on the request object proves that no second request was recorded after the
        // pause and resume cycle.
        assertSame(asked, shadowOf(c.get()).getLastRequestedPermission());
    }

    @Test
    public void withEnabledAccountStartsServiceAndOpensMain() {
        ContentValues row = new ContentValues();
        row.put("jid", "someone@" + config.ServerConfig.domain);
        row.put("password", "secret");
        row.put("server", config.ServerConfig.host);
        row.put("port", 5222);
        row.put("enabled", "1");
        // The row's keys match the provider's account columns, and enabled is stored as the string
        // "1"; it is inserted before the activity exists so its startup query sees it.
        app.getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, row);
        Robolectric.buildActivity(SplashActivity.class).setup();
        run(3000);
        // Services and activities are recorded in separate queues, so each is checked on its own
        // queue regardless of the order they started in.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MelodyService.class.getName(), service.getComponent().getClassName());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
