/*
 * Shows a non-modal dialog that lists POS stock rows with a quantity above zero, filtered by
 * warehouse and by one or several product IDs, sorted by a clicked column and fetched one page at
 * a time. It then hands the picked row or rows back to the object that opened it. The constructor
 * loads the warehouse list and builds the dialog, which runs a first find before it becomes
 * visible. Each find makes the inner table model rebuild its SQL from outer fields: the warehouse
 * combo, the product filters, and the sort column and direction. The model then counts the matches
 * and loads the first page, and the Back and Forward buttons re-run the same query and skip rows.
 * A double-click, Enter or Ok calls the parent's selectPOSStockItem or selectPOSStockItems by
 * reflection. Closing calls the parent's popupClosed once, and the Choose button opens a product
 * picker whose result arrives through showProduct.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.LightNumberField;
import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.MultiLineCellEditor;
import com.welrira.utils.MultiLineCellRenderer;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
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
 * One instance is the key listener for the toolbar buttons, Ok, Choose, the description field, the
 * table and the cell editors. Because of that, Ctrl+F, Ctrl+L, Ctrl+T, Enter and Escape work from
 * whichever of them has focus.
 */
class ChoosePOSStock implements KeyListener {
    /**
     * Receives every callback by reflection. Methods are looked up by name on the object's runtime
     * class, so the parent needs no shared interface, only public methods with matching names and
     * parameter types.
     */
    private Object parent;
    // parent frame or table
    private JFrame parentFrame;                                                                          // parent frame
    /**
     * Set in createDialog during construction and used by find, so find must not run before
     * createDialog has assigned it.
     */
    private EscapeDialog dialog;                                                                            // dialog window

    /**
     * The inner model reads this dialog's fields (warehouse combo, product filters, sort settings,
     * navigation label) when it builds and loads a query, so those fields must be set before find
     * is called.
     */
    private ChoosePOSStockModel choosePOSStockModel = new ChoosePOSStockModel();                         // table model
    private JTable choosePOSStockTable = new JTable(choosePOSStockModel);                                    // table
    private JButton navigateBack;                                                                           // navigate back button
    private JButton navigateForward;                                                                        // navigate forward button
    private JLabel navigateLabel = new JLabel();                                                            // navigation label
    /**
     * Holds a model column index from 0 to 3, and executeQuery maps each index to an order-by
     * column. Any other value leaves the query unordered.
     */
    private int sortColumn = 0;                                                                             // sort column
    /**
     * Pasted into the SQL as written. The header click handler only ever stores "asc" or "desc"
     * here.
     */
    private String sortDirection = "asc";                                                                   // sort direction

    /**
     * Gets its entries from getWarehouses, where entry 0 is a blank name that stands for every
     * warehouse. Only an index above 0 adds a warehouse condition.
     */
    private AutoCompleteComboBox warehouseName = new AutoCompleteComboBox(new Vector());         // warehouse name combobox
    /**
     * Takes precedence over multiProductIDParam in executeQuery. The list is only used while this
     * is 0.
     */
    private long productIDParam = 0;                                                                        // product ID parameter value
    private String multiProductIDParam = "";                                                                // multiple product ID parameter values
    private TextField productDescriptionParam = new TextField(35);                                          // product description parameter
    private JButton getProduct = new JButton("Choose");                                                   // get product button

    private JButton okay;                                                                                   // okay button
    private long stockID;                                                                                   // POS stock ID
    private long productID;                                                                                 // POS stock product ID
    private String productCode;                                                                             // POS stock product code  
    private String productDescription;                                                                      // POS stock product description
    /**
     * Written by the table's selection listener and never set below 0. It is the row used by
     * double-click selection.
     */
    private int selectedRow = 0;                                                                            // last row in grid that came into focus
    /**
     * Holds the row that was selected before the last selection change. keyTyped uses it for Enter
     * typed in the table, because the table's own Enter handling can move the selection before
     * keyTyped runs.
     */
    private int previousSelectedRow = 0;                                                                    // second last row in grid that came into focus
    private ChoosePOSProduct chooseProduct;
    /**
     * Set on the first call to closed() and never reset, so each instance notifies its parent at
     * most once.
     */
    private boolean popupClosedNotified = false;                                                            // parent told of the close

    /**
     * warehouseIDs and warehouseNames are parallel: the name at an index belongs to the ID at the
     * same index. Index 0 holds ID 0 with a blank name.
     */
    private Vector<Long> warehouseIDs = new Vector<>();                                             // warehouse ID array
    private Vector<String> warehouseNames = new Vector<>();                                         // warehouse name array
    /**
     * Starts at 0 to match the blank entry, so choosing the blank entry first does not trigger a
     * find.
     */
    private int currentWarehouseIndex = 0;                                                                  // currently selected warehouse index

