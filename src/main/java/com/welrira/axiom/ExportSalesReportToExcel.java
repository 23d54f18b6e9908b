/*
 * Shows a non-modal dialog where a date range is picked, then runs the sales export on a
 * background thread that writes an Excel workbook and opens it. Start checks both dates and
 * launches a WriteFileThread. The thread first counts matching rows with the same filter as the
 * main query, then streams the rows into a sheet. It posts progress, completion and errors back to
 * the event thread through EventQueue.invokeLater. Cancel and closing the window only clear the
 * thread's running flag, which the row loop checks, and the counters and exportFile are shared
 * between the two threads.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateField;
import com.welrira.utils.EscapeDialog;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Title:		ExportSalesReportToExcel
 * Description:	Reports > Customer > Sales. A dialog that takes a date range and writes every sales
 *				order line sold in it, by customer, with its cases and value, and totals. As in
 *				ExportCustomerSalesByMonth, an order falls in the range by its delivery report date,
 *				else its order placed date, samples orders are left out, products flagged
 *				ExcludeFromSalesReport are left out, cases are whole cases plus loose bottles less
 *				re-landed bottles, and with security on only the user's customers (and those of the
 *				users they hold task access for, and customers without a rep) are shown. Sales of a
 *				supplier flagged ExcludeCurrentMonthFromSalesReport are left out for the current month.
 */
public class ExportSalesReportToExcel
{
	private EscapeDialog dialog;
	private JDateChooser dateFromParam = new JDateChooser();
	private JDateChooser dateToParam = new JDateChooser();
	private JButton start = new JButton("Start");
	private JButton cancel = new JButton("Cancel");
	private JProgressBar progressBar;
	private JLabel progressLabel;
	/**
	 * Set by the count query before any row is read and used as the divisor in setProgress;
	 * recordCount rises by one for each fetched row.
	 */
	private int numberOfRecords = 0;
	private int recordCount = 0;
	/**
	 * Holds the latest export thread, so Start can refuse a second run while one is alive and
	 * Cancel or closing the window can stop it.
	 */
	private WriteFileThread writeFileThread = null;
	/**
	 * Assigned by the export thread before the workbook is written and read by exportCompleted on
	 * the event thread to open the file.
	 */
	private File exportFile = null;

	public ExportSalesReportToExcel()
	{
		createDialog();
	}

