package com.draratro.pmo.pmoa.pmolib.util;

import android.support.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper class to perform ISO 8601 string format conversion.
 */
public final class Iso8601Format {

    private static final String TAG = Iso8601Format.class.getSimpleName();
    /**
     * The pattern has no zone field, so both directions use GMT wall-clock time. Epoch 0 is
     * written as "1970-01-01T00:00:00.000".
     */
    private static final String ISO_8601_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
    /**
     * One shared SimpleDateFormat is not thread-safe, so every use goes through the synchronized
     * methods below.
     */
    private static final SimpleDateFormat ISO_8601_FORMAT = initialize();

    private Iso8601Format() {
    }

    private static SimpleDateFormat initialize() {
        // The two-digit-year anchor is built in GMT as 2000-01-01 00:00:00.000.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(GMT);
        calendar.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date date = calendar.getTime();

        SimpleDateFormat format = new SimpleDateFormat(ISO_8601_DATETIME_FORMAT, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        format.set2DigitYearStart(date);
        return format;
    }

    /**
     * Parse string as ISO 8601 format.
     *
     * @param iso8601String the string to parse
     * @return the {@link Date} that corresponding to the given timestamp or {@code null} if failed
     */
    public static synchronized Date parse(@NonNull String iso8601String) {
        try {
            // Only the start of the string has to match the pattern. Trailing text such as a "Z"
            // suffix is ignored.
            return ISO_8601_FORMAT.parse(iso8601String);
        }
        catch (ParseException e) {
            PmoLog.e(TAG, e);
        }

        return null;
    }

    /**
     * Format timestamp as ISO 8601 format string.
     *
     * @param timestamp the timestamp in milliseconds
     * @return formatted timestamp string
     */
    public static synchronized String format(long timestamp) {
        // The long is boxed, and DateFormat takes it as milliseconds since the epoch.
        return ISO_8601_FORMAT.format(timestamp);
    }

}
