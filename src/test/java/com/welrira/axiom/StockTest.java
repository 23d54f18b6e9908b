/*
 * Checks the warehouse stock code against the shared test database: the Find window's default
 * search feeding the workbook export, the stock value columns for an unreceived order line, an
 * export whose progress window is closed, a rotation's history window, and the weekly storage
 * charge. Each test opens the database, inserts rows with its own fixed ids through sql(), commits
 * the "db" connection and then runs the code. Exported workbooks are turned into one text string
 * by sheetText and searched. StockScreen stores the where clause StockSearchDetails produces, so
 * the first test can pass it on to the export.
 */
package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class StockTest {

    /**
     * Receives the where clause as the Stock screen does from its Find window.
     */
    public static class StockScreen {
        /**
         * Set by stockSearch; null until the Find window's search has run.
         */
        String whereClause;

        public void stockSearch(String whereClause) {
            this.whereClause = whereClause;
        }
    }

    private static void sql(String statement) throws Exception {
        // Every insert and update goes through the "db_statement" connection; tests commit "db"
        // once all their rows are in.
        DatabaseManager.executeUpdate("db_statement", statement);
    }

    /**
     * All the text of the first sheet of a workbook.
     */
    static String sheetText(File file) throws Exception {
        // Appends each cell's toString followed by '|', row by row, so a row of cells 24 and 24.00
        // reads "24|24.00|"; rows get no separator of their own.
        StringBuilder text = new StringBuilder();
        // try-with-resources closes both the stream and the workbook, even on failure.
        try (FileInputStream in = new FileInputStream(file); XSSFWorkbook workBook = new XSSFWorkbook(in)) {
            for (Row row : workBook.getSheetAt(0)) {
                for (Cell cell : row) {
                    text.append(cell.toString()).append('|');
                }
            }
        }
        return text.toString();
    }

    /**
     * The Find window's default criteria (in stock, the default stock warehouse) select the stock
     * that the Stock screen's export then writes.
     */
    @Test(timeout = 120000)
    public void defaultSearchFindsStockInTheDefaultWarehouse() throws Exception {
        TestDatabase.open();

        sql("insert into tblProductCategory (ID, Name) values (801, 'Stock test')");
        sql("insert into tblWarehouse (ID, Name) values (802, 'Default store')");
        sql("insert into tblWarehouse (ID, Name) values (803, 'Other store')");
        // Makes warehouse 802 the default stock warehouse that the Find window's default criteria
        // use.
        sql("update tblParameters set DefaultStockWarehouseID = 802 where ID = 1");
        // Each entry is id, code, warehouse and total bottles, and the id serves for the product,
        // stock and stock item rows. STK-EMPTY has no bottles and STK-OTHER is in warehouse 803,
        // so only STK-IN and STK-IN2 fit the defaults.
        String[][] stock = {{"804", "STK-IN", "802", "120"}, {"805", "STK-EMPTY", "802", "0"}, {"806", "STK-OTHER", "803", "120"},
                {"807", "STK-IN2", "802", "24"}};
        for (String[] s : stock) {
            sql("insert into tblProduct (ID, ProductCode, ProductName, BottlesPerCase, ProductCategoryID, Inactive)"
                    + " values (" + s[0] + ", '" + s[1] + "', '" + s[1] + " name', 12, 801, 'F')");
            sql("insert into tblStock (ID, ProductID, WarehouseID, WholeCases, LooseBottles, TotalBottles)"
                    + " values (" + s[0] + ", " + s[0] + ", " + s[2] + ", " + Integer.parseInt(s[3]) / 12 + ", 0, " + s[3] + ")");
            sql("insert into tblStockItem (ID, StockID, RotationNumber, WholeCases, LooseBottles, TotalBottles, Frozen)"
                    + " values (" + s[0] + ", " + s[0] + ", 'R" + s[0] + "', " + Integer.parseInt(s[3]) / 12 + ", 0, " + s[3] + ", 'F')");
        }
        DatabaseManager.commit("db");

        StockScreen screen = new StockScreen();
        // Runs the default search, which hands its where clause to screen.stockSearch.
        new StockSearchDetails(screen).stockSearch();

        // writeToFile gives the written workbook, whose first sheet is read back as text.
        String sheet = sheetText(new ExportStockToExcel(Params.frame, screen.whereClause, 0, "asc", false).writeToFile());
        assertTrue(sheet, sheet.contains("STK-IN"));
        assertTrue(sheet, sheet.contains("STK-IN2"));
        assertFalse(sheet, sheet.contains("STK-EMPTY"));
        assertFalse(sheet, sheet.contains("STK-OTHER"));
    }

    /**
     * A rotation whose order line has received nothing carries no transport or RH&D share: 24
     * bottles at 12.00 a case are worth their cost of 24.00.
     */
    @Test(timeout = 120000)
    public void nothingReceivedOnTheOrderAddsNoShare() throws Exception {
        TestDatabase.open();
        sql("insert into tblProductCategory (ID, Name) values (833, 'Unreceived')");
        sql("insert into tblWarehouse (ID, Name) values (834, 'Unreceived store')");
        sql("insert into tblProduct (ID, ProductCode, ProductName, BottlesPerCase, ProductCategoryID) values (831, 'STK-NR', 'Unreceived gin', 12, 833)");
        sql("insert into tblStock (ID, ProductID, WarehouseID, WholeCases, LooseBottles, TotalBottles) values (831, 831, 834, 2, 0, 24)");
        // The order has exchange rate 1 and a transport cost of 10, and the rotation an RH&D cost
        // of 6. With TotalBottlesReceived 0 on the order line these add no share, so 2 cases at
        // 12.00 stay at 24.00.
        sql("insert into tblPurchaseOrder (ID, PurchaseOrderNumber, SupplierCurrencyExchangeRate, TransportCostGBP) values (832, 'PNR', 1, 10)");
        sql("insert into tblPurchaseOrderItem (PurchaseOrderID, ItemID, ProductID, UnitCost, TotalBottlesReceived) values (832, 1, 831, 12, 0)");
        sql("insert into tblStockItem (ID, StockID, RotationNumber, WholeCases, LooseBottles, TotalBottles, PurchaseOrderID, PurchaseOrderItemID,"
                + " RHAndDCost, Frozen) values (831, 831, 'RNR', 2, 0, 24, 832, 1, 6, 'F')");
        DatabaseManager.commit("db");

        String sheet = sheetText(new ExportStockToExcel(Params.frame, " where tblStock.ID = 831", 0, "asc", false).writeToFile());
        // The row reads 24 bottles, 24.00 cost, three 0.00 amounts, a cell with no text and 24.00
        // value.
        assertTrue(sheet, sheet.contains("|24|24.00|0.00|0.00|0.00||24.00|"));
    }

    /**
     * The progress window closed (its close listeners run as the close button runs them) as the
     * export starts: the export stops unwritten and gives back no file.
     */
    @Test(timeout = 120000)
    public void closedExportGivesNoFile() throws Exception {
        TestDatabase.open();
        sql("insert into tblProductCategory (ID, Name) values (835, 'Closed')");
        sql("insert into tblWarehouse (ID, Name) values (836, 'Closed store')");
        sql("insert into tblProduct (ID, ProductCode, ProductName, BottlesPerCase, ProductCategoryID) values (837, 'STK-CL', 'Closed gin', 12, 835)");
        sql("insert into tblStock (ID, ProductID, WarehouseID, WholeCases, LooseBottles, TotalBottles) values (837, 837, 836, 1, 0, 12)");
        sql("insert into tblStockItem (ID, StockID, RotationNumber, WholeCases, LooseBottles, TotalBottles, Frozen) values (837, 837, 'RCL', 1, 0, 12, 'F')");
        DatabaseManager.commit("db");
        // When the "Export Stock" dialog opens, every WindowListener on it is called with
        // windowClosing, as a press of the close button would call them; the open event is passed
        // in as the closing event.
        AWTEventListener close = event -> {
            if (event.getID() == WindowEvent.WINDOW_OPENED && "Export Stock".equals(((Dialog) event.getSource()).getTitle())) {
                for (WindowListener listener : ((Window) event.getSource()).getWindowListeners()) {
                    listener.windowClosing((WindowEvent) event);
                }
            }
        };
        // A toolkit-wide listener sees the dialog the export creates itself; it is removed in
        // finally so later windows in the run are untouched.
        Toolkit.getDefaultToolkit().addAWTEventListener(close, AWTEvent.WINDOW_EVENT_MASK);
        try {
            // Closed before any rows are written, the export gives null in place of a file.
            assertNull(new ExportStockToExcel(Params.frame, " where tblStock.ID = 837", 0, "asc", false).writeToFile());
        } finally {
            Toolkit.getDefaultToolkit().removeAWTEventListener(close);
        }
    }

    /**
     * Warehouse > Stock: the History of a rotation, opened from its stock's details, lists the
     * sales orders that took from it and the transfers that moved it.
     */
    @Test(timeout = 120000)
    public void rotationHistoryListsItsSalesAndTransfers() throws Exception {
        TestDatabase.open();
        // Sets up a frame and navigation only when no earlier test has, so the screens below find
        // them when this test runs alone.
        if (Params.frame == null) {
            Params.frame = new JFrame();
        }
        if (Params.navigation == null) {
            Params.navigation = new Navigation();
        }
        sql("insert into tblWarehouse (ID, Name) values (811, 'History bond')");
        sql("insert into tblWarehouse (ID, Name) values (812, 'History store')");
        sql("insert into tblProduct (ID, ProductCode, ProductName, BottlesPerCase) values (813, 'HST-A', 'History gin', 12)");
        sql("insert into tblStock (ID, ProductID, WarehouseID, WholeCases, LooseBottles, TotalBottles) values (814, 813, 811, 5, 0, 60)");
        sql("insert into tblStockItem (ID, StockID, RotationNumber, WholeCases, LooseBottles, TotalBottles, Frozen)"
                + " values (815, 814, 'RHST', 5, 0, 60, 'F')");
        sql("insert into tblCustomer (ID, TradingName) values (816, 'History Customer')");
        // Sales order 817 takes 2 cases from rotation 815.
        sql("insert into tblSalesOrder (ID, SalesOrderNumber, OrderPlacedDate, CustomerID) values (817, 'SHST1', '2024-02-01', 816)");
        sql("insert into tblSalesOrderItem (SalesOrderID, ItemID, ProductID, StockItemID, CasesOrdered, BottlesOrdered, TotalBottlesReLanded)"
                + " values (817, 1, 813, 815, 2, 0, 0)");
        // Transfer 818 moves 3 of 3 requested cases of rotation 815 from warehouse 811 to 812.
        sql("insert into tblTransferOrder (ID, TransferOrderNumber, OrderPlacedDate, OldWarehouseID, WarehouseID)"
                + " values (818, 'THST1', '2024-02-10', 811, 812)");
        sql("insert into tblTransferOrderItem (TransferOrderID, ItemID, ProductID, OldStockItemID, CasesRequested, BottlesRequested,"
                + " CasesTransferred, BottlesTransferred) values (818, 1, 813, 815, 3, 0, 3, 0)");
        DatabaseManager.commit("db");

        Stock stock = new Stock();
        // Search and details run on the event thread; the checked exception from stockDetails is
        // wrapped because a Runnable cannot throw it.
        SwingUtilities.invokeAndWait(() -> {
            stock.stockSearch(" where tblStock.ID = 814");
            try {
                stock.stockDetails(0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        StockItems items = SalesOrderTest.find(TransferOrdersTest.frame("Stock Details"), StockItems.class);
        SwingUtilities.invokeAndWait(() -> {
            // Selects the one rotation row, which History acts on, then clicks every button whose
            // text is History.
            SalesOrderTest.find(items, JTable.class).setRowSelectionInterval(0, 0);
            for (JButton button : ProductsTest.components(items, JButton.class)) {
                if ("History".equals(button.getText())) {
                    button.doClick();
                }
            }
        });
        // The window title carries the rotation number, RHST.
        Window history = ProductsTest.waitForWindow("Stock Item History - Rotation Number: RHST");
        List<JTable> tables = ProductsTest.components(history, JTable.class);
        String sales = "", transfers = "";
        // Each table's first row is joined with '|' so it can be compared as one string.
        for (int column = 0; column < tables.get(0).getColumnCount(); column++) {
            sales += tables.get(0).getValueAt(0, column) + "|";
        }
        for (int column = 0; column < tables.get(1).getColumnCount(); column++) {
            transfers += tables.get(1).getValueAt(0, column) + "|";
        }
        // Windows are closed before the assertions, so a failed check does not leave them open for
        // later tests.
        new ProductsTest().closeWindows();

        assertEquals(1, tables.get(0).getRowCount());
        // Only the start and end are fixed: order number, placed date and customer, then finally 2
        // cases, 0 bottles and 0 re-landed bottles.
        assertTrue(sales, sales.startsWith("SHST1|01-Feb-2024|History Customer") && sales.endsWith("|2|0|0|"));
        assertEquals(1, tables.get(1).getRowCount());
        // Number, placed date, from and to warehouse names, cases and bottles requested, then
        // cases and bottles transferred.
        assertEquals("THST1|10-Feb-2024|History bond|History store|3|0|3|0|", transfers);
    }

    /**
     * Storage is charged by the week from the landed date, one week ending on the day the next
     * starts: an order placed on that day leaves the stock once. Landed 20 days ago, 2 cases at 1.00
     * a case a week, 1 case ordered 7 days after landing: 2.00 for the first week and 1.00 for the
     * second.
     */
    @Test(timeout = 120000)
    public void orderOnAWeekBoundaryIsTakenFromStockOnce() throws Exception {
        TestDatabase.open();
        // Dating everything from today keeps the result independent of the day the test runs.
        java.time.LocalDate landed = java.time.LocalDate.now().minusDays(20);
        sql("insert into tblWarehouse (ID, Name, HalfRateVolume) values (821, 'Storage bond', 0)");
        // The rate of 1.00 a case a week starts a day before landing, so it already holds on the
        // landed date.
        sql("insert into tblWarehouseWeeklyStorage (WarehouseID, ID, Cost, EffectiveDate, SupplierID)"
                + " values (821, 1, 1.0, '" + landed.minusDays(1) + "', 0)");
        sql("insert into tblProduct (ID, ProductCode, ProductName, BottlesPerCase) values (822, 'STO-A', 'Storage gin', 12)");
        sql("insert into tblPurchaseOrder (ID, WarehouseID) values (823, 821)");
        sql("insert into tblPurchaseOrderItem (PurchaseOrderID, ItemID, ProductID) values (823, 1, 822)");
        // 24 bottles landed at 12 bottles a case make 2 cases.
        sql("insert into tblStockItem (ID, PurchaseOrderID, PurchaseOrderItemID, RotationNumber, LandedAtWarehouseDate,"
                + " TotalBottlesLanded) values (824, 823, 1, 'RSTO', '" + landed + "', 24)");
        // Placed 7 days after landing, on the day the second week starts.
        sql("insert into tblSalesOrder (ID, SalesOrderNumber, OrderPlacedDate) values (825, 'SSTO1', '" + landed.plusDays(7) + "')");
        sql("insert into tblSalesOrderItem (SalesOrderID, ItemID, ProductID, StockItemID, CasesOrdered, BottlesOrdered, TotalBottlesReLanded)"
                + " values (825, 1, 822, 824, 1, 0, 0)");
        DatabaseManager.commit("db");

        // 2 cases at 1.00 for the first week plus 1 case at 1.00 for the second gives 3.00,
        // compared within 0.001.
        assertEquals(3.0, Params.getStorageCost(824), 0.001);
    }
}
