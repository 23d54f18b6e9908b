package com.mindfusion.common;

import java.util.ArrayList;

/**
 * Part of the stand-in for the MindFusion Scheduling for Java Swing calendar component, which is
 * not served: the list behind the schedule's items and the timetable's dates. Each add, remove and
 * clear tells the calendar, which then lays itself out and repaints.
 */
public class ChangeList<T> extends ArrayList<T>
{
    private final Runnable onChange;

    public ChangeList(Runnable onChange)
    {
        this.onChange = onChange;
    }

    public boolean add(T element)
    {
        super.add(element);
        onChange.run();
        return true;
    }

    public boolean remove(Object element)
    {
        boolean removed = super.remove(element);
        if (removed) onChange.run();
        return removed;
    }

    public void clear()
    {
        super.clear();
        onChange.run();
    }
}
