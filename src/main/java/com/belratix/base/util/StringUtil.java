package com.belratix.base.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats amounts of currency and points for labels, with thousands grouping.
 */
public class StringUtil {

    private static final String[] SUFFIXES = {"", "K", "M", "B", "T"};

    /**
     * 1234567 gives "1,234,567".
     */
    public static String stringWithAmount(long amount) {
        return format(amount, 0);
    }

    /**
     * Whole amounts show without a fraction: 2.0 gives "2", 2.5 gives "2.5".
     */
    public static String stringWithAmount(double amount) {
        return format(amount, amount == Math.floor(amount) ? 0 : 2);
    }

    /**
     * 1234.5 with 2 digits gives "1,234.50".
     */
    public static String stringWithFractionalAmount(double amount, int digits) {
        DecimalFormat format = formatter(digits);
        format.setMinimumFractionDigits(digits);
        return format.format(amount);
    }

    public static String friendlyStringForFractionalCashHighAmount(double amount) {
        return friendlyStringForFractionalCashHighAmount(amount, 6);
    }

    public static String friendlyStringForFractionalCashHighAmount(double amount, int maxDigits) {
        return friendlyStringForFractionalCashHighAmount(amount, maxDigits, 2);
    }

    /**
     * Amounts whose whole part has more than maxDigits digits are shortened with K, M, B or T:
     * 1234567 with 6 digits and 1 decimal gives "1,234.6K".
     */
    public static String friendlyStringForFractionalCashHighAmount(double amount, int maxDigits, int decimals) {
        int suffix = 0;
        double limit = Math.pow(10, Math.max(maxDigits, 1));
        while (Math.abs(amount) >= limit && suffix < SUFFIXES.length - 1) {
            amount /= 1000;
            suffix++;
        }
        return format(amount, decimals) + SUFFIXES[suffix];
    }

    private static String format(double amount, int maxFractionDigits) {
        return formatter(maxFractionDigits).format(amount);
    }

    private static DecimalFormat formatter(int maxFractionDigits) {
        DecimalFormat format = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setMaximumFractionDigits(maxFractionDigits);
        return format;
    }
}
