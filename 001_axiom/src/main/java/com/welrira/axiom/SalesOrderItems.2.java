package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.NumberField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.MultiLineCellEditor;
import com.welrira.utils.MultiLineCellRenderer;
import com.welrira.utils.MyDefaultCellRenderer;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Panel listing the items of one sales order. Totals, currency, back-order flag and saving are
 * read from or delegated to the parent object by reflection, so the parent must expose those
 * methods.
 */
class SalesOrderItems extends JPanel {
  private Object parent;
  private static JFrame parentFrame;
  private long salesOrderID;
  private long warehouseID;
  private long customerID;
  private SalesOrderItemModel salesOrderItemModel = new SalesOrderItemModel();
  private JTable salesOrderItemTable = new JTable(salesOrderItemModel);
  private JScrollPane salesOrderItemTableScrollPane = new JScrollPane(salesOrderItemTable);
  private JButton navigateBack;
  private JButton navigateForward;
  private JLabel navigateLabel = new JLabel();
  /**
   * Holds the key press currently being handled by a cell editor's Tab listener. It is set back to
   * null once the Tab has been acted on.
   */
  private KeyEvent lastKeyEvent;
  private ChooseStockItem chooseStockItem;
  /**
   * With this pattern amounts show two decimals and grouping, so 1234.5 is shown as 1,234.50. The
   * currency symbol is filled in later by setColumnCells.
   */
  private AmountFieldFormat amountFormat =
      new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", false, false);


