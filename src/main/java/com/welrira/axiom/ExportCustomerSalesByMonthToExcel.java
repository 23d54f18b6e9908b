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
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.apache.poi.ss.usermodel.CellStyle;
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
 * Writes a customer sales by month report to an .xlsx file. reportDetails is a Vector of detail
 * lines built by ExportCustomerSalesByMonth. Each line is itself a Vector whose first element names
 * the line type, and the lines are laid out on the sheet in the order given: column 0 holds the
 * name, then one column per month title, then the total.
 */
public class ExportCustomerSalesByMonthToExcel
{
	private JFrame parent = null;
	private String reportTitle = null;
	private Vector reportDetails = null;
	private int numberOfRecords = 0;
	private int recordCount = 0;
	private WriteFileThread writeFileThread = null;
	private EscapeDialog dialog = null;
	private JProgressBar progressBar = null;
	private JLabel progressLabel = null;
	private File exportFile = null;
	private Exception writeException = null;

	public ExportCustomerSalesByMonthToExcel(JFrame parent, String reportTitle, Vector reportDetails)
	throws Exception
	{
		this.parent = parent;
		this.reportTitle = reportTitle;
		this.reportDetails = reportDetails;
		numberOfRecords = reportDetails.size();
	}

	/**
	 * Builds the workbook on a separate thread while a modal progress dialog holds the caller.
	 * Returns the file written, or null when the user closed the dialog first. A failure of the
	 * worker is thrown here.
	 */
	public File writeToFile()
	throws Exception
	{
		progressDialog();
		if (writeFileThread != null)
			writeFileThread.join();
		if (writeException != null)
			throw writeException;
		return exportFile;
	}

	/**
	 * The worker starts once the dialog is open, so its dispose at the end always finds the dialog
	 * showing. The call returns when the dialog is closed or disposed.
	 */
	private void progressDialog()
	{
		dialog = new EscapeDialog(parent, "Customer Sales By Month", true);
		dialog.addWindowListener(
			new WindowAdapter()
			{
				public void windowOpened(WindowEvent e)
				{
					writeFileThread = new WriteFileThread();
					writeFileThread.start();
				}

				public void windowClosing(WindowEvent e)
				{
					if (writeFileThread != null)
						writeFileThread.cancel();
				}

				public void windowClosed(WindowEvent e)
				{
					if (writeFileThread != null)
						writeFileThread.cancel();
				}
			}
		);

		progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		progressBar.setPreferredSize(new Dimension(400, 25));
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
		detailBox.add(progressBox);
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(labelBox);

		dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		dialog.getContentPane().add(detailBox);
		dialog.pack();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		if (dialogSize.height > screenSize.height)
			dialogSize.height = screenSize.height / 2;
		if (dialogSize.width > screenSize.width)
			dialogSize.width = screenSize.width;
		dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);

