package com.welrira.axiom;

import javax.swing.JFrame;

/**
 * Title:		WarehouseAddresses
 * Description:	The other addresses of a warehouse (tblWarehouseAddress, with telephone, fax and
 *				e-mail address); the order reports use the address of the type named in the
 *				parameters.
 */
class WarehouseAddresses extends EntityAddresses {

    WarehouseAddresses(Object parent, JFrame parentFrame) {
        super(parent, parentFrame, "tblWarehouseAddress", "WarehouseID", true);
    }
}
