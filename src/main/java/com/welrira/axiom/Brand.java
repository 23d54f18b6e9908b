/*
 * Presents the rows of tblBrand as a one-column editable Swing table, loaded in pages of
 * Params.tableRecordSetSize rows and browsed with back and forward buttons. The inner BrandModel
 * holds the current page as parallel vectors of names and database IDs, plus the indexes of rows
 * edited since the last save. After each model change the panel reapplies column width, renderer
 * and editor, because a full table-changed event makes the JTable rebuild its columns. find() runs
 * the query ordered by the fields that header clicks set, add() inserts a blank row and opens it
 * for editing, save() writes pending rows as updates or inserts, and delete() removes selected
 * rows unless a product refers to the brand. Paging and reloading first call
 * Params.navigation.saveModifications() and leave the current page untouched when it returns
 * false.
 */
package com.welrira.axiom;

import com.welrira.textfields.TextField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.MyDefaultCellRenderer;
import com.welrira.utils.StringManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The constructor only builds the layout and issues no query, so init() or find() must run before
 * any rows appear.
 */
class Brand extends JPanel {
    /**
     * No row sorter is installed, so view row indexes equal model row indexes; add(), delete() and
     * the model's modifiedRows list all depend on that.
     */
    private BrandModel brandModel = new BrandModel();
    private JTable brandTable = new JTable(brandModel);
    private JScrollPane brandTableScrollPane = new JScrollPane(
            brandTable);

    /**
     * Created in setupNavigationPanel, which the constructor calls before anything else can reach
     * clear() or find(), the two methods that use them.
     */
    private JButton navigateBack;
    private JButton navigateForward;
    private JLabel navigateLabel = new JLabel();

    /**
     * Model index of the table's only column; sorting, rendering, editing and validation all key
     * on it.
     */
    private final int COL_NAME = 0;
    
    /**
     * Read by BrandModel.executeQuery, where only COL_NAME adds an order by clause; any other
     * value would leave rows in database order.
     */
    private int sortColumn = 0;  // Index of column currently used for sorting
    private String sortDirection = "asc";  // "asc" or "desc"

    /**
     * The table and the navigation row are stacked in a vertical box, with a 30 pixel strut above
     * the table and 5 pixels between them.
     */
    Brand() {
        resultsTable();

        JPanel navigationPanel = setupNavigationPanel();

        Box workBox = Box.createVerticalBox();

        Box detailBox = Box.createHorizontalBox();

        Box navigationBox = Box.createHorizontalBox();

        detailBox.add(brandTableScrollPane);
        navigationBox.add(navigationPanel);

        workBox.add(Box.createVerticalStrut(30));
        workBox.add(detailBox);
        workBox.add(Box.createVerticalStrut(5));
        workBox.add(navigationBox);

        add(workBox);
    }
    
