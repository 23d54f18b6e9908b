package com.mindfusion.scheduling.awt;

/**
 * Part of the stand-in for the MindFusion Scheduling for Java Swing calendar component, which is
 * not served: the month view. Its style's header brush and font draw the row of weekday names
 * (subHeaderHeight pixels high, shown when showDayOfWeek is on); day cells are daySpacing pixels
 * apart.
 */
public class MonthSettings
{
    final Style style = new Style();
    final DaySettings daySettings = new DaySettings();
    boolean showDayOfWeek = true;
    int dayOfWeekFormat = 2;
    int subHeaderHeight = 25;
    int daySpacing = 3;

    public Style getStyle() { return style; }

    public DaySettings getDaySettings() { return daySettings; }

    /** This calendar has one header look, the plain one (0) that TaskDiary sets. */
    public void setHeaderStyle(int headerStyle) {}

    public void setShowDayOfWeek(boolean showDayOfWeek) { this.showDayOfWeek = showDayOfWeek; }

    /** Weekday names: 0 in full ("Monday"), 1 as one letter ("M"), 2 abbreviated ("Mon"). */
    public void setDayOfWeekFormat(int dayOfWeekFormat) { this.dayOfWeekFormat = dayOfWeekFormat; }

    public void setSubHeaderHeight(int subHeaderHeight) { this.subHeaderHeight = subHeaderHeight; }

    public void setDaySpacing(int daySpacing) { this.daySpacing = daySpacing; }
}
