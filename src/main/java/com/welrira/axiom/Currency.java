package com.welrira.axiom;

/**
 * Title:		Currency
 * Description:	Setup > General > Currencies: tblCurrency's code, name and symbol (see LookupTable). A
 *				currency that suppliers, shipping companies, price lists, customers' sales orders or
 *				exchange rates use is not deleted.
 */
class Currency extends LookupTable {

    Currency() {
        super("tblCurrency", "Currency", new String[][] {
                {"tblSupplier", "CurrencyID", "supplier(s)"},
                {"tblShippingCompany", "CurrencyID", "shipping company(ies)"},
                {"tblPriceList", "CurrencyID", "price list(s)"},
                {"tblCustomer", "SalesOrderCurrencyID", "customer(s)"},
                {"tblExchangeRate", "CurrencyID", "exchange rate(s)"}});
        addColumn("Code", "Code", TEXT, 70).mandatory = true;
        addColumn("Currency", "Name", TEXT, 220).mandatory = true;
        addColumn("Symbol", "Symbol", TEXT, 70);
        setupScreen(null, null);
    }
}
