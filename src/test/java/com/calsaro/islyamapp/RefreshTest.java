/*
 * Runs the main screen's refresh button against a local HTTP server on the port of the
 * islyamapp.server system property. It checks the stored rows through DatabaseHandler and the
 * toast each refresh shows. A server is started before each test and stopped after it. refresh
 * clicks the button and waits, through TestRows.waitForToast, for a toast past the count shown
 * before the click, so refreshes run one at a time.
 */
package com.calsaro.islyamapp;

import static com.calsaro.islyamapp.TestRows.text;
import static com.calsaro.islyamapp.TestRows.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calsaro.islyamapp.handler.DatabaseHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import server.PrayertimesServer;

/** The refresh button against the prayer-times stand-in, at the address of the setting islyamapp.server. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    private HttpServer server;
    private PrayertimesActivity activity;
    private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    /**
     * Only the port of the islyamapp.server URI is used, so the property must be set; URI.create
     * throws on a null string.
     */
    private final int port = URI.create(System.getProperty("islyamapp.server")).getPort();

    @Before
    public void startServerAndApp() throws Exception {
        server = PrayertimesServer.start(port);
        // The rows are prepared before the activity is built, so its first load reads them.
        TestRows.storeDays(-1, -1);
        activity = Robolectric.buildActivity(PrayertimesActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Records the toast count before the click, so the wait returns this refresh's toast rather
     * than an earlier one.
     */
    private String refresh() throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.button_refresh_prayertimes).performClick();
        return waitForToast(toasts);
    }

    /**
     * Before the refresh the next-prayer name is empty. After it, the rows reach 30 days from
     * today, today has six prayer rows, and the countdown is drawn again.
     */
    @Test
    public void refreshStoresTheComingDaysAndReloadsTheScreen() throws Exception {
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.textView_nextPrayertimeName));

        assertEquals("Времената за молитва бяха обновени!", refresh());

        Calendar last = Calendar.getInstance();
        last.add(Calendar.DATE, 30);
        // The expected date is formatted with DatabaseHandler.sql_date_format, the same form
        // getDate returns, so the two strings can be compared.
        assertEquals(DatabaseHandler.sql_date_format.format(last.getTime()), db.getLastPrayertime().getDate());
        assertEquals(6, db.getPrayertimesForDate(Calendar.getInstance()).size());
        assertFalse(text(activity.getWindow().getDecorView(), R.id.textView_nextPrayertimeName).isEmpty());
        assertFalse(text(activity.getWindow().getDecorView(), R.id.textView_nextPrayertimeTimeRemainingSeconds).isEmpty());
    }

    /**
     * A second refresh finds nothing new to store. With the server stopped, the request fails and
     * the last stored date stays the same.
     */
    @Test
    public void aSecondRefreshIsUpToDateAndAServerDownStoresNothing() throws Exception {
        refresh();
        String last = db.getLastPrayertime().getDate();
        assertEquals("Времената за молитва са актуални!", refresh());

        server.stop(0);
        assertEquals("Не могат да се вземат времена за молитва в момента.", refresh());
        assertEquals(last, db.getLastPrayertime().getDate());
    }

    /**
     * A server answering {} with status 200 makes the refresh fail. Since nothing was stored, the
     * second request repeats the first query, which shows each request starts from the last stored
     * date.
     */
    @Test
    public void aReplyWithoutTheListIsNoUsableResponseAndEachRequestAsksFromTheLastStoredDate() throws Exception {
        server.stop(0);
        List<String> queries = new ArrayList<String>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            // The length 2 is the byte count of "{}", so the body is sent with a fixed length
            // rather than chunked.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        assertEquals("Не могат да се вземат времена за молитва в момента.", refresh());
        refresh();
        assertEquals(queries.get(0), queries.get(1));
    }
}
