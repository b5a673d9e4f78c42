/*
 * Converts between Date values and text with Joda-Time formatters, using either a caller-given
 * pattern or a fixed date-time pattern.
 */
package cn.com.pellevio.ec.fw.common.util;

import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtils {

    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    private DateUtils() { }

    /**
     * A new formatter is built from the pattern on every call, so an invalid pattern fails here
     * rather than at class load.
     */
    public static String format(Date date, String pattern) {
        return DateTimeFormat.forPattern(pattern).print(date.getTime());
    }

    public static Date parse(String dateStr, String pattern) {
        return DateTimeFormat.forPattern(pattern).parseDateTime(dateStr).toDate();
    }

    public static String formatDateTime(Date date) {
        if (date != null) {
            return DATE_TIME_FORMAT.print(date.getTime());
        }
        // A null date yields an empty string instead of an exception.
        return "";
    }
}
