package org.nornevo.android.talk;

import android.app.Application;
import android.content.Context;

import java.io.File;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.util.StringUtils;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.chatui.AppLifecycleCallbacks;
import org.nornevo.chatui.StoragePaths;
import org.nornevo.contacts.Contact;

/**
 * The application: creates the service singleton as soon as the process starts and watches the
 * activities for the auto-away status.
 */
public class MeloDyTalkApp extends Application {

    private static MeloDyTalkApp instance;

    public static MeloDyTalkApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else runs, because getInstance and getStringById read it; it stays
        // null until onCreate.
        instance = this;
        MelodyService.getInstance();
        AppLifecycleCallbacks callbacks = new AppLifecycleCallbacks();
        registerActivityLifecycleCallbacks(callbacks);
        registerComponentCallbacks(callbacks);
    }

    public static String getStringById(int resId) {
        // Throws NullPointerException if called before the Application's onCreate.
        return instance.getString(resId);
    }

    /**
     * The name shown for a chat partner: the conversation contact's nickname, else the roster
     * name of the JID, else its local part.
     */
    public static String getDisplayName(Contact account, String jid) {
        if (account != null && account.nickname != null && account.nickname.length() > 0) {
            return account.nickname;
        }
        Roster roster = MelodyService.getInstance().getRoster(MelodyService.currentAccount);
        // The roster is searched by bare address, so "user@host/phone" finds the entry stored as
        // "user@host".
        RosterEntry entry = roster == null ? null : roster.getEntry(StringUtils.parseBareAddress(jid));
        if (entry != null && entry.getName() != null && entry.getName().length() > 0) {
            return entry.getName();
        }
        // The local part of the JID, e.g. "user@host/phone" gives "user".
        return StringUtils.parseName(jid);
    }

    /** Deletes the cached images (avatars and pictures) so they are loaded again. */
    public static void clearCache(Context context) {
        File[] files = new File(StoragePaths.imageCacheDir).listFiles();
        // listFiles returns null when the directory is missing or unreadable; then there is
        // nothing to delete.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Subdirectories are left alone, and a failed delete is ignored.
            if (file.isFile()) {
                file.delete();
            }
        }
    }
}
