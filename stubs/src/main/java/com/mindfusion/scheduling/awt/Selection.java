package com.mindfusion.scheduling.awt;

import com.mindfusion.common.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the MindFusion Scheduling for Java Swing calendar component, which is
 * not served: the selected empty slot, as the start of its time (a day at midnight in month view).
 * A click on a slot selects it; a click on an item clears it.
 */
public class Selection
{
    final List<DateTime> ranges = new ArrayList<DateTime>();

    public List<DateTime> getRanges() { return ranges; }
}
