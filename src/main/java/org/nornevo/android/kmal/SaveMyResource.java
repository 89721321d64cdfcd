package org.nornevo.android.kmal;

import android.content.Context;

/**
 * Keeps the last login's jid and password in the private "SaveMyResource" preferences.
 */
public class SaveMyResource {

	private static final String PREFS = "SaveMyResource";

	public static void saveJid(Context context, String jid) {
		// apply() updates the in-memory value at once and writes the file in the background, so a
		// following getJid already sees the new jid.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("jid", jid).apply();
	}

	/** The jid of the last login, as stored (with its domain). */
	public static String getJid(Context context) {
		// An empty string when no jid has been saved yet.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("jid", "");
	}

	public static void savePassword(Context context, String password) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("password", password).apply();
	}
}
