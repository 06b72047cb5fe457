package com.belvomex.utils;

/**
 * Conversions between plain numbers and numbers whose hex digits are read as decimal digits, as
 * ScanAPI versions are written (0x12 stands for 12).
 */
public final class MathUtils {
    private MathUtils() {
    }

    /**
     * 0x2019 gives 2019. A nibble above 9 counts as its value times its place, so 0x1A gives 20.
     */
    public static int decFromHex(int hex) {
        int result = 0;
        for (int place = 1; hex != 0; hex >>>= 4, place *= 10) {
            result += (hex & 0xf) * place;
        }
        return result;
    }

    /**
     * 2019 gives 0x2019. Negative values are taken as their absolute value.
     */
    public static int hexFromDec(int dec) {
        dec = Math.abs(dec);
        int result = 0;
        for (int shift = 0; dec != 0; dec /= 10, shift += 4) {
            result |= (dec % 10) << shift;
        }
        return result;
    }
}
