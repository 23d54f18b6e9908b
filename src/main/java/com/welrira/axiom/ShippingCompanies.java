package com.welrira.axiom;

/**
 * Title:		ShippingCompanies
 * Description:	Shipping companies screen: the companies found through ShippingCompanySearchDetails,
 *				opened and added through TransportCompanyDetails (with their container costs) and
 *				deleted unless purchase orders use them.
 */
class ShippingCompanies extends CompanyList {

    private ShippingCompanySearchDetails shippingCompanySearchDetails;

    ShippingCompanies() {
        super("tblShippingCompany", "Shipping companies");
    }

    void showSearch() {
        if (shippingCompanySearchDetails == null) {
            shippingCompanySearchDetails = new ShippingCompanySearchDetails(this);
        }
        shippingCompanySearchDetails.show();
    }

    /**
     * Called by ShippingCompanySearchDetails with the where clause of the search (null: all).
     */
    public void shippingCompanySearch(String whereClause) {
        companySearch(whereClause);
    }

    CompanyDetails newDetails() {
        return new TransportCompanyDetails(this, TransportCompany.SHIPPING_COMPANY, "Shipping Company Details");
    }

    void deleteCompany(long shippingCompanyID) throws Exception {
        TransportCompany.deleteTransportCompany(TransportCompany.SHIPPING_COMPANY, shippingCompanyID);
    }
}
