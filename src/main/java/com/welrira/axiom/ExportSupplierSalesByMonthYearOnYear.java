/*
 * Builds a non-modal dialog in which the user picks two consecutive years, a supplier, an optional
 * product category, optional products and which order kinds to include, then totals cases per
 * product per month on a background thread and passes the result to a workbook writer. Start
 * validates the inputs and launches ExportThread. That thread fills its monthlyTotals vector from
 * sales orders, from reserve-account transfer orders and from stocked products with no sales,
 * sorts it, and queues exportCompleted on the event thread. exportCompleted disposes the dialog
 * and may call exportToExcel, which flattens the totals into tagged detail lines through
 * getReportDetails and opens the written file. numberOfRecords and recordCount are shared between
 * the worker and setProgress.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.LightDateField;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class ExportSupplierSalesByMonthYearOnYear {

	/**
	 * The index matches Calendar.MONTH (0 for January, 11 for December), which is the month value
	 * the export steps store and the index into supplierTotalsYear, so the order here must stay
	 * January first.
	 */
	private static final String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

	private JFrame parent;
	private EscapeDialog dialog;

	/**
	 * Every list loaded into these combos starts with a blank entry at index 0, so index 0 (or
	 * below 1 for the years, where -1 means no selection) is how the code detects that nothing was
	 * chosen.
	 */
	private AutoCompleteComboBox
		year1Param = new AutoCompleteComboBox(new Vector()),
		year2Param = new AutoCompleteComboBox(new Vector()),
		supplierParam = new AutoCompleteComboBox(new Vector()),
		productCategoryParam = new AutoCompleteComboBox(new Vector());
	/**
	 * Holds the product names shown in the list. productIDs keeps the matching ID at the same
	 * index, so every add or removal must change both together.
	 */
	private DefaultListModel productsParamModel = new DefaultListModel();
	private JList productsParam = new JList(productsParamModel);

	private JButton
		addProduct = new JButton(Images.addIcon),
		deleteProduct = new JButton(Images.deleteIcon);
	/**
	 * Parallel to productsParamModel, index for index. When it is not empty, the sales, transfer
	 * and stock queries each append these IDs as an "in (...)" filter.
	 */
	private Vector<Long> productIDs = new Vector();

	/**
	 * Samples and Non Samples decide whether the sales-order step runs and which Samples filter it
	 * adds. Reserve Accounts decides whether the transfer-order step runs.
	 */
	private JCheckBox
		includeSamples = new JCheckBox(" Samples", false),
		includeNonSamples = new JCheckBox(" Non Samples", true),
		includeReserveAccounts = new JCheckBox(" Reserve Accounts", false);

	private JButton 
		start = new JButton("Start"),
		cancel = new JButton("Cancel");

	private JProgressBar progressBar;
	private JLabel progressLabel;

	/**
	 * Each export step resets recordCount to 0 and sets numberOfRecords from its own count query.
	 * As a result, the progress bar restarts for each step rather than covering the whole export.
	 */
	private int numberOfRecords = 0, recordCount = 0;
	/**
	 * Null until the first Start. It is then reused to ignore a second Start while running, to
	 * forward cancellation, and to supply the sorted totals to getReportDetails.
	 */
	private ExportThread exportThread = null;

	/**
	 * Parallel vectors filled by getSuppliers and getProductCategories: index 0 holds ID 0 with a
	 * blank name, and each later index pairs a database ID with its trimmed name in name order.
	 */
	private Vector<Integer> supplierIDs = new Vector(), productCategoryIDs = new Vector();
	private Vector<String> supplierNames = new Vector(), productCategoryNames = new Vector();
	/**
	 * The product chooser opened last, kept so a new click on the add button can close it before
	 * opening another.
	 */
	private ChooseProduct chooseProduct;

	/**
	 * Fills the year, supplier and category combos, then builds and shows the dialog; the
	 * constructor returns once the non-modal dialog is visible.
	 */
	public ExportSupplierSalesByMonthYearOnYear(JFrame parent) {

		this.parent = parent;

		//
		// Initialise the year parameter
		//

		try {

			// The years list gets a leading blank entry like the other combos, so selected index 0
			// means no year.
			Vector<String> years = new Vector();

			years.addElement("");

			// The list runs from the current year down to this first year, inclusive. With a
			// current year three after 2019, numYears is 3 and the loop adds four entries, newest
			// first, ending at "2019".
			int firstYear = 2019;
			int year = Params.getCurrentDate().get(Calendar.YEAR);
			int numYears = year - firstYear;

			for (int i=0; i<=numYears; i++) {

				years.addElement("" + (year-i));

			}

			year1Param.setDataList(years);
			year2Param.setDataList(years);

			// The defaults are the previous year and then the current year, which already pass the
			// order and consecutive checks in startExport.
			year1Param.setSelectedItem("" + (year-1));
			year2Param.setSelectedItem("" + year);

		} catch (Exception e) {}

		//
		// Initialise the supplier & product category parameters
		//

		try {

			// If getSuppliers throws, getProductCategories is skipped as well. The error is shown
			// and the dialog is still built, with whichever combos were not loaded left empty.
			getSuppliers();
			getProductCategories();

		} catch (Exception ex) {

			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

		}

		// Building the dialog comes last because it lays out the combos and uses the preferred
		// sizes that the loaders have just set.
		createDialog();

	}

	private void createDialog() {

		// The final false makes the dialog non-modal, so the constructor and the rest of the
		// application are not blocked while it is open.
		dialog = new EscapeDialog(parent, "Supplier Sales By Month Year On Year", false);

		// Closing the window by either route asks a running worker to stop. cancel only clears a
		// flag, so the worker stops at its next per-row check.
		dialog.addWindowListener(
			new WindowAdapter() {
				public void windowOpened(WindowEvent e) {}
				public void windowClosing(WindowEvent e) { 
					if (exportThread != null) exportThread.cancel(); 
				}
				public void windowClosed(WindowEvent e) { 
					if (exportThread != null) exportThread.cancel(); 
				}
			}
		);

		// Both year combos get the same editable, strict setup and a fixed 100 by 20 size so they
		// sit side by side in yearsPanel.
		year1Param.setEditable(true);
		year1Param.setBackground(Color.white);
		year1Param.setStrict(true);
		year1Param.setPreferredSize(new Dimension(100, 20));

		year2Param.setEditable(true);
		year2Param.setBackground(Color.white);
		year2Param.setStrict(true);
		year2Param.setPreferredSize(new Dimension(100, 20));

		supplierParam.setEditable(true);
		supplierParam.setBackground(Color.white);
		supplierParam.setStrict(true);

		supplierParam.setEditable(true);
		supplierParam.setBackground(Color.white);
		supplierParam.setStrict(true);

		productCategoryParam.setEditable(true);
		productCategoryParam.setBackground(Color.white);
		productCategoryParam.setStrict(true);

		JScrollPane productsPane = new JScrollPane(productsParam);
		productsPane.setPreferredSize(new Dimension(600, 100));

		addProduct.setPreferredSize(new Dimension(22, 22));
		addProduct.setToolTipText("Add a product");
		// The add button opens the product chooser through addProduct, which first requires a
		// supplier to be chosen.
		addProduct.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ae) { addProduct(); } });

		deleteProduct.setPreferredSize(new Dimension(22, 22));
		deleteProduct.setToolTipText("Delete a product");
		// The delete button removes every selected list entry together with its ID through
		// deleteProduct.
		deleteProduct.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ae) { deleteProduct(); } });

		// The bar spans 0 to 100 because setProgress passes it a whole-number percentage, and it
		// paints that percentage as its text.
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		progressBar.setPreferredSize(new Dimension(800, 25));
		progressBar.setStringPainted(true);

		progressLabel = new JLabel(" ");
		progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
		progressLabel.setForeground(Color.black);

		start.setMnemonic('S');
		start.setPreferredSize(new Dimension(80, 25));
		// startExport reports invalid input by throwing. The message is shown here on the event
		// thread, and the focus has already been moved to the offending field.
		start.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { try { startExport(); } catch (Exception ex) {JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);}}});

		cancel.setMnemonic('C');
		cancel.setPreferredSize(new Dimension(80, 25));
		// Cancel flags the worker and disposes the dialog at once; the worker may still run until
		// it reaches a cancellation check.
		cancel.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { if (exportThread != null) { exportThread.cancel(); } dialog.dispose(); } });

		JPanel yearsPanel = new JPanel();
		yearsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		yearsPanel.add(year1Param);
		yearsPanel.add(new JLabel("    "));
		yearsPanel.add(year2Param);

		JPanel supplierPanel = new JPanel();
		supplierPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		supplierPanel.add(supplierParam);

		JPanel productCategoryPanel = new JPanel();
		productCategoryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		productCategoryPanel.add(productCategoryParam);

		JPanel productControlButtonsPanel = new JPanel();
		productControlButtonsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		productControlButtonsPanel.add(addProduct);
		productControlButtonsPanel.add(deleteProduct);

		JPanel productControlPanel = new JPanel();
		productControlPanel.setLayout(new BorderLayout(0, 0));
		productControlPanel.add(productControlButtonsPanel, BorderLayout.NORTH);

		JPanel productPanel = new JPanel();
		productPanel.setLayout(new BorderLayout(0, 0));
		productPanel.add(productsPane, BorderLayout.CENTER);
		productPanel.add(productControlPanel, BorderLayout.EAST);

		JPanel includePanel = new JPanel();
		includePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		includePanel.add(includeSamples);
		includePanel.add(new JLabel("  "));
		includePanel.add(includeNonSamples);
		includePanel.add(new JLabel("  "));
		includePanel.add(includeReserveAccounts);

		JPanel labelsPanel1 = new JPanel();
		// Three label rows, matched one for one with the three rows of fieldsPanel1 beside it.
		labelsPanel1.setLayout(new GridLayout(3, 0, 0, 7));
		labelsPanel1.add(new JLabel("Years: "));
		labelsPanel1.add(new JLabel("Supplier: "));
		labelsPanel1.add(new JLabel("Product category: "));

		JPanel fieldsPanel1 = new JPanel();
		fieldsPanel1.setLayout(new GridLayout(3, 0, 0, 3));
		fieldsPanel1.add(yearsPanel);
		fieldsPanel1.add(supplierPanel);
		fieldsPanel1.add(productCategoryPanel);

		JPanel labelsPanel2 = new JPanel();
		labelsPanel2.setLayout(new GridLayout(1, 0, 0, 7));
		labelsPanel2.add(new JLabel("Include: "));
		// The right inset widens the single Include label so its field starts near the fields
		// above it.
		labelsPanel2.setBorder(new EmptyBorder(0, 0, 0, 49));

		JPanel fieldsPanel2 = new JPanel();
		fieldsPanel2.setLayout(new GridLayout(1, 0, 0, 3));
		fieldsPanel2.add(includePanel);

		JPanel paramsPanel1 = new JPanel();
		paramsPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		paramsPanel1.add(labelsPanel1);
		paramsPanel1.add(fieldsPanel1);

		JPanel paramsPanel2 = new JPanel();
		paramsPanel2.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		paramsPanel2.add(labelsPanel2);
		paramsPanel2.add(fieldsPanel2);

		JPanel productsPanel = new JPanel();
		productsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		productsPanel.add(new JLabel("Product(s):            "));
		productsPanel.add(productPanel);

		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		progressPanel.add(progressBar);

		JPanel progressLabelPanel = new JPanel();
		progressLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		progressLabelPanel.add(progressLabel);

		Box detailBox = Box.createVerticalBox();
		Box paramsBox1 = Box.createHorizontalBox();
		Box productsBox = Box.createHorizontalBox();
		Box paramsBox2 = Box.createHorizontalBox();
		Box progressBox = Box.createHorizontalBox();
		Box progressLabelBox = Box.createHorizontalBox();

		paramsBox1.add(paramsPanel1);
		productsBox.add(productsPanel);
		paramsBox2.add(paramsPanel2);
		progressBox.add(progressPanel);
		progressLabelBox.add(progressLabelPanel);

		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(paramsBox1);
		detailBox.add(Box.createVerticalStrut(5));
		detailBox.add(productsBox);
		detailBox.add(Box.createVerticalStrut(5));
		detailBox.add(paramsBox2);
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(progressBox);
		detailBox.add(Box.createVerticalStrut(5));
		detailBox.add(progressLabelBox);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(2, 0, 0, 10));
		buttonPanel.add(start);
		buttonPanel.add(cancel);

		JPanel dialogPanel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		dialogPanel.setLayout(layout);
		constraints.anchor = GridBagConstraints.NORTHWEST;
		layout.setConstraints(detailBox, constraints);
		dialogPanel.add(detailBox);
		// The large top inset pushes the Start and Cancel buttons down beside the lower part of
		// the detail box.
		constraints.insets = new Insets(190, 10, 0, 0);
		layout.setConstraints(buttonPanel, constraints);
		dialogPanel.add(buttonPanel);
		dialogPanel.setBorder(new EmptyBorder(0, 5, 0, 10));

		dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		dialog.getContentPane().add(dialogPanel);

		//
		// Size & display the dialog
		//

		dialog.pack();
		// Centres the dialog on screen. Only the position uses dialogSize, and the dialog is never
		// resized. For example, a 1200 pixel high dialog on a 1080 pixel screen is treated as 540
		// high, giving a top edge at 270.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		if (dialogSize.height > screenSize.height) dialogSize.height = screenSize.height/2;
		if (dialogSize.width > screenSize.width) dialogSize.width = screenSize.width;
		dialog.setLocation((screenSize.width-dialogSize.width)/2, (screenSize.height-dialogSize.height)/2);
		dialog.setVisible(true);

	}

	//
	// Get the list of suppliers for the supplier parameter
	//

	private void getSuppliers() throws Exception {

		// The lists are cleared first so a reload does not append duplicates. The blank entry then
		// goes at index 0 with ID 0, so a blank selection maps back to ID 0.
		supplierIDs.removeAllElements();
		supplierNames.removeAllElements();

		supplierIDs.addElement(new Integer(0));
		supplierNames.addElement("");

		// Only suppliers with SupplierType 1 and Inactive 'F' are listed, sorted by name so the
		// combo shows them alphabetically.
		String query = 
			" select ID," +
			"	 Name" +
			" from" +
			"	 tblSupplier" +
			" where" +
			"  SupplierType = 1 " + 
			" and    Inactive = 'F'" +
			" order by Name";
		try {

			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

			while (resultSet.next()) {

				int supplierID = resultSet.getInt(1);
				String supplierName = resultSet.getString(2);
				// Names are trimmed because getSupplierID later compares the combo's selected text
				// to these entries with equals.
				if (supplierName != null) supplierName = supplierName.trim();

				supplierIDs.addElement(new Integer(supplierID));
				supplierNames.addElement(supplierName);

			}

			resultSet.close();

		} catch (SQLException ex) {

			// The SQL error is rewrapped as a plain Exception carrying its state and error code,
			// which the constructor then shows in a message box.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

		}

		// The combo gets its data only after every row is read; on a database error it is left
		// without this list.
		supplierParam.setDataList(supplierNames);
		supplierParam.setPreferredSize(new Dimension(300, 20));

	}

	//
	// Get the ID for the selected supplier in the supplier parameter
	//

	private int getSupplierID(String supplierName) {

		// A linear search by exact name. The first match wins, so duplicate names map to the
		// earliest ID. A name not in the list returns 0, the same as the blank entry.
		int supplierID = 0;

		for (int i=0; i<supplierNames.size(); i++) {

			if (supplierName.equals(supplierNames.elementAt(i))) {

				supplierID = supplierIDs.elementAt(i).intValue();
				break;

			}

		}

		return supplierID;

	}

	//
	// Get the ID for the selected product category in the product category parameter
	//

	private int getProductCategoryID(String productCategoryName) {

		// Looks the name up with indexOf in the parallel vectors. Callers only call this after
		// checking that a non-blank category is selected, which means the name came from this
		// list.
		Integer productCategoryID = null;
		int i = productCategoryNames.indexOf(productCategoryName);
		if (i >= 0) productCategoryID = productCategoryIDs.elementAt(i);

		return productCategoryID;

	}

	//
	// Get the list of product categories for the product category parameter
	//

	private void getProductCategories() throws Exception {

		// Same pattern as getSuppliers, but every category is listed with no filter, sorted by
		// name, behind a blank ID 0 entry.
		productCategoryIDs.removeAllElements();
		productCategoryNames.removeAllElements();

		productCategoryIDs.addElement(new Integer(0));
		productCategoryNames.addElement("");

		String query = 
			" select ID," +
			"	 Name" +
			" from" +
			"	 tblProductCategory" +
			" order by Name";
		try {

			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

			while (resultSet.next()) {

				int productCategoryID = resultSet.getInt(1);
				String productCategoryName = resultSet.getString(2);
				if (productCategoryName != null) productCategoryName = productCategoryName.trim();

				productCategoryIDs.addElement(new Integer(productCategoryID));
				productCategoryNames.addElement(productCategoryName);

			}

			resultSet.close();

		} catch (SQLException ex) {

			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

		}

		productCategoryParam.setDataList(productCategoryNames);
		productCategoryParam.setPreferredSize(new Dimension(200, 20));

	}

	//
	// Add a product to the product parameter controlled by the add product button
	//

	private void addProduct() {

		// Only one chooser is kept open: any earlier one is closed before the supplier check, even
		// when that check then fails.
		if (chooseProduct != null) chooseProduct.close();

		// Index 0 is the blank entry, so no supplier has been chosen. Products are picked per
		// supplier, so the chooser cannot open without one.
		if (supplierParam.getSelectedIndex() == 0) {

			supplierParam.requestFocus();
			JOptionPane.showMessageDialog(Params.frame, "Please select a supplier", "Error", JOptionPane.ERROR_MESSAGE);
			return;

		}

		// The chooser receives this object and the selected supplier's ID; showProduct is the
		// public method here that takes a vector of product IDs and adds them to the list.
		chooseProduct = new ChooseProduct(this, Params.frame, 7, getSupplierID((String) supplierParam.getSelectedItem()), 0, 0L, 0);

	}

	//
	// Delete a product from the product parameter controlled by the delete product button
	//

	private void deleteProduct() {

		// The IDs are collected before anything is removed, because removing by index during the
		// first pass would shift later indices. With rows 1 and 3 selected, removing row 1 first
		// would move the old row 3 to index 2.
		Vector<Long> deleteProductIDs = new Vector();

		for (int i=0; i<productsParam.getSelectedIndices().length; i++) {

			int idx = productsParam.getSelectedIndices()[i];

			deleteProductIDs.addElement(productIDs.elementAt(idx));

		}

		for (int i=0; i<deleteProductIDs.size(); i++) {

			Long productID = deleteProductIDs.elementAt(i);

			// Each ID is looked up again after earlier removals, so the index is current. The
			// model and productIDs are trimmed at the same index to stay parallel.
			int idx = productIDs.indexOf(productID);

			if (idx >= 0) {

				productsParamModel.removeElementAt(idx);
				productIDs.removeElementAt(idx);

			}

		}

	}

	//
	// Show the chosen products in the product parameter
	//

	public void showProduct(Vector<Long> productIDs) throws Exception {

		// Each ID is resolved to its code and name with one query per product. The ID is a long,
		// so it is concatenated into the SQL as digits only.
		for (int i=0; i<productIDs.size(); i++) {

			long productID = productIDs.elementAt(i);

			String productCode = null;
			String productName = null;

			String query =
				" select ProductCode," +
				"        ProductName" +
				" from   tblProduct" +
				" where  ID = " + productID;
			try {

				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

				if (resultSet.next()) {

					productCode = resultSet.getString(1);
					productName = resultSet.getString(2);

					if (productCode != null) productCode = productCode.trim();
					if (productName != null) productName = productName.trim();

				}

				resultSet.close();

			} catch (SQLException ex) {

				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

			}

			// Duplicates are checked by displayed name, not by ID, so a product whose name is
			// already listed is skipped. If the lookup found no row, the name stays null and that
			// null is what gets compared and listed.
			if (productsParamModel.indexOf(productName) < 0) {

				productsParamModel.addElement(productName);
				this.productIDs.addElement(new Long(productID));

			}

		}

	}

	//
	// Set the progress bar percentage & progress label
	//

	private void setProgress() {

		// For example, 37 of 200 records gives 0.185, times 100 is 18.5, and Math.round makes 19,
		// shown as "19%".
		Double progressPct = new Double(Math.round(((double) recordCount/(double) numberOfRecords) * 100));

		final int progress = progressPct.intValue();

		NumberFormat numberFormat = NumberFormat.getInstance();
		// The label uses the default locale's grouping, so 1234 records show as "1,234" in an
		// English locale.
		final String labelText = "    " + numberFormat.format(recordCount) + " records exported [out of " + numberFormat.format(numberOfRecords) + "]";
		// This runs on the worker thread, so the values are captured in finals and the Swing
		// updates are queued onto the event thread.
		EventQueue.invokeLater(
			new Runnable() {
				public void run() {
					progressBar.setValue(progress);
					progressBar.setString(progress + "%");
					progressLabel.setText(labelText);
				}
			}
		);

	}

	//
	// Display a message to the user and close the dialog on an exception inside the export thread
	//

	private void exportThreadException(String exceptionMessage, String exceptionTitle) {

		// The worker calls this from its catch block. The message box and dispose are queued to
		// the event thread, and exportCompleted is never reached, so no workbook is written.
		EventQueue.invokeLater(
			new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
					dialog.dispose();
				}
			}
		);

	}

	//
	// Start the export of the supplier sales by month year on year
	//

	private void startExport() throws Exception {

		// Index 0 is the blank year and -1 means no selection, so anything below 1 is rejected
		// with focus returned to that combo.
		if (year1Param.getSelectedIndex() < 1) {

			year1Param.requestFocus();
			throw new Exception("Select the years to include");

		}

		if (year2Param.getSelectedIndex() < 1) {

			year2Param.requestFocus();
			throw new Exception("Select the years to include");

		}

		// Past index 0 the year lists hold only the digit strings built in the constructor, which
		// parseInt accepts.
		int year1 = Integer.parseInt((String) year1Param.getSelectedItem());
		int year2 = Integer.parseInt((String) year2Param.getSelectedItem());

		// Together with the next check, this allows only year2 = year1 + 1. For example, 2022 and
		// 2023 pass; 2023 and 2022 fail here; 2021 and 2023, or equal years, fail the consecutive
		// check.
		if (year1 > year2) {

			year1Param.requestFocus();
			throw new Exception("The first year needs to be before the second year");

		}

		if (year2 - year1 != 1) {

			year1Param.requestFocus();
			throw new Exception("The years need to be consecutive");

		}

		// The supplier is required here, so the supplier filters in the transfer and stock steps,
		// which still test the index, always apply when the export runs.
		if (supplierParam.getSelectedIndex() == 0) {

			supplierParam.requestFocus();
			throw new Exception("Please select a supplier");

		}

		// A second Start while the worker is still running is ignored silently, with no message.
		if (exportThread != null && exportThread.isAlive()) return;

		// Each run gets a new thread and therefore an empty monthlyTotals, so totals never carry
		// over from an earlier run.
		exportThread = new ExportThread();
		exportThread.start();

	}

	//
	// Finish after the export is completed
	//

	private void exportCompleted(boolean exportCompleted) {

		// This runs on the event thread. Disposing the dialog does not clear its combos, and
		// exportToExcel still reads the selected years from them.
		dialog.dispose();

		if (exportCompleted) exportToExcel();

	}

	//
	// Get the details for the report
	//
	// The second year's details come first, then a year spacer, then the first year's details
	//

	private Vector getReportDetails() throws Exception {

		// The second year's block comes first and the first year's block follows after a
		// YearSpacer line. Both blocks are cut from the same sorted totals, filtered by year.
		Vector reportDetails = new Vector();

		Vector reportDetails1 = getReportDetails(Integer.parseInt((String) year2Param.getSelectedItem()));
		Vector reportDetails2 = getReportDetails(Integer.parseInt((String) year1Param.getSelectedItem()));

		for (int i=0; i<reportDetails1.size(); i++) {

			reportDetails.addElement(reportDetails1.elementAt(i));

		}

		Vector detailLine = new Vector();
		detailLine.addElement("YearSpacer");

		reportDetails.addElement(detailLine);

		for (int i=0; i<reportDetails2.size(); i++) {

			reportDetails.addElement(reportDetails2.elementAt(i));

		}

		return reportDetails;

	}

	/**
	 * Each detail line is a Vector whose first element is a tag string such as Titles, Supplier,
	 * ProductCategoryHeading, Product or SupplierTotals, followed by that tag's fields. The
	 * workbook writer reads the lines in this order.
	 */
	private Vector getReportDetails(int reportYear) throws Exception {

		//
		// Create the vector of details for the report
		//

		Vector reportDetails = new Vector();
		// The totals come from exportThread, so this may run only after the worker has finished
		// and sorted them, which holds because it is reached through exportCompleted.
		Vector detailLine = new Vector();

		//
		// Process the monthly totals sorted by:
		//
		//	Supplier name
		//	Product code
		//	Product description
		//

		Vector<SupplierSalesMonthlyTotals> monthlyTotals = exportThread.getMonthlyTotals();

		//
		// Add the month names to the report
		//

		Vector titles = new Vector();

		// The title row is the twelve month abbreviations in calendar order, and numMonths sizes
		// the per-month supplier totals.
		for (int i=0; i<monthNames.length; i++) {

			titles.addElement(monthNames[i]);

		}

		int numMonths = titles.size();

		// A per-month running total for the current supplier, indexed by the 0-based month, and
		// its yearly sum; both start again at each supplier change.
		float[] supplierTotalsYear = new float[numMonths];
		float supplierTotalYear = 0;

		SupplierSalesMonthlyTotals record = null;
		int currentStockCases = 0;
		int currentStockBottles = 0;
		float currentStock9LCases = 0;

		//
		// Add the titles
		//

		detailLine = new Vector();
		detailLine.addElement("Titles");
		detailLine.addElement(titles);

		reportDetails.addElement(detailLine);

		//
		// Get the default warehouse
		//

		int defaultStockWarehouseID = 0;

		// The default stock warehouse is read again for each call, so twice per export. If no row
		// is found it stays 0, and the stock query below then adds no warehouse filter.
		String query =
			" select DefaultStockWarehouseID " +
			" from   tblParameters" +
			" where  ID = 1";
		try {

			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

			if (resultSet.next()) {

				defaultStockWarehouseID = resultSet.getInt(1);

			}

			resultSet.close();

		} catch (SQLException ex) {

			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

		}

		//
		// Disect monthly totals into supplier, product category & product
		//

		long supplierID = 0, productCategoryID = 0;

		// The sort puts records in supplier-name order with code and description under it, and a
		// supplier change is detected by comparing IDs with the previous record. supplierID starts
		// at 0, so the first record always opens a supplier; reserve accounts carry negative IDs,
		// so they also compare unequal to 0.
		for (int i=0; i<monthlyTotals.size(); i++) {

			record = monthlyTotals.elementAt(i);

			//
			// New supplier
			//

			if (record.getSupplierID() != supplierID) {

				//
				// Add the supplier totals line
				//

				if (supplierID != 0) {

					detailLine = new Vector();
					detailLine.addElement("SupplierTotalSpacer");
					reportDetails.addElement(detailLine);

					detailLine = new Vector();
					detailLine.addElement("SupplierTotals");
					detailLine.addElement(supplierTotalsYear);
					detailLine.addElement(new Float(supplierTotalYear));

					reportDetails.addElement(detailLine);

					detailLine = new Vector();
					detailLine.addElement("SupplierTotalSpacer");
					reportDetails.addElement(detailLine);

					// A new array is allocated instead of zeroing the old one, because the old
					// array object is held by the SupplierTotals line just added and zeroing it
					// would blank those printed totals.
					supplierTotalsYear = new float[numMonths];
					supplierTotalYear = 0;

				}

				//
				// Add the supplier heading
				//

				detailLine = new Vector();
				detailLine.addElement("Supplier");
				detailLine.addElement(record.getSupplierName());
				detailLine.addElement(reportYear);

				reportDetails.addElement(detailLine);

				supplierID = record.getSupplierID();
				// Resetting the category means the first record of each supplier is compared
				// against 0.
				productCategoryID = 0;

				//
				// Check to see if there are subsequent records with this supplier to display
				//

				int numProducts = 0;

				// Counts the run of consecutive records from i that share this supplier ID. For
				// records A, A, B at i = 0 the count is 2, which goes out with the SupplierHeading
				// line.
				for (int j=i; j<monthlyTotals.size(); j++) {

					SupplierSalesMonthlyTotals rec = monthlyTotals.elementAt(j);

					if (rec.getSupplierID() != supplierID) break;

					numProducts++;

				}

				detailLine = new Vector();
				detailLine.addElement("SupplierHeading");
				detailLine.addElement(record.getSupplierName());
				detailLine.addElement(reportYear);
				detailLine.addElement(new Integer(numProducts));

				reportDetails.addElement(detailLine);

			}

			// The sort does not order by category, so a heading is written whenever the category
			// differs from the previous record's. A category that reappears after another one gets
			// a second heading.
			if (record.getProductCategoryID() != productCategoryID) {

				//
				// Add a product category spacer
				//

				if (productCategoryID != 0) {

					detailLine = new Vector();
					detailLine.addElement("ProductCategorySpacer");
					reportDetails.addElement(detailLine);

				}

				productCategoryID = record.getProductCategoryID();

				//
				// Check to see if there are subsequent records with this product category to display
				//

				int numProducts = 0;

				// The count runs from i until the category ID changes, including the current
				// record, so it is at least 1.
				for (int j=i; j<monthlyTotals.size(); j++) {

					SupplierSalesMonthlyTotals rec = monthlyTotals.elementAt(j);

					if (rec.getProductCategoryID() != productCategoryID) break;

					numProducts++;

				}

				detailLine = new Vector();
				detailLine.addElement("ProductCategoryHeading");
				detailLine.addElement(record.getProductCategory());
				detailLine.addElement(new Integer(numProducts));

				reportDetails.addElement(detailLine);

			}

			//
			// Add product monthly totals details
			//

			//
			// Extract the report year totals from the total monthly totals
			//

			Vector monthlyTotalsYear = new Vector();

			float totalYear = 0;

			// Keeps only the entries whose year equals reportYear, in the record's order, and sums
			// them into totalYear for the Product line.
			for (int j=0; j<record.getMonthlyTotals().size(); j++) {

				if (record.getMonthlyTotals().elementAt(j).getYear() == reportYear) {

					monthlyTotalsYear.addElement(record.getMonthlyTotals().elementAt(j).getTotal());
					totalYear += record.getMonthlyTotals().elementAt(j).getTotal();

				}

			}

			//
			// Get the current stock
			//
			// Bottles per case, volume of liquid, cases, loose bottles
			//

			query =
				" select tblProduct.BottlesPerCase," +
				"        tblProduct.VolumeOfLiquid," +
				"        SUM(tblStock.WholeCases)," +
				"        SUM(tblStock.LooseBottles)" +
				" from   tblStock left join tblProduct on" +
				"     tblProduct.ID = tblStock.ProductID" +
				" where  tblStock.ProductID = " + record.getProductID();
				// With a default warehouse, only that warehouse's stock rows are summed. With none
				// (ID 0), the sums cover every stock row of the product. The group by yields at
				// most one row.
				if (defaultStockWarehouseID != 0) {

					query += " and    tblStock.WarehouseID = " + defaultStockWarehouseID;

				}
				query += " group by tblProduct.BottlesPerCase, " +
				"          tblProduct.VolumeOfLiquid";

			// A product with no stock row shows no stock, not the previous product's.
			currentStockCases = 0;
			currentStockBottles = 0;
			currentStock9LCases = 0;

			try {

				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

				if (resultSet.next()) {

					int bottlesPerCase = resultSet.getInt(1);
					float volumeOfLiquid = resultSet.getFloat(2);
					currentStockCases = resultSet.getInt(3);
					int looseBottles = resultSet.getInt(4);

					// Bottles are whole cases times bottles per case plus loose bottles, and the
					// last figure is bottles times VolumeOfLiquid divided by 9. For example, 10
					// cases of 12 plus 4 loose is 124 bottles, and at 0.75 that gives 124 * 0.75 /
					// 9 = 10.33.
					currentStockBottles = (currentStockCases * bottlesPerCase) + looseBottles;
					currentStock9LCases = (currentStockBottles * volumeOfLiquid) / 9;

				}

				resultSet.close();

			} catch (SQLException ex) {

				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

			} catch (Exception e) {

				throw e;

			}

			//
			// Add the detail line
			//

			detailLine = new Vector();
			// Product line field order: tag, code, description, exclude-current-month flag, year,
			// that year's monthly totals, year total, then stock cases, bottles and the
			// divided-by-9 figure.
			detailLine.addElement("Product");
			detailLine.addElement(record.getProductCode());
			detailLine.addElement(record.getProductDescription());
			detailLine.addElement(record.getExcludeCurrentMonthFromSalesReport());
			detailLine.addElement(reportYear);
			detailLine.addElement(monthlyTotalsYear);
			detailLine.addElement(new Float(totalYear));
			detailLine.addElement(currentStockCases);
			detailLine.addElement(currentStockBottles);
			detailLine.addElement(currentStock9LCases);

			reportDetails.addElement(detailLine);

			//
			// Add to the supplier totals fields
			//

			for (int j=0; j<record.getMonthlyTotals().size(); j++) {

				int month = record.getMonthlyTotals().elementAt(j).getMonth();
				int year = record.getMonthlyTotals().elementAt(j).getYear();

				if (year == reportYear) {

					supplierTotalsYear[month] += record.getMonthlyTotals().elementAt(j).getTotal();
					supplierTotalYear += record.getMonthlyTotals().elementAt(j).getTotal();

				}

			}

		}

		//
		// Add the supplier totals line
		//

		if (supplierID != 0) {

			detailLine = new Vector();
			detailLine.addElement("SupplierTotalSpacer");
			reportDetails.addElement(detailLine);

			detailLine = new Vector();
			detailLine.addElement("SupplierTotals");
			detailLine.addElement(supplierTotalsYear);
			detailLine.addElement(new Float(supplierTotalYear));

			reportDetails.addElement(detailLine);

		}

		return reportDetails;

	}

	public void exportToExcel() { exportToExcel(Params.frame); }

	/**
	 * Runs the export steps off the event thread. It shares the dialog's combos, checkboxes and
	 * productIDs, and the outer numberOfRecords and recordCount fields used for progress.
	 */
	class ExportThread extends Thread {

		/**
		 * Filled by the export steps in turn, then sorted. It is read by getReportDetails on the
		 * event thread after the completion Runnable is queued.
		 */
		private Vector<SupplierSalesMonthlyTotals> monthlyTotals;
		/**
		 * volatile because cancel is called from the event thread while the export loops read
		 * keepRunning on this thread.
		 */
		private volatile boolean keepRunning = true, exportCompleted;

		public ExportThread() {

			monthlyTotals = new Vector();

			keepRunning = true;
			exportCompleted = false;

		}

		public void run() {

			try {

				// The sales step runs if either sample option is ticked, and ticking both means no
				// Samples filter. The reserve step runs only when its box is ticked, after the
				// sales step.
				if (includeSamples.isSelected() || includeNonSamples.isSelected()) exportSalesOrderMonthlyTotals();
				if (includeReserveAccounts.isSelected()) exportTransferOrderMonthlyTotals();
				// The stock step runs on every pass and comes after the order steps, so it can
				// skip any product they already added.
				getStockWithoutSales();

				// Sorting here is required: getReportDetails groups consecutive records by
				// supplier and category and assumes this order.
				sortMonthlyTotals();

				// This is queued onto the Swing event thread. The flag is whatever the last export
				// step left it as. If neither the sales nor the reserve export ran, it stays false
				// and no workbook is written.
				final boolean completed = exportCompleted;
				EventQueue.invokeLater(new Runnable() { public void run() { exportCompleted(completed); } });

			} catch (Exception ex) {

				// An exception from any step stops the remaining steps. The message is shown and
				// the dialog disposed, and exportCompleted is never queued.
				exportThreadException(ex.getMessage(), "Supplier Sales By Month Year On Year");

			}

		}

		/**
		 * Only clears the flag. Each loop checks it after processing a row or warehouse and then
		 * returns with exportCompleted set to false.
		 */
		public void cancel() {

			keepRunning = false;

		}

		//
		// Get the resulting monthly totals vector
		//

		public Vector<SupplierSalesMonthlyTotals> getMonthlyTotals() {

			// Returns the live vector rather than a copy, so callers see whatever the steps have
			// added and the sort order applied.
			return monthlyTotals;

		}

		//
		// Sort the monthly totals
		//
		//	Supplier name, product code, product description
		//

		private void sortMonthlyTotals() {

			// Collections.sort is stable, so records with equal supplier name, code and
			// description keep the order in which the steps added them.
			Collections.sort(monthlyTotals,
				new Comparator<SupplierSalesMonthlyTotals>() {

					public int compare(SupplierSalesMonthlyTotals record1, SupplierSalesMonthlyTotals record2) {

						int c;

						c = record1.getSupplierName().compareTo(record2.getSupplierName());
						if (c == 0) c = record1.getProductCode().compareTo(record2.getProductCode());
						if (c == 0) c = record1.getProductDescription().compareTo(record2.getProductDescription());

						return c;

					}

		 		}
		 	);

		}

		//
		// Export the supplier's monthly sales order totals into memory
		// 

		private void exportSalesOrderMonthlyTotals() throws Exception {

			// The current month and year are needed to zero out the current month for suppliers
			// flagged to exclude it. A failure to set the date is ignored.
			LightDateField currDate = new LightDateField();
			currDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			try {currDate.setDate(Params.getCurrentDate());} catch (Exception e) {}

			int currMonth = currDate.getDate().get(Calendar.MONTH);
			int currYear = currDate.getDate().get(Calendar.YEAR);

			LightDateField dateFrom = new LightDateField();
			dateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			// The range runs from 1 January of the first year to 31 December of the second, so
			// both years' orders come back in one query and are split by year later.
			try {dateFrom.setDate("1-Jan-" + (String) year1Param.getSelectedItem());} catch (Exception e) {}

			LightDateField dateTo = new LightDateField();
			dateTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			try {dateTo.setDate("31-Dec-" + (String) year2Param.getSelectedItem());} catch (Exception e) {}

			LightDateField orderPlacedDate = new LightDateField();
			orderPlacedDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

			LightDateField deliveryReportDate = new LightDateField();
			deliveryReportDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

			//
			// Find the total number of records
			//

			String countQuery = 
				" select count(*)" +
				" from   (((((tblSalesOrderItem" +
				"        left join tblSalesOrder on" +
				"     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID)" +
				"        left join tblProduct on" +
				"     tblProduct.ID = tblSalesOrderItem.ProductID)" +
				"        left join tblProduct as ParentProduct on" +
				"     ParentProduct.ID = tblproduct.ParentProductID)" +
				"        left join tblProductCategory on" +
				"     tblProductCategory.ID = tblProduct.ProductCategoryID)" +
				"        left join tblBrand on" +
				"     tblBrand.ID = tblproduct.BrandID)" +
				"        left join tblSupplier on" +
				"     tblProduct.SupplierID = tblSupplier.ID" +
				" where  tblProduct.SupplierID = " + getSupplierID((String) supplierParam.getSelectedItem()) +
				" and    tblSalesOrder.DeliveryReportDate between " + dateFrom.getDBQueryDate() +
				"					      and " + dateTo.getDBQueryDate() +
				" and    tblProduct.IncludeOnSupplierSalesReport = 'T'";

			//
			// Get all records
			//

			String query =
				" select tblProductCategory.ID," +
				"	     tblProductCategory.Name," +
				"	     tblBrand.ID," +
				"	     tblBrand.Name," +
				"	     tblSupplier.ExcludeCurrentMonthFromSalesReport," +
				"	     tblProduct.ID," +
				"	     tblProduct.ProductCode," +
				"	     tblProduct.ProductName," +
				"	     tblProduct.BottlesPerCase," +
				"	     ParentProduct.ID," +
				"	     ParentProduct.ProductCode," +
				"	     ParentProduct.ProductName," +
				"	     tblSalesOrder.SalesOrderNumber," +
				"	     tblSalesOrder.OrderPlacedDate," +
				"	     tblSalesOrder.DeliveryReportDate," +
				"	     tblSalesOrderItem.CasesOrdered," +
				"	     tblSalesOrderItem.BottlesOrdered," +
				"        tblSalesOrderItem.TotalBottlesReLanded," +
				"	     tblSalesOrderItem.NetTotalBottlesOrdered" +
				" from   (((((tblSalesOrderItem" +
				"        left join tblSalesOrder on" +
				"     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID)" +
				"        left join tblProduct on" +
				"     tblProduct.ID = tblSalesOrderItem.ProductID)" +
				"        left join tblProduct as ParentProduct on" +
				"     ParentProduct.ID = tblproduct.ParentProductID)" +
				"        left join tblProductCategory on" +
				"     tblProductCategory.ID = tblProduct.ProductCategoryID)" +
				"        left join tblBrand on" +
				"     tblBrand.ID = tblproduct.BrandID)" +
				"        left join tblSupplier on" +
				"     tblProduct.SupplierID = tblSupplier.ID" +
				" where  tblProduct.SupplierID = " + getSupplierID((String) supplierParam.getSelectedItem()) +
				" and    tblSalesOrder.DeliveryReportDate between " + dateFrom.getDBQueryDate() +
				"					      and " + dateTo.getDBQueryDate() +
				" and    tblProduct.IncludeOnSupplierSalesReport = 'T'";

			// Every filter is appended to both the count query and the row query, so the progress
			// denominator counts the same rows the loop reads.
			if (productCategoryParam.getSelectedIndex() > 0) {

				countQuery += " and    tblProductCategory.ID = " + getProductCategoryID((String) productCategoryParam.getSelectedItem());
				query += " and    tblProductCategory.ID = " + getProductCategoryID((String) productCategoryParam.getSelectedItem());

			}

			// The selected product IDs are joined with commas. For example, [12, 40] becomes "12,
			// 40", giving "tblProduct.ID in (12, 40)".
			if (!productIDs.isEmpty()) {

				String products = "";

				for (int i=0; i<productIDs.size(); i++) {

					if (!products.equals("")) products += ", ";
					products += productIDs.elementAt(i);

				}

				countQuery += " and    tblProduct.ID in (" + products + ")";
				query += " and    tblProduct.ID in (" + products + ")";

			}

			// Only Samples ticked keeps sample orders ('T'), only Non Samples keeps the rest
			// ('F'), and both ticked adds neither filter. With neither ticked, run never calls
			// this method.
			if (includeSamples.isSelected() && !includeNonSamples.isSelected()) {

				countQuery += " and    tblSalesOrder.Samples = 'T'";
				query += " and    tblSalesOrder.Samples = 'T'";

			}

			if (includeNonSamples.isSelected() && !includeSamples.isSelected()) {

				countQuery += " and    tblSalesOrder.Samples = 'F'";
				query += " and    tblSalesOrder.Samples = 'F'";

			}

			// Only the row query is ordered, by brand then product name. The report order still
			// comes from sortMonthlyTotals.
			query +=
				" order by" +
				"	tblBrand.Name," +
				"		tblProduct.ProductName";

			try {

				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", countQuery);

				if (resultSet.next()) {

					// The count sets the denominator of setProgress for this step; if the count
					// query returns no row, numberOfRecords keeps its previous value.
					numberOfRecords = resultSet.getInt(1);

				}

				resultSet.close();

			} catch (SQLException ex) {

				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

			}

			//
			// Initialise progress bar
			//

			recordCount = 0;

			//
			// Accumulate the resultant order items into the monthly totals
			//

			try {

				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

				while (resultSet.next()) {

					//
					// Get data from the record set
					//

					long productCategoryID = resultSet.getLong(1);
					String productCategory = resultSet.getString(2);
					long brandID = resultSet.getLong(3);
					String brand = resultSet.getString(4);
					String excludeCurrentMonthFromSalesReportStr = resultSet.getString(5);
					long productID = resultSet.getInt(6);
					String productCode = resultSet.getString(7);
					String productName = resultSet.getString(8);
					int bottlesPerCase = resultSet.getInt(9);
					long parentProductID = resultSet.getInt(10);
					String parentProductCode = resultSet.getString(11);
					String parentProductName = resultSet.getString(12);
					String salesOrderNumber = resultSet.getString(13);
					// The two date fields are reused for every row, and reading getText and
					// getDate below depends on them having just been set from this row.
					orderPlacedDate.setDate(resultSet.getDate(14));
					deliveryReportDate.setDate(resultSet.getDate(15));
					int wholeCasesOrdered = resultSet.getInt(16);
					int bottlesOrdered = resultSet.getInt(17);
					int totalBottlesReLanded = resultSet.getInt(18);
					int netTotalBottlesOrdered = resultSet.getInt(19);

					if (productCategory != null) productCategory = productCategory.trim(); else productCategory = "";
					if (brand != null) brand = brand.trim(); else brand = "";

					boolean excludeCurrentMonthFromSalesReport = false;
					if (excludeCurrentMonthFromSalesReportStr != null && excludeCurrentMonthFromSalesReportStr.equals("T")) excludeCurrentMonthFromSalesReport = true;

					int month = 0, year = 0;

					// The month and year come from the delivery report date when it is filled in,
					// and from the order placed date otherwise. Month is Calendar's 0-based value,
					// which matches monthNames.
					if (!deliveryReportDate.getText().equals("")) {

						month = deliveryReportDate.getDate().get(Calendar.MONTH);
						year = deliveryReportDate.getDate().get(Calendar.YEAR);

					} else {

						month = orderPlacedDate.getDate().get(Calendar.MONTH);
						year = orderPlacedDate.getDate().get(Calendar.YEAR);

					}

					//
					// Calculate cases ordered in decimal format
					//

					float casesOrdered = (float) wholeCasesOrdered + (float) bottlesOrdered / (float) bottlesPerCase;
					// Cases are whole cases plus loose bottles as a fraction of a case, minus
					// relanded bottles. For example, 3 cases and 6 bottles at 12 per case is 3.5,
					// and 3 relanded bottles bring it to 3.25.
					if (totalBottlesReLanded != 0) casesOrdered -= ((float) totalBottlesReLanded / (float) bottlesPerCase);

					//
					// Ignore the current month if exclude current month set for supplier
					//

					if (excludeCurrentMonthFromSalesReport && month == currMonth && year == currYear) {

						// Zeroing still records the row, so a product sold only in an excluded
						// current month still appears, just with 0 for that month.
						casesOrdered = 0;

					}

					//
					// Update the monthly total cases ordered 
					//

					boolean updated = false;

					// Records are matched by supplier ID and product ID. Every sales row uses the
					// selected supplier's ID, so in practice the search is by product and each
					// product gets one record.
					for (int i=0; i<monthlyTotals.size(); i++) {

						SupplierSalesMonthlyTotals totals = monthlyTotals.elementAt(i);

						if (totals.getSupplierID() == getSupplierID((String) supplierParam.getSelectedItem()) && totals.getProductID() == productID) {

							totals.addMonthlyTotal(month, year, casesOrdered);

							updated = true;
							break;

						}

					}

					//
					// Add a new monthly total record
					//

					if (!updated) {

						// The new record takes the supplier ID and name from the selected combo
						// entry rather than from the order row, and starts from this row's month
						// value.
						SupplierSalesMonthlyTotals totals =
							new SupplierSalesMonthlyTotals(
								getSupplierID((String) supplierParam.getSelectedItem()),
								(String) supplierParam.getSelectedItem(),
								excludeCurrentMonthFromSalesReport,
								productID,
								productCode,
								productName,
								brandID,
								brand,
								dateFrom,
								dateTo
							);

						totals.setMonthlyTotal(month, year, casesOrdered);

						monthlyTotals.addElement(totals);

					}

					//
					// Check for cancellation
					//

					if (!keepRunning) {

						exportCompleted = false;
						return;

					}

					//
					// Increment the progress bar
					//

					recordCount++;
					setProgress();

				}

				//
				// Close the record set
				//

				resultSet.close();

			} catch (SQLException ex) {

				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

			} catch (Exception e) {

				throw e;

			}

			//
			// Creation completed
			//

			exportCompleted = true;

		}

		//
		// Export the supplier's monthly transfer order totals into memory
		// 

		private void exportTransferOrderMonthlyTotals() throws Exception {

			// Builds the same current-date and year-range fields as the sales step, for the same
			// exclusion rule and date window.
			LightDateField currDate = new LightDateField();
			currDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			try {currDate.setDate(Params.getCurrentDate());} catch (Exception e) {}

			int currMonth = currDate.getDate().get(Calendar.MONTH);
			int currYear = currDate.getDate().get(Calendar.YEAR);

			LightDateField dateFrom = new LightDateField();
			dateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			try {dateFrom.setDate("1-Jan-" + (String) year1Param.getSelectedItem());} catch (Exception e) {}

			LightDateField dateTo = new LightDateField();
			dateTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			try {dateTo.setDate("31-Dec-" + (String) year2Param.getSelectedItem());} catch (Exception e) {}

			LightDateField orderPlacedDate = new LightDateField();
			orderPlacedDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

			LightDateField deliveryReportDate = new LightDateField();
			deliveryReportDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

			//
			// Select the reserve account warehouses with transfer orders in the period
			//

			String whereClause = " where  tblWarehouse.ReserveAccount = 'T'" +
			" and    tblWarehouse.ID in (" +
			"   select Distinct tblTransferOrder.WarehouseID" +
			"   from   ((tblTransferOrderItem" +
			"   left join tblTransferOrder" +
			"   on     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID)" +
			"   left join tblProduct" +
			"   on     tblProduct.ID = tblTransferOrderItem.ProductID)" +
			"   left join tblProductCategory" +
			"   on     tblProductCategory.ID = tblProduct.ProductCategoryID" +
			"   where  ((tblTransferOrder.DeliveryReportDate is null" +
			"   and      tblTransferOrder.OrderPlacedDate between " + dateFrom.getDBQueryDate() +
			"							      and " + dateTo.getDBQueryDate() + ")" +
			"   or      (tblTransferOrder.DeliveryReportDate is not null" +
			"   and      tblTransferOrder.DeliveryReportDate between " + dateFrom.getDBQueryDate() +
			"                                          	 and " + dateTo.getDBQueryDate() + ")) and    tblProduct.IncludeOnSupplierSalesReport = 'T'";

			//
			// Add optional reserve account filters
			//

			if (supplierParam.getSelectedIndex() > 0) {

				// These filters go inside the warehouse ID subquery, which is still open. Its
				// closing parenthesis is appended only after the product filter, so any new filter
				// must be added before that point.
				whereClause += " and tblProduct.SupplierID = " + getSupplierID((String) supplierParam.getSelectedItem());

			}

			if (productCategoryParam.getSelectedIndex() > 0) {

				whereClause += " and    tblProductCategory.ID = " + getProductCategoryID((String) productCategoryParam.getSelectedItem());

			}

			//
			// Add product filter
			//

			if (!productIDs.isEmpty()) {

				String products = "";

				for (int i=0; i<productIDs.size(); i++) {

					if (!products.equals("")) products += ", ";
					products += productIDs.elementAt(i);

				}

				whereClause += " and    tblProduct.ID in (" + products + ")";

			}

			//
			// Finish the where clause
			//

			whereClause += ")";

			//
			// Find the total number of records
			//

			String countQuery =
				" select count(*)" +
				" from   (tblWarehouse left join tblCustomer on" +
				"     tblCustomer.ID = tblWarehouse.ReserveCustomerID)" +
				" left join tblCustomer as HeadOffice on" +
				"    HeadOffice.ID = tblCustomer.HOCustomerID";

			// whereClause is always assigned a string above, so it is always appended here. The
			// count therefore counts the reserve warehouses, not order items.
			if (whereClause != null) countQuery += whereClause;

			//
			// Get all records
			//

			String query =
				" select tblWarehouse.ID," +
				"	     tblWarehouse.Name," +
				"        tblCustomer.ID," +
				"        tblCustomer.TradingName," +
				"        HeadOffice.ID," +
				"	     HeadOffice.TradingName" +
				" from   (tblWarehouse left join tblCustomer on" +
				"     tblCustomer.ID = tblWarehouse.ReserveCustomerID)" +
				" left join tblCustomer as HeadOffice on" +
				"    HeadOffice.ID = tblCustomer.HOCustomerID";

			if (whereClause != null) query += whereClause;

			// The outer query returns one row per matching reserve warehouse, by name, and each
			// warehouse then gets its own item query.
			query += " order by\ttblWarehouse.Name";

			try {

				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", countQuery);

				if (resultSet.next()) {

					// numberOfRecords here counts warehouses, so the bar advances once per
					// warehouse rather than once per item.
					numberOfRecords = resultSet.getInt(1);

				}

				resultSet.close();

			} catch (SQLException ex) {

				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

			}

			//
			// Initialise progress bar
			//

			recordCount = 0;

			//
			// For each record, get it's transfer order products by supplier and product category
			//

			try {

				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

				while (resultSet.next()) {

					long warehouseID = resultSet.getInt(1);
					String warehouseName = resultSet.getString(2);
					long reserveCustomerID = resultSet.getLong(3);
					String reserveCustomerName = resultSet.getString(4);
					long headOfficeCustomerID = resultSet.getInt(5);
					String headOfficeCustomerName = resultSet.getString(6);

					// A warehouse is credited to its reserve customer's head office if there is
					// one, else to the reserve customer, else to the warehouse itself. For
					// example, warehouse 5 with reserve customer 20 under head office 7 gives
					// custID 7, stored as -7.
					long custID = warehouseID;
					String custName = warehouseName;

					if (reserveCustomerID != 0) {

						if (headOfficeCustomerID != 0) {

							custID = headOfficeCustomerID;
							custName = headOfficeCustomerName;

						} else {

							custID = reserveCustomerID;
							custName = reserveCustomerName;

						}

					}

					// Accounts are keyed by the negated ID, so an account never shares a supplier's ID.
					custID = -custID;

					// The item query runs once per warehouse, filtered by that warehouse's ID and
					// the same date window and filters as the subquery. It uses the
					// "db_statement2" name while the outer result set from "db_statement" is still
					// being read.
					String query2 =
						" select tblProductCategory.ID," +
						"	     tblProductCategory.Name," +
						"	     tblBrand.ID," +
						"	     tblBrand.Name," +
						"	     tblSupplier.ExcludeCurrentMonthFromSalesReport," +
						"	     tblProduct.ID," +
						"	     tblProduct.ProductCode," +
						"	     tblProduct.ProductName," +
						"	     tblProduct.BottlesPerCase," +
						"	     ParentProduct.ID," +
						"	     ParentProduct.ProductCode," +
						"	     ParentProduct.ProductName," +
						"	     tblTransferOrder.OrderPlacedDate," +
						"	     tblTransferOrder.DeliveryReportDate," +
						"	     tblTransferOrderItem.CasesRequested," +
						"	     tblTransferOrderItem.BottlesRequested" +
						" from   (((((tblTransferOrderItem" +
						"        left join tblTransferOrder on" +
						"     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID)" +
						"        left join tblProduct on" +
						"     tblProduct.ID = tblTransferOrderItem.ProductID)" +
						"        left join tblProduct as ParentProduct on" +
						"     ParentProduct.ID = tblproduct.ParentProductID)" +
						"        left join tblProductCategory on" +
						"     tblProductCategory.ID = tblProduct.ProductCategoryID)" +
						"        left join tblBrand on" +
						"     tblBrand.ID = tblproduct.BrandID)" +
						"        left join tblSupplier on" +
						"     tblProduct.SupplierID = tblSupplier.ID" +
						" where  tblTransferOrder.WarehouseID = " + warehouseID +
						" and    ((tblTransferOrder.DeliveryReportDate is null" +
						" and      tblTransferOrder.OrderPlacedDate between " + dateFrom.getDBQueryDate() +
						"							      and " + dateTo.getDBQueryDate() + ")" +
						" or      (tblTransferOrder.DeliveryReportDate is not null" +
						" and      tblTransferOrder.DeliveryReportDate between " + dateFrom.getDBQueryDate() +
						"                                          	 and " + dateTo.getDBQueryDate() + ")) and    tblProduct.IncludeOnSupplierSalesReport = 'T'";

					//
					// Add optional reserve account filters
					//

					if (supplierParam.getSelectedIndex() > 0) {

						query2 += " and tblProduct.SupplierID = " + getSupplierID((String) supplierParam.getSelectedItem());

					}

					if (productCategoryParam.getSelectedIndex() > 0) {

						query2 += " and    tblProductCategory.ID = " + getProductCategoryID((String) productCategoryParam.getSelectedItem());

					}

					//
					// Add product filter
					//

					if (!productIDs.isEmpty()) {

						String products = "";

						for (int i=0; i<productIDs.size(); i++) {

							if (!products.equals("")) products += ", ";
							products += productIDs.elementAt(i);

						}

						query2 += " and    tblProduct.ID in (" + products + ")";

					}

					query2 +=
						" order by" +
						"	tblBrand.Name," +
						"		tblProduct.ProductName";

					ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);

					while (resultSet2.next()) {

						//
						// Get data from the record set
						//

						long productCategoryID = resultSet2.getLong(1);
						String productCategory = resultSet2.getString(2);
						long brandID = resultSet2.getLong(3);
						String brand = resultSet2.getString(4);
						String excludeCurrentMonthFromSalesReportStr = resultSet2.getString(5);
						long productID = resultSet2.getInt(6);
						String productCode = resultSet2.getString(7);
						String productName = resultSet2.getString(8);
						int bottlesPerCase = resultSet2.getInt(9);
						long parentProductID = resultSet2.getInt(10);
						String parentProductCode = resultSet2.getString(11);
						String parentProductName = resultSet2.getString(12);
						// As in the sales step, the month comes from the delivery report date when
						// present and from the order placed date otherwise.
						orderPlacedDate.setDate(resultSet2.getDate(13));
						deliveryReportDate.setDate(resultSet2.getDate(14));
						int wholeCasesRequested = resultSet2.getInt(15);
						int bottlesRequested = resultSet2.getInt(16);

						if (productCategory != null) productCategory = productCategory.trim(); else productCategory = "";
						if (brand != null) brand = brand.trim(); else brand = "";

						boolean excludeCurrentMonthFromSalesReport = false;
						if (excludeCurrentMonthFromSalesReportStr != null && excludeCurrentMonthFromSalesReportStr.equals("T")) excludeCurrentMonthFromSalesReport = true;

						int month = 0, year = 0;

						if (!deliveryReportDate.getText().equals("")) {

							month = deliveryReportDate.getDate().get(Calendar.MONTH);
							year = deliveryReportDate.getDate().get(Calendar.YEAR);

						} else {

							month = orderPlacedDate.getDate().get(Calendar.MONTH);
							year = orderPlacedDate.getDate().get(Calendar.YEAR);

						}

						//
						// Calculate cases requested in decimal format
						//

						float casesRequested = (float) wholeCasesRequested + (float) bottlesRequested / (float) bottlesPerCase;

						//
						// Ignore the current month if exclude current month set for supplier
						//

						if (excludeCurrentMonthFromSalesReport && month == currMonth && year == currYear) {

							// Unlike the sales step, no relanded bottles are subtracted. For
							// example, 2 cases and 3 bottles at 6 per case count as 2.5, or 0 in
							// an excluded current month.
							casesRequested = 0;

						}

						//
						// Update the monthly total cases requested 
						//

						boolean updated = false;

						for (int i=0; i<monthlyTotals.size(); i++) {

							SupplierSalesMonthlyTotals totals = monthlyTotals.elementAt(i);

							// Transfer totals are keyed by the resolved account's negated ID, stored
							// in the supplier slot. The report therefore shows each reserve account
							// as if it were a supplier.
							if (totals.getSupplierID() == custID && totals.getProductID() == productID) {

								totals.addMonthlyTotal(month, year, casesRequested);

								updated = true;
								break;

							}

						}

						//
						// Add a new monthly total record
						//

						if (!updated) {

							// The record carries the resolved account's name in the supplier name
							// slot, so the sort and the report place it among suppliers by that
							// name.
							SupplierSalesMonthlyTotals totals =
								new SupplierSalesMonthlyTotals(
									custID,
									custName,
									excludeCurrentMonthFromSalesReport,
									productID,
									productCode,
									productName,
									brandID,
									brand,
									dateFrom,
									dateTo
								);

							totals.setMonthlyTotal(month, year, casesRequested);

							monthlyTotals.addElement(totals);

						}

						//
						// Check for cancellation
						//

						if (!keepRunning) {

							exportCompleted = false;
							return;

						}

					}

					//
					// Close the record set
					//

					resultSet2.close();

					//
					// Check for cancellation
					//

					if (!keepRunning) {

						exportCompleted = false;
						return;

					}

					//
					// Increment the progress bar
					//

					recordCount++;
					// Progress advances once per warehouse, after all of its items are added.
					setProgress();

					// Sleeps briefly between warehouses. An InterruptedException is not a
					// SQLException, so the general catch rethrows it and run reports it.
					sleep(0, 1);

				}

				//
				// Close the record set
				//

				resultSet.close();

			} catch (SQLException ex) {

				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

			} catch (Exception e) {

				throw e;

			}

			//
			// Creation completed
			//

			exportCompleted = true;

		}

		//
		// Add products with stock in the default warehouse that aren't yet in monthlyTotals, with zero totals
		//

		private void getStockWithoutSales() throws Exception {

			// The date range is passed to every new record, matching what the order steps give
			// their records.
			LightDateField dateFrom = new LightDateField();
			dateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			try {dateFrom.setDate("1-Jan-" + (String) year1Param.getSelectedItem());} catch (Exception e) {}

			LightDateField dateTo = new LightDateField();
			dateTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			try {dateTo.setDate("31-Dec-" + (String) year2Param.getSelectedItem());} catch (Exception e) {}

			//
			// Get the default warehouse
			//

			int defaultStockWarehouseID = 0;

			// The default stock warehouse is read the same way as in getReportDetails. With no row
			// it stays 0, and the query then asks for stock rows with WarehouseID 0.
			String query =
				" select DefaultStockWarehouseID " +
				" from   tblParameters" +
				" where  ID = 1";
			try {

				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

				if (resultSet.next()) {

					defaultStockWarehouseID = resultSet.getInt(1);

				}

				resultSet.close();

			} catch (SQLException ex) {

				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

			}

			//
			// Build the query
			//

			query =
				" select tblProduct.ID," +
				"        tblProduct.ProductCode," +
				"        tblProduct.ProductName," +
				"        tblBrand.ID," +
				"        tblBrand.Name," +
				"        tblSupplier.ID," +
				"        tblSupplier.Name" +
				" from   ((tblStock left join tblProduct on" +
				"     tblProduct.ID = tblStock.ProductID)" +
				" left join tblBrand on" +
				"     tblBrand.ID = tblProduct.BrandID)" +
				" left join tblSupplier on" +
				"     tblSupplier.ID = tblproduct.SupplierID" +
				" where  tblStock.WarehouseID = " + defaultStockWarehouseID +
				" and    tblStock.TotalBottles <> 0";

			// The supplier is always chosen by the time the worker runs, so this filter applies.
			// Unlike the order steps, the category filter uses the product's category ID column
			// directly.
			if (supplierParam.getSelectedIndex() > 0) {

				query += " and tblProduct.SupplierID = " + getSupplierID((String) supplierParam.getSelectedItem());

			}

			if (productCategoryParam.getSelectedIndex() > 0) {

				query += " and    tblProduct.ProductCategoryID = " + getProductCategoryID((String) productCategoryParam.getSelectedItem());

			}

			if (!productIDs.isEmpty()) {

				String products = "";

				for (int i=0; i<productIDs.size(); i++) {

					if (!products.equals("")) products += ", ";
					products += productIDs.elementAt(i);

				}

				query += " and    tblProduct.ID in (" + products + ")";

			}

			try {

				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

				// Each non-zero stock row in the warehouse yields a row. A product with several
				// such rows is added once, because the later rows find the record the first one
				// created.
				while (resultSet.next()) {

					int productID = resultSet.getInt(1);
					String productCode = resultSet.getString(2);
					String productName = resultSet.getString(3);
					int brandID = resultSet.getInt(4);
					String brandName = resultSet.getString(5);
					int supplierID = resultSet.getInt(6);
					String supplierName = resultSet.getString(7);

					boolean exists = false;

					// Existence is checked by product ID alone, so a product already present under
					// a reserve account's negative ID is not added again under its supplier.
					for (int i=0; i<monthlyTotals.size(); i++) {

						if (monthlyTotals.elementAt(i).getProductID() == productID) {

							exists = true;
							break;

						}

					}

					if (!exists) {

						// Records added here use the supplier ID and name from tblSupplier,
						// untrimmed, and never exclude the current month.
						SupplierSalesMonthlyTotals totals =
							new SupplierSalesMonthlyTotals(
								supplierID,
								supplierName,
								false,
								productID,
								productCode,
								productName,
								brandID,
								brandName,
								dateFrom,
								dateTo
							);

						// Twelve zero totals are set, months 0 to 11, all dated in the first
						// selected year.
						for (int month=0; month<12; month++) {

							totals.setMonthlyTotal(month, Integer.parseInt((String) year1Param.getSelectedItem()), 0);

						}

						monthlyTotals.addElement(totals);

					}

				}

				resultSet.close();

			} catch (SQLException ex) {

				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

			} catch (Exception e) {

				throw e;

			}

		}

	}

	//
	// Export the report's details to an Excel file
	//

	public void exportToExcel(JFrame parent) {

		// The title is fixed text followed by the two selected years, first year then second,
		// joined by "vs".
		String reportTitle = "Harbor Cellars - Supplier Sales By Month " + year1Param.getSelectedItem() + " vs " + year2Param.getSelectedItem();

		try {

			// getReportDetails runs here on the event thread, issuing its parameter query and one
			// stock query per product for each year, so the dialog-free wait happens before the
			// file is written.
			File exportFile = new ExportSupplierSalesByMonthYearOnYearToExcel(parent, reportTitle, Integer.parseInt((String) year1Param.getSelectedItem()), Integer.parseInt((String) year2Param.getSelectedItem()), getReportDetails()).writeToFile();

			if (exportFile != null) {

				// The written file is opened with the desktop's default application for its type.
				// A null file from writeToFile opens nothing.
				Desktop.getDesktop().open(exportFile);

			}

		} catch (Exception ex) {

			// Any failure, whether building details, writing the file or opening it, ends with an
			// error message and no retry.
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

		}

	}

}
