package com.welrira.axiom;

import javax.swing.JFrame;

/**
 * Title:		WarehouseSubsidiary
 * Description:	The subsidiary warehouses of a warehouse (tblWarehouseSubsidiary), whose stock the
 *				stock search and stock choice include with the warehouse's own.
 */
class WarehouseSubsidiary extends DetailTable {

    WarehouseSubsidiary(Object parent, JFrame parentFrame) {

        super(parent, parentFrame, "tblWarehouseSubsidiary", "WarehouseID");
        LookupTable.Column warehouse = addColumn("Subsidiary Warehouse", "SubsidiaryWarehouseID", LookupTable.LIST, 300);
        warehouse.listQuery = " select ID, Name from tblWarehouse order by Name";
        warehouse.mandatory = true;
        setupPanel(100);

    }
}
