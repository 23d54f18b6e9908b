package com.moyosoft.connector.ms.outlook.folder;

import com.moyosoft.connector.ms.outlook.contact.OutlookContact;
import com.moyosoft.connector.ms.outlook.item.ItemType;

/**
 * Stand-in for an Outlook folder of the Java Outlook Connector (com.moyosoft.connector). The program creates
 * only contacts in the contacts folder; see OutlookContact.
 */
public class OutlookFolder {

    /** A new, unsaved contact. */
    public OutlookContact createItem(ItemType type) {
        return new OutlookContact();
    }
}
