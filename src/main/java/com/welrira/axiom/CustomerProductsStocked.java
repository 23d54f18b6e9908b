/*
 * A Swing panel that shows and edits the products one customer stocks, with each product's listing
 * type and listing date, backed by an inner table model that reads and writes
 * tblCustomerProductStocked through SQL text built by concatenation. init loads the listing-type
 * lookup and the delete permission, and find(long) loads the rows. A header click picks the sort
 * and reloads, the add button opens ChooseProduct, and showProduct inserts rows for a vector of
 * chosen product IDs. save(long) writes each pending row as an insert or update, while delete
 * removes stored rows from the database at once. The outer fields customerID, sortColumn,
 * sortDirection and deletedRows are shared with the inner model, so customerID must be set through
 * find(long) or save(long) before the model touches the database.
 */
package com.welrira.axiom;

import ca.ansir.swing.list.TextFieldList;

import com.welrira.textfields.LightDateField;
import com.welrira.utils.ComboBoxCellEditor;
import com.welrira.utils.DropdownCellEditor;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class CustomerProductsStocked extends JPanel
{
	/**
	 * Any object; actionSave looks up a public no-argument method named actionSave on its runtime
	 * class and calls it, so a parent without one makes that call throw NoSuchMethodException.
	 */
	private Object                 parent;
	private JFrame                 parentFrame;
	
	private CustomerProductsStockedModel customerProductsStockedModel  = new CustomerProductsStockedModel();
	private JTable                 customerProductsStockedTable        = new JTable(customerProductsStockedModel);
	private JScrollPane            customerProductsStockedTablePane    = new JScrollPane(customerProductsStockedTable);
	/**
	 * Model column index (0 code, 1 name, 2 listing, 3 date) that executeQuery turns into an ORDER
	 * BY clause; any other value leaves the query unsorted.
	 */
	private int                    sortColumn                   = 0;
	/**
	 * Either "asc" or "desc", appended as-is after the ORDER BY column; the header click handler
	 * toggles it.
	 */
	private String                 sortDirection                = "asc";
	/**
	 * Set only by find(long) and save(long), and interpolated into every select, insert, update
	 * and delete the model builds, so it scopes all database work to one customer.
	 */
	private long                   customerID;
	/**
	 * Set by the model's deleteRow when a stored record is removed, and cleared by clear and save;
	 * it keeps modified() true after deletions even when no row is pending.
	 */
	private boolean                deletedRows                  = false;
	/**
	 * Kept as a field so init can enable or disable it from Params.deleteRecordsEnabled.
	 */
	private JButton                deleteButton                 = new JButton(Images.deleteIcon);
	/**
	 * The product chooser opened by add; a new one is only created after any earlier one is
	 * closed, so at most one is open from this panel.
	 */
	private ChooseProduct          chooseProduct;
	/**
	 * Holds the key event while a Tab handler runs and is set back to null once the Tab has been
	 * handled.
	 */
	private KeyEvent               lastKeyEvent;
	
	/**
	 * Parallel to listingTypeNames: the ID at index i belongs to the name at index i, and index 0
	 * is the blank option with ID 0.
	 */
	private Vector<Integer>        listingTypeIDs               = new Vector<Integer>();
	/**
	 * The same vector object is handed to the listing combo box and its autocomplete list each
	 * time setColumnCells builds the listing editor.
	 */
	private Vector<String>         listingTypeNames             = new Vector<String>();
	
	//constructor
	CustomerProductsStocked(Object parent,JFrame parentFrame)
	{
		this.parent                          = parent;
		this.parentFrame                     = parentFrame;
		// Sizing, renderers, editors and the header listener are set up before the scroll pane is
		// added to the layout.
		resultsTable();
		setLayout(new BorderLayout(0,5));
		add(setupControlPanel(),BorderLayout.NORTH);
		add(customerProductsStockedTablePane,BorderLayout.CENTER);                            
	}
	//methods
	private JPanel setupControlPanel()                                                  
	{
		// Both buttons are fixed at 22 by 22 pixels so they stay icon-sized in the left-aligned
		// flow panel.
		JButton addButton                       = new JButton(Images.addIcon);
		addButton.setMaximumSize(new Dimension(22,22));
		addButton.setPreferredSize(new Dimension(22,22));
		addButton.setToolTipText("Add record");
		addButton.addActionListener(new ActionListener()                                 // Add button
		{public void actionPerformed(ActionEvent e) {add();}});
		deleteButton.setMaximumSize(new Dimension(22,22));
		deleteButton.setPreferredSize(new Dimension(22,22));
		deleteButton.setToolTipText("Delete record");
		deleteButton.addActionListener(new ActionListener()                              // Delete button
		{public void actionPerformed(ActionEvent e)
		{
			// delete throws when no row is selected or the database delete fails; the message is
			// shown in an error dialog rather than passed up.
			try {delete();}
			catch (Exception ex) {JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);}
		}});
		JPanel controlPanel                     = new JPanel();
		controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT,3,0));
		controlPanel.add(addButton);
		controlPanel.add(deleteButton);
		return controlPanel;
	}
	/**
	 * Sizes the table, installs the column renderers and editors, and makes a single click on a
	 * header re-sort the rows through a new query.
	 */
	private void resultsTable()               
	{
		customerProductsStockedTable.setPreferredScrollableViewportSize(new Dimension(470,60));
		customerProductsStockedTablePane.setPreferredSize(new Dimension(480,95));
		setColumnSizes();
		setColumnCells();
		customerProductsStockedTable.setShowHorizontalLines(false);
		JTableHeader th = customerProductsStockedTable.getTableHeader();
		th.addMouseListener(new MouseAdapter() {public void mouseClicked(MouseEvent e)
		{
		  TableColumnModel columnModel = customerProductsStockedTable.getColumnModel();
		  // The x position is mapped to a view column and then to a model column so the sort still
		  // follows the right data if columns are dragged; a click past the last column gives -1
		  // and is ignored.
		  int viewColumn               = columnModel.getColumnIndexAtX(e.getX());
		  int column                   = customerProductsStockedTable.convertColumnIndexToModel(viewColumn);
		  if (e.getClickCount() == 1 && column != -1)
		  {
		  	try
		  	{
	  			// Re-sorting reloads from the database, so pending edits are offered for saving
	  			// first: Cancel aborts the sort, Yes saves through the parent's actionSave, and No
	  			// lets the reload discard them.
	  			if (modified())
		  		{
						int option     = JOptionPane.showConfirmDialog(parentFrame,"Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
						if (option == JOptionPane.CANCEL_OPTION) {return;}
						if (option == JOptionPane.YES_OPTION)
			  		{	
			  			actionSave();
			  		}
		  		}
		  		// Example: with sortColumn 0 ascending, clicking Name sets column 1 ascending, and
		  		// clicking Name again switches it to descending.
		  		if (column == sortColumn)                                                       // if the same column
		  		{
		  			if (sortDirection.equals("asc")) {sortDirection = "desc";}
		  			else                             {sortDirection = "asc";}
		  		}
		  		else
		  		{
		  			sortDirection                    = "asc";
		  		}
		    	sortColumn = column;                                                            // record sort column
		      find();                                                                         // execute query
		    }
		    catch (Exception ex) {JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);}
		  }
		}});
	}
	/**
	 * Widths are set by view index in the order code, name, listing, date, matching the model's
	 * column order as long as columns have not been moved.
	 */
	private void setColumnSizes()
	{
		TableColumn column                      = null;
		column = customerProductsStockedTable.getColumnModel().getColumn(0);                      // Product Code
		column.setPreferredWidth(90);                                                                       
		column = customerProductsStockedTable.getColumnModel().getColumn(1);                      // Product Name
		column.setPreferredWidth(200);          
		column = customerProductsStockedTable.getColumnModel().getColumn(2);                      // Listing Type
		column.setPreferredWidth(100);
		column = customerProductsStockedTable.getColumnModel().getColumn(3);                      // Date
		column.setPreferredWidth(80);
	}
	/**
	 * Installs renderers for all four columns and editors for the two editable ones, listing type
	 * and date; it has to run again whenever the table rebuilds its columns.
	 */
	private void setColumnCells()
	{
  	TableCellRenderer headerRenderer        = customerProductsStockedTable.getTableHeader().getDefaultRenderer();
  	if (headerRenderer instanceof DefaultTableCellRenderer)
		{
  		((DefaultTableCellRenderer)headerRenderer).setToolTipText("Products");
  		((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
		}
  	// One renderer object is passed to columns 0, 1 and 2, so the tooltip and alignment set before
  	// each column are set on that same object.
  	MyDefaultCellRenderer renderer          = new MyDefaultCellRenderer();
  	renderer.setToolTipText("Product code");
  	renderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
  	customerProductsStockedTable.getColumnModel().getColumn(0).setCellRenderer(renderer);                    // Product Code
		renderer.setToolTipText("Product name");
		renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
		customerProductsStockedTable.getColumnModel().getColumn(1).setCellRenderer(renderer);                    // Product Name
  	renderer.setToolTipText("Type of listing");
  	renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
  	customerProductsStockedTable.getColumnModel().getColumn(2).setCellRenderer(renderer);                    // Listing Type
  	// The listing editor is an editable combo box over the listing-type names whose editor
  	// component is the autocomplete field of a TextFieldList, wrapped in a ComboBoxCellEditor for
  	// the table.
  	TextFieldList<String> listingTypeList   = new TextFieldList<String>(listingTypeNames);                   // Auto complete list
		JComboBox listingTypeComboBox           = new JComboBox(listingTypeNames);                               // Combobox model
		AutoCompleteComboBoxEditor listingTypeAutoCompleteEditor 
		                                        = new AutoCompleteComboBoxEditor(listingTypeList,listingTypeComboBox);
		listingTypeComboBox.setEditor(listingTypeAutoCompleteEditor);                                            // Set combobox editor
		listingTypeComboBox.setEditable(true);
		ComboBoxCellEditor listingTypeCellEditor
		                                        = new ComboBoxCellEditor(listingTypeComboBox);
		// Tab in the listing editor is consumed and editing moves to the date column of the
		// selected row; both the shifted and unshifted cases go there.
		listingTypeAutoCompleteEditor.addKeyListener(new KeyAdapter()                            
		{public void keyPressed(KeyEvent ke)
		{
		  lastKeyEvent = ke;
		  // getKeyChar is compared with VK_TAB because the tab key delivers the tab character as
		  // its key char.
		  if (ke != null && ke.getKeyChar() == KeyEvent.VK_TAB)
		  {
		  	ke.consume();
		    if (lastKeyEvent.isShiftDown())
		    {
		    	editCell(customerProductsStockedTable.getSelectedRow(),3);
		    }
		    else
		    {
		    	editCell(customerProductsStockedTable.getSelectedRow(),3);
		    }
		    lastKeyEvent = null;
		  }
		}});
		customerProductsStockedTable.getColumnModel().getColumn(2).setCellEditor(listingTypeCellEditor);          // Listing Type
  	// Dates use dedicated renderer and editor classes rather than the table's defaults for the
  	// Date column class.
  	DateTableCellRenderer dateRenderer      = new DateTableCellRenderer();
  	dateRenderer.setToolTipText("Listing date");
  	dateRenderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
  	customerProductsStockedTable.getColumnModel().getColumn(3).setCellRenderer(dateRenderer);                // Listing Date
		DateTableCellEditor listingDateEditor   = new DateTableCellEditor();
		// Tab in the date editor is consumed and editing moves back to the listing column of the
		// selected row, with or without Shift.
		listingDateEditor.addKeyListener(new KeyAdapter()                            
		{public void keyPressed(KeyEvent ke)
		{
		  lastKeyEvent = ke;
		  if (ke != null && ke.getKeyChar() == KeyEvent.VK_TAB)
		  {
		  	ke.consume();
		    if (lastKeyEvent.isShiftDown())
		    {
		    	editCell(customerProductsStockedTable.getSelectedRow(),2);
		    }
		    else
		    {
		    	editCell(customerProductsStockedTable.getSelectedRow(),2);
		    }
		    lastKeyEvent = null;
		  }
		}});
		customerProductsStockedTable.getColumnModel().getColumn(3).setCellEditor(listingDateEditor);
	}
	/**
	 * Moves the viewport so the top-left corner of the row's first cell becomes the view position,
	 * which puts the row at the top as far as scrolling allows.
	 */
	private void scrollRowToVisible(int row) 
	{
	  JViewport viewport                      = customerProductsStockedTablePane.getViewport();
	  Rectangle rect                          = customerProductsStockedTable.getCellRect(row,0,true);
	  viewport.setViewPosition(rect.getLocation());
	}
	/**
	 * The edit starts in a later event-queue task, so it runs after the key event that asked for
	 * it has finished; it then casts the column's editor to the type expected for that column to
	 * reach and focus its component.
	 */
	private void editCell(int row,int column)                                                                   
	{
		EventQueue.invokeLater(new Runnable()                          
				{public void run()
		{
			customerProductsStockedTable.editCellAt(row,column);                                                 // Start editing                               
			customerProductsStockedTable.requestFocus();
			if (column == 2)
			{
				((DropdownCellEditor)customerProductsStockedTable.getCellEditor(row, column)).getComponent().requestFocus();// Set focus on combobox     
			}
			if (column == 3)
			{
				((DateTableCellEditor)customerProductsStockedTable.getCellEditor(row, column)).getComponent().requestFocus();// Set focus on date field     
			}
			else
			{
				((DefaultCellEditor)customerProductsStockedTable.getCellEditor(row, column)).getComponent().requestFocus();
			}
		}});
	}
	/**
	 * Rebuilds both lookup vectors with the blank option first, then every listing type ordered by
	 * name with trimmed names; a SQLException is rethrown as a plain Exception whose message adds
	 * the SQL state and error code, as elsewhere in this class.
	 */
	private void getListingTypes() throws Exception
	{
		listingTypeIDs.removeAllElements();
		listingTypeNames.removeAllElements();
		listingTypeIDs.addElement(new Integer(0));                                                               // Blank option
		listingTypeNames.addElement("");
  	String query     = " select ID,"
								   + "\t Name from"
								   + "\t tblListingType"
								   + " order by Name";					
  	try
  	{
  		ResultSet resultSet     = DatabaseManager.executeQuery("db_statement",query);
  		while (resultSet.next()) 
  		{
  			int    listingTypeID            = resultSet.getInt(1);
  			String listingTypeName          = resultSet.getString(2); if (listingTypeName != null) listingTypeName = listingTypeName.trim();
  			listingTypeIDs.addElement(new Integer(listingTypeID));
  			listingTypeNames.addElement(listingTypeName);
  		}                                                                                                      
  		resultSet.close();                                                                                       
  	}
  	catch (SQLException ex) {throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());}
	}
	/**
	 * Linear search for the first exact name match; a name that is not found gets 0, the same ID
	 * as the blank option. Example: names ["", "Core", "Promo"] with IDs [0, 4, 7] give 7 for
	 * "Promo" and 0 for "Other". The name must not be null; save checks this before calling.
	 */
	private int getListingTypeID(String listingTypeName)
	{
		int listingTypeID                       = 0;
		for (int i = 0; i < listingTypeNames.size(); i++)
		{
			if (listingTypeName.equals(listingTypeNames.elementAt(i)))
			{
				listingTypeID                       = listingTypeIDs.elementAt(i).intValue();
				break;
			}
		}
		return listingTypeID;
	}
	/**
	 * Delegates saving to the parent by reflection; a null parameter-type array and a null
	 * argument array both count as no arguments.
	 */
	private void actionSave() throws Exception
	{
	  try
	  {
			Class[]                parameterTypes       = null;
			Object[]               arguments            = null;
			Method                 actionSaveMethod     = parent.getClass().getMethod("actionSave",parameterTypes);
			actionSaveMethod.invoke(parent,arguments);
	  }
		catch (NoSuchMethodException e)     {throw e;}
		catch (IllegalAccessException e)    {throw e;}
		catch (InvocationTargetException e) {throw (Exception)e.getCause();}
	}
	/* Public methods */
	public void init()
	{
		// Each step has its own try, so a failure reading the permission still loads listing
		// types, and the delete button then stays disabled.
		boolean deleteRecords                   = false;
  	try {deleteRecords = Params.deleteRecordsEnabled();
  	} catch (Exception ex) {JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);}
  	deleteButton.setEnabled(deleteRecords);
  	// setColumnCells, which find, clear and save each call, builds the listing editor from the
  	// vectors filled here, so init is meant to run before the table is used.
  	try {getListingTypes();                                                                                  // Load vectors with recs
  	} catch (Exception ex) {JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);}
	}
	public void clear()                                                                                        // Clear model                  
	{
		// Leaves customerID as it was; only the rows, pending-change list and deleted flag are
		// reset.
		customerProductsStockedModel.clear();
		// The model's clear fires a change event with no details, which JTable treats as a
		// structure change, rebuilding its columns from the model and dropping the widths,
		// renderers and editors set on them; setColumnSizes and setColumnCells restore them, and
		// the same pairing follows every such event in this class.
		setColumnSizes();                                                                                        // Define column sizes
		setColumnCells();                                                                                        // Define column cells
		deletedRows                  = false;                                                                        // Reset deleted rows flag
	}
	public void find(long customerID)                                                                                    
	{
		// Stored before querying because executeQuery reads this field when building its WHERE
		// clause.
		this.customerID = customerID;
		find();
	}
	/**
	 * Loads the current customer's rows in the current sort order and shows any error in a dialog
	 * instead of throwing, so callers always get control back.
	 */
	private void find()                                                                           // Executes search statement and formats result set
	{
		try
		{
      customerProductsStockedModel.executeQuery();                                                           // Get data
			setColumnSizes();                                                                                    // Define column sizes
			setColumnCells();                                                                                    // Define column cells
		}
		catch (Exception e) {JOptionPane.showMessageDialog(parentFrame,e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);}

		// Load the record data into the view                                                                  
		if (customerProductsStockedModel.getRowCount() < 1)                                                      // No records found
		{
			customerProductsStockedModel.clear();                                                                  // Clear model
			customerProductsStockedModel.clear();                                                                  // Clear model
			setColumnSizes();                                                                                  // Reset column sizes
			setColumnCells();                                                                                  // Reset column cells
		}
		else                                                                                                     // Some records found
		{
	  	// The reload has already cleared the selection, so adding the first row leaves exactly
	  	// that row selected.
	  	customerProductsStockedTable.addRowSelectionInterval(0,0);                                       // Select first row
	  	customerProductsStockedTable.requestFocus();                                                     // Focus on result table
		}
	}
	/**
	 * Opens the product chooser; the chosen products are added by showProduct.
	 */
	private void add()                                                
	{
    // An active edit is stopped first when its editor is a DefaultCellEditor or
    // DateTableCellEditor, so the typed value is stored in the model before rows are inserted and
    // indices move.
    if (customerProductsStockedTable.isEditing())
    {
    	if (customerProductsStockedTable.getCellEditor() instanceof DefaultCellEditor)
    	{
    		((DefaultCellEditor)customerProductsStockedTable.getCellEditor()).stopCellEditing();
    	}
    	if (customerProductsStockedTable.getCellEditor() instanceof DateTableCellEditor)
    	{
    		((DateTableCellEditor)customerProductsStockedTable.getCellEditor()).stopCellEditing();
    	}
    }
    if (chooseProduct != null) {chooseProduct.close();}
		chooseProduct = new ChooseProduct(this,parentFrame,ChooseProduct.mode_CUSTOMER_PRODUCT,0L,0,0L,0);
	}	
	/**
	 * For each product ID in order, the code and name are read from tblProduct and a new row is
	 * inserted just below the selected row, or at the top when nothing is selected; the listing
	 * type and date stay null, which save writes as listing type 0.
	 */
	public void showProduct(Vector<Long> selectedProductIDs) throws Exception                       // Add selected products
	{
		for (int i=0;i<selectedProductIDs.size();i++)
		{
			long productID                          = selectedProductIDs.elementAt(i).longValue();
      String productCode                      = null;
			String productName                      = null;
  		String query     = " select ProductCode,"
										   + "        ProductName"
										   + " from "
										   + "   tblProduct"
										   + " where "
										   + "  ID = "+productID;							
	  	try
	  	{
	  		ResultSet resultSet     = DatabaseManager.executeQuery("db_statement",query);
	  		// When no product has the ID, the code and name stay null and the row is still
	  		// inserted with that product ID.
	  		if (resultSet.next()) 
	  		{
	  			productCode                     = resultSet.getString(1); if (productCode != null) productCode = productCode.trim();
	  			productName                     = resultSet.getString(2); if (productName != null) productName = productName.trim();
        }
	  		resultSet.close();
	  	}
	  	catch (SQLException ex) {throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());}
			// Example: with row 2 selected the new row goes to index 3; with nothing selected it
			// goes to index 0.
			int rowId                               = 0;                                // Default
			if (customerProductsStockedTable.getSelectedRowCount() > 0)                 // There are rows selected
			{
		  	rowId                          = customerProductsStockedTable.getSelectedRow();          // Add after selected row
				rowId++;			
			}		
	  	customerProductsStockedModel.addRow(rowId);                                                                                  // Add new row after current one
	  	// The product ID goes only into key column 1, which is not displayed, and is what save
	  	// writes to ProductID.
	  	customerProductsStockedModel.setKeyValueAt(new Long(productID),rowId,1);
			customerProductsStockedModel.setValueAt(productCode,rowId,0);                                
			customerProductsStockedModel.setValueAt(productName,rowId,1);
			setColumnSizes();
			setColumnCells();
	  	// addRow's change event has cleared the selection, so only the new row ends up selected,
	  	// and the next ID in the loop is inserted just below it, keeping the chosen products in
	  	// order.
	  	customerProductsStockedTable.addRowSelectionInterval(rowId,rowId);                                         // Selected inserted row
			scrollRowToVisible(rowId);
		}
	}
	public void save(long customerID) throws Exception
	{
		// Stored first because the model's save uses customerID in every insert and update it
		// builds.
		this.customerID = customerID;
		save();
	}
	private void save() throws Exception                                                                           // Saves rows in table
	{
    // Stops an active date or DefaultCellEditor edit so its value is in the model before modified
    // rows are written.
    if (customerProductsStockedTable.isEditing())
    {
    	if (customerProductsStockedTable.getCellEditor() instanceof DefaultCellEditor)
    	{
    		((DefaultCellEditor)customerProductsStockedTable.getCellEditor()).stopCellEditing();
    	}
    	if (customerProductsStockedTable.getCellEditor() instanceof DateTableCellEditor)
    	{
    		((DateTableCellEditor)customerProductsStockedTable.getCellEditor()).stopCellEditing();
    	}
    }
		// Any failure passes to the caller, and deletedRows is then left as it was.
		try {customerProductsStockedModel.save();}
		catch (Exception e) {throw e;}
		setColumnSizes();                                                                                        // Define column sizes
		setColumnCells();                                                                                        // Define column cells
		deletedRows                  = false;                                                                        // Reset deleted rows flag
	}
	/**
	 * Deletes the selected rows from the model, and any that are stored in the database from the
	 * database as well, at once rather than at the next save.
	 */
	private void delete() throws Exception                                                // Delete 
	{
    if (customerProductsStockedTable.isEditing())
    {
    	if (customerProductsStockedTable.getCellEditor() instanceof DefaultCellEditor)
    	{
    		((DefaultCellEditor)customerProductsStockedTable.getCellEditor()).stopCellEditing();
    	}
    	if (customerProductsStockedTable.getCellEditor() instanceof DateTableCellEditor)
    	{
    		((DateTableCellEditor)customerProductsStockedTable.getCellEditor()).stopCellEditing();
    	}
    }
		int rowId                               = 0;
		if (customerProductsStockedTable.getSelectedRowCount() > 0)                                                 // Some rows are selected
		{
	  	rowId                          = customerProductsStockedTable.getSelectedRow();
	  	// The selected indices are captured once and walked from highest to lowest, so removing a
	  	// row does not shift the indices still to be removed. Example: rows 1 and 3 selected
	  	// remove 3, then 1.
	  	int[] selectRows               = customerProductsStockedTable.getSelectedRows();
	  	for (int i=(customerProductsStockedTable.getSelectedRowCount() - 1);i>=0;i--)            // Remove all selected
	  	{
	  		rowId                             = selectRows[i];
				try {customerProductsStockedModel.deleteRow(rowId);}                                     // Remove row from model
				catch (Exception e) {throw e;}
				// After each removal the selection is reset to the row just above the removed one,
				// or to row 0, while the loop keeps working from the captured indices.
				if (customerProductsStockedModel.getRowCount() > 0)                                      // More rows found
				{
		  		customerProductsStockedTable.clearSelection();                                         // Clear selected rows
					if (rowId == 0)	{customerProductsStockedTable.addRowSelectionInterval(0,0);}            // Select first row
					else            {customerProductsStockedTable.addRowSelectionInterval(rowId-1,rowId-1);}// Select one above
				}
			}
		}
		else                                                                                                     // No row selected
		{
	    // Reached when nothing is selected; the delete button's listener shows this message in an
	    // error dialog.
	    throw new Exception("No Row Selected"); 
		}
	}
  /**
   * True while any row is pending save or since a stored record was deleted; the header click
   * handler uses it to decide whether to offer saving.
   */
  public boolean modified()                                                                   
	{
		return customerProductsStockedModel.modified();                                                       
	}
  /**
   * Holds display rows of product code, product name, listing-type name and date, plus a parallel
   * key row per display row holding the record ID (Integer) and product ID (Long). modifiedRows
   * lists the indices of rows to write on save, and addRow and deleteRow shift those indices so
   * they stay aligned with rows and keys.
   */
  class CustomerProductsStockedModel extends AbstractTableModel
  {
  	String                    query;
  	/**
  	 * Shared by executeQuery and checkDBRow; each of them reassigns it before use.
  	 */
  	ResultSet                 resultSet;
  	String[]                  columnNames            = {"Code","Name","Listing","Date"};
		/**
		 * Index i of rows and index i of keys always describe the same record; every insert and
		 * removal changes both.
		 */
		Vector<Vector<Object>>    rows                   = new Vector<Vector<Object>>();                    // Rows in table
		Vector<Vector<Object>>    keys                   = new Vector<Vector<Object>>();                    // Record keys
  	/**
  	 * Row indices, each listed once, that save will insert or update; a new row or any cell edit
  	 * adds its index.
  	 */
  	Vector<Integer>           modifiedRows           = new Vector<Integer>();                    // Modified rows
  	public CustomerProductsStockedModel()
  	{
  	}
  	/**
  	 * Replaces all three vectors with fresh empty ones before querying, so earlier pending edits
  	 * are dropped even if the query then fails.
  	 */
  	public void executeQuery() throws Exception                                                            
  	{
			rows                    = new Vector<Vector<Object>>();
			keys                    = new Vector<Vector<Object>>();
			modifiedRows            = new Vector<Integer>();
			// One date field is reused to convert each row's SQL date into the value stored in the
			// model.
			LightDateField listingDate              = new LightDateField();
	  	listingDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
    	// Left joins keep stocked records whose product or listing type no longer matches, giving
    	// null code, name or listing for them; getLong returns 0 for a null product ID.
    	query           = " select tblCustomerProductStocked.ID,"
										    + "        tblProduct.ID,"
                        + "        tblProduct.ProductCode,"
  									    + "        tblProduct.ProductName,"
  									    + "        tblListingType.Name,"
  									    + "        tblCustomerProductStocked.ListingDate"
										    + " from "
										    + "   (tblCustomerProductStocked left join tblProduct on "
										    + "     tblProduct.ID = tblCustomerProductStocked.ProductID)"
										    + " left join tblListingType on "
										    + "     tblListingType.ID = tblCustomerProductStocked.ListingTypeID"
										    + " where "
										    + "  tblCustomerProductStocked.CustomerID = "+customerID;
			if (sortColumn == 0)
			{
				query                       += " order by tblProduct.ProductCode " + sortDirection;
			}
			if (sortColumn == 1)
			{
				query                       += " order by tblProduct.ProductName " + sortDirection;
			}
			if (sortColumn == 2)
			{
			  query                       += " order by tblListingType.Name " + sortDirection;
			}
			if (sortColumn == 3)
			{
			  query                       += " order by tblCustomerProductStocked.ListingDate " + sortDirection;
			}
	  	try
	  	{
	  		//Populate model for display
	  		resultSet      = DatabaseManager.executeQuery("db_statement",query);
  			while (resultSet.next()) 
  			{
  				int ID                        = resultSet.getInt(1);
  				long    productID             = resultSet.getLong(2);
  				String  productCode           = resultSet.getString(3);         if (productCode != null) productCode = productCode.trim();
  				String  productName           = resultSet.getString(4);         if (productName != null) productName = productName.trim();
  				String  listingType           = resultSet.getString(5);         if (listingType != null) listingType = listingType.trim();
  				listingDate.setDate(resultSet.getDate(6));
  					
  				//Vector for table display
  				Vector newRow               = new Vector();
  				newRow.addElement(productCode);                                                                   // product Code
  				newRow.addElement(productName);                                                                   // product Name
  				newRow.addElement(listingType);                                                                   // Listing type
  				// A date that the field renders as empty text is stored as null, so the cell shows
  				// blank and save can tell it has no date.
  				if (listingDate.getText().equals(""))         {newRow.addElement(null);}                           // date
  				else                                          {newRow.addElement(listingDate.getDate().getTime());}
  				rows.addElement(newRow);
  				
  				//Vector for record keys
  				Vector newKey               = new Vector();
  				newKey.addElement(new Integer(ID));                                                               // ID
	  			newKey.addElement(new Long(productID));                                                           // Product ID
  				keys.addElement(newKey);
        }
      	resultSet.close(); 
      	// The change event carries no details, so the table rebuilds its rows and columns from the
      	// model.
      	try {fireTableChanged(null);} catch (Exception e) {}
      }
  		catch (SQLException ex) {throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());} 
  	}
    /**
     * Empties the model without touching the database; any pending edits are lost.
     */
    public void clear()                                                                                      // Clear model                  
    {
			rows                    = new Vector<Vector<Object>>();
			keys                    = new Vector<Vector<Object>>();
	  	modifiedRows            = new Vector<Integer>();
	  	try {fireTableChanged(null);} catch (Exception e) {}
		}	
   	/**
   	 * Inserts an all-null row at rowId and marks it pending; the null record ID makes checkDBRow
   	 * report it as unstored, so save inserts it as a new record.
   	 */
   	public void addRow(int rowId)                                                                              // Add empty row to model
    {
    	//Adjust modified rows index
	  	for (int i=0;i<modifiedRows.size();i++)
			{
				// Pending indices at or after the insert point move down by one. Example: pending
				// [2, 5] with an insert at 2 become [3, 6], and then 2 is added for the new row.
				int row = modifiedRows.elementAt(i).intValue();
				if (row >= rowId)
				{
		  		modifiedRows.setElementAt(new Integer(row + 1),i);
				}
			}
			
			//Add row to display table model
    	Vector newRow = new Vector();
    	newRow.addElement(null);                                                                                          // Product Code
			newRow.addElement(null);                                                                                          // Product Name
    	newRow.addElement(null);                                                                                          // Listing type
			newRow.addElement(null);                                                                                          // Date
	  	rows.insertElementAt(newRow,rowId);

	  	//Add row to key table model
    	Vector newKey = new Vector();
    	newKey.addElement(null);                                                                                          // ID
			newKey.addElement(null);                                                                                          // Product ID
	  	keys.insertElementAt(newKey,rowId);

			//Add to modified rows list
	  	if (modifiedRows.indexOf(new Integer(rowId)) < 0)
		  {
		    modifiedRows.addElement(new Integer(rowId));                                                            // Add to modified rows
	  	}
	  	try {fireTableChanged(null);} catch (Exception e) {}
   	}
    /**
     * A row with a stored record is deleted from the database immediately and deletedRows is set;
     * a row that was never saved is only dropped from the model.
     */
    public void deleteRow(int rowId) throws Exception                                                                         // Delete row
    {
			try
			{
				if (checkDBRow(rowId))
		    {
			  	int ID = ((Integer)getKeyValueAt(rowId,0)).intValue();
			  	String delete = " delete from"
		                 			+ " tblCustomerProductStocked"
	  									+ " where "
	  									+ "  CustomerID = "+customerID
	  									+ " and "
	  									+ "    ID = "+ID;
	  			DatabaseManager.executeUpdate("db_statement",delete);
	  			deletedRows                 = true;
		  	}
			}
	  	catch (SQLException ex) {throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());}
	  	catch (Exception e) {throw e;}
			// remove is given an Integer object, so it drops that value from the list rather than
			// the element at that position.
			if (modifiedRows.indexOf(new Integer(rowId)) >= 0)
			{
		    modifiedRows.remove(new Integer(rowId));                                                            // Reset modified rows
		  }
			// Pending indices after the removed row move up by one. Example: pending [1, 4, 6]
			// with row 4 deleted become [1, 5].
			for (int i=0;i<modifiedRows.size();i++)                                                                                // Modified rows 
			{
				int row = modifiedRows.elementAt(i).intValue();                                                              // Get row value
				if (row > rowId)                                                                                             // Past deleted row
				{
		  		modifiedRows.setElementAt(new Integer(row - 1),i);
				}
			}
			rows.removeElementAt(rowId);
			keys.removeElementAt(rowId);
		  // Only the one row is reported as deleted, so the table keeps its columns, renderers and
		  // editors.
		  fireTableRowsDeleted(rowId,rowId);
		}
    /**
     * Writes each pending row in the order it was marked: rows with no stored record are inserted
     * under a new per-customer ID, the rest are updated by CustomerID and ID. The pending list is
     * cleared only after every row is written, so if one fails, all stay pending.
     */
    public void save() throws Exception                                                                                // Save table edits
		{
    	String saveStatement                    = "";
    	LightDateField listingDate              = new LightDateField();
	  	listingDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
    	for (int row=0;row<modifiedRows.size();row++)
    	{
	  		int rowId = modifiedRows.elementAt(row).intValue();
	  		// The product ID comes from key column 1, set either when the row was loaded or by
	  		// showProduct.
	  		long productID                  = ((Long)getKeyValueAt(rowId,1)).longValue();
				String listingType              = (String)getValueAt(rowId,2);
				try {listingDate.setDate((java.util.Date)getValueAt(rowId,3));
				} catch (Exception e) {}
				int listingTypeID               = 0;
				// A null listing name is written as ID 0; a name not in the loaded list also maps
				// to 0.
				if (listingType != null)        {listingTypeID = getListingTypeID(listingType);} 
	  		int ID                          = 0;
				try
				{
		  		if (!checkDBRow(rowId))                                                                                       // No such record exists
	  			{
	  				// The new ID is stored in key column 0 before the insert runs, so once the
	  				// insert has succeeded, a later save of the same row finds the record and
	  				// updates it instead of inserting again.
	  				try {ID = getID(); setKeyValueAt(new Integer(ID),rowId,0);}                                                     // Get next highest ID
	  				catch (Exception e) {throw e;}
    				saveStatement                 = " insert into "
                                       + "   tblCustomerProductStocked "
                                       + "   ("
                                       + "    CustomerID,"
                                       + "    ID,"
                                       + "    ProductID,"
                                       + "    ListingTypeID,"
                                       + "    ListingDate"
                                       + "   )"
                                       + " values (" + customerID + ","
                                       +                ID + ","
                                       +                productID + ","
                                       +                listingTypeID + ","
                                       +                listingDate.getDBDate() + ")";
            try {DatabaseManager.executeUpdate("db_statement",saveStatement);}
            catch (SQLException ex) {throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());}
	  			}
		  		else                                                                                                         // Record exists
		  		{
		  			// Existing rows keep the record ID loaded from the database or assigned on an
		  			// earlier insert.
		  			ID                            = ((Integer)getKeyValueAt(rowId,0)).intValue();                                 // Get ID from model
    				saveStatement                 = " update "
                                       + "   tblCustomerProductStocked"
                                       + " set "
                                       + "    ProductID = "       + productID + ","
                                       + "    ListingTypeID = "   + listingTypeID + ","
                                       + "    ListingDate = "     + listingDate.getDBDate()
                                       + " where "
	  						                         +"  CustomerID = "      + customerID
                                       + " and "
                                       +"    ID = "              + ID;
		              try {DatabaseManager.executeUpdate("db_statement",saveStatement);}
		              catch (SQLException ex) {throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());}
		  		}
				}
		  	catch (Exception e) {throw e;}
    	}
    	modifiedRows                 = new Vector<Integer>();                                                            // Reset modified rows
		}
		/**
		 * A row counts as stored only when its key has a record ID and a record with that ID
		 * exists for the current customerID; new rows have a null ID and return false without a
		 * query.
		 */
		private boolean checkDBRow(int rowId) throws Exception                                                   // Checks whether row exists in database
		{
			boolean DBrecord                        = false;                                                    
			if (getKeyValueAt(rowId,0) != null)                                                                      // Key values exist in model
			{
				int ID                        = ((Integer)getKeyValueAt(rowId,0)).intValue();
		  	try
		  	{
		  		String query = " select 0 from "
	     		              + "   tblCustomerProductStocked"
			                  + " where "
			                  + "  CustomerID = "+customerID
	  					        + " and "
	  					        + "    ID = "+ID;	
	  			resultSet              = DatabaseManager.executeQuery("db_statement",query);
      		if (resultSet.next())
      		{
      			DBrecord               = true;
      		}
    	  	resultSet.close();
        }
  			catch (SQLException ex) {throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());}
			}
			return DBrecord;
		}
		/**
		 * Returns one more than the highest record ID among this customer's rows, so IDs are
		 * counted per customer. Example: a highest ID of 7 gives 8, and a customer with no rows
		 * gets a SQL NULL maximum, which getInt reads as 0, giving 1.
		 */
		private int getID() throws Exception
		{
			int ID                        = 0;
	  	String query =  " select max(ID)"
    			          + " from "
    			          + "   tblCustomerProductStocked"
    			          + " where "
    			          + "  CustomerID = "+customerID;
	  	try
	  	{
	  		ResultSet resultSet     = DatabaseManager.executeQuery("db_statement",query);
	  		if (resultSet.next()) 
	  		{
        	ID                           = resultSet.getInt(1); 
        }
	  		resultSet.close();
	  	}
	  	catch (SQLException ex) {throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());}
			ID++;
			return ID;
		}
  	public int getColumnCount()                                            // return number of columns
    {
  		return columnNames.length; 
  	}
    public int getRowCount()                                               // return number of rows
    {
    	return rows.size();
 		}
    /**
     * Columns are Code, Name, Listing and Date, matching the order of values in each display row.
     */
    public String getColumnName(int column)                                // return name of column
		{
      if (columnNames[column] != null) 
      {
      	return columnNames[column];
			}
			return "";
		}
    /**
     * Column 3 reports Date so JTable treats it as a date column, though explicit renderers and
     * editors are set on it.
     */
    public Class getColumnClass(int column)                                // return class for column
    {
			if (column == 0) return String.class;
			if (column == 1) return String.class;
			if (column == 2) return String.class;
			if (column == 3) return Date.class;
			return Object.class;
		}
    /**
     * Only listing type and date can be edited; code and name change only through showProduct.
     */
    public boolean isCellEditable(int row,int column)                      // return if cell editable or not
    {
			if ((column != 2 && column != 3)) return false;
			return true;
		}
    /**
     * Reads straight from the row vector; an index outside the model throws
     * ArrayIndexOutOfBoundsException.
     */
    public Object getValueAt(int aRow,int aColumn)                         // return value in cell
    {
			Vector row = rows.elementAt(aRow);
	    return row.elementAt(aColumn);
    }
	  public Object getKeyValueAt(int aRow,int aColumn)                      // return key value in cell
    {
			Vector key = keys.elementAt(aRow);
	    return key.elementAt(aColumn);
    }
    /**
     * Every stored value marks its row pending, including values set by showProduct, so any cell
     * change is written on the next save.
     */
    public void setValueAt(Object  value,int row,int column)               // set value in cell
		{
	  	if (modifiedRows.indexOf(new Integer(row)) < 0)
		  {
		    modifiedRows.addElement(new Integer(row));                                                            // Add to modified rows
	  	}
			Vector dataRow = rows.elementAt(row);
		  dataRow.setElementAt(value,column);
			fireTableCellUpdated(row,column);
		}
	  /**
	   * Changes only the hidden key row, so it neither marks the row pending nor notifies the
	   * table.
	   */
	  public void setKeyValueAt(Object  value,int row,int column)            // set key value in cell
	  {
			Vector keyRow = keys.elementAt(row);
	  	keyRow.setElementAt(value,column);
    }
    public boolean modified()                                              // Model modified
		{
			// Pending rows or a deletion since the last save or clear both count as a change.
			if (modifiedRows.isEmpty() && ! deletedRows)
			{
				return false;
			}
			return true;
		}
  }

  /**
   * Adapts the autocomplete text field of a TextFieldList as a combo box editor, so typing in the
   * listing combo goes through that field and the combo's item is simply the field's text.
   */
  class AutoCompleteComboBoxEditor implements ComboBoxEditor 
  {
	  private TextFieldList        list;
	  private JComboBox            cb;
	
	  AutoCompleteComboBoxEditor(TextFieldList lst,JComboBox comboBox)
	  {
	    list = lst;
	    cb   = comboBox;
	    
	    // Item listener that does nothing
	    list.addItemListener( new ItemListener() 
	    {
	      // Registering this listener means item changes in the list trigger nothing further.
	      public void itemStateChanged(ItemEvent e)
	      {
        }
	    });
	  }
	
	  // get the autoCompleteEditor used by the list
	  public Component getEditorComponent() {return list.getAutoCompleteField();}
	
	  // some Listeners get added to the editor, so we have to forward those methods to the list
	  public void addActionListener(ActionListener l) {list.getAutoCompleteField().addActionListener(l);}
	  
	  /**
	   * Not part of the ComboBoxEditor interface; setColumnCells uses it to catch Tab in the
	   * listing editor.
	   */
	  public void addKeyListener(KeyListener l) {list.getAutoCompleteField().addKeyListener(l);}
	  
	  /**
	   * Listeners added through addActionListener stay attached, since removal does nothing.
	   */
	  public void removeActionListener(ActionListener l) {}
	
	  // not supported, does nothing
	  public void selectAll()  {}
	
	  // Sets the text of the auto complete field
	  public void setItem(Object item) {list.getAutoCompleteField().setText( (String) item);}
	
	  // get text from the AutoCompleteField
	  public Object getItem() {return list.getAutoCompleteField().getText();}
	
	  /**
	   * Font calls pass through to the autocomplete field so the combo box can style the visible
	   * editor.
	   */
	  public Font getFont() {return list.getAutoCompleteField().getFont();}
	
	  public void setFont(Font f) {list.getAutoCompleteField().setFont(f);}
	}
  
  /**
   * Renders a date with the default-locale date format, created on first use and then reused,
   * aligned to the top of the cell.
   */
  class DateRenderer extends DefaultTableCellRenderer 
  {
    DateFormat formatter;
    
    public DateRenderer() { super(); setVerticalAlignment(JLabel.NORTH);} 
    
    public void setValue(Object value) 
    {
      if (formatter==null)
      {
        formatter = DateFormat.getDateInstance();
      }
      // A null value shows as empty text rather than being formatted.
      setText((value == null) ? "" : formatter.format(value));
    }
  }
}
