package com.belvomex.utils;

import java.util.Locale;

/**
 * String helpers.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * String.format in Locale.US, so log text does not change with the device's language.
     */
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }
}
