/*
 * Shows a product-picking window for POS products. Brand, category, supplier and
 * product-description lookup lists are read from the database first, then the filter fields,
 * toolbar, results table and paging bar are built, and a first search runs before the window is
 * shown. Every filter change, header click or shortcut goes through find(), where the inner table
 * model rebuilds its SQL from the current filter widgets and sort state, counts the matches and
 * loads them into memory. A double click, Enter or Ok collects the hidden product IDs of the
 * selected rows and passes them to a public showProduct(Vector) method on the parent object found
 * by reflection, then disposes the dialog. The outer class and its model share the filter widgets,
 * the sort state and the parallel ID/name lookup vectors.
 */
package com.welrira.axiom;

import ca.ansir.swing.list.TextFieldList;

import com.welrira.textfields.AutoCompleteComboBox;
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
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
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
 * Serves as the key listener for the toolbar buttons, filter fields, Ok button and table, so the
 * Ctrl+F, Ctrl+L and Ctrl+G shortcuts and the Enter/Escape handling in keyTyped behave the same
 * whichever control has focus; the constructor does all the setup.
 */
class ChoosePOSProduct implements KeyListener {

	/**
	 * Receives the chosen product IDs; its class must declare a public showProduct method taking a
	 * Vector, because showProduct() looks that method up by reflection.
	 */
	private Object parent;
	/**
	 * Owner window, used to pick the dialog constructor, to centre the dialog and as the parent of
	 * error messages; only a JFrame or an EscapeDialog owner leads to a dialog being created.
	 */
	private Window parentFrame;
	
	private EscapeDialog dialog; 
	
	private ChoosePOSProductModel choosePOSProductModel = new ChoosePOSProductModel();
	private JTable choosePOSProductTable = new JTable(choosePOSProductModel);
	private JButton navigateBack;
	private JButton navigateForward;
	private JLabel navigateLabel = new JLabel();
	/**
	 * Model column index (0 to 3) that executeQuery turns into an ORDER BY; the default 1 sorts by
	 * brand name and then by category name.
	 */
	private int sortColumn = 1;
	/**
	 * Holds either "asc" or "desc" and is appended as is to the ORDER BY; header clicks toggle it.
	 */
	private String sortDirection = "asc";

	private TextField productCodeFilter = new TextField(8);
	/**
	 * Built from productDescriptions in createDialog; its auto-complete field becomes
	 * productDescriptionFilter.
	 */
	private TextFieldList<String> productDescriptionList;
	/**
	 * Prefix filter that is applied in memory by loadRecordSet rather than in SQL; it falls back
	 * to a plain 15-column text field if the auto-complete list cannot be built.
	 */
	private JTextField productDescriptionFilter;
	private TextField productDescriptionContainsFilter = new TextField(20);
	private AutoCompleteComboBox brandFilter = new AutoCompleteComboBox(new Vector<String>());
	private AutoCompleteComboBox productCategoryFilter = new AutoCompleteComboBox(new Vector<String>());
	private AutoCompleteComboBox supplierFilter = new AutoCompleteComboBox(new Vector<String>());
	/**
	 * When unticked, both the product query and the category query add an Inactive = 'F'
	 * condition.
	 */
	private JCheckBox inactive = new JCheckBox(" Include inactive", false);
	private JButton okay;

	/**
	 * Last selected table row, kept at its old value when the selection becomes empty; keyTyped
	 * uses it for Enter from the text fields.
	 */
	private int selectedRow = 0;
	/**
	 * Row selected before the latest selection change; keyTyped uses it for Enter pressed in the
	 * table.
	 */
	private int previousSelectedRow = 0;
	
	/**
	 * Trimmed descriptions that feed the auto-complete description field; getProducts replaces the
	 * vector instead of clearing it.
	 */
	private Vector<String> productDescriptions = new Vector<String>();
	
	/**
	 * brandIDs and brandNames are parallel vectors: index i of one matches index i of the other,
	 * and index 0 always holds ID 0 with an empty name, so a combo index of 0 means no brand
	 * filter.
	 */
	private Vector<Integer> brandIDs = new Vector<Integer>();
	private Vector<String> brandNames = new Vector<String>();

	private Vector<Integer> productCategoryIDs = new Vector<Integer>();
	private Vector<String> productCategoryNames = new Vector<String>();

	private Vector<Integer> supplierIDs = new Vector<Integer>();
	private Vector<String> supplierNames = new Vector<String>();

	/**
	 * Combo indexes last handled by the brand and category listeners; both start at 0 to match the
	 * blank entries.
	 */
	int currentBrandIndex = 0;
	int currentProductCategoryIndex = 0;
		
    //------------------------------------------------------------
    // CONSTRUCTOR
    //------------------------------------------------------------
    
    ChoosePOSProduct(Object parent, Window parentFrame) {
	
    	// The fields are assigned before createDialog because it needs parentFrame for sizing,
    	// centring and error dialogs.
    	this.parent = parent;
    	this.parentFrame = parentFrame;
    	
    	// Builds, fills, searches and shows the dialog in one call; nothing else needs to be
    	// called to display it.
    	createDialog();
    	
    }

    //------------------------------------------------------------------
    // createDialog
    //------------------------------------------------------------------
    
