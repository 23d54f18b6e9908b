/*
 * Builds a non-modal dialog for choosing a brand, a category and a number of months, then on Start
 * runs a background thread that writes a stock forecast workbook with Apache POI and opens it. The
 * constructor fills the two combo boxes and their parallel ID vectors before createDialog lays out
 * and shows the dialog. WriteFileThread first counts the matching products to size the progress
 * bar. It then runs the stock, sales and order queries for each product and writes one row with
 * one forecast column per month. Progress and errors reach the event thread through invokeLater,
 * while completion runs on the export thread; Cancel or closing the window clears the thread's
 * keepRunning flag, which ends the row loop.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.LightNumberField;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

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
 * Title:		ExportStockForecastToExcel
 * Description:	Reports > Stock > Stock forecast. For each active product of the suppliers flagged
 *				IncludeOnStockForecast, optionally limited to a brand and a category, writes in cases:
 *				the stock held (reserve account warehouses hold customers' stock and are left out),
 *				what is on order (purchase orders not yet landed), the average monthly sales over the
 *				last given number of months (bottles leaving stock in tblProductTransaction), and
 *				the forecast stock at the end of each of the next as many months: stock, plus orders
 *				expected by then, less the average sales. The supplier's lead time is shown beside it.
 */
public class ExportStockForecastToExcel
{
	/**
	 * Non-modal, so the main frame stays usable while the export runs; it is disposed on
	 * completion, on an error or by Cancel.
	 */
	private EscapeDialog dialog;
	private AutoCompleteComboBox brandParam = new AutoCompleteComboBox(new Vector());
	private AutoCompleteComboBox productCategoryParam = new AutoCompleteComboBox(new Vector());
	/**
	 * The month count is used both as the length of the sales history and as the number of
	 * forecast columns; createDialog sets it to 6 and Start rejects zero or less.
	 */
	private LightNumberField monthsParam = new LightNumberField(3);
	private JButton start = new JButton("Start");
	private JButton cancel = new JButton("Cancel");
	private JProgressBar progressBar;
	private JLabel progressLabel;
	/**
	 * numberOfRecords is set by the count query before any row is written, and recordCount grows
	 * by one per written row. A count of 0 throws before the loop, so setProgress never divides by
	 * zero.
	 */
	private int numberOfRecords = 0;
	private int recordCount = 0;
	/**
	 * Each ID vector is parallel to its name vector. Index 0 is a blank entry with ID 0, so combo
	 * index 0 means no filter.
	 */
	private Vector<Integer> brandIDs = new Vector<Integer>();
	private Vector<String> brandNames = new Vector<String>();
	private Vector<Integer> productCategoryIDs = new Vector<Integer>();
	private Vector<String> productCategoryNames = new Vector<String>();
	/**
	 * Null until Start is pressed, hence the null checks on every cancel path.
	 */
	private WriteFileThread writeFileThread = null;
	/**
	 * Assigned by createFile on the export thread and read afterwards by exportCompleted on the
	 * same thread.
	 */
	private File exportFile = null;

