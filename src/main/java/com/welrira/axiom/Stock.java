/*
 * Shows stock rows, one per product and warehouse, as a paged Swing table filled from a SQL query.
 * Clicks on a column header, the free/total radio buttons and outside calls to stockSearch rebuild
 * the query and reload it. The reload runs StockModel.executeQuery, then nextRecordSet, then
 * loadRecordSet, which runs a second query per row to sum allocated sales order quantities. The
 * inner model reads the panel's whereClause, sortColumn, sortDirection, radio buttons and
 * navigateLabel directly. Each model reload fires fireTableChanged(null), which makes JTable
 * rebuild its columns, so callers reapply setColumnSizes and setColumnCells after every reload.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightNumberField;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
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
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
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
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class Stock extends JPanel implements KeyListener
{
    /**
     * The model is a non-static inner class because it reads this panel's filter, sort and
     * radio-button state when it builds queries and rows, and writes the paging text into
     * navigateLabel.
     */
    private StockModel stockModel = new StockModel();
    private JTable stockTable = new JTable(stockModel);
    private JScrollPane stockTableScrollPane = new JScrollPane(stockTable);

    /**
     * Created in setupNavigationPanel and disabled at first. stockSearch, clear and the paging
     * handlers set their visibility and enabled state from the model's paging position.
     */
    private JButton navigateBack, navigateForward;
    private JLabel navigateLabel = new JLabel();

    /**
     * Created by find on its first call and reused on later calls.
     */
    private StockSearchDetails stockSearchDetails;

    /**
     * SQL text appended after the joins of both the data query and the count query. Null means no
     * filter, so every stock row is listed.
     */
    private String whereClause = null;
    /**
     * Model column index of the sort key. Only 0, 1 and 2 add an order by clause in executeQuery;
     * the other columns leave the database's order.
     */
    private int sortColumn = 0;
    /**
     * Appended as written after the order by column, so it must hold a valid SQL direction; the
     * header handler only ever stores asc or desc.
     */
    private String sortDirection = "asc";

    private KeyEvent lastKeyEvent;
    /**
     * Maintained by the selection listener. selectedRow is the lowest selected index, or -1 when
     * nothing is selected. previousSelectedRow is the value selectedRow held before the latest
     * selection event.
     */
    private int selectedRow = 0, previousSelectedRow = 0;

    /**
     * Passed to the Excel export together with the current filter and sort.
     */
    private JCheckBox showFinishedItems = new JCheckBox(" Show finished rotations", false);
    private JButton exportToExcel = new JButton("Export", Images.excelIcon);
    /**
     * The two buttons are grouped in setupFilterPanel so that one is on at a time. The one
     * selected decides which quantities loadRecordSet, stockAdded and stockSaved put into columns
     * 3 to 5.
     */
    private JRadioButton showTotalStock = new JRadioButton("Total stock", true);
    private JRadioButton showFreeStock = new JRadioButton("Free stock", false);

    // -----------------------------------------------------------------
        Stock()
    // -----------------------------------------------------------------
    {
        // Builds three bands: export and view controls at the top, the scrolling table in the
        // centre, and the paging label and buttons at the bottom.
        JPanel filterPanel = setupFilterPanel();
        resultsTable();
        JPanel navigationPanel = setupNavigationPanel();

        setLayout(new BorderLayout(0,10));
        add(filterPanel, BorderLayout.NORTH);
        add(stockTableScrollPane, BorderLayout.CENTER);
        add(navigationPanel, BorderLayout.SOUTH);

        setBorder(new EmptyBorder(10,5,5,5));
    }
    // -----------------------------------------------------------------
        private JPanel setupFilterPanel()
    // -----------------------------------------------------------------
    {
        // --------------------
        // export to excel
        // --------------------
        exportToExcel.setFont(exportToExcel.getFont().deriveFont(11.0f));
        exportToExcel.setToolTipText("Export the selected stock to Excel");
        exportToExcel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // The export receives the same filter, sort column, sort direction and
                    // finished-rotations flag that the on-screen search uses.
                    File exportFile = (new ExportStockToExcel(Params.frame, whereClause, sortColumn,
                        sortDirection, showFinishedItems.isSelected())).writeToFile();
                    // writeToFile can return null, and then nothing is opened. Otherwise Desktop
                    // opens the file with the system's default application for its type.
                    if (exportFile != null)
                        Desktop.getDesktop().open(exportFile);
                }
                catch (Exception ex)
                {
                    // Any failure in building, writing or opening the file is shown as an error
                    // dialog with the exception message; the table is left unchanged.
                    JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // show stock
        ButtonGroup stockGroup = new ButtonGroup();
        // The button group keeps Total stock and Free stock mutually exclusive.
        stockGroup.add(showTotalStock);
        stockGroup.add(showFreeStock);
        // Switching view reruns the full search from the first record set. The quantity columns
        // are chosen when rows are loaded, not when they are drawn, so the rows on screen would
        // otherwise keep the old figures.
        showTotalStock.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                stockSearch();
            }
        });
        showFreeStock.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                stockSearch();
            }
        });

        // create panels
        JPanel exportToExcelPanel = new JPanel();
        // Export button and finished-rotations checkbox sit left-aligned in the left half of the
        // top band.
        exportToExcelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        exportToExcelPanel.add(exportToExcel);
        exportToExcelPanel.add(showFinishedItems);

        JPanel showStockPanel = new JPanel();
        showStockPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        showStockPanel.add(new JLabel("Show: "));
        showStockPanel.add(showTotalStock);
        showStockPanel.add(showFreeStock);

        JPanel filterPanel = new JPanel();
        // A two-column GridLayout splits the top band into two equal halves: export controls on
        // the left, stock view choice on the right.
        filterPanel.setLayout(new GridLayout(0,2,0,0));
        filterPanel.add(exportToExcelPanel);
        filterPanel.add(showStockPanel);

        return filterPanel;
    }
    // -----------------------------------------------------------------
        private void resultsTable()
    // -----------------------------------------------------------------
    {
        // The viewport size is slightly smaller than the scroll pane so that the borders and a
        // vertical scrollbar fit without forcing a horizontal one.
        stockTable.setPreferredScrollableViewportSize(new Dimension(840, 480));
        stockTableScrollPane.setPreferredSize(new Dimension(850, 500));

        // set column headings and sizes
        setColumnSizes();
        // Widths and renderers are applied once at construction; they must be applied again after
        // every full model refresh.
        setColumnCells();

        // Only vertical grid lines are drawn between the columns.
        stockTable.setShowHorizontalLines(false);

        // -----------------------------------------------------
        // sort by header
        // -----------------------------------------------------
        JTableHeader th;
        // Sorting is done by the database: a header click changes the sort state and reruns the
        // query rather than reordering rows in memory.
        th = stockTable.getTableHeader();
        th.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                TableColumnModel columnModel = stockTable.getColumnModel();
                // getColumnIndexAtX gives the view index under the pointer, or -1 to the right of
                // the last column. Converting it to the model index keeps sorting correct after
                // the user drags columns into a new order.
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = stockTable.convertColumnIndexToModel(viewColumn);

                // single click on a column header
                if (e.getClickCount() == 1 && column != -1)
                {
                    // Clicking the current sort column flips the direction; clicking another
                    // column always starts ascending. For example, with the table sorted by Name
                    // asc, a click on Name gives Name desc, and a click on Warehouse gives
                    // Warehouse asc.
                    if (column == sortColumn)
                    {
                        // toggle ordering
                        if (sortDirection.equals("asc"))
                            sortDirection = "desc";
                        else
                            sortDirection = "asc";
                    }
                    else
                        sortDirection = "asc";

                    sortColumn = column;
                    // The new sort takes effect through a full reload from the first record set,
                    // so the paging position is reset.
                    stockSearch();
                }
            }
        });

        // record selected in the table
        stockTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // The old value is saved before it is overwritten. The Enter-key handler relies on
                // this to find the row the user was on.
                previousSelectedRow = selectedRow;
                // getMinSelectionIndex returns -1 when the selection is empty; stockDetails turns
                // that into row 0.
                selectedRow = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
            }
        });

        // double-clicked in the table
        stockTable.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                {
                    try
                    {
                        // A wait cursor is shown while the details window is built, and reset on
                        // both the success path and the error path.
                        stockTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                        // Uses the row recorded by the selection listener, which the first click
                        // of the double-click has already updated.
                        stockDetails(selectedRow);

                        stockTable.setCursor(Cursor.getDefaultCursor());
                    }
                    catch (Exception ex)
                    {
                        stockTable.setCursor(Cursor.getDefaultCursor());
                        JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });

        // keystroke on the table
        stockTable.addKeyListener(new KeyAdapter()
        {
            public void keyTyped(KeyEvent ke)
            {
                // keyTyped reports Enter as the newline character.
                if (ke.getKeyChar() == '\n')
                {
                    try
                    {
                        stockTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                        // JTable's default Enter binding moves the selection down one row before
                        // keyTyped is delivered. The row the user was on is therefore
                        // previousSelectedRow, not selectedRow.
                        stockDetails(previousSelectedRow);

                        stockTable.setCursor(Cursor.getDefaultCursor());
                    }
                    catch (Exception ex)
                    {
                        stockTable.setCursor(Cursor.getDefaultCursor());
                        JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });
    }
    // -----------------------------------------------------------------
        private JPanel setupNavigationPanel()
    // -----------------------------------------------------------------
    {
        // create navigation buttons
        navigateBack = new JButton(Images.backIcon);
        // Both buttons are fixed at 22 by 22 pixels so that the icon-only buttons stay small in
        // the bottom band.
        navigateForward = new JButton(Images.forwardIcon);

        navigateBack.setToolTipText("Previous group of records");
        navigateForward.setToolTipText("Next group of records");

        navigateBack.setPreferredSize(new Dimension(22,22));
        navigateForward.setPreferredSize(new Dimension(22,22));

        // Both buttons start disabled and are enabled only after a search returns rows.
        navigateBack.setEnabled(false);
        navigateForward.setEnabled(false);

        // The label keeps its font size but drops any bold style, and its text is set by the model
        // each time a record set loads.
        navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
        navigateLabel.setForeground(Color.black);

        // back button action
        navigateBack.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // previousRecordSet returns with nothing changed when the first set is already
                    // shown or when pending modifications are not saved. The steps below then
                    // reapply the same state.
                    stockModel.previousRecordSet();
                    navigateBack.setCursor(Cursor.getDefaultCursor());

                    // The model refreshes with fireTableChanged(null), which JTable treats as a
                    // structure change and rebuilds its columns, so widths and renderers must be
                    // set again.
                    setColumnSizes();
                    setColumnCells();
                    // Selects the first row of the new set and gives the table focus. Afterwards
                    // Back is enabled only when the set does not start at row 1, and Forward only
                    // while more records remain.
                    stockTable.addRowSelectionInterval(0,0);
                    stockTable.requestFocus();

                    // disable back navigate button
                    if (stockModel.getFirstRecordSetRow() == 1)
                        navigateBack.setEnabled(false);
                    else navigateBack.setEnabled(true);

                    // disable forward navigate button
                    if (stockModel.getEndOfRecords())
                        navigateForward.setEnabled(false);
                    else navigateForward.setEnabled(true);
                }
                catch(Exception e)
                {
                    // On failure the cursor is reset before the dialog so the button does not keep
                    // the wait cursor.
                    navigateBack.setCursor(Cursor.getDefaultCursor());
                    JOptionPane.showMessageDialog(Params.frame, e.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // forward button action
        navigateForward.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // nextRecordSet returns with nothing changed once the end of the records is
                    // reached or when pending modifications are not saved.
                    stockModel.nextRecordSet();
                    navigateForward.setCursor(Cursor.getDefaultCursor());

                    // Same reason as for Back: the full refresh from loading a set discards column
                    // widths and renderers.
                    setColumnSizes();
                    setColumnCells();
                    // The enable rules that follow are the same as in the Back handler, so the
                    // buttons reflect the new position whichever direction was taken.
                    stockTable.addRowSelectionInterval(0,0);
                    stockTable.requestFocus();

                    // disable back navigate button
                    if (stockModel.getFirstRecordSetRow() == 1)
                        navigateBack.setEnabled(false);
                    else navigateBack.setEnabled(true);

                    // disable forward navigate button
                    if (stockModel.getEndOfRecords())
                        navigateForward.setEnabled(false);
                    else navigateForward.setEnabled(true);
                }
                catch(Exception e)
                {
                    // The wait cursor is reset here because the normal reset line above is skipped
                    // when nextRecordSet throws.
                    navigateForward.setCursor(Cursor.getDefaultCursor());
                    JOptionPane.showMessageDialog(Params.frame, e.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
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
        // Two equal halves: the record-range label on the left and the Back/Forward buttons
        // right-aligned on the right.
        navPanel.setLayout(new GridLayout(0,2,0,0));
        navPanel.add(navLabelPanel);
        navPanel.add(navButtonPanel);

        return navPanel;
    }
    // -----------------------------------------------------------------
        private void setColumnSizes()
    // -----------------------------------------------------------------
    {
        // The preferred widths sum to 820 pixels (100 + 260 + 220 + 80 + 80 + 80), which fits
        // inside the 840-pixel viewport set in resultsTable. The indexes are view columns from the
        // column model.
        TableColumn column = null;

        // product code
        column = stockTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(100);

        // name
        column = stockTable.getColumnModel().getColumn(1);
        column.setPreferredWidth(260);

        // warehouse
        column = stockTable.getColumnModel().getColumn(2);
        column.setPreferredWidth(220);

        // whole cases
        column = stockTable.getColumnModel().getColumn(3);
        column.setPreferredWidth(80);

        // loose bottles
        column = stockTable.getColumnModel().getColumn(4);
        column.setPreferredWidth(80);

        // total bottles
        column = stockTable.getColumnModel().getColumn(5);
        column.setPreferredWidth(80);
   }
    // -----------------------------------------------------------------
        private void setColumnCells()
    // -----------------------------------------------------------------
    {
        TableCellRenderer headerRenderer = stockTable.getTableHeader().getDefaultRenderer();
        // The header's default renderer is only a DefaultTableCellRenderer in some look and feels,
        // so the cast is guarded. When it applies, the tooltip and centring hold for every header
        // cell.
        if (headerRenderer instanceof DefaultTableCellRenderer)
        {
            ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Stock");
            ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(JLabel.CENTER);
        }

        // Each column gets its own renderer instance because the tooltip and alignment are stored
        // on the renderer. One shared instance would give every column the last settings made.
        MyDefaultCellRenderer renderer;

        // Product code
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Product code");
        // Product codes are centred, while the two text columns that follow are left-aligned.
        renderer.setHorizontalAlignment(JLabel.CENTER);
        stockTable.getColumnModel().getColumn(0).setCellRenderer( renderer );

        // Name
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Product name");
        renderer.setHorizontalAlignment(JLabel.LEFT);
        stockTable.getColumnModel().getColumn(1).setCellRenderer( renderer );

        // Warehouse
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Warehouse");
        renderer.setHorizontalAlignment(JLabel.LEFT);
        stockTable.getColumnModel().getColumn(2).setCellRenderer( renderer );

        // Whole cases
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Whole cases in stock");
        // The three quantity columns are right-aligned so that their figures line up by place
        // value.
        renderer.setHorizontalAlignment(JLabel.RIGHT);
        stockTable.getColumnModel().getColumn(3).setCellRenderer( renderer );

        // Loose bottles
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Loose bottles in stock");
        renderer.setHorizontalAlignment(JLabel.RIGHT);
        stockTable.getColumnModel().getColumn(4).setCellRenderer( renderer );

        // Total bottles
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Total bottles in stock");
        renderer.setHorizontalAlignment(JLabel.RIGHT);
        stockTable.getColumnModel().getColumn(5).setCellRenderer( renderer );
     }
     // -----------------------------------------------------------------
        private void scrollRowToVisible(int row)
     // -----------------------------------------------------------------
     {
        // Scrolls by moving the viewport itself, so the target row is placed at the top of the
        // visible area.
        JViewport viewport = stockTableScrollPane.getViewport();
        // The rectangle of the row's first cell, including the intercell spacing, gives the pixel
        // offset of the row.
        Rectangle rect = stockTable.getCellRect(row, 0, true);
        viewport.setViewPosition(rect.getLocation());
        // The whole frame is repainted after the view moves.
        Params.frame.repaint();
     }
    // -----------------------------------------------------------------
        public void stockDetails(Integer rowID) throws Exception
    // -----------------------------------------------------------------
    {
        // Unboxes and delegates to the int version; a null argument would throw on unboxing.
        stockDetails(rowID.intValue());
    }
    // -----------------------------------------------------------------
        public void stockDetails(int rowID) throws Exception
    // -----------------------------------------------------------------
    {
        // A negative index comes from getMinSelectionIndex when nothing is selected, and is
        // clamped to the first row.
        if (rowID < 0)
            rowID = 0;

        // The key vector holds the tblStock ID at index 0. Rows loaded by loadRecordSet always
        // store a Long there.
        long stockID = (Long)stockModel.getKeyValueAt(rowID, 0);
        boolean enablePrevious = true;
        boolean enableNext = true;

        // Previous and Next are offered only inside the current record set: row 0 has no previous
        // row and the last loaded row has no next row, even if more records exist on another page.
        if (rowID == 0)
            enablePrevious = false;
        if (rowID == stockModel.getRowCount()-1)
            enableNext = false;

        try
        {
            // A new details window is created for each call and given this panel as its owner.
            StockDetails stockDetails = new StockDetails(this);
            stockDetails.find(rowID, stockID, enablePrevious, enableNext);
        }
        catch (Exception e)
        {
            // Rethrown unchanged, so the calling mouse or key handler shows the error dialog and
            // resets the cursor.
            throw e;
        }
    }
    // -----------------------------------------------------------------
        public Integer stockAdded(Long stockID, String productCode,
            String productName, String warehouse, String wholeCases, String looseBottles,
            String totalBottles, String wholeCasesTotal, String looseBottlesTotal,
            String totalBottlesTotal) throws Exception
    // -----------------------------------------------------------------
    {
        // The new row goes directly below the selected row, or at the top when nothing is
        // selected. For example, with row 4 selected it is inserted at index 5.
        int rowId = 0;

        if (stockTable.getSelectedRowCount() > 0)
        {
            rowId = stockTable.getSelectedRow();
            rowId++;
        }
        // addRow inserts an all-null row and a null key together and fires a full refresh, so
        // widths and renderers are reapplied before any values are written.
        stockModel.addRow(rowId);
        setColumnSizes();
        setColumnCells();

        // The stock ID is stored in the hidden key vector so that stockDetails, previousRecord and
        // nextRecord can find this row's record again.
        stockModel.setKeyValueAt(stockID, rowId, 0);
        stockModel.setValueAt(productCode, rowId, 0);
        stockModel.setValueAt(productName, rowId, 1);
        stockModel.setValueAt(warehouse, rowId, 2);

        // The same free-or-total choice that loadRecordSet makes, so an added row matches the rows
        // loaded around it.
        if (showFreeStock.isSelected())
        {
            stockModel.setValueAt(wholeCases, rowId, 3);
            stockModel.setValueAt(looseBottles, rowId, 4);
            stockModel.setValueAt(totalBottles, rowId, 5);
        }
        else if (showTotalStock.isSelected())
        {
            stockModel.setValueAt(wholeCasesTotal, rowId, 3);
            stockModel.setValueAt(looseBottlesTotal, rowId, 4);
            stockModel.setValueAt(totalBottlesTotal, rowId, 5);
        }

        // Selects the new row and scrolls it to the top of the view. Selecting it also updates
        // selectedRow through the selection listener.
        stockTable.addRowSelectionInterval(rowId, rowId);
        scrollRowToVisible(rowId);

        // save has an empty body in this class, so this call has no effect here.
        save();

        // Returns the index where the row was placed, so the caller can pass the same index back
        // to stockSaved.
        return new Integer(rowId);
    }
    // -----------------------------------------------------------------
        public void stockSaved(Integer rowId, Long stockID, String productCode,
            String productName, String warehouse, String wholeCases, String looseBottles,
            String totalBottles, String wholeCasesTotal, String looseBottlesTotal,
            String totalBottlesTotal) throws Exception
    // -----------------------------------------------------------------
    {
        // Overwrites the visible cells of an existing row in place. Each setValueAt fires a
        // single-cell update, so the columns are not rebuilt and no renderer reset is needed.
        stockModel.setValueAt(productCode, rowId, 0);
        stockModel.setValueAt(productName, rowId, 1);
        stockModel.setValueAt(warehouse, rowId, 2);

        // Columns 3 to 5 again take either the free or the total figures, following the current
        // radio button.
        if (showFreeStock.isSelected())
        {
            stockModel.setValueAt(wholeCases, rowId, 3);
            stockModel.setValueAt(looseBottles, rowId, 4);
            stockModel.setValueAt(totalBottles, rowId, 5);
        }
        else if (showTotalStock.isSelected())
        {
            stockModel.setValueAt(wholeCasesTotal, rowId, 3);
            stockModel.setValueAt(looseBottlesTotal, rowId, 4);
            stockModel.setValueAt(totalBottlesTotal, rowId, 5);
        }

        save();
    }
    // -----------------------------------------------------------------
        public void previousRecord(StockDetails details, Integer rowIdParam) throws Exception
    // -----------------------------------------------------------------
    {
        // Steps one row up inside the current set. The caller must not pass 0, because row -1
        // would fail in keys.elementAt.
        int rowId = rowIdParam.intValue() - 1;

        // Clearing first leaves only the new row selected, and the selection listener updates
        // selectedRow to match.
        stockTable.clearSelection();
        stockTable.addRowSelectionInterval(rowId, rowId);

        long stockID = (Long)stockModel.getKeyValueAt(rowId, 0);
        boolean enablePrevious = true;

        // Previous is disabled on reaching row 0, and Next is always offered because the row just
        // left lies below.
        if (rowId == 0)
            enablePrevious = false;
        details.find(rowId, stockID, enablePrevious, true);
    }
    // -----------------------------------------------------------------
        public void nextRecord(StockDetails details, Integer rowIdParam) throws Exception
    // -----------------------------------------------------------------
    {
        // Steps one row down inside the current set. The caller must not pass the last loaded row,
        // because the next index would be out of range.
        int rowId = rowIdParam.intValue() + 1;

        stockTable.clearSelection();
        stockTable.addRowSelectionInterval(rowId, rowId);

        long stockID = (Long)stockModel.getKeyValueAt(rowId, 0);
        boolean enableNext = true;

        if (rowId == stockModel.getRowCount()-1)
            enableNext = false;
        // Previous is always true here, because the new row is at least 1.
        details.find(rowId, stockID, true, enableNext);
    }
    // -----------------------------------------------------------------
        public void keyPressed(KeyEvent ke)
    // -----------------------------------------------------------------
    {
    }
    // -----------------------------------------------------------------
        public void keyReleased(KeyEvent ke)
    // -----------------------------------------------------------------
    {
    }
    // -----------------------------------------------------------------
        public void keyTyped(KeyEvent ke)
    // -----------------------------------------------------------------
    {
        // Enter typed while this panel has a registered key listener starts the application's find
        // action.
        if (ke.getKeyChar() == '\n')
            Params.navigation.actionFind();
    }
   // -----------------------------------------------------------------
         public void init()
   // -----------------------------------------------------------------
    {
        // setSelected does not fire ActionEvents, so this does not trigger a second search through
        // the radio button listener. The default view is therefore free stock.
        showFreeStock.setSelected(true);
        try
        {
            // A default StockSearch, initialised without showing it to the user, supplies the
            // starting filter.
            StockSearch defaultSearch = new StockSearch(this, Params.frame);
            defaultSearch.init();

            // Any exception from building the default search or running it is discarded, leaving
            // the table as it was.
            whereClause = defaultSearch.getWhereClause();
            stockSearch();
        }
        catch (Exception e) {}
    }
    // -----------------------------------------------------------------
        public void clearFilter()
    // -----------------------------------------------------------------
    {
    }
   // -----------------------------------------------------------------
         public void clear()
   // -----------------------------------------------------------------
    {
         // Resets the filter to null, so the next stockSearch() without an argument lists every
         // stock row. The sort column and direction are kept.
         whereClause = null;
         stockModel.clear();
         setColumnSizes();
         setColumnCells();

         // The paging controls are hidden until a later search finds rows.
         navigateBack.setVisible(false);
         navigateForward.setVisible(false);
         navigateLabel.setVisible(false);
    }
    // -----------------------------------------------------------------
         public void find()
    // -----------------------------------------------------------------
    {
        // The search dialog is created once and reused by later calls.
        if (stockSearchDetails == null)
            stockSearchDetails = new StockSearchDetails(this);
        stockSearchDetails.show();
    }
    // -----------------------------------------------------------------
        public void stockSearch(String whereClause)
    // -----------------------------------------------------------------
    {
        // Stores the new filter and then reloads from the first record set. The current sort
        // column, sort direction and stock view are kept.
        this.whereClause = whereClause;
        stockSearch();
    }
    // -----------------------------------------------------------------
        public void stockSearch()
    // -----------------------------------------------------------------
    {
        // The header has a cursor of its own, so the frame, the panel and the header all get the
        // wait cursor during the query.
        Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        stockTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try
        {
            // A query error is reported, but the code below still runs against whatever rows the
            // model holds afterwards.
            stockModel.executeQuery();
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(Params.frame, e.getMessage(),
                "Error", JOptionPane.ERROR_MESSAGE);
        }

        // Needed because executeQuery ends in a full table refresh that rebuilds the columns.
        setColumnSizes();
        setColumnCells();

        // An empty result hides the paging controls and reports the outcome in the application's
        // status line.
        if (stockModel.getRowCount() < 1)
        {
            // Emptying the model fires another full refresh, so the widths and renderers are set
            // once more afterwards.
            stockModel.clear();
            stockModel.clear();
            setColumnSizes();
            setColumnCells();

            navigateBack.setVisible(false);
            navigateForward.setVisible(false);
            navigateLabel.setVisible(false);

            Params.navigation.setStatus("No matching entries found");
        }
        else
        {
            // The first row is selected and focused. Back starts disabled because this is the
            // first set, and Forward is enabled only if rows remain beyond it.
            stockTable.addRowSelectionInterval(0,0);
            stockTable.requestFocus();

            // show navigation buttons
            navigateBack.setVisible(true);
            navigateForward.setVisible(true);
            navigateLabel.setVisible(true);

            // disable back navigate button
            navigateBack.setEnabled(false);

            // enable forward navigate button if there are more records
            navigateForward.setEnabled(!stockModel.getEndOfRecords());
        }

        // Restores all three cursors that were set at the start, on both the found and not-found
        // paths.
        Params.frame.setCursor(Cursor.getDefaultCursor());
        setCursor(Cursor.getDefaultCursor());
        stockTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
    }
   // -----------------------------------------------------------------
         public void add()
   // -----------------------------------------------------------------
    {
    }
    // -----------------------------------------------------------------
        private void editCell(final int row, final int column)
    // -----------------------------------------------------------------
    {
        // invokeLater defers the work until after the current event finishes, so the selection,
        // editing and focus requests are not overridden by the event in progress.
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                stockTable.clearSelection();
                stockTable.addRowSelectionInterval(row, row);
                stockTable.editCellAt(row, column);
                stockTable.requestFocus();
                ((DefaultCellEditor)stockTable.getCellEditor(row, column)).getComponent().requestFocus();
            }
        });
    }
    // -----------------------------------------------------------------
         public void save() throws Exception
    // -----------------------------------------------------------------
    {
    }
    // -----------------------------------------------------------------
         public void delete() throws Exception
    // -----------------------------------------------------------------
    {
    }
    // -----------------------------------------------------------------
         public boolean modified()
    // -----------------------------------------------------------------
    {
         // Always reports no unsaved changes.
         return false;
    }
    // -----------------------------------------------------------------
        public void dialogClosed()
    // -----------------------------------------------------------------
    {
        // Returns keyboard focus to this panel when a dialog it opened has closed.
        requestFocus();
    }
    // -----------------------------------------------------------------
        public void refreshRows() throws Exception
    // -----------------------------------------------------------------
    {
    }
    // -----------------------------------------------------------------
    class StockModel extends AbstractTableModel
    // -----------------------------------------------------------------
    {
        /**
         * Both queries are rebuilt by executeQuery. The data query is run again in full each time
         * a record set is loaded.
         */
        String query, countQuery;
        /**
         * A single result set field is shared by getNumRecords, nextRecordSet, previousRecordSet,
         * loadRecordSet and checkDBRow. Each method that opens it closes it once its rows are
         * read.
         */
        ResultSet resultSet;

        /**
         * Header texts. Their order matches the cell order built in loadRecordSet and the column
         * indexes 0 to 5 used throughout the panel.
         */
        String[] columnNames = {"Product Code",
                                "Name",
                                "Warehouse",
                                "Whole Cases",
                                "Loose Bottles",
                                "Total Bottles"};

        /**
         * rows holds the visible cells and keys holds the matching stock IDs. The two vectors stay
         * the same length and in the same order, because every method that changes one changes the
         * other at the same index.
         */
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        Vector<Vector<Object>> keys = new Vector<Vector<Object>>();

        /**
         * Becomes true once the query is known to have no rows beyond the current set; the Forward
         * button and nextRecordSet test it.
         */
        boolean endOfRecords = false;

        /**
         * One-based position, in the full query result, of the first row shown.
         */
        int firstRecordSetRow = 1;
        /**
         * Position of the last row shown. Zero means no set has been loaded since the paging was
         * reset.
         */
        int lastRecordSetRow = 0;
        /**
         * Total matching rows from the count query; it appears in the navigation label.
         */
        int numRecords = 0;
        /**
         * Number of rows actually loaded into the current set, which can be fewer than the set
         * size on the last page.
         */
        int numCurrentSetRows = 0;
        /**
         * Set size taken from Params once, when the model is created.
         */
        int numRecordSetRows = Params.tableRecordSetSize;

        // -----------------------------------------------------------------
            public StockModel()
        // -----------------------------------------------------------------
        {
        }
        // -----------------------------------------------------------------
            public void executeQuery() throws Exception
        // -----------------------------------------------------------------
        {
            // The select list is read by position in loadRecordSet: ID, product code, product
            // name, warehouse name, three free quantities, then three frozen quantities. The left
            // joins keep stock rows whose product or warehouse is missing; those names come back
            // null.
            query = " select tblStock.ID," +
                    "\t     tblProduct.ProductCode," +
                    "\t     tblProduct.ProductName," +
                    "        tblWarehouse.Name," +
                    "        tblStock.WholeCases," +
                    "        tblStock.LooseBottles," +
                    "        tblStock.TotalBottles," +
                    "        tblStock.WholeCasesFrozen," +
                    "        tblStock.LooseBottlesFrozen," +
                    "        tblStock.TotalBottlesFrozen" +
                    " from   (tblStock left join tblProduct on" +
                    "     tblProduct.ID = tblStock.ProductID) left join tblWarehouse on" +
                    "     tblWarehouse.ID = tblStock.WarehouseID";

            // The count uses the same from clause and where clause as the data query, so the total
            // matches the rows that can be paged through.
            countQuery = " select count(*)" +
                    " from   (tblStock left join tblProduct on" +
                    "     tblProduct.ID = tblStock.ProductID) left join tblWarehouse on" +
                    "     tblWarehouse.ID = tblStock.WarehouseID";

            // The where clause is appended before any order by clause, because SQL requires that
            // order. The text must supply its own leading space and where keyword.
            if (whereClause != null)
            {
                query += whereClause;
                countQuery += whereClause;
            }

            // product code
            if (sortColumn == 0)
                query += " order by tblProduct.ProductCode " + sortDirection;

            // name
            if (sortColumn == 1)
                query += " order by tblProduct.ProductName " + sortDirection;

            // warehouse
            if (sortColumn == 2)
                query += " order by tblWarehouse.Name " + sortDirection;

            // get num records
            try
            {
                // A failed count is shown but loading continues; numRecords then keeps its
                // previous value.
                getNumRecords();
            }
            catch (Exception ex)
            {
                JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }

            // Resets the paging to the start, so nextRecordSet loads from row 1 without skipping
            // any rows.
            firstRecordSetRow = 1;
            lastRecordSetRow = 0;
            endOfRecords = false;

            try
            {
                // Loads the first set. Its exceptions reach stockSearch, which reports them.
                nextRecordSet();
            }
            catch (Exception e)
            {
                throw e;
            }
        }
        // -----------------------------------------------------------------
            public void getNumRecords() throws Exception
        // -----------------------------------------------------------------
        {
            try
            {
                // run the count query
                resultSet = DatabaseManager.executeQuery("db_statement", countQuery);

                // count(*) returns a single row, so numRecords is set whenever the query succeeds.
                if (resultSet.next())
                    numRecords = resultSet.getInt(1);

                // Closed before the data query reuses the shared field.
                resultSet.close();
            }
            catch(SQLException ex)
            {
                // The SQLException is turned into a plain Exception whose message includes the SQL
                // state and the vendor error code, and callers show that message in a dialog.
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
            }
        }
        // -----------------------------------------------------------------
            public void nextRecordSet() throws Exception
        // -----------------------------------------------------------------
        {
            // At the end of the records nothing is reloaded and the current rows stay.
            if (endOfRecords)
                return;

            // If the application declines to save pending modifications, paging is abandoned and
            // the current rows stay.
            if (!Params.navigation.saveModifications())
                return;

            // reset the row vector
            rows = new Vector<Vector<Object>>();
            // New vectors are created for both, so rows and keys start empty and stay paired.
            keys = new Vector<Vector<Object>>();

            // The whole query is run again for each set, and the cursor is then moved past the
            // rows already shown, so the cost of a later page grows with its position.
            try
            {
                // run the search query
                resultSet = DatabaseManager.executeQuery("db_statement", query);
            }
            catch(SQLException ex)
            {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
            }

            // move to the next record set
            if (lastRecordSetRow > 0)
            {
                // Skips every row up to lastRecordSetRow. For example, after a first set of 50
                // (last = 50) the loop calls next 50 times and leaves firstRecordSetRow at 51, the
                // position of the first new row.
                firstRecordSetRow = 1;
                while (firstRecordSetRow <= lastRecordSetRow)
                {
                    resultSet.next();
                    firstRecordSetRow++;
                }
            }

            try
            {
                // Loads up to one set size of rows from the current cursor position and advances
                // lastRecordSetRow.
                loadRecordSet();
            }
            catch (Exception e)
            {
                throw e;
            }
            // Reached only when loading succeeds; an exception from loadRecordSet skips this
            // close.
            resultSet.close();
        }
        // -----------------------------------------------------------------
            public void previousRecordSet() throws Exception
        // -----------------------------------------------------------------
        {
            // Already on the first set, so there is nothing to go back to.
            if (firstRecordSetRow == 1)
                return;

            // Same save check as nextRecordSet: declining it leaves the current page unchanged.
            if (!Params.navigation.saveModifications())
                return;

             // reset the row vector
            rows = new Vector<Vector<Object>>();
            // Both vectors are replaced so that the previous set is loaded into empty, paired
            // storage.
            keys = new Vector<Vector<Object>>();

            // As when paging forward, the full query is run again and rows are skipped by stepping
            // the cursor.
            try
            {
                // run the search query
                resultSet = DatabaseManager.executeQuery("db_statement", query);
            }
            catch(SQLException ex)
            {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
            }

            // move to the previous record set
            if (firstRecordSetRow > 1)
            {
                // Going back always leaves at least the set just left ahead, so more records
                // exist.
                endOfRecords = false;
                firstRecordSetRow = 1;
                // The target start is one set size before the current start. With sets of 50 and
                // rows 101 to 120 shown (last 120, current 20), the limit is 120 - (20 + 50) = 50:
                // the loop skips 50 rows and leaves firstRecordSetRow at 51.
                while (firstRecordSetRow <= (lastRecordSetRow - (numCurrentSetRows + numRecordSetRows)))
                {
                    resultSet.next();
                    firstRecordSetRow++;
                }
                // Moves lastRecordSetRow back by the same amount, so loadRecordSet counts up from
                // there. In the example it becomes 50, and loading rows 51 to 100 brings it to
                // 100.
                lastRecordSetRow = lastRecordSetRow - (numCurrentSetRows + numRecordSetRows);
            }

            try
            {
                loadRecordSet();
            }
            catch (Exception e)
            {
                throw e;
            }
            resultSet.close();
        }
        // -----------------------------------------------------------------
            private void loadRecordSet() throws Exception
        // -----------------------------------------------------------------
        {
            // Reads rows from the shared resultSet, whose cursor the caller has already placed.
            ResultSet resultSet2;
            String query2;

            // The number holders are created once and reused for every row. Their getText output
            // is what goes into the table cells.
            LightNumberField wholeCases = new LightNumberField();
            LightNumberField looseBottles = new LightNumberField();
            LightNumberField totalBottles = new LightNumberField();
    
            // Quantities on sales orders that are transmitted but not yet received, summed from
            // the second query.
            LightNumberField wholeCasesAllocated = new LightNumberField();
            LightNumberField looseBottlesAllocated = new LightNumberField();
            LightNumberField totalBottlesAllocated = new LightNumberField();
    
            // Frozen quantities come straight from columns 8 to 10 of the main query.
            LightNumberField wholeCasesFrozen = new LightNumberField();
            LightNumberField looseBottlesFrozen = new LightNumberField();
            LightNumberField totalBottlesFrozen = new LightNumberField();
            
            // Free plus allocated plus frozen; these are shown when Total stock is selected.
            LightNumberField wholeCasesTotal = new LightNumberField();
            LightNumberField looseBottlesTotal = new LightNumberField();
            LightNumberField totalBottlesTotal = new LightNumberField();
    
            // Counts only the rows of this set; lastRecordSetRow keeps counting from the position
            // where the skip loop left it.
            numCurrentSetRows = 0;

            // Reads at most one set size of rows.
            for (int row = 0; row < numRecordSetRows; row++)
            {
                // get the next record
                if (!resultSet.next())
                {
                    // the end has been reached
                    endOfRecords = true;
                    // Running out of rows marks the end, so Forward is disabled and nextRecordSet
                    // does nothing further.
                    break;
                }

                // Values are read by column position and must follow the select list order of the
                // main query.
                long    ID = resultSet.getLong(1);
                String productCode = resultSet.getString(2);
                String productName = resultSet.getString(3);
                String warehouse = resultSet.getString(4);
                wholeCases.setNumber(resultSet.getInt(5));
                looseBottles.setNumber(resultSet.getInt(6));
                totalBottles.setNumber(resultSet.getInt(7));
                wholeCasesFrozen.setNumber(resultSet.getInt(8));
                looseBottlesFrozen.setNumber(resultSet.getInt(9));
                totalBottlesFrozen.setNumber(resultSet.getInt(10));

                // Names are trimmed of padding. Nulls from the left joins are kept as null cells.
                if (productCode != null)
                    productCode = productCode.trim();
                if (productName != null)
                    productName = productName.trim();
                if (warehouse != null)
                    warehouse = warehouse.trim();

                // The allocated holders are reset for each row because they are reused. Without
                // the reset, a row with no open orders would show the previous row's allocation.
                wholeCasesAllocated.setNumber(0);
                looseBottlesAllocated.setNumber(0);
                totalBottlesAllocated.setNumber(0);

                // Sums cases and bottles ordered on sales order lines for this stock ID, where the
                // order has TransmitToLCB = 'T' and ReceivedByLCB = 'F', grouped by the product's
                // bottles per case.
                query2 = " select tblProduct.BottlesPerCase," +
                         "        SUM(tblSalesOrderItem.CasesOrdered)," +
                         "        SUM(tblSalesOrderItem.BottlesOrdered)" +
                         " from   tblSalesOrderItem," +
                         "        tblSalesOrder," +
                         "        tblStockItem," +
                         "        tblProduct" +
                         " where  tblSalesOrderItem.SalesOrderID = tblSalesOrder.ID and" +
                         "    tblStockItem.ID = tblSalesOrderItem.StockItemID and" +
                         "    tblProduct.ID = tblSalesOrderItem.ProductID and" +
                         "    tblStockItem.StockID = " + ID + " and" +
                         "    tblSalesOrder.TransmitToLCB = 'T' and" +
                         "    tblSalesOrder.ReceivedByLCB = 'F'" +
                         " group by tblProduct.BottlesPerCase";
                // Runs under a different statement name than the outer query, whose result set is
                // still being read row by row.
                resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);
                // Only the first group is read. If the lines span products with different bottles
                // per case, the later groups are not counted.
                if (resultSet2.next())
                {
                    int bottlesPerCase = resultSet2.getInt(1);
    
                    wholeCasesAllocated.setNumber(resultSet2.getInt(2));
                    looseBottlesAllocated.setNumber(resultSet2.getInt(3));
                    // Whole cases are converted to bottles and the loose bottles added. For
                    // example, 3 cases and 4 loose bottles at 12 bottles per case give 3 * 12 + 4
                    // = 40.
                    totalBottlesAllocated.setNumber((wholeCasesAllocated.getNumber()*bottlesPerCase) +
                        looseBottlesAllocated.getNumber());
                }
                // Closed on each pass of the loop, before the next row runs its own query.
                resultSet2.close();
                
                // Each total is free plus allocated plus frozen of the same unit. For example, 10
                // free cases, 3 allocated and 2 frozen give 15 whole cases in total.
                wholeCasesTotal.setNumber(wholeCases.getNumber()+
                    wholeCasesAllocated.getNumber()+wholeCasesFrozen.getNumber());
                looseBottlesTotal.setNumber(looseBottles.getNumber()+
                    looseBottlesAllocated.getNumber()+looseBottlesFrozen.getNumber());
                totalBottlesTotal.setNumber(totalBottles.getNumber()+
                    totalBottlesAllocated.getNumber()+totalBottlesFrozen.getNumber());

                Vector<Object> newRow = new Vector<Object>();
                newRow.addElement(productCode);
                newRow.addElement(productName);
                newRow.addElement(warehouse);
                // The three quantity cells take the free figures or the totals, depending on which
                // radio button is on while the set loads.
                if (showFreeStock.isSelected())
                {
                    newRow.addElement(wholeCases.getText());
                    newRow.addElement(looseBottles.getText());
                    newRow.addElement(totalBottles.getText());
                }
                else if (showTotalStock.isSelected())
                {
                    newRow.addElement(wholeCasesTotal.getText());
                    newRow.addElement(looseBottlesTotal.getText());
                    newRow.addElement(totalBottlesTotal.getText());
                }

                // The row and its key are appended together, which keeps the two vectors paired.
                rows.addElement(newRow);

                Vector<Object> newKey = new Vector<Object>();
                newKey.addElement(new Long(ID));
                keys.addElement(newKey);

                // Each loaded row advances both counters. Loading rows 51 to 100 leaves
                // numCurrentSetRows at 50 and lastRecordSetRow at 100.
                numCurrentSetRows++;
                lastRecordSetRow++;
            }
            // When the set fills up without reaching the end, one more next() checks whether
            // another row exists. The consumed row is not lost because every paging call runs the
            // query again. With exactly 100 rows and sets of 50, the second set marks the end
            // here.
            if (!endOfRecords && !resultSet.next())
                endOfRecords = true;
            // A null event is a full refresh, so JTable rebuilds its columns. Any exception thrown
            // by a listener is ignored.
            try{fireTableChanged(null);}catch(Exception e){}

            // Example text: "Records 51 to 100 [of 120]". The bracketed figure is numRecords, the
            // total from the count query, not the set size.
            navigateLabel.setText("Records " + getFirstRecordSetRow() +
                " to " + getLastRecordSetRow() +" [of " + getNumRecordSetRows() + "]");
        
         }
        // -----------------------------------------------------------------
            public void clear()
        // -----------------------------------------------------------------
        {
            // Empties both vectors together. The paging counters are left as they are, and the
            // next executeQuery resets them.
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            try{fireTableChanged(null);}catch(Exception e){}
        }
        // -----------------------------------------------------------------
            public void addRow(int rowId)
        // -----------------------------------------------------------------
        {
            // add a row
            Vector<Object> newRow = new Vector<Object>();
            // Six nulls, one for each column in columnNames, so later setValueAt calls on columns
            // 0 to 5 are in range.
            newRow.addElement(null);
            newRow.addElement(null);
            newRow.addElement(null);
            newRow.addElement(null);
            newRow.addElement(null);
            newRow.addElement(null);
            // rowId must be between 0 and the current row count; Vector.insertElementAt throws
            // outside that range.
            rows.insertElementAt(newRow, rowId);

            // add a key row
            Vector<Object> newKey = new Vector<Object>();
            // One null key is inserted at the same index, which keeps keys aligned with rows until
            // stockAdded sets the ID.
            newKey.addElement(null);
            keys.insertElementAt(newKey, rowId);

            // A full refresh, so the caller must reapply column widths and renderers.
            try{fireTableChanged(null);}catch(Exception e){}
        }
        // -----------------------------------------------------------------
            public void deleteRow(int rowId) throws Exception
        // -----------------------------------------------------------------
        {
        }
        // -----------------------------------------------------------------
            private boolean checkDBRow(int rowId) throws Exception
        // -----------------------------------------------------------------
        {
            // Returns true only when the row has a key and that ID still exists in tblStock. A row
            // added but not yet given an ID returns false.
            boolean DBrecord = false;

            if (getKeyValueAt(rowId, 0) != null)
            {
                long stockID = (Long)getKeyValueAt(rowId, 0);
                try
                {
                    // The stock ID is a long taken from the key vector, so it goes into the SQL
                    // text as a number.
                    String query = " select 0 from   tblStock where  ID = " + stockID;

                    resultSet = DatabaseManager.executeQuery("db_statement", query);

                    // Any returned row means the record exists; the selected value itself is not
                    // read.
                    if (resultSet.next())
                        DBrecord = true;
                    resultSet.close();
                }
                catch(SQLException ex)
                {
                    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
                }
            }
            return DBrecord;
        }
        // -----------------------------------------------------------------
            public int getFirstRecordSetRow()
        // -----------------------------------------------------------------
        {
            return firstRecordSetRow;
        }
        // -----------------------------------------------------------------
            public int getLastRecordSetRow()
        // -----------------------------------------------------------------
        {
            return lastRecordSetRow;
        }
        // -----------------------------------------------------------------
            public int getNumCurrentSetRows()
        // -----------------------------------------------------------------
        {
            return numCurrentSetRows;
        }
        // -----------------------------------------------------------------
            public int getNumRecordSetRows()
        // -----------------------------------------------------------------
        {
            // Returns the total matching record count, not the set size held in numRecordSetRows.
            return numRecords;
        }
        // -----------------------------------------------------------------
            public boolean getEndOfRecords()
        // -----------------------------------------------------------------
        {
            // Read by the panel to enable or disable the Forward button after each load.
            return endOfRecords;
        }
        // -----------------------------------------------------------------
            public int getColumnCount()
        // -----------------------------------------------------------------
        {
            return columnNames.length;
        }
        // -----------------------------------------------------------------
            public int getRowCount()
        // -----------------------------------------------------------------
        {
            // Counts only the rows of the current set, not the whole query result.
            return rows.size();
        }
        // -----------------------------------------------------------------
            public String getColumnName(int column)
        // -----------------------------------------------------------------
        {
            // Returns an empty string instead of null for a missing header text.
            if (columnNames[column] != null)
                return columnNames[column];
            else
                    return "";
        }
        // -----------------------------------------------------------------
            public Class getColumnClass(int column)
        // -----------------------------------------------------------------
        {
            // Product Code
            if (column == 0)
                return String.class;

            // Name
            if (column == 1)
                return String.class;

            // Warehouse
            if (column == 2)
                return String.class;

            // Whole Cases
            if (column == 3)
                return String.class;

            // Loose Bottles
            if (column == 4)
                return String.class;

            // Total Bottles
            if (column == 5)
                return String.class;

                // Every column holds preformatted text, so each of the six indexes returns String.
                // Object is returned only for an index outside them.
                return Object.class;
        }
        // -----------------------------------------------------------------
            public boolean isCellEditable(int row, int column)
        // -----------------------------------------------------------------
        {
            // No cell can be edited from the table; values change only through setValueAt calls
            // from this panel.
            return false;
        }
        // -----------------------------------------------------------------
            public Object getKeyValueAt(int aRow, int aColumn)
        // -----------------------------------------------------------------
        {
            // Vector.elementAt throws ArrayIndexOutOfBoundsException for a row outside the loaded
            // set.
            Vector<Object> key = keys.elementAt(aRow);
            return key.elementAt(aColumn);
        }
        // -----------------------------------------------------------------
            public Object getValueAt(int aRow, int aColumn)
        // -----------------------------------------------------------------
        {
            // Cells are looked up by model indexes; moving columns in the view does not change
            // them.
            Vector<Object> row = rows.elementAt(aRow);
            return row.elementAt(aColumn);
        }
        // -----------------------------------------------------------------
            public void setKeyValueAt(Object value, int row, int column)
        // -----------------------------------------------------------------
        {
            // No event is fired because keys are not shown in the table.
            Vector<Object> keyRow = keys.elementAt(row);
            keyRow.setElementAt(value, column);
        }
        // -----------------------------------------------------------------
            public void setValueAt(Object value, int row, int column)
        // -----------------------------------------------------------------
        {
            Vector<Object> dataRow = rows.elementAt(row);
            dataRow.setElementAt(value, column);
            // A single-cell update repaints just that cell and, unlike fireTableChanged(null),
            // does not rebuild the columns.
            fireTableCellUpdated(row, column);
        }
    }
}
