package com.mindfusion.scheduling;

import com.mindfusion.common.DateTime;
import com.mindfusion.drawing.AwtGraphics;
import com.mindfusion.scheduling.awt.Style;

import java.awt.Rectangle;

/**
 * Stand-in for com.mindfusion.scheduling.DrawEvent of the MindFusion Scheduling for Java Swing
 * calendar component, which is not served. Sent after the calendar has drawn a header that its
 * custom draw setting names: which header (element), its date, where it is, its text and style,
 * and the surface to draw more on.
 */
public class DrawEvent
{
    private final long element;
    private final DateTime date;
    private final AwtGraphics graphics;
    private final Rectangle bounds;
    private final String text;
    private final Style style;

    public DrawEvent(long element, DateTime date, AwtGraphics graphics, Rectangle bounds, String text, Style style)
    {
        this.element = element;
        this.date = date;
        this.graphics = graphics;
        this.bounds = bounds;
        this.text = text;
        this.style = style;
    }

    public long getElement() { return element; }

    public DateTime getDate() { return date; }

    public AwtGraphics getGraphics() { return graphics; }

    public Rectangle getBounds() { return bounds; }

    public String getText() { return text; }

    public Style getStyle() { return style; }
}
