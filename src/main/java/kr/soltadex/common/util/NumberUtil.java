/*
 * Half-up rounding of amounts through BigDecimal.
 */
package kr.soltadex.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Amounts rounded half up.
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    /**
     * Two decimals.
     */
    public static double round(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public static String keepPrecision(String value, int scale) {
        // trim allows surrounding spaces, and text that is not a number throws
        // NumberFormatException; " 2.345" at scale 2 gives "2.35".
        return new BigDecimal(value.trim()).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    public static String keepPrecision(double value, int scale) {
        // BigDecimal.valueOf rounds from the double's shortest text, so 2.675 becomes "2.68"
        // rather than the binary value's 2.67.
        return keepPrecision(BigDecimal.valueOf(value).toPlainString(), scale);
    }
}
