package com.mindfusion.scheduling;

/**
 * Stand-in for com.mindfusion.scheduling.CalendarAdapter of the MindFusion Scheduling for Java
 * Swing calendar component, which is not served. The calendar's listener: override the events
 * wanted; the others do nothing.
 */
public class CalendarAdapter
{
    /** A click on an item; getClicks() is 2 on a double click. */
    public void itemClick(ItemMouseEvent e) {}

    /** A click on an empty time slot (timetable) or day (month). */
    public void dateClick(ResourceDateEvent e) {}

    /** A header the calendar's custom draw setting names has just been drawn. */
    public void draw(DrawEvent e) {}
}
