/*
 * Lets the user reorder products that have allocations, optionally limited to one supplier, and
 * stores that order as sequence numbers. The panel owns a two-column table backed by the inner
 * model. The model loads ID, code and name from tblProduct into parallel row and key vectors,
 * ordered by AllocationSeqNo and then ProductCode. A selection listener keeps selectedRow current
 * and enables each move button only where a neighbour row exists. Each move swaps the selected row
 * with its neighbour in both vectors, marks every row modified and reselects the moved row. save
 * writes each row's position back, and the table stays empty until find is called.
 */
package com.welrira.axiom;

import com.welrira.utils.EscapeDialog;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

class ReOrderAllocationProducts extends JPanel {

    private Object parent;
    private EscapeDialog parentFrame;
    /**
     * Zero means no supplier filter; any other value adds a SupplierID condition to the query. It
     * is set only through find(int).
     */
    private int supplierID; // filter allocation products
    private ReOrderAllocationProductsModel reOrderAllocationProductsModel;
    // reorder allocation products
    private JTable reOrderAllocationProductsTable;
    private JScrollPane reOrderAllocationProductsTablePane;
    // move buttons
    private JButton moveUp = new JButton("Move up");
    private JButton moveDown = new JButton("Move down");
    /**
     * Lowest selected index as reported by the selection listener, or -1 when nothing is selected;
     * both move actions act on this index.
     */
    private int selectedRow = 0;

    /**
     * Builds an empty table and runs no query, so the caller must call find or find(int) to load
     * rows.
     */
    ReOrderAllocationProducts(Object parent, EscapeDialog parentFrame) {
        // variable defaults

        this.parent = parent;
        this.parentFrame = parentFrame;

        // reorder allocation products
        reOrderAllocationProductsModel = new ReOrderAllocationProductsModel();
        reOrderAllocationProductsTable = new JTable(reOrderAllocationProductsModel);
        reOrderAllocationProductsTablePane = new JScrollPane(reOrderAllocationProductsTable);
        resultsTable();


        setLayout(new BorderLayout(0, 5));
        add(controlPanel(), BorderLayout.NORTH);
        add(reOrderAllocationProductsTablePane, BorderLayout.CENTER);
    }

