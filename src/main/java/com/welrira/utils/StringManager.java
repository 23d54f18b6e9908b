package com.welrira.utils;

import java.util.Vector;

/**
 * String helpers: quoting for SQL literals and XML text, padding, and replacing or splitting text.
 */
public class StringManager {

    /**
     * Doubles each single quote so the value can stand inside a quoted SQL literal.
     */
    public static String SQLStringFormat(String value) {
        return value.replace("'", "''");
    }

    /**
     * Escapes the characters that XML text and attribute values may not hold as they are.
     */
    public static String XMLStringFormat(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Pads the value on the left with padChar up to length characters. A longer value is
     * returned as it is.
     */
    public static String padStringLeft(String value, int length, char padChar) {
        StringBuilder padded = new StringBuilder();
        for (int i = value.length(); i < length; i++) {
            padded.append(padChar);
        }
        return padded.append(value).toString();
    }

    public static String removeSpaces(String value) {
        return value.replace(" ", "");
    }

    /**
     * Replaces every occurrence of oldChar with the text newString (which may be empty).
     */
    public static String replaceChar(String value, char oldChar, String newString) {
        return value.replace(String.valueOf(oldChar), newString);
    }

    /**
     * Replaces every occurrence of oldString with newString, taking both as plain text.
     */
    public static String replaceString(String value, String oldString, String newString) {
        return value.replace(oldString, newString);
    }

    /**
     * Cuts the value into consecutive pieces of width characters, the last one possibly shorter.
     * An empty value gives no pieces.
     */
    public static Vector<String> splitString(String value, int width) {
        Vector<String> pieces = new Vector<String>();
        for (int start = 0; start < value.length(); start += width) {
            pieces.addElement(value.substring(start, Math.min(start + width, value.length())));
        }
        return pieces;
    }
}
