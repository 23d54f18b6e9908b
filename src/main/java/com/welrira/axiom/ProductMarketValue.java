/*
 * Shows product market prices, each an effective date and a bottle price read from
 * tblProductMarketValue joined to tblProduct, in an editable, sortable table, and writes changes
 * back to the database. The outer panel owns the table, the sort column and direction, and the
 * current-price radio button; the inner model reads all three each time it builds its query. Edits
 * go through the model's setValueAt, which records the row index in modifiedRows, and save()
 * writes only those rows, choosing update or insert by checking whether the row's key ID already
 * exists. Inserting or deleting rows shifts the indexes in modifiedRows so they keep pointing at
 * the same rows. Most calls that fire a full table change are followed by setColumnSizes and
 * setColumnCells, because such a change rebuilds the table's columns.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The panel builds its table and controls when constructed but holds no data until init() or
 * find() runs the query.
 */
class ProductMarketValue extends JPanel {

    /**
     * One model instance serves the table for the panel's whole life; only the vectors inside it
     * are replaced on each query or clear.
     */
    private ProductMarketValueModel productMarketValueModel = new ProductMarketValueModel();
    private JTable productMarketValueTable = new JTable(productMarketValueModel);
    private JScrollPane productMarketValueTableScrollPane = new JScrollPane(productMarketValueTable);

    private JRadioButton currentPrice, allPrices;
    private ButtonGroup showPrice;

    /**
     * A model column index from 0 to 3, set by header clicks and read by the model's query builder
     * and by the Excel export.
     */
    private int sortColumn = 0;
    /**
     * Holds "asc" or "desc" and is appended directly to the SQL order by clause.
     */
    private String sortDirection = "asc";

    /**
     * Holds the key event that the editor listeners are handling; after a Tab has been handled it
     * is set back to null.
     */
    private KeyEvent lastKeyEvent;

    /**
     * Holds the product chooser dialog that add() creates.
     */
    private ChooseProduct chooseProduct;

    /**
     * resultsTable runs first so the table's columns, renderers and header listener are set up
     * before the scroll pane is placed in the layout.
     */
    ProductMarketValue() {
        resultsTable();
        setLayout(new BorderLayout(0, 5));
        add(setupControlPanel(), BorderLayout.NORTH);
        add(productMarketValueTableScrollPane, BorderLayout.CENTER);
        setBorder(new EmptyBorder(5, 10, 5, 10));
    }

