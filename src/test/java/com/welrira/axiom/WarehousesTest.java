/*
 * Drives the warehouse list and details screens against the test database and checks the saved
 * rows with SQL. The database and the shared Params.frame and Params.navigation are set up once
 * for the class, and after each test every window except Params.frame is disposed. Screen work
 * runs on the Swing event thread through invokeAndWait, with checked exceptions wrapped so that
 * they fail the test. The database checks run on the test thread after that work has finished.
 * Private screen members are reached by reflection through field, and count reads a single number
 * from a query.
 */
package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class WarehousesTest {

    /**
     * Runs once before any test. Frame and navigation are only created while still null, so values
     * that another test class in the same JVM left in Params are reused rather than replaced.
     */
    @BeforeClass
    public static void openDatabase() throws Exception {
        TestDatabase.open();
        if (Params.frame == null) {
            Params.frame = new JFrame();
        }
        if (Params.navigation == null) {
            Params.navigation = new Navigation();
        }
    }

    @After
    public void closeWindows() throws Exception {
        // Disposal runs on the event thread and is waited for, so the next test starts with none
        // of this test's dialogs open. Params.frame is kept because openDatabase creates it only
        // once.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window != Params.frame) {
                    window.dispose();
                }
            }
        });
    }

    /**
     * A private field of the object's class or of a class it extends.
     */
    static Object field(Object owner, String name) throws Exception {
        // The loop has no condition. It starts at the runtime class and climbs one superclass on
        // each miss, returning from the nearest class that declares the name, so a field hidden by
        // a subclass is the one read. When a class with no superclass also misses, the
        // NoSuchFieldException is rethrown.
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ex) {
                if (type.getSuperclass() == null) {
                    throw ex;
                }
            }
        }
    }

    /**
     * The rows a company list shows, with their company IDs.
     */
    static CompanyList.CompanyListModel rows(CompanyList companies) throws Exception {
        // rows(warehouses) compiles, so Warehouses is a CompanyList, and field finds
        // companyListModel on whichever class in its chain declares it.
        return (CompanyList.CompanyListModel) field(companies, "companyListModel");
    }

    /**
     * Reads the first column of the first row as a long, so it suits single-value queries such as
     * count(*). The result set is closed before the value is returned.
     */
    static long count(String query) throws Exception {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        resultSet.next();
        long count = resultSet.getLong(1);
        resultSet.close();
        return count;
    }

    /**
     * Warehouse > Warehouses: a warehouse added with its main address, another address, a contact
     * and an RH&D cost is saved from its details dialog (after an Ok refused for its rent) and listed;
     * Find lists it by its postcode;
     * Delete is refused while stock uses it, and then removes it with its rows.
     */
    @Test(timeout = 120000)
    public void warehouseSavedFoundAndRefusedDeletionWhileStocked() throws Exception {
        // The details dialog is given this list screen, and the row count checked after the save
        // is read from the same screen.
        Warehouses warehouses = new Warehouses();
        warehouses.init();
        WarehouseDetails details = new WarehouseDetails(warehouses);
        SwingUtilities.invokeAndWait(() -> {
            try {
                // add opens the dialog for a new warehouse. Its panel fields are then filled
                // through reflection before any save.
                details.add();
                Warehouse warehouse = (Warehouse) field(details, "warehouseDetails");
                ((JTextField) field(warehouse, "warehouseName")).setText("North Bond");
                ((AddressDetails) field(warehouse, "address"))
                        .setAddress(new Address("1 Dock Road", null, null, "Northport", null, "NB1 1AA", null));

                WarehouseAddresses otherAddresses = (WarehouseAddresses) field(warehouse, "otherAddresses");
                EntityAddresses.AddressesModel addresses = (EntityAddresses.AddressesModel) field(otherAddresses, "addressesModel");
                // The other-addresses table starts empty, so a row is added before row 0 is
                // filled. The later check expects this to be the warehouse's only
                // tblWarehouseAddress row.
                addresses.addRow(0);
                addresses.setAddress(0, 0, new Address("Gate 4", "Dock Road", null, "Northport", null, "NB1 1AB", null),
                        "01000 100100", "", "goods.in@northbond.example");

                WarehouseContacts contacts = (WarehouseContacts) field(warehouse, "contacts");
                contacts.add();
                TableModel contactsModel = (TableModel) field(contacts, "contactsModel");
                contactsModel.setValueAt("Cara", 0, 1);
                contactsModel.setValueAt("Lane", 0, 2);
                contactsModel.setValueAt("cara@northbond.example", 0, 7);

                WarehouseRHD rhd = (WarehouseRHD) field(warehouse, "rhd");
                rhd.add();
                // The cost is entered as the text 0.75 and the unit as Case. The row read back
                // below has Cost 0.75, CostPer 1 and SupplierID 0, since no supplier was set.
                rhd.model.setValueAt(new Date(), 0, 1);
                rhd.model.setValueAt("0.75", 0, 2);
                rhd.model.setValueAt("Case", 0, 3);

                // A rent row without its date refuses the Ok after the RH&D row has been written
                WarehouseWeeklyStorage rent = (WarehouseWeeklyStorage) field(warehouse, "weeklyStorage");
                rent.add();
                // fail throws an AssertionError, which the catch of Exception below does not take,
                // so a save that goes through ends the test instead of being swallowed. Only the
                // exact message counts as the expected refusal.
                try {
                    details.actionSave();
                    fail("saved a rent row without a date");
                } catch (Exception ex) {
                    assertEquals("Please enter the effective date", ex.getMessage());
                }
                // With the effective date set in column 1, the same save succeeds; nothing else
                // changes between the two saves.
                rent.model.setValueAt(new Date(), 0, 1);
                details.actionSave();
            } catch (Exception ex) {
                // A Runnable cannot throw checked exceptions. The wrapper reaches the test thread
                // through invokeAndWait as an InvocationTargetException and fails the test.
                throw new RuntimeException(ex);
            }
        });
        assertEquals(1, rows(warehouses).getRowCount());
        // The saved warehouse is the list's only row, and its key is the warehouse ID used by
        // every query from here on.
        long warehouseID = rows(warehouses).getKeyValueAt(0).longValue();
        assertEquals(1, count("select count(*) from tblWarehouseAddress where WarehouseID = " + warehouseID));
        // A contact counts only if its tblContact row is owned by this warehouse through
        // ParentType 3 and ParentID, and its link row names the same warehouse.
        assertEquals(1, count("select count(*) from tblWarehouseContact, tblContact where tblContact.ID = tblWarehouseContact.ContactID"
                + " and tblContact.ParentType = 3 and tblContact.ParentID = " + warehouseID + " and WarehouseID = " + warehouseID));
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement",
                "select Cost, CostPer, SupplierID from tblWarehouseRHD where WarehouseID = " + warehouseID);
        assertTrue(resultSet.next());
        assertEquals(0.75, resultSet.getDouble(1), 0.000001);
        assertEquals(1, resultSet.getInt(2));
        assertEquals(0, resultSet.getInt(3));
        resultSet.close();

        // Find: the search details hand the where clause of the postcode to the screen
        warehouses.clear();
        SwingUtilities.invokeAndWait(() -> {
            try {
                WarehouseSearchDetails search = new WarehouseSearchDetails(warehouses);
                WarehouseSearch criteria = (WarehouseSearch) field(search, "warehouseSearchDetails");
                ((JTextField) field(criteria, "warehousePostcode")).setText("NB1 1AA");
                search.warehouseSearch();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        assertEquals(1, rows(warehouses).getRowCount());
        assertEquals(warehouseID, rows(warehouses).getKeyValueAt(0).longValue());

        // The stock row is committed before the delete is tried. It is removed and committed again
        // before the second delete, and its fixed ID 9901 is how it is found again.
        DatabaseManager.executeUpdate("db_statement", "insert into tblStock (ID, WarehouseID, ProductID) values (9901, " + warehouseID + ", 0)");
        DatabaseManager.commit("db");
        SwingUtilities.invokeAndWait(() -> {
            try {
                warehouses.delete();
                fail("deleted while stock uses it");
            } catch (Exception ex) {
                // The message is passed to assertTrue so that a different refusal shows its own
                // text when the check fails.
                assertTrue(ex.getMessage(), ex.getMessage().contains("has been assigned to stock"));
            }
        });
        assertEquals(1, count("select count(*) from tblWarehouse where ID = " + warehouseID));

        DatabaseManager.executeUpdate("db_statement", "delete from tblStock where ID = 9901");
        DatabaseManager.commit("db");
        SwingUtilities.invokeAndWait(() -> {
            try {
                warehouses.delete();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // The second delete removes the list row and the warehouse, together with its RH&D rows
        // and its ParentType 3 contacts.
        assertEquals(0, rows(warehouses).getRowCount());
        assertEquals(0, count("select count(*) from tblWarehouse where ID = " + warehouseID));
        assertEquals(0, count("select count(*) from tblWarehouseRHD where WarehouseID = " + warehouseID));
        assertEquals(0, count("select count(*) from tblContact where ParentType = 3 and ParentID = " + warehouseID));
    }

    /**
     * Warehouse > Warehouses: a search that finds exactly a page of warehouses (50) shows them
     * with Forward off, so no empty page follows.
     */
    @Test(timeout = 120000)
    public void fullLastPageTurnsForwardOff() throws Exception {
        // Fifty warehouses, with IDs 9800 to 9849 and names Paged Store 0 to Paged Store 49, are
        // inserted without a commit. The rollback in finally takes them out again.
        for (int i = 0; i < 50; i++) {
            DatabaseManager.executeUpdate("db_statement", "insert into tblWarehouse (ID, Name, ReserveAccount) values ("
                    + (9800 + i) + ", 'Paged Store " + i + "', 'F')");
        }
        Warehouses warehouses = new Warehouses();
        try {
            // The where clause is handed straight to the search, so the rows matching Paged Store%
            // make up exactly one page of 50.
            SwingUtilities.invokeAndWait(() -> warehouses.warehouseSearch(" where tblWarehouse.Name like 'Paged Store%'"));
            assertEquals(50, rows(warehouses).getRowCount());
            assertFalse(((JButton) field(warehouses, "navigateForward")).isEnabled());
        } finally {
            DatabaseManager.rollback("db");
        }
    }

    /**
     * Moving on from a reserve account to another warehouse (previous or next in the details
     * dialog) leaves the reserve account's contacts stored.
     */
    @Test(timeout = 120000)
    public void movingOnFromReserveAccountKeepsItsContacts() throws Exception {
        // Warehouse 9931 is a reserve account for customer 9930 and holds contact 9933 through a
        // ParentType 3 tblContact row and a tblWarehouseContact link. Warehouse 9932 is a plain
        // warehouse to move on to.
        String[] rows = {
            "insert into tblCustomer (ID, TradingName, CustomerStatusID) values (9930, 'Reserve Customer', 1)",
            "insert into tblWarehouse (ID, Name, ReserveAccount, ReserveCustomerID) values (9931, 'Reserve Store', 'T', 9930)",
            "insert into tblWarehouse (ID, Name, ReserveAccount) values (9932, 'Plain Store', 'F')",
            "insert into tblContact (ID, ParentID, ParentType, Surname) values (9933, 9931, 3, 'Keeper')",
            "insert into tblWarehouseContact (WarehouseID, ContactID, ContactPositionID) values (9931, 9933, 0)"};
        for (String row : rows) {
            DatabaseManager.executeUpdate("db_statement", row);
        }
        DatabaseManager.commit("db");
        SwingUtilities.invokeAndWait(() -> {
            try {
                Warehouse warehouse = new Warehouse(null, new JFrame(), true);
                warehouse.init();
                // The reserve warehouse is loaded first and the plain one second; the count below
                // measures this move's effect on 9931's contact links.
                warehouse.find(9931, false, true);
                warehouse.find(9932, true, false);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        try {
            // Exactly one link row, the one inserted above, must remain for 9931.
            assertEquals(1, count("select count(*) from tblWarehouseContact where WarehouseID = 9931"));
        } finally {
            DatabaseManager.rollback("db");
        }
    }
}
