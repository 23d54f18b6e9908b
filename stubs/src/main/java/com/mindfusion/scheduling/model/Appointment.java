package com.mindfusion.scheduling.model;

/**
 * Stand-in for com.mindfusion.scheduling.model.Appointment of the MindFusion Scheduling for Java
 * Swing calendar component, which is not served. The item TaskDiary puts on the calendar. This
 * calendar never moves or resizes items with the mouse, so the switches that lock an appointment
 * (the only values TaskDiary sets) are already its behaviour.
 */
public class Appointment extends Item
{
    public void setAllowChangeStart(boolean allow) {}

    public void setAllowChangeEnd(boolean allow) {}

    public void setAllowMove(boolean allow) {}

    public void setLocked(boolean locked) {}
}
