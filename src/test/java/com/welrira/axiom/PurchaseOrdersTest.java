/*
 * Tests the purchase order screens end to end against the test database. Class setup inserts one
 * supplier, shipping company, warehouse, pallet cost and two products, commits them, and starts a
 * polling thread that answers every showing option pane with No and records its message text. The
 * first test fills in a new order through the details window, saves it, and checks the stock,
 * costs and list before deleting it. The other two tests insert finished orders directly with
 * storedOrder, then export one to a sheet and e-mail two from the list.
 */
package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.toedter.calendar.JDateChooser;

/**
 * Purchase orders: an order entered in the Purchase Order Details window of the Purchase Orders
 * screen, its Excel export, and the e-mail of the selected orders through Outlook (the stand-in).
 */
public class PurchaseOrdersTest {

    /**
     * A Vector because the closer thread appends while tests read it for failure text; it is never
     * cleared, so it holds every message of the class run.
     */
    private static Vector<String> messages = new Vector<String>();
    private static Thread messageCloser;

    /**
     * Runs on the "db_statement" statement; nothing persists until DatabaseManager.commit("db"),
     * as data and storedOrder do.
     */
    private static void sql(String statement) throws Exception {
        DatabaseManager.executeUpdate("db_statement", statement);
    }

    /**
     * The query must return a row; only its first column of the first row is read as an int.
     */
    private static int value(String query) throws Exception {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        resultSet.next();
        int value = resultSet.getInt(1);
        resultSet.close();
        return value;
    }

