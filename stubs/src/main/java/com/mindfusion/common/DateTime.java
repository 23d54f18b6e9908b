package com.mindfusion.common;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Stand-in for com.mindfusion.common.DateTime of the MindFusion Scheduling for Java Swing
 * calendar component, which is not served. A fixed date and time whose months run from 1 to 12.
 * It holds the members TaskDiary calls, plus the LocalDateTime conversion the stand-in calendar
 * uses.
 */
public class DateTime
{
    private final LocalDateTime value;

    public DateTime(int year, int month, int day)
    {
        this(year, month, day, 0, 0, 0);
    }

    public DateTime(int year, int month, int day, int hour, int minute, int second)
    {
        value = LocalDateTime.of(year, month, day, hour, minute, second);
    }

    public DateTime(LocalDateTime value)
    {
        this.value = value;
    }

    /** Today's date at midnight. */
    public static DateTime today()
    {
        return new DateTime(LocalDate.now().atStartOfDay());
    }

    /** True when both hold the same date and time, or both are null. */
    public static boolean op_Equality(DateTime a, DateTime b)
    {
        if (a == null || b == null) return a == b;
        return a.value.equals(b.value);
    }

    public int getYear() { return value.getYear(); }

    public int getMonth() { return value.getMonthValue(); }

    public int getDay() { return value.getDayOfMonth(); }

    public int getHour() { return value.getHour(); }

    public int getMinute() { return value.getMinute(); }

    public LocalDateTime toLocalDateTime() { return value; }
}
