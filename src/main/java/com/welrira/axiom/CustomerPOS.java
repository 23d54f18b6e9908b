/*
 * A Swing panel that lists, pages, edits and saves one customer's point-of-sale stock records:
 * what was sent, why, and what was returned. The inner CustomerPOSModel loads one page of rows at
 * a time from tblCustomerPOS joined to stock and product tables. It keeps a parallel key vector
 * per row and a list of modified row indices, and save writes only those rows as inserts or
 * updates. Each write or delete also adjusts QtyInStock in tblPOSStock by the change in
 * outstanding quantity. Call find(customerID) before editing and save(customerID) to persist. The
 * parent's actionSave is invoked reflectively before adding a row or re-sorting.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightNumberField;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.MyDefaultCellRenderer;
import com.welrira.utils.StringManager;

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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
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
 * The table model is rebuilt with fireTableChanged(null), which makes the JTable clear its
 * selection and recreate its columns. For that reason, almost every model change below is followed
 * by setColumnSizes, setColumnCells and an explicit row selection.
 */
class CustomerPOS extends JPanel
{
  /**
   * Only used through reflection: it must expose a public no-argument actionSave method, or adding
   * a row and saving before a re-sort fail with NoSuchMethodException.
   */
  private Object parent;
  private JFrame parentFrame;

  /**
   * Concatenated into every SQL statement the model builds, so it scopes every read, insert,
   * update and delete; clear resets it to 0.
   */
  private long customerID;

  private CustomerPOSModel customerPOSModel = new CustomerPOSModel();
  private JTable customerPOSTable = new JTable(customerPOSModel);
  private JScrollPane customerPOSTableScrollPane
                            = new JScrollPane(customerPOSTable);
  private JButton navigateBack;
  private JButton navigateForward;
  private JLabel navigateLabel = new JLabel();
  /**
   * Model column index used by executeQuery to pick the ORDER BY column; the default of 2 with
   * "desc" lists the newest sent date first.
   */
  private int sortColumn = 2;
  /**
   * Holds exactly "asc" or "desc" because it is appended straight into the ORDER BY clause.
   */
  private String sortDirection = "desc";
  /**
   * Kept up to date by the selection listener; getMinSelectionIndex gives -1 when nothing is
   * selected.
   */
  private int selectedRow = 0;
  private int previousSelectedRow = 0;

  private JButton deleteButton = new JButton(Images.deleteIcon);

  /**
   * Set by each editor's key listener and cleared again after a Tab jump has been scheduled.
   */
  private KeyEvent lastKeyEvent;

  /**
   * Kept so a second press of Add can close the earlier chooser before opening a new one.
   */
  private ChoosePOSStock choosePOSStock;

  /**
   * The table is configured before the panel is laid out. setupNavigationPanel must run here
   * because clear and find later touch the navigation buttons it creates.
   */
  CustomerPOS(Object parent, JFrame parentFrame)
  {
    this.parent = parent;
    this.parentFrame = parentFrame;

    resultsTable();

    setLayout(new BorderLayout(0,5));

    add(setupControlPanel(),BorderLayout.NORTH);
    add(customerPOSTableScrollPane,BorderLayout.CENTER);
    add(setupNavigationPanel(),BorderLayout.SOUTH);

    setBorder(new EmptyBorder(10, 10, 10, 10));
  }

  private JPanel setupControlPanel()
  {
    JButton addButton = new JButton(Images.addIcon);
    addButton.setMaximumSize(new Dimension(22,22));
    addButton.setPreferredSize(new Dimension(22,22));
    addButton.setToolTipText("Add record");
    // Saves through the parent first. If actionSave throws, add is skipped and the message is
    // shown instead.
    addButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          actionSave();
          add();
        }
        catch(Exception ex)
        {
          JOptionPane.showMessageDialog(parentFrame,
                                        ex.getMessage(),
                                        "Error",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    deleteButton.setMaximumSize(new Dimension(22,22));
    deleteButton.setPreferredSize(new Dimension(22,22));
    deleteButton.setToolTipText("Delete record");
    // Delete asks for confirmation itself. Errors from the model, including "No Row Selected", end
    // up in this dialog.
    deleteButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          delete();
        }
        catch(Exception ex)
        {
          JOptionPane.showMessageDialog(parentFrame,
                                        ex.getMessage(),
                                        "Error",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    JPanel controlPanel = new JPanel();
    controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT,3,0));
    controlPanel.add(addButton);
    controlPanel.add(deleteButton);

    return controlPanel;
  }

  private void resultsTable()
  {
    // Only the preferred viewport height is small; the BorderLayout centre stretches the scroll
    // pane to fill the panel.
    customerPOSTable.setPreferredScrollableViewportSize(new Dimension(760, 50));

    // Widths and editors are applied to the columns created from the model now, and reapplied
    // after every structure change.
    setColumnSizes();
    setColumnCells();

    customerPOSTable.setShowHorizontalLines(false);

    JTableHeader th = customerPOSTable.getTableHeader();
    th.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        TableColumnModel columnModel = customerPOSTable.getColumnModel();
        // The X position is mapped to a view column and then to a model column, so sorting stays
        // correct even if the user has dragged columns around.
        int viewColumn = columnModel.getColumnIndexAtX(e.getX());
        int column = customerPOSTable.convertColumnIndexToModel(viewColumn);

        // getColumnIndexAtX returns -1 for a click to the right of the last column, and such
        // clicks are ignored.
        if(e.getClickCount() == 1 && column != -1)
        {
          try
          {
            // Only Yes saves, and Cancel stops the re-sort. No goes on to re-sort, and the reload
            // replaces the rows and the modified list, so unsaved edits are dropped.
            if(modified())
            {
              int option = JOptionPane.showConfirmDialog(parentFrame,"Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
              if(option == JOptionPane.CANCEL_OPTION)
                return;
              if(option == JOptionPane.YES_OPTION)
                actionSave();
            }

            // Clicking the current sort column flips its direction; clicking a different column
            // always starts ascending. For example, with sort column 2 "desc", a click on column 2
            // gives "asc", and a click on column 4 gives column 4 "asc".
            if(column == sortColumn)
            {
              if(sortDirection.equals("asc"))
                sortDirection = "desc";
              else
                sortDirection = "asc";
            }
            else
              sortDirection = "asc";

            sortColumn = column;
            // Re-runs the query from the first page with the new ORDER BY. The rows are reloaded,
            // not sorted in memory.
            find();
          }
          catch(Exception ex)
          {
            JOptionPane.showMessageDialog(parentFrame,
                                          ex.getMessage(),
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });

    customerPOSTable.getSelectionModel().addListSelectionListener(new ListSelectionListener ()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        // Records the old and new first selected row on every selection change, including the
        // clears caused by model rebuilds.
        previousSelectedRow = selectedRow;
        selectedRow = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
      }
    });
  }

