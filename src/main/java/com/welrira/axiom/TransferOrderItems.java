/*
 * Keeps a paged Swing table of transfer order items in step with the database. The inner table
 * model loads up to 500 item rows per page for transferOrderID and records which rows the user
 * adds or edits. On save it writes only those rows, moves stock between the source stock item and
 * a stock item it creates or updates at the destination warehouse, adjusts allocations and writes
 * audit rows. The order ID, both warehouse IDs, the RH&D rate and the landed date are panel state
 * that the model reads directly, so setOldWarehouse, setWarehouse and init have to run before find
 * or save, and the parent form must answer the reflective getters such as getOrderPlacedDate and
 * getWarehousePostcode. Rows arrive through selectProduct or selectProducts, and add and
 * assignStock open a ChooseStockItem dialog owned by this panel; nothing here commits a save, and
 * only delete commits.
 */
package com.welrira.axiom;

import ca.ansir.swing.list.TextFieldList;
import com.welrira.textfields.AmountField;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.textfields.LightNumberField;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.CheckBoxCellEditor;
import com.welrira.utils.CheckBoxRenderer;
import com.welrira.utils.ComboBoxCellEditor;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.MultiLineCellEditor;
import com.welrira.utils.MultiLineCellRenderer;
import com.welrira.utils.MyDefaultCellRenderer;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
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
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

//==================================================================================================
// class TransferOrderItems extends JPanel
//==================================================================================================
/**
 * class to display a list of transfer order items
 *
 * Panel that lists the items of one transfer order. The owning form is held only as an Object, so
 * totals and the back-order flag are passed through reflection.
 *
 * Panel holding the items of a transfer order: selecting products into the
 * item table, loading warehouse cost settings, saving and deleting items,
 * reading order details from the parent, assigning stock and updating stock
 * levels with an audit trail.
 *
 * Panel for the items of one transfer order. The fields at the bottom give the order and warehouse
 * context that save() writes with.
 */
class TransferOrderItems extends JPanel {
    // parent page
    private Object parent;
    // parent frame
    private JFrame parentFrame;
    // id of transfer order we are displaying items for
    private long transferOrderID;
    // id of old warehouse
    private long oldWarehouseID;
    // id of warehouse
    private long warehouseID;
    // warehouse rhd cost
    private float warehouseRHDCost = 0;
    // warehouse rhd cost per
    private int warehouseRHDCostPer = 0; //1=per case ; 2=per pallet
    // half rate volume for warehouse
    private float warehouseHalfRateVolume = 0;
    // transfer order item list model
    private TransferOrderItemModel transferOrderItemModel = new TransferOrderItemModel();
    // transfer order item list table
    private JTable transferOrderItemTable = new JTable(transferOrderItemModel);
    // results table scroll pane
    private JScrollPane transferOrderItemTableScrollPane = new JScrollPane(transferOrderItemTable);
    // buttons for paging results
    private JButton navigateBack, navigateForward;
    // label to display current row
    private JLabel navigateLabel = new JLabel();
    // current column used to sort the results on
    private int sortColumn = 0;
    // direction to sort the results (ascending or descending)
    private String sortDirection = "asc";
    // stock item chooser
    private ChooseStockItem chooseStockItem;
    // selected row in results table
    private int selectedRow;
    // last key event triggered
    private KeyEvent lastKeyEvent;
    // landed at warehouse date field
    private LightDateField landedAtWarehouseDate;

    // constants for results table columns
    private static final int productCodeColumn = 0,
            productNameColumn = 1,
            oldRotationColumn = 2,
            bestBeforeDateColumn = 3,
            casesRequestedColumn = 4,
            bottlesRequestedColumn = 5,
            reasonColumn = 6,
            newProductCodeColumn = 7,
            newProductNameColumn = 8,
            newRotationColumn = 9,
            casesTransferredColumn = 10,
            bottlesTransferredColumn = 11,
            rhdColumn = 12,
            ubCasePriceColumn = 13,
            caseDutyColumn = 14,
            dutyElementColumn = 15,
            miscCostColumn = 16,
            dutyPaidColumn = 17;

    // constants for item key positions
    private static final int itemIDKey = 0,
            productIDKey = 1,
            newProductIDKey = 2,
            oldStockItemIDKey = 3,
            stockItemIDKey = 4;

    // transfer reason ids and names
    private Vector<Integer> transferReasonIDs = new Vector<>();
    /**
     * Parallel to transferReasonIDs: the same index in both vectors describes one reason. Once
     * getTransferReasons has run, index 0 is the blank entry with ID 0. This vector also feeds the
     * reason combo box and its auto-complete list built in setColumnCells.
     */
    private Vector<String> transferReasonNames = new Vector<>();
    // product ids, codes and names
    private Vector<Long> productIDs = new Vector<>();
    /**
     * Parallel to productIDs and productNames and filled by getProducts. An ID of 0 resolves to
     * the empty code at index 0; an ID that is not in the list resolves to null.
     */
    private Vector<String> productCodes = new Vector<>();
    /**
     * Product names in the order of tblProduct.ProductName. getProductID searches this vector by
     * name, so when two products share a name the first one listed wins. The vector also backs the
     * new product name combo box and its auto-complete list.
     */
    private Vector<String> productNames = new Vector<>();
    // holds whether a find is in progress
    private boolean finding = false;

    /**
     * constructor - displays transfer order items
     */
    TransferOrderItems(Object parent, JFrame parentFrame) {
        // store parent page/frame
        this.parent = parent;
        // The frame owns every dialog and message box this panel opens, and it is passed on to
        // ChooseStockItem and to the cell editors that need an owner window.
        this.parentFrame = parentFrame;
        // setup results table
        resultsTable();
        // setup navigation panel
        JPanel navigationPanel = setupNavigationPanel();
        // setup frame layout
        this.setLayout(new BorderLayout(0, 5));
        // BorderLayout(0, 5) leaves a 5 pixel vertical gap between the scrolling item table in the
        // centre and the paging bar below it.
        this.add(transferOrderItemTableScrollPane, BorderLayout.CENTER);
        this.add(navigationPanel, BorderLayout.SOUTH);
    }

    /**
     * method to setup the results table
     */
    private void resultsTable() {
        // set table width
        transferOrderItemTable.setPreferredScrollableViewportSize(new Dimension(1230, 250));
        // set column size
        setColumnSizes();
        // setup column cells
        setColumnCells();
        // remove horizontal lines in table
        transferOrderItemTable.setShowHorizontalLines(false);
        // increase row hieght
        transferOrderItemTable.setRowHeight(transferOrderItemTable.getRowHeight() * 2);
        // set table font size
        transferOrderItemTable.setFont(transferOrderItemTable.getFont().deriveFont(11.0F));
        // set table header
        JTableHeader th = transferOrderItemTable.getTableHeader();
        // setup mouse listener for table header
        th.addMouseListener(new MouseAdapter() {
            // Header clicks drive server-side sorting: the chosen model column becomes sortColumn
            // and the whole item query runs again through find(), so the order covers every item
            // of the transfer order and not only the rows on screen.
            public void mouseClicked(MouseEvent e) {

                TableColumnModel columnModel = transferOrderItemTable.getColumnModel();
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                // getColumnIndexAtX works in view order, so the index is converted to a model
                // column; that keeps the sort on the right field after the user drags columns
                // around. A click beyond the last column gives -1, which the conversion passes
                // through unchanged and the test below rejects. Direction example: the table
                // starts on column 0 ascending, so a first click on Product Code sorts descending,
                // a second ascending again, and a click on any other column starts that column
                // ascending.
                int column = transferOrderItemTable.convertColumnIndexToModel(viewColumn);
                // check for single click on table column
                if (e.getClickCount() == 1 && column != -1) {
                    // Pending edits are offered for saving first because find() reloads the model,
                    // which throws away the current rows together with the list of modified rows.
                    try {
                        // save changes if user wants to
                        if (modified()) {
                            // Only YES saves; NO re-sorts without saving and CANCEL abandons the sort.
                            int option = JOptionPane.showConfirmDialog(parentFrame, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                            // Closing the question dialog with its window control counts the same
                            // as Cancel, leaving both the table and the sort settings untouched.
                            if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
                                return;
                            }
                            if (option == JOptionPane.YES_OPTION) {
                                // Saving goes through the parent form's own actionSave by
                                // reflection rather than through this panel's model directly.
                                actionSave();
                            }
                        }
                        // check column clicked on is same as sort column
                        if (column == sortColumn) {
                            // check current sort direction
                            if (sortDirection.equals("asc")) {
                                // change search direction to descending
                                sortDirection = "desc";
                            }
                            else {
                                // change search direction to ascending
                                sortDirection = "asc";
                            }
                        }
                        else {
                            // sort on ascending values
                            sortDirection = "asc";
                        }
                        // set sort column
                        sortColumn = column;
                        // execute the search
                        find();
                    }
                    catch (Exception ex) {
                        // A failure in actionSave ends the click here, before the sort column or
                        // direction has been changed; find() shows its own errors and does not
                        // throw.
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
        );
        // setup list selection listener to detect what row is selected
        transferOrderItemTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            // Tracks the lowest selected row in the selectedRow field whenever the table selection
            // changes.
            public void valueChanged(ListSelectionEvent e) {
                // getMinSelectionIndex gives the lowest selected row, or -1 once the selection is
                // empty. assignStock reads this cached value instead of asking the table.
                selectedRow = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
            }
        }
        );
    }

    /**
     * method to setup the results navigation panel
     */
    private JPanel setupNavigationPanel() {
        // create navigation buttons
        navigateBack = new JButton(Images.backIcon);
        // Images supplies the shared arrow icons. Both buttons start disabled; find() and the two
        // listeners below decide when each may be used.
        navigateForward = new JButton(Images.forwardIcon);
        // set button tooltips
        navigateBack.setToolTipText("Previous group of records");
        navigateForward.setToolTipText("Next group of records");
        // set button sizes
        navigateBack.setPreferredSize(new Dimension(22, 22));
        navigateForward.setPreferredSize(new Dimension(22, 22));
        // setup buttons
        navigateBack.setEnabled(false);
        navigateForward.setEnabled(false);
        // set label font
        navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
        navigateLabel.setForeground(Color.black);
        // setup listener for back button
        navigateBack.addActionListener(new ActionListener() {
            // Back re-runs the query and rebuilds the previous page of up to 500 rows;
            // previousRecordSet explains how the row counters move.
            public void actionPerformed(ActionEvent ae) {
                try {
                    // restore previous page of search results
                    navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // previousRecordSet replaces the model's rows and fires a full table change,
                    // so the column widths and the per-column renderers and editors have to be
                    // applied again straight afterwards.
                    transferOrderItemModel.previousRecordSet();
                    navigateBack.setCursor(Cursor.getDefaultCursor());
                    // reset column sizes
                    setColumnSizes();
                    // set column cells
                    setColumnCells();
                    // set focus to first row
                    transferOrderItemTable.addRowSelectionInterval(0, 0);
                    transferOrderItemTable.requestFocus();
                    // check enabled status of back button
                    if (transferOrderItemModel.getFirstRecordSetRow() == 1) {
                        navigateBack.setEnabled(false);
                    }
                    else {
                        navigateBack.setEnabled(true);
                    }
                    // check enabled status of forward button
                    if (transferOrderItemModel.getEndOfRecords()) {
                        navigateForward.setEnabled(false);
                    }
                    else {
                        navigateForward.setEnabled(true);
                    }
                }
                catch (Exception e) {
                    JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        );
        // setup listener for forward button
        navigateForward.addActionListener(new ActionListener() {
            // Forward mirrors Back: nextRecordSet re-runs the query, skips the rows already shown
            // and loads the next page of up to 500.
            public void actionPerformed(ActionEvent ae) {
                try {
                    // restore next page of search results
                    navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // Paging replaces the rows and the modified-row list without asking, so edits
                    // not yet saved on the current page are dropped.
                    transferOrderItemModel.nextRecordSet();
                    navigateForward.setCursor(Cursor.getDefaultCursor());
                    // reset column sizes
                    setColumnSizes();
                    // set column cells
                    setColumnCells();
                    // set focus to first row
                    transferOrderItemTable.addRowSelectionInterval(0, 0);
                    transferOrderItemTable.requestFocus();
                    // check enabled status of back button
                    if (transferOrderItemModel.getFirstRecordSetRow() == 1) {
                        navigateBack.setEnabled(false);
                    }
                    else {
                        navigateBack.setEnabled(true);
                    }
                    // check enabled status of forward button
                    if (transferOrderItemModel.getEndOfRecords()) {
                        navigateForward.setEnabled(false);
                    }
                    else {
                        navigateForward.setEnabled(true);
                    }
                }
                catch (Exception e) {
                    JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        );
        // setup panel to hold navigation label
        JPanel navLabelPanel = new JPanel();
        navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        navLabelPanel.add(navigateLabel);
        // setup panel to hold navigation buttons
        JPanel navButtonPanel = new JPanel();
        navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        navButtonPanel.add(navigateBack);
        navButtonPanel.add(navigateForward);
        // setup navigation panel
        JPanel navPanel = new JPanel();
        // GridLayout(0, 2) gives two equal cells in one row, so the record range label and the
        // arrow buttons each take half the bar's width.
        navPanel.setLayout(new GridLayout(0, 2, 0, 0));
        navPanel.add(navLabelPanel);
        navPanel.add(navButtonPanel);
        // return panel
        return navPanel;
    }

    /**
     * method to set column sizes
     */
    private void setColumnSizes() {
        // set column sizes
        TableColumn column = null;
        // Preferred widths in pixels for each of the 18 columns, addressed by the column
        // constants. They are set again after every reload because the model's
        // fireTableChanged(null) makes JTable rebuild its columns from the model, which puts the
        // widths back to the defaults.
        column = transferOrderItemTable.getColumnModel().getColumn(productCodeColumn);
        column.setPreferredWidth(70);
        column = transferOrderItemTable.getColumnModel().getColumn(productNameColumn);
        column.setPreferredWidth(130);
        column = transferOrderItemTable.getColumnModel().getColumn(oldRotationColumn);
        column.setPreferredWidth(80);
        column = transferOrderItemTable.getColumnModel().getColumn(bestBeforeDateColumn);
        column.setPreferredWidth(80);
        column = transferOrderItemTable.getColumnModel().getColumn(casesRequestedColumn);
        column.setPreferredWidth(60);
        column = transferOrderItemTable.getColumnModel().getColumn(bottlesRequestedColumn);
        column.setPreferredWidth(60);
        column = transferOrderItemTable.getColumnModel().getColumn(reasonColumn);
        column.setPreferredWidth(110);
        column = transferOrderItemTable.getColumnModel().getColumn(newProductCodeColumn);
        column.setPreferredWidth(70);
        column = transferOrderItemTable.getColumnModel().getColumn(newProductNameColumn);
        column.setPreferredWidth(130);
        column = transferOrderItemTable.getColumnModel().getColumn(newRotationColumn);
        column.setPreferredWidth(80);
        column = transferOrderItemTable.getColumnModel().getColumn(casesTransferredColumn);
        column.setPreferredWidth(60);
        column = transferOrderItemTable.getColumnModel().getColumn(bottlesTransferredColumn);
        column.setPreferredWidth(60);
        column = transferOrderItemTable.getColumnModel().getColumn(rhdColumn);
        column.setPreferredWidth(60);
        column = transferOrderItemTable.getColumnModel().getColumn(ubCasePriceColumn);
        column.setPreferredWidth(60);
        column = transferOrderItemTable.getColumnModel().getColumn(caseDutyColumn);
        column.setPreferredWidth(60);
        column = transferOrderItemTable.getColumnModel().getColumn(dutyElementColumn);
        column.setPreferredWidth(60);
        column = transferOrderItemTable.getColumnModel().getColumn(miscCostColumn);
        column.setPreferredWidth(50);
        column = transferOrderItemTable.getColumnModel().getColumn(dutyPaidColumn);
        column.setPreferredWidth(50);
        // set table header height
        JTableHeader header = transferOrderItemTable.getTableHeader();
        // A 32 pixel header leaves room for the two-line HTML headings such as Cases<br>Requested;
        // header.getWidth() keeps the header's current width.
        header.setPreferredSize(new Dimension(header.getWidth(), 32));
    }

    //=================================================================================================
    // private void setColumnCells()
    //=================================================================================================
    private void setColumnCells()
    {
        // Every renderer and editor is created anew on each call, because the model's full
        // table-changed events make JTable discard its columns along with their renderers and
        // editors. The shared header renderer gets one tooltip for all headings and centred text.
        TableCellRenderer tableCellRenderer = transferOrderItemTable.getTableHeader().
                getDefaultRenderer();
        // The header renderer is adjusted only when it is a DefaultTableCellRenderer, since the
        // tooltip and alignment setters used here belong to that class; any other header renderer
        // is left as it is.
        if (tableCellRenderer instanceof DefaultTableCellRenderer)
        {
            ((DefaultTableCellRenderer) tableCellRenderer).
			setToolTipText("Transfer Order Items");
            ((DefaultTableCellRenderer) tableCellRenderer).
            setHorizontalAlignment(JLabel.CENTER);
        }

        // Each column gets its own renderer instance so its tooltip can name that column; one
        // shared instance would end up with whichever tooltip was set last.
        MyDefaultCellRenderer outerColumnRenderer;

        //---------------------------------------------------------------------------------------------
        // Product code
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Product code");
        outerColumnRenderer.setHorizontalAlignment(JLabel.CENTER);
        // Columns are addressed by literal model indexes in this method; they match the constants
        // at the top of the class, productCodeColumn at 0 through dutyPaidColumn at 17.
        transferOrderItemTable.getColumnModel().getColumn(0).
        setCellRenderer(outerColumnRenderer);

        MultiLineCellRenderer multiLineCellRenderer;

        //---------------------------------------------------------------------------------------------
        // Product name
        //---------------------------------------------------------------------------------------------
        multiLineCellRenderer = new MultiLineCellRenderer(false, false);
        multiLineCellRenderer.setToolTipText("Product name");
        transferOrderItemTable.getColumnModel().getColumn(1).
        setCellRenderer(multiLineCellRenderer);

        MultiLineCellEditor multiLineCellEditor;

        multiLineCellEditor = new MultiLineCellEditor(parentFrame, "Product Name", false, false);
        multiLineCellEditor.setFont(multiLineCellEditor.getFont().deriveFont(11f));

        transferOrderItemTable.getColumnModel().getColumn(1).
        setCellEditor(multiLineCellEditor);

        //---------------------------------------------------------------------------------------------
        // Old rotation number
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Old rotation number");
        outerColumnRenderer.setHorizontalAlignment(JLabel.CENTER);
        transferOrderItemTable.getColumnModel().getColumn(2).
        setCellRenderer(outerColumnRenderer);

        //---------------------------------------------------------------------------------------------
        // Best before date
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Best before date");
        outerColumnRenderer.setHorizontalAlignment(JLabel.CENTER);
        transferOrderItemTable.getColumnModel().getColumn(3).
        setCellRenderer(outerColumnRenderer);

        //---------------------------------------------------------------------------------------------
        // Cases requested
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Number of cases requested");
        // Quantities and amounts are right aligned so their digits line up, while codes, rotation
        // numbers and dates are centred.
        outerColumnRenderer.setHorizontalAlignment(JLabel.RIGHT);
        transferOrderItemTable.getColumnModel().getColumn(4).
        setCellRenderer(outerColumnRenderer);
        
        NumberField casesRequestedNumberField;

        // NumberField is only the editing component; the model's setValueAt parses what it
        // receives through LightNumberField and stores the formatted text, or rejects it with a
        // dialog.
        casesRequestedNumberField = new NumberField();
        casesRequestedNumberField.setFont(casesRequestedNumberField.getFont().deriveFont(11f));
        
        CellEditor casesRequestedCellEditor;
        
        casesRequestedCellEditor = new CellEditor(casesRequestedNumberField);
        // Params.editTableCellClickCount sets how many clicks start editing, and the same value is
        // used for every editor in the table.
        casesRequestedCellEditor.setClickCountToStart(Params.editTableCellClickCount);
        // The key handlers turn Tab and Shift+Tab into moves between the editable cells of the
        // same row. Each handler consumes the key so normal focus traversal does not take focus
        // out of the table, then asks editCell to start editing the target column.
        casesRequestedCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                // lastKeyEvent is one field shared by every handler; it is read straight back for
                // the Shift test and cleared once the move has been queued.
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // From cases requested, Shift+Tab wraps round to column 17, duty paid,
                           // the last cell of the Tab cycle 4, 5, 6, 8, 9, 10 and so on up to 17,
                           // then back to 4.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x11);
                       }
                       else
                       {
                           // Tab moves on to column 5, bottles requested.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x05);
                       }
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(4).
        setCellEditor(casesRequestedCellEditor);

        //---------------------------------------------------------------------------------------------
        // Bottles requested
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Number of bottles requested");
        outerColumnRenderer.setHorizontalAlignment(JLabel.RIGHT);
        transferOrderItemTable.getColumnModel().getColumn(5).
        setCellRenderer(outerColumnRenderer);

        NumberField bottlesRequestedNumberField;

        bottlesRequestedNumberField = new NumberField();
        bottlesRequestedNumberField.setFont(bottlesRequestedNumberField.getFont().deriveFont(11f));
        
        CellEditor bottlesRequestedCellEditor;
        
        bottlesRequestedCellEditor = new CellEditor(bottlesRequestedNumberField);
        bottlesRequestedCellEditor.setClickCountToStart(Params.editTableCellClickCount);
        bottlesRequestedCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift+Tab returns to cases requested in column 4; Tab below goes on
                           // to the transfer reason in column 6.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x04);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x06);
                       }
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(5).
        setCellEditor(bottlesRequestedCellEditor);

        //---------------------------------------------------------------------------------------------
        // Transfer reason
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Transfer reason");
        outerColumnRenderer.setHorizontalAlignment(JLabel.LEFT);
        transferOrderItemTable.getColumnModel().getColumn(6).
        setCellRenderer(outerColumnRenderer);

        // TextFieldList is used as a raw type here, hence the unchecked suppression; it takes its
        // auto-complete choices from transferReasonNames.
        @SuppressWarnings("unchecked")
		TextFieldList<String> itemTransferReasonList = new TextFieldList(transferReasonNames);
        // The combo box and the auto-complete list are built on the same names vector, so both
        // offer the reasons loaded by getTransferReasons, including the blank first entry.
        JComboBox itemTransferReasonComboBox = new JComboBox<>(transferReasonNames);
        // The adapter makes the list's auto-complete text field the combo box's editor component;
        // its getItem returns the typed text, so whatever is typed becomes the combo box's edited
        // item.
        AutoCompleteComboBoxEditor transferReasonAutoCompleteComboBoxEditor =
                new AutoCompleteComboBoxEditor(itemTransferReasonList, itemTransferReasonComboBox);

        transferReasonAutoCompleteComboBoxEditor.setFont(transferReasonAutoCompleteComboBoxEditor.
                getFont().deriveFont(11f));

        itemTransferReasonComboBox.setEditor(transferReasonAutoCompleteComboBoxEditor);
        // A combo box only shows and uses its editor component when it is editable, so
        // setEditable(true) is what puts the auto-complete field into the cell.
        itemTransferReasonComboBox.setEditable(true);
        itemTransferReasonComboBox.setFont(itemTransferReasonComboBox.getFont().deriveFont(11f));

        ComboBoxCellEditor transferReasonComboBoxCellEditor =
                new ComboBoxCellEditor(itemTransferReasonComboBox);

        // The key listener goes onto the auto-complete text field through the adapter's
        // addKeyListener, because that field, not the combo box, has focus while the user types.
        transferReasonAutoCompleteComboBoxEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                        // Shift+Tab from the reason goes back to bottles requested in column 5.
                        editCell(transferOrderItemTable.getSelectedRow(), 0x05);
                       }
                       else
                       {
                        // Tab skips column 7, the new product code, which the model never lets the
                        // user edit, and goes on to the new product name in column 8.
                        editCell(transferOrderItemTable.getSelectedRow(), 0x08);
                       }
                       lastKeyEvent = null;
                    }
                }
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        // The reason cell holds the reason's name; save() turns it back into an ID with
        // getTransferReasonID, and a name that is not in the list is saved as reason 0.
        transferOrderItemTable.getColumnModel().getColumn(6).setCellEditor(transferReasonComboBoxCellEditor);
        
        //---------------------------------------------------------------------------------------------
        // New product code
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();

        outerColumnRenderer.setToolTipText("New product code");

        outerColumnRenderer.setHorizontalAlignment(JLabel.CENTER);

        // Column 7 has a renderer but no editor of its own: setValueAt on column 8 fills it with
        // the code of the chosen product.
        transferOrderItemTable.getColumnModel().getColumn(7).setCellRenderer(outerColumnRenderer);

        //---------------------------------------------------------------------------------------------
        // New product name
        //---------------------------------------------------------------------------------------------
        multiLineCellRenderer = new MultiLineCellRenderer(false, false);
        multiLineCellRenderer.setToolTipText("New product name");
        transferOrderItemTable.getColumnModel().getColumn(8).
        setCellRenderer(multiLineCellRenderer);

        // This auto-complete list draws from productNames, the full product list loaded by
        // getProducts, blank first entry included.
        @SuppressWarnings("unchecked")
		TextFieldList<String> itemNewProductNameList = new TextFieldList(productNames);
        JComboBox itemNewProductNameComboBox = new JComboBox<>(productNames);
        AutoCompleteComboBoxEditor productAutoCompleteComboBoxEditor =
                new AutoCompleteComboBoxEditor(itemNewProductNameList, itemNewProductNameComboBox);

        productAutoCompleteComboBoxEditor.setFont(productAutoCompleteComboBoxEditor.
                getFont().deriveFont(11f));

        itemNewProductNameComboBox.setEditor(productAutoCompleteComboBoxEditor);
        itemNewProductNameComboBox.setEditable(true);
        itemNewProductNameComboBox.setFont(itemNewProductNameComboBox.getFont().deriveFont(11f));

        ComboBoxCellEditor productNameComboBoxCellEditor = new ComboBoxCellEditor(itemNewProductNameComboBox);

        productAutoCompleteComboBoxEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift+Tab goes back to the reason in column 6; Tab continues to the
                           // new rotation number in column 9.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x06);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x09);
                       }
                       lastKeyEvent = null;
                    }
                }
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        // The model only allows column 8 to be edited when the row's transfer reason has
        // NewProduct set to 'T', so on other rows a Tab into it starts no editor.
        transferOrderItemTable.getColumnModel().getColumn(8).setCellEditor(productNameComboBoxCellEditor);
        
        //---------------------------------------------------------------------------------------------
        // New rotation number
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();

        outerColumnRenderer.setToolTipText("New rotation number");

        outerColumnRenderer.setHorizontalAlignment(JLabel.CENTER);

        transferOrderItemTable.getColumnModel().getColumn(9).setCellRenderer(outerColumnRenderer);

        TextField newRotationNumberField;

        // The new rotation number is free text; save() quotes it for SQL and, when it is not
        // blank, uses it to create or update the destination stock item.
        newRotationNumberField = new TextField();
        newRotationNumberField.setFont(newRotationNumberField.getFont().deriveFont(11f));
        
        CellEditor newRotationNumberFieldCellEditor;
        
        newRotationNumberFieldCellEditor = new CellEditor(newRotationNumberField);
        newRotationNumberFieldCellEditor.setClickCountToStart(Params.editTableCellClickCount);
        newRotationNumberFieldCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift+Tab goes back to the new product name in column 8; Tab goes on
                           // to cases transferred in column 10.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x08);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0a);
                       }
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(9).
        setCellEditor(newRotationNumberFieldCellEditor);

