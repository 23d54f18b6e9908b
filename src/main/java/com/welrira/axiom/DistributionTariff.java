/*
 * Builds a lookup screen over tblDistributionTariff with warehouse, postcode and band rate
 * columns, all mandatory, and a filter panel above the rows. Picking a warehouse in the combo or
 * pressing Enter in the postcode field runs the inherited find, which asks getFilter for the where
 * clause and its parameters. clear and clearFilter both reset the filters through resetFilter.
 * While that reset runs, the clearing flag keeps the combo's listener from starting a find of its
 * own.
 */
package com.welrira.axiom;

import com.welrira.textfields.TextField;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Title:		DistributionTariff
 * Description:	Setup > Sales Orders > Distribution tariffs: for each warehouse, the band rate that
 *				delivery to a postcode costs (tblDistributionTariff; see LookupTable). The orders take
 *				the longest tariff postcode that starts the delivery postcode. Find shows the tariffs of
 *				the filter's warehouse whose postcode starts with the filter's postcode.
 */
class DistributionTariff extends LookupTable {

    /**
     * Kept so that getFilter can map the combo's selected index to a warehouse ID through values.
     */
    private Column warehouse;
    private JComboBox<String> warehouseFilter;
    private TextField postcodeFilter = new TextField(10);
    /**
     * True only inside resetFilter, so selecting index 0 from code does not run a find.
     */
    private boolean clearing = false;

    DistributionTariff() {
        super("tblDistributionTariff", "Distribution tariff", null);
        warehouse = addColumn("Warehouse", "WarehouseID", LIST, 200);
        warehouse.listQuery = " select ID, Name from tblWarehouse order by Name";
        warehouse.mandatory = true;
        addColumn("Postcode", "Postcode", TEXT, 90).mandatory = true;
        Column bandRate = addColumn("Band Rate", "BandRateID", LIST, 90);
        // Both selected fields are the ID, so the list shows and stores the band rate ID.
        bandRate.listQuery = " select ID, ID from tblDistributionBandRate order by ID";
        bandRate.mandatory = true;

        // Built from warehouse.names, so the combo's indexes match warehouse.values; getFilter
        // treats index 0 as no warehouse.
        warehouseFilter = new JComboBox<String>(warehouse.names);
        warehouseFilter.setPreferredSize(new Dimension(200, 20));
        warehouseFilter.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                // Only SELECTED is acted on, because changing the item also fires DESELECTED for
                // the old one, and without this check find would run twice.
                if (ie.getStateChange() == ItemEvent.SELECTED && !clearing) {
                    find();
                }
            }
        });
        postcodeFilter.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                find();
            }
        });
        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        filterPanel.add(new JLabel("Warehouse"));
        filterPanel.add(warehouseFilter);
        filterPanel.add(new JLabel("  Postcode"));
        filterPanel.add(postcodeFilter);
        setupScreen(filterPanel, null);
    }

    /**
     * Adds the parameters in the order of their placeholders: for index 2 and " ab1 " it adds
     * values[2] and "AB1%" and returns "WarehouseID = ? and upper(Postcode) like ?". It returns
     * null when neither filter is set.
     */
    String getFilter(Vector<Object> parameters) {
        String filter = null;
        int index = warehouseFilter.getSelectedIndex();
        if (index > 0) {
            parameters.addElement(warehouse.values.elementAt(index));
            filter = "WarehouseID = ?";
        }
        if (!postcodeFilter.getText().trim().equals("")) {
            // Both sides are upper-cased, so the prefix match ignores case.
            parameters.addElement(postcodeFilter.getText().trim().toUpperCase() + "%");
            filter = (filter == null ? "" : filter + " and ") + "upper(Postcode) like ?";
        }
        return filter;
    }

    public void clear() {
        // Empties the rows without a query, whereas clearFilter runs find again over all tariffs.
        resetFilter();
        clearRows();
    }

    public void clearFilter() {
        resetFilter();
        find();
    }

    private void resetFilter() {
        clearing = true;
        // setSelectedIndex(0) throws on an empty combo, so it is called only when there are
        // warehouses.
        if (warehouseFilter.getItemCount() > 0) {
            warehouseFilter.setSelectedIndex(0);
        }
        clearing = false;
        postcodeFilter.setText("");
    }
}
