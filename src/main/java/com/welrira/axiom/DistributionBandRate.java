package com.welrira.axiom;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Title:		DistributionBandRate
 * Description:	Setup > Sales Orders > Distribution band rates: each band rate's minimum cost
 *				(tblDistributionBandRate) and, below it, the cost bands of the selected band rate
 *				(tblDistributionBandRateCost): the distribution cost of an order whose litres or cases
 *				lie from one value to another. A band rate that tariffs use is not deleted; its cost
 *				bands go with it.
 */
class DistributionBandRate extends LookupTable {

    static final String[] litresOrCases = {"", "Litres", "Cases"};

    private LookupTable costs = new LookupTable("tblDistributionBandRateCost", "Cost band", null);

    DistributionBandRate() {
        super("tblDistributionBandRate", "Distribution band rate", new String[][] {
                {"tblDistributionTariff", "BandRateID", "distribution tariff(s)"}});
        children = new String[][] {{"tblDistributionBandRateCost", "BandRateID"}};
        addColumn("Band Rate", "ID", KEY, 80);
        addColumn("Minimum Cost", "MinimumCost", AMOUNT, 110);

        costs.parentField = "BandRateID";
        costs.addColumn("Litres Or Cases", "LitresOrCases", LIST, 100).setList(litresOrCases);
        costs.columns.lastElement().mandatory = true;
        costs.addColumn("Value From", "ValueFrom", AMOUNT, 90).mandatory = true;
        costs.addColumn("Value To", "ValueTo", AMOUNT, 90).mandatory = true;
        costs.addColumn("Distribution Cost", "DistributionCost", AMOUNT, 110).mandatory = true;

        JButton addCost = new JButton("Add cost");
        addCost.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                addCost();
            }
        });
        JButton deleteCost = new JButton("Delete cost");
        deleteCost.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                deleteCost();
            }
        });
        JPanel costButtons = new JPanel();
        costButtons.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        costButtons.add(addCost);
        costButtons.add(deleteCost);
        costs.tableHeight = 180;
        costs.setupScreen(null, costButtons);

        // The cost bands follow the band rate selected.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    showCosts(false);
                }
            }
        });
        tableHeight = 180;
        setupScreen(null, costs);
    }

    /**
     * The ID of the one band rate selected, or null when none is, or it is not saved yet.
     */
    private Long getSelectedBandRate() {
        if (table.getSelectedRowCount() != 1) {
            return null;
        }
        return model.getKeyValueAt(table.getSelectedRow());
    }

    private void showCosts(boolean keep) {
        Long bandRateID = getSelectedBandRate();
        if (keep && bandRateID != null && bandRateID.equals(costs.parentValue)) {
            return;
        }
        costs.parentValue = bandRateID;
        if (bandRateID == null) {
            costs.clearRows();
        } else {
            // The cost bands' find takes the focus, which stays with the band rates.
            boolean focused = table.hasFocus();
            costs.find();
            if (focused) {
                table.requestFocus();
            }
        }
    }

    void addCost() {
        showCosts(true);
        if (costs.parentValue == null) {
            JOptionPane.showMessageDialog(Params.frame, "Please select a saved band rate", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        costs.add();
    }

    /**
     * Deletes the selected cost bands and commits, as Navigation does for a screen's delete.
     */
    void deleteCost() {
        int option = JOptionPane.showConfirmDialog(Params.frame, "Delete the selected cost band(s)?",
                "Delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (option != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            costs.delete();
            DatabaseManager.commit("db");
        } catch (Exception ex) {
            try {
                DatabaseManager.rollback("db");
            } catch (Exception e) {
            }
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void clear() {
        super.clear();
        costs.clearRows();
    }

    public void save() throws Exception {
        super.save();
        costs.save();
    }

    public boolean modified() {
        return super.modified() || costs.modified();
    }
}
