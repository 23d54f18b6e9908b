/*
 * Builds an .xlsx profit and loss sheet on a background thread while a non-modal progress dialog
 * shows how far it has got. Opening the dialog starts WriteFileThread, whose createFile reads the
 * VAT rate, the default price list, every price list and the active product count, then writes one
 * row per product with derived cost columns and one price column per list. The worker and the
 * event thread share numberOfRecords, recordCount and exportFile; Swing updates are passed to the
 * event queue. Closing the dialog clears keepRunning, which stops the product loop; the rows done
 * so far are still written, but only an uncancelled export opens the file.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateField;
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
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import org.apache.poi.ss.usermodel.PrintSetup;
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
 * Title:		ExportProfitAndLossReportToExcel
 * Description:	Reports > Supplier > Profit & loss. Writes the master profit and loss sheet: one row
 *				per active product, grouped by supplier, in the column layout that
 *				ImportMasterProfitAndLossFromExcel reads back (heading row 3, data from row 4). Columns
 *				0-31 come from the product's costs and prices, each derived figure from the ones
 *				before it; from column 32 one column per price list, headed "<code> UB", holds the
 *				current case price. Like ExportRTMToExcel it has no parameters and starts when its
 *				progress dialog opens.
 */
public class ExportProfitAndLossReportToExcel
{
	/**
	 * The headings of columns 0-31, in the order ImportMasterProfitAndLossFromExcel reads them.
	 */
	static final String[] columnTitles = {"Product Code", "Name", "Bottles / Case", "Volume (Ltr)", "ABV (%)",
		"Price Per Bottle", "Price Per Bottle GBP", "Price Per Case GBP", "Average Transport / Case", "RH&D / Case",
		"Average Storage / Case", "Customs Clearance Tax", "Additional Costs / Case", "Price Per Bottle IB",
		"Price Per Case IB", "Bottle Duty", "Case Duty", "Price Per Bottle DP", "Price Per Case DP",
		"Average Distribution / Case", "Cost / Case DP + Transport", "Cost / Bottle DP + Transport", "Retro Amount",
		"Wholesale Selling Price UB", "Wholesale Selling Price DP", "Margin / Case", "Selling Price / Bottle DP",
		"Guide Trade Price / Case", "Guide Trade Price / Bottle", "Retail VAT", "RRP", "Notes"};

	/**
	 * Created in createDialog on the calling thread and disposed from the worker thread, either by
	 * run or by threadException.
	 */
	private EscapeDialog dialog;
	private JProgressBar progressBar;
	private JLabel progressLabel;
	/**
	 * Active product count, set before any row is written; setProgress divides by it, so it must
	 * not be 0 once the loop starts.
	 */
	private int numberOfRecords = 0;
	/**
	 * Rows written so far; only the worker thread changes and reads it.
	 */
	private int recordCount = 0;
	/**
	 * Stays null until windowOpened, so the close handlers check for null in case the window
	 * closes before it opens.
	 */
	private WriteFileThread writeFileThread = null;
	/**
	 * Set by createFile before the workbook is built; exportCompleted opens it after a finished
	 * run.
	 */
	private File exportFile = null;

	/**
	 * Returns as soon as the non-modal dialog is shown; failures of the export itself never reach
	 * the caller but are shown by threadException.
	 */
	public ExportProfitAndLossReportToExcel() throws Exception
	{
		createDialog();
	}

