/*
 * Holds the identifying fields of one supplier and one product together with a Vector of
 * MonthTotal entries, and lets callers overwrite, accumulate, read and sum sales per month. The
 * date-range constructor seeds the list with one zero entry per calendar month in the range, in
 * ascending order. setMonthlyTotal and addMonthlyTotal only change entries that are already
 * present, so amounts for months outside the seeded list are dropped. getMonthlyTotal and getTotal
 * read that same list, which callers can also reach directly through the Vector constructor,
 * setMonthlyTotals and getMonthlyTotals.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateField;

import java.util.Calendar;
import java.util.Vector;

/**
 * Sales totals for one supplier and product, held as one MonthTotal per month. Months are
 * Calendar.MONTH values, so January is 0, and callers must use the same numbering to match
 * entries.
 */
class SupplierSalesMonthlyTotals {
    private long         supplierID;
    private String       supplierName;
    /**
     * Only stored and returned by this class; nothing here reads it when building or summing the
     * monthly totals.
     */
    private boolean      excludeCurrentMonthFromSalesReport;
    private long         productID;
    private String       productCode;
    private String       productDescription;
    private long         productCategoryID;
    private String       productCategory;
    /**
     * Starts as an empty Vector, so objects from the no-argument and eight-argument constructors
     * have no months until a list is supplied, and the set and add methods on them do nothing.
     */
    private Vector<MonthTotal> monthlyTotals = new Vector<MonthTotal>();

    //*******************************************************************************

    SupplierSalesMonthlyTotals() {
    }

    //*******************************************************************************

    SupplierSalesMonthlyTotals(long supplierID, String supplierName, boolean excludeCurrentMonthFromSalesReport, long productID, String productCode, String productDescription, long productCategoryID, String productCategory) {
	this.supplierID = supplierID;
	this.supplierName = supplierName;
	this.excludeCurrentMonthFromSalesReport = excludeCurrentMonthFromSalesReport;
	this.productID = productID;
	this.productCode = productCode;
	this.productDescription = productDescription;
	this.productCategoryID = productCategoryID;
	this.productCategory = productCategory;
    }

    //*******************************************************************************

    SupplierSalesMonthlyTotals(long supplierID, String supplierName, boolean excludeCurrentMonthFromSalesReport, long productID, String productCode, String productDescription, long productCategoryID, String productCategory, Vector<MonthTotal> monthlyTotals) {
	this.supplierID = supplierID;
	this.supplierName = supplierName;
	this.excludeCurrentMonthFromSalesReport = excludeCurrentMonthFromSalesReport;
	this.productID = productID;
	this.productCode = productCode;
	this.productDescription = productDescription;
	this.productCategoryID = productCategoryID;
	this.productCategory = productCategory;
	// Keeps the given Vector itself, so the caller and this object share one list.
	this.monthlyTotals = monthlyTotals;
    }

    //*******************************************************************************

    SupplierSalesMonthlyTotals(long supplierID, String supplierName, boolean excludeCurrentMonthFromSalesReport, long productID, String productCode, String productDescription, long productCategoryID, String productCategory, LightDateField fromDate, LightDateField toDate) {
	this.supplierID = supplierID;
	this.supplierName = supplierName;
	this.excludeCurrentMonthFromSalesReport = excludeCurrentMonthFromSalesReport;
	this.productID = productID;
	this.productCode = productCode;
	this.productDescription = productDescription;
	this.productCategoryID = productCategoryID;
	this.productCategory = productCategory;

	// Starts at the current time in the default time zone, then has its day, month, year and time
	// of day overwritten, so it ends as midnight at the start of fromDate's day.
	Calendar dt = Calendar.getInstance();
	// Only the date is taken from fromDate. The remaining fields come from Calendar.getInstance()
	// and are then reset below.
	dt.set(Calendar.DAY_OF_MONTH, fromDate.getDate().get(Calendar.DAY_OF_MONTH));
	dt.set(Calendar.MONTH, fromDate.getDate().get(Calendar.MONTH));
	dt.set(Calendar.YEAR, fromDate.getDate().get(Calendar.YEAR));
	dt.set(Calendar.HOUR_OF_DAY, 0);
	dt.set(Calendar.MINUTE, 0);
	dt.set(Calendar.SECOND, 0);
	dt.set(Calendar.MILLISECOND, 0);

	// -1 means no day has been visited yet, since Calendar.MONTH values run from 0 to 11.
	int currentMonth = -1;
	int currentYear = -1;

	// Adds an empty total for each month between the two dates
	while (dt.before(toDate.getDate())) {
	    // The -1 checks keep the first day from emitting an entry before any month has been seen.
	    if (((dt.get(Calendar.MONTH) != currentMonth) && (currentMonth != -1)) || ((dt.get(Calendar.YEAR) != currentYear) && (currentYear != -1))) {
		// The entry appended is for the month just left, not the one dt has moved into, so entries
		// come out in the order the months were walked, oldest first.
		monthlyTotals.addElement(new MonthTotal(currentMonth, currentYear, 0));
	    }

	    // Recorded after the check so that the next day is compared against the month and year of
	    // the day just visited.
	    currentMonth = dt.get(Calendar.MONTH);
	    currentYear = dt.get(Calendar.YEAR);
	    // Steps one day at a time, so a change of month is noticed on the first day of the new
	    // month. For example, from day 30 of month 0 to midnight on day 2 of month 1: days 30 and
	    // 31 set month 0, day 1 of month 1 appends month 0, and the loop stops at day 2 because it
	    // is not before toDate.
	    dt.add(Calendar.DAY_OF_MONTH, 1);
	}

	// The month holding the last visited day is never appended inside the loop, so it is added
	// here; in the example above this adds month 1, giving two entries. If fromDate is not before
	// toDate the loop never runs, both values stay -1 and the list is left empty.
	if ((currentMonth != -1) && (currentYear != -1)) {
	    monthlyTotals.addElement(new MonthTotal(currentMonth, currentYear, 0));
	}
    }

