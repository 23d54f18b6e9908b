/*
 * Builds a Swing search form for transfer orders and turns what the user enters into a SQL where
 * clause over tblTransferOrder. The constructor lays out a header of number and warehouse fields
 * above two tabs, one for order dates and references and one for product attributes. Callers run
 * init(), which fills the warehouse, product, supplier, brand and category dropdowns from the
 * database through paired ID and name vectors and then clears the form. getWhereClause() later
 * reads every field, maps each chosen name back to an ID through those vectors, and nests the
 * product filters from getProductWhereClause() as a subquery on the order items. Changing the
 * brand reloads the category list so it holds only categories used by that brand.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.FormattedTextField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.TextField;
import com.welrira.utils.StringManager;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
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
 * Search panel whose whole layout is built once in the constructor; its state lives in the input
 * components and in the lookup vectors declared below, and nothing is read from the database until
 * init() or loadDropdowns() is called.
 */
class TransferOrderSearch extends JPanel {

  /**
   * Choices for the three-state Yes/No filters. Index 0 is blank and means no filter, and the two
   * index constants below are compared against getSelectedIndex() when the clause is built.
   */
  public static final String[] booleanValues = {"","Yes","No"};
  public static final int booleanValue_YES = 1;
  public static final int booleanValue_NO = 2;
  /**
   * Display strings that equal the Yes and No entries of booleanValues by value.
   */
  public static final String booleanValue_YES_VAL = "Yes";
  public static final String booleanValue_NO_VAL = "No";

  /**
   * Labels for a text-matching choice; the three index constants below name positions 0 to 2 in
   * this array.
   */
  public static final String[] matchingValues = {"Starts with","Contains","Ends with"};
  public static final int matchingValue_STARTS_WITH = 0;
  public static final int matchingValue_CONTAINS = 1;
  public static final int matchingValue_ENDS_WITH = 2;

  /**
   * Comparison operators offered for each date. The date index constants must stay in step with
   * this order, because getWhereClause() compares the selected index against them; for example,
   * index 2 produces '<='.
   */
  public static final String[] dateValues = {"=","<","<=",">",">=","between"};
  public static final int dateValue_EQUAL = 0;
  public static final int dateValue_LESS_THAN = 1;
  public static final int dateValue_LESS_THAN_OR_EQUAL = 2;
  public static final int dateValue_GREATER_THAN = 3;
  public static final int dateValue_GREATER_THAN_OR_EQUAL = 4;
  public static final int dateValue_BETWEEN = 5;

  private Object parent;
  /**
   * Owner window for every error dialog the form shows, both from the focus listeners and from
   * loading failures.
   */
  private JFrame parentFrame;

  /**
   * Order number filter, matched exactly against TransferOrderNumber when it is not empty.
   */
  private FormattedTextField transferOrderNumber = new FormattedTextField(7);

  /**
   * Source warehouse choice. Its list is warehouseNames, so index 0 is the blank entry and means
   * no filter.
   */
  private AutoCompleteComboBox oldWarehouseName = new AutoCompleteComboBox(new Vector<String>());

  /**
   * Destination warehouse choice, filled from the same warehouseNames list as the source
   * warehouse.
   */
  private AutoCompleteComboBox newWarehouseName = new AutoCompleteComboBox(new Vector<String>());

  /**
   * Warehouse reference, matched exactly when it is not empty.
   */
  private TextField warehouseReference = new TextField(10);

  /**
   * Each date filter has an operator combo, a first date, and a second date with its 'and:' label;
   * the second date and its label are shown only while the operator is 'between'.
   */
  private JComboBox orderPlacedDateValue = new JComboBox(dateValues);
  private JDateChooser orderPlacedDateFrom = new JDateChooser();
  private JLabel orderPlacedDateToLabel = new JLabel("  and: ");
  private JDateChooser orderPlacedDateTo = new JDateChooser();

  private JComboBox deliveredToWarehouseDateValue = new JComboBox(dateValues);
  private JDateChooser deliveredToWarehouseDateFrom = new JDateChooser();
  private JLabel deliveredToWarehouseDateToLabel = new JLabel("  and: ");
  private JDateChooser deliveredToWarehouseDateTo = new JDateChooser();

  private JComboBox landedAtWarehouseDateValue = new JComboBox(dateValues);
  private JDateChooser landedAtWarehouseDateFrom = new JDateChooser();
  private JLabel landedAtWarehouseDateToLabel = new JLabel("  and: ");
  private JDateChooser landedAtWarehouseDateTo = new JDateChooser();

  /**
   * Rotation numbers are searched through the order's items and stock items, not on the order row
   * itself.
   */
  private TextField oldRotation = new TextField(10);
  private TextField newRotation = new TextField(10);

  private TextField AADNumber = new TextField(10);

  private TextField invoiceNumber = new TextField(10);

  /**
   * Three-state back order filter over booleanValues: blank, Yes (stored 'T') or No (stored 'F').
   */
  private JComboBox backOrder = new JComboBox(booleanValues);

  /**
   * Fields from here to legalDueDiligence feed getProductWhereClause() and restrict orders by the
   * products on their items.
   */
  private TextField productCode = new TextField(6);

  private AutoCompleteComboBox productName = new AutoCompleteComboBox(new Vector<String>());

  private AutoCompleteComboBox supplier = new AutoCompleteComboBox(new Vector<String>());

  private JComboBox inactive = new JComboBox(booleanValues);

  private AutoCompleteComboBox brand = new AutoCompleteComboBox(new Vector<String>());

  private AutoCompleteComboBox productCategory = new AutoCompleteComboBox(new Vector<String>());

  /**
   * Filled from Duty.dutyTypes. Its selected index is written directly as DutyTypeID, so index 0
   * also means no filter.
   */
  private AutoCompleteComboBox dutyType = new AutoCompleteComboBox(new Vector<Object>());

  /**
   * The commodity code, barcode and the two bottle and case code fields below are all matched with
   * a contains test.
   */
  private TextField commodityCode = new TextField(15);

  private TextField bottleBarcode = new TextField(15);

  private TextField caseBarcode = new TextField(15);

  private TextField sageProductCodeBottle = new TextField(15);

  private TextField sageProductCodeCase = new TextField(15);

  /**
   * Three-state legal due diligence filter with the same Yes/No mapping as backOrder.
   */
  private JComboBox legalDueDiligence = new JComboBox(booleanValues);

  /**
   * Parallel lookup vectors: the ID at position i belongs to the name at position i. After a load,
   * position 0 holds ID 0 with a blank name, matching the blank first entry of the combo that
   * shows the names.
   */
  private Vector<Integer> warehouseIDs = new Vector<Integer>();
  private Vector<String> warehouseNames = new Vector<String>();

  /**
   * Product lookup pair, filled by getProducts() and read by getProductID().
   */
  private Vector<Integer> productIDs = new Vector<Integer>();
  private Vector<String> productNames = new Vector<String>();

  /**
   * Supplier lookup pair. It holds only suppliers with SupplierType = 1.
   */
  private Vector<Integer> supplierIDs = new Vector<Integer>();
  private Vector<String> supplierNames = new Vector<String>();

  /**
   * Brand lookup pair. getProductCategories() also reads it to turn the chosen brand into an ID.
   */
  private Vector<Integer> brandIDs = new Vector<Integer>();
  private Vector<String> brandNames = new Vector<String>();

  /**
   * Category lookup pair. Its contents depend on the brand selected at the last reload.
   */
  private Vector<Integer> productCategoryIDs = new Vector<Integer>();
  private Vector<String> productCategoryNames = new Vector<String>();

  /**
   * Brand index for which the category list was last loaded. It starts at 0, the blank brand, and
   * lets the two brand listeners skip a reload when the selection has not really moved.
   */
  private int currentBrandIndex = 0;


  //Constructor
  TransferOrderSearch(Object parent, JFrame parentFrame) {
    // The layout is built at once here; the dropdown lists stay empty until init() or
    // loadDropdowns() fetches them from the database.
    this.parent = parent;
    this.parentFrame = parentFrame;
    setupPanel();
  }

