// Stand-in for the maker's PakBus library (com.calrivik.pakbus), which no registry serves.
// Not the real library: static helpers written from the app's callers.
package com.calrivik.pakbus;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public class Utils {
    /**
     * The 16-bit signature of a buffer (CRC-16, polynomial 0x1021, starting at 0).  A buffer followed by
     * its own signature, high byte first, has the signature 0.
     */
    public static int calc_sig(byte[] buf, int len) {
        return calc_sig(buf, 0, len, 0);
    }

    public static int calc_sig(byte[] buf, int offset, int len, int seed) {
        int crc = seed;
        for (int i = offset; i < offset + len; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    public static boolean is_nan(double value) {
        return Double.isNaN(value);
    }

    /**
     * Formats a value. decimals -1 chooses them from the value (at most seven significant digits).
     */
    public static String csi_float_to_string(double value, int decimals, boolean thousands, boolean exponent, Locale locale) {
        if (Double.isNaN(value)) return "NAN";
        if (Double.isInfinite(value)) return value > 0 ? "INF" : "-INF";
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setGroupingUsed(thousands);
        if (decimals < 0) {
            BigDecimal rounded = new BigDecimal(value).round(new java.math.MathContext(7)).stripTrailingZeros();
            format.setMinimumFractionDigits(0);
            format.setMaximumFractionDigits(Math.max(rounded.scale(), 0));
        } else {
            format.setMinimumFractionDigits(decimals);
            format.setMaximumFractionDigits(decimals);
        }
        return format.format(value);
    }

    /** Reads a number written with either a decimal point or a decimal comma; NaN when it is not one. */
    public static Float csi_string_to_float(String text) {
        try {
            return Float.valueOf(text.trim().replace(',', '.'));
        } catch (Exception e) {
            return Float.NaN;
        }
    }
}
