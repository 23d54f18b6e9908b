/*
 * Builds the purchase order search form: a title area with the number and three lookups, a Details
 * tab and a Product(s) tab. init must run before the form is used: loadDropdowns fills each lookup
 * box and its parallel ID and name vectors from a table, and clear then selects the blank first
 * entry of each box. getWhereClause reads every field and joins the entered criteria with "and",
 * turning each lookup name back into its ID through getID. Product criteria become subqueries on
 * the item and stock tables.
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
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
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
import javax.swing.JTabbedPane;

/**
 * Title:		PurchaseOrderSearch
 * Description:	The search criteria for purchase orders. getWhereClause returns the criteria as a
 *				" where ..." clause on tblPurchaseOrder columns, or null when none is entered; the
 *				Purchase Orders screen appends it to its query of tblPurchaseOrder.
 */
class PurchaseOrderSearch extends JPanel {

	// Constant values (positions in the combo boxes, as in SalesOrderSearch):
	public static final String[] booleanValues = SalesOrderSearch.booleanValues;
	/**
	 * Apart from the between entry, the chosen entry's text is written straight into the SQL as
	 * the comparison operator by addDateCondition, so those entries must be valid SQL operators.
	 */
	public static final String[] dateValues = SalesOrderSearch.dateValues;

	// General settings:
	private Object parent;
	/**
	 * Owner of the error message dialogs shown for a bad date or a failed list load.
	 */
	private JFrame parentFrame;

	// Purchase order components:
	private FormattedTextField purchaseOrderNumber;
	/**
	 * Lookup boxes start with an empty list; getList supplies the names and keeps the matching IDs
	 * in the vectors below.
	 */
	private AutoCompleteComboBox supplierName;
	private AutoCompleteComboBox shippingCompanyName;
	private AutoCompleteComboBox warehouseName;
	/**
	 * Each date criterion uses an operator box, a From date, and an "and:" label with a To date
	 * that are shown only for between.
	 */
	private JComboBox placedWithSupplierDateValue;
	private JDateChooser placedWithSupplierDateFrom;
	private JLabel placedWithSupplierDateToLabel;
	private JDateChooser placedWithSupplierDateTo;
	private JComboBox expectedDeliveryDateValue;
	private JDateChooser expectedDeliveryDateFrom;
	private JLabel expectedDeliveryDateToLabel;
	private JDateChooser expectedDeliveryDateTo;
	private TextField warehouseReference;
	private TextField AADNumber;
	private TextField supplierInvoiceNumber;
	private TextField transportInvoiceNumber;
	/**
	 * The selected index itself is the value compared with the stored ContainerType.
	 */
	private JComboBox containerType;
	private JComboBox dutyPaid;
	/**
	 * Delivered and landed test whether a date has been entered, not a stored flag.
	 */
	private JComboBox delivered;
	private JComboBox landed;

	// Product components:
	private TextField productCode;
	private AutoCompleteComboBox productName;
	private TextField rotationNumber;

	// Database reference vectors (index 0 is the blank entry, ID 0):
	private Vector<Integer> supplierIDs = new Vector<Integer>();
	/**
	 * Entry i of a names vector is the name of ID i in its IDs vector; getID relies on this
	 * pairing.
	 */
	private Vector<String> supplierNames = new Vector<String>();
	private Vector<Integer> shippingCompanyIDs = new Vector<Integer>();
	private Vector<String> shippingCompanyNames = new Vector<String>();
	private Vector<Integer> warehouseIDs = new Vector<Integer>();
	private Vector<String> warehouseNames = new Vector<String>();
	private Vector<Integer> productIDs = new Vector<Integer>();
	private Vector<String> productNames = new Vector<String>();

	/**
	 * The boxes are built here but stay empty until init loads them.
	 */
	PurchaseOrderSearch(Object parent, JFrame parentFrame) {
		super();
		this.parent = parent;
		this.parentFrame = parentFrame;
		setupPanel();
	}

