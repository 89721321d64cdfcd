/*
 * Starts avatar loads for contacts and groups, each on its own thread that hands work to the UI
 * thread. The static pendingRequests map holds, per account, the jids whose vCard fetch has been
 * started, so that tasks do not fetch twice. AvatarFetchTask fetches in the background, writes the
 * avatar bytes to the image cache directory under the jid with "/" replaced by "%", and records
 * that path on the matching contact in AppRegistry.contactList, creating the contact when absent.
 */
package org.nornevo.chatui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Hashtable;
import java.util.List;

import org.nornevo.android.talk.AppRegistry;
import org.nornevo.contacts.Contact;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

public class AvatarLoader {

    /**
     * Display size in dp. At a density of 2.0, 52 dp becomes 104 pixels.
     */
    static int widthDp = 52;
    static int heightDp = 52;
    static Hashtable<String, List<String>> pendingRequests = new Hashtable<String, List<String>>();

    public AvatarLoader(Context context) {
    }

    /**
     * Always passes isGroup false, so a missing contact avatar falls back on the jid-based choice
     * in ContactImageTask.
     */
    public static void loadContactAvatar(Activity activity, String jid, ImageView imageView) {
        startContactLoad(activity, jid, imageView, false);
    }

    public static void startContactLoad(Activity activity, String jid, ImageView imageView, boolean isGroup) {
        new ContactImageThread(activity, jid, imageView, isGroup).start();
    }

    /**
     * Also passes isGroup false, so with no bitmap GroupImageTask shows the contact placeholder.
     */
    public static void loadGroupAvatar(Activity activity, String jid, ImageView imageView) {
        startGroupLoad(activity, jid, imageView, false);
    }

    public static void startGroupLoad(Activity activity, String jid, ImageView imageView, boolean isGroup) {
        new GroupImageThread(activity, jid, imageView, isGroup).start();
    }

    /**
     * Matches by substring, so the pattern "bob@host" also accepts a cached file named
     * "bob@host%phone".
     */
    private static class AvatarNameFilter implements FilenameFilter {
        private String pattern;

        public AvatarNameFilter(String pattern) {
            this.pattern = pattern;
        }

        @Override
        public boolean accept(File dir, String filename) {
            return filename.contains(pattern);
        }
    }

    static class AvatarFetchTask extends AsyncTask<Void, Void, Void> {
        private XMPPConnection connection;
        private String jid;

        public AvatarFetchTask(XMPPConnection connection, String jid) {
            this.connection = connection;
            this.jid = jid;
        }

        @Override
        protected Void doInBackground(Void... params) {

            File dir = new File(StoragePaths.imageCacheDir);
            dir.mkdir();

            try {
                // Any cached file whose name contains the jid counts as already fetched, and the
                // network is not used.
                String[] files = dir.list(new AvatarNameFilter(jid));

                if (files.length > 0) {
                    return null;
                }

                VCard card = new VCard();
                card.load(connection, jid);

                byte[] bytes = card.getAvatar();

                if (bytes != null) {
                    // The file name is the jid with "/" replaced by "%", the same name
                    // ContactImageTask checks before requesting a fetch.
                    FileOutputStream out = new FileOutputStream(StoragePaths.imageCacheDir + "/" + jid.replace("/", "%"));
                    out.write(bytes);
                    out.close();

                    String filename = StoragePaths.imageCacheDir + "/" + jid.replace("/", "%");
                    File file = new File(filename);

                    // A contact missing from the list is created with a type chosen from whether
                    // the jid contains "conference" and from its resource part, and it is stored
                    // with "%" in place of "/".
                    if (file.exists()) {

                        Contact c;
                        if (AppRegistry.contactList.getContact(jid) == null) {
                            c = new Contact();
                            c.type = (jid.contains("conference") && StringUtils.parseResource(jid) == "" ? Contact.ContactType.room : jid.contains("conference") && StringUtils.parseResource(jid) != "" ? Contact.ContactType.chatroom : Contact.ContactType.user);
                            c.jid = jid.replace("/", "%");
                            AppRegistry.contactList.addContact(c);
                        } else {
                            c = AppRegistry.contactList.getContact(jid);
                        }

                        c.attachmentPath = filename;
                        AppRegistry.contactList.updateContact(c);
                    }
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
