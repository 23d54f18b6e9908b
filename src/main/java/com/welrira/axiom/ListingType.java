package com.welrira.axiom;

/**
 * Title:		ListingType
 * Description:	Setup > Products & Stock > Listing types: the names of tblListingType (see
 *				LookupTable). A type given to a product a customer stocks is not deleted.
 */
class ListingType extends LookupTable {

    ListingType() {
        super("tblListingType", "Listing type", "Listing Type", new String[][] {
                {"tblCustomerProductStocked", "ListingTypeID", "customer product(s) stocked"}});
    }
}
