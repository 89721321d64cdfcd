package org.nornevo.android.kmal.vedio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.nornevo.android.kmal.MelodyService;

/**
 * Leaving the app: stops the chat service (which closes its connections) and closes the calling
 * screen.
 */
public class LoginService {

	public static void logout(Context context) {
		// The connection is closed here first, then the service is stopped.
		MelodyService.getInstance().disconnect();
		context.stopService(new Intent(context, MelodyService.class));
		// A non-Activity context has no screen to close.
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}
}
