/*
 * Builds a Swing panel of stock-search filters for point-of-sale products and turns the chosen
 * filters into an SQL where clause for a caller's query. Each lookup dropdown (warehouse, product
 * description, supplier, brand, category) is filled from a database table into a pair of parallel
 * ID and name vectors. Slot 0 of each pair is a blank entry with ID 0, meaning no filter. A caller
 * runs init, which loads every dropdown and then resets the fields, before reading getWhereClause.
 * Changing the Inactive choice reloads the product list, and changing the brand reloads the
 * category list, limited to categories that the brand's products use.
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
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * Holds the filter widgets plus, for each lookup, an ID vector and a name vector kept
 * index-aligned so that a selected name maps back to its database ID.
 */
class POSStockSearch extends JPanel
{
    /**
     * Labels for the Inactive combo. Index 0 is blank and means no Inactive filter, so the YES and
     * NO constants below are combo indexes 1 and 2, not booleans.
     */
    public static final String[] booleanValues                = {"","Yes","No"};
    public static final int      booleanValue_YES             = 1;
    public static final int      booleanValue_NO              = 2;

    /**
     * Display strings matching entries 1 and 2 of booleanValues.
     */
    public static final String   booleanValue_YES_VAL         = "Yes";
    public static final String   booleanValue_NO_VAL          = "No";

    /**
     * Text-matching modes, listed in the same order as the three index constants that follow.
     */
    public static final String[] matchingValues               = {"Starts with","Contains","Ends with"};
    public static final int      matchingValue_STARTS_WITH    = 0;
    public static final int      matchingValue_CONTAINS       = 1;
    public static final int      matchingValue_ENDS_WITH      = 2;

    private Object               parent;
    /**
     * Owner window for the error dialogs shown by loadDropdowns and by the Inactive and brand
     * listeners.
     */
    private javax.swing.JFrame     parentFrame;

    /**
     * The strict auto-complete combos start with empty lists; the get... loaders fill them through
     * setDataList once loadDropdowns runs.
     */
    private AutoCompleteComboBox warehouseName               = new AutoCompleteComboBox(new Vector<String>());
    private TextField            productCode                 = new TextField(7);
    private AutoCompleteComboBox description                 = new AutoCompleteComboBox(new Vector<String>());
    private TextField            descriptionContains         = new TextField(20);
    private AutoCompleteComboBox supplier                    = new AutoCompleteComboBox(new Vector<String>());
    /**
     * Inactive selector built from booleanValues. Its selection both narrows the description list
     * and adds an Inactive condition in getWhereClause.
     */
    private JComboBox            inactive                    = new JComboBox(booleanValues);
    private AutoCompleteComboBox brand                       = new AutoCompleteComboBox(new Vector<String>());
    private AutoCompleteComboBox productCategory             = new AutoCompleteComboBox(new Vector<String>());

    /**
     * Each ID vector is index-aligned with the name vector after it. The loader appends to both in
     * the same step, so position i in one describes the same row as position i in the other, and
     * slot 0 holds ID 0 with a blank name.
     */
    private Vector<Integer>      warehouseIDs                = new Vector<Integer>();
    private Vector<String>       warehouseNames              = new Vector<String>();
    private Vector<Integer>      productIDs                  = new Vector<Integer>();
    private Vector<String>       productDescriptions         = new Vector<String>();
    private Vector<Integer>      supplierIDs                 = new Vector<Integer>();
    private Vector<String>       supplierNames               = new Vector<String>();
    private Vector<Integer>      brandIDs                    = new Vector<Integer>();
    private Vector<String>       brandNames                  = new Vector<String>();
    private Vector<Integer>      productCategoryIDs          = new Vector<Integer>();
    private Vector<String>       productCategoryNames        = new Vector<String>();
    /**
     * Brand index last acted on. It starts at 0, the blank slot, so the brand listeners reload
     * categories only when the selection moves to a different index, and a second event for the
     * same change is ignored.
     */
    private int                  currentBrandIndex           = 0;

