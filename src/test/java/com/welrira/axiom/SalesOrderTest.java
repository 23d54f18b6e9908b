/*
 * Drives the sales order screens against a test database and checks their effects by SQL. A
 * class-level setup inserts a currency, a warehouse, a customer and two products, each with one
 * stock row and one rotation, then commits them. Before each test a background thread starts to
 * answer every message box with No and record its text. Then, on the event thread, a new order is
 * opened with the customer chosen. Tests add items through the item table and check stock, order
 * rows, audit trail, search, export and printed reports. After each test the window is disposed,
 * the message thread is stopped and the connection is rolled back.
 */
package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A sales order made in the Sales Order Details window of the Sales Orders screen, with items
 * taken from rotations of two products as the stock chooser hands them over.
 */
public class SalesOrderTest {

    /**
     * Rotation IDs inserted by data(): 1908 belongs to product and stock 1904 (SO-A), and 1909 to
     * 1905 (SO-B).
     */
    private static final long STOCK_ITEM_A = 1908, STOCK_ITEM_B = 1909;

    private SalesOrders salesOrders;
    private SalesOrderDetails details;
    /**
     * Written by the message closer thread and read by the test thread; Vector's methods are
     * synchronized, so both can use it.
     */
    private Vector<String> messages = new Vector<String>();
    private Thread messageCloser;

    interface Step {
        void run() throws Exception;
    }