    private void createDialog(){
    	
    	// Lookup lists must load before any widgets are built, because the description list is
    	// created from productDescriptions and the combos get their data lists here; a failure
    	// shows one error and the remaining steps continue with whatever did load.
    	try {
			getProducts();
			getBrands();
			getProductCategories();
			getSuppliers();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this.parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}

		// create the auto complete product list
		try {
			
			// TextFieldList takes an array, so the vector is copied into a String array of the
			// same size.
			String [] productDescriptions = this.productDescriptions.toArray(new String[this.productDescriptions.size()]);
	    	productDescriptionList = new TextFieldList<String>(productDescriptions); 

			productDescriptionFilter = productDescriptionList.getAutoCompleteField();
			productDescriptionFilter.setPreferredSize(new Dimension(370,20));
			
			// Each key release re-runs the query through invokeLater, so it runs after the current
			// key event has been handled; errors are swallowed so typing is not interrupted by
			// message boxes.
			productDescriptionFilter.addKeyListener(new KeyAdapter(){
		    	public void keyReleased(final KeyEvent ke){
		    		EventQueue.invokeLater ( new Runnable(){
		    			public void run(){
		    				try {
		    					choosePOSProductModel.executeQuery();
		    				} catch (Exception e) {
		    				}
		    				// The model fires a structure change on every reload, which makes
		    				// JTable rebuild its columns, so widths and renderers are set again.
		    				setColumnSizes();
		    				setColumnCells();
		    				// Selecting row 0 gives Enter and Ok a target after every reload; it
		    				// is skipped when no rows match.
		    				if (choosePOSProductModel.getRowCount() > 0){
		    					choosePOSProductTable.addRowSelectionInterval(0,0);
		    				}
		    			}
		    		});
		    	}
		    });
		    
		    
		} catch (Exception ex) {
			// Plain text field used when the auto-complete list fails, so the later layout and the
			// key listener still have a component.
			productDescriptionFilter = new JTextField(15);
		}
		
    	
    	// The dialog constructor is chosen from the owner's runtime type; any other owner type
    	// leaves dialog unset.
    	if (this.parentFrame instanceof JFrame) {
    		dialog = new EscapeDialog((JFrame)this.parentFrame, "POS Products", false);
    	}else if (this.parentFrame instanceof EscapeDialog) {
    		dialog = new EscapeDialog((EscapeDialog)this.parentFrame, "POS Products", false);
    	}
    	
    	// Focus goes to the product code field once the window is open, since focus requests on a
    	// window that is not yet shown may be ignored.
    	dialog.addWindowListener(new WindowAdapter(){
    		public void windowOpened(WindowEvent e){
    			productCodeFilter.requestFocus();
    		}
   		});
    	
    	JToolBar toolBar = createToolBar();
    	JPanel filterPanel = setupFilterPanel();
		JScrollPane resultsPane = resultsTable();
		JPanel navigationPanel = setupNavigationPanel();
		
		// Stacks the filters, the results and the paging bar vertically with 10 and 5 pixel gaps.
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
    	
		// Ok starts disabled and is enabled by find only when at least one row matches.
		okay = new JButton("Ok");
		okay.setMnemonic('O');
		okay.setEnabled(false);
		okay.setToolTipText("Accept the currently selected product(s)");
		okay.setPreferredSize(new Dimension(80,25));
		okay.addKeyListener(this);
		// Hands the selection to the parent only when the table has rows, but closes the dialog in
		// every case.
		okay.addActionListener(new ActionListener() { 
	                public void actionPerformed(ActionEvent e) {
	                	if (choosePOSProductModel.getRowCount() > 0){
							showProduct();
						}
		            	dialog.dispose(); 
                	} 
        		}
        );
		
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.add(okay, BorderLayout.NORTH);
		buttonPanel.setBorder(new EmptyBorder(10, 10, 0, 10));
        
		dialog.getContentPane().add(toolBar, BorderLayout.NORTH);
		dialog.getContentPane().add(workPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(buttonPanel, BorderLayout.EAST);

		dialog.pack();
		
		// Centres the dialog over its owner. Example: an owner at (100, 50) sized 800x600 and a
		// dialog of 600x500 give translateX = 400 - 300 = 100 and translateY = 300 - 250 = 50, so
		// the dialog goes to (200, 100); a dialog larger than its owner gets negative offsets.
		Point point = this.parentFrame.getLocation();
		int frameHeight = this.parentFrame.getHeight();
		int frameWidth = this.parentFrame.getWidth();
		int dialogHeight = dialog.getHeight();
		int dialogWidth = dialog.getWidth();
		
		int translateX = (frameWidth / 2) - (dialogWidth / 2);
		int translateY = (frameHeight / 2) - (dialogHeight / 2);
		
		point.translate(translateX, translateY);
		dialog.setLocation(point);
		// init runs the first search before the dialog is shown, and find packs the dialog to fit
		// the results.
		init();
		dialog.setVisible(true);
    }

    //------------------------------------------------------------------
    // Create the dialog toolbar and add buttons.
    //------------------------------------------------------------------
    
    private JToolBar createToolBar() {
		
    	// Each toolbar button also gets this key listener so the shortcuts still work when a
    	// button has focus.
    	JButton clearButton = new JButton(Images.clearIcon);
    	clearButton.setPreferredSize(new Dimension(22, 22));
		clearButton.setToolTipText("Clear");
		clearButton.addKeyListener(this);
		clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clear();
		    }
		});

    	JButton clearFilterButton = new JButton(Images.clearFilterIcon);
		clearFilterButton.setPreferredSize(new Dimension(22, 22));
		clearFilterButton.setToolTipText("Clear filter");
		clearFilterButton.addKeyListener(this);
		clearFilterButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	clearFilter();
		    }
		});

    	JButton findButton = new JButton(Images.findIcon);
		findButton.setPreferredSize(new Dimension(22, 22));
		findButton.setToolTipText("Find");
		findButton.addKeyListener(this);
		findButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	 find();
		    }
		});

		// create tool bar
		JToolBar toolBar = new JToolBar();
		// Zero gaps pack the 22x22 buttons tightly, with a 10 pixel separator between the search
		// buttons and clear filter.
		toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		toolBar.add(clearButton);
		toolBar.add(findButton);
		toolBar.addSeparator(new Dimension(10, 0));
		toolBar.add(clearFilterButton);

		toolBar.setFloatable(false);
		toolBar.setBorder(new BevelBorder(BevelBorder.RAISED));

		return toolBar;
				
    }
   
    //------------------------------------------------------------------
    // setupFilterPanel
    //------------------------------------------------------------------
    
    private JPanel setupFilterPanel() {
		
    	// Editable with strict set, brand, category and supplier combos are filled later by
    	// setDataList in the get methods; strict is set on all three the same way.
    	brandFilter.setEditable(true);
    	brandFilter.setBackground(Color.white);
    	brandFilter.setFont(brandFilter.getFont().deriveFont(Font.PLAIN));
    	brandFilter.setStrict(true);
    	brandFilter.addActionListener(new ActionListener() { 
    		public void actionPerformed(ActionEvent ae) 
    		{ 
    			// The action and item listeners both react to a brand change. Comparing with
    			// currentBrandIndex makes the category reload and find run once per change, in
    			// whichever listener sees the change first.
    			if (brandFilter.getSelectedIndex() != currentBrandIndex) {
    				currentBrandIndex = brandFilter.getSelectedIndex();
    				// The category list is reloaded for the new brand, which replaces the combo's
    				// data; the previous category is then selected again by name so the filter is
    				// kept when the new list still contains it.
    				String currProductCategory = (String)productCategoryFilter.getSelectedItem();
					try {
						getProductCategories();
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}
    				if (currProductCategory != null && !currProductCategory.equals("")) {
    					productCategoryFilter.setSelectedItem(currProductCategory);
    				}
    				find();
            	}
    		} 
    	}); 

    	// Only SELECTED events are handled, so the DESELECTED event for the old brand does
    	// nothing.
    	brandFilter.addItemListener(new ItemListener() {
		    public void itemStateChanged(ItemEvent ie) {
		        if(ie.getStateChange() == ItemEvent.SELECTED){
		            if (brandFilter.getSelectedIndex() != currentBrandIndex) {
	    				currentBrandIndex = brandFilter.getSelectedIndex();
	    				String currProductCategory = (String)productCategoryFilter.getSelectedItem();
						try {
							getProductCategories();
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						}
	    				if (currProductCategory != null && !currProductCategory.equals("")) {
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

    	// The index check stops find from running again when an action event arrives with the
    	// selection unchanged.
    	productCategoryFilter.addActionListener(new ActionListener() { 
    		public void actionPerformed(ActionEvent ae) 
    		{ 
    			if (productCategoryFilter.getSelectedIndex() != currentProductCategoryIndex) {
            		currentProductCategoryIndex = productCategoryFilter.getSelectedIndex();
    				find();
            	}
    		} 
    	}); 

    	supplierFilter.setEditable(true);
    	supplierFilter.setBackground(Color.white);
    	supplierFilter.setFont(supplierFilter.getFont().deriveFont(Font.PLAIN));
    	supplierFilter.setStrict(true);

    	// Unlike brand and category, every supplier action event triggers a new search, with no
    	// index check.
    	supplierFilter.addActionListener(new ActionListener() { 
    		public void actionPerformed(ActionEvent ae) 
    		{ 
				find();
    		} 
    	}); 

    	// Toggling inactive reloads the product description and category lookups, since the
    	// category query depends on the checkbox, then searches again.
    	inactive.addActionListener(new ActionListener() { 
    		public void actionPerformed(ActionEvent ae) 
    		{ 
    			try {
					getProducts();
					getProductCategories();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
				find();
    		} 
    	}); 

    	
        // Registers the shared shortcut and Enter/Escape handling on every filter input.
        productCodeFilter.addKeyListener(this);
        productDescriptionFilter.addKeyListener(this);
        brandFilter.addKeyListener(this);
        productCategoryFilter.addKeyListener(this);
        supplierFilter.addKeyListener(this);
        
		JPanel productCodePanel = new JPanel();
		productCodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		productCodePanel.add(productCodeFilter);
		
		JPanel productDescriptionPanel = new JPanel();
		productDescriptionPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		productDescriptionPanel.add(productDescriptionFilter);
		
		JPanel productDescriptionContainsPanel = new JPanel();
		productDescriptionContainsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		productDescriptionContainsPanel.add(productDescriptionContainsFilter);
		
		JPanel brandPanel = new JPanel();
		brandPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		brandPanel.add(brandFilter);
		
		JPanel productCategoryPanel = new JPanel();
		productCategoryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		productCategoryPanel.add(productCategoryFilter);
		productCategoryPanel.add(new JLabel("     "));
		productCategoryPanel.add(inactive);
		
		JPanel supplierPanel = new JPanel();
		supplierPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		supplierPanel.add(supplierFilter);

		JPanel labelsPanel = new JPanel();
		
		// The label grid uses a 11 pixel vertical gap instead of 8 when Params reports OS_MAC
		// together with MAC_LF.
		if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
			labelsPanel.setLayout(new GridLayout(6, 0, 0, 11));
		else
			labelsPanel.setLayout(new GridLayout(6, 0, 0, 8));
		
		// The six labels pair row by row with the six field panels in fieldsPanel, so both grids
		// must keep the same order and count.
		labelsPanel.add(new JLabel("Product code: "));
		labelsPanel.add(new JLabel("Description: "));
		labelsPanel.add(new JLabel("Description contains: "));
		labelsPanel.add(new JLabel("Brand: "));
		labelsPanel.add(new JLabel("Category: "));
		labelsPanel.add(new JLabel("Supplier: "));

		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new GridLayout(6, 0, 0, 0));
		fieldsPanel.add(productCodePanel);
		fieldsPanel.add(productDescriptionPanel);
		fieldsPanel.add(productDescriptionContainsPanel);
		fieldsPanel.add(brandPanel);
		fieldsPanel.add(productCategoryPanel);
		fieldsPanel.add(supplierPanel);
		
		JPanel filterPanel = new JPanel();
		filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		filterPanel.add(labelsPanel);
		filterPanel.add(fieldsPanel);

		return filterPanel;
		
    }
    
    //------------------------------------------------------------------
    // resultsTable
    //------------------------------------------------------------------
    
    private JScrollPane resultsTable() {
		
		// The preferred viewport width of 560 matches the sum of the four column widths set by
		// setColumnSizes (80 + 150 + 100 + 230).
		JScrollPane scrollpane = new JScrollPane(choosePOSProductTable);
		choosePOSProductTable.setPreferredScrollableViewportSize(new Dimension(560, 350));

		setColumnSizes();
		setColumnCells();

		choosePOSProductTable.setShowHorizontalLines(false);

		JTableHeader th = choosePOSProductTable.getTableHeader();
		th.addMouseListener(new MouseAdapter() {
		    public void mouseClicked(MouseEvent e) {

				TableColumnModel columnModel = choosePOSProductTable.getColumnModel();
			    // The view index is converted to a model index so that dragged columns still map
			    // to the sort branches in executeQuery.
			    int viewColumn = columnModel.getColumnIndexAtX(e.getX());
			    int column = choosePOSProductTable.convertColumnIndexToModel(viewColumn);
			  
			    // Same column toggles the direction, a new column starts ascending. Example:
			    // sorted on column 1 asc, a click on column 1 gives desc, and a click on column 3
			    // then gives column 3 asc; find then re-runs the query.
			    if (e.getClickCount() == 1 && column != -1) {
				    // change the sort order, or set the sort to ascending if a new
				    // column
				    if (column == sortColumn) {
						if (sortDirection.equals("asc")) {
						    sortDirection = "desc";
						} else {
						    sortDirection = "asc";
						}
				    } else {
						sortDirection = "asc";
				    }
				    sortColumn = column;
				    find();
				}
			}
	    });

	    ListSelectionModel listSelectionModel = choosePOSProductTable.getSelectionModel();
	    listSelectionModel.addListSelectionListener(new ListSelectionListener() {

			// The old selectedRow is saved first (negative becomes 0), and selectedRow changes
			// only when something is selected. Example: moving from row 2 to row 5 leaves
			// previousSelectedRow 2 and selectedRow 5, while clearing the selection keeps
			// selectedRow 5.
			public void valueChanged(ListSelectionEvent e) {
		
				if (selectedRow < 0) {
				    previousSelectedRow = 0;
				} else {
				    previousSelectedRow = selectedRow;
				}
				
				int row = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
				if (row >= 0) {
				    selectedRow = row;
				}
			}
	
	    });

	    // A double click sends the current selection to the parent and closes the dialog.
	    choosePOSProductTable.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
			    if (e.getClickCount() == 2) {
			    	showProduct();
			    	dialog.dispose();
			    }
			}
	    });

	    // Lets keyTyped handle Enter and Escape while the table has focus.
	    choosePOSProductTable.addKeyListener(this);

		return scrollpane;
		
    }
    
    //------------------------------------------------------------------
    // Adds a navigation bar.
    //------------------------------------------------------------------
    
    private JPanel setupNavigationPanel() {

		// Both paging buttons start disabled; find and the handlers below enable them from the
		// model's paging state.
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
	
		navigateBack.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent ae) {
		    	try {
			    	// Wait cursor shown only on the button while the previous page loads; the
			    	// catch block restores it if the load fails.
			    	navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					choosePOSProductModel.previousRecordSet();
			    	navigateBack.setCursor(Cursor.getDefaultCursor());
	
					// After a reload the columns are rebuilt and the selection cleared, so widths,
					// renderers and the row 0 selection are applied again.
					setColumnSizes();
					setColumnCells();
					
					choosePOSProductTable.addRowSelectionInterval(0,0);
					choosePOSProductTable.requestFocus();
					
					// enable or disable navigation buttons
					if (choosePOSProductModel.getFirstRecordSetRow() == 1){
					    navigateBack.setEnabled(false);
					}else{
					    navigateBack.setEnabled(true);
					}
					if (choosePOSProductModel.getEndOfRecords()){
					    navigateForward.setEnabled(false);
					}else{
					    navigateForward.setEnabled(true);
					}
			    } catch (Exception e) {
			    	navigateBack.setCursor(Cursor.getDefaultCursor());
					JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			    }
		    }
		});
		
		navigateForward.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent ae) {
		    	try {
			    	// Mirrors the back handler but loads the following page.
			    	navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			    	choosePOSProductModel.nextRecordSet();
			    	navigateForward.setCursor(Cursor.getDefaultCursor());
		
					setColumnSizes();
					setColumnCells();
					choosePOSProductTable.addRowSelectionInterval(0,0);
					choosePOSProductTable.requestFocus();
			    
					
					if (choosePOSProductModel.getFirstRecordSetRow() == 1){
					    navigateBack.setEnabled(false);
					}else{
					    navigateBack.setEnabled(true);
					}
					if (choosePOSProductModel.getEndOfRecords()){
					    navigateForward.setEnabled(false);
					}else{
					    navigateForward.setEnabled(true);
					}
				} catch (Exception e) {
			    	navigateForward.setCursor(Cursor.getDefaultCursor());
				    JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
		    }
		});
		
		// add labels and buttons to panel
		JPanel navLabelPanel = new JPanel();
		navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		navLabelPanel.add(navigateLabel);

		JPanel navButtonPanel = new JPanel();
		navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		navButtonPanel.add(navigateBack);
		navButtonPanel.add(navigateForward);

		JPanel navPanel = new JPanel();
		// Two equal columns: the "Records x to y" label on the left, the paging buttons
		// right-aligned on the right.
		navPanel.setLayout(new GridLayout(0, 2, 0, 0));
		navPanel.add(navLabelPanel);
		navPanel.add(navButtonPanel);

		return navPanel;
			
    }

    //------------------------------------------------------------------
    // setColumnSizes
    //------------------------------------------------------------------
    
    private void setColumnSizes() {
    	
		// Called after each model reload, because a structure-change notification makes JTable
		// recreate its columns with default widths; the widths add up to 560.
		TableColumn column = null;
		
		column = choosePOSProductTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(80);
	
		column = choosePOSProductTable.getColumnModel().getColumn(1);
		column.setPreferredWidth(150);
	
		column = choosePOSProductTable.getColumnModel().getColumn(2);
		column.setPreferredWidth(100);
		
		column = choosePOSProductTable.getColumnModel().getColumn(3);
		column.setPreferredWidth(230);

    }
    
    //------------------------------------------------------------------
    // setColumnCells
    //------------------------------------------------------------------
    
    private void setColumnCells() {
    	
		// The header's default renderer is shared, so it is centred and given a tooltip in place
		// only when it is a DefaultTableCellRenderer.
		TableCellRenderer headerRenderer = choosePOSProductTable.getTableHeader(). getDefaultRenderer();
		if (headerRenderer instanceof DefaultTableCellRenderer) {
		    ((DefaultTableCellRenderer)headerRenderer).setToolTipText("POS Products");
		    ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
		}
	
		MyDefaultCellRenderer renderer;
		
		// Each column gets its own renderer instance, since alignment and tooltip are set on the
		// renderer itself and one shared instance would leave every column with the last settings.
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Product code");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		choosePOSProductTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
	
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Brand");
		renderer.setHorizontalAlignment(SwingConstants.LEFT);
		choosePOSProductTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
		
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Product category");
		renderer.setHorizontalAlignment(SwingConstants.LEFT);
		choosePOSProductTable.getColumnModel().getColumn(2).setCellRenderer(renderer);
		
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Product description");
		renderer.setHorizontalAlignment(SwingConstants.LEFT);
		choosePOSProductTable.getColumnModel().getColumn(3).setCellRenderer(renderer);
			
    }

    //------------------------------------------------------------------
    // getProducts
    //------------------------------------------------------------------
    
    private void getProducts() throws Exception {

    	// Refills the auto-complete source with every description from tblPOSProduct where
    	// Inactive = 'F', ordered by description.
    	String productDescription = null;

		// create the vectors
    	productDescriptions = new Vector<String>();
    	
		String query = " select Description"
				+ " from   tblPOSProduct"
				+ " where  Inactive = 'F'"
				+ " order by Description"
				;
				
		try {
		    ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
		    while (resultSet.next()) {
		    	
		    	productDescription = resultSet.getString(1);
		    	
				// Null descriptions are skipped and the others trimmed, so the list holds no null
				// entries.
				if (productDescription != null) {
					productDescriptions.addElement(productDescription.trim());
		        }

		    }
		    resultSet.close();
		} catch (SQLException ex) {
		    // SQL errors are rethrown as plain Exceptions whose message carries the SQL state and
		    // vendor error code, which callers show in a message dialog.
		    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		
    }

    //------------------------------------------------------------------
    // getBrandName
    //------------------------------------------------------------------
    
    private String getBrandName(int brandID) {
		
		// Reverse lookup through the parallel vectors; returns null when the ID is not present.
		String brandName = null;
		
		int i = brandIDs.indexOf(brandID);
		if (i >= 0) {
			brandName = brandNames.elementAt(i);
		}
		return brandName;
		
    }
    
    //------------------------------------------------------------------
    // getBrandID
    //------------------------------------------------------------------
    
    private int getBrandID(String brandName) {
		
		// Returns 0 when the name is not found, the same ID as the blank entry. Example: with
		// brandNames ["", "Alpha"] and brandIDs [0, 7], "Alpha" is at index 1 and yields 7.
		Integer brandID = new Integer(0);
		
		int i = brandNames.indexOf(brandName);
		if (i >= 0) {
			brandID = brandIDs.elementAt(i);
		}
		return brandID;
		
    }
    
    //------------------------------------------------------------------
    // getBrands
    //------------------------------------------------------------------
    
    private void getBrands() throws Exception {
		
		// Rebuilds the brand lookup in place, with the ID 0 / empty name entry first and the
		// database rows after it in name order, then gives the names to the brand combo.
		int brandID = 0;
		String brandName = null;

		// create the vectors
		brandIDs.removeAllElements();
		brandNames.removeAllElements();

		brandIDs.addElement(new Integer(0));
		brandNames.addElement("");

		String query = " select ID,"
				+ "\t Name"
				+ " from"
				+ "\t tblBrand"
				+ " order by Name"
				;

		try {
		    ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
		    while (resultSet.next()) {
				brandID = resultSet.getInt(1);
				brandName = resultSet.getString(2);

				// Only non-null names are trimmed; a null name is still added so the two vectors
				// keep the same length.
				if (brandName != null) {
					brandName = brandName.trim();
		        }

				brandIDs.addElement(new Integer(brandID));
				brandNames.addElement(brandName);
		    }
		    resultSet.close();
		} catch (SQLException ex) {
		    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		brandFilter.setDataList(brandNames);
		
		// Keeps the combo at least 158 pixels wide and 20 high. Example: a preferred width of 120
		// becomes 158, while 200 is kept.
		int width = (int)brandFilter.getPreferredSize().getWidth();
		if (width < 158) {
			width = 158;
		}
		brandFilter.setPreferredSize(new Dimension(width, 20));
		
    }
    
    //------------------------------------------------------------------
    // getProductCategoryName
    //------------------------------------------------------------------
    
    private String getProductCategoryName(int productCategoryID) {
		
		String productCategoryName = null;
		
		int i = productCategoryIDs.indexOf(productCategoryID);
		if (i >= 0) {
			productCategoryName = productCategoryNames.elementAt(i);
		}
		return productCategoryName;
		
    }
    
    //------------------------------------------------------------------
    // getProductCategoryID
    //------------------------------------------------------------------
    
    private int getProductCategoryID(String productCategoryName) {
		
		Integer productCategoryID = new Integer(0);
		
		int i = productCategoryNames.indexOf(productCategoryName);
		if (i >= 0) {
			productCategoryID = productCategoryIDs.elementAt(i);
		}
		return productCategoryID;
		
    }
    
    //------------------------------------------------------------------
    // getProductCategories
    //------------------------------------------------------------------
    
    private void getProductCategories() throws Exception {
		
		// Rebuilds the category lookup, limited to categories used by products that pass the
		// current brand and inactive settings.
		int productCategoryID;
		String productCategoryName;

		// create the vectors
		productCategoryIDs.removeAllElements();
		productCategoryNames.removeAllElements();

		productCategoryIDs.addElement(new Integer(0));
		productCategoryNames.addElement("");

		String query = " select ID,"
				+ "\t Name"
				+ " from"
				+ "\t tblPOSProductCategory"
				;

		String productWhereClause = null;
		// Brand index 0 is the blank entry, so any other index adds a brand condition.
		if (brandFilter.getSelectedIndex() != 0) {
		    if (productWhereClause == null) {
		    	productWhereClause = " where BrandID = " + getBrandID((String)brandFilter.getSelectedItem());
		    } else {
		    	productWhereClause += " and BrandID = " + getBrandID((String)brandFilter.getSelectedItem());
		    }
		}
		if (! inactive.isSelected()) {
		    if (productWhereClause == null) {
		    	productWhereClause = " where Inactive = 'F'";
		    } else {
		    	productWhereClause += " and Inactive = 'F'";
		    }
		}
		// Example: brand ID 7 with inactive unticked gives " where  ID in (select DISTINCT
		// POSProductCategoryID from tblPOSProduct  where BrandID = 7 and Inactive = 'F')"; with
		// inactive ticked and no brand, all categories are listed.
		if (productWhereClause != null) {
			query += " where  ID in (select DISTINCT POSProductCategoryID from tblPOSProduct "
				+ productWhereClause + ")";
		}
		
		query += " order by Name";
		
		try {
		    ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
		    while (resultSet.next()) {
				productCategoryID = resultSet.getInt(1);
				productCategoryName = resultSet.getString(2);

				if (productCategoryName != null) {
					productCategoryName = productCategoryName.trim();
		        }

				productCategoryIDs.addElement(new Integer(productCategoryID));
				productCategoryNames.addElement(productCategoryName);
		    }
		    resultSet.close();
		} catch (SQLException ex) {
		    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		// Replaces the category combo's data; the brand listener re-selects the previous category
		// by name afterwards.
		productCategoryFilter.setDataList(productCategoryNames);

		int width = (int)productCategoryFilter.getPreferredSize().getWidth();
		if (width < 158) {
			width = 158;
		}
		productCategoryFilter.setPreferredSize(new Dimension(width, 20));
		
    }
    
    //------------------------------------------------------------------
    // getSupplierName
    //------------------------------------------------------------------
    
    private String getSupplierName(int supplierID) {
		
		// Reverse lookup for supplier IDs; returns null when the ID is not present.
		String supplierName = null;
		
		int i = supplierIDs.indexOf(supplierID);
		if (i >= 0) {
			supplierName = supplierNames.elementAt(i);
		}
		return supplierName;
		
    }
    
    //------------------------------------------------------------------
    // getSupplierID
    //------------------------------------------------------------------
    
    private int getSupplierID(String supplierName) {
		
		// Returns 0 for a name not in the list, matching the blank first entry.
		Integer supplierID = new Integer(0);
		
		int i = supplierNames.indexOf(supplierName);
		if (i >= 0) {
			supplierID = supplierIDs.elementAt(i);
		}
		return supplierID;
		
    }
    
    //------------------------------------------------------------------
    // getSuppliers
    //------------------------------------------------------------------
    
    private void getSuppliers() throws Exception {
		
		// Rebuilds the supplier lookup with the blank ID 0 entry first, listing only tblSupplier
		// rows whose SupplierType is 2, ordered by name.
		int supplierID;
		String supplierName;

		// create the vectors
		supplierIDs.removeAllElements();
		supplierNames.removeAllElements();

		supplierIDs.addElement(new Integer(0));
		supplierNames.addElement("");

		String query = " select ID,"
				+ "\t Name"
				+ " from"
				+ "\t tblSupplier"
    			+ " where  SupplierType = 2"
				+ " order by Name"
				;

		try {
		    ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
		    while (resultSet.next()) {
				supplierID = resultSet.getInt(1);
				supplierName = resultSet.getString(2);

				if (supplierName != null) {
					supplierName = supplierName.trim();
		        }

				supplierIDs.addElement(new Integer(supplierID));
				supplierNames.addElement(supplierName);
		    }
		    resultSet.close();
		} catch (SQLException ex) {
		    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		supplierFilter.setDataList(supplierNames);
		
		// Same 158 pixel minimum width rule as the brand and category combos.
		int width = (int)supplierFilter.getPreferredSize().getWidth();
		if (width < 158) {
			width = 158;
		}
		supplierFilter.setPreferredSize(new Dimension(width, 20));
		
    }
    
    //------------------------------------------------------------------
    // showProduct
    //------------------------------------------------------------------
    
    private void showProduct() {

    	// Collects the hidden product ID of every selected row; with no row sorter on the table,
    	// view row indexes equal model row indexes, so they can be passed straight to
    	// getKeyValueAt.
    	Vector<Long> productIDs = new Vector<Long>();
		long productID;
		for (int i = 0; i < choosePOSProductTable.getSelectedRowCount(); i++) {

			int rowId = choosePOSProductTable.getSelectedRows()[i];
		    productID = choosePOSProductModel.getKeyValueAt(rowId);
		    productIDs.addElement(new Long(productID));
		}
		
		try {
		
		    Class[] parameterTypes = new Class[]{Vector.class};
		    Object[] arguments = new Object[]{productIDs};
		    // getMethod finds only public methods whose parameter type is exactly Vector; a
		    // missing method or an exception thrown inside it is printed, and the caller still
		    // closes the dialog.
		    Method showProductMethod = parent.getClass().getMethod("showProduct", parameterTypes);
		    showProductMethod.invoke(parent,arguments);
		    
		} catch (NoSuchMethodException e){
		    e.printStackTrace();
		} catch (IllegalAccessException e){
		    e.printStackTrace();
		} catch (InvocationTargetException e){
		    e.printStackTrace();
		}
		
    }

    //--------------------------------------------------------------
    // key listener
    //--------------------------------------------------------------

    public void keyPressed(KeyEvent ke){
		
		// process short cuts                
        KeyStroke keyStroke = KeyStroke.getKeyStroke(ke.getKeyCode(), ke.getModifiers());
        // The pressed key and its modifiers are rebuilt as a KeyStroke so they compare by value
        // with the three shortcuts: Ctrl+F searches, Ctrl+L clears everything, Ctrl+G clears only
        // the filter fields.
        KeyStroke ctrlF = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK);
        KeyStroke ctrlL = KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_MASK);
        KeyStroke ctrlG = KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.CTRL_MASK);

        if (keyStroke.equals(ctrlF)){
        	find();
        }
        if (keyStroke.equals(ctrlL)){
        	clear();
        }
        if (keyStroke.equals(ctrlG)){
        	clearFilter();
        }    
    }

    public void keyReleased(KeyEvent ke){
    }

    public void keyTyped(KeyEvent ke){
    	
		// Enter only acts when the table has rows; Escape, checked below, closes the dialog
		// whether or not there are rows.
		if (choosePOSProductModel.getRowCount() > 0 ) {
	
		    int rowID = selectedRow;
		    // JTable's own Enter binding moves the selection down on key press, before keyTyped
		    // runs, so from the table the row selected before Enter is used. Example: with row 3
		    // selected, Enter moves the selection to 4, and the code below selects 3 again before
		    // sending it.
		    if (ke.getSource() instanceof JTable) {
		    	rowID = previousSelectedRow;
		    }
		    if (rowID < 0) {
		    	rowID = 0;
		    }
	
		    if (ke.getKeyChar() == KeyEvent.VK_ENTER) {

		    	// Restoring the row is limited to a single selection inside the table's range, so
		    	// a multi-row selection is sent unchanged.
		    	if ((ke.getSource() instanceof JTable) && (choosePOSProductTable.getSelectedRowCount() == 1) &&
		    			(rowID < choosePOSProductTable.getRowCount())) {
		    		choosePOSProductTable.setRowSelectionInterval(rowID, rowID);
		    	}
		    	showProduct();
			    dialog.dispose();
			    
		    }
		    
		}
		if (ke.getKeyChar() == KeyEvent.VK_ESCAPE) {
		    
	    	dialog.dispose();
		    
		}
		
    }

    
    //------------------------------------------------------------------
    // init
    //------------------------------------------------------------------
    
    public void init() {
		// First search on opening, then focus goes back to the product code field, since find
		// moves focus to the table when rows are found.
		find();
		productCodeFilter.requestFocus();
    }

    //------------------------------------------------------------------
    // clearFilter
    //------------------------------------------------------------------
    
    public void clearFilter() {
		// Empties the three text filters and puts each combo back on its blank index 0 entry,
		// which means no filter for that column.
		productCodeFilter.setText("");
		productDescriptionFilter.setText("");
		productDescriptionContainsFilter.setText("");
		brandFilter.setSelectedIndex(0);
		productCategoryFilter.setSelectedIndex(0);
		supplierFilter.setSelectedIndex(0);
    }
    
    //------------------------------------------------------------------
    // clear
    //------------------------------------------------------------------
    
    public void clear() {

		// Empties the results and hides the paging controls without running a query; Ok is
		// disabled because nothing is selectable.
		okay.setEnabled(false);
		clearFilter();
		choosePOSProductModel.clear();
		setColumnSizes();
		setColumnCells();
		navigateBack.setVisible(false);
		navigateForward.setVisible(false);
		navigateLabel.setVisible(false);
	
    }
    
    //------------------------------------------------------------------
    // find
    //------------------------------------------------------------------
    
    public void find() {

		// Wait cursors are set on the owner, the dialog and the table header, and all three are
		// reset at the end of the method.
		parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		choosePOSProductTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		try {
			// A query failure is reported but the method carries on, so the table is redrawn and
			// the cursors restored.
			choosePOSProductModel.executeQuery();
		} catch (Exception e) {
		
		    JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	
		setColumnSizes();
		setColumnCells();
	
		// No match: the table is emptied, the paging controls hidden, Ok disabled, and the message
		// shown through Params.navigation.setStatus.
		if (choosePOSProductModel.getRowCount() < 1) {
			
			choosePOSProductModel.clear();
			choosePOSProductModel.clear();
		    setColumnSizes();
		    setColumnCells();
		    navigateBack.setVisible(false);
		    navigateForward.setVisible(false);
		    navigateLabel.setVisible(false);
		    okay.setEnabled(false);
		    Params.navigation.setStatus("No matching entries found");
		
		} else {
		    
			// Matches found: row 0 is selected and focused so Enter or Ok can act at once; back
			// stays disabled because a fresh search always starts on the first page.
			choosePOSProductTable.addRowSelectionInterval(0,0);
			choosePOSProductTable.requestFocus();
		    navigateBack.setVisible(true);
		    navigateForward.setVisible(true);
		    navigateLabel.setVisible(true);
		    navigateBack.setEnabled(false);
		    navigateForward.setEnabled(! choosePOSProductModel.getEndOfRecords());
		    okay.setEnabled(true);
		}
	
		parentFrame.setCursor(Cursor.getDefaultCursor());
		dialog.setCursor(Cursor.getDefaultCursor());
		choosePOSProductTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
	
		// Packing resizes the dialog to the new table contents and to the paging bar being shown
		// or hidden.
		dialog.pack();
		
	}
    	
    //------------------------------------------------------------------
    // close
    //------------------------------------------------------------------
    
    public void close() {

		// The null check allows close() to be called even when no dialog was created.
		if (dialog != null) {
		    dialog.dispose();
		}
		
	}
	
    //------------------------------------------------------------
    // MODEL : ChoosePOSProductModel
    //------------------------------------------------------------

    class ChoosePOSProductModel extends AbstractTableModel {

		/**
		 * query and countQuery are rebuilt by every executeQuery call and reused by the paging
		 * methods; resultSet is shared by getNumRecords, nextRecordSet and previousRecordSet.
		 */
		String query;
		String countQuery;
		ResultSet resultSet;
	
		/**
		 * Column order here must match the order in which loadRecordSet fills each row and the
		 * column indexes used by setColumnSizes, setColumnCells and the sort branches.
		 */
		String[] columnNames = {"Code", "Brand", "Category", "Description"};
	
		/**
		 * rows and keys are parallel: keys[i] holds the product ID for displayed row i, and it is
		 * never shown.
		 */
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		Vector<Long> keys = new Vector<Long>();
	
		/**
		 * Set once the result set runs out during a load; it stops nextRecordSet and disables
		 * forward.
		 */
		boolean endOfRecords = false;
		
		/**
		 * firstRecordSetRow is the 1-based position where the current page starts, and
		 * lastRecordSetRow counts the matching rows loaded up to the end of it; with a page size
		 * of 500000, most searches fit in a single page.
		 */
		int firstRecordSetRow = 1;
		int lastRecordSetRow = 0;
		int numRecords = 0;
		int numCurrentSetRows = 0;
		int numRecordSetRows = 500000;

		public ChoosePOSProductModel() {
		    super();
		}
	
		//-------------------------------------------------------------
		// execute query
		//-------------------------------------------------------------
		
		public void executeQuery() throws Exception {
	
		    // retrieve all products
		    query = " select tblPOSProduct.ID,"
			    + "        tblPOSProduct.ProductCode,"
			    + "        tblPOSProduct.Description,"
			    + "        tblBrand.Name,"
			    + "        tblPOSProductCategory.Name"
			    + " from   (tblPOSProduct left join tblBrand on"
			    + "     tblBrand.ID = tblPOSProduct.BrandID) left join tblPOSProductCategory on"
			    + "     tblPOSProductCategory.ID = tblPOSProduct.POSProductCategoryID"
			    ;
			    // The count uses the same joins and WHERE clause as the main query but has no
			    // ORDER BY, and it ignores the in-memory description prefix filter.
			    countQuery = " select count(*)"
				    + " from   (tblPOSProduct left join tblBrand on"
				    + "     tblBrand.ID = tblPOSProduct.BrandID) left join tblPOSProductCategory on"
				    + "     tblPOSProductCategory.ID = tblPOSProduct.POSProductCategoryID"
				    ;
	
				// Each active filter adds one condition, starting with " where" and then " and".
				// Example: blank supplier, code AB1, brand ID 7 and inactive unticked give " where
				// tblPOSProduct.ProductCode = 'AB1' and tblPOSProduct.BrandID = 7 and
				// tblPOSProduct.Inactive = 'F'".
				String whereClause = null;
				
				if (supplierFilter.getSelectedIndex() != 0) {
				    if (whereClause == null) {
				    	whereClause = " where tblPOSProduct.SupplierID = " + getSupplierID((String) supplierFilter.getSelectedItem());
				    } else {
				    	whereClause += " and tblPOSProduct.SupplierID = " + getSupplierID((String) supplierFilter.getSelectedItem());
				    }
				}
				if (! productCodeFilter.getText().equals("")) {
				    if (whereClause == null) {
				    	whereClause = " where tblPOSProduct.ProductCode = '" + StringManager.SQLStringFormat(productCodeFilter.getText()) + "'";
				    } else {
				    	whereClause += " and tblPOSProduct.ProductCode = '" + StringManager.SQLStringFormat(productCodeFilter.getText()) + "'";
				    }
				}
				// A substring match: the text passes through StringManager.SQLStringFormat and is
				// wrapped in '%' on both sides of the LIKE pattern.
				if (! productDescriptionContainsFilter.getText().equals("")) {
				    if (whereClause == null) {
				    	whereClause = " where tblPOSProduct.Description like '%" + StringManager.SQLStringFormat(productDescriptionContainsFilter.getText()) + "%'";
				    } else {
				    	whereClause += " and tblPOSProduct.Description like '%" + StringManager.SQLStringFormat(productDescriptionContainsFilter.getText()) + "%'";
				    }
				}
				if (brandFilter.getSelectedIndex() != 0) {
				    if (whereClause == null) {
				    	whereClause = " where tblPOSProduct.BrandID = " + getBrandID((String) brandFilter.getSelectedItem());
				    } else {
				    	whereClause += " and tblPOSProduct.BrandID = " + getBrandID((String) brandFilter.getSelectedItem());
				    }
				}
				if (productCategoryFilter.getSelectedIndex() != 0) {
				    if (whereClause == null) {
				    	whereClause = " where tblPOSProduct.POSProductCategoryID = " + getProductCategoryID((String) productCategoryFilter.getSelectedItem());
				    } else {
				    	whereClause += " and tblPOSProduct.POSProductCategoryID = " + getProductCategoryID((String) productCategoryFilter.getSelectedItem());
				    }
				}
				if (! inactive.isSelected()) {
				    if (whereClause == null) {
				    	whereClause = " where tblPOSProduct.Inactive = 'F'";
				    } else {
				    	whereClause += " and tblPOSProduct.Inactive = 'F'";
				    }
				}
				if (whereClause != null) {
				    query += whereClause;
				    countQuery += whereClause;
				}
			
				// add sort clause
				if (sortColumn == 0) {
				    query += " order by tblPOSProduct.ProductCode "+ sortDirection;
				}
				if (sortColumn == 1) {
				    query += " order by tblBrand.Name " + sortDirection + ", tblPOSProductCategory.Name " + sortDirection;
				}
				if (sortColumn == 2) {
				    query += " order by tblPOSProductCategory.Name " + sortDirection;
				}
				if (sortColumn == 3) {
				    query += " order by tblPOSProduct.Description " + sortDirection;
				}
			
				// now get record count
				try {
				    // A failed count is reported but does not stop the rows from loading;
				    // numRecords then keeps its previous value.
				    getNumRecords();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
				
				// reset navigation pointers
				firstRecordSetRow = 1;
				lastRecordSetRow = 0;
				endOfRecords = false;
				
				try {
				    nextRecordSet();
				} catch (Exception e) {
					throw (e);
				}
				
			}
	    
			//-------------------------------------------------------------
			// Get the number of records that would be retrieved in the
			// result set for the supplied query.
			//-------------------------------------------------------------
			    
			public void getNumRecords() throws Exception {
				// numRecords is left unchanged if the count query returns no row.
				try {
				    resultSet = DatabaseManager.executeQuery("db_statement", countQuery);
				    if (resultSet.next()) {
				    	numRecords = resultSet.getInt(1);
				    }
				    resultSet.close();
				} catch (SQLException ex) {
				    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}
			}
		
			//-------------------------------------------------------------
			// Executes the query and loads the next set of records.
			//-------------------------------------------------------------
	
			public void nextRecordSet() throws Exception  {
			
		    	// Re-runs the whole query, skips the lastRecordSetRow rows already paged past,
		    	// then loads the next page. Example: after a full first page of 500000, the skip
		    	// loop steps over 500000 rows and leaves firstRecordSetRow at 500001.
		    	if (endOfRecords) {
		    		return;
		    	}
	
				// initialise the vectors
				rows = new Vector<Vector<Object>>();
				keys = new Vector<Long>();
		
				// execute query
				try {
				    resultSet = DatabaseManager.executeQuery("db_statement", query);
				} catch (SQLException ex) {
				    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}
		
				// now move through the recordset to the start of the required set of rows
				if (lastRecordSetRow > 0) {
			    	firstRecordSetRow = 1;
				    while (firstRecordSetRow <= lastRecordSetRow) {
						resultSet.next();
						firstRecordSetRow++;
				    }
				}
		
				try {
				    loadRecordSet();
				} catch (Exception e) {
					throw (e);
				}
				resultSet.close();
				
		    }
	
		    //-------------------------------------------------------------
		    // previousRecordSet
		    //-------------------------------------------------------------
	
		    public void previousRecordSet() throws Exception {
	
		    	// Re-runs the query and skips to the start of the page before the current one.
		    	// Example: after two full pages, lastRecordSetRow is 1000000 and numCurrentSetRows
		    	// 500000, so the target is 1000000 - 1000000 = 0; nothing is skipped,
		    	// lastRecordSetRow drops to 0 and the first page loads again, bringing it back to
		    	// 500000.
		    	if (firstRecordSetRow == 1) {
		    		return;
		    	}
		    	
				// initialise the vectors
				rows = new Vector<Vector<Object>>();
				keys = new Vector<Long>();
		
				// execute query
				try {
				    resultSet = DatabaseManager.executeQuery("db_statement", query);
				} catch (SQLException ex) {
				    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}
		
				// now move through the recordset to the start of the required set of rows
				if (firstRecordSetRow > 1) {
					endOfRecords = false;
						firstRecordSetRow = 1;
						while (firstRecordSetRow <= (lastRecordSetRow - (numCurrentSetRows + numRecordSetRows))) {
							resultSet.next();
							firstRecordSetRow++;
						}
						lastRecordSetRow -= (numCurrentSetRows + numRecordSetRows);
				}
	
				try {
				    loadRecordSet();
				} catch (Exception e) {
					throw (e);
				}
				resultSet.close();

		    }
		    
		    //-------------------------------------------------------------
		    // loadRecordSet
		    //-------------------------------------------------------------
		
		    private void loadRecordSet() throws Exception {
		        
				// Reads at most numRecordSetRows rows from the current cursor position. Every row
				// fetched uses one loop pass, but only rows that pass the description filter are
				// added and advance numCurrentSetRows and lastRecordSetRow.
				boolean isMatch = true;
				long productID;
				String productCode, description, brand, category;
			    
				numCurrentSetRows = 0;
				for (int i = 0; i < numRecordSetRows; i++) {
				    
					isMatch = true;
					if (resultSet.next()) {
					
					    // add data to row
					    productID = resultSet.getLong(1);
					    productCode = resultSet.getString(2);
					    description = resultSet.getString(3);
					    brand = resultSet.getString(4);
					    category = resultSet.getString(5);
					
					    // Null columns stay null, and non-null values are trimmed before display.
					    if (productCode != null) {
					    	productCode = productCode.trim();
					    }
					    if (description != null) {
					    	description = description.trim();
					    }
					    if (brand != null) {
					    	brand = brand.trim();
					    }
					    if (category != null) {
					    	category = category.trim();
					    }
					    
					    // check match against the typed part of the description filter
					    if (! productDescriptionFilter.getText().equals("") && 
					    		! (description == null ? "" : description).startsWith((productDescriptionFilter.getText()).substring(0, productDescriptionFilter.getSelectionStart()))) {
					    	// Only the text before the field's selection start is compared, so a
					    	// selected tail in the description field is ignored. Example: the
					    	// field shows "Widget" with "get" selected (selection start 3), so
					    	// only descriptions starting with "Wid" are kept; a null description
					    	// is treated as "".
					    	isMatch = false;
					    }
					
					    if (isMatch) {
					    	
					    	Vector<Object> newRow = new Vector<Object>();
						    newRow.addElement(productCode);
						    newRow.addElement(brand);
						    newRow.addElement(category);
						    newRow.addElement(description);
						    
						    rows.addElement(newRow);
					
						    // add key record to key vector
						    keys.addElement(new Long(productID));
						    numCurrentSetRows++;
						    lastRecordSetRow++;
					    
					    }
					    
					} else {
						// The cursor has run out before the page filled, so this is the last page
						// and forward is disabled by the callers.
						endOfRecords = true;
					    break;
					}
					
			    }
			    // notify the table
			    try {
			    	// A null event is handled by JTable as a full structure change, which clears
			    	// the selection and recreates the columns; this is why callers reapply widths
			    	// and renderers and select row 0 again.
			    	fireTableChanged(null);
			    } catch (Exception e) {
			    }
		
			    // update the navigation label
			    navigateLabel.setText("Records " + getFirstRecordSetRow() + " to "
			    		+ getLastRecordSetRow() + " [of " + getNumRecordSetRows()
			    		+ "]");
	
		    }

		/**
		 * Empties the displayed rows and keys and notifies the table; the paging counters are left
		 * as they are.
		 */
		public void clear() {

		    // initialise the vectors
		    rows = new Vector<Vector<Object>>();
		    keys = new Vector<Long>();
		    try {
		    	fireTableChanged(null);
		    } catch (Exception e) {
		    }
		    
		}
		 
		public int getFirstRecordSetRow(){
		    return firstRecordSetRow;
		}
	
		public int getLastRecordSetRow(){
		    return lastRecordSetRow;
		}
	
		public int getNumCurrentSetRows(){
		    return numCurrentSetRows;
		}
	
		/**
		 * Returns numRecords, the total from the count query, not the page size.
		 */
		public int getNumRecordSetRows(){
		    return numRecords;
		}
			
		public boolean getEndOfRecords(){
		    return endOfRecords;
		}

		public int getColumnCount() {
		    return columnNames.length;
		}
	
		public int getRowCount() {
		    return rows.size();
		}
		
		public String getColumnName(int column) {
		    // Guards against a null entry in columnNames by returning an empty header text.
		    if (columnNames[column] != null) {
		    	return columnNames[column];
		    } else {
		    	return "";
		    }
		}
	
		/**
		 * All four columns hold trimmed strings or null; any other index falls back to Object.
		 */
		public Class getColumnClass(int column) {
		    if (column == 0) {
		    	return String.class;
		    } else if (column == 1) {
		    	return String.class;
		    } else if (column == 2) {
		    	return String.class;
		    } else if (column == 3) {
		    	return String.class;
		    } else {
		    	return Object.class;
		    }
		}
		
		/**
		 * Every cell is read-only, so clicks only select rows and a double click chooses the
		 * product.
		 */
		public boolean isCellEditable(int row, int column) {
	
				return false;
			
		}
			
		// a hidden key value (used as reference)
		public Long getKeyValueAt(int aRow) {
		    return keys.elementAt(aRow);
		}
	
		/**
		 * Replaces the hidden ID at the same index as its display row.
		 */
		public void setKeyValueAt(Long value, int row) {
		    keys.setElementAt(value, row);
		}
	
		/**
		 * Column indexes follow columnNames: 0 code, 1 brand, 2 category, 3 description.
		 */
		public Object getValueAt(int aRow, int aColumn){
		    Vector<Object> row = rows.elementAt(aRow);
		    return row.elementAt(aColumn);
		}
	
		/**
		 * Writes into the stored row and notifies only that cell, so the columns are not rebuilt.
		 */
		public void setValueAt(Object value, int row, int column){
		    Vector<Object> dataRow = rows.elementAt(row);
		    dataRow.setElementAt(value, column);
		    fireTableCellUpdated(row,column);
		}
    
    }
	
}
