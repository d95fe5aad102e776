package rent.localcars.utils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Small static helpers shared by the screens and adapters.
 */
public final class Helper {

    private Helper() {
    }

    /**
     * Returns value, or defaultValue when value is null.
     */
    public static <T> T getValueOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * Whole days from fromMs to toMs (epoch ms); a part of a day is dropped.
     */
    public static long daysBetween(long fromMs, long toMs) {
        return TimeUnit.MILLISECONDS.toDays(toMs - fromMs);
    }

    /**
     * Clears the time of day of the calendar in place, leaving midnight of its day.
     */
    public static void truncateDate(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
