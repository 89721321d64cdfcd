/*
 * Carries the arguments of a contact avatar load and, when started, posts a ContactImageTask to
 * the activity's UI thread. All lookups and decoding therefore run there, not on this thread.
 */
package org.nornevo.chatui;

import android.app.Activity;
import android.widget.ImageView;

final class ContactImageThread extends Thread {
    final Activity activity;
    final String jid;
    final ImageView imageView;
    final boolean isGroup;

	ContactImageThread(Activity activity, String jid, ImageView imageView, boolean isGroup) {
		this.activity = activity;
		this.jid = jid;
		this.imageView = imageView;
		this.isGroup = isGroup;
	}

	public void run() {
		activity.runOnUiThread(new ContactImageTask(this));
	}
}
