package com.welrira.axiom;
import com.welrira.textfields.LightDateField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * class to display a list of transfer order items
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
    private int warehouseRHDCostPer = 0;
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
    private Vector<String> transferReasonNames = new Vector<>();
    // product ids, codes and names
    private Vector<Long> productIDs = new Vector<>();
    private Vector<String> productCodes = new Vector<>();
    private Vector<String> productNames = new Vector<>();
    // holds whether a find is in progress
    private boolean finding = false;

    /**
     * constructor - displays transfer order items
     */
    TransferOrderItems(Object parent, JFrame parentFrame) {
        // store parent page/frame
        this.parent = parent;
        // All dialogs from this panel use this frame as their owner.
        this.parentFrame = parentFrame;
        // setup results table
        resultsTable();
        // setup navigation panel
        JPanel navigationPanel = setupNavigationPanel();
        // setup frame layout
        this.setLayout(new BorderLayout(0, 5));
        // The 5 pixel vertical gap from the layout separates the table from the navigation row.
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
            // Only a click count of 1 is handled; a double click's second event has a count of 2
            // and is ignored, so it sorts once, not twice.
            public void mouseClicked(MouseEvent e) {

                TableColumnModel columnModel = transferOrderItemTable.getColumnModel();
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                // Click position is turned into a view column, then into a model index, so the
                // sort key stays correct after the user drags columns around. A click right of the
                // last column gives -1, which stays -1 after conversion.
                int column = transferOrderItemTable.convertColumnIndexToModel(viewColumn);
                // check for single click on table column
                if (e.getClickCount() == 1 && column != -1) {
                    try {
                        // save changes if user wants to
                        if (modified()) {
                            // Only YES saves; NO and CANCEL both go on to re-sort without saving.
                            int option = JOptionPane.showConfirmDialog(parentFrame, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                            if (option == JOptionPane.YES_OPTION) {
                                // The save runs before the sort settings change and before find(),
                                // so the sort and search come after it.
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
                        // Failures from the save or from find() end up here. By then sortColumn
                        // and sortDirection may already hold the new values.
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
        );
        // setup list selection listener to detect what row is selected
        transferOrderItemTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // This is the lowest selected index, or -1 when the selection is cleared.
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
        navigateForward = new JButton(Images.forwardIcon);
        // set button tooltips
        navigateBack.setToolTipText("Previous group of records");
        navigateForward.setToolTipText("Next group of records");
        // set button sizes
        navigateBack.setPreferredSize(new Dimension(22, 22));
        // Both buttons are kept at 22 by 22 to hold just the icon.
        navigateForward.setPreferredSize(new Dimension(22, 22));
        // setup buttons
        navigateBack.setEnabled(false);
        // Both buttons stay disabled until a page of results has been loaded and its bounds are
        // known.
        navigateForward.setEnabled(false);
        // set label font
        navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
        // A plain black label sets the row count apart from the button icons.
        navigateLabel.setForeground(Color.black);
        // setup listener for back button
        navigateBack.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The wait cursor is shown only on the button that was pressed, while the model
                // loads.
                try {
                    // restore previous page of search results
                    navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // The model loads the earlier page itself; the table only reapplies its widths
                    // and cells afterwards.
                    transferOrderItemModel.previousRecordSet();
                    navigateBack.setCursor(Cursor.getDefaultCursor());
                    // reset column sizes
                    setColumnSizes();
                    // set column cells
                    setColumnCells();
                    // set focus to first row
                    transferOrderItemTable.addRowSelectionInterval(0, 0);
                    // Row 0 must exist on the new page. If it does not, JTable throws and the
                    // catch below shows the message.
                    transferOrderItemTable.requestFocus();
                    // check enabled status of back button
                    if (transferOrderItemModel.getFirstRecordSetRow() == 1) {
                        // Record-set rows start at 1, so a first row of 1 means this is the first
                        // page and there is nothing to go back to.
                        navigateBack.setEnabled(false);
                    }
                    else {
                        navigateBack.setEnabled(true);
                    }
                    // check enabled status of forward button
                    if (transferOrderItemModel.getEndOfRecords()) {
                        // When the model reports end of records, no later page exists, so forward
                        // is turned off.
                        navigateForward.setEnabled(false);
                    }
                    else {
                        navigateForward.setEnabled(true);
                    }
                }
                catch (Exception e) {
                    // Errors from loading the page or selecting its first row are shown here. The
                    // buttons keep their previous enabled state.
                    JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        );
        // setup listener for forward button
        navigateForward.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try {
                    // restore next page of search results
                    navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // The model loads the next page itself; the layout work that follows matches
                    // the back listener.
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
                        // Same rule as the back listener: a first row of 1 means the first page.
                        navigateBack.setEnabled(false);
                    }
                    else {
                        navigateBack.setEnabled(true);
                    }
                    // check enabled status of forward button
                    if (transferOrderItemModel.getEndOfRecords()) {
                        // Forward stays enabled until the model reports end of records.
                        navigateForward.setEnabled(false);
                    }
                    else {
                        navigateForward.setEnabled(true);
                    }
                }
                catch (Exception e) {
                    // As with the back button, a failed load leaves both buttons as they were.
                    JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        );
        // setup panel to hold navigation label
        JPanel navLabelPanel = new JPanel();
        // Zero gaps keep the label flush with the left edge of its half.
        navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        navLabelPanel.add(navigateLabel);
        // setup panel to hold navigation buttons
        JPanel navButtonPanel = new JPanel();
        // Right alignment pushes both buttons to the right edge of their half, with no gap between
        // them.
        navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        navButtonPanel.add(navigateBack);
        navButtonPanel.add(navigateForward);
        // setup navigation panel
        JPanel navPanel = new JPanel();
        // Zero rows lets GridLayout work out the row count from the components. With two columns,
        // the label and the buttons each get half the width.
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
        // getColumn takes a view index, so each width goes to whatever column is at that position
        // on screen. The widths add up to 1330 against a 1230 viewport, so under JTable's default
        // auto-resize mode the columns are squeezed to fit.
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
        // Only the height of 32 matters here. The width is the header's current width, which is 0
        // before the panel is first laid out.
        header.setPreferredSize(new Dimension(header.getWidth(), 32));
    }
}
