package com.mindfusion.common;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * Stand-in for com.mindfusion.common.RectangleD of the MindFusion Scheduling for Java Swing
 * calendar component, which is not served. A rectangle in double coordinates.
 */
public class RectangleD extends Rectangle2D.Double
{
    public RectangleD(Rectangle bounds)
    {
        super(bounds.x, bounds.y, bounds.width, bounds.height);
    }
}
