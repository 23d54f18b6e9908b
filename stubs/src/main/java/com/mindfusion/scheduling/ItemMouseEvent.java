package com.mindfusion.scheduling;

import com.mindfusion.scheduling.model.Item;

/**
 * Stand-in for com.mindfusion.scheduling.ItemMouseEvent of the MindFusion Scheduling for Java
 * Swing calendar component, which is not served. The item clicked and the mouse click count.
 */
public class ItemMouseEvent
{
    private final Item item;
    private final int clicks;

    public ItemMouseEvent(Item item, int clicks)
    {
        this.item = item;
        this.clicks = clicks;
    }

    public Item getItem() { return item; }

    public int getClicks() { return clicks; }
}
