package com.mindfusion.scheduling;

import com.mindfusion.common.DateTime;

/**
 * Stand-in for com.mindfusion.scheduling.ResourceDateEvent of the MindFusion Scheduling for Java
 * Swing calendar component, which is not served. The start of the slot clicked (a day at midnight
 * in month view) and the mouse click count.
 */
public class ResourceDateEvent
{
    private final DateTime date;
    private final int clicks;

    public ResourceDateEvent(DateTime date, int clicks)
    {
        this.date = date;
        this.clicks = clicks;
    }

    public DateTime getDate() { return date; }

    public int getClicks() { return clicks; }
}