	/**
	 * Creates every field used by clear, addKeyListener and getWhereClause, partly here and partly
	 * in detailsPanel and productsPanel. Those methods would fail on null fields if called before
	 * this.
	 */
	private void setupPanel() {
		purchaseOrderNumber = new FormattedTextField(8);
		supplierName = lookupBox();
		shippingCompanyName = lookupBox();
		warehouseName = lookupBox();

		JPanel row0Panel = new JPanel();
		row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		row0Panel.add(new JLabel("Number:"));
		// A blank spacer label that pushes "Supplier:" over its box.
		row0Panel.add(new JLabel("                    "));
		row0Panel.add(new JLabel("Supplier:"));
		row0Panel.setBorder(new javax.swing.border.EmptyBorder(0, 5, 0, 5));
		JPanel row1Panel = new JPanel();
		row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		row1Panel.add(purchaseOrderNumber);
		row1Panel.add(supplierName);
		JPanel row2Panel = new JPanel();
		// Two equal grid cells place the two labels above the two boxes of the next row.
		row2Panel.setLayout(new GridLayout(1, 2, 5, 0));
		row2Panel.add(new JLabel("Shipping company:"));
		row2Panel.add(new JLabel("Warehouse:"));
		row2Panel.setBorder(new javax.swing.border.EmptyBorder(0, 5, 0, 5));
		JPanel row3Panel = new JPanel();
		row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		row3Panel.add(shippingCompanyName);
		row3Panel.add(warehouseName);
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

		JTabbedPane purchaseOrderPane = new JTabbedPane();
		purchaseOrderPane.add("Details", detailsPanel());
		purchaseOrderPane.add("Product(s)", productsPanel());

		setLayout(new BorderLayout(0, 10));
		add(titlePanel, BorderLayout.NORTH);
		add(purchaseOrderPane, BorderLayout.CENTER);
		setBorder(new javax.swing.border.EmptyBorder(5, 5, 5, 5));
	}

	/**
	 * Editable and strict, with white background; the list is supplied later by getList.
	 */
	private AutoCompleteComboBox lookupBox() {
		AutoCompleteComboBox box = new AutoCompleteComboBox(new Vector<String>());
		box.setEditable(true);
		box.setBackground(Color.white);
		box.setStrict(true);
		return box;
	}

