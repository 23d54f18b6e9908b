package com.mindfusion.scheduling.awt;

import com.mindfusion.common.ChangeList;
import com.mindfusion.common.DateTime;
import com.mindfusion.common.Duration;

/**
 * Part of the stand-in for the MindFusion Scheduling for Java Swing calendar component, which is
 * not served: the timetable (day and week) view. One column per date in getDates(), at most
 * visibleColumns of them, each headed by its date in headerDateFormat and split into rows of
 * cellTime; the timeline down the left shows the hours. Overlapping items are set side by side
 * when collisions are enabled.
 */
public class TimetableSettings
{
    private final AwtCalendar calendar;
    final Style style = new Style();
    final Style timelineStyle = new Style();
    final ChangeList<DateTime> dates;
    Duration cellTime = new Duration(0, 30, 0);
    int visibleColumns = 7;
    String headerDateFormat = "EEE dd/MMM/yyyy";
    boolean twelveHourFormat = false;
    boolean enableCollisions = true;

    TimetableSettings(AwtCalendar calendar)
    {
        this.calendar = calendar;
        dates = new ChangeList<DateTime>(calendar::refresh);
    }

    public Style getStyle() { return style; }

    public Style getTimelineStyle() { return timelineStyle; }

    public ChangeList<DateTime> getDates() { return dates; }

    public void setCellTime(Duration cellTime)
    {
        long oldSeconds = AwtCalendar.seconds(this.cellTime);
        this.cellTime = cellTime;
        calendar.cellTimeChanged(oldSeconds);
    }

    public void setVisibleColumns(int visibleColumns) { this.visibleColumns = visibleColumns; }

    public void setHeaderDateFormat(String headerDateFormat) { this.headerDateFormat = headerDateFormat; }

    public void setTwelveHourFormat(boolean twelveHourFormat) { this.twelveHourFormat = twelveHourFormat; }

    public void setEnableCollisions(boolean enableCollisions) { this.enableCollisions = enableCollisions; }

    /** This timetable has no column band, day header or info header: the values TaskDiary sets. */
    public void setColumnBandSize(int columnBandSize) {}

    public void setShowDayHeader(boolean showDayHeader) {}

    public void setShowInfoHeader(boolean showInfoHeader) {}
}
