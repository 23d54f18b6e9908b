/*
 * Shows, read-only, the purchase order items for one stock record whose order has no
 * landed-at-warehouse date, with the supplier, placed and expected dates, and the cases and
 * bottles ordered. find stores the id on the model and runs the query, and each result row becomes
 * a vector of display values that JTable reads through getValueAt. The query always ends with
 * fireTableChanged(null), which recreates the table's columns, so find applies renderers and
 * widths after it. Errors go to a message dialog owned by parentFrame.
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
 * Title:		StockPurchaseOrders
 * Description:	Read-only list of the purchase order items for one stock record (tblPurchaseOrderItem.StockID)
 *				whose order has not yet landed at the warehouse, shown on the "Outstanding Purchase
 *				Orders" tab of StockItem.
 */
class StockPurchaseOrders extends JPanel {
    private Object parent;
    private JFrame parentFrame;

    /**
     * The model is created before the table and the table before the scroll pane, so the
     * constructor styles columns already bound to this model.
     */
    private StockPurchaseOrdersModel stockPurchaseOrdersModel = new StockPurchaseOrdersModel();
    private JTable stockPurchaseOrdersTable = new JTable(stockPurchaseOrdersModel);
    private JScrollPane stockPurchaseOrdersTableScrollPane = new JScrollPane(stockPurchaseOrdersTable);

    StockPurchaseOrders(Object parent, JFrame parentFrame) {
        this.parent = parent;
        this.parentFrame = parentFrame;

        // The 680 is the total of the column widths (80+220+90+110+90+90), so at preferred size
        // the viewport fits the columns exactly.
        stockPurchaseOrdersTable.setPreferredScrollableViewportSize(new Dimension(680, 150));
        stockPurchaseOrdersTable.setShowHorizontalLines(false);
        setColumnCells();

        setLayout(new BorderLayout(0, 5));
        add(stockPurchaseOrdersTableScrollPane, BorderLayout.CENTER);
        setBorder(new EmptyBorder(5, 5, 5, 5));
    }

    // Set result table column sizes and cell alignment
    private void setColumnCells() {
        // One renderer draws every header cell, so its tooltip and centering apply to all columns.
        // Renderers of other types are left as they are.
        TableCellRenderer headerRenderer = stockPurchaseOrdersTable.getTableHeader().getDefaultRenderer();
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Outstanding Purchase Orders");
            ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        }

