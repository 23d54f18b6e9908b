/*
 * Lists the companies of one table with their main address and contact details, one page at a
 * time. The flow starts in companySearch(String), which stores a where clause. companySearch()
 * then has the model count the matches, build a sorted query and load the first page. The back and
 * forward buttons re-run that query and skip rows to reach another page. Selection listeners track
 * the current and the previous selected row, and these pick the company that newDetails().find
 * opens. That dialog steps through rows with previousRecord and nextRecord and reports back
 * through companyAdded and companySaved. Each full model change rebuilds the columns, so
 * setColumnCells follows every load.
 */
package com.welrira.axiom;

import com.welrira.utils.MultiLineCellEditor;
import com.welrira.utils.MultiLineCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Title:		CompanyList
 * Description:	List screen in Suppliers' shape over one table of companies (warehouses, shipping
 *				companies, pallet service companies, couriers): name, main address and contact
 *				details of the companies found through the screen's search details, in pages of 50,
 *				sorted by a header click; a company is opened (double click or Enter) and added through
 *				its CompanyDetails dialog, and deleted. Each screen is a subclass that names its table
 *				and gives its search, its details dialog and its delete.
 */
abstract class CompanyList extends JPanel implements KeyListener {

    /**
     * Table name given by the subclass; the model uses it both as the from table and as the prefix
     * of its selected columns, and checkDBRow looks rows up in it by ID.
     */
    private String tableName;
    /**
     * Used only as the tooltip of the column headers.
     */
    private String itemName;
    private CompanyListModel companyListModel = new CompanyListModel();
    private JTable companyListTable = new JTable(companyListModel);
    private JScrollPane companyListTableScrollPane = new JScrollPane(companyListTable);
    private JButton navigateBack;
    private JButton navigateForward;
    private JLabel navigateLabel = new JLabel();
    /**
     * Appended as given straight after the join of the count and page queries, so it must begin
     * with a space and its own "where"; null lists every company.
     */
    private String whereClause = null;
    /**
     * Model column index 0 to 2, picking Name, address Line1 or Telephone from sortFields in
     * executeQuery.
     */
    private int sortColumn = 0;
    /**
     * Either "asc" or "desc", put straight after the sort field in the order by.
     */
    private String sortDirection = "asc";
    /**
     * Lowest selected index, kept by the selection listener; it is -1 while nothing is selected,
     * which companyDetails treats as row 0.
     */
    private int selectedRow = 0;
    // The selected row before the last change, which is the row Enter was pressed on.
    private int previousSelectedRow = 0;

    /**
     * The table goes in the centre and the paging row below it; the buttons must exist before
     * clear() or companySearch() run, since both show, hide or enable them.
     */
    CompanyList(String tableName, String itemName) {

        this.tableName = tableName;
        this.itemName = itemName;
        resultsTable();
        JPanel navigationPanel = setupNavigationPanel();
        setLayout(new BorderLayout(0, 10));
        add(companyListTableScrollPane, BorderLayout.CENTER);
        add(navigationPanel, BorderLayout.SOUTH);
        setBorder(new EmptyBorder(10, 5, 5, 5));

    }

    /**
     * Shows the search details, which hand their where clause to companySearch(String).
     */
    abstract void showSearch();

    abstract CompanyDetails newDetails();

    /**
     * Deletes a company with the rows that belong to it; refuses while other records use it.
     */
    abstract void deleteCompany(long companyID) throws Exception;

