/*
 * Lists, read-only, the transfer order items that moved one stock item, whether it was the source
 * or the result of the transfer. Each row shows the order number, placed date, source and
 * destination warehouse names, and the requested and transferred quantities. find sets the id on
 * the model, and the model's executeQuery binds that id twice, reads every result row into a
 * vector of display values and fires a full table change. Because that change makes JTable
 * recreate its columns, find styles them again after every query, and failures are shown in a
 * dialog owned by parentFrame.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateField;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Title:		StockItemTransferHistory
 * Description:	Read-only list of the warehouse stock transfers that moved stock out of one rotation
 *				(tblTransferOrderItem.OldStockItemID) or landed it as that rotation (StockItemID), shown in
 *				the rotation history dialog of StockItems.
 */
class StockItemTransferHistory extends JPanel {
    private Object parent;
    private JFrame parentFrame;

    /**
     * Field order binds the table to this model before the constructor styles the columns.
     */
    private StockItemTransferHistoryModel stockItemTransferHistoryModel = new StockItemTransferHistoryModel();
    private JTable stockItemTransferHistoryTable = new JTable(stockItemTransferHistoryModel);
    private JScrollPane stockItemTransferHistoryTableScrollPane = new JScrollPane(stockItemTransferHistoryTable);

    StockItemTransferHistory(Object parent, JFrame parentFrame) {
        this.parent = parent;
        this.parentFrame = parentFrame;

        // The 830 equals the sum of the column widths (80+90+140+140+90+90+100+100), so the
        // visible area matches the columns' preferred total.
        stockItemTransferHistoryTable.setPreferredScrollableViewportSize(new Dimension(830, 150));
        stockItemTransferHistoryTable.setShowHorizontalLines(false);
        setColumnCells();

        setLayout(new BorderLayout(0, 5));
        add(stockItemTransferHistoryTableScrollPane, BorderLayout.CENTER);
        setBorder(new EmptyBorder(5, 5, 5, 5));
    }

    // Set result table column sizes and cell alignment
    private void setColumnCells() {
        // This header renderer is shared by every column header. The instanceof test skips a look
        // and feel whose header renderer is not a DefaultTableCellRenderer.
        TableCellRenderer headerRenderer = stockItemTransferHistoryTable.getTableHeader().getDefaultRenderer();
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Warehouse Transfers");
            ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        }

