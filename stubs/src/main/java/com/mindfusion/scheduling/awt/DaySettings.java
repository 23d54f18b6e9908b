package com.mindfusion.scheduling.awt;

/**
 * Part of the stand-in for the MindFusion Scheduling for Java Swing calendar component, which is
 * not served: the day cells of the month view, with a header of headerSize pixels showing the
 * day of the month.
 */
public class DaySettings
{
    final Style style = new Style();
    int headerSize = 20;

    public Style getStyle() { return style; }

    public void setHeaderSize(int headerSize) { this.headerSize = headerSize; }
}
