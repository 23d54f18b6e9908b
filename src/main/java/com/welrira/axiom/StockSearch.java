/*
 * Builds a Swing panel of stock search criteria and turns the entered values into an SQL where
 * clause. Dropdown choices come from database tables: each loader fills a pair of parallel ID and
 * name vectors, with a blank entry at index 0, and hands the names to its combo box, while the ID
 * lookups map a selected name back to the key used in the clause. Callers run init, or
 * loadDropdowns then clear, before reading criteria, since clear selects by index and resolves the
 * default warehouse through the loaded lists. Choosing a brand reloads the categories so only that
 * brand's categories are offered, and choosing No for reserve customers blanks and disables the
 * only-reserve choice. getWhereClause joins each set criterion with and, returning null when none
 * is set.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.TextField;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * Holds all criteria state in the combo boxes and text fields below; nothing is searched here, the
 * caller combines getWhereClause with its own query.
 */
class StockSearch extends JPanel{
	/**
	 * Choices for the tri-state filters: index 0 (blank) means the criterion is ignored, and the
	 * YES and NO constants are the positions of Yes and No, which getWhereClause compares against
	 * getSelectedIndex.
	 */
	public static final String[]	booleanValues	= {"", "Yes", "No"};
	public static final int			booleanValue_YES= 1;
	public static final int			booleanValue_NO	= 2;
	public static final String		booleanValue_YES_VAL= "Yes";
	public static final String		booleanValue_NO_VAL	= "No";
	
	private Object							parent;
	/**
	 * Owner window for the error dialogs shown by the brand listeners, loadDropdowns and clear.
	 */
	private JFrame							parentFrame;
	
	/**
	 * Combo boxes start with empty lists and are filled by the loaders; each selected name is
	 * paired by position with an entry in the matching ID vector below.
	 */
	private AutoCompleteComboBox			warehouseName	= new AutoCompleteComboBox(new Vector());
	private TextField						rotationNumber	= new TextField(14);
	private TextField						productCode		= new TextField(7);
	private AutoCompleteComboBox			productName		= new AutoCompleteComboBox(new Vector());
	private AutoCompleteComboBox			supplier		= new AutoCompleteComboBox(new Vector());
	/**
	 * Tri-state filters built from booleanValues, so position 0 is always the blank no-filter
	 * choice.
	 */
	private JComboBox						inactive		= new JComboBox(booleanValues);
	private JComboBox						inStock			= new JComboBox(booleanValues);
	private JComboBox						inclReserveCustomers= new JComboBox(booleanValues);
	private JComboBox						inclOnlyReserveCustomers= new JComboBox(booleanValues);
	private AutoCompleteComboBox			brand			= new AutoCompleteComboBox(new Vector());
	private AutoCompleteComboBox			productCategory	= new AutoCompleteComboBox(new Vector());
	private AutoCompleteComboBox			dutyType		= new AutoCompleteComboBox(new Vector());
	private TextField						commodityCode	= new TextField(15);
	private TextField						bottleBarcode	= new TextField(15);
	private TextField						caseBarcode		= new TextField(15);
	
	public	static final String[]	matchingValues	= {"Starts with", "Contains", "Ends with"};
	public	static final int		matchingValue_STARTS_WITH	= 0;
	public	static final int		matchingValue_CONTAINS		= 1;
	public	static final int		matchingValue_ENDS_WITH		= 2;
	
	/**
	 * Parallel vectors: element i of each ID vector is the key for element i of its name vector.
	 * Every loader puts ID 0 with a blank name at index 0, so a blank selection maps to ID 0 and
	 * index 0 means no filter.
	 */
	private Vector<Integer>					warehouseIDs	= new Vector<Integer>();
	private Vector<String>					warehouseNames	= new Vector<String>();
	private Vector<Integer>					productIDs		= new Vector<Integer>();
	private Vector<String>					productNames	= new Vector<String>();
	private Vector<Integer>					supplierIDs		= new Vector<Integer>();
	private Vector<String>					supplierNames	= new Vector<String>();
	private Vector<Integer>					brandIDs		= new Vector<Integer>();
	private Vector<String>					brandNames		= new Vector<String>();
	private Vector<Integer>					productCategoryIDs	= new Vector<Integer>();
	private Vector<String>					productCategoryNames= new Vector<String>();

	/**
	 * Brand index last acted on by the brand listeners; when both the action and item listeners
	 * fire for one change, the second sees the index already recorded and does not reload the
	 * categories again.
	 */
	private int								currentBrandIndex	= 0;
	