  /**
   * Assembles the header rows (number and old warehouse, then new warehouse and reference) in a
   * vertical box and places it above a tabbed pane. The tabs come from detailsPanel() and
   * productsPanel(), and those two calls also configure the rest of the inputs.
   */
  private void setupPanel() {
    // Warehouse combos are editable so the user can type a name for the autocomplete to match.
    oldWarehouseName.setEditable(true);
    oldWarehouseName.setBackground(java.awt.Color.white);
    oldWarehouseName.setStrict(true);

    newWarehouseName.setEditable(true);
    newWarehouseName.setBackground(java.awt.Color.white);
    newWarehouseName.setStrict(true);

    warehouseReference.setBackground(java.awt.Color.white);


    JPanel row0Panel = new JPanel();
    row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    // Label padding differs under the Mac look and feel so that each caption sits above its field
    // in the row below; the spaces only affect layout.
    if (Params.opSystem==Params.OS_MAC && Params.applicationLF==Params.MAC_LF) {
      row0Panel.add(new JLabel(" Number:"));
      row0Panel.add(new JLabel("          Old Warehouse:"));
    }
    else {
      row0Panel.add(new JLabel("Number:"));
      row0Panel.add(new JLabel("             Old Warehouse:"));
    }
    row0Panel.setBorder(new EmptyBorder(0,5,0,5));

    JPanel row1Panel = new JPanel();
    row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
    row1Panel.add(transferOrderNumber);
    row1Panel.add(oldWarehouseName);

    JPanel row2Panel = new JPanel();
    row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    if (Params.opSystem==Params.OS_MAC && Params.applicationLF==Params.MAC_LF) {
      row2Panel.add(new JLabel(" New Warehouse:"));
      // Spacer label that pushes the Reference caption over the reference field.
      row2Panel.add(new JLabel("                                                    "));
      row2Panel.add(new JLabel("Reference:"));
    }
    else {
      row2Panel.add(new JLabel("New Warehouse:"));
      row2Panel.add(new JLabel("                                                                      "));
      row2Panel.add(new JLabel("Reference:"));
    }
    row2Panel.setBorder(new EmptyBorder(0,5,0,5));

    JPanel row3Panel = new JPanel();
    row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
    row3Panel.add(newWarehouseName);
    row3Panel.add(warehouseReference);

    // Caption and field rows alternate. A 2-pixel strut separates a caption from its fields, and a
    // 5-pixel strut separates one group from the next.
    Box titleBox1 = Box.createVerticalBox();
    titleBox1.add(row0Panel);
    titleBox1.add(Box.createVerticalStrut(2));
    titleBox1.add(row1Panel);
    titleBox1.add(Box.createVerticalStrut(5));
    titleBox1.add(row2Panel);
    titleBox1.add(Box.createVerticalStrut(2));
    titleBox1.add(row3Panel);
    titleBox1.add(Box.createVerticalStrut(5));

    JPanel titlePanel = new JPanel();
    titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    titlePanel.add(titleBox1);

    // This local panel holds only the header. The detailsPanel() method called below builds the
    // first tab as a separate component despite the shared name.
    JPanel detailsPanel = new JPanel();
    detailsPanel.setLayout(new BorderLayout());
    detailsPanel.add(titlePanel, BorderLayout.NORTH);

    JTabbedPane transferOrderPane = new JTabbedPane();
    transferOrderPane.add("Details",detailsPanel());
    transferOrderPane.add("Product(s)",productsPanel());

    // The 10-pixel vertical gap separates the header from the tabs.
    this.setLayout(new BorderLayout(0,10));
    this.add(detailsPanel,BorderLayout.NORTH);
    this.add(transferOrderPane,BorderLayout.CENTER);
    this.setBorder(new EmptyBorder(5,5,5,5));
  }

