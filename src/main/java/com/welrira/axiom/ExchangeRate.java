package com.welrira.axiom;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Title:		ExchangeRate
 * Description:	Setup > General > Exchange rates: each currency's rate from its effective date
 *				(tblExchangeRate; see LookupTable). The orders read the latest rate effective on their
 *				date. The rows shown may be limited to one currency.
 */
class ExchangeRate extends LookupTable {

    private Column currency;
    private JComboBox<String> currencyFilter;
    private boolean clearing = false;

    ExchangeRate() {
        super("tblExchangeRate", "Exchange rate", null);
        currency = addColumn("Currency", "CurrencyID", LIST, 90);
        currency.listQuery = " select ID, Code from tblCurrency order by Code";
        currency.mandatory = true;
        addColumn("Effective Date", "EffectiveDate", DATE, 100).mandatory = true;
        addColumn("Exchange Rate", "ExchangeRate", AMOUNT, 100).mandatory = true;
        columns.lastElement().format = Params.exchangeRateFormat;

        // The filter offers the same currencies as the column, the blank choice showing them all.
        currencyFilter = new JComboBox<String>(currency.names);
        currencyFilter.setPreferredSize(new Dimension(90, 20));
        currencyFilter.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                if (ie.getStateChange() == ItemEvent.SELECTED && !clearing) {
                    find();
                }
            }
        });
        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        filterPanel.add(new JLabel("Currency"));
        filterPanel.add(currencyFilter);
        setupScreen(filterPanel, null);
    }

    String getFilter(Vector<Object> parameters) {
        int index = currencyFilter.getSelectedIndex();
        if (index < 1) {
            return null;
        }
        parameters.addElement(currency.values.elementAt(index));
        return "CurrencyID = ?";
    }

    public void clearFilter() {
        clearing = true;
        if (currencyFilter.getItemCount() > 0) {
            currencyFilter.setSelectedIndex(0);
        }
        clearing = false;
        find();
    }
}
