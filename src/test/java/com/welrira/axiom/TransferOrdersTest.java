/*
 * Tests warehouse stock transfers made in the transfer details window, the stock-file check, and
 * paging of the transfer list after a delete. Before each test a background thread starts that
 * answers every message box with No and records its text in messages. Assertions print those texts
 * to explain failures, and the thread is interrupted and joined after the test. Each test calls
 * TestDatabase.open itself and writes its fixture through sql, which does not commit, followed by
 * an explicit commit on "db". Windows are found by frame, which waits, and components by all, in
 * layout order.
 */
package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.toedter.calendar.JDateChooser;
import com.welrira.textfields.TextArea;

/**
 * Warehouse stock transfers made in the Warehouse Stock Transfer Details window of the transfers
 * screen, and the check of a warehouse's stock file.
 */
public class TransferOrdersTest {

    /**
     * A synchronized Vector, because the closer thread adds to it while the test thread reads it.
     */
    private Vector<String> messages = new Vector<String>();
    private Thread messageCloser;

    /**
     * No commit here; callers commit on "db" once the whole fixture is in place.
     */
    static void sql(String statement) throws Exception {
        DatabaseManager.executeUpdate("db_statement", statement);
    }

    static int value(String query) throws Exception {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        // Returns -1 when there are no rows, so a missing row fails an equality check instead of
        // throwing.
        int value = resultSet.next() ? resultSet.getInt(1) : -1;
        resultSet.close();
        return value;
    }

