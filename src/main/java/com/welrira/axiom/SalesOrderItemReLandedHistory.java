/*
 * Lists, read-only, the re-landings recorded against one sales order item. find stores the order
 * and item IDs in the model, runs its parameterised query and then reapplies the per-column
 * renderers and widths. The model keeps each row as a vector of display text and Integer counts.
 * It fires a full table change after every load or clear, even when the query fails. Errors reach
 * the user as a dialog on the parent frame.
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
 * Title:		SalesOrderItemReLandedHistory
 * Description:	Read-only list of the re-landings of one sales order item (tblReLandedHistory), each
 *				with the rotation the stock went back into, shown by SalesOrderItems.reLandHistory.
 */
class SalesOrderItemReLandedHistory extends JPanel {
    private Object parent;
    private JFrame parentFrame;

    private SalesOrderItemReLandedHistoryModel reLandedHistoryModel = new SalesOrderItemReLandedHistoryModel();
    private JTable reLandedHistoryTable = new JTable(reLandedHistoryModel);
    private JScrollPane reLandedHistoryTableScrollPane = new JScrollPane(reLandedHistoryTable);

    SalesOrderItemReLandedHistory(Object parent, JFrame parentFrame) {
        this.parent = parent;
        this.parentFrame = parentFrame;

        reLandedHistoryTable.setPreferredScrollableViewportSize(new Dimension(450, 150));
        reLandedHistoryTable.setShowHorizontalLines(false);
        setColumnCells();

        setLayout(new BorderLayout(0, 5));
        add(reLandedHistoryTableScrollPane, BorderLayout.CENTER);
        setBorder(new EmptyBorder(5, 5, 5, 5));
    }

    // Set result table column sizes and cell alignment
    private void setColumnCells() {
        TableCellRenderer headerRenderer = reLandedHistoryTable.getTableHeader().getDefaultRenderer();
        // Only the standard header renderer can take a tooltip and an alignment, so any other
        // renderer is left as it is.
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Re-Land History");
            ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        }

        // columnWidths and columnClasses are indexed by model column, so each needs one entry per
        // column name or the lookups below throw.
        for (int column = 0; column < reLandedHistoryModel.getColumnCount(); column++) {
            MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
            // Numbers sit on the right, text on the left.
            if (reLandedHistoryModel.getColumnClass(column) == Integer.class)
                renderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
            else
                renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
            reLandedHistoryTable.getColumnModel().getColumn(column).setCellRenderer(renderer);
            reLandedHistoryTable.getColumnModel().getColumn(column).setPreferredWidth(reLandedHistoryModel.columnWidths[column]);
        }
    }

    public void init() {
    }

    public void clear() {
        reLandedHistoryModel.clear();
    }

    /**
     * Lists the re-landings of the given sales order item.
     */
    public void find(long salesOrderID, int salesOrderItemID) {
        // The IDs must be set before executeQuery, which binds them as its two statement
        // parameters.
        reLandedHistoryModel.salesOrderID = salesOrderID;
        reLandedHistoryModel.salesOrderItemID = salesOrderItemID;
        try {
            reLandedHistoryModel.executeQuery();
        }
        catch (Exception ex) {
            // A failed query still falls through to setColumnCells, so the emptied table keeps its
            // layout.
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        // A table change with a null event makes JTable rebuild its columns and lose renderers and
        // widths, so they are set again after every query.
        setColumnCells();
    }

    @Override
    public void addKeyListener(KeyListener l) {
        // Listeners go to the table because it holds the keyboard focus, so keys typed in the
        // table reach callers that register on this panel.
        reLandedHistoryTable.addKeyListener(l);
    }

    /**
     * Read-only rows of display values.
     */
    class SalesOrderItemReLandedHistoryModel extends AbstractTableModel {
        String[] columnNames = {"<html><div align=center><small>Rotation</small></div></html>",
                                "<html><div align=center><small>Landed</small></div></html>",
                                "<html><div align=center><small>Cases Re-Landed</small></div></html>",
                                "<html><div align=center><small>Bottles Re-Landed</small></div></html>"};
        /**
         * Preferred pixel widths, in the same order as columnNames.
         */
        int[] columnWidths = {100, 80, 60, 60};
        /**
         * Integer columns are right-aligned by setColumnCells and all others are left-aligned.
         */
        Class[] columnClasses = {String.class, String.class, Integer.class, Integer.class};
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        long salesOrderID = 0;
        int salesOrderItemID = 0;

        private String trim(String text) {
            return (text == null) ? null : text.trim();
        }

        public void executeQuery() throws Exception {
            // The old rows are dropped before querying, so a failed query leaves an empty table.
            rows = new Vector<Vector<Object>>();

            // The date field serves only as a formatter that turns each database date into display
            // text.
            LightDateField date = new LightDateField();
            date.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

            // The left join keeps history rows whose stock item no longer exists; their rotation
            // and landed date then come back null.
            String query = " select tblStockItem.RotationNumber," +
                           "        tblStockItem.LandedAtWarehouseDate," +
                           "        tblReLandedHistory.CasesReLanded," +
                           "        tblReLandedHistory.BottlesReLanded" +
                           " from   tblReLandedHistory left join tblStockItem on" +
                           "     tblStockItem.ID = tblReLandedHistory.ReLandedStockItemID" +
                           " where  tblReLandedHistory.SalesOrderID = ?" +
                           " and    tblReLandedHistory.SalesOrderItemID = ?" +
                           " order by tblStockItem.LandedAtWarehouseDate";

            PreparedStatement statement = null;
            try {
                statement = DatabaseManager.prepareStatement("db", query);
                statement.setLong(1, salesOrderID);
                statement.setInt(2, salesOrderItemID);
                ResultSet resultSet = statement.executeQuery();

                while (resultSet.next()) {
                    Vector<Object> row = new Vector<Object>();
                    row.addElement(trim(resultSet.getString(1)));
                    date.setDate(resultSet.getDate(2));
                    row.addElement(date.getText());
                    // getInt reads SQL NULL as 0, so a missing count shows as 0.
                    row.addElement(new Integer(resultSet.getInt(3)));
                    row.addElement(new Integer(resultSet.getInt(4)));
                    rows.addElement(row);
                }

                resultSet.close();
                statement.close();
            }
            catch (SQLException ex) {
                // The SQL state and vendor code go into the message because the SQLException is
                // not kept as the cause.
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            finally {
                // A second close after the one in the try block has no effect under JDBC, so this
                // only matters when the query or the row loop threw.
                if (statement != null) {
                    try {
                        statement.close();
                    }
                    catch (SQLException ex) {
                    }
                }
                // Runs in finally so the table reflects the new, possibly empty, rows on both
                // success and failure.
                fireTableChanged(null);
            }
        }

        public void clear() {
            // Replacing the vector rather than clearing it matches executeQuery, and the change
            // event makes the table show no rows.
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
            // Every cell is read-only, so no edits can reach the model.
            return false;
        }

        public Object getValueAt(int row, int column) {
            return rows.elementAt(row).elementAt(column);
        }
    }
}
