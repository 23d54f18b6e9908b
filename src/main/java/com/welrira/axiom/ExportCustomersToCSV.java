/*
 * Exports customers and their contacts to a CSV file and shows a modal progress dialog while it
 * runs. The constructor narrows the shared where clause, then builds and shows the dialog. Because
 * the dialog is modal, the constructor only returns once the dialog is disposed. Opening the
 * dialog starts WriteFileThread, which counts the matching customers, writes the file and then
 * disposes the dialog. Progress moves from the worker to the event dispatch thread through
 * setProgress. Cancelling only clears a volatile flag that the worker checks after each customer.
 */
package com.welrira.axiom;

import com.csvreader.CsvWriter;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

/**
* Export Customers to CSV
* 
* Writes the matching customers and their contacts to a CSV file in the
* temporary directory and opens it once the export is complete.
* 
*/
public class ExportCustomersToCSV {

	/**
	 * Shown as the title of the progress dialog.
	 */
	private String reportTitle = "Exporting Customers ...";
	/**
	 * Null means no filter. Otherwise it starts with " where" and later conditions are joined with
	 * " and". The count query and the export query both append it, so the progress total matches
	 * the customers that are exported.
	 */
	private String whereClause;

	private int sortColumn = 0;
	private String sortDirection = "asc";

	/**
	 * A value above zero turns a filter on. The include filter takes precedence, so the exclude
	 * filter is ignored whenever the include filter is set.
	 */
	private int contactPositionFilter, excludeContactPositionFilter;
	
	/**
	 * Written by the count query in init and used as the divisor for the progress percentage.
	 */
	private int numberOfRecords = 0;
	/**
	 * Customers processed so far. It is incremented on the worker thread and read on the event
	 * dispatch thread.
	 */
	private int recordCount = 0;

	private EscapeDialog dialog;
	private JProgressBar progressBar;
	private JLabel progressLabel;
	private JButton cancel = new JButton("Cancel");

	/**
	 * Stays null until the dialog is opened, so the window listeners check for null before
	 * cancelling.
	 */
	private WriteFileThread writeFileThread = null;

	/**
	 * Set by createFile on the worker thread and read by exportComplete once writing has finished.
	 */
	private File exportFile;

