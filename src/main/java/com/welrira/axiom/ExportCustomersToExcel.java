/*
 * Exports the customers matching a filter to an .xlsx workbook while a modeless dialog shows
 * progress. The constructor extends the caller's where clause with sales-rep and contact-position
 * conditions, then builds and shows the dialog. Opening the window starts a background thread that
 * counts the matching customers and writes a title, a header row and one row per customer contact,
 * then saves the file. Progress updates and error messages go back to the event thread through
 * EventQueue.invokeLater. Closing the dialog clears a volatile flag that stops the loop after the
 * current customer, and the saved file is opened with the desktop's default application only if
 * the export was not cancelled.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateTimeField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;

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

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds the filter settings and the progress counters that the constructor, the dialog listener
 * and the worker thread share.
 */
public class ExportCustomersToExcel 
{
	/**
	 * SQL text that starts with " where". It is appended after the from clause of both the count
	 * query and the row query, so both see the same customers. Null means no filter.
	 */
	private String whereClause;
	private int sortColumn = 0;
	/**
	 * Appended as given after the sort column, for example " order by tblCustomer.TradingName
	 * asc".
	 */
	private String sortDirection = "asc";

	/**
	 * When above zero, only customers with a contact in this position are exported, and only those
	 * contacts are listed. It takes precedence over the exclude filter.
	 */
	private int contactPositionFilter;
	/**
	 * Read only when contactPositionFilter is zero or less. It keeps customers with at least one
	 * contact in another position and lists only those contacts.
	 */
	private int excludeContactPositionFilter;

	private EscapeDialog dialog;
	private JProgressBar progressBar;
	private JLabel progressLabel;

	/**
	 * numberOfRecords comes from the count query and recordCount rises by one per customer. The
	 * worker writes both, and setProgress reads them on the event thread.
	 */
	private int numberOfRecords = 0;
	private int recordCount = 0;

	/**
	 * writeFileThread stays null until the dialog opens. exportFile is set at the start of
	 * createFile.
	 */
	private WriteFileThread writeFileThread = null;
	private File exportFile = null;

	/**
	 * SQL errors from the access-rights lookup surface as a plain Exception before any dialog
	 * exists. On success the constructor ends by showing the modeless dialog, which starts the
	 * export.
	 */
	public ExportCustomersToExcel(String whereClause, int sortColumn, String sortDirection, int contactPositionFilter, int excludeContactPositionFilter) throws Exception
	{
		this.whereClause = whereClause;
		this.sortColumn = sortColumn;
		this.sortDirection = sortDirection;
		this.contactPositionFilter = contactPositionFilter;
		this.excludeContactPositionFilter = excludeContactPositionFilter;

		// Construct the full where clause based on the security settings:-

		if (Params.securityEnabled == true && !Params.userID.equals("SYSTEM"))
		{
			// Check if the user restricts by sales rep:-

			boolean restrictCustomerBySalesRep = false;

			// Reads the current user's restriction flag. Only the exact value "T" turns the
			// restriction on; a missing row or a null value leaves it off.
			String query = " select RestrictCustomerBySalesRep"
			+ " from   tblAccessRights"
			+ " where  UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'";

			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

				if (resultSet.next())
				{
					String restrictCustomerBySalesRepStr = resultSet.getString(1);
					if (restrictCustomerBySalesRepStr != null && restrictCustomerBySalesRepStr.equals("T"))
						restrictCustomerBySalesRep = true;
				}

				resultSet.close();
			}
			catch (SQLException ex)
			{
				// The SQL state and vendor error code go into the message, so callers only need to
				// handle Exception.
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			// Limits the export to customers linked to the current user as sales rep. A caller's
			// clause must already begin with " where", because extra conditions are joined with "
			// and".
			if (restrictCustomerBySalesRep == true)
			{
				if (this.whereClause == null)
					this.whereClause = " where  tblCustomer.ID in (select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat(Params.userID) + "')";
				else
					this.whereClause += " and    tblCustomer.ID in (select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat(Params.userID) + "')";
			}
		}
		
		// Only one contact filter applies. Either way, customers with no tblCustomerContact rows
		// drop out, whereas with no filter they are exported with blank contact columns.
		if (this.contactPositionFilter > 0)
		{
			if (this.whereClause == null)
				this.whereClause = " where tblCustomer.ID in (select CustomerID from tblCustomerContact where ContactPositionID = " + this.contactPositionFilter + ")";
			else
				this.whereClause += " and tblCustomer.ID in (select CustomerID from tblCustomerContact where ContactPositionID = " + this.contactPositionFilter + ")";
		}
		else if (this.excludeContactPositionFilter > 0)
		{
			// Keeps a customer when any of its contacts holds a different position. A customer
			// whose only contacts hold the excluded position is left out.
			if (this.whereClause == null)
				this.whereClause = " where tblCustomer.ID in (select CustomerID from tblCustomerContact where ContactPositionID <> " + this.excludeContactPositionFilter + ")";
			else
				this.whereClause += " and tblCustomer.ID in (select CustomerID from tblCustomerContact where ContactPositionID <> " + this.excludeContactPositionFilter + ")";
		}

		// Now create the dialog:-
		
		createDialog();
	}

