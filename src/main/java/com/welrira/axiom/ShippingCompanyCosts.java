package com.welrira.axiom;

import javax.swing.JFrame;

/**
 * Title:		ShippingCompanyCosts
 * Description:	The costs of a shipping company (tblShippingCompanyCost): per supplier, warehouse and
 *				container type the cost of a shipment. A purchase order takes its transport cost from
 *				here; the stored ContainerType is the index in containerTypes (0 none), and a pallet
 *				(4) is costed per pallet.
 */
class ShippingCompanyCosts extends DetailTable {

    static final String[] containerTypes = {"", "20ft", "40ft", "40ft HC", "Pallet"};

    ShippingCompanyCosts(Object parent, JFrame parentFrame) {

        super(parent, parentFrame, "tblShippingCompanyCost", "ShippingCompanyID");
        addColumn("Supplier", "SupplierID", LookupTable.LIST, 200).listQuery = " select ID, Name from tblSupplier order by Name";
        addColumn("Warehouse", "WarehouseID", LookupTable.LIST, 200).listQuery = " select ID, Name from tblWarehouse order by Name";
        LookupTable.Column containerType = addColumn("Container", "ContainerType", LookupTable.LIST, 80);
        containerType.setList(containerTypes);
        containerType.mandatory = true;
        addColumn("Cost", "ShippingCost", LookupTable.AMOUNT, 100);
        setupPanel(100);

    }
}
