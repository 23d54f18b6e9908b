/*
 * Lists, pages through and edits rows of tblPOSStock in a table, joining each stock record to its
 * product description and warehouse name and adding the quantity sent to customers and not yet
 * returned. A search supplies a where clause that the inner table model appends to both its select
 * and count queries. The model then reads one page of Params.tableRecordSetSize rows, and the back
 * and forward buttons re-run the query and skip rows to reach the neighbouring page. Edits, rows
 * added from the product chooser and deletions are tracked by row index in the model, and save
 * writes each tracked row as an update or an insert. Because the model fires structure changes
 * that rebuild the table's columns, the panel reapplies column widths, renderers and editors after
 * every reload.
 */
package com.welrira.axiom;

import ca.ansir.swing.list.TextFieldList;

import com.welrira.textfields.LightNumberField;
import com.welrira.textfields.NumberField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.ComboBoxCellEditor;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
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

class POSStock extends JPanel {

  /**
   * The model is also the source of the navigation label text and of the page flags that decide
   * whether the back and forward buttons are enabled.
   */
  private POSStockModel posStockModel = new POSStockModel();
  private JTable posStockTable = new JTable(posStockModel);
  private JScrollPane posStockTableScrollPane = new JScrollPane(posStockTable);
  private JButton navigateBack;
  private JButton navigateForward;
  private JLabel navigateLabel = new JLabel();

  /**
   * Created on the first call to find and reused afterwards, so the search dialog keeps its state
   * between searches.
   */
  private POSStockSearchDetails posStockSearchDetails;
  /**
   * Set by a search and read both by the model's queries and by the Excel export; null means no
   * filter is appended.
   */
  private String whereClause = null;
  /**
   * Model column index used for ordering; only columns 0, 1 and 2 add an order by clause in
   * executeQuery.
   */
  private int sortColumn = 0;
  private String sortDirection = "asc";

  /**
   * Parallel to warehouseNames: the name at index i belongs to the ID at index i, and index 0 is
   * the blank entry with ID 0.
   */
  private Vector<Integer> warehouseIDs = new Vector<Integer>();
  private Vector<String> warehouseNames = new Vector<String>(); // WarehouseName

  /**
   * Holds the key event being handled by a cell editor's listener; it is reset to null once a tab
   * has been acted on.
   */
  private KeyEvent lastKeyEvent;

  /**
   * Lowest selected row index, or -1 once the selection is emptied; it is updated by the selection
   * listener.
   */
  private int selectedRow = 0;

  private ChoosePOSProduct choosePOSProduct;

  private JButton exportToExcel = new JButton("Export", Images.excelIcon);

  /**
   * The filter panel and the results table are built before the navigation panel, and the column
   * setup in resultsTable needs the model's four columns to exist already.
   */
  POSStock() {
    JPanel filterPanel = setupFilterPanel();
    resultsTable();
    JPanel navigationPanel = setupNavigationPanel();

    setLayout(new BorderLayout(0, 10));
    add(filterPanel, BorderLayout.NORTH);
    add(posStockTableScrollPane, BorderLayout.CENTER);
    add(navigationPanel, BorderLayout.SOUTH);
    setBorder(new EmptyBorder(10, 15, 5, 15));
  }

  private JPanel setupFilterPanel() {
    exportToExcel.setFont(exportToExcel.getFont().deriveFont(11f));
    exportToExcel.setToolTipText("Export the selected POS stock to Excel");
    exportToExcel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          // The export gets the current filter and sort, so it covers all matching records and not
          // only the page on screen; a null file means nothing was written and nothing is opened.
          File exportFile = new ExportPOSStockToExcel(Params.frame, whereClause, sortColumn, sortDirection).writeToFile();
          if (exportFile != null) Desktop.getDesktop().open(exportFile);
        }
        catch (Exception ex) {
          JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    JPanel filterPanel = new JPanel();
    filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    filterPanel.add(exportToExcel);
    return filterPanel;
  }

