package com.mindfusion.scheduling.model;

import com.mindfusion.common.ChangeList;

/**
 * Stand-in for com.mindfusion.scheduling.model.Schedule of the MindFusion Scheduling for Java
 * Swing calendar component, which is not served. The items a calendar shows; the calendar
 * repaints whenever they change.
 */
public class Schedule
{
    private final ChangeList<Item> items;

    public Schedule(Runnable onChange)
    {
        items = new ChangeList<Item>(onChange);
    }

    public ChangeList<Item> getItems() { return items; }

    public void clear()
    {
        items.clear();
    }
}
