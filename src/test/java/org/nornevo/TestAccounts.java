package org.nornevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.Settings;
import config.ServerConfig;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.nornevo.android.dbsqlitfor.MelodyProvider;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.incoming.IncomingMessageListener;
import org.robolectric.RuntimeEnvironment;

/** Test fixture: fresh users on the local server, a device's setup, and the app signed in. */
public final class TestAccounts {
    public static final String PASSWORD = "secret1";
    private static final AtomicInteger SEQ = new AtomicInteger();

    private TestAccounts() {
    }

    /** Registers a fresh user on the local server; returns its bare jid. */
    public static String register(String prefix) throws XMPPException {
        // Unique per call: the prefix, the millis in base 36, then a counter for this JVM.
        String name = prefix + Long.toString(System.currentTimeMillis(), 36) + SEQ.incrementAndGet();
        XMPPConnection c = new XMPPConnection(ServerConfig.host);
        c.connect();
        c.getAccountManager().createAccount(name, PASSWORD);
        c.disconnect();
        // The jid is built locally from the name and the configured domain, not read back from the
        // server.
        return name + "@" + ServerConfig.domain;
    }

    /** Another client, logged in as the user. */
    public static XMPPConnection login(String jid) throws XMPPException {
        XMPPConnection c = new XMPPConnection(ServerConfig.host);
        c.connect();
        // The local part only, with resource "other", kept apart from the app's "test" resource.
        c.login(jid.substring(0, jid.indexOf('@')), PASSWORD, "other");
        return c;
    }

    /** What a device has: the manifest's permissions granted and an ANDROID_ID. */
    public static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        // The same ANDROID_ID value StartApp sets.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c0a7e12b94d68");
        return app;
    }

    /** The app signed in as the user, as a finished login leaves it: the enabled row, the service connected. */
    public static MelodyService signIn(String jid) {
        ContentValues row = new ContentValues();
        row.put("jid", jid);
        row.put("password", PASSWORD);
        row.put("resource", "test");
        row.put("server", ServerConfig.host);
        row.put("port", 5222);
        // Flags are stored as the strings "1" and "0".
        row.put("enabled", "1");
        row.put("tls", "0");
        row.put("sasl", "1");
        row.put("compression", "0");
        row.put("nick", "");
        device().getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, row);
        MelodyService service = MelodyService.getInstance();
        service.addAccount(jid);
        service.connect();
        // Waits up to 30 s; a login that never completes surfaces as a timeout, not as an
        // exception.
        await(() -> service.isAccountConnected(jid));
        return service;
    }

    /** A fresh user credited with points on the system JID's stand-in, signed in once the balance has reached the app. */
    public static String signInWithPoints(String prefix, int credit) throws Exception {
        SystemJid.connect();
        String jid = register(prefix);
        SystemJid.credit(jid, credit);
        // Cleared first, so the wait below sees the balance sent for this user and not a value
        // left from before.
        IncomingMessageListener.cachedTitle = null;
        MelodyService.getInstance().disconnect(); // earlier tests' users stay signed in otherwise
        signIn(jid);
        // Compares the title to the credit as text, e.g. a credit of 50 waits for "50".
        await(() -> String.valueOf(credit).equals(IncomingMessageListener.cachedTitle));
        return jid;
    }

    /** Runs the main looper for that long on the app's clock. */
    public static void idle(long millis) {
        // Advances the looper's clock without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (at most 30 s of real time). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // The limit is wall-clock time. Each round advances the looper 50 ms and sleeps 50 ms
            // so that background threads can deliver.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle(50);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
