/*
 * Builds a fresh SimpleDateFormat or platform date format on every call and passes offset times
 * through the private format helper, which fixes the formatter to a constant-offset zone before
 * formatting. The device-time overloads skip that helper and use the default zone. Formatters are
 * never shared between calls, so callers on different threads never touch the same instance.
 */
package dranedex.weatherapp.liveforecast.free.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * Formats times as seen at a place whose offset from UTC is given in milliseconds, whatever the
 * device's own time zone.
 */
public class DateFormatter {

    /**
     * Now on the device, e.g. "EEE" gives "Mon".
     */
    public static String formatDate(Context context, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /**
     * Today's date on the device, short, e.g. "Jan 15".
     */
    public static String formatDate(Context context) {
        // getBestDateTimePattern orders month and day to suit the locale, so the same skeleton may
        // give "15 Jan" instead.
        return formatDate(context, android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMd"));
    }

    /**
     * A time in milliseconds at the offset, e.g. "HH:mm", "hh:mm a" or "EEE".
     */
    public static String formatTime(long timeMillis, int offsetMillis, String pattern) {
        return format(new SimpleDateFormat(pattern, Locale.getDefault()), timeMillis, offsetMillis);
    }

    /**
     * The current time at the offset.
     */
    public static String formatOffsetTime(int offsetMillis, String pattern) {
        return formatTime(System.currentTimeMillis(), offsetMillis, pattern);
    }

    /**
     * The date of a time in milliseconds at the offset, in the device's medium date format.
     */
    public static String formatDate(long timeMillis, int offsetMillis, Context context) {
        return format(android.text.format.DateFormat.getMediumDateFormat(context), timeMillis, offsetMillis);
    }

    private static String format(DateFormat format, long timeMillis, int offsetMillis) {
        // A zone with no daylight saving at exactly the given offset: offset 3600000, time 0 and
        // "HH:mm" give "01:00", wherever the device is.
        format.setTimeZone(new SimpleTimeZone(offsetMillis, "GMT"));
        return format.format(new Date(timeMillis));
    }
}
