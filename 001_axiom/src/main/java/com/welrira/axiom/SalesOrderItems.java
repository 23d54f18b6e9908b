package com.welrira.axiom;
import com.welrira.textfields.AmountFieldFormat;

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
 * Panel listing sales order items in a paged table with header-click sorting. Back and forward
 * buttons page through record sets loaded by the model.
 */
class SalesOrderItems extends JPanel {
    // PARAMETERS
    private Object parent;
    /**
     * Static, so each new instance replaces the frame used by every instance's dialogs.
     */
    private static JFrame parentFrame;
    private long salesOrderID;
    private long warehouseID;
    private long customerID;
    private boolean addDutyToOrder = false;

    // MODELS
    private SalesOrderItemModel salesOrderItemModel = new SalesOrderItemModel();

    // TABLES
    private JTable salesOrderItemTable = new JTable(salesOrderItemModel);

    // SCROLLPANES
    private JScrollPane salesOrderItemTableScrollPane = new JScrollPane(salesOrderItemTable);

    // BUTTONS
    private JButton navigateBack;
    private JButton navigateForward;

    // LABELS
    private JLabel navigateLabel = new JLabel();

    /**
     * Model column index plus "asc" or "desc", both sent to find() when a header is clicked.
     */
    private int sortColumn = 0;
    private String sortDirection = "asc";

    private boolean refresh = false;
    private boolean relandStock = false;

    private int selectedRow;
    private KeyEvent lastKeyEvent;
    private ChooseStockItem chooseStockItem;
    private SalesOrderItemReLandedHistory reLandHistory;

    /**
     * Indices into the table's column model, used for widths in setColumnSizes. They match the
     * model's column order only while columns stay in their initial positions.
     */
    private static final int productCodeColumn = 0;
    private static final int productNameColumn = 1;
    private static final int rotationNumberColumn = 2;
    private static final int bestBeforeDateColumn = 3;
    private static final int casesOrderedColumn = 4;
    private static final int bottlesOrderedColumn = 5;
    private static final int casePriceColumn = 6;
    private static final int caseProductDutyColumn = 7;
    private static final int caseDutyColumn = 8;
    private static final int totalPriceColumn = 9;
    private static final int totalProductDutyColumn = 10;
    private static final int totalDutyColumn = 11;
    private static final int totalNetOfDutyColumn = 12;
    private static final int casesRemainingColumn = 13;
    private static final int casesReLandedColumn = 14;
    private static final int netCasesOrderedColumn = 15;

    private AmountFieldFormat amountFormat = new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", false, false);

    SalesOrderItems(
            // @formatter:off
            Object parent,
            JFrame parentFrame
            ) {
       // @formatter:on

        // PARAMETERS SETUP
        this.parent = parent;
        // This overwrites the shared static frame for all existing instances too.
        SalesOrderItems.parentFrame = parentFrame;

        reLandHistory = new SalesOrderItemReLandedHistory(this, SalesOrderItems.parentFrame);

        resultsTable();

        JPanel navigationPanel = setupNavigationPanel();

        setLayout(new BorderLayout(0, 5));
        add(salesOrderItemTableScrollPane, BorderLayout.CENTER);
        add(navigationPanel, BorderLayout.SOUTH);
    }