    /**
     * A supplier and a shipping company in sterling, a warehouse, a cost per pallet for the three
     * and two products of the supplier; message boxes are answered No and kept.
     */
    @BeforeClass
    public static void data() throws Exception {
        TestDatabase.open();
        // Created only when no earlier class has set one, so an existing frame is reused; the
        // export below takes Params.frame as its parent.
        if (Params.frame == null) {
            Params.frame = new JFrame();
        }
        if (Params.crystalReport == null) {
            Params.crystalReport = new CrystalReport();
        }
        // The rows are linked by fixed IDs: currency 8101 for supplier 8102 and shipper 8103,
        // warehouse 8104, products 8105 and 8106.
        sql("insert into tblCurrency (ID, Code, Name, Symbol) values (8101, 'GBP', 'Sterling', '')");
        sql("insert into tblSupplier (ID, Name, SupplierType, CurrencyID, DutyPaid, Inactive) values (8102, 'PO Supplier', 1, 8101, 'F', 'F')");
        sql("insert into tblShippingCompany (ID, Name, CurrencyID) values (8103, 'PO Shipper', 8101)");
        sql("insert into tblWarehouse (ID, Name) values (8104, 'PO Bond')");
        // Cost 45 for container type 4, the index the first test selects, so two pallets give a
        // transport cost of 2 × 45 = 90.
        sql("insert into tblShippingCompanyCost (ShippingCompanyID, ID, ContainerType, ShippingCost, SupplierID, WarehouseID) values (8103, 1, 4, 45, 8102, 8104)");
        // Each product has 12 bottles a case, 50 cases a pallet and a case price of 60, so 10
        // cases are 120 bottles costing 600.
        for (String[] p : new String[][] {{"8105", "PO-A"}, {"8106", "PO-B"}}) {
            sql("insert into tblProduct (ID, ProductCode, ProductName, SupplierID, BottlesPerCase, CasesPerPallet, CasePurchasePrice, TotalFullWeightBottle)"
                    + " values (" + p[0] + ", '" + p[1] + "', '" + p[1] + " gin', 8102, 12, 50, 60, 1300)");
        }
        // Committed so the rows survive any rollback on the connection.
        DatabaseManager.commit("db");

        // Polls every window every 200 ms; the search for an option pane runs before the dialog
        // and showing checks.
        messageCloser = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    for (Window window : Window.getWindows()) {
                        final JOptionPane pane = find(window, JOptionPane.class);
                        if (window instanceof JDialog && window.isShowing() && pane != null) {
                            messages.add(String.valueOf(pane.getMessage()));
                            // The value is set on the event thread through invokeLater because
                            // this thread is not it; NO_OPTION sends confirmations down their No
                            // path.
                            SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.NO_OPTION));
                        }
                    }
                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                        // An interrupt during sleep clears the flag, so the loop must return here;
                        // the loop test covers an interrupt that arrives during a scan.
                        return;
                    }
                }
            }
        };
        messageCloser.start();
    }

    @AfterClass
    public static void stopMessageCloser() throws Exception {
        // Joined so the thread has stopped before the next class runs.
        messageCloser.interrupt();
        messageCloser.join();
    }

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
     * An order stored with two items as the database holds it after a save, without stock.
     */
    private static void storedOrder(long id, String number) throws Exception {
        sql("insert into tblPurchaseOrder (ID, PurchaseOrderNumber, SupplierID, ShippingCompanyID, WarehouseID, PlacedWithSupplierDate, SupplierTotalItemCost)"
                + " values (" + id + ", '" + number + "', 8102, 8103, 8104, '2024-03-01', 1320)");
        sql("insert into tblPurchaseOrderItem (PurchaseOrderID, ItemID, ProductID, UnitCost, CasesOrdered, LooseBottlesOrdered, BottlesOrdered, TotalCost)"
                + " values (" + id + ", 1, 8105, 60, 10, 0, 120, 600)");
        sql("insert into tblPurchaseOrderItem (PurchaseOrderID, ItemID, ProductID, UnitCost, CasesOrdered, LooseBottlesOrdered, BottlesOrdered, TotalCost)"
                + " values (" + id + ", 2, 8106, 60, 12, 0, 144, 720)");
        DatabaseManager.commit("db");
    }

    /**
     * Purchase Orders > Add: supplier, shipping company and warehouse chosen, two products added as
     * the product chooser hands them over, ordered and received under new rotation numbers, a
     * pallet container chosen; the save raises the stock and the order joins the list. Delete on
     * the list removes the order.
     */
    @Test
    public void orderWithTwoItemsSavedRaisesStock() throws Exception {
        PurchaseOrders purchaseOrders = new PurchaseOrders();
        PurchaseOrderDetails details = new PurchaseOrderDetails(purchaseOrders);
        // add() prepares a blank order, which is then reached through the private field by
        // reflection.
        details.add();
        PurchaseOrder order = (PurchaseOrder) ProductsTest.field(details, "purchaseOrderDetails");
        ((JComboBox) ProductsTest.field(order, "supplierName")).setSelectedItem("PO Supplier");
        ((JComboBox) ProductsTest.field(order, "shippingCompanyName")).setSelectedItem("PO Shipper");
        ((JComboBox) ProductsTest.field(order, "warehouseName")).setSelectedItem("PO Bond");
        ((JDateChooser) ProductsTest.field(order, "landedAtWarehouseDate")).setDate(Calendar.getInstance().getTime());

        PurchaseOrderItems items = (PurchaseOrderItems) ProductsTest.field(order, "items");
        Vector<Long> products = new Vector<Long>();
        products.add(8105L);
        products.add(8106L);
        // The IDs are passed as a Vector, in the form the product chooser hands them over; one
        // table row is added per product.
        items.showProduct(products);
        TableModel model = find(items, JTable.class).getModel();
        // nanoTime keeps rotation numbers unique across runs, and the row suffix makes the two
        // items differ.
        String rotation = "R" + System.nanoTime();
        for (int row = 0; row < 2; row++) {
            // Columns 3, 9 and 10 are set as strings; 10 cases are ordered and 10 received on each
            // row.
            model.setValueAt("10", row, 3);
            model.setValueAt(rotation + row, row, 9);
            model.setValueAt("10", row, 10);
        }
        // 10 cases at 50 a pallet is a pallet for each product: 2 pallets at 45.00.
        ((JComboBox) ProductsTest.field(order, "containerType")).setSelectedIndex(4);

        // Saving writes the order and, since the items are received, the stock.
        details.actionSave();
        // Closing asks the order whether it is modified; that runs on the event thread.
        Window window = (Window) ProductsTest.field(details, "dialog");
        SwingUtilities.invokeAndWait(() -> window.dispose());
        // An empty task run after the dispose waits for any events the dispose queued on the event
        // thread.
        SwingUtilities.invokeAndWait(() -> { });

        // Looked up by the number the save gave the order; its rows are then checked by ID.
        int id = value("select ID from tblPurchaseOrder where PurchaseOrderNumber = '" + order.getPurchaseOrderNumber() + "'");
        // Recorded dialog messages go in the failure text; 10 cases × 12 bottles = 120.
        assertEquals(messages.toString(), 120, value("select TotalBottles from tblStock where ProductID = 8105 and WarehouseID = 8104"));
        assertEquals(120, value("select TotalBottles from tblStock where ProductID = 8106 and WarehouseID = 8104"));
        assertEquals(2, value("select count(*) from tblStockItem where PurchaseOrderID = " + id));
        assertEquals(2, value("select count(*) from tblStockAuditTrail where StockItemID in (select ID from tblStockItem where PurchaseOrderID = " + id + ")"));
        assertEquals(90, value("select TransportCost from tblPurchaseOrder where ID = " + id));
        // 2 items × 10 cases × 60 = 1200, recomputed from the table rather than taken from the
        // 1320 used in storedOrder.
        assertEquals(1200, value("select SupplierTotalItemCost from tblPurchaseOrder where ID = " + id));

        JTable list = find(purchaseOrders, JTable.class);
        // The saved order is expected as the list's first row, with its number in column 0 and the
        // supplier in column 2.
        assertEquals(order.getPurchaseOrderNumber(), list.getValueAt(0, 0));
        assertEquals("PO Supplier", list.getValueAt(0, 2));
        purchaseOrders.delete();
        assertEquals(0, value("select count(*) from tblPurchaseOrder where ID = " + id));
        assertEquals(0, value("select count(*) from tblPurchaseOrderItem where PurchaseOrderID = " + id));
    }

    @Test
    public void exportedSheetHoldsTheItems() throws Exception {
        storedOrder(8110, "PT-X1");

        // The zeros are passed as they stand; the assertions read the sheet's text with cells
        // joined by "|".
        String sheet = StockTest.sheetText(new ExportPurchaseOrderToExcel(Params.frame, PurchaseOrder.reportType_PURCHASE_ORDER, 8110, 0, 0, 0).writeToFile());

        assertTrue(sheet, sheet.contains("Purchase Order No.: PT-X1"));
        assertTrue(sheet, sheet.contains("PO-A|PO-A gin|"));
        assertTrue(sheet, sheet.contains("PO-B|PO-B gin|"));
        // 1320 is the stored supplier total, shown with a thousands separator and two decimals.
        assertTrue(sheet, sheet.contains("1,320.00"));
    }

    /**
     * Two orders selected on the list and their purchase orders e-mailed: one Outlook message
     * with a PDF of each.
     */
    @Test
    public void emailOfTwoSelectedOrdersHasTwoAttachments() throws Exception {
        storedOrder(8111, "PT-E1");
        storedOrder(8112, "PT-E2");
        PurchaseOrders purchaseOrders = new PurchaseOrders();
        // Adds the stored orders to the list's table directly, without saving anything.
        purchaseOrders.purchaseOrderAdded(8111L, "PT-E1", "", "PO Supplier", "PO Shipper", "PO Bond", "", false);
        purchaseOrders.purchaseOrderAdded(8112L, "PT-E2", "", "PO Supplier", "PO Shipper", "PO Bond", "", false);
        find(purchaseOrders, JTable.class).selectAll();
        // Set for the rest of the run; it chooses the e-mail route that writes each message to a
        // folder under the temp directory.
        Params.useOutlookEmail = true;
        File outbox = new File(System.getProperty("java.io.tmpdir"), "Outlook Outbox");
        // A snapshot of existing folders, so only messages written by this click are examined.
        List<File> before = outbox.exists() ? Arrays.asList(outbox.listFiles()) : new Vector<File>();

        // The progress dialog is modal: the click returns once the message is written.
        ((JButton) ProductsTest.field(purchaseOrders, "emailPurchaseOrders")).doClick();

        // Folders from earlier runs are skipped; the first folder whose attachment line names both
        // PDFs, in that order, is checked.
        for (File message : outbox.listFiles()) {
            if (before.contains(message)) {
                continue;
            }
            List<String> lines = Files.readAllLines(new File(message, "message.txt").toPath());
            if (lines.contains("Attachments: POPT-E1.pdf; POPT-E2.pdf")) {
                assertTrue(lines.contains("Subject: Purchase Orders"));
                assertTrue(new File(message, "POPT-E1.pdf").length() > 0);
                assertTrue(new File(message, "POPT-E2.pdf").length() > 0);
                return;
            }
        }
        // Reached only when no new folder lists both attachments; the recorded messages explain
        // why.
        fail("No message with both purchase orders: " + messages);
    }
}