        // columnWidths and columnClasses need an entry for each of the eight column names, or this
        // loop throws ArrayIndexOutOfBoundsException.
        for (int column = 0; column < stockItemTransferHistoryModel.getColumnCount(); column++) {
            // A new renderer per column, because alignment is a property of the renderer.
            MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
            // Numbers sit on the right, text on the left.
            if (stockItemTransferHistoryModel.getColumnClass(column) == Integer.class)
                renderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
            else
                renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
            // getColumn uses view indexes. They equal model indexes here because the columns were
            // just built from the model in model order.
            stockItemTransferHistoryTable.getColumnModel().getColumn(column).setCellRenderer(renderer);
            stockItemTransferHistoryTable.getColumnModel().getColumn(column).setPreferredWidth(stockItemTransferHistoryModel.columnWidths[column]);
        }
    }

    public void init() {
    }

    public void clear() {
        stockItemTransferHistoryModel.clear();
    }

    /**
     * Lists the transfer order items from or into the given stock item (rotation).
     */
    public void find(long stockItemID) {
        // executeQuery reads this field for both placeholders, so it has to be set first.
        stockItemTransferHistoryModel.stockItemID = stockItemID;
        try {
            stockItemTransferHistoryModel.executeQuery();
        }
        catch (Exception ex) {
            // After a failure the table still shows the rows read before the error.
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        // The null table-change event fired by executeQuery makes JTable recreate its columns with
        // default renderers and widths, so the styling is applied again.
        setColumnCells();
    }

    @Override
    public void addKeyListener(KeyListener l) {
        // Forwarding puts the listener on the table, where keystrokes arrive while it has focus.
        // The panel itself is not registered.
        stockItemTransferHistoryTable.addKeyListener(l);
    }

    /**
     * Read-only rows of display values.
     */
    class StockItemTransferHistoryModel extends AbstractTableModel {
        /**
         * Centered, small HTML headers, in the same order as the values executeQuery appends to
         * each row.
         */
        String[] columnNames = {"<html><div align=center><small>Number</small></div></html>",
                                "<html><div align=center><small>Placed</small></div></html>",
                                "<html><div align=center><small>From Warehouse</small></div></html>",
                                "<html><div align=center><small>To Warehouse</small></div></html>",
                                "<html><div align=center><small>Cases Requested</small></div></html>",
                                "<html><div align=center><small>Bottles Requested</small></div></html>",
                                "<html><div align=center><small>Cases Transferred</small></div></html>",
                                "<html><div align=center><small>Bottles Transferred</small></div></html>"};
        /**
         * Preferred pixel widths by model column.
         */
        int[] columnWidths = {80, 90, 140, 140, 90, 90, 100, 100};
        /**
         * The last four columns are Integer, which setColumnCells right-aligns. executeQuery fills
         * those positions with Integer objects.
         */
        Class[] columnClasses = {String.class, String.class, String.class, String.class, Integer.class, Integer.class, Integer.class, Integer.class};
        /**
         * executeQuery and clear swap in a new vector, and getRowCount and getValueAt read
         * whichever vector is current.
         */
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        /**
         * Stays 0 until find assigns it.
         */
        long stockItemID = 0;

        /**
         * Trims surrounding whitespace and lets a null column value through as null.
         */
        private String trim(String text) {
            return (text == null) ? null : text.trim();
        }

        public void executeQuery() throws Exception {
            // Starting from a new vector means a failed query can't leave the previous stock
            // item's transfers showing.
            rows = new Vector<Vector<Object>>();

            // A single date field is reused. Its text is read right after each setDate, so every
            // row keeps its own formatted date.
            LightDateField date = new LightDateField();
            date.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

            // tblWarehouse is joined twice, under two aliases, to get the source and destination
            // names separately. The left joins keep an item whose order or warehouse row is
            // missing, with nulls in those columns. An item appears once even when both its
            // OldStockItemID and its StockItemID equal the id.
            String query = " select tblTransferOrder.TransferOrderNumber," +
                           "        tblTransferOrder.OrderPlacedDate," +
                           "        oldWarehouse.Name," +
                           "        newWarehouse.Name," +
                           "        tblTransferOrderItem.CasesRequested," +
                           "        tblTransferOrderItem.BottlesRequested," +
                           "        tblTransferOrderItem.CasesTransferred," +
                           "        tblTransferOrderItem.BottlesTransferred" +
                           " from   ((tblTransferOrderItem left join tblTransferOrder on" +
                           "     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID) left join tblWarehouse oldWarehouse on" +
                           "     oldWarehouse.ID = tblTransferOrder.OldWarehouseID) left join tblWarehouse newWarehouse on" +
                           "     newWarehouse.ID = tblTransferOrder.WarehouseID" +
                           " where  tblTransferOrderItem.OldStockItemID = ?" +
                           " or     tblTransferOrderItem.StockItemID = ?" +
                           " order by tblTransferOrder.OrderPlacedDate, tblTransferOrder.TransferOrderNumber";

            PreparedStatement statement = null;
            try {
                statement = DatabaseManager.prepareStatement("db", query);
                // The same id fills both placeholders. Nothing in a row shows which of the two
                // conditions matched.
                statement.setLong(1, stockItemID);
                statement.setLong(2, stockItemID);
                // The ResultSet is local to the try block. The finally block closes only the
                // statement, and JDBC closes a statement's current ResultSet along with it.
                ResultSet resultSet = statement.executeQuery();

                while (resultSet.next()) {
                    Vector<Object> row = new Vector<Object>();
                    row.addElement(trim(resultSet.getString(1)));
                    date.setDate(resultSet.getDate(2));
                    row.addElement(date.getText());
                    // A warehouse name is null when its join found no row.
                    row.addElement(trim(resultSet.getString(3)));
                    row.addElement(trim(resultSet.getString(4)));
                    // getInt returns 0 for SQL NULL, so an empty quantity column shows 0. For
                    // example, an item not yet transferred with null transferred columns shows 0
                    // and 0.
                    row.addElement(new Integer(resultSet.getInt(5)));
                    row.addElement(new Integer(resultSet.getInt(6)));
                    row.addElement(new Integer(resultSet.getInt(7)));
                    row.addElement(new Integer(resultSet.getInt(8)));
                    rows.addElement(row);
                }

                // If these closes run, the close in finally has no further effect, since JDBC
                // close on a closed object does nothing.
                resultSet.close();
                statement.close();
            }
            catch (SQLException ex) {
                // Only SQLException is rewrapped, with its SQLState in brackets and the vendor
                // error code appended. Other exceptions propagate unchanged.
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            finally {
                try {
                    if (statement != null) statement.close();
                }
                catch (SQLException e) {
                }
                // It fires on both paths, and JTable treats the null event as a structure change.
                fireTableChanged(null);
            }
        }

        public void clear() {
            // Clears the display only. stockItemID keeps its value.
            rows = new Vector<Vector<Object>>();
            fireTableChanged(null);
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return rows.size();
        }

        public String getColumnName(int column) {
            return columnNames[column];
        }

        public Class getColumnClass(int column) {
            return columnClasses[column];
        }

        public boolean isCellEditable(int row, int column) {
            return false;
        }

        /**
         * Row and column must be in range. Every row has eight values, matching columnNames.
         */
        public Object getValueAt(int row, int column) {
            return rows.elementAt(row).elementAt(column);
        }
    }
}
