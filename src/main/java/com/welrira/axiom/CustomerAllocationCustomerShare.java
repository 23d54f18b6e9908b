/*
 * A Swing panel lists the customer shares of one product in a two-column table and keeps them in
 * step with tblProductAllocationCustomerShare. An inner table model holds three parallel
 * structures: the display rows, a key row per display row (share ID, customer ID), and a list of
 * row indices that still need writing. find(productID) loads the rows through executeQuery. Cell
 * edits pass through setValueAt, which formats the value, marks the row and recomputes the total.
 * showCustomer inserts chosen customers below the selection. save(productID) stops any edit,
 * refuses a total over 100, and then inserts or updates each marked row; init should run once
 * before use.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.LightAmountField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Lists the customer shares of one product. Percentages are edited in memory and written by
 * save(productID); deletes go to the database at once. The field below the table shows the sum of
 * the percentage column.
 */
class CustomerAllocationCustomerShare extends JPanel {

  /**
   * The object whose public no-argument actionSave is called through reflection on a header-click
   * save; without such a method that save fails with NoSuchMethodException.
   */
  private Object parent; 
  /**
   * Owner of every dialog this panel shows except the permission error in init, which uses
   * Params.frame.
   */
  private JFrame parentFrame;
  /**
   * Created before the table so the table is built on it; all data edits and reloads go through
   * this model.
   */
  private CustomerAllocationCustomerShareModel customerAllocationCustomerShareModel = new CustomerAllocationCustomerShareModel();
  private JTable customerAllocationCustomerShareTable = new JTable(customerAllocationCustomerShareModel);
  private JScrollPane customerAllocationCustomerShareTablePane = new JScrollPane(customerAllocationCustomerShareTable);
  /**
   * Model column index of the sort. sortDirection is added straight into the SQL order by, so it
   * holds only "asc" or "desc".
   */
  private int sortColumn = 0;
  private String sortDirection = "asc";
  /**
   * Every query, delete, insert and update the model builds reads this; it stays 0 until
   * find(long) or save(long) sets it.
   */
  private long productID;
  /**
   * Deletes go to the database at once and leave no entry in modifiedRows, so this flag keeps
   * modified() true until the next save or clear.
   */
  private boolean deletedRows = false;
  /**
   * When true, setValueAt skips the over-100% dialog; save() sets it before stopping the edit.
   */
  private boolean saving = false;
  /**
   * Kept as a field so init can enable or disable it according to the user's delete permission.
   */
  private JButton deleteButton = new JButton(Images.deleteIcon);
  /**
   * Held so add can close the previous chooser before opening a new one, leaving at most one open
   * from this panel.
   */
  private ChooseCustomer chooseCustomer;
  /**
   * Read-only sum of the percentage column, written by the model's setTotalPercentage; both save
   * and setValueAt compare its amount against 100.
   */
  private AmountField totalPercentage = new AmountField(4);

  /**
   * Builds the layout only; init must still run to give the total field its percentage format and
   * to set the delete button's state.
   */
  CustomerAllocationCustomerShare(Object parent, JFrame parentFrame) {
    super();
    this.parent = parent;
    this.parentFrame = parentFrame;
    // table 
    resultsTable();
    JPanel totalPanel = new JPanel();
    totalPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    totalPanel.add(totalPercentage);
    // this panel
    setLayout(new BorderLayout(0, 5));
    add(setupControlPanel(), BorderLayout.NORTH);
    add(customerAllocationCustomerShareTablePane, BorderLayout.CENTER);
    add(totalPanel, BorderLayout.SOUTH);
    // The 250-pixel right inset leaves empty space to the right of the table, controls and total.
    setBorder(new EmptyBorder(5, 5, 5, 250)); 
  }

