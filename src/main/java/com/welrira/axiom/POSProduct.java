/*
 * A Swing panel for viewing and editing one POS product row in tblPOSProduct, with read-only stock
 * totals drawn from tblPOSStock and tblCustomerPOS. init() loads the supplier, brand and category
 * lookups into parallel ID and name vectors that back the combo boxes, then clears the form.
 * find() fills the fields for productID, save() inserts or updates that row, and modified()
 * compares the fields with the stored row. The previous and next buttons ask modified() before
 * moving and then call actionSave, previousRecord or nextRecord on the parent object by
 * reflection. The lookups must be loaded before find or save, because names and IDs are mapped
 * through those vectors.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.NumberField;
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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyListener;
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
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

class POSProduct extends JPanel {
	/**
	 * Target of the reflective calls in actionSave, previousRecord and nextRecord, so its class
	 * must declare public no-argument methods with those names.
	 */
	private Object parent;
	private JFrame parentFrame;
	private boolean showNavigation;
	/**
	 * Key of the row being edited. clear() resets it to 0, find(long, ...) sets it, and save()
	 * replaces it with a generated ID when it inserts.
	 */
	private long productID;
	private JButton previous = new JButton(Images.upIcon);
	private JButton next = new JButton(Images.downIcon);
	private TextField productCode = new TextField(7);
	private TextField description = new TextField(50);
	private AutoCompleteComboBox supplier = new AutoCompleteComboBox(
			new Vector<String>());
	private JCheckBox inactive = new JCheckBox("Inactive", false);
	private AutoCompleteComboBox brand = new AutoCompleteComboBox(
			new Vector<String>());
	private AutoCompleteComboBox productCategory = new AutoCompleteComboBox(
			new Vector<String>());
	private AmountField purchasePrice = new AmountField(6);
	private NumberField qtyInStock = new NumberField(5);
	private NumberField qtyWithCustomers = new NumberField(5);
	/**
	 * Parallel to supplierNames: the same index in both vectors gives one supplier. After
	 * getSuppliers, index 0 always holds ID 0 with an empty name, so a blank selection maps to ID
	 * 0.
	 */
	private Vector<Integer> supplierIDs = new Vector<Integer>();
	private Vector<String> supplierNames = new Vector<String>();
	/**
	 * Parallel to brandNames, with the same blank entry at index 0 as the supplier vectors.
	 */
	private Vector<Integer> brandIDs = new Vector<Integer>();
	private Vector<String> brandNames = new Vector<String>();
	/**
	 * Parallel to productCategoryNames, with the same blank entry at index 0 as the supplier
	 * vectors.
	 */
	private Vector<Integer> productCategoryIDs = new Vector<Integer>();
	private Vector<String> productCategoryNames = new Vector<String>();
	/**
	 * True only while find() is filling the fields. The supplier listener skips recording a new
	 * currentSupplierIndex while it is set.
	 */
	private boolean finding = false;
	/**
	 * Set by a successful find() or save(). modified() compares against the database only when it
	 * is true; otherwise it compares against empty defaults.
	 */
	private boolean foundProduct = false;
	/**
	 * Index of the supplier whose currency symbol was last applied. The supplier listeners compare
	 * the current selection with it to decide whether the symbol needs reloading.
	 */
	private int currentSupplierIndex = 0;

	/**
	 * Builds the layout at once, but loads no data. init() must run before the combo boxes have
	 * any entries.
	 */
	POSProduct(Object parent, JFrame parentFrame, boolean showNavigation) {
		this.parent = parent;
		this.parentFrame = parentFrame;
		this.showNavigation = showNavigation;
		setupPanel();
	}

	private void setupPanel() {
		previous.setPreferredSize(new Dimension(22, 22));
		previous.setMaximumSize(new Dimension(22, 22));
		previous.setToolTipText("Previous record");
		// When the form has unsaved changes, the user chooses Yes to save through the parent and
		// then move, No to move without saving, or Cancel (or closing the dialog) to stay. Any
		// exception from saving or moving is shown in an error dialog.
		previous.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					if (modified()) {
						int option = JOptionPane.showConfirmDialog(parentFrame,
								"Do you want to save the changes made",
								"Save Changes", JOptionPane.YES_NO_CANCEL_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						if (option == JOptionPane.YES_OPTION) {
							actionSave();
						} else if (option != JOptionPane.NO_OPTION) {
							return;
						}
					}
					previousRecord();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(),
							"Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		next.setPreferredSize(new Dimension(22, 22));
		next.setMaximumSize(new Dimension(22, 22));
		next.setToolTipText("Next record");
		// Mirrors the previous button, but moves with nextRecord.
		next.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					if (modified()) {
						int option = JOptionPane.showConfirmDialog(parentFrame,
								"Do you want to save the changes made",
								"Save Changes", JOptionPane.YES_NO_CANCEL_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						if (option == JOptionPane.YES_OPTION) {
							actionSave();
						} else if (option != JOptionPane.NO_OPTION) {
							return;
						}
					}
					nextRecord();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(),
							"Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		supplier.setEditable(true);
		supplier.setBackground(Color.white);
		supplier.setStrict(true);
		// Runs when the selection changes to a supplier other than the one last recorded. It
		// reloads the purchase price currency symbol for the selected supplier's name. A name not
		// in the list maps to ID 0, which finds no currency and leaves the symbol empty.
		supplier.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (supplier.getSelectedIndex() != currentSupplierIndex) {
					if (!finding
							&& (supplier.getSelectedIndex() != currentSupplierIndex)) {
						currentSupplierIndex = supplier.getSelectedIndex();
					}
					long supplierID = getSupplierID((String) supplier
							.getSelectedItem());
					try {
						setSupplierCurrency(supplierID);
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(parentFrame,
								ex.getMessage(), "Error",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});

		// Covers a selection that changes while typing in the editor without a new index being
		// recorded. On focus loss, the currency is refreshed whenever the index differs from
		// currentSupplierIndex.
		supplier.getEditor().getEditorComponent()
				.addFocusListener(new FocusAdapter() {
					public void focusLost(FocusEvent fe) {
						if (supplier.getSelectedIndex() != currentSupplierIndex) {
							long supplierID = getSupplierID((String) supplier
									.getSelectedItem());
							try {
								setSupplierCurrency(supplierID);
							} catch (Exception ex) {
								JOptionPane.showMessageDialog(parentFrame,
										ex.getMessage(), "Error",
										JOptionPane.ERROR_MESSAGE);
							}
						}
					}
				});

		JPanel navigationPanel = new JPanel();
		navigationPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		navigationPanel.add(previous);
		navigationPanel.add(next);
		navigationPanel.setBorder(new EmptyBorder(0, 10, 0, 0));

		JPanel row0Panel = new JPanel();
		row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// Under the Mac look and feel on macOS, the labels get different spacer text so that they
		// stay above their fields. The same check picks the grid gaps in setupDetailsPanel.
		if ((Params.opSystem == Params.OS_MAC)
				&& (Params.applicationLF == Params.MAC_LF)) {
			row0Panel.add(new JLabel(" Code:"));
			row0Panel.add(new JLabel("              "));
			row0Panel.add(new JLabel("Description:"));
		} else {
			row0Panel.add(new JLabel("Code:"));
			row0Panel.add(new JLabel("                  "));
			row0Panel.add(new JLabel("Description:"));
		}
		row0Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

		JPanel row1Panel = new JPanel();
		row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		row1Panel.add(productCode);
		row1Panel.add(description);
		// The previous and next buttons are shown only when the panel was built with
		// showNavigation.
		if (showNavigation)
			row1Panel.add(navigationPanel);

		JPanel row2Panel = new JPanel();
		row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		if ((Params.opSystem == Params.OS_MAC)
				&& (Params.applicationLF == Params.MAC_LF)) {
			row2Panel.add(new JLabel(" Supplier:"));
		} else {
			row2Panel.add(new JLabel("Supplier:"));
		}
		row2Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

		JPanel row3Panel = new JPanel();
		row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		row3Panel.add(supplier);
		row3Panel.add(new JLabel("  "));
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
		titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		titlePanel.add(titleBox1);

		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new BorderLayout());
		detailsPanel.add(titlePanel, BorderLayout.NORTH);

		// The tabbed pane holds a single Details tab, built by setupDetailsPanel.
		JTabbedPane productPane = new JTabbedPane();
		productPane.add("Details", setupDetailsPanel());

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		topPanel.add(detailsPanel, BorderLayout.NORTH);

		setLayout(new BorderLayout(0, 10));
		add(topPanel, BorderLayout.NORTH);
		add(productPane, BorderLayout.CENTER);

		setBorder(new EmptyBorder(5, 5, 5, 5));
	}

	private JPanel setupDetailsPanel() {
		brand.setEditable(true);
		brand.setBackground(Color.white);
		brand.setFont(brand.getFont().deriveFont(Font.PLAIN));
		brand.setStrict(true);
		productCategory.setEditable(true);
		productCategory.setBackground(Color.white);
		productCategory.setFont(productCategory.getFont()
				.deriveFont(Font.PLAIN));
		productCategory.setStrict(true);
		// Both quantity fields are display-only: find() fills them from sums over other tables,
		// and save() never writes them.
		qtyInStock.setEditable(false);
		qtyWithCustomers.setEditable(false);

		JPanel brandPanel = new JPanel();
		brandPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		brandPanel.add(brand);
		JPanel productCategoryPanel = new JPanel();
		productCategoryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		productCategoryPanel.add(productCategory);
		JPanel purchasePricePanel = new JPanel();
		purchasePricePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		purchasePricePanel.add(purchasePrice);
		JPanel qtyInStockPanel = new JPanel();
		qtyInStockPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		qtyInStockPanel.add(qtyInStock);
		JPanel qtyWithCustomersPanel = new JPanel();
		qtyWithCustomersPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		qtyWithCustomersPanel.add(qtyWithCustomers);

		// Labels and fields sit in separate three-row grids placed side by side. The vertical gaps
		// differ between the two grids so that each label lines up with its field's row.
		JPanel labelsPanel1 = new JPanel();
		if ((Params.opSystem == Params.OS_MAC)
				&& (Params.applicationLF == Params.MAC_LF)) {
			labelsPanel1.setLayout(new GridLayout(3, 0, 0, 10));
		} else {
			labelsPanel1.setLayout(new GridLayout(3, 0, 0, 7));
		}
		labelsPanel1.add(new JLabel("Brand: "));
		labelsPanel1.add(new JLabel("Category: "));
		labelsPanel1.add(new JLabel("Purchase price: "));
		
		JPanel fieldsPanel1 = new JPanel();
		if ((Params.opSystem == Params.OS_MAC)
				&& (Params.applicationLF == Params.MAC_LF)) {
			fieldsPanel1.setLayout(new GridLayout(3, 0, 0, 0));
		} else {
			fieldsPanel1.setLayout(new GridLayout(3, 0, 0, 3));
		}
		fieldsPanel1.add(brandPanel);
		fieldsPanel1.add(productCategoryPanel);
		fieldsPanel1.add(purchasePricePanel);

		JPanel detailsPanel1 = new JPanel();
		detailsPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		detailsPanel1.add(labelsPanel1);
		detailsPanel1.add(fieldsPanel1);

		JPanel labelsPanel2 = new JPanel();
		if ((Params.opSystem == Params.OS_MAC)
				&& (Params.applicationLF == Params.MAC_LF)) {
			labelsPanel2.setLayout(new GridLayout(3, 0, 0, 10));
		} else {
			labelsPanel2.setLayout(new GridLayout(3, 0, 0, 7));
		}
		labelsPanel2.add(new JLabel("Qty in stock: "));
		labelsPanel2.add(new JLabel("With customers: "));
		// The blank label and the blank field further down fill the third row, so this column's
		// rows match the left column's three rows.
		labelsPanel2.add(new JLabel(""));

		JPanel fieldsPanel2 = new JPanel();
		if ((Params.opSystem == Params.OS_MAC)
				&& (Params.applicationLF == Params.MAC_LF)) {
			fieldsPanel2.setLayout(new GridLayout(3, 0, 0, 0));
		} else {
			fieldsPanel2.setLayout(new GridLayout(3, 0, 0, 3));
		}
		fieldsPanel2.add(qtyInStockPanel);
		fieldsPanel2.add(qtyWithCustomersPanel);
		fieldsPanel2.add(new JLabel());

		JPanel detailsPanel2 = new JPanel();
		detailsPanel2.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		detailsPanel2.add(labelsPanel2);
		detailsPanel2.add(fieldsPanel2);

		JPanel detailsPanel = new JPanel();
		// Zero rows with two columns splits the tab into two equal halves: brand, category and
		// price on the left, quantities on the right.
		detailsPanel.setLayout(new GridLayout(0, 2, 0, 0));
		detailsPanel.add(detailsPanel1);
		detailsPanel.add(detailsPanel2);
		detailsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		return detailsPanel;
	}

	/**
	 * Reverse lookup through the parallel vectors. It returns null when the ID is not loaded, and
	 * an ID of 0 gives the blank entry "".
	 */
	private String getSupplierName(int supplierID) {
		String supplierName = null;
		int i = supplierIDs.indexOf(Integer.valueOf(supplierID));
		if (i >= 0) {
			supplierName = supplierNames.elementAt(i);
		}
		return supplierName;
	}

	/**
	 * Unknown names, and a null selection, give 0, the same ID as the blank entry. Save therefore
	 * writes 0 for any name that is not in the list.
	 */
	private int getSupplierID(String supplierName) {
		Integer supplierID = new Integer(0);
		int i = supplierNames.indexOf(supplierName);
		if (i >= 0) {
			supplierID = supplierIDs.elementAt(i);
		}
		return supplierID.intValue();
	}

	/**
	 * Rebuilds the supplier lookup from scratch: the blank entry first, then every supplier with
	 * SupplierType 2 in name order, with names trimmed. A SQLException is rethrown as a plain
	 * Exception carrying the SQL state and error code. The combo box gets the list only after a
	 * successful load.
	 */
	private void getSuppliers() throws Exception {
		supplierIDs.removeAllElements();
		supplierNames.removeAllElements();
		supplierIDs.addElement(new Integer(0));
		supplierNames.addElement("");
		String query = " select ID," + "\t Name" + " from" + "\t "
				+ "tblSupplier" + " where" + "  SupplierType = 2"
				+ " order by Name";
		try {
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement",
					query);
			while (resultSet.next()) {
				int supplierID = resultSet.getInt(1);
				String supplierName = resultSet.getString(2);
				// A NULL name from the database stays null in the vector and cannot be matched by
				// getSupplierID.
				if (supplierName != null) {
					supplierName = supplierName.trim();
				}
				supplierIDs.addElement(new Integer(supplierID));
				supplierNames.addElement(supplierName);
			}
			resultSet.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode());
		}

		supplier.setDataList(supplierNames);
		supplier.setPreferredSize(new Dimension(500, 20));
	}

	private String getBrandName(int brandID) {
		String brandName = null;
		int i = brandIDs.indexOf(Integer.valueOf(brandID));
		if (i >= 0) {
			brandName = brandNames.elementAt(i);
		}
		return brandName;
	}

	private int getBrandID(String brandName) {
		Integer brandID = new Integer(0);
		int i = brandNames.indexOf(brandName);
		if (i >= 0) {
			brandID = brandIDs.elementAt(i);
		}
		return brandID.intValue();
	}

	/**
	 * Same procedure as getSuppliers, but for all rows of tblBrand with no type filter.
	 */
	private void getBrands() throws Exception {
		brandIDs.removeAllElements();
		brandNames.removeAllElements();
		brandIDs.addElement(new Integer(0));
		brandNames.addElement("");
		String query = " select ID," + "\t Name" + " from" + "\t " + "tblBrand"
				+ " order by Name";
		try {
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement",
					query);
			while (resultSet.next()) {
				int brandID = resultSet.getInt(1);
				String brandName = resultSet.getString(2);
				if (brandName != null) {
					brandName = brandName.trim();
				}
				brandIDs.addElement(new Integer(brandID));
				brandNames.addElement(brandName);
			}
			resultSet.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode());
		}

		brand.setDataList(brandNames);
		brand.setPreferredSize(new Dimension(202, 20));
	}

	private String getProductCategoryName(int productCategoryID) {
		String productCategoryName = null;
		int i = productCategoryIDs.indexOf(Integer.valueOf(productCategoryID));
		if (i >= 0) {
			productCategoryName = productCategoryNames.elementAt(i);
		}
		return productCategoryName;
	}

	private int getProductCategoryID(String productCategoryName) {
		Integer productCategoryID = new Integer(0);
		int i = productCategoryNames.indexOf(productCategoryName);
		if (i >= 0) {
			productCategoryID = productCategoryIDs.elementAt(i);
		}
		return productCategoryID.intValue();
	}

	/**
	 * Same procedure as getSuppliers, but for all rows of tblPOSProductCategory.
	 */
	private void getProductCategories() throws Exception {
		productCategoryIDs.removeAllElements();
		productCategoryNames.removeAllElements();
		productCategoryIDs.addElement(new Integer(0));
		productCategoryNames.addElement("");
		String query = " select ID," + "\t Name" + " from" + "\t "
				+ "tblPOSProductCategory" + " order by Name";
		try {
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement",
					query);
			while (resultSet.next()) {
				int productCategoryID = resultSet.getInt(1);
				String productCategoryName = resultSet.getString(2);
				if (productCategoryName != null) {
					productCategoryName = productCategoryName.trim();
				}
				productCategoryIDs.addElement(new Integer(productCategoryID));
				productCategoryNames.addElement(productCategoryName);
			}
			resultSet.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode());
		}

		productCategory.setDataList(productCategoryNames);
		productCategory.setPreferredSize(new Dimension(202, 20));
	}

	/**
	 * The left join keeps a supplier that has no currency, so its symbol comes back NULL and
	 * becomes "". A supplier ID with no row, such as 0, returns nothing and also leaves "".
	 * Resetting the amount to its own value makes the field redisplay with the new symbol.
	 */
	private void setSupplierCurrency(long supplierID) throws Exception {
		String supplierCurrencySymbol = "";
		String query = " select tblCurrency.Symbol"
				+ " from   tblSupplier left join tblCurrency on"
				+ "     tblCurrency.ID = tblSupplier.CurrencyID"
				+ " where  tblSupplier.ID = " + supplierID;
		try {
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement",
					query);
			while (resultSet.next()) {
				supplierCurrencySymbol = resultSet.getString(1);
				if (supplierCurrencySymbol != null) {
					supplierCurrencySymbol = supplierCurrencySymbol.trim();
				} else {
					supplierCurrencySymbol = "";
				}
			}
			resultSet.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode());
		}

		purchasePrice.getAmountFormat().setCurrencySymbol(
				supplierCurrencySymbol);
		purchasePrice.setAmount(purchasePrice.getAmount());
	}

	/**
	 * A null parameter-type array means getMethod looks up a public method with no arguments.
	 * Failures to find or access it propagate unchanged. An exception thrown inside the parent's
	 * method is unwrapped from InvocationTargetException, so callers see the parent's own message.
	 */
	private void actionSave() throws Exception {
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			Method actionSaveMethod = parent.getClass().getMethod("actionSave",
					parameterTypes);
			actionSaveMethod.invoke(parent, arguments);
		} catch (NoSuchMethodException e) {
			throw (e);
		} catch (IllegalAccessException e) {
			throw (e);
		} catch (InvocationTargetException e) {
			throw ((Exception) e.getCause());
		}
	}

	/**
	 * Same reflective call pattern as actionSave, aimed at the parent's previousRecord.
	 */
	private void previousRecord() throws Exception {
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			Method previousRecordMethod = parent.getClass().getMethod(
					"previousRecord", parameterTypes);
			previousRecordMethod.invoke(parent, arguments);
		} catch (NoSuchMethodException e) {
			throw (e);
		} catch (IllegalAccessException e) {
			throw (e);
		} catch (InvocationTargetException e) {
			throw ((Exception) e.getCause());
		}
	}

	/**
	 * Same reflective call pattern as actionSave, aimed at the parent's nextRecord.
	 */
	private void nextRecord() throws Exception {
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			Method nextRecordMethod = parent.getClass().getMethod("nextRecord",
					parameterTypes);
			nextRecordMethod.invoke(parent, arguments);
		} catch (NoSuchMethodException e) {
			throw (e);
		} catch (IllegalAccessException e) {
			throw (e);
		} catch (InvocationTargetException e) {
			throw ((Exception) e.getCause());
		}
	}

	/**
	 * Check that values have been entered for mandatory fields
	 * 
	 * @exception Exception
	 *                when a mandatory field has not been completed
	 */
	public void checkMand() throws Exception {
		// The product code is the only mandatory field. The text is compared untrimmed, and focus
		// moves to the field before the exception is thrown.
		if (productCode.getText().equals("")) {
			productCode.requestFocus();
			throw (new Exception("Enter a product code"));
		}
	}

	/** Initialise the Panel */
	public void init() {
		// The amount format is set before clear(), which writes an empty amount into the purchase
		// price field.
		purchasePrice.setAmountFormat(Params.amountFormat);
		qtyInStock.setHorizontalAlignment(SwingConstants.RIGHT);
		qtyWithCustomers.setHorizontalAlignment(SwingConstants.RIGHT);

		// The following 3 methods populate the special comboboxes with data
		// loaded locally from the database
		try {
			getSuppliers();
			getBrands();
			getProductCategories();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(parentFrame, ex.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
		}
		// End (for special comboboxes)

		clear();
		productCode.requestFocus();
	}

	/** Clear all fields and reset buffers */
	public void clear() {
		// 0 marks the form as not holding a stored row, so the next save() inserts. Navigation
		// stays disabled until find(long, ...) enables it.
		productID = 0;
		previous.setEnabled(false);
		next.setEnabled(false);
		productCode.setText("");
		description.setText("");
		// Index 0 is the blank entry that the lookup loaders put first.
		supplier.setSelectedIndex(0);
		inactive.setSelected(false);
		brand.setSelectedIndex(0);
		productCategory.setSelectedIndex(0);
		// Failures while emptying the numeric fields are ignored, so clearing always finishes.
		try {
			purchasePrice.setAmount("");
		} catch (Exception ex) {
		}
		try {
			qtyInStock.setNumber("");
		} catch (Exception ex) {
		}
		try {
			qtyWithCustomers.setNumber("");
		} catch (Exception ex) {
		}
		// Resetting to 0 matches the blank supplier selected above, so the listeners do not treat
		// it as a new choice.
		currentSupplierIndex = 0;
		foundProduct = false;

		productCode.requestFocus();
	}

	/**
	 * Find and retrieve an item
	 * 
	 * @param productID
	 *            the product identifier
	 * @param enablePrevious
	 *            true to enable previous record button
	 * @param enableNext
	 *            true to enable next record button
	 * @exception Exception
	 *                if a database error occurs
	 */
	public void find(long productID, boolean enablePrevious, boolean enableNext) throws Exception {
		// Clearing first means a missing ID leaves an empty form rather than the previous record's
		// values. The buttons are then set from the caller's flags.
		clear();
		this.productID = productID;
		previous.setEnabled(enablePrevious);
		next.setEnabled(enableNext);
		find();
	}

	/** Find function @exception Exception if a database error occurs */
	public void find() throws Exception {
		// finding is reset in the finally block, so it is cleared even when the query fails.
		finding = true;
		foundProduct = false;
		String query = " select ProductCode,"
				+ "\t Description,"
				+ "        SupplierID,"
				+ "        Inactive,"
				+ "        BrandID,"
				+ "        POSProductCategoryID,"
				+ "        PurchasePrice"
				+ " from"
				+ "\t tblPOSProduct"
				+ " where"
				+ "\t ID = " + productID;

		try {
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement",
					query);
			// Only the first matching row is used. If none matches, foundProduct stays false and
			// the quantity queries are skipped.
			if (resultSet.next()) {
				productCode.setText(resultSet.getString(1));
				description.setText(resultSet.getString(2));
				int supplierID = resultSet.getInt(3);
				String inactive = resultSet.getString(4);
				int brandID = resultSet.getInt(5);
				int productCategoryID = resultSet.getInt(6);
				// getFloat returns 0 for a NULL price.
				purchasePrice.setAmount(resultSet.getFloat(7));

				if (!productCode.getText().equals("")) {
					productCode.setText(productCode.getText().trim());
				}
				if (!description.getText().equals("")) {
					description.setText(description.getText().trim());
				}
				// Only "T" ticks the box. Any other value leaves the checkbox as it was, which is
				// unticked after clear().
				if ((inactive != null) && (inactive.equals("T"))) {
					this.inactive.setSelected(true);
				}
				// IDs are turned back into names for selection. An ID missing from the loaded list
				// yields null.
				supplier.setSelectedItem(getSupplierName(supplierID));
				brand.setSelectedItem(getBrandName(brandID));
				productCategory.setSelectedItem(getProductCategoryName(productCategoryID));

				// Moves the caret to the start so that a long description shows its beginning
				// rather than its end.
				description.setCaretPosition(0);
				foundProduct = true;
			}
			resultSet.close();

			// SUM over no matching rows gives NULL, which getInt reads as 0. A product with no
			// stock rows therefore shows 0 in both fields.
			if (foundProduct) {
				query = " select SUM(QtyInStock)"
						+ " from   tblPOSStock"
						+ " where  POSProductID = " + productID;
				resultSet = DatabaseManager.executeQuery("db_statement", query);
				if (resultSet.next()) {
					qtyInStock.setNumber(resultSet.getInt(1));
				}
				resultSet.close();
				
				// Counts units sent to customers from any stock row of this product that have not
				// been returned, meaning ReturnedDate is null.
				query = " select SUM(QtySent)"
						+ " from   tblCustomerPOS"
						+ " where  POSStockID in (select ID from tblPOSStock where POSProductID = " + productID + ") and"
						+ "    ReturnedDate is null";
				resultSet = DatabaseManager.executeQuery("db_statement", query);
				if (resultSet.next()) {
					qtyWithCustomers.setNumber(resultSet.getInt(1));
				}
				resultSet.close();
			}
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode());
		} finally {
			finding = false;
		}

		productCode.requestFocus();
	}

	/** Add function */
	public void add() {
	}

	/** Save function */
	public long save() throws Exception {
		// Starts out as an insert and switches to an update only when a row with productID already
		// exists. After clear(), productID is 0, so an insert is chosen unless a row with ID 0
		// exists.
		boolean insert = true;

		// Validate input
		try {
			checkMand();
		} catch (Exception me) {
			throw (me);
		}

		// Do we have an ID for the item?
		String select = "select 0 from tblPOSProduct where ID = " + productID;
		try {
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement",
					select);
			if (resultSet.next()) {
				insert = false;
			}
			resultSet.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode());
		}

		// Extract field values
		String productCode = null;
		String description = null;
		// The inactive flag is stored as the literal 'T' or 'F'.
		String inactive = "'F'";
		if (!this.productCode.getText().equals("")) {
			productCode = ("'" + StringManager.SQLStringFormat(this.productCode.getText()) + "'");
		}
		if (!this.description.getText().equals("")) {
			description = ("'" + StringManager.SQLStringFormat(this.description.getText()) + "'");
		}
		if (this.inactive.isSelected()) {
			inactive = ("'T'");
		}
		
		// Check for unique constraints
		if (productCode != null) {
			boolean productCodeExists = false;
			String productDescription = "";
			String query = " select Description"
					+ " from   tblPOSProduct"
					+ " where  ProductCode = " + productCode;
			if (!insert) {
				query += (" and    ID <> " + productID);
			}
			try {
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement",
						query);
				if (resultSet.next()) {
					productDescription = resultSet.getString(1);
					if (productDescription != null) {
						productDescription = productDescription.trim();
					}
					productCodeExists = true;
				}
				resultSet.close();
			} catch (SQLException ex) {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			if (productCodeExists) {
				throw (new Exception("Product code:" + this.productCode.getText() + " has already been allocated to product: " + productDescription));
			}
		}

		// Construct SQL statement
		String saveStatement = "";
		if (insert) {
			try {
				// A new ID is taken only on insert, and it overwrites productID so that the return
				// value and later saves refer to the new row.
				productID = IDGenerator.getID("tblPOSProduct", "ID");
			} catch (Exception ex) {
				throw (ex);
			}
			saveStatement = (" insert into tblPOSProduct"
					+ "\t(ID," + "\t ProductCode," + "\t Description," + "\t SupplierID," + "\t Inactive,"
					+ "\t BrandID," + "\t POSProductCategoryID," + "\t PurchasePrice)" + " values ("
					+ productID + "," + productCode + "," + description + ","
					+ getSupplierID((String) supplier.getSelectedItem()) + ","
					+ inactive + "," + getBrandID((String) brand.getSelectedItem())
					+ "," + getProductCategoryID((String) productCategory.getSelectedItem())
					+ "," + purchasePrice.getAmount() + ")");
		} else {
			saveStatement = (" update tblPOSProduct" +
			        " set   " +
				    " ProductCode = " + productCode + ",\t"
				    + "     Description = " + description + ",\t"
				    + "     SupplierID = " + getSupplierID((String) supplier.getSelectedItem()) + ",\t"
				    + "     Inactive = " + inactive + ",\t"
				    + "     BrandID = " + getBrandID((String) brand.getSelectedItem()) + ",\t" 
				    + "     POSProductCategoryID = " + getProductCategoryID((String) productCategory.getSelectedItem()) + ",\t" 
				    + "     PurchasePrice = " + purchasePrice.getAmount()
				    + " where  ID = " + productID);
		}

		// Execute SQL statement and update buffer if successful
		try {
			// The single statement is committed at once. On any failure a rollback is attempted,
			// its own error is ignored, and the original error is rethrown.
			DatabaseManager.executeUpdate("db_statement", saveStatement);
			DatabaseManager.commit("db");
		} catch (SQLException ex) {
			try {
				DatabaseManager.rollback("db");
			} catch (Exception e) {
			}
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode());
		} catch (Exception ex) {
			try {
				DatabaseManager.rollback("db");
			} catch (Exception e) {
			}
			throw (ex);
		}

		// Marking the record as found makes later modified() calls compare against the row just
		// written.
		foundProduct = true;
		return productID;
	}

	/**
	 * Determine whether fields have changed since database retrieval
	 * 
	 * @return true if modified
	 */
	public boolean modified() {
		// Without a found record, the form is compared with empty strings, zero IDs, false and a
		// zero price. Typing code X into a cleared form therefore compares "" with "X" and reports
		// a change. With a found record, the stored row is re-read, so changes made elsewhere also
		// count.
		boolean modifiedFlag = false;

		// Declare buffer variables
		String productCode = "";
		String description = "";
		int supplierID = 0;
		boolean inactive = false;
		int brandID = 0;
		int productCategoryID = 0;
		float purchasePrice = 0;
		
		if (foundProduct) {
			// Get values from the database
			String query = " select ProductCode,"
					+ "        Description,"
					+ "        SupplierID,"
					+ "        Inactive,"
					+ "        BrandID,"
					+ "        POSProductCategoryID,"
					+ "        PurchasePrice"
					+ " from   tblPOSProduct" + " where  ID = " + productID;
			try {
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				if (resultSet.next()) {
					productCode = resultSet.getString(1);
					description = resultSet.getString(2);
					supplierID = resultSet.getInt(3);
					String inactiveStr = resultSet.getString(4);
					brandID = resultSet.getInt(5);
					productCategoryID = resultSet.getInt(6);
					purchasePrice = resultSet.getFloat(7);

					if (productCode != null) {
						productCode = productCode.trim();
					} else {
						productCode = "";
					}
					if (description != null) {
						description = description.trim();
					} else {
						description = "";
					}
					if ((inactiveStr != null) && (inactiveStr.equals("T"))) {
						inactive = true;
					}
				}
				resultSet.close();
			} catch (Exception ex) {
				// A failed read reports the record as modified, so navigation offers to save before
				// going ahead.
				return (true);
			}
		}

		// Check for modified field values
		if (!productCode.equals(this.productCode.getText().trim())) {
			modifiedFlag = true;
		}
		if (!description.equals(this.description.getText().trim())) {
			modifiedFlag = true;
		}
		if (supplierID != getSupplierID((String) supplier.getSelectedItem())) {
			modifiedFlag = true;
		}
		if (inactive != this.inactive.isSelected()) {
			modifiedFlag = true;
		}
		if (brandID != getBrandID((String) brand.getSelectedItem())) {
			modifiedFlag = true;
		}
		if (productCategoryID != getProductCategoryID((String) productCategory.getSelectedItem())) {
			modifiedFlag = true;
		}
		// The form amount is cast to float to match the getFloat value read from the database. A
		// stored 9.99 and an entered 9.99 then compare equal.
		if (purchasePrice != (float) this.purchasePrice.getAmount()) {
			modifiedFlag = true;
		}
		
		return (modifiedFlag);
	}

	/** Add key listener */
	public void addKeyListener(KeyListener l) {
		// Routes key events to the editable fields instead of the panel itself. The read-only
		// quantity fields get no listener.
		productCode.addKeyListener(l);
		description.addKeyListener(l);
		supplier.addKeyListener(l);
		inactive.addKeyListener(l);
		brand.addKeyListener(l);
		productCategory.addKeyListener(l);
		purchasePrice.addKeyListener(l);
	}

	/**
	 * Delete POS item
	 * 
	 * @param productID
	 *            the product identifier
	 * @throws Exception
	 *             if the product has been assigned to POS stock or a database
	 *             error occurs
	 */
	public static void deletePOSProduct(long productID) throws Exception {
		// A static helper that needs no panel instance. It refuses to delete a product referenced
		// by any tblPOSStock row; otherwise it deletes the row and commits.
		String query = "";
		String delete = "";
		String productCode = "";
		
		try {
			query = " select ProductCode"
					+ " from   tblPOSProduct"
					+ " where  ID = " + productID;
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next()) {
				// The code is read only so the refusal message can name the product. It stays ""
				// if the row does not exist.
				productCode = resultSet.getString(1);
				if (productCode != null) {
					productCode = productCode.trim();
				}
			}
			resultSet.close();

			boolean assigned = false;
			query = " select 0"
					+ " from   tblPOSStock"
					+ " where  POSProductID = " + productID;
			try {
				resultSet = DatabaseManager.executeQuery("db_statement", query);
				if (resultSet.next()) {
					assigned = true;
				}
				resultSet.close();
			} catch (SQLException ex) {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
						+ "] Database error code:" + ex.getErrorCode());
			}

			// This refusal is thrown inside the outer try, so the general catch attempts a
			// rollback and then rethrows the same exception.
			if (assigned) {
				throw (new Exception("Product code '" + productCode + "' has been assigned to POS stock"));
			}

			delete = " delete from tblPOSProduct where  ID = "
					+ productID;
			DatabaseManager.executeUpdate("db_statement", delete);
			DatabaseManager.commit("db");
		} catch (SQLException ex) {
			try {
				DatabaseManager.rollback("db");
			} catch (Exception e) {
			}
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		} catch (Exception ex) {
			try {
				DatabaseManager.rollback("db");
			} catch (Exception e) {
			}
			throw (ex);
		}
	}
	
	/** Dialog closed */
	public void dialogClosed() {
		// Returns keyboard focus to this panel when a dialog it opened has closed.
		requestFocus();
	}
	
	/**
	 * Returns the product code
	 * 
	 * @return the product code
	 */
	public String getProductCode() {
		return (productCode.getText());
	}
	
	/**
	 * Returns the product description
	 * 
	 * @return the product description
	 */
	public String getDescription() {
		return (description.getText());
	}
	
	/**
	 * Returns the supplier identifier
	 * 
	 * @return the supplier identifier
	 */
	public Integer getSupplierID() {
		// Returns 0 for a blank or unknown supplier, as getSupplierID(String) does.
		return (getSupplierID((String) supplier.getSelectedItem()));
	}

	/**
	 * Returns the supplier name
	 * 
	 * @return the supplier name
	 */
	public String getSupplierName() {
		// Returns the selected supplier name, which is "" for the blank entry.
		return ((String) supplier.getSelectedItem());
	}
	
	/**
	 * Returns the brand identifier
	 * 
	 * @return the brand identifier
	 */
	public Integer getBrandID() {
		return (getBrandID((String) brand.getSelectedItem()));
	}

	/**
	 * Returns the brand name
	 * 
	 * @return the brand name
	 */
	public String getBrandName() {
		return ((String) brand.getSelectedItem());
	}
	
	/**
	 * Returns the category name
	 * 
	 * @return the category name
	 */
	public String getProductCategoryName() {
		return ((String) productCategory.getSelectedItem());
	}
}
