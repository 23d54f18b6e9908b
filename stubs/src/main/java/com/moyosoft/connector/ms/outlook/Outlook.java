package com.moyosoft.connector.ms.outlook;

import com.moyosoft.connector.com.Dispatch;
import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;

import java.security.Principal;

/**
 * Stand-in for the Outlook application of the Java Outlook Connector (com.moyosoft.connector), which drives
 * Microsoft Outlook over COM on Windows. Outlook is a host program and is not rebuilt: the messages the program
 * sends (Dispatch) and the contacts it saves (OutlookContact) are written as files into the folder
 * "Outlook Outbox" under java.io.tmpdir. The current user is the operating system's user.
 */
public class Outlook {

    private final Dispatch application = new Dispatch("Application");

    /** The user logged on to Outlook: the operating system's user. */
    public Principal getCurrentUser() {
        return () -> System.getProperty("user.name");
    }

    /** The default folder of the given type; the program asks only for the contacts folder. */
    public OutlookFolder getDefaultFolder(FolderType type) {
        return new OutlookFolder();
    }

    /** The Outlook application object, for the COM calls the program makes on it. */
    public Dispatch getApplicationDispatch() {
        return application;
    }
}