    /**
     * Stores the owners and builds the widgets; no data is loaded until loadDropdowns or init is
     * called.
     */
    POSStockSearch(Object parent,javax.swing.JFrame parentFrame)
    {
        this.parent      = parent;
        this.parentFrame = parentFrame;
        setupPanel();
    }

    /**
     * Lays out the filter rows in a vertical box above a tabbed pane whose single Details tab
     * holds the brand and category combos.
     */
    private void setupPanel()
    {
        JPanel                row0Panel    = null;
        JPanel                row1Panel    = null;
        JPanel                row2Panel    = null;
        JPanel                row3Panel    = null;
        JPanel                row4Panel    = null;
        JPanel                row5Panel    = null;
        JPanel                row6Panel    = null;
        JPanel                row7Panel    = null;
        Box                   titleBox1    = null;
        JPanel                titlePanel   = null;
        JPanel                detailsPanel = null;
        JTabbedPane           productPane  = null;
        JPanel                topPanel     = null;

        //-----------------------------------------------------------------------
        // Top panel
        //-----------------------------------------------------------------------
        warehouseName.setEditable(true);
        warehouseName.setBackground(Color.white);
        warehouseName.setStrict(true);
        description.setEditable(true);
        description.setBackground(Color.white);
        description.setStrict(true);
        supplier.setEditable(true);
        supplier.setBackground(Color.white);
        supplier.setStrict(true);
        // The description list depends on the Inactive choice, so a change here re-queries
        // products. A database failure is reported in a dialog rather than thrown out of the event
        // handler.
        inactive.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent ae)
            {
                try
                {
                    getProducts();
                }
                catch(Exception ex)
                {
                    JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        // Reloads only on SELECTED events, ignoring the DESELECTED event that Swing sends for the
        // item being left.
        inactive.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent ie)
            {
                if(ie.getStateChange() == java.awt.event.ItemEvent.SELECTED)
                {
                    try
                    {
                        getProducts();
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });

        row0Panel = new JPanel();
        row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        // On macOS with the Mac look and feel, each label gains one leading space; the same test
        // repeats for every label row below.
        if((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
            row0Panel.add(new JLabel(" Warehouse:"));
        else
            row0Panel.add(new JLabel("Warehouse:"));
        row0Panel.setBorder(new EmptyBorder(0,5,0,5));

        row1Panel = new JPanel();
        row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
        row1Panel.add(warehouseName);

        row2Panel = new JPanel();
        row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        if((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
        {
            row2Panel.add(new JLabel(" Code:"));
            // A run of spaces pushes the Description label right so it starts near the description
            // combo that follows the code field in row3Panel. The Mac variant uses three fewer
            // spaces than the other branch.
            row2Panel.add(new JLabel("               "));
            row2Panel.add(new JLabel("Description:"));
        }
        else
        {
            row2Panel.add(new JLabel("Code:"));
            row2Panel.add(new JLabel("                  "));
            row2Panel.add(new JLabel("Description:"));
        }
        row2Panel.setBorder(new EmptyBorder(0,5,0,5));

        row3Panel = new JPanel();
        row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
        row3Panel.add(productCode);
        row3Panel.add(description);

        row4Panel = new JPanel();
        row4Panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        if((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
            row4Panel.add(new JLabel(" Description contains:"));
        else
            row4Panel.add(new JLabel("Description contains:"));
        row4Panel.setBorder(new EmptyBorder(0,5,0,5));

        row5Panel = new JPanel();
        row5Panel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
        row5Panel.add(descriptionContains);

        row6Panel = new JPanel();
        row6Panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        if((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
            row6Panel.add(new JLabel(" Supplier:"));
        else
            row6Panel.add(new JLabel("Supplier:"));
        row6Panel.setBorder(new EmptyBorder(0,5,0,5));

        row7Panel = new JPanel();
        row7Panel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
        row7Panel.add(supplier);
        row7Panel.add(new JLabel("  Inactive: "));
        row7Panel.add(inactive);

        // Label rows and field rows alternate, separated by 2-pixel struts, so each caption sits
        // directly over its input.
        titleBox1 = Box.createVerticalBox();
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
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row6Panel);
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row7Panel);

        titlePanel = new JPanel();
        titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        titlePanel.add(titleBox1);

        detailsPanel = new JPanel();
        detailsPanel.setLayout(new BorderLayout());
        detailsPanel.add(titlePanel,BorderLayout.NORTH);

        // Building the Details tab also configures the brand and category combos and attaches the
        // brand listeners.
        productPane = new JTabbedPane();
        productPane.add("Details",setupDetailsPanel());

        topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        topPanel.add(detailsPanel,BorderLayout.NORTH);

        // Gives a 10-pixel vertical gap between the filter block and the tab pane.
        setLayout(new BorderLayout(0,10));
        add(topPanel,BorderLayout.NORTH);
        add(productPane,BorderLayout.CENTER);

        setBorder(new EmptyBorder(5,5,5,5));
    }

    /**
     * Builds the Details tab: the brand and category combos and their labels go in two two-row
     * grids placed side by side. The brand listeners keep the category list in step with the
     * chosen brand.
     */
    private JPanel setupDetailsPanel()
    {
        JPanel                detailsPanel         = null;
        JPanel                labelsPanel          = null;
        JPanel                fieldsPanel          = null;
        JPanel                brandPanel           = null;
        JPanel                productCategoryPanel = null;

        //-----------------------------------------------------------------------
        // Details panel
        //-----------------------------------------------------------------------
        brand.setEditable(true);
        brand.setBackground(Color.white);
        brand.setFont(brand.getFont().deriveFont(Font.PLAIN));
        brand.setStrict(true);
        // On a brand change, the category list is re-queried to the categories that brand uses.
        // The current category text is saved first because setDataList replaces the list, and it
        // is put back afterwards if it was not blank.
        brand.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent ae)
            {
                String currProductCategory    = null;

                // The index guard makes this listener and the item listener below act once per
                // change. Whichever runs first updates currentBrandIndex, so the other sees equal
                // indexes and does nothing.
                if(brand.getSelectedIndex() != currentBrandIndex)
                {
                    currentBrandIndex         = brand.getSelectedIndex();
                    currProductCategory       = (String)productCategory.getSelectedItem();

                    try
                    {
                        getProductCategories();
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
                    }

                    // Null or blank means no category was chosen, so there is nothing to restore.
                    if((currProductCategory != null) && (!currProductCategory.equals("")))
                        productCategory.setSelectedItem(currProductCategory);
                }
            }
        });
        // Performs the same reload as the action listener, only on SELECTED events, and shares the
        // same currentBrandIndex guard.
        brand.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent ie)
            {
                String currProductCategory    = null;

                if(ie.getStateChange() == java.awt.event.ItemEvent.SELECTED)
                {
                    if(brand.getSelectedIndex() != currentBrandIndex)
                    {
                        currentBrandIndex   = brand.getSelectedIndex();
                        currProductCategory = (String)productCategory.getSelectedItem();

                        try
                        {
                            getProductCategories();
                        }
                        catch(Exception ex)
                        {
                            JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
                        }

                        if((currProductCategory != null) && (!currProductCategory.equals("")))
                            productCategory.setSelectedItem(currProductCategory);
                    }
                }
            }
        });
        productCategory.setEditable(true);
        productCategory.setBackground(Color.white);
        productCategory.setFont(productCategory.getFont().deriveFont(Font.PLAIN));
        productCategory.setStrict(true);

        brandPanel = new JPanel();
        brandPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        brandPanel.add(brand);

        productCategoryPanel = new JPanel();
        productCategoryPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        productCategoryPanel.add(productCategory);

        labelsPanel = new JPanel();
        // A GridLayout with 2 rows and 0 columns derives the column count from the component
        // count, which gives one column of two rows here.
        labelsPanel.setLayout(new GridLayout(2,0,0,7));
        labelsPanel.add(new JLabel("Brand: "));
        labelsPanel.add(new JLabel("Category: "));

        fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new GridLayout(2,0,0,3));
        fieldsPanel.add(brandPanel);
        fieldsPanel.add(productCategoryPanel);

        detailsPanel = new JPanel();
        detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        detailsPanel.add(labelsPanel);
        detailsPanel.add(fieldsPanel);

        detailsPanel.setBorder(new EmptyBorder(10,10,10,10));

        return(detailsPanel);
    }

