package com.welrira.axiom;

import javax.swing.JFrame;

/**
 * Title:		SupplierAddresses
 * Description:	The other addresses of a supplier (tblSupplierAddress, address type only); the
 *				purchase order reports use the address of the type named in the parameters.
 */
class SupplierAddresses extends EntityAddresses {

    SupplierAddresses(Object parent, JFrame parentFrame) {
        super(parent, parentFrame, "tblSupplierAddress", "SupplierID", false);
    }
}
