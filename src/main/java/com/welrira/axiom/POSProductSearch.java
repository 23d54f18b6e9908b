/*
 * Builds a POS product search form and turns its entries into a SQL where clause. loadDropdowns
 * fills the supplier, brand and category combos and their parallel ID and name vectors, and
 * getWhereClause maps the chosen names back to IDs through those vectors. Conditions are chained
 * by addCondition, which begins with " where" and joins the rest with " and". init loads the lists
 * before clear selects index 0 in each, and key listeners given to the panel are passed on to
 * every input field.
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
import java.awt.event.KeyListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A search form whose fields are turned into a SQL where clause over tblPOSProduct by
 * getWhereClause. The dropdown lists are filled from the database by loadDropdowns. The clause
 * is appended by POSProducts after its joins of tblSupplier, tblBrand and tblPOSProductCategory.
 */
class POSProductSearch extends JPanel {
    /**
     * Index 0 (blank) means "don't filter". booleanValue_YES and booleanValue_NO are the indexes
     * of "Yes" and "No" in this array, and they map to 'T' and 'F' in queries.
     */
    public final static String booleanValues[] = { "", "Yes", "No" };
    public final static int booleanValue_YES = 1;
    public final static int booleanValue_NO = 2;

    private Object parent;
    private JFrame parentFrame;
    private TextField productCode = new TextField(8);
    private TextField descriptionContains = new TextField(40);
    /**
     * The three combos start empty and get their entries from loadList.
     */
    private AutoCompleteComboBox supplier = new AutoCompleteComboBox(new Vector());
    private JComboBox inactive = new JComboBox(booleanValues);
    private AutoCompleteComboBox brand = new AutoCompleteComboBox(new Vector());
    private AutoCompleteComboBox productCategory = new AutoCompleteComboBox(new Vector());

    /**
     * The ID and name vectors are parallel, with ID 0 paired with "" at index 0, so combo index 0
     * always means "no filter".
     */
    private Vector<Integer> supplierIDs = new Vector<Integer>();
    private Vector<String> supplierNames = new Vector<String>();
    private Vector<Integer> brandIDs = new Vector<Integer>();
    private Vector<String> brandNames = new Vector<String>();
    private Vector<Integer> productCategoryIDs = new Vector<Integer>();
    private Vector<String> productCategoryNames = new Vector<String>();

    POSProductSearch(Object parent, JFrame parentFrame) {
        super();
        this.parent = parent;
        this.parentFrame = parentFrame;
        setupPanel();
    }

    private void setupPanel() {
        supplier.setEditable(true);
        supplier.setBackground(Color.white);
        supplier.setStrict(true);
        brand.setEditable(true);
        brand.setBackground(Color.white);
        brand.setFont(brand.getFont().deriveFont(Font.PLAIN));
        brand.setStrict(true);
        productCategory.setEditable(true);
        productCategory.setBackground(Color.white);
        productCategory.setFont(productCategory.getFont().deriveFont(Font.PLAIN));
        productCategory.setStrict(true);

        JPanel row0Panel = new JPanel();
        row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // Under the Mac look and feel the labels get a leading space and a shorter spacer, to line
        // them up over the fields.
        if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
            row0Panel.add(new JLabel(" Code:"));
            // The spacer label pushes "Description contains:" over the description field in the
            // row below.
            row0Panel.add(new JLabel("                 "));
            row0Panel.add(new JLabel("Description contains:"));
        } else {
            row0Panel.add(new JLabel("Code:"));
            row0Panel.add(new JLabel("                      "));
            row0Panel.add(new JLabel("Description contains:"));
        }
        row0Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

        JPanel row1Panel = new JPanel();
        row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row1Panel.add(productCode);
        row1Panel.add(descriptionContains);