    /**
     * Both buttons start disabled and are enabled only by the selection listener once a suitable
     * row is selected.
     */
    private JPanel controlPanel() {
        // move up
        moveUp.setToolTipText("Move the product up");
        moveUp.setPreferredSize(new Dimension(80, 20));
        moveUp.setMaximumSize(new Dimension(80, 20));
        moveUp.setEnabled(false);
        moveUp.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                moveUp();
            }
        });
        // move down
        moveDown.setToolTipText("Move the product down");
        moveDown.setPreferredSize(new Dimension(85, 20));
        moveDown.setMaximumSize(new Dimension(85, 20));
        moveDown.setEnabled(false);
        moveDown.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                moveDown();
            }
        });
        // controlPanel
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        controlPanel.add(moveUp);
        controlPanel.add(new JLabel("  "));
        controlPanel.add(moveDown);


        return controlPanel;
    }

    /**
     * Sets the viewport size, applies column widths and renderers, and installs the listener that
     * drives the move buttons.
     */
    private void resultsTable() {
        // specify the size of the viewport when viewed as part of the JScrollPane
        reOrderAllocationProductsTable.setPreferredScrollableViewportSize(new Dimension(350, 300));
        setColumnSizes();
        setColumnCells();
        // row selection listener enables the move buttons
        reOrderAllocationProductsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                // getMinSelectionIndex returns -1 when the selection is empty, which disables both
                // buttons below.
                selectedRow = lsm.getMinSelectionIndex();
                if (selectedRow <= 0) {
                    moveUp.setEnabled(false);
                } else {
                    moveUp.setEnabled(true);
                }
                // With 4 rows, selecting row 3 disables Move down and selecting row 0 disables
                // Move up; with a single row both stay disabled.
                if (selectedRow < 0 || selectedRow == (reOrderAllocationProductsModel.getRowCount() - 1)) {
                    moveDown.setEnabled(false);
                } else {
                    moveDown.setEnabled(true);
                }
            }
        });
    }

    private void setColumnSizes() {
        TableColumn column = null;
        // Product Code
        column = reOrderAllocationProductsTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(100);
        // Name
        column = reOrderAllocationProductsTable.getColumnModel().getColumn(1);
        column.setPreferredWidth(250);
        // header height
        javax.swing.table.JTableHeader header = reOrderAllocationProductsTable.getTableHeader();
        header.setPreferredSize(new Dimension(header.getWidth(), 20));
    }

    private void setColumnCells() {
        // header column
        javax.swing.table.TableCellRenderer renderer = reOrderAllocationProductsTable.getTableHeader().getDefaultRenderer();
        // Only a DefaultTableCellRenderer header renderer gets the tooltip and centring; any other
        // header renderer is left as it is.
        if (renderer instanceof javax.swing.table.DefaultTableCellRenderer) {
            javax.swing.table.DefaultTableCellRenderer defaultRenderer = (javax.swing.table.DefaultTableCellRenderer) renderer;
            defaultRenderer.setToolTipText("Allocation Products");
            defaultRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        }
        // Product Code
        MyDefaultCellRenderer myDefaultCellRenderer = new MyDefaultCellRenderer();
        myDefaultCellRenderer.setToolTipText("Product code");
        myDefaultCellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        reOrderAllocationProductsTable.getColumnModel().getColumn(0).setCellRenderer(myDefaultCellRenderer);
        // Name
        myDefaultCellRenderer = new MyDefaultCellRenderer();
        myDefaultCellRenderer.setToolTipText("Product name");
        myDefaultCellRenderer.setHorizontalAlignment(SwingConstants.LEFT);
        reOrderAllocationProductsTable.getColumnModel().getColumn(1).setCellRenderer(myDefaultCellRenderer);
    }

    /**
     * Relies on the button being enabled only when selectedRow is at least 1, so the row above
     * exists.
     */
    private void moveUp() {
        // swap the table rows up one
        reOrderAllocationProductsModel.moveUp(selectedRow);

    }

    /**
     * Relies on the button being enabled only when selectedRow is below the last row, so rowId + 1
     * exists.
     */
    private void moveDown() {
        // swap the table rows down one
        reOrderAllocationProductsModel.moveDown(selectedRow);
    }

    /**
     * Stores the supplier filter before reloading, so later calls to find() keep using it.
     */
    public void find(int supplierID) {
        this.supplierID = supplierID;
        find();
    }


    public void find() {
        // called initially

        try {
            reOrderAllocationProductsModel.executeQuery();
            // A null change event makes JTable rebuild its columns from the model, which drops
            // widths and renderers, so they are applied again after each load.
            setColumnSizes();
            setColumnCells();
        } catch (Exception e) {
            // Load errors are shown in a dialog rather than thrown, and the first-row selection
            // below still runs.
            JOptionPane.showMessageDialog(parentFrame,
                    e.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
        }

        // table indexing
        if (reOrderAllocationProductsTable.getRowCount() > 0) {
            // Selecting the first row fires the selection listener, which enables Move down when
            // there are two or more rows.
            reOrderAllocationProductsTable.addRowSelectionInterval(0, 0);
        }
        reOrderAllocationProductsTable.requestFocus();

    }

    /**
     * Any database error from the model propagates to the caller, and in that case the layout
     * calls below are skipped.
     */
    public void save() throws Exception {
        reOrderAllocationProductsModel.save();
        setColumnSizes();
        setColumnCells();

    }

    /**
     * True after any move, until the next successful save, reload or clear.
     */
    public boolean modified() {
        return reOrderAllocationProductsModel.modified();
    }

    // table models
    class ReOrderAllocationProductsModel extends AbstractTableModel {

        public String[] columnNames = {"Product Code", "Name"};
        /**
         * Displayed code and name for each row; keys holds, at the same index, a one-element
         * vector with the product ID. The two vectors must stay aligned, which is why the move
         * methods swap both.
         */
        private Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        private Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
        /**
         * Row indexes marked as changed; only whether it is empty is read, by modified().
         */
        Vector<Integer> modifiedRows = new Vector<Integer>();

        public ReOrderAllocationProductsModel() {
        }

        /**
         * Replaces all data and clears the modification marks, so any unsaved moves are discarded.
         */
        public void executeQuery() throws Exception {

            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();

            String query;
            query = " select ID, "
                    + "        ProductCode, "
                    + "        ProductName, "
                    + "        AllocationSeqNo "
                    + "from   tblProduct "
                    + "where  HasAllocations = 'T'";
            // A supplierID of 0 leaves the query unfiltered; any other value is appended to the
            // SQL text as a number.
            if (supplierID != 0) {
                query += " and    SupplierID = " + supplierID;
            }
            // Products with equal AllocationSeqNo fall back to ProductCode order, which gives a
            // predictable starting order.
            query += " order by AllocationSeqNo, ProductCode";

            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

                while (resultSet.next()) {
                    // database
                    int productID = resultSet.getInt(1);
                    String productCode = resultSet.getString(2);
                    String productName = resultSet.getString(3);
                    @SuppressWarnings("unused")
                    int allocationSeqNo = resultSet.getInt(4);
                    // clean spaces
                    if (productCode != null) {
                        // Null codes or names are kept as null; other values lose leading and
                        // trailing spaces.
                        productCode = productCode.trim();
                    }
                    if (productName != null) {
                        productName = productName.trim();
                    }
                    // row in table
                    Vector<Object> newRow = new Vector<Object>();
                    newRow.addElement(productCode);
                    newRow.addElement(productName);
                    rows.addElement(newRow);
                    // key for row
                    Vector<Object> newKey = new Vector<Object>();
                    newKey.addElement(new Integer(productID));
                    keys.addElement(newKey);
                }
                resultSet.close();
            } catch (java.sql.SQLException ex) {
                // SQLException is rewrapped so the message carries the SQL state and vendor error
                // code, in the form "message [state] Database error code:n".
                throw new Exception(ex.getMessage() + " [" +
                        ex.getSQLState() + "] Database error code:" +
                        ex.getErrorCode());
            }
            // table changed
            try {
                // A null event tells JTable that the whole model changed, including its column
                // structure.
                fireTableChanged(null);
            } catch (Exception ex) {
            }

        }

        /**
         * Empties the rows, keys and modification marks and notifies the table, without querying
         * the database.
         */
        public void clear() {
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();
            // table changed
            try {
                fireTableChanged(null);
            } catch (Exception ex) {
            }
        }

        /**
         * Writes every row whether or not it moved: index 0 gets AllocationSeqNo 1, index 1 gets
         * 2, and so on. Rows whose product no longer exists are skipped. If an update fails, the
         * earlier rows stay written and the modification marks are kept.
         */
        public void save() throws Exception {

            String saveStatement = "";

            // store each row's position as its allocation sequence number
            for (int rowId = 0; rowId < rows.size(); rowId++) {
                int productID = ((Integer) getKeyValueAt(rowId, 0)).
                        intValue();

                try {
                    // One lookup query runs for each row before its update.
                    if (checkDBRow(rowId)) {
                        // update
                        saveStatement = " update tblProduct "
                                + "set    AllocationSeqNo = " + (rowId + 1) + " "
                                + "where  ID = " + productID;

                        try {
                            DatabaseManager.executeUpdate("db_statement", saveStatement);
                        } catch (java.sql.SQLException ex) {
                            throw new Exception(ex.getMessage() + " [" +
                                    ex.getSQLState() + "] Database error code:" +
                                    ex.getErrorCode());
                        }
                    }
                } catch (Exception ex) {
                    throw ex;
                }

            }

            // clear modifications
            modifiedRows = new Vector<Integer>();

        }

        /**
         * A null product key returns false without querying.
         */
        private boolean checkDBRow(int rowId) throws Exception {
            // returns true if a record for this row's product exists in the database
            boolean DBrecord = false;
            if (getKeyValueAt(rowId, 0) != null) {
                int productID = ((Integer) getKeyValueAt(rowId, 0)).
                        intValue();

                try {
                    String query = " select 0 "
                            + "from   tblProduct "
                            + "where  ID = " + productID;
                    ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next()) {
                        DBrecord = true;
                    }
                    resultSet.close();
                } catch (java.sql.SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" +
                            ex.getSQLState() + "] Database error code:" +
                            ex.getErrorCode());
                }
            }

            return DBrecord;
        }

        // These methods always need to be implemented.
        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return rows.size();
        }

        public String getColumnName(int column) {
            String result = "";
            if (columnNames[column] != null) {
                result = columnNames[column];
            }
            return result;
        }

        /**
         * Both visible columns hold trimmed strings.
         */
        public Class getColumnClass(int column) {
            if (column == 0) {
                return String.class;
            } else if (column == 1) {
                return String.class;
            } else {
                return Object.class;
            }
        }

        /**
         * No cell is editable, so order changes come only through the move methods.
         */
        public boolean isCellEditable(int row, int column) {
            return false;
        }

        //Return the key value at the given row and column.
        public Object getKeyValueAt(int aRow, int aColumn) {
            java.util.Vector<Object> key = keys.elementAt(aRow);
            return key.elementAt(aColumn);
        }

        //Return the value at the given row and column.
        public Object getValueAt(int aRow, int aColumn) {
            Vector<Object> row = rows.elementAt(aRow);
            return row.elementAt(aColumn);
        }

        public void setKeyValueAt(Object value, int row, int column) {
            Vector<Object> keyRow = keys.elementAt(row);

            keyRow.setElementAt(value, column);
        }

        /**
         * Records each row index once, then stores the value and repaints only that cell.
         */
        public void setValueAt(Object value, int row, int column) {
            // mark modifications for update
            if (modifiedRows.indexOf(new Integer(row)) < 0) {
                modifiedRows.addElement(new Integer(row));
            }

            Vector<Object> dataRow = rows.elementAt(row);
            dataRow.setElementAt(value, column);
            fireTableCellUpdated(row, column);
        }

        public boolean modified() {
            if (modifiedRows.isEmpty()) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Copies the row and key at rowId and at rowId - 1, then writes each into the other's
         * slot; rowId must be at least 1. For rowId 2, the products at indexes 1 and 2 trade
         * places and row 1 ends up selected.
         */
        public void moveUp(int rowId) {
            // temp store specified row
            java.util.Vector<Object> reOrderAllocationProductsRow = new Vector<Object>();
            for (int i = 0; i < this.getColumnCount(); i++) {
                reOrderAllocationProductsRow.addElement(this.getValueAt(rowId, i));
            }
            java.util.Vector<Object> reOrderAllocationProductsKey = new Vector<Object>();
            // Each key holds a single element, the product ID, so only index 0 is copied.
            for (int i = 0; i < 1; i++) {
                reOrderAllocationProductsKey.addElement(this.getKeyValueAt(rowId, i));
            }
            // temp store row above specified row
            java.util.Vector<Object> prevReOrderAllocationProductsRow = new Vector<Object>();
            for (int i = 0; i < this.getColumnCount(); i++) {
                prevReOrderAllocationProductsRow.addElement(this.getValueAt(rowId - 1, i));
            }
            java.util.Vector<Object> prevReOrderAllocationProductsKey = new Vector<Object>();
            for (int i = 0; i < 1; i++) {
                prevReOrderAllocationProductsKey.addElement(this.getKeyValueAt(rowId - 1, i));
            }
            // swap keys
            for (int i = 0; i < reOrderAllocationProductsKey.size(); i++) {
                this.setKeyValueAt(reOrderAllocationProductsKey.elementAt(i), rowId - 1, i);
                this.setKeyValueAt(prevReOrderAllocationProductsKey.elementAt(i), rowId, i);
            }
            // swap rows
            for (int i = 0; i < reOrderAllocationProductsRow.size(); i++) {
                this.setValueAt(reOrderAllocationProductsRow.elementAt(i), rowId - 1, i);
                this.setValueAt(prevReOrderAllocationProductsRow.elementAt(i), rowId, i);
            }
            // fully modified table rows
            touchRows();
            // table selection
            reOrderAllocationProductsTable.clearSelection();
            // setValueAt marked only the two swapped rows, and touchRows has now marked all rows.
            // Reselecting the moved row fires the selection listener, which updates selectedRow
            // and the button states for the new position.
            reOrderAllocationProductsTable.addRowSelectionInterval(rowId - 1, rowId - 1);
        }

        /**
         * Mirror of moveUp using rowId + 1, so rowId must be below the last row. For rowId 0 in a
         * three-row table, the first two products swap and row 1 is selected.
         */
        public void moveDown(int rowId) {
            // temp store specified row
            java.util.Vector<Object> reOrderAllocationProductsRow = new Vector<Object>();
            for (int i = 0; i < this.getColumnCount(); i++) {
                reOrderAllocationProductsRow.addElement(this.getValueAt(rowId, i));
            }
            java.util.Vector<Object> reOrderAllocationProductsKey = new Vector<Object>();
            for (int i = 0; i < 1; i++) {
                reOrderAllocationProductsKey.addElement(this.getKeyValueAt(rowId, i));
            }
            // temp store row below specified row
            java.util.Vector<Object> nextReOrderAllocationProductsRow = new Vector<Object>();
            for (int i = 0; i < this.getColumnCount(); i++) {
                nextReOrderAllocationProductsRow.addElement(this.getValueAt(rowId + 1, i));
            }
            java.util.Vector<Object> nextReOrderAllocationProductsKey = new Vector<Object>();
            for (int i = 0; i < 1; i++) {
                nextReOrderAllocationProductsKey.addElement(this.getKeyValueAt(rowId + 1, i));
            }
            // swap keys
            for (int i = 0; i < reOrderAllocationProductsKey.size(); i++) {
                this.setKeyValueAt(reOrderAllocationProductsKey.elementAt(i), rowId + 1, i);
                this.setKeyValueAt(nextReOrderAllocationProductsKey.elementAt(i), rowId, i);
            }
            // swap rows
            for (int i = 0; i < reOrderAllocationProductsRow.size(); i++) {
                this.setValueAt(reOrderAllocationProductsRow.elementAt(i), rowId + 1, i);
                this.setValueAt(nextReOrderAllocationProductsRow.elementAt(i), rowId, i);
            }
            // fully modified table rows
            touchRows();
            // table selection
            reOrderAllocationProductsTable.clearSelection();
            reOrderAllocationProductsTable.addRowSelectionInterval(rowId + 1, rowId + 1);
        }

        /**
         * Rebuilds the marks to list every index from 0 to the row count minus 1; an empty table
         * leaves none, so modified() stays false.
         */
        public void touchRows() {
            // mark all rows as modified so they are all saved
            modifiedRows = new Vector<Integer>();
            for (int row = 0; row < rows.size(); row++) {
                // mark modifications for update
                if (modifiedRows.indexOf(new Integer(row)) < 0) {
                    modifiedRows.addElement(new Integer(row));
                }
            }
        }
    }
}
