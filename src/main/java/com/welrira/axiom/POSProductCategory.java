package com.welrira.axiom;

/**
 * Title:		POSProductCategory
 * Description:	Setup > Products & Stock > POS product categories: the names of tblPOSProductCategory
 *				(see LookupTable). A category given to a POS product is not deleted.
 */
class POSProductCategory extends LookupTable {

    POSProductCategory() {
        super("tblPOSProductCategory", "POS product category", "POS Product Category", new String[][] {
                {"tblPOSProduct", "POSProductCategoryID", "POS product(s)"}});
    }
}
