package com.welrira.axiom;

/**
 * Title:		ContactPosition
 * Description:	Setup > General > Contact positions: the names of tblContactPosition (see
 *				LookupTable). A position held by a contact or chosen in the parameters is not deleted.
 */
class ContactPosition extends LookupTable {

    ContactPosition() {
        super("tblContactPosition", "Contact position", "Contact Position", new String[][] {
                {"tblCustomerContact", "ContactPositionID", "customer contact(s)"},
                {"tblSupplierContact", "ContactPositionID", "supplier contact(s)"},
                {"tblWarehouseContact", "ContactPositionID", "warehouse contact(s)"},
                {"tblShippingCompanyContact", "ContactPositionID", "shipping company contact(s)"},
                {"tblCourierContact", "ContactPositionID", "courier contact(s)"},
                {"tblPalletServiceCompanyContact", "ContactPositionID", "pallet service company contact(s)"},
                {"tblParameters", "BuyerContactPositionID", "parameter(s)"},
                {"tblParameters", "CustomerSalesOrderContactPositionID", "parameter(s)"},
                {"tblParameters", "ReserveAccountReportContactPositionID", "parameter(s)"},
                {"tblParameters", "WarehouseTransferOrderContactPositionID", "parameter(s)"}});
    }
}
