/*
 * Builds a Swing search form for suppliers and turns whatever the user fills in into an SQL WHERE
 * clause. The constructor only lays out the supplier fields, an Address & Contacts tab and a
 * Product(s) tab. The dropdown lists come from the database later, when init calls loadDropdowns.
 * Each list is held in a pair of parallel ID and name vectors whose slot 0 is ID 0 with a blank
 * name. Changing the Inactive choice reloads the supplier names, and changing the brand reloads
 * the categories. getWhereClause reads all the fields and folds the product conditions in as a
 * subquery on tblProduct.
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
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

class SupplierSearch extends JPanel {

    /**
     * Choices for the Inactive dropdown: index 0 is blank and means no filter, and indexes 1 and 2
     * line up with booleanValue_YES and booleanValue_NO below.
     */
    public static final String[] booleanValues = {"", "Yes", "No"};

    /**
     * These are indexes into booleanValues, compared against inactive.getSelectedIndex() rather
     * than against the displayed text.
     */
    public static final int booleanValue_YES = 1;
    public static final int booleanValue_NO = 2;

    public static final String booleanValue_YES_VAL = "Yes";
    public static final String booleanValue_NO_VAL = "No";

    /**
     * The text of each matching mode sits at the index given by the matchingValue_ constant of the
     * same meaning, for example "Contains" at index 1.
     */
    public static final String[] matchingValues = {"Starts with", "Contains", "Ends with"};
    public static final int matchingValue_STARTS_WITH = 0;
    public static final int matchingValue_CONTAINS = 1;
    public static final int matchingValue_ENDS_WITH = 2;

    private Object parent;
    /**
     * Owner window for the error dialogs shown when a database load fails.
     */
    private JFrame parentFrame;

    /**
     * Starts with an empty list. getSuppliers fills it, putting a blank entry at index 0.
     */
    private AutoCompleteComboBox supplierName = new AutoCompleteComboBox(new Vector());
    /**
     * Items come from Supplier.supplierTypes. The selected index itself, not the text, is written
     * into the where clause as the SupplierType value.
     */
    private JComboBox supplierType = new JComboBox(Supplier.supplierTypes);
    private JComboBox inactive = new JComboBox(booleanValues);
    private TextField supplierNameContains = new TextField(40);
    private TextField supplierAddress = new TextField(20);
    private TextField supplierPostcode = new TextField(8);
    private TextField supplierPhoneNumber = new TextField(14);
    private TextField supplierFaxNumber = new TextField(14);
    private TextField supplierEmailAddress = new TextField(20);
    private TextField accountNo = new TextField(10);

    private TextField productCode = new TextField(6);
    private AutoCompleteComboBox productName = new AutoCompleteComboBox(new Vector());
    private AutoCompleteComboBox brand = new AutoCompleteComboBox(new Vector());
    private AutoCompleteComboBox productCategory = new AutoCompleteComboBox(new Vector());
    private AutoCompleteComboBox dutyType = new AutoCompleteComboBox(new Vector());
    private TextField commodityCode = new TextField(15);
    private TextField bottleBarcode = new TextField(15);
    private TextField caseBarcode = new TextField(15);

    /**
     * supplierIDs and supplierNames are parallel: the ID at index i belongs to the name at index
     * i, and index 0 always holds ID 0 with an empty name once a load has run. The same holds for
     * the product, brand and category pairs below.
     */
    private Vector<Integer> supplierIDs = new Vector();
    private Vector<String> supplierNames = new Vector();

    private Vector<Integer> productIDs = new Vector();
    private Vector<String> productNames = new Vector();

    private Vector<Integer> brandIDs = new Vector();
    private Vector<String> brandNames = new Vector();

    private Vector<Integer> productCategoryIDs = new Vector();
    private Vector<String> productCategoryNames = new Vector();

    /**
     * Index of the brand for which categories were last loaded. It starts at 0, the blank brand,
     * and is compared in both brand listeners so that a selection already handled does not reload
     * the categories again.
     */
    private int currentBrandIndex = 0;

    /**
     * Only builds the components. No database access happens until init or loadDropdowns is
     * called, so the dropdowns stay empty until then.
     */
    SupplierSearch(Object parent, JFrame parentFrame) {
        super();
        this.parent = parent;
        this.parentFrame = parentFrame;
        setupPanel();
    }

    /**
     * Lays out the header fields (name, type, inactive, name contains, account number) above a
     * tabbed pane, and wires the Inactive dropdown so that changing it refreshes the supplier name
     * list.
     */
    private void setupPanel() {
        supplierName.setEditable(true);
        supplierName.setBackground(Color.white);
        supplierName.setStrict(true);
        
        supplierType.setEditable(false);
        supplierType.setBackground(Color.white);
        supplierType.setPreferredSize(new Dimension(150,20));

        // Reloads the supplier names filtered by the new Inactive choice, so the name dropdown
        // only offers suppliers in that state. A load failure is shown in an error dialog instead
        // of being thrown out of the event handler.
        inactive.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try {
                    getSuppliers();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        inactive.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                // Only the SELECTED event is acted on, because a change of choice also fires a
                // DESELECTED event for the old item.
                if (ie.getStateChange() == ItemEvent.SELECTED) {
                    try {
                        getSuppliers();
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });

        JPanel row0Panel = new JPanel();
        row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // The labels row uses labels filled with spaces as spacers so that "Type:" and "Inactive:"
        // sit over their dropdowns in row1Panel. The Mac look and feel gets narrower spacers and a
        // leading space, because its fonts and padding differ.
        if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
            row0Panel.add(new JLabel(" Name:"));
            row0Panel.add(new JLabel("                                                                                                                     "));
            row0Panel.add(new JLabel("Type:"));
            row0Panel.add(new JLabel("                               "));
            row0Panel.add(new JLabel("Inactive: "));
        }
        else {
            row0Panel.add(new JLabel("Name:"));
            row0Panel.add(new JLabel("                                                                                                                                                            "));
            row0Panel.add(new JLabel("Type:"));
            row0Panel.add(new JLabel("                                          "));
            row0Panel.add(new JLabel("Inactive: "));
        }
        row0Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

        JPanel row1Panel = new JPanel();
        row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row1Panel.add(supplierName);
        row1Panel.add(supplierType);
        row1Panel.add(inactive);

        JPanel row2Panel = new JPanel();
        row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
            row2Panel.add(new JLabel(" Name contains:"));
        else
            row2Panel.add(new JLabel("Name contains:"));
        row2Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

        JPanel row3Panel = new JPanel();
        row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row3Panel.add(supplierNameContains);

        JPanel row4Panel = new JPanel();
        row4Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
            row4Panel.add(new JLabel(" Account no.:"));
        else
            row4Panel.add(new JLabel("Account no.:"));

        row4Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

        JPanel row5Panel = new JPanel();
        row5Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row5Panel.add(accountNo);

        // Stacks each label row directly above its field row, with 2-pixel struts inside a pair
        // and 5-pixel struts between pairs.
        Box titleBox1 = Box.createVerticalBox();
        titleBox1.add(row0Panel);
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row1Panel);
        titleBox1.add(Box.createVerticalStrut(5));
        titleBox1.add(row2Panel);
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row3Panel);
        titleBox1.add(Box.createVerticalStrut(5));
        titleBox1.add(row4Panel);
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row5Panel);

        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        titlePanel.add(titleBox1);

        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new BorderLayout());
        detailsPanel.add(titlePanel, BorderLayout.NORTH);

        JTabbedPane supplierPane = new JTabbedPane();
        // Here detailsPanel() calls the method of that name, which builds the address and contact
        // tab. It is not the local detailsPanel variable above.
        supplierPane.add("Address & Contacts", detailsPanel());
        supplierPane.add("Product(s)", productsPanel());

        // The header sits at its natural height in NORTH, and the tabs take the remaining space,
        // 10 pixels below it.
        setLayout(new BorderLayout(0, 10));
        add(detailsPanel, BorderLayout.NORTH);
        add(supplierPane, BorderLayout.CENTER);

        setBorder(new EmptyBorder(5, 5, 5, 5));
    }

    /**
     * Builds the Address & Contacts tab: two titled groups, Address and Contact, each made of a
     * labels grid next to a fields grid with the same number of rows, so row i of the labels lines
     * up with row i of the fields.
     */
    private JPanel detailsPanel() {
        JPanel supplierAddressPanel = new JPanel();
        supplierAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // Each field is wrapped in its own left-aligned FlowLayout panel so the GridLayout cell
        // does not stretch the field to the cell's full width.
        supplierAddressPanel.add(supplierAddress);

        JPanel supplierPostcodePanel = new JPanel();
        supplierPostcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        supplierPostcodePanel.add(supplierPostcode);

        JPanel supplierPhoneNumberPanel = new JPanel();
        supplierPhoneNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        supplierPhoneNumberPanel.add(supplierPhoneNumber);

        JPanel supplierFaxNumberPanel = new JPanel();
        supplierFaxNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        supplierFaxNumberPanel.add(supplierFaxNumber);

        JPanel supplierEmailAddressPanel = new JPanel();
        supplierEmailAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        supplierEmailAddressPanel.add(supplierEmailAddress);

        JPanel supplierAddressLabelsPanel = new JPanel();
        // The labels grid uses a larger vertical gap than the fields grid (10 against 0 on Mac, 7
        // against 3 otherwise) so that the shorter label rows keep pace with the taller field
        // rows.
        if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
            supplierAddressLabelsPanel.setLayout(new GridLayout(2, 0, 0, 10));
        else
            supplierAddressLabelsPanel.setLayout(new GridLayout(2, 0, 0, 7));
        supplierAddressLabelsPanel.add(new JLabel("Address: "));
        supplierAddressLabelsPanel.add(new JLabel("Postcode: "));

        JPanel supplierAddressFieldsPanel = new JPanel();
        if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
            supplierAddressFieldsPanel.setLayout(new GridLayout(2, 0, 0, 0));
        else
            supplierAddressFieldsPanel.setLayout(new GridLayout(2, 0, 0, 3));
        supplierAddressFieldsPanel.add(supplierAddressPanel);
        supplierAddressFieldsPanel.add(supplierPostcodePanel);

        JPanel supplierAddressDetailsPanel = new JPanel();
        supplierAddressDetailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        supplierAddressDetailsPanel.add(supplierAddressLabelsPanel);
        supplierAddressDetailsPanel.add(supplierAddressFieldsPanel);

        TitledBorder addTitleBorder = new TitledBorder(" Address ");
        addTitleBorder.setTitleColor(Params.titleColour);
        addTitleBorder.setTitleFont(Params.titleFont);
        supplierAddressDetailsPanel.setBorder(new CompoundBorder(addTitleBorder, new EmptyBorder(5, 5, 5, 5)));

        JPanel supplierLabelsPanel = new JPanel();
        if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
            supplierLabelsPanel.setLayout(new GridLayout(3, 0, 0, 10));
        else
            supplierLabelsPanel.setLayout(new GridLayout(3, 0, 0, 7));
        supplierLabelsPanel.add(new JLabel("Telephone:     "));
        supplierLabelsPanel.add(new JLabel("Fax: "));
        supplierLabelsPanel.add(new JLabel("Email: "));

        JPanel supplierFieldsPanel = new JPanel();
        if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
            supplierFieldsPanel.setLayout(new GridLayout(3, 0, 0, 0));
        else
            supplierFieldsPanel.setLayout(new GridLayout(3, 0, 0, 3));
        supplierFieldsPanel.add(supplierPhoneNumberPanel);
        supplierFieldsPanel.add(supplierFaxNumberPanel);
        supplierFieldsPanel.add(supplierEmailAddressPanel);

        JPanel supplierPanel = new JPanel();
        supplierPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        supplierPanel.add(supplierLabelsPanel);
        supplierPanel.add(supplierFieldsPanel);

        TitledBorder supplierTitleBorder = new TitledBorder(" Contact ");
        supplierTitleBorder.setTitleColor(Params.titleColour);
        supplierTitleBorder.setTitleFont(Params.titleFont);
        supplierPanel.setBorder(new CompoundBorder(supplierTitleBorder, new EmptyBorder(5, 5, 5, 5)));

        // Puts the Address group above the Contact group with a 10-pixel gap.
        Box supplierAddressBox = Box.createVerticalBox();
        supplierAddressBox.add(supplierAddressDetailsPanel);
        supplierAddressBox.add(Box.createVerticalStrut(10));
        supplierAddressBox.add(supplierPanel);

        // Placing the box in NORTH of a panel that is itself in WEST keeps both groups at their
        // preferred size in the top-left corner instead of letting them stretch.
        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BorderLayout(0, 0));
        leftPanel.add(supplierAddressBox, BorderLayout.NORTH);
        leftPanel.setBorder(new EmptyBorder(0, 0, 0, 5));

        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new BorderLayout(0, 0));
        detailsPanel.add(leftPanel, BorderLayout.WEST);
        detailsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return detailsPanel;
    }

    /**
     * Builds the Product(s) tab: a code field and a product name dropdown on top, and below them
     * an inner tabbed pane holding the product details panel.
     */
    private JPanel productsPanel() {
        productName.setEditable(true);
        productName.setBackground(Color.white);
        productName.setStrict(true);

        // The same spacer-label technique as the supplier header aligns "Name:" over the product
        // name dropdown. The spacer width differs on the Mac look and feel.
        JPanel row0Panel = new JPanel();
        row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
            row0Panel.add(new JLabel(" Code:"));
            row0Panel.add(new JLabel("            "));
            row0Panel.add(new JLabel("Name:"));
        }
        else {
            row0Panel.add(new JLabel("Code:"));
            row0Panel.add(new JLabel("              "));
            row0Panel.add(new JLabel("Name:"));
        }
        row0Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

        JPanel row1Panel = new JPanel();
        row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row1Panel.add(productCode);
        row1Panel.add(productName);

        Box titleBox1 = Box.createVerticalBox();
        titleBox1.add(row0Panel);
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row1Panel);

        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        titlePanel.add(titleBox1);

        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new BorderLayout());
        detailsPanel.add(titlePanel, BorderLayout.NORTH);

        // This inner pane holds a single Details tab, built by setupProductDetailsPanel.
        JTabbedPane productPane = new JTabbedPane();
        productPane.add("Details", setupProductDetailsPanel());

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        topPanel.add(detailsPanel, BorderLayout.NORTH);

        JPanel productsPanel = new JPanel();
        productsPanel.setLayout(new BorderLayout(0, 10));
        productsPanel.add(topPanel, BorderLayout.NORTH);
        productsPanel.add(productPane, BorderLayout.CENTER);

        productsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return productsPanel;
    }

    /**
     * Builds the product detail fields in two side-by-side columns, and wires the brand dropdown
     * so that choosing a brand reloads the category list with only categories that have products
     * of that brand.
     */
    private JPanel setupProductDetailsPanel() {
        brand.setEditable(true);
        brand.setBackground(Color.white);
        brand.setFont(brand.getFont().deriveFont(Font.PLAIN));
        brand.setStrict(true);
        brand.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Both this action listener and the item listener below can fire for one change of
                // brand. Comparing against currentBrandIndex, and updating it before the reload,
                // lets only the first of them reload the categories.
                if (brand.getSelectedIndex() != currentBrandIndex) {
                    currentBrandIndex = brand.getSelectedIndex();

                    // Remembers the category text before getProductCategories replaces the list,
                    // and reselects it afterwards unless it is null or blank, so changing the
                    // brand tries to keep the user's category choice.
                    String currProductCategory = (String) productCategory.getSelectedItem();
                    try {
                        getProductCategories();
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    if (currProductCategory != null && !currProductCategory.equals(""))
                        productCategory.setSelectedItem(currProductCategory);
                }
            }
        });
        brand.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                // Acts only on SELECTED, and only when the brand index differs from the one last
                // handled, for the same reasons as the action listener above.
                if (ie.getStateChange() == ItemEvent.SELECTED && brand.getSelectedIndex() != currentBrandIndex) {
                    currentBrandIndex = brand.getSelectedIndex();

                    String currProductCategory = (String) productCategory.getSelectedItem();
                    try {
                        getProductCategories();
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    if (currProductCategory != null && !currProductCategory.equals(""))
                        productCategory.setSelectedItem(currProductCategory);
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
        // Duty types come from the fixed Duty.dutyTypes array, not from the database.
        // getProductWhereClause writes the selected index as DutyTypeID, so the order of that
        // array decides which ID is searched for.
        dutyType.setDataList(Arrays.asList(Duty.dutyTypes));
        dutyType.setPreferredSize(new Dimension(120,20));

        JPanel brandPanel = new JPanel();
        brandPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        brandPanel.add(brand);

        JPanel productCategoryPanel = new JPanel();
        productCategoryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        productCategoryPanel.add(productCategory);

        JPanel dutyTypePanel = new JPanel();
        dutyTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        dutyTypePanel.add(dutyType);

        JPanel commodityCodePanel = new JPanel();
        commodityCodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        commodityCodePanel.add(commodityCode);

        JPanel bottleBarcodePanel = new JPanel();
        bottleBarcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        bottleBarcodePanel.add(bottleBarcode);

        JPanel caseBarcodePanel = new JPanel();
        caseBarcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        caseBarcodePanel.add(caseBarcode);

        // Two empty labels pad this column to four rows so that its grid matches the four-row grid
        // of the second column and the rows of both columns line up.
        JPanel labelsPanel1 = new JPanel();
        if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
            labelsPanel1.setLayout(new GridLayout(4, 0, 0, 10));
        else
            labelsPanel1.setLayout(new GridLayout(4, 0, 0, 7));
        labelsPanel1.add(new JLabel("Brand: "));
        labelsPanel1.add(new JLabel("Category: "));
        labelsPanel1.add(new JLabel());
        labelsPanel1.add(new JLabel());

        JPanel fieldsPanel1 = new JPanel();
        if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
            fieldsPanel1.setLayout(new GridLayout(4, 0, 0, 5));
        else
            fieldsPanel1.setLayout(new GridLayout(4, 0, 0, 3));
        fieldsPanel1.add(brandPanel);
        fieldsPanel1.add(productCategoryPanel);
        fieldsPanel1.add(new JLabel());
        fieldsPanel1.add(new JLabel());

        JPanel detailsPanel1 = new JPanel();
        detailsPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        detailsPanel1.add(labelsPanel1);
        detailsPanel1.add(fieldsPanel1);
        // A 40-pixel right border separates the brand and category column from the duty and
        // barcode column.
        detailsPanel1.setBorder(new EmptyBorder(0, 0, 0, 40));

        JPanel labelsPanel2 = new JPanel();
        if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
            labelsPanel2.setLayout(new GridLayout(4, 0, 0, 10));
        else
            labelsPanel2.setLayout(new GridLayout(4, 0, 0, 7));
        labelsPanel2.add(new JLabel("Duty type: "));
        labelsPanel2.add(new JLabel("Commodity code: "));
        labelsPanel2.add(new JLabel("Bottle barcode: "));
        labelsPanel2.add(new JLabel("Case barcode: "));

        JPanel fieldsPanel2 = new JPanel();
        if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
            fieldsPanel2.setLayout(new GridLayout(4, 0, 0, 0));
        else
            fieldsPanel2.setLayout(new GridLayout(4, 0, 0, 3));
        fieldsPanel2.add(dutyTypePanel);
        fieldsPanel2.add(commodityCodePanel);
        fieldsPanel2.add(bottleBarcodePanel);
        fieldsPanel2.add(caseBarcodePanel);

        JPanel detailsPanel2 = new JPanel();
        detailsPanel2.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        detailsPanel2.add(labelsPanel2);
        detailsPanel2.add(fieldsPanel2);

        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        detailsPanel.add(detailsPanel1);
        detailsPanel.add(detailsPanel2);
        detailsPanel.setBorder(new EmptyBorder(10,10,10,10));

        return detailsPanel;
    }

    /**
     * Looks up the name stored at the same index as the ID. It returns null when the ID is not in
     * the loaded list.
     */
    private String getSupplierName(int supplierID) {
        String supplierName = null;
        int i = supplierIDs.indexOf(new Integer(supplierID));
        if (i >= 0)
            supplierName = supplierNames.elementAt(i);
        return supplierName;
    }

    /**
     * Reverse lookup from name to ID. It returns 0, the ID of the blank entry, when the name is
     * not in the list, and indexOf returns the first match, so if two suppliers share a name the
     * first one's ID is used.
     */
    private int getSupplierID(String supplierName) {
        Integer supplierID = new Integer(0);
        int i = supplierNames.indexOf(supplierName);
        if (i >= 0)
            supplierID = supplierIDs.elementAt(i);
        return supplierID.intValue();
    }

    /**
     * Rebuilds the supplier ID and name vectors from tblSupplier, sorted by name, and hands the
     * names to the supplier dropdown. The Inactive dropdown narrows the query: index 1 adds
     * Inactive = 'T', index 2 adds Inactive = 'F', and index 0 adds no condition.
     */
    private void getSuppliers() throws Exception {
        // Both vectors are cleared together and the blank pair is re-added first, which keeps
        // index 0 as the blank entry and keeps the two vectors the same length.
        supplierIDs.removeAllElements();
        supplierNames.removeAllElements();

        supplierIDs.addElement(new Integer(0));
        supplierNames.addElement("");

        String query =  " select ID," +
                        "\t Name " +
                        "from" +
                        "\t tblSupplier";
        // For example, with "No" selected (index 2) the query reads " select ID,\t Name from\t
        // tblSupplier where Inactive = 'F' order by Name".
        if (inactive.getSelectedIndex() > 0) {
            if (inactive.getSelectedIndex() == booleanValue_YES)
                query += " where     Inactive = 'T'";
            else if (inactive.getSelectedIndex() == booleanValue_NO)
                query += " where     Inactive = 'F'";
        }
        query += " order by Name";
        try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {
                int supplierID = resultSet.getInt(1);
                String supplierName = resultSet.getString(2);
                // Names are trimmed before they are stored, so the lookups in getSupplierID match
                // the trimmed text the dropdown shows. A null name is stored as null.
                if (supplierName != null)
                    supplierName = supplierName.trim();
                supplierIDs.addElement(new Integer(supplierID));
                supplierNames.addElement(supplierName);
            }
            resultSet.close();
        } catch(SQLException ex) {
            // The SQLException is rewrapped as a plain Exception whose message carries the SQL
            // state and vendor error code, and callers show that message in a dialog.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // Reads the current selection before the list is replaced, then tries to select the same
        // name again so that reloading does not silently clear the user's choice.
        String currValue = (String) supplierName.getSelectedItem();
        supplierName.setDataList(supplierNames);
        if (currValue != null)
            supplierName.setSelectedItem(currValue);

        supplierName.setPreferredSize(new Dimension(500,20));
    }

    /**
     * Same lookup scheme as getSupplierName, over the product vectors.
     */
    private String getProductName(int productID) {
        String productName = null;
        int i = productIDs.indexOf(new Integer(productID));
        if (i >= 0)
            productName = productNames.elementAt(i);
        return productName;
    }

    /**
     * Returns 0 when the product name is not found, and the first matching ID when names repeat.
     */
    private int getProductID(String productName) {
        Integer productID = new Integer(0);
        int i = productNames.indexOf(productName);
        if (i >= 0)
            productID = productIDs.elementAt(i);
        return productID.intValue();
    }

    /**
     * Loads every product from tblProduct, sorted by product name, into the product vectors behind
     * a blank first entry, and refreshes the product name dropdown while keeping its current
     * selection.
     */
    private void getProducts() throws Exception {
        productIDs.removeAllElements();
        productNames.removeAllElements();

        productIDs.addElement(new Integer(0));
        productNames.addElement("");

        String query =  " select ID," +
                        "\t ProductName " +
                        "from" +
                        "\t tblProduct " +
                        "order by ProductName";
        try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {
                int productID = resultSet.getInt(1);
                String productName = resultSet.getString(2);
                if (productName != null)
                    productName = productName.trim();
                productIDs.addElement(new Integer(productID));
                productNames.addElement(productName);
            }
            resultSet.close();
        } catch(SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        String currValue = (String) productName.getSelectedItem();
        productName.setDataList(productNames);
        if (currValue != null)
            productName.setSelectedItem(currValue);

        productName.setPreferredSize(new Dimension(700,20));
    }

    /**
     * Same lookup scheme as getSupplierName, over the brand vectors.
     */
    private String getBrandName(int brandID) {
        String brandName = null;
        int i = brandIDs.indexOf(new Integer(brandID));
        if (i >= 0)
            brandName = brandNames.elementAt(i);
        return brandName;
    }

    /**
     * Returns 0 when the brand name is not found. getProductCategories and getProductWhereClause
     * use this to turn the selected brand text into its ID.
     */
    private int getBrandID(String brandName) {
        Integer brandID = new Integer(0);
        int i = brandNames.indexOf(brandName);
        if (i >= 0)
            brandID = brandIDs.elementAt(i);
        return brandID.intValue();
    }

    /**
     * Loads all brands from tblBrand, sorted by name, behind a blank first entry, then refreshes
     * the brand dropdown and tries to keep its current selection.
     */
    private void getBrands() throws Exception {
        brandIDs.removeAllElements();
        brandNames.removeAllElements();

        brandIDs.addElement(new Integer(0));
        brandNames.addElement("");

        String query =  " select ID," +
                        "\t Name " +
                        "from" +
                        "\t tblBrand " +
                        "order by Name";
        try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {
                int brandID = resultSet.getInt(1);
                String brandName = resultSet.getString(2);
                if (brandName != null)
                    brandName = brandName.trim();
                brandIDs.addElement(new Integer(brandID));
                brandNames.addElement(brandName);
            }
            resultSet.close();
        } catch(SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        String currValue = (String) brand.getSelectedItem();
        brand.setDataList(brandNames);
        if (currValue != null)
            brand.setSelectedItem(currValue);

        brand.setPreferredSize(new Dimension(250,20));
    }

    /**
     * Same lookup scheme as getSupplierName, over the category vectors.
     */
    private String getProductCategoryName(int productCategoryID) {
        String productCategoryName = null;
        int i = productCategoryIDs.indexOf(new Integer(productCategoryID));
        if (i >= 0)
            productCategoryName = productCategoryNames.elementAt(i);
        return productCategoryName;
    }

    /**
     * Returns 0 when the category name is not found.
     */
    private int getProductCategoryID(String productCategoryName) {
        Integer productCategoryID = new Integer(0);
        int i = productCategoryNames.indexOf(productCategoryName);
        if (i >= 0)
            productCategoryID = productCategoryIDs.elementAt(i);
        return productCategoryID.intValue();
    }

    /**
     * Rebuilds the category list. When a real brand is selected (index above 0), only categories
     * used by at least one product of that brand are loaded. Otherwise every category is loaded.
     * Because it reads the brand's ID, the brand list must already be loaded.
     */
    private void getProductCategories() throws Exception {
        productCategoryIDs.removeAllElements();
        productCategoryNames.removeAllElements();

        productCategoryIDs.addElement(new Integer(0));
        productCategoryNames.addElement("");

        String query =  " select ID," +
                        "\t Name " +
                        "from" +
                        "\t tblProductCategory";
        // For example, if the selected brand maps to ID 7, the added text is " where  ID in
        // (select DISTINCT ProductCategoryID from tblProduct where BrandID = 7)".
        if (brand.getSelectedIndex() > 0)
            query += " where  ID in (select DISTINCT ProductCategoryID from tblProduct where BrandID = " + getBrandID((String) brand.getSelectedItem()) + ")";
        query += " order by Name";
        try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {
                int productCategoryID = resultSet.getInt(1);
                String productCategoryName = resultSet.getString(2);
                if (productCategoryName != null)
                    productCategoryName = productCategoryName.trim();
                productCategoryIDs.addElement(new Integer(productCategoryID));
                productCategoryNames.addElement(productCategoryName);
            }
            resultSet.close();
        } catch(SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        String currValue = (String) productCategory.getSelectedItem();
        productCategory.setDataList(productCategoryNames);
        if (currValue != null)
            productCategory.setSelectedItem(currValue);

        productCategory.setPreferredSize(new Dimension(200,20));
    }

    /**
     * Loads the four dropdown lists in this order. Categories come last because their query
     * depends on the brand selection. The first failure skips the remaining loads and is reported
     * in one error dialog.
     */
    public void loadDropdowns() {
        try {
            getSuppliers();
            getProducts();
            getBrands();
            getProductCategories();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * loadDropdowns must run before clear, because clear selects index 0 in the dropdowns, and
     * that is the blank entry the loads put there.
     */
    public void init() {
        // Get the dropdown data from the database
        loadDropdowns();

        // Clear all fields
        clear();

        // Set the focus to the supplier field
        supplierName.requestFocus();
    }

    /**
     * Resets every field. Each loaded dropdown goes back to its blank entry at index 0, and
     * Inactive is set to "No", so a fresh search covers active suppliers only.
     */
    public void clear() {
        supplierName.setSelectedIndex(0);
        supplierType.setSelectedIndex(0);
        // Selecting "No" here fires the Inactive listeners, which reload the supplier list limited
        // to suppliers with Inactive = 'F'.
        inactive.setSelectedIndex(booleanValue_NO);
        supplierNameContains.setText("");
        accountNo.setText("");
        supplierAddress.setText("");
        supplierPostcode.setText("");
        supplierPhoneNumber.setText("");
        supplierFaxNumber.setText("");
        supplierEmailAddress.setText("");
        productCode.setText("");
        productName.setSelectedIndex(0);
        // Selecting the blank brand fires the brand listeners, which reload the full category list
        // if a different brand had been handled before.
        brand.setSelectedIndex(0);
        productCategory.setSelectedIndex(0);
        dutyType.setSelectedIndex(0);
        commodityCode.setText("");
        bottleBarcode.setText("");
        caseBarcode.setText("");

        supplierName.requestFocus();
    }

    /**
     * Attaches the listener to every input field instead of the panel itself, since key events go
     * to the focused field. This lets a caller react to keys typed in any field of the form.
     */
    public void addKeyListener(KeyListener l) {
        supplierName.addKeyListener(l);
        supplierType.addKeyListener(l);
        inactive.addKeyListener(l);
        supplierNameContains.addKeyListener(l);
        accountNo.addKeyListener(l);
        supplierAddress.addKeyListener(l);
        supplierPostcode.addKeyListener(l);

        supplierPhoneNumber.addKeyListener(l);
        supplierFaxNumber.addKeyListener(l);
        supplierEmailAddress.addKeyListener(l);

        productCode.addKeyListener(l);
        productName.addKeyListener(l);
        brand.addKeyListener(l);
        productCategory.addKeyListener(l);
        dutyType.addKeyListener(l);

        commodityCode.addKeyListener(l);
        bottleBarcode.addKeyListener(l);
        caseBarcode.addKeyListener(l);
    }

    /**
     * Focus goes to the supplier name dropdown rather than to the panel.
     */
    public void requestFocus() {
        supplierName.requestFocus();
    }

    /**
     * Builds a WHERE clause over tblSupplier from every filled field. It returns null when nothing
     * is set, so callers can tell "no filter" apart from an empty string. The first condition
     * starts with " where" and each later one with " and". For example, supplier type index 2 plus
     * "ab" in Name contains gives " where tblSupplier.SupplierType = 2 and tblSupplier.Name like
     * '%…%'", with the formatted text between the % signs.
     */
    public String getWhereClause() throws Exception {
        String whereClause = null;

        // A non-blank name is turned back into its ID through the loaded vectors, so the condition
        // is on tblSupplier.ID rather than on the name text.
        if (supplierName.getSelectedIndex() != 0) {
            if (whereClause == null)
                whereClause = " where tblSupplier.ID = " + getSupplierID((String) supplierName.getSelectedItem());
            else
                whereClause += " and tblSupplier.ID = " + getSupplierID((String) supplierName.getSelectedItem());
        }
        if (supplierType.getSelectedIndex() != 0) {
            if (whereClause == null)
                whereClause = " where tblSupplier.SupplierType = " + supplierType.getSelectedIndex();
            else
                whereClause += " and tblSupplier.SupplierType = " + supplierType.getSelectedIndex();
        }
        // The same index test as in getSuppliers: index 0 adds nothing, 1 requires 'T' and 2
        // requires 'F'.
        if (inactive.getSelectedIndex() > 0) {
            if (inactive.getSelectedIndex() == booleanValue_YES) {
                if (whereClause == null)
                    whereClause = " where tblSupplier.Inactive = 'T'";
                else
                    whereClause += " and tblSupplier.Inactive = 'T'";
            }
            else if (inactive.getSelectedIndex() == booleanValue_NO) {
                if (whereClause == null)
                    whereClause = " where tblSupplier.Inactive = 'F'";
                else
                    whereClause += " and tblSupplier.Inactive = 'F'";
            }
        }
        // Free-text fields become contains matches: the text is passed through
        // StringManager.SQLStringFormat and wrapped in % wildcards inside quotes.
        if (!supplierNameContains.getText().equals("")) {
            if (whereClause == null)
                whereClause = " where tblSupplier.Name like '%" + StringManager.SQLStringFormat(supplierNameContains.getText()) + "%'";
            else
                whereClause += " and tblSupplier.Name like '%" + StringManager.SQLStringFormat(supplierNameContains.getText()) + "%'";
        }
        if (!accountNo.getText().equals("")) {
            if (whereClause == null)
                whereClause = " where tblSupplier.AccountNo like '%" + StringManager.SQLStringFormat(accountNo.getText()) + "%'";
            else
                whereClause += " and tblSupplier.AccountNo like '%" + StringManager.SQLStringFormat(accountNo.getText()) + "%'";
        }

        // The address text matches if it appears in any one of Line1, Line2, Line3, Town, County
        // or Country of the supplier's address row.
        if (!supplierAddress.getText().equals("")) {
            if (whereClause == null)
                whereClause = " where tblSupplier.AddressID in (select ID from tblAddress where Line1 like '%" + StringManager.SQLStringFormat(supplierAddress.getText()) + "%' or Line2 like '%" + StringManager.SQLStringFormat(supplierAddress.getText()) + "%' or Line3 like '%" + StringManager.SQLStringFormat(supplierAddress.getText()) + "%' or Town like '%" + StringManager.SQLStringFormat(supplierAddress.getText()) + "%' or County like '%" + StringManager.SQLStringFormat(supplierAddress.getText()) + "%' or Country like '%" + StringManager.SQLStringFormat(supplierAddress.getText()) + "%')";
            else
                whereClause += " and tblSupplier.AddressID in (select ID from tblAddress where Line1 like '%" + StringManager.SQLStringFormat(supplierAddress.getText()) + "%' or Line2 like '%" + StringManager.SQLStringFormat(supplierAddress.getText()) + "%' or Line3 like '%" + StringManager.SQLStringFormat(supplierAddress.getText()) + "%' or Town like '%" + StringManager.SQLStringFormat(supplierAddress.getText()) + "%' or County like '%" + StringManager.SQLStringFormat(supplierAddress.getText()) + "%' or Country like '%" + StringManager.SQLStringFormat(supplierAddress.getText()) + "%')";
        }
        // This postcode condition is ANDed with the address one, and both test the same AddressID,
        // so when both are filled a single address row must satisfy both.
        if (!supplierPostcode.getText().equals("")) {
            if (whereClause == null)
                whereClause = " where tblSupplier.AddressID in (select ID from tblAddress where Postcode like '%" + StringManager.SQLStringFormat(supplierPostcode.getText()) + "%')";
            else
                whereClause += " and tblSupplier.AddressID in (select ID from tblAddress where Postcode like '%" + StringManager.SQLStringFormat(supplierPostcode.getText()) + "%')";
        }

        // The phone text matches either the supplier's own Telephone or the Telephone of any
        // contact linked to the supplier through tblSupplierContact. The fax and email blocks
        // below follow the same pattern.
        if (!supplierPhoneNumber.getText().equals("")) {
            if (whereClause == null)
                whereClause = " where (tblSupplier.Telephone like '%" + StringManager.SQLStringFormat(supplierPhoneNumber.getText()) + "%' or tblSupplier.ID in (select tblSupplierContact.SupplierID from tblSupplierContact, tblContact where tblContact.ID = tblSupplierContact.ContactID and tblContact.Telephone like '%" + StringManager.SQLStringFormat(supplierPhoneNumber.getText()) + "%'))";
            else
                whereClause += " and (tblSupplier.Telephone like '%" + StringManager.SQLStringFormat(supplierPhoneNumber.getText()) + "%' or tblSupplier.ID in (select tblSupplierContact.SupplierID from tblSupplierContact, tblContact where tblContact.ID = tblSupplierContact.ContactID and tblContact.Telephone like '%" + StringManager.SQLStringFormat(supplierPhoneNumber.getText()) + "%'))";
        }
        if (!supplierFaxNumber.getText().equals("")) {
            if (whereClause == null)
                whereClause = " where (tblSupplier.Fax like '%" + StringManager.SQLStringFormat(supplierFaxNumber.getText()) + "%' or tblSupplier.ID in (select tblSupplierContact.SupplierID from tblSupplierContact, tblContact where tblContact.ID = tblSupplierContact.ContactID and tblContact.Fax like '%" + StringManager.SQLStringFormat(supplierFaxNumber.getText()) + "%'))";
            else
                whereClause += " and (tblSupplier.Fax like '%" + StringManager.SQLStringFormat(supplierFaxNumber.getText()) + "%' or tblSupplier.ID in (select tblSupplierContact.SupplierID from tblSupplierContact, tblContact where tblContact.ID = tblSupplierContact.ContactID and tblContact.Fax like '%" + StringManager.SQLStringFormat(supplierFaxNumber.getText()) + "%'))";
        }
        if (!supplierEmailAddress.getText().equals("")) {
            if (whereClause == null)
                whereClause = " where (tblSupplier.EmailAddress like '%" + StringManager.SQLStringFormat(supplierEmailAddress.getText()) + "%' or tblSupplier.ID in (select tblSupplierContact.SupplierID from tblSupplierContact, tblContact where tblContact.ID = tblSupplierContact.ContactID and tblContact.EmailAddress like '%" + StringManager.SQLStringFormat(supplierEmailAddress.getText()) + "%'))";
            else
                whereClause += " and (tblSupplier.EmailAddress like '%" + StringManager.SQLStringFormat(supplierEmailAddress.getText()) + "%' or tblSupplier.ID in (select tblSupplierContact.SupplierID from tblSupplierContact, tblContact where tblContact.ID = tblSupplierContact.ContactID and tblContact.EmailAddress like '%" + StringManager.SQLStringFormat(supplierEmailAddress.getText()) + "%'))";
        }

        // When any product field is set, a supplier is kept only if it appears as SupplierID on at
        // least one tblProduct row that matches all the product conditions together.
        String productWhereClause = getProductWhereClause();
        if (productWhereClause != null) {
            if (whereClause == null)
                whereClause = " where tblSupplier.ID in (select SupplierID from tblProduct  " + productWhereClause + ")";
            else
                whereClause += " and tblSupplier.ID in (select SupplierID from tblProduct  " + productWhereClause + ")";
        }

        return whereClause;
    }

    /**
     * Builds a WHERE clause over tblProduct from the product fields, using the same null, " where"
     * and " and" scheme as getWhereClause, and returns null when no product field is set.
     */
    public String getProductWhereClause() throws Exception {
        String whereClause = null;

        // The product code must equal the entered text exactly, unlike the barcode and commodity
        // code fields below, which are contains matches.
        if (!productCode.getText().equals("")) {
            if (whereClause == null)
                whereClause = " where tblProduct.ProductCode = '" + StringManager.SQLStringFormat(productCode.getText()) + "'";
            else
                whereClause += " and tblProduct.ProductCode = '" + StringManager.SQLStringFormat(productCode.getText()) + "'";
        }
        
        // Name, brand and category selections are mapped to IDs through their parallel vectors, so
        // each of these conditions compares IDs.
        if (productName.getSelectedIndex() != 0) {
            if (whereClause == null)
                whereClause = " where tblProduct.ID = " + getProductID((String) productName.getSelectedItem());
            else
                whereClause += " and tblProduct.ID = " + getProductID((String) productName.getSelectedItem());
        }
        if (brand.getSelectedIndex() != 0) {
            if (whereClause == null)
                whereClause = " where tblProduct.BrandID = " + getBrandID((String) brand.getSelectedItem());
            else
                whereClause += " and tblProduct.BrandID = " + getBrandID((String) brand.getSelectedItem());
        }
        if (productCategory.getSelectedIndex() != 0) {
            if (whereClause == null)
                whereClause = " where tblProduct.ProductCategoryID = " + getProductCategoryID((String) productCategory.getSelectedItem());
            else
                whereClause += " and tblProduct.ProductCategoryID = " + getProductCategoryID((String) productCategory.getSelectedItem());
        }
        // The duty type's selected index is used directly as the DutyTypeID value, so index 0, the
        // first entry of Duty.dutyTypes, counts as no filter.
        if (dutyType.getSelectedIndex() != 0) {
            if (whereClause == null)
                whereClause = " where tblProduct.DutyTypeID = " + dutyType.getSelectedIndex();
            else
                whereClause += " and tblProduct.DutyTypeID = " + dutyType.getSelectedIndex();
        }
        // Commodity code and both barcodes match anywhere in the stored value, because of the %
        // wildcards on both sides.
        if (!commodityCode.getText().equals("")) {
            if (whereClause == null)
                whereClause = " where tblProduct.CommodityCode like '%" + StringManager.SQLStringFormat(commodityCode.getText()) + "%'";
            else
                whereClause += " and tblProduct.CommodityCode like '%" + StringManager.SQLStringFormat(commodityCode.getText())  + "%'";
        }
        if (!bottleBarcode.getText().equals("")) {
            if (whereClause == null)
                whereClause = " where tblProduct.BottleBarcode like '%" + StringManager.SQLStringFormat(bottleBarcode.getText()) + "%'";
            else
                whereClause += " and tblProduct.BottleBarcode like '%" + StringManager.SQLStringFormat(bottleBarcode.getText())  + "%'";
        }
        if (!caseBarcode.getText().equals("")) {
            if (whereClause == null)
                whereClause = " where tblProduct.CaseBarcode like '%" + StringManager.SQLStringFormat(caseBarcode.getText()) + "%'";
            else
                whereClause += " and tblProduct.CaseBarcode like '%" + StringManager.SQLStringFormat(caseBarcode.getText())  + "%'";
        }

        return whereClause;
    }
}
