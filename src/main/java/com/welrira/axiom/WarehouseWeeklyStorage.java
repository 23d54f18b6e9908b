package com.welrira.axiom;

import javax.swing.JFrame;

/**
 * Title:		WarehouseWeeklyStorage
 * Description:	The weekly storage costs (rent) of a warehouse (tblWarehouseWeeklyStorage), in the
 *				same form as its RH&D costs; Params.getStorageCost reads them for the reserve account
 *				rent.
 */
class WarehouseWeeklyStorage extends WarehouseRHD {

    WarehouseWeeklyStorage(Object parent, JFrame parentFrame) {
        super(parent, parentFrame, "tblWarehouseWeeklyStorage", Params.weeklyStorageCostAmountFormat);
    }
}