  // Details panel
  private JPanel detailsPanel() {
    // Builds the Details tab as a grid of labels beside a grid of fields, covering three date
    // filters, the two rotation fields, the AAD and invoice numbers and back order. The operator
    // combo is read-only and takes the panel background so it looks like part of the label.
    orderPlacedDateValue.setEditable(false);
    orderPlacedDateValue.setBackground((new JPanel()).getBackground());
    orderPlacedDateValue.setPreferredSize(new Dimension(70,20));
    // Shows the second date and its 'and:' label only for 'between' (index 5). Any other choice
    // hides them, and getWhereClause() then ignores the second date.
    orderPlacedDateValue.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        if (orderPlacedDateValue.getSelectedIndex() == dateValue_BETWEEN) {
          orderPlacedDateToLabel.setVisible(true);
          orderPlacedDateTo.setVisible(true);
        }
        else {
          orderPlacedDateToLabel.setVisible(false);
          orderPlacedDateTo.setVisible(false);
        }
      }
    } );
    // The calendar popup gets buttons to clear the date and to pick today.
    orderPlacedDateFrom.getJCalendar().setNullDateButtonVisible(true);
    orderPlacedDateFrom.getJCalendar().setTodayButtonVisible(true);
    orderPlacedDateFrom.setPreferredSize(new Dimension(140,20));
    ((JTextFieldDateEditor)orderPlacedDateFrom.getDateEditor()).addFocusListener(new FocusAdapter() {
      // When the text editor loses focus, the typed text is parsed again through Params.getDate
      // and written back as the chooser's date. If parsing throws, the exception message is shown
      // and focus goes back to the field so the user can correct the entry.
      public void focusLost(FocusEvent evt) {
        JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
        try {
          dateField.setDate(Params.getDate((dateField.getText())));
        }
        catch (Exception ex) {
          JOptionPane.showMessageDialog(parentFrame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
          dateField.requestFocus();
        }
      }
    });
    // Same setup for the second date of the range.
    orderPlacedDateTo.getJCalendar().setNullDateButtonVisible(true);
    orderPlacedDateTo.getJCalendar().setTodayButtonVisible(true);
    orderPlacedDateTo.setPreferredSize(new Dimension(140,20));
    ((JTextFieldDateEditor)orderPlacedDateTo.getDateEditor()).addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent evt) {
        JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
        try {
          dateField.setDate(Params.getDate((dateField.getText())));
        }
        catch (Exception ex) {
          JOptionPane.showMessageDialog(parentFrame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
          dateField.requestFocus();
        }
      }
    });
    // Hidden at start because the operator combo starts on '=' (index 0).
    orderPlacedDateToLabel.setVisible(false);
    orderPlacedDateTo.setVisible(false);

    // The delivered-to-warehouse filter repeats the order-placed setup: a read-only operator
    // combo, a second date shown only for 'between', and text parsed again on focus loss.
    deliveredToWarehouseDateValue.setEditable(false);
    deliveredToWarehouseDateValue.setBackground((new JPanel()).getBackground());
    deliveredToWarehouseDateValue.setPreferredSize(new Dimension(70,20));
    deliveredToWarehouseDateValue.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        if (deliveredToWarehouseDateValue.getSelectedIndex() == dateValue_BETWEEN) {
          deliveredToWarehouseDateToLabel.setVisible(true);
          deliveredToWarehouseDateTo.setVisible(true);
        }
        else {
          deliveredToWarehouseDateToLabel.setVisible(false);
          deliveredToWarehouseDateTo.setVisible(false);
        }
      }
    } );
    deliveredToWarehouseDateFrom.getJCalendar().setNullDateButtonVisible(true);
    deliveredToWarehouseDateFrom.getJCalendar().setTodayButtonVisible(true);
    deliveredToWarehouseDateFrom.setPreferredSize(new Dimension(140,20));
    ((JTextFieldDateEditor)deliveredToWarehouseDateFrom.getDateEditor()).addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent evt) {
        JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
        try {
          dateField.setDate(Params.getDate((dateField.getText())));
        }
        catch (Exception ex) {
          JOptionPane.showMessageDialog(parentFrame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
          dateField.requestFocus();
        }
      }
    });
    deliveredToWarehouseDateTo.getJCalendar().setNullDateButtonVisible(true);
    deliveredToWarehouseDateTo.getJCalendar().setTodayButtonVisible(true);
    deliveredToWarehouseDateTo.setPreferredSize(new Dimension(140,20));
    ((JTextFieldDateEditor)deliveredToWarehouseDateTo.getDateEditor()).addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent evt) {
        JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
        try {
          dateField.setDate(Params.getDate((dateField.getText())));
        }
        catch (Exception ex) {
          JOptionPane.showMessageDialog(parentFrame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
          dateField.requestFocus();
        }
      }
    });

    // The landed-at-warehouse filter repeats the same pattern.
    landedAtWarehouseDateValue.setEditable(false);
    landedAtWarehouseDateValue.setBackground((new JPanel()).getBackground());
    landedAtWarehouseDateValue.setPreferredSize(new Dimension(70,20));
    landedAtWarehouseDateValue.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        if (landedAtWarehouseDateValue.getSelectedIndex() == dateValue_BETWEEN) {
          landedAtWarehouseDateToLabel.setVisible(true);
          landedAtWarehouseDateTo.setVisible(true);
        }
        else {
          landedAtWarehouseDateToLabel.setVisible(false);
          landedAtWarehouseDateTo.setVisible(false);
        }
      }
    } );
    landedAtWarehouseDateFrom.getJCalendar().setNullDateButtonVisible(true);
    landedAtWarehouseDateFrom.getJCalendar().setTodayButtonVisible(true);
    landedAtWarehouseDateFrom.setPreferredSize(new Dimension(140,20));
    ((JTextFieldDateEditor)landedAtWarehouseDateFrom.getDateEditor()).addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent evt) {
        JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
        try {
          dateField.setDate(Params.getDate((dateField.getText())));
        }
        catch (Exception ex) {
          JOptionPane.showMessageDialog(parentFrame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
          dateField.requestFocus();
        }
      }
    });
    landedAtWarehouseDateTo.getJCalendar().setNullDateButtonVisible(true);
    landedAtWarehouseDateTo.getJCalendar().setTodayButtonVisible(true);
    landedAtWarehouseDateTo.setPreferredSize(new Dimension(140,20));
    ((JTextFieldDateEditor)landedAtWarehouseDateTo.getDateEditor()).addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent evt) {
        JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
        try {
          dateField.setDate(Params.getDate((dateField.getText())));
        }
        catch (Exception ex) {
          JOptionPane.showMessageDialog(parentFrame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
          dateField.requestFocus();
        }
      }
    });

    // A narrow width keeps the three-state combo to the size of its Yes/No entries.
    backOrder.setPreferredSize(new Dimension(50,20));

    // Each date row is a left-aligned flow holding the operator, the first date, the 'and:' label
    // and the second date. Hiding the last two shortens the row without moving the first two.
    JPanel orderPlacedPanel = new JPanel();
    orderPlacedPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    orderPlacedPanel.add(orderPlacedDateValue);
    orderPlacedPanel.add(new JLabel("  "));
    orderPlacedPanel.add(orderPlacedDateFrom);
    orderPlacedPanel.add(orderPlacedDateToLabel);
    orderPlacedPanel.add(orderPlacedDateTo);

    JPanel deliveredToWarehouseDatePanel = new JPanel();
    deliveredToWarehouseDatePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    deliveredToWarehouseDatePanel.add(deliveredToWarehouseDateValue);
    deliveredToWarehouseDatePanel.add(new JLabel("  "));
    deliveredToWarehouseDatePanel.add(deliveredToWarehouseDateFrom);
    deliveredToWarehouseDatePanel.add(deliveredToWarehouseDateToLabel);
    deliveredToWarehouseDatePanel.add(deliveredToWarehouseDateTo);

    JPanel landedAtWarehouseDatePanel = new JPanel();
    landedAtWarehouseDatePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    landedAtWarehouseDatePanel.add(landedAtWarehouseDateValue);
    landedAtWarehouseDatePanel.add(new JLabel("  "));
    landedAtWarehouseDatePanel.add(landedAtWarehouseDateFrom);
    landedAtWarehouseDatePanel.add(landedAtWarehouseDateToLabel);
    landedAtWarehouseDatePanel.add(landedAtWarehouseDateTo);

    // Each text field is wrapped in its own flow panel so the grid cell does not stretch it to the
    // column width.
    JPanel oldRotationPanel = new JPanel();
    oldRotationPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    oldRotationPanel.add(oldRotation);

    JPanel newRotationPanel = new JPanel();
    newRotationPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    newRotationPanel.add(newRotation);

    JPanel AADNumberPanel = new JPanel();
    AADNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    AADNumberPanel.add(AADNumber);

    JPanel invoiceNumberPanel = new JPanel();
    invoiceNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    invoiceNumberPanel.add(invoiceNumber);

    JPanel backOrderPanel = new JPanel();
    backOrderPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    backOrderPanel.add(backOrder);

    // The eight label rows must line up with the eight field rows of fieldsPanel. The row gaps
    // differ between the two grids, and between look and feels, to make up for field rows being
    // taller than labels. A new filter needs both a label and a field, and both row counts raised.
    JPanel labelsPanel = new JPanel();
    if (Params.opSystem==Params.OS_MAC && Params.applicationLF==Params.MAC_LF)
      labelsPanel.setLayout(new GridLayout(8,0,0,10));
    else
      labelsPanel.setLayout(new GridLayout(8,0,0,7));
    labelsPanel.add(new JLabel("Order placed: "));
    labelsPanel.add(new JLabel("Delivered to warehouse: "));
    labelsPanel.add(new JLabel("Landed at warehouse: "));
    labelsPanel.add(new JLabel("Old rotation number: "));
    labelsPanel.add(new JLabel("New rotation number: "));
    labelsPanel.add(new JLabel("AAD number: "));
    labelsPanel.add(new JLabel("Invoice number: "));
    labelsPanel.add(new JLabel("Back order: "));

    JPanel fieldsPanel = new JPanel();
    if (Params.opSystem==Params.OS_MAC && Params.applicationLF==Params.MAC_LF)
      fieldsPanel.setLayout(new GridLayout(8,0,0,0));
    else
      fieldsPanel.setLayout(new GridLayout(8,0,0,3));
    fieldsPanel.add(orderPlacedPanel);
    fieldsPanel.add(deliveredToWarehouseDatePanel);
    fieldsPanel.add(landedAtWarehouseDatePanel);
    fieldsPanel.add(oldRotationPanel);
    fieldsPanel.add(newRotationPanel);
    fieldsPanel.add(AADNumberPanel);
    fieldsPanel.add(invoiceNumberPanel);
    fieldsPanel.add(backOrderPanel);

    // Labels and fields sit side by side in a left-aligned flow, so each label lines up with the
    // field row of the same index.
    JPanel detailsPanel = new JPanel();
    detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    detailsPanel.add(labelsPanel);
    detailsPanel.add(fieldsPanel);
    detailsPanel.setBorder(new EmptyBorder(5,5,5,0));

    return detailsPanel;
  }

  // Products panel
  private JPanel productsPanel() {
    // Builds the Product(s) tab: code and name, then supplier and the inactive choice, above an
    // inner tab holding the remaining attributes from setupProductDetailsPanel().
    productName.setEditable(true);
    productName.setBackground(java.awt.Color.white);
    productName.setStrict(true);

    supplier.setEditable(true);
    supplier.setBackground(java.awt.Color.white);
    supplier.setStrict(true);

    JPanel row0Panel = new JPanel();
    row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    // Padding adjusted for the Mac look and feel, as in the header.
    if (Params.opSystem==Params.OS_MAC && Params.applicationLF==Params.MAC_LF) {
      row0Panel.add(new JLabel(" Code:"));
      row0Panel.add(new JLabel("            "));
      row0Panel.add(new JLabel("Name:"));
    }
    else {
      row0Panel.add(new JLabel("Code:"));
      row0Panel.add(new JLabel("              "));
      row0Panel.add(new JLabel("Name:"));
    }
    row0Panel.setBorder(new EmptyBorder(0,5,0,5));

    JPanel row1Panel = new JPanel();
    row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
    row1Panel.add(productCode);
    row1Panel.add(productName);

    JPanel row2Panel = new JPanel();
    row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    if (Params.opSystem==Params.OS_MAC && Params.applicationLF==Params.MAC_LF)
      row2Panel.add(new JLabel(" Supplier:"));
    else
      row2Panel.add(new JLabel("Supplier:"));
    row2Panel.setBorder(new EmptyBorder(0,5,0,5));

    JPanel row3Panel = new JPanel();
    row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
    row3Panel.add(supplier);
    // The inactive filter shares the supplier row.
    row3Panel.add(new JLabel("     Inactive: "));
    row3Panel.add(inactive);

    Box titleBox1 = Box.createVerticalBox();
    titleBox1.add(row0Panel);
    titleBox1.add(Box.createVerticalStrut(2));
    titleBox1.add(row1Panel);
    titleBox1.add(Box.createVerticalStrut(2));
    titleBox1.add(row2Panel);
    titleBox1.add(Box.createVerticalStrut(2));
    titleBox1.add(row3Panel);

    JPanel titlePanel = new JPanel();
    titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    titlePanel.add(titleBox1);

    JPanel detailsPanel = new JPanel();
    detailsPanel.setLayout(new BorderLayout());
    detailsPanel.add(titlePanel, BorderLayout.NORTH);

    // A single inner tab holds the attribute grid.
    JTabbedPane productPane = new JTabbedPane();
    productPane.add("Details",setupProductDetailsPanel());

    JPanel topPanel = new JPanel();
    topPanel.setLayout(new BorderLayout());
    topPanel.add(detailsPanel,BorderLayout.NORTH);

    JPanel productsPanel = new JPanel();
    productsPanel.setLayout(new BorderLayout(0,10));
    productsPanel.add(topPanel,BorderLayout.NORTH);
    productsPanel.add(productPane,BorderLayout.CENTER);
    productsPanel.setBorder(new EmptyBorder(5,5,5,5));

    return productsPanel;
  }

  /**
   * Configures the brand, category and duty type combos and lays out nine attribute rows beside
   * their labels. The brand listeners set up here keep the category list limited to the chosen
   * brand.
   */
  private JPanel setupProductDetailsPanel() {
    brand.setEditable(true);
    brand.setBackground(java.awt.Color.white);
    brand.setFont(brand.getFont().deriveFont(java.awt.Font.PLAIN));
    brand.setStrict(true);
    // On a brand change, this reloads the categories for the new brand and then tries to reselect
    // the category the user had chosen. The check against currentBrandIndex stops a second reload
    // when this listener and the item listener below both fire for one change. For example, going
    // from index 0 to 3 sets currentBrandIndex to 3 and reloads, and the next event sees 3 == 3
    // and does nothing.
    brand.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        if (brand.getSelectedIndex() != currentBrandIndex) {
          currentBrandIndex = brand.getSelectedIndex();
          String currProductCategory = (String)productCategory.getSelectedItem();
          try {
            getProductCategories();
          }
          catch (Exception ex) {
            // A failed reload is reported, but the brand change stands and currentBrandIndex has
            // already moved.
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
          }
          // A blank or missing earlier category is not restored, so whatever the reload left
          // selected stays.
          if (currProductCategory!=null && !currProductCategory.equals(""))
            productCategory.setSelectedItem(currProductCategory);
        }
      }
    } );
    // Only the SELECTED half of an item change acts, because switching items also fires DESELECTED
    // for the old item.
    brand.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(ItemEvent ie) {
        if (ie.getStateChange()==ItemEvent.SELECTED && brand.getSelectedIndex()!=currentBrandIndex) {
          currentBrandIndex = brand.getSelectedIndex();
          String currProductCategory = (String)productCategory.getSelectedItem();
          try {
            getProductCategories();
          }
          catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
          }
          if (currProductCategory!=null && !currProductCategory.equals(""))
            productCategory.setSelectedItem(currProductCategory);
        }
      }
    } );

    productCategory.setEditable(true);
    productCategory.setBackground(java.awt.Color.white);
    productCategory.setFont(productCategory.getFont().deriveFont(java.awt.Font.PLAIN));
    productCategory.setStrict(true);

    dutyType.setEditable(true);
    dutyType.setBackground(java.awt.Color.white);
    dutyType.setFont(dutyType.getFont().deriveFont(java.awt.Font.PLAIN));
    dutyType.setStrict(true);
    // Duty type choices come from Duty.dutyTypes, and their order defines the IDs used in the
    // search.
    dutyType.setDataList(Arrays.asList(Duty.dutyTypes));
    dutyType.setPreferredSize(new Dimension(120,20));

    // Same narrow three-state width as the back order combo.
    legalDueDiligence.setPreferredSize(new Dimension(50,20));

    JPanel brandPanel = new JPanel();
    brandPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    brandPanel.add(brand);

    JPanel productCategoryPanel = new JPanel();
    productCategoryPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    productCategoryPanel.add(productCategory);

    JPanel dutyTypePanel = new JPanel();
    dutyTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    dutyTypePanel.add(dutyType);

    JPanel commodityCodePanel = new JPanel();
    commodityCodePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    commodityCodePanel.add(commodityCode);

    JPanel bottleBarcodePanel = new JPanel();
    bottleBarcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    bottleBarcodePanel.add(bottleBarcode);

    JPanel caseBarcodePanel = new JPanel();
    caseBarcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    caseBarcodePanel.add(caseBarcode);

    JPanel sageProductCodeBottlePanel = new JPanel();
    sageProductCodeBottlePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    sageProductCodeBottlePanel.add(sageProductCodeBottle);

    JPanel sageProductCodeCasePanel = new JPanel();
    sageProductCodeCasePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    sageProductCodeCasePanel.add(sageProductCodeCase);

    JPanel legalDueDiligencePanel = new JPanel();
    legalDueDiligencePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    legalDueDiligencePanel.add(legalDueDiligence);

    // Nine label rows here match the nine field rows below, under the same alignment rule as the
    // Details tab.
    JPanel labelsPanel = new JPanel();
    if (Params.opSystem==Params.OS_MAC && Params.applicationLF==Params.MAC_LF)
      labelsPanel.setLayout(new GridLayout(9,0,0,10));
    else
      labelsPanel.setLayout(new GridLayout(9,0,0,7));
    labelsPanel.add(new JLabel("Brand: "));
    labelsPanel.add(new JLabel("Category: "));
    labelsPanel.add(new JLabel("Duty type: "));
    labelsPanel.add(new JLabel("Commodity code: "));
    labelsPanel.add(new JLabel("Bottle barcode: "));
    labelsPanel.add(new JLabel("Case barcode: "));
    labelsPanel.add(new JLabel("Sage product code (bottle): "));
    labelsPanel.add(new JLabel("Sage product code (case): "));
    labelsPanel.add(new JLabel("Legal due diligence: "));

    JPanel fieldsPanel = new JPanel();
    if (Params.opSystem==Params.OS_MAC && Params.applicationLF==Params.MAC_LF)
      fieldsPanel.setLayout(new GridLayout(9,0,0,0));
    else
      fieldsPanel.setLayout(new GridLayout(9,0,0,3));
    fieldsPanel.add(brandPanel);
    fieldsPanel.add(productCategoryPanel);
    fieldsPanel.add(dutyTypePanel);
    fieldsPanel.add(commodityCodePanel);
    fieldsPanel.add(bottleBarcodePanel);
    fieldsPanel.add(caseBarcodePanel);
    fieldsPanel.add(sageProductCodeBottlePanel);
    fieldsPanel.add(sageProductCodeCasePanel);
    fieldsPanel.add(legalDueDiligencePanel);

    JPanel detailsPanel = new JPanel();
    detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    detailsPanel.add(labelsPanel);
    detailsPanel.add(fieldsPanel);
    detailsPanel.setBorder(new EmptyBorder(10,10,10,10));

    return detailsPanel;
  }

  /**
   * Finds the name stored at the same position as the given ID. Vector.indexOf compares the boxed
   * int with equals, so ID 7 finds an Integer 7. Returns null when the ID is absent, and the first
   * match when an ID repeats.
   */
  private String getWarehouseName(int warehouseID) {
    String warehouseName = null;
    int i = warehouseIDs.indexOf(warehouseID);
    if (i>=0)
      warehouseName = warehouseNames.elementAt(i);

    return warehouseName;
  }


  /**
   * Reverse lookup from a displayed name to its ID. It returns 0 when the name is not in the list
   * and the first ID when two warehouses share a name. Because 0 is also the blank entry's ID, an
   * unknown name looks the same as no choice.
   */
  private int getWarehouseID(String warehouseName) {
    Integer warehouseID = new Integer(0);
    int i = warehouseNames.indexOf(warehouseName);
    if (i>=0)
      warehouseID = warehouseIDs.elementAt(i);

    return warehouseID.intValue();
  }


  /**
   * Reloads both warehouse vectors from tblWarehouse sorted by name, after the blank ID-0 entry,
   * then hands the name list to both warehouse combos while keeping each one's current selection.
   * A SQL failure is rethrown as a plain Exception whose message carries the SQL state and the
   * vendor error code.
   */
  private void getWarehouses() throws Exception {
    // Cleared first so that a reload replaces the entries rather than appending to them.
    warehouseIDs.removeAllElements();
    warehouseNames.removeAllElements();

    // Blank entry at position 0; clear() and the index-0 checks in getWhereClause() depend on it.
    warehouseIDs.addElement(new Integer(0));
    warehouseNames.addElement("");

    String query = " select ID,\t "+
                          "Name "+
                   "from\t tblWarehouse "+
                   "order by Name";
    try {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
      while (resultSet.next()) {
        int warehouseID = resultSet.getInt(1);
        String warehouseName = resultSet.getString(2);
        // Names are trimmed so that the text the combo returns matches the stored form; a null
        // name is stored as null.
        if (warehouseName != null)
          warehouseName = warehouseName.trim();
        
        warehouseIDs.addElement(new Integer(warehouseID));
        warehouseNames.addElement(warehouseName);
      }
      resultSet.close();
    }
    catch (SQLException ex) {
      // If the query itself fails, the vectors keep only the blank entry and the combos are not
      // refreshed.
      throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
    }

    // The selected text is read before setDataList replaces the items and set again afterwards, so
    // a refresh keeps the user's choice.
    String currValue = (String)oldWarehouseName.getSelectedItem();
    oldWarehouseName.setDataList(warehouseNames);
    if (currValue!=null)
      oldWarehouseName.setSelectedItem(currValue);
    oldWarehouseName.setPreferredSize(new Dimension(300,20));

    // The new-warehouse combo receives the same warehouseNames vector as the old-warehouse combo.
    currValue = (String)newWarehouseName.getSelectedItem();
    newWarehouseName.setDataList(warehouseNames);
    if (currValue!=null)
      newWarehouseName.setSelectedItem(currValue);
    newWarehouseName.setPreferredSize(new Dimension(300,20));
  }

  /**
   * Same ID-to-name lookup as for warehouses, over the product vectors; returns null when the ID
   * is absent.
   */
  private String getProductName(int productID) {
    String productName = null;
    int i = productIDs.indexOf(productID);
    if (i>=0)
      productName = productNames.elementAt(i);

    return productName;
  }


  /**
   * Name-to-ID lookup for products; returns 0 when the name is not listed.
   */
  private int getProductID(String productName) {
    Integer productID = new Integer(0);
    int i = productNames.indexOf(productName);
    if (i>=0)
      productID = productIDs.elementAt(i);

    return productID.intValue();
  }


  /**
   * Reloads products from tblProduct ordered by ProductName, following the same steps as
   * getWarehouses().
   */
  private void getProducts() throws Exception {
    productIDs.removeAllElements();
    productNames.removeAllElements();

    productIDs.addElement(new Integer(0));
    productNames.addElement("");

    String query = " select ID,\t "+
                          "ProductName "+
                   "from\t tblProduct "+
                   "order by ProductName";
    try {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
      while (resultSet.next()) {
        int productID = resultSet.getInt(1);
        String productName = resultSet.getString(2);
        if (productName != null)
          productName = productName.trim();

        productIDs.addElement(new Integer(productID));
        productNames.addElement(productName);
      }
      resultSet.close();
    }
    catch (SQLException ex) {
      throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
    }

    // The selection is kept across the reload, as for warehouses.
    String currValue = (String)productName.getSelectedItem();
    productName.setDataList(productNames);
    if (currValue!=null)
      productName.setSelectedItem(currValue);
    productName.setPreferredSize(new Dimension(700,20));
  }


  /**
   * Supplier ID-to-name lookup; returns null when the ID is absent.
   */
  private String getSupplierName(int supplierID) {
    String supplierName = null;
    int i = supplierIDs.indexOf(supplierID);
    if (i>=0)
      supplierName = supplierNames.elementAt(i);

    return supplierName;
  }


  /**
   * Supplier name-to-ID lookup; returns 0 when the name is not listed.
   */
  private int getSupplierID(String supplierName) {
    Integer supplierID = new Integer(0);
    int i = supplierNames.indexOf(supplierName);
    if (i>=0)
      supplierID = supplierIDs.elementAt(i);

    return supplierID.intValue();
  }


  /**
   * Loads suppliers the same way, but only rows with SupplierType = 1, so the supplier filter can
   * only name suppliers of that type.
   */
  private void getSuppliers() throws Exception {
    supplierIDs.removeAllElements();
    supplierNames.removeAllElements();

    supplierIDs.addElement(new Integer(0));
    supplierNames.addElement("");

    String query = " select ID,\t "+
                          "Name "+
                   "from\t tblSupplier "+
                   "where  SupplierType = 1 order by Name";
    try {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
      while (resultSet.next()) {
        int supplierID = resultSet.getInt(1);
        String supplierName = resultSet.getString(2);
        if (supplierName != null)
          supplierName = supplierName.trim();

        supplierIDs.addElement(new Integer(supplierID));
        supplierNames.addElement(supplierName);
      }
      resultSet.close();
    }
    catch (SQLException ex) {
      throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
    }

    String currValue = (String)supplier.getSelectedItem();
    supplier.setDataList(supplierNames);
    if (currValue!=null)
      supplier.setSelectedItem(currValue);
    supplier.setPreferredSize(new Dimension(500,20));
  }


  /**
   * Brand ID-to-name lookup; returns null when the ID is absent.
   */
  private String getBrandName(int brandID) {
    String brandName = null;
    int i = brandIDs.indexOf(brandID);
    if (i>=0)
      brandName = brandNames.elementAt(i);

    return brandName;
  }


  /**
   * Brand name-to-ID lookup; returns 0 for a name that is not listed, including the blank entry.
   */
  private int getBrandID(String brandName) {
    Integer brandID = new Integer(0);
    int i = brandNames.indexOf(brandName);
    if (i>=0)
      brandID = brandIDs.elementAt(i);

    return brandID.intValue();
  }


  /**
   * Reloads brands from tblBrand by name. It runs before getProductCategories() in loadDropdowns()
   * because the category query reads the brand selection.
   */
  private void getBrands() throws Exception {
    brandIDs.removeAllElements();
    brandNames.removeAllElements();

    brandIDs.addElement(new Integer(0));
    brandNames.addElement("");

    String query = " select ID,\t "+
                          "Name "+
                   "from\t tblBrand "+
                   "order by Name";
    
    try {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
      while (resultSet.next()) {
        int brandID = resultSet.getInt(1);
        String brandName = resultSet.getString(2);
        if (brandName != null)
          brandName = brandName.trim();

        brandIDs.addElement(new Integer(brandID));
        brandNames.addElement(brandName);
      }
      resultSet.close();
    }
    catch (SQLException ex) {
      throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
    }

    // The brand selection is restored after the list swap, as in the other loaders.
    String currValue = (String)brand.getSelectedItem();
    brand.setDataList(brandNames);
    if (currValue!=null)
      brand.setSelectedItem(currValue);
    brand.setPreferredSize(new Dimension(200,20));
  }

  /**
   * Category ID-to-name lookup over whatever list the last reload produced.
   */
  private String getProductCategoryName(int productCategoryID) {
    String productCategoryName = null;
    int i = productCategoryIDs.indexOf(productCategoryID);
    if (i>=0)
      productCategoryName = productCategoryNames.elementAt(i);

    return productCategoryName;
  }


  /**
   * Category name-to-ID lookup; returns 0 when the name is not in the current, possibly
   * brand-filtered, list.
   */
  private int getProductCategoryID(String productCategoryName) {
    Integer productCategoryID = new Integer(0);
    int i = productCategoryNames.indexOf(productCategoryName);
    if (i>=0)
      productCategoryID = productCategoryIDs.elementAt(i);

    return productCategoryID.intValue();
  }


  /**
   * Reloads the categories. With a brand chosen (index above 0), it keeps only categories that
   * some product of that brand uses, found through a subquery on tblProduct.BrandID; otherwise it
   * lists all of them. For example, a brand with ID 14 gives "... where ID in (select DISTINCT
   * ProductCategoryID from tblProduct where BrandID = 14) order by Name".
   */
  private void getProductCategories() throws Exception {
    productCategoryIDs.removeAllElements();
    productCategoryNames.removeAllElements();

    productCategoryIDs.addElement(new Integer(0));
    productCategoryNames.addElement("");

    String query = " select ID,\t "+
                          "Name "+
                   "from\t tblProductCategory";
    // getBrandID needs brandIDs and brandNames to hold the list shown in brand, so getBrands()
    // must run first; a name it cannot match gives BrandID = 0.
    if (brand.getSelectedIndex() > 0) {
      query += " where  ID in (select DISTINCT ProductCategoryID "+
                              "from tblProduct "+
                              "where BrandID = "+getBrandID((String)brand.getSelectedItem())+")";
    }

    // The order clause is appended last so it follows the optional where clause.
    query += " order by Name";
    
    try {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
      while (resultSet.next()) {
        int productCategoryID = resultSet.getInt(1);
        String productCategoryName = resultSet.getString(2);
        if (productCategoryName != null)
          productCategoryName = productCategoryName.trim();

        productCategoryIDs.addElement(new Integer(productCategoryID));
        productCategoryNames.addElement(productCategoryName);
      }
      resultSet.close();
    }
    catch (SQLException ex) {
      throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
    }

    // The previous category text is put back after the list swap, whether or not it is in the new,
    // possibly brand-filtered, list.
    String currValue = (String)productCategory.getSelectedItem();
    productCategory.setDataList(productCategoryNames);
    if (currValue!=null)
      productCategory.setSelectedItem(currValue);
    productCategory.setPreferredSize(new Dimension(200,20));
  }

  /**
   * Fills all five lookups in dependency order, with brands before categories. The first failure
   * stops the remaining loads and is shown in one dialog, so the lists after it keep their earlier
   * contents.
   */
  public void loadDropdowns() {

    try {
      getWarehouses();
      getProducts();
      getSuppliers();
      getBrands();
      getProductCategories();
    }
    catch (Exception ex) {
      JOptionPane.showMessageDialog(parentFrame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
    }
  }


  /**
   * Order of calls for showing the form: load the lists first, because clear() selects index 0 in
   * each dropdown, and that is the blank entry the loads insert.
   */
  public void init() {
    transferOrderNumber.setFormatStyle((byte) 0);
    loadDropdowns();
    clear();
    // clear() put focus on the number field; this last request moves it to the old-warehouse
    // combo.
    oldWarehouseName.requestFocus();
  }


  /**
   * Resets every filter to its empty state: texts blank, dates null, and each combo at index 0,
   * which is the blank entry, '=' for operators, or the blank Yes/No choice.
   */
  public void clear() {
    transferOrderNumber.setText("");
    oldWarehouseName.setSelectedIndex(0);
    newWarehouseName.setSelectedIndex(0);
    warehouseReference.setText("");
    orderPlacedDateValue.setSelectedIndex(0);
    orderPlacedDateFrom.setDate(null);
    orderPlacedDateTo.setDate(null);
    deliveredToWarehouseDateValue.setSelectedIndex(0);
    deliveredToWarehouseDateFrom.setDate(null);
    deliveredToWarehouseDateTo.setDate(null);
    landedAtWarehouseDateValue.setSelectedIndex(0);
    landedAtWarehouseDateFrom.setDate(null);
    landedAtWarehouseDateTo.setDate(null);
    oldRotation.setText("");
    newRotation.setText("");
    AADNumber.setText("");
    invoiceNumber.setText("");
    backOrder.setSelectedIndex(0);

    productCode.setText("");
    productName.setSelectedIndex(0);
    supplier.setSelectedIndex(0);
    inactive.setSelectedIndex(0);
    // Brand is reset before category because a brand change can reload the category list through
    // the brand listeners; resetting category afterwards leaves it blank either way.
    brand.setSelectedIndex(0);
    productCategory.setSelectedIndex(0);
    dutyType.setSelectedIndex(0);
    commodityCode.setText("");
    bottleBarcode.setText("");
    caseBarcode.setText("");
    sageProductCodeBottle.setText("");
    sageProductCodeCase.setText("");
    legalDueDiligence.setSelectedIndex(0);

    // Focus ends on the order number field.
    transferOrderNumber.requestFocus();
  }


  /**
   * Attaches the listener to each input rather than to the panel, since key events go to the
   * focused component. A field left out of this list does not pass its keys on.
   */
  public void addKeyListener(KeyListener l) {
    transferOrderNumber.addKeyListener(l);
    oldWarehouseName.addKeyListener(l);
    newWarehouseName.addKeyListener(l);
    warehouseReference.addKeyListener(l);
    orderPlacedDateValue.addKeyListener(l);
    orderPlacedDateFrom.addKeyListener(l);
    orderPlacedDateTo.addKeyListener(l);
    deliveredToWarehouseDateValue.addKeyListener(l);
    deliveredToWarehouseDateFrom.addKeyListener(l);
    deliveredToWarehouseDateTo.addKeyListener(l);
    landedAtWarehouseDateValue.addKeyListener(l);
    landedAtWarehouseDateFrom.addKeyListener(l);
    landedAtWarehouseDateTo.addKeyListener(l);
    oldRotation.addKeyListener(l);
    newRotation.addKeyListener(l);
    AADNumber.addKeyListener(l);
    invoiceNumber.addKeyListener(l);
    backOrder.addKeyListener(l);

    productCode.addKeyListener(l);
    productName.addKeyListener(l);
    supplier.addKeyListener(l);
    inactive.addKeyListener(l);
    brand.addKeyListener(l);
    productCategory.addKeyListener(l);
    dutyType.addKeyListener(l);
    commodityCode.addKeyListener(l);
    bottleBarcode.addKeyListener(l);
    caseBarcode.addKeyListener(l);
    sageProductCodeBottle.addKeyListener(l);
    sageProductCodeCase.addKeyListener(l);
    legalDueDiligence.addKeyListener(l);
  }


  /**
   * Focus requests on the panel go straight to the order number field.
   */
  public void requestFocus() {
    transferOrderNumber.requestFocus();
  }


  /**
   * Builds " where a and b ..." from every filled filter, starting each condition with " where "
   * when nothing has been added yet and " and " otherwise. Returns null when no filter is set. For
   * example, an old warehouse with ID 3 and back order Yes give " where
   * tblTransferOrder.OldWarehouseID = 3 and tblTransferOrder.BackOrder = 'T'".
   */
  public String getWhereClause() throws Exception {

    String whereClause = null;

    // Text values pass through StringManager.SQLStringFormat before they are placed between
    // quotes, and they are matched by exact equality.
    if (!transferOrderNumber.getText().equals("")) {
      if (whereClause == null)
        whereClause = " where tblTransferOrder.TransferOrderNumber = '"+StringManager.SQLStringFormat(transferOrderNumber.getText())+"'";
      else
        whereClause += " and tblTransferOrder.TransferOrderNumber = '"+StringManager.SQLStringFormat(transferOrderNumber.getText())+"'";
    }
    // Index 0 is the blank entry. Any other selection is turned back into an ID through the
    // warehouse vectors.
    if (oldWarehouseName.getSelectedIndex() != 0) {
      if (whereClause == null)
        whereClause = " where tblTransferOrder.OldWarehouseID = "+getWarehouseID((String)oldWarehouseName.getSelectedItem());
      else
        whereClause += " and tblTransferOrder.OldWarehouseID = "+getWarehouseID((String)oldWarehouseName.getSelectedItem());
    }
    if (newWarehouseName.getSelectedIndex() != 0) {
      // The destination warehouse is compared with the WarehouseID column.
      if (whereClause == null)
        whereClause = " where tblTransferOrder.WarehouseID = "+getWarehouseID((String)newWarehouseName.getSelectedItem());
      else
        whereClause += " and tblTransferOrder.WarehouseID = "+getWarehouseID((String)newWarehouseName.getSelectedItem());
    }
    if (!warehouseReference.getText().equals("")) {
      if (whereClause == null)
        whereClause = " where tblTransferOrder.WarehouseReference = '"+StringManager.SQLStringFormat(warehouseReference.getText())+"'";
      else
        whereClause += " and tblTransferOrder.WarehouseReference = '"+StringManager.SQLStringFormat(warehouseReference.getText())+"'";
    }
    // With 'between', both dates are required. If either is empty, this filter is dropped entirely
    // rather than reduced to a single comparison.
    if (orderPlacedDateValue.getSelectedIndex() == dateValue_BETWEEN) {
      if (orderPlacedDateFrom.getDate() != null && orderPlacedDateTo.getDate() != null) {
        // LightDateField is used here only to format the chosen date in the database form set by
        // Params, and getDBQueryDate() is inserted as is.
        LightDateField orderPlacedDtFrom = new LightDateField();
        orderPlacedDtFrom.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
        orderPlacedDtFrom.setDate(orderPlacedDateFrom.getDate());

        LightDateField orderPlacedDtTo = new LightDateField();
        orderPlacedDtTo.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
        orderPlacedDtTo.setDate(orderPlacedDateTo.getDate());

        // SQL between includes both end dates.
        String orderPlacedDateSearch = "tblTransferOrder.OrderPlacedDate between "+orderPlacedDtFrom.getDBQueryDate()+" and "+orderPlacedDtTo.getDBQueryDate();
        if (whereClause == null)
          whereClause = " where "+orderPlacedDateSearch;
        else
          whereClause += " and "+orderPlacedDateSearch;
      }
    }
    else if (orderPlacedDateFrom.getDate() != null) {
      // For any other operator, only the first date counts, and a null first date adds nothing.
      LightDateField orderPlacedDt = new LightDateField();
      orderPlacedDt.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
      orderPlacedDt.setDate(orderPlacedDateFrom.getDate());

      // Operator index to SQL: 0 gives '=', 1 '<', 2 '<=', 3 '>' and 4 '>='. For example, index 3
      // with a chosen date gives "OrderPlacedDate > " followed by the formatted date.
      String orderPlacedDateSearch = null;
      if (orderPlacedDateValue.getSelectedIndex() == dateValue_EQUAL) {
        orderPlacedDateSearch = "tblTransferOrder.OrderPlacedDate = "+orderPlacedDt.getDBQueryDate();
      }
      else if (orderPlacedDateValue.getSelectedIndex() == dateValue_LESS_THAN) {
        orderPlacedDateSearch = "tblTransferOrder.OrderPlacedDate < "+orderPlacedDt.getDBQueryDate();
      }
      else if (orderPlacedDateValue.getSelectedIndex() == dateValue_LESS_THAN_OR_EQUAL) {
        orderPlacedDateSearch = "tblTransferOrder.OrderPlacedDate <= "+orderPlacedDt.getDBQueryDate();
      }
      else if (orderPlacedDateValue.getSelectedIndex() == dateValue_GREATER_THAN) {
        orderPlacedDateSearch = "tblTransferOrder.OrderPlacedDate > "+orderPlacedDt.getDBQueryDate();
      }
      else if (orderPlacedDateValue.getSelectedIndex() == dateValue_GREATER_THAN_OR_EQUAL) {
        orderPlacedDateSearch = "tblTransferOrder.OrderPlacedDate >= "+orderPlacedDt.getDBQueryDate();
      }

      // Stays null only if the index matched none of the branches above.
      if (orderPlacedDateSearch != null)
        if (whereClause == null)
          whereClause = " where "+orderPlacedDateSearch;
        else
          whereClause += " and "+orderPlacedDateSearch;
    }

    // Delivered-to-warehouse date, following the same rules as the order-placed date, on the
    // DeliveredToWarehouseDate column.
    if (deliveredToWarehouseDateValue.getSelectedIndex() == dateValue_BETWEEN) {
      if (deliveredToWarehouseDateFrom.getDate() != null && deliveredToWarehouseDateTo.getDate() != null) {
        LightDateField deliveredToWarehouseDtFrom = new LightDateField();
        deliveredToWarehouseDtFrom.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
        deliveredToWarehouseDtFrom.setDate(deliveredToWarehouseDateFrom.getDate());

        LightDateField deliveredToWarehouseDtTo = new LightDateField();
        deliveredToWarehouseDtTo.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
        deliveredToWarehouseDtTo.setDate(deliveredToWarehouseDateTo.getDate());

        String deliveredToWarehouseDateSearch = "tblTransferOrder.DeliveredToWarehouseDate between "+deliveredToWarehouseDtFrom.getDBQueryDate()+" and "+deliveredToWarehouseDtTo.getDBQueryDate();
        if (whereClause == null)
          whereClause = " where "+deliveredToWarehouseDateSearch;
        else
          whereClause += " and "+deliveredToWarehouseDateSearch;
      }
    }
    else if (deliveredToWarehouseDateFrom.getDate() != null) {
      LightDateField deliveredToWarehouseDt = new LightDateField();
      deliveredToWarehouseDt.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
      deliveredToWarehouseDt.setDate(deliveredToWarehouseDateFrom.getDate());

      String deliveredToWarehouseDateSearch = null;
      if (deliveredToWarehouseDateValue.getSelectedIndex() == dateValue_EQUAL) {
        deliveredToWarehouseDateSearch = "tblTransferOrder.DeliveredToWarehouseDate = "+deliveredToWarehouseDt.getDBQueryDate();
      }
      else if (deliveredToWarehouseDateValue.getSelectedIndex() == dateValue_LESS_THAN) {
        deliveredToWarehouseDateSearch = "tblTransferOrder.DeliveredToWarehouseDate < "+deliveredToWarehouseDt.getDBQueryDate();
      }
      else if (deliveredToWarehouseDateValue.getSelectedIndex() == dateValue_LESS_THAN_OR_EQUAL) {
        deliveredToWarehouseDateSearch = "tblTransferOrder.DeliveredToWarehouseDate <= "+deliveredToWarehouseDt.getDBQueryDate();
      }
      else if (deliveredToWarehouseDateValue.getSelectedIndex() == dateValue_GREATER_THAN) {
        deliveredToWarehouseDateSearch = "tblTransferOrder.DeliveredToWarehouseDate > "+deliveredToWarehouseDt.getDBQueryDate();
      }
      else if (deliveredToWarehouseDateValue.getSelectedIndex() == dateValue_GREATER_THAN_OR_EQUAL) {
        deliveredToWarehouseDateSearch = "tblTransferOrder.DeliveredToWarehouseDate >= "+deliveredToWarehouseDt.getDBQueryDate();
      }

      if (deliveredToWarehouseDateSearch != null)
        if (whereClause == null)
          whereClause = " where "+deliveredToWarehouseDateSearch;
        else
          whereClause += " and "+deliveredToWarehouseDateSearch;
    }

    // Landed-at-warehouse date, following the same rules, on the LandedAtWarehouseDate column.
    if (landedAtWarehouseDateValue.getSelectedIndex() == dateValue_BETWEEN) {
      if (landedAtWarehouseDateFrom.getDate() != null && landedAtWarehouseDateTo.getDate() != null) {
        LightDateField landedAtWarehouseDtFrom = new LightDateField();
        landedAtWarehouseDtFrom.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
        landedAtWarehouseDtFrom.setDate(landedAtWarehouseDateFrom.getDate());

        LightDateField landedAtWarehouseDtTo = new LightDateField();
        landedAtWarehouseDtTo.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
        landedAtWarehouseDtTo.setDate(landedAtWarehouseDateTo.getDate());

        String landedAtWarehouseDateSearch = "tblTransferOrder.LandedAtWarehouseDate between "+landedAtWarehouseDtFrom.getDBQueryDate()+" and "+landedAtWarehouseDtTo.getDBQueryDate();
        if (whereClause == null)
          whereClause = " where "+landedAtWarehouseDateSearch;
        else
          whereClause += " and "+landedAtWarehouseDateSearch;
      }
    }
    else if (landedAtWarehouseDateFrom.getDate() != null) {
      LightDateField landedAtWarehouseDt = new LightDateField();
      landedAtWarehouseDt.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
      landedAtWarehouseDt.setDate(landedAtWarehouseDateFrom.getDate());

      String landedAtWarehouseDateSearch = null;
      if (landedAtWarehouseDateValue.getSelectedIndex() == dateValue_EQUAL) {
        landedAtWarehouseDateSearch = "tblTransferOrder.LandedAtWarehouseDate = "+landedAtWarehouseDt.getDBQueryDate();
      }
      else if (landedAtWarehouseDateValue.getSelectedIndex() == dateValue_LESS_THAN) {
        landedAtWarehouseDateSearch = "tblTransferOrder.LandedAtWarehouseDate < "+landedAtWarehouseDt.getDBQueryDate();
      }
      else if (landedAtWarehouseDateValue.getSelectedIndex() == dateValue_LESS_THAN_OR_EQUAL) {
        landedAtWarehouseDateSearch = "tblTransferOrder.LandedAtWarehouseDate <= "+landedAtWarehouseDt.getDBQueryDate();
      }
      else if (landedAtWarehouseDateValue.getSelectedIndex() == dateValue_GREATER_THAN) {
        landedAtWarehouseDateSearch = "tblTransferOrder.LandedAtWarehouseDate > "+landedAtWarehouseDt.getDBQueryDate();
      }
      else if (landedAtWarehouseDateValue.getSelectedIndex() == dateValue_GREATER_THAN_OR_EQUAL) {
        landedAtWarehouseDateSearch = "tblTransferOrder.LandedAtWarehouseDate >= "+landedAtWarehouseDt.getDBQueryDate();
      }

      if (landedAtWarehouseDateSearch != null)
        if (whereClause == null)
          whereClause = " where "+landedAtWarehouseDateSearch;
        else
          whereClause += " and "+landedAtWarehouseDateSearch;
    }

    // Old rotation matches orders that have at least one item whose OldStockItemID points to a
    // stock item with that RotationNumber. The left join gives items without a stock item a null
    // RotationNumber, which the equality never matches.
    if (!oldRotation.getText().equals("")) {
      if (whereClause == null)
        whereClause = " where tblTransferOrder.ID in (select tblTransferOrderItem.TransferOrderID from tblTransferOrderItem left join tblStockItem on tblStockItem.ID = tblTransferOrderItem.OldStockItemID where tblStockItem.RotationNumber = '"+StringManager.SQLStringFormat(oldRotation.getText())+"')";
      else
        whereClause += " and tblTransferOrder.ID in (select tblTransferOrderItem.TransferOrderID from tblTransferOrderItem left join tblStockItem on tblStockItem.ID = tblTransferOrderItem.OldStockItemID where tblStockItem.RotationNumber = '"+StringManager.SQLStringFormat(oldRotation.getText())+"')";
    }
    // New rotation does the same through the item's StockItemID.
    if (!newRotation.getText().equals("")) {
      if (whereClause == null)
        whereClause = " where tblTransferOrder.ID in (select tblTransferOrderItem.TransferOrderID from tblTransferOrderItem left join tblStockItem on tblStockItem.ID = tblTransferOrderItem.StockItemID where tblStockItem.RotationNumber = '"+StringManager.SQLStringFormat(newRotation.getText())+"')";
      else
        whereClause += " and tblTransferOrder.ID in (select tblTransferOrderItem.TransferOrderID from tblTransferOrderItem left join tblStockItem on tblStockItem.ID = tblTransferOrderItem.StockItemID where tblStockItem.RotationNumber = '"+StringManager.SQLStringFormat(newRotation.getText())+"')";
    }
    // AAD and invoice numbers are matched exactly after SQLStringFormat.
    if (!AADNumber.getText().equals("")) {
      if (whereClause == null)
        whereClause = " where tblTransferOrder.AADNumber = '"+StringManager.SQLStringFormat(AADNumber.getText())+"'";
      else
        whereClause += " and tblTransferOrder.AADNumber = '"+StringManager.SQLStringFormat(AADNumber.getText())+"'";
    }
    if (!invoiceNumber.getText().equals("")) {
      if (whereClause == null)
        whereClause = " where tblTransferOrder.InvoiceNumber = '"+StringManager.SQLStringFormat(invoiceNumber.getText())+"'";
      else
        whereClause += " and tblTransferOrder.InvoiceNumber = '"+StringManager.SQLStringFormat(invoiceNumber.getText())+"'";
    }
    // Index 1 (Yes) means BackOrder = 'T' and index 2 (No) means 'F'; index 0 adds nothing.
    if (backOrder.getSelectedIndex() > 0) {
      if (backOrder.getSelectedIndex()==booleanValue_YES) {
        if (whereClause == null)
          whereClause = " where tblTransferOrder.BackOrder = 'T'";
        else
          whereClause += " and tblTransferOrder.BackOrder = 'T'";
      }
      else if (backOrder.getSelectedIndex()==booleanValue_NO) {
        if (whereClause == null)
          whereClause = " where tblTransferOrder.BackOrder = 'F'";
        else
          whereClause += " and tblTransferOrder.BackOrder = 'F'";
      }
    }

    // Product filters become a subquery on the order's items, so an order matches when any one of
    // its items passes all the product conditions together. The product clause already begins with
    // " where ", which gives for example "... on tblProduct.ID = tblTransferOrderItem.ProductID
    // where tblProduct.BrandID = 14)".
    String productWhereClause = getProductWhereClause();
    if (productWhereClause != null) {
      if (whereClause == null)
        whereClause = " where tblTransferOrder.ID in (select tblTransferOrderItem.TransferOrderID from tblTransferOrderItem left join tblProduct on tblProduct.ID = tblTransferOrderItem.ProductID "
        + productWhereClause+")";
      else
        whereClause += " and tblTransferOrder.ID in (select tblTransferOrderItem.TransferOrderID from tblTransferOrderItem left join tblProduct on tblProduct.ID = tblTransferOrderItem.ProductID "
        + productWhereClause+")";
    }

    // Null here means no filter at all, not an empty string.
    return whereClause;
  }


  /**
   * Builds the product-level conditions on tblProduct with the same where/and chaining and returns
   * null when none of the product fields is set. getWhereClause() embeds the result, and the
   * method is also public for use on its own.
   */
  public String getProductWhereClause() throws Exception {

    String whereClause = null;

    // Product code is matched exactly, while the code and barcode fields further down use LIKE
    // with % on both sides, which is a contains test.
    if (!productCode.getText().equals("")) {
      if (whereClause == null)
        whereClause = " where tblProduct.ProductCode = '"+StringManager.SQLStringFormat(productCode.getText())+"'";
      else
        whereClause += " and tblProduct.ProductCode = '"+StringManager.SQLStringFormat(productCode.getText())+"'";
    }
    // Product, supplier, brand and category names are turned into IDs through their vectors, and a
    // name missing from its vector yields ID 0.
    if (productName.getSelectedIndex() != 0) {
      if (whereClause == null)
        whereClause = " where tblProduct.ID = "+getProductID((String)productName.getSelectedItem());
      else
        whereClause += " and tblProduct.ID = "+getProductID((String)productName.getSelectedItem());
    }
    if (supplier.getSelectedIndex() != 0) {
      if (whereClause == null)
        whereClause = " where tblProduct.SupplierID = "+getSupplierID((String)supplier.getSelectedItem());
      else
        whereClause += " and tblProduct.SupplierID = "+getSupplierID((String)supplier.getSelectedItem());
    }
    // Inactive uses the same Yes/No mapping: index 1 gives 'T', index 2 gives 'F', and index 0
    // adds nothing.
    if (inactive.getSelectedIndex() > 0) {
      if (inactive.getSelectedIndex()==booleanValue_YES) {
        if (whereClause == null)
          whereClause = " where tblProduct.Inactive = 'T'";
        else
          whereClause += " and tblProduct.Inactive = 'T'";
      }
      else if (inactive.getSelectedIndex()==booleanValue_NO) {
        if (whereClause == null)
          whereClause = " where tblProduct.Inactive = 'F'";
        else
          whereClause += " and tblProduct.Inactive = 'F'";
      }
    }

    // Brand and category are tested separately here, although the category list was already
    // narrowed to the chosen brand.
    if (brand.getSelectedIndex() != 0) {
      if (whereClause == null)
        whereClause = " where tblProduct.BrandID = "+getBrandID((String)brand.getSelectedItem());
      else
        whereClause += " and tblProduct.BrandID = "+getBrandID((String)brand.getSelectedItem());
    }
    if (productCategory.getSelectedIndex() != 0) {
      if (whereClause == null)
        whereClause = " where tblProduct.ProductCategoryID = "+getProductCategoryID((String)productCategory.getSelectedItem());
      else
        whereClause += " and tblProduct.ProductCategoryID = "+getProductCategoryID((String)productCategory.getSelectedItem());
    }
    // The duty type's list position is used as the ID, so index 2 gives DutyTypeID = 2, and
    // reordering Duty.dutyTypes changes which products match.
    if (dutyType.getSelectedIndex() != 0) {
      if (whereClause == null)
        whereClause = " where tblProduct.DutyTypeID = "+dutyType.getSelectedIndex();
      else
        whereClause += " and tblProduct.DutyTypeID = "+dutyType.getSelectedIndex();
    }
    // Contains match: text t becomes like '%t%' after SQLStringFormat, so any stored code holding
    // t anywhere matches.
    if (!commodityCode.getText().equals("")) {
      if (whereClause == null)
        whereClause = " where tblProduct.CommodityCode like '%"+StringManager.SQLStringFormat(commodityCode.getText())+"%'";
      else
        whereClause += " and tblProduct.CommodityCode like '%"+StringManager.SQLStringFormat(commodityCode.getText())+"%'";
    }
    if (!bottleBarcode.getText().equals("")) {
      if (whereClause == null)
        whereClause = " where tblProduct.BottleBarcode like '%"+StringManager.SQLStringFormat(bottleBarcode.getText())+"%'";
      else
        whereClause += " and tblProduct.BottleBarcode like '%"+StringManager.SQLStringFormat(bottleBarcode.getText())+"%'";
    }
    if (!caseBarcode.getText().equals("")) {
      if (whereClause == null)
        whereClause = " where tblProduct.CaseBarcode like '%"+StringManager.SQLStringFormat(caseBarcode.getText())+"%'";
      else
        whereClause += " and tblProduct.CaseBarcode like '%"+StringManager.SQLStringFormat(caseBarcode.getText())+"%'";
    }
    if (!sageProductCodeBottle.getText().equals("")) {
      if (whereClause == null)
        whereClause = " where tblProduct.SageProductCodeBottle like '%"+StringManager.SQLStringFormat(sageProductCodeBottle.getText())+"%'";
      else
        whereClause += " and tblProduct.SageProductCodeBottle like '%"+StringManager.SQLStringFormat(sageProductCodeBottle.getText())+"%'";
    }
    if (!sageProductCodeCase.getText().equals("")) {
      if (whereClause == null)
        whereClause = " where tblProduct.SageProductCodeCase like '%"+StringManager.SQLStringFormat(sageProductCodeCase.getText())+"%'";
      else
        whereClause += " and tblProduct.SageProductCodeCase like '%"+StringManager.SQLStringFormat(sageProductCodeCase.getText())+"%'";
    }
    // Legal due diligence uses the same Yes/No mapping to 'T' and 'F'.
    if (legalDueDiligence.getSelectedIndex() > 0) {
      if (legalDueDiligence.getSelectedIndex()==booleanValue_YES) {
        if (whereClause == null)
          whereClause = " where tblProduct.LegalDueDiligence = 'T'";
        else
          whereClause += " and tblProduct.LegalDueDiligence = 'T'";
      }
      else if (legalDueDiligence.getSelectedIndex()==booleanValue_NO) {
        if (whereClause == null)
          whereClause = " where tblProduct.LegalDueDiligence = 'F'";
        else
          whereClause += " and tblProduct.LegalDueDiligence = 'F'";
      }
    }

    // Null when no product field is set, in which case getWhereClause() adds no item subquery.
    return whereClause;
  }

} //end class TransferOrderSearch