    private JPanel setupControlPanel() {
        currentPrice = new JRadioButton(" Current price", true);
        // Each radio button reloads the data, because the model only checks
        // currentPrice.isSelected() while it runs its query.
        currentPrice.addActionListener(
                new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent ae) {
                        find();
                    }
                });
        allPrices = new JRadioButton(" All prices", false);
        allPrices.addActionListener(
                new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent ae) {
                        find();
                    }
                });

        showPrice = new ButtonGroup();
        showPrice.add(currentPrice);
        showPrice.add(allPrices);

        // The Export button hands the current filter and sort settings to
        // ExportProductMarketValueToExcel; any exception it raises is shown in an error dialog.
        JButton exportMarketValue = new JButton("Export", Images.excelIcon);

        exportMarketValue.setFont(exportMarketValue.getFont().deriveFont(Params.applicationFontSizeSmall));
        exportMarketValue.setToolTipText("Export the product market value data to Excel");
        exportMarketValue.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent event) {
                try {
                    // Passes the state of the Current price button, sortColumn and sortDirection
                    // as they are at the time of the click.
                    new ExportProductMarketValueToExcel(currentPrice.isSelected(), sortColumn, sortDirection);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JButton importMarketValue = new JButton("Import", Images.excelIcon);

        importMarketValue.setFont(importMarketValue.getFont().deriveFont(Params.applicationFontSizeSmall));
        importMarketValue.setToolTipText("Import the product market value data from Excel");
        importMarketValue.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent event) {
                try {
                    // find() runs as soon as the dialog constructor returns, reloading the table
                    // from the database and discarding unsaved edits.
                    new ImportProductMarketValueDataDialog();
                    find();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JPanel controlPanel = new JPanel();

        // Left-aligned flow with a 3 pixel gap; the blank labels below act as spacers between the
        // radio buttons and the buttons.
        controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
        controlPanel.add(currentPrice);
        controlPanel.add(allPrices);
        controlPanel.add(new JLabel("     "));
        controlPanel.add(exportMarketValue);
        controlPanel.add(new JLabel("  "));
        controlPanel.add(importMarketValue);
        return controlPanel;
    }

    /**
     * Sets the viewport size, column widths and cell renderers and editors, and makes a single
     * click on the header re-sort through the database.
     */
    private void resultsTable() {
        productMarketValueTable.setPreferredScrollableViewportSize(new Dimension(520, 370));
        setColumnSizes();
        setColumnCells();
        productMarketValueTable.setShowHorizontalLines(false);

        JTableHeader th = productMarketValueTable.getTableHeader();

        th.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                TableColumnModel columnModel = productMarketValueTable.getColumnModel();
                // The x position is mapped to a view column and then to a model index, so sorting
                // picks the correct field even after the user drags columns into another order; a
                // click outside every column gives -1 and is ignored.
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = productMarketValueTable.convertColumnIndexToModel(viewColumn);
                if (e.getClickCount() == 1 && column != -1) {
                    // Clicking the current sort column flips its direction, and clicking any other
                    // column starts it ascending. For example, with column 0 ascending, a click on
                    // column 0 gives descending, and a click on column 2 then gives column 2
                    // ascending.
                    if (column == sortColumn) {
                        if (sortDirection.equals("asc")) {
                            sortDirection = "desc";
                        } else {
                            sortDirection = "asc";
                        }
                    } else {
                        sortDirection = "asc";
                    }

                    sortColumn = column;

                    // The database does the sorting, so the query is run again; this replaces
                    // every row and clears modifiedRows, so unsaved edits are lost.
                    find();
                }
            }
        });
    }

    /**
     * Sets preferred widths for the four model columns; getColumn throws if the column model has
     * fewer than four columns.
     */
    private void setColumnSizes() {
        TableColumn column = null;
        column = productMarketValueTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(80);

        column = productMarketValueTable.getColumnModel().getColumn(1);
        column.setPreferredWidth(280);

        column = productMarketValueTable.getColumnModel().getColumn(2);
        column.setPreferredWidth(80);

        column = productMarketValueTable.getColumnModel().getColumn(3);
        column.setPreferredWidth(80);
    }

    /**
     * Installs renderers and editors per column; it has to be reapplied after each full table
     * change, because that change replaces the column objects that hold them.
     */
    private void setColumnCells() {
        MyDefaultCellRenderer renderer;
        TableCellRenderer headerRenderer = productMarketValueTable.getTableHeader().getDefaultRenderer();

        // The header tooltip and center alignment are set only when the header's default renderer
        // is a DefaultTableCellRenderer, and they apply to every header cell.
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer) headerRenderer).setToolTipText("Product Market Value");
            ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
        }
//Product Code
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Product code");
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        productMarketValueTable.getColumnModel().getColumn(0).setCellRenderer(renderer);

//Product Name
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Product name");
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        productMarketValueTable.getColumnModel().getColumn(1).setCellRenderer(renderer);

//Effective Date
        DateTableCellRenderer dateRenderer = new DateTableCellRenderer();
        dateRenderer.setToolTipText("Effective date");
        dateRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        productMarketValueTable.getColumnModel().getColumn(2).setCellRenderer(dateRenderer);
        DateTableCellEditor effectiveDateEditor = new DateTableCellEditor();

        // Listens for Tab while the date editor is active.
        effectiveDateEditor.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent ke) {
                lastKeyEvent = ke;
                if (ke != null) {
                    // Tab is consumed so the table's own focus traversal does not run, and editing
                    // moves to the price cell of the selected row.
                    if (ke.getKeyChar() == KeyEvent.VK_TAB) {
                        ke.consume();
                        if (lastKeyEvent.isShiftDown()) {
                            editCell(productMarketValueTable.getSelectedRow(), 3);
                        } else {
                            editCell(productMarketValueTable.getSelectedRow(), 3);
                        }
                        // Clearing the stored event means a later key press is not mistaken for
                        // this Tab.
                        lastKeyEvent = null;
                    }
                }
            }
        });

        productMarketValueTable.getColumnModel().getColumn(2).setCellEditor(effectiveDateEditor);

