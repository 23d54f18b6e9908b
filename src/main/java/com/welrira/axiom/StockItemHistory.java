/*
 * Shows, in a read-only table, the sales order items that draw on one stock item, each with its
 * order number, placed date, customer and quantities. find stores the id in the model and runs one
 * parameterised query, and the model turns each result row into a vector of display values that
 * JTable reads through getValueAt. Every query ends with a full table change, whether it succeeds
 * or fails, and that change makes JTable rebuild its columns, so find applies renderers and widths
 * again afterwards. Query errors reach the user as a message dialog owned by parentFrame.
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
 * Title:		StockItemHistory
 * Description:	Read-only list of the sales order items that took stock from one rotation
 *				(tblSalesOrderItem.StockItemID), shown in the rotation history dialog of StockItems.
 */
class StockItemHistory extends JPanel {
    private Object parent;
    private JFrame parentFrame;

    /**
     * The fields are built in order, so the table is already bound to this model when the
     * constructor styles its columns.
     */
    private StockItemHistoryModel stockItemHistoryModel = new StockItemHistoryModel();
    private JTable stockItemHistoryTable = new JTable(stockItemHistoryModel);
    private JScrollPane stockItemHistoryTableScrollPane = new JScrollPane(stockItemHistoryTable);

    StockItemHistory(Object parent, JFrame parentFrame) {
        this.parent = parent;
        this.parentFrame = parentFrame;

        // The 650 is the sum of the model's column widths (80+90+220+80+80+100), so the viewport
        // is exactly as wide as the columns' preferred widths.
        stockItemHistoryTable.setPreferredScrollableViewportSize(new Dimension(650, 150));
        stockItemHistoryTable.setShowHorizontalLines(false);
        setColumnCells();

        setLayout(new BorderLayout(0, 5));
        add(stockItemHistoryTableScrollPane, BorderLayout.CENTER);
        setBorder(new EmptyBorder(5, 5, 5, 5));
    }

    // Set result table column sizes and cell alignment
    private void setColumnCells() {
        // All header cells share this one renderer, so the tooltip and the centering apply to
        // every column header. The instanceof check leaves alone a look and feel whose header
        // renderer is of another type.
        TableCellRenderer headerRenderer = stockItemHistoryTable.getTableHeader().getDefaultRenderer();
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Sales Orders");
            ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        }