        //---------------------------------------------------------------------------------------------
        // Cases transferred
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Number of cases transferred");
        outerColumnRenderer.setHorizontalAlignment(JLabel.RIGHT);
        transferOrderItemTable.getColumnModel().getColumn(10).
        setCellRenderer(outerColumnRenderer);
        
        NumberField casesTransferredNumberField;

        casesTransferredNumberField = new NumberField();
        casesTransferredNumberField.setFont(casesTransferredNumberField.getFont().deriveFont(11f));
        
        CellEditor casesTransferredCellEditor;
        
        casesTransferredCellEditor = new CellEditor(casesTransferredNumberField);
        casesTransferredCellEditor.setClickCountToStart(Params.editTableCellClickCount);
        casesTransferredCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift+Tab goes back to the new rotation number in column 9; Tab goes
                           // on to bottles transferred in column 11.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x09);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0b);
                       }
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(10).
        setCellEditor(casesTransferredCellEditor);
        
        //---------------------------------------------------------------------------------------------
        // Bottles transferred
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Number of bottles transferred");
        outerColumnRenderer.setHorizontalAlignment(JLabel.RIGHT);
        transferOrderItemTable.getColumnModel().getColumn(11).
        setCellRenderer(outerColumnRenderer);

        NumberField bottlesTransferredNumberField;

        bottlesTransferredNumberField = new NumberField();
        bottlesTransferredNumberField.setFont(bottlesTransferredNumberField.getFont().deriveFont(11f));
        
        CellEditor bottlesTransferredCellEditor;
        
        bottlesTransferredCellEditor = new CellEditor(bottlesTransferredNumberField);
        bottlesTransferredCellEditor.setClickCountToStart(Params.editTableCellClickCount);
        bottlesTransferredCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift+Tab goes back to cases transferred in column 10; Tab goes on to
                           // the RH&D cost in column 12.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0a);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0c);
                       }
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(11).
        setCellEditor(bottlesTransferredCellEditor);

        //---------------------------------------------------------------------------------------------
        // RH&D cost
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("RH&D cost");
        outerColumnRenderer.setHorizontalAlignment(JLabel.RIGHT);
        transferOrderItemTable.getColumnModel().getColumn(12).setCellRenderer(outerColumnRenderer);

        AmountField itemRHAndDCostAmountField;

        itemRHAndDCostAmountField = new AmountField();
        itemRHAndDCostAmountField.setFont(itemRHAndDCostAmountField.getFont().deriveFont(11f));
        // Params.amountFormat is the same format that the model's setValueAt and loadRecordSet
        // apply, so edited and loaded amounts display alike.
        itemRHAndDCostAmountField.setAmountFormat(Params.amountFormat);
        
        CellEditor itemRHAndDCostCellEditor;
        
        itemRHAndDCostCellEditor = new CellEditor(itemRHAndDCostAmountField);
        itemRHAndDCostCellEditor.setClickCountToStart(Params.editTableCellClickCount);
        itemRHAndDCostCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift+Tab goes back to bottles transferred in column 11; Tab goes on
                           // to the under bond case price in column 13.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0b);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0d);
                       }
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        // A zero in the RH&D column makes save() compute the figure from the warehouse rate loaded
        // by setWarehouse; any other value is saved as entered.
        transferOrderItemTable.getColumnModel().getColumn(12).setCellEditor(itemRHAndDCostCellEditor);

        //---------------------------------------------------------------------------------------------
        // Under bond case price
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Under bond case price");
        outerColumnRenderer.setHorizontalAlignment(JLabel.RIGHT);
        transferOrderItemTable.getColumnModel().getColumn(13).setCellRenderer(outerColumnRenderer);

        AmountField ubCasePriceAmountField;

        ubCasePriceAmountField = new AmountField();
        ubCasePriceAmountField.setFont(ubCasePriceAmountField.getFont().deriveFont(11f));
        ubCasePriceAmountField.setAmountFormat(Params.amountFormat);
        
        CellEditor ubCasePriceCellEditor;
        
        ubCasePriceCellEditor = new CellEditor(ubCasePriceAmountField);
        ubCasePriceCellEditor.setClickCountToStart(Params.editTableCellClickCount);
        ubCasePriceCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift+Tab goes back to the RH&D cost in column 12; Tab goes on to
                           // case duty in column 14.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0c);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0e);
                       }
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        // The model lets column 13 be edited only when the destination warehouse's ReserveAccount
        // flag is 'T'; on other warehouses the price looked up when the product was selected
        // stays.
        transferOrderItemTable.getColumnModel().getColumn(13).setCellEditor(ubCasePriceCellEditor);
        
        //---------------------------------------------------------------------------------------------
        // Case duty
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Case duty");
        outerColumnRenderer.setHorizontalAlignment(JLabel.RIGHT);
        transferOrderItemTable.getColumnModel().getColumn(14).setCellRenderer(outerColumnRenderer);

        AmountField caseDutyAmountField;

        caseDutyAmountField = new AmountField();
        caseDutyAmountField.setFont(caseDutyAmountField.getFont().deriveFont(11f));
        caseDutyAmountField.setAmountFormat(Params.amountFormat);
        
        CellEditor caseDutyCellEditor;
        
        caseDutyCellEditor = new CellEditor(caseDutyAmountField);
        caseDutyCellEditor.setClickCountToStart(Params.editTableCellClickCount);
        caseDutyCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift+Tab goes back to the case price in column 13; Tab goes on to
                           // the duty element in column 15.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0d);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0f);
                       }
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        // Edits to case duty or the duty element make setValueAt recalculate the total duty and
        // push it to the parent form.
        transferOrderItemTable.getColumnModel().getColumn(14).setCellEditor(caseDutyCellEditor);
        
        //---------------------------------------------------------------------------------------------
        // Duty element
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Duty element");
        outerColumnRenderer.setHorizontalAlignment(JLabel.RIGHT);
        transferOrderItemTable.getColumnModel().getColumn(15).setCellRenderer(outerColumnRenderer);

        AmountField dutyElementAmountField;

        dutyElementAmountField = new AmountField();
        dutyElementAmountField.setFont(dutyElementAmountField.getFont().deriveFont(11f));
        dutyElementAmountField.setAmountFormat(Params.amountFormat);
        
        CellEditor dutyElementCellEditor;
        
        dutyElementCellEditor = new CellEditor(dutyElementAmountField);
        dutyElementCellEditor.setClickCountToStart(Params.editTableCellClickCount);
        dutyElementCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift+Tab goes back to case duty in column 14; Tab goes on to the
                           // misc cost in column 16.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0e);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x10);
                       }
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(15).setCellEditor(dutyElementCellEditor);

        //---------------------------------------------------------------------------------------------
        // Misc cost
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Misc cost");
        outerColumnRenderer.setHorizontalAlignment(JLabel.RIGHT);
        transferOrderItemTable.getColumnModel().getColumn(16).setCellRenderer(outerColumnRenderer);

        AmountField itemMiscCostAmountField;

        itemMiscCostAmountField = new AmountField();
        itemMiscCostAmountField.setFont(itemMiscCostAmountField.getFont().deriveFont(11f));
        itemMiscCostAmountField.setAmountFormat(Params.amountFormat);
        
        CellEditor itemMiscCostCellEditor;
        
        itemMiscCostCellEditor = new CellEditor(itemMiscCostAmountField);
        itemMiscCostCellEditor.setClickCountToStart(Params.editTableCellClickCount);
        itemMiscCostCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift+Tab goes back to the duty element in column 15; Tab goes on to
                           // duty paid in column 17.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0f);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x11);
                       }
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        // A misc cost edit makes setValueAt send the new sum of column 16 to the parent through
        // setTotalMiscCost.
        transferOrderItemTable.getColumnModel().getColumn(16).setCellEditor(itemMiscCostCellEditor);

        //---------------------------------------------------------------------------------------------
        // Duty paid
        //---------------------------------------------------------------------------------------------
        CheckBoxRenderer checkBoxRenderer = new CheckBoxRenderer();
        checkBoxRenderer.setToolTipText("Duty paid");
        transferOrderItemTable.getColumnModel().getColumn(17).setCellRenderer(checkBoxRenderer);

        JCheckBox dutyPaidCheckBox = new JCheckBox();
        dutyPaidCheckBox.setHorizontalAlignment(JLabel.CENTER);

        CheckBoxCellEditor dutyPaidCheckBoxCellEditor = new CheckBoxCellEditor(dutyPaidCheckBox);
        dutyPaidCheckBoxCellEditor.setClickCountToStart(Params.editTableCellClickCount);

        dutyPaidCheckBoxCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift+Tab from duty paid goes back to the misc cost in column 16.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x10);
                       }
                       else
                       {
                           // Tab from the last column wraps round to cases requested in column 4,
                           // closing the cycle.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x04);
                       }
                       lastKeyEvent = null;
                    }
                }
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(17).
                    setCellEditor(dutyPaidCheckBoxCellEditor);
    }

    //=================================================================================================
    // private void scrollRowToVisible(int row)
    //=================================================================================================
    private void scrollRowToVisible(int row)
    {
        // Scrolls by moving the viewport to the top-left corner of the row's first cell, so the
        // row ends up at the top of the visible area rather than just inside it.
        JViewport viewport = this.transferOrderItemTableScrollPane.getViewport();
        // The true argument makes the rectangle include the intercell spacing.
        Rectangle rect = transferOrderItemTable.getCellRect(row, 0x0, true);
        viewport.setViewPosition(rect.getLocation());
        // The whole application frame in Params.frame is repainted after the view position
        // changes, not only this panel.
        Params.frame.repaint();
    }

   // Selects the row and starts editing the given cell once the event queue is free.
   private void editCell(final int row,
                         final int column) {
      // invokeLater lets the current key event and the editor that had focus finish before the
      // selection changes and a new editor starts.
      EventQueue.invokeLater(
         new Runnable() {
            public void run() {
               // Clearing first leaves only the target row selected, so getSelectedRow in the next
               // key handler returns this same row.
               transferOrderItemTable.clearSelection();
               transferOrderItemTable.addRowSelectionInterval(row, row);
               // editCellAt does nothing and returns false when the model reports the cell as not
               // editable, as it does for column 8 on most rows.
               transferOrderItemTable.editCellAt(row, column);
               transferOrderItemTable.requestFocus();
               // For duty paid, focus goes to the check box editor's component before the general
               // request on the next line.
               if (column == 17) {
                  ((CheckBoxCellEditor) transferOrderItemTable.getCellEditor(row, column)).getComponent().requestFocus();
               }
               ((DefaultCellEditor) transferOrderItemTable.getCellEditor(row, column)).getComponent().requestFocus();
            }
         });
   }

   /**
    * Maps a reason ID back to its name through the parallel vectors; an ID that is not in
    * transferReasonIDs gives null.
    */
   private String getTransferReasonName(int transferReasonID) {
      String transferReasonName = null;
      // Boxing the ID lets indexOf compare it with equals against the Integer elements.
      int i = transferReasonIDs.indexOf(new Integer(transferReasonID));
      if (i >= 0) {
         transferReasonName = transferReasonNames.elementAt(i);
      }
      return transferReasonName;
   }

   /**
    * Reverse lookup from a name to its reason ID. An unknown name gives 0, and so does the blank
    * name, which sits at index 0 with ID 0; save() and isCellEditable both treat 0 as no reason.
    */
   private int getTransferReasonID(String transferReasonName) {
      Integer transferReasonID = new Integer(0);
      // indexOf uses equals, so the match is exact and case sensitive, and names were trimmed when
      // loaded. A null name finds the first reason whose database name was null, if there is one.
      int i = transferReasonNames.indexOf(transferReasonName);
      if (i >= 0) {
         transferReasonID = transferReasonIDs.elementAt(i);
      }
      return transferReasonID.intValue();
   }

   /**
    * Rebuilds the reason lookup from tblStockTransferReason. The vectors are cleared in place, so
    * the combo box and auto-complete list built on them see the new contents.
    */
   private void getTransferReasons() throws Exception {
      transferReasonIDs.removeAllElements();
      transferReasonNames.removeAllElements();

      // The blank entry goes first so the combo box offers an empty choice and getTransferReasonID
      // returns 0 for it.
      transferReasonIDs.addElement(new Integer(0));
      transferReasonNames.addElement("");

      // Ordered by Name, so the reason choices appear alphabetically after the blank entry.
      String query =
         " select ID," +
         "	 Name from" +
         "	 tblStockTransferReason order by Name";
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         while (resultSet.next()) {
            int transferReasonID = resultSet.getInt(1);
            String transferReasonName = resultSet.getString(2);
            // Null names are stored as null rather than as empty text; all other names are
            // trimmed.
            if (transferReasonName != null) {
               transferReasonName = transferReasonName.trim();
            }
            transferReasonIDs.addElement(new Integer(transferReasonID));
            transferReasonNames.addElement(transferReasonName);
         }
         resultSet.close();
      }
      catch (SQLException ex) {
         // SQL errors are rewrapped with their SQL state and vendor error code in the message, the
         // same pattern used throughout this class.
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
   }

   /**
    * Finds the product code for an ID. An ID of 0 gives the empty code at index 0; an ID not in
    * the list gives null.
    */
   private String getProductCode(long productID) {
      String productCode = null;
      int i = productIDs.indexOf(new Long(productID));
      if (i >= 0) {
         productCode = productCodes.elementAt(i);
      }
      return productCode;
   }

   /**
    * Same lookup as getProductCode, returning the product's name instead; null when the ID is not
    * listed.
    */
   private String getProductName(long productID) {
      String productName = null;
      int i = productIDs.indexOf(new Long(productID));
      if (i >= 0) {
         productName = productNames.elementAt(i);
      }
      return productName;
   }

   /**
    * Returns the ID of the first product whose name equals the given one exactly, or 0 when none
    * does. setValueAt uses it to turn the chosen new product name into key 2.
    */
   private long getProductID(String productName) {
      Long productID = new Long(0);
      int i = productNames.indexOf(productName);
      if (i >= 0) {
         productID = productIDs.elementAt(i);
      }
      return productID.longValue();
   }

   /**
    * Reloads all products from tblProduct, sorted by ProductName, into the three parallel vectors.
    */
   private void getProducts() throws Exception {
      productIDs.removeAllElements();
      productCodes.removeAllElements();
      productNames.removeAllElements();

      // Entry 0 is the blank product with ID 0, so an empty name maps to ID 0 and back to an empty
      // code.
      productIDs.addElement(new Long(0));
      productCodes.addElement("");
      productNames.addElement("");

      String query =
         " select ID," +
         "	 ProductCode," +
         "        ProductName from" +
         "	 tblProduct order by ProductName";
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         while (resultSet.next()) {
            long productID = resultSet.getLong(1);
            String productCode = resultSet.getString(2);
            String productName = resultSet.getString(3);
            // Missing codes and names are stored as empty strings, so the product lists never hold
            // null.
            if (productCode != null) {
               productCode = productCode.trim();
            } else {
               productCode = "";
            }
            if (productName != null) {
               productName = productName.trim();
            } else {
               productName = "";
            }
            productIDs.addElement(new Long(productID));
            productCodes.addElement(productCode);
            productNames.addElement(productName);
         }
         resultSet.close();
      }
      catch (SQLException ex) {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
   }

   /**
    * Loads both lookup lists. It has to run before the reason and product columns are edited,
    * because the combo boxes list these vectors and save() and setValueAt search them to turn
    * names into IDs. Failures are shown in a dialog rather than thrown.
    */
   public void init() {
      try {
         getTransferReasons();
         getProducts();
      } catch (Exception ex) {
         JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Resets the panel to an empty state: order ID 0, no rows and no modified rows, freshly built
    * columns and hidden paging controls.
    */
   public void clear() {
      transferOrderID = 0;
      transferOrderItemModel.clear();
      setColumnSizes();
      setColumnCells();
      try {
         // With no rows both totals come out as 0, so the parent form's totals are reset too; any
         // failure here is ignored.
         setTotalDuty(transferOrderItemModel.getTotalDuty());
         setTotalMiscCost(transferOrderItemModel.getTotalMiscCost());
      } catch (Exception ex) {}
      navigateBack.setVisible(false);
      navigateForward.setVisible(false);
      navigateLabel.setVisible(false);
   }

   /**
    * Sets the order whose items the model's next query selects, then loads its first page.
    */
   public void find(long transferOrderID) {
      this.transferOrderID = transferOrderID;
      find();
   }

   /**
    * Runs the item query for the current transferOrderID, sort column and direction. finding is
    * true while the load runs, and setValueAt skips the transport cost update for requested
    * quantities while it is set.
    */
   private void find() {
      try {
         finding = true;
         transferOrderItemModel.executeQuery();
         finding = false;
      } catch (Exception ex) {
         // The flag is cleared on failure as well, so later edits recalculate transport cost
         // again.
         finding = false;
         JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
      // The load fires a full table change, so widths, renderers and editors are applied again.
      setColumnSizes();
      setColumnCells();
      // With no items the paging controls are hidden altogether.
      if (transferOrderItemModel.getRowCount() < 1) {
         transferOrderItemModel.clear();
         transferOrderItemModel.clear();
         setColumnSizes();
         setColumnCells();
         navigateBack.setVisible(false);
         navigateForward.setVisible(false);
         navigateLabel.setVisible(false);
      } else {
         transferOrderItemTable.addRowSelectionInterval(0,0);
         transferOrderItemTable.requestFocus();
         navigateBack.setVisible(true);
         navigateForward.setVisible(true);
         navigateLabel.setVisible(true);
         // After a fresh query the first page is showing, so Back starts disabled and Forward is
         // enabled only when loadRecordSet found more rows beyond this page.
         navigateBack.setEnabled(false);
         navigateForward.setEnabled(!transferOrderItemModel.getEndOfRecords());
      }
      // Totals are recomputed from the loaded rows and sent to the parent; failures here are
      // ignored.
      try {
         setTotalDuty(transferOrderItemModel.getTotalDuty());
         setTotalMiscCost(transferOrderItemModel.getTotalMiscCost());
      } catch (Exception ex) {}
   }

   // The parent form is reached by reflection, since it may be any of several form classes.
   private void setTransportCost(float transportCost) {
      try {
         // getMethod matches parameter types exactly and finds only public methods, so the parent
         // needs a public setTransportCost taking a Float object; one declared with a primitive
         // float is not found.
         Class[] parameterTypes = {Float.class};
         Object[] arguments = {new Float(transportCost)};
         Method setTransportCostMethod = parent.getClass().getMethod("setTransportCost", parameterTypes);
         // A missing method or a failure inside it is only printed to the error stream; the caller
         // carries on as if the cost had been set.
         setTransportCostMethod.invoke(parent, arguments);
      }
      catch (NoSuchMethodException ex) {
         ex.printStackTrace();
      }
      catch (IllegalAccessException ex) {
         ex.printStackTrace();
      }
      catch (InvocationTargetException ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Same reflective pattern as setTransportCost: the parent must expose a public
    * setTotalDuty(Float), and all failures are printed and swallowed.
    */
   private void setTotalDuty(float totalDuty) {
      try {
         Class[] parameterTypes = {Float.class};
         Object[] arguments = {new Float(totalDuty)};
         Method setTotalDutyMethod = parent.getClass().getMethod("setTotalDuty", parameterTypes);
         setTotalDutyMethod.invoke(parent, arguments);
      }
      catch (NoSuchMethodException ex) {
         ex.printStackTrace();
      }
      catch (IllegalAccessException ex) {
         ex.printStackTrace();
      }
      catch (InvocationTargetException ex) {
         ex.printStackTrace();
      }
   }

   /**
    * The parent must expose a public setTotalMiscCost(Float); the three reflective failures are
    * printed and swallowed here too.
    */
   private void setTotalMiscCost(float totalMiscCost) {
      try {
         Class[] parameterTypes = {Float.class};
         Object[] arguments = {new Float(totalMiscCost)};
         Method setTotalMiscCostMethod = parent.getClass().getMethod("setTotalMiscCost", parameterTypes);
         setTotalMiscCostMethod.invoke(parent, arguments);
      }
      catch (NoSuchMethodException ex) {
         ex.printStackTrace();
      }
      catch (IllegalAccessException ex) {
         ex.printStackTrace();
      }
      catch (InvocationTargetException ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Asks the parent whether this is a back order through a public no-argument getBackOrder.
    * Unlike the setters, failures propagate, and an exception thrown inside the parent's method is
    * unwrapped from InvocationTargetException and rethrown.
    */
   private boolean getBackOrder() throws Exception {
      try {
         // A null parameter type array passed to getMethod, and null arguments passed to invoke,
         // both stand for a method that takes no arguments.
         Class[] parameterTypes = null;
         Object[] arguments = null;
         Method getBackOrderMethod = parent.getClass().getMethod("getBackOrder", parameterTypes);
         // The result is cast to Boolean and unboxed, so the parent's method has to return a
         // boolean or Boolean.
         return((Boolean) getBackOrderMethod.invoke(parent, arguments)).booleanValue();
      }
      catch (NoSuchMethodException ex) {
         throw ex;
      }
      catch (IllegalAccessException ex) {
         throw ex;
      }
      catch (InvocationTargetException ex) {
         throw (Exception) ex.getCause();
      }
   }

   /**
    * Looks up the under bond case price from the price list attached to the destination warehouse,
    * valid on the order placed date. Rows are sorted by StartDate descending, so the first row is
    * the entry that started most recently on or before that date; no matching entry gives 0.
    */
   private float getProductUBCasePrice(long productID) throws Exception {
      float casePrice = 0.0f;
      LightDateField effectiveDate = new LightDateField();
      effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      try {
         // The order placed date comes from the parent; when it is null, or reading it fails, the
         // current date is used instead.
         if (getOrderPlacedDate() != null && !getOrderPlacedDate().equals("")) {
            effectiveDate.setDate(getOrderPlacedDate());
         } else {
            effectiveDate.setDate(Params.getCurrentDate());
         }
      } catch (Exception ex) {
         effectiveDate.setDate(Params.getCurrentDate());
      }
      // warehouseID must already have been set by setWarehouse; the IDs and the date are
      // concatenated into the SQL text.
      String query =
         " select tblPriceListProduct.CasePrice from" +
         "	 tblPriceListProduct," +
         "        tblPriceList," +
         "        tblWarehouse where" +
         "	 tblPriceListProduct.PriceListID = tblPriceList.ID and" +
         "    tblWarehouse.PriceListID = tblPriceList.ID and" +
         "    tblWarehouse.ID = " + warehouseID + " and" +
         "	 tblPriceListProduct.ProductID = " + productID + " and" +
         "    tblPriceListProduct.StartDate <= " + effectiveDate.getDBQueryDate() + " and" +
         "    (tblPriceListProduct.EndDate is null or tblPriceListProduct.EndDate >= " + effectiveDate.getDBQueryDate() + ") order by tblPriceListProduct.StartDate desc";
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         if (resultSet.next()) {
            casePrice = resultSet.getFloat(1);
         }
         resultSet.close();
      }
      catch (SQLException ex) {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      return casePrice;
   }

   /**
    * Reads the product's standard CaseDuty; 0 when the product row is missing.
    */
   private float getProductCaseDuty(long productID) throws Exception {
      float caseDuty = 0.0f;
      String query =
         " select CaseDuty from" +
         "   tblProduct where" +
         "  ID = " + productID;
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         if (resultSet.next()) {
            caseDuty = resultSet.getFloat(1);
         }
         resultSet.close();
      }
      catch (SQLException ex) {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      return caseDuty;
   }

   // Duty applies only when the warehouse's duty status adds duty to orders and the stock item is not duty paid.
   private float getCaseDuty(long stockItemID,
                             long productID,
                             float productCaseDuty) throws Exception {
      float caseDuty = 0.0f;
      // addDutyToOrders stays true when the warehouse row is missing, so the stock item's duty
      // paid flag alone then decides the result.
      boolean addDutyToOrders = true;
      String query =
         " select DutyStatusID from" +
         "   tblWarehouse where" +
         "  ID = " + warehouseID;
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         if (resultSet.next()) {
            int warehouseDutyStatusID = resultSet.getInt(1);
            // The warehouse's DutyStatusID is used directly as an index into
            // Params.addDutyToOrders.
            addDutyToOrders = Params.addDutyToOrders[warehouseDutyStatusID];
         }
         resultSet.close();
      }
      catch (SQLException ex) {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      // Worked example: for a warehouse whose status adds duty and a stock item with DutyPaid 'F',
      // a product case duty of 12.50 is returned unchanged; with DutyPaid 'T', or a status that
      // adds no duty, the result is 0.
      if (addDutyToOrders) {
         boolean dutyPaid = false;
         query =
            " select DutyPaid from" +
            "   tblStockItem where" +
            "  ID = " + stockItemID;
         try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
               String dutyPd = resultSet.getString(1);
               // Only the exact text 'T' counts as duty paid; null or any other value means not
               // paid.
               if (dutyPd != null && dutyPd.equals("T")) {
                  dutyPaid = true;
               }
            }
            resultSet.close();
         }
         catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
         }
         if (!dutyPaid) {
            caseDuty = productCaseDuty;
         } else {
            caseDuty = 0.0f;
         }
      }
      return caseDuty;
   }

   /**
    * Returns the stock item's DutyPaid flag as a boolean, counting a missing stock item as not
    * paid; the select methods store it in column 17.
    */
   private boolean getDutyPaid(long stockItemID) throws Exception {
      boolean dutyPaid = false;
      String query =
         " select DutyPaid from" +
         "	 tblStockItem where" +
         "	 ID = " + stockItemID;
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         if (resultSet.next()) {
            String dutyPd = resultSet.getString(1);
            if (dutyPd != null && dutyPd.equals("T")) {
               dutyPaid = true;
            }
         }
         resultSet.close();
      }
      catch (SQLException ex) {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      return dutyPaid;
   }

   /**
    * Opens a stock item chooser for adding rows, giving it the source warehouse in oldWarehouseID
    * and the parent's back order flag.
    */
   public void add() throws Exception {
      // The previous chooser, if any, is closed first, so the field only ever refers to one
      // chooser.
      if (chooseStockItem != null) {
         chooseStockItem.close();
      }
      // An open cell editor is stopped so its value is committed to the model before new rows
      // arrive.
      if (transferOrderItemTable.isEditing()) {
         ((DefaultCellEditor) transferOrderItemTable.getCellEditor()).stopCellEditing();
      }
      // add passes 0 in the last two arguments where assignStock passes the selected row's item ID
      // and product ID. getBackOrder is evaluated before the constructor runs, so a parent without
      // that method makes add throw before any chooser exists.
      chooseStockItem =
         new ChooseStockItem(
            this,
            parentFrame,
            0L,
            oldWarehouseID,
            5,
            getBackOrder(),
            0,
            0L);
   }

   // Shows a dialog for any products that the customer does not yet list as stocked.
   private void checkCustomerStockedProducts(final long customerID,
                                             Vector products) throws Exception {
      // Each product vector holds the stock item ID, product ID, code, name, rotation number and
      // best before date at positions 0 to 5. A product counts as missing when
      // tblCustomerProductStocked has no row for this customer and product ID.
      final Vector missingProducts = new Vector();
      for (int i = 0; i < products.size(); i++) {
         Vector product = (Vector) products.elementAt(i);
         Long stockItemID = (Long) product.elementAt(0);
         Long productID = (Long) product.elementAt(1);
         String productCode = (String) product.elementAt(2);
         String productName = (String) product.elementAt(3);
         String rotationNumber = (String) product.elementAt(4);
         String bestBeforeDate = (String) product.elementAt(5);
         boolean exists = false;
         // One query per product, with the customer and product IDs concatenated into the SQL.
         String query =
            " select ID from" +
            "   tblCustomerProductStocked where" +
            "  CustomerID = " + customerID + " and" +
            "    ProductID = " + productID;
         try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
               exists = true;
            }
            resultSet.close();
         }
         catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
         }
         if (!exists) {
            missingProducts.addElement(product);
         }
      }
      // Nothing is shown when every product is already listed for the customer.
      if (!missingProducts.isEmpty()) {
         final MissingCustomerProductsStocked missingCustomerProductsStocked = new MissingCustomerProductsStocked(this, parentFrame);
         final EscapeDialog dialog = new EscapeDialog(parentFrame, "Missing Customer Product Stocked", false);
         // The missing products panel loads its data only once the dialog window has opened.
         dialog.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
               missingCustomerProductsStocked.init();
               missingCustomerProductsStocked.find(customerID, missingProducts);
            }
         });
         JButton okay = new JButton("Ok");
         okay.setPreferredSize(new Dimension(75, 25));
         // Ok saves the panel's entries and closes the dialog; when saving fails the error is
         // shown over the dialog and the dialog stays open.
         okay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
               try {
                  missingCustomerProductsStocked.save();
                  dialog.dispose();
               } catch (Exception ex) {
                  JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
               }
            }
         });
         JPanel buttonPanel = new JPanel();
         buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
         buttonPanel.add(okay);
         JPanel controlPanel = new JPanel();
         controlPanel.setLayout(new BorderLayout(5, 5));
         controlPanel.add(buttonPanel, BorderLayout.NORTH);
         controlPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
         // Builds the heading in the singular for one product and in the plural for more than one.
         String missingText = "The following product";
         if (missingProducts.size() > 1) {
            missingText += "s are not currently listed as stocked products for the customer";
         } else {
            missingText += " is not currently listed as a stocked product for the customer";
         }
         JLabel missingTextLabel = new JLabel(missingText);
         missingTextLabel.setForeground(Color.red);
         JPanel panel = new JPanel();
         panel.setLayout(new BorderLayout(0, 5));
         panel.add(missingTextLabel, BorderLayout.NORTH);
         panel.add(missingCustomerProductsStocked, BorderLayout.CENTER);
         panel.add(controlPanel, BorderLayout.EAST);
         panel.setBorder(new EmptyBorder(10, 10, 10, 10));
         dialog.getContentPane().add(panel, BorderLayout.CENTER);
         dialog.pack();
         Point point = parentFrame.getLocation();
         int frameHeight = parentFrame.getHeight();
         int frameWidth = parentFrame.getWidth();
         int dialogHeight = dialog.getHeight();
         int dialogWidth = dialog.getWidth();
         // Centres the dialog over the frame. Example: a 1000 by 800 frame and a 400 by 300 dialog
         // give an offset of 300 across and 250 down from the frame's top-left corner.
         int translateX = frameWidth/2 - dialogWidth/2;
         int translateY = frameHeight/2 - dialogHeight/2;
         point.translate(translateX, translateY);
         dialog.setLocation(point);
         dialog.setVisible(true);
      }
   }

   /**
    * Adds one chosen stock item as a new row at the end of the table, with its case price, duty
    * figures and duty paid flag looked up now, then checks the products against the destination
    * warehouse's reserve customer.
    */
   public void selectProduct(Long stockItemID,
                             Long productID,
                             String productCode,
                             String productName,
                             String rotationNumber,
                             String bestBeforeDate) throws Exception {
      // These formatting fields turn the looked-up floats into display text with
      // Params.amountFormat, the same text the cells hold after loading.
      LightAmountField ubCasePrice = new LightAmountField();
      ubCasePrice.setAmountFormat(Params.amountFormat);
      LightAmountField caseDuty = new LightAmountField();
      caseDuty.setAmountFormat(Params.amountFormat);
      LightAmountField dutyElement = new LightAmountField();
      dutyElement.setAmountFormat(Params.amountFormat);
      ubCasePrice.setAmount(getProductUBCasePrice(productID.longValue()));
      caseDuty.setAmount(getProductCaseDuty(productID.longValue()));
      // The duty element is the product's case duty passed through getCaseDuty, so it is 0 when
      // the warehouse status adds no duty or the stock item is already duty paid.
      dutyElement.setAmount(getCaseDuty(stockItemID.longValue(), productID.longValue(), (float) caseDuty.getAmount()));
      boolean dutyPaid = getDutyPaid(stockItemID);
      // rowId ends up equal to the current row count in both branches, so the new row is always
      // appended after the last one.
      int rowId = 0;
      if (transferOrderItemModel.getRowCount() > 0) {
         rowId = transferOrderItemModel.getRowCount();
      }
      // addRow inserts an empty row, marks it modified and fires a full table change, so the
      // columns are set up again before the row is selected.
      transferOrderItemModel.addRow(rowId);
      setColumnSizes();
      setColumnCells();
      transferOrderItemTable.addRowSelectionInterval(rowId, rowId);
      scrollRowToVisible(rowId);
      // Key 1 holds the product and key 3 the chosen stock item as the row's old stock item. Key 0
      // stays null, which marks the row as unsaved for save() and checkDBRow.
      transferOrderItemModel.setKeyValueAt(productID, rowId, 1);
      transferOrderItemModel.setKeyValueAt(stockItemID, rowId, 3);
      // Each setValueAt below also marks the row modified. Columns 13 to 15 are reformatted as
      // amounts, and the changes to 14 and 15 push a new total duty to the parent.
      transferOrderItemModel.setValueAt(productCode, rowId, 0);
      transferOrderItemModel.setValueAt(productName, rowId, 1);
      transferOrderItemModel.setValueAt(rotationNumber, rowId, 2);
      transferOrderItemModel.setValueAt(bestBeforeDate, rowId, 3);
      transferOrderItemModel.setValueAt(ubCasePrice.getText(), rowId, 13);
      transferOrderItemModel.setValueAt(caseDuty.getText(), rowId, 14);
      transferOrderItemModel.setValueAt(dutyElement.getText(), rowId, 15);
      transferOrderItemModel.setValueAt(new Boolean(dutyPaid), rowId, 17);
      // The vector is built in the layout checkCustomerStockedProducts reads: stock item ID,
      // product ID, code, name, rotation number, best before date.
      Vector product = new Vector();
      product.addElement(stockItemID);
      product.addElement(productID);
      product.addElement(productCode);
      product.addElement(productName);
      product.addElement(rotationNumber);
      product.addElement(bestBeforeDate);
      Vector products = new Vector();
      products.addElement(product);
      long customerID = 0;
      // The stocked-products check runs only when the destination warehouse has a reserve
      // customer; a missing warehouse row or a ReserveCustomerID of 0 skips it.
      String query =
         " select ReserveCustomerID from" +
         "   tblWarehouse where" +
         "  ID = " + warehouseID;
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         if (resultSet.next()) {
            customerID = resultSet.getLong(1);
         }
         resultSet.close();
      }
      catch (SQLException ex) {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      if (customerID != 0) {
         checkCustomerStockedProducts(customerID, products);
      }
   }

    /**
     * Handles a batch of chosen stock items. Each product vector has the six values selectProduct
     * takes, plus a back order item ID at position 6.
     */
    public void selectProducts(Vector products)
        throws Exception {

        // The three amount fields are reused for every product; each one is set again before its
        // text is copied into the row.
        LightAmountField ubCasePrice = new LightAmountField();
		ubCasePrice.setAmountFormat(Params.amountFormat);

        LightAmountField caseDuty = new LightAmountField();
		caseDuty.setAmountFormat(Params.amountFormat);

        LightAmountField dutyElement = new LightAmountField();
		dutyElement.setAmountFormat(Params.amountFormat);

        for (int i=0;i < products.size();i++) {

            Vector product = (Vector) products.elementAt(i);

            Long stockItemID = (Long) product.elementAt(0);
            Long productID = (Long) product.elementAt(1);
            String productCode = (String) product.elementAt(2);
            String productName = (String) product.elementAt(3);
            String rotationNumber = (String) product.elementAt(4);
            String bestBeforeDate = (String) product.elementAt(5);
            // Cast to Integer, so the supplier of the vector has to put an Integer at position 6.
            Integer backOrderItemID = (Integer) product.elementAt(6);

			int rowId = 0;

            // A back order item ID of 0 appends and selects a new row; any other value makes the
            // product fill the row currently selected in the table.
            if (backOrderItemID.intValue() == 0) {

				// create a new row for each product and select

				if (transferOrderItemModel.getRowCount() > 0) {
					rowId = transferOrderItemModel.getRowCount();
				}

				transferOrderItemModel.addRow(rowId);

				setColumnSizes();
				setColumnCells();

				transferOrderItemTable.addRowSelectionInterval(rowId, rowId);
				scrollRowToVisible(rowId);

			}
			else {
				// With a non-zero back order item ID the values below overwrite the selected row,
				// including its product and old stock item keys.
				rowId = transferOrderItemTable.getSelectedRow();
			}

            ubCasePrice.setAmount(getProductUBCasePrice(productID.longValue()));
            caseDuty.setAmount(getProductCaseDuty(productID.longValue()));
            dutyElement.setAmount(getCaseDuty(stockItemID.longValue(), productID.longValue(), (float) caseDuty.getAmount()));

            // check if duty is paid on stock item

            boolean dutyPaid = getDutyPaid(stockItemID);

            // Keys and cells are filled exactly as in selectProduct; key 0 is left as it was, so a
            // saved row keeps its item ID.
            transferOrderItemModel.setKeyValueAt(productID, rowId, 1);
            transferOrderItemModel.setKeyValueAt(stockItemID, rowId, 3);

            transferOrderItemModel.setValueAt(productCode, rowId, 0);
            transferOrderItemModel.setValueAt(productName, rowId, 1);
            transferOrderItemModel.setValueAt(rotationNumber, rowId, 2);
            transferOrderItemModel.setValueAt(bestBeforeDate, rowId, 3);

            transferOrderItemModel.setValueAt(ubCasePrice.getText(), rowId, 13);
            transferOrderItemModel.setValueAt(caseDuty.getText(), rowId, 14);
            transferOrderItemModel.setValueAt(dutyElement.getText(), rowId, 15);

            transferOrderItemModel.setValueAt(new Boolean(dutyPaid), rowId, 17);

        }

        // check the products against the warehouse's reserve customer

        long customerID = 0;

        // The reserve customer check runs once after the loop, over the whole list of products at
        // once.
        String query = " select "
                     + "ReserveCustomerID "
                     + "from "
                     + "tblWarehouse "
                     + "where "
                     + "ID = "
                     + warehouseID;

        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if (resultSet.next()) {
                customerID = resultSet.getLong(1);
            }
            resultSet.close();

        }
        catch(SQLException ex) {

            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());

        }

        if (customerID != 0) {

            checkCustomerStockedProducts(customerID, products);

        }

    }

    public void setOldWarehouse(long oldWarehouseID) {

        // The source warehouse: add and assignStock hand it to ChooseStockItem, getTransportCost
        // reads its reserve and tariff settings, and updateProductTransactions reads its reserve
        // customer and stock asset flag.
        this.oldWarehouseID = oldWarehouseID;

    }

    /**
     * Sets the destination warehouse and loads its RH&D rate for the order placed date. The rate
     * fields feed the RH&D calculation in the model's save(), so this must run before save.
     */
    public void setWarehouse(long warehouseID)
        throws Exception {

        // warehouseID is also read by the price, duty, allocation, stock and transaction queries
        // elsewhere in this class.
        this.warehouseID = warehouseID;

        LightDateField effectiveDate = new LightDateField();
		effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

		// The placed date comes from the parent form; when that leaves the field empty, the
		// current date is used.
		effectiveDate.setDate(getOrderPlacedDate());

		if (effectiveDate.getText().equals("")) {

			effectiveDate.setDate(Params.getCurrentDate());

		}

        // Selects RH&D rates for this warehouse that are not tied to a supplier, meaning
        // SupplierID is null or 0, and took effect on or before the date; newest first, so the
        // first row is the rate in force.
        String query = " select "
                     + "tblWarehouseRHD.Cost, "
                     + " tblWarehouseRHD.CostPer, "
                     + " tblWarehouse.HalfRateVolume "
                     + "from "
                     + "tblWarehouseRHD "
                     + "left join tblWarehouse on "
                     + "   tblWarehouse.ID = tblWarehouseRHD.WarehouseID "
                     + "where "
                     + "tblWarehouseRHD.WarehouseID = "
                     + this.warehouseID
                     + " and "
                     + "(tblWarehouseRHD.SupplierID is null or tblWarehouseRHD.SupplierID = 0) and "
                     + "tblWarehouseRHD.EffectiveDate <= "
                     + effectiveDate.getDBQueryDate()
					 + " order by tblWarehouseRHD.EffectiveDate desc";


		try {

			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            // When no rate matches, the three fields keep the values from an earlier setWarehouse
            // call, or their initial zeros.
            if (resultSet.next()) {

                warehouseRHDCost = resultSet.getFloat(1);
                warehouseRHDCostPer = resultSet.getInt(2);
                warehouseHalfRateVolume = resultSet.getFloat(3);

            }
			resultSet.close();

		}
		catch(SQLException ex) {

			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());

		}

    }

    /**
     * Stores the order ID and landed date that the model's save() writes with, then saves. The
     * landed date is required whenever a row with a new rotation number needs a new stock item.
     */
    public void save(long transferOrderID, LightDateField landedAtWarehouseDate)
        throws Exception {

        this.transferOrderID = transferOrderID;

        this.landedAtWarehouseDate = landedAtWarehouseDate;

        save();

    }

    private void save()
        throws Exception {

        // A cell still being edited is stopped first so its value reaches the model and its row is
        // listed in modifiedRows.
        if (transferOrderItemTable.isEditing()) {

            ((DefaultCellEditor) transferOrderItemTable.getCellEditor()).stopCellEditing();

        }

        try {

            // The model writes each modified row along with the stock changes. Nothing here
            // commits, so the caller decides when to commit or roll back.
            transferOrderItemModel.save();

        }
        catch (Exception e) {

            throw e;

        }

        setColumnSizes();
        setColumnCells();

    }

    /**
     * Passes the invoice number and date to the model, which records or removes a product
     * transaction for each row in the model.
     */
    public void updateProductTransactions(String invoiceNumber, LightDateField invoiceDate)
        throws Exception {

        transferOrderItemModel.updateProductTransactions(invoiceNumber, invoiceDate);

    }

    /**
     * Deletes the selected rows after confirmation, reversing the stock movements of saved rows,
     * then commits.
     */
    public void delete()
        throws Exception {

        if (transferOrderItemTable.isEditing()) {

            ((DefaultCellEditor) transferOrderItemTable.getCellEditor()).stopCellEditing();

        }

        // Anything other than Yes, including closing the dialog, cancels the delete.
        int option = JOptionPane.showConfirmDialog(parentFrame, "Delete the selected record(s)", "Delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        if (option != JOptionPane.YES_OPTION) {

            return;

        }

		int rowId = 0;

        if (transferOrderItemTable.getSelectedRowCount() > 0) {

            rowId = transferOrderItemTable.getSelectedRow();

            int[] selectRows = transferOrderItemTable.getSelectedRows();

            // Rows are removed from the highest index down, so removing one does not shift the
            // indexes of rows still waiting to be removed.
            for (int i = transferOrderItemTable.getSelectedRowCount() - 1; i >= 0; i--) {

				rowId = selectRows[i];

				try {

					// For a saved row, deleteRow reverses its stock and allocation changes and
					// deletes the database row; an unsaved row is only dropped from the model.
					transferOrderItemModel.deleteRow(rowId);

				}
				catch (Exception e) {

					throw e;

				}

				// After each removal the row above the deleted one is selected, or row 0 when the
				// first row went.
				if (transferOrderItemModel.getRowCount() > 0) {

					transferOrderItemTable.clearSelection();

					if (rowId == 0) {

						transferOrderItemTable.addRowSelectionInterval(0,0);

					}
					else {

						transferOrderItemTable.addRowSelectionInterval(rowId - 1,rowId - 1);

					}

				}

            }

            // The commit runs on the db connection once all selected rows are processed; if it
            // fails a rollback is tried and the error shown, without throwing.
            try {

                DatabaseManager.commit("db");

            }
            catch (Exception ce) {

                try {

                    DatabaseManager.rollback("db");

                }
                catch (Exception e) {
                }

                JOptionPane.showMessageDialog(parentFrame, "Could not commit the transaction\n" + ce.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

            }

        }
        else {

            throw new Exception("No Row Selected");

        }

    }

    /**
     * True when any row in the model has been added or edited since the last load or save.
     */
    public boolean modified() {

        return transferOrderItemModel.modified();

    }

    /**
     * Reads the order number from the parent's public no-argument getTransferOrderNumber.
     * Reflection failures propagate unchanged, and an exception thrown by the parent's method
     * arrives still wrapped in InvocationTargetException.
     */
    private String getTransferOrderNumber()
        throws Exception {

        String transferOrderNumber = null;

        try {

            Class[] parameterTypes = null;
            Object[] arguments = null;

            Method getTransferOrderNumberMethod = parent.getClass().getMethod("getTransferOrderNumber", parameterTypes);
            transferOrderNumber = (String) getTransferOrderNumberMethod.invoke(parent, arguments);

            return transferOrderNumber;

        }
        catch(NoSuchMethodException e) {

            throw e;

        }
        catch(IllegalAccessException e) {

            throw e;

        }
        catch(InvocationTargetException e) {

            throw e;

        }

    }

    /**
     * Gets the parent's order placed date as a String through reflection and returns it parsed
     * into a Calendar with the application's date format.
     */
    private Calendar getOrderPlacedDate()
        throws Exception {

        LightDateField orderPlacedDate = new LightDateField();
		orderPlacedDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

        try {

            Class[] parameterTypes = null;
            Object[] arguments = null;

            Method getOrderPlacedDateMethod = parent.getClass().getMethod("getOrderPlacedDate", parameterTypes);
            // The parent's method has to return a String; any other type fails the cast.
            orderPlacedDate.setDate((String) getOrderPlacedDateMethod.invoke(parent, arguments));

        }
        catch(NoSuchMethodException e) {

            throw e;

        }
        catch(IllegalAccessException e) {

            throw e;

        }
        catch(InvocationTargetException e) {

            throw e;

        }

        return orderPlacedDate.getDate();

    }

    /**
     * Returns the parent's warehouse postcode; getTransportCost uses it to choose a distribution
     * tariff.
     */
    private String getWarehousePostcode()
        throws Exception {

        String warehousePostcode = null;

        try {

            Class[] parameterTypes = null;
            Object[] arguments = null;

            Method getWarehousePostcodeMethod = parent.getClass().getMethod("getWarehousePostcode", parameterTypes);
            warehousePostcode = (String) getWarehousePostcodeMethod.invoke(parent, arguments);

            return warehousePostcode;

        }
        catch(NoSuchMethodException e) {

            throw e;

        }
        catch(IllegalAccessException e) {

            throw e;

        }
        catch(InvocationTargetException e) {

            throw e;

        }

    }

    /**
     * Reads the parent's warehouse reference with the same reflective no-argument call as the
     * other getters.
     */
    private String getWarehouseReference()
        throws Exception {

        String warehouseReference = null;

        try {

            Class[] parameterTypes = null;
            Object[] arguments = null;

            Method getWarehouseReferenceMethod = parent.getClass().getMethod("getWarehouseReference", parameterTypes);
            warehouseReference = (String) getWarehouseReferenceMethod.invoke(parent, arguments);

            return warehouseReference;

        }
        catch(NoSuchMethodException e) {

            throw e;

        }
        catch(IllegalAccessException e) {

            throw e;

        }
        catch(InvocationTargetException e) {

            throw e;

        }

    }

    /**
     * A missing or inaccessible actionSave method on the parent is only printed. Only an
     * exception thrown inside the parent's actionSave propagates.
     */
    private void actionSave()
        throws Exception {

        try {

            Class[] parameterTypes = null;
            Object[] arguments = null;

            Method saveMethod = parent.getClass().getMethod("actionSave", parameterTypes);
            saveMethod.invoke(parent, arguments);

        }
        catch(NoSuchMethodException e) {
			e.printStackTrace();

        }
        catch(IllegalAccessException e) {
			e.printStackTrace();

        }
        catch(InvocationTargetException e) {

            throw e;

        }

    }

    /**
     * Counts the rows held in the model, meaning the current page plus any rows added since it
     * loaded, not every item saved for the order.
     */
    public int getNumberOfItems() {

		return transferOrderItemModel.getRowCount();

    }

    /**
     * Adds a quantity, given as whole cases plus loose bottles, to CasesTaken on the reserve
     * customer's share of the product's latest allocation. Negative quantities reduce it, which is
     * how deletes and reduced requests give cases back.
     */
    public static void updateAllocationCasesTaken(long warehouseID, long productID, Calendar orderPlacedDate, int wholeCases, int looseBottles)
        throws Exception {

		// find the warehouse's reserve customer

		long customerID = 0;

		// Warehouse 9 uses a fixed customer ID; every other warehouse looks up its
		// ReserveCustomerID.
		if (warehouseID == 9) {

			customerID = 4979;

		}
		else {

			String query = " select "
						 + "ReserveCustomerID "
						 + "from "
						 + "tblWarehouse "
						 + "where "
						 + "ID = "
						 + warehouseID;

			try {

				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

				if (resultSet.next()) {

					customerID = resultSet.getLong(1);

				}
				resultSet.close();

			}
			catch(SQLException ex) {

				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());

			}

		}

		// Without a reserve customer there is no allocation share to update, so the method does
		// nothing.
		if (customerID == 0) {

			return;

		}

		LightDateField effectiveDate = new LightDateField();
		effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

		// The order placed date picks the allocation; without one, or on any failure, the current
		// date is used.
		try {

			if (orderPlacedDate != null) {
				effectiveDate.setDate(orderPlacedDate);
			}
			else {
				effectiveDate.setDate(Params.getCurrentDate());
			}

		}
		catch(Exception ex) {
			effectiveDate.setDate(Params.getCurrentDate());
		}

		// convert bottles to cases

		int bottlesPerCase = 0;

		String query = " select "
					 + "BottlesPerCase "
					 + "from "
					 + "tblProduct "
					 + "where "
					 + "ID = "
					 + productID;

		try {

			ResultSet resultSet3 = DatabaseManager.executeQuery("db_statement3", query);

			if (resultSet3.next()) {

				bottlesPerCase = resultSet3.getInt(1);

			}
			resultSet3.close();

		}
		catch(SQLException ex) {

			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());

		}
		catch(Exception ex) {
			throw ex;
		}

		// Worked example: 2 whole cases and 3 loose bottles of a 12-bottle product make 27
		// bottles, which is 2.25 cases added to CasesTaken; -2 and -3 give -2.25.
		int totalBottles = (wholeCases * bottlesPerCase) + looseBottles;

		float totalCases = (float) totalBottles / (float) bottlesPerCase;

		int allocationID = 0;

		// Takes the latest allocation dated on or before the effective date. With none,
		// allocationID stays 0 and the update matches only rows whose ProductAllocationID is 0.
		query = " select "
			  + "ID "
			  + "from "
			  + "tblProductAllocation "
			  + "where "
			  + "ProductID = "
			  + productID
			  + " and "
			  + "AllocationDate <= "
			  + effectiveDate.getDBQueryDate()
			  + " order by AllocationDate desc";

		try {

			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

			if (resultSet.next()) {

				allocationID = resultSet.getInt(1);

			}
			resultSet.close();

		}
		catch(SQLException ex) {

			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());

		}
		catch(Exception ex) {
			throw ex;
		}

		// CasesTaken is updated in place with the fractional case count, so repeated calls
		// accumulate.
		String saveStatement = " update tblCustomerProductAllocation "
							 + "set "
							 + "   CasesTaken = CasesTaken + "
							 + totalCases
							 + " where "
							 + " CustomerID = "
							 + customerID
							 + " and "
							 + "   ProductAllocationID = "
							 + allocationID;

		try {

			DatabaseManager.executeUpdate("db_statement", saveStatement);

		}
		catch(SQLException ex) {

			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());

		}
		catch(Exception ex) {
			throw ex;
		}

	}

    /**
     * Takes a quantity off a stock item and off the tblStock row it belongs to, then writes an
     * audit trail row with the before and after levels of both. Positive quantities remove stock
     * and negative ones put it back; both updates and the audit insert run without a commit.
     */
    public static void updateStock(long stockItemID, long productID, long transferOrderID, long transferOrderItemID, int wholeCases, int looseBottles, String description)
        throws Exception {

        try {

			int totalBottles = 0;
			int bottlesPerCase = 0;

			String query = " select "
						 + "BottlesPerCase "
						 + "from "
						 + "tblProduct "
						 + "where "
						 + "ID = "
						 + productID;

			ResultSet resultSet3 = DatabaseManager.executeQuery("db_statement3", query);

			if (resultSet3.next()) {

				bottlesPerCase = resultSet3.getInt(1);

			}
			resultSet3.close();

			// Loose bottles of a full case or more are folded into whole cases. Example with 12
			// per case: 1 case and 14 bottles becomes 2 cases and 2 bottles. For -14 bottles the
			// integer division gives -14 / 12 = -1 before Math.floor, so the result is -1 case and
			// -2 bottles.
			if (Math.abs(looseBottles) >= bottlesPerCase) {

				int cases = (int) Math.floor(looseBottles / bottlesPerCase);
				wholeCases += cases;

				looseBottles -= (cases * bottlesPerCase);

			}

			String rotationNumber = "";
			int stockItemCases = 0;
			int stockItemLooseBottles = 0;
			int stockItemTotalBottles = 0;
			int stockCases = 0;
			int stockLooseBottles = 0;
			int stockTotalBottles = 0;

			// The item and stock levels before the change are read for the audit trail.
			query = " select "
				  + "tblStockItem.RotationNumber, "
				  + "    tblStockItem.WholeCases, "
				  + "    tblStockItem.LooseBottles, "
				  + "    tblStockItem.TotalBottles, "
				  + "    tblStock.WholeCases, "
				  + "    tblStock.LooseBottles, "
				  + "    tblStock.TotalBottles "
				  + "from "
				  + "  tblStockItem, "
				  + "    tblStock "
				  + "where "
				  + "  tblStock.ID = tblStockItem.StockID and "
				  + "  tblStockItem.ID = "
				  + stockItemID;

			resultSet3 = DatabaseManager.executeQuery("db_statement3", query);

			if (resultSet3.next()) {

				rotationNumber = resultSet3.getString(1);
				stockItemCases = resultSet3.getInt(2);
				stockItemLooseBottles = resultSet3.getInt(3);
				stockItemTotalBottles = resultSet3.getInt(4);
				stockCases = resultSet3.getInt(5);
				stockLooseBottles = resultSet3.getInt(6);
				stockTotalBottles = resultSet3.getInt(7);

			}
			resultSet3.close();

			// When the stock item has fewer loose bottles than asked for, one more whole case is
			// taken and the surplus is returned as negative loose bottles. Example with 12 per
			// case: 3 bottles asked with 1 loose on hand gives 1 case and -9 bottles, so the item
			// loses a case and gains 9 loose, 3 bottles net. The new value is negative, so the
			// loop stops after one pass as long as the item's loose count is zero or more.
			if (looseBottles > 0) {

				while (stockItemLooseBottles < looseBottles) {

					wholeCases++;

					looseBottles = (bottlesPerCase - looseBottles) * -1;

				}

			}

			// Whole cases beyond what the item holds are taken as bottles instead. Example with 12
			// per case: 5 cases asked of an item holding 3 become 3 cases plus 24 extra loose
			// bottles.
			if (wholeCases > stockItemCases) {

				looseBottles = looseBottles + ((wholeCases - stockItemCases) * bottlesPerCase);
				wholeCases = wholeCases - (wholeCases - stockItemCases);

			}

			// The total is recomputed from the adjusted cases and bottles, and it still equals the
			// original request in bottles: 1 case and -9 bottles is 3, as asked.
			totalBottles = (wholeCases * bottlesPerCase) + looseBottles;

			String saveStatement = " update tblStockItem "
								 + "set "
								 + "    WholeCases = WholeCases - "
								 + wholeCases
								 + ", "
								 + "    LooseBottles = LooseBottles - "
								 + looseBottles
								 + ", "
								 + "    TotalBottles = TotalBottles - "
								 + totalBottles
								 + " where "
								 + "  ID = "
								 + stockItemID;

			DatabaseManager.executeUpdate("db_statement", saveStatement);

			// The parent stock row is found through the stock item's StockID, so it changes by
			// exactly the same amounts as the item.
			saveStatement = " update tblStock "
						  + "set "
						  + "    WholeCases = WholeCases - "
						  + wholeCases
						  + ", "
						  + "    LooseBottles = LooseBottles - "
						  + looseBottles
						  + ", "
						  + "    TotalBottles = TotalBottles - "
						  + totalBottles
						  + " where "
						  + "  ID = (   "
						  + "select StockID "
						  + "  from "
						  + "  tblStockItem "
						  + "  where "
						  + "  ID = "
						  + stockItemID
						  + ")";

			DatabaseManager.executeUpdate("db_statement", saveStatement);

			// get stock details

			int stockItemCasesNew = 0;
			int stockItemLooseBottlesNew = 0;
			int stockItemTotalBottlesNew = 0;
			int stockCasesNew = 0;
			int stockLooseBottlesNew = 0;
			int stockTotalBottlesNew = 0;

			// The levels after both updates are read back for the audit row.
			query = " select "
				  + "tblStockItem.WholeCases, "
				  + "    tblStockItem.LooseBottles, "
				  + "    tblStockItem.TotalBottles, "
				  + "    tblStock.WholeCases, "
				  + "    tblStock.LooseBottles, "
				  + "    tblStock.TotalBottles "
				  + "from "
				  + "  tblStockItem, "
				  + "    tblStock "
				  + "where "
				  + "  tblStock.ID = tblStockItem.StockID and "
				  + "  tblStockItem.ID = "
				  + stockItemID;

			resultSet3 = DatabaseManager.executeQuery("db_statement3", query);

			if (resultSet3.next()) {

				stockItemCasesNew = resultSet3.getInt(1);
				stockItemLooseBottlesNew = resultSet3.getInt(2);
				stockItemTotalBottlesNew = resultSet3.getInt(3);
				stockCasesNew = resultSet3.getInt(4);
				stockLooseBottlesNew = resultSet3.getInt(5);
				stockTotalBottlesNew = resultSet3.getInt(6);

			}
			resultSet3.close();

			// write record to stock audit trail

			long stockAuditTrailID = IDGenerator.getID("tblStockAuditTrail", "ID");

			LightDateTimeField entryDateTime = new LightDateTimeField();
			entryDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
			entryDateTime.setDateTime(Params.getCurrentTime());

			// A non-null description is escaped and quoted; a null one is concatenated as the word
			// null, which the SQL takes as NULL.
			if (description != null) {

				description = "'" + StringManager.SQLStringFormat(description) + "'";

			}

			saveStatement = " insert into tblStockAuditTrail"
						  + "("
						  + "ID, "
						  + " EntryDateTime, "
						  + " Description, "
						  + " StockItemID, "
						  + " TransferOrderID, "
						  + " TransferOrderItemID, "
						  + " StockItemCasesOld, "
						  + " StockItemLooseBottlesOld, "
						  + " StockItemTotalBottlesOld, "
						  + " StockCasesOld, "
						  + " StockLooseBottlesOld, "
						  + " StockTotalBottlesOld, "
						  + " StockItemCasesNew, "
						  + " StockItemLooseBottlesNew, "
						  + " StockItemTotalBottlesNew, "
						  + " StockCasesNew, "
						  + " StockLooseBottlesNew, "
						  + " StockTotalBottlesNew"
						  + ") values ("
						  + stockAuditTrailID
						  + ","
						  + entryDateTime.getDBDateTime()
						  + ","
						  + description
						  + ","
						  + stockItemID
						  + ","
						  + transferOrderID
						  + ","
						  + transferOrderItemID
						  + ","
						  + stockItemCases
						  + ","
						  + stockItemLooseBottles
						  + ","
						  + stockItemTotalBottles
						  + ","
						  + stockCases
						  + ","
						  + stockLooseBottles
						  + ","
						  + stockTotalBottles
						  + ","
						  + stockItemCasesNew
						  + ","
						  + stockItemLooseBottlesNew
						  + ","
						  + stockItemTotalBottlesNew
						  + ","
						  + stockCasesNew
						  + ","
						  + stockLooseBottlesNew
						  + ","
						  + stockTotalBottlesNew
						  + ")";

			// The audit row links the change to the transfer order and the item it came from.
			DatabaseManager.executeUpdate("db_statement", saveStatement);

        }
        catch(SQLException exe) {

            throw new Exception(exe.getMessage() + " [" + exe.getSQLState() + "]" + " Database error code:" + exe.getErrorCode());

        }

    }

    /**
     * Lets the user choose a source stock item for the selected row when it has none yet, by
     * opening a chooser for that row's item and product.
     */
    public void assignStock()
        throws Exception {

        if (transferOrderItemTable.isEditing()) {

            ((DefaultCellEditor) transferOrderItemTable.getCellEditor()).stopCellEditing();

        }

        // With no row selected the call does nothing.
        if (transferOrderItemTable.getSelectedRowCount() <= 0) {

            return;

        }

        // Keys are read for selectedRow, the lowest selected row cached by the selection listener.
        // Key 0 is read as the Integer item ID that a saved row carries.
        int itemID = ((Integer) transferOrderItemModel.getKeyValueAt(selectedRow, 0)).intValue();
        long productID = ((Long) transferOrderItemModel.getKeyValueAt(selectedRow, 1)).longValue();
        long oldStockItemID = ((Long) transferOrderItemModel.getKeyValueAt(selectedRow, 3)).longValue();
        String rotationNumber = (String) transferOrderItemModel.getValueAt(selectedRow, 9);

        // A row that already has an old stock item cannot be assigned another one here.
        if (oldStockItemID != 0) {

            throw new Exception("A stock item has already been assigned to the transfer order item");

        }

        if (chooseStockItem != null) {

            chooseStockItem.close();

        }

        // Unlike add, the chooser gets the row's item ID and product ID in its last two arguments.
        chooseStockItem = new ChooseStockItem(this, parentFrame, 0L, oldWarehouseID, 5, getBackOrder(), itemID, productID);

    }

	/**
	 * Throws when any row in the model still lacks an old stock item.
	 */
	public void checkBackOrderItems() throws Exception {
		transferOrderItemModel.checkBackOrderItems();
	}

	/**
	 * True when any row's product has HasBottleNumbers set to 'T'.
	 */
	public boolean checkProducts() throws Exception {
		return transferOrderItemModel.checkProducts();
	}

