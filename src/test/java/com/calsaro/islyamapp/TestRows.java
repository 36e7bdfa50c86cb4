package com.calsaro.islyamapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calsaro.islyamapp.handler.DatabaseHandler;
import com.calsaro.islyamapp.model.Prayertime;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The tests' rows, stored around their own clock, and what they read off the screens. */
class TestRows {

    static final String[] TYPES = {"dawn", "sunrise", "noon", "afternoon", "sunset", "night"};
    /** Seconds from the clock of today's rows: noon is the current prayer, afternoon the next. */
    static final int[] OFFSETS = {-300, -240, -180, 180, 240, 300};

    /**
     * Stores the six rows of each day from firstDay to lastDay days after today, at the times of
     * today's rows, and returns the clock they stand around (away from midnight, so that a day's
     * rows keep to their date).
     */
    static Calendar storeDays(int firstDay, int lastDay) throws InterruptedException {
        Calendar now = Calendar.getInstance();
        while (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) < 6
                || now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) > 23 * 60 + 53) {
            Thread.sleep(1000);
            now = Calendar.getInstance();
        }
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        for (int day = firstDay; day <= lastDay; day++) {
            for (int i = 0; i < TYPES.length; i++) {
                Calendar at = at(now, day, OFFSETS[i]);
                db.replacePrayertime(new Prayertime(
                        Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(at.getTime())) * 10 + i,
                        DatabaseHandler.sql_date_format.format(at.getTime()), TYPES[i],
                        DatabaseHandler.sql_time_format.format(at.getTime())));
            }
        }
        return now;
    }

    static Calendar at(Calendar now, int days, int seconds) {
        Calendar at = (Calendar) now.clone();
        at.add(Calendar.DATE, days);
        at.add(Calendar.SECOND, seconds);
        return at;
    }

    static String hhmm(Calendar at) {
        return new SimpleDateFormat("HH:mm").format(at.getTime());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until a toast shows (the refresh's task runs on its own thread). */
    static String waitForToast(int toastsBefore) throws InterruptedException {
        for (int i = 0; i < 600 && ShadowToast.shownToastCount() == toastsBefore; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