    /**
     * Reverse lookup from ID to warehouse name through the parallel vectors. It returns null when
     * the ID is not loaded, and passing 0 finds the blank slot 0.
     */
    private String getWarehouseName(int warehouseID)
    {
        String warehouseName = null;
        int    i             = 0;

        i = warehouseIDs.indexOf(new Integer(warehouseID));
        if(i >= 0)
            warehouseName = warehouseNames.elementAt(i);

        return(warehouseName);
    }

    /**
     * Maps a name to its ID by the first matching position, so with duplicate names the earliest
     * row in name order wins; an unknown name and the blank entry both give 0. Example: names ["",
     * "East", "West"] with IDs [0, 7, 4] turn "West" into 4.
     */
    private int getWarehouseID(String warehouseName)
    {
        Integer warehouseID = new Integer(0);
        int     i                  = 0;

        i = warehouseNames.indexOf(warehouseName);
        if(i >= 0)
            warehouseID = warehouseIDs.elementAt(i);

        return(warehouseID.intValue());
    }

    /**
     * Reloads the warehouse vectors from tblWarehouse ordered by name, then hands the name list to
     * the combo while keeping its current selection.
     */
    private void getWarehouses() throws Exception
    {
        String      query          = null;
        ResultSet   resultSet      = null;
        int         warehouseID        = 0;
        String      warehouseName      = null;
        String      currValue      = null;

        // Clearing both vectors before refilling keeps them aligned and drops rows that have
        // disappeared since the last load.
        warehouseIDs.removeAllElements();
        warehouseNames.removeAllElements();

        // Slot 0 is the blank no-filter entry; getWhereClause treats a selected index of 0 as no
        // condition.
        warehouseIDs.addElement(new Integer(0));
        warehouseNames.addElement("");

        query = " select ID," +
                "\t Name from" +
                "\t tblWarehouse order by Name";

        try
        {
            resultSet = DatabaseManager.executeQuery("db_statement",query);

            while(resultSet.next())
            {
                warehouseID    = resultSet.getInt(1);
                warehouseName  = resultSet.getString(2);

                // Names are trimmed so that indexOf in getWarehouseID matches the text shown in
                // the combo. A null name is still appended so the two vectors stay the same
                // length.
                if(warehouseName != null)
                    warehouseName = warehouseName.trim();

                warehouseIDs.addElement(new Integer(warehouseID));
                warehouseNames.addElement(warehouseName);
            }

            resultSet.close();
        }
        catch(java.sql.SQLException ex)
        {
            // The SQL exception becomes a plain Exception whose message carries the driver
            // message, the SQL state in brackets and the vendor error code; callers show that
            // message in a dialog.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // The selected text is read before setDataList replaces the combo's list and is
        // re-selected afterwards, so a reload keeps the user's choice.
        currValue = (String)this.warehouseName.getSelectedItem();
        this.warehouseName.setDataList(warehouseNames);
        if(currValue != null)
            this.warehouseName.setSelectedItem(currValue);
        // Sets the combo to 300 by 20 pixels; the other loaders use widths of 700, 500 and 200.
        this.warehouseName.setPreferredSize(new Dimension(300,20));
    }

    /**
     * Reverse lookup from ID to description over the product vectors; returns null for an ID that
     * is not loaded.
     */
    private String getProductDescription(int productID)
    {
        String productDescription = null;
        int    i                  = 0;

        i = productIDs.indexOf(new Integer(productID));
        if(i >= 0)
            productDescription = productDescriptions.elementAt(i);

        return(productDescription);
    }

    /**
     * First-match lookup from description to product ID. Two products with the same description
     * both resolve to the earlier one's ID, and an unknown description gives 0.
     */
    private int getProductID(String productDescription)
    {
        Integer productID = new Integer(0);
        int     i         = 0;

        i = productDescriptions.indexOf(productDescription);
        if(i >= 0)
            productID = productIDs.elementAt(i);

        return(productID.intValue());
    }

    /**
     * Reloads the description combo from tblPOSProduct, optionally limited by the Inactive combo,
     * ordered by description.
     */
    private void getProducts() throws Exception
    {
        String      query          = null;
        String      whereClause    = null;
        ResultSet   resultSet      = null;
        int         productID      = 0;
        String      productDescription = null;
        String      currValue      = null;

        productIDs.removeAllElements();
        productDescriptions.removeAllElements();

        productIDs.addElement(new Integer(0));
        productDescriptions.addElement("");

        query = " select ID," +
                "\t Description from" +
                "\t tblPOSProduct";

        // Index 0 (blank) adds no condition, index 1 keeps products flagged 'T', and index 2 keeps
        // those flagged 'F'. Example: after clear() the combo sits on index 2, so the query
        // becomes ... tblPOSProduct where Inactive = 'F' order by Description.
        if(inactive.getSelectedIndex() > 0)
        {
            if(inactive.getSelectedIndex() == booleanValue_YES)
            {
                if(whereClause == null)
                    whereClause = " where Inactive = 'T'";
                else
                    whereClause = whereClause + " and Inactive = 'T'";
            }
            else if(inactive.getSelectedIndex() == booleanValue_NO)
            {
                if(whereClause == null)
                    whereClause = " where Inactive = 'F'";
                else
                    whereClause = whereClause + " and Inactive = 'F'";
            }
        }

        if(whereClause != null)
            query += whereClause;

        query = query +" order by Description";

        try
        {
            resultSet = DatabaseManager.executeQuery("db_statement",query);

            while(resultSet.next())
            {
                productID          = resultSet.getInt(1);
                productDescription = resultSet.getString(2);

                if(productDescription != null)
                    productDescription = productDescription.trim();

                productIDs.addElement(new Integer(productID));
                productDescriptions.addElement(productDescription);
            }

            resultSet.close();
        }
        catch(java.sql.SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // Keeps the current description selection across the reload. If an Inactive change removes
        // that product from the list, what the strict combo does with the old text is decided
        // inside AutoCompleteComboBox.
        currValue = (String)description.getSelectedItem();
        description.setDataList(productDescriptions);
        if(currValue != null)
            description.setSelectedItem(currValue);
        description.setPreferredSize(new Dimension(700,20));
    }

    /**
     * Reverse lookup from ID to supplier name; returns null for an ID that is not loaded.
     */
    private String getSupplierName(int supplierID)
    {
        String supplierName  = null;
        int    i             = 0;

        i = supplierIDs.indexOf(new Integer(supplierID));
        if(i >= 0)
            supplierName = supplierNames.elementAt(i);

        return(supplierName);
    }

    /**
     * First-match lookup from supplier name to ID; an unknown name or the blank entry gives 0.
     */
    private int getSupplierID(String supplierName)
    {
        Integer supplierID = new Integer(0);
        int     i                  = 0;

        i = supplierNames.indexOf(supplierName);
        if(i >= 0)
            supplierID = supplierIDs.elementAt(i);

        return(supplierID.intValue());
    }

    /**
     * Loads only suppliers whose SupplierType is 2, ordered by name, so suppliers of other types
     * never appear as a filter choice.
     */
    private void getSuppliers() throws Exception
    {
        String      query          = null;
        ResultSet   resultSet      = null;
        int         supplierID     = 0;
        String      supplierName   = null;
        String      currValue      = null;

        supplierIDs.removeAllElements();
        supplierNames.removeAllElements();

        supplierIDs.addElement(new Integer(0));
        supplierNames.addElement("");

        query = " select ID," +
                "\t Name from" +
                "\t tblSupplier where " +
                " SupplierType = 2" +
                " order by Name";

        try
        {
            resultSet = DatabaseManager.executeQuery("db_statement",query);

            while(resultSet.next())
            {
                supplierID     = resultSet.getInt(1);
                supplierName   = resultSet.getString(2);

                if(supplierName != null)
                    supplierName = supplierName.trim();

                supplierIDs.addElement(new Integer(supplierID));
                supplierNames.addElement(supplierName);
            }

            resultSet.close();
        }
        catch(java.sql.SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        currValue = (String)supplier.getSelectedItem();
        supplier.setDataList(supplierNames);
        if(currValue != null)
            supplier.setSelectedItem(currValue);
        supplier.setPreferredSize(new Dimension(500,20));
    }

    /**
     * Reverse lookup from ID to brand name; returns null for an ID that is not loaded.
     */
    private String getBrandName(int brandID)
    {
        String brandName = null;
        int    i         = 0;

        i = brandIDs.indexOf(new Integer(brandID));
        if(i >= 0)
            brandName = brandNames.elementAt(i);

        return(brandName);
    }

    /**
     * First-match lookup from brand name to ID; getProductCategories and getWhereClause both use
     * it, and an unknown name gives 0.
     */
    private int getBrandID(String brandName)
    {
        Integer brandID = new Integer(0);
        int     i             = 0;

        i = brandNames.indexOf(brandName);
        if(i >= 0)
            brandID = brandIDs.elementAt(i);

        return(brandID.intValue());
    }

    /**
     * Loads every brand ordered by name. getProductCategories reads the brand selection, so brands
     * need to be loaded before categories.
     */
    private void getBrands() throws Exception
    {
        String      query          = null;
        ResultSet   resultSet      = null;
        int         brandID        = 0;
        String      brandName      = null;
        String      currValue      = null;

        brandIDs.removeAllElements();
        brandNames.removeAllElements();

        brandIDs.addElement(new Integer(0));
        brandNames.addElement("");

        query = " select ID," +
                "\t Name from" +
                "\t tblBrand order by Name";

        try
        {
            resultSet = DatabaseManager.executeQuery("db_statement",query);

            while(resultSet.next())
            {
                brandID    = resultSet.getInt(1);
                brandName  = resultSet.getString(2);

                if(brandName != null)
                    brandName = brandName.trim();

                brandIDs.addElement(new Integer(brandID));
                brandNames.addElement(brandName);
            }

            resultSet.close();
        }
        catch(java.sql.SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        currValue = (String)brand.getSelectedItem();
        brand.setDataList(brandNames);
        if(currValue != null)
            brand.setSelectedItem(currValue);
        brand.setPreferredSize(new Dimension(200,20));
    }

    /**
     * Reverse lookup from ID to category name; returns null for an ID that is not loaded.
     */
    private String getProductCategoryName(int productCategoryID)
    {
        String productCategoryName  = null;
        int    i                    = 0;

        i = productCategoryIDs.indexOf(new Integer(productCategoryID));
        if(i >= 0)
            productCategoryName = productCategoryNames.elementAt(i);

        return(productCategoryName);
    }

    /**
     * First-match lookup from category name to ID; an unknown name or the blank entry gives 0.
     */
    private int getProductCategoryID(String productCategoryName)
    {
        Integer productCategoryID = new Integer(0);
        int     i                 = 0;

        i = productCategoryNames.indexOf(productCategoryName);
        if(i >= 0)
            productCategoryID = productCategoryIDs.elementAt(i);

        return(productCategoryID.intValue());
    }

    /**
     * Reloads the category combo. When a brand is chosen, the list is restricted to the categories
     * referenced by that brand's products.
     */
    private void getProductCategories() throws Exception
    {
        String      query               = null;
        ResultSet   resultSet           = null;
        int         productCategoryID   = 0;
        String      productCategoryName = null;
        String      currValue           = null;

        productCategoryIDs.removeAllElements();
        productCategoryNames.removeAllElements();

        productCategoryIDs.addElement(new Integer(0));
        productCategoryNames.addElement("");

        query = " select ID," +
                "\t Name from" +
                "\t tblPOSProductCategory";

        // Index 0 is the blank brand, so no subquery is added and all categories load. Example: a
        // brand whose ID is 12 yields ... tblPOSProductCategory where ID in (select DISTINCT
        // POSProductCategoryID from tblPOSProduct where BrandID = 12) order by Name.
        if(brand.getSelectedIndex() > 0)
            query = query + " where " +
                            " ID in (select DISTINCT POSProductCategoryID from " +
                            "tblPOSProduct where BrandID = " + getBrandID((String)brand.getSelectedItem()) + ")";

        query = query + " order by Name";

        try
        {
            resultSet = DatabaseManager.executeQuery("db_statement",query);

            while(resultSet.next())
            {
                productCategoryID    = resultSet.getInt(1);
                productCategoryName  = resultSet.getString(2);

                if(productCategoryName != null)
                    productCategoryName = productCategoryName.trim();

                productCategoryIDs.addElement(new Integer(productCategoryID));
                productCategoryNames.addElement(productCategoryName);
            }

            resultSet.close();
        }
        catch(java.sql.SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // Restores the prior category text after the list changes; the brand listeners restore it
        // again once this reload returns.
        currValue = (String)productCategory.getSelectedItem();
        productCategory.setDataList(productCategoryNames);
        if(currValue != null)
            productCategory.setSelectedItem(currValue);
        productCategory.setPreferredSize(new Dimension(200,20));
    }

    /**
     * Runs the five loaders in one try block, so a database error stops the remaining loads and is
     * shown once. Products load with whatever index Inactive holds at that moment. Categories come
     * after brands because their query reads the brand selection.
     */
    public void loadDropdowns()
    {
        try
        {
            getWarehouses();
            getProducts();
            getSuppliers();
            getBrands();
            getProductCategories();
        }
        catch(Exception ex)
        {
            JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Loads the lists, then resets the filters. On first use Inactive starts at index 0, so
     * getProducts loads every product; clear() then moves Inactive to No, and the Inactive
     * listeners reload the list with only 'F' rows.
     */
    public void init()
    {
        loadDropdowns();
        clear();
        // Focus goes to the product code field here, while this panel's requestFocus override
        // sends focus to the warehouse combo.
        productCode.requestFocus();
    }

    /**
     * Returns each filter to its no-filter state except Inactive, which is set to No so that
     * searches default to active products. Setting brand back to 0 after a brand was chosen fires
     * the brand listeners, which reload the full category list.
     */
    public void clear()
    {
        warehouseName.setSelectedIndex(0);
        productCode.setText("");
        description.setSelectedIndex(0);
        descriptionContains.setText("");
        supplier.setSelectedIndex(0);
        inactive.setSelectedIndex(booleanValue_NO);
        brand.setSelectedIndex(0);
        productCategory.setSelectedIndex(0);
        productCode.requestFocus();
    }

    /**
     * Overrides the panel's method to register the listener on each input field instead, so keys
     * typed into any filter reach it. The panel itself receives no listener because super is not
     * called.
     */
    public void addKeyListener(java.awt.event.KeyListener l)
    {
        warehouseName.addKeyListener(l);
        productCode.addKeyListener(l);
        description.addKeyListener(l);
        descriptionContains.addKeyListener(l);
        supplier.addKeyListener(l);
        inactive.addKeyListener(l);
        brand.addKeyListener(l);
        productCategory.addKeyListener(l);
    }

    /**
     * Overrides the panel's focus request to hand focus to the warehouse combo, the first filter.
     */
    public void requestFocus()
    {
        warehouseName.requestFocus();
    }

    /**
     * Combines the active filters into one SQL fragment that starts with " where", with each later
     * condition joined by " and". It returns null when no filter is set, so the caller must check
     * before appending. Conditions use tblWarehouse and tblPOSProduct columns, so the caller's
     * query must include both tables.
     */
    public String getWhereClause() throws Exception
    {
        String whereClause = null;

        // A selected index of 0 is the blank slot; any other index maps its name back to an ID.
        // Example: warehouse ID 3 alone yields " where tblWarehouse.ID = 3".
        if(warehouseName.getSelectedIndex() != 0)
        {
            if(whereClause == null)
                whereClause = " where tblWarehouse.ID = " + getWarehouseID((String)warehouseName.getSelectedItem());
            else
                whereClause = whereClause + " and tblWarehouse.ID = " + getWarehouseID((String)warehouseName.getSelectedItem());
        }
        // The product code is an exact match. The typed text is passed through
        // StringManager.SQLStringFormat before being placed inside quotes.
        if(!productCode.getText().equals(""))
        {
            if(whereClause == null)
                whereClause = " where tblPOSProduct.ProductCode = '" + StringManager.SQLStringFormat(productCode.getText()) + "'";
            else
                whereClause = whereClause + " and tblPOSProduct.ProductCode = '" + StringManager.SQLStringFormat(productCode.getText()) + "'";
        }
        // A chosen description filters by product ID rather than by text, so duplicate
        // descriptions resolve to the ID of the first matching product.
        if(description.getSelectedIndex() != 0)
        {
            if(whereClause == null)
                whereClause = " where tblPOSProduct.ID = " + getProductID((String)description.getSelectedItem());
            else
                whereClause = whereClause + " and tblPOSProduct.ID = " + getProductID((String)description.getSelectedItem());
        }
        // The % wildcards on both sides let LIKE match the text anywhere in the description.
        if(!descriptionContains.getText().equals(""))
        {
            if(whereClause == null)
                whereClause = " where tblPOSProduct.Description like '%" + StringManager.SQLStringFormat(descriptionContains.getText()) + "%'";
            else
                whereClause = whereClause + " and tblPOSProduct.Description like '%" + StringManager.SQLStringFormat(descriptionContains.getText()) + "%'";
        }
        // Example: warehouse 3 and supplier 5 together give " where tblWarehouse.ID = 3 and
        // tblPOSProduct.SupplierID = 5".
        if(supplier.getSelectedIndex() != 0)
        {
            if(whereClause == null)
                whereClause = " where tblPOSProduct.SupplierID = " + getSupplierID((String)supplier.getSelectedItem());
            else
                whereClause = whereClause + " and tblPOSProduct.SupplierID = " + getSupplierID((String)supplier.getSelectedItem());
        }
        // Uses the same mapping as getProducts: index 1 adds Inactive = 'T', index 2 adds 'F', and
        // index 0 adds nothing; here the column is qualified with tblPOSProduct.
        if(inactive.getSelectedIndex() > 0)
        {
            if(inactive.getSelectedIndex() == booleanValue_YES)
            {
                if(whereClause == null)
                    whereClause = " where tblPOSProduct.Inactive = 'T'";
                else
                    whereClause = whereClause + " and tblPOSProduct.Inactive = 'T'";
            }
            else if(inactive.getSelectedIndex() == booleanValue_NO)
            {
                if(whereClause == null)
                    whereClause = " where tblPOSProduct.Inactive = 'F'";
                else
                    whereClause = whereClause + " and tblPOSProduct.Inactive = 'F'";
            }
        }
        // Brand and category can both be set. The category list has already been narrowed to that
        // brand's categories by the brand listeners.
        if(brand.getSelectedIndex() != 0)
        {
            if(whereClause == null)
                whereClause = " where tblPOSProduct.BrandID = " + getBrandID((String)brand.getSelectedItem());
            else
                whereClause = whereClause + " and tblPOSProduct.BrandID = " + getBrandID((String)brand.getSelectedItem());
        }
        if(productCategory.getSelectedIndex() != 0)
        {
            if(whereClause == null)
                whereClause = " where tblPOSProduct.POSProductCategoryID = " + getProductCategoryID((String)productCategory.getSelectedItem());
            else
                whereClause = whereClause + " and tblPOSProduct.POSProductCategoryID = " + getProductCategoryID((String)productCategory.getSelectedItem());
        }

        // Null when no filter was chosen.
        return(whereClause);
    }
}
