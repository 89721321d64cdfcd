package org.nornevo.android.kmal;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.nornevo.R;

/**
 * The settings screen: edits the default shared preferences that the notifications, message
 * listener, contact and room lists read (keys in res/xml/preferences.xml).
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Builds the screen from res/xml/preferences.xml; each entry is saved under its key in the
		// default shared preferences.
		addPreferencesFromResource(R.xml.preferences);
	}
}