	public ExportStockForecastToExcel()
	{
		try
		{
			ExportStockValuationToExcel.getList("tblBrand", brandIDs, brandNames, brandParam, 200);
			ExportStockValuationToExcel.getList("tblProductCategory", productCategoryIDs, productCategoryNames, productCategoryParam, 200);
		}
		catch (Exception ex)
		{
			// A failure here is only reported; the dialog is still built, with whatever the lists
			// hold.
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		createDialog();
	}

	private void createDialog()
	{
		dialog = new EscapeDialog(Params.frame, "Stock Forecast", false);
		// Both handlers cancel the thread, so the export stops whether the user closes the window
		// or code disposes it.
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
		brandParam.setEditable(true);
		brandParam.setBackground(Color.white);
		brandParam.setStrict(true);
		productCategoryParam.setEditable(true);
		productCategoryParam.setBackground(Color.white);
		productCategoryParam.setStrict(true);
		monthsParam.setNumber(6);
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
			public void actionPerformed(ActionEvent e)
			{
				// createFile needs at least one month, because it divides sales by months and
				// reads monthEnds[months - 1].
				if (monthsParam.getNumber() <= 0)
				{
					JOptionPane.showMessageDialog(Params.frame, "Enter the number of months", "Error", JOptionPane.ERROR_MESSAGE);
					monthsParam.requestFocus();
					return;
				}
				// Start is never enabled again, so each dialog starts at most one export thread.
				start.setEnabled(false);
				writeFileThread = new WriteFileThread();
				writeFileThread.start();
			}
		});
		cancel.setMnemonic('C');
		cancel.setPreferredSize(new Dimension(80, 25));
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// cancel only sets a flag; the thread finishes the product it is on before the
				// loop sees it.
				if (writeFileThread != null) writeFileThread.cancel();
				dialog.dispose();
			}
		});
		// The three fields pair with the three labels by position, each side in a three-row
		// GridLayout.
		Object[] fields = {brandParam, productCategoryParam, monthsParam};
		JPanel labelsPanel = new JPanel();
		labelsPanel.setLayout(new GridLayout(3, 0, 0, 7));
		labelsPanel.add(new JLabel("Brand: "));
		labelsPanel.add(new JLabel("Category: "));
		labelsPanel.add(new JLabel("Months: "));
		labelsPanel.setBorder(new EmptyBorder(0, 5, 0, 0));
		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new GridLayout(3, 0, 0, 3));
		for (int i = 0; i < fields.length; i++)
		{
			JPanel panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			panel.add((java.awt.Component) fields[i]);
			fieldsPanel.add(panel);
		}
		JPanel paramsPanel = new JPanel();
		paramsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		paramsPanel.add(labelsPanel);
		paramsPanel.add(fieldsPanel);
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		progressPanel.add(progressBar);
		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		labelPanel.add(progressLabel);
		Box detailBox = Box.createVerticalBox();
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(paramsPanel);
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(progressPanel);
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(labelPanel);
		JPanel buttonPanel = new JPanel();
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
		// Centres the dialog on screen, using the size that pack has just computed.
		dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
		dialog.setVisible(true);
	}

	private void setProgress()
	{
		// For example, 3 of 8 records gives 37.5, which rounds to 38%.
		Double progressPct = new Double(Math.round(((double) recordCount / (double) numberOfRecords) * 100));
		final int progress = progressPct.intValue();
		NumberFormat numberFormat = NumberFormat.getInstance();
		final String labelText = "    " + numberFormat.format(recordCount) + " records exported [out of " + numberFormat.format(numberOfRecords) + "]";
		// setProgress is called from the export thread, so the Swing components are updated on the
		// event thread.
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
	 * Runs on the export thread: the dialog closes and the written file is opened.
	 */
	private void exportCompleted()
	{
		dialog.dispose();
		try
		{
			// Opens the finished workbook with the application the desktop associates with its
			// file type; a failure only shows a message.
			Desktop.getDesktop().open(exportFile);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Shows the message and disposes the dialog on the event thread. For database errors the
	 * message already carries the SQL state and error code added in createFile.
	 */
	private void exportThreadException(final String exceptionMessage)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				JOptionPane.showMessageDialog(Params.frame, exceptionMessage, "Stock Forecast", JOptionPane.ERROR_MESSAGE);
				dialog.dispose();
			}
		});
	}

	class WriteFileThread extends Thread
	{
		/**
		 * Volatile because cancel is called from the event thread while run reads the flag on this
		 * thread.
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

		public void run()
		{
			try
			{
				createFile();
				// After a cancel, the rows done so far are still written to the file, but it is
				// not opened.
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
		 * Text values go in as rich text; the double overload below stores a number, so a style's
		 * number format applies to it.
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
		 * Every style gets thin borders on all four sides and top alignment. A null format keeps
		 * the cell's default number format.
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
		 * The sum of an integer query that takes a product ID and, where given, a date.
		 */
		private long sum(PreparedStatement statement, long productID, Date date) throws SQLException
		{
			statement.setLong(1, productID);
			// Only parameters 1 and 2 are bound here; salesStatement's third parameter must be
			// bound by the caller before the call.
			if (date != null) statement.setDate(2, date);
			ResultSet resultSet = statement.executeQuery();
			// SUM over no rows returns SQL NULL, which getLong reads as 0, so a product with no
			// stock, orders or sales sums to 0.
			long total = resultSet.next() ? resultSet.getLong(1) : 0;
			resultSet.close();
			return total;
		}

		private void createFile() throws Exception
		{
			int months = monthsParam.getNumber();
			int brandID = ExportStockValuationToExcel.getID(brandParam, brandIDs, brandNames);
			int productCategoryID = ExportStockValuationToExcel.getID(productCategoryParam, productCategoryIDs, productCategoryNames);

			// The end of each forecast month: month 1 is the current month.
			Calendar today = Params.getCurrentDate();
			Date[] monthEnds = new Date[months];
			String[] monthTitles = new String[months];
			SimpleDateFormat monthFormat = new SimpleDateFormat("MMM yyyy");
			for (int i = 0; i < months; i++)
			{
				// For example, if today is 15 March: i = 0 gives 1 March, then 1 April, then 31
				// March; i = 1 gives 30 April. Starting from day 1 keeps each month end correct
				// whatever today's day is.
				Calendar monthEnd = (Calendar) today.clone();
				monthEnd.set(Calendar.DAY_OF_MONTH, 1);
				monthEnd.add(Calendar.MONTH, i + 1);
				monthEnd.add(Calendar.DATE, -1);
				monthEnds[i] = new Date(monthEnd.getTimeInMillis());
				monthTitles[i] = monthFormat.format(monthEnd.getTime());
			}
			Calendar historyStart = (Calendar) today.clone();
			// With 6 months and today 15 March, the history runs from 15 September of the year
			// before. The sales query takes dates after that day, up to and including today.
			historyStart.add(Calendar.MONTH, -months);

			// The count query and the detail query share these clauses, so the progress total
			// matches the rows the loop reads.
			String from_where = " from   tblProduct left join tblSupplier on     tblSupplier.ID = tblProduct.SupplierID" +
								" where  tblSupplier.IncludeOnStockForecast = 'T'" +
								" and    (tblProduct.Inactive is null or tblProduct.Inactive = 'F')";
			// The placeholders are appended brand first, then category; setFilter binds them in
			// the same order.
			if (brandID != 0) from_where += " and    tblProduct.BrandID = ?";
			if (productCategoryID != 0) from_where += " and    tblProduct.ProductCategoryID = ?";

			PreparedStatement stockStatement = DatabaseManager.prepareStatement("db",
				" select SUM(tblStock.TotalBottles) from tblStock left join tblWarehouse on tblWarehouse.ID = tblStock.WarehouseID" +
				" where tblStock.ProductID = ? and (tblWarehouse.ReserveAccount is null or tblWarehouse.ReserveAccount <> 'T')");
			// Orders not yet landed; one without an expected date counts as due now.
			PreparedStatement orderStatement = DatabaseManager.prepareStatement("db",
				" select SUM(tblPurchaseOrderItem.BottlesOrdered) from tblPurchaseOrderItem left join tblPurchaseOrder on" +
				"     tblPurchaseOrder.ID = tblPurchaseOrderItem.PurchaseOrderID" +
				" where tblPurchaseOrderItem.ProductID = ? and tblPurchaseOrder.LandedAtWarehouseDate is null" +
				" and (tblPurchaseOrder.ExpectedDeliveryDate is null or tblPurchaseOrder.ExpectedDeliveryDate <= ?)");
			PreparedStatement salesStatement = DatabaseManager.prepareStatement("db",
				" select SUM(NumBottles) from tblProductTransaction" +
				" where ProductID = ? and NumBottlesSign = '-' and TransactionDate > ? and TransactionDate <= ?");

			try
			{
				PreparedStatement statement = DatabaseManager.prepareStatement("db", " select count(*)" + from_where);
				setFilter(statement, brandID, productCategoryID);
				ResultSet resultSet = statement.executeQuery();
				if (resultSet.next()) numberOfRecords = resultSet.getInt(1);
				resultSet.close();
				statement.close();
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			// The exception reaches exportThreadException, so the user sees this message and no
			// file is created.
			if (numberOfRecords == 0) throw new Exception("No matching records found");

			exportFile = Params.getReportFile("Stock Forecast");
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
			titleCenterStyle.setWrapText(true);
			titleCenterStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
			wrapStyle = createStyle(normalFont, null);
			wrapStyle.setWrapText(true);
			normalCenterStyle = createStyle(normalFont, null);
			normalCenterStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
			// The amount style, with two decimals and thousands separators, is used for every
			// numeric column, including lead time.
			amountStyle = createStyle(normalFont, "#,##0.00");

			int rowId = 0;
			row = workSheet.createRow(rowId);
			// The title is merged across the first five columns; the empty cells still get the
			// style so the border runs the full width.
			workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 0, 4));
			for (int column = 0; column <= 4; column++) setCell(row, column, titleStyle, column == 0 ? Params.companyName + " - Stock Forecast (Cases)" : "");
			// Skips a row so a blank line separates the title from the headings.
			rowId += 2;
			String[] headings = {"Supplier", "Product Code", "Product Name", "Lead Time (Weeks)", "Stock", "On Order", "Average Monthly Sales"};
			row = workSheet.createRow(rowId);
			for (int column = 0; column < headings.length; column++) setCell(row, column, titleCenterStyle, headings[column]);
			// Month columns follow the seven fixed headings, so month i sits in column 7 + i.
			for (int i = 0; i < months; i++) setCell(row, headings.length + i, titleCenterStyle, monthTitles[i]);
			rowId++;

			Date historyFrom = new Date(historyStart.getTimeInMillis());
			Date todayDate = new Date(today.getTimeInMillis());
			try
			{
				PreparedStatement statement = DatabaseManager.prepareStatement("db",
					" select tblSupplier.Name, tblSupplier.LeadTimeInWeeks, tblProduct.ID, tblProduct.ProductCode, tblProduct.ProductName, tblProduct.BottlesPerCase" +
					from_where + " order by tblSupplier.Name, tblProduct.ProductName");
				setFilter(statement, brandID, productCategoryID);
				ResultSet resultSet = statement.executeQuery();
				// keepRunning is checked after each fetch, so a cancel stops before the next
				// product is written.
				while (resultSet.next() && keepRunning)
				{
					long productID = resultSet.getLong(3);
					int bottlesPerCase = resultSet.getInt(6);
					// A case size of 0 is treated as 1, which leaves that product's figures in
					// bottles instead of dividing by zero.
					double bottlesPerCaseValue = (bottlesPerCase == 0) ? 1 : bottlesPerCase;

					double stock = sum(stockStatement, productID, null) / bottlesPerCaseValue;
					salesStatement.setDate(3, todayDate);
					// For example, 120 bottles sold at 12 per case over 6 months gives 120 / 12 /
					// 6 = 1.67 cases a month.
					double monthlySales = sum(salesStatement, productID, historyFrom) / bottlesPerCaseValue / months;
					// On Order covers undelivered orders due by the last forecast month end, plus
					// those with no expected date.
					double onOrder = sum(orderStatement, productID, monthEnds[months - 1]) / bottlesPerCaseValue;

					row = workSheet.createRow(rowId);
					setCell(row, 0, wrapStyle, trim(resultSet.getString(1)));
					setCell(row, 1, normalCenterStyle, trim(resultSet.getString(4)));
					setCell(row, 2, wrapStyle, trim(resultSet.getString(5)));
					setCell(row, 3, amountStyle, resultSet.getDouble(2));
					setCell(row, 4, amountStyle, stock);
					setCell(row, 5, amountStyle, onOrder);
					setCell(row, 6, amountStyle, monthlySales);
					for (int i = 0; i < months; i++)
					{
						// arriving is cumulative: every undelivered order due by this month's end,
						// not just those falling due in this month. With 10 cases in stock, 4
						// arriving by month 2 and sales of 3 a month, month 2 shows 10 + 4 - 6 =
						// 8.
						double arriving = sum(orderStatement, productID, monthEnds[i]) / bottlesPerCaseValue;
						setCell(row, headings.length + i, amountStyle, stock + arriving - monthlySales * (i + 1));
					}
					rowId++;
					recordCount++;
					setProgress();
				}
				resultSet.close();
				statement.close();
				stockStatement.close();
				orderStatement.close();
				salesStatement.close();
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			// POI column widths are in 1/256ths of a character, so this column is 25 characters
			// wide.
			workSheet.setColumnWidth(0, 256 * 25);
			workSheet.setColumnWidth(1, 256 * 12);
			workSheet.setColumnWidth(2, 256 * 30);
			for (int column = 3; column < headings.length + months; column++) workSheet.setColumnWidth(column, 256 * 11);
			int currentYear = today.get(Calendar.YEAR);
			workSheet.getFooter().setLeft("Copyright " + Params.companyName + " " + currentYear);
			workSheet.setDisplayGridlines(false);
			workSheet.setAutobreaks(true);
			// Printing fits the sheet to one page wide and lets it run to as many as 200 pages
			// tall, in landscape on A4.
			workSheet.setFitToPage(true);
			workSheet.getPrintSetup().setFitWidth((short) 1);
			workSheet.getPrintSetup().setFitHeight((short) 200);
			workSheet.getPrintSetup().setLandscape(true);
			workSheet.getPrintSetup().setPaperSize(PrintSetup.A4_PAPERSIZE);

			// finally closes the stream even if the write throws; the exception still reaches run.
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
		 * Placeholders are bound by position, so a missing filter shifts the category to parameter
		 * 1.
		 */
		private void setFilter(PreparedStatement statement, int brandID, int productCategoryID) throws SQLException
		{
			int parameter = 1;
			if (brandID != 0) statement.setInt(parameter++, brandID);
			if (productCategoryID != 0) statement.setInt(parameter++, productCategoryID);
		}

		/**
		 * Null database text becomes an empty string, so no cell receives a null value.
		 */
		private String trim(String text)
		{
			return (text == null) ? "" : text.trim();
		}
	}
}