/**
 * Table model for the item rows. Column 0 holds the product code, 4 and 5 the cases and
 * bottles requested, 6 the transfer reason, 9 the new rotation number, 10 and 11 the cases and
 * bottles transferred, 12 the RHAndD cost, 13 to 16 the amounts, and 17 the duty paid flag.
 *
 * Each entry in rows holds a row's display values by column. The matching entry in keys holds
 * its key values: 0 is the ItemID (an Integer, or null for an unsaved row), 1 is the product
 * ID, 2 is the new product ID and 3 is the old stock item ID.
 *
 * <code>TransferOrderItemModel</code>
 */
class TransferOrderItemModel extends AbstractTableModel {
		/**
		 * query and countQuery are kept after executeQuery so that paging can run the same query
		 * again.
		 */
		String query;
		String countQuery;

		/**
		 * One result set field shared by getNumRecords, the paging loads, checkDBRow and
		 * getItemID; each of them opens and closes it in turn.
		 */
		ResultSet resultSet;		

		/**
		 * Headers are HTML so they can wrap onto two lines and be centred; setColumnSizes makes
		 * the header tall enough for two lines.
		 */
		String[] columnNames = {
			"<html><div align=center><small>Product<br>Code</small></div></html>",
			"<html><div align=center><small>Name</small></div></html>",
			"<html><div align=center><small>Old Rotation</small></div></html>",
			"<html><div align=center><small>Best Before</small></div></html>",
			"<html><div align=center><small>Cases<br>Requested</small></div></html>",
			"<html><div align=center><small>Bottles<br>Requested</small></div></html>", 
			"<html><div align=center><small>Reason</small></div></html>",
			"<html><div align=center><small>New Product<br>Code</small></div></html>",
			"<html><div align=center><small>New Product<br>Name</small></div></html>",
			"<html><div align=center><small>New Rotation</small></div></html>",
			"<html><div align=center><small>Cases<br>Transferred</small></div></html>", 
			"<html><div align=center><small>Bottles<br>Transferred</small></div></html>", 
			"<html><div align=center><small>RH&D</small></div></html>", 			
			"<html><div align=center><small>UB Case<br>Price</small></div></html>",
			"<html><div align=center><small>Case Duty</small></div></html>",
			"<html><div align=center><small>Duty<br>Element</small></div></html>",
			"<html><div align=center><small>Misc<br>Cost</small></div></html>",
			"<html><div align=center><small>Duty<br>Paid</small></div></html>"
		};

