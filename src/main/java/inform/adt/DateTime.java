package inform.adt;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.TimeZone;

/**
 * Дата-время в формате Delphi/OLE TDateTime: double, целая часть - дни от 30.12.1899,
 * дробная - доля суток. Значения хранятся в местном времени сервера (см. setTimeZone);
 * 0 означает "дата не задана".
 */
public final class DateTime {
    private static final long MS_PER_DAY = 86400000L;
    /** Дней от 30.12.1899 до 01.01.1970. */
    private static final long UNIX_EPOCH_DAYS = 25569;

    private static final long UNIX_EPOCH_MS = UNIX_EPOCH_DAYS * MS_PER_DAY;

    private static volatile ZoneId zone = ZoneId.systemDefault();

    private DateTime() {
    }

    /** Часовой пояс сервера для перевода из Unix-времени и обратно. */
    public static void setTimeZone(TimeZone tz) {
        zone = tz.toZoneId();
    }

    /** Текущее смещение часового пояса сервера от UTC в секундах. */
    public static int serverZoneOffset() {
        return zone.getRules().getOffset(Instant.now()).getTotalSeconds();
    }

    /** Миллисекунды Unix (UTC) в местное время сервера. */
    public static double fromUnixTime(long ms) {
        long offset = zone.getRules().getOffset(Instant.ofEpochMilli(ms)).getTotalSeconds() * 1000L;
        return (ms + offset + UNIX_EPOCH_MS) / (double) MS_PER_DAY;
    }

    /** Местное время сервера в миллисекунды Unix (UTC), с точностью до миллисекунды. */
    public static long toUnixTime(double dateTime) {
        long local = Math.round(dateTime * MS_PER_DAY) - UNIX_EPOCH_MS;
        LocalDateTime ldt = LocalDateTime.ofEpochSecond(Math.floorDiv(local, 1000L),
                (int) Math.floorMod(local, 1000L) * 1000000, ZoneOffset.UTC);
        return local - zone.getRules().getOffset(ldt).getTotalSeconds() * 1000L;
    }

    public static double currentDateTime() {
        return fromUnixTime(System.currentTimeMillis());
    }

    /** Текущая дата без времени. */
    public static double currentDate() {
        return Math.floor(currentDateTime());
    }

    /** Переводит время из часового пояса host во время сервера; 0 (нет даты) не меняется. */
    public static double toServerTime(double dateTime, TimeZoneHost host) {
        if (dateTime == 0)
            return 0;
        return dateTime + (serverZoneOffset() - host.getTimeZoneOffset()) / 86400.0;
    }

    public static void toTimeInfo(double dateTime, TimeInfo t) {
        long ms = Math.round(dateTime * MS_PER_DAY);
        LocalDate date = LocalDate.ofEpochDay(Math.floorDiv(ms, MS_PER_DAY) - UNIX_EPOCH_DAYS);
        int time = (int) Math.floorMod(ms, MS_PER_DAY);
        t.year = date.getYear();
        t.month = date.getMonthValue();
        t.day = date.getDayOfMonth();
        t.hour = time / 3600000;
        t.minute = time / 60000 % 60;
        t.second = time / 1000 % 60;
        t.mseconds = time % 1000;
    }

    /** Для журналов: "yyyy-MM-dd HH:mm:ss.SSS". */
    public static String toString(double dateTime) {
        TimeInfo t = new TimeInfo();
        toTimeInfo(dateTime, t);
        return String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d",
                t.year, t.month, t.day, t.hour, t.minute, t.second, t.mseconds);
    }

    /** Миллисекунды Unix, для журналов. */
    public static String toString(long ms) {
        return toString(fromUnixTime(ms));
    }

    /** Для пользователя: "dd.MM.yyyy", а если задано время - "dd.MM.yyyy HH:mm:ss". */
    public static String toText(double dateTime) {
        TimeInfo t = new TimeInfo();
        toTimeInfo(dateTime, t);
        String date = String.format("%02d.%02d.%04d", t.day, t.month, t.year);
        if (t.hour == 0 && t.minute == 0 && t.second == 0)
            return date;
        return date + String.format(" %02d:%02d:%02d", t.hour, t.minute, t.second);
    }
}
