package com.moyosoft.connector.ms.outlook.folder;

/**
 * Stand-in for the Outlook folder types of the Java Outlook Connector (com.moyosoft.connector): the one the
 * program asks for.
 */
public enum FolderType {
    CONTACTS
}
