/*
 * Builds one file of all pending sales orders and transfer orders, either as pipe-delimited lines
 * (one per order item) or as XML, and can then send it by FTP upload or by email. run calls init,
 * then createSalesOrdersFile, then transmitSalesOrdersFile only when transmitFile is set and no
 * cancel aborted the export, and finally processCompleted. createSalesOrdersFile sets the fields
 * the later steps need: the open fileWriter, the transmissionFileID stamped on every exported
 * order, and the running recordCount and numberOfRecords used for progress. Progress, abort,
 * completion and errors go back to the parent object by reflection, so the parent must expose
 * public methods with matching names and parameter types. cancel only clears the volatile
 * keepRunning flag, which the export loops check between orders.
 */
package com.welrira.axiom;

import com.jscape.inet.ftp.FtpException;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.utils.StringManager;
import com.welrira.utils.StripControl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Vector;

/**
 * Each instance carries one export run; the constructor only stores arguments, and all file and
 * database work happens on this thread once it is started.
 */
class TransmitSalesOrdersToLCB extends Thread
{
	/* File types */
	public static final String fileTypes[] = {
		"LCB",
		"LCB-XML"
	};
	/**
	 * Index 0 into fileTypes and the value written to the FileType column; it selects
	 * pipe-delimited output with one line per order item and no header lines.
	 */
	public static final int fileType_LCB = 0;
	/**
	 * Index 1 into fileTypes; it selects XML output with an ORDERS root, one SO element per order
	 * holding HD, HO and HU header blocks, and one LD element per item.
	 */
	public static final int fileType_LCB_XML = 1;

	/* Variables passed from the application */
	private Object parent;
	/**
	 * Copied unchanged into the first field of every pipe-delimited line and into every FKCustomer
	 * element, with no XML escaping.
	 */
	private String companyLCBCustomerCode;
	/**
	 * Compared only against the two constants above; a different value still gets a database row
	 * and still marks orders as exported, but no order content is written and the upload step is
	 * skipped.
	 */
	private int fileType;
	/**
	 * Names a path, not content: the file at this path is deleted and rewritten, then replaced by
	 * the cleaned copy, and the same path is later uploaded or attached.
	 */
	private File salesOrdersFile;
	/**
	 * When false, run ends after createSalesOrdersFile, so the file row and the order marks are
	 * committed and the file stays on disk without being sent.
	 */
	private boolean transmitFile;
	/**
	 * Stays 0 until createSalesOrdersFile gets a new ID; the exports write it to
	 * TransmittedToLCBFileID on each order, and the send step uses it to stamp the transmitted
	 * time and to find the orders that get customer confirmations.
	 */
	private long transmissionFileID = 0;

	/**
	 * Volatile because cancel runs on a different thread from the export loops, and without it the
	 * worker could keep reading a stale true.
	 */
	private volatile boolean keepRunning = true;
	/**
	 * Passed as the nanosecond argument of sleep(0, sleepTime), so each pause between orders is
	 * far below a millisecond; a value outside 0 to 999999 makes sleep throw and stops the export.
	 */
	private int sleepTime = 1;
	/**
	 * Each export's count query adds to this total, as recordCount keeps counting across sales
	 * and transfer orders.
	 */
	private long numberOfRecords = 0;
	/**
	 * Counts finished orders across both exports; it rises only after an order's items are written
	 * and its row is updated, so progress never counts a half-written order.
	 */
	private long recordCount = 0;

	/**
	 * Opened in createSalesOrdersFile and closed there on success; on the abort and error paths
	 * processAborted or the error callback closes it, and both check for null because an error can
	 * occur before it is opened.
	 */
	PrintWriter fileWriter = null;
	/**
	 * Set only by processAborted; run reads it to skip both the transmit step and the completion
	 * callback after a cancel.
	 */
	private boolean abort = false;

	/* Constructor */
	TransmitSalesOrdersToLCB(Object parent,
		String companyLCBCustomerCode, int fileType, File salesOrdersFile,
		boolean transmitFile)
	{
		/* Set the parameters */
		this.parent = parent;
		// The constructor only stores these values; nothing is checked here, so a null parent or
		// file fails later inside run.
		this.companyLCBCustomerCode = companyLCBCustomerCode;
		this.fileType = fileType;
		this.salesOrdersFile = salesOrdersFile;
		this.transmitFile = transmitFile;
	}

	/* Run the thread */
	public void run()
	{
		// Any exception from the three steps ends up in the parent's error callback and
		// processCompleted is skipped; work committed before the failure, such as the file row
		// once createSalesOrdersFile has returned, is not undone.
		try
		{
			init();
			createSalesOrdersFile();
			// abort is tested as well, because after a cancel createSalesOrdersFile returns
			// normally instead of throwing.
			if (transmitFile && !abort)
				transmitSalesOrdersFile();
		}
		catch (Exception e)
		{
			// The message may be null for exceptions built without one; it is passed on as it is,
			// with a title built from Params.applicationTitle.
			transmitSalesOrdersToLCBException(e.getMessage(), Params.applicationTitle + " - Transmit Sales Orders");
			return;
		}
		// Reached after both a full run and a cancelled one, so the abort test keeps the parent
		// from getting processCompleted after it has already had processAborted.
		if (!abort)
			processCompleted();
	}

	/* Cancel the process */
	public void cancel()
	{
		// Only the flag changes here; the export stops at the next check after a whole order, and
		// a cancel that comes before or between the two loops is still caught by the check after
		// both exports.
		keepRunning = false;
	}

	private void init() throws Exception
	{
		// The only setup step is the first progress message to the parent.
		setProgressLabel("Preparing ...");
	}

	private void transmitSalesOrdersFile() throws Exception
	{
		// The file is already closed and committed when this runs, so a failure here leaves a
		// committed file row with no transmitted time.
		setProgressLabel("Transmitting ...");

		// Blank strings stand for missing settings, so a missing parameter row and blank columns
		// lead to the same choice of sending method.
		String ftpHostname = "";
		String ftpUsername = "";
		String ftpPassword = "";
		String LCBEmailAddress = "";
		String CCEmailAddress = "";
		boolean transmitted = false;

		try
		{
			String query =
				" select LCBFTPHostname," +
				"\t     LCBFTPUsername," +
				"\t     LCBFTPPassword," +
				"\t     LCBEmailAddress," +
				"\t     CCEmailAddress" +
				" from   tblParameters" +
				" where  ID = 1";


			// Reads the single settings row with ID 1; if it is absent, every value stays blank
			// and neither FTP nor email is used.
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next())
			{
				ftpHostname = resultSet.getString(1);
				ftpUsername = resultSet.getString(2);
				ftpPassword = resultSet.getString(3);
				LCBEmailAddress = resultSet.getString(4);
				CCEmailAddress = resultSet.getString(5);

				// Each column is turned from null into a blank string, or trimmed, so the method
				// choice below only has to compare against blank.
				if (ftpHostname != null)
					ftpHostname = ftpHostname.trim();
				else
					ftpHostname = "";
				if (ftpUsername != null)
					ftpUsername = ftpUsername.trim();
				else
					ftpUsername = "";
				if (ftpPassword != null)
					ftpPassword = ftpPassword.trim();
				else
					ftpPassword = "";
				if (LCBEmailAddress != null)
					LCBEmailAddress = LCBEmailAddress.trim();
				else
					LCBEmailAddress = "";
				if (CCEmailAddress != null)
					CCEmailAddress = CCEmailAddress.trim();
				else
					CCEmailAddress = "";
			}
			// The result set is closed before any network work starts, so the statement can be
			// reused for the update that follows.
			resultSet.close();

			// FTP wins when hostname, username and password are all set, even if an email address
			// is also set; with neither configured, transmitted stays false, so no time is stamped
			// and no confirmations go out.
			if (ftpHostname != null && !ftpHostname.equals("") &&
				ftpUsername != null && !ftpUsername.equals("") &&
				ftpPassword != null && !ftpPassword.equals(""))
			{
				Params.log("Connecting to FTP server");
				// Creating the FTP object is logged as the connect step; it takes the three
				// trimmed settings and nothing else.
				FTP ftp = new FTP(ftpHostname, ftpUsername, ftpPassword);

				Params.log("Uploading file");
				try
				{
					// Only the two known file types are uploaded; for any other value nothing is
					// sent but the code below still counts the file as transmitted.
					if (fileType == fileType_LCB || fileType == fileType_LCB_XML)
						ftp.upload(salesOrdersFile);
				}
				finally
				{
					// Disconnect sits in finally so the connection is released even when the
					// upload throws; the exception then skips the transmitted flag and the
					// timestamp.
					ftp.disconnect();
				}

				// Set only after a normal return from the upload block, so a failed upload never
				// stamps a transmitted time.
				transmitted = true;
			}
			else if (LCBEmailAddress != null && !LCBEmailAddress.equals(""))
			{
				Params.log("Emailing to: " + LCBEmailAddress);

				// The file goes as an attachment to the configured address with the CC address
				// from settings and an empty body; the subject carries only the file name, not the
				// full path.
				SendEmail.sendOutlookMsg(LCBEmailAddress, CCEmailAddress, "",
					"Sales Order File: " + salesOrdersFile.getName(),
					"",
					salesOrdersFile.getPath(),
					0, null, true);

				// No delivery result is checked here; a normal return from the send call counts as
				// transmitted.
				transmitted = true;
			}

			String saveStatement;
			if (transmitted)
			{
				Params.log("Setting file transmitted date-time");

				// Built with the application's date-time formats so that getDBDateTime yields the
				// literal placed directly in the update statement.
				LightDateTimeField transmittedDateTime = new LightDateTimeField();
				transmittedDateTime.setDisplayFormat(Params.dateTimeFormat,
					Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
				transmittedDateTime.setDateTime(Params.getCurrentTime());

				saveStatement =
					" update tblLCBTransmissionFile" +
					" set    TransmittedDateTime = " + transmittedDateTime.getDBDateTime() +
					" where  ID = " + transmissionFileID;

				// This update and its commit are a separate transaction from the one that created
				// the file row and marked the orders.
				DatabaseManager.executeUpdate("db_statement", saveStatement);
				DatabaseManager.commit("db");

				// Runs only after the timestamp is committed, so a failure while sending
				// confirmations reports an error even though the file counts as transmitted.
				sendCustomerConfirmation();
			}

			Params.log("Upload completed");
		}
		catch (FtpException ex)
		{
			// FTP errors pass through unchanged, so the parent sees the FTP library's own message.
			throw ex;
		}
		catch (SQLException ex)
		{
			// Errors from the rollback itself are dropped so that the original database error is
			// the one reported.
			try {DatabaseManager.rollback("db");} catch (Exception e) {}
			// The message joins the driver text, the SQL state in brackets and the vendor code,
			// for example a driver message followed by [42000] Database error code:102.
			throw new Exception(ex.getMessage() +
				" [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	/**
	 * Sends each sales order in this file as a PDF confirmation to the customer's contacts in the
	 * configured contact position. It only reads rows that createSalesOrdersFile committed, so it
	 * must run after that commit, and transfer orders never get confirmations.
	 */
	private void sendCustomerConfirmation() throws Exception
	{
		// Stays 0 when the settings row is missing; getInt also gives 0 for an SQL NULL, so both
		// mean confirmations are turned off.
		int customerContactPositionID = 0;

		String query =
			" select CustomerSalesOrderContactPositionID" +
			" from   tblParameters" +
			" where  ID = 1";
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next())
			{
				customerContactPositionID = resultSet.getInt(1);
			}
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() +
				" [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// A position of 0 turns the whole feature off, before any order is read.
		if (customerContactPositionID == 0)
			return;

		// Selecting by transmissionFileID limits the confirmations to orders marked by this run's
		// export.
		query =
			" select ID," +
			"        SalesOrderNumber," +
			"\t CustomerID," +
			"\t WarehouseID" +
			" from   tblSalesOrder" +
			" where  TransmittedToLCBFileID = " + transmissionFileID;

		try
		{
			// The outer rows come from db_statement while every inner query uses db_statement2, so
			// the inner lookups run while this result set is still being read.
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			while (resultSet.next())
			{
				long salesOrderID = resultSet.getLong(1);
				String salesOrderNumber = resultSet.getString(2);
				long customerID = resultSet.getLong(3);
				long warehouseID = resultSet.getLong(4);

				if (salesOrderNumber != null)
					salesOrderNumber = salesOrderNumber.trim();

				// Both IDs stay 0 when no address row of the configured type exists, and 0 is
				// passed on to the report as it is.
				long warehouseAddressID = 0;
				long customerAddressID = 0;

				String customerEmailAddresses = "";

				String query2 =
					" select tblContact.EmailAddress" +
					" from   tblCustomerContact" +
					"        left join tblContact on" +
					"\t     tblContact.ID = tblCustomerContact.ContactID" +
					" where  tblCustomerContact.CustomerID = " + customerID +
					" and    tblCustomerContact.ContactPositionID = " + customerContactPositionID;

				// Every contact in the position is collected, not just the first, because all of
				// them receive the same message.
				ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);
				while (resultSet2.next())
				{
					String emailAddress = resultSet2.getString(1);
					// Null and blank addresses are skipped and the rest are joined with a
					// semicolon and a space; values A, null and B give A; B.
					if (emailAddress != null && !emailAddress.equals(""))
					{
						if (!customerEmailAddresses.equals(""))
							customerEmailAddresses = customerEmailAddresses + "; ";
						customerEmailAddresses = customerEmailAddresses + emailAddress;
					}
				}
				resultSet2.close();

				// Without at least one address no PDF is produced and nothing is sent for this
				// order.
				if (!customerEmailAddresses.equals(""))
				{
					// The warehouse address type comes from the settings row through a subquery,
					// so this needs no extra settings read in Java.
					query2 =
						" select AddressID" +
						" from   tblWarehouseAddress" +
						" where  WarehouseID = " + warehouseID +
						" and    AddressTypeID = (select WarehouseSalesOrderAddressTypeID from tblParameters where ID = 1)";

					resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);
					if (resultSet2.next())
						warehouseAddressID = resultSet2.getLong(1);
					resultSet2.close();

					// The customer address type also comes from the settings row; only the first
					// matching row is used when several share the type.
					query2 =
						" select AddressID" +
						" from   tblCustomerAddress" +
						" where  CustomerID = " + customerID +
						" and    AddressTypeID = (select CustomerSalesOrderAddressTypeID from tblParameters where ID = 1)";

					resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);
					if (resultSet2.next())
						customerAddressID = resultSet2.getLong(1);
					resultSet2.close();

					/* Form the export file name */
					String filename = "SO" + salesOrderNumber + ".pdf";

					/* Make up temporary filename for returning file */
					File exportFile = new File(System.getProperty("java.io.tmpdir"), filename);
					// The PDF goes to the system temp folder under a name built from the order
					// number, so number 1234 gives SO1234.pdf; it is registered in
					// Params.tempFiles and not deleted here.
					Params.tempFiles.addElement(exportFile);

					boolean showPrices = true;
					boolean showDuty = false;
					// Prices are shown and duty is hidden on the confirmation; the report is
					// written straight to the temp path that is then attached.
					Params.crystalReport.runSalesOrderReport(
						salesOrderID, warehouseAddressID, customerAddressID,
						showPrices, showDuty, 4, exportFile.getPath());

					Params.log("Emailing customer confirmation to: " + customerEmailAddresses);

					// The subject names the PDF file and the body is fixed HTML text; the
					// order-specific content is only in the attachment.
					SendEmail.sendOutlookMsg(customerEmailAddresses, "", "",
						"Sales Order File: " + exportFile.getName(),
						"<html><head></head><body>Hi,<p>Thank you for your order.</p>" +
						"<p>Please find your order confirmation attached.</p>" +
						"<p>Please do not hesitate to contact me if I can be of further assistance.</p>" +
						"</body></html>",
						exportFile.getPath(), 0, null, true);
				}
			}
			// Closed after the loop, because the outer rows were needed for every order.
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() +
				" [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception ex)
		{
			// Non-database errors, such as a failed report or send, pass through unchanged and end
			// the loop, so later orders get no confirmation.
			throw ex;
		}
	}

