/*
 * Drives the shipping and pallet service company screens against the database that WarehousesTest
 * opens once for the class. Screens are built directly, and their private fields are reached by
 * name through WarehousesTest.field. Steps that touch Swing run inside invokeAndWait. Actions that
 * raise a confirmation run with invokeLater instead, so the test thread stays free to answer the
 * box through answer. Each test checks its outcome with SQL counts or queries once the
 * event-thread work has finished. Windows are closed after every test, so a box left open cannot
 * be mistaken for the next test's.
 */
package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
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
        // A fresh WarehousesTest instance is used only to reach its window-closing step.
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
        // The supplier and warehouse exist so the cost row's cells, which are chosen by name, can
        // resolve to ids 9911 and 9912.
        DatabaseManager.executeUpdate("db_statement", "insert into tblSupplier (ID, Name) values (9911, 'Cask Supplier')");
        DatabaseManager.executeUpdate("db_statement", "insert into tblWarehouse (ID, Name) values (9912, 'Quay Store')");
        DatabaseManager.commit("db");

        ShippingCompanies shippingCompanies = new ShippingCompanies();
        shippingCompanies.init();
        TransportCompanyDetails details = new TransportCompanyDetails(shippingCompanies, TransportCompany.SHIPPING_COMPANY,
                "Shipping Company Details");
        // All dialog work runs on the event thread; checked exceptions are rethrown unchecked so
        // invokeAndWait reports them.
        SwingUtilities.invokeAndWait(() -> {
            try {
                details.add();
                TransportCompany company = (TransportCompany) WarehousesTest.field(details, "transportCompanyDetails");
                ((JTextField) WarehousesTest.field(company, "companyName")).setText("Channel Freight");
                ((AddressDetails) WarehousesTest.field(company, "address"))
                        .setAddress(new Address("9 Pier Road", null, null, "Shipton", null, "SC1 9PR", null));
                ShippingCompanyCosts costs = (ShippingCompanyCosts) WarehousesTest.field(company, "charges");
                costs.add();
                // Cells are filled as the editor would fill them, as text. The stored row should
                // hold ids 9911 and 9912, the index of "40ft" in containerTypes, and 1250.0 parsed
                // from "1,250.00".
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
        // ContainerType is stored as an index into containerTypes, so it is mapped back to its
        // text to check it.
        assertEquals("40ft", ShippingCompanyCosts.containerTypes[resultSet.getInt(3)]);
        assertEquals(1250.0, resultSet.getDouble(4), 0.001);
        resultSet.close();

        // The list is cleared first, so the one row counted after Find can only have come from the
        // postcode search.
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
                // A cell edit is started before companySaved renames the row, then stopped, to
                // check that the editor's old value does not win.
                table.editCellAt(0, 0);
                shippingCompanies.companySaved(0, shippingCompanyID, "Channel Freight Ltd", "", "");
                // getCellEditor is only asked for while an edit is still running.
                if (table.isEditing()) {
                    table.getCellEditor().stopCellEditing();
                }
                assertEquals("Channel Freight Ltd", table.getValueAt(0, 0));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    /**
     * Transport > Pallet service companies: a tariff row deleted stays deleted through an Ok refused
     * for a row without a zone and the Ok after it; a tariff row and a contact deleted, then Cancel
     * and No to saving, stay stored.
     */
    @Test(timeout = 120000)
    public void deletesFollowOkAndCancel() throws Exception {
        PalletServiceCompanies companies = new PalletServiceCompanies();
        companies.init();
        TransportCompanyDetails details = new TransportCompanyDetails(companies, TransportCompany.PALLET_SERVICE_COMPANY,
                "Pallet Service Company Details");
        // A one-element array lets the contact panel found in one lambda be used by a later one.
        EntityContacts[] contacts = new EntityContacts[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                details.add();
                TransportCompany company = (TransportCompany) WarehousesTest.field(details, "transportCompanyDetails");
                ((JTextField) WarehousesTest.field(company, "companyName")).setText("Zone Pallets");
                PalletServiceCompanyTariff tariff = (PalletServiceCompanyTariff) WarehousesTest.field(company, "charges");
                // Each row holds the zone, two blank cells, and a charge; North and South are both
                // saved by the first actionSave.
                tariff.addRow(new Vector<Object>(Arrays.asList("North", "", "", "40.00")));
                tariff.addRow(new Vector<Object>(Arrays.asList("South", "", "", "50.00")));
                contacts[0] = (EntityContacts) WarehousesTest.field(company, "contacts");
                contacts[0].addContact("", "Pat", "Loader", "", "", "", "", "");
                details.actionSave();

                details.find(0, WarehousesTest.rows(companies).getKeyValueAt(0).longValue(), false, false);
                // Row 0 is North, so this delete removes North and leaves South as row 0.
                tariff.table.setRowSelectionInterval(0, 0);
                tariff.delete();
                tariff.add();
                try {
                    // fail throws an AssertionError, which catch (Exception) does not catch, so a
                    // save that wrongly succeeds still fails the test.
                    details.actionSave();
                    fail("saved a tariff row without a zone");
                } catch (Exception ex) {
                    assertEquals("Please enter the zone", ex.getMessage());
                }
                // Row 1 is the blank row just added; once it has a zone the save goes through,
                // leaving South and East stored.
                tariff.model.setValueAt("East", 1, 0);
                details.actionSave();

                details.find(0, WarehousesTest.rows(companies).getKeyValueAt(0).longValue(), false, false);
                tariff.table.setRowSelectionInterval(0, 0);
                // This second delete of row 0 is not saved; the Cancel and No below must leave it
                // stored.
                tariff.delete();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        String company = " where PalletServiceCompanyID = " + WarehousesTest.rows(companies).getKeyValueAt(0).longValue();
        // The contact delete asks for confirmation, so it is queued rather than awaited, and
        // answered Yes below.
        SwingUtilities.invokeLater(() -> {
            try {
                contacts[0].delete();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        answer(JOptionPane.YES_OPTION);
        SwingUtilities.invokeLater(() -> {
            try {
                ((JButton) WarehousesTest.field(details, "cancel")).doClick();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // Cancel asks whether to save; answering No must discard both unsaved deletes.
        answer(JOptionPane.NO_OPTION);
        // An empty invokeAndWait returns only after the queued Cancel has finished, so the counts
        // below see its outcome.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(0, WarehousesTest.count("select count(*) from tblPalletServiceCompanyTariff" + company + " and Zone = 'North'"));
        // Two rows remain (South and East): North stays deleted, while the unsaved deletes were
        // discarded.
        assertEquals(2, WarehousesTest.count("select count(*) from tblPalletServiceCompanyTariff" + company));
        assertEquals(1, WarehousesTest.count("select count(*) from tblPalletServiceCompanyContact" + company));
    }

    /**
     * Answers the message box the program shows next.
     */
    private static void answer(int option) throws Exception {
        // This polls for up to 300 × 100 ms, about 30 seconds, and fails if no box turns up.
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                JOptionPane pane = window instanceof JDialog && window.isShowing()
                        ? ContactHistoryTest.component((JDialog) window, JOptionPane.class, null) : null;
                if (pane != null) {
                    // Setting the pane's value closes a dialog made by JOptionPane and returns
                    // that option to the code waiting on the box.
                    SwingUtilities.invokeAndWait(() -> pane.setValue(option));
                    return;
                }
            }
            Thread.sleep(100);
        }
        fail("No message shown");
    }

    /**
     * A pallet service company's tariff, with "show negative in red" set: a negative charge shows
     * in red without its sign and keeps the sign when another cell of its row is saved; a zone of
     * only spaces is refused as no zone.
     */
    @Test(timeout = 120000)
    public void palletTariffKeepsNegativeChargeAndRefusesBlankZone() throws Exception {
        // The flag is committed and the parameters are read again, so the renderer sees "show
        // negative in red"; the finally block undoes both.
        DatabaseManager.executeUpdate("db_statement", "update tblSystemParameters set ShowNegativeInRed = 'T' where ID = 1");
        DatabaseManager.executeUpdate("db_statement", "insert into tblPalletServiceCompanyTariff"
                + " (PalletServiceCompanyID, ID, Zone, QuarterPalletCharge) values (9913, 1, 'Z1', -12.5)");
        DatabaseManager.commit("db");
        Params.readParameterDetails();
        PalletServiceCompanyTariff tariff = new PalletServiceCompanyTariff(null, null);
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    tariff.init();
                    tariff.find(9913);
                    // The rendered cell is a container whose first child label holds the shown
                    // text.
                    JLabel charge = (JLabel) ((Container) tariff.table.prepareRenderer(tariff.table.getCellRenderer(0, 1), 0, 1))
                            .getComponent(0);
                    assertEquals("12.50", charge.getText());
                    assertEquals(Color.red, charge.getForeground());
                    // Column 2 is edited and saved, so column 1's stored -12.5 must survive a save
                    // of another cell of its row.
                    tariff.model.setValueAt("20", 0, 2);
                    tariff.model.save();
                    ResultSet resultSet = DatabaseManager.executeQuery("db_statement",
                            "select QuarterPalletCharge from tblPalletServiceCompanyTariff where PalletServiceCompanyID = 9913");
                    assertTrue(resultSet.next());
                    assertEquals(-12.5, resultSet.getDouble(1), 0.001);
                    resultSet.close();
                    // Three spaces must count as no zone; fail's AssertionError escapes the catch
                    // below if the save is let through.
                    tariff.model.setValueAt("   ", 0, 0);
                    tariff.model.save();
                    fail("saved a blank zone");
                } catch (Exception ex) {
                    assertEquals("Please enter the zone", ex.getMessage());
                }
            });
        } finally {
            // The rollback first drops whatever the refused save left in the transaction, before
            // the test rows and the parameter are reset and committed.
            DatabaseManager.rollback("db");
            DatabaseManager.executeUpdate("db_statement", "delete from tblPalletServiceCompanyTariff where PalletServiceCompanyID = 9913");
            DatabaseManager.executeUpdate("db_statement", "update tblSystemParameters set ShowNegativeInRed = 'F' where ID = 1");
            DatabaseManager.commit("db");
            Params.readParameterDetails();
        }
    }
}
