/*
 * Schedules and delivers prayertime reminder notifications. A boot broadcast or the SET action
 * makes setAlarmNotification cancel the pending alarm, read which prayer types are enabled and the
 * lead time, and arm one RTC_WAKEUP alarm for the next matching prayertime. When that alarm's
 * broadcast arrives, onReceive shows the notification and at once arms the next one, so the
 * reminders form a chain with a single pending alarm. With no type enabled the receiver component
 * itself is disabled, and setAlarmNotification enables it again once a type is on.
 */
package com.calsaro.islyamapp;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.calsaro.islyamapp.handler.DatabaseHandler;
import com.calsaro.islyamapp.model.City;
import com.calsaro.islyamapp.model.Prayertime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Receiver for user notification
 * 
 */
public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Action of the alarm broadcast; the prayertime to announce travels in the id_prayertime extra
	 * set by createPrayertimeAlarmIntent.
	 */
	public static String PRAYERTIME_NOTIFICATION = "com.calsaro.islyamapp.PRAYERTIME_NOTIFICATION";
	/**
	 * Action that asks for the reminder to be rescheduled; onReceive treats it exactly like boot
	 * completion.
	 */
	public static String SET_PRAYERTIME_NOTIFICATION = "com.calsaro.islyamapp.SET_PRAYERTIME_NOTIFICATION";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
				|| intent.getAction().equals(SET_PRAYERTIME_NOTIFICATION)) {
			setAlarmNotification(context);

		} else if (intent.getAction().equals(PRAYERTIME_NOTIFICATION)) {

			// show notification
			DatabaseHandler db = new DatabaseHandler(context);
			// A missing extra yields id 0; a null lookup result skips the notification, but the
			// next alarm is still armed below, so the chain continues.
			Prayertime prayertime = db.getPrayertime(intent.getIntExtra(
					"id_prayertime", 0));
			if (prayertime != null)
				showNotification(context, prayertime);

			// set next one
			setAlarmNotification(context);
		}
	}

	/**
	 * Reschedules from scratch. It cancels first and every alarm shares one PendingIntent
	 * identity, so repeated calls still leave at most one pending alarm.
	 */
	public static void setAlarmNotification(Context context) {
		// disable all the notifications
		disableNotifications(context);

		// set the next alarm notification as per user settings
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean dawn = sp.getBoolean(
				"PREF_PRAYERTIMES_NOTIFICATIONS_DAWN_ENABLED", false);
		boolean noon = sp.getBoolean(
				"PREF_PRAYERTIMES_NOTIFICATIONS_NOON_ENABLED", false);
		boolean afternoon = sp
				.getBoolean(
						"PREF_PRAYERTIMES_NOTIFICATIONS_AFTERNOON_ENABLED",
						false);
		boolean sunset = sp.getBoolean(
				"PREF_PRAYERTIMES_NOTIFICATIONS_SUNSET_ENABLED", false);
		boolean night = sp.getBoolean(
				"PREF_PRAYERTIMES_NOTIFICATIONS_NIGHT_ENABLED", false);
		// Lead time in minutes; 0 means the alert fires at the prayer's own time.
		int minutes_before = sp.getInt(
				"PREF_PRAYERTIMES_NOTIFICATIONS_TIME", 0);

		// get activated notifications
		ArrayList<String> types = new ArrayList<String>();
		if (dawn)
			types.add("dawn");
		if (noon)
			types.add("noon");
		if (afternoon)
			types.add("afternoon");
		if (sunset)
			types.add("sunset");
		if (night)
			types.add("night");

		// With every type off, the list is empty, no alarm is armed after the cancel above, and
		// the receiver is switched off.
		if (types.size() > 0) {
			// enable the receiver
			enableReceiver(context);

			// get the next prayertime of a type enabled for notification
			Calendar calendar = Calendar.getInstance();
			// account for the prayertime notif activating time before the
			// prayer has started
			calendar.add(Calendar.MINUTE, minutes_before);
			// The lookup starts from now plus the lead time. Example: lead 10, now 12:00, so the
			// search starts at 12:10; a prayer at 12:05, whose alert moment 11:55 has passed, is
			// not chosen, while one at 12:30 is.
			Prayertime pt = new DatabaseHandler(context).getNextPrayertime(calendar, types);

			if (pt != null) {
				// account for the prayertime notif activating time before the
				// prayer has started
				Calendar cal = pt.getLocCalendar();
				// Moving back by the lead time gives the alert moment: 12:30 minus 10 minutes is
				// 12:20.
				cal.add(Calendar.MINUTE, -minutes_before);

				// set alarm
				AlarmManager alarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				// RTC_WAKEUP fires at wall-clock time even if the device sleeps; because the
				// PendingIntent matches an existing one, set replaces that alarm rather than
				// adding another.
				alarmManager.set(AlarmManager.RTC_WAKEUP,
						cal.getTimeInMillis(),
						createPrayertimeAlarmIntent(context, pt.getID()));
			}

		} else {
			// disable the receiver
			disableReceiver(context);
		}
	}

	// alarm notification
	public static PendingIntent createPrayertimeAlarmIntent(Context context,
			int prayertime_id) {
		// FLAG_UPDATE_CURRENT overwrites the extras of a matching existing PendingIntent, so the
		// stored id is always the one passed in last.
		Intent intent = new Intent(PRAYERTIME_NOTIFICATION);
		intent.putExtra("id_prayertime", prayertime_id);
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Same action and request code but no extra; PendingIntent matching ignores extras, so this
	 * identifies the alarm armed by the overload above and serves for cancelling it.
	 */
	public static PendingIntent createPrayertimeAlarmIntent(Context context) {
		Intent intent = new Intent(PRAYERTIME_NOTIFICATION);
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static void disableNotifications(Context context) {
		// disable
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(AlarmReceiver.createPrayertimeAlarmIntent(context));
	}

	/**
	 * A component's enabled state persists across reboots; DONT_KILL_APP keeps the running process
	 * alive while it changes.
	 */
	public static void enableReceiver(Context context) {
		// enable this receiver only if there are prayertimes set for
		// notifications
		ComponentName receiver = new ComponentName(context,
				AlarmReceiver.class);
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * A disabled component gets no broadcasts, boot completion included, until enableReceiver runs
	 * again.
	 */
	public static void disableReceiver(Context context) {
		// disable this receiver when there are no prayertimes set for
		// notifications
		ComponentName receiver = new ComponentName(context,
				AlarmReceiver.class);
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	private void showNotification(Context context, Prayertime pt) {
		DatabaseHandler db = new DatabaseHandler(context);

		NotificationManager mNM = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The id comes from the clock, so successive notifications usually get different ids and
		// stack instead of replacing each other.
		int mId = (int) System.currentTimeMillis();

		// get the prayer name
		// if it is djuma send another name
		String prayer_name;
		Calendar calendar = Calendar.getInstance();
		// The Friday test uses today's weekday, not the prayertime's date.
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
				&& "noon".equals(pt.getType())) {
			prayer_name = context.getString(R.string.djuma);
		} else {
			// The type string doubles as a string resource name, so a type such as dawn needs a
			// matching string resource.
			prayer_name = context
					.getString(context.getResources().getIdentifier(
							pt.getType(), "string", context.getPackageName()));

		}

		// format the time
		DateFormat time_format = new SimpleDateFormat("HH:mm");
		String prayertime_time;
		try {
			// Parsing and reformatting trims the stored time to hours and minutes:
			// DateFormat.parse ignores trailing text, so a value like 05:07:30 becomes 05:07. On
			// failure the time part is left empty.
			prayertime_time = time_format.format(time_format.parse(pt
					.getLocTime()));
		} catch (ParseException e) {
			e.printStackTrace();
			prayertime_time = "";
		}

		// get the current city
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		City city;
		try {
			// The city id is stored as a string preference. An unparsable value leaves the city
			// null, and the parenthesised name is then left out of the text.
			city = db.getCity(Integer.parseInt(sp.getString(
					"PREF_CITY_ID", Integer
							.toString(City.DEFAULT_CITY_ID))));
		} catch (NumberFormatException ex) {
			city = null;
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(
						context.getString(R.string.app_name))
				.setContentText(
						prayer_name
								+ "  "
								+ "в "
								+ prayertime_time
								+ " ч."
								+ (city != null ? " ("+city.getNameBg()+")"
										: "")
				);

		// check method of notification (1 - sound, 2 - vibration, 3 - silent)
		int method;
		// An unparsable stored method falls back to the default, which plays the notification
		// sound.
		try {
			method = Integer
					.parseInt(sp
							.getString(
									"PREF_PRAYERTIMES_NOTIFICATIONS_METHOD",
									Integer.toString(Prayertime.NOTIFICATION_METHOD_DEFAULT)));
		} catch (NumberFormatException e) {
			method = Prayertime.NOTIFICATION_METHOD_DEFAULT;
		}

		// build notification
		switch (method) {
		case Prayertime.NOTIFICATION_METHOD_VIBRATION:
			// Vibration pattern in milliseconds: wait 100, vibrate 150, pause 100, vibrate 300.
			mBuilder.setVibrate(new long[] { 100, 150, 100, 300 });
			break;
		case Prayertime.NOTIFICATION_METHOD_NOTIFICATION_ONLY:
			break;
		case Prayertime.NOTIFICATION_METHOD_DEFAULT:
		// Unknown method values share the default branch, so they also play the sound.
		default:
			mBuilder.setSound(RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			break;
		}

		// mId allows you to update the notification later on.
		mNM.notify(mId, mBuilder.build());
	}
}
