package com.welrira.axiom;

import javax.swing.JFrame;

/**
 * Title:		CustomerAddresses
 * Description:	The other addresses of a customer (delivery, invoice...; tblCustomerAddress, with
 *				telephone, fax and e-mail address); the order reports use the address of the type
 *				named in the parameters.
 */
class CustomerAddresses extends EntityAddresses {

    CustomerAddresses(Object parent, JFrame parentFrame) {
        super(parent, parentFrame, "tblCustomerAddress", "CustomerID", true);
    }
}
