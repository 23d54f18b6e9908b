/*
 * Shows warehouse stock transfer orders as a paged, sortable Swing table and keeps that table in
 * step with the transfer details window. The outer panel builds the table, a header-click sort
 * listener, selection tracking and paging buttons. Its inner model runs a count query and a sorted
 * page query, filling parallel row and key vectors one page at a time. Header clicks, init and the
 * filtered search all end in transferOrderSearch, which reruns the query from the first page and
 * then reapplies column widths and renderers. transferOrderAdded, transferOrderSaved,
 * previousRecord and nextRecord take a row index on the current page and read or write the model
 * at that index.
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

/**
 * Title:		TransferOrders
 * Description:	The Warehouse Stock Transfers screen: the transfer orders a page at a time, sorted
 *				by header click and filtered through the Find window. Double-click or Enter opens a
 *				transfer in the Warehouse Stock Transfer Details window; Add opens a new one.
 */
class TransferOrders extends JPanel implements KeyListener {
  private TransferOrdersModel transferOrdersModel = new TransferOrdersModel();
  private JTable transferOrdersTable = new JTable(transferOrdersModel);
  private JScrollPane transferOrdersTableScrollPane = new JScrollPane(transferOrdersTable);
  private JButton navigateBack;
  private JButton navigateForward;
  private JLabel navigateLabel = new JLabel();
  private TransferOrderSearchDetails transferOrderSearchDetails;
  /**
   * Extra SQL appended after the joins, or null for no filter. transferOrderSearch(String) sets it
   * and clear resets it, and it is kept across sorting and paging.
   */
  private String whereClause = null;
  /**
   * Model column index that picks the order by expression in executeQuery. Column 1 is the placed
   * date, so the first load shows the newest orders first.
   */
  private int sortColumn = 1;
  private String sortDirection = "desc";
  /**
   * Lowest selected row index from the last selection event, or -1 when the selection is empty.
   */
  private int selectedRow = 0;
  /**
   * The selection one change earlier, read by the Enter handlers.
   */
  private int previousSelectedRow = 0;

  TransferOrders() {
    resultsTable();
    // Creates the paging buttons, which clear and transferOrderSearch use, so neither can run
    // before this constructor has finished.
    JPanel navigationPanel = setupNavigationPanel();
    setLayout(new BorderLayout(0, 10));
    add(transferOrdersTableScrollPane, BorderLayout.CENTER);
    add(navigationPanel, BorderLayout.SOUTH);
    setBorder(new EmptyBorder(10, 5, 5, 5));
  }

