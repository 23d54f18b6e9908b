/*
 * Shows a table of products supplied by the caller for one customer, lets the user pick a listing
 * type and a listing date for each product, and then inserts the edited rows into
 * tblCustomerProductStocked. init() loads listing type names and IDs into two parallel vectors,
 * which setColumnCells hands to the listing-type combo editor. find(customerID, products) stores
 * its arguments and has the inner model build one row per product. Each edit goes through the
 * model's setValueAt, which records the row index; save() stops any open editor before the model
 * inserts each recorded row with its own commit. The column widths, renderers and editors are set
 * up again after each reload, clear or save.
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
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultCellEditor;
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
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

class MissingCustomerProductsStocked extends JPanel
{ 
 // references
 private Object  parent;
 /**
  * Owner of the error dialog shown when loading rows fails.
  */
 private JFrame  parentFrame;
 // misc
 private MissingCustomerProductsStockedModel     missingCustomerProductsStockedModel = new MissingCustomerProductsStockedModel();
 private JTable                                  missingCustomerProductsStockedTable = new JTable(missingCustomerProductsStockedModel);
 private JScrollPane                             missingCustomerProductsStockedTablePane = new JScrollPane(missingCustomerProductsStockedTable);
 /**
  * Set by find(customerID, ...) and used by the model both in every insert and in the max(ID)
  * lookup.
  */
 private long                                    customerID;
 /**
  * Product rows from the caller. The model casts element 1 to Long (product ID), elements 2 and 3
  * to String (code, name), and also casts elements 0, 4 and 5, so each inner vector needs at least
  * six elements of those types.
  */
 private Vector<Vector>				 missingProducts;
 /**
  * Both Tab key listeners set this so the Shift state can be read, then reset it to null once Tab
  * has been handled.
  */
 private KeyEvent                                lastKeyEvent;
 // lookups
 private Vector<Integer>  listingTypeIDs = new Vector<Integer>();
 /**
  * Parallel to listingTypeIDs by index; after getListingTypes, index 0 holds an empty name with ID
  * 0, followed by the names in alphabetical order.
  */
 private Vector<String>   listingTypeNames = new Vector<String>();
 
 /**
  * Builds the table and its column setup before init() has filled listingTypeNames.
  */
 MissingCustomerProductsStocked(Object parent, JFrame  parentFrame)
 {
  // initialise instance variables
  this.parent = parent;
  this.parentFrame = parentFrame; 
  // results table
  resultsTable();
  // layout
  setLayout(new BorderLayout(0,0));
  add(missingCustomerProductsStockedTablePane, BorderLayout.CENTER);
 }
 
 private void resultsTable()
 {
  missingCustomerProductsStockedTable.setPreferredScrollableViewportSize(new Dimension(470,60));
  missingCustomerProductsStockedTablePane.setPreferredSize(new Dimension(480,95));
  setColumnSizes();
  setColumnCells();
  missingCustomerProductsStockedTable.setShowHorizontalLines(false);
 }       
 
 /**
  * Column indexes 0 to 3 match the four entries of columnNames; this must be re-run after every
  * full model change, because JTable then rebuilds its columns with default widths.
  */
 private void setColumnSizes()
 {
  TableColumn column = null;
  column = missingCustomerProductsStockedTable.getColumnModel().getColumn(0);
  column.setPreferredWidth(90);
  column = missingCustomerProductsStockedTable.getColumnModel().getColumn(1);
  column.setPreferredWidth(200);
  column = missingCustomerProductsStockedTable.getColumnModel().getColumn(2);
  column.setPreferredWidth(100);
  column = missingCustomerProductsStockedTable.getColumnModel().getColumn(3);
  column.setPreferredWidth(80);
 }
  
 /**
  * Builds fresh renderers and editors on every call, so the listing combo is built over
  * listingTypeNames as it is at that moment; columns 0 and 1 get no editor because the model makes
  * only columns 2 and 3 editable.
  */
 private void setColumnCells()
 {
  // header
  TableCellRenderer headerRenderer = missingCustomerProductsStockedTable.getTableHeader().getDefaultRenderer();
  // The header's default renderer is shared by all columns, so this tooltip and the centring apply
  // to every header cell.
  if(headerRenderer instanceof DefaultTableCellRenderer) 
  { ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Products"); 
    ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(JLabel.CENTER);
  }
  
  // renderers
  MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
  renderer.setToolTipText("Product code");
  renderer.setHorizontalAlignment(JLabel.CENTER);
  missingCustomerProductsStockedTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
  renderer = new MyDefaultCellRenderer();
  renderer.setToolTipText("Product name");
  renderer.setHorizontalAlignment(JLabel.LEFT);
  missingCustomerProductsStockedTable.getColumnModel().getColumn(1).setCellRenderer(renderer); 
  renderer = new MyDefaultCellRenderer();
  renderer.setToolTipText("Type of listing");
  renderer.setHorizontalAlignment(JLabel.LEFT);
  missingCustomerProductsStockedTable.getColumnModel().getColumn(2).setCellRenderer(renderer); 

  // editors
  TextFieldList listingTypeList              = new TextFieldList(listingTypeNames);
  // The combo and the TextFieldList are both built from listingTypeNames.
  JComboBox listingTypeComboBox              = new JComboBox(listingTypeNames);  
  // Puts the TextFieldList's autocomplete field in place of the combo's own editor, so the value
  // committed is whatever text was typed rather than a selected list entry.
  AutoCompleteComboBoxEditor listingTypeAutoCompleteEditor = new AutoCompleteComboBoxEditor(listingTypeList, listingTypeComboBox);
  listingTypeComboBox.setEditor(listingTypeAutoCompleteEditor);
  // Without setEditable(true) the combo would not show the custom editor component.
  listingTypeComboBox.setEditable(true);
  ComboBoxCellEditor listingTypeCellEditor = new ComboBoxCellEditor(listingTypeComboBox);
  // Tab inside the listing editor is consumed so that focus does not leave the table, and editing
  // moves to the date column of the selected row; the target is column 3 whether or not Shift is
  // held.
  listingTypeAutoCompleteEditor.addKeyListener(new KeyAdapter()
                                               { public void keyPressed(KeyEvent ke)
                                                 {
                                                  lastKeyEvent = ke;
                                                  if(ke!=null)
                                                  {
                                                   if(ke.getKeyChar()=='\t')
                                                   {
                                                    ke.consume();
                                                    if(lastKeyEvent.isShiftDown())
                                                    { editCell(missingCustomerProductsStockedTable.getSelectedRow(), 3); }
                                                    else
                                                    { editCell(missingCustomerProductsStockedTable.getSelectedRow(), 3); }    
                                                    lastKeyEvent = null;
                                                   }
                                                  }
                                                 }
                                               }
                                              );
  missingCustomerProductsStockedTable.getColumnModel().getColumn(2).setCellEditor(listingTypeCellEditor); 

  DateTableCellRenderer dateRenderer = new DateTableCellRenderer();
  dateRenderer.setToolTipText("Listing date");
  dateRenderer.setHorizontalAlignment(JLabel.CENTER);
  missingCustomerProductsStockedTable.getColumnModel().getColumn(3).setCellRenderer(dateRenderer);
  DateTableCellEditor listingDateEditor = new DateTableCellEditor();
  // Tab in the date editor mirrors the listing editor: it is consumed and editing moves back to
  // column 2 of the selected row, whether or not Shift is held.
  listingDateEditor.addKeyListener(new KeyAdapter()
                                    { public void keyPressed(KeyEvent ke)
                                      {
                                       lastKeyEvent = ke;
                                       if(ke!=null)
                                       {
                                        if(ke.getKeyChar()=='\t')
                                        {
                                         ke.consume();
                                         if(lastKeyEvent.isShiftDown())
                                         { editCell(missingCustomerProductsStockedTable.getSelectedRow(), 2); }
                                         else
                                         { editCell(missingCustomerProductsStockedTable.getSelectedRow(), 2); }                                                    
                                         lastKeyEvent = null;
                                        }
                                       }
                                      }
                                    }
                                   );
  missingCustomerProductsStockedTable.getColumnModel().getColumn(3).setCellEditor(listingDateEditor); 
 }
 
 /**
  * Moves the viewport so that the top-left corner of the row's first cell, spacing included, sits
  * at the top-left of the visible area.
  */
 private void scrollRowToVisible(int row)
 {
  JViewport viewport = missingCustomerProductsStockedTablePane.getViewport();
  Rectangle rect = missingCustomerProductsStockedTable.getCellRect(row, 0, true);
  viewport.setViewPosition(rect.getLocation());
 }
  
 /**
  * Runs later on the event thread, so the new edit starts only after the current key event has
  * been fully handled; focus goes first to the table and then to the editor component.
  */
 private void editCell(final int row, final int column)
 { 
  EventQueue.invokeLater(new Runnable()
                         { public void run()
                           { 
                            missingCustomerProductsStockedTable.editCellAt(row, column);
                            missingCustomerProductsStockedTable.requestFocus();
                            if(column==2)
                            { ((DropdownCellEditor)missingCustomerProductsStockedTable.getCellEditor(row, column)).getComponent().requestFocus(); }
                            // This if/else is separate from the column-2 test above, so for column
                            // 2 the else branch also runs and casts that column's editor to
                            // DefaultCellEditor.
                            if(column==3)
                            { ((DateTableCellEditor)missingCustomerProductsStockedTable.getCellEditor(row, column)).getComponent().requestFocus(); }                 
                            else
                            { ((DefaultCellEditor)missingCustomerProductsStockedTable.getCellEditor(row, column)).getComponent().requestFocus(); }
                           }
                         }
                        ); 
 }
 
 /**
  * Refills the two lookup vectors in place rather than replacing them, so components already built
  * over them keep seeing the same vector objects. A SQLException is rethrown as a plain Exception
  * that carries the message, the SQL state and the error code.
  */
 private void getListingTypes() throws Exception
 {
  // reset type ids and names
  listingTypeIDs.removeAllElements();
  listingTypeNames.removeAllElements();
  
  // Entry 0 is a blank choice mapped to ID 0, which is the same ID that getListingTypeID returns
  // for an unknown name.
  listingTypeIDs.addElement(new Integer(0));
  listingTypeNames.addElement("");
  	    	   
  // query 
  String query = " select ID,"
  		+"\t Name"
  		+" from"
  		+"\t tblListingType"
  		+" order by Name";
      
  try
  { 
   // run the query
   ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
    
   // iterate the result set
   while(resultSet.next())
   {
    int listingTypeID = resultSet.getInt(1);
    String listingTypeName = resultSet.getString(2);
     // Names are trimmed so that text typed in the editor can match them exactly; a null name is
     // stored as null.
     if(listingTypeName!=null) { listingTypeName = listingTypeName.trim(); }
     
    listingTypeIDs.addElement(new Integer(listingTypeID));
    listingTypeNames.addElement(listingTypeName);
   }
      
   // release statement
   resultSet.close();
  }
  catch(SQLException ex)
  { throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:" + ex.getErrorCode()); }
 }
 
 /**
  * Linear search that returns the ID at the first index whose name equals the argument, or 0 if no
  * name does. For example, names "", Chain, Shop with IDs 0, 5, 7 give 7 for Shop and 0 for Other.
  * A null argument throws, which is why save checks for null first.
  */
 private int getListingTypeID(String listingTypeName)
 { int listingTypeID=0;
   for(int i=0; i<listingTypeNames.size(); i++) 
   { 
    if(listingTypeName.equals(listingTypeNames.elementAt(i)))
    { listingTypeID = listingTypeIDs.elementAt(i).intValue();
      break;
    }
   } 
  return(listingTypeID);
 }
 
 /**
  * Must run before any listing type can be chosen. A load failure is shown in a dialog owned by
  * Params.frame and is not rethrown, leaving the lookups with the blank entry plus any rows read
  * before the failure.
  */
 public void init()
 { 
  // get listing types
  try
  { getListingTypes();
  }
  catch(Exception ex)
  { JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
 }
 
 public void clear()
 { missingCustomerProductsStockedModel.clear();
   // The model fires a change with a null event, which JTable treats as a structure change: it
   // rebuilds its columns from the model and drops the widths, renderers and editors. These two
   // calls put them back.
   setColumnSizes();
   setColumnCells();
 }
 
 /**
  * The products vector is kept by reference and read during the reload; a null vector makes
  * executeQuery throw, and find reports that in a dialog.
  */
 public void find(long customerID, Vector<Vector> missingProducts)
 { this.customerID=customerID;
   this.missingProducts=missingProducts;
   find();
 }
 
 /**
  * Load errors are shown in a dialog rather than thrown, and the empty-table check below runs in
  * either case.
  */
 private void find()
 { 
  // load missing products
  try
  {
   // fill table
   missingCustomerProductsStockedModel.executeQuery();
   // set column sizes and cells
   setColumnSizes();
   setColumnCells();
  }
  catch(Exception e)
  { JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
  
  // With no rows, the model and the column setup are reset; otherwise the first row is selected
  // and the table takes focus, which gives editCell a selected row to work on.
  if(missingCustomerProductsStockedModel.getRowCount()<1)
  { missingCustomerProductsStockedModel.clear();
    // reset column sizes and cells to defaults
    missingCustomerProductsStockedModel.clear();
    setColumnSizes();
    setColumnCells(); 
  }
  else
  { missingCustomerProductsStockedTable.addRowSelectionInterval(0,0);
    missingCustomerProductsStockedTable.requestFocus();
  }
 }
 
 private void add()
 {
 }  
 
 /**
  * Open edits are stopped first so that the value still in the editor reaches setValueAt and is
  * counted as modified; without this, the last typed value would not be saved.
  */
 public void save() throws Exception
 {
  // stop cell editing
  if(missingCustomerProductsStockedTable.isEditing())
  { if(missingCustomerProductsStockedTable.getCellEditor() instanceof DefaultCellEditor)
    { ((DefaultCellEditor)missingCustomerProductsStockedTable.getCellEditor()).stopCellEditing(); }
    // A successful stop above removes the table's editor, so getCellEditor returns null here and
    // this test fails; at most one of the two stops runs.
    if(missingCustomerProductsStockedTable.getCellEditor() instanceof DateTableCellEditor)
    { ((DateTableCellEditor)missingCustomerProductsStockedTable.getCellEditor()).stopCellEditing(); }
  }        
  
  // Exceptions from the model propagate unchanged, and the column setup below is redone only when
  // the save succeeds.
  try
  { 
   // save table
   missingCustomerProductsStockedModel.save();
  }
  catch(Exception e)
  { throw e; }
  
  // redraw table
  setColumnSizes();
  setColumnCells();
 }
 
 private void delete() throws Exception
 {
 }
 
 /**
  * True once any cell has been set since the last load, clear or successful save.
  */
 public boolean modified()
 { return(missingCustomerProductsStockedModel.modified()); }
 
 // inner classes
 class MissingCustomerProductsStockedModel extends AbstractTableModel
 {
  /**
   * Four headers, matching the column indexes used by setColumnSizes, setColumnCells and
   * getColumnClass.
   */
  String[] columnNames = {"Code",
                          "Name",
                          "Listing",
                          "Date"
                         };
  
  /**
   * Each row is code, name, listing type name and listing date, indexed the same way as keys.
   */
  Vector<Vector<Object>>  rows                    = new Vector<Vector<Object>>(); // stores row data
  /**
   * One-element vector per row that holds its product ID as a Long, read by save through
   * getKeyValueAt(row, 0).
   */
  Vector<Vector<Object>>	keys                    = new Vector<Vector<Object>>(); // stores keys
  /**
   * Row indexes edited since the last load, with no duplicates because setValueAt checks before
   * adding.
   */
  Vector<Integer>         modifiedRows            = new Vector<Integer>(); // modified row identifiers
  
  public MissingCustomerProductsStockedModel()
  { }
  
  /**
   * Replaces all three vectors, so earlier edits and their modified marks are dropped; it then
   * builds one row per product in the caller's order and fires a full table change.
   */
  public void executeQuery() throws Exception
  { 
   // reset vectors
   rows = new Vector<Vector<Object>>();
   keys = new Vector<Vector<Object>>(); // stores keys
   modifiedRows = new Vector<Integer>(); 
   
  for(int i=0; i<missingProducts.size(); i++)
  { 
   // fetch values
   Vector product = missingProducts.elementAt(i);
   Long stockItemID = (Long)product.elementAt(0);
   Long productID = (Long)product.elementAt(1);
   String productCode = (String)product.elementAt(2);
   String productName = (String)product.elementAt(3);
   String rotationNumber = (String)product.elementAt(4);
   String bestBeforeDate = (String)product.elementAt(5);
	
   // Code and name are trimmed; nulls are kept as null.
   if(productCode!=null) { productCode = productCode.trim(); }
   if(productName!=null) { productName = productName.trim(); }
   
   // create values vector
   Vector<Object> newRow = new Vector<Object>();
   newRow.addElement(productCode);
   newRow.addElement(productName);
   // Listing type and date start empty for every row.
   newRow.addElement(null);
   newRow.addElement(null);
   // add row to rows vector
   rows.addElement(newRow);
	  
   // create key vector
   Vector<Object> newKey = new Vector<Object>();
   // Copies the product ID into a new Long that serves as the row key.
   newKey.addElement(new Long(productID.longValue()));
   // add key to keys vector
   keys.addElement(newKey);
  }
  
  // redraw table
  try
  { fireTableChanged(null); }
  catch(Exception e){ }
	      
}

  /**
   * Clearing fires the same full change as executeQuery, so callers must re-apply the column setup
   * afterwards.
   */
  public void clear()
  { rows = new Vector<Vector<Object>>();
    keys = new Vector<Vector<Object>>();
    modifiedRows = new Vector<Integer>();
    // redraw table
    try
    { fireTableChanged(null); }
    catch(Exception e){ }
  }
  
  public void addRow(int rowId)
  { 
  }

  public void deleteRow(int rowId) throws Exception
  { 
  }
  
  /**
   * Inserts one record per modified row, each with its own ID from getID and its own commit. A
   * failure rolls back the current statement and rethrows; rows already committed stay in the
   * database and modifiedRows is left as it was. The list is emptied only after every row
   * succeeds.
   */
  public void save() throws Exception
  { // transaction
    String saveStatement = "";
    // other data
    LightDateField listingDate = new LightDateField();
        

    // set up date format
    listingDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
          
    // process modified rows
    for(int row=0; row<modifiedRows.size(); row++)
    { 
     // fetch row id
     int rowId = modifiedRows.elementAt(row).intValue();
     
     // fetch modified values
     // fetch keys
     long productID = ((Long)getKeyValueAt(rowId, 0)).longValue();
     // fetch values
     String listingType = (String)getValueAt(rowId, 2);
     // Exceptions from setDate are swallowed, and the same LightDateField object is reused for
     // every row.
     try {listingDate.setDate((Date)getValueAt(rowId, 3));}
     catch(Exception e){}
     
     // fetch listing type id
     int listingTypeID = 0;
     // A null listing type is sent as ID 0, and so is a name that is not in listingTypeNames.
     if(listingType!=null) { listingTypeID=getListingTypeID(listingType); }
    
     // save to database
     try
     { 
             		  // fetch next id
             		  int ID = getID();
             		  
             		// transaction 
       		  saveStatement = " insert into tblCustomerProductStocked"
                                       +"   (CustomerID,"
                                       +"    ID,"
                                       +"    ProductID,"
                                       +"    ListingTypeID,"
                                       +"    ListingDate)"
                                       +" values ("+customerID
                                       +","+ID
                                       +","+productID
                                       +","+listingTypeID
                                       +","+ listingDate.getDBDate()
                                       +")";
                                       
       // run statement
       DatabaseManager.executeUpdate("db_statement", saveStatement);
       
       // commit changes
       DatabaseManager.commit("db");
       
       
      }
      catch(SQLException ex)
      { try
        { DatabaseManager.rollback("db"); }
        catch(Exception e){ }
        // SQL errors are rewrapped with the SQL state and vendor error code after the rollback
        // attempt; failures of the rollback itself are ignored.
        throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:" + ex.getErrorCode());
      }
      catch(Exception e)
      { try
        { DatabaseManager.rollback("db"); }
        catch(Exception inner_e){ }    
        throw e;
      }
     } 
     // clear modified rows vector 
     modifiedRows = new Vector<Integer>(); 
    }
    
    /**
     * Returns one more than the highest ID stored for customerID. For example, stored IDs 1, 2 and
     * 4 give 5. A customer with no rows gets 1, because max returns SQL NULL, which getInt reads
     * as 0.
     */
    private int getID() throws Exception
    {
     int ID = 0;
     
     // query 
     String query = " select max(ID) from"
                   +"   tblCustomerProductStocked"
                   +" where"
                   +"  CustomerID = "+customerID;
	
	try
     {           
      // run the query
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                         
      // iterate the result set
      if(resultSet.next())
      { ID = resultSet.getInt(1);
      }
      
      // release statement
       resultSet.close();
      }
      catch(SQLException ex)
      { throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:" + ex.getErrorCode()); }
    
     // increment ID
     ID++;
     return(ID);
    }
    
    // overridden methods
    public int getColumnCount()
    { return(columnNames.length); }
    
    public int getRowCount()
    { return(rows.size()); }
    
    public String getColumnName(int column)
    { if(columnNames[column]!=null)
      { return(columnNames[column]); 
      }
      else
      { return(""); 
      }
    }

    /**
     * Column 3 reports Date and the other known columns report String; indexes beyond 3 fall back
     * to Object.
     */
    public Class getColumnClass(int column)
    { if(column==0)
      { return(String.class); 
      }
      else if(column==1)
      { return(String.class); 
      }
      else if(column==2)
      { return(String.class); 
      }
      else if(column==3)
      { return(java.util.Date.class); 
      }
      else
      { return(Object.class); 
      }
    }

    /**
     * Only the listing type column (2) and the date column (3) can be edited.
     */
    public boolean isCellEditable(int row, int column)
    { if(column==2)
      { return(true); 
      }
      if(column==3)
      { return(true);
      }
      return(false); 
    }

    public Object getValueAt(int aRow, int aColumn)
    { Vector<Object> row = rows.elementAt(aRow);
      return(row.elementAt(aColumn)); 
    }  
    
    public Object getKeyValueAt(int aRow, int aColumn)
    { Vector<Object> key = keys.elementAt(aRow);
      return(key.elementAt(aColumn)); 
    }

    /**
     * Marks the row as modified on every call, even when the value is unchanged, then stores the
     * value and repaints that cell.
     */
    public void setValueAt(Object value, int row, int column)
    { if(modifiedRows.indexOf(new Integer(row))<0)
      { modifiedRows.addElement(new Integer(row));
      }
      Vector<Object> dataRow = rows.elementAt(row);
      dataRow.setElementAt(value, column);
      fireTableCellUpdated(row,column); 
    }
    
    /**
     * Changes a key without marking the row modified or firing an event.
     */
    public void setKeyValueAt(Object value, int row, int column)
    { Vector<Object> keyRow = keys.elementAt(row);
      keyRow.setElementAt(value, column); 
    }
    
    public boolean modified()
    { if(modifiedRows.isEmpty())
      { return(false);
      }
      return(true);
    }
    
 }
 
 // inner classes
 class AutoCompleteComboBoxEditor implements ComboBoxEditor
 { 
  private TextFieldList list;
  private JComboBox cb;

  /**
   * Wraps a TextFieldList so that its autocomplete text field acts as the combo's editor; the item
   * listener registered here does nothing.
   */
  AutoCompleteComboBoxEditor(TextFieldList lst, JComboBox comboBox)
  { 
   list = lst;
   cb = comboBox;
   list.addItemListener(new ItemListener()
                        { public void itemStateChanged(ItemEvent e)
                          { 
                          }
                        }
                       );
  }

  public Component getEditorComponent()
  { return list.getAutoCompleteField();
  }

  public void addActionListener( ActionListener l )
  { list.getAutoCompleteField().addActionListener(l);
  }
  
  public void addKeyListener( KeyListener l )
  { list.getAutoCompleteField().addKeyListener(l);
  }

  public void removeActionListener( ActionListener l )
  { 
  }

  public void selectAll()
  { 
  }

  /**
   * Casts the item to String, so a non-String item throws ClassCastException.
   */
  public void setItem(Object item)
  { list.getAutoCompleteField().setText((String)item); 
  }

  /**
   * Returns the typed text, which becomes the column 2 value and is mapped to an ID by name when
   * saving.
   */
  public Object getItem()
  { return list.getAutoCompleteField().getText();
  }

  public Font getFont()
  { return(list.getAutoCompleteField().getFont());
  }

  public void setFont(Font f)
  { list.getAutoCompleteField().setFont(f);
  }

 }
 
  /**
   * Formats date cells with the default locale's date format, which is created on first use; a
   * null value shows as empty text.
   */
  class DateRenderer extends DefaultTableCellRenderer 
  {
   DateFormat formatter;
   
   public DateRenderer()
   { setVerticalAlignment(JLabel.TOP);
   }
    
   public void setValue(Object value)
   {
	if (formatter == null)
	{
      formatter = DateFormat.getDateInstance();
	}
     // DateFormat.format(Object) throws IllegalArgumentException for a value that is neither a
     // Date nor a Number.
     setText((value == null) ? "" : formatter.format(value));
   }
 }
}
