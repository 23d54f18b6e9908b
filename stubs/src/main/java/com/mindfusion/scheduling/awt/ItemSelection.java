package com.mindfusion.scheduling.awt;

import com.mindfusion.scheduling.model.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the MindFusion Scheduling for Java Swing calendar component, which is
 * not served: the selected item. A click on an item selects it; a click on an empty slot, or the
 * item leaving the schedule, clears it.
 */
public class ItemSelection
{
    final List<Item> items = new ArrayList<Item>();

    public Item[] getItems() { return items.toArray(new Item[0]); }
}