  private JPanel setupControlPanel() {
    // control panel buttons 
    JButton addButton = new JButton(Images.addIcon);
    // Maximum and preferred sizes are both 22 so the flow layout keeps the icon buttons square.
    addButton.setMaximumSize(new Dimension(22, 22));
    addButton.setPreferredSize(new Dimension(22, 22));
    addButton.setToolTipText("Add record");
    addButton.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Resolves to this panel's private no-argument add(), which opens the customer
            // chooser, not to JPanel.add.
            add();                  
          }                
        }
    );
    //
    deleteButton.setMaximumSize(new Dimension(22, 22));
    deleteButton.setPreferredSize(new Dimension(22, 22));
    deleteButton.setToolTipText("Delete record");
    deleteButton.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            try {
              // Errors from delete, such as no selection or a database failure, reach the user
              // only as this dialog.
              delete();
            } catch (Exception ex) {
              JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
          }                
        }
    );
    // panel for control panel
    JPanel controlPanel = new JPanel();
    // Left-aligned with a 3-pixel gap and no vertical gap, so the two buttons sit tight above the
    // table.
    controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
    controlPanel.add(addButton);
    controlPanel.add(deleteButton);
    return controlPanel;
  }

  /**
   * A header click sorts by that column: the same column flips between asc and desc, and a new
   * column starts at asc. find() reloads the model and drops unsaved rows, so a save is offered
   * first. Only Yes saves; No and Cancel both go on to sort.
   */
  private void resultsTable() {
    // table 
    customerAllocationCustomerShareTable.setPreferredScrollableViewportSize(new Dimension(420, 60));
    // Widths and renderers are applied here and again after each null table event, since such an
    // event rebuilds the columns.
    setColumnSizes();
    setColumnCells();
    customerAllocationCustomerShareTable.setShowHorizontalLines(false);
    // header listener
    final JTableHeader th = customerAllocationCustomerShareTable.getTableHeader();
    th.addMouseListener(
      new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          TableColumnModel columnModel = customerAllocationCustomerShareTable.getColumnModel();
          int viewColumn = columnModel.getColumnIndexAtX(e.getX());
          int column = customerAllocationCustomerShareTable.convertColumnIndexToModel(viewColumn);
          // getColumnIndexAtX gives -1 when the click is past the last column.
          if (e.getClickCount() == 1 && column != -1) {
            try {
              // True when any row was added or edited, or any delete happened, since the last save
              // or clear.
              if (modified()) {
                int option = JOptionPane.showConfirmDialog(
                    parentFrame,
                    "Do you want to save the changes made",
                    "Save Changes",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
                if (option == JOptionPane.CANCEL_OPTION) {
                  return;
                }
                if (option == JOptionPane.YES_OPTION) {
                  // This is the parent's save action, reached through reflection, not this panel's
                  // save().
                  actionSave();
                }
              }
              // set the direction
              if (column == sortColumn) {            
                if (sortDirection.equals("asc")) {
                  sortDirection = "desc";
                } else {
                    sortDirection = "asc";
                }
              } else {
                  sortDirection = "asc";
              }
              // Set only after the direction is chosen, because that choice compares against the
              // previous column.
              sortColumn = column;
              // Reloads in the new order; unsaved edits are dropped if the user answered No.
              find();
            } catch (Exception ex) {
              JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
          }
        }
      }
    ); 
  }

  /**
   * The widths, 340 plus 80, add up to the 420 wide viewport.
   */
  private void setColumnSizes() {
    // column sizes 
    TableColumn column = null;
    // Column 0, the customer name, gets the wide share of the viewport.
    column = customerAllocationCustomerShareTable.getColumnModel().getColumn(0);  
    column.setPreferredWidth(340);  
    column = customerAllocationCustomerShareTable.getColumnModel().getColumn(1);  
    column.setPreferredWidth(80);  
  }

  private void setColumnCells() {
    // header cells
    TableCellRenderer headerRenderer = customerAllocationCustomerShareTable.getTableHeader().getDefaultRenderer();
    // A look and feel may supply a header renderer of another type; then the tooltip and centring
    // are skipped and the header keeps its default look.
    if (headerRenderer instanceof DefaultTableCellRenderer) {
      ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Product Allocation Customer Share");
      ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
    } 
    // string cells
    MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Customer name");
    renderer.setHorizontalAlignment(SwingConstants.LEFT);
    // Column 0 is left-aligned as text; column 1 below is right-aligned like a number.
    customerAllocationCustomerShareTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
    // editable percentage cells
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Percentage of cases");
    renderer.setHorizontalAlignment(SwingConstants.RIGHT); 
    customerAllocationCustomerShareTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
    // This editing field is separate from the read-only total field; what it yields reaches the
    // model's setValueAt as the new cell value.
    AmountField allocationPercentage = new AmountField(); 
    CellEditor editor = new CellEditor(allocationPercentage);
    // One click starts editing a percentage.
    editor.setClickCountToStart(Params.editTableCellClickCount);
    // Set on the column, so it has to be applied again after each null table event replaces the
    // columns.
    customerAllocationCustomerShareTable.getColumnModel().getColumn(1).setCellEditor(editor);
  }

  /**
   * Puts the top of the row at the top of the viewport.
   */
  private void scrollRowToVisible(int row) {
    JViewport viewport = customerAllocationCustomerShareTablePane.getViewport(); 
    // The rectangle includes the intercell spacing, so its location is the row's full top edge.
    Rectangle rect = customerAllocationCustomerShareTable.getCellRect(row, 0, true);
    viewport.setViewPosition(rect.getLocation());
  }

  //--------------------------------------------------------------------------------------------------------------------------------------
 
  private void editCell(final int row, final int column) {
    // Deferred so the new edit starts after the editor that called setValueAt has been removed;
    // started inline, it would be ended along with that edit.
    EventQueue.invokeLater(
      new Runnable() {
        public void run() {
          customerAllocationCustomerShareTable.editCellAt(row, column);
          // The table takes focus first, and then the editor's component, so typing goes into the
          // cell.
          customerAllocationCustomerShareTable.requestFocus();
          ((DefaultCellEditor)customerAllocationCustomerShareTable.getCellEditor(row, column)).getComponent().requestFocus();
        }
      }
    );
  }

  //--------------------------------------------------------------------------------------------------------------------------------------
  
  private void actionSave() throws Exception {
    try {
      // Null parameter types and null arguments select and call the no-argument actionSave.
      Class[] parameterTypes = null;
      Object[] arguments = null;
      // getMethod finds only public methods, including inherited ones, on the parent's runtime
      // class.
      Method actionSaveMethod = parent.getClass().getMethod("actionSave", parameterTypes);
      actionSaveMethod.invoke(parent, arguments);
    } catch (NoSuchMethodException e) {
      throw e;
    } catch (IllegalAccessException e) {
      throw e;
    } catch (InvocationTargetException e) {
      // Unwraps the exception thrown inside the parent's actionSave, so the header listener's
      // dialog shows that message rather than the reflection wrapper.
      throw (Exception)e.getCause();
    }
  }

  //--------------------------------------------------------------------------------------------------------------------------------------
  // public methods 
  //--------------------------------------------------------------------------------------------------------------------------------------
  
  public void init() {
    // percentage format 
    totalPercentage.setAmountFormat(Params.percentageFormat);
    // Display only; the model writes the sum into it after each load, clear, delete or percentage
    // edit.
    totalPercentage.setEditable(false);
    // see if the user is allowed to delete records  
    boolean deleteRecords = false;
    // If the permission check throws, the error is shown and deleteRecords stays false, so the
    // button ends up disabled.
    try {
      deleteRecords = Params.deleteRecordsEnabled();
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    deleteButton.setEnabled(deleteRecords);
  }

  //--------------------------------------------------------------------------------------------------------------------------------------

  public void clear() {
    // Empties the model and, through the model's clear, resets the total to 0.
    customerAllocationCustomerShareModel.clear();
    // The model's null table event rebuilt the columns, so widths, renderers and the editor are
    // applied again.
    setColumnSizes();
    setColumnCells();
    // With the model empty and this flag false, modified() returns false until the next edit.
    deletedRows = false;
  }
  
  //--------------------------------------------------------------------------------------------------------------------------------------

  public void find(long productID) {
    // Stored before the reload because executeQuery builds its where clause from productID.
    this.productID = productID;
    find();
  }

  //--------------------------------------------------------------------------------------------------------------------------------------

  private void find() {
    // get the grid 
    try {
      // Replaces all rows, keys and marked indices, then recomputes the total.
      customerAllocationCustomerShareModel.executeQuery();
      setColumnSizes();
      setColumnCells();
    } catch (Exception e) {
      JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    // see if we have any records returned from the query  
    if (customerAllocationCustomerShareModel.getRowCount() < 1) {
      customerAllocationCustomerShareModel.clear();
      // we want it to show blank string in all the cells 
      customerAllocationCustomerShareModel.clear();
      setColumnSizes();
      setColumnCells();
    } else { // set focus to the first row
      // The null table event cleared any selection, so this selects only row 0.
      customerAllocationCustomerShareTable.addRowSelectionInterval(0, 0);
      customerAllocationCustomerShareTable.requestFocus();
    }
  }

  //--------------------------------------------------------------------------------------------------------------------------------------

  private void add() {
    // stop editing (if we editing)
    if (customerAllocationCustomerShareTable.isEditing() && customerAllocationCustomerShareTable.getCellEditor() instanceof DefaultCellEditor) {
      ((DefaultCellEditor)customerAllocationCustomerShareTable.getCellEditor()).stopCellEditing();
    }
    // open choose customer
    if (chooseCustomer != null) {
      // The previous chooser is closed before a new one opens in allocation mode.
      chooseCustomer.close();
    }
    chooseCustomer = new ChooseCustomer(this, parentFrame, ChooseCustomer.mode_ALLOCATIONS);
  }

  //--------------------------------------------------------------------------------------------------------------------------------------

  public void showCustomer(Vector<Long> customerIDs) throws Exception {
    // Customers are inserted one by one; each new row becomes the only selection, so the next goes
    // right below it. With row 2 selected and customers A and B, A lands at 3 and B at 4.
    for (int i = 0; i < customerIDs.size(); i++) {
      long customerID = customerIDs.elementAt(i);
      String customerName = null;
      // A customer ID that matches no row leaves customerName null, and the row is still added
      // with a blank name.
      String query = " select TradingName from " +
                     "   tblCustomer " +
                     " where " +
                     "   ID = " + customerID;
      try {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        if (resultSet.next()) {
          customerName = resultSet.getString(1);
          if (customerName != null) {
            customerName = customerName.trim();
          }
        }
        resultSet.close();
      } catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      // see where to add the row
      int rowId = 0;
      // With nothing selected the new row goes to index 0; with row 2 selected it goes to index 3.
      if (customerAllocationCustomerShareTable.getSelectedRowCount() > 0) {
        rowId = customerAllocationCustomerShareTable.getSelectedRow();
        rowId++;
      }
      // addRow marks the new index as modified and fires a null event, which clears the selection
      // and resets the columns.
      customerAllocationCustomerShareModel.addRow(rowId);
      // Key column 1 holds the customer ID; key column 0, the share ID, stays null until save
      // assigns one.
      customerAllocationCustomerShareModel.setKeyValueAt(new Long(customerID), rowId, 1);
      // Column 0 is not editable in the table, but the model's setValueAt still writes it; the
      // percentage cell stays null.
      customerAllocationCustomerShareModel.setValueAt(customerName, rowId, 0);
      // select the new row
      setColumnSizes();
      setColumnCells();
      // Only the new row is selected, since the null event cleared the old selection.
      customerAllocationCustomerShareTable.addRowSelectionInterval(rowId, rowId);
      scrollRowToVisible(rowId);
    }
  }

  //--------------------------------------------------------------------------------------------------------------------------------------

  public void save(long productID) throws Exception {
    // Stored first because the model's save builds every statement from it.
    this.productID = productID;
    save();
  }

  //--------------------------------------------------------------------------------------------------------------------------------------

  private void save() throws Exception {
    // while saving, stopping the cell edit does not show the over 100% dialog
    saving = true;
    // stop editing (if we editing)
    if (customerAllocationCustomerShareTable.isEditing() && customerAllocationCustomerShareTable.getCellEditor() instanceof DefaultCellEditor) {
      ((DefaultCellEditor)customerAllocationCustomerShareTable.getCellEditor()).stopCellEditing();
    }
    // Reset right after the edit stops, so later user edits warn again about a total over 100.
    saving = false;
    // before saving anything check the total percentage does not exceed 100%
    if (totalPercentage.getAmount() > 100) {
      // Thrown before any statement runs, so nothing is written and modifiedRows is unchanged
      // while the sum is over 100.
      throw new Exception("The total allocation percentage cannot exceed 100%");
    }
    try {
      // If a statement fails part way, rows already written keep them. Inserted rows already carry
      // their new share ID, so a later save updates those rows rather than inserting them again.
      customerAllocationCustomerShareModel.save();
    } catch (Exception e) {
      throw e;
    }
    setColumnSizes();
    setColumnCells();
    // Deletes were written when made; clearing the flag here, after the model's save empties
    // modifiedRows, lets modified() return false.
    deletedRows = false;
  }

  //--------------------------------------------------------------------------------------------------------------------------------------

  private void delete() throws Exception {
    // stop editing (if we editing)
    if (customerAllocationCustomerShareTable.isEditing() && customerAllocationCustomerShareTable.getCellEditor() instanceof DefaultCellEditor) {
      ((DefaultCellEditor)customerAllocationCustomerShareTable.getCellEditor()).stopCellEditing();
    }
    int rowId = 0;
    // Checked first; with no selection the else branch throws the "No Row Selected" error.
    if (customerAllocationCustomerShareTable.getSelectedRowCount() > 0) {
      rowId = customerAllocationCustomerShareTable.getSelectedRow();
      int[] selectRows = customerAllocationCustomerShareTable.getSelectedRows();
      // Rows are deleted from the highest selected index down, so each removal cannot shift the
      // rows still to be deleted. For a selection of 1 and 3, row 3 goes first, then row 1. The
      // indices were read before the loop, so resetting the selection inside it does not change
      // them.
      for (int i = customerAllocationCustomerShareTable.getSelectedRowCount() - 1; i >= 0; i--) {
        rowId = selectRows[i];
        try {
          // Removes the database row when its share ID exists there, then removes the model row
          // and shifts the marked indices.
          customerAllocationCustomerShareModel.deleteRow(rowId);
        } catch (Exception e) {
          throw e;
        }
        // After each removal the row above the deleted one is selected, or row 0 when the top row
        // went. With rows 0 to 4 and row 3 deleted, row 2 is selected. An empty table is left with
        // no selection.
        if (customerAllocationCustomerShareModel.getRowCount() > 0) {
          customerAllocationCustomerShareTable.clearSelection();
          if (rowId == 0) {
            customerAllocationCustomerShareTable.addRowSelectionInterval(0, 0);
          } else {
              customerAllocationCustomerShareTable.addRowSelectionInterval(rowId - 1, rowId - 1);
          }
        }
      }
    } else {
        throw new Exception("No Row Selected");
    }    
  }

  //--------------------------------------------------------------------------------------------------------------------------------------

  public boolean modified() {
    // Delegates to the model, which also reads this panel's deletedRows flag.
    return customerAllocationCustomerShareModel.modified();
  }

  //--------------------------------------------------------------------------------------------------------------------------------------
  // table model class 
  //--------------------------------------------------------------------------------------------------------------------------------------

  class CustomerAllocationCustomerShareModel extends AbstractTableModel {

    /**
     * Statement text built by executeQuery; checkDBRow and getID build theirs in locals.
     */
    String query;
    /**
     * Shared by executeQuery and checkDBRow; getID and showCustomer use local result sets.
     */
    ResultSet resultSet;
    /**
     * Two names, so getColumnCount is 2 and the table has exactly the name and percentage columns.
     */
    String[] columnNames = { "Customer", "% Cases" };
    /**
     * Display values per row: index 0 the customer name, index 1 the formatted percentage text, or
     * null for a row not yet given one.
     */
    Vector<Vector<Object>> rows = new Vector<>();
    /**
     * Parallel to rows at the same index: index 0 the share ID as Integer (null until saved),
     * index 1 the customer ID as Long. Every insert or removal must be applied to both vectors at
     * the same index.
     */
    Vector<Vector<Object>> keys = new Vector<>();
    /**
     * Row indices to write on save, held without duplicates; addRow and deleteRow shift the
     * entries so they keep pointing at the same rows.
     */
    Vector<Integer> modifiedRows = new Vector<>(); // integers

    public CustomerAllocationCustomerShareModel() {
      super();
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    public void executeQuery() throws Exception {
      // Fresh vectors replace the old ones, so unsaved edits and the list of marked rows are
      // dropped.
      rows = new Vector<>();
      keys = new Vector<>();
      modifiedRows = new Vector<>();
      // light percentage field for formatting  
      LightAmountField allocationPercentage = new LightAmountField();
      // setValueAt and setTotalPercentage use the same format, so loaded and edited cells hold
      // text in one form.
      allocationPercentage.setAmountFormat(Params.percentageFormat);
      query =  " select " + 
               "   tblProductAllocationCustomerShare.ID, " +
               "   tblCustomer.ID, " +
               "   tblCustomer.TradingName, " +  
               "   tblProductAllocationCustomerShare.AllocationPercentage " +
               " from " +
               "   tblProductAllocationCustomerShare left join tblCustomer on " +    
               "     tblCustomer.ID = tblProductAllocationCustomerShare.CustomerID " +  
               " where " +
               "   tblProductAllocationCustomerShare.ProductID = " + productID; 
      // Column 0 orders by trading name and column 1 by percentage; any other value adds no order
      // by.
      if (sortColumn == 0) { 
        query = query +
                " order by tblCustomer.TradingName " + sortDirection;
      } 
      if (sortColumn == 1) { 
        query = query +
                " order by tblProductAllocationCustomerShare.AllocationPercentage " + sortDirection;
      } 
      try {
        resultSet = DatabaseManager.executeQuery("db_statement", query);
        while (resultSet.next()) {
          // Read as int to match the Integer key that deleteRow and save cast to.
          int ID = resultSet.getInt(1);
          // Through the left join, a share whose customer row is gone gives a null name, and
          // getLong returns 0 for the null ID.
          long customerID = resultSet.getLong(2);
          String customerName = resultSet.getString(3);
          // getFloat returns 0 for a SQL null, so such a share shows as 0 rather than blank.
          allocationPercentage.setAmount(resultSet.getFloat(4));
          if (customerName != null) {
            customerName = customerName.trim();
          }
          Vector<Object> newRow = new Vector<>();
          newRow.addElement(customerName);
          // The formatted text is stored, not the float; setTotalPercentage and save parse it back
          // through LightAmountField.
          newRow.addElement(allocationPercentage.getText());
          rows.addElement(newRow);
          Vector<Object> newKey = new Vector<>();
          newKey.addElement(new Integer(ID));
          newKey.addElement(new Long(customerID));
          keys.addElement(newKey);
        }
        // Closed before the table event, so renderers reading the model never touch the result
        // set.
        resultSet.close();
        try {
          // JTable treats a null event as a full structure change: it clears the selection and
          // rebuilds the columns from the model, losing widths, renderers and the editor. This is
          // why callers run setColumnSizes and setColumnCells again after every reload, clear or
          // insert.
          fireTableChanged(null);
        } catch (Exception e) { }
      } catch (SQLException ex) {
        // Database errors are rewrapped with their SQL state and vendor code so the caller's
        // dialog shows them.
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      // set the total % field
      setTotalPercentage();        
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    public void clear() {
      // The same reset as executeQuery without a query; the total then becomes 0.
      rows = new Vector<>();
      keys = new Vector<>();
      modifiedRows = new Vector<>();
      try {
        fireTableChanged(null);
      } catch (Exception e) { }
      // set the total % field
      setTotalPercentage();
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    public void addRow(int rowId) {
      // shift all the modified rows 1 place down
      for (int i = 0; i < modifiedRows.size(); i++) {
        // Every marked index at or past the insert point moves down one. With marked rows 1 and 4
        // and an insert at 2, they become 1 and 5.
        int row = modifiedRows.elementAt(i).intValue();
        if (row >= rowId) {
          modifiedRows.setElementAt(new Integer(row + 1), i);
        }
      }
      Vector<Object> newRow = new Vector<>();
      newRow.addElement(null);         // customer
      newRow.addElement(null);         // percentage
      // Both display cells start null; the percentage stays null until the user edits it.
      rows.insertElementAt(newRow, rowId);
      Vector<Object> newKey = new Vector<>();
      newKey.addElement(null);         // ID
      newKey.addElement(null);         // customer ID 
      // Inserted at the same index as the display row so the two vectors stay aligned.
      keys.insertElementAt(newKey, rowId);
      // The new row is always marked, so a customer added but never given a percentage is still
      // written on save.
      if (modifiedRows.indexOf(new Integer(rowId)) < 0) {
        modifiedRows.addElement(new Integer(rowId));
      }
      try {
        // A null event makes the table rebuild its columns, which is why the panel reapplies sizes
        // and cells after showCustomer's addRow.
        fireTableChanged(null);
      } catch (Exception e) { }

    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    public void deleteRow(int rowId) throws Exception {
      try {
        // Only a row whose share ID exists in the database is deleted there; a row added and not
        // yet saved is removed from the model alone.
        if (checkDBRow(rowId)) {
          int ID = ((Integer)getKeyValueAt(rowId, 0)).intValue();
          String delete = " delete from tblProductAllocationCustomerShare " +
                          " where " +  
                          "   ProductID = " + productID + " and " +
                          "   ID = " + ID;
          // Runs at once, outside save, so cancelling or reloading later does not bring the row
          // back.
          DatabaseManager.executeUpdate("db_statement", delete);
          // This is the outer panel's field, so modified() stays true after the delete.
          deletedRows = true;
        } 
      } catch (SQLException ex) { 
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      } catch (Exception e) {
        throw e;
      }  
      // remove the entry from modifiedRows 
      if (modifiedRows.indexOf(new Integer(rowId)) >= 0) {
        // The Integer is boxed on purpose so Vector.remove(Object) drops the entry equal to rowId;
        // passing a plain int would pick remove(int) and drop whatever entry sits at that
        // position.
        modifiedRows.remove(new Integer(rowId));
      }
      // shift all the modified rows 1 place up
      for (int i = 0; i < modifiedRows.size(); i++) {
        // Marked indices after the removed row move up one. With marked rows 1, 3 and 5 and row 3
        // deleted, they become 1 and 4.
        int row = modifiedRows.elementAt(i).intValue();
        if (row > rowId) {
          modifiedRows.setElementAt(new Integer(row - 1), i);
        }
      }
      // now it is safe to remove the entry from rows 
      rows.removeElementAt(rowId);
      // Removed at the same index as the display row so keys stay aligned with rows.
      keys.removeElementAt(rowId);
      // This is a row event, not a null event, so the columns keep their widths, renderers and
      // editor.
      fireTableRowsDeleted(rowId, rowId);
      // set the total % field
      setTotalPercentage();        
    }
    
    //--------------------------------------------------------------------------------------------------------------------------------------

    public void save() throws Exception {
      String saveStatement = "";
      // light percentage field for formatting 
      LightAmountField allocationPercentage = new LightAmountField();
      allocationPercentage.setAmountFormat(Params.percentageFormat);
      // Rows are written in the order they were marked, not in table order.
      for (int row = 0; row < modifiedRows.size(); row++) {
        int rowId = modifiedRows.elementAt(row).intValue();
        // Cast to Long; key column 1 is filled by executeQuery and by showCustomer.
        long customerID = ((Long)getKeyValueAt(rowId, 1)).longValue();
        // allocation percentage could be null
        try {
          allocationPercentage.setAmount((String)getValueAt(rowId, 1));
        } catch (Exception e) { }
        int ID = 0;
        try {
          // A row is inserted when its share ID is null or no longer found for this product;
          // otherwise it is updated.
          if (!checkDBRow(rowId)) {
            try {
              // The new share ID is written into the key before the insert, so a later save of
              // this row updates it instead of inserting again.
              ID = getID();
              setKeyValueAt(new Integer(ID), rowId, 0);
            } catch (Exception e) {
              throw e;
            } 
            saveStatement = " insert into tblProductAllocationCustomerShare " + 
                            "   (ProductID, " +
                            "   ID, " +
                            "   CustomerID, " +                     
                            "   AllocationPercentage) " +
                            " values " +
                            " (" +  
                               productID + "," + 
                               ID + "," +  
                               customerID + "," +
                               allocationPercentage.getAmount() + 
                            ")"; 
            try {
              DatabaseManager.executeUpdate("db_statement", saveStatement);
            } catch (SQLException ex) {
              throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
          } else {
              // The existing share ID selects the row, together with ProductID.
              ID = ((Integer)getKeyValueAt(rowId, 0)).intValue();
              saveStatement = " update tblProductAllocationCustomerShare " +
                              " set " +
                              "   CustomerID = " + customerID + "," +
                              "   AllocationPercentage = " + allocationPercentage.getAmount() +
                              " where " +
                              "   ProductID = " + productID + " and " +
                              "   ID = " + ID;
              try {
                DatabaseManager.executeUpdate("db_statement", saveStatement);
              } catch (SQLException ex) {
                  throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
              } 
            }  
        } catch (Exception e) {
            throw e;
        } 
      } 
      // Emptied only after every row is written; an exception leaves it as it was, so the same
      // rows are tried again.
      modifiedRows = new Vector<>(); 
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    private boolean checkDBRow(int rowId) throws Exception {
      boolean DBrecord = false;
      // A null share ID marks a row added in this session and never saved, so no query is needed.
      if (getKeyValueAt(rowId, 0) != null) {
        int ID = ((Integer)getKeyValueAt(rowId, 0)).intValue();
        try {
          // The query only tests whether the row exists; the selected value is never read.
          String query = " select 0 from " + 
                         "   tblProductAllocationCustomerShare " +
                         " where " +
                         "   ProductID = " + productID + " and " +
                         "   ID = " + ID;
          resultSet = DatabaseManager.executeQuery("db_statement", query);  
          if (resultSet.next()) {
            DBrecord = true;
          }
          resultSet.close();
        } catch (SQLException ex) {
          throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
      }
      return DBrecord;
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    private int getID() throws Exception {
      int ID = 0;
      // The maximum is taken per product, so IDs are unique only together with ProductID, and
      // every delete and update filters on both.
      String query = " select max(ID) from " + 
                     "   tblProductAllocationCustomerShare " +
                     " where " +
                     "   ProductID = " + productID;
      try {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        if (resultSet.next()) {
          // max over no rows is SQL null, which getInt returns as 0, so a product's first share
          // gets ID 1; with IDs 1, 2 and 5 the next is 6.
          ID = resultSet.getInt(1);
        } 
        resultSet.close();
      } catch (SQLException ex) { 
          throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      } 
      // The result is one past the current maximum, so IDs are never reused while higher ones
      // exist.
      ID++;
      return ID;
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    public int getColumnCount() {
      return columnNames.length;
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    public int getRowCount() {
      return rows.size();
    }
 
    //--------------------------------------------------------------------------------------------------------------------------------------

    public String getColumnName(int column) {
      // A missing name would show as an empty header rather than null.
      if (columnNames[column] != null) {
        return columnNames[column];
      } else {
        return "";
      }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    public Class getColumnClass(int column) {
      // Both columns report String because the percentage is held as formatted text.
      if (column == 0) {
        return String.class;
      } else if (column == 1) {
          return String.class;
      } else {
          return Object.class; 
      }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    public boolean isCellEditable(int row, int column) {
      // Only the percentage can be edited; the customer name changes only through showCustomer.
      if (column == 1) {
        return true;
      } else {
          return false;
      }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    public Object getValueAt(int aRow, int aColumn) {
      // Reads the display vector; for a row added and not yet edited, column 1 gives null.
      Vector<Object> row = rows.elementAt(aRow);
      return row.elementAt(aColumn);
    }
 
    //--------------------------------------------------------------------------------------------------------------------------------------

    public Object getKeyValueAt(int aRow, int aColumn) {
      // Same indices as getValueAt, but reads the parallel keys vector.
      Vector<Object> key = keys.elementAt(aRow);
      return key.elementAt(aColumn);
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    public void setValueAt(Object value, int row, int column) {
      // The row is marked before validation, so even a rejected edit makes modified() return true.
      if (modifiedRows.indexOf(new Integer(row)) < 0) {
        modifiedRows.addElement(new Integer(row));
      }
      // validate and format the allocation percentage
      if (column == 1) {
        LightAmountField allocationPercentage = new LightAmountField();
        allocationPercentage.setAmountFormat(Params.percentageFormat);
        try {
          // The value is cast to String; if the field rejects it, the error dialog shows and the
          // old cell value stays.
          allocationPercentage.setAmount((String)value);
          value = allocationPercentage.getText();
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          return;  
        }  
      }
      Vector<Object> dataRow = rows.elementAt(row);
      // Column 0 values are stored as given, without formatting.
      dataRow.setElementAt(value, column);
      // notify table data change  
      fireTableCellUpdated(row, column);
      // set the total % field 
      if (column == 1) {
        // The total is summed again from every row, not adjusted by the difference.
        setTotalPercentage();
        // percentage should not exceed 100 % (only if not saving)
        if (!saving && totalPercentage.getAmount() > 100) {
          JOptionPane.showMessageDialog(parentFrame, 
                                        "The total allocation percentage cannot exceed 100%", 
                                        "Error", 
                                        JOptionPane.ERROR_MESSAGE);
          // Only the offending row is left selected before its cell is reopened.
          customerAllocationCustomerShareTable.clearSelection();
          customerAllocationCustomerShareTable.addRowSelectionInterval(row, row);
          // Runs later on the event queue, after the current editor has finished.
          editCell(row, column);    
          return;
        } 
      }
    }
 
    //--------------------------------------------------------------------------------------------------------------------------------------

    public void setKeyValueAt(Object value, int row, int column) {
      // Writes keys only; it fires no event and does not mark the row modified.
      Vector<Object> keyRow = keys.elementAt(row);
      keyRow.setElementAt(value, column);
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    public boolean modified() {
      // deletedRows belongs to the panel; deleteRow sets it, and the panel's save and clear reset
      // it.
      if (modifiedRows.isEmpty() && deletedRows != true) {
        return false;
      }
      return true;
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    private void setTotalPercentage() {
      // Float sum of every row's parsed percentage.
      float totalAllocationPercentage = 0f;
      LightAmountField allocationPercentage = new LightAmountField();
      allocationPercentage.setAmountFormat(Params.percentageFormat);
      for (int i = 0; i < rows.size(); i++) {
        try {
          // A cell whose text the field rejects is skipped by the empty catch and adds nothing;
          // cells of 40 and 35 give 75.
          allocationPercentage.setAmount((String)getValueAt(i, 1));
          totalAllocationPercentage += allocationPercentage.getAmount();
        } catch (Exception e) { }
      }
      // Written into the panel's total field, which save and setValueAt read back for the 100%
      // check.
      totalPercentage.setAmount(totalAllocationPercentage);
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

  } // CustomerAllocationCustomerShareModel
      
} // CustomerAllocationCustomerShare