	private void createDialog()
	{
		dialog = new EscapeDialog(Params.frame, "Sales Report", false);
		// Both events cancel: windowClosing covers the title-bar close, and windowClosed covers
		// dispose from Cancel, completion or an error. Cancel only clears a flag, so calling it on
		// a finished thread has no further effect.
		dialog.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				if (writeFileThread != null) writeFileThread.cancel();
			}
			public void windowClosed(WindowEvent e)
			{
				if (writeFileThread != null) writeFileThread.cancel();
			}
		});
		JDateChooser[] dates = {dateFromParam, dateToParam};
		for (int i = 0; i < dates.length; i++)
		{
			dates[i].getJCalendar().setNullDateButtonVisible(true);
			dates[i].getJCalendar().setTodayButtonVisible(true);
			dates[i].setPreferredSize(new Dimension(140, 20));
			((JTextFieldDateEditor) dates[i].getDateEditor()).addFocusListener(new FocusAdapter()
			{
				// When the editor loses focus, the typed text is parsed with Params.getDate and
				// set back as the chooser's date. If parsing throws, the message is shown and
				// focus returns to the field so it can be corrected.
				public void focusLost(FocusEvent evt)
				{
					JTextFieldDateEditor dateField = (JTextFieldDateEditor) evt.getSource();
					try
					{
						dateField.setDate(Params.getDate(dateField.getText()));
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						dateField.requestFocus();
					}
				}
			});
		}
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		progressBar.setPreferredSize(new Dimension(400, 25));
		progressBar.setStringPainted(true);
		progressLabel = new JLabel(" ");
		progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
		progressLabel.setForeground(Color.black);
		start.setMnemonic('S');
		start.setPreferredSize(new Dimension(80, 25));
		start.addActionListener(new ActionListener()
		{
			// Missing-date failures from startExport arrive here as exceptions and are shown as
			// error messages, and the dialog stays open.
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					startExport();
				}
				catch (Exception ex)
				{
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		cancel.setMnemonic('C');
		cancel.setPreferredSize(new Dimension(80, 25));
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Clears the export loop's flag before the dialog goes away; the loop stops at its
				// next row check.
				if (writeFileThread != null) writeFileThread.cancel();
				dialog.dispose();
			}
		});
		JPanel datePanel = new JPanel();
		datePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		datePanel.add(new JLabel("Date from: "));
		datePanel.add(dateFromParam);
		datePanel.add(new JLabel("    To: "));
		datePanel.add(dateToParam);
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		progressPanel.add(progressBar);
		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		labelPanel.add(progressLabel);
		Box detailBox = Box.createVerticalBox();
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(datePanel);
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(progressPanel);
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(labelPanel);
		JPanel buttonPanel = new JPanel();
		// Two rows and any number of columns, so Start sits above Cancel with a 10-pixel gap.
		buttonPanel.setLayout(new GridLayout(2, 0, 0, 10));
		buttonPanel.add(start);
		buttonPanel.add(cancel);
		JPanel dialogPanel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		dialogPanel.setLayout(layout);
		constraints.anchor = GridBagConstraints.NORTH;
		layout.setConstraints(detailBox, constraints);
		dialogPanel.add(detailBox);
		constraints.insets = new Insets(10, 10, 0, 0);
		layout.setConstraints(buttonPanel, constraints);
		dialogPanel.add(buttonPanel);
		dialogPanel.setBorder(new EmptyBorder(0, 5, 10, 10));
		dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		dialog.getContentPane().add(dialogPanel);
		dialog.pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		// Centres the packed dialog on the screen.
		dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
		dialog.setVisible(true);
	}

	/**
	 * Both dates are required; the message is shown by the Start button's handler.
	 */
	private void startExport() throws Exception
	{
		if (dateFromParam.getDate() == null)
		{
			dateFromParam.requestFocus();
			throw new Exception("Enter a from date");
		}
		if (dateToParam.getDate() == null)
		{
			dateToParam.requestFocus();
			throw new Exception("Enter a to date");
		}
		// While an export is running, pressing Start again does nothing, so only one thread writes
		// the sheet and the counters at a time.
		if (writeFileThread != null && writeFileThread.isAlive()) return;
		writeFileThread = new WriteFileThread();
		writeFileThread.start();
	}

	private void setProgress()
	{
		// For example, 1 of 3 records gives 33.33, which rounds to 33%. numberOfRecords is never
		// zero here, because createFile throws before the loop when the count is zero.
		Double progressPct = new Double(Math.round(((double) recordCount / (double) numberOfRecords) * 100));
		// The values are copied into finals so the queued update shows this call's numbers even if
		// the thread has moved on.
		final int progress = progressPct.intValue();
		final int count = recordCount;
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				progressBar.setValue(progress);
				progressBar.setString(progress + "%");
				NumberFormat numberFormat = NumberFormat.getInstance();
				progressLabel.setText("    " + numberFormat.format(count) + " records exported [out of " + numberFormat.format(numberOfRecords) + "]");
			}
		});
	}

	/**
	 * Called from the export thread: on the event thread the dialog closes and the written file is opened.
	 */
	private void exportCompleted()
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				dialog.dispose();
				try
				{
					// Opens the file with the platform's default application for it. Any failure
					// is shown, since the dialog is already gone.
					Desktop.getDesktop().open(exportFile);
				}
				catch (Exception ex)
				{
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
	}

	/**
	 * Receives the message of any exception from the export thread, including "No matching records
	 * found", shows it, and closes the dialog.
	 */
	private void exportThreadException(final String exceptionMessage)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				JOptionPane.showMessageDialog(Params.frame, exceptionMessage, "Sales Report", JOptionPane.ERROR_MESSAGE);
				dialog.dispose();
			}
		});
	}

	/**
	 * Runs the export off the event thread. Its workbook, sheet, current row and cell styles live
	 * only for one createFile run.
	 */
	class WriteFileThread extends Thread
	{
		/**
		 * volatile, so a cancel made on the event thread is seen by the row loop on this thread.
		 */
		private volatile boolean keepRunning = true;
		private XSSFWorkbook workBook = null;
		private XSSFSheet workSheet = null;
		private XSSFRow row = null;
		private XSSFCellStyle titleStyle = null;
		private XSSFCellStyle titleCenterStyle = null;
		private XSSFCellStyle wrapStyle = null;
		private XSSFCellStyle normalCenterStyle = null;
		private XSSFCellStyle amountStyle = null;
		private XSSFCellStyle boldAmountStyle = null;

		public void run()
		{
			try
			{
				createFile();
				// After a cancel, createFile still finishes writing the workbook, but the file is
				// not opened and the dialog is not disposed here.
				if (keepRunning) exportCompleted();
			}
			catch (Exception e)
			{
				exportThreadException(e.getMessage());
			}
		}

		public void cancel()
		{
			keepRunning = false;
		}

		/**
		 * Writes text as a rich-text string. The numeric overload below stores numbers as numbers,
		 * so the Cases and Value cells stay summable in Excel.
		 */
		private XSSFCell setCell(XSSFRow row, int column, XSSFCellStyle style, String value)
		{
			XSSFCell cell = row.createCell(column);
			cell.setCellValue(new XSSFRichTextString(value));
			cell.setCellStyle(style);
			return cell;
		}

		private XSSFCell setCell(XSSFRow row, int column, XSSFCellStyle style, double value)
		{
			XSSFCell cell = row.createCell(column);
			cell.setCellValue(value);
			cell.setCellStyle(style);
			return cell;
		}

		/**
		 * Each call makes a new workbook style with thin borders on all sides and top alignment.
		 * The optional format string becomes a data format, so later changes to one style, such as
		 * centring, leave the others unchanged.
		 */
		private XSSFCellStyle createStyle(XSSFFont font, String format)
		{
			XSSFCellStyle style = workBook.createCellStyle();
			style.setFont(font);
			style.setBorderTop(XSSFCellStyle.BORDER_THIN);
			style.setBorderBottom(XSSFCellStyle.BORDER_THIN);
			style.setBorderLeft(XSSFCellStyle.BORDER_THIN);
			style.setBorderRight(XSSFCellStyle.BORDER_THIN);
			style.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
			if (format != null)
				style.setDataFormat(workBook.createDataFormat().getFormat(format));
			return style;
		}

		/**
		 * Binds the four date placeholders of from_where, once for each date branch. The two user
		 * placeholders are bound only under the same security test that adds the rep subquery in
		 * createFile, so the two tests must stay in step or the parameter count no longer matches.
		 */
		private void setParameters(PreparedStatement statement, Date dateFrom, Date dateTo) throws SQLException
		{
			statement.setDate(1, dateFrom);
			statement.setDate(2, dateTo);
			statement.setDate(3, dateFrom);
			statement.setDate(4, dateTo);
			if (Params.securityEnabled && !Params.userID.equals("SYSTEM"))
			{
				statement.setString(5, Params.userID);
				statement.setString(6, Params.userID);
			}
		}

		private void createFile() throws Exception
		{
			// The LightDateFields format dates as text: the two range ends feed the title, and
			// orderDate formats each row's date column.
			LightDateField dateFrom = new LightDateField();
			dateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			dateFrom.setDate(dateFromParam.getDate());
			LightDateField dateTo = new LightDateField();
			dateTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			dateTo.setDate(dateToParam.getDate());
			LightDateField orderDate = new LightDateField();
			orderDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			Date from = new Date(dateFromParam.getDate().getTime());
			Date to = new Date(dateToParam.getDate().getTime());
			Calendar today = Params.getCurrentDate();

			// Shared by the count query and the row query, so both see the same rows and
			// setParameters binds both the same way.
			String from_where = " from   (((tblSalesOrderItem" +
								" left join tblSalesOrder on     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID)" +
								" left join tblProduct on     tblProduct.ID = tblSalesOrderItem.ProductID)" +
								" left join tblSupplier on     tblSupplier.ID = tblProduct.SupplierID)" +
								" left join tblCustomer on     tblCustomer.ID = tblSalesOrder.CustomerID" +
								" where  ((tblSalesOrder.DeliveryReportDate is null and tblSalesOrder.OrderPlacedDate between ? and ?)" +
								" or      (tblSalesOrder.DeliveryReportDate is not null and tblSalesOrder.DeliveryReportDate between ? and ?))" +
								" and    (tblSalesOrder.Samples is null or tblSalesOrder.Samples <> 'T')" +
								" and    (tblProduct.ExcludeFromSalesReport is null or tblProduct.ExcludeFromSalesReport = 'F')";
			// The SYSTEM user and runs with security off get no customer filter.
			if (Params.securityEnabled && !Params.userID.equals("SYSTEM"))
			{
				from_where += " and    (tblSalesOrder.CustomerID not in (select CustomerID from tblCustomerSalesRep)" +
							  " or      tblSalesOrder.CustomerID in (select CustomerID from tblCustomerSalesRep where SalesRep = ?" +
							  " or SalesRep in (select TaskUserID from tblTaskAccessRights where UserID = ?)))";
			}
			// The row loop reads these columns by position, from 1 for TradingName to 12 for the
			// supplier flag, so adding or reordering columns shifts every index used below.
			String query = " select tblCustomer.TradingName," +
						   "        tblSalesOrder.SalesOrderNumber," +
						   "        tblSalesOrder.OrderPlacedDate," +
						   "        tblSalesOrder.DeliveryReportDate," +
						   "        tblProduct.ProductCode," +
						   "        tblProduct.ProductName," +
						   "        tblProduct.BottlesPerCase," +
						   "        tblSalesOrderItem.CasesOrdered," +
						   "        tblSalesOrderItem.BottlesOrdered," +
						   "        tblSalesOrderItem.TotalBottlesReLanded," +
						   "        tblSalesOrderItem.TotalPrice," +
						   "        tblSupplier.ExcludeCurrentMonthFromSalesReport" +
						   from_where +
						   " order by tblCustomer.TradingName, tblSalesOrder.OrderPlacedDate, tblSalesOrder.SalesOrderNumber, tblSalesOrderItem.ItemID";

			try
			{
				// The count uses the same filter as the main query so the progress bar has a
				// total. It does not apply the current-month supplier rule, which the loop applies
				// row by row.
				PreparedStatement statement = DatabaseManager.prepareStatement("db", " select count(*)" + from_where);
				try
				{
					setParameters(statement, from, to);
					ResultSet resultSet = statement.executeQuery();
					if (resultSet.next()) numberOfRecords = resultSet.getInt(1);
					resultSet.close();
				}
				finally
				{
					statement.close();
				}
			}
			catch (SQLException ex)
			{
				// SQL failures are rethrown with their state and vendor code added, and run
				// reports the message through exportThreadException.
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			// With nothing to export, no file is created and the message reaches the user through
			// run.
			if (numberOfRecords == 0) throw new Exception("No matching records found");

			exportFile = Params.getReportFile("Sales Report");
			workBook = new XSSFWorkbook();
			workSheet = workBook.createSheet();
			XSSFFont titleFont = workBook.createFont();
			titleFont.setFontName("Tahoma");
			titleFont.setFontHeightInPoints((short) 8);
			titleFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);
			XSSFFont normalFont = workBook.createFont();
			normalFont.setFontName("Tahoma");
			normalFont.setFontHeightInPoints((short) 8);
			titleStyle = createStyle(titleFont, null);
			titleCenterStyle = createStyle(titleFont, null);
			titleCenterStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
			wrapStyle = createStyle(normalFont, null);
			wrapStyle.setWrapText(true);
			normalCenterStyle = createStyle(normalFont, null);
			normalCenterStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
			amountStyle = createStyle(normalFont, "#,##0.00");
			boldAmountStyle = createStyle(titleFont, "#,##0.00");

			int rowId = 0;
			row = workSheet.createRow(rowId);
			// The title is merged across the first five columns. Each of those cells is still
			// created with the title style so the border runs along the whole merged area.
			workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 0, 4));
			String reportTitle = Params.companyName + " - Sales From " + dateFrom.getText() + " To " + dateTo.getText();
			for (int column = 0; column <= 4; column++) setCell(row, column, titleStyle, column == 0 ? reportTitle : "");
			// Skipping a row leaves one blank row between the title and the headings.
			rowId += 2;
			String[] headings = {"Customer", "Sales Order", "Date", "Product Code", "Product Name", "Cases", "Value"};
			row = workSheet.createRow(rowId);
			for (int column = 0; column < headings.length; column++) setCell(row, column, titleCenterStyle, headings[column]);
			rowId++;

			double totalCases = 0;
			double totalValue = 0;
			PreparedStatement statement = null;
			try
			{
				statement = DatabaseManager.prepareStatement("db", query);
				setParameters(statement, from, to);
				ResultSet resultSet = statement.executeQuery();
				// keepRunning is checked after each fetch, so a cancel stops the loop at the next
				// row.
				while (resultSet.next() && keepRunning)
				{
					// Counted before the current-month check, so skipped rows still advance
					// progress and the count ends equal to the count query's total.
					recordCount++;
					setProgress();
					// The month of the sale follows the same date the range is checked on.
					orderDate.setDate(resultSet.getDate(4) != null ? resultSet.getDate(4) : resultSet.getDate(3));
					// A sale is skipped only when its supplier's flag is T and its date falls in
					// today's month of today's year; the same month of another year is kept.
					if ("T".equals(resultSet.getString(12))
						&& orderDate.getDate().get(Calendar.MONTH) == today.get(Calendar.MONTH)
						&& orderDate.getDate().get(Calendar.YEAR) == today.get(Calendar.YEAR))
						continue;
					// JDBC getInt returns 0 for SQL NULL. For example, with 12 bottles per case, 3
					// cases, 6 bottles and no re-landed bottles, the result is 3 + 6/12 = 3.5.
					// With 18 re-landed bottles it is 3 + (6 - 18)/12 = 2.0. When bottlesPerCase
					// is zero, only whole cases count.
					int bottlesPerCase = resultSet.getInt(7);
					double cases = resultSet.getInt(8);
					if (bottlesPerCase != 0)
						cases += (double) (resultSet.getInt(9) - resultSet.getInt(10)) / bottlesPerCase;
					// A NULL TotalPrice reads as 0 through getDouble.
					double value = resultSet.getDouble(11);

					row = workSheet.createRow(rowId);
					setCell(row, 0, wrapStyle, trim(resultSet.getString(1)));
					setCell(row, 1, normalCenterStyle, trim(resultSet.getString(2)));
					setCell(row, 2, normalCenterStyle, orderDate.getText());
					setCell(row, 3, normalCenterStyle, trim(resultSet.getString(5)));
					setCell(row, 4, wrapStyle, trim(resultSet.getString(6)));
					setCell(row, 5, amountStyle, cases);
					setCell(row, 6, amountStyle, value);
					rowId++;
					totalCases += cases;
					totalValue += value;
				}
				resultSet.close();
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			finally
			{
				if (statement != null) statement.close();
			}

			// The totals row sums only the rows written, so skipped current-month sales and rows
			// after a cancel are not in it.
			row = workSheet.createRow(rowId);
			setCell(row, 0, titleStyle, "Total");
			setCell(row, 5, boldAmountStyle, totalCases);
			setCell(row, 6, boldAmountStyle, totalValue);

			// POI column widths are in 1/256ths of a character, so these are 30 and 12 characters;
			// the Cases and Value columns keep the default width.
			workSheet.setColumnWidth(0, 256 * 30);
			workSheet.setColumnWidth(1, 256 * 12);
			workSheet.setColumnWidth(2, 256 * 12);
			workSheet.setColumnWidth(3, 256 * 12);
			workSheet.setColumnWidth(4, 256 * 30);
			// The footer year comes from Params.getCurrentDate at write time, not from the report
			// range.
			int currentYear = Params.getCurrentDate().get(Calendar.YEAR);
			workSheet.getFooter().setLeft("Copyright " + Params.companyName + " " + currentYear);
			workSheet.setDisplayGridlines(false);
			workSheet.setAutobreaks(true);
			// Printing fits the sheet to one page wide and up to 200 pages tall, in landscape on
			// A4.
			workSheet.setFitToPage(true);
			workSheet.getPrintSetup().setFitWidth((short) 1);
			workSheet.getPrintSetup().setFitHeight((short) 200);
			workSheet.getPrintSetup().setLandscape(true);
			workSheet.getPrintSetup().setPaperSize(PrintSetup.A4_PAPERSIZE);

			// The stream is closed in finally even if the workbook write fails, and that failure
			// then reaches run like any other.
			FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
			try
			{
				workBook.write(fileOut);
			}
			finally
			{
				fileOut.close();
			}
		}

		/**
		 * Turns NULL text columns into empty cells and strips padding from the stored values.
		 */
		private String trim(String text)
		{
			return (text == null) ? "" : text.trim();
		}
	}
}