    private void resultsTable() {
    	// The 400 by 370 pixel preferred viewport fixes the scroll pane's size in the box layout.
    	brandTable.setPreferredScrollableViewportSize(new Dimension(400, 370));
        setColumnSizes();
        setColumnCells();
        brandTable.setShowHorizontalLines(false);

        // Add header mouse listener for column sorting
        JTableHeader tableHeader = brandTable.getTableHeader();
        // A single click on the current sort column flips asc and desc, while a click on another
        // column sorts it ascending; e.g. two clicks on Name starting from asc give desc and then
        // asc again.
        tableHeader.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                TableColumnModel columnModel = brandTable.getColumnModel();
                // getColumnIndexAtX returns -1 for clicks past the last column, and
                // convertColumnIndexToModel passes negative values through, so the -1 test ignores
                // clicks on empty header space.
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = brandTable.convertColumnIndexToModel(viewColumn);
                if (e.getClickCount() == 1 && column != -1) {
                    if (column == sortColumn) {
                        if (sortDirection.equals("asc")) {
                            sortDirection = "desc";
                        }
                        else {
                            sortDirection = "asc";
                        }
                    }
                    else {
                        sortDirection = "asc";
                    }
                    sortColumn = column;
                    // Reloads from the first page with the new ordering.
                    find();
                }
            }
        });
    }

    private JPanel setupNavigationPanel() {
        // Both buttons start disabled; find() and the handlers enable them according to the loaded
        // page.
        navigateBack = new JButton(Images.backIcon);
        navigateForward = new JButton(Images.forwardIcon);

        navigateBack.setToolTipText("Previous group of records");
        navigateForward.setToolTipText("Next group of records");

        navigateBack.setPreferredSize(new Dimension(22, 22));
        navigateForward.setPreferredSize(new Dimension(22, 22));

        navigateBack.setEnabled(false);
        navigateForward.setEnabled(false);

        navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
        navigateLabel.setForeground(Color.black);

        navigateBack.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try {
                    // The wait cursor is reset in the finally block, so it clears even when the
                    // model throws.
                    navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    try {
                        brandModel.previousRecordSet();
                    } finally {
                        navigateBack.setCursor(Cursor.getDefaultCursor());
                    }
                    // Loading a page fires fireTableChanged(null), which makes the JTable recreate
                    // its columns and clear the selection, so width, renderer and editor are
                    // reapplied and row 0 is selected again.
                    setColumnSizes();
                    setColumnCells();
                    brandTable.addRowSelectionInterval(0, 0);
                    brandTable.requestFocus();
                    // Back is enabled only when the page does not start at record 1, and forward
                    // only until endOfRecords is set.
                    if (brandModel.getFirstRecordSetRow() == 1)
                        navigateBack.setEnabled(false);
                    else
                        navigateBack.setEnabled(true);
                    if (brandModel.getEndOfRecords())
                        navigateForward.setEnabled(false);
                    else
                        navigateForward.setEnabled(true);
                } catch (Exception e) {
                    // Any exception from the model or the selection step is shown in a dialog, and
                    // the enable logic above is skipped, so both buttons keep their previous
                    // state.
                    JOptionPane.showMessageDialog(Params.frame, e.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
        });

        // Mirrors the back handler but moves to the following page.
        navigateForward.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try {
                    navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    try {
                        brandModel.nextRecordSet();
                    } finally {
                        navigateForward.setCursor(Cursor.getDefaultCursor());
                    }
                    setColumnSizes();
                    setColumnCells();
                    brandTable.addRowSelectionInterval(0, 0);
                    brandTable.requestFocus();
                    if (brandModel.getFirstRecordSetRow() == 1)
                        navigateBack.setEnabled(false);
                    else
                        navigateBack.setEnabled(true);
                    if (brandModel.getEndOfRecords())
                        navigateForward.setEnabled(false);
                    else
                        navigateForward.setEnabled(true);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(Params.frame, e.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
        });

        JPanel navLabelPanel = new JPanel();
        navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        navLabelPanel.add(navigateLabel);
        JPanel navButtonPanel = new JPanel();
        navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        navButtonPanel.add(navigateBack);
        navButtonPanel.add(navigateForward);
        JPanel navPanel = new JPanel();
        // A grid of 0 rows and 2 columns splits the width equally, with the record label on the
        // left half and the buttons right-aligned on the right half.
        navPanel.setLayout(new GridLayout(0, 2, 0, 0));
        navPanel.add(navLabelPanel);
        navPanel.add(navButtonPanel);
        return navPanel;
    }

    /**
     * Must run after every full model change, because the recreated column comes back with the
     * default width.
     */
    private void setColumnSizes() {
        TableColumn column = null;

        // The table only has the name column
        column = brandTable.getColumnModel().getColumn(COL_NAME);
        // The name column asks for 250 pixels.
        column.setPreferredWidth(250);
    }

    /**
     * Builds a fresh renderer and editor on every call; the header tooltip and centring are
     * applied only when the header's default renderer is a DefaultTableCellRenderer.
     */
    private void setColumnCells() {
        TableCellRenderer headerRenderer = brandTable.getTableHeader()
                .getDefaultRenderer();
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer) headerRenderer)
                    .setToolTipText("Brands");
            ((DefaultTableCellRenderer) headerRenderer)
                    .setHorizontalAlignment(JLabel.CENTER);
        }

        MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Brand");
        renderer.setHorizontalAlignment(JLabel.LEFT);
        brandTable.getColumnModel().getColumn(COL_NAME).setCellRenderer(renderer);
        TextField brand = new TextField();
        CellEditor editor = new CellEditor(brand);
        // Editing starts after Params.editTableCellClickCount clicks on a cell.
        editor.setClickCountToStart(Params.editTableCellClickCount);
        brandTable.getColumnModel().getColumn(COL_NAME).setCellEditor(editor);
    }

    /**
     * Moves the viewport so the row's cell rectangle sits at its top-left corner, making the row
     * the first visible one when enough rows follow it, then repaints the whole frame.
     */
    private void scrollRowToVisible(int row) {
        JViewport viewport = brandTableScrollPane.getViewport();
        Rectangle rect = brandTable.getCellRect(row, 0, true);
        viewport.setViewPosition(rect.getLocation());
        Params.frame.repaint();
    }

    /**
     * Deferred with invokeLater so it runs after the current event and the row insertion have been
     * processed; focus goes to the table and then to the editor component so typing lands in the
     * text field. The cast expects the column's editor to be a DefaultCellEditor.
     */
    private void editCell(final int row, final int column) {
        // Gives focus to the Table then set text field in edit mode
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                brandTable.editCellAt(row, column);
                brandTable.requestFocus();
                ((DefaultCellEditor) brandTable.getCellEditor(row, column))
                        .getComponent().requestFocus();
            }
        });
    }

    /**
     * Loads the first page using the current sort column and direction.
     */
    public void init() {
        // Look for all lookup values by default
        find();
    }

    /**
     * The model's paging counters are left as they were; the next find() resets them through
     * executeQuery.
     */
    public void clear() {
        brandModel.clear();
        setColumnSizes();
        setColumnCells();
        navigateBack.setVisible(false);
        navigateForward.setVisible(false);
        navigateLabel.setVisible(false);
    }

    /**
     * Shows wait cursors on the frame, this panel and the header while the query runs, and
     * restores all three at the end.
     */
    public void find() {
        // Set the cursor and Options pane to be wait
        Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        brandTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // A failed query is reported in a dialog and execution continues, so the columns,
        // navigation and cursors are still updated.
        try {
            brandModel.executeQuery();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(Params.frame, e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }

        setColumnSizes();
        setColumnCells();

        // On an empty result the navigation is hidden and the status bar reports that nothing
        // matched.
        if (brandModel.getRowCount() < 1) {
            brandModel.clear();
            brandModel.clear();
            setColumnSizes();
            setColumnCells();
            navigateBack.setVisible(false);
            navigateForward.setVisible(false);
            navigateLabel.setVisible(false);
            Params.navigation.setStatus("No matching entries found");
        } else {
            // The table rebuild cleared the selection, so the first row is selected again.
            brandTable.addRowSelectionInterval(0, 0);
            brandTable.requestFocus();
            navigateBack.setVisible(true);
            navigateForward.setVisible(true);
            navigateLabel.setVisible(true);
            // Back is available only when the shown set does not start at record 1.
            navigateBack.setEnabled(brandModel.getFirstRecordSetRow() != 1);
            if (!brandModel.getEndOfRecords()) {
                navigateForward.setEnabled(true);
            } else {
                navigateForward.setEnabled(false);
            }
        }
        Params.frame.setCursor(Cursor.getDefaultCursor());
        this.setCursor(Cursor.getDefaultCursor());
        brandTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Inserts a blank row, selects it, scrolls to it and opens its name cell for editing.
     */
    public void add() {
        // Stopping the editor writes any typed text into the model through setValueAt before the
        // row indexes shift.
        if (brandTable.isEditing()) {
            ((DefaultCellEditor) brandTable.getCellEditor())
                    .stopCellEditing();
        }

        int rowId = 0;

        // getSelectedRow returns the lowest selected index; e.g. with row 4 selected the new row
        // goes to index 5, and with nothing selected it goes to index 0.
        if (brandTable.getSelectedRowCount() > 0) {
            rowId = brandTable.getSelectedRow();
            // Add new row after selected row
            rowId++;
        }

        // addRow fires a full table change, so columns are reapplied before the new row is
        // selected.
        brandModel.addRow(rowId);
        setColumnSizes();
        setColumnCells();
        brandTable.addRowSelectionInterval(rowId, rowId);
        scrollRowToVisible(rowId);
        editCell(rowId, COL_NAME);
    }

    public void save() throws Exception {
        // Ends any edit in progress so the value being typed is included in the save.
        if (brandTable.isEditing())
            ((DefaultCellEditor) brandTable.getCellEditor())
                    .stopCellEditing();
        try {
            brandModel.save();
        } catch (Exception e) {
            throw e;
        }

        setColumnSizes();
        setColumnCells();
    }

    public void delete() throws Exception {
        if (brandTable.isEditing())
            ((DefaultCellEditor) brandTable.getCellEditor())
                    .stopCellEditing();

        int rowId = 0;
        // getSelectedRows returns ascending indexes, so walking it backwards deletes higher rows
        // first and keeps the lower indexes pointing at the same rows; e.g. a selection of {2, 5}
        // deletes 5 and then 2.
        if (brandTable.getSelectedRowCount() > 0) {
            rowId = brandTable.getSelectedRow();

            int[] selectRows = brandTable.getSelectedRows();

            // Delete all selected entries bottom up
            for (int i = brandTable.getSelectedRowCount() - 1; i >= 0; i--) {
                rowId = selectRows[i];
                try {
                    // An exception ends the loop, and rows already deleted stay deleted both in
                    // the database and in the table.
                    brandModel.deleteRow(rowId);
                } catch (Exception e) {
                    throw e;
                }
                // After each deletion the row above the removed one, or row 0, is selected;
                // deleting {2, 5} therefore leaves row 1 selected.
                if (brandModel.getRowCount() > 0) {
                    brandTable.clearSelection();
                    if (rowId == 0)
                        brandTable.addRowSelectionInterval(0, 0);
                    else
                        brandTable.addRowSelectionInterval(rowId - 1, rowId - 1);
                }
            }
        } else
            throw new Exception("No Row Selected");
    }

    /**
     * True while any row has unsaved edits or insertions.
     */
    public boolean modified() {
        return brandModel.modified();
    }

    /**
     * Table model for one page: entry i of rows holds the trimmed name and entry i of keys holds
     * the Long ID, or null for a row not yet saved; modifiedRows holds the row indexes to write on
     * save.
     */
    class BrandModel extends AbstractTableModel {
        /**
         * The last accepted query; nextRecordSet and previousRecordSet rerun it and skip rows to
         * reach a page.
         */
        String query;
        String countQuery;
        /**
         * Shared by getNumRecords, paging and checkDBRow; each assigns its own result set here and
         * closes it after reading.
         */
        ResultSet resultSet;
        String[] columnNames = {"Brand"};
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
        Vector<Integer> modifiedRows = new Vector<Integer>();
        // Information for record navigation
        boolean endOfRecords = false;
        int firstRecordSetRow = 1; // Row number of first record returned
        int lastRecordSetRow = 0; // Row number of last record returned
        int numRecords = 0; // Total number of records
        int numCurrentSetRows = 0; // Number of rows in current record set
        /**
         * Read once from Params when the model is constructed.
         */
        int numRecordSetRows = Params.tableRecordSetSize; // Number of rows in a record set

        public BrandModel() {
        }

        public void executeQuery() throws Exception {
        	String whereClause = null;

            String previousQuery = query;
            query = " select ID," +
                    "        Name" +
                    " from" +
                    "   tblBrand";
            countQuery = " select count(*)" +
                    " from" +
                    "   tblBrand";
            // Only the name column produces an order by clause, using the direction set by header
            // clicks.
            if (sortColumn == COL_NAME)
                query += " order by Name " + sortDirection;

            try {
                // A failed count is shown in a dialog and loading continues, with numRecords
                // keeping its previous value.
                getNumRecords();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(Params.frame,
                        ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
            // The current paging state is saved so it can be restored when the load is declined.
            int previousFirstRecordSetRow = firstRecordSetRow;
            int previousLastRecordSetRow = lastRecordSetRow;
            boolean previousEndOfRecords = endOfRecords;
            Vector<Vector<Object>> previousRows = rows;
            // Resetting to 1, 0 and false makes nextRecordSet start at the first row without
            // skipping and stops it from returning early on endOfRecords.
            firstRecordSetRow = 1;
            lastRecordSetRow = 0;
            endOfRecords = false;
            try {
                nextRecordSet();
            } catch (Exception e) {
                throw e;
            }
            // A load that returned without replacing the rows keeps the previous paging state.
            if (rows == previousRows) {
                query = previousQuery;
                firstRecordSetRow = previousFirstRecordSetRow;
                lastRecordSetRow = previousLastRecordSetRow;
                endOfRecords = previousEndOfRecords;
            }
        }

        /**
         * Stores count(*) in numRecords; if the result set has no row the previous value stays.
         * SQL errors are rethrown with message, SQL state and vendor code.
         */
        public void getNumRecords() throws Exception {
            try {
                resultSet = DatabaseManager.executeQuery(
                        "db_statement", countQuery);
                if (resultSet.next())
                    numRecords = resultSet.getInt(1);
                resultSet.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                        + "] Database error code:" + ex.getErrorCode());
            }
        }

        public void nextRecordSet() throws Exception {
            // Both early returns leave rows, keys and modifiedRows as they were, which
            // executeQuery detects.
            if (endOfRecords)
                return;

            if (!Params.navigation.saveModifications())
                return;
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();
            try {
                resultSet = DatabaseManager.executeQuery(
                        "db_statement", query);
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                        + "] Database error code:" + ex.getErrorCode());
            }
            // Step forward the start of the new record set
            if (lastRecordSetRow > 0) {
                firstRecordSetRow = 1;
                while (firstRecordSetRow <= lastRecordSetRow) {
                    resultSet.next();
                    firstRecordSetRow++;
                }
            }
            try {
                loadRecordSet();
            } catch (Exception e) {
                throw e;
            }
            // The result set is closed only after the page loads without an exception.
            resultSet.close();
        }

        public void previousRecordSet() throws Exception {
            if (firstRecordSetRow == 1)
                return;

            if (!Params.navigation.saveModifications())
                return;
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();
            try {
                resultSet = DatabaseManager.executeQuery(
                        "db_statement", query);
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                        + "] Database error code:" + ex.getErrorCode());
            }
            // Step forward to the start of the previous record set
            if (firstRecordSetRow > 1) {
                // Moving back always leaves rows after the page, so forward becomes possible
                // again.
                endOfRecords = false;
                firstRecordSetRow = 1;
                while (firstRecordSetRow <= (lastRecordSetRow
                        - (numCurrentSetRows + numRecordSetRows))) {
                    resultSet.next();
                    firstRecordSetRow++;
                }
                lastRecordSetRow = lastRecordSetRow
                        - (numCurrentSetRows + numRecordSetRows);
                // Clamps at 0 when the arithmetic runs below the start of the result.
                if (lastRecordSetRow < 0) lastRecordSetRow = 0;
            }
            try {
                loadRecordSet();
            } catch (Exception e) {
                throw e;
            }
            resultSet.close();
        }

        /**
         * Reads up to numRecordSetRows rows from resultSet's current position; lastRecordSetRow is
         * incremented per row, continuing from the value the caller set, while numCurrentSetRows
         * restarts at 0.
         */
        private void loadRecordSet() throws Exception {
            numCurrentSetRows = 0;
            for (int row = 0; row < numRecordSetRows; row++) {
                // endOfRecords is set when the result set runs out, including right after a full
                // set of 50 rows has been read.
                if (!resultSet.next()) {
                    endOfRecords = true;
                    break;
                }
                long ID = resultSet.getLong(1);
                String name = resultSet.getString(2);
                if (name != null)
                    name = name.trim();
                Vector<Object> newRow = new Vector<Object>();
                newRow.addElement(name);
                rows.addElement(newRow);
                Vector<Object> newKey = new Vector<Object>();
                newKey.addElement(new Long(ID)); // Save the key
                keys.addElement(newKey);
                numCurrentSetRows++;
                lastRecordSetRow++;
            }
            // After a full page, one more next() detects that exactly a full set remained; e.g.
            // with 40 records and a page size of 20, the second page reads 20 rows, the extra
            // next() fails and forward is disabled.
            if (numCurrentSetRows == numRecordSetRows && !resultSet.next())
                endOfRecords = true;
            try {
                // A null event makes the JTable treat the change as a structure change, rebuilding
                // its columns and clearing the selection.
                fireTableChanged(null); // Notify everyone that the table data
                // has changed
            } catch (Exception e) // No table listeners
            {
            }
            // The label reads e.g. "Records 21 to 40 [of 57]", where the last number is the total
            // from the count query.
            navigateLabel.setText("Records " + getFirstRecordSetRow() + " to "
                    + getLastRecordSetRow() + " [of " + getNumRecordSetRows()
                    + "]");
        }

        /**
         * Drops the page's data and pending edits; the paging counters and the navigation label
         * are left unchanged.
         */
        public void clear() {
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();
            try {
                fireTableChanged(null); // Notify everyone that the table data has changed
            } catch (Exception e) // No table listeners
            {
            }
        }

        /**
         * Example: with modifiedRows {2, 5}, inserting at 3 gives {2, 6, 3}. The new row has a
         * null name and a null key and is marked modified, so save inserts it, and while it is
         * empty save rejects it with "Please enter a brand".
         */
        public void addRow(int rowId) {
            // Shift the modified rows > rowId to allow the insertion of a new row
            for (int i = 0; i < modifiedRows.size(); i++) {
                int row = modifiedRows.elementAt(i).intValue();
                if (row >= rowId)
                    modifiedRows.setElementAt(new Integer(row + 1), i);
            }
            Vector<Object> newRow = new Vector<Object>();
            newRow.addElement(null);
            rows.insertElementAt(newRow, rowId);
            // No key yet so set to null
            Vector<Object> newKey = new Vector<Object>();
            newKey.addElement(null);
            keys.insertElementAt(newKey, rowId);
            if (modifiedRows.indexOf(new Integer(rowId)) < 0)
                modifiedRows.addElement(new Integer(rowId));
            try {
                fireTableChanged(null);
                // Notify everyone that the table data has changed
            } catch (Exception e) {
                // No table listeners
            }
        }

        /**
         * Only a row that checkDBRow finds in tblBrand is checked against tblProduct and deleted
         * from the database; a row with a null key, or whose record no longer exists, is removed
         * from the model alone and the counters stay as they are.
         */
        public void deleteRow(int rowId) throws Exception {
            try {
                if (checkDBRow(rowId)) {
                    long ID = ((Long) getKeyValueAt(rowId, 0)).longValue();
                    String name = (String) getValueAt(rowId, 0);
                    if (name != null)
                        name = name.trim();

                    boolean assigned = false;
                    String query = " select 0" +
                            " from" +
                            "   tblProduct" +
                            " where" +
                            "  BrandID = " + ID;
                    try {
                        ResultSet resultSet = DatabaseManager.executeQuery(
                                "db_statement", query);
                        // Any product row with this BrandID counts as an assignment and blocks the
                        // delete.
                        if (resultSet.next())
                            assigned = true;
                        resultSet.close();
                    } catch (SQLException ex) {
                        throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                                + "] Database error code:" + ex.getErrorCode());
                    }
                    if (assigned) {
                        throw new Exception("Brand '" + name
                                + "' has been assigned to one or more product(s)");
                    }

                    String delete = " delete" +
                            " from" +
                            " tblBrand" +
                            " where" +
                            "  ID = " + ID;
                    try {
                        DatabaseManager.executeUpdate(
                                "db_statement", delete);
                    } catch (SQLException ex) {
                        throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                                + "] Database error code:" + ex.getErrorCode());
                    }
                    // The counters are lowered to match the removed record, but the navigation
                    // label keeps its old text until the next page load.
                    lastRecordSetRow--;
                    numCurrentSetRows--;
                    numRecords--;
                }
            } catch (Exception e) {
                throw e;
            }
            // Example: with modifiedRows {1, 4, 2}, deleting row 2 drops the 2 and shifts 4 to 3,
            // giving {1, 3}.
            if (modifiedRows.indexOf(new Integer(rowId)) >= 0)
                modifiedRows.remove(new Integer(rowId));
            // Shift the modified rows > rowId to allow for the deletion of a row
            for (int i = 0; i < modifiedRows.size(); i++) {
                int row = modifiedRows.elementAt(i).intValue();
                if (row > rowId)
                    modifiedRows.setElementAt(new Integer(row - 1), i);
            }
            rows.removeElementAt(rowId);
            keys.removeElementAt(rowId);
            // A row-deleted event is not a full change, so the JTable keeps its configured
            // columns.
            fireTableRowsDeleted(rowId, rowId);
        }

        /**
         * Writes modified rows in the order they were recorded. If validation or a statement
         * throws, modifiedRows keeps every index, so rows already written are written again on
         * retry; a row inserted earlier already holds its new key from setKeyValueAt, so the retry
         * updates it rather than inserting it twice.
         */
        public void save() throws Exception {
            String saveStatement = "";
            // Cycle through modified rows and save changes
            for (int row = 0; row < modifiedRows.size(); row++) {
                int rowId = modifiedRows.elementAt(row).intValue();

                if (((String) getValueAt(rowId, COL_NAME)) == null
                        || ((String) getValueAt(rowId, COL_NAME)).trim().equals("")) {
                    throw new Exception("Please enter a brand");
                }
                // The trimmed name is wrapped in single quotes after passing through
                // StringManager.SQLStringFormat.
                String name = (String) getValueAt(rowId, COL_NAME);
                if (name != null)
                    name = "'"
                            + StringManager.SQLStringFormat(name.trim())
                            + "'";
                long ID = 0;

                try {
                    // checkDBRow picks the path: a key whose record still exists is updated, while
                    // a null key or a missing record gets a new ID and an insert.
                    if (checkDBRow(rowId)) {
                        // Existing entry that needs to be updated
                        ID = ((Long) getKeyValueAt(rowId, 0)).longValue();
                        saveStatement = " update" +
                                " tblBrand" +
                                " set" +
                                "    Name = " + name +
                                " where" +
                                "	 ID = " + ID;
                        try {
                            DatabaseManager.executeUpdate(
                                    "db_statement", saveStatement);
                        } catch (SQLException ex) {
                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                                    + "] Database error code:" + ex.getErrorCode());
                        }
                    } else {
                        // New entry that needs to be inserted
                        try {
                            // The new ID comes from IDGenerator for the ID column of tblBrand and
                            // is stored in keys before the insert runs.
                            ID = IDGenerator.getID("tblBrand", "ID");
                            setKeyValueAt(new Long(ID), rowId, 0);
                        } catch (Exception e) {
                            throw e;
                        }
                        saveStatement = " insert into" +
                                " tblBrand" +
                                "   (ID," +
                                "    Name)" +
                                " values" +
                                " (" + ID + "," +
                                name + ")";
                        try {
                            DatabaseManager.executeUpdate(
                                    "db_statement", saveStatement);
                        } catch (SQLException ex) {
                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                                    + "] Database error code:" + ex.getErrorCode());
                        }
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
            // Pending rows are cleared only after every statement has succeeded.
            modifiedRows = new Vector<Integer>();
        }// End of save

        // Returns true if record is present in the db
        private boolean checkDBRow(int rowId) throws Exception {
            boolean DBrecord = false;
            if (getKeyValueAt(rowId, 0) != null)	{
                long ID = ((Long) getKeyValueAt(rowId, 0)).longValue();
                // Found existing Key check if record still exists in the db
                try {
                    String query = " select 0" +
                            " from" +
                            "   tblBrand" +
                            " where" +
                            "  ID = " + ID;
                    resultSet = DatabaseManager.executeQuery(
                            "db_statement", query);
                    if (resultSet.next())
                        DBrecord = true;
                    resultSet.close();
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                            + "] Database error code:" + ex.getErrorCode());
                }
            }
            return DBrecord;
        }

        public int getFirstRecordSetRow() {
            return firstRecordSetRow;
        }

        public int getLastRecordSetRow() {
            return lastRecordSetRow;
        }

        public int getNumCurrentSetRows() {
            return numCurrentSetRows;
        }

        /**
         * Returns the total record count numRecords, not the page size; the navigation label shows
         * it after "of".
         */
        public int getNumRecordSetRows() {
            return numRecords;
        }

        public boolean getEndOfRecords() {
            return endOfRecords;
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return rows.size();
        }

        public String getColumnName(int column) {
            if (columnNames[column] != null) {
                return columnNames[column];
            } else {
                return "";
            }
        }

        /**
         * Only the name column reports String; any other index would report Object.
         */
        public Class getColumnClass(int column) {
            if (column == COL_NAME)
                return String.class;
            else
                return Object.class;
        }

        /**
         * Every cell is editable, including rows loaded from the database.
         */
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        public Object getValueAt(int aRow, int aColumn) {
            Vector<Object> row = rows.elementAt(aRow);
            return row.elementAt(aColumn);
        }

        public Object getKeyValueAt(int aRow, int aColumn) {
            Vector<Object> key = keys.elementAt(aRow);
            return key.elementAt(aColumn);
        }

        /**
         * Any set marks the row modified, even when the value is unchanged; each index is added at
         * most once.
         */
        public void setValueAt(Object value, int row, int column) {
            if (modifiedRows.indexOf(new Integer(row)) < 0)
                modifiedRows.addElement(new Integer(row));
            Vector<Object> dataRow = rows.elementAt(row);
            dataRow.setElementAt(value, column);
            // Notify everyone that the table cell has changed
            fireTableCellUpdated(row, column);
        }

        /**
         * Changes only the key and fires no event, so the row's modified flag is not affected.
         */
        public void setKeyValueAt(Object value, int row, int column) {
            Vector<Object> keyRow = keys.elementAt(row);
            keyRow.setElementAt(value, column);
        }

        /**
         * Returns true exactly when modifiedRows is not empty.
         */
        public boolean modified() {
            if (modifiedRows.isEmpty())
                return false;
            else
                return true;
        }
    }
}
