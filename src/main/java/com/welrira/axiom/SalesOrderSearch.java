/*
 * Builds a Swing search form for sales orders and turns whatever the user has filled in into an
 * SQL where clause over tblSalesOrder. The constructor lays out every control, with a header block
 * and two tabs for order details and product details. Nothing is loaded from the database until
 * init or loadDropdowns runs; the get... loaders then fill parallel ID and name vectors and hand
 * the names to the auto-complete combos, each with a blank entry first. getWhereClause reads each
 * control, turns chosen names back into IDs through the same vectors, and joins the conditions
 * with "and". Product criteria come from getProductWhereClause and are wrapped in a subquery over
 * order items. Changing the brand reloads the category list, filtered to that brand.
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
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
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

//===========================================================================
// SalesOrderSearch class
//===========================================================================

class SalesOrderSearch extends JPanel {

	// Constant values:

	public static final String[] booleanValues = {"", "Yes", "No"};
	/**
	 * Positions in booleanValues. Index 0 is the blank entry and adds no condition, index 1 gives
	 * 'T' and index 2 gives 'F' in the where clauses. These constants must stay equal to the array
	 * positions of "Yes" and "No".
	 */
	public static final int booleanValue_YES = 1;
	public static final int booleanValue_NO = 2;
	/**
	 * Display texts of the entries at booleanValue_YES and booleanValue_NO in booleanValues.
	 */
	public static final String booleanValue_YES_VAL = "Yes";
	public static final String booleanValue_NO_VAL = "No";

	/**
	 * Labels for text-matching choices. The three constants below are their positions in this
	 * array, in the same order.
	 */
	public static final String[] matchingValues = {"Starts with", "Contains", "Ends with"};
	public static final int matchingValue_STARTS_WITH = 0;
	public static final int matchingValue_CONTAINS = 1;
	public static final int matchingValue_ENDS_WITH = 2;

	/**
	 * Operator labels for the date criteria. The constants 0 to 5 are positions in this array, and
	 * getWhereClause picks the SQL operator by comparing the selected index against them. Only
	 * BETWEEN (5) uses both date pickers, and only that choice makes the second picker and its
	 * label visible.
	 */
	public static final String[] dateValues = {"=", "<", "<=", ">", ">=", "between"};
	public static final int dateValue_EQUAL = 0;
	public static final int dateValue_LESS_THAN = 1;
	public static final int dateValue_LESS_THAN_OR_EQUAL = 2;
	public static final int dateValue_GREATER_THAN = 3;
	public static final int dateValue_GREATER_THAN_OR_EQUAL = 4;
	public static final int dateValue_BETWEEN = 5;

	//+++++++++++++++++++++++++++++++++++
	// Private variables
	//+++++++++++++++++++++++++++++++++++

	// General settings:
	private Object parent;
	/**
	 * Owner window for every error dialog this panel shows: date parse errors, category reload
	 * errors and lookup load errors.
	 */
	private JFrame parentFrame;

	// Sales order components:
	private FormattedTextField salesOrderNumber;
	/**
	 * Lookup combos start with empty lists and are filled by the get... loaders. A selected index
	 * of 0 always means the blank entry, which getWhereClause reads as "no filter".
	 */
	private AutoCompleteComboBox warehouseName;
	private AutoCompleteComboBox customerName;
	private AutoCompleteComboBox orderPlacedBy;
	/**
	 * Each date criterion uses four controls: an operator combo, a From chooser, an "and:" label
	 * and a To chooser. The label and the To chooser are visible only while the operator is
	 * "between".
	 */
	private JComboBox orderPlacedDateValue;
	private JDateChooser orderPlacedDateFrom;
	private JLabel orderPlacedDateToLabel;
	private JDateChooser orderPlacedDateTo;
	private JComboBox bookedDeliveryDateValue;
	private JDateChooser bookedDeliveryDateFrom;
	private JLabel bookedDeliveryDateToLabel;
	private JDateChooser bookedDeliveryDateTo;
	private TextField bookingInReference;
	private TextField customerReference;
	private TextField invoiceNumber;
	/**
	 * Three-way filters (blank, Yes, No), each built from booleanValues so that the booleanValue_
	 * constants match their indexes.
	 */
	private JComboBox backOrder;
	private JComboBox customerToCollect;
	private JComboBox samples;
	private JComboBox retro;
	private JComboBox reLandedStock;
	private JComboBox transmittedToLCB;
	private JComboBox receivedByLCB;

	// Product components:
	private TextField productCode;
	private AutoCompleteComboBox productName;
	private AutoCompleteComboBox supplier;
	private JComboBox inactive;
	/**
	 * Sits on the Product(s) tab, but its condition is built in getWhereClause through stock
	 * items, not in getProductWhereClause.
	 */
	private TextField rotationNumber;
	private AutoCompleteComboBox brand;
	private AutoCompleteComboBox productCategory;
	/**
	 * Filled from Duty.dutyTypes rather than the database, and its selected index is written
	 * straight into the query as DutyTypeID.
	 */
	private AutoCompleteComboBox dutyType;
	private TextField commodityCode;
	private TextField bottleBarcode;
	private TextField caseBarcode;

	// Database reference vectors:
	private Vector<Integer> warehouseIDs = new Vector<Integer>();
	private Vector<String> warehouseNames = new Vector<String>();
	private Vector<Integer> customerIDs = new Vector<Integer>();
	private Vector<String> customerNames = new Vector<String>();
	/**
	 * User IDs are strings, unlike the other ID vectors, so the blank entry's ID is "" rather than
	 * 0.
	 */
	private Vector<String> userIDs = new Vector<String>();
	private Vector<String> userNames = new Vector<String>();
	private Vector<Integer> productIDs = new Vector<Integer>();
	private Vector<String> productNames = new Vector<String>();
	private Vector<Integer> supplierIDs = new Vector<Integer>();
	private Vector<String> supplierNames = new Vector<String>();
	private Vector<Integer> brandIDs = new Vector<Integer>();
	private Vector<String> brandNames = new Vector<String>();
	private Vector<Integer> productCategoryIDs = new Vector<Integer>();
	private Vector<String> productCategoryNames = new Vector<String>();

	/**
	 * Brand index for which the category list was last loaded. It starts at 0, matching the blank
	 * brand. Both brand listeners compare against it and update it before reloading, so one brand
	 * change triggers only one category query even though both listeners fire.
	 */
	private int currentBrandIndex = 0;

  //+++++++++++++++++++++++++++++++++++
	// SalesOrderSearch constructor
	//+++++++++++++++++++++++++++++++++++

	SalesOrderSearch(Object parent, JFrame parentFrame) {
		// Only stores the two references and builds the controls. The combos stay empty until init
		// or loadDropdowns is called.
		super();

		// Set class attributes:
		this.parent = parent;
		this.parentFrame = parentFrame;

		// Set up Panel:
		setupPanel();
	}

  //+++++++++++++++++++++++++++++++++++
	// SalesOrderSearch Class Methods
	//+++++++++++++++++++++++++++++++++++

	// Set up visual components and layout manager
	//-------------------------------------

	private void setupPanel() {
		// Allocate objects:
		salesOrderNumber = new FormattedTextField(6);
		// The warehouse and customer combos are created empty; getWarehouses and getCustomers
		// later supply their lists and widths.
		warehouseName = new AutoCompleteComboBox(new Vector<String>());
		warehouseName.setEditable(true);
		warehouseName.setBackground(Color.white);
		warehouseName.setStrict(true);
		customerName = new AutoCompleteComboBox(new Vector<String>());
		customerName.setEditable(true);
		customerName.setBackground(Color.white);
		customerName.setStrict(true);
		JPanel row0Panel = new JPanel();
		row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// Windows with the system look and feel needs different spacing:
		if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
			// The spacer JLabel of blanks pushes "Warehouse:" to sit over the warehouse combo in
			// the row below, past the 6-column number field. Its width, and the leading space on
			// the labels, differ between the two look-and-feel branches.
			row0Panel.add(new JLabel(" Number:"));
			// Required to format the problem with spacing on the Windows system look and feel:
			row0Panel.add(new JLabel("        "));
			row0Panel.add(new JLabel("Warehouse:"));
		}
		else {
			row0Panel.add(new JLabel("Number:"));
			// Required to format the problem with spacing on the Windows system look and feel:
			row0Panel.add(new JLabel("          "));
			row0Panel.add(new JLabel("Warehouse:"));
		}
		// The 5-pixel side border on the label rows matches the 5-pixel horizontal gap of the
		// field rows, so each label starts above its field.
		row0Panel.setBorder(new javax.swing.border.EmptyBorder(0, 5, 0, 5));
		JPanel row1Panel = new JPanel();
		row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		// Number field and warehouse combo share one row, under the labels of row0Panel.
		row1Panel.add(salesOrderNumber);
		row1Panel.add(warehouseName);
		JPanel row2Panel = new JPanel();
		row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
			row2Panel.add(new JLabel(" Customer:"));
		}
		else {
			row2Panel.add(new JLabel("Customer:"));
		}
		row2Panel.setBorder(new javax.swing.border.EmptyBorder(0, 5, 0, 5));
		JPanel row3Panel = new JPanel();
		row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		row3Panel.add(customerName);
		// Stacks label row, field row, label row and field row, with small struts so each label
		// sits close to its field.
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
		titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		titlePanel.add(titleBox1);
		// This local detailsPanel is the header block above the tabs. It is unrelated to the
		// detailsPanel() method called two lines below.
		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new BorderLayout());
		detailsPanel.add(titlePanel, BorderLayout.NORTH);
		JTabbedPane salesOrderPane = new JTabbedPane();
		// detailsPanel() and productsPanel() create and assign most of the control fields. They
		// must run here, before clear, addKeyListener or getWhereClause touch those fields.
		salesOrderPane.add("Details", detailsPanel());
		salesOrderPane.add("Product(s)", productsPanel());

		// Set up base panel:
		setLayout(new BorderLayout(0, 10));
		add(detailsPanel, BorderLayout.NORTH);
		add(salesOrderPane, BorderLayout.CENTER);
		setBorder(new javax.swing.border.EmptyBorder(5, 5, 5, 5));

	}

	//-------------------------------------

	private JPanel detailsPanel() {
		// Allocate objects:
		orderPlacedBy = new AutoCompleteComboBox(new Vector<String>());
		// Holds user names from getUsers. getWhereClause maps the chosen name back to a user ID.
		orderPlacedBy.setEditable(true);
		orderPlacedBy.setBackground(Color.white);
		orderPlacedBy.setFont(orderPlacedBy.getFont().deriveFont(Font.PLAIN));
		orderPlacedBy.setStrict(true);
		// Every Yes/No combo starts on the blank entry at index 0, so it adds no condition until
		// changed.
		backOrder = new JComboBox(booleanValues);
		backOrder.setPreferredSize(new Dimension(50, 20));
		customerToCollect = new JComboBox(booleanValues);
		customerToCollect.setPreferredSize(new Dimension(50, 20));
		samples = new JComboBox(booleanValues);
		samples.setPreferredSize(new Dimension(50, 20));
		retro = new JComboBox(booleanValues);
		retro.setPreferredSize(new Dimension(50, 20));
		reLandedStock = new JComboBox(booleanValues);
		reLandedStock.setPreferredSize(new Dimension(50, 20));
		transmittedToLCB = new JComboBox(booleanValues);
		transmittedToLCB.setPreferredSize(new Dimension(50, 20));
		receivedByLCB = new JComboBox(booleanValues);
		receivedByLCB.setPreferredSize(new Dimension(50, 20));
		// Not editable, so the selected index is always one of the six dateValues positions.
		orderPlacedDateValue = new JComboBox(dateValues);
		orderPlacedDateValue.setEditable(false);
		orderPlacedDateValue.setBackground((new JPanel()).getBackground());
		orderPlacedDateValue.setPreferredSize(new Dimension(70, 20));
		// Toggles the "and:" label and the To chooser together. All operators other than "between"
		// use only the From date.
		orderPlacedDateValue.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if(orderPlacedDateValue.getSelectedIndex() == dateValue_BETWEEN) {
					orderPlacedDateToLabel.setVisible(true);
					orderPlacedDateTo.setVisible(true);
				}
				else {
					orderPlacedDateToLabel.setVisible(false);
					orderPlacedDateTo.setVisible(false);
				}
			}
		});
		// The null-date button lets the user empty the chooser. An empty From date drops the whole
		// order-placed condition.
		orderPlacedDateFrom = new JDateChooser();
		orderPlacedDateFrom.getJCalendar().setNullDateButtonVisible(true);
		orderPlacedDateFrom.getJCalendar().setTodayButtonVisible(true);
		orderPlacedDateFrom.setPreferredSize(new Dimension(140, 20));
		((JTextFieldDateEditor)orderPlacedDateFrom.getDateEditor()).addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent evt) {
				JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
				try {
					dateField.setDate(Params.getDate(dateField.getText()));
				}
				catch(Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					dateField.requestFocus();
				}
			}
		});
		// Label shown between the two pickers when the operator is "between", for example "between
		// [from] and: [to]".
		orderPlacedDateToLabel = new JLabel("  and: ");
		orderPlacedDateTo = new JDateChooser();
		orderPlacedDateTo.getJCalendar().setNullDateButtonVisible(true);
		orderPlacedDateTo.getJCalendar().setTodayButtonVisible(true);
		orderPlacedDateTo.setPreferredSize(new Dimension(140, 20));
		((JTextFieldDateEditor)orderPlacedDateTo.getDateEditor()).addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent evt) {
				JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
				try {
					dateField.setDate(Params.getDate(dateField.getText()));
				}
				catch(Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					dateField.requestFocus();
				}
			}
		});
		// Hidden at start because the operator combo begins at index 0 ("="), which needs only the
		// From date.
		orderPlacedDateToLabel.setVisible(false);
		orderPlacedDateTo.setVisible(false);
		// Same four-control pattern as the order-placed date, applied to the booked delivery date.
		bookedDeliveryDateValue = new JComboBox(dateValues);
		bookedDeliveryDateValue.setEditable(false);
		bookedDeliveryDateValue.setBackground((new JPanel()).getBackground());
		bookedDeliveryDateValue.setPreferredSize(new Dimension(70, 20));
		bookedDeliveryDateValue.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if(bookedDeliveryDateValue.getSelectedIndex() == dateValue_BETWEEN) {
					bookedDeliveryDateToLabel.setVisible(true);
					bookedDeliveryDateTo.setVisible(true);
				}
				else {
					bookedDeliveryDateToLabel.setVisible(false);
					bookedDeliveryDateTo.setVisible(false);
				}
			}
		});
		// From chooser for booked delivery, with the same null and today buttons and the same
		// focus-loss parsing as the order-placed pickers.
		bookedDeliveryDateFrom = new JDateChooser();
		bookedDeliveryDateFrom.getJCalendar().setNullDateButtonVisible(true);
		bookedDeliveryDateFrom.getJCalendar().setTodayButtonVisible(true);
		bookedDeliveryDateFrom.setPreferredSize(new Dimension(140, 20));
		((JTextFieldDateEditor)bookedDeliveryDateFrom.getDateEditor()).addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent evt) {
				JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
				try {
					dateField.setDate(Params.getDate(dateField.getText()));
				}
				catch(Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					dateField.requestFocus();
				}
			}
		});
		bookedDeliveryDateToLabel = new JLabel("  and: ");
		bookedDeliveryDateTo = new JDateChooser();
		bookedDeliveryDateTo.getJCalendar().setNullDateButtonVisible(true);
		bookedDeliveryDateTo.getJCalendar().setTodayButtonVisible(true);
		bookedDeliveryDateTo.setPreferredSize(new Dimension(140, 20));
		((JTextFieldDateEditor)bookedDeliveryDateTo.getDateEditor()).addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent evt) {
				JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
				try {
					dateField.setDate(Params.getDate(dateField.getText()));
				}
				catch(Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					dateField.requestFocus();
				}
			}
		});
		// Hidden for the same reason as the order-placed To controls: the operator starts at "=".
		bookedDeliveryDateToLabel.setVisible(false);
		bookedDeliveryDateTo.setVisible(false);
		// Free-text criteria. getWhereClause matches each of them as a substring with like
		// '%...%'.
		bookingInReference = new TextField(10);
		customerReference = new TextField(10);
		invoiceNumber = new TextField(10);
		// Each field gets its own left-aligned FlowLayout panel, so the GridLayout cell does not
		// stretch the control to the full cell width.
		JPanel orderPlacedByPanel = new JPanel();
		orderPlacedByPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		orderPlacedByPanel.add(orderPlacedBy);
		JPanel orderPlacedPanel = new JPanel();
		orderPlacedPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		orderPlacedPanel.add(orderPlacedDateValue);
		orderPlacedPanel.add(new JLabel("  "));
		orderPlacedPanel.add(orderPlacedDateFrom);
		orderPlacedPanel.add(orderPlacedDateToLabel);
		orderPlacedPanel.add(orderPlacedDateTo);
		JPanel bookedDeliveryPanel = new JPanel();
		bookedDeliveryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		bookedDeliveryPanel.add(bookedDeliveryDateValue);
		bookedDeliveryPanel.add(new JLabel("  "));
		bookedDeliveryPanel.add(bookedDeliveryDateFrom);
		bookedDeliveryPanel.add(bookedDeliveryDateToLabel);
		bookedDeliveryPanel.add(bookedDeliveryDateTo);
		JPanel bookingInReferencePanel = new JPanel();
		bookingInReferencePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		bookingInReferencePanel.add(bookingInReference);
		JPanel customerReferencePanel = new JPanel();
		customerReferencePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		customerReferencePanel.add(customerReference);
		JPanel invoiceNumberPanel = new JPanel();
		invoiceNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		invoiceNumberPanel.add(invoiceNumber);
		JPanel backOrderPanel = new JPanel();
		backOrderPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		backOrderPanel.add(backOrder);
		JPanel customerToCollectPanel = new JPanel();
		customerToCollectPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		customerToCollectPanel.add(customerToCollect);
		JPanel samplesPanel = new JPanel();
		samplesPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		samplesPanel.add(samples);
		JPanel retroPanel = new JPanel();
		retroPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		retroPanel.add(retro);
		JPanel reLandedStockPanel = new JPanel();
		reLandedStockPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		reLandedStockPanel.add(reLandedStock);
		JPanel transmittedToLCBPanel = new JPanel();
		transmittedToLCBPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		transmittedToLCBPanel.add(transmittedToLCB);
		JPanel receivedByLCBPanel = new JPanel();
		receivedByLCBPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		receivedByLCBPanel.add(receivedByLCB);

		// Thirteen grid rows, one per label. The row count and the order must match fieldsPanel
		// exactly, or labels will sit beside the wrong fields. The vertical gaps differ from
		// fieldsPanel (10 against 0, or 7 against 3) so that label rows line up with the taller
		// field rows.
		JPanel labelsPanel = new JPanel();
		if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
			// Optimised for micosoft windows look and feel:
			labelsPanel.setLayout(new GridLayout(13, 0, 0, 10));
		}
		else {
			labelsPanel.setLayout(new GridLayout(13, 0, 0, 7));
		}
		labelsPanel.add(new JLabel("Order placed by: "));
		labelsPanel.add(new JLabel("Order placed: "));
		labelsPanel.add(new JLabel("Booked delivery: "));
		labelsPanel.add(new JLabel("Booking in reference: "));
		labelsPanel.add(new JLabel("Customer reference: "));
		labelsPanel.add(new JLabel("Invoice number: "));
		labelsPanel.add(new JLabel("Back order: "));
		labelsPanel.add(new JLabel("Customer to collect: "));
		labelsPanel.add(new JLabel("Samples: "));
		labelsPanel.add(new JLabel("Retro: "));
		labelsPanel.add(new JLabel("Re-landed stock: "));
		labelsPanel.add(new JLabel("Transmitted to LCB: "));
		labelsPanel.add(new JLabel("Received by LCB: "));

		// The add order below must follow the label order in labelsPanel, one field panel per
		// label.
		JPanel fieldsPanel = new JPanel();
		if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
			// Optimised for micosoft windows look and feel:
			fieldsPanel.setLayout(new GridLayout(13, 0, 0, 0));
		}
		else {
			fieldsPanel.setLayout(new GridLayout(13, 0, 0, 3));
		}
		fieldsPanel.add(orderPlacedByPanel);
		fieldsPanel.add(orderPlacedPanel);
		fieldsPanel.add(bookedDeliveryPanel);
		fieldsPanel.add(bookingInReferencePanel);
		fieldsPanel.add(customerReferencePanel);
		fieldsPanel.add(invoiceNumberPanel);
		fieldsPanel.add(backOrderPanel);
		fieldsPanel.add(customerToCollectPanel);
		fieldsPanel.add(samplesPanel);
		fieldsPanel.add(retroPanel);
		fieldsPanel.add(reLandedStockPanel);
		fieldsPanel.add(transmittedToLCBPanel);
		fieldsPanel.add(receivedByLCBPanel);

		// Labels column on the left and fields column on the right, left-aligned with no gaps.
		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		detailsPanel.add(labelsPanel);
		detailsPanel.add(fieldsPanel);
		detailsPanel.setBorder(new javax.swing.border.EmptyBorder(5, 5, 5, 0));
		return detailsPanel;
	}

  //-------------------------------------

	private JPanel productsPanel() {
		// Allocate objects:
		productCode = new TextField(6);
		// Product name and supplier combos start empty; getProducts and getSuppliers fill them.
		productName = new AutoCompleteComboBox(new Vector<String>());
		productName.setEditable(true);
		productName.setBackground(Color.white);
		productName.setStrict(true);
		supplier = new AutoCompleteComboBox(new Vector<String>());
		supplier.setEditable(true);
		supplier.setBackground(Color.white);
		supplier.setStrict(true);
		// The inactive filter reuses booleanValues, so index 1 gives tblProduct.Inactive = 'T' and
		// index 2 gives 'F'.
		inactive = new JComboBox(booleanValues); 
		rotationNumber = new TextField(14);
		// Same label-row layout as in setupPanel. Here the spacer pushes "Name:" over the product
		// name combo, past the 6-column code field.
		JPanel row0Panel = new JPanel();
		row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
			row0Panel.add(new JLabel(" Code:"));
			// Required to format the problem with spacing on the Windows system look and feel:
			row0Panel.add(new JLabel("            "));
			row0Panel.add(new JLabel("Name:"));
		}
		else {
			row0Panel.add(new JLabel("Code:"));
			// Required to format the problem with spacing on the Windows system look and feel:
			row0Panel.add(new JLabel("              "));
			row0Panel.add(new JLabel("Name:"));
		}
		row0Panel.setBorder(new javax.swing.border.EmptyBorder(0, 5, 0, 5));
		JPanel row1Panel = new JPanel();
		row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		row1Panel.add(productCode);
		row1Panel.add(productName);
		JPanel row2Panel = new JPanel();
		row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
			row2Panel.add(new JLabel(" Supplier:"));
		}
		else {
			row2Panel.add(new JLabel("Supplier:"));
		}
		row2Panel.setBorder(new javax.swing.border.EmptyBorder(0, 5, 0, 5));
		JPanel row3Panel = new JPanel();
		row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		row3Panel.add(supplier);
		// The Inactive label and combo share the supplier's row, to the right of the supplier
		// combo.
		row3Panel.add(new JLabel("     Inactive: "));
		row3Panel.add(inactive);
		JPanel row4Panel = new JPanel();
		row4Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
			row4Panel.add(new JLabel(" Rotation number:"));
		}
		else {
			row4Panel.add(new JLabel("Rotation number:"));
		}
		row4Panel.setBorder(new javax.swing.border.EmptyBorder(0, 5, 0, 5));
		JPanel row5Panel = new JPanel();
		row5Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		row5Panel.add(rotationNumber);
		// Three label and field pairs stacked with equal 2-pixel struts: code and name, supplier
		// and inactive, and rotation number.
		Box titleBox1 = Box.createVerticalBox();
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
		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		titlePanel.add(titleBox1);
		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new BorderLayout());
		detailsPanel.add(titlePanel, BorderLayout.NORTH);
		// A nested tab pane holding the brand, category, duty and code criteria built by
		// setupProductDetailsPanel.
		JTabbedPane productPane = new JTabbedPane();
		productPane.add("Details", setupProductDetailsPanel());

		// Keeps the header block at its preferred height at the top of the tab.
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		topPanel.add(detailsPanel, BorderLayout.NORTH);

		// Header above the nested tabs, with the same 10-pixel gap and 5-pixel border as the outer
		// panel.
		JPanel productsPanel = new JPanel();
		productsPanel.setLayout(new BorderLayout(0, 10));
		productsPanel.add(topPanel, BorderLayout.NORTH);
        productsPanel.add(productPane, BorderLayout.CENTER);
		productsPanel.setBorder(new javax.swing.border.EmptyBorder(5, 5, 5, 5));  
		return productsPanel;
	}

  //-------------------------------------

	private JPanel setupProductDetailsPanel() {
		// Allocate objects:
		brand = new AutoCompleteComboBox(new Vector<String>());
		// The brand combo drives the category list. Both listeners below reload categories
		// whenever its selected index changes.
		brand.setEditable(true);
		brand.setBackground(Color.white);
		brand.setFont(brand.getFont().deriveFont(Font.PLAIN));
		brand.setStrict(true);
		// Reloads the category list for the newly selected brand. The index check stops a repeat
		// reload when the selection has not actually changed.
		brand.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if(brand.getSelectedIndex() != currentBrandIndex) {
					currentBrandIndex = brand.getSelectedIndex();
					// Reads the current category before the reload replaces the list, so it can be
					// selected again afterwards.
					String currProductCategory = (String)productCategory.getSelectedItem();

					try {
						getProductCategories();
					}
					catch(Exception ex) {
						// A failed reload is reported but not rethrown. The category list may then
						// be left partly refilled.
						JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}

					// Only a non-blank category is selected again. An empty or null selection is
					// left as the reload set it.
					if(currProductCategory != null && !currProductCategory.equals("")) {
						productCategory.setSelectedItem(currProductCategory);
					}
				}
			}
		});
		// Same reload as the action listener, limited to SELECTED events. Whichever listener runs
		// first updates currentBrandIndex, so the other then sees an equal index and skips its
		// reload.
		brand.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				if(ie.getStateChange() == ItemEvent.SELECTED) {
					if(brand.getSelectedIndex() != currentBrandIndex) {
						currentBrandIndex = brand.getSelectedIndex();
						String currProductCategory = (String)productCategory.getSelectedItem();

						try {
							getProductCategories();
						}
						catch(Exception ex) {
							JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						}

						if(currProductCategory != null && !currProductCategory.equals("")) {
							productCategory.setSelectedItem(currProductCategory);
						}
					}
				}
			}
		});
		// The category list is filtered by brand in getProductCategories and refreshed by the
		// brand listeners above.
		productCategory = new AutoCompleteComboBox(new Vector<String>());
		productCategory.setEditable(true);
		productCategory.setBackground(Color.white);
		productCategory.setFont(productCategory.getFont().deriveFont(Font.PLAIN));
		productCategory.setStrict(true);
		dutyType = new AutoCompleteComboBox(new Vector<String>());
		dutyType.setEditable(true);
		dutyType.setBackground(Color.white);
		dutyType.setFont(dutyType.getFont().deriveFont(Font.PLAIN));
		dutyType.setStrict(true);
		// Duty types come from the static Duty.dutyTypes array. Because getProductWhereClause
		// writes the selected index as DutyTypeID, the array order defines which ID each entry
		// stands for.
		dutyType.setDataList(Arrays.asList(Duty.dutyTypes));
		dutyType.setPreferredSize(new Dimension(120, 20));
		// Commodity code and barcodes are matched as substrings in getProductWhereClause.
		commodityCode = new TextField(15);
		bottleBarcode = new TextField(15);
		caseBarcode = new TextField(15);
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

		// Four rows, of which two are empty, so this column has the same height as the four-row
		// duty and code column beside it.
		JPanel labelsPanel1 = new JPanel();
		// Adjustment is not required for any particular look and feel in this case:
		labelsPanel1.setLayout(new GridLayout(4, 0, 0, 7));
		labelsPanel1.add(new JLabel("Brand: "));
		labelsPanel1.add(new JLabel("Category: "));
		labelsPanel1.add(new JLabel());
		labelsPanel1.add(new JLabel());

		// Matches labelsPanel1 row for row: brand, category, then two empty fillers.
		JPanel fieldsPanel1 = new JPanel();
		// Adjustment is not required for any particular look and feel in this case:
		fieldsPanel1.setLayout(new GridLayout(4, 0, 0, 3));
		fieldsPanel1.add(brandPanel);
		fieldsPanel1.add(productCategoryPanel);
		fieldsPanel1.add(new JLabel());
		fieldsPanel1.add(new JLabel());

		JPanel detailsPanel1 = new JPanel();
		detailsPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		detailsPanel1.add(labelsPanel1);
		detailsPanel1.add(fieldsPanel1);
		// The 40-pixel right border keeps the brand and category column apart from the duty and
		// code column.
		detailsPanel1.setBorder(new javax.swing.border.EmptyBorder(0, 0, 0, 40));

		// Second column of labels: duty type, commodity code and the two barcodes, with gaps
		// chosen per look and feel to line up with fieldsPanel2.
		JPanel labelsPanel2 = new JPanel();
		if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
			// Optimised for micosoft windows look and feel:
			labelsPanel2.setLayout(new GridLayout(4, 0, 0, 10));
		}
		else {
			labelsPanel2.setLayout(new GridLayout(4, 0, 0, 7));
		}
		labelsPanel2.add(new JLabel("Duty type: "));
		labelsPanel2.add(new JLabel("Commodity code: "));
		labelsPanel2.add(new JLabel("Bottle barcode: "));
		labelsPanel2.add(new JLabel("Case barcode: "));

		// Field column for labelsPanel2, in the same order as its labels.
		JPanel fieldsPanel2 = new JPanel();
		if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
			// Optimised for micosoft windows look and feel:
			fieldsPanel2.setLayout(new GridLayout(4, 0, 0, 0));
		}
		else {
			fieldsPanel2.setLayout(new GridLayout(4, 0, 0, 3));
		}
		fieldsPanel2.add(dutyTypePanel);
		fieldsPanel2.add(commodityCodePanel);
		fieldsPanel2.add(bottleBarcodePanel);
		fieldsPanel2.add(caseBarcodePanel);

		JPanel detailsPanel2 = new JPanel();
		detailsPanel2.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		detailsPanel2.add(labelsPanel2);
		detailsPanel2.add(fieldsPanel2);

		// Places the two label and field columns side by side inside a 10-pixel border.
		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		detailsPanel.add(detailsPanel1);
		detailsPanel.add(detailsPanel2);
		detailsPanel.setBorder(new javax.swing.border.EmptyBorder(10, 10, 10, 10));
		return detailsPanel;
	}

	//-------------------------------------
	// Database connection methods
	//-------------------------------------

	private String getWarehouseName(int warehouseID) {
		// Reverse lookup from ID to name. The result is null when the ID is not in the list. For
		// example, with IDs [0, 7] and names ["", "North"], 7 gives "North" and 3 gives null.
		String warehouseName = null;

		// Find the index of the warehouseID in the warehouse reference list:
		int index = warehouseIDs.indexOf(new Integer(warehouseID));
		if(index >= 0) {
			warehouseName = warehouseNames.elementAt(index);
		}
		return warehouseName;
	}

	//-------------------------------------

	private int getWarehouseID(String warehouseName) {
		// Looks up a name and returns its ID. An unknown name returns 0, the same ID as the blank
		// entry. With names ["", "North"] and IDs [0, 7], "North" gives 7.
		Integer warehouseID = new Integer(0);

		// Find the index of the warehouseName in the warehouse reference list:
		int index = warehouseNames.indexOf(warehouseName);
		if(index >= 0) {
			warehouseID = warehouseIDs.elementAt(index);
		}
		return warehouseID;
	}

	//-------------------------------------

	private void getWarehouses() throws Exception {
		// Reloads the warehouse lists from tblWarehouse, sorted by name. Each name is trimmed so
		// it matches the combo text; a null name is stored as null.
		String query;
		ResultSet resultSet;
		int warehouseID;
		String warehouseName;

		// Clear warehouse reference vectors:
		warehouseIDs.removeAllElements();
		warehouseNames.removeAllElements();

		// Set values for the hidden blank option:
		warehouseIDs.addElement(new Integer(0));
		warehouseNames.addElement("");

		query = " select ID,"
		  + "\t Name "
		  + "from"
          + "\t tblWarehouse "
          + "order by Name";

		try {
			// Execute query:
			resultSet = DatabaseManager.executeQuery("db_statement", query);
			// Each row adds one ID and one name together, which keeps the two vectors aligned.
			while (resultSet.next()) {
				warehouseID = resultSet.getInt(1);
				warehouseName = resultSet.getString(2);
				if(warehouseName != null) {
					warehouseName = warehouseName.trim();
				}

				warehouseIDs.addElement(new Integer(warehouseID));
				warehouseNames.addElement(warehouseName);
			}
			// The result set is closed here, after the last row has been read.
			resultSet.close();
		}
		catch (SQLException ex) {
			// The SQL error is rethrown as a plain Exception whose message carries the text, SQL
			// state and vendor code, for example "msg [42S02] Database error code:208".
			// loadDropdowns shows that message.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// Load warehouse names to autocomplete combo box:
		String currValue = (String)this.warehouseName.getSelectedItem();
		this.warehouseName.setDataList(warehouseNames);
		if(currValue != null) {
	  		this.warehouseName.setSelectedItem(currValue);
		}
		// Width set after loading; customers and products use wider combos.
		this.warehouseName.setPreferredSize(new Dimension(300, 20));
	}

	//-------------------------------------

	private String getCustomerName(int customerID) {
		// Same reverse lookup as for warehouses: null when the ID is not listed.
		String customerName = null;

		// Find the index of the customerID in the customer reference list:
		int index = customerIDs.indexOf(new Integer(customerID));
		if(index >= 0) {
			customerName = customerNames.elementAt(index);
		}
		return customerName;
	}

	//-------------------------------------

	private int getCustomerID(String customerName) {
		// Looks up a customer by its composed display name, not its bare trading name. An unknown
		// name returns 0.
		Integer customerID = new Integer(0);

		// Find the index of the customerName in the customer reference list:
		int index = customerNames.indexOf(customerName);
		if(index >= 0) {
			customerID = customerIDs.elementAt(index);
		}
		return customerID;
	}

	//-------------------------------------

	private void getCustomers() throws Exception {
		// A left join keeps customers with no address row; their address columns come back null
		// and are passed on as null.
		String query;
		ResultSet resultSet;
		int customerID;
		String customerName;
		String addressLine1;
		String addressLine2;
		String addressLine3;
		String addressTown;
		String addressCounty;
		String addressPostcode;
		String addressCountry;

		// Clear customer reference vectors:
		customerIDs.removeAllElements();
		customerNames.removeAllElements();

		// Set values for the hidden blank option:
		customerIDs.addElement(new Integer(0));
		customerNames.addElement("");

		query = " select tblCustomer.ID,"
		  + "\t tblCustomer.TradingName, "
		  + "       tblAddress.Line1, "
		  + "       tblAddress.Line2, "
		  + "       tblAddress.Line3, "
		  + "       tblAddress.Town, "
		  + "       tblAddress.County, "
		  + "       tblAddress.Postcode, "
		  + "       tblAddress.Country "
		  + "from   tblCustomer "
		  + "left join tblAddress on "
		  + "    tblAddress.ID = tblCustomer.AddressID "
		  + "order by tblCustomer.TradingName";

		try {
			// Execute query:
			resultSet = DatabaseManager.executeQuery("db_statement", query);
			while (resultSet.next()) {
				customerID = resultSet.getInt(1);
				customerName = resultSet.getString(2);
				addressLine1 = resultSet.getString(3);
				addressLine2 = resultSet.getString(4);
				addressLine3 = resultSet.getString(5);
				addressTown = resultSet.getString(6);
				addressCounty = resultSet.getString(7);
				addressPostcode = resultSet.getString(8);
				addressCountry = resultSet.getString(9);

				// Add customer name unless it has no name:
				if(customerName != null) {
					customerName = Params.getCustomerName(customerName.trim(), addressLine1, addressTown, addressPostcode);
					// Added only inside the null check, so a customer without a trading name is
					// left out of both vectors and they stay aligned.
					customerIDs.addElement(new Integer(customerID));
					customerNames.addElement(customerName);
				}
			}
			resultSet.close();
		}
		catch (SQLException ex) {
			// Same error wrapping as getWarehouses.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// Load customer names to autocomplete combo box:
		String currValue = (String)this.customerName.getSelectedItem();
		this.customerName.setDataList(customerNames);
		if(currValue != null) {
	  		this.customerName.setSelectedItem(currValue);
		}
		this.customerName.setPreferredSize(new Dimension(700, 20));
	}

	//-------------------------------------

	private String getUserName(String userID) {
		// Unlike the other name lookups, this returns "" instead of null when the ID is unknown. A
		// null ID is treated as "", which matches the blank entry.
		String userName = "";
		if(userID == null) {
			userID = "";
		}

		// Find the index of the userID in the user reference list:
		int index = userIDs.indexOf(userID);
		if(index >= 0) {
			userName = userNames.elementAt(index);
		}
		return userName;
	}

	//-------------------------------------

	private String getUserID(String userName) {
		// A null name is treated as "", which matches the blank entry and gives ID "". An unknown
		// name also gives "".
		String userID = "";
		if(userName == null) {
			userName = "";
		}

		// Find the index of the userName in the user reference list:
		int index = userNames.indexOf(userName);
		if(index >= 0) {
			userID = userIDs.elementAt(index);
		}
		return userID;
	}

	//-------------------------------------

	private void getUsers() throws Exception {
		// Loads users from tblUser sorted by user name. The shown name falls back to the user ID,
		// and repeated names get a suffix so each combo entry maps to exactly one ID.
		String query;
		ResultSet resultSet;
		String userID;
		String userName;

		// Clear user reference vectors:
		userIDs.removeAllElements();
		userNames.removeAllElements();

		// Set values for the hidden blank option:
		userIDs.addElement("");
		userNames.addElement("");

		query = " select UserID,"
		  + "\t UserName "
          + "from"
          + "\t tblUser "
          + "order by UserName";

		try {
			// Execute query:
			resultSet = DatabaseManager.executeQuery("db_statement", query);
			while (resultSet.next()) {
				userID = resultSet.getString(1);
				userName = resultSet.getString(2);
				// Both columns are trimmed so the comparisons and the later lookups by name or ID
				// match the stored text.
				if(userID != null) {
					userID = userID.trim();
				}
				if(userName != null) {
					userName = userName.trim();
				}
				// If no username is set then use userid:
				if((userName == null || userName.equals("")) && userID != null) {
					userName = userID;
				}
				// Two users sharing a name: the second is listed with its ID, so it can be chosen.
				if(userNames.contains(userName)) {
					// For example, two users named "Admin" with IDs "a1" and "a2" appear as
					// "Admin" and "Admin (a2)", and getUserID("Admin (a2)") returns "a2".
					userName += " (" + userID + ")";
				}

				// ID and name are added together at the same index.
				userIDs.addElement(userID);
				userNames.addElement(userName);
			}
			resultSet.close();
		}
		catch (SQLException ex) {
			// Same error wrapping as getWarehouses.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// Load user names to autocomplete combo box:
		String currValue = (String)orderPlacedBy.getSelectedItem();
		orderPlacedBy.setDataList(userNames);
		if(currValue != null) {
	  		orderPlacedBy.setSelectedItem(currValue);
		}
		orderPlacedBy.setPreferredSize(new Dimension(110, 20));
	}

	//-------------------------------------

	private String getProductName(int productID) {
		// Reverse lookup for products: null when the ID is not listed.
		String productName = null;

		// Find the index of the productID in the product reference list:
		int index = productIDs.indexOf(new Integer(productID));
		if(index >= 0) {
			productName = productNames.elementAt(index);
		}
		return productName;
	}

	//-------------------------------------

	private int getProductID(String productName) {
		// Looks up a product's trimmed name and returns its ID, or 0 when the name is not listed.
		Integer productID = new Integer(0);

		// Find the index of the productName in the product reference list:
		int index = productNames.indexOf(productName);
		if(index >= 0) {
			productID = productIDs.elementAt(index);
		}
		return productID;
	}

	//-------------------------------------

	private void getProducts() throws Exception {
		// Loads every product from tblProduct, sorted by name, behind the blank entry at index 0.
		// Names are trimmed.
		String query;
		ResultSet resultSet;
		int productID;
		String productName;

		// Clear product reference vectors:
		productIDs.removeAllElements();
		productNames.removeAllElements();

		// Set values for the hidden blank option:
		productIDs.addElement(new Integer(0));
		productNames.addElement("");

		query = " select ID,"
		  + "\t ProductName "
		  + "from"
          + "\t tblProduct "
          + "order by ProductName";

		try {
			// Execute query:
			resultSet = DatabaseManager.executeQuery("db_statement", query);
			// One ID and one name are added per row, keeping the two vectors aligned.
			while (resultSet.next()) {
				productID = resultSet.getInt(1);
				productName = resultSet.getString(2);
				if(productName != null) {
					productName = productName.trim();
				}

				productIDs.addElement(new Integer(productID));
				productNames.addElement(productName);
			}
			resultSet.close();
		}
		catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// Load product names to autocomplete combo box:
		String currValue = (String)this.productName.getSelectedItem();
		this.productName.setDataList(productNames);
		if(currValue != null) {
	  		this.productName.setSelectedItem(currValue);
		}
		this.productName.setPreferredSize(new Dimension(700, 20));
	}

	//-------------------------------------

	private String getSupplierName(int supplierID) {
		// Reverse lookup for suppliers: null when the ID is not listed.
		String supplierName = null;

		// Find the index of the supplierID in the supplier reference list:
		int index = supplierIDs.indexOf(new Integer(supplierID));
		if(index >= 0) {
			supplierName = supplierNames.elementAt(index);
		}
		return supplierName;
	}

	//-------------------------------------

	private int getSupplierID(String supplierName) {
		// Looks up a supplier name and returns its ID, or 0 when the name is not listed.
		Integer supplierID = new Integer(0);

		// Find the index of the supplierName in the supplier reference list:
		int index = supplierNames.indexOf(supplierName);
		if(index >= 0) {
			supplierID = supplierIDs.elementAt(index);
		}
		return supplierID;
	}

	//-------------------------------------

	private void getSuppliers() throws Exception {
		// Lists only tblSupplier rows whose SupplierType is 1, sorted by name, behind the blank
		// entry.
		String query;
		ResultSet resultSet;
		int supplierID;
		String supplierName;

		// Clear supplier reference vectors:
		supplierIDs.removeAllElements();
		supplierNames.removeAllElements();

		// Set values for the hidden blank option:
		supplierIDs.addElement(new Integer(0));
		supplierNames.addElement("");

		query = " select ID,"
		  + "\t Name "
		  + "from"
          + "\t tblSupplier "
          + "where  SupplierType = 1 "
          + "order by Name";

		try {
			// Execute query:
			resultSet = DatabaseManager.executeQuery("db_statement", query);
			while (resultSet.next()) {
				supplierID = resultSet.getInt(1);
				supplierName = resultSet.getString(2);
				if(supplierName != null) {
					supplierName = supplierName.trim();
				}

				supplierIDs.addElement(new Integer(supplierID));
				supplierNames.addElement(supplierName);
			}
			resultSet.close();
		}
		catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// Load supplier names to autocomplete combo box:
		String currValue = (String)supplier.getSelectedItem();
		supplier.setDataList(supplierNames);
		if(currValue != null) {
	  		supplier.setSelectedItem(currValue);
		}
		supplier.setPreferredSize(new Dimension(500, 20));
	}

	//-------------------------------------

	private String getBrandName(int brandID) {
		// Reverse lookup for brands: null when the ID is not listed.
		String brandName = null;

		// Find the index of the brandID in the brand reference list:
		int index = brandIDs.indexOf(new Integer(brandID));
		if(index >= 0) {
			brandName = brandNames.elementAt(index);
		}
		return brandName;
	}

	//-------------------------------------

	private int getBrandID(String brandName) {
		// Looks up a brand name and returns its ID, or 0 when unknown. getProductCategories uses
		// it to filter the categories.
		Integer brandID = new Integer(0);

		// Find the index of the brandName in the brand reference list:
		int index = brandNames.indexOf(brandName);
		if(index >= 0) {
			brandID = brandIDs.elementAt(index);
		}
		return brandID;
	}

	//-------------------------------------

	private void getBrands() throws Exception {
		// Loads all brands sorted by name, behind the blank entry at index 0. loadDropdowns runs
		// it before getProductCategories, which depends on the brand selection.
		String query;
		ResultSet resultSet;
		int brandID;
		String brandName;

		// Clear brand reference vectors:
		brandIDs.removeAllElements();
		brandNames.removeAllElements();

		// Set values for the hidden blank option:
		brandIDs.addElement(new Integer(0));
		brandNames.addElement("");

		query = " select ID,"
		  + "\t Name "
          + "from"
          + "\t tblBrand "
          + "order by Name";

		try {
			// Execute query:
			resultSet = DatabaseManager.executeQuery("db_statement", query);
			while (resultSet.next()) {
				brandID = resultSet.getInt(1);
				brandName = resultSet.getString(2);
				if(brandName != null) {
					brandName = brandName.trim();
				}

				brandIDs.addElement(new Integer(brandID));
				brandNames.addElement(brandName);
			}
			resultSet.close();
		}
		catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// Load brand names to autocomplete combo box:
		String currValue = (String)brand.getSelectedItem();
		brand.setDataList(brandNames);
		if(currValue != null) {
	  		brand.setSelectedItem(currValue);
		}
		brand.setPreferredSize(new Dimension(200, 20));
	}

	//-------------------------------------

	private String getProductCategoryName(int productCategoryID) {
		// Reverse lookup for categories: null when the ID is not listed.
		String productCategoryName = null;

		// Find the index of the productCategoryID in the productCategory reference list:
		int index = productCategoryIDs.indexOf(new Integer(productCategoryID));
		if(index >= 0) {
			productCategoryName = productCategoryNames.elementAt(index);
		}
		return productCategoryName;
	}

	//-------------------------------------

	private int getProductCategoryID(String productCategoryName) {
		// Looks up a category name in the list as last loaded, which may be filtered by brand, and
		// returns its ID or 0.
		Integer productCategoryID = new Integer(0);

		// Find the index of the productCategoryName in the productCategory reference list:
		int index = productCategoryNames.indexOf(productCategoryName);
		if(index >= 0) {
			productCategoryID = productCategoryIDs.elementAt(index);
		}
		return productCategoryID;
	}

	//-------------------------------------

	private void getProductCategories() throws Exception {
		// Reloads categories. With no brand chosen it lists all of tblProductCategory; otherwise
		// it lists only categories used by that brand's products.
		String query;
		ResultSet resultSet;
		int productCategoryID;
		String productCategoryName;

		// Clear productCategory reference vectors:
		productCategoryIDs.removeAllElements();
		productCategoryNames.removeAllElements();

		// Set values for the hidden blank option:
		productCategoryIDs.addElement(new Integer(0));
		productCategoryNames.addElement("");

		query = " select ID,"
		  + "\t Name "
          + "from"
          + "\t tblProductCategory";

		// Index 0 is the blank brand, so the filter is added only for a real brand. For example,
		// brand ID 4 appends " where ID in (select DISTINCT ProductCategoryID from tblProduct
		// where BrandID = 4)".
		if(brand.getSelectedIndex() > 0) {
			query += " where  ID in (select DISTINCT ProductCategoryID from tblProduct where BrandID = " + getBrandID((String)brand.getSelectedItem()) + ")";
		}

		// The order by clause is appended after the optional where, so the SQL clauses stay in a
		// valid order either way.
		query += " order by Name";

		try {
			// Execute query:
			resultSet = DatabaseManager.executeQuery("db_statement", query);
			while (resultSet.next()) {
				productCategoryID = resultSet.getInt(1);
				productCategoryName = resultSet.getString(2);
				if(productCategoryName != null) {
					productCategoryName = productCategoryName.trim();
				}

				productCategoryIDs.addElement(new Integer(productCategoryID));
				productCategoryNames.addElement(productCategoryName);
			}
			resultSet.close();
		}
		catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// Load productCategory names to autocomplete combo box:
		String currValue = (String)productCategory.getSelectedItem();
		productCategory.setDataList(productCategoryNames);
		if(currValue != null) {
	  		productCategory.setSelectedItem(currValue);
		}
		productCategory.setPreferredSize(new Dimension(200, 20));
	}

	//-------------------------------------
	// Form methods
	//-------------------------------------

	// Load dropdowns
	//-------------------------------------

	public void loadDropdowns() {

		// Loads in a fixed order: categories come last because they read the brand selection set
		// by getBrands. The first failure skips every later loader and shows one error dialog.
		try {
			getWarehouses();
			getCustomers();
			getUsers();
			getProducts();
			getSuppliers();
			getBrands();
			getProductCategories();
		}
		catch (Exception ex) {
			JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",  JOptionPane.ERROR_MESSAGE);
		}
	}

	//-------------------------------------

	public void init() {
		// Set the format style on the sales order number field:
		salesOrderNumber.setFormatStyle((byte) 0);

		// Loading comes before clear so that each lookup combo already holds its blank entry at
		// index 0 when clear selects it.
		loadDropdowns();
		clear();
		warehouseName.requestFocus();
	}

	//-------------------------------------

	public void clear() {
		// Puts every control back to its no-filter state: empty text, index 0 (the blank or "=")
		// in each combo, and null dates. After this getWhereClause returns null.
		salesOrderNumber.setText("");
		warehouseName.setSelectedIndex(0);
		customerName.setSelectedIndex(0);
		orderPlacedBy.setSelectedIndex(0);
		// Resetting the operator to "=" goes with clearing both dates, so no stale To date is left
		// behind a hidden chooser.
		orderPlacedDateValue.setSelectedIndex(0);
		orderPlacedDateFrom.setDate(null);
		orderPlacedDateTo.setDate(null);
		bookedDeliveryDateValue.setSelectedIndex(0);
		bookedDeliveryDateFrom.setDate(null);
		bookedDeliveryDateTo.setDate(null);
		bookingInReference.setText("");
		customerReference.setText("");
		invoiceNumber.setText("");
		backOrder.setSelectedIndex(0);
		customerToCollect.setSelectedIndex(0);
		samples.setSelectedIndex(0);
		retro.setSelectedIndex(0);
		reLandedStock.setSelectedIndex(0);
		transmittedToLCB.setSelectedIndex(0);
		receivedByLCB.setSelectedIndex(0);
		productCode.setText("");
		productName.setSelectedIndex(0);
		supplier.setSelectedIndex(0);
		inactive.setSelectedIndex(0);
		rotationNumber.setText("");
		// Resetting the brand to the blank entry before the category keeps currentBrandIndex and
		// the category list consistent with "no brand".
		brand.setSelectedIndex(0);
		productCategory.setSelectedIndex(0);
		dutyType.setSelectedIndex(0);
		commodityCode.setText("");
		bottleBarcode.setText("");
		caseBarcode.setText("");

		// Focus ends on the sales order number field, the first criterion.
		salesOrderNumber.requestFocus();
	}

	//-------------------------------------

	public void addKeyListener(KeyListener l) {
		// Set the keylistener for the panels components:
		salesOrderNumber.addKeyListener(l);
		warehouseName.addKeyListener(l);
		customerName.addKeyListener(l);
		orderPlacedBy.addKeyListener(l);
		orderPlacedDateValue.addKeyListener(l);
		orderPlacedDateFrom.addKeyListener(l);
		orderPlacedDateTo.addKeyListener(l);
		bookedDeliveryDateValue.addKeyListener(l);
		bookedDeliveryDateFrom.addKeyListener(l);
		bookedDeliveryDateTo.addKeyListener(l);
		bookingInReference.addKeyListener(l);
		customerReference.addKeyListener(l);
		invoiceNumber.addKeyListener(l);
		backOrder.addKeyListener(l);
		customerToCollect.addKeyListener(l);
		samples.addKeyListener(l);
		retro.addKeyListener(l);
		reLandedStock.addKeyListener(l);
		transmittedToLCB.addKeyListener(l);
		receivedByLCB.addKeyListener(l);
		productCode.addKeyListener(l);
		productName.addKeyListener(l);
		supplier.addKeyListener(l);
		inactive.addKeyListener(l);
		rotationNumber.addKeyListener(l);
		brand.addKeyListener(l);
		productCategory.addKeyListener(l);
		dutyType.addKeyListener(l);
		commodityCode.addKeyListener(l);
		bottleBarcode.addKeyListener(l);
		caseBarcode.addKeyListener(l);
	}

	//-------------------------------------

	public void requestFocus() {
		// Redirects focus requests for the panel to the sales order number field.
		salesOrderNumber.requestFocus();
	}

	//-------------------------------------

	public String getWhereClause() throws Exception {
		// Starts as null and stays null when no criterion is set. The first condition added starts
		// with " where " and each later one with " and ". For example, warehouse "North" (ID 7)
		// with back order Yes gives " where tblSalesOrder.WarehouseID = 7 and
		// tblSalesOrder.BackOrder = 'T'".
		String whereClause = null;

		// Sales order search values:
		// Sales order number:
		if(!salesOrderNumber.getText().equals("")) {
			if(whereClause == null) {
				whereClause = " where tblSalesOrder.SalesOrderNumber = '" + StringManager.SQLStringFormat(salesOrderNumber.getText()) + "'";
			}
			else {
				whereClause += " and tblSalesOrder.SalesOrderNumber = '" + StringManager.SQLStringFormat(salesOrderNumber.getText()) + "'";
			}
		}
		// Warehouse:
		if(warehouseName.getSelectedIndex() != 0) {
			if(whereClause == null) {
				whereClause = " where tblSalesOrder.WarehouseID = " + getWarehouseID((String)warehouseName.getSelectedItem());
			}
			else {
				whereClause += " and tblSalesOrder.WarehouseID = " + getWarehouseID((String)warehouseName.getSelectedItem());
			}
		}
		// Customer:
		if(customerName.getSelectedIndex() != 0) {
			if(whereClause == null) {
				whereClause = " where tblSalesOrder.CustomerID = " + getCustomerID((String)customerName.getSelectedItem());
			}
			else {
				whereClause += " and tblSalesOrder.CustomerID = " + getCustomerID((String)customerName.getSelectedItem());
			}
		}
		// Order placed by:
		if(orderPlacedBy.getSelectedIndex() != 0) {
			// The chosen display name, including any " (id)" suffix, is turned back into the user
			// ID stored in OrderPlacedBy.
			if(whereClause == null) {
				whereClause = " where tblSalesOrder.OrderPlacedBy = '" + StringManager.SQLStringFormat(getUserID((String)orderPlacedBy.getSelectedItem())) + "'";
			}
			else {
				whereClause += " and tblSalesOrder.OrderPlacedBy = '" + StringManager.SQLStringFormat(getUserID((String)orderPlacedBy.getSelectedItem())) + "'";
			}
		}
		// Order placed date:
		if(orderPlacedDateValue.getSelectedIndex() == dateValue_BETWEEN) {
			if(orderPlacedDateFrom.getDate() != null && orderPlacedDateTo.getDate() != null) {
				LightDateField orderPlacedDtFrom = new LightDateField();
				orderPlacedDtFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
				orderPlacedDtFrom.setDate(orderPlacedDateFrom.getDate());
				LightDateField orderPlacedDtTo = new LightDateField();
				orderPlacedDtTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
				orderPlacedDtTo.setDate(orderPlacedDateTo.getDate());
				// Get the string fr correct database syntax for the loaded database format:
				String orderPlacedDateSearch = "tblSalesOrder.OrderPlacedDate between " + orderPlacedDtFrom.getDBQueryDate() + " and " + orderPlacedDtTo.getDBQueryDate();
				if(whereClause == null) {
					whereClause = " where " + orderPlacedDateSearch;
				}
				else {
					whereClause += " and " + orderPlacedDateSearch;
				}
			}
		}
		else {
			// Other operators use only the From date, so any date still held in the hidden To
			// chooser is ignored.
			if(orderPlacedDateFrom.getDate() != null) {
				LightDateField orderPlacedDt = new LightDateField();
				orderPlacedDt.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
				orderPlacedDt.setDate(orderPlacedDateFrom.getDate());
				// Get the string fr correct database syntax for the loaded database format:
				String orderPlacedDateSearch = null;
				if(orderPlacedDateValue.getSelectedIndex() == dateValue_EQUAL) {
					orderPlacedDateSearch = "tblSalesOrder.OrderPlacedDate = " + orderPlacedDt.getDBQueryDate();
				}
				else if(orderPlacedDateValue.getSelectedIndex() == dateValue_LESS_THAN) {
					orderPlacedDateSearch = "tblSalesOrder.OrderPlacedDate < " + orderPlacedDt.getDBQueryDate();
				}
				else if(orderPlacedDateValue.getSelectedIndex() == dateValue_LESS_THAN_OR_EQUAL) {
					orderPlacedDateSearch = "tblSalesOrder.OrderPlacedDate <= " + orderPlacedDt.getDBQueryDate();
				}
				else if(orderPlacedDateValue.getSelectedIndex() == dateValue_GREATER_THAN) {
					orderPlacedDateSearch = "tblSalesOrder.OrderPlacedDate > " + orderPlacedDt.getDBQueryDate();
				}
				else if(orderPlacedDateValue.getSelectedIndex() == dateValue_GREATER_THAN_OR_EQUAL) {
					orderPlacedDateSearch = "tblSalesOrder.OrderPlacedDate >= " + orderPlacedDt.getDBQueryDate();
				}
				// The null check keeps an operator with no matching branch from adding an empty
				// condition.
				if(orderPlacedDateSearch != null) {
					if(whereClause == null) {
						whereClause = " where " + orderPlacedDateSearch;
					}
					else {
						whereClause += " and " + orderPlacedDateSearch;
					}
				}
			}
		}

		// Booked delivery date:
		if(bookedDeliveryDateValue.getSelectedIndex() == dateValue_BETWEEN) {
			if(bookedDeliveryDateFrom.getDate() != null && bookedDeliveryDateTo.getDate() != null) {
				LightDateField bookedDeliveryDtFrom = new LightDateField();
				bookedDeliveryDtFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
				bookedDeliveryDtFrom.setDate(bookedDeliveryDateFrom.getDate());
				LightDateField bookedDeliveryDtTo = new LightDateField();
				bookedDeliveryDtTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
				bookedDeliveryDtTo.setDate(bookedDeliveryDateTo.getDate());
				// Get the string fr correct database syntax for the loaded database format:
				String bookedDeliveryDateSearch = "tblSalesOrder.BookedDeliveryDate between " + bookedDeliveryDtFrom.getDBQueryDate() + " and " + bookedDeliveryDtTo.getDBQueryDate();
				if(whereClause == null) {
					whereClause = " where " + bookedDeliveryDateSearch;
				}
				else {
					whereClause += " and " + bookedDeliveryDateSearch;
				}
			}
		}
		else {
			// With an empty From date the booked delivery criterion is skipped whatever operator
			// is selected.
			if(bookedDeliveryDateFrom.getDate() != null) {
				LightDateField bookedDeliveryDt = new LightDateField();
				bookedDeliveryDt.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
				bookedDeliveryDt.setDate(bookedDeliveryDateFrom.getDate());
				// Get the string fr correct database syntax for the loaded database format:
				String bookedDeliveryDateSearch = null;
				if(bookedDeliveryDateValue.getSelectedIndex() == dateValue_EQUAL) {
					bookedDeliveryDateSearch = "tblSalesOrder.BookedDeliveryDate = " + bookedDeliveryDt.getDBQueryDate();
				}
				else if(bookedDeliveryDateValue.getSelectedIndex() == dateValue_LESS_THAN) {
					bookedDeliveryDateSearch = "tblSalesOrder.BookedDeliveryDate < " + bookedDeliveryDt.getDBQueryDate();
				}
				else if(bookedDeliveryDateValue.getSelectedIndex() == dateValue_LESS_THAN_OR_EQUAL) {
					bookedDeliveryDateSearch = "tblSalesOrder.BookedDeliveryDate <= " + bookedDeliveryDt.getDBQueryDate();
				}
				else if(bookedDeliveryDateValue.getSelectedIndex() == dateValue_GREATER_THAN) {
					bookedDeliveryDateSearch = "tblSalesOrder.BookedDeliveryDate > " + bookedDeliveryDt.getDBQueryDate();
				}
				else if(bookedDeliveryDateValue.getSelectedIndex() == dateValue_GREATER_THAN_OR_EQUAL) {
					bookedDeliveryDateSearch = "tblSalesOrder.BookedDeliveryDate >= " + bookedDeliveryDt.getDBQueryDate();
				}
				if(bookedDeliveryDateSearch != null) {
					if(whereClause == null) {
						whereClause = " where " + bookedDeliveryDateSearch;
					}
					else {
						whereClause += " and " + bookedDeliveryDateSearch;
					}
				}
			}
		}
		// Booking in reference:
		if(!bookingInReference.getText().equals("")) {
			if(whereClause == null) {
				whereClause = " where tblSalesOrder.BookingInReference like '%" + StringManager.SQLStringFormat(bookingInReference.getText()) + "%'";
			}
			else {
				whereClause += " and tblSalesOrder.BookingInReference like '%" + StringManager.SQLStringFormat(bookingInReference.getText()) + "%'";
			}
		}
		// Customer reference:
		if(!customerReference.getText().equals("")) {
			if(whereClause == null) {
				whereClause = " where tblSalesOrder.CustomerReference like '%" + StringManager.SQLStringFormat(customerReference.getText()) + "%'";
			}
			else {
				whereClause += " and tblSalesOrder.CustomerReference like '%" + StringManager.SQLStringFormat(customerReference.getText()) + "%'";
			}
		}
		// Invoice number:
		if(!invoiceNumber.getText().equals("")) {
			if(whereClause == null) {
				whereClause = " where tblSalesOrder.InvoiceNumber like '%" + StringManager.SQLStringFormat(invoiceNumber.getText()) + "%'";
			}
			else {
				whereClause += " and tblSalesOrder.InvoiceNumber like '%" + StringManager.SQLStringFormat(invoiceNumber.getText()) + "%'";
			}
		}
		// Back order:
		if(backOrder.getSelectedIndex() > 0) {
			if(backOrder.getSelectedIndex() == booleanValue_YES) {
				if(whereClause == null) {
					whereClause = " where tblSalesOrder.BackOrder = 'T'";
				}
				else {
					whereClause += " and tblSalesOrder.BackOrder = 'T'";
				}
			}
			else if(backOrder.getSelectedIndex() == booleanValue_NO) {
				if(whereClause == null) {
					whereClause = " where tblSalesOrder.BackOrder = 'F'";
				}
				else {
					whereClause += " and tblSalesOrder.BackOrder = 'F'";
				}
			}
		}
		// Customer to collect
		if(customerToCollect.getSelectedIndex() > 0) {
			if(customerToCollect.getSelectedIndex() == booleanValue_YES) {
				if(whereClause == null) {
					whereClause = " where tblSalesOrder.CustomerToCollect = 'T'";
				}
				else {
					whereClause += " and tblSalesOrder.CustomerToCollect = 'T'";
				}
			}
			else if(customerToCollect.getSelectedIndex() == booleanValue_NO) {
				if(whereClause == null) {
					whereClause = " where tblSalesOrder.CustomerToCollect = 'F'";
				}
				else {
					whereClause += " and tblSalesOrder.CustomerToCollect = 'F'";
				}
			}
		}
		// Samples:
		if(samples.getSelectedIndex() > 0) {
			if(samples.getSelectedIndex() == booleanValue_YES) {
				if(whereClause == null) {
					whereClause = " where tblSalesOrder.Samples = 'T'";
				}
				else {
					whereClause += " and tblSalesOrder.Samples = 'T'";
				}
			}
			else if(samples.getSelectedIndex() == booleanValue_NO) {
				if(whereClause == null) {
					whereClause = " where tblSalesOrder.Samples = 'F'";
				}
				else {
					whereClause += " and tblSalesOrder.Samples = 'F'";
				}
			}
		}
		// Retro:
		if(retro.getSelectedIndex() > 0) {
			if(retro.getSelectedIndex() == booleanValue_YES) {
				if(whereClause == null) {
					whereClause = " where tblSalesOrder.Retro = 'T'";
				}
				else {
					whereClause += " and tblSalesOrder.Retro = 'T'";
				}
			}
			else if(retro.getSelectedIndex() == booleanValue_NO) {
				if(whereClause == null) {
					whereClause = " where tblSalesOrder.Retro = 'F'";
				}
				else {
					whereClause += " and tblSalesOrder.Retro = 'F'";
				}
			}
		}
		// Re-Landed stock:
		if(reLandedStock.getSelectedIndex() > 0) {
			// Re-landed stock is not a flag on the order. Yes keeps orders with at least one item
			// where TotalBottlesReLanded > 0, and No keeps all other orders.
			if(reLandedStock.getSelectedIndex() == booleanValue_YES) {
				if(whereClause == null) {
					whereClause = " where tblSalesOrder.ID in (select SalesOrderID from tblSalesOrderItem where TotalBottlesReLanded > 0)";
				}
				else {
					whereClause += " and tblSalesOrder.ID in (select SalesOrderID from tblSalesOrderItem where TotalBottlesReLanded > 0)";
				}
			}
			else if(reLandedStock.getSelectedIndex() == booleanValue_NO) {
				if(whereClause == null) {
					whereClause = " where tblSalesOrder.ID not in (select SalesOrderID from tblSalesOrderItem where TotalBottlesReLanded > 0)";
				}
				else {
					whereClause += " and tblSalesOrder.ID not in (select SalesOrderID from tblSalesOrderItem where TotalBottlesReLanded > 0)";
				}
			}
		}
		// Transmitted to LCB:
		if(transmittedToLCB.getSelectedIndex() > 0) {
			// Yes means TransmittedToLCBFileID is non-zero; a file ID of 0 or none counts as No.
			if(transmittedToLCB.getSelectedIndex() == booleanValue_YES) {
				if(whereClause == null) {
					whereClause = " where tblSalesOrder.TransmittedToLCBFileID != 0";
				}
				else {
					whereClause += " and tblSalesOrder.TransmittedToLCBFileID != 0";
				}
			}
			else if(transmittedToLCB.getSelectedIndex() == booleanValue_NO) {
				if(whereClause == null) {
					whereClause = " where (tblSalesOrder.TransmittedToLCBFileID is null or tblSalesOrder.TransmittedToLCBFileID = 0)";
				}
				else {
					whereClause += " and (tblSalesOrder.TransmittedToLCBFileID is null or tblSalesOrder.TransmittedToLCBFileID = 0)";
				}
			}
		}
		// Received by LCB:
		if(receivedByLCB.getSelectedIndex() > 0) {
			// Same 'T' or 'F' flag pattern as back order.
			if(receivedByLCB.getSelectedIndex() == booleanValue_YES) {
				if(whereClause == null) {
					whereClause = " where tblSalesOrder.ReceivedByLCB = 'T'";
				}
				else {
					whereClause += " and tblSalesOrder.ReceivedByLCB = 'T'";
				}
			}
			else if(receivedByLCB.getSelectedIndex() == booleanValue_NO) {
				if(whereClause == null) {
					whereClause = " where tblSalesOrder.ReceivedByLCB = 'F'";
				}
				else {
					whereClause += " and tblSalesOrder.ReceivedByLCB = 'F'";
				}
			}
		}
		// Rotation number:
		if(!rotationNumber.getText().equals("")) {
			// Keeps orders with at least one item whose stock item has exactly this rotation
			// number. Items with no matching stock row get a null rotation number and never match.
			if(whereClause == null) {
				whereClause = " where tblSalesOrder.ID in (select tblSalesOrderItem.SalesOrderID from tblSalesOrderItem left join tblStockItem on tblStockItem.ID = tblSalesOrderItem.StockItemID where tblStockItem.RotationNumber = '" + StringManager.SQLStringFormat(rotationNumber.getText()) + "')";
			}
			else {
				whereClause += " and tblSalesOrder.ID in (select tblSalesOrderItem.SalesOrderID from tblSalesOrderItem left join tblStockItem on tblStockItem.ID = tblSalesOrderItem.StockItemID where tblStockItem.RotationNumber = '" + StringManager.SQLStringFormat(rotationNumber.getText()) + "')";
			}
		}

		// Product search values:
		String productWhereClause = getProductWhereClause();
        // getProductWhereClause returns either null or text starting with " where ", so it is
        // appended straight after the join. An order matches if any of its items meets every
        // product condition.
        if(productWhereClause != null) {
        	if(whereClause == null) {
				whereClause = " where tblSalesOrder.ID in (select tblSalesOrderItem.SalesOrderID from tblSalesOrderItem left join tblProduct on tblProduct.ID = tblSalesOrderItem.ProductID " + productWhereClause + ")";
			}
			else {
        		whereClause += " and tblSalesOrder.ID in (select tblSalesOrderItem.SalesOrderID from tblSalesOrderItem left join tblProduct on tblProduct.ID = tblSalesOrderItem.ProductID " + productWhereClause + ")";
			}
        }

		return whereClause;
	}

  //-------------------------------------

	public String getProductWhereClause() throws Exception {
		// Builds the same " where ... and ..." form over tblProduct columns only, or null when no
		// product criterion is set. Callers must have tblProduct in scope, as the subquery in
		// getWhereClause does.
		String whereClause = null;

		// Product code:
		if(!productCode.getText().equals("")) {
			// Exact match on the product code, unlike the like matches used for commodity code and
			// barcodes.
			if(whereClause == null) {
				whereClause = " where tblProduct.ProductCode = '" + StringManager.SQLStringFormat(productCode.getText()) + "'";
			}
			else {
				whereClause += " and tblProduct.ProductCode = '" + StringManager.SQLStringFormat(productCode.getText()) + "'";
			}
		}
		// Product:
		if(productName.getSelectedIndex() != 0) {
			// The product ID comes from the chosen name through the product vectors. An unknown
			// name gives 0.
			if(whereClause == null) {
				whereClause = " where tblProduct.ID = " + getProductID((String)productName.getSelectedItem());
			}
			else {
				whereClause += " and tblProduct.ID = " + getProductID((String)productName.getSelectedItem());
			}
		}
		// Supplier:
		if(supplier.getSelectedIndex() != 0) {
			if(whereClause == null) {
				whereClause = " where tblProduct.SupplierID = " + getSupplierID((String)supplier.getSelectedItem());
			}
			else {
				whereClause += " and tblProduct.SupplierID = " + getSupplierID((String)supplier.getSelectedItem());
			}
		}
		// Inactive:
		if(inactive.getSelectedIndex() > 0) {
			// Uses booleanValues positions like the order flags: YES gives 'T' and NO gives 'F'.
			if(inactive.getSelectedIndex() == booleanValue_YES) {
				if(whereClause == null) {
					whereClause = " where tblProduct.Inactive = 'T'";
				}
				else {
					whereClause += " and tblProduct.Inactive = 'T'";
				}
			}
			else if(inactive.getSelectedIndex() == booleanValue_NO) {
				if(whereClause == null) {
					whereClause = " where tblProduct.Inactive = 'F'";
				}
				else {
					whereClause += " and tblProduct.Inactive = 'F'";
				}
			}
		}
		// Brand:
		if(brand.getSelectedIndex() != 0) {
			// Filters on the brand's ID. The category list shown was already narrowed to this
			// brand by the brand listeners.
			if(whereClause == null) {
				whereClause = " where tblProduct.BrandID = " + getBrandID((String)brand.getSelectedItem());
			}
			else {
				whereClause += " and tblProduct.BrandID = " + getBrandID((String)brand.getSelectedItem());
			}
		}
		// Product category:
		if(productCategory.getSelectedIndex() != 0) {
			// The category ID is looked up in the category list as last loaded.
			if(whereClause == null) {
				whereClause = " where tblProduct.ProductCategoryID = " + getProductCategoryID((String)productCategory.getSelectedItem());
			}
			else {
				whereClause += " and tblProduct.ProductCategoryID = " + getProductCategoryID((String)productCategory.getSelectedItem());
			}
		}
		// Duty type:
		if(dutyType.getSelectedIndex() != 0) {
			// The selected position in Duty.dutyTypes is used as the ID, so entry 2 in the list
			// filters DutyTypeID = 2.
			if(whereClause == null) {
				whereClause = " where tblProduct.DutyTypeID = " + dutyType.getSelectedIndex();
			}
			else {
				whereClause += " and tblProduct.DutyTypeID = " + dutyType.getSelectedIndex();
			}
		}
		// Commodity code:
		if(!commodityCode.getText().equals("")) {
			// Commodity code and both barcodes match as substrings.
			if(whereClause == null) {
				whereClause = " where tblProduct.CommodityCode like '%" + StringManager.SQLStringFormat(commodityCode.getText()) + "%'";
			}
			else {
				whereClause += " and tblProduct.CommodityCode like '%" + StringManager.SQLStringFormat(commodityCode.getText()) + "%'";
			}
		}
		// Bottle barcode:
		if(!bottleBarcode.getText().equals("")) {
			if(whereClause == null) {
				whereClause = " where tblProduct.BottleBarcode like '%" + StringManager.SQLStringFormat(bottleBarcode.getText()) + "%'";
			}
			else {
				whereClause += " and tblProduct.BottleBarcode like '%" + StringManager.SQLStringFormat(bottleBarcode.getText()) + "%'";
			}
		}
		// Case barcode:
		if(!caseBarcode.getText().equals("")) {
			if(whereClause == null) {
				whereClause = " where tblProduct.CaseBarcode like '%" + StringManager.SQLStringFormat(caseBarcode.getText()) + "%'";
			}
			else {
				whereClause += " and tblProduct.CaseBarcode like '%" + StringManager.SQLStringFormat(caseBarcode.getText()) + "%'";
			}
		}
		// Returns null when none of the product fields are set, which makes getWhereClause skip
		// its product subquery.
		return whereClause;
	}

} // end of class
