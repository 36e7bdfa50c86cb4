/*
 * Keeps a home-screen widget showing today's six prayertimes with the current one highlighted, a
 * countdown to the next, the city name and the clock. Three RTC alarms drive refreshes: one
 * repeating every minute for the countdown, a one-shot at the next midnight, and a one-shot at the
 * next prayertime; each one-shot re-arms itself when it fires. onEnabled arms all three and
 * onDisabled cancels them. A clock or time-zone change rebuilds the widget and re-arms all three.
 * Every refresh goes through updateWidgetWhole, which reads the database and preferences and
 * pushes a fresh RemoteViews to each widget id.
 */
package com.calsaro.islyamapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.calsaro.islyamapp.handler.DatabaseHandler;
import com.calsaro.islyamapp.model.City;
import com.calsaro.islyamapp.model.Prayertime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class PrayertimesWidgetProvider extends AppWidgetProvider {

	/**
	 * Shared clock formatter, used both to trim stored times to HH:mm and to print the header
	 * clock.
	 */
	static DateFormat time_format = new SimpleDateFormat(
			"HH:mm");
	static DateFormat date_format = new SimpleDateFormat(
			"dd.MM yyyy");

	/**
	 * Custom actions for the three alarms. All their PendingIntents use request code 0, so the
	 * distinct actions are what keep the alarms from replacing one another.
	 */
	public static String PRAYERTIMES_WIDGET_MINUTE_UPDATE = "com.calsaro.islyamapp.PRAYERTIMES_WIDGET_MINUTE_UPDATE";
	public static String PRAYERTIMES_WIDGET_DAY_UPDATE = "com.calsaro.islyamapp.PRAYERTIMES_WIDGET_DAY_UPDATE";
	public static String PRAYERTIMES_WIDGET_PRAYERTIME_UPDATE = "com.calsaro.islyamapp.PRAYERTIMES_WIDGET_PRAYERTIME_UPDATE";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class handles the standard widget broadcasts and calls onUpdate, onEnabled or
		// onDisabled; the checks below handle the custom and time-change actions.
		super.onReceive(context, intent);

		String action = intent.getAction();

		ComponentName comp = new ComponentName(context.getPackageName(),
				getClass().getName());

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);

		// Midnight: redraw with the new day's times and arm the following midnight, since this
		// alarm is one-shot.
		if (action.equals(PRAYERTIMES_WIDGET_DAY_UPDATE)) {
			updateWidgetWhole(context, appWidgetManager,
					appWidgetManager.getAppWidgetIds(comp));
			setDayAlarm(context);
			return;
		}

		// Redraws every instance found through the component, not only the ids carried in the
		// broadcast.
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			updateWidgetWhole(context, appWidgetManager,
					appWidgetManager.getAppWidgetIds(comp));
			return;
		}

		// A clock or zone change shifts every scheduled moment, so all three alarms are re-armed.
		// Re-arming the minute alarm with the same PendingIntent replaces the old repeating one.
		if (action.equals(Intent.ACTION_TIME_CHANGED)
				|| action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
			updateWidgetWhole(context, appWidgetManager,
					appWidgetManager.getAppWidgetIds(comp));
			setAllAlarms(context);
			return;
		}

		if (action.equals(PRAYERTIMES_WIDGET_MINUTE_UPDATE)) {
			updateWidgetWhole(context, appWidgetManager,
					appWidgetManager.getAppWidgetIds(comp));
			return;
		}

		// Redraw so the highlight moves to the prayer that has just begun, then chain the alarm
		// for the following one.
		if (action.equals(PRAYERTIMES_WIDGET_PRAYERTIME_UPDATE)) {
			updateWidgetWhole(context, appWidgetManager,
					appWidgetManager.getAppWidgetIds(comp));
			setPrayertimeAlarm(context);
			return;
		}

	}

	/**
	 * Each creator rebuilds the same PendingIntent identity, so the same call serves both to arm
	 * an alarm and, in onDisabled, to cancel it.
	 */
	private PendingIntent createMinuteIntent(Context context) {
		Intent intent = new Intent(PRAYERTIMES_WIDGET_MINUTE_UPDATE);
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent createDayIntent(Context context) {
		Intent intent = new Intent(PRAYERTIMES_WIDGET_DAY_UPDATE);
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent createNextPrayertimeIntent(Context context) {
		Intent intent = new Intent(PRAYERTIMES_WIDGET_PRAYERTIME_UPDATE);
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Runs when the last instance of the widget is removed, so no alarm keeps firing with nothing
	 * to update.
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);

		AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// Remove all alarms
		alarms.cancel(createMinuteIntent(context));
		alarms.cancel(createDayIntent(context));
		alarms.cancel(createNextPrayertimeIntent(context));
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

		setAllAlarms(context);

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		updateWidgetWhole(context, appWidgetManager, appWidgetIds);

	}

	/**
	 * The start is truncated to the current minute: at 14:37:42 it becomes 14:37:00. That moment
	 * has already passed, so the first firing comes at once, and later ones come every 60000 ms on
	 * minute boundaries. RTC does not wake the device; a firing missed during sleep is delivered
	 * on wake.
	 */
	public void setMinuteAlarm(Context context) {
		// set the alarms

		// set minute alarm to update times left to the next
		// prayertime
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		AlarmManager minuteAlarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		minuteAlarm.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(),
				60000, createMinuteIntent(context));
	}

	/**
	 * Example: at 14:37 on a given day, the time fields are zeroed and one day is added, giving
	 * 00:00 of the next day.
	 */
	public void setDayAlarm(Context context) {
		// set day alarm to update the prayertimes at the start of the next day
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);

		// set the time to next day
		cal.add(Calendar.DAY_OF_MONTH, 1);

		AlarmManager dayAlarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		dayAlarm.set(AlarmManager.RTC, cal.getTimeInMillis(),
				createDayIntent(context));
	}

	/**
	 * When the database has no later prayertime nothing is armed. The chain then resumes only
	 * through the day alarm, a time change or onEnabled.
	 */
	public void setPrayertimeAlarm(Context context) {
		// set the prayertime alarm to invoke update at the next prayertime
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		// get the next prayertime so we can set an alarm for it
		DatabaseHandler db = new DatabaseHandler(context);
		Prayertime pt = db.getNextPrayertime(cal);

		if (pt != null) {
			// set the alarm
			AlarmManager prayertimeAlarm = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			prayertimeAlarm.set(AlarmManager.RTC,
					pt.getLocCalendar().getTimeInMillis(),
					createNextPrayertimeIntent(context));
		}
	}

	public void setAllAlarms(Context context) {
		setMinuteAlarm(context);
		setDayAlarm(context);
		setPrayertimeAlarm(context);
	}

	/**
	 * Builds one view state from the database and preferences, then applies it to every id passed.
	 * If today has no prayertimes, or no dawn entry, the no-data layout is used; it still gets the
	 * click action, city and clock.
	 */
	public void updateWidgetWhole(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		DatabaseHandler db = new DatabaseHandler(context);

		Calendar currentDateTime = Calendar.getInstance();

		// get prayertimes
		HashMap<String, Prayertime> prayertimes_today = db
				.getPrayertimesForDate(currentDateTime);

		// Tapping anywhere on the widget opens PrayertimesActivity.
		Intent prayertimesIntent = new Intent(context, PrayertimesActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				prayertimesIntent, 0);

		// get current prayertime
		// move the time ahead a second, so we pass the prayertime
		currentDateTime.add(Calendar.SECOND, 1);
		// Example: at exactly 12:30:00 the lookup uses 12:30:01, so a noon prayer starting at
		// 12:30 already counts as current.
		Prayertime currentPrayertime = db.getCurrentPrayertime(currentDateTime);

		// Every name and time view of the full layout. All are first painted in the normal widget
		// colour, and then only the current row is repainted.
		int textViewIds[] = { R.id.textView_dawnName, R.id.textView_dawnTime,
				R.id.textView_sunriseName, R.id.textView_sunriseTime,
				R.id.textView_noonName, R.id.textView_noonTime,
				R.id.textView_afternoonName, R.id.textView_afternoonTime,
				R.id.textView_sunsetName, R.id.textView_sunsetTime,
				R.id.textView_nightName, R.id.textView_nightTime };

		// get next prayertime
		currentDateTime.set(Calendar.SECOND, 0);
		// The next-prayer lookup and the countdown both use the start of the current minute, which
		// also undoes the one-second shift above.
		currentDateTime.set(Calendar.MILLISECOND, 0);
		Prayertime nextPrayertime = db.getNextPrayertime(currentDateTime);
		String next_prayertime_time, next_prayertime_name;
		// As in the notification, Friday replaces the noon name with the djuma string, judged by
		// today's weekday.
		if (nextPrayertime != null) {
			// if it is Friday, use Djuma instead of noon
			if (currentDateTime.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
					&& "noon".equals(nextPrayertime.getType()))
				next_prayertime_name = context.getString(R.string.djuma);
			else
				next_prayertime_name = context.getString(context
						.getResources().getIdentifier(
								nextPrayertime.getType(), "string",
								context.getPackageName()));
			next_prayertime_time = nextPrayertime
					.getStringTimeDiff(currentDateTime);
		} else {
			// With no later prayertime, both labels show only their fixed prefixes.
			next_prayertime_name = "";
			next_prayertime_time = "";
		}

		// get the current set city
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		City city;
		String city_name = "";
		// An unparsable city id or a missing city leaves the header city empty.
		try {
			city = db.getCity(Integer.parseInt(sp.getString(
					"PREF_CITY_ID", Integer
							.toString(City.DEFAULT_CITY_ID))));
			if (city != null)
				city_name = city.getNameBg();
		} catch (NumberFormatException ex) {
			ex.getMessage();
		}

		for (int widgetId : appWidgetIds) {
			RemoteViews rv;
			// An empty map means the database has no times for today, so the no-data layout
			// replaces the whole table.
			if (prayertimes_today.isEmpty()) {
				rv = new RemoteViews(context.getPackageName(),
						R.layout.widget_nodata_layout);

			} else {
				rv = new RemoteViews(context.getPackageName(),
						R.layout.widget_layout);

				// set the colors
				for (int i = 0; i < textViewIds.length; i++) {
					rv.setTextColor(textViewIds[i], context.getResources()
							.getColor(R.color.text_widget_prayertimes));
				}

				// set the current prayertime
				if (currentPrayertime != null
						&& currentPrayertime.getDate().equals(
								DatabaseHandler.sql_date_format
										.format(currentDateTime.getTime()))) {
					// get the identifiers
					String prayertime_identifier = currentPrayertime.getType();
					// View ids are looked up by name from the prayer type. For example, type noon
					// gives textView_noonName and textView_noonTime, the same views listed in
					// textViewIds.
					int prayertime_name_id = context
							.getResources()
							.getIdentifier("textView_"
									+ prayertime_identifier + "Name", "id",
									context.getPackageName());
					int prayertime_time_id = context
							.getResources()
							.getIdentifier("textView_"
									+ prayertime_identifier + "Time", "id",
									context.getPackageName());

					// set the colors
					rv.setTextColor(
							prayertime_name_id,
							context.getResources().getColor(
									R.color.text_prayertimes_current));
					rv.setTextColor(
							prayertime_time_id,
							context.getResources().getColor(
									R.color.text_prayertimes_current));
				}

				// set prayertime countdown to the next prayer
				rv.setTextViewText(
						R.id.textView_widgetNextPrayertimeTime, " - "
								+ next_prayertime_time);
				// The countdown and the next prayer's name sit in two views, each with its own
				// prefix.
				rv.setTextViewText(
						R.id.textView_widgetNextPrayertimeName, " до "
								+ next_prayertime_name);

				// get prayertimes
				Prayertime pt_dawn = prayertimes_today.get("dawn");
				Prayertime pt_sunrise = prayertimes_today.get("sunrise");
				Prayertime pt_noon = prayertimes_today.get("noon");
				Prayertime pt_afternoon = prayertimes_today
						.get("afternoon");
				Prayertime pt_sunset = prayertimes_today.get("sunset");
				Prayertime pt_night = prayertimes_today.get("night");

				// Only dawn is checked. Without it the built view is discarded below in favour of
				// the no-data layout.
				if (pt_dawn != null) {

					try {
						// set time
						rv.setTextViewText(R.id.textView_dawnTime,
								time_format.format(time_format.parse(pt_dawn
										.getLocTime())));
						rv.setTextViewText(R.id.textView_sunriseTime,
								time_format.format(time_format.parse(pt_sunrise
										.getLocTime())));
						rv.setTextViewText(R.id.textView_noonTime,
								time_format.format(time_format.parse(pt_noon
										.getLocTime())));
						rv.setTextViewText(R.id.textView_afternoonTime,
								time_format.format(time_format
										.parse(pt_afternoon.getLocTime())));
						rv.setTextViewText(R.id.textView_sunsetTime,
								time_format.format(time_format.parse(pt_sunset
										.getLocTime())));
						rv.setTextViewText(R.id.textView_nightTime,
								time_format.format(time_format.parse(pt_night
										.getLocTime())));

						// on Friday, show djuma instead of noon
						if (currentDateTime.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
							rv.setTextViewText(
									R.id.textView_noonName,
									context.getString(R.string.djuma));
						else
							rv.setTextViewText(R.id.textView_noonName,
									context.getString(R.string.noon));
					} catch (ParseException e) {
						// A time that fails to parse stops the remaining rows from being filled,
						// and the noon name keeps the layout's default text.
						e.printStackTrace();
					}
				} else {
					// Replacing rv drops the colours and countdown set above; only the common
					// settings after this block are applied.
					rv = new RemoteViews(context.getPackageName(),
							R.layout.widget_nodata_layout);
				}
			}
			// set on-click listener
			rv.setOnClickPendingIntent(R.id.widget_main_layout, pendingIntent);

			// set the current city
			rv.setTextViewText(R.id.textView_widgetHeaderCity, city_name);

			// set the current time
			rv.setTextViewText(R.id.textView_widgetHeaderTime,
					time_format.format(currentDateTime.getTime()));

			// updateAppWidget replaces the widget's whole view with rv rather than merging
			// changes.
			appWidgetManager.updateAppWidget(widgetId, rv);
		}
	}
}
