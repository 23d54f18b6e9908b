/*
 * Presents a non-modal product picker dialog. It loads product names, brands, categories and
 * suppliers from the database into filter widgets, then runs a filtered, sorted product query
 * whose rows fill a paged table. Combo and checkbox changes, header clicks, the toolbar and Ctrl+F
 * call find(), which has the inner ChooseProductModel rebuild its SQL from the current widget
 * states, sortColumn and sortDirection, load a page and refresh the navigation controls. The mode
 * passed to the constructor decides which filters appear and which clauses the queries add.
 * Choosing rows by Ok, a double click or Enter passes their product IDs to the parent object's
 * public showProduct(Vector) method through reflection and disposes the dialog.
 */
package com.welrira.axiom;

import ca.ansir.swing.list.TextFieldList;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;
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
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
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
import java.util.Calendar;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

 /**
  * Holds the dialog's widgets and the lookup vectors that turn combo names back into database IDs.
  * It is also the key listener on the filter fields, toolbar buttons, Ok button and table, so
  * Ctrl+F, Ctrl+L, Ctrl+G, Enter and Escape work wherever the focus sits. Creating an instance is
  * the whole call sequence: the constructor builds the window, runs the first query and shows it.
  */
 class ChooseProduct implements KeyListener
{  	
  /**
   * Values compared against the mode field. In this class, purchase order fixes the supplier,
   * sales order adds the purchase-history filter, customer product always hides inactive products,
   * customer sales drops products excluded from the sales report, and parent product preselects
   * the filter combos when the window opens.
   */
  public static final int mode_PRICE_LIST = 1;
  public static final int mode_PURCHASE_ORDER = 2;
  public static final int mode_SALES_ORDER = 3;
  public static final int mode_CUSTOMER_PRODUCT = 4;
  public static final int mode_TRANSFER_ORDER = 5;
  public static final int mode_CUSTOMER_SALES = 6;
  public static final int mode_PARENT_PRODUCT = 7;
  
  /**
   * Receiver of the chosen product IDs. showProduct looks up a public method named showProduct,
   * taking a Vector, on this object's class at call time, so any object that declares such a
   * method can be passed in.
   */
  private Object parent;
  /**
   * Owner window for the dialog and for the error messages, and the frame the dialog is centred
   * on. createDialog builds a dialog only when this is a JFrame or an EscapeDialog. find() also
   * shows a wait cursor on it while a query runs.
   */
  private Window parentFrame;
  private int mode;               // 1 - Price list. 2 - Purchase order, 3 - Sales order, 4 - Customer product, 6 - sales
  /**
   * In purchase order mode every product, category and table query is restricted to this supplier,
   * and the supplier combo is left out. In parent product mode it only preselects the supplier
   * combo when the window opens. Zero skips the preselection.
   */
  private long supplierID;         
  /**
   * Read only in parent product mode, to preselect the brand combo when the window opens; zero
   * skips it.
   */
  private int brandID;
  /**
   * Customer whose sales orders define the purchase-history filter that executeQuery adds in sales
   * order mode.
   */
  private long customerID;
  /**
   * Read only in parent product mode, to preselect the category combo on open; zero skips it.
   */
  private int categoryID;
  private EscapeDialog dialog;
  
  /**
   * The table model both runs the product query and stores the page of rows shown. As an inner
   * class it reads this object's filter widgets, mode, supplierID, customerID and sort state
   * directly when it builds its SQL.
   */
  private ChooseProductModel chooseProductModel = new ChooseProductModel();
  private JTable chooseProductTable = new JTable(chooseProductModel);          
  private JButton navigateBack;            
  private JButton navigateForward;
  private JLabel navigateLabel = new JLabel();
  /**
   * Model column index whose ORDER BY executeQuery appends. The default 1 sorts by brand name,
   * then by category name.
   */
  private int sortColumn = 1;            // table sorting
  /**
   * Either "asc" or "desc". It is appended as it stands to each ORDER BY term, and the header
   * listener toggles it.
   */
  private String sortDirection = "asc";      
  /**
   * Product code filter. A non-empty value adds an exact equality test on ProductCode, not a
   * partial match. Typing here does not query by itself; the user runs the query with Ctrl+F or
   * the find button.
   */
  private TextField productCodeFilter = new TextField(8);
  /**
   * Auto-complete list built once, in createDialog, from productNames. Its text field becomes
   * productNameFilter, which loadRecordSet uses as a prefix test on each product name.
   */
  private TextFieldList<String> productNameList;
  private JTextField productNameFilter;
  private AutoCompleteComboBox brandFilter = new AutoCompleteComboBox(new Vector<String>());          
  private AutoCompleteComboBox productCategoryFilter = new AutoCompleteComboBox(new Vector<String>());
  private AutoCompleteComboBox supplierFilter = new AutoCompleteComboBox(new Vector<String>());
  /**
   * Initial value, minimum, maximum and step for the months spinner. It starts at 3 and ranges
   * from 1 to 12 months in steps of one.
   */
  private Integer value = new Integer(3), min = new Integer(1), max = new Integer(12), step = new Integer(1);
  private JCheckBox productsPurchased = new JCheckBox(" Products purchase in the past: ", false);		 // Restricts the products to those ordered
																							 // by the customer within the chosen
																						     // number of months
  private SpinnerNumberModel productsPurchasedMonthsModel = new SpinnerNumberModel(value, min, max, step);
  private JSpinner productsPurchasedMonths = new JSpinner(productsPurchasedMonthsModel);
  /**
   * When unticked, purchase and sales order queries keep only rows whose Inactive column is 'F'.
   * The box is shown only in those two modes.
   */
  private JCheckBox inactive = new JCheckBox(" Include inactive", false);
  /**
   * Enabled only while the table holds rows. find() and the name-field listener turn it on;
   * clear() and an empty find() turn it off.
   */
  private JButton okay;
  /**
   * Lowest selected row index. The selection listener updates it whenever the selection is not
   * empty. keyTyped acts on this row when the key event came from any component other than the
   * table.
   */
  private int selectedRow = 0;		
  private int previousSelectedRow = 0;		// Because when selecting a row using the keyboard you select the row before hitting enter
                                            // we need to remember what the previously selected row was in case they want to 
                                            // select a product using the keyboard.
   											
  private Vector<String> productNames = new Vector<String>();
  /**
   * brandIDs and brandNames are parallel vectors: the ID at index i belongs to the name at index
   * i. Index 0 is always the blank entry with ID 0, so combo index 0 means no brand filter. The
   * category and supplier pairs below use the same layout.
   */
  private Vector<Integer> brandIDs = new Vector<Integer>();
  private Vector<String> brandNames = new Vector<String>();
  private Vector<Integer> productCategoryIDs = new Vector<Integer>();
  private Vector<String> productCategoryNames = new Vector<String>();
  private Vector<Integer> supplierIDs = new Vector<Integer>();
  private Vector<String> supplierNames = new Vector<String>(); 

  int currentBrandIndex = 0;         // Check the indexes of the combo boxes because of an event being called when they 
                                     // contents are simply re-sorted in the background
  int currentProductCategoryIndex = 0;
	
  /**
   * Stores the arguments, then builds and shows the dialog straight away. All the fields must be
   * set before createDialog runs, because the window listener, the filter panel and the queries
   * read them.
   */
  ChooseProduct(Object parent, Window parentFrame, int mode, long supplierID, int brandID, long customerID, int categoryID)
  { 
	this.parent = parent;
    this.parentFrame = parentFrame;
    this.mode = mode;
    this.supplierID = supplierID;
    this.brandID = brandID;
    this.customerID = customerID;
    this.categoryID = categoryID;
    createDialog();
  }
    
