package com.mindfusion.scheduling.model;

import com.mindfusion.common.DateTime;

/**
 * Stand-in for com.mindfusion.scheduling.model.Item of the MindFusion Scheduling for Java Swing
 * calendar component, which is not served. An entry of the schedule: its time span, texts and Id.
 */
public class Item
{
    private String id;
    private DateTime startTime;
    private DateTime endTime;
    private String headerText = "";
    private String descriptionText = "";

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public DateTime getStartTime() { return startTime; }

    public void setStartTime(DateTime startTime) { this.startTime = startTime; }

    public DateTime getEndTime() { return endTime; }

    public void setEndTime(DateTime endTime) { this.endTime = endTime; }

    public String getHeaderText() { return headerText; }

    public void setHeaderText(String headerText) { this.headerText = headerText; }

    public String getDescriptionText() { return descriptionText; }

    public void setDescriptionText(String descriptionText) { this.descriptionText = descriptionText; }
}