	/**
	 * Throws Exception carrying the SQL message, state and error code if the access-rights lookup
	 * fails. It also blocks until the export ends, because createDialog shows a modal dialog.
	 */
	public ExportCustomersToCSV(String whereClause, int sortColumn, String sortDirection, int contactPositionFilter, int excludeContactPositionFilter) throws Exception{
		this.whereClause = whereClause;
		this.sortColumn = sortColumn;
		this.sortDirection = sortDirection;
		this.contactPositionFilter = contactPositionFilter;
		this.excludeContactPositionFilter = excludeContactPositionFilter;

		// Is security enabled and if so should the user should only have access to those
		// customers that the user is the sales representative for ?
		if (Params.securityEnabled && !Params.userID.equals("SYSTEM")) {
			// Access stays unrestricted unless a row exists and its flag is exactly "T"; a missing
			// row, a null value or any other value leaves it false.
			boolean restrictCustomerBySalesRep = false;
			String query = " select RestrictCustomerBySalesRep"
					     + " from   tblAccessRights"
					     + " where  UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'";
			try {
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				if (resultSet.next()) {
					String restrictCustomerBySalesRepStr = resultSet.getString(1);
					if (restrictCustomerBySalesRepStr != null && restrictCustomerBySalesRepStr.equals("T"))
						restrictCustomerBySalesRep = true;
				}
				resultSet.close();
			} catch (SQLException ex) {
				// Turns the SQLException into a plain Exception whose message keeps the SQL state
				// and the vendor error code.
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			// Keeps only customers linked to the current user in tblCustomerSalesRep. The clause
			// is added with " where" or " and" depending on whether a clause already exists.
			if (restrictCustomerBySalesRep) {
				if (this.whereClause == null)
					this.whereClause = " where  tblCustomer.ID in (select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat(Params.userID) + "')";
				else
					this.whereClause += " and    tblCustomer.ID in (select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat(Params.userID) + "')";
			}
		}

		// This keeps customers that have at least one contact in the position. With the exclude
		// filter, a customer is kept if any contact holds a different position. For example, a
		// customer with contacts in positions 5 and 7 survives exclude 5, but one with only
		// position 5 does not. The contact rows are filtered again for each customer in
		// createFile.
		if (this.contactPositionFilter > 0) {
        	if (this.whereClause == null)
        		this.whereClause = " where tblCustomer.ID in (select CustomerID from tblCustomerContact where ContactPositionID = " + this.contactPositionFilter + ")";
        	else
        		this.whereClause += " and tblCustomer.ID in (select CustomerID from tblCustomerContact where ContactPositionID = " + this.contactPositionFilter + ")";    		
    	} else {
    		if (this.excludeContactPositionFilter > 0) {
            	if (this.whereClause == null)
            		this.whereClause = " where tblCustomer.ID in (select CustomerID from tblCustomerContact where ContactPositionID <> " + this.excludeContactPositionFilter + ")";
            	else
            		this.whereClause += " and tblCustomer.ID in (select CustomerID from tblCustomerContact where ContactPositionID <> " + this.excludeContactPositionFilter + ")";    		
        	}
    	}
		// Must come last, because showing the modal dialog blocks until the export finishes or
		// fails.
		createDialog();
	}

	private void createDialog() {
		// The third argument makes the dialog modal, so setVisible(true) below blocks the calling
		// thread until dispose is called.
		dialog = new EscapeDialog(Params.frame, this.reportTitle, true);
		dialog.addWindowListener(new WindowAdapter() {
			// Start the export as soon as the progress dialog is shown.
			public void windowOpened(WindowEvent e) {
				try {
					writeFileThread = new WriteFileThread();
					writeFileThread.start();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
			// Closing the window only sets the cancel flag; the worker finishes the customer it is
			// on before it stops.
			public void windowClosing(WindowEvent e) {
				if (writeFileThread != null)
					writeFileThread.cancel();
			}
			public void windowClosed(WindowEvent e) {
				if (writeFileThread != null)
					writeFileThread.cancel();
			}
		});

		// Range 0 to 100, matching the percentage computed in setProgress.
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		progressBar.setPreferredSize(new Dimension(400, 25));
		progressBar.setStringPainted(true);

		progressLabel = new JLabel(" ");
		progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
		progressLabel.setForeground(Color.black);

		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Relies on writeFileThread having been created in windowOpened, which happens
				// before the user can press the button.
				writeFileThread.cancel();
			}
		});

		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		progressPanel.add(progressBar);

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		labelPanel.add(progressLabel);

		Box detailBox = Box.createVerticalBox();
		Box progressBox = Box.createHorizontalBox();
		Box labelBox = Box.createHorizontalBox();

		progressBox.add(progressPanel);
		labelBox.add(labelPanel);

		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(progressBox);
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(labelBox);
		detailBox.setBorder(new EmptyBorder(5, 5, 0, 5));

		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		controlPanel.add(cancel);
		controlPanel.setBorder(new EmptyBorder(20, 0, 10, 5));

		dialog.getContentPane().add(detailBox, "Center");
		dialog.getContentPane().add(controlPanel, "East");
		dialog.pack();

		// The height or width of the dialog may not exceed the height or width of the screen.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		if (dialogSize.height > screenSize.height)
			dialogSize.height = screenSize.height / 2;
		if (dialogSize.width > screenSize.width)
			dialogSize.width = screenSize.width;
		dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
		// Blocks here until the worker, or threadException, disposes the dialog.
		dialog.setVisible(true);
	}

