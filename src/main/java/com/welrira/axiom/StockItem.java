/*
 * Shows one stock record (product, warehouse, and free, allocated, frozen and total case and
 * bottle counts) above tabs holding a StockItems panel and a StockPurchaseOrders panel. A host
 * calls find with a stock ID; find reads tblStock with its product and warehouse, sums allocated
 * quantities from sales order items, derives the totals, then has both child panels load the same
 * ID. save writes the free and frozen figures back, has the items panel save, and commits or rolls
 * back connection "db". modified compares the shown figures with the stored row and the items
 * panel; the previous and next buttons use it to offer a save, then call the host by reflection.
 * stockID and foundStock carry state between these steps.
 */
package com.welrira.axiom;

import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * A read-only stock view: every field is made non-editable, so its numbers change only through
 * find, clear or updateFrozenStock, never by typing.
 */
class StockItem extends JPanel
{
  /**
   * Host object that actionSave, previousRecord and nextRecord look up by reflection; it must
   * expose public no-argument methods with those names, or getMethod throws NoSuchMethodException.
   */
  private Object      parent;
  /**
   * Owner of every dialog shown here, also handed to both child panels when they are built.
   */
  private JFrame      parentFrame;
  /**
   * Decides once, in setupPanel, whether the previous and next buttons are added to the layout at
   * all.
   */
  private boolean     showNavigation;
  /**
   * Key of the tblStock row being shown; it is concatenated into every query and update, and clear
   * resets it to 0.
   */
  private long        stockID;

  /**
   * Disabled by clear; only find(long, boolean, boolean) enables it, and both buttons run the same
   * save prompt before moving.
   */
  private JButton     previous         = new JButton(Images.upIcon);
  private JButton     next             = new JButton(Images.downIcon);

  private TextField   productCode      = new TextField(10);
  private TextField   productName      = new TextField(35);
  private TextField   warehouse        = new TextField(30);
  private NumberField wholeCases       = new NumberField(8);
  private NumberField looseBottles     = new NumberField(8);
  private NumberField totalBottles     = new NumberField(8);
  private NumberField wholeCasesAllocated
                                       = new NumberField(8);
  private NumberField looseBottlesAllocated
                                       = new NumberField(8);
  private NumberField totalBottlesAllocated
                                       = new NumberField(8);
  private NumberField wholeCasesFrozen = new NumberField(8);
  private NumberField looseBottlesFrozen
                                       = new NumberField(8);
  private NumberField totalBottlesFrozen
                                       = new NumberField(8);
  private NumberField wholeCasesTotal  = new NumberField(8);
  private NumberField looseBottlesTotal
                                       = new NumberField(8);
  private NumberField totalBottlesTotal
                                       = new NumberField(8);

  /**
   * Rotation panel; supplies the free and frozen figures for updateFrozenStock and takes part in
   * find, save, modified and clear.
   */
  private StockItems  items;
  private StockPurchaseOrders purchaseOrders;

  /**
   * True only after find loaded a row or save finished; it gates the database comparison in
   * modified and the child panels' find.
   */
  private boolean     foundStock       = false;

  StockItem(Object parent, JFrame parentFrame, boolean showNavigation)
  {

    this.parent         = parent;
    this.parentFrame    = parentFrame;
    this.showNavigation = showNavigation;

    // The child panels get this panel and the frame; both exist before setupPanel, which places
    // them into the tabs.
    items = new StockItems(this, this.parentFrame);
    purchaseOrders = new StockPurchaseOrders(this, this.parentFrame);

    setupPanel();
  }