    /**
     * Builds the whole component tree at once; no data is loaded here, so the dropdowns stay empty
     * until loadDropdowns or init runs.
     */
    StockSearch(Object parent, JFrame parentFrame){
		super();
		this.parent			= parent;
		this.parentFrame	= parentFrame;
		setupPanel();
	}

    /**
     * Lays out the header criteria as caption rows above field rows in a vertical box, and puts
     * the product details panel in a tab below it.
     */
    private void setupPanel(){
        warehouseName.setEditable(true);
        warehouseName.setBackground(Color.white);
        warehouseName.setStrict(true);
        
        productName.setEditable(true);
        productName.setBackground(Color.white);
        productName.setStrict(true);
        
        supplier.setEditable(true);
        supplier.setBackground(Color.white);
        supplier.setStrict(true);

        // Include reserve customers set to No leaves nothing for only-reserve to narrow, so that
        // choice is reset to blank and disabled; blank or Yes re-enables it without changing its
        // value.
        inclReserveCustomers.addActionListener(
				 new ActionListener(){
					 public void actionPerformed(ActionEvent ae){
						if(inclReserveCustomers.getSelectedIndex() == booleanValue_NO){
							inclOnlyReserveCustomers.setSelectedIndex(0);
							inclOnlyReserveCustomers.setEnabled(false);
						}else{
							inclOnlyReserveCustomers.setEnabled(true);
						}
					 }
				 }
				);
        
        JPanel row0Panel = new JPanel();
        row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // With the Mac look and feel on a Mac, captions get a leading space and a shorter spacer
        // label; the spacer of blank text pushes the Rotation number caption over the rotation
        // field in the next row.
        if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF){
        	row0Panel.add(new JLabel(" Warehouse:"));
        	row0Panel.add(new JLabel("                                                            "));
        	row0Panel.add(new JLabel("Rotation number:"));
        }else{
        	row0Panel.add(new JLabel("Warehouse:"));
        	row0Panel.add(new JLabel("                                                                                "));
        	row0Panel.add(new JLabel("Rotation number:"));
        }
        row0Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

        JPanel row1Panel = new JPanel();
		row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row1Panel.add(warehouseName);
        row1Panel.add(rotationNumber);