	/**
	 * The dialog is modeless, so setVisible returns at once and the constructor completes. The
	 * export starts only from windowOpened, after the dialog is on screen.
	 */
	private void createDialog()
	{
		dialog = new EscapeDialog(Params.frame, "Export Customers", false);
		dialog.addWindowListener(new WindowAdapter(){
			public void windowOpened(WindowEvent e)
			{
				try
				{
					// A new worker is started for each open event, and the field keeps the latest
					// one for cancellation.
					writeFileThread = new WriteFileThread();
					writeFileThread.start();
				}
				catch (Exception ex)
				{
					JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
			// The user closing the window only sets the stop flag. The worker checks it once per
			// customer.
			public void windowClosing(WindowEvent e)
			{
				if (writeFileThread != null)
					writeFileThread.cancel();
			}
			// Fires on dispose too, including the dispose calls made by the worker and by
			// threadException. In those cases the flag is cleared after the file has been written
			// or the error caught.
			public void windowClosed(WindowEvent e)
			{
				if (writeFileThread != null)
					writeFileThread.cancel();
			}
		});
		
		// The range 0 to 100 matches the whole percentage that setProgress computes.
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

		detailBox.setBorder(new EmptyBorder(5, 5, 0, 5));

		dialog.getContentPane().add(detailBox, BorderLayout.CENTER);

		dialog.pack();

		// The adjusted sizes feed only the centring arithmetic, since no setSize call follows. For
		// example, a 1920x1080 screen and a 630x100 dialog give the location (645, 490).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();

		if (dialogSize.height > screenSize.height)
			dialogSize.height = screenSize.height / 2;
		if (dialogSize.width > screenSize.width)
			dialogSize.width = screenSize.width;

		dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);

		dialog.setVisible(true);
	}

	/**
	 * Runs on the event thread. For example, 37 of 120 customers gives 30.83, which rounds to 31
	 * and shows as "31%". The counts in the label use the default locale's grouping, such as
	 * 1,234.
	 */
	private void setProgress()
	{
		Double progressPct = new Double(Math.round(((double)recordCount / (double)numberOfRecords) * 100.0d));

		int progress = progressPct.intValue();

		progressBar.setValue(progress);
		progressBar.setString(progress + "%");

		NumberFormat numberFormat = NumberFormat.getInstance();
		progressLabel.setText("    " + numberFormat.format(recordCount) + " records exported [out of " + numberFormat.format(numberOfRecords) + "]");
	}

	/**
	 * Called on the worker thread after the file is written. A failure to open it is reported in
	 * an error box over the main frame.
	 */
	private void exportCompleted()
	{
		if (exportFile != null)
		{
			try
			{
				Desktop.getDesktop().open(exportFile);
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Used by the worker to report a failure. Both the dispose and the message box run on the
	 * event thread, and the dispose also triggers windowClosed.
	 */
	public void threadException(final String exceptionMessage, final String exceptionTitle)
	{
		EventQueue.invokeLater(new Runnable(){
			public void run()
			{
				dialog.dispose();
				JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Builds one workbook per run. Fonts are created first, then the styles that reference them,
	 * then the rows, and finally the file is written.
	 */
	class WriteFileThread extends Thread
	{
		/**
		 * Volatile so that the event thread's write in cancel is seen by the loop in createFile.
		 */
		private volatile boolean keepRunning = true;

		private XSSFWorkbook workBook = null;
		private XSSFSheet workSheet = null;

		/**
		 * The current row that the setCell calls fill. It is replaced each time a new sheet row is
		 * created.
		 */
		private XSSFRow row = null;

		private XSSFFont reportTitleFont = null;
		private XSSFFont titleFont = null;
		private XSSFFont normalFont = null;
		private XSSFFont boldFont = null;

		private XSSFCellStyle reportTitleCenterStyle = null;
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
		 * On success the dialog is closed. Any exception, including the "No matching records
		 * found" case, reaches the user as an error box titled "Error".
		 */
		public void run()
		{
			try
			{
				createFile();
				dialog.dispose();
			}
			catch (Exception e)
			{
				threadException(e.getMessage(), "Error");
			}
		}

		public void cancel()
		{
			keepRunning = false;
		}

		/**
		 * Each setCell overload creates the cell at the given column of the row, stores the value
		 * and applies the style. The string version wraps the text in a rich-text value.
		 */
		private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, String value)
		{
			XSSFCell cell = row.createCell(column);
			cell.setCellValue(new XSSFRichTextString(value));
			cell.setCellStyle(style);
			return cell;
		}

		private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, float value)
		{
			XSSFCell cell = row.createCell(column);
			cell.setCellValue(value);
			cell.setCellStyle(style);
			return cell;
		}

		private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, boolean value)
		{
			XSSFCell cell = row.createCell(column);
			cell.setCellValue(value);
			cell.setCellStyle(style);
			return cell;
		}

		/**
		 * Stores formula text instead of a value, so the spreadsheet application computes the
		 * result when the file is opened.
		 */
		private XSSFCell setCellFormula(XSSFRow row, short column, XSSFCellStyle style, String formula)
		{
			XSSFCell cell = row.createCell(column);
			cell.setCellFormula(formula);
			cell.setCellStyle(style);
			return cell;
		}

		/**
		 * The styles take the font fields as they are when this runs, so createFile must create
		 * the fonts before calling it. Every body style draws thin borders on all four sides.
		 */
		private void setCellStyles(String amountFormat)
		{
			// The amountFormat pattern is used by both amountStyle and boldAmountStyle.
			XSSFDataFormat amntFormat = workBook.createDataFormat();
			XSSFDataFormat pctFormat = workBook.createDataFormat();

			reportTitleCenterStyle = workBook.createCellStyle();
			reportTitleCenterStyle.setFont(reportTitleFont);
			reportTitleCenterStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);

			// Header styles wrap their text, so long titles such as "Address Postcode" stay within
			// the set column widths.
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

			// Top vertical alignment keeps short cells level with the first line of a neighbouring
			// wrapped cell.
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

			normalRightStyle = workBook.createCellStyle();
			normalRightStyle.setFont(normalFont);
			normalRightStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
			normalRightStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
			normalRightStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
			normalRightStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
			normalRightStyle.setAlignment(XSSFCellStyle.ALIGN_RIGHT);
			normalRightStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

			boldRightStyle = workBook.createCellStyle();
			boldRightStyle.setFont(boldFont);
			boldRightStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
			boldRightStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
			boldRightStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
			boldRightStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
			boldRightStyle.setAlignment(XSSFCellStyle.ALIGN_RIGHT);
			boldRightStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

			// Used for most data columns, so long names and addresses grow the row height instead
			// of spilling into the next column.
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
			amountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
			amountStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
			amountStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
			amountStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
			amountStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
			amountStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

			boldAmountStyle = workBook.createCellStyle();
			boldAmountStyle.setFont(boldFont);
			boldAmountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
			boldAmountStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
			boldAmountStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
			boldAmountStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
			boldAmountStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
			boldAmountStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

			numberStyle = workBook.createCellStyle();
			numberStyle.setFont(normalFont);
			// Whole numbers with thousands separators, such as 12,345.
			numberStyle.setDataFormat(amntFormat.getFormat("#,##0"));
			numberStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
			numberStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
			numberStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
			numberStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
			numberStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

			percentStyle = workBook.createCellStyle();
			percentStyle.setFont(normalFont);
			// A stored value of 0.25 displays as 25%.
			percentStyle.setDataFormat(pctFormat.getFormat("0%"));
			percentStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
			percentStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
			percentStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
			percentStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
			percentStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
		}

		/**
		 * Errors raised here propagate to run, so a zero count or a database error stops the
		 * export before the file is written.
		 */
		private void createFile() throws Exception
		{
			// Obtains the target file first, so exportFile is set before any query runs.
			exportFile = Params.getReportFile("Customers");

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

			boldFont = workBook.createFont();
			boldFont.setFontName("Tahoma");
			boldFont.setFontHeightInPoints((short)8);
			boldFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);

			// Two decimal places with grouping, so 1234.5 displays as 1,234.50.
			String amountFormat = "#,##0.00";

			setCellStyles(amountFormat);

			// Uses the same joins and where clause as the row query, so the count equals the
			// number of customers the loop will visit and the progress can reach 100%.
			String query = " select count(*)"
			+ " from   (tblCustomer left join tblAddress on"
			+ "     tblAddress.ID = tblCustomer.AddressID) left join tblPriceList on"
			+ "     tblPriceList.ID = tblCustomer.PriceListID";
			
			if (whereClause != null)
				query += whereClause;

			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

				if (resultSet.next())
					numberOfRecords = resultSet.getInt(1);

				resultSet.close();
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			// Stops before any sheet rows are built; the message reaches the user through run's
			// catch.
			if (numberOfRecords == 0)
				throw new Exception("No matching records found");

			// Row 0 stays empty and the title goes in row 1, merged across columns 0 and 1. Two
			// increments skip the blank row 2, so the header lands in row 3 and data starts at row
			// 4.
			int rowId = 1;
			row = workSheet.createRow(rowId);
			workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 0, 1));
			setCell(row, (short)0, reportTitleCenterStyle, "Customers");
			// An empty cell in the second merged column carries the same style across the merged
			// area.
			setCell(row, (short)1, reportTitleCenterStyle, "");
			rowId++;
			rowId++;

			row = workSheet.createRow(rowId);
			setCell(row, (short)0, titleCenterStyle, "Type");
			setCell(row, (short)1, titleCenterStyle, "Account Number");
			setCell(row, (short)2, titleCenterStyle, "Name");
			setCell(row, (short)3, titleCenterStyle, "Address Line 1");
			setCell(row, (short)4, titleCenterStyle, "Address Line 2");
			setCell(row, (short)5, titleCenterStyle, "Address Line 3");
			setCell(row, (short)6, titleCenterStyle, "Address Town");
			setCell(row, (short)7, titleCenterStyle, "Address County");
			setCell(row, (short)8, titleCenterStyle, "Address Postcode");
			setCell(row, (short)9, titleCenterStyle, "Address Country");
			setCell(row, (short)10, titleCenterStyle, "Telephone Number");
			setCell(row, (short)11, titleCenterStyle, "Email Address");
			setCell(row, (short)12, titleCenterStyle, "Price List");
			setCell(row, (short)13, titleCenterStyle, "Forename");
			setCell(row, (short)14, titleCenterStyle, "Surname");
			setCell(row, (short)15, titleCenterStyle, "Position");
			rowId++;

			// The column order here must match the getX indexes in the loop below. Fourteen
			// columns are selected.
			query = " select tblCustomer.ID,"
			+ "\t     tblCustomer.CustomerTypeID,"
			+ "\t     tblCustomer.TradingName,"
			+ "        tblAddress.Line1,"
			+ "        tblAddress.Line2,"
			+ "        tblAddress.Line3,"
			+ "        tblAddress.Town,"
			+ "        tblAddress.County,"
			+ "        tblAddress.Postcode,"
			+ "        tblAddress.Country,"
			+ "\t     tblCustomer.Telephone,"
			+ "\t     tblCustomer.Fax,"
			+ "\t     tblCustomer.EmailAddress,"
			+ "        tblPriceList.Code"
			+ " from   (tblCustomer left join tblAddress on"
			+ "     tblAddress.ID = tblCustomer.AddressID) left join tblPriceList on"
			+ "     tblPriceList.ID = tblCustomer.PriceListID";

			if (whereClause != null)
				query += whereClause;

			// The three checks cannot both match, so at most one order by clause is added.
			if (sortColumn == 0)
				query += " order by tblCustomer.TradingName " + sortDirection;

			if (sortColumn == 1)
				query += " order by tblAddress.Line1 " + sortDirection;

			if (sortColumn == 3)
				query += " order by tblCustomer.CustomerTypeID " + sortDirection;

			try
			{
				// The contact query further down runs under a different statement key,
				// db_statement2, while this result set on db_statement is still being read.
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

				while (resultSet.next())
				{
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
					
					// A null name becomes an empty string. Address parts are trimmed only when
					// non-null and non-empty, so null ones stay null.
					if (customerName != null)
						customerName = customerName.trim();
					else
						customerName = "";
					
					if (addressLine1 != null && !addressLine1.equals(""))
						addressLine1 = addressLine1.trim();
					
					if (addressLine2 != null && !addressLine2.equals(""))
						addressLine2 = addressLine2.trim();
					
					if (addressLine3 != null && !addressLine3.equals(""))
						addressLine3 = addressLine3.trim();
					
					if (addressTown != null && !addressTown.equals(""))
						addressTown = addressTown.trim();
					
					if (addressCounty != null && !addressCounty.equals(""))
						addressCounty = addressCounty.trim();
					
					if (addressPostcode != null && !addressPostcode.equals(""))
						addressPostcode = addressPostcode.trim();
					
					if (addressCountry != null && !addressCountry.equals(""))
						addressCountry = addressCountry.trim();
					
					if (phoneNumber != null)
						phoneNumber = phoneNumber.trim();
					
					if (faxNumber != null)
						faxNumber = faxNumber.trim();
					
					if (emailAddress != null)
						emailAddress = emailAddress.trim();
					
					if (priceList != null)
						priceList = priceList.trim();
					
					// Finds the position of the customer's type id in Params.customerTypeIDs. For
					// example, with ids {1, 2, 5} and type 5, idx is 2. If nothing matches, idx
					// stays 0 and the first type name is used.
					int idx = 0;
					for (int i = 0; i < Params.customerTypeIDs.length; i++)
					{
						if (customerTypeID == Params.customerTypeIDs[i])
						{
							idx = i;
							break;
						}
					}
						
					String customerType = Params.customerTypes[idx];
					
					// Counts the rows written for this customer. If it is still zero after the
					// contact loop, one row with blank contact columns is written instead.
					int numContacts = 0;
					
					query = " select tblContact.Forenames,"
					+ "        tblContact.Surname,"
					+ "        tblContactPosition.ID,"
					+ "        tblContactPosition.Name,"
					+ "        tblContact.EmailAddress"
					+ " from   (tblCustomerContact left join tblContact on"
					+ "     tblContact.ID = tblCustomerContact.ContactID) left join tblContactPosition on"
					+ "     tblContactPosition.ID = tblCustomerContact.ContactPositionID"
					+ " where  tblCustomerContact.CustomerID = " + customerID;

					// Applies the same position filter as the where clause, so only the contacts
					// that qualified the customer are listed.
					if (contactPositionFilter > 0)
						query += " and tblCustomerContact.ContactPositionID = " + contactPositionFilter;
					else if (excludeContactPositionFilter > 0)
						query += " and tblCustomerContact.ContactPositionID <> " + excludeContactPositionFilter;

					ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query);

					while (resultSet2.next())
					{
						String contactForenames = resultSet2.getString(1);
						String contactSurname = resultSet2.getString(2);
						int contactPositionID = resultSet2.getInt(3);
						String contactPosition = resultSet2.getString(4);
						String contactEmailAddress = resultSet2.getString(5);
						
						// Prefer the contact's own email address over the customer's
						String rowEmailAddress = emailAddress;
						// An empty string counts as missing, so the customer's own address is
						// kept.
						if (contactEmailAddress != null && !contactEmailAddress.equals(""))
							rowEmailAddress = contactEmailAddress;

						row = workSheet.createRow(rowId);
						setCell(row, (short)0, normalCenterStyle, customerType);
						setCell(row, (short)1, normalCenterStyle, StringManager.padStringLeft("" + customerID, 8, '0'));
						setCell(row, (short)2, wrapStyle, customerName);
						setCell(row, (short)3, wrapStyle, addressLine1);
						setCell(row, (short)4, wrapStyle, addressLine2);
						setCell(row, (short)5, wrapStyle, addressLine3);
						setCell(row, (short)6, wrapStyle, addressTown);
						setCell(row, (short)7, wrapStyle, addressCounty);
						setCell(row, (short)8, normalCenterStyle, addressPostcode);
						setCell(row, (short)9, wrapStyle, addressCountry);
						setCell(row, (short)10, wrapStyle, phoneNumber);
						setCell(row, (short)11, wrapStyle, rowEmailAddress);
						setCell(row, (short)12, wrapStyle, priceList);
						setCell(row, (short)13, wrapStyle, contactForenames);
						setCell(row, (short)14, wrapStyle, contactSurname);
						setCell(row, (short)15, wrapStyle, contactPosition);

						rowId++;
						
						numContacts++;
					}

					resultSet2.close();

					// The flag is checked after the contact rows and before the no-contact row. A
					// cancelled customer with no contacts therefore gets no row and is not
					// counted. After the break, the file is still formatted and saved but not
					// opened.
					if (!keepRunning)
						break;
					
					// Keeps every exported customer visible even without contacts, which can only
					// happen when no contact filter is set.
					if (numContacts == 0)
					{
						row = workSheet.createRow(rowId);
						setCell(row, (short)0, normalCenterStyle, customerType);
						setCell(row, (short)1, normalCenterStyle, StringManager.padStringLeft("" + customerID, 8, '0'));
						setCell(row, (short)2, wrapStyle, customerName);
						setCell(row, (short)3, wrapStyle, addressLine1);
						setCell(row, (short)4, wrapStyle, addressLine2);
						setCell(row, (short)5, wrapStyle, addressLine3);
						setCell(row, (short)6, wrapStyle, addressTown);
						setCell(row, (short)7, wrapStyle, addressCounty);
						setCell(row, (short)8, normalCenterStyle, addressPostcode);
						setCell(row, (short)9, wrapStyle, addressCountry);
						setCell(row, (short)10, wrapStyle, phoneNumber);
						setCell(row, (short)11, wrapStyle, emailAddress);
						setCell(row, (short)12, wrapStyle, priceList);
						setCell(row, (short)13, wrapStyle, "");
						setCell(row, (short)14, wrapStyle, "");
						setCell(row, (short)15, wrapStyle, "");

						rowId++;
					}

					// Counts customers, not sheet rows. A customer with three contacts adds three
					// rows but one to this count, matching the count query.
					recordCount++;

					// Each customer queues one progress update. By the time the update runs,
					// recordCount may already be higher.
					EventQueue.invokeLater(new Runnable(){
						public void run()
						{
							setProgress();
						}
					});

					// Thread.sleep with 0 ms and 1 ns gives a minimal pause after each customer.
					sleep(0, 1);
				}

				resultSet.close();
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			catch (Exception e)
			{
				throw e;
			}

			// Widths are in 1/256ths of a character, so 256 * 10 is ten characters wide.
			workSheet.setColumnWidth(0, 256 * 10);
			workSheet.setColumnWidth(1, 256 * 10);
			workSheet.setColumnWidth(2, 256 * 30);
			workSheet.setColumnWidth(3, 256 * 20);
			workSheet.setColumnWidth(4, 256 * 20);
			workSheet.setColumnWidth(5, 256 * 20);
			workSheet.setColumnWidth(6, 256 * 20);
			workSheet.setColumnWidth(7, 256 * 20);
			workSheet.setColumnWidth(8, 256 * 10);
			workSheet.setColumnWidth(9, 256 * 20);
			workSheet.setColumnWidth(10, 256 * 15);
			workSheet.setColumnWidth(11, 256 * 30);
			workSheet.setColumnWidth(12, 256 * 20);
			workSheet.setColumnWidth(13, 256 * 15);
			workSheet.setColumnWidth(14, 256 * 15);
			workSheet.setColumnWidth(15, 256 * 20);

			// Only the year of the current time is used, for the footer text.
			LightDateTimeField now = new LightDateTimeField();
			now.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
			now.setDateTime(Params.getCurrentTime());
			int currentYear = now.getDateTime().get(Calendar.YEAR);

			workSheet.getFooter().setLeft("Copyright Acme Goods " + currentYear);

			// Gridlines are hidden, so the thin cell borders set in setCellStyles draw the table
			// grid.
			workSheet.setDisplayGridlines(false);
			
			// Each margin is 0.1 inch.
			workSheet.setMargin(Sheet.TopMargin, .1d);
			workSheet.setMargin(Sheet.BottomMargin, .1d);
			workSheet.setMargin(Sheet.LeftMargin, .1d);
			workSheet.setMargin(Sheet.RightMargin, .1d);
			workSheet.setAutobreaks(true);
			// Fits the sheet one page wide and up to 200 pages tall, so columns shrink to the page
			// width while rows run on across pages, printed landscape on A4.
			workSheet.setFitToPage(true);
			workSheet.getPrintSetup().setFitWidth((short)1);
			workSheet.getPrintSetup().setFitHeight((short)200);
			workSheet.getPrintSetup().setLandscape(true);
			workSheet.getPrintSetup().setPaperSize(PrintSetup.A4_PAPERSIZE);
			// The arguments are sheet index, first and last column, first and last row. Column 0
			// and rows 0 to 3 of the first sheet repeat on every printed page.
			workBook.setRepeatingRowsAndColumns(0, 0, 0, 0, 3);

			// Writes the whole workbook in one go. The finally block closes the stream even if the
			// write throws.
			FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
			try
			{
				workBook.write(fileOut);
			}
			finally
			{
				fileOut.close();
			}

			// A cancelled export leaves the saved file in place but does not open it.
			if (keepRunning)
				exportCompleted();
		}
	}
}
