package com.welrira.axiom;

/**
 * Title:		Couriers
 * Description:	Couriers screen: the couriers found through CourierSearchDetails, opened and added
 *				through TransportCompanyDetails and deleted.
 */
class Couriers extends CompanyList {

    private CourierSearchDetails courierSearchDetails;

    Couriers() {
        super("tblCourier", "Couriers");
    }

    void showSearch() {
        if (courierSearchDetails == null) {
            courierSearchDetails = new CourierSearchDetails(this);
        }
        courierSearchDetails.show();
    }

    /**
     * Called by CourierSearchDetails with the where clause of the search (null: all).
     */
    public void courierSearch(String whereClause) {
        companySearch(whereClause);
    }

    CompanyDetails newDetails() {
        return new TransportCompanyDetails(this, TransportCompany.COURIER, "Courier Details");
    }

    void deleteCompany(long courierID) throws Exception {
        TransportCompany.deleteTransportCompany(TransportCompany.COURIER, courierID);
    }
}