	/**
	 * Called from the worker thread and re-posted to the event dispatch thread, because Swing
	 * components must be updated there. The values are read when the posted task runs, so the
	 * screen may show a later count than the one that triggered it. For example, 37 of 120 gives
	 * 30.83, which rounds to 31 and shows as "31%".
	 */
	private void setProgress() {
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					setProgress();
				}
			});
			return;
		}
		Double progressPct = new Double(Math.round(((double) recordCount / numberOfRecords) * 100));
		int progress = progressPct.intValue();		
		progressBar.setValue(progress);
		progressBar.setString(progress + "%");
		NumberFormat numberFormat = NumberFormat.getInstance();
		// NumberFormat adds the locale's grouping separators, for example 1,234 in an English
		// locale.
		progressLabel.setText("    " + numberFormat.format(recordCount) + " records exported [out of " + numberFormat.format(numberOfRecords) + "]");
	}

	/**
	 * Runs on the worker thread before the dialog is disposed. It opens the file with the
	 * desktop's default application for .csv files, and shows any failure in a message box.
	 */
	private void exportComplete() {
		if (this.exportFile != null) {
			try {
				Desktop.getDesktop().open(this.exportFile);
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Posted to the event dispatch thread. Disposing the dialog ends the blocking setVisible call,
	 * so the constructor returns while the error message is shown.
	 */
	public void threadException(final String exceptionMessage, final String exceptionTitle) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				dialog.dispose();
				JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	class WriteFileThread extends Thread {

		/**
		 * Volatile so that a write from the event dispatch thread is seen by the loop in
		 * createFile.
		 */
		private volatile boolean keepRunning = true;
		private CsvWriter csvWriter = null;

		/**
		 * Any exception, including "No matching records found" from init, goes to threadException.
		 * On success, and also after a cancel, createFile returns normally and the dialog is
		 * disposed here.
		 */
		public void run() {

			try {
				init();
				createFile();
				dialog.dispose();
			} catch (Exception e) {
				threadException(e.getMessage(), "Error");
			}
		}

		// Implement the cancel process.
		public void cancel() {
			// Takes effect only at the check after the current customer's rows have been written.
			this.keepRunning = false;
		}

		// Count the records to be exported.
		private void init() throws Exception {

			// Throw an error if no matching records are found.
			String query = " select count(*)"
						 + " from   (tblCustomer left join tblAddress on"
						 + "     tblAddress.ID = tblCustomer.AddressID) left join tblPriceList on"
						 + "     tblPriceList.ID = tblCustomer.PriceListID";
			// Uses the same joins and where clause as the export query, so the count equals the
			// number of customers iterated.
			if (whereClause != null)
				query += whereClause;
			try {
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				if (resultSet.next())
					numberOfRecords = resultSet.getInt(1);
				resultSet.close();
			} catch (SQLException ex) {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			// A zero count aborts before any file is created. This also keeps the divisor in
			// setProgress above zero.
			if (numberOfRecords == 0)
				throw new Exception("No matching records found");
		}

		/**
		 * Writes a header row, then one row per matching contact of each customer. A customer with
		 * no matching contact gets one row with blank contact columns. It closes the writer on
		 * success and on failure, and opens the file only when the export was not cancelled.
		 */
		@SuppressWarnings("deprecation")
		private void createFile() throws Exception {

			// The month is written as a locale-dependent abbreviation, with the day and year as
			// digits, for example "Customers - dd-MMM-yyyy.csv".
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
			// The temporary file only supplies the temporary directory and is deleted. The export
			// itself is named "Customers - dd-MMM-yyyy.csv" in that directory.
			exportFile = File.createTempFile("Customers", ".csv");
			exportFile.delete();
			exportFile = new File(exportFile.getParent(), "Customers - " + dateFormat.format(Params.getCurrentDate().getTime()) + ".csv");
			Params.tempFiles.addElement(exportFile);
			// A file with the same name from an earlier export on the same day is replaced.
			if (exportFile.exists())
				exportFile.delete();
			csvWriter = new CsvWriter(exportFile.getPath());
			// The values below are wrapped in text qualifiers here, so the writer must not qualify them again.
			csvWriter.setUseTextQualifier(false);
			
			// Sixteen columns; each data row below must keep this order.
			csvWriter.writeRecord(new String[] {"Type", "Account Number", "Name", "Address Line 1", "Address Line2", "Address Line3", "Address Town",
					                            "Address County", "Address Postcode", "Address Country", "Telephone Number", "Email Address", "Price List",
					                            "Forename", "Surname", "Position"});
			try {
				String query = " select tblCustomer.ID,"
						     + "\t tblCustomer.CustomerTypeID,"
						     + "\t tblCustomer.TradingName,"
						     + "        tblAddress.Line1,"
						     + "        tblAddress.Line2,"
						     + "        tblAddress.Line3,"
						     + "        tblAddress.Town,"
						     + "        tblAddress.County,"
						     + "        tblAddress.Postcode,"
						     + "        tblAddress.Country,"
						     + "\t tblCustomer.Telephone,"
						     + "\t tblCustomer.Fax,"
						     + "\t tblCustomer.EmailAddress,"
						     + "        tblPriceList.Code"
						     + " from   (tblCustomer left join tblAddress on"
						     + "     tblAddress.ID = tblCustomer.AddressID) left join tblPriceList on"
						     + "     tblPriceList.ID = tblCustomer.PriceListID";
				if (whereClause != null)
					query += whereClause;
				if (sortColumn == 0)
					query += " order by tblCustomer.TradingName " + sortDirection;
				if (sortColumn == 1)
					query += " order by tblAddress.Line1 " + sortDirection;
				if (sortColumn == 3)
					query += " order by tblCustomer.CustomerTypeID " + sortDirection;
				// Iterated while contact queries run on a separate statement name, db_statement2.
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
	            while (resultSet.next()) {  
	            	long customerID = resultSet.getLong(1);
	            	int customerTypeID = resultSet.getInt(2);
	            	String customerName = resultSet.getString(3);
	            	String addressLine1 = resultSet.getString(4);
	            	String addressLine2 = resultSet.getString(5);
	            	String addressLine3 = resultSet.getString(6);
	            	String addressTown = resultSet.getString(7);
	            	String addressCounty = resultSet.getString(8);
	            	String addressPostcode = resultSet.getString(9);
	            	String addressCountry = resultSet.getString(10);
	            	String phoneNumber = resultSet.getString(11);
	            	String faxNumber = resultSet.getString(12);
	            	String emailAddress = resultSet.getString(13);
	            	String priceList = resultSet.getString(14);
	            	
	            	// Wrap the strings to be added to the output file in text qualifiers.
	            	if (customerName != null)
	            		customerName = csvWriter.getTextQualifier() + customerName.trim() + csvWriter.getTextQualifier();
	            	else
	            		customerName = "";
	            	// The address fields turn both null and empty values into an empty cell. The
	            	// name, phone, fax, email and price list fields check only for null, so an
	            	// empty name is written as two qualifiers with nothing between them.
	            	if (addressLine1 != null && !addressLine1.equals(""))
	            		addressLine1 = csvWriter.getTextQualifier() + addressLine1.trim() + csvWriter.getTextQualifier();
	            	else
	            		addressLine1 = "";
	            	if (addressLine2 != null && !addressLine2.equals(""))
	            		addressLine2 = csvWriter.getTextQualifier() + addressLine2.trim() + csvWriter.getTextQualifier();
	            	else
	            		addressLine2 = "";
	            	if (addressLine3 != null && !addressLine3.equals(""))
	            		addressLine3 = csvWriter.getTextQualifier() + addressLine3.trim() + csvWriter.getTextQualifier();
	            	else
	            		addressLine3 = "";
	            	if (addressTown != null && !addressTown.equals(""))
	            		addressTown = csvWriter.getTextQualifier() + addressTown.trim() + csvWriter.getTextQualifier();
	            	else
	            		addressTown = "";
	            	if (addressCounty != null && !addressCounty.equals(""))
	            		addressCounty = csvWriter.getTextQualifier() + addressCounty.trim() + csvWriter.getTextQualifier();
	            	else
	            		addressCounty = "";
	            	if (addressPostcode != null && !addressPostcode.equals(""))
	            		addressPostcode = csvWriter.getTextQualifier() + addressPostcode.trim() + csvWriter.getTextQualifier();
	            	else
	            		addressPostcode = "";
	            	if (addressCountry != null && !addressCountry.equals(""))
	            		addressCountry = csvWriter.getTextQualifier() + addressCountry.trim() + csvWriter.getTextQualifier();
	            	else
	            		addressCountry = "";
	            	if (phoneNumber != null)
	            		phoneNumber = csvWriter.getTextQualifier() + phoneNumber.trim() + csvWriter.getTextQualifier();
	            	else
	            		phoneNumber = "";	            	
	            	if (faxNumber != null)
	            		faxNumber = csvWriter.getTextQualifier() + faxNumber.trim() + csvWriter.getTextQualifier();
	            	else
	            		faxNumber = "";	            	
	            	if (emailAddress != null)
	            		emailAddress = csvWriter.getTextQualifier() + emailAddress.trim() + csvWriter.getTextQualifier();
	            	else
	            		emailAddress = "";
	            	if (priceList != null)
	            		priceList = csvWriter.getTextQualifier() + priceList.trim() + csvWriter.getTextQualifier();
	            	else
	            		priceList = "";
	            	
	        		// The index defaults to 0, so a type ID missing from Params.customerTypeIDs is
	        		// labelled with the first entry of Params.customerTypes. For example, with IDs
	        		// {1, 2, 5}, type 5 gives index 2.
	        		int idx = 0;
	        		for (int i = 0; i < Params.customerTypeIDs.length; i++) {
	        			if (customerTypeID == Params.customerTypeIDs[i]) {
	        				idx = i;
	        				break;
	        			}
	        		}
	        		String customerTypeName = Params.customerTypes[idx];
	        		String customerType = csvWriter.getTextQualifier() + customerTypeName + csvWriter.getTextQualifier();

	        		// Counts the rows written for this customer, so that a customer without
	        		// matching contacts still gets one row.
	        		int numContacts = 0;	            	
	            	String query2 = " select tblContact.Forenames,"
	                		      + "        tblContact.Surname,"
	                		      + "        tblContactPosition.ID,"
	                		      + "        tblContactPosition.Name,"
	                		      + "        tblContact.EmailAddress"
	                		      + " from   (tblCustomerContact left join tblContact on"
	                		      + "     tblContact.ID = tblCustomerContact.ContactID) left join tblContactPosition on"
	                		      + "     tblContactPosition.ID = tblCustomerContact.ContactPositionID"
	                		      + " where  tblCustomerContact.CustomerID = " + customerID;
	            	// Repeats the constructor's contact filter at contact level, so only contacts
	            	// in, or not in, the chosen position produce rows.
	            	if (contactPositionFilter > 0) {
	            		query2 += " and tblCustomerContact.ContactPositionID = " + contactPositionFilter;
	            	} else {
	            		if (excludeContactPositionFilter > 0)
		        			query2 += " and tblCustomerContact.ContactPositionID <> " + excludeContactPositionFilter;	            		
	            	}
	            	ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);
	            	while (resultSet2.next()) {    	
	            		String contactForenames = resultSet2.getString(1);
	            		String contactSurname = resultSet2.getString(2);
	            		// The position ID is read but not kept.
	            		resultSet2.getInt(3);
	            		String contactPosition = resultSet2.getString(4);
	            		String contactEmailAddress = resultSet2.getString(5);
	            		// A contact's email replaces the customer's email on this contact's row
	            		// only. A contact without an email shows the customer's email.
	            		String rowEmailAddress = emailAddress;
	            		if (contactEmailAddress != null && !contactEmailAddress.equals(""))
	            			rowEmailAddress = csvWriter.getTextQualifier() + contactEmailAddress.trim() + csvWriter.getTextQualifier();

	            	    if (contactForenames != null)
	            	    	contactForenames = csvWriter.getTextQualifier() + contactForenames.trim() + csvWriter.getTextQualifier();
	            	    else
	            	    	contactForenames = "";
	            	    if (contactSurname != null)
	            	    	contactSurname = csvWriter.getTextQualifier() + contactSurname.trim() + csvWriter.getTextQualifier();
	            	    else
	            	    	contactSurname = "";
	            	    if (contactPosition != null)
	            	    	contactPosition = csvWriter.getTextQualifier() + contactPosition.trim() + csvWriter.getTextQualifier();
	            	    else
	            	    	contactPosition = "";
	            	
					    // The account number is the customer ID run through
					    // StringManager.padStringLeft with width 8 and '0'. The customer columns
					    // are repeated on every contact row.
					    csvWriter.writeRecord(new String[] {customerType, StringManager.padStringLeft("" + customerID, 8, '0'), customerName, addressLine1, addressLine2, addressLine3, addressTown, addressCounty,
					    	                                addressPostcode, addressCountry, phoneNumber, rowEmailAddress, priceList, contactForenames, contactSurname, contactPosition});
					    numContacts++;
	            	}
	            	resultSet2.close();	     
	            	
	            	// If no contacts found then still need to write basic customer information.
	            	if (numContacts == 0)
	    			    csvWriter.writeRecord(new String[] {customerType, StringManager.padStringLeft("" + customerID, 8, '0'), customerName, addressLine1, addressLine2, addressLine3, addressTown, addressCounty,
		                                                    addressPostcode, addressCountry, phoneNumber, emailAddress, priceList, "", "", ""});
	            	
					// If the process has been cancelled then stop doing any more work.
					if (!keepRunning)
						break;
					// Counts customers, not CSV rows. A cancelled customer's rows are already
					// written but are not counted.
					recordCount++;
					setProgress();				
					// Asks for a pause of 0 milliseconds and 1 nanosecond after each customer; the
					// real pause depends on the JVM's timer.
					sleep(0, 1);
	            }
	            resultSet.close();

			} catch (SQLException ex) {
				// On failure the writer is closed before rethrowing. The partial file stays in the
				// temporary directory and is not opened.
				csvWriter.close();
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

			} catch (Exception e) {
				csvWriter.close();
				throw e;				
			}

			// Flushing and closing before exportComplete means the opening application sees the
			// full file.
			csvWriter.flush();
			csvWriter.close();
			
			// After a cancel the partial file is kept but not opened.
			if (keepRunning)
				exportComplete();
		}
	}
}
