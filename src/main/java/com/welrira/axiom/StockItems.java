/*
 * Shows, pages, sorts and saves the stock items that belong to one stock record, in a Swing table
 * backed by SQL queries on tblStockItem joined to its purchase order tables. The outer panel holds
 * the table, two filter checkboxes, a history button and back/forward navigation. The inner table
 * model builds a select query and a count query from the stock ID, the checkbox states and the
 * sort column, then loads one page at a time into vectors of display strings, with a parallel
 * vector of row IDs. Edits to notes and the frozen flag are recorded by row index and written back
 * by save, and a frozen change calls updateFrozenStock on the parent object by reflection. Callers
 * set the stock ID through find or save, and the total getters sum only the rows of the page
 * currently loaded, split by the frozen flag.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightNumberField;
import com.welrira.utils.CheckBoxCellEditor;
import com.welrira.utils.CheckBoxRenderer;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.MultiLineCellEditor;
import com.welrira.utils.MultiLineCellRenderer;
import com.welrira.utils.MyDefaultCellRenderer;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 *
 *        Component containing Stock Items for a Stock record.
 *        save             - save the transaction
*/

//------------------------------------------------------------------------------

class StockItems extends JPanel {

    /**
     * The object on which updateFrozenStock is looked up by reflection, also passed to both
     * history panels; it must expose a public no-argument updateFrozenStock method, or ticking a
     * frozen cell reports an error.
     */
    private Object                      parent;         // the parent "this" handle
    /**
     * Owner for the error dialogs, the notes editor and the history dialog; the history dialog is
     * centred on this frame's bounds.
     */
    private JFrame                      parentFrame;    // the parent frame
    /**
     * Concatenated into the select and count queries, so it decides which tblStockItem rows the
     * model loads; clear sets it back to zero.
     */
    private long                        stockID;        // current Stock ID (if the transaction exists)

    /**
     * The model holds only the current page of rows; the table reads from it and writes notes and
     * frozen edits back through setValueAt.
     */
    private StockItemsModel             stockItemsModel     = new StockItemsModel();    // SQL model
    private JTable                      stockItemsTable     = new JTable(stockItemsModel);
    private JScrollPane                 stockItemsTableScrollPane
                                                            = new JScrollPane(stockItemsTable);

    /**
     * Created in setupNavigationPanel, which the constructor runs before anything can call find,
     * because find and clear change their visibility.
     */
    private JButton                     navigateBack;       // navigation buttons
    private JButton                     navigateForward;
    private JLabel                      navigateLabel       = new JLabel();

    /**
     * Model column index of the sort key, starting at column 0 (rotation number) descending;
     * executeQuery turns it into an order by clause.
     */
    private int                         sortColumn          = 0;                        // sort column
    /**
     * Appended as is after the order by column, so it must hold either "asc" or "desc".
     */
    private String                      sortDirection       = "desc";                   // sort direction

    /**
     * Lowest selected row index, kept by the selection listener; it is -1 when the selection is
     * empty, which showHistory checks before reading the model.
     */
    private int                         selectedRow         = 0;                        // currently selected row

    private KeyEvent                    lastKeyEvent;                                   // last key event

    /**
     * While unticked, both queries keep only rows with TotalBottles above zero; toggling it
     * re-runs the search from the first page.
     */
    private JCheckBox                   showFinishedItems   = new JCheckBox(" Show finished rotations", false);
    /**
     * While unticked, both queries keep only rows whose Frozen column is null or 'F'.
     */
    private JCheckBox                   showFrozenItems     = new JCheckBox(" Show frozen rotations", false);
    private JButton                     showHistory         = new JButton("History");

    /**
     * Both history panels are built once and reused by every history dialog, which refreshes them
     * with find before showing.
     */
    private StockItemHistory            stockItemHistory;
    private StockItemTransferHistory    stockItemTransferHistory;



    /**
     *        StockItems constructor
     */

    StockItems(Object parent, JFrame parentFrame) {

        this.parent         = parent;
        this.parentFrame    = parentFrame;

        // Built before the table and panels, so showHistory can add these same instances to each
        // new dialog it creates.
        stockItemHistory         = new StockItemHistory(this.parent, this.parentFrame);
        stockItemTransferHistory = new StockItemTransferHistory(this.parent, this.parentFrame);

        // table
        resultsTable();

        // navigation panel
        JPanel navigationPanel = setupNavigationPanel();

        // stock item components
        setLayout(new BorderLayout(0, 5));
        // setupNavigationPanel has already run on the line above, so the navigation buttons exist
        // before any checkbox listener made in setupControlPanel can call find and touch them.
        add(setupControlPanel(), BorderLayout.NORTH);
        add(stockItemsTableScrollPane, BorderLayout.CENTER);
        add(navigationPanel, BorderLayout.SOUTH);
        setBorder(new EmptyBorder(5, 5, 5, 5));

    }



