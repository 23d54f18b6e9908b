package com.mindfusion.drawing;

/**
 * Stand-in for com.mindfusion.drawing.TextFormat of the MindFusion Scheduling for Java Swing
 * calendar component, which is not served. Where text sits in its rectangle, across and down:
 * 0 at the start, 1 centred, 2 at the end.
 */
public class TextFormat
{
    final int alignment;
    final int lineAlignment;

    public TextFormat(int alignment, int lineAlignment)
    {
        this.alignment = alignment;
        this.lineAlignment = lineAlignment;
    }
}
