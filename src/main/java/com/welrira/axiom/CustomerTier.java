package com.welrira.axiom;

/**
 * Title:		CustomerTier
 * Description:	Setup > General > Customer tiers: the names of tblCustomerTier (see LookupTable). A
 *				tier given to a customer is not deleted.
 */
class CustomerTier extends LookupTable {

    CustomerTier() {
        super("tblCustomerTier", "Customer tier", "Customer Tier", new String[][] {
                {"tblCustomer", "CustomerTierID", "customer(s)"}});
    }
}
