/*
 * Shows a non-modal dialog listing stock items that still have bottles and are not frozen, for one
 * warehouse and optionally one or several products, and hands the picked rows back to the caller
 * through reflection. The constructor loads the warehouse list first. It then builds the toolbar,
 * filter, paged results table and navigation bar, and only after that does init run the first
 * search, because find touches all of those widgets. Picking a warehouse, clicking a column header
 * or receiving products through showProduct each re-run find. The inner table model re-queries the
 * database for every page and keeps the paging counters. The chosen stock items go to the parent's
 * public selectProduct or selectProducts method, and popupClosed is called on the parent at most
 * once when the dialog goes away.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightNumberField;
import com.welrira.textfields.TextField;
import com.welrira.utils.CheckBoxRenderer;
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
import java.awt.event.InputEvent;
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
 * Listens for keys on its own buttons, fields, table and cell editors, so Ctrl-F, Ctrl-L, Ctrl-T,
 * Enter and Escape work from whichever of them has focus.
 */
class ChooseStockItem implements KeyListener
{
  /**
   * Receives the reflective callbacks, so it needs public selectProduct and selectProducts methods
   * with the parameter types built below; a public no-argument popupClosed is optional.
   */
  private Object                 parent;
  /**
   * Owner of the dialog, parent of most error messages and the reference for centring the dialog;
   * its cursor also shows the wait state during find.
   */
  private JFrame                 parentFrame;
  /**
   * A non-zero warehouseID preselects that warehouse and locks the combo box; customerID is only
   * handed on to the product chooser.
   */
  private long                   customerID, warehouseID;
  /**
   * Compared with ChooseProduct's sales order and transfer order modes: it decides whether
   * subsidiary warehouses are searched and how the Ok button is enabled.
   */
  private int                    mode;
  /**
   * With backOrder set and both back order IDs non-zero, the dialog opens straight on that product
   * instead of offering a product choice.
   */
  private boolean                backOrder;
  /**
   * Appended as the seventh element of every row passed to selectProducts.
   */
  private int                    backOrderItemID;
  private long                   backOrderProductID;
  private EscapeDialog           dialog;
  private ChooseStockItemModel   chooseStockItemModel = new ChooseStockItemModel();
  private JTable                 chooseStockItemTable = new JTable(chooseStockItemModel);
  private JButton                navigateBack, navigateForward;
  private JLabel                 navigateLabel = new JLabel();
  /**
   * Model column index of the sort; it starts on the product name column and changes only through
   * header clicks.
   */
  private int                    sortColumn = 1;
  /**
   * Only ever asc or desc, and appended as is to the order by clause.
   */
  private String                 sortDirection = "asc";
  /**
   * Its data list is set from warehouseNames in getWarehouses, so its entries line up by index
   * with warehouseIDs.
   */
  private AutoCompleteComboBox   warehouseName = new AutoCompleteComboBox(new Vector<String>());
  /**
   * productIDParam holds a single-product filter, where zero means none; stockItemID and productID
   * carry the row being handed back by selectProduct.
   */
  private long                   productIDParam = 0, stockItemID, productID;
  /**
   * multiProductIDParam is a comma-separated ID list, used only while productIDParam is zero; the
   * other strings carry the filter's product code and the row handed back by selectProduct.
   */
  private String                 multiProductIDParam = "", productCodeParam, productCode, productName, rotationNumber, bestBeforeDate;
  /**
   * Read-only; it shows the name of the single filtered product and is blanked for multi-product
   * filters.
   */
  private TextField              productNameParam = new TextField(35);
  private JButton                getProduct = new JButton("Choose"), okay;
  /**
   * selectedRow follows the lowest selected row; previousSelectedRow keeps the value selectedRow
   * had before the latest selection change, for Enter typed in the table.
   */
  private int                    selectedRow = 0, previousSelectedRow = 0;
  /**
   * Only one product chooser is kept; chooseProduct closes the old one before starting another.
   */
  private ChooseProduct          chooseProduct;
  /**
   * Parallel to warehouseNames. Index 0 is a blank entry with ID 0, so a blank selection maps to
   * warehouse 0.
   */
  private Vector<Long>            warehouseIDs = new Vector<Long>();
  private Vector<String>          warehouseNames = new Vector<String>();
  /**
   * Index last used for a search, so the combo box triggers find only when its selection really
   * changes.
   */
  private int                    currentWarehouseIndex = 0;
  /**
   * Set by the first call to closed, so windowClosing, windowClosed, Escape and close together
   * notify the parent only once.
   */
  private boolean                popupClosedNotified = false;
 
