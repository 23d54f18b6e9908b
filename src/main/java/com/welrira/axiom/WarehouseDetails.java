package com.welrira.axiom;

import javax.swing.JPanel;

/**
 * Title:		WarehouseDetails
 * Description:	Dialog that adds or edits one warehouse: the Warehouse panel (with navigation) in a
 *				CompanyDetails dialog that commits on Ok and reports to the Warehouses list.
 */
class WarehouseDetails extends CompanyDetails {

    private Warehouse warehouseDetails;

    WarehouseDetails(Object parent) {
        super(parent, "Warehouse Details");
    }

    JPanel createPanel() {
        warehouseDetails = new Warehouse(this, dialog, true);
        return warehouseDetails;
    }

    void initPanel() {
        warehouseDetails.init();
    }

    void clearPanel() {
        warehouseDetails.clear();
    }

    void addPanel() {
        warehouseDetails.add();
    }

    void findPanel(long warehouseID, boolean enablePrevious, boolean enableNext) throws Exception {
        warehouseDetails.find(warehouseID, enablePrevious, enableNext);
    }

    boolean panelModified() {
        return warehouseDetails.modified();
    }

    long savePanel() throws Exception {
        return warehouseDetails.save();
    }

    String getCompanyName() {
        return warehouseDetails.getWarehouseName();
    }

    Address getAddress() {
        return warehouseDetails.getAddress();
    }

    String getPhoneNumber() {
        return warehouseDetails.getPhoneNumber();
    }

    String getFaxNumber() {
        return warehouseDetails.getFaxNumber();
    }

    String getEmailAddress() {
        return warehouseDetails.getEmailAddress();
    }
}