    // constructor
    ChoosePOSStock(Object p, JFrame pf) {
        // Both references are stored before anything else, because an error dialog, the dialog's
        // owner and the centring all use parentFrame.
        parent = p;
        parentFrame = pf;

        // get warehouses
        try {
            // If loading fails, the error is shown and the dialog is still built. The combo then
            // keeps the list it was constructed with, because setDataList is only reached after a
            // successful query.
            getWarehouses();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        // create dialog
        createDialog();
    }

    // create Dialog
    private void createDialog() {
        // Created as non-modal, so setVisible at the end of this method returns at once and the
        // caller keeps running. Results arrive later through the reflective callbacks.
        dialog = new EscapeDialog(parentFrame, "POS Stock", false);
        // Both windowClosing and windowClosed call closed(), and close() and Escape call it again
        // before dispose; closed() tells the parent's popupClosed only once.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Runs when the window first opens, which happens after init's focus requests, so
                // the warehouse combo gets the focus at that point.
                warehouseName.requestFocus();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                closed();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                closed();
            }
        });

        // The toolbar, filter panel, results table and navigation panel must all be built before
        // init(). init's find enables Ok, shows or hides the navigation buttons and label, and
        // sets cursors on the dialog, so all of these must already exist.
        JToolBar toolBar = this.createToolBar();
        JPanel filterPanel = this.setupFilterPanel();
        JScrollPane resultsPane = this.resultsTable();
        JPanel navigationPanel = this.setupNavigationPanel();
        this.init();

        // setup work area
        Box workBox = Box.createVerticalBox();
        Box filterBox = Box.createHorizontalBox();
        Box resultsBox = Box.createHorizontalBox();
        Box navigationBox = Box.createHorizontalBox();

        filterBox.add(filterPanel);
        resultsBox.add(resultsPane);
        navigationBox.add(navigationPanel);

        workBox.add(filterBox);
        workBox.add(Box.createVerticalStrut(10));
        workBox.add(resultsBox);
        workBox.add(Box.createVerticalStrut(5));
        workBox.add(navigationBox);

        // add work area
        JPanel workPanel = new JPanel();
        workPanel.add(workBox);
        workPanel.setBorder(new EmptyBorder(0, 10, 0, 10));

        // place content in content panel
        dialog.getContentPane().add(toolBar, BorderLayout.NORTH);
        dialog.getContentPane().add(workPanel, BorderLayout.CENTER);

        // display dialog (centered on parent)
        dialog.pack();
        Point point = parentFrame.getLocation();
        int frameHeight = parentFrame.getHeight();
        int frameWidth = parentFrame.getWidth();
        int dialogHeight = dialog.getHeight();
        int dialogWidth = dialog.getWidth();
        int translateX = (frameWidth / 2) - (dialogWidth / 2);
        int translateY = (frameHeight / 2) - (dialogHeight / 2);
        point.translate(translateX, translateY);
        dialog.setLocation(point);


        dialog.setVisible(true);
    }

    // create toolbar
    private JToolBar createToolBar() {
        // clear button
        JButton clearButton = new JButton(Images.clearIcon);
        // Each toolbar button also gets this object as key listener, so the shortcuts still work
        // while a button has keyboard focus.
        clearButton.setPreferredSize(new Dimension(22, 22));
        clearButton.setToolTipText("Clear");
        clearButton.addKeyListener(this);
        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clear();
            }
        });

        // clear filter button
        JButton clearFilterButton = new JButton(Images.clearFilterIcon);
        clearFilterButton.setPreferredSize(new Dimension(22, 22));
        clearFilterButton.setToolTipText("Clear filter");
        clearFilterButton.addKeyListener(this);
        clearFilterButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearFilter();
            }
        });

        // find button
        JButton findButton = new JButton(Images.findIcon);
        findButton.setPreferredSize(new Dimension(22, 22));
        findButton.setToolTipText("Find");
        findButton.addKeyListener(this);
        findButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                find();
            }
        });

        // add buttons to tool bar
        JToolBar toolBar = new JToolBar();
        // Lays out Clear and Find side by side, then a 10-pixel gap, then Clear filter, with no
        // padding between buttons.
        toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        toolBar.add(clearButton);
        toolBar.add(findButton);
        toolBar.addSeparator(new Dimension(10, 0));
        toolBar.add(clearFilterButton);
        toolBar.setFloatable(false);
        toolBar.setBorder(new BevelBorder(BevelBorder.RAISED));

        return toolBar;
    }

    // setup filter panel
    private JPanel setupFilterPanel() {
        // okay button
        okay = new JButton("Ok");
        // Ok starts disabled. find enables it only when the query returns at least one row, and
        // clear disables it again.
        okay.setMnemonic(KeyEvent.VK_O);
        okay.setEnabled(false);
        okay.setToolTipText("Accept the currently selected POS stock");
        okay.setPreferredSize(new Dimension(77, 25));
        okay.addKeyListener(this);
        okay.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Sends every selected row through the multi-row callback, then disposes the
                // dialog even with no rows. Disposing fires windowClosed, which notifies the
                // parent through closed().
                if (choosePOSStockModel.getRowCount() > 0)
                    selectPOSStockItems();
                dialog.dispose();
            }
        });

        // warehouse name autocompletecombobox
        warehouseName.setEditable(true);
        warehouseName.setBackground(Color.white);
        warehouseName.setStrict(true);
        warehouseName.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // only do find if you have selected a different warehouse
                if (warehouseName.getSelectedIndex() != currentWarehouseIndex) {
                    currentWarehouseIndex = warehouseName.getSelectedIndex();
                    find();
                }
            }
        });


        // product description textfield
        productDescriptionParam.setEditable(false);
        productDescriptionParam.addKeyListener(this);

        // get product button
        getProduct.setMnemonic(KeyEvent.VK_C);
        getProduct.setFont(getProduct.getFont().deriveFont(11.0f));
        getProduct.setToolTipText("Choose a POS product");
        getProduct.setPreferredSize(new Dimension(60, 21));
        getProduct.addKeyListener(this);
        getProduct.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens the product picker, whose answer comes back later through showProduct
                // instead of as a return value.
                chooseProduct();
            }
        });

        // warehouse panel
        JPanel warehousePanel = new JPanel();
        warehousePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        warehousePanel.add(warehouseName);

        // product panel
        JPanel productPanel = new JPanel();
        productPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        productPanel.add(productDescriptionParam);
        productPanel.add(getProduct);

        // input label panel
        JPanel labelPanel = new JPanel();
        // The label grid and the field grid at 300 use paired gaps, 10 with 0 under the Mac look
        // and feel and 7 with 3 otherwise. Each label row is meant to line up with its field row,
        // so change both grids together.
        if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
            labelPanel.setLayout(new GridLayout(2, 0, 0, 10));
        else
            labelPanel.setLayout(new GridLayout(2, 0, 0, 7));
        labelPanel.add(new JLabel("Warehouse: "));
        labelPanel.add(new JLabel("Product: "));

        // input field panel
        JPanel fieldPanel = new JPanel();
        if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
            fieldPanel.setLayout(new GridLayout(2, 0, 0, 0));
        else
            fieldPanel.setLayout(new GridLayout(2, 0, 0, 3));
        fieldPanel.add(warehousePanel);
        fieldPanel.add(productPanel);

        // filter detail panel
        JPanel filterDetailPanel = new JPanel();
        filterDetailPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        filterDetailPanel.add(labelPanel);
        filterDetailPanel.add(fieldPanel);

        // button panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BorderLayout());
        // Ok is placed NORTH so it keeps its preferred height at the top of the filter area and is
        // not stretched.
        buttonPanel.add(okay, BorderLayout.NORTH);

        // filter panel
        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new BorderLayout());
        filterPanel.add(filterDetailPanel, BorderLayout.WEST);
        filterPanel.add(buttonPanel, BorderLayout.EAST);

        return filterPanel;
    }

    // create results table
    private JScrollPane resultsTable() {
        // add table to pane
        JScrollPane scrollpane = new JScrollPane(choosePOSStockTable);
        choosePOSStockTable.setPreferredScrollableViewportSize(new Dimension(510, 350));

        // set table column widths
        setColumnSizes();

        // set table column cells
        setColumnCells();

        // setup table
        choosePOSStockTable.setShowHorizontalLines(false);
        // Rows are twice the default height so the multi-line description and warehouse cells can
        // show two lines.
        choosePOSStockTable.setRowHeight(choosePOSStockTable.getRowHeight() * 2);

        // table header click sorts by the clicked column
        JTableHeader th = choosePOSStockTable.getTableHeader();
        // A single click on the column already sorted toggles its direction, and a click on
        // another column starts it ascending. For example, two clicks on Warehouse give column 2
        // ascending, then descending, and a click on Product Code then gives column 0 ascending. A
        // click past the last column gives -1 and is ignored.
        th.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                TableColumnModel columnModel = choosePOSStockTable.getColumnModel();
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = choosePOSStockTable.convertColumnIndexToModel(viewColumn);
                if (e.getClickCount() == 1 && column != -1) {
                    if (column == sortColumn) {
                        if (sortDirection.equals("asc"))
                            sortDirection = "desc";
                        else
                            sortDirection = "asc";
                    } else {
                        sortDirection = "asc";
                    }
                    sortColumn = column;
                    // A sort change reruns the whole query from the first page, because ordering
                    // is done in SQL and not in the table.
                    find();
                }
            }
        });

        // select current row if row has changed
        choosePOSStockTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // set previous row
                if (selectedRow < 0)
                    previousSelectedRow = 0;
                else
                    previousSelectedRow = selectedRow;
                // set current row (as long as it's not -1)
                int row = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
                // When the selection is cleared, getMinSelectionIndex returns -1. That event is
                // ignored so selectedRow keeps pointing at a real row.
                if (row >= 0)
                    selectedRow = row;
            }
        });

        // closes down table if a row is double clicked
        choosePOSStockTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // Key column 0 is the stock ID and key column 1 the product ID. Value columns
                    // 0 and 1 are the product code and description, all read from the row the
                    // selection listener last recorded.
                    stockID = (Long) choosePOSStockModel.getKeyValueAt(selectedRow, 0);
                    productID = (Long) choosePOSStockModel.getKeyValueAt(selectedRow, 1);
                    productCode = (String) choosePOSStockModel.getValueAt(selectedRow, 0);
                    productDescription = (String) choosePOSStockModel.getValueAt(selectedRow, 1);
                    // The parent is called before dispose, so it gets the item while the dialog
                    // still exists. windowClosed then sends the close notice.
                    selectPOSStockItem();
                    dialog.dispose();
                }
            }
        });

        // Registered as a plain key listener on the table, so keyTyped gets Enter and Escape typed
        // there.
        choosePOSStockTable.addKeyListener(this);
        return scrollpane;
    }

    // setup navigation panel
    private JPanel setupNavigationPanel() {

        // navigate back button
        navigateBack = new JButton(Images.backIcon);

        // navigate forward button
        navigateForward = new JButton(Images.forwardIcon);

        // set tooltips and sizes
        navigateBack.setToolTipText("Previous group of records");
        navigateForward.setToolTipText("Next group of records");
        navigateBack.setPreferredSize(new Dimension(22, 22));
        navigateForward.setPreferredSize(new Dimension(22, 22));

        // disabled back and forward buttons
        navigateBack.setEnabled(false);
        navigateForward.setEnabled(false);

        // setup navigation label
        navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
        navigateLabel.setForeground(Color.black);

        // go to previous record set
        navigateBack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                try {
                    // The wait cursor is set only on the Back button while the query re-runs and
                    // rows are skipped.
                    navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    choosePOSStockModel.previousRecordSet();
                    navigateBack.setCursor(Cursor.getDefaultCursor());
                    // The model's table change event rebuilds the table's columns and clears its
                    // selection. Widths and renderers must therefore be applied again and row 0
                    // reselected after every page load.
                    setColumnSizes();
                    setColumnCells();
                    choosePOSStockTable.addRowSelectionInterval(0, 0);
                    choosePOSStockTable.requestFocus();
                    // Back is enabled only past the first page, and Forward only until the last
                    // page sets endOfRecords.
                    if (choosePOSStockModel.getFirstRecordSetRow() == 1)
                        navigateBack.setEnabled(false);
                    else
                        navigateBack.setEnabled(true);
                    // endOfRecords is set by loadRecordSet, so after going back it is false again
                    // and Forward is re-enabled.
                    if (choosePOSStockModel.getEndOfRecords())
                        navigateForward.setEnabled(false);
                    else
                        navigateForward.setEnabled(true);
                } catch (Exception e) {
                    navigateBack.setCursor(Cursor.getDefaultCursor());
                    JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // go to next record set
        navigateForward.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                try {
                    navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // For example, with a page size of 50 a first page of rows 1 to 50 moves here
                    // to rows 51 to 100, and the label is updated inside the model.
                    choosePOSStockModel.nextRecordSet();
                    navigateForward.setCursor(Cursor.getDefaultCursor());
                    setColumnSizes();
                    setColumnCells();
                    choosePOSStockTable.addRowSelectionInterval(0, 0);
                    choosePOSStockTable.requestFocus();
                    // After a forward move firstRecordSetRow is above 1, so Back becomes enabled.
                    // Forward stays enabled unless the page just loaded reached the end.
                    if (choosePOSStockModel.getFirstRecordSetRow() == 1)
                        navigateBack.setEnabled(false);
                    else
                        navigateBack.setEnabled(true);
                    if (choosePOSStockModel.getEndOfRecords())
                        navigateForward.setEnabled(false);
                    else
                        navigateForward.setEnabled(true);
                } catch (Exception e) {
                    navigateForward.setCursor(Cursor.getDefaultCursor());
                    JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // navigate label panel
        JPanel navLabelPanel = new JPanel();
        navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        navLabelPanel.add(navigateLabel);

        // navigate button panel
        JPanel navButtonPanel = new JPanel();
        navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        navButtonPanel.add(navigateBack);
        navButtonPanel.add(navigateForward);

        // navigate panel
        JPanel navPanel = new JPanel();
        // Two equal columns: the record count label on the left half, the Back and Forward buttons
        // right-aligned on the right half.
        navPanel.setLayout(new GridLayout(0, 2, 0, 0));
        navPanel.add(navLabelPanel);
        navPanel.add(navButtonPanel);

        return navPanel;
    }

    // set preferred column widths
    private void setColumnSizes() {
        TableColumn column = null;
        // The four widths match the model's four columns by index (code, description, warehouse,
        // quantity). They must be applied again after each model change because the table then
        // recreates its columns.
        column = choosePOSStockTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(80);
        column = choosePOSStockTable.getColumnModel().getColumn(1);
        column.setPreferredWidth(200);
        column = choosePOSStockTable.getColumnModel().getColumn(2);
        column.setPreferredWidth(150);
        column = choosePOSStockTable.getColumnModel().getColumn(3);
        column.setPreferredWidth(80);

        // HACK to make header multiple line
        JTableHeader header = choosePOSStockTable.getTableHeader();
        // Uses a height of 32 so the two-line HTML column names fit. The width is the header's
        // current width, left as it is.
        header.setPreferredSize(new Dimension(header.getWidth(), 32));
    }

    // set cell renderers and editors
    private void setColumnCells() {
        // setup table header tooltips and alignment
        TableCellRenderer headerRenderer = choosePOSStockTable.getTableHeader().getDefaultRenderer();
        // Only the library's default header renderer type can be given a tooltip and centring. Any
        // other renderer is left unchanged.
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer) headerRenderer).setToolTipText("POS Stock");
            ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
        }

        // column cell renderer
        MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();

        // multiline cell renderer
        MultiLineCellRenderer multiLineRenderer = new MultiLineCellRenderer();

        // setup cell renderer and editor
        MultiLineCellEditor editor = null;

        // product code cell renderer
        renderer = new MyDefaultCellRenderer();
        // Column 0 shows the product code centred in a renderer built fresh for it, so each
        // column's tooltip stays its own.
        renderer.setToolTipText("Product code");
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        choosePOSStockTable.getColumnModel().getColumn(0).setCellRenderer(renderer);

        // product description cell renderer and editor
        multiLineRenderer = new MultiLineCellRenderer(false, false);
        multiLineRenderer.setToolTipText("Product description");
        choosePOSStockTable.getColumnModel().getColumn(1).setCellRenderer(multiLineRenderer);
        // Columns 1 and 2 are editable in the model, so a click there can go to this editor
        // instead of the table. The editor therefore gets the same double-click selection and key
        // handling as the table itself.
        editor = new MultiLineCellEditor(parentFrame, "Product Description", false, false);
        editor.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // Reads the same row as the table's double-click handler, selectedRow, and not
                    // the row under the editor.
                    stockID = (Long) choosePOSStockModel.getKeyValueAt(selectedRow, 0);
                    productID = (Long) choosePOSStockModel.getKeyValueAt(selectedRow, 1);
                    productCode = (String) choosePOSStockModel.getValueAt(selectedRow, 0);
                    productDescription = (String) choosePOSStockModel.getValueAt(selectedRow, 1);
                    selectPOSStockItem();
                    dialog.dispose();
                }
            }
        });
        editor.addKeyListener(this);
        choosePOSStockTable.getColumnModel().getColumn(1).setCellEditor(editor);

        // warehouse cell renderer and editor
        multiLineRenderer = new MultiLineCellRenderer(false, false);
        multiLineRenderer.setToolTipText("Warehouse");
        choosePOSStockTable.getColumnModel().getColumn(2).setCellRenderer(multiLineRenderer);
        // The warehouse column gets its own renderer and editor with the same double-click and key
        // handling as the description column.
        editor = new MultiLineCellEditor(parentFrame, "Warehouse", false, false);
        editor.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    stockID = (Long) choosePOSStockModel.getKeyValueAt(selectedRow, 0);
                    productID = (Long) choosePOSStockModel.getKeyValueAt(selectedRow, 1);
                    productCode = (String) choosePOSStockModel.getValueAt(selectedRow, 0);
                    productDescription = (String) choosePOSStockModel.getValueAt(selectedRow, 1);
                    selectPOSStockItem();
                    dialog.dispose();
                }
            }
        });
        editor.addKeyListener(this);
        choosePOSStockTable.getColumnModel().getColumn(2).setCellEditor(editor);

        // qty in stock cell renderer
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Quantity in stock");
        renderer.setHorizontalAlignment(SwingConstants.RIGHT);
        // Quantities are right-aligned. The cell value is the text the model produced, not a
        // number.
        choosePOSStockTable.getColumnModel().getColumn(3).setCellRenderer(renderer);
    }

    // get warehouse name
    private String getWarehouseName(long warehouseID) {
        String warehouseName = null;
        // The long is boxed to Long for indexOf, and Long.equals compares by value, so any ID
        // present in the loaded list is found. An unknown ID returns null.
        int i = warehouseIDs.indexOf(warehouseID);
        if (i >= 0)
            warehouseName = warehouseNames.elementAt(i);
        return warehouseName;
    }

    // get warehouse ID
    private long getWarehouseID(String warehouseName) {
        // Returns 0 when the name is not in the list. The blank entry also maps to 0 through index
        // 0, and with duplicate names the first match's ID wins.
        Long warehouseID = new Long(0);
        int i = warehouseNames.indexOf(warehouseName);
        if (i >= 0)
            warehouseID = warehouseIDs.elementAt(i);
        return warehouseID;
    }

    // get warehouses
    private void getWarehouses() throws Exception {
        // Both lists are emptied and re-seeded with the blank entry so index 0 stays the "all
        // warehouses" choice on every reload.
        warehouseIDs.removeAllElements();
        warehouseNames.removeAllElements();
        warehouseIDs.addElement(new Long(0));
        warehouseNames.addElement("");
        String query =
                " select ID," +
                        "\t Name" +
                        " from" +
                        "\t tblWarehouse" +
                        " order by Name";
        try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {
                long warehouseID = resultSet.getLong(1);
                String warehouseName = resultSet.getString(2);
                // Names are trimmed so the combo text matches what getWarehouseID later searches
                // for. A null name is stored as null.
                if (warehouseName != null)
                    warehouseName = warehouseName.trim();
                warehouseIDs.addElement(new Long(warehouseID));
                warehouseNames.addElement(warehouseName);
            }
            resultSet.close();
        } catch (SQLException ex) {
            // The SQL error is rethrown as a plain Exception whose message carries the SQL state
            // and vendor error code, and the constructor shows that message.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
        }

        // set warehouse name combo box data list
        this.warehouseName.setDataList(warehouseNames);
        this.warehouseName.setPreferredSize(new Dimension(300, 20));
    }

    // select POS stock item and return to parent window
    private void selectPOSStockItem() {
        Class[] parameterTypes;
        Object[] arguments;
        Method selectPOSStockItemMethod;

        try {
            // getMethod matches declared parameter types exactly. The parent must declare a public
            // selectPOSStockItem(Long, Long, String, String); one taking primitive long would not
            // be found.
            parameterTypes = new Class[4];
            parameterTypes[0] = Long.class;
            parameterTypes[1] = Long.class;
            parameterTypes[2] = String.class;
            parameterTypes[3] = String.class;

            arguments = new Object[4];
            // The four arguments come from fields the caller sets just before this call: stock ID,
            // product ID, code and description of one row.
            arguments[0] = new Long(stockID);
            arguments[1] = new Long(productID);
            arguments[2] = productCode;
            arguments[3] = productDescription;

            selectPOSStockItemMethod = parent.getClass().getMethod("selectPOSStockItem", parameterTypes);
            selectPOSStockItemMethod.invoke(parent, arguments);
        } catch (NoSuchMethodException e) {
            // A missing or inaccessible method is only logged to the console, and the user sees
            // nothing. Exceptions thrown inside the parent's method are shown in a message dialog.
            e.printStackTrace();
            return;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return;
        } catch (InvocationTargetException e) {
            JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
    }

    // select multiple POS stock items
    private void selectPOSStockItems() {
        Vector<Vector<Object>> posStock = new Vector<>();
        // Each selected view row is used directly as a model row index. This holds while the table
        // has no row sorter, as sorting here is done in SQL.
        for (int i = 0; i < choosePOSStockTable.getSelectedRowCount(); i++) {
            int rowId = choosePOSStockTable.getSelectedRows()[i];
            Long stockID = (Long) choosePOSStockModel.getKeyValueAt(rowId, 0);
            Long productID = (Long) choosePOSStockModel.getKeyValueAt(rowId, 1);
            String productCode = (String) choosePOSStockModel.getValueAt(rowId, 0);
            String productDescription = (String) choosePOSStockModel.getValueAt(rowId, 1);

            Vector<Object> posStockItem = new Vector<>();
            // Each inner vector holds, in order, the stock ID, product ID, product code and
            // product description.
            posStockItem.addElement(stockID);
            posStockItem.addElement(productID);
            posStockItem.addElement(productCode);
            posStockItem.addElement(productDescription);
            posStock.addElement(posStockItem);
        }
        // With no rows selected, the parent is not called at all.
        if (posStock.isEmpty())
            return;

        Class[] parameterTypes;
        Object[] arguments;
        Method selectPOSStockItemsMethod;

        try {
            parameterTypes = new Class[1];
            // The parent's method must take a Vector parameter. Generic type arguments do not take
            // part in the lookup.
            parameterTypes[0] = Vector.class;

            arguments = new Object[1];
            arguments[0] = posStock;

            selectPOSStockItemsMethod = parent.getClass().getMethod("selectPOSStockItems", parameterTypes);
            selectPOSStockItemsMethod.invoke(parent, arguments);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return;
        } catch (InvocationTargetException e) {
            JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
    }

    // call parent popupClosed method
    private void closed() {
        Class[] parameterTypes;
        Object[] arguments;
        Method popupClosedMethod;

        // Both window events plus close() and Escape can reach this method, but the flag makes the
        // parent hear about it only once.
        if (popupClosedNotified)
            return;
        popupClosedNotified = true;
        try {
            // A null parameter-type array makes getMethod look for a no-argument popupClosed, and
            // a null argument array invokes it with no arguments.
            parameterTypes = null;
            arguments = null;

            popupClosedMethod = parent.getClass().getMethod("popupClosed", parameterTypes);
            popupClosedMethod.invoke(parent, arguments);
        } catch (NoSuchMethodException e) {
            // i.e. if no popupClosed method in specified parent
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    // choose POS product
    private void chooseProduct() {
        // Only one product picker is kept open. An earlier one is closed before a new one replaces
        // it in the field.
        if (chooseProduct != null)
            chooseProduct.close();
        // The description is cleared when the picker opens, so it shows text again only once
        // showProduct gets a matching product.
        this.productDescriptionParam.setText("");
        // Passes this dialog as the picker's parent, the same pattern this class uses with its own
        // parent.
        chooseProduct = new ChoosePOSProduct(this, parentFrame);
    }

    // show chosen product(s) in the filter and perform find
    public void showProduct(Vector<Long> productIDs) throws Exception {
        // Called back by the product picker. One ID sets the single-product filter and fetches its
        // description, and an ID of 0 changes nothing and runs no find. Any other count, empty
        // included, builds a comma-separated list, e.g. [12, 40, 7] becomes "12,40,7" for an SQL
        // "in (...)" filter; an empty list clears that filter. That branch also resets productIDParam.
        if (productIDs.size() == 1) {
            // The single ID replaces the previous product filter. Because productIDParam wins in
            // executeQuery, any earlier ID list is ignored while this is non-zero.
            productIDParam = productIDs.elementAt(0);
            if (productIDParam != 0) {
                // get product description
                String query =
                        " select Description" +
                                " from " +
                                "  tblPOSProduct" +
                                " where " +
                                " ID = " + productIDParam;
                try {
                    ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next())
                        this.productDescriptionParam.setText(resultSet.getString(1));
                    resultSet.close();
                } catch (SQLException ex) {
                    // Like other database errors here, this one is rethrown with state and code,
                    // and it propagates to the caller of showProduct.
                    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
                }

                // perform find
                this.find();
            }
        } else {
            multiProductIDParam = "";
            productIDParam = 0;
            for (int i = 0; i < productIDs.size(); i++) {
                long productID = productIDs.elementAt(i);
                // The separator goes before every entry except the first, tested by whether the
                // string is still empty.
                if (!multiProductIDParam.equals(""))
                    multiProductIDParam = multiProductIDParam + ",";
                multiProductIDParam = multiProductIDParam + productID;
                productDescriptionParam.setText("");
            }
            this.find();
        }
    }

    // check for keypresses
    @Override
    public void keyPressed(KeyEvent ke) {
        // KeyStrokes for ctrl and alt+x keyboard shortcut 
        KeyStroke keyStroke = KeyStroke.getKeyStroke(ke.getKeyCode(), ke.getModifiers());
        KeyStroke ctrlF = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK);    // ctrl+F - find
        KeyStroke ctrlL = KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_MASK);    // ctrl+L - clear
        KeyStroke ctrlT = KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_MASK);    // ctrl+T - clear filter
        KeyStroke fnF1 = KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.ALT_MASK);     // alt+F1 - not handled

        // The checks are independent, but at most one can match because each stroke pairs Ctrl
        // with a different key.
        if (keyStroke.equals(ctrlF)) find();
        if (keyStroke.equals(ctrlL)) clear();
        if (keyStroke.equals(ctrlT)) clearFilter();
    }

    // check for keyreleases
    @Override
    public void keyReleased(KeyEvent ke) {
    }

    // check for keytypes
    @Override
    public void keyTyped(KeyEvent ke) {
        // Enter selects a row only when the table has rows. Escape, below, works even with an
        // empty table.
        if (choosePOSStockModel.getRowCount() > 0) {
            int rowID = selectedRow;
            // For Enter typed in the table the row before the last selection change is used. From
            // any other component the current selected row is used.
            if (ke.getSource() instanceof JTable)
                rowID = previousSelectedRow;
            if (rowID < 0)
                rowID = 0;
            // The typed character is compared with the VK constants because the Enter and Escape
            // characters have the same values as VK_ENTER and VK_ESCAPE.
            if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
                stockID = (Long) choosePOSStockModel.getKeyValueAt(rowID, 0);
                productID = (Long) choosePOSStockModel.getKeyValueAt(rowID, 1);
                productCode = (String) choosePOSStockModel.getValueAt(rowID, 0);
                productDescription = (String) choosePOSStockModel.getValueAt(rowID, 1);
                selectPOSStockItem();
                dialog.dispose();
            }
        }
        if (ke.getKeyChar() == KeyEvent.VK_ESCAPE) {
            // closed() runs before dispose. When windowClosed calls it again it returns at once,
            // thanks to popupClosedNotified.
            closed();
            dialog.dispose();
        }
    }

    // initialize panel
    public void init() {
        // Loads results with the filters as they stand at construction: the blank warehouse, no
        // product filter and sort on column 0 ascending.
        this.find();
        productDescriptionParam.requestFocus();
    }

    // clear POS stock filter
    public void clearFilter() {
        // Only resets the product filters. The warehouse choice and the current results stay as
        // they are until the next find.
        productIDParam = 0;
        multiProductIDParam = "";
        productDescriptionParam.setText("");
    }

    // clear all POS stock
    public void clear() {
        // Empties the table and hides the paging controls without querying. Sort settings, the
        // warehouse choice and the model's paging counters are kept.
        okay.setEnabled(false);
        clearFilter();
        choosePOSStockModel.clear();
        setColumnSizes();
        setColumnCells();
        navigateBack.setVisible(false);
        navigateForward.setVisible(false);
        navigateLabel.setVisible(false);
    }

    // select POS stock that matches current entry fields
    public void find() {
        // Wait cursors are set on the frame, the dialog and the table header, since the header
        // also starts queries on click.
        parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        final JTableHeader tableHeader = choosePOSStockTable.getTableHeader();
        tableHeader.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // A query error is shown but does not stop the method, so the table is then sized and
            // laid out from whatever rows the model holds.
            choosePOSStockModel.executeQuery();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        setColumnSizes();
        setColumnCells();
        // With no rows, the paging controls are hidden, Ok is disabled and the status text is set
        // through Params.navigation.
        if (choosePOSStockModel.getRowCount() < 1) {
            choosePOSStockModel.clear();
            choosePOSStockModel.clear();
            setColumnSizes();
            setColumnCells();
            navigateBack.setVisible(false);
            navigateForward.setVisible(false);
            navigateLabel.setVisible(false);
            okay.setEnabled(false);
            Params.navigation.setStatus("No matching entries found");
        } else {
            // Row 0 is selected because the model's change event cleared the selection. This also
            // gives Enter and Ok a row to act on.
            choosePOSStockTable.addRowSelectionInterval(0, 0);
            choosePOSStockTable.requestFocus();
            navigateBack.setVisible(true);
            navigateForward.setVisible(true);
            navigateLabel.setVisible(true);
            // A new query starts on its first page, so Back is disabled. Forward depends on
            // whether the first page already reached the end.
            navigateBack.setEnabled(false);
            navigateForward.setEnabled(!choosePOSStockModel.getEndOfRecords());
            okay.setEnabled(true);
        }
        parentFrame.setCursor(Cursor.getDefaultCursor());
        dialog.setCursor(Cursor.getDefaultCursor());
        tableHeader.setCursor(Cursor.getDefaultCursor());
        // Re-packing lets the dialog resize when the paging row appears or disappears.
        dialog.pack();
    }

    // close POS stock popup dialog
    public void close() {
        // closed() runs here; the call from windowClosed once dispose fires it does nothing.
        if (dialog != null) {
            // Guards on dialog because the field is assigned only in createDialog.
            closed();
            dialog.dispose();
        }
    }

    // POS stock table model
    class ChoosePOSStockModel extends AbstractTableModel {
        /**
         * query and countQuery are rebuilt by executeQuery and reused by the paging methods. The
         * resultSet field is opened by the paging methods and then read by loadRecordSet, which
         * relies on it already being positioned.
         */
        String query;
        String countQuery;
        ResultSet resultSet;
        /**
         * HTML names let the header show two short lines per column, which fit the 32-pixel header
         * height set in setColumnSizes.
         */
        String[] columnNames =
                {
                        "<html><div align=center><small>Product<br>Code</small></div></html>",
                        "<html><div align=center><small>Product Description</small></div></html>",
                        "<html><div align=center><small>Warehouse</small></div></html>",
                        "<html><div align=center><small>Qty In<br>Stock</small></div></html>"
                };
        Vector<Vector<Object>> rows = new Vector<>();
        Vector<Vector<Object>> keys = new Vector<>();
        /**
         * firstRecordSetRow and lastRecordSetRow are 1-based positions in the full result of the
         * current page's first and last rows. lastRecordSetRow also counts the rows read so far,
         * so 0 means nothing has been loaded.
         */
        boolean endOfRecords = false;  // end of records
        int firstRecordSetRow = 1;      // first record set row
        int lastRecordSetRow = 0;       // last record set row
        int numRecords = 0;           // number of records
        int numCurrentSetRows = 0;      // number of current record set rows
        /**
         * The page size is read from Params once, when the model is created.
         */
        int numRecordSetRows = Params.tableRecordSetSize;      // number of records to fetch at a time

        // constructor
        public ChoosePOSStockModel() {
        }

        // execute query where parameters (warehouse, product) match criteria
        public void executeQuery() throws Exception {
            // The selected columns are read by position in loadRecordSet, 1 to 6. Changing their
            // order means changing the getters there too.
            query =
                    " select " +
                            "tblPOSStock.ID," +
                            "\t     tblPOSProduct.ID," +
                            "\t     tblPOSProduct.ProductCode," +
                            "\t     tblPOSProduct.Description," +
                            "\t     tblWarehouse.Name," +
                            "        tblPOSStock.QtyInStock" +
                            " from " +
                            "  (tblPOSStock" +
                            " left join tblPOSProduct on " +
                            "    tblPOSProduct.ID = tblPOSStock.POSProductID)" +
                            " left join tblWarehouse on " +
                            "    tblWarehouse.ID = tblPOSStock.WarehouseID";

            // Uses the same joins and, below, the same where clause as the main query, so the
            // total in the label counts the same rows.
            countQuery =
                    " select " +
                            "count(*)" +
                            " from " +
                            "  (tblPOSStock" +
                            " left join tblPOSProduct on " +
                            "    tblPOSProduct.ID = tblPOSStock.POSProductID)" +
                            " left join tblWarehouse on " +
                            "    tblWarehouse.ID = tblPOSStock.WarehouseID";

            // Rows with zero or negative stock are always excluded. Every other condition is
            // appended with "and".
            String whereClause =
                    " where " +
                            "    tblPOSStock.QtyInStock > 0";

            // condition: warehouse name 
            if (warehouseName.getSelectedIndex() > 0)
                if (whereClause == null)
                    whereClause = " where tblPOSStock.WarehouseID = " + getWarehouseID((String) warehouseName.getSelectedItem());
                else
                    whereClause = whereClause + " and tblPOSStock.WarehouseID = " + getWarehouseID((String) warehouseName.getSelectedItem());

            // condition: product ID
            if (productIDParam != 0)
                if (whereClause == null)
                    whereClause = " where tblPOSProduct.ID = " + productIDParam;
                else
                    whereClause = whereClause + " and tblPOSProduct.ID = " + productIDParam;

                // condition: multiple product IDs
            else if (!multiProductIDParam.equals(""))
                if (whereClause == null)
                    whereClause = " where tblPOSProduct.ID in (" + multiProductIDParam + ")";
                else
                    whereClause = whereClause + " and tblPOSProduct.ID in (" + multiProductIDParam + ")";

            // where clause
            if (whereClause != null) {
                query = query + whereClause;
                countQuery = countQuery + whereClause;
            }


            // order by: product code
            if (sortColumn == 0)
                query = query + " order by tblPOSProduct.ProductCode " + sortDirection;

            // order by: product description
            if (sortColumn == 1)
                query = query + " order by tblPOSProduct.Description " + sortDirection;

            // order by: warehouse name
            if (sortColumn == 2)
                query = query + " order by tblWarehouse.Name " + sortDirection;

            // order by: qty in stock
            if (sortColumn == 3)
                query = query + " order by tblPOSStock.QtyInStock " + sortDirection;

            // get number of records
            try {
                // A failing count is shown here and not thrown. numRecords then keeps its previous
                // value, and that value appears in the label.
                getNumRecords();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }

            // reset first and last record set row
            firstRecordSetRow = 1;
            lastRecordSetRow = 0;
            endOfRecords = false;

            // get initial record set
            try {
                nextRecordSet();
            } catch (Exception e) {
                throw (e);
            }
        }

        // get number of records in query results
        public void getNumRecords() throws Exception {
            try {
                // Only the first column of the single count row is read. With no row, numRecords
                // is left unchanged.
                resultSet = DatabaseManager.executeQuery("db_statement", countQuery);
                if (resultSet.next())
                    numRecords = resultSet.getInt(1);
                resultSet.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
            }
        }

        // fetch next record set
        public void nextRecordSet() throws Exception {
            // At the end of the results the current page stays as it is. Otherwise both vectors
            // are replaced before the new page is read.
            if (endOfRecords)
                return;
            rows = new Vector<>();
            keys = new Vector<>();
            try {
                resultSet = DatabaseManager.executeQuery("db_statement", query);
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
            }

            // if not first query then skip old records
            if (lastRecordSetRow > 0) {
                for (firstRecordSetRow = 1; firstRecordSetRow <= lastRecordSetRow; ++firstRecordSetRow) {
                    resultSet.next();
                }
            }

            // load record set
            try {
                loadRecordSet();
            } catch (Exception e) {
                throw (e);
            }
            resultSet.close();
        }

        // fetch previous record set
        public void previousRecordSet() throws Exception {
            // On the first page there is nothing to go back to, and the current rows are kept.
            if (firstRecordSetRow == 1)
                return;
            rows = new Vector<>();
            keys = new Vector<>();
            try {
                resultSet = DatabaseManager.executeQuery("db_statement", query);
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
            }

            // if not first query then skip old records
            if (firstRecordSetRow > 1) {
                endOfRecords = false;
                // Skips to the start of the page before the current one. For example, on rows 101
                // to 120 with page size 50, 120-(20+50)=50 rows are skipped, firstRecordSetRow
                // becomes 51 and lastRecordSetRow is set to 50 before reloading. From rows 51 to
                // 100 the skip count is 0, so firstRecordSetRow ends at 1.
                for (firstRecordSetRow = 1; firstRecordSetRow <= (lastRecordSetRow - (numCurrentSetRows + numRecordSetRows)); ++firstRecordSetRow) {
                    resultSet.next();
                }
                lastRecordSetRow = lastRecordSetRow - (numCurrentSetRows + numRecordSetRows);
            }

            // load record set
            try {
                loadRecordSet();
            } catch (Exception e) {
                throw (e);
            }
            resultSet.close();
        }

        // load record set
        private void loadRecordSet() throws Exception {
            // LightNumberField only turns the quantity into display text: setNumber, then getText
            // for the row.
            LightNumberField qtyInStock = new LightNumberField();
            numCurrentSetRows = 0;
            // Reads at most one page. If the results run out first, endOfRecords is set and the
            // page is left short.
            for (int row = 0; row < numRecordSetRows; row++) {
                // if no next record
                if (!resultSet.next()) {
                    endOfRecords = true;
                    break;
                }

                // get record
                long stockID = resultSet.getLong(1);
                long productID = resultSet.getLong(2);
                String productCode = resultSet.getString(3);
                String productDescription = resultSet.getString(4);
                String warehouseName = resultSet.getString(5);
                qtyInStock.setNumber(resultSet.getInt(6));

                if (productCode != null)
                    productCode = productCode.trim();
                if (productDescription != null)
                    productDescription = productDescription.trim();
                if (warehouseName != null)
                    warehouseName = warehouseName.trim();

                // populate row vector
                Vector<Object> newRow = new Vector<>();
                newRow.addElement(productCode);
                newRow.addElement(productDescription);
                newRow.addElement(warehouseName);
                newRow.addElement(qtyInStock.getText());
                rows.addElement(newRow);

                // populate key vector
                Vector<Object> newKey = new Vector<>();
                newKey.addElement(new Long(stockID));
                newKey.addElement(new Long(productID));
                keys.addElement(newKey);

                numCurrentSetRows++;
                // lastRecordSetRow grows with each row read, so after loading it is the position
                // of the page's last row.
                lastRecordSetRow++;
            }
            // A full page reads one more row to see if anything follows. With 100 rows and a page
            // size of 50, the second page finds nothing and sets endOfRecords, so Forward is
            // disabled. The row read ahead is not lost, because the next page runs the query
            // again.
            if (numCurrentSetRows == numRecordSetRows && !resultSet.next())
                endOfRecords = true;
            try {
                // The null event makes the table treat the model as structurally changed. The
                // table then rebuilds its columns and clears its selection, and callers repair
                // both afterwards.
                fireTableChanged(null);
            } catch (Exception e) {
            }

            // show number of records
            navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
        }

        // clear table
        public void clear() {
            // Only the displayed data is dropped. The paging counters keep their values until the
            // next executeQuery.
            rows = new Vector<>();
            keys = new Vector<>();
            try {
                fireTableChanged(null);
            } catch (Exception e) {
            }
        }

        // public get methods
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
         * Returns the total from the count query, not the page size.
         */
        public int getNumRecordSetRows() {
            return numRecords;
        }

        public boolean getEndOfRecords() {
            return endOfRecords;
        }

        // get count of columns
        public int getColumnCount() {
            return columnNames.length;
        }

        // get count of rows
        public int getRowCount() {
            return rows.size();
        }

        // get column name
        public String getColumnName(int column) {
            // Returns the HTML header text for the column, or an empty string when the entry is
            // null.
            if (columnNames[column] != null)
                return columnNames[column];
            else
                return "";
        }

        // get column class
        public Class getColumnClass(int column) {
            // Every column is reported as String, quantity included, because loadRecordSet stores
            // it as text.
            if (column == 0)
                return String.class;
            if (column == 1)
                return String.class;
            if (column == 2)
                return String.class;
            if (column == 3)
                return String.class;
            return Object.class;
        }

        // is cell editable
        public boolean isCellEditable(int row, int column) {
            // Only description (1) and warehouse (2) report as editable, which is what lets their
            // multi-line editors receive clicks and keys.
            if (column != 1 && column != 2)
                return false;
            return true;
        }

        // get key value
        public Object getKeyValueAt(int aRow, int aColumn) {
            // Key column 0 is the stock ID and key column 1 is the product ID. A row outside the
            // current page makes Vector.elementAt throw.
            Vector<Object> key = keys.elementAt(aRow);
            return key.elementAt(aColumn);
        }

        // set key value
        public void setKeyValueAt(Object value, int row, int column) {
            // Changes a stored key without firing any table event, since keys are not displayed.
            Vector<Object> keyRow = keys.elementAt(row);
            keyRow.setElementAt(value, column);
        }

        // get value
        public Object getValueAt(int aRow, int aColumn) {
            Vector<Object> row = rows.elementAt(aRow);
            return row.elementAt(aColumn);
        }

        // set value
        public void setValueAt(Object value, int row, int column) {
            // Edits from the cell editors change only this page's rows vector. A new page or query
            // replaces them.
            Vector<Object> dataRow = rows.elementAt(row);
            dataRow.setElementAt(value, column);
            fireTableCellUpdated(row, column);
        }


    } // end of table model class
} // end of ChoosePOSStock class