//Bottle Price 
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Bottle price");
        renderer.setHorizontalAlignment(SwingConstants.RIGHT);

        productMarketValueTable.getColumnModel().getColumn(3).setCellRenderer(renderer);

        // Typed prices are entered through an AmountField using the GBP amount format; the model's
        // setValueAt parses and formats the text again before storing it.
        AmountField bottleValue = new AmountField();

        bottleValue.setAmountFormat(Params.GBPAmountFormat);

        CellEditor editor = new CellEditor(bottleValue);

        // The number of clicks needed to start editing a price comes from Params.
        editor.setClickCountToStart(Params.editTableCellClickCount);

        editor.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent ke) {
                lastKeyEvent = ke;
                if (ke != null) {
                    // A Tab in the price editor is consumed and editing starts again on the price
                    // cell of the selected row, instead of moving focus through the table.
                    if (ke.getKeyChar() == KeyEvent.VK_TAB) {
                        ke.consume();
                        if (lastKeyEvent.isShiftDown()) {
                            editCell(productMarketValueTable.getSelectedRow(), 3);
                        } else {
                            editCell(productMarketValueTable.getSelectedRow(), 3);
                        }
                        lastKeyEvent = null;
                    }
                }
            }
        });

        productMarketValueTable.getColumnModel().getColumn(3).setCellEditor(editor);
    }

    /**
     * Moves the viewport so that the top-left corner of the row's first cell, with cell spacing
     * included, becomes the view origin. The row therefore ends up at the top of the visible area,
     * not just somewhere inside it.
     */
    private void scrollRowToVisible(int row) {
// Scroll the viewport until the new row is visible
        JViewport viewport = productMarketValueTableScrollPane.getViewport();
        // getCellRect with includeSpacing true also covers the intercell gap.
        Rectangle rect = productMarketValueTable.getCellRect(row, 0, true);
        viewport.setViewPosition(rect.getLocation());
        Params.frame.repaint();
    }

    /**
     * Starts editing a cell after the current event has been handled; row and column are captured
     * by the anonymous Runnable.
     */
    private void editCell(int row,
            int column) {
        // Deferring the work lets the event in progress, such as a key press or an error dialog
        // from setValueAt, finish before a new edit starts.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                productMarketValueTable.editCellAt(row, column);
                productMarketValueTable.requestFocus();
                // For the date column, focus is handed to the date editor's component so that
                // typing goes into the field.
                if (column == 2) {
                    ((DateTableCellEditor) productMarketValueTable.getCellEditor(row, column)).getComponent().requestFocus();
                }
                ((DefaultCellEditor) productMarketValueTable.getCellEditor(row, column)).getComponent().requestFocus();
            }
        });
    }

    /**
     * The first load is simply a full query.
     */
    public void init() {
        find();
    }

    /**
     * Empties the model and reapplies column widths and cells, because the model's full table
     * change rebuilt the columns.
     */
    public void clear() {
        productMarketValueModel.clear();
        setColumnSizes();
        setColumnCells();
    }

    /**
     * This method executes the query for this module.
     */
    public void find() {
        // The wait cursor is set on the frame, the panel and the header, and restored at the end;
        // query errors are caught and shown, so the restore is still reached.
        Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        productMarketValueTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            productMarketValueModel.executeQuery();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        // JTable responds to fireTableChanged(null) by recreating its columns from the model,
        // which drops the widths and renderers, so both are applied again here.
        setColumnSizes();
        setColumnCells();

        // With an empty result the model is cleared and the columns restored; otherwise the first
        // row is selected and the table takes focus.
        if (productMarketValueModel.getRowCount() < 1) {
            productMarketValueModel.clear();
            productMarketValueModel.clear();
            setColumnSizes();
            setColumnCells();
        } else {
            // The full table change has already cleared the selection, so this leaves row 0 as the
            // only selected row.
            productMarketValueTable.addRowSelectionInterval(0, 0);
            productMarketValueTable.requestFocus();
        }

        Params.frame.setCursor(Cursor.getDefaultCursor());
        setCursor(Cursor.getDefaultCursor());
        productMarketValueTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Ends any active edit first so that the typed value is stored in the model before the product
     * chooser opens; which stopCellEditing runs depends on the editor's type.
     */
    public void add() {

        if (productMarketValueTable.isEditing()) {
            if (productMarketValueTable.getCellEditor() instanceof DefaultCellEditor) {
                ((DefaultCellEditor) productMarketValueTable.getCellEditor()).stopCellEditing();
            }
            if (productMarketValueTable.getCellEditor() instanceof DateTableCellEditor) {
                ((DateTableCellEditor) productMarketValueTable.getCellEditor()).stopCellEditing();
            }
        }

        // The chooser is given this panel and the application frame; the numeric arguments are
        // passed as they stand.
        chooseProduct = new ChooseProduct(this, Params.frame, 1, 0L, 0, 0L, 0);
    }

    /**
     * For each product ID, reads the product's code and name, inserts a blank row just below the
     * selected row (or at row 0 when nothing is selected), and fills it in. addRow's full table
     * change clears the selection, so after each pass only the new row is selected, and the next
     * product goes below it. For example, with row 4 selected and IDs [a, b], a is inserted at row
     * 5 and b at row 6, which keeps their order.
     */
    public void showProduct(Vector<Long> productIDs)
            throws Exception {
        for (int i = 0; i < productIDs.size(); i++) {
            long productID = productIDs.elementAt(i);

            String productCode = null, productName = null;

            String query = " select ProductCode, "
                    + "       ProductName"
                    + " from   tblProduct"
                    + " where  ID = " + productID;

            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

                // When no product matches the ID, code and name stay null and the row is still
                // added, with empty text cells.
                if (resultSet.next()) {
                    productCode = resultSet.getString(1);
                    productName = resultSet.getString(2);
                    if (productCode != null) {
                        productCode = productCode.trim();
                    }
                    if (productName != null) {
                        productName = productName.trim();
                    }
                }
                resultSet.close();
            } catch (SQLException ex) {
                // SQLExceptions are rethrown as plain Exceptions whose message carries the SQL
                // state and the vendor error code, and the other database calls here do the same.
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                        + ex.getErrorCode());
            }

            int rowId = 0;

            if (productMarketValueTable.getSelectedRowCount() > 0) {
                rowId = productMarketValueTable.getSelectedRow();
                rowId++;
            }

            // addRow shifts the pending indexes and marks the new row as modified.
            productMarketValueModel.addRow(rowId);

            // Key column 1 holds the product ID. Key column 0, the market value ID, stays null
            // until save() assigns one, so checkDBRow returns false for this row and save inserts
            // it.
            productMarketValueModel.setKeyValueAt(new Long(productID), rowId, 1);
            // setValueAt fills the read-only code and name columns, because isCellEditable only
            // limits editing from the table UI.
            productMarketValueModel.setValueAt(productCode, rowId, 0);
            productMarketValueModel.setValueAt(productName, rowId, 1);

            // Reapplied because addRow fired a full table change.
            setColumnSizes();
            setColumnCells();

            productMarketValueTable.addRowSelectionInterval(rowId, rowId);
            // Scrolling puts the inserted row at the top of the viewport.
            scrollRowToVisible(rowId);
        }
    }

    /**
     * Ends any active edit so the last typed value is included, then writes the pending rows.
     * Exceptions from the model reach the caller unchanged.
     */
    public void save()
            throws Exception {

        if (productMarketValueTable.isEditing()) {
            if (productMarketValueTable.getCellEditor() instanceof DefaultCellEditor) {
                ((DefaultCellEditor) productMarketValueTable.getCellEditor()).stopCellEditing();
            }
            if (productMarketValueTable.getCellEditor() instanceof DateTableCellEditor) {
                ((DateTableCellEditor) productMarketValueTable.getCellEditor()).stopCellEditing();
            }
        }

        try {
            productMarketValueModel.save();
        } catch (Exception e) {
            throw e;
        }

        setColumnSizes();
        setColumnCells();
    }

    /**
     * Deletes the selected rows from the database and from the model. It works from the highest
     * selected index down, so each deletion leaves the lower indexes still valid. For example,
     * with rows 2 and 5 selected, row 5 is deleted first; deleting row 2 first would have moved
     * row 5 to 4.
     */
    public void delete()
            throws Exception {

        if (productMarketValueTable.isEditing()) {
            if (productMarketValueTable.getCellEditor() instanceof DefaultCellEditor) {
                ((DefaultCellEditor) productMarketValueTable.getCellEditor()).stopCellEditing();
            }
            if (productMarketValueTable.getCellEditor() instanceof DateTableCellEditor) {
                ((DateTableCellEditor) productMarketValueTable.getCellEditor()).stopCellEditing();
            }
        }

        int rowId = 0;

        if (productMarketValueTable.getSelectedRowCount() > 0) {
            rowId = productMarketValueTable.getSelectedRow();
            // The selected indexes are copied before the loop, because the loop clears and resets
            // the selection after each deletion.
            int selectRows[] = productMarketValueTable.getSelectedRows();

            for (int i = productMarketValueTable.getSelectedRowCount() - 1; i >= 0; i--) {
                rowId = selectRows[i];

                try {
                    productMarketValueModel.deleteRow(rowId);
                } catch (Exception e) {
                    throw e;
                }

                // After each deletion the selection moves to the row above the deleted one, or to
                // row 0, as long as any rows remain.
                if (productMarketValueModel.getRowCount() > 0) {
                    productMarketValueTable.clearSelection();
                    if (rowId == 0) {
                        productMarketValueTable.addRowSelectionInterval(0, 0);
                    } else {
                        productMarketValueTable.addRowSelectionInterval(rowId - 1, rowId - 1);
                    }
                }
            }
        } else {
            // With no selection, nothing is deleted and the caller gets an exception.
            throw new Exception("No Row Selected");
        }
    }

    /**
     * True while any row has edits that have not been saved.
     */
    public boolean modified() {
        return productMarketValueModel.modified();
    }

    /**
     * rows holds, for each table row, the code, name, effective date as a Date and price as
     * formatted text. keys holds the market value ID and the product ID at the same index, so the
     * two vectors have to be inserted into and removed from together. modifiedRows lists the
     * indexes that save() must write.
     */
    class ProductMarketValueModel extends AbstractTableModel {

        /**
         * query and resultSet are shared by executeQuery and checkDBRow.
         */
        String query;

        ResultSet resultSet;

        String columnNames[] = {"Product Code", "Product Name", "Effective Date", "Price"
        };

        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
        Vector<Integer> modifiedRows = new Vector<Integer>();

        public ProductMarketValueModel() {
        }

        /**
         * Replaces all model state with a fresh load: it builds the join query with the panel's
         * sort order, optionally keeps only each product's current price, and converts each
         * database row into display values and keys.
         */
        public void executeQuery()
                throws Exception {
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();

            // These fields are used only as converters: a date from the database is set in and
            // read back as text or Date, and an amount is turned into formatted text.
            LightDateField effectiveDate = new LightDateField();
            effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

            LightAmountField bottleValue = new LightAmountField();
            bottleValue.setAmountFormat(Params.GBPAmountFormat);

            // Today's date gives the cutoff that decides which price is current.
            LightDateField today = new LightDateField();
            today.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            today.setDate(Params.getCurrentDate());

            query = " select tblProductMarketValue.ID, "
                    + "       tblProduct.ID, "
                    + "       tblProduct.ProductCode, "
                    + "       tblProduct.ProductName, "
                    + "       tblProductMarketValue.EffectiveDate, "
                    + "       tblProductMarketValue.BottleValue"
                    + " from   tblProductMarketValue,"
                    + "\t     tblProduct"
                    + " where  tblProduct.ID = tblProductMarketValue.ProductID";

            // Sorting by code or name adds EffectiveDate as a second key in the same direction.
            // For example, sortColumn 1 with desc appends "order by tblProduct.ProductName desc,
            // tblProductMarketValue.EffectiveDate desc".
            if (sortColumn == 0) {
                query += " order by tblProduct.ProductCode " + sortDirection
                        + ", tblProductMarketValue.EffectiveDate "
                        + sortDirection;
            }
            if (sortColumn == 1) {
                query += " order by tblProduct.ProductName " + sortDirection
                        + ", tblProductMarketValue.EffectiveDate "
                        + sortDirection;
            }
            if (sortColumn == 2) {
                query += " order by tblProductMarketValue.EffectiveDate " + sortDirection;
            }
            if (sortColumn == 3) {
                query += " order by tblProductMarketValue.BottleValue " + sortDirection;
            }

            try {
                resultSet = DatabaseManager.executeQuery("db_statement", query);
                while (resultSet.next()) {
                    // The market value ID is read with getInt and widened to long.
                    long ID = resultSet.getInt(1);
                    long productID = resultSet.getLong(2);
                    String productCode = resultSet.getString(3);
                    String productName = resultSet.getString(4);
                    effectiveDate.setDate(resultSet.getDate(5));
                    bottleValue.setAmount(resultSet.getFloat(6));

                    if (productCode != null) {
                        productCode = productCode.trim();
                    }
                    if (productName != null) {
                        productName = productName.trim();
                    }

                    // In current-price mode, a second query finds the product's newest row whose
                    // EffectiveDate is on or before today, and the outer row is kept only when its
                    // ID matches that row. For example, with ID 10 effective before today and ID
                    // 11 effective after it, query2 returns 10 first, so only row 10 is shown. A
                    // product whose rows are all in the future leaves currentID at 0, so each of
                    // its rows is skipped unless its ID is 0.
                    if (currentPrice.isSelected()) {
                        long currentID = 0;

                        String query2 = " select ID"
                                + " from   tblProductMarketValue"
                                + " where  ProductID = " + productID
                                + " and    EffectiveDate <= " + today.getDBQueryDate()
                                + " order by EffectiveDate desc";

                        // This lookup uses a second statement name while the outer resultSet from
                        // "db_statement" is still being read.
                        ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);

                        if (resultSet2.next()) {
                            currentID = resultSet2.getLong(1);
                        }
                        resultSet2.close();

                        if (ID != currentID) {
                            continue;
                        }
                    }

                    Vector<Object> newRow = new Vector<Object>();
                    newRow.addElement(productCode);
                    newRow.addElement(productName);
                    // A null date from the database leaves the field's text empty and is stored as
                    // a null cell; otherwise the Date is stored, and save() later casts it back.
                    if (effectiveDate.getText().equals("")) {
                        newRow.addElement(null);
                    } else {
                        newRow.addElement(effectiveDate.getDate().getTime());
                    }
                    // The price is stored as formatted text, matching the String class reported
                    // for column 3.
                    newRow.addElement(bottleValue.getText());

                    rows.addElement(newRow);

                    Vector<Object> newKey = new Vector<Object>();
                    newKey.addElement(new Long(ID));
                    newKey.addElement(new Long(productID));

                    keys.addElement(newKey);
                }
                resultSet.close();
                try {
                    // A null event tells the table that everything changed, which leads it to
                    // rebuild its columns; exceptions from listeners are ignored.
                    fireTableChanged(null);
                } catch (Exception e) {
                }
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                        + ex.getErrorCode());
            }
        }

        /**
         * Drops all rows, keys and pending indexes, then signals a full change.
         */
        public void clear() {
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();

            try {
                fireTableChanged(null);
            } catch (Exception e) {
            }
        }

        /**
         * Pending indexes at or after rowId are moved up by one before the insert, so they still
         * name the same rows. For example, with modifiedRows [2, 5], addRow(3) gives [2, 6] and
         * then appends 3, giving [2, 6, 3].
         */
        public void addRow(int rowId) {
            for (int i = 0; i < modifiedRows.size(); i++) {
                int row = modifiedRows.elementAt(i);
                if (row >= rowId) {
                    modifiedRows.setElementAt(new Integer(row + 1), i);
                }
            }

            Vector<Object> newRow = new Vector<Object>();
            newRow.addElement(null);
            newRow.addElement(null);
            newRow.addElement(null);
            newRow.addElement(null);

            // The blank row and its blank key are inserted at the same index so that rows and keys
            // stay aligned.
            rows.insertElementAt(newRow, rowId);

            Vector<Object> newKey = new Vector<Object>();
            newKey.addElement(null);
            newKey.addElement(null);
            keys.insertElementAt(newKey, rowId);

            // The new row always needs saving; the check avoids adding the same index twice.
            if (modifiedRows.indexOf(new Integer(rowId)) < 0) {
                modifiedRows.addElement(new Integer(rowId));
            }

            try {
                fireTableChanged(null);
            } catch (Exception e) {
            }
        }

        /**
         * Removes the database record only when the row's key ID exists in tblProductMarketValue;
         * a row that was never saved is only removed from the model. If the database delete fails,
         * the exception leaves the model unchanged.
         */
        public void deleteRow(int rowId) throws Exception {

            try {
                if (checkDBRow(rowId)) {
                    long ID = (Long) getKeyValueAt(rowId, 0);
                    String delete = " delete from tblProductMarketValue where  ID = " + ID;
                    try {
                        DatabaseManager.executeUpdate("db_statement", delete);
                    } catch (SQLException ex) {
                        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                                + ex.getErrorCode());
                    }
                }
            } catch (Exception e) {
                throw e;
            }

            if (modifiedRows.indexOf(new Integer(rowId)) >= 0) {
                // Passing an Integer selects remove(Object), so the value is removed and not the
                // element at that position.
                modifiedRows.remove(new Integer(rowId));
            }

            // Pending indexes above the deleted row move down by one. For example, with [1, 4, 6],
            // deleteRow(4) first removes 4 and then turns 6 into 5, giving [1, 5].
            for (int i = 0; i < modifiedRows.size(); i++) {
                int row = modifiedRows.elementAt(i);
                if (row > rowId) {
                    modifiedRows.setElementAt(new Integer(row - 1), i);
                }
            }

            rows.removeElementAt(rowId);
            keys.removeElementAt(rowId);

            // A row-deleted event keeps the existing columns, so callers of deleteRow do not need
            // to reapply widths or renderers.
            fireTableRowsDeleted(rowId, rowId);
        }

        /**
         * Writes each pending row as an update or an insert. The first row that fails validation
         * or the database throws, and modifiedRows is left as it is. Rows already written before
         * the failure keep their new key IDs, so a retry updates them instead of inserting them
         * again.
         */
        public void save()
                throws Exception {
            long ID;
            String saveStatement = "";

            LightDateField effectiveDate = new LightDateField();
            effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

            LightAmountField bottleValue = new LightAmountField();
            bottleValue.setAmountFormat(Params.GBPAmountFormat);

            long productID;

            for (int row = 0; row < modifiedRows.size(); row++) {
                int rowId = modifiedRows.elementAt(row).intValue();

                // An effective date and a non-empty price are required for each pending row.
                if ((java.util.Date) getValueAt(rowId, 2) == null) {
                    throw new Exception("Please enter an effective date");
                }

                if (((String) getValueAt(rowId, 3) == null) || ((String) getValueAt(rowId, 3)).equals("")) {
                    throw new Exception("Please enter a bottle price");
                }

                // The product ID comes from key column 1, which executeQuery and showProduct set
                // for each row.
                productID = (Long) getKeyValueAt(rowId, 1);

                try {
                    effectiveDate.setDate((java.util.Date) getValueAt(rowId, 2));
                } catch (Exception e) {
                }

                try {
                    bottleValue.setAmount((String) getValueAt(rowId, 3));
                } catch (Exception e) {
                }

                ID = 0;
                try {
                    // An existing database record is updated; otherwise a new ID is generated and
                    // the row is inserted.
                    if (checkDBRow(rowId)) {
                        ID = (Long) getKeyValueAt(rowId, 0);
                        saveStatement = " update tblProductMarketValue set "
                                + "   ProductID = " + productID
                                + ",        EffectiveDate = " + effectiveDate.getDBDate()
                                + ",        BottleValue = " + bottleValue.getAmount()
                                + " where\t ID = " + ID;
                        try {
                            DatabaseManager.executeUpdate("db_statement", saveStatement);
                        } catch (SQLException ex) {
                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                                    + ex.getErrorCode());
                        }
                    } else {
                        try {
                            // The new ID is stored in key column 0 before the insert, so later
                            // saves and deletes of this row find the record.
                            ID = IDGenerator.getID("tblProductMarketValue", "ID");

                            setKeyValueAt(new Long(ID), rowId, 0);
                        } catch (Exception e) {
                            throw e;
                        }

                        saveStatement = " insert into tblProductMarketValue"
                                + "   (ID,"
                                + "    ProductID,"
                                + "    EffectiveDate,"
                                + "    BottleValue)"
                                + " values (" + ID + ","
                                + productID + ","
                                + effectiveDate.getDBDate() + ","
                                + bottleValue.getAmount() + ")";
                        try {
                            DatabaseManager.executeUpdate("db_statement", saveStatement);
                        } catch (SQLException ex) {
                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                                    + ex.getErrorCode());
                        }
                    }
                } catch (Exception e) {
                    throw e;
                }
            }

            // The pending list is reset only after every row has been written.
            modifiedRows = new Vector<Integer>();
        }

        /**
         * Returns true only when the row has a non-null key ID and a record with that ID exists;
         * it reuses the model's shared resultSet field.
         */
        private boolean checkDBRow(int rowId) throws Exception {
            boolean DBrecord = false;
            long ID;

            if (getKeyValueAt(rowId, 0) != null) {
                ID = (Long) getKeyValueAt(rowId, 0);
                try {
                    String query = " select 0"
                            + " from   tblProductMarketValue"
                            + " where  ID = " + ID;
                    resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next()) {
                        DBrecord = true;
                    }
                    resultSet.close();
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                            + ex.getErrorCode());
                }
            }
            return DBrecord;
        }

        /**
         * Four columns, matching the widths and renderers that the panel sets.
         */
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
         * Column 2 reports Date to match the stored values, and column 3 reports String because
         * prices are kept as formatted text.
         */
        public Class getColumnClass(int column) {
            if (column == 0) {
                return String.class;
            } else if (column == 1) {
                return String.class;
            } else if (column == 2) {
                return Date.class;
            } else if (column == 3) {
                return String.class;
            }
            return Object.class;
        }

        /**
         * Code and name can't be edited from the table; only date and price can.
         */
        public boolean isCellEditable(int row, int column) {
            if (column == 0 || column == 1) {
                return false;
            }
            return true;
        }

        /**
         * Vector.elementAt throws ArrayIndexOutOfBoundsException for a row or column outside the
         * stored data.
         */
        public Object getValueAt(int aRow, int aColumn) {
            Vector<Object> row = rows.elementAt(aRow);
            return row.elementAt(aColumn);
        }

        /**
         * Column 0 is the market value ID and column 1 the product ID; either may be null for a
         * row added but not yet saved.
         */
        public Object getKeyValueAt(int aRow, int aColumn) {
            Vector<Object> key = keys.elementAt(aRow);
            return key.elementAt(aColumn);
        }

        /**
         * The row is marked as modified before the value is checked. A price is parsed and stored
         * in its formatted form. If parsing fails, an error is shown, editing of the cell restarts
         * and the old value stays, while the row remains marked as modified.
         */
        public void setValueAt(Object value, int row, int column) {
            if (modifiedRows.indexOf(new Integer(row)) < 0) {
                modifiedRows.addElement(new Integer(row));
            }
            if (column == 3) {
                LightAmountField bottleValue = new LightAmountField();
                bottleValue.setAmountFormat(Params.GBPAmountFormat);
                try {
                    bottleValue.setAmount((String) value);
                    value = bottleValue.getText();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    editCell(row, column);
                    return;
                }
            }
            Vector<Object> dataRow = rows.elementAt(row);
            dataRow.setElementAt(value, column);
            fireTableCellUpdated(row, column);
        }

        /**
         * Key changes fire no event and mark nothing as modified, because keys are never shown in
         * the table.
         */
        public void setKeyValueAt(Object value, int row, int column) {
            Vector<Object> keyRow = keys.elementAt(row);
            keyRow.setElementAt(value, column);
        }

        /**
         * True as long as any row index is waiting for save().
         */
        public boolean modified() {
            if (modifiedRows.isEmpty()) {
                return false;
            }
            return true;
        }
    }
}