		// The data
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		// The keys associated with each row. Each key is a vector whose
		// individual elements correspond to the key columns
		Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
		// List of edited rows
        Vector<Integer> modifiedRows = new Vector<Integer>(); //a list of the rows which have been edited

		/**
		 * endOfRecords is true once a load has reached the last row of the query; nextRecordSet
		 * does nothing while it is set.
		 */
		boolean endOfRecords = false;
		/**
		 * 1-based numbers of the first and last rows of the current page within the whole query
		 * result.
		 */
		int firstRecordSetRow = 1,lastRecordSetRow = 0;
		/**
		 * numCurrentSetRows is the size of the loaded page, numRecordSetRows the page size of 500,
		 * and numRecords the total row count from countQuery.
		 */
		int numRecords = 0,numCurrentSetRows = 0,numRecordSetRows = 500;

		public TransferOrderItemModel() {
		}

		/**
		 * Builds the item query for the current transferOrderID and sort settings, counts the
		 * matching rows, then loads the first page.
		 */
		public void executeQuery() throws Exception {
	
			// Left joins keep items whose product, reason, new product or old stock item row is
			// missing; those columns then come back null. The select order here is the order
			// loadRecordSet reads them in, positions 1 to 21.
			query = " select tblTransferOrderItem.ItemID," +
					"\t tblTransferOrderItem.ProductID," +
					"\t tblTransferOrderItem.NewProductID," +
					"\t tblTransferOrderItem.OldStockItemID," +
					"\t tblTransferOrderItem.StockItemID," +
					"\t tblProduct.ProductCode," +
					"\t tblProduct.ProductName," +
					"\t tblStockItem.RotationNumber," +
					"\t tblStockItem.BestBeforeDate," +
					"\t tblTransferOrderItem.CasesRequested," +
					"\t tblTransferOrderItem.BottlesRequested," +
                    "        tblStockTransferReason.Name," +
					"\t NewProduct.ProductCode," +
					"\t NewProduct.ProductName," +
					"\t tblTransferOrderItem.CasesTransferred," +
					"\t tblTransferOrderItem.BottlesTransferred," +	
					"\t tblTransferOrderItem.UBCasePrice," +
					"\t tblTransferOrderItem.CaseDuty," +
					"\t tblTransferOrderItem.DutyElement," +
					"\t tblTransferOrderItem.MiscCost," +
					"\t tblTransferOrderItem.DutyPaid" +
					     " from" +
					"   (((tblTransferOrderItem left join" +
					" tblProduct on" +
					"\t tblProduct.ID = tblTransferOrderItem.ProductID) left join" +
					" tblStockTransferReason on" +
                    "     tblStockTransferReason.ID = tblTransferOrderItem.TransferReasonID) left join" +
					" tblProduct as NewProduct on" +
					"\t NewProduct.ID = tblTransferOrderItem.NewProductID) left join" +
					" tblStockItem on" +
					"\t tblStockItem.ID = tblTransferOrderItem.OldStockItemID" +
					" where" +
					"\t tblTransferOrderItem.TransferOrderID = " + transferOrderID;
						
			// The count uses the same joins and filter as the item query, without any ordering.
			countQuery = " select count(*) from" +
					"   (((tblTransferOrderItem left join" +
					" tblProduct on" +
                    "     tblProduct.ID = tblTransferOrderItem.ProductID) left join" +
					" tblStockTransferReason on" +
                    "     tblStockTransferReason.ID = tblTransferOrderItem.TransferReasonID) left join" +
					" tblProduct as NewProduct on" +
					"     NewProduct.ID = tblTransferOrderItem.NewProductID) left join" +
					" tblStockItem on" +
					"     tblStockItem.ID = tblTransferOrderItem.OldStockItemID" +
					" where" +
					"  tblTransferOrderItem.TransferOrderID = " + transferOrderID;

			// Each sortable column maps to a database column. Columns 9 and 12 get no order by,
			// because the new rotation and RH&D come from a separate lookup per row in
			// loadRecordSet, so a sort on them leaves the rows in no particular order.
			if (sortColumn == 0) query += " order by tblProduct.ProductCode " + sortDirection;
			if (sortColumn == 1) query += " order by tblProduct.ProductName " + sortDirection;
			if (sortColumn == 2) query += " order by tblStockItem.RotationNumber " + sortDirection;
			if (sortColumn == 3) query += " order by tblStockItem.BestBeforeDate " + sortDirection;
			if (sortColumn == 4) query += " order by tblTransferOrderItem.CasesRequested " + sortDirection;
			if (sortColumn == 5) query += " order by tblTransferOrderItem.BottlesRequested " + sortDirection;
			if (sortColumn == 6) query += " order by tblStockTransferReason.Name " + sortDirection;
			if (sortColumn == 7) query += " order by NewProduct.ProductCode " + sortDirection;
			if (sortColumn == 8) query += " order by NewProduct.ProductName " + sortDirection;
			if (sortColumn == 10) query += " order by tblTransferOrderItem.CasesTransferred " + sortDirection;
			if (sortColumn == 11) query += " order by tblTransferOrderItem.BottlesTransferred " + sortDirection;
			if (sortColumn == 13) query += " order by tblTransferOrderItem.UBCasePrice " + sortDirection;
			if (sortColumn == 14) query += " order by tblTransferOrderItem.CaseDuty " + sortDirection;
			if (sortColumn == 15) query += " order by tblTransferOrderItem.DutyElement " + sortDirection;
			if (sortColumn == 16) query += " order by tblTransferOrderItem.MiscCost " + sortDirection;
			if (sortColumn == 17) query += " order by tblTransferOrderItem.DutyPaid " + sortDirection;

			try {
				
				// A failed count is shown but does not stop the load; numRecords then keeps its
				// previous value.
				getNumRecords();
				
			} catch(Exception ex) {
					
				JOptionPane.showMessageDialog(
					parentFrame,
					ex.getMessage(),
					"Error",
					JOptionPane.ERROR_MESSAGE);		
			}
								
			// Resetting the paging state makes nextRecordSet load from the first row.
			firstRecordSetRow = 1;
			lastRecordSetRow = 0;
			endOfRecords = false;

			try {

				nextRecordSet();
				
			} catch(Exception e) {
				
				throw e;
			}				
		}

