/*
 * Exports the point-of-sale products that match a caller-supplied filter to an Excel workbook,
 * showing a progress dialog while a background thread builds the file. The constructor runs a
 * count query with the same joins and filter, so progress can be shown as a percentage.
 * writeToFile then creates the worker, opens the dialog and reads the outcome once the dialog is
 * gone. The worker reads the products in the chosen sort order, adds two quantity sums for each
 * product, writes one styled row per product with Apache POI and posts progress to the Swing event
 * thread. Closing the dialog cancels the worker through a volatile flag, and the worker disposes
 * the dialog whether it finishes, fails or stops; exportDone, exportError and exportFile carry the
 * result back to writeToFile.
 */
package com.welrira.axiom;

import com.welrira.utils.EscapeDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFBorderFormatting;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPrintSetup;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Used by constructing and then calling writeToFile; the count taken at construction is the
 * denominator for every progress update during the later export.
 */
public class ExportPOSProductsToExcel
{	
	private JFrame parent;
	/**
	 * SQL text appended verbatim right after the from clause of both the count query and the
	 * export query, so it must supply its own leading space and where keyword; null means no
	 * filter.
	 */
	private String whereClause;
	/**
	 * Picks the order by column: 0 code, 1 description, 2 supplier name, 3 brand name, 4 category
	 * name; any other value leaves the query unsorted.
	 */
	private int sortColumn;
	/**
	 * Appended as given after the sort column, and only when sortColumn is 0 to 4.
	 */
	private String sortDirection;
	
	/**
	 * Filled by init from the count query and used as the divisor in setProgress.
	 */
	private int numberOfRecords = 0;
	/**
	 * Rows written so far; only the worker thread increments it.
	 */
	private int recordCount = 0;
	
	/**
	 * Created in writeToFile before the dialog is built, so the window listeners find it set.
	 */
	private WriteFileThread writeFileThread = null;
	private EscapeDialog dialog;
	private JProgressBar progressBar;
	private JLabel progressLabel;
	
	/**
	 * Set by the worker at the start of createFile; writeToFile hands it back only when exportDone
	 * is true.
	 */
	private File exportFile = null;
	/**
	 * The worker's failure, kept only when the export was not cancelled; writeToFile rethrows it.
	 */
	private Exception exportError = null;
	/**
	 * Written by the worker before it disposes the dialog and read by writeToFile afterwards; true
	 * only when createFile ran to its end without a cancel.
	 */
	private volatile boolean exportDone = false;
	