	private void createDialog()
	{
		// Non-modal, so setVisible returns at once and the caller is not held while the worker
		// runs.
		dialog = new EscapeDialog(Params.frame, "Profit & Loss", false);
		dialog.addWindowListener(new WindowAdapter()
		{
			// The export starts once the dialog is on screen; the constructor returns while it runs.
			public void windowOpened(WindowEvent e)
			{
				writeFileThread = new WriteFileThread();
				writeFileThread.start();
			}
			public void windowClosing(WindowEvent e)
			{
				// Cancelling only clears a flag, so calling it from both windowClosing and
				// windowClosed, or after the worker has ended, does no harm.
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
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(progressPanel);
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(labelPanel);
		detailBox.setBorder(new EmptyBorder(5,5,0,5));

		dialog.getContentPane().add(detailBox, BorderLayout.CENTER);
		dialog.pack();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		// Centres the dialog on the screen from its packed size.
		dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
		dialog.setVisible(true);
	}

	private void setProgress()
	{
		// For example, 37 of 150 rows gives 24.67, rounded to 25%; the percentage is worked out on
		// the worker thread.
		Double progressPct = new Double(Math.round(((double)recordCount / (double)numberOfRecords) * 100));
		final int progress = progressPct.intValue();
		NumberFormat numberFormat = NumberFormat.getInstance();
		final String labelText = "    " + numberFormat.format(recordCount) + " records exported [out of "+numberFormat.format(numberOfRecords)+"]";
		// Swing components are changed only on the event thread, so the values are captured as
		// finals and applied there.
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

	private void exportCompleted()
	{
		try
		{
			// Opens the file in the desktop's default application for .xlsx; any failure, such as
			// no associated application, is shown as an error message.
			Desktop.getDesktop().open(exportFile);
		}
		catch(Exception ex)
		{
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Called from the export thread; the dispose and the message are passed to the event queue.
	 */
	public void threadException(final String exceptionMessage, final String exceptionTitle)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				// The dialog is disposed before the message, so the error does not appear behind a
				// progress bar that has stopped.
				dialog.dispose();
				JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Reads the products and writes the sheet. Any exception ends the export with an error
	 * message.
	 */
	class WriteFileThread extends Thread
	{
		/**
		 * Volatile because cancel runs on the event thread while the product loop reads it on the
		 * worker thread.
		 */
		private volatile boolean keepRunning = true;
		private XSSFWorkbook workBook = null;
		private XSSFSheet workSheet = null;
		private XSSFRow row = null;
		private XSSFCellStyle titleStyle = null;
		private XSSFCellStyle titleCenterStyle = null;
		private XSSFCellStyle wrapStyle = null;
		private XSSFCellStyle numberStyle = null;
		private XSSFCellStyle amountStyle = null;

		public void run()
		{
			try
			{
				createFile();
				// Read before dispose, because dispose fires windowClosed, which cancels; reading
				// keepRunning afterwards could find it cleared and skip opening the file.
				boolean completed = keepRunning;
				dialog.dispose();
				if(completed) exportCompleted();
			}
			catch(Exception e)
			{
				threadException(e.getMessage(), "Profit & Loss");
			}
		}

		public void cancel()
		{
			keepRunning = false;
		}

		/**
		 * Text cell; the other overload writes a numeric cell, so amounts stay numbers that a
		 * spreadsheet can sum.
		 */
		private XSSFCell setCell(XSSFRow row, int column, XSSFCellStyle style, String value)
		{
			XSSFCell cell = row.createCell(column);
			cell.setCellValue(new XSSFRichTextString(value));
			cell.setCellStyle(style);
			return(cell);
		}

		private XSSFCell setCell(XSSFRow row, int column, XSSFCellStyle style, double value)
		{
			XSSFCell cell = row.createCell(column);
			cell.setCellValue(value);
			cell.setCellStyle(style);
			return(cell);
		}

		/**
		 * Every style gets thin borders on all four sides and top alignment; a null format keeps
		 * the general number format.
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
			if(format != null)
			{
				XSSFDataFormat dataFormat = workBook.createDataFormat();
				style.setDataFormat(dataFormat.getFormat(format));
			}
			return(style);
		}

		/**
		 * A bottle figure from a case figure; 0 when the product has no bottles per case.
		 */
		private double perBottle(double caseAmount, int bottlesPerCase)
		{
			// With doubles, dividing by zero gives Infinity or NaN in the cell rather than an
			// exception, hence the explicit 0; for example 60.00 a case at 6 bottles gives 10.00.
			return(bottlesPerCase == 0 ? 0 : caseAmount / bottlesPerCase);
		}

		private void createFile() throws Exception
		{
			// Today's date is taken from Params, not from the system clock, and turned into a
			// java.sql.Date for the rate and price queries.
			LightDateField today = new LightDateField();
			today.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			today.setDate(Params.getCurrentDate());
			Date todayDate = new Date(today.getDate().getTimeInMillis());

			double vatRate = 0;
			int defaultPriceListID = 0;
			Vector<Integer> priceListIDs = new Vector<Integer>();
			Vector<String> priceListCodes = new Vector<String>();
			Hashtable<Integer, Double> exchangeRates = new Hashtable<Integer, Double>();

			try
			{
				// Only parameter row 1 is used; when it is missing the VAT rate and the default
				// price list ID both stay 0.
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", " select VATRate, DefaultPriceListID from tblParameters where ID = 1");
				if(resultSet.next())
				{
					vatRate = resultSet.getDouble(1);
					defaultPriceListID = resultSet.getInt(2);
				}
				resultSet.close();

				// Ordering by code fixes the price columns from 32; the same index i is used for
				// the headings, the prices array and the cells.
				resultSet = DatabaseManager.executeQuery("db_statement", " select ID, Code from tblPriceList order by Code");
				while(resultSet.next())
				{
					String code = resultSet.getString(2);
					priceListIDs.addElement(new Integer(resultSet.getInt(1)));
					// A null code becomes an empty string, so its heading reads just " UB".
					priceListCodes.addElement(code == null ? "" : code.trim());
				}
				resultSet.close();

				// Uses the same active-product filter as the main query, so the count scales the
				// progress bar to the rows that will be written.
				resultSet = DatabaseManager.executeQuery("db_statement", " select count(*) from tblProduct where (Inactive is null or Inactive = 'F')");
				if(resultSet.next()) numberOfRecords = resultSet.getInt(1);
				resultSet.close();
			}
			catch(SQLException ex)
			{
				// The SQL state and vendor error code are appended; run passes the message to
				// threadException for display.
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			// Stopping here on zero products also keeps setProgress from dividing by zero.
			if(numberOfRecords == 0) throw new Exception("No matching records found");

			exportFile = Params.getReportFile("Profit and Loss");
			workBook = new XSSFWorkbook();
			workSheet = workBook.createSheet();

			XSSFFont titleFont = workBook.createFont();
			titleFont.setFontName("Tahoma");
			titleFont.setFontHeightInPoints((short)8);
			titleFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);
			XSSFFont normalFont = workBook.createFont();
			normalFont.setFontName("Tahoma");
			normalFont.setFontHeightInPoints((short)8);

			titleStyle = createStyle(titleFont, null);
			titleCenterStyle = createStyle(titleFont, null);
			titleCenterStyle.setWrapText(true);
			titleCenterStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
			wrapStyle = createStyle(normalFont, null);
			wrapStyle.setWrapText(true);
			// numberStyle shows up to four decimals without trailing zeros; amountStyle always
			// shows two.
			numberStyle = createStyle(normalFont, "#,##0.####");
			amountStyle = createStyle(normalFont, "#,##0.00");

			// Title on row 0, row 1 blank, headings on row 2.
			int rowId = 0;
			row = workSheet.createRow(rowId);
			workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 0, 4));
			// Columns 1-4 of the merged title are created empty so the border style runs along the
			// whole merged range.
			for(int column=0; column<=4; column++) setCell(row, column, titleStyle, column == 0 ? Params.companyName + " - Profit and Loss" : "");
			rowId += 2;

			row = workSheet.createRow(rowId);
			for(int column=0; column<columnTitles.length; column++) setCell(row, column, titleCenterStyle, columnTitles[column]);
			// Price list headings start at column 32, right after the 32 fixed titles.
			for(int i=0; i<priceListCodes.size(); i++) setCell(row, 32 + i, titleCenterStyle, priceListCodes.elementAt(i) + " UB");
			rowId++;

			// The left join keeps products without a supplier; their null CurrencyID reads as 0
			// and shares one cached rate. Ordering by supplier name then product name groups the
			// rows by supplier.
			String query = " select tblProduct.ID," +
						   "        tblProduct.ProductCode," +
						   "        tblProduct.ProductName," +
						   "        tblProduct.BottlesPerCase," +
						   "        tblProduct.VolumeOfLiquid," +
						   "        tblProduct.AlcoholByVolume," +
						   "        tblProduct.CasePurchasePrice," +
						   "        tblProduct.AverageTransportPerCase," +
						   "        tblProduct.AverageStoragePerCase," +
						   "        tblProduct.CustomsClearanceTax," +
						   "        tblProduct.AdditionalCostsPerCase," +
						   "        tblProduct.CaseDuty," +
						   "        tblProduct.AverageDistributionPerCase," +
						   "        tblProduct.RetroAmount," +
						   "        tblProduct.WholesaleSellingPriceDP," +
						   "        tblProduct.RecommendedRetailPrice," +
						   "        tblSupplier.CurrencyID" +
						   " from   tblProduct left join tblSupplier on" +
						   "     tblSupplier.ID = tblProduct.SupplierID" +
						   " where  (tblProduct.Inactive is null or tblProduct.Inactive = 'F')" +
						   " order by tblSupplier.Name, tblProduct.ProductName";
			// The newest rate in force today for the supplier's currency converts its prices to GBP.
			PreparedStatement rateStatement = DatabaseManager.prepareStatement("db",
						   " select ExchangeRate from tblExchangeRate where CurrencyID = ? and EffectiveDate <= ? order by EffectiveDate desc");
			// The price in force today; where several apply, the latest start date wins.
			PreparedStatement priceStatement = DatabaseManager.prepareStatement("db",
						   " select CasePrice from tblPriceListProduct where PriceListID = ? and ProductID = ?" +
						   " and StartDate <= ? and (EndDate is null or EndDate >= ?) order by StartDate desc");
			// Declared outside the try so the finally block can close it after a failure.
			ResultSet resultSet = null;
			try
			{
				resultSet = DatabaseManager.executeQuery("db_statement", query);
				// keepRunning is checked after each fetch, so a cancel stops before the next row
				// is written.
				while(resultSet.next() && keepRunning)
				{
					long productID = resultSet.getLong(1);
					String productCode = resultSet.getString(2);
					String productName = resultSet.getString(3);
					int bottlesPerCase = resultSet.getInt(4);
					int currencyID = resultSet.getInt(17);

					// Rates are cached by currency ID, so the rate query runs once per currency; a
					// currency with no rate is cached as 1 too.
					Double exchangeRate = exchangeRates.get(new Integer(currencyID));
					if(exchangeRate == null)
					{
						// A currency without a rate (such as GBP itself) is taken at 1.
						exchangeRate = new Double(1);
						rateStatement.setInt(1, currencyID);
						rateStatement.setDate(2, todayDate);
						ResultSet resultSet2 = rateStatement.executeQuery();
						// Only the first row, the newest rate, is used; a stored rate of 0 is
						// ignored and the rate stays 1.
						if(resultSet2.next() && resultSet2.getDouble(1) != 0) exchangeRate = new Double(resultSet2.getDouble(1));
						resultSet2.close();
						exchangeRates.put(new Integer(currencyID), exchangeRate);
					}

					// One slot per price list in heading order; a list with no price in force
					// today leaves 0 in its column.
					double[] prices = new double[priceListIDs.size()];
					double guideTradePrice = 0;
					for(int i=0; i<priceListIDs.size(); i++)
					{
						priceStatement.setInt(1, priceListIDs.elementAt(i).intValue());
						priceStatement.setLong(2, productID);
						priceStatement.setDate(3, todayDate);
						priceStatement.setDate(4, todayDate);
						ResultSet resultSet2 = priceStatement.executeQuery();
						// Only the first row, the one with the latest start date, is taken.
						if(resultSet2.next()) prices[i] = resultSet2.getDouble(1);
						resultSet2.close();
						// The guide trade price is the default price list's case price plus 18%, as in
						// the RTM report.
						if(priceListIDs.elementAt(i).intValue() == defaultPriceListID) guideTradePrice = prices[i] * 1.18;
					}

					// Example: a case price of 120 in the supplier's currency, 12 bottles a case
					// and a rate of 0.85 give 10 a bottle, 8.50 GBP a bottle and 102 GBP a case;
					// with 0 bottles a case both GBP figures are 0 whatever the purchase price.
					double pricePerBottle = perBottle(resultSet.getDouble(7), bottlesPerCase);
					double pricePerBottleGBP = pricePerBottle * exchangeRate.doubleValue();
					double pricePerCaseGBP = pricePerBottleGBP * bottlesPerCase;
					double transport = resultSet.getDouble(8);
					double storage = resultSet.getDouble(9);
					double customsClearanceTax = resultSet.getDouble(10);
					double additionalCosts = resultSet.getDouble(11);
					double caseDuty = resultSet.getDouble(12);
					double distribution = resultSet.getDouble(13);
					double retroAmount = resultSet.getDouble(14);
					double wholesaleSellingPriceDP = resultSet.getDouble(15);
					double recommendedRetailPrice = resultSet.getDouble(16);
					// In bond: the GBP case price plus the costs of bringing it into the warehouse.
					double pricePerCaseIB = pricePerCaseGBP + transport + storage + customsClearanceTax + additionalCosts;
					// Duty paid: in bond plus duty.
					double pricePerCaseDP = pricePerCaseIB + caseDuty;
					// Continuing the example, an in-bond case of 106.50 plus 30 duty is 136.50
					// duty paid, and 3.50 distribution makes 140.
					double costPerCaseDPPlusTransport = pricePerCaseDP + distribution;
					// Example: a duty-paid selling price of 150, a cost of 140 and a retro amount
					// of 2 leave a margin of 8 a case.
					double marginPerCase = wholesaleSellingPriceDP - costPerCaseDPPlusTransport - retroAmount;
					// The VAT contained in a VAT-inclusive retail price: at a rate of 20, an RRP
					// of 24 holds 24 × 20 / 120 = 4.
					double retailVAT = recommendedRetailPrice * vatRate / (100 + vatRate);

					row = workSheet.createRow(rowId);
					setCell(row, 0, wrapStyle, productCode == null ? "" : productCode.trim());
					setCell(row, 1, wrapStyle, productName == null ? "" : productName.trim());
					// The int goes through the numeric overload, so the cell holds a number.
					setCell(row, 2, numberStyle, bottlesPerCase);
					setCell(row, 3, numberStyle, resultSet.getDouble(5));
					setCell(row, 4, numberStyle, resultSet.getDouble(6));
					setCell(row, 5, amountStyle, pricePerBottle);
					setCell(row, 6, amountStyle, pricePerBottleGBP);
					setCell(row, 7, amountStyle, pricePerCaseGBP);
					setCell(row, 8, amountStyle, transport);
					// RH&D is charged per warehouse, not held per product, so it is left for the user.
					setCell(row, 9, amountStyle, "");
					setCell(row, 10, amountStyle, storage);
					setCell(row, 11, amountStyle, customsClearanceTax);
					setCell(row, 12, amountStyle, additionalCosts);
					setCell(row, 13, amountStyle, perBottle(pricePerCaseIB, bottlesPerCase));
					setCell(row, 14, amountStyle, pricePerCaseIB);
					setCell(row, 15, amountStyle, perBottle(caseDuty, bottlesPerCase));
					setCell(row, 16, amountStyle, caseDuty);
					setCell(row, 17, amountStyle, perBottle(pricePerCaseDP, bottlesPerCase));
					setCell(row, 18, amountStyle, pricePerCaseDP);
					setCell(row, 19, amountStyle, distribution);
					setCell(row, 20, amountStyle, costPerCaseDPPlusTransport);
					setCell(row, 21, amountStyle, perBottle(costPerCaseDPPlusTransport, bottlesPerCase));
					setCell(row, 22, amountStyle, retroAmount);
					// The wholesale price under bond is the duty-paid price less the case duty.
					setCell(row, 23, amountStyle, wholesaleSellingPriceDP - caseDuty);
					setCell(row, 24, amountStyle, wholesaleSellingPriceDP);
					setCell(row, 25, amountStyle, marginPerCase);
					setCell(row, 26, amountStyle, perBottle(wholesaleSellingPriceDP, bottlesPerCase));
					setCell(row, 27, amountStyle, guideTradePrice);
					setCell(row, 28, amountStyle, perBottle(guideTradePrice, bottlesPerCase));
					setCell(row, 29, amountStyle, retailVAT);
					setCell(row, 30, amountStyle, recommendedRetailPrice);
					// The notes column is left empty for the user to fill in.
					setCell(row, 31, wrapStyle, "");
					// Price cells line up with the headings written from column 32.
					for(int i=0; i<prices.length; i++) setCell(row, 32 + i, amountStyle, prices[i]);
					rowId++;

					recordCount++;
					// Called once per row, so the bar reaches 100% only when every counted product
					// is written.
					setProgress();
				}
			}
			catch(SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			finally
			{
				// Closes the result set and both prepared statements whether the loop ends, is
				// cancelled or fails.
				if(resultSet != null) resultSet.close();
				rateStatement.close();
				priceStatement.close();
			}

			// Widths are in 1/256 of a character, so 256 * 12 is twelve characters.
			workSheet.setColumnWidth(0, 256 * 12);
			workSheet.setColumnWidth(1, 256 * 30);
			// Covers every column from 2 up to the last price list column.
			for(int column=2; column<32 + priceListCodes.size(); column++) workSheet.setColumnWidth(column, 256 * 11);

			int currentYear = Params.getCurrentDate().get(Calendar.YEAR);
			workSheet.getFooter().setLeft("Copyright " + Params.companyName + " " + currentYear);
			workSheet.setDisplayGridlines(false);
			workSheet.setAutobreaks(true);
			workSheet.setFitToPage(true);
			// Prints one page wide and up to 200 pages tall, in landscape on A4.
			workSheet.getPrintSetup().setFitWidth((short)1);
			workSheet.getPrintSetup().setFitHeight((short)200);
			workSheet.getPrintSetup().setLandscape(true);
			workSheet.getPrintSetup().setPaperSize(PrintSetup.A4_PAPERSIZE);

			// Replaces any existing file at that path; the stream is closed even when the write
			// fails.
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
	}
}
