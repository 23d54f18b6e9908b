package com.welrira.axiom;

/**
 * Title:		Warehouses
 * Description:	Warehouses screen: the warehouses found through WarehouseSearchDetails, opened and
 *				added through WarehouseDetails (the Warehouse panel) and deleted with
 *				Warehouse.deleteWarehouse, which refuses while stock or orders use the warehouse.
 */
class Warehouses extends CompanyList {

    private WarehouseSearchDetails warehouseSearchDetails;

    Warehouses() {
        super("tblWarehouse", "Warehouses");
    }

    void showSearch() {
        if (warehouseSearchDetails == null) {
            warehouseSearchDetails = new WarehouseSearchDetails(this);
        }
        warehouseSearchDetails.show();
    }

    /**
     * Called by WarehouseSearchDetails with the where clause of the search (null: all).
     */
    public void warehouseSearch(String whereClause) {
        companySearch(whereClause);
    }

    CompanyDetails newDetails() {
        return new WarehouseDetails(this);
    }

    void deleteCompany(long warehouseID) throws Exception {
        Warehouse.deleteWarehouse(warehouseID);
    }
}