  /**
   * If loading the warehouses fails, the error is shown and the dialog is still built, but the
   * combo box's data list is left unset.
   */
  ChooseStockItem(Object parent, JFrame parentFrame, long customerID, long warehouseID, int mode,
                  boolean backOrder, int backOrderItemID, long backOrderProductID)
  { this.parent = parent;
    this.parentFrame = parentFrame;
    this.customerID = customerID;
    this.warehouseID = warehouseID;
    this.mode = mode;
    this.backOrder = backOrder;
    this.backOrderItemID = backOrderItemID;
    this.backOrderProductID = backOrderProductID;
    // Must run before createDialog, because windowOpened looks names up in the vectors and init's
    // first search reads the combo box.
    try
    { getWarehouses();
    }
    catch (Exception ex)
    { JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    createDialog();
  }

  // Build and show the stock item dialog
  private void createDialog()
  { dialog = new EscapeDialog(parentFrame, "Stock Items", false);
    // windowOpened fires only at setVisible, which is after init has already run the first search.
    dialog.addWindowListener(new WindowAdapter()
    { public void windowOpened(WindowEvent e)
      { // Set the initial warehouse
        // The given warehouse is selected by name and locked; an ID missing from warehouseIDs
        // gives a null name.
        if (warehouseID != 0)
        { warehouseName.setSelectedItem(getWarehouseName(warehouseID));
          warehouseName.setEnabled(false);
          // If this is a back order, then a back order item is passed in
          if (backOrder && backOrderItemID != 0 && backOrderProductID != 0)
          { // Get rid of the choose product button and show the product
            // The back order fixes the product, so no other product can be chosen; showProduct
            // filters the table to that product and searches.
            getProduct.setVisible(false);
            try
            { Vector<Long> productIDs = new Vector<Long>();
              productIDs.addElement(new Long(backOrderProductID));
              showProduct(productIDs);
            }
            catch (Exception ex)
            { JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
          }
          else
          { // Launch the choose product dialog
            // Otherwise the product chooser opens at once, since the warehouse is already fixed.
            productNameParam.requestFocus();
            chooseProduct();
          }
        }
        else
          warehouseName.requestFocus();
      }
      // Closing and closed both route to closed(), and the popupClosedNotified flag keeps the
      // parent from hearing about it twice.
      public void windowClosing(WindowEvent e)
      { closed();
      }
      public void windowClosed(WindowEvent e)
      { closed();
      }
    });
    // Get the tool bar
    JToolBar toolBar = createToolBar();
    // Setup the filter
    JPanel filterPanel = setupFilterPanel();
    // Setup the results
    JScrollPane resultsPane = resultsTable();
    // Setup the navigation
    JPanel navigationPanel = setupNavigationPanel();
    // Initialise the panel
    init();
    // Layout the panel
    Box workBox = Box.createVerticalBox();
    // The three horizontal boxes stack filter, results and navigation, with fixed gaps of 10 and 5
    // pixels between them.
    Box filterBox = Box.createHorizontalBox();
    Box resultsBox = Box.createHorizontalBox();
    Box navigationBox = Box.createHorizontalBox();
    // Fill the boxes
    filterBox.add(filterPanel);
    resultsBox.add(resultsPane);
    navigationBox.add(navigationPanel);
    // Fill the vertical work box with horizontal boxes
    workBox.add(filterBox);
    workBox.add(Box.createVerticalStrut(10));
    workBox.add(resultsBox);
    workBox.add(Box.createVerticalStrut(5));
    workBox.add(navigationBox);
    // Put the work box into a panel so we can get some margins
    JPanel workPanel = new JPanel();
    workPanel.add(workBox);
    // Adds 10-pixel left and right margins; the work box sits in a panel with the default
    // FlowLayout, so it keeps its preferred size.
    workPanel.setBorder(new EmptyBorder(0,10,0,10));
    // Add the objects to the dialog
    dialog.getContentPane().add(toolBar, BorderLayout.NORTH);
    dialog.getContentPane().add(workPanel, BorderLayout.CENTER);
    // pack must come before the sizes are read below, so the centring uses the real dialog size.
    dialog.pack();
    // Find out the frame position and size
    Point point = parentFrame.getLocation();
    int frameHeight = parentFrame.getHeight();
    int frameWidth = parentFrame.getWidth();
    // Find out the dialog size
    int dialogHeight = dialog.getHeight();
    int dialogWidth = dialog.getWidth();
    // Calculate the offset
    int translateX = frameWidth/2 - dialogWidth/2;
    int translateY = frameHeight/2 - dialogHeight/2;
    // Translate from the frame origin
    point.translate(translateX, translateY);
    // Set the location of the dialog
    dialog.setLocation(point);
    // Fires windowOpened, which applies the initial warehouse and product.
    dialog.setVisible(true);
  }

  /**
   * Builds Clear, Find and Clear filter buttons, each also listening for the dialog's shortcut
   * keys.
   */
  private JToolBar createToolBar()
  { JButton clearButton = new JButton(Images.clearIcon);
    clearButton.setPreferredSize(new Dimension(22, 22));
    clearButton.setToolTipText("Clear");
    clearButton.addKeyListener(this);
    clearButton.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      { clear();
      }
    });
    JButton clearFilterButton = new JButton(Images.clearFilterIcon);
    clearFilterButton.setPreferredSize(new Dimension(22, 22));
    clearFilterButton.setToolTipText("Clear filter");
    clearFilterButton.addKeyListener(this);
    clearFilterButton.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      { clearFilter();
      }
    });
    JButton findButton = new JButton(Images.findIcon);
    findButton.setPreferredSize(new Dimension(22, 22));
    findButton.setToolTipText("Find");
    findButton.addKeyListener(this);
    findButton.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      { find();
      }
    });
    // Create the tool bar
    JToolBar toolBar = new JToolBar();
    toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    toolBar.add(clearButton);
    toolBar.add(findButton);
    toolBar.addSeparator(new Dimension(10, 0));
    toolBar.add(clearFilterButton);
    toolBar.setFloatable(false);
    toolBar.setBorder(new BevelBorder(BevelBorder.RAISED));
    return(toolBar);
  }

  private JPanel setupFilterPanel()
  { // Setup the filter - pick stock item button
    // okay is created here, so setupFilterPanel must run before find or clear touch the button.
    okay = new JButton("Ok");
    okay.setMnemonic('O');
    // Ok starts disabled except for a sales or transfer order back order without both back order
    // IDs set, where it stays enabled. In that case an empty table lets Ok pass the filtered
    // product itself. For example, backOrder true with item ID 0 in sales order mode leaves Ok
    // enabled.
    if ((mode != ChooseProduct.mode_SALES_ORDER && mode != ChooseProduct.mode_TRANSFER_ORDER) || !backOrder ||
        (backOrder && backOrderItemID != 0 && backOrderProductID != 0))
      okay.setEnabled(false);
    okay.setToolTipText("Accept the currently selected stock item(s)");
    okay.setPreferredSize(new Dimension(77, 25));
    okay.addKeyListener(this);
    okay.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      { // If there are rows, use the selected ones
        // Selected rows take priority. With no rows at all, a back order in the two order modes
        // falls back to the product filter. dispose then fires windowClosed, which notifies the
        // parent.
        if (chooseStockItemModel.getRowCount() > 0)
          selectProducts();
        else
          // Or special case for back orders, use the product filter
          if ((mode == ChooseProduct.mode_SALES_ORDER || mode == ChooseProduct.mode_TRANSFER_ORDER) && backOrder)
            selectProductBackOrder();
        dialog.dispose();
      }
    });
    // Setup the filter - warehouse name combo box
    warehouseName.setEditable(true);
    warehouseName.setBackground(Color.white);
    warehouseName.setStrict(true);
    warehouseName.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent ae)
      { if (warehouseName.getSelectedIndex() != currentWarehouseIndex)
        { currentWarehouseIndex = warehouseName.getSelectedIndex();
          find();
        }
      }
    });
    // Setup the filter - read only product name text field
    productNameParam.setEditable(false);
    productNameParam.addKeyListener(this);
    getProduct.setMnemonic('C');
    getProduct.setFont(getProduct.getFont().deriveFont(11.0F));
    getProduct.setToolTipText("Choose a product");
    getProduct.setPreferredSize(new Dimension(60, 21));
    getProduct.addKeyListener(this);
    getProduct.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      { if (warehouseName.getSelectedIndex() == 0)
        { warehouseName.requestFocus();
          JOptionPane.showMessageDialog(dialog, "Please select a warehouse", "Error",
                                        JOptionPane.ERROR_MESSAGE);
          return;
        }
        chooseProduct();
      }
    });
    // Layout and fill the panel
    JPanel warehousePanel = new JPanel();
    warehousePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    warehousePanel.add(warehouseName);
    JPanel productPanel = new JPanel();
    productPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    productPanel.add(productNameParam);
    productPanel.add(getProduct);
    JPanel labelPanel = new JPanel();
    // Row gaps for the label and field grids differ under the Mac look and feel: 10 and 0 pixels
    // there, 7 and 3 elsewhere.
    if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
      labelPanel.setLayout(new GridLayout(2, 0, 0, 10));
    else
      labelPanel.setLayout(new GridLayout(2, 0, 0, 7));
    labelPanel.add(new JLabel("Warehouse: "));
    labelPanel.add(new JLabel("Product: "));
    JPanel fieldPanel = new JPanel();
    if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
      fieldPanel.setLayout(new GridLayout(2, 0, 0, 0));
    else
      fieldPanel.setLayout(new GridLayout(2, 0, 0, 3));
    fieldPanel.add(warehousePanel);
    fieldPanel.add(productPanel);
    JPanel filterDetailPanel = new JPanel();
    filterDetailPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    filterDetailPanel.add(labelPanel);
    filterDetailPanel.add(fieldPanel);
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BorderLayout());    
    buttonPanel.add(okay, BorderLayout.NORTH);
    // Join the two panels together
    JPanel filterPanel = new JPanel();
    filterPanel.setLayout(new BorderLayout());
    filterPanel.add(filterDetailPanel, BorderLayout.WEST);
    filterPanel.add(buttonPanel, BorderLayout.EAST);
    return(filterPanel);
  }

  private JScrollPane resultsTable()
  { JScrollPane scrollpane = new JScrollPane(chooseStockItemTable);
    // The width of 1010 is exactly the sum of the preferred column widths set in setColumnSizes.
    chooseStockItemTable.setPreferredScrollableViewportSize(new Dimension(1010,350));
    setColumnSizes();
    setColumnCells();
    // Make the table look a little nicer
    chooseStockItemTable.setShowHorizontalLines(false);
    // Set the row height
    chooseStockItemTable.setRowHeight(chooseStockItemTable.getRowHeight()*2);
    // Listener to sort columns
    JTableHeader th = chooseStockItemTable.getTableHeader();
    th.addMouseListener(new MouseAdapter()
    { public void mouseClicked(MouseEvent e)
      { TableColumnModel columnModel = chooseStockItemTable.getColumnModel();
        // The click position is turned into a model column, so the sort follows the data even
        // after columns are dragged. Clicking the current sort column flips asc and desc, any
        // other column starts at asc, and find then rebuilds the query.
        int viewColumn = columnModel.getColumnIndexAtX(e.getX());
        int column = chooseStockItemTable.convertColumnIndexToModel(viewColumn);
        if(e.getClickCount() == 1 && column != -1)
        { if (column == sortColumn)
          { if (sortDirection.equals("asc"))
              sortDirection = "desc";
            else
              sortDirection = "asc";
          }
          else
            sortDirection = "asc";
          sortColumn = column;
          find();
        }
      }
    });
    chooseStockItemTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
    { public void valueChanged(ListSelectionEvent e)
      { if (selectedRow < 0)
          previousSelectedRow = 0;
        else
          previousSelectedRow = selectedRow;
        int row = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
        if (row >= 0)
          selectedRow = row;
      }
    });
    chooseStockItemTable.addMouseListener(new MouseAdapter()
    { public void mouseClicked(MouseEvent e)
      { if (e.getClickCount() == 2)
        { stockItemID = (Long) chooseStockItemModel.getKeyValueAt(selectedRow, 0);
          productID = (Long) chooseStockItemModel.getKeyValueAt(selectedRow, 1);
          productCode = (String) chooseStockItemModel.getValueAt(selectedRow,0);
          productName = (String) chooseStockItemModel.getValueAt(selectedRow,1);
          rotationNumber = (String) chooseStockItemModel.getValueAt(selectedRow,5);
          bestBeforeDate = (String) chooseStockItemModel.getValueAt(selectedRow,3);
          // selectProduct runs before dispose, so the parent gets the row before popupClosed.
          selectProduct();
          dialog.dispose();
        }
      }
    });
    chooseStockItemTable.addKeyListener(this);
    return(scrollpane);
  }

  private JPanel setupNavigationPanel()
  { // Setup the navigation
    navigateBack = new JButton(Images.backIcon);
    navigateForward = new JButton(Images.forwardIcon);
    navigateBack.setToolTipText("Previous group of records");
    navigateForward.setToolTipText("Next group of records");
    navigateBack.setPreferredSize(new Dimension(22, 22));
    navigateForward.setPreferredSize(new Dimension(22, 22));
    // Both buttons start disabled, and find sets them once the first page loads.
    navigateBack.setEnabled(false);
    navigateForward.setEnabled(false);
    navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
    navigateLabel.setForeground(Color.black);
    navigateBack.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent ae)
      { try
        { navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          // previousRecordSet re-runs the whole query, so the wait cursor covers a full database
          // round trip.
          chooseStockItemModel.previousRecordSet();
          navigateBack.setCursor(Cursor.getDefaultCursor());
          // The model's whole-table change rebuilds the columns and clears the selection, so
          // widths, renderers and the first-row selection are put back.
          setColumnSizes();
          setColumnCells();
          chooseStockItemTable.addRowSelectionInterval(0, 0);
          chooseStockItemTable.requestFocus();
          // Back works only when the page does not start at result row 1, and forward only until
          // the model reports the end of the records.
          if (chooseStockItemModel.getFirstRecordSetRow() == 1)
            navigateBack.setEnabled(false);
          else
            navigateBack.setEnabled(true);
          if (chooseStockItemModel.getEndOfRecords())
            navigateForward.setEnabled(false);
          else
            navigateForward.setEnabled(true);
        }
        catch (Exception e)
        { navigateBack.setCursor(Cursor.getDefaultCursor());
          JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    navigateForward.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent ae)
      { try
        { navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          // Same steps as the back button, moving one page forward instead.
          chooseStockItemModel.nextRecordSet();
          navigateForward.setCursor(Cursor.getDefaultCursor());
          setColumnSizes();
          setColumnCells();
          chooseStockItemTable.addRowSelectionInterval(0, 0);
          chooseStockItemTable.requestFocus();
          if (chooseStockItemModel.getFirstRecordSetRow() == 1)
            navigateBack.setEnabled(false);
          else
            navigateBack.setEnabled(true);
          if (chooseStockItemModel.getEndOfRecords())
            navigateForward.setEnabled(false);
          else
            navigateForward.setEnabled(true);
        }
        catch (Exception e)
        { navigateForward.setCursor(Cursor.getDefaultCursor());
          JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    // Layout and fill the panel
    JPanel navLabelPanel = new JPanel();
    navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    navLabelPanel.add(navigateLabel);
    JPanel navButtonPanel = new JPanel();
    navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    navButtonPanel.add(navigateBack);
    navButtonPanel.add(navigateForward);
    // Join the two panels together
    JPanel navPanel = new JPanel();
    // Two equal columns: the record count label on the left, the paging buttons on the right.
    navPanel.setLayout(new GridLayout(0, 2, 0, 0));
    navPanel.add(navLabelPanel);
    navPanel.add(navButtonPanel);
    return(navPanel);
  }

  /**
   * The widths sum to 1010, the viewport width. They must be set again after each
   * fireTableChanged(null), because JTable treats a null event as a structure change and rebuilds
   * its columns from the model.
   */
  private void setColumnSizes()
  { TableColumn column = null;
    // Set the preferred column widths
    column = chooseStockItemTable.getColumnModel().getColumn(0);
    column.setPreferredWidth(90);
    column = chooseStockItemTable.getColumnModel().getColumn(1);
    column.setPreferredWidth(230);
    column = chooseStockItemTable.getColumnModel().getColumn(2);
    column.setPreferredWidth(80);
    column = chooseStockItemTable.getColumnModel().getColumn(3);
    column.setPreferredWidth(80);
    column = chooseStockItemTable.getColumnModel().getColumn(4);
    column.setPreferredWidth(50);
    column = chooseStockItemTable.getColumnModel().getColumn(5);
    column.setPreferredWidth(100);
    column = chooseStockItemTable.getColumnModel().getColumn(6);
    column.setPreferredWidth(200);
    column = chooseStockItemTable.getColumnModel().getColumn(7);
    column.setPreferredWidth(60);
    column = chooseStockItemTable.getColumnModel().getColumn(8);
    column.setPreferredWidth(60);
    column = chooseStockItemTable.getColumnModel().getColumn(9);
    column.setPreferredWidth(60);
    // Set the height of the header
    JTableHeader header = chooseStockItemTable.getTableHeader();
    // A 32-pixel header fits the two-line HTML column titles.
    header.setPreferredSize(new Dimension(header.getWidth(), 32));
  }

  private void setColumnCells()
  { // Set the tool tips for the column header titles and centre align the labels
    // The shared header renderer is changed only when it is a DefaultTableCellRenderer, so another
    // look and feel's renderer is left alone.
    TableCellRenderer headerRenderer = chooseStockItemTable.getTableHeader().getDefaultRenderer();
    if (headerRenderer instanceof DefaultTableCellRenderer)
    { ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Stock Items");
      ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
    }
    // Get the cell renderers for the table cells
    MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
    MultiLineCellRenderer multiLineRenderer = new MultiLineCellRenderer();
    // Only columns 1 and 6 get editors, because the model marks only those editable.
    MultiLineCellEditor editor = null;
    // Keep the product code centered
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Product code");
    renderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
    chooseStockItemTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
    // Use a multi line text area in the cell
    multiLineRenderer = new MultiLineCellRenderer(false, false);
    multiLineRenderer.setToolTipText("Product name");
    chooseStockItemTable.getColumnModel().getColumn(1).setCellRenderer(multiLineRenderer);
    editor = new MultiLineCellEditor(parentFrame, "Product Name", false, false);
    // A double-click that reaches the editor does the same hand-back as the table's own
    // double-click listener, using selectedRow.
    editor.addMouseListener(new MouseAdapter()
    { public void mouseClicked(MouseEvent e)
      { if (e.getClickCount() == 2)
        { stockItemID = (Long) chooseStockItemModel.getKeyValueAt(selectedRow, 0);
          productID = (Long) chooseStockItemModel.getKeyValueAt(selectedRow, 1);
          productCode = (String) chooseStockItemModel.getValueAt(selectedRow,0);
          productName = (String) chooseStockItemModel.getValueAt(selectedRow,1);
          rotationNumber = (String) chooseStockItemModel.getValueAt(selectedRow,5);
          bestBeforeDate = (String) chooseStockItemModel.getValueAt(selectedRow,3);
          selectProduct();
          dialog.dispose();
        }
      }
    });
    editor.addKeyListener(this);
    chooseStockItemTable.getColumnModel().getColumn(1).setCellEditor(editor);
    // Show the dates centre aligned
    renderer = new MyDefaultCellRenderer();
    // Dates arrive already formatted as text by loadRecordSet, so they are centred as strings.
    renderer.setToolTipText("Landed at warehouse date");
    renderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
    chooseStockItemTable.getColumnModel().getColumn(2).setCellRenderer(renderer);
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Best before date");
    renderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
    chooseStockItemTable.getColumnModel().getColumn(3).setCellRenderer(renderer);
    // Check box renderer for the duty paid flag
    CheckBoxRenderer checkBoxRenderer = new CheckBoxRenderer();
    checkBoxRenderer.setToolTipText("Duty paid");
    chooseStockItemTable.getColumnModel().getColumn(4).setCellRenderer(checkBoxRenderer);
    // Keep the rotation number centered
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Rotation number");
    renderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
    chooseStockItemTable.getColumnModel().getColumn(5).setCellRenderer(renderer);
    // Use a multi line text area in the cell
    multiLineRenderer = new MultiLineCellRenderer(false, false);
    multiLineRenderer.setToolTipText("Notes");
    chooseStockItemTable.getColumnModel().getColumn(6).setCellRenderer(multiLineRenderer);
    editor = new MultiLineCellEditor(parentFrame, "Notes", false, false);
    editor.addMouseListener(new MouseAdapter()
    { public void mouseClicked(MouseEvent e)
      { if (e.getClickCount() == 2)
        { stockItemID = (Long) chooseStockItemModel.getKeyValueAt(selectedRow, 0);
          productID = (Long) chooseStockItemModel.getKeyValueAt(selectedRow, 1);
          productCode = (String) chooseStockItemModel.getValueAt(selectedRow,0);
          productName = (String) chooseStockItemModel.getValueAt(selectedRow,1);
          rotationNumber = (String) chooseStockItemModel.getValueAt(selectedRow,5);
          bestBeforeDate = (String) chooseStockItemModel.getValueAt(selectedRow,3);
          selectProduct();
          dialog.dispose();
        }
      }
    });
    editor.addKeyListener(this);
    chooseStockItemTable.getColumnModel().getColumn(6).setCellEditor(editor);
    // Counts arrive as formatted text, so the renderer right-aligns them rather than relying on a
    // number column class.
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Number of whole cases");
    renderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
    chooseStockItemTable.getColumnModel().getColumn(7).setCellRenderer(renderer);
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Number of loose bottles");
    renderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
    chooseStockItemTable.getColumnModel().getColumn(8).setCellRenderer(renderer);
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Total number of bottles");
    renderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
    chooseStockItemTable.getColumnModel().getColumn(9).setCellRenderer(renderer);
  }

  /**
   * Looks up by position in the parallel vectors; an unknown ID gives null.
   */
  private String getWarehouseName(long warehouseID)
  { String warehouseName = null;
    int i = warehouseIDs.indexOf(warehouseID);
    if (i >= 0)
      warehouseName = warehouseNames.elementAt(i);
    return(warehouseName);
  }

  /**
   * Reverse lookup where an unknown name gives 0 and the blank entry also gives 0. indexOf takes
   * the first match, so two warehouses sharing a name both map to the first one's ID.
   */
  private long getWarehouseID(String warehouseName)
  { Long warehouseID = new Long(0L);
    int i = warehouseNames.indexOf(warehouseName);
    if (i >= 0)
      warehouseID = warehouseIDs.elementAt(i);
    return(warehouseID);
  }

  private void getWarehouses() throws Exception
  { // Clear the existing list
    // Both vectors are rebuilt together so their indexes stay paired, with the blank ID 0 entry
    // always first.
    warehouseIDs.removeAllElements();
    warehouseNames.removeAllElements();
    warehouseIDs.addElement(new Long(0L));
    warehouseNames.addElement("");
    // Get the warehouses
    String query = " select ID,"+
                   "\t Name"+
                   " from"+
                   "\t tblWarehouse"+
                   " order by"+
                   " Name";
    try
    { ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
      while (resultSet.next())
      { long warehouseID = resultSet.getLong(1);
        String warehouseName = resultSet.getString(2);
        // Names are trimmed for display and lookup, and a null name is stored as null.
        if (warehouseName != null)
          warehouseName = warehouseName.trim();
        // Add the data to the vectors
        warehouseIDs.addElement(new Long(warehouseID));
        warehouseNames.addElement(warehouseName);
      }
      resultSet.close();
    }
    catch (SQLException ex)
    { throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+
                          ex.getErrorCode());
    }
    // Reached only when the query succeeded; on an SQL error the wrapped exception skips this and
    // the combo box keeps its previous data.
    warehouseName.setDataList(warehouseNames);
    warehouseName.setPreferredSize(new Dimension(300, 20));
  }

  /**
   * getMethod finds only public methods, so the parent must declare a public selectProduct taking
   * two Longs and four Strings, in the order built below.
   */
  private void selectProduct()
  { try
    { // Pass back the stock item and product details
      Class[] parameterTypes = new Class[]{Long.class, Long.class, String.class, String.class, String.class, String.class};
      // stockItemID, productID and the strings come from the fields the caller filled just before
      // this call.
      Object[] arguments = new Object[]{new Long(stockItemID), new Long(productID), productCode, productName, rotationNumber, bestBeforeDate};
      Method selectProductMethod = parent.getClass().getMethod("selectProduct", parameterTypes);
      // A missing method is only printed. An exception thrown inside the parent's method is shown
      // to the user with the message of its cause.
      selectProductMethod.invoke(parent, arguments);
    }
    catch (NoSuchMethodException e)
    { e.printStackTrace();
    }
    catch (IllegalAccessException e)
    { e.printStackTrace();
    }
    catch (InvocationTargetException e)
    { JOptionPane.showMessageDialog(parentFrame, e.getCause().getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Each selected row becomes a seven-element vector: stock item ID, product ID, code, name,
   * rotation number, best before date and the back order item ID as an Integer.
   */
  private void selectProducts()
  { // Get all of the selected rows from the table
    Vector<Vector<Object>> products = new Vector<Vector<Object>>();
    for (int i = 0; i < chooseStockItemTable.getSelectedRowCount(); i++)
    { int rowId = chooseStockItemTable.getSelectedRows()[i];
      // Get all of the products that are selected in the list
      Long stockItemID = (Long) chooseStockItemModel.getKeyValueAt(rowId, 0);
      Long productID = (Long) chooseStockItemModel.getKeyValueAt(rowId, 1);
      String productCode = (String) chooseStockItemModel.getValueAt(rowId, 0);
      String productName = (String) chooseStockItemModel.getValueAt(rowId, 1);
      String rotationNumber = (String) chooseStockItemModel.getValueAt(rowId, 5);
      String bestBeforeDate = (String) chooseStockItemModel.getValueAt(rowId, 3);
      // Add the product to the products vector
      Vector<Object> product = new Vector<Object>();
      product.addElement(stockItemID);
      product.addElement(productID);
      product.addElement(productCode);
      product.addElement(productName);
      product.addElement(rotationNumber);
      product.addElement(bestBeforeDate);
      product.addElement(new Integer(backOrderItemID));
      products.addElement(product);
    }
    // With rows present but none selected, nothing is passed back, though the Ok handler still
    // closes the dialog.
    if (products.isEmpty())
      return;
    try
    { // Pass back the selected products
      Class[] parameterTypes = new Class[]{Vector.class};
      Object[] arguments = new Object[]{products};
      Method selectProductsMethod = parent.getClass().getMethod("selectProducts", parameterTypes);
      selectProductsMethod.invoke(parent, arguments);
    }
    catch (NoSuchMethodException e)
    { e.printStackTrace();
    }
    catch (IllegalAccessException e)
    { e.printStackTrace();
    }
    catch (InvocationTargetException e)
    { JOptionPane.showMessageDialog(parentFrame, e.getCause().getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  private void selectProductBackOrder()
  { // Check we have some filter criteria though
    // Only a single-product filter can be passed back; with no filter or a multi-product filter
    // this returns without a callback.
    if (productIDParam == 0)
      return;
    // Get the product details from the filter
    Vector<Vector<Object>> products = new Vector<Vector<Object>>();
    // No stock item is chosen, so the stock item ID is 0 and rotation number and best before date
    // are null; the product comes from the filter set by showProduct.
    Long stockItemID = new Long(0L);
    Long productID = productIDParam;
    String productCode = productCodeParam;
    String productName = productNameParam.getText();
    String rotationNumber = null;
    String bestBeforeDate = null;
    // Add the product to the products vector
    Vector<Object> product = new Vector<Object>();
    product.addElement(stockItemID);
    product.addElement(productID);
    product.addElement(productCode);
    product.addElement(productName);
    product.addElement(rotationNumber);
    product.addElement(bestBeforeDate);
    product.addElement(new Integer(backOrderItemID));
    products.addElement(product);
    try
    { // Pass back the filtered product
      Class[] parameterTypes = new Class[]{Vector.class};
      Object[] arguments = new Object[]{products};
      Method selectProductsMethod = parent.getClass().getMethod("selectProducts", parameterTypes);
      selectProductsMethod.invoke(parent, arguments);
    }
    catch (NoSuchMethodException e)
    { e.printStackTrace();
    }
    catch (IllegalAccessException e)
    { e.printStackTrace();
    }
    catch (InvocationTargetException e)
    { JOptionPane.showMessageDialog(parentFrame, e.getCause().getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * popupClosed is looked up with no parameters, and a parent without it is simply not notified.
   */
  private void closed()
  { if (popupClosedNotified)
      return;
    // The flag is set before the call, so a popupClosed that fails is not tried again.
    popupClosedNotified = true;
    try
    { Class[] parameterTypes = null;
      Object[] arguments = null;
      Method popupClosedMethod = parent.getClass().getMethod("popupClosed", parameterTypes);
      popupClosedMethod.invoke(parent, arguments);
    }
    catch (NoSuchMethodException e)
    {
    }
    catch (IllegalAccessException e)
    { e.printStackTrace();
    }
    catch (InvocationTargetException e)
    { e.printStackTrace();
    }
  }

  /**
   * Keeps one chooser at a time by closing the old one. The shown code and name are blanked, while
   * productIDParam stays until showProduct replaces it.
   */
  private void chooseProduct()
  { // Start the product choose frame
    if (chooseProduct != null)
      chooseProduct.close();
    productCodeParam = "";
    productNameParam.setText("");
    // This object is handed to the chooser together with the mode and customerID.
    chooseProduct = new ChooseProduct(this, parentFrame, mode, 0L, 0, customerID, 0);
  }

  /**
   * One ID becomes a single-product filter, with its code and name read from tblProduct; any other
   * count, including none, becomes a comma list. For example, IDs 12 and 40 give 12,40 and clear
   * productIDParam, while an empty vector leaves both filters empty, so find shows the whole
   * warehouse.
   */
  public void showProduct(Vector<Long> productIDs) throws Exception
  { // If there is only one product, get the details, else leave them blank
    if (productIDs.size() == 1)
    { productIDParam = productIDs.elementAt(0).longValue();
      // A single ID of 0 sets productIDParam to 0 but does not search again.
      if (productIDParam != 0)
      { String query = " select ProductCode,"+
                       "        ProductName"+
                       " from"+
                       "   tblProduct"+
                       " where"+
                       "  ID = "+productIDParam;
        try
        { ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
          // An ID with no product row leaves the existing code and shown name in place.
          if (resultSet.next())
          { productCodeParam = resultSet.getString(1);
            productNameParam.setText(resultSet.getString(2));
          }
          resultSet.close();
        }
        catch (SQLException ex)
        { throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+
                              ex.getErrorCode());
        }
        find();
      }
    }
    else
    { // Add the list of products ID's to the multiProductID
      multiProductIDParam = "";
      productIDParam = 0;
      for (int i = 0; i < productIDs.size(); i++)
      { long productID = productIDs.elementAt(i).longValue();
        // The comma goes before every ID except the first.
        if (!multiProductIDParam.equals(""))
          multiProductIDParam += ",";
        multiProductIDParam += productID+"";
        productCodeParam = "";
        productNameParam.setText("");
      }
      find();
    }
  }

  public void keyPressed(KeyEvent ke)
  { // Ctrl-FIND
    // Key and modifiers are compared as KeyStrokes, so only the exact Ctrl combinations match; the
    // three tests are independent of each other.
    KeyStroke keyStroke = KeyStroke.getKeyStroke(ke.getKeyCode(), ke.getModifiers());
    KeyStroke ctrlF = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK);
    KeyStroke ctrlL = KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK);
    KeyStroke ctrlT = KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK);
    KeyStroke f1 = KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.ALT_MASK);
    if (keyStroke.equals(ctrlF))
      find();
    // Ctrl-L clear
    if (keyStroke.equals(ctrlL))
      clear();
    // Ctrl-T clear filter
    if (keyStroke.equals(ctrlT))
      clearFilter();
  }

  public void keyReleased(KeyEvent ke)
  {
  }

  /**
   * Enter hands back a row only when the table has rows, while Escape closes the dialog in any
   * state.
   */
  public void keyTyped(KeyEvent ke)
  { if (chooseStockItemModel.getRowCount() > 0)
    { int rowID = selectedRow;
      // When the table has focus, its own Enter handling has already moved the selection down a
      // row, so the row selected before that move is taken.
      if (ke.getSource() instanceof JTable)
        rowID = previousSelectedRow;
      // A negative row, left by an empty selection, falls back to the first row.
      if (rowID < 0)
        rowID = 0;
      if (ke.getKeyChar() == '\n')
      { stockItemID = (Long) chooseStockItemModel.getKeyValueAt(rowID, 0);
        productID = (Long) chooseStockItemModel.getKeyValueAt(rowID, 1);
        productCode = (String) chooseStockItemModel.getValueAt(rowID,0);
        productName = (String) chooseStockItemModel.getValueAt(rowID,1);
        rotationNumber = (String) chooseStockItemModel.getValueAt(rowID,5);
        bestBeforeDate = (String) chooseStockItemModel.getValueAt(rowID,3);
        selectProduct();
        dialog.dispose();
      }
    }
    // closed() runs before dispose, and its flag stops the following windowClosed event from
    // notifying the parent again.
    if (ke.getKeyChar() == KeyEvent.VK_ESCAPE)
    { closed();
      dialog.dispose();
    }
  }

  /**
   * Called from createDialog once all widgets exist; the first search uses whatever the combo box
   * holds then, and the blank entry maps to warehouse 0.
   */
  public void init()
  { // Populate the table
    find();
    // Set the default focus
    productNameParam.requestFocus();
  }

  /**
   * Only resets the product filter state; the table keeps its rows until the next find.
   */
  public void clearFilter()
  { // Clear the current filter
    productIDParam = 0;
    multiProductIDParam = "";
    productCodeParam = "";
    productNameParam.setText("");
  }

  /**
   * Same Ok rule as setupFilterPanel: Ok is disabled unless this is a sales or transfer order back
   * order without both back order IDs set.
   */
  public void clear()
  { if ((mode != ChooseProduct.mode_SALES_ORDER && mode != ChooseProduct.mode_TRANSFER_ORDER) || !backOrder ||
        (backOrder && backOrderItemID != 0 && backOrderProductID != 0))
      okay.setEnabled(false);
    // Clear the current filter and the table
    clearFilter();
    // Empties the model without touching the database; the column set-up is reapplied because the
    // whole-table change rebuilds the columns.
    chooseStockItemModel.clear();
    setColumnSizes();
    setColumnCells();
    // Clear the navigation info
    navigateBack.setVisible(false);
    navigateForward.setVisible(false);
    navigateLabel.setVisible(false);
  }

  /**
   * A query error is shown but does not stop the rest; the table is then judged by whatever rows
   * the model holds.
   */
  public void find()
  { // Set the cursors
    parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    chooseStockItemTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // Get the details from the database
    try
    { chooseStockItemModel.executeQuery();
    }
    catch (Exception e)
    { JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    // Reapplied even after a failed query, because the model's whole-table change event rebuilds
    // the columns.
    setColumnSizes();
    setColumnCells();
    // Set focus in table
    if (chooseStockItemModel.getRowCount() < 1)
    { chooseStockItemModel.clear();
      chooseStockItemModel.clear();
      setColumnSizes();
      setColumnCells();
      // Clear the navigation info
      navigateBack.setVisible(false);
      navigateForward.setVisible(false);
      navigateLabel.setVisible(false);
      // With no rows, the navigation is hidden and Ok follows the same rule as clear; the message
      // goes to the main window's status bar.
      if ((mode != ChooseProduct.mode_SALES_ORDER && mode != ChooseProduct.mode_TRANSFER_ORDER) || !backOrder ||
          (backOrder && backOrderItemID != 0 && backOrderProductID != 0))
        okay.setEnabled(false);
      Params.navigation.setStatus("No matching entries found");
    }
    else
    { chooseStockItemTable.addRowSelectionInterval(0, 0);
      chooseStockItemTable.requestFocus();
      // Set the navigation
      navigateBack.setVisible(true);
      navigateForward.setVisible(true);
      navigateLabel.setVisible(true);
      navigateBack.setEnabled(false);
      if (!chooseStockItemModel.getEndOfRecords())
        navigateForward.setEnabled(true);
      else
        navigateForward.setEnabled(false);
      // Rows exist, so Ok is enabled in the cases where it was held disabled; for a back order
      // without both IDs set it was never disabled.
      if ((mode != ChooseProduct.mode_SALES_ORDER && mode != ChooseProduct.mode_TRANSFER_ORDER) || !backOrder ||
          (backOrder && backOrderItemID != 0 && backOrderProductID != 0))
       okay.setEnabled(true);
    }
    parentFrame.setCursor(Cursor.getDefaultCursor());
    dialog.setCursor(Cursor.getDefaultCursor());
    chooseStockItemTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
    // Resizes the dialog to fit the new content.
    dialog.pack();
  }

  /**
   * Lets the parent close the dialog; before createDialog has made one, there is nothing to close.
   */
  public void close()
  { if (dialog != null)
    { closed();
      dialog.dispose();
    }
  }
  
  // Inner class for the table of stock item data
  class ChooseStockItemModel extends AbstractTableModel
  { String      query, countQuery;
    ResultSet   resultSet;
    String[]    columnNames = {"<html><div align=center><small>Product<br>Code</small></div></html>", 
                               "<html><div align=center><small>Product Name</small></div></html>", 
                               "<html><div align=center><small>Landed<br>Date</small></div></html>", 
                               "<html><div align=center><small>Best<br>Before</small></div></html>", 
                               "<html><div align=center><small>Duty<br>Paid</small></div></html>", 
                               "<html><div align=center><small>Rotation</small></div></html>", 
                               "<html><div align=center><small>Notes</small></div></html>",
                               "<html><div align=center><small>Whole<br>Cases</small></div></html>", 
                               "<html><div align=center><small>Loose<br>Bottles</small></div></html>", 
                               "<html><div align=center><small>Total<br>Bottles</small></div></html>"};
    /**
     * rows holds the ten shown values of each row, and keys holds the stock item and product IDs
     * at the same index. Both are replaced, not cleared in place, on each page load.
     */
    Vector<Vector<Object>> rows = new Vector<Vector<Object>>(), keys = new Vector<Vector<Object>>(); 
    boolean     endOfRecords = false;
    /**
     * firstRecordSetRow and lastRecordSetRow are 1-based result positions of the page shown,
     * numCurrentSetRows is its size, numRecordSetRows the page size and numRecords the total from
     * the count query.
     */
    int         firstRecordSetRow = 1, lastRecordSetRow = 0, numRecords = 0, numCurrentSetRows = 0,
                numRecordSetRows = Params.tableRecordSetSize;
    
    public ChooseStockItemModel()
    { }
    
    /**
     * Rebuilds both queries from the current warehouse, product filter and sort, counts the
     * matches, then loads the first page.
     */
    public void executeQuery() throws Exception
    { query = " select tblStockItem.ID,"+
              "\t     tblProduct.ID,"+
              "\t     tblProduct.ProductCode,"+
              "\t     tblProduct.ProductName,"+
              "\t     tblStockItem.LandedAtWarehouseDate,"+
              "\t     tblStockItem.BestBeforeDate,"+
              "\t     tblStockItem.DutyPaid,"+
              "        tblStockItem.RotationNumber,"+
              "        tblStockItem.Notes,"+
              "        tblStockItem.WholeCases,"+
              "        tblStockItem.LooseBottles,"+
              "        tblStockItem.TotalBottles"+
              " from   (tblStockItem left join tblStock on"+
              "     tblStock.ID = tblStockItem.StockID) left join tblProduct on"+
              "     tblProduct.ID = tblStock.ProductID";
      // The matching records count query
      countQuery = " select count(*)"+
                   " from   (tblStockItem left join tblStock on"+
                   "     tblStock.ID = tblStockItem.StockID) left join tblProduct on"+
                   "     tblProduct.ID = tblStock.ProductID";
      // Exclude blank stock items and frozen items - this is default filter
      String whereClause = " where"+
                           "     tblStockItem.TotalBottles > 0 and"+
                           "       (tblStockItem.Frozen is null or tblStockItem.Frozen = 'F')";
      // Add the selected warehouse - in mode 3 the subsidiary warehouses are included too
      if (mode == ChooseProduct.mode_SALES_ORDER)
        whereClause += " and"+
                       "\t     (tblStock.WarehouseID = "+getWarehouseID((String) warehouseName.getSelectedItem())+
                       " or"+
                       "          tblStock.WarehouseID in (select SubsidiaryWarehouseID from tblWarehouseSubsidiary where WarehouseID = "+getWarehouseID((String) warehouseName.getSelectedItem())+"))";
      else
        whereClause += " and"+
                       "\t     tblStock.WarehouseID = "+getWarehouseID((String) warehouseName.getSelectedItem());
      // Add the product filter and multiproduct filter
      if (productIDParam != 0)
      { if (whereClause == null)
          whereClause = " where tblProduct.ID = "+productIDParam;
        else
          whereClause += " and tblProduct.ID = "+productIDParam;
      }
      else
      if (!multiProductIDParam.equals(""))
      { if (whereClause == null)
          whereClause = " where tblProduct.ID in ("+multiProductIDParam+")";
        else
          whereClause += " and tblProduct.ID in ("+multiProductIDParam+")";        
      }
      // Add the where clause to the select query
      if (whereClause != null)
      { query += whereClause;
        // Both queries get the same filter: bottles left, not frozen, the chosen warehouse (plus
        // its subsidiaries in sales order mode) and any product filter. All IDs are numbers joined
        // into the text.
        countQuery += whereClause;        
      }
      // Add the sort
      if (sortColumn == -1)
        query += " order by tblStockItem.DutyPaid desc, tblStockItem.LandedAtWarehouseDate";
      // Product code and name sorts break ties by duty paid first, then landed date; the other
      // columns sort on that column alone.
      if (sortColumn == 0)
        query += " order by tblProduct.ProductCode "+sortDirection+", tblStockItem.DutyPaid desc, tblStockItem.LandedAtWarehouseDate";
      if (sortColumn == 1)
        query += " order by tblProduct.ProductName "+sortDirection+", tblStockItem.DutyPaid desc, tblStockItem.LandedAtWarehouseDate";
      if (sortColumn == 2)
        query += " order by tblStockItem.LandedAtWarehouseDate "+sortDirection;
      if (sortColumn == 3)
        query += " order by tblStockItem.BestBeforeDate "+sortDirection;
      if (sortColumn == 4)
        query += " order by tblStockItem.DutyPaid "+sortDirection;
      if (sortColumn == 5)
        query += " order by tblStockItem.RotationNumber "+sortDirection;                        
      if (sortColumn == 6)
        query += " order by tblStockItem.Notes "+sortDirection;
      if (sortColumn == 7)
        query += " order by tblStockItem.WholeCases "+sortDirection;
      if (sortColumn == 8)
        query += " order by tblStockItem.LooseBottles "+sortDirection;
      // sortDirection is always asc or desc here, as set by the header listener.
      if (sortColumn == 9)
        query += " order by tblStockItem.TotalBottles "+sortDirection;        
      // Get the number of records
      try
      { getNumRecords();
      }
      catch (Exception ex)
      { JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
      // Get the data
      firstRecordSetRow = 1;
      // Resetting lastRecordSetRow to 0 makes nextRecordSet skip nothing and start from the first
      // result row.
      lastRecordSetRow = 0;
      endOfRecords = false; 
      // A count failure is only shown and keeps the old total, but a data failure is thrown on to
      // find.
      try
      { nextRecordSet();
      }
      catch (Exception e)
      { throw e;
      }
    }

    /**
     * Stores the total in numRecords; it stays unchanged when the count query returns no row or
     * fails.
     */
    public void getNumRecords() throws Exception
    { try
      { resultSet = DatabaseManager.executeQuery("db_statement", countQuery);
        if (resultSet.next())
          numRecords = resultSet.getInt(1);
        resultSet.close();
      }
      catch (SQLException ex)
      { throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+
                            ex.getErrorCode());
      }
    }
    
    /**
     * Each page re-runs the full query and steps the cursor past every row already shown. With a
     * page size of 50, after rows 1 to 50 the loop reads 50 rows and leaves firstRecordSetRow at
     * 51, and loadRecordSet then brings lastRecordSetRow to 100.
     */
    public void nextRecordSet() throws Exception
    { // Check we are not at the end of the records
      // After the last page nothing changes, so the table keeps showing that page.
      if (endOfRecords)
        return;
      // Clear the contents
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>(); 
      try
      { resultSet = DatabaseManager.executeQuery("db_statement", query);
      }
      catch (SQLException ex)
      { throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+
                            ex.getErrorCode());
      }
      // Move cursor to first record on next record set
      if (lastRecordSetRow > 0)
      { firstRecordSetRow = 1;
        while (firstRecordSetRow <= lastRecordSetRow)
        { resultSet.next();
          firstRecordSetRow++;
        }
      }
      // Load the current record set
      try
      { loadRecordSet();
      }
      catch (Exception e)
      { throw e;
      }
      // The result set is closed after each page, and the next page opens a new one.
      resultSet.close();
    }
    
    /**
     * Goes back one page by skipping every row before it: with a page size of 50 showing 101 to
     * 150, it skips 150 - (50 + 50) = 50 rows. firstRecordSetRow becomes 51 and lastRecordSetRow
     * 50, then rows 51 to 100 load.
     */
    public void previousRecordSet() throws Exception
    { // Check we are not at the start of the records
      if (firstRecordSetRow == 1)
        return;
      // Clear the contents
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>(); 
      try
      { resultSet = DatabaseManager.executeQuery("db_statement", query);
      }
      catch (SQLException ex)
      { throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+
                            ex.getErrorCode());
      }
      // Move cursor to first record on previous record set
      if (firstRecordSetRow > 1)
      { endOfRecords = false;
        firstRecordSetRow = 1;
        // Subtracting the current page size rather than a full page also works from a short last
        // page: showing 101 to 120 gives 120 - (20 + 50) = 50, the same start of 51.
        while (firstRecordSetRow <= lastRecordSetRow-(numCurrentSetRows+numRecordSetRows))
        { resultSet.next();
          firstRecordSetRow++;
        }
        lastRecordSetRow -= numCurrentSetRows+numRecordSetRows;
      }
      // Load the current record set
      try
      { loadRecordSet();
      }
      catch (Exception e)
      { throw e;
      }
      resultSet.close();
    }

    /**
     * Reads at most numRecordSetRows rows from the current cursor position into fresh rows/keys
     * vectors. endOfRecords becomes true when the cursor runs out, checked one row past a full page.
     * lastRecordSetRow is incremented, not reset, so callers must place it at the row before the
     * page first.
     */
    private void loadRecordSet() throws Exception
    { // Get record data from the query
      // The same formatting fields serve every row, and each value is taken out as a String before
      // the next row overwrites the field.
      LightDateField landedAtWarehouseDate = new LightDateField();
      LightDateField bestBeforeDate = new LightDateField();
      landedAtWarehouseDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      bestBeforeDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      LightNumberField wholeCases = new LightNumberField();
      LightNumberField looseBottles = new LightNumberField();
      LightNumberField totalBottles = new LightNumberField();      
      numCurrentSetRows = 0;
      for (int row = 0; row < numRecordSetRows; row++)
      { // Set the values
        // Column positions match the select list: 1 and 2 are the keys, 3 to 12 the shown values.
        if (resultSet.next())
        { long stockItemID = resultSet.getLong(1);
          long productID = resultSet.getLong(2);
          String productCode = resultSet.getString(3);
          String productName = resultSet.getString(4);
          landedAtWarehouseDate.setDate(resultSet.getDate(5));
          bestBeforeDate.setDate(resultSet.getDate(6));
          String dutyPaidStr = resultSet.getString(7);
          String rotationNumber = resultSet.getString(8);
          String notes = resultSet.getString(9);
          // getInt reads a SQL null as 0, so a missing count is treated as zero.
          wholeCases.setNumber(resultSet.getInt(10));
          looseBottles.setNumber(resultSet.getInt(11));
          totalBottles.setNumber(resultSet.getInt(12));
          if (productCode != null)
            productCode = productCode.trim();
          if (productName != null)
            productName = productName.trim();
          if (rotationNumber != null)
            rotationNumber = rotationNumber.trim();
          if (notes != null)
            notes = notes.trim();
          boolean dutyPaid = false;
          // Only the exact text T counts as duty paid; null or any other value is false.
          if (dutyPaidStr != null && dutyPaidStr.equals("T"))
            dutyPaid = true;
          // Add row to the table
          Vector<Object> newRow = new Vector<Object>();
          // Display order follows the column titles, and getValueAt callers rely on 0 code, 1
          // name, 3 best before and 5 rotation number.
          newRow.addElement(productCode);
          newRow.addElement(productName);
          newRow.addElement(landedAtWarehouseDate.getText());
          newRow.addElement(bestBeforeDate.getText());
          newRow.addElement(new Boolean(dutyPaid));
          newRow.addElement(rotationNumber);
          newRow.addElement(notes);
          newRow.addElement(wholeCases.getText());
          newRow.addElement(looseBottles.getText());
          newRow.addElement(totalBottles.getText());          
          rows.addElement(newRow);
          // Add row to the key vector
          Vector<Object> newKey = new Vector<Object>();
          newKey.addElement(new Long(stockItemID));
          newKey.addElement(new Long(productID));
          keys.addElement(newKey);
          numCurrentSetRows++;
          lastRecordSetRow++;
        }
        else
        { endOfRecords = true;
          break;
        }
      }
      // This extra next only checks whether another row follows a full page; the moved cursor is
      // not used again because the result set is closed. For 100 matches and pages of 50, the
      // second page fills and the check fails, so forward is disabled there.
      if (numCurrentSetRows == numRecordSetRows && !resultSet.next())
        endOfRecords = true;
      // Signal a table update
      try
      { fireTableChanged(null);
      }
      catch (Exception e)
      { }
      // The label uses the total from the count query, for example Records 51 to 100 [of 120].
      navigateLabel.setText("Records "+getFirstRecordSetRow()+" to "+getLastRecordSetRow()+" [of "+getNumRecordSetRows()+"]");
    }

    /**
     * Drops all rows without touching the paging counters or the navigation label.
     */
    public void clear()
    { rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      try
      { fireTableChanged(null);
      }
      catch (Exception e)
      { }
    }
    
    public int getFirstRecordSetRow()
    { return(firstRecordSetRow);
    }
    
    public int getLastRecordSetRow()
    { return(lastRecordSetRow);
    }
    
    public int getNumCurrentSetRows()
    { return(numCurrentSetRows);
    }

    /**
     * Returns the total match count from the count query, not the page size.
     */
    public int getNumRecordSetRows()
    { return(numRecords);
    }

    public boolean getEndOfRecords()
    { return(endOfRecords);
    }
    
    public int getColumnCount()
    { return(columnNames.length);
    }

    public int getRowCount() 
    { return(rows.size());
    }

    public String getColumnName(int column) 
    { if (columnNames[column] != null) 
        return(columnNames[column]);
      else 
        return("");
    }

    /**
     * Column 4 is Boolean so the duty paid check box gets a Boolean; every other shown column is
     * text, and an index past 9 gives Object.
     */
    public Class getColumnClass(int column)
    { if (column == 0)
        return(String.class);
      else
      if (column == 1)
        return(String.class);
      else
      if (column == 2)
        return(String.class);
      else
      if (column == 3)
        return(String.class);
      else
      if (column == 4)
        return(Boolean.class);
      else
      if (column == 5)
        return(String.class);
      else
      if (column == 6)
        return(String.class);
      else
      if (column == 7)
        return(String.class);
      else
      if (column == 8)
        return(String.class);
      else
      if (column == 9)
        return(String.class);
      else
        return(Object.class);
    }
    
    /**
     * Only product name and notes accept edits, through the multi-line editors set in
     * setColumnCells.
     */
    public boolean isCellEditable(int row, int column) 
    { if (column == 1 || column == 6)
        return(true);
      else
        return(false);
    }

    /**
     * Column 0 is the stock item ID and column 1 the product ID; a row outside the current page
     * throws from Vector.elementAt.
     */
    public Object getKeyValueAt(int aRow, int aColumn) 
    { Vector<Object> key = keys.elementAt(aRow);
      return(key.elementAt(aColumn));
    }

    public void setKeyValueAt(Object value, int row, int column) 
    { Vector<Object> keyRow = keys.elementAt(row);
      keyRow.setElementAt(value, column);
    }

    public Object getValueAt(int aRow, int aColumn) 
    { Vector<Object> row = rows.elementAt(aRow);     
      return(row.elementAt(aColumn));
    }

    /**
     * Edits change only the in-memory row of the current page; nothing here writes them to the
     * database, and the next page load replaces them.
     */
    public void setValueAt(Object value, int row, int column) 
    { // Get the current row of data to be changed
      Vector<Object> dataRow = rows.elementAt(row);
      // Change the value
      dataRow.setElementAt(value, column);
      // Update the row in the table
      fireTableCellUpdated(row, column);
    }
  }
}
