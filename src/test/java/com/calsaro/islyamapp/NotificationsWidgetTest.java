/*
 * Exercises the prayer alarm receiver and the home-screen widget provider through broadcasts and
 * through the AlarmManager, NotificationManager and AppWidgetManager shadows. Alarms are set by
 * sending AlarmReceiver.SET_PRAYERTIME_NOTIFICATION or a system action. A scheduled alarm is fired
 * by sending its PendingIntent, and the main looper is then idled so the receiver's work is done
 * before any check. The widget tests create a widget instance for R.layout.widget_layout and read
 * its inflated views. They also send the provider's enable and disable actions to check the three
 * alarms it keeps.
 */
package com.calsaro.islyamapp;

import static com.calsaro.islyamapp.TestRows.at;
import static com.calsaro.islyamapp.TestRows.hhmm;
import static com.calsaro.islyamapp.TestRows.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's AlarmManager. getNextScheduledAlarm and getScheduledAlarms read
     * what the app's receivers and provider scheduled through it.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Sends an implicit broadcast, then idles the looper so every matching receiver has run before
     * the caller checks the effects.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Addresses the action to PrayertimesWidgetProvider by component, so only the provider
     * receives the enable and disable actions.
     */
    private void toProvider(String action) {
        app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, PrayertimesWidgetProvider.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Enables the afternoon prayer with the given notification method and asks for its alarm to be
     * set. It then fires that alarm and returns the notifications posted.
     */
    private List<Notification> notifyFor(String method) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("PREF_PRAYERTIMES_NOTIFICATIONS_AFTERNOON_ENABLED", true)
                .putString("PREF_PRAYERTIMES_NOTIFICATIONS_METHOD", method).commit();
        broadcast(AlarmReceiver.SET_PRAYERTIME_NOTIFICATION);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll runs before firing, so the list holds only this alarm's notifications.
        // vibrationAndSilentMethods calls notifyFor twice in one test and each size check relies
        // on this.
        notifications.cancelAll();
        // operation is the PendingIntent the alarm would deliver. send runs it at once instead of
        // waiting for the trigger time.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications).getAllNotifications();
    }

    /**
     * Method "1" gives a notification with the app title, the prayer name with its time and city,
     * and the default notification sound. Firing the alarm also schedules another RTC_WAKEUP
     * alarm.
     */
    @Test
    public void anEnabledPrayersAlarmShowsItsNotificationAndSetsTheNext() throws Exception {
        Calendar now = TestRows.storeDays(0, 1);
        List<Notification> notifications = notifyFor("1");

        Notification notification = notifications.get(0);
        assertEquals("Времена за молитва", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Икинди  в " + hhmm(at(now, 0, 180)) + " ч. (София)",
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, next.getType());
        // Trigger times are compared in whole seconds, so leftover milliseconds in the Calendar
        // cannot decide the result.
        assertEquals(at(now, 0, 180).getTimeInMillis() / 1000, next.getTriggerAtMs() / 1000);
    }

    /**
     * With 10 minutes stored, the boot broadcast sets the alarm at day 1 and offset 180 - 10 * 60
     * = -420. Once no prayer is enabled, setting again schedules nothing and leaves the
     * AlarmReceiver component disabled in the package manager.
     */
    @Test
    public void theAlarmComesTheMinutesBeforeAndNothingEnabledDisablesTheReceiver() throws Exception {
        Calendar now = TestRows.storeDays(0, 1);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("PREF_PRAYERTIMES_NOTIFICATIONS_TIME", 10)
                .putBoolean("PREF_PRAYERTIMES_NOTIFICATIONS_AFTERNOON_ENABLED", true).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(at(now, 1, 180 - 10 * 60).getTimeInMillis() / 1000,
                alarms.getNextScheduledAlarm().getTriggerAtMs() / 1000);

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("PREF_PRAYERTIMES_NOTIFICATIONS_AFTERNOON_ENABLED", false).commit();
        broadcast(AlarmReceiver.SET_PRAYERTIME_NOTIFICATION);
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, AlarmReceiver.class)));
    }

    /**
     * Method "2" gives one notification with the vibrate pattern 100, 150, 100, 300 ms. Method "3"
     * gives one with neither sound nor vibration.
     */
    @Test
    public void vibrationAndSilentMethods() throws Exception {
        TestRows.storeDays(0, 1);
        List<Notification> vibrating = notifyFor("2");
        assertEquals(1, vibrating.size());
        assertArrayEquals(new long[] {100, 150, 100, 300}, vibrating.get(0).vibrate);

        List<Notification> silent = notifyFor("3");
        assertEquals(1, silent.size());
        assertNull(silent.get(0).sound);
        assertNull(silent.get(0).vibrate);
    }

    @Test
    public void theWidgetShowsTodayWithTheCurrentPrayerAndTheTimeLeftAndOpensTheApp() throws Exception {
        Calendar now = TestRows.storeDays(0, 1);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View widget = widgets.getViewFor(widgets.createWidget(PrayertimesWidgetProvider.class, R.layout.widget_layout));

        assertEquals("София", text(widget, R.id.textView_widgetHeaderCity));
        assertEquals(hhmm(at(now, 0, -300)), text(widget, R.id.textView_dawnTime));
        // getColor reads the colour resource as an int, the same kind of value getCurrentTextColor
        // returns for the widget's TextViews.
        int current = app.getResources().getColor(R.color.text_prayertimes_current);
        assertEquals(current, ((TextView) widget.findViewById(R.id.textView_noonTime)).getCurrentTextColor());
        assertTrue(current != ((TextView) widget.findViewById(R.id.textView_dawnTime)).getCurrentTextColor());
        assertEquals(" - 3 мин.", text(widget, R.id.textView_widgetNextPrayertimeTime));
        assertEquals(" до Икинди", text(widget, R.id.textView_widgetNextPrayertimeName));

        widget.findViewById(R.id.widget_main_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PrayertimesActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * With rows stored only from day 1 on, the widget shows a layout that lacks the dawn time view
     * but still has the city header.
     */
    @Test
    public void withoutTimesForTodayTheWidgetShowsTheNoDataLayout() throws Exception {
        TestRows.storeDays(1, 1);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View widget = widgets.getViewFor(widgets.createWidget(PrayertimesWidgetProvider.class, R.layout.widget_layout));

        assertNull(widget.findViewById(R.id.textView_dawnTime));
        assertEquals("София", text(widget, R.id.textView_widgetHeaderCity));
    }

    /**
     * Enabling the widget must leave exactly three alarms: one repeating every 60000 ms, one at
     * the next midnight and one at day 0, offset 180. Each recognised alarm marks its own slot in
     * triggers, so the array is all ones only if all three are present.
     */
    @Test
    public void enablingTheWidgetSetsItsThreeAlarmsEachRefreshingItAndDisablingCancelsThem() throws Exception {
        Calendar now = TestRows.storeDays(0, 1);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(PrayertimesWidgetProvider.class, R.layout.widget_layout);
        toProvider(AppWidgetManager.ACTION_APPWIDGET_ENABLED);

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(3, scheduled.size());
        // midnight is built from day 1 with the hour, minute, second and millisecond zeroed. It is
        // compared to the exact millisecond, unlike the prayer alarm, which is compared in
        // seconds.
        Calendar midnight = at(now, 1, 0);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long[] triggers = new long[3];
        for (ScheduledAlarm alarm : scheduled) {
            if (alarm.getIntervalMs() == 60000) triggers[0] = 1;
            else if (alarm.getTriggerAtMs() == midnight.getTimeInMillis()) triggers[1] = 1;
            else if (alarm.getTriggerAtMs() / 1000 == at(now, 0, 180).getTimeInMillis() / 1000) triggers[2] = 1;
        }
        assertArrayEquals(new long[] {1, 1, 1}, triggers);

        // The expected header names are those of city ids 3, 4 and 5. Each is stored just before
        // one alarm fires, so every one of the three alarms must redraw the widget.
        String[] cities = {"Варна", "Бургас", "Русе"};
        for (int i = 0; i < 3; i++) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_CITY_ID", "" + (i + 3)).commit();
            // The alarms come from the list read before the loop, so each of the three is fired
            // once, in the order the shadow returned them.
            scheduled.get(i).operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(cities[i], text(widgets.getViewFor(id), R.id.textView_widgetHeaderCity));
        }
        // Firing the alarms keeps the count at three. Disabling the widget removes all of them,
        // and ACTION_TIME_CHANGED sets the three again.
        assertEquals(3, alarms.getScheduledAlarms().size());
        toProvider(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertEquals(0, alarms.getScheduledAlarms().size());
        broadcast(Intent.ACTION_TIME_CHANGED);
        assertEquals(3, alarms.getScheduledAlarms().size());
    }
}
