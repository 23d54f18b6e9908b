/*
 * Drives each item of the File > Database > Import data menu through its real windows and checks
 * the rows the import leaves in the database. Each test builds an .xlsx with workbook, then runs
 * it either through importFile (a file chooser and then a progress dialog) or through importIn (an
 * import frame with a file name field and row number fields). After that it reads results back
 * with value. The class setup opens the test database, switches to the UK locale and commits the
 * fixed rows the sheets name by code or name. Before each test a MessageCloser is started, and
 * both import helpers fail the test if it caught any message. After each test, import frames are
 * disposed so the next test's frame lookup cannot pick up a stale one.
 */
package com.welrira.axiom;

import static com.welrira.axiom.ReportsTest.all;
import static com.welrira.axiom.ReportsTest.dialog;
import static com.welrira.axiom.ReportsTest.find;
import static com.welrira.axiom.ReportsTest.menu;
import static com.welrira.axiom.ReportsTest.onEdt;
import static com.welrira.axiom.ReportsTest.press;
import static com.welrira.axiom.ReportsTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.text.JTextComponent;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The File > Database > Import data menu: each import reads a sheet made here, as a user picks it,
 * and its rows are found in the database.
 */
public class ImportsTest {

    /**
     * Fails any single test after 120 seconds, so a dialog that never shows or background work
     * that never ends stops that test instead of hanging the whole run.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    /**
     * The default locale in force before rows switches it, kept so restoreLocale can put it back
     * once the class is done.
     */
    private static Locale locale;
    /**
     * Made anew for each test in closeMessages; importFile and importIn assert that its messages
     * list is still empty after an import.
     */
    private ReportsTest.MessageCloser messageCloser;

    /**
     * A product, a currency, a POS supplier, a wholesaler, a user and a price list the sheets
     * refer to.
     */
    @BeforeClass
    public static void rows() throws Exception {
        // The database must be open before any sql call below.
        TestDatabase.open();
        locale = Locale.getDefault();
        // Every test of the class runs under this one default locale, whatever the machine's own;
        // restoreLocale undoes it.
        Locale.setDefault(Locale.UK);
        Params.userID = "SYSTEM";
        // Shares one Navigation with ReportsTest, whose static helpers this class uses, so it is
        // made only if no earlier class in the same JVM made it.
        if (ReportsTest.navigation == null) {
            ReportsTest.navigation = new Navigation();
        }
        // Products 14210 (IMP-A) and 14211 (IMP-G) are what the sheets name by code; tests check
        // links by these IDs.
        sql("insert into tblProduct (ID, ProductCode, ProductName, BottlesPerCase, Inactive) values (14210, 'IMP-A', 'Import Alpha', 6, 'F')");
        sql("insert into tblProduct (ID, ProductCode, ProductName, BottlesPerCase, Inactive) values (14211, 'IMP-G', 'Import Gamma', 6, 'F')");
        // Currency 14205 is named as IEU in the supplier and shipping company sheets, which then
        // expect CurrencyID 14205.
        sql("insert into tblCurrency (ID, Code, Name) values (14205, 'IEU', 'Import euro')");
        // The POS supplier 14202 is named by its name in the POS product and product sheets, which
        // expect SupplierID 14202.
        sql("insert into tblSupplier (ID, Name, SupplierType, Inactive) values (14202, 'Import POS Maker', 2, 'F')");
        // Customer 14220 starts with one sales rep row (ID 1, 'OTHER', inserted two lines down).
        // customerSalesReps therefore expects the imported rep to get ID 2.
        sql("insert into tblCustomer (ID, TradingName, CustomerTypeID) values (14220, 'Import Stockist', 1)");
        // The customers sheet names the rep by the user name 'Import Rep', and the test expects
        // the user ID IREP stored for it.
        sql("insert into tblUser (UserID, UserName) values ('IREP', 'Import Rep')");
        sql("insert into tblCustomerSalesRep (CustomerID, ID, SalesRep) values (14220, 1, 'OTHER')");
        // Price list 14260 has code ITRADE, which matches the "ITRADE UB" heading of the master
        // profit and loss sheets.
        sql("insert into tblPriceList (ID, Code) values (14260, 'ITRADE')");
        // Committed once, so these rows stay in place for every test of the class.
        DatabaseManager.commit("db");
    }