  /**
   * Builds the whole window in a fixed order. The lookup lists come first so the combos and the
   * name list have data. Then come the name field, the dialog and its open listener, the panels,
   * the Ok button, packing and centring. init() runs last, because its find() call touches okay
   * and the navigation buttons, which must already exist.
   */
  private void createDialog()
  {
    // A load failure is shown to the user, but building carries on, so the dialog can open with
    // partly filled or empty lists.
    try
    {
      // getProductCategories must follow getBrands because it reads the brand combo's selected
      // index and selected item, which need the brand list in place.
      getProducts();
      getBrands();
      getProductCategories();
      getSuppliers();  
    }
    catch (Exception ex)
    {
      JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    
    try
    {
      // The name list is built from an array, so the names loaded above are converted here. This
      // must come after getProducts has filled the vector.
      String matches[] = productNames.toArray(new String[productNames.size()]);
      productNameList = new TextFieldList<String>(matches);
      productNameFilter = productNameList.getAutoCompleteField();
      productNameFilter.setPreferredSize(new Dimension(370, 20));   // Set the preferred height and width  
      
      // Each key release in the name field reruns the query. invokeLater pushes the work to a
      // later pass of the event queue instead of running it inside this key handler.
      productNameFilter.addKeyListener(new KeyAdapter()
	                                 {
		                               public void keyReleased ( KeyEvent ke ) 
		                               { 
			                             EventQueue.invokeLater(new Runnable()
				                         {
  	    		                       		public void run()
  	    		                       		{
  	    		                       		  try
  	    		                       		  {
  	    		                       		    // Errors are dropped here, whereas find() shows them
  	    		                       		    // in a dialog.
  	    		                       		    chooseProductModel.executeQuery();
  	    		                       		  }
  	    		                       		  catch (Exception e)
  	    		                       		  {
  	    		                       		  }
  	    		                       		  
  	    		                       		  setColumnSizes();
  	    		                       		  setColumnCells();
				                         		 
  	    		                       		  // Only the non-empty case changes controls. When
  	    		                       		  // nothing matches, the navigation buttons and Ok
  	    		                       		  // keep their earlier state; find() would hide or
  	    		                       		  // disable them.
  	    		                       		  if (chooseProductModel.getRowCount() > 0)
  	    		                       		  {
  	    		                       		    // Select the first row by default as buttons are now available
  	    		                       		    chooseProductTable.addRowSelectionInterval(0,0);
  	    		                       		    navigateBack.setVisible(true);
  	    		                       		    navigateForward.setVisible(true);
  	    		                       		    navigateLabel.setVisible(true);
  	    		                       		    navigateBack.setEnabled(false);
  	    		                       		    // Forward is enabled only if the first page did not
  	    		                       		    // reach the end of the results.
  	    		                       		    navigateForward.setEnabled(!chooseProductModel.getEndOfRecords());
  	    		                       		    okay.setEnabled(true);
  	    		                       		  }
				                         		}	
				                          });	
		                                  } 
	                                 }); 
    }
    catch (Exception ex)
    {
      // Fallback when the auto-complete list cannot be built: a plain text field. It still
      // supports the getText and getSelectionStart calls that the name filter uses, but it has no
      // key-release query listener.
      productNameFilter = new JTextField(15);
    }
                
    if (parentFrame instanceof JFrame)
    {
      dialog = new EscapeDialog((JFrame)parentFrame, "Products", false);    // false makes it non-modal
    }
    else if (parentFrame instanceof EscapeDialog)
    {
      dialog = new EscapeDialog((EscapeDialog)parentFrame, "Products", false);
    }
        
    // When the window opens in parent product mode, the combos are preset from the constructor IDs
    // by looking up their names in the loaded vectors. An ID missing from a vector gives a null
    // name. Brand is set before category because a brand change reloads the category list.
    dialog.addWindowListener(new WindowAdapter()
    	                     {
                               public void windowOpened(WindowEvent e)
                               {
                                 // Set the filter combo to use
                                 if (mode == mode_PARENT_PRODUCT)
                                 {
        	  					   if (supplierID != 0)
        	  					   {
        	  					     // The long supplier ID is narrowed to int because the lookup
        	  					     // vector holds Integer values. indexOf then compares a boxed
        	  					     // Integer by equals.
        	  					     supplierFilter.setSelectedItem(getSupplierName((int)supplierID));
        	  					   }
        	  					   if (brandID != 0)
        	  					   {
        	  					     brandFilter.setSelectedItem(getBrandName(brandID));
        	  					   }
        	  					   if (categoryID != 0)
        	  					   {
        	  					     productCategoryFilter.setSelectedItem(getProductCategoryName(categoryID));
        	  					   }
                                 }
                                 
        	  					 // Focus starts in the product code field, both here and in
        	  					 // init(), so the user can type a code immediately.
        	  					 productCodeFilter.requestFocus();
        						}     
                             });
            
    // These builders attach listeners that use okay, find() and the navigation buttons. Those
    // listeners only run once events fire, after okay has been created below.
    JToolBar toolBar = createToolBar();
    JPanel filterPanel = setupFilterPanel();
    JScrollPane resultsPane = resultsTable();
    JPanel navigationPanel = setupNavigationPanel();
    
    Box workBox = Box.createVerticalBox();
    Box filterBox = Box.createHorizontalBox();
    Box resultsBox = Box.createHorizontalBox();
    Box navigationBox = Box.createHorizontalBox();
    
    filterBox.add(filterPanel);
    resultsBox.add(resultsPane);
    navigationBox.add(navigationPanel);
      
    workBox.add(filterBox);
    workBox.add(Box.createVerticalStrut(10));
    workBox.add(resultsBox);
    workBox.add(Box.createVerticalStrut(5));
    workBox.add(navigationBox);
      
    JPanel workPanel = new JPanel();
    workPanel.add(workBox);
    workPanel.setBorder(new EmptyBorder(0, 10, 0, 10));
    
    okay = new JButton("Ok");                            
    okay.setMnemonic('O');
    okay.setEnabled(false);
    okay.setToolTipText("Accept the currently selected product(s)");
    okay.setPreferredSize(new Dimension(80,25));
      
    okay.addKeyListener(this);
    // Ok passes on the selection only when the table has rows, but it closes the dialog either
    // way.
    okay.addActionListener(new ActionListener()
                           {
                             public void actionPerformed(ActionEvent e)
                             {
                               if (chooseProductModel.getRowCount() > 0)
                               {
                                 showProduct();
                               }
                               dialog.dispose();
                             }
                           });
      
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BorderLayout());
    buttonPanel.add(okay, BorderLayout.NORTH);
    buttonPanel.setBorder(new EmptyBorder(10, 10, 0, 10));
      
    dialog.getContentPane().add(toolBar, BorderLayout.NORTH);
    dialog.getContentPane().add(workPanel, BorderLayout.CENTER);
    dialog.getContentPane().add(buttonPanel, BorderLayout.EAST);
        
    // pack() sets the dialog's final size first, because the centring below needs its width and
    // height.
    dialog.pack();
        
    // Now position the dialog at the centre of the parent frame
    Point point = parentFrame.getLocation();
    int frameHeight = parentFrame.getHeight();
    int frameWidth = parentFrame.getWidth();
    int dialogHeight = dialog.getHeight();
    int dialogWidth = dialog.getWidth();
    // The offsets put the dialog's centre over the frame's centre. For an 800x600 frame at
    // (100,50) and a 600x500 dialog, the offsets are (400-300, 300-250) = (100,50), so the dialog
    // lands at (200,100).
    int translateX = (frameWidth / 2) - (dialogWidth / 2);
    int translateY = (frameHeight / 2) - (dialogHeight / 2);
    
    point.translate(translateX, translateY);
    dialog.setLocation(point);
    
  	// The first query runs before the dialog becomes visible, so the table already holds results
  	// when it appears.
  	init();
    dialog.setVisible(true);
  }
    
  /**
   * Builds the clear, find and clear-filter buttons. Each one also carries this object's key
   * listener, so the Ctrl shortcuts keep working while a toolbar button has focus.
   */
  private JToolBar createToolBar()
  {
    JButton clearButton = new JButton(Images.clearIcon);
    clearButton.setPreferredSize(new Dimension(22,22));
    clearButton.setToolTipText("Clear");
    clearButton.addKeyListener(this);
    clearButton.addActionListener(new ActionListener()
                                  {
                                    public void actionPerformed(ActionEvent e)
                                    {
                                      clear();
                                    }
                                  });
        
    JButton clearFilterButton = new JButton(Images.clearFilterIcon);
    clearFilterButton.setPreferredSize(new Dimension(22,22));
    clearFilterButton.setToolTipText("Clear filter");
    clearFilterButton.addKeyListener(this);
    clearFilterButton.addActionListener(new ActionListener()
                                        {
                                          public void actionPerformed(ActionEvent e)
                                          {
                                            clearFilter();
                                          }
                                        });

    JButton findButton = new JButton(Images.findIcon);
    findButton.setPreferredSize(new Dimension(22,22));
    findButton.setToolTipText("Find");
    findButton.addKeyListener(this);
    
    findButton.addActionListener(new ActionListener()
                                 {
                                   public void actionPerformed(ActionEvent e)
                                   {
                                     find();
                                   }
                                 });
  
    JToolBar toolBar = new JToolBar();
    toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    toolBar.add(clearButton);
    toolBar.add(findButton);
    toolBar.addSeparator(new Dimension(10, 0));
    toolBar.add(clearFilterButton);
    toolBar.setFloatable(false);
    toolBar.setBorder(new BevelBorder(BevelBorder.RAISED));
        
    return toolBar;
  }
    
