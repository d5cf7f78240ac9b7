/*
 * Checks DateTime's conversions between Unix milliseconds and day-count doubles, whose whole part
 * counts days from 1899-12-30 and whose fraction is the time of day, read in the zone given to
 * DateTime.setTimeZone. Each test sets that static zone itself, and restoreZone puts the JVM
 * default back after every test so the zone does not leak into later tests.
 */
package inform.adt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DateTimeTest {
    // 2024-02-29 13:45:30.250 UTC
    private static final long MS = 1709214330250L;

    @AfterEach
    void restoreZone() {
        DateTime.setTimeZone(TimeZone.getDefault());
    }

    @Test
    void unixTimeConversionsUseServerZoneAndRoundTripExactly() {
        DateTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Unix epoch 0 is day 25569, and 43200000 ms is half a day, giving 25569.5.
        assertEquals(25569.0, DateTime.fromUnixTime(0));
        assertEquals(25569.5, DateTime.fromUnixTime(43200000L));
        DateTime.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        // At GMT+03:00 epoch 0 reads as 03:00 local, which is 3/24 = 0.125 of a day; toUnixTime
        // removes the same shift, and serverZoneOffset reports the three hours in seconds.
        assertEquals(25569.125, DateTime.fromUnixTime(0));
        assertEquals(0L, DateTime.toUnixTime(25569.125));
        assertEquals(10800, DateTime.serverZoneOffset());
        // round trip to the millisecond, also across a DST zone in summer and winter
        DateTime.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        for (long ms : new long[] {MS, MS + 120L * 86400000L, -1234567L})
            assertEquals(ms, DateTime.toUnixTime(DateTime.fromUnixTime(ms)));
        // MS falls in winter, when Berlin is one hour ahead of UTC, so the local value exceeds the
        // plain UTC day count by 1/24.
        assertEquals(1.0 / 24, DateTime.fromUnixTime(MS) - 25569 - MS / 86400000.0, 1e-9);
    }

    @Test
    void calendarPartsAndText() {
        DateTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        double d = DateTime.fromUnixTime(MS);
        TimeInfo t = new TimeInfo();
        DateTime.toTimeInfo(d, t);
        assertEquals("2024-02-29 13:45:30.250",
                String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d", t.year, t.month, t.day, t.hour, t.minute, t.second, t.mseconds));
        // 0.0104166... is 15/1440 of a day, so only the minute field is set past day zero.
        DateTime.toTimeInfo(0.0104166666666666, t); // 15 min from 1899-12-30
        assertEquals(1899, t.year);
        assertEquals(12 * 100 + 30, t.month * 100 + t.day);
        assertEquals(15, t.minute);
        assertEquals("2024-02-29 13:45:30.250", DateTime.toString(d));
        assertEquals("2024-02-29 13:45:30.250", DateTime.toString(MS));
        assertEquals("29.02.2024 13:45:30", DateTime.toText(d));
        // Casting to long drops the time fraction, so this overload prints the date alone.
        assertEquals("29.02.2024", DateTime.toText((long) d));
    }

    @Test
    void toServerTimeShiftsByZoneDifferenceAndKeepsEmptyDate() {
        DateTime.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        double d = 45000.5;
        // Zero is the empty date and stays zero whatever the zone difference.
        assertEquals(0.0, DateTime.toServerTime(0, new TimeZoneOffsetHost(18000)));
        assertEquals(d, DateTime.toServerTime(d, new TimeZoneOffsetHost(10800)));
        // With the server at +3 h and the source at +5 h, the source time is two hours ahead, so
        // 2/24 of a day is subtracted; from a source at 0 h, 3/24 is added.
        assertEquals(d - 2.0 / 24, DateTime.toServerTime(d, new TimeZoneOffsetHost(5 * 3600)), 1e-9);
        assertEquals(d + 3.0 / 24, DateTime.toServerTime(d, new TimeZoneOffsetHost(0)), 1e-9);
    }
}
