/*
 * Checks the prayer-time lookups against two stored days of six rows each: which row is current
 * and which is next at a given moment, how a city chosen in the shared preferences shifts the
 * times, how lookups cross into the day before or after, how the next lookup is limited to given
 * types, and how a time difference is written. Before each test, storeTwoDays writes the rows
 * through DatabaseHandler. The tests then query them with calendars built by at().
 */
package com.calsaro.islyamapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import com.calsaro.islyamapp.handler.DatabaseHandler;
import com.calsaro.islyamapp.model.Prayertime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** The rules the main screen, the widget and the notifications rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Matched by index to TestRows.TYPES, so dawn is at 06:00:00 and night at 18:30:00 on both
     * days.
     */
    private static final String[] TIMES = {"06:00:00", "07:30:00", "12:00:00", "14:30:00", "16:45:00", "18:30:00"};
    private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

    @Before
    public void storeTwoDays() {
        for (String date : new String[] {"2030-01-10", "2030-01-11"}) {
            for (int i = 0; i < TIMES.length; i++) {
                // Ids are yyyyMMdd * 10 plus the type's place in the day, so 2030-01-10 noon gets
                // 203001102, which still fits in an int.
                db.replacePrayertime(new Prayertime(Integer.parseInt(date.replace("-", "")) * 10 + i,
                        date, TestRows.TYPES[i], TIMES[i]));
            }
        }
    }

    /**
     * Parses in the default time zone, the same zone Calendar.getInstance uses, so the stored
     * wall-clock times line up with it.
     */
    private static Calendar at(String dateTime) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime));
        return calendar;
    }

    private static String dateType(Prayertime prayertime) {
        return prayertime.getDate() + " " + prayertime.getType();
    }

    @Test
    public void currentAndNextPrayertimeFollowTheCitysOffset() throws Exception {
        // At exactly 12:00:00, noon already counts as current, so a prayer is current from its own
        // second.
        assertEquals("2030-01-10 noon", dateType(db.getCurrentPrayertime(at("2030-01-10 12:00:00"))));
        assertEquals("2030-01-10 afternoon", dateType(db.getNextPrayertime(at("2030-01-10 12:00:00"))));

        // Blagoevgrad: one minute after Sofia
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("PREF_CITY_ID", "9").commit();
        // With the city set, noon falls at 12:01, so at 12:00:30 it has not begun and sunrise is
        // still current.
        assertEquals("2030-01-10 sunrise", dateType(db.getCurrentPrayertime(at("2030-01-10 12:00:30"))));
        Prayertime next = db.getNextPrayertime(at("2030-01-10 12:00:30"));
        assertEquals("2030-01-10 noon", dateType(next));
        assertEquals("12:01", next.getLocTime());
        // The date lookup returns the day's six rows keyed by type, each carrying the shifted
        // local time.
        assertEquals(6, db.getPrayertimesForDate(at("2030-01-11 00:00:00")).size());
        assertEquals("06:01", db.getPrayertimesForDate(at("2030-01-11 00:00:00")).get("dawn").getLocTime());
    }

    @Test
    public void currentFallsBackToTheDayBeforeAndNextToTheDayAfter() throws Exception {
        // At 05:00, before the 11th's dawn, the current prayer is the 10th's last row, night at
        // 18:30.
        assertEquals("2030-01-10 night", dateType(db.getCurrentPrayertime(at("2030-01-11 05:00:00"))));
        assertEquals("2030-01-11 dawn", dateType(db.getNextPrayertime(at("2030-01-10 19:00:00"))));
        // After the 11th's night no later row is stored, so there is no next prayer.
        assertNull(db.getNextPrayertime(at("2030-01-11 19:00:00")));
        assertEquals("2030-01-11", db.getLastPrayertime().getDate());
    }

    @Test
    public void nextPrayertimeKeepsToTheGivenTypes() throws Exception {
        Calendar noon = at("2030-01-10 12:10:00");
        // With only dawn allowed, the 10th's dawn has passed by 12:10, so the next one is the
        // 11th's.
        assertEquals("2030-01-11 dawn", dateType(db.getNextPrayertime(noon, new ArrayList<String>(Arrays.asList("dawn")))));
        // Of the two allowed types, sunset at 16:45 comes before night at 18:30.
        assertEquals("2030-01-10 sunset",
                dateType(db.getNextPrayertime(noon, new ArrayList<String>(Arrays.asList("night", "sunset")))));
    }

    @Test
    public void timeDiffReadsInMinutesUnderAnHourElseInPaddedHours() throws Exception {
        Prayertime noon = new Prayertime("2030-01-10", "noon", "12:00:00");
        // 45 minutes 59 seconds shows as 45 minutes, because the leftover seconds are dropped.
        assertEquals("45 мин.", noon.getStringTimeDiff(at("2030-01-10 12:45:59")));
        // The moment lies before noon, yet the result has the same form, so only the size of the
        // gap counts. Minutes are padded to two digits.
        assertEquals("1:05 ч.", noon.getStringTimeDiff(at("2030-01-10 10:55:00")));
        assertEquals("2:15 ч.", noon.getStringTimeDiff(at("2030-01-10 14:15:00")));
        // 1 hour 5 minutes is 65 × 60 = 3900 seconds.
        assertEquals(3900, noon.getTimeDiff(at("2030-01-10 10:55:00")));
    }
}
