package com.welrira.axiom;

import com.welrira.textfields.LightDateField;

import java.util.Calendar;
import java.util.Vector;

/**
 * Sales totals for one customer and product, held as one MonthTotal per month from the from date
 * to the to date, both months included. Months are Calendar.MONTH values, so January is 0, and
 * callers must use the same numbering to match entries. The group is the product category in the
 * customer sales by month report and the brand in the year on year report.
 */
class CustomerSalesMonthlyTotals {
    private long         customerID;
    private String       customerName;
    private long         productID;
    private String       productDescription;
    private long         productCategoryID;
    private String       productCategory;
    private Vector<MonthTotal> monthlyTotals = new Vector<MonthTotal>();

    //*******************************************************************************

    CustomerSalesMonthlyTotals(long customerID, String customerName, long productID, String productDescription, long productCategoryID, String productCategory, LightDateField fromDate, LightDateField toDate) {
	this.customerID = customerID;
	this.customerName = customerName;
	this.productID = productID;
	this.productDescription = productDescription;
	this.productCategoryID = productCategoryID;
	this.productCategory = productCategory;

	// One empty total per month, stepping by month from the from date's month to the to date's
	// month, as the report's column titles do.
	Calendar dt = Calendar.getInstance();
	dt.clear();
	dt.set(fromDate.getDate().get(Calendar.YEAR), fromDate.getDate().get(Calendar.MONTH), 1);
	Calendar end = Calendar.getInstance();
	end.clear();
	end.set(toDate.getDate().get(Calendar.YEAR), toDate.getDate().get(Calendar.MONTH), 1);

	while (!dt.after(end)) {
	    monthlyTotals.addElement(new MonthTotal(dt.get(Calendar.MONTH), dt.get(Calendar.YEAR), 0));
	    dt.add(Calendar.MONTH, 1);
	}
    }

    //*******************************************************************************

    public long getCustomerID() {
	return customerID;
    }

    //*******************************************************************************

    public String getCustomerName() {
	return customerName;
    }

    //*******************************************************************************

    public long getProductID() {
	return productID;
    }

    //*******************************************************************************

    public String getProductDescription() {
	return productDescription;
    }

    //*******************************************************************************

    public long getProductCategoryID() {
	return productCategoryID;
    }

    //*******************************************************************************

    public String getProductCategory() {
	return productCategory;
    }

    //*******************************************************************************

    public Vector<MonthTotal> getMonthlyTotals() {
	return monthlyTotals;
    }

    //*******************************************************************************

    public void setMonthlyTotal(int month, int year, float total) {
	// A month/year that is not in the list is ignored.
	for ( int i=0; i < monthlyTotals.size(); i++ ) {
	    MonthTotal tot = monthlyTotals.elementAt(i);

	    if ((tot.getMonth() == month) && (tot.getYear() == year)) {
		tot.setTotal(total);
		break;
	    }
	}
    }

    //*******************************************************************************

    public void addMonthlyTotal(int month, int year, float total) {
	for ( int i=0; i < monthlyTotals.size(); i++ ) {
	    MonthTotal tot = monthlyTotals.elementAt(i);

	    if ((tot.getMonth() == month) && (tot.getYear() == year)) {
		tot.setTotal(tot.getTotal() + total);
		break;
	    }
	}
    }

    //*******************************************************************************

    public float getTotal() {
	float total = 0;

	for ( int i=0; i < monthlyTotals.size(); i++ ) {
	    total += monthlyTotals.elementAt(i).getTotal();
	}

	return total;
    }
}
