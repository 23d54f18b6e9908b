package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.DateField;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.textfields.LightNumberField;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextField;
import com.welrira.utils.CellEditor;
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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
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

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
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
 * Panel listing sales order items in a paged table with header-click sorting. Back and forward
 * buttons page through record sets loaded by the model.
 *
 * Panel listing the items of one sales order. Totals, currency, back-order flag and saving are
 * read from or delegated to the parent object by reflection, so the parent must expose those
 * methods.
 *
 * Panel for the items of one sales order. It reaches its owner only through reflection on parent,
 * so parent may be any class that declares public methods with the exact names and boxed parameter
 * types used below.
 *
 * Panel listing the items of one sales order. It can re-land an item's stock into the warehouse.
 *
 * Panel for sales order items. Its table model prices each row, totals the order and
 * works out distribution and pallet service charges.
 */
class SalesOrderItems extends JPanel {
    // PARAMETERS
    private Object parent;
    /**
     * Static, so each new instance replaces the frame used by every instance's dialogs.
     *
     * Static, so every instance shares the same frame for placing dialogs.
     *
     * This is static, so every instance shares one frame. The warning in checkStockLevel uses this
     * field, not the frame passed to updateStock.
     *
     * Static, so every instance shares the same owner frame for its dialogs.
     */
    private static JFrame parentFrame;
    /**
     * Order whose items are shown. It is set by find(long) and save(long) and reset to 0 by
     * clear(). The inner model puts it into every select, insert, update and delete, so it must be
     * set before executeQuery or save runs.
     */
    private long salesOrderID;
    /**
     * Warehouse of the order, set only by setWarehouse. It decides the reserve-account rules in
     * the allocation checks, the distribution tariff and pallet service lookups, and the handling
     * cost rate used when stock is re-landed.
     */
    private long warehouseID;
    /**
     * Customer of the order, set by setCustomer. It selects the customer price list, the
     * stocked-products check, the allocation rows and the pallet service zone.
     */
    private long customerID;
    /**
     * When true, product duty is added into unit cost and price, the duty element is charged on
     * stock that is not duty paid, bottle duty is computed, and save requires columns 8 and 11.
     * setCustomer sets it together with customerID.
     */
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
     * Model column index of the sort key, 0 to 15. executeQuery maps each value to one ORDER BY
     * column. Only the header click listener changes it, so the sort holds across page loads until
     * the next click.
     */
    private int sortColumn = 0;
    /**
     * Either "asc" or "desc", appended verbatim to the ORDER BY clause. Clicking the same column
     * again flips it; clicking another column resets it to "asc".
     */
    private String sortDirection = "asc";

    /**
     * Set true around the model's own nested setValueAt calls: the row totals in
     * calculatePriceAndDuty and the cases remaining in column 13. Those writes then only store
     * their value and return before any recalculation, which would otherwise recurse back into the
     * same methods.
     */
    private boolean refresh = false;
    /**
     * True only while the re-land code writes the reduced quantities and re-landed cases into the
     * row. setValueAt then skips the stock-level check, because the re-land has already moved the
     * stock for that change.
     */
    private boolean relandStock = false;

    /**
     * Lowest selected row index, kept by the selection listener; it is -1 when nothing is
     * selected. reLandHistory, assignStock and both reLandStock methods read the row's keys
     * through it. The table has no row sorter, so this is also the model row.
     */
    private int selectedRow;
    /**
     * Last key seen by a cell editor's listener. It is set on each key press and cleared once a
     * Tab has been handled.
     */
    private KeyEvent lastKeyEvent;
    /**
     * Stock chooser opened by add or assignStock. Each of those closes the earlier chooser first,
     * so this panel keeps at most one open.
     */
    private ChooseStockItem chooseStockItem;
    /**
     * Built once in the constructor and placed into a new dialog on each reLandHistory call.
     */
    private SalesOrderItemReLandedHistory reLandHistory;

    /**
     * Model column indexes used by setColumnSizes. The model and setColumnCells use the same
     * positions as literals, so moving a column means changing both.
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

    /**
     * With this pattern amounts show two decimals and grouping, so 1234.5 is shown as 1,234.50. The
     * currency symbol is filled in later by setColumnCells.
     *
     * One format is shared by every amount field this panel creates. Its currency symbol is reset
     * before each product selection.
     */
    private AmountFieldFormat amountFormat = new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", false, false);

    /**
     * Stores the owner and frame, then builds the table and the navigation bar. parentFrame is
     * static, so the frame given to the latest instance becomes the one every instance uses for
     * its dialogs.
     */
    SalesOrderItems(
            // @formatter:off
            Object parent,
            JFrame parentFrame
            ) {
       // @formatter:on

        // PARAMETERS SETUP
        this.parent = parent;
        SalesOrderItems.parentFrame = parentFrame;

        // Created after parentFrame is set, so the history panel gets this frame.
        reLandHistory = new SalesOrderItemReLandedHistory(this, SalesOrderItems.parentFrame);

        // Installs column widths, renderers, editors and the header and selection listeners on the
        // still empty model. It must run before the panel is laid out.
        resultsTable();

        // Creates navigateBack and navigateForward. clear and find use those fields, so neither
        // may run before this call.
        JPanel navigationPanel = setupNavigationPanel();

        setLayout(new BorderLayout(0, 5));
        add(salesOrderItemTableScrollPane, BorderLayout.CENTER);
        add(navigationPanel, BorderLayout.SOUTH);
    }