    //*******************************************************************************

    public void setSupplierID(long supplierID) {
	this.supplierID = supplierID;
    }

    //*******************************************************************************

    public long getSupplierID() {
	return supplierID;
    }

    //*******************************************************************************

    public void setSupplierName(String supplierName) {
	this.supplierName = supplierName;
    }

    //*******************************************************************************

    public String getSupplierName() {
	return supplierName;
    }

    //*******************************************************************************

    public void setExcludeCurrentMonthFromSalesReport(boolean excludeCurrentMonthFromSalesReport) {
	this.excludeCurrentMonthFromSalesReport = excludeCurrentMonthFromSalesReport;
    }

    //*******************************************************************************

    public boolean getExcludeCurrentMonthFromSalesReport() {
	return excludeCurrentMonthFromSalesReport;
    }

    //*******************************************************************************

    public void setProductID(long productID) {
	this.productID = productID;
    }

    //*******************************************************************************

    public long getProductID() {
	return productID;
    }

    //*******************************************************************************

    public void setProductCode(String productCode) {
	this.productCode = productCode;
    }

    //*******************************************************************************

    public String getProductCode() {
	return productCode;
    }

    //*******************************************************************************

    public void setProductDescription(String productDescription) {
	this.productDescription = productDescription;
    }

    //*******************************************************************************

    public String getProductDescription() {
	return productDescription;
    }

    //*******************************************************************************

    public void setProductCategoryID(long productCategoryID) {
	this.productCategoryID = productCategoryID;
    }

    //*******************************************************************************

    public long getProductCategoryID() {
	return productCategoryID;
    }

    //*******************************************************************************

    public void setProductCategory(String productCategory) {
	this.productCategory = productCategory;
    }

    //*******************************************************************************

    public String getProductCategory() {
	return productCategory;
    }

    //*******************************************************************************

    public void setMonthlyTotals(Vector<MonthTotal> monthlyTotals) {
	// Replaces the list reference itself. A null list makes later calls to setMonthlyTotal,
	// addMonthlyTotal, getMonthlyTotal and getTotal throw NullPointerException when they call
	// size().
	this.monthlyTotals = monthlyTotals;
    }

    //*******************************************************************************

    public Vector<MonthTotal> getMonthlyTotals() {
	return monthlyTotals;
    }

    //*******************************************************************************

    public void setMonthlyTotal(int month, int year, float total) {
	MonthTotal tot;
	// Updates only the first matching month. A month/year that is not in the list is ignored
	// without error.
	for ( int i=0; i < monthlyTotals.size(); i++ ) {
	    tot = monthlyTotals.elementAt(i);

	    // Both month and year must match, so the same month in two different years is held, and
	    // must be looked up, as separate entries.
	    if ((tot.getMonth() == month) && (tot.getYear() == year)) {
		tot.setTotal(total);
	  	break;
	    }
	}
    }

    //*******************************************************************************

    public void addMonthlyTotal(int month, int year, float total) {
	MonthTotal tot;
	for ( int i=0; i < monthlyTotals.size(); i++ ) {
	    tot = monthlyTotals.elementAt(i);

	    if ((tot.getMonth() == month) && (tot.getYear() == year)) {
		// Accumulates onto the existing total. As with setMonthlyTotal, an unknown month is
		// ignored.
		tot.setTotal(tot.getTotal() + total);
	  	// Stopping at the first match means that if the list holds the same month and year twice,
	  	// only the earlier entry receives the amount.
	  	break;
	    }
	}
    }

    //*******************************************************************************

    public float getMonthlyTotal(int month, int year) {
	// Returns 0 both for a month with no sales and for a month that is not in the list.
	float total = 0;
	MonthTotal tot;

	for ( int i=0; i < monthlyTotals.size(); i++ ) {
	    tot = monthlyTotals.elementAt(i);

	    // A linear scan of the whole list, with the same first-match rule as the set and add
	    // methods.
	    if ((tot.getMonth() == month) && (tot.getYear() == year)) {
	        total = tot.getTotal();
	  	break;
	    }
	}

        return total;
    }

    //*******************************************************************************

    public float getTotal() {
	float total = 0;
        MonthTotal tot;

	// Sum of all months as a float. An empty list gives 0.
	for ( int i=0; i < monthlyTotals.size(); i++ ) {
	    tot = monthlyTotals.elementAt(i);
            // Sums in float, so rounding errors can build up. For example, adding 0.1 ten times
            // need not give exactly 1.0.
            total += tot.getTotal();
        }

        return total;
    }
}
