/*
 * Stand-in for the app's prayer-times server, which can't be had here (see README.md). A small
 * HTTP server on 127.0.0.1 that answers GET /get.php?type=prayertimes&date_from=yyyy-MM-dd with
 * {"prayertimes":[{"id":...,"date":"yyyy-MM-dd","type":"dawn","time":"HH:mm:ss"},...]}: six rows a
 * day for each day after date_from through the 30th day after today, an empty list when there is
 * none. The times are computed for Sofia, in Bulgarian local time, by the adhan library. Ids are
 * yyyyMMdd * 10 + the type's place in the day, so a second refresh replaces a row and never
 * doubles it. A repeated parameter takes its last value, as on a PHP page.
 */
package server;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class PrayertimesServer {

    static final String[] TYPES = {"dawn", "sunrise", "noon", "afternoon", "sunset", "night"};
    static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    static final Coordinates SOFIA_COORDINATES = new Coordinates(42.6977, 23.3219);
    static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** Starts the server on 127.0.0.1 at port (0: any free port). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/get.php", exchange -> {
            String dateFrom = null;
            String query = exchange.getRequestURI().getQuery();
            for (String parameter : query == null ? new String[0] : query.split("&")) {
                if (parameter.startsWith("date_from=")) dateFrom = parameter.substring(10);
            }
            byte[] body;
            int status = 200;
            try {
                body = prayertimes(LocalDate.parse(dateFrom)).getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                status = 400;
                body = "{\"error\":\"date_from=yyyy-MM-dd is needed\"}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String prayertimes(LocalDate dateFrom) {
        CalculationParameters parameters = CalculationMethod.MUSLIM_WORLD_LEAGUE.getParameters();
        parameters.madhab = Madhab.HANAFI;
        LocalDate last = LocalDate.now(SOFIA).plusDays(30);
        StringBuilder json = new StringBuilder("{\"prayertimes\":[");
        for (LocalDate day = dateFrom.plusDays(1); !day.isAfter(last); day = day.plusDays(1)) {
            PrayerTimes times = new PrayerTimes(SOFIA_COORDINATES,
                    new DateComponents(day.getYear(), day.getMonthValue(), day.getDayOfMonth()), parameters);
            Date[] moments = {times.fajr, times.sunrise, times.dhuhr, times.asr, times.maghrib, times.isha};
            for (int i = 0; i < TYPES.length; i++) {
                if (json.charAt(json.length() - 1) == '}') json.append(',');
                json.append(String.format("{\"id\":%d,\"date\":\"%s\",\"type\":\"%s\",\"time\":\"%s\"}",
                        (day.getYear() * 10000 + day.getMonthValue() * 100 + day.getDayOfMonth()) * 10 + i,
                        day, TYPES[i], moments[i].toInstant().atZone(SOFIA).format(TIME_FORMAT)));
            }
        }
        return json.append("]}").toString();
    }

    /** Runs the server until it is stopped: the port is the first argument, 8765 without one. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Prayer-times stand-in on http://127.0.0.1:" + port + "/get.php");
    }
}
