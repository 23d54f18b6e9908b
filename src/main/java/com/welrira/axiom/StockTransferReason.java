package com.welrira.axiom;

import com.welrira.textfields.TextField;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Title:		StockTransferReason
 * Description:	Setup > Products & Stock > Stock transfer reasons: tblStockTransferReason's names and
 *				whether a transfer for the reason turns the stock into a new product (see LookupTable).
 *				Find shows the reasons whose name holds the text of the filter. A reason given to a
 *				transfer order item is not deleted.
 */
class StockTransferReason extends LookupTable {

    private TextField nameFilter = new TextField(20);

    StockTransferReason() {
        super("tblStockTransferReason", "Stock transfer reason", new String[][] {
                {"tblTransferOrderItem", "TransferReasonID", "transfer order item(s)"}});
        addColumn("Stock Transfer Reason", "Name", TEXT, 250).mandatory = true;
        addColumn("New Product", "NewProduct", FLAG, 90);

        nameFilter.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                find();
            }
        });
        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        filterPanel.add(new JLabel("Reason"));
        filterPanel.add(nameFilter);
        setupScreen(filterPanel, null);
    }

    String getFilter(Vector<Object> parameters) {
        if (nameFilter.getText().trim().equals("")) {
            return null;
        }
        parameters.addElement("%" + nameFilter.getText().trim().toUpperCase() + "%");
        return "upper(Name) like ?";
    }

    public void clear() {
        nameFilter.setText("");
        clearRows();
    }

    public void clearFilter() {
        nameFilter.setText("");
        find();
    }
}
