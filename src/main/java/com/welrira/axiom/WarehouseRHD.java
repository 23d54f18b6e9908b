package com.welrira.axiom;

import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;

import java.util.Vector;

import javax.swing.JFrame;

/**
 * Title:		WarehouseRHD
 * Description:	The RH&D costs of a warehouse (tblWarehouseRHD): per supplier (blank for every
 *				supplier, stored as 0) a cost from an effective date, per case (1) or per pallet (2).
 *				The order screens use the latest rate in force for the supplier, else the general one.
 */
class WarehouseRHD extends DetailTable {

    static final String[] costPers = {"", "Case", "Pallet"};

    WarehouseRHD(Object parent, JFrame parentFrame) {
        this(parent, parentFrame, "tblWarehouseRHD", Params.RHAndDCostAmountFormat);
    }

    WarehouseRHD(Object parent, JFrame parentFrame, String tableName, AmountFieldFormat costFormat) {

        super(parent, parentFrame, tableName, "WarehouseID");
        orderBy = "EffectiveDate desc, ID";
        addColumn("Supplier", "SupplierID", LookupTable.LIST, 220).listQuery = " select ID, Name from tblSupplier order by Name";
        addColumn("Effective Date", "EffectiveDate", LookupTable.DATE, 100).mandatory = true;
        addColumn("Cost", "Cost", LookupTable.AMOUNT, 100).format = costFormat;
        addColumn("Cost Per", "CostPer", LookupTable.LIST, 80).setList(costPers);
        setupPanel(80);

    }

    /**
     * Adds a row copied from another warehouse (the reserve account's parent warehouse).
     */
    public void add(String supplierName, LightDateField effectiveDate, LightAmountField cost, int costPerID) {

        Vector<Object> values = new Vector<Object>();
        values.addElement(supplierName == null ? "" : supplierName);
        values.addElement(effectiveDate.getDate() == null ? null : effectiveDate.getDate().getTime());
        values.addElement(cost.getText());
        values.addElement(columns.elementAt(3).getName(costPerID));
        addRow(values);

    }
}