  private void resultsTable() {
    posStockTable.setPreferredScrollableViewportSize(new Dimension(700, 390));
    setColumnSizes();
    setColumnCells();
    posStockTable.setShowHorizontalLines(false);
    posStockTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // getMinSelectionIndex returns -1 when the selection is empty, so selectedRow can be
        // negative.
        selectedRow = ( (ListSelectionModel) e.getSource()).getMinSelectionIndex();
      }
    });
    JTableHeader tableHeader = posStockTable.getTableHeader();
    tableHeader.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        TableColumnModel columnModel = posStockTable.getColumnModel();
        // The click position is mapped to a view column and then to a model column, so sorting
        // stays correct even if the user has dragged columns into another order.
        int viewColumn = columnModel.getColumnIndexAtX(e.getX());
        int column = posStockTable.convertColumnIndexToModel(viewColumn);
        // A click outside any column gives -1, which is ignored.
        if (e.getClickCount() == 1 && column != -1) {
          // A second click on the current sort column flips its direction, while a click on a new
          // column starts ascending; for example clicking "Warehouse" twice gives column 1 asc,
          // then column 1 desc.
          if (column == sortColumn) {
            if (sortDirection.equals("asc")) sortDirection = "desc";
            else sortDirection = "asc";
          }
          else {
            sortDirection = "asc";
          }
          sortColumn = column;
          // The new order is not applied here: find opens the search dialog, and the order is used
          // the next time the model builds its query.
          find();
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
    // Both buttons start disabled; posStockSearch and the page handlers enable them from the
    // model's page flags once data is loaded.
    navigateBack.setEnabled(false);
    navigateForward.setEnabled(false);

    navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
    navigateLabel.setForeground(Color.black);

    navigateBack.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          // previousRecordSet returns without change on the first page, or when
          // Params.navigation.saveModifications returns false.
          posStockModel.previousRecordSet();
          navigateBack.setCursor(Cursor.getDefaultCursor());
          // The page reload fired a structure change that rebuilt the columns, so widths and
          // renderers are set again before the first row is selected.
          setColumnSizes();
          setColumnCells();
          posStockTable.addRowSelectionInterval(0, 0);
          posStockTable.requestFocus();
          // Back is enabled only when the page no longer starts at record 1, and Forward only
          // while the model has not reached the end of the results.
          if (posStockModel.getFirstRecordSetRow() == 1) navigateBack.setEnabled(false);
          else navigateBack.setEnabled(true);
          if (posStockModel.getEndOfRecords()) navigateForward.setEnabled(false);
          else navigateForward.setEnabled(true);
        }
        catch (Exception e) {
          JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    navigateForward.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          // nextRecordSet does nothing once endOfRecords is set, so a click after the last page
          // leaves the table as it is.
          posStockModel.nextRecordSet();
          navigateForward.setCursor(Cursor.getDefaultCursor());
          setColumnSizes();
          setColumnCells();
          posStockTable.addRowSelectionInterval(0, 0);
          posStockTable.requestFocus();
          if (posStockModel.getFirstRecordSetRow() == 1) navigateBack.setEnabled(false);
          else navigateBack.setEnabled(true);
          if (posStockModel.getEndOfRecords()) navigateForward.setEnabled(false);
          else navigateForward.setEnabled(true);
        }
        catch (Exception e) {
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
    // Two equal grid cells put the record count label on the left and the arrow buttons on the
    // right.
    navPanel.setLayout(new GridLayout(0, 2, 0, 0));
    navPanel.add(navLabelPanel);
    navPanel.add(navButtonPanel);
    return navPanel;
  }

  /**
   * Widths are by view index 0 to 3 and must be set again after every structure change, because
   * JTable then recreates its columns with default sizes.
   */
  private void setColumnSizes() {
    TableColumn column = null;
    column = posStockTable.getColumnModel().getColumn(0);
    column.setPreferredWidth(250);

    column = posStockTable.getColumnModel().getColumn(1);
    column.setPreferredWidth(250);

    column = posStockTable.getColumnModel().getColumn(2);
    column.setPreferredWidth(100);

    column = posStockTable.getColumnModel().getColumn(3);
    column.setPreferredWidth(100);
  }

  /**
   * Runs after every reload and builds new renderers, a new warehouse combo box and new editors
   * each time, so the editors are always attached to the freshly created columns.
   */
  private void setColumnCells() {
    TableCellRenderer headerRenderer = posStockTable.getTableHeader().getDefaultRenderer();
    // The header tooltip and centring are only applied when the look and feel supplies a
    // DefaultTableCellRenderer.
    if (headerRenderer instanceof DefaultTableCellRenderer) {
      ( (DefaultTableCellRenderer) headerRenderer).setToolTipText("POS Stock");
      ( (DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
    }

    MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("POS product");
    renderer.setHorizontalAlignment(JTextField.LEFT);
    posStockTable.getColumnModel().getColumn(0).setCellRenderer(renderer);

    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Warehouse");
    renderer.setHorizontalAlignment(JTextField.LEFT);
    posStockTable.getColumnModel().getColumn(1).setCellRenderer(renderer);

    // Both the auto-complete list and the combo box are built from the current warehouseNames, so
    // getWarehouses must have run before this for the list to hold any warehouses.
    TextFieldList<String> warehouseList = new TextFieldList<String>(warehouseNames);
    JComboBox warehouseComboBox = new JComboBox<String>(warehouseNames);
    // The custom editor makes the combo box's typed text come from the auto-complete field, so a
    // cell can hold a name that is not in the list; save checks for that.
    AutoCompleteComboBoxEditor warehouseAutoCompleteEditor = new AutoCompleteComboBoxEditor(warehouseList, warehouseComboBox);
    warehouseAutoCompleteEditor.setFont(warehouseAutoCompleteEditor.getFont().deriveFont(11f));
    warehouseComboBox.setEditor(warehouseAutoCompleteEditor);
    warehouseComboBox.setEditable(true);
    warehouseComboBox.setFont(warehouseComboBox.getFont().deriveFont(11f));
    ComboBoxCellEditor warehouseCellEditor = new ComboBoxCellEditor(warehouseComboBox);
    warehouseAutoCompleteEditor.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent ke) {
        lastKeyEvent = ke;
        // VK_TAB equals the tab character, so comparing the key char works. Consuming it keeps
        // JTable from also moving the selection. Tab and Shift+Tab both go from column 1 to 2,
        // in the same cycle as the other editors.
        if (ke != null && ke.getKeyChar() == KeyEvent.VK_TAB) {
          ke.consume();
          if (lastKeyEvent.isShiftDown()) editCell(posStockTable.getSelectedRow(), 2);
          else editCell(posStockTable.getSelectedRow(), 2);
          lastKeyEvent = null;
        }
      }
    });
    posStockTable.getColumnModel().getColumn(1).setCellEditor(warehouseCellEditor);

    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Quantity in stock");
    renderer.setHorizontalAlignment(JTextField.RIGHT);
    posStockTable.getColumnModel().getColumn(2).setCellRenderer(renderer);
    // The quantity in stock cell is edited in a NumberField, and setValueAt reformats the entered
    // text through LightNumberField before storing it.
    NumberField qtyInStock = new NumberField();
    CellEditor editor = new CellEditor(qtyInStock);
    // Params.editTableCellClickCount sets how many clicks start editing in the two quantity
    // columns.
    editor.setClickCountToStart(Params.editTableCellClickCount);
    editor.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent ke) {
        lastKeyEvent = ke;
        // Tab order 2 → 1, Shift+Tab 2 → 1.
        if (ke != null && ke.getKeyChar() == KeyEvent.VK_TAB) {
          ke.consume();
          if (lastKeyEvent.isShiftDown()) editCell(posStockTable.getSelectedRow(), 1);
          else editCell(posStockTable.getSelectedRow(), 1);
          lastKeyEvent = null;
        }
      }
    });
    posStockTable.getColumnModel().getColumn(2).setCellEditor(editor);

    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Quantity with customers");
    renderer.setHorizontalAlignment(JTextField.RIGHT);
    posStockTable.getColumnModel().getColumn(3).setCellRenderer(renderer);
    NumberField qtyWithCustomers = new NumberField();
    // Column 3 gets an editor too, but isCellEditable returns false for it, so the table does not
    // start editing it through the normal path.
    editor = new CellEditor(qtyWithCustomers);
    editor.setClickCountToStart(Params.editTableCellClickCount);
    editor.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent ke) {
        lastKeyEvent = ke;
        if (ke != null && ke.getKeyChar() == KeyEvent.VK_TAB) {
          ke.consume();
          // From column 3, Shift+Tab moves to column 2 and Tab moves to column 1.
          if (lastKeyEvent.isShiftDown()) editCell(posStockTable.getSelectedRow(), 2);
          else editCell(posStockTable.getSelectedRow(), 1);
          lastKeyEvent = null;
        }
      }
    });
    posStockTable.getColumnModel().getColumn(3).setCellEditor(editor);

  }

  /**
   * Moves the viewport so the top-left corner of the row's first cell sits at the top of the
   * visible area, instead of scrolling only as far as needed.
   */
  private void scrollRowToVisible(int row) {
    JViewport viewport = posStockTableScrollPane.getViewport();
    Rectangle rect = posStockTable.getCellRect(row, 0, true);
    viewport.setViewPosition(rect.getLocation());
    // The whole frame is repainted after the viewport jump.
    Params.frame.repaint();
  }

  private void editCell(final int row, final int column) {
    // Deferred with invokeLater so the edit starts after the current key event, including the
    // consumed tab, has been fully handled.
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        posStockTable.editCellAt(row, column);
        posStockTable.requestFocus();
        ( (DefaultCellEditor) posStockTable.getCellEditor(row, column)).getComponent().requestFocus();
      }
    });
  }

  /**
   * Looks a name up by its position in the parallel vectors; an unknown ID gives null, and ID 0
   * gives the blank entry.
   */
  private String getWarehouseName(int warehouseID) {
    String warehouseName = null;
    int index = warehouseIDs.indexOf(warehouseID);
    if (index >= 0) warehouseName = warehouseNames.elementAt(index);
    return warehouseName;
  }

  /**
   * The name's index in warehouseNames picks the matching ID; callers first check that the name is
   * in the list.
   */
  private int getWarehouseID(String warehouseName) {
    Integer warehouseID = null;
    int index = warehouseNames.indexOf(warehouseName);
    if (index >= 0) warehouseID = warehouseIDs.elementAt(index);
    return warehouseID;
  }

  private void getWarehouses() throws Exception {
    // Both vectors are emptied and refilled together, which keeps the index pairing between IDs
    // and names.
    warehouseIDs.removeAllElements();
    warehouseNames.removeAllElements();

    // The blank entry with ID 0 comes first, so the combo box offers an empty choice before the
    // names, which are sorted by Name.
    warehouseIDs.addElement(new Integer(0));
    warehouseNames.addElement("");

    String query = " select ID,\t Name" +
        " from\t tblWarehouse" +
        " order by Name";

    try {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
      while (resultSet.next()) {
        int warehouseID = resultSet.getInt(1);
        String warehouseName = resultSet.getString(2);
        // Names are trimmed so that the text chosen or typed in the editor matches the stored
        // entries in the indexOf lookups used by save.
        if (warehouseName != null) warehouseName = warehouseName.trim();

        warehouseIDs.addElement(new Integer(warehouseID));
        warehouseNames.addElement(warehouseName);
      }
      resultSet.close();
    }
    catch (SQLException ex) {
      // SQL errors are rethrown as a plain Exception whose message carries the SQL state and the
      // vendor error code, the same form used throughout this file.
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }
  }

  /**
   * Loads the warehouse list first and then runs the default search; a failure loading warehouses
   * is reported but does not stop the search.
   */
  public void init() {
    try {
      getWarehouses();
    }
    catch (Exception ex) {
      JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    try {
      // A POSStockSearch is built only to supply its default where clause, which becomes the
      // filter for the first load.
      POSStockSearch defaultSearch = new POSStockSearch(this, Params.frame);
      defaultSearch.init();
      whereClause = defaultSearch.getWhereClause();
      posStockSearch();
    }
    catch (Exception e) {
    }
  }

  public void clearFilter() {
  }

  /**
   * Drops the filter and all rows, reapplies the column setup after the structure change, and
   * hides the navigation controls until the next search.
   */
  public void clear() {
    whereClause = null;
    posStockModel.clear();
    setColumnSizes();
    setColumnCells();
    navigateBack.setVisible(false);
    navigateForward.setVisible(false);
    navigateLabel.setVisible(false);
  }

  public void find() {
    if (posStockSearchDetails == null) posStockSearchDetails = new POSStockSearchDetails(this);
    posStockSearchDetails.show();
  }

  /**
   * Stores the filter from the search dialog and reloads from the first page with it.
   */
  public void posStockSearch(String whereClause) {
    this.whereClause = whereClause;
    posStockSearch();
  }

  public void posStockSearch() {
    // The wait cursor is set on the frame, this panel and the table header, and reset on all three
    // at the end, even when the query fails.
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    posStockTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    try {
      // An error is shown but does not stop the rest of the method, which then lays out whatever
      // rows the model holds.
      posStockModel.executeQuery();
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    setColumnSizes();
    setColumnCells();
    // An empty result hides the paging controls and reports "No matching entries found" in the
    // navigation status bar.
    if (posStockModel.getRowCount() < 1) {
      posStockModel.clear();
      posStockModel.clear();
      setColumnSizes();
      setColumnCells();
      navigateBack.setVisible(false);
      navigateForward.setVisible(false);
      navigateLabel.setVisible(false);
      Params.navigation.setStatus("No matching entries found");
    }
    else {
      // Selecting row 0 and focusing the table lets the user start editing or paging from the
      // keyboard straight away.
      posStockTable.addRowSelectionInterval(0, 0);
      posStockTable.requestFocus();
      navigateBack.setVisible(true);
      navigateForward.setVisible(true);
      navigateLabel.setVisible(true);
      // Back is enabled only past the first page.
      navigateBack.setEnabled(posStockModel.getFirstRecordSetRow() != 1);
      // Forward stays enabled until loadRecordSet has seen that no row follows the current page.
      navigateForward.setEnabled(!posStockModel.getEndOfRecords());
    }
    Params.frame.setCursor(Cursor.getDefaultCursor());
    setCursor(Cursor.getDefaultCursor());
    posStockTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
  }

  public void add() {
    // A cell still being edited is committed first, so its value is in the model before the
    // product chooser opens.
    if (posStockTable.isEditing() && posStockTable.getCellEditor() instanceof DefaultCellEditor)
      ( (DefaultCellEditor) posStockTable.getCellEditor()).stopCellEditing();
    // Any chooser left open is closed, so only one ChoosePOSProduct exists at a time.
    if (choosePOSProduct != null) choosePOSProduct.close();
    choosePOSProduct = new ChoosePOSProduct(this, Params.frame);
  }

  /**
   * For each product ID in order, reads its code and description, inserts a blank row, and fills
   * in the product key and description; the warehouse and quantity are left for the user to fill
   * in.
   */
  public void showProduct(Vector<Long> productIDs) throws Exception {
    for (int i = 0; i < productIDs.size(); i++) {
      long productID = ( productIDs.elementAt(i)).longValue();
      String productCode = null;
      String productDescription = null;

      String query = " select ProductCode," +
          "        Description" +
          " from   tblPOSProduct" +
          " where  ID = " + productID;

      try {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        // An ID with no matching product leaves the description null, and the row is still added.
        if (resultSet.next()) {
          productCode = resultSet.getString(1);
          productDescription = resultSet.getString(2);
          if (productCode != null) productCode = productCode.trim();
          if (productDescription != null) productDescription = productDescription.trim();
        }
        resultSet.close();
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }

      // The new row goes just below the lowest selected row, or at the top when nothing is
      // selected; with row 4 selected, the row is inserted at index 5.
      int rowId = 0;
      if (posStockTable.getSelectedRowCount() > 0) {
        rowId = posStockTable.getSelectedRow();
        rowId++;
      }
      posStockModel.addRow(rowId);
      // The product ID goes into key column 1; key column 0 stays null until save assigns a
      // tblPOSStock ID, which is what marks the row as new.
      posStockModel.setKeyValueAt(new Long(productID), rowId, 1);
      posStockModel.setValueAt(productDescription, rowId, 0);
      setColumnSizes();
      setColumnCells();
      // The new row is added to the selection and scrolled to the top of the view.
      posStockTable.addRowSelectionInterval(rowId, rowId);
      scrollRowToVisible(rowId);
    }
  }

  /**
   * Commits any open cell edit so its value is saved, writes all tracked rows through the model,
   * then reapplies the column setup.
   */
  public void save() throws Exception {
    if (posStockTable.isEditing() &&
        posStockTable.getCellEditor() instanceof DefaultCellEditor) {
      ( (DefaultCellEditor) posStockTable.getCellEditor()).stopCellEditing();
    }
    try {
      posStockModel.save();
    }
    catch (Exception e) {
      throw e;
    }
    setColumnSizes();
    setColumnCells();
  }

  /**
   * Deletes every selected row, committing an open edit first; with nothing selected it throws "No
   * Row Selected".
   */
  public void delete() throws Exception {
    if (posStockTable.isEditing() &&
        posStockTable.getCellEditor() instanceof DefaultCellEditor) {
      ( (DefaultCellEditor) posStockTable.getCellEditor()).stopCellEditing();
    }
    int rowId = 0;
    if (posStockTable.getSelectedRowCount() > 0) {
      rowId = posStockTable.getSelectedRow();
      // The selected indices are captured before any deletion, because each deletion shifts the
      // rows below it and changes the selection.
      int[] selectRows = posStockTable.getSelectedRows();
      // Rows are removed from the highest index down, so the indices still to be processed stay
      // valid; with rows 2 and 5 selected, 5 goes first and then 2.
      for (int i = posStockTable.getSelectedRowCount() - 1;
           i >= 0; i--) {
        rowId = selectRows[i];
        try {
          posStockModel.deleteRow(rowId);
        }
        catch (Exception e) {
          // A failure, such as stock already allocated to customers, stops the loop, and rows
          // already deleted stay deleted.
          throw e;
        }
        if (posStockModel.getRowCount() > 0) {
          posStockTable.clearSelection();
          // After each deletion the row above is selected, or row 0 when the top row was removed.
          if (rowId == 0) posStockTable.addRowSelectionInterval(0, 0);
          else posStockTable.addRowSelectionInterval(rowId - 1, rowId - 1);
        }
      }
    }
    else throw new Exception("No Row Selected");

  }

  public boolean modified() {
    return posStockModel.modified();
  }

  /**
   * Keeps one page of stock rows in rows, with keys running parallel to it: key 0 is the
   * tblPOSStock ID, or null for a row not yet saved, and key 1 is the product ID. modifiedRows
   * holds the row indices that save must write.
   */
  class POSStockModel
      extends AbstractTableModel {

    /**
     * The full select, including the filter and order by, is kept so that paging can re-run it and
     * skip rows.
     */
    String query;
    String countQuery;
    ResultSet resultSet;

    String columnNames[] = {
        "POS Product", "Warehouse", "Qty In Stock", "With Customers"
    };

    /**
     * Each row holds the description, the warehouse name and the two quantities as formatted text,
     * in table column order.
     */
    Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
    Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
    Vector<Integer> modifiedRows = new Vector<Integer>();

    /**
     * Page bookkeeping: firstRecordSetRow and lastRecordSetRow are the 1-based record numbers
     * shown, numCurrentSetRows is the number of rows on this page, and numRecordSetRows is the
     * page size.
     */
    boolean endOfRecords = false;
    int firstRecordSetRow = 1;
    int lastRecordSetRow = 0;
    int numRecords = 0;
    int numCurrentSetRows = 0;
    int numRecordSetRows = Params.tableRecordSetSize;

    public POSStockModel() {
      super();
    }

    /**
     * Rebuilds both queries from the filter and sort, refreshes the total count, and loads the
     * first page; if nothing was loaded, the previous query and page state are put back.
     */
    public void executeQuery() throws Exception {
      String oldQuery = query;
      int oldNumRecords = numRecords;
      query = " select tblPOSStock.ID," +
          "        tblPOSProduct.ID," +
          "        tblPOSProduct.Description," +
          "        tblWarehouse.Name," +
          "        tblPOSStock.QtyInStock" +
          " from   (tblPOSStock left" +
          " join tblPOSProduct on" +
          "     tblPOSProduct.ID = tblPOSStock.POSProductID) left" +
          " join tblWarehouse on" +
          "     tblWarehouse.ID = tblPOSStock.WarehouseID";
      countQuery = " select count(*)" +
          " from   (tblPOSStock left" +
          " join tblPOSProduct on" +
          "     tblPOSProduct.ID = tblPOSStock.POSProductID) left" +
          " join tblWarehouse on" +
          "     tblWarehouse.ID = tblPOSStock.WarehouseID";
      // whereClause is appended as it stands, so it has to begin with its own where keyword and
      // leading space.
      if (whereClause != null) {
        query += whereClause;
        countQuery += whereClause;
      }
      // At most one order by is added: sort column 3 adds none, so rows come back in the order the
      // database returns them.
      if (sortColumn == 0) query += " order by tblPOSProduct.Description " + sortDirection;
      if (sortColumn == 1) query += " order by tblWarehouse.Name " + sortDirection;
      if (sortColumn == 2) query += " order by tblPOSStock.QtyInStock " + sortDirection;
      try {
        getNumRecords();
      }
      catch (Exception ex) {
        // A failed count is shown, and loading still goes ahead with the previous numRecords.
        JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
      Vector<Vector<Object>> oldRows = rows;
      int oldFirstRecordSetRow = firstRecordSetRow;
      int oldLastRecordSetRow = lastRecordSetRow;
      boolean oldEndOfRecords = endOfRecords;
      // The page state is reset to before the first record, so that nextRecordSet skips nothing
      // and reads from the start.
      firstRecordSetRow = 1;
      lastRecordSetRow = 0;
      endOfRecords = false;
      try {
        nextRecordSet();
      }
      catch (Exception e) {
        throw e;
      }
      // rows keeps its old reference only when nextRecordSet returned before replacing it, for
      // example when saveModifications declined; the old query and page state are then restored so
      // the table and paging stay consistent.
      if (rows == oldRows) {
        query = oldQuery;
        numRecords = oldNumRecords;
        firstRecordSetRow = oldFirstRecordSetRow;
        lastRecordSetRow = oldLastRecordSetRow;
        endOfRecords = oldEndOfRecords;
      }
    }

    /**
     * Stores the first column of the count query in numRecords, which the navigation label shows
     * as the total; an empty result leaves numRecords as it was.
     */
    public void getNumRecords() throws Exception {
      try {
        resultSet = DatabaseManager.executeQuery("db_statement", countQuery);
        if (resultSet.next()) {
          numRecords = resultSet.getInt(1);
        }
        resultSet.close();
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
    }

    /**
     * Loads the page that follows the current one by re-running the full query and stepping over
     * the records already passed; it returns without change at the end, or when pending changes
     * are not saved.
     */
    public void nextRecordSet() throws Exception {
      if (endOfRecords) return;
      // saveModifications is called before the row vectors are replaced, so unsaved edits can be
      // saved first or the move can be abandoned.
      if (!Params.navigation.saveModifications()) return;

      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      modifiedRows = new Vector<Integer>();

      try {
        resultSet = DatabaseManager.executeQuery("db_statement", query);
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }

      // skip the rows already shown in earlier record sets
      if (lastRecordSetRow > 0) {
        // The loop steps over records 1 to lastRecordSetRow and leaves firstRecordSetRow one past
        // them; with a page size of 50 and lastRecordSetRow 50, it skips 50 rows and the new page
        // starts at 51.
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

    /**
     * Loads the page before the current one by re-running the query and skipping to the start of
     * that page; on the first page it does nothing.
     */
    public void previousRecordSet() throws Exception {
      if (firstRecordSetRow == 1) return;
      if (!Params.navigation.saveModifications()) return;

      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      modifiedRows = new Vector<Integer>();

      try {
        resultSet = DatabaseManager.executeQuery("db_statement", query);
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }

      if (firstRecordSetRow > 1) {
        endOfRecords = false;
        firstRecordSetRow = 1;
        // The skip target drops the current page and one full page from the end; for example first
        // 101, last 120, 20 rows shown and a page size of 50 give 120 - 70 = 50 skipped rows, and
        // the page starts at 51.
        while (firstRecordSetRow <= lastRecordSetRow - (numCurrentSetRows + numRecordSetRows)) {
          resultSet.next();
          firstRecordSetRow++;
        }
        // lastRecordSetRow moves back by the same amount and is clamped at 0; loadRecordSet then
        // advances it by each row read, giving 100 in the example.
        lastRecordSetRow -= (numCurrentSetRows + numRecordSetRows);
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

    /**
     * Reads up to one page of rows from the open resultSet, adds each row's customer quantity, and
     * sets endOfRecords when no further row exists; lastRecordSetRow advances by one for every row
     * read.
     */
    private void loadRecordSet() throws Exception {
      // One pair of formatting fields is reused for every row; getText gives the display form
      // stored in the row.
      LightNumberField qtyInStock = new LightNumberField();
      LightNumberField qtyWithCustomers = new LightNumberField();
      numCurrentSetRows = 0;
      for (int row = 0; row < numRecordSetRows; row++) {
        // endOfRecords is set when next() runs out within this page, or in the one read after a
        // full page. The Forward button and nextRecordSet both key off it.
        if (!resultSet.next()) {
          endOfRecords = true;
          break;
        }
        long posStockID = resultSet.getLong(1);
        long posProductID = resultSet.getLong(2);
        String posProductDescription = resultSet.getString(3);
        String warehouseName = resultSet.getString(4);
        qtyInStock.setNumber(resultSet.getInt(5));
        if (posProductDescription != null) posProductDescription = posProductDescription.trim();
        if (warehouseName != null) warehouseName = warehouseName.trim();

        // For each stock row, a second query totals QtySent over customer records with no
        // ReturnedDate; a SUM over no rows is SQL NULL, which getInt reads as 0.
        String query = " select SUM(QtySent)" +
            " from   tblCustomerPOS" +
            " where  POSStockID  = " + posStockID +
            " and    ReturnedDate is null";
        // The second query runs under "db_statement2", apart from the "db_statement" result set
        // that is still being read.
        ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query);
        if (resultSet2.next()) {
          qtyWithCustomers.setNumber(resultSet2.getInt(1));
        }
        resultSet2.close();
        Vector<Object> newRow = new Vector<Object>();
        newRow.addElement(posProductDescription);
        newRow.addElement(warehouseName);
        newRow.addElement(qtyInStock.getText());
        newRow.addElement(qtyWithCustomers.getText());
        rows.addElement(newRow);

        Vector<Object> newKey = new Vector<Object>();
        newKey.addElement(new Long(posStockID));
        newKey.addElement(new Long(posProductID));
        keys.addElement(newKey);

        numCurrentSetRows++;
        lastRecordSetRow++;
      }
      // After a full page, one more row is read to find out if another page exists; that row is
      // discarded, and the next page re-runs the query anyway.
      if (!endOfRecords && !resultSet.next()) endOfRecords = true;
      try {
        // A null event makes JTable treat the change as a structure change and rebuild its
        // columns, which is why callers reapply the column setup.
        fireTableChanged(null);
      }
      catch (Exception ex) {
      }
      // The bracketed figure is the total from the count query, for example "Records 51 to 100 [of
      // 230]".
      navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() +
                            " [of " + getNumRecordSetRows() + "]");
    }

    /**
     * Drops all rows, keys and pending changes without touching the page counters, which the next
     * executeQuery resets.
     */
    public void clear() {
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      modifiedRows = new Vector<Integer>();
      try {
        fireTableChanged(null);
      }
      catch (Exception e) {
      }
    }

    /**
     * Inserts a blank row at rowId and keeps modifiedRows pointing at the same data: each tracked
     * index at or after rowId moves down by one; for example [2, 5] with an insert at 3 becomes
     * [2, 6], and 3 is then added.
     */
    public void addRow(int rowId) {
      for (int i = 0; i < modifiedRows.size(); i++) {
        int row = ( modifiedRows.elementAt(i)).intValue();
        if (row >= rowId) modifiedRows.setElementAt(new Integer(row + 1), i);
      }
      Vector<Object> newRow = new Vector<Object>();
      newRow.addElement(null);
      newRow.addElement(null);
      newRow.addElement(null);
      newRow.addElement(null);
      rows.insertElementAt(newRow, rowId);

      Vector<Object> newKey = new Vector<Object>();
      newKey.addElement(null);
      newKey.addElement(null);
      keys.insertElementAt(newKey, rowId);

      // The new row is always tracked, so save validates it and inserts it even if the user never
      // edits it.
      if (modifiedRows.indexOf(new Integer(rowId)) < 0) modifiedRows.addElement(new Integer(rowId));
      try {
        fireTableChanged(null);
      }
      catch (Exception e) {
      }
    }

    /**
     * Removes a row; a row already in the database is first checked for customer allocations and
     * then deleted there, while an unsaved row is only dropped locally.
     */
    public void deleteRow(int rowId) throws Exception {

      try {
        if (checkDBRow(rowId)) {
          long ID = ( (Long) getKeyValueAt(rowId, 0)).longValue();
          String posProductDescription = (String) getValueAt(rowId, 0);
          String warehouseName = (String) getValueAt(rowId, 1);

          boolean assigned = false;
          String query = " select 0" +
              " from   tblCustomerPOS" +
              " where  POSStockID = " + ID;
          try {
            ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query);
            // Any tblCustomerPOS record for this stock ID, returned or not, blocks the delete.
            if (resultSet2.next()) assigned = true;
            resultSet2.close();
          }
          catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
          }
          if (assigned) {
            throw new Exception("Product '" + posProductDescription + "' in warehouse '" +
                                warehouseName + "' has been allocated to customer(s)");
          }

          String delete = " delete from tblPOSStock" +
              " where  ID = " + ID;
          try {
            DatabaseManager.executeUpdate("db_statement", delete);
          }
          catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
          }
          // Only a database delete changes the page and total counters, because a row never saved
          // was never counted.
          lastRecordSetRow--;
          numCurrentSetRows--;
          numRecords--;
        }
      }
      catch (Exception e) {
        throw e;
      }
      // The deleted index is untracked and later indices move up by one; for example [1, 3, 6]
      // with row 3 removed becomes [1, 5].
      if (modifiedRows.indexOf(new Integer(rowId)) >= 0) modifiedRows.remove(new Integer(rowId));
      for (int i = 0; i < modifiedRows.size(); i++) {
        int row = ( modifiedRows.elementAt(i)).intValue();
        if (row > rowId) modifiedRows.setElementAt(new Integer(row - 1), i);
      }
      rows.removeElementAt(rowId);
      keys.removeElementAt(rowId);
      // Unlike the other changes, this fires a row-level event, so JTable keeps its columns and
      // the custom setup.
      fireTableRowsDeleted(rowId, rowId);
    }

    /**
     * Writes every tracked row in the order the rows were tracked, checking the product and
     * warehouse first; the first failure stops the loop, and rows written before it stay written.
     */
    public void save() throws Exception {
      String saveStatement = "";

      LightNumberField qtyInStock = new LightNumberField();

      for (int row = 0; row < modifiedRows.size(); row++) {
        int rowId = ( modifiedRows.elementAt(row)).intValue();
        if ( (String) getValueAt(rowId, 0) == null ||
            ( (String) getValueAt(rowId, 0)).equals("")) throw new Exception("Please select a POS product");
        if ( (String) getValueAt(rowId, 1) == null ||
            ( (String) getValueAt(rowId, 1)).equals("")) throw new Exception("Please select a warehouse");
        long posProductID = ( (Long) getKeyValueAt(rowId, 1)).longValue();
        String warehouseName = (String) getValueAt(rowId, 1);
        try {
          // A quantity that cannot be parsed is saved as 0 instead of stopping the save.
          qtyInStock.setNumber( (String) getValueAt(rowId, 2));
        }
        catch (Exception e) {
          qtyInStock.setNumber(0);
        }

        int warehouseID = 0;
        // warehouseName is known to be non-empty here. A typed name that is not in warehouseNames
        // is rejected before getWarehouseID looks it up.
        if (warehouseNames.indexOf(warehouseName) < 0) throw new Exception("Please select a warehouse from the list");
        if (warehouseName != null) warehouseID = getWarehouseID(warehouseName);
        long ID = 0;
        try {
          // A row whose stored ID still exists in tblPOSStock is updated; a row with no ID, or
          // whose ID is no longer found, is inserted.
          if (checkDBRow(rowId)) {
            ID = ( (Long) getKeyValueAt(rowId, 0)).longValue();
            saveStatement = " update tblPOSStock set" +
                 "    POSProductID = " + posProductID + "," +
                 "        WarehouseID = " + warehouseID + ",\t" +
                 " QtyInStock = " + qtyInStock.getNumber() +
                 " where\t ID = " + ID;
            try {
              DatabaseManager.executeUpdate("db_statement", saveStatement);
            }
            catch (SQLException ex) {
              throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
          }
          else {
            try {
              // The new ID is put in key column 0 before the insert runs, so after a later failure
              // a second save finds the row with checkDBRow and updates it instead of inserting it
              // again.
              ID = IDGenerator.getID("tblPOSStock", "ID");
              setKeyValueAt(new Long(ID), rowId, 0);
            }
            catch (Exception e) {
              throw e;
            }

            saveStatement = " insert into tblPOSStock " +
                "  (ID," +
                "    POSProductID," +
                "    WarehouseID," +
                "    QtyInStock)" +
                " values (" +
                ID + "," +
                posProductID + "," +
                warehouseID + "," +
                qtyInStock.getNumber() + ")";
            try {
              DatabaseManager.executeUpdate("db_statement", saveStatement);
            }
            catch (SQLException ex) {
              throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
          }
        }
        catch (Exception e) {
          throw e;
        }
      }
      // Tracking is cleared only after every row is written; if save throws, all indices stay
      // tracked and are written again on the next save.
      modifiedRows = new Vector<Integer>();
    }

    /**
     * Returns true only when key column 0 holds an ID and a tblPOSStock record with that ID
     * exists; new rows, whose key is null, return false without a query.
     */
    private boolean checkDBRow(int rowId) throws Exception {
      boolean DBrecord = false;
      if (getKeyValueAt(rowId, 0) != null) {
        long ID = ( (Long) getKeyValueAt(rowId, 0)).longValue();
        try {
          String query = " select 0" +
              " from   tblPOSStock" +
              " where  ID = " + ID;
          resultSet = DatabaseManager.executeQuery("db_statement", query);
          if (resultSet.next()) DBrecord = true;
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

    /**
     * Returns the total count from the count query, not the page size.
     */
    public int getNumRecordSetRows() {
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
      if (columnNames[column] != null) return columnNames[column];
      else return "";
    }

    /**
     * Every column is reported as String, because quantities are stored as formatted text.
     */
    public Class getColumnClass(int column) {
      if (column == 0) return String.class;
      else if (column == 1) return String.class;
      else if (column == 2) return String.class;
      else if (column == 3) return String.class;
      else return Object.class;
    }

    public boolean isCellEditable(int row, int column) {
      // Product and customer quantity are read-only: the product is set only through showProduct,
      // and the customer quantity is computed in loadRecordSet.
      if (column == 0 || column == 3) return false;
      return true;
    }

    public Object getValueAt(int aRow, int aColumn) {
      Vector<Object> row = rows.elementAt(aRow);
      return row.elementAt(aColumn);
    }

    public Object getKeyValueAt(int aRow, int aColumn) {
      Vector<Object> key = keys.elementAt(aRow);
      return key.elementAt(aColumn);
    }

    public void setValueAt(Object value, int row, int column) {
      // The row is tracked before the value is checked, so a rejected quantity still leaves the
      // row marked as modified.
      if (modifiedRows.indexOf(new Integer(row)) < 0) modifiedRows.addElement(new Integer(row));
      // Text entered in column 2 is passed through LightNumberField and stored in its formatted
      // form; if parsing fails, an error is shown and the old value is kept.
      if (column == 2) {
        LightNumberField num = new LightNumberField();
        try {
          num.setNumber( (String) value);
          value = num.getText();
        }
        catch (Exception ex) {
          JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
      Vector<Object> dataRow = rows.elementAt(row);
      dataRow.setElementAt(value, column);
      // A single-cell update event leaves the table's columns and custom setup in place.
      fireTableCellUpdated(row, column);
    }

    /**
     * Changes only the hidden keys, without tracking the row or firing an event; callers that need
     * the row saved track it themselves.
     */
    public void setKeyValueAt(Object value, int row, int column) {
      Vector<Object> keyRow = keys.elementAt(row);
      keyRow.setElementAt(value, column);
    }

    public boolean modified() {
      // Any tracked row counts as a change, including a row that has been added but not edited.
      if (modifiedRows.isEmpty()) return false;
      return true;
    }
  }

  /**
   * A combo box editor that puts the TextFieldList's auto-complete text field in place of the
   * standard editor, so the warehouse cell holds whatever text is in that field.
   */
  class AutoCompleteComboBoxEditor
      implements ComboBoxEditor {

    private TextFieldList list;
    private JComboBox comboBox;

    AutoCompleteComboBoxEditor(TextFieldList autoCompleteList, final JComboBox comboBox) {
      list = autoCompleteList;
      this.comboBox = comboBox;
      list.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
        }
      });
    }

    public Component getEditorComponent() {
      return list.getAutoCompleteField();
    }

    /**
     * Listeners go straight onto the auto-complete field, so the combo box sees its action events
     * and the tab key listeners set up in setColumnCells receive its key presses.
     */
    public void addActionListener(ActionListener l) {
      list.getAutoCompleteField().addActionListener(l);
    }

    public void addKeyListener(KeyListener l) {
      list.getAutoCompleteField().addKeyListener(l);
    }

    /**
     * Removing an action listener has no effect, so a listener added to the field stays attached.
     */
    public void removeActionListener(ActionListener l) {
    }

    public void selectAll() {
    }

    public void setItem(Object item) {
      // The item is cast to String, so only text items can be put in the field.
      list.getAutoCompleteField().setText( (String) item);
    }

    /**
     * Returns the typed text even when it matches no warehouse; save rejects such names with
     * "Please select a warehouse from the list".
     */
    public Object getItem() {
      return list.getAutoCompleteField().getText();
    }

    public Font getFont() {
      return list.getAutoCompleteField().getFont();
    }

    public void setFont(Font f) {
      list.getAutoCompleteField().setFont(f);
    }
  }

}