	/**
	 * Writes the export file and its database records as one unit. It deletes and reopens the
	 * file, inserts the tblLCBTransmissionFile row, writes any XML opening, runs both exports,
	 * closes the file, strips unprintable characters and commits last, so the file row and every
	 * order mark become visible together. Each failure after the insert rolls back, so no order is
	 * left marked for a file that was never finished.
	 */
	private void createSalesOrdersFile() throws Exception
	{
		/* Open the file */
		try
		{
			/* Delete the old file if it exists */
			if (salesOrdersFile.exists())
				salesOrdersFile.delete();

			/* Open the new file */
			fileWriter = new PrintWriter(new BufferedWriter(new FileWriter(salesOrdersFile)));
		}
		catch (IOException e)
		{
			// No database work has been done yet, so an open failure needs no rollback.
			throw e;
		}

		/* Add the record to the database */
		try
		{
			/* Get the ID */
			transmissionFileID = IDGenerator.getID("tblLCBTransmissionFile", "ID");

			// The row is inserted with no commit; it stays pending until the final commit together
			// with the order updates that point to it.
			String saveStatement =
				" insert into tblLCBTransmissionFile" +
				"\t(ID," +
				"\t Filename," +
				"\t FileType)" +
				" values (" +
				transmissionFileID + "," +
				"'" + StringManager.SQLStringFormat(salesOrdersFile.getPath()) + "'," +
				fileType + ")";
			// This insert uses db_statement, the same name the order updates use later, and
			// nothing is committed until the end of the method.
			DatabaseManager.executeUpdate("db_statement", saveStatement);
		}
		catch (SQLException ex)
		{
			// The rollback drops the insert; the opened file is left open and is closed by the
			// error callback in run.
			try {DatabaseManager.rollback("db");} catch (Exception e) {}
			throw new Exception(ex.getMessage() +
				" [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception e)
		{
			// A failure in the ID generator also rolls back, even though the insert did not run.
			try {DatabaseManager.rollback("db");} catch (Exception e1) {}
			throw e;
		}

		/* Write the XML file opening */
		if (fileType == fileType_LCB_XML)
		{
			// The XML opening is written only after the file row exists, so a failure at the
			// insert leaves the file empty rather than half-tagged.
			fileWriter.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			fileWriter.println("<ORDERS>");
		}

		/* Export the sales orders */
		try
		{
			// Sales orders are exported before transfer orders, and both add to the same progress
			// counters, so the progress bar carries on across the two.
			exportSalesOrders();
			// This export does not test keepRunning before its first order, so after a cancel
			// during the sales loop it still writes at most one transfer order before the check
			// below rolls everything back.
			exportTransferOrders();
		}
		catch (SQLException ex)
		{
			// Any error in either export rolls back the file row and every order mark written so
			// far, so all those orders stay pending.
			try {DatabaseManager.rollback("db");} catch (Exception e) {}
			throw new Exception(ex.getMessage() +
				" [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception e)
		{
			try {DatabaseManager.rollback("db");} catch (Exception e1) {}
			throw e;
		}

		/* Check if the process was cancelled */
		if (!keepRunning)
		{
			// A cancel is only seen between orders, so the file may already hold complete orders.
			// Rolling back drops the file row and every order mark written so far, so every order
			// stays pending. The closing ORDERS tag is not written and the file is not deleted.
			// processAborted closes the writer and sets abort, so run neither transmits the file
			// nor calls processCompleted.
			try {DatabaseManager.rollback("db");} catch (Exception e) {}
			processAborted();
			// Returning here skips the closing tag, the unprintable-character pass and the commit;
			// run sees the abort flag and stops.
			return;
		}

		/* Write the XML file closing */
		if (fileType == fileType_LCB_XML)
		{
			// Written only on a normal finish, after both exports have written their SO elements.
			fileWriter.println("</ORDERS>");
		}

		/* Close the file */
		fileWriter.close();

		/* Strip any unprintable characters out of the file */
		setProgressLabel("Removing any unprintable characters ...");

		try
		{
			// StripControl writes a cleaned copy to a temp file in the same folder, so the rename
			// below stays on one volume, and the copy then replaces the original at the same path.
			// salesOrdersFile names a path, not content, so the later upload or email sends the
			// cleaned file.
			File tempFile = File.createTempFile("tmp", ".xml", salesOrdersFile.getAbsoluteFile().getParentFile());
			// The cleaned copy is written next to the original before the original is removed, so
			// a failure here still leaves the original in place.
			StripControl.file(salesOrdersFile.getPath(), tempFile.getPath());

			/* Rename the file */
			String fileName = salesOrdersFile.getPath();
			// The original is deleted first because renameTo onto an existing file fails on some
			// platforms; if the rename still fails, the IOException leads to a rollback.
			salesOrdersFile.delete();
			if (!tempFile.renameTo(new File(fileName)))
				throw new IOException("Unable to replace file " + fileName);
		}
		catch (Exception e)
		{
			// Any failure in this pass rolls back, so no order stays marked for a file that was
			// not put in place.
			try {DatabaseManager.rollback("db");} catch (Exception e1) {}
			throw e;
		}

		/* Commit the transmission file record and order updates */
		try
		{
			// This single commit makes the file row and all order marks durable together, and it
			// happens before any sending, so a later send failure does not undo the export.
			DatabaseManager.commit("db");
		}
		catch (SQLException ex)
		{
			try {DatabaseManager.rollback("db");} catch (Exception e) {}
			throw new Exception(ex.getMessage() +
				" [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	}

	/**
	 * Passes a status text to the parent's public setProgressLabel(String); getMethod only finds
	 * public methods, and every reflection failure is printed and swallowed, so a missing or
	 * failing parent method never stops the export. The call runs on this worker thread.
	 */
	private void setProgressLabel(String text)
	{
		try
		{
			/* Arguments to invoke the method */
			Class parameterTypes[] = new Class[] {String.class};
			// The argument array must match the single String parameter in order and type, or
			// invoke fails with an exception that is printed.
			Object arguments[] = new Object[] {text};

			/* Invoke the method */
			Method setProgressLabelMethod = parent.getClass().getMethod("setProgressLabel", parameterTypes);
			// The method is looked up on each call, so a parent of any class works as long as it
			// has this exact signature.
			setProgressLabelMethod.invoke(parent, arguments);
		}
		catch (java.lang.NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (java.lang.IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reports done and total orders to the parent's public setProgress(Long, Long); the values are
	 * boxed because getMethod matches exact parameter types and would not find a method taking
	 * primitive long. Failures are printed and ignored, as for the label.
	 */
	private void setProgress(long itemCountParam, long numberOfItemsParam)
	{
		Long itemCount = new Long(itemCountParam);
		Long numberOfItems = new Long(numberOfItemsParam);

		try
		{
			/* Arguments to invoke the method */
			Class parameterTypes[] = new Class[] {Long.class, Long.class};
			// For example, after 3 of 17 orders the parent receives 3 and 17 as Long objects.
			Object arguments[] = new Object[] {itemCount, numberOfItems};

			/* Invoke the method */
			Method setProgressMethod = parent.getClass().getMethod("setProgress", parameterTypes);
			// Exceptions thrown inside the parent's method arrive wrapped in
			// InvocationTargetException and are only printed.
			setProgressMethod.invoke(parent, arguments);
		}
		catch (java.lang.NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (java.lang.IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Ends a cancelled run: it closes the writer so the partial file is flushed and released, sets
	 * abort for run, then calls the parent's public no-argument processAborted. It is called only
	 * after the rollback in createSalesOrdersFile.
	 */
	private void processAborted()
	{
		/* Close the file */
		if (fileWriter != null)
			fileWriter.close();

		/* Set the abort flag */
		abort = true;

		try
		{
			/* Arguments to invoke the method */
			Class parameterTypes[] = null;
			// A null type array and a null argument array are treated as empty by getMethod and
			// invoke, which selects the no-argument method.
			Object arguments[] = null;

			/* Invoke the method */
			Method processAbortedMethod = parent.getClass().getMethod("processAborted", parameterTypes);
			// The parent is told after the abort flag is set, so run already knows to skip
			// transmitting when the parent's handler returns.
			processAbortedMethod.invoke(parent, arguments);
		}
		catch (java.lang.NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (java.lang.IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Tells the parent's public no-argument processCompleted that the run finished without error
	 * or cancel; run calls it only when every step returned normally.
	 */
	private void processCompleted()
	{
		try
		{
			/* Arguments to invoke the method */
			Class parameterTypes[] = null;
			Object arguments[] = null;

			/* Invoke the method */
			Method processCompletedMethod = parent.getClass().getMethod("processCompleted", parameterTypes);
			// Failures in the callback are printed only, so the run still ends without an error
			// callback.
			processCompletedMethod.invoke(parent, arguments);
		}
		catch (java.lang.NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (java.lang.IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reports a failure to the parent's public transmitSalesOrdersToLCBException(String, String)
	 * after closing the writer; closing an already closed PrintWriter has no effect, so this is
	 * fine on every error path.
	 */
	private void transmitSalesOrdersToLCBException(String exceptionMessage, String exceptionTitle)
	{
		/* Close the file */
		if (fileWriter != null)
			fileWriter.close();

		try
		{
			/* Arguments to invoke the method */
			Class parameterTypes[] = new Class[] {String.class, String.class};
			// The message comes first and the title second, matching the order of the parent's two
			// String parameters.
			Object arguments[] = new Object[] {exceptionMessage, exceptionTitle};

			/* Invoke the method */
			Method transmitSalesOrdersToLCBExceptionMethod = parent.getClass().getMethod(
        	        	                "transmitSalesOrdersToLCBException", parameterTypes);
			// If this callback cannot be reached, the original error is only visible as a printed
			// stack trace.
			transmitSalesOrdersToLCBExceptionMethod.invoke(parent, arguments);
		}
		catch (java.lang.NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (java.lang.IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}

        /**
         * Returns the case price valid on the order date, first from the customer's own price list
         * and, if that gives 0, from the default price list in the settings row. Among valid
         * entries the one with the latest start date wins, because only the first row of each
         * date-descending query is read. No matching row and a stored price of 0 look the same, so
         * both fall through to the default list, and 0 comes back when neither list has a price.
         */
        private float getCasePrice(long customerID, long productID, LightDateField orderPlacedDate,
		boolean addDutyToOrder) throws Exception
        {
                // 0 is both the starting value and the signal for the fallback lookup below.
                float casePrice = 0.0f;

                // An entry is valid when it started on or before the order date and has no end
                // date or ends on or after it; for example, entries starting in two different
                // months, both still open, give the later one.
                String query =
                        " select tblPriceListProduct.CasePrice" +
                        " from" +
                        "\t tblPriceListProduct," +
                        "        tblCustomer" +
                        " where" +
                        "\t tblCustomer.PriceListID = tblPriceListProduct.PriceListID" +
                        " and    tblCustomer.ID = " + customerID +
                        " and\t tblPriceListProduct.ProductID = " + productID +
                        " and    tblPriceListProduct.StartDate <= " + orderPlacedDate.getDBQueryDate() +
                        " and    (tblPriceListProduct.EndDate is null or tblPriceListProduct.EndDate >= " +
                        orderPlacedDate.getDBQueryDate() + ")" +
                        " order by tblPriceListProduct.StartDate desc";
                try
                {
                        // Uses db_statement4, so it can run while db_statement2 and db_statement3
                        // still hold open rows in the export loops.
                        ResultSet resultSet = DatabaseManager.executeQuery("db_statement4", query);

                        /* If a price is found */
                        if (resultSet.next())
                        	casePrice = resultSet.getFloat(1);
                        resultSet.close();
                }
                catch (SQLException ex)
                {
                        throw new Exception(ex.getMessage() +
                                " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                }

                /* If no price was found, check the default price list */
                if (casePrice == 0.0f)
                {
                	// The same date rules apply, but the price list comes from DefaultPriceListID
                	// in the settings row with ID 1.
                	query =
                		" select tblPriceListProduct.CasePrice" +
                		" from" +
                		"   tblPriceListProduct," +
                		"   tblParameters" +
                		" where" +
                		"   tblParameters.DefaultPriceListID = tblPriceListProduct.PriceListID" +
                		" and    tblParameters.ID = 1" +
                		" and    tblPriceListProduct.ProductID = " + productID +
                		" and    tblPriceListProduct.StartDate <= " + orderPlacedDate.getDBQueryDate() +
                		" and    (tblPriceListProduct.EndDate is null or tblPriceListProduct.EndDate >= " +
                		orderPlacedDate.getDBQueryDate() + ")" +
                		" order by tblPriceListProduct.StartDate desc";
                	try
                	{
                		ResultSet resultSet = DatabaseManager.executeQuery("db_statement4", query);

                		/* If a price is found */
                		if (resultSet.next())
                			casePrice = resultSet.getFloat(1);
                		resultSet.close();
                	}
                	catch (SQLException ex)
                	{
                		throw new Exception(ex.getMessage() +
                			" [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                	}
                }

                // A price found in the default list replaces the 0 from the first lookup;
                // otherwise 0 is returned.
                return casePrice;
        }

	/**
	 * Writes every sales order flagged for sending and not yet linked to a file, then stamps each
	 * one with transmissionFileID in the open transaction. For each order it builds delivery
	 * instructions, the consignee (main) address, the delivery address, a contact and the item
	 * lines, in XML or pipe form. Nothing is committed here; the caller commits or rolls back, and
	 * the keepRunning check after each order stops the loop on a cancel.
	 */
	private void exportSalesOrders() throws Exception
	{
		setProgressLabel("Exporting sales orders");

		// dd/MM/yyyy gives day, month and four-digit year for dates in the file; EEE dd MMM gives
		// short weekday, day and short month for the booked slot text; HH:mm gives 24-hour times.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat deliveryDateFormat = new SimpleDateFormat("EEE dd MMM");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                // Always two decimals with at least one whole digit: 12.5 gives 12.50 and 0 gives
                // 0.00.
                DecimalFormat amountFormat = new DecimalFormat("######0.00");

		try
		{
			/* Count how many items to process */
			String countQuery =
				" select count(*)" +
				" from   tblSalesOrder" +
				"        left join tblCustomer on" +
				"\t     tblCustomer.ID = tblSalesOrder.CustomerID" +
				" where  tblSalesOrder.TransmitToLCB = 'T'" +
				" and    (tblSalesOrder.TransmittedToLCBFileID is null" +
				" or     tblSalesOrder.TransmittedToLCBFileID = 0)";

			// The count uses the same filter as the main query, so the total matches the rows
			// exported unless the data changes in between.
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", countQuery);
			if (resultSet.next())
				numberOfRecords = resultSet.getInt(1);
			resultSet.close();

			/* Set the progress */
			setProgress(recordCount, numberOfRecords);

			/* Work out the customer sales order address type */
			int customerSalesOrderAddressTypeID = 0;
			int customerSalesOrderContactPositionID = 0;

			String query =
				" select CustomerSalesOrderAddressTypeID," +
				"\t     CustomerSalesOrderContactPositionID" +
				" from   tblParameters" +
				" where  ID = 1";
			resultSet = DatabaseManager.executeQuery("db_statement2", query);
			// Without a settings row both IDs stay 0, which keeps every order on the customer's
			// main address and matches no contact position.
			if (resultSet.next())
			{
				customerSalesOrderAddressTypeID = resultSet.getInt(1);
				customerSalesOrderContactPositionID = resultSet.getInt(2);
			}
			resultSet.close();

			/* Export the orders */
			LightDateField orderPlacedDate = new LightDateField();
			// These field objects are reused for every row, and each setDate or setDateTime call
			// overwrites the previous order's value.
			LightDateField bookedDeliveryDate = new LightDateField();
			LightDateTimeField earliestDeliveryTime = new LightDateTimeField();
			LightDateTimeField latestDeliveryTime = new LightDateTimeField();
			// Only the order date gets the application's display format, because its
			// getDBQueryDate result feeds price queries; the other fields are only read through
			// getText, getDate and getDateTime.
			orderPlacedDate.setDisplayFormat(Params.dateFormat,
				Params.dateDelimiter, Params.dateDBFormat);

			// A left join keeps orders whose customer row is missing; their customer columns then
			// come back null or 0 and are blanked below.
			query =
				" select tblSalesOrder.ID," +
				"\t     tblSalesOrder.SalesOrderNumber," +
				"\t     tblSalesOrder.OrderPlacedDate," +
				"\t     tblCustomer.ID," +
				"\t     tblCustomer.AccountNumber," +
				"\t     tblCustomer.LCBExciseDutyAccount," +
				"\t     tblCustomer.LCBCustomsDutyAccount," +
				"\t     tblCustomer.AWRSRegistrationNumber," +
				"\t     tblCustomer.C426Number," +
				"\t     tblCustomer.TradingName," +
				"\t     tblCustomer.DutyStatusID," +
				"\t     tblCustomer.AddressID," +
				"\t     tblCustomer.AddressTypeID," +
				"\t     tblSalesOrder.CustomerReference," +
				"\t     tblSalesOrder.CustomerToCollect," +
				"\t     tblSalesOrder.CollectionByName," +
				"\t     tblSalesOrder.CollectionVehicleRegistration," +
				"\t     tblSalesOrder.DeliveryInstructions," +
				"\t     tblSalesOrder.BookedDeliveryDate," +
				"\t     tblSalesOrder.EarliestDeliveryTime," +
				"\t     tblSalesOrder.LatestDeliveryTime," +
				"\t     tblSalesOrder.BookingInRequired," +
				"\t     tblSalesOrder.BookingInReference," +
				"\t     tblSalesOrder.UsePalletServiceDistributionCharge," +
				"\t     tblSalesOrder.PayCustomsDuty" +
				" from   tblSalesOrder" +
				"        left join tblCustomer on" +
				"\t     tblCustomer.ID = tblSalesOrder.CustomerID" +
				" where  tblSalesOrder.TransmitToLCB = 'T'" +
				" and    (tblSalesOrder.TransmittedToLCBFileID is null" +
				" or     tblSalesOrder.TransmittedToLCBFileID = 0)";

			resultSet = DatabaseManager.executeQuery("db_statement2", query);

			// Each pass writes one complete order, its header and all items, before the order is
			// marked and the cancel flag is checked.
			while (resultSet.next())
			{
				long salesOrderID = resultSet.getLong(1);
				String salesOrderNumber = resultSet.getString(2);
				// getDate returns null for an empty column, which these fields show as blank text;
				// that is what the later getText checks test for.
				orderPlacedDate.setDate(resultSet.getDate(3));
				long customerID = resultSet.getLong(4);
				String customerAccountNumber = resultSet.getString(5);
				String customerLCBExciseDutyAccount = resultSet.getString(6);
				String customerLCBCustomsDutyAccount = resultSet.getString(7);
				String customerAWRSRegistrationNumber = resultSet.getString(8);
				String customerC426Number = resultSet.getString(9);
				String customerName = resultSet.getString(10);
				// getInt gives 0 for an SQL NULL; the value is used as an index into the Params
				// duty arrays below, so it must stay within their bounds.
				int customerDutyStatusID = resultSet.getInt(11);
				long customerMainAddressID = resultSet.getLong(12);
				int customerMainAddressTypeID = resultSet.getInt(13);
				String customerOrderReference = resultSet.getString(14);
				String customerToCollect = resultSet.getString(15);
				String collectionByName = resultSet.getString(16);
				String collectionVehicleRegistration = resultSet.getString(17);
				String deliveryInstructions = resultSet.getString(18);
				bookedDeliveryDate.setDate(resultSet.getDate(19));
				earliestDeliveryTime.setDateTime(resultSet.getTimestamp(20));
				latestDeliveryTime.setDateTime(resultSet.getTimestamp(21));
				String bookingInRequiredStr = resultSet.getString(22);
				String bookingInReference = resultSet.getString(23);
				String usePalletServiceDistributionCharge = resultSet.getString(24);
				String payCustomsDutyStr = resultSet.getString(25);

				// The order number and account number are trimmed but not replaced with blanks
				// when null, unlike the fields after them.
				if (salesOrderNumber != null)
					salesOrderNumber = salesOrderNumber.trim();
				if (customerAccountNumber != null)
					customerAccountNumber = customerAccountNumber.trim();
				if (customerLCBExciseDutyAccount != null)
					customerLCBExciseDutyAccount = customerLCBExciseDutyAccount.trim();
			 	else
					customerLCBExciseDutyAccount = "";
				if (customerLCBCustomsDutyAccount != null)
					customerLCBCustomsDutyAccount = customerLCBCustomsDutyAccount.trim();
			 	else
					customerLCBCustomsDutyAccount = "";
				if (customerAWRSRegistrationNumber != null)
					customerAWRSRegistrationNumber = customerAWRSRegistrationNumber.trim();
			 	else
					customerAWRSRegistrationNumber = "";
				if (customerC426Number != null)
					customerC426Number = customerC426Number.trim();
			 	else
					customerC426Number = "";
				// Apostrophes are removed from the customer name before it is written to either
				// format.
				if (customerName != null)
					customerName = StringManager.replaceString(customerName.trim(), "'", "");
			 	else
					customerName = "";
				if (customerOrderReference != null)
					customerOrderReference = customerOrderReference.trim();
				else
					customerOrderReference = "";
				if (collectionByName != null)
					collectionByName = collectionByName.trim();
				else
					collectionByName = "";
				if (collectionVehicleRegistration != null)
					collectionVehicleRegistration = collectionVehicleRegistration.trim();
				else
					collectionVehicleRegistration = "";
				// Only line feeds, character 10, become spaces, so multi-line instructions fit in
				// one field or element.
				if (deliveryInstructions != null)
					deliveryInstructions = StringManager.replaceChar(deliveryInstructions.trim(), (char) 10, " ");	// Replace new line with a space
				else
					deliveryInstructions = "";
				if (bookingInReference != null)
					bookingInReference = bookingInReference.trim();
			 	else
					bookingInReference = "";

				String bookedDelivery = "";
				// A blank getText means the column was null, so the booked date and times stay
				// blank strings instead of being formatted.
				if (!bookedDeliveryDate.getText().equals(""))
		                        bookedDelivery = dateFormat.format(bookedDeliveryDate.getDate().getTime());

				String earliestDelivery = "";
				if (!earliestDeliveryTime.getText().equals(""))
		                        earliestDelivery = timeFormat.format(earliestDeliveryTime.getDateTime().getTime());

				String latestDelivery = "";
				if (!latestDeliveryTime.getText().equals(""))
		                        latestDelivery = timeFormat.format(latestDeliveryTime.getDateTime().getTime());

				// A booked date gives the weekday and date, then the time window: earliest 09:00
				// and latest 12:00 add 09:00 - 12:00, latest alone adds 12:00, and a time of
				// exactly 00:00 counts as not set.
				String bookedDeliveryInstructions = "";
				if (!bookedDeliveryDate.getText().equals(""))
				{
		                        bookedDeliveryInstructions = deliveryDateFormat.format(bookedDeliveryDate.getDate().getTime());
		                        if (!earliestDelivery.equals("") && !earliestDelivery.equals("00:00"))
					{
						bookedDeliveryInstructions = bookedDeliveryInstructions + " " + earliestDelivery;
		                                if (!latestDelivery.equals("") && !latestDelivery.equals("00:00"))
							bookedDeliveryInstructions = bookedDeliveryInstructions + " - " + latestDelivery;
					}
		                        else if (!latestDelivery.equals("") && !latestDelivery.equals("00:00"))
						bookedDeliveryInstructions = bookedDeliveryInstructions + " " + latestDelivery;
				}

				String deliveryArea = "";
				String collectionTime = "";
				// Collection by the customer and the pallet service option both mark the order as
				// a collection with area COLL and a fixed 08:00 collection time.
				if ((customerToCollect != null && customerToCollect.equals("T")) ||
					(usePalletServiceDistributionCharge != null && usePalletServiceDistributionCharge.equals("T")))
				{
					deliveryArea = "COLL";
					collectionTime = "08:00";
				}

				// Every sales order line carries N for customer pickup, whatever the collection
				// flag says.
				String customerPickup = "N";
				// The duty status picks the under-bond flag and type from parallel arrays in
				// Params, so a status outside their range throws and fails the whole export.
				String underBond = Params.underBond[customerDutyStatusID];
				String underBondType = Params.underBondType[customerDutyStatusID];
				String payCustomsDuty = "N";
				if (payCustomsDutyStr != null && payCustomsDutyStr.equals("T"))
					payCustomsDuty = "Y";
				String bookingInRequired = "N";
				if (bookingInRequiredStr != null && bookingInRequiredStr.equals("T"))
					bookingInRequired = "Y";

				/* Prepend "Please book in" to delivery instructions */
				if (fileType == fileType_LCB_XML && !bookingInReference.equals(""))
					deliveryInstructions = "Please book in " + bookingInReference + " " + deliveryInstructions;

				/* Limit the order delivery instructions to 4 x 30 char lines */
				String deliveryInstructionLine1 = "";
				// The four instruction lines are filled only for the pipe format; in XML they stay
				// blank because the whole text goes into one element.
				String deliveryInstructionLine2 = "";
				String deliveryInstructionLine3 = "";
				String deliveryInstructionLine4 = "";

				// In XML any booking reference has already been prepended to the instructions; the
				// pipe format instead gives the reference its own line below.
				if (fileType != fileType_LCB_XML)
				{
					// Only as many pieces from splitString as there are free slots are used, so
					// text that needs more than four lines loses the rest.
					Vector deliveryInstructionLines = StringManager.splitString(deliveryInstructions, 30);

					if (!bookedDeliveryInstructions.equals(""))
					{
						/* Booked in delivery instructions */
						deliveryInstructionLine1 = bookedDeliveryInstructions;

						/* Fill out the next 3 lines */
						if (!bookingInReference.equals(""))
						{
							deliveryInstructionLine2 = "Please book in " + bookingInReference;
							if (deliveryInstructionLines.size() >= 1)
								deliveryInstructionLine3 = (String)deliveryInstructionLines.elementAt(0);
							if (deliveryInstructionLines.size() >= 2)
								deliveryInstructionLine4 = (String)deliveryInstructionLines.elementAt(1);
						}
						else
						{
							if (deliveryInstructionLines.size() >= 1)
								deliveryInstructionLine2 = (String)deliveryInstructionLines.elementAt(0);
							if (deliveryInstructionLines.size() >= 2)
								deliveryInstructionLine3 = (String)deliveryInstructionLines.elementAt(1);
							if (deliveryInstructionLines.size() >= 3)
								deliveryInstructionLine4 = (String)deliveryInstructionLines.elementAt(2);
						}
					}
					else if (!bookingInReference.equals(""))
					{
						/* Booked in reference */
						deliveryInstructionLine1 = "Please book in " + bookingInReference;

						/* Fill out the next 3 lines */
						if (deliveryInstructionLines.size() >= 1)
							deliveryInstructionLine2 = (String)deliveryInstructionLines.elementAt(0);
						if (deliveryInstructionLines.size() >= 2)
							deliveryInstructionLine3 = (String)deliveryInstructionLines.elementAt(1);
						if (deliveryInstructionLines.size() >= 3)
							deliveryInstructionLine4 = (String)deliveryInstructionLines.elementAt(2);
					}
					else
					{
						/* Standard delivery instructions */
						if (deliveryInstructionLines.size() >= 1)
							deliveryInstructionLine1 = (String)deliveryInstructionLines.elementAt(0);
						if (deliveryInstructionLines.size() >= 2)
							deliveryInstructionLine2 = (String)deliveryInstructionLines.elementAt(1);
						if (deliveryInstructionLines.size() >= 3)
							deliveryInstructionLine3 = (String)deliveryInstructionLines.elementAt(2);
						if (deliveryInstructionLines.size() >= 4)
							deliveryInstructionLine4 = (String)deliveryInstructionLines.elementAt(3);
					}
				}

				/* Get the consignee address details */
				String consigneeAddressLine1 = "";
				// The consignee is always the customer's main address, whatever the delivery
				// address type setting says.
				String consigneeAddressLine2 = "";
				String consigneeAddressLine3 = "";
				String consigneeAddressTown = "";
				String consigneeAddressPostcode = "";
				String consigneeAddressCountry = "";
				String consigneeAddressCountryCode = "";

                                query =
                                	" select Line1," +
                                	"        Line2," +
                                	"        Line3," +
                                	"        Town," +
                                	"        Postcode," +
                                	"        Country" +
                                	" from   tblAddress" +
                                	" where\t ID = " + customerMainAddressID;
				// db_statement3 is used for these per-order lookups, so the outer order rows on
				// db_statement2 stay open.
				ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement3", query);
                                if (resultSet2.next())
                                {
                                	consigneeAddressLine1 = resultSet2.getString(1);
                                 	consigneeAddressLine2 = resultSet2.getString(2);
                                 	consigneeAddressLine3 = resultSet2.getString(3);
                                 	consigneeAddressTown = resultSet2.getString(4);
                                 	consigneeAddressPostcode = resultSet2.getString(5);
                                 	consigneeAddressCountry = resultSet2.getString(6);

                                 	// Commas in the three address lines become spaces; town,
                                 	// postcode and country keep theirs.
                                 	if (consigneeAddressLine1 != null)
						consigneeAddressLine1 = StringManager.replaceChar(consigneeAddressLine1.trim(), ',', " ");
					else
						consigneeAddressLine1 = "";
                                 	if (consigneeAddressLine2 != null)
						consigneeAddressLine2 = StringManager.replaceChar(consigneeAddressLine2.trim(), ',', " ");
					else
						consigneeAddressLine2 = "";
                                 	if (consigneeAddressLine3 != null)
						consigneeAddressLine3 = StringManager.replaceChar(consigneeAddressLine3.trim(), ',', " ");
					else
						consigneeAddressLine3 = "";
                                 	if (consigneeAddressTown != null)
						consigneeAddressTown = consigneeAddressTown.trim();
                                 	else
						consigneeAddressTown = "";
                                 	if (consigneeAddressPostcode != null)
						consigneeAddressPostcode = consigneeAddressPostcode.trim();
					else
						consigneeAddressPostcode = "";
                                 	if (consigneeAddressCountry != null)
						consigneeAddressCountry = consigneeAddressCountry.trim();
					else
						consigneeAddressCountry = "";

					// Only United Kingdom, in any letter case, gets the code GB; any other country
					// leaves the country code blank.
					if (consigneeAddressCountry != null && consigneeAddressCountry.equalsIgnoreCase("United Kingdom"))
						consigneeAddressCountryCode = "GB";
                                }
                                // With no address row, every consignee field stays blank.
                                resultSet2.close();

				/* Get the customer delivery ID and address details */
				long customerAddressID = customerMainAddressID;
				// The delivery address differs from the main one only when a sales order address
				// type is configured and the main address is of another type; if the customer has
				// no address of that type, the main address is used.
				if (customerSalesOrderAddressTypeID != 0 && customerMainAddressTypeID !=
					customerSalesOrderAddressTypeID)
				{
                                	query =
                                		" select AddressID" +
                                		" from   tblCustomerAddress" +
                                		" where  CustomerID = " + customerID +
                                		" and    AddressTypeID = " + customerSalesOrderAddressTypeID;
					resultSet2 = DatabaseManager.executeQuery("db_statement3", query);
                                	if (resultSet2.next())
                                		customerAddressID = resultSet2.getLong(1);
                                	resultSet2.close();
				}

				String deliveryAddressLine1 = "";
				String deliveryAddressLine2 = "";
				String deliveryAddressLine3 = "";
				String deliveryAddressTown = "";
				String deliveryAddressPostcode = "";
				String deliveryAddressCountry = "";
				String deliveryAddressCountryCode = "";

                                query =
                                	" select Line1," +
                                	"        Line2," +
                                	"        Line3," +
                                	"        Town," +
                                	"        Postcode," +
                                	"        Country" +
                                	" from   tblAddress" +
                                	" where  ID = " + customerAddressID;
				// The delivery address is cleaned the same way as the consignee address.
				resultSet2 = DatabaseManager.executeQuery("db_statement3", query);
                                if (resultSet2.next())
                                {
                                	deliveryAddressLine1 = resultSet2.getString(1);
                                 	deliveryAddressLine2 = resultSet2.getString(2);
                                 	deliveryAddressLine3 = resultSet2.getString(3);
                                 	deliveryAddressTown = resultSet2.getString(4);
                                 	deliveryAddressPostcode = resultSet2.getString(5);
                                 	deliveryAddressCountry = resultSet2.getString(6);

                                 	if (deliveryAddressLine1 != null)
						deliveryAddressLine1 = StringManager.replaceChar(deliveryAddressLine1.trim(), ',', " ");
					else
						deliveryAddressLine1 = "";
                                 	if (deliveryAddressLine2 != null)
						deliveryAddressLine2 = StringManager.replaceChar(deliveryAddressLine2.trim(), ',', " ");
					else
						deliveryAddressLine2 = "";
                                 	if (deliveryAddressLine3 != null)
						deliveryAddressLine3 = StringManager.replaceChar(deliveryAddressLine3.trim(), ',', " ");
					else
						deliveryAddressLine3 = "";
                                 	if (deliveryAddressTown != null)
						deliveryAddressTown = deliveryAddressTown.trim();
                                 	else
						deliveryAddressTown = "";
                                 	if (deliveryAddressPostcode != null)
						deliveryAddressPostcode = deliveryAddressPostcode.trim();
					else
						deliveryAddressPostcode = "";
                                 	if (deliveryAddressCountry != null)
						deliveryAddressCountry = deliveryAddressCountry.trim();
					else
						deliveryAddressCountry = "";

					if (deliveryAddressCountry != null && deliveryAddressCountry.equalsIgnoreCase("United Kingdom"))
						deliveryAddressCountryCode = "GB";
                                }
                                resultSet2.close();

				/* Get the customer contact details */
				String contactName = "";
				// The contact name and telephone stay blank when the customer has no contact in
				// the configured position.
				String contactTelephone = "";

                                // Only the first contact returned is used, unlike the confirmation
                                // emails, which go to every contact in a position.
                                query =
                                	" select tblContact.Salutation," +
                                	"\t     tblContact.Forenames," +
                                	"\t     tblContact.Surname," +
                                	"\t     tblContact.Telephone" +
                                	" from   tblCustomerContact" +
                                	"        left join tblContact on" +
                                	"\t     tblContact.ID = tblCustomerContact.ContactID" +
                                	" where  tblCustomerContact.CustomerID = " + customerID +
                                	" and    tblCustomerContact.ContactPositionID = " + customerSalesOrderContactPositionID;
				resultSet2 = DatabaseManager.executeQuery("db_statement3", query);
                                if (resultSet2.next())
                                {
                                	String salutation = resultSet2.getString(1);
                                 	String forenames = resultSet2.getString(2);
                                 	String surname = resultSet2.getString(3);
                                 	contactTelephone = resultSet2.getString(4);

                                 	// Params.formatName builds the name from the three parts; the
                                 	// result is written without trimming here.
                                 	contactName = Params.formatName(salutation, forenames, surname);

                                 	if (contactTelephone != null)
						contactTelephone = contactTelephone.trim();
					else
						contactTelephone = "";
                                }
                                resultSet2.close();

                                /* Write the header */
                                if (fileType == fileType_LCB_XML)
				{
					/* Limit the customer name to 40 characters */
					if (customerName != null && !customerName.equals("") && customerName.length() > 40)
						customerName = customerName.substring(0, 40);

                                       // One header per order, written before its items; the name
                                       // is cut to 40 characters before escaping, so a
                                       // 45-character name keeps its first 40. OrderDate is
                                       // today's date, not the order's placed date, and the
                                       // account numbers, AWRS number, vehicle registration and
                                       // times are written without XML escaping.
                                       fileWriter.println(
                                   	"<SO>\n" +
                                       	"  <HD>\n" +
                                       	"    <FKCustomer>" + companyLCBCustomerCode + "</FKCustomer>\n" +
                                       	"    <FKUnderBondType>" + underBondType + "</FKUnderBondType>\n" +
                                 	"    <DocumentRef>" + StringManager.XMLStringFormat(salesOrderNumber) + "</DocumentRef>\n" +
                                   	"    <DPAccountRef>" + StringManager.XMLStringFormat(customerAccountNumber) + "</DPAccountRef>\n" +
                                 	"    <OrderDate>" + dateFormat.format(Params.getCurrentDate().getTime()) + "</OrderDate>\n" +
                                 	"    <DeliveryName>" + StringManager.XMLStringFormat(customerName) + "</DeliveryName>\n" +
                                       	"    <DeliveryAddress1>" + StringManager.XMLStringFormat(deliveryAddressLine1) + "</DeliveryAddress1>\n" +
                                       	"    <DeliveryAddress2>" + StringManager.XMLStringFormat(deliveryAddressLine2) + "</DeliveryAddress2>\n" +
                                       	"    <DeliveryAddress3>" + StringManager.XMLStringFormat(deliveryAddressLine3) + "</DeliveryAddress3>\n" +
                                       	"    <DeliveryTownOrCounty>" + StringManager.XMLStringFormat(deliveryAddressTown) + "</DeliveryTownOrCounty>\n" +
                                       	"    <DeliveryPostcode>" + StringManager.XMLStringFormat(deliveryAddressPostcode) + "</DeliveryPostcode>\n" +
                                       	"    <DeliveryCountry>" + deliveryAddressCountryCode + "</DeliveryCountry>\n" +
                                       	"    <ContactName>" + StringManager.XMLStringFormat(contactName) + "</ContactName>\n" +
                                       	"    <ContactTelephoneNo>" + StringManager.XMLStringFormat(contactTelephone) + "</ContactTelephoneNo>\n" +
                                       	"  </HD>\n" +
                                       	"  <HO>\n" +
                            		"    <FKSalesOrderType>1</FKSalesOrderType>\n" +
                            		"    <SiteCode>TD</SiteCode>\n" +
                                 	"    <DeliveryInstructions1>" + StringManager.XMLStringFormat(deliveryInstructions) + "</DeliveryInstructions1>\n" +
                                       	"    <EarliestTime>" + earliestDelivery + "</EarliestTime>\n" +
                                       	"    <LatestTime>" + latestDelivery + "</LatestTime>\n" +
                                 	"    <CustomerPORef>" + StringManager.XMLStringFormat(customerOrderReference) + "</CustomerPORef>\n" +
                                       	"    <BookedOrCollectionDate>" + bookedDelivery + "</BookedOrCollectionDate>\n" +
                                       	"    <IsBookingRequired>" + bookingInRequired + "</IsBookingRequired>\n" +
                                       	"    <CollectionDeliveryArea>" + deliveryArea + "</CollectionDeliveryArea>\n" +
                                 	"    <CollectionBy>" + StringManager.XMLStringFormat(collectionByName) + "</CollectionBy>\n" +
                                 	"    <VehicleRegistration>" + collectionVehicleRegistration + "</VehicleRegistration>\n" +
                                 	"    <CollectionTime>" + collectionTime + "</CollectionTime>\n" +
                                 	"    <AWRS>" + customerAWRSRegistrationNumber + "</AWRS>\n" +
                                 	"  </HO>\n" +
                                       	"  <HU>\n" +
                                    	"    <ExciseDefermentNumber>" + customerLCBExciseDutyAccount + "</ExciseDefermentNumber>\n" +
                                    	"    <CustomsDefermentNumber>" + customerLCBCustomsDutyAccount + "</CustomsDefermentNumber>\n" +
                                    	"    <PayCustomsDuty>" + payCustomsDuty + "</PayCustomsDuty>\n" +
                                    	"    <C426No>" + customerC426Number + "</C426No>\n" +
                                    	"    <ConsigneeName>" + StringManager.XMLStringFormat(customerName) + "</ConsigneeName>\n" +
                                    	"    <ConsigneeAddress1>" + StringManager.XMLStringFormat(consigneeAddressLine1) + "</ConsigneeAddress1>\n" +
                                    	"    <ConsigneeAddress2>" + StringManager.XMLStringFormat(consigneeAddressLine2) + "</ConsigneeAddress2>\n" +
                                    	"    <ConsigneeAddress3>" + StringManager.XMLStringFormat(consigneeAddressLine3) + "</ConsigneeAddress3>\n" +
                                    	"    <ConsigneeAddress4>" + StringManager.XMLStringFormat(consigneeAddressTown) + "</ConsigneeAddress4>\n" +
                                    	"    <ConsigneePostcode>" + StringManager.XMLStringFormat(consigneeAddressPostcode) + "</ConsigneePostcode>\n" +
                                    	"    <ConsigneeCountry>" + consigneeAddressCountryCode + "</ConsigneeCountry>\n" +
                                       	"  </HU>");
				}

				/* Get the order items */
				query =
					" select tblSalesOrderItem.ItemID," +
					"\t     tblProduct.ID," +
					"\t     tblProduct.ProductCode," +
					"\t     tblProduct.BottlesPerCase," +
					"\t     tblStockItem.RotationNumber," +
					"\t     tblSalesOrderItem.CasesOrdered," +
					"\t     tblSalesOrderItem.BottlesOrdered," +
					"\t     tblSalesOrderItem.UnitPrice," +
					"\t     tblSalesOrderItem.UnitDuty" +
					" from   ((tblSalesOrderItem" +
					"        left join tblProduct on" +
					"\t     tblProduct.ID = tblSalesOrderItem.ProductID)" +
					"        left join tblStockItem on" +
					"\t     tblStockItem.ID = tblSalesOrderItem.StockItemID)" +
					"        left join tblSalesOrder on" +
					"        tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID" +
					" where  tblSalesOrderItem.SalesOrderID = " + salesOrderID;

				// Left joins keep items whose product or stock row is missing; their product code
				// and rotation number then come back null.
				resultSet2 = DatabaseManager.executeQuery("db_statement3", query);
                                while (resultSet2.next())
                                {
					// ItemID is written as the line number in both formats, and the item's own
					// price and duty come straight from the order line.
					int itemID = resultSet2.getInt(1);
					long productID = resultSet2.getLong(2);
					String productCode = resultSet2.getString(3);
					int bottlesPerCase = resultSet2.getInt(4);
					String rotationNumber = resultSet2.getString(5);
					int casesOrdered = resultSet2.getInt(6);
					int bottlesOrdered = resultSet2.getInt(7);
					float casePrice = resultSet2.getFloat(8);
					float caseDuty = resultSet2.getFloat(9);

					if (productCode != null)
						productCode = productCode.trim();
					if (rotationNumber != null)
						rotationNumber = rotationNumber.trim();

                                        /* Check if the order should have duty added */
                                        boolean addDutyToOrders = false;
                                       	// The duty setting comes from the customer's duty status
                                       	// and is the same for every item of the order.
                                       	addDutyToOrders = Params.addDutyToOrders[customerDutyStatusID];

					/* Calculate the case price */
					String caseValueStr = "";
                                      	// When duty is to be added, the price field is left blank
                                      	// in both formats instead of carrying the order line's
                                      	// price.
                                      	if (!addDutyToOrders)
                                       	{
						caseValueStr = amountFormat.format(casePrice);
                                       	}

					/* Write the order item line */
					if (fileType == fileType_LCB)
					{
	                                	// One pipe line per item repeats all the order header
	                                	// fields; 32 values each followed by a separator, then
	                                	// five extra separators, give 37 in all, with the excise
	                                	// account both second and 32nd. Values are not escaped.
	                                	fileWriter.println(
        	                        		companyLCBCustomerCode + "|" +
                	                       		customerLCBExciseDutyAccount + "|" +
                        	               		salesOrderNumber + "|" +
                                	       		customerOrderReference + "|" +
                                       			customerName + "|" +
	                                      		deliveryAddressLine1 + "|" +
        	                               		deliveryAddressLine2 + "|" +
                	                       		deliveryAddressLine3 + "|" +
                        	                   	deliveryAddressTown + "|" +
                                	            	deliveryAddressPostcode + "|" +
                                            		contactName + "|" +
                                                 	contactTelephone + "|" +
                                                    	deliveryInstructionLine1 + "|" +
                                                   	deliveryInstructionLine2 + "|" +
                                                    	deliveryInstructionLine3 + "|" +
                                                       	deliveryInstructionLine4 + "|" +
	                                               	dateFormat.format(Params.getCurrentDate().getTime()) + "|" +
                        	                        bookedDelivery + "|" +
                                	                earliestDelivery + "|" +
                                        	        latestDelivery + "|" +
                                               		deliveryArea + "|" +
	                                               	customerPickup + "|" +
        	                                       	underBond + "|" +
	                                               	underBondType + "|" +
                	                               	productCode + "|" +
                        	                       	rotationNumber + "|" +
                                	               	casesOrdered + "|" +
                                       			bottlesOrdered + "|" +
	                                               	itemID + "|" + caseValueStr + "|" +
        	                                       	customerLCBCustomsDutyAccount + "|" +
						customerLCBExciseDutyAccount + "|" +
						"|" +
						"|" +
						"|" +
						"|" +
						"|");
					}

                                	/* Write the order item XML */
                                	if (fileType == fileType_LCB_XML)
					{
						/* Split the rotation number into batch and line parts */
						String rotationLineNo = "";
						if (rotationNumber == null)
							rotationNumber = "";
						// The rotation number is split at its first hyphen, so AB123-7 gives
						// RotationNo AB123 and RotationLineNo 7; without a hyphen the whole value
						// is RotationNo and the line number is blank.
						int idx = rotationNumber.indexOf("-");
						if (idx >= 0)
						{
							rotationLineNo = rotationNumber.substring(idx + 1);
							rotationNumber = rotationNumber.substring(0, idx);
						}

                                		fileWriter.println(
                                        	"  <LD>\n" +
                                        	"    <FKProduct>" + StringManager.XMLStringFormat(productCode) + "</FKProduct>\n" +
                                        	"    <RotationNo>" + StringManager.XMLStringFormat(rotationNumber) + "</RotationNo>\n" +
                                        	"    <RotationLineNo>" + rotationLineNo + "</RotationLineNo>\n" +
                                        	"    <UnitsOrdered>" + casesOrdered + "</UnitsOrdered>\n" +
                                        	"    <SinglesOrdered>" + bottlesOrdered + "</SinglesOrdered>\n" +
                                        	"    <PODLineNumber>" + itemID + "</PODLineNumber>\n" +
                                        	"    <SalesPrice>" + caseValueStr + "</SalesPrice>\n" +
						"  </LD>");
					}
				}
                        	// Items are closed before the SO element ends, so each order's LD
                        	// elements always sit inside its own SO.
                        	resultSet2.close();

                                /* Write the order XML footer */
				if (fileType == fileType_LCB_XML)
				        fileWriter.println("</SO>");

                                /* Update the sales order as been transmitted */
                                String saveStatement =
					" update tblSalesOrder" +
					" set\t TransmittedToLCBFileID = " + transmissionFileID +
					" where\t ID = " + salesOrderID;

				// The mark uses the uncommitted transaction, so a later rollback returns this
				// order to pending; it is stamped only after all its items are written.
				DatabaseManager.executeUpdate("db_statement", saveStatement);

	                        /* Update the progress */
        	                recordCount++;
                	        // Progress is reported after each order with the running total, for
                	        // example 3 of 17.
                	        setProgress(recordCount, numberOfRecords);

				/* Check if the process has stopped */
				if (!keepRunning)
					break;

				/* Pause briefly between orders */
				sleep(0, sleepTime);
                        }
			// After a cancel the loop leaves through break, so this close still runs.
			resultSet.close();

		}
		catch (SQLException ex)
		{
			// Database errors are wrapped with state and code; the caller adds the rollback.
			throw new Exception(ex.getMessage() +
				" [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Writes every transfer order flagged for sending and not yet linked to a file, using the
	 * warehouse in place of the customer, in the same two formats and through the same file and
	 * transaction as the sales orders. The differences are a zero-padded warehouse ID as the
	 * account reference, no booking-in reference and no pallet service option, and item prices
	 * from the reserve price or from a currency-converted purchase price. Its count is added to
	 * the sales count so progress carries on.
	 */
	private void exportTransferOrders() throws Exception
	{
		setProgressLabel("Exporting transfer orders");

		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat deliveryDateFormat = new SimpleDateFormat("EEE dd MMM");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                DecimalFormat amountFormat = new DecimalFormat("######0.00");

		try
		{
			/* Count how many items to process */
			String countQuery =
				" select count(*)" +
				" from   tblTransferOrder" +
				"        left join tblWarehouse on" +
				"\t     tblWarehouse.ID = tblTransferOrder.WarehouseID" +
				" where  tblTransferOrder.TransmitToLCB = 'T'" +
				" and    (tblTransferOrder.TransmittedToLCBFileID is null" +
				" or     tblTransferOrder.TransmittedToLCBFileID = 0)";

			// The count is added to the sales total, so 12 sales orders and 5 transfer orders give
			// a total of 17, with progress continuing from 12.
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", countQuery);
			if (resultSet.next())
				numberOfRecords += resultSet.getInt(1);
			resultSet.close();

			/* Set the progress */
			setProgress(recordCount, numberOfRecords);

			/* Work out the warehouse transfer order address type */
			int warehouseTransferOrderAddressTypeID = 0;
			int warehouseTransferOrderContactPositionID = 0;

			String query =
				" select WarehouseTransferOrderAddressTypeID," +
				"\t     warehouseTransferOrderContactPositionID" +
				" from   tblParameters" +
				" where  ID = 1";
			resultSet = DatabaseManager.executeQuery("db_statement2", query);
			// Without a settings row both IDs stay 0, so the warehouse's main address is used and
			// no contact position matches.
			if (resultSet.next())
			{
				warehouseTransferOrderAddressTypeID = resultSet.getInt(1);
				warehouseTransferOrderContactPositionID = resultSet.getInt(2);
			}
			resultSet.close();

			/* Export the transfer orders */
			LightDateField orderPlacedDate = new LightDateField();
			// The display format is set because the order date's getDBQueryDate value feeds the
			// exchange rate query below.
			orderPlacedDate.setDisplayFormat(Params.dateFormat,
				Params.dateDelimiter, Params.dateDBFormat);
			LightDateField bookedDeliveryDate = new LightDateField();
			LightDateTimeField earliestDeliveryTime = new LightDateTimeField();
			LightDateTimeField latestDeliveryTime = new LightDateTimeField();

			// A left join keeps transfer orders whose warehouse row is missing; the warehouse ID
			// then reads as 0.
			query =
				" select tblTransferOrder.ID," +
				"\t     tblTransferOrder.TransferOrderNumber," +
				"\t     tblTransferOrder.OrderPlacedDate," +
				"\t     tblWarehouse.ID," +
				"\t     tblWarehouse.LCBExciseDutyAccount," +
				"\t     tblWarehouse.LCBCustomsDutyAccount," +
				"\t     tblWarehouse.AWRSRegistrationNumber," +
				"\t     tblWarehouse.Name," +
				"\t     tblWarehouse.DutyStatusID," +
				"\t     tblWarehouse.AddressID," +
				"\t     tblWarehouse.AddressTypeID," +
				"\t     tblWarehouse.ReserveAccount," +
				"\t     tblTransferOrder.WarehouseReference," +
				"\t     tblTransferOrder.BookedDeliveryDate," +
				"\t     tblTransferOrder.EarliestDeliveryTime," +
				"\t     tblTransferOrder.LatestDeliveryTime," +
				"\t     tblTransferOrder.DeliveryInstructions," +
				"\t     tblTransferOrder.PayCustomsDuty," +
				"\t     tblTransferOrder.CustomerToCollect," +
				"\t     tblTransferOrder.CollectionByName," +
				"\t     tblTransferOrder.CollectionVehicleRegistration" +
				" from   tblTransferOrder" +
				"        left join tblWarehouse on" +
				"\t     tblWarehouse.ID = tblTransferOrder.WarehouseID" +
				" where  tblTransferOrder.TransmitToLCB = 'T'" +
				" and    (tblTransferOrder.TransmittedToLCBFileID is null" +
				" or     tblTransferOrder.TransmittedToLCBFileID = 0)";

			resultSet = DatabaseManager.executeQuery("db_statement2", query);
			while (resultSet.next())
			{
				long transferOrderID = resultSet.getLong(1);
				String transferOrderNumber = resultSet.getString(2);
				orderPlacedDate.setDate(resultSet.getDate(3));
				long warehouseID = resultSet.getLong(4);
				String warehouseLCBExciseDutyAccount = resultSet.getString(5);
				String warehouseLCBCustomsDutyAccount = resultSet.getString(6);
				String warehouseAWRSRegistrationNumber = resultSet.getString(7);
				String warehouseName = resultSet.getString(8);
				int warehouseDutyStatusID = resultSet.getInt(9);
				long warehouseMainAddressID = resultSet.getLong(10);
				int warehouseMainAddressTypeID = resultSet.getInt(11);
				// T marks a reserve account, which takes its item prices from the transfer line's
				// own case price instead of a converted purchase price.
				String reserveAccountStr = resultSet.getString(12);
				String warehouseReference= resultSet.getString(13);
				bookedDeliveryDate.setDate(resultSet.getDate(14));
				earliestDeliveryTime.setDateTime(resultSet.getTimestamp(15));
				latestDeliveryTime.setDateTime(resultSet.getTimestamp(16));
				String deliveryInstructions = resultSet.getString(17);
				String payCustomsDutyStr = resultSet.getString(18);
				String customerToCollect = resultSet.getString(19);
				String collectionByName = resultSet.getString(20);
				String collectionVehicleRegistration = resultSet.getString(21);

				if (transferOrderNumber != null)
					transferOrderNumber = transferOrderNumber.trim();
				if (warehouseLCBExciseDutyAccount != null)
					warehouseLCBExciseDutyAccount = warehouseLCBExciseDutyAccount.trim();
			 	else
					warehouseLCBExciseDutyAccount = "";
				if (warehouseLCBCustomsDutyAccount != null)
					warehouseLCBCustomsDutyAccount = warehouseLCBCustomsDutyAccount.trim();
			 	else
					warehouseLCBCustomsDutyAccount = "";
				if (warehouseAWRSRegistrationNumber != null)
					warehouseAWRSRegistrationNumber = warehouseAWRSRegistrationNumber.trim();
			 	else
					warehouseAWRSRegistrationNumber = "";
				if (warehouseName != null)
					warehouseName = StringManager.replaceString(warehouseName.trim(), "'", "");
			 	else
					warehouseName = "";
				if (warehouseReference != null)
					warehouseReference = warehouseReference.trim();
				else
					warehouseReference = "";
				if (deliveryInstructions != null)
					deliveryInstructions = StringManager.replaceChar(deliveryInstructions.trim(), (char) 10, " ");	// Replace new line with a space
				else
					deliveryInstructions = "";
				if (collectionByName != null)
					collectionByName = collectionByName.trim();
				else
					collectionByName = "";
				if (collectionVehicleRegistration != null)
					collectionVehicleRegistration = collectionVehicleRegistration.trim();
				else
					collectionVehicleRegistration = "";

				// Any value other than T, including null, counts as not a reserve account.
				boolean reserveAccount = false;
				if (reserveAccountStr != null && reserveAccountStr.equals("T"))
					reserveAccount = true;

				String bookedDelivery = "";
				if (!bookedDeliveryDate.getText().equals(""))
		                        bookedDelivery = dateFormat.format(bookedDeliveryDate.getDate().getTime());

				String earliestDelivery = "";
				if (!earliestDeliveryTime.getText().equals(""))
		                        earliestDelivery = timeFormat.format(earliestDeliveryTime.getDateTime().getTime());

				String latestDelivery = "";
				if (!latestDeliveryTime.getText().equals(""))
		                        latestDelivery = timeFormat.format(latestDeliveryTime.getDateTime().getTime());

				/* Prepare a padded warehouse account number */
				String warehouseAccountNumber = StringManager.padStringLeft("" + warehouseID, 8, '0');

				// The booked slot text follows the same rules as for sales orders, with 00:00
				// counting as not set.
				String bookedDeliveryInstructions = "";
				if (!bookedDeliveryDate.getText().equals(""))
				{
		                        bookedDeliveryInstructions = deliveryDateFormat.format(bookedDeliveryDate.getDate().getTime());
		                        if (!earliestDelivery.equals("") && !earliestDelivery.equals("00:00"))
					{
						bookedDeliveryInstructions = bookedDeliveryInstructions + " " + earliestDelivery;
		                                if (!latestDelivery.equals("") && !latestDelivery.equals("00:00"))
							bookedDeliveryInstructions = bookedDeliveryInstructions + " - " + latestDelivery;
					}
		                        else if (!latestDelivery.equals("") && !latestDelivery.equals("00:00"))
						bookedDeliveryInstructions = bookedDeliveryInstructions + " " + latestDelivery;
				}

				String deliveryArea = "";
				String collectionTime = "";
				// Only the customer-collect flag makes a transfer order a collection; there is no
				// pallet service check here.
				if (customerToCollect != null && customerToCollect.equals("T"))
				{
					deliveryArea = "COLL";
					collectionTime = "08:00";
				}

				// As for sales orders, pickup is N on every line.
				String customerPickup = "N";
				// The warehouse's duty status indexes the same Params arrays, so it must be within
				// their bounds too.
				String underBond = Params.underBond[warehouseDutyStatusID];
				String underBondType = Params.underBondType[warehouseDutyStatusID];
				String payCustomsDuty = "N";
				if (payCustomsDutyStr != null && payCustomsDutyStr.equals("T"))
					payCustomsDuty = "Y";

				/* Limit the transfer order delivery instructions to 4 x 30 char lines */
				String deliveryInstructionLine1 = "";
				String deliveryInstructionLine2 = "";
				String deliveryInstructionLine3 = "";
				String deliveryInstructionLine4 = "";

				if (fileType != fileType_LCB_XML)
				{
					Vector deliveryInstructionLines = StringManager.splitString(deliveryInstructions, 30);

					if (!bookedDeliveryInstructions.equals(""))
					{
						/* Booked in delivery instructions */
						deliveryInstructionLine1 = bookedDeliveryInstructions;

						/* Fill out the next 3 lines */
						if (deliveryInstructionLines.size() >= 1)
							deliveryInstructionLine2 = (String)deliveryInstructionLines.elementAt(0);
						if (deliveryInstructionLines.size() >= 2)
							deliveryInstructionLine3 = (String)deliveryInstructionLines.elementAt(1);
						if (deliveryInstructionLines.size() >= 3)
							deliveryInstructionLine4 = (String)deliveryInstructionLines.elementAt(2);
					}
					else
					{
						/* Standard delivery instructions */
						if (deliveryInstructionLines.size() >= 1)
							deliveryInstructionLine1 = (String)deliveryInstructionLines.elementAt(0);
						if (deliveryInstructionLines.size() >= 2)
							deliveryInstructionLine2 = (String)deliveryInstructionLines.elementAt(1);
						if (deliveryInstructionLines.size() >= 3)
							deliveryInstructionLine3 = (String)deliveryInstructionLines.elementAt(2);
						if (deliveryInstructionLines.size() >= 4)
							deliveryInstructionLine4 = (String)deliveryInstructionLines.elementAt(3);
					}
				}

				/* Get the consignee address details */
				String consigneeAddressLine1 = "";
				String consigneeAddressLine2 = "";
				String consigneeAddressLine3 = "";
				String consigneeAddressTown = "";
				String consigneeAddressPostcode = "";
				String consigneeAddressCountry = "";
				String consigneeAddressCountryCode = "";

                                query =
                                	" select Line1," +
                                	"        Line2," +
                                	"        Line3," +
                                	"        Town," +
                                	"        Postcode," +
                                	"        Country" +
                                	" from   tblAddress" +
                                	" where\t ID = " + warehouseMainAddressID;
				// The consignee is the warehouse's main address, cleaned as for sales orders.
				ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement3", query);
                                if (resultSet2.next())
                                {
                                	consigneeAddressLine1 = resultSet2.getString(1);
                                 	consigneeAddressLine2 = resultSet2.getString(2);
                                 	consigneeAddressLine3 = resultSet2.getString(3);
                                 	consigneeAddressTown = resultSet2.getString(4);
                                 	consigneeAddressPostcode = resultSet2.getString(5);
                                 	consigneeAddressCountry = resultSet2.getString(6);

                                 	if (consigneeAddressLine1 != null)
						consigneeAddressLine1 = StringManager.replaceChar(consigneeAddressLine1.trim(), ',', " ");
					else
						consigneeAddressLine1 = "";
                                 	if (consigneeAddressLine2 != null)
						consigneeAddressLine2 = StringManager.replaceChar(consigneeAddressLine2.trim(), ',', " ");
					else
						consigneeAddressLine2 = "";
                                 	if (consigneeAddressLine3 != null)
						consigneeAddressLine3 = StringManager.replaceChar(consigneeAddressLine3.trim(), ',', " ");
					else
						consigneeAddressLine3 = "";
                                 	if (consigneeAddressTown != null)
						consigneeAddressTown = consigneeAddressTown.trim();
                                 	else
						consigneeAddressTown = "";
                                 	if (consigneeAddressPostcode != null)
						consigneeAddressPostcode = consigneeAddressPostcode.trim();
					else
						consigneeAddressPostcode = "";
                                 	if (consigneeAddressCountry != null)
						consigneeAddressCountry = consigneeAddressCountry.trim();
					else
						consigneeAddressCountry = "";

					if (consigneeAddressCountry != null && consigneeAddressCountry.equalsIgnoreCase("United Kingdom"))
						consigneeAddressCountryCode = "GB";
                                }
                                resultSet2.close();

				/* Get the warehouse address details */
				long warehouseAddressID = warehouseMainAddressID;
				// A warehouse address of the configured transfer type replaces the main one only
				// when the type is set and differs from the main address type; if none exists, the
				// main address stays.
				if (warehouseTransferOrderAddressTypeID != 0 && warehouseMainAddressTypeID !=
					warehouseTransferOrderAddressTypeID)
				{
                                	query =
                                		" select AddressID" +
                                		" from   tblWarehouseAddress" +
                                		" where  WarehouseID = " + warehouseID +
                                		" and    AddressTypeID = " + warehouseTransferOrderAddressTypeID;
					resultSet2 = DatabaseManager.executeQuery("db_statement3", query);
                                	if (resultSet2.next())
                                		warehouseAddressID = resultSet2.getLong(1);
                                	resultSet2.close();
				}

				String deliveryAddressLine1 = "";
				String deliveryAddressLine2 = "";
				String deliveryAddressLine3 = "";
				String deliveryAddressTown = "";
				String deliveryAddressPostcode = "";
				String deliveryAddressCountry = "";
				String deliveryAddressCountryCode = "";

                                query =
                                	" select Line1," +
                                	"        Line2," +
                                	"        Line3," +
                                	"        Town," +
                                	"        Postcode," +
                                	"        Country" +
                                	" from   tblAddress" +
                                	" where  ID = " + warehouseAddressID;
				// The delivery address gets the same comma and country handling as the consignee.
				resultSet2 = DatabaseManager.executeQuery("db_statement3", query);
                                if (resultSet2.next())
                                {
                                	deliveryAddressLine1 = resultSet2.getString(1);
                                 	deliveryAddressLine2 = resultSet2.getString(2);
                                 	deliveryAddressLine3 = resultSet2.getString(3);
                                 	deliveryAddressTown = resultSet2.getString(4);
                                 	deliveryAddressPostcode = resultSet2.getString(5);
                                 	deliveryAddressCountry = resultSet2.getString(6);

                                 	if (deliveryAddressLine1 != null)
						deliveryAddressLine1 = StringManager.replaceChar(deliveryAddressLine1.trim(), ',', " ");
					else
						deliveryAddressLine1 = "";
                                 	if (deliveryAddressLine2 != null)
						deliveryAddressLine2 = StringManager.replaceChar(deliveryAddressLine2.trim(), ',', " ");
					else
						deliveryAddressLine2 = "";
                                 	if (deliveryAddressLine3 != null)
						deliveryAddressLine3 = StringManager.replaceChar(deliveryAddressLine3.trim(), ',', " ");
					else
						deliveryAddressLine3 = "";
                                 	if (deliveryAddressTown != null)
						deliveryAddressTown = deliveryAddressTown.trim();
                                 	else
						deliveryAddressTown = "";
                                 	if (deliveryAddressPostcode != null)
						deliveryAddressPostcode = deliveryAddressPostcode.trim();
					else
						deliveryAddressPostcode = "";
                                 	if (deliveryAddressCountry != null)
						deliveryAddressCountry = deliveryAddressCountry.trim();
					else
						deliveryAddressCountry = "";

					if (deliveryAddressCountry != null && deliveryAddressCountry.equalsIgnoreCase("United Kingdom"))
						deliveryAddressCountryCode = "GB";
                                }
                                resultSet2.close();

				/* Get the warehouse contact details */
				String contactName = "";
				String contactTelephone = "";

                                // Contacts come from the warehouse contact table in the configured
                                // transfer position, and only the first is used.
                                query =
                                	" select tblContact.Salutation," +
                                	"\t     tblContact.Forenames," +
                                	"\t     tblContact.Surname," +
                                	"\t     tblContact.Telephone" +
                                	" from   tblWarehouseContact" +
                                	"        left join tblContact on" +
                                	"\t     tblContact.ID = tblWarehouseContact.ContactID" +
                                	" where  tblWarehouseContact.WarehouseID = " + warehouseID +
                                	" and    tblWarehouseContact.ContactPositionID = " + warehouseTransferOrderContactPositionID;
				resultSet2 = DatabaseManager.executeQuery("db_statement3", query);
                                if (resultSet2.next())
                                {
                                	String salutation = resultSet2.getString(1);
                                 	String forenames = resultSet2.getString(2);
                                 	String surname = resultSet2.getString(3);
                                 	contactTelephone = resultSet2.getString(4);

                                 	contactName = Params.formatName(salutation, forenames, surname);

                                 	if (contactTelephone != null)
						contactTelephone = contactTelephone.trim();
					else
						contactTelephone = "";
                                }
                                resultSet2.close();

                                /* Write the header */
                                if (fileType == fileType_LCB_XML)
				{
					/* Limit the warehouse name to 40 characters */
					if (warehouseName != null && !warehouseName.equals("") && warehouseName.length() > 40)
						warehouseName = warehouseName.substring(0, 40);

                                       // Unlike the sales header, this omits IsBookingRequired and
                                       // C426No and writes the telephone without escaping;
                                       // DPAccountRef holds the warehouse ID padded by
                                       // StringManager.padStringLeft to width 8 with '0', and the
                                       // warehouse name is cut to 40 characters first.
                                       fileWriter.println(
                                   	"<SO>\n" +
                                       	"  <HD>\n" +
                                       	"    <FKCustomer>" + companyLCBCustomerCode + "</FKCustomer>\n" +
                                       	"    <FKUnderBondType>" + underBondType + "</FKUnderBondType>\n" +
                                   	"    <DocumentRef>" + StringManager.XMLStringFormat(transferOrderNumber) + "</DocumentRef>\n" +
                                   	"    <DPAccountRef>" + StringManager.XMLStringFormat(warehouseAccountNumber) + "</DPAccountRef>\n" +
                                   	"    <OrderDate>" + dateFormat.format(Params.getCurrentDate().getTime()) + "</OrderDate>\n" +
                                   	"    <DeliveryName>" + StringManager.XMLStringFormat(warehouseName) + "</DeliveryName>\n" +
                                       	"    <DeliveryAddress1>" + StringManager.XMLStringFormat(deliveryAddressLine1) + "</DeliveryAddress1>\n" +
                                       	"    <DeliveryAddress2>" + StringManager.XMLStringFormat(deliveryAddressLine2) + "</DeliveryAddress2>\n" +
                                       	"    <DeliveryAddress3>" + StringManager.XMLStringFormat(deliveryAddressLine3) + "</DeliveryAddress3>\n" +
                                       	"    <DeliveryTownOrCounty>" + StringManager.XMLStringFormat(deliveryAddressTown) + "</DeliveryTownOrCounty>\n" +
                                       	"    <DeliveryPostcode>" + StringManager.XMLStringFormat(deliveryAddressPostcode) + "</DeliveryPostcode>\n" +
                                       	"    <DeliveryCountry>" + deliveryAddressCountryCode + "</DeliveryCountry>\n" +
                                       	"    <ContactName>" + StringManager.XMLStringFormat(contactName) + "</ContactName>\n" +
                                       	"    <ContactTelephoneNo>" + contactTelephone + "</ContactTelephoneNo>\n" +
                                       	"  </HD>\n" +
                                       	"  <HO>\n" +
                            		"    <FKSalesOrderType>1</FKSalesOrderType>\n" +
                            		"    <SiteCode>TD</SiteCode>\n" +
                                       	"    <DeliveryInstructions1>" + StringManager.XMLStringFormat(deliveryInstructions) + "</DeliveryInstructions1>\n" +
                                       	"    <EarliestTime>" + earliestDelivery + "</EarliestTime>\n" +
                                       	"    <LatestTime>" + latestDelivery + "</LatestTime>\n" +
                                   	"    <CustomerPORef>" + StringManager.XMLStringFormat(warehouseReference) + "</CustomerPORef>\n" +
                                       	"    <BookedOrCollectionDate>" + bookedDelivery + "</BookedOrCollectionDate>\n" +
                                       	"    <CollectionDeliveryArea>" + deliveryArea + "</CollectionDeliveryArea>\n" +
                                 	"    <CollectionBy>" + StringManager.XMLStringFormat(collectionByName) + "</CollectionBy>\n" +
                                 	"    <VehicleRegistration>" + collectionVehicleRegistration + "</VehicleRegistration>\n" +
                                 	"    <CollectionTime>" + collectionTime + "</CollectionTime>\n" +
                                 	"    <AWRS>" + warehouseAWRSRegistrationNumber + "</AWRS>\n" +
                                 	"  </HO>\n" +
                                       	"  <HU>\n" +
                                    	"    <ExciseDefermentNumber>" + warehouseLCBExciseDutyAccount + "</ExciseDefermentNumber>\n" +
                                    	"    <CustomsDefermentNumber>" + warehouseLCBCustomsDutyAccount + "</CustomsDefermentNumber>\n" +
                                    	"    <PayCustomsDuty>" + payCustomsDuty + "</PayCustomsDuty>\n" +
                                    	"    <ConsigneeName>" + StringManager.XMLStringFormat(warehouseName) + "</ConsigneeName>\n" +
                                    	"    <ConsigneeAddress1>" + StringManager.XMLStringFormat(consigneeAddressLine1) + "</ConsigneeAddress1>\n" +
                                    	"    <ConsigneeAddress2>" + StringManager.XMLStringFormat(consigneeAddressLine2) + "</ConsigneeAddress2>\n" +
                                    	"    <ConsigneeAddress3>" + StringManager.XMLStringFormat(consigneeAddressLine3) + "</ConsigneeAddress3>\n" +
                                    	"    <ConsigneeAddress4>" + StringManager.XMLStringFormat(consigneeAddressTown) + "</ConsigneeAddress4>\n" +
                                    	"    <ConsigneePostcode>" + StringManager.XMLStringFormat(consigneeAddressPostcode) + "</ConsigneePostcode>\n" +
                                    	"    <ConsigneeCountry>" + consigneeAddressCountryCode + "</ConsigneeCountry>\n" +
                                       	"  </HU>");
				}


				/* Get the order items */
				query =
					" select tblTransferOrderItem.ItemID," +
					"\t     tblProduct.ID," +
					"\t     tblProduct.ProductCode," +
					"\t     tblProduct.BottlesPerCase," +
					"\t     tblStockItem.RotationNumber," +
					"\t     tblTransferOrderItem.CasesRequested," +
					"\t     tblTransferOrderItem.BottlesRequested," +
					"\t     tblTransferOrderItem.UBCasePrice," +
					"        tblProduct.CasePurchasePrice" +
					" from   ((tblTransferOrderItem" +
					"        left join tblProduct on" +
					"\t     tblProduct.ID = tblTransferOrderItem.ProductID)" +
					"        left join tblStockItem on" +
					"\t     tblStockItem.ID = tblTransferOrderItem.OldStockItemID)" +
					"        left join tblTransferOrder on" +
					"        tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID" +
					" where  tblTransferOrderItem.TransferOrderID = " + transferOrderID;

				// The rotation number comes from the item's old stock item, and the two prices are
				// the transfer line's case price and the product's purchase price.
				resultSet2 = DatabaseManager.executeQuery("db_statement3", query);
                                while (resultSet2.next())
                                {
					// Bottles per case and product ID are read but only the product ID is used,
					// for the currency lookup.
					int itemID = resultSet2.getInt(1);
					long productID = resultSet2.getLong(2);
					String productCode = resultSet2.getString(3);
					int bottlesPerCase = resultSet2.getInt(4);
					String rotationNumber = resultSet2.getString(5);
					int casesOrdered = resultSet2.getInt(6);
					int bottlesOrdered = resultSet2.getInt(7);
					float ubCasePrice = resultSet2.getFloat(8);
					float saleUnitPrice = resultSet2.getFloat(9);

					if (productCode != null)
						productCode = productCode.trim();
					if (rotationNumber != null)
						rotationNumber = rotationNumber.trim();

                                        /* Check if the order should have duty added */
                                        boolean addDutyToOrders = false;
                                       	// The duty setting follows the warehouse's duty status and
                                       	// is read for each item.
                                       	addDutyToOrders = Params.addDutyToOrders[warehouseDutyStatusID];

					/* Calculate the case price */
					String caseValueStr = "";

					// A reserve account always writes the transfer line's own case price, even
					// when duty is to be added.
					if (reserveAccount)
					{
                                    		caseValueStr = amountFormat.format(ubCasePrice);
					}
					else
					{
						/* Get the price list exchange rate */
						int saleUnitPriceCurrencyID = 0;
						// The currency comes from the product's supplier; it stays 0 when the
						// product has no supplier.
						String query3 =
							" select tblSupplier.CurrencyID" +
							" from   tblProduct" +
							"        left join tblSupplier on" +
							"        tblSupplier.ID = tblProduct.SupplierID" +
							" where  tblProduct.ID = " + productID;
							// db_statement4 keeps these lookups apart from the open item rows on
							// db_statement3 and order rows on db_statement2.
							ResultSet resultSet3 = DatabaseManager.executeQuery("db_statement4", query3);
							if (resultSet3.next())
								saleUnitPriceCurrencyID = resultSet3.getInt(1);
							resultSet3.close();

						// The rate is 1.0 unless a rate exists on or before the order's placed
						// date, in which case the latest such rate is used.
						float exchangeRate = 1.0f;
						query3 =
							" select ExchangeRate" +
							" from   tblExchangeRate" +
							" where  CurrencyID = " + saleUnitPriceCurrencyID +
							" and    EffectiveDate <= " + orderPlacedDate.getDBQueryDate() +
							" order by EffectiveDate desc";
							resultSet3 = DatabaseManager.executeQuery("db_statement4", query3);
							if (resultSet3.next())
								exchangeRate = resultSet3.getFloat(1);
							resultSet3.close();

						/* Calculate the case value */
						float caseValue = (float)Params.round(saleUnitPrice * exchangeRate, 2);

						// The purchase price is converted and rounded to two places, so a purchase
						// price of 10.00 at a rate of 1.25 gives 12.50; the price stays blank when
						// duty is to be added.
						if (!addDutyToOrders)
						{
							caseValueStr = amountFormat.format(caseValue);
						}
					}

					/* Write the order item line */
					if (fileType == fileType_LCB)
					{
	                                	// The pipe line has the same 37-separator layout as for
	                                	// sales orders, with warehouse values in the customer
	                                	// positions.
	                                	fileWriter.println(
        	                        		companyLCBCustomerCode + "|" +
                	                       		warehouseLCBExciseDutyAccount + "|" +
                        	               		transferOrderNumber + "|" +
                                	       		warehouseReference + "|" +
                                       			warehouseName + "|" +
	                                      		deliveryAddressLine1 + "|" +
        	                               		deliveryAddressLine2 + "|" +
                	                       		deliveryAddressLine3 + "|" +
                        	                   	deliveryAddressTown + "|" +
                                	            	deliveryAddressPostcode + "|" +
                                            		contactName + "|" +
                                                 	contactTelephone + "|" +
                                                    	deliveryInstructionLine1 + "|" +
                                                   	deliveryInstructionLine2 + "|" +
                                                    	deliveryInstructionLine3 + "|" +
                                                       	deliveryInstructionLine4 + "|" +
	                                               	dateFormat.format(Params.getCurrentDate().getTime()) + "|" +
                        	                        bookedDelivery + "|" +
                                	                earliestDelivery + "|" +
                                        	        latestDelivery + "|" +
                                               		deliveryArea + "|" +
	                                               	customerPickup + "|" +
        	                                       	underBond + "|" +
	                                               	underBondType + "|" +
                	                               	productCode + "|" +
                        	                       	rotationNumber + "|" +
                                	               	casesOrdered + "|" +
                                       			bottlesOrdered + "|" +
	                                               	itemID + "|" + caseValueStr + "|" +
        	                                       	warehouseLCBCustomsDutyAccount + "|" +
						warehouseLCBExciseDutyAccount + "|" +
						"|" +
						"|" +
						"|" +
						"|" +
						"|");
					}

                                	/* Write the order item XML */
                                	if (fileType == fileType_LCB_XML)
					{
						/* Split the rotation number into batch and line parts */
						String rotationLineNo = "";
						if (rotationNumber == null)
							rotationNumber = "";
						// Transfer rotation numbers are split by fixed positions, not by a hyphen:
						// a value over 11 characters keeps its first 10 as RotationNo and
						// everything from index 11 as RotationLineNo, so ABCDEFGHIJ-05 gives
						// ABCDEFGHIJ and 05, and a value of 11 characters or fewer stays whole.
						if (rotationNumber.length() > 11)
						{
							rotationLineNo = rotationNumber.substring(11);
							rotationNumber = rotationNumber.substring(0, 10);
						}

						fileWriter.println(
                                        	"  <LD>\n" +
                                        	"    <FKProduct>" + StringManager.XMLStringFormat(productCode) + "</FKProduct>\n" +
                                        	"    <RotationNo>" + StringManager.XMLStringFormat(rotationNumber) + "</RotationNo>\n" +
                                        	"    <RotationLineNo>" + rotationLineNo + "</RotationLineNo>\n" +
                                        	"    <UnitsOrdered>" + casesOrdered + "</UnitsOrdered>\n" +
                                        	"    <SinglesOrdered>" + bottlesOrdered + "</SinglesOrdered>\n" +
                                        	"    <PODLineNumber>" + itemID + "</PODLineNumber>\n" +
                                        	"    <SalesPrice>" + caseValueStr + "</SalesPrice>\n" +
						"  </LD>");
					}
                                }
                        	// The items are closed before the order's SO element ends.
                        	resultSet2.close();

                                /* Write the order XML footer */
				if (fileType == fileType_LCB_XML)
				        fileWriter.println("</SO>");

                                /* Update the transfer order as been transmitted */
                                String saveStatement =
					" update tblTransferOrder" +
					" set\t TransmittedToLCBFileID = " + transmissionFileID +
					" where\t ID = " + transferOrderID;

				// As for sales orders, the mark is uncommitted until the caller's final commit and
				// is undone by any rollback.
				DatabaseManager.executeUpdate("db_statement", saveStatement);

	                        /* Update the progress */
        	                recordCount++;
                	        // recordCount carries on from where the sales export stopped, so the
                	        // progress bar reaches the combined total.
                	        setProgress(recordCount, numberOfRecords);

				/* Check if the process has stopped */
				if (!keepRunning)
					break;

				/* Pause briefly between orders */
				sleep(0, sleepTime);
                        }
			// Closed on both a normal end and a break after cancel; the caller then sees
			// keepRunning false and aborts.
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() +
				" [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception e)
		{
			// Any non-database error passes through unchanged to createSalesOrdersFile, which
			// rolls back and passes it on to run.
			throw e;
		}
	}
}
