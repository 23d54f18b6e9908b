package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Cell;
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

import com.toedter.calendar.JDateChooser;

/**
 * The Reports menu and the screens' exports, each run as a user runs it on a few rows made here:
 * its dialog is filled in, Start pressed, and the sheet it writes is opened with POI.
 */
public class ReportsTest {

    @Rule
    public Timeout timeout = Timeout.seconds(120);

    static final SimpleDateFormat DB_DATE = new SimpleDateFormat("yyyy-MM-dd");
    static String today, lastMonth;
    static Navigation navigation;
    static Locale locale;

    private Vector<String> messages, titles;
    private MessageCloser messageCloser;

    static void sql(String statement) throws Exception {
        DatabaseManager.executeUpdate("db_statement", statement);
    }

    /**
     * A supplier (in euros at 0.5) with three products of one brand and category: Alpha and Beta
     * sold to a wholesaler this month and last, Excluded flagged out of sales reports; Alpha has
     * a landed rotation of 10 cases in a bond, 5 cases on order, a price list price and 72
     * bottles sold in the last months.
     */
    @BeforeClass
    public static void rows() throws Exception {
        TestDatabase.open();
        // The report dialogs' date choosers show dates in the locale's format, which the
        // program reads back as day, month, year: a British user's.
        locale = Locale.getDefault();
        Locale.setDefault(Locale.UK);
        // The SYSTEM user may use every menu item.
        Params.userID = "SYSTEM";
        navigation = new Navigation();
        if (Params.navigation == null) {
            Params.navigation = navigation;
        }
        Calendar date = Calendar.getInstance();
        today = DB_DATE.format(date.getTime());
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.add(Calendar.MONTH, -1);
        lastMonth = DB_DATE.format(date.getTime());

        sql("insert into tblCurrency (ID, Code, Name) values (14005, 'REU', 'Report euro')");
        sql("insert into tblExchangeRate (ID, CurrencyID, EffectiveDate, ExchangeRate) values (14006, 14005, '2000-01-01', 0.5)");
        sql("insert into tblSupplier (ID, Name, SupplierType, CurrencyID, IncludeOnStockForecast, ExcludeCurrentMonthFromSalesReport, LeadTimeInWeeks, Inactive)"
                + " values (14001, 'Report Supplier', 1, 14005, 'T', 'F', 6, 'F')");
        sql("insert into tblBrand (ID, Name) values (14002, 'Report Brand')");
        sql("insert into tblProductCategory (ID, Name) values (14003, 'Report Category')");
        product(14010, "RPT-A", "Report Alpha", 12, "F");
        product(14011, "RPT-B", "Report Beta", 6, "F");
        product(14012, "RPT-X", "Report Excluded", 12, "T");
        sql("update tblProduct set CasePurchasePrice = 120, CaseDuty = 30, AverageTransportPerCase = 2, AverageStoragePerCase = 1,"
                + " CustomsClearanceTax = 0.5, AdditionalCostsPerCase = 0.5, AverageDistributionPerCase = 4, RetroAmount = 1,"
                + " WholesaleSellingPriceDP = 150, RecommendedRetailPrice = 24, VolumeOfLiquid = 0.75, AlcoholByVolume = 13 where ID = 14010");
        sql("insert into tblCustomer (ID, TradingName, CustomerTypeID) values (14020, 'Report Wholesaler', 1)");
        sql("insert into tblWarehouse (ID, Name, ReserveAccount) values (14030, 'Report Bond', 'F')");
        salesOrder(14040, "RSO-1", today, "F");
        salesOrderItem(14040, 1, 14010, 2, 6, 300, 14071);
        salesOrderItem(14040, 2, 14012, 5, 0, 500, 14071);
        salesOrder(14041, "RSO-2", lastMonth, "F");
        salesOrderItem(14041, 1, 14011, 1, 0, 50, 14071);
        salesOrder(14042, "RSO-BO", "2020-01-01", "T");
        salesOrderItem(14042, 1, 14011, 3, 0, 150, 0);

        sql("insert into tblPurchaseOrder (ID, PurchaseOrderNumber, SupplierID, OrderDate, LandedAtWarehouseDate, SupplierCurrencyExchangeRate, TransportCostGBP, PalletCostGBP)"
                + " values (14050, 'RPO-1', 14001, '2024-01-01', '2024-01-10', 0.5, 24, 0)");
        sql("insert into tblPurchaseOrderItem (PurchaseOrderID, ItemID, ProductID, CasesOrdered, BottlesOrdered, UnitCost, TotalBottlesReceived)"
                + " values (14050, 1, 14010, 10, 120, 120, 120)");
        sql("insert into tblPurchaseOrder (ID, PurchaseOrderNumber, SupplierID, ExpectedDeliveryDate) values (14051, 'RPO-2', 14001, '" + today + "')");
        sql("insert into tblPurchaseOrderItem (PurchaseOrderID, ItemID, ProductID, CasesOrdered, BottlesOrdered) values (14051, 1, 14010, 5, 60)");
        sql("insert into tblStock (ID, ProductID, WarehouseID, WholeCases, LooseBottles, TotalBottles) values (14070, 14010, 14030, 10, 0, 120)");
        sql("insert into tblStockItem (ID, StockID, RotationNumber, WholeCases, LooseBottles, TotalBottles, PurchaseOrderID, PurchaseOrderItemID, RHAndDCost, Frozen, DutyPaid)"
                + " values (14071, 14070, 'R-ROT-1', 10, 0, 120, 14050, 1, 0, 'F', 'F')");
        sql("insert into tblProductTransaction (ID, ProductID, TransactionDate, NumBottles, NumBottlesSign) values (14080, 14010, '" + today + "', 72, '-')");
        sql("insert into tblProductTransaction (ID, ProductID, TransactionDate, NumBottles, NumBottlesSign) values (14081, 14010, '" + today + "', 120, '+')");
        sql("insert into tblPriceList (ID, Code) values (14060, 'RTRADE')");
        sql("insert into tblPriceListProduct (PriceListID, ID, ProductID, StartDate, CasePrice) values (14060, 1, 14010, '2000-01-01', 100)");

        // A reserve account: the client's bond holds 2 cases of Alpha moved there by a transfer.
        sql("insert into tblCustomer (ID, TradingName, CustomerTypeID, AccountNumber, EmailAddress)"
                + " values (14021, 'Report Reserve Client', 10, 'RES14021', 'client@example.com')");
        sql("insert into tblWarehouse (ID, Name, ReserveAccount, ReserveCustomerID, ReserveParentWarehouseID, ApplyReserveAccountRent)"
                + " values (14031, 'Report Reserve', 'T', 14021, 14030, 'T')");
        sql("insert into tblStock (ID, ProductID, WarehouseID, WholeCases, LooseBottles, TotalBottles) values (14073, 14010, 14031, 2, 0, 24)");
        sql("insert into tblStockItem (ID, StockID, RotationNumber, WholeCases, LooseBottles, TotalBottles, TotalBottlesLanded, PurchaseOrderID,"
                + " PurchaseOrderItemID, LandedAtWarehouseDate, RHAndDCost, Frozen, DutyPaid) values (14072, 14073, 'R-ROT-2', 2, 0, 24, 24, 14050, 1, '2024-02-01', 0, 'F', 'F')");
        sql("insert into tblTransferOrder (ID, TransferOrderNumber, WarehouseID, OldWarehouseID, OrderPlacedDate, DeliveryReportDate, BackOrder)"
                + " values (14090, 'RTO-1', 14031, 14030, '2024-02-01', '2024-02-01', 'F')");
        sql("insert into tblTransferOrderItem (TransferOrderID, ItemID, ProductID, StockItemID, OldStockItemID, CasesTransferred, BottlesTransferred,"
                + " CasesRequested, BottlesRequested, UBCasePrice) values (14090, 1, 14010, 14072, 14071, 2, 0, 2, 0, 120)");
        sql("insert into tblCustomerProductStocked (CustomerID, ID, ProductID) values (14021, 1, 14010)");
        sql("insert into tblProductMarketValue (ID, ProductID, EffectiveDate, BottleValue) values (14140, 14010, '2000-01-01', 15)");
        sql("insert into tblReserveAccountRent (ID, EffectiveDate, RentPerCase, RentPerLargeCase) values (14150, '2000-01-01', 1.5, 2)");

        // POS material of the brand, 10 of 50 sent to the wholesaler.
        sql("insert into tblPOSProductCategory (ID, Name) values (14101, 'Report POS Category')");
        sql("insert into tblPOSProduct (ID, ProductCode, Description, SupplierID, BrandID, POSProductCategoryID, Inactive)"
                + " values (14100, 'RPOS-1', 'Report Shelf Talker', 14001, 14002, 14101, 'F')");
        sql("insert into tblPOSStock (ID, POSProductID, WarehouseID, QtyInStock) values (14102, 14100, 14030, 50)");
        sql("insert into tblCustomerPOS (CustomerID, ID, POSStockID, QtySent, SentDate, Reason, ReturnDueDate, QtyReturned)"
                + " values (14020, 1, 14102, 10, '" + today + "', 'Launch', '" + today + "', 0)");

        // The wholesaler's rep, buyer, listing of Alpha and a visit about the brand today.
        sql("insert into tblUser (UserID, UserName) values ('RREP', 'Report Rep')");
        sql("insert into tblCustomerSalesRep (CustomerID, ID, SalesRep) values (14020, 1, 'RREP')");
        sql("insert into tblContactPosition (ID, Name) values (14121, 'Report Buyer')");
        sql("insert into tblContact (ID, Forenames, Surname, ParentID, ParentType, EmailAddress) values (14120, 'Ann', 'Buyer', 14020, 4, 'ann@example.com')");
        sql("insert into tblCustomerContact (CustomerID, ContactID, ContactPositionID) values (14020, 14120, 14121)");
        sql("insert into tblListingType (ID, Name) values (14110, 'Report Listing')");
        sql("insert into tblCustomerProductStocked (CustomerID, ID, ProductID, ListingDate, ListingTypeID) values (14020, 1, 14010, '" + today + "', 14110)");
        sql("insert into tblTask (ID, UserID, ContactID, TaskDate, TaskTime, TaskDuration, TaskType, Notes, PostTaskNotes, Reminder, Closed)"
                + " values (14130, 'RREP', 14120, '" + today + "', '" + today + " 10:00:00', 60, 1, 'Before', 'After', 'F', 'F')");
        sql("insert into tblTaskBrand (TaskID, BrandID) values (14130, 14002)");
        DatabaseManager.commit("db");
    }

