package com.mindfusion.drawing;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Part of the stand-in for the MindFusion Scheduling for Java Swing calendar component, which is
 * not served: the drawing surface a draw event hands to its listener, over the calendar's AWT
 * graphics.
 */
public class AwtGraphics
{
    private final Graphics2D graphics;

    public AwtGraphics(Graphics2D graphics)
    {
        this.graphics = graphics;
    }

    public void fillRectangle(Brush brush, Rectangle2D bounds)
    {
        graphics.setPaint(brush.getPaint(bounds));
        graphics.fill(bounds);
    }

    /** Draws one line of text placed in bounds as format says, cut off at its edges. */
    public void drawString(String text, Font font, Brush brush, Rectangle2D bounds, TextFormat format)
    {
        if (text == null) return;
        graphics.setFont(font);
        FontMetrics metrics = graphics.getFontMetrics();
        double x = bounds.getX() + offset(format.alignment, bounds.getWidth() - metrics.stringWidth(text));
        double y = bounds.getY() + offset(format.lineAlignment, bounds.getHeight() - metrics.getHeight())
                   + metrics.getAscent();
        Shape clip = graphics.getClip();
        graphics.clip(bounds);
        graphics.setPaint(brush.getPaint(bounds));
        graphics.drawString(text, (float)x, (float)y);
        graphics.setClip(clip);
    }

    private static double offset(int alignment, double room)
    {
        if (alignment == 1) return room / 2;
        if (alignment == 2) return room;
        return 0;
    }
}
