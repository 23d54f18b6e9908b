package com.moyosoft.connector.com;

/**
 * Stand-in for the COM helpers of the Java Outlook Connector (com.moyosoft.connector).
 */
public class ComUtil {

    /**
     * A COM value (an int, a String, a Dispatch...) to pass to or set on the given object.
     */
    public static Variant createVariant(Dispatch dispatch, Object value) {
        return new Variant(value);
    }
}
