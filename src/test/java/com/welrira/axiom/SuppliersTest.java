/*
 * Drives the supplier screens the way a user would, with each test setting values in their
 * components and then checking the resulting rows in the database. Component and field values are
 * fetched by name through the ProductsTest helpers field, components, count and waitForWindow.
 * Work on Swing components runs inside SwingUtilities.invokeAndWait, so it happens on the event
 * thread, and the test thread reads results only after that call returns. The test database is
 * opened once per class, and Params.frame is created only if no earlier test has set it. After
 * each test, ProductsTest's window cleanup runs so that windows opened by one test do not carry
 * over into the next.
 */
package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.welrira.textfields.AmountField;

public class SuppliersTest {

    /**
     * Receives the where clause as the Suppliers screen does from its Find window.
     */
    public static class SearchScreen {
        /**
         * Null until supplierSearch is called. The first test appends this text directly after the
         * join in its own select, so the clause must read correctly in that position.
         */
        String whereClause;

        /**
         * The first test reads whereClause after search.supplierSearch() returns, so the Find
         * window must have passed its clause here by then.
         */
        public void supplierSearch(String whereClause) {
            this.whereClause = whereClause;
        }
    }

    @After
    public void closeWindows() throws Exception {
        // A ProductsTest instance is created only to run its closeWindows, so every test class
        // shares one way of closing windows.
        new ProductsTest().closeWindows();
    }

    @BeforeClass
    public static void openDatabase() throws Exception {
        // TestDatabase.open returns at once if another test class in this JVM has already opened
        // the database.
        TestDatabase.open();
        // An existing frame is kept, which TasksTest relies on: its cleanup disposes every frame
        // except Params.frame.
        if (Params.frame == null) {
            Params.frame = new JFrame();
        }
    }