  /**
   * Wires the filter widgets' listeners, then lays out a column of labels beside a column of
   * fields. The rows depend on mode: purchase order mode has four rows and no supplier filter,
   * other modes have five, and sales order mode adds the purchase-history row beneath.
   */
  private JPanel setupFilterPanel()
  {
    brandFilter.setEditable(true);                         
    brandFilter.setBackground(Color.white);
    brandFilter.setFont(brandFilter.getFont().deriveFont(Font.PLAIN));
    brandFilter.setStrict(true);
    // The brand combo's action and item listeners share currentBrandIndex. Whichever handles a
    // change first reloads the categories and calls find(), and the other skips it.
    brandFilter.addActionListener(new ActionListener()
                                  {
                                    public void actionPerformed(ActionEvent ae)
                                    {
                                      // An enter was pressed when the combo was selected by the keyboard or an item in the combo list was selected via
                                      // the mouse so get the list of product categories whenever the option changes, but only do this if actually  
                                      // selected the option.
                                      if (brandFilter.getSelectedIndex() != currentBrandIndex)						
                                      {
                                        currentBrandIndex = brandFilter.getSelectedIndex();
                                          
                                        // Keep the current category
                                        String currProductCategory = (String)productCategoryFilter.getSelectedItem();
                                          
                                        // The category name is saved before the reload because
                                        // getProductCategories replaces the category list with the
                                        // categories for the new brand. It is reselected
                                        // afterwards only if it was not empty.
                                        try
                                        {
                                          getProductCategories();   // product categories contingent on the brand
                                        }
                                        catch (Exception ex)
                                        {
                                          JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                                        }
                                          
                                        if (currProductCategory != null && !currProductCategory.equals(""))             
                                        {
                                          productCategoryFilter.setSelectedItem(currProductCategory);
                                        }
                                      
                                        // find() runs after the category list is rebuilt, so the
                                        // query reads the restored category selection.
                                        find();
                                      }
                                    }
                                  });
    
    brandFilter.addItemListener(new ItemListener()
		                        {          
	                              public void itemStateChanged(ItemEvent ie)
	                              {
	                                // Just selected an item so get the list of product categories for the selected brand
	                                if (ie.getStateChange() == ItemEvent.SELECTED)						
		                            {
	    	                          if (brandFilter.getSelectedIndex() != currentBrandIndex)						
		                              {
	    		                        currentBrandIndex = brandFilter.getSelectedIndex();
                                          
                                          // Keep the current category
	    		                        String currProductCategory = (String)productCategoryFilter.getSelectedItem();
                                          
	    		                        try
	    		                        {
	    		                          getProductCategories();   // product categories contingent on the brand
	    		                        }
	    		                        catch (Exception ex)
	    			                    {
	  		                              JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	    			                    }
                                        if (currProductCategory != null && !currProductCategory.equals(""))             
                                        {
                                          productCategoryFilter.setSelectedItem(currProductCategory);
                                        }
                                        find();
                                      }
		                            }
		                          }
	                            });
    
    productCategoryFilter.setEditable(true);                         
    productCategoryFilter.setBackground(Color.white);
    productCategoryFilter.setFont(productCategoryFilter.getFont().deriveFont(Font.PLAIN));
    productCategoryFilter.setStrict(true);
    productCategoryFilter.addActionListener(new ActionListener()
                                            {
		                                      public void actionPerformed(ActionEvent ae)
		                                      {
   	                                            // Same index guard as the brand combo. The category
   	                                            // combo has only an action listener, and a category
   	                                            // change does not reload any other list.
   	                                            if (productCategoryFilter.getSelectedIndex() != currentProductCategoryIndex)							  
		                                        {
		                                          currentProductCategoryIndex = productCategoryFilter.getSelectedIndex();
		                                          find();
		                                        }
		                                      }
		                                    });
    
    supplierFilter.setEditable(true);                         
    supplierFilter.setBackground(Color.white);
    supplierFilter.setFont(supplierFilter.getFont().deriveFont(Font.PLAIN));
    supplierFilter.setStrict(true);
    
    supplierFilter.addActionListener(new ActionListener()
	                                 {
	    
	  	                               public void actionPerformed(ActionEvent ae)
	  	                               {
	  	              		             // The supplier combo re-queries on every action event,
	  	              		             // with no index guard. In purchase order mode
	  	              		             // executeQuery ignores it anyway.
	  	              		             find();
	  	                               }
	                                 });
        
    // Toggling inactive changes which products and categories qualify, so both lists are reloaded
    // before the new query.
    inactive.addActionListener(new ActionListener()
	                           {
	                             public void actionPerformed(ActionEvent ae)
	                             {
	                               try
	                               {
	                                 getProducts();
	                                 getProductCategories();  
	                               }
	                               catch (Exception ex)
	                               {
	                                 JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	                               }
	                               
	                               find();		          
	                             }
	                           });
      
    productsPurchased.addActionListener(new ActionListener()
                                        {  
                                          public void actionPerformed(ActionEvent ae)
		                                  {
                                            find();
		                                  }
		                                });
    
    // A spinner change re-queries even when the purchase-history box is unticked. executeQuery
    // reads the months only when the box is ticked in sales order mode.
    productsPurchasedMonths.addChangeListener(new ChangeListener()
                                              {
		                                        public void stateChanged(ChangeEvent e)
		                                        {
		                                          find();
		                                        }
		                                      });
     
    // These listeners make the Ctrl shortcuts and Enter/Escape handling in this class work from
    // every filter field.
    productCodeFilter.addKeyListener(this);
    productNameFilter.addKeyListener(this);
    brandFilter.addKeyListener(this);
    productCategoryFilter.addKeyListener(this);
    supplierFilter.addKeyListener(this);
        
    // Sales order mode starts with the purchase-history filter on. The first query therefore shows
    // only products this customer ordered within the spinner's initial 3 months.
    if (mode == mode_SALES_ORDER)
    {
      productsPurchased.setSelected(true);
    }
      
    JPanel productCodePanel = new JPanel();
    productCodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    productCodePanel.add(productCodeFilter); 
    
    JPanel productNamePanel = new JPanel();
    productNamePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    productNamePanel.add(productNameFilter);
		
    JPanel brandPanel = new JPanel();
    brandPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    brandPanel.add(brandFilter);
    
    JPanel productCategoryPanel = new JPanel();
    productCategoryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    productCategoryPanel.add(productCategoryFilter);
    // The inactive box appears only in the two modes whose product, category and table queries
    // read it.
    if (mode == mode_PURCHASE_ORDER || mode == mode_SALES_ORDER)
    {
      productCategoryPanel.add(new JLabel("     "));
      productCategoryPanel.add(inactive);
    }			
   
    JPanel supplierPanel = new JPanel();
    supplierPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    supplierPanel.add(supplierFilter);
        
    JPanel labelsPanel = new JPanel();
    // Purchase order mode leaves out the supplier row because its queries always use the fixed
    // supplierID and never read the supplier combo.
    if (mode == mode_PURCHASE_ORDER)
    {
      if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)				// Not sure why the need for different spacings
      {
    	// Under the Mac look and feel the label rows get 12 pixels of vertical gap; other setups
    	// get 8.
    	labelsPanel.setLayout(new GridLayout(4,0,0,12));
      }
      else
      {
    	labelsPanel.setLayout(new GridLayout(4,0,0,8));
      }
      labelsPanel.add(new JLabel("Product code: "));						
      labelsPanel.add(new JLabel("Product name: "));
      labelsPanel.add(new JLabel("Brand: "));
      labelsPanel.add(new JLabel("Category: "));
    }
    else
    {
      if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
      {
    	labelsPanel.setLayout(new GridLayout(5,0,0,12));
      }
      else
      {
    	labelsPanel.setLayout(new GridLayout(5,0,0,8));
      }
      labelsPanel.add(new JLabel("Product code: "));
      labelsPanel.add(new JLabel("Product name: "));
      labelsPanel.add(new JLabel("Brand: "));
      labelsPanel.add(new JLabel("Category: "));
      labelsPanel.add(new JLabel("Supplier: "));
    }
    
    JPanel fieldsPanel = new JPanel();                          
    if (mode == mode_PURCHASE_ORDER)
    {                                                   
      fieldsPanel.setLayout(new GridLayout(4,0,0,0));
      fieldsPanel.add(productCodePanel);
      fieldsPanel.add(productNamePanel);
      fieldsPanel.add(brandPanel);
      fieldsPanel.add(productCategoryPanel);
    }
    else
    {
      // Purchase order mode was handled above, so in this branch only sales order mode gets a zero
      // vertical gap between field rows. Every other mode gets 3 pixels.
      if (mode == mode_PURCHASE_ORDER || mode == mode_SALES_ORDER)
      {
        fieldsPanel.setLayout(new GridLayout(5,0,0,0));
      }
      else
      {
        fieldsPanel.setLayout(new GridLayout(5,0,0,3));
      }
      fieldsPanel.add(productCodePanel);
      fieldsPanel.add(productNamePanel);
      fieldsPanel.add(brandPanel);
      fieldsPanel.add(productCategoryPanel);
      fieldsPanel.add(supplierPanel);
    }
    
    JPanel filterDetailsPanel = new JPanel();                          
    filterDetailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    filterDetailsPanel.add(labelsPanel);
    filterDetailsPanel.add(fieldsPanel);
      
    JPanel productsPurchasedPanel = new JPanel();
    productsPurchasedPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    productsPurchasedPanel.add(productsPurchased);
    productsPurchasedPanel.add(productsPurchasedMonths);
    productsPurchasedPanel.add(new JLabel(" month(s)"));
                                               
    JPanel filterPanel = new JPanel();                        
    filterPanel.setLayout(new BorderLayout());
    filterPanel.add(filterDetailsPanel, BorderLayout.NORTH);
    // The purchase-history row is added only in sales order mode, the one mode whose query reads
    // it.
    if (mode == mode_SALES_ORDER)
    {
      filterPanel.add(productsPurchasedPanel, BorderLayout.SOUTH);
    }