		/**
		 * Stores the total number of matching items in numRecords; the paging label shows it.
		 */
		public void getNumRecords() throws Exception {
			
            try {
							
				resultSet = DatabaseManager.executeQuery("db_statement",countQuery);
			
                if (resultSet.next()) 
					numRecords = resultSet.getInt(1);

                resultSet.close();
						
            } catch(SQLException ex) {

                throw new Exception(ex.getMessage() +
					" [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
		}

		/**
		 * Loads the page after the current one. The whole query runs again and the rows already
		 * shown are skipped, because the result set is closed after each page. Example: after a
		 * first page of 500, lastRecordSetRow is 500; the skip loop reads 500 rows and leaves
		 * firstRecordSetRow at 501, and loading moves lastRecordSetRow up to at most 1000.
		 */
		public void nextRecordSet() throws Exception {
			
			if (endOfRecords == true) return;			
	
			// New vectors replace the page, so the previous page's rows and edits, saved or not,
			// are dropped.
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();
		
			try {
			
				resultSet = DatabaseManager.executeQuery("db_statement",query);
				
			} catch(SQLException ex) {

                throw new Exception(ex.getMessage() +
					" [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
		
			if (lastRecordSetRow > 0) {
								
				// The loop variable is firstRecordSetRow itself, so it ends one past the old last
				// row, which is the number of the new page's first row.
				for(firstRecordSetRow=1;firstRecordSetRow<=lastRecordSetRow;firstRecordSetRow++) resultSet.next();
			}

			try {

				loadRecordSet();
		
			} catch(Exception e) {
				
				throw e;
			}

			resultSet.close();
		}

		/**
		 * Loads the page before the current one by re-running the query and skipping to its start.
		 * Example with 500 per page: while rows 1001 to 1300 are showing (300 rows), the loop
		 * skips 1300 - (300 + 500) = 500 rows, leaving firstRecordSetRow at 501 and
		 * lastRecordSetRow at 500, and loading brings lastRecordSetRow to 1000.
		 */
		public void previousRecordSet() throws Exception {
		
			// Nothing happens on the first page.
			if (firstRecordSetRow == 1) return;		
		
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();
		
			try {
			
				resultSet = DatabaseManager.executeQuery("db_statement",query);
				
			} catch(SQLException ex) {

                throw new Exception(ex.getMessage() +
					" [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
		
			if (firstRecordSetRow > 1) {
		
				// Going back always leaves rows after the new page, so the end flag is cleared.
				endOfRecords = false;
			
				for(firstRecordSetRow=1;firstRecordSetRow<=(lastRecordSetRow-(numCurrentSetRows+numRecordSetRows));
					firstRecordSetRow++) {
					
					resultSet.next();
				}

				// When the previous page is the first one the subtraction reaches 0 and is clamped
				// there; the skip loop did not run and firstRecordSetRow stays at 1.
				lastRecordSetRow -= (numCurrentSetRows+numRecordSetRows);
				if (lastRecordSetRow < 0) lastRecordSetRow = 0;
			}

			try {

				loadRecordSet();
		
			} catch(Exception e) {
				
				throw e;
			}
			
			resultSet.close();
		}

		/**
		 * Reads up to numRecordSetRows rows from the current position of resultSet into rows and
		 * keys, then updates the page counters and the paging label.
		 */
		private void loadRecordSet() throws Exception {
			
			// The formatting fields are reused for every row; each value is set again before its
			// text is copied into the row vector.
			LightDateField bestBeforeDate = new LightDateField();
			
			bestBeforeDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
			
			LightNumberField casesRequested = new LightNumberField();
			LightNumberField bottlesRequested = new LightNumberField();
			
			LightNumberField casesTransferred = new LightNumberField();
			LightNumberField bottlesTransferred = new LightNumberField();
			
			LightAmountField ubCasePrice = new LightAmountField();
			LightAmountField RHAndDCost = new LightAmountField();
			LightAmountField caseDuty = new LightAmountField();
			LightAmountField dutyElement = new LightAmountField();
			LightAmountField miscCost = new LightAmountField();

			ubCasePrice.setAmountFormat(Params.amountFormat);
			RHAndDCost.setAmountFormat(Params.amountFormat);
			caseDuty.setAmountFormat(Params.amountFormat);
			dutyElement.setAmountFormat(Params.amountFormat);
			miscCost.setAmountFormat(Params.amountFormat);
		
			// The page size counter restarts at 0, while lastRecordSetRow keeps counting from
			// wherever the skip loop left it.
			numCurrentSetRows = 0;
			
			for (int row=0;row<numRecordSetRows;row++) {
			
				if (resultSet.next() == false) {
					
					// Set when fewer than numRecordSetRows rows remain, or by the one read after
					// a full set below.
					endOfRecords = true;
					
					break;
				}

				// Columns are read by position, in the select order of executeQuery's query.
				int itemID = resultSet.getInt(1);				
				long productID = resultSet.getLong(2);				
				long newProductID = resultSet.getLong(3);				
				long oldStockItemID = resultSet.getLong(4);				
				long stockItemID = resultSet.getLong(5);								
				String productCode = resultSet.getString(6);
				String productName = resultSet.getString(7);
				String oldRotationNumber = resultSet.getString(8);
				bestBeforeDate.setDate(resultSet.getDate(9));
				casesRequested.setNumber(resultSet.getInt(10));
				bottlesRequested.setNumber(resultSet.getInt(11));
				String transferReason = resultSet.getString(12);
				String newProductCode = resultSet.getString(13);
				String newProductName = resultSet.getString(14);
				casesTransferred.setNumber(resultSet.getInt(15));
				bottlesTransferred.setNumber(resultSet.getInt(16));
				ubCasePrice.setAmount(resultSet.getFloat(17));
				caseDuty.setAmount(resultSet.getFloat(18));
				dutyElement.setAmount(resultSet.getFloat(19));
				miscCost.setAmount(resultSet.getFloat(20));
				String dutyPaidStr = resultSet.getString(21);
				
				String rotationNumber = "";
				// RH&D and the new rotation come from the destination stock item, found through
				// StockItemID. They start as 0 and empty, so a row without that stock item shows
				// no values.
				RHAndDCost.setAmount(0.0);
				
				String query2 = " select RotationNumber," +
								"\t     RHAndDCost" +
								" from" +
								"   tblStockItem" +
								" where" +
								"  ID = " + stockItemID;
								
				// This lookup runs on db_statement2, not on db_statement, which the outer result
				// set came from.
				ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2",query2);
				
				if (resultSet2.next()) {
					
					rotationNumber = resultSet2.getString(1);
					RHAndDCost.setAmount(resultSet2.getDouble(2));
				}
				
				resultSet2.close();

				boolean dutyPaid = false;
				// Only 'T' counts as duty paid; null or any other text is false.
				if ((dutyPaidStr != null) && dutyPaidStr.equals("T")) dutyPaid = true;				

				if (productCode != null) productCode = productCode.trim();
				if (productName != null) productName = productName.trim();
				if (oldRotationNumber != null) oldRotationNumber = oldRotationNumber.trim();
				if (rotationNumber != null) rotationNumber = rotationNumber.trim();
				if (transferReason != null) transferReason = transferReason.trim();
				if (newProductCode != null) newProductCode = newProductCode.trim();
				if (newProductName != null) newProductName = newProductName.trim();
							
				// Values go in column order 0 to 17 as display text, except duty paid, which is a
				// Boolean; numbers and amounts are stored as the formatted text of the fields.
				Vector<Object> newRow = new Vector<Object>();

				newRow.addElement(productCode);
				newRow.addElement(productName);
				newRow.addElement(oldRotationNumber);
				newRow.addElement(bestBeforeDate.getText());	
				newRow.addElement(casesRequested.getText());
				newRow.addElement(bottlesRequested.getText());	
				newRow.addElement(transferReason);
				newRow.addElement(newProductCode);
				newRow.addElement(newProductName);
				newRow.addElement(rotationNumber);
				newRow.addElement(casesTransferred.getText());
				newRow.addElement(bottlesTransferred.getText());
				newRow.addElement(RHAndDCost.getText());
				newRow.addElement(ubCasePrice.getText());
				newRow.addElement(caseDuty.getText());
				newRow.addElement(dutyElement.getText());
				newRow.addElement(miscCost.getText());
				newRow.addElement(new Boolean(dutyPaid));
				
				rows.addElement(newRow);

				// Keys hold the item ID, product ID, new product ID, old stock item ID and stock
				// item ID at positions 0 to 4. getLong returns 0 for a SQL NULL, so a missing ID
				// is stored as 0 rather than null.
				Vector<Object> newKey = new Vector<Object>();
				
				newKey.addElement(new Integer(itemID));
				newKey.addElement(new Long(productID));
				newKey.addElement(new Long(newProductID));
				newKey.addElement(new Long(oldStockItemID));
				newKey.addElement(new Long(stockItemID));
	
				keys.addElement(newKey);
				
				numCurrentSetRows++;
				lastRecordSetRow++;
			}
			// A full page stops without reading past it, so one extra row is read to learn whether
			// more follow. The result set is closed right after and the next page re-queries, so
			// the row read here is not lost.
			if (!endOfRecords && !resultSet.next()) endOfRecords = true;

			try {
							
				// JTable treats a null event as a full change that rebuilds its columns, so every
				// caller has to set the columns up again afterwards.
				fireTableChanged(null);
		
			} catch(Exception e) {
				
			}

			// The label reads, for example, Records 501 to 1000 [of 1234]; getNumRecordSetRows
			// returns numRecords, the total count.
			navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + 
				" [of " + getNumRecordSetRows() + "]");			
		}

		/**
		 * Empties the model, including the list of modified rows, and notifies the table with a
		 * full change.
		 */
		public void clear() {
		
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();
		
			try {
			
				fireTableChanged(null);
		
			} catch(Exception e) {
				
			}		
		}

		/**
		 * Inserts an empty row at rowId with empty keys and marks it modified. Modified row
		 * numbers at or after rowId first move down by one. Example: modifiedRows 2 and 5 with an
		 * insert at 3 become 2 and 6, and then 3 is added.
		 */
		public void addRow(int rowId) {

			// check each modified row. If modified row is after rowId
			// then increase it's position by one(new row inserted)
		
			for(int i=0;i<modifiedRows.size();i++) {
			
				int row = modifiedRows.elementAt(i).intValue(); 
			
				if (row >= rowId) modifiedRows.setElementAt(new Integer(row+1),i);
			}
		
			Vector<Object> newRow = new Vector<Object>();
			
			// Seventeen nulls for columns 0 to 16 and false for duty paid; save() unboxes column
			// 17 without a null check, so it must start as a Boolean.
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(new Boolean(false));
		
			rows.insertElementAt(newRow,rowId);
	
			Vector<Object> newKey = new Vector<Object>();
				
			// All five keys start null; a null key 0 is how checkDBRow recognises a row that has
			// never been saved.
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
	
			keys.insertElementAt(newKey,rowId);
				
			if (modifiedRows.indexOf(new Integer(rowId)) < 0) modifiedRows.addElement(new Integer(rowId));
		
			try {
			
				fireTableChanged(null);
		
			} catch(Exception e) {
				
			}
		}

		/**
		 * Removes one row. For a row that exists in the database it first undoes that row's stock
		 * changes, using the quantities stored in the database, and deletes the item; in every
		 * case the row then leaves the model and the totals are sent to the parent again.
		 */
		public void deleteRow(int rowId) throws Exception {
		
			try {

				if (checkDBRow(rowId)) {

					int itemID = ((Integer)getKeyValueAt(rowId,0)).intValue();
					long productID = ((Long)getKeyValueAt(rowId,1)).longValue();
					// The new product defaults to the original product when key 2 is null or 0,
					// the same choice save() made for the destination stock item.
					long newProductID = productID;

					if (getKeyValueAt(rowId,2) != null) {

						long ID = ((Long)getKeyValueAt(rowId,2)).longValue();

						if (ID != 0) newProductID = ID;
					}

					LightNumberField casesRequested = new LightNumberField();
					LightNumberField bottlesRequested = new LightNumberField();
					LightNumberField casesTransferred = new LightNumberField();
					LightNumberField bottlesTransferred = new LightNumberField();

					// The saved quantities are used rather than the cell text, since those are
					// what the stock tables were adjusted by.
					String query = " select CasesRequested," + 
								"        BottlesRequested,"+ 
								"        CasesTransferred," +
								"\t     BottlesTransferred" +
								" from" + 
								"   tblTransferOrderItem" +
								" where" +
								"  TransferOrderID = " + transferOrderID + " and" + 
								"    ItemID = " + itemID;

					ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);

					if (resultSet.next() == true) {

						casesRequested.setNumber(resultSet.getInt(1));
						bottlesRequested.setNumber(resultSet.getInt(2));
						casesTransferred.setNumber(resultSet.getInt(3));
						bottlesTransferred.setNumber(resultSet.getInt(4));
					}

					resultSet.close();

					// Negated requested quantities make updateStock put them back on the source
					// stock item and reduce CasesTaken for the destination warehouse's reserve
					// customer. Example: 2 cases and 3 bottles requested are passed as -2 and -3.
					if ((getKeyValueAt(rowId,3) != null) && (((Long)getKeyValueAt(rowId,3)).longValue() != 0)) {

						long oldStockItemID = ((Long)getKeyValueAt(rowId,3)).longValue();

						// The old stock item and the allocation both get the requested quantities
						// negated.
						updateStock(oldStockItemID,productID,transferOrderID,itemID,
							casesRequested.getNumber()*-1,bottlesRequested.getNumber()*-1,"Transfer order item deleted");

						updateAllocationCasesTaken(warehouseID,productID,getOrderPlacedDate(),
							casesRequested.getNumber()*-1,bottlesRequested.getNumber()*-1);
					}

					// The destination stock item created by save() has the transferred quantities
					// taken off again.
					if ((getKeyValueAt(rowId,4) != null) && ((Long)getKeyValueAt(rowId,4)).longValue() != 0) {

						long stockItemID = ((Long)getKeyValueAt(rowId,4)).longValue();

						updateStock(stockItemID,newProductID,transferOrderID,itemID,
							casesTransferred.getNumber(),bottlesTransferred.getNumber(),"Transfer order item deleted");
					}

					String delete = " delete from" + 
									" tblTransferOrderItem" +
									" where" +
									"  TransferOrderID = " + transferOrderID + " and" + 
									"    ItemID = " + itemID;

					// The paging counters and the total drop by one to match the deleted database
					// row.
					DatabaseManager.executeUpdate("db_statement",delete);
					lastRecordSetRow--;
					numCurrentSetRows--;
					numRecords--;
				}

			} catch(SQLException ex) {

                throw new Exception(ex.getMessage() +
					" [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

			} catch(Exception e) {

				throw e;
			}

			// remove(Object) removes the Integer equal to rowId, not the element at index rowId.
			if (modifiedRows.indexOf(new Integer(rowId)) >= 0) {

				modifiedRows.remove(new Integer(rowId));
			}

			// check each modified row. If modified row is after rowId
			// then decrease it's position by one(row deleted)
		
			for(int i=0;i<modifiedRows.size();i++) {
		
				int row = modifiedRows.elementAt(i).intValue(); 
		
				if (row > rowId) modifiedRows.setElementAt(new Integer(row-1),i);
			}
		
			rows.removeElementAt(rowId);
			keys.removeElementAt(rowId);
			
			// A rows-deleted event leaves the table's columns in place, unlike the full change
			// events used elsewhere in the model.
			fireTableRowsDeleted(rowId,rowId);

			// Transport cost, total duty and total misc cost are recalculated over the remaining
			// rows and sent to the parent.
			setTransportCost(getTransportCost());
			setTotalDuty(getTotalDuty());
			setTotalMiscCost(getTotalMiscCost());
		}

                                                              //in the table model
                                                              //(only the edited rows need to be saved)

        //saves only the rows which have been edited in the model
        public void save() throws Exception {

            int rowId;
            long productID;
            long newProductID;
            long ID;
            int itemID;
            String productCode;
            String rotationNumber;
            String transferReason;
            boolean dutyPaidValue;
            int transferReasonID;
            long purchaseOrderID;
            long purchaseOrderItemID;
            long oldStockItemID, origOldStockItemID;
            long stockItemID;
            long stockID;
            long stockAuditTrailID;
            String dutyPaid;
            String query;
            ResultSet resultSet;
            ResultSet resultSet3;
            LightAmountField RHAndDCost;
            LightNumberField casesRequested, origCasesRequested;
            LightNumberField bottlesRequested, origBottlesRequested;
            LightNumberField casesTransferred, origCasesTransferred;
            LightNumberField bottlesTransferred, origBottlesTransferred;
            LightNumberField totalBottlesTransferred;
            LightAmountField ubCasePrice, caseDuty, dutyElement, miscCost;
            int bottlesPerCase;
            int casesPerPallet;
            float casesLanded;
            float RHAndD;
            int bottlesLanded;
            float volumeOfLiquid;
            int casesReceived;
            float rhdCost;
            int casesReq, bottlesReq;
            int option;
            boolean exists;
            int stockCases;
            int stockLooseBottles;
            int stockTotalBottles;
            LightDateTimeField entryDateTime;
            int stockCasesNew, stockItemCasesNew;
            int stockLooseBottlesNew, stockItemLooseBottlesNew;
            int stockTotalBottlesNew, stockItemTotalBottlesNew;
            boolean setRHAndD;

            // The field objects are created once and reused for every row; the request and
            // transfer fields are reset to 0 for each row before its cell text is parsed.
            origCasesRequested = new LightNumberField();
            origBottlesRequested = new LightNumberField();
            origCasesTransferred = new LightNumberField();
            origBottlesTransferred = new LightNumberField();
            origOldStockItemID = 0;
            casesRequested = new LightNumberField();
            bottlesRequested = new LightNumberField();
            casesTransferred = new LightNumberField();
            bottlesTransferred = new LightNumberField();
            totalBottlesTransferred = new LightNumberField();
            ubCasePrice = new LightAmountField();
            caseDuty = new LightAmountField();
            dutyElement = new LightAmountField();
            miscCost = new LightAmountField();
            ubCasePrice.setAmountFormat(Params.amountFormat);
            caseDuty.setAmountFormat(Params.amountFormat);
            dutyElement.setAmountFormat(Params.amountFormat);
            miscCost.setAmountFormat(Params.amountFormat);

            String saveStatement = "";

            // Rows are processed in the order they entered modifiedRows. An exception stops the
            // loop with the earlier rows already written, since nothing here commits or rolls
            // back.
            for (int row = 0; row < modifiedRows.size(); row++) {

                // Each row needs a product code and a cases or bottles requested value; these
                // checks throw before anything for the row is written.
                rowId = (modifiedRows.elementAt(row)).intValue();

                //check each rows product, number of cases and/or bottles
                //cases or bottles and rotation number values for validity

                if (((String) getValueAt(rowId, 0) == null) ||
                   ((String) getValueAt(rowId, 0)).equals(""))
                    throw new Exception("Please select a product");
                if (((((String) getValueAt(rowId, 4)) == null) ||
                   ((String) getValueAt(rowId, 4)).equals("")) &&
                   ((((String) getValueAt(rowId, 5)) == null) ||
                   ((String) getValueAt(rowId, 5)).equals("")))
                    throw new Exception("Please enter a number of cases and/or bottles requested");
                // && binds tighter than ||, so this reads as cases transferred not empty or
                // bottles transferred not empty; a positive transferred quantity then requires a
                // new rotation number.
                if ((((String) getValueAt(rowId, 10)) != null) &&
                   !((String) getValueAt(rowId, 10)).equals("") ||
                   (((String) getValueAt(rowId, 11)) != null) &&
                   !((String) getValueAt(rowId, 11)).equals("")) {
                    // Unparsable text leaves the field as it was, as with every other parse call
                    // in this method.
                    try {casesTransferred.setNumber((String) getValueAt(rowId, 10));} catch (Exception e) {}
                    try {bottlesTransferred.setNumber((String) getValueAt(rowId, 11));} catch (Exception e) {}
                    if ((casesTransferred.getNumber() > 0) ||
                        (bottlesTransferred.getNumber() > 0)) {
                        if ((((String) getValueAt(rowId, 9)) == null) ||
                            ((String) getValueAt(rowId, 9)).equals(""))
                            throw new Exception("Please enter a new rotation number");
                    }
                }

                // Keys 1 and 3 are unboxed directly, so every row reaching save() must have its
                // product and old stock item keys set, as the select methods do.
                productID = ((Long) getKeyValueAt(rowId, 1)).longValue();
                oldStockItemID = ((Long) getKeyValueAt(rowId, 3)).longValue();

                // newProductID stays 0 unless key 2 holds a non-zero product chosen in column 8.
                newProductID = 0;
                if (getKeyValueAt(rowId, 2) != null) {
                    ID = ((Long) getKeyValueAt(rowId, 2)).longValue();
                    if (ID != 0)
                        newProductID = ID;
                }

                casesRequested.setNumber(0);
                bottlesRequested.setNumber(0);
                casesTransferred.setNumber(0);
                bottlesTransferred.setNumber(0);
                totalBottlesTransferred.setNumber(0);
                productCode = (String) getValueAt(rowId, 0);
                rotationNumber = (String) getValueAt(rowId, 9);
                transferReason = (String) getValueAt(rowId, 6);
                try{casesRequested.setNumber((String) getValueAt(rowId, 4));}catch(Exception e){}
                try{bottlesRequested.setNumber((String) getValueAt(rowId, 5));}catch(Exception e){}
                try{casesTransferred.setNumber((String) getValueAt(rowId, 10));}catch(Exception e){}
                try{bottlesTransferred.setNumber((String) getValueAt(rowId, 11));}catch(Exception e){}
                try{ubCasePrice.setAmount((String) getValueAt(rowId, 13));}catch(Exception e){}
                try{caseDuty.setAmount((String) getValueAt(rowId, 14));}catch(Exception e){}
                try{dutyElement.setAmount((String) getValueAt(rowId, 15));}catch(Exception e){}
                try{miscCost.setAmount((String) getValueAt(rowId, 16));}catch(Exception e){}
                dutyPaidValue = ((Boolean) getValueAt(rowId, 17)).booleanValue();

                // The reason is held in the cell by name and saved as its ID; an unknown or blank
                // name gives 0.
                transferReasonID = getTransferReasonID(transferReason);
                // DutyPaid is written as the SQL text literal 'T' or 'F'.
                dutyPaid = "'F'";
                if (dutyPaidValue) dutyPaid = "'T'";

                itemID = 0;

                try {
                // checkDBRow decides between updating an existing item and inserting a new one; a
                // row with a null item ID key, or whose item no longer exists in the database, is
                // inserted.
                if (checkDBRow(rowId)) {

                    itemID = ((Integer) getKeyValueAt(rowId, 0)).intValue();

                    //get the original cases & bottles requested and transferred
                    //and the old stock item id from the database
                    query = " select CasesRequested,        " +
                            "BottlesRequested,        " +
                            "CasesTransferred,\t " +
                            "BottlesTransferred,        " +
                            "OldStockItemID " +
                            "from\t tblTransferOrderItem " +
                            "where\t TransferOrderID = " + transferOrderID + " and\t " +
                            "ItemID = " + itemID;
                    try {
                        resultSet = DatabaseManager.executeQuery("db_statement", query);
                        // The values stored before this save are read so that the stock can be
                        // adjusted by the change only.
                        if (resultSet.next()) {
                            origCasesRequested.setNumber(resultSet.getInt(1));
                            origBottlesRequested.setNumber(resultSet.getInt(2));
                            origCasesTransferred.setNumber(resultSet.getInt(3));
                            origBottlesTransferred.setNumber(resultSet.getInt(4));
                            origOldStockItemID = resultSet.getLong(5);
                        }
                        resultSet.close();
                    }
                    catch (SQLException ex) {
                        throw new Exception(ex.getMessage() +
                                            " [" + ex.getSQLState() + "] Database error code:" +
                                            ex.getErrorCode());
                    }
                    catch (Exception e) {
                        throw e;
                    }

                    // Every editable field is written back, including the old stock item taken
                    // from key 3.
                    saveStatement = " update tblTransferOrderItem set" +
                                    "    OldStockItemID = " + oldStockItemID + "," +
                                    "        CasesRequested = " + casesRequested.getNumber() + "," +
                                    "\t BottlesRequested = " + bottlesRequested.getNumber() + "," +
                                    "\t TransferReasonID = " + transferReasonID + "," +
                                    "\t NewProductID = " + newProductID + "," +
                                    "        CasesTransferred = " + casesTransferred.getNumber() + "," +
                                    "\t BottlesTransferred = " + bottlesTransferred.getNumber() + "," +
                                    "        UBCasePrice = " + ubCasePrice.getAmount() + "," +
                                    "        CaseDuty = " + caseDuty.getAmount() + "," +
                                    "        DutyElement = " + dutyElement.getAmount() + "," +
                                    "        MiscCost = " + miscCost.getAmount() + "," +
                                    "        DutyPaid = " + dutyPaid + " " +
                                    "where\t TransferOrderID = " + transferOrderID + " and\t " +
                                    "ItemID = " + itemID;

                    try {
                        DatabaseManager.executeUpdate("db_statement", saveStatement);
                    }
                    catch (SQLException ex) {
                        throw new Exception(ex.getMessage() +
                                            " [" + ex.getSQLState() + "] Database error code:" +
                                            ex.getErrorCode());
                    }
                    catch (Exception e) {
                        throw e;
                    }

                    // Stock and allocation change by the difference between the new and the saved
                    // request. Example: saved 10 cases, now 12, takes 2 more off the old stock
                    // item; now 8 puts 2 back. When the saved row had no old stock item the full
                    // request is taken, since nothing was taken before.
                    casesReq = casesRequested.getNumber();
                    bottlesReq = bottlesRequested.getNumber();
                    if (origOldStockItemID != 0) {
                        casesReq -= origCasesRequested.getNumber();
                        bottlesReq -= origBottlesRequested.getNumber();
                    }

                    // With no change in the request there is no stock or allocation update.
                    if ((casesReq != 0) || (bottlesReq != 0)) {

                        TransferOrderItems.updateStock(oldStockItemID,
                                                       productID,
                                                       transferOrderID, itemID,
                                                       casesReq, bottlesReq,
                                                       "Transfer order item updated");

                        //update the cases taken in stock allocation for the
                        //item being removed from stock
                        TransferOrderItems.updateAllocationCasesTaken(warehouseID, productID, 
                                                                      getOrderPlacedDate(),
                                                                      casesReq, bottlesReq);

                    }

                }
                else { //new database row

                    // getItemID returns one more than the order's highest ItemID.
                    itemID = getItemID();

                    // Storing the new item ID in key 0 makes a later save of this row take the
                    // update path.
                    setKeyValueAt(new Integer(itemID), rowId, 0);
                    // Key 4 is set to 0 so the destination stock item check further down treats
                    // the row as having none yet.
                    setKeyValueAt(new Long(0), rowId, 4);

                    // The item is inserted with StockItemID 0; it is linked to a destination stock
                    // item further down once a rotation number is given.
                    saveStatement = " insert into tblTransferOrderItem" +
                                    "   (TransferOrderID,"+
                                    "    ItemID,"+
                                    "    ProductID,"+
                                    "    NewProductID,"+
                                    "    OldStockItemID,"+
                                    "    StockItemID,"+
                                    "    CasesRequested,"+
                                    "    BottlesRequested,"+
                                    "    TransferReasonID,"+
                                    "    CasesTransferred,"+
                                    "    BottlesTransferred,"+
                                    "    UBCasePrice,"+
                                    "    CaseDuty,"+
                                    "    DutyElement,"+
                                    "    MiscCost,"+
                                    "    DutyPaid) values ("+
                                    transferOrderID + "," +
                                    itemID + "," +
                                    productID + "," +
                                    newProductID + "," +
                                    oldStockItemID + "," +
                                    0 + "," +
                                    casesRequested.getNumber() + "," +
                                    bottlesRequested.getNumber() + "," +
                                    transferReasonID + "," +
                                    casesTransferred.getNumber() + "," +
                                    bottlesTransferred.getNumber() + "," +
                                    ubCasePrice.getAmount() + "," +
                                    caseDuty.getAmount() + "," +
                                    dutyElement.getAmount() + "," +
                                    miscCost.getAmount() + "," +
                                    dutyPaid +")";

                    // After the insert, the full requested quantity is taken off the old stock
                    // item and added to CasesTaken for the destination warehouse's reserve
                    // customer.
                    try {
                        DatabaseManager.executeUpdate("db_statement", saveStatement);
                    }
                    catch (SQLException ex) {
                        throw new Exception(ex.getMessage() +
                                            " [" + ex.getSQLState() + "] Database error code:" +
                                            ex.getErrorCode());
                    }
                    catch (Exception e) {
                        throw e;
                    }

                    //update the cases taken in the stock record
                    TransferOrderItems.updateStock(oldStockItemID, productID,
                                                   transferOrderID, itemID,
                                                   casesRequested.getNumber(),
                                                   bottlesRequested.getNumber(),
                                                   "Transfer order item added");

                    //update the cases taken in stock allocation for the
                    //item being added to from stock
                    TransferOrderItems.updateAllocationCasesTaken(warehouseID, productID, 
                                                                  getOrderPlacedDate(),
                                                                  casesRequested.getNumber(),
                                                                  bottlesRequested.getNumber());

                }
                }
                catch (Exception e) {
                    throw e;
                }

                // Only rows with a new rotation number get a destination stock item; without one,
                // the transferred quantities are saved on the item but not applied to stock.
                if ((rotationNumber != null) && !rotationNumber.trim().equals("")) {

                    casesPerPallet = 0;
                    bottlesPerCase = 0;
                    volumeOfLiquid = 0;
                    // The destination product is the new product when one was chosen, otherwise
                    // the original product.
                    if (newProductID == 0) newProductID = productID;
                    query = " select CasesPerPallet,\t     " +
                            "BottlesPerCase,        " +
                            "VolumeOfLiquid " +
                            "from   tblProduct " +
                            "where  ID = " + newProductID;
                    try {
                        resultSet = DatabaseManager.executeQuery("db_statement", query);
                        if (resultSet.next()) {
                            casesPerPallet = resultSet.getInt(1);
                            bottlesPerCase = resultSet.getInt(2);
                            volumeOfLiquid = resultSet.getFloat(3);
                        }
                        resultSet.close();
                    }
                    catch (SQLException ex) {
                        throw new Exception(ex.getMessage() +
                                            " [" + ex.getSQLState() + "] Database error code:" +
                                            ex.getErrorCode());
                    }
                    catch (Exception e) {
                        throw e;
                    }

                    // Worked example: 3 cases and 4 bottles of a 12-bottle product make 40 bottles
                    // transferred.
                    totalBottlesTransferred.setNumber(casesTransferred.getNumber() * bottlesPerCase +
                                                      bottlesTransferred.getNumber());

                    RHAndDCost = new LightAmountField();
                    RHAndDCost.setAmountFormat(Params.amountFormat);

                    // A blank or unparsable RH&D cell counts as 0.
                    if ((((String) getValueAt(rowId, 12)) != null) &&
                        !((String) getValueAt(rowId, 12)).equals("")) {
                        try{RHAndDCost.setAmount((String) getValueAt(rowId, 12));}catch(Exception e){}
                    }
                    
                    setRHAndD = false;
                    // A zero RH&D cost is worked out from the warehouse rate loaded by
                    // setWarehouse.
                    if (RHAndDCost.getAmount() == 0) {
                         //work out the warehouse's rhd cost
                        casesReceived = casesTransferred.getNumber();
                        // A part case counts as a whole case received, so 3 cases and 4 bottles
                        // count as 4.
                        if (bottlesTransferred.getNumber() > 0) casesReceived += 1;
                        rhdCost = warehouseRHDCost;
                        // The half rate applies when the case's liquid volume, bottles per case
                        // times volume of liquid, is at or below the warehouse's half rate volume,
                        // and only when that volume is set. Example: 12 bottles of 0.75 give 9, so
                        // a half rate volume of 9 halves the rate.
                        if ((warehouseHalfRateVolume != 0) &&
                            (bottlesPerCase * volumeOfLiquid <= warehouseHalfRateVolume)) rhdCost = rhdCost * 0.5f;
                        // CostPer 1 charges per case: a 2.00 rate halved to 1.00 for 4 cases gives
                        // 4.00. CostPer 2 charges by the fraction of a pallet: 4 cases with 50 per
                        // pallet at 2.00 give 0.16. Any other CostPer leaves 0.
                        if (warehouseRHDCostPer == 1) {
                            RHAndDCost.setAmount(rhdCost * casesReceived);
                        }
                        else if (warehouseRHDCostPer == 2) {
                            RHAndDCost.setAmount(rhdCost * ((float) casesReceived / casesPerPallet));
                        }
                        // setRHAndD records that the cost was computed here, so a new stock item
                        // can add the source item's share below; an entered value is kept as it
                        // is.
                        setRHAndD = true;
                    }
                    
                    // A non-zero key 4 means an earlier save of this row already created a
                    // destination stock item.
                    if ((getKeyValueAt(rowId, 4) != null) &&
                        (((Long) getKeyValueAt(rowId, 4)).longValue() != 0)
                       ) {

                        //the stock item link exists, this means that a stock item
                        //record already exists, so just update this record

                        stockItemID = ((Long) getKeyValueAt(rowId, 4)).longValue();

                        rotationNumber = "'" + StringManager.SQLStringFormat(rotationNumber) + "'";
                        // The existing stock item gets the rotation number, landed date and RH&D
                        // cost; then the change in transferred quantity is negated for
                        // updateStock, which adds it to this item, and the destination
                        // allocation's CasesTaken grows by the change. Example: 4 cases saved
                        // before and 6 now add 2 cases to the stock item.
                        saveStatement = " update tblStockItem set\t " +
                                        "RotationNumber = " + rotationNumber + "," +
                                        "        LandedAtWarehouseDate = " + landedAtWarehouseDate.getDBDate() + "," +
                                        "        RHAndDCost = " + RHAndDCost.getAmount() + " " +
                                        "where\t ID = " + stockItemID;

                        try {
                            DatabaseManager.executeUpdate("db_statement", saveStatement);
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() +
                                                " [" + ex.getSQLState() + "] Database error code:" +
                                                ex.getErrorCode());
                        }
                        catch (Exception e) {
                            throw e;
                        }

                        //update the cases taken in the stock record
                        TransferOrderItems.updateStock(stockItemID, newProductID,
                                                       transferOrderID, itemID,
                                                       (casesTransferred.getNumber() - origCasesTransferred.getNumber()) * -1,
                                                       (bottlesTransferred.getNumber() - origBottlesTransferred.getNumber()) * -1,
                                                       "Transfer order item updated");

                        //update the cases taken in stock allocation for the item
                        //being removed from stock
                        TransferOrderItems.updateAllocationCasesTaken(warehouseID, newProductID, 
                                                                      getOrderPlacedDate(),
                                                                      casesTransferred.getNumber() - origCasesTransferred.getNumber(),
                                                                      bottlesTransferred.getNumber() - origBottlesTransferred.getNumber());

                    }
                    else {

                        //a new stock item needs to be created

                        if (landedAtWarehouseDate.getText().equals("")) throw new Exception("Please enter a landed at warehouse date");
                        // A new stock item needs a landed date and a non-zero transferred
                        // quantity.
                        if ((casesTransferred.getNumber() == 0) && (bottlesTransferred.getNumber() == 0)) throw new Exception("Please enter a number of cases &/or bottles transferred");

                        rotationNumber = "'" + StringManager.SQLStringFormat(rotationNumber) + "'";

                        //check the rotation number
                        exists = false;
                        // The rotation number is checked against every stock item, in any
                        // warehouse.
                        query = " select 0 " +
                                "from   tblStockItem " +
                                "where  RotationNumber = " + rotationNumber;
                        try {
                            resultSet = DatabaseManager.executeQuery("db_statement", query);
                            if (resultSet.next()) {
                                exists = true;
                            }
                            resultSet.close();
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() +
                                                " [" + ex.getSQLState() + "] Database error code:" +
                                                ex.getErrorCode());
                        }
                        catch (Exception e) {
                            throw e;
                        }

                        if (exists) {
                            // Yes goes on to create a stock item with the same rotation number;
                            // closing the dialog returns CLOSED_OPTION, not NO_OPTION, so it
                            // continues too.
                            option = JOptionPane.showConfirmDialog(parentFrame,
                                         "Rotation number " + rotationNumber + " already exists" +
                                         ", do you want to continue?",
                                         "Duplicate Rotation Number",
                                         JOptionPane.YES_NO_OPTION,
                                         JOptionPane.QUESTION_MESSAGE);
                            // On No the rotation cell is cleared and the whole save stops here.
                            // Rows after this one are not processed, while this row's item record
                            // and all earlier rows stay written.
                            if (option == JOptionPane.NO_OPTION) {
                                setValueAt("", rowId, 9);
                                return;
                            }
                        }

                        stockID = 0;
                        stockItemID = 0;
                        purchaseOrderID = 0;
                        purchaseOrderItemID = 0;

                        //get the stock id
                        query = " select ID " +
                                "from   tblStock " +
                                "where  WarehouseID = " + warehouseID + " and " +
                                "   ProductID = " + newProductID;
                        // The stock row sought is the one for the destination warehouse and the
                        // destination product.
                        try {
                            resultSet = DatabaseManager.executeQuery("db_statement", query);
                            if (resultSet.next()) {
                                stockID = resultSet.getLong(1);
                            }
                            resultSet.close();
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() +
                                                " [" + ex.getSQLState() + "] Database error code:" +
                                                ex.getErrorCode());
                        }
                        catch (Exception e) {
                            throw e;
                        }

                        // A missing stock row is created with every quantity, the frozen ones
                        // included, at 0 before the transfer is added to it below.
                        if (stockID == 0) {

                            //then add it into the stock table
                            try {
                                stockID = (int) IDGenerator.getID("tblStock","ID");
                                saveStatement = " insert into tblStock" +
                                   "   (ID,"+
                                   "    ProductID,"+
                                   "    WarehouseID,"+
                                   "    WholeCases,"+
                                   "    LooseBottles,"+
                                   "    TotalBottles,"+
                                   "    WholeCasesFrozen,"+
                                   "    LooseBottlesFrozen,"+
                                   "    TotalBottlesFrozen) values ("+
                                   stockID + "," +
                                   newProductID + "," +
                                   warehouseID + "," +
                                   0 + "," +
                                   0 + "," +
                                   0 + "," +
                                   0 + "," +
                                   0 + "," +
                                   0 + ")";
                                DatabaseManager.executeUpdate("db_statement", saveStatement);
                            }
                            catch (SQLException ex) {
                                 throw new Exception(ex.getMessage() +
                                                     " [" + ex.getSQLState() + "] Database error code:" +
                                                     ex.getErrorCode());
                            }
                            catch (Exception e) {
                                 throw e;
                            }

                        }

                        //get the data required from the original stock item record
                        query = " select PurchaseOrderID,        " +
                                "PurchaseOrderItemID,        " +
                                "RHAndDCost,        " +
                                "TotalBottlesLanded " +
                                "from\t tblStockItem " +
                                "where\t ID = " + oldStockItemID;
                        // The purchase order links and RH&D cost of the source are copied from the
                        // old stock item.
                        try {
                            resultSet = DatabaseManager.executeQuery("db_statement", query);
                            if (resultSet.next()) {
                                purchaseOrderID = resultSet.getLong(1);
                                purchaseOrderItemID = resultSet.getLong(2);
                                RHAndD = resultSet.getFloat(3);
                                bottlesLanded = resultSet.getInt(4);

                                // The source item's RH&D cost is shared in proportion to cases
                                // received over cases landed. Example: 600 bottles landed at 12
                                // per case is 50 cases; receiving 4 of them gives 100.00 times 4 /
                                // 50 = 8.00.
                                casesLanded = (float) bottlesLanded / bottlesPerCase;
                                casesReceived = casesTransferred.getNumber();
                                if (bottlesTransferred.getNumber() > 0) casesReceived += 1;

                                // A zero landed quantity keeps the source RH&D whole rather than
                                // dividing by zero.
                                if (casesLanded != 0)
                                    RHAndD = RHAndD *
                                             (casesReceived / casesLanded);

                                //add the original stock item's share of the RHD cost
                                //to the warehouse's RHD cost
                                if (setRHAndD) RHAndDCost.setAmount(RHAndDCost.getAmount() + RHAndD);
                            }
                            resultSet.close();
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() +
                                                " [" + ex.getSQLState() + "] Database error code:" +
                                                ex.getErrorCode());
                        }
                        catch (Exception e) {
                            throw e;
                        }

                        try {
                            // The new stock item ID is stored in key 4 and on the item row before
                            // the stock item itself is inserted.
                            stockItemID = IDGenerator.getID("tblStockItem", "ID");

                            setKeyValueAt(new Long(stockItemID), rowId, 4);

                            //update the transfer order item so that the stock link exists
                            saveStatement = " update tblTransferOrderItem set" +
                                            "    StockItemID = " + stockItemID + " " +
                                            "where  TransferOrderID = " + transferOrderID + " and" +
                                            "    ItemID = " + itemID;
                            DatabaseManager.executeUpdate("db_statement", saveStatement);
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() +
                                                " [" + ex.getSQLState() + "] Database error code:" +
                                                ex.getErrorCode());
                        }
                        catch (Exception e) {
                            throw e;
                        }

                        // The new stock item starts with exactly the transferred quantities, is
                        // not frozen, carries the row's duty paid flag and records the old stock
                        // item in TransferStockItemID.
                        saveStatement = " insert into tblStockItem" +
                           "   (ID,"+
                           "    StockID,"+
                           "    PurchaseOrderID,"+
                           "    PurchaseOrderItemID,"+
                           "    RotationNumber,"+
                           "    LandedAtWarehouseDate,"+
                           "    TotalBottlesLanded,"+
                           "    WholeCases,"+
                           "    LooseBottles,"+
                           "    TotalBottles,"+
                           "    RHAndDCost,"+
                           "    DutyPaid,"+
                           "    Frozen,"+
                           "    TransferStockItemID) values ("+
                           stockItemID + "," +
                           stockID + "," +
                           purchaseOrderID + "," +
                           purchaseOrderItemID + "," +
                           rotationNumber + "," +
                           landedAtWarehouseDate.getDBDate() + "," +
                           totalBottlesTransferred.getNumber() + "," +
                           casesTransferred.getNumber() + "," +
                           bottlesTransferred.getNumber() + "," +
                           totalBottlesTransferred.getNumber() + "," +
                           RHAndDCost.getAmount() + "," +
                           dutyPaid + "," +
                           "'F'" + "," +
                           oldStockItemID + ")";
                        try {
                            DatabaseManager.executeUpdate("db_statement", saveStatement);
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() +
                                                " [" + ex.getSQLState() + "] Database error code:" +
                                                ex.getErrorCode());
                        }
                        catch (Exception e) {
                            throw e;
                        }

                        //get the old stock quantities, then add the number of
                        //cases & bottles transferred to the stock quantity
                        stockCases = 0;
                        // Stock levels before the transfer are read for the audit row.
                        stockLooseBottles = 0;
                        stockTotalBottles = 0;
                        query = " select WholeCases,\t " +
                                "LooseBottles,\t " +
                                "TotalBottles " +
                                "from   tblStock " +
                                "where\t ID = " + stockID;
                        resultSet3 = DatabaseManager.executeQuery("db_statement3", query);
                        if (resultSet3.next()) {
                            stockCases = resultSet3.getInt(1);
                            stockLooseBottles = resultSet3.getInt(2);
                            stockTotalBottles = resultSet3.getInt(3);
                        }
                        resultSet3.close();
                        // The destination stock row grows by the transferred quantities.
                        saveStatement = " update tblStock set\t " +
                                        "WholeCases = WholeCases + " + casesTransferred.getNumber() + "," +
                                        "\t LooseBottles = LooseBottles + " + bottlesTransferred.getNumber() + "," +
                                        "\t TotalBottles = TotalBottles + " + totalBottlesTransferred.getNumber() + " " +
                                        "where\t ID = " + stockID;
                        try {
                            DatabaseManager.executeUpdate("db_statement", saveStatement);
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() +
                                                " [" + ex.getSQLState() + "] Database error code:" +
                                                ex.getErrorCode());
                        }
                        catch (Exception e) {
                            throw e;
                        }

                        //add a row to the stock audit trail
                        //get the new stock and stock item quantities
                        stockItemCasesNew = 0;
                        // Levels after the change are read back for the audit row; the stock
                        // item's old levels are written as 0 because it did not exist before.
                        stockItemLooseBottlesNew = 0;
                        stockItemTotalBottlesNew = 0;
                        stockCasesNew = 0;
                        stockLooseBottlesNew = 0;
                        stockTotalBottlesNew = 0;
                        query = " select tblStockItem.WholeCases,\t " +
                                "tblStockItem.LooseBottles,\t " +
                                "tblStockItem.TotalBottles,\t " +
                                "tblStock.WholeCases,\t " +
                                "tblStock.LooseBottles,\t " +
                                "tblStock.TotalBottles " +
                                "from   tblStockItem,\t " +
                                "tblStock " +
                                "where  tblStock.ID = tblStockItem.StockID and " +
                                "   tblStockItem.ID = " + stockItemID;
                        resultSet3 = DatabaseManager.executeQuery("db_statement3", query);
                        if (resultSet3.next()) {
                            stockItemCasesNew = resultSet3.getInt(1);
                            stockItemLooseBottlesNew = resultSet3.getInt(2);
                            stockItemTotalBottlesNew = resultSet3.getInt(3);
                            stockCasesNew = resultSet3.getInt(4);
                            stockLooseBottlesNew = resultSet3.getInt(5);
                            stockTotalBottlesNew = resultSet3.getInt(6);
                        }
                        resultSet3.close();
                        stockAuditTrailID = IDGenerator.getID("tblStockAuditTrail","ID");
                        entryDateTime = new LightDateTimeField();
                        entryDateTime.setDisplayFormat(Params.dateTimeFormat,
                                                       Params.dateDelimiter,
                                                       Params.timeDelimiter,
                                                       Params.dateTimeDBFormat);
                        entryDateTime.setDateTime(Params.getCurrentTime());
                        saveStatement = " insert into tblStockAuditTrail" +
                                        "\t(ID," +
                                        "\t EntryDateTime," +
                                        "\t Description," +
                                        "\t StockItemID," +
                                        "\t TransferOrderID," +
                                        "\t TransferOrderItemID," +
                                        "\t StockItemCasesOld," +
                                        "\t StockItemLooseBottlesOld," +
                                        "\t StockItemTotalBottlesOld," +
                                        "\t StockCasesOld," +
                                        "\t StockLooseBottlesOld," +
                                        "\t StockTotalBottlesOld," +
                                        "\t StockItemCasesNew," +
                                        "\t StockItemLooseBottlesNew," +
                                        "\t StockItemTotalBottlesNew," +
                                        "\t StockCasesNew," +
                                        "\t StockLooseBottlesNew," +
                                        "\t StockTotalBottlesNew) values (" +
                                        stockAuditTrailID + "," +
                                        entryDateTime.getDBDateTime() + "," +
                                        "'Transfer order item added'," +
                                        stockItemID + "," +
                                        transferOrderID + "," +
                                        itemID + "," +
                                        0 + "," +
                                        0 + "," +
                                        0 + "," +
                                        stockCases + "," +
                                        stockLooseBottles + "," +
                                        stockTotalBottles + "," +
                                        stockItemCasesNew + "," +
                                        stockItemLooseBottlesNew + "," +
                                        stockItemTotalBottlesNew + "," +
                                        stockCasesNew + "," +
                                        stockLooseBottlesNew + "," +
                                        stockTotalBottlesNew + ")";
                        try {
                            DatabaseManager.executeUpdate("db_statement", saveStatement);
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() +
                                                " [" + ex.getSQLState() + "] Database error code:" +
                                                ex.getErrorCode());
                        }
                        catch (Exception e) {
                            throw e;
                        }

                    }