    /**
     * Configures the items table: sizes, cell setup, row height, header-click sorting and tracking
     * of the selected row.
     */
    private void resultsTable() {
        // RESULTS TABLE
        salesOrderItemTable.setPreferredScrollableViewportSize(new Dimension(1090, 200));
        setColumnSizes();
        setColumnCells();
        salesOrderItemTable.setShowHorizontalLines(false);
        // Doubles the default height so each row has room for two lines.
        salesOrderItemTable.setRowHeight(salesOrderItemTable.getRowHeight() * 2);

        JTableHeader th = salesOrderItemTable.getTableHeader();
        th.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                TableColumnModel columnModel = salesOrderItemTable.getColumnModel();
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = salesOrderItemTable.convertColumnIndexToModel(viewColumn);
                // getColumnIndexAtX gives -1 for a click past the last column, and
                // convertColumnIndexToModel passes negatives through, so such clicks are ignored.
                if (e.getClickCount() == 1 && column != -1) {
                    try {
                        // Pending edits are offered for saving before find() reloads the rows.
                        // Only YES saves; the sort and reload follow whatever the answer is.
                        if (modified()) {
                            int option = JOptionPane.showConfirmDialog(parentFrame,
                                    "Do you want to save the changes made", "Save Changes",
                                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

                            if (option == JOptionPane.YES_OPTION) {
                                actionSave();
                            }
                        }
                        // Clicking the current sort column flips asc and desc, while a new column
                        // always starts asc. The comparison must happen before sortColumn is
                        // reassigned.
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
                        find();
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });

        salesOrderItemTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // This is -1 when the selection becomes empty, so readers of selectedRow must
                // allow for it.
                selectedRow = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
            }
        });

    }

    private JPanel setupNavigationPanel() {
        // BUTTONS
        navigateBack = new JButton(Images.backIcon);
        navigateForward = new JButton(Images.forwardIcon);
        navigateBack.setToolTipText("Previous group of records");
        navigateForward.setToolTipText("Next group of records");
        navigateBack.setPreferredSize(new Dimension(22, 22));
        navigateForward.setPreferredSize(new Dimension(22, 22));
        // Both stay disabled until a page has been loaded and the end-of-records state is known.
        navigateBack.setEnabled(false);
        navigateForward.setEnabled(false);

        // LABELS
        navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
        navigateLabel.setForeground(Color.black);

        // BUTTON LISTENERS
        navigateBack.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try {
                    navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    salesOrderItemModel.previousRecordSet();
                    navigateBack.setCursor(Cursor.getDefaultCursor());
                    // If the model fires a structure change, JTable rebuilds its columns and drops
                    // these widths and cell settings, so both are applied again after each page.
                    setColumnSizes();
                    setColumnCells();
                    // On an empty page there is no row 0, so this throws IllegalArgumentException
                    // and the error dialog is shown.
                    salesOrderItemTable.addRowSelectionInterval(0, 0);
                    salesOrderItemTable.requestFocus();
                    // Record numbering starts at 1, so a page whose first row is 1 is the first
                    // page and Back is disabled.
                    if (salesOrderItemModel.getFirstRecordSetRow() == 1) {
                        navigateBack.setEnabled(false);
                    } else {
                        navigateBack.setEnabled(true);
                    }
                    // Forward stays enabled until the model reports no further records.
                    if (salesOrderItemModel.getEndOfRecords()) {
                        navigateForward.setEnabled(false);
                    } else {
                        navigateForward.setEnabled(true);
                    }
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        navigateForward.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try {
                    navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    salesOrderItemModel.nextRecordSet();
                    navigateForward.setCursor(Cursor.getDefaultCursor());
                    setColumnSizes();
                    setColumnCells();
                    salesOrderItemTable.addRowSelectionInterval(0, 0);
                    salesOrderItemTable.requestFocus();
                    if (salesOrderItemModel.getFirstRecordSetRow() == 1) {
                        navigateBack.setEnabled(false);
                    } else {
                        navigateBack.setEnabled(true);
                    }
                    if (salesOrderItemModel.getEndOfRecords()) {
                        navigateForward.setEnabled(false);
                    } else {
                        navigateForward.setEnabled(true);
                    }
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // NAVIGATE PANEL
        JPanel navLabelPanel = new JPanel();
        navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        navLabelPanel.add(navigateLabel);

        JPanel navButtonPanel = new JPanel();
        navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        navButtonPanel.add(navigateBack);
        navButtonPanel.add(navigateForward);

        JPanel navPanel = new JPanel();
        // Zero rows with two columns gives a single row split into equal halves, with the label on
        // the left and the buttons on the right.
        navPanel.setLayout(new GridLayout(0, 2, 0, 0));
        navPanel.add(navLabelPanel);
        navPanel.add(navButtonPanel);

        return navPanel;
    }

    /**
     * Sets the preferred width of all 16 columns in pixels. The indices must stay within the
     * table's column count, or getColumn throws.
     */
    private void setColumnSizes() {
        TableColumn column = null;

        column = salesOrderItemTable.getColumnModel().getColumn(productCodeColumn);
        column.setPreferredWidth(70);

        column = salesOrderItemTable.getColumnModel().getColumn(productNameColumn);
        column.setPreferredWidth(190);

        column = salesOrderItemTable.getColumnModel().getColumn(rotationNumberColumn);
        column.setPreferredWidth(100);

        column = salesOrderItemTable.getColumnModel().getColumn(bestBeforeDateColumn);
        column.setPreferredWidth(80);

        column = salesOrderItemTable.getColumnModel().getColumn(casesOrderedColumn);
        column.setPreferredWidth(50);

        column = salesOrderItemTable.getColumnModel().getColumn(bottlesOrderedColumn);
        column.setPreferredWidth(50);

        column = salesOrderItemTable.getColumnModel().getColumn(casePriceColumn);
        column.setPreferredWidth(60);

        column = salesOrderItemTable.getColumnModel().getColumn(caseProductDutyColumn);
        column.setPreferredWidth(50);

        column = salesOrderItemTable.getColumnModel().getColumn(caseDutyColumn);
        column.setPreferredWidth(50);

        column = salesOrderItemTable.getColumnModel().getColumn(totalPriceColumn);
        column.setPreferredWidth(70);

        column = salesOrderItemTable.getColumnModel().getColumn(totalProductDutyColumn);
        column.setPreferredWidth(70);

        column = salesOrderItemTable.getColumnModel().getColumn(totalDutyColumn);
        column.setPreferredWidth(70);

        column = salesOrderItemTable.getColumnModel().getColumn(totalNetOfDutyColumn);
        column.setPreferredWidth(70);

        column = salesOrderItemTable.getColumnModel().getColumn(casesRemainingColumn);
        column.setPreferredWidth(60);

        column = salesOrderItemTable.getColumnModel().getColumn(casesReLandedColumn);
        column.setPreferredWidth(70);

        column = salesOrderItemTable.getColumnModel().getColumn(netCasesOrderedColumn);
        column.setPreferredWidth(70);

        JTableHeader header = salesOrderItemTable.getTableHeader();
        // Only the 32 px height is set on purpose. Before the first layout getWidth() is 0, so the
        // width passed here is whatever the header happens to have.
        header.setPreferredSize(new Dimension(header.getWidth(), 32));
    }
}
