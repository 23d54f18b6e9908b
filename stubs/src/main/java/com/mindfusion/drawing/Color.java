package com.mindfusion.drawing;

/**
 * Stand-in for com.mindfusion.drawing.Color of the MindFusion Scheduling for Java Swing calendar
 * component, which is not served. An RGB colour, usable wherever an AWT colour is.
 */
public class Color extends java.awt.Color
{
    public Color(int red, int green, int blue)
    {
        super(red, green, blue);
    }
}
