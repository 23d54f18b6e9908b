/*
 * Keeps the current filter and sort on the outer panel, and the inner model reads them each time
 * executeQuery builds its select and count statements. A search from init, a header click or the
 * search window's callback to purchaseOrderSearch(String) resets the model's paging counters and
 * loads the first page. The back and forward buttons re-run the same query and skip rows to reach
 * a page. The details dialog works with row indices on the current page and calls back into
 * purchaseOrderAdded, purchaseOrderSaved, previousRecord and nextRecord to keep the table in step.
 * Row IDs live in a key list kept parallel to the displayed rows, so any insert or delete must
 * change both lists.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateField;
import com.welrira.utils.CheckBoxRenderer;
import com.welrira.utils.MyDefaultCellRenderer;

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
 * Title:		PurchaseOrders
 * Description:	Panel listing purchase orders a page at a time, sorted by header click. It emails
 *				the purchase orders, transport orders or goods in advices of the selected orders and
 *				opens the order details on double-click or Enter.
 */
class PurchaseOrders extends JPanel implements KeyListener {
  /**
   * The inner model also writes the paging text into navigateLabel each time it loads a page.
   */
  private PurchaseOrdersModel purchaseOrdersModel = new PurchaseOrdersModel();
  private JTable purchaseOrdersTable = new JTable(purchaseOrdersModel);
  private JScrollPane purchaseOrdersTableScrollPane = new JScrollPane(purchaseOrdersTable);
  private JButton navigateBack;
  private JButton navigateForward;
  private JLabel navigateLabel = new JLabel();
  /**
   * Built by find on first use and kept for later searches.
   */
  private PurchaseOrderSearchDetails purchaseOrderSearchDetails;
  /**
   * Null means unfiltered. It is set by purchaseOrderSearch(String), reset by clear, and appended
   * as it stands to both the select and the count query.
   */
  private String whereClause = null;
  /**
   * The initial order is column 1, the placed date, newest first.
   */
  private int sortColumn = 1;
  /**
   * Either "asc" or "desc", appended after the order-by column.
   */
  private String sortDirection = "desc";
  /**
   * Holds the selection model's minimum index, which is -1 while nothing is selected.
   */
  private int selectedRow = 0;
  private int previousSelectedRow = 0;
  /**
   * All three email buttons use the same icon, so only their labels and tooltips tell them apart.
   */
  private JButton emailPurchaseOrders = new JButton(Images.emailIcon);
  private JButton emailTransportOrders = new JButton(Images.emailIcon);
  private JButton emailGoodsInAdvices = new JButton(Images.emailIcon);

  /**
   * No query runs here. The navigation buttons that clear and purchaseOrderSearch use are created
   * in setupNavigationPanel, so init must be called after construction.
   */
  PurchaseOrders() {
    JPanel filterPanel = setupFilterPanel();
    resultsTable();
    JPanel navigationPanel = setupNavigationPanel();
    setLayout(new BorderLayout(0, 10));
    add(filterPanel, BorderLayout.NORTH);
    add(purchaseOrdersTableScrollPane, BorderLayout.CENTER);
    add(navigationPanel, BorderLayout.SOUTH);
    setBorder(new EmptyBorder(10, 5, 5, 5));
  }

  /**
   * One email button for each of the documents EmailSelectedPurchaseOrders sends.
   */
  private JPanel setupFilterPanel() {
    setupEmailButton(emailPurchaseOrders, "Email the purchase order(s) of the selected orders", PurchaseOrder.reportType_PURCHASE_ORDER);
    setupEmailButton(emailTransportOrders, "Email the transport order(s) of the selected orders", PurchaseOrder.reportType_TRANSPORT_ORDER);
    setupEmailButton(emailGoodsInAdvices, "Email the goods in advice(s) of the selected orders", PurchaseOrder.reportType_GOODS_IN_ADVICE);
    JPanel filterPanel = new JPanel();
    filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    filterPanel.add(new JLabel("Purchase order:"));
    filterPanel.add(emailPurchaseOrders);
    filterPanel.add(new JLabel("   Transport order:"));
    filterPanel.add(emailTransportOrders);
    filterPanel.add(new JLabel("   Goods in advice:"));
    filterPanel.add(emailGoodsInAdvices);
    return filterPanel;
  }