    return filterPanel;
  }

  /**
   * Wraps the table in a scroll pane and attaches four things: the header sort listener, the
   * selection tracker, the double-click chooser and this key listener.
   */
  private JScrollPane resultsTable()
  {
    // Create a scroll pane.
    JScrollPane scrollpane = new JScrollPane(chooseProductTable);
      
    chooseProductTable.setPreferredScrollableViewportSize(new Dimension(560, 350));
    setColumnSizes();
    setColumnCells();
    chooseProductTable.setShowHorizontalLines(false);
                
    // Need to listen for mouse clicks on the column headers for sorting purposes.
    // Get the header so that can add a listener to enable data sorting when the 
    // the user clicks a column header.
    JTableHeader th = chooseProductTable.getTableHeader();     
  	
    th.addMouseListener(new MouseAdapter()
                        {
                          public void mouseClicked(MouseEvent e)
                          {
                            TableColumnModel columnModel = chooseProductTable.getColumnModel();
                            // getColumnIndexAtX gives a view index. convertColumnIndexToModel maps
                            // it to the model index that sortColumn and executeQuery use. A click
                            // outside any column gives -1 and is ignored.
                            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                            int column = chooseProductTable.convertColumnIndexToModel(viewColumn);
                            
                            if (e.getClickCount() == 1 && column != -1)
                            {
                              // Toggle the sort direction between ascending and descending
                              if (column == sortColumn)
                              {
                                if (sortDirection.equals("asc"))
                                {
                                  sortDirection = "desc";
                                }
                                else
                                {
                                  sortDirection = "asc";
                                }
                              }
                              else
                              {
                                sortDirection = "asc";
                              }
                            	
                              // Clicking the sorted column flips the direction; clicking any other
                              // column starts ascending. Example: with the table sorted by Brand
                              // (column 1) ascending, clicking Brand gives desc, and clicking Code
                              // then sets column 0 asc. find() then re-queries from the first
                              // page.
                              sortColumn = column;

                              find();
                            }
                          }
	                   	});		 	     
		 	     
    // cell selection (row in this case) listener	   	
    chooseProductTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
	                                                                {
                                                                      // Runs on every selection change. It first copies
                                                                      // the old selectedRow into previousSelectedRow,
                                                                      // turning a negative value into 0. It then stores
                                                                      // the new lowest selected index, ignoring empty
                                                                      // selections (-1), so selectedRow keeps its last
                                                                      // real row.
                                                                      public void valueChanged(ListSelectionEvent e)
                                                                      {
                                                                        // Get the selected cell's row
                                                                        if (selectedRow < 0)
                                                                        {
                                                                          previousSelectedRow = 0;
                                                                        }
                                                                        else
                                                                        {
                                                                          previousSelectedRow = selectedRow;
                                                                        }

                                                                        // The event fires twice. Once when moving the selection by using the keyboard and then 
                                                                        // when moving the selection by using the mouse. When selecting a row using the keyboard by using 
                                                                        // the up and down arrows it fires the first time with the previous row still selected and then fires 
                                                                        // the second time with the current row selected so will get the current row only and ignore the 
                                                                        // previous row.
                                                                        int row = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
                                                            			
                                                                        if (row >= 0)
                                                                        {
                                                                          selectedRow = row;
                                                                        }
                                                                      }
	                                                                });

    // double click listener
    chooseProductTable.addMouseListener(new MouseAdapter() 
		                                  {
	                                        public void mouseClicked(MouseEvent e) 
	                                        {
	                                          // A double click hands over every selected row and
	                                          // closes the dialog. Unlike Ok, it does not first
	                                          // check that the table has rows.
	                                          if (e.getClickCount() == 2) 
	                                          {
	    		                         	    showProduct();
                                                dialog.dispose();
	                                          }
	                                        }
		                                  }); 
    // keyboard listener
    chooseProductTable.addKeyListener(this);

    return scrollpane;
  }
        
  /**
   * Creates the back and forward page buttons, both disabled until a query sets them, and the
   * record-range label. Each button moves the model one page, reselects and focuses the first row,
   * and recomputes both enabled states from the model's position.
   */
  private JPanel setupNavigationPanel()
  {
    navigateBack = new JButton(Images.backIcon);                 
    navigateForward = new JButton(Images.forwardIcon);
    navigateBack.setToolTipText("Previous group of records");
    navigateForward.setToolTipText("Next group of records");
    navigateBack.setPreferredSize(new Dimension(22,22));
    navigateForward.setPreferredSize(new Dimension(22,22));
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
                                         // The wait cursor is reset right after the page load and
                                         // again in the catch block, so it returns to the default
                                         // on both paths.
                                         navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                         chooseProductModel.previousRecordSet();
                                         navigateBack.setCursor(Cursor.getDefaultCursor());
                                         setColumnSizes();
                                         setColumnCells();
                                         // Select the first row by default as buttons are now available
                                         chooseProductTable.addRowSelectionInterval(0,0);
                                         chooseProductTable.requestFocus();
                                       	        			      
                                         // Back stays enabled unless the page starts at row 1.
                                         // Forward stays enabled unless loading stopped at the end
                                         // of the results.
                                         if (chooseProductModel.getFirstRecordSetRow() == 1)
                                         {
                                           navigateBack.setEnabled(false);
                                         }
                                         else
                                         {
                                           navigateBack.setEnabled(true);
                                         }
                                         if (chooseProductModel.getEndOfRecords())
                                         {
                                           navigateForward.setEnabled(false);
                                         }
                                         else
                                         {
                                           navigateForward.setEnabled(true);
                                         }
                                       }
                                       catch (Exception e)
                                       {
                                         navigateBack.setCursor(Cursor.getDefaultCursor());
                                         JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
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
                                            // Forward mirrors the back button, but calls
                                            // nextRecordSet. That call does nothing once
                                            // endOfRecords is set.
                                            chooseProductModel.nextRecordSet();
                                            navigateForward.setCursor(Cursor.getDefaultCursor());
                                            setColumnSizes();
                                            setColumnCells();
                                            // Select the first row by default as buttons are now available
                                        	      chooseProductTable.addRowSelectionInterval(0,0);
                                            chooseProductTable.requestFocus();

                                        	      if (chooseProductModel.getFirstRecordSetRow() == 1)
                                            {
                                               navigateBack.setEnabled(false);
                                            }
                                            else
                                            {
                                               navigateBack.setEnabled(true);
                                            }
                                            if (chooseProductModel.getEndOfRecords())
                                            {
                                               navigateForward.setEnabled(false);
                                            }
                                            else
                                            {
                                               navigateForward.setEnabled(true);
                                            }
                                          }
                                          catch (Exception e)
                                          {
                                            navigateForward.setCursor(Cursor.getDefaultCursor());
                                            JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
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
    navPanel.setLayout(new GridLayout(0, 2, 0, 0));
    navPanel.add(navLabelPanel);
    navPanel.add(navButtonPanel);
      
    return navPanel;
  }
      
  /**
   * Preferred widths for the five model columns. The model's fireTableChanged(null) makes JTable
   * treat each reload as a structure change and rebuild its columns, losing widths and renderers.
   * Every reload or clear is therefore followed by this method and setColumnCells.
   */
  private void setColumnSizes()
  {
    TableColumn column = null; 
    
    column = chooseProductTable.getColumnModel().getColumn(0);
    column.setPreferredWidth(80); //product code
    column = chooseProductTable.getColumnModel().getColumn(1);
    column.setPreferredWidth(200);
    column = chooseProductTable.getColumnModel().getColumn(2);
    column.setPreferredWidth(100);
    column = chooseProductTable.getColumnModel().getColumn(3);
    column.setPreferredWidth(80);
    column = chooseProductTable.getColumnModel().getColumn(4);
    column.setPreferredWidth(100);
  }
      
  /**
   * Centres the header text and gives each column its own renderer with a tooltip. Code, ABV and
   * size are centred; brand and category are left-aligned. This must be reapplied after each
   * column rebuild, like the widths.
   */
  private void setColumnCells()
  {
    // Set the cell renderers
    TableCellRenderer headerRenderer = chooseProductTable.getTableHeader().getDefaultRenderer();
    // The header changes apply only when the header's default renderer is a
    // DefaultTableCellRenderer.
    if (headerRenderer instanceof DefaultTableCellRenderer)
    {
      ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Products");
      ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
    }

    MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Product code");
    renderer.setHorizontalAlignment(SwingConstants.CENTER);
    chooseProductTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Brand");
    renderer.setHorizontalAlignment(SwingConstants.LEFT);
    chooseProductTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Product category");
    renderer.setHorizontalAlignment(SwingConstants.LEFT);
    chooseProductTable.getColumnModel().getColumn(2).setCellRenderer(renderer);
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Product ABV");
    renderer.setHorizontalAlignment(SwingConstants.CENTER);
    chooseProductTable.getColumnModel().getColumn(3).setCellRenderer(renderer);
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Product case size");
    renderer.setHorizontalAlignment(SwingConstants.CENTER);
    chooseProductTable.getColumnModel().getColumn(4).setCellRenderer(renderer);
  }
	 
  /**
   * Reloads productNames with one query whose WHERE clause depends on mode. Purchase order
   * restricts to supplierID, and to active rows when inactive is unticked. Sales order adds only
   * the active test, and only when inactive is unticked. Customer product always adds it. Other
   * modes load every product. Names are trimmed and null names skipped.
   */
  private void getProducts() throws Exception
  {
    // Get the products which are to be used to initialise the auto complete field
    productNames = new Vector<String>();
    
    String query = " select ProductName" +
		           " from   tblProduct";

    if (mode == mode_PURCHASE_ORDER)
    {
      // Example: in purchase order mode with supplierID 7 and inactive unticked, the query ends
      // with where SupplierID = 7 and Inactive = 'F' order by ProductName.
      query = query + " where  SupplierID = " + supplierID; 
    	 	 
      if (!inactive.isSelected())          
      {
        query = query + " and    Inactive = 'F'";
      }      
    }
    
    else if (mode == mode_SALES_ORDER)
    {
      if (!inactive.isSelected())          
      {
        query = query + " where  Inactive = 'F'";
      }
    }
    
    else if (mode == mode_CUSTOMER_PRODUCT)
    {
      query = query + " where  Inactive = 'F'";
    }

    query = query + " order by ProductName";
    
    try
    {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
      
      while (resultSet.next())
      {
        String productName = resultSet.getString(1);
        if (productName != null)
        {
          productNames.addElement(productName.trim());
        }
      }
      resultSet.close();
    }
    catch (SQLException ex)
    {
      // An SQLException is rethrown as a plain Exception whose message carries the driver message,
      // the SQL state and the vendor error code. Callers show that message in an error dialog.
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }
	}
 
 /**
  * Looks up a name from an ID through the parallel vectors. The int is boxed to Integer for
  * indexOf, the first match wins, and an unknown ID returns null. ID 0 finds the blank entry.
  */
 private String getBrandName(int brandID)
 {
   String brandName = null;

   int i = brandIDs.indexOf(brandID);
   if (i >= 0)
   {
     brandName = brandNames.elementAt(i);
   }

   return brandName;
 }

 /**
  * Looks up an ID from a name. An unknown or null name returns 0, and the blank name at index 0
  * also maps to 0, so both mean no brand. If two brands share a name, the first one's ID is used.
  */
 private int getBrandID(String brandName)
 {
   Integer brandID = new Integer(0);

   int i = brandNames.indexOf(brandName);
   if (i >= 0)
   {
     brandID = brandIDs.elementAt(i);
   }

   return brandID.intValue();
 }

 /**
  * Clears and refills the brand vectors with the blank entry first, then every brand ordered by
  * name. It passes the names to the combo and fixes the combo's height at 20 pixels with a width
  * of at least 158. A null brand name is stored as null, not skipped, so the two vectors stay
  * aligned.
  */
 private void getBrands() throws Exception
 {
	brandIDs.removeAllElements();
	brandNames.removeAllElements();
   
	// Add a blank option so that can search on both null and an actual brand -
	// add the blank at the start of the array list
	brandIDs.addElement(new Integer(0));
	brandNames.addElement("");

    // Get the brands
    String query = " select ID," +
 		           "\t Name " +
 		           "from\t tblBrand" +
 		           " order by Name";
    
    try
    {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
      
      while (resultSet.next())
      {
        int brandID = resultSet.getInt(1);
        String brandName = resultSet.getString(2);
        if (brandName != null)
        {
          brandName = brandName.trim();
        }

        brandIDs.addElement(new Integer(brandID));
        brandNames.addElement(brandName);
      }
      resultSet.close();
    }
    catch (SQLException ex)
    {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }
 	
 	brandFilter.setDataList(brandNames);
 	
 	// force width to an 'utterly rubbish approximation of a maximum text length' 
 	// in order to stop panel growing and shrinking as different items selected 
 	// from the combos.
 	int width = (int)brandFilter.getPreferredSize().getWidth();
 	// Example: a combo that prefers 120 pixels is widened to 158; one that prefers 200 keeps 200.
 	if (width < 158)
 	{
 	  width = 158;
 	}
 	brandFilter.setPreferredSize(new Dimension(width, 20));
 }
 
 private String getProductCategoryName(int productCategoryID)
 {
   String productCategoryName = null;

   int i = productCategoryIDs.indexOf(productCategoryID);
   if (i >= 0)
   {
     productCategoryName = productCategoryNames.elementAt(i);
   }

   return productCategoryName;
 }

 private int getProductCategoryID(String productCategoryName)
 {
   Integer productCategoryID = new Integer(0);

   int i = productCategoryNames.indexOf(productCategoryName);
   if (i >= 0)
   {
     productCategoryID = productCategoryIDs.elementAt(i);
   }

   return productCategoryID.intValue();
 }

 /**
  * Refills the category vectors with the blank entry plus every category used by at least one
  * product that matches the current restrictions. Those are the fixed supplier in purchase order
  * mode, the selected brand, and active-only tests that follow the same mode rules as getProducts.
  * With no restriction, every category is listed.
  */
 private void getProductCategories() throws Exception
 {
  	productCategoryIDs.removeAllElements();
  	productCategoryNames.removeAllElements();
 	
	// Add a blank option so that can search on both null and an actual category
 	productCategoryIDs.addElement(new Integer(0));
 	productCategoryNames.addElement("");
 	
    // Get the product categories
    String query = " select ID," +
		           "\t Name " +
		           "from\t tblProductCategory";
    
    String productWhereClause = null;

    if (mode == mode_PURCHASE_ORDER)		// must have this in order to initialise the product category array
    {
      if (productWhereClause == null)
      {
        productWhereClause = " where   SupplierID = " + supplierID; 
      }
      else
      {
        productWhereClause = productWhereClause + " and   SupplierID = " + supplierID; 
      }
    }
    // Reads the brand combo, which is why brand changes call this method to narrow the list.
    // Example: brand ID 3 in sales order mode with inactive unticked builds where BrandID = 3 and
    // Inactive = 'F' as the product clause.
    if (brandFilter.getSelectedIndex() != 0)
    {
      if (productWhereClause == null)
      {
        productWhereClause = " where BrandID = " + getBrandID((String)brandFilter.getSelectedItem());
      }
      else
      {
        productWhereClause = productWhereClause + " and BrandID = " + getBrandID((String)brandFilter.getSelectedItem());
      }
    }
    if (mode == mode_PURCHASE_ORDER || mode == mode_SALES_ORDER)
    {
      if (!inactive.isSelected())          
      {
        if (productWhereClause == null)
        {
          productWhereClause = " where Inactive = 'F'";
        }
        else
        {
          productWhereClause = productWhereClause + " and Inactive = 'F'";
        }
      }
    }
    
    else if (mode == mode_CUSTOMER_PRODUCT)
    {
      if (productWhereClause == null)
      {
        productWhereClause = " where Inactive = 'F'";
      }
      else
      {
        productWhereClause = productWhereClause + " and Inactive = 'F'";
      }
    }
    
    if (productWhereClause != null)
    {
      // Only the category list itself is filtered. A nested subquery over tblProduct keeps the
      // categories that at least one qualifying product points to; the example above gives where
      // ID in (select DISTINCT ProductCategoryID from tblProduct where BrandID = 3 and Inactive =
      // 'F').
      query = query + " where  ID in (select DISTINCT ProductCategoryID from tblProduct " + productWhereClause + ")"; 
    }
 	         
    query = query + " order by Name";
    
    try
    {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
      
      while (resultSet.next())
      {
        int productCategoryID = resultSet.getInt(1);
        String productCategoryName = resultSet.getString(2);
        if (productCategoryName != null)
        {
          productCategoryName= productCategoryName.trim();
        }

        productCategoryIDs.addElement(new Integer(productCategoryID));
        productCategoryNames.addElement(productCategoryName);
      }
      resultSet.close();
    }
    catch (SQLException ex)
    {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }
 	
 	productCategoryFilter.setDataList(productCategoryNames);
 	
 	int width = (int)productCategoryFilter.getPreferredSize().getWidth();
 	if (width < 158)
 	{
 	  width = 158;
 	}
 	productCategoryFilter.setPreferredSize(new Dimension(width, 20));
 }
  
 /**
  * Same reverse lookup as getBrandName, over the supplier vectors. It returns null for an unknown
  * ID.
  */
 private String getSupplierName(int supplierID)
 {
   String supplierName = null;

   int i = supplierIDs.indexOf(supplierID);
   if (i >= 0)
   {
     supplierName = supplierNames.elementAt(i);
   }

   return supplierName;
 }

 /**
  * Same lookup as getBrandID. It returns 0 for the blank entry, an unknown name or a null name.
  */
 private int getSupplierID(String supplierName)
 {
   Integer supplierID = new Integer(0);

   int i = supplierNames.indexOf(supplierName);
   if (i >= 0)
   {
     supplierID = supplierIDs.elementAt(i);
   }

   return supplierID.intValue();
 }

 /**
  * Same refill pattern as getBrands, limited to tblSupplier rows whose SupplierType is 1. It also
  * enforces the same 158-pixel minimum width.
  */
 private void getSuppliers() throws Exception
 {
   supplierIDs.removeAllElements();
   supplierNames.removeAllElements();
   
   // Add a blank option so that can search on both null and an actual supplier - add the blank at the start of the array list
   supplierIDs.addElement(new Integer(0));
   supplierNames.addElement("");

   // Get the suppliers
   String query = " select ID," +
		          "\t Name " +
		          "from\t tblSupplier" +
                  " where  SupplierType = 1" + 
		          " order by Name";
   
   try
   {
     ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
     
     while (resultSet.next())
     {
       int supplierID = resultSet.getInt(1);
       String supplierName = resultSet.getString(2);
       if (supplierName != null)
       {
    	 supplierName = supplierName.trim();
       }

       supplierIDs.addElement(new Integer(supplierID));
       supplierNames.addElement(supplierName);
     }
     resultSet.close();
   }
   catch (SQLException ex)
   {
     throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
   }
   
   supplierFilter.setDataList(supplierNames);
	
   // force width to an 'utterly rubbish approximation of a maximum text length' 
   // in order to stop panel growing and shrinking as different items selected 
   // from the combos.
   int width = (int)supplierFilter.getPreferredSize().getWidth();
   if (width < 158)
   {
	 width = 158;
   }
   supplierFilter.setPreferredSize(new Dimension(width, 20));
 }

 /**
  * Collects the product ID of each selected row from the model's key vector and passes them, as a
  * Vector<Long> in ascending row order, to the parent's showProduct. Lookup or invocation
  * failures, including exceptions thrown inside the parent's method, are printed and swallowed.
  * The callers dispose the dialog regardless.
  */
 private void showProduct()
 {
   try
   {
     Vector<Long> productIDs = new Vector<Long>();
     
     // Get all the selected rows
     for (int i = 0; i < chooseProductTable.getSelectedRowCount(); i++)
     {
	   // Get the product code
	   int rowId = chooseProductTable.getSelectedRows()[i];
	   
       // Returns the primary key from a column.
       long productID = chooseProductModel.getKeyValueAt(rowId);
       
       productIDs.addElement(new Long(productID));
     }
   
     Class[] parameterTypes = new Class[] {Vector.class}; 
     Object[] arguments = new Object[] {productIDs};
           
     // getMethod finds only public methods, and it needs the parameter declared as exactly Vector.
     // A method taking a List or a subclass would not match.
     Method showProductMethod = parent.getClass().getMethod("showProduct", parameterTypes);
     
     showProductMethod.invoke(parent, arguments);
   }
   catch (NoSuchMethodException e)
   {
     // Method does not exist
     e.printStackTrace();
   }
   catch (IllegalAccessException e)
   {
     // Method not allowed to be invoked
     e.printStackTrace();
   }
   catch (InvocationTargetException e)
   {
     // Wrap the exceptions thrown by the called method
     e.printStackTrace();
   }
 }

 /**
  * Keyboard shortcuts shared by every component this object listens to: Ctrl+F runs find, Ctrl+L
  * clears everything, and Ctrl+G clears only the filters. The key and its modifiers become one
  * KeyStroke so a single equals covers both. Ctrl combined with another modifier, such as
  * Ctrl+Shift+F, matches none of them.
  */
 public void keyPressed(KeyEvent ke)
 {
   KeyStroke keyStroke = KeyStroke.getKeyStroke(ke.getKeyCode(), ke.getModifiers());
   KeyStroke ctrlF = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK);
   KeyStroke ctrlL = KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK);
   KeyStroke ctrlG = KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_MASK);
   
   if (keyStroke.equals(ctrlF))
   {
     find();
   }
   if (keyStroke.equals(ctrlL))
   {
     clear();
   }
   if (keyStroke.equals(ctrlG))
   {
     clearFilter();
   }
 }
  
 /**
  * Intentionally empty; only presses and typed characters are handled. The name field has its own
  * release listener.
  */
 public void keyReleased(KeyEvent ke)
 {
 }
  
 /**
  * Enter hands over the selection and closes the dialog. Escape only closes it. Enter is ignored
  * while the table is empty.
  */
 public void keyTyped(KeyEvent ke)
 {
   if (chooseProductModel.getRowCount() > 0)
   {
     int rowID = selectedRow;
     
     // If the current focus owner is the table then a cell has been selected by using the arrow keys and have heard of any events firing, or at least 
     // the right events firing so need to use the previous row. Problem occurs if the user switches the focus backwards from the table onto 
     // a different component then the selected focus becomes wrong.
     if (ke.getSource() instanceof JTable)
     {
       // Example: row 3 is selected and Enter is typed in the table. JTable's own Enter binding
       // moves the selection to row 4 first, so selectedRow is 4 and previousSelectedRow is 3.
       // rowID becomes 3, and with one row selected the selection is put back on row 3 before
       // showProduct reads it.
       rowID = previousSelectedRow;
     }

     if (rowID < 0)
     {
       rowID = 0;
     }
     
     if (ke.getKeyChar() == '\n')
     {
       // The reset applies only to a single selection coming from the table, with an index inside
       // the current page. A multi-row selection is passed on unchanged.
       if ((ke.getSource() instanceof JTable) && (chooseProductTable.getSelectedRowCount() == 1) &&
           (rowID < chooseProductTable.getRowCount()))
       {
         chooseProductTable.setRowSelectionInterval(rowID, rowID);
       }
       showProduct();
       dialog.dispose();
     }    
   }
   // VK_ESCAPE has the value 27, the escape character that key-typed events deliver for the Escape
   // key.
   if (ke.getKeyChar() == KeyEvent.VK_ESCAPE)
   {
 	dialog.dispose();  
   }               
 }
  
 /**
  * Runs the first query and puts focus in the product code field. createDialog calls it just
  * before showing the dialog.
  */
 public void init()
 {
   find();
   productCodeFilter.requestFocus();        
 }

 /**
  * Empties the text filters, moves each combo back to its blank entry and unticks purchase
  * history. It does not run a query itself, and it leaves the inactive box and the sort order
  * unchanged.
  */
 public void clearFilter()
 {
   productCodeFilter.setText("");
   productNameFilter.setText("");
   brandFilter.setSelectedIndex(0);
   productCategoryFilter.setSelectedIndex(0);
   supplierFilter.setSelectedIndex(0);
   productsPurchased.setSelected(false);
 }
  
 public void clear()
 {
   okay.setEnabled(false);
        
   clearFilter();
        
   // The model clear empties only rows and keys. Page counters stay as they are until the next
   // executeQuery resets them.
   chooseProductModel.clear();
   setColumnSizes();
   setColumnCells();

   navigateBack.setVisible(false);
   navigateForward.setVisible(false);
   navigateLabel.setVisible(false);
 }
  
 /**
  * Runs the current query from the first page and updates the controls. Wait cursors show on the
  * parent, the dialog and the table header, and a failure opens an error dialog. Then it shows
  * either an emptied table with hidden navigation and a status message, or the first row selected
  * with navigation visible. pack() finally resizes the dialog to fit.
  */
 public void find()
 {
   parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
   dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
   chooseProductTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

   try
   {
      chooseProductModel.executeQuery();
   }
   catch (Exception e)
   {
     JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
   }

   setColumnSizes();
   setColumnCells();
   if (chooseProductModel.getRowCount() < 1)
   {
     chooseProductModel.clear();
     chooseProductModel.clear();
     setColumnSizes();
     setColumnCells();
     navigateBack.setVisible(false);
     navigateForward.setVisible(false);
     navigateLabel.setVisible(false);
     okay.setEnabled(false);
     Params.navigation.setStatus("No matching entries found");
   }
   else
   {
	 // Select the first row by default as buttons are now available
	 chooseProductTable.addRowSelectionInterval(0,0);
     chooseProductTable.requestFocus();		

	 navigateBack.setVisible(true);
	 navigateForward.setVisible(true);
     navigateLabel.setVisible(true);
     // A new query always starts on the first page, so back is disabled. Forward is enabled only
     // when more rows remain.
     navigateBack.setEnabled(false);
     if (!chooseProductModel.getEndOfRecords())
     {
	   navigateForward.setEnabled(true);
     }
     okay.setEnabled(true);
   }

   parentFrame.setCursor(Cursor.getDefaultCursor());
   dialog.setCursor(Cursor.getDefaultCursor());
   chooseProductTable.getTableHeader().setCursor(Cursor.getDefaultCursor());

   dialog.pack();
 }

 /**
  * Lets the owner dismiss the dialog; the null check covers a dialog that was never built.
  */
 public void close()
 {
   if (dialog != null)
   {
     dialog.dispose();
   }
 }

 /**
  * Holds one page of rows for the table plus a parallel vector of product IDs. It pages by
  * re-running the stored query and skipping rows already passed, rather than keeping a result set
  * open between pages. executeQuery must run before nextRecordSet or previousRecordSet, because it
  * builds the SQL both reuse.
  */
 class ChooseProductModel extends AbstractTableModel
 {
  /**
   * Full select with joins, filters and ORDER BY. executeQuery rebuilds it, and both paging
   * methods reuse it.
   */
  String query;
  /**
   * Same joins and filters without the ORDER BY. It runs once per executeQuery to get the total
   * shown in the record label.
   */
  String countQuery;
  /**
   * Shared by getNumRecords and the paging methods. loadRecordSet reads from whichever result the
   * paging method has just opened, and that method closes it afterwards.
   */
  ResultSet resultSet;
  String columnNames[] = {"Code", "Brand", "Category", "ABV(%)", "Size"};
  /**
   * Each inner vector holds the five display strings in column order. keys at index i is the
   * product ID of rows at index i.
   */
  Vector<Vector<Object>> rows = new Vector<Vector<Object>>(); 
  Vector<Long> keys = new Vector<Long>();
  /**
   * Set by loadRecordSet when the results run out. nextRecordSet does nothing while it is true;
   * only executeQuery and previousRecordSet clear it.
   */
  boolean endOfRecords = false;
  /**
   * One-based position of the current page's first row; 1 means the first page.
   */
  int firstRecordSetRow = 1; 
  /**
   * Running count of rows loaded up to the end of the current page. nextRecordSet skips this many
   * result rows before loading.
   */
  int lastRecordSetRow = 0;
  /**
   * Total from the count query, shown as the [of N] part of the label.
   */
  int numRecords = 0;
  /**
   * Number of rows on the current page. previousRecordSet subtracts it to find the start of the
   * page before.
   */
  int numCurrentSetRows = 0;
  /**
   * Page size: the most rows loadRecordSet reads into one page.
   */
  int numRecordSetRows = 500000;
 	
  public ChooseProductModel()
  {
  }
          
  /**
   * Builds the select and count SQL from mode and the filter widgets, and sets the ORDER BY from
   * sortColumn and sortDirection. It then fetches the total, resets paging to the start and loads
   * the first page. Count errors are shown but do not stop loading; errors from loading the page
   * are rethrown to the caller.
   */
  public void executeQuery() throws Exception
  {
    query = " select tblProduct.ID," +
  	   	    "        tblProduct.ProductCode," +
   	        "        tblProduct.ProductName," +
            "        tblBrand.Name," +
  		    "        tblProductCategory.Name," +
            "        tblProduct.AlcoholByVolume," +
            "        tblProduct.BottlesPerCase," +
            "        tblProduct.VolumeOfLiquid " +
            "from   (tblProduct left join tblBrand on" +
            "     tblBrand.ID = tblProduct.BrandID) left join tblProductCategory on" +
            "     tblProductCategory.ID = tblProduct.ProductCategoryID";

    countQuery = " select count(*)" +
     		     " from   (tblProduct left join tblBrand on" +
	             "     tblBrand.ID = tblProduct.BrandID) left join tblProductCategory on" +
	             "     tblProductCategory.ID = tblProduct.ProductCategoryID";

    // Each filter appends where if it is the first clause and and otherwise, so the clauses
    // combine in any mix.
    String whereClause = null;

    if (mode == mode_PURCHASE_ORDER)
    {
      if (whereClause == null)
      {
        whereClause = " where   tblProduct.SupplierID = " + supplierID; 
      }
      else
      {
        whereClause = whereClause + " and   tblProduct.SupplierID = " + supplierID; 
      }
    }

    // Ignore for a purchase order. Want all the products made by the supplier
    else if (supplierFilter.getSelectedIndex() != 0)
    {
      if (whereClause == null)
      {
        whereClause = " where tblProduct.SupplierID = " + getSupplierID((String)supplierFilter.getSelectedItem());
      }
      else
      {
        whereClause = whereClause + " and tblProduct.SupplierID = " + getSupplierID((String)supplierFilter.getSelectedItem());
      }
    }
    if (!productCodeFilter.getText().equals(""))
    {
      if (whereClause == null)
      {
        // The typed code goes through StringManager.SQLStringFormat before it is placed between
        // quotes.
        whereClause = " where tblProduct.ProductCode = '" + StringManager.SQLStringFormat(productCodeFilter.getText()) + "'";
      }
      else
      {
        whereClause = whereClause + " and tblProduct.ProductCode = '" + StringManager.SQLStringFormat(productCodeFilter.getText()) + "'";
      }
    }
    // Example: supplier combo ID 5 and brand ID 3 in sales order mode, with inactive unticked and
    // purchase history off, give where tblProduct.SupplierID = 5 and tblProduct.BrandID = 3 and
    // tblProduct.Inactive = 'F'.
    if (brandFilter.getSelectedIndex() != 0)
    {
      if (whereClause == null)
      {
        whereClause = " where tblProduct.BrandID = " + getBrandID((String)brandFilter.getSelectedItem());
      }
      else
      {
        whereClause = whereClause + " and tblProduct.BrandID = " + getBrandID((String)brandFilter.getSelectedItem());
      }
    }
    if (productCategoryFilter.getSelectedIndex() != 0)
    {
      if (whereClause == null)
      {
        whereClause = " where tblProduct.ProductCategoryID = " + getProductCategoryID((String)productCategoryFilter.getSelectedItem());
      }
      else
      {
        whereClause = whereClause + " and tblProduct.ProductCategoryID = " + getProductCategoryID((String)productCategoryFilter.getSelectedItem());
      }
    }
    if (mode == mode_PURCHASE_ORDER || mode == mode_SALES_ORDER)
    {
      if (!inactive.isSelected())          
      {
        if (whereClause == null)
        {
          whereClause = " where tblProduct.Inactive = 'F'";
        }
        else
        {
          whereClause = whereClause + " and tblProduct.Inactive = 'F'";
        }
      }
    }
    
    else if (mode == mode_CUSTOMER_PRODUCT)
    {
      if (whereClause == null)
      {
        whereClause = " where tblProduct.Inactive = 'F'";
      }
      else
      {
        whereClause = whereClause + " and tblProduct.Inactive = 'F'";
      }
    }

    if (mode == mode_SALES_ORDER && productsPurchased.isSelected())
    {
      // Purchase history moves the calendar back the spinner's number of months from
      // Params.getCurrentDate; a value of 3 moves it back three months. LightDateField formats
      // that date for the database. Only products on a sales order item of this customer, placed
      // on or after that date, are kept.
      int months = ((Integer)productsPurchasedMonths.getValue()).intValue();

        // Only products ordered by the customer since this date
        Calendar cal = Params.getCurrentDate();
        cal.add(Calendar.MONTH, months * -1);

        LightDateField orderPlacedDate = new LightDateField();
        orderPlacedDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        orderPlacedDate.setDate(cal);	

        if (whereClause == null)
        {
          whereClause = " where tblProduct.ID in (select tblSalesOrderItem.ProductID from tblSalesOrder,tblSalesOrderItem" +
	                    " where tblSalesOrderItem.SalesOrderID = tblSalesOrder.ID and tblSalesOrder.CustomerID = " + customerID +
	                    " and OrderPlacedDate >= " + orderPlacedDate.getDBQueryDate() + ")";
        }
        else
        {
          whereClause = whereClause + " and tblProduct.ID in (select tblSalesOrderItem.ProductID from tblSalesOrder,tblSalesOrderItem" +
	                    " where tblSalesOrderItem.SalesOrderID = tblSalesOrder.ID and tblSalesOrder.CustomerID = " + customerID +
	                    " and OrderPlacedDate >= " + orderPlacedDate.getDBQueryDate() + ")";
        }
    }
    
    // Customer sales mode keeps only products whose ExcludeFromSalesReport column is 'F'. No other
    // mode adds this test.
    if (mode == mode_CUSTOMER_SALES)
    {
      if (whereClause == null)
      {
        whereClause = " where tblProduct.ExcludeFromSalesReport = 'F'";
      }
      else
      {
        whereClause = whereClause + " and tblProduct.ExcludeFromSalesReport = 'F'";
      }
    }
      
    // if a where clause has been added
    if (whereClause != null)
    {
      // The same clause goes on both queries, so the total counts exactly the rows the select can
      // return, before loadRecordSet applies the name filter.
      query = query + whereClause;
      countQuery = countQuery + whereClause;
    }
    
    // Sort keys follow the model column order. Brand adds category as a second key, and size sorts
    // by bottles then volume, both in the same direction.
    if (sortColumn == 0)
    {
      query = query + " order by tblProduct.ProductCode " + sortDirection;
    }
    if (sortColumn == 1)
    {
      query = query + " order by tblBrand.Name " + sortDirection + ", tblProductCategory.Name " + sortDirection;
    }
    if (sortColumn == 2)
    {
      query = query + " order by tblProductCategory.Name " + sortDirection;
    }
    if (sortColumn == 3)
    {
      query = query + " order by tblProduct.AlcoholByVolume " + sortDirection;
    }
    if (sortColumn == 4)
    {
      query = query + " order by tblProduct.BottlesPerCase " + sortDirection + ", tblProduct.VolumeOfLiquid " + sortDirection;
    }  
    
    try
    {
      getNumRecords();   // used to create our own number of records variable because can't get it from the record set.
    }
    catch (Exception ex)
    {
      JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }

    // Resets paging so nextRecordSet skips nothing and starts loading at the first result row.
    firstRecordSetRow = 1;
    lastRecordSetRow = 0;
    endOfRecords = false;
          
    try
    {
      nextRecordSet();
    }
    catch (Exception e)
    {
      throw e;     
    }
  }
          
  // Three types of query to use for executing on the database:  
  // Restricted to a range of records at a time whether to browse with, scrolling down an entire set 
  // of records or for a specific area of interest
  // 1 - A query executed and then pointer is advanced to the first record of the first set. Try to limit the 
  //            number of records returned to relatively small subsets.
  // 2 - A query executed and then pointer is advanced to a record which already a set has already been processed
  //            to move to previous set.
  // 3 - A query executed and then pointer is advanced to a record which has not already a set has already been processed
  //            move to next set.
  public void getNumRecords() throws Exception
  {
    try
    {
      resultSet = DatabaseManager.executeQuery("db_statement", countQuery);
           
      if (resultSet.next())
      {
       	numRecords = resultSet.getInt(1);
      }
      resultSet.close();
    }
    catch (SQLException ex)
    {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }
  } 

  /**
   * Re-runs the full query, skips the lastRecordSetRow rows already paged past, and loads the next
   * page. Example with the 500000 page size: after a first page of 500000 rows the loop calls
   * next() 500000 times and leaves firstRecordSetRow at 500001. Loading then adds the new rows
   * onto lastRecordSetRow.
   */
  public void nextRecordSet() throws Exception
  {
    if (endOfRecords)
    {
      return;
    }
          
    // The vectors are replaced before the query runs, so a query error leaves the model empty
    // instead of showing the old page.
    rows = new Vector<Vector<Object>>(); 
    keys = new Vector<Long>();
      	 
    try
    {
      resultSet = DatabaseManager.executeQuery("db_statement", query);                                    
    }
    catch (SQLException ex)
    {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }
      
    // On the first page lastRecordSetRow is 0, so the skip is bypassed and firstRecordSetRow keeps
    // the 1 that executeQuery set.
    if (lastRecordSetRow > 0)
    {
      firstRecordSetRow = 1;
          	
      // Advance over the number of rows, including the current set just retrieved.
      while (firstRecordSetRow <= lastRecordSetRow)
      {
        resultSet.next();
        firstRecordSetRow++;
      }
    }
      
    try
    {
      loadRecordSet();
    }
    catch (Exception e)
    {
      throw e;     
    }
          
    resultSet.close();
  }
     
  /**
   * Moves back one page by re-running the query, skipping to the start of the page before the
   * current one, and loading forward from there. Example: after pages of 500000 and 300000 rows,
   * lastRecordSetRow is 800000 and numCurrentSetRows is 300000. The bound is 800000 - (300000 +
   * 500000) = 0, so nothing is skipped, lastRecordSetRow drops to 0, and rows 1 to 500000 are
   * reloaded.
   */
  public void previousRecordSet() throws Exception
  {
    // Check we aren't already at the 1st page
    if (firstRecordSetRow == 1)
    {
      return;
    }
      		
    rows = new Vector<Vector<Object>>(); 
    keys = new Vector<Long>();
          
    try
    {
      resultSet = DatabaseManager.executeQuery("db_statement", query);                                     
    }
    catch (SQLException ex)
    {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }
          
    if (firstRecordSetRow > 1)
    {
      // Going back always leaves rows after the page being loaded, so endOfRecords is cleared and
      // forward paging works again.
      endOfRecords = false;
      firstRecordSetRow = 1;
          	 
      // Advance over the number of rows, including the current set just displayed 
      // plus an extra page so the viewer ends up with the previous current page. 
      while (firstRecordSetRow <= lastRecordSetRow - (numCurrentSetRows + numRecordSetRows))
      {
        resultSet.next();
        firstRecordSetRow++;
      }
      // Work backwards
      lastRecordSetRow = lastRecordSetRow - (numCurrentSetRows + numRecordSetRows);
    }
          
    try
    {
      loadRecordSet();
    }
    catch (Exception e)
    {
      throw e;     
    }
          
    resultSet.close();
  }
   
  /**
   * Reads up to numRecordSetRows rows from resultSet and turns each one into the five display
   * strings plus its ID. Every row kept is counted into numCurrentSetRows and lastRecordSetRow.
   * Running out of rows sets endOfRecords. Afterwards the table is told to refresh and the label
   * shows Records first to last [of total].
   */
  private void loadRecordSet() throws Exception
  {
    numCurrentSetRows = 0;
      
    for (int row = 0; row < numRecordSetRows; row++)
    {
      if (!resultSet.next())
      {
        endOfRecords = true;
        break;  // no more records in the set
      }
        	  
      long productID = resultSet.getLong(1);
      String productCode = resultSet.getString(2);
      String productName = resultSet.getString(3);
      String brandName = resultSet.getString(4);
      String productCategory = resultSet.getString(5);
      // getFloat and getInt return 0 for SQL nulls. A missing ABV therefore shows as 0%, and a
      // missing bottle count or volume leaves the size blank.
      float alcoholByVolume = resultSet.getFloat(6);
      int bottlesPerCase = resultSet.getInt(7);
      float volumeOfLiquid = resultSet.getFloat(8);
        
      if (productCode != null)
      {
        productCode = productCode.trim();
      }
      if (brandName != null)
      {
        brandName = brandName.trim();
      }
      if (productCategory != null)
      {
        productCategory = productCategory.trim();
      }		 
       
      // The name filter runs here in Java, not in SQL. Only the text before the selection start is
      // used as a prefix, so a selected auto-completed tail does not narrow the match. Example: Ab
      // completed to Abbey with bey selected gives selection start 2 and prefix Ab. Rows that fail
      // the test are neither stored nor counted.
      if (productNameFilter.getText().equals("") || 
          (productName != null && productName.startsWith(productNameFilter.getText().substring(0, productNameFilter.getSelectionStart()))))
      {
        String abv = "";
        // A whole-number ABV prints without decimals, so 5.0 shows as 5%, while 4.5 shows as 4.5%
        // through the float's string form.
        if (alcoholByVolume == (int)alcoholByVolume)
        {
          abv = String.format("%d", (int)alcoholByVolume) + "%";		 
        }
        else
        {
          abv = String.format("%s", alcoholByVolume) + "%";	
        }
        
        String caseSize = "";
        // Volume is scaled by 100 and shown whole when it has no fraction. For example, 12 bottles
        // of 0.75 give 12 x 75cl, and 6 of 0.375 give 6 x 37.5cl.
        if (bottlesPerCase != 0 && volumeOfLiquid != 0)
        {
          caseSize = bottlesPerCase + " x ";
           
          double volume = volumeOfLiquid * 100;        // convert to cl
          if (volume == (int)volume)
          {
            caseSize = caseSize + String.format("%d", (int)volume) + "cl";  
          }
          else
          {
            caseSize = caseSize + String.format("%s", volume) + "cl";
          }
        }
        
        Vector<Object> newRow = new Vector<Object>();
        newRow.addElement(productCode);
        newRow.addElement(brandName);
        newRow.addElement(productCategory);
        newRow.addElement(abv);
        newRow.addElement(caseSize);
		  
        rows.addElement(newRow);
        keys.addElement(new Long(productID));
          
        numCurrentSetRows = numCurrentSetRows + 1;
        lastRecordSetRow = lastRecordSetRow + 1;
      }
    }   
      
    try
    {
      // A null event tells the listening table to rebuild its columns as well as its rows. That is
      // why each reload in the dialog is followed by resetting column sizes and renderers.
      fireTableChanged(null);
    }
    catch (Exception e)
    {
      // No listeners of table model
    }
        
    // The total in brackets comes from getNumRecordSetRows, which returns numRecords, not the page
    // size.
    navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + 
                          getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
  }

  /**
   * Empties rows and keys and refreshes the table. The paging counters and the label keep their
   * values.
   */
  public void clear()
  { 
    rows = new Vector<Vector<Object>>();
    keys = new Vector<Long>();

    try
    {
      fireTableChanged(null);
    }
    catch (Exception e)
    {
      // No listeners of table model
    }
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
   * Returns numRecords, the total from the count query, even though the page size is held in
   * numRecordSetRows.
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
    if (columnNames[column] != null) 
    {
      return columnNames[column];
    } 
    else 
    {
      return "";
    }
  }

  /**
   * All five columns hold strings, because loadRecordSet formats ABV and size as text before
   * storing them.
   */
  public Class getColumnClass(int column)
  {
    if (column == 0) 
    {
      return String.class;                     // product code
    }
    else if (column == 1) 
    {
      return String.class;                     // brand
    }
    else if (column == 2) 
    {
      return String.class;                     // product category
    }
    else if (column == 3) 
    {
      return String.class;                     // alcohol by volume
    }
    else if (column == 4) 
    {
      return String.class;                     // case size
    }
    else 
    {
      return Object.class;
    }
  }
  
  /**
   * The table is read-only, so a double click reaches the table's mouse listener as a choice
   * instead of opening an editor.
   */
  public boolean isCellEditable(int row, int column)
  { 
    return false;														// no cells are editable
  }

  /**
   * Returns the product ID for a row on the current page. The index must be within the page, since
   * keys holds only that page.
   */
  public Long getKeyValueAt(int aRow)
  {
    return keys.elementAt(aRow);
  }

  public void setKeyValueAt(Long aValue, int aRow)
  {
    keys.setElementAt(aValue, aRow);
  }
  
  /**
   * Returns one of the preformatted strings for a cell. The row must be on the current page and
   * the column in the range 0 to 4.
   */
  public Object getValueAt(int aRow, int aColumn)
  {
    Vector<?> row = rows.elementAt(aRow);
    return row.elementAt(aColumn);
  }

  /**
   * Reachable only from code, since isCellEditable blocks edits from the table. It replaces one
   * value and fires a single-cell update.
   */
  public void setValueAt(Object aValue, int row, int column) 
  {
    Vector<Object> dataRow = rows.elementAt(row);
    dataRow.setElementAt(aValue, column);
    fireTableCellUpdated(row, column);
  }
 }
}
