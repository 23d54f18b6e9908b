package com.welrira.axiom;

import javax.swing.JFrame;

/**
 * Title:		CustomerContacts
 * Description:	The contacts of a customer (tblCustomerContact; tblContact.ParentType 4, the
 *				customer's place in Params.entityTable).
 */
class CustomerContacts extends EntityContacts {

    CustomerContacts(Object parent, JFrame parentFrame) {
        super(parent, parentFrame, "tblCustomerContact", "CustomerID", Params.entity_CUSTOMER);
    }
}
