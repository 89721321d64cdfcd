/*
 * Resolves and shows a contact avatar on the UI thread. The bitmap comes from the service's
 * in-memory cache keyed by the jid with "/" replaced by "%", or else is decoded from the cache
 * file of that name. When the file is missing and the contact is available, a vCard fetch starts,
 * recorded in AvatarLoader.pendingRequests so the same account and jid are fetched once. The
 * fetched file is read on a later call. The ImageView is then sized and gets the bitmap or a
 * placeholder.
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

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;

class ContactImageTask implements Runnable {
    final ContactImageThread thread;

	ContactImageTask(ContactImageThread t) {
		thread = t;
	}

	public void run() {
        Bitmap bitmap = null;

        MelodyService service = MelodyService.getInstance();

        Hashtable<String, Bitmap> avatars = service.getAvatarCache();

        if (avatars.containsKey(thread.jid.replace("/", "%"))) {
            bitmap = avatars.get(thread.jid.replace("/", "%"));
        } else {
            try {

                String filename = StoragePaths.imageCacheDir + "/"
                        + thread.jid.replace("/", "%");

                File file = new File(filename);

                if (!file.exists()) {

                    // Request the vCard...
                    boolean available = service.getPresence(MelodyService.currentAccount, thread.jid).isAvailable();
                    if (available) {

                        if (AvatarLoader.pendingRequests.containsKey(MelodyService.currentAccount)) {

                            List<String> jids = AvatarLoader.pendingRequests
                                    .get(MelodyService.currentAccount);

                            // The list holds escaped jids, so the check uses the same "%" form as
                            // the add below.
                            if (jids.contains(thread.jid.replace("/", "%"))) {
                                // There's a request already for this jid.
                                // Skip it.
                            } else {
                                jids.add(thread.jid.replace("/", "%"));
                                XMPPConnection conn = MelodyService.getInstance().getConnection(
                                        MelodyService.currentAccount);
                                new AvatarLoader.AvatarFetchTask(conn, thread.jid.replace("/", "%")).execute();
                            }
                        } else {
                            List<String> jids = new ArrayList<String>();
                            jids.add(thread.jid.replace("/", "%"));

                            AvatarLoader.pendingRequests
                                    .put(MelodyService.currentAccount, jids);

                            XMPPConnection conn = MelodyService.getInstance().getConnection(
                                    MelodyService.currentAccount);
                            new AvatarLoader.AvatarFetchTask(conn, thread.jid.replace("/", "%"))
                                    .execute();
                        }
                    }

                } else {
                    // The target is 200 dp in each direction. At a density of 3.0 that is 600 by
                    // 600 pixels, which BitmapSizer turns into a sample size.
                    int width = (int) (200 * thread.activity.getResources()
                            .getDisplayMetrics().density);
                    int height = (int) (200 * thread.activity.getResources()
                            .getDisplayMetrics().density);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decode just the boundaries
                    options.inJustDecodeBounds = true;
                    // In bounds-only mode the decode reads just the image size into options, so
                    // the full-size bitmap is never built.
                    bitmap = BitmapFactory.decodeFile(filename, options);

                    options.inSampleSize = BitmapSizer.calculateInSampleSize(
                            options, width, height);
                    options.inJustDecodeBounds = false;

                    // The second decode uses the computed inSampleSize and returns the downsampled
                    // bitmap that is cached and shown.
                    bitmap = BitmapFactory.decodeFile(filename, options);

                    try {
                        avatars.put(thread.jid.replace("/", "%"), bitmap);
                    } catch (Exception e) {

                    }
                }
            } catch (Exception e) {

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

                if (thread.isGroup) {
                    thread.imageView.setImageResource(R.drawable.avatar_group);
                    // This branch returns early, so the setVisibility call below is not reached.
                    return;
                } else {

                    // Without a group flag, a jid on the fixed conference domain with no resource
                    // part gets the group placeholder, and any other jid gets the contact one.
                    if (thread.jid.contains("@conference.chatserver.example")
                            && StringUtils.parseResource(thread.jid).length() < 1) {
                        thread.imageView
                                .setImageResource(R.drawable.avatar_group);
                    } else {
                        thread.imageView
                                .setImageResource(R.drawable.avatar_contact);
                    }
                }
            }

            thread.imageView.setVisibility(View.VISIBLE);
        }
	}
}
