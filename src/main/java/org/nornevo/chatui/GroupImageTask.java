/*
 * Resolves and shows a group avatar on the UI thread, keyed by the raw jid in the service's cache
 * and in the cache file name. A cached file is decoded at the 52 dp display size and stored in
 * memory. Each decode from file also makes sure a contact exists and records the file path on it.
 * With no file, a vCard fetch starts once per account and jid through
 * AvatarLoader.pendingRequests, whatever the presence. The fetch task gets the jid with "%" turned
 * back into "/", and the fetched file is picked up on a later call.
 */
package org.nornevo.chatui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.nornevo.R;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.contacts.Contact;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;

class GroupImageTask implements Runnable {
    final GroupImageThread thread;

	GroupImageTask(GroupImageThread t) {
		thread = t;
	}

	public void run() {
        Bitmap bitmap = null;

        MelodyService service = MelodyService.getInstance();

        Hashtable<String, Bitmap> avatars = service.getAvatarCache();
        service.isConnected();

        // Unlike the contact task, the key is the jid exactly as given, without replacing "/".
        if (avatars.containsKey(thread.jid)) {
            bitmap = avatars.get(thread.jid);
        } else {
            try {
                String filename = StoragePaths.imageCacheDir + "/"
                        + thread.jid;

                File file = new File(filename);

                if (file.exists()) {
                    // Targets the display size. At a density of 1.5, 52 dp gives 78 pixels, so the
                    // decoded bitmap is sampled down toward 78 by 78.
                    int width = (int) (AvatarLoader.widthDp * thread.activity.getResources()
                            .getDisplayMetrics().density);
                    int height = (int) (AvatarLoader.heightDp * thread.activity.getResources()
                            .getDisplayMetrics().density);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decode just the boundaries
                    options.inJustDecodeBounds = true;
                    // The bounds-only decode fills options with the image size without loading
                    // pixels. The second decode below applies inSampleSize.
                    bitmap = BitmapFactory.decodeFile(filename, options);

                    options.inSampleSize = BitmapSizer.calculateInSampleSize(
                            options, width, height);
                    options.inJustDecodeBounds = false;

                    bitmap = BitmapFactory.decodeFile(filename, options);
                    avatars.put(thread.jid, bitmap);

                    // Make sure the contact is in the database at least
                    Contact c;
                    if (AppRegistry.contactList.getContact(thread.jid) == null) {
                        c = new Contact();
                        // The type is chosen from whether the jid contains "conference" and from
                        // its resource part. The stored jid uses "%" for "/".
                        c.type = (thread.jid.contains("conference") && StringUtils.parseResource(thread.jid) == "" ? Contact.ContactType.room : thread.jid.contains("conference") && StringUtils.parseResource(thread.jid) != "" ? Contact.ContactType.chatroom : Contact.ContactType.user);
                        c.jid = thread.jid.replace("/", "%");
                        AppRegistry.contactList.addContact(c);
                    } else {
                        c = AppRegistry.contactList.getContact(thread.jid);
                    }

                    c.attachmentPath = filename;
                    AppRegistry.contactList.updateContact(c);
                } else {
                    // Request the vCard...

                    if (AvatarLoader.pendingRequests.containsKey(MelodyService.currentAccount)) {
                        List<String> jids = AvatarLoader.pendingRequests.get(MelodyService.currentAccount);

                        if (jids.contains(thread.jid)) {
                            // There's a request already for this jid.
                            // Skip it.
                        } else {
                            jids.add(thread.jid);
                            XMPPConnection conn = MelodyService.getInstance().getConnection(MelodyService.currentAccount);
                            // The fetch task gets "/" back in the jid, and it replaces "/" with
                            // "%" again when naming the file.
                            new AvatarLoader.AvatarFetchTask(conn, thread.jid.replaceAll("%", "/")).execute();
                        }
                    } else {
                        List<String> jids = new ArrayList<String>();
                        jids.add(thread.jid);

                        AvatarLoader.pendingRequests.put(MelodyService.currentAccount, jids);

                        XMPPConnection conn = MelodyService.getInstance().getConnection(MelodyService.currentAccount);
                        new AvatarLoader.AvatarFetchTask(conn, thread.jid.replaceAll("%", "/")).execute();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (thread.imageView != null) {
            // Use dynamic pixel dimensions to accommodate different screen
            // densities
            int widthInPixels = (int) (AvatarLoader.widthDp * thread.activity
                    .getResources().getDisplayMetrics().density);

            ViewGroup.LayoutParams params = thread.imageView
                    .getLayoutParams();
            params.width = widthInPixels;

            thread.imageView.setLayoutParams(params);

            if (bitmap != null) {
                thread.imageView.setImageBitmap(bitmap);
            } else {

                // A group without a bitmap gets the group placeholder and returns early, so the
                // setVisibility below is skipped.
                if (thread.isGroup) {
                    thread.imageView.setImageResource(R.drawable.avatar_group);
                    return;
                } else {

                    thread.imageView
                            .setImageResource(R.drawable.avatar_contact);
                }
            }

            thread.imageView.setVisibility(View.VISIBLE);
        }
	}
}
