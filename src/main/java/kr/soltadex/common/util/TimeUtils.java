package kr.soltadex.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Date-time text in the platform's formats. The shared SimpleDateFormat constants are used under
 * their own lock here.
 */
public final class TimeUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static final SimpleDateFormat DATETIME_FORMAT_DATE = new SimpleDateFormat(DEFAULT_PATTERN);

    /**
     * Compact date-time, as in order numbers.
     */
    public static final SimpleDateFormat DATETIME_FORMAT_DATE_NO = new SimpleDateFormat("yyyyMMddHHmmss");

    private TimeUtils() {
    }

    public static String getCurrentTimeInString() {
        return getTime(System.currentTimeMillis());
    }

    public static String getCurrentTimeInString(SimpleDateFormat format) {
        synchronized (format) {
            return format.format(new Date());
        }
    }

    public static String getTime(long millis) {
        return formatDateByPattern(new Date(millis), DEFAULT_PATTERN);
    }

    public static String formatDateByPattern(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * A Quartz cron expression that fires once, at that moment.
     */
    public static String getCron(Date date) {
        return formatDateByPattern(date, "ss mm HH dd MM ? yyyy");
    }

    public static LocalDateTime parse(String text, String pattern) {
        return LocalDateTime.parse(text, DateTimeFormatter.ofPattern(pattern == null ? DEFAULT_PATTERN : pattern));
    }

    /**
     * Whole hours from start to end.
     */
    public static long getDistanceTimes(String start, String end) {
        return getDistanceTimes(start, end, "hour");
    }

    /**
     * Whole days ("day") or hours (any other unit) from start to end; 0 where either is not a
     * date-time.
     */
    public static long getDistanceTimes(String start, String end, String unit) {
        long millis;
        try {
            SimpleDateFormat format = new SimpleDateFormat(DEFAULT_PATTERN);
            millis = format.parse(end).getTime() - format.parse(start).getTime();
        } catch (ParseException e) {
            return 0;
        }
        return millis / ("day".equals(unit) ? 24 * 3600 * 1000L : 3600 * 1000L);
    }
}