    private void resultsTable() {

        companyListTable.setPreferredScrollableViewportSize(new Dimension(700, 165));
        companyListTableScrollPane.setPreferredSize(new Dimension(710, 220));
        setColumnCells();
        companyListTable.setShowHorizontalLines(false);
        // Tripled height so the up to three lines of an address or contact block fit in one row.
        companyListTable.setRowHeight(companyListTable.getRowHeight() * 3);

        // Clicking the sort column again flips its direction; another column sorts ascending.
        JTableHeader th = companyListTable.getTableHeader();
        th.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                TableColumnModel columnModel = companyListTable.getColumnModel();
                // getColumnIndexAtX gives -1 for a click past the last column, and
                // convertColumnIndexToModel passes -1 through, so such clicks are ignored.
                int column = companyListTable.convertColumnIndexToModel(columnModel.getColumnIndexAtX(e.getX()));
                if (e.getClickCount() == 1 && column != -1) {
                    // For example, with Name sorted "asc", a click on Name gives "desc" and
                    // another gives "asc" again; a click on Address gives Address "asc".
                    if (column == sortColumn && sortDirection.equals("asc")) {
                        sortDirection = "desc";
                    } else {
                        sortDirection = "asc";
                    }
                    sortColumn = column;
                    // A new sort re-runs the count and the query and always returns to the first
                    // page.
                    companySearch();
                }
            }
        });

        companyListTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                // The old value is kept because Enter moves the selection before keyTyped arrives.
                previousSelectedRow = selectedRow;
                selectedRow = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
            }
        });

        companyListTable.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    showDetails(selectedRow);
                }
            }
        });

        // Enter is handled in keyTyped; JTable's own Enter binding has already moved the selection
        // down in keyPressed, so the row before that move is opened.
        companyListTable.addKeyListener(new KeyAdapter() {

            public void keyTyped(KeyEvent ke) {
                if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
                    showDetails(previousSelectedRow);
                }
            }
        });

    }

    /**
     * Both buttons start disabled and stay so until a search shows rows; one listener serves both
     * and tells them apart by the event source.
     */
    private JPanel setupNavigationPanel() {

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

        ActionListener navigate = new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                try {
                    if (ae.getSource() == navigateBack) {
                        // Either move may do nothing, when Params.navigation.saveModifications()
                        // declines or the page is already first or last; the button states are
                        // still recomputed below.
                        companyListModel.previousRecordSet();
                    } else {
                        companyListModel.nextRecordSet();
                    }
                    // The page load fired a full model change, which dropped the column renderers
                    // and editors.
                    setColumnCells();
                    if (companyListModel.getRowCount() > 0) {
                        companyListTable.addRowSelectionInterval(0, 0);
                    }
                    companyListTable.requestFocus();
                    // Back is enabled unless the page starts at record 1; forward stays enabled
                    // until a load found no row after its page.
                    navigateBack.setEnabled(companyListModel.firstRecordSetRow != 1);
                    navigateForward.setEnabled(!companyListModel.endOfRecords);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        navigateBack.addActionListener(navigate);
        navigateForward.addActionListener(navigate);

        JPanel navLabelPanel = new JPanel();
        navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        navLabelPanel.add(navigateLabel);

        JPanel navButtonPanel = new JPanel();
        navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        navButtonPanel.add(navigateBack);
        navButtonPanel.add(navigateForward);

        JPanel navPanel = new JPanel();
        // Two equal columns: the "Records x to y" label on the left half, the buttons on the right
        // half.
        navPanel.setLayout(new GridLayout(0, 2, 0, 0));
        navPanel.add(navLabelPanel);
        navPanel.add(navButtonPanel);
        return navPanel;

    }

    /**
     * Widths, renderers and the (read only) multi-line editors that open the company on a double
     * click or Enter; every full model change rebuilds the columns, so this runs after each load.
     */
    private void setColumnCells() {

        // Only a DefaultTableCellRenderer header gets the tooltip and centring; any other
        // look-and-feel renderer is left as it is.
        TableCellRenderer headerRenderer = companyListTable.getTableHeader().getDefaultRenderer();
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer) headerRenderer).setToolTipText(itemName);
            ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(JLabel.CENTER);
        }
        // One width per model column, so this array must keep the same length as columnNames.
        int[] widths = {200, 250, 250};
        for (int i = 0; i < companyListModel.getColumnCount(); i++) {
            String columnName = companyListModel.getColumnName(i);
            companyListTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
            MultiLineCellRenderer multiLineRenderer = new MultiLineCellRenderer(false, false);
            multiLineRenderer.setToolTipText(columnName);
            companyListTable.getColumnModel().getColumn(i).setCellRenderer(multiLineRenderer);
            // While a cell is being edited, mouse and key events reach the editor rather than the
            // table, so each editor repeats the table's double click and Enter handling.
            MultiLineCellEditor editor = new MultiLineCellEditor(Params.frame, columnName, false, false);
            editor.addMouseListener(new MouseAdapter() {

                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        showDetails(selectedRow);
                    }
                }
            });
            editor.addKeyListener(new KeyAdapter() {

                public void keyTyped(KeyEvent ke) {
                    if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
                        showDetails(previousSelectedRow);
                    }
                }
            });
            companyListTable.getColumnModel().getColumn(i).setCellEditor(editor);
        }

    }

    /**
     * Puts the row's top left corner at the viewport's origin, bringing the row to the top of the
     * view, then repaints the frame.
     */
    private void scrollRowToVisible(int row) {
        JViewport viewport = companyListTableScrollPane.getViewport();
        Rectangle rect = companyListTable.getCellRect(row, 0, true);
        viewport.setViewPosition(rect.getLocation());
        Params.frame.repaint();
    }

    /**
     * Shows a wait cursor while the dialog loads and restores it on both paths; errors are shown
     * in a dialog rather than thrown to the listener.
     */
    private void showDetails(int rowID) {

        try {
            companyListTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            companyDetails(rowID);
            companyListTable.setCursor(Cursor.getDefaultCursor());
        } catch (Exception ex) {
            companyListTable.setCursor(Cursor.getDefaultCursor());
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Opens the company of the row (the first row when none is selected).
     */
    public void companyDetails(int rowID) throws Exception {

        if (rowID < 0) {
            rowID = 0;
        }
        // An empty page, or a row past its end, opens nothing.
        if (rowID >= companyListModel.getRowCount()) {
            return;
        }
        long companyID = companyListModel.getKeyValueAt(rowID).longValue();
        // The last two arguments say whether a row exists above and below on this page; with 3
        // rows, row 0 passes false, true and row 2 passes true, false.
        newDetails().find(rowID, companyID, rowID != 0, rowID != companyListModel.getRowCount() - 1);

    }

    /**
     * Shows a company just added in a new row after the selected one; returns the row.
     */
    public Integer companyAdded(Long companyID, String companyName, String address, String contactDetails) throws Exception {

        // With nothing selected the new company goes to row 0; with rows 4 and 6 selected,
        // getSelectedRow() gives 4 and the company goes to row 5.
        int rowId = 0;
        if (companyListTable.getSelectedRowCount() > 0) {
            rowId = companyListTable.getSelectedRow() + 1;
        }
        companyListModel.addRow(rowId, companyID, companyName, address, contactDetails);
        // addRow fired a full model change, so the columns need their renderers and editors again.
        setColumnCells();
        companyListTable.clearSelection();
        companyListTable.addRowSelectionInterval(rowId, rowId);
        scrollRowToVisible(rowId);
        return new Integer(rowId);

    }

    /**
     * Shows the saved details of a company in its row.
     */
    public void companySaved(Integer rowId, Long companyID, String companyName, String address, String contactDetails)
            throws Exception {
        // The editor opened by the double click would otherwise show, and later write back, the old values.
        if (companyListTable.isEditing()) {
            companyListTable.getCellEditor().cancelCellEditing();
        }
        // setValueAt fires a cell update for each of the three columns, so no column rebuild is
        // needed here.
        companyListModel.setValueAt(companyName, rowId.intValue(), 0);
        companyListModel.setValueAt(address, rowId.intValue(), 1);
        companyListModel.setValueAt(contactDetails, rowId.intValue(), 2);
    }

    /**
     * Called by the details dialog with the row it shows; it selects the row above and loads it
     * there, and always passes true for a next row because the row it came from lies below.
     */
    public void previousRecord(CompanyDetails details, Integer rowIdParam) throws Exception {

        int rowId = rowIdParam.intValue() - 1;
        companyListTable.clearSelection();
        companyListTable.addRowSelectionInterval(rowId, rowId);
        details.find(rowId, companyListModel.getKeyValueAt(rowId).longValue(), rowId != 0, true);

    }

    /**
     * The mirror of previousRecord: it selects and loads the row below, and passes true for a
     * previous row because the row it came from lies above.
     */
    public void nextRecord(CompanyDetails details, Integer rowIdParam) throws Exception {

        int rowId = rowIdParam.intValue() + 1;
        companyListTable.clearSelection();
        companyListTable.addRowSelectionInterval(rowId, rowId);
        details.find(rowId, companyListModel.getKeyValueAt(rowId).longValue(), true,
                rowId != companyListModel.getRowCount() - 1);

    }

    /**
     * The panel's key listener reacts only in keyTyped.
     */
    public void keyPressed(KeyEvent ke) {
    }

    public void keyTyped(KeyEvent ke) {
        if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
            // Enter typed on the panel itself runs the same action as the Find command.
            Params.navigation.actionFind();
        }
    }

    public void keyReleased(KeyEvent ke) {
    }

    public void init() {
        clear();
    }

    /**
     * Dropping the where clause means a later companySearch() with no argument lists every
     * company.
     */
    public void clear() {
        whereClause = null;
        clearRows();
    }

    /**
     * Empties the page and hides the label and both buttons, which companySearch shows again once
     * it finds rows.
     */
    private void clearRows() {
        companyListModel.clear();
        setColumnCells();
        navigateBack.setVisible(false);
        navigateForward.setVisible(false);
        navigateLabel.setVisible(false);
    }

    public void find() {
        showSearch();
    }

    /**
     * Lists the companies that the where clause of the search details finds (null: all).
     */
    public void companySearch(String whereClause) {
        this.whereClause = whereClause;
        companySearch();
    }

    public void companySearch() {

        // Both the frame and this panel show the wait cursor, and both are reset after the load
        // whether it failed or not.
        Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // A failure is only reported; the row count below still decides whether the paging
            // controls are shown.
            companyListModel.executeQuery();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        setColumnCells();
        if (companyListModel.getRowCount() < 1) {
            // No rows hides the paging controls and reports on the status line instead of showing
            // an empty list.
            clearRows();
            Params.navigation.setStatus("No matching entries found");
        } else {
            companyListTable.addRowSelectionInterval(0, 0);
            companyListTable.requestFocus();
            navigateBack.setVisible(true);
            navigateForward.setVisible(true);
            navigateLabel.setVisible(true);
            // A new search always starts on the first page, so Back is disabled.
            navigateBack.setEnabled(false);
            navigateForward.setEnabled(!companyListModel.endOfRecords);
        }
        Params.frame.setCursor(Cursor.getDefaultCursor());
        setCursor(Cursor.getDefaultCursor());

    }

    /**
     * Ends any open cell editor so the table is not editing a row while a dialog opens or rows are
     * removed.
     */
    private void stopEditing() {
        if (companyListTable.isEditing()) {
            companyListTable.getCellEditor().stopCellEditing();
        }
    }

    public void add() {
        stopEditing();
        // Each add gets a fresh dialog from the subclass.
        newDetails().add();
    }

    /**
     * The list holds no unsaved changes.
     */
    public void save() throws Exception {
    }

    /**
     * Deletes the selected companies, bottom up so the lower rows keep their places; a refusal
     * stops at that company.
     */
    public void delete() throws Exception {

        stopEditing();
        // Nothing is deleted without a selection; the message goes to the caller.
        if (companyListTable.getSelectedRowCount() < 1) {
            throw (new Exception("No Row Selected"));
        }
        int[] selectRows = companyListTable.getSelectedRows();
        // getSelectedRows() is a copy taken before the loop, so clearing the selection inside it
        // does not change which rows go; for rows {2, 5, 7} it deletes 7, then 5, then 2.
        for (int i = selectRows.length - 1; i >= 0; i--) {
            int rowId = selectRows[i];
            companyListModel.deleteRow(rowId);
            if (companyListModel.getRowCount() > 0) {
                companyListTable.clearSelection();
                // The row above the deleted one is selected next, or row 0 when row 0 was deleted.
                int row = rowId == 0 ? 0 : rowId - 1;
                companyListTable.addRowSelectionInterval(row, row);
            }
        }

    }

    public boolean modified() {
        // The list never holds edits of its own, so the navigation never asks to save it.
        return false;
    }

    /**
     * A company dialog closed: the focus comes back here.
     */
    public void dialogClosed() {
        requestFocus();
    }

    /**
     * One page of the companies found, with their IDs.
     */
    class CompanyListModel extends AbstractTableModel {

        /**
         * Three shown columns, all Strings, matching the three values loadRecordSet and addRow put
         * in each row.
         */
        String[] columnNames = {"Name", "Address", "Contact Details"};
        /**
         * rows and keys run in parallel: keys.elementAt(i) is the company ID of rows.elementAt(i),
         * and every insert or removal touches both.
         */
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        Vector<Long> keys = new Vector<Long>();
        boolean endOfRecords = false;
        int firstRecordSetRow = 1; // Row number of first record returned
        int lastRecordSetRow = 0; // Row number of last record returned
        int numRecords = 0; // Total number of records
        int numCurrentSetRows = 0; // Number of rows in current record set
        /**
         * Page size, read once when the model is built.
         */
        int numRecordSetRows = Params.tableRecordSetSize; // Number of rows in a record set
        /**
         * The full select with its order by, kept so each page move can re-run it.
         */
        String query;
        ResultSet resultSet;

        /**
         * One from part serves both the count and the page query, so the record total and the
         * pages use the same filter.
         */
        public void executeQuery() throws Exception {

            String from = " from   " + tableName + " left join tblAddress on tblAddress.ID = " + tableName + ".AddressID"
                    + (whereClause == null ? "" : whereClause);
            // Column 1 is the ID and columns 2 to 12 are the eleven strings loadRecordSet reads:
            // name, seven address parts, telephone, fax and email.
            query = " select " + tableName + ".ID, " + tableName + ".Name,"
                    + " tblAddress.Line1, tblAddress.Line2, tblAddress.Line3, tblAddress.Town, tblAddress.County,"
                    + " tblAddress.Postcode, tblAddress.Country, "
                    + tableName + ".Telephone, " + tableName + ".Fax, " + tableName + ".EmailAddress" + from;
            String[] sortFields = {tableName + ".Name", "tblAddress.Line1", tableName + ".Telephone"};
            query += " order by " + sortFields[sortColumn] + " " + sortDirection;

            try {
                // A failed count is only reported; numRecords keeps its earlier value and the
                // first page still loads.
                resultSet = DatabaseManager.executeQuery("db_statement", " select count(*)" + from);
                if (resultSet.next()) {
                    numRecords = resultSet.getInt(1);
                }
                resultSet.close();
            } catch (SQLException ex) {
                JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
            // With lastRecordSetRow at 0, nextRecordSet skips nothing and loads the first page.
            firstRecordSetRow = 1;
            lastRecordSetRow = 0;
            endOfRecords = false;
            nextRecordSet();

        }

        public void nextRecordSet() throws Exception {

            if (endOfRecords) {
                return;
            }
            // When saveModifications() returns false the move is cancelled and the current page
            // stays.
            if (!Params.navigation.saveModifications()) {
                return;
            }
            try {
                resultSet = DatabaseManager.executeQuery("db_statement", query);
                // Re-runs the query and skips the rows already shown.
                int skip = lastRecordSetRow;
                firstRecordSetRow = 1;
                // The loop tests the count before calling next(), so exactly skip rows are
                // consumed; after a first page of 50, skip is 50 and firstRecordSetRow ends at 51.
                while (firstRecordSetRow <= skip && resultSet.next()) {
                    firstRecordSetRow++;
                }
                loadRecordSet();
                resultSet.close();
            } catch (SQLException ex) {
                throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
            }

        }

        public void previousRecordSet() throws Exception {

            // Already on the first page: nothing to do.
            if (firstRecordSetRow == 1) {
                return;
            }
            if (!Params.navigation.saveModifications()) {
                return;
            }
            try {
                resultSet = DatabaseManager.executeQuery("db_statement", query);
                // Showing 101 to 130 skips 130 - (30 + 50) = 50 rows and reloads 51 to 100.
                endOfRecords = false;
                // numCurrentSetRows is subtracted rather than the page size because a last page
                // can be short; the clamp keeps the skip from going below zero.
                lastRecordSetRow = lastRecordSetRow - (numCurrentSetRows + numRecordSetRows);
                if (lastRecordSetRow < 0) lastRecordSetRow = 0;
                firstRecordSetRow = 1;
                while (firstRecordSetRow <= lastRecordSetRow && resultSet.next()) {
                    firstRecordSetRow++;
                }
                loadRecordSet();
                resultSet.close();
            } catch (SQLException ex) {
                throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
            }

        }

        /**
         * Replaces the page rather than appending; lastRecordSetRow must already equal the rows
         * skipped, since each loaded row adds one to it.
         */
        private void loadRecordSet() throws SQLException {

            rows = new Vector<Vector<Object>>();
            keys = new Vector<Long>();
            numCurrentSetRows = 0;
            for (int row = 0; row < numRecordSetRows; row++) {
                if (!resultSet.next()) {
                    endOfRecords = true;
                    break;
                }
                String[] values = new String[11];
                for (int i = 0; i < values.length; i++) {
                    values[i] = resultSet.getString(i + 2);
                    // Null columns become empty strings, so formatAddress and the contact test
                    // below never see null.
                    values[i] = (values[i] == null) ? "" : values[i].trim();
                }
                String address = Params.formatAddress(values[1], values[2], values[3], values[4], values[5], values[6], values[7]);
                String contactDetails = "";
                String[] labels = {"Phone: ", "Fax:       ", "Email:   "};
                for (int i = 0; i < labels.length; i++) {
                    // Only non-empty values get a line; a phone and an email with no fax give
                    // "Phone: " plus the number, a newline, then "Email:   " plus the address,
                    // with the labels padded to line up.
                    if (!values[8 + i].equals("")) {
                        contactDetails += (contactDetails.equals("") ? "" : "\n") + labels[i] + values[8 + i];
                    }
                }
                Vector<Object> newRow = new Vector<Object>();
                newRow.addElement(values[0]);
                newRow.addElement(address);
                newRow.addElement(contactDetails);
                rows.addElement(newRow);
                keys.addElement(new Long(resultSet.getLong(1)));
                numCurrentSetRows++;
                lastRecordSetRow++;
            }
            // After a full page it reads one row ahead, so Forward is disabled when the data ends
            // exactly at a page boundary; with 100 matches, page 2 loads 51 to 100 and then finds
            // nothing.
            if (!endOfRecords && !resultSet.next()) {
                endOfRecords = true;
            }
            // JTable treats a null event as a structure change and rebuilds its columns, which is
            // why setColumnCells follows every load.
            fireTableChanged(null);
            navigateLabel.setText("Records " + firstRecordSetRow + " to " + lastRecordSetRow + " [of " + numRecords + "]");

        }

        /**
         * The paging counters are left as they are; clearRows hides the label that shows them.
         */
        public void clear() {
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Long>();
            fireTableChanged(null);
        }

        /**
         * Inserts into both parallel vectors at the same index; the paging counters and the label
         * are left unchanged.
         */
        public void addRow(int rowId, Long companyID, String companyName, String address, String contactDetails) {

            Vector<Object> newRow = new Vector<Object>();
            newRow.addElement(companyName);
            newRow.addElement(address);
            newRow.addElement(contactDetails);
            rows.insertElementAt(newRow, rowId);
            keys.insertElementAt(companyID, rowId);
            fireTableChanged(null);

        }

        public void deleteRow(int rowId) throws Exception {

            // Only a row whose company still exists calls the subclass delete and lowers the
            // counters; a row with no record behind it is just removed from view.
            if (checkDBRow(rowId)) {
                deleteCompany(getKeyValueAt(rowId).longValue());
                lastRecordSetRow--;
                numCurrentSetRows--;
                numRecords--;
            }
            rows.removeElementAt(rowId);
            keys.removeElementAt(rowId);
            fireTableRowsDeleted(rowId, rowId);

        }

        /**
         * Returns true when a row with the company's ID is found in the subclass's table.
         */
        private boolean checkDBRow(int rowId) throws Exception {

            try {
                PreparedStatement statement = DatabaseManager.prepareStatement("db", " select 0 from " + tableName + " where ID = ?");
                statement.setLong(1, getKeyValueAt(rowId).longValue());
                ResultSet found = statement.executeQuery();
                boolean DBrecord = found.next();
                found.close();
                statement.close();
                return DBrecord;
            } catch (SQLException ex) {
                throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
            }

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
            return String.class;
        }

        /**
         * Editable so that the read-only multi-line editors can show long text and open the row.
         */
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        /**
         * Company ID of a row on the current page.
         */
        public Long getKeyValueAt(int aRow) {
            return keys.elementAt(aRow);
        }

        public Object getValueAt(int aRow, int aColumn) {
            return rows.elementAt(aRow).elementAt(aColumn);
        }

        /**
         * Called by companySaved and by JTable when an editor stops; it replaces one value and
         * fires an update for that cell only.
         */
        public void setValueAt(Object value, int row, int column) {
            rows.elementAt(row).setElementAt(value, column);
            fireTableCellUpdated(row, column);
        }
    }
}
