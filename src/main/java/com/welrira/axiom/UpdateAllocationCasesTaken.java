/*
 * Recomputes the CasesTaken figure on each customer product allocation and writes back only the
 * values that changed, showing a modal progress dialog while it runs. The constructor first counts
 * the rows to process, then builds and shows the dialog. Opening the dialog starts the worker
 * thread. The worker walks the allocations, derives cases taken from sales and transfer orders,
 * updates changed rows, commits in batches of commitRate and posts progress to the event thread.
 * Closing the dialog only sets a flag that the worker checks after each row.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateField;
import com.welrira.utils.EscapeDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

class UpdateAllocationCasesTaken
{
	/**
	 * Total from the count query in init, and the denominator for the percentage shown.
	 */
	private int numberOfRecords = 0;
	/**
	 * Rows handled so far; incremented on the worker thread and read by setProgress on the event
	 * thread.
	 */
	private int recordCount = 0;
	/**
	 * Number of processed rows between commits, so a failure loses only the updates made since the
	 * last batch commit.
	 */
	private int commitRate = 100;
	
	/**
	 * Created only when the dialog opens, which is why windowClosing checks it for null.
	 */
	private UpdateAllocationCasesTakenThread updateAllocationCasesTakenThread = null;
	private EscapeDialog dialog;
	private JProgressBar progressBar;
	private JLabel progressLabel;
	
	UpdateAllocationCasesTaken(
		) throws Exception
	{
		// The caught exception is rethrown unchanged, so a failed count stops construction before
		// any dialog is built.
		try
		{
			init();
		}
		catch (Exception e)
		{
			throw e;
		}
		
		progressDialog();
	}
	
	private void init(
		) throws Exception
	{
		numberOfRecords = 0;
				
		// check number of records
		
		String query = " select count(*) "
			+ "from   tblCustomerProductAllocation "
			+ "left join tblProductAllocation on "
			+ "    tblProductAllocation.ID = tblCustomerProductAllocation.ProductAllocationID";
		
		// Counts with the same join as the worker's main query, so the total matches the rows it
		// will visit as long as the tables do not change in between.
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery(
				"db_statement", query);
			
			// read cursor

			if (resultSet.next())
			{
				int numRecords = resultSet.getInt(1);
				
				numberOfRecords += numRecords;
			}

			resultSet.close();
		}
		catch (SQLException ex)
		{
			// SQL failures are rewrapped with the SQL state and vendor error code so the caller
			// gets a single message to show.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	}
	
	private void progressDialog(
		)
	{
		dialog = new EscapeDialog(Params.frame, "Updating Allocation Cases Taken", true);
		
		// add window listener
		
		dialog.addWindowListener(new WindowAdapter()
		{
			// Starting the worker only once the dialog is open means the dialog is already showing
			// when the worker later disposes it.
			public void windowOpened(
				WindowEvent e)
			{
		     updateAllocationCasesTakenThread = new UpdateAllocationCasesTakenThread();
		     updateAllocationCasesTakenThread.start();
		  }
			
		  // Closing does not stop the worker at once. It finishes its current row, commits what it
		  // has done and then disposes the dialog.
		  public void windowClosing(
		  	WindowEvent e)
		  {
		  	if (updateAllocationCasesTakenThread != null)
		  	{
		  		updateAllocationCasesTakenThread.cancel();
		  	}
		  }
		});
		
		// Range 0 to 100 matches the whole percentage computed in setProgress.
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
    progressBar.setPreferredSize(new Dimension(400, 25));
    progressBar.setStringPainted(true);

    progressLabel = new JLabel(" ");
    progressLabel.setFont(progressLabel.getFont().deriveFont(Params.applicationFontStyle));
    progressLabel.setForeground(Color.black);
    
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
    
    detailBox.add(progressBox);
    detailBox.add(Box.createVerticalStrut(10));
    detailBox.add(labelBox);
    
    dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
	  dialog.getContentPane().add(detailBox);
	  dialog.pack();
	  // The size is clamped only to compute a centred position; an over-tall dialog is placed as
	  // if it were half the screen height.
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
	
	  dialog.setLocation(
	  	(screenSize.width - dialogSize.width) / 2, 
	  	(screenSize.height - dialogSize.height) / 2);
			   
	  // The dialog is modal, so this call blocks the constructor until the worker or the error
	  // handler disposes it.
	  dialog.setVisible(true);
	}
	
	/**
	 * Runs on the event thread via invokeLater. Example: 250 of 1000 records gives 250 / 1000.0 *
	 * 100 = 25.0, rounded to 25 and shown as 25%, with the counts formatted with the locale's
	 * grouping.
	 */
	private void setProgress()
	{
		// get percentage completed
		
		Double progressPct = new Double(Math.round(
			recordCount / (double)numberOfRecords * 100.0));
		
		int progress = progressPct.intValue();
		
    progressBar.setValue(progress);
    progressBar.setString(progress + "%");
    NumberFormat numberFormat = NumberFormat.getInstance();
    
    progressLabel.setText("    " +
    	numberFormat.format(recordCount) + " records processed " +
    		"[out of " + numberFormat.format(numberOfRecords) + "]");
	}
	
	/**
	 * Called from the worker thread, so the error box and dispose are posted to the event thread.
	 * The message box is modal, so the progress dialog stays open until the user dismisses the
	 * error.
	 */
	private void updateAllocationCasesTakenException(
		final String exceptionMessage,
		final String exceptionTitle
		)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				JOptionPane.showMessageDialog(
					Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
				dialog.dispose();
			}
		});
	}
	
	/**
	 * Does the whole update off the event thread. keepRunning is volatile so that a cancel made on
	 * the event thread is seen here.
	 */
	class UpdateAllocationCasesTakenThread extends Thread
	{
		private volatile boolean keepRunning = true;
		/**
		 * Rows since the last commit; reset to zero at each batch commit.
		 */
		private int commitCount = 0;

		public void run()
		{
			try
			{
				updateAllocationCasesTaken();
				
				dialog.dispose();
			}
			catch (Exception e)
			{
				// fetch exception message and show in modal dialog
				
				updateAllocationCasesTakenException(e.getMessage(), "Error");
			}
			finally
			{
				// Runs after both success and failure. After success the final commit leaves
				// nothing pending; after an error it discards the updates made since the last
				// batch commit. Rollback errors are ignored here.
				try
				{
					DatabaseManager.rollback("db");
				}
				catch (Exception e1)
				{
				}
			}
		}
		
		public void cancel()
		{
			keepRunning = false;
		}
		
		private void updateAllocationCasesTaken(
			) throws Exception
		{
			// One date field is reused for every row to carry each allocation date into
			// getCasesTaken in database query form.
			LightDateField productAllocationDate = new LightDateField();
			productAllocationDate.setDisplayFormat(Params.dateFormat,
				Params.dateDelimiter, Params.dateDBFormat);
			
			try
			{
				String query = " select tblCustomerProductAllocation.CustomerID, "
					+ "       tblCustomerProductAllocation.ProductAllocationID, "
					+ "       tblProductAllocation.ProductID, "
					+ "       tblProductAllocation.AllocationDate, "
					+ "       tblCustomerProductAllocation.CasesAllocated, "
					+ "       tblCustomerProductAllocation.CasesTaken "
					+ "from   tblCustomerProductAllocation "
					+ "left join tblProductAllocation on "
					+ "    tblProductAllocation.ID = tblCustomerProductAllocation.ProductAllocationID";
							
				// Selects the same rows that the count in init covered. The statement name differs
				// from the ones used by the inner queries and updates inside the loop.
				ResultSet resultSet = DatabaseManager.executeQuery(
					"db_statement3", query);
				
				// read cursor

				while (resultSet.next())
				{
					long customerID = resultSet.getLong(1);
					long productAllocationID = resultSet.getLong(2);
					long productID = resultSet.getLong(3);
					
					productAllocationDate.setDate(resultSet.getDate(4));
					
					float casesAllocated = resultSet.getFloat(5);
					float casesTaken = resultSet.getFloat(6);
					
					// get cases taken
					
					float numCasesTaken = getCasesTaken(customerID, 
						productID, productAllocationDate);
					
					// Exact float comparison: only rows whose stored value differs from the
					// recomputed one are logged and updated, so equal rows cost no write.
					if (numCasesTaken != casesTaken)
					{
						System.out.println("CustomerID: " + customerID + " ProductID: " + productID + 
							" Old cases taken: " + casesTaken + " New cases taken: " + numCasesTaken);
					
						// Keyed by both customer and allocation, so only the current allocation
						// row changes.
						String saveStatement = " update tblCustomerProductAllocation set "
							+ "   CasesTaken = " + numCasesTaken
							+ " where  CustomerID = " + customerID
							+ " and    ProductAllocationID = " + productAllocationID;
							
						DatabaseManager.executeUpdate(
							"db_statement", saveStatement);
					}

					// commit rate
					
					commitCount++;
					
					// With commitRate at 100, commits happen after rows 100, 200 and so on; any
					// remainder is committed after the loop.
					if (commitCount == commitRate)
					{
						DatabaseManager.commit("db");
						
						commitCount = 0;
					}
					
					recordCount++;
     						
					// Swing components are updated on the event thread. setProgress reads
					// recordCount when the task runs, which may already be ahead of this row.
					EventQueue.invokeLater(new Runnable()
					{
						public void run()
						{
							setProgress();
						}
					});

					// finish?
								
					if (!keepRunning)
					{
						// Checked only after a row is finished, so a cancel never leaves a row
						// half processed; the commit after the loop still saves the rows already
						// done.
						break;
					}
					
					// sleep
					
					sleep(0, 1);
				}

				resultSet.close();
				
				// commit
				
				DatabaseManager.commit("db");
			}
			catch (SQLException ex)
			{
				// Rolled back here and again in run's finally block; failures of either rollback
				// are ignored.
				try
				{
					DatabaseManager.rollback("db");
				}
				catch (Exception e)
				{
				}
				
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
		}

		/**
		 * Sums cases over orders placed from this allocation's date up to, but not including, the
		 * product's next allocation date. Sales orders and transfers into the customer's warehouse
		 * are added; re-landed bottles and transfers out of it are subtracted. Example: 3 cases
		 * plus 6 bottles at 12 per case gives 3.5, and 12 re-landed bottles (1.0) leave 2.5.
		 */
		private float getCasesTaken(
			long customerID,
			long productID,
			LightDateField orderPlacedDateFrom
			) throws Exception
		{
			float numCasesTaken = 0;

			// get end date up to which to work out cases taken
			
			LightDateField orderPlacedDateTo = new LightDateField();
			orderPlacedDateTo.setDisplayFormat(Params.dateFormat,
				Params.dateDelimiter, Params.dateDBFormat);
					
			// Ordered ascending, so the first row is the next later allocation of the product.
			// With none, the end date stays empty.
			String query = " select AllocationDate "
				+ "from   tblProductAllocation "
				+ "where  ProductID = " + productID 
				+ " and    AllocationDate > " + orderPlacedDateFrom.getDBQueryDate()
				+ " order by AllocationDate";
							
			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery(
					"db_statement2", query);

				// get row

				if (resultSet.next())
				{
					orderPlacedDateTo.setDate(resultSet.getDate(1));
				}

				// close the cursor
				
				resultSet.close();
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			// sales order items

			query = " select tblWarehouse.ID, "
				+ "       tblWarehouse.ReserveAccount, "
				+ "       tblWarehouse.ReserveCustomerID, "
				+ "       tblProduct.BottlesPerCase, "
				+ "       SUM(tblSalesOrderItem.CasesOrdered), "
				+ "       SUM(tblSalesOrderItem.BottlesOrdered), "
				+ "       SUM(tblSalesOrderItem.TotalBottlesReLanded) "
				+ "from   ((tblSalesOrderItem "
				+ "left join tblSalesOrder on "
				+ "    tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID) "
				+ "left join tblProduct on "
				+ "    tblProduct.ID = tblSalesOrderItem.ProductID) "
				+ "left join tblWarehouse on "
				+ "    tblWarehouse.ID = tblSalesOrder.WarehouseID "
				+ "where  tblSalesOrderItem.ProductID = " + productID
				+ " and    tblSalesOrder.CustomerID = " + customerID
				+ " and    tblSalesOrder.OrderPlacedDate >= " + orderPlacedDateFrom.getDBQueryDate();
				
			// With no later allocation the window is open-ended and covers all of this customer's
			// orders for the product from the start date on.
			if (!orderPlacedDateTo.getText().equals(""))
			{
				query += " and tblSalesOrder.OrderPlacedDate < " + orderPlacedDateTo.getDBQueryDate();
			}
				
			query += " group by tblWarehouse.ID, "
				+ "         tblWarehouse.ReserveAccount, "
				+ "         tblWarehouse.ReserveCustomerID, "
				+ "         tblProduct.BottlesPerCase";			
			
			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery(
					"db_statement2", query);
				
				// read cursor

				while (resultSet.next())
				{
					// JDBC getInt returns 0 for SQL NULL, so a missing reserve customer becomes 0
					// and missing sums count as zero.
					long warehouseID = resultSet.getLong(1);
					String reserveAccountStr = resultSet.getString(2);
					int reserveCustomerID = resultSet.getInt(3);
					int bottlesPerCase = resultSet.getInt(4);
					int wholeCasesOrdered = resultSet.getInt(5);
					int looseBottlesOrdered = resultSet.getInt(6);
					int totalBottlesReLanded = resultSet.getInt(7);
					
					// reserve account
					
					boolean reserveAccount = false;
					
					// Only the exact value "T" marks a reserve account; null or any other value
					// counts as not reserve.
					if (reserveAccountStr != null &&
						reserveAccountStr.equals("T"))
					{
						reserveAccount = true;
					}
					
					// skip orders for reserve account for which the customer is the reserve customer
					
					if (!reserveAccount ||
						reserveCustomerID != customerID)
					{					
						// total cases ordered
						
						float totalCasesOrdered = wholeCasesOrdered + (float)looseBottlesOrdered / (float)bottlesPerCase;
						// Re-landed bottles are converted to cases with the same bottles per case
						// as the order and then subtracted below.
						float totalCasesReLanded = (float)totalBottlesReLanded / (float)bottlesPerCase;
						
						numCasesTaken += totalCasesOrdered;
						numCasesTaken -= totalCasesReLanded;
					}
				}

				// close the cursor
				
				resultSet.close();
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			
			// transfer orders
			
			query = " select tblProduct.BottlesPerCase, "
				+ "       SUM(tblTransferOrderItem.CasesTransferred), "
				+ "       SUM(tblTransferOrderItem.BottlesTransferred) "
				+ "from   ((tblTransferOrderItem "
				+ "left join tblTransferOrder on "
				+ "    tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID) "
				+ "left join tblProduct on "
				+ "    tblProduct.ID = tblTransferOrderItem.ProductID) "
				+ "left join tblWarehouse on "
				+ "    tblWarehouse.ID = tblTransferOrder.WarehouseID "
				+ "where  tblTransferOrderItem.ProductID = " + productID;
				
			// Customer 4979 is matched by warehouse ID 9; all other customers are matched by being
			// the warehouse's reserve customer.
			if (customerID == 4979)
			{
				query += " and    tblWarehouse.ID = " + 9;
			}
			else
			{
				query += " and    tblWarehouse.ReserveCustomerID = " + customerID;
			}
			
			query += " and    tblTransferOrder.OrderPlacedDate >= " + orderPlacedDateFrom.getDBQueryDate();
			
			if (!orderPlacedDateTo.getText().equals(""))
			{
				query += " and tblTransferOrder.OrderPlacedDate < " + orderPlacedDateTo.getDBQueryDate();
			}
				
			// Every item joined here has the same product, so grouping by its bottles per case
			// yields at most one row, which is why only the first row is read.
			query += " group by tblProduct.BottlesPerCase";			
			
			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery(
					"db_statement2", query);

				// get row 1

				if (resultSet.next())
				{
					int bottlesPerCase = resultSet.getInt(1);
					int wholeCasesTransferred = resultSet.getInt(2);
					int looseBottlesTransferred = resultSet.getInt(3);

					float totalCasesTransferred = wholeCasesTransferred + (float)looseBottlesTransferred / (float)bottlesPerCase;
					
					// Transfers into the matched warehouse add to cases taken.
					numCasesTaken += totalCasesTransferred;
				}

				// close the cursor
				
				resultSet.close();
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			
			// transfer orders (from old warehouse)
			
			query = " select tblProduct.BottlesPerCase, "
				+ "       SUM(tblTransferOrderItem.CasesTransferred), "
				+ "       SUM(tblTransferOrderItem.BottlesTransferred) "
				+ "from   ((tblTransferOrderItem "
				+ "left join tblTransferOrder on "
				+ "    tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID) "
				+ "left join tblProduct on "
				+ "    tblProduct.ID = tblTransferOrderItem.ProductID) "
				+ "left join tblWarehouse on "
				+ "    tblWarehouse.ID = tblTransferOrder.OldWarehouseID "
				+ "where  tblTransferOrderItem.ProductID = " + productID;
				
			// Uses the same warehouse choice as above, but the join is on the transfer's old
			// warehouse, so these rows are transfers out of it.
			if (customerID == 4979)
			{
				query += " and    tblWarehouse.ID = " + 9;
			}
			else
			{
				query += " and    tblWarehouse.ReserveCustomerID = " + customerID;
			}
			
			query += " and    tblTransferOrder.OrderPlacedDate >= " + orderPlacedDateFrom.getDBQueryDate();
			
			if (!orderPlacedDateTo.getText().equals(""))
			{
				query += " and tblTransferOrder.OrderPlacedDate < " + orderPlacedDateTo.getDBQueryDate();
			}
				
			query += " group by tblProduct.BottlesPerCase";			
			
			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery(
					"db_statement2", query);

				// get row

				if (resultSet.next())
				{
					int bottlesPerCase = resultSet.getInt(1);
					int wholeCasesTransferred = resultSet.getInt(2);
					int looseBottlesTransferred = resultSet.getInt(3);

					float totalCasesTransferred = wholeCasesTransferred + (float)looseBottlesTransferred / (float)bottlesPerCase;
					
					// Transfers out of the matched warehouse are subtracted. A transfer whose old
					// and new warehouses both match therefore cancels out.
					numCasesTaken -= totalCasesTransferred;
				}

				// close the cursor
				
				resultSet.close();
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			
			// Can be negative when re-landings or outgoing transfers in the window exceed what was
			// ordered and transferred in.
			return numCasesTaken;
		}
	}
}
