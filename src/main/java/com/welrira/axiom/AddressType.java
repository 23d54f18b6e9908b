/*
 * Sets up the address type lookup table on tblAddressType by passing its table name, two display
 * captions and a list of places that refer to a type. Each entry names a table, the column in it
 * holding an address type ID, and the wording for those rows; tblParameters appears seven times,
 * once for each of its address type columns.
 */
package com.welrira.axiom;

/**
 * Title:		AddressType
 * Description:	Setup > General > Address types: the names of tblAddressType (see LookupTable). A type
 *				given to an address or chosen in the parameters is not deleted.
 */
class AddressType extends LookupTable {

    AddressType() {
        // Seventeen entries in all; a new table or column that stores an address type ID needs its
        // own entry here.
        super("tblAddressType", "Address type", "Address Type", new String[][] {
                {"tblCustomer", "AddressTypeID", "customer(s)"},
                {"tblCustomerAddress", "AddressTypeID", "customer address(es)"},
                {"tblSupplier", "AddressTypeID", "supplier(s)"},
                {"tblSupplierAddress", "AddressTypeID", "supplier address(es)"},
                {"tblWarehouse", "AddressTypeID", "warehouse(s)"},
                {"tblWarehouseAddress", "AddressTypeID", "warehouse address(es)"},
                {"tblShippingCompany", "AddressTypeID", "shipping company(ies)"},
                {"tblShippingCompanyAddress", "AddressTypeID", "shipping company address(es)"},
                {"tblCourierAddress", "AddressTypeID", "courier address(es)"},
                {"tblPalletServiceCompanyAddress", "AddressTypeID", "pallet service company address(es)"},
                {"tblParameters", "CustomerSalesOrderAddressTypeID", "parameter(s)"},
                {"tblParameters", "ReserveAddressTypeID", "parameter(s)"},
                {"tblParameters", "ShippingCoPurchaseOrderAddressTypeID", "parameter(s)"},
                {"tblParameters", "SupplierPurchaseOrderAddressTypeID", "parameter(s)"},
                {"tblParameters", "WarehousePurchaseOrderAddressTypeID", "parameter(s)"},
                {"tblParameters", "WarehouseSalesOrderAddressTypeID", "parameter(s)"},
                {"tblParameters", "WarehouseTransferOrderAddressTypeID", "parameter(s)"}});
    }
}
