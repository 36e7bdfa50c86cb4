package com.calsaro.islyamapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

public class PreferencesActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Get the default shared preferences
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// The listener is registered first so every later change keeps the summaries and the alarm
		// in step.
		prefs.registerOnSharedPreferenceChangeListener(this);

		// load the app preferences from xml
		addPreferencesFromResource(R.xml.preferences);

		// special init for the prayertimes notifications time and method
		// summaries so they reflect the actual values
		SeekBarDialogPreference pref_pn_time = (SeekBarDialogPreference) findPreference("PREF_PRAYERTIMES_NOTIFICATIONS_TIME");
		pref_pn_time.setSummary();

		ListPreference pref_pn_method = (ListPreference) findPreference("PREF_PRAYERTIMES_NOTIFICATIONS_METHOD");
		pref_pn_method.setSummary(pref_pn_method.getEntry());

	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// get the app context
		Context appContext = getApplicationContext();

		// do changes of the preferences
		// if shared preferences are about the prayertimes notifications,
		// recalculate the monitor for the nearest one to show a notification
		if (key.equals("PREF_PRAYERTIMES_NOTIFICATIONS_TIME")) {
			SeekBarDialogPreference pref_pn_time = (SeekBarDialogPreference) findPreference(key);
			if (pref_pn_time != null)
				pref_pn_time.setSummary();

			AlarmReceiver.setAlarmNotification(appContext);
		} else if (key.equals("PREF_PRAYERTIMES_NOTIFICATIONS_METHOD")) {
			ListPreference pref_pn_method = (ListPreference) findPreference(key);
			if (pref_pn_method != null)
				pref_pn_method.setSummary(pref_pn_method.getEntry());

		} else {
			// reschedule the notifications
			AlarmReceiver.setAlarmNotification(appContext);
		}

	}
}
