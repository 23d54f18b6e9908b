/*
 * Lays out one line of text in a font and cuts it into TextLayouts no wider than the given width,
 * for drawing line by line.
 */
package com.welrira.utils;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.util.Vector;

/**
 * Breaks a line of text into laid-out lines no wider than a given width in a given font.
 */
public class StringBreaker {

    public static Vector<TextLayout> breakString(String text, Font font, float width) {
        Vector<TextLayout> lines = new Vector<TextLayout>();
        // AttributedString.addAttribute rejects zero-length text, so empty text returns an empty
        // vector before reaching it.
        if (text.length() == 0) {
            return lines;
        }
        AttributedString attributedText = new AttributedString(text);
        attributedText.addAttribute(TextAttribute.FONT, font);
        // The FontRenderContext uses the identity transform with antialiasing and fractional
        // metrics.
        LineBreakMeasurer measurer = new LineBreakMeasurer(attributedText.getIterator(),
                new FontRenderContext(null, true, true));
        // Each nextLayout moves the measurer's position past the characters it laid out; the loop
        // ends when all are used.
        while (measurer.getPosition() < text.length()) {
            lines.addElement(measurer.nextLayout(width));
        }
        return lines;
    }
}
