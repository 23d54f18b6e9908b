package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class TransportTest {

    @BeforeClass
    public static void openDatabase() throws Exception {
        WarehousesTest.openDatabase();
    }

    @After
    public void closeWindows() throws Exception {
        new WarehousesTest().closeWindows();
    }

    /**
     * Transport > Shipping companies: a company added with its address and a cost for a 40ft
     * container from a supplier to a warehouse is saved and listed; Find lists it by its postcode, and
     * the list shows the name saved from the details dialog.
     * The cost row holds what a purchase order looks up: supplier, warehouse, container type index
     * and cost.
     */
    @Test(timeout = 120000)
    public void shippingCompanySavedWithContainerCostAndFound() throws Exception {
        DatabaseManager.executeUpdate("db_statement", "insert into tblSupplier (ID, Name) values (9911, 'Cask Supplier')");
        DatabaseManager.executeUpdate("db_statement", "insert into tblWarehouse (ID, Name) values (9912, 'Quay Store')");
        DatabaseManager.commit("db");

        ShippingCompanies shippingCompanies = new ShippingCompanies();
        shippingCompanies.init();
        TransportCompanyDetails details = new TransportCompanyDetails(shippingCompanies, TransportCompany.SHIPPING_COMPANY,
                "Shipping Company Details");
        SwingUtilities.invokeAndWait(() -> {
            try {
                details.add();
                TransportCompany company = (TransportCompany) WarehousesTest.field(details, "transportCompanyDetails");
                ((JTextField) WarehousesTest.field(company, "companyName")).setText("Channel Freight");
                ((AddressDetails) WarehousesTest.field(company, "address"))
                        .setAddress(new Address("9 Pier Road", null, null, "Shipton", null, "SC1 9PR", null));
                ShippingCompanyCosts costs = (ShippingCompanyCosts) WarehousesTest.field(company, "charges");
                costs.add();
                costs.model.setValueAt("Cask Supplier", 0, 0);
                costs.model.setValueAt("Quay Store", 0, 1);
                costs.model.setValueAt("40ft", 0, 2);
                costs.model.setValueAt("1,250.00", 0, 3);
                details.actionSave();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        assertEquals(1, WarehousesTest.rows(shippingCompanies).getRowCount());
        long shippingCompanyID = WarehousesTest.rows(shippingCompanies).getKeyValueAt(0).longValue();
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement",
                "select SupplierID, WarehouseID, ContainerType, ShippingCost from tblShippingCompanyCost where ShippingCompanyID = "
                + shippingCompanyID);
        assertTrue(resultSet.next());
        assertEquals(9911, resultSet.getInt(1));
        assertEquals(9912, resultSet.getInt(2));
        assertEquals("40ft", ShippingCompanyCosts.containerTypes[resultSet.getInt(3)]);
        assertEquals(1250.0, resultSet.getDouble(4), 0.001);
        resultSet.close();

        shippingCompanies.clear();
        SwingUtilities.invokeAndWait(() -> {
            try {
                ShippingCompanySearchDetails search = new ShippingCompanySearchDetails(shippingCompanies);
                ShippingCompanySearch criteria = (ShippingCompanySearch) WarehousesTest.field(search, "shippingCompanySearchDetails");
                ((JTextField) WarehousesTest.field(criteria, "shippingCompanyPostcode")).setText("SC1 9PR");
                search.shippingCompanySearch();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        assertEquals(1, WarehousesTest.rows(shippingCompanies).getRowCount());
        assertEquals(shippingCompanyID, WarehousesTest.rows(shippingCompanies).getKeyValueAt(0).longValue());

        // Edit: the row opened by a double click shows the saved name, not the one in its editor
        SwingUtilities.invokeAndWait(() -> {
            try {
                JTable table = (JTable) WarehousesTest.field(shippingCompanies, "companyListTable");
                table.editCellAt(0, 0);
                shippingCompanies.companySaved(0, shippingCompanyID, "Channel Freight Ltd", "", "");
                if (table.isEditing()) {
                    table.getCellEditor().stopCellEditing();
                }
                assertEquals("Channel Freight Ltd", table.getValueAt(0, 0));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
    }
}
