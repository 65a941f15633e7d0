/*
 * Formats byte counts as short sizes in base-1024 units.
 */
package me.altedor.tools;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class BytesTools {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * A human size such as "1.5 MB"; a negative length keeps its '-', e.g. "-1 B".
     */
    public static String format(long length) {
        double size = Math.abs((double) length);
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is TB. For example, 1536 gives
        // 1.5 KB, and 2^50 stops at 1024 TB.
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        // Locale.US keeps '.' as the decimal point, and '#.##' drops trailing zeros, so 1024 gives
        // "1 KB".
        String number = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)).format(size);
        return (length < 0 ? "-" : "") + number + " " + UNITS[unit];
    }
}
