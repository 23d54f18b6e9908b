package com.welrira.axiom;

/**
 * Title:		ProductCategory
 * Description:	Setup > Products & Stock > Product categories: the names of tblProductCategory (see
 *				LookupTable). A category given to a product is not deleted.
 */
class ProductCategory extends LookupTable {

    ProductCategory() {
        super("tblProductCategory", "Product category", "Product Category", new String[][] {
                {"tblProduct", "ProductCategoryID", "product(s)"}});
    }
}
