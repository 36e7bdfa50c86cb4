/*
 * Runs the main screen, PrayertimesActivity, under Robolectric on rows placed by
 * TestRows.storeDays. It reads the header, the countdown, the date line and the day page the
 * ViewPager shows. launch starts the activity with the launcher's intent and idles the looper.
 * page finds the fragment of the current pager item through its pager tag. The tests cover one
 * countdown tick and the reload when the countdown ends, the no-data page, browsing days by button
 * and by swipe, choosing a city, and the link image.
 */
package com.calsaro.islyamapp;

import static com.calsaro.islyamapp.TestRows.at;
import static com.calsaro.islyamapp.TestRows.hhmm;
import static com.calsaro.islyamapp.TestRows.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calsaro.islyamapp.handler.DatabaseHandler;
import com.calsaro.islyamapp.model.Prayertime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PrayertimesActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity from the package's launch intent, as the launcher would, then idles the
     * looper so work posted during setup has run before the caller reads views.
     */
    private PrayertimesActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        PrayertimesActivity activity = Robolectric.buildActivity(PrayertimesActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the root view of the fragment for the pager's current item. The tag holds the pager
     * id and the item position, so only pages already added are found.
     */
    private View page(PrayertimesActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.pager + ":" + activity.viewPager.getCurrentItem()).getView();
    }

    /**
     * Friday decides which name the noon row and the current-prayer header are expected to show.
     */
    private static boolean friday(Calendar day) {
        return day.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
    }

    /**
     * With no city stored, the first launch shows the default city's name.
     */
    @Test
    public void launcherStartsOnTheShippedDatabaseWithTheDefaultCity() {
        assertEquals("София", text(launch().getWindow().getDecorView(), R.id.textView_currentCityName));
    }

    /**
     * Checks the header clock, the current and next prayers with elapsed and remaining time, one
     * tick of the seconds countdown, the date line, and today's page with its colours and the
     * screen background.
     */
    @Test
    public void mainScreenShowsTheCurrentAndNextPrayerWithATickingCountdownAndTodaysTable() throws Exception {
        Calendar now = TestRows.storeDays(-1, 1);
        PrayertimesActivity activity = launch();
        View screen = activity.getWindow().getDecorView();

        String clock = text(screen, R.id.textView_currentTime);
        // The clock may show either of two minutes, because the minute can turn between storing
        // the rows and reading the view, so both are accepted.
        assertTrue(clock, clock.equals(hhmm(now)) || clock.equals(hhmm(at(now, 0, 60))));
        assertEquals(friday(now) ? "Джума" : "Йойле", text(screen, R.id.textView_currentPrayertimeName));
        assertEquals("+ 3 мин.", text(screen, R.id.textView_currentPrayertimeTimeElapsed));
        assertEquals("Икинди", text(screen, R.id.textView_nextPrayertimeName));
        assertEquals("00", text(screen, R.id.textView_nextPrayertimeTimeRemainingHours));
        assertEquals("02", text(screen, R.id.textView_nextPrayertimeTimeRemainingMinutes));
        // The seconds are read, then one second of idling must lower them by one, zero-padded to
        // two digits by %02d.
        int seconds = Integer.parseInt(text(screen, R.id.textView_nextPrayertimeTimeRemainingSeconds));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(String.format("%02d", seconds - 1), text(screen, R.id.textView_nextPrayertimeTimeRemainingSeconds));

        assertEquals(new SimpleDateFormat("dd.MM yyyy").format(now.getTime()), text(screen, R.id.textView_prayertimesDate));
        assertEquals(activity.getString(Prayertime.getWeekDayResource(now)),
                text(screen, R.id.textView_prayertimesDayOfWeek));
        View today = page(activity);
        assertEquals(hhmm(at(now, 0, -300)), text(today, R.id.textView_dawnTime));
        // The noon name takes the current colour, the afternoon time takes the next colour, and
        // the dawn time does not take the current colour.
        int current = activity.getResources().getColor(R.color.text_prayertimes_current);
        int next = activity.getResources().getColor(R.color.text_prayertimes_next);
        assertEquals(current, ((TextView) today.findViewById(R.id.textView_noonName)).getCurrentTextColor());
        assertEquals(next, ((TextView) today.findViewById(R.id.textView_afternoonTime)).getCurrentTextColor());
        assertFalse(current == ((TextView) today.findViewById(R.id.textView_dawnTime)).getCurrentTextColor());
        // BaseActivity.updateBackground picks the drawable named after the current prayer's type.
        // With noon current, the background comes from R.drawable.noon.
        assertEquals(R.drawable.noon, shadowOf(activity.findViewById(R.id.drawer_layout).getBackground()).getCreatedFromResId());
    }

    /**
     * One activity stays open and a second one is destroyed before the city id changes. After 150
     * s of idling the open screen is unchanged; 35 s more make it reload with the new city. The
     * reload therefore falls between 150 s and 185 s, and the destroyed activity keeps the old
     * name.
     */
    @Test
    public void whenTheCountdownEndsTheScreenReloadsUnlessItIsClosed() throws Exception {
        TestRows.storeDays(0, 1);
        PrayertimesActivity activity = launch();
        PrayertimesActivity closed = Robolectric.buildActivity(PrayertimesActivity.class).setup().pause().stop().destroy().get();
        // Storing PREF_CITY_ID alone does not redraw the screen. The name changes only with the
        // reload when the countdown ends.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_CITY_ID", "2").commit();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
        assertEquals("София", text(activity.getWindow().getDecorView(), R.id.textView_currentCityName));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        assertEquals("Пловдив", text(activity.getWindow().getDecorView(), R.id.textView_currentCityName));
        assertEquals("София", text(closed.getWindow().getDecorView(), R.id.textView_currentCityName));
    }

    @Test
    public void aDayWithoutStoredTimesShowsTheNoDataPage() throws Exception {
        // Nothing stored before tomorrow: no current prayer
        new DatabaseHandler(app).getWritableDatabase().delete("prayertimes", null, null);
        TestRows.storeDays(1, 1);
        PrayertimesActivity activity = launch();

        // With nothing stored for today, the current page is a bare TextView holding
        // R.string.no_data. The next button moves to a day that has times, and that page holds the
        // dawn view.
        assertEquals(activity.getString(R.string.no_data), ((TextView) page(activity)).getText().toString());
        activity.findViewById(R.id.button_goto_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity).findViewById(R.id.textView_dawnTime) != null);
    }

    /**
     * With eight days stored, pressing previous on the first page stays at item 0. Each next press
     * shows the following day's date, weekday and noon name. Previous then goes back one page,
     * first returns to item 0, and a swipe afterwards leaves item 0 selected.
     */
    @Test
    public void browsingMovesADayOnABackAndToTodayAndAddsPages() throws Exception {
        Calendar now = TestRows.storeDays(0, 8);
        PrayertimesActivity activity = launch();
        View screen = activity.getWindow().getDecorView();
        SimpleDateFormat date = new SimpleDateFormat("dd.MM yyyy");

        activity.findViewById(R.id.button_goto_previous).performClick();
        assertEquals(0, activity.viewPager.getCurrentItem());
        for (int day = 1; day <= 7; day++) {
            activity.findViewById(R.id.button_goto_next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Calendar shown = at(now, day, 0);
            assertEquals(date.format(shown.getTime()), text(screen, R.id.textView_prayertimesDate));
            assertEquals(activity.getString(Prayertime.getWeekDayResource(shown)),
                    text(screen, R.id.textView_prayertimesDayOfWeek));
            // The adapter's page count is day + 3, for example 4 after the first press and 10
            // after the seventh.
            assertEquals(day + 3, activity.pagerAdapter.getCount());
            assertEquals(activity.getString(friday(shown) ? R.string.djuma : R.string.noon),
                    text(page(activity), R.id.textView_noonName));
        }
        activity.findViewById(R.id.button_goto_previous).performClick();
        assertEquals(6, activity.viewPager.getCurrentItem());
        assertEquals(date.format(at(now, 6, 0).getTime()), text(screen, R.id.textView_prayertimesDate));
        activity.findViewById(R.id.button_goto_first).performClick();
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals(date.format(now.getTime()), text(screen, R.id.textView_prayertimesDate));

        // All three events share one down time. The move and the up come 50 ms and 100 ms later at
        // x 10, a leftward drag of 290 pixels along y 100.
        long time = SystemClock.uptimeMillis();
        activity.viewPager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 100, 0));
        activity.viewPager.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 10, 100, 0));
        activity.viewPager.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 10, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.viewPager.getCurrentItem());
    }

    /**
     * Cancelling the dialog that a click on the clock opens stores no city. Picking position 4 in
     * the city list stores id "2", shows the new city's name and shifts today's dawn time. It also
     * broadcasts a widget update to the provider and leaves the alarm receiver disabled.
     */
    @Test
    public void choosingACityStoresItShiftsTheTimesAndUpdatesWidgetAndAlarm() throws Exception {
        Calendar now = TestRows.storeDays(0, 1);
        PrayertimesActivity activity = launch();
        View screen = activity.getWindow().getDecorView();

        activity.findViewById(R.id.textView_currentTime).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("PREF_CITY_ID"));

        activity.findViewById(R.id.button_change_place).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView cities = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Благоевград", cities.getItemAtPosition(0));
        assertEquals("Шумен", cities.getItemAtPosition(8));
        // The row checked when the list opens is the city currently shown.
        assertEquals("София", cities.getItemAtPosition(cities.getCheckedItemPosition()));
        shadowOf(cities).performItemClick(4);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_CITY_ID", null));
        assertEquals("Пловдив", text(screen, R.id.textView_currentCityName));
        // The new city's dawn time uses the offset -300 - 6 * 60 = -660, against -300 for the
        // first city.
        assertEquals(hhmm(at(now, 0, -300 - 6 * 60)), text(page(activity), R.id.textView_dawnTime));
        // The first recorded broadcast is the widget update, addressed by component to
        // PrayertimesWidgetProvider.
        Intent widgetUpdate = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widgetUpdate.getAction());
        assertEquals(PrayertimesWidgetProvider.class.getName(), widgetUpdate.getComponent().getClassName());
        // No prayer is enabled in this test, so AlarmReceiver ends disabled after the city change.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, AlarmReceiver.class)));
    }

    /**
     * The image button starts an ACTION_VIEW intent for its page, with a ref query in the address.
     */
    @Test
    public void theIslamioImageOpensItsPage() {
        PrayertimesActivity activity = launch();
        activity.findViewById(R.id.button_islamio).performClick();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://islamio.com/bg/?ref=vmapp", view.getDataString());
    }
}