  private JPanel setupNavigationPanel()
  {
    navigateBack = new JButton(Images.backIcon);
    navigateForward = new JButton(Images.forwardIcon);

    navigateBack.setToolTipText("Previous group of records");
    navigateForward.setToolTipText("Next group of records");

    navigateBack.setPreferredSize(new Dimension(22,22));
    navigateForward.setPreferredSize(new Dimension(22,22));

    // Both buttons stay disabled until find has loaded a result and decided which directions are
    // available.
    navigateBack.setEnabled(false);
    navigateForward.setEnabled(false);

    navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
    navigateLabel.setForeground(Color.black);

    navigateBack.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        try
        {
          navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          // The model reloads the earlier page from the database and replaces rows, keys and the
          // modified list, so unsaved edits on the current page are discarded.
          customerPOSModel.previousRecordSet();
          navigateBack.setCursor(Cursor.getDefaultCursor());

          setColumnSizes();
          setColumnCells();
          // Loading a page fires a full table change that clears the selection, so the first row
          // is selected again here.
          customerPOSTable.addRowSelectionInterval(0,0);

          // Back is only useful when the page does not start at record 1, and Forward only until a
          // load has run past the last row.
          if(customerPOSModel.getFirstRecordSetRow() == 1)
            navigateBack.setEnabled(false);
          else
            navigateBack.setEnabled(true);

          if(customerPOSModel.getEndOfRecords())
            navigateForward.setEnabled(false);
          else
            navigateForward.setEnabled(true);
        }
        catch(Exception e)
        {
          JOptionPane.showMessageDialog(parentFrame,
                                        e.getMessage(),
                                        "Error",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    navigateForward.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        try
        {
          navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          // Same flow as Back: reload the following page, restore the columns, select row 0, then
          // recompute which buttons are enabled.
          customerPOSModel.nextRecordSet();
          navigateForward.setCursor(Cursor.getDefaultCursor());

          setColumnSizes();
          setColumnCells();
          customerPOSTable.addRowSelectionInterval(0,0);

          if(customerPOSModel.getFirstRecordSetRow() == 1)
            navigateBack.setEnabled(false);
          else
            navigateBack.setEnabled(true);

          if(customerPOSModel.getEndOfRecords())
            navigateForward.setEnabled(false);
          else
            navigateForward.setEnabled(true);
        }
        catch(Exception e)
        {
          JOptionPane.showMessageDialog(parentFrame,
                                        e.getMessage(),
                                        "Error",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    JPanel navLabelPanel = new JPanel();
    navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    navLabelPanel.add(navigateLabel);

    JPanel navButtonPanel = new JPanel();
    navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT,0,0));
    navButtonPanel.add(navigateBack);
    navButtonPanel.add(navigateForward);

    JPanel navPanel = new JPanel();
    // A two-column grid gives the record-count label and the buttons equal halves, with the label
    // on the left and the buttons aligned right.
    navPanel.setLayout(new GridLayout(0,2,0,0));
    navPanel.add(navLabelPanel);
    navPanel.add(navButtonPanel);

    return navPanel;
  }

  /**
   * Column indices here are model indices in their original order, and this must match the eight
   * entries of columnNames.
   */
  private void setColumnSizes()
  {
    TableColumn column = null;

    column = customerPOSTable.getColumnModel().getColumn(0); // Product code
    column.setPreferredWidth(80);

    column = customerPOSTable.getColumnModel().getColumn(1); // Description
    column.setPreferredWidth(300);

    column = customerPOSTable.getColumnModel().getColumn(2); // Sent Date
    column.setPreferredWidth(80);

    column = customerPOSTable.getColumnModel().getColumn(3); // Qty Sent
    column.setPreferredWidth(80);

    column = customerPOSTable.getColumnModel().getColumn(4); // Reason
    column.setPreferredWidth(200);

    column = customerPOSTable.getColumnModel().getColumn(5); // Return Due Date
    column.setPreferredWidth(80);

    column = customerPOSTable.getColumnModel().getColumn(6); // Returned Date
    column.setPreferredWidth(80);

    column = customerPOSTable.getColumnModel().getColumn(7); // Qty Returned
    column.setPreferredWidth(80);
  }

  /**
   * Renderers and editors are recreated from scratch on each call. Recreating the columns drops
   * the old ones, so this runs after every full model change.
   */
  private void setColumnCells()
  {
    TableCellRenderer headerRenderer
                      = customerPOSTable.getTableHeader().getDefaultRenderer();

    // Only a DefaultTableCellRenderer header gets the tooltip and centring; other look-and-feel
    // renderers are left as they are.
    if(headerRenderer instanceof DefaultTableCellRenderer)
    {
      ((DefaultTableCellRenderer)headerRenderer).setToolTipText("POS");
      ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
    }

    MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();

    // Product code
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("POS product code");
    renderer.setHorizontalAlignment(SwingConstants.CENTER);
    customerPOSTable.getColumnModel().getColumn(0).setCellRenderer(renderer);

    // Description
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("POS product description");
    renderer.setHorizontalAlignment(SwingConstants.LEFT);
    customerPOSTable.getColumnModel().getColumn(1).setCellRenderer(renderer);

    // Sent Date
    DateTableCellRenderer dateRenderer = new DateTableCellRenderer();
    dateRenderer.setToolTipText("Sent date");
    dateRenderer.setHorizontalAlignment(SwingConstants.CENTER);
    customerPOSTable.getColumnModel().getColumn(2).setCellRenderer(dateRenderer);
    DateTableCellEditor sentDateEditor = new DateTableCellEditor();
    // Tab in any editor jumps to the next editable column in the same row, and Shift+Tab to the
    // previous one. Columns 2 through 7 form a cycle, so Tab from 7 wraps to 2 and Shift+Tab from
    // 2 wraps to 7.
    sentDateEditor.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent ke)
      {
        lastKeyEvent = ke;
        if(ke != null && ke.getKeyChar() == '\t')
        {
          // The event is consumed so the table's own Tab handling does not move the focus as well
          // as editCell.
          ke.consume();
          if(lastKeyEvent.isShiftDown())
            editCell(customerPOSTable.getSelectedRow(), 7);
          else
            editCell(customerPOSTable.getSelectedRow(), 3);
          lastKeyEvent = null;
        }
      }
    });
    customerPOSTable.getColumnModel().getColumn(2).setCellEditor(sentDateEditor);

