package com.mindfusion.common;

/**
 * Stand-in for com.mindfusion.common.Duration of the MindFusion Scheduling for Java Swing
 * calendar component, which is not served. A length of time; TaskDiary sets the timetable's cell
 * time with it.
 */
public class Duration
{
    private final long seconds;

    public Duration(int hours, int minutes, int seconds)
    {
        this.seconds = hours * 3600L + minutes * 60L + seconds;
    }

    public long getTotalSeconds() { return seconds; }
}
