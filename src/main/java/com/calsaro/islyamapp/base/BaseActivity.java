package com.calsaro.islyamapp.base;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calsaro.islyamapp.AboutActivity;
import com.calsaro.islyamapp.ContactActivity;
import com.calsaro.islyamapp.PrayertimesActivity;
import com.calsaro.islyamapp.PreferencesActivity;
import com.calsaro.islyamapp.R;
import com.calsaro.islyamapp.handler.DatabaseHandler;
import com.calsaro.islyamapp.model.Prayertime;

import java.util.Calendar;

/**
 * Base of the screens with the navigation drawer
 * 
 */
public class BaseActivity extends AppCompatActivity {

	/**
	 * The screens of the drawer entries, by position. Entry 3, the Facebook page, opens the intent
	 * of ContactActivity.getOpenFacebookIntent instead.
	 */
	private static final Class<?>[] DRAWER_SCREENS = { PrayertimesActivity.class,
			PreferencesActivity.class, AboutActivity.class, null, ContactActivity.class };

	protected DrawerLayout mDrawerLayout;
	protected ListView mDrawerList;
	// the drawer entry of the open screen, set by each screen in onResume
	protected int drawer_position = 0;

	/**
	 * Wires the drawer of the layout that is set and gives the screen its background.
	 */
	protected void init() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		mDrawerList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_activated_1, getResources()
						.getStringArray(R.array.drawer_entries)));
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mDrawerLayout.closeDrawer(mDrawerList);
				// the open screen's entry only closes the drawer
				if (position == drawer_position)
					return;
				if (position == 3) {
					startActivity(ContactActivity
							.getOpenFacebookIntent(BaseActivity.this));
				} else {
					startActivity(new Intent(BaseActivity.this,
							DRAWER_SCREENS[position]));
				}
			}
		});

		findViewById(R.id.button_open_drawer).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mDrawerLayout.openDrawer(Gravity.LEFT);
					}
				});

		updateBackground();
	}

	/**
	 * Gives the screen the background of the current prayer: the drawable named as its type.
	 */
	protected void updateBackground() {
		Prayertime current_prayertime = new DatabaseHandler(this)
				.getCurrentPrayertime(Calendar.getInstance());
		if (current_prayertime != null)
			mDrawerLayout.setBackgroundResource(getResources().getIdentifier(
					current_prayertime.getType(), "drawable", getPackageName()));
	}
}
