/*
 * Shows the about layout inside the shared base screen and, each time the screen returns, marks
 * drawer entry 2 as checked and selected.
 */
package com.calsaro.islyamapp;

import android.os.Bundle;

import com.calsaro.islyamapp.base.BaseActivity;

/**
 * Activity with info about the app
 * 
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		super.init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		drawer_position = 2;
		mDrawerList.setItemChecked(drawer_position, true);
		mDrawerList.setSelection(drawer_position);
	}
}