	/**
	 * A date chooser that offers today and no date buttons in its calendar.
	 */
	private JDateChooser dateChooser() {
		JDateChooser date = new JDateChooser();
		date.getJCalendar().setNullDateButtonVisible(true);
		date.getJCalendar().setTodayButtonVisible(true);
		date.setPreferredSize(new Dimension(140, 20));
		((JTextFieldDateEditor)date.getDateEditor()).addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent evt) {
				JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
				try {
					// Text typed into the editor is parsed by Params.getDate when focus leaves and
					// written back as the chooser's date.
					dateField.setDate(Params.getDate(dateField.getText()));
				}
				catch(Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					// On a parse error the message is shown and focus returns to the field, so the
					// text must be corrected before moving on.
					dateField.requestFocus();
				}
			}
		});
		return date;
	}

	/**
	 * Positions follow SalesOrderSearch.booleanValue_YES and booleanValue_NO; any other index adds
	 * no condition.
	 */
	private JComboBox booleanBox() {
		JComboBox box = new JComboBox(booleanValues);
		box.setPreferredSize(new Dimension(50, 20));
		return box;
	}

	/**
	 * An operator box whose "between" shows the "and:" label and the To date.
	 */
	private JComboBox dateValueBox(final JLabel toLabel, final JDateChooser to) {
		// Final so that the listener can read the box, the label and the To date.
		final JComboBox box = new JComboBox(dateValues);
		box.setEditable(false);
		box.setBackground((new JPanel()).getBackground());
		box.setPreferredSize(new Dimension(70, 20));
		box.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// For example, choosing between shows "and:" and the To date; any other operator
				// hides both again.
				boolean between = box.getSelectedIndex() == SalesOrderSearch.dateValue_BETWEEN;
				toLabel.setVisible(between);
				to.setVisible(between);
			}
		});
		// Hidden at the start; only the listener shows them.
		toLabel.setVisible(false);
		to.setVisible(false);
		return box;
	}

	/**
	 * Lays the components out left to right with no gaps, as one row of the fields grid.
	 */
	private JPanel fieldPanel(java.awt.Component... components) {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		for (java.awt.Component component : components) {
			panel.add(component);
		}
		return panel;
	}

	private JPanel detailsPanel() {
		placedWithSupplierDateFrom = dateChooser();
		placedWithSupplierDateToLabel = new JLabel("  and: ");
		placedWithSupplierDateTo = dateChooser();
		placedWithSupplierDateValue = dateValueBox(placedWithSupplierDateToLabel, placedWithSupplierDateTo);
		expectedDeliveryDateFrom = dateChooser();
		expectedDeliveryDateToLabel = new JLabel("  and: ");
		expectedDeliveryDateTo = dateChooser();
		expectedDeliveryDateValue = dateValueBox(expectedDeliveryDateToLabel, expectedDeliveryDateTo);
		warehouseReference = new TextField(12);
		AADNumber = new TextField(10);
		supplierInvoiceNumber = new TextField(12);
		transportInvoiceNumber = new TextField(12);
		containerType = new JComboBox(ShippingCompanyCosts.containerTypes);
		containerType.setPreferredSize(new Dimension(70, 20));
		dutyPaid = booleanBox();
		delivered = booleanBox();
		landed = booleanBox();

		// The labels and the fields are two grids of the same rows, filled in the same order.
		JPanel labelsPanel = new JPanel();
		// The labels and fields grids both have 11 rows, so a new row means one more add in each
		// and both counts raised.
		labelsPanel.setLayout(new GridLayout(11, 0, 0, 7));
		labelsPanel.add(new JLabel("Placed with supplier: "));
		labelsPanel.add(new JLabel("Expected delivery: "));
		labelsPanel.add(new JLabel("Warehouse reference: "));
		labelsPanel.add(new JLabel("AAD number: "));
		labelsPanel.add(new JLabel("Supplier invoice number: "));
		labelsPanel.add(new JLabel("Transport invoice number: "));
		labelsPanel.add(new JLabel("Container type: "));
		labelsPanel.add(new JLabel("Duty paid: "));
		labelsPanel.add(new JLabel("Delivered to warehouse: "));
		labelsPanel.add(new JLabel("Landed at warehouse: "));
		// An empty row that matches the empty last row of the fields grid.
		labelsPanel.add(new JLabel());

		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new GridLayout(11, 0, 0, 3));
		fieldsPanel.add(fieldPanel(placedWithSupplierDateValue, new JLabel("  "), placedWithSupplierDateFrom, placedWithSupplierDateToLabel, placedWithSupplierDateTo));
		fieldsPanel.add(fieldPanel(expectedDeliveryDateValue, new JLabel("  "), expectedDeliveryDateFrom, expectedDeliveryDateToLabel, expectedDeliveryDateTo));
		fieldsPanel.add(fieldPanel(warehouseReference));
		fieldsPanel.add(fieldPanel(AADNumber));
		fieldsPanel.add(fieldPanel(supplierInvoiceNumber));
		fieldsPanel.add(fieldPanel(transportInvoiceNumber));
		fieldsPanel.add(fieldPanel(containerType));
		fieldsPanel.add(fieldPanel(dutyPaid));
		fieldsPanel.add(fieldPanel(delivered));
		fieldsPanel.add(fieldPanel(landed));
		fieldsPanel.add(new JLabel());

		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		detailsPanel.add(labelsPanel);
		detailsPanel.add(fieldsPanel);
		detailsPanel.setBorder(new javax.swing.border.EmptyBorder(5, 5, 5, 0));
		return detailsPanel;
	}

	/**
	 * Same label and field grid layout as the Details tab, with three rows.
	 */
	private JPanel productsPanel() {
		productCode = new TextField(8);
		productName = lookupBox();
		rotationNumber = new TextField(14);

		JPanel labelsPanel = new JPanel();
		labelsPanel.setLayout(new GridLayout(3, 0, 0, 7));
		labelsPanel.add(new JLabel("Code: "));
		labelsPanel.add(new JLabel("Name: "));
		labelsPanel.add(new JLabel("Rotation number: "));

		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new GridLayout(3, 0, 0, 3));
		fieldsPanel.add(fieldPanel(productCode));
		fieldsPanel.add(fieldPanel(productName));
		fieldsPanel.add(fieldPanel(rotationNumber));

		JPanel productsPanel = new JPanel();
		productsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		productsPanel.add(labelsPanel);
		productsPanel.add(fieldsPanel);
		productsPanel.setBorder(new javax.swing.border.EmptyBorder(5, 5, 5, 0));
		return productsPanel;
	}

	//-------------------------------------
	// Database connection methods
	//-------------------------------------

	/**
	 * Fills the parallel ID and name lists from the query (ID, Name) behind a blank entry and
	 * hands the names to the box, keeping its current choice.
	 */
	private void getList(String query, Vector<Integer> ids, Vector<String> names, AutoCompleteComboBox box, int width) throws Exception {
		// Cleared first so that a reload replaces the lists rather than adding to them.
		ids.removeAllElements();
		names.removeAllElements();
		// The blank entry is added before the query, so index 0 exists even when the query fails.
		ids.addElement(new Integer(0));
		names.addElement("");

		try {
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			while (resultSet.next()) {
				String name = resultSet.getString(2);
				ids.addElement(new Integer(resultSet.getInt(1)));
				// Names are trimmed before display; a null name stays null.
				names.addElement(name == null ? null : name.trim());
			}
			resultSet.close();
		}
		catch (SQLException ex) {
			// The SQL state and vendor code are added to the message that loadDropdowns shows.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// The current choice is read before setDataList replaces the list and is selected again
		// afterwards, so a reload keeps it.
		String currValue = (String)box.getSelectedItem();
		box.setDataList(names);
		if(currValue != null) {
			box.setSelectedItem(currValue);
		}
		box.setPreferredSize(new Dimension(width, 20));
	}

	/**
	 * Uses the first matching name, so duplicate names all give the first one's ID. A name not in
	 * the list gives 0, the ID of the blank entry.
	 */
	private int getID(Vector<Integer> ids, Vector<String> names, String name) {
		int index = names.indexOf(name);
		return (index < 0) ? 0 : ids.elementAt(index).intValue();
	}

	/**
	 * The first failing query stops the remaining lists from loading; the error is shown and not
	 * thrown.
	 */
	public void loadDropdowns() {
		try {
			// The suppliers are those of products (SupplierType 1), as PurchaseOrder lists them.
			getList(" select ID, Name from tblSupplier where SupplierType = 1 order by Name", supplierIDs, supplierNames, supplierName, 300);
			getList(" select ID, Name from tblShippingCompany order by Name", shippingCompanyIDs, shippingCompanyNames, shippingCompanyName, 200);
			getList(" select ID, Name from tblWarehouse order by Name", warehouseIDs, warehouseNames, warehouseName, 200);
			getList(" select ID, ProductName from tblProduct order by ProductName", productIDs, productNames, productName, 300);
		}
		catch (Exception ex) {
			JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Dropdowns load before clear so that clear can select the blank entry at index 0 in each
	 * lookup box.
	 */
	public void init() {
		purchaseOrderNumber.setFormatStyle((byte) 0);
		loadDropdowns();
		clear();
	}

	public void clear() {
		purchaseOrderNumber.setText("");
		// Index 0 is the blank entry that getList adds.
		supplierName.setSelectedIndex(0);
		shippingCompanyName.setSelectedIndex(0);
		warehouseName.setSelectedIndex(0);
		placedWithSupplierDateValue.setSelectedIndex(0);
		placedWithSupplierDateFrom.setDate(null);
		placedWithSupplierDateTo.setDate(null);
		expectedDeliveryDateValue.setSelectedIndex(0);
		expectedDeliveryDateFrom.setDate(null);
		expectedDeliveryDateTo.setDate(null);
		warehouseReference.setText("");
		AADNumber.setText("");
		supplierInvoiceNumber.setText("");
		transportInvoiceNumber.setText("");
		containerType.setSelectedIndex(0);
		dutyPaid.setSelectedIndex(0);
		delivered.setSelectedIndex(0);
		landed.setSelectedIndex(0);
		productCode.setText("");
		productName.setSelectedIndex(0);
		rotationNumber.setText("");

		purchaseOrderNumber.requestFocus();
	}

	/**
	 * Not passed to the panel itself; the listener goes to each input field instead, so a new
	 * field must be added here to get it too.
	 */
	public void addKeyListener(KeyListener l) {
		purchaseOrderNumber.addKeyListener(l);
		supplierName.addKeyListener(l);
		shippingCompanyName.addKeyListener(l);
		warehouseName.addKeyListener(l);
		placedWithSupplierDateValue.addKeyListener(l);
		placedWithSupplierDateFrom.addKeyListener(l);
		placedWithSupplierDateTo.addKeyListener(l);
		expectedDeliveryDateValue.addKeyListener(l);
		expectedDeliveryDateFrom.addKeyListener(l);
		expectedDeliveryDateTo.addKeyListener(l);
		warehouseReference.addKeyListener(l);
		AADNumber.addKeyListener(l);
		supplierInvoiceNumber.addKeyListener(l);
		transportInvoiceNumber.addKeyListener(l);
		containerType.addKeyListener(l);
		dutyPaid.addKeyListener(l);
		delivered.addKeyListener(l);
		landed.addKeyListener(l);
		productCode.addKeyListener(l);
		productName.addKeyListener(l);
		rotationNumber.addKeyListener(l);
	}

	/**
	 * Focus goes to the number field, the first field of the form.
	 */
	public void requestFocus() {
		purchaseOrderNumber.requestFocus();
	}

	/**
	 * The first condition opens the clause and later ones are joined with and; for example,
	 * conditions a and b give " where a and b".
	 */
	private static String addCondition(String whereClause, String condition) {
		return (whereClause == null) ? " where " + condition : whereClause + " and " + condition;
	}

	/**
	 * The date condition on the column for the operator chosen, as SalesOrderSearch builds it:
	 * "between" needs both dates, the other operators use the From date; no date, no condition.
	 */
	private static String addDateCondition(String whereClause, String column, JComboBox value, JDateChooser from, JDateChooser to) {
		// Without a From date no condition is added, even for between when a To date is set.
		if (from.getDate() == null) return whereClause;
		LightDateField fromDate = new LightDateField();
		fromDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
		fromDate.setDate(from.getDate());
		if (value.getSelectedIndex() == SalesOrderSearch.dateValue_BETWEEN) {
			// Between needs both dates; with only From set, the criterion is dropped.
			if (to.getDate() == null) return whereClause;
			LightDateField toDate = new LightDateField();
			toDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			toDate.setDate(to.getDate());
			// Both dates are converted with the application's date format settings into the
			// database query form.
			return addCondition(whereClause, column + " between " + fromDate.getDBQueryDate() + " and " + toDate.getDBQueryDate());
		}
		// For any other operator the operator text from dateValues sits between the column and the
		// From date.
		return addCondition(whereClause, column + " " + dateValues[value.getSelectedIndex()] + " " + fromDate.getDBQueryDate());
	}

	/**
	 * Yes and No of a flag stored as 'T' / 'F'.
	 */
	private static String addFlagCondition(String whereClause, String column, JComboBox value) {
		// Yes matches 'T' and No matches 'F'; the blank choice adds nothing.
		if (value.getSelectedIndex() == SalesOrderSearch.booleanValue_YES) return addCondition(whereClause, column + " = 'T'");
		if (value.getSelectedIndex() == SalesOrderSearch.booleanValue_NO) return addCondition(whereClause, column + " = 'F'");
		return whereClause;
	}

	/**
	 * Yes and No of a date being entered.
	 */
	private static String addDateSetCondition(String whereClause, String column, JComboBox value) {
		// Yes matches rows where the date is set and No matches rows where it is null.
		if (value.getSelectedIndex() == SalesOrderSearch.booleanValue_YES) return addCondition(whereClause, column + " is not null");
		if (value.getSelectedIndex() == SalesOrderSearch.booleanValue_NO) return addCondition(whereClause, column + " is null");
		return whereClause;
	}

	/**
	 * Wraps the formatted text in % on both sides, so text ABC gives '%ABC%' and matches ABC
	 * anywhere in the column.
	 */
	private static String like(TextField field) {
		return "'%" + StringManager.SQLStringFormat(field.getText()) + "%'";
	}

	/**
	 * Returns null when nothing is entered, so the caller can run its query unfiltered.
	 */
	public String getWhereClause() throws Exception {
		// The number and the product code need an exact match, references and invoice numbers
		// match anywhere in the stored value. The lookups go in as IDs.
		String whereClause = null;

		// An exact match on the formatted number text.
		if(!purchaseOrderNumber.getText().equals("")) {
			whereClause = addCondition(whereClause, "tblPurchaseOrder.PurchaseOrderNumber = '" + StringManager.SQLStringFormat(purchaseOrderNumber.getText()) + "'");
		}
		// Index 0 is the blank entry, so only a named choice adds a condition, using the ID getID
		// maps that name to.
		if(supplierName.getSelectedIndex() > 0) {
			whereClause = addCondition(whereClause, "tblPurchaseOrder.SupplierID = " + getID(supplierIDs, supplierNames, (String)supplierName.getSelectedItem()));
		}
		if(shippingCompanyName.getSelectedIndex() > 0) {
			whereClause = addCondition(whereClause, "tblPurchaseOrder.ShippingCompanyID = " + getID(shippingCompanyIDs, shippingCompanyNames, (String)shippingCompanyName.getSelectedItem()));
		}
		if(warehouseName.getSelectedIndex() > 0) {
			whereClause = addCondition(whereClause, "tblPurchaseOrder.WarehouseID = " + getID(warehouseIDs, warehouseNames, (String)warehouseName.getSelectedItem()));
		}
		// Each date pair adds at most one condition, following the rules of addDateCondition.
		whereClause = addDateCondition(whereClause, "tblPurchaseOrder.PlacedWithSupplierDate", placedWithSupplierDateValue, placedWithSupplierDateFrom, placedWithSupplierDateTo);
		whereClause = addDateCondition(whereClause, "tblPurchaseOrder.ExpectedDeliveryDate", expectedDeliveryDateValue, expectedDeliveryDateFrom, expectedDeliveryDateTo);
		if(!warehouseReference.getText().equals("")) {
			whereClause = addCondition(whereClause, "tblPurchaseOrder.WarehouseReference like " + like(warehouseReference));
		}
		if(!AADNumber.getText().equals("")) {
			whereClause = addCondition(whereClause, "tblPurchaseOrder.AADNumber like " + like(AADNumber));
		}
		if(!supplierInvoiceNumber.getText().equals("")) {
			whereClause = addCondition(whereClause, "tblPurchaseOrder.SupplierInvoiceNumber like " + like(supplierInvoiceNumber));
		}
		if(!transportInvoiceNumber.getText().equals("")) {
			whereClause = addCondition(whereClause, "tblPurchaseOrder.TransportInvoiceNumber like " + like(transportInvoiceNumber));
		}
		// The stored container type is the index in ShippingCompanyCosts.containerTypes.
		if(containerType.getSelectedIndex() > 0) {
			// For example, the third container type, at index 2, gives ContainerType = 2.
			whereClause = addCondition(whereClause, "tblPurchaseOrder.ContainerType = " + containerType.getSelectedIndex());
		}
		whereClause = addFlagCondition(whereClause, "tblPurchaseOrder.DutyPaid", dutyPaid);
		// Delivered and landed test whether their dates are set, not a stored flag.
		whereClause = addDateSetCondition(whereClause, "tblPurchaseOrder.DeliveredToWarehouseDate", delivered);
		whereClause = addDateSetCondition(whereClause, "tblPurchaseOrder.LandedAtWarehouseDate", landed);

		// Product search values: an order matches when one of its items does.
		String productWhereClause = null;
		// Product criteria build a clause of their own, which starts with " where " like the main
		// one.
		if(!productCode.getText().equals("")) {
			productWhereClause = addCondition(productWhereClause, "tblProduct.ProductCode = '" + StringManager.SQLStringFormat(productCode.getText()) + "'");
		}
		if(productName.getSelectedIndex() > 0) {
			productWhereClause = addCondition(productWhereClause, "tblProduct.ID = " + getID(productIDs, productNames, (String)productName.getSelectedItem()));
		}
		// The product clause, including its leading " where ", follows the join directly, so the
		// subquery selects only the order IDs of matching items.
		if(productWhereClause != null) {
			whereClause = addCondition(whereClause, "tblPurchaseOrder.ID in (select tblPurchaseOrderItem.PurchaseOrderID from tblPurchaseOrderItem left join tblProduct on tblProduct.ID = tblPurchaseOrderItem.ProductID" + productWhereClause + ")");
		}
		// The rotation number is held on the stock item the order created.
		if(!rotationNumber.getText().equals("")) {
			// Matches orders whose ID appears on a stock item with exactly this rotation number.
			whereClause = addCondition(whereClause, "tblPurchaseOrder.ID in (select PurchaseOrderID from tblStockItem where RotationNumber = '" + StringManager.SQLStringFormat(rotationNumber.getText()) + "')");
		}

		// The clause begins with " where " so the caller can append it to a query on
		// tblPurchaseOrder.
		return whereClause;
	}
}
