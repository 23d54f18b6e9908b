package com.welrira.axiom;

import javax.swing.JFrame;

/**
 * Title:		WarehouseContacts
 * Description:	The contacts of a warehouse (tblWarehouseContact; tblContact.ParentType 3, the
 *				warehouse's place in Params.entityTable).
 */
class WarehouseContacts extends EntityContacts {

    WarehouseContacts(Object parent, JFrame parentFrame) {
        super(parent, parentFrame, "tblWarehouseContact", "WarehouseID", Params.entity_WAREHOUSE);
    }
}
