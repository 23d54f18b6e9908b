package com.welrira.axiom;

import javax.swing.JFrame;

/**
 * Title:		SupplierContacts
 * Description:	The contacts of a supplier (tblSupplierContact; tblContact.ParentType 1, the
 *				supplier's place in Params.entityTable).
 */
class SupplierContacts extends EntityContacts {

    SupplierContacts(Object parent, JFrame parentFrame) {
        super(parent, parentFrame, "tblSupplierContact", "SupplierID", (byte) Supplier.parentType_SUPPLIER);
    }
}
