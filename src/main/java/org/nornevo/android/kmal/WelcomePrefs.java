/*
 * Opens a private SharedPreferences file under a fixed name when constructed and keeps it in
 * settings; nothing is read or written here.
 */
package org.nornevo.android.kmal;

import android.content.Context;
import android.content.SharedPreferences;

public class WelcomePrefs {
	
	Context context;
	SharedPreferences settings;
	int PRIVATE_MODE = Context.MODE_PRIVATE;
	
	public WelcomePrefs(Context context) {
		this.context = context;
		
		settings = context.getSharedPreferences("androidhive-welcome", PRIVATE_MODE);
		SharedPreferences.Editor editor = settings.edit();
		
	}
	

}