        // The loop needs columnWidths and columnClasses to have at least as many entries as
        // columnNames, or it throws ArrayIndexOutOfBoundsException.
        for (int column = 0; column < stockItemHistoryModel.getColumnCount(); column++) {
            // Each column gets its own renderer because each one is given its own alignment.
            MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
            // Numbers sit on the right, text on the left.
            if (stockItemHistoryModel.getColumnClass(column) == Integer.class)
                renderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
            else
                renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
            // getColumn takes a view index. It matches the model index here because the columns
            // were just created from the model in model order.
            stockItemHistoryTable.getColumnModel().getColumn(column).setCellRenderer(renderer);
            stockItemHistoryTable.getColumnModel().getColumn(column).setPreferredWidth(stockItemHistoryModel.columnWidths[column]);
        }
    }

    public void init() {
    }

    public void clear() {
        stockItemHistoryModel.clear();
    }

    /**
     * Lists the sales order items of the given stock item (rotation).
     */
    public void find(long stockItemID) {
        // The id must be set before executeQuery, which binds it to the query's single
        // placeholder.
        stockItemHistoryModel.stockItemID = stockItemID;
        try {
            stockItemHistoryModel.executeQuery();
        }
        catch (Exception ex) {
            // The table keeps whatever rows were read before the failure, which is none if the
            // query failed before its first row.
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        // executeQuery ends with fireTableChanged(null), and JTable treats that as a structure
        // change. The columns are recreated, which drops the renderers and widths, so they are set
        // again here.
        setColumnCells();
    }

    @Override
    public void addKeyListener(KeyListener l) {
        // Listeners are added to the table instead of the panel, so keys typed while the table has
        // focus reach them. super is not called, so the panel itself receives none.
        stockItemHistoryTable.addKeyListener(l);
    }

    /**
     * Read-only rows of display values.
     */
    class StockItemHistoryModel extends AbstractTableModel {
        /**
         * The HTML gives centered, small header text. The order must match the order in which
         * executeQuery adds values to each row.
         */
        String[] columnNames = {"<html><div align=center><small>Number</small></div></html>",
                                "<html><div align=center><small>Placed</small></div></html>",
                                "<html><div align=center><small>Customer</small></div></html>",
                                "<html><div align=center><small>Cases Ordered</small></div></html>",
                                "<html><div align=center><small>Bottles Ordered</small></div></html>",
                                "<html><div align=center><small>Bottles Re-Landed</small></div></html>"};
        /**
         * Preferred pixel widths, one for each column in columnNames order.
         */
        int[] columnWidths = {80, 90, 220, 80, 80, 100};
        /**
         * Integer marks the quantity columns that setColumnCells aligns right. executeQuery stores
         * Integer objects in exactly those positions.
         */
        Class[] columnClasses = {String.class, String.class, String.class, Integer.class, Integer.class, Integer.class};
        /**
         * executeQuery and clear replace this vector instead of emptying it, and getRowCount and
         * getValueAt always read the current one.
         */
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        long stockItemID = 0;

        /**
         * Strips leading and trailing whitespace but passes SQL NULL on as null, because calling
         * trim on null would throw.
         */
        private String trim(String text) {
            return (text == null) ? null : text.trim();
        }

        public void executeQuery() throws Exception {
            // The new vector is made first, so a failing query never leaves the previous item's
            // rows on show.
            rows = new Vector<Vector<Object>>();

            // A single date field formats every row. getText is read straight after setDate, so
            // each row stores its own string.
            LightDateField date = new LightDateField();
            date.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

            // The left joins keep an item whose order, customer or address row is missing, with
            // nulls in those columns. Rows are ordered by placed date, then by order number.
            String query = " select tblSalesOrder.SalesOrderNumber," +
                           "        tblSalesOrder.OrderPlacedDate," +
                           "        tblCustomer.TradingName," +
                           "        tblAddress.Line1," +
                           "        tblAddress.Town," +
                           "        tblAddress.Postcode," +
                           "        tblSalesOrderItem.CasesOrdered," +
                           "        tblSalesOrderItem.BottlesOrdered," +
                           "        tblSalesOrderItem.TotalBottlesReLanded" +
                           " from   ((tblSalesOrderItem left join tblSalesOrder on" +
                           "     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID) left join tblCustomer on" +
                           "     tblCustomer.ID = tblSalesOrder.CustomerID) left join tblAddress on" +
                           "     tblAddress.ID = tblCustomer.AddressID" +
                           " where  tblSalesOrderItem.StockItemID = ?" +
                           " order by tblSalesOrder.OrderPlacedDate, tblSalesOrder.SalesOrderNumber";

            PreparedStatement statement = null;
            ResultSet resultSet = null;
            try {
                statement = DatabaseManager.prepareStatement("db", query);
                // The id is bound as a parameter, not concatenated into the SQL text.
                statement.setLong(1, stockItemID);
                resultSet = statement.executeQuery();

                while (resultSet.next()) {
                    Vector<Object> row = new Vector<Object>();
                    row.addElement(trim(resultSet.getString(1)));
                    date.setDate(resultSet.getDate(2));
                    row.addElement(date.getText());
                    // A null trading name skips Params.getCustomerName and leaves the Customer
                    // cell null.
                    String customerName = trim(resultSet.getString(3));
                    if (customerName != null)
                        customerName = Params.getCustomerName(customerName, trim(resultSet.getString(4)), trim(resultSet.getString(5)), trim(resultSet.getString(6)));
                    row.addElement(customerName);
                    // getInt returns 0 for SQL NULL, so a missing quantity shows as 0.
                    row.addElement(new Integer(resultSet.getInt(7)));
                    row.addElement(new Integer(resultSet.getInt(8)));
                    row.addElement(new Integer(resultSet.getInt(9)));
                    rows.addElement(row);
                }

                // In JDBC, closing an already closed ResultSet or Statement has no effect, so the
                // second close in finally does nothing after a normal run.
                resultSet.close();
                statement.close();
            }
            catch (SQLException ex) {
                // Only SQLException is rewrapped. Its message gets the SQLState in brackets and
                // the vendor error code, while other exceptions pass through unchanged.
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            finally {
                if (resultSet != null)
                    try { resultSet.close(); } catch (SQLException ignore) {}
                if (statement != null)
                    try { statement.close(); } catch (SQLException ignore) {}
                // This runs in finally, so the table refreshes after both success and failure.
                fireTableChanged(null);
            }
        }

        public void clear() {
            // Empties the table without touching the database or stockItemID.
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
         * Both indexes must be in range, or Vector.elementAt throws. Every row holds six values
         * because executeQuery adds exactly six per row.
         */
        public Object getValueAt(int row, int column) {
            return rows.elementAt(row).elementAt(column);
        }
    }
}
