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
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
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

    private final Vector<String> messages = new Vector<String>();
    private Thread messageCloser;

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
        if (Params.navigation == null) {
            Params.navigation = new Navigation();
        }
        Calendar date = Calendar.getInstance();
        today = DB_DATE.format(date.getTime());
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.add(Calendar.MONTH, -1);
        lastMonth = DB_DATE.format(date.getTime());

        sql("insert into tblCurrency (ID, Code, Name) values (14005, 'REU', 'Report euro')");
        sql("insert into tblExchangeRate (ID, CurrencyID, EffectiveDate, ExchangeRate) values (14006, 14005, '2000-01-01', 0.5)");
        sql("insert into tblSupplier (ID, Name, SupplierType, CurrencyID, IncludeOnStockForecast, ExcludeCurrentMonthFromSalesReport, LeadTimeInWeeks)"
                + " values (14001, 'Report Supplier', 1, 14005, 'T', 'F', 6)");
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
        salesOrder(14040, "RSO-1", today);
        salesOrderItem(14040, 1, 14010, 2, 6, 300);
        salesOrderItem(14040, 2, 14012, 5, 0, 500);
        salesOrder(14041, "RSO-2", lastMonth);
        salesOrderItem(14041, 1, 14011, 1, 0, 50);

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
        DatabaseManager.commit("db");
    }

    static void product(long id, String code, String name, int bottlesPerCase, String excludeFromSalesReport) throws Exception {
        sql("insert into tblProduct (ID, ProductCode, ProductName, BottlesPerCase, SupplierID, BrandID, ProductCategoryID, Inactive,"
                + " ExcludeFromSalesReport, IncludeOnSupplierSalesReport) values (" + id + ", '" + code + "', '" + name + "', "
                + bottlesPerCase + ", 14001, 14002, 14003, 'F', '" + excludeFromSalesReport + "', 'T')");
    }

    static void salesOrder(long id, String number, String date) throws Exception {
        sql("insert into tblSalesOrder (ID, SalesOrderNumber, CustomerID, WarehouseID, OrderPlacedDate, Samples, BackOrder)"
                + " values (" + id + ", '" + number + "', 14020, 14030, '" + date + "', 'F', 'F')");
    }

    static void salesOrderItem(long order, int item, long product, int cases, int bottles, double price) throws Exception {
        sql("insert into tblSalesOrderItem (SalesOrderID, ItemID, ProductID, CasesOrdered, BottlesOrdered, TotalBottlesReLanded, TotalPrice, StockItemID)"
                + " values (" + order + ", " + item + ", " + product + ", " + cases + ", " + bottles + ", 0, " + price + ", 14071)");
    }

    /**
     * Answers every message box (the desktop here cannot open the written file, which is the
     * last thing each report does) and keeps its text.
     */
    @Before
    public void closeMessages() {
        messageCloser = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    for (Window window : Window.getWindows()) {
                        final JOptionPane pane = window instanceof JDialog && window.isShowing() ? find(window, JOptionPane.class) : null;
                        if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                            messages.add(String.valueOf(pane.getMessage()));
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
        };
        messageCloser.start();
    }

    @After
    public void closeWindows() throws Exception {
        messageCloser.interrupt();
        messageCloser.join();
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
        MenuElement element = Params.navigation.getMenuBar();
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
     * Chooses the item in the dialog's combo box at the index (in their order).
     */
    static void choose(final Container dialog, final int index, final Object item) throws Exception {
        onEdt(new Action() {
            public void run() {
                all(dialog, JComboBox.class).elementAt(index).setSelectedItem(item);
            }
        });
    }

    static void type(final Container dialog, final int index, final String text) throws Exception {
        onEdt(new Action() {
            public void run() {
                all(dialog, JTextComponent.class).elementAt(index).setText(text);
            }
        });
    }

    static void press(Container dialog, String text) {
        for (final AbstractButton button : all(dialog, AbstractButton.class)) {
            if (text.equals(button.getText())) {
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
            for (String message : messages) {
                if (!message.startsWith("Failed to show")) {
                    fail(message);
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
                if (!dialogs && file.exists() && file.length() > 0) {
                    return file;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no report written " + messages);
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
        Vector<String> total = row(sheet, 0, "Total");
        assertEquals("3.5", total.elementAt(5));
        assertEquals("350.0", total.elementAt(6));
        assertFalse(contains(sheet, "Report Excluded"));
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
        choose(dialog, 0, "Report Bond");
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
        choose(dialog, 0, "Report Brand");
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
}