    /**
     * Suppliers > Add: a supplier with its main address and a contact is saved from SupplierDetails
     * and listed, found again by the Find window's where clause (on the contact's telephone), and
     * deleted from the list with its address and contact.
     */
    @Test
    public void supplierSavedFoundAndDeleted() throws Exception {
        Suppliers suppliers = new Suppliers();
        // SupplierDetails is given the Suppliers list, so the save shows up as row 0 of
        // suppliersModel, which is checked below.
        SupplierDetails details = new SupplierDetails(suppliers);
        // Checked exceptions are rethrown as RuntimeException; invokeAndWait wraps them in
        // InvocationTargetException, so a failed save fails the test.
        SwingUtilities.invokeAndWait(() -> {
            try {
                // add() must run first so that the supplier's fields and its contacts table start
                // out empty before they are filled.
                details.add();
                Supplier supplier = (Supplier) ProductsTest.field(details, "supplierDetails");
                ((JTextField) ProductsTest.field(supplier, "supplierName")).setText("Glen Barrow Distillers");
                ((JTextField) ProductsTest.field(supplier, "phoneNumber")).setText("01738 400400");
                ((AddressDetails) ProductsTest.field(supplier, "address"))
                        .setAddress(new Address("1 Mill Lane", null, null, "Perth", null, "PH1 1AA", "UK"));
                SupplierContacts contacts = (SupplierContacts) ProductsTest.field(supplier, "contacts");
                // add() creates contact row 0; columns 1, 2 and 4 take the forenames, surname and
                // telephone number.
                contacts.add();
                TableModel contact = ProductsTest.components(contacts, JTable.class).get(0).getModel();
                contact.setValueAt("Ailsa", 0, 1);
                contact.setValueAt("Reid", 0, 2);
                // This mobile number differs from the supplier's own 01738 number, so the phone
                // search below can only match through the contact.
                contact.setValueAt("07700 900123", 0, 4);
                details.actionSave();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // The list row shows the name, an address text containing the town, the supplier's phone
        // with a "Phone: " prefix, and "Products" in column 3.
        TableModel list = (TableModel) ProductsTest.field(suppliers, "suppliersModel");
        assertEquals("Glen Barrow Distillers", list.getValueAt(0, 0));
        assertTrue((String) list.getValueAt(0, 1), ((String) list.getValueAt(0, 1)).contains("Perth"));
        assertEquals("Phone: 01738 400400", list.getValueAt(0, 2));
        assertEquals("Products", list.getValueAt(0, 3));

        SearchScreen screen = new SearchScreen();
        SupplierSearchDetails search = new SupplierSearchDetails(screen);
        SupplierSearch criteria = (SupplierSearch) ProductsTest.field(search, "supplierSearchDetails");
        ((JTextField) ProductsTest.field(criteria, "supplierPhoneNumber")).setText("07700");
        search.supplierSearch();
        // The left join keeps suppliers that have no main address; the address ID is selected so
        // its deletion can be checked afterwards.
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", "select tblSupplier.ID, tblSupplier.Name, tblAddress.ID"
                + " from tblSupplier left join tblAddress on tblAddress.ID = tblSupplier.AddressID" + screen.whereClause);
        assertTrue(resultSet.next());
        long supplierID = resultSet.getLong(1);
        assertEquals("Glen Barrow Distillers", resultSet.getString(2));
        long addressID = resultSet.getLong(3);
        // Exactly one supplier must match; a second row would mean the clause also picked up
        // suppliers from other tests.
        assertFalse(resultSet.next());
        resultSet.close();

        // Delete works on the list's selected row, and the new supplier is the only row. The
        // checks then show that its main address and its contacts (ParentType 1 with this
        // ParentID) were removed along with it.
        suppliers.delete();
        assertEquals(0, list.getRowCount());
        assertEquals(0, ProductsTest.count("select count(*) from tblSupplier where ID = " + supplierID));
        assertEquals(0, ProductsTest.count("select count(*) from tblAddress where ID = " + addressID));
        assertEquals(0, ProductsTest.count("select count(*) from tblContact where ParentType = 1 and ParentID = " + supplierID));
    }

    /**
     * An Ok refused for a web user without a username rolls back what the save wrote; the Ok after
     * it saves the other address and the contact typed before, once each.
     */
    @Test
    public void refusedOkThenOkSavesAddressesAndContacts() throws Exception {
        SupplierDetails details = new SupplierDetails(new Suppliers());
        SwingUtilities.invokeAndWait(() -> {
            try {
                details.add();
                Supplier supplier = (Supplier) ProductsTest.field(details, "supplierDetails");
                ((JTextField) ProductsTest.field(supplier, "supplierName")).setText("Second Ok Supplies");
                // The other-addresses model sits one level below Supplier's otherAddresses field,
                // so it is reached by two field lookups.
                EntityAddresses.AddressesModel addresses = (EntityAddresses.AddressesModel)
                        WarehousesTest.field(ProductsTest.field(supplier, "otherAddresses"), "addressesModel");
                addresses.addRow(0);
                // Only street and town are given; the three trailing empty strings fill the
                // address's extra fields.
                addresses.setAddress(0, 0, new Address("2 Yard Lane", null, null, "Perth", null, null, null), "", "", "");
                SupplierContacts contacts = (SupplierContacts) ProductsTest.field(supplier, "contacts");
                contacts.add();
                // Only the surname, in column 2, is set; this is enough for the contact to be
                // saved.
                ProductsTest.components(contacts, JTable.class).get(0).getModel().setValueAt("Moss", 0, 2);
                SupplierWebUsers webUsers = (SupplierWebUsers) ProductsTest.field(supplier, "webUsers");
                webUsers.add();
                TableModel webUser = ProductsTest.components(webUsers, JTable.class).get(0).getModel();
                // Column 1 gets a value but column 0, the username, stays empty, so the first save
                // must be refused.
                webUser.setValueAt("secret", 0, 1);
                try {
                    details.actionSave();
                    // fail throws an AssertionError, which the catch below does not take because
                    // it is not an Exception, so it escapes and fails the test.
                    fail("saved a web user without a username");
                } catch (Exception ex) {
                    assertEquals("Please enter a username", ex.getMessage());
                }
                webUser.setValueAt("second.ok", 0, 0);
                // The second save must succeed; a count of 1 for each table below shows that the
                // refused save left nothing behind and that nothing was written twice.
                details.actionSave();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // Supplier rows are selected by name, so this name must not be used by any other test
        // sharing the database.
        String supplier = " where SupplierID in (select ID from tblSupplier where Name = 'Second Ok Supplies')";
        assertEquals(1, ProductsTest.count("select count(*) from tblSupplierAddress" + supplier));
        assertEquals(1, ProductsTest.count("select count(*) from tblSupplierContact" + supplier));
    }

    /**
     * Suppliers > Allocations: with the supplier chosen, the customer's cell of the product's
     * latest allocation is opened (double click) and the cases typed there are saved.
     */
    @Test
    public void allocationSaved() throws Exception {
        // Fixture: supplier 1331, product 1332 with allocations and 12 bottles per case, an
        // allocation 1333 of 100 cases for it, and customer 1334 with allocations.
        DatabaseManager.executeUpdate("db_statement", "insert into tblSupplier (ID, Name, SupplierType) values (1331, 'Allocation Supplier', 1)");
        DatabaseManager.executeUpdate("db_statement", "insert into tblProduct (ID, ProductCode, ProductName, SupplierID, HasAllocations, BottlesPerCase)"
                + " values (1332, 'ALC-A', 'Allocated malt', 1331, 'T', 12)");
        DatabaseManager.executeUpdate("db_statement", "insert into tblProductAllocation (ID, ProductID, AllocationDate, NumCases) values (1333, 1332, '2024-01-15', 100)");
        DatabaseManager.executeUpdate("db_statement", "insert into tblCustomer (ID, TradingName, HasAllocations) values (1334, 'Allocation Customer', 'T')");
        // Committed before the screen is built so that its queries see these rows.
        DatabaseManager.commit("db");

        // Built on the event thread, as the Suppliers menu builds the screen.
        Allocations[] screen = new Allocations[1];
        // The one-element array carries the screen out of the lambda.
        SwingUtilities.invokeAndWait(() -> screen[0] = new Allocations());
        Allocations allocations = screen[0];
        JTable table = (JTable) ProductsTest.field(allocations, "allocationsTable");
        Allocations.AllocationsModel model = (Allocations.AllocationsModel) table.getModel();
        JComboBox<?> supplier = (JComboBox<?>) ProductsTest.field(allocations, "supplier");
        SwingUtilities.invokeAndWait(() -> {
            // init must come before the supplier is chosen; choosing the supplier fills the
            // customer rows.
            allocations.init();
            supplier.setSelectedItem("Allocation Supplier");
            for (int row = 0; row < model.getRowCount(); row++) {
                // Column 0 holds the customer ID as a Long; the matching row is selected at column
                // 1, which is the product's allocation cell.
                if (Long.valueOf(1334).equals(model.getKeyValueAt(row, 0))) {
                    table.changeSelection(row, 1, false, false);
                }
            }
        });
        // The failure message gives the row count and the selected supplier index, showing whether
        // the rows or the supplier choice was missing.
        assertTrue(model.getRowCount() + " customer rows, supplier " + supplier.getSelectedIndex(), table.getSelectedRow() >= 0);
        assertEquals("Allocation Customer", model.getKeyValueAt(table.getSelectedRow(), 1));
        // A two-click MOUSE_CLICKED at (10, 10) is posted with invokeLater, so the test thread is
        // not held while the event thread opens the allocation window.
        EventQueue.invokeLater(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 2, false)));
        Window dialog = ProductsTest.waitForWindow("Customer Product Allocation");
        SwingUtilities.invokeAndWait(() -> {
            ProductsTest.components(dialog, AmountField.class).get(0).setAmount(25);
            // After setting 25 cases, the Ok button is found by its text and clicked on the event
            // thread.
            ProductsTest.components(dialog, JButton.class).stream().filter(b -> "Ok".equals(b.getText())).findFirst().get().doClick();
        });
        // Once the dialog has closed, the product's heading counts the cases allocated.
        String[] heading = {""};
        // Polls up to 100 times, 100 ms apart (about 10 s), reading the heading on the event
        // thread until the saved total appears.
        for (int i = 0; i < 100 && !heading[0].contains("25.00"); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> heading[0] = model.getColumnName(1));
        }
        assertFalse(dialog.isShowing());
        // The heading is HTML: the product code plus the allocated total shown in red.
        assertTrue(heading[0], heading[0].contains("ALC-A") && heading[0].contains("Allocated: <font color=\"red\">25.00"));
        // count returns the query's first value, here the cases stored for customer 1334 against
        // allocation 1333.
        assertEquals(25, ProductsTest.count("select CasesAllocated from tblCustomerProductAllocation where CustomerID = 1334 and ProductAllocationID = 1333"));
    }
}
