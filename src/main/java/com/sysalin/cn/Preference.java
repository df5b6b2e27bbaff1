package com.sysalin.cn;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Lets the user choose the categories Home shows: one checkbox per category, keyed by its feed
 * name in the default shared preferences.
 */
public class Preference extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
	}
}
