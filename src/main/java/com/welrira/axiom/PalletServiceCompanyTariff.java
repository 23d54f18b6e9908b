package com.welrira.axiom;

import javax.swing.JFrame;

/**
 * Title:		PalletServiceCompanyTariff
 * Description:	The tariff of a pallet service company (tblPalletServiceCompanyTariff): per zone the
 *				charge for a quarter, half and full pallet. A customer's pallet service zone is one
 *				of these zones, and a sales order's pallet service charge comes from its row.
 */
class PalletServiceCompanyTariff extends DetailTable {

    PalletServiceCompanyTariff(Object parent, JFrame parentFrame) {

        super(parent, parentFrame, "tblPalletServiceCompanyTariff", "PalletServiceCompanyID");
        orderBy = "Zone";
        addColumn("Zone", "Zone", LookupTable.TEXT, 150).mandatory = true;
        addColumn("Quarter Pallet", "QuarterPalletCharge", LookupTable.AMOUNT, 100);
        addColumn("Half Pallet", "HalfPalletCharge", LookupTable.AMOUNT, 100);
        addColumn("Full Pallet", "FullPalletCharge", LookupTable.AMOUNT, 100);
        setupPanel(100);

    }
}
