package com.belvomex.utils;

public final class TextUtils
{
    private TextUtils()
    {
        // this utility class should never be instantiated
        throw new UnsupportedOperationException(TextUtils.class.getSimpleName() +
                " is a utility class. Do not instantiate.");
    }

    /**
     * Returns true if the string is null or 0-length.
     * @param str the string to be examined
     * @return true if str is null or zero length
     */
    public static boolean isEmpty(CharSequence str)
    {
        // Whitespace-only strings count as non-empty. Only null or length 0 are empty.
        if(str == null || str.length() == 0)
            return true;
        else
            return false;
    }
}
