/*
 * Shows sales orders in a paged, sortable table on a Swing panel, reading one page at a time from
 * a query that joins orders, warehouses, customers and addresses. The panel holds the filter text
 * and the sort state. The inner table model builds SQL from them, counts the matches, skips to the
 * wanted page, and loads up to one page of rows alongside a parallel vector of order IDs.
 * Searches, header clicks and the back and forward buttons all reload through the model and then
 * re-apply column widths and renderers. Double-click or Enter opens a details dialog, which calls
 * back here to step between rows or to report added and saved orders.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateField;
import com.welrira.utils.CheckBoxRenderer;
import com.welrira.utils.MultiLineCellEditor;
import com.welrira.utils.MultiLineCellRenderer;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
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

class SalesOrders extends JPanel implements KeyListener {
  /**
   * The order of these three initializers matters: the model must exist before the table and the
   * table before its scroll pane, because each one is passed into the next.
   */
  private SalesOrdersModel salesOrdersModel = new SalesOrdersModel();
  private JTable salesOrdersTable = new JTable(salesOrdersModel);
  private JScrollPane salesOrdersTableScrollPane = new JScrollPane(salesOrdersTable);
  private JButton navigateBack;
  private JButton navigateForward;
  private JLabel navigateLabel = new JLabel();
  private SalesOrderSearchDetails salesOrderSearchDetails;
  /**
   * This SQL text is appended verbatim after the joins of both the row query and the count query,
   * so it must begin with its own leading space; null means no filter.
   */
  private String whereClause = null;
  /**
   * This is the model column to order by (0 to 6) and the direction word spliced into the SQL. The
   * start values sort by placed date with the latest first.
   */
  private int sortColumn = 1;
  private String sortDirection = "desc";
  private KeyEvent lastKeyEvent;
  /**
   * These are kept by the selection listener: selectedRow is the lowest selected index, or -1 when
   * nothing is selected, and previousSelectedRow is the value selectedRow held before the last
   * change.
   */
  private int selectedRow = 0;
  private int previousSelectedRow = 0;
  private JButton printSalesOrders = new JButton(Images.printIcon);
  private JButton emailSalesOrders = new JButton(Images.emailIcon);

  /**
   * The navigation buttons exist only once setupNavigationPanel has run, so no search may start
   * before this constructor finishes; init runs the first search.
   */
  SalesOrders() {
    JPanel filterPanel = setupFilterPanel();
    resultsTable();
    JPanel navigationPanel = setupNavigationPanel();
    setLayout(new BorderLayout(0, 10));
    add(filterPanel, BorderLayout.NORTH);
    add(salesOrdersTableScrollPane, BorderLayout.CENTER);
    add(navigationPanel, BorderLayout.SOUTH);
    setBorder(new EmptyBorder(10, 5, 5, 5));
  }

  private JPanel setupFilterPanel() {
    printSalesOrders.setPreferredSize(new Dimension(21, 21));
    printSalesOrders.setToolTipText("Print the selected sales order(s)");
    // Any failure while printing is shown as an error dialog instead of escaping into the event
    // thread; the email button below is handled the same way.
    printSalesOrders.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          print();
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    emailSalesOrders.setPreferredSize(new Dimension(21, 21));
    emailSalesOrders.setToolTipText("Email the selected sales order(s) to the supplier");
    emailSalesOrders.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          email();
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    JPanel filterPanel = new JPanel();
    filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    filterPanel.add(printSalesOrders);
    filterPanel.add(emailSalesOrders);
    return filterPanel;
  }

  private void resultsTable() {
    salesOrdersTable.setPreferredScrollableViewportSize(new Dimension(730, 165));
    salesOrdersTableScrollPane.setPreferredSize(new Dimension(740, 220));
    setColumnSizes();
    setColumnCells();
    salesOrdersTable.setShowHorizontalLines(false);
    // Rows are twice the default height so the multi-line warehouse and customer cells have room.
    salesOrdersTable.setRowHeight(salesOrdersTable.getRowHeight() * 2);
    JTableHeader th = salesOrdersTable.getTableHeader();
    // A single click on a heading re-sorts the table. Clicking the current sort column flips its
    // direction; clicking another column starts ascending. For example, from the start state
    // (column 1, desc) a click on Placed gives asc, and a click on Customer then gives column 3
    // asc.
    th.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        TableColumnModel columnModel = salesOrdersTable.getColumnModel();
        int viewColumn = columnModel.getColumnIndexAtX(e.getX());
        int column = salesOrdersTable.convertColumnIndexToModel(viewColumn);
        // getColumnIndexAtX returns -1 for a click past the last column, and such clicks are
        // ignored.
        if (e.getClickCount() == 1 && column != -1) {
          if (column == sortColumn) {
            if (sortDirection.equals("asc"))
              sortDirection = "desc";
            else
              sortDirection = "asc";
          }
          else {
            sortDirection = "asc";
          }
          sortColumn = column;
          // The search reruns the whole query, so sorting always returns to the first page.
          salesOrderSearch();
        }
      }
    });
    salesOrdersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        previousSelectedRow = selectedRow;
        // getMinSelectionIndex gives -1 when the selection is empty; salesOrderDetails later
        // clamps that to row 0.
        selectedRow = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
      }
    });
    salesOrdersTable.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // On a double-click, the wait cursor is reset on both the success path and the error path,
        // so a failed open does not leave the cursor busy.
        if (e.getClickCount() == 2) {
          try {
            salesOrdersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            salesOrderDetails(selectedRow);
            salesOrdersTable.setCursor(Cursor.getDefaultCursor());
          }
          catch (Exception ex) {
            salesOrdersTable.setCursor(Cursor.getDefaultCursor());
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });
    salesOrdersTable.addKeyListener(new KeyAdapter() {
      public void keyTyped(KeyEvent ke) {
        // Enter arrives in keyTyped as '\n'; all other typed keys are left to JTable's own
        // handling.
        if (ke.getKeyChar() == '\n') {
          try {
            salesOrdersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Enter has already moved the selection on, so open the row that was selected before it
            salesOrderDetails(previousSelectedRow);
            salesOrdersTable.setCursor(Cursor.getDefaultCursor());
          }
          catch (Exception ex) {
            salesOrdersTable.setCursor(Cursor.getDefaultCursor());
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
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
    // Both buttons start disabled, and salesOrderSearch sets their real state once the first query
    // returns.
    navigateBack.setEnabled(false);
    navigateForward.setEnabled(false);
    navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
    navigateLabel.setForeground(Color.black);
    navigateBack.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          // If the model declines the move (it is already on page one, or pending changes were not
          // saved), the rows stay as they were, but the steps below still run.
          salesOrdersModel.previousRecordSet();
          navigateBack.setCursor(Cursor.getDefaultCursor());
          // A reload fires a table-changed event with no details. That makes JTable rebuild its
          // columns from the model and drop their widths, renderers and editors, and it also
          // clears the selection. Both setup methods must therefore run again before row 0 is
          // reselected.
          setColumnSizes();
          setColumnCells();
          salesOrdersTable.addRowSelectionInterval(0, 0);
          salesOrdersTable.requestFocus();
          // firstRecordSetRow is 1 only on the first page, so back is enabled on every other page;
          // forward follows the model's end-of-records flag.
          if (salesOrdersModel.getFirstRecordSetRow() == 1)
            navigateBack.setEnabled(false);
          else
            navigateBack.setEnabled(true);
          if (salesOrdersModel.getEndOfRecords())
            navigateForward.setEnabled(false);
          else
            navigateForward.setEnabled(true);
        }
        catch(Exception e) {
          navigateBack.setCursor(Cursor.getDefaultCursor());
          JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	    }
      }
    });
    navigateForward.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          // nextRecordSet does nothing once endOfRecords is set, which is also why the forward
          // button is disabled in that state.
          salesOrdersModel.nextRecordSet();
          navigateForward.setCursor(Cursor.getDefaultCursor());
          setColumnSizes();
          setColumnCells();
          salesOrdersTable.addRowSelectionInterval(0, 0);
          salesOrdersTable.requestFocus();
          if (salesOrdersModel.getFirstRecordSetRow() == 1)
            navigateBack.setEnabled(false);
          else
            navigateBack.setEnabled(true);
          if (salesOrdersModel.getEndOfRecords())
            navigateForward.setEnabled(false);
          else
            navigateForward.setEnabled(true);
        }
        catch(Exception e) {
          navigateForward.setCursor(Cursor.getDefaultCursor());
          JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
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
    // The grid has two equal cells: the record-count label on the left and the two buttons aligned
    // right.
    navPanel.setLayout(new GridLayout(0, 2, 0, 0));
    navPanel.add(navLabelPanel);
    navPanel.add(navButtonPanel);
    return navPanel;
  }

  private void setColumnSizes() {
    TableColumn column = null;
    column = salesOrdersTable.getColumnModel().getColumn(0);
    // The widths are preferences only. JTable's auto-resize mode still shares the viewport width
    // among the columns.
    column.setPreferredWidth(50);
    column = salesOrdersTable.getColumnModel().getColumn(1);
    column.setPreferredWidth(60);
    column = salesOrdersTable.getColumnModel().getColumn(2);
    column.setPreferredWidth(200);
    column = salesOrdersTable.getColumnModel().getColumn(3);
    column.setPreferredWidth(300);
    column = salesOrdersTable.getColumnModel().getColumn(4);
    column.setPreferredWidth(40);
    column = salesOrdersTable.getColumnModel().getColumn(5);
    column.setPreferredWidth(40);
    column = salesOrdersTable.getColumnModel().getColumn(6);
    column.setPreferredWidth(40);
    JTableHeader header = salesOrdersTable.getTableHeader();
    // A 32-pixel header leaves room for the two-line HTML headings such as Customer / To Collect;
    // the current header width is kept.
    header.setPreferredSize(new Dimension(header.getWidth(), 32));
  }

  /**
   * This must run after every reload that rebuilds the columns, or the columns fall back to
   * JTable's default renderers and lose these editors.
   */
  private void setColumnCells() {
    TableCellRenderer headerRenderer = salesOrdersTable.getTableHeader().getDefaultRenderer();
    // The tooltip and centring are applied only if the header's default renderer is a
    // DefaultTableCellRenderer; any other renderer is left as it is.
    if (headerRenderer instanceof DefaultTableCellRenderer) {
      ((DefaultTableCellRenderer) headerRenderer).setToolTipText("Sales Orders");
      ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
    }
    MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
    MultiLineCellRenderer multiLineRenderer = new MultiLineCellRenderer();
    MultiLineCellEditor editor = null;
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Sales order number");
    renderer.setHorizontalAlignment(SwingConstants.CENTER);
    salesOrdersTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Order placed date");
    renderer.setHorizontalAlignment(SwingConstants.CENTER);
    salesOrdersTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
    multiLineRenderer = new MultiLineCellRenderer(false, false);
    multiLineRenderer.setToolTipText("Warehouse");
    salesOrdersTable.getColumnModel().getColumn(2).setCellRenderer(multiLineRenderer);
    // Once a warehouse cell is being edited, input reaches this editor, so it gets its own
    // double-click and Enter handlers that open the order details just as the table's handlers do.
    editor = new MultiLineCellEditor(Params.frame, "Warehouse Name", false, false);
    editor.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          try {
            salesOrdersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            salesOrderDetails(selectedRow);
            salesOrdersTable.setCursor(Cursor.getDefaultCursor());
          }
          catch (Exception ex) {
            salesOrdersTable.setCursor(Cursor.getDefaultCursor());
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });
    editor.addKeyListener(new KeyAdapter() {
      public void keyTyped(KeyEvent ke) {
        if (ke.getKeyChar() == '\n') {
          try {
            salesOrdersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // As in the table's own Enter handler, the row selected before the key press is the
            // one opened.
            salesOrderDetails(previousSelectedRow);
            salesOrdersTable.setCursor(Cursor.getDefaultCursor());
          }
          catch (Exception ex) {
            salesOrdersTable.setCursor(Cursor.getDefaultCursor());
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });
    salesOrdersTable.getColumnModel().getColumn(2).setCellEditor(editor);
    multiLineRenderer = new MultiLineCellRenderer(false, false);
    multiLineRenderer.setToolTipText("Customer");
    salesOrdersTable.getColumnModel().getColumn(3).setCellRenderer(multiLineRenderer);
    // The customer column gets a second, separate editor with the same double-click and Enter
    // behaviour as the warehouse column.
    editor = new MultiLineCellEditor(Params.frame, "Customer Name", false, false);
    editor.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          try {
            salesOrdersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            salesOrderDetails(selectedRow);
            salesOrdersTable.setCursor(Cursor.getDefaultCursor());
          }
          catch (Exception ex) {
            salesOrdersTable.setCursor(Cursor.getDefaultCursor());
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });
    editor.addKeyListener(new KeyAdapter() {
      public void keyTyped(KeyEvent ke) {
        if (ke.getKeyChar() == '\n') {
          try {
            salesOrdersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            salesOrderDetails(previousSelectedRow);
            salesOrdersTable.setCursor(Cursor.getDefaultCursor());
          }
          catch (Exception ex) {
            salesOrdersTable.setCursor(Cursor.getDefaultCursor());
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });
    salesOrdersTable.getColumnModel().getColumn(3).setCellEditor(editor);
    // All three flag columns draw as check boxes. The model allows editing only column 6, and
    // since no editor is set for it here, JTable uses its default check box editor for Boolean
    // columns.
    CheckBoxRenderer checkBoxRenderer = new CheckBoxRenderer();
    checkBoxRenderer.setToolTipText("Customer to collect");
    salesOrdersTable.getColumnModel().getColumn(4).setCellRenderer(checkBoxRenderer);
    checkBoxRenderer = new CheckBoxRenderer();
    checkBoxRenderer.setToolTipText("Transmitted to LCB");
    salesOrdersTable.getColumnModel().getColumn(5).setCellRenderer(checkBoxRenderer);
    checkBoxRenderer = new CheckBoxRenderer();
    checkBoxRenderer.setToolTipText("Received by LCB");
    salesOrdersTable.getColumnModel().getColumn(6).setCellRenderer(checkBoxRenderer);
  }

  private void scrollRowToVisible(int row) {
    JViewport viewport = salesOrdersTableScrollPane.getViewport();
    // The cell rectangle of column 0 is taken so that its top-left corner becomes the viewport
    // position, which puts the row at the top of the visible area.
    Rectangle rect = salesOrdersTable.getCellRect(row, 0, true);
    viewport.setViewPosition(rect.getLocation());
    Params.frame.repaint();
  }

  private void salesOrderDetails(int rowID)
  throws Exception {
    // A -1 from an empty selection is clamped to the first row. If the model has no rows at all,
    // the key lookup below throws, and the callers show that as an error dialog.
    if (rowID < 0) rowID = 0;
    // The order ID is not a table column; it lives in the parallel keys vector, at column 0 of
    // each key row.
    long salesOrderID = ((Long) salesOrdersModel.getKeyValueAt(rowID, 0)).longValue();
    boolean enablePrevious = true;
    boolean enableNext = true;
    // Previous and next are limited to the rows of the current page, not to the full result.
    if (rowID == 0) enablePrevious = false;
    if (rowID == salesOrdersModel.getRowCount() - 1) enableNext = false;
    try {
      // Each open creates a new details dialog bound to this panel, so that dialog can call
      // previousRecord, nextRecord, salesOrderAdded and salesOrderSaved.
      SalesOrderDetails salesOrderDetails = new SalesOrderDetails(this);
      salesOrderDetails.find(rowID, salesOrderID, enablePrevious, enableNext);
    }
    catch (Exception e) {
      throw e;
    }
  }

  public Integer salesOrderAdded(Long salesOrderID, String salesOrderNumber, String orderPlacedDate, String warehouse, String customer, Boolean customerToCollect, Boolean transmittedToLCB, Boolean receivedByLCB)
  throws Exception {
    // The new row goes just below the selected row, or at the top if nothing is selected. For
    // example, with row 3 selected the new row lands at index 4.
    int rowID = 0;
    if (salesOrdersTable.getSelectedRowCount() > 0) {
      rowID = salesOrdersTable.getSelectedRow();
      rowID++;
    }
    // addRow fires a full table change, which rebuilds the columns and clears the selection, so
    // sizes and cells are set again here and the new row is selected afterwards.
    salesOrdersModel.addRow(rowID);
    setColumnSizes();
    setColumnCells();
    // The key must be stored before column 6 is written, because setValueAt for column 6 reads
    // this ID to update the database row.
    salesOrdersModel.setKeyValueAt(salesOrderID, rowID, 0);
    salesOrdersModel.setValueAt(salesOrderNumber, rowID, 0);
    salesOrdersModel.setValueAt(orderPlacedDate, rowID, 1);
    salesOrdersModel.setValueAt(warehouse, rowID, 2);
    salesOrdersModel.setValueAt(customer, rowID, 3);
    salesOrdersModel.setValueAt(customerToCollect, rowID, 4);
    salesOrdersModel.setValueAt(transmittedToLCB, rowID, 5);
    // Writing column 6 also runs an update of ReceivedByLCB for this order and commits it. A null
    // receivedByLCB would fail when it is unboxed.
    salesOrdersModel.setValueAt(receivedByLCB, rowID, 6);
    salesOrdersTable.addRowSelectionInterval(rowID, rowID);
    scrollRowToVisible(rowID);
    save();
    // The row index is returned so that later calls to salesOrderSaved and
    // previousRecord/nextRecord can address the same table row.
    return new Integer(rowID);
  }

  /**
   * rowID is an index returned earlier by salesOrderAdded or passed to find. If rows have been
   * inserted or deleted since then, it points at whatever row now holds that position.
   */
  public void salesOrderSaved(Integer rowID, Long salesOrderID, String salesOrderNumber, String orderPlacedDate, String warehouse, String customer, Boolean customerToCollect, Boolean transmittedToLCB, Boolean receivedByLCB)
  throws Exception {
    salesOrdersModel.setValueAt(salesOrderNumber, rowID.intValue(), 0);
    salesOrdersModel.setValueAt(orderPlacedDate, rowID.intValue(), 1);
    salesOrdersModel.setValueAt(warehouse, rowID.intValue(), 2);
    salesOrdersModel.setValueAt(customer, rowID.intValue(), 3);
    salesOrdersModel.setValueAt(customerToCollect, rowID.intValue(), 4);
    salesOrdersModel.setValueAt(transmittedToLCB, rowID.intValue(), 5);
    // Only column 6 reaches the database here; the other values change the table in memory alone.
    salesOrdersModel.setValueAt(receivedByLCB, rowID.intValue(), 6);
    save();
  }

  public void previousRecord(SalesOrderDetails details, Integer rowIDParam)
  throws Exception {
    // This steps up one row, so for example rowIDParam 5 shows row 4. It needs rowIDParam of at
    // least 1, and the enablePrevious flag handed to find is what marks row 0 as the end.
    int rowID = rowIDParam.intValue() - 1;
    // Clearing first and then selecting a single row keeps the table's selection in step with the
    // record shown in the dialog.
    salesOrdersTable.clearSelection();
    salesOrdersTable.addRowSelectionInterval(rowID, rowID);
    long salesOrderID = ((Long) salesOrdersModel.getKeyValueAt(rowID, 0)).longValue();
    boolean enablePrevious = true;
    if (rowID == 0) enablePrevious = false;
    details.find(rowID, salesOrderID, enablePrevious, true);
  }

  public void nextRecord(SalesOrderDetails details, Integer rowIDParam)
  throws Exception {
    int rowID = rowIDParam.intValue() + 1;
    salesOrdersTable.clearSelection();
    salesOrdersTable.addRowSelectionInterval(rowID, rowID);
    long salesOrderID = ((Long) salesOrdersModel.getKeyValueAt(rowID, 0)).longValue();
    boolean enableNext = true;
    // The next button is disabled on the last row of the current page, not on the last record of
    // the whole result.
    if (rowID == salesOrdersModel.getRowCount() - 1) enableNext = false;
    details.find(rowID, salesOrderID, true, enableNext);
  }

  public void keyPressed(KeyEvent ke) {
  }

  public void keyReleased(KeyEvent ke) {
  }

  public void keyTyped(KeyEvent ke) {
    // Enter typed while this panel has focus is handed to the shared navigation's find action.
    if (ke.getKeyChar() == '\n')
      Params.navigation.actionFind();
  }

  public void init() {
    // init runs a search with whatever filter and sort are current, loading the first page.
    salesOrderSearch();
  }

  public void clearFilter() {
  }

  /**
   * Dropping the filter here means the next plain salesOrderSearch lists every order. The hidden
   * navigation comes back on the next search that finds rows.
   */
  public void clear() {
    whereClause = null;
    salesOrdersModel.clear();
    setColumnSizes();
    setColumnCells();
    navigateBack.setVisible(false);
    navigateForward.setVisible(false);
    navigateLabel.setVisible(false);
  }

  public void find() {
    // The search dialog is created once and reused, so whatever it holds stays between opens.
    if (salesOrderSearchDetails == null) salesOrderSearchDetails = new SalesOrderSearchDetails(this);
    salesOrderSearchDetails.show();
  }

  public void salesOrderSearch(String whereClause) {
    // The new filter replaces the old one, while the sort column and direction are kept.
    this.whereClause = whereClause;
    salesOrderSearch();
  }

  public void salesOrderSearch() {
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    salesOrdersTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // A query failure is shown to the user, and the code below then works with whatever rows the
    // model holds.
    try {
      salesOrdersModel.executeQuery();
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    setColumnSizes();
    setColumnCells();
    // With no matches, the table is emptied, the paging controls are hidden and the navigation
    // status line reports the empty result.
    if (salesOrdersModel.getRowCount() < 1) {
      salesOrdersModel.clear();
      salesOrdersModel.clear();
      setColumnSizes();
      setColumnCells();
      navigateBack.setVisible(false);
      navigateForward.setVisible(false);
      navigateLabel.setVisible(false);
      Params.navigation.setStatus("No matching entries found");
    }
    else {
      salesOrdersTable.addRowSelectionInterval(0, 0);
      salesOrdersTable.requestFocus();
      navigateBack.setVisible(true);
      navigateForward.setVisible(true);
      navigateLabel.setVisible(true);
      // A fresh search always starts on page one, so back is disabled; forward is enabled only if
      // rows remain after the first page.
      navigateBack.setEnabled(false);
      navigateForward.setEnabled(!salesOrdersModel.getEndOfRecords());
    }
    Params.frame.setCursor(Cursor.getDefaultCursor());
    setCursor(Cursor.getDefaultCursor());
    salesOrdersTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
  }

  public void add() {
    // Any edit in progress is stopped first so its value is stored before the add dialog opens.
    if (salesOrdersTable.isEditing()) {
      if (salesOrdersTable.getCellEditor() instanceof DefaultCellEditor)
        ((DefaultCellEditor) salesOrdersTable.getCellEditor()).stopCellEditing();
      if (salesOrdersTable.getCellEditor() instanceof MultiLineCellEditor)
        ((MultiLineCellEditor) salesOrdersTable.getCellEditor()).stopCellEditing();
    }
    SalesOrderDetails salesOrderDetails = new SalesOrderDetails(this);
    salesOrderDetails.add();
  }

  private void editCell(final int row, final int column) {
    // The work is deferred through the event queue so that selection, editing and focus happen
    // after the current event has finished.
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        salesOrdersTable.clearSelection();
        salesOrdersTable.addRowSelectionInterval(row, row);
        salesOrdersTable.editCellAt(row, column);
        salesOrdersTable.requestFocus();
        ((DefaultCellEditor) salesOrdersTable.getCellEditor(row, column)).getComponent().requestFocus();
      }
    });
  }

  public void save()
  throws Exception {
  }

  public void delete()
  throws Exception {
    // Stopping an open edit first stores its value before rows are removed and the indices shift.
    if (salesOrdersTable.isEditing()) {
      if (salesOrdersTable.getCellEditor() instanceof DefaultCellEditor)
        ((DefaultCellEditor) salesOrdersTable.getCellEditor()).stopCellEditing();
      if (salesOrdersTable.getCellEditor() instanceof MultiLineCellEditor)
        ((MultiLineCellEditor) salesOrdersTable.getCellEditor()).stopCellEditing();
    }
    int rowID = 0;
    if (salesOrdersTable.getSelectedRowCount() > 0) {
      rowID = salesOrdersTable.getSelectedRow();
      int selectRows[] = salesOrdersTable.getSelectedRows();
      // Selected rows are deleted from the highest index down, so each removal cannot shift a row
      // still waiting to be deleted. For example, with rows 2 and 5 selected, row 5 is removed
      // before row 2. The index array is taken before the loop because reselecting inside the loop
      // changes the selection.
      for (int i = salesOrdersTable.getSelectedRowCount()-1 ; i >= 0 ; i--) {
        rowID = selectRows[i];
        try {
          salesOrdersModel.deleteRow(rowID);
        }
        catch (Exception e) {
          throw e;
        }
        // After each removal the row above is selected, or row 0 if the first row was removed.
        // Nothing is selected once the table is empty.
        if (salesOrdersModel.getRowCount() > 0) {
          salesOrdersTable.clearSelection();
          if (rowID == 0)
            salesOrdersTable.addRowSelectionInterval(0, 0);
          else
            salesOrdersTable.addRowSelectionInterval(rowID-1, rowID-1);
        }
      }
    }
    else {
      // With nothing selected nothing is removed, and the caller receives this exception.
      throw new Exception("No Row Selected");
    }
  }

  public boolean modified() {
    return false;
  }

  public void dialogClosed() {
    requestFocus();
  }

  public void refreshRows()
  throws Exception {
  }

  private void print()
  throws Exception {
    Vector<Long> selectedSalesOrderIDs = new Vector<Long>();
    // The IDs are collected in view order from every selected row. With nothing selected, an empty
    // vector is passed on.
    for (int i = 0; i < salesOrdersTable.getSelectedRowCount(); i++) {
      int rowID = salesOrdersTable.getSelectedRows()[i];
      long salesOrderID = ((Long) salesOrdersModel.getKeyValueAt(rowID, 0)).longValue();
      selectedSalesOrderIDs.addElement(salesOrderID);
    }
    // Duty is always included, while prices are included only if the user answers Yes.
    boolean showPrices = false;
    String showPricesValue = "prices";
    boolean showDuty = true;
    int option = JOptionPane.showConfirmDialog(Params.frame, "Do you want to include product " + showPricesValue + "?", "Print", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    if (option == JOptionPane.YES_OPTION) showPrices = true;
    // The printing object is built from the IDs and the two flags, and no reference to it is kept.
    PrintSelectedSalesOrders printSalesOrder = new PrintSelectedSalesOrders(selectedSalesOrderIDs, showPrices, showDuty);
  }

  private void email()
  throws Exception {
    Vector<Long> selectedSalesOrderIDs = new Vector<Long>();
    for (int i = 0; i < salesOrdersTable.getSelectedRowCount(); i++) {
      int rowID = salesOrdersTable.getSelectedRows()[i];
      long salesOrderID = ((Long) salesOrdersModel.getKeyValueAt(rowID, 0)).longValue();
      selectedSalesOrderIDs.addElement(salesOrderID);
    }
    boolean showPrices = false;
    String showPricesValue = "prices";
    boolean showDuty = true;
    int option = JOptionPane.showConfirmDialog(Params.frame, "Do you want to include product " + showPricesValue + "?", "Print", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    if (option == JOptionPane.YES_OPTION) showPrices = true;
    // Email works the same way as print: the same ID collection, the same prices question, then
    // the email object is built from them.
    EmailSelectedSalesOrders emailSalesOrder = new EmailSelectedSalesOrders(selectedSalesOrderIDs, showPrices, showDuty);
  }

  class SalesOrdersModel extends AbstractTableModel {
    /**
     * These hold the last SQL built by executeQuery, which the paging methods rerun. The single
     * resultSet field is reused by every query in this model, and each method closes it before
     * returning.
     */
    String query;
    String countQuery;
    ResultSet resultSet;
    /**
     * The headings are HTML, and the <br> in the flag headings makes them two lines tall, which is
     * what the 32-pixel header height in setColumnSizes allows for.
     */
    public String[] columnNames = {
                                   "<html><div align=center><small>Number</small></div></html>",
                                   "<html><div align=center><small>Placed</small></div></html>",
                                   "<html><div align=center><small>Warehouse</small></div></html>",
						           "<html><div align=center><small>Customer</small></div></html>",
						           "<html><div align=center><small>Customer<br>To Collect</small></div></html>",
      					           "<html><div align=center><small>Transmitted<br>To LCB</small></div></html>",
						           "<html><div align=center><small>Received<br>By LCB</small></div></html>"
                                  };
    /**
     * rows and keys stay parallel: index i of keys holds a one-element vector with the Long order
     * ID for row i, or null for a row added but not yet loaded from the database.
     */
    Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
    Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
    boolean endOfRecords = false;
    /**
     * firstRecordSetRow is the 1-based result position of the first row on the page, and
     * lastRecordSetRow is the position of the last row read. For example, page two with a page
     * size of 20 gives 21 and 40.
     */
    int firstRecordSetRow = 1;
    int lastRecordSetRow = 0;
    int numRecords = 0;
    int numCurrentSetRows = 0;
    /**
     * The page size is read once, when the model is created.
     */
    int numRecordSetRows = Params.tableRecordSetSize;

    public SalesOrdersModel() {
    }

    public void executeQuery()
    throws Exception {
      // loadRecordSet reads the 15 selected columns by position, so the order of this column list
      // must match it.
      query = " select tblSalesOrder.ID,"
            + "\t tblSalesOrder.SalesOrderNumber,"
            + "\t tblSalesOrder.OrderPlacedDate,"
	        + "\t tblWarehouse.Name,"
            + "\t tblCustomer.TradingName,"
      + "        tblAddress.Line1,"
      + "        tblAddress.Line2,"
      + "        tblAddress.Line3,"
      + "        tblAddress.Town,"
      + "        tblAddress.County,"
      + "        tblAddress.Postcode,"
      + "        tblAddress.Country,"
	  + "\t tblSalesOrder.CustomerToCollect,"
	  + "\t tblSalesOrder.TransmittedToLCBFileID,"
	  + "\t tblSalesOrder.ReceivedByLCB "
	  + "from   ((tblSalesOrder left join tblWarehouse on"
	  + "\t tblWarehouse.ID = tblSalesOrder.WarehouseID) left join tblCustomer on"
	  + "\t tblCustomer.ID = tblSalesOrder.CustomerID) left join tblAddress on"
	  + "     tblAddress.ID = tblCustomer.AddressID";
      // The count uses the same joins and the same filter as the row query, so the total shown in
      // the label matches what paging walks through.
      countQuery = " select count(*) "
                 + "from   ((tblSalesOrder left join tblWarehouse on"
                 + "     tblWarehouse.ID = tblSalesOrder.WarehouseID) left join tblCustomer on"
	             + "     tblCustomer.ID = tblSalesOrder.CustomerID) left join tblAddress on"
	             + "     tblAddress.ID = tblCustomer.AddressID";
      if (whereClause != null) {
        query += whereClause;
        countQuery += whereClause;
      }
      // Each model column maps to one order-by column; column 5 sorts by the transmitted file ID
      // rather than by the true/false value shown in the table.
      if (sortColumn == 0)
        query += " order by tblSalesOrder.SalesOrderNumber " + sortDirection;
      if (sortColumn == 1)
        query += " order by tblSalesOrder.OrderPlacedDate " + sortDirection;
      if (sortColumn == 2)
        query += " order by tblWarehouse.Name " + sortDirection;
      if (sortColumn == 3)
        query += " order by tblCustomer.TradingName " + sortDirection;
      if (sortColumn == 4)
        query += " order by tblSalesOrder.CustomerToCollect " + sortDirection;
      if (sortColumn == 5)
        query += " order by tblSalesOrder.TransmittedToLCBFileID " + sortDirection;
      if (sortColumn == 6)
        query += " order by tblSalesOrder.ReceivedByLCB " + sortDirection;
      // If counting fails, the error is shown and paging still goes ahead, with numRecords left at
      // its previous value.
      try {
        getNumRecords();
      }
      catch (Exception ex) {
        JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
      // The paging state is reset so that nextRecordSet loads the first page: with
      // lastRecordSetRow at 0, no rows are skipped.
      firstRecordSetRow = 1;
      lastRecordSetRow = 0;
      endOfRecords = false;
      try {
        nextRecordSet();
      }
      catch (Exception e) {
        throw e;
      }
    }

    public void getNumRecords()
    throws Exception {
      try {
        resultSet = DatabaseManager.executeQuery("db_statement", countQuery);
        // numRecords changes only if the count query returns a row.
        if (resultSet.next()) {
          numRecords = resultSet.getInt(1);
        }
        resultSet.close();
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
    }

    public void nextRecordSet()
	throws Exception {
      // nextRecordSet returns without touching the current rows if the end has been reached or the
      // shared navigation refuses to save pending changes.
      if (endOfRecords) return;
      if (!Params.navigation.saveModifications()) return;
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      try {
        resultSet = DatabaseManager.executeQuery("db_statement", query);
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      // The query is rerun and the rows already shown are skipped. For example, with
      // lastRecordSetRow 20 the loop calls next twenty times and leaves firstRecordSetRow at 21,
      // so loading starts at row 21.
      if (lastRecordSetRow > 0) {
        firstRecordSetRow = 1;
        while (firstRecordSetRow <= lastRecordSetRow) {
          resultSet.next();
          firstRecordSetRow++;
        }
      }
      try {
        loadRecordSet();
      }
      catch (Exception e) {
        throw e;
      }
      resultSet.close();
    }

    public void previousRecordSet()
	throws Exception {
      // On the first page there is nothing to go back to, so the method returns.
      if (firstRecordSetRow == 1) return;
      if (!Params.navigation.saveModifications()) return;
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      try {
        resultSet = DatabaseManager.executeQuery("db_statement", query);
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      if (firstRecordSetRow > 1) {
        endOfRecords = false;
        firstRecordSetRow = 1;
        // The method skips up to the start of the page before the current one. For example, with a
        // size of 20 on a last page holding rows 41 to 55 (15 rows), it skips 55 - (15 + 20) = 20
        // rows, lands on row 21, and reloads 21 to 40. From page two, the limit is 0, so nothing
        // is skipped.
        while (firstRecordSetRow <= lastRecordSetRow - (numCurrentSetRows + numRecordSetRows)) {
          resultSet.next();
          firstRecordSetRow++;
        }
        lastRecordSetRow -= (numCurrentSetRows + numRecordSetRows);
        // The clamp keeps lastRecordSetRow from going below zero, so loading then counts up again
        // from the skipped position.
        if (lastRecordSetRow < 0) lastRecordSetRow = 0;
      }
      try {
        loadRecordSet();
      }
      catch (Exception e) {
        throw e;
      }
      resultSet.close();
    }

    private void loadRecordSet()
	throws Exception {
      // A single date field is reused to turn each placed date into display text in the configured
      // format.
      LightDateField placedDate = new LightDateField();
      placedDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      numCurrentSetRows = 0;
      for (int row = 0; row < numRecordSetRows; row++) {
        // endOfRecords is set when the result runs out before the page fills, or below when no
        // row follows a full page.
        if (!resultSet.next()) {
          endOfRecords = true;
          break;
        }
        long ID = resultSet.getLong(1);
        String salesOrderNumber = resultSet.getString(2);
        placedDate.setDate(resultSet.getDate(3));
        String warehouseName = resultSet.getString(4);
        String customerName = resultSet.getString(5);
        String addressLine1 = resultSet.getString(6);
        String addressLine2 = resultSet.getString(7);
        String addressLine3 = resultSet.getString(8);
        String addressTown = resultSet.getString(9);
        String addressCounty = resultSet.getString(10);
        String addressPostcode = resultSet.getString(11);
        String addressCountry = resultSet.getString(12);
        String customerToCollectStr = resultSet.getString(13);
        // JDBC's getLong returns 0 for SQL NULL, so an order with no transmitted file ID shows as
        // not transmitted.
        long transmittedToLCBFileID = resultSet.getLong(14);
        String receivedByLCBStr = resultSet.getString(15);
		if (salesOrderNumber != null) salesOrderNumber = salesOrderNumber.trim();
		if (warehouseName != null) warehouseName = warehouseName.trim();
		if (customerName != null) customerName = Params.getCustomerName(customerName.trim(), addressLine1, addressTown, addressPostcode);
		boolean customerToCollect = false;
		// Only the exact string T counts as true; null or any other value gives false.
		if (customerToCollectStr != null && customerToCollectStr.equals("T")) customerToCollect = true;
		boolean transmittedToLCB = false;
		if (transmittedToLCBFileID != 0L) transmittedToLCB = true;
		boolean receivedByLCB = false;
		if (receivedByLCBStr != null && receivedByLCBStr.equals("T")) receivedByLCB = true;
        Vector<Object> newRow = new Vector<Object>();
        newRow.addElement(salesOrderNumber);
        newRow.addElement(placedDate.getText());
        newRow.addElement(warehouseName);
        newRow.addElement(customerName);
        newRow.addElement(new Boolean(customerToCollect));
        newRow.addElement(new Boolean(transmittedToLCB));
        newRow.addElement(new Boolean(receivedByLCB));
        rows.addElement(newRow);
        Vector<Object> newKey = new Vector<Object>();
        newKey.addElement(new Long(ID));
        keys.addElement(newKey);
        numCurrentSetRows++;
        // lastRecordSetRow advances with every row read, so after the loop it equals the result
        // position of the last row on the page.
        lastRecordSetRow++;
      }
      // A full page probes for one more row to decide the end flag. The extra row it reads is not
      // lost, because the result set is closed and the next page reruns the query.
      if (!endOfRecords && !resultSet.next())
        endOfRecords = true;
      try {
        // A null event tells JTable that everything changed, so it rebuilds its columns; callers
        // re-apply sizes and cells after this.
        fireTableChanged(null);
      }
      catch (Exception e) {
      }
      // The label shows the page bounds against the total count, for example Records 21 to 40 [of
      // 57].
      navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
    }

    public void clear() {
      // Only the rows and keys are emptied; the paging counters keep their values until the next
      // executeQuery.
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      try {
        fireTableChanged(null);
      }
      catch (Exception e) {
      }
    }

    public void addRow(int rowID) {
      Vector<Object> newRow = new Vector<Object>();
      // The new row has four empty text cells and false flags. Its null key marks it as not loaded
      // from the database until setKeyValueAt fills it in.
      newRow.addElement(null);
      newRow.addElement(null);
      newRow.addElement(null);
      newRow.addElement(null);
	  newRow.addElement(new Boolean(false));
	  newRow.addElement(new Boolean(false));
	  newRow.addElement(new Boolean(false));
      rows.insertElementAt(newRow, rowID);
      Vector<Object> newKey = new Vector<Object>();
      newKey.addElement(null);
      keys.insertElementAt(newKey, rowID);
      try {
        fireTableChanged(null);
      }
      catch (Exception e) {
      }
    }

    public void deleteRow(int rowID)
    throws Exception {
      try {
        // The database delete happens only for rows whose ID still exists in tblSalesOrder, and
        // only those adjust the paging counters. Every row, including a local one, is then removed
        // from memory.
        if (checkDBRow(rowID)) {
          long salesOrderID = ((Long) getKeyValueAt(rowID, 0)).longValue();
          try {
            SalesOrder.deleteSalesOrder(salesOrderID);
          }
          catch (Exception ex) {
            throw ex;
          }
          lastRecordSetRow--;
          numCurrentSetRows--;
          numRecords--;
        }
      }
      catch (Exception e) {
        throw e;
      }
      // If the database delete throws, this point is never reached, so the row stays in the table.
      rows.removeElementAt(rowID);
      keys.removeElementAt(rowID);
      // A row-deleted event, unlike the null event, leaves the columns and their renderers in
      // place.
      fireTableRowsDeleted(rowID, rowID);
    }

    private boolean checkDBRow(int rowID)
    throws Exception {
      boolean DBrecord = false;
      // A row with a null key never queries the database and is reported as not present.
      if (getKeyValueAt(rowID, 0) != null) {
        long salesOrderID = ((Long) getKeyValueAt(rowID, 0)).longValue();
        try {
          String query = " select 0 "
                       + "from   tblSalesOrder "
	                   + "where  ID = " + salesOrderID;
          resultSet = DatabaseManager.executeQuery("db_statement", query);
          if (resultSet.next()) {
            DBrecord = true;
          }
          resultSet.close();
        }
        catch (SQLException ex) {
          throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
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

    public int getNumRecordSetRows() {
      // This returns the total match count from the count query, not the page size.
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
      if (columnNames[column] != null)
        return columnNames[column];
      else
        return "";
    }

    public Class getColumnClass(int column) {
      if (column == 0) return String.class;
      if (column == 1) return String.class;
      if (column == 2) return String.class;
      if (column == 3) return String.class;
      // Declaring the flag columns as Boolean is what makes JTable pick its check box editor for
      // column 6.
      if (column == 4) return Boolean.class;
      if (column == 5) return Boolean.class;
      if (column == 6) return Boolean.class;
      return Object.class;
    }

    public boolean isCellEditable(int row, int column) {
	  // Only warehouse, customer and received-by-LCB can enter edit mode. Warehouse and customer
	  // edits change memory only, while column 6 is written to the database in setValueAt.
	  if (column != 2 && column != 3 && column != 6) return false;
	  return true;
	}

    public Object getKeyValueAt(int aRow, int aColumn) {
      // Both lookups throw ArrayIndexOutOfBoundsException for a row or column outside the vectors.
      Vector key = keys.elementAt(aRow);
      return key.elementAt(aColumn);
    }

    public Object getValueAt(int aRow, int aColumn) {
      Vector row = rows.elementAt(aRow);
      return row.elementAt(aColumn);
    }

    public void setKeyValueAt(Object value, int row, int column) {
      Vector keyRow = keys.elementAt(row);
      keyRow.setElementAt(value, column);
    }

    public void setValueAt(Object value, int row, int column) {
      // A change to column 6 is written to ReceivedByLCB for the row's order ID and committed
      // before the table cell changes. The row must therefore have a non-null Long key, and the
      // value must be a non-null Boolean.
      if (column == 6) {
        boolean recvd = ((Boolean) value).booleanValue();
        String receivedByLCB = "'F'";
        if (recvd) receivedByLCB = "'T'";
        long salesOrderID = ((Long) getKeyValueAt(row, 0)).longValue();
        String saveStatement = " update tblSalesOrder "
                             + "set    ReceivedByLCB = " + receivedByLCB + " "
                             + "where  ID = " + salesOrderID;
        try {
          DatabaseManager.executeUpdate("db_statement", saveStatement);
          DatabaseManager.commit("db");
        }
        catch (SQLException ex) {
          // On any failure, the rollback is attempted (its own errors are ignored), the error is
          // shown, and the method returns, so the table cell keeps its old value.
          try {
            DatabaseManager.rollback("db");
          }
          catch (Exception e) {
          }
          JOptionPane.showMessageDialog(Params.frame, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
          return;
        }
        catch (Exception ex) {
          try {
            DatabaseManager.rollback("db");
          }
          catch (Exception e) {
          }
          JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
      Vector dataRow = rows.elementAt(row);
      dataRow.setElementAt(value, column);
      // Firing a single-cell update repaints only that cell and leaves the columns and the
      // selection alone.
      fireTableCellUpdated(row, column);
    }
  }
}
