package com.welrira.axiom;

import javax.swing.JPanel;

/**
 * Title:		TransportCompanyDetails
 * Description:	Dialog that adds or edits one shipping company, pallet service company or courier:
 *				the TransportCompany panel of that kind in a CompanyDetails dialog that commits on Ok
 *				and reports to the list screen.
 */
class TransportCompanyDetails extends CompanyDetails {

    private int kind;
    private TransportCompany transportCompanyDetails;

    TransportCompanyDetails(Object parent, int kind, String title) {
        super(parent, title);
        this.kind = kind;
    }

    JPanel createPanel() {
        transportCompanyDetails = new TransportCompany(this, dialog, true, kind);
        return transportCompanyDetails;
    }

    void initPanel() {
        transportCompanyDetails.init();
    }

    void clearPanel() {
        transportCompanyDetails.clear();
    }

    void addPanel() {
        transportCompanyDetails.add();
    }

    void findPanel(long companyID, boolean enablePrevious, boolean enableNext) throws Exception {
        transportCompanyDetails.find(companyID, enablePrevious, enableNext);
    }

    boolean panelModified() {
        return transportCompanyDetails.modified();
    }

    long savePanel() throws Exception {
        return transportCompanyDetails.save();
    }

    String getCompanyName() {
        return transportCompanyDetails.getCompanyName();
    }

    Address getAddress() {
        return transportCompanyDetails.getAddress();
    }

    String getPhoneNumber() {
        return transportCompanyDetails.getPhoneNumber();
    }

    String getFaxNumber() {
        return transportCompanyDetails.getFaxNumber();
    }

    String getEmailAddress() {
        return transportCompanyDetails.getEmailAddress();
    }
}