        JPanel row2Panel = new JPanel();
        row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
            row2Panel.add(new JLabel(" Supplier:"));
        } else {
            row2Panel.add(new JLabel("Supplier:"));
        }
        row2Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

        JPanel row3Panel = new JPanel();
        row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row3Panel.add(supplier);
        row3Panel.add(new JLabel("     Inactive: "));
        row3Panel.add(inactive);

        JPanel brandPanel = new JPanel();
        brandPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        brandPanel.add(brand);

        JPanel productCategoryPanel = new JPanel();
        productCategoryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        productCategoryPanel.add(productCategory);

        JPanel labelsPanel = new JPanel();
        // Two rows each; the label gap of 7 against the field gap of 3 keeps each label level with
        // its combo.
        labelsPanel.setLayout(new GridLayout(2, 0, 0, 7));
        labelsPanel.add(new JLabel("Brand: "));
        labelsPanel.add(new JLabel("Category: "));

        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new GridLayout(2, 0, 0, 3));
        fieldsPanel.add(brandPanel);
        fieldsPanel.add(productCategoryPanel);

        JPanel row4Panel = new JPanel();
        row4Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row4Panel.add(labelsPanel);
        row4Panel.add(fieldsPanel);

        Box titleBox1 = Box.createVerticalBox();
        titleBox1.add(row0Panel);
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row1Panel);
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row2Panel);
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row3Panel);
        titleBox1.add(Box.createVerticalStrut(10));
        titleBox1.add(row4Panel);

        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        titlePanel.add(titleBox1);

        setLayout(new BorderLayout(0, 10));
        add(titlePanel, BorderLayout.NORTH);
        setBorder(new EmptyBorder(5, 5, 5, 5));
    }

    /**
     * Looks a name up in the parallel vectors; an unknown name gives 0.
     */
    private int getID(Vector<Integer> ids, Vector<String> names, String name) {
        // indexOf compares names with equals, so a duplicate name resolves to its first ID, and an
        // unknown or null name gives 0. Example: names {"", "Blue", "Red"} with ids {0, 7, 4}:
        // "Red" is at index 2, giving 4.
        int i = names.indexOf(name);
        if (i >= 0) {
            return ids.elementAt(i).intValue();
        }
        return 0;
    }

    /**
     * Reloads one list (ID, Name query) into a combo, keeping the current selection.
     */
    private void loadList(String query, Vector<Integer> ids, Vector<String> names, AutoCompleteComboBox combo, int width) throws Exception {
        // Both vectors are emptied, then index 0 pairs ID 0 with the blank entry before any
        // database rows are added.
        ids.removeAllElements();
        names.removeAllElements();
        ids.addElement(new Integer(0));
        names.addElement("");
        try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {
                String name = resultSet.getString(2);
                // A null name stays null in the names vector; only non-null names are trimmed.
                if (name != null) {
                    name = name.trim();
                }
                ids.addElement(new Integer(resultSet.getInt(1)));
                names.addElement(name);
            }
            resultSet.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        // The selection is read before setDataList replaces the entries, then set again by name.
        String currValue = (String) combo.getSelectedItem();
        combo.setDataList(names);
        if (currValue != null) {
            combo.setSelectedItem(currValue);
        }
        // The supplier combo is 500 wide and the brand and category combos 200.
        combo.setPreferredSize(new Dimension(width, 20));
    }

    /**
     * Suppliers of POS products have SupplierType 2.
     */
    public void loadDropdowns() {
        try {
            loadList(" select ID,\t Name from\t tblSupplier where  SupplierType  = 2 order by Name", supplierIDs, supplierNames, supplier, 500);
            loadList(" select ID,\t Name from\t tblBrand order by Name", brandIDs, brandNames, brand, 200);
            loadList(" select ID,\t Name from\t tblPOSProductCategory order by Name", productCategoryIDs, productCategoryNames, productCategory, 200);
        } catch (Exception ex) {
            // The first list that fails stops the rest; lists loaded before it keep their new
            // entries.
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The lists must be loaded before clear, which selects index 0 of each.
     */
    public void init() {
        loadDropdowns();
        clear();
        productCode.requestFocus();
    }

    /**
     * Resets every filter to blank, except inactive, which is set to "No", so the default search
     * lists the POS products in use.
     */
    public void clear() {
        productCode.setText("");
        descriptionContains.setText("");
        supplier.setSelectedIndex(0);
        // Inactive defaults to "No", not blank.
        inactive.setSelectedIndex(booleanValue_NO);
        brand.setSelectedIndex(0);
        productCategory.setSelectedIndex(0);
        productCode.requestFocus();
    }

    /**
     * The listener goes on each input field instead of the panel.
     */
    public void addKeyListener(KeyListener l) {
        // The listener goes on the six fields only, never on the panel itself.
        productCode.addKeyListener(l);
        descriptionContains.addKeyListener(l);
        supplier.addKeyListener(l);
        inactive.addKeyListener(l);
        brand.addKeyListener(l);
        productCategory.addKeyListener(l);
    }

    public void requestFocus() {
        // Focus requests on the panel go to the code field.
        productCode.requestFocus();
    }

    private String addCondition(String whereClause, String condition) {
        // Example: code A1 with inactive "No" gives " where tblPOSProduct.ProductCode = 'A1' and
        // tblPOSProduct.Inactive = 'F'".
        if (whereClause == null) {
            return " where " + condition;
        }
        return whereClause + " and " + condition;
    }

    /**
     * Returns null when nothing is set; otherwise a clause starting with " where", its columns
     * qualified with tblPOSProduct.
     */
    public String getWhereClause() throws Exception {
        String whereClause = null;

        // The code is an exact match, the description a "contains" match.
        if (!productCode.getText().equals("")) {
            // The typed text goes through StringManager.SQLStringFormat before it is placed in
            // quotes.
            whereClause = addCondition(whereClause, "tblPOSProduct.ProductCode = '" + StringManager.SQLStringFormat(productCode.getText()) + "'");
        }
        if (!descriptionContains.getText().equals("")) {
            whereClause = addCondition(whereClause, "tblPOSProduct.Description like '%" + StringManager.SQLStringFormat(descriptionContains.getText()) + "%'");
        }
        // An index above 0 means a name was chosen; its ID comes from the parallel vectors, or 0
        // when the typed name is not in the list.
        if (supplier.getSelectedIndex() > 0) {
            whereClause = addCondition(whereClause, "tblPOSProduct.SupplierID = " + getID(supplierIDs, supplierNames, (String) supplier.getSelectedItem()));
        }
        // The blank entry at index 0 adds no Inactive condition, so both active and inactive
        // products are listed.
        if (inactive.getSelectedIndex() == booleanValue_YES) {
            whereClause = addCondition(whereClause, "tblPOSProduct.Inactive = 'T'");
        }
        if (inactive.getSelectedIndex() == booleanValue_NO) {
            whereClause = addCondition(whereClause, "tblPOSProduct.Inactive = 'F'");
        }
        if (brand.getSelectedIndex() > 0) {
            whereClause = addCondition(whereClause, "tblPOSProduct.BrandID = " + getID(brandIDs, brandNames, (String) brand.getSelectedItem()));
        }
        // The category filter compares IDs, so it depends on loadDropdowns having filled
        // productCategoryIDs.
        if (productCategory.getSelectedIndex() > 0) {
            whereClause = addCondition(whereClause, "tblPOSProduct.POSProductCategoryID = " + getID(productCategoryIDs, productCategoryNames, (String) productCategory.getSelectedItem()));
        }
        return whereClause;
    }
}