    // Qty Sent
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Quantity sent");
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    customerPOSTable.getColumnModel().getColumn(3).setCellRenderer(renderer);
    NumberField qtySent = new NumberField();
    CellEditor editor = new CellEditor(qtySent);
    editor.setClickCountToStart(Params.editTableCellClickCount);
    // Quantity sent: Tab goes on to Reason (4), Shift+Tab goes back to the sent date (2).
    editor.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent ke)
      {
        lastKeyEvent = ke;
        if(ke != null && ke.getKeyChar() == '\t')
        {
          ke.consume();
          if(lastKeyEvent.isShiftDown())
            editCell(customerPOSTable.getSelectedRow(), 2);
          else
            editCell(customerPOSTable.getSelectedRow(), 4);
          lastKeyEvent = null;
        }
      }
    });
    customerPOSTable.getColumnModel().getColumn(3).setCellEditor(editor);

    // Reason
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Reason");
    renderer.setHorizontalAlignment(SwingConstants.LEFT);
    customerPOSTable.getColumnModel().getColumn(4).setCellRenderer(renderer);
    TextField reason = new TextField();
    editor = new CellEditor(reason);
    editor.setClickCountToStart(Params.editTableCellClickCount);
    // Reason: Tab goes on to the return due date (5), Shift+Tab goes back to the quantity sent
    // (3).
    editor.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent ke)
      {
        lastKeyEvent = ke;
        if(ke != null && ke.getKeyChar() == '\t')
        {
          ke.consume();
          if(lastKeyEvent.isShiftDown())
            editCell(customerPOSTable.getSelectedRow(), 3);
          else
            editCell(customerPOSTable.getSelectedRow(), 5);
          lastKeyEvent = null;
        }
      }
    });
    customerPOSTable.getColumnModel().getColumn(4).setCellEditor(editor);

    // Return Due Date
    dateRenderer = new DateTableCellRenderer();
    dateRenderer.setToolTipText("Return due date");
    dateRenderer.setHorizontalAlignment(SwingConstants.CENTER);
    customerPOSTable.getColumnModel().getColumn(5).setCellRenderer(dateRenderer);
    DateTableCellEditor returnDueDateEditor = new DateTableCellEditor();
    // Return due date: Tab goes on to the returned date (6), Shift+Tab goes back to Reason (4).
    returnDueDateEditor.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent ke)
      {
        lastKeyEvent = ke;
        if(ke != null && ke.getKeyChar() == '\t')
        {
          ke.consume();
          if(lastKeyEvent.isShiftDown())
            editCell(customerPOSTable.getSelectedRow(), 4);
          else
            editCell(customerPOSTable.getSelectedRow(), 6);
          lastKeyEvent = null;
        }
      }
    });
    customerPOSTable.getColumnModel().getColumn(5).setCellEditor(returnDueDateEditor);

    // Returned Date
    dateRenderer = new DateTableCellRenderer();
    dateRenderer.setToolTipText("Returned date");
    dateRenderer.setHorizontalAlignment(SwingConstants.CENTER);
    customerPOSTable.getColumnModel().getColumn(6).setCellRenderer(dateRenderer);
    DateTableCellEditor returnedDateEditor = new DateTableCellEditor();
    // Returned date: Tab goes on to the quantity returned (7), Shift+Tab goes back to the return
    // due date (5).
    returnedDateEditor.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent ke)
      {
        lastKeyEvent = ke;
        if(ke != null && ke.getKeyChar() == '\t')
        {
          ke.consume();
          if(lastKeyEvent.isShiftDown())
            editCell(customerPOSTable.getSelectedRow(), 5);
          else
            editCell(customerPOSTable.getSelectedRow(), 7);
          lastKeyEvent = null;
        }
      }
    });
    customerPOSTable.getColumnModel().getColumn(6).setCellEditor(returnedDateEditor);

    // Qty Returned
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Quantity returned");
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    customerPOSTable.getColumnModel().getColumn(7).setCellRenderer(renderer);
    NumberField qtyReturned = new NumberField();
    editor = new CellEditor(qtyReturned);
    editor.setClickCountToStart(Params.editTableCellClickCount);
    editor.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent ke)
      {
        lastKeyEvent = ke;
        if(ke != null && ke.getKeyChar() == '\t')
        {
          ke.consume();
          // Quantity returned is the last editable column, so Tab wraps around to the sent date in
          // column 2.
          if(lastKeyEvent.isShiftDown())
            editCell(customerPOSTable.getSelectedRow(), 6);
          else
            editCell(customerPOSTable.getSelectedRow(), 2);
          lastKeyEvent = null;
        }
      }
    });
    customerPOSTable.getColumnModel().getColumn(7).setCellEditor(editor);
  }

  /**
   * Moves the viewport so the row's top-left corner sits at the top of the visible area, not just
   * anywhere in view, then repaints the main frame.
   */
  private void scrollRowToVisible(int row)
  {
    JViewport viewport = customerPOSTableScrollPane.getViewport();
    Rectangle rect = customerPOSTable.getCellRect(row, 0, true);
    viewport.setViewPosition(rect.getLocation());
    Params.frame.repaint();
  }

  private void editCell(int row, int column)
  {
    // Deferred with invokeLater so the move runs after the current key event has finished, letting
    // the editor that received Tab finish first.
    EventQueue.invokeLater(
      new Runnable()
      {
        public void run()
        {
          customerPOSTable.clearSelection();
          customerPOSTable.addRowSelectionInterval(row, row);
          customerPOSTable.editCellAt(row, column);
          customerPOSTable.requestFocus();
          // Columns 2, 5 and 6 use DateTableCellEditor and the others are cast to
          // DefaultCellEditor. A new editor type on one of the other columns must also be a
          // DefaultCellEditor, or this cast fails.
          if(column == 2 || column == 5 || column == 6)
            ((DateTableCellEditor)customerPOSTable.getCellEditor(row, column)).getComponent().requestFocus();
          else
            ((DefaultCellEditor)customerPOSTable.getCellEditor(row, column)).getComponent().requestFocus();
        }
      });
  }

  /**
   * Calls the parent's public, no-argument actionSave through reflection.
   * InvocationTargetException is unwrapped so the caller sees the exception actionSave itself
   * threw, along with its message.
   */
  private void actionSave() throws Exception
  {
    try
    {
      Class[] parameterTypes = null;
      Object[] arguments = null;
      Method actionSaveMethod
               = parent.getClass().getMethod("actionSave", parameterTypes);
      actionSaveMethod.invoke(parent, arguments);
    }
    catch(NoSuchMethodException e) { throw e; }
    catch(IllegalAccessException e) { throw e; }
    catch(InvocationTargetException e) { throw (Exception)e.getCause(); }
  }

  /**
   * Reads the delete permission each time it is called. If the lookup fails, the error is shown
   * and deleteRecords stays false, so the delete button ends up disabled.
   */
  public void init()
  {
    boolean deleteRecords = false;
    try { deleteRecords = Params.deleteRecordsEnabled(); }
    catch(Exception ex)
    {
      JOptionPane.showMessageDialog(Params.frame,
                                    ex.getMessage(),
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
    }
    deleteButton.setEnabled(deleteRecords);
  }

  /**
   * Resets the panel to having no customer. Later model SQL built before another find would use
   * customer ID 0.
   */
  public void clear()
  {
    customerID = 0;
    customerPOSModel.clear();

    setColumnSizes();
    setColumnCells();

    navigateBack.setVisible(false);
    navigateForward.setVisible(false);
    navigateLabel.setVisible(false);
  }

  /**
   * Public entry point: fixes the customer whose records every later query, save and delete will
   * use, then loads the first page.
   */
  public void find(long customerID)
  {
    this.customerID = customerID;
    find();
  }

  /**
   * A query error is shown but not rethrown. The table is then set up and checked for rows as
   * usual, so the panel falls back to the empty state when nothing loaded.
   */
  private void find()
  {
    try
    {
      customerPOSModel.executeQuery();
    }
    catch(Exception e)
    {
      JOptionPane.showMessageDialog(parentFrame,
                                    e.getMessage(),
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
    }

    setColumnSizes();
    setColumnCells();

    // With no rows, the navigation controls are hidden rather than just disabled.
    if(customerPOSModel.getRowCount() < 1)
    {
      customerPOSModel.clear();

      customerPOSModel.clear();

      setColumnSizes();
      setColumnCells();

      navigateBack.setVisible(false);
      navigateForward.setVisible(false);
      navigateLabel.setVisible(false);
    }
    else
    {
      // The query rebuilt the table and cleared its selection; selecting row 0 gives add and
      // delete a starting row.
      customerPOSTable.addRowSelectionInterval(0,0);

      navigateBack.setVisible(true);
      navigateForward.setVisible(true);
      navigateLabel.setVisible(true);

      // A fresh query always starts on the first page, so Back starts disabled and Forward depends
      // on whether that page reached the end.
      navigateBack.setEnabled(false);
      if(!customerPOSModel.getEndOfRecords())
        navigateForward.setEnabled(true);
      else
        navigateForward.setEnabled(false);
    }
  }

  /**
   * Opens the stock chooser for picking items to add; the new rows themselves are inserted by
   * selectPOSStockItem or selectPOSStockItems.
   */
  public void add()
  {
    // Any open editor is stopped first so its pending value reaches the model before the rows
    // change.
    if(customerPOSTable.isEditing())
    {
      if(customerPOSTable.getCellEditor() instanceof DefaultCellEditor)
        ((DefaultCellEditor)customerPOSTable.getCellEditor()).stopCellEditing();
      if(customerPOSTable.getCellEditor() instanceof DateTableCellEditor)
        ((DateTableCellEditor)customerPOSTable.getCellEditor()).stopCellEditing();
    }

    if(choosePOSStock != null)
      choosePOSStock.close();

    choosePOSStock = new ChoosePOSStock(this, parentFrame);
  }

  /**
   * Inserts a blank row just below the selected row, or at the top when nothing is selected, and
   * fills in the chosen stock item. The new row counts as modified until it is saved.
   */
  public void selectPOSStockItem(Long stockID,
                                 Long productID,
                                 String productCode,
                                 String productDescription)
                                 throws Exception
  {
    int rowId = 0;
    if(customerPOSTable.getSelectedRowCount() > 0)
    {
      rowId = customerPOSTable.getSelectedRow();
      rowId++;
    }
    // addRow marks the new index as modified and shifts the indices of modified rows below it.
    customerPOSModel.addRow(rowId);

    // The stock key (1) is set before any quantity is entered, because checkStockLevel and
    // updateStockLevel read it from this key vector.
    customerPOSModel.setKeyValueAt(new Long(stockID.longValue()), rowId, 1);
    customerPOSModel.setKeyValueAt(new Long(productID.longValue()), rowId, 2);
    // setValueAt is used for the visible code and description so the table cells are updated and
    // the row stays marked as modified.
    customerPOSModel.setValueAt(productCode, rowId, 0);
    customerPOSModel.setValueAt(productDescription, rowId, 1);

    setColumnSizes();
    setColumnCells();

    // The full table change in addRow cleared the selection, so this selects only the new row.
    customerPOSTable.addRowSelectionInterval(rowId,rowId);
    scrollRowToVisible(rowId);
  }

  /**
   * Same insertion as selectPOSStockItem for each item in turn. Each element is a vector of stock
   * ID (Long), product ID (Long), code and description, in that order.
   */
  public void selectPOSStockItems(Vector<Vector<Object>> posStock)
         throws Exception
  {
    for(int i = 0; i < posStock.size(); i++)
    {
      Vector<Object> posStockItem = posStock.elementAt(i);
      long stockID = ((Long)posStockItem.elementAt(0)).longValue();
      long productID = ((Long)posStockItem.elementAt(1)).longValue();
      String productCode = (String)posStockItem.elementAt(2);
      String productDescription = (String)posStockItem.elementAt(3);

      // Each pass selects only the row it inserted, so the next item goes right below it. For
      // example, with row 3 selected, three items land at rows 4, 5 and 6 in their input order.
      int rowId = 0;
      if(customerPOSTable.getSelectedRowCount() > 0)
      {
        rowId = customerPOSTable.getSelectedRow();
        rowId++;
      }
      customerPOSModel.addRow(rowId);

      customerPOSModel.setKeyValueAt(new Long(stockID), rowId, 1);
      customerPOSModel.setKeyValueAt(new Long(productID), rowId, 2);
      customerPOSModel.setValueAt(productCode, rowId, 0);
      customerPOSModel.setValueAt(productDescription, rowId, 1);

      setColumnSizes();
      setColumnCells();

      customerPOSTable.addRowSelectionInterval(rowId,rowId);
      scrollRowToVisible(rowId);
    }
  }

  /**
   * Public entry point: stores the customer ID and saves every modified row; any validation or
   * database error is passed to the caller.
   */
  public void save(long customerID) throws Exception
  {
    this.customerID = customerID;
    save();
  }

  /**
   * No commit is issued here, unlike delete. The statements only run against the "db_statement"
   * connection.
   */
  private void save() throws Exception
  {
    if(customerPOSTable.isEditing())
    {
      if(customerPOSTable.getCellEditor() instanceof DefaultCellEditor)
        ((DefaultCellEditor)customerPOSTable.getCellEditor()).stopCellEditing();
      if(customerPOSTable.getCellEditor() instanceof DateTableCellEditor)
        ((DateTableCellEditor)customerPOSTable.getCellEditor()).stopCellEditing();
    }

    try { customerPOSModel.save(); }
    catch(Exception e) { throw e; }

    setColumnSizes();
    setColumnCells();
  }

  /**
   * Deletes all selected rows after a Yes/No confirmation, then commits once on "db". If the
   * commit fails, it rolls back and reports the failure in a dialog instead of throwing.
   */
  public void delete() throws Exception
  {
    if(customerPOSTable.isEditing())
    {
      if(customerPOSTable.getCellEditor() instanceof DefaultCellEditor)
        ((DefaultCellEditor)customerPOSTable.getCellEditor()).stopCellEditing();
      if(customerPOSTable.getCellEditor() instanceof DateTableCellEditor)
        ((DateTableCellEditor)customerPOSTable.getCellEditor()).stopCellEditing();
    }

    int option = JOptionPane.showConfirmDialog(parentFrame,"Delete the selected record(s)", "Delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    if(option != JOptionPane.YES_OPTION)
      return;

    int rowId = 0;

    if(customerPOSTable.getSelectedRowCount() > 0)
    {
      rowId = customerPOSTable.getSelectedRow();

      int[] selectRows = customerPOSTable.getSelectedRows();

      // Deleting from the highest selected index down keeps the lower indices in selectRows valid.
      // For example, with rows 2 and 5 selected, row 5 is removed first, so row 2 is still row 2.
      for(int i = customerPOSTable.getSelectedRowCount() - 1; i >= 0; i--)
      {
        rowId = selectRows[i];

        try { customerPOSModel.deleteRow(rowId); }
        catch(Exception e) { throw e; }

        // After each deletion the row above the deleted one is selected, or row 0 when the first
        // row went, unless the table is now empty.
        if(customerPOSModel.getRowCount() > 0)
        {
          customerPOSTable.clearSelection();
          if(rowId == 0)
            customerPOSTable.addRowSelectionInterval(0,0);
          else
            customerPOSTable.addRowSelectionInterval(rowId-1,rowId-1);
        }
      }

      // The commit comes after all rows are deleted. If deleteRow throws partway through, it is
      // never reached and the exception goes to the caller.
      try { DatabaseManager.commit("db"); }
      catch(Exception ce)
      {
        try { DatabaseManager.rollback("db"); }
        catch(Exception cre) { }
        JOptionPane.showMessageDialog(parentFrame,
                                      "Could not commit the transaction\n" + ce.getMessage(),
                                      "Error",
                                      JOptionPane.ERROR_MESSAGE);

      }
    }
    else
      throw new Exception("No Row Selected");
  }

  /**
   * True while any row has an edit or insert that has not been saved, or the page has not been
   * reloaded or cleared since.
   */
  public boolean modified()
  {
    return customerPOSModel.modified();
  }

  public int getRowCount()
  {
    return customerPOSModel.getRowCount();
  }

/******************************************************************************/

  class CustomerPOSModel extends AbstractTableModel
  {
    /**
     * Both are rebuilt by executeQuery. query is run again on every page move, and countQuery only
     * feeds the total shown in the navigation label.
     */
    String query;
    String countQuery;

    /**
     * Shared by getNumRecords, the page loaders and checkDBRow, so a loader's open result must be
     * read before any method that reuses the field runs.
     */
    ResultSet resultSet;

    public String[] columnNames = { "Product Code",
                                    "Description",
                                    "Sent",
                                    "Qty Sent",
                                    "Reason",
                                    "Return Due",
                                    "Returned",
                                    "Qty Returned" };
    /**
     * One vector per visible row in column order, with strings for text and quantities and date
     * values or null for the three date columns.
     */
    Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
    /**
     * Parallel to rows: each entry holds the tblCustomerPOS ID (Integer, null until saved), the
     * POS stock ID and the POS product ID (both Long).
     */
    Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
    /**
     * Model indices of rows that save must write; insertions and deletions shift the stored
     * indices so they keep pointing at the same rows.
     */
    Vector<Integer> modifiedRows = new Vector<Integer>();

    /**
     * Set when a page load reaches the end of the result before filling a whole page, and reset by
     * executeQuery and previousRecordSet.
     */
    boolean endOfRecords = false;

    /**
     * One-based position of the first record on the page and count of records up to the end of the
     * page. For example, the second page of 20 has 21 and 40.
     */
    int firstRecordSetRow = 1;
    int lastRecordSetRow = 0;

    /**
     * Total from the count query, reduced by one for each row deleteRow removes from the database.
     */
    int numRecords = 0;

    /**
     * Rows loaded into the current page, which previousRecordSet needs to work out how far back to
     * go.
     */
    int numCurrentSetRows = 0;
    /**
     * Page size, read from Params once when the model is created.
     */
    int numRecordSetRows = Params.tableRecordSetSize;

    public CustomerPOSModel()
    {
    }

    /**
     * Builds the data and count queries for the current customer and sort, refreshes the total,
     * then loads the first page. A failed count is only shown, so the page still loads with the
     * previous total.
     */
    public void executeQuery() throws Exception
    {
      query = " select tblCustomerPOS.ID," +
              "\t tblPOSStock.ID," +
              "\t tblPOSProduct.ID," +
              "\t tblPOSProduct.ProductCode," +
              "\t tblPOSProduct.Description," +
              "\t tblCustomerPOS.SentDate," +
              "\t tblCustomerPOS.QtySent," +
              "\t tblCustomerPOS.Reason," +
              "\t tblCustomerPOS.ReturnDueDate," +
              "\t tblCustomerPOS.ReturnedDate," +
              "\t tblCustomerPOS.QtyReturned" +
              " from   (tblCustomerPOS left join tblPOSStock on" +
              "     tblPOSStock.ID = tblCustomerPOS.POSStockID)" +
              " left join tblPOSProduct on" +
              "\t tblPOSProduct.ID = tblPOSStock.POSProductID" +
              " where  tblCustomerPOS.CustomerID = " + customerID;

      countQuery = " select count(*)" +
                   " from   (tblCustomerPOS left join tblPOSStock on" +
                   "     tblPOSStock.ID = tblCustomerPOS.POSStockID)" +
                   " left join tblPOSProduct on" +
                   "     tblPOSProduct.ID = tblPOSStock.POSProductID" +
                   " where  tblCustomerPOS.CustomerID = " + customerID;

      // Maps each model column to its database column. sortColumn is only set from model indices 0
      // to 7, so one branch always applies.
      if(sortColumn == 0)
        query += " order by tblPOSProduct.ProductCode " + sortDirection;
      if(sortColumn == 1)
        query += " order by tblPOSProduct.Description " + sortDirection;
      if(sortColumn == 2)
        query += " order by tblCustomerPOS.SentDate " + sortDirection;
      if(sortColumn == 3)
        query += " order by tblCustomerPOS.QtySent " + sortDirection;
      if(sortColumn == 4)
        query += " order by tblCustomerPOS.Reason " + sortDirection;
      if(sortColumn == 5)
        query += " order by tblCustomerPOS.ReturnDueDate " + sortDirection;
      if(sortColumn == 6)
        query += " order by tblCustomerPOS.ReturnedDate " + sortDirection;
      if(sortColumn == 7)
        query += " order by tblCustomerPOS.QtyReturned " + sortDirection;

      try { getNumRecords(); }
      catch(Exception ex)
      {
        JOptionPane.showMessageDialog(parentFrame,
                                      ex.getMessage(),
                                      "Error",
                                      JOptionPane.ERROR_MESSAGE);
      }

      // Resets paging so nextRecordSet starts from the first record of the new result.
      firstRecordSetRow = 1;
      lastRecordSetRow = 0;
      endOfRecords = false;
      try { nextRecordSet(); }
      catch(Exception e) { throw e; }
    }

    /**
     * Leaves numRecords unchanged if the count query returns no row.
     */
    public void getNumRecords() throws Exception
    {
      try
      {
        resultSet = DatabaseManager.executeQuery("db_statement", countQuery);
        if (resultSet.next())
          numRecords = resultSet.getInt(1);
        resultSet.close();
      }
      catch (SQLException ex)
      {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                            + "] Database error code:" + ex.getErrorCode());
      }
    }

    /**
     * Re-runs the full query and skips records already shown before reading the next page; the
     * database cursor is not kept between calls. For example, with page size 20 and
     * lastRecordSetRow 20, it skips 20 records, so firstRecordSetRow ends at 21, and loading
     * raises lastRecordSetRow to 40.
     */
    public void nextRecordSet() throws Exception
    {
      if(endOfRecords)
        return;

      // Replacing these vectors also clears modifiedRows, so edits on the page being left are no
      // longer saved.
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      modifiedRows = new Vector<Integer>();

      try { resultSet = DatabaseManager.executeQuery("db_statement", query); }
      catch(SQLException ex)
      {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                            + "] Database error code:" + ex.getErrorCode());
      }

      // On the first load lastRecordSetRow is 0, so nothing is skipped and firstRecordSetRow stays
      // 1.
      if(lastRecordSetRow > 0)
      {
        firstRecordSetRow = 1;
        while(firstRecordSetRow <= lastRecordSetRow)
        {
          resultSet.next();
          firstRecordSetRow++;
        }
      }

      try { loadRecordSet(); }
      catch(Exception e) { throw e; }

      resultSet.close();
    }

    /**
     * Steps back from the current page to the one before it by re-running the query and skipping
     * to that page's start. Does nothing when already on the first page.
     */
    public void previousRecordSet() throws Exception
    {
      if(firstRecordSetRow == 1)
        return;

      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      modifiedRows = new Vector<Integer>();

      try { resultSet = DatabaseManager.executeQuery("db_statement", query); }
      catch(SQLException ex)
      {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                            + "] Database error code:" + ex.getErrorCode());
      }

      if(firstRecordSetRow > 1)
      {
        endOfRecords = false;
        firstRecordSetRow = 1;
        // Skips everything before the previous page. For example, with 50 records, page size 20
        // and the last page showing 41 to 50 (10 rows), it skips 50 − (10 + 20) = 20 records, so
        // firstRecordSetRow ends at 21.
        while(firstRecordSetRow <= lastRecordSetRow - (numCurrentSetRows + numRecordSetRows))
        {
          resultSet.next();
          firstRecordSetRow++;
        }
        // Rewinds the end position to just before the page about to load; in that example it
        // becomes 20, and loading 20 rows brings it back to 40. It is clamped at 0.
        lastRecordSetRow -= numCurrentSetRows + numRecordSetRows;
        if (lastRecordSetRow < 0) lastRecordSetRow = 0;
      }

      try { loadRecordSet(); }
      catch(Exception e) { throw e; }

      resultSet.close();
    }

    /**
     * Reads up to one page of records from the open result into rows and keys. The helper fields
     * format dates and numbers the same way the editors and save do.
     */
    private void loadRecordSet() throws Exception
    {
      LightDateField sentDate = new LightDateField();
      LightDateField returnDueDate = new LightDateField();
      LightDateField returnedDate = new LightDateField();
      sentDate.setDisplayFormat(Params.dateFormat,
                                Params.dateDelimiter,
                                Params.dateDBFormat);
      returnDueDate.setDisplayFormat(Params.dateFormat,
                                     Params.dateDelimiter,
                                     Params.dateDBFormat);
      returnedDate.setDisplayFormat(Params.dateFormat,
                                    Params.dateDelimiter,
                                    Params.dateDBFormat);
      LightNumberField qtySent = new LightNumberField();
      LightNumberField qtyReturned = new LightNumberField();

      // lastRecordSetRow is not reset here; callers set it to the position just before this page,
      // and each loaded row advances it.
      numCurrentSetRows = 0;
      for(int row = 0; row < numRecordSetRows; row++)
      {
        // A short result marks the end even when it happens on the first page.
        if(!resultSet.next())
        {
          endOfRecords = true;
          break;
        }

        int ID = resultSet.getInt(1);
        long posStockID = resultSet.getLong(2);
        long posProductID = resultSet.getLong(3);
        String posProductCode = resultSet.getString(4);
        String posProductDescription = resultSet.getString(5);
        sentDate.setDate(resultSet.getDate(6));
        qtySent.setNumber(resultSet.getInt(7));
        String reason = resultSet.getString(8);
        returnDueDate.setDate(resultSet.getDate(9));
        returnedDate.setDate(resultSet.getDate(10));
        qtyReturned.setNumber(resultSet.getInt(11));

        // Text columns are trimmed, which strips padding from fixed-width database fields; null
        // values stay null.
        if(posProductCode != null)
          posProductCode = posProductCode.trim();
        if(posProductDescription != null)
          posProductDescription = posProductDescription.trim();
        if(reason != null)
          reason = reason.trim();

        Vector<Object> newRow = new Vector<Object>();
        newRow.addElement(posProductCode);
        newRow.addElement(posProductDescription);
        // A date field that shows no text stands for a missing date, and its cell is set to null,
        // so the validation in save treats it as absent.
        if(sentDate.getText().equals(""))
          newRow.addElement(null);
        else
          newRow.addElement(sentDate.getDate().getTime());
        // Quantities are stored as the number field's display text, and save parses them again
        // later.
        newRow.addElement(qtySent.getText());
        newRow.addElement(reason);
        if(returnDueDate.getText().equals(""))
          newRow.addElement(null);
        else
          newRow.addElement(returnDueDate.getDate().getTime());
        if(returnedDate.getText().equals(""))
          newRow.addElement(null);
        else
          newRow.addElement(returnedDate.getDate().getTime());
        newRow.addElement(qtyReturned.getText());

        rows.addElement(newRow);

        Vector<Object> newKey = new Vector<Object>();
        newKey.addElement(new Integer(ID));
        newKey.addElement(new Long(posStockID));
        newKey.addElement(new Long(posProductID));

        keys.addElement(newKey);

        numCurrentSetRows += 1;

        lastRecordSetRow += 1;
      }

      // A null event tells the JTable the whole structure changed: it clears the selection and
      // rebuilds its columns, so callers reapply widths and editors afterwards.
      try { fireTableChanged(null); }
      catch(Exception e) { }

      // Shows the page's position against the total record count, for example "Records 21 to 40
      // [of 50]".
      navigateLabel.setText("Records " + getFirstRecordSetRow() +
                            " to " + getLastRecordSetRow() +
                            " [of " + getNumRecordSetRows() +
                            "]");
    }

    public void clear()
    {
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      modifiedRows = new Vector<Integer>();

      try { fireTableChanged(null); }
      catch(Exception e) { }
    }

    /**
     * Inserts a blank row and key at rowId and marks it modified. Modified indices at or after
     * rowId move down by one first. For example, modified [2, 5] with an insert at 3 becomes [2,
     * 6, 3].
     */
    public void addRow(int rowId)
    {
      for(int i = 0; i < modifiedRows.size(); i++)
      {
        int row = modifiedRows.elementAt(i).intValue();
        if(row >= rowId)
          modifiedRows.setElementAt(new Integer(row + 1), i);
      }

      Vector<Object> newRow = new Vector<Object>();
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

      keys.insertElementAt(newKey, rowId);

      if(modifiedRows.indexOf(new Integer(rowId)) < 0)
        modifiedRows.addElement(new Integer(rowId));

      try { fireTableChanged(null); }
      catch(Exception e) { }
    }

    public void deleteRow(int rowId) throws Exception
    {
      try
      {
        // Rows that were never saved skip the database work and are only removed from the vectors.
        if(checkDBRow(rowId))
        {
          int ID = ((Integer)getKeyValueAt(rowId,0)).intValue();

          int currQuantity = 0;

          String query = " select QtySent," +
                         "        QtyReturned" +
                         " from   tblCustomerPOS" +
                         " where  CustomerID = " + (customerID) +
                         " and    ID = " + (ID);

          try
          {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if(resultSet.next())
            {
              int qtySent = resultSet.getInt(1);
              int qtyReturned = resultSet.getInt(2);
              // The outstanding quantity is read from the database, not from the cell, so unsaved
              // edits to the quantities do not affect the stock returned.
              currQuantity = qtySent - qtyReturned;
            }
            resultSet.close();
          }
          catch(SQLException ex)
          {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                                + "] Database error code:" + ex.getErrorCode());
          }

          String delete = " delete from tblCustomerPOS" +
                          " where  CustomerID = " + (customerID) +
                          " and    ID = " + (ID);
          try { DatabaseManager.executeUpdate("db_statement", delete); }
          catch(SQLException ex)
          {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                                + "] Database error code:" + ex.getErrorCode());
          }
          // Keeps the paging counters and total in step with the removed record.
          lastRecordSetRow -= 1;
          numCurrentSetRows -= 1;
          numRecords -= 1;

          // updateStockLevel subtracts its argument from QtyInStock, so passing the negative
          // outstanding amount puts it back. For example, 10 sent and 3 returned adds 7 to stock.
          updateStockLevel(rowId, currQuantity * -1);
        }
      }
      catch(Exception e) { throw e; }

      // Passing an Integer object selects Vector.remove(Object), which removes the value rowId
      // rather than the element at index rowId.
      if(modifiedRows.indexOf(new Integer(rowId)) >= 0)
        modifiedRows.remove(new Integer(rowId));
      // Modified indices after the deleted row move up by one. For example, [1, 4, 6] after
      // deleting row 4 becomes [1, 5].
      for(int i = 0; i < modifiedRows.size(); i++)
      {
        int row = modifiedRows.elementAt(i).intValue();
        if(row > rowId)
          modifiedRows.setElementAt(new Integer(row - 1), i);
      }

      rows.removeElementAt(rowId);
      keys.removeElementAt(rowId);

      // Only a rows-deleted event is fired, so the columns and editors survive and the caller
      // manages the selection.
      fireTableRowsDeleted(rowId, rowId);
    }

    /**
     * Validates and writes each modified row in list order. The first invalid row throws, but rows
     * before it have already been written, and modifiedRows is only cleared after every row
     * succeeds.
     */
    public void save() throws Exception
    {
      LightDateField sentDate = new LightDateField();
      LightDateField returnDueDate = new LightDateField();
      LightDateField returnedDate = new LightDateField();
      sentDate.setDisplayFormat(Params.dateFormat,
                                Params.dateDelimiter,
                                Params.dateDBFormat);
      returnDueDate.setDisplayFormat(Params.dateFormat,
                                     Params.dateDelimiter,
                                     Params.dateDBFormat);
      returnedDate.setDisplayFormat(Params.dateFormat,
                                    Params.dateDelimiter,
                                    Params.dateDBFormat);
      LightNumberField qtySent = new LightNumberField();
      LightNumberField qtyReturned = new LightNumberField();

      String saveStatement = "";

      for(int row = 0; row < modifiedRows.size(); row++)
      {
        int rowId = modifiedRows.elementAt(row).intValue();

        // A row needs a product code, a sent date and a quantity sent before it can be written.
        if((String)getValueAt(rowId,0) == null
           || ((String)getValueAt(rowId,0)).equals(""))
          throw new Exception("Please select a POS product");

        if((Date)getValueAt(rowId,2) == null)
          throw new Exception("Please enter a sent date");

        if((String)getValueAt(rowId,3) == null
           || ((String)getValueAt(rowId,3)).equals(""))
          throw new Exception("Please enter a quantity sent");

        // A returned date requires a quantity returned. The next check adds the reverse: a
        // quantity returned above zero requires a returned date. For example, "0" with no date
        // passes, but "2" with no date is rejected.
        if((Date)getValueAt(rowId,6) != null)
        {
          if((String)getValueAt(rowId,7) == null
             || ((String)getValueAt(rowId,7)).equals(""))
            throw new Exception("Please enter a quantity returned");
        }

        if((String)getValueAt(rowId,7) != null
           && !((String)getValueAt(rowId,7)).equals(""))
        {
          boolean missingReturnedDate = false;
          try
          {
            qtyReturned.setNumber((String)getValueAt(rowId,7));

            missingReturnedDate = qtyReturned.getNumber() > 0 && (Date)getValueAt(rowId,6) == null;
          }
          catch(Exception e) { }
          if(missingReturnedDate)
            throw new Exception("Please enter a returned date");
        }

        // The stock key is read before any row is written; updateStockLevel uses it again for this
        // row.
        long posStockID = ((Long)getKeyValueAt(rowId,1)).longValue();

        // Parse failures are ignored here, so each helper field keeps whatever value it held
        // before the failed call.
        try { sentDate.setDate((Date)getValueAt(rowId,2)); }
        catch(Exception e) { }
        try { qtySent.setNumber((String)getValueAt(rowId,3)); }
        catch(Exception e) { }
        String reason = (String)getValueAt(rowId,4);
        try { returnDueDate.setDate((Date)getValueAt(rowId,5)); }
        catch(Exception e) { }
        try { returnedDate.setDate((Date)getValueAt(rowId,6)); }
        catch(Exception e) { }
        try { qtyReturned.setNumber((String)getValueAt(rowId,7)); }
        catch(Exception e) { }

        // The reason is quoted for SQL after passing through SQLStringFormat. A null reason is
        // concatenated as the word null, which the SQL reads as NULL.
        if(reason != null)
          reason = "'" + StringManager.SQLStringFormat(reason) + "'";

        int currQuantity = 0;
        int ID = 0;

        try
        {
          // A row with a key ID that still exists in the database is updated; anything else is
          // inserted with a new ID.
          if(checkDBRow(rowId))
          {
            ID = ((Integer)getKeyValueAt(rowId,0)).intValue();

            String query = " select QtySent," +
                           "        QtyReturned" +
                           " from   tblCustomerPOS" +
                           " where  CustomerID = " + (customerID) +
                           " and    ID = " + (ID);
            try
            {
              ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
              if(resultSet.next())
              {
                int quantitySent = resultSet.getInt(1);
                int quantityReturned = resultSet.getInt(2);
                currQuantity = quantitySent - quantityReturned;
              }
              resultSet.close();
            }
            catch(SQLException ex)
            {
              throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                                  + "] Database error code:" + ex.getErrorCode());
            }

            // The customer and ID in the WHERE clause pin the update to this one record; the
            // product and stock are not changed on update.
            saveStatement = " update tblCustomerPOS" +
                            " set    SentDate = " + sentDate.getDBDate() + "," +
                            "        QtySent = " + qtySent.getNumber() + "," +
                            "        Reason = " + reason + "," +
                            "        ReturnDueDate = " + returnDueDate.getDBDate() + "," +
                            "        ReturnedDate = " + returnedDate.getDBDate() + "," +
                            "        QtyReturned = " + qtyReturned.getNumber() +
                            " where  CustomerID = " + customerID +
                            " and    ID = " + ID;
            try { DatabaseManager.executeUpdate("db_statement", saveStatement); }
            catch(SQLException ex)
            {
              throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                                  + "] Database error code:" + ex.getErrorCode());
            }
          }
          else
          {
            try
            {
              // The new ID is stored in the key vector so later saves and deletes of this row
              // treat it as a database record.
              ID = getID();
              setKeyValueAt(new Integer(ID), rowId, 0);
            }
            catch(Exception e) { throw e; }

            saveStatement = " insert into tblCustomerPOS" +
                            "   (CustomerID," +
                            "    ID," +
                            "    POSStockID," +
                            "    SentDate," +
                            "    QtySent," +
                            "    Reason," +
                            "    ReturnDueDate," +
                            "    ReturnedDate," +
                            "    QtyReturned) values (" +
                            customerID + "," +
                            ID + "," +
                            posStockID + "," +
                            sentDate.getDBDate() + "," +
                            qtySent.getNumber() + "," +
                            reason + "," +
                            returnDueDate.getDBDate() + "," +
                            returnedDate.getDBDate() + "," +
                            qtyReturned.getNumber() + ")";
            try { DatabaseManager.executeUpdate("db_statement", saveStatement); }
            catch(SQLException ex)
            {
              throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                                  + "] Database error code:" + ex.getErrorCode());
            }
          }

          // Stock drops by the change in the outstanding quantity (sent minus returned). For
          // example, going from 10 sent and 2 returned (8 outstanding) to 10 and 5 passes 5 − 8 =
          // −3, adding 3 back to stock; a new row with 4 sent passes 4 − 0, removing 4.
          updateStockLevel(rowId,
                           qtySent.getNumber() - qtyReturned.getNumber() - currQuantity);
        }
        catch(Exception e) { throw e; }
      }

      // Clearing the list only after the loop means a failed save leaves every row still marked as
      // modified.
      modifiedRows = new Vector<Integer>();
    }

    /**
     * True only when the row has a key ID and a record with that ID still exists for this
     * customer; rows with a null key never touch the database.
     */
    private boolean checkDBRow(int rowId) throws Exception
    {
      boolean DBrecord = false;

      if(getKeyValueAt(rowId,0) != null)
      {
        int ID = ((Integer)getKeyValueAt(rowId,0)).intValue();

        try
        {
          String query = " select 0" +
                         " from   tblCustomerPOS" +
                         " where  CustomerID = " + (customerID) +
                         " and    ID = " + (ID);
          resultSet = DatabaseManager.executeQuery("db_statement", query);
          if(resultSet.next())
            DBrecord = true;
          resultSet.close();
        }
        catch(SQLException ex)
        {
          throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                              + "] Database error code:" + ex.getErrorCode());
        }
      }

      return DBrecord;
    }

    /**
     * The next ID is one more than the customer's current highest. When the customer has no rows,
     * max(ID) is NULL, getInt returns 0, and the first ID is 1.
     */
    private int getID() throws Exception
    {
      int ID = 0;
      String query = " select max(ID)" +
                     " from   tblCustomerPOS" +
                     " where  CustomerID = " + customerID;
      try
      {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        if(resultSet.next())
          ID = resultSet.getInt(1);
        resultSet.close();
      }
      catch(SQLException ex)
      {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                            + "] Database error code:" + ex.getErrorCode());
      }
      ID++;

      return ID;
    }

    public int getFirstRecordSetRow()
    {
      return firstRecordSetRow;
    }

    public int getLastRecordSetRow()
    {
      return lastRecordSetRow;
    }

    public int getNumCurrentSetRows()
    {
      return numCurrentSetRows;
    }

    /**
     * Returns the total record count, not the page size, and this is the "of" figure in the
     * navigation label.
     */
    public int getNumRecordSetRows()
    {
      return numRecords;
    }

    public boolean getEndOfRecords()
    {
      return endOfRecords;
    }

    public int getColumnCount()
    {
      return columnNames.length;
    }

    public int getRowCount()
    {
      return rows.size();
    }

    public String getColumnName(int column)
    {
      if(columnNames[column] != null)
        return columnNames[column];
      else
        return "";
    }

    /**
     * The date columns report Date and every other column String, matching what loadRecordSet
     * stores and what save casts to.
     */
    public Class getColumnClass(int column)
    {
      if(column == 0)
        return String.class;
      if(column == 1)
        return String.class;
      if(column == 2)
        return Date.class;
      if(column == 3)
        return String.class;
      if(column == 4)
        return String.class;
      if(column == 5)
        return Date.class;
      if(column == 6)
        return Date.class;
      if(column == 7)
        return String.class;
      return Object.class;
    }

    /**
     * Product code and description come from the chosen stock item and are read-only; the six
     * columns from Sent onwards can be edited.
     */
    public boolean isCellEditable(int row, int column)
    {
      if(column == 0 || column == 1)
        return false;
      else
        return true;
    }

    public Object getValueAt(int aRow, int aColumn)
    {
      Vector<Object> row = rows.elementAt(aRow);
      return row.elementAt(aColumn);
    }

    public Object getKeyValueAt(int aRow, int aColumn)
    {
      Vector<Object> key = keys.elementAt(aRow);
      return key.elementAt(aColumn);
    }

    /**
     * Stores an edited cell and marks its row modified. Quantities are normalised through
     * LightNumberField and checked first: a new quantity sent must fit the stock, and a new
     * quantity returned must not exceed the quantity sent.
     */
    public void setValueAt(Object value, int row, int column)
    {
      // The row is marked before validation, so even a rejected edit makes modified() true.
      if(modifiedRows.indexOf(new Integer(row)) < 0)
        modifiedRows.addElement(new Integer(row));

      if(column == 3 || column == 7)
      {
        LightNumberField quantity = new LightNumberField();
        try
        {
          quantity.setNumber((String)value);
          value = quantity.getText();

          // The stock check runs only when the normalised text differs from the current cell, so
          // re-entering the same value does not query the database.
          if(column == 3 && !value.equals((String)getValueAt(row,column)))
            checkStockLevel(row, quantity.getNumber());

          if(column == 7 && !value.equals((String)getValueAt(row,column)))
          {
            LightNumberField qtySent = new LightNumberField();
            new LightNumberField();

            try { qtySent.setNumber((String)getValueAt(row,3)); }
            catch(Exception e) { }

            // A quantity sent that cannot be parsed leaves the comparison field at its initial
            // value. A rejected edit returns without storing anything, so the cell keeps its old
            // value.
            if(quantity.getNumber() > qtySent.getNumber())
            {
              JOptionPane.showMessageDialog(parentFrame,
                                            "The quantity returned can't be more than the quantity sent",
                                            "Error",
                                            JOptionPane.ERROR_MESSAGE);
              return;
            }
          }
        }
        catch(Exception ex)
        {
          // Parse errors and "not enough stock" both arrive here; the message is shown and the
          // cell is left unchanged.
          JOptionPane.showMessageDialog(parentFrame,
                                        ex.getMessage(),
                                        "Error",
                                        JOptionPane.ERROR_MESSAGE);
          return;
        }
      }

      Vector<Object> dataRow = rows.elementAt(row);
      dataRow.setElementAt(value, column);

      fireTableCellUpdated(row, column);
    }

    /**
     * Changes only the hidden key vector: it neither marks the row modified nor fires a table
     * event.
     */
    public void setKeyValueAt(Object value, int row, int column)
    {
      Vector<Object> keyRow = keys.elementAt(row);
      keyRow.setElementAt(value, column);
    }

    public boolean modified()
    {
      if(modifiedRows.isEmpty())
        return false;
      else
        return true;
    }

    /**
     * Throws when the extra quantity needed beyond what this record already holds exceeds
     * QtyInStock. For example, with 10 already sent, none returned, and 3 in stock, 12 passes (12
     * − 10 = 2) but 14 fails (4 > 3).
     */
    private void checkStockLevel(int row, int quantity) throws Exception
    {
      long posStockID = ((Long)getKeyValueAt(row,1)).longValue();

      int currQuantity = 0;
      int qtyInStock = 0;

      try
      {
        // For a record not yet in the database, currQuantity stays 0, so the whole quantity must
        // be in stock.
        if(checkDBRow(row))
        {
          int ID = ((Integer)getKeyValueAt(row,0)).intValue();

          String query = " select QtySent," +
                         "        QtyReturned" +
                         " from   tblCustomerPOS" +
                         " where  CustomerID = " + (customerID) +
                         " and    ID = " + (ID);
          ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
          if(resultSet.next())
          {
            int qtySent = resultSet.getInt(1);
            int qtyReturned = resultSet.getInt(2);
            currQuantity = qtySent - qtyReturned;
          }
          resultSet.close();
        }

        String query = " select QtyInStock" +
                " from   tblPOSStock" +
                " where  ID = " + (posStockID);
        resultSet = DatabaseManager.executeQuery("db_statement", query);
        if(resultSet.next())
          qtyInStock = resultSet.getInt(1);
        resultSet.close();

        if(quantity - currQuantity > qtyInStock)
          throw new Exception("There is not enough stock available");
      }
      catch(SQLException ex)
      {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                            + "] Database error code:" + ex.getErrorCode());
      }
    }

    /**
     * Subtracts quantity from the stock row's QtyInStock, so a negative quantity adds stock back.
     */
    private void updateStockLevel(int row, int quantity) throws Exception
    {
      long posStockID = ((Long)getKeyValueAt(row,1)).longValue();

      String saveStatement;

      try
      {
        saveStatement = " update tblPOSStock" +
                        " set    QtyInStock = QtyInStock - " + quantity +
                        " where  ID = " + posStockID;

        DatabaseManager.executeUpdate("db_statement", saveStatement);
      }
      catch(SQLException ex)
      {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                            + "] Database error code:" + ex.getErrorCode());
      }
    }
  }

/******************************************************************************/

  class DateRenderer extends DefaultTableCellRenderer
  {
    /**
     * Created lazily on the first setValue with the default locale's date format, then reused for
     * every later cell.
     */
    DateFormat formatter;

    /**
     * Top alignment keeps the date level with the top of tall rows.
     */
    public DateRenderer() { setVerticalAlignment(JLabel.TOP); }

    /**
     * Renders null as an empty cell instead of the text "null".
     */
    public void setValue(Object value)
    {
      if(formatter == null)
        formatter = DateFormat.getDateInstance();
      setText((value == null) ? "" : formatter.format(value));
    }
  }
}
