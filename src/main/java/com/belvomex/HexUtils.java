package com.belvomex;

/**
 * Hex text to bytes.
 */
public final class HexUtils {
    private HexUtils() {
    }

    /**
     * Reads each pair of hex digits as one byte: "001A7DDA7113" gives the six bytes of that
     * Bluetooth address. Throws IllegalArgumentException for an odd length or a non-hex digit.
     */
    public static byte[] encodeHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex digit in: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