  /**
   * reportType is final so the anonymous listener can capture it, giving each button its own
   * document type.
   */
  private void setupEmailButton(JButton button, String toolTip, final int reportType) {
    button.setPreferredSize(new Dimension(21, 21));
    button.setToolTipText(toolTip);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          email(reportType);
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
  }

  private void resultsTable() {
    purchaseOrdersTable.setPreferredScrollableViewportSize(new Dimension(730, 165));
    purchaseOrdersTableScrollPane.setPreferredSize(new Dimension(740, 220));
    setColumnSizes();
    setColumnCells();
    purchaseOrdersTable.setShowHorizontalLines(false);
    JTableHeader th = purchaseOrdersTable.getTableHeader();
    th.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        TableColumnModel columnModel = purchaseOrdersTable.getColumnModel();
        // Past the last column getColumnIndexAtX gives -1, and converting -1 gives -1 again, which
        // the test below ignores.
        int viewColumn = columnModel.getColumnIndexAtX(e.getX());
        int column = purchaseOrdersTable.convertColumnIndexToModel(viewColumn);
        // Clicking the current sort column flips its direction, and a new column starts ascending.
        if (e.getClickCount() == 1 && column != -1) {
          // For example, when the panel is sorted on column 1 descending, clicking column 1 sorts
          // it ascending, and clicking column 2 sorts column 2 ascending.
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
          // The search keeps the current where clause and goes back to the first page.
          purchaseOrderSearch();
        }
      }
    });
    purchaseOrdersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // Keeps the row selected before the latest change so the Enter handler can open it.
        previousSelectedRow = selectedRow;
        // getMinSelectionIndex gives the top row of a multi-row selection.
        selectedRow = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
      }
    });
    purchaseOrdersTable.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          try {
            purchaseOrdersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The first click of a double-click has already changed the selection, so selectedRow
            // is the clicked row.
            purchaseOrderDetails(selectedRow);
            purchaseOrdersTable.setCursor(Cursor.getDefaultCursor());
          }
          catch (Exception ex) {
            purchaseOrdersTable.setCursor(Cursor.getDefaultCursor());
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });
    purchaseOrdersTable.addKeyListener(new KeyAdapter() {
      public void keyTyped(KeyEvent ke) {
        if (ke.getKeyChar() == '\n') {
          try {
            purchaseOrdersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Enter has already moved the selection on, so open the row that was selected before it
            purchaseOrderDetails(previousSelectedRow);
            purchaseOrdersTable.setCursor(Cursor.getDefaultCursor());
          }
          catch (Exception ex) {
            purchaseOrdersTable.setCursor(Cursor.getDefaultCursor());
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });
  }

  private JPanel setupNavigationPanel() {
    // Both buttons start disabled. purchaseOrderSearch decides whether they are shown and whether
    // forward is enabled.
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
    navigateBack.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          // previousRecordSet can return without loading anything, on the first page or when
          // saveModifications refuses. pageLoaded still runs and restores the columns.
          purchaseOrdersModel.previousRecordSet();
          navigateBack.setCursor(Cursor.getDefaultCursor());
          // Reached only when the page loaded without an exception.
          pageLoaded();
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
          purchaseOrdersModel.nextRecordSet();
          navigateForward.setCursor(Cursor.getDefaultCursor());
          pageLoaded();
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
    // Two equal columns, the record text on the left and the buttons on the right.
    navPanel.setLayout(new GridLayout(0, 2, 0, 0));
    navPanel.add(navLabelPanel);
    navPanel.add(navButtonPanel);
    return navPanel;
  }

  /**
   * A page change drops the column widths, renderers and selection, so they are restored, and
   * back / forward follow the page's place in the result.
   */
  private void pageLoaded() {
    setColumnSizes();
    setColumnCells();
    if (purchaseOrdersModel.getRowCount() > 0) purchaseOrdersTable.addRowSelectionInterval(0, 0);
    purchaseOrdersTable.requestFocus();
    // For example, a page starting at row 21 enables back, and the first page disables it.
    navigateBack.setEnabled(purchaseOrdersModel.getFirstRecordSetRow() != 1);
    navigateForward.setEnabled(!purchaseOrdersModel.getEndOfRecords());
  }

  private void setColumnSizes() {
    // Seven widths in model column order, one for each column the model declares.
    int[] widths = {70, 60, 180, 150, 150, 80, 50};
    for (int i = 0; i < widths.length; i++) {
      TableColumn column = purchaseOrdersTable.getColumnModel().getColumn(i);
      column.setPreferredWidth(widths[i]);
    }
    JTableHeader header = purchaseOrdersTable.getTableHeader();
    // The 32-pixel height leaves room for the two-line HTML headings.
    header.setPreferredSize(new Dimension(header.getWidth(), 32));
  }

  private void setColumnCells() {
    TableCellRenderer headerRenderer = purchaseOrdersTable.getTableHeader().getDefaultRenderer();
    // The header's default renderer is changed only when it is a DefaultTableCellRenderer, since
    // otherwise these setters don't exist.
    if (headerRenderer instanceof DefaultTableCellRenderer) {
      ((DefaultTableCellRenderer) headerRenderer).setToolTipText("Purchase Orders");
      ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
    }
    // The tooltips cover columns 0 to 5, and column 6 gets the check box renderer below. Index 0
    // (number) and index 1 (date) are centred.
    String[] toolTips = {"Purchase order number", "Placed with supplier date", "Supplier", "Shipping company", "Warehouse", "Warehouse reference"};
    for (int i = 0; i < toolTips.length; i++) {
      MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
      renderer.setToolTipText(toolTips[i]);
      if (i < 2) renderer.setHorizontalAlignment(SwingConstants.CENTER);
      purchaseOrdersTable.getColumnModel().getColumn(i).setCellRenderer(renderer);
    }
    CheckBoxRenderer checkBoxRenderer = new CheckBoxRenderer();
    checkBoxRenderer.setToolTipText("Delivered to warehouse");
    purchaseOrdersTable.getColumnModel().getColumn(6).setCellRenderer(checkBoxRenderer);
  }

  /**
   * Puts the row's top edge at the top of the viewport.
   */
  private void scrollRowToVisible(int row) {
    JViewport viewport = purchaseOrdersTableScrollPane.getViewport();
    // Passing true includes the intercell spacing, so the viewport lands on the row's outer top
    // edge.
    Rectangle rect = purchaseOrdersTable.getCellRect(row, 0, true);
    viewport.setViewPosition(rect.getLocation());
    Params.frame.repaint();
  }

  private void purchaseOrderDetails(int rowID)
  throws Exception {
    // A -1 from an empty selection is taken as the first row.
    if (rowID < 0) rowID = 0;
    // The key list gives the database ID for this page row.
    long purchaseOrderID = ((Long) purchaseOrdersModel.getKeyValueAt(rowID, 0)).longValue();
    // The details dialog's previous and next are limited to the rows on the current page.
    boolean enablePrevious = rowID != 0;
    // For example, on a 20-row page row 19 disables next, and a one-row page disables both
    // buttons.
    boolean enableNext = rowID != purchaseOrdersModel.getRowCount() - 1;
    PurchaseOrderDetails purchaseOrderDetails = new PurchaseOrderDetails(this);
    purchaseOrderDetails.find(rowID, purchaseOrderID, enablePrevious, enableNext);
  }

  /**
   * Called back by the details dialog after a new order is stored. It returns the row index that
   * the dialog passes later to purchaseOrderSaved.
   */
  public Integer purchaseOrderAdded(Long purchaseOrderID, String purchaseOrderNumber, String placedWithSupplierDate, String supplier, String shippingCompany, String warehouse, String warehouseReference, Boolean delivered)
  throws Exception {
    // The new row goes just below the selected row, or at the top when nothing is selected.
    int rowID = 0;
    // For example, with row 3 selected the new row goes in at 4. With several rows selected,
    // getSelectedRow gives the first.
    if (purchaseOrdersTable.getSelectedRowCount() > 0) {
      rowID = purchaseOrdersTable.getSelectedRow();
      rowID++;
    }
    // addRow fires a structure change, so the column widths and renderers are applied again
    // straight after.
    purchaseOrdersModel.addRow(rowID);
    setColumnSizes();
    setColumnCells();
    // The key is set before the cells, so the new row has its ID at once.
    purchaseOrdersModel.setKeyValueAt(purchaseOrderID, rowID, 0);
    purchaseOrderSaved(new Integer(rowID), purchaseOrderID, purchaseOrderNumber, placedWithSupplierDate, supplier, shippingCompany, warehouse, warehouseReference, delivered);
    purchaseOrdersTable.addRowSelectionInterval(rowID, rowID);
    scrollRowToVisible(rowID);
    return new Integer(rowID);
  }

  /**
   * Writes the seven display cells of one row in model column order. The date arrives already
   * formatted, and each setValueAt fires its own cell update.
   */
  public void purchaseOrderSaved(Integer rowID, Long purchaseOrderID, String purchaseOrderNumber, String placedWithSupplierDate, String supplier, String shippingCompany, String warehouse, String warehouseReference, Boolean delivered)
  throws Exception {
    purchaseOrdersModel.setValueAt(purchaseOrderNumber, rowID.intValue(), 0);
    purchaseOrdersModel.setValueAt(placedWithSupplierDate, rowID.intValue(), 1);
    purchaseOrdersModel.setValueAt(supplier, rowID.intValue(), 2);
    purchaseOrdersModel.setValueAt(shippingCompany, rowID.intValue(), 3);
    purchaseOrdersModel.setValueAt(warehouse, rowID.intValue(), 4);
    purchaseOrdersModel.setValueAt(warehouseReference, rowID.intValue(), 5);
    purchaseOrdersModel.setValueAt(delivered, rowID.intValue(), 6);
  }

  public void previousRecord(PurchaseOrderDetails details, Integer rowIDParam)
  throws Exception {
    // The details dialog has previous disabled on row 0, so rowIDParam is at least 1.
    int rowID = rowIDParam.intValue() - 1;
    purchaseOrdersTable.clearSelection();
    // Moving the table selection with the dialog keeps the list showing which order is open.
    purchaseOrdersTable.addRowSelectionInterval(rowID, rowID);
    long purchaseOrderID = ((Long) purchaseOrdersModel.getKeyValueAt(rowID, 0)).longValue();
    // Next is always enabled here, since the row just left lies below.
    details.find(rowID, purchaseOrderID, rowID != 0, true);
  }

  public void nextRecord(PurchaseOrderDetails details, Integer rowIDParam)
  throws Exception {
    // The details dialog has next disabled on the page's last row.
    int rowID = rowIDParam.intValue() + 1;
    purchaseOrdersTable.clearSelection();
    purchaseOrdersTable.addRowSelectionInterval(rowID, rowID);
    long purchaseOrderID = ((Long) purchaseOrdersModel.getKeyValueAt(rowID, 0)).longValue();
    // Previous is always enabled, since the row just left lies above.
    details.find(rowID, purchaseOrderID, true, rowID != purchaseOrdersModel.getRowCount() - 1);
  }

  public void keyPressed(KeyEvent ke) {
  }

  public void keyReleased(KeyEvent ke) {
  }

  /**
   * Enter typed on the panel starts the application's find action.
   */
  public void keyTyped(KeyEvent ke) {
    if (ke.getKeyChar() == '\n')
      Params.navigation.actionFind();
  }

  public void init() {
    // Runs the first search using whatever where clause is set, null on a fresh panel.
    purchaseOrderSearch();
  }

  public void clearFilter() {
  }

  public void clear() {
    // Drops the filter so the next search is unfiltered.
    whereClause = null;
    // Only the rows are dropped, and the model's paging counters keep their values until the next
    // executeQuery.
    purchaseOrdersModel.clear();
    setColumnSizes();
    setColumnCells();
    navigateBack.setVisible(false);
    navigateForward.setVisible(false);
    navigateLabel.setVisible(false);
  }

  public void find() {
    // The search window is built once and reused.
    if (purchaseOrderSearchDetails == null) purchaseOrderSearchDetails = new PurchaseOrderSearchDetails(this);
    purchaseOrderSearchDetails.show();
  }

  /**
   * Reached through reflection from the search window. A null argument gives an unfiltered search.
   */
  public void purchaseOrderSearch(String whereClause) {
    this.whereClause = whereClause;
    purchaseOrderSearch();
  }

  /**
   * Query errors are shown, and the method always goes on to restore the wait cursors.
   */
  public void purchaseOrderSearch() {
    // The wait cursor is set on both the main frame and this panel, and both are reset at the end
    // whether or not the query failed.
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try {
      // After a failure the model may hold no rows, and the row-count test below then takes the
      // empty branch.
      purchaseOrdersModel.executeQuery();
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    setColumnSizes();
    setColumnCells();
    // An empty result hides the paging controls and reports it on the status line.
    if (purchaseOrdersModel.getRowCount() < 1) {
      // clear fires a structure change, so the columns are set up again.
      purchaseOrdersModel.clear();
      setColumnSizes();
      setColumnCells();
      navigateBack.setVisible(false);
      navigateForward.setVisible(false);
      navigateLabel.setVisible(false);
      Params.navigation.setStatus("No matching entries found");
    }
    else {
      // A new search always starts on page 1, so back is disabled and forward depends on whether
      // more rows remain.
      purchaseOrdersTable.addRowSelectionInterval(0, 0);
      purchaseOrdersTable.requestFocus();
      navigateBack.setVisible(true);
      navigateForward.setVisible(true);
      navigateLabel.setVisible(true);
      navigateBack.setEnabled(false);
      navigateForward.setEnabled(!purchaseOrdersModel.getEndOfRecords());
    }
    Params.frame.setCursor(Cursor.getDefaultCursor());
    setCursor(Cursor.getDefaultCursor());
  }

  public void add() {
    // The details dialog opens empty and reports the stored order through purchaseOrderAdded.
    PurchaseOrderDetails purchaseOrderDetails = new PurchaseOrderDetails(this);
    purchaseOrderDetails.add();
  }

  public void save()
  throws Exception {
  }

  /**
   * For example, with rows 2 and 5 selected, row 5 goes first and row 4 is selected, then row 2
   * goes and row 1 is selected. An exception from deleteRow ends the loop, and rows already
   * deleted stay deleted.
   */
  public void delete()
  throws Exception {
    if (purchaseOrdersTable.getSelectedRowCount() > 0) {
      int selectRows[] = purchaseOrdersTable.getSelectedRows();
      // Rows are removed from the highest index down so the indices still waiting stay valid.
      for (int i = selectRows.length - 1; i >= 0; i--) {
        int rowID = selectRows[i];
        purchaseOrdersModel.deleteRow(rowID);
        // The row above the deleted one is selected, or row 0 when the first row went.
        if (purchaseOrdersModel.getRowCount() > 0) {
          purchaseOrdersTable.clearSelection();
          if (rowID == 0)
            purchaseOrdersTable.addRowSelectionInterval(0, 0);
          else
            purchaseOrdersTable.addRowSelectionInterval(rowID-1, rowID-1);
        }
      }
    }
    else {
      throw new Exception("No Row Selected");
    }
  }

  public boolean modified() {
    // The model marks every cell as not editable, so the panel holds no edits of its own.
    return false;
  }

  public void dialogClosed() {
    // Called when the details dialog closes, to give keyboard focus back to this panel.
    requestFocus();
  }

  /**
   * Emails the chosen document of every selected order, in selection order.
   */
  private void email(int reportType)
  throws Exception {
    Vector<Long> selectedPurchaseOrderIDs = new Vector<Long>();
    int[] selectedRows = purchaseOrdersTable.getSelectedRows();
    for (int i = 0; i < selectedRows.length; i++) {
      // IDs are taken from the key list in the order of getSelectedRows, which is ascending row
      // order. An empty selection gives an empty vector.
      selectedPurchaseOrderIDs.addElement((Long) purchaseOrdersModel.getKeyValueAt(selectedRows[i], 0));
    }
    // The whole action is this constructor call, and the object is not kept.
    new EmailSelectedPurchaseOrders(selectedPurchaseOrderIDs, reportType);
  }

  /**
   * Table model holding one page of the purchase order query, with a parallel list of row IDs.
   */
  class PurchaseOrdersModel extends AbstractTableModel {
    /**
     * Both queries are built by executeQuery and reused by every page load until the next search.
     */
    String query;
    String countQuery;
    /**
     * A single result set field is reopened by each query and closed after it is read.
     */
    ResultSet resultSet;
    /**
     * The HTML makes the headings small and centred, and the break tags split two headings over
     * two lines.
     */
    public String[] columnNames = {
                                   "<html><div align=center><small>Number</small></div></html>",
                                   "<html><div align=center><small>Placed</small></div></html>",
                                   "<html><div align=center><small>Supplier</small></div></html>",
                                   "<html><div align=center><small>Shipping<br>Company</small></div></html>",
                                   "<html><div align=center><small>Warehouse</small></div></html>",
                                   "<html><div align=center><small>Warehouse<br>Reference</small></div></html>",
                                   "<html><div align=center><small>Delivered</small></div></html>"
                                  };
    /**
     * rows and keys stay parallel: keys[i][0] holds the Long ID for rows[i].
     */
    Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
    Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
    /**
     * Set once a page load finds no further row, and cleared by executeQuery and
     * previousRecordSet.
     */
    boolean endOfRecords = false;
    /**
     * firstRecordSetRow and lastRecordSetRow are 1-based positions of the current page within the
     * full result. numRecordSetRows is the page size and numRecords the total from countQuery.
     */
    int firstRecordSetRow = 1;
    int lastRecordSetRow = 0;
    int numRecords = 0;
    /**
     * Rows loaded into the current page, which previousRecordSet needs to work out how far to step
     * back.
     */
    int numCurrentSetRows = 0;
    /**
     * The page size is read once, when the model is created.
     */
    int numRecordSetRows = Params.tableRecordSetSize;

    public void executeQuery()
    throws Exception {
      String from = " from   ((tblPurchaseOrder left join tblSupplier on"
                  + "     tblSupplier.ID = tblPurchaseOrder.SupplierID) left join tblShippingCompany on"
                  + "     tblShippingCompany.ID = tblPurchaseOrder.ShippingCompanyID) left join tblWarehouse on"
                  + "     tblWarehouse.ID = tblPurchaseOrder.WarehouseID";
      // loadRecordSet reads by position: 1 the ID, 2 the number, 3 the placed date, 4 to 6 the
      // three names, 7 the reference and 8 the delivered date.
      query = " select tblPurchaseOrder.ID,"
            + "        tblPurchaseOrder.PurchaseOrderNumber,"
            + "        tblPurchaseOrder.PlacedWithSupplierDate,"
            + "        tblSupplier.Name,"
            + "        tblShippingCompany.Name,"
            + "        tblWarehouse.Name,"
            + "        tblPurchaseOrder.WarehouseReference,"
            + "        tblPurchaseOrder.DeliveredToWarehouseDate"
            + from;
      // The count uses the same joins and filter but no ordering.
      countQuery = " select count(*)" + from;
      if (whereClause != null) {
        // The filter brings its own leading space and "where".
        query += whereClause;
        countQuery += whereClause;
      }
      // Listed in model column order, so the clicked model column indexes this array directly.
      String[] sortColumns = {"tblPurchaseOrder.PurchaseOrderNumber", "tblPurchaseOrder.PlacedWithSupplierDate", "tblSupplier.Name",
                              "tblShippingCompany.Name", "tblWarehouse.Name", "tblPurchaseOrder.WarehouseReference", "tblPurchaseOrder.DeliveredToWarehouseDate"};
      if (sortColumn >= 0 && sortColumn < sortColumns.length)
        query += " order by " + sortColumns[sortColumn] + " " + sortDirection;
      // A failed count is reported but paging goes on.
      try {
        // The count only feeds the "of" total on the label, which is why its failure does not stop
        // the page load.
        getNumRecords();
      }
      catch (Exception ex) {
        JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
      // A lastRecordSetRow of 0 makes nextRecordSet skip nothing and load from the first result
      // row.
      firstRecordSetRow = 1;
      lastRecordSetRow = 0;
      endOfRecords = false;
      nextRecordSet();
    }

    public void getNumRecords()
    throws Exception {
      try {
        resultSet = DatabaseManager.executeQuery("db_statement", countQuery);
        // When the count returns no row, numRecords keeps its earlier value.
        if (resultSet.next()) {
          numRecords = resultSet.getInt(1);
        }
        resultSet.close();
      }
      catch (SQLException ex) {
        // The SQLException is rewrapped so its message carries the SQL state and vendor code into
        // the error box.
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
    }

    public void nextRecordSet()
    throws Exception {
      // At the end of the result nothing reloads, and the current page stays.
      if (endOfRecords) return;
      // When pending changes are not saved, the page stays as it is.
      if (!Params.navigation.saveModifications()) return;
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      try {
        resultSet = DatabaseManager.executeQuery("db_statement", query);
        // Paging re-runs the query and skips the rows already shown.
        if (lastRecordSetRow > 0) {
          firstRecordSetRow = 1;
          while (firstRecordSetRow <= lastRecordSetRow) {
            resultSet.next();
            firstRecordSetRow++;
          }
        }
        loadRecordSet();
        resultSet.close();
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
    }

    public void previousRecordSet()
    throws Exception {
      // The first page has nothing before it.
      if (firstRecordSetRow == 1) return;
      if (!Params.navigation.saveModifications()) return;
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      try {
        resultSet = DatabaseManager.executeQuery("db_statement", query);
        // Steps back to the start of the page before the current one.
        endOfRecords = false;
        firstRecordSetRow = 1;
        // For example, with a page size of 20 showing rows 41 to 60, the target is 60 - (20 + 20)
        // = 20, so 20 rows are skipped and loading starts at 21. A short last page of rows 41 to
        // 45 gives 45 - 25 = 20 as well.
        while (firstRecordSetRow <= lastRecordSetRow - (numCurrentSetRows + numRecordSetRows)) {
          resultSet.next();
          firstRecordSetRow++;
        }
        lastRecordSetRow -= (numCurrentSetRows + numRecordSetRows);
        // Clamped so that stepping back from an early page can't leave a negative count.
        if (lastRecordSetRow < 0) lastRecordSetRow = 0;
        loadRecordSet();
        resultSet.close();
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
    }

    private void loadRecordSet()
    throws Exception {
      // One date field is reused for every row to turn the database date into the configured
      // display format.
      LightDateField placedDate = new LightDateField();
      placedDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      numCurrentSetRows = 0;
      for (int row = 0; row < numRecordSetRows; row++) {
        // A page with fewer rows than the page size marks the end of the result.
        if (!resultSet.next()) {
          endOfRecords = true;
          break;
        }
        long ID = resultSet.getLong(1);
        placedDate.setDate(resultSet.getDate(3));
        Vector<Object> newRow = new Vector<Object>();
        newRow.addElement(trim(resultSet.getString(2)));
        newRow.addElement(placedDate.getText());
        newRow.addElement(trim(resultSet.getString(4)));
        newRow.addElement(trim(resultSet.getString(5)));
        newRow.addElement(trim(resultSet.getString(6)));
        newRow.addElement(trim(resultSet.getString(7)));
        // An order counts as delivered once it has a delivered-to-warehouse date.
        newRow.addElement(new Boolean(resultSet.getDate(8) != null));
        rows.addElement(newRow);
        Vector<Object> newKey = new Vector<Object>();
        newKey.addElement(new Long(ID));
        keys.addElement(newKey);
        numCurrentSetRows++;
        // Counts each loaded row, so it ends at the 1-based position of the page's last row.
        lastRecordSetRow++;
      }
      // After a full page, one more read checks for further rows. For example, exactly 20 results
      // with a page size of 20 set the end flag, and forward is disabled. The extra row is
      // discarded, since the next page re-runs the query.
      if (!endOfRecords && !resultSet.next()) endOfRecords = true;
      // A null event makes JTable treat this as a structure change and rebuild its columns, which
      // is why callers apply the widths and renderers again.
      fireTableChanged(null);
      navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
    }

    private String trim(String value) {
      // Null values from left joins stay null instead of failing on trim.
      return (value == null) ? null : value.trim();
    }

    public void clear() {
      // The counters and end flag are left unchanged.
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      fireTableChanged(null);
    }

    public void addRow(int rowID) {
      Vector<Object> newRow = new Vector<Object>();
      // Six empty text cells, then false for the delivered column, so a new row renders as not
      // delivered.
      for (int i = 0; i < 6; i++) newRow.addElement(null);
      newRow.addElement(new Boolean(false));
      // Inserting shifts later rows down. A rowID equal to the row count appends.
      rows.insertElementAt(newRow, rowID);
      Vector<Object> newKey = new Vector<Object>();
      newKey.addElement(null);
      keys.insertElementAt(newKey, rowID);
      fireTableChanged(null);
    }

    /**
     * The order is deleted from the database (PurchaseOrder.deletePurchaseOrder commits), then
     * its row leaves the model. A row never stored just leaves the model.
     */
    public void deleteRow(int rowID)
    throws Exception {
      // A null key means the row was inserted in the table but never given an ID, so there is
      // nothing to delete in the database.
      if (getKeyValueAt(rowID, 0) != null) {
        PurchaseOrder.deletePurchaseOrder(((Long) getKeyValueAt(rowID, 0)).longValue());
        // The counters drop to match, but the label keeps its old text until the next page load.
        lastRecordSetRow--;
        numCurrentSetRows--;
        numRecords--;
      }
      rows.removeElementAt(rowID);
      keys.removeElementAt(rowID);
      // Unlike addRow this fires a row deletion, so the column setup survives.
      fireTableRowsDeleted(rowID, rowID);
    }

    public int getFirstRecordSetRow() {
      return firstRecordSetRow;
    }

    public int getLastRecordSetRow() {
      return lastRecordSetRow;
    }

    /**
     * Returns the total row count, not the page size.
     */
    public int getNumRecordSetRows() {
      // It feeds the "[of n]" part of the navigation label.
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
      return columnNames[column];
    }

    public Class getColumnClass(int column) {
      // Declaring Boolean for column 6 lets the table treat the delivered flag as a check box
      // value, and every other column is text.
      if (column == 6) return Boolean.class;
      return String.class;
    }

    public boolean isCellEditable(int row, int column) {
      return false;
    }

    public Object getKeyValueAt(int aRow, int aColumn) {
      // Each key vector holds only the ID, so column 0 is the only valid key column.
      return keys.elementAt(aRow).elementAt(aColumn);
    }

    public Object getValueAt(int aRow, int aColumn) {
      return rows.elementAt(aRow).elementAt(aColumn);
    }

    public void setKeyValueAt(Object value, int row, int column) {
      keys.elementAt(row).setElementAt(value, column);
    }

    public void setValueAt(Object value, int row, int column) {
      // The table never edits cells itself, so this runs only from purchaseOrderSaved.
      rows.elementAt(row).setElementAt(value, column);
      fireTableCellUpdated(row, column);
    }
  }
}
