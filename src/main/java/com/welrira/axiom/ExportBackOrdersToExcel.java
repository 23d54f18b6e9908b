/*
 * Builds a non-modal dialog where the user picks an optional warehouse, brand and product
 * category, then writes the matching back-ordered items to an Excel workbook on a background
 * thread and opens the finished file. The constructor loads three lookup lists into parallel ID
 * and name vectors that back the combo boxes, then shows the dialog. Start launches a
 * WriteFileThread, which counts the matching rows, fills a sales sheet and a transfer sheet
 * grouped by warehouse with SUM totals per group, and last fills a products sheet that totals
 * both. The worker shares outer fields with the UI: the combo selections it reads, the counters
 * behind the progress bar, and exportFile, which exportCompleted opens. Cancelling sets a volatile
 * flag that the worker checks once per result row.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.LightDateField;
import com.welrira.utils.EscapeDialog;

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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExportBackOrdersToExcel
{
	private EscapeDialog dialog;
	/**
	 * The combo boxes start with empty lists; getWarehouses, getBrands and getProductCategories
	 * fill them through setDataList.
	 */
	private AutoCompleteComboBox warehouseParam = new AutoCompleteComboBox (new Vector ());
	private AutoCompleteComboBox brandParam = new AutoCompleteComboBox (new Vector ());
	private AutoCompleteComboBox productCategoryParam = new AutoCompleteComboBox (new Vector ());
	private JButton start = new JButton ("Start");
	private JButton cancel = new JButton ("Cancel");
	private JProgressBar progressBar;
	private JLabel progressLabel;
	/**
	 * Set by init from two count queries and used as the divisor in setProgress; recordCount
	 * counts rows written across both order sheets, so progress keeps rising from the sales sheet
	 * into the transfer sheet.
	 */
	private int numberOfRecords = 0;
	private int recordCount = 0;
	/**
	 * Each ID vector runs parallel to its name vector, so one index describes one database row in
	 * both. Every loader puts ID 0 with an empty name at index 0, and the combo shows it as the
	 * "no filter" choice.
	 */
	private Vector<Integer> warehouseIDs = new Vector ();
	private Vector<String> warehouseNames = new Vector ();
	private Vector<Integer> brandIDs = new Vector ();
	private Vector<String> brandNames = new Vector ();
	private Vector<Integer> productCategoryIDs = new Vector ();
	private Vector<String> productCategoryNames = new Vector ();
	/**
	 * Brand index for which the category list was last loaded. It starts at 0, the blank entry,
	 * which matches the unfiltered list the constructor loads.
	 */
	private int currentBrandIndex = 0;
	/**
	 * Most recent worker, or null before the first Start; every cancel path checks for null before
	 * calling cancel.
	 */
	private WriteFileThread writeFileThread = null;
	/**
	 * Assigned by createFile before the workbook is built, and read by exportCompleted only after
	 * a successful write.
	 */
	private File exportFile = null;

	public ExportBackOrdersToExcel ()
	{
		// The loaders run in this order because getProductCategories reads the brand selection to
		// decide whether to filter. If one loader fails, the loaders after it are skipped and the
		// error is shown, but the dialog still opens.
		try
		{
			getWarehouses ();
			getBrands ();
			getProductCategories ();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog (Params.frame, ex.getMessage (), "Error", JOptionPane.ERROR_MESSAGE);
		}
		createDialog ();
	} // Constructor

	private void createDialog ()
	{
		// The false argument makes the dialog non-modal, so setVisible at the end returns at once
		// and the progress bar can be updated while the dialog stays open.
		dialog = new EscapeDialog (Params.frame, "Back Orders", false);
		dialog.addWindowListener (new WindowAdapter ()
		{
			public void windowOpened (WindowEvent e)
			{
			}

			// Closing the window by either route asks a running worker to stop. cancel only clears
			// a flag, so calling it twice, or after the worker has ended, changes nothing.
			public void windowClosing (WindowEvent e)
			{
				if (writeFileThread != null)
					writeFileThread.cancel ();
			}

			public void windowClosed (WindowEvent e)
			{
				if (writeFileThread != null)
					writeFileThread.cancel ();
			}
		});
		warehouseParam.setEditable (true);
		warehouseParam.setBackground (Color.white);
		warehouseParam.setStrict (true);
		brandParam.setEditable (true);
		brandParam.setBackground (Color.white);
		brandParam.setStrict (true);
		// Brand changes reach both this action listener and the item listener below. The
		// comparison with currentBrandIndex makes whichever fires second see no change, so the
		// category list is rebuilt once for each new brand.
		brandParam.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent ae)
			{
				if (brandParam.getSelectedIndex () != currentBrandIndex)
				{
					currentBrandIndex = brandParam.getSelectedIndex ();
					// The chosen category name is saved before the reload, because
					// getProductCategories replaces the list. When the saved name is not empty it
					// is set on the combo again.
					String currProductCategory = (String) productCategoryParam.getSelectedItem ();
					try
					{
						getProductCategories ();
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog (dialog, ex.getMessage (), "Error", JOptionPane.ERROR_MESSAGE);
					}
					if (currProductCategory != null && !currProductCategory.equals (""))
						productCategoryParam.setSelectedItem (currProductCategory);
				}
			}
		});
		brandParam.addItemListener (new ItemListener ()
		{
			public void itemStateChanged (ItemEvent ie)
			{
				// The DESELECTED event for the old brand is ignored; only the SELECTED event for
				// the new one can trigger a reload.
				if (ie.getStateChange () == ItemEvent.SELECTED)
				{
					if (brandParam.getSelectedIndex () != currentBrandIndex)
					{
						currentBrandIndex = brandParam.getSelectedIndex ();
						String currProductCategory = (String) productCategoryParam.getSelectedItem ();
						try
						{
							getProductCategories ();
						}
						catch (Exception ex)
						{
							JOptionPane.showMessageDialog (dialog, ex.getMessage (), "Error", JOptionPane.ERROR_MESSAGE);
						}
						if (currProductCategory != null && !currProductCategory.equals (""))
							productCategoryParam.setSelectedItem (currProductCategory);
					}
				}
			}
		});
		productCategoryParam.setEditable (true);
		productCategoryParam.setBackground (Color.white);
		productCategoryParam.setStrict (true);
		// The range 0 to 100 matches the whole-number percentage that setProgress computes.
		progressBar = new JProgressBar (SwingConstants.HORIZONTAL, 0, 100);
		progressBar.setPreferredSize (new Dimension (500, 25));
		progressBar.setStringPainted (true);
		progressLabel = new JLabel (" ");
		progressLabel.setFont (progressLabel.getFont ().deriveFont (Font.PLAIN));
		progressLabel.setForeground (Color.black);
		start.setMnemonic ('S');
		start.setPreferredSize (new Dimension (80, 25));
		start.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				try
				{
					// startExport returns without doing anything while a worker is alive, so
					// pressing Start twice does not run two exports.
					startExport ();
				}
				catch (Exception ex)
				{
					JOptionPane.showMessageDialog (Params.frame, ex.getMessage (), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		cancel.setMnemonic ('C');
		cancel.setPreferredSize (new Dimension (80, 25));
		cancel.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				// The worker is flagged first and the dialog is then disposed at once. The worker
				// stops at its next row check and afterwards still passes through exportCompleted
				// with false.
				if (writeFileThread != null)
					writeFileThread.cancel ();
				dialog.dispose ();
			}
		});
		JPanel warehousePanel = new JPanel ();
		warehousePanel.setLayout (new FlowLayout (FlowLayout.LEFT, 0, 0));
		warehousePanel.add (warehouseParam);
		JPanel brandPanel = new JPanel ();
		brandPanel.setLayout (new FlowLayout (FlowLayout.LEFT, 0, 0));
		brandPanel.add (brandParam);
		JPanel productCategoryPanel = new JPanel ();
		productCategoryPanel.setLayout (new FlowLayout (FlowLayout.LEFT, 0, 0));
		productCategoryPanel.add (productCategoryParam);
		JPanel labelsPanel = new JPanel ();
		// The label column and the field column each have three rows. The label grid uses a
		// 7-pixel gap and the field grid a 3-pixel gap, which pairs each label with its combo row.
		labelsPanel.setLayout (new GridLayout (3, 0, 0, 7));
		labelsPanel.add (new JLabel ("Warehouse: "));
		labelsPanel.add (new JLabel ("Brand: "));
		labelsPanel.add (new JLabel ("Category: "));
		labelsPanel.setBorder (new EmptyBorder (0, 5, 0, 0));
		JPanel fieldsPanel = new JPanel ();
		fieldsPanel.setLayout (new GridLayout (3, 0, 0, 3));
		fieldsPanel.add (warehousePanel);
		fieldsPanel.add (brandPanel);
		fieldsPanel.add (productCategoryPanel);
		JPanel paramsPanel = new JPanel ();
		paramsPanel.setLayout (new FlowLayout (FlowLayout.LEFT, 0, 0));
		paramsPanel.add (labelsPanel);
		paramsPanel.add (fieldsPanel);
		JPanel progressPanel = new JPanel ();
		progressPanel.setLayout (new FlowLayout (FlowLayout.LEFT, 5, 5));
		progressPanel.add (progressBar);
		JPanel labelPanel = new JPanel ();
		labelPanel.setLayout (new FlowLayout (FlowLayout.LEFT, 0, 0));
		labelPanel.add (progressLabel);
		Box detailBox = Box.createVerticalBox ();
		Box paramsBox = Box.createHorizontalBox ();
		Box progressBox = Box.createHorizontalBox ();
		Box labelBox = Box.createHorizontalBox ();
		paramsBox.add (paramsPanel);
		progressBox.add (progressPanel);
		labelBox.add (labelPanel);
		detailBox.add (Box.createVerticalStrut (10));
		detailBox.add (paramsBox);
		detailBox.add (Box.createVerticalStrut (10));
		detailBox.add (progressBox);
		detailBox.add (Box.createVerticalStrut (10));
		detailBox.add (labelBox);
		JPanel buttonPanel = new JPanel ();
		buttonPanel.setLayout (new GridLayout (2, 0, 0, 10));
		buttonPanel.add (start);
		buttonPanel.add (cancel);
		JPanel dialogPanel = new JPanel ();
		GridBagLayout layout = new GridBagLayout ();
		GridBagConstraints constraints = new GridBagConstraints ();
		dialogPanel.setLayout (layout);
		constraints.anchor = GridBagConstraints.NORTH;
		layout.setConstraints (detailBox, constraints);
		dialogPanel.add (detailBox);
		// The 90-pixel top inset moves the Start and Cancel buttons down beside the progress area;
		// the detail box is anchored to the top of its cell.
		constraints.insets = new Insets (90, 10, 0, 0);
		layout.setConstraints (buttonPanel, constraints);
		dialogPanel.add (buttonPanel);
		dialogPanel.setBorder (new EmptyBorder (0, 5, 0, 10));
		dialog.getContentPane ().setLayout (new FlowLayout (FlowLayout.CENTER, 0, 0));
		dialog.getContentPane ().add (dialogPanel);
		dialog.pack ();
		// When the dialog is taller than the screen, half the screen height is used only to
		// compute the position. For example, a 1200-pixel dialog on a 1080-pixel screen is treated
		// as 540 pixels tall, which gives y = (1080 - 540) / 2 = 270. The dialog's own size is not
		// changed.
		Dimension screenSize = Toolkit.getDefaultToolkit ().getScreenSize ();
		Dimension dialogSize = dialog.getSize ();
		if (dialogSize.height > screenSize.height)
			dialogSize.height = screenSize.height / 2;
		if (dialogSize.width > screenSize.width)
			dialogSize.width = screenSize.width;
		dialog.setLocation ((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
		dialog.setVisible (true);
	} // createDialog

	/**
	 * Turns a combo name back into its ID by finding its position in warehouseNames. For example,
	 * names ["", "North", "South"] with IDs [0, 7, 3] map "South" to 3. A name not in the list
	 * gives 0, the same ID as the blank entry.
	 */
	private int getWarehouseID (String warehouseName)
	{
		Integer warehouseID = new Integer (0);
		int i = warehouseNames.indexOf (warehouseName);
		if (i >= 0)
			warehouseID = warehouseIDs.elementAt (i);
		return (warehouseID.intValue ());
	} // getWarehouseID

	private void getWarehouses () throws Exception
	{
		// The vectors are cleared and the blank entry is added again first, so repeated calls do
		// not pile up entries and index 0 stays the "no filter" choice.
		warehouseIDs.removeAllElements ();
		warehouseNames.removeAllElements ();
		warehouseIDs.addElement (new Integer (0));
		warehouseNames.addElement ("");
		String query = " select ID,"
			+ "\t Name "
			+ "from"
			+ "\t tblWarehouse "
			+ "order by Name";
		try 
		{
			ResultSet resultSet = DatabaseManager.executeQuery ("db_statement", query);
			while (resultSet.next ())
			{
				int warehouseID = resultSet.getInt (1);
				String warehouseName = resultSet.getString (2);
				// Names are trimmed before they are stored. Lookups by name therefore match on the
				// trimmed text, which is also what the combo shows. A null name is stored as null.
				if (warehouseName != null)
					warehouseName = warehouseName.trim ();			
				warehouseIDs.addElement (new Integer (warehouseID));
				warehouseNames.addElement (warehouseName);
			}
			resultSet.close ();
		} 
		catch (SQLException ex) 
		{
			// The SQLException is rethrown as a plain Exception whose message includes the SQL
			// state and the vendor error code, so the message dialog shows all three.
			throw new Exception (ex.getMessage () + " [" + ex.getSQLState () + "] Database error code:" + ex.getErrorCode ());
		} // catch
		warehouseParam.setDataList (warehouseNames);
		warehouseParam.setPreferredSize (new Dimension (300, 20));
	} // getWarehouses

	/**
	 * Same lookup as getWarehouseID, over the brand vectors; an unknown name gives 0.
	 */
	private int getBrandID (String brandName)
	{
		Integer brandID = new Integer (0);
		int i = brandNames.indexOf (brandName);
		if (i >= 0)
			brandID = brandIDs.elementAt (i);
		return (brandID.intValue ());
	} // getBrandID

	/**
	 * Rebuilds the brand list the same way as getWarehouses: the blank ID 0 entry first, then
	 * every brand sorted by name and trimmed.
	 */
	private void getBrands () throws Exception
	{
		brandIDs.removeAllElements ();
		brandNames.removeAllElements ();
		brandIDs.addElement (new Integer (0));
		brandNames.addElement ("");
		String query = " select ID,"
			+ "\t Name "
			+ "from"
			+ "\t tblBrand "
			+ "order by Name";
		try 
		{
			ResultSet resultSet = DatabaseManager.executeQuery ("db_statement", query);
			while (resultSet.next ())
			{
				int brandID = resultSet.getInt (1);
				String brandName = resultSet.getString (2);
				if (brandName != null)
					brandName = brandName.trim ();			
				brandIDs.addElement (new Integer (brandID));
				brandNames.addElement (brandName);
			}
			resultSet.close ();
		} 
		catch (SQLException ex) 
		{
			throw new Exception (ex.getMessage () + " [" + ex.getSQLState () + "] Database error code:" + ex.getErrorCode ());
		} // catch
		brandParam.setDataList (brandNames);
		brandParam.setPreferredSize (new Dimension (200, 20));
	} // getBrands

	/**
	 * Same lookup as getWarehouseID, over the category vectors; an unknown name gives 0.
	 */
	private int getProductCategoryID (String productCategoryName)
	{
		Integer productCategoryID = new Integer (0);
		int i = productCategoryNames.indexOf (productCategoryName);
		if (i >= 0)
			productCategoryID = productCategoryIDs.elementAt (i);
		return (productCategoryID.intValue ());
	} // getProductCategoryID

	private void getProductCategories () throws Exception
	{
		productCategoryIDs.removeAllElements ();
		productCategoryNames.removeAllElements ();
		productCategoryIDs.addElement (new Integer (0));
		productCategoryNames.addElement ("");
		String query = " select ID,"
			+ "\t Name "
			+ "from"
			+ "\t tblProductCategory";
		// A filter is added only when a real brand is chosen (index above 0). It keeps categories
		// that have at least one product of that brand. For example, brand ID 5 adds "where ID in
		// (select DISTINCT ProductCategoryID from tblProduct where BrandID = 5)" before the order
		// by clause.
		if (brandParam.getSelectedIndex () > 0)
			query += " where  ID in (select DISTINCT ProductCategoryID from tblProduct where BrandID = " + getBrandID ((String) brandParam.getSelectedItem ()) + ")";
		query += " order by Name";
		try 
		{
			ResultSet resultSet = DatabaseManager.executeQuery ("db_statement", query);
			while (resultSet.next ())
			{
				int productCategoryID = resultSet.getInt (1);
				String productCategoryName = resultSet.getString (2);
				if (productCategoryName != null)
					productCategoryName = productCategoryName.trim ();			
				productCategoryIDs.addElement (new Integer (productCategoryID));
				productCategoryNames.addElement (productCategoryName);
			}
			resultSet.close ();
		} 
		catch (SQLException ex) 
		{
			throw new Exception (ex.getMessage () + " [" + ex.getSQLState () + "] Database error code:" + ex.getErrorCode ());
		} // catch
		productCategoryParam.setDataList (productCategoryNames);
		productCategoryParam.setPreferredSize (new Dimension (200, 20));
	} // getProductCategories

	private void startExport () throws Exception
	{
		// A Start while an export is running is ignored. Otherwise a new thread is created and
		// replaces the reference that cancel uses.
		if (writeFileThread != null && writeFileThread.isAlive ())
			return;
		// A new Thread object is created for each export, because a Java Thread can be started
		// only once.
		writeFileThread = new WriteFileThread ();
		writeFileThread.start ();
	} // startExport

	/**
	 * Called from the worker's run, not from the event thread. The dialog is disposed in both
	 * cases, and the file is opened only when it was fully written. Desktop.open passes the file
	 * to the platform's default application for that file, and any failure is shown as a message.
	 */
	private void exportCompleted (boolean exportCompleted)
	{
		dialog.dispose ();
		if (exportCompleted)
		{
			try
			{
				Desktop.getDesktop ().open (exportFile);
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog (Params.frame, ex.getMessage (), "Error", JOptionPane.ERROR_MESSAGE);
			}
		} // if (exportCompleted)
	} // exportCompleted

	private void setProgress ()
	{
		// Percentage of rows written, rounded to a whole number. For example, 37 of 150 gives
		// 24.67, which rounds to 25, shown as "25%". setProgress is only called after a row is
		// written, so with no rows it is never reached.
		Double progressPct = new Double (Math.round (((double) recordCount / numberOfRecords * 100)));
		final int progress = progressPct.intValue ();
		// The default-locale NumberFormat adds grouping; in an English locale 1234 appears as
		// "1,234".
		NumberFormat numberFormat = NumberFormat.getInstance ();
		final String labelText = "    " + numberFormat.format (recordCount) + " records exported [out of " + numberFormat.format (numberOfRecords) + "]";
		// The values are computed on the worker thread and then posted with invokeLater, because
		// Swing components are changed only on the event dispatch thread. The final copies let the
		// anonymous Runnable read them.
		EventQueue.invokeLater (new Runnable ()
		{
			public void run ()
			{
				progressBar.setValue (progress);
				progressBar.setString (progress + "%");
				progressLabel.setText (labelText);
			}
		});
	} // setProgress

	/**
	 * Runs the export off the event thread in this order: run calls init for the row counts, then
	 * createFile. createFile sets up fonts and styles, fills the sales and transfer sheets, and
	 * then the products sheet, which needs the totals from both. The workbook, sheets, fonts and
	 * styles live in fields so that every helper shares one set for each export.
	 */
	class WriteFileThread extends Thread
	{
		/**
		 * Volatile so that a change made by cancel on the event thread is seen by this thread at
		 * its next check.
		 */
		private volatile boolean keepRunning = true;
		private XSSFWorkbook workBook = null;
		private XSSFSheet workSheetSalesOrders = null;
		private XSSFSheet workSheetTransferOrders = null;
		private XSSFSheet workSheetProducts = null;
		/**
		 * The current row being written. Each method sets it with createRow before writing cells,
		 * so its value left over from an earlier method does not matter.
		 */
		private XSSFRow row = null;
		private XSSFFont titleFont = null;
		private XSSFFont normalFont = null;
		private XSSFFont boldFont = null;
		private XSSFCellStyle titleStyle = null;
		private XSSFCellStyle titleCenterStyle = null;
		private XSSFCellStyle normalStyle = null;
		private XSSFCellStyle normalCenterStyle = null;
		private XSSFCellStyle normalRightStyle = null;
		private XSSFCellStyle boldRightStyle = null;
		private XSSFCellStyle wrapStyle = null;
		private XSSFCellStyle amountStyle = null;
		private XSSFCellStyle numberStyle = null;
		private XSSFCellStyle boldAmountStyle = null;
		private XSSFCellStyle percentStyle = null;
        /**
         * Becomes true only after the workbook has been written and the stream closed; run passes
         * it to the outer exportCompleted.
         */
        private boolean exportCompleted = false;
		/**
		 * One entry per product ID, holding totals summed over the sales and transfer rows, in the
		 * order each product is first seen. It feeds the Products sheet.
		 */
		private Vector<BackOrderProduct> backOrderProducts = new Vector ();

		public void run ()
		{
			try
			{
				init ();
				createFile ();
				// This line is reached for both a finished and a cancelled export. After a cancel,
				// createFile returns early with the flag still false, so the dialog closes and no
				// file is opened.
				exportCompleted (exportCompleted);
			}
			catch (Exception e)
			{
				// A failure here is printed to standard output and shown as an error message. The
				// dialog stays open.
				System.out.println (e.getMessage ());
				JOptionPane.showMessageDialog (dialog, e.getMessage (), "Error", JOptionPane.ERROR_MESSAGE);
			}
		} // run

		public void cancel ()
		{
			// Only sets the flag. The worker checks it once per row in each order sheet and once
			// before the Products sheet; writing the file itself is not interrupted.
			keepRunning = false;
		} // cancel

		private void init () throws Exception
		{
			// The two counts below are added together to form the denominator for setProgress.
			// recordCount is reset here as well.
			numberOfRecords = 0;
			recordCount = 0;
			// Get the record count for product sales order items which are on back order.
			String query = " select count(*) "
				+ "from "
				+ "  (((tblSalesOrderItem left join tblSalesOrder on "
						+ "    tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID) "
					+ "left join tblWarehouse on "
						+ "    tblWarehouse.ID = tblSalesOrder.WarehouseID) "
					+ "left join tblProduct on "
						+ "    tblProduct.ID = tblSalesOrderItem.ProductID) "
					+ "left join tblCustomer on "
						+ "    tblCustomer.ID = tblSalesOrder.CustomerID";
			// These are the same joins and base condition that createSalesOrderTab uses, so the
			// count matches the number of rows that sheet writes.
			String whereClause = " where  tblSalesOrder.BackOrder = 'T' "
				+ "and    tblSalesOrderItem.StockItemID = 0";
			// Index 0 is the blank "all" entry, so a condition is added only for a real selection.
			// The chosen name is turned back into its ID through the parallel vectors.
			if (warehouseParam.getSelectedIndex () > 0)
			{
				if (whereClause == null)
					whereClause = " where   tblWarehouse.ID = " + getWarehouseID ((String) warehouseParam.getSelectedItem ());
				else
					whereClause += " and    tblWarehouse.ID = " + getWarehouseID ((String) warehouseParam.getSelectedItem ());
			}
			if (brandParam.getSelectedIndex () > 0)
			{
				if (whereClause == null)
					whereClause = " where   tblProduct.BrandID = " + getBrandID ((String) brandParam.getSelectedItem ());
				else
					whereClause += " and    tblProduct.BrandID = " + getBrandID ((String) brandParam.getSelectedItem ());
			}
			if (productCategoryParam.getSelectedIndex () > 0)
			{
				if (whereClause == null)
					whereClause = " where   tblProduct.ProductCategoryID = " + getProductCategoryID ((String) productCategoryParam.getSelectedItem ());
				else
					whereClause += " and    tblProduct.ProductCategoryID = " + getProductCategoryID ((String) productCategoryParam.getSelectedItem ());
			}
			if (whereClause != null)
				query += whereClause;
			try 
			{
				ResultSet resultSet = DatabaseManager.executeQuery ("db_statement", query);
				if (resultSet.next ())
				{	
					int numRecords = resultSet.getInt (1);
					// count(*) returns one row. Its value is added rather than assigned, so the
					// sales and transfer counts sum into one total.
					numberOfRecords += numRecords;
				}
				resultSet.close ();
			} 
			catch (SQLException ex) 
			{
				throw new Exception (ex.getMessage () + " [" + ex.getSQLState () + "] Database error code:" + ex.getErrorCode ());
			} // catch
			// Get the record count for product transfer order items which are on back order.
			query = " select count(*) "
				+ "from "
				+ "  (((tblTransferOrderItem left join tblTransferOrder on "
						+ "    tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID) "
					+ "left join tblWarehouse on "
						+ "    tblWarehouse.ID = tblTransferOrder.WarehouseID) "
					+ "left join tblProduct on "
						+ "    tblProduct.ID = tblTransferOrderItem.ProductID) "
					+ "left join tblCustomer on "
						+ "    tblCustomer.ID = tblWarehouse.ReserveCustomerID";
			whereClause = " where  tblTransferOrder.BackOrder = 'T' "
				+ "and    tblTransferOrderItem.OldStockItemID = 0";
			// Filtering on OldWarehouseID matches createTransferOrderTab, which groups and filters
			// by the warehouse joined through that column, so the count agrees with the rows
			// written there.
			if (warehouseParam.getSelectedIndex () > 0)
			{
				if (whereClause == null)
					whereClause = " where   tblTransferOrder.OldWarehouseID = " + getWarehouseID ((String) warehouseParam.getSelectedItem ());
				else
					whereClause += " and    tblTransferOrder.OldWarehouseID = " + getWarehouseID ((String) warehouseParam.getSelectedItem ());
			}
			if (brandParam.getSelectedIndex () > 0)
			{
				if (whereClause == null)
					whereClause = " where   tblProduct.BrandID = " + getBrandID ((String) brandParam.getSelectedItem ());
				else
					whereClause += " and    tblProduct.BrandID = " + getBrandID ((String) brandParam.getSelectedItem ());
			}
			if (productCategoryParam.getSelectedIndex () > 0)
			{
				if (whereClause == null)
					whereClause = " where   tblProduct.ProductCategoryID = " + getProductCategoryID ((String) productCategoryParam.getSelectedItem ());
				else
					whereClause += " and    tblProduct.ProductCategoryID = " + getProductCategoryID ((String) productCategoryParam.getSelectedItem ());
			}
			if (whereClause != null)
				query += whereClause;
			try 
			{
				ResultSet resultSet = DatabaseManager.executeQuery ("db_statement", query);
				if (resultSet.next ())
				{	
					int numRecords = resultSet.getInt (1);
					numberOfRecords += numRecords;
				}
				resultSet.close ();
			} 
			catch (SQLException ex) 
			{
				throw new Exception (ex.getMessage () + " [" + ex.getSQLState () + "] Database error code:" + ex.getErrorCode ());
			} // catch
		} // init

		/**
		 * Writes text through an XSSFRichTextString and applies the shared style. The column is a
		 * short, matching the casts at every call.
		 */
		private XSSFCell setCell (XSSFRow row, short column, XSSFCellStyle style, String value)
		{
			XSSFCell cell = row.createCell (column);
			cell.setCellValue (new XSSFRichTextString (value));
			cell.setCellStyle (style);
			return cell;
		} // setCell (String)

		/**
		 * The int case and bottle counts passed here widen to float and are stored as numeric
		 * cells, so the SUM totals and the "#,###" format apply to them. A float holds every
		 * integer exactly up to 16,777,216.
		 */
		private XSSFCell setCell (XSSFRow row, short column, XSSFCellStyle style, float value)
		{
			XSSFCell cell = row.createCell (column);
			cell.setCellValue (value);
			cell.setCellStyle (style);
			return cell;
		} // setCell (float)

		private XSSFCell setCell (XSSFRow row, short column, XSSFCellStyle style, boolean value)
		{
			XSSFCell cell = row.createCell (column);
			cell.setCellValue (value);
			cell.setCellStyle (style);
			return cell;
		} // setCell (boolean)

		/**
		 * The formula is given without a leading "=", for example "SUM(F6:F8)".
		 */
		private XSSFCell setCellFormula (XSSFRow row, short column, XSSFCellStyle style, String formula)
		{
			XSSFCell cell = row.createCell (column);
			cell.setCellFormula (formula);
			cell.setCellStyle (style);
			return cell;
		} // setCellFormula

		/**
		 * Builds every cell style once per workbook, and all cells share them instead of getting a
		 * style each, which keeps the workbook's style table small. It reads titleFont, normalFont
		 * and boldFont, so createFile must create those first. Every style has thin borders on all
		 * four sides. The top vertical alignment keeps a short cell level with the top of a
		 * neighbour whose wrapped text takes several lines.
		 */
		private void setCellStyles (String amountFormat)
		{
			XSSFDataFormat amntFormat = workBook.createDataFormat ();
			XSSFDataFormat pctFormat = workBook.createDataFormat ();
			titleStyle = workBook.createCellStyle ();
			titleStyle.setFont (titleFont);
			titleStyle.setWrapText (true);
			titleStyle.setBorderTop (CellStyle.BORDER_THIN);
			titleStyle.setBorderBottom (CellStyle.BORDER_THIN);
			titleStyle.setBorderLeft (CellStyle.BORDER_THIN);
			titleStyle.setBorderRight (CellStyle.BORDER_THIN);
			titleCenterStyle = workBook.createCellStyle ();
			titleCenterStyle.setFont (titleFont);
			titleCenterStyle.setWrapText (true);
			titleCenterStyle.setBorderTop (CellStyle.BORDER_THIN);
			titleCenterStyle.setBorderBottom (CellStyle.BORDER_THIN);
			titleCenterStyle.setBorderLeft (CellStyle.BORDER_THIN);
			titleCenterStyle.setBorderRight (CellStyle.BORDER_THIN);
			titleCenterStyle.setAlignment (CellStyle.ALIGN_CENTER);
			normalStyle = workBook.createCellStyle ();
			normalStyle.setFont (normalFont);
			normalStyle.setBorderTop (CellStyle.BORDER_THIN);
			normalStyle.setBorderBottom (CellStyle.BORDER_THIN);
			normalStyle.setBorderLeft (CellStyle.BORDER_THIN);
			normalStyle.setBorderRight (CellStyle.BORDER_THIN);
			normalStyle.setVerticalAlignment (CellStyle.VERTICAL_TOP);
			normalCenterStyle = workBook.createCellStyle ();
			normalCenterStyle.setFont (normalFont);
			normalCenterStyle.setBorderTop (CellStyle.BORDER_THIN);
			normalCenterStyle.setBorderBottom (CellStyle.BORDER_THIN);
			normalCenterStyle.setBorderLeft (CellStyle.BORDER_THIN);
			normalCenterStyle.setBorderRight (CellStyle.BORDER_THIN);
			normalCenterStyle.setAlignment (CellStyle.ALIGN_CENTER);
			normalCenterStyle.setVerticalAlignment (CellStyle.VERTICAL_TOP);
			normalRightStyle = workBook.createCellStyle ();
			normalRightStyle.setFont (normalFont);
			normalRightStyle.setBorderTop (CellStyle.BORDER_THIN);
			normalRightStyle.setBorderBottom (CellStyle.BORDER_THIN);
			normalRightStyle.setBorderLeft (CellStyle.BORDER_THIN);
			normalRightStyle.setBorderRight (CellStyle.BORDER_THIN);
			normalRightStyle.setAlignment (CellStyle.ALIGN_RIGHT);
			normalRightStyle.setVerticalAlignment (CellStyle.VERTICAL_TOP);
			boldRightStyle = workBook.createCellStyle ();
			boldRightStyle.setFont (boldFont);
			boldRightStyle.setBorderTop (CellStyle.BORDER_THIN);
			boldRightStyle.setBorderBottom (CellStyle.BORDER_THIN);
			boldRightStyle.setBorderLeft (CellStyle.BORDER_THIN);
			boldRightStyle.setBorderRight (CellStyle.BORDER_THIN);
			boldRightStyle.setAlignment (CellStyle.ALIGN_RIGHT);
			boldRightStyle.setVerticalAlignment (CellStyle.VERTICAL_TOP);
			wrapStyle = workBook.createCellStyle ();
			wrapStyle.setFont (normalFont);
			wrapStyle.setWrapText (true);
			wrapStyle.setBorderTop (CellStyle.BORDER_THIN);
			wrapStyle.setBorderBottom (CellStyle.BORDER_THIN);
			wrapStyle.setBorderLeft (CellStyle.BORDER_THIN);
			wrapStyle.setBorderRight (CellStyle.BORDER_THIN);
			wrapStyle.setVerticalAlignment (CellStyle.VERTICAL_TOP);
			amountStyle = workBook.createCellStyle ();
			amountStyle.setFont (normalFont);
			// The caller supplies "#,##0.00", so the value 1234.5 displays as "1,234.50". The
			// count columns use "#,###" instead.
			amountStyle.setDataFormat (amntFormat.getFormat (amountFormat));
			amountStyle.setBorderTop (CellStyle.BORDER_THIN);
			amountStyle.setBorderBottom (CellStyle.BORDER_THIN);
			amountStyle.setBorderLeft (CellStyle.BORDER_THIN);
			amountStyle.setBorderRight (CellStyle.BORDER_THIN);
			amountStyle.setVerticalAlignment (CellStyle.VERTICAL_TOP);
			boldAmountStyle = workBook.createCellStyle ();
			boldAmountStyle.setFont (boldFont);
			boldAmountStyle.setDataFormat (amntFormat.getFormat (amountFormat));
			boldAmountStyle.setBorderTop (CellStyle.BORDER_THIN);
			boldAmountStyle.setBorderBottom (CellStyle.BORDER_THIN);
			boldAmountStyle.setBorderLeft (CellStyle.BORDER_THIN);
			boldAmountStyle.setBorderRight (CellStyle.BORDER_THIN);
			boldAmountStyle.setVerticalAlignment (CellStyle.VERTICAL_TOP);
			numberStyle = workBook.createCellStyle ();
			numberStyle.setFont (normalFont);
			numberStyle.setDataFormat (amntFormat.getFormat ("#,###"));
			numberStyle.setBorderTop (CellStyle.BORDER_THIN);
			numberStyle.setBorderBottom (CellStyle.BORDER_THIN);
			numberStyle.setBorderLeft (CellStyle.BORDER_THIN);
			numberStyle.setBorderRight (CellStyle.BORDER_THIN);
			numberStyle.setVerticalAlignment (CellStyle.VERTICAL_TOP);
			percentStyle = workBook.createCellStyle ();
			percentStyle.setFont (normalFont);
			percentStyle.setDataFormat (pctFormat.getFormat ("0%"));
			percentStyle.setBorderTop (CellStyle.BORDER_THIN);
			percentStyle.setBorderBottom (CellStyle.BORDER_THIN);
			percentStyle.setBorderLeft (CellStyle.BORDER_THIN);
			percentStyle.setBorderRight (CellStyle.BORDER_THIN);
			percentStyle.setVerticalAlignment (CellStyle.VERTICAL_TOP);
		} // setCellStyles

		private File createFile () throws Exception
		{
			int rowId = 0;
			// Params.getReportFile supplies the target file, which is stored in the outer field
			// for exportCompleted.
			exportFile = Params.getReportFile ("Back Orders");
			workBook = new XSSFWorkbook ();
			// Products is created first so it becomes the first tab, but it is filled last because
			// its totals come from both order sheets.
			workSheetProducts = workBook.createSheet ("Products");
			workSheetSalesOrders = workBook.createSheet ("Sales Back Orders");
			workSheetTransferOrders = workBook.createSheet ("Transfer Back Orders");
			titleFont = workBook.createFont ();
			titleFont.setFontName ("Tahoma");
			titleFont.setFontHeightInPoints ((short) 8);
			titleFont.setBoldweight (XSSFFont.BOLDWEIGHT_BOLD);
			normalFont = workBook.createFont ();
			normalFont.setFontName ("Tahoma");
			normalFont.setFontHeightInPoints ((short) 8);
			boldFont = workBook.createFont ();
			boldFont.setFontName ("Tahoma");
			boldFont.setFontHeightInPoints ((short) 8);
			boldFont.setBoldweight (XSSFFont.BOLDWEIGHT_BOLD);
			String amountFormat = "#,##0.00";
			setCellStyles (amountFormat);
			createSalesOrderTab ();
			createTransferOrderTab ();
			// After a cancel, the method returns before the Products sheet is filled or any file
			// is written, so exportCompleted stays false.
			if (!keepRunning)
				return (null);
			rowId = 0;
			row = workSheetProducts.createRow (rowId);
			// The title spans columns 0 and 1. Column 1 gets an empty string with the same style
			// so the border covers the whole merged area.
			workSheetProducts.addMergedRegion (new CellRangeAddress (rowId, rowId, 0, 1)); 
			setCell (row, (short) 0, titleStyle, "Harbourview Trading - Products On Back Order");
			setCell (row, (short) 1, titleStyle, "");
			rowId++;
			// The second increment leaves row 1 blank between the title and the column headers.
			rowId++;
			row = workSheetProducts.createRow (rowId);
			setCell (row, (short) 0, titleCenterStyle, "Product Code");
			setCell (row, (short) 1, titleCenterStyle, "Name");
			setCell (row, (short) 2, titleCenterStyle, "Num Cases");
			setCell (row, (short) 3, titleCenterStyle, "Num Bottles");
			rowId++;
			// Each product appears once with its summed counts. For example, 3 cases from a sales
			// row and 2 from a transfer row for the same product ID show as 5.
			for (int i = 0; i < backOrderProducts.size (); i++)
			{
				row = workSheetProducts.createRow (rowId);
				setCell (row, (short) 0, normalCenterStyle, backOrderProducts.elementAt (i).getProductCode ());
				setCell (row, (short) 1, wrapStyle, backOrderProducts.elementAt (i).getProductName ());
				setCell (row, (short) 2, numberStyle, backOrderProducts.elementAt (i).getCasesOrdered ());
				setCell (row, (short) 3, numberStyle, backOrderProducts.elementAt (i).getBottlesOrdered ());
				rowId++;
			}
			// Column widths are in 1/256 of a character width, so 15 * 256 is about 15 characters.
			workSheetProducts.setColumnWidth (0, 15 * 256);
			workSheetProducts.setColumnWidth (1, 45 * 256);
			workSheetProducts.setColumnWidth (2, 10 * 256);
			workSheetProducts.setColumnWidth (3, 10 * 256);
			// Set the print area and footers for worksheet.
			int currentYear = Params.getCurrentDate ().get (Calendar.YEAR);
			workSheetProducts.getFooter ().setLeft ("Copyright Harbourview Trading " + currentYear);
			workSheetProducts.setDisplayGridlines (false);
			workSheetProducts.setAutobreaks (true);
			workSheetProducts.setFitToPage (true);
			// Fit to page with width 1 and height 200: the sheet prints one page wide and up to
			// 200 pages tall.
			workSheetProducts.getPrintSetup ().setFitWidth ((short) 1);
			workSheetProducts.getPrintSetup ().setFitHeight ((short) 200);
			workSheetProducts.getPrintSetup ().setLandscape (true);
			workSheetProducts.getPrintSetup ().setPaperSize (HSSFPrintSetup.A4_PAPERSIZE);
			// Sheet index 0 is Products. Column 0 and rows 0 to 2 (title, blank row, column
			// headers) repeat on every printed page.
			workBook.setRepeatingRowsAndColumns (0,0,0,0,2);
			// Write the workbook out to the export file.
			FileOutputStream fileOut = new FileOutputStream (exportFile.getPath ());
			try
			{
				workBook.write (fileOut);
			}
			finally
			{
				fileOut.close ();
			}
			exportCompleted = true;
			return (exportFile);
		} // createFile

		/**
		 * Writes one group per warehouse: a merged warehouse title, a blank row, column headers,
		 * one row per back-ordered item, and a Total row with SUM formulas. The same loop also
		 * adds each item into backOrderProducts. A cancel returns in the middle of the loop,
		 * before the last total and the column widths are set.
		 */
		private void createSalesOrderTab () throws Exception
		{
			int rowId = 0;
			// This field is never added to the dialog. Each row's date is set into it, and its
			// text, in the configured display format, goes into the Date column.
			LightDateField orderPlacedDate = new LightDateField ();
			orderPlacedDate.setDisplayFormat (Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			// Create the Sales Back Orders tab
			row = workSheetSalesOrders.createRow (rowId);
			workSheetSalesOrders.addMergedRegion (new CellRangeAddress (rowId, rowId, 0, 1)); 
			setCell (row, (short) 0, titleStyle, "Harbourview Trading - Sales Back Orders");
			setCell (row, (short) 1, titleStyle, "");
			rowId++;
			rowId++;
			// A warehouse ID of 0 means no group is open yet. firstWarehouseRow holds the 1-based
			// spreadsheet row number of the open group's first data line, for use in the SUM
			// range.
			long currWarehouseID = 0;
			int firstWarehouseRow = 0;
			String query = " select tblWarehouse.ID, "
					+ "       tblWarehouse.Name, "
					+ "       tblProduct.ID, "
					+ "       tblProduct.ProductCode, "
					+ "       tblProduct.ProductName, "
					+ "       tblCustomer.TradingName, "
					+ "       tblSalesOrder.SalesOrderNumber, "
					+ "       tblSalesOrder.OrderPlacedDate, "
					+ "       tblSalesOrderItem.CasesOrdered, "
					+ "       tblSalesOrderItem.BottlesOrdered "
				+ "from "
				+ "  (((tblSalesOrderItem left join tblSalesOrder on "
						+ "    tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID) "
					+ "left join tblWarehouse on "
						+ "    tblWarehouse.ID = tblSalesOrder.WarehouseID) "
					+ "left join tblProduct on "
						+ "    tblProduct.ID = tblSalesOrderItem.ProductID) "
					+ "left join tblCustomer on "
						+ "    tblCustomer.ID = tblSalesOrder.CustomerID";
			String whereClause = " where  tblSalesOrder.BackOrder = 'T' "
				+ "and    tblSalesOrderItem.StockItemID = 0";
			if (warehouseParam.getSelectedIndex () > 0)
			{
				if (whereClause == null)
					whereClause = " where   tblWarehouse.ID = " + getWarehouseID ((String) warehouseParam.getSelectedItem ());
				else
					whereClause += " and    tblWarehouse.ID = " + getWarehouseID ((String) warehouseParam.getSelectedItem ());
			}
			if (brandParam.getSelectedIndex () > 0)
			{
				if (whereClause == null)
					whereClause = " where   tblProduct.BrandID = " + getBrandID ((String) brandParam.getSelectedItem ());
				else
					whereClause += " and    tblProduct.BrandID = " + getBrandID ((String) brandParam.getSelectedItem ());
			}
			if (productCategoryParam.getSelectedIndex () > 0)
			{
				if (whereClause == null)
					whereClause = " where   tblProduct.ProductCategoryID = " + getProductCategoryID ((String) productCategoryParam.getSelectedItem ());
				else
					whereClause += " and    tblProduct.ProductCategoryID = " + getProductCategoryID ((String) productCategoryParam.getSelectedItem ());
			}
			if (whereClause != null)
				query += whereClause;
			// Sorting by warehouse name keeps each warehouse's rows together, which the
			// group-break test below relies on; within a group, rows follow product code.
			query += " order by tblWarehouse.Name, tblProduct.ProductCode";
			ResultSet resultSet = null;
			try 
			{
				resultSet = DatabaseManager.executeQuery ("db_statement", query);
				while (resultSet.next ())
				{	
					// getLong returns 0 for SQL NULL. A row read as warehouse 0 matches the
					// starting value, so if it comes first it gets no header of its own.
					long warehouseID = resultSet.getLong (1);
					String warehouseName = resultSet.getString (2);
					long productID = resultSet.getLong (3);
					String productCode = resultSet.getString (4);
					String productName = resultSet.getString (5);
					String customerName = resultSet.getString (6);
					String salesOrderNumber = resultSet.getString (7);
					orderPlacedDate.setDate (resultSet.getDate (8));
					int casesOrdered = resultSet.getInt (9);
					int bottlesOrdered = resultSet.getInt (10);
					if (warehouseName != null)
						warehouseName = warehouseName.trim ();			
					if (productCode != null)
						productCode = productCode.trim ();			
					if (productName != null)
						productName = productName.trim ();			
					if (customerName != null)
						customerName = customerName.trim ();			
					if (salesOrderNumber != null)
						salesOrderNumber = salesOrderNumber.trim ();			

					// Check for the thread being cancelled.
					if (!keepRunning)
						return;
					// Linear search by product ID. A match adds this row's cases and bottles to
					// the stored totals; otherwise a new entry is appended.
					boolean exists = false;
					for (int i = 0; i < backOrderProducts.size (); i++)
					{
						if (backOrderProducts.elementAt (i).getProductID () == productID)
						{
							backOrderProducts.elementAt (i).setCasesOrdered (backOrderProducts.elementAt (i).getCasesOrdered () + casesOrdered);
							backOrderProducts.elementAt (i).setBottlesOrdered (backOrderProducts.elementAt (i).getBottlesOrdered () + bottlesOrdered);
							exists = true;
							break;
						}
					}	
					if (!exists)
						backOrderProducts.addElement (new BackOrderProduct (productID, productCode, productName, casesOrdered, bottlesOrdered));

					// Trace of the first group: the title is on row 0, the warehouse header on row
					// 2, the column headers on row 4, and data starts at 0-based row 5, which is
					// spreadsheet row 6. With data on rows 5 to 7, rowId ends at 8. The next
					// warehouse then puts its Total on row 9 with SUM(F6:F8), leaves row 8 blank,
					// and starts its own header on row 11.
					if (warehouseID != currWarehouseID)
					{
						if (currWarehouseID != 0)
						{
							rowId++;
							row = workSheetSalesOrders.createRow (rowId);
							setCell (row, (short) 4, normalStyle, "Total:");
							// Columns F and G are index 5 and 6 (cases and bottles). rowId - 1 is
							// the 1-based number of the last data row, because rowId was just
							// advanced past one blank row.
							setCellFormula (row, (short) 5, amountStyle, "SUM(F" + firstWarehouseRow + ":F" + (rowId - 1) + ")");
							setCellFormula (row, (short) 6, amountStyle, "SUM(G" + firstWarehouseRow + ":G" + (rowId - 1) + ")");
							rowId++;
							rowId++;
						}
						// Create the warehouses header.
						row = workSheetSalesOrders.createRow (rowId);
						workSheetSalesOrders.addMergedRegion (new CellRangeAddress (rowId, rowId, 0, 1)); 
						setCell (row, (short) 0, titleStyle, warehouseName);
						setCell (row, (short) 1, titleStyle, "");
						rowId++;
						rowId++;
						// Create the transaction header.
						row = workSheetSalesOrders.createRow (rowId);
						setCell (row, (short) 0, titleCenterStyle, "Product Code");
						setCell (row, (short) 1, titleCenterStyle, "Name");
						setCell (row, (short) 2, titleCenterStyle, "Customer");
						setCell (row, (short) 3, titleCenterStyle, "Sales Order");
						setCell (row, (short) 4, titleCenterStyle, "Date");
						setCell (row, (short) 5, titleCenterStyle, "Num Cases");
						setCell (row, (short) 6, titleCenterStyle, "Num Bottles");
						rowId++;
						// rowId is 0-based, while spreadsheet references are 1-based, hence the +
						// 1.
						firstWarehouseRow = rowId + 1;
					} // if (warehouseID != currWarehouseID)
					currWarehouseID = warehouseID;
					// Fill in the back order data row.
					row = workSheetSalesOrders.createRow (rowId);
					setCell (row, (short) 0, normalCenterStyle, productCode);
					setCell (row, (short) 1, wrapStyle, productName);
					setCell (row, (short) 2, wrapStyle, customerName);
					setCell (row, (short) 3, normalCenterStyle, salesOrderNumber);
					setCell (row, (short) 4, normalCenterStyle, orderPlacedDate.getText ());
					setCell (row, (short) 5, numberStyle, casesOrdered);
					setCell (row, (short) 6, numberStyle, bottlesOrdered);
					rowId++;
					recordCount++;
					setProgress ();
					// A pause of at least one nanosecond per row, giving other threads, such as
					// the event queue painting the progress, a chance to run.
					sleep (0, 1);
				} // while
				resultSet.close ();
			} 
			catch (SQLException ex) 
			{
				// SQL errors are rewrapped with state and code; any other exception passes through
				// unchanged. The finally block closes the result set on every path, including the
				// cancel return, and under JDBC closing an already closed ResultSet has no effect.
				throw new Exception (ex.getMessage () + " [" + ex.getSQLState () + "] Database error code:" + ex.getErrorCode ());
			}
			catch (Exception e)
			{
				throw e;
			}
			finally
			{
				if (resultSet != null)
					resultSet.close ();
			}
			// The last group's Total is written only if at least one row was read; with no rows
			// the sheet holds just its title.
			if (currWarehouseID != 0)
			{
				rowId++;
				row = workSheetSalesOrders.createRow (rowId);
				setCell (row, (short) 4, normalStyle, "Total:");
				setCellFormula (row, (short) 5, amountStyle, "SUM(F" + firstWarehouseRow + ":F" + (rowId - 1) + ")");
				setCellFormula (row, (short) 6, amountStyle, "SUM(G" + firstWarehouseRow + ":G" + (rowId - 1) + ")");
			} // if (currWarehouseID != 0)
			workSheetSalesOrders.setColumnWidth (0, 15 * 256);
			workSheetSalesOrders.setColumnWidth (1, 45 * 256);
			workSheetSalesOrders.setColumnWidth (2, 40 * 256);
			workSheetSalesOrders.setColumnWidth (3, 15 * 256);
			workSheetSalesOrders.setColumnWidth (4, 15 * 256);
			workSheetSalesOrders.setColumnWidth (5, 10 * 256);
			workSheetSalesOrders.setColumnWidth (6, 10 * 256);
			// Set the print area and footers for worksheet.
			int currentYear = Params.getCurrentDate ().get (Calendar.YEAR);
			workSheetSalesOrders.getFooter ().setLeft ("Copyright Harbourview Trading " + currentYear);
			workSheetSalesOrders.setDisplayGridlines (false);
			workSheetSalesOrders.setAutobreaks (true);
			workSheetSalesOrders.setFitToPage (true);
			workSheetSalesOrders.getPrintSetup ().setFitWidth ((short) 1);
			workSheetSalesOrders.getPrintSetup ().setFitHeight ((short) 200);
			workSheetSalesOrders.getPrintSetup ().setLandscape (true);
			workSheetSalesOrders.getPrintSetup ().setPaperSize (HSSFPrintSetup.A4_PAPERSIZE);
		} // createSalesOrderTab

		/**
		 * Works like createSalesOrderTab for transfer order items. Rows are grouped by the
		 * warehouse joined through OldWarehouseID. The Customer column comes from the
		 * ReserveCustomerID of the warehouse joined through WarehouseID. Because the same
		 * backOrderProducts vector is used, the Products sheet combines both kinds of order.
		 */
		private void createTransferOrderTab () throws Exception
		{
			int rowId = 0;
			LightDateField orderPlacedDate = new LightDateField ();
			orderPlacedDate.setDisplayFormat (Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			// Create the transfer back orders workSheet.
			row = workSheetTransferOrders.createRow (rowId);
			workSheetTransferOrders.addMergedRegion (new CellRangeAddress (rowId, rowId, 0, 1)); 
			setCell (row, (short) 0, titleStyle, "Harbourview Trading - Transfer Back Orders");
			setCell (row, (short) 1, titleStyle, "");
			rowId++;
			rowId++;
			long currWarehouseID = 0;
			int firstWarehouseRow = 0;
			// Get the info for product transfer order items which are on back order.
			String query = " select OldWarehouse.ID, "
					+ "       OldWarehouse.Name, "
					+ "       tblProduct.ID, "
					+ "       tblProduct.ProductCode, "
					+ "       tblProduct.ProductName, "
					+ "       tblCustomer.TradingName, "
					+ "       tblTransferOrder.TransferOrderNumber, "
					+ "       tblTransferOrder.OrderPlacedDate, "
					+ "       tblTransferOrderItem.CasesRequested, "
					+ "       tblTransferOrderItem.BottlesRequested "
				+ "from "
				+ "  ((((tblTransferOrderItem left join tblTransferOrder on "
						+ "    tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID) "
					+ "left join tblWarehouse as OldWarehouse on "
						+ "    OldWarehouse.ID = tblTransferOrder.OldWarehouseID) "
					+ "left join tblWarehouse as NewWarehouse on "
						+ "    NewWarehouse.ID = tblTransferOrder.WarehouseID) "
					+ "left join tblProduct on "
						+ "    tblProduct.ID = tblTransferOrderItem.ProductID) "
					+ "left join tblCustomer on "
						+ "    tblCustomer.ID = NewWarehouse.ReserveCustomerID";
			String whereClause = " where  tblTransferOrder.BackOrder = 'T' "
				+ "and    tblTransferOrderItem.OldStockItemID = 0";
			if (warehouseParam.getSelectedIndex () > 0)
			{
				if (whereClause == null)
					whereClause = " where   OldWarehouse.ID = " + getWarehouseID ((String) warehouseParam.getSelectedItem ());
				else
					whereClause += " and    OldWarehouse.ID = " + getWarehouseID ((String) warehouseParam.getSelectedItem ());
			}
			if (brandParam.getSelectedIndex () > 0)
			{
				if (whereClause == null)
					whereClause = " where   tblProduct.BrandID = " + getBrandID ((String) brandParam.getSelectedItem ());
				else
					whereClause += " and    tblProduct.BrandID = " + getBrandID ((String) brandParam.getSelectedItem ());
			}
			if (productCategoryParam.getSelectedIndex () > 0)
			{
				if (whereClause == null)
					whereClause = " where   tblProduct.ProductCategoryID = " + getProductCategoryID ((String) productCategoryParam.getSelectedItem ());
				else
					whereClause += " and    tblProduct.ProductCategoryID = " + getProductCategoryID ((String) productCategoryParam.getSelectedItem ());
			}
			if (whereClause != null)
				query += whereClause;
			// The sort matches the group-break logic: each warehouse's rows stay together, ordered
			// by product code within it.
			query += " order by OldWarehouse.Name, tblProduct.ProductCode";
			ResultSet resultSet = null;
			try
			{
				resultSet = DatabaseManager.executeQuery ("db_statement", query);
				while (resultSet.next ())
				{	
					long warehouseID = resultSet.getLong (1);
					String warehouseName = resultSet.getString (2);
					long productID = resultSet.getLong (3);
					String productCode = resultSet.getString (4);
					String productName = resultSet.getString (5);
					String customerName = resultSet.getString (6);
					// In this method salesOrderNumber holds the transfer order number, and the two
					// counts hold CasesRequested and BottlesRequested.
					String salesOrderNumber = resultSet.getString (7);
					orderPlacedDate.setDate (resultSet.getDate (8));
					int casesOrdered = resultSet.getInt (9);
					int bottlesOrdered = resultSet.getInt (10);
					if (warehouseName != null)
						warehouseName = warehouseName.trim ();			
					if (productCode != null)
						productCode = productCode.trim ();			
					if (productName != null)
						productName = productName.trim ();			
					if (customerName != null)
						customerName = customerName.trim ();			
					if (salesOrderNumber != null)
						salesOrderNumber = salesOrderNumber.trim ();			

					// Check if the thread has been cancelled.
					if (!keepRunning)
						return;
					boolean exists = false;
					// Adds onto totals that may already hold sales rows for the same product ID.
					for (int i = 0; i < backOrderProducts.size (); i++)
					{
						if (backOrderProducts.elementAt (i).getProductID () == productID)
						{
							backOrderProducts.elementAt (i).setCasesOrdered (backOrderProducts.elementAt (i).getCasesOrdered () + casesOrdered);
							backOrderProducts.elementAt (i).setBottlesOrdered (backOrderProducts.elementAt (i).getBottlesOrdered () + bottlesOrdered);
							exists = true;
							break;
						}
					}	
					if (!exists)
						backOrderProducts.addElement (new BackOrderProduct (productID, productCode, productName, casesOrdered, bottlesOrdered));

					// The group layout and row arithmetic are the same as in createSalesOrderTab,
					// so SUM ranges such as SUM(F6:F8) are worked out the same way.
					if (warehouseID != currWarehouseID)
					{
						if (currWarehouseID != 0)
						{
							rowId++;
							row = workSheetTransferOrders.createRow (rowId);
							setCell (row, (short) 4, normalStyle, "Total:");
							setCellFormula (row, (short) 5, amountStyle, "SUM(F" + firstWarehouseRow + ":F" + (rowId - 1) + ")");
							setCellFormula (row, (short) 6, amountStyle, "SUM(G" + firstWarehouseRow + ":G" + (rowId - 1) + ")");
							rowId++;
							rowId++;
						}
						// Create the warehouses header.
						row = workSheetTransferOrders.createRow (rowId);
						workSheetTransferOrders.addMergedRegion (new CellRangeAddress (rowId, rowId, 0, 1)); 
						setCell (row, (short) 0, titleStyle, warehouseName);
						setCell (row, (short) 1, titleStyle, "");
						rowId++;
						rowId++;
						// Create the transaction header.
						row = workSheetTransferOrders.createRow (rowId);
						setCell (row, (short) 0, titleCenterStyle, "Product Code");
						setCell (row, (short) 1, titleCenterStyle, "Name");
						setCell (row, (short) 2, titleCenterStyle, "Customer");
						setCell (row, (short) 3, titleCenterStyle, "Transfer Order");
						setCell (row, (short) 4, titleCenterStyle, "Date");
						setCell (row, (short) 5, titleCenterStyle, "Num Cases");
						setCell (row, (short) 6, titleCenterStyle, "Num Bottles");
						rowId++;
						firstWarehouseRow = rowId + 1;
					} // if (warehouseID != currWarehouseID)
					currWarehouseID = warehouseID;
					// Fill in the back order data row.
					row = workSheetTransferOrders.createRow (rowId);
					setCell (row, (short) 0, normalCenterStyle, productCode);
					setCell (row, (short) 1, wrapStyle, productName);
					setCell (row, (short) 2, wrapStyle, customerName);
					setCell (row, (short) 3, normalCenterStyle, salesOrderNumber);
					setCell (row, (short) 4, normalCenterStyle, orderPlacedDate.getText ());
					setCell (row, (short) 5, numberStyle, casesOrdered);
					setCell (row, (short) 6, numberStyle, bottlesOrdered);
					rowId++;
					// recordCount continues from where the sales sheet left off, so the percentage
					// keeps rising across both sheets.
					recordCount++;
					setProgress ();
					sleep (0, 1);
				} // while
				resultSet.close ();
			} 
			catch (SQLException ex) 
			{
				throw new Exception (ex.getMessage () + " [" + ex.getSQLState () + "] Database error code:" + ex.getErrorCode ());
			}
			catch (Exception e)
			{
				throw e;
			}
			finally
			{
				if (resultSet != null)
					resultSet.close ();
			}
			// A closing Total is written only when this sheet has at least one group.
			if (currWarehouseID != 0)
			{
				rowId++;
				row = workSheetTransferOrders.createRow (rowId);
				setCell (row, (short) 4, normalStyle, "Total:");
				setCellFormula (row, (short) 5, amountStyle, "SUM(F" + firstWarehouseRow + ":F" + (rowId - 1) + ")");
				setCellFormula (row, (short) 6, amountStyle, "SUM(G" + firstWarehouseRow + ":G" + (rowId - 1) + ")");
			} // if (currWarehouseID != 0)
			workSheetTransferOrders.setColumnWidth (0, 15 * 256);
			workSheetTransferOrders.setColumnWidth (1, 45 * 256);
			workSheetTransferOrders.setColumnWidth (2, 40 * 256);
			workSheetTransferOrders.setColumnWidth (3, 15 * 256);
			workSheetTransferOrders.setColumnWidth (4, 15 * 256);
			workSheetTransferOrders.setColumnWidth (5, 10 * 256);
			workSheetTransferOrders.setColumnWidth (6, 10 * 256);
			// Set the print area and footers for worksheet.
			int currentYear = Params.getCurrentDate ().get (Calendar.YEAR);
			workSheetTransferOrders.getFooter ().setLeft ("Copyright Harbourview Trading " + currentYear);
			workSheetTransferOrders.setDisplayGridlines (false);
			workSheetTransferOrders.setAutobreaks (true);
			workSheetTransferOrders.setFitToPage (true);
			workSheetTransferOrders.getPrintSetup ().setFitWidth ((short) 1);
			workSheetTransferOrders.getPrintSetup ().setFitHeight ((short) 200);
			workSheetTransferOrders.getPrintSetup ().setLandscape (true);
			workSheetTransferOrders.getPrintSetup ().setPaperSize (HSSFPrintSetup.A4_PAPERSIZE);
		} // createTransferOrderTab

	} // class WriteFileThread

	/**
	 * Mutable running total for one product, matched by productID. The order-sheet loops read its
	 * counts and write them back with the new row's values added.
	 */
	class BackOrderProduct
	{
		private long productID;
		private String productCode;
		private String productName;
		private int casesOrdered;
		private int bottlesOrdered;

		/**
		 * The fields keep their defaults: 0 for the ID and counts, null for the text.
		 */
		BackOrderProduct ()
		{
		} // Constructor

		BackOrderProduct (long productID, String productCode, String productName, int casesOrdered, int bottlesOrdered)
		{
			this.productID = productID;
			this.productCode = productCode;
			this.productName = productName;
			this.casesOrdered = casesOrdered;
			this.bottlesOrdered = bottlesOrdered;
		} // Constructor	

		public long getProductID ()
		{
			return (productID);
		} // getProductID

		public String getProductCode ()
		{
			return (productCode);
		} // getProductCode

		public String getProductName ()
		{
			return (productName);
		} // getProductName

		public int getCasesOrdered ()
		{
			return (casesOrdered);
		} // getCasesOrdered

		public int getBottlesOrdered ()
		{
			return (bottlesOrdered);
		} // getBottlesOrdered

		/**
		 * Replaces the stored value; callers pass in the old total plus the new row's count.
		 */
		public void setCasesOrdered (int casesOrdered)
		{
			this.casesOrdered = casesOrdered;
		} // setCasesOrdered

		public void setBottlesOrdered (int bottlesOrdered)
		{
			this.bottlesOrdered = bottlesOrdered;
		} // setBottlesOrdered

	} // class BackOrderProduct
	
} // ExportBackOrdersToExcel
