package com.welrira.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StringManagerTest {

    @Test
    public void quotesAreDoubledForSqlLiterals() {
        assertEquals("O''Brien''s ''Bar''", StringManager.SQLStringFormat("O'Brien's 'Bar'"));
        assertEquals("", StringManager.SQLStringFormat(""));
    }

    @Test
    public void xmlTextIsEscapedOnceAndAmpersandsFirst() {
        assertEquals("Fish &amp; Chips &lt;Ltd&gt; &quot;A&apos;s&quot; &amp;lt;",
                StringManager.XMLStringFormat("Fish & Chips <Ltd> \"A's\" &lt;"));
    }

    @Test
    public void padLeftFillsShortValuesOnly() {
        assertEquals("00000042", StringManager.padStringLeft("42", 8, '0'));
        assertEquals("123456789", StringManager.padStringLeft("123456789", 8, '0'));
    }

    @Test
    public void splitCutsIntoPiecesOfTheWidth() {
        String text = "Deliver to the rear entrance, ring the bell twice";
        assertEquals(Arrays.asList("Deliver to the rear entrance, ", "ring the bell twice"),
                StringManager.splitString(text, 30));
        assertEquals(0, StringManager.splitString("", 30).size());
    }

    @Test
    public void replacementsTakeTheTextLiterally() {
        assertEquals("Price $1.50 each", StringManager.replaceString("Price @NewPrice each", "@NewPrice", "$1.50"));
        assertEquals("a.b.c", StringManager.replaceString("a*b*c", "*", "."));
        assertEquals("Line1Line2", StringManager.replaceChar("Line1\nLine2", '\n', ""));
    }
}