    @AfterClass
    public static void restoreLocale() {
        Locale.setDefault(locale);
    }

    static void product(long id, String code, String name, int bottlesPerCase, String excludeFromSalesReport) throws Exception {
        sql("insert into tblProduct (ID, ProductCode, ProductName, BottlesPerCase, SupplierID, BrandID, ProductCategoryID, Inactive,"
                + " ExcludeFromSalesReport, IncludeOnSupplierSalesReport) values (" + id + ", '" + code + "', '" + name + "', "
                + bottlesPerCase + ", 14001, 14002, 14003, 'F', '" + excludeFromSalesReport + "', '" + (excludeFromSalesReport.equals("T") ? "F" : "T") + "')");
    }

    static void salesOrder(long id, String number, String date, String backOrder) throws Exception {
        // Delivered the day it was placed, unless on back order.
        sql("insert into tblSalesOrder (ID, SalesOrderNumber, CustomerID, WarehouseID, OrderPlacedDate, DeliveryReportDate, Samples, BackOrder)"
                + " values (" + id + ", '" + number + "', 14020, 14030, '" + date + "', " + (backOrder.equals("T") ? "null" : "'" + date + "'")
                + ", 'F', '" + backOrder + "')");
    }

    static void salesOrderItem(long order, int item, long product, int cases, int bottles, double price, long stockItem) throws Exception {
        sql("insert into tblSalesOrderItem (SalesOrderID, ItemID, ProductID, CasesOrdered, BottlesOrdered, TotalBottlesReLanded, TotalPrice, StockItemID)"
                + " values (" + order + ", " + item + ", " + product + ", " + cases + ", " + bottles + ", 0, " + price + ", " + stockItem + ")");
    }

