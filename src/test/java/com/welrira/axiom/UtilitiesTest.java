package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of File > Utilities, each started as its menu item starts it (on the event thread,
 * its progress dialog modal until the job ends).
 */
public class UtilitiesTest {

    private Vector<String> messages = new Vector<String>();
    private Thread messageCloser;

    @BeforeClass
    public static void openDatabase() throws Exception {
        TestDatabase.open();
        if (Params.frame == null) {
            Params.frame = new JFrame();
        }
        // A question an earlier test left open is closed, and its window's close has run (it may
        // roll back), before this class's rows go in.
        ContactHistoryTest.closeWindows();
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Message boxes (an error of a job) are answered and their text kept for the failure message.
     */
    @Before
    public void closeMessages() {
        messageCloser = SalesOrderTest.messageCloser(messages);
    }

    @After
    public void stopClosingMessages() throws Exception {
        messageCloser.interrupt();
        messageCloser.join();
        DatabaseManager.rollback("db");
    }

    private static void sql(String statement) throws Exception {
        DatabaseManager.executeUpdate("db_statement", statement);
    }

    /**
     * Starts a job as its menu item does; this returns when the job's modal progress dialog closes.
     */
    private void runFromMenu(SalesOrderTest.Step job) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                job.run();
            } catch (Exception ex) {
                messages.add(ex.getMessage());
            }
        });
    }

    private static String text(String query) throws Exception {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        String text = resultSet.next() ? String.valueOf(resultSet.getObject(1)).trim() : null;
        resultSet.close();
        return text;
    }

    /**
     * Update contact positions: a contact's position is moved onto the position its name maps to
     * ("Assistant Buyer" to "Buyer"), a name with no rule keeps its position, and the position no
     * contact holds any longer is deleted.
     */
    @Test(timeout = 120000)
    public void updateContactPositions() throws Exception {
        sql("insert into tblContactPosition (ID, Name) values (1301, 'Assistant Buyer')");
        sql("insert into tblContactPosition (ID, Name) values (1302, 'Cellar Master')");
        sql("insert into tblCustomerContact (CustomerID, ContactID, ContactPositionID) values (1303, 1304, 1301)");
        sql("insert into tblSupplierContact (SupplierID, ContactID, ContactPositionID) values (1305, 1306, 1302)");
        DatabaseManager.commit("db");

        runFromMenu(() -> new UpdateContactPositions());

        assertEquals(messages.toString(), "Buyer", text("select Name from tblContactPosition where ID ="
                + " (select ContactPositionID from tblCustomerContact where CustomerID = 1303 and ContactID = 1304)"));
        assertEquals("1302", text("select ContactPositionID from tblSupplierContact where SupplierID = 1305"));
        assertEquals(null, text("select Name from tblContactPosition where ID = 1301"));
    }

    /**
     * Check reserve account stock, for one reserve warehouse: a rotation whose bottles differ from
     * what its transfer landed less its sales is reported; one that matches is not. The stock is
     * not changed.
     */
    @Test(timeout = 120000)
    public void checkReserveAccountStock() throws Exception {
        sql("insert into tblWarehouse (ID, Name, ReserveAccount) values (1311, 'Reserve check bond', 'T')");
        sql("insert into tblProduct (ID, ProductCode, BottlesPerCase) values (1312, 'RSV-A', 12)");
        sql("insert into tblStock (ID, ProductID, WarehouseID, TotalBottles) values (1313, 1312, 1311, 146)");
        // Both rotations came on a transfer of 10 cases (the second's request, as nothing is moved yet);
        // 2 cases and 3 bottles of the first were sold.
        sql("insert into tblStockItem (ID, StockID, RotationNumber, TotalBottles) values (1314, 1313, 'RSV-RIGHT', 93)");
        sql("insert into tblStockItem (ID, StockID, RotationNumber, TotalBottles) values (1315, 1313, 'RSV-WRONG', 53)");
        sql("insert into tblTransferOrder (ID, TransferOrderNumber) values (1316, 'TRSV1')");
        sql("insert into tblTransferOrderItem (TransferOrderID, ItemID, StockItemID, CasesRequested, CasesTransferred, BottlesTransferred)"
                + " values (1316, 1, 1314, 10, 10, 0)");
        sql("insert into tblTransferOrderItem (TransferOrderID, ItemID, StockItemID, CasesRequested, CasesTransferred, BottlesTransferred)"
                + " values (1316, 2, 1315, 10, 0, 0)");
        sql("insert into tblSalesOrderItem (SalesOrderID, ItemID, StockItemID, CasesOrdered, BottlesOrdered, TotalBottlesReLanded)"
                + " values (1317, 1, 1314, 2, 3, 0)");
        DatabaseManager.commit("db");

        EventQueue.invokeLater(() -> new CheckReserveAccountStockLevels());
        Window dialog = ProductsTest.waitForWindow("Check Reserve Account Stock Levels");
        PrintStream console = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        try {
            SwingUtilities.invokeAndWait(() -> {
                PurchaseOrdersTest.find(dialog, JComboBox.class).setSelectedItem("Reserve check bond");
                for (JButton button : ProductsTest.components(dialog, JButton.class)) {
                    if (button.getText().equals("Start")) {
                        button.doClick();
                    }
                }
            });
            // The dialog goes when the check has ended.
            for (int i = 0; i < 600 && dialog.isDisplayable(); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(console);
        }

        assertFalse(messages.toString(), dialog.isDisplayable());
        String report = output.toString();
        assertTrue(report, report.contains("Warehouse: Reserve check bond Product code: RSV-A Rotation number: RSV-WRONG"
                + " total bottles: 120 Item total bottles: 53"));
        assertFalse(report, report.contains("RSV-RIGHT"));
        assertEquals("53", text("select TotalBottles from tblStockItem where ID = 1315"));
    }

    /**
     * Update product transactions: an invoiced purchase order item adds its bottles received, an
     * invoiced sales order item takes off its bottles ordered; an item not invoiced has none.
     */
    @Test(timeout = 120000)
    public void updateProductTransactions() throws Exception {
        sql("insert into tblProduct (ID, ProductCode, BottlesPerCase) values (1321, 'TRN-A', 12)");
        sql("insert into tblPurchaseOrder (ID, PurchaseOrderNumber, SupplierInvoiceNumber, SupplierInvoiceDate)"
                + " values (1322, 'PTRN1', 'INV-P1', DATE('2024-03-01'))");
        sql("insert into tblPurchaseOrderItem (PurchaseOrderID, ItemID, ProductID, TotalBottlesReceived) values (1322, 1, 1321, 120)");
        sql("insert into tblSalesOrder (ID, SalesOrderNumber, InvoiceNumber, DeliveryReportDate)"
                + " values (1323, 'STRN1', 'INV-S1', DATE('2024-03-05'))");
        sql("insert into tblSalesOrderItem (SalesOrderID, ItemID, ProductID, CasesOrdered, BottlesOrdered, TotalBottlesReLanded)"
                + " values (1323, 1, 1321, 2, 3, 0)");
        sql("insert into tblSalesOrder (ID, SalesOrderNumber) values (1324, 'STRN2')");
        sql("insert into tblSalesOrderItem (SalesOrderID, ItemID, ProductID, CasesOrdered) values (1324, 1, 1321, 5)");
        DatabaseManager.commit("db");

        runFromMenu(() -> new UpdateProductTransactions());

        assertEquals(messages.toString(), "+ 120 2024-03-01", text("select NumBottlesSign || ' ' || trim(char(NumBottles)) || ' ' || char(TransactionDate)"
                + " from tblProductTransaction where PurchaseOrderID = 1322 and PurchaseOrderItemID = 1 and ProductID = 1321"));
        assertEquals("- 27 2024-03-05", text("select NumBottlesSign || ' ' || trim(char(NumBottles)) || ' ' || char(TransactionDate)"
                + " from tblProductTransaction where SalesOrderID = 1323 and SalesOrderItemID = 1 and ProductID = 1321"));
        assertEquals("0", text("select count(*) from tblProductTransaction where SalesOrderID = 1324"));
    }
}
