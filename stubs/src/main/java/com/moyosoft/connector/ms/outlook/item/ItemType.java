package com.moyosoft.connector.ms.outlook.item;

/**
 * Stand-in for the Outlook item types of the Java Outlook Connector (com.moyosoft.connector): the one the
 * program creates.
 */
public enum ItemType {
    CONTACT
}