    /**
     * Answers every message box (the desktop here cannot open the written file, which is the
     * last thing each report does) and keeps its text and title.
     */
    static class MessageCloser extends Thread {
        final Vector<String> messages = new Vector<String>();
        final Vector<String> titles = new Vector<String>();

        public void run() {
            while (!isInterrupted()) {
                for (Window window : Window.getWindows()) {
                    final JOptionPane pane = window instanceof JDialog && window.isShowing() ? find(window, JOptionPane.class) : null;
                    if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                        messages.add(String.valueOf(pane.getMessage()));
                        titles.add(((JDialog) window).getTitle());
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                pane.setValue(JOptionPane.NO_OPTION);
                            }
                        });
                    }
                }
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /**
         * Waits for the program's workers, then stops and closes the dialogs left open.
         */
        void finish() throws Exception {
            awaitWorkers();
            interrupt();
            join();
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    for (Window window : Window.getWindows()) {
                        if (window instanceof JDialog) {
                            window.dispose();
                        }
                    }
                }
            });
            DatabaseManager.rollback("db");
        }
    }

    /**
     * Waits for the program's own threads: a report's or an import's worker, which may still be
     * closing its queries (the next job shares the connection's statements).
     */
    static void awaitWorkers() throws Exception {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.welrira.axiom.") && !frame.getClassName().endsWith("Test")
                        && !frame.getClassName().contains("Test$") && !thread.getKey().getName().startsWith("AWT-")
                        && thread.getKey() != Thread.currentThread()) {
                    thread.getKey().join(30000);
                    break;
                }
            }
        }
    }

    @Before
    public void closeMessages() {
        messageCloser = new MessageCloser();
        messages = messageCloser.messages;
        titles = messageCloser.titles;
        messageCloser.start();
    }

    @After
    public void closeWindows() throws Exception {
        messageCloser.finish();
    }

    // ---------------------------------------------------------------- helpers

    interface Action {
        void run() throws Exception;
    }

    /**
     * Runs a user's action on the event thread without waiting, so a modal dialog it opens does
     * not hold the test.
     */
    static void later(final Action action) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    static void onEdt(final Action action) throws Exception {
        final Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * Clicks the menu item at the path (e.g. "Reports", "Customer", "Sales").
     */
    static void menu(String... path) {
        MenuElement element = navigation.getMenuBar();
        for (String text : path) {
            MenuElement next = null;
            for (MenuElement child : element.getSubElements()) {
                for (MenuElement item : child instanceof JMenuItem ? new MenuElement[] {child} : child.getSubElements()) {
                    if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText())) {
                        next = item;
                    }
                }
            }
            assertNotNull("no menu item " + text, next);
            element = next;
        }
        final JMenuItem item = (JMenuItem) element;
        later(new Action() {
            public void run() {
                item.doClick();
            }
        });
    }

    /**
     * The showing dialog with the title, waited for.
     */
    static JDialog dialog(String title) throws Exception {
        for (int i = 0; i < 400; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    @SuppressWarnings("unchecked")
    static <T> T find(Component component, Class<T> type) {
        Vector<T> found = all(component, type);
        return found.isEmpty() ? null : found.firstElement();
    }

    @SuppressWarnings("unchecked")
    static <T> Vector<T> all(Component component, Class<T> type) {
        Vector<T> found = new Vector<T>();
        if (type.isInstance(component)) {
            found.add((T) component);
        } else if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }

    /**
     * Sets the dialog's date choosers, in their order, to the given yyyy-MM-dd dates.
     */
    static void dates(final Container dialog, final String... dates) throws Exception {
        onEdt(new Action() {
            public void run() throws Exception {
                Vector<JDateChooser> choosers = all(dialog, JDateChooser.class);
                for (int i = 0; i < dates.length; i++) {
                    choosers.elementAt(i).setDate(DB_DATE.parse(dates[i]));
                }
            }
        });
    }

    /**
     * Chooses the item in the n-th of the dialog's combo boxes that list it.
     */
    static void choose(final Container dialog, final String item, final int n) throws Exception {
        onEdt(new Action() {
            public void run() {
                int found = 0;
                for (JComboBox box : all(dialog, JComboBox.class)) {
                    for (int i = 0; i < box.getItemCount(); i++) {
                        if (item.equals(String.valueOf(box.getItemAt(i))) && found++ == n) {
                            box.setSelectedIndex(i);
                            return;
                        }
                    }
                }
                fail("no combo box lists " + item);
            }
        });
    }

    static String year(int offset) {
        return "" + (Calendar.getInstance().get(Calendar.YEAR) + offset);
    }

    /**
     * Presses the button as a user does: the focus moves to it first (a date chooser that had it
     * reads its text back), then it is clicked.
     */
    static void press(Container dialog, String text) throws Exception {
        for (final AbstractButton button : all(dialog, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                onEdt(new Action() {
                    public void run() {
                        button.requestFocusInWindow();
                    }
                });
                Thread.sleep(300);
                later(new Action() {
                    public void run() {
                        button.doClick();
                    }
                });
                return;
            }
        }
        fail("no button " + text);
    }

    /**
     * The report file written after the action: the newest temporary file, once the report has
     * tried to open it (here that fails with a message) or, where the desktop opens it, once it
     * reads whole and no dialog is left. Any other message fails the test.
     */
    File report(int tempFilesBefore) throws Exception {
        for (int i = 0; i < 1200; i++) {
            for (String message : new Vector<String>(messages)) {
                if (!message.startsWith("Failed to show")) {
                    fail(message + " " + titles);
                }
            }
            if (Params.tempFiles.size() > tempFilesBefore) {
                File file = Params.tempFiles.lastElement();
                if (!messages.isEmpty()) {
                    return file;
                }
                boolean dialogs = false;
                for (Window window : Window.getWindows()) {
                    dialogs |= window instanceof JDialog && window.isShowing();
                }
                if (!dialogs && file.exists() && file.length() > 0 && whole(file)) {
                    return file;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no report written " + messages);
    }

    /**
     * Whether the file reads as a whole workbook (a CSV file: whether its size has settled).
     */
    static boolean whole(File file) throws Exception {
        if (!file.getName().endsWith(".xlsx")) {
            long length = file.length();
            Thread.sleep(500);
            return file.length() == length;
        }
        try (FileInputStream in = new FileInputStream(file); XSSFWorkbook workBook = new XSSFWorkbook(in)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The first sheet as rows of cell text (numbers as written by POI, e.g. "2.5").
     */
    static Vector<Vector<String>> sheet(File file) throws Exception {
        return sheet(file, 0);
    }

    static Vector<Vector<String>> sheet(File file, int index) throws Exception {
        Vector<Vector<String>> rows = new Vector<Vector<String>>();
        try (FileInputStream in = new FileInputStream(file); XSSFWorkbook workBook = new XSSFWorkbook(in)) {
            Sheet sheet = workBook.getSheetAt(index);
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Vector<String> cells = new Vector<String>();
                Row row = sheet.getRow(r);
                for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    cells.add(cell == null ? "" : cell.toString());
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    /**
     * The row whose first cell (or the cell at the column) holds the text.
     */
    static Vector<String> row(Vector<Vector<String>> sheet, int column, String text) {
        for (Vector<String> row : sheet) {
            if (row.size() > column && text.equals(row.elementAt(column))) {
                return row;
            }
        }
        throw new AssertionError("no row " + text + " in " + sheet);
    }

    static boolean contains(Vector<Vector<String>> sheet, String text) {
        for (Vector<String> row : sheet) {
            if (row.contains(text)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- customer reports

    /**
     * Cases per customer, product and month: 2 cases and 6 bottles of a 12-bottle case are 2.5
     * cases; the excluded product is left out; the customer's totals row adds the products.
     */
    @Test
    public void customerSalesByMonth() throws Exception {
        int before = Params.tempFiles.size();
        menu("Reports", "Customer", "Customer sales by month");
        JDialog dialog = dialog("Customer Sales By Month");
        dates(dialog, lastMonth, today);
        press(dialog, "Start");
        Vector<Vector<String>> sheet = sheet(report(before));

        Vector<String> heading = row(sheet, 0, "Report Wholesaler");
        assertEquals("Total", heading.lastElement());
        Vector<String> alpha = row(sheet, 0, "Report Alpha");
        assertEquals("2.5", alpha.lastElement());
        assertEquals("1.0", row(sheet, 0, "Report Beta").lastElement());
        assertEquals("3.5", row(sheet, 0, "Total").lastElement());
        assertFalse(contains(sheet, "Report Excluded"));
    }

    /**
     * A second customer trading as "Report Wholesaler", buying the same products, gets its own
     * block after the first one's whole block: two headings, the first closed by its 3.5 cases.
     */
    @Test
    public void customerSalesByMonthSharedTradingName() throws Exception {
        // Left uncommitted: the report reads it on the same connection and the test rolls it back.
        sql("insert into tblCustomer (ID, TradingName, CustomerTypeID) values (14022, 'Report Wholesaler', 1)");
        sql("insert into tblSalesOrder (ID, SalesOrderNumber, CustomerID, WarehouseID, OrderPlacedDate, DeliveryReportDate, Samples, BackOrder)"
                + " values (14043, 'RSO-3', 14022, 14030, '" + today + "', '" + today + "', 'F', 'F')");
        salesOrderItem(14043, 1, 14010, 1, 0, 100, 14071);
        salesOrderItem(14043, 2, 14011, 1, 0, 50, 14071);
        int before = Params.tempFiles.size();
        menu("Reports", "Customer", "Customer sales by month");
        JDialog dialog = dialog("Customer Sales By Month");
        dates(dialog, lastMonth, today);
        press(dialog, "Start");
        Vector<Vector<String>> sheet = sheet(report(before));

        int headings = 0;
        for (Vector<String> row : sheet) {
            headings += row.size() > 1 && row.elementAt(0).equals("Report Wholesaler") ? 1 : 0;
        }
        assertEquals(sheet.toString(), 2, headings);
        assertEquals("3.5", row(sheet, 0, "Total").lastElement());
    }

    /**
     * A reserve client's transfers in the dates, one of a product with no category, with reserve
     * accounts included: each product's cases under the client.
     */
    @Test
    public void customerSalesByMonthUncategorisedTransfer() throws Exception {
        product(14013, "RPT-N", "Report Uncategorised", 12, "F");
        sql("update tblProduct set ProductCategoryID = null where ID = 14013");
        sql("insert into tblTransferOrder (ID, TransferOrderNumber, WarehouseID, OldWarehouseID, OrderPlacedDate, DeliveryReportDate, BackOrder)"
                + " values (14092, 'RTO-3', 14031, 14030, '" + today + "', '" + today + "', 'F')");
        sql("insert into tblTransferOrderItem (TransferOrderID, ItemID, ProductID, CasesTransferred, BottlesTransferred)"
                + " values (14092, 1, 14013, 1, 0), (14092, 2, 14010, 2, 0)");
        int before = Params.tempFiles.size();
        menu("Reports", "Customer", "Customer sales by month");
        JDialog dialog = dialog("Customer Sales By Month");
        dates(dialog, lastMonth, today);
        press(dialog, " Reserve Accounts");
        press(dialog, "Start");
        Vector<Vector<String>> sheet = sheet(report(before));

        Vector<Vector<String>> client = new Vector<Vector<String>>(sheet.subList(sheet.indexOf(row(sheet, 0, "Report Reserve Client")), sheet.size()));
        assertEquals("1.0", row(client, 0, "Report Uncategorised").lastElement());
        assertEquals("2.0", row(client, 0, "Report Alpha").lastElement());
    }

    /**
     * Every sales line in the range with its cases and value, and totals.
     */
    @Test
    public void sales() throws Exception {
        int before = Params.tempFiles.size();
        menu("Reports", "Customer", "Sales");
        JDialog dialog = dialog("Sales Report");
        dates(dialog, lastMonth, today);
        press(dialog, "Start");
        Vector<Vector<String>> sheet = sheet(report(before));

        Vector<String> alpha = row(sheet, 4, "Report Alpha");
        assertEquals("Report Wholesaler", alpha.elementAt(0));
        assertEquals("RSO-1", alpha.elementAt(1));
        assertEquals("2.5", alpha.elementAt(5));
        assertEquals("300.0", alpha.elementAt(6));
        assertEquals("RSO-2", row(sheet, 4, "Report Beta").elementAt(1));
        // Other test classes' orders may fall in the dates too: the total is the sum of the lines.
        double cases = 0, value = 0;
        for (Vector<String> line : sheet) {
            if (line.size() > 6 && !line.elementAt(0).equals("Total") && line.elementAt(5).matches("-?[0-9.]+")) {
                cases += Double.parseDouble(line.elementAt(5));
                value += Double.parseDouble(line.elementAt(6));
            }
        }
        Vector<String> total = row(sheet, 0, "Total");
        assertEquals(cases, Double.parseDouble(total.elementAt(5)), 0.001);
        assertEquals(value, Double.parseDouble(total.elementAt(6)), 0.001);
        assertFalse(contains(sheet, "Report Excluded"));
    }

    /**
     * Each reserve client with stock gets a rent sheet and a stock value sheet, e-mailed (here
     * through the Outlook stand-in, which writes the message to a folder) under its account.
     */
    @Test
    public void reserveAccountRentAndStock() throws Exception {
        File outbox = new File(System.getProperty("java.io.tmpdir"), "Outlook Outbox");
        outbox.mkdirs();
        java.util.List<String> before = java.util.Arrays.asList(outbox.list());
        menu("Reports", "Customer", "Reserve account rent & stock");
        JDialog dialog = dialog("Reserve Account Rent & Stock");
        choose(dialog, "Report Reserve", 0);
        dates(dialog, lastMonth, today);
        press(dialog, "Start");

        File folder = null;
        for (int i = 0; i < 600 && folder == null; i++) {
            for (File file : outbox.listFiles()) {
                if (!before.contains(file.getName()) && new File(file, "message.txt").exists()) {
                    folder = file;
                }
            }
            Thread.sleep(100);
        }
        assertNotNull("no message " + messages, folder);
        String message = new String(java.nio.file.Files.readAllBytes(new File(folder, "message.txt").toPath()));
        assertTrue(message, message.contains("Private Reserve Account: RES14021"));
        File stock = null, rent = null;
        for (File file : folder.listFiles()) {
            stock = file.getName().startsWith("Reserve Account Stock") ? file : stock;
            rent = file.getName().startsWith("Reserve Account Rent") ? file : rent;
        }
        assertNotNull(message, rent);
        assertTrue(row(sheet(rent), 0, "RPT-A").contains("R-ROT-2"));
        Vector<String> alpha = row(sheet(stock), 0, "RPT-A");
        assertTrue(alpha.toString(), alpha.contains("R-ROT-2") && alpha.contains("Report Reserve"));
    }

    // ---------------------------------------------------------------- supplier reports

    /**
     * The master profit and loss row of a product: the euro case price at 0.5 is 60 in GBP, in
     * bond 64 with its costs, duty paid 94, 98 with distribution, margin 150 - 98 - 1 = 51, and
     * the price list's case price under "<code> UB".
     */
    @Test
    public void profitAndLoss() throws Exception {
        int before = Params.tempFiles.size();
        menu("Reports", "Supplier", "Profit & loss");
        Vector<Vector<String>> sheet = sheet(report(before));

        Vector<String> headings = sheet.elementAt(2);
        Vector<String> alpha = row(sheet, 0, "RPT-A");
        assertEquals("Price Per Case GBP", headings.elementAt(7));
        assertEquals("60.0", alpha.elementAt(7));
        assertEquals("64.0", alpha.elementAt(14));
        assertEquals("94.0", alpha.elementAt(18));
        assertEquals("98.0", alpha.elementAt(20));
        assertEquals("51.0", alpha.elementAt(25));
        assertEquals("100.0", alpha.elementAt(headings.indexOf("RTRADE UB")));
    }

    // ---------------------------------------------------------------- stock reports

    /**
     * The stock of the chosen warehouse valued: 10 cases at 120 euros a case at 0.5 is 600, and
     * the order's 24 of transport.
     */
    @Test
    public void stockValuation() throws Exception {
        int before = Params.tempFiles.size();
        menu("Reports", "Stock", "Stock valuation");
        JDialog dialog = dialog("Stock Valuation");
        choose(dialog, "Report Bond", 0);
        press(dialog, "Start");
        Vector<Vector<String>> sheet = sheet(report(before));

        Vector<String> alpha = row(sheet, 0, "RPT-A");
        assertEquals("Report Bond", alpha.elementAt(3));
        assertEquals("624.00", alpha.elementAt(17));
        assertEquals(4, sheet.size());
    }

    /**
     * Over 6 months: 10 cases in stock, 5 on order due this month, 72 bottles sold is 1 case a
     * month, so 14 cases at the end of this month and 13 at the end of the next.
     */
    @Test
    public void stockForecast() throws Exception {
        int before = Params.tempFiles.size();
        menu("Reports", "Stock", "Stock forecast");
        JDialog dialog = dialog("Stock Forecast");
        choose(dialog, "Report Brand", 0);
        press(dialog, "Start");
        Vector<Vector<String>> sheet = sheet(report(before));

        Vector<String> alpha = row(sheet, 1, "RPT-A");
        assertEquals("Report Supplier", alpha.elementAt(0));
        assertEquals("6.0", alpha.elementAt(3));
        assertEquals("10.0", alpha.elementAt(4));
        assertEquals("5.0", alpha.elementAt(5));
        assertEquals("1.0", alpha.elementAt(6));
        assertEquals("14.0", alpha.elementAt(7));
        assertEquals("13.0", alpha.elementAt(8));
        assertEquals(13, alpha.size());
    }

    /**
     * This year's and last year's cases per product and month, with the year on year variance.
     */
    @Test
    public void customerSalesByMonthYearOnYear() throws Exception {
        int before = Params.tempFiles.size();
        menu("Reports", "Customer", "Customer sales by month year on year");
        JDialog dialog = dialog("Customer Sales By Month Year On Year");
        choose(dialog, year(-1), 0);
        choose(dialog, year(0), 1);
        press(dialog, "Start");
        Vector<Vector<String>> sheet = sheet(report(before));

        for (Vector<String> row : sheet) {
            if (row.size() > 1 && row.elementAt(0).equals("Report Alpha") && row.elementAt(1).equals(year(0))) {
                assertEquals("2.5", row.lastElement());
                return;
            }
        }
        fail("no row for this year's Alpha in " + sheet);
    }

    /**
     * With reserve accounts, a reserve bond of no client whose ID is a customer's (a case of Alpha
     * moved to it today) gets its own block; the customer's Alpha keeps its own cases.
     */
    @Test
    public void customerSalesByMonthYearOnYearReserveBond() throws Exception {
        // Left uncommitted: the report reads it on the same connection and the test rolls it back.
        sql("insert into tblWarehouse (ID, Name, ReserveAccount) values (14020, 'Report Loose Bond', 'T')");
        sql("insert into tblTransferOrder (ID, TransferOrderNumber, WarehouseID, OldWarehouseID, OrderPlacedDate, DeliveryReportDate, BackOrder)"
                + " values (14092, 'RTO-3', 14020, 14030, '" + today + "', '" + today + "', 'F')");
        sql("insert into tblTransferOrderItem (TransferOrderID, ItemID, ProductID, CasesTransferred, BottlesTransferred) values (14092, 1, 14010, 1, 0)");
        int before = Params.tempFiles.size();
        menu("Reports", "Customer", "Customer sales by month year on year");
        JDialog dialog = dialog("Customer Sales By Month Year On Year");
        choose(dialog, year(-1), 0);
        choose(dialog, year(0), 1);
        press(dialog, " Reserve Accounts");
        press(dialog, "Start");
        Vector<Vector<String>> sheet = sheet(report(before));

        assertTrue(sheet.toString(), contains(sheet, "Report Loose Bond"));
        for (Vector<String> row : sheet.subList(sheet.indexOf(row(sheet, 0, "Report Wholesaler")), sheet.size())) {
            if (row.size() > 1 && row.elementAt(0).equals("Report Alpha") && row.elementAt(1).equals(year(0))) {
                assertEquals("2.5", row.lastElement());
                return;
            }
        }
        fail("no row for the wholesaler's Alpha this year in " + sheet);
    }

    /**
     * Nothing was sold last year, so each month's variance, product's and customer's, is 0%
     * like the year-to-date one, not an error cell.
     */
    @Test
    public void customerSalesByMonthYearOnYearVarianceFromNothing() throws Exception {
        int before = Params.tempFiles.size();
        menu("Reports", "Customer", "Customer sales by month year on year");
        JDialog dialog = dialog("Customer Sales By Month Year On Year");
        choose(dialog, year(-1), 0);
        choose(dialog, year(0), 1);
        press(dialog, "Start");
        Vector<Vector<String>> sheet = sheet(report(before));

        assertEquals("0.0", row(sheet, 1, "Variance").elementAt(2));
        assertFalse(sheet.toString(), sheet.toString().contains("#"));
    }

    /**
     * The wholesaler's POS on the brand's sheet: 10 shelf talkers sent for a launch.
     */
    @Test
    public void customerPOS() throws Exception {
        int before = Params.tempFiles.size();
        menu("Reports", "Customer", "Customer POS");
        JDialog dialog = dialog("Customer POS");
        choose(dialog, "Report Brand", 0);
        press(dialog, "Start");
        File file = report(before);
        try (FileInputStream in = new FileInputStream(file); XSSFWorkbook workBook = new XSSFWorkbook(in)) {
            assertEquals("Report Brand", workBook.getSheetName(0));
        }
        Vector<String> pos = row(sheet(file), 0, "RPOS-1");
        assertTrue(pos.toString(), pos.contains("Report Wholesaler") && pos.contains("10.0") && pos.contains("Launch"));
    }

    /**
     * Brands Excel refuses as sheet names still get a sheet each: one named only by case apart
     * from "Report Brand", and one with a slash.
     */
    @Test
    public void customerPOSSheetNames() throws Exception {
        // Left uncommitted: the report reads it on the same connection and the test rolls it back.
        sql("insert into tblBrand (ID, Name) values (14104, 'REPORT BRAND'), (14105, 'Report Gin/Tonic')");
        sql("insert into tblPOSProduct (ID, ProductCode, BrandID, POSProductCategoryID) values (14106, 'RPOS-2', 14104, 14101), (14107, 'RPOS-3', 14105, 14101)");
        sql("insert into tblPOSStock (ID, POSProductID, WarehouseID, QtyInStock) values (14108, 14106, 14030, 5), (14109, 14107, 14030, 5)");
        sql("insert into tblCustomerPOS (CustomerID, ID, POSStockID, QtySent) values (14020, 2, 14108, 1), (14020, 3, 14109, 1)");
        int before = Params.tempFiles.size();
        menu("Reports", "Customer", "Customer POS");
        JDialog dialog = dialog("Customer POS");
        choose(dialog, "Report POS Category", 0);
        press(dialog, "Start");
        File file = report(before);
        try (FileInputStream in = new FileInputStream(file); XSSFWorkbook workBook = new XSSFWorkbook(in)) {
            assertEquals("Report Gin Tonic", workBook.getSheetName(2));
        }
        row(sheet(file, 0), 0, "RPOS-2");
        row(sheet(file, 1), 0, "RPOS-1");
    }

    /**
     * The brand's listings in the dates: Alpha newly listed by the wholesaler, under its rep.
     */
    @Test
    public void brandReport() throws Exception {
        int before = Params.tempFiles.size();
        menu("Reports", "Customer", "Brand report");
        JDialog dialog = dialog("Brand Report");
        dates(dialog, today, today);
        choose(dialog, "Report Brand", 0);
        press(dialog, "Start");
        Vector<String> listing = row(sheet(report(before)), 1, "Report Alpha");
        assertEquals("Report Rep", listing.elementAt(0));
        assertTrue(listing.toString(), listing.contains("Report Wholesaler") && listing.contains("Report Listing"));
    }

    /**
     * An X under each wholesaler that stocks the product.
     */
    @Test
    public void rtm() throws Exception {
        int before = Params.tempFiles.size();
        menu("Reports", "Customer", "RTM");
        Vector<Vector<String>> sheet = sheet(report(before));
        int column = sheet.elementAt(0).indexOf("Report Wholesaler");
        assertTrue(sheet.elementAt(0).toString(), column > 0);
        assertEquals("X", row(sheet, 0, "Report Alpha").elementAt(column));
    }

    /**
     * The day's visit with its notes and a tick under the brand talked about.
     */
    @Test
    public void customerTaskSummary() throws Exception {
        int before = Params.tempFiles.size();
        menu("Reports", "Tasks", "Customer task summary");
        JDialog dialog = dialog("Customer Task Summary Report");
        dates(dialog, today, today);
        press(dialog, "Start");
        Vector<Vector<String>> sheet = sheet(report(before));
        Vector<String> task = row(sheet, 1, "Report Wholesaler");
        assertEquals("Report Rep", task.elementAt(0));
        assertTrue(task.toString(), task.contains("Before") && task.contains("After"));
        int brand = -1;
        for (Vector<String> row : sheet) {
            brand = Math.max(brand, row.indexOf("Report Brand"));
        }
        assertTrue(brand > 0);
        assertFalse(task.elementAt(brand).equals(""));
    }

    /**
     * The supplier's products by month for the two years, each year closed by the supplier's
     * totals row, with the stock in the default warehouse (none for Beta). With reserve accounts,
     * the block of a reserve client whose ID is the supplier's (a case of Alpha moved to its bond
     * today) comes first, closed by its own totals before the supplier's title.
     */
    @Test
    public void supplierSalesByMonthYearOnYear() throws Exception {
        // Left uncommitted: the report reads it on the same connection and the test rolls it back.
        sql("update tblParameters set DefaultStockWarehouseID = 14030 where ID = 1");
        sql("insert into tblCustomer (ID, TradingName, CustomerTypeID) values (14001, 'Report Anchor Inn', 10)");
        sql("insert into tblWarehouse (ID, Name, ReserveAccount, ReserveCustomerID) values (14032, 'Report Anchor Bond', 'T', 14001)");
        sql("insert into tblTransferOrder (ID, TransferOrderNumber, WarehouseID, OldWarehouseID, OrderPlacedDate, DeliveryReportDate, BackOrder)"
                + " values (14091, 'RTO-2', 14032, 14030, '" + today + "', '" + today + "', 'F')");
        sql("insert into tblTransferOrderItem (TransferOrderID, ItemID, ProductID, CasesRequested, BottlesRequested) values (14091, 1, 14010, 1, 0)");
        int before = Params.tempFiles.size();
        menu("Reports", "Supplier", "Supplier sales by month year on year");
        JDialog dialog = dialog("Supplier Sales By Month Year On Year");
        choose(dialog, year(-1), 0);
        choose(dialog, year(0), 1);
        choose(dialog, "Report Supplier", 0);
        press(dialog, " Reserve Accounts");
        press(dialog, "Start");
        Vector<Vector<String>> sheet = sheet(report(before));

        Vector<Vector<String>> reserve = new Vector<Vector<String>>(sheet.subList(sheet.indexOf(row(sheet, 0, "Report Anchor Inn")), sheet.size()));
        assertEquals("1.0", row(reserve, 0, "Total").elementAt(2 + 12));
        Vector<Vector<String>> supplier = new Vector<Vector<String>>(sheet.subList(sheet.indexOf(row(sheet, 0, "Report Supplier")), sheet.size()));
        // Beta was sold last month, which may be last year.
        double thisYear = 2.5 + (lastMonth.startsWith(year(0)) ? 1 : 0);
        Vector<String> alpha = row(supplier, 0, "RPT-A");
        assertEquals("2.5", alpha.elementAt(2 + 12));
        assertEquals("10.0", alpha.elementAt(2 + 12 + 2));
        assertEquals("0.0", row(supplier, 0, "RPT-B").elementAt(2 + 12 + 2));
        Vector<String> total = row(supplier, 0, "Total");
        assertEquals(sheet.toString(), "" + thisYear, total.elementAt(2 + 12));
    }

    /**
     * Back orders of the warehouse, gathered per product on the first sheet.
     */
    @Test
    public void backOrders() throws Exception {
        int before = Params.tempFiles.size();
        menu("Reports", "Warehouse", "Back orders");
        JDialog dialog = dialog("Back Orders");
        choose(dialog, "Report Bond", 0);
        press(dialog, "Start");
        File file = report(before);
        assertEquals("3.0", row(sheet(file, 0), 0, "RPT-B").elementAt(2));
        Vector<String> order = row(sheet(file, 1), 0, "RPT-B");
        assertTrue(order.toString(), order.contains("RSO-BO") && order.contains("Report Wholesaler"));
    }

    /**
     * The reserve bond's rotation at its under bond case price: 2 cases at 120.
     */
    @Test
    public void reserveAccountStock() throws Exception {
        int before = Params.tempFiles.size();
        menu("Reports", "Stock", "Reserve account stock");
        JDialog dialog = dialog("Reserve Account Stock");
        choose(dialog, "Report Reserve", 0);
        press(dialog, "Start");
        Vector<Vector<String>> sheet = sheet(report(before));
        assertTrue(sheet.toString(), contains(sheet, "Report Reserve (RES14021)"));
        Vector<String> alpha = row(sheet, 0, "RPT-A");
        assertTrue(alpha.toString(), alpha.contains("R-ROT-2") && alpha.contains("2.0") && alpha.contains("240.0"));
    }

    /**
     * A reserve bond with no stock moved to it: the sheet is still written, its report total 0.
     */
    @Test
    public void reserveAccountStockOfAnEmptyBond() throws Exception {
        // Left uncommitted: the report reads it on the same connection and the test rolls it back.
        sql("insert into tblWarehouse (ID, Name, ReserveAccount) values (14033, 'Report Empty Bond', 'T')");
        int before = Params.tempFiles.size();
        menu("Reports", "Stock", "Reserve account stock");
        JDialog dialog = dialog("Reserve Account Stock");
        choose(dialog, "Report Empty Bond", 0);
        press(dialog, "Start");
        assertEquals("0", row(sheet(report(before)), 5, "Report Total:").elementAt(6));
    }

    // ---------------------------------------------------------------- screen exports

    /**
     * The Customers screen's two exports: a row per contact; in the CSV file each value quoted
     * once.
     */
    @Test
    public void customersToExcelAndCSV() throws Exception {
        int before = Params.tempFiles.size();
        later(new Action() {
            public void run() throws Exception {
                new ExportCustomersToExcel(" where tblCustomer.ID = 14020", 0, "asc", 0, 0);
            }
        });
        Vector<String> customer = row(sheet(report(before)), 2, "Report Wholesaler");
        assertEquals("00014020", customer.elementAt(1));
        assertTrue(customer.toString(), customer.contains("Ann") && customer.contains("Report Buyer"));

        messages.clear();
        before = Params.tempFiles.size();
        later(new Action() {
            public void run() throws Exception {
                new ExportCustomersToCSV(" where tblCustomer.ID = 14020", 0, "asc", 0, 0);
            }
        });
        String csv = new String(java.nio.file.Files.readAllBytes(report(before).toPath()));
        assertTrue(csv, csv.contains("\"Wholesaler\",00014020,\"Report Wholesaler\","));
        assertTrue(csv, csv.contains(",\"Ann\",\"Buyer\",\"Report Buyer\""));
    }

    /**
     * A contact without an email shows the customer's, not the email of the contact before it.
     */
    @Test
    public void customersToCSVContactWithoutEmail() throws Exception {
        sql("insert into tblCustomer (ID, TradingName, CustomerTypeID, EmailAddress) values (14160, 'Report Mailer', 1, 'co@example.com')");
        sql("insert into tblContact (ID, Forenames, Surname, EmailAddress) values (14161, 'Cy', 'First', 'cy@example.com')");
        sql("insert into tblContact (ID, Forenames, Surname) values (14162, 'Di', 'Second')");
        sql("insert into tblCustomerContact (CustomerID, ContactID, ContactPositionID) values (14160, 14161, 0)");
        sql("insert into tblCustomerContact (CustomerID, ContactID, ContactPositionID) values (14160, 14162, 0)");
        DatabaseManager.commit("db");
        int before = Params.tempFiles.size();
        later(new Action() {
            public void run() throws Exception {
                new ExportCustomersToCSV(" where tblCustomer.ID = 14160", 0, "asc", 0, 0);
            }
        });
        String csv = new String(java.nio.file.Files.readAllBytes(report(before).toPath()));
        assertTrue(csv, csv.contains("\"cy@example.com\",,\"Cy\"") && csv.contains("\"co@example.com\",,\"Di\""));
    }

    /**
     * The POS Products and POS Stock screens' exports: 50 in stock, 10 with customers.
     */
    @Test
    public void posProductsAndStock() throws Exception {
        Vector<String> product = row(sheet(new ExportPOSProductsToExcel(Params.frame, " where tblPOSProduct.ID = 14100", 0, "asc").writeToFile()), 0, "RPOS-1");
        assertEquals("[RPOS-1, Report Shelf Talker, Report Supplier, Report Brand, Report POS Category, 50.0, 10.0]", product.toString());
        Vector<String> stock = row(sheet(new ExportPOSStockToExcel(Params.frame, " where tblPOSStock.ID = 14102", 0, "asc").writeToFile()), 0, "RPOS-1");
        assertTrue(stock.toString(), stock.contains("Report Bond") && stock.contains("50.0") && stock.contains("10.0"));
    }

    /**
     * The Product Market Value screen's export of current values.
     */
    @Test
    public void productMarketValue() throws Exception {
        int before = Params.tempFiles.size();
        later(new Action() {
            public void run() throws Exception {
                new ExportProductMarketValueToExcel(true, 0, "asc");
            }
        });
        Vector<String> alpha = row(sheet(report(before)), 0, "RPT-A");
        assertTrue(alpha.toString(), alpha.contains("15.0") || alpha.contains("15.00"));
    }
}
