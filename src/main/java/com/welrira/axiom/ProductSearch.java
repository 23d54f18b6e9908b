/*
 * Provides a Swing search panel whose inputs are turned into a SQL WHERE fragment over tblProduct,
 * which getWhereClause returns as text. loadDropdowns fills four pairs of parallel ID/name vectors
 * from the database and hands the name lists to the auto-complete combos. getWhereClause later
 * maps the chosen names back to IDs through those same vectors, so the lists must be loaded before
 * a search condition is built. Two selections drive reloads: changing the Inactive combo refetches
 * the product-name list with the matching flag, and changing the brand refetches only the
 * categories used by that brand's products. init is the intended entry point: it loads the lists,
 * resets the fields with clear, then focuses the code field.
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

class ProductSearch extends JPanel {
    /**
     * Index 0 is the blank entry meaning no filter. The YES and NO constants below are the array
     * positions of "Yes" and "No", and every tri-state combo in this panel is tested against those
     * indexes rather than against its displayed text.
     */
    public final static String booleanValues[] = { "", "Yes", "No" };
    public final static int booleanValue_YES = 1;
    public final static int booleanValue_NO = 2;
    public final static String booleanValue_YES_VAL = "Yes";
    public final static String booleanValue_NO_VAL = "No";
    /**
     * The matching index constants below are positions in this array: 0 is "Starts with", 1 is
     * "Contains" and 2 is "Ends with".
     */
    public final static String matchingValues[] = { "Starts with", "Contains", "Ends with" };
    public final static int matchingValue_STARTS_WITH = 0;
    public final static int matchingValue_CONTAINS = 1;
    public final static int matchingValue_ENDS_WITH = 2;

    private Object parent;
    private JFrame parentFrame;
    /**
     * Every input below is read directly by getWhereClause; a text field or combo left empty or on
     * index 0 adds no condition.
     */
    private TextField productCode = new TextField(8);
    private AutoCompleteComboBox productName = new AutoCompleteComboBox(new Vector());
    private AutoCompleteComboBox supplier = new AutoCompleteComboBox(new Vector());
    private TextField parentProductCode = new TextField(8);
    private JComboBox inactive = new JComboBox(booleanValues);
    private AutoCompleteComboBox brand = new AutoCompleteComboBox(new Vector());
    private AutoCompleteComboBox productCategory = new AutoCompleteComboBox(new Vector());
    private AutoCompleteComboBox dutyType = new AutoCompleteComboBox(new Vector());
    private TextField commodityCode = new TextField(15);
    private TextField bottleBarcode = new TextField(15);
    private TextField caseBarcode = new TextField(15);
    private JComboBox vegetarian = new JComboBox(booleanValues);
    private JComboBox vegan = new JComboBox(booleanValues);
    private JComboBox coeliac = new JComboBox(booleanValues);
    private JComboBox lactoseIntolerant = new JComboBox(booleanValues);
    private JComboBox nutAllergy = new JComboBox(booleanValues);
    private JComboBox sesameAllergy = new JComboBox(booleanValues);
    private JComboBox organic = new JComboBox(booleanValues);
    private JComboBox kosher = new JComboBox(booleanValues);

    /**
     * Each lookup is held as two parallel vectors, where position i of the ID vector belongs to
     * position i of the name vector. Every loader puts ID 0 with an empty name at position 0, so
     * combo index 0 is the blank "any" choice and later positions line up with the combo's list.
     */
    private Vector<Integer> productIDs=new Vector<Integer>();
    private Vector<String> productNames=new Vector<String>();
    private Vector<Integer> supplierIDs=new Vector<Integer>();
    private Vector<String> supplierNames=new Vector<String>();
    private Vector<Integer> brandIDs=new Vector<Integer>();
    private Vector<String> brandNames=new Vector<String>();
    private Vector<Integer> productCategoryIDs=new Vector<Integer>();
    private Vector<String> productCategoryNames=new Vector<String>();

    /**
     * Brand index last acted on by the brand listeners. A single selection change fires both the
     * action and the item listener, and comparing against this value means only the first of them
     * reloads the categories.
     */
    private int currentBrandIndex=0;

    /**
     * Builds the whole component tree at once but loads no data; the combos stay empty until
     * loadDropdowns or init is called.
     */
    ProductSearch(Object parent,JFrame parentFrame) {
        super();
        this.parent=parent;
        this.parentFrame=parentFrame;
        setupPanel();
    }
    

    /**
     * Lays out the header rows (code and name, supplier and inactive, parent product) above a
     * tabbed pane that holds the Details and Allergen tabs.
     */
    private void setupPanel() {
        productName.setEditable(true);
        productName.setBackground(Color.white);
        productName.setStrict(true);
        supplier.setEditable(true);
        supplier.setBackground(Color.white);
        supplier.setStrict(true);
        // Any change of the Inactive choice, including clear() setting it to "No", reloads the
        // product-name list so that only products with the chosen flag are offered. Query errors
        // are shown in a dialog rather than escaping from the event handler.
        inactive.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try {
                    getProducts();
                }
                catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        // Acts only on SELECTED events, so the DESELECTED event for the previously chosen item
        // does not trigger a reload.
        inactive.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                if (ie.getStateChange() == ItemEvent.SELECTED) {
                    try {
                        getProducts();
                    }
                    catch (Exception ex) {
                        JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });
        
        JPanel row0Panel=new JPanel();
        row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // Under the Mac look-and-feel the labels get a leading space and a shorter spacer label;
        // the spacer's width is what pushes "Name:" across so it sits above the name combo in the
        // row below.
        if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
        {
            row0Panel.add(new JLabel(" Code:"));
            row0Panel.add(new JLabel("                 "));
            row0Panel.add(new JLabel("Name:"));
        }
        else
        {
            row0Panel.add(new JLabel("Code:"));
            row0Panel.add(new JLabel("                      "));
            row0Panel.add(new JLabel("Name:"));
        }
        row0Panel.setBorder(new EmptyBorder(0,5,0,5));

        // Field row matching the label row above: the code field, then the name combo, separated
        // by this FlowLayout's 5-pixel horizontal gap.
        JPanel row1Panel=new JPanel();
        row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row1Panel.add(productCode);
        row1Panel.add(productName);

        JPanel row2Panel=new JPanel();
        row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
        {
            row2Panel.add(new JLabel(" Supplier:"));
        }
        else
        {
            row2Panel.add(new JLabel("Supplier:"));
        }
        row2Panel.setBorder(new EmptyBorder(0,5,0,5));

        JPanel row3Panel=new JPanel();
        row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row3Panel.add(supplier);
        row3Panel.add(new JLabel("     Inactive: "));
        row3Panel.add(inactive);

        JPanel row4Panel=new JPanel();
        row4Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
        {
            row4Panel.add(new JLabel(" Parent Product:"));
        }
        else
        {
            row4Panel.add(new JLabel("Parent Product:"));
        }
        row4Panel.setBorder(new EmptyBorder(0,5,0,5));

        JPanel row5Panel=new JPanel();
        row5Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row5Panel.add(parentProductCode);
        
        // Stacks the three label/field row pairs vertically, with a 2-pixel strut between
        // consecutive rows.
        Box titleBox1=Box.createVerticalBox();

        titleBox1.add(row0Panel);
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row1Panel);
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row2Panel);
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row3Panel);
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row4Panel);
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row5Panel);

        JPanel titlePanel=new JPanel();
        titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));

        titlePanel.add(titleBox1);
        
        JPanel detailsPanel=new JPanel();
        detailsPanel.setLayout(new BorderLayout());
        detailsPanel.add(titlePanel,BorderLayout.NORTH);

        // The tabs hold the remaining criteria. They contain the same field objects that
        // getWhereClause reads, so switching tabs leaves every entered value in place.
        JTabbedPane productPane = new JTabbedPane();

        productPane.add("Details",setupDetailsPanel());
        productPane.add("Allergen",setupAllergenPanel());

        JPanel topPanel=new JPanel();
        topPanel.setLayout(new BorderLayout());
        topPanel.add(detailsPanel,BorderLayout.NORTH);

        // The header goes at the top and the tabs fill the remaining space below it, with a
        // 10-pixel vertical gap between them.
        setLayout(new BorderLayout(0,10));
        add(topPanel,BorderLayout.NORTH);
        add(productPane,BorderLayout.CENTER);

        this.setBorder(new EmptyBorder(5,5,5,5));
    }
    
    /**
     * Builds the Details tab, with brand, category and duty type on the left and commodity code
     * and both barcodes on the right. It also wires the brand combo so that it narrows the
     * category list.
     */
    private JPanel setupDetailsPanel() {
        brand.setEditable(true);
        brand.setBackground(Color.white);
        brand.setFont(brand.getFont().deriveFont(Font.PLAIN));
        brand.setStrict(true);
        // On a new brand, reloads the categories and then tries to reselect the category that was
        // chosen before, so the pick survives when the new brand still uses it. Example: with
        // "Red" selected, switching to a brand whose products are all in "Red" or "White" gives
        // the list blank, "Red", "White", and "Red" is selected again.
        brand.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (brand.getSelectedIndex() != currentBrandIndex) {
                    currentBrandIndex=brand.getSelectedIndex();

                    // Captured before the reload, because getProductCategories replaces the list
                    // the combo shows.
                    String currProductCategory=(String) productCategory.getSelectedItem();

                    try {
                        getProductCategories();
                    }
                    catch (Exception ex) {
                        JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
                    }
                    
                    // A null or blank previous category is not put back; the combo keeps whatever
                    // the reload left selected.
                    if (currProductCategory != null && !currProductCategory.equals("")) {
                        productCategory.setSelectedItem(currProductCategory);
                    }
                }
            }
        });
        // Performs the same reload as the action listener for SELECTED events. The
        // currentBrandIndex check stops the second event produced by the same change from querying
        // again.
        brand.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                if (ie.getStateChange() == ItemEvent.SELECTED) {
                    if (brand.getSelectedIndex() != currentBrandIndex) {
                        currentBrandIndex=brand.getSelectedIndex();

                        String currProductCategory=(String) productCategory.getSelectedItem();

                        try {
                            getProductCategories();
                        }
                        catch (Exception ex) {
                            JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
                        }
                        
                        if (currProductCategory != null && !currProductCategory.equals("")) {
                            productCategory.setSelectedItem(currProductCategory);
                        }
                    }
                }
            }
        });


        productCategory.setEditable(true);
        productCategory.setBackground(Color.white);
        productCategory.setFont(productCategory.getFont().deriveFont(Font.PLAIN));
        productCategory.setStrict(true);
        dutyType.setEditable(true);
        dutyType.setBackground(Color.white);
        dutyType.setFont(dutyType.getFont().deriveFont(Font.PLAIN));
        dutyType.setStrict(true);
        // The duty type list comes straight from Duty.dutyTypes, and getWhereClause uses the
        // combo's selected index as DutyTypeID. Each entry's position in that array is therefore
        // the ID searched for, and index 0 is the entry that adds no condition.
        dutyType.setDataList(Arrays.asList(Duty.dutyTypes));
        dutyType.setPreferredSize(new Dimension(120,20));
        
        JPanel brandPanel=new JPanel();
        brandPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        brandPanel.add(brand);
        
        JPanel productCategoryPanel=new JPanel();
        productCategoryPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        productCategoryPanel.add(productCategory);
        
        JPanel dutyTypePanel=new JPanel();
        dutyTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        dutyTypePanel.add(dutyType);

        JPanel commodityCodePanel=new JPanel();
        commodityCodePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        commodityCodePanel.add(commodityCode);
        
        JPanel bottleBarcodePanel=new JPanel();
        bottleBarcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        bottleBarcodePanel.add(bottleBarcode);

        JPanel caseBarcodePanel=new JPanel();
        caseBarcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        caseBarcodePanel.add(caseBarcode);
        
        // Labels and fields are separate three-row grids placed side by side. The label grid uses
        // a larger vertical gap than the field grid so that each label lines up with its field,
        // and both gaps are tuned separately for the Mac look-and-feel.
        JPanel labelsPanel1=new JPanel();
        if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
        {
            labelsPanel1.setLayout(new GridLayout(3,0,0,10));
        }
        else
        {
            labelsPanel1.setLayout(new GridLayout(3,0,0,7));
        }
        labelsPanel1.add(new JLabel("Brand: "));
        labelsPanel1.add(new JLabel("Category: "));
        labelsPanel1.add(new JLabel("Duty type: "));

        JPanel fieldsPanel1=new JPanel();
        if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
        {
            fieldsPanel1.setLayout(new GridLayout(3,0,0,5));
        }
        else
        {
            fieldsPanel1.setLayout(new GridLayout(3,0,0,3));
        }
        fieldsPanel1.add(brandPanel);
        fieldsPanel1.add(productCategoryPanel);
        fieldsPanel1.add(dutyTypePanel);

        JPanel detailsPanel1=new JPanel();
        detailsPanel1.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        detailsPanel1.add(labelsPanel1);
        detailsPanel1.add(fieldsPanel1);
        // The 40-pixel right border separates the left column of criteria from the right one.
        detailsPanel1.setBorder(new EmptyBorder(0,0,0,40));

        JPanel labelsPanel2=new JPanel();
        if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
        {
            labelsPanel2.setLayout(new GridLayout(3,0,0,10));
        }
        else
        {
            labelsPanel2.setLayout(new GridLayout(3,0,0,7));
        }
        labelsPanel2.add(new JLabel("Commodity code: "));
        labelsPanel2.add(new JLabel("Bottle barcode: "));
        labelsPanel2.add(new JLabel("Case barcode: "));

        // On Mac the field grid has no vertical gap, while the matching label grid keeps a gap of
        // 10; elsewhere the gaps are 3 and 7.
        JPanel fieldsPanel2=new JPanel();
        if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
        {
            fieldsPanel2.setLayout(new GridLayout(3,0,0,0));
        }
        else
        {
            fieldsPanel2.setLayout(new GridLayout(3,0,0,3));
        }
        fieldsPanel2.add(commodityCodePanel);
        fieldsPanel2.add(bottleBarcodePanel);
        fieldsPanel2.add(caseBarcodePanel);

        JPanel detailsPanel2=new JPanel();
        detailsPanel2.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        detailsPanel2.add(labelsPanel2);
        detailsPanel2.add(fieldsPanel2);

        JPanel detailsPanel=new JPanel();
        detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        detailsPanel.add(detailsPanel1);
        detailsPanel.add(detailsPanel2);
        
        detailsPanel.setBorder(new EmptyBorder(10,10,10,10));

        return detailsPanel;
    }

    /**
     * Builds the Allergen tab: eight blank/Yes/No combos beside their labels in two eight-row
     * grids, listed in the same order as the checks in getWhereClause.
     */
    private JPanel setupAllergenPanel() {
        // Fixes each combo's height at 20 pixels while keeping its natural width, so the eight
        // field rows stay in step with the label rows.
        vegetarian.setPreferredSize(new Dimension((int) vegetarian.getPreferredSize().getWidth(),20));
        vegan.setPreferredSize(new Dimension((int) vegan.getPreferredSize().getWidth(),20));
        coeliac.setPreferredSize(new Dimension((int) coeliac.getPreferredSize().getWidth(),20));
        lactoseIntolerant.setPreferredSize(new Dimension((int) lactoseIntolerant.getPreferredSize().getWidth(),20));
        nutAllergy.setPreferredSize(new Dimension((int) nutAllergy.getPreferredSize().getWidth(),20));
        sesameAllergy.setPreferredSize(new Dimension((int) sesameAllergy.getPreferredSize().getWidth(),20));
        organic.setPreferredSize(new Dimension((int) organic.getPreferredSize().getWidth(),20));
        kosher.setPreferredSize(new Dimension((int) kosher.getPreferredSize().getWidth(),20));
        
        JPanel suitableLabelsPanel=new JPanel();
        if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
        {
            suitableLabelsPanel.setLayout(new GridLayout(8,0,0,8));
        }
        else
        {
            suitableLabelsPanel.setLayout(new GridLayout(8,0,0,7));
        }
        suitableLabelsPanel.add(new JLabel("Vegetarians: "));
        suitableLabelsPanel.add(new JLabel("Vegans: "));
        suitableLabelsPanel.add(new JLabel("Coeliacs: "));
        suitableLabelsPanel.add(new JLabel("Lactose intolerants: "));
        suitableLabelsPanel.add(new JLabel("Nut allergy sufferers: "));
        suitableLabelsPanel.add(new JLabel("Sesame allergy sufferers: "));
        suitableLabelsPanel.add(new JLabel("Is it organic: "));
        suitableLabelsPanel.add(new JLabel("Kosher: "));

        JPanel suitableFieldsPanel=new JPanel();
        // The field grid's gap of 3 stays the same on every platform; only the label grid's gap is
        // switched between 8 and 7.
        suitableFieldsPanel.setLayout(new GridLayout(8,0,0,3));
        suitableFieldsPanel.add(vegetarian);
        suitableFieldsPanel.add(vegan);
        suitableFieldsPanel.add(coeliac);
        suitableFieldsPanel.add(lactoseIntolerant);
        suitableFieldsPanel.add(nutAllergy);
        suitableFieldsPanel.add(sesameAllergy);
        suitableFieldsPanel.add(organic);
        suitableFieldsPanel.add(kosher);

        JPanel suitableDetailsPanel=new JPanel();
        suitableDetailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        suitableDetailsPanel.add(suitableLabelsPanel);
        suitableDetailsPanel.add(suitableFieldsPanel);

        JPanel suitablePanel=new JPanel();
        suitablePanel.setLayout(new BorderLayout(0,5));
        suitablePanel.add(new JLabel("Is this product suitable for:"),BorderLayout.NORTH);
        suitablePanel.add(suitableDetailsPanel,BorderLayout.SOUTH);

        suitablePanel.setBorder(new EmptyBorder(10,20,0,10));

        JPanel panel=new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        panel.add(suitablePanel);

        panel.setBorder(new EmptyBorder(0,0,5,0));

        return panel;
    }

    /**
     * Reverse lookup from product ID to name through the parallel vectors. Returns null when the
     * ID is not in the last loaded list, and ID 0 gives the blank name.
     */
    private String getProductNames(int productID) {
        String productName=null;
        int i=productIDs.indexOf(new Integer(productID));
        if (i >= 0) {
            productName=productNames.elementAt(i);
        }
        return productName;
    }

    /**
     * Name-to-ID lookup used when building the WHERE clause. An unknown name gives 0, and when two
     * products share a name, the first one in the loaded order wins, because indexOf stops at the
     * first match.
     */
    private int getProductID(String productName) {
        Integer productID=new Integer(0);
        int i=productNames.indexOf(productName);
        if (i >= 0) {
            productID=productIDs.elementAt(i);
        }
        return productID.intValue();
    }
    
    /**
     * Reloads the product list, optionally filtered on the Inactive flag. Index 1 adds where
     * Inactive = 'T', index 2 adds where Inactive = 'F', and the blank entry loads every product.
     * Rows are ordered by name.
     */
    private void getProducts() throws Exception {
        productIDs.removeAllElements();
        productNames.removeAllElements();
        productIDs.addElement(new Integer(0));
        productNames.addElement("");

        String query=" select ID,\t ProductName from\t tblProduct";
        // Stays null until a condition is added. The first condition starts with " where" and any
        // later one with " and", the same pattern getWhereClause uses.
        String whereClause=null;

        if (inactive.getSelectedIndex() > 0) {
            if (inactive.getSelectedIndex() == booleanValue_YES) {
                if (whereClause == null) {
                    whereClause=" where Inactive = 'T'";
                }
                else {
                    whereClause+=" and Inactive = 'T'";
                }
            }
            else if (inactive.getSelectedIndex() == booleanValue_NO) {
                if (whereClause == null) {
                    whereClause=" where Inactive = 'F'";
                }
                else {
                    whereClause+=" and Inactive = 'F'";
                }
            }
        }

        if (whereClause != null) {
            query+=whereClause;
        }

        query+=" order by ProductName";

        try {
            ResultSet resultSet=DatabaseManager.executeQuery("db_statement",query);
            while (resultSet.next()) {
                int productID=resultSet.getInt(1);
                String productName=resultSet.getString(2);
                // Leading and trailing spaces from the database are removed, so the name list and
                // later name lookups compare the same text. A null name is stored as null.
                if (productName != null) {
                    productName=productName.trim();
                }
                productIDs.addElement(new Integer(productID));
                productNames.addElement(productName);
            }
            resultSet.close();
        }
        catch (SQLException ex) {
            // SQLException is rewrapped as a plain Exception carrying the message, SQLState and
            // vendor error code. Every caller in this class shows that message in an error dialog.
            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
        }

        // The current text is captured before the list is replaced and set again afterwards.
        // Reloading therefore keeps the user's choice when that product is still present.
        String currValue=(String) productName.getSelectedItem();
        productName.setDataList(productNames);
        if (currValue != null) {
            productName.setSelectedItem(currValue);
        }
        // The preferred size is reset to 700 by 20 after every reload.
        productName.setPreferredSize(new Dimension(700,20));
    }
    
    /**
     * The same ID-to-name lookup as for products, over the supplier vectors; null when the ID was
     * not loaded.
     */
    private String getSupplierName(int supplierID) {
        String supplierName=null;
        int i=supplierIDs.indexOf(new Integer(supplierID));
        if (i >= 0) {
            supplierName=supplierNames.elementAt(i);
        }
        return supplierName;
    }

    /**
     * Maps a supplier name to its ID; 0 for an unknown or blank name, and the first match for a
     * duplicate name.
     */
    private int getSupplierID(String supplierName) {
        Integer supplierID=new Integer(0);
        int i=supplierNames.indexOf(supplierName);
        if (i >= 0) {
            supplierID=supplierIDs.elementAt(i);
        }
        return supplierID.intValue();
    }
    
    /**
     * Loads only suppliers with SupplierType = 1, ordered by name. It uses the same blank first
     * entry, trimming, error wrapping and selection restore as getProducts.
     */
    private void getSuppliers() throws Exception {
        supplierIDs.removeAllElements();
        supplierNames.removeAllElements();
        supplierIDs.addElement(new Integer(0));
        supplierNames.addElement("");

        String query=" select ID,\t Name from\t tblSupplier where  SupplierType  = 1";
        query+=" order by Name";

        try {
            ResultSet resultSet=DatabaseManager.executeQuery("db_statement",query);
            while (resultSet.next()) {
                int supplierID=resultSet.getInt(1);
                String supplierName=resultSet.getString(2);
                if (supplierName != null) {
                    supplierName=supplierName.trim();
                }
                supplierIDs.addElement(new Integer(supplierID));
                supplierNames.addElement(supplierName);
            }
            resultSet.close();
        }
        catch (SQLException ex) {
            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
        }

        String currValue=(String) supplier.getSelectedItem();
        supplier.setDataList(supplierNames);
        if (currValue != null) {
            supplier.setSelectedItem(currValue);
        }
        // The supplier combo is reset to 500 by 20 after each load.
        supplier.setPreferredSize(new Dimension(500,20));
    }

    
    /**
     * ID-to-name lookup over the brand vectors; null when the ID is absent.
     */
    private String getBrandName(int brandID) {
        String brandName=null;
        int i=brandIDs.indexOf(new Integer(brandID));
        if (i >= 0) {
            brandName=brandNames.elementAt(i);
        }
        return brandName;
    }

    /**
     * getProductCategories relies on this to turn the selected brand name into the numeric ID
     * placed in its subquery; an unmatched name yields 0.
     */
    private int getBrandID(String brandName) {
        Integer brandID=new Integer(0);
        int i=brandNames.indexOf(brandName);
        if (i >= 0) {
            brandID=brandIDs.elementAt(i);
        }
        return brandID.intValue();
    }
    
    /**
     * Loads every brand ordered by name, with no filter. The brand listeners compare against
     * positions in this list.
     */
    private void getBrands() throws Exception {
        brandIDs.removeAllElements();
        brandNames.removeAllElements();
        brandIDs.addElement(new Integer(0));
        brandNames.addElement("");

        String query=" select ID,\t Name from\t tblBrand order by Name";

        try {
            ResultSet resultSet=DatabaseManager.executeQuery("db_statement",query);
            while (resultSet.next()) {
                int brandID=resultSet.getInt(1);
                String brandName=resultSet.getString(2);
                if (brandName != null) {
                    brandName=brandName.trim();
                }
                brandIDs.addElement(new Integer(brandID));
                brandNames.addElement(brandName);
            }
            resultSet.close();
        }
        catch (SQLException ex) {
            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
        }

        String currValue=(String) brand.getSelectedItem();
        brand.setDataList(brandNames);
        if (currValue != null) {
            brand.setSelectedItem(currValue);
        }
        brand.setPreferredSize(new Dimension(200,20));
    }

    
    /**
     * ID-to-name lookup over the category vectors; null when the ID is not in the current,
     * possibly brand-narrowed, list.
     */
    private String getProductCategoryName(int productCategoryID) {
        String productCategoryName=null;
        int i=productCategoryIDs.indexOf(new Integer(productCategoryID));
        if (i >= 0) {
            productCategoryName=productCategoryNames.elementAt(i);
        }
        return productCategoryName;
    }

    /**
     * Maps a category name to its ID using whichever category list was loaded last; 0 if the name
     * is not in it.
     */
    private int getProductCategoryID(String productCategoryName) {
        Integer productCategoryID=new Integer(0);
        int i=productCategoryNames.indexOf(productCategoryName);
        if (i >= 0) {
            productCategoryID=productCategoryIDs.elementAt(i);
        }
        return productCategoryID.intValue();
    }
    
    /**
     * Loads all categories, or, when a brand is selected, only the categories that appear on at
     * least one product of that brand. Example: a brand whose ID is 12 gives " where  ID in
     * (select DISTINCT ProductCategoryID from tblProduct where BrandID = 12)" before " order by
     * Name".
     */
    private void getProductCategories() throws Exception {
        productCategoryIDs.removeAllElements();
        productCategoryNames.removeAllElements();
        productCategoryIDs.addElement(new Integer(0));
        productCategoryNames.addElement("");

        String query=" select ID,\t Name from\t tblProductCategory";

        if (brand.getSelectedIndex() > 0) {
            // The brand ID comes from getBrandID as an int, so it is concatenated as a number with
            // no quoting.
            query+=" where  ID in (select DISTINCT ProductCategoryID from tblProduct where BrandID = "+getBrandID((String) brand.getSelectedItem())+")";
        }
        query+=" order by Name";

        try {
            ResultSet resultSet=DatabaseManager.executeQuery("db_statement",query);
            while (resultSet.next()) {
                int productCategoryID=resultSet.getInt(1);
                String productCategoryName=resultSet.getString(2);
                if (productCategoryName != null) {
                    productCategoryName=productCategoryName.trim();
                }
                productCategoryIDs.addElement(new Integer(productCategoryID));
                productCategoryNames.addElement(productCategoryName);
            }
            resultSet.close();
        }
        catch (SQLException ex) {
            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
        }

        // Restoring the previous text here means the brand listeners' own restore after this call
        // sees the same value again.
        String currValue=(String) productCategory.getSelectedItem();
        productCategory.setDataList(productCategoryNames);
        if (currValue != null) {
            productCategory.setSelectedItem(currValue);
        }
        productCategory.setPreferredSize(new Dimension(200,20));
    }

    
    /**
     * Loads the four lookups in this order and stops at the first failure, showing its message;
     * lists after the failing one keep their previous contents. Categories are loaded last because
     * their query reads the brand combo's selection and the brand vectors.
     */
    public void loadDropdowns() {
        try {
            getProducts();
            getSuppliers();
            getBrands();
            getProductCategories();
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * clear runs after loading because it selects index 0 in each lookup combo, which is the blank
     * first entry every loader adds. Setting Inactive to "No" in clear also reloads the products
     * through that combo's listeners.
     */
    public void init() {
        loadDropdowns();
        clear();
        productCode.requestFocus();
    }

    /**
     * Resets every criterion to its empty state except Inactive, which is set to "No". After
     * clear, the default search is therefore limited to active products: getWhereClause returns "
     * where tblProduct.Inactive = 'F'" rather than null.
     */
    public void clear() {
        productCode.setText("");
        productName.setSelectedIndex(0);
        supplier.setSelectedIndex(0);
        inactive.setSelectedIndex(booleanValue_NO);
        parentProductCode.setText("");
        brand.setSelectedIndex(0);
        productCategory.setSelectedIndex(0);
        dutyType.setSelectedIndex(0);
        commodityCode.setText("");
        bottleBarcode.setText("");
        caseBarcode.setText("");

        vegetarian.setSelectedIndex(0);
        vegan.setSelectedIndex(0);
        coeliac.setSelectedIndex(0);
        lactoseIntolerant.setSelectedIndex(0);
        nutAllergy.setSelectedIndex(0);
        sesameAllergy.setSelectedIndex(0);
        organic.setSelectedIndex(0);
        kosher.setSelectedIndex(0);
        
        productCode.requestFocus();
    }

    /**
     * Overrides JPanel's addKeyListener to register the listener on every input field instead of
     * on the panel. Key presses in whichever field has focus reach it, while the panel itself is
     * never given the listener.
     */
    public void addKeyListener (KeyListener l) {
        productCode.addKeyListener(l);
        productName.addKeyListener(l);
        supplier.addKeyListener(l);
        inactive.addKeyListener(l);
        parentProductCode.addKeyListener(l);
        brand.addKeyListener(l);
        productCategory.addKeyListener(l);
        dutyType.addKeyListener(l);
        commodityCode.addKeyListener(l);
        bottleBarcode.addKeyListener(l);
        caseBarcode.addKeyListener(l);
        vegetarian.addKeyListener(l);
        vegan.addKeyListener(l);
        coeliac.addKeyListener(l);
        lactoseIntolerant.addKeyListener(l);
        nutAllergy.addKeyListener(l);
        sesameAllergy.addKeyListener(l);
        organic.addKeyListener(l);
        kosher.addKeyListener(l);
    }

    /**
     * Sends focus to the product code field, the first input in the header, instead of to the
     * panel itself.
     */
    public void requestFocus () {
        productCode.requestFocus();
    }

    /**
     * Builds the search condition from every non-empty criterion, each column qualified with
     * tblProduct, so the query it is appended to must name that table. Returns null when nothing
     * is set; otherwise the text starts with " where" and the conditions are joined by " and" in
     * field order. Example: Inactive "No" and brand "X" with ID 7 give " where tblProduct.Inactive
     * = 'F' and tblProduct.BrandID = 7".
     */
    public String getWhereClause() throws Exception {
        String whereClause=null;

        // Product code is an exact match; the typed text is passed through
        // StringManager.SQLStringFormat and then wrapped in single quotes.
        if (!productCode.getText().equals("")) {
            if (whereClause == null) {
                whereClause=" where tblProduct.ProductCode = '"+StringManager.SQLStringFormat(productCode.getText())+"'";
            }
            else {
                whereClause+=" and tblProduct.ProductCode = '"+StringManager.SQLStringFormat(productCode.getText())+"'";
            }
        }

        // Lookup combos filter by ID: the selected name is mapped back through the vectors filled
        // by getProducts, and a name missing from them maps to 0.
        if (productName.getSelectedIndex() != 0) {
            if (whereClause == null) {
                whereClause=" where tblProduct.ID = "+getProductID((String) productName.getSelectedItem());
            }
            else {
                whereClause+=" and tblProduct.ID = "+getProductID((String) productName.getSelectedItem());
            }
        }
        
        // Supplier filters on tblProduct.SupplierID using the ID from the supplier vectors.
        if (supplier.getSelectedIndex() != 0) {
            if (whereClause == null) {
                whereClause=" where tblProduct.SupplierID = "+getSupplierID((String) supplier.getSelectedItem());
            }
            else {
                whereClause+=" and tblProduct.SupplierID = "+getSupplierID((String) supplier.getSelectedItem());
            }
        }
        
        // Blank Inactive adds nothing, while Yes and No add 'T' and 'F'. Here the column is
        // qualified, unlike the same test in getProducts.
        if (inactive.getSelectedIndex() > 0) {
            if (inactive.getSelectedIndex() == booleanValue_YES) {
                if (whereClause == null) {
                    whereClause=" where tblProduct.Inactive = 'T'";
                }
                else {
                    whereClause+=" and tblProduct.Inactive = 'T'";
                }
            }
            else if (inactive.getSelectedIndex() == booleanValue_NO) {
                if (whereClause == null) {
                    whereClause=" where tblProduct.Inactive = 'F'";
                }
                else {
                    whereClause+=" and tblProduct.Inactive = 'F'";
                }
            }
        }
        
        // The parent product is matched by its code: a subquery looks up that product's ID, and
        // the result is compared with ParentProductID using =.
        if (!parentProductCode.getText().equals("")) {
            if (whereClause == null) {
                whereClause=" where tblProduct.ParentProductID = (select ID from tblProduct where ProductCode = '"+StringManager.SQLStringFormat(parentProductCode.getText())+"')";
            }
            else {
                whereClause+=" and tblProduct.ParentProductID = (select ID from tblProduct where ProductCode = '"+StringManager.SQLStringFormat(parentProductCode.getText())+"')";
            }
        }
        
        // Brand and category both filter by ID. The category ID is resolved against the list
        // narrowed by the current brand.
        if (brand.getSelectedIndex() != 0) {
            if (whereClause == null) {
                whereClause=" where tblProduct.BrandID = "+getBrandID((String) brand.getSelectedItem());
            }
            else {
                whereClause+=" and tblProduct.BrandID = "+getBrandID((String) brand.getSelectedItem());
            }
        }
        
        if (productCategory.getSelectedIndex() != 0) {
            if (whereClause == null) {
                whereClause=" where tblProduct.ProductCategoryID = "+getProductCategoryID((String) productCategory.getSelectedItem());
            }
            else {
                whereClause+=" and tblProduct.ProductCategoryID = "+getProductCategoryID((String) productCategory.getSelectedItem());
            }
        }
        
        // DutyTypeID is the combo's position itself, not a looked-up ID; choosing the entry at
        // index 2 adds DutyTypeID = 2.
        if (dutyType.getSelectedIndex() != 0) {
            if (whereClause == null) {
                whereClause=" where tblProduct.DutyTypeID = "+dutyType.getSelectedIndex();
            }
            else {
                whereClause+=" and tblProduct.DutyTypeID = "+dutyType.getSelectedIndex();
            }
        }
        
        // Commodity code and both barcodes are substring matches using like '%...%', so typing 123
        // also finds 0123 and 1234.
        if (!commodityCode.getText().equals("")) {
            if (whereClause == null) {
                whereClause=" where tblProduct.CommodityCode like '%"+StringManager.SQLStringFormat(commodityCode.getText())+"%'";
            }
            else {
                whereClause+=" and tblProduct.CommodityCode like '%"+StringManager.SQLStringFormat(commodityCode.getText())+"%'";
            }
        }
        
        // The bottle barcode uses the same substring pattern as the commodity code.
        if (!bottleBarcode.getText().equals("")) {
            if (whereClause == null) {
                whereClause=" where tblProduct.BottleBarcode like '%"+StringManager.SQLStringFormat(bottleBarcode.getText())+"%'";
            }
            else {
                whereClause+=" and tblProduct.BottleBarcode like '%"+StringManager.SQLStringFormat(bottleBarcode.getText())+"%'";
            }
        }
        
        // The case barcode also matches as a substring, not as a whole value.
        if (!caseBarcode.getText().equals("")) {
            if (whereClause == null) {
                whereClause=" where tblProduct.CaseBarcode like '%"+StringManager.SQLStringFormat(caseBarcode.getText())+"%'";
            }
            else {
                whereClause+=" and tblProduct.CaseBarcode like '%"+StringManager.SQLStringFormat(caseBarcode.getText())+"%'";
            }
        }
        
        // Each allergen combo adds an IN subquery on tblProductNutrition with 'T' for Yes or 'F'
        // for No. A product that has no nutrition row is excluded by either choice; choosing No
        // does not match it.
        if (vegetarian.getSelectedIndex() > 0) {
            if (vegetarian.getSelectedIndex() == booleanValue_YES) {
                if (whereClause == null) {
                    whereClause=" where tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Vegetarian = 'T')";
                }
                else {
                    whereClause+=" and tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Vegetarian = 'T')";
                }
            }
            else if (vegetarian.getSelectedIndex() == booleanValue_NO) {
                if (whereClause == null) {
                    whereClause=" where tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Vegetarian = 'F')";
                }
                else {
                    whereClause+=" and tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Vegetarian = 'F')";
                }
            }
        }
        
        // Vegan follows the same Yes/No subquery pattern, and several allergen conditions combine
        // with " and", so a product must satisfy all of them.
        if (vegan.getSelectedIndex() > 0) {
            if (vegan.getSelectedIndex() == booleanValue_YES) {
                if (whereClause == null) {
                    whereClause=" where tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Vegan = 'T')";
                }
                else {
                    whereClause+=" and tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Vegan = 'T')";
                }
            }
            else if (vegan.getSelectedIndex() == booleanValue_NO) {
                if (whereClause == null) {
                    whereClause=" where tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Vegan = 'F')";
                }
                else {
                    whereClause+=" and tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Vegan = 'F')";
                }
            }
        }
        
        // Coeliac maps Yes and No to the Coeliac column's 'T' and 'F' in the same way.
        if (coeliac.getSelectedIndex() > 0) {
            if (coeliac.getSelectedIndex() == booleanValue_YES) {
                if (whereClause == null) {
                    whereClause=" where tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Coeliac = 'T')";
                }
                else {
                    whereClause+=" and tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Coeliac = 'T')";
                }
            }
            else if (coeliac.getSelectedIndex() == booleanValue_NO) {
                if (whereClause == null) {
                    whereClause=" where tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Coeliac = 'F')";
                }
                else {
                    whereClause+=" and tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Coeliac = 'F')";
                }
            }
        }

        // Lactose intolerance uses the LactoseIntolerant column.
        if (lactoseIntolerant.getSelectedIndex() > 0) {
            if (lactoseIntolerant.getSelectedIndex() == booleanValue_YES) {
                if (whereClause == null) {
                    whereClause=" where tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.LactoseIntolerant = 'T')";
                }
                else {
                    whereClause+=" and tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.LactoseIntolerant = 'T')";
                }
            }
            else if (lactoseIntolerant.getSelectedIndex() == booleanValue_NO) {
                if (whereClause == null) {
                    whereClause=" where tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.LactoseIntolerant = 'F')";
                }
                else {
                    whereClause+=" and tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.LactoseIntolerant = 'F')";
                }
            }
        }

        // Nut allergy uses the NutAllergy column in the same way.
        if (nutAllergy.getSelectedIndex() > 0) {
            if (nutAllergy.getSelectedIndex() == booleanValue_YES) {
                if (whereClause == null) {
                    whereClause=" where tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.NutAllergy = 'T')";
                }
                else {
                    whereClause+=" and tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.NutAllergy = 'T')";
                }
            }
            else if (nutAllergy.getSelectedIndex() == booleanValue_NO) {
                if (whereClause == null) {
                    whereClause=" where tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.NutAllergy = 'F')";
                }
                else {
                    whereClause+=" and tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.NutAllergy = 'F')";
                }
            }
        }

        // Sesame allergy uses the SesameAllergy column.
        if (sesameAllergy.getSelectedIndex() > 0) {
            if (sesameAllergy.getSelectedIndex() == booleanValue_YES) {
                if (whereClause == null) {
                    whereClause=" where tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.SesameAllergy = 'T')";
                }
                else {
                    whereClause+=" and tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.SesameAllergy = 'T')";
                }
            }
            else if (sesameAllergy.getSelectedIndex() == booleanValue_NO) {
                if (whereClause == null) {
                    whereClause=" where tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.SesameAllergy = 'F')";
                }
                else {
                    whereClause+=" and tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.SesameAllergy = 'F')";
                }
            }
        }

        // Organic is stored alongside the allergen flags in tblProductNutrition and uses the same
        // subquery.
        if (organic.getSelectedIndex() > 0) {
            if (organic.getSelectedIndex() == booleanValue_YES) {
                if (whereClause == null) {
                    whereClause=" where tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Organic = 'T')";
                }
                else {
                    whereClause+=" and tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Organic = 'T')";
                }
            }
            else if (organic.getSelectedIndex() == booleanValue_NO) {
                if (whereClause == null) {
                    whereClause=" where tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Organic = 'F')";
                }
                else {
                    whereClause+=" and tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Organic = 'F')";
                }
            }
        }
        
        // Kosher is the last condition, so when it is set it appears at the end of the clause.
        if (kosher.getSelectedIndex() > 0) {
            if (kosher.getSelectedIndex() == booleanValue_YES) {
                if (whereClause == null) {
                    whereClause=" where tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Kosher = 'T')";
                }
                else {
                    whereClause+=" and tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Kosher = 'T')";
                }
            }
            else if (kosher.getSelectedIndex() == booleanValue_NO) {
                if (whereClause == null) {
                    whereClause=" where tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Kosher = 'F')";
                }
                else {
                    whereClause+=" and tblProduct.ID in (select ProductID from tblProductNutrition where tblProductNutrition.Kosher = 'F')";
                }
            }
        }
        
        // Null only when every text field is empty and every combo is at index 0, which includes
        // Inactive, whose clear() default is "No" rather than blank.
        return whereClause;
    }
}
