/*
 * Stores and looks up prayer times and cities in a SQLite database that SQLiteAssetHelper copies
 * from the app's assets. Each method opens its own database handle, maps columns 0 to 3 of each
 * row into a Prayertime or City, and closes the cursor and the handle before returning.
 * Prayer-time lookups first read the selected city's minute offset through shared preferences and
 * the cities table. Current and next lookups shift the given moment back by that offset and search
 * the same date first, then earlier or later dates. Every Prayertime they return carries the
 * offset.
 */
package com.calsaro.islyamapp.handler;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.calsaro.islyamapp.model.City;
import com.calsaro.islyamapp.model.Prayertime;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public class DatabaseHandler extends SQLiteAssetHelper {

	/**
	 * Also passed to setForcedUpgrade, so raising it makes an older installed database be replaced
	 * by the asset copy instead of migrated.
	 */
	public final static int DATABASE_VERSION = 14;
	private static final String DATABASE_NAME = "islyamapp.db";

	private static final String TABLE_PRAYERTIMES = "prayertimes";
	private static final String TABLE_CITIES = "cities";

	public static final String KEY_ID = "id";
	public static final String KEY_DATE = "date";
	public static final String KEY_TYPE = "type";
	public static final String KEY_TIME = "time";

	/**
	 * These patterns match the text SQLite's date() and time() return, in Latin digits whatever the
	 * device's locale, so the bound parameters compare correctly against them in the queries below.
	 */
	public static DateFormat sql_date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	public static DateFormat sql_time_format = new SimpleDateFormat("HH:mm:ss", Locale.US);

	/**
	 * Default shared preferences of the passed context, read only to find the selected city id.
	 */
	SharedPreferences sharedPreferences = null;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		super.setForcedUpgrade(DATABASE_VERSION);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * replace() runs INSERT OR REPLACE, so a row that clashes with an existing one on a unique
	 * constraint overwrites it instead of failing.
	 */
	public void replacePrayertime(Prayertime prayertime) {
		SQLiteDatabase sqliteDB = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_ID, prayertime.getID());
		values.put(KEY_DATE, prayertime.getDate());
		values.put(KEY_TYPE, prayertime.getType());
		values.put(KEY_TIME, prayertime.getTime());

		sqliteDB.replace(TABLE_PRAYERTIMES, null, values);
		sqliteDB.close();
	}

	/**
	 * Rows are keyed by type, so if one date holds two rows of the same type, the one read last
	 * wins. The result is an empty map when the date has no rows. Unlike the current and next
	 * lookups, the date is not shifted by the city offset.
	 */
	public HashMap<String, Prayertime> getPrayertimesForDate(Calendar date) {
		// The offset is read before this method opens its own handle, because getCity opens and
		// closes a handle itself.
		int locTimeInterval = this.getLocationTimeInterval();

		HashMap<String, Prayertime> prayertimes = new HashMap<String, Prayertime>();

		SQLiteDatabase sqliteDB = this.getWritableDatabase();

		String dbQuery = "SELECT  * FROM " + TABLE_PRAYERTIMES + " WHERE " + KEY_DATE + " = ?";
		String[] sqlParams = {sql_date_format.format(date.getTime())};
		Cursor cursor = sqliteDB.rawQuery(dbQuery, sqlParams);

		if (cursor.moveToFirst()) {
			do {
				Prayertime prayertime = new Prayertime(
					Integer.parseInt(cursor.getString(0)),
					cursor.getString(1),
					cursor.getString(2),
					cursor.getString(3)
				);
				prayertime.setLocTimeInterval(locTimeInterval);

				// The offset is stored on each prayer time rather than applied to its stored time
				// text.
				prayertimes.put(prayertime.getType(), prayertime);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		sqliteDB.close();

		return prayertimes;
	}

	/**
	 * Returns the latest prayer time at or before the shifted moment. It may return null when no
	 * row exists on that date or before it.
	 */
	public Prayertime getCurrentPrayertime(Calendar date) {
		Calendar localDate = (Calendar) date.clone();

		int locTimeInterval = this.getLocationTimeInterval();
		// Worked example: with an offset of 5 and a moment of 12:03, the search uses 11:58, so a
		// stored 12:00 has not yet passed. At 00:02 the shift also rolls the date back to the
		// previous day at 23:57.
		localDate.add(Calendar.MINUTE, -locTimeInterval);

		String dateNow = sql_date_format.format(localDate.getTime());
		String timeNow = sql_time_format.format(localDate.getTime());

		SQLiteDatabase sqliteDB = this.getReadableDatabase();

		String dbQuery = "SELECT * FROM "+ TABLE_PRAYERTIMES;
		dbQuery += " WHERE date("+KEY_DATE+")=? AND time("+KEY_TIME+") <= ? ORDER BY time("+KEY_TIME+") DESC LIMIT 1";
		String[] sqlParams = {dateNow, timeNow};
		Cursor cursor = sqliteDB.rawQuery(dbQuery, sqlParams);

		Prayertime currPrayertime = null;

		if (cursor.moveToFirst()) {
			currPrayertime = new Prayertime(
				Integer.parseInt(cursor.getString(0)),
				cursor.getString(1),
				cursor.getString(2),
				cursor.getString(3)
			);
			currPrayertime.setLocTimeInterval(locTimeInterval);
		} else {
			// No time has passed yet on this date, so the last row of the closest earlier date is
			// taken instead.
			dbQuery = "SELECT * FROM "+TABLE_PRAYERTIMES;
			dbQuery += " WHERE date("+KEY_DATE+")<? ORDER BY date("+KEY_DATE+") DESC, time("+KEY_TIME+") DESC LIMIT 1";
			String[] sqlDateParam = {dateNow};
			// The first cursor is closed before the variable is reused, so only the second one is
			// left for the close below.
			cursor.close();
			cursor = sqliteDB.rawQuery(dbQuery, sqlDateParam);
			if (cursor.moveToFirst()) {
				currPrayertime = new Prayertime(
					Integer.parseInt(cursor.getString(0)),
					cursor.getString(1),
					cursor.getString(2),
					cursor.getString(3)
				);
				currPrayertime.setLocTimeInterval(locTimeInterval);
			}
		}

		cursor.close();
		sqliteDB.close();

		return currPrayertime;
	}

	/**
	 * A null type list means no type filter.
	 */
	public Prayertime getNextPrayertime(Calendar date) {
		return getNextPrayertime(date, null);
	}

	public Prayertime getNextPrayertime(Calendar date, ArrayList<String> types) {
		Calendar localDate = (Calendar) date.clone();

		int locTimeInterval = this.getLocationTimeInterval();
		localDate.add(Calendar.MINUTE, -locTimeInterval);

		String dateNow = sql_date_format.format(localDate.getTime());
		String timeNow = sql_time_format.format(localDate.getTime());

		Prayertime nextPrayertime = null;

		SQLiteDatabase sqliteDB = this.getReadableDatabase();

		// Restricts the result to the given prayer types
		String typeFilter = "";
		ArrayList<String> typeParams = new ArrayList<String>();
		if ((types != null) && (types.size() > 0)) {
			typeFilter += "AND " + KEY_TYPE + " IN( ";
			for (String type: types) {
				typeFilter += "?,";
				typeParams.add(type);
			}
			typeFilter = typeFilter.substring(0, typeFilter.length() - 1) + ") ";
		}

		String dbQuery = "SELECT * FROM "+TABLE_PRAYERTIMES;
		// The time comparison is strict: a prayer time equal to the shifted moment counts as
		// current, not next.
		dbQuery += " WHERE date("+KEY_DATE+")=? AND time("+KEY_TIME+") > ? "+typeFilter+"ORDER BY time("+KEY_TIME+") ASC LIMIT 1";
		ArrayList<String> queryParams = new ArrayList<String>();
		queryParams.add(dateNow);
		queryParams.add(timeNow);
		// Parameters are bound by position, so the type values must follow the date and time in
		// the same order as their placeholders.
		queryParams.addAll(typeParams);
		String[] sqlParams = queryParams.toArray(new String[0]);
		Cursor cursor = sqliteDB.rawQuery(dbQuery, sqlParams);

		if (cursor.moveToFirst()) {
			nextPrayertime = new Prayertime(
				Integer.parseInt(cursor.getString(0)),
				cursor.getString(1),
				cursor.getString(2),
				cursor.getString(3)
			);
			nextPrayertime.setLocTimeInterval(locTimeInterval);
		} else {
			// Nothing later remains on this date, so the earliest row of the nearest later date is
			// taken, with the same type filter.
			dbQuery = "SELECT * FROM "+TABLE_PRAYERTIMES;
			dbQuery += " WHERE date("+KEY_DATE+")>?"+typeFilter+"ORDER BY date("+KEY_DATE+") ASC, time("+KEY_TIME+") ASC LIMIT 1";
			ArrayList<String> dateParams = new ArrayList<String>();
			dateParams.add(dateNow);
			dateParams.addAll(typeParams);
			String[] sqlDateParam = dateParams.toArray(new String[0]);
			cursor.close();
			cursor = sqliteDB.rawQuery(dbQuery, sqlDateParam);
			if (cursor.moveToFirst()) {
				nextPrayertime = new Prayertime(
					Integer.parseInt(cursor.getString(0)),
					cursor.getString(1),
					cursor.getString(2),
					cursor.getString(3)
				);
				nextPrayertime.setLocTimeInterval(locTimeInterval);
			}
		}

		cursor.close();
		sqliteDB.close();

		return nextPrayertime;
	}

	/**
	 * Assumes a row with this id exists, because its columns are read straight after moveToFirst.
	 */
	public Prayertime getPrayertime(int prayertime_id) {
		int locTimeInterval = this.getLocationTimeInterval();

		SQLiteDatabase sqliteDB = this.getReadableDatabase();
		Cursor cursor = sqliteDB.query(
			TABLE_PRAYERTIMES,
			new String[] {KEY_ID, KEY_DATE, KEY_TYPE, KEY_TIME}, KEY_ID + "=?",
			new String[] { String.valueOf(prayertime_id) },
			null, null, null, null
		);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		Prayertime prayertime = new Prayertime(
			Integer.parseInt(cursor.getString(0)),
			cursor.getString(1),
			cursor.getString(2),
			cursor.getString(3)
		);

		prayertime.setLocTimeInterval(locTimeInterval);

		cursor.close();
		sqliteDB.close();

		return prayertime;
	}

	/**
	 * Orders by date and then time, newest first, so the latest scheduled prayer time is returned.
	 * It expects the table to hold at least one row.
	 */
	public Prayertime getLastPrayertime() {
		int locTimeInterval = this.getLocationTimeInterval();

		SQLiteDatabase sqliteDB = this.getReadableDatabase();
		Cursor cursor = sqliteDB.rawQuery("SELECT * FROM "+TABLE_PRAYERTIMES+" ORDER BY date("+KEY_DATE+") DESC, time("+KEY_TIME+") DESC LIMIT 1", null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		Prayertime lastPrayertime = new Prayertime(
			Integer.parseInt(cursor.getString(0)),
			cursor.getString(1),
			cursor.getString(2),
			cursor.getString(3)
		);

		lastPrayertime.setLocTimeInterval(locTimeInterval);

		cursor.close();
		sqliteDB.close();

		return lastPrayertime;
	}

	/**
	 * Column 0 is parsed as the integer id, and the other three columns go to City in table order.
	 * getLocationTimeInterval calls this for every prayer-time lookup.
	 */
	public City getCity(int city_id) {
		SQLiteDatabase sqliteDB = this.getReadableDatabase();
		Cursor cursor = sqliteDB.rawQuery("SELECT * FROM " + TABLE_CITIES + " WHERE " + KEY_ID + " = ?", new String[]{String.valueOf(city_id)});

		if (cursor != null) {
			cursor.moveToFirst();
		}

		City city = new City(
			Integer.parseInt(cursor.getString(0)),
			cursor.getString(1),
			cursor.getString(2),
			cursor.getString(3)
		);

		cursor.close();
		sqliteDB.close();

		return city;
	}

	/**
	 * LinkedHashMap keeps the name_bg order from the query. Keys are ids as decimal strings, which
	 * matches how PREF_CITY_ID is stored.
	 */
	public LinkedHashMap<String, City> getCities() {
		LinkedHashMap<String, City> cities = new LinkedHashMap<String, City>();

		SQLiteDatabase sqliteDB = this.getWritableDatabase();
		Cursor cursor = sqliteDB.rawQuery("SELECT * FROM " + TABLE_CITIES + " ORDER BY name_bg ASC", null);

		if (cursor.moveToFirst()) {
			do {
				City city = new City(
					Integer.parseInt(cursor.getString(0)),
					cursor.getString(1),
					cursor.getString(2),
					cursor.getString(3)
				);
				cities.put(Integer.toString(city.getID()), city);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		sqliteDB.close();

		return cities;
	}

	/**
	 * The city id preference is kept as a string and falls back to City.DEFAULT_CITY_ID. The
	 * city's interval text is parsed as minutes, so "15" gives 15.
	 */
	public int getLocationTimeInterval() {
		int interval = 0;

		String currCityID = sharedPreferences.getString(
			"PREF_CITY_ID",
			Integer.toString(City.DEFAULT_CITY_ID)
		);

		try {
			// A non-numeric preference or interval is caught by the same handler and leaves the
			// offset at 0.
			interval = Integer.parseInt(this.getCity(Integer.parseInt(currCityID)).getInterval());
		} catch (NumberFormatException e) {
			// Falls back to no time offset
		}

		return interval;
	}

}