                    // The RH&D actually used is written back to column 12 as formatted text.
                    // setValueAt would mark the row modified, but it is already in modifiedRows,
                    // so the list does not grow while the loop runs.
                    setValueAt(RHAndDCost.getText(), rowId, 12);

                } //end of "if ((rotationNumber != null) && !rotationNumber.trim().equals(""))... "

            } //end of "for (int row = 0; row < modifiedRows.size(); row++) {..."

            // The modified list is cleared only after every row has saved. After a failure it
            // stays, and inserted rows already have an item ID key, so a retry updates them
            // instead of inserting them again.
            modifiedRows = new Vector<Integer>();

        }

        /**
         * True when key 0 holds an item ID and tblTransferOrderItem has that item for the current
         * order; a null key returns false without a query.
         */
        private boolean checkDBRow(int rowId) throws Exception {
            boolean DBrecord = false;
            if (getKeyValueAt(rowId, 0) != null) {
                int itemID = (Integer) getKeyValueAt(rowId, 0);
                try {
                    String query = " select 0 " +
                            "from   tblTransferOrderItem " +
                            "where  TransferOrderID = " + transferOrderID +
                            " and    ItemID = " + itemID;
                    resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next()) {
                        DBrecord = true;
                    }
                    resultSet.close();
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" +
                            ex.getSQLState() + "] Database error code:" +
                            ex.getErrorCode());
                }
            }
            return DBrecord;
        }

        /**
         * Next item number for the order, MAX(ItemID) + 1. For an order with no items MAX is NULL,
         * getInt returns 0, and the result is 1.
         */
        private int getItemID() throws Exception {
            int itemID = 0;
            String query = " select max(ItemID) " +
                    "from   tblTransferOrderItem " +
                    "where  TransferOrderID = " + transferOrderID;
            try {
                resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    itemID = resultSet.getInt(1);
                }
                resultSet.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" +
                        ex.getSQLState() + "] Database error code:" +
                        ex.getErrorCode());
            }
            itemID++;
            return itemID;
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
         * Returns numRecords, the total row count of the query, not the page size.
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
         * Every column holds text except duty paid in column 17, which holds a Boolean.
         */
        public Class getColumnClass(int column) {
            if (column == 0) {
                return String.class;
            } else if (column == 1) {
                return String.class;
            } else if (column == 2) {
                return String.class;
            } else if (column == 3) {
                return String.class;
            } else if (column == 4) {
                return String.class;
            } else if (column == 5) {
                return String.class;
            } else if (column == 6) {
                return String.class;
            } else if (column == 7) {
                return String.class;
            } else if (column == 8) {
                return String.class;
            } else if (column == 9) {
                return String.class;
            } else if (column == 10) {
                return String.class;
            } else if (column == 11) {
                return String.class;
            } else if (column == 12) {
                return String.class;
            } else if (column == 13) {
                return String.class;
            } else if (column == 14) {
                return String.class;
            } else if (column == 15) {
                return String.class;
            } else if (column == 16) {
                return String.class;
            } else if (column == 17) {
                return Boolean.class;
            }
            return Object.class;
        }

        /**
         * Columns 0 to 3 and 7 are read-only, 9 is always editable, 8 and 13 depend on database
         * flags checked on every call, and every other column is editable.
         */
        public boolean isCellEditable(int row, int column) {
            if (column == 0
                    || column == 1
                    || column == 2
                    || column == 3
                    || column == 7) {
                return false;
            } else if (column == 9) {
                return true;
            } else if (column == 8) {
                boolean editable = false;
                // The new product name can be edited only when the row's reason has NewProduct
                // 'T'; a blank or unknown reason maps to ID 0 and skips the query.
                String transferReason = (String) getValueAt(row, 6);
                int transferReasonID = getTransferReasonID(transferReason);
                if (transferReasonID != 0) {
                    String query = " select NewProduct " +
                            "from   tblStockTransferReason " +
                            "where  ID = " + transferReasonID;
                    try {
                        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                        if (resultSet.next()) {
                            String newProduct = resultSet.getString(1);
                            if (newProduct != null && newProduct.equals("T")) {
                                editable = true;
                            }
                        }
                        resultSet.close();
                    } catch (SQLException ex) {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage() + " [" +
                                ex.getSQLState() + "] Database error code:" +
                                ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
                return editable;
            } else if (column == 13) {
                boolean editable = false;
                // The case price is editable only when the destination warehouse has
                // ReserveAccount 'T'; database errors are shown and the cell stays read-only.
                String query = " select ReserveAccount " +
                        "from   tblWarehouse " +
                        "where  ID = " + warehouseID;
                try {
                    ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next()) {
                        String reserveAccount = resultSet.getString(1);
                        if (reserveAccount != null && reserveAccount.equals("T")) {
                            editable = true;
                        }
                    }
                    resultSet.close();
                } catch (SQLException ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage() + " [" +
                            ex.getSQLState() + "] Database error code:" +
                            ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
                return editable;
            }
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
         * Stores a cell value after normalising it and keeps dependent cells, keys and the
         * parent's totals current. The row is marked modified before any check, so even a rejected
         * value leaves it in modifiedRows.
         */
        public void setValueAt(Object value, int row, int column) {
            if ( modifiedRows.indexOf(new Integer(row)) < 0 ) {
                modifiedRows.addElement(new Integer(row));
            }
            // Quantity cells are parsed and stored as the field's formatted text; a parse error
            // shows a dialog and leaves the cell unchanged.
            if (column == 4
                    || column == 5
                    || column == 10
                    || column == 11) {
                LightNumberField num = new LightNumberField();
                try {
                    num.setNumber((String) value);
                    value = num.getText();
                    // The stock check runs only for requested quantities whose text actually
                    // changed, so setting the same value again does not query.
                    if (!value.equals((String) getValueAt(row, column))) {
                        if (column == 4
                                || column == 5) {
                            // A failed stock or allocation check throws into the catch below,
                            // which shows the message and returns, so the new quantity is not
                            // stored.
                            checkStockLevel(row, column, (String) value);
                        }
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            // Amount cells are reformatted with Params.amountFormat; text that does not parse is
            // rejected with a dialog.
            if (column == 12
                    || column == 13
                    || column == 14
                    || column == 15
                    || column == 16) {
                LightAmountField amnt = new LightAmountField();
                amnt.setAmountFormat(Params.amountFormat);
                try {
                    amnt.setAmount( (String) value);
                    value = amnt.getText();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            Vector<Object> dataRow = rows.elementAt(row);
            dataRow.setElementAt(value, column);
            fireTableCellUpdated(row, column);
            // Choosing a new product name sets key 2 to that product's ID and column 7 to its
            // code. An unknown name gives ID 0, which matches the blank first entry, so the code
            // becomes empty.
            if (column == 8) {
                String newProductName = (String) value;
                if (newProductName == null) {
                    newProductName = "";
                }
                long newProductID = getProductID(newProductName);
                String newProductCode = getProductCode(newProductID);
                setKeyValueAt(newProductID, row, 2);
                // The nested call for column 7 meets none of the special cases, so it only stores
                // the code and fires a cell update.
                this.setValueAt(newProductCode, row, 7);
            }
            // Requested quantities and the two duty columns all feed getTotalDuty.
            if (column == 4
                    || column == 5
                    || column == 14
                    || column == 15) {
                try {
                    setTotalDuty(getTotalDuty());
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
            // Transport cost is not recalculated while find() is loading.
            if ((column == 4
                  || column == 5)
                  && !finding) {
                try {
                    setTransportCost(getTransportCost());
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
            if (column == 16) {
                try {
                    setTotalMiscCost(getTotalMiscCost());
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        /**
         * Checks a new requested quantity against the source stock item and, for products with
         * allocations, against the reserve customer's allocation; it throws to reject the value.
         */
        private void checkStockLevel(int row, int column, String value) throws Exception {
            LightNumberField currCasesRequested = new LightNumberField();
            LightNumberField currBottlesRequested = new LightNumberField();
            // A saved row compares against the quantities stored in the database; an unsaved row
            // starts from 0.
            if (getKeyValueAt(row, 0) != null) {
                int itemID = (Integer) getKeyValueAt(row, 0);
                String query = " select CasesRequested, " +
                        "       BottlesRequested " +
                        "from   tblTransferOrderItem " +
                        "where  TransferOrderID = " + transferOrderID +
                        " and    ItemID = " + itemID;
                try {
                    ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next()) {
                        currCasesRequested.setNumber(resultSet.getInt(1));
                        currBottlesRequested.setNumber(resultSet.getInt(2));
                    }
                    resultSet.close();
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" +
                            ex.getSQLState() + "] Database error code:" +
                            ex.getErrorCode());
                }
            }
            else {
                currCasesRequested.setNumber(0);
                currBottlesRequested.setNumber(0);
            }
            LightNumberField casesRequested = new LightNumberField();
            LightNumberField bottlesRequested = new LightNumberField();
            // The edited column takes the new value, and the other requested column keeps its
            // current cell value.
            if (column == 4) {
                try {
                    casesRequested.setNumber(value);
                } catch (Exception e) {
                }
            }
            else {
                try {
                    casesRequested.setNumber((String) getValueAt(row, 4));
                } catch (Exception e) {
                }
            }
            if (column == 5) {
                try {
                    bottlesRequested.setNumber(value);
                } catch (Exception e) {
                }
            }
            else {
                try {
                    bottlesRequested.setNumber((String) getValueAt(row, 5));
                } catch (Exception e) {
                }
            }
            long productID = (Long) getKeyValueAt(row, 1);
            long oldStockItemID = (Long) getKeyValueAt(row, 3);
            boolean hasAllocations = false;
            boolean firstComeFirstServed = false;
            int bottlesPerCase = 0;
            int totalBottlesRequested = 0;
            int totalBottlesAvailable = 0;
            try {
                String query = " select BottlesPerCase, " +
                       "       HasAllocations, " +
                       "       FirstComeFirstServed " +
                       "from   tblProduct " +
                       "where  ID = " + productID;
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    bottlesPerCase = resultSet.getInt(1);
                    String hasAllocationsStr = resultSet.getString(2);
                    String firstComeFirstServedStr = resultSet.getString(3);
                    if (hasAllocationsStr != null && hasAllocationsStr.equals("T")) {
                        hasAllocations = true;
                    }
                    if (firstComeFirstServedStr != null && firstComeFirstServedStr.equals("T")) {
                        firstComeFirstServed = true;
                    }
                }
                resultSet.close();
                // Totals are in bottles. Example with 12 per case: saved 2 cases (24) and new 3
                // cases (36); since 36 is more than 24, the source item's TotalBottles is read and
                // must be at least 36, the whole new request, not only the extra 12.
                int currTotalBottlesRequested = (currCasesRequested.getNumber() * bottlesPerCase) + currBottlesRequested.getNumber();
                totalBottlesRequested = (casesRequested.getNumber() * bottlesPerCase) + bottlesRequested.getNumber();
                // A decrease, or a row without an old stock item, skips the stock item check.
                if ((oldStockItemID != 0) && (totalBottlesRequested > currTotalBottlesRequested)) {
                    query = " select TotalBottles " +
                                 "from   tblStockItem " +
                                 "where  ID = " + oldStockItemID;
                    resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next()) {
                        totalBottlesAvailable = resultSet.getInt(1);
                    }
                    resultSet.close();
                    if (totalBottlesRequested > totalBottlesAvailable) {
                        throw new Exception("There is not enough stock available on the stock item");
                    }
                }
                // Products without allocations stop here.
                if (hasAllocations) {
                    checkAllocations(row, productID, bottlesPerCase, totalBottlesRequested, firstComeFirstServed);
                }
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" +
                        ex.getSQLState() + "] Database error code:" +
                        ex.getErrorCode());
            }
        }

        /**
         * Compares the requested bottles with what is left of the reserve customer's allocations
         * for the product.
         */
        private void checkAllocations(int row, long productID, int bottlesPerCase,
                                      int totalBottlesRequested, boolean firstComeFirstServed) throws Exception {
            float totalCasesAllocated = 0;
            int totalBottlesAllocated = 0;
            String query = "";
            // Warehouses 4 and 6 get no allocation check, and warehouses 1 and 186 return straight
            // away as well.
            if ((warehouseID == 4) || (warehouseID == 6)) {
                // No allocation check for these warehouses
            }
            else {
                if ((warehouseID == 1) || (warehouseID == 186)) {
                    return;
                }
                if (warehouseID == 4) {
                    // Hard coded
                    query = " select SUM(tblCustomerProductAllocation.CasesAllocated) " +
                            "from   tblCustomerProductAllocation " +
                            "left join tblProductAllocation on " +
                            "    tblProductAllocation.ID = tblCustomerProductAllocation.ProductAllocationID " +
                            "where  tblCustomerProductAllocation.CustomerID = 208 " +
                            "and    tblProductAllocation.ProductID = " + productID;
                }
                else if (warehouseID == 9) {
                    // Hard coded
                    query = " select SUM(tblCustomerProductAllocation.CasesAllocated) " +
                            "from   tblCustomerProductAllocation " +
                            "left join tblProductAllocation on " +
                            "    tblProductAllocation.ID = tblCustomerProductAllocation.ProductAllocationID " +
                            "where  tblCustomerProductAllocation.CustomerID = 4979 " +
                            "and    tblProductAllocation.ProductID = " + productID;
                }
                else {
                    // Other warehouses sum the allocations of the customer the warehouse names as
                    // ReserveCustomerID; warehouse 9 uses a fixed customer ID instead.
                    query = " select SUM(tblCustomerProductAllocation.CasesAllocated) " +
                            "from   ((tblCustomerProductAllocation " +
                            "left join tblProductAllocation on " +
                            "    tblProductAllocation.ID = tblCustomerProductAllocation.ProductAllocationID) " +
                            "left join tblCustomer on " +
                            "    tblCustomer.ID = tblCustomerProductAllocation.CustomerID) " +
                            "left join tblWarehouse on " +
                            "    tblWarehouse.ReserveCustomerID = tblCustomer.ID " +
                            "where  tblWarehouse.ID = " + warehouseID +
                            " and    tblProductAllocation.ProductID = " + productID;
                }
                try {
                    ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next()) {
                        totalCasesAllocated = resultSet.getFloat(1);
                        // Allocated cases become bottles, rounded to a whole number. Example: 10.5
                        // cases at 12 per case is 126 bottles.
                        totalBottlesAllocated = (int)Params.round(totalCasesAllocated * bottlesPerCase, 0);
                    }
                    resultSet.close();
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" +
                            ex.getSQLState() + "] Database error code:" +
                            ex.getErrorCode());
                }
                int bottlesTaken = getBottlesTaken(productID);
                // Example: 126 allocated and 100 taken leave 26 available, so a request of 36 is
                // 10 over.
                int bottlesAvailable = totalBottlesAllocated - bottlesTaken;
                if (totalBottlesRequested > bottlesAvailable) {
                    // For first come first served products the allocation is raised by the
                    // shortfall, 10 bottles in that example; otherwise the request is refused with
                    // both totals in the message.
                    if (firstComeFirstServed) {
                        int additionalBottles = totalBottlesRequested - bottlesAvailable;
                        updateCustomerAllocation(productID, bottlesPerCase, additionalBottles);
                    }
                    else {
                        throw new Exception("Total bottles requested (" + totalBottlesRequested +
                                            ") exceeds the number of bottles available on the reserve customer's allocations (" +
                                            bottlesAvailable + ")");
                    }
                }
            }
        }

        /**
         * Raises the reserve customer's allocated cases by the shortfall, provided the latest
         * product allocation still has unallocated cases to cover it.
         */
        private void updateCustomerAllocation(long productID, int bottlesPerCase, int additionalBottles) throws Exception {
            // Example: 10 bottles at 12 per case is 0.833 cases.
            float additionalCases = (float)additionalBottles / (float)bottlesPerCase;
            LightDateField effectiveDate = new LightDateField();
            effectiveDate.setDisplayFormat(Params.dateFormat,
                                           Params.dateDelimiter,
                                           Params.dateDBFormat);
            try {
                if ((getOrderPlacedDate() != null) && !getOrderPlacedDate().equals("")) {
                    effectiveDate.setDate(getOrderPlacedDate());
                }
                else {
                    effectiveDate.setDate(Params.getCurrentDate());
                }
            }
            catch (Exception ex) {
                effectiveDate.setDate(Params.getCurrentDate());
            }
            int allocationID = 0;
            float allocationNumCases = 0, allocationNumCasesAvailable = 0;
            // The latest allocation dated on or before the effective date is used.
            String query = " select ID, " +
                           "       NumCases " +
                           "from   tblProductAllocation " +
                           "where  ProductID = " + productID +
                           " and    AllocationDate <= " + effectiveDate.getDBQueryDate() +
                           " order by AllocationDate desc";
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    allocationID = resultSet.getInt(1);  // Set allocation ID
                    allocationNumCases = resultSet.getFloat(2);
                }
                resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" +
                        ex.getSQLState() + "] Database error code:" +
                        ex.getErrorCode());
            }
            catch (Exception ex) {
                throw ex;
            }
            // Available cases are the allocation's NumCases minus the cases already given to
            // customers. With no allocation found both come out as 0, so any positive request
            // throws below.
            query = " select SUM(CasesAllocated) " +
                    "from   tblCustomerProductAllocation " +
                    "where  ProductAllocationID = " + allocationID;
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    float numCasesAllocated = resultSet.getFloat(1);
                    allocationNumCasesAvailable = allocationNumCases - numCasesAllocated;
                }
                resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" +
                        ex.getSQLState() + "] Database error code:" +
                        ex.getErrorCode());
            }
            catch (Exception ex) {
                throw ex;
            }
            if (allocationNumCasesAvailable < additionalCases) {
                throw new Exception("Can't update the customer allocation, additional cases required (" + additionalCases +
                                    ") exceeds the number of cases available on the product allocation (" +
                                    allocationNumCasesAvailable + ")");
            }

            long customerID = 0;
            // Warehouses 4 and 9 use fixed customer IDs; all others use their ReserveCustomerID.
            if (warehouseID == 4) {

                // Hard coded
                customerID = 208;

            }
            else if (warehouseID == 9) {

                // Hard coded
                customerID = 4979;

            }
            else {
                query = " select ReserveCustomerID " +
                        "from   tblWarehouse " +
                        "where  ID = " + warehouseID;
                try {
                    ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next()) {
                        customerID = resultSet.getLong(1);
                    }
                    resultSet.close();
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" +
                            ex.getSQLState() + "] Database error code:" +
                            ex.getErrorCode());
                }
            }
            // With no reserve customer nothing is updated and no error is raised.
            if (customerID != 0) {

                String saveStatement = " update tblCustomerProductAllocation set " +
                                       "   CasesAllocated = CasesAllocated + " + additionalCases +
                                       " where  CustomerID = " + customerID +
                                       " and    ProductAllocationID = " + allocationID;
                try {
                    DatabaseManager.executeUpdate("db_statement", saveStatement);
                }
                catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" +
                            ex.getSQLState() + "] Database error code:" +
                            ex.getErrorCode());
                }
                catch (Exception ex) {
                    throw ex;
                }
            }
        }

    /**
     * Bottles already taken against the product's allocations: reserve customer sales, plus
     * transfers into this warehouse, minus transfers out of it, all counted from the product's
     * first allocation date, with the current order left out of the transfer sums.
     */
    private int getBottlesTaken(long productID)
        throws
        Exception {

      int numBottlesTaken = 0;

      // Get the first allocation date of the product
      LightDateField orderPlacedDateFrom = new LightDateField();
      orderPlacedDateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      // Sorted ascending, so the first row gives the earliest allocation date; every sum below
      // counts only orders placed on or after it.
      String query = " select AllocationDate" +
              " from   tblProductAllocation" +
              " where  ProductID = " + productID +
              " order by AllocationDate";

      try {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);

        if (resultSet.next()) {
          orderPlacedDateFrom.setDate(resultSet.getDate(1));
        }

        resultSet.close();
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                            + "Database error code:" + ex.getErrorCode());
      }

      // Get bottles taken by the sales orders
      if (TransferOrderItems.this.warehouseID == 4) {

        // Warehouse 4 counts sales to a fixed customer and warehouse 9 sales to another fixed
        // customer; any other warehouse counts sales to its reserve customer.
        query = " select tblProduct.BottlesPerCase," +
                "        SUM(tblSalesOrderItem.CasesOrdered)," +
                "        SUM(tblSalesOrderItem.BottlesOrdered)" +
                " from   (tblSalesOrderItem" +
                " left join tblSalesOrder on" +
                "     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID)" +
                " left join tblProduct on" +
                "     tblProduct.ID = tblSalesOrderItem.ProductID" +
                " where  tblSalesOrderItem.ProductID = " + productID +
                " and    tblSalesOrder.CustomerID = 208" +
                " and    tblSalesOrder.OrderPlacedDate >= " +
                orderPlacedDateFrom.getDBQueryDate() +
                " group by tblProduct.BottlesPerCase";
      }
      else if (TransferOrderItems.this.warehouseID == 9) {
        query = " select tblProduct.BottlesPerCase," +
                "        SUM(tblSalesOrderItem.CasesOrdered)," +
                "        SUM(tblSalesOrderItem.BottlesOrdered)" +
                " from   (tblSalesOrderItem" +
                " left join tblSalesOrder on" +
                "     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID)" +
                " left join tblProduct on" +
                "     tblProduct.ID = tblSalesOrderItem.ProductID" +
                " where  tblSalesOrderItem.ProductID = " + productID +
                " and    tblSalesOrder.CustomerID = 4979" +
                " and    tblSalesOrder.OrderPlacedDate >= " +
                orderPlacedDateFrom.getDBQueryDate() +
                " group by tblProduct.BottlesPerCase";
      }
      else {
        query = " select tblProduct.BottlesPerCase," +
                "        SUM(tblSalesOrderItem.CasesOrdered)," +
                "        SUM(tblSalesOrderItem.BottlesOrdered)" +
                " from   ((tblSalesOrderItem" +
                " left join tblSalesOrder on" +
                "     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID)" +
                " left join tblProduct on" +
                "     tblProduct.ID = tblSalesOrderItem.ProductID)" +
                " left join tblWarehouse on" +
                "     tblWarehouse.ReserveCustomerID = tblSalesOrder.CustomerID" +
                " where  tblSalesOrderItem.ProductID = " + productID +
                " and    tblWarehouse.ID = " + TransferOrderItems.this.warehouseID +
                " and    tblSalesOrder.OrderPlacedDate >= " +
                orderPlacedDateFrom.getDBQueryDate() +
                " group by tblProduct.BottlesPerCase";
      }

      try {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);

        // Grouping by BottlesPerCase gives one row for the one product, so only the first row is
        // read. Example: 8 cases and 4 bottles at 12 per case add 100 bottles.
        if (resultSet.next()) {
          int bottlesPerCase = resultSet.getInt(1);
          int wholeCasesOrdered = resultSet.getInt(2);
          int looseBottlesOrdered = resultSet.getInt(3);
          int totalBottlesOrdered = (wholeCasesOrdered * bottlesPerCase) +
              looseBottlesOrdered;

          numBottlesTaken += totalBottlesOrdered;
        }

        resultSet.close();
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                            + "Database error code:" + ex.getErrorCode());
      }

      // Get bottles taken by transfer orders (based on warehouse ID)
      query = " select tblProduct.BottlesPerCase," +
              "        SUM(tblTransferOrderItem.CasesTransferred)," +
              "        SUM(tblTransferOrderItem.BottlesTransferred)" +
              " from   ((tblTransferOrderItem" +
              " left join tblTransferOrder on" +
              "     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID)" +
              " left join tblProduct on" +
              "     tblProduct.ID = tblTransferOrderItem.ProductID)" +
              " left join tblWarehouse on" +
              "     tblWarehouse.ID = tblTransferOrder.WarehouseID" +
              " where  tblTransferOrderItem.ProductID = " + productID +
              " and    tblWarehouse.ID = " + TransferOrderItems.this.warehouseID +
              " and    tblTransferOrder.OrderPlacedDate >= " +
              orderPlacedDateFrom.getDBQueryDate() +
              " and    tblTransferOrder.ID <> " + transferOrderID +
              " group by tblProduct.BottlesPerCase";

      try {
        // Transfers whose destination is this warehouse are added to the bottles taken.
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);

        if (resultSet.next()) {
          int bottlesPerCase = resultSet.getInt(1);
          int wholeCasesTransferred = resultSet.getInt(2);
          int looseBottlesTransferred = resultSet.getInt(3);
          int totalBottlesTransferred = (wholeCasesTransferred * bottlesPerCase) +
              looseBottlesTransferred;

          numBottlesTaken += totalBottlesTransferred;
        }

        resultSet.close();
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                            + "Database error code:" + ex.getErrorCode());
      }

      // Deduct bottles of transfer orders (based on old warehouse ID)
      query = " select tblProduct.BottlesPerCase," +
              "        SUM(tblTransferOrderItem.CasesTransferred)," +
              "        SUM(tblTransferOrderItem.BottlesTransferred)" +
              " from   ((tblTransferOrderItem" +
              " left join tblTransferOrder on" +
              "     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID)" +
              " left join tblProduct on" +
              "     tblProduct.ID = tblTransferOrderItem.ProductID)" +
              " left join tblWarehouse on" +
              "     tblWarehouse.ID = tblTransferOrder.OldWarehouseID" +
              " where  tblTransferOrderItem.ProductID = " + productID +
              " and    tblWarehouse.ID = " + TransferOrderItems.this.warehouseID +
              " and    tblTransferOrder.OrderPlacedDate >= " +
              orderPlacedDateFrom.getDBQueryDate() +
              " and    tblTransferOrder.ID <> " + transferOrderID +
              " group by tblProduct.BottlesPerCase";

      try {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);

        if (resultSet.next()) {
          int bottlesPerCase = resultSet.getInt(1);
          int wholeCasesTransferred = resultSet.getInt(2);
          int looseBottlesTransferred = resultSet.getInt(3);
          int totalBottlesTransferred = (wholeCasesTransferred * bottlesPerCase) +
              looseBottlesTransferred;

          // Transfers whose source is this warehouse are subtracted. Example: 100 from sales, 24
          // transferred in and 12 transferred out give 112 bottles taken.
          numBottlesTaken -= totalBottlesTransferred;
        }

        resultSet.close();
        return numBottlesTaken;
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                            + "Database error code:" + ex.getErrorCode());
      }
    }

    /**
     * Keys change silently: no modified mark and no table event, unlike setValueAt.
     */
    public void setKeyValueAt(Object value, int row, int column) {
      Vector<Object> keyRow = keys.elementAt(row);
      keyRow.setElementAt(value, column);
    }

    public boolean modified() {
      if (modifiedRows.isEmpty()) {
        return false;
      }
      return true;
    }

    /**
     * A row's requested quantity in cases, with loose bottles as a fraction. Example: 2 cases and
     * 6 bottles at 12 per case give 2.5. A product ID of 0, a missing product or 0 bottles per
     * case give 0.
     */
    private float getNumberOfCasesForDistribution(int row)
        throws
        Exception {

      float numberOfCases = 0.0f;
      LightNumberField casesRequested = new LightNumberField();
      LightNumberField bottlesRequested = new LightNumberField();

      try {
        casesRequested.setNumber( (String) getValueAt(row, 4));
      }
      catch (Exception e) {
      }
      try {
        bottlesRequested.setNumber( (String) getValueAt(row, 5));
      }
      catch (Exception e) {
      }

      long productID = ( (Long) getKeyValueAt(row, 1)).longValue();
      if (productID > 0) {
        String query = " select BottlesPerCase" +
                " from   tblProduct" +
                " where  ID = " + productID;

        try {
          ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
          if (resultSet.next()) {
            int bottlesPerCase = resultSet.getInt(1);
            if (bottlesPerCase > 0) {
              int totalBottles = (casesRequested.getNumber() * bottlesPerCase) +
                  bottlesRequested.getNumber();

              numberOfCases = (float) totalBottles / (float) bottlesPerCase;
            }
          }
          resultSet.close();
        }
        catch (SQLException ex) {
          throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                              + "Database error code:" + ex.getErrorCode());
        }
      }

      return numberOfCases;
    }

    /**
     * A row's requested quantity in litres, bottles times VolumeOfLiquid. Example: 30 bottles of
     * 0.75 give 22.5; zero bottles per case gives 0.
     */
    private float getNumberOfLitresForDistribution(int row)
        throws
        Exception {

      float numberOfLitres = 0.0f;
      LightNumberField casesRequested = new LightNumberField();
      LightNumberField bottlesRequested = new LightNumberField();

      try {
        casesRequested.setNumber( (String) getValueAt(row, 4));
      }
      catch (Exception e) {
      }
      try {
        bottlesRequested.setNumber( (String) getValueAt(row, 5));
      }
      catch (Exception e) {
      }

      long productID = ( (Long) getKeyValueAt(row, 1)).longValue();
      if (productID > 0) {
        String query = " select BottlesPerCase," +
                "\t VolumeOfLiquid" +
                " from   tblProduct" +
                " where  ID = " + productID;

        try {
          ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
          if (resultSet.next()) {
            int bottlesPerCase = resultSet.getInt(1);
            float litresPerBottle = resultSet.getFloat(2);

            if (bottlesPerCase > 0) {
              int totalBottles = (casesRequested.getNumber() * bottlesPerCase) +
                  bottlesRequested.getNumber();

              numberOfLitres = (float) totalBottles * litresPerBottle;
            }
          }
          resultSet.close();
        }
        catch (SQLException ex) {
          throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                              + "Database error code:" + ex.getErrorCode());
        }
      }

      return numberOfLitres;
    }

    /**
     * Works out the distribution charge for the rows from the destination postcode and the source
     * warehouse's tariff, by litres or by cases, with the band's minimum cost as a floor.
     */
    private float getTransportCost()
        throws
        Exception {

      float transportCost = 0;

      String warehousePostcode = getWarehousePostcode();

      int distributionBandRateID = 0;
      float minimumDistributionCharge = 0;
      int litresOrCases = 0;
      double totalNumberOfCases6pack = 0;
      double totalNumberOfCases12pack = 0;
      double totalNumberOfLitres = 0;
      double totalNumberOfCases = 0;

      try {

        // Without a postcode no band is found, litresOrCases stays 0, the row loop adds nothing,
        // and the cost is 0.
        if (warehousePostcode != null && !warehousePostcode.equals("")) {

          // Get the reserve account flag
          boolean reserveAccount = false;
          int reserveParentWarehouseID = 0;

          // The reserve settings are read for the source warehouse, oldWarehouseID.
          String query = " select ReserveAccount," +
              "        ReserveParentWarehouseID" +
              " from   tblWarehouse" +
              " where  ID = " + oldWarehouseID;

          ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

          if (resultSet.next()) {
            String reserveAccountStr = resultSet.getString(1);
            reserveParentWarehouseID = resultSet.getInt(2);
            if (reserveAccountStr != null && reserveAccountStr.equals("T")) {
              reserveAccount = true;
            }
          }

          resultSet.close();

          // Get the appropriate distribution band rate ID
          query = " select Postcode," +
              "\t     BandRateID" +
              " from   tblDistributionTariff";
          // A reserve account warehouse with a reserve parent uses the parent's tariff rather than
          // its own.
          if (reserveAccount && reserveParentWarehouseID != 0) {
            query += " where  WarehouseID = " + reserveParentWarehouseID;
          }
          else {
            query += " where  WarehouseID = " + oldWarehouseID;
          }
          // Only tariff postcodes sharing the first character are fetched. Sorting descending puts
          // a longer postcode ahead of the shorter ones it extends, so the first one the postcode
          // starts with is the longest match: for AB12 3CD, AB12 is tried before AB1 and AB.
          query += " and    Postcode like '" + warehousePostcode.substring(0, 1) +
              "%'" +
              " order by Postcode desc";

          resultSet = DatabaseManager.executeQuery("db_statement", query);

          while (resultSet.next()) {
            String postcode = resultSet.getString(1);
            int rateID = resultSet.getInt(2);

            // indexOf returning 0 means the warehouse postcode starts with the tariff postcode.
            if (postcode != null && warehousePostcode.indexOf(postcode.trim()) == 0) {
              distributionBandRateID = rateID;
              break;
            }
          }

          resultSet.close();

          if (distributionBandRateID > 0) {

            // get the MinimumCost for the appropriate distribution band rate ID
            query = " select MinimumCost" +
                " from   tblDistributionBandRate" +
                " where  ID = " + distributionBandRateID;

            // The band's MinimumCost becomes the floor applied at the end.
            resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
              minimumDistributionCharge = resultSet.getFloat(1);
            }
            resultSet.close();

            // get the LitresOrCases flag for the appropriate distribution band rate ID
            query = " select LitresOrCases" +
                " from   tblDistributionBandRateCost" +
                " where  BandRateID = " + distributionBandRateID;

            // LitresOrCases 1 charges by litres and 2 by cases; it is taken from the first cost
            // row of the band.
            resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
              litresOrCases = resultSet.getInt(1);
            }
            resultSet.close();
          }
        }

        // get the total number of cases / litres over the rows
        for (int row = 0; row < getRowCount(); row++) {

          // tariff by cases
          if (litresOrCases == 2) {

            // get the product ID
            long productID = ( (Long) getKeyValueAt(row, 1)).longValue();

            // get the bottles per case and the volume of liquid
            int bottlesPerCase = 0;
            float volumeOfLiquid = 0;

            if (productID > 0) {

              String query = " select BottlesPerCase," +
                  "        VolumeOfLiquid" +
                  " from   tblProduct" +
                  " where  ID = " + productID;

              try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                  bottlesPerCase = resultSet.getInt(1);
                  volumeOfLiquid = resultSet.getFloat(2);
                }
                resultSet.close();
              }
              catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                                    + "Database error code:" + ex.getErrorCode());
              }
            }

            // A case holding 6 litres or less counts as a small case, anything larger as a large
            // one.
            if (bottlesPerCase * volumeOfLiquid <= 6) {
              totalNumberOfCases6pack += getNumberOfCasesForDistribution(row);
            }
            else {
              totalNumberOfCases12pack += getNumberOfCasesForDistribution(row);
            }
          }

          // tariff by litres
          if (litresOrCases == 1) {
            totalNumberOfLitres += getNumberOfLitresForDistribution(row);
          }
        }

        // get the charge for number of litres
        if (litresOrCases == 1 &&
            totalNumberOfLitres > 0 && distributionBandRateID > 0) {

          // The charge is the cost of the band row whose ValueFrom to ValueTo range contains the
          // total.
          String query = " select DistributionCost" +
              " from   tblDistributionBandRateCost" +
              " where  BandRateID = " + distributionBandRateID +
              " and    LitresOrCases = 1" +
              " and    ValueFrom <= " + totalNumberOfLitres +
              " and    ValueTo >= " + totalNumberOfLitres;

          resultSet = DatabaseManager.executeQuery("db_statement", query);
          if (resultSet.next()) {
            float charge = resultSet.getFloat(1);
            transportCost = charge;
          }
          resultSet.close();
        }

        // get the charge for number of cases
        if (litresOrCases == 2) {

          // Two small cases count as one, rounded up. Example: 3 large and 3 small cases give 3 +
          // ceil(1.5) = 5.
          totalNumberOfCases = totalNumberOfCases12pack +
              (float) Math.ceil(totalNumberOfCases6pack / 2);

          if (totalNumberOfCases > 0 && distributionBandRateID > 0) {

            String query = " select DistributionCost" +
                " from   tblDistributionBandRateCost" +
                " where  BandRateID = " + distributionBandRateID +
                " and    LitresOrCases = 2" +
                " and    ValueFrom <= " + totalNumberOfCases +
                " and    ValueTo >= " + totalNumberOfCases;

            resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
              float charge = resultSet.getFloat(1);
              transportCost = charge;
            }
            resultSet.close();
          }
        }
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                            + "Database error code:" + ex.getErrorCode());
      }
      catch (Exception ex) {
        throw ex;
      }

      // The minimum also applies when no band row matched, since transportCost is then still 0.
      if (transportCost < minimumDistributionCharge) {
        transportCost = minimumDistributionCharge;
      }

      return transportCost;
    }

    /**
     * Total duty is, for each row, the requested quantity in cases times the duty element.
     * Example: 2 cases and 6 bottles at 12 per case with a duty element of 10.00 give 2.5 times
     * 10.00 = 25.00.
     */
    private float getTotalDuty()
        throws
        Exception {

      float totalDuty = 0;
      LightNumberField casesRequested = new LightNumberField();
      LightNumberField bottlesRequested = new LightNumberField();
      LightAmountField dutyElement = new LightAmountField();
      dutyElement.setAmountFormat(Params.amountFormat);

      for (int row = 0; row < rows.size(); row++) {

        try {
          casesRequested.setNumber( (String) getValueAt(row, 4));
        }
        catch (Exception e) {
        }
        try {
          bottlesRequested.setNumber( (String) getValueAt(row, 5));
        }
        catch (Exception e) {
        }
        try {
          dutyElement.setAmount( (String) getValueAt(row, 15));
        }
        catch (Exception e) {
        }

        // calculate the number of cases
        float totalCases = casesRequested.getNumber();

        // Bottles per case is queried only for rows with loose bottles, and the new product
        // decides it when one was chosen.
        if (bottlesRequested.getNumber() != 0) {

          // get the selected product
          long productID = ( (Long) getKeyValueAt(row, 1)).longValue();
          long newProductID = productID;

          // override productID if a different product has been selected
          if (getKeyValueAt(row, 2) != null) {
            long ID = ( (Long) getKeyValueAt(row, 2)).longValue();
            if (ID != 0) {
              newProductID = ID;
            }
          }

          // get the bottles per case
          String query = " select BottlesPerCase" +
              " from   tblProduct" +
              " where  ID = " + newProductID;

          try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
              int bottlesPerCase = resultSet.getInt(1);
              totalCases += ( (float) bottlesRequested.getNumber() / (float) bottlesPerCase);
            }
            resultSet.close();
          }
          catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                                + "Database error code:" + ex.getErrorCode());
          }
        }

        // calculate the total duty for the row
        float dutyAmount = totalCases * (float) dutyElement.getAmount();

        totalDuty += dutyAmount;
      }

      return totalDuty;
    }

    /**
     * Sums the misc cost column over the rows in the model.
     */
    private float getTotalMiscCost()
        throws
        Exception {

      float totalMiscCost = 0;
      LightAmountField miscCost = new LightAmountField();
      miscCost.setAmountFormat(Params.amountFormat);

      for (int row = 0; row < rows.size(); row++) {

        try {
          miscCost.setAmount( (String) getValueAt(row, 16));
        }
        catch (Exception e) {
        }

        totalMiscCost += miscCost.getAmount();
      }

      return totalMiscCost;
    }

    /**
     * Throws as soon as any row in the model has no old stock item.
     */
    public void checkBackOrderItems()
        throws
        Exception {

      for (int rowId = 0; rowId < rows.size(); rowId++) {

        long oldStockItemID = ( (Long) getKeyValueAt(rowId, 3)).longValue();

        // check old stock item ID is set
        if (oldStockItemID == 0) {
          throw new Exception("One or more transfer order item has not " +
                              "been assigned to a stock item");
        }
      }
    }

    /**
     * Returns true as soon as one product has HasBottleNumbers 'T'; rows with product ID 0 are
     * skipped.
     */
    public boolean checkProducts()
        throws
        Exception {

      boolean warnHasBottleNumbers = false;

      // check for any products that have bottle numbers
      for (int rowId = 0; rowId < rows.size(); rowId++) {

        long productID = ( (Long) getKeyValueAt(rowId, 1)).longValue();

        if (productID > 0) {

          String query = " select HasBottleNumbers" +
              " from   tblProduct" +
              " where  ID = " + productID;

          try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
              String hasBottleNumbersStr = resultSet.getString(1);
              boolean hasBottleNumbers = false;
              if (hasBottleNumbersStr != null && hasBottleNumbersStr.equals("T")) {
                hasBottleNumbers = true;
              }

              if (hasBottleNumbers) {
                warnHasBottleNumbers = true;
                return warnHasBottleNumbers;
              }
            }
            resultSet.close();
          }
          catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                                + "Database error code:" + ex.getErrorCode());
          }
        }
      }

      return warnHasBottleNumbers;
    }

  /**
   * For each row, keeps one tblProductTransaction per transfer order item in step with the
   * invoice: deleted when neither warehouse has a reserve customer or stores stock assets,
   * inserted or updated with the transferred bottles and invoice date when an invoice number and
   * date are given, and deleted otherwise.
   */
  public void updateProductTransactions(String invoiceNumber, LightDateField invoiceDate) throws Exception {
    LightNumberField casesTransferred = new LightNumberField();
    LightNumberField bottlesTransferred = new LightNumberField();

    try {
        for (int row = 0; row < rows.size(); row++) {
            // Key 0 is unboxed, so every row must have been saved and given an item ID before this
            // runs.
            int transferOrderItemID = ((Integer) getKeyValueAt(row, 0)).intValue();
            long productID = ( (Long) getKeyValueAt(row, 1)).longValue();

            int bottlesPerCase = 0;

            try {
                casesTransferred.setNumber((String) getValueAt(row, 10));
            } catch (Exception e) {

            }
            try {
                bottlesTransferred.setNumber((String) getValueAt(row, 11));
            } catch (Exception e) {

            }


            // Flags for the source warehouse, oldWarehouseID, and the destination warehouse,
            // warehouseID, are read again for every row.
            long oldWarehouseReserveCustomerID = 0;
            boolean oldWarehouseStoresStockAssets = false;
            long newWarehouseReserveCustomerID = 0;
            boolean newWarehouseStoresStockAssets = false;

            String query = " select BottlesPerCase" +
                    " from   tblProduct" +
                    " where  ID = " + productID;

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
                bottlesPerCase = resultSet.getInt(1);
            }
            resultSet.close();

            query = " select ReserveCustomerID, " +
                     "       StoresStockAssets" +
                    " from   tblWarehouse" +
                    " where  ID = " + TransferOrderItems.this.oldWarehouseID;

            resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
                oldWarehouseReserveCustomerID= resultSet.getLong(1);

                String storesStockAssetsStr= resultSet.getString(2);
                if (storesStockAssetsStr != null &&  storesStockAssetsStr.equals("T")) {
                    oldWarehouseStoresStockAssets= true;
                }
            }
            resultSet.close();

            query = " select ReserveCustomerID, " +
                     "       StoresStockAssets" +
                    " from   tblWarehouse" +
                    " where  ID = " + TransferOrderItems.this.warehouseID;

            resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
                newWarehouseReserveCustomerID= resultSet.getLong(1);

                String storesStockAssetsStr= resultSet.getString(2);
                if (storesStockAssetsStr != null &&  storesStockAssetsStr.equals("T")) {
                    newWarehouseStoresStockAssets= true;
                }
            }
            resultSet.close();

            // Example: 3 cases and 4 bottles at 12 per case record 40 bottles.
            int totalBottlesTransferred = (casesTransferred.getNumber() * bottlesPerCase) +
                bottlesTransferred.getNumber();

           if (oldWarehouseReserveCustomerID == 0 &&
                newWarehouseReserveCustomerID == 0 &&
                !oldWarehouseStoresStockAssets &&
                !newWarehouseStoresStockAssets) {

                String delete = " delete from tblProductTransaction" +
                    " where  TransferOrderID = " + TransferOrderItems.this.transferOrderID +
                    " and    TransferOrderItemID = " + transferOrderItemID;

                DatabaseManager.executeUpdate("db_statement", delete);
            }
            else if (invoiceNumber != null && ! invoiceNumber.equals("") && ! invoiceDate.getText().equals("")) {
                boolean exists = false;
                long transactionID = 0;

                query = " select ID" +
                        " from   tblProductTransaction" +
                        " where  TransferOrderID = " + TransferOrderItems.this.transferOrderID +
                        " and    TransferOrderItemID = " + transferOrderItemID;

                resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    transactionID = resultSet.getLong(1);
                    exists = true;
                }
                resultSet.close();

                // The sign is a text value: '-' when the destination has a reserve customer,
                // otherwise an empty string.
                String numBottlesSign= "''";


                // Negative sign when the destination warehouse has a reserve customer
                if ( newWarehouseReserveCustomerID != 0) {
                    numBottlesSign= "'-'";

                }

                // An existing transaction keeps its ID and gets the new date, bottle count and
                // sign.
                if (exists) {
                    String saveStatement =
                        " update tblProductTransaction set" +
                        "    TransactionDate = " + invoiceDate.getDBDate() + "," +
                        "        NumBottles = " + totalBottlesTransferred + "," +
                        "        NumBottlesSign = " + numBottlesSign +
                        " where  ID = " + transactionID;

                    DatabaseManager.executeUpdate("db_statement", saveStatement);
                }
                else {
                    // A new transaction links only to the transfer order and item; its purchase
                    // and sales order links are 0.
                    transactionID = IDGenerator.getID("tblProductTransaction", "ID");
                    String saveStatement =
                        " insert into tblProductTransaction" +
                        "   (ID," +
                        "    ProductID," +
                        "    TransactionDate," +
                        "    NumBottles," +
                        "    NumBottlesSign," +
                        "    PurchaseOrderID," +
                        "    PurchaseOrderItemID," +
                        "    SalesOrderID," +
                        "    SalesOrderItemID," +
                        "    TransferOrderID," +
                        "    TransferOrderItemID) values (" +
                        transactionID + "," +
                        productID + "," +
                        invoiceDate.getDBDate() + "," +
                        totalBottlesTransferred + "," +
                        numBottlesSign + "," +
                        0 + "," +
                        0 + "," +
                        0 + "," +
                        0 + "," +
                        TransferOrderItems.this.transferOrderID + "," +
                        transferOrderItemID + ")";

                    DatabaseManager.executeUpdate("db_statement", saveStatement);
                }
            }
            else {
                String delete = " delete from tblProductTransaction" +
                    " where  TransferOrderID = " + TransferOrderItems.this.transferOrderID +
                    " and    TransferOrderItemID = " + transferOrderItemID;

                DatabaseManager.executeUpdate("db_statement", delete);
            }
        }
    }
    catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() +
                    "] Database error code:" + ex.getErrorCode());
    }
    catch (Exception ex) {
      throw ex;
    }
  }
	}