    /**
     * Runs a step of the screens on the event thread, as a user's action runs.
     */
    static void edt(final Step step) throws Exception {
        // A one-element array lets the anonymous Runnable pass a checked exception back, since its
        // run() cannot throw one.
        final Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    step.run();
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        // Rethrown after invokeAndWait returns, so the test sees the screen's own exception on its
        // thread.
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private static void sql(String statement) throws Exception {
        DatabaseManager.executeUpdate("db_statement", statement);
    }

    /**
     * Reads column 1 of the first row, so the query must return at least one row.
     */
    private static int value(String query) throws Exception {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        resultSet.next();
        int value = resultSet.getInt(1);
        resultSet.close();
        return value;
    }

    @BeforeClass
    public static void data() throws Exception {
        TestDatabase.open();
        // Created only when absent, so instances already set in the same JVM are kept.
        if (Params.crystalReport == null) {
            Params.crystalReport = new CrystalReport();
        }
        if (Params.navigation == null) {
            Params.navigation = new Navigation();
        }
        sql("insert into tblCurrency (ID, Code, Name, Symbol) values (901, 'GBP', 'Sterling', '')");
        sql("insert into tblWarehouse (ID, Name, SalesOrderNumberCode, TransmitOrdersToEDI, ReserveAccount, PalletServiceAvailable)"
                + " values (902, 'Bonded store', 'B', 'T', 'F', 'F')");
        sql("insert into tblCustomer (ID, TradingName, DutyStatusID, SalesOrderCurrencyID, HasAllocations, CollectOrders)"
                + " values (903, 'Order Customer', 1, 901, 'F', 'F')");
        // Each row is the product ID (also used as its stock ID), the product code, and the
        // rotation's stock item ID. Each product gets 10 cases of 12, so 120 bottles, in one
        // rotation named 'R' plus the code, matching what orderCases passes.
        String[][] products = {{"1904", "SO-A", "1908"}, {"1905", "SO-B", "1909"}};
        for (String[] p : products) {
            sql("insert into tblProduct (ID, ProductCode, ProductName, BottlesPerCase, CaseDuty, HasAllocations, FirstComeFirstServed, HasBottleNumbers)"
                    + " values (" + p[0] + ", '" + p[1] + "', '" + p[1] + " wine', 12, 20, 'F', 'F', 'F')");
            sql("insert into tblStock (ID, ProductID, WarehouseID, WholeCases, LooseBottles, TotalBottles, WholeCasesFrozen, LooseBottlesFrozen, TotalBottlesFrozen)"
                    + " values (" + p[0] + ", " + p[0] + ", 902, 10, 0, 120, 0, 0, 0)");
            sql("insert into tblStockItem (ID, StockID, RotationNumber, WholeCases, LooseBottles, TotalBottles, DutyPaid, Frozen)"
                    + " values (" + p[2] + ", " + p[0] + ", 'R" + p[1] + "', 10, 0, 120, 'F', 'F')");
            // Lists each product as stocked for the customer.
            sql("insert into tblCustomerProductStocked (CustomerID, ID, ProductID) values (903, " + p[0] + ", " + p[0] + ")");
        }
        // New orders pick up this warehouse as their default.
        sql("update tblParameters set DefaultStockWarehouseID = 902 where ID = 1");
        // Committed so the rollback after each test leaves these rows in place.
        DatabaseManager.commit("db");
    }

    /**
     * Answers every message box the screens show (No to questions) and keeps its text, until the
     * returned thread is interrupted.
     */
    static Thread messageCloser(final Vector<String> messages) {
        // Polls every 200 ms, so a message box stays open for up to that long before it is
        // answered.
        Thread messageCloser = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    for (Window window : Window.getWindows()) {
                        final JOptionPane pane = find(window, JOptionPane.class);
                        // Only showing dialogs that hold an option pane are answered, so ordinary
                        // dialogs and frames are left alone.
                        if (window instanceof JDialog && window.isShowing() && pane != null) {
                            messages.add(String.valueOf(pane.getMessage()));
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    // Setting the pane's value closes its dialog; this runs on the
                                    // event thread, which owns the pane.
                                    pane.setValue(JOptionPane.NO_OPTION);
                                }
                            });
                        }
                    }
                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                        // An interrupt during sleep clears the flag, so the thread has to return
                        // here; the loop test catches interrupts that arrive between sleeps.
                        return;
                    }
                }
            }
        };
        messageCloser.start();
        return messageCloser;
    }

    /**
     * The closer starts before the window opens, so a message raised by add() or by choosing the
     * customer is answered instead of blocking the event thread.
     */
    @Before
    public void openOrder() throws Exception {
        messageCloser = messageCloser(messages);

        edt(new Step() {
            public void run() throws Exception {
                salesOrders = new SalesOrders();
                details = new SalesOrderDetails(salesOrders);
                details.add();
                // The new order has the default stock warehouse; the customer is chosen in its box.
                select(window(), "Order Customer");
            }
        });
    }

    @After
    public void closeOrder() throws Exception {
        edt(new Step() {
            public void run() throws Exception {
                // Disposing the window starts its close, which may ask about unsaved changes.
                window().dispose();
            }
        });
        // Closing may ask about unsaved changes; the answer comes from the message closer, and the
        // window stops checking for changes once the close has gone through.
        final boolean[] closing = {true};
        // Polls up to 200 times at 50 ms, about 10 s, reading the private checkModified flag on
        // the event thread until it turns false.
        for (int i = 0; i < 200 && closing[0]; i++) {
            Thread.sleep(50);
            edt(() -> closing[0] = (Boolean) ProductsTest.field(details, "checkModified"));
        }
        // Interrupt and join so that no closer survives into the next test and answers its
        // messages.
        messageCloser.interrupt();
        messageCloser.join();
        // Undoes the orders and stock changes the test made without committing; the committed
        // fixture stays.
        DatabaseManager.rollback("db");
    }

    /**
     * Depth-first search: returns the component itself if it matches, otherwise the first match
     * among its descendants in child order, or null if none is found.
     */
    @SuppressWarnings("unchecked")
    static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return (T) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first showing frame with this title; the AssertionError fails the test when none
     * is open.
     */
    private static Frame window() {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && "Sales Order Details".equals(frame.getTitle())) {
                return frame;
            }
        }
        throw new AssertionError("No Sales Order Details window");
    }

    /**
     * Matches by prefix, so a combo item showing more text after the customer name still matches;
     * the search recurses into nested containers.
     */
    private static void select(Container container, String item) {
        for (Component child : container.getComponents()) {
            if (child instanceof JComboBox) {
                JComboBox box = (JComboBox) child;
                for (int i = 0; i < box.getItemCount(); i++) {
                    if (String.valueOf(box.getItemAt(i)).startsWith(item)) {
                        box.setSelectedIndex(i);
                        return;
                    }
                }
            } else if (child instanceof Container) {
                select((Container) child, item);
            }
        }
    }

    /**
     * Adds the rotation as the stock chooser does and enters the cases ordered, which saves.
     */
    private void orderCases(final long stockItemID, final long productID, final String code, final int cases) throws Exception {
        // Runs on the event thread because the table edit triggers the screen's save and any stock
        // message.
        edt(new Step() {
            public void run() throws Exception {
                SalesOrderItems items = find(window(), SalesOrderItems.class);
                // The rotation name is built the same way as in data(), 'R' plus the code.
                items.selectProduct(stockItemID, productID, code, code + " wine", "R" + code, "");
                TableModel model = find(items, JTable.class).getModel();
                // Column 4 holds the cases; it is set as a String on the last row, the one
                // selectProduct just added.
                model.setValueAt("" + cases, model.getRowCount() - 1, 4);
            }
        });
    }

    private long salesOrderID() throws Exception {
        // Finds the order's database ID through the order number shown in the SalesOrder panel.
        return value("select ID from tblSalesOrder where SalesOrderNumber = '" + find(window(), SalesOrder.class).getSalesOrderNumber() + "'");
    }

    /**
     * The screen works with 12 bottles a case: 2 cases of SO-A take 24 of 120 bottles, leaving 96,
     * and 3 cases of SO-B take 36, leaving 84, with the rotation going from 10 to 7 whole cases.
     */
    @Test
    public void twoItemsTakeFreeStockAndDeletingTheOrderGivesItBack() throws Exception {
        orderCases(STOCK_ITEM_A, 1904, "SO-A", 2);
        orderCases(STOCK_ITEM_B, 1905, "SO-B", 3);

        // The recorded message texts form the failure message, so a refused stock move shows why.
        assertEquals(messages.toString(), 96, value("select TotalBottles from tblStock where ID = 1904"));
        assertEquals(84, value("select TotalBottles from tblStock where ID = 1905"));
        assertEquals(7, value("select WholeCases from tblStockItem where ID = 1909"));
        assertEquals(2, value("select count(*) from tblSalesOrderItem where SalesOrderID = " + salesOrderID()));
        // The order's audit trail must have at least one row for each of its two items.
        assertTrue(value("select count(*) from tblStockAuditTrail where SalesOrderID = " + salesOrderID()) >= 2);

        // Find: "Transmitted to LCB: No" lists the order, which no transmission file holds yet.
        final String[] whereClause = new String[1];
        edt(new Step() {
            public void run() throws Exception {
                SalesOrderSearch search = new SalesOrderSearch(salesOrders, Params.frame);
                search.loadDropdowns();
                search.init();
                ((JComboBox) WarehousesTest.field(search, "transmittedToLCB")).setSelectedIndex(SalesOrderSearch.booleanValue_NO);
                // The where clause is built from the search's fields as set here, and the query
                // below adds 'and' after it.
                whereClause[0] = search.getWhereClause();
            }
        });
        // The result must find exactly this order.
        assertEquals(1, value("select count(*) from tblSalesOrder" + whereClause[0] + " and tblSalesOrder.ID = " + salesOrderID()));

        // The order was added to the list and is its selected row.
        edt(new Step() {
            public void run() throws Exception {
                // Deletion must return every bottle: both stocks go back to 120 and rotation 1909
                // to 10 cases.
                salesOrders.delete();
            }
        });

        assertEquals(120, value("select TotalBottles from tblStock where ID = 1904"));
        assertEquals(120, value("select TotalBottles from tblStock where ID = 1905"));
        assertEquals(10, value("select WholeCases from tblStockItem where ID = 1909"));
        // No item row is left whose order has been deleted.
        assertEquals(0, value("select count(*) from tblSalesOrderItem where SalesOrderID not in (select ID from tblSalesOrder)"));
    }

    @Test
    public void casesOverTheRotationsStockAreRefused() throws Exception {
        // The model is taken once, before the order, and read again after the refusal.
        TableModel model = find(find(window(), SalesOrderItems.class), JTable.class).getModel();

        // 11 cases is more than the rotation's 10.
        orderCases(STOCK_ITEM_A, 1904, "SO-A", 11);

        assertTrue(messages.toString(), messages.contains("There is not enough stock available on the stock item"));
        // The refused row's cases cell goes back to "0" and stock is untouched.
        assertEquals("0", model.getValueAt(0, 4));
        assertEquals(120, value("select TotalBottles from tblStock where ID = 1904"));
    }

    @Test
    public void exportedSheetHoldsTheItems() throws Exception {
        orderCases(STOCK_ITEM_A, 1904, "SO-A", 1);
        orderCases(STOCK_ITEM_B, 1905, "SO-B", 1);

        // Read before the export, since the event-thread step needs the ID as a final value.
        final long salesOrderID = salesOrderID();
        final File[] exportFile = new File[1];
        edt(new Step() {
            public void run() throws Exception {
                exportFile[0] = new ExportSalesOrderToExcel(Params.frame, salesOrderID, 0, 0, true).writeToFile();
            }
        });
        // The text of the written sheet must name both products.
        String sheet = StockTest.sheetText(exportFile[0]);

        assertTrue(sheet, sheet.contains("SO-A"));
        assertTrue(sheet, sheet.contains("SO-B"));
        SalesOrder.deleteSalesOrder(salesOrderID);
    }

    /**
     * Warehouse > Sales orders, print: each order selected in the list goes through the sales order
     * report (the question on prices answered No) to a PDF that is printed, or whose place is told
     * where nothing prints.
     */
    @Test
    public void selectedOrdersArePrinted() throws Exception {
        // These orders are committed, so unlike the other tests' changes they remain after this
        // test's rollback.
        sql("insert into tblSalesOrder (ID, SalesOrderNumber, OrderPlacedDate, WarehouseID, CustomerID) values (1341, 'SPRN1', CURRENT_DATE, 902, 903)");
        sql("insert into tblSalesOrder (ID, SalesOrderNumber, OrderPlacedDate, WarehouseID, CustomerID) values (1342, 'SPRN2', CURRENT_DATE, 902, 903)");
        DatabaseManager.commit("db");
        // Temp files the program creates are appended to this list, so those after this index are
        // this test's reports.
        final int printed = Params.tempFiles.size();
        edt(() -> {
            // Narrows the list to the two inserted orders and selects both rows.
            salesOrders.salesOrderSearch(" where tblSalesOrder.ID in (1341, 1342)");
            find(salesOrders, JTable.class).setRowSelectionInterval(0, 1);
        });
        for (JButton button : ProductsTest.components(salesOrders, JButton.class)) {
            if ("Print the selected sales order(s)".equals(button.getToolTipText())) {
                // invokeLater rather than invokeAndWait, because the click opens a progress window
                // and the test thread must keep polling while printing runs.
                SwingUtilities.invokeLater(button::doClick);
            }
        }
        // Each report is written before it is printed; the progress window goes when all are done.
        Window progress = ProductsTest.waitForWindow("Print Selected Sales Orders");
        // Waits up to 600 × 100 ms, 60 s, for the progress window to be disposed.
        for (int i = 0; i < 600 && progress.isDisplayable(); i++) {
            Thread.sleep(100);
        }

        // One new file for each selected order.
        assertEquals(messages.toString(), printed + 2, Params.tempFiles.size());
        String reports = "";
        for (File report : Params.tempFiles.subList(printed, printed + 2)) {
            // try-with-resources closes each loaded PDF after its text is taken.
            try (PDDocument document = Loader.loadPDF(report)) {
                reports += new PDFTextStripper().getText(document);
            }
        }
        assertTrue(reports, reports.contains(new File(Params.reportDirectory, "SalesOrder.rpt").getPath()));
        assertTrue(reports, reports.contains("SalesOrderID = 1341") && reports.contains("SalesOrderID = 1342"));
        // The No given by the message closer to the question on prices shows up as the ShowPrices
        // parameter.
        assertTrue(reports, reports.contains("ShowPrices = false"));
    }
}
