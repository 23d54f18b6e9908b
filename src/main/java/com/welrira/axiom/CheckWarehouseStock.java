/*
 * Builds a window where the user picks a CSV stock file, then compares each row with the stock
 * records in the database and lists any mismatch in a log. Start runs checkMand and then launches
 * a worker thread. Its run counts the file's records, reads the default warehouse ID, and walks
 * the file row by row through checkProductStockDetails, which throws at the first failed lookup or
 * total mismatch. The worker writes the shared rowCount and numberOfRows fields and posts progress
 * to the bar through the event queue. Cancel and window closing only clear a volatile flag that
 * the loop reads after each row.
 */
package com.welrira.axiom;

import com.csvreader.CsvReader;
import com.welrira.textfields.TextArea;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * The constructor builds and shows the frame itself, so creating an instance is all a caller does;
 * a check runs only once the user presses Start.
 */
public class CheckWarehouseStock 
{
	//swing components
	private JFrame checkWarehouseStockDialog;
	/**
	 * Holds the path typed or chosen by the user; the check code reads it again, trimmed, each
	 * time it opens the file or builds an error message.
	 */
	private JTextField filename = new JTextField(40);
	private JButton getFilename = new JButton(Images.moreIcon);
	private JButton viewFile = new JButton(Images.openIcon);
	private TextArea checkWarehouseStockLog = new TextArea(10, 60);
	private JButton startCheck, cancelCheck;
	private JProgressBar progressBar;
	private JLabel progressLabel;

	//check thread
	private CheckWarehouseStockThread checkWarehouseStockThread = null;

	//other data
	private int numberOfRows = 0;
	/**
	 * rowCount counts records handled so far, a header included, and with numberOfRows it feeds
	 * the percentage in setProgress; both are written by the worker thread.
	 */
	private int rowCount = 0;

	//class constructor
	public CheckWarehouseStock() throws Exception 
	{
		//create the dialog and initialise
		createDialog();
		// This is the outer init, which is empty; the worker thread has its own init that does the
		// real set-up for each run.
		init();
		
		//show the dialog
		checkWarehouseStockDialog.setVisible(true);
	}

	private void createDialog() 
	{
		//create the dialog
		checkWarehouseStockDialog = new JFrame(Params.applicationTitle + " - Check Warehouse Stock");
		checkWarehouseStockDialog.setIconImage(Params.iconImage);
		// Closing the window only asks a running check to stop; the thread reference is not
		// cleared after a check ends, so a later call just clears the flag on a finished thread.
		checkWarehouseStockDialog.addWindowListener(new WindowAdapter() 
        {
            public void windowOpened(WindowEvent e) 
            {
            	//position cursor
                filename.requestFocus();
            }
            public void windowClosing(WindowEvent e) 
            {
                //stop the check if it is running
                if (checkWarehouseStockThread != null) 
                {
                	checkWarehouseStockThread.cancel();
                }
            }
        });
		checkWarehouseStockDialog.getContentPane().setLayout(new BorderLayout(0, 0));
		checkWarehouseStockDialog.getContentPane().add(setupPanel(), BorderLayout.CENTER);
		// pack sizes the frame from the panels' preferred sizes, and the centring below depends on
		// that size.
		checkWarehouseStockDialog.pack();

		/*----------------------
		 * Centre dialog on the screen
		 *----------------------*/
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();    	 
		Dimension dialogSize = checkWarehouseStockDialog.getSize();

		// Only the local Dimension used to compute the position is clamped; the frame's real size
		// is left as packed.
		if (dialogSize.height > screenSize.height) 
		{
			dialogSize.height= screenSize.height / 2;
		}

		if (dialogSize.width > screenSize.width) 
		{
			dialogSize.width= screenSize.width;
		}

		// Centres using the clamped size, for example a 700x400 frame on a 1920x1080 screen is
		// placed at (610, 340).
		checkWarehouseStockDialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
	}