    private JPanel setupControlPanel() {

        showFinishedItems.setMnemonic(KeyEvent.VK_F);
        // A toggle re-runs the full query with the new filter. The wait cursor is set on the
        // checkbox itself while the database call runs on the event thread.
        showFinishedItems.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                showFinishedItems.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                find();
                showFinishedItems.setCursor(Cursor.getDefaultCursor());
            }
        });

        showFrozenItems.setMnemonic(KeyEvent.VK_Z);
        showFrozenItems.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                showFrozenItems.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                find();
                showFrozenItems.setCursor(Cursor.getDefaultCursor());
            }
        });

        showHistory.setFont(showHistory.getFont().deriveFont(11f));
        showHistory.setPreferredSize(new Dimension(70, 20));
        showHistory.setMnemonic(KeyEvent.VK_H);
        showHistory.setToolTipText("Show the rotation history");
        // Opens a history dialog for whichever row selectedRow points at; with no selection the
        // call returns without showing anything.
        showHistory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                showHistory();
            }
        });

        // control panel
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        controlPanel.add(showFinishedItems);
        controlPanel.add(new JLabel("     "));
        controlPanel.add(showFrozenItems);
        controlPanel.add(new JLabel("     "));
        controlPanel.add(showHistory);

        return controlPanel;

    }



    private void resultsTable() {

        // setColumnSizes and setColumnCells rely on the model's ten columns already being present
        // in the column model, which the JTable built from the model in its constructor.
        stockItemsTable.setPreferredScrollableViewportSize(new Dimension(1020, 250));
        setColumnSizes();
        setColumnCells();
        stockItemsTable.setShowHorizontalLines(false);
        // The doubled row height gives the notes column room to show two lines of text.
        stockItemsTable.setRowHeight(stockItemsTable.getRowHeight() * 2);

        JTableHeader th = stockItemsTable.getTableHeader();
        // add listener to column headers to sort by the clicked column
        th.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {

                TableColumnModel columnModel = stockItemsTable.getColumnModel();

                // getColumnIndexAtX gives -1 for a click to the right of the last column, and the
                // conversion keeps -1, which the test below rejects.
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = stockItemsTable.convertColumnIndexToModel(viewColumn);

                // Clicking the current sort column flips its direction, and clicking another
                // column switches to it ascending. Starting from column 0 descending, a click on
                // column 0 gives ascending, a click on column 4 then gives column 4 ascending, and
                // a second click on column 4 gives descending.
                if (e.getClickCount() == 1 && column != -1) {
                    if (column == sortColumn) {
                        if (sortDirection.equals("asc"))
                            sortDirection = "desc";
                        else
                            sortDirection = "asc";
                    } else
                        sortDirection = "asc";

                    sortColumn = column;

                    find();

                }
            }
        });

        stockItemsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {

                // The minimum index is taken because the table uses the default selection model,
                // which can allow several rows; showHistory works on the first of them.
                selectedRow = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();

            }
        });

    }



    private JPanel setupNavigationPanel() {

        navigateBack = new JButton(Images.backIcon);
        navigateForward = new JButton(Images.forwardIcon);
        navigateBack.setToolTipText("Previous group of records");
        navigateForward.setToolTipText("Next group of records");
        navigateBack.setPreferredSize(new Dimension(22, 22));
        navigateForward.setPreferredSize(new Dimension(22, 22));
        // Both buttons start disabled; find enables forward only when rows exist beyond the first
        // page, and back stays off on the first page.
        navigateBack.setEnabled(false);
        navigateForward.setEnabled(false);

        navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
        navigateLabel.setForeground(Color.black);

        navigateBack.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {

                try {
                    // navigate back through the stock items RecordSet
                    navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // previousRecordSet returns without change when the first displayed row is
                    // already 1; otherwise it reloads the earlier page into the model.
                    stockItemsModel.previousRecordSet();
                    navigateBack.setCursor(Cursor.getDefaultCursor());

                    // set column widths and cell types
                    setColumnSizes();
                    setColumnCells();

                    // highlight first row
                    stockItemsTable.addRowSelectionInterval(0, 0);

                    // Back is enabled unless the page starts at row 1, and forward unless the
                    // model saw no row beyond this page.
                    if (stockItemsModel.getFirstRecordSetRow() == 1)
                        navigateBack.setEnabled(false);
                    else
                        navigateBack.setEnabled(true);

                    if (stockItemsModel.getEndOfRecords())
                        navigateForward.setEnabled(false);
                    else
                        navigateForward.setEnabled(true);

                } catch (Exception e) {
                    // The cursor is reset here as well because an exception skips the reset that
                    // follows the model call.
                    navigateBack.setCursor(Cursor.getDefaultCursor());
                    JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error",  JOptionPane.ERROR_MESSAGE);
                }

            }
        });

        navigateForward.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {

                try {
                    // navigate forward through the stockItemsModel RecordSet
                    navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // nextRecordSet does nothing once endOfRecords is set; otherwise it re-runs
                    // the query, skips the rows already shown and loads the next page.
                    stockItemsModel.nextRecordSet();
                    navigateForward.setCursor(Cursor.getDefaultCursor());

                    // set column widths and cell types
                    setColumnSizes();
                    setColumnCells();


                    // highlight first row
                    stockItemsTable.addRowSelectionInterval(0, 0);

                    if (stockItemsModel.getFirstRecordSetRow() == 1)
                        navigateBack.setEnabled(false);
                    else
                        navigateBack.setEnabled(true);

                    if (stockItemsModel.getEndOfRecords())
                        navigateForward.setEnabled(false);
                    else
                        navigateForward.setEnabled(true);

                } catch (Exception e) {
                    // As in the back handler, the cursor is restored on the error path, and the
                    // message comes from the wrapped SQL details built by the model.
                    navigateForward.setCursor(Cursor.getDefaultCursor());
                    JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error",  JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // navigation panel
        JPanel navLabelPanel = new JPanel();
        navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        navLabelPanel.add(navigateLabel);

        JPanel navButtonPanel = new JPanel();
        navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        navButtonPanel.add(navigateBack);
        navButtonPanel.add(navigateForward);

        JPanel navPanel = new JPanel();
        // Two equal grid cells put the record range label on the left and the arrow buttons on the
        // right.
        navPanel.setLayout(new GridLayout(0, 2, 0, 0));
        navPanel.add(navLabelPanel);
        navPanel.add(navButtonPanel);

        return navPanel;
        
    }



    /**
     * Preferred widths by view index 0 to 9, matching the model's ten columns, with the notes
     * column widest at 300. Every caller runs it after a load, because the table rebuilds its
     * columns on a structure change.
     */
    private void setColumnSizes() {

        TableColumn column = null;
        column = stockItemsTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(110);
        column = stockItemsTable.getColumnModel().getColumn(1);
        column.setPreferredWidth(90);
        column = stockItemsTable.getColumnModel().getColumn(2);
        column.setPreferredWidth(80);
        column = stockItemsTable.getColumnModel().getColumn(3);
        column.setPreferredWidth(80);
        column = stockItemsTable.getColumnModel().getColumn(4);
        column.setPreferredWidth(80);
        column = stockItemsTable.getColumnModel().getColumn(5);
        column.setPreferredWidth(80);
        column = stockItemsTable.getColumnModel().getColumn(6);
        column.setPreferredWidth(80);
        column = stockItemsTable.getColumnModel().getColumn(7);
        column.setPreferredWidth(80);
        column = stockItemsTable.getColumnModel().getColumn(8);
        column.setPreferredWidth(300);
        column = stockItemsTable.getColumnModel().getColumn(9);
        column.setPreferredWidth(50);

    }



    private void setColumnCells() {

        // The header renderer is shared by all columns, so this tooltip and centring apply to
        // every header cell.
        TableCellRenderer headerRenderer = stockItemsTable.getTableHeader().getDefaultRenderer();
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer) headerRenderer).setToolTipText("Stock Items");
            ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        }

        // column 0 - Rotation Number
        MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Rotation number");
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        stockItemsTable.getColumnModel().getColumn(0).setCellRenderer(renderer);

        // column 1 - Purchase Order Number
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Purchase order number");
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        stockItemsTable.getColumnModel().getColumn(1).setCellRenderer(renderer);

        // column 2 - Whole Cases
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Whole cases in stock");
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
        stockItemsTable.getColumnModel().getColumn(2).setCellRenderer(renderer);

        // column 3 - Loose Bottles
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Loose bottles in stock");
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
        stockItemsTable.getColumnModel().getColumn(3).setCellRenderer(renderer);

        // column 4 - Total Bottles
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Total bottles in stock");
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
        stockItemsTable.getColumnModel().getColumn(4).setCellRenderer(renderer);

        // column 5 - RH&D Cost
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("RH&D cost");
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
        stockItemsTable.getColumnModel().getColumn(5).setCellRenderer(renderer);

        // column 6 - Storage Cost
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Storage cost");
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
        stockItemsTable.getColumnModel().getColumn(6).setCellRenderer(renderer);

        // column 7 - Best Before Date
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Best before date");
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        stockItemsTable.getColumnModel().getColumn(7).setCellRenderer(renderer);

        // column 8 - Notes
        MultiLineCellRenderer multiLineRenderer = new MultiLineCellRenderer(false, false);
        multiLineRenderer.setToolTipText("Notes");
        stockItemsTable.getColumnModel().getColumn(8).setCellRenderer(multiLineRenderer);

        MultiLineCellEditor multiLineEditor = new MultiLineCellEditor(parentFrame, "Notes", true, true);
        stockItemsTable.getColumnModel().getColumn(8).setCellEditor(multiLineEditor);

        // column 9 - Frozen
        CheckBoxRenderer checkBoxRenderer = new CheckBoxRenderer();
        checkBoxRenderer.setToolTipText("Frozen");
        stockItemsTable.getColumnModel().getColumn(9).setCellRenderer(checkBoxRenderer);

        JCheckBox frozen = new JCheckBox();
        frozen.setHorizontalAlignment(SwingConstants.CENTER);
        CheckBoxCellEditor checkBoxEditor = new CheckBoxCellEditor(frozen);
        checkBoxEditor.setClickCountToStart(Params.editTableCellClickCount);
        stockItemsTable.getColumnModel().getColumn(9).setCellEditor(checkBoxEditor);

    }



    private void scrollRowToVisible(int row) {

        JViewport viewport = stockItemsTableScrollPane.getViewport();
        Rectangle rect     = stockItemsTable.getCellRect(row, 0, true);

        viewport.setViewPosition(rect.getLocation());

        // redraw the frame
        Params.frame.repaint();

    }



    /**
     * Called from setValueAt when a count fails to parse. The work is queued with invokeLater, so
     * it runs later from the event queue rather than inside the table's own stop-editing call.
     */
    private void editCell(final int row, final int column) {

        // reselect the row and start editing the cell on the event queue

        EventQueue.invokeLater(new Runnable() {
            public void run() {

                // Clearing first and then adding the single interval leaves only the rejected row
                // selected.
                stockItemsTable.clearSelection();
                stockItemsTable.addRowSelectionInterval(row, row);

                stockItemsTable.editCellAt(row, column);
                stockItemsTable.requestFocus();
                ((DefaultCellEditor) stockItemsTable.getCellEditor(row, column))
                                .getComponent()
                                .requestFocus();

            }
        });

    }



    /**
     * Builds a new dialog on each call, with a cases landed figure, tabs for sales order and
     * warehouse transfer history, and an Ok button that disposes it.
     */
    private void showHistory() {

        // nothing to show without a selected row
        if (selectedRow < 0 || selectedRow >= stockItemsModel.getRowCount())
            return;

        // Key column 0 holds the tblStockItem ID as a Long, and model column 0 holds the trimmed
        // rotation number used in the title.
        long stockItemID = (Long) stockItemsModel.getKeyValueAt(selectedRow, 0);

        String  rotationNumber  = (String) stockItemsModel.getValueAt(selectedRow, 0);

        final EscapeDialog dialog = new EscapeDialog(parentFrame, "Stock Item History - Rotation Number: " + rotationNumber, false);

        AmountField totalCasesLanded = new AmountField(6);
        totalCasesLanded.setEditable(false);
        
        // Reads the bottles landed and the product's bottles per case through the purchase order
        // item. The left joins keep the stock item row even when no purchase order item or product
        // matches.
        String query
                = " select tblStockItem.TotalBottlesLanded,        "
                + "tblProduct.BottlesPerCase from   (tblStockItem left join tblPurchaseOrderItem on     "
                + "tblStockItem.PurchaseOrderID = tblPurchaseOrderItem.PurchaseOrderID and    "
                + "tblStockItem.PurchaseOrderItemID = tblPurchaseOrderItem.ItemID) left join tblProduct on     "
                + "tblProduct.ID = tblPurchaseOrderItem.ProductID where tblStockItem.ID = " + stockItemID;

        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            
            if (resultSet.next()) {
                int totalBottlesLanded = resultSet.getInt(1);
                // getInt returns 0 for a SQL null, so a stock item without a matching product
                // arrives here with bottlesPerCase 0 and is caught by the guard below.
                int bottlesPerCase     = resultSet.getInt(2);
                // Cases are computed as floats, so partial cases show. For example, 150 bottles
                // landed at 12 per case gives 12.5.
                // Stock not landed from a purchase order (a transfer or re-landing) has no case size here.
                if (bottlesPerCase != 0) {
                    totalCasesLanded.setAmount((float) totalBottlesLanded / (float) bottlesPerCase);
                }
            }

            // Any exception in this block is ignored, which leaves the cases field empty while the
            // dialog still opens.
            resultSet.close();

        } catch (Exception e) {
        }

        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
            }
            @Override
            public void windowClosing(WindowEvent e) {
            }
            @Override
            public void windowClosed(WindowEvent e) {
            }
        });

        //---------------------
        // create the buttons
        //---------------------

        JButton okay = new JButton("Ok");
        okay.setPreferredSize(new Dimension(75, 25));
        okay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                dialog.dispose();
            }
        });

        // --------
        // controls
        // --------
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttonPanel.add(okay);

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BorderLayout(5, 10));
        controlPanel.add(buttonPanel, BorderLayout.NORTH);
        controlPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        // --------------------
        // total cases landed
        // --------------------
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        topPanel.add(new JLabel("Cases landed:"));
        topPanel.add(totalCasesLanded);
                
        // ------------------------------------------------------
        // stock item history and stock item transfer history tabs
        // ------------------------------------------------------
        JTabbedPane historyPane = new JTabbedPane();
        // Adding the shared panels to this new tabbed pane moves them out of any earlier dialog's
        // pane, because a Swing component has only one parent.
        historyPane.add("Sales Orders", stockItemHistory);
        historyPane.add("Warehouse Transfers", stockItemTransferHistory);

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout(0, 10));
        panel.add(topPanel, BorderLayout.NORTH);
        panel.add(historyPane, BorderLayout.CENTER);
        panel.add(controlPanel, BorderLayout.EAST);
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // display the history
        stockItemHistory.find(stockItemID);
        stockItemTransferHistory.find(stockItemID);

        dialog.getContentPane().add(panel, BorderLayout.CENTER);

        dialog.pack();

        // centre on the parent frame
        Point point = parentFrame.getLocation();
        int frameHeight = parentFrame.getHeight();
        int frameWidth  = parentFrame.getWidth();
        int dialogHeight  = dialog.getHeight();
        int dialogWidth = dialog.getWidth();

        int translateX = (frameWidth / 2) - (dialogWidth / 2);
        int translateY = (frameHeight / 2) - (dialogHeight / 2);

        point.translate(translateX, translateY);
        dialog.setLocation(point);

        // show the dialog
        dialog.setVisible(true);

    }



    // calls updateFrozenStock in the parent by reflection so that
    // the frozen stock totals are refreshed

    private void updateFrozenStock() throws Exception {

        // getMethod with null parameter types looks up a public method with no arguments, and
        // invoke passes no arguments. A parent without one raises NoSuchMethodException, which is
        // rethrown.
        try {

            Class[] parameterTypes = null;
            Object[] arguments = null;

            Method updateFrozenStockMethod = parent.getClass().getMethod("updateFrozenStock", parameterTypes);
            // invoke updateFrozenStock within parent
            updateFrozenStockMethod.invoke(parent, arguments);

        } catch (NoSuchMethodException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw e;
        } catch (InvocationTargetException e) {
            // The target's own exception is unwrapped from InvocationTargetException, so
            // setValueAt shows the parent's message rather than the reflection wrapper's.
            throw (Exception) e.getCause();
        }

    }



    public void init() {
    }



    /**
     * Resets to the empty state without touching the database: stockID becomes 0, the model drops
     * its rows and pending edits, and navigation is hidden.
     */
    public void clear() {

        stockID = 0;

        // clear the model
        stockItemsModel.clear();
        setColumnSizes();
        setColumnCells();

        // turn off navigation
        navigateBack.setVisible(false);
        navigateForward.setVisible(false);
        navigateLabel.setVisible(false);

    }



    /**
     * Stores the stock ID used by the model's queries, then reloads from the first page with the
     * current filters and sort.
     */
    public void find(long stockID) {

        this.stockID = stockID;

        find();

    }



    private void find() {

        try {
            // A failed query is reported here, and the method carries on with whatever rows the
            // model then holds.
            stockItemsModel.executeQuery();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        // set column widths and cell types
        setColumnSizes();
        setColumnCells();

        // An empty result hides navigation. Otherwise the first row is selected, which also sets
        // selectedRow for showHistory, and the buttons are shown.
        if (stockItemsModel.getRowCount() < 1) {
            
            // no results found - clear the grid

            // clear the model
            stockItemsModel.clear();
            stockItemsModel.clear();
            setColumnSizes();
            setColumnCells();

            // turn off navigation
            navigateBack.setVisible(false);
            navigateForward.setVisible(false);
            navigateLabel.setVisible(false);

        } else {

            // highlight first row
            stockItemsTable.addRowSelectionInterval(0, 0);

            // turn on navigation
            navigateBack.setVisible(true);
            navigateForward.setVisible(true);
            navigateLabel.setVisible(true);
            // Back is disabled because a fresh query always starts at the first page; forward
            // follows the model's look-ahead check.
            navigateBack.setEnabled(false);

            navigateForward.setEnabled(!stockItemsModel.getEndOfRecords());

        }

    }



    public void add() {
    }



    /**
     * Stores the stock ID, then writes the modified rows; the model's exception reaches the caller
     * unchanged.
     */
    public void save(long stockID) throws Exception {

        this.stockID = stockID;
        save();

    }
    
    
    
    private void save() throws Exception {

        // Stopping the active editor pushes an edit in progress through setValueAt, so it is in
        // modifiedRows before the model writes.
        if (stockItemsTable.isEditing()) {
            ((DefaultCellEditor) stockItemsTable.getCellEditor()).stopCellEditing();
        }

        // save the stock items model
        try {
            // If the model throws, the exception leaves before the column setup below runs.
            stockItemsModel.save();
        } catch (Exception e) {
            throw e;
        }

        // set column widths and cell types
        setColumnSizes();
        setColumnCells();

    }



    public void delete() throws Exception {
    }



    public boolean modified() {
        
        // True while any row index is waiting in the model's modified list, which only a
        // successful save, a page load or clear empties.
        return stockItemsModel.modified();
        
    }



    public int getRowCount() {
        return stockItemsModel.getRowCount();
    }



    /**
     * The sums cover only the rows of the loaded page and skip rows whose frozen flag is ticked.
     */
    public int getWholeCases() {
        return stockItemsModel.getWholeCases();
    }

    

    public int getLooseBottles() {
        return stockItemsModel.getLooseBottles();
    }

    

    public int getTotalBottles() {
        return stockItemsModel.getTotalBottles();
    }



    /**
     * These sums are the frozen counterparts: rows of the loaded page whose frozen flag is ticked.
     */
    public int getWholeCasesFrozen() {
        return stockItemsModel.getWholeCasesFrozen();
    }



    public int getLooseBottlesFrozen() {
        return stockItemsModel.getLooseBottlesFrozen();
    }



    public int getTotalBottlesFrozen() {
        return stockItemsModel.getTotalBottlesFrozen();
    }



    // StockItemsModel class
    class StockItemsModel extends AbstractTableModel {

        /**
         * Both strings are built by executeQuery. nextRecordSet and previousRecordSet re-run query
         * from the start for every page and skip rows to reach the wanted position.
         */
        String                  query;                      // SQL statements
        String                  countQuery;

        /**
         * Shared by every query method in the model, including getNumRecords and checkDBRow, each
         * of which reassigns it and closes it on its normal path.
         */
        ResultSet               resultSet;                  // database result set

        /**
         * HTML labels that give small, centred header text; their order is the column order used
         * by the row vectors, getColumnClass and the sort mapping.
         */
        String []               columnNames = {"<html><div align=center><small>Rotation Number</small></div></html>",
                                                "<html><div align=center><small>Purchase Order</small></div></html>",
                                                "<html><div align=center><small>Whole Cases</small></div></html>",
                                                "<html><div align=center><small>Loose Bottles</small></div></html>",
                                                "<html><div align=center><small>Total Bottles</small></div></html>",
                                                "<html><div align=center><small>RH&D</small></div></html>",
                                                "<html><div align=center><small>Rent</small></div></html>",
                                                "<html><div align=center><small>Best Before</small></div></html>",
                                                "<html><div align=center><small>Notes</small></div></html>",
                                                "<html><div align=center><small>Frozen</small></div></html>"};   // column names

        /**
         * One vector per loaded row, holding display strings for columns 0 to 8 and a Boolean at
         * 9; it holds only the current page.
         */
        Vector<Vector<Object>>  rows                = new Vector<Vector<Object>>();         // table data
        /**
         * Parallel to rows by index, with element 0 holding the tblStockItem ID as a Long, which
         * save and showHistory use to address the database row.
         */
        Vector<Vector<Object>>  keys                = new Vector<Vector<Object>>();         // table keys
        /**
         * Row indices into rows, kept free of duplicates by setValueAt. It is replaced on each
         * page load, on clear and after a successful save, so pending edits are dropped when
         * paging or re-querying.
         */
        Vector<Integer>         modifiedRows        = new Vector<Integer>();                // modified rows within rows

        /**
         * Set once the page ends short or the look-ahead read finds nothing; it stops
         * nextRecordSet and disables the forward button.
         */
        boolean                 endOfRecords        = false;                                // end of RecordSet reached (no more records to show)

        /**
         * 1-based position in the full result of the first displayed row, and of the last;
         * lastRecordSetRow is 0 before the first page loads.
         */
        int                     firstRecordSetRow   = 1;                                    // 1st row being displayed
        int                     lastRecordSetRow    = 0;                                    // last row being displayed
        /**
         * Total from the count query, shown after "of" in the navigation label.
         */
        int                     numRecords          = 0;                                    // total number of records
        /**
         * Rows in the page now shown; previousRecordSet subtracts it to work out where the earlier
         * page starts.
         */
        int                     numCurrentSetRows   = 0;                                    // current number of set rows
        /**
         * Page size, read from Params once, when the model is constructed.
         */
        int                     numRecordSetRows    = Params.tableRecordSetSize;            // records to get at a time



        /*  StockItemsModel constructor */

        public StockItemsModel() {
        }



        /**
         * Builds both queries, refreshes the record count, resets the paging counters and loads
         * the first page; a failure while loading is passed to the caller.
         */
        public void executeQuery() throws Exception {

            // create the query to search for StockItems
            
            // get the stock items associated with the selected stock record

            query
                = " select tblStockItem.ID,        tblStockItem.RotationNumber,\t "
                + "tblPurchaseOrder.PurchaseOrderNumber,        tblStockItem.WholeCases,\t "
                + "tblStockItem.LooseBottles,\t tblStockItem.TotalBottles,\t tblStockItem.RHAndDCost,\t "
                + "tblStockItem.BestBeforeDate,\t tblStockItem.Notes,        tblStockItem.Frozen from   "
                + "(tblStockItem left join tblPurchaseOrderItem on\t tblPurchaseOrderItem.PurchaseOrderID "
                + "= tblStockItem.PurchaseOrderID and\t tblPurchaseOrderItem.ItemID = tblStockItem.PurchaseOrderItemID) "
                + "left join tblPurchaseOrder on\t tblPurchaseOrder.ID = tblPurchaseOrderItem.PurchaseOrderID "
                + "where\t tblStockItem.StockID = " + stockID;


            // Uses the same joins and stock filter as the select, and the filters below are
            // appended to both, so the count matches the rows the select returns.
            countQuery
                = " select count(*) from   (tblStockItem left join tblPurchaseOrderItem on     "
                + "tblPurchaseOrderItem.PurchaseOrderID = tblStockItem.PurchaseOrderID and    "
                + "tblPurchaseOrderItem.ItemID = tblStockItem.PurchaseOrderItemID) left join tblPurchaseOrder on     "
                + "tblPurchaseOrder.ID = tblPurchaseOrderItem.PurchaseOrderID where  tblStockItem.StockID = " + stockID;

            // add extra conditionals if checkbox is set
            if (!showFinishedItems.isSelected()) {
                query       += " and    tblStockItem.TotalBottles > 0";
                countQuery  += " and    tblStockItem.TotalBottles > 0";
            }

            if (!showFrozenItems.isSelected()){
                query       += " and    (tblStockItem.Frozen is null or tblStockItem.Frozen = 'F')";
                countQuery  += " and    (tblStockItem.Frozen is null or tblStockItem.Frozen = 'F')";
            }
            
            // specify order of table rows if selected (by clicking on columns in table)
            if (sortColumn == 0)
                query += " order by tblStockItem.RotationNumber " + sortDirection;

            if (sortColumn == 1)
                query += " order by tblPurchaseOrder.PurchaseOrderNumber " + sortDirection;

            if (sortColumn == 2)
                query += " order by tblStockItem.WholeCases " + sortDirection;

            if (sortColumn == 3)
                query += " order by tblStockItem.LooseBottles " + sortDirection;

            if (sortColumn == 4)
                query += " order by tblStockItem.TotalBottles " + sortDirection;

            if (sortColumn == 5)
                query += " order by tblStockItem.RHAndDCost " + sortDirection;

            if (sortColumn == 7)
                query += " order by tblStockItem.BestBeforeDate " + sortDirection;

            if (sortColumn == 8)
                query += " order by tblStockItem.Notes " + sortDirection;

            if (sortColumn == 9)
                query += " order by tblStockItem.Frozen " + sortDirection;

            // execute the query (populate the default RecordSet)
            try {
                // A failed count is shown and loading continues, with numRecords keeping its
                // previous value.
                getNumRecords();            // get total number of records
            } catch (Exception ex) {
                // display error message
                JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }

            // default the starting row and end of records to allow the next recordset to be called
            firstRecordSetRow   = 1;
            lastRecordSetRow    = 0;
            endOfRecords        = false;

            // execute next record set (which populates the table)
            try {
                nextRecordSet();            // get the first 'n' rows
            } catch (Exception e) {
                throw e;
            }

        }



        /**
         * Runs the count query into numRecords; SQL errors are rethrown as plain exceptions that
         * carry the SQL state and vendor error code.
         */
        public void getNumRecords()
                throws Exception {

            try {        

                // execute the count query to determine the total number of rows
                resultSet = DatabaseManager.executeQuery("db_statement", countQuery);

                // If the count query returns no row, numRecords is left as it was.
                if (resultSet.next())
                    numRecords = resultSet.getInt(1);

                resultSet.close();

            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

        }



        /**
         * Loads the page after the current one by re-running the full query and stepping past the
         * rows already shown.
         */
        public void nextRecordSet()
                throws Exception {

            // On the last page the call is a no-op, leaving the rows, the counters and
            // modifiedRows as they are.
            if (endOfRecords)          // no more records exist - don't need to act
                return;

            // clear the current rows
            rows            = new Vector<Vector<Object>>();
            keys            = new Vector<Vector<Object>>();
            modifiedRows    = new Vector<Integer>();

            // execute the query
            try {
                resultSet = DatabaseManager.executeQuery("db_statement", query);
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            // skip the number of rows being displayed
            if (lastRecordSetRow > 0) {
                firstRecordSetRow = 1;
                while (firstRecordSetRow <= lastRecordSetRow) {
                    resultSet.next();
                    firstRecordSetRow++;
                }
            }

            // load the results set
            try {
                loadRecordSet();
            } catch (Exception e) {
                throw e;
            }

            // free resources
            resultSet.close();

        }



        /**
         * Loads the page before the current one by re-running the query and skipping to the
         * earlier start; it returns at once when the first displayed row is 1.
         */
        public void previousRecordSet()
                throws Exception {

            if (firstRecordSetRow == 1)
                return;

            // clear the current rows
            rows            = new Vector<Vector<Object>>();
            keys            = new Vector<Vector<Object>>();
            modifiedRows    = new Vector<Integer>();

            // execute the query
            try {
                resultSet = DatabaseManager.executeQuery("db_statement", query);
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            // skip the number of rows prior to the previous RecordSet
            if (firstRecordSetRow > 1) {
                // must be other records
                endOfRecords = false;
                firstRecordSetRow = 1;
                // Worked through with 45 records and a page size of 20, from rows 41 to 45: the
                // bound is 45 minus (5 plus 20), which is 20, so 20 rows are skipped and
                // firstRecordSetRow ends at 21. lastRecordSetRow becomes 20, and loading 20 rows
                // brings it to 40. From rows 21 to 40 the bound is 0, so nothing is skipped and
                // the first page reloads.
                while (firstRecordSetRow <= lastRecordSetRow - (numCurrentSetRows + numRecordSetRows)) {
                    resultSet.next();
                    firstRecordSetRow++;
                }
                lastRecordSetRow -= (numCurrentSetRows + numRecordSetRows);
            }

            // load the results set
            try {
                loadRecordSet();
            } catch (Exception e) {
                throw e;
            }

            // free resources
            resultSet.close();
            
        }



        /**
         * Reads up to one page from the cursor position left by the caller, turning each database
         * row into a vector of display strings plus a key vector, then refreshes the table and the
         * navigation label.
         */
        private void loadRecordSet()
                throws Exception {

            // populate the results table

            // light number fields
            LightNumberField                wholeCases      = new LightNumberField();
            LightNumberField                looseBottles    = new LightNumberField();    
            LightNumberField                totalBottles    = new LightNumberField();

            // light amount fields
            LightAmountField                RHAndDCost      = new LightAmountField();
            LightAmountField                storageCost     = new LightAmountField();
                            
            // set the amount format
            RHAndDCost.setAmountFormat(Params.amountFormat);
            storageCost.setAmountFormat(Params.amountFormat);

            // light date field
            LightDateField                  bestBeforeDate  = new LightDateField();

            // set the date format
            bestBeforeDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

            // Only the page counter restarts here; lastRecordSetRow keeps counting on from the
            // position the caller skipped to.
            numCurrentSetRows = 0;

            for (int row = 0; row < numRecordSetRows; row++) {

                if (!resultSet.next()) {
                    // A short fetch sets this; after a full page the check below does.
                    endOfRecords = true;            // end of RecordSet found
                    break;
                }

                // ID
                long ID = resultSet.getLong(1);

                // rotation number
                String rotationNumber = resultSet.getString(2);

                // purchase order number
                String purchaseOrderNumber = resultSet.getString(3);

                // whole cases
                wholeCases.setNumber(resultSet.getInt(4));

                // loose bottles
                looseBottles.setNumber(resultSet.getInt(5));

                // total bottles
                totalBottles.setNumber(resultSet.getInt(6));

                // RH & D cost
                RHAndDCost.setAmount(resultSet.getDouble(7));

                // best before date
                bestBeforeDate.setDate(resultSet.getDate(8));

                // notes
                String notes = resultSet.getString(9);

                // frozen
                String frozenStr = resultSet.getString(10);

                // Values are trimmed only when not null, so a null rotation number, purchase order
                // number or note stays null in the row.
                if (rotationNumber != null)
                    rotationNumber = rotationNumber.trim();

                if (purchaseOrderNumber != null)
                    purchaseOrderNumber = purchaseOrderNumber.trim();

                if (notes != null)
                    notes = notes.trim();

                // get the storage cost for the stock item
                float storage = (float) Params.getStorageCost(ID);

                storageCost.setAmount(storage);

                // Only the exact string "T" counts as frozen; null, "F" or any other value shows
                // as unticked.
                boolean frozen = false;
                if (frozenStr != null && frozenStr.equals("T"))
                    frozen = true;

                // create a new vector for the row
                Vector<Object> newRow = new Vector<Object>();

                // add the data to the vector
                newRow.addElement(rotationNumber);
                newRow.addElement(purchaseOrderNumber);
                newRow.addElement(wholeCases.getText());
                newRow.addElement(looseBottles.getText());
                newRow.addElement(totalBottles.getText());
                newRow.addElement(RHAndDCost.getText());
                newRow.addElement(storageCost.getText());
                newRow.addElement(bestBeforeDate.getText());
                newRow.addElement(notes);
                newRow.addElement(new Boolean(frozen));

                rows.addElement(newRow);

                // add the key data to the key row
                Vector<Object> newKey = new Vector<Object>();
                // The key vector holds just the ID at position 0, which getKeyValueAt(row, 0)
                // reads back.
                newKey.addElement(new Long(ID));

                keys.addElement(newKey);

                numCurrentSetRows++;
                // Counting up per loaded row leaves lastRecordSetRow at the 1-based position of
                // the last displayed row.
                lastRecordSetRow++;

            }
            // With 40 records and a page size of 20, loading rows 21 to 40 fills the page without
            // a short read. This extra next finds nothing, so forward is disabled rather than
            // leading to an empty page.
            if (!endOfRecords && !resultSet.next())
                endOfRecords = true;            // no record after a full page

            // notifies any listeners that the table structure has changed
            try {
                // A null event is taken by JTable as a structure change, so it recreates its
                // columns, and callers then reapply widths and renderers.
                fireTableChanged(null);
            } catch (Exception e) {
            }

            // update the position label
            navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");

        }



        /**
         * Empties the rows, the keys and the pending edits without running a query; the paging
         * counters keep their values until the next executeQuery.
         */
        public void clear() {

            // clear the current rows
            rows            = new Vector<Vector<Object>>();
            keys            = new Vector<Vector<Object>>();
            modifiedRows    = new Vector<Integer>();

            // notifies any listeners that the table structure has changed
            try {
                fireTableChanged(null);
            } catch (Exception e) {
            }

        }



        public void addRow(int rowId) {
        }



        public void deleteRow(int rowId)
                throws Exception {
        }



        /**
         * For each modified row it re-parses the three counts from their display strings, quotes
         * the notes, maps the frozen flag to 'T' or 'F', and updates the database row if it still
         * exists.
         */
        public void save()
                throws Exception {

            int         row;
            int         rowId;
            
            String      saveStatement   = "";
            long        ID              = 0;
            
            LightNumberField    wholeCases     = new LightNumberField();
            LightNumberField    looseBottles   = new LightNumberField();    
            LightNumberField    totalBottles   = new LightNumberField();

            for (row = 0; row < modifiedRows.size(); row++) {

                // get the row
                rowId = (modifiedRows.elementAt(row)).intValue();

                // A count that fails to parse is ignored, so the field keeps the last value it
                // held.
                try {
                    wholeCases.setNumber((String) getValueAt(rowId, 2));
                } catch (Exception e) {}
                
                try {
                    looseBottles.setNumber((String) getValueAt(rowId, 3));
                } catch (Exception e) {}

                try {
                    totalBottles.setNumber((String) getValueAt(rowId, 4));
                } catch (Exception e) {}

                // Null notes are concatenated as the bare word null, which writes SQL NULL. Other
                // notes pass through StringManager.SQLStringFormat and are wrapped in single
                // quotes.
                String  notes   = (String) getValueAt(rowId, 8); 
                boolean frozen  = ((Boolean) getValueAt(rowId, 9)).booleanValue();

                if (notes != null)
                    notes = "'" + StringManager.SQLStringFormat(notes) + "'";

                // The same 'T' and 'F' values that loadRecordSet reads back, so a saved flag shows
                // the same way after reloading.
                String  frozenStr   = "'F'";
                
                if (frozen)
                    frozenStr = "'T'";

                try {
                    
                    // only update records that exist in the database
                    if (checkDBRow(rowId)) {

                        // get the ID from the primary key
                        ID = ((Long) getKeyValueAt(rowId, 0)).longValue();

                        saveStatement
                            = " update tblStockItem set\t WholeCases = " + wholeCases.getNumber() +
                              ",        LooseBottles = "  + looseBottles.getNumber() +
                              ",        TotalBottles = "  + totalBottles.getNumber() +
                              ",        Notes = "         + notes +
                              ",        Frozen = "        + frozenStr +
                              " where\t ID = "            + ID;

                        // commit to the database
                        try {
                            DatabaseManager.executeUpdate("db_statement", saveStatement);
                        } catch (SQLException ex) {
                            throw new Exception (ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                        }

                    }

                } catch (Exception e) {
                    // The first failure ends the loop with rows already written left in place, and
                    // modifiedRows is not reset, so modified stays true.
                    throw e;
                }

            }

            // reset modified rows vector
            modifiedRows = new Vector<Integer>();

        }



        /**
         * Reports whether the row's ID is present in tblStockItem. The local query shadows the
         * model's field, so the page query stays intact, though the shared resultSet field is
         * reassigned.
         */
        private boolean checkDBRow(int rowId)
                throws Exception {

            boolean     DBrecord    = false;
            String      query       = "";
            long        ID;

            // key value is null so can't exist in the database
            if (getKeyValueAt(rowId, 0) == null)
                return DBrecord;

            ID = ((Long) getKeyValueAt(rowId, 0)).longValue();

            try {

                // Selecting a constant is enough, because only whether a row comes back matters.
                query = " select 0 from   tblStockItem where  ID = " + ID;

                resultSet = DatabaseManager.executeQuery("db_statement", query);

                if (resultSet.next())
                    DBrecord = true;

                // close result set
                resultSet.close();

            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            // return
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



        public int getNumRecordSetRows() {
            // Returns numRecords, the count query total, which the navigation label shows after
            // "of".
            return numRecords;
        }



        public boolean getEndOfRecords() {
            return endOfRecords;
        }



        @Override
        public int getColumnCount() {
            return columnNames.length;
        }



        @Override
        public int getRowCount() {
            return rows.size();
        }



        @Override
        public String getColumnName(int column) {

            if (columnNames[column] != null)
                return columnNames[column];
            else
                return "";

        }



        /**
         * Columns 0 to 8 report String because the rows store formatted strings; column 9 reports
         * Boolean to match the value loadRecordSet stores there.
         */
        @Override
        public Class getColumnClass(int column) {

            if (column == 0) {
                return String.class;
            }

            if (column == 1) {
                return String.class;
            }

            if (column == 2) {
                return String.class;
            }

            if (column == 3) {
                return String.class;
            }

            if (column == 4) {
                return String.class;
            }

            if (column == 5) {
                return String.class;
            }

            if (column == 6) {
                return String.class;
            }

            if (column == 7) {
                return String.class;
            }
            
            if (column == 8) {
                return String.class;
            }

            if (column == 9) {
                return Boolean.class;
            }

            return Object.class;
            
        }



        @Override
        public boolean isCellEditable(int row, int column) {

            // Only notes and frozen accept edits, so user changes reach setValueAt only for
            // columns 8 and 9.
            if (column == 8 || column == 9)
                return true;
            else
                return false;
        }



        @Override
        public Object getValueAt(int aRow, int aColumn) {

            // No bounds check is made: a row or column outside the loaded page raises the Vector's
            // index exception.
            Vector<Object> row = rows.elementAt(aRow);
            return row.elementAt(aColumn);
            
        }



        public Object getKeyValueAt(int aRow, int aColumn) {

            Vector<Object> key = keys.elementAt(aRow);
            return key.elementAt(aColumn);

        }



        @Override
        public void setValueAt(Object value, int row, int column) {

            // The row is marked before the value is checked, so an entry rejected below still
            // leaves its index in the list.
            if (modifiedRows.indexOf(new Integer(row)) < 0)
                modifiedRows.addElement(new Integer(row));

            // Counts are passed through a LightNumberField so that they are stored in the same
            // formatted text as loaded rows. A parse failure queues editCell to reopen the cell,
            // shows the message and returns without storing anything.
            if (column == 2 || column == 3 || column == 4) {
                LightNumberField num = new LightNumberField();
                try {
                    num.setNumber((String) value);
                    value = num.getText();
                } catch (Exception ex) {
                    // reselect the cell
                    editCell(row, column);
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",  JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            Vector<Object> dataRow = rows.elementAt(row);
            dataRow.setElementAt(value, column);
            fireTableCellUpdated(row, column);

            // frozen field has changed so need to update the frozen details
            if (column == 9) {
                try {
                    updateFrozenStock();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",  JOptionPane.ERROR_MESSAGE);
                }
            }

        }



        public void setKeyValueAt(Object value, int row, int column) {

            Vector<Object> keyRow = keys.elementAt(row);
            keyRow.setElementAt(value, column);
                        
        }



        public boolean modified() {

            if (modifiedRows.isEmpty())
                return false;

            return true;

        }



        /**
         * Sums whole cases over the loaded page for unfrozen rows. For rows of 3 cases unfrozen, 2
         * frozen and 5 unfrozen it returns 8, while getWholeCasesFrozen returns 2.
         */
        public int getWholeCases() {

            int wholeCasesTotal = 0;

            LightNumberField wholeCases = new LightNumberField();

            for (int rowId = 0; rowId < rows.size(); rowId++) {

                try {
                    // A value that fails to parse leaves the reused field holding the previous
                    // row's number.
                    wholeCases.setNumber((String) getValueAt(rowId, 2));
                } catch (Exception e) {
                }

                boolean frozen = ((Boolean) getValueAt(rowId, 9)).booleanValue();

                // only include unfrozen stock
                if (!frozen)
                    wholeCasesTotal += wholeCases.getNumber();
             
            }

            return wholeCasesTotal;

        }



        /**
         * Same pattern as getWholeCases, applied to loose bottles in column 3.
         */
        public int getLooseBottles() {

            int looseBottlesTotal = 0;

            LightNumberField looseBottles = new LightNumberField();

            for (int rowId = 0; rowId < rows.size(); rowId++) {

                try {
                    looseBottles.setNumber((String) getValueAt(rowId, 3));
                } catch (Exception e) {
                }

                boolean frozen = ((Boolean) getValueAt(rowId, 9)).booleanValue();

                // only include unfrozen stock
                if (!frozen)
                    looseBottlesTotal += looseBottles.getNumber();

            }

            return looseBottlesTotal;

        }



        /**
         * Same pattern as getWholeCases, applied to total bottles in column 4.
         */
        public int getTotalBottles() {

            int totalBottlesTotal = 0;

            LightNumberField totalBottles = new LightNumberField();

            for (int rowId = 0; rowId < rows.size(); rowId++) {

                try {
                    totalBottles.setNumber((String) getValueAt(rowId, 4));
                } catch (Exception e) {
                }

                boolean frozen = ((Boolean) getValueAt(rowId, 9)).booleanValue();

                // only include unfrozen stock
                if (!frozen)
                    totalBottlesTotal += totalBottles.getNumber();

            }

            return totalBottlesTotal;

        }



        /**
         * The mirror of getWholeCases: with the example rows of 3 unfrozen, 2 frozen and 5
         * unfrozen cases it returns 2.
         */
        public int getWholeCasesFrozen() {

            int wholeCasesFrozen = 0;

            LightNumberField wholeCases = new LightNumberField();

            for (int rowId = 0; rowId < rows.size(); rowId++) {

                try {
                    wholeCases.setNumber((String) getValueAt(rowId, 2));
                } catch (Exception e) {
                }

                boolean frozen = ((Boolean) getValueAt(rowId, 9)).booleanValue();

                // only include frozen stock
                if (frozen)
                    wholeCasesFrozen += wholeCases.getNumber();

            }

            return wholeCasesFrozen;

        }



        /**
         * The mirror of getLooseBottles, summing column 3 for rows whose frozen flag is ticked.
         */
        public int getLooseBottlesFrozen() {

            int looseBottlesFrozen = 0;

            LightNumberField looseBottles = new LightNumberField();

            for (int rowId = 0; rowId < rows.size(); rowId++) {

                try {
                    looseBottles.setNumber((String) getValueAt(rowId, 3));
                } catch (Exception e) {
                }

                boolean frozen = ((Boolean) getValueAt(rowId, 9)).booleanValue();

                // only include frozen stock
                if (frozen)
                    looseBottlesFrozen += looseBottles.getNumber();

            }

            return looseBottlesFrozen;

        }



        /**
         * The mirror of getTotalBottles, summing column 4 for rows whose frozen flag is ticked.
         */
        public int getTotalBottlesFrozen() {

            int totalBottlesFrozen = 0;

            LightNumberField totalBottles = new LightNumberField();

            for (int rowId = 0; rowId < rows.size(); rowId++) {

                try {
                    totalBottles.setNumber((String) getValueAt(rowId, 4));
                } catch (Exception e) {
                }

                boolean frozen = ((Boolean) getValueAt(rowId, 9)).booleanValue();

                // only include frozen stock
                if (frozen)
                    totalBottlesFrozen += totalBottles.getNumber();

            }

            return totalBottlesFrozen;

        }

    }

}