		dialog.setVisible(true);
	}

	private void setProgress()
	{
		// Rounded whole percent of detail lines done: 37 of 120 gives 31%.
		final int count = recordCount;
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				Double progressPct = new Double(Math.round(((double)count / (double)numberOfRecords) * 100));
				int progress = progressPct.intValue();
				progressBar.setValue(progress);
				progressBar.setString(progress + "%");

				NumberFormat numberFormat = NumberFormat.getInstance();
				progressLabel.setText("    " + numberFormat.format(count) + " records exported [out of " + numberFormat.format(numberOfRecords) + "]");
			}
		});
	}

	/**
	 * Builds and saves the workbook away from the caller's thread.
	 */
	class WriteFileThread extends Thread
	{
		private volatile boolean keepRunning = true;
		private XSSFWorkbook workBook = null;
		private XSSFSheet    workSheet = null;
		private XSSFRow      row = null;
		private XSSFFont     titleFont = null;
		private XSSFFont     normalFont = null;
		private XSSFFont     boldFont = null;

		private XSSFCellStyle titleStyle = null;
		private XSSFCellStyle titleCenterStyle = null;
		private XSSFCellStyle wrapStyle = null;
		private XSSFCellStyle boldWrapStyle = null;
		private XSSFCellStyle amountStyle = null;
		private XSSFCellStyle boldAmountStyle = null;

		public void run()
		{
			try
			{
				createFile();
			}
			catch (Exception e)
			{
				// Handed to writeToFile, which throws it once the dialog has gone.
				writeException = e;
				exportFile = null;
			}
			EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
					dialog.dispose();
				}
			});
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
			return cell;
		}

		private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, float value)
		{
			XSSFCell cell = row.createCell(column);
			cell.setCellValue(value);
			cell.setCellStyle(style);
			return cell;
		}

		/**
		 * Creates a bordered style with the given font; every style of the report has thin borders
		 * on all four sides and is top-aligned.
		 */
		private XSSFCellStyle createStyle(XSSFFont font)
		{
			XSSFCellStyle style = workBook.createCellStyle();
			style.setFont(font);
			style.setBorderTop(CellStyle.BORDER_THIN);
			style.setBorderBottom(CellStyle.BORDER_THIN);
			style.setBorderLeft(CellStyle.BORDER_THIN);
			style.setBorderRight(CellStyle.BORDER_THIN);
			style.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			return style;
		}

		private void setCellStyles(String amountFormat)
		{
			XSSFDataFormat amntFormat = workBook.createDataFormat();

			titleStyle = createStyle(titleFont);
			titleStyle.setWrapText(true);

			titleCenterStyle = createStyle(titleFont);
			titleCenterStyle.setWrapText(true);
			titleCenterStyle.setAlignment(CellStyle.ALIGN_CENTER);

			wrapStyle = createStyle(normalFont);
			wrapStyle.setWrapText(true);

			boldWrapStyle = createStyle(boldFont);
			boldWrapStyle.setWrapText(true);

			amountStyle = createStyle(normalFont);
			amountStyle.setDataFormat(amntFormat.getFormat(amountFormat));

			boldAmountStyle = createStyle(boldFont);
			boldAmountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
		}

		/**
		 * A heading row: the name, then the month titles, then "Total".
		 */
		private void headingRow(int rowId, String name, Vector monthColumnTitles)
		{
			row = workSheet.createRow(rowId);
			setCell(row, (short)0, titleStyle, name);
			short column = 1;
			for (int j=0; j<monthColumnTitles.size(); j++)
			{
				setCell(row, column, titleCenterStyle, (String)monthColumnTitles.elementAt(j));
				column++;
			}
			setCell(row, column, titleCenterStyle, "Total");
		}

		/**
		 * A full-width row of bordered cells: the label in column 0, the rest empty.
		 */
		private void blankRow(int rowId, XSSFCellStyle style, String label, int numMonthColumns)
		{
			row = workSheet.createRow(rowId);
			setCell(row, (short)0, style, label);
			for (short column = 1; column <= numMonthColumns + 1; column++)
				setCell(row, column, wrapStyle, "");
		}

		/**
		 * A customer or product line: the name, one amount per month (MonthTotal), the total.
		 */
		private void monthsRow(int rowId, String name, Vector monthlyTotals, float total)
		{
			row = workSheet.createRow(rowId);
			setCell(row, (short)0, wrapStyle, name);
			short column = 1;
			for (int j=0; j<monthlyTotals.size(); j++)
			{
				setCell(row, column, amountStyle, ((MonthTotal)monthlyTotals.elementAt(j)).getTotal());
				column++;
			}
			setCell(row, column, amountStyle, total);
		}

		/**
		 * A totals line: "Total", one bold amount per month, the bold grand total.
		 */
		private void totalsRow(int rowId, float[] monthlyTotals, float total)
		{
			row = workSheet.createRow(rowId);
			setCell(row, (short)0, boldWrapStyle, "Total");
			short column = 1;
			for (int j=0; j<monthlyTotals.length; j++)
			{
				setCell(row, column, boldAmountStyle, monthlyTotals[j]);
				column++;
			}
			setCell(row, column, boldAmountStyle, total);
		}

		/**
		 * Writes the title row, one blank row, then one row per detail line laid out by its type,
		 * and saves the file. The Titles line comes first; it writes no row.
		 */
		private void createFile()
		throws Exception
		{
			int rowId = 0;
			Vector monthColumnTitles = new Vector();
			int numMonthColumns = 0;

			exportFile = Params.getReportFile(reportTitle);
			workBook = new XSSFWorkbook();
			workSheet = workBook.createSheet();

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

			setCellStyles("#,##0.00");

			row = workSheet.createRow(rowId);
			workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 0, 4));
			for (short column = 0; column <= 4; column++)
				setCell(row, column, titleStyle, column == 0 ? reportTitle : "");
			rowId++;
			rowId++;

			for (int i=0; i<reportDetails.size(); i++)
			{
				Vector detailLine = (Vector)reportDetails.elementAt(i);
				String detailLineType = (String)detailLine.elementAt(0);

				if (detailLineType.equals("Titles"))
				{
					monthColumnTitles = (Vector)detailLine.elementAt(1);
					numMonthColumns = monthColumnTitles.size();
				}
				else if (detailLineType.equals("CustomerHeading") || detailLineType.equals("ProductHeading"))
				{
					headingRow(rowId, (String)detailLine.elementAt(1), monthColumnTitles);
					rowId++;
				}
				else if (detailLineType.equals("ProductCategoryHeading"))
				{
					blankRow(rowId, boldWrapStyle, (String)detailLine.elementAt(1), numMonthColumns);
					rowId++;
				}
				else if (detailLineType.equals("ProductCategorySpacer") || detailLineType.equals("ProductTotalSpacer"))
				{
					blankRow(rowId, wrapStyle, "", numMonthColumns);
					rowId++;
				}
				else if (detailLineType.equals("CustomerTotalSpacer"))
				{
					// Only advances the row, leaving one empty row around a customer's totals.
					rowId++;
				}
				else if (detailLineType.equals("Customer") || detailLineType.equals("Product"))
				{
					monthsRow(rowId, (String)detailLine.elementAt(1), (Vector)detailLine.elementAt(2), ((Float)detailLine.elementAt(3)).floatValue());
					rowId++;
				}
				else if (detailLineType.equals("CustomerTotals") || detailLineType.equals("ProductTotals"))
				{
					totalsRow(rowId, (float[])detailLine.elementAt(1), ((Float)detailLine.elementAt(2)).floatValue());
					rowId++;
				}

				if (!keepRunning)
				{
					exportFile = null;
					return;
				}
				recordCount++;
				setProgress();
			}

			// Widths are in 1/256ths of a character: column 0 is 40 characters wide, the month
			// and total columns 10.
			workSheet.setColumnWidth(0, 256 * 40);
			for (int column = 1; column <= numMonthColumns + 1; column++)
				workSheet.setColumnWidth(column, 256 * 10);

			int currentYear = Params.getCurrentDate().get(Calendar.YEAR);
			workSheet.getFooter().setLeft("Copyright " + Params.companyName + " " + currentYear);

			workSheet.setDisplayGridlines(false);
			workSheet.setAutobreaks(true);
			workSheet.setFitToPage(true);
			workSheet.getPrintSetup().setFitWidth((short)1);
			workSheet.getPrintSetup().setFitHeight((short)200);
			workSheet.getPrintSetup().setLandscape(true);
			workSheet.getPrintSetup().setPaperSize(PrintSetup.A4_PAPERSIZE);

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
