package com.mindfusion.drawing;

/**
 * Stand-in for com.mindfusion.drawing.Colors of the MindFusion Scheduling for Java Swing calendar
 * component, which is not served. Named colours; only the one TaskDiary uses.
 */
public class Colors
{
    public static final Color Red = new Color(255, 0, 0);
}
