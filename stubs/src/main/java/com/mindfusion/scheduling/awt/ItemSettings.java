package com.mindfusion.scheduling.awt;

/**
 * Part of the stand-in for the MindFusion Scheduling for Java Swing calendar component, which is
 * not served: how items are drawn. The style draws items, the selected item style the selected
 * one; the header text uses the header font and the description the font.
 */
public class ItemSettings
{
    final Style style = new Style();
    final Style selectedItemStyle = new Style();
    boolean itemsVisible = true;

    public Style getStyle() { return style; }

    public Style getSelectedItemStyle() { return selectedItemStyle; }

    public void setItemsVisible(boolean itemsVisible) { this.itemsVisible = itemsVisible; }

    /** Item texts are drawn as plain text, which the item's header already times. */
    public void setUseStyledText(boolean useStyledText) {}

    public void setShowClocks(int showClocks) {}
}
