package com.moyosoft.connector.com;

/**
 * Stand-in for a COM value of the Java Outlook Connector (com.moyosoft.connector): a Dispatch, a number or a
 * string. Made by ComUtil.createVariant and returned by the calls on a Dispatch.
 */
public class Variant {

    final Object value;

    Variant(Object value) {
        this.value = value;
    }

    /** The COM object held, or null when the value is none. */
    public Dispatch getDispatch() {
        return value instanceof Dispatch ? (Dispatch) value : null;
    }

    public int getInt() {
        return ((Number) value).intValue();
    }

    public String getString() {
        return value == null ? null : value.toString();
    }
}