  /**
   * Greys the cases-remaining column to mark it as information only. The background is set on
   * every call because this one component is reused for every row, and a selected row's colour
   * would otherwise stay on later rows.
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
   * Rebuilds every renderer and editor on each clear and find. The column numbers here must match
   * the order of SalesOrderItemModel's columns.
   */
  private void setColumnCells() {

    // If the parent cannot supply a currency symbol, the error is ignored and the format keeps
    // whatever symbol it already had.
    try {
      amountFormat.setCurrencySymbol(getCurrencySymbol());
    }
    catch (Exception e) {
    }

    TableCellRenderer headerRenderer = salesOrderItemTable. getTableHeader().getDefaultRenderer();
    // Only the standard header renderer can take a tooltip and an alignment. Any other renderer is
    // left as it is.
    if (headerRenderer instanceof DefaultTableCellRenderer) {
      ((DefaultTableCellRenderer) headerRenderer).setToolTipText("Sales Order Items");
      ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
    }

    // Product code cell renderer
    MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Product code");
    // 0 is SwingConstants.CENTER.
    renderer.setHorizontalAlignment(0);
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
    renderer.setHorizontalAlignment(0);
    salesOrderItemTable.getColumnModel().getColumn(2).setCellRenderer(renderer);

    // Best before date cell renderer
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Best before date");
    renderer.setHorizontalAlignment(0);
    salesOrderItemTable.getColumnModel().getColumn(3).setCellRenderer(renderer);

    // Number of cases ordered cell renderer
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Number of cases ordered");
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    salesOrderItemTable.getColumnModel().getColumn(4).setCellRenderer(renderer);

    // Number of cases ordered cell editor
    NumberField casesOrdered = new NumberField();
    CellEditor editor = new CellEditor(casesOrdered);
    editor.setClickCountToStart(1);
    // Tab and Shift-Tab move only between the editable columns: 4 → 5 → 6 → 8 → 9 → 11 → back to
    // 4. From column 4, Shift-Tab goes to 11. Changing one column's targets means changing its
    // neighbours as well, or the cycle breaks.
    editor.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent ke) {
        lastKeyEvent = ke;
        if (ke != null) {
          if (ke.getKeyChar() == KeyEvent.VK_TAB) {
            // Consuming the Tab stops the table's default move to the next column, which would
            // land on cells with no editor.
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
    editor.setClickCountToStart(1);
    editor.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent ke) {
        lastKeyEvent = ke;
        if (ke != null) {
          if (ke.getKeyChar() == KeyEvent.VK_TAB) {
            ke.consume();
            if (lastKeyEvent.isShiftDown()) {
              // Shift-Tab goes back to cases ordered (column 4). Tab goes forward to the case sale
              // price (column 6).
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
    editor.setClickCountToStart(1);
    editor.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent ke) {
        lastKeyEvent = ke;
        if (ke != null) {
          if (ke.getKeyChar() == KeyEvent.VK_TAB) {
            ke.consume();
            if (lastKeyEvent.isShiftDown()) {
              // Column 7, product duty, has no editor, so both Tab directions skip it.
              editCell(salesOrderItemTable.getSelectedRow(), 5);
            }
            else {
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
    editor.setClickCountToStart(1);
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
              // Tab goes forward to total price (column 9). Shift-Tab goes back to the case sale
              // price (column 6).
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
    editor.setClickCountToStart(1);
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
              // Column 10 has no editor, so Tab goes on to the duty element (column 11).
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
    editor.setClickCountToStart(1);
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
              // From the last editable column, Tab wraps round to cases ordered (column 4) on the
              // same row.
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
   * Scrolls so that the row's first cell sits at the top-left of the viewport, rather than just
   * scrolling enough to bring it into view.
   */
  private void scrollRowToVisible(int row) {
    JViewport viewport = salesOrderItemTableScrollPane.getViewport();
    Rectangle rect = salesOrderItemTable.getCellRect(row, 0, true);
    viewport.setViewPosition(rect.getLocation());
    Params.frame.repaint();
  }


  /**
   * The work is deferred to the event queue so that it runs after the current key event and the
   * current edit have finished. The column's editor must be a DefaultCellEditor, or the cast below
   * throws ClassCastException.
   */
  private void editCell(final int row, final int column) {
    EventQueue.invokeLater(new Runnable() {
      @Override
      public void run() {
        // Selects only the target row, so getSelectedRow in the Tab listeners keeps pointing at
        // the row being edited.
        salesOrderItemTable.clearSelection();
        salesOrderItemTable.addRowSelectionInterval(row, row);
        salesOrderItemTable.editCellAt(row, column);
        salesOrderItemTable.requestFocus();
        ((DefaultCellEditor) salesOrderItemTable.getCellEditor(row, column)).getComponent().requestFocus();
      }
    });
  }

  /**
   * Calls the parent's public no-argument getBackOrder. An exception thrown inside that method is
   * unwrapped and rethrown as its own type. A null result throws NullPointerException when it is
   * unboxed.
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
   * Same reflective pattern as getBackOrder. A value of 0 or less is treated by getCaseCost as "no
   * currency filter".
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
   * The unboxing cast requires the parent's method to return a Float object. Any other type throws
   * ClassCastException.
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
   * Saving is delegated entirely to the parent's actionSave. Its exceptions reach the caller
   * unwrapped.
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
   * Resets to "no order": the order ID becomes 0 and the rows are emptied. Failures while pushing
   * the zero totals to the parent are ignored.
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

  public void find(long salesOrderID) {
    this.salesOrderID = salesOrderID;
    find();
  }

  /**
   * A query error is shown to the user, but the table is still laid out from whatever the model
   * holds afterwards.
   */
  private void find() {

    try {
      salesOrderItemModel.executeQuery();
    }
    catch (Exception ex) {
      JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }

    setColumnSizes();
    setColumnCells();
    // With no rows, the navigation controls are hidden, so they cannot page through an empty
    // result.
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
      // The first row is selected so that keyboard work starts on it.
      salesOrderItemTable.addRowSelectionInterval(0, 0);
      salesOrderItemTable.requestFocus();
      navigateBack.setVisible(true);
      navigateForward.setVisible(true);
      navigateLabel.setVisible(true);

      // The first page has nothing before it. Forward is enabled only when the model reports more
      // records, and it is not disabled here otherwise.
      navigateBack.setEnabled(false);
      if (!salesOrderItemModel.getEndOfRecords()) {
        navigateForward.setEnabled(true);
      }
    }
    // The totals are always pushed to the parent, even after a failed query. Errors here are
    // ignored.
    try {
      setTotalNumberOfCases(salesOrderItemModel.getTotalNumberOfCases());
      setTotalOrderWeight(salesOrderItemModel.getTotalOrderWeight());
    }
    catch (Exception ex) {
    }
  }

  /**
   * Only one stock chooser is open at a time.
   */
  public void add() throws Exception {
    if (chooseStockItem != null) {
      chooseStockItem.close();
    }
    // A pending cell edit is committed before the chooser opens, so the typed value is not lost.
    if (salesOrderItemTable.isEditing()) {
      ((DefaultCellEditor) salesOrderItemTable.getCellEditor()).stopCellEditing();
    }
    chooseStockItem = new ChooseStockItem(this, parentFrame, customerID, warehouseID, 3, getBackOrder(), 0, 0L);
  }

  /**
   * Returns the case price from the default price list (the tblParameters row with ID 1) for the
   * given date, or 0 when no price matches.
   */
  private float getCaseCost(long productID) throws Exception {

    float caseCost = 0;

    LightDateField effectiveDate = new LightDateField();
    effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
    try {
      // The effective date is the order-placed date if one is set, and otherwise today. If reading
      // it fails, today is used.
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

    // A currency ID of 0 or less leaves out the currency filter, so prices in any currency can
    // match.
    if (getCurrencyID() > 0) {
      query += " and    tblPriceList.CurrencyID = " + getCurrencyID();
    }

    // Among overlapping price periods, the one that started latest comes first. Only that first
    // row is read.
    query += " order by tblPriceListProduct.StartDate desc";

    try {
      ResultSet rs = DatabaseManager.executeQuery("db_statement", query);
      if (rs.next()) {

        caseCost = rs.getFloat(1);

      }
      rs.close();
    }
    catch (SQLException ex) {
      // The SQL state and the vendor error code are added to the message, because the original
      // SQLException is not kept as the cause.
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }

    return caseCost;

  }

}