  /**
   * Sets sizes, renderers and listeners on the table. These listeners share sortColumn,
   * sortDirection and the two selected-row fields with the rest of the class.
   */
  private void resultsTable() {
    transferOrdersTable.setPreferredScrollableViewportSize(new Dimension(730, 165));
    transferOrdersTableScrollPane.setPreferredSize(new Dimension(740, 220));
    setColumnSizes();
    setColumnCells();
    transferOrdersTable.setShowHorizontalLines(false);
    // The doubled height gives room for the two-line warehouse cells.
    transferOrdersTable.setRowHeight(transferOrdersTable.getRowHeight() * 2);
    JTableHeader th = transferOrdersTable.getTableHeader();
    th.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        TableColumnModel columnModel = transferOrdersTable.getColumnModel();
        // Maps the click's x position to a model column, so sorting follows the model index even
        // after columns are dragged. A click outside any column gives -1, which stays -1 after
        // conversion.
        int column = transferOrdersTable.convertColumnIndexToModel(columnModel.getColumnIndexAtX(e.getX()));
        // Clicking the current sort column flips its direction, and a new column starts ascending.
        if (e.getClickCount() == 1 && column != -1) {
          if (column == sortColumn)
            sortDirection = sortDirection.equals("asc") ? "desc" : "asc";
          else
            sortDirection = "asc";
          sortColumn = column;
          // Reruns the whole query, which returns to the first page. For example, clicking Number
          // twice sorts by TransferOrderNumber ascending and then descending.
          transferOrderSearch();
        }
      }
    });
    transferOrdersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // Keeps the row selected before the latest change so the Enter handlers can open it.
        previousSelectedRow = selectedRow;
        // getMinSelectionIndex gives -1 when nothing is selected, and transferOrderDetails then
        // falls back to row 0.
        selectedRow = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
      }
    });
    transferOrdersTable.addMouseListener(new DetailsMouseListener());
    transferOrdersTable.addKeyListener(new DetailsKeyListener());
  }

  /**
   * Opens the clicked row's details on a double click
   */
  private class DetailsMouseListener extends MouseAdapter {
    /**
     * Uses selectedRow, which the selection listener has already updated by the time the double
     * click is reported.
     */
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() == 2)
        openDetails(selectedRow);
    }
  }

  /**
   * Opens the row's details on Enter. Enter has already moved the selection on, so the row that
   * was selected before it is opened.
   */
  private class DetailsKeyListener extends KeyAdapter {
    public void keyTyped(KeyEvent ke) {
      if (ke.getKeyChar() == '\n')
        openDetails(previousSelectedRow);
    }
  }

  /**
   * Runs transferOrderDetails under a wait cursor and shows any failure in an error dialog. The
   * default cursor is restored on both paths.
   */
  private void openDetails(int rowID) {
    try {
      transferOrdersTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      transferOrderDetails(rowID);
      transferOrdersTable.setCursor(Cursor.getDefaultCursor());
    }
    catch (Exception ex) {
      transferOrdersTable.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Both buttons start disabled. transferOrderSearch and changePage enable them from the model's
   * paging state.
   */
  private JPanel setupNavigationPanel() {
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
        changePage(false);
      }
    });
    navigateForward.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        changePage(true);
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
    // A two-column grid splits the bar evenly, with the record count label on the left and the
    // arrows on the right.
    navPanel.setLayout(new GridLayout(0, 2, 0, 0));
    navPanel.add(navLabelPanel);
    navPanel.add(navButtonPanel);
    return navPanel;
  }

  /**
   * Shows the next or previous page of transfers
   */
  private void changePage(boolean forward) {
    // The clicked button gets the wait cursor while the page loads.
    JButton button = forward ? navigateForward : navigateBack;
    try {
      button.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      if (forward)
        transferOrdersModel.nextRecordSet();
      else
        transferOrdersModel.previousRecordSet();
      button.setCursor(Cursor.getDefaultCursor());
      // The page change dropped the column widths, renderers and selection.
      setColumnSizes();
      setColumnCells();
      // Selects the first row of the new page.
      transferOrdersTable.addRowSelectionInterval(0, 0);
      transferOrdersTable.requestFocus();
      // Back stays off on the page that starts at record 1, and forward is off once the model has
      // loaded the last row.
      navigateBack.setEnabled(transferOrdersModel.getFirstRecordSetRow() != 1);
      navigateForward.setEnabled(!transferOrdersModel.getEndOfRecords());
    }
    catch (Exception e) {
      button.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  private void setColumnSizes() {
    // Preferred widths for the six columns, in column model order.
    int[] widths = {60, 80, 200, 200, 50, 80};
    for (int i = 0; i < widths.length; i++)
      transferOrdersTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
    JTableHeader header = transferOrdersTable.getTableHeader();
    // 32 pixels fits the two-line html titles.
    header.setPreferredSize(new Dimension(header.getWidth(), 32));
  }

  /**
   * Columns 2 and 3 get multi-line renderers and editors, column 4 a check box, and the rest
   * centred renderers, each with its tooltip. It must run again after any full model change.
   */
  private void setColumnCells() {
    TableCellRenderer headerRenderer = transferOrdersTable.getTableHeader().getDefaultRenderer();
    // The header renderer is only adjusted when it is a DefaultTableCellRenderer and is otherwise
    // left as it is.
    if (headerRenderer instanceof DefaultTableCellRenderer) {
      ((DefaultTableCellRenderer) headerRenderer).setToolTipText("Warehouse Stock Transfers");
      ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
    }
    String[] toolTips = {"Transfer number", "Order placed date", "From warehouse", "To warehouse", "Transmitted to LCB", "Landed at warehouse date"};
    for (int column = 0; column < toolTips.length; column++) {
      if (column == 2 || column == 3) {
        // The warehouse names open their multi-line editors, whose double-click and Enter open
        // the details.
        MultiLineCellRenderer multiLineRenderer = new MultiLineCellRenderer(false, false);
        multiLineRenderer.setToolTipText(toolTips[column]);
        transferOrdersTable.getColumnModel().getColumn(column).setCellRenderer(multiLineRenderer);
        MultiLineCellEditor editor = new MultiLineCellEditor(Params.frame, "Warehouse Name", false, false);
        editor.addMouseListener(new DetailsMouseListener());
        editor.addKeyListener(new DetailsKeyListener());
        transferOrdersTable.getColumnModel().getColumn(column).setCellEditor(editor);
      }
      else if (column == 4) {
        CheckBoxRenderer checkBoxRenderer = new CheckBoxRenderer();
        checkBoxRenderer.setToolTipText(toolTips[column]);
        transferOrdersTable.getColumnModel().getColumn(column).setCellRenderer(checkBoxRenderer);
      }
      else {
        MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText(toolTips[column]);
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        transferOrdersTable.getColumnModel().getColumn(column).setCellRenderer(renderer);
      }
    }
  }

  /**
   * Puts the row's top-left corner at the viewport origin, so the row ends up at the top rather
   * than just scrolled into view.
   */
  private void scrollRowToVisible(int row) {
    JViewport viewport = transferOrdersTableScrollPane.getViewport();
    Rectangle rect = transferOrdersTable.getCellRect(row, 0, true);
    viewport.setViewPosition(rect.getLocation());
    Params.frame.repaint();
  }

  private void transferOrderDetails(int rowID)
  throws Exception {
    // A negative index, which selectedRow holds when the selection is empty, falls back to the
    // first row.
    if (rowID < 0) rowID = 0;
    // The ID comes from the key vector, not from the visible cells.
    long transferOrderID = ((Long) transferOrdersModel.getKeyValueAt(rowID, 0)).longValue();
    // The details window's previous and next are limited to the rows on the current page.
    TransferOrderDetails transferOrderDetails = new TransferOrderDetails(this);
    // The two flags enable previous and next. On a page of 20 rows, row 0 gives false and true,
    // and row 19 gives true and false.
    transferOrderDetails.find(rowID, transferOrderID, rowID != 0, rowID != transferOrdersModel.getRowCount() - 1);
  }

  public Integer transferOrderAdded(Long transferOrderID, String transferOrderNumber, String orderPlacedDate, String oldWarehouse, String newWarehouse, Boolean transmittedToLCB, String landedAtWarehouseDate)
  throws Exception {
    // The new row goes just below the selected row, or at the top when nothing is selected.
    int rowID = 0;
    if (transferOrdersTable.getSelectedRowCount() > 0)
      rowID = transferOrdersTable.getSelectedRow() + 1;
    // addRow fires a full table change, which rebuilds the columns and clears the selection, so
    // widths and renderers are set again before the cells are written. For example, with row 4
    // selected the new row goes in at 5.
    transferOrdersModel.addRow(rowID);
    setColumnSizes();
    setColumnCells();
    transferOrdersModel.setKeyValueAt(transferOrderID, rowID, 0);
    transferOrderSaved(new Integer(rowID), transferOrderID, transferOrderNumber, orderPlacedDate, oldWarehouse, newWarehouse, transmittedToLCB, landedAtWarehouseDate);
    // The selection was already cleared by addRow, so only the new row ends up selected.
    transferOrdersTable.addRowSelectionInterval(rowID, rowID);
    scrollRowToVisible(rowID);
    return new Integer(rowID);
  }

  public void transferOrderSaved(Integer rowID, Long transferOrderID, String transferOrderNumber, String orderPlacedDate, String oldWarehouse, String newWarehouse, Boolean transmittedToLCB, String landedAtWarehouseDate)
  throws Exception {
    // Values are listed in model column order. Each setValueAt fires a single-cell update, and the
    // row's key is not touched here.
    Object[] values = {transferOrderNumber, orderPlacedDate, oldWarehouse, newWarehouse, transmittedToLCB, landedAtWarehouseDate};
    for (int column = 0; column < values.length; column++)
      transferOrdersModel.setValueAt(values[column], rowID.intValue(), column);
  }

  public void previousRecord(TransferOrderDetails details, Integer rowIDParam)
  throws Exception {
    // Previous is disabled on row 0, so the row above exists.
    int rowID = rowIDParam.intValue() - 1;
    // Clearing first leaves only the target row selected instead of adding it to the old
    // selection.
    transferOrdersTable.clearSelection();
    transferOrdersTable.addRowSelectionInterval(rowID, rowID);
    long transferOrderID = ((Long) transferOrdersModel.getKeyValueAt(rowID, 0)).longValue();
    // Previous stays enabled unless the new row is 0. Next is always on, because the row just left
    // lies below.
    details.find(rowID, transferOrderID, rowID != 0, true);
  }

  public void nextRecord(TransferOrderDetails details, Integer rowIDParam)
  throws Exception {
    // Next is disabled on the last row of the page, so the row below exists.
    int rowID = rowIDParam.intValue() + 1;
    transferOrdersTable.clearSelection();
    transferOrdersTable.addRowSelectionInterval(rowID, rowID);
    long transferOrderID = ((Long) transferOrdersModel.getKeyValueAt(rowID, 0)).longValue();
    // Next stays enabled unless the new row is the page's last. Previous is always on, because the
    // row just left lies above.
    details.find(rowID, transferOrderID, true, rowID != transferOrdersModel.getRowCount() - 1);
  }

  public void keyPressed(KeyEvent ke) {
  }

  public void keyReleased(KeyEvent ke) {
  }

  public void keyTyped(KeyEvent ke) {
    // Enter typed on the panel calls Params.navigation.actionFind.
    if (ke.getKeyChar() == '\n')
      Params.navigation.actionFind();
  }

  public void init() {
    // Loads the first page with whatever filter and sort are currently set.
    transferOrderSearch();
  }

  public void clearFilter() {
  }

  public void clear() {
    // Drops the filter and empties the model, but keeps the sort column and direction for the next
    // search. The paging controls stay hidden until a search finds rows.
    whereClause = null;
    transferOrdersModel.clear();
    setColumnSizes();
    setColumnCells();
    navigateBack.setVisible(false);
    navigateForward.setVisible(false);
    navigateLabel.setVisible(false);
  }

  public void find() {
    // The search window is built once and reused.
    if (transferOrderSearchDetails == null) transferOrderSearchDetails = new TransferOrderSearchDetails(this);
    transferOrderSearchDetails.show();
  }

  public void transferOrderSearch(String whereClause) {
    // Stored before the search, so later sorting and paging reuse the same filter.
    this.whereClause = whereClause;
    transferOrderSearch();
  }

  public void transferOrderSearch() {
    // Both the frame and this panel show the wait cursor, and both are reset at the end.
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try {
      // A query failure is shown in a dialog but does not stop the method. The table is then
      // redrawn from whatever the model holds, and the paging controls follow its row count.
      transferOrdersModel.executeQuery();
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    setColumnSizes();
    setColumnCells();
    // An empty result hides the paging controls and reports it on the status line.
    boolean found = transferOrdersModel.getRowCount() > 0;
    navigateBack.setVisible(found);
    navigateForward.setVisible(found);
    navigateLabel.setVisible(found);
    if (found) {
      transferOrdersTable.addRowSelectionInterval(0, 0);
      transferOrdersTable.requestFocus();
      // A fresh search always starts on page one, so back is off.
      navigateBack.setEnabled(false);
      navigateForward.setEnabled(!transferOrdersModel.getEndOfRecords());
    }
    else {
      Params.navigation.setStatus("No matching entries found");
    }
    Params.frame.setCursor(Cursor.getDefaultCursor());
    setCursor(Cursor.getDefaultCursor());
  }

  public void add() {
    // Closes any open warehouse cell editor before the new details window opens.
    stopEditing();
    TransferOrderDetails transferOrderDetails = new TransferOrderDetails(this);
    transferOrderDetails.add();
  }

  /**
   * Ends a cell edit in progress through whichever of the two editor types is active.
   */
  private void stopEditing() {
    if (transferOrdersTable.isEditing()) {
      if (transferOrdersTable.getCellEditor() instanceof DefaultCellEditor)
        ((DefaultCellEditor) transferOrdersTable.getCellEditor()).stopCellEditing();
      if (transferOrdersTable.getCellEditor() instanceof MultiLineCellEditor)
        ((MultiLineCellEditor) transferOrdersTable.getCellEditor()).stopCellEditing();
    }
  }

  public void save()
  throws Exception {
  }

  /**
   * Deletes the selected transfers, their stock movements reversed. Navigation commits, or rolls
   * back when a delete fails.
   */
  public void delete()
  throws Exception {
    stopEditing();
    if (transferOrdersTable.getSelectedRowCount() == 0)
      throw new Exception("No Row Selected");
    // For example, with rows 2 and 5 selected, 5 is deleted first, so index 2 still names the same
    // transfer.
    int selectRows[] = transferOrdersTable.getSelectedRows();
    // Rows are removed from the highest index down so the indices still waiting stay valid.
    for (int i = selectRows.length - 1; i >= 0; i--) {
      int rowID = selectRows[i];
      // If deleteRow throws, that row and the lower rows not yet reached stay in place, and the
      // exception goes to the caller.
      transferOrdersModel.deleteRow(rowID);
      // The row above the deleted one is selected, or row 0 when the first row went.
      if (transferOrdersModel.getRowCount() > 0) {
        transferOrdersTable.clearSelection();
        rowID = (rowID == 0) ? 0 : rowID - 1;
        transferOrdersTable.addRowSelectionInterval(rowID, rowID);
      }
    }
  }

  public boolean modified() {
    // Always reports no changes, since the list holds nothing of its own to save.
    return false;
  }

  public void dialogClosed() {
    requestFocus();
  }

  public void refreshRows()
  throws Exception {
  }

  /**
   * Table model holding one page of the transfer order query, with a parallel list of row IDs.
   */
  class TransferOrdersModel extends AbstractTableModel {
    /**
     * Built by executeQuery and rerun on every page load. loadRecordSet reads it from the start
     * each time and skips rows.
     */
    String query;
    String countQuery;
    /**
     * Shared by the count query and the page loads, and closed after each one.
     */
    ResultSet resultSet;
    public String[] columnNames = {
                                   "<html><div align=center><small>Number</small></div></html>",
                                   "<html><div align=center><small>Placed</small></div></html>",
                                   "<html><div align=center><small>From Warehouse</small></div></html>",
                                   "<html><div align=center><small>To Warehouse</small></div></html>",
                                   "<html><div align=center><small>Transmitted<br>To LCB</small></div></html>",
                                   "<html><div align=center><small>Landed</small></div></html>"
                                  };
    /**
     * rows and keys stay parallel: keys[i][0] holds the Long ID for rows[i].
     */
    Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
    Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
    /**
     * True once the result's last row is on the current page. It stops nextRecordSet.
     */
    boolean endOfRecords = false;
    /**
     * The 1-based number of the page's first row, shown in the label.
     */
    int firstRecordSetRow = 1;
    /**
     * Rows from the start of the result to the end of the page. This is the 1-based number of the
     * page's last row and the skip count for the next page.
     */
    int lastRecordSetRow = 0;
    /**
     * The total from the count query, lowered for each stored row that is deleted.
     */
    int numRecords = 0;
    /**
     * Rows actually on the current page, at most numRecordSetRows.
     */
    int numCurrentSetRows = 0;
    /**
     * Page size, read from Params once when the model is created.
     */
    int numRecordSetRows = Params.tableRecordSetSize;

    public void executeQuery()
    throws Exception {
      // The count and page queries share this from clause and the filter, so the total counts the
      // same rows the pages show.
      String from = " from   (tblTransferOrder left join tblWarehouse as OldWarehouse on"
                  + "     OldWarehouse.ID = tblTransferOrder.OldWarehouseID) left join tblWarehouse as NewWarehouse on"
                  + "     NewWarehouse.ID = tblTransferOrder.WarehouseID";
      query = " select tblTransferOrder.ID,"
            + "        tblTransferOrder.TransferOrderNumber,"
            + "        tblTransferOrder.OrderPlacedDate,"
            + "        OldWarehouse.Name,"
            + "        NewWarehouse.Name,"
            + "        tblTransferOrder.TransmittedToLCBFileID,"
            + "        tblTransferOrder.LandedAtWarehouseDate" + from;
      countQuery = " select count(*)" + from;
      if (whereClause != null) {
        // The filter brings its own leading " where" and follows the last join directly.
        query += whereClause;
        countQuery += whereClause;
      }
      // Indexed by model column, matching the values built in loadRecordSet. Column 4 sorts by the
      // raw file ID.
      String[] sortColumns = {"tblTransferOrder.TransferOrderNumber", "tblTransferOrder.OrderPlacedDate", "OldWarehouse.Name",
                              "NewWarehouse.Name", "tblTransferOrder.TransmittedToLCBFileID", "tblTransferOrder.LandedAtWarehouseDate"};
      query += " order by " + sortColumns[sortColumn] + " " + sortDirection;
      try {
        resultSet = DatabaseManager.executeQuery("db_statement", countQuery);
        // A count query that returns no row leaves numRecords at its previous value.
        if (resultSet.next())
          numRecords = resultSet.getInt(1);
        resultSet.close();
      }
      catch (SQLException ex) {
        // SQL errors are rethrown as a plain Exception carrying the SQL state and error code,
        // which callers show in a dialog.
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      // Resets the page window so that the load starts at the first row.
      firstRecordSetRow = 1;
      lastRecordSetRow = 0;
      endOfRecords = false;
      nextRecordSet();
    }

    public void nextRecordSet()
    throws Exception {
      // On the last page this does nothing, so a forward request leaves the page as it is.
      if (endOfRecords) return;
      // Skips the rows already shown: after a first page of 50 the load starts at row 51.
      loadRecordSet(lastRecordSetRow);
    }

    public void previousRecordSet()
    throws Exception {
      // Already on the first page, so there is nothing to reload.
      if (firstRecordSetRow == 1) return;
      // Going back always leaves rows after this page, so the forward limit is lifted. Showing
      // rows 101 to 130, the reload skips 50 rows and covers 51 to 100.
      endOfRecords = false;
      lastRecordSetRow -= (numCurrentSetRows + numRecordSetRows);
      // Keeps the skip count from going below zero.
      if (lastRecordSetRow < 0) lastRecordSetRow = 0;
      loadRecordSet(lastRecordSetRow);
    }

    /**
     * Loads the page that follows the given number of skipped rows
     */
    private void loadRecordSet(int skipRows)
    throws Exception {
      // Each load replaces both vectors, so they stay parallel from row 0.
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      // One date field turns each SQL date into display text in the configured format.
      LightDateField date = new LightDateField();
      date.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      try {
        resultSet = DatabaseManager.executeQuery("db_statement", query);
        // The query is rerun from the start and stepped past skipRows rows. The loop leaves
        // firstRecordSetRow at skipRows + 1, so skipping 50 rows labels the page from 51.
        for (firstRecordSetRow = 1; firstRecordSetRow <= skipRows; firstRecordSetRow++)
          resultSet.next();
        numCurrentSetRows = 0;
        // Reads at most one page, and running out sets endOfRecords. With a page size of 50 and 30
        // rows left, it loads 30 and stops.
        for (int row = 0; row < numRecordSetRows; row++) {
          if (!resultSet.next()) {
            endOfRecords = true;
            break;
          }
          Vector<Object> newRow = new Vector<Object>();
          // Result columns 2 to 7 fill model columns 0 to 5, and column 1, the ID, goes to the key
          // vector.
          newRow.addElement(trim(resultSet.getString(2)));
          date.setDate(resultSet.getDate(3));
          newRow.addElement(date.getText());
          newRow.addElement(trim(resultSet.getString(4)));
          newRow.addElement(trim(resultSet.getString(5)));
          // A file ID of 0 or null means the transfer has not been sent.
          newRow.addElement(new Boolean(resultSet.getLong(6) != 0));
          date.setDate(resultSet.getDate(7));
          newRow.addElement(date.getText());
          rows.addElement(newRow);
          Vector<Object> newKey = new Vector<Object>();
          newKey.addElement(new Long(resultSet.getLong(1)));
          keys.addElement(newKey);
          numCurrentSetRows++;
          // Grows with every row, so it ends on the page's last record number.
          lastRecordSetRow++;
        }
        // A full page only counts as the end when no further row follows. With 100 rows and pages
        // of 50, the second page's probe finds nothing, and forward turns off.
        if (!endOfRecords && !resultSet.next())
          endOfRecords = true;
        resultSet.close();
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      // A null event tells JTable the whole structure changed, so it rebuilds the columns from the
      // model and clears the selection. This is why callers reapply sizes, renderers and
      // selection.
      fireTableChanged(null);
      // For example, "Records 51 to 100 [of 120]".
      navigateLabel.setText("Records " + firstRecordSetRow + " to " + lastRecordSetRow + " [of " + numRecords + "]");
    }

    private String trim(String text) {
      // Null-safe, so a missing warehouse from the left joins stays null.
      return (text == null) ? null : text.trim();
    }

    /**
     * Leaves the paging counters unchanged, and executeQuery resets them on the next search.
     */
    public void clear() {
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      fireTableChanged(null);
    }

    /**
     * Inserts a blank row with false in column 4 for the check box, plus a null key for the caller
     * to set. The paging counters are not changed. rowID may run from 0 to the row count, and
     * Vector throws outside that range.
     */
    public void addRow(int rowID) {
      Vector<Object> newRow = new Vector<Object>();
      for (int column = 0; column < columnNames.length; column++)
        newRow.addElement(column == 4 ? new Boolean(false) : null);
      rows.insertElementAt(newRow, rowID);
      Vector<Object> newKey = new Vector<Object>();
      newKey.addElement(null);
      keys.insertElementAt(newKey, rowID);
      fireTableChanged(null);
    }

    /**
     * Deletes the row's transfer from the database, when it is stored, and then from the model.
     */
    public void deleteRow(int rowID)
    throws Exception {
      // A row with a null key was never stored, so only the model changes and the counters stay.
      if (getKeyValueAt(rowID, 0) != null) {
        TransferOrder.deleteTransferOrder(((Long) getKeyValueAt(rowID, 0)).longValue());
        // Keeps the counters in line with the shorter page for the next page change.
        lastRecordSetRow--;
        numCurrentSetRows--;
        numRecords--;
      }
      rows.removeElementAt(rowID);
      keys.removeElementAt(rowID);
      // A row-level event, unlike fireTableChanged(null), keeps the column setup, so delete does
      // not need to reapply renderers.
      fireTableRowsDeleted(rowID, rowID);
    }

    public int getFirstRecordSetRow() {
      return firstRecordSetRow;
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
      // Column 4 reports Boolean to match the Boolean values loadRecordSet and addRow store there,
      // and every other column reports String.
      return (column == 4) ? Boolean.class : String.class;
    }

    /**
     * Columns 2 and 3 open their multi-line editors, whose double-click and Enter open the
     * details. Nothing is edited in the list.
     */
    public boolean isCellEditable(int row, int column) {
      return (column == 2 || column == 3);
    }

    public Object getKeyValueAt(int aRow, int aColumn) {
      // Reads the key vector in parallel with rows. Column 0 is the only key column.
      return keys.elementAt(aRow).elementAt(aColumn);
    }

    public Object getValueAt(int aRow, int aColumn) {
      return rows.elementAt(aRow).elementAt(aColumn);
    }

    public void setKeyValueAt(Object value, int row, int column) {
      keys.elementAt(row).setElementAt(value, column);
    }

    public void setValueAt(Object value, int row, int column) {
      // A single-cell update repaints that cell without rebuilding the columns.
      rows.elementAt(row).setElementAt(value, column);
      fireTableCellUpdated(row, column);
    }
  }
}
