package kr.soltadex.common.util;

/**
 * Null and blank checks on any value by its text: null, or text that is empty after trimming.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNull(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotNull(Object value) {
        return !isNull(value);
    }

    /**
     * The value's text, "" for null.
     */
    public static String valueOf(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * The value's text, or default_value where the value is null or blank.
     */
    public static String valueOf(Object value, String default_value) {
        return isNull(value) ? default_value : value.toString();
    }
}
