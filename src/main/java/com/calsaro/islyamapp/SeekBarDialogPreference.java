package com.calsaro.islyamapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Preference for the minutes before a prayer: its dialog holds a seek bar from 0 to 60, and the
 * value is kept as an int under its key.
 */
public class SeekBarDialogPreference extends DialogPreference {

	private static final int MAX_MINUTES = 60;

	private SeekBar seekBar;

	public SeekBarDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		seekBar = new SeekBar(getContext());
		seekBar.setMax(MAX_MINUTES);
		seekBar.setProgress(getPersistedInt(0));
		return seekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && callChangeListener(seekBar.getProgress()))
			persistInt(seekBar.getProgress());
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		if (!restorePersistedValue)
			persistInt((Integer) defaultValue);
	}

	/**
	 * Shows the stored minutes in the summary.
	 */
	public void setSummary() {
		setSummary(getPersistedInt(0) + " мин.");
	}
}
