/*
 * Tests the customer and national account screens by building them without showing them, setting
 * their private fields reached by reflection, and calling their actions on the event thread. Tests
 * insert their own rows with fixed high IDs, check the screens' table models and the database with
 * counting queries, and most delete the rows again at the end. SearchScreen and RecordScreen are
 * passed as owners and record the where clause and the record moves they receive. After each test
 * every window but Params.frame is disposed and the event queue drained, so dialogs and their
 * close handlers from one test do not reach the next.
 */
package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.lang.reflect.Field;
import java.sql.ResultSet;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class CustomersTest {

    /**
     * Receives the where clause as the Customers screen does from its Find window.
     */
    public static class SearchScreen {
        /**
         * Set by each customerSearch call; the first test appends it to its own select.
         */
        String whereClause;

        public void customerSearch(String whereClause) {
            this.whereClause = whereClause;
        }
    }

    /**
     * Moves the customer record on as CustomerDetails does (previous / next) and counts the moves.
     */
    public static class RecordScreen {
        /**
         * Both directions add to one count; the Cancel test expects it to stay 0.
         */
        int moves;

        public void previousRecord() {
            moves++;
        }

        public void nextRecord() {
            moves++;
        }

        public void actionSave() {
        }
    }

    @BeforeClass
    public static void openDatabase() throws Exception {
        // Every test here reads and writes through the test database opened once for the class.
        TestDatabase.open();
        if (Params.frame == null) {
            Params.frame = new JFrame();
        }
    }

    /**
     * A private field of the object's class or of a class it extends.
     */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so the loop climbs through
        // superclasses to reach inherited private fields.
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ex) {
                // At the top class, whose superclass is null, the last NoSuchFieldException is
                // rethrown.
                if (type.getSuperclass() == null) {
                    throw ex;
                }
            }
        }
    }

    @After
    public void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                // Unlike the ContactHistoryTest helper, this also disposes JFrames, such as the
                // details frames opened by the tests.
                if (window != Params.frame) {
                    window.dispose();
                }
            }
        });
        // The windows' closed events, which read the database, are handled before going on.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Customers > Add: a customer with its address, another address, two contacts and an
     * authorised name is saved from CustomerDetails and listed; opened again every tab holds what
     * was saved; the Find window's where clause finds it by a contact's e-mail address and its
     * postcode; Delete is refused while it has a sales order and then removes it with its contacts
     * (and their tasks) and addresses.
     */
    @Test
    public void customerSavedFoundAndRefusedDeletionWhileOrdered() throws Exception {
        Customers customers = new Customers();
        CustomerDetails details = new CustomerDetails(customers);
        SwingUtilities.invokeAndWait(() -> {
            try {
                // add puts the details screen into adding a new customer, whose fields are then
                // filled through reflection.
                details.add();
                Customer customer = (Customer) ProductsTest.field(details, "customerDetails");
                ((JTextField) ProductsTest.field(customer, "customerTradingName")).setText("The Harbour Inn");
                ((AddressDetails) ProductsTest.field(customer, "address"))
                        .setAddress(new Address("2 Quay Street", null, null, "Harbourton", null, "HB1 2QS", null));

                CustomerContacts contacts = (CustomerContacts) ProductsTest.field(customer, "contacts");
                TableModel contactsModel = (TableModel) field(contacts, "contactsModel");
                String[][] people = {{"Ann", "Cole", "ann@harbour.example"}, {"Bob", "Dane", "bob@harbour.example"}};
                // Row i is the one the preceding contacts.add() made; columns 1, 2 and 7 take
                // forename, surname and e-mail address.
                for (int i = 0; i < people.length; i++) {
                    contacts.add();
                    contactsModel.setValueAt(people[i][0], i, 1);
                    contactsModel.setValueAt(people[i][1], i, 2);
                    contactsModel.setValueAt(people[i][2], i, 7);
                }

                CustomerAddresses otherAddresses = (CustomerAddresses) ProductsTest.field(customer, "otherAddresses");
                EntityAddresses.AddressesModel addressesModel = (EntityAddresses.AddressesModel) field(otherAddresses, "addressesModel");
                addressesModel.addRow(0);
                addressesModel.setAddress(0, 0, new Address("Cellar door", "Back Lane", null, "Harbourton", null, "HB1 2QT", null),
                        "01000 200200", "", "");

                CustomerSOAuthority soAuthority = (CustomerSOAuthority) ProductsTest.field(customer, "soAuthority");
                soAuthority.add();
                ((TableModel) ProductsTest.field(soAuthority, "customerSOAuthorityModel")).setValueAt("Ann Cole", 0, 0);

                // Saved inside the event-thread block; the list model is read once it returns.
                details.actionSave();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        TableModel list = (TableModel) ProductsTest.field(customers, "customersModel");
        assertEquals("The Harbour Inn", list.getValueAt(0, 0));
        // The cell itself is the assertion message, so a failure shows the address text found.
        assertTrue((String) list.getValueAt(0, 1), ((String) list.getValueAt(0, 1)).contains("HB1 2QS"));

        SearchScreen screen = new SearchScreen();
        CustomerSearchDetails search = new CustomerSearchDetails(screen, true);
        CustomerSearch criteria = (CustomerSearch) ProductsTest.field(search, "customerSearchDetails");
        ((JTextField) ProductsTest.field(criteria, "customerEmailAddress")).setText("bob@harbour");
        ((JTextField) ProductsTest.field(criteria, "customerPostcode")).setText("HB1");
        // The e-mail bob@harbour and postcode HB1 are partial, so the clause must match on part of
        // each value.
        search.customerSearch();
        // The left join on AddressID puts tblAddress in the select for the clause's postcode test.
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", "select tblCustomer.ID, tblCustomer.TradingName"
                + " from tblCustomer left join tblAddress on tblAddress.ID = tblCustomer.AddressID" + screen.whereClause);
        assertTrue(resultSet.next());
        long customerID = resultSet.getLong(1);
        assertEquals("The Harbour Inn", resultSet.getString(2).trim());
        // Exactly one customer may match.
        assertTrue(!resultSet.next());
        resultSet.close();

        // Opened again, each tab shows what was saved
        CustomerDetails reopened = new CustomerDetails(customers);
        // Values read on the event thread leave it through this array and are asserted on the test
        // thread.
        Object[] loaded = new Object[4];
        SwingUtilities.invokeAndWait(() -> {
            try {
                reopened.find(0, customerID, false, false);
                Customer customer = (Customer) ProductsTest.field(reopened, "customerDetails");
                CustomerContacts contacts = (CustomerContacts) ProductsTest.field(customer, "contacts");
                loaded[0] = contacts.getNumberOfContacts();
                loaded[1] = customer.getAddress().getPostcode();
                // Column 2 of the other addresses model holds the telephone number given to
                // setAddress above.
                loaded[2] = ((TableModel) field(ProductsTest.field(customer, "otherAddresses"), "addressesModel")).getValueAt(0, 2);
                loaded[3] = ((TableModel) ProductsTest.field(ProductsTest.field(customer, "soAuthority"), "customerSOAuthorityModel")).getValueAt(0, 0);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        assertEquals(2, loaded[0]);
        assertEquals("HB1 2QS", loaded[1]);
        assertEquals("01000 200200", loaded[2]);
        assertEquals("Ann Cole", loaded[3]);

        // The reopened details windows are closed before deleting.
        closeWindows();
        // A sales order naming the customer must make delete refuse.
        DatabaseManager.executeUpdate("db_statement", "insert into tblSalesOrder (ID, CustomerID) values (9501, " + customerID + ")");
        DatabaseManager.commit("db");
        try {
            // Delete works on the customer listed in customersModel, its only row here.
            customers.delete();
            fail("A customer with a sales order was deleted");
        } catch (Exception ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("sales order"));
        }
        // The refused delete left the customer row in place.
        assertEquals(1, ProductsTest.count("select count(*) from tblCustomer where ID = " + customerID));

        DatabaseManager.executeUpdate("db_statement", "delete from tblSalesOrder where ID = 9501");
        // One task per contact, with ID 9500 + ContactID (contact 3 gives task 3 + 9500 = 9503),
        // so two rows for the two contacts; delete must remove them with the contacts.
        assertEquals(2, DatabaseManager.executeUpdate("db_statement", "insert into tblTask (ID, ContactID) select 9500 + ContactID,"
                + " ContactID from tblCustomerContact where CustomerID = " + customerID));
        DatabaseManager.commit("db");
        customers.delete();
        // After the delete the list is empty and the customer, its contacts (ParentType 4),
        // addresses, authorities and tasks are gone.
        assertEquals(0, list.getRowCount());
        assertEquals(0, ProductsTest.count("select count(*) from tblCustomer where ID = " + customerID));
        assertEquals(0, ProductsTest.count("select count(*) from tblContact where ParentType = 4 and ParentID = " + customerID));
        assertEquals(0, ProductsTest.count("select count(*) from tblCustomerAddress where CustomerID = " + customerID));
        assertEquals(0, ProductsTest.count("select count(*) from tblCustomerSOAuthority where CustomerID = " + customerID));
        assertEquals(0, ProductsTest.count("select count(*) from tblTask where ID = 9500 + ContactID"));
    }

    /**
     * Customers > Find: a search that finds exactly one page of customers (50) shows them all and
     * leaves Forward off, as there is no further page.
     */
    @Test
    public void searchOfOneFullPageHasNoForward() throws Exception {
        // Created only when no earlier setup has made one.
        if (Params.navigation == null) {
            Params.navigation = new Navigation();
        }
        for (int i = 1; i <= 50; i++) {
            // IDs 9611 to 9660 named Paging Inn 1 to 50; the finally block deletes exactly this
            // range.
            DatabaseManager.executeUpdate("db_statement", "insert into tblCustomer (ID, TradingName) values (" + (9610 + i) + ", 'Paging Inn " + i + "')");
        }
        DatabaseManager.commit("db");
        try {
            Customers customers = new Customers();
            // The like pattern matches only the 50 rows inserted above.
            SwingUtilities.invokeAndWait(() -> customers.customerSearch(" where tblCustomer.TradingName like 'Paging Inn %'"));
            assertEquals(50, ((TableModel) ProductsTest.field(customers, "customersModel")).getRowCount());
            assertFalse(((JButton) ProductsTest.field(customers, "navigateForward")).isEnabled());
        } finally {
            DatabaseManager.executeUpdate("db_statement", "delete from tblCustomer where ID between 9611 and 9660");
            DatabaseManager.commit("db");
        }
    }

    /**
     * Customers > a customer's Next with its trading name changed, answered Cancel to saving the
     * changes: the record stays with the change.
     */
    @Test
    public void cancelOnNextKeepsTheChange() throws Exception {
        DatabaseManager.executeUpdate("db_statement", "insert into tblCustomer (ID, TradingName) values (9611, 'The Lantern')");
        DatabaseManager.commit("db");
        RecordScreen screen = new RecordScreen();
        Customer customer = new Customer(screen, Params.frame, true);
        // The Save Changes question is modal and holds the event thread inside doClick, so a
        // second thread waits for it and answers Cancel by setting the option pane's value, which
        // closes it.
        Thread cancel = new Thread(() -> {
            try {
                JOptionPane question = ProductsTest.components(ProductsTest.waitForWindow("Save Changes"), JOptionPane.class).get(0);
                // invokeLater runs setValue on the event thread, which keeps handling events
                // inside the modal dialog.
                SwingUtilities.invokeLater(() -> question.setValue(JOptionPane.CANCEL_OPTION));
            } catch (Exception ex) {
            }
        });
        SwingUtilities.invokeAndWait(() -> {
            try {
                customer.init();
                customer.find(9611, true, true);
                ((JTextField) field(customer, "customerTradingName")).setText("The Lantern Inn");
                // Started just before the click, so it is already waiting when the question opens.
                cancel.start();
                ((JButton) field(customer, "next")).doClick();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // Join makes sure the answer was given before the checks run.
        cancel.join();
        try {
            // Cancel must stop the move: neither previousRecord nor nextRecord was called.
            assertEquals(0, screen.moves);
            assertEquals("The Lantern Inn", ((JTextField) field(customer, "customerTradingName")).getText());
        } finally {
            DatabaseManager.executeUpdate("db_statement", "delete from tblCustomer where ID = 9611");
            DatabaseManager.commit("db");
        }
    }

    /**
     * A customer's POS tab: a row with a quantity returned but no returned date is refused on
     * save, and nothing is stored.
     */
    @Test
    public void posReturnWithoutDateIsRefused() throws Exception {
        DatabaseManager.executeUpdate("db_statement", "insert into tblPOSStock (ID, QtyInStock) values (9701, 10)");
        DatabaseManager.commit("db");
        // The POS tab is taken from a Customer built with no owner screen.
        CustomerPOS pos = (CustomerPOS) field(new Customer(null, Params.frame, false), "pos");
        TableModel model = (TableModel) field(pos, "customerPOSModel");
        SwingUtilities.invokeAndWait(() -> {
            try {
                pos.selectPOSStockItem(9701L, 0L, "POS1", "Shelf talker");
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            // Columns 2, 3 and 7 are filled while the returned date is left empty, which save must
            // refuse.
            model.setValueAt(new java.util.Date(), 0, 2);
            model.setValueAt("5", 0, 3);
            model.setValueAt("2", 0, 7);
        });
        try {
            pos.save(9701);
            fail("A return without a returned date was saved");
        } catch (Exception ex) {
            assertEquals("Please enter a returned date", ex.getMessage());
        } finally {
            // Rollback discards any uncommitted writes the refused save made.
            DatabaseManager.rollback("db");
        }
    }

    /**
     * Customers > National accounts > Add: a national account on a head office customer is saved
     * from NationalAccountDetails and listed; its Sites tab lists the customer that has that head
     * office, which is marked a national account; Delete removes the account and the mark.
     */
    @Test
    public void nationalAccountWithSite() throws Exception {
        // 9601 is a head office; 9602 names it in HOCustomerID, making it the site; both start
        // with NationalAccount F.
        DatabaseManager.executeUpdate("db_statement", "insert into tblCustomer (ID, TradingName, HeadOffice, NationalAccount)"
                + " values (9601, 'Coastal Taverns', 'T', 'F')");
        DatabaseManager.executeUpdate("db_statement", "insert into tblCustomer (ID, TradingName, HeadOffice, HOCustomerID, NationalAccount)"
                + " values (9602, 'The Anchor', 'F', 9601, 'F')");
        DatabaseManager.commit("db");

        NationalAccounts nationalAccounts = new NationalAccounts();
        NationalAccountDetails details = new NationalAccountDetails(nationalAccounts);
        SwingUtilities.invokeAndWait(() -> {
            try {
                details.add();
                NationalAccount account = (NationalAccount) ProductsTest.field(details, "nationalAccountDetails");
                ((JTextField) ProductsTest.field(account, "nationalAccountName")).setText("Coastal Group");
                ((JComboBox<?>) ProductsTest.field(account, "headOfficeCustomer")).setSelectedIndex(1);
                details.actionSave();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        TableModel list = (TableModel) ProductsTest.field(nationalAccounts, "nationalAccountsModel");
        assertEquals(1, list.getRowCount());
        assertEquals("Coastal Group", list.getValueAt(0, 0));
        // Saving marks both the head office and its site as national accounts.
        assertEquals(2, ProductsTest.count("select count(*) from tblCustomer where ID in (9601, 9602) and NationalAccount = 'T'"));

        Object[] sites = new Object[2];
        SwingUtilities.invokeAndWait(() -> {
            try {
                nationalAccounts.find();
                // Row 0 opens in a National Account Details frame, found below by title; the last
                // visible match wins.
                nationalAccounts.nationalAccountDetails(0);
                Window window = null;
                for (Window open : Window.getWindows()) {
                    if (open.isVisible() && open instanceof JFrame && "National Account Details".equals(((JFrame) open).getTitle())) {
                        window = open;
                    }
                }
                // The NationalAccount panel is the frame content pane's first component.
                NationalAccount account = (NationalAccount) ((JFrame) window).getContentPane().getComponent(0);
                TableModel sitesModel = (TableModel) ProductsTest.field(ProductsTest.field(account, "sites"), "nationalAccountCustomersModel");
                sites[0] = sitesModel.getRowCount();
                sites[1] = sitesModel.getValueAt(0, 0);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        assertEquals(1, sites[0]);
        assertEquals("The Anchor", sites[1]);

        closeWindows();
        // Delete must remove the account and set both customers back to F.
        nationalAccounts.delete();
        assertEquals(0, list.getRowCount());
        assertEquals(0, ProductsTest.count("select count(*) from tblNationalAccount where HOCustomerID = 9601"));
        assertEquals(2, ProductsTest.count("select count(*) from tblCustomer where ID in (9601, 9602) and NationalAccount = 'F'"));
        // The two customers are removed by hand, as the account's delete leaves them.
        DatabaseManager.executeUpdate("db_statement", "delete from tblCustomer where ID in (9601, 9602)");
        DatabaseManager.commit("db");
    }

    /**
     * National accounts: of two users with the same name, the one chosen as account manager is
     * the one saved, and shown again when the account is opened.
     */
    @Test
    public void nationalAccountManagerSharingANameIsSavedByID() throws Exception {
        DatabaseManager.executeUpdate("db_statement", "insert into tblUser (UserID, UserName) values ('DUP1', 'Dup Manager')");
        DatabaseManager.executeUpdate("db_statement", "insert into tblUser (UserID, UserName) values ('DUP2', 'Dup Manager')");
        DatabaseManager.executeUpdate("db_statement", "insert into tblCustomer (ID, TradingName, HeadOffice, NationalAccount) values (9621, 'Dup Taverns', 'T', 'F')");
        DatabaseManager.commit("db");

        NationalAccounts nationalAccounts = new NationalAccounts();
        NationalAccountDetails details = new NationalAccountDetails(nationalAccounts);
        Object[] chosen = new Object[2];
        Object[] shown = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                details.add();
                NationalAccount account = (NationalAccount) ProductsTest.field(details, "nationalAccountDetails");
                ((JTextField) ProductsTest.field(account, "nationalAccountName")).setText("Dup Group");
                ((JComboBox<?>) ProductsTest.field(account, "headOfficeCustomer")).setSelectedItem("Dup Taverns");
                JComboBox<?> manager = (JComboBox<?>) ProductsTest.field(account, "accountManager");
                // The later of the two, whose ID the name alone would not give back.
                java.util.Vector<?> ids = (java.util.Vector<?>) ProductsTest.field(account, "userIDs");
                // userIDs holds the IDs in the order of the combo's items, so one index both
                // selects the name and gives its ID.
                int later = Math.max(ids.indexOf("DUP1"), ids.indexOf("DUP2"));
                manager.setSelectedIndex(later);
                chosen[0] = ids.get(later);
                chosen[1] = manager.getSelectedItem();
                details.actionSave();
                nationalAccounts.find();
                nationalAccounts.nationalAccountDetails(0);
                for (Window open : Window.getWindows()) {
                    if (open.isVisible() && open instanceof JFrame && "National Account Details".equals(((JFrame) open).getTitle())) {
                        NationalAccount opened = (NationalAccount) ((JFrame) open).getContentPane().getComponent(0);
                        shown[0] = ((JComboBox<?>) ProductsTest.field(opened, "accountManager")).getSelectedItem();
                    }
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // The stored AccountManager must be the chosen user's ID.
        assertEquals(1, ProductsTest.count("select count(*) from tblNationalAccount where Name = 'Dup Group' and AccountManager = '" + chosen[0] + "'"));
        // Reopened, the combo must show the same selected item that was chosen.
        assertEquals(chosen[1], shown[0]);
        closeWindows();
        DatabaseManager.executeUpdate("db_statement", "delete from tblNationalAccount where Name = 'Dup Group'");
        DatabaseManager.executeUpdate("db_statement", "delete from tblCustomer where ID = 9621");
        DatabaseManager.executeUpdate("db_statement", "delete from tblUser where UserID in ('DUP1', 'DUP2')");
        DatabaseManager.commit("db");
    }

    /**
     * National account details: a name edited and Next answered with Cancel in the save prompt
     * stays on that account with the edit kept.
     */
    @Test
    public void nationalAccountNextCancelledKeepsTheEdit() throws Exception {
        // Two accounts, so Next has a record to move to from the first.
        DatabaseManager.executeUpdate("db_statement", "insert into tblNationalAccount (ID, Name, HOCustomerID, Active) values (9611, 'Alpha Group', 0, 'T')");
        DatabaseManager.executeUpdate("db_statement", "insert into tblNationalAccount (ID, Name, HOCustomerID, Active) values (9612, 'Beta Group', 0, 'T')");
        DatabaseManager.commit("db");

        NationalAccounts nationalAccounts = new NationalAccounts();
        Thread cancel = new Thread(() -> {
            try {
                javax.swing.JOptionPane question = ProductsTest.components(ProductsTest.waitForWindow("Save Changes"), javax.swing.JOptionPane.class).get(0);
                SwingUtilities.invokeLater(() -> question.setValue(javax.swing.JOptionPane.CANCEL_OPTION));
            } catch (Exception ex) {
            }
        });
        String[] shown = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                nationalAccounts.find();
                nationalAccounts.nationalAccountDetails(0);
                for (Window open : Window.getWindows()) {
                    if (open.isVisible() && open instanceof JFrame && "National Account Details".equals(((JFrame) open).getTitle())) {
                        NationalAccount account = (NationalAccount) ((JFrame) open).getContentPane().getComponent(0);
                        JTextField name = (JTextField) ProductsTest.field(account, "nationalAccountName");
                        name.setText("Edited Group");
                        // Started inside the event-thread block, just before the click that opens
                        // the modal question.
                        cancel.start();
                        ((javax.swing.JButton) ProductsTest.field(account, "next")).doClick();
                        // Read once doClick returns, which happens after Cancel closes the
                        // question.
                        shown[0] = name.getText();
                    }
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        cancel.join();
        assertEquals("Edited Group", shown[0]);
        // Both accounts are deleted whatever the assertion found, as the edit was never saved.
        DatabaseManager.executeUpdate("db_statement", "delete from tblNationalAccount where ID in (9611, 9612)");
        DatabaseManager.commit("db");
    }
}