    @AfterClass
    public static void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Before
    public void closeMessages() {
        // A fresh closer per test, started before the test opens any window so that no message
        // shown during the test is missed.
        messageCloser = new ReportsTest.MessageCloser();
        messageCloser.start();
    }

    @After
    public void closeWindows() throws Exception {
        // The closer is finished before the windows are disposed, so messages shown during the
        // test are no longer collected once the windows are closed.
        messageCloser.finish();
        onEdt(new ReportsTest.Action() {
            public void run() {
                for (Frame frame : Frame.getFrames()) {
                    // Import frames are titled with " - Import " in them; frame() matches only
                    // showing frames, so a disposed frame from one test cannot be found by the
                    // next.
                    if (frame.getTitle().contains(" - Import ")) {
                        frame.dispose();
                    }
                }
            }
        });
    }

    // ---------------------------------------------------------------- helpers

    /**
     * A workbook of one sheet with the rows given (a String is a text cell, or a formula where it
     * starts with "=", a Number a numeric one, null no cell).
     */
    static File workbook(Object[]... rows) throws Exception {
        // Deleted when the JVM exits, so the temp sheets never need cleaning up by the tests.
        File file = File.createTempFile("import", ".xlsx");
        file.deleteOnExit();
        // Try-with-resources closes both the workbook and the stream once the sheet is written,
        // even if writing fails.
        try (XSSFWorkbook workBook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workBook.createSheet("Data");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Any Number is stored as a double, so 6 becomes 6.0 and 12.5 stays 12.5.
                    if (rows[r][c] instanceof Number) {
                        row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
                    } else if (rows[r][c] != null && ((String) rows[r][c]).startsWith("=")) {
                        row.createCell(c).setCellFormula(((String) rows[r][c]).substring(1));
                    } else if (rows[r][c] != null) {
                        row.createCell(c).setCellValue((String) rows[r][c]);
                    }
                }
            }
            workBook.write(out);
        }
        return file;
    }

    /**
     * Runs the import of the menu item on the file as a user does: picks the file, presses Okay
     * and waits for the import to end. Returns its log.
     */
    String importFile(String item, String title, File file) throws Exception {
        // item is the menu text and title the text in the dialogs, which can differ in case, for
        // example "Shipping companies" and "Shipping Companies".
        menu("File", "Database", "Import data", item);
        // dialog waits for the chooser to show, since the menu action opens it asynchronously.
        final JDialog chooser = dialog("Import " + title);
        // Copied into a final local so the anonymous Action can read it on the event thread.
        final File chosen = file;
        onEdt(new ReportsTest.Action() {
            public void run() {
                // The chooser is changed on the event thread, as Swing components must be.
                find(chooser, JFileChooser.class).setSelectedFile(chosen);
            }
        });
        press(chooser, "Okay");
        // The progress dialog is looked up before the wait, so its log area can still be read
        // after the import ends.
        JDialog progress = dialog("Importing " + title);
        // A half-second pause so the import has started before awaitWorkers waits for the
        // background work to end.
        Thread.sleep(500);
        ReportsTest.awaitWorkers();
        // Any message the closer caught means the import raised one; the collected messages become
        // the failure text.
        assertTrue(messageCloser.messages.toString(), messageCloser.messages.isEmpty());
        // The first text component of the progress dialog holds the import's log. Tests pass it as
        // the message of their first assert so a failure shows what the import reported.
        return find(progress, JTextComponent.class).getText();
    }

    /**
     * The frame of an import with its own window (file name, rows, Import).
     */
    static JFrame frame(String title) throws Exception {
        // Polls up to 200 times, 50 ms apart (about ten seconds), for a showing frame whose title
        // ends with the text; a matching Frame that is not a JFrame fails on the cast.
        for (int i = 0; i < 200; i++) {
            for (Frame frame : Frame.getFrames()) {
                if (frame.isShowing() && frame.getTitle().endsWith(title)) {
                    return (JFrame) frame;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window " + title);
    }

    /**
     * Returns the first column of the first row as trimmed text, or null when there is no row or
     * the value is SQL null. Numbers therefore compare as text, such as "12.5" or "14205".
     */
    static String value(String query) throws Exception {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        String value = resultSet.next() ? resultSet.getString(1) : null;
        resultSet.close();
        return value == null ? null : value.trim();
    }

    // ---------------------------------------------------------------- companies

    /**
     * A supplier with its address and contact, taking over a product at its euro price.
     */
    @Test
    public void suppliers() throws Exception {
        // The same heading is passed twice, so the sheet has two heading rows before the
        // supplier's row.
        Object[] heading = {"Company"};
        // After the contact fields, the row gives product code IMP-A, currency code IEU and the
        // price 12.5. The asserts below expect product 14210 to move to the new supplier at case
        // price 12.5 and the supplier to get currency 14205.
        String log = importFile("Suppliers", "Suppliers", workbook(heading, heading,
                new Object[] {"Import Supplier Ltd", "1 Dock Road", "", "", "Leith", "Lothian", "EH6 1AA", "UK", "0131 000", "",
                        "sales@imp.example", "imp.example", "Ian", "Importer", "0131 111", "07700 900", "ian@imp.example", "IMP-A",
                        "IEU", 12.5, "30 days"}));
        // The new supplier's ID as text, pasted into the later queries.
        String supplier = value("select ID from tblSupplier where Name = 'Import Supplier Ltd'");
        assertEquals(log, "Leith", value("select Town from tblAddress where ID = (select AddressID from tblSupplier where ID = " + supplier + ")"));
        assertEquals("Importer", value("select Surname from tblContact where ID in (select ContactID from tblSupplierContact where SupplierID = " + supplier + ")"));
        assertEquals(supplier, value("select SupplierID from tblProduct where ID = 14210"));
        assertEquals("12.5", value("select CasePurchasePrice from tblProduct where ID = 14210"));
        assertEquals("14205", value("select CurrencyID from tblSupplier where ID = " + supplier));
    }

    @Test
    public void posSuppliers() throws Exception {
        importFile("POS Suppliers", "POS Suppliers", workbook(new Object[] {"Company"},
                new Object[] {"Import Printers", "2 Print Lane", "", "", "Perth", "", "PH1 1AA", "UK", "01738 000", "", "print@imp.example",
                        "", "Pat", "Printer", "", "", "pat@imp.example", "14 days"}));
        // Type 2 is the same SupplierType as the POS supplier inserted in rows.
        assertEquals("2", value("select SupplierType from tblSupplier where Name = 'Import Printers'"));
        assertEquals("Printer", value("select Surname from tblContact where ID in (select ContactID from tblSupplierContact"
                + " where SupplierID = (select ID from tblSupplier where Name = 'Import Printers'))"));
    }

    /**
     * A POS product of the POS supplier, its brand and category made as they are new.
     */
    @Test
    public void posProducts() throws Exception {
        String log = importFile("POS Products", "POS Products", workbook(new Object[] {"Code"},
                new Object[] {"IPOS-1", "Import Banner", "Import POS Maker", "Import Brand", "Import Banners", 3.5, 40}));
        assertEquals(log, "Import Banner", value("select Description from tblPOSProduct where ProductCode = 'IPOS-1'"));
        assertEquals("14202", value("select SupplierID from tblPOSProduct where ProductCode = 'IPOS-1'"));
        assertEquals("Import Brand", value("select Name from tblBrand where ID = (select BrandID from tblPOSProduct where ProductCode = 'IPOS-1')"));
    }

    @Test
    public void posProductStockGoesToTheDefaultWarehouse() throws Exception {
        // A warehouse of its own is made the default stock warehouse only for this import.
        sql("insert into tblWarehouse (ID, Name) values (14234, 'Import POS Store')");
        sql("update tblParameters set DefaultStockWarehouseID = 14234 where ID = 1");
        DatabaseManager.commit("db");
        String log = importFile("POS Products", "POS Products", workbook(new Object[] {"Code"},
                new Object[] {"IPOS-2", "Import Poster", "Import POS Maker", "", "", 2.5, 25}));
        // Reset straight after the import, before the asserts, so a failing assert does not leave
        // the default set for other tests.
        sql("update tblParameters set DefaultStockWarehouseID = null where ID = 1");
        DatabaseManager.commit("db");
        // The 25 in the last column of the row is expected as the stock held in warehouse 14234.
        assertEquals(log, "25", value("select QtyInStock from tblPOSStock where WarehouseID = 14234"
                + " and POSProductID = (select ID from tblPOSProduct where ProductCode = 'IPOS-2')"));
    }

    @Test
    public void shippingCompanies() throws Exception {
        importFile("Shipping companies", "Shipping Companies", workbook(new Object[] {"Company"},
                new Object[] {"Import Shipping", "3 Quay", "", "", "Felixstowe", "", "IP11 1AA", "UK", "01394 000", "", "ship@imp.example", "",
                        "Sam", "Shipper", "Import Desk", "", "", "sam@imp.example", "IEU"}));
        String company = value("select ID from tblShippingCompany where Name = 'Import Shipping'");
        assertEquals("14205", value("select CurrencyID from tblShippingCompany where ID = " + company));
        assertEquals("Import Desk", value("select Name from tblContactPosition where ID = (select ContactPositionID"
                + " from tblShippingCompanyContact where ShippingCompanyID = " + company + ")"));
        // The contact's ParentType must be the shipping company entity code, not that of any other
        // owner.
        assertEquals("" + Params.entity_SHIPPINGCO, value("select ParentType from tblContact where ID in (select ContactID"
                + " from tblShippingCompanyContact where ShippingCompanyID = " + company + ")"));
    }

    @Test
    public void warehouses() throws Exception {
        importFile("Warehouses", "Warehouses", workbook(new Object[] {"Company"},
                new Object[] {"Import Bonded Store", "4 Bond St", "", "", "Dundee", "", "DD1 1AA", "UK", "01382 000", "", "bond@imp.example", "",
                        "Wendy", "Keeper", "Import Keeper", "", "", "wendy@imp.example"}));
        String warehouse = value("select ID from tblWarehouse where Name = 'Import Bonded Store'");
        assertEquals("Keeper", value("select Surname from tblContact where ID in (select ContactID from tblWarehouseContact where WarehouseID = " + warehouse + ")"));
        assertEquals("" + Params.entity_WAREHOUSE, value("select ParentType from tblContact where ID in (select ContactID from tblWarehouseContact"
                + " where WarehouseID = " + warehouse + ")"));
    }

    // ---------------------------------------------------------------- customers

    @Test
    public void wholesaleCustomers() throws Exception {
        importFile("Wholesale customers", "Wholesale Customers", workbook(new Object[] {"Name"},
                new Object[] {"Import Wholesale Co", "Wholesaler", "5 Trade Park", "", "", "Stirling", "", "FK7 1AA", "UK", "01786 000",
                        "trade@imp.example", "Wes", "Trader", "wes@imp.example", "Import Buyer", "5000"}));
        // The "Wholesaler" column gives CustomerTypeID 1, the same type as customer 14220 in rows.
        assertEquals("1", value("select CustomerTypeID from tblCustomer where TradingName = 'Import Wholesale Co'"));
        assertEquals("Trader", value("select Surname from tblContact where ID in (select ContactID from tblCustomerContact"
                + " where CustomerID = (select ID from tblCustomer where TradingName = 'Import Wholesale Co'))"));
    }

    /**
     * The sheet has no fax, contact telephone or mobile: a customer and contact found again keep theirs.
     */
    @Test
    public void wholesaleCustomerFoundAgainKeepsItsFax() throws Exception {
        // A customer and a contact that already hold a fax and a mobile, committed so the import
        // finds them by name.
        sql("insert into tblCustomer (ID, TradingName, CustomerTypeID, Fax) values (14230, 'Import Faxed Co', 1, '01786 001')");
        sql("insert into tblContact (ID, ParentID, ParentType, Forenames, Surname, Mobile) values (14231, 14230, "
                + Params.entity_CUSTOMER + ", 'Fay', 'Faxer', '07700 1')");
        sql("insert into tblCustomerContact (CustomerID, ContactID, ContactPositionID) values (14230, 14231, 0)");
        DatabaseManager.commit("db");
        // A 13-cell row with only the name (cell 0) and the contact's forenames and surname (cells
        // 11 and 12); the nulls write no cells.
        Object[] customer = new Object[13];
        customer[0] = "Import Faxed Co";
        customer[11] = "Fay";
        customer[12] = "Faxer";
        String log = importFile("Wholesale customers", "Wholesale Customers", workbook(new Object[] {"Name"}, customer));
        // The fax and the mobile are unchanged because the sheet has no cell for them.
        assertEquals(log, "01786 001", value("select Fax from tblCustomer where ID = 14230"));
        assertEquals("07700 1", value("select Mobile from tblContact where ID = 14231"));
    }

    /**
     * A customer with its contact, sales rep and the products flagged under their codes in the
     * first row.
     */
    @Test
    public void customers() throws Exception {
        // The heading row is empty except cell 31, which holds IMP-A; the customer row's "Y" sits
        // in the same column.
        Object[] products = new Object[32];
        products[31] = "IMP-A";
        // Name in cell 3, "On Trade" in cell 4, contact in cells 14 and 15, and the rep's user
        // name in cell 22.
        Object[] customer = {"", "", "", "Import Bar", "On Trade", "6 High St", "", "", "Crieff", "", "PH7 1AA", "UK", "01764 000",
            "bar@imp.example", "Cat", "Barkeep", "", "", "cat@imp.example", "Import Manager", "", "", "Import Rep", "", "", "", "", "", "",
            "", "", "Y"};
        String log = importFile("Customers", "Customers", workbook(products, customer));
        String id = value("select ID from tblCustomer where TradingName = 'Import Bar'");
        // "On Trade" is expected to give CustomerTypeID 4.
        assertEquals(log, "4", value("select CustomerTypeID from tblCustomer where ID = " + id));
        assertEquals("14210", value("select ProductID from tblCustomerProductStocked where CustomerID = " + id));
        // A new customer has no reps yet, so the rep named by user name 'Import Rep' is stored as
        // user IREP with ID 1.
        assertEquals("IREP", value("select SalesRep from tblCustomerSalesRep where CustomerID = " + id + " and ID = 1"));
        assertEquals("Barkeep", value("select Surname from tblContact where ID in (select ContactID from tblCustomerContact where CustomerID = " + id + ")"));
    }

    /**
     * A sales rep who is not yet a user is added as one without a password.
     */
    @Test
    public void customerWithANewSalesRep() throws Exception {
        // The row holds only a name, a type and, in cell 22, a rep user name that no user in
        // tblUser has.
        Object[] customer = new Object[23];
        customer[3] = "Import Deli";
        customer[4] = "On Trade";
        customer[22] = "Newby Rep";
        String log = importFile("Customers", "Customers", workbook(new Object[] {"Name"}, customer));
        // The new user is expected under the ID NEWBY, with the rep's name as its user name and no
        // password.
        assertEquals(log, "Newby Rep", value("select UserName from tblUser where UserID = 'NEWBY'"));
        assertNull(value("select Password from tblUser where UserID = 'NEWBY'"));
    }

    /**
     * A blank heading between the product columns keeps each flag under its own product.
     */
    @Test
    public void customerProductsAfterABlankHeading() throws Exception {
        // IMP-G sits in cell 31, cell 32 is blank and IMP-A is in cell 33. The only "Y" is in cell
        // 33, so product 14210 must be linked and 14211 must not.
        Object[] products = new Object[34];
        products[31] = "IMP-G";
        products[33] = "IMP-A";
        Object[] customer = new Object[34];
        customer[3] = "Import Inn";
        customer[4] = "On Trade";
        customer[33] = "Y";
        String log = importFile("Customers", "Customers", workbook(products, customer));
        assertEquals(log, "14210", value("select ProductID from tblCustomerProductStocked"
                + " where CustomerID = (select ID from tblCustomer where TradingName = 'Import Inn')"));
    }

    /**
     * A contact with only a surname is found again when the sheet is imported again.
     */
    @Test
    public void customerContactWithOnlyASurname() throws Exception {
        // The contact has only a surname (cell 15) and no forenames.
        Object[] customer = new Object[16];
        customer[3] = "Import Cafe";
        customer[4] = "On Trade";
        customer[15] = "Brewer";
        File file = workbook(new Object[] {"Name"}, customer);
        // The same file is imported twice; the count below must stay 1, so the second import finds
        // the contact again instead of adding another.
        importFile("Customers", "Customers", file);
        importFile("Customers", "Customers", file);
        assertEquals("1", value("select count(*) from tblContact where ID in (select ContactID from tblCustomerContact"
                + " where CustomerID = (select ID from tblCustomer where TradingName = 'Import Cafe'))"));
    }

    @Test
    public void customerFoundAgainKeepsItsFax() throws Exception {
        sql("insert into tblCustomer (ID, TradingName, CustomerTypeID, Fax) values (14233, 'Import Faxed Bar', 4, '01764 001')");
        DatabaseManager.commit("db");
        // Only the name and the type are given; the fax cell is absent.
        Object[] customer = {"", "", "", "Import Faxed Bar", "On Trade"};
        String log = importFile("Customers", "Customers", workbook(new Object[] {"Name"}, customer));
        assertEquals(log, "01764 001", value("select Fax from tblCustomer where ID = 14233"));
    }

    @Test
    public void wholesaleCustomerProductsStocked() throws Exception {
        String log = importFile("Wholesale customer products stocked", "Wholesale Customer Products Stocked",
                workbook(new Object[] {"", "IMP-A"}, new Object[] {"Import Stockist", "Y"}));
        assertEquals(log, "14210", value("select ProductID from tblCustomerProductStocked where CustomerID = 14220"));
    }

    /**
     * A header with an empty column before a product code: the Y under the code still links
     * that product.
     */
    @Test
    public void wholesaleCustomerProductsStockedAfterEmptyColumn() throws Exception {
        sql("insert into tblCustomer (ID, TradingName, CustomerTypeID) values (14291, 'Import Cellar', 1)");
        DatabaseManager.commit("db");
        String log = importFile("Wholesale customer products stocked", "Wholesale Customer Products Stocked",
                workbook(new Object[] {"", null, "IMP-G"}, new Object[] {"Import Cellar", null, "Y"}));
        assertEquals(log, "14211", value("select ProductID from tblCustomerProductStocked where CustomerID = 14291"));
    }

    /**
     * The rep is added to the customer's reps after the one it has, once however often it is
     * listed.
     */
    @Test
    public void customerSalesReps() throws Exception {
        // The same customer and rep are listed twice.
        String log = importFile("Customer sales reps", "Customer Sales Reps", workbook(new Object[] {"", "Company", "Rep"},
                new Object[] {"", "Import Stockist", "Import Rep"}, new Object[] {"", "Import Stockist", "Import Rep"}));
        // The existing rep row is ID 1, so the added one is 2; the count of 2 shows the repeat
        // added no third row.
        assertEquals(log, "2", value("select ID from tblCustomerSalesRep where CustomerID = 14220 and SalesRep = 'IREP'"));
        assertEquals("2", value("select count(*) from tblCustomerSalesRep where CustomerID = 14220"));
    }

    // ---------------------------------------------------------------- products

    /**
     * A new product in the product sheet's layout: code, name, supplier, brand and category,
     * then its figures (the ABV as a fraction).
     */
    @Test
    public void products() throws Exception {
        // Code, name, supplier name, blank brand and category, then the figures: 0.4 is the ABV as
        // a fraction and 6 the bottles per case.
        Object[] product = {"IMP-B", "Import Beta", "Import POS Maker", "", "", 0.4, 0.4, 0.7, 6, 10, 5, 50, "", "", 25, 60};
        // Two heading rows, so the product is on the sheet's third row.
        File file = workbook(new Object[] {"Details"}, new Object[] {"Code"}, product);
        menu("File", "Database", "Import data", "Products");
        // Both row number fields are set to 3, the one row that holds the product.
        importIn(frame("Import Product Details From Excel"), file, "3", "3");
        assertEquals("Import Beta", value("select ProductName from tblProduct where ProductCode = 'IMP-B'"));
        assertEquals("14202", value("select SupplierID from tblProduct where ProductCode = 'IMP-B'"));
        // The fraction 0.4 is stored as the percentage 40.0.
        assertEquals("40.0", value("select AlcoholByVolume from tblProduct where ProductCode = 'IMP-B'"));
        assertEquals("6", value("select BottlesPerCase from tblProduct where ProductCode = 'IMP-B'"));
    }

    /**
     * A product whose name and ABV the sheet works out by formulas gets their results: the text
     * and the fraction.
     */
    @Test
    public void productWithFormulas() throws Exception {
        // The name is a text concatenation formula and the ABV is 0.8/2, which equals the 0.4 of
        // the products test; the asserts expect the same 40.0 and the joined text.
        Object[] product = {"IMP-F", "=\"Import \"&\"Formula\"", "Import POS Maker", "", "", "=0.8/2"};
        File file = workbook(new Object[] {"Details"}, new Object[] {"Code"}, product);
        menu("File", "Database", "Import data", "Products");
        importIn(frame("Import Product Details From Excel"), file, "3", "3");
        assertEquals("Import Formula", value("select ProductName from tblProduct where ProductCode = 'IMP-F'"));
        assertEquals("40.0", value("select AlcoholByVolume from tblProduct where ProductCode = 'IMP-F'"));
    }

    /**
     * The master profit and loss sheet: the product's costs and, with the price lists ticked, a
     * price under the list's "<code> UB" column.
     */
    @Test
    public void masterProfitAndLoss() throws Exception {
        // A 33-cell heading with "Product Code" first and the price list's "ITRADE UB" column
        // last.
        Object[] heading = new Object[33];
        heading[0] = "Product Code";
        heading[32] = "ITRADE UB";
        Object[] row = new Object[33];
        row[0] = "IMP-A";
        // The expected case purchase price of 27.0 equals the 6 in cell 2 times the 4.5 in cell 5.
        row[2] = 6;
        row[5] = 4.5;
        row[8] = 1.25;
        row[16] = 16.5;
        row[24] = 70;
        row[30] = 19.99;
        row[32] = 55;
        File file = workbook(heading, row);
        menu("File", "Database", "Import data", "Master profit & loss");
        final JFrame frame = frame("Import Master Profit and Loss Details From Excel");
        onEdt(new ReportsTest.Action() {
            public void run() {
                // The first check box of the frame is ticked; the class comment calls it the price
                // lists box, and the price under "ITRADE UB" is expected only with it.
                all(frame, JCheckBox.class).firstElement().setSelected(true);
            }
        });
        // The frame's date field is filled with today in the DB_DATE format.
        ReportsTest.dates(frame, ReportsTest.DB_DATE.format(new java.util.Date()));
        // Three row number fields, filled with 1, 2 and 2: the heading is row 1 and the only
        // product is row 2.
        importIn(frame, file, "1", "2", "2");
        assertEquals("27.0", value("select CasePurchasePrice from tblProduct where ID = 14210"));
        assertEquals("16.5", value("select CaseDuty from tblProduct where ID = 14210"));
        assertEquals("1.2500", value("select AverageTransportPerCase from tblProduct where ID = 14210"));
        assertEquals("19.9900", value("select RecommendedRetailPrice from tblProduct where ID = 14210"));
        // The 55 under "ITRADE UB" becomes product 14210's price on list 14260.
        assertEquals("55.0", value("select CasePrice from tblPriceListProduct where PriceListID = 14260 and ProductID = 14210"));
    }

    /**
     * A row without a cell under a price list's column gives its product no price of the row
     * before.
     */
    @Test
    public void masterProfitAndLossRowWithoutAPrice() throws Exception {
        Object[] heading = new Object[33];
        heading[0] = "Product Code";
        heading[32] = "ITRADE UB";
        Object[] priced = new Object[33];
        priced[0] = "IMP-A";
        priced[2] = 6;
        priced[32] = 55;
        // The second data row, for IMP-G, has no cell under "ITRADE UB"; its null in cell 1 keeps
        // the 6 in cell 2.
        File file = workbook(heading, priced, new Object[] {"IMP-G", null, 6});
        menu("File", "Database", "Import data", "Master profit & loss");
        final JFrame frame = frame("Import Master Profit and Loss Details From Excel");
        onEdt(new ReportsTest.Action() {
            public void run() {
                all(frame, JCheckBox.class).firstElement().setSelected(true);
            }
        });
        ReportsTest.dates(frame, ReportsTest.DB_DATE.format(new java.util.Date()));
        // The last row number is now 3, so both products are read.
        importIn(frame, file, "1", "2", "3");
        // IMP-G's price is expected as 0.0, not the 55 of the row before it.
        assertEquals("0.0", value("select CasePrice from tblPriceListProduct where PriceListID = 14260 and ProductID = 14211"));
    }

    /**
     * Fills the import window's file name and row numbers (in the order of its fields), presses
     * Import and waits for it to end; no message may be shown and the log holds no error.
     */
    void importIn(final JFrame frame, final File file, final String... rows) throws Exception {
        onEdt(new ReportsTest.Action() {
            public void run() {
                // Text components in container order: the first is the file name and the following
                // ones are the row numbers, filled in the order given.
                java.util.Vector<JTextComponent> fields = all(frame, JTextComponent.class);
                fields.elementAt(0).setText(file.getPath());
                for (int i = 0; i < rows.length; i++) {
                    fields.elementAt(i + 1).setText(rows[i]);
                }
            }
        });
        press(frame, "Import");
        // Pauses before and after waiting on the workers, so the work has started and its last
        // output has reached the log.
        Thread.sleep(500);
        ReportsTest.awaitWorkers();
        Thread.sleep(200);
        assertTrue(messageCloser.messages.toString(), messageCloser.messages.isEmpty());
        // The last text component of the frame is its log, and it must not contain "Error".
        String log = all(frame, JTextComponent.class).lastElement().getText();
        assertFalse(log, log.contains("Error"));
    }
}
