package com.welrira.axiom;

/**
 * Title:		PalletServiceCompanies
 * Description:	Pallet service companies screen: the companies found through PalletServiceCompany-
 *				SearchDetails, opened and added through TransportCompanyDetails (with their tariff)
 *				and deleted.
 */
class PalletServiceCompanies extends CompanyList {

    private PalletServiceCompanySearchDetails palletServiceCompanySearchDetails;

    PalletServiceCompanies() {
        super("tblPalletServiceCompany", "Pallet service companies");
    }

    void showSearch() {
        if (palletServiceCompanySearchDetails == null) {
            palletServiceCompanySearchDetails = new PalletServiceCompanySearchDetails(this);
        }
        palletServiceCompanySearchDetails.show();
    }

    /**
     * Called by PalletServiceCompanySearchDetails with the where clause of the search (null: all).
     */
    public void palletServiceCompanySearch(String whereClause) {
        companySearch(whereClause);
    }

    CompanyDetails newDetails() {
        return new TransportCompanyDetails(this, TransportCompany.PALLET_SERVICE_COMPANY, "Pallet Service Company Details");
    }

    void deleteCompany(long palletServiceCompanyID) throws Exception {
        TransportCompany.deleteTransportCompany(TransportCompany.PALLET_SERVICE_COMPANY, palletServiceCompanyID);
    }
}
