/*
 * Launches the main activity through the package's launch intent, clicks refresh, waits for the
 * refresh's toast, and prints the main screen's texts and the first page's six rows to standard
 * output.
 */
package com.calsaro.islyamapp;

import static com.calsaro.islyamapp.TestRows.text;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android's launcher would, on a clean install, presses the refresh button (the
 * server: the setting islyamapp.server, the stand-in in stubs/) and prints what the main screen
 * shows. Not part of the suite: mvn -q test -Dtest=ShowMainScreen
 */
@RunWith(RobolectricTestRunner.class)
public class ShowMainScreen {

    @Test
    public void show() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The same intent a home screen would send, so whatever the launcher entry does at
        // start-up also runs here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so its views are filled
        // before they are read.
        PrayertimesActivity activity = Robolectric.buildActivity(PrayertimesActivity.class, launch).setup().get();
        // Taken before the click, so waitForToast waits for a toast the refresh shows and not an
        // earlier one.
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.button_refresh_prayertimes).performClick();
        // If no new toast shows within 600 × 50 ms, about 30 seconds, the text of the latest
        // earlier toast (or none) is printed.
        System.out.println("refresh: " + TestRows.waitForToast(toasts));

        View screen = activity.getWindow().getDecorView();
        System.out.println(text(screen, R.id.textView_currentCityName) + "  " + text(screen, R.id.textView_currentTime));
        System.out.println(text(screen, R.id.textView_currentPrayertimeName) + " "
                + text(screen, R.id.textView_currentPrayertimeTimeElapsed));
        // The remaining time is printed as hours:minutes:seconds from its three separate views.
        System.out.println(activity.getString(R.string.next_prayertime) + " " + text(screen, R.id.textView_nextPrayertimeName)
                + "  " + text(screen, R.id.textView_nextPrayertimeTimeRemainingHours)
                + ":" + text(screen, R.id.textView_nextPrayertimeTimeRemainingMinutes)
                + ":" + text(screen, R.id.textView_nextPrayertimeTimeRemainingSeconds));
        System.out.println(text(screen, R.id.textView_prayertimesDate) + "  " + text(screen, R.id.textView_prayertimesDayOfWeek));
        // This tag is the one a FragmentPagerAdapter gives the pager's page 0, and its rows live
        // in that fragment's view, not the activity's.
        View today = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        for (String type : TestRows.TYPES) {
            // Ids are found by name, such as textView_dawnName. A missing one yields 0, and text()
            // then fails on the null view.
            int name = activity.getResources().getIdentifier("textView_" + type + "Name", "id", activity.getPackageName());
            int time = activity.getResources().getIdentifier("textView_" + type + "Time", "id", activity.getPackageName());
            System.out.println("  " + text(today, name) + "  " + text(today, time));
        }
    }
}