    /**
     * All the components of a type in a window, in layout order.
     */
    @SuppressWarnings("unchecked")
    static <T> Vector<T> all(Component component, Class<T> type, Vector<T> found) {
        // A matching component is not searched further, so matches nested inside it are not
        // collected.
        if (type.isInstance(component)) {
            found.add((T) component);
        } else if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                all(child, type, found);
            }
        }
        return found;
    }

    static Frame frame(String titleEnd) throws Exception {
        // Polls up to 100 times, 100 ms apart (about 10 s), for a showing frame whose title ends
        // with the given text.
        for (int i = 0; i < 100; i++) {
            for (Frame frame : Frame.getFrames()) {
                if (frame.isShowing() && frame.getTitle().endsWith(titleEnd)) {
                    return frame;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + titleEnd + " window");
    }

    /**
     * Answers every message box (No to questions) and keeps its text.
     */
    @Before
    public void closeMessages() {
        messageCloser = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    for (Window window : Window.getWindows()) {
                        Vector<JOptionPane> panes = all(window, JOptionPane.class, new Vector<JOptionPane>());
                        // Only showing JDialogs that contain a JOptionPane count as message boxes;
                        // the first pane's message is recorded.
                        if (window instanceof JDialog && window.isShowing() && !panes.isEmpty()) {
                            messages.add(String.valueOf(panes.get(0).getMessage()));
                            // Setting the value on the event thread answers the pane with No, the
                            // same as pressing the button, and the dialog closes.
                            SwingUtilities.invokeLater(() -> panes.get(0).setValue(JOptionPane.NO_OPTION));
                        }
                    }
                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                        // An interrupt during sleep ends the thread; the loop test covers an
                        // interrupt that arrives while windows are being scanned.
                        return;
                    }
                }
            }
        };
        messageCloser.start();
    }

    @After
    public void stopClosingMessages() throws Exception {
        messageCloser.interrupt();
        // join makes sure this closer has stopped before the next test starts its own.
        messageCloser.join();
    }

    @Test
    public void twoItemsSavedMoveTheirStockToTheNewWarehouse() throws Exception {
        TestDatabase.open();
        // Warehouse 1101 is the source and 1102 the destination. The destination's code RT is the
        // prefix the transfer number must carry.
        sql("insert into tblWarehouse (ID, Name, TransmitOrdersToEDI) values (1101, 'Transfer bond', 'T')");
        sql("insert into tblWarehouse (ID, Name, TransferOrderNumberCode) values (1102, 'Transfer reserve', 'RT')");
        // Products 1103 and 1104 each hold 10 cases of 12 (120 bottles) in 1101. Each stock row
        // has the product's ID and each stock item has that ID plus 10 (1113, 1114).
        for (int p = 1103; p <= 1104; p++) {
            sql("insert into tblProduct (ID, ProductCode, ProductName, BottlesPerCase, CaseDuty, HasAllocations, HasBottleNumbers)"
                    + " values (" + p + ", 'TO-" + p + "', 'Transfer wine', 12, 20, 'F', 'F')");
            sql("insert into tblStock (ID, ProductID, WarehouseID, WholeCases, LooseBottles, TotalBottles, WholeCasesFrozen, LooseBottlesFrozen, TotalBottlesFrozen)"
                    + " values (" + p + ", " + p + ", 1101, 10, 0, 120, 0, 0, 0)");
            sql("insert into tblStockItem (ID, StockID, RotationNumber, WholeCases, LooseBottles, TotalBottles, TotalBottlesLanded, DutyPaid, Frozen)"
                    + " values (" + (p + 10) + ", " + p + ", 'OLD-" + p + "', 10, 0, 120, 120, 'F', 'F')");
        }
        DatabaseManager.commit("db");

        TransferOrders transfers = new TransferOrders();
        new TransferOrderDetails(transfers).add();
        Frame window = frame("Warehouse Stock Transfer Details");
        // In layout order the first combo is the from-warehouse and the second the to-warehouse.
        Vector<JComboBox> boxes = all(window, JComboBox.class, new Vector<JComboBox>());
        boxes.get(0).setSelectedItem("Transfer bond");
        boxes.get(1).setSelectedItem("Transfer reserve");
        // Every date of the transfer is today, the landed at warehouse date of the new rotations too.
        for (JDateChooser date : all(window, JDateChooser.class, new Vector<JDateChooser>())) {
            if (date.getDate() == null) {
                date.setDate(new Date());
            }
        }
        // Two rotations of the bond as the stock chooser hands them over, 2 and 3 cases each.
        TransferOrderItems items = all(window, TransferOrderItems.class, new Vector<TransferOrderItems>()).get(0);
        TableModel model = all(items, JTable.class, new Vector<JTable>()).get(0).getModel();
        for (int p = 1103; p <= 1104; p++) {
            // The arguments are stock item ID, product ID, code, name, old rotation and an empty
            // last value.
            items.selectProduct((long) p + 10, (long) p, "TO-" + p, "Transfer wine", "OLD-" + p, "");
            int row = model.getRowCount() - 1;
            // Column 4 takes the cases moved, p - 1101: 2 for 1103 and 3 for 1104. Column 9 takes
            // the new rotation and column 10 the cases again.
            model.setValueAt("" + (p - 1101), row, 4);
            model.setValueAt("NEW-" + p, row, 9);
            model.setValueAt("" + (p - 1101), row, 10);
        }

        TransferOrder transfer = all(window, TransferOrder.class, new Vector<TransferOrder>()).get(0);
        transfer.actionSave();

        assertTrue(messages.toString(), transfer.getTransferOrderNumber().startsWith("RT"));
        // Worked example: 1103 loses 2 × 12 = 24 bottles, leaving 96, and 1104 loses 3 × 12 = 36,
        // leaving 84.
        assertEquals(96, value("select TotalBottles from tblStock where ID = 1103"));
        assertEquals(84, value("select TotalBottles from tblStock where ID = 1104"));
        assertEquals(24, value("select TotalBottles from tblStock where WarehouseID = 1102 and ProductID = 1103"));
        assertEquals(36, value("select TotalBottles from tblStock where WarehouseID = 1102 and ProductID = 1104"));
        // The new rotation at 1102 must hold 3 whole cases and point back to source stock item
        // 1114.
        assertEquals(3, value("select s.WholeCases from tblStockItem s, tblStock t where t.ID = s.StockID"
                + " and t.WarehouseID = 1102 and s.RotationNumber = 'NEW-1104' and s.TransferStockItemID = 1114"));

        // The transfer was added to the list as its selected row; Navigation commits the delete.
        transfers.delete();
        // Committed here as well so that the test's own queries see the deleted state.
        DatabaseManager.commit("db");
        SwingUtilities.invokeAndWait(window::dispose);

        // Deleting the transfer returns 1103's 24 bottles to the source and empties 1104's stock
        // at the destination.
        assertEquals(120, value("select TotalBottles from tblStock where ID = 1103"));
        assertEquals(0, value("select TotalBottles from tblStock where WarehouseID = 1102 and ProductID = 1104"));
        // No items are left without a transfer, and no transfer from warehouse 1101 remains.
        assertEquals(0, value("select count(*) from tblTransferOrderItem where TransferOrderID not in (select ID from tblTransferOrder)"));
        assertEquals(0, value("select count(*) from tblTransferOrder where OldWarehouseID = 1101"));
    }

    @Test
    public void stockFileIsCheckedAgainstTheStockHeld() throws Exception {
        TestDatabase.open();
        // Warehouse 1121 holds 10 cases (120 bottles) of CW-A and becomes the default stock
        // warehouse that the check compares against.
        sql("insert into tblWarehouse (ID, Name) values (1121, 'Checked bond')");
        sql("insert into tblProduct (ID, ProductCode, ProductName, BottlesPerCase) values (1122, 'CW-A', 'Checked wine', 12)");
        sql("insert into tblStock (ID, ProductID, WarehouseID, WholeCases, LooseBottles, TotalBottles, WholeCasesFrozen, LooseBottlesFrozen, TotalBottlesFrozen)"
                + " values (1122, 1122, 1121, 10, 0, 120, 0, 0, 0)");
        sql("update tblParameters set DefaultStockWarehouseID = 1121 where ID = 1");
        DatabaseManager.commit("db");
        File csv = Files.createTempFile("stock", ".csv").toFile();
        try (FileWriter writer = new FileWriter(csv)) {
            writer.write("CustomerCode,ProductCode,Name,Package,BPC,Cases,Bottles,Total,FCases,FBottles,FTotal,Reserve,Year,ACases,ABottles,ATotal\n"
                    + "AXIOMB,CW-A,Checked wine,12x75,12,10,0,120,0,0,0,AXIOMB,2024,0,0,0\n"
                    + "AXIOMB,CW-A,Checked wine,12x75,12,8,4,100,0,0,0,AXIOMB,2024,0,0,0\n"
                    + "AXIOMB,CW-X,Unknown wine,12x75,12,1,0,12,0,0,0,AXIOMB,2024,0,0,0\n");
        }

        SwingUtilities.invokeAndWait(() -> {
            try {
                // The window is built on the event thread; checked exceptions are wrapped so
                // invokeAndWait rethrows them.
                new CheckWarehouseStock();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Frame window = frame("Check Warehouse Stock");
        // The first text field takes the path of the file to check.
        all(window, JTextField.class, new Vector<JTextField>()).get(0).setText(csv.getPath());
        JButton start = all(window, JButton.class, new Vector<JButton>()).stream().filter(b -> "Start".equals(b.getText())).findFirst().get();
        SwingUtilities.invokeAndWait(start::doClick);
        // Start stays disabled while the check runs; polls up to about 10 s for it to be enabled
        // again.
        for (int i = 0; i < 100 && !start.isEnabled(); i++) {
            Thread.sleep(100);
        }
        // The log is read before the window is disposed.
        String log = all(window, TextArea.class, new Vector<TextArea>()).get(0).getText();
        SwingUtilities.invokeAndWait(window::dispose);

        // The matching line produces no error entry.
        assertFalse(log, log.contains("line 2"));
        assertTrue(log, log.contains("Error on line 3 - Number of bottles: 100 does not match stock value: 120"));
        assertTrue(log, log.contains("Error on line 4 - No matching product record found for product code:CW-X"));
    }

    @Test
    public void cancelledStockCheckCanBeStartedAgain() throws Exception {
        TestDatabase.open();
        File csv = Files.createTempFile("stock", ".csv").toFile();
        try (FileWriter writer = new FileWriter(csv)) {
            // Fifty lines, each with an unknown product, give the check work that is still running
            // when Cancel is pressed.
            for (int i = 0; i < 50; i++) {
                writer.write("AXIOMB,CW-X,Unknown wine,12x75,12,1,0,12,0,0,0,AXIOMB,2024,0,0,0\n");
            }
        }
        SwingUtilities.invokeAndWait(() -> {
            try {
                new CheckWarehouseStock();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Frame window = frame("Check Warehouse Stock");
        all(window, JTextField.class, new Vector<JTextField>()).get(0).setText(csv.getPath());
        Vector<JButton> buttons = all(window, JButton.class, new Vector<JButton>());
        JButton start = buttons.stream().filter(b -> "Start".equals(b.getText())).findFirst().get();
        JButton cancel = buttons.stream().filter(b -> "Cancel".equals(b.getText())).findFirst().get();
        SwingUtilities.invokeAndWait(() -> {
            // Both clicks run in one event-thread task, so Cancel is pressed before any later
            // event is handled.
            start.doClick();
            cancel.doClick();
        });
        // Waits up to about 5 s for the cancelled run to enable Start again.
        for (int i = 0; i < 50 && !start.isEnabled(); i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(window::dispose);

        // After a cancel, Start can be used again and Cancel is disabled.
        assertTrue(start.isEnabled());
        assertFalse(cancel.isEnabled());
    }

    @Test
    public void deletedTransferDoesNotHideOneOnTheNextPage() throws Exception {
        TestDatabase.open();
        // 52 transfers, listed newest first: PG52 to PG03 on the first page, PG02 and PG01 on the next.
        for (int i = 1; i <= 52; i++) {
            // IDs 1131 to 1182 with numbers PG01 to PG52. The zero padding keeps text order the
            // same as number order, and the placed dates rise one day per transfer.
            sql("insert into tblTransferOrder (ID, TransferOrderNumber, OrderPlacedDate) values (" + (1130 + i) + ", 'PG"
                    + (i < 10 ? "0" : "") + i + "', '" + java.time.LocalDate.of(2025, 1, 1).plusDays(i) + "')");
        }
        DatabaseManager.commit("db");
        TransferOrders transfers = new TransferOrders();
        // The search runs on the event thread and limits the list to this test's transfers.
        SwingUtilities.invokeAndWait(() -> transfers.transferOrderSearch(" where tblTransferOrder.TransferOrderNumber like 'PG%'"));
        TableModel model = all(transfers, JTable.class, new Vector<JTable>()).get(0).getModel();
        // The newest transfer, PG52, is row 0 and is the one deleted.
        assertEquals("PG52", model.getValueAt(0, 0));

        // After the delete 51 transfers remain, and PG51 to PG02 fill the first page. A next page
        // starting at row 50 of what remains would begin at PG01 and skip PG02.
        transfers.delete();
        DatabaseManager.commit("db");
        JButton forward = all(transfers, JButton.class, new Vector<JButton>()).stream()
                .filter(b -> "Next group of records".equals(b.getToolTipText())).findFirst().get();
        SwingUtilities.invokeAndWait(forward::doClick);

        // The failure message lists any message boxes answered during the delete or paging.
        assertEquals(messages.toString(), "PG02", model.getValueAt(0, 0));

        // Back shows the 50 transfers before PG02, and Forward again shows only PG01.
        JButton back = all(transfers, JButton.class, new Vector<JButton>()).stream()
                .filter(b -> "Previous group of records".equals(b.getToolTipText())).findFirst().get();
        SwingUtilities.invokeAndWait(back::doClick);
        SwingUtilities.invokeAndWait(forward::doClick);
        assertEquals("PG01", model.getValueAt(0, 0));
    }
}
