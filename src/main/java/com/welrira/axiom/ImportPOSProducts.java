/*
 * Lets the user pick a spreadsheet, then loads the rows of its first sheet into the POS product
 * tables while a modal dialog shows progress. The constructor blocks in a modal file chooser. If a
 * file was picked, it opens a modal progress dialog whose windowOpened handler starts
 * ImportProductsThread. That worker reads the workbook and, for each data row, finds or creates
 * the brand and category, inserts a product and an optional stock row, and commits every
 * commitRate rows and once at the end. The worker and the Swing thread share the row counters and
 * the cancel flag. Errors reach the user through loadException on the event thread.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.TextArea;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ImportPOSProducts {

	/**
	 * Set only by the Okay handler; null after the chooser closes means no import is run.
	 */
	private String productsFilename = null;
	private File productsFile = null;
	/**
	 * Stays null until the progress dialog opens, so each cancel path checks for null before
	 * calling cancel.
	 */
	private ImportProductsThread importProductsThread = null;
	/**
	 * The progress dialog. loadException disposes it, which lets the blocked setVisible call in
	 * progressDialog return.
	 */
	private EscapeDialog dialog;
	private JProgressBar progressBar;
	private JLabel progressLabel;
	private TextArea log = new TextArea(10, 5);
	private JButton cancelButton;
    /**
     * Written by the worker's init as the count of rows after the header row; setProgress divides
     * by it.
     */
    private int numberOfLines = 0;
    private int lineCount = 0;
    /**
     * Rows written between commits; commitCount runs from 0 up to this value and is reset there.
     */
    private int commitRate = 100;
    private int commitCount = 0;
	/**
	 * When non-null, loadCompleted opens this file with the desktop's default application.
	 */
	private File exceptionFile = null;

	/**
	 * Returns only after both modal dialogs have closed, because setVisible(true) on a modal
	 * dialog blocks until it is disposed. Exceptions are passed on to the caller unchanged.
	 */
	public ImportPOSProducts() throws Exception {

		chooseFilename();
		if (productsFilename != null) {
			productsFile = new File(productsFilename);
			try {
				init();
				importProductData();
			}
			catch (Exception ex) {
				throw ex;
			}
		}
	}

	private void chooseFilename() {

        // Cleared first so that Cancel, or closing the window, leaves it null and the constructor
        // skips the import.
        productsFilename = null;
        // This local shadows the dialog field, and the anonymous listeners below capture this
        // local, not the progress dialog.
        EscapeDialog dialog = new EscapeDialog(Params.frame, "Import POS Products",true);
		File directory = new File(System.getProperty("user.dir"),"Docs");
		final JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		// The chooser's own approve and cancel buttons are hidden; the Okay and Cancel buttons in
		// the east panel decide the result instead.
		fc.setControlButtonsAreShown(false);
		fc.setCurrentDirectory(directory);

		JButton okay = new JButton("Okay");
		okay.setMnemonic('O');
		okay.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				File selectedFile = fc.getSelectedFile();
				// With nothing selected, the dialog stays open so the user can try again.
				if (selectedFile == null) {
					JOptionPane.showMessageDialog(Params.frame,"Please select a data file","Error",JOptionPane.ERROR_MESSAGE);
					return;
				}
				productsFilename = fc.getSelectedFile().getPath();
				dialog.dispose();
			}
		});

		JButton cancel = new JButton("Cancel");
		cancel.setMnemonic('C');
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dialog.dispose();
			}
		});

		JPanel buttonPanel = new JPanel();
		// Two rows with any number of columns stacks the two buttons vertically at equal size.
		buttonPanel.setLayout(new GridLayout(2,0,10,10));
		buttonPanel.add(okay);
		buttonPanel.add(cancel);

		JPanel buttonDetailPanel = new JPanel();
		buttonDetailPanel.setLayout(new BorderLayout());
		buttonDetailPanel.add(buttonPanel,BorderLayout.NORTH);
		buttonDetailPanel.setBorder(new EmptyBorder(12,0,0,0));

		JPanel dialogPanel = new JPanel();
		dialogPanel.setLayout(new BorderLayout());
		dialogPanel.add(fc,BorderLayout.CENTER);
		dialogPanel.add(buttonDetailPanel,BorderLayout.EAST);
		dialogPanel.setBorder(new EmptyBorder(0,0,0,10));

		dialog.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
			}

			public void windowClosing(WindowEvent e) {
			}
		});

		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(dialogPanel,BorderLayout.CENTER);
		dialog.pack();

