/*
 * Holds a version number and its build timestamp as nine immutable ints, each mapped to a JSON key
 * of the same name. create is the public way to build one, and valueOf reads back what
 * toJsonObject writes. equals and hashCode cover all nine fields, so the same number with a
 * different build time is a different Version.
 */
package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import java.util.Objects;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * A firmware or software version with its build date, in decimal. JSON: {"major":..,"middle":..,
 * "minor":..,"build":..,"year":..,"month":..,"day":..,"hour":..,"minute":..}.
 */
public final class Version implements JsonObject {
    public final int major;
    public final int middle;
    public final int minor;
    public final int build;
    public final int year;
    public final int month;
    public final int day;
    public final int hour;
    public final int minute;

    /**
     * Values are kept as given, with no range checks: month 13 or a negative build are accepted.
     */
    private Version(int major, int middle, int minor, int build, int year, int month, int day,
            int hour, int minute) {
        this.major = major;
        this.middle = middle;
        this.minor = minor;
        this.build = build;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
    }

    /**
     * The arguments pass straight to the constructor in field order, unchecked.
     */
    public static Version create(int major, int middle, int minor, int build, int year,
            int month, int day, int hour, int minute) {
        return new Version(major, middle, minor, build, year, month, day, hour, minute);
    }

    /**
     * Every key is required.
     */
    @SneakyThrows
    public static Version valueOf(JSONObject jsonObject) {
        // The first missing or non-integer key throws through @SneakyThrows, so no partly filled
        // Version is made.
        return new Version(jsonObject.getInt("major"), jsonObject.getInt("middle"),
                jsonObject.getInt("minor"), jsonObject.getInt("build"),
                jsonObject.getInt("year"), jsonObject.getInt("month"),
                jsonObject.getInt("day"), jsonObject.getInt("hour"),
                jsonObject.getInt("minute"));
    }

    @SneakyThrows
    @Override
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        object.put("major", major);
        object.put("middle", middle);
        object.put("minor", minor);
        object.put("build", build);
        object.put("year", year);
        object.put("month", month);
        object.put("day", day);
        object.put("hour", hour);
        object.put("minute", minute);
        return object;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Version v = (Version) o;
        // Every field takes part, the build time included, which matches hashCode below.
        return major == v.major && middle == v.middle && minor == v.minor && build == v.build
                && year == v.year && month == v.month && day == v.day && hour == v.hour
                && minute == v.minute;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, middle, minor, build, year, month, day, hour, minute);
    }
}
