package org.nornevo.android.room;

import android.view.View;

import c.q.b.t;
import c.q.b.x;

import java.io.File;

import org.nornevo.R;
import org.nornevo.android.mymenu.AvatarCropper;

/**
 * Applies an avatar path on the UI thread. A null, empty or "error" path shows the default group
 * image.
 */
class AvatarRunnable implements Runnable {
    final RoomFragment.AvatarTask task;
    final String path;

    AvatarRunnable(RoomFragment.AvatarTask avatarTask, String str) {
        this.task = avatarTask;
        this.path = str;
    }

    @Override
    public void run() {
        task.progressBar.setVisibility(View.GONE);
        String str = this.path;
        if (str != null && !str.isEmpty()) {
            if (!this.path.contains("error")) {
                try {
                    File file = new File(this.path);
                    t imageLoader = t.a(task.context);
                    // The first call on the file invalidates its cached copy, so the image reloads
                    // from disk.
                    imageLoader.a(file);
                    x requestCreator = t.a(task.context).b(file);
                    requestCreator.a(100, 100);
                    requestCreator.a(new AvatarCropper());
                    requestCreator.a(task.avatarView);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    x requestCreator = t.a(task.context).a(R.drawable.avatar_group);
                    requestCreator.a(100, 100);
                    requestCreator.a(new AvatarCropper());
                    requestCreator.a(task.avatarView);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                x requestCreator = t.a(task.context).a(R.drawable.avatar_group);
                requestCreator.a(100, 100);
                requestCreator.a(new AvatarCropper());
                requestCreator.a(task.avatarView);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
}