// Centre dialog

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// getSize returns a copy, so clamping it changes only the computed position, not the
		// dialog's size. Example: on a 1080-pixel screen a 1200-pixel-tall dialog is treated as
		// 540 tall, giving y = (1080 - 540) / 2 = 270.
		Dimension dialogSize = dialog.getSize();
		if (dialogSize.height > screenSize.height) {
			dialogSize.height = screenSize.height / 2;
		}
		if (dialogSize.width > screenSize.width) {
			dialogSize.width = screenSize.width;
		}
		dialog.setLocation((screenSize.width - dialogSize.width) / 2,(screenSize.height - dialogSize.height) / 2);

// Show dialog

		dialog.setVisible(true);
	}

	private void init() throws Exception {
	}

	/**
	 * Shows the progress dialog only. The import itself starts from that dialog's windowOpened
	 * event. Inside the worker, calls to importProductData resolve to the worker's own Row
	 * overload.
	 */
	private void importProductData() {
		progressDialog();
	}

	/**
	 * Called on the worker thread after the loop finishes without a cancel.
	 */
	private void loadCompleted() {
		if (exceptionFile != null) {
			try {
				Desktop.getDesktop().open(exceptionFile);
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Builds and shows the modal progress dialog. The caller is blocked until the dialog is
	 * disposed.
	 */
	private void progressDialog() {

		dialog = new EscapeDialog(Params.frame, "Importing POS Products",true);

		dialog.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// Starting the worker only once the window is open means progressBar and
				// progressLabel already exist when it queues setProgress calls.
				importProductsThread = new ImportProductsThread();
				importProductsThread.start();
			}

			// Closing and closed both only set the cancel flag, so the worker stops after
			// finishing its current row.
			public void windowClosing(WindowEvent e) {
				if (importProductsThread != null) {
					importProductsThread.cancel();
				}
			}

			public void windowClosed(WindowEvent e) {
				if (importProductsThread != null) {
					importProductsThread.cancel();
				}
			}
		});

		// A 0 to 100 range matches the whole percentage computed in setProgress.
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL,0,100);
		progressBar.setPreferredSize(new Dimension(600,25));
		progressBar.setStringPainted(true);

		progressLabel = new JLabel(" ");
		progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
		progressLabel.setForeground(Color.black);

		cancelButton = new JButton("Cancel");
		cancelButton.setMnemonic('C');
		cancelButton.setToolTipText("Cancel the importing of the file");
		// Only requests a stop. The rows already written are still committed by the worker's final
		// commit.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (importProductsThread != null) {
					importProductsThread.cancel();
				}
			}
		});

		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,5));
		progressPanel.add(progressBar);
		progressPanel.add(cancelButton);
		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
		labelPanel.add(progressLabel);
		Box detailBox = Box.createVerticalBox();
		Box progressBox = Box.createHorizontalBox();
		Box labelBox = Box.createHorizontalBox();
		progressBox.add(progressPanel);
		labelBox.add(labelPanel);
		detailBox.add(progressBox);
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(labelBox);

		JPanel logPanel = new JPanel();
		logPanel.setLayout(new BorderLayout(0,0));
		logPanel.add(new JScrollPane(log),BorderLayout.CENTER);
		logPanel.setBorder(new EmptyBorder(5,5,5,5));

		dialog.getContentPane().setLayout(new BorderLayout(0,0));
		dialog.getContentPane().add(detailBox,BorderLayout.NORTH);
		dialog.getContentPane().add(logPanel,BorderLayout.CENTER);

		dialog.pack();