        JPanel row2Panel = new JPanel();
        row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF){
        	row2Panel.add(new JLabel(" Product code:"));
        	row2Panel.add(new JLabel("   "));
        	row2Panel.add(new JLabel("Name:"));
        }else{
        	row2Panel.add(new JLabel("Product code:"));
        	row2Panel.add(new JLabel("    "));
        	row2Panel.add(new JLabel("Name:"));
        }
        row2Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

        JPanel row3Panel = new JPanel();
        row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row3Panel.add(productCode);
		row3Panel.add(productName);

        JPanel row4Panel = new JPanel();
        row4Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF){
        	row4Panel.add(new JLabel(" Supplier:"));
        }else
        	row4Panel.add(new JLabel("Supplier:"));
        	
        row4Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

        JPanel row5Panel = new JPanel();
		row5Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row5Panel.add(supplier);
        row5Panel.add(new JLabel("     Inactive: "));
		row5Panel.add(inactive);
        row5Panel.add(new JLabel("  In stock: "));
		row5Panel.add(inStock);

        JPanel row6Panel = new JPanel();
		row6Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		row6Panel.add(new JLabel("Include reserve customers: "));
		row6Panel.add(inclReserveCustomers);
		row6Panel.add(new JLabel("  Only include reserve customers: "));
		row6Panel.add(inclOnlyReserveCustomers);

        // Caption and field rows alternate with 2-pixel struts; the larger 5-pixel strut sets the
        // reserve customer row apart from the rest.
        Box box = Box.createVerticalBox();
		box.add(row0Panel);
        box.add(Box.createVerticalStrut(2));
        box.add(row1Panel);
        box.add(Box.createVerticalStrut(2));
        box.add(row2Panel);
        box.add(Box.createVerticalStrut(2));
        box.add(row3Panel);
        box.add(Box.createVerticalStrut(2));
        box.add(row4Panel);
        box.add(Box.createVerticalStrut(2));
        box.add(row5Panel);
        box.add(Box.createVerticalStrut(5));
        box.add(row6Panel);

		JPanel headerPanel = new JPanel();
		headerPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        headerPanel.add(box);
        
		JPanel	panel1	= new JPanel();
		panel1.setLayout(new BorderLayout());
		panel1.add(headerPanel, BorderLayout.NORTH);
		
		JTabbedPane productPane = new JTabbedPane();
		productPane.add("Product Details", setupDetailsPanel());

		JPanel	panel3	= new JPanel();
		panel3.setLayout(new BorderLayout());
		panel3.add(panel1, BorderLayout.NORTH);
		
		// Header criteria go NORTH so they keep their preferred height, and the tabbed details
		// pane takes the remaining CENTER space, with a 10-pixel vertical gap between them.
		setLayout(new BorderLayout(0, 10));
		add(panel3, BorderLayout.NORTH);
		add(productPane, BorderLayout.CENTER);
		setBorder(new EmptyBorder(5, 5, 5, 5));
	}
	
    /**
     * Configures the brand, category and duty type combos and returns a panel with two groups side
     * by side: brand and category on the left, duty type, commodity code and barcodes on the
     * right.
     */
    private JPanel setupDetailsPanel(){
        brand.setEditable(true);
        brand.setBackground(Color.white);
        brand.setFont(brand.getFont().deriveFont(Font.PLAIN));
        brand.setStrict(true);
		// Changing the brand narrows the category list to that brand's categories
		brand.addActionListener(
				 new ActionListener(){
					 public void actionPerformed(ActionEvent ae){
						// Runs only when the index differs from the last one handled. The category
						// text is saved before getProductCategories replaces the list and set
						// again if it was not blank, an attempt to keep the chosen category when
						// the new brand's products also use it.
						if(brand.getSelectedIndex() != currentBrandIndex){
							currentBrandIndex	= brand.getSelectedIndex();
							String	currProductCategory	= (String)productCategory.getSelectedItem();
							try{
								getProductCategories();
							}catch(Exception ex){
								JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
							}
							if(currProductCategory != null && !currProductCategory.equals(""))
								productCategory.setSelectedItem(currProductCategory);
						}
					 }
				 }
				);
		// Same handling for item events, limited to SELECTED so the deselection of the old brand
		// is ignored; the currentBrandIndex test stops a second reload when the action listener
		// already handled this change.
		brand.addItemListener(
				 new ItemListener(){
					 public void itemStateChanged(ItemEvent ie){
						if(ie.getStateChange() == ItemEvent.SELECTED){
							if(brand.getSelectedIndex() != currentBrandIndex){
								currentBrandIndex	= brand.getSelectedIndex();
								String	currProductCategory	= (String)productCategory.getSelectedItem();
								try{
									getProductCategories();
								}catch(Exception ex){
									JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
								}
								if(currProductCategory != null && !currProductCategory.equals(""))
									productCategory.setSelectedItem(currProductCategory);
							}
						}
					 }
				 }
				);

        productCategory.setEditable(true);
        productCategory.setBackground(Color.white);
        productCategory.setFont(productCategory.getFont().deriveFont(Font.PLAIN));
        productCategory.setStrict(true);

        dutyType.setEditable(true);
        dutyType.setBackground(Color.white);
        dutyType.setFont(dutyType.getFont().deriveFont(Font.PLAIN));
        dutyType.setStrict(true);
        // Duty types come from Duty.dutyTypes rather than the database; getWhereClause uses the
        // selected position in this list as the DutyTypeID, so the list order must line up with
        // those IDs.
        dutyType.setDataList(Arrays.asList(Duty.dutyTypes));
		dutyType.setPreferredSize(new Dimension(120, 20));
        
		JPanel	brandPanel	= new JPanel();
		brandPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		brandPanel.add(brand);
		
		JPanel	productCategoryPanel	= new JPanel();
		productCategoryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		productCategoryPanel.add(productCategory);
		
		JPanel	dutyTypePanel	= new JPanel();
		dutyTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		dutyTypePanel.add(dutyType);
		
		JPanel	commodityCodePanel	= new JPanel();
		commodityCodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		commodityCodePanel.add(commodityCode);
		
		JPanel	bottleBarcodePanel	= new JPanel();
		bottleBarcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		bottleBarcodePanel.add(bottleBarcode);
			
		JPanel	caseBarcodePanel	= new JPanel();
		caseBarcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		caseBarcodePanel.add(caseBarcode);
			
		JPanel	labelsPanel1	= new JPanel();
		// The two empty labels pad both left-hand grids to four rows, the row count of the
		// right-hand grids, so rows line up across the two groups.
		labelsPanel1.setLayout(new GridLayout(4, 0, 0, 7));
		labelsPanel1.add(new JLabel("Brand: "));
		labelsPanel1.add(new JLabel("Category: "));
		labelsPanel1.add(new JLabel());
		labelsPanel1.add(new JLabel());

		JPanel	fieldsPanel1	= new JPanel();
		fieldsPanel1.setLayout(new GridLayout(4, 0, 0, 3));
		fieldsPanel1.add(brandPanel);
		fieldsPanel1.add(productCategoryPanel);
		fieldsPanel1.add(new JLabel());
		fieldsPanel1.add(new JLabel());

		JPanel	detailsPanel1	= new JPanel();
		detailsPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		detailsPanel1.add(labelsPanel1);
		detailsPanel1.add(fieldsPanel1);
		// The 40-pixel right border separates the brand and category group from the duty and
		// barcode group.
		detailsPanel1.setBorder(new EmptyBorder(0, 0, 0, 40));
			
		JPanel	labelsPanel2	= new JPanel();
		// Under the Mac look and feel the label gaps are larger and the field gaps zero, to keep
		// each caption level with its field.
		if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
			labelsPanel2.setLayout(new GridLayout(4, 0, 0, 10));
		else
			labelsPanel2.setLayout(new GridLayout(4, 0, 0, 7));
		labelsPanel2.add(new JLabel("Duty type: "));
		labelsPanel2.add(new JLabel("Commodity code: "));
		labelsPanel2.add(new JLabel("Bottle barcode: "));
		labelsPanel2.add(new JLabel("Case barcode: "));

		JPanel	fieldsPanel2	= new JPanel();
		if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
			fieldsPanel2.setLayout(new GridLayout(4, 0, 0, 0));
		else
			fieldsPanel2.setLayout(new GridLayout(4, 0, 0, 3));
		fieldsPanel2.add(dutyTypePanel);
		fieldsPanel2.add(commodityCodePanel);
		fieldsPanel2.add(bottleBarcodePanel);
		fieldsPanel2.add(caseBarcodePanel);

		JPanel	detailsPanel2	= new JPanel();
		detailsPanel2.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		detailsPanel2.add(labelsPanel2);
		detailsPanel2.add(fieldsPanel2);
			
		JPanel	detailsPanel	= new JPanel();
		detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		detailsPanel.add(detailsPanel1);
		detailsPanel.add(detailsPanel2);
		detailsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		return detailsPanel;
    }

	/**
	 * Reverse lookup used by clear for the default warehouse: returns the name at the ID's
	 * position, or null if the ID is not in the loaded list, for example before getWarehouses has
	 * run.
	 */
	private String getWarehouseName(int warehouseID){
		String warehouseName	= null;
		int i = warehouseIDs.indexOf(new Integer(warehouseID));
		if(i >= 0)
			warehouseName	= warehouseNames.elementAt(i);
		return warehouseName;
	}
	
	/**
	 * Maps the selected name back to its ID via the first matching position, so duplicate names
	 * resolve to the first ID; a name not in the list gives 0, the same ID as the blank entry.
	 */
	private int getWarehouseID(String warehouseName){
		Integer warehouseID	= new Integer(0);
		int i = warehouseNames.indexOf(warehouseName);
		if(i >= 0)
			warehouseID	= warehouseIDs.elementAt(i);
		return warehouseID.intValue();
	}
	
	/**
	 * Rebuilds the warehouse lists from tblWarehouse ordered by name. Both vectors are cleared
	 * first and reseeded with the blank entry, so repeated calls don't accumulate. The previous
	 * selection text is read before setDataList and set again afterwards, to keep the choice
	 * across a reload.
	 */
	private void getWarehouses() throws Exception{
		int warehouseID;
		String warehouseName;
		ResultSet resultSet;
		warehouseIDs.removeAllElements();
		warehouseNames.removeAllElements();
		warehouseIDs.addElement(new Integer(0));
		warehouseNames.addElement("");
		String query = " select ID," +
								"\t Name" +
							" from" +
								"\t tblWarehouse" +
							" order by Name";
		try{
			resultSet	= DatabaseManager.executeQuery("db_statement", query);
			while(resultSet.next()){
				warehouseID= resultSet.getInt(1);
				warehouseName	= resultSet.getString(2);
				// Names are trimmed so the text shown in the combo and the text getWarehouseID
				// searches for are the same; null names are stored as null.
				if(warehouseName != null)
					warehouseName = warehouseName.trim();
				warehouseIDs.addElement(new Integer(warehouseID));
				warehouseNames.addElement(warehouseName);
			}
			resultSet.close();
		}catch(SQLException ex){
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		String	currValue	= (String)this.warehouseName.getSelectedItem();
		this.warehouseName.setDataList(warehouseNames);
		if(currValue != null)
			this.warehouseName.setSelectedItem(currValue);
		this.warehouseName.setPreferredSize(new Dimension(300, 20));
	}
	
	private String getProductName(int productID){
		String productName	= null;
		int i = productIDs.indexOf(new Integer(productID));
		if(i >= 0)
			productName	= productNames.elementAt(i);
		return productName;
	}
	
	private int getProductID(String productName){
		Integer productID	= new Integer(0);
		int i = productNames.indexOf(productName);
		if(i >= 0)
			productID	= productIDs.elementAt(i);
		return productID.intValue();
	}
	
	/**
	 * Loads every product from tblProduct by product name, following the same clear, reseed, load
	 * and restore steps as getWarehouses, with the combo widened to 700 pixels.
	 */
	private void getProducts() throws Exception{
		int productID;
		String productName;
		ResultSet resultSet;
		productIDs.removeAllElements();
		productNames.removeAllElements();
		productIDs.addElement(new Integer(0));
		productNames.addElement("");
		String query = " select ID," +
								"\t ProductName" +
							" from" +
								"\t tblProduct" +
							" order by ProductName";
		try{
			resultSet	= DatabaseManager.executeQuery("db_statement", query);
			while(resultSet.next()){
				productID= resultSet.getInt(1);
				productName	= resultSet.getString(2);
				if(productName != null)
					productName = productName.trim();
				productIDs.addElement(new Integer(productID));
				productNames.addElement(productName);
			}
			resultSet.close();
		}catch(SQLException ex){
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		String	currValue	= (String)this.productName.getSelectedItem();
		this.productName.setDataList(productNames);
		if(currValue != null)
			this.productName.setSelectedItem(currValue);
		this.productName.setPreferredSize(new Dimension(700, 20));
	}
	
	private String getSupplierName(int supplierID){
		String supplierName	= null;
		int i = supplierIDs.indexOf(new Integer(supplierID));
		if(i >= 0)
			supplierName	= supplierNames.elementAt(i);
		return supplierName;
	}
	
	private int getSupplierID(String supplierName){
		Integer supplierID	= new Integer(0);
		int i = supplierNames.indexOf(supplierName);
		if(i >= 0)
			supplierID	= supplierIDs.elementAt(i);
		return supplierID.intValue();
	}
	
	/**
	 * Loads only suppliers whose SupplierType is 1; a supplier outside that set has no entry here,
	 * so it can't be chosen as a filter.
	 */
	private void getSuppliers() throws Exception{
		int supplierID;
		String supplierName;
		ResultSet resultSet;
		supplierIDs.removeAllElements();
		supplierNames.removeAllElements();
		supplierIDs.addElement(new Integer(0));
		supplierNames.addElement("");
		String query = " select ID," +
								"\t Name" +
							" from" +
								"\t tblSupplier" +
							" where " +
								" SupplierType = 1" +
							" order by Name";
		try{
			resultSet	= DatabaseManager.executeQuery("db_statement", query);
			while(resultSet.next()){
				supplierID= resultSet.getInt(1);
				supplierName	= resultSet.getString(2);
				if(supplierName != null)
					supplierName = supplierName.trim();
				supplierIDs.addElement(new Integer(supplierID));
				supplierNames.addElement(supplierName);
			}
			resultSet.close();
		}catch(SQLException ex){
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		String	currValue	= (String)supplier.getSelectedItem();
		supplier.setDataList(supplierNames);
		if(currValue != null)
			supplier.setSelectedItem(currValue);
		supplier.setPreferredSize(new Dimension(500, 20));
	}
	
	private String getBrandName(int brandID){
		String brandName	= null;
		int i = brandIDs.indexOf(new Integer(brandID));
		if(i >= 0)
			brandName	= brandNames.elementAt(i);
		return brandName;
	}
	
	/**
	 * getBrandID supplies the brand key both to the category query and to the brand filter in
	 * getWhereClause.
	 */
	private int getBrandID(String brandName){
		Integer brandID	= new Integer(0);
		int i = brandNames.indexOf(brandName);
		if(i >= 0)
			brandID	= brandIDs.elementAt(i);
		return brandID.intValue();
	}
	
	/**
	 * The category query and the brand listeners read the brand selection, so loadDropdowns loads
	 * brands before categories.
	 */
	private void getBrands() throws Exception{
		int brandID;
		String brandName;
		ResultSet resultSet;
		brandIDs.removeAllElements();
		brandNames.removeAllElements();
		brandIDs.addElement(new Integer(0));
		brandNames.addElement("");
		String query = " select ID," +
								"\t Name" +
							" from" +
								"\t tblBrand" +
							" order by Name";
		
		try{
			resultSet	= DatabaseManager.executeQuery("db_statement", query);
			while(resultSet.next()){
				brandID= resultSet.getInt(1);
				brandName	= resultSet.getString(2);
				if(brandName != null)
					brandName = brandName.trim();
				brandIDs.addElement(new Integer(brandID));
				brandNames.addElement(brandName);
			}
			resultSet.close();
		}catch(SQLException ex){
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		String	currValue	= (String)brand.getSelectedItem();
		brand.setDataList(brandNames);
		if(currValue != null)
			brand.setSelectedItem(currValue);
		brand.setPreferredSize(new Dimension(200, 20));
	}
	
	private String getProductCategoryName(int productCategoryID){
		String productCategoryName	= null;
		int i = productCategoryIDs.indexOf(new Integer(productCategoryID));
		if(i >= 0)
			productCategoryName	= productCategoryNames.elementAt(i);
		return productCategoryName;
	}
	
	/**
	 * Because the category list is rebuilt per brand, a name resolves only if it is in the
	 * currently loaded list; otherwise the result is 0.
	 */
	private int getProductCategoryID(String productCategoryName){
		Integer productCategoryID	= new Integer(0);
		int i = productCategoryNames.indexOf(productCategoryName);
		if(i >= 0)
			productCategoryID	= productCategoryIDs.elementAt(i);
		return productCategoryID.intValue();
	}
	
	/**
	 * With no brand selected (index 0, or -1 when nothing is selected) every category is listed;
	 * with one, only categories referenced by products of that brand. Example: a brand with ID 7
	 * gives ' where ID in (select DISTINCT ProductCategoryID from tblProduct where BrandID = 7)
	 * order by Name'. The brand ID is found by name, so the brand lists must already be loaded.
	 */
	private void getProductCategories() throws Exception{
		int productCategoryID;
		String productCategoryName;
		ResultSet resultSet;
		productCategoryIDs.removeAllElements();
		productCategoryNames.removeAllElements();
		productCategoryIDs.addElement(new Integer(0));
		productCategoryNames.addElement("");
		String query = " select ID," +
								"\t Name" +
							" from" +
								"\t tblProductCategory";
		// Restrict to categories used by products of the selected brand
		if(brand.getSelectedIndex() > 0)
			query += 			" where " +
								" ID in (select DISTINCT ProductCategoryID from tblProduct where" +
								" BrandID = " + getBrandID((String)brand.getSelectedItem()) +")";
		query +=				" order by Name";
		try{
			resultSet	= DatabaseManager.executeQuery("db_statement", query);
			while(resultSet.next()){
				productCategoryID= resultSet.getInt(1);
				productCategoryName	= resultSet.getString(2);
				if(productCategoryName != null)
					productCategoryName = productCategoryName.trim();
				productCategoryIDs.addElement(new Integer(productCategoryID));
				productCategoryNames.addElement(productCategoryName);
			}
			resultSet.close();
		}catch(SQLException ex){
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		String	currValue	= (String)productCategory.getSelectedItem();
		productCategory.setDataList(productCategoryNames);
		if(currValue != null)
			productCategory.setSelectedItem(currValue);
		productCategory.setPreferredSize(new Dimension(200, 20));
	}

	/**
	 * Loads the five lists in order inside one try, so the first failure shows one error dialog
	 * and leaves the later lists as they were. Brands come before categories because the category
	 * query depends on the brand selection.
	 */
	public void loadDropdowns(){
        try{
			getWarehouses();
			getProducts();
			getSuppliers();
			getBrands();
			getProductCategories();
		}catch(Exception ex){
			JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * loadDropdowns must come first: clear selects index 0 in each list and resolves the default
	 * warehouse through the loaded warehouse vectors.
	 */
	public void init(){
		loadDropdowns();
		clear();
		productCode.requestFocus();
	}
	
	/**
	 * Resets every criterion to blank except In stock, which defaults to Yes, then preselects the
	 * default warehouse. With In stock at Yes, a fresh search keeps only stock with a non-zero
	 * bottle total unless the user changes it.
	 */
	public void clear(){
		warehouseName.setSelectedIndex(0);
		rotationNumber.setText("");
		productCode.setText("");
		productName.setSelectedIndex(0);
		supplier.setSelectedIndex(0);
		inactive.setSelectedIndex(0);
		inStock.setSelectedIndex(booleanValue_YES);
		inclReserveCustomers.setSelectedIndex(0);
		inclOnlyReserveCustomers.setSelectedIndex(0);
		brand.setSelectedIndex(0);
		productCategory.setSelectedIndex(0);
		dutyType.setSelectedIndex(0);
		commodityCode.setText("");
		bottleBarcode.setText("");
		caseBarcode.setText("");
		// Preselect the default stock warehouse from the parameters table
		String query = " select DefaultStockWarehouseID from" +
							"   tblParameters" +
							" where" +
							"  ID = 1";
        try{
			ResultSet resultSet	= DatabaseManager.executeQuery("db_statement", query);
			if(resultSet.next()){
				int	warehouseID	= resultSet.getInt(1);
				if(warehouseID != 0)
					warehouseName.setSelectedItem(getWarehouseName(warehouseID));
			}
			resultSet.close();
		}catch(SQLException ex){
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
		}catch(Exception ex){
		  JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		productCode.requestFocus();
	}
	
	/**
	 * Overrides the JPanel method to attach the listener to each input field instead of the panel,
	 * so key presses inside any field reach it; it is not registered on the panel itself.
	 */
	public void addKeyListener(KeyListener l){
		warehouseName.addKeyListener(l);
		rotationNumber.addKeyListener(l);
		productCode.addKeyListener(l);
		productName.addKeyListener(l);
		supplier.addKeyListener(l);
		inactive.addKeyListener(l);
		inStock.addKeyListener(l);
		inclReserveCustomers.addKeyListener(l);
		inclOnlyReserveCustomers.addKeyListener(l);
		brand.addKeyListener(l);
		productCategory.addKeyListener(l);
		dutyType.addKeyListener(l);
		commodityCode.addKeyListener(l);
		bottleBarcode.addKeyListener(l);
		caseBarcode.addKeyListener(l);
	}
	
	/**
	 * Focus requests on the panel go to the warehouse field, while init and clear focus the
	 * product code field directly.
	 */
	public void requestFocus(){
		warehouseName.requestFocus();
	}
	
	// Builds the SQL where clause from the entered criteria; null when nothing is set
	public String getWhereClause() throws Exception{
		// Each set criterion appends its condition in a fixed order, starting with where for the
		// first and and for the rest. The conditions name columns of tblStock, tblProduct and
		// tblWarehouse, so the caller's query must join those tables. Example: warehouse ID 4 and
		// In stock Yes give ' where (tblStock.WarehouseID = 4 or tblStock.WarehouseID in (select
		// SubsidiaryWarehouseID from tblWarehouseSubsidiary where WarehouseID = 4)) and
		// tblStock.TotalBottles <> 0'.
		String	whereClause	= null;
		if(warehouseName.getSelectedIndex() != 0){
			long warehouseID = getWarehouseID((String)warehouseName.getSelectedItem());
			// The selected warehouse also covers its subsidiary warehouses
			if(whereClause == null)
				whereClause = " where (tblStock.WarehouseID = " + warehouseID +
                              " or tblStock.WarehouseID in (select SubsidiaryWarehouseID" +
                              " from tblWarehouseSubsidiary" +
                              " where WarehouseID = " + warehouseID +"))";
			else
				whereClause += " and (tblStock.WarehouseID = " + warehouseID +
                               " or tblStock.WarehouseID in (select SubsidiaryWarehouseID" +
                               " from tblWarehouseSubsidiary" +
                               " where WarehouseID = " + warehouseID +"))";
		}
		// A rotation number matches stock that has at least one tblStockItem row with exactly that
		// number; the entered text goes through StringManager.SQLStringFormat before being quoted.
		if(!rotationNumber.getText().equals("")){
			if(whereClause == null)
				whereClause = " where tblStock.ID in (select StockID" +
                              " from tblStockItem" +
                              " where RotationNumber = '" + StringManager.SQLStringFormat(rotationNumber.getText()) + "')";
			else
				whereClause += " and tblStock.ID in (select StockID" +
							   " from tblStockItem" +
							   " where RotationNumber = '" + StringManager.SQLStringFormat(rotationNumber.getText()) + "')";
		}
		// Product code is compared for equality, unlike the commodity code and barcodes further
		// down, which use like.
		if(!productCode.getText().equals("")){
			if(whereClause == null)
				whereClause = " where tblProduct.ProductCode = '" + StringManager.SQLStringFormat(productCode.getText()) + "'";
			else
				whereClause += " and tblProduct.ProductCode = '" + StringManager.SQLStringFormat(productCode.getText()) + "'";
		}
		// Product, supplier, brand and category filters test only for index 0; the ID comes from
		// the selected name, and a name not in its list yields ID 0.
		if(productName.getSelectedIndex() != 0){
			if(whereClause == null)
				whereClause = " where tblStock.ProductID = " + getProductID((String)productName.getSelectedItem());
			else
				whereClause += " and tblStock.ProductID = " + getProductID((String)productName.getSelectedItem());
		}
		if(supplier.getSelectedIndex() != 0){
			if(whereClause == null)
				whereClause = " where tblProduct.SupplierID = " + getSupplierID((String)supplier.getSelectedItem());
			else
				whereClause += " and tblProduct.SupplierID = " + getSupplierID((String)supplier.getSelectedItem());
		}
		// Yes maps to Inactive = 'T' and No to 'F'; blank adds nothing.
		if(inactive.getSelectedIndex() > 0){
			if(inactive.getSelectedIndex() == booleanValue_YES){
				if(whereClause == null)
					whereClause = " where tblProduct.Inactive = 'T'";
				else
					whereClause += " and tblProduct.Inactive = 'T'";
			}else if(inactive.getSelectedIndex() == booleanValue_NO){
				if(whereClause == null)
					whereClause = " where tblProduct.Inactive = 'F'";
				else
					whereClause += " and tblProduct.Inactive = 'F'";
			}
		}
		// In stock tests the bottle total: Yes keeps rows whose TotalBottles is anything but zero,
		// negative totals included, and No keeps only zero.
		if(inStock.getSelectedIndex() > 0){
			if(inStock.getSelectedIndex() == booleanValue_YES){
				if(whereClause == null)
					whereClause = " where tblStock.TotalBottles <> 0";
				else
					whereClause += " and tblStock.TotalBottles <> 0";
			}else if(inStock.getSelectedIndex() == booleanValue_NO){
				if(whereClause == null)
					whereClause = " where tblStock.TotalBottles = 0";
				else
					whereClause += " and tblStock.TotalBottles = 0";
			}
		}
		// Only No adds a condition, excluding reserve accounts; Yes or blank leaves them in.
		if(inclReserveCustomers.getSelectedIndex() > 0){
			if(inclReserveCustomers.getSelectedIndex() == booleanValue_NO){
				if(whereClause == null)
					whereClause = " where tblWarehouse.ReserveAccount = 'F'";
				else
					whereClause += " and tblWarehouse.ReserveAccount = 'F'";
			}
		}
		// Only Yes adds a condition, keeping reserve accounts alone; the listener on
		// inclReserveCustomers disables this choice when reserve customers are excluded, so the
		// panel doesn't combine 'F' and 'T'.
		if(inclOnlyReserveCustomers.getSelectedIndex() > 0){
			if(inclOnlyReserveCustomers.getSelectedIndex() == booleanValue_YES){
				if(whereClause == null)
					whereClause = " where tblWarehouse.ReserveAccount = 'T'";
				else
					whereClause += " and tblWarehouse.ReserveAccount = 'T'";
			}
		}
		if(brand.getSelectedIndex() != 0){
			if(whereClause == null)
				whereClause = " where tblProduct.BrandID = " + getBrandID((String)brand.getSelectedItem());
			else
				whereClause += " and tblProduct.BrandID = " + getBrandID((String)brand.getSelectedItem());
		}
		if(productCategory.getSelectedIndex() != 0){
			if(whereClause == null)
				whereClause = " where tblProduct.ProductCategoryID = " + getProductCategoryID((String)productCategory.getSelectedItem());
			else
				whereClause += " and tblProduct.ProductCategoryID = " + getProductCategoryID((String)productCategory.getSelectedItem());
		}
		// The combo index doubles as the DutyTypeID, so the third entry, at index 2, filters on
		// DutyTypeID = 2.
		if(dutyType.getSelectedIndex() != 0){
			if(whereClause == null)
				whereClause = " where tblProduct.DutyTypeID = " + dutyType.getSelectedIndex();
			else
				whereClause += " and tblProduct.DutyTypeID = " + dutyType.getSelectedIndex();
		}
		// Commodity code and both barcodes match anywhere in the column through like with % on
		// each side, so 123 matches any stored code that contains 123.
		if(!commodityCode.getText().equals("")){
			if(whereClause == null)
				whereClause = " where tblProduct.CommodityCode like '%" + StringManager.SQLStringFormat(commodityCode.getText()) + "%'";
			else
				whereClause += " and tblProduct.CommodityCode like '%" + StringManager.SQLStringFormat(commodityCode.getText()) + "%'";
		}
		if(!bottleBarcode.getText().equals("")){
			if(whereClause == null)
				whereClause = " where tblProduct.BottleBarcode like '%" + StringManager.SQLStringFormat(bottleBarcode.getText()) + "%'";
			else
				whereClause += " and tblProduct.BottleBarcode like '%" + StringManager.SQLStringFormat(bottleBarcode.getText()) + "%'";
		}
		if(!caseBarcode.getText().equals("")){
			if(whereClause == null)
				whereClause = " where tblProduct.CaseBarcode like '%" + StringManager.SQLStringFormat(caseBarcode.getText()) + "%'";
			else
				whereClause += " and tblProduct.CaseBarcode like '%" + StringManager.SQLStringFormat(caseBarcode.getText()) + "%'";
		}
		// Null rather than an empty string when no criterion is set, so callers can tell that no
		// filter applies.
		return whereClause;
	}
}
