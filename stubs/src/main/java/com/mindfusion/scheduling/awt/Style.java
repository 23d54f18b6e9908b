package com.mindfusion.scheduling.awt;

import com.mindfusion.drawing.Brush;
import com.mindfusion.drawing.SolidBrush;

import java.awt.Color;
import java.awt.Font;

/**
 * Part of the stand-in for the MindFusion Scheduling for Java Swing calendar component, which is
 * not served: how one part of the calendar is drawn. The header brush fills its header, the fill
 * colour its body, the font its text and the header font its header text.
 */
public class Style
{
    Brush headerBrush = new SolidBrush(new Color(225, 225, 225));
    Color fillColor = Color.white;
    Font font = new Font(Font.DIALOG, Font.PLAIN, 12);
    Font headerFont = new Font(Font.DIALOG, Font.BOLD, 12);

    public void setHeaderBrush(Brush headerBrush) { this.headerBrush = headerBrush; }

    public void setFillColor(com.mindfusion.drawing.Color fillColor) { this.fillColor = fillColor; }

    public void setFont(Font font) { this.font = font; }

    public Font getHeaderFont() { return headerFont; }
}
