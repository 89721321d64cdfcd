/*
 * Hides the avatar progress bar of a RoomFragment.AvatarTask and loads an avatar into that task's
 * image view through Picasso, resized to 100x100 and cropped by AvatarCropper. A usable file path
 * loads that file; a null, empty or "error"-containing path loads the bundled group avatar.
 */
package org.nornevo.android.room;

import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import org.nornevo.R;
import org.nornevo.android.mymenu.AvatarCropper;

class AvatarRunnable implements Runnable {
    /**
     * Supplies the context, image view and progress bar; run reads all three from here.
     */
    final RoomFragment.AvatarTask task;
    final String path;

    AvatarRunnable(RoomFragment.AvatarTask avatarTask, String str) {
        this.task = avatarTask;
        this.path = str;
    }

    @Override
    public void run() {
        // The bar is hidden before any branch, so it goes away whichever image is chosen.
        task.progressBar.setVisibility(View.GONE);
        String str = this.path;
        if (str != null && !str.isEmpty()) {
            // Any path containing "error", e.g. "/cache/error_1", takes the default-drawable
            // branch below.
            if (!this.path.contains("error")) {
                try {
                    File file = new File(this.path);
                    Picasso imageLoader = Picasso.with(task.context);
                    // Dropping Picasso's cached copy of this file makes a file rewritten at the
                    // same path load fresh rather than as the earlier bitmap.
                    imageLoader.invalidate(file);
                    RequestCreator requestCreator = Picasso.with(task.context).load(file);
                    requestCreator.resize(100, 100);
                    requestCreator.transform(new AvatarCropper());
                    requestCreator.into(task.avatarView);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    RequestCreator requestCreator = Picasso.with(task.context).load(R.drawable.avatar_group);
                    requestCreator.resize(100, 100);
                    requestCreator.transform(new AvatarCropper());
                    requestCreator.into(task.avatarView);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                RequestCreator requestCreator = Picasso.with(task.context).load(R.drawable.avatar_group);
                requestCreator.resize(100, 100);
                requestCreator.transform(new AvatarCropper());
                requestCreator.into(task.avatarView);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
}