	/*---------------------------------------------
	 * ExportPOSProductsToExcel
	 ---------------------------------------------*/
	public ExportPOSProductsToExcel(JFrame parent, String whereClause, int sortColumn, String sortDirection)
	throws Exception
	{
		this.parent = parent;
		this.whereClause = whereClause;
		this.sortColumn = sortColumn;
		this.sortDirection = sortDirection;
		
		// Counting here makes a database failure reach the caller from the constructor, before any
		// dialog or thread exists.
		try
		{		
			init();
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/*---------------------------------------------
	 * init
	 ---------------------------------------------*/
	private void init()
	throws Exception
	{
		/*
		 * Get number of products that match the criteria
		 */
		String query  =     " select count(*)"
				+ " from   ((tblPOSProduct left join tblSupplier on"
				+ "     tblSupplier.ID = tblPOSProduct.SupplierID) left join tblBrand on"
				+ "     tblBrand.ID = tblPOSProduct.BrandID) left join tblPOSProductCategory on"
				+ "     tblPOSProductCategory.ID = tblPOSProduct.POSProductCategoryID";
		
		// The same filter is appended in createFile, so the count matches the rows the export will
		// read.
		if (whereClause != null)
			query += whereClause;				

		try 
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

			// count(*) without grouping yields one row; when nothing matches, numberOfRecords
			// stays 0 and the export writes only the title and headings.
			if (resultSet.next())
				numberOfRecords = resultSet.getInt(1);

			resultSet.close();
		}
		catch (SQLException ex)
		{
			// The SQLException is rewrapped as a plain Exception whose message carries the SQL
			// state in brackets and the vendor error code, so callers handle one exception type.
			throw new Exception(ex.getMessage() 
					+ " [" + ex.getSQLState() + "] Database error code:" 
					+ ex.getErrorCode());							
		}
	}

	/*---------------------------------------------
	 * writeToFile
	 ---------------------------------------------*/
	public File writeToFile()
	throws Exception
	{
		// A fresh worker for each call; it is not started here but from windowOpened.
		writeFileThread = new WriteFileThread();
		// The outcome checks below rely on this call returning only after the dialog has gone
		// away, which the worker's dispose in run brings about.
		progressDialog();
		
		// The dialog is gone: a failure is thrown, and a closed dialog gives no file.
		if (exportError != null)
			throw exportError;
		return exportDone ? exportFile : null;
	}
	
	/*---------------------------------------------
	 * progressDialog
	 ---------------------------------------------*/
	private void progressDialog()
	{       
		dialog = new EscapeDialog(parent, "Export POS Products", true);

		dialog.addWindowListener(new WindowAdapter() 
		{
			// The worker starts once the dialog is showing, so its dispose at the end always finds it.
			public void windowOpened(WindowEvent e) { writeFileThread.start(); }
			// A close request sets the cancel flag; the worker sees it before writing its next row
			// and then disposes the dialog itself.
			public void windowClosing(WindowEvent e)
			{
				if (writeFileThread != null)
					writeFileThread.cancel();
			}

			// Also fires after the worker's own dispose; by then run has already stored
			// exportDone, so this late cancel changes nothing.
			public void windowClosed(WindowEvent e)
			{
				if (writeFileThread != null)
					writeFileThread.cancel();
			}
		});

		// The range 0 to 100 lets setProgress pass a whole percentage straight in; the painted
		// string is replaced with that number plus a percent sign.
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		progressBar.setPreferredSize(new Dimension(400, 25));
		progressBar.setStringPainted(true);

		// A single space gives the label a text height at the first pack, before any count
		// arrives.
		progressLabel = new JLabel(" ");
		progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));	
		progressLabel.setForeground(Color.black);

		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		progressPanel.add(progressBar);

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		labelPanel.add(progressLabel);

		/*------------------------------------------
		 * Create VerticalBox holding the progress bar and label
		 -------------------------------------------*/
		Box detailBox = Box.createVerticalBox();

		Box progressBox = Box.createHorizontalBox();
		Box labelBox = Box.createHorizontalBox();

		progressBox.add(progressPanel);
		labelBox.add(labelPanel);

		// Bar on top, a 10 pixel gap, then the label.
		detailBox.add(progressBox);
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(labelBox);

		dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		dialog.getContentPane().add(detailBox); 

		// pack sizes the dialog from the 400 by 25 bar and the label before the centring below.
		dialog.pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		// getSize returns a copy, so these clamps change only the centring arithmetic, not the
		// dialog; on a 1080 pixel high screen a 1200 pixel high dialog is placed as if 540 high,
		// at y = (1080 - 540) / 2 = 270.
		if (dialogSize.height > screenSize.height)
			dialogSize.height = screenSize.height / 2;
		if (dialogSize.width > screenSize.width)
			dialogSize.width = screenSize.width;
		
