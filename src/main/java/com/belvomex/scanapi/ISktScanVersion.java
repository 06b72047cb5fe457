package com.belvomex.scanapi;

/**
 * Every field but the build holds its decimal value written in hex digits.
 */
public interface ISktScanVersion
{
    int getMajor();

    int getMiddle();

    int getMinor();

    int getBuild();

    int getYear();

    int getMonth();

    int getDay();

    int getHour();

    int getMinute();
}