    /**
     * Sets table sizing and columns, then adds two listeners. The header mouse listener turns a
     * single click into a sort and reload; the selection listener keeps selectedRow current.
     */
    private void resultsTable() {
        // RESULTS TABLE
        salesOrderItemTable.setPreferredScrollableViewportSize(new Dimension(1090, 200));
        setColumnSizes();
        setColumnCells();
        salesOrderItemTable.setShowHorizontalLines(false);
        // Doubles the row height so the product names drawn by the multi-line renderer have room
        // for two lines.
        salesOrderItemTable.setRowHeight(salesOrderItemTable.getRowHeight() * 2);

        JTableHeader th = salesOrderItemTable.getTableHeader();
        th.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                TableColumnModel columnModel = salesOrderItemTable.getColumnModel();
                // getColumnIndexAtX gives a view index. Converting it to a model index keeps the
                // sort on the right data after the user drags columns around. A click past the
                // last column gives -1, which the test below ignores.
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = salesOrderItemTable.convertColumnIndexToModel(viewColumn);
                if (e.getClickCount() == 1 && column != -1) {
                    try {
                        // Pending edits are offered for saving before find() reloads the rows.
                        // Only YES saves; NO sorts and reloads, and CANCEL abandons the sort.
                        if (modified()) {
                            int option = JOptionPane.showConfirmDialog(parentFrame,
                                    "Do you want to save the changes made", "Save Changes",
                                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

                            if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
                                return;
                            }
                            if (option == JOptionPane.YES_OPTION) {
                                actionSave();
                            }
                        }
                        // The same column again flips the direction; another column starts
                        // ascending. Example: two clicks on column 4 give "asc" then "desc", and a
                        // click on column 6 after that gives "asc" on column 6.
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
                        // find() reruns the query from the first page with the new ORDER BY. When
                        // NO was chosen above, unsaved rows are dropped.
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
                // Stores the lowest selected index from the event's source model, which is -1 when
                // the selection is empty.
                selectedRow = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
            }
        });

    }

    /**
     * Builds the bar below the table, with the record label in the left half and the back and
     * forward buttons in the right half. Both buttons start disabled; find() enables forward only
     * when more records exist.
     */
    private JPanel setupNavigationPanel() {
        // BUTTONS
        navigateBack = new JButton(Images.backIcon);
        navigateForward = new JButton(Images.forwardIcon);
        navigateBack.setToolTipText("Previous group of records");
        navigateForward.setToolTipText("Next group of records");
        navigateBack.setPreferredSize(new Dimension(22, 22));
        navigateForward.setPreferredSize(new Dimension(22, 22));
        navigateBack.setEnabled(false);
        navigateForward.setEnabled(false);

        // LABELS
        navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
        navigateLabel.setForeground(Color.black);

        // BUTTON LISTENERS
        navigateBack.addActionListener(new ActionListener() {
            // Loads the previous page of up to 500 rows. It then redoes the column setup and the
            // selection, because the model's full table refresh has wiped both.
            public void actionPerformed(ActionEvent ae) {
                try {
                    navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    salesOrderItemModel.previousRecordSet();
                    navigateBack.setCursor(Cursor.getDefaultCursor());
                    // The model ends each page load with fireTableChanged(null). JTable treats
                    // that as a structure change: it clears the selection and recreates its
                    // columns, so widths, renderers and editors must be set again.
                    setColumnSizes();
                    setColumnCells();
                    // Selects the first row of the new page and gives the table focus.
                    salesOrderItemTable.addRowSelectionInterval(0, 0);
                    salesOrderItemTable.requestFocus();
                    // Back stays enabled until the first loaded row is row 1; forward stays
                    // enabled until the model reports the end of the records.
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

        navigateForward.addActionListener(new ActionListener() {
            // Loads the next page, then resets column setup, selection and button states the same
            // way the back button does.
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
        // Two equal columns, so the label takes the left half of the bar and the buttons sit at
        // the right edge of the right half.
        navPanel.setLayout(new GridLayout(0, 2, 0, 0));
        navPanel.add(navLabelPanel);
        navPanel.add(navButtonPanel);

        return navPanel;
    }

    /**
     * Sets preferred widths for all 16 columns and a 32-pixel header. It runs again after every
     * full table refresh, because recreated columns lose their widths.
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

        // The 32-pixel header height lets the two-line HTML column names fit.
        JTableHeader header = salesOrderItemTable.getTableHeader();
        header.setPreferredSize(new Dimension(header.getWidth(), 32));
    }

  /**
   * Renderer for the read-only cases remaining column: grey text aligned to the top of the tall
   * row, on white unless the row is selected. It renders itself, so each call resets the colours
   * the previous call changed.
   */
  class CasesRemainingTableCellRenderer extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
      setVerticalAlignment(SwingConstants.TOP);
      setForeground(Color.GRAY);
      if (!isSelected) {
        setBackground(Color.WHITE);
      }
      else {
        setBackground(table.getSelectionBackground());
      }
      setValue(value);
      return this;
    }
  }

  /**
   * Puts the current currency symbol on the shared amount format, then installs a renderer on each
   * of the 16 columns and editors on columns 1, 4, 5, 6, 8, 9 and 11. Every call creates new
   * renderer and editor objects, so it can safely rerun after the table rebuilds its columns.
   */
  private void setColumnCells() {

    try {
      // If the owner cannot supply a symbol, the format keeps whatever symbol it had.
      amountFormat.setCurrencySymbol(getCurrencySymbol());
    }
    catch (Exception e) {
    }

    // Changes the header's shared default renderer in place, so every column title is centred and
    // carries the same tooltip.
    TableCellRenderer headerRenderer = salesOrderItemTable. getTableHeader().getDefaultRenderer();
    if (headerRenderer instanceof DefaultTableCellRenderer) {
      ((DefaultTableCellRenderer) headerRenderer).setToolTipText("Sales Order Items");
      ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
    }

    // Product code cell renderer
    MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Product code");
    renderer.setHorizontalAlignment(SwingConstants.CENTER);
    salesOrderItemTable.getColumnModel().getColumn(0).setCellRenderer(renderer);

    // Product name cell renderer
    MultiLineCellRenderer multiLineRenderer = new MultiLineCellRenderer(false, false);
    multiLineRenderer.setToolTipText("Product name");
    salesOrderItemTable.getColumnModel().getColumn(1).setCellRenderer(multiLineRenderer);

    // Product name cell editor
    MultiLineCellEditor multiLineEditor = new MultiLineCellEditor(parentFrame, "Product Name", false, false);
    salesOrderItemTable.getColumnModel().getColumn(1).setCellEditor(multiLineEditor);

    // Rotation number cell renderer
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Rotation number");
    renderer.setHorizontalAlignment(SwingConstants.CENTER);
    salesOrderItemTable.getColumnModel().getColumn(2).setCellRenderer(renderer);

    // Best before date cell renderer
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Best before date");
    renderer.setHorizontalAlignment(SwingConstants.CENTER);
    salesOrderItemTable.getColumnModel().getColumn(3).setCellRenderer(renderer);

    // Number of cases ordered cell renderer
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Number of cases ordered");
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    salesOrderItemTable.getColumnModel().getColumn(4).setCellRenderer(renderer);

    // Number of cases ordered cell editor
    NumberField casesOrdered = new NumberField();
    // Cases ordered editor. The number field holds what the user types before the model's
    // setValueAt parses and checks it.
    CellEditor editor = new CellEditor(casesOrdered);
    editor.setClickCountToStart(Params.editTableCellClickCount);
    // Tab handling for the editable columns. The key is consumed so the table does not move focus
    // itself, and editCell opens the next editable column in the same row. Forward order runs 4,
    // 5, 6, 8, 9, 11 and wraps back to 4. Shift+Tab walks the same cycle backwards, so from column
    // 4 it goes to column 11.
    editor.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent ke) {
        lastKeyEvent = ke;
        if (ke != null) {
          if (ke.getKeyChar() == KeyEvent.VK_TAB) {
            ke.consume();
            if (lastKeyEvent.isShiftDown()) {
              editCell(salesOrderItemTable.getSelectedRow(), 11);
            }
            else {
              editCell(salesOrderItemTable.getSelectedRow(), 5);
            }
            lastKeyEvent = null;
          }
        }
      }
    });

    salesOrderItemTable.getColumnModel().getColumn(4).setCellEditor(editor);

    // Number of bottles ordered cell renderer
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Number of bottles ordered");
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    salesOrderItemTable.getColumnModel().getColumn(5).setCellRenderer(renderer);

    // Number of bottles ordered cell editor
    NumberField bottlesOrdered = new NumberField();
    editor = new CellEditor(bottlesOrdered);
    editor.setClickCountToStart(Params.editTableCellClickCount);
    editor.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent ke) {
        lastKeyEvent = ke;
        if (ke != null) {
          if (ke.getKeyChar() == KeyEvent.VK_TAB) {
            ke.consume();
            if (lastKeyEvent.isShiftDown()) {
              editCell(salesOrderItemTable.getSelectedRow(), 4);
            }
            else {
              editCell(salesOrderItemTable.getSelectedRow(), 6);
            }
            lastKeyEvent = null;
          }
        }
      }
    });

    salesOrderItemTable.getColumnModel().getColumn(5).setCellEditor(editor);

    // Case sale price cell renderer
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Case sale price");
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    salesOrderItemTable.getColumnModel().getColumn(6).setCellRenderer(renderer);

    // Case sale price cell editor
    AmountField salePrice = new AmountField();
    salePrice.setAmountFormat(amountFormat);
    editor = new CellEditor(salePrice);
    editor.setClickCountToStart(Params.editTableCellClickCount);
    editor.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent ke) {
        lastKeyEvent = ke;
        if (ke != null) {
          if (ke.getKeyChar() == KeyEvent.VK_TAB) {
            ke.consume();
            if (lastKeyEvent.isShiftDown()) {
              editCell(salesOrderItemTable.getSelectedRow(), 5);
            }
            else {
              // Forward Tab from the price goes to column 8, because column 7, the product duty,
              // is not editable.
              editCell(salesOrderItemTable.getSelectedRow(), 8);
            }
            lastKeyEvent = null;
          }
        }
      }

    });

    salesOrderItemTable.getColumnModel().getColumn(6).setCellEditor(editor);

    // Product duty cell renderer
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Product case duty");
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    salesOrderItemTable.getColumnModel().getColumn(7).setCellRenderer(renderer);

    // Case duty element cell renderer
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Case duty element");
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    salesOrderItemTable.getColumnModel().getColumn(8).setCellRenderer(renderer);

    // Case duty element cell editor
    AmountField duty = new AmountField();
    duty.setAmountFormat(amountFormat);
    editor = new CellEditor(duty);
    editor.setClickCountToStart(Params.editTableCellClickCount);
    editor.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent ke) {
        lastKeyEvent = ke;
        if (ke != null) {
          if (ke.getKeyChar() == KeyEvent.VK_TAB) {
            ke.consume();
            if (lastKeyEvent.isShiftDown()) {
              editCell(salesOrderItemTable.getSelectedRow(), 6);
            }
            else {
              editCell(salesOrderItemTable.getSelectedRow(), 9);
            }
            lastKeyEvent = null;
          }
        }
      }

    });

    salesOrderItemTable.getColumnModel().getColumn(8).setCellEditor(editor);

    // Total price cell renderer
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Total price");
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    salesOrderItemTable.getColumnModel().getColumn(9).setCellRenderer(renderer);

    // Total price cell editor
    AmountField totalPrice = new AmountField();
    totalPrice.setAmountFormat(amountFormat);
    editor = new CellEditor(totalPrice);
    editor.setClickCountToStart(Params.editTableCellClickCount);
    editor.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent ke) {
        lastKeyEvent = ke;
        if (ke != null) {
          if (ke.getKeyChar() == KeyEvent.VK_TAB) {
            ke.consume();
            if (lastKeyEvent.isShiftDown()) {
              editCell(salesOrderItemTable.getSelectedRow(), 8);
            }
            else {
              // Forward Tab skips column 10, total product duty, which is read-only, and lands on
              // column 11.
              editCell(salesOrderItemTable.getSelectedRow(), 11);
            }
            lastKeyEvent = null;
          }
        }
      }

    });

    salesOrderItemTable.getColumnModel().getColumn(9).setCellEditor(editor);

    // Total product duty cell renderer
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Total product duty");
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    salesOrderItemTable.getColumnModel().getColumn(10).setCellRenderer(renderer);

    // Duty element cell renderer
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Duty element");
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    salesOrderItemTable.getColumnModel().getColumn(11).setCellRenderer(renderer);

    // Duty element cell editor
    AmountField totalDuty = new AmountField();
    totalDuty.setAmountFormat(amountFormat);
    editor = new CellEditor(totalDuty);
    editor.setClickCountToStart(Params.editTableCellClickCount);
    editor.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent ke) {
        lastKeyEvent = ke;
        if (ke != null) {
          if (ke.getKeyChar() == KeyEvent.VK_TAB) {
            ke.consume();
            if (lastKeyEvent.isShiftDown()) {
              editCell(salesOrderItemTable.getSelectedRow(), 9);
            }
            else {
              // Last editable column, so forward Tab wraps to cases ordered in the same row.
              editCell(salesOrderItemTable.getSelectedRow(), 4);
            }
            lastKeyEvent = null;
          }
        }
      }

    });

    salesOrderItemTable.getColumnModel().getColumn(11).setCellEditor(editor);

    // Total price net of duty cell renderer
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Total net of duty amount");
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    salesOrderItemTable.getColumnModel().getColumn(12).setCellRenderer(renderer);

    // Cases remaining on rotation cell renderer
    CasesRemainingTableCellRenderer casesRemainingRenderer = new CasesRemainingTableCellRenderer();
    casesRemainingRenderer.setToolTipText("Cases remaining on rotation");
    casesRemainingRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
    // Column 13 gets the grey top-aligned renderer so the stock figure reads apart from the
    // ordered quantities.
    salesOrderItemTable.getColumnModel().getColumn(13).setCellRenderer(casesRemainingRenderer);

    // Total number of cases re-landed cell renderer
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Total cases re-landed");
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    salesOrderItemTable.getColumnModel().getColumn(14).setCellRenderer(renderer);


    // Net cases ordered cell renderer
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Net cases ordered");
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    salesOrderItemTable.getColumnModel().getColumn(15).setCellRenderer(renderer);

  }

  /**
   * Scrolls so the row's first cell sits at the top left of the viewport; it is used after a new
   * row is appended at the end. The repaint goes to the application frame held in Params.
   */
  private void scrollRowToVisible(int row) {
    JViewport viewport = salesOrderItemTableScrollPane.getViewport();
    Rectangle rect = salesOrderItemTable.getCellRect(row, 0, true);
    viewport.setViewPosition(rect.getLocation());
    Params.frame.repaint();
  }

  /**
   * Opens an editor at the given cell after the current event has finished, so a Tab pressed in
   * one editor is fully handled before the next editor starts. It leaves only that row selected
   * and focuses the editor's component, which relies on the column's editor being a
   * DefaultCellEditor.
   */
  private void editCell(final int row, final int column) {
    EventQueue.invokeLater(new Runnable() {
      @Override
      public void run() {
        salesOrderItemTable.clearSelection();
        salesOrderItemTable.addRowSelectionInterval(row, row);
        salesOrderItemTable.editCellAt(row, column);
        salesOrderItemTable.requestFocus();
        ((DefaultCellEditor) salesOrderItemTable.getCellEditor(row, column)).getComponent().requestFocus();
      }
    });
  }

  /**
   * Asks the owner whether the order is a back order; the answer is used when the stock chooser
   * opens. The method is found by name among parent's public methods with no parameters, and a
   * null parameter array counts as empty. A failure inside the owner's method is unwrapped, so the
   * caller sees the owner's own exception. The owner must return a non-null Boolean, because
   * unboxing a null throws.
   */
  private boolean getBackOrder() throws Exception {
    try {
      Class[] parameterTypes = null;
      Object[] arguments = null;
      Method getBackOrderMethod = parent.getClass().getMethod("getBackOrder", parameterTypes);
      return (Boolean) getBackOrderMethod.invoke(parent, arguments);
    }
    catch (NoSuchMethodException e) {
      throw e;
    }
    catch (IllegalAccessException e) {
      throw e;
    }
    catch (InvocationTargetException e) {
      throw (Exception) e.getCause();
    }
  }

  /**
   * Owner's currency ID. A value above 0 adds a currency filter to the price list queries; 0 or
   * less leaves them unfiltered.
   */
  private int getCurrencyID() throws Exception {
    try {
      Class[] parameterTypes = null;
      Object[] arguments = null;
      Method getCurrencyIDMethod = parent.getClass().getMethod("getCurrencyID", parameterTypes);
      return (Integer) getCurrencyIDMethod.invoke(parent, arguments);
    }
    catch (NoSuchMethodException e) {
      throw e;
    }
    catch (IllegalAccessException e) {
      throw e;
    }
    catch (InvocationTargetException e) {
      throw (Exception) e.getCause();
    }
  }

  /**
   * Owner's currency code. getProductCaseDuty compares it with "GBP", ignoring case, before adding
   * product duty.
   */
  private String getCurrencyCode() throws Exception {
    try {
      Class[] parameterTypes = null;
      Object[] arguments = null;
      Method getCurrencyCodeMethod = parent.getClass().getMethod("getCurrencyCode", parameterTypes);
      return (String) getCurrencyCodeMethod.invoke(parent, arguments);
    }
    catch (NoSuchMethodException e) {
      throw e;
    }
    catch (IllegalAccessException e) {
      throw e;
    }
    catch (InvocationTargetException e) {
      throw (Exception) e.getCause();
    }
  }

  /**
   * Owner's currency symbol, copied into the shared amount format before amounts are formatted.
   * Callers catch its failures and keep the previous symbol.
   */
  private String getCurrencySymbol() throws Exception {
    try {
      Class[] parameterTypes = null;
      Object[] arguments = null;
      Method getCurrencySymbolMethod = parent.getClass().getMethod("getCurrencySymbol", parameterTypes);
      return (String) getCurrencySymbolMethod.invoke(parent, arguments);
    }
    catch (NoSuchMethodException e) {
      throw e;
    }
    catch (IllegalAccessException e) {
      throw e;
    }
    catch (InvocationTargetException e) {
      throw (Exception) e.getCause();
    }
  }

  /**
   * Owner's delivery report date as text. The model's save reads it before any row is written, so
   * an owner without this method makes every save fail.
   */
  private String getDeliveryReportDate() throws Exception {
    try {
      Class[] parameterTypes = null;
      Object[] arguments = null;
      Method getDeliveryReportDateMethod = parent.getClass().getMethod("getDeliveryReportDate", parameterTypes);
      return (String) getDeliveryReportDateMethod.invoke(parent, arguments);
    }
    catch (NoSuchMethodException e) {
      throw e;
    }
    catch (IllegalAccessException e) {
      throw e;
    }
    catch (InvocationTargetException e) {
      throw (Exception) e.getCause();
    }
  }

  /**
   * Owner's total number of cases as a Float.
   */
  private float getSOTotalNumberOfCases() throws Exception {
    try {
      Class[] parameterTypes = null;
      Object[] arguments = null;
      Method getTotalNumberOfCasesMethod = parent.getClass().getMethod("getTotalNumberOfCases", parameterTypes);
      return (Float) getTotalNumberOfCasesMethod.invoke(parent, arguments);
    }
    catch (NoSuchMethodException e) {
      throw e;
    }
    catch (IllegalAccessException e) {
      throw e;
    }
    catch (InvocationTargetException e) {
      throw (Exception) e.getCause();
    }
  }

  /**
   * Owner's current distribution charge as a Float.
   */
  private float getDistributionCharge() throws Exception {
    try {
      Class[] parameterTypes = null;
      Object[] arguments = null;
      Method getDistributionChargeMethod = parent.getClass().getMethod("getDistributionCharge", parameterTypes);
      return (Float) getDistributionChargeMethod.invoke(parent, arguments);
    }
    catch (NoSuchMethodException e) {
      throw e;
    }
    catch (IllegalAccessException e) {
      throw e;
    }
    catch (InvocationTargetException e) {
      throw (Exception) e.getCause();
    }
  }

  /**
   * Runs the owner's actionSave. It is called after a sort prompt answered YES and after an edited
   * quantity really changes. The owner's exception is unwrapped and passed on.
   */
  private void actionSave() throws Exception {
    try {
      Class[] parameterTypes = null;
      Object[] arguments = null;
      Method actionSaveMethod = parent.getClass().getMethod("actionSave", parameterTypes);
      actionSaveMethod.invoke(parent, arguments);
    }
    catch (NoSuchMethodException e) {
      throw e;
    }
    catch (IllegalAccessException e) {
      throw e;
    }
    catch (InvocationTargetException e) {
      throw (Exception) e.getCause();
    }
  }

  public void init() {

  }

  /**
   * Empties the panel. The order ID becomes 0, the rows go, and column setup is redone because the
   * model's refresh rebuilt the columns. Zero cases and weight are sent to the owner, with
   * failures ignored, and the navigation bar is hidden. The model's paging counters stay as they
   * were until the next executeQuery resets them.
   */
  public void clear() {
    salesOrderID = 0;
    salesOrderItemModel.clear();
    setColumnSizes();
    setColumnCells();
    try {
      setTotalNumberOfCases(salesOrderItemModel.getTotalNumberOfCases());
      setTotalOrderWeight(salesOrderItemModel.getTotalOrderWeight());
    }
    catch (Exception ex) {
    }
    navigateBack.setVisible(false);
    navigateForward.setVisible(false);
    navigateLabel.setVisible(false);
  }

  /**
   * Loads the items of the given order, starting at the first page with the current sort.
   */
  public void find(long salesOrderID) {
    this.salesOrderID = salesOrderID;
    find();
  }

  /**
   * Reloads the current order from the first page. A query failure is shown, but the panel carries
   * on with whatever rows the model holds. An empty result hides navigation; otherwise the first
   * row is selected and the buttons are shown. Totals are sent to the owner in either case.
   */
  private void find() {

    try {
      salesOrderItemModel.executeQuery();
    }
    catch (Exception ex) {
      JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }

    // Column setup is redone because loading the page fired a full table refresh.
    setColumnSizes();
    setColumnCells();
    // With no rows the navigation bar is hidden, so the label's "Records 1 to 0 [of 0]" is not
    // shown.
    if (salesOrderItemModel.getRowCount() < 1) {
      salesOrderItemModel.clear();
      salesOrderItemModel.clear();
      setColumnSizes();
      setColumnCells();
      navigateBack.setVisible(false);
      navigateForward.setVisible(false);
      navigateLabel.setVisible(false);
    }
    else {
      // Selects the first row so row actions have a target as soon as loading ends.
      salesOrderItemTable.addRowSelectionInterval(0, 0);
      salesOrderItemTable.requestFocus();
      navigateBack.setVisible(true);
      navigateForward.setVisible(true);
      navigateLabel.setVisible(true);

      // The first page has nothing before it. Forward is enabled only when the model reports more
      // records.
      navigateBack.setEnabled(false);
      navigateForward.setEnabled(!salesOrderItemModel.getEndOfRecords());
    }
    // Order totals are taken from the rows now loaded and sent to the owner. Failures are ignored,
    // so a missing owner method does not block loading.
    try {
      setTotalNumberOfCases(salesOrderItemModel.getTotalNumberOfCases());
      setTotalOrderWeight(salesOrderItemModel.getTotalOrderWeight());
    }
    catch (Exception ex) {
    }
  }

  /**
   * Opens the stock chooser for a new item. A cell still being edited is stopped first, so its
   * typed value is committed into the model before rows change.
   */
  public void add() throws Exception {
    if (chooseStockItem != null) {
      chooseStockItem.close();
    }
    if (salesOrderItemTable.isEditing()) {
      ((DefaultCellEditor) salesOrderItemTable.getCellEditor()).stopCellEditing();
    }
    // Passes the customer, warehouse and back-order flag, with 0 and 0L as item and product.
    // assignStock passes a real item and product instead.
    chooseStockItem = new ChooseStockItem(this, parentFrame, customerID, warehouseID, 3, getBackOrder(), 0, 0L);
  }

  /**
   * Looks up the product's case price on the default price list, the list named by the parameters
   * row with ID 1, to use as the cost. The date used is the order placed date, or today when that
   * is empty or cannot be read or parsed. Only rows whose start and end dates cover that date
   * qualify. Returns 0 when none qualifies.
   */
  private float getCaseCost(long productID) throws Exception {

    float caseCost = 0;

    LightDateField effectiveDate = new LightDateField();
    effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
    // Any failure reading or parsing the order date falls back to today instead of aborting the
    // lookup.
    try {
      if (getOrderPlacedDate() != null && !getOrderPlacedDate().equals("")) {
        effectiveDate.setDate(getOrderPlacedDate());
      }
      else {
        effectiveDate.setDate(Params.getCurrentDate());
      }
    }
    catch (Exception ex) {
      effectiveDate.setDate(Params.getCurrentDate());
    }

    String query = " select tblPriceListProduct.CasePrice" +
                   " from   tblPriceListProduct," +
                   "        tblPriceList," +
                   "        tblParameters" +
                   " where\t tblPriceListProduct.PriceListID = tblPriceList.ID and" +
                   "    tblParameters.DefaultPriceListID = tblPriceList.ID and" +
                   "    tblParameters.ID = 1 and" +
                   "    tblPriceListProduct.ProductID = " + productID + " and" +
                   "    tblPriceListProduct.StartDate <= " + effectiveDate.getDBQueryDate() + " and" +
                   "    (tblPriceListProduct.EndDate is null or tblPriceListProduct.EndDate >= " + effectiveDate.getDBQueryDate() + ")";

    // The currency filter applies only when the owner's currency ID is above 0.
    if (getCurrencyID() > 0) {
      query += " and    tblPriceList.CurrencyID = " + getCurrencyID();
    }

    query += " order by tblPriceListProduct.StartDate desc";

    try {
      ResultSet rs = DatabaseManager.executeQuery("db_statement", query);
      // Only the first row is read. With start dates in descending order, a price that starts
      // later wins over an earlier one when both cover the date.
      if (rs.next()) {

        caseCost = rs.getFloat(1);

      }
      rs.close();
    }
    catch (SQLException ex) {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }

    return caseCost;

  }

	/**
	 * Finds the case sale price in two steps: first the customer's own price list, then the
	 * default price list when that gives exactly 0. Both steps use the same effective date and
	 * currency filter as getCaseCost. A customer price set to 0 is therefore also replaced by the
	 * default price.
	 */
	private float getCasePrice(long productID) throws Exception
	{	
		float casePrice = 0.0f;	
		
		LightDateField effectiveDate = new LightDateField();
		effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);		
		try
		{
			if ((getOrderPlacedDate() != null) && (!(getOrderPlacedDate().equals(""))))
				effectiveDate.setDate(getOrderPlacedDate());
			else
				effectiveDate.setDate(Params.getCurrentDate());
		}
		catch (Exception ex)
		{
			effectiveDate.setDate(Params.getCurrentDate());
		}

		// Customer price list query: the list named on the customer row, limited to prices
		// effective on the chosen date, newest start date first.
		String query = " select tblPriceListProduct.CasePrice" +
					   " from\t tblPriceListProduct," +
					   "        tblPriceList," +
					   "        tblCustomer" +
					   " where\t tblPriceListProduct.PriceListID = tblPriceList.ID" +
					   " and    tblCustomer.PriceListID = tblPriceList.ID" +
					   " and    tblCustomer.ID = " + customerID +
					   " and\t tblPriceListProduct.ProductID = " + productID +
					   " and    tblPriceListProduct.StartDate <= " + effectiveDate.getDBQueryDate() +
					   " and    (tblPriceListProduct.EndDate is null or tblPriceListProduct.EndDate >= " + effectiveDate.getDBQueryDate() + ")";
		if (getCurrencyID() > 0)
			query += " and    tblPriceList.CurrencyID = " + getCurrencyID();
		query += " order by tblPriceListProduct.StartDate desc";
		
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next())
				casePrice = resultSet.getFloat(1);
			resultSet.close();
		}
		catch(SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
		}
		
		// Fall back to the default price list
		if (casePrice == 0.0f)
		{

			query = " select tblPriceListProduct.CasePrice" +
						   " from   tblPriceListProduct," +
						   "        tblPriceList," +
						   "        tblParameters" +
						   " where\t tblPriceListProduct.PriceListID = tblPriceList.ID" +
						   " and    tblParameters.DefaultPriceListID = tblPriceList.ID" +
						   " and    tblParameters.ID = 1" + 
						   " and    tblPriceListProduct.ProductID = " + productID +
						   " and    tblPriceListProduct.StartDate <= " + effectiveDate.getDBQueryDate() +
						   " and    (tblPriceListProduct.EndDate is null or tblPriceListProduct.EndDate >= " + effectiveDate.getDBQueryDate() + ")";
			if (getCurrencyID() > 0)
				query += " and    tblPriceList.CurrencyID = " + getCurrencyID();
			query += " order by tblPriceListProduct.StartDate desc";
			
			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				if (resultSet.next())
					casePrice = resultSet.getFloat(1);
				resultSet.close();
			}
			catch(SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
			}
		}
		
		return casePrice;
	}

	/**
	 * Product duty per case, but only when duty is added to the order and the order's currency
	 * code is GBP in any letter case; otherwise 0. Example: addDutyToOrder true with code "gbp"
	 * reads CaseDuty from the product, while code "EUR" or a null code gives 0.
	 */
	private float getProductCaseDuty(long productID) throws Exception
	{
		float caseDuty = 0.0f;
		boolean localCcy = false;
		
		// getCurrencyCode is asked twice, so the owner is called twice here.
		if (getCurrencyCode() != null && getCurrencyCode().equalsIgnoreCase("GBP"))
			localCcy = true;
		
		if (addDutyToOrder && localCcy)
		{
			String query = " select CaseDuty" +
						   " from   tblProduct" +
						   " where  ID = " + productID;
			
			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				if (resultSet.next())
					caseDuty = resultSet.getFloat(1);
				resultSet.close();
			}
			catch(SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
			}	
		}
		
		return caseDuty;
	}

	/**
	 * Works out the duty element for one stock item from its DutyPaid flag, where "T" means duty
	 * is already paid. The element equals the product duty only when duty is added to the order
	 * and the stock is not duty paid; otherwise it is 0. Example: productCaseDuty 2.50 with
	 * addDutyToOrder true gives 2.50 when DutyPaid is "F" and 0 when it is "T".
	 */
	private float getCaseDuty(long stockItemID, long productID, float productCaseDuty) throws Exception
	{
		float caseDuty = 0.0f;
		boolean dutyPaid = false;
		
		String query = " select DutyPaid" +
					   " from\t tblStockItem" +
					   " where\t ID = " + stockItemID;
		
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next())
			{
				String dutyPd = resultSet.getString(1);
				if (dutyPd != null && dutyPd.equals("T"))
					dutyPaid = true;
			}
			resultSet.close();
		}
		catch(SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
		}
		
		if (addDutyToOrder && !dutyPaid)
		{
			caseDuty = productCaseDuty;
		}
		else
		{
			caseDuty = 0.00f;
		}		
	
		// The one mismatch that is allowed but warned about is an under-bond customer, with no
		// duty added, taking duty-paid stock. The element stays 0 and the warning does not stop
		// the selection.
		if (!addDutyToOrder && dutyPaid)
			JOptionPane.showMessageDialog(parentFrame, "The customer is under-bond and the selected rotation is duty paid", "Warning", JOptionPane.WARNING_MESSAGE);		
		
		return caseDuty;
	}

	/**
	 * Checks each selected product against the customer's stocked-products list. When some are
	 * missing, it opens a non-modal dialog listing them. Each product vector holds the stock item
	 * ID at 0 and the product ID at 1, then code, name, rotation and best before. Only the product
	 * ID is used for the lookup; the whole vector is passed on.
	 */
	private void checkCustomerStockedProducts(Vector products) throws Exception
	{
		Vector missingProducts = new Vector();
		
		for (int i = 0; i < products.size(); i++)
		{
			Vector product = (Vector) products.elementAt(i);
			
			Long stockItemID = (Long) product.elementAt(0);
			Long productID = (Long) product.elementAt(1);
			String productCode = (String) product.elementAt(2);
			String productName = (String) product.elementAt(3);
			String rotationNumber = (String) product.elementAt(4);
			String bestBeforeDate = (String) product.elementAt(5);
			
			boolean exists = false;
			
			String query = " select ID" +
						   " from   tblCustomerProductStocked" +
						   " where  CustomerID = " + customerID +
						   " and    ProductID = " + productID;
			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

				if (resultSet.next())
					exists = true;
				resultSet.close();
			}
			catch(SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
			}
			
			// A product counts as stocked if any row exists for this customer and product.
			if (!exists)
			{
				missingProducts.addElement(product);				
			}
		}	
		
		if (!missingProducts.isEmpty())
		{
			// final so the window and button listeners below can reach it.
			final MissingCustomerProductsStocked missingCustomerProductsStocked = new MissingCustomerProductsStocked(this, parentFrame);
			
			final EscapeDialog dialog = new EscapeDialog(parentFrame, "Missing Customer Product Stocked", false);
			dialog.addWindowListener(new WindowAdapter()
			{
				// The panel is filled with this customer and the missing products only once the
				// dialog is on screen.
				public void windowOpened(WindowEvent e)
				{					
					missingCustomerProductsStocked.init();
					missingCustomerProductsStocked.find(customerID, missingProducts);
				}
				
				public void windowClosing(WindowEvent e) {}	
				public void windowClosed(WindowEvent e) {}
			});
			
			JButton okay = new JButton("Ok");
			okay.setPreferredSize(new Dimension(75, 25));
			okay.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					try
					{
						// Ok saves the listed products through the panel and closes the dialog
						// only if that save succeeds. A failure is shown over the dialog and
						// leaves it open.
						missingCustomerProductsStocked.save();
						dialog.dispose();
					}
					catch(Exception ex)
					{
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
			
			// Singular or plural wording: one missing product gives "The following product is not
			// currently listed...", two or more give the plural form.
			String missingText = "The following product";
			if (missingProducts.size() > 1)
				missingText += "s are not currently listed as stocked products for the customer";
			else
				missingText += " is not currently listed as a stocked product for the customer";
			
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
			
			// Centre the dialog over the parent frame
			Point point = parentFrame.getLocation();
			// Centres the dialog on the frame; each offset is half the frame size minus half the
			// dialog size. Example: a frame at (100, 50) sized 1000 by 800 and a dialog sized 400
			// by 200 give offsets of 300 and 300, so the dialog sits at (400, 350).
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
	}

	/**
	 * Appends one row for a single chosen stock item, prices it and fills it with 0 cases and 0
	 * bottles, then runs the stocked-products check. Key column 0, the item ID, stays null, so the
	 * next save inserts the row.
	 */
	public void selectProduct(Long stockItemID, Long productID, String productCode, String productName, String rotationNumber, String bestBeforeDate) throws Exception
	{
		// The new row goes at the end: the row count, or 0 for an empty table.
		int rowId = 0;
		if (salesOrderItemModel.getRowCount() > 0)
			rowId = salesOrderItemModel.getRowCount();
		
		salesOrderItemModel.addRow(rowId);
		// addRow fired a full table refresh, so column setup is redone before the new row is
		// selected.
		setColumnSizes();
		setColumnCells();
		
		salesOrderItemTable.addRowSelectionInterval(rowId,rowId);
		scrollRowToVisible(rowId);
		
		// Get the product prices
		float caseCost = 0;
		float casePrice = 0;
		float prodCaseDuty = 0;
		
		// Each failed price lookup is ignored and leaves its value at 0, so a row can still be
		// added when a price list is missing.
		try
		{
			caseCost = getCaseCost(productID.longValue());
		}
		catch (Exception e) {}
		
		try
		{
			casePrice = getCasePrice(productID.longValue());	
		}
		catch (Exception e) {}
		
		try
		{
			prodCaseDuty = getProductCaseDuty(productID.longValue());
		}
		catch (Exception e) {}
		
		try
		{
			amountFormat.setCurrencySymbol(getCurrencySymbol());
		}
		catch (Exception e) {}
		
		LightAmountField unitCost = new LightAmountField();
		unitCost.setAmountFormat(amountFormat);
		// With duty added, the product duty is folded into both unit cost and unit price. Example:
		// case cost 10.00, case price 15.00 and product duty 2.50 give 12.50 and 17.50; without
		// duty they stay 10.00 and 15.00.
		if (addDutyToOrder)
			unitCost.setAmount(caseCost + prodCaseDuty);
		else
			unitCost.setAmount(caseCost);
		
		LightAmountField unitPrice = new LightAmountField();
		unitPrice.setAmountFormat(amountFormat);
		if (addDutyToOrder)
			unitPrice.setAmount(casePrice + prodCaseDuty);
		else
			unitPrice.setAmount(casePrice);
		
		LightAmountField productCaseDuty = new LightAmountField();
		productCaseDuty.setAmountFormat(amountFormat);
		productCaseDuty.setAmount(prodCaseDuty);
		
		LightAmountField caseDuty = new LightAmountField();
		caseDuty.setAmountFormat(amountFormat);
		// getCaseDuty may show its under-bond warning here, before the row is filled.
		caseDuty.setAmount(getCaseDuty(stockItemID.longValue(), productID.longValue(), (float) productCaseDuty.getAmount()));
		
		LightNumberField casesOrdered = new LightNumberField();
		LightNumberField bottlesOrdered = new LightNumberField();
		casesOrdered.setNumber(0);
		bottlesOrdered.setNumber(0);
		
		// Key columns: 0 item ID, 1 product ID, 2 stock item ID, 3 bottles re-landed, 4 re-landed
		// duty, 5 unit cost, 6 unit price, 7 total cost, 8 total price, 9 net bottles ordered.
		// Keys are set first because setValueAt reads keys 1, 2, 5 and 6 when it recalculates.
		salesOrderItemModel.setKeyValueAt(productID, rowId, 1);
		salesOrderItemModel.setKeyValueAt(stockItemID, rowId, 2);
		salesOrderItemModel.setKeyValueAt(unitCost.getText(), rowId, 5);
		salesOrderItemModel.setKeyValueAt(unitPrice.getText(), rowId, 6);
		
		// Each call goes through the model's setValueAt, so the row is marked modified and columns
		// 4, 5, 6 and 8 trigger a recalculation. The column 8 call comes last, so the final totals
		// use every price.
		salesOrderItemModel.setValueAt(productCode, rowId, 0);
		salesOrderItemModel.setValueAt(productName, rowId, 1);
		salesOrderItemModel.setValueAt(rotationNumber, rowId, 2);
		salesOrderItemModel.setValueAt(bestBeforeDate, rowId, 3);
		salesOrderItemModel.setValueAt(casesOrdered.getText(), rowId, 4);
		salesOrderItemModel.setValueAt(bottlesOrdered.getText(), rowId, 5);
		salesOrderItemModel.setValueAt(unitPrice.getText(), rowId, 6);
		salesOrderItemModel.setValueAt(productCaseDuty.getText(), rowId, 7);
		salesOrderItemModel.setValueAt(caseDuty.getText(), rowId, 8);
		
		// Wraps the one product in a list so the same check serves single and multiple selections.
		Vector product = new Vector();
		product.addElement(stockItemID);
		product.addElement(productID);
		product.addElement(productCode);
		product.addElement(productName);
		product.addElement(rotationNumber);
		product.addElement(bestBeforeDate);
		
		Vector products = new Vector();
		products.addElement(product);
		
		checkCustomerStockedProducts(products);
	}

	/**
	 * Fills rows for several chosen stock items. Each vector carries the same six values as in
	 * checkCustomerStockedProducts, plus an Integer back-order item ID at index 6. An ID of 0
	 * appends a new empty row. Any other value fills the table's currently selected row, keeping
	 * its ordered quantities and checking that the stock item can cover them.
	 */
	public void selectProducts(Vector products) throws Exception
	{
		try
		{
			amountFormat.setCurrencySymbol(getCurrencySymbol());
		}
		catch (Exception e) {}

		// One set of formatting fields serves every product; each pass sets all their values again
		// before use.
		LightAmountField unitCost = new LightAmountField();
		unitCost.setAmountFormat(amountFormat);
		LightAmountField unitPrice = new LightAmountField();
		unitPrice.setAmountFormat(amountFormat);
		LightAmountField productCaseDuty = new LightAmountField();
		productCaseDuty.setAmountFormat(amountFormat);
		LightAmountField caseDuty = new LightAmountField();
		caseDuty.setAmountFormat(amountFormat);
		LightNumberField casesOrdered = new LightNumberField();
		LightNumberField bottlesOrdered = new LightNumberField();
		
		for (int i = 0; i < products.size(); i++)
		{			
			Vector product = (Vector) products.elementAt(i);			
			
			Long stockItemID = (Long) product.elementAt(0);
			Long productID = (Long) product.elementAt(1);
			String productCode = (String) product.elementAt(2);
			String productName = (String) product.elementAt(3);
			String rotationNumber = (String) product.elementAt(4);
			String bestBeforeDate = (String) product.elementAt(5);
			Integer backOrderItemID = (Integer) product.elementAt(6);
			
			int rowId = 0;
			// New row: quantities start at 0 and the row is appended, with column setup redone
			// after addRow's full refresh.
			if (backOrderItemID.intValue() == 0)
			{
				casesOrdered.setNumber(0);
				bottlesOrdered.setNumber(0);
				
				if (salesOrderItemModel.getRowCount() > 0)
					rowId = salesOrderItemModel.getRowCount();
				
				salesOrderItemModel.addRow(rowId);
				setColumnSizes();
				setColumnCells();
				
				salesOrderItemTable.addRowSelectionInterval(rowId,rowId);
				scrollRowToVisible(rowId);
			}
			else
			{
				// Back-order item: the row selected when assignStock opened the chooser is the one
				// filled, so it must still be selected.
				rowId = salesOrderItemTable.getSelectedRow();
				
				try
				{
					// A parse failure leaves the field as it was.
					casesOrdered.setNumber((String) salesOrderItemModel.getValueAt(rowId, 4));
				}
				catch (Exception e) {}
				
				try
				{
					bottlesOrdered.setNumber((String) salesOrderItemModel.getValueAt(rowId, 5));
				}
				catch (Exception e) {}
				
				// The availability check runs only when a real stock item was chosen.
				if (stockItemID.longValue() != 0)
				{
					int bottlesPerCase = 0;
					int totalBottlesOrdered = 0;
					int totalBottlesAvailable = 0;
					
					String query = " select BottlesPerCase" +
								   " from   tblProduct" +
								   " where  ID = " + productID;
					
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
					if (resultSet.next())
						bottlesPerCase = resultSet.getInt(1);
					resultSet.close();
					
					// Bottles needed = cases x bottles per case + loose bottles. Example: 2 cases
					// and 3 bottles at 6 per case need 15 bottles, so a stock item holding 12
					// bottles makes it throw before the row changes.
					totalBottlesOrdered = (casesOrdered.getNumber() * bottlesPerCase) + bottlesOrdered.getNumber();
					
					query = " select TotalBottles" +
							" from   tblStockItem" +
							" where  ID = " + stockItemID;
					
					resultSet = DatabaseManager.executeQuery("db_statement", query);
					if (resultSet.next())
						totalBottlesAvailable = resultSet.getInt(1);
					resultSet.close();
					
					// The exception stops the loop; rows already filled by earlier passes stay in
					// the table.
					if (totalBottlesOrdered > totalBottlesAvailable)
						throw new Exception("There is not enough stock available on the stock item");
				}
			}			
			
			// Get the product prices
			float caseCost = 0;
			float casePrice = 0;
			float prodCaseDuty = 0;
			
			try
			{
				caseCost = getCaseCost(productID.longValue());
			}
			catch (Exception e) {}
			
			try
			{
				casePrice = getCasePrice(productID.longValue());
			}
			catch (Exception e) {}
			
			try
			{
				prodCaseDuty = getProductCaseDuty(productID.longValue());
			}
			catch (Exception e) {}
			
			if (addDutyToOrder)
				unitCost.setAmount(caseCost + prodCaseDuty);
			else
				unitCost.setAmount(caseCost);
			
			if (addDutyToOrder)
				unitPrice.setAmount(casePrice + prodCaseDuty);
			else
				unitPrice.setAmount(casePrice);
			
			productCaseDuty.setAmount(prodCaseDuty);
			
			// The duty element depends on the chosen stock item, so it is worked out again on each
			// pass.
			caseDuty.setAmount(getCaseDuty(stockItemID.longValue(), productID.longValue(), (float) productCaseDuty.getAmount()));
			
			// Keys are set before values, as in selectProduct, so recalculation sees the product,
			// stock item and prices.
			salesOrderItemModel.setKeyValueAt(productID, rowId, 1);
			salesOrderItemModel.setKeyValueAt(stockItemID, rowId, 2);
			salesOrderItemModel.setKeyValueAt(unitCost.getText(), rowId, 5);
			salesOrderItemModel.setKeyValueAt(unitPrice.getText(), rowId, 6);
			
			salesOrderItemModel.setValueAt(productCode, rowId, 0);
			salesOrderItemModel.setValueAt(productName, rowId, 1);
			salesOrderItemModel.setValueAt(rotationNumber, rowId, 2);
			salesOrderItemModel.setValueAt(bestBeforeDate, rowId, 3);
			salesOrderItemModel.setValueAt(casesOrdered.getText(), rowId, 4);
			salesOrderItemModel.setValueAt(bottlesOrdered.getText(), rowId, 5);
			salesOrderItemModel.setValueAt(unitPrice.getText(), rowId, 6);
			salesOrderItemModel.setValueAt(productCaseDuty.getText(), rowId, 7);
			salesOrderItemModel.setValueAt(caseDuty.getText(), rowId, 8);
		}
				
		// The check covers every product passed in, including ones that filled existing back-order
		// rows.
		checkCustomerStockedProducts(products);
	}

	/**
	 * Sets the customer and the duty rule for later pricing and turns on the currency symbol in
	 * the shared amount format. Rows already in the table are not repriced.
	 */
	public void setCustomer(long customerID, boolean addDutyToOrder)
	{
		this.customerID = customerID;
		this.addDutyToOrder = addDutyToOrder;
		
		try
		{
			amountFormat.setCurrencySymbol(getCurrencySymbol());
			amountFormat.setShowCurrencySymbol(true);
		}
		catch (Exception e) {}
	}

	/**
	 * Sets the warehouse used by later allocation, distribution, pallet and re-land lookups.
	 */
	public void setWarehouse(long warehouseID)
	{
		this.warehouseID = warehouseID;
	}	

	/**
	 * Saves the rows against the given order ID, which also becomes the panel's current order.
	 */
	public void save(long salesOrderID) throws Exception
	{
		this.salesOrderID = salesOrderID;
		save();
	}

	/**
	 * Writes the modified rows and adjusts stock levels. A cell still being edited is stopped
	 * first so its typed value reaches the model; column setup is redone afterwards.
	 */
	private void save() throws Exception
	{
		if (salesOrderItemTable.isEditing())
			((DefaultCellEditor) salesOrderItemTable.getCellEditor()).stopCellEditing();
		
		try
		{		
			// true asks the model to move stock for each inserted or changed row.
			salesOrderItemModel.save(true);
		}
		catch (Exception e)
		{
			throw e;
		}

		setColumnSizes();
		setColumnCells();
	}

	/**
	 * Records stock movements for the invoice against every row on the current page.
	 */
	public void updateProductTransactions(String invoiceNumber, LightDateField invoiceDate) throws Exception
	{
		salesOrderItemModel.updateProductTransactions(invoiceNumber, invoiceDate);
	}

	/**
	 * Deletes the selected rows after a YES answer. Rows are removed from the last selected to the
	 * first, so removing one never shifts the index of a row still waiting. Example: with rows 1
	 * and 3 selected, row 3 goes first, then row 1. The work is committed once at the end; if the
	 * commit fails, it is rolled back and the error shown.
	 */
	public void delete() throws Exception
	{
		if (salesOrderItemTable.isEditing())
			((DefaultCellEditor) salesOrderItemTable.getCellEditor()).stopCellEditing();
		
		int option = JOptionPane.showConfirmDialog(parentFrame, "Delete the selected record(s)", "Delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (option != JOptionPane.YES_OPTION)
			return;
		
		int rowId = 0;
		if (salesOrderItemTable.getSelectedRowCount() > 0)
		{
			rowId = salesOrderItemTable.getSelectedRow();
			// The indexes are captured before the loop because the selection is cleared and reset
			// inside it.
			int[] selectRows = salesOrderItemTable.getSelectedRows();
			
			for (int i = salesOrderItemTable.getSelectedRowCount() - 1; i >= 0; i--)
			{
				rowId = selectRows[i];				
				
				try
				{
					salesOrderItemModel.deleteRow(rowId);
				}
				catch (Exception e)
				{
					throw e;
				}
				
				// After each removal the row above, or row 0, is selected, so the table keeps a
				// selection while rows remain.
				if (salesOrderItemModel.getRowCount() > 0)
				{
					salesOrderItemTable.clearSelection();
					if (rowId == 0)
						salesOrderItemTable.addRowSelectionInterval(0, 0);
					else
						salesOrderItemTable.addRowSelectionInterval(rowId - 1,rowId - 1);
				}
			}
	
			// deleteRow ran the deletes and the stock and allocation updates; this commit makes
			// them all permanent together.
			try
			{
				DatabaseManager.commit("db");
			}
			catch (Exception ce)
			{
				try
				{
					DatabaseManager.rollback("db");
				} catch (Exception e) {}
				JOptionPane.showMessageDialog(parentFrame, "Could not commit the transaction\n" + ce.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}	
		}
		else
		{
			// Reached when YES was chosen but no rows are selected.
			throw new Exception("No Row Selected");
		}
	}

	/**
	 * True while any row is listed as modified since the last load, clear or successful save.
	 */
	public boolean modified()
	{
		return salesOrderItemModel.modified();		
	}

	/**
	 * Owner's sales order number. Here an InvocationTargetException is passed on as it is, not
	 * unwrapped.
	 */
	private String getSalesOrderNumber() throws Exception
	{
		String salesOrderNumber = null;
		
		try
		{
			Class[] parameterTypes = null;
			Object[] arguments = null;
			
			Method getSalesOrderNumberMethod = parent.getClass().getMethod("getSalesOrderNumber", parameterTypes);
			salesOrderNumber = (String) getSalesOrderNumberMethod.invoke(parent, arguments);	
		}
		catch (NoSuchMethodException e) { throw e; }
		catch (IllegalAccessException e) { throw e; }
		catch (InvocationTargetException e) { throw e; }
		
		return salesOrderNumber;
	}

    /**
     * Owner's order placed date as text. The price, allocation and stock code treat null or empty
     * as "use today".
     */
    private String getOrderPlacedDate() throws Exception{
        String orderPlacedDate = "";

        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;

            Method getOrderPlacedDateMethod = parent.getClass().getMethod("getOrderPlacedDate", parameterTypes);
            orderPlacedDate = (String)getOrderPlacedDateMethod.invoke(parent, arguments);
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

        return orderPlacedDate;
    }

    /**
     * Owner's customer postcode. calculateTotalAmounts uses its first character to pick
     * distribution tariffs; a null or empty value means no distribution charge lookup.
     */
    private String getCustomerPostcode() throws Exception{
        String customerPostcode = null;

        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;

            Method getCustomerPostcodeMethod = parent.getClass().getMethod("getCustomerPostcode", parameterTypes);
            customerPostcode = (String)getCustomerPostcodeMethod.invoke(parent, arguments);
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

        return customerPostcode;
    }

    /**
     * Owner's customer reference as text.
     */
    private String getCustomerReference() throws Exception{
        String customerReference = null;

        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;

            Method getCustomerReferenceMethod = parent.getClass().getMethod("getCustomerReference", parameterTypes);
            customerReference = (String)getCustomerReferenceMethod.invoke(parent, arguments);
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

        return customerReference;
    }

    /**
     * Sends the order's total price to the owner. getMethod matches exact parameter types, so the
     * owner must declare setTotalPrice(Double) with a boxed Double. Every failure is printed and
     * swallowed, so a missing setter never stops a recalculation.
     */
    private void setTotalPrice(double amount) {
        try {
            Class[] parameterTypes = { Double.class };
            Object[] arguments = { new Double(amount) };

            Method setTotalPriceMethod = parent.getClass().getMethod("setTotalPrice", parameterTypes);
            setTotalPriceMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        catch(InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as setTotalPrice, for the total product duty.
     */
    private void setTotalProductDuty(double amount) {
        try {
            Class[] parameterTypes = { Double.class };
            Object[] arguments = { new Double(amount) };

            Method setTotalProductDutyMethod = parent.getClass().getMethod("setTotalProductDuty", parameterTypes);
            setTotalProductDutyMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        catch(InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern, for the total duty element.
     */
    private void setTotalDuty(double amount) {
        try {
            Class[] parameterTypes = { Double.class };
            Object[] arguments = { new Double(amount) };

            Method setTotalDutyMethod = parent.getClass().getMethod("setTotalDuty", parameterTypes);
            setTotalDutyMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        catch(InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern, for the total net of duty.
     */
    private void setTotalNetOfDuty(double amount) {
        try {
            Class[] parameterTypes = { Double.class };
            Object[] arguments = { new Double(amount) };

            Method setTotalNetOfDutyMethod = parent.getClass().getMethod("setTotalNetOfDuty", parameterTypes);
            setTotalNetOfDutyMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        catch(InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the distribution charge and the pallet service charge together, so the owner needs
     * setDistributionCharge(Double, Double).
     */
    private void setDistributionCharge(double warehouseDistributionCharge, double palletServiceCharge) {
        try {
            Class[] parameterTypes = { Double.class, Double.class };
            Object[] arguments = { new Double(warehouseDistributionCharge), new Double(palletServiceCharge) };

            Method setDistributionChargeMethod = parent.getClass().getMethod("setDistributionCharge", parameterTypes);
            setDistributionChargeMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        catch(InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * The owner needs setTotalNumberOfCases(Float); failures are only printed.
     */
    private void setTotalNumberOfCases(float totalNumberOfCases) {
        try {
            Class[] parameterTypes = { Float.class };
            Object[] arguments = { new Float(totalNumberOfCases) };

            Method setTotalNumberOfCasesMethod = parent.getClass().getMethod("setTotalNumberOfCases", parameterTypes);
            setTotalNumberOfCasesMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        catch(InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * The owner needs setTotalOrderWeight(Float); failures are only printed.
     */
    private void setTotalOrderWeight(float totalOrderWeight) {
        try {
            Class[] parameterTypes = { Float.class };
            Object[] arguments = { new Float(totalOrderWeight) };

            Method setTotalOrderWeightMethod = parent.getClass().getMethod("setTotalOrderWeight", parameterTypes);
            setTotalOrderWeightMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        catch(InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the owner's save. Lookup and access failures are only printed. An exception thrown by
     * the owner's save is passed on still wrapped, which makes the re-land roll back.
     */
    private void saveSalesOrder() throws Exception{
        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;

            Method saveMethod = parent.getClass().getMethod("save", parameterTypes);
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
     * Average weekly sales of a product over the last 13 weeks, in cases. It sums the cases and
     * bottles ordered on all sales orders placed in that window and turns the bottles into
     * fractional cases. Example: 26 cases and 12 bottles at 6 per case make 28 cases, and 28 / 13
     * is about 2.15 a week. With no sales the sums are null and read as 0, so the average is 0.
     */
    private static float getAvgCasesSoldPerWeek(long productID, int bottlesPerCase) throws Exception {
        float avgCasesSoldPerWeek = 0;
        int numWeeks = 13;

        LightDateField fromDate = new LightDateField();
        LightDateField toDate = new LightDateField();

        fromDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        toDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

        Calendar cal = Params.getCurrentDate();
        // The window runs from 13 weeks before today up to today, with both ends included by
        // between.
        cal.add(Calendar.WEEK_OF_YEAR, numWeeks * -1);
        fromDate.setDate(cal);
        toDate.setDate(Params.getCurrentDate());

        String query =" select SUM(tblSalesOrderItem.CasesOrdered),"+
        				"\t SUM(tblSalesOrderItem.BottlesOrdered)"  +
        				" from   tblSalesOrderItem left join tblSalesOrder on"+ 
        				"     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID"+	
        				" where  tblSalesOrderItem.ProductID = " + productID +
        				" and    tblSalesOrder.OrderPlacedDate between " +  fromDate.getDBQueryDate() +
        				"\t\t\t\t       and " + toDate.getDBQueryDate();
        try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if(resultSet.next()) {
                int wholeCasesOrdered = resultSet.getInt(1);
                int bottlesOrdered = resultSet.getInt(2);

                float casesOrdered = (float)wholeCasesOrdered + (float)bottlesOrdered/(float)bottlesPerCase;

                avgCasesSoldPerWeek = casesOrdered/(float)numWeeks;
            }

            resultSet.close();
        }
        catch(SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        catch(Exception e) {
            throw e;
        }

        return avgCasesSoldPerWeek;
    }

    /**
     * Opens a non-modal dialog with the re-land history of the selected item. selectedRow must
     * point to a saved row: an unsaved row has a null item ID in key 0, and unboxing it throws.
     */
    public void reLandHistory() {
        int salesOrderItemID;

        salesOrderItemID = ((Integer)salesOrderItemModel.getKeyValueAt(selectedRow, 0)).intValue();

        final EscapeDialog dialog = new EscapeDialog(parentFrame, "Re-Land History", false);

        // The history is looked up only once the dialog is showing.
        dialog.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                reLandHistory.find(salesOrderID, salesOrderItemID);
            }

            public void windowClosing(WindowEvent e) {
            }

            public void windowClosed(WindowEvent e) {
            }
        });

        JButton okay = new JButton("Ok");
        okay.setPreferredSize(new Dimension(75, 25));
        okay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                dialog.dispose();
            }
        });

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttonPanel.add(okay);

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BorderLayout(5, 5));
        controlPanel.add(buttonPanel, BorderLayout.NORTH);
        controlPanel.setBorder(new EmptyBorder(5,5,5,5));

        // Adding the shared history panel here moves it out of any dialog it was in before, since
        // a Swing component has only one parent.
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout(0,0));
        panel.add(reLandHistory, BorderLayout.CENTER);
        panel.add(controlPanel, BorderLayout.EAST);
        panel.setBorder(new EmptyBorder(10,10,10,10));

        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        dialog.pack();

        Point point = parentFrame.getLocation();
        int frameHeight = parentFrame.getHeight();
        int frameWidth = parentFrame.getWidth();
        int dialogHeight = dialog.getHeight();
        int dialogWidth = dialog.getWidth();
        int translateX = frameWidth/2 - dialogWidth/2;
        int translateY = frameHeight/2 - dialogHeight/2;
        point.translate(translateX, translateY);

        dialog.setLocation(point);
        dialog.setVisible(true);
    }

    /**
     * Counts rows on the current page only, up to 500, unsaved ones included.
     */
    public int getNumberOfItems() {
        return salesOrderItemModel.getRowCount();
    }

    /**
     * Takes the given cases and bottles off a stock item and its stock row, or gives them back
     * when the values are negative. It first normalises the quantities against bottles per case
     * and the item's loose bottles, then updates both tables and writes an audit row with old and
     * new levels. It stamps a finished date when the item runs out, and for a stock row whose
     * warehouse ID is 1 it runs the stock level warning. It is static, so deleteRow and save can
     * call it without a panel.
     */
    public static void updateStock(JFrame parentFrame, long stockItemID, long productID, long salesOrderID, long salesOrderItemID, int wholeCases, int looseBottles, String description) throws Exception {
        int totalBottles;
        int stockItemCases;
        int stockItemLooseBottles;
        int stockItemTotalBottles;
        int stockCases;
        int stockLooseBottles;
        int stockTotalBottles;
        int stockItemCasesNew;
        int stockItemLooseBottlesNew;
        int stockItemTotalBottlesNew;
        int stockCasesNew;
        int stockLooseBottlesNew;
        int stockTotalBottlesNew;
        int stockWarehouseID;
        String rotationNumber;
        ResultSet resultSet;
        long stockAuditTrailID;
        int bottlesPerCase = 0;
        int leadTimeInWeeks = 0;
        int cases;
        String productName = "";

        try {
            totalBottles = 0;

            // The supplier join supplies the lead time used by the stock level warning; a product
            // with no supplier gives 0.
            String query = " select tblProduct.ProductName," + "        tblProduct.BottlesPerCase," + "        tblSupplier.LeadTimeInWeeks" + " from   tblProduct left join tblSupplier on" + "     tblSupplier.ID = tblProduct.SupplierID" + " where  tblProduct.ID = " + productID;

            resultSet = DatabaseManager.executeQuery("db_statement3", query);

            if (resultSet.next()) {
                productName = resultSet.getString(1);
                bottlesPerCase = resultSet.getInt(2);
                leadTimeInWeeks = resultSet.getInt(3);
                if(productName != null)
                	productName = productName.trim();
            }

            resultSet.close();

            // Loose bottles amounting to a whole case or more become cases. Example: 14 loose
            // bottles at 6 per case add 2 cases and leave 2 bottles, while -8 gives -1 case and -2
            // bottles, because integer division truncates toward zero. The product must have
            // bottles per case above 0, or the division throws.
            if (Math.abs(looseBottles) >= bottlesPerCase) {
                cases = (int) Math.floor(looseBottles / bottlesPerCase);
                wholeCases += cases;
                looseBottles -= cases * bottlesPerCase;
            }

            rotationNumber = "";
            stockItemCases = 0;
            stockItemLooseBottles = 0;
            stockItemTotalBottles = 0;
            stockCases = 0;
            stockLooseBottles = 0;
            stockTotalBottles = 0;
            stockWarehouseID = 0;

            query = " select tblStockItem.RotationNumber," + "\t     tblStockItem.WholeCases," + "\t     tblStockItem.LooseBottles," + "\t     tblStockItem.TotalBottles," + "\t     tblStock.WholeCases," + "\t     tblStock.LooseBottles," + "\t     tblStock.TotalBottles," + "        tblStock.WarehouseID" + " from   tblStockItem," + "\t     tblStock" + " where  tblStock.ID = tblStockItem.StockID" + " and    tblStockItem.ID = " + stockItemID;

            resultSet = DatabaseManager.executeQuery("db_statement3", query);

            if (resultSet.next()) {
                rotationNumber = resultSet.getString(1);
                stockItemCases = resultSet.getInt(2);
                stockItemLooseBottles = resultSet.getInt(3);
                stockItemTotalBottles = resultSet.getInt(4);
                stockCases = resultSet.getInt(5);
                stockLooseBottles = resultSet.getInt(6);
                stockTotalBottles = resultSet.getInt(7);
                stockWarehouseID = resultSet.getInt(8);
            }

            resultSet.close();

            //If the stock item has too few loose bottles, take them from one more case instead
            if (looseBottles > 0) {
                // Trace: the item holds 2 loose bottles and 4 are wanted, at 6 per case. One more
                // case is taken and looseBottles becomes (6 - 4) x -1 = -2, so the update adds 2
                // bottles back to loose stock. The loop then ends because 2 is not below -2.
                while (stockItemLooseBottles < looseBottles) {
                    //Add one more case
                    wholeCases++;
                    looseBottles = (bottlesPerCase - looseBottles) * -1;
                }
            }

            // Cases beyond what the item holds are taken as bottles instead. Example: the item
            // holds 3 cases and 5 are wanted at 6 per case, so looseBottles grows by 12 and
            // wholeCases drops to 3.
            if (wholeCases > stockItemCases) {
                looseBottles += (wholeCases - stockItemCases) * bottlesPerCase;
                wholeCases -= (wholeCases - stockItemCases);
            }

            // Example: 3 cases and 2 loose bottles at 6 per case take 20 bottles off the totals.
            totalBottles = wholeCases * bottlesPerCase + looseBottles;

            // Subtracting negative values adds stock back, which is how deletes and reductions
            // return it.
            String saveStatement = " update tblStockItem set" + "    WholeCases = WholeCases - " + wholeCases + "," + "\t     LooseBottles = LooseBottles - " + looseBottles + "," + "\t     TotalBottles = TotalBottles - " + totalBottles + " where  ID = " + stockItemID;

            DatabaseManager.executeUpdate("db_statement", saveStatement);

            // The stock row is found through the item, so both levels change by the same amounts.
            saveStatement = " update tblStock set" + "    WholeCases = WholeCases - " + wholeCases + "," + "\t     LooseBottles = LooseBottles - " + looseBottles + "," + "\t     TotalBottles = TotalBottles - " + totalBottles + " where  ID = (" + "   select StockID" + "   from   tblStockItem" + "   where  ID = " + stockItemID + ")";

            DatabaseManager.executeUpdate("db_statement", saveStatement);

            stockItemCasesNew = 0;
            stockItemLooseBottlesNew = 0;
            stockItemTotalBottlesNew = 0;
            stockCasesNew = 0;
            stockLooseBottlesNew = 0;
            stockTotalBottlesNew = 0;

            // New levels are read back after the updates so the audit row records both states.
            query = " select tblStockItem.WholeCases," + "\t     tblStockItem.LooseBottles," + "\t     tblStockItem.TotalBottles," + "\t     tblStock.WholeCases," + "\t     tblStock.LooseBottles," + "\t     tblStock.TotalBottles" + " from   tblStockItem," + "\t     tblStock" + " where  tblStock.ID = tblStockItem.StockID" + " and    tblStockItem.ID = " + stockItemID;

            resultSet = DatabaseManager.executeQuery("db_statement3", query);

            if (resultSet.next()) {
                stockItemCasesNew = resultSet.getInt(1);
                stockItemLooseBottlesNew = resultSet.getInt(2);
                stockItemTotalBottlesNew = resultSet.getInt(3);
                stockCasesNew = resultSet.getInt(4);
                stockLooseBottlesNew = resultSet.getInt(5);
                stockTotalBottlesNew = resultSet.getInt(6);
            }

            resultSet.close();

            stockAuditTrailID = IDGenerator.getID("tblStockAuditTrail", "ID");

            LightDateTimeField entryDateTime = new LightDateTimeField();
            entryDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
            entryDateTime.setDateTime(Params.getCurrentTime());

            // The description is quoted with its quotes escaped. A null description is
            // concatenated as the word null, so the column gets SQL NULL.
            if(description != null) {
                description = "'" + StringManager.SQLStringFormat(description) + "'";	
            }

            saveStatement = 
            	" insert into tblStockAuditTrail" + "\t(ID," + "\t EntryDateTime," + "\t Description," + "\t StockItemID," + "\t SalesOrderID," + "\t SalesOrderItemID," + "\t StockItemCasesOld," + "\t StockItemLooseBottlesOld," + "\t StockItemTotalBottlesOld," + "\t StockCasesOld," + "\t StockLooseBottlesOld," + "\t StockTotalBottlesOld," + "\t StockItemCasesNew," + "\t StockItemLooseBottlesNew," + "\t StockItemTotalBottlesNew," + "\t StockCasesNew," + "\t StockLooseBottlesNew," + "\t StockTotalBottlesNew) values (" + stockAuditTrailID + "," + entryDateTime.getDBDateTime() + "," + description + "," + stockItemID + "," + salesOrderID + "," + salesOrderItemID + "," + stockItemCases + "," + stockItemLooseBottles + "," + stockItemTotalBottles + "," + stockCases + "," + stockLooseBottles + "," + stockTotalBottles + "," + stockItemCasesNew + "," + stockItemLooseBottlesNew + "," + stockItemTotalBottlesNew + "," + stockCasesNew + "," + stockLooseBottlesNew + "," + stockTotalBottlesNew + ")";

            DatabaseManager.executeUpdate("db_statement", saveStatement);

            // An item with no bottles left is marked finished today.
            if (stockItemTotalBottlesNew == 0) {
                //Set the finished date for the stockItem
                LightDateField finishedDate = new LightDateField();
                finishedDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
                finishedDate.setDate(Params.getCurrentDate());

                saveStatement = 
                	" update tblStockItem set" + "    FinishedDate = " + finishedDate.getDBDate() + " where  ID = " + stockItemID;

                DatabaseManager.executeUpdate("db_statement", saveStatement);
            }

            // Only stock rows whose warehouse ID is 1 get the stock level warning.
            if(stockWarehouseID == 1) {
                //Check the stock level and issue a warning if it is below the minimum
                checkStockLevel(stockItemID, productID, productName, bottlesPerCase, leadTimeInWeeks);
            }
        }
        catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Warns when stock on hand plus expected deliveries covers too few weeks of sales. Cases in
     * stock are the item's stock row plus the cases and bottles on purchase orders not yet landed
     * and due within the supplier's lead time. Weeks of stock = cases / (13-week average x 1.1),
     * rounded to one decimal. Example: 60 bottles at 6 per case are 10 cases, and an order of 20
     * cases and 3 bottles brings that to 30.5. An average of 5 gives 5.5 weeks, and with an 8-week
     * lead time, 5.5 <= 6 shows the warning.
     */
    private static void checkStockLevel(long stockItemID, long productID, String productName, int bottlesPerCase, int leadTimeInWeeks) throws Exception {
        float casesInStock = 0;

        String query = 
        	" select tblStock.TotalBottles from   tblStockItem," +
        	"        tblStock where  tblStock.ID = tblStockItem.StockID and" +
        	"    tblStockItem.ID = " + stockItemID;      

        ResultSet resultSet;

        try {
            resultSet = DatabaseManager.executeQuery("db_statement3", query);

            // The join on one stock item ID gives at most one row; its bottles are turned into
            // fractional cases.
            while(resultSet.next()) {
                int bottles = resultSet.getInt(1);
                float cases = (float)bottles/(float)bottlesPerCase;
                casesInStock += cases;
            }

            resultSet.close();
        }
        catch(SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // Purchase orders count if they are expected by today plus the lead time in weeks.
        Calendar cal = Params.getCurrentDate();
        cal.add(Calendar.WEEK_OF_YEAR, leadTimeInWeeks);

        LightDateField expectedDeliveryDate = new LightDateField();
        expectedDeliveryDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        expectedDeliveryDate.setDate(cal);

       query = " select tblPurchaseOrderItem.CasesOrdered," +
        		"        tblPurchaseOrderItem.BottlesOrdered from" +
        		"   tblPurchaseOrderItem," +
        		"        tblPurchaseOrder where" +
        		"  tblPurchaseOrder.ID = tblPurchaseOrderItem.PurchaseOrderID and" +
        	"    tblPurchaseOrder.LandedAtWarehouseDate is null"+
        	" and    tblPurchaseOrder.ExpectedDeliveryDate <= " + expectedDeliveryDate.getDBQueryDate() +
        	" and    tblPurchaseOrderItem.ProductID = " + productID;

        try {
            resultSet = DatabaseManager.executeQuery("db_statement3", query);

            while(resultSet.next()) {
                int cases = resultSet.getInt(1);
                int bottles = resultSet.getInt(2);

                casesInStock += cases;

                // Loose bottles on a purchase order add a fraction of a case.
                if(bottles > 0) {
                    float bottleCases = (float)bottles/(float)bottlesPerCase;
                    casesInStock += bottleCases;
                }
            }

            resultSet.close();
        }
        catch(SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        //Determine the sales weekly average over the last 13 weeks
        float avgCasesSoldPerWeek = getAvgCasesSoldPerWeek(productID, bottlesPerCase);
        // Sales are raised by 10% as a margin, so an average of 5 cases becomes 5.5.
        float adjustedAvgCasesSoldPerWeek = avgCasesSoldPerWeek + avgCasesSoldPerWeek * 0.1F;
        float numWeeksStock = (float)Params.round(casesInStock/adjustedAvgCasesSoldPerWeek, 1);

        // The threshold is two weeks below the lead time. The dialog uses the static parentFrame.
        if(numWeeksStock <= leadTimeInWeeks - 2)
            JOptionPane.showMessageDialog(parentFrame, "Product:" + productName + ": Number of weeks of stock(" + numWeeksStock + ") is below the minimum (" + (leadTimeInWeeks - 2) + ")", "Warning", JOptionPane.WARNING_MESSAGE);
    }

	/**
	 * Adds the sold quantity, as fractional cases, to CasesTaken on the customer's row of the
	 * latest product allocation dated on or before the order date. Negative arguments give cases
	 * back, and orders for the warehouse's own reserve customer are not counted. Example: 2 cases
	 * and 3 bottles at 6 per case are 15 bottles, which add 2.5 cases. No row is inserted when the
	 * customer has none for that allocation, so the update then changes nothing.
	 */
	public static void updateAllocationCasesTaken(long warehouseID, long customerID, long productID,
			String orderPlacedDate, int wholeCasesSold, int looseBottlesSold) throws Exception {

		boolean reserveAccount = false;
		int reserveCustomerID = 0;

		String query = " select ReserveAccount," + "        ReserveCustomerID" + " from   tblWarehouse"
				+ " where  ID = " + warehouseID;
		try {
			@SuppressWarnings("static-access")
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next()) {
				String reserveAccountStr = resultSet.getString(1);
				reserveCustomerID = resultSet.getInt(2);
				if (reserveAccountStr != null && reserveAccountStr.equals("T"))
					reserveAccount = true;
			}
			resultSet.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		} catch (Exception ex) {
			throw ex;
		}

		// The warehouse's reserve customer does not count against allocations
		if (reserveAccount && (reserveCustomerID == customerID))
			return;

		LightDateField effectiveDate = new LightDateField();
		effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
		try {
			// An empty or unreadable order date falls back to today.
			if (orderPlacedDate == null || orderPlacedDate.equals(""))
				effectiveDate.setDate(Params.getCurrentDate());
			else
				effectiveDate.setDate(orderPlacedDate);
		} catch (Exception ex) {
			effectiveDate.setDate(Params.getCurrentDate());
		}

		int bottlesPerCase = 0;
		query = " select BottlesPerCase" + " from   tblProduct" + " where  ID = " + productID;
		try {
			@SuppressWarnings("static-access")
			ResultSet bottlesResultSet = DatabaseManager.executeQuery("db_statement3", query);
			if (bottlesResultSet.next())
				bottlesPerCase = bottlesResultSet.getInt(1);
			bottlesResultSet.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		} catch (Exception ex) {
			throw ex;
		}
		int totalBottles = (wholeCasesSold * bottlesPerCase) + looseBottlesSold;
		// Float division keeps the part case; it needs bottles per case above 0 to give a finite
		// number.
		float totalCases = ((float) totalBottles) / bottlesPerCase;

		// The newest allocation dated on or before the effective date wins; with none,
		// allocationID stays 0.
		int allocationID = 0;
		query = " select ID" + " from   tblProductAllocation" + " where  ProductID = " + productID + " and "
				+ "    AllocationDate <= " + effectiveDate.getDBQueryDate() + " order by AllocationDate desc";
		try {
			@SuppressWarnings("static-access")
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next())
				allocationID = resultSet.getInt(1);
			resultSet.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		} catch (Exception ex) {
			throw ex;
		}

		String saveStatement = " update tblCustomerProductAllocation" + " set    CasesTaken = CasesTaken + "
				+ totalCases + " where  CustomerID = " + customerID + " and "
				+ "    ProductAllocationID = " + allocationID;

		try {
			DatabaseManager.executeUpdate("db_statement", saveStatement);
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		} catch (Exception ex) {
			throw ex;
		}

	}

	/**
	 * Lets the user choose stock for a saved back-order row that has no stock item yet. Any editor
	 * is stopped first, and nothing happens with no selection. The chooser gets the row's item and
	 * product IDs so the result fills this row.
	 */
	public void assignStock() throws Exception {
		if (salesOrderItemTable.isEditing())
			((DefaultCellEditor) salesOrderItemTable.getCellEditor()).stopCellEditing();
		if (salesOrderItemTable.getSelectedRowCount() <= 0)
			return;

		// Key 0 must hold a saved item ID; unboxing a null key throws.
		int itemID = (Integer) salesOrderItemModel.getKeyValueAt(selectedRow, 0);
		long productID = (Long) salesOrderItemModel.getKeyValueAt(selectedRow, 1);
		long stockItemID = (Long) salesOrderItemModel.getKeyValueAt(selectedRow, 2);
		String rotationNumber = (String) salesOrderItemModel.getValueAt(selectedRow, 2);

		// A row that already has stock cannot be reassigned here.
		if (stockItemID != 0L)
			throw new Exception("A stock item has already been assigned to the sales order item");
		if (this.chooseStockItem != null)
			this.chooseStockItem.close();
		this.chooseStockItem = new ChooseStockItem(this, parentFrame, this.customerID, this.warehouseID,
				3, getBackOrder(), itemID, productID);
	}

	/**
	 * Starts re-landing stock from the selected item. It reads the row's keys, duty element and
	 * best before date, then opens the re-land dialog. The duty-paid box starts ticked when the
	 * row's case duty element is above 0.
	 */
	public void reLandStock() throws Exception {
		if (salesOrderItemTable.isEditing())
			((DefaultCellEditor) salesOrderItemTable.getCellEditor()).stopCellEditing();
		if (salesOrderItemTable.getSelectedRowCount() <= 0)
			return;

		int itemID = (Integer) salesOrderItemModel.getKeyValueAt(selectedRow, 0);
		long productID = (Long) salesOrderItemModel.getKeyValueAt(selectedRow, 1);
		long stockItemID = (Long) salesOrderItemModel.getKeyValueAt(selectedRow, 2);
		String rotationNumber = (String) salesOrderItemModel.getValueAt(selectedRow, 2);

		LightAmountField caseDuty = new LightAmountField();
		caseDuty.setAmountFormat(amountFormat);
		try {
			caseDuty.getAmountFormat().setCurrencySymbol(getCurrencySymbol());
		} catch (Exception ex2) {
		}
		try {
			// Column 8 holds the formatted case duty element. If it cannot be parsed, the field
			// stays at 0 and the box starts unticked.
			caseDuty.setAmount((String) salesOrderItemModel.getValueAt(selectedRow, 8));
		} catch (Exception ex3) {
		}
		LightDateField bestBeforeDate = new LightDateField();
		bestBeforeDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
		bestBeforeDate.setDate((String) salesOrderItemModel.getValueAt(selectedRow, 3));
		
		boolean dutyPaid = false;
		if (caseDuty.getAmount() > 0)
			dutyPaid = true;
		
		try {
			reLandStock(itemID, stockItemID, productID, rotationNumber, dutyPaid, (float) caseDuty.getAmount(), bestBeforeDate );
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Builds and shows the modal re-land dialog. The listeners keep the re-landed duty amount in
	 * step with the counts and the duty-paid box. Okay validates the input, gives the allocation
	 * back and runs the 10-argument reLandStock, closing the dialog only on success.
	 */
	private void reLandStock(final int itemID, final long stockItemID, final long productID, String rotationNo, boolean dutyPd, 
			final float caseDuty, LightDateField bestBeforeDate) throws Exception {
		
		final EscapeDialog dialog = new EscapeDialog(parentFrame, "Re-Land Stock", true);

		// The old rotation is shown read-only for reference; the user types the new rotation.
		final TextField oldRotationNumber = new TextField(8);
		final TextField rotationNumber = new TextField(8);
		final DateField landedAtWarehouseDate = new DateField(8);
		final NumberField wholeCases = new NumberField(5);
		final NumberField looseBottles = new NumberField(5);
		final JCheckBox dutyPaid = new JCheckBox(" Duty paid:", false);
		final AmountField reLandedDutyAmount = new AmountField(5);
		final JButton okay = new JButton("Okay");

		oldRotationNumber.setEditable(false);
		oldRotationNumber.setBackground(Params.noEditColour);
		oldRotationNumber.setText(rotationNo);
		
		landedAtWarehouseDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

		// The duty amount field uses the shared format with the order's currency symbol.
		reLandedDutyAmount.setAmountFormat(amountFormat);
		try {
			reLandedDutyAmount.getAmountFormat().setCurrencySymbol(getCurrencySymbol());
		} catch (Exception ex2) {
		}

		dutyPaid.setSelected(dutyPd);

		// Recalculates the re-landed duty when the box changes: cases x case duty + bottles x
		// (case duty / bottles per case). Example: case duty 12.00 at 6 per case is 2.00 a bottle,
		// so 2 cases and 3 bottles give 30.00. Unticked gives 0.
		dutyPaid.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				float bottleDuty = 0f;
				String query = " select BottlesPerCase" + " from   tblProduct" + " where  ID = " + productID;
				try {
					@SuppressWarnings("static-access")
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
					if (resultSet.next()) {
						int bottlesPerCase = resultSet.getInt(1);
						bottleDuty = caseDuty / bottlesPerCase;
					}
					resultSet.close();
				} catch (SQLException ex) {
					JOptionPane.showMessageDialog(parentFrame,
							ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
							"Error", JOptionPane.ERROR_MESSAGE);
					return;
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (dutyPaid.isSelected()) {
					reLandedDutyAmount.setAmount((wholeCases.getNumber() * caseDuty) + (looseBottles.getNumber() * bottleDuty));
				} else {
					reLandedDutyAmount.setAmount(0d);
				}
			}
		});

		// Same duty recalculation when the cases field loses focus, so a typed count updates the
		// amount before Okay is pressed.
		wholeCases.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent fe) {
				float bottleDuty = 0f;
				String query = " select BottlesPerCase" + " from   tblProduct" + " where  ID = " + productID;
				try {
					@SuppressWarnings("static-access")
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
					if (resultSet.next()) {
						int bottlesPerCase = resultSet.getInt(1);
						bottleDuty = caseDuty / bottlesPerCase;
					}
					resultSet.close();
				} catch (SQLException ex) {
					JOptionPane.showMessageDialog(parentFrame,
							ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
							"Error", JOptionPane.ERROR_MESSAGE);
					return;
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (dutyPaid.isSelected()) {
					reLandedDutyAmount.setAmount((wholeCases.getNumber() * caseDuty) + (looseBottles.getNumber() * bottleDuty));
				} else {
					reLandedDutyAmount.setAmount(0d);
				}
			}
		});

		// Same recalculation when the bottles field loses focus.
		looseBottles.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent fe) {
				float bottleDuty = 0f;
				String query = " select BottlesPerCase" + " from   tblProduct" + " where  ID = " + productID;
				try {
					@SuppressWarnings("static-access")
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
					if (resultSet.next()) {
						int bottlesPerCase = resultSet.getInt(1);
						bottleDuty = caseDuty / bottlesPerCase;
					}
					resultSet.close();
				} catch (SQLException ex) {
					JOptionPane.showMessageDialog(parentFrame,
							ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
							"Error", JOptionPane.ERROR_MESSAGE);
					return;
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (dutyPaid.isSelected()) {
					reLandedDutyAmount.setAmount((wholeCases.getNumber() * caseDuty) + (looseBottles.getNumber() * bottleDuty));
				} else {
					reLandedDutyAmount.setAmount(0d);
				}
			}
		});

		okay.setMnemonic('O');

		okay.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A new rotation number is required. An existing one is allowed after the user
				// confirms; quotes in it are doubled for the lookup.
				if (rotationNumber.getText().equals("")) {
					rotationNumber.requestFocus();
					JOptionPane.showMessageDialog(parentFrame, "Please enter a new rotation number", "Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				} else {
					boolean exists = false;
					String query = " select 0" + " from   tblStockItem" + " where  RotationNumber = '"
							+ rotationNumber.getText().trim().replace("'", "''") + "'";
					try {
						@SuppressWarnings("static-access")
						ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
						if (resultSet.next()) {
							exists = true;
						}
						resultSet.close();
					} catch (SQLException ex) {
						rotationNumber.requestFocus();
						JOptionPane.showMessageDialog(parentFrame,
								ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
								"Error", JOptionPane.ERROR_MESSAGE);
						return;
					} catch (Exception ex) {
						rotationNumber.requestFocus();
						JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					if (exists) {
						rotationNumber.requestFocus();
						int option = JOptionPane.showConfirmDialog(
								parentFrame, "Rotation number " + rotationNumber.getText()
										+ " already exists, do you want to continue?",
								"Duplicate Rotation Number", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						// Only NO stops here; YES or closing the question carries on.
						if (option == JOptionPane.NO_OPTION)
							return;
					}
				}
				if (landedAtWarehouseDate.getText().equals("")) {
					landedAtWarehouseDate.requestFocus();
					JOptionPane.showMessageDialog(parentFrame, "Please enter a landed at warehouse date", "Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				// At least one of cases or bottles must be non-zero.
				if (wholeCases.getNumber() == 0 && looseBottles.getNumber() == 0) {
					wholeCases.requestFocus();
					JOptionPane.showMessageDialog(parentFrame, "Please enter a number of cases and/or bottles", "Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The ordered quantities are read from the selected row to set the limits for the
				// re-land.
				LightNumberField casesOrdered = new LightNumberField();
				LightNumberField bottlesOrdered = new LightNumberField();
				try {
					casesOrdered.setNumber((String) salesOrderItemModel.getValueAt(selectedRow, 4));
				} catch (Exception ex2) {
				}
				try {
					bottlesOrdered.setNumber((String) salesOrderItemModel.getValueAt(selectedRow, 5));
				} catch (Exception ex2) {
				}
				// If the bottles per case lookup fails, the error is shown and the bottle limit
				// stays 0.
				int bottlesPerCase = 0;
				int totalBottlesOrdered = 0;
				try {
					String query = " select BottlesPerCase" + " from   tblProduct" + " where  ID = " + productID;
					@SuppressWarnings("static-access")
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
					if (resultSet.next())
						bottlesPerCase = resultSet.getInt(1);
					resultSet.close();
					totalBottlesOrdered = (casesOrdered.getNumber() * bottlesPerCase) + bottlesOrdered.getNumber();
				} catch (SQLException ex) {
					JOptionPane.showMessageDialog(parentFrame,
							ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
							"Error", JOptionPane.ERROR_MESSAGE);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
				// Limits: cases up to the cases ordered, bottles up to all bottles ordered.
				// Example: 5 cases and 2 bottles ordered at 6 per case allow up to 5 cases and up
				// to 32 bottles.
				if (wholeCases.getNumber() > casesOrdered.getNumber()) {
					wholeCases.requestFocus();
					JOptionPane.showMessageDialog(parentFrame,
							"The number of cases cannot be greater than " + casesOrdered.getNumber(), "Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (looseBottles.getNumber() > totalBottlesOrdered) {
					looseBottles.requestFocus();
					JOptionPane.showMessageDialog(parentFrame,
							"The number of bottles cannot be greater than " + totalBottlesOrdered, "Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				// A quoted SQL literal, inserted as it is into the new stock item.
				String dutyPaidStr = "'F'";
				if (dutyPaid.isSelected())
					dutyPaidStr = "'T'";
				try {
					// The allocation is given back first, so the re-land's commit or rollback
					// covers it as well. The dialog is disposed only when both calls succeed, so a
					// failure leaves it open with its inputs intact.
					// Re-landed stock is given back to the customer's allocation
					updateAllocationCasesTaken(warehouseID, customerID, productID, getOrderPlacedDate(),
							wholeCases.getNumber() * -1, looseBottles.getNumber() * -1);
					// The rotation is passed as typed; the called method quotes and escapes it.
					reLandStock(itemID, stockItemID, productID, rotationNumber.getText(), landedAtWarehouseDate, wholeCases.getNumber(), looseBottles.getNumber(), dutyPaidStr, (float)reLandedDutyAmount.getAmount(), bestBeforeDate);
					dialog.dispose();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// Focus starts in the new rotation field.
		dialog.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				rotationNumber.requestFocus();
			}
		});

		JPanel oldRotationNumberPanel = new JPanel();
		oldRotationNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		oldRotationNumberPanel.add(oldRotationNumber);

		JPanel rotationNumberPanel = new JPanel();
		rotationNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		rotationNumberPanel.add(rotationNumber);

		JPanel landedAtWarehouseDatePanel = new JPanel();
		landedAtWarehouseDatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		landedAtWarehouseDatePanel.add(landedAtWarehouseDate);

		JPanel wholeCasesPanel = new JPanel();
		wholeCasesPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		wholeCasesPanel.add(wholeCases);

		JPanel looseBottlesPanel = new JPanel();
		looseBottlesPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		looseBottlesPanel.add(looseBottles);

		// Five labels and five fields sit in two grids. The different vertical gaps, 7 and 3, line
		// each label up with its field.
		JPanel labelsPanel = new JPanel();
		labelsPanel.setLayout(new GridLayout(5, 0, 0, 7));
		labelsPanel.add(new JLabel("Old rotation number: "));
		labelsPanel.add(new JLabel("New rotation number: "));
		labelsPanel.add(new JLabel("Landed date: "));
		labelsPanel.add(new JLabel("Number of cases: "));
		labelsPanel.add(new JLabel("Number of bottles: "));

		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new GridLayout(5, 0, 0, 3));
		fieldsPanel.add(oldRotationNumberPanel);
		fieldsPanel.add(rotationNumberPanel);
		fieldsPanel.add(landedAtWarehouseDatePanel);
		fieldsPanel.add(wholeCasesPanel);
		fieldsPanel.add(looseBottlesPanel);

		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		detailsPanel.add(labelsPanel);
		detailsPanel.add(fieldsPanel);
		detailsPanel.setBorder(new EmptyBorder(5, 5, 5, 35));

		JPanel dutyPaidPanel = new JPanel();
		dutyPaidPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		dutyPaidPanel.add(dutyPaid);
		dutyPaidPanel.add(new JLabel("             "));
		dutyPaidPanel.add(reLandedDutyAmount);

		Box detailsBox = Box.createVerticalBox();
		detailsBox.add(detailsPanel);
		detailsBox.add(dutyPaidPanel);

		JPanel dialogPanel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		dialogPanel.setLayout(layout);

		constraints.anchor = GridBagConstraints.NORTH;
		layout.setConstraints(detailsBox, constraints);
		dialogPanel.add(detailsBox);

		constraints.insets = new Insets(3, 10, 0, 0);
		layout.setConstraints(okay, constraints);
		dialogPanel.add(okay);

		dialogPanel.setBorder(new EmptyBorder(5, 5, 5, 10));

		dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		dialog.getContentPane().add(dialogPanel);
		dialog.pack();

		// Centres the dialog on the screen. The size is clamped only for placing it: a dialog
		// taller than the screen is placed as if half the screen high, and its real size is
		// unchanged.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();

		if (dialogSize.height > screenSize.height)
			dialogSize.height = screenSize.height / 2;
		if (dialogSize.width > screenSize.width)
			dialogSize.width = screenSize.width;

		dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);

		// The dialog is modal, so this call returns only after it closes.
		dialog.setVisible(true);
	}

    // re-land a line of a sales order, together with associated stock level adjustments
    private void reLandStock(int salesOrderItemID, 
                             long origStockItemID,
                             long productID,
                             String rotationNumber,
                             DateField landedAtWarehouseDate,
                             int wholeCases, 
                             int looseBottles,
                             String dutyPaid,
                             float reLandedDutyAmount,
                             LightDateField bestBeforeDate) throws Exception {
        
        // Re-lands part of an order line as a new stock item under the same stock row and purchase
        // order as the original item. It works out the handling cost, inserts the item, raises the
        // stock row and records history and audit. It then reduces the line's figures, saves the
        // rows and the owner's order, and commits; any failure rolls back. The order of steps
        // matters because the audit needs the levels read both before and after the stock update.
        long stockID = 0;
        long purchaseOrderID = 0;
        int purchaseOrderItemID = 0;
        int bottlesPerCase = 0;
        int casesPerPallet = 0;
        float volumeOfLiquid = 0;
        int totalBottles = 0;
        long supplierID = 0;
        float caseVolume = 0;
        float warehouseRHAndDCost = 0;
        int warehouseRHAndDPerCaseOrPallette = 0;
        float halfRateVolume = 0;
        LightAmountField RHAndDCost = new LightAmountField();
        RHAndDCost.setAmountFormat(Params.amountFormat);

        // The rotation number is quoted and escaped once here and then used directly in the
        // insert.
        rotationNumber = "'"+StringManager.SQLStringFormat(rotationNumber)+"'";
        LightDateField today = new LightDateField();
        today.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
        today.setDate(Params.getCurrentDate());
        
        try {
            String query = " select BottlesPerCase,"+
                           "	     CasesPerPallet,"+
                           "        VolumeOfLiquid,"+
                           "        SupplierID "+
                           "from   tblProduct "+
                           "where  ID = "+productID;
            
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
            if (resultSet.next()) {
                bottlesPerCase   = resultSet.getInt(1);
                casesPerPallet    = resultSet.getInt(2);
                volumeOfLiquid = resultSet.getFloat(3);
                supplierID = resultSet.getLong(4);
            }
            resultSet.close();
            
            totalBottles = (wholeCases * bottlesPerCase) + looseBottles;
            // Litres in a full case = litres per bottle x bottles per case, so 0.75 x 6 = 4.5.
            caseVolume = volumeOfLiquid * bottlesPerCase;
            
            // The new item reuses the original item's stock row and purchase order links.
            query = " select StockID,"+
                    "	     PurchaseOrderID,"+
                    "	     PurchaseOrderItemID "+
                    "from   tblStockItem "+
                    "where  ID = "+origStockItemID;
            
            resultSet = DatabaseManager.executeQuery("db_statement",query);
            if (resultSet.next()) {
                stockID = resultSet.getLong(1);
                purchaseOrderID = resultSet.getLong(2);
                purchaseOrderItemID = resultSet.getInt(3);
            }
            resultSet.close();
            
            // Finds the warehouse's handling rate effective today. Ordering by supplier ID
            // descending puts a rate for the product's supplier ahead of a general rate with
            // supplier 0; within that, the newest effective date comes first.
            query = " select tblWarehouseRHD.Cost," +
                    "        tblWarehouseRHD.CostPer,"+
                    "        tblWarehouse.HalfRateVolume "+
                    "from   tblWarehouseRHD, "+
                    "       tblWarehouse "+
                    "where  tblWarehouse.ID = tblWarehouseRHD.WarehouseID "+
                    "and    tblWarehouse.ID = "+warehouseID+
                    " and    (tblWarehouseRHD.SupplierID is null or tblWarehouseRHD.SupplierID = 0 or tblWarehouseRHD.SupplierID = "+supplierID+") "+
                    "and    tblWarehouseRHD.EffectiveDate <= "+today.getDBQueryDate()+
                    " order by tblWarehouseRHD.SupplierID desc, tblWarehouseRHD.EffectiveDate desc";

            resultSet = DatabaseManager.executeQuery("db_statement",query);
            if (resultSet.next()) {
                warehouseRHAndDCost                  = resultSet.getFloat(1);
                warehouseRHAndDPerCaseOrPallette = resultSet.getInt(2);
                halfRateVolume                       = resultSet.getFloat(3);
                // Cases holding no more than the warehouse's half-rate volume pay half. Example:
                // rate 1.20, case volume 4.5 litres and half-rate volume 5 give 0.60. A half-rate
                // volume of 0 turns this off.
                if (halfRateVolume != 0) {
                    if (caseVolume <= halfRateVolume) warehouseRHAndDCost = warehouseRHAndDCost * 0.5F;
                }
            }
            resultSet.close();
            
            // Stock row levels before the change, for the audit row.
            int stockCases = 0;
            int stockLooseBottles = 0;
            int stockTotalBottles = 0;

            query = " select WholeCases,"+
                    "	     LooseBottles,"+
                    "	     TotalBottles "+
                    "from   tblStock "+
                    "where  ID = "+stockID;
            
            ResultSet resultSet3 = DatabaseManager.executeQuery("db_statement3",query);
            if (resultSet3.next()) {
                stockCases = resultSet3.getInt(1); // whole cases
                stockLooseBottles = resultSet3.getInt(2); // loose bottles
                stockTotalBottles = resultSet3.getInt(3); // total bottles
            }
            resultSet3.close();
            
            long stockItemID = IDGenerator.getID("tblStockItem","ID");
            
            // Handling cost covers whole cases only: per case it is rate x cases, per pallet it is
            // rate x cases / cases per pallet. Example: 0.60 a case for 10 cases gives 6.00, and
            // 30.00 a pallet with 60 cases a pallet for 15 cases gives 7.50. Any other CostPer
            // value leaves the cost at 0.
            if (warehouseRHAndDPerCaseOrPallette == 1) RHAndDCost.setAmount(warehouseRHAndDCost*wholeCases); // per case
            if (warehouseRHAndDPerCaseOrPallette == 2) RHAndDCost.setAmount(warehouseRHAndDCost*((float)wholeCases/(float)casesPerPallet)); // per pallet
            
            // The new item starts unfrozen, with landed bottles and current bottles both equal to
            // the re-landed total.
            String saveStatement = " insert into tblStockItem"+
                                   "	(ID,"+
                                   "	 StockID,"+
                                   "	 PurchaseOrderID,"+
                                   "	 PurchaseOrderItemID,"+
                                   "	 RotationNumber,"+
                                   "	 LandedAtWarehouseDate,"+
                                   "	 TotalBottlesLanded,"+
                                   "	 WholeCases,"+
                                   "	 LooseBottles,"+
                                   "	 TotalBottles,"+
                                   "	 RHAndDCost,"+
                                   "	 DutyPaid,"+
                                   "	 Frozen,"+
                                   "    BestBeforeDate) values ("+
                                   stockItemID+","+
                                   stockID+","+
                                   purchaseOrderID+","+
                                   purchaseOrderItemID+","+
                                   rotationNumber+","+
                                   landedAtWarehouseDate.getDBDate()+","+
                                   totalBottles+","+
                                   wholeCases+","+
                                   looseBottles+","+
                                   totalBottles+","+
                                   RHAndDCost.getAmount()+","+
                                   dutyPaid+","+
                                   "'F',"+
                                   bestBeforeDate.getDBDate()+")";
            
            DatabaseManager.executeUpdate("db_statement",saveStatement);

            // The stock row gains what the new item holds.
            saveStatement = " update tblStock "+
                            "set    WholeCases = WholeCases + "+wholeCases+","+
                            "	     LooseBottles = LooseBottles + "+looseBottles+","+
                            "	     TotalBottles = TotalBottles + "+totalBottles+" "+
                            "where  ID = "+stockID;
            
            DatabaseManager.executeUpdate("db_statement",saveStatement);
            
            // Links the order item to the new stock item with the cases and bottles re-landed;
            // reLandHistory lists these rows.
            saveStatement = " insert into tblReLandedHistory  "+
                            " (SalesOrderID,  "+
                            "  SalesOrderItemID,  "+
                            "  ReLandedStockItemID,  "+
                            "  CasesReLanded,  "+
                            "  BottlesReLanded) values ("+
                            salesOrderID+","+
                            salesOrderItemID+","+
                            stockItemID+","+
                            wholeCases+","+
                            looseBottles+")";
            
            DatabaseManager.executeUpdate("db_statement",saveStatement);
            
            int stockItemCasesNew = 0;
            int stockItemLooseBottlesNew = 0;
            int stockItemTotalBottlesNew = 0;

            int stockCasesNew = 0;
            int stockLooseBottlesNew = 0;
            int stockTotalBottlesNew = 0;

            // Levels of the new item and the stock row after the change, for the audit row.
            query = " select tblStockItem.WholeCases,"+
                    "	     tblStockItem.LooseBottles,"+
                    "	     tblStockItem.TotalBottles,"+
                    "	     tblStock.WholeCases,"+
                    "	     tblStock.LooseBottles,"+
                    "	     tblStock.TotalBottles "+
                    "from   tblStockItem,"+
                    "	     tblStock "+
                    "where  tblStock.ID = tblStockItem.StockID "+
                    "and    tblStockItem.ID = "+stockItemID;

            resultSet3 = DatabaseManager.executeQuery("db_statement3",query);
            if (resultSet3.next()) {
                stockItemCasesNew      = resultSet3.getInt(1); // whole cases
                stockItemLooseBottlesNew = resultSet3.getInt(2); // loose bottles
                stockItemTotalBottlesNew   = resultSet3.getInt(3); // total bottles
                stockCasesNew          = resultSet3.getInt(4); // whole cases
                stockLooseBottlesNew     = resultSet3.getInt(5); // loose bottles
                stockTotalBottlesNew       = resultSet3.getInt(6); // total bottles
            }
            resultSet3.close();
            
            long stockAuditTrailID = IDGenerator.getID("tblStockAuditTrail","ID");
            
            LightDateTimeField entryDateTime = new LightDateTimeField();
            entryDateTime.setDisplayFormat(Params.dateTimeFormat,Params.dateDelimiter,Params.timeDelimiter,Params.dateTimeDBFormat);
            entryDateTime.setDateTime(Params.getCurrentTime());
            
            // The audit row records old stock item levels of 0, because the item is new, and order
            // IDs of 0.
            saveStatement = " insert into tblStockAuditTrail"+
                            "	(ID,"+
                            "	 EntryDateTime,"+
                            "	 Description,"+
                            "	 StockItemID,"+
                            "	 SalesOrderID,"+
                            "	 SalesOrderItemID,"+
                            "	 StockItemCasesOld,"+
                            "	 StockItemLooseBottlesOld,"+
                            "	 StockItemTotalBottlesOld,"+
                            "	 StockCasesOld,"+
                            "	 StockLooseBottlesOld,"+
                            "	 StockTotalBottlesOld,"+
                            "	 StockItemCasesNew,"+
                            "	 StockItemLooseBottlesNew,"+
                            "	 StockItemTotalBottlesNew,"+
                            "	 StockCasesNew,"+
                            "	 StockLooseBottlesNew,"+
                            "	 StockTotalBottlesNew) values ("+
                            stockAuditTrailID+","+
                            entryDateTime.getDBDateTime()+","+
                            "'Sales order item re-landed',"+
                            stockItemID+","+
                            0+","+
                            0+","+
                            0+","+
                            0+","+
                            0+","+
                            stockCases+","+
                            stockLooseBottles+","+
                            stockTotalBottles+","+
                            stockItemCasesNew+","+
                            stockItemLooseBottlesNew+","+
                            stockItemTotalBottlesNew+","+
                            stockCasesNew+","+
                            stockLooseBottlesNew+","+
                            stockTotalBottlesNew+")";
            
            DatabaseManager.executeUpdate("db_statement",saveStatement);
            
            // Marks the new item finished today if it holds no bottles.
            if (stockItemTotalBottlesNew == 0) {
                LightDateField finishedDate = new LightDateField();
                finishedDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
                finishedDate.setDate(Params.getCurrentDate());
                
                saveStatement = " update tblStockItem "+
                                "set    FinishedDate = "+finishedDate.getDBDate()+" "+
                                "where  ID = "+stockItemID;
                
                DatabaseManager.executeUpdate("db_statement",saveStatement);
            }
            
            // Reduces the row's ordered quantities by the re-landed ones, borrowing a case
            // whenever bottles go negative. Example: 5 cases and 1 bottle ordered, with 1 case and
            // 3 bottles re-landed at 6 per case, give 4 and -2, then 3 cases and 4 bottles.
            LightNumberField casesOrdered = new LightNumberField();
            LightNumberField bottlesOrdered = new LightNumberField();
            LightAmountField totalCasesReLanded = new LightAmountField();
            
            try {casesOrdered.setNumber((String)salesOrderItemModel.getValueAt(selectedRow,4));} catch (Exception ex) {}
            try {bottlesOrdered.setNumber((String)salesOrderItemModel.getValueAt(selectedRow,5));} catch (Exception ex) {}
            
            casesOrdered.setNumber(casesOrdered.getNumber() - wholeCases);
            bottlesOrdered.setNumber(bottlesOrdered.getNumber() - looseBottles);

            if (bottlesOrdered.getNumber() < 0) {
                while (bottlesOrdered.getNumber() < 0) {
                    bottlesOrdered.setNumber(bottlesOrdered.getNumber() + bottlesPerCase);
                    casesOrdered.setNumber(casesOrdered.getNumber() - 1);
                }
            }
            
            // Keys 3 and 4 add up re-landed bottles and duty over repeated re-lands. loadRecordSet
            // fills them, and save sets them to 0 when a row is first inserted, so a saved row
            // always has them.
            int totalBottlesReLanded = ((Integer)salesOrderItemModel.getKeyValueAt(selectedRow,3)).intValue();
            totalBottlesReLanded += totalBottles;
            salesOrderItemModel.setKeyValueAt(new Integer(totalBottlesReLanded),selectedRow,3);
            
            float totalReLandedDutyAmount = ((Float)salesOrderItemModel.getKeyValueAt(selectedRow,4)).floatValue();
            totalReLandedDutyAmount += reLandedDutyAmount;
            salesOrderItemModel.setKeyValueAt(new Float(totalReLandedDutyAmount),selectedRow,4);
            
            // Re-landed cases shown = total re-landed bottles / bottles per case, so 15 / 6 = 2.5.
            totalCasesReLanded.setAmount((float)totalBottlesReLanded / (float)bottlesPerCase );
            
            // With relandStock set, the quantity writes skip the stock check. They still run the
            // totals and, when a quantity changes, the owner's actionSave.
            relandStock = true;
            // Quantities are reduced only when Params says re-landed stock leaves the order;
            // column 14 is updated either way.
            if (Params.removeReLandedStockFromSalesOrder) {
                salesOrderItemModel.setValueAt(casesOrdered.getText(),selectedRow,4);
                salesOrderItemModel.setValueAt(bottlesOrdered.getText(),selectedRow,5);
            }
            salesOrderItemModel.setValueAt(totalCasesReLanded.getText(),selectedRow,14);
            relandStock = false;
            
            // false skips moving stock again, since this method has already adjusted the stock
            // tables.
            salesOrderItemModel.save(false);
            
            saveSalesOrder();
            
            // One commit covers the allocation change made by the dialog, the new stock item, the
            // history and audit rows, and the row updates.
            DatabaseManager.commit("db");
        }
        catch (SQLException ex) {
            try{DatabaseManager.rollback("db");}catch (Exception ex2){}
            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
        }
        catch (Exception ex) {try{DatabaseManager.rollback("db");}catch (Exception ex2){} throw ex;}
    }

    /**
     * Delegates to the model, which throws if any loaded row has no stock item.
     */
    public void checkBackOrderItems() throws Exception {
        salesOrderItemModel.checkBackOrderItems();
    }

    /**
     * Delegates to the model, which gives true if any loaded row's product has bottle numbers.
     */
    public boolean checkProducts() throws Exception {
       return salesOrderItemModel.checkProducts();
    }

    /**
     * Table model that pages the order's items in sets of numRecordSetRows.
     *
     * Table model for the items of a sales order.
     *
     * Table model for the items of one order. rows holds the displayed text of each row, keys
     * holds the matching hidden values at the same index, and modifiedRows lists the row indexes
     * edited since the last save.
     *
     * Table model for the items of one sales order. Columns 0 to 2 carry the item, product and
     * stock item keys, and columns 4 and 5 carry cases and bottles ordered.
     *
     * Table model for the order rows. It prices each row into columns 9 to 12 and sums those
     * columns into order totals, distribution charge and pallet charge.
     *
     * Table model. rows holds the shown cell values and keys holds the hidden IDs. Both run in
     * parallel, one entry per table row, so any insert or remove must touch both.
     */
    class SalesOrderItemModel extends AbstractTableModel {
        /**
         * SQL for the current order and sort, built by executeQuery and run again on each page
         * move.
         */
        String query;
        String countQuery;
        /**
         * Shared cursor field used by paging, getNumRecords, checkDBRow and getItemID; each of
         * them opens and closes it.
         */
        ResultSet resultSet;
        /**
         * Sixteen HTML headings, each breaking onto two lines where a <br> appears, which is why
         * the header is 32 pixels high.
         */
        String[] columnNames = {"<html><div align=center><small>Product<br>Code</small></div></html>",
                                "<html><div align=center><small>Product Name</small></div></html>",
                                "<html><div align=center><small>Rotation</small></div></html>",
                                "<html><div align=center><small>Best Before</small></div></html>",
                                "<html><div align=center><small>Cases<br>Ordered</small></div></html>",
                                "<html><div align=center><small>Bottles<br>Ordered</small></div></html>",
                                "<html><div align=center><small>Case<br>Price</small></div></html>",
                                "<html><div align=center><small>Case<br>Duty</small></div></html>",
                                "<html><div align=center><small>Duty<br>Element</small></div></html>",
                                "<html><div align=center><small>Total<br>Price</small></div></html>",
                                "<html><div align=center><small>Total<br>Duty</small></div></html>",
                                "<html><div align=center><small>Duty<br>Element</small></div></html>",
                                "<html><div align=center><small>Total Net<br>of Duty</small></div></html>",
                                "<html><div align=center><small>Cases<br>Remaining</small></div></html>",
                                "<html><div align=center><small>Cases<br>Re-Landed</small></div></html>",
                                "<html><div align=center><small>Net Cases<br>Ordered</small></div></html>"};
        /**
         * rows holds the shown cell values and keys holds the hidden values for the same row
         * index. Both are rebuilt, together with modifiedRows, on every page load.
         *
         * rows and keys are parallel: index i in each describes the same item. rows holds the 16
         * displayed values and keys holds 10 hidden values. Every insert and removal must touch
         * both.
         */
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
        /**
         * Row indexes on the current page edited since the last load or save. addRow and deleteRow
         * shift these indexes so each one still names the same row.
         */
        Vector<Integer> modifiedRows = new Vector<Integer>();
        // paging flags
        /**
         * Indicates the end of the filtered set of records
         */
        boolean endOfRecords = false;
        /**
         * 1-based number of the first row on the current page.
         */
        int firstRecordSetRow = 1;
        /**
         * Indicates the first row of the next set of rows to be loaded
         */
        int lastRecordSetRow = 0;
        /**
         * Total items of the order from the count query, shown after "of" in the label.
         */
        int numRecords = 0;
        /**
         * Number of rows loaded into the current page.
         */
        int numCurrentSetRows = 0;
        /**
         * Page size: at most 500 rows are held at a time.
         */
        int numRecordSetRows = 500;

        public SalesOrderItemModel() {
        }

        /**
         * Rebuilds the query and the count query for salesOrderID and the sort, counts the
         * records, resets paging to the start and loads the first page.
         */
        public void executeQuery() throws Exception {
            String whereClause = null;
            query = " select tblSalesOrderItem.ItemID,"+
                    "	 tblSalesOrderItem.ProductID,"+
                    "	 tblSalesOrderItem.StockItemID,"+
                    "	 tblProduct.ProductCode,"+
                    "	 tblProduct.ProductName,"+
                    "	 tblProduct.BottlesPerCase,"+
                    "	 tblStockItem.RotationNumber,"+
                    "	 tblStockItem.BestBeforeDate,"+
                    "	 tblSalesOrderItem.CasesOrdered,"+
                    "	 tblSalesOrderItem.BottlesOrdered,"+
                    "	 tblSalesOrderItem.UnitCost,"+
                    "	 tblSalesOrderItem.UnitPrice,"+
                    "	 tblSalesOrderItem.UnitProductDuty,"+
                    "	 tblSalesOrderItem.UnitDuty,"+
                    "	 tblSalesOrderItem.TotalCost,"+
                    "	 tblSalesOrderItem.TotalPrice,"+
                    "	 tblSalesOrderItem.TotalProductDuty,"+
                    "	 tblSalesOrderItem.TotalDuty,"+
                    "	 tblSalesOrderItem.TotalNetOfDuty,"+
                    "	 tblStockItem.WholeCases,"+
                    "	 tblSalesOrderItem.TotalBottlesReLanded,"+
                    "	 tblSalesOrderItem.NetTotalBottlesOrdered,"+
                    "	 tblSalesOrderItem.ReLandedDutyAmount from   (tblSalesOrderItem left join tblProduct on"+
                    "	 tblProduct.ID = tblSalesOrderItem.ProductID) left join tblStockItem on"+
                    "	 tblStockItem.ID = tblSalesOrderItem.StockItemID where"+
                    "	 tblSalesOrderItem.SalesOrderID = "+salesOrderID;
                    
            countQuery = " select count(*)"+
                         " from   (tblSalesOrderItem left join tblProduct on"+
                         "     tblProduct.ID = tblSalesOrderItem.ProductID) left join tblStockItem on"+
                         "     tblStockItem.ID = tblSalesOrderItem.StockItemID where "+
                         " tblSalesOrderItem.SalesOrderID = "+salesOrderID;
                    
            // Exactly one ORDER BY is added for each sortColumn from 0 to 15. Example: sortColumn
            // 9 with "desc" gives "order by tblSalesOrderItem.TotalPrice desc".
            if (sortColumn == 0) query += " order by tblProduct.ProductCode "+sortDirection;
            if (sortColumn == 1) query += " order by tblProduct.ProductName "+sortDirection;
            if (sortColumn == 2) query += " order by tblStockItem.RotationNumber "+sortDirection;
            if (sortColumn == 3) query += " order by tblStockItem.BestBeforeDate "+sortDirection;
            if (sortColumn == 4) query += " order by tblSalesOrderItem.CasesOrdered "+sortDirection;
            if (sortColumn == 5) query += " order by tblSalesOrderItem.BottlesOrdered "+sortDirection;
            if (sortColumn == 6) query += " order by tblSalesOrderItem.UnitPrice "+sortDirection;
            if (sortColumn == 7) query += " order by tblSalesOrderItem.UnitProductDuty "+sortDirection;
            if (sortColumn == 8) query += " order by tblSalesOrderItem.UnitDuty "+sortDirection;
            if (sortColumn == 9) query += " order by tblSalesOrderItem.TotalPrice "+sortDirection;
            if (sortColumn == 10) query += " order by tblSalesOrderItem.TotalProductDuty "+sortDirection;
            if (sortColumn == 11) query += " order by tblSalesOrderItem.TotalDuty "+sortDirection;
            if (sortColumn == 12) query += " order by tblSalesOrderItem.TotalNetOfDuty "+sortDirection;
            if (sortColumn == 13) query += " order by tblStockItem.WholeCases "+sortDirection;
            if (sortColumn == 14) query += " order by tblSalesOrderItem.TotalBottlesReLanded "+sortDirection;
            if (sortColumn == 15) query += " order by tblSalesOrderItem.NetTotalBottlesOrdered "+sortDirection;
            
            // A count failure is shown, and loading goes on with the old count.
            try{getNumRecords();} catch(Exception ex) {JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);}
            firstRecordSetRow = 1;
            lastRecordSetRow = 0;
            endOfRecords = false;
            try {
                nextRecordSet();
            }
            catch (Exception ex) {
                throw ex;
            }
        }

        public void getNumRecords() throws Exception {
            try {
               resultSet = DatabaseManager.executeQuery("db_statement",countQuery);
               if (resultSet.next()) {numRecords = resultSet.getInt(1);}
               resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
            }
        }

        /**
         * Loads the next page by running the query again and stepping past the lastRecordSetRow
         * rows already shown. Example: after the first page lastRecordSetRow is 500, so the cursor
         * moves over 500 rows, firstRecordSetRow ends at 501, and rows 501 to 1000 are loaded.
         * Unsaved edits on the old page are dropped along with the vectors.
         */
        public void nextRecordSet() throws Exception {
            // At the end of the records it does nothing and keeps the current page.
            if (endOfRecords) return; // all records read
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();
            try {
               resultSet = DatabaseManager.executeQuery("db_statement",query);
            }
            catch (SQLException ex) {
               throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
            }

            if (lastRecordSetRow>0) {
               firstRecordSetRow = 1;
               while (firstRecordSetRow<=lastRecordSetRow) {
                  resultSet.next();
                  firstRecordSetRow++;
               }
            }

            try{loadRecordSet();} catch(Exception ex) {throw ex;}

            resultSet.close();
        }

        /**
         * Moves back one page by running the query again and stepping past the rows before that
         * page. Example: page 3 holds 120 rows, first 1001 and last 1120. The step count is 1120 -
         * (120 + 500) = 500, so rows 501 to 1000 load; lastRecordSetRow is set to 500 beforehand
         * and ends at 1000.
         */
        public void previousRecordSet() throws Exception {
            if (firstRecordSetRow == 1) return; //at start of records
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();
            try {
               resultSet = DatabaseManager.executeQuery("db_statement",query);
            }
            catch (SQLException ex) {
               throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
            }
            if (firstRecordSetRow>1) {
               endOfRecords = false;
               firstRecordSetRow = 1;
               // firstRecordSetRow ends one past the rows skipped, which is the first row of the
               // page to load.
               while (firstRecordSetRow <= (lastRecordSetRow-(numCurrentSetRows+numRecordSetRows))) {
                  resultSet.next();
                  firstRecordSetRow++;
               }
               lastRecordSetRow -= (numCurrentSetRows+numRecordSetRows);
               // Keeps the counter from going negative.
               if (lastRecordSetRow < 0) lastRecordSetRow = 0;
            }
            try{loadRecordSet();} catch(Exception ex) {throw ex;}

            resultSet.close();
        }

		/**
		* Fill the Vector with the next numRecordSetRows rows from the
		* current ResultSet.
		*/
		private void loadRecordSet() throws Exception{

			// If the symbol cannot be read, the earlier symbol stays.
			try{

				amountFormat.setCurrencySymbol(getCurrencySymbol());

			}catch(Exception e){}

			LightDateField bestBeforeDate = new LightDateField();
			bestBeforeDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter,
											Params.dateDBFormat);

			LightAmountField unitCost = new LightAmountField();
			unitCost.setAmountFormat(amountFormat);

			LightAmountField unitPrice = new LightAmountField();
			unitPrice.setAmountFormat(amountFormat);

			LightAmountField unitProductDuty = new LightAmountField();
			unitProductDuty.setAmountFormat(amountFormat);

			LightAmountField unitDuty = new LightAmountField();
			unitDuty.setAmountFormat(amountFormat);

			LightNumberField casesOrdered = new LightNumberField();
			LightNumberField bottlesOrdered = new LightNumberField();

			LightAmountField totalCost = new LightAmountField();
			totalCost.setAmountFormat(amountFormat);

			LightAmountField totalPrice = new LightAmountField();
			totalPrice.setAmountFormat(amountFormat);

			LightAmountField totalProductDuty = new LightAmountField();
			totalProductDuty.setAmountFormat(amountFormat);

			LightAmountField totalDuty = new LightAmountField();
			totalDuty.setAmountFormat(amountFormat);

			LightAmountField totalNetOfDuty = new LightAmountField();
			totalNetOfDuty.setAmountFormat(amountFormat);

			LightNumberField casesRemaining = new LightNumberField();
			LightAmountField casesReLanded = new LightAmountField();
			LightAmountField netCasesOrdered = new LightAmountField();

			int  itemID, totalBottlesReLanded, itemBottlesPerCase, netTotalBottlesOrdered;
			float reLandedDutyAmount;
			long stockItemID, productID;
			String productCode, productName, rotationNumber;

			// Reads up to numRecordSetRows rows from the open cursor into rows and keys, counting
			// each in numCurrentSetRows and lastRecordSetRow.
			numCurrentSetRows = 0;

			/*
			* append numRecordSetRows rows from the ResultSet to fill the rows Vector
			*/
			for(int row=0; row<numRecordSetRows; row++){

				if(!resultSet.next()){

					//last row
					endOfRecords = true;
					break;
				}
				//itemID, ProductID, StockItemID, ProductCode,
				//ProductName, BottlesPerCase, RotationNumber, BestBeforeDate,
				//CasesOrdered, BottlesOrdered, UnitCost, UnitPrice, UnitProductDuty, UnitDuty,
				//TotalCost, TotalPrice, TotalProductDuty, TotalDuty, NetOfDuty, CasesRemaining
				itemID = resultSet.getInt(1);
				// Result columns in query order: 1 item, 2 product, 3 stock item, 4 code, 5 name,
				// 6 bottles per case, 7 rotation, 8 best before, 9 and 10 quantities, 11 to 14
				// unit amounts, 15 to 19 totals, 20 stock item whole cases, 21 re-landed bottles,
				// 22 net bottles, 23 re-landed duty.
				productID = resultSet.getLong(2);
				stockItemID = resultSet.getLong(3);
				productCode = resultSet.getString(4);
				productName = resultSet.getString(5);
				itemBottlesPerCase = resultSet.getInt(6);
				rotationNumber = resultSet.getString(7);

				bestBeforeDate.setDate(resultSet.getDate(8));

				casesOrdered.setNumber(resultSet.getInt(9));
				bottlesOrdered.setNumber(resultSet.getInt(10));

				unitCost.setAmount(resultSet.getDouble(11));
				unitPrice.setAmount(resultSet.getDouble(12));
				unitProductDuty.setAmount(resultSet.getDouble(13));
				unitDuty.setAmount(resultSet.getDouble(14));

				totalCost.setAmount(resultSet.getDouble(15));
				totalPrice.setAmount(resultSet.getDouble(16));
				totalProductDuty.setAmount(resultSet.getDouble(17));
				totalDuty.setAmount(resultSet.getDouble(18));
				totalNetOfDuty.setAmount(resultSet.getDouble(19));

				casesRemaining.setNumber(resultSet.getInt(20));

				//Reland
				totalBottlesReLanded = resultSet.getInt(21);
				netTotalBottlesOrdered = resultSet.getInt(22);
				reLandedDutyAmount = resultSet.getFloat(23);

				if(productCode !=null) productCode = productCode.trim();
				if(productName !=null) productName = productName.trim();
				if(rotationNumber !=null) rotationNumber = rotationNumber.trim();

				// Bottles are shown as fractional cases. Example: 9 re-landed bottles at 6 per
				// case show 1.5.
				casesReLanded.setAmount((float)totalBottlesReLanded / itemBottlesPerCase);
				netCasesOrdered.setAmount((float)netTotalBottlesOrdered / itemBottlesPerCase);


				Vector<Object> newRow = new Vector<Object>();
				newRow.addElement(productCode);
				newRow.addElement(productName);
				newRow.addElement(rotationNumber);
				newRow.addElement(bestBeforeDate.getText());
				newRow.addElement(casesOrdered.getText());
				newRow.addElement(bottlesOrdered.getText());
				newRow.addElement(unitPrice.getText());
				newRow.addElement(unitProductDuty.getText());
				newRow.addElement(unitDuty.getText());
				newRow.addElement(totalPrice.getText());
				newRow.addElement(totalProductDuty.getText());
				newRow.addElement(totalDuty.getText());
				newRow.addElement(totalNetOfDuty.getText());
				newRow.addElement(casesRemaining.getText());
				newRow.addElement(casesReLanded.getText());
				newRow.addElement(netCasesOrdered.getText());

				rows.addElement(newRow);


				Vector<Object> newKey = new Vector<Object>();
				newKey.addElement(new Integer(itemID));
				newKey.addElement(new Long(productID));
				newKey.addElement(new Long(stockItemID));
				newKey.addElement(new Integer(totalBottlesReLanded));
				newKey.addElement(new Float(reLandedDutyAmount));
				newKey.addElement(unitCost.getText());
				newKey.addElement(unitPrice.getText());
				newKey.addElement(totalCost.getText());
				newKey.addElement(totalPrice.getText());
				newKey.addElement(new Integer(netTotalBottlesOrdered));

				keys.addElement(newKey);


				numCurrentSetRows++;
				lastRecordSetRow++;
			}
			// After a full page, one more row is read only to learn whether any remain. That row
			// is not kept, because the next page runs the query again.
			if (!endOfRecords && !resultSet.next()) endOfRecords = true;

			// fireTableChanged(null) makes the table rebuild its columns and clear its selection,
			// which is why callers redo the column setup.
			try{
				this.fireTableChanged(null);
			}catch(Exception e){}

			// Example: "Records 501 to 1000 [of 1234]", where the last figure is the total count.
			navigateLabel.setText("Records "+getFirstRecordSetRow()+
								" to "+getLastRecordSetRow() + " [of "+getNumRecordSetRows()+"]");
		}

		/**
		* Clear all the rows in the Vector
		*/
		public void clear(){

			// Drops all rows, keys and the modified list. The paging counters stay until the next
			// executeQuery.
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();

			try{
				this.fireTableChanged(null);
			}catch(Exception e){}
		}

		/**
		 * Inserts a blank row at rowId in both vectors and marks it modified so save inserts it.
		 * Modified indexes at or after rowId move up by one first. Example: modified [2, 5] with
		 * an insert at 3 becomes [2, 6], and then 3 is added.
		 */
		public void addRow(int rowId){

			int row;

			for(int i=0; i<modifiedRows.size(); i++){
				row = modifiedRows.elementAt(i).intValue();
				if(row>=rowId){
					/**
					* Increment modified row id
					*/
					modifiedRows.setElementAt(new Integer(row+1), i);
				}
			}

			// 16 display cells and, below, 10 key cells, all null until selectProduct or
			// selectProducts fills them.
			Vector<Object> newRow = new Vector<Object>();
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
			rows.insertElementAt(newRow, rowId);

			Vector<Object> newKey = new Vector<Object>();
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			keys.insertElementAt(newKey, rowId);

			if(modifiedRows.indexOf(new Integer(rowId))<0){
				modifiedRows.addElement(new Integer(rowId));
			}
			try{
				this.fireTableChanged(null);
			}catch(Exception e){}
		}

		/**
		 * Removes one row. A row already saved is first deleted from the database, its stored
		 * quantities are given back to stock and to the allocation, and the paging counters drop
		 * by one. The modified indexes are then fixed: the row's own entry goes and later ones
		 * move down. Example: modified [1, 4, 6] with row 4 deleted becomes [1, 5]. Totals are
		 * recalculated last.
		 */
		public void deleteRow(int rowId) throws Exception{

			try{
				if(checkDBRow(rowId)){

					int itemID = ((Integer)getKeyValueAt(rowId, 0)).intValue();
					long productID = ((Long)getKeyValueAt(rowId, 1)).longValue();
					long stockItemID = ((Long)getKeyValueAt(rowId, 2)).longValue();

					LightNumberField casesOrdered = new LightNumberField(),
							bottlesOrdered = new LightNumberField();

					// The stored quantities are given back, not the grid's possibly edited ones,
					// so the return matches what was actually taken from stock.
					String query = " select CasesOrdered,\t"+
									"     BottlesOrdered "+
									"from   tblSalesOrderItem "+
									"where  SalesOrderID = "+salesOrderID+
									" and    ItemID = "+itemID;

					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

					if(resultSet.next()){
						casesOrdered.setNumber(resultSet.getInt(1));
						bottlesOrdered.setNumber(resultSet.getInt(2));
					}
					resultSet.close();

					/**
					* Record exists. Delete it.
					*/
					String delete = " delete from tblSalesOrderItem "+
									"where  SalesOrderID = "+salesOrderID+
									" and    ItemID = "+itemID;

					DatabaseManager.executeUpdate("db_statement", delete);
					lastRecordSetRow--;
					numCurrentSetRows--;
					numRecords--;

					/**
					* Update stock
					*/
					updateStock(parentFrame, stockItemID, productID, salesOrderID,
								itemID, casesOrdered.getNumber() * -1,
								bottlesOrdered.getNumber() * -1,
								"Sales order item deleted");

					/**
					* Update allocation cases taken
					*/
					updateAllocationCasesTaken(warehouseID, customerID,
												productID, getOrderPlacedDate(),
												casesOrdered.getNumber() * -1,
												bottlesOrdered.getNumber() * -1);

				}
			}catch(SQLException ex){
				throw new Exception(ex.getMessage()+
						" ["+ex.getSQLState()+"] Database error code:"+
						ex.getErrorCode());
			}catch(Exception e){
				throw e;
			}

			// new Integer selects the remove(Object) overload, which removes the value rowId, not
			// the element at that index.
			if(modifiedRows.indexOf(new Integer(rowId))>=0){
				modifiedRows.remove(new Integer(rowId));
			}

			/**
			* Decrement modified row ids above rowId
			*/
			int row;

			for(int i=0; i<modifiedRows.size(); i++){
				row = modifiedRows.elementAt(i).intValue();
				if(row>rowId){
					modifiedRows.setElementAt(new Integer(row-1), i);
				}
			}

			rows.removeElementAt(rowId);

			keys.removeElementAt(rowId);


			// A row-level event keeps the table's columns and renderers, unlike the full refresh
			// used elsewhere.
			fireTableRowsDeleted(rowId, rowId);

			/**After deleting a row, update total amounts
			*/
			calculateTotalAmounts();
		}

        /**
         * Writes every modified row. Each row is validated, its values are parsed from display
         * cells and keys, and it is then inserted with a new item ID or updated in place. With
         * updateStock true, stock moves by the full quantity for an insert or by the change for an
         * update; the allocation always moves the same way. The modified list is cleared only
         * after every row is written. After a failure it keeps every entry, and rows already
         * written take the update path with no change next time.
         */
        public void save(boolean updateStock) throws Exception {

            String saveStatement = "";

            try {

                amountFormat.setCurrencySymbol(getCurrencySymbol());

            } catch (Exception ex) {

            }

            LightAmountField unitCost = new LightAmountField();
            unitCost.setAmountFormat(amountFormat);

            LightAmountField unitPrice = new LightAmountField();
            unitPrice.setAmountFormat(amountFormat);

            LightAmountField unitProductDuty = new LightAmountField();
            unitProductDuty.setAmountFormat(amountFormat);

            LightAmountField unitDuty = new LightAmountField();
            unitDuty.setAmountFormat(amountFormat);

            LightNumberField origCasesOrdered = new LightNumberField();
            LightNumberField origBottlesOrdered = new LightNumberField();

            LightNumberField casesOrdered = new LightNumberField();
            LightNumberField bottlesOrdered = new LightNumberField();

            LightAmountField totalCost = new LightAmountField();
            totalCost.setAmountFormat(amountFormat);

            LightAmountField totalPrice = new LightAmountField();
            totalPrice.setAmountFormat(amountFormat);

            LightAmountField totalProductDuty = new LightAmountField();
            totalProductDuty.setAmountFormat(amountFormat);

            LightAmountField totalDuty = new LightAmountField();
            totalDuty.setAmountFormat(amountFormat);

            LightAmountField totalNetOfDuty = new LightAmountField();
            totalNetOfDuty.setAmountFormat(amountFormat);

            LightNumberField casesRemaining = new LightNumberField();

            LightDateField deliveryReportDate = new LightDateField();
            deliveryReportDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

            // getDeliveryReportDate and getOrderPlacedDate are asked of the owner before any row
            // is written, so a missing owner method makes the save fail with nothing written.
            if (getDeliveryReportDate() != null && !getDeliveryReportDate().equals("")) {

                deliveryReportDate.setDate(getDeliveryReportDate());

            } else {

                deliveryReportDate.setDate(getOrderPlacedDate());

            }

            long productID;
            long stockItemID;
            int itemID;
            int totalBottlesReLanded;
            int netTotalBottlesOrdered;
            long origStockItemID;

            float reLandedDutyAmount;

            int row;
            int rowId;

            // Save modified rows
            for (row = 0; row < modifiedRows.size(); row++) {

                rowId = modifiedRows.elementAt(row).intValue();

                // Checks run in order and the first failure is thrown: product, case price, case
                // duty when duty is added, cases or bottles, total price, total duty when duty is
                // added. Example: a row with a product and a price but empty cases and bottles
                // gives "Please enter a number of cases and/or bottles ordered". A quantity of "0"
                // counts as entered.
                if (((String) getValueAt(rowId, 0)) == null
                        || ((String) getValueAt(rowId, 0)).equals("")) {

                    throw new Exception("Please select a product");

                }

                if (((String) getValueAt(rowId, 6)) == null
                        || ((String) getValueAt(rowId, 6)).equals("")) {

                    throw new Exception("Please enter a case unit price");

                }

                if ((addDutyToOrder)
                        && (((String) getValueAt(rowId, 8)) == null
                        || ((String) getValueAt(rowId, 8)).equals(""))) {

                    throw new Exception("Please enter a case duty price");

                }

                if ((((String) getValueAt(rowId, 4)) == null
                        || ((String) getValueAt(rowId, 4)).equals(""))
                        && (((String) getValueAt(rowId, 5)) == null
                        || ((String) getValueAt(rowId, 5)).equals(""))) {

                    throw new Exception("Please enter a number of cases and/or bottles ordered");

                }

                if (((String) getValueAt(rowId, 9)) == null
                        || ((String) getValueAt(rowId, 9)).equals("")) {

                    throw new Exception("Please enter a total item price");

                }

                if ((addDutyToOrder)
                        && (((String) getValueAt(rowId, 11)) == null
                        || ((String) getValueAt(rowId, 11)).equals(""))) {

                    throw new Exception("Please enter a total item duty");

                }

                // Keys 1 and 2 must be set; every row from loadRecordSet, selectProduct or
                // selectProducts has them.
                productID = ((Long) getKeyValueAt(rowId, 1)).longValue();
                stockItemID = ((Long) getKeyValueAt(rowId, 2)).longValue();

                // Keys 3, 4 and 9 are null on a new row and default to 0.
                totalBottlesReLanded = 0;

                if (getKeyValueAt(rowId, 3) != null) {

                    totalBottlesReLanded = ((Integer) getKeyValueAt(rowId, 3)).intValue();

                }

                reLandedDutyAmount = 0;

                if (getKeyValueAt(rowId, 4) != null) {

                    reLandedDutyAmount = ((Float) getKeyValueAt(rowId, 4)).floatValue();

                }

                netTotalBottlesOrdered = 0;

                if (getKeyValueAt(rowId, 9) != null) {

                    netTotalBottlesOrdered = ((Integer) getKeyValueAt(rowId, 9)).intValue();

                }

                // If data not valid, set value to zero
                casesRemaining.setNumber(0);
                // These fields are reset for each row, so a value that fails to parse is saved as
                // 0 instead of the previous row's value.
                unitPrice.setAmount(0.0);
                unitProductDuty.setAmount(0.0);
                unitDuty.setAmount(0.0);
                casesOrdered.setNumber(0);
                bottlesOrdered.setNumber(0);
                totalPrice.setAmount(0.0);
                totalProductDuty.setAmount(0.0);
                totalDuty.setAmount(0.0);
                totalNetOfDuty.setAmount(0.0);

                try {

                    casesRemaining.setNumber((String) getValueAt(rowId, 13));

                } catch (Exception ex) {

                }

                try {

                    // Unit cost and price come from keys 5 and 6, total cost and price from keys 7
                    // and 8; the rest come from the display cells.
                    unitCost.setAmount((String) getKeyValueAt(rowId, 5));

                } catch (Exception ex) {

                }

                try {

                    unitPrice.setAmount((String) getKeyValueAt(rowId, 6));

                } catch (Exception ex) {

                }

                try {

                    unitProductDuty.setAmount((String) getValueAt(rowId, 7));

                } catch (Exception ex) {

                }

                try {

                    unitDuty.setAmount((String) getValueAt(rowId, 8));

                } catch (Exception ex) {

                }

                try {

                    casesOrdered.setNumber((String) getValueAt(rowId, 4));

                } catch (Exception ex) {

                }

                try {

                    bottlesOrdered.setNumber((String) getValueAt(rowId, 5));

                } catch (Exception ex) {

                }

                try {

                    totalCost.setAmount((String) getKeyValueAt(rowId, 7));

                } catch (Exception ex) {

                }

                try {

                    totalPrice.setAmount((String) getKeyValueAt(rowId, 8));

                } catch (Exception ex) {

                }

                try {

                    totalProductDuty.setAmount((String) getValueAt(rowId, 10));

                } catch (Exception ex) {

                }

                try {

                    totalDuty.setAmount((String) getValueAt(rowId, 11));

                } catch (Exception ex) {

                }

                try {

                    totalNetOfDuty.setAmount((String) getValueAt(rowId, 12));

                } catch (Exception ex) {

                }

                itemID = 0;

                try {

                    if (!checkDBRow(rowId)) {

                        // New item ID = highest stored ID for the order + 1.
                        itemID = getItemID();

                        // The new ItemID is written to key column 0 before the insert runs, so
                        // checkDBRow finds the row on the next save and it takes the update path
                        // instead of being inserted again. Key columns 3 and 4 are zeroed to match
                        // the relanded bottles and duty the insert writes.
                        setKeyValueAt(new Integer(itemID), rowId, 0);
                        setKeyValueAt(new Integer(0), rowId, 3);
                        setKeyValueAt(new Float(0), rowId, 4);

                        saveStatement = " insert into tblSalesOrderItem   (SalesOrderID,    ItemID,"
                                + "    ProductID,"
                                + "    StockItemID,"
                                + "    UnitCost,"
                                + "    UnitPrice,"
                                + "    UnitProductDuty,"
                                + "    UnitDuty,"
                                + "    CasesOrdered,"
                                + "    BottlesOrdered,"
                                + "    TotalCost,"
                                + "    TotalPrice,"
                                + "    TotalProductDuty,"
                                + "    TotalDuty,"
                                + "    TotalNetOfDuty,"
                                + "    CasesRemaining,"
                                + "    TotalBottlesReLanded,"
                                + "    ReLandedDutyAmount,"
                                + "    NetTotalBottlesOrdered)"
                                + " values ("
                                + salesOrderID + ","
                                + itemID + ","
                                + productID + ","
                                + stockItemID + ","
                                + unitCost.getAmount() + ","
                                + unitPrice.getAmount() + ","
                                + unitProductDuty.getAmount() + ","
                                + unitDuty.getAmount() + ","
                                + casesOrdered.getNumber() + ","
                                + bottlesOrdered.getNumber() + ","
                                + totalCost.getAmount() + ","
                                + totalPrice.getAmount() + ","
                                + totalProductDuty.getAmount() + ","
                                + totalDuty.getAmount() + ","
                                + totalNetOfDuty.getAmount() + ","
                                + casesRemaining.getNumber() + ","
                                + 0 + ","
                                + 0 + ","
                                + netTotalBottlesOrdered + ")";

                        // Save record
                        try {

                            DatabaseManager.executeUpdate("db_statement", saveStatement);

                            // New row: the whole quantity is taken from its stock item.
                            if (updateStock) {

                                // Update stock case and bottle levels
                                SalesOrderItems.updateStock(parentFrame, stockItemID, productID,
                                        salesOrderID, itemID, casesOrdered.getNumber(),
                                        bottlesOrdered.getNumber(), "Sales order item added");

                            }

                            // Update allocation cases taken
                            updateAllocationCasesTaken(warehouseID, customerID, productID,
                                    getOrderPlacedDate(), casesOrdered.getNumber(),
                                    bottlesOrdered.getNumber());

                        } catch (SQLException ex) {

                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

                        } catch (Exception ex) {

                            throw ex;

                        }

                    } else {

                        // Get ItemID field
                        itemID = ((Integer) getKeyValueAt(rowId, 0)).intValue();

                        // Get existing cases ordered, bottles ordered
                        String query = " select CasesOrdered,"
                                + "\t BottlesOrdered,"
                                + "        StockItemID"
                                + " from"
                                + "\t tblSalesOrderItem"
                                + " where"
                                + "\t SalesOrderID = " + salesOrderID
                                + " and"
                                + "\t ItemID = " + itemID;

                        try {

                            // Stored quantities and stock item, read before the update overwrites
                            // them.
                            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

                            if (resultSet.next()) {

                                origCasesOrdered.setNumber(resultSet.getInt(1));
                                origBottlesOrdered.setNumber(resultSet.getInt(2));
                                origStockItemID = resultSet.getLong(3);

                                // Item without a stock item has no stock to adjust against
                                if (origStockItemID == 0) {

                                    // With the originals at 0, the whole current quantity is
                                    // taken, as when a back-order row first gets a stock item.
                                    origCasesOrdered.setNumber(0);
                                    origBottlesOrdered.setNumber(0);

                                }

                            }

                            // Close cursor
                            resultSet.close();

                        } catch (SQLException ex) {

                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

                        } catch (Exception ex) {

                            throw ex;

                        }

                        // Update record
                        saveStatement = " update tblSalesOrderItem set"
                                + "    StockItemID = " + stockItemID + ","
                                + "        UnitCost = " + unitCost.getAmount() + ","
                                + "        UnitPrice = " + unitPrice.getAmount() + ","
                                + "\t UnitProductDuty = " + unitProductDuty.getAmount() + ","
                                + "\t UnitDuty = " + unitDuty.getAmount() + ","
                                + "\t CasesOrdered = " + casesOrdered.getNumber() + ","
                                + "\t BottlesOrdered = " + bottlesOrdered.getNumber() + ","
                                + "\t TotalCost = " + totalCost.getAmount() + ","
                                + "\t TotalPrice = " + totalPrice.getAmount() + ","
                                + "\t TotalProductDuty = " + totalProductDuty.getAmount() + ","
                                + "\t TotalDuty = " + totalDuty.getAmount() + ","
                                + "\t TotalNetOfDuty = " + totalNetOfDuty.getAmount() + ","
                                + "\t CasesRemaining = " + casesRemaining.getNumber() + ","
                                + "\t TotalBottlesReLanded = " + totalBottlesReLanded + ","
                                + "\t ReLandedDutyAmount = " + reLandedDutyAmount + ","
                                + "\t NetTotalBottlesOrdered = " + netTotalBottlesOrdered
                                + " where"
                                + "\t SalesOrderID = " + salesOrderID
                                + " and"
                                + "\t ItemID = " + itemID;

                        // Update record
                        try {

                            DatabaseManager.executeUpdate("db_statement", saveStatement);

                            // Existing row: only the change moves stock. Example: stored 5 cases
                            // and 2 bottles, now 7 cases and 0 bottles, moves +2 cases and -2
                            // bottles.
                            if (updateStock) {

                                // Update stock case and bottle levels
                                SalesOrderItems.updateStock(parentFrame, stockItemID, productID,
                                        salesOrderID, itemID, casesOrdered.getNumber() - origCasesOrdered.getNumber(),
                                        bottlesOrdered.getNumber() - origBottlesOrdered.getNumber(), "Sales order item updated");

                            }

                            // Update allocation cases taken for warehouse
                            updateAllocationCasesTaken(warehouseID, customerID, productID,
                                    getOrderPlacedDate(), casesOrdered.getNumber() - origCasesOrdered.getNumber(),
                                    bottlesOrdered.getNumber() - origBottlesOrdered.getNumber());

                        } catch (SQLException ex) {

                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

                        } catch (Exception ex) {

                            throw ex;

                        }

                    }

                } catch (Exception ex) {

                    throw ex;

                }

            }

            // Every row has been written, so nothing is pending.
            modifiedRows = new Vector<Integer>();

        }

        /**
         * True if key 0 holds an item ID and that item exists for the order. A null key answers
         * false without a query, which is how new rows are told apart.
         */
        private boolean checkDBRow(int rowId) throws Exception {

            int itemID;

            boolean DBrecord = false;

            if (getKeyValueAt(rowId, 0) != null) {

                itemID = ((Integer) getKeyValueAt(rowId, 0)).intValue();

            } else {

                return false;

            }

            try {

                // Get record
                String query = " select"
                        + " 0"
                        + " from"
                        + "   tblSalesOrderItem"
                        + " where"
                        + "  SalesOrderID = " + salesOrderID
                        + " and"
                        + "    ItemID = " + itemID;

                resultSet = DatabaseManager.executeQuery("db_statement", query);

                if (resultSet.next()) {
                    // Exists on the database
                    DBrecord = true;
                } else {
                    // Does not exist on the database
                    DBrecord = false;
                }

                // Close cursor
                resultSet.close();

            } catch (SQLException ex) {

                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

            } catch (Exception ex) {

                throw ex;

            }

            return DBrecord;

        }

        /**
         * Next item ID for the order = highest existing ID + 1. With no items, max is null and
         * read as 0, so the first ID is 1. Rows saved in one pass get consecutive IDs, because
         * each insert runs before the next ID is asked for.
         */
        private int getItemID() throws Exception {

            int itemID = 0;

            String query = " select"
                    + " max(ItemID)"
                    + " from"
                    + "   tblSalesOrderItem"
                    + " where"
                    + "  SalesOrderID = " + salesOrderID;

            try {

                resultSet = DatabaseManager.executeQuery("db_statement", query);

                if (resultSet.next()) {
                    itemID = resultSet.getInt(1);
                }

                // Close cursor
                resultSet.close();

            } catch (SQLException ex) {

                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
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
         * Returns numRecords, the total count, not the page size.
         */
        public int getNumRecordSetRows() {

            return numRecords;

        }

        /**
         * True once loading has found no further rows.
         */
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
         * Every column is text; numbers and amounts are stored as formatted strings.
         */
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
                return String.class;
            }

            if (column == 10) {
                return String.class;
            }

            if (column == 11) {
                return String.class;
            }

            if (column == 12) {
                return String.class;
            }

            if (column == 13) {
                return String.class;
            }

            if (column == 14) {
                return String.class;
            }

            if (column == 15) {
                return String.class;
            }

            return Object.class;

        }

        /**
         * Editable: 4 cases, 5 bottles, 6 case price, 8 duty element, 9 total price and 11 total
         * duty. The other columns are looked up or computed.
         */
        public boolean isCellEditable(int row, int column) {

            boolean editable = false;

            if (column == 0 || column == 1 || column == 2 || column == 3
                    || column == 13 || column == 7 || column == 10 || column == 12
                    || column == 14 || column == 15) {
                editable = false;
            } else {
                editable = true;
            }

            return editable;

        }

        /**
         * Out-of-range indexes throw from Vector.
         */
        public Object getValueAt(int aRow, int aColumn) {
            Vector<Object> row = rows.elementAt(aRow);
            return row.elementAt(aColumn);
        }

        public Object getKeyValueAt(int aRow, int aColumn) {

            Vector<Object> key = keys.elementAt(aRow);

            return key.elementAt(aColumn);

        }

        /**
         * Stores an edit. Amount columns 6, 8, 9 and 11 are parsed and reformatted. Quantity
         * columns 4 and 5 are parsed and, when changed, checked against stock and allocations.
         * Invalid input shows an error and leaves the cell unchanged. Unless refresh is set, it
         * then recalculates row and order totals, updates cases remaining and net cases, and saves
         * through the owner when a quantity really changed.
         */
        public void setValueAt(Object value, int row, int column) {

            String currencySymbol;

            LightAmountField amnt;
            LightNumberField num;
            LightNumberField oldCasesOrdered = new LightNumberField();
            LightNumberField oldBottlesOrdered = new LightNumberField();
            LightNumberField newCasesOrdered = new LightNumberField();
            LightNumberField newBottlesOrdered = new LightNumberField();

            LightNumberField casesOrdered;
            LightNumberField casesRemaining;

            try {

                // Values before the edit, kept for the change test at the end.
                oldCasesOrdered.setNumber((String) getValueAt(row, 4));

            } catch (Exception ex) {

            }

            try {

                oldBottlesOrdered.setNumber((String) getValueAt(row, 5));

            } catch (Exception ex) {

            }

            // Nested writes made with refresh set also mark the row modified.
            if (modifiedRows.indexOf(new Integer(row)) < 0) {

                // Add row modified to vector
                modifiedRows.addElement(new Integer(row));

            }

            if (column == 6 || column == 8 || column == 9 || column == 11) {

                amnt = new LightAmountField();

                amnt.setAmountFormat(amountFormat);

                try {

                    // The symbol is shown only when the owner gives a non-empty one.
                    currencySymbol = getCurrencySymbol();

                    if (currencySymbol == null || currencySymbol.equals("")) {

                        amnt.getAmountFormat().setCurrencySymbol("");
                        amnt.getAmountFormat().setShowCurrencySymbol(false);

                    } else {

                        amnt.getAmountFormat().setCurrencySymbol(getCurrencySymbol());
                        amnt.getAmountFormat().setShowCurrencySymbol(true);

                    }

                } catch (Exception ex) {

                }

                try {

                    amnt.setAmount((String) value);
                    value = amnt.getText();

                } catch (Exception ex) {

                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    return;

                }

                // The edited case price and total price are copied into keys 6 and 8, where save
                // and calculatePriceAndDuty read them.
                if (column == 6) {

                    setKeyValueAt(amnt.getText(), row, 6);

                } else if (column == 9) {

                    setKeyValueAt(amnt.getText(), row, 8);

                }

            }

            if (column == 4 || column == 5) {

                num = new LightNumberField();

                try {

                    num.setNumber((String) value);
                    value = num.getText();

                    // The check runs only when the normalised text differs from the cell, so
                    // retyping the same number runs no queries.
                    if (!relandStock) {

                        if (!value.equals((String) getValueAt(row, column))) {

                            checkStockLevel(row, column, num.getNumber());

                        }

                    }

                    if (column == 4) {
                        newCasesOrdered.setNumber(num.getNumber());
                    }
                    if (column == 5) {
                        newBottlesOrdered.setNumber(num.getNumber());
                    }

                } catch (Exception ex) {

                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    return;

                }

            }

            // Get vector for data row
            Vector<Object> dataRow = rows.elementAt(row);

            // Set value for selected cell
            dataRow.setElementAt(value, column);

            // Update table for selected cell
            fireTableCellUpdated(row, column);

            // Nested writes stop here.
            if (refresh) {
                return;
            }

            // A change to a quantity or unit amount recomputes the row totals, then the order
            // totals.
            if (column == 6 || column == 8 || column == 4 || column == 5) {

                try {

                    calculatePriceAndDuty(row);
                    calculateTotalAmounts();

                } catch (Exception ex) {

                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

                }

            }

            // A typed total is kept as entered and only the order totals change. It is recomputed
            // the next time a quantity or unit amount is edited.
            if (column == 9 || column == 11) {

                try {

                    calculateTotalAmounts();

                } catch (Exception ex) {

                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

                }

            }

            // Cases remaining depends only on cases ordered, so it is refreshed for column 4
            // alone; refresh keeps the write from recursing.
            if (column == 4) {

                casesOrdered = new LightNumberField();
                casesRemaining = new LightNumberField();

                try {

                    casesOrdered.setNumber((String) value);
                    casesRemaining.setNumber(getCasesRemaining(row, casesOrdered.getNumber()));

                    refresh = true;
                    setValueAt(casesRemaining.getText(), row, 13);
                    refresh = false;

                } catch (Exception ex) {

                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

                }

            }

            // Net cases come from both quantities less the re-landed bottles.
            if (column == 4 || column == 5) {

                try {

                    calculateNetCasesOrdered(row);

                } catch (Exception ex) {

                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

                }

            }

            // Saves through the owner only when the number actually changed. Example: changing 3
            // to 3 saves nothing, while 3 to 4 saves. A failed save reopens the cell for another
            // try.
            if ((column == 4 && newCasesOrdered.getNumber() != oldCasesOrdered.getNumber())
                    || (column == 5 && newBottlesOrdered.getNumber() != oldBottlesOrdered.getNumber())) {

                try {

                    // Save changes to database
                    actionSave();

                } catch (Exception ex) {

                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    editCell(row, column);

                }

            }

        }

		/**
		 * Checks a new quantity before it is stored. It builds the row's quantities with the new
		 * value, checks that the stock item can cover the increase over what is stored, and checks
		 * allocations on the full total. Example: at 6 per case with 2 cases stored and 5 now, 30
		 * - 12 = 18 more bottles are checked against the item's remaining bottles, while
		 * allocations see all 30.
		 */
		private void checkStockLevel(int row, int column, int value) throws Exception {

            // initialise the cases and bottles ordered values
            LightNumberField casesOrdered = new LightNumberField();
            LightNumberField bottlesOrdered = new LightNumberField();
            if (column == 4) casesOrdered.setNumber(value); else
                try { casesOrdered.setNumber((String)getValueAt(row, 4)); } catch (Exception ex) {}
            if (column == 5) bottlesOrdered.setNumber(value); else
                try { bottlesOrdered.setNumber((String)getValueAt(row, 5)); } catch (Exception ex) {}

            // get the product/stock item IDs
            long productID = (Long)getKeyValueAt(row, 1);
            long stockItemID = (Long)getKeyValueAt(row, 2);
            boolean hasAllocations = false;
            boolean firstComeFirstServed = false;
            int bottlesPerCase = 0;

            int totalBottlesOrdered = 0;
            int totalBottlesOrderedAllocations = 0;
            int totalBottlesAvailable = 0;

            try {

                String query =
                        " select " +
                        "        BottlesPerCase, " +
                        "        HasAllocations, " +
                        "        FirstComeFirstServed " +
                        " from   tblProduct " +
                        " where  ID = " +
                        productID;
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    bottlesPerCase = resultSet.getInt(1);
                    String hasAllocationsStr = resultSet.getString(2);
                    String firstComeFirstServedStr = resultSet.getString(3);
                    if ((hasAllocationsStr != null) && (hasAllocationsStr.equals("T"))) {
                        hasAllocations = true;
                    }
                    if ((firstComeFirstServedStr != null) && (firstComeFirstServedStr.equals("T"))) {
                        firstComeFirstServed = true;
                    }
                }
                resultSet.close();
                totalBottlesOrdered = (casesOrdered.getNumber() * bottlesPerCase) + bottlesOrdered.getNumber();
                // The full total is kept for allocations because getBottlesTaken leaves this order
                // out.
                totalBottlesOrderedAllocations = totalBottlesOrdered;

                // if this is not a new row then get the original row values to deduct their contribution
                // to the totalBottlesOrdered for the stock item
                if (checkDBRow(row)) {

                    // get the stock item ordered bottles for the row in the database
                    int itemID = ((Integer)getKeyValueAt(row, 0)).intValue();
                    query =
                            " select CasesOrdered, " +
                            "        BottlesOrdered " +
                            " from   tblSalesOrderItem " +
                            " where  SalesOrderID = " +
                            salesOrderID +
                            " and    ItemID = " +
                            itemID;
                    resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next()) {
                        int origCasesOrdered = resultSet.getInt(1);
                        int origBottlesOrdered = resultSet.getInt(2);
                        int origTotalBottlesOrdered = (origCasesOrdered * bottlesPerCase) + origBottlesOrdered;
                        totalBottlesOrdered -= origTotalBottlesOrdered;
                    }
                    resultSet.close();

                }

                // check the stock item total bottles available (cases/bottles) when it is referenced (assuming it is required for the order)
                if (stockItemID != 0) {

                    // Runs only when a stock item is set; a back-order row with stock item 0 skips
                    // this test.
                    query =
                            " select TotalBottles " +
                            " from   tblStockItem " +
                            " where  ID = " +
                            stockItemID;
                    resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next()) {
                        totalBottlesAvailable = resultSet.getInt(1);
                    }
                    resultSet.close();
                    if (totalBottlesOrdered > totalBottlesAvailable) {
                        throw new Exception("There is not enough stock available on the stock item");
                    }

                }

                // if the product has allocations set check its cases/bottles available when it is referenced
                // (assuming they are required for the order)
                if (hasAllocations) {

                    // check the allocations
                    checkAllocations(row, productID, bottlesPerCase, totalBottlesOrderedAllocations, firstComeFirstServed);

                }

	        }

            // catch the sql exceptions
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

		}

        /**
         * Checks that the customer's allocation can cover totalBottlesOrdered. Orders for the
         * warehouse's own reserve customer pass. Otherwise the customer must have allocations, and
         * available bottles = allocated cases x bottles per case, rounded, less the bottles taken
         * by other orders. Example: 10 cases at 6 per case are 60 bottles, and 42 taken leave 18.
         * Ordering 24 is 6 short, which adds 1 case to the allocation under first come first
         * served and throws otherwise.
         */
        private void checkAllocations(int row, long productID, int bottlesPerCase, int totalBottlesOrdered, boolean firstComeFirstServed) throws Exception {

            // determine whether the order's warehouse is a reserve account and if so, get its reserve customer ID
            boolean reserveAccount = false;
            int reserveCustomerID = 0;
            String query =
                    " select ReserveAccount, " +
                    "        ReserveCustomerID " +
                    " from   tblWarehouse " +
                    " where  ID = " +
                    warehouseID;
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    String reserveAccountStr = resultSet.getString(1);
                    reserveCustomerID = resultSet.getInt(2);
                    if ((reserveAccountStr != null) && (reserveAccountStr.equals("T"))) {
                        reserveAccount = true;
                    }
                }
                resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception ex) {
                throw ex;
            }
            // if the order is on the customer's reserve account then exit
            // no allocations needs to be check (stock item availability should have been checked)
            if (reserveAccount && (reserveCustomerID == customerID)) {
                return;
            }

            // check whether the customer has an allocation set
            boolean hasAllocations = false;
            float totalCasesAllocated = 0;
            int totalBottlesAllocated = 0;
            query =
                    " select HasAllocations " +
                    " from   tblCustomer " +
                    " where  ID = " +
                    customerID;
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    String hasAllocationsStr = resultSet.getString(1);
                    if ((hasAllocationsStr != null) && (hasAllocationsStr.equals("T"))) {
                        hasAllocations = true;
                    }
                }
                resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception ex) {
                throw ex;
            }
            if (!hasAllocations) {
                throw new Exception("The customer does not have an allocation");
            }

            // get the total number of cases allocated to the customer
            query =
                    " select SUM(tblCustomerProductAllocation.CasesAllocated) " +
                    " from   tblCustomerProductAllocation left join tblProductAllocation on " +
                    "        tblProductAllocation.ID = tblCustomerProductAllocation.ProductAllocationID " +
                    " where  tblCustomerProductAllocation.CustomerID = " +
                    customerID +
                    " and    tblProductAllocation.ProductID = " +
                    productID;
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                	totalCasesAllocated = resultSet.getFloat(1);
                	// Allocated cases can be fractional, so they are turned into a whole number of
                	// bottles.
                	totalBottlesAllocated = (int)Params.round((totalCasesAllocated * bottlesPerCase), 0);
                }
                resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception ex) {
                throw ex;
            }

            // get the total number of bottles taken by the customer
            int bottlesTaken = getBottlesTaken(productID);

            // determine whether there are enough bottles available
            int bottlesAvailable = totalBottlesAllocated - bottlesTaken;
            if (totalBottlesOrdered > bottlesAvailable) {
                // if the first-come-first-served feature has been set then try to adjust the customer allocation
                if (firstComeFirstServed && hasAllocations) {
                    int additionalBottles = totalBottlesOrdered - bottlesAvailable;
                    updateCustomerAllocation(productID, bottlesPerCase, additionalBottles);
                } else {
                    throw new Exception(
                        "Total bottles ordered (" + totalBottlesOrdered + ") exceeds the number of bottles available on the customer's allocations (" + bottlesAvailable + ")");
                }
            }

        }

        /**
         * Extends the customer's share of the latest product allocation by the missing bottles,
         * counted as cases, if the allocation has that many unassigned. Example: 6 bottles at 6
         * per case need 1.0 case; with NumCases 100 and 99.5 already shared out, 0.5 < 1.0 and it
         * throws. Otherwise it adds to the customer's row, or inserts one with CasesTaken 0 and
         * both email flags "F".
         */
        private void updateCustomerAllocation(long productID, int bottlesPerCase, int additionalBottles) throws Exception {

            // get the additional bottles in terms of cases to inspect the product allocation
            float additionalCases = (float)additionalBottles / (float)bottlesPerCase;

            // get the order date to restrict the allocation effective date
            LightDateField effectiveDate = new LightDateField();
            effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            try {
                if ((getOrderPlacedDate() != null) && (!getOrderPlacedDate().equals(""))) {
                    effectiveDate.setDate(getOrderPlacedDate());
                } else {
                    effectiveDate.setDate(Params.getCurrentDate());
                }
            } catch (Exception ex) {
                effectiveDate.setDate(Params.getCurrentDate());
            }

            // get the latest product allocation, which is effective on or before the order placed date
            int allocationID = 0;
            float allocationNumCases = 0;
            float allocationNumCasesAvailable = 0;
            String query =
                    " select ID, " +
                    "        NumCases " +
                    " from   tblProductAllocation " +
                    " where  ProductID = " +
                    productID +
                    " and    AllocationDate <= " +
                    effectiveDate.getDBQueryDate() +
                    " order by AllocationDate desc";
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    allocationID = resultSet.getInt(1);
                    allocationNumCases = resultSet.getFloat(2);
                }
                resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception ex) {
                throw ex;
            }

            // get the number of cases available on the allocation
            query =
                    " select SUM(CasesAllocated) " +
                    " from   tblCustomerProductAllocation " +
                    " where  ProductAllocationID = " +
                    allocationID;
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    float numCasesAllocated = resultSet.getFloat(1);
                    // Unassigned cases = the allocation's NumCases less the sum given to all
                    // customers.
                    allocationNumCasesAvailable = allocationNumCases - numCasesAllocated;
                }
                resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception ex) {
                throw ex;
            }
            if (allocationNumCasesAvailable < additionalCases) {
                throw new Exception(
                    "Can't update the customer allocation, additional cases required (" + additionalCases + ") exceeds the number of cases available on the product allocation (" + allocationNumCasesAvailable + ")");
            }

            // build the update statement
            String saveStatement = "";
            boolean exists = false;
            query =
                    " select 0 " +
                    " from   tblCustomerProductAllocation " +
                    " where  CustomerID = " +
                    customerID +
                    " and    ProductAllocationID = " +
                    allocationID;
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

            if (exists) {
                saveStatement =
                        " update tblCustomerProductAllocation " +
                        " set    CasesAllocated = CasesAllocated + " + additionalCases +
                        " where  CustomerID = " +
                        customerID +
                        " and    ProductAllocationID = " +
                        allocationID;
            } else {
                saveStatement =
                        " insert into tblCustomerProductAllocation " +
                        "   (CustomerID, " +
                        "    ProductAllocationID, " +
                        "    CasesAllocated, " +
                        "    CasesTaken, " +
                        "    Email1Sent, " +
                        "    Email2Sent) " +
                        " values (" +
                        customerID +
                        "," +
                        allocationID +
                        "," +
                        additionalCases +
                        "," +
                        "0" +
                        ",'F','F')" +
                        "";
            }
            try {
                DatabaseManager.executeUpdate("db_statement", saveStatement);
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception ex) {
                throw ex;
            }

        }

        /**
         * Bottles of the product the customer has already taken since the first allocation date,
         * leaving out this order. It adds other sales orders less their re-landed bottles,
         * skipping any warehouse whose reserve customer is this customer. It then adds transfers
         * into, and subtracts transfers out of, the customer's reserve warehouses. Example: 20
         * cases at 6 per case less 6 re-landed is 114, plus 12 transferred in is 126, less 6
         * transferred out is 120. The transfer queries group by bottles per case, and only their
         * first row is read.
         */
        private int getBottlesTaken(long productID) throws Exception {

            int numBottlesTaken = 0;

            // get the date of the first product allocation to restrict the calculation of the number of bottles taken for the product
            LightDateField orderPlacedDateFrom = new LightDateField();
            orderPlacedDateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            // Ascending order makes the first row the earliest allocation date.
            String query =
                    " select AllocationDate " +
                    " from   tblProductAllocation " +
                    " where  ProductID = " +
                    productID +
                    " order by AllocationDate";
            try {
	            ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);
	            if (resultSet.next()) {
	                orderPlacedDateFrom.setDate(resultSet.getDate(1));
	            }
	            resultSet.close();
	        }

	        // catch the sql exceptions
	        catch (SQLException ex) {
	            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	        }

            // get the total bottles taken by the customer from the sales orders together with the reserve account transactions
            query =
                    " select tblWarehouse.ID, " +
                    "        tblWarehouse.ReserveAccount, " +
                    "        tblWarehouse.ReserveCustomerID, " +
                    "        tblProduct.BottlesPerCase, " +
                    "        SUM(tblSalesOrderItem.CasesOrdered), " +
                    "        SUM(tblSalesOrderItem.BottlesOrdered), " +
                    "        SUM(tblSalesOrderItem.TotalBottlesReLanded) " +
                    " from   ((tblSalesOrderItem left join tblSalesOrder on " +
                    "     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID) left join tblProduct on " +
                    "     tblProduct.ID = tblSalesOrderItem.ProductID) left join tblWarehouse on " +
                    "     tblWarehouse.ID = tblSalesOrder.WarehouseID " +
                    " where  tblSalesOrderItem.ProductID = " +
                    productID +
                    " and    tblSalesOrder.CustomerID = " +
                    customerID +
                    " and    tblSalesOrder.OrderPlacedDate >= " +
                    orderPlacedDateFrom.getDBQueryDate() +
                    " and    tblSalesOrder.ID <> " +
                    salesOrderID +
                    " group by tblWarehouse.ID, " +
                    "          tblWarehouse.ReserveAccount, " +
                    "          tblWarehouse.ReserveCustomerID, " +
                    "          tblProduct.BottlesPerCase";
            // Rows are grouped by warehouse, so each warehouse's reserve rule applies separately.
            try {
	            ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);
	            while (resultSet.next()) {
	            	// warehouse ID (read but not used)
	                resultSet.getLong(1);
	                // reserve account
	                String reserveAccountStr = resultSet.getString(2);
	                // reserve account customer ID
	                int reserveCustomerID = resultSet.getInt(3);
	                // bottles per case
	                int bottlesPerCase = resultSet.getInt(4);
	                // whole cases ordered
	                int wholeCasesOrdered = resultSet.getInt(5);
	                // loose bottles ordered
	                int looseBottlesOrdered = resultSet.getInt(6);
	                // total bottles re-landed
	                int totalBottlesReLanded = resultSet.getInt(7);
	                // determine whether the warehouse is a reserve account
	                boolean reserveAccount = false;
	                if ((reserveAccountStr != null) && (reserveAccountStr.equals("T"))) {
	                    reserveAccount = true;
	                }
	                // if the warehouse is a reserve account and the reserve account customer is the customer for the row being checked the bottles taken should not be counted
	                if (reserveAccount && (reserveCustomerID == customerID)) {
	                	continue;
	                }
	                // accumulate the result of the row
	                int totalBottlesOrdered = (wholeCasesOrdered * bottlesPerCase) + looseBottlesOrdered;
	                numBottlesTaken += totalBottlesOrdered;
	                numBottlesTaken -= totalBottlesReLanded;
	            }
	            resultSet.close();
	        }

	        // catch the sql exceptions
	        catch (SQLException ex) {
	            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	        }

            // count any bottles transferred to the customer's reserve account as taken
            query =
                    " select tblProduct.BottlesPerCase, " +
                    "        SUM(tblTransferOrderItem.CasesTransferred), " +
                    "        SUM(tblTransferOrderItem.BottlesTransferred) " +
                    " from   ((tblTransferOrderItem left join tblTransferOrder on " +
                    "     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID) left join tblProduct on " +
                    "     tblProduct.ID = tblTransferOrderItem.ProductID) left join tblWarehouse on " +
                    "     tblWarehouse.ID = tblTransferOrder.WarehouseID " +
                    " where  tblTransferOrderItem.ProductID = " +
                    productID +
                    " and    tblWarehouse.ReserveCustomerID = " +
                    customerID +
                    " and    tblTransferOrder.OrderPlacedDate >= " +
                    orderPlacedDateFrom.getDBQueryDate() +
                    " group by tblProduct.BottlesPerCase";
            try {
	            ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);
	            if (resultSet.next()) {
                    // bottles per case
                    int bottlesPerCase = resultSet.getInt(1);
	                // whole cases transferred
	                int wholeCasesTransferred = resultSet.getInt(2);
	                // bottles transferred
	                int looseBottlesTransferred = resultSet.getInt(3);
	                // accumulate the result of the row
	                int totalBottlesTransferred = (wholeCasesTransferred * bottlesPerCase) + looseBottlesTransferred;
	                numBottlesTaken += totalBottlesTransferred;
	            }
	            resultSet.close();
	        }

	        // catch the sql exceptions
	        catch (SQLException ex) {
	            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	        }

            // deduct any bottles transferred from the customer's reserve account from the bottles taken
            query =
                    " select tblProduct.BottlesPerCase, " +
                    "        SUM(tblTransferOrderItem.CasesTransferred), " +
                    "        SUM(tblTransferOrderItem.BottlesTransferred) " +
                    " from   ((tblTransferOrderItem left join tblTransferOrder on " +
                    "     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID) left join tblProduct on " +
                    "     tblProduct.ID = tblTransferOrderItem.ProductID) left join tblWarehouse on " +
                    "     tblWarehouse.ID = tblTransferOrder.OldWarehouseID " +
                    " where  tblTransferOrderItem.ProductID = " +
                    productID +
                    " and    tblWarehouse.ReserveCustomerID = " +
                    customerID +
                    " and    tblTransferOrder.OrderPlacedDate >= " +
                    orderPlacedDateFrom.getDBQueryDate() +
                    " group by tblProduct.BottlesPerCase";
            try {
	            ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);
	            if (resultSet.next()) {
                    // bottles per case
                    int bottlesPerCase = resultSet.getInt(1);
	                // whole cases transferred
	                int wholeCasesTransferred = resultSet.getInt(2);
	                // bottles transferred
	                int looseBottlesTransferred = resultSet.getInt(3);
	                // accumulate the result of the row
	                int totalBottlesTransferred = (wholeCasesTransferred * bottlesPerCase) + looseBottlesTransferred;
	                numBottlesTaken -= totalBottlesTransferred;
	            }
	            resultSet.close();
	        }

	        // catch the sql exceptions
	        catch (SQLException ex) {
	            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	        }

	        return numBottlesTaken;

        }

		//--------------------------------------------------------------------------------
		public void calculatePriceAndDuty(int row) throws Exception
		//--------------------------------------------------------------------------------
		{
			// Reprices one row. Unit cost and price come from keys 5 and 6, case duties from
			// columns 7 and 8, and quantities from columns 4 and 5; per-bottle values divide by
			// bottles per case. Example: 3 cases and 4 bottles at 6 per case, with case price
			// 60.00 and product duty 12.00, give total price 180 + 40 = 220.00, total product duty
			// 36 + 8 = 44.00 and net 176.00. The duty element total is non-zero only when duty is
			// added.
			long productID = ((Long)(getKeyValueAt(row, 1))).longValue();
			LightNumberField  casesOrdered        = new LightNumberField();
			LightNumberField  bottlesOrdered      = new LightNumberField();
			try
			{
				amountFormat.setCurrencySymbol(getCurrencySymbol());
			}
			catch (Exception error) // keep the current currency symbol if it cannot be read
			{
			}

			LightAmountField  caseCost            = new LightAmountField();
			caseCost.setAmountFormat(amountFormat);
			LightAmountField  bottleCost          = new LightAmountField();
			bottleCost.setAmountFormat(amountFormat);
			LightAmountField  casePrice           = new LightAmountField();
			casePrice.setAmountFormat(amountFormat);
			LightAmountField  bottlePrice         = new LightAmountField();
			bottlePrice.setAmountFormat(amountFormat);
			LightAmountField  caseProductDuty     = new LightAmountField();
			caseProductDuty.setAmountFormat(amountFormat);
			LightAmountField  caseDuty            = new LightAmountField();
			caseDuty.setAmountFormat(amountFormat);
			LightAmountField  bottleProductDuty   = new LightAmountField();
			bottleProductDuty.setAmountFormat(amountFormat);
			LightAmountField  bottleDuty          = new LightAmountField();
			bottleDuty.setAmountFormat(amountFormat);
			LightAmountField  totalCost           = new LightAmountField();
			totalCost.setAmountFormat(amountFormat);
			LightAmountField  totalPrice          = new LightAmountField();
			totalPrice.setAmountFormat(amountFormat);
			LightAmountField  totalProductDuty    = new LightAmountField();
			totalProductDuty.setAmountFormat(amountFormat);
			LightAmountField  totalDuty           = new LightAmountField();
			totalDuty.setAmountFormat(amountFormat);
			LightAmountField  totalNetOfDuty      = new LightAmountField();
			totalNetOfDuty.setAmountFormat(amountFormat);

			try
			{
				caseCost.setAmount((String)(getKeyValueAt(row, 5)));
			}
			catch (Exception e){}
			try
			{
				casePrice.setAmount((String)(getKeyValueAt(row, 6)));
			}
			catch (Exception e){}
			try
			{
				caseProductDuty.setAmount((String)(getValueAt(row, 7)));
			}
			catch (Exception e){}
			try
			{
				caseDuty.setAmount((String)(getValueAt(row, 8)));
			}
			catch (Exception e){}
			try
			{
				casesOrdered.setNumber((String)(getValueAt(row, 4)));
			}
			catch (Exception e){}
			try
			{
				bottlesOrdered.setNumber((String)(getValueAt(row, 5)));
			}
			catch (Exception e){}

			// With no product, the per-bottle values stay 0, so only whole cases count.
			if(productID > 0)
			{
				String query = " select BottlesPerCase"
						+ " from   tblProduct"
						+ " where  ID = " + productID;

				try
				{
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

					if(resultSet.next())
					{
						int bottlesPerCase = resultSet.getInt(1);
						if(bottlesPerCase > 0)
						{
							// Bottle cost and price are set only when bottles per case is
							// positive.
							bottleCost.setAmount(caseCost.getAmount() / (double)bottlesPerCase);
							bottlePrice.setAmount(casePrice.getAmount() / (double)bottlesPerCase);
						}

						// product duty per bottle is always set; duty per bottle only when duty is added to the order
						bottleProductDuty.setAmount(caseProductDuty.getAmount() / bottlesPerCase);
						if(!addDutyToOrder)
						{
							bottleDuty.setAmount(0.0);
						}
						else
						{
							bottleDuty.setAmount(caseDuty.getAmount() / bottlesPerCase);
						}
					}
					resultSet.close();
				}
				catch (SQLException e)
				{
					throw new Exception(e.getMessage() + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
				}
			}

			totalPrice.setAmount((casesOrdered.getNumber() * casePrice.getAmount()) + (bottlesOrdered.getNumber() * bottlePrice.getAmount()));
			totalProductDuty.setAmount((casesOrdered.getNumber() * caseProductDuty.getAmount()) + (bottlesOrdered.getNumber() * bottleProductDuty.getAmount()));
			totalDuty.setAmount((casesOrdered.getNumber() * caseDuty.getAmount()) + (bottlesOrdered.getNumber() * bottleDuty.getAmount()));
			totalNetOfDuty.setAmount(totalPrice.getAmount() - totalProductDuty.getAmount());

			// refresh makes each write below only store its value, so the totals are set without
			// re-entering this method.
			refresh = true;

			setValueAt(totalPrice.getText(), row, 9);
			setKeyValueAt(totalPrice.getText(), row, 8);  // also store the formatted total price in the key column

			setValueAt(totalProductDuty.getText(), row, 10);
			setValueAt(totalDuty.getText(), row, 11);
			setValueAt(totalNetOfDuty.getText(), row, 12);

			refresh = false;
		}

		//--------------------------------------------------------------------------------
		public void calculateTotalAmounts() throws Exception
		//--------------------------------------------------------------------------------
		{
			// Works out the order totals and charges and sends them to the owner. It sums each
			// row's total price, product duty and duty element, and net of duty as price less
			// product duty. Given a customer postcode, it picks a distribution band from the
			// warehouse's tariff and prices the order by litres or by cases, never below the
			// band's minimum. It then adds the pallet service charge and sends the rounded totals,
			// cases and weight.
			double totalPriceValue = 0.0;
			double totalProductDutyValue = 0.0;
			double totalDutyValue = 0.0;
			double totalNetOfDutyValue = 0.0;
			double totalDistributionCharge = 0.0;
			float minimumDistributionCharge = 0;
			double totalNumberOfCases = 0;
			double totalNumberOfCases6pack = 0; // cases holding 6 litres or less, counted apart for the distribution charge
			double totalNumberOfCases12pack = 0; // cases holding more than 6 litres
			double totalNumberOfLitres = 0;
			int distributionBandRateID = 0;
			int litresOrCases = 0;
			double totalPalletServiceCharge = 0.0;

			try
			{
				amountFormat.setCurrencySymbol(getCurrencySymbol());
			}
			catch (Exception error) // keep the current currency symbol if it cannot be read
			{
			}

			LightAmountField totalPrice       = new LightAmountField();
			totalPrice.setAmountFormat(amountFormat);
			LightAmountField totalProductDuty = new LightAmountField();
			totalProductDuty.setAmountFormat(amountFormat);
			LightAmountField totalDuty        = new LightAmountField();
			totalDuty.setAmountFormat(amountFormat);

			String customerPostcode = getCustomerPostcode();

// find distribution charges -----------------------------------------------------------------------------------

			try
			{
				// With no postcode there is no band, so the distribution charge stays 0.
				if(customerPostcode != null && !customerPostcode.equals(""))
				{
					boolean reserveAccount = false;
					int reserveParentWarehouseID = 0;

					String query = " select ReserveAccount,"
							+ "        ReserveParentWarehouseID"
							+ " from   tblWarehouse"
							+ " where  ID = " + warehouseID;

					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

					if(resultSet.next())
					{
						String reserveAccountStr = resultSet.getString(1);
						reserveParentWarehouseID = resultSet.getInt(2);

						if(reserveAccountStr != null && reserveAccountStr.equals("T"))
							reserveAccount = true;
					}

					resultSet.close();

					// find the distribution tariff band for the customer postcode (reserve accounts use the parent warehouse)

					query = " select Postcode,"
							+ "\t     BandRateID"
							+ " from   tblDistributionTariff";

					// A reserve account uses its parent warehouse's tariff when one is set.
					if(reserveAccount && reserveParentWarehouseID != 0)
						query += " where  WarehouseID = " + reserveParentWarehouseID;
					else
						query += " where  WarehouseID = " + warehouseID;

					// Tariffs share the postcode's first character, and descending order puts
					// longer prefixes ahead of their shorter forms. Example: for "AB12 3CD" with
					// tariffs "AB1", "AB" and "A", "AB1" comes first and is the first one the
					// postcode starts with, so it wins.
					query += " and    Postcode like '" + customerPostcode.substring(0, 1).replace("'", "''") + "%'"
							 + " order by Postcode desc";

					resultSet = DatabaseManager.executeQuery("db_statement", query);

					while(resultSet.next())
					{
						String postcode = resultSet.getString(1);
						int rateID = resultSet.getInt(2);

						if(postcode != null && customerPostcode.indexOf(postcode.trim()) == 0)
						{
							distributionBandRateID = rateID;
							break;
						}
					}
					resultSet.close();

					// Only when a band is found: its minimum charge, and whether it prices by
					// litres (1) or by cases (2), taken from the first cost row.
					if(distributionBandRateID > 0)
					{
						// get minimum distribution cost

						query = " select MinimumCost"
								+ " from   tblDistributionBandRate"
								+ " where  ID = " + distributionBandRateID;

						resultSet = DatabaseManager.executeQuery("db_statement", query);

						if(resultSet.next())
						{
							minimumDistributionCharge = resultSet.getFloat(1);
						}
						resultSet.close();

						// get distribution cost in Litres or Cases

						query = " select LitresOrCases"
								+ " from   tblDistributionBandRateCost"
								+ " where  BandRateID = " + distributionBandRateID;

						resultSet = DatabaseManager.executeQuery("db_statement", query);

						if(resultSet.next())
						{
							litresOrCases = resultSet.getInt(1);
						}
						resultSet.close();
					}
				}
		// sum row totals and count cases or litres for the distribution charge

				for(int row = 0; row < getRowCount(); row++)
				{
					// All three parses come before any sum, so a row that fails to parse adds
					// nothing to the money totals.
					try
					{
						totalPrice.setAmount((String)getValueAt(row, 9));
						totalProductDuty.setAmount((String)getValueAt(row, 10));
						totalDuty.setAmount((String)getValueAt(row, 11));

						totalPriceValue += totalPrice.getAmount();
						totalProductDutyValue += totalProductDuty.getAmount();
						totalDutyValue += totalDuty.getAmount();
						totalNetOfDutyValue += totalPrice.getAmount() - totalProductDuty.getAmount();
					}
					catch (Exception e){}

					// When pricing by cases, each row needs the product's bottles per case and
					// litres per bottle to size its cases.
					if(litresOrCases == 2)
					{
						long productID = ((Long)(getKeyValueAt(row, 1))).longValue();
						int bottlesPerCase = 0;
						float volumeOfLiquid = 0;

						if(productID > 0)
						{
							String query = " select BottlesPerCase,"
									+ "        VolumeOfLiquid"
									+ " from   tblProduct"
									+ " where  ID = " + productID;

							try
							{
								ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

								if(resultSet.next())
								{
									bottlesPerCase = resultSet.getInt(1);
									volumeOfLiquid = resultSet.getFloat(2);
								}
								resultSet.close();
							}
							catch (SQLException e)
							{
								throw new Exception(e.getMessage() + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
							}
						}

						if(bottlesPerCase * volumeOfLiquid <= 6) // cases of 6 litres or less count as half a case
							totalNumberOfCases6pack += getNumberOfCasesForDistribution(row);
						else
							totalNumberOfCases12pack += getNumberOfCasesForDistribution(row);
					}

					if(litresOrCases == 1)
					{
						totalNumberOfLitres += getNumberOfLitresForDistribution(row);
					}
				}

				// When pricing by litres, the band row whose range contains the order's litres
				// gives the charge. Example: 45 litres falls in a 0 to 50 row.
				if(litresOrCases == 1)
				{
					if(totalNumberOfLitres > 0 && distributionBandRateID > 0)
					{
						String query = " select DistributionCost"
								+ " from   tblDistributionBandRateCost"
								+ " where  BandRateID = " + distributionBandRateID
								+ " and    LitresOrCases = " + 1
								+ " and    ValueFrom <= " + totalNumberOfLitres
								+ " and    ValueTo >= " + totalNumberOfLitres;

							ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

						if(resultSet.next())
						{
							float charge = resultSet.getFloat(1);
							totalDistributionCharge = charge;
						}
						resultSet.close();
					}
				}

				if(litresOrCases == 2)
				{
					// Example: 10 large and 5 small cases give 10 + ceil(2.5) = 13 cases for the
					// band lookup.
					totalNumberOfCases = totalNumberOfCases12pack + (float)(java.lang.Math.ceil(totalNumberOfCases6pack / 2.0));

					if(totalNumberOfCases > 0 && distributionBandRateID > 0)
					{
						String query = " select DistributionCost"
								+ " from   tblDistributionBandRateCost"
								+ " where  BandRateID = " + distributionBandRateID
								+ " and    LitresOrCases = " + 2
								+ " and    ValueFrom <= " + totalNumberOfCases
								+ " and    ValueTo >= " + totalNumberOfCases;

							ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

						if(resultSet.next())
						{
							float charge = resultSet.getFloat(1);
							totalDistributionCharge = charge;
						}
						resultSet.close();
					}
				}
			}
			catch (SQLException e)
			{
				throw new Exception(e.getMessage() + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
			}
			catch (Exception e)
			{
				throw e;
			}

				// if below minimum, set cost = minimum
			if(totalDistributionCharge < minimumDistributionCharge)
				totalDistributionCharge = minimumDistributionCharge;

// find pallet service charge ------------------------------------------------------------------------------------------

			totalPalletServiceCharge = getTotalPalletServiceCharge();

// save results ---------------------------------------------------------------------------------------------------------

			setTotalPrice(Params.round(totalPriceValue, 2));
			// Money totals go to the owner rounded to 2 places; the distribution and pallet
			// charges go as computed.
			setTotalProductDuty(Params.round(totalProductDutyValue, 2));
			setTotalDuty(Params.round(totalDutyValue, 2));
			setTotalNetOfDuty(Params.round(totalNetOfDutyValue, 2));
			setDistributionCharge(totalDistributionCharge, totalPalletServiceCharge);
			// Cases and weight are recomputed over all rows.
			setTotalNumberOfCases(getTotalNumberOfCases());
			setTotalOrderWeight(getTotalOrderWeight());
		}

		// returns the number of cases that the cases and bottles ordered represent
		//--------------------------------------------------------------------------------
		private float getNumberOfCasesForDistribution(int row) throws Exception
		//--------------------------------------------------------------------------------
		{
			// Cases a row stands for, with bottles as fractions. Example: 2 cases and 3 bottles at
			// 6 per case give 15 / 6 = 2.5. No product, or no bottles per case, gives 0.
			float numberOfCases = 0;
			int totalBottles = 0;
			LightNumberField casesOrdered = new LightNumberField();
			LightNumberField bottlesOrdered = new LightNumberField();

			try
			{
				casesOrdered.setNumber((String)(getValueAt(row, 4)));
			}
			catch (Exception e){}
			try
			{
				bottlesOrdered.setNumber((String)(getValueAt(row, 5)));
			}
			catch (Exception e){}

			long productID = ((Long)(getKeyValueAt(row, 1))).longValue();

			if(productID > 0)
			{
				String query = " select BottlesPerCase"
						+ " from   tblProduct"
						+ " where  ID = " + productID;

				try
				{
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
		
					if(resultSet.next())
					{
						int bottlesPerCase = resultSet.getInt(1);
						if(bottlesPerCase > 0)
						{
							totalBottles = (casesOrdered.getNumber() * bottlesPerCase) + bottlesOrdered.getNumber();
							numberOfCases = (float)totalBottles / (float)bottlesPerCase;
						}
					}
					resultSet.close();
				}
				catch (SQLException e)
				{
					throw new Exception(e.getMessage() + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
				}
			}
			return numberOfCases;
		}

		// returns the number of litres that the cases and bottles ordered represent
		//--------------------------------------------------------------------------------
		private float getNumberOfLitresForDistribution(int row) throws Exception
		//--------------------------------------------------------------------------------
		{
			// Litres a row stands for = total bottles x litres per bottle. Example: 15 bottles of
			// 0.75 give 11.25. No product, or no bottles per case, gives 0.
			float numberOfLitres = 0;
			int totalBottles = 0;
			LightNumberField casesOrdered = new LightNumberField();
			LightNumberField bottlesOrdered = new LightNumberField();

			try
			{
				casesOrdered.setNumber((String)(getValueAt(row, 4)));
			}
			catch (Exception e){}
			try
			{
				bottlesOrdered.setNumber((String)(getValueAt(row, 5)));
			}
			catch (Exception e){}

			long productID = ((Long)(getKeyValueAt(row, 1))).longValue();

			if(productID > 0)
			{
				String query = " select BottlesPerCase,"
						+ "\t VolumeOfLiquid"
						+ " from   tblProduct"
						+ " where  ID = " + productID;

				try
				{
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
		
					if(resultSet.next())
					{
						int bottlesPerCase = resultSet.getInt(1);
						float litresPerBottle = resultSet.getFloat(2);

						if(bottlesPerCase > 0)
						{
							totalBottles = (casesOrdered.getNumber() * bottlesPerCase) + bottlesOrdered.getNumber();
							numberOfLitres = totalBottles * litresPerBottle;
						}
					}
					resultSet.close();
				}
				catch (SQLException e)
				{
					throw new Exception(e.getMessage() + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
				}
			}
			return numberOfLitres;
		}

		// works out the pallet service charge for the order from the tariff of the customer's pallet service zone
		
		//--------------------------------------------------------------------------------
		private float getTotalPalletServiceCharge() throws Exception
		//--------------------------------------------------------------------------------
		{
			// Pallet service charge, which is 0 unless the warehouse offers the service and the
			// customer has a zone. It reads the zone's pallet capacities and charges, splits cases
			// into small and large by litres per case, and turns them into pallets. Whole pallets
			// pay the full charge; the remainder pays full above 0.5, half above 0.25 and a
			// quarter above 0. Example: 50 small cases at 100 a pallet and 75 large at 60 a pallet
			// give 0.5 + 1.25 = 1.75, so one full pallet plus a full charge for the 0.75.
			float totalPalletServiceCharge = 0.0F;
			boolean palletServiceAvailable = false;
			String palletServiceZone = "";

			// check if pallets available from this warehouse
			String query = " select PalletServiceAvailable"
					+ " from   tblWarehouse"
					+ " where  ID = " + warehouseID;

			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
	
				if(resultSet.next())
				{
					String palletServiceAvail = resultSet.getString(1);
					if(palletServiceAvail != null && palletServiceAvail.equals("T"))
						palletServiceAvailable = true;
				}
				resultSet.close();
			}
			catch (SQLException e)
			{
				throw new Exception(e.getMessage() + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
			}

			// read zone that customer is located in
			query = " select PalletServiceZone"
					+ " from   tblCustomer"
					+ " where  ID = " + customerID;

			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

				if(resultSet.next())
				{
					palletServiceZone = resultSet.getString(1);
					if(palletServiceZone != null)
							palletServiceZone = palletServiceZone.trim();
					else
						palletServiceZone = "";
				}
				resultSet.close();
			}
			catch (SQLException e)
			{
				throw new Exception(e.getMessage() + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
			}

			// if the warehouse offers a pallet service and the customer has a zone
			if(palletServiceAvailable && palletServiceZone != null && !palletServiceZone.equals(""))
			{
				int num6PackItemsPerPallet = 0;
				int num12PackItemsPerPallet = 0;
				float quarterPalletCharge = 0.0F;
				float halfPalletCharge = 0.0F;
				float fullPalletCharge = 0.0F;

				// read pallet capacities and charges for the customer's zone
				query = " select tblPalletServiceCompany.Num6PackItemsPerPallet,"
						+ "\t tblPalletServiceCompany.Num12PackItemsPerPallet,"
						+ "\t tblPalletServiceCompanyTariff.QuarterPalletCharge,"
						+ "\t tblPalletServiceCompanyTariff.HalfPalletCharge,"
						+ "\t tblPalletServiceCompanyTariff.FullPalletCharge"

						+ " from   tblPalletServiceCompanyTariff,"
						+ "\t tblPalletServiceCompany"

						+ " where  tblPalletServiceCompany.ID = tblPalletServiceCompanyTariff.PalletServiceCompanyID"
						+ " and\t tblPalletServiceCompanyTariff.Zone = '" + palletServiceZone.replace("'", "''") + "'";

				try
				{
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
		
					// Only the first tariff row for the zone is used.
					if(resultSet.next())
					{
						num6PackItemsPerPallet = resultSet.getInt(1);
						num12PackItemsPerPallet = resultSet.getInt(2);
						quarterPalletCharge = resultSet.getFloat(3);
						halfPalletCharge = resultSet.getFloat(4);
						fullPalletCharge = resultSet.getFloat(5);
					}
					resultSet.close();
				
					// now calc how many pallets are used for this request
					float num6PackCases = 0;
					float num12PackCases = 0;

					for(int row = 0; row < getRowCount(); row++)
					{
						long productID = ((Long)(getKeyValueAt(row, 1))).longValue();
						int bottlesPerCase = 0;
						float volumeOfLiquid = 0;

						if(productID > 0)
						{
							query = " select BottlesPerCase,"
									+ "        VolumeOfLiquid"
									+ " from   tblProduct"
									+ " where  ID = " + productID;

							try
							{
								resultSet = DatabaseManager.executeQuery("db_statement", query);

								if(resultSet.next())
								{
									bottlesPerCase = resultSet.getInt(1);
									volumeOfLiquid = resultSet.getFloat(2);
								}
								resultSet.close();
							}
							catch (SQLException e)
							{
								throw new Exception(e.getMessage() + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
							}
						}

						if(bottlesPerCase * volumeOfLiquid <= 6) // cases of 6 litres or less use the 6-pack pallet capacity
							num6PackCases += getNumberOfCasesForDistribution(row);
						else
							num12PackCases += getNumberOfCasesForDistribution(row);
					}

					float numberOfPallets = 0;
				
					if(num6PackCases > 0)
						numberOfPallets += num6PackCases / (float)num6PackItemsPerPallet;

					if(num12PackCases > 0)
						numberOfPallets += num12PackCases / (float)num12PackItemsPerPallet;

					// calc cost to use pallets at this rate
					int numWholePallets = (int)java.lang.Math.floor(numberOfPallets);

					if(numWholePallets > 0)
					{
						totalPalletServiceCharge += numWholePallets * fullPalletCharge;
						numberOfPallets -= numWholePallets; // make pallet count equal to remainder after full pallets added
					}

					// Each band clears the remainder, so at most one part-pallet charge is added.
					// Example: exactly 0.5 is not above 0.5, so it pays the half charge, and
					// exactly 0.25 pays the quarter charge.
					if(numberOfPallets > 0.50)
					{
						totalPalletServiceCharge += 1 * fullPalletCharge;
						numberOfPallets = 0;
					}

					if(numberOfPallets > 0.25)
					{
						totalPalletServiceCharge += 1 * halfPalletCharge;
						numberOfPallets = 0;
					}

					if(numberOfPallets > 0)
					{
						totalPalletServiceCharge += 1 * quarterPalletCharge;
						numberOfPallets = 0;
					}
				}
				catch (SQLException e)
				{
					throw new Exception(e.getMessage() + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
				}
			}

			return totalPalletServiceCharge;
		}

		//-----------------------------------------------------------------------
		private void calculateNetCasesOrdered(int rowId) throws Exception
		{
			// Net bottles = bottles ordered less bottles re-landed, stored in key 9 and shown as
			// cases in column 15. Example: 5 cases and 2 bottles at 6 per case are 32; less 8
			// re-landed gives 24, shown as 4.00.
			LightNumberField casesOrdered = new LightNumberField();
			LightNumberField bottlesOrdered = new LightNumberField();
			try
			{
				casesOrdered.setNumber((String)getValueAt(rowId, 4));
			}
			catch(Exception ex)
			{
			}
			try
			{
				bottlesOrdered.setNumber((String)getValueAt(rowId, 5));
			}
			catch(Exception ex)
			{
			}

			int totalBottlesReLanded = 0;
			if (getKeyValueAt(rowId, 3) != null)
			{
				totalBottlesReLanded = ((Integer)getKeyValueAt(rowId, 3)).intValue();
			}
			long productID = ((Long)getKeyValueAt(rowId, 1)).longValue();
			int bottlesPerCase = 0;
			String query = " select BottlesPerCase";
			query += " from   tblProduct";
			query += " where  ID = " + productID;
			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				if (resultSet.next())
				{
					bottlesPerCase = resultSet.getInt(1);
				}
				resultSet.close();
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			int totalBottlesOrdered = casesOrdered.getNumber() * bottlesPerCase + bottlesOrdered.getNumber();
			int netTotalBottlesOrdered = totalBottlesOrdered - totalBottlesReLanded;
			LightAmountField netCasesOrdered = new LightAmountField();
			netCasesOrdered.setAmount((float)netTotalBottlesOrdered / (float)bottlesPerCase);
			setKeyValueAt(new Integer(netTotalBottlesOrdered), rowId, 9);
			setValueAt(netCasesOrdered.getText(), rowId, 15);
		}

		//-----------------------------------------------------------------------
		public void setKeyValueAt(Object value, int row, int column)
		{
			// Changes a key without marking the row modified or firing an event.
			Vector<Object> keyRow = keys.elementAt(row);
			keyRow.setElementAt(value, column);
		}

		//-----------------------------------------------------------------------
		public boolean modified()
		{
			if (modifiedRows.isEmpty()) return false;
			else return true;
		}

		//-----------------------------------------------------------------------
		public float getTotalNumberOfCases() throws Exception
		{
			// Sum over the loaded rows of cases, with bottles as fractions. Example: 2 cases and 3
			// bottles at 6 per case plus 1 case at 12 per case give 2.5 + 1 = 3.5.
			float totalNumberOfCases = 0;
			LightNumberField casesOrdered = new LightNumberField();
			LightNumberField bottlesOrdered = new LightNumberField();
			for (int rowId = 0; rowId < rows.size(); rowId++)
			{
				try
				{
					casesOrdered.setNumber((String)getValueAt(rowId, 4));
				}
				catch(Exception ex)
				{
				}
				try
				{
					bottlesOrdered.setNumber((String)getValueAt(rowId, 5));
				}
				catch(Exception ex)
				{
				}
				long productID = ((Long)getKeyValueAt(rowId, 1)).longValue();
				if (productID > 0)
				{
					String query = " select BottlesPerCase";
					query += " from   tblProduct";
					query += " where  ID = " + productID;
					try
					{
						ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
						if (resultSet.next())
						{
							int bottlesPerCase = resultSet.getInt(1);
							if (bottlesPerCase > 0)
							{
								int totalBottles = casesOrdered.getNumber() * bottlesPerCase + bottlesOrdered.getNumber();
								float numberOfCases = (float)totalBottles / (float)bottlesPerCase;
								totalNumberOfCases = totalNumberOfCases + numberOfCases;
							}
						}
						resultSet.close();
					}
					catch (SQLException ex)
					{
						throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
					}
				}
			}
			return totalNumberOfCases;
		}

		//-----------------------------------------------------------------------
		public float getTotalOrderWeight() throws Exception
		{
			// Sum of total bottles x the product's full bottle weight, divided by 1000. Example:
			// 12 bottles weighing 1300 each give 15.6.
			float totalOrderWeight = 0;
			LightNumberField casesOrdered = new LightNumberField();
			LightNumberField bottlesOrdered = new LightNumberField();
			for (int rowId = 0; rowId < rows.size(); rowId++)
			{
				try
				{
					casesOrdered.setNumber((String)getValueAt(rowId, 4));
				}
				catch(Exception ex)
				{
				}
				try
				{
					bottlesOrdered.setNumber((String)getValueAt(rowId, 5));
				}
				catch(Exception ex)
				{
				}
				long productID = ((Long)getKeyValueAt(rowId, 1)).longValue();
				if (productID > 0)
				{
					String query = " select BottlesPerCase,";
					query += "        TotalFullWeightBottle";
					query += " from   tblProduct";
					query += " where  ID = " + productID;
					try
					{
						ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
						if (resultSet.next())
						{
							int bottlesPerCase = resultSet.getInt(1);
							float bottleWeight = resultSet.getFloat(2);
							if (bottlesPerCase > 0)
							{
								int totalBottles = casesOrdered.getNumber() * bottlesPerCase + bottlesOrdered.getNumber();
								totalOrderWeight = totalOrderWeight + (totalBottles * bottleWeight) / 1000;
							}
						}
						resultSet.close();
					}
					catch (SQLException ex)
					{
						throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
					}
				}
			}
			return totalOrderWeight;
		}

		//-----------------------------------------------------------------------
		private int getCasesRemaining(int row, int casesOrdered) throws Exception
		{
			// Cases left on the stock item after this row: the item's whole cases less only the
			// change over the stored cases, since the stored cases were already taken. Example: an
			// item with 20 cases, stored 5 and now 8, gives 20 - 3 = 17; a new row ordering 8
			// gives 12. No matching stock item gives 0.
			int casesRemaining = 0;
			long stockItemID = ((Long)getKeyValueAt(row, 2)).longValue();
			if (checkDBRow(row))
			{
				int itemID = ((Integer)getKeyValueAt(row, 0)).intValue();
				String query = " select CasesOrdered,";
				query += "        StockItemID";
				query += " from   tblSalesOrderItem";
				query += " where  SalesOrderID = " + salesOrderID;
				query += " and    ItemID = " + itemID;
				try
				{
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
					if (resultSet.next())
					{
						int origCasesOrdered = resultSet.getInt(1);
						long origStockItemID = resultSet.getLong(2);
						// The stored cases count only if the stored row had a stock item.
						if (origStockItemID != 0) casesOrdered = casesOrdered - origCasesOrdered;
					}
					resultSet.close();
				}
				catch (SQLException ex)
				{
					throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}
			}

			String query = " select WholeCases";
			query += " from   tblStockItem";
			query += " where  ID = " + stockItemID;
			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				if (resultSet.next())
				{
					int wholeCases = resultSet.getInt(1);
					casesRemaining = wholeCases - casesOrdered;
				}
				resultSet.close();
				return casesRemaining;
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
		}

		//-----------------------------------------------------------------------
		public void checkBackOrderItems() throws Exception
		{
			// Throws at the first loaded row whose stock item is 0.
			for (int rowId = 0; rowId < rows.size(); rowId++)
			{
				long stockItemID = ((Long)getKeyValueAt(rowId, 2)).longValue();
				if (stockItemID == 0)
				{
					throw new Exception("One or more sales order item has not been assigned to a stock item");
				}
			}
		}

		//-----------------------------------------------------------------------
		public boolean checkProducts() throws Exception
		{
			// Returns true at the first loaded row whose product has HasBottleNumbers "T".
			boolean warnHasBottleNumbers = false;
			for (int rowId = 0; rowId < rows.size(); rowId++)
			{
				long productID = ((Long)getKeyValueAt(rowId, 1)).longValue();
				if (productID > 0)
				{
					String query = " select HasBottleNumbers";
					query += " from   tblProduct";
					query += " where  ID = " + productID;
					try
					{
						ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
						if (resultSet.next())
						{
							String hasBottleNumbersStr = resultSet.getString(1);
							boolean hasBottleNumbers = false;
							if (hasBottleNumbersStr != null && hasBottleNumbersStr.equals("T")) hasBottleNumbers = true;
							if (hasBottleNumbers == true)
							{
								warnHasBottleNumbers = true;
								return warnHasBottleNumbers;
							}
						}
						resultSet.close();
					}
					catch (SQLException ex)
					{
						throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
					}
				}
			}
			return warnHasBottleNumbers;
		}

		//-----------------------------------------------------------------------
		public void updateProductTransactions(String invoiceNumber, LightDateField invoiceDate) throws Exception
		{
			// Records each loaded row as product transactions for the invoice. With an invoice
			// number and date, it updates or inserts a "-" transaction for the bottles ordered
			// and, if bottles were re-landed, a "+" transaction for those. Without an invoice
			// number or date, every transaction for each row is deleted. Example: 3 cases and 2
			// bottles at 6 per case give a "-" of 20, and 6 re-landed bottles give a "+" of 6.
			LightNumberField casesOrdered = new LightNumberField();
			LightNumberField bottlesOrdered = new LightNumberField();
			String query;
			ResultSet resultSet;

			try
			{

				for (int rowId = 0; rowId < rows.size(); rowId++)
				{
					// Key 0 must hold a saved item ID.
					int salesOrderItemID = ((Integer)getKeyValueAt(rowId, 0)).intValue();
					long productID = ((Long)getKeyValueAt(rowId, 1)).longValue();
					try
					{
						casesOrdered.setNumber((String)getValueAt(rowId, 4));
					}
					catch(Exception ex)
					{
					}
					try
					{
						bottlesOrdered.setNumber((String)getValueAt(rowId, 5));
					}
					catch(Exception ex)
					{
					}
					int bottlesPerCase = 0;
					query = " select BottlesPerCase";
					query += " from   tblProduct";
					query += " where  ID = " + productID;
					resultSet = DatabaseManager.executeQuery("db_statement", query);
					if (resultSet.next())
					{
						bottlesPerCase = resultSet.getInt(1);
					}
					resultSet.close();
					int totalBottlesOrdered = casesOrdered.getNumber() * bottlesPerCase + bottlesOrdered.getNumber();

					int totalBottlesReLanded = 0;
					if (getKeyValueAt(rowId, 3) != null)
					{
						totalBottlesReLanded = ((Integer)getKeyValueAt(rowId, 3)).intValue();
					}

					// invoiceDate is read only when the invoice number is non-empty, and it must
					// then be non-null.
					if (invoiceNumber != null && invoiceNumber.equals("") == false && invoiceDate.getText().equals("") == false)
					{
						long transactionID = 0;
						boolean exists = false;
						// The sign is a quoted SQL literal, used in both the lookup and the
						// insert.
						String numBottlesSign = "'-'";
						query = " select ID";
						query += " from   tblProductTransaction";
						query += " where  SalesOrderID = " + salesOrderID;
						query += " and    SalesOrderItemID = " + salesOrderItemID;
						query += " and    NumBottlesSign = " + numBottlesSign;
						resultSet = DatabaseManager.executeQuery("db_statement", query);
						if (resultSet.next())
						{
							transactionID = resultSet.getLong(1);
							exists = true;
						}
						resultSet.close();

						if (exists == true)
						{
							String saveStatement = " update tblProductTransaction";
							saveStatement += " set    TransactionDate = " + invoiceDate.getDBDate() + ",";
							saveStatement += "        NumBottles = " + totalBottlesOrdered;
							saveStatement += " where  ID = " + transactionID;
							DatabaseManager.executeUpdate("db_statement", saveStatement);
						}
						else
						{
							transactionID = IDGenerator.getID("tblProductTransaction", "ID");
							String saveStatement = " insert into tblProductTransaction";
							saveStatement += "   (ID,";
							saveStatement += "    ProductID,";
							saveStatement += "    TransactionDate,";
							saveStatement += "    NumBottles,";
							saveStatement += "    NumBottlesSign,";
							saveStatement += "    PurchaseOrderID,";
							saveStatement += "    PurchaseOrderItemID,";
							saveStatement += "    SalesOrderID,";
							saveStatement += "    SalesOrderItemID,";
							saveStatement += "    TransferOrderID,";
							saveStatement += "    TransferOrderItemID)";
							saveStatement += " values (";
							saveStatement += transactionID + ",";
							saveStatement += productID + ",";
							saveStatement += invoiceDate.getDBDate() + ",";
							saveStatement += totalBottlesOrdered + ",";
							saveStatement += numBottlesSign + ",";
							saveStatement += 0 + ",";
							saveStatement += 0 + ",";
							saveStatement += salesOrderID + ",";
							saveStatement += salesOrderItemID + ",";
							saveStatement += 0 + ",";
							saveStatement += 0 + ")";
							DatabaseManager.executeUpdate("db_statement", saveStatement);
						}

						if (totalBottlesReLanded != 0)
						{
							transactionID = 0;
							exists = false;
							numBottlesSign = "'+'";
							query = " select ID";
							query += " from   tblProductTransaction";
							query += " where  SalesOrderID = " + salesOrderID;
							query += " and    SalesOrderItemID = " + salesOrderItemID;
							query += " and    NumBottlesSign = " + numBottlesSign;
							resultSet = DatabaseManager.executeQuery("db_statement", query);
							if (resultSet.next())
							{
								transactionID = resultSet.getLong(1);
								exists = true;
							}
							resultSet.close();

							if (exists == true)
							{
								String saveStatement = " update tblProductTransaction";
								saveStatement += " set    TransactionDate = " + invoiceDate.getDBDate() + ",";
								saveStatement += "        NumBottles = " + totalBottlesReLanded;
								saveStatement += " where  ID = " + transactionID;
								DatabaseManager.executeUpdate("db_statement", saveStatement);
							}
							else
							{
								transactionID = IDGenerator.getID("tblProductTransaction", "ID");
								String saveStatement = " insert into tblProductTransaction";
								saveStatement += "   (ID,";
								saveStatement += "    ProductID,";
								saveStatement += "    TransactionDate,";
								saveStatement += "    NumBottles,";
								saveStatement += "    NumBottlesSign,";
								saveStatement += "    PurchaseOrderID,";
								saveStatement += "    PurchaseOrderItemID,";
								saveStatement += "    SalesOrderID,";
								saveStatement += "    SalesOrderItemID,";
								saveStatement += "    TransferOrderID,";
								saveStatement += "    TransferOrderItemID)";
								saveStatement += " values (";
								saveStatement += transactionID + ",";
								saveStatement += productID + ",";
								saveStatement += invoiceDate.getDBDate() + ",";
								saveStatement += totalBottlesReLanded + ",";
								saveStatement += numBottlesSign + ",";
								saveStatement += 0 + ",";
								saveStatement += 0 + ",";
								saveStatement += salesOrderID + ",";
								saveStatement += salesOrderItemID + ",";
								saveStatement += 0 + ",";
								saveStatement += 0 + ")";
								DatabaseManager.executeUpdate("db_statement", saveStatement);
							}
						}
					}
					else
					{
						String delete = " delete from tblProductTransaction";
						delete += " where  SalesOrderID = " + salesOrderID;
						delete += " and    SalesOrderItemID = " + salesOrderItemID;
						DatabaseManager.executeUpdate("db_statement", delete);
					}
				}
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			catch (Exception ex)
			{
				throw ex;
			}
		}
    }
}