	private JPanel setupPanel() 
	{
		//get data file field
		getFilename.setPreferredSize(new Dimension(25, 22));
		getFilename.setToolTipText("Select a file to import");
		getFilename.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				//choose a file
				chooseFilename();
			}
		});

		//view data file field
		viewFile.setPreferredSize(new Dimension(25, 22));
		viewFile.setToolTipText("Open the file");
		viewFile.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				//view selected file
				if (!filename.getText().equals("")) 
				{
					try 
	 		   		{
	 		   			//open file in default application
	 					File dataFile = new File(filename.getText().trim());
	 					Desktop.getDesktop().open(dataFile);
	 		   		} 
	 		   		catch (Exception ex) 
	 		   		{
	 		   			JOptionPane.showMessageDialog(checkWarehouseStockDialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	 		   		}
				}
			}
		});

		//start check
		startCheck = new JButton("Start");
		startCheck.setPreferredSize(new Dimension(75, 25));
		startCheck.setToolTipText("Check the selected file");
		startCheck.setMnemonic(KeyEvent.VK_S);
		startCheck.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				//start check
				startCheck();
			}
		});

		//cancel check
		cancelCheck = new JButton("Cancel");
		cancelCheck.setPreferredSize(new Dimension(75, 25));
		cancelCheck.setToolTipText("Cancel the checking of the selected file");
		cancelCheck.setMnemonic(KeyEvent.VK_C);
		// Cancel stays disabled until startCheck creates the thread, so stopImport is not reached
		// before a thread exists; checkCompleted disables it again.
		cancelCheck.setEnabled(false);
		cancelCheck.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				//cancel stock check
				stopImport();
			}
		});

		/*----------------
		 * Progress Bar
		 *---------------*/
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		progressBar.setPreferredSize(new Dimension(650, 25));
		// The bar runs from 0 to 100 and paints the percentage string that setProgress supplies.
		progressBar.setStringPainted(true);

		/*-------------
		 * Progress Label
		 *------------*/		
		progressLabel = new JLabel(" ");
		progressLabel.setFont(progressLabel.getFont().deriveFont(Params.applicationFontStyle));
		progressLabel.setForeground(Color.black);

		/*-----------
		 * Assemble Panels
		 *------------*/
		//log area
		checkWarehouseStockLog.setEditable(false);
		checkWarehouseStockLog.setBackground(Params.noEditColour);
		checkWarehouseStockLog.setLineWrap(true);
		checkWarehouseStockLog.setWrapStyleWord(true);
		JScrollPane logPane = new JScrollPane(checkWarehouseStockLog);
		logPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		//filename
		JPanel filenamePanel = new JPanel();
		filenamePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		filenamePanel.add(filename);
		filenamePanel.add(new JLabel("  "));
		filenamePanel.add(getFilename);
		filenamePanel.add(new JLabel("  "));
		filenamePanel.add(viewFile);

		//filename panel
		JPanel labelPanel1 = new JPanel();
		// Uses a 10-pixel vertical gap on Mac with the Mac look and feel, and 8 pixels otherwise.
		if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) 
		{ 
			labelPanel1.setLayout(new GridLayout(1, 0, 0, 10));
		} 
		else 
		{ 
			labelPanel1.setLayout(new GridLayout(1, 0, 0, 8));
		}
		labelPanel1.add(new JLabel("Filename: "));

		JPanel fieldPanel1 = new JPanel();
		fieldPanel1.setLayout(new GridLayout(1, 0, 0, 2));
		fieldPanel1.add(filenamePanel);

		JPanel filePanel = new JPanel();
		filePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		filePanel.add(labelPanel1);
		filePanel.add(fieldPanel1);			
		filePanel.setBorder(new EmptyBorder(10, 5, 5, 5));

		//progress panel
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 5));
		progressPanel.add(progressBar);

		//progress label panel
		JPanel progressLabelPanel = new JPanel();
		progressLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 0));
		progressLabelPanel.add(progressLabel);

		//layout panels
		Box detailBox = Box.createVerticalBox();
		Box fileBox = Box.createHorizontalBox();   					
		Box progressBox = Box.createHorizontalBox();
		Box labelBox = Box.createHorizontalBox();    

		fileBox.add(filePanel);

		progressBox.add(progressPanel);
		labelBox.add(progressLabelPanel);
		detailBox.add(fileBox);
		detailBox.add(Box.createVerticalStrut(5));
		detailBox.add(progressBox);
		detailBox.add(Box.createVerticalStrut(3));
		detailBox.add(labelBox);
		detailBox.add(Box.createVerticalStrut(7));

		//button panel
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(2, 0, 0, 5));
		buttonPanel.add(startCheck);
		buttonPanel.add(cancelCheck);

		//control panel
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BorderLayout());
		controlPanel.add(buttonPanel, BorderLayout.NORTH);
		controlPanel.setBorder(new EmptyBorder(15, 10, 0, 0));

		//detail panel
		JPanel detailPanel = new JPanel();
		detailPanel.setLayout(new BorderLayout());
		detailPanel.add(detailBox, BorderLayout.CENTER);
		detailPanel.add(controlPanel, BorderLayout.EAST);

		//import log panel
		JPanel logPanel = new JPanel();
		logPanel.setLayout(new BorderLayout(0, 0));
		logPanel.add(logPane, BorderLayout.CENTER);
		logPanel.setBorder(new TitledBorder("Import Log"));

		//main dialog panel
		JPanel dialogPanel = new JPanel();
		dialogPanel.setLayout(new BorderLayout(0, 0));
		dialogPanel.add(detailPanel, BorderLayout.NORTH);
		dialogPanel.add(logPanel, BorderLayout.CENTER);
		dialogPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		return dialogPanel;
	}

	private void chooseFilename() 
	{
		//show dialog to choose filename
		String fname = Params.chooseFile(checkWarehouseStockDialog, "", "*.csv", FileDialog.LOAD);

		//set filename if valid selection made
		if (fname != null && !fname.equals("")) 
		{
			//store filename
			filename.setText(fname);
		}
	}

	private void init() throws Exception 
	{
	}

	/**
	 * Counts every non-empty CSV record, a header line included, and the result becomes
	 * numberOfRows, the 100% mark of the bar. Errors are rewrapped with the path from the text
	 * field, not from f. The reader is closed on success and again in finally.
	 */
	private int getRecordCount(File f) throws Exception 
	{
		int lineCount = 0;
		CsvReader warehouseStockData = null;

		//check record count
		try 
		{
			warehouseStockData = new CsvReader(f.getPath());
			warehouseStockData.setSkipEmptyRecords(true);
			while (warehouseStockData.readRecord()) 
			{
				lineCount++;
			}
			warehouseStockData.close();
			return lineCount;
		} 
		catch (FileNotFoundException e) 
		{
			throw new Exception("Error opening data file " + filename.getText().trim() + "\n" + e.getMessage());
		} 
		catch (IOException e) 
		{
			throw new Exception("Error reading data file " + filename.getText().trim() + "\n" + e.getMessage());
		} 
		catch (Exception e) 
		{
			throw new Exception("Error reading data file " + filename.getText().trim() + "\n" + e.getMessage());
		}
		finally
		{
			if (warehouseStockData != null) warehouseStockData.close();
		}
	}

	//check mandatory fields completed
	private void checkMand() throws Exception
	{
		//check filename field not blank
		if (filename.getText().equals("")) 
		{
			//position cursor
			filename.requestFocus();
			throw new Exception("Please enter a filename");
		}

		//check filename contains a valid file name
		File dataFile = new File(filename.getText().trim());
		// The blank test above uses the untrimmed text, so a field of only spaces passes it,
		// becomes new File(""), which does not exist, and fails here.
		if (!dataFile.exists() || !dataFile.isFile()) 
		{
			//position cursor
			filename.requestFocus();
			throw new Exception("Please enter a valid filename");        	    	        	
		}

		//check the file can be read
		if (!dataFile.canRead())
		{
			//position cursor
			filename.requestFocus();
			throw new Exception("The file cannot be read");        	    	        	
		}        	    
	}

	//start check
	private void startCheck() 
	{
		//check mandatory fields
		try 
		{
			// Validation errors are shown in a dialog and return before any control changes, so
			// Start stays enabled and the log keeps its old content.
			checkMand();
		} 
		catch (Exception ex) 
		{
			JOptionPane.showMessageDialog(checkWarehouseStockDialog, ex.getMessage(), Params.applicationTitle + " - Check Warehouse Stock", JOptionPane.ERROR_MESSAGE);
			return;
		}

		//set progress bar to 0
		progressBar.setValue(0);

		//clear import log
		checkWarehouseStockLog.setText("");

		//set control buttons
		startCheck.setEnabled(false);
		cancelCheck.setEnabled(true);

		//start thread to check warehouse stock 
		checkWarehouseStockThread = new CheckWarehouseStockThread();
		checkWarehouseStockThread.start();
	}

	//stop check
	private void stopImport() 
	{
		//stop check
		checkWarehouseStockThread.cancel();
	}

	//check complete
	private void checkCompleted() 
	{
		//set control buttons
		startCheck.setEnabled(true);
		cancelCheck.setEnabled(false);
	}

	//display progress and feedback to the user
	private void setProgress() 
	{
		// The percentage is rowCount/numberOfRows*100 rounded, so 3 of 8 rows gives 37.5, shown as
		// 38. With numberOfRows 0 the division yields NaN, which Math.round turns into 0.
		Double progressPct = new Double(Math.round(((double) rowCount / (double) numberOfRows) * 100));
		final int progress = progressPct.intValue();

		NumberFormat numberFormat = NumberFormat.getInstance();
		final String labelText = "    " + numberFormat.format(rowCount) + " products processed" + " [out of " + numberFormat.format(numberOfRows) + "]";
		// Values are computed on the calling thread and copied into finals so the Runnable queued
		// on the event thread can read them.
		EventQueue.invokeLater(new Runnable() 
		{
			public void run() 
			{
				//update progress bar
				progressBar.setValue(progress);
				progressBar.setString(progress + "%");
				progressLabel.setText(labelText);
			}
		});
	}

	private void setProgressLabel(String label) 
	{
		progressLabel.setText(label);
	}

	private void addLogEntry(String text) 
	{
		checkWarehouseStockLog.append(text + "\n");
	}

	/**
	 * Errors from the worker are shown later on the event thread, with Params.frame as the parent
	 * rather than this window.
	 */
	private void importException(final String exceptionMessage, final String exceptionTitle) 
	{
		//display exception message
		EventQueue.invokeLater(new Runnable() 
		{
			public void run() 
			{
				JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	//inner class to check warehouse stock records
	class CheckWarehouseStockThread extends Thread 
	{
		//thread data
		private volatile boolean keepRunning = true;
		/**
		 * Passed as the nanosecond argument of Thread.sleep, giving a pause of sleepTime
		 * nanoseconds between rows.
		 */
		private int sleepTime = 1;

		//default warehouse data
		private int defaultStockWarehouseID;

		public void run() 
		{
			try 
			{
				// Inside the thread, init resolves to this inner class's init, which hides the
				// empty outer one. Any exception from set-up or the loop goes to importException,
				// and checkCompleted re-enables Start afterwards in every case.
				init();
				checkWarehouseStock();
			} 
			catch (Exception ex) 
			{
				importException(ex.getMessage(), Params.applicationTitle + " - Check Warehouse Stock");
			}

			//check complete or cancelled: Start and Cancel are switched back either way
			checkCompleted();
		}

		/**
		 * Called from the event thread by Cancel or by window closing; keepRunning is volatile so
		 * the loop sees the change. The loop stops only after finishing the current row.
		 */
		public void cancel() 
		{
			keepRunning = false;
		}

		//initialise class variables
		private void init() throws Exception
		{
			//get number of data rows from file
			String query;
			// Every catch here rethrows, so query is definitely assigned by the time the database
			// step below runs.
			try 
			{ 
				File warehouseStockFile = new File(filename.getText().trim());
				// numberOfRows must be set before the loop starts so setProgress has its
				// denominator.
				numberOfRows = getRecordCount(warehouseStockFile);

				//get default warehouse
				query = " select DefaultStockWarehouseID"
					+ " from   tblParameters"
					+ " where  ID = 1";		   			

			} 
			catch (FileNotFoundException fe) {
			throw new Exception(fe.getMessage());
			} 
			catch (IOException ioe) {
			throw new Exception(ioe.getMessage());
			} 
			catch (Exception ex) {
			throw new Exception(ex.getMessage());
			}

			//get default stock warehouse
			try 
			{
				// If tblParameters has no row with ID 1, defaultStockWarehouseID keeps its default
				// of 0, and rows with code AXIOMB then look up stock in warehouse 0.
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				if (resultSet.next()) 
				{
					defaultStockWarehouseID = resultSet.getInt(1);
				}
				resultSet.close();
			} 
			catch (SQLException ex) {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			//reset the row count and set the progress bar to 0
			rowCount = 0;
			progressBar.setValue(0);
			// With rowCount at 0 this resets the label to "0 products processed [out of N]" and
			// the bar to 0%.
			setProgress();
		}		

		/*---------------------------
		 * check warehouse stock
		 *---------------------------*/
		private void checkWarehouseStock() throws Exception 
		{
			CsvReader warehouseStockData = null;
			try 
			{
				//open the warehouse stock file
				File warehouseStockFile = new File(filename.getText().trim());
				// The file is opened a second time here, so a change to it between counting and
				// checking can leave rowCount different from numberOfRows.
				warehouseStockData = new CsvReader(warehouseStockFile.getPath());
				warehouseStockData.setSkipEmptyRecords(true);

				while (warehouseStockData.readRecord()) 
				{
					//read data from the import record
					String customerCode = warehouseStockData.get(0);
					String productCode = warehouseStockData.get(1);
					String productName = warehouseStockData.get(2);
					String packageDescription = warehouseStockData.get(3);
					String bottlesPerCaseStr = warehouseStockData.get(4);
					String numWholeCasesStr = warehouseStockData.get(5);
					String numLooseBottlesStr = warehouseStockData.get(6);
					String totalBottlesStr = warehouseStockData.get(7);
					String numWholeCasesFrozenStr = warehouseStockData.get(8);
					String numLooseBottlesFrozenStr = warehouseStockData.get(9);
					String totalBottlesFrozenStr = warehouseStockData.get(10);
					String reserveCustomerCode = warehouseStockData.get(11);
					String year = warehouseStockData.get(12);
					String numWholeCasesAllocatedStr = warehouseStockData.get(13);
					String numLooseBottlesAllocatedStr = warehouseStockData.get(14);
					String totalBottlesAllocatedStr = warehouseStockData.get(15);

					if (rowCount == 0 && customerCode.equals("CustomerCode")) 
					{
						//skip headings line in csv file
						rowCount++;
						setProgress();
						continue;
					}

					//replace empty string with null value
					if (customerCode.trim().equals("")) customerCode = null;
					if (productCode.trim().equals("")) productCode = null;                	
					if (productName.trim().equals("")) productName = null;
					if (packageDescription.trim().equals("")) packageDescription = null;
					if (reserveCustomerCode.trim().equals("")) reserveCustomerCode = null;
					try 
					{
						//convert string values to int
						int bottlesPerCase = Integer.parseInt(bottlesPerCaseStr);
						int numWholeCases = Integer.parseInt(numWholeCasesStr);
						int numLooseBottles = Integer.parseInt(numLooseBottlesStr);
						int totalBottles = Integer.parseInt(totalBottlesStr);
						int numWholeCasesFrozen = Integer.parseInt(numWholeCasesFrozenStr);
						int numLooseBottlesFrozen = Integer.parseInt(numLooseBottlesFrozenStr);
						int totalBottlesFrozen = Integer.parseInt(totalBottlesFrozenStr);
						int numWholeCasesAllocated = Integer.parseInt(numWholeCasesAllocatedStr);
						int numLooseBottlesAllocated = Integer.parseInt(numLooseBottlesAllocatedStr);
						int totalBottlesAllocated = Integer.parseInt(totalBottlesAllocatedStr);

						// The first failure found for this row is thrown back here and logged; the
						// loop then moves to the next row.
						checkProductStockDetails(customerCode,
								productCode, 
								productName, 
								packageDescription,
								bottlesPerCase,
								numWholeCases,
								numLooseBottles,
								totalBottles,
								numWholeCasesFrozen,
								numLooseBottlesFrozen,
								totalBottlesFrozen,
								reserveCustomerCode,
								year,
								numWholeCasesAllocated,
								numLooseBottlesAllocated,
								totalBottlesAllocated);
					} 
					catch (Exception e) 
					{
						//add entry to the log
						addLogEntry("Error on line " + (rowCount + 1) + " - " + e.getMessage());
					}

					//check thread is still active
					if (!keepRunning) break;

					//increment record count
					rowCount++;

					//update progress
					setProgress();

					//pause before the next record
					if (rowCount < numberOfRows) 
					{
						try 
						{
							//give up processor time
							Thread.currentThread();
							// Sleeps 0 ms plus sleepTime nanoseconds and is skipped after the last
							// counted row. An interruption becomes an exception that the outer
							// catch logs, ending the loop.
							Thread.sleep(0, sleepTime);                		
						} 
						catch (Exception e) 
						{
							throw new Exception("Thread Exception\n" + e.getMessage());
						}
					}
				}

				//close data file
				warehouseStockData.close();         

			} 
			catch (FileNotFoundException e) 
			{
				// FileNotFoundException is caught before its parent IOException so open failures
				// get their own message. Both are rethrown to run, while any other exception is
				// only logged and ends the loop.
				throw new Exception("Error opening data file " + filename.getText().trim() + "\n" + e.getMessage());
			} 
			catch (IOException e) 
			{
				throw new Exception("Error reading data file " + filename.getText().trim() + "\n" + e.getMessage());
			} 
			catch (Exception e) 
			{
				//add entry to the log
				addLogEntry("Error on line " + (rowCount + 1) + " - " + e.getMessage());
			}
			finally
			{
				// Closes the reader however the loop ended: normally, by a cancel break, or by an
				// exception.
				if (warehouseStockData != null) warehouseStockData.close();
			}
		}

		/*---------------------------
		 * check product stock details
		 *---------------------------*/
		private void checkProductStockDetails(String customerCode,
				String productCode, 
				String productName, 
				String packageDescription,
				int bottlesPerCase,
				int numWholeCases,
				int numLooseBottles,
				int totalBottles,
				int numWholeCasesFrozen,
				int numLooseBottlesFrozen,
				int totalBottlesFrozen,
				String reserveCustomerCode,
				String year,
				int numWholeCasesAllocated,
				int numLooseBottlesAllocated,
				int totalBottlesAllocated) throws Exception 
				{    	
					//product
					long productID = 0;

					//warehouse
					int warehouseID = 0;

					// Checks run in a fixed order and stop at the first failure: product code
					// present, product found, reserve code present, warehouse resolved, stock row
					// found, total bottles equal, total frozen bottles equal. The thrown message
					// becomes the row's log entry.
					if (productCode != null) 
					{
						//check product code exists
						boolean validProduct = false;
						// The product code is trimmed and passed through
						// StringManager.SQLStringFormat before it is placed in the query text; the
						// first matching row supplies productID.
						String query = " select ID"
							+ " from   tblProduct"
							+ " where  ProductCode = '" + StringManager.SQLStringFormat(productCode.trim()) + "'";		   			
						try {
							ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
							if (resultSet.next()) 
							{
								productID  = resultSet.getLong(1);
								validProduct = true;
							}
							resultSet.close();
						} 
						catch (SQLException ex) {
							throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
						}

						if (!validProduct) 
						{
							throw new Exception("No matching product record found for product code:" + productCode);
						} 
						else 
						{
							if (reserveCustomerCode != null) 
							{
								//get warehouse for the customer code
								if (reserveCustomerCode.equals("AXIOMB")) 
								{
									// Reserve code AXIOMB maps to the default stock warehouse read
									// in init, with no address lookup.
									warehouseID = defaultStockWarehouseID;
								} 
								else 
								{
									//check reserve account is valid
									boolean validReserveAccount = false;
									// Any other reserve code resolves to the first warehouse whose
									// address Line3 equals the trimmed code.
									String query1 = " select tblWarehouse.ID"
										+ " from   tblWarehouse"
										+ " left join tblAddress on tblAddress.ID = tblWarehouse.AddressID"
										+ " where  tblAddress.Line3 = '" + StringManager.SQLStringFormat(reserveCustomerCode.trim()) + "'";		   			
									try {
										ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query1);
										if (resultSet.next()) 
										{
											warehouseID  = resultSet.getInt(1);
											validReserveAccount = true;
										}
										resultSet.close();
									} 
									catch (SQLException ex) {
										throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
									}

									if (!validReserveAccount) 
									{
										throw new Exception("No matching reserve account record found for reserve customer code:" + reserveCustomerCode);
									}									
								}

								//get stock data for the product and warehouse
								long stockID = 0;
								int numWholeCasesStock = 0;
								int numLooseBottlesStock = 0;
								int totalBottlesStock = 0;
								int numWholeCasesFrozenStock = 0;
								int numLooseBottlesFrozenStock = 0;
								int totalBottlesFrozenStock = 0;

								// productID and warehouseID are numbers, so they go into the SQL
								// text without quotes.
								String query1 = " select ID,"
									+ "        WholeCases,"
									+ "        LooseBottles,"
									+ "        TotalBottles,"
									+ "        WholeCasesFrozen,"
									+ "        LooseBottlesFrozen,"
									+ "        TotalBottlesFrozen"
									+ " from   tblStock"
									+ " where  ProductID = " + productID
									+ " and    WarehouseID = " + warehouseID;
								try 
								{
									ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query1);
									if (resultSet.next()) 
									{
										stockID = resultSet.getLong(1);
										numWholeCasesStock = resultSet.getInt(2);
										numLooseBottlesStock = resultSet.getInt(3);
										totalBottlesStock = resultSet.getInt(4);
										numWholeCasesFrozenStock = resultSet.getInt(5);
										numLooseBottlesFrozenStock = resultSet.getInt(6);
										totalBottlesFrozenStock = resultSet.getInt(7);
									}
									resultSet.close();
								} 
								catch (SQLException ex) {
									throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
								}

								// A stockID still at 0 is taken to mean that no stock row exists
								// for this product and warehouse.
								if (stockID == 0) 
								{
									throw new Exception("No matching stock record found");									
								} 
								else 
								{
									//check the stock record
									if (totalBottlesStock != totalBottles) 
									{
										// Only the two totals are compared; case and loose-bottle
										// counts are not tested. For example, a file total of 24
										// against a stock total of 18 logs "Number of bottles: 24
										// does not match stock value: 18".
										throw new Exception("Number of bottles: " + totalBottles + " does not match stock value: " + totalBottlesStock);									
									}

									if (totalBottlesFrozenStock != totalBottlesFrozen) 
									{
										throw new Exception("Number of bottles frozen: " + totalBottlesFrozen + " does not match stock value: " + totalBottlesFrozenStock);									
									}
								}
							} 
							else 
							{
								// Reached when the product exists but the reserve customer code
								// was blank, so no warehouse can be chosen.
								throw new Exception("No reserve customer code found");
							}
						}						
					} 
					else 
					{
						throw new Exception("No product code found");
					}
				}
	}
}