		// Centres on the screen: a 500 by 100 dialog on a 1920 by 1080 screen goes to (710, 490).
		dialog.setLocation((screenSize.width-dialogSize.width)/2, (screenSize.height-dialogSize.height)/2);
		dialog.setVisible(true);  // Show it
	}

	/*---------------------------------------------
	 * setProgress
	 ---------------------------------------------*/
	private void setProgress()
	{
		// Rounds the share of rows written to a whole percentage: 37 of 150 is 24.67, shown as 25.
		Double progressPct = new Double(Math.round(((double) recordCount / numberOfRecords) * 100));
		final int progress = progressPct.intValue();
		
        // Default locale formatting adds grouping separators, such as 1,234 in an English locale.
        NumberFormat numberFormat = NumberFormat.getInstance();
		final String labelText = "    " + numberFormat.format(recordCount) + " records exported [out of " + numberFormat.format(numberOfRecords) + "]";
		// This runs on the worker thread, so the Swing updates are queued to the event thread,
		// using values captured in final locals first.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				progressBar.setValue(progress);
				progressBar.setString(progress + "%");
				progressLabel.setText(labelText);
			}
		});
	}
	
	/*---------------------------------------------
	 * WriteFileThread
	 ---------------------------------------------*/
	class WriteFileThread extends Thread
	{
		/**
		 * Cleared by cancel from the event thread and read by the worker once per row, hence
		 * volatile.
		 */
		private volatile boolean keepRunning = true;
		
		/**
		 * The workbook, fonts and styles are built once per export in createFile and setCellStyles
		 * and then shared by all cells, rather than one style per cell.
		 */
		private XSSFWorkbook workBook = null;
		private XSSFSheet workSheet = null;
		/**
		 * The sheet row currently being filled; reassigned for each row written.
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
	
		/*---------------------------------------------
		 * run
		 ---------------------------------------------*/
		public void run()
		{
			try
			{		
				createFile();
				// A cancelled export returns before the file is written, so it is not done.
				exportDone = keepRunning;
			}
			catch (Exception e)
			{
				// The message is printed, and the exception is kept only if the export was not
				// cancelled, so a failure after a close request gives writeToFile a null result
				// rather than an exception.
				System.out.println(e.getMessage());
				if (keepRunning)
					exportError = e;
			}
			// Reached after success, cancellation and failure alike, so the dialog always closes
			// and writeToFile can return.
			dialog.dispose();
		}

		/*---------------------------------------------
		 * cancel
		 ---------------------------------------------*/
		public void cancel()
		{
			// Only sets the flag; the worker checks it once per row, so the current row's two sum
			// queries may still run.
			keepRunning = false;
		}
				
		/*---------------------------------------------
		 * setCell
		 ---------------------------------------------*/
		private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, String value)
		{
			XSSFCell cell = row.createCell(column);
			// Text goes in as a rich text string, making a string cell with the given style.
			cell.setCellValue(new XSSFRichTextString(value));
			cell.setCellStyle(style);
			
			return cell;
		}
		
		/*---------------------------------------------
		 * setCell
		 ---------------------------------------------*/
		private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, float value)
		{
			// The quantity columns pass int values, which widen to float and select this overload,
			// so they become numeric cells.
			XSSFCell cell = row.createCell(column);
			cell.setCellValue(value);
			cell.setCellStyle(style);
			
			return cell;
		}
		
		/*---------------------------------------------
		 * setCell
		 ---------------------------------------------*/
		private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, boolean value)
		{
			XSSFCell cell = row.createCell(column);
			cell.setCellValue(value);
			cell.setCellStyle(style);
			
			return cell;
		}
		
		/*---------------------------------------------
		 * setCellFormula
		 ---------------------------------------------*/
		private XSSFCell setCellFormula(XSSFRow row, short column, XSSFCellStyle style, String formula)
		{
			XSSFCell cell = row.createCell(column);
			// The formula text is given without a leading equals sign, as POI expects.
			cell.setCellFormula(formula);
			cell.setCellStyle(style);
			
			return cell;
		}
	
		/*---------------------------------------------
		 * setCellStyles
		 ---------------------------------------------*/
		private void setCellStyles(String amountFormat)
		{
			// getFormat turns a format pattern into the workbook's format index, registering the
			// pattern on first use.
			XSSFDataFormat amntFormat = workBook.createDataFormat();
			XSSFDataFormat pctFormat = workBook.createDataFormat();
	
			/*---------------------------------------------
			 * Cell styles
			 ---------------------------------------------*/
			titleStyle = workBook.createCellStyle();
			// Every style gets thin borders on all four sides, so the exported block reads as a
			// grid once gridlines are hidden in createFile.
			titleStyle.setFont(titleFont);
			titleStyle.setWrapText(true);
			titleStyle.setBorderTop(XSSFBorderFormatting.BORDER_THIN);
			titleStyle.setBorderBottom(XSSFBorderFormatting.BORDER_THIN);
			titleStyle.setBorderLeft(XSSFBorderFormatting.BORDER_THIN);
			titleStyle.setBorderRight(XSSFBorderFormatting.BORDER_THIN);
	
			titleCenterStyle = workBook.createCellStyle();
			titleCenterStyle.setFont(titleFont);
			titleCenterStyle.setWrapText(true);
			titleCenterStyle.setBorderTop(XSSFBorderFormatting.BORDER_THIN);
			titleCenterStyle.setBorderBottom(XSSFBorderFormatting.BORDER_THIN);
			titleCenterStyle.setBorderLeft(XSSFBorderFormatting.BORDER_THIN);
			titleCenterStyle.setBorderRight(XSSFBorderFormatting.BORDER_THIN);
			// Centred variant, used for the column headings.
			titleCenterStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
	
			normalStyle = workBook.createCellStyle();
			normalStyle.setFont(normalFont);
			normalStyle.setBorderTop(XSSFBorderFormatting.BORDER_THIN);
			normalStyle.setBorderBottom(XSSFBorderFormatting.BORDER_THIN);
			normalStyle.setBorderLeft(XSSFBorderFormatting.BORDER_THIN);
			normalStyle.setBorderRight(XSSFBorderFormatting.BORDER_THIN);
			// Top vertical alignment keeps short cells level with the first line of wrapped text
			// beside them.
			normalStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
	
			normalCenterStyle = workBook.createCellStyle();
			normalCenterStyle.setFont(normalFont);
			normalCenterStyle.setBorderTop(XSSFBorderFormatting.BORDER_THIN);
			normalCenterStyle.setBorderBottom(XSSFBorderFormatting.BORDER_THIN);
			normalCenterStyle.setBorderLeft(XSSFBorderFormatting.BORDER_THIN);
			normalCenterStyle.setBorderRight(XSSFBorderFormatting.BORDER_THIN);
			normalCenterStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
			normalCenterStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
	
			normalRightStyle = workBook.createCellStyle();
			normalRightStyle.setFont(normalFont);
			normalRightStyle.setBorderTop(XSSFBorderFormatting.BORDER_THIN);
			normalRightStyle.setBorderBottom(XSSFBorderFormatting.BORDER_THIN);
			normalRightStyle.setBorderLeft(XSSFBorderFormatting.BORDER_THIN);
			normalRightStyle.setBorderRight(XSSFBorderFormatting.BORDER_THIN);
			normalRightStyle.setAlignment(XSSFCellStyle.ALIGN_RIGHT);
			normalRightStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
	
			boldRightStyle = workBook.createCellStyle();
			boldRightStyle.setFont(boldFont);
			boldRightStyle.setBorderTop(XSSFBorderFormatting.BORDER_THIN);
			boldRightStyle.setBorderBottom(XSSFBorderFormatting.BORDER_THIN);
			boldRightStyle.setBorderLeft(XSSFBorderFormatting.BORDER_THIN);
			boldRightStyle.setBorderRight(XSSFBorderFormatting.BORDER_THIN);
			boldRightStyle.setAlignment(XSSFCellStyle.ALIGN_RIGHT);
			boldRightStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
	
			wrapStyle = workBook.createCellStyle();
			wrapStyle.setFont(normalFont);
			// Wrapping lets long descriptions and names grow the row height instead of spilling
			// into the next column.
			wrapStyle.setWrapText(true);
			wrapStyle.setBorderTop(XSSFBorderFormatting.BORDER_THIN);
			wrapStyle.setBorderBottom(XSSFBorderFormatting.BORDER_THIN);
			wrapStyle.setBorderLeft(XSSFBorderFormatting.BORDER_THIN);
			wrapStyle.setBorderRight(XSSFBorderFormatting.BORDER_THIN);
			wrapStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
	
			amountStyle = workBook.createCellStyle();
			amountStyle.setFont(normalFont);
			// Amounts use the pattern passed in; with "#,##0.00", 1234.5 shows as 1,234.50.
			amountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
			amountStyle.setBorderTop(XSSFBorderFormatting.BORDER_THIN);
			amountStyle.setBorderBottom(XSSFBorderFormatting.BORDER_THIN);
			amountStyle.setBorderLeft(XSSFBorderFormatting.BORDER_THIN);
			amountStyle.setBorderRight(XSSFBorderFormatting.BORDER_THIN);
			amountStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
			
			boldAmountStyle = workBook.createCellStyle();
			boldAmountStyle.setFont(boldFont);
			boldAmountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
			boldAmountStyle.setBorderTop(XSSFBorderFormatting.BORDER_THIN);
			boldAmountStyle.setBorderBottom(XSSFBorderFormatting.BORDER_THIN);
			boldAmountStyle.setBorderLeft(XSSFBorderFormatting.BORDER_THIN);
			boldAmountStyle.setBorderRight(XSSFBorderFormatting.BORDER_THIN);
			boldAmountStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
	
			numberStyle = workBook.createCellStyle();
			numberStyle.setFont(normalFont);
			// Whole numbers with grouping: 12345 shows as 12,345; used for both quantity columns.
			numberStyle.setDataFormat(amntFormat.getFormat("#,##0"));
			numberStyle.setBorderTop(XSSFBorderFormatting.BORDER_THIN);
			numberStyle.setBorderBottom(XSSFBorderFormatting.BORDER_THIN);
			numberStyle.setBorderLeft(XSSFBorderFormatting.BORDER_THIN);
			numberStyle.setBorderRight(XSSFBorderFormatting.BORDER_THIN);
			numberStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
	
			percentStyle = workBook.createCellStyle();
			percentStyle.setFont(normalFont);
			// The 0% pattern multiplies by 100: a value of 0.25 shows as 25%.
			percentStyle.setDataFormat(pctFormat.getFormat("0%"));
			percentStyle.setBorderTop(XSSFBorderFormatting.BORDER_THIN);
			percentStyle.setBorderBottom(XSSFBorderFormatting.BORDER_THIN);
			percentStyle.setBorderLeft(XSSFBorderFormatting.BORDER_THIN);
			percentStyle.setBorderRight(XSSFBorderFormatting.BORDER_THIN);
			percentStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
		}

		/*---------------------------------------------
		 * createFile
		 ---------------------------------------------*/
		private File createFile()
		throws Exception
		{
			// Zero-based sheet row: title at 0, row 1 left blank, headings at 2, products from 3.
			int rowId = 0;
			
			// The target file is decided before the workbook is built; on cancel this same File is
			// returned unwritten.
			exportFile = Params.getReportFile("POS Stock");
			
			workBook = new XSSFWorkbook();
			workSheet = workBook.createSheet();

			// The fonts must exist before setCellStyles runs, because it attaches them to the
			// styles.
			titleFont = workBook.createFont();
			titleFont.setFontName("Tahoma");
			titleFont.setFontHeightInPoints((short) 8);
			titleFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);

			normalFont = workBook.createFont();
			normalFont.setFontName("Tahoma");
			normalFont.setFontHeightInPoints((short) 8);

			boldFont = workBook.createFont();
			boldFont.setFontName("Tahoma");
			boldFont.setFontHeightInPoints((short) 8);
			boldFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);

			/*
			 *  Set cell styles
			 */
			String amountFormat = "#,##0.00";
			setCellStyles(amountFormat);

			/*------------------------------------------------------
			 * Report title
			 ------------------------------------------------------*/
			row = workSheet.createRow(rowId);
			// The title spans columns 0 and 1; cell 1 also gets the title style so the merged area
			// has borders on every side.
			workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 0, 1));
			setCell(row, (short) 0, titleStyle, "Sample Company - POS Products");
			setCell(row, (short) 1, titleStyle, "");

			rowId++;

			/*------------------------------------------------------
			 * Column headings
			 ------------------------------------------------------*/
			rowId++;
			row = workSheet.createRow(rowId);
			setCell(row, (short) 0, titleCenterStyle, "Code");
			setCell(row, (short) 1, titleCenterStyle, "Description");
			setCell(row, (short) 2, titleCenterStyle, "Supplier");
			setCell(row, (short) 3, titleCenterStyle, "Brand");
			setCell(row, (short) 4, titleCenterStyle, "Category");
            setCell(row, (short) 5, titleCenterStyle, "Qty In Stock");
            setCell(row, (short) 6, titleCenterStyle, "With Customers");

			rowId++;

			/*------------------------------------------------------
			 * Get POSProducts from database
			 ------------------------------------------------------*/
			String query  =     " select tblPOSProduct.ID,"
					+ "\t     tblPOSProduct.ProductCode,"
					+ "\t     tblPOSProduct.Description,"
					+ "        tblSupplier.Name,"
					+ "        tblBrand.Name,"
					+ "        tblPOSProductCategory.Name"
					+ " from   ((tblPOSProduct left join tblSupplier on"
					+ "     tblSupplier.ID = tblPOSProduct.SupplierID) left join tblBrand on"
					+ "     tblBrand.ID = tblPOSProduct.BrandID) left join tblPOSProductCategory on"
					+ "     tblPOSProductCategory.ID = tblPOSProduct.POSProductCategoryID";
			
			if (whereClause != null)
				query += whereClause;

			// At most one branch can match; any other sortColumn adds no order by and leaves the
			// row order to the database.
			if (sortColumn == 0)
				query += " order by tblPOSProduct.ProductCode " + sortDirection;
			if (sortColumn == 1)
				query += " order by tblPOSProduct.Description " + sortDirection;
			if (sortColumn == 2)
				query += " order by tblSupplier.Name " + sortDirection;
			if (sortColumn == 3)
				query += " order by tblBrand.Name " + sortDirection;
			if (sortColumn == 4)
				query += " order by tblPOSProductCategory.Name " + sortDirection;
			

			try 
			{ 
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

				while (resultSet.next()) 
				{				
					long ID = resultSet.getLong(1);
					String productCode = resultSet.getString(2);
					String description = resultSet.getString(3);
					String supplierName = resultSet.getString(4);
					String brandName = resultSet.getString(5);
					String categoryName = resultSet.getString(6);

					// Trimming strips padding; columns left null by the outer joins, such as a
					// product with no brand, stay null.
					if (productCode != null)
						productCode = productCode.trim();
					if (description != null)
						description = description.trim();
					if (supplierName != null)
						supplierName = supplierName.trim();
					if (brandName != null)
						brandName = brandName.trim();
					if (categoryName != null)
						categoryName = categoryName.trim();
			        
                    int qtyInStock = 0;
                    int qtyWithCustomers = 0;
                    
                    // Total stock across all of this product's tblPOSStock rows; SUM over no rows
                    // is SQL NULL, which getInt reads as 0.
                    String query2  =        " select SUM(QtyInStock)"
                        + " from   tblPOSStock"
                        + " where  POSProductID = " + ID;
                    
                    // These sums run on db_statement2 while the product rows from db_statement are
                    // still being read.
                    ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);

                    if (resultSet2.next())
                        qtyInStock = resultSet2.getInt(1);
                    
                    resultSet2.close();
                    
                    // Units still with customers: QtySent summed over tblCustomerPOS rows tied to
                    // any of this product's stock rows and with no ReturnedDate yet.
                    query2  =        " select SUM(QtySent)"
                        + " from   tblCustomerPOS"
                        + " where  POSStockID in (select ID from tblPOSStock where POSProductID = " + ID + ")"
                        + " and    ReturnedDate is null";
                    
                    resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);

                    if (resultSet2.next())
                        qtyWithCustomers = resultSet2.getInt(1);
                    
                    resultSet2.close();
                    
					// Checked after the two sums and before the row is created, so a cancel adds
					// no partial row and skips writing the file.
					if (! keepRunning)
						return exportFile;
					
					row = workSheet.createRow(rowId);

					// Code is centred, text columns wrap, and both quantities use the grouped
					// number style.
					setCell(row, (short) 0, normalCenterStyle, productCode);
					setCell(row, (short) 1, wrapStyle, description);
					setCell(row, (short) 2, wrapStyle, supplierName);
					setCell(row, (short) 3, wrapStyle, brandName);
					setCell(row, (short) 4, wrapStyle, categoryName);
                    setCell(row, (short) 5, numberStyle, qtyInStock);
                    setCell(row, (short) 6, numberStyle, qtyWithCustomers);

					rowId++;
					
					// Counted only after the row is written, so the percentage reflects finished
					// rows.
					recordCount++;
					setProgress();
					// A brief pause after every row gives the event thread room to paint the
					// progress.
					sleep(0, 1);
				}
				resultSet.close();
			}
			catch (SQLException ex)
			{
				// Same rewrapping as in init, so both paths report database errors alike.
				throw new Exception(ex.getMessage() 
						+ " [" + ex.getSQLState() + "] Database error code:" 
						+ ex.getErrorCode());							
			}
			catch (Exception e)
			{
				throw e;
			}

			/*------------------------------------------------------
			 * Set column widths
			 ------------------------------------------------------*/
			workSheet.setColumnWidth(0, 256 * 10);
			// Widths are in 1/256 of a character, so 256 * 45 leaves room for about 45 characters.
			workSheet.setColumnWidth(1, 256 * 45);
			workSheet.setColumnWidth(2, 256 * 35);
			workSheet.setColumnWidth(3, 256 * 20);
			workSheet.setColumnWidth(4, 256 * 20);
            workSheet.setColumnWidth(5, 256 * 15);
            workSheet.setColumnWidth(6, 256 * 15);

			/*------------------------------------------------------
			 * Footer and print setup
			 ------------------------------------------------------*/
			int currentYear = Params.getCurrentDate().get(Calendar.YEAR);
			// The year comes from Params.getCurrentDate, not from Calendar directly.
			workSheet.getFooter().setLeft("Copyright Sample Company " + currentYear);	
			// Gridlines are hidden; the cell borders draw the grid instead.
			workSheet.setDisplayGridlines(false);
			workSheet.setAutobreaks(true);
			// Prints one page wide, with up to 200 pages in height, so long lists still break
			// across pages.
			workSheet.setFitToPage(true);		
			workSheet.getPrintSetup().setFitWidth((short) 1);
			workSheet.getPrintSetup().setFitHeight((short) 200);
			workSheet.getPrintSetup().setLandscape(true);
			workSheet.getPrintSetup().setPaperSize(XSSFPrintSetup.A4_PAPERSIZE);

			// Arguments are sheet index, first and last column, first and last row: column 0 and
			// rows 0 to 2 (title, blank, headings) repeat on every printed page.
			workBook.setRepeatingRowsAndColumns(0, 0, 0, 0, 2);

			// The file is written only once every row is in memory; the finally closes the stream
			// even when write fails, and that failure still reaches run.
			FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
			try
			{
				workBook.write(fileOut);
			}
			finally
			{
				fileOut.close();
			}

			return exportFile;
		}
	}
}