        // Each of columnWidths and columnClasses must have an entry for every column name, or
        // indexing here throws ArrayIndexOutOfBoundsException.
        for (int column = 0; column < stockPurchaseOrdersModel.getColumnCount(); column++) {
            // Separate renderers let each column keep its own alignment.
            MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
            // Numbers sit on the right, text on the left.
            if (stockPurchaseOrdersModel.getColumnClass(column) == Integer.class)
                renderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
            else
                renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
            // These view indexes equal model indexes because the columns were just created from
            // the model in model order.
            stockPurchaseOrdersTable.getColumnModel().getColumn(column).setCellRenderer(renderer);
            stockPurchaseOrdersTable.getColumnModel().getColumn(column).setPreferredWidth(stockPurchaseOrdersModel.columnWidths[column]);
        }
    }

    public void init() {
    }

    public void clear() {
        stockPurchaseOrdersModel.clear();
    }

    /**
     * Lists the purchase order items of the given stock record that have not landed.
     */
    public void find(long stockID) {
        // executeQuery binds this field to its one placeholder, so it is set first.
        stockPurchaseOrdersModel.stockID = stockID;
        try {
            stockPurchaseOrdersModel.executeQuery();
        }
        catch (Exception ex) {
            // The table keeps whatever rows were read before the failure.
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        // The full table change at the end of executeQuery drops the column renderers and widths,
        // so they are set again here.
        setColumnCells();
    }

    @Override
    public void addKeyListener(KeyListener l) {
        // Key listeners are attached to the table, which holds focus while the user works in the
        // list. The panel is not registered.
        stockPurchaseOrdersTable.addKeyListener(l);
    }

    /**
     * Read-only rows of display values.
     */
    class StockPurchaseOrdersModel extends AbstractTableModel {
        /**
         * HTML gives each header centered, small text. The order must match the values appended
         * per row in executeQuery.
         */
        String[] columnNames = {"<html><div align=center><small>Number</small></div></html>",
                                "<html><div align=center><small>Supplier</small></div></html>",
                                "<html><div align=center><small>Placed</small></div></html>",
                                "<html><div align=center><small>Expected Delivery</small></div></html>",
                                "<html><div align=center><small>Cases Ordered</small></div></html>",
                                "<html><div align=center><small>Bottles Ordered</small></div></html>"};
        /**
         * Preferred pixel widths by model column.
         */
        int[] columnWidths = {80, 220, 90, 110, 90, 90};
        /**
         * Integer marks the two quantity columns, which are right-aligned and filled with Integer
         * objects.
         */
        Class[] columnClasses = {String.class, String.class, String.class, String.class, Integer.class, Integer.class};
        /**
         * This vector is replaced, not emptied, by executeQuery and clear.
         */
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        long stockID = 0;

        /**
         * Trims surrounding whitespace while letting a null column value pass through as null.
         */
        private String trim(String text) {
            return (text == null) ? null : text.trim();
        }

        public void executeQuery() throws Exception {
            // The new vector is made before the query, so rows of a previously shown stock record
            // can't survive a failure.
            rows = new Vector<Vector<Object>>();

            // One date field formats both date columns of every row. Its text is read straight
            // after each setDate.
            LightDateField date = new LightDateField();
            date.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

            // Because tblPurchaseOrder is left joined, an item with no matching order reads a null
            // LandedAtWarehouseDate and still passes the is null filter. Rows are ordered by
            // expected delivery date, then by order number.
            String query = " select tblPurchaseOrder.PurchaseOrderNumber," +
                           "        tblSupplier.Name," +
                           "        tblPurchaseOrder.PlacedWithSupplierDate," +
                           "        tblPurchaseOrder.ExpectedDeliveryDate," +
                           "        tblPurchaseOrderItem.CasesOrdered," +
                           "        tblPurchaseOrderItem.LooseBottlesOrdered" +
                           " from   (tblPurchaseOrderItem left join tblPurchaseOrder on" +
                           "     tblPurchaseOrder.ID = tblPurchaseOrderItem.PurchaseOrderID) left join tblSupplier on" +
                           "     tblSupplier.ID = tblPurchaseOrder.SupplierID" +
                           " where  tblPurchaseOrderItem.StockID = ?" +
                           " and    tblPurchaseOrder.LandedAtWarehouseDate is null" +
                           " order by tblPurchaseOrder.ExpectedDeliveryDate, tblPurchaseOrder.PurchaseOrderNumber";

            PreparedStatement statement = null;
            ResultSet resultSet = null;
            try {
                statement = DatabaseManager.prepareStatement("db", query);
                // The id is bound as a parameter value.
                statement.setLong(1, stockID);
                resultSet = statement.executeQuery();

                while (resultSet.next()) {
                    Vector<Object> row = new Vector<Object>();
                    row.addElement(trim(resultSet.getString(1)));
                    row.addElement(trim(resultSet.getString(2)));
                    // Placed date and expected delivery date go through the same field one after
                    // the other, each read before the next setDate.
                    date.setDate(resultSet.getDate(3));
                    row.addElement(date.getText());
                    date.setDate(resultSet.getDate(4));
                    row.addElement(date.getText());
                    row.addElement(new Integer(resultSet.getInt(5)));
                    // The Bottles Ordered column is filled from LooseBottlesOrdered. getInt
                    // returns 0 for SQL NULL here and in the column before.
                    row.addElement(new Integer(resultSet.getInt(6)));
                    rows.addElement(row);
                }

                // A second close in finally has no effect, since JDBC ignores close on a closed
                // object.
                resultSet.close();
                statement.close();
            }
            catch (SQLException ex) {
                // Only SQLException is rewrapped, adding its SQLState in brackets and the vendor
                // error code. Other exceptions pass through.
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            finally {
                if (resultSet != null) try { resultSet.close(); } catch (SQLException ignore) {}
                if (statement != null) try { statement.close(); } catch (SQLException ignore) {}
                // The table refreshes on success and on failure, and JTable handles the null event
                // as a structure change.
                fireTableChanged(null);
            }
        }

        public void clear() {
            // Empties the list without querying. stockID is kept.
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

        public Object getValueAt(int row, int column) {
            // Both indexes must be in range. Each row holds the six values that executeQuery adds.
            return rows.elementAt(row).elementAt(column);
        }
    }
}
