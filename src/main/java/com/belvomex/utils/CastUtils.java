package com.belvomex.utils;

import java.util.Arrays;

public class CastUtils {

    public CastUtils(){

    }

    /**
     * Parses the array's decimal text without its separators; for example, {5} gives 5 and
     * {1, 2} gives 12. Empty, null or unparsable input is printed and gives 0.
     */
    public static long byteToLong(byte[] data){
        try {
            return Long.valueOf(Arrays.toString(data)
                    .replaceAll("[\\[\\](){}, ]", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Any high bit set throws, so negative longs throw. 0xFFFFFFFFL passes and becomes -1.
     */
    public static int to32Bits(long longValue){
        if ((longValue & 0xFFFFFFFF00000000L) != 0) {
            String errorMessage = String.format(
                    "Cannot safely convert %d to an int without losing information",
                    longValue
            );
            throw new ArithmeticException(errorMessage);
        }
        return (int) longValue;
    }

    public static byte toByte(char ch){
        return (byte) (ch & 0xFF);
    }
}