  private void setupPanel()
  {
    previous.setPreferredSize(new Dimension(22,22));
    previous.setMaximumSize(new Dimension(22,22));
    previous.setToolTipText("Previous record");
    // The handler asks about unsaved changes first: Cancel or closing the dialog stays on the
    // record, No moves without saving, Yes saves and then moves. If actionSave throws, the catch
    // shows its message and previousRecord is not reached, so the user stays on the unsaved
    // record.
    previous.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent ae)
        {


          try
          {
            if(modified()){

              int option = JOptionPane.showConfirmDialog(parentFrame,
                                                         "Do you want to save the changes made",
                                                         "Save Changes",
                                                         JOptionPane.YES_NO_CANCEL_OPTION,
                                                         JOptionPane.QUESTION_MESSAGE);
              if(option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION)
                return;
              if(option == JOptionPane.YES_OPTION)
                actionSave();
            }

            previousRecord();
          }
          catch (Exception ex)
          {
            JOptionPane.showMessageDialog(parentFrame,
                                          ex.getMessage(),
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
          }
        }
      });

    next.setPreferredSize(new Dimension(22,22));
    next.setMaximumSize(new Dimension(22,22));
    next.setToolTipText("Next record");
    // Same flow as the previous button, ending in the host's nextRecord instead.
    next.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent ae)
        {

          try
          {
            if(modified()){

              int option = JOptionPane.showConfirmDialog(parentFrame,
                                                         "Do you want to save the changes made",
                                                         "Save Changes",
                                                         JOptionPane.YES_NO_CANCEL_OPTION,
                                                         JOptionPane.QUESTION_MESSAGE);
              if(option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION)
                return;
              if(option == JOptionPane.YES_OPTION)
                actionSave();
            }

            nextRecord();
          }
          catch (Exception ex)
          {
            JOptionPane.showMessageDialog(parentFrame,
                                          ex.getMessage(),
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
          }
        }
      });

    productCode.setEditable(false);
    productName.setEditable(false);
    warehouse.setEditable(false);

    JPanel navigationPanel = new JPanel();
    navigationPanel.setLayout(new FlowLayout(FlowLayout.RIGHT,5,0));

    navigationPanel.add(previous);
    navigationPanel.add(next);

    navigationPanel.setBorder(new EmptyBorder(0, 10, 0, 0));

    JPanel row0Panel = new JPanel();
    row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));

    // Under the Mac look and feel the labels get one extra leading space and a narrower gap before
    // Name; every other platform uses the second pair.
    if(Params.opSystem == Params.OS_MAC &&
				Params.applicationLF == Params.MAC_LF){
      row0Panel.add(new JLabel(" Product Code:"));
      row0Panel.add(new JLabel("                 Name:"));
    }
    else{
      row0Panel.add(new JLabel("Product Code:"));
      row0Panel.add(new JLabel("                    Name:"));
    }
    row0Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

    JPanel row1Panel = new JPanel();
    row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
    row1Panel.add(productCode);
    row1Panel.add(new JLabel("     "));
    row1Panel.add(productName);

    // Without navigation the buttons are built and wired but never added, so they cannot be
    // pressed.
    if(showNavigation)
      row1Panel.add(navigationPanel);

    JPanel row2Panel = new JPanel();
    row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));

    if(Params.opSystem == Params.OS_MAC &&
				Params.applicationLF == Params.MAC_LF){
      row2Panel.add(new JLabel(" Warehouse:"));
    }
    else{
      row2Panel.add(new JLabel("Warehouse:"));
    }
    row2Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

    JPanel row3Panel = new JPanel();
    row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
    row3Panel.add(warehouse);

    Box titleBox1 = Box.createVerticalBox();

    titleBox1.add(row0Panel);
    titleBox1.add(Box.createVerticalStrut(2));
    titleBox1.add(row1Panel);
    titleBox1.add(Box.createVerticalStrut(2));
    titleBox1.add(row2Panel);
    titleBox1.add(Box.createVerticalStrut(2));
    titleBox1.add(row3Panel);

    JPanel titlePanel = new JPanel();
    titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    titlePanel.add(titleBox1);

    JPanel detailsPanel = new JPanel();
    detailsPanel.setLayout(new BorderLayout());
    detailsPanel.add(titlePanel, BorderLayout.NORTH);

    JPanel topPanel = new JPanel();
    topPanel.setLayout(new BorderLayout(0, 10));
    topPanel.add(detailsPanel, BorderLayout.NORTH);
    // stockLevelPanel is called here, so the number fields are set up as part of building this
    // panel.
    topPanel.add(stockLevelPanel(), BorderLayout.SOUTH);

    // Tab order is fixed: rotations first, then outstanding purchase orders.
    JTabbedPane stockPane = new JTabbedPane();
		stockPane.add("Rotation(s)", items);
		stockPane.add("Outstanding Purchase Orders", purchaseOrders);

    setLayout(new BorderLayout(0, 10));
    add(topPanel, BorderLayout.NORTH);
    add(stockPane, BorderLayout.CENTER);

    setBorder(new EmptyBorder(5, 5, 5, 5));
  }

  /**********************************************\
  * Description  : Returns a panel with the view *
  *                of the stock level details.   *
  * Param        : NONE                          *
  * Return       : JPanel                        *
  \**********************************************/
  private JPanel stockLevelPanel()
  {
    // Set the alignment of the fields
    wholeCases.setHorizontalAlignment(JTextField.RIGHT);
    wholeCases.setEditable(false);
    looseBottles.setHorizontalAlignment(JTextField.RIGHT);
    looseBottles.setEditable(false);
    totalBottles.setHorizontalAlignment(JTextField.RIGHT);
    totalBottles.setEditable(false);
    wholeCasesAllocated.setHorizontalAlignment(JTextField.RIGHT);
    wholeCasesAllocated.setEditable(false);
    looseBottlesAllocated.setHorizontalAlignment(JTextField.RIGHT);
    looseBottlesAllocated.setEditable(false);
    totalBottlesAllocated.setHorizontalAlignment(JTextField.RIGHT);
    totalBottlesAllocated.setEditable(false);
    wholeCasesFrozen.setHorizontalAlignment(JTextField.RIGHT);
    wholeCasesFrozen.setEditable(false);
    looseBottlesFrozen.setHorizontalAlignment(JTextField.RIGHT);
    looseBottlesFrozen.setEditable(false);
    totalBottlesFrozen.setHorizontalAlignment(JTextField.RIGHT);
    totalBottlesFrozen.setEditable(false);
    wholeCasesTotal.setHorizontalAlignment(JTextField.RIGHT);
    wholeCasesTotal.setEditable(false);
    looseBottlesTotal.setHorizontalAlignment(JTextField.RIGHT);
    looseBottlesTotal.setEditable(false);
    totalBottlesTotal.setHorizontalAlignment(JTextField.RIGHT);
    totalBottlesTotal.setEditable(false);

    // Set up the labels
    JLabel wholeCasesTitle = new JLabel("Whole Cases");
    JLabel looseBottlesTitle = new JLabel("Loose Bottles");
    JLabel totalBottlesTitle = new JLabel("Total Bottles");
    JLabel freeStock = new JLabel("Free stock");
    JLabel allocatedStock = new JLabel("Allocated stock");
    JLabel frozenStock = new JLabel("Frozen stock");
    JLabel totalStock = new JLabel("Total stock");

    // Set up the panels for the labels
    JPanel wholeCasesTitlePanel = new JPanel();
    wholeCasesTitlePanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    wholeCasesTitlePanel.add(wholeCasesTitle);

    JPanel looseBottlesTitlePanel = new JPanel();
    looseBottlesTitlePanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    looseBottlesTitlePanel.add(looseBottlesTitle);

    JPanel totalBottlesTitlePanel = new JPanel();
    totalBottlesTitlePanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    totalBottlesTitlePanel.add(totalBottlesTitle);

    // Set up the panels for the free stock
    JPanel freeStockPanel = new JPanel();
    freeStockPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    freeStockPanel.add(freeStock);

    JPanel wholeCasesPanel = new JPanel();
    wholeCasesPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    wholeCasesPanel.add(wholeCases);

    JPanel looseBottlesPanel = new JPanel();
    looseBottlesPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    looseBottlesPanel.add(looseBottles);

    JPanel totalBottlesPanel = new JPanel();
    totalBottlesPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    totalBottlesPanel.add(totalBottles);

    // Set up the panels for the allocated stock
    JPanel allocatedStockPanel = new JPanel();
    allocatedStockPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    allocatedStockPanel.add(allocatedStock);

    JPanel wholeCasesAllocatedPanel = new JPanel();
    wholeCasesAllocatedPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    wholeCasesAllocatedPanel.add(wholeCasesAllocated);

    JPanel looseBottlesAllocatedPanel = new JPanel();
    looseBottlesAllocatedPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    looseBottlesAllocatedPanel.add(looseBottlesAllocated);

    JPanel totalBottlesAllocatedPanel = new JPanel();
    totalBottlesAllocatedPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    totalBottlesAllocatedPanel.add(totalBottlesAllocated);

    // Set up the panels for the frozen stock
    JPanel frozenStockPanel = new JPanel();
    frozenStockPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    frozenStockPanel.add(frozenStock);

    JPanel wholeCasesFrozenPanel = new JPanel();
    wholeCasesFrozenPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    wholeCasesFrozenPanel.add(wholeCasesFrozen);

    JPanel looseBottlesFrozenPanel = new JPanel();
    looseBottlesFrozenPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    looseBottlesFrozenPanel.add(looseBottlesFrozen);

    JPanel totalBottlesFrozenPanel = new JPanel();
    totalBottlesFrozenPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    totalBottlesFrozenPanel.add(totalBottlesFrozen);

    // Set up the panels for the total stock
    JPanel totalStockPanel = new JPanel();
    totalStockPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    totalStockPanel.add(totalStock);

    JPanel wholeCasesTotalPanel = new JPanel();
    wholeCasesTotalPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    wholeCasesTotalPanel.add(wholeCasesTotal);

    JPanel looseBottlesTotalPanel = new JPanel();
    looseBottlesTotalPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    looseBottlesTotalPanel.add(looseBottlesTotal);

    JPanel totalBottlesTotalPanel = new JPanel();
    totalBottlesTotalPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    totalBottlesTotalPanel.add(totalBottlesTotal);

    // Set up a panel for the details
    JPanel stockLevelDetailsPanel = new JPanel();

    if(Params.opSystem == Params.OS_MAC &&
				Params.applicationLF == Params.MAC_LF){
      // GridLayout ignores the column count when rows is non-zero, so the 20 components below over
      // 6 rows give (20 + 5) / 6 = 4 columns: a header row, then free, allocated, frozen and total
      // rows, each a title followed by whole cases, loose bottles and total bottles. The Mac
      // branch only drops the vertical gap.
      stockLevelDetailsPanel.setLayout(new GridLayout(6, 3, 5, 0));
    }
    else{
      stockLevelDetailsPanel.setLayout(new GridLayout(6, 3, 5, 5));
    }
    // Empty top-left cell keeps the three column titles above their number columns; the add order
    // below sets the grid order row by row.
    stockLevelDetailsPanel.add(new JLabel());
    stockLevelDetailsPanel.add(wholeCasesTitlePanel);
    stockLevelDetailsPanel.add(looseBottlesTitlePanel);
    stockLevelDetailsPanel.add(totalBottlesTitlePanel);
    stockLevelDetailsPanel.add(freeStockPanel);
    stockLevelDetailsPanel.add(wholeCasesPanel);
    stockLevelDetailsPanel.add(looseBottlesPanel);
    stockLevelDetailsPanel.add(totalBottlesPanel);
    stockLevelDetailsPanel.add(allocatedStockPanel);
    stockLevelDetailsPanel.add(wholeCasesAllocatedPanel);
    stockLevelDetailsPanel.add(looseBottlesAllocatedPanel);
    stockLevelDetailsPanel.add(totalBottlesAllocatedPanel);
    stockLevelDetailsPanel.add(frozenStockPanel);
    stockLevelDetailsPanel.add(wholeCasesFrozenPanel);
    stockLevelDetailsPanel.add(looseBottlesFrozenPanel);
    stockLevelDetailsPanel.add(totalBottlesFrozenPanel);
    stockLevelDetailsPanel.add(totalStockPanel);
    stockLevelDetailsPanel.add(wholeCasesTotalPanel);
    stockLevelDetailsPanel.add(looseBottlesTotalPanel);
    stockLevelDetailsPanel.add(totalBottlesTotalPanel);

    // Set up the main panel
    JPanel stockLevelPanel = new JPanel();
    stockLevelPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));

    stockLevelPanel.add(stockLevelDetailsPanel);
    stockLevelPanel.setBorder(new EmptyBorder(0, 5, 0, 0));

    return stockLevelPanel;
  }

  /**********************************************\
  * Description  : Tries to execute the parent's *
  *                method, "actionSave".         *
  * Param        : NONE                          *
  * Return       : NONE                          *
  \**********************************************/
  private void actionSave() throws Exception
  {
    try
  	{
      // Don't need to pass anything to the method, so set up Class and Object
      // arrays with a null value. We can then set up the parent method and
      // execute it.

      Class[]  parameterTypes = null;
      Object[] arguments = null;

      // A null parameterTypes array counts as empty, so this finds a public no-argument
      // actionSave, inherited ones included; the null arguments likewise invoke it with no
      // arguments.
      Method actionSaveMethod = parent.getClass().getMethod("actionSave", parameterTypes);
      actionSaveMethod.invoke(parent, arguments);
  	}
  	catch(NoSuchMethodException e){
      throw e;
    }
  	catch(IllegalAccessException e){
  	  throw e;
  	}
  	catch(InvocationTargetException e){
  	  // Unwraps the host's own exception so the button's error dialog shows the host's message
  	  // rather than the reflection wrapper.
  	  throw (Exception)e.getCause();
  	}
  }

  /**********************************************\
  * Description  : Tries to execute the parent's *
  *                method, "previousRecord".     *
  * Param        : NONE                          *
  * Return       : NONE                          *
  \**********************************************/
  private void previousRecord() throws Exception
  {
    try
  	{
      // Don't need to pass anything to the method, so set up Class and Object
      // arrays with a null value. We can then set up the parent method and
      // execute it.

      Class[]  parameterTypes = null;
      Object[] arguments = null;

      // Same reflective lookup as actionSave; any exception the host's previousRecord throws
      // reaches the button's error dialog unwrapped.
      Method previousRecordMethod = parent.getClass().getMethod("previousRecord", parameterTypes);
      previousRecordMethod.invoke(parent, arguments);
  	}
  	catch(NoSuchMethodException e){
      throw e;
    }
  	catch(IllegalAccessException e){
  	  throw e;
  	}
  	catch(InvocationTargetException e){
  	  throw (Exception)e.getCause();
  	}
  }

  /**********************************************\
  * Description  : Tries to execute the parent's *
  *                method, "nextRecord".         *
  * Param        : NONE                          *
  * Return       : NONE                          *
  \**********************************************/
  private void nextRecord() throws Exception
  {
    try
  	{
      // Don't need to pass anything to the method, so set up Class and Object
      // arrays with a null value. We can then set up the parent method and
      // execute it.

      Class[]  parameterTypes = null;
      Object[] arguments = null;

      // Same reflective lookup as actionSave, for the host's public no-argument nextRecord.
      Method nextRecordMethod = parent.getClass().getMethod("nextRecord", parameterTypes);
      nextRecordMethod.invoke(parent, arguments);
  	}
  	catch(NoSuchMethodException e){
      throw e;
    }
  	catch(IllegalAccessException e){
  	  throw e;
  	}
  	catch(InvocationTargetException e){
  	  throw (Exception)e.getCause();
  	}
  }

  /**********************************************\
  * Description  : Copies the free and frozen    *
  *                stock levels from the         *
  *                rotations.                    *
  * Param        : NONE                          *
  * Return       : NONE                          *
  \**********************************************/
  public void updateFrozenStock() throws Exception
  {
    // Only the free and frozen rows are refreshed from the rotations; the allocated and total rows
    // keep the values find last set. Because modified compares these fields with tblStock, changes
    // copied here count as unsaved.
    wholeCases.setNumber(items.getWholeCases());
    looseBottles.setNumber(items.getLooseBottles());
    totalBottles.setNumber(items.getTotalBottles());

    wholeCasesFrozen.setNumber(items.getWholeCasesFrozen());
    looseBottlesFrozen.setNumber(items.getLooseBottlesFrozen());
    totalBottlesFrozen.setNumber(items.getTotalBottlesFrozen());
  }

  /**********************************************\
  * Description  : Checks mandatory fields.      *
  * Param        : NONE                          *
  * Return       : NONE                          *
  \**********************************************/
  public void checkMand() throws Exception
  {
  }

  public void init()
  {
    // Child panels are initialised before clear, which then clears them too.
    items.init();
    purchaseOrders.init();
    clear();

    productCode.requestFocus();
  }

  /*****************************************************\
  * Function: clear                                     *
  * Description Clears fields and instance vars         *
  * Parameters: None                                    *
  * Returns: void                                       *
  \*****************************************************/
  public void clear()
  {
    // Once stockID is 0 and foundStock is false, modified compares the fields with zero rather
    // than with a database row.
    stockID = 0;

    previous.setEnabled(false);
    next.setEnabled(false);

    productCode.setText("");
    productName.setText("");
    warehouse.setText("");
    // Each blanking call has its own try, so a failure on one field still lets the rest of the
    // fields and the child panels be cleared.
    try{ wholeCases.setNumber("");}catch(Exception e){}
    try{ looseBottles.setNumber("");}catch(Exception e){}
    try{ totalBottles.setNumber("");}catch(Exception e){}
    try{ wholeCasesAllocated.setNumber("");}catch(Exception e){}
    try{ looseBottlesAllocated.setNumber("");}catch(Exception e){}
    try{ totalBottlesAllocated.setNumber("");}catch(Exception e){}
    try{ wholeCasesFrozen.setNumber("");}catch(Exception e){}
    try{ looseBottlesFrozen.setNumber("");}catch(Exception e){}
    try{ totalBottlesFrozen.setNumber("");}catch(Exception e){}
    try{ wholeCasesTotal.setNumber("");}catch(Exception e){}
    try{ looseBottlesTotal.setNumber("");}catch(Exception e){}
    try{ totalBottlesTotal.setNumber("");}catch(Exception e){}

    items.clear();
    purchaseOrders.clear();

    foundStock = false;

    productCode.requestFocus();
  }

  /**********************************************\
  * Description  : Called by the parent frame to *
  *                find a given stock item.      *
  * Param        : stockID, enablePrevious,      *
  *                enableNext                    *
  * Return       : NONE                          *
  \**********************************************/
  public void find(long stockID, boolean enablePrevious, boolean enableNext) throws Exception
  {
    // clear runs first because it zeroes stockID and disables both buttons; the ID and button
    // states are set after it so they survive.
    clear();

    this.stockID = stockID;

    previous.setEnabled(enablePrevious);
    next.setEnabled(enableNext);

    find();
  }

  /**********************************************\
  * Description  : Finds the stock item with the *
  *                current stock ID.             *
  * Param        : NONE                          *
  * Return       : NONE                          *
  \**********************************************/
  public void find() throws Exception
  {
    // Reset the 'found stock' flag
    foundStock = false;

    // Left joins keep the stock row even if its product or warehouse row is missing; columns 1 to
    // 9 are read by position below, so their order must match the getString and getInt calls.
    String sqlStatement =
      " select tblProduct.ProductCode," +
			"        tblProduct.ProductName,\t" +
			" tblWarehouse.Name," +
      "        tblStock.WholeCases," +
      "        tblStock.LooseBottles," +
      "        tblStock.TotalBottles," +
      "        tblStock.WholeCasesFrozen," +
      "        tblStock.LooseBottlesFrozen," +
      "        tblStock.TotalBottlesFrozen " +
			"from\t" +
			" (tblStock left join tblProduct on     " +
			"tblProduct.ID = tblStock.ProductID) left join tblWarehouse on     " +
			"tblWarehouse.ID = tblStock.WarehouseID " +
      "where\t" +
			" tblStock.ID = " + stockID;

    try
		{
			// Get the stock item details
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", sqlStatement);

			// No matching row leaves the cleared fields, foundStock false and the child panels
			// unloaded, and no exception is raised.
			if(resultSet.next())
      {
				productCode.setText(resultSet.getString(1));
				productName.setText(resultSet.getString(2));
				warehouse.setText(resultSet.getString(3));
				wholeCases.setNumber(resultSet.getInt(4));
				looseBottles.setNumber(resultSet.getInt(5));
				totalBottles.setNumber(resultSet.getInt(6));
				wholeCasesFrozen.setNumber(resultSet.getInt(7));
				looseBottlesFrozen.setNumber(resultSet.getInt(8));
				totalBottlesFrozen.setNumber(resultSet.getInt(9));

        // Remove some white space
        if(!productCode.getText().equals(""))
          productCode.setText(productCode.getText().trim());
        if(!productName.getText().equals(""))
          productName.setText(productName.getText().trim());
        if(!warehouse.getText().equals(""))
          warehouse.setText(warehouse.getText().trim());

        // Now work out the figures for the allocated stock

				// Start initializing the allocated stock
				wholeCasesAllocated.setNumber(0);
				looseBottlesAllocated.setNumber(0);
				totalBottlesAllocated.setNumber(0);

				// Get the allocated quantities of the product
        sqlStatement =
          " select tblProduct.BottlesPerCase," +
					"        SUM(tblSalesOrderItem.CasesOrdered)," +
          "        SUM(tblSalesOrderItem.BottlesOrdered) " +
          "from   tblSalesOrderItem," +
					"        tblSalesOrder," +
					"        tblStockItem," +
					"        tblProduct " +
          "where  tblSalesOrderItem.SalesOrderID = tblSalesOrder.ID and" +
					"    tblStockItem.ID = tblSalesOrderItem.StockItemID and" +
					"    tblProduct.ID = tblSalesOrderItem.ProductID and" +
					"    tblStockItem.StockID = " + stockID + " and" +
					"    tblSalesOrder.TransmitToLCB = 'T' and" +
					"    tblSalesOrder.ReceivedByLCB = 'F' group by tblProduct.BottlesPerCase";

				// A second named statement is used while the first result set is still open; it is
				// closed only after this one.
				ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", sqlStatement);

				// Only the first group is read. Total allocated bottles are cases times bottles
				// per case plus loose bottles: 3 cases, 5 bottles and 12 per case give 3 * 12 + 5
				// = 41.
				if(resultSet2.next())
				{
					int bottlesPerCase = resultSet2.getInt(1);
					wholeCasesAllocated.setNumber(resultSet2.getInt(2));
					looseBottlesAllocated.setNumber(resultSet2.getInt(3));
					totalBottlesAllocated.setNumber((wholeCasesAllocated.getNumber() * bottlesPerCase) + looseBottlesAllocated.getNumber());
				}

				// Close the result set for the sub query
				resultSet2.close();

				// Work out the totals for the stock
				wholeCasesTotal.setNumber(wholeCases.getNumber() + wholeCasesAllocated.getNumber() + wholeCasesFrozen.getNumber());
				looseBottlesTotal.setNumber(looseBottles.getNumber() + looseBottlesAllocated.getNumber() + looseBottlesFrozen.getNumber());
				totalBottlesTotal.setNumber(totalBottles.getNumber() + totalBottlesAllocated.getNumber() + totalBottlesFrozen.getNumber());

        // Set the caret position
        productCode.setCaretPosition(0);
        productName.setCaretPosition(0);
        warehouse.setCaretPosition(0);

        // Flag that the stock has been found
        foundStock = true;
			}
			resultSet.close();
		}
    catch(SQLException ex){
			// The message keeps the SQL state and vendor error code, so the text shown to the user
			// names the database failure.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

    // The child panels load the same stock ID only when the main row was found.
    if(foundStock)
    {
      try
      {
        items.find(stockID);
        purchaseOrders.find(stockID);
      }
      catch (Exception ex){
        throw ex;
      }
    }
    productCode.requestFocus();
  }

  public void add()
  {
  }

  /**
   * Only checks whether the row exists and updates it; it writes the free and frozen fields, never
   * the allocated or total ones, which find derives.
   */
  public long save() throws Exception
  {
    String sqlStatement;

    boolean exists = false;

    try{
      checkMand();
    }
    catch(Exception me)
    {
      throw me;
    }

    // Check to see if the stock exists
    sqlStatement = "select 0 from tblStock where ID = " + stockID;
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", sqlStatement);

			if(resultSet.next()) exists = true;

			resultSet.close();
  	}
		catch(SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

    sqlStatement = "";

    if(exists)  // Update Stock table
			sqlStatement =
        " update tblStock set" +
				"    WholeCases = " + wholeCases.getNumber() + "," +
				"\t     LooseBottles = " + looseBottles.getNumber() + "," +
				"\t     TotalBottles = " + totalBottles.getNumber() + "," +
				"        WholeCasesFrozen = " + wholeCasesFrozen.getNumber() + "," +
				"\t     LooseBottlesFrozen = " + looseBottlesFrozen.getNumber() + "," +
				"\t     TotalBottlesFrozen = " + totalBottlesFrozen.getNumber() +
        " where  ID = " + stockID;

		try
		{
			// The stock update and items.save run before one commit on "db", so both succeed or
			// are rolled back together.
			DatabaseManager.executeUpdate("db_statement", sqlStatement);
			items.save(stockID);
			// Commit the transaction(s)
			DatabaseManager.commit("db");
		}
		catch(SQLException ex){
			// A failing rollback is ignored so that the original error is the one thrown.
			try{DatabaseManager.rollback("db");} catch(Exception e){}
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
    catch(Exception ex){
			try{DatabaseManager.rollback("db");} catch(Exception e){}
			throw ex;
		}

    // Set after a successful save so that modified next compares with the row just written.
    foundStock = true;

		return stockID;
  }

  /**
   * Reports true if any of the six stored free or frozen numbers differs from its field, or if the
   * items panel reports changes; allocated and total fields are not compared. For example a stored
   * WholeCases of 12 against a field showing 10 gives true.
   */
  public boolean modified()
  {
    boolean modifiedFlag = false;

    int wholeCases = 0;
    int looseBottles = 0;
    int totalBottles = 0;
    int wholeCasesFrozen = 0;
    int looseBottlesFrozen = 0;
    int totalBottlesFrozen = 0;

    // Without a found record the local zeros stay, so the fields are compared with 0.
    if(foundStock)
    {
      String sqlStatement =
        " select WholeCases," +
        "        LooseBottles," +
        "        TotalBottles," +
        "        WholeCasesFrozen," +
        "        LooseBottlesFrozen," +
        "        TotalBottlesFrozen " +
        "from   tblStock " +
        "where  ID = " + stockID;

  		try
      {
  			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", sqlStatement);

  			// If the row has gone since find, the locals stay 0 and the fields are compared with
  			// zero.
  			if(resultSet.next())
        {
          wholeCases = resultSet.getInt(1);
          looseBottles = resultSet.getInt(2);
          totalBottles = resultSet.getInt(3);
          wholeCasesFrozen = resultSet.getInt(4);
          looseBottlesFrozen = resultSet.getInt(5);
          totalBottlesFrozen = resultSet.getInt(6);
        }

        resultSet.close();
      }
      catch(Exception ex){
        // A failed lookup reports "modified", so navigation offers to save before moving on.
        return true;
      }
    }

    // The locals shadow the field names, so the fields themselves are reached through this.
    if(wholeCases != this.wholeCases.getNumber()) modifiedFlag = true;
    if(looseBottles != this.looseBottles.getNumber()) modifiedFlag = true;
    if(totalBottles != this.totalBottles.getNumber()) modifiedFlag = true;
    if(wholeCasesFrozen != this.wholeCasesFrozen.getNumber()) modifiedFlag = true;
    if(looseBottlesFrozen != this.looseBottlesFrozen.getNumber()) modifiedFlag = true;
    if(totalBottlesFrozen != this.totalBottlesFrozen.getNumber()) modifiedFlag = true;

    if(items.modified()) modifiedFlag = true;

    return modifiedFlag;
  }

  /**********************************************\
  * Function     : addKeyListener                *
  * Description  : Adds the listener to all the  *
  *                fields and sub panels.        *
  * Parameters   : KeyListener                   *
  * Returns      : NONE                          *
  \**********************************************/
  @Override
  public void addKeyListener(KeyListener l){
    productCode.addKeyListener(l);
    productName.addKeyListener(l);
    warehouse.addKeyListener(l);
    wholeCases.addKeyListener(l);
    looseBottles.addKeyListener(l);
    totalBottles.addKeyListener(l);
    wholeCasesAllocated.addKeyListener(l);
    looseBottlesAllocated.addKeyListener(l);
    totalBottlesAllocated.addKeyListener(l);
    wholeCasesFrozen.addKeyListener(l);
    looseBottlesFrozen.addKeyListener(l);
    totalBottlesFrozen.addKeyListener(l);
    wholeCasesTotal.addKeyListener(l);
    looseBottlesTotal.addKeyListener(l);
    totalBottlesTotal.addKeyListener(l);

    items.addKeyListener(l);
    purchaseOrders.addKeyListener(l);
  }

  public void dialogClosed()
  {
    // Puts focus back on this panel when a dialog it opened is closed.
    requestFocus();
  }

  public String getProductCode(){
    return productCode.getText();
  }

  public String getProductName(){
    return productName.getText();
  }

  public String getWarehouse(){
    return warehouse.getText();
  }

  /**
   * These getters return the shown text, not parsed numbers, so after clear they give whatever
   * setNumber("") left in the field.
   */
  public String getWholeCases(){
    return wholeCases.getText();
  }

  public String getLooseBottles(){
    return looseBottles.getText();
  }

  public String getTotalBottles(){
    return totalBottles.getText();
  }

  public String getWholeCasesTotal(){
    return wholeCasesTotal.getText();
  }

  public String getLooseBottlesTotal(){
    return looseBottlesTotal.getText();
  }

  public String getTotalBottlesTotal(){
    return totalBottlesTotal.getText();
  }
}
