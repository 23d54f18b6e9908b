package com.mindfusion.drawing;

import java.awt.Paint;
import java.awt.geom.Rectangle2D;

/**
 * Stand-in for com.mindfusion.drawing.Brush of the MindFusion Scheduling for Java Swing calendar
 * component, which is not served. What an area or text is filled with.
 */
public abstract class Brush
{
    /** The AWT paint that fills the given area. */
    abstract Paint getPaint(Rectangle2D bounds);
}
