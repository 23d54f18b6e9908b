package com.mindfusion.drawing;

import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

/**
 * Stand-in for com.mindfusion.drawing.GradientBrush of the MindFusion Scheduling for Java Swing
 * calendar component, which is not served. Fills with a linear gradient across the filled area
 * from the first colour to the second: left to right at angle 0, top to bottom at 90 (degrees,
 * clockwise).
 */
public class GradientBrush extends Brush
{
    private final java.awt.Color color1;
    private final java.awt.Color color2;
    private double angle = 0;

    public GradientBrush(java.awt.Color color1, java.awt.Color color2)
    {
        this.color1 = color1;
        this.color2 = color2;
    }

    public void setAngle(double angle)
    {
        this.angle = angle;
    }

    Paint getPaint(Rectangle2D bounds)
    {
        double dx = Math.cos(Math.toRadians(angle));
        double dy = Math.sin(Math.toRadians(angle));
        // half the area's extent along the gradient's direction
        double half = (Math.abs(bounds.getWidth() * dx) + Math.abs(bounds.getHeight() * dy)) / 2;
        double cx = bounds.getCenterX();
        double cy = bounds.getCenterY();
        return new GradientPaint((float)(cx - half * dx), (float)(cy - half * dy), color1,
                                 (float)(cx + half * dx), (float)(cy + half * dy), color2);
    }
}
