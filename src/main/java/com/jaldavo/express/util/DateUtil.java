/*
 * Formats millisecond times in one fixed pattern and parses that pattern back. Every call builds
 * its own SimpleDateFormat, since one instance must not be shared across threads.
 */
package com.jaldavo.express.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as "yyyy-MM-dd HH:mm:ss" (24-hour, ASCII digits), which sorts as text, as the history
 * table's query_time column needs.
 */
public class DateUtil {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String format(long millis) {
        return new SimpleDateFormat(PATTERN, Locale.US).format(new Date(millis));
    }

    public static String formatDateTime(long millis) {
        return format(millis);
    }

    public static String getCurrentTime() {
        return format(System.currentTimeMillis());
    }

    /**
     * A text that does not parse gives the current time, so the server time offset stays 0.
     */
    public static long toMillis(String time) {
        try {
            // Any failure, including a null or malformed text, is caught by the single catch
            // below.
            return new SimpleDateFormat(PATTERN, Locale.US).parse(time).getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }
}
