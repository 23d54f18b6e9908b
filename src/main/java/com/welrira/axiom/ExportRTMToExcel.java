/*
 * Builds a spreadsheet that marks which wholesaler customers stock each active product, and shows
 * a progress dialog while it does so. The constructor shows the dialog, whose windowOpened handler
 * starts a background thread. That thread reads wholesalers, a record count and the product rows
 * from the database, writes an .xlsx workbook with Apache POI, saves it to the report file and
 * asks the desktop to open it. The thread and the dialog share the record counters, the export
 * file and a volatile stop flag. Progress and error display are handed to the event queue, and
 * closing the dialog sets the stop flag, which the thread checks between rows.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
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
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExportRTMToExcel
{	
	/**
	 * Non-modal dialog holding the progress bar and label; it is disposed when the export finishes
	 * or fails.
	 */
	private EscapeDialog dialog;
	private JProgressBar progressBar;
	private JLabel progressLabel;
	/**
	 * Total rows expected, set from the count query before any row is read; setProgress divides by
	 * it.
	 */
	private int numberOfRecords = 0;
	/**
	 * Rows read so far by the worker thread, incremented once per product-customer row in
	 * getReportData.
	 */
	private int recordCount = 0;
	private WriteFileThread writeFileThread = null;
	/**
	 * Set at the start of createFile and read by exportCompleted to open the finished workbook.
	 */
	private File exportFile = null;

	public ExportRTMToExcel() throws Exception
	{
		createDialog();
	}

	private void createDialog()
	{
		// The final false makes the dialog non-modal, so setVisible at the end of createDialog
		// returns and the constructor completes while the export runs.
		dialog = new EscapeDialog(Params.frame, "Export RTM", false);
		dialog.addWindowListener(new WindowAdapter()
		{
			// Starting the worker only once the window is open means the progress bar exists
			// before the first setProgress call reaches the event queue.
			public void windowOpened(WindowEvent e)
			{
				try
				{
					writeFileThread = new WriteFileThread();
					writeFileThread.start();
				}
				catch(Exception ex)
				{
					JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
			// Both close paths set the stop flag: the close button fires windowClosing and dispose
			// fires windowClosed. After a normal finish the flag change has no effect because
			// createFile has already returned.
			public void windowClosing(WindowEvent e)
			{
				if(writeFileThread != null) writeFileThread.cancel();
			}
			public void windowClosed(WindowEvent e)
			{
				if(writeFileThread != null) writeFileThread.cancel();
			}
		});

		progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		progressBar.setPreferredSize(new Dimension(600, 25));
		progressBar.setStringPainted(true);
		progressLabel = new JLabel(" ");
		progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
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
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(progressBox);
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(labelBox);
		detailBox.setBorder(new EmptyBorder(5,5,0,5));

		dialog.getContentPane().add(detailBox, BorderLayout.CENTER);
		dialog.pack();

		// dialogSize is only used to work out a centred position; the dialog itself is not resized
		// by these checks.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		if(dialogSize.height > screenSize.height) dialogSize.height = screenSize.height / 2;
		if(dialogSize.width > screenSize.width) dialogSize.width = screenSize.width;
		dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);

		dialog.setVisible(true);
	}

	/**
	 * Runs on the worker thread, so it computes the values there and passes only final copies to
	 * the event queue for the Swing update. It is only reached after the count check in
	 * getReportData, so numberOfRecords is above zero. Example: 37 of 150 records gives 0.2467 *
	 * 100 = 24.67, rounded to 25, shown as "25%".
	 */
	private void setProgress()
	{
		Double progressPct = new Double(Math.round(((double)recordCount / (double)numberOfRecords) * 100));
		final int progress = progressPct.intValue();
		NumberFormat numberFormat = NumberFormat.getInstance();
		final String labelText = "    " + numberFormat.format(recordCount) + " records exported [out of "+numberFormat.format(numberOfRecords)+"]";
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

	/**
	 * Called from the worker thread only when the export was not cancelled. The file is opened
	 * with the desktop's associated application, and any failure is shown against the main frame
	 * because the dialog may already be gone.
	 */
	private void exportCompleted()
	{
		if(exportFile != null)
		{
			try
			{
				Desktop.getDesktop().open(exportFile);
			}
			catch(Exception ex)
			{
				JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Used by the worker thread's catch block. The dialog is disposed and the message shown on the
	 * event dispatch thread, so a failed export never leaves the progress dialog open.
	 */
	public void threadException(String exceptionMessage, String exceptionTitle)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				dialog.dispose();
				JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Background worker that first gathers all report data into memory and then writes the
	 * workbook. Cell styles are created once per workbook and shared by every cell rather than
	 * made per cell.
	 */
	class WriteFileThread extends Thread
	{
		/**
		 * Cleared by cancel from the Swing thread and polled by both row loops; volatile makes the
		 * change visible to this thread.
		 */
		private volatile boolean keepRunning = true;
		private XSSFWorkbook workBook = null;
		private XSSFSheet workSheet = null;
		private XSSFRow row = null;
		private XSSFFont reportTitleFont = null;
		private XSSFFont titleFont = null;
		private XSSFFont normalFont = null;
		private XSSFCellStyle reportTitleCenterStyle = null;
		private XSSFCellStyle titleStyle = null;
		private XSSFCellStyle titleCenterStyle = null;
		private XSSFCellStyle normalStyle = null;
		private XSSFCellStyle normalCenterStyle = null;
		private XSSFCellStyle wrapStyle = null;
		private XSSFCellStyle amountStyle = null;

		/**
		 * Wholesalers that stock at least one active product, in trading name order; their order
		 * fixes the spreadsheet column order.
		 */
		private Vector<Wholesaler> wholesalers = new Vector<Wholesaler>();
		/**
		 * One entry per distinct product in the order the row query returns them, so it is grouped
		 * by supplier name then product name.
		 */
		private Vector<ProductStocked> productsStocked = new Vector<ProductStocked>();
	
		public WriteFileThread()
		{
		}

		public void run()
		{
			try
			{
				// The order matters: createFile builds its columns and rows from the lists filled
				// by getReportData. Any exception, including "No matching records found", goes to
				// threadException.
				getReportData();
				createFile();
				dialog.dispose();
			}
			catch(Exception e)
			{
				threadException(e.getMessage(), "Error");
			}
		}

		public void cancel()
		{
			keepRunning = false;
		}
	
		private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, String value)
		{
			XSSFCell cell = row.createCell(column);
			cell.setCellValue(new XSSFRichTextString(value));
			cell.setCellStyle(style);
			return(cell);
		}
	
		/**
		 * Stores the value as a numeric cell so the amount style's number format applies to it.
		 */
		private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, float value)
		{
			XSSFCell cell = row.createCell(column);
			cell.setCellValue(value);
			cell.setCellStyle(style);
			return(cell);
		}

		private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, boolean value)
		{
			XSSFCell cell = row.createCell(column);
			cell.setCellValue(value);
			cell.setCellStyle(style);
			return(cell);
		}

		private XSSFCell setCellFormula(XSSFRow row, short column, XSSFCellStyle style, String formula)
		{
			XSSFCell cell = row.createCell(column);
			cell.setCellFormula(formula);
			cell.setCellStyle(style);
			return(cell);
		}

		/**
		 * Must run after createFile has created titleFont and normalFont, because the styles take
		 * those font objects. Every style has thin borders on all four sides; the styles differ
		 * only in font, wrapping, alignment and number format.
		 */
		private void setCellStyles(String amountFormat)
		{
			XSSFDataFormat amntFormat = workBook.createDataFormat();
					
			titleStyle = workBook.createCellStyle();
			titleStyle.setFont(titleFont);
			titleStyle.setWrapText(true);
			titleStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
			titleStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
			titleStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
			titleStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
	
			titleCenterStyle = workBook.createCellStyle();
			titleCenterStyle.setFont(titleFont);
			titleCenterStyle.setWrapText(true);
			titleCenterStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
			titleCenterStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
			titleCenterStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
			titleCenterStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
			titleCenterStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
	
			normalStyle = workBook.createCellStyle();
			normalStyle.setFont(normalFont);
			normalStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
			normalStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
			normalStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
			normalStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
			normalStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
			
			normalCenterStyle = workBook.createCellStyle();
			normalCenterStyle.setFont(normalFont);
			normalCenterStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
			normalCenterStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
			normalCenterStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
			normalCenterStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
			normalCenterStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
			normalCenterStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

			wrapStyle = workBook.createCellStyle();
			wrapStyle.setFont(normalFont);
			wrapStyle.setWrapText(true);
			wrapStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
			wrapStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
			wrapStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
			wrapStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
			wrapStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
	
			amountStyle = workBook.createCellStyle();
			amountStyle.setFont(normalFont);
			// Registers the format string with the workbook and gets back its index. With the
			// format used in createFile, 1234.5 shows as 1,234.50 after the currency symbol.
			amountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
			amountStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
			amountStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
			amountStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
			amountStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);		
			amountStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
		}

		/**
		 * Runs four queries in turn: the default price list ID, the wholesaler list, a count of
		 * matching rows, and the product rows. Each SQLException is rethrown as a plain Exception
		 * that carries the SQL state and vendor error code.
		 */
		private void getReportData() throws Exception
		{
			LightDateField today = new LightDateField();
			today.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			today.setDate(Params.getCurrentDate());

			// Stays 0 if tblParameters has no row with ID 1. Zero then skips the price lookup, so
			// every guide trade price becomes 0.
			int priceListID = 0;
			String query = " select DefaultPriceListID" +
						   " from   tblParameters" +
						   " where  ID = 1";
			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				while(resultSet.next())
				{
					priceListID = resultSet.getInt(1);
				}
				resultSet.close();

				query = " select ID," +
						"	     TradingName" +
						" from   tblCustomer" +
						" where  CustomerTypeID = 1" +
						" order by TradingName";
			}
			catch(SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				while(resultSet.next())
				{
					long customerID = resultSet.getLong(1);
					String customerName = resultSet.getString(2);
					// A null trading name becomes an empty string, so the header cell for that
					// wholesaler is blank rather than missing.
					if(customerName != null) customerName = customerName.trim();
					else customerName = "";

					/* only include wholesalers that stock at least one active product */
					boolean include = false;
					// Any single row means the customer stocks at least one active product, so
					// only the first row is checked. It runs on db_statement2 while the outer loop
					// is still reading from db_statement.
					String query2 = " select 0" +
									" from   tblCustomerProductStocked" +
									" left join tblProduct on" +
									"     tblProduct.ID = tblCustomerProductStocked.ProductID" +
		    						" where  tblCustomerProductStocked.CustomerID = " + customerID +
		    						" and    (tblProduct.Inactive is null or tblProduct.Inactive = 'F')";
				    ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);
					if(resultSet2.next())
					{
						include = true;
					}
					resultSet2.close();

					if(include) wholesalers.addElement(new Wholesaler(customerID, customerName));
				}
				resultSet.close();

				// Uses the same joins and where clause as the row query below, so numberOfRecords
				// matches the rows the progress loop will count.
				query = " select count(*)" +
						" from   ((tblCustomerProductStocked" +
						" left join tblCustomer on" +
						"     tblCustomer.ID = tblCustomerProductStocked.CustomerID)" +
						" left join tblProduct on" +
						"     tblProduct.ID = tblCustomerProductStocked.ProductID)" +
						" left join tblSupplier on" +
						"     tblSupplier.ID = tblProduct.SupplierID" +
						" where  tblCustomer.CustomerTypeID = 1" +
						" and    (tblProduct.Inactive is null or tblProduct.Inactive = 'F')";
			}
			catch(SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				if(resultSet.next())
				{
					numberOfRecords = resultSet.getInt(1);
				}
				resultSet.close();
			}
			catch(SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			// Stops the export before a file is created, and also keeps setProgress from dividing
			// by zero.
			if(numberOfRecords == 0) throw new Exception("No matching records found");

			// Ordering by supplier, product and customer puts all rows for one product next to
			// each other and lists its wholesalers by trading name. createFile relies on the
			// supplier grouping to insert blank rows between suppliers.
			query = " select tblSupplier.ID,"+ 
					"	     tblSupplier.Name,"+ 
					"	     tblProduct.ID,"+ 
					"	     tblProduct.ProductName," +
					"        tblCustomer.ID," +
					"        tblCustomer.TradingName," +
					"        tblProduct.RecommendedRetailPrice" +
					" from   ((tblCustomerProductStocked"+ 
					" left join tblCustomer on"+ 
					"     tblCustomer.ID = tblCustomerProductStocked.CustomerID)"+ 
					" left join tblProduct on"+ 
					"     tblProduct.ID = tblCustomerProductStocked.ProductID)"+ 
					" left join tblSupplier on"+ 
					"     tblSupplier.ID = tblProduct.SupplierID"+ 
					" where  tblCustomer.CustomerTypeID = 1" +
					" and    (tblProduct.Inactive is null or tblProduct.Inactive = 'F')" +
					" order by tblSupplier.Name, tblProduct.ProductName, tblCustomer.TradingName";
			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				while(resultSet.next())
				{
					long supplierID = resultSet.getLong(1);
					String supplierName = resultSet.getString(2);
					long productID = resultSet.getLong(3);
					String productName = resultSet.getString(4);
					long customerID = resultSet.getLong(5);
					String customerName =resultSet.getString(6);
					float recommendedRetailPrice = resultSet.getFloat(7);

					if(supplierName != null) supplierName = supplierName.trim();
					if(customerName != null) customerName = customerName.trim();

					float wholesalePrice = 0;
					if(priceListID != 0)
					{
						// Picks the case price valid today. If several ranges cover today, the
						// latest start date wins, then the latest end date, because only the first
						// row is read.
						String query2 = " select CasePrice" +
								" from   tblPriceListProduct" +
								" where  PriceListID = " + priceListID +
								" and    ProductID = " + productID +
								" and    StartDate <= " + today.getDBQueryDate() +
								" and    (EndDate is null or EndDate >= " + today.getDBQueryDate() + ")" +
								" order by StartDate desc, EndDate desc";
					    ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);
						if(resultSet2.next())
						{
							wholesalePrice = resultSet2.getFloat(1);
						}
						resultSet2.close();
					}
					// Adds 18% to the wholesale case price. Example: 10.00 becomes 10.00 + 1.80 =
					// 11.80. With no price found, it stays 0.
					float guideTradePrice = wholesalePrice + (wholesalePrice * 0.18f);

					boolean exists = false;
					// Linear search by product ID. A repeated product only gains another
					// wholesaler, so the prices kept are the ones computed for its first row.
					for(int i=0; i<productsStocked.size(); i++)
					{
						ProductStocked productStocked = productsStocked.elementAt(i);
						if(productStocked.getProductID() == productID)
						{
							productStocked.getWholesalers().addElement(new Wholesaler(customerID, customerName));
							exists = true;
							break;
						}
					}

					if(!exists)
					{
						ProductStocked productStocked = new ProductStocked(productID, productName, supplierID, supplierName, guideTradePrice, recommendedRetailPrice);
						productStocked.getWholesalers().addElement(new Wholesaler(customerID, customerName));
						productsStocked.addElement(productStocked);
					}

					// On cancel the loop stops before counting the current row. createFile still
					// runs on the partial data, but its own check stops the file from being
					// opened.
					if(!keepRunning) break;
					recordCount++;
					setProgress();
					// Pauses the worker very briefly on each row. An InterruptedException from it
					// leaves through the generic catch and ends the export with an error.
					sleep(0, 1);
				}
				resultSet.close();
			}
			catch(SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			catch(Exception e)
			{
				throw e;
			}
		}

		/**
		 * Lays out one header row, then one row per product, then column widths, footer and print
		 * settings, and finally writes the file. exportFile is assigned first so exportCompleted
		 * can open it afterwards.
		 */
		private void createFile() throws Exception
		{
			exportFile = Params.getReportFile("RTM");

			workBook = new XSSFWorkbook();
			workSheet = workBook.createSheet();

			reportTitleFont = workBook.createFont();
			reportTitleFont.setFontName("Calibri");
			reportTitleFont.setFontHeightInPoints((short)12);
			reportTitleFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);

			titleFont = workBook.createFont();
			titleFont.setFontName("Tahoma");
			titleFont.setFontHeightInPoints((short)8);
			titleFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);

			normalFont = workBook.createFont();
			normalFont.setFontName("Tahoma");
			normalFont.setFontHeightInPoints((short)8);

			// Passed to setCellStyles, which builds the amount style from it before any cells are
			// written.
			String amountFormat = "\u00a3#,##0.00";

			setCellStyles(amountFormat);

			int rowId = 0;
			LightDateTimeField export = null;
			int currentYear;

			row = workSheet.createRow(rowId);
			
			// Header columns: a blank corner cell, one column per wholesaler, then the two price
			// columns. Example: three wholesalers fill columns 0 to 5.
			short col = 0;
			setCell(row, col++, titleCenterStyle, "");
			for (int i=0; i<wholesalers.size(); i++)
			{
				Wholesaler wholesaler = wholesalers.elementAt(i);
				setCell(row, col++, titleCenterStyle, wholesaler.getCustomerName());
			}
			setCell(row, col++, titleCenterStyle, "Guide trade price");
			setCell(row, col++, titleCenterStyle, "Guide RRP");
			rowId++;

			// A value of 0 marks that no product row has been written yet, so no gap is added
			// before the first supplier.
			long currSupplierID = 0;
			for(int i=0; i<productsStocked.size(); i++)
			{
				ProductStocked productStocked = productsStocked.elementAt(i);

				// leave a blank row between suppliers
				if(currSupplierID != 0 && productStocked.getSupplierID() != currSupplierID) rowId++;
				currSupplierID = productStocked.getSupplierID();

				row = workSheet.createRow(rowId);

				col = 0;
				setCell(row, col++, wrapStyle, productStocked.getProductName());

				// Walks the wholesalers in header order so that each X lands under the matching
				// customer column. Matching is by customer ID, not by name.
				for(int j=0; j<wholesalers.size(); j++)
				{
					Wholesaler wholesaler = wholesalers.elementAt(j);

					boolean stocked = false;
					Vector<Wholesaler> prodctWholesalers = productStocked.getWholesalers();
					for(int k=0; k<prodctWholesalers.size(); k++)
					{
						if(prodctWholesalers.elementAt(k).getCustomerID() == wholesaler.getCustomerID())
						{
							stocked = true;
							break;
						}
					}

					if(stocked) setCell(row, col++, normalCenterStyle, "X");
					else setCell(row, col++, normalCenterStyle, "");
				}

				setCell(row, col++, amountStyle, productStocked.getGuideTradePrice());
				setCell(row, col++, amountStyle, productStocked.getRecommendedRetailPrice());

				rowId++;
				if(!keepRunning) break;
			}

			// Widths are in 1/256ths of a character, so 256 * 30 gives 30 characters for the
			// product name column. Wholesaler columns get 15 characters and the price columns 10.
			workSheet.setColumnWidth(0, 256 * 30);
			col = 1;
			for(int j=0; j<wholesalers.size(); j++)
			{
				workSheet.setColumnWidth(col, 256 * 15);
				col++;
			}
			workSheet.setColumnWidth(col, 256 * 10);
			col++;
			workSheet.setColumnWidth(col, 256 * 10);
			col++;

			export = new LightDateTimeField();
			export.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
			export.setDateTime(Params.getCurrentTime());
			// The footer year comes from Params.getCurrentTime rather than the system clock.
			currentYear = export.getDateTime().get(Calendar.YEAR);

			workSheet.getFooter().setLeft("Copyright Sample Trading Co " + currentYear);
			workSheet.setDisplayGridlines(false);
			workSheet.setMargin(Sheet.TopMargin, 0.1);
			workSheet.setMargin(Sheet.BottomMargin, 0.1);
			workSheet.setMargin(Sheet.LeftMargin, 0.1);
			workSheet.setMargin(Sheet.RightMargin, 0.1);
			workSheet.setAutobreaks(true);
			workSheet.setFitToPage(true);
			// Fits the sheet to one page wide and at most 200 pages tall, printed landscape on A4.
			workSheet.getPrintSetup().setFitWidth((short)1);
			workSheet.getPrintSetup().setFitHeight((short)200);
			workSheet.getPrintSetup().setLandscape(true);
			workSheet.getPrintSetup().setPaperSize(PrintSetup.A4_PAPERSIZE);
			// On sheet 0, repeats column 0 and rows 0 to 2 on every printed page, so the product
			// names and the wholesaler header stay visible.
			workBook.setRepeatingRowsAndColumns(0, 0, 0, 0, 2);
			
			FileOutputStream fileOut =  new FileOutputStream(exportFile.getPath());
			// The stream is closed in finally even when write throws, and the exception still
			// reaches run.
			try
			{
				workBook.write(fileOut);
			}
			finally
			{
				fileOut.close();
			}

			// A cancelled export still writes its partial workbook to disk but does not open it.
			if(keepRunning) exportCompleted();
		}
	}
	
	/**
	 * Plain holder for a customer's ID and trading name. The ID is what createFile compares when
	 * deciding where to put an X. Names from the row query may be null, because only the first
	 * wholesaler query replaces null with an empty string.
	 */
	class Wholesaler
	{
		private long customerID;
		private String customerName;

		Wholesaler(long customerID, String customerName)
		{
			this.customerID = customerID;
			this.customerName = customerName;
		}

		public long getCustomerID()
		{
			return(customerID);
		}

		public String getCustomerName()
		{
			return(customerName);
		}
	}

	/**
	 * One product with its supplier, the two prices shown in the last columns, and the wholesalers
	 * that stock it. getReportData appends to the wholesaler list through getWholesalers, which
	 * returns the live Vector rather than a copy.
	 */
	class ProductStocked
	{
		private long productID;
		private String productName;
		private long supplierID;
		private String supplierName;
		private float guideTradePrice;
		private float recommendedRetailPrice;
		private Vector<Wholesaler> wholesalers;

		ProductStocked(long productID, String productName, long supplierID, String supplierName, float guideTradePrice, float recommendedRetailPrice)
		{
			this.productID = productID;
			this.productName = productName;
			this.supplierID = supplierID;
			this.supplierName = supplierName;
			this.guideTradePrice = guideTradePrice;
			this.recommendedRetailPrice = recommendedRetailPrice;

			wholesalers = new Vector<Wholesaler>();
		}

		public long getProductID()
		{
			return(productID);
		}

		public String getProductName()
		{
			return(productName);
		}

		public long getSupplierID()
		{
			return(supplierID);
		}

		public String getSupplierName()
		{
			return(supplierName);
		}

		public float getGuideTradePrice()
		{
			return(guideTradePrice);
		}

		public float getRecommendedRetailPrice()
		{
			return(recommendedRetailPrice);
		}

		public Vector<Wholesaler> getWholesalers()
		{
			return(wholesalers);
		}
	}
}