// Centre dialog

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		if (dialogSize.height > screenSize.height) {
			dialogSize.height = screenSize.height / 2;
		}
		if (dialogSize.width > screenSize.width) {
			dialogSize.width = screenSize.width;
		}
		dialog.setLocation((screenSize.width - dialogSize.width) / 2,(screenSize.height - dialogSize.height) / 2);

// Show dialog

		dialog.setVisible(true);
	}

	/**
	 * Runs on the event thread through invokeLater. Example: 37 of 150 lines gives 37 / 150 * 100
	 * = 24.67, which rounds to 25, so the bar shows "25%".
	 */
	private void setProgress() {
		Double progressPct = new Double(Math.round(((double)lineCount / (double)numberOfLines) * 100D));
		int progress = progressPct.intValue();
		progressBar.setValue(progress);
		progressBar.setString(progress + "%");
		// Uses the default locale's grouping, so in an English locale 1234 is shown as "1,234".
		NumberFormat numberFormat = NumberFormat.getInstance();
	    progressLabel.setText("    " + numberFormat.format(lineCount) + " lines processed [out of " + numberFormat.format(numberOfLines) + "]");
	}

	private void setProgressLabel(String label) {
	    progressLabel.setText(label);
	}

	/**
	 * Safe to call from the worker: both disposing the progress dialog and showing the message are
	 * queued onto the event thread.
	 */
	private void loadException(String exceptionMessage, String exceptionTitle) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				dialog.dispose();
				JOptionPane.showMessageDialog(Params.frame,exceptionMessage,exceptionTitle,JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	class ImportProductsThread extends Thread {

		/**
		 * Volatile because cancel is called from the event thread while run reads the flag on the
		 * worker thread.
		 */
		private volatile boolean keepRunning = true;
		private Workbook workBook = null;
		private Sheet workSheet = null;
	    private FormulaEvaluator evaluator = null;

		@Override
		public void run() {
			try {
				init();
				// init reports its own failures and leaves workSheet null, so the worker ends here
				// with no import.
				if (workSheet == null) {
					return;
				}
				importProducts();
			}
			catch (Exception ex) {
				// The import has stopped with an error, so Cancel no longer has anything to stop.
				cancelButton.setEnabled(false);
				loadException(ex.getMessage(),"Importing POS Products");
			}
			// A cancelled import skips loadCompleted.
			if (keepRunning) {
				loadCompleted();
			}
		}

		public void cancel() {
			keepRunning = false;
		}

		/**
		 * Loads the whole workbook into memory and closes the stream before any rows are read.
		 * WorkbookFactory chooses the file format from the content. Each failure is reported and
		 * not thrown, so run sees a null workSheet.
		 */
		private void init() throws Exception {
		    try {
				productsFile = new File(productsFilename);
				FileInputStream inputStream = new FileInputStream(productsFile);
				try {
					workBook = WorkbookFactory.create(inputStream);
				}
				finally {
					inputStream.close();
				}
		    	evaluator = workBook.getCreationHelper().createFormulaEvaluator();
				workSheet = workBook.getSheetAt(0);
				// Row index 0 is treated as a header. Example: getLastRowNum() of 150 gives 151 -
				// 1 = 150 data lines.
				int firstRowNumber = 1;
				int lastRowNumber  = workSheet.getLastRowNum() + 1;
				numberOfLines = lastRowNumber - firstRowNumber;
			}
			catch (FileNotFoundException fe) {
				loadException(fe.getMessage(),Params.applicationTitle + " - Importing POS Products");
			}
			catch (IOException ioe) {
				loadException(ioe.getMessage(),Params.applicationTitle + " - Importing POS Products");
			}
			catch (InvalidFormatException ife) {
				loadException(ife.getMessage(),Params.applicationTitle + " - Importing POS Products");
			}
			catch (Exception ex) {
				loadException(ex.getMessage(),Params.applicationTitle + " - Importing POS Products");
			}
		}

		/**
		 * Walks the data rows in order. A failing row rolls back only the work done since the last
		 * commit, so batches already committed stay in the database.
		 */
		private void importProducts() throws Exception {

			int firstRowNumber = 1;
			int lastRowNumber  = workSheet.getLastRowNum() + 1;
			Row productDetails;

			for (int row = firstRowNumber; row < lastRowNumber; row++) {
	    		// getRow returns null for rows that were never written. The row method skips
	    		// those, but they still count toward lineCount.
	    		productDetails = workSheet.getRow(row);
				try {
					importProductData(productDetails);
		    	}
		    	catch (Exception e) {
		    		try {
		    			DatabaseManager.rollback("db");
		    		}
		    		catch (Exception e1) {
		    		}
		    		loadException("Error on line " + (lineCount + firstRowNumber + 1) + " - " + e.getMessage(),Params.applicationTitle + " - Import POS Products");
		    		return;
		    	}
				// The cancel flag is checked only after the row is written. The cancelled row
				// stays in the transaction and is committed below.
				if (!keepRunning) {
					break;
				}
				commitCount++;
	    		// With a rate of 100, commits happen after rows 100, 200 and so on.
	    		if (commitCount == commitRate) {
	    			DatabaseManager.commit("db");
					commitCount = 0;
				}
	    		lineCount++;
				// Each row queues its own update. setProgress reads lineCount when it runs, so it
				// may already show a later count.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						setProgress();
					}
				});
				// A minimal sleep gives the event thread a chance to repaint between rows.
				sleep(0,1);
			}
		    // Commits the last partial batch. Example: with 250 rows, commits follow rows 100 and
		    // 200, and this one covers the last 50. It also covers rows done before a cancel.
		    try {
		    	DatabaseManager.commit("db");
		    } catch (SQLException ex) {
	    		try {
	    			DatabaseManager.rollback("db");
	    		}
	    		catch (Exception e1) {
	    		}
				loadException("Could not commit\n" + ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),Params.applicationTitle + " - Import POS Products");
				return;
		    }
			if (keepRunning) {
				loadCompleted();
			}
		}

		/**
		 * Maps columns 0 to 6 to code, description, supplier, brand, category, price and quantity;
		 * later columns are ignored. Text values that are blank after trimming become null. A
		 * price or quantity that does not parse throws, which stops the import at this row.
		 */
		private void importProductData(Row productDetails) throws Exception {

			if (productDetails == null) {
				return;
			}

			Cell cell = null;
			String productCode = null;
			String description = null;
			String supplierName = null;
			String brandName = null;
			String posProductCategory = null;
			String purchasePriceStr = null;
			String qtyInStockStr = null;
			float purchasePrice = 0F;
			int qtyInStock = 0;

			// getLastCellNum is one past the last cell index, so the < test covers every cell. A
			// row with no cells returns -1 for both, and the loop does not run.
			for (short column = productDetails.getFirstCellNum(); column < productDetails.getLastCellNum(); column++) {
				cell = productDetails.getCell(column);
				if (cell == null) {
					continue;
				}
				if (column == 0) {
					productCode = getCellContents(cell, column + 1);
					if (productCode.trim().equals("")) {
						productCode = null;
					}
				}
				if (column == 1) {
					description = getCellContents(cell, column + 1);
					if (description.trim().equals("")) {
						description = null;
					}
				}
				if (column == 2) {
					supplierName = getCellContents(cell, column + 1);
					if (supplierName.trim().equals("")) {
						supplierName = null;
					}
				}
				if (column == 3) {
					brandName = getCellContents(cell, column + 1);
					if (brandName.trim().equals("")) {
						brandName = null;
					}
				}
				if (column == 4) {
					posProductCategory = getCellContents(cell, column + 1);
					if (posProductCategory.trim().equals("")) {
						posProductCategory = null;
					}
				}
				if (column == 5) {
					purchasePriceStr = getCellContents(cell, column + 1);
					// A blank price leaves purchasePrice at 0.
					if (!purchasePriceStr.trim().equals("")) {
						try {
							purchasePrice = Float.parseFloat(purchasePriceStr);
						}
						catch (Exception ex) {
							throw new Exception("Invalid value for purchase price:" + purchasePriceStr);
						}
					}
				}
				if (column == 6) {
					qtyInStockStr = getCellContents(cell, column + 1);
					if (!qtyInStockStr.trim().equals("")) {
						try {
							// Text with a decimal part fails parseInt and ends the import with
							// this message.
							qtyInStock = Integer.parseInt(qtyInStockStr);
						}
						catch (Exception ex) {
							throw new Exception("Invalid value for qty in stock:" + qtyInStockStr);
						}
					}
				}
			}

			// Only missing cells leave the price and quantity strings null. A present but empty
			// price or quantity cell keeps its string non-null, and the row is still loaded.
			if (productCode == null && description == null && supplierName == null && brandName == null && posProductCategory == null
					&& purchasePriceStr == null && qtyInStockStr == null) {
				// Blank line
				return;
			}
			try {
				// getRowNum is 0-based, so 1 is added to give the spreadsheet row number.
				loadProduct(productDetails.getRowNum() + 1, productCode, description, supplierName, brandName,
						    posProductCategory, purchasePrice, qtyInStock);
			}
			catch (Exception ex) {
				throw ex;
			}
		}

		/**
		 * Each non-empty text value is escaped and wrapped in quotes before it is put into the
		 * SQL. A null value turns into the bare word null when concatenated, which the database
		 * reads as SQL NULL.
		 */
		private void loadProduct(int rowNumber,                String productCode, String description, String supplierName,
				                 String brandName,             String posProductCategory, float purchasePrice,
				                 int    qtyInStock) throws Exception {

			String query = null;
			String saveStatement = "";

			if (productCode != null && !productCode.equals("")) {
				productCode = "'" + StringManager.SQLStringFormat(productCode) + "'";
			}
			if (description != null && !description.equals("")) {
				description = "'" + StringManager.SQLStringFormat(description) + "'";
			}
			if (supplierName != null && !supplierName.equals("")) {
				supplierName = "'" + StringManager.SQLStringFormat(supplierName) + "'";
			}
			if (brandName != null && !brandName.equals("")) {
				brandName = "'" + StringManager.SQLStringFormat(brandName) + "'";
			}
			if (posProductCategory != null && !posProductCategory.equals("")) {
				posProductCategory = "'" + StringManager.SQLStringFormat(posProductCategory) + "'";
			}

			long supplierID = 0L;
			// Suppliers are looked up only among SupplierType 2 and are never created here. If no
			// match is found, supplierID stays 0.
			if (supplierName != null && !supplierName.equals("")) {
				query = " select ID from   tblSupplier where  Name = " + supplierName + " and    SupplierType = " + 2;
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
				if (resultSet.next()) { 
					supplierID = resultSet.getLong(1);
				}
				resultSet.close();
			}

			long brandID = 0L;
			// Unlike suppliers, a brand that is not found is inserted with a new ID so that the
			// product can refer to it; categories below are handled the same way.
			if (brandName != null && !brandName.equals("")) {
				query = " select ID from   tblBrand where  Name = " + brandName;
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
				if (resultSet.next()) { 
					brandID = resultSet.getLong(1);
				}
				resultSet.close();
				if (brandID == 0L) {
					brandID = IDGenerator.getID("tblBrand","ID");
					saveStatement = " insert into tblBrand   (ID,    Name) values (" + brandID + "," + brandName + ")";
					DatabaseManager.executeUpdate("db_statement",saveStatement);
				}
			}

			long posProductCategoryID = 0L;
			if (posProductCategory != null && !posProductCategory.equals("")) {
				query = " select ID from   tblPOSProductCategory where  Name = " + posProductCategory;
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
				if (resultSet.next()) { 
					posProductCategoryID = resultSet.getLong(1);
				}
				resultSet.close();
				if (posProductCategoryID == 0L) {
					posProductCategoryID = IDGenerator.getID("tblPOSProductCategory", "ID");
					saveStatement = " insert into tblPOSProductCategory   (ID,    Name) values (" + posProductCategoryID + "," + posProductCategory + ")";
					DatabaseManager.executeUpdate("db_statement",saveStatement);
				}
			}

			// Each row always inserts a new active product ('F' in Inactive). A missing supplier,
			// brand or category is stored as 0.
			long productID = IDGenerator.getID("tblPOSProduct","ID");
			saveStatement = " insert into tblPOSProduct	(ID,	 ProductCode,	 Description,	 SupplierID,	 Inactive,	 BrandID,	 POSProductCategoryID,	 PurchasePrice) values (" +
							productID + "," + productCode + "," + description + "," + supplierID + ",'F'," + brandID + "," + posProductCategoryID + "," + purchasePrice + ")";
			try {
				DatabaseManager.executeUpdate("db_statement",saveStatement);
				// Stock is held per warehouse in tblPOSStock; the quantity goes to the default stock warehouse, if one is set
				if (qtyInStock != 0) {
					// If the parameters row is missing, or its warehouse value is SQL NULL (which
					// JDBC getInt returns as 0), warehouseID is 0 and no stock row is written.
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement"," select DefaultStockWarehouseID from   tblParameters where  ID = 1");
					int warehouseID = resultSet.next() ? resultSet.getInt(1) : 0;
					resultSet.close();
					if (warehouseID != 0) {
						// Runs on the "db" connection and is closed in the finally block even if
						// the insert fails.
						PreparedStatement statement = DatabaseManager.prepareStatement("db"," insert into tblPOSStock   (ID,    POSProductID,    WarehouseID,    QtyInStock) values (?, ?, ?, ?)");
						try {
							statement.setLong(1,IDGenerator.getID("tblPOSStock","ID"));
							statement.setLong(2,productID);
							statement.setInt(3,warehouseID);
							statement.setInt(4,qtyInStock);
							statement.executeUpdate();
						}
						finally {
							statement.close();
						}
					}
				}
			}
			catch (SQLException ex) {
				// Rethrown with the SQL state and vendor code added to the message, so the
				// line-numbered error in importProducts shows them.
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
		}

		/**
		 * Turns any cell into text. Formulas are evaluated first. Numbers use the "#.##" amount
		 * pattern, and date-formatted numbers use the application's date format. Boolean, blank
		 * and error cells, and formulas giving other result types, return "".
		 */
		private String getCellContents(Cell cell, int column) {

			String cellContents = "";
			// New field objects are built on every call, so no formatting state carries over
			// between cells.
			LightDateField date = new LightDateField();
			date.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			LightAmountField amount = new LightAmountField();
			AmountFieldFormat format = new AmountFieldFormat();

			// A formula cell reports type FORMULA, so only this branch runs for it. The string and
			// numeric checks below apply to literal cells only.
			if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
			    CellValue cellValue = evaluator.evaluate(cell);
			    if (cellValue.getCellType() == Cell.CELL_TYPE_NUMERIC) {
			    	amount.setAmount(cellValue.getNumberValue());
			    	format.setFormatPattern("#.##");
			    	amount.setAmountFormat(format);
			    	cellContents = amount.getText();
			    }
			    if (cellValue.getCellType() == Cell.CELL_TYPE_STRING) {
			    	cellContents = cellValue.getStringValue();
			    }
			}
			if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
				cellContents = cell.getRichStringCellValue().getString();
			}
			if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
				// A date-formatted number outside the valid Excel date range falls through to the
				// numeric format instead.
				if (DateUtil.isCellDateFormatted(cell) && DateUtil.isValidExcelDate(cell.getNumericCellValue())) {
					date.setDate(DateUtil.getJavaDate(cell.getNumericCellValue()));
					cellContents = date.getText();
				}
				else {
					amount.setAmount(cell.getNumericCellValue());
					format.setFormatPattern("#.##");
			    	amount.setAmountFormat(format);
					cellContents = amount.getText();
				}
			}
			return cellContents;
		}
	}
}