/**
 * Presents a TextFieldList's auto-complete text field as a JComboBox editor, so a combo cell can
 * be filled by typing, with suggestions from the list's vector.
 */
class AutoCompleteComboBoxEditor implements ComboBoxEditor {
  private TextFieldList list;
  private JComboBox cb;

  AutoCompleteComboBoxEditor(TextFieldList lst, JComboBox comboBox) {
    list = lst;
    cb = comboBox;
      list.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {

        }

      });
  }

 /**
  * The combo box places this field in the cell where its own text field would otherwise be.
  */
 public Component getEditorComponent() {
    return list.getAutoCompleteField();
  }

  /**
   * Action listeners go onto the auto-complete field, which fires them when Enter is pressed in
   * it.
   */
  public void addActionListener(ActionListener l) {
    list.getAutoCompleteField().addActionListener(l);
  }

  /**
   * Not part of ComboBoxEditor; setColumnCells uses it to hook the Tab handling onto the field
   * that has focus.
   */
  public void addKeyListener(KeyListener l) {
    list.getAutoCompleteField().addKeyListener(l);
  }

  public void removeActionListener(ActionListener l) {
  }

  public void selectAll() {
  }

  /**
   * Items are cast to String; the combo boxes here hold only the String names from the lookup
   * vectors.
   */
  public void setItem(Object item) {
    list.getAutoCompleteField().setText((String)item);
  }

  /**
   * Returns the typed text rather than a list selection, so any text the user types becomes the
   * cell value.
   */
  public Object getItem() {
    return list.getAutoCompleteField().getText();
  }

  public Font getFont() {
    return list.getAutoCompleteField().getFont();
  }

  public void setFont(Font f) {
    list.getAutoCompleteField().setFont(f);
  }
}
}
