/*
 * Shows a progress dialog that, once open, runs a background thread to render each selected
 * purchase order as a PDF in the temp directory and then email the files together. The constructor
 * chooses between Outlook and plain email before building the dialog. The dialog's windowOpened
 * handler starts the worker, and closing it or pressing Cancel sets a volatile flag that the
 * worker checks after each PDF. Counters shared with the worker drive setProgress, which moves UI
 * updates onto the event thread. With Outlook, the PDF paths go to SendEmail.sendOutlookMsg;
 * otherwise an EmailParameterDialog is filled in, and sendEmail sends a SendEmailParameters object
 * through SendEmail.sendEmail.
 */
package com.welrira.axiom;

import com.moyosoft.connector.ms.outlook.Outlook;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

public class EmailSelectedPurchaseOrders
{
	/**
	 * Ids of the purchase orders to render. The list is read by the worker thread, and each id
	 * produces one PDF.
	 */
	private Vector<Long> selectedPurchaseOrderIDs;
	private int reportType;

	/**
	 * Shared with the worker: numberOfRecords is the total set by init and recordCount the PDFs
	 * finished so far; setProgress reads both.
	 */
	private int numberOfRecords = 0;
	private int recordCount = 0;
	private int commitCount = 0;
	private int commitRate = 100;

	private EscapeDialog dialog;

	private JProgressBar progressBar;
	private JLabel progressLabel;

	private JButton cancel = new JButton("Cancel");

	private EmailSelectedPurchaseOrdersThread emailSelectedPurchaseOrdersThread = null;

	/**
	 * Starts true and is cleared in the constructor when Outlook is turned off in Params or cannot
	 * be reached.
	 */
	private boolean useOutlook = true;
	private String emailPurchaseOrderFromName = "";
	private String emailPurchaseOrderFromList = "";

	/************************************************************************************************************
	CONSTRUCTOR
	************************************************************************************************************/
	public EmailSelectedPurchaseOrders(
		Vector<Long> selectedPurchaseOrderIDs,
		int reportType)
	{
		this.selectedPurchaseOrderIDs = selectedPurchaseOrderIDs;
		this.reportType = reportType;

		// Params.outlookApplication is shared, created only on first use and reused afterwards;
		// any failure here prints the stack trace and switches to the non-Outlook path.
		if (Params.useOutlookEmail)
		{
			try
			{
				if (Params.outlookApplication == null)
				{
					Params.outlookApplication = new Outlook();
				}

				// Both the sender name and the sender list hold the name of the current Outlook
				// user.
				emailPurchaseOrderFromName = Params.outlookApplication.getCurrentUser().getName();
				emailPurchaseOrderFromList = Params.outlookApplication.getCurrentUser().getName();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				useOutlook = false;
			}
		}
		else
		{
			useOutlook = false;
		}

		// The dialog is built last, after the Outlook choice is settled, because opening it starts
		// the worker that reads useOutlook.
		createDialog();
	}

	/************************************************************************************************************
	Creates a dialog to display the progress of emailing the selected purchase orders
	************************************************************************************************************/
	private void createDialog()
	{
		// The third argument true makes the dialog modal over the main frame.
		dialog = new EscapeDialog(Params.frame, "Email Selected Purchase Orders", true);

		//
		// When the dialog is opened, start emailing; when it is closed, cancel the emailing if necessary
		//
		dialog.addWindowListener(new WindowAdapter()
		{
			// Starting the worker from windowOpened means it runs only once the dialog exists, so
			// its progress updates and dispose() have a window to act on.
			public void windowOpened(WindowEvent e)
			{
				try
				{
					startEmail();
				}
				catch (Exception ex)
				{
					JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}

			// Both closing and closed cancel the worker: closing covers the user shutting the
			// window, closed covers dispose() from any caller; the null check covers a window
			// closed before the thread was created.
			public void windowClosing(WindowEvent e)
			{
				if (emailSelectedPurchaseOrdersThread != null)
				{
					emailSelectedPurchaseOrdersThread.cancel();
				}
			}

			public void windowClosed(WindowEvent e)
			{
				if (emailSelectedPurchaseOrdersThread != null)
				{
					emailSelectedPurchaseOrdersThread.cancel();
				}
			}
		});

		// The range 0–100 matches the rounded percentage that setProgress computes.
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		progressBar.setPreferredSize(new Dimension(450, 25));
		progressBar.setStringPainted(true);

		progressLabel = new JLabel(" ");
		progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
		progressLabel.setForeground(Color.black);

		//
		// Middle panel structure (progress box)
		//
		cancel.setMnemonic('S');
		cancel.setEnabled(false);

		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				emailSelectedPurchaseOrdersThread.cancel();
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

		//
		// Right panel structure (cancel button)
		//
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		controlPanel.add(cancel);
		controlPanel.setBorder(new EmptyBorder(0, 0, 5, 5));

		//
		// Complete dialog structure
		//
		dialog.getContentPane().add(detailBox, BorderLayout.CENTER);
		dialog.getContentPane().add(controlPanel, BorderLayout.EAST);

		dialog.pack();

		// getSize returns a copy, so clamping dialogSize only changes the centering sums, not the
		// dialog's size; for example, a 1200-pixel-tall dialog on a 1080 screen is treated as 540
		// tall, giving y = (1080 − 540) / 2 = 270.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();

		if (dialogSize.height > screenSize.height)
		{
			dialogSize.height = screenSize.height / 2;
		}

		if (dialogSize.width > screenSize.width)
		{
			dialogSize.width = screenSize.width;
		}

		dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);

		dialog.setVisible(true);
	}

