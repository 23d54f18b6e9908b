package com.mindfusion.drawing;

import java.awt.Paint;
import java.awt.geom.Rectangle2D;

/**
 * Stand-in for com.mindfusion.drawing.SolidBrush of the MindFusion Scheduling for Java Swing
 * calendar component, which is not served. Fills with one colour.
 */
public class SolidBrush extends Brush
{
    private final java.awt.Color color;

    public SolidBrush(java.awt.Color color)
    {
        this.color = color;
    }

    Paint getPaint(Rectangle2D bounds) { return color; }
}