	/************************************************************************************************************
	Starts the thread that emails the selected purchase orders
	************************************************************************************************************/
	private void startEmail()
		throws Exception
	{
		// A new thread object is made on each call, and the field is what the cancel paths use.
		emailSelectedPurchaseOrdersThread = new EmailSelectedPurchaseOrdersThread();
		emailSelectedPurchaseOrdersThread.start();
	}

	/************************************************************************************************************
	Creates a PDF for each selected purchase order and emails them
	************************************************************************************************************/
	class EmailSelectedPurchaseOrdersThread
		extends Thread
	{
		/**
		 * volatile because cancel() is called on the event thread while run() reads the flag on
		 * the worker thread.
		 */
		private volatile boolean keepRunning = true;

		public void run()
		{
			try
			{
				// init must run first so numberOfRecords is set before any progress is computed;
				// dispose() then fires windowClosed, whose cancel() has no effect on a finished
				// run.
				init();

				emailSelectedPurchaseOrders();

				dialog.dispose();
			}
			catch (Exception e)
			{
				// On failure the dialog is not disposed; the message is posted to the event thread
				// and the progress dialog stays open until the user closes it.
				cancel.setEnabled(false);

				threadException(e.getMessage(), "Error");
			}
		}

		public void cancel()
		{
			keepRunning = false;
		}

		private void init()
			throws Exception
		{
			numberOfRecords = selectedPurchaseOrderIDs.size();

			// An empty selection throws here, and run() turns the exception into an error message
			// box.
			if (numberOfRecords == 0)
			{
				throw new Exception("No matching records found");
			}
		}

		private void emailSelectedPurchaseOrders()
			throws Exception
		{
			Vector<String> purchaseOrderFilepaths = new Vector<String>();
			Vector<java.io.File> purchaseOrderFiles = new Vector<java.io.File>();

			// Outlook gets path strings and the other path gets File objects, so only one of the
			// two vectors is ever filled.
			for (int i = 0; i < selectedPurchaseOrderIDs.size(); i++)
			{
				long purchaseOrderID = selectedPurchaseOrderIDs.elementAt(i).longValue();

				//
				// Create the PDF for the current purchase order
				//
				if (useOutlook == true)
				{
					purchaseOrderFilepaths.addElement(getPurchaseOrder(purchaseOrderID));
				}
				else
				{
					purchaseOrderFiles.addElement(new java.io.File(getPurchaseOrder(purchaseOrderID)));
				}

				// The flag is checked only after the current report has finished, so cancelling
				// never interrupts a PDF midway; a cancelled loop then returns at the check below
				// without sending anything.
				if (keepRunning == false)
				{
					break;
				}

				commitCount++;

				if (commitCount == commitRate)
				{
					commitCount = 0;
				}

				// Counts only finished PDFs; for example, after 3 of 8 the bar shows
				// round(3/8·100) = round(37.5) = 38%.
				recordCount++;

				setProgress();

				// Pauses the worker for one nanosecond between records.
				sleep(0, 1);
			}

			if (keepRunning == false)
			{
				return;
			}

			// onScreen and the normal importance are passed to the Outlook call; the subject is
			// fixed to "Purchase Orders".
			boolean onScreen = true;

			int importanceType = Params.emailImportanceType_NORMAL;

			String emailPurchaseOrderTo = "";
			String emailPurchaseOrderCC = "";
			String emailedPurchaseOrderDirectory = "";
			String emailPurchaseOrderToList = "";
			String emailPurchaseOrderCCList = "";
			String emailPurchaseOrderSubject = "Purchase Orders";
			String emailPurchaseOrderMessage = "";

			// A To or CC value is copied into its list only when it is non-null and non-empty.
			if (!(emailPurchaseOrderTo == null || emailPurchaseOrderTo.equals("")))
			{
				emailPurchaseOrderToList = emailPurchaseOrderTo;
			}

			if (!(emailPurchaseOrderCC == null || emailPurchaseOrderCC.equals("")))
			{
				emailPurchaseOrderCCList = emailPurchaseOrderCC;
			}

			if (useOutlook == true)
			{
				SendEmail.sendOutlookMsg(emailPurchaseOrderToList, emailPurchaseOrderCCList, null, emailPurchaseOrderSubject,
					emailPurchaseOrderMessage, purchaseOrderFilepaths, importanceType, null, onScreen);
			}
			else
			{
				// The worker thread itself is passed to the dialog, and getParameters is run
				// through invokeLater so the Swing dialog is shown on the event thread rather than
				// here.
				final EmailParameterDialog email = new EmailParameterDialog(this, useOutlook);
				email.setToList(emailPurchaseOrderToList);
				email.setCCList(emailPurchaseOrderCCList);
				email.setSubject(emailPurchaseOrderSubject);
				email.setMessage(emailPurchaseOrderMessage);

				// Attachments are set only when at least one PDF was made.
				if (purchaseOrderFiles.isEmpty() == false)
				{
					email.setAttachments(purchaseOrderFiles);
				}

				email.setMessage("");

				EventQueue.invokeLater(new Runnable()
				{
					public void run()
					{
						email.getParameters();
					}
				});
			}
		}

		public void sendEmail(SendEmailParameters parameters)
			throws Exception
		{
			// A null parameters object sends nothing and shows no confirmation.
			if (parameters == null)
			{
				return;
			}

			//
			// Send the email
			//
			String emailFromName = parameters.getFromName();
			String emailFromList = parameters.getFromList();
			String emailToList = parameters.getToList();
			String emailCCList = parameters.getCCList();
			String emailBCCList = parameters.getBCCList();
			String emailSubject = parameters.getSubject();
			String emailMessage = parameters.getMessage();
			Vector emailAttachments = parameters.getAttachments();

			// Each null field becomes an empty string before use; attachments are passed on as
			// given.
			if (emailFromName == null)
			{
				emailFromName = "";
			}

			if (emailFromList == null)
			{
				emailFromList = "";
			}

			if (emailToList== null)
			{
				emailToList= "";
			}

			if (emailCCList == null)
			{
				emailCCList = "";
			}

			if (emailBCCList == null)
			{
				emailBCCList = "";
			}

			if (emailSubject == null)
			{
				emailSubject = "";
			}

			if (emailMessage == null)
			{
				emailMessage = "";
			}

			SendEmail.sendEmail(emailToList, emailCCList, emailBCCList, emailSubject, emailMessage, emailAttachments);

			// Shown only after SendEmail.sendEmail returns; an exception from the send skips it
			// and propagates to the caller.
			JOptionPane.showMessageDialog(Params.frame, "The email has been sent", "Email", JOptionPane.INFORMATION_MESSAGE);
		}

		/**
		 * Reads the order's number and its supplier, shipping-company and warehouse ids, then
		 * looks up the address of each party whose id is non-zero. The address type comes from
		 * tblParameters row 1, and an id left at zero or an address with no matching row is passed
		 * to the report as 0. Only the first row of each query is used.
		 */
		private String getPurchaseOrder(long purchaseOrderID)
			throws Exception
		{
			String purchaseOrderNumber = "";

			long supplierID = 0;
			long shippingCompanyID = 0;
			long warehouseID = 0;
			long supplierAddressID = 0;
			long shippingCompanyAddressID = 0;
			long warehouseAddressID = 0;

			try
			{
				String query =
					" select PurchaseOrderNumber," +
					"        SupplierID," +
					"        ShippingCompanyID," +
					"        WarehouseID " +
					"from   tblPurchaseOrder " +
					"where  ID = " + purchaseOrderID;

				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

				if (resultSet.next())
				{
					purchaseOrderNumber = resultSet.getString(1);
					supplierID = resultSet.getLong(2);
					shippingCompanyID = resultSet.getLong(3);
					warehouseID = resultSet.getLong(4);
				}

				resultSet.close();

				if (supplierID != 0)
				{
					query =
						" select AddressID " +
						"from   tblSupplierAddress " +
						"where  SupplierID = " + supplierID + " " +
						"and    AddressTypeID = (select SupplierPurchaseOrderAddressTypeID from tblParameters where ID = 1)";

					resultSet = DatabaseManager.executeQuery("db_statement", query);

					if (resultSet.next())
					{
						supplierAddressID = resultSet.getLong(1);
					}

					resultSet.close();
				}

				if (shippingCompanyID != 0)
				{
					query =
						" select AddressID " +
						"from   tblShippingCompanyAddress " +
						"where  ShippingCompanyID = " + shippingCompanyID + " " +
						"and    AddressTypeID = (select ShippingCoPurchaseOrderAddressTypeID from tblParameters where ID = 1)";

					resultSet = DatabaseManager.executeQuery("db_statement", query);

					if (resultSet.next())
					{
						shippingCompanyAddressID = resultSet.getLong(1);
					}

					resultSet.close();
				}

				if (warehouseID != 0)
				{
					query =
						" select AddressID " +
						"from   tblWarehouseAddress " +
						"where  WarehouseID = " + warehouseID + " " +
						"and    AddressTypeID = (select WarehousePurchaseOrderAddressTypeID from tblParameters where ID = 1)";

					resultSet = DatabaseManager.executeQuery("db_statement", query);

					if (resultSet.next())
					{
						warehouseAddressID = resultSet.getLong(1);
					}

					resultSet.close();
				}
			}
			catch (SQLException ex)
			{
				// SQL failures are rethrown as a plain Exception whose message carries the SQL
				// state and vendor error code, which the run() handler then displays.
				throw new Exception(
					ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			// Create a temp file
			String filename = "PO" + purchaseOrderNumber + ".pdf";

			File exportFile = new File(System.getProperty("java.io.tmpdir"), filename);

			// Registered in Params.tempFiles, which is shared through Params.
			Params.tempFiles.addElement(exportFile);

			Params.crystalReport.runPurchaseOrderReport(purchaseOrderID, supplierAddressID, shippingCompanyAddressID,
				warehouseAddressID, reportType, 4, exportFile.getPath());

			return exportFile.getPath();
		}
	}

	/************************************************************************************************************
	Updates the email progress on the dialog
	************************************************************************************************************/
	private void setProgress()
	{
		// Division is safe because init rejects an empty selection, so numberOfRecords is at least
		// 1 by the time this runs.
		Double progressPct = new Double(Math.round((double)recordCount / (double)numberOfRecords * 100.0));
		final int progress = progressPct.intValue();

		NumberFormat numberFormat = NumberFormat.getInstance();

		final String labelText = "    " + numberFormat.format(recordCount) +
			" records emailed [out of " + numberFormat.format(numberOfRecords) + "]";
		// progress and labelText are computed on the worker thread and captured as finals, so the
		// Swing components are touched only on the event thread.
		EventQueue.invokeLater(
			new Runnable()
			{
				public void run()
				{
					progressBar.setValue(progress);
					progressBar.setString(progress + "%");
					progressLabel.setText(labelText);
				}
			});
	}

	/************************************************************************************************************
	Displays a message on completion of the emailing
	************************************************************************************************************/
	private void emailComplete()
	{
		// Picks singular wording for exactly one record and plural wording with the count
		// otherwise.
		if (numberOfRecords == 1)
		{
			JOptionPane.showMessageDialog(dialog, "The purchase order has been emailed",
				"Email Selected Purchase Orders", JOptionPane.INFORMATION_MESSAGE);
		}
		else
		{
			JOptionPane.showMessageDialog(dialog, numberOfRecords + " purchase orders have been emailed",
				"Email Selected Purchase Orders", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/************************************************************************************************************
	Called from within the EmailSelectedPurchaseOrdersThread to display an exception message
	************************************************************************************************************/
	public void threadException(final String exceptionMessage, final String exceptionTitle)
	{
		// Posted through invokeLater because it is called from the worker thread, and the message
		// box is owned by the main frame rather than the progress dialog.
		EventQueue.invokeLater(
			new Runnable()
			{
				public void run()
				{
					JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
				}
			});
	}
}
