/*
 * Exports a year-on-year sales report to an .xlsx workbook with Apache POI while a modal progress
 * dialog blocks the caller. writeToFile builds the dialog, and the dialog's windowOpened handler
 * starts a WriteFileThread. That worker walks reportDetails, turns each tagged detail line into a
 * sheet row, writes the file and disposes the dialog, which lets writeToFile return. The worker
 * and the caller share the exportFile, exportError and exportDone fields, and closing the dialog
 * clears the worker's keepRunning flag so the row loop stops at its next pass. Product and
 * variance cells are filled green or red by comparing each value with the previous year's figure.
 */
package com.welrira.axiom;

import com.welrira.utils.EscapeDialog;

import java.awt.Color;
import java.awt.Dimension;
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
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Each instance holds one export; its fields carry the worker thread's outcome back to writeToFile
 * once the modal dialog has closed.
 */
public class ExportCustomerSalesByMonthYearOnYearToExcel
{
	/**
	 * Owner frame of the progress dialog.
	 */
	private JFrame parent = null;
	/**
	 * Written into the merged first row of the sheet, and passed to Params.getReportFile to choose
	 * the output file.
	 */
	private String reportTitle = null;
	/**
	 * Raw Vector of detail lines; each element is itself a Vector whose first entry is a String
	 * tag such as "Titles" or "Product", and createFile casts the remaining entries by position
	 * according to that tag.
	 */
	private Vector reportDetails = null;
	/**
	 * Taken from reportDetails.size() once in init, while createFile's loop reads the live size on
	 * every pass.
	 */
	private int numberOfRecords = 0;
	private int recordCount = 0;
	/**
	 * Created anew by each writeToFile call and started only from the dialog's windowOpened
	 * handler; both close handlers reach the worker through this field to cancel it.
	 */
	private WriteFileThread writeFileThread = null;
	/**
	 * Kept as a field so the worker thread can dispose it when its run ends, which is what
	 * unblocks writeToFile.
	 */
	private EscapeDialog dialog = null;
	/**
	 * Scaled from 0 to 100 with its text painted, so a value reads directly as a percentage.
	 */
	private JProgressBar progressBar  = null;
	private JLabel       progressLabel = null;
	/**
	 * Assigned by createFile before any row is built, so it can hold a path even when the export
	 * later fails or is cancelled; writeToFile returns it only when exportDone is true.
	 */
	private File exportFile = null;
	/**
	 * Written by the worker only when createFile throws and no cancel was requested; read by
	 * writeToFile after the dialog has closed.
	 */
	private Exception exportError = null;
	/**
	 * Volatile because the worker sets it and the caller's thread reads it; it turns true only
	 * after createFile returns, which is after the workbook has been written and its stream
	 * closed.
	 */
	private volatile boolean exportDone = false;

	/**
	 * Stores the arguments and counts the detail lines; a null reportDetails makes init fail with
	 * a NullPointerException when it calls size().
	 */
	public ExportCustomerSalesByMonthYearOnYearToExcel(JFrame     parent,
													   String     reportTitle,
													   Vector 	  reportDetails)
	throws Exception
	{
		this.parent = parent;
		this.reportTitle = reportTitle;
		this.reportDetails = reportDetails;
		
		// The catch rethrows the same exception object, so any failure in init reaches the caller
		// exactly as it was thrown.
		try
		{
			init();
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	private void init()
	throws Exception
	{
		numberOfRecords = reportDetails.size();
	}
	
	/**
	 * Builds the workbook on a separate thread while a modal progress dialog holds the caller.
	 * Returns the written file once the dialog goes away, or null when the user closed it first;
	 * an export failure is thrown.
	 */
	public File writeToFile()
	throws Exception
	{
		// A fresh thread on every call, since a Java Thread can be started only once; it stays
		// unstarted until the dialog has opened.
		writeFileThread = new WriteFileThread();
		// Control stays inside this call until the dialog is disposed by the worker or closed by
		// the user.
		progressDialog();
		// A failure and a cancel end differently here: a failure recorded by the worker is thrown,
		// while a cancel leaves exportError null and exportDone false, so null is returned.
		if (exportError != null)
			throw exportError;
		return exportDone ? exportFile : null;
	}
	
	/**
	 * Builds the progress dialog, centres it on the screen and shows it; the final setVisible call
	 * does not return until the dialog is gone.
	 */
	private void progressDialog()
	{
		dialog = new EscapeDialog(parent, "Customer Sales By Month Year On Year", true);
		// One listener covers the whole life of the dialog: opening starts the worker, and both
		// close events ask it to stop.
		dialog.addWindowListener(
			new WindowAdapter()
			{
				// The worker starts once the dialog is showing, so its dispose at the end always finds it.
				public void windowOpened(WindowEvent e) { writeFileThread.start(); }
				// Asking to close the window clears the worker's keepRunning flag, so createFile's
				// row loop ends before its next detail line and the run finishes with the cancel
				// exception, which is not recorded as an error.
				public void windowClosing(WindowEvent e)
				{
					if (writeFileThread != null)
						writeFileThread.cancel();
				}
				
				// Fires on every dispose, including the worker's own at the end of run; cancelling
				// then only clears a flag that the finished loop no longer reads.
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
		
		// A single space rather than an empty string, so the label still takes up a line of height
		// when the dialog is packed.
		progressLabel = new JLabel(" ");
		progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
		progressLabel.setForeground(Color.black);
                        
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		progressPanel.add(progressBar);
		
		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		labelPanel.add(progressLabel);
                            
		// A vertical box stacks the bar above the label with a 10-pixel gap; each sits in its own
		// left-aligned FlowLayout panel inside a horizontal box.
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
		// pack sizes the dialog from the bar's 400 by 25 preferred size plus the label and the
		// gaps, and must come before getSize is read for centring.
		dialog.pack();
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// getSize hands back a new Dimension, so the clamping below changes only the numbers used
		// to position the dialog, not the dialog's own size.
		Dimension dialogSize = dialog.getSize();
		// A dialog taller than the screen is positioned as if it were half the screen high, which
		// places its top edge a quarter of the way down.
		if (dialogSize.height > screenSize.height)
			dialogSize.height = screenSize.height / 2;
		if (dialogSize.width > screenSize.width)
			dialogSize.width = screenSize.width;
		// Centres the dialog: for a 1920 by 1080 screen and a 430 by 80 dialog the top-left corner
		// lands at (745, 500).
		dialog.setLocation((screenSize.width - dialogSize.width) / 2,(screenSize.height - dialogSize.height) / 2);
		
		// Blocks the calling thread until the dialog goes away; the windowOpened handler starts
		// the worker while this call is still waiting.
		dialog.setVisible(true);
	}
	
	private void setProgress()
	{
		Double progressPct = new Double(Math.round(((double)recordCount / (double)numberOfRecords) * 100));
		int progress = progressPct.intValue();
		progressBar.setValue(progress);
		progressBar.setString(progress + "%");
		
		NumberFormat numberFormat = NumberFormat.getInstance();
		progressLabel.setText("    " + numberFormat.format(recordCount) + " records exported [out of " + numberFormat.format(numberOfRecords) + "]");
	}
	/**
	 * Worker that owns the POI workbook, its fonts and its cell styles for one export; run calls
	 * createFile and, whether that returns or throws an Exception, then disposes the dialog.
	 */
	class WriteFileThread extends Thread
	{
		/**
		 * Cleared by cancel from the Swing event thread and tested by the worker on each loop
		 * pass, hence volatile.
		 */
		private volatile boolean     keepRunning = true;
		/**
		 * Created fresh in createFile; every font, style and data format below must come from this
		 * same workbook.
		 */
		private XSSFWorkbook workBook = null;
		private XSSFSheet    workSheet = null;
		/**
		 * Scratch reference to the sheet row being built; each branch of createFile replaces it
		 * with a new row before writing cells.
		 */
		private XSSFRow      row = null;
		/**
		 * The three fonts are created in createFile before setCellStyles runs, because the styles
		 * read these fields when they are built.
		 */
		private XSSFFont     titleFont = null;
		private XSSFFont     normalFont = null;
		private XSSFFont     boldFont = null;
		
		/**
		 * Filled by setCellStyles and shared by every cell that uses them, so one style object
		 * serves many cells rather than one per cell.
		 */
		private XSSFCellStyle titleStyle = null;
		private XSSFCellStyle titleCenterStyle = null;
		private XSSFCellStyle normalStyle = null;
                        private XSSFCellStyle normalCenterStyle = null;
                        private XSSFCellStyle normalRightStyle = null;
		private XSSFCellStyle boldRightStyle = null;
		private XSSFCellStyle wrapStyle = null;
		private XSSFCellStyle boldWrapStyle = null;
		private XSSFCellStyle amountStyle = null;
		/**
		 * The green and red variants differ from their plain counterparts only by a solid fill,
		 * used to mark a value above or below last year's.
		 */
		private XSSFCellStyle greenAmountStyle = null;
		private XSSFCellStyle redAmountStyle = null;
		private XSSFCellStyle numberStyle = null;
		private XSSFCellStyle boldAmountStyle = null;
		private XSSFCellStyle percentStyle = null;
		private XSSFCellStyle greenPercentStyle = null;
		private XSSFCellStyle redPercentStyle = null;
		
		public void run()
		{
			try
			{
				createFile();
				// Reached only after createFile returns, so a cancel or any failure leaves this
				// false.
				exportDone = true;
			}
			catch(Exception e)
			{
				// A failure is printed and, unless the user closed the dialog, kept for
				// writeToFile to throw.
				System.out.println(e.getMessage());
				if (keepRunning)
					exportError = e;
			}
			// Disposing the modal dialog is what releases writeToFile.
			dialog.dispose();
		}
		
		/**
		 * Only requests a stop: the row loop notices at its next check, and a cancel arriving
		 * after the post-loop check no longer stops the file from being written.
		 */
		public void cancel()
		{
			keepRunning = false;
		}
		
		/**
		 * Text cells go in as XSSFRichTextString; like the float overload below, it creates the
		 * cell at the given column, sets the value and applies the shared style, and returns the
		 * cell.
		 */
		private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, String value)
		{
			XSSFCell cell = row.createCell(column);
			cell.setCellValue(new XSSFRichTextString(value));	
			cell.setCellStyle(style);
			return cell;
		}
		
		/**
		 * Floats are stored as numeric cells, so the style's data format decides whether they show
		 * as amounts or as percentages.
		 */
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

		private XSSFCell setCellFormula(XSSFRow row, short column, XSSFCellStyle style, String formula)
		{
			XSSFCell cell = row.createCell(column);
			cell.setCellFormula(formula);
			cell.setCellStyle(style);
			return cell;
		}
		
		/**
		 * Builds every cell style from the fonts and the amount format string; all share thin
		 * borders on all four sides, and they differ in font, alignment, wrapping, number format
		 * and fill.
		 */
		private void setCellStyles(String amountFormat)
		{
			// getFormat returns the workbook's index for a format string, adding it when it is
			// new, so both format objects draw from the same workbook table.
			XSSFDataFormat amntFormat = workBook.createDataFormat();
			XSSFDataFormat pctFormat = workBook.createDataFormat();
			
			titleStyle = workBook.createCellStyle();
			titleStyle.setFont(titleFont);
			// Wrapping lets long heading text break within its column instead of running across
			// neighbouring cells.
			titleStyle.setWrapText(true);
			titleStyle.setBorderTop(CellStyle.BORDER_THIN);
			titleStyle.setBorderBottom(CellStyle.BORDER_THIN);
			titleStyle.setBorderLeft(CellStyle.BORDER_THIN);
			titleStyle.setBorderRight(CellStyle.BORDER_THIN);
			
			titleCenterStyle = workBook.createCellStyle();
			titleCenterStyle.setFont(titleFont);
			titleCenterStyle.setWrapText(true);
			titleCenterStyle.setBorderTop(CellStyle.BORDER_THIN);
			titleCenterStyle.setBorderBottom(CellStyle.BORDER_THIN);
			titleCenterStyle.setBorderLeft(CellStyle.BORDER_THIN);
			titleCenterStyle.setBorderRight(CellStyle.BORDER_THIN);
			titleCenterStyle.setAlignment(CellStyle.ALIGN_CENTER);
			
			normalStyle = workBook.createCellStyle();
			normalStyle.setFont(normalFont);
			normalStyle.setBorderTop(CellStyle.BORDER_THIN);
			normalStyle.setBorderBottom(CellStyle.BORDER_THIN);
			normalStyle.setBorderLeft(CellStyle.BORDER_THIN);
			normalStyle.setBorderRight(CellStyle.BORDER_THIN);
			// Top alignment keeps short values level with the first line of any wrapped name in
			// the same row.
			normalStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			
			normalCenterStyle = workBook.createCellStyle();
			normalCenterStyle.setFont(normalFont);
			normalCenterStyle.setBorderTop(CellStyle.BORDER_THIN);
			normalCenterStyle.setBorderBottom(CellStyle.BORDER_THIN);
			normalCenterStyle.setBorderLeft(CellStyle.BORDER_THIN);
			normalCenterStyle.setBorderRight(CellStyle.BORDER_THIN);
			normalCenterStyle.setAlignment(CellStyle.ALIGN_CENTER);
			normalCenterStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			
			normalRightStyle = workBook.createCellStyle();
			normalRightStyle.setFont(normalFont);
			normalRightStyle.setBorderTop(CellStyle.BORDER_THIN);
			normalRightStyle.setBorderBottom(CellStyle.BORDER_THIN);
			normalRightStyle.setBorderLeft(CellStyle.BORDER_THIN);
			normalRightStyle.setBorderRight(CellStyle.BORDER_THIN);
			normalRightStyle.setAlignment(CellStyle.ALIGN_RIGHT);
			normalRightStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			
			boldRightStyle = workBook.createCellStyle();
			boldRightStyle.setFont(boldFont);
			boldRightStyle.setBorderTop(CellStyle.BORDER_THIN);
			boldRightStyle.setBorderBottom(CellStyle.BORDER_THIN);
			boldRightStyle.setBorderLeft(CellStyle.BORDER_THIN);
			boldRightStyle.setBorderRight(CellStyle.BORDER_THIN);
			boldRightStyle.setAlignment(CellStyle.ALIGN_RIGHT);
			boldRightStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			
			wrapStyle = workBook.createCellStyle();
			wrapStyle.setFont(normalFont);
			wrapStyle.setWrapText(true);
			wrapStyle.setBorderTop(CellStyle.BORDER_THIN);
			wrapStyle.setBorderBottom(CellStyle.BORDER_THIN);
			wrapStyle.setBorderLeft(CellStyle.BORDER_THIN);
			wrapStyle.setBorderRight(CellStyle.BORDER_THIN);
			wrapStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			
			boldWrapStyle = workBook.createCellStyle();
			boldWrapStyle.setFont(boldFont);
			boldWrapStyle.setWrapText(true);
			boldWrapStyle.setBorderTop(CellStyle.BORDER_THIN);
			boldWrapStyle.setBorderBottom(CellStyle.BORDER_THIN);
			boldWrapStyle.setBorderLeft(CellStyle.BORDER_THIN);
			boldWrapStyle.setBorderRight(CellStyle.BORDER_THIN);
			boldWrapStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			
			amountStyle = workBook.createCellStyle();
			amountStyle.setFont(normalFont);
			// amountFormat arrives as "#,##0.00", so a stored 1234.5 displays as 1,234.50.
			amountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
			amountStyle.setBorderTop(CellStyle.BORDER_THIN);
			amountStyle.setBorderBottom(CellStyle.BORDER_THIN);
			amountStyle.setBorderLeft(CellStyle.BORDER_THIN);
			amountStyle.setBorderRight(CellStyle.BORDER_THIN);
			amountStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			
			greenAmountStyle = workBook.createCellStyle();
			greenAmountStyle.setFont(normalFont);
			greenAmountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
			greenAmountStyle.setBorderTop(CellStyle.BORDER_THIN);
			greenAmountStyle.setBorderBottom(CellStyle.BORDER_THIN);
			greenAmountStyle.setBorderLeft(CellStyle.BORDER_THIN);
			greenAmountStyle.setBorderRight(CellStyle.BORDER_THIN);
			greenAmountStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			// The fill colour shows only because the pattern below is set to SOLID_FOREGROUND; the
			// red styles use the same pairing with their own colour.
			greenAmountStyle.setFillForegroundColor(new XSSFColor(new Color(198, 239, 206)));
			greenAmountStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
			
			redAmountStyle = workBook.createCellStyle();
			redAmountStyle.setFont(normalFont);
			redAmountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
			redAmountStyle.setBorderTop(CellStyle.BORDER_THIN);
			redAmountStyle.setBorderBottom(CellStyle.BORDER_THIN);
			redAmountStyle.setBorderLeft(CellStyle.BORDER_THIN);
			redAmountStyle.setBorderRight(CellStyle.BORDER_THIN);
			redAmountStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			redAmountStyle.setFillForegroundColor(new XSSFColor(new Color(255, 199, 206)));
			redAmountStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
			
			boldAmountStyle = workBook.createCellStyle();
			boldAmountStyle.setFont(boldFont);
			boldAmountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
			boldAmountStyle.setBorderTop(CellStyle.BORDER_THIN);
			boldAmountStyle.setBorderBottom(CellStyle.BORDER_THIN);
			boldAmountStyle.setBorderLeft(CellStyle.BORDER_THIN);
			boldAmountStyle.setBorderRight(CellStyle.BORDER_THIN);
			boldAmountStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			
			numberStyle = workBook.createCellStyle();
			numberStyle.setFont(normalFont);
			// Whole-number format with thousands separators, so 12345 displays as 12,345.
			numberStyle.setDataFormat(amntFormat.getFormat("#,##0"));
			numberStyle.setBorderTop(CellStyle.BORDER_THIN);
			numberStyle.setBorderBottom(CellStyle.BORDER_THIN);
			numberStyle.setBorderLeft(CellStyle.BORDER_THIN);
			numberStyle.setBorderRight(CellStyle.BORDER_THIN);
			numberStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			
			percentStyle = workBook.createCellStyle();
			percentStyle.setFont(normalFont);
			// The "0%" format multiplies by 100 and rounds to a whole percent, so a stored 0.254
			// displays as 25%.
			percentStyle.setDataFormat(pctFormat.getFormat("0%"));
			percentStyle.setBorderTop(CellStyle.BORDER_THIN);
			percentStyle.setBorderBottom(CellStyle.BORDER_THIN);
			percentStyle.setBorderLeft(CellStyle.BORDER_THIN);
			percentStyle.setBorderRight(CellStyle.BORDER_THIN);
			percentStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			
			greenPercentStyle = workBook.createCellStyle();
			greenPercentStyle.setFont(normalFont);
			greenPercentStyle.setDataFormat(pctFormat.getFormat("0%"));
			greenPercentStyle.setBorderTop(CellStyle.BORDER_THIN);
			greenPercentStyle.setBorderBottom(CellStyle.BORDER_THIN);
			greenPercentStyle.setBorderLeft(CellStyle.BORDER_THIN);
			greenPercentStyle.setBorderRight(CellStyle.BORDER_THIN);
			greenPercentStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			greenPercentStyle.setFillForegroundColor(new XSSFColor(new Color(198, 239, 206)));
			greenPercentStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
			
			redPercentStyle = workBook.createCellStyle();
			redPercentStyle.setFont(normalFont);
			redPercentStyle.setDataFormat(pctFormat.getFormat("0%"));
			redPercentStyle.setBorderTop(CellStyle.BORDER_THIN);
			redPercentStyle.setBorderBottom(CellStyle.BORDER_THIN);
			redPercentStyle.setBorderLeft(CellStyle.BORDER_THIN);
			redPercentStyle.setBorderRight(CellStyle.BORDER_THIN);
			redPercentStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			redPercentStyle.setFillForegroundColor(new XSSFColor(new Color(255, 199, 206)));
			redPercentStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
			
		}
		
		/**
		 * Builds the whole sheet from reportDetails in one pass and then writes it to the report
		 * file. rowId is the next sheet row: each row-producing branch creates exactly one row and
		 * increments it once, while "Titles" creates none. Every body row starts with a label in
		 * column 0 and a year or label in column 1, then the month columns, then Total YTD and
		 * Total.
		 */
		private File createFile()
		throws Exception
		{
                                                // Next sheet row to create; starts at 0 for the
                                                // title row.
                                                int rowId = 0;
                                                // Stays null until a "Titles" line arrives; the
                                                // customer and product heading branches read it, so
                                                // such a heading before any Titles line fails with a
                                                // NullPointerException.
                                                Vector monthColumnTitles = null;
                                                // Zero until Titles is seen, so category and spacer
                                                // rows built earlier would get only their four fixed
                                                // cells.
                                                int numMonthColumns = 0;
                                                
                                                // Params.getReportFile derives the output file from
                                                // the report title; assigning the outer field here
                                                // is how writeToFile later returns it.
                                                exportFile = Params.getReportFile(reportTitle);
                                                // One workbook with one sheet, under the name POI
                                                // assigns by default.
                                                workBook = new XSSFWorkbook();
                                                workSheet = workBook.createSheet();
                                                
                                                // All three fonts are Tahoma at 8 points; the title
                                                // and bold fonts are separate objects with identical
                                                // settings.
                                                titleFont = workBook.createFont();
                                                titleFont.setFontName("Tahoma");
                                                titleFont.setFontHeightInPoints((short) 8);
                                                // normalFont keeps the default weight.
                                                titleFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);
                                                
                                                normalFont = workBook.createFont();
                                                normalFont.setFontName("Tahoma");
                                                normalFont.setFontHeightInPoints((short) 8);
                                                
                                                boldFont = workBook.createFont();
                                                boldFont.setFontName("Tahoma");
                                                boldFont.setFontHeightInPoints((short) 8);
                                                boldFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);
                                                
                                                String amountFormat = "#,##0.00";
                                                

                                                // Must follow the font creation above, because each
                                                // style picks up its font from the font fields at
                                                // this point.
                                                setCellStyles(amountFormat);
                                                
                                                // Row 0 carries the report title, merged across
                                                // columns 0 to 4.
                                                row = workSheet.createRow(rowId);
						
                                                // The merged area shows only cell 0's text; cells 1
                                                // to 4 are still created with titleStyle so the thin
                                                // borders run along the whole merged area.
                                                workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 0, 4));
                                                setCell(row, (short)0, titleStyle, reportTitle);
                                                setCell(row, (short)1, titleStyle, "");
                                                setCell(row, (short)2, titleStyle, "");
                                                setCell(row, (short)3, titleStyle, "");
                                                setCell(row, (short)4, titleStyle, "");
						rowId++;
						
                                                // The second increment leaves row 1 empty, so the
                                                // first detail row lands on row 2.
                                                rowId++;
                                                
                                                // Read once per export; Calendar.MONTH counts from 0
                                                // for January, and the variance branches compare it
                                                // with each month's index.
                                                Calendar cal = Calendar.getInstance();
                                                int currMonth = cal.get(Calendar.MONTH);
                                                int currYear = cal.get(Calendar.YEAR);
                                                
                                                // Each detail line holds its line type first, followed by that type's values
                                                for (int i=0; i<reportDetails.size() && keepRunning; i++)
                                                {
                                                    // Entries are cast by position; a line whose first
                                                    // entry is not a String, or whose entries do not
                                                    // match the types its tag expects, throws
                                                    // ClassCastException and fails the whole export.
                                                    Vector detailLine = (Vector)reportDetails.elementAt(i);
                                                    String detailLineType = (String)detailLine.elementAt(0);
                                                    
                                                    // Titles creates no row; it sets the month headings
                                                    // repeated by later heading rows and the count used
                                                    // to pad category and spacer rows.
                                                    if (detailLineType.equals("Titles"))
                                                    {
                                                        monthColumnTitles = (Vector)detailLine.elementAt(1);
                                                        numMonthColumns = monthColumnTitles.size();
                                                    }
                                                    
                                                    else if (detailLineType.equals("CustomerHeading"))
                                                    {
                                                        // Customer heading: column 0 holds the name, column
                                                        // 1 the word Year, then one column per month title,
                                                        // then Total YTD and Total; with twelve titles the
                                                        // months fill columns 2 to 13 and the totals columns
                                                        // 14 and 15.
                                                        String customerName = (String)detailLine.elementAt(1);
                                                    
                                                        row = workSheet.createRow(rowId);
						
                                                        setCell(row, (short)0, titleStyle, customerName);
                                                        setCell(row, (short)1, titleStyle, "Year");
                                                        
                                                        short column = 2;
                                                        for (int j=0; j<monthColumnTitles.size(); j++)
                                                        {
                                                            setCell(row, column, titleStyle, (String)monthColumnTitles.elementAt(j));
                                                            column++;
                                                        }
                                                        
                                                        setCell(row, column, titleStyle, "Total YTD");
                                                        column++;
                                                        setCell(row, column, titleStyle, "Total");
                                                        column++;
                                                        rowId++;
                                                    }
                                                    
                                                    else if (detailLineType.equals("ProductHeading"))
                                                    {
                                                        // Same layout as the customer heading, except that
                                                        // column 1 is left as an empty bordered cell.
                                                        String productName = (String)detailLine.elementAt(1);
                                                    
                                                        row = workSheet.createRow(rowId);
						
                                                        setCell(row, (short)0, titleStyle, productName);
                                                        setCell(row, (short)1, titleStyle, "");
                                                        
                                                        short column = 2;
                                                        for (int j=0; j<monthColumnTitles.size(); j++)
                                                        {
                                                            setCell(row, column, titleStyle, (String)monthColumnTitles.elementAt(j));
                                                            column++;
                                                        }
                                                        
                                                        setCell(row, column, titleStyle, "Total YTD");
                                                        column++;
                                                        setCell(row, column, titleStyle, "Total");
                                                        column++;
                                                        rowId++;
                                                    }
                                                    
                                                    else if (detailLineType.equals("ProductCategoryHeading"))
                                                    {
                                                        // The category name goes in bold in column 0, and
                                                        // the other columns are filled with empty wrapped
                                                        // cells so the borders form a complete row as wide
                                                        // as the heading rows.
                                                        String productCategory = (String)detailLine.elementAt(1);
                                                    
                                                        row = workSheet.createRow(rowId);
						
                                                        setCell(row, (short)0, boldWrapStyle, productCategory);
                                                        setCell(row, (short)1, boldWrapStyle, "");
                                                        
                                                        short column = 2;
                                                        for (int j=0; j<numMonthColumns; j++)
                                                        {
                                                            setCell(row, column, wrapStyle, "");
                                                            column++;
                                                        }
                                                        
                                                        setCell(row, column, wrapStyle, "");
                                                        column++;
                                                        setCell(row, column, wrapStyle, "");
                                                        column++;
                                                        rowId++;
                                                    }
                                                    
                                                    else if (detailLineType.equals("ProductCategorySpacer"))
                                                    {
                                                        // An empty bordered row of the same width: four
                                                        // fixed cells plus one per month column.
                                                        row = workSheet.createRow(rowId);
                                                        setCell(row, (short)0, wrapStyle, "");
                                                        setCell(row, (short)1, wrapStyle, "");
                                                        
                                                        short column = 2;
                                                        for (int j=0; j<numMonthColumns; j++)
                                                        {
                                                            setCell(row, column, wrapStyle, "");
                                                            column++;
                                                        }
                                                        
                                                        setCell(row, column, wrapStyle, "");
                                                        column++;
                                                        setCell(row, column, wrapStyle, "");
                                                        column++;
                                                        rowId++;
                                                    }
                                                    
                                                    else if (detailLineType.equals("Product"))
                                                    {
                                                        // Product line by position: name, year text, this
                                                        // year's monthly Float Vector, YTD, total, then last
                                                        // year's monthly Vector, YTD and total at indexes 6
                                                        // to 8; the previous Vector must hold at least as
                                                        // many entries as the current one.
                                                        String productName = (String)detailLine.elementAt(1);
                                                        String year = (String)detailLine.elementAt(2);
                                                        Vector monthlyTotals = (Vector)detailLine.elementAt(3);
                                                        float totalYTD = ((Float)detailLine.elementAt(4)).floatValue();
                                                        float total = ((Float)detailLine.elementAt(5)).floatValue();
                                                        
                                                        Vector prevMonthlyTotals = (Vector)detailLine.elementAt(6);
                                                        float prevTotalYTD = ((Float)detailLine.elementAt(7)).floatValue();
                                                        float prevTotal = ((Float)detailLine.elementAt(8)).floatValue();
                                                        
                                                        row = workSheet.createRow(rowId);
						
                                                        setCell(row, (short)0, wrapStyle, productName);
                                                        setCell(row, (short)1, normalCenterStyle, year);
                                                        
                                                        short column = 2;
                                                        
                                                        // Each month cell shows this year's amount, and its
                                                        // fill compares that amount with the same index in
                                                        // last year's list: 150 against 120 uses the green
                                                        // style, 90 against 120 the red, and equal amounts
                                                        // the plain amountStyle.
                                                        for (int j=0; j<monthlyTotals.size(); j++)
                                                        {
                                                            Float monthTotal = (Float)monthlyTotals.elementAt(j);
                                                            Float prevMonthTotal = (Float)prevMonthlyTotals.elementAt(j);
                                                            
                                                            if (monthTotal.floatValue() > prevMonthTotal.floatValue())
                                                            {
                                                                setCell(row, column, greenAmountStyle, monthTotal.floatValue());
                                                                column++;
                                                            }
                                                            
                                                            else if (monthTotal.floatValue() < prevMonthTotal.floatValue())
                                                            {
                                                                setCell(row, column, redAmountStyle, monthTotal.floatValue());
                                                                column++;
                                                            }
                                                            
                                                            else
                                                            {
                                                                setCell(row, column, amountStyle, monthTotal.floatValue());
                                                                column++;
                                                            }
                                                        }
                                                        
                                                        // The YTD and full-year totals follow the same
                                                        // three-way comparison against last year's figures.
                                                        if (totalYTD > prevTotalYTD)
                                                        {
                                                            setCell(row, column, greenAmountStyle, totalYTD);
                                                            column++;
                                                        }
                                                            
                                                        else if (totalYTD < prevTotalYTD)
                                                        {
                                                            setCell(row, column, redAmountStyle, totalYTD);
                                                            column++;
                                                        }

                                                        else
                                                        {
                                                            setCell(row, column, amountStyle, totalYTD);
                                                            column++;
                                                        }
                                                        if (total > prevTotal)
                                                        {
                                                            setCell(row, column, greenAmountStyle, total);
                                                            column++;
                                                        }
                                                            
                                                        else if (total < prevTotal)
                                                        {
                                                            setCell(row, column, redAmountStyle, total);
                                                            column++;
                                                        }

                                                        else
                                                        {
                                                            setCell(row, column, amountStyle, total);
                                                            column++;
                                                        }

                                                        rowId++;
                                                    }
                                                    
                                                    else if (detailLineType.equals("ProductVariance"))
                                                    {
                                                        // Reads the same nine-entry layout as Product, but
                                                        // column 1 holds the word Variance and the cells
                                                        // hold fractions shown through the percent styles.
                                                        String productName = (String)detailLine.elementAt(1);
                                                        String year = (String)detailLine.elementAt(2);
                                                        Vector monthlyTotals = (Vector)detailLine.elementAt(3);
                                                        float totalYTD = ((Float)detailLine.elementAt(4)).floatValue();
                                                        float total = ((Float)detailLine.elementAt(5)).floatValue();
                                                        
                                                        Vector prevMonthlyTotals = (Vector)detailLine.elementAt(6);
                                                        float prevTotalYTD = ((Float)detailLine.elementAt(7)).floatValue();
                                                        float prevTotal = ((Float)detailLine.elementAt(8)).floatValue();
                                                        
                                                        row = workSheet.createRow(rowId);
						
                                                        setCell(row, (short)0, wrapStyle, productName);
                                                        setCell(row, (short)1, normalCenterStyle, "Variance");
                                                        
                                                        short column = 2;
                                                        
                                                        for (int j=0; j<monthlyTotals.size(); j++)
                                                        {
                                                            Float monthTotal = (Float)monthlyTotals.elementAt(j);
                                                            Float prevMonthTotal = (Float)prevMonthlyTotals.elementAt(j);
                                                            
                                                            // Variances are only shown up to the current month
                                                            if (j <= currMonth)
                                                            {
                                                                // A rise from 120 to 150 gives 0.25, shown as 25%. A
                                                                // drop from 120 to 90 gives -0.25, shown as -25%, so
                                                                // monthly cells keep the sign of the change. A month
                                                                // with nothing last year stays at 0, as the YTD does.
                                                                float variance = 0F;
                                                                // The zero test avoids dividing by a zero previous
                                                                // month; such a month shows 0%, yet still gets the
                                                                // green style when this year's amount is above zero,
                                                                // because the fill compares raw amounts.
                                                                if (prevMonthTotal.floatValue() != 0)
                                                                   variance = (monthTotal.floatValue() - prevMonthTotal.floatValue()) / prevMonthTotal.floatValue();
                                                            
                                                                // The fill is chosen from the raw amounts, not from
                                                                // the sign of the computed variance.
                                                                if (monthTotal.floatValue() > prevMonthTotal.floatValue())
                                                                {
                                                                    setCell(row, column, greenPercentStyle, variance);
                                                                    column++;
                                                                }
                                                            
                                                                else if (monthTotal.floatValue() < prevMonthTotal.floatValue())
                                                                {
                                                                    setCell(row, column, redPercentStyle, variance);
                                                                    column++;
                                                                }
                                                                
                                                                else
                                                                {
                                                                    setCell(row, column, percentStyle, variance);
                                                                    column++;
                                                                }
                                                            }
                                                            
                                                            else
                                                            {
                                                                // Months after the current one get an empty text
                                                                // cell in percentStyle, which keeps the border
                                                                // without showing a value.
                                                                setCell(row, column, percentStyle, "");
                                                                column++;
                                                            }
                                                        }
                                                        
                                                        // A YTD rise from 200 to 250 gives (250 - 200) / 200
                                                        // = 0.25, shown as 25% on the green fill; a zero
                                                        // previous YTD leaves 0.
                                                        if (totalYTD > prevTotalYTD)
                                                        {
                                                            float variance = 0F;
                                                            if (prevTotalYTD != 0)
                                                               variance = (totalYTD - prevTotalYTD) / prevTotalYTD;
                                                            setCell(row, column, greenPercentStyle, variance);
                                                            column++;
                                                        }
                                                            
                                                        else if (totalYTD < prevTotalYTD)
                                                        {
                                                            // In this branch the fraction is last year's YTD
                                                            // minus this year's, over last year's, so a fall
                                                            // from 200 to 150 gives (200 - 150) / 200 = 0.25,
                                                            // shown as 25% on the red fill.
                                                            float variance = 0F;
                                                            if (prevTotalYTD != 0)
                                                               variance = (prevTotalYTD - totalYTD) / prevTotalYTD;
                                                            setCell(row, column, redPercentStyle, variance);
                                                            column++;
                                                        }
                                                        
                                                        else
                                                        {
                                                            // Equal YTD figures always show 0% without a fill.
                                                            float variance = 0F;
                                                            setCell(row, column, percentStyle, variance);
                                                            column++;
                                                        }
                                                        
                                                        // The full-year column of a variance row holds an
                                                        // empty string rather than a percentage.
                                                        setCell(row, column, percentStyle, "");
                                                        column++;

                                                        rowId++;
                                                    }
                                                    
                                                    else if (detailLineType.equals("Customer"))
                                                    {
                                                        // Customer lines carry their monthly totals as a
                                                        // float[] rather than a Vector, and the row reads no
                                                        // previous-year figures, so every amount uses the
                                                        // plain amountStyle without a fill.
                                                        String customerName = (String)detailLine.elementAt(1);
                                                        String year = (String)detailLine.elementAt(2);
                                                        float[] monthlyTotals = (float[])detailLine.elementAt(3);
							float totalYTD = ((Float)detailLine.elementAt(4)).floatValue();
                                                        float total = ((Float)detailLine.elementAt(5)).floatValue();
                                                        
                                                        row = workSheet.createRow(rowId);
						
                                                        setCell(row, (short)0, wrapStyle, customerName);
                                                        setCell(row, (short)1, normalCenterStyle, year);
                                                        
                                                        short column = 2;
                                                        for (int j=0; j<monthlyTotals.length; j++)
                                                        {
                                                            setCell(row, column, amountStyle, monthlyTotals[j]);
                                                            column++;
                                                        }
                                                        
                                                        setCell(row, column, amountStyle, totalYTD);
                                                        column++;
                                                        setCell(row, column, amountStyle, total);
                                                        column++;

                                                        rowId++;
                                                    }
                                                    
                                                    else if (detailLineType.equals("CustomerVariance"))
                                                    {
                                                        // Same positions 1 to 8 as ProductVariance, but both
                                                        // monthly lists are float[]; the previous array must
                                                        // be at least as long as the current one.
                                                        String customerName = (String)detailLine.elementAt(1);
                                                        String year = (String)detailLine.elementAt(2);
                                                        float[] monthlyTotals = (float[])detailLine.elementAt(3);
                                                        float totalYTD = ((Float)detailLine.elementAt(4)).floatValue();
                                                        float total = ((Float)detailLine.elementAt(5)).floatValue();
                                                        float[] prevMonthlyTotals = (float[])detailLine.elementAt(6);
                                                        float prevTotalYTD = ((Float)detailLine.elementAt(7)).floatValue();
                                                        float prevTotal = ((Float)detailLine.elementAt(8)).floatValue();
                                                        
                                                        row = workSheet.createRow(rowId);
						
                                                        setCell(row, (short)0, wrapStyle, customerName);
                                                        setCell(row, (short)1, normalCenterStyle, "Variance");
                                                        
                                                        short column = 2;
                                                        
                                                        for (int j=0; j<monthlyTotals.length; j++)
                                                        {
                                                            // Boxed with Float.valueOf and then compared exactly
                                                            // as in the product variance branch, with the same
                                                            // cut-off at the current month.
                                                            Float monthTotal = Float.valueOf(monthlyTotals[j]);
                                                            Float prevMonthTotal = Float.valueOf(prevMonthlyTotals[j]);
                                                            
                                                            // Variances are only shown up to the current month
                                                            if (j <= currMonth)
                                                            {
                                                                // A month at 80 against 100 last year gives (80 -
                                                                // 100) / 100 = -0.2, shown as -20% on the red fill.
                                                                float variance = 0F;
                                                                if (prevMonthTotal.floatValue() != 0)
                                                                   variance = (monthTotal.floatValue() - prevMonthTotal.floatValue()) / prevMonthTotal.floatValue();
                                                            
                                                                if (monthTotal.floatValue() > prevMonthTotal.floatValue())
                                                                {
                                                                    setCell(row, column, greenPercentStyle, variance);
                                                                    column++;
                                                                }
                                                            
                                                                else if (monthTotal.floatValue() < prevMonthTotal.floatValue())
                                                                {
                                                                    setCell(row, column, redPercentStyle, variance);
                                                                    column++;
                                                                }
                                                                
                                                                else
                                                                {
                                                                    setCell(row, column, percentStyle, variance);
                                                                    column++;
                                                                }
                                                            }
                                                            
                                                            else
                                                            {
                                                                setCell(row, column, percentStyle, "");
                                                                column++;
                                                            }
                                                        }
                                                        
                                                        // Same YTD rules as the product variance: a rise
                                                        // divides the gain by last year's YTD and a fall
                                                        // divides the loss, both giving a positive fraction,
                                                        // and a zero previous YTD leaves 0.
                                                        if (totalYTD > prevTotalYTD)
                                                        {
                                                            float variance = 0;
                                                            if (prevTotalYTD != 0)
                                                               variance = (totalYTD - prevTotalYTD) / prevTotalYTD;
                                                            setCell(row, column, greenPercentStyle, variance);
                                                            column++;
                                                        }
                                                            
                                                        else if (totalYTD < prevTotalYTD)
                                                        {
                                                            float variance = 0;
                                                            if (prevTotalYTD != 0)
                                                               variance = (prevTotalYTD - totalYTD) / prevTotalYTD;
                                                            setCell(row, column, redPercentStyle, variance);
                                                            column++;
                                                        }
                                                        
                                                        else
                                                        {
                                                            float variance = 0;
                                                            setCell(row, column, percentStyle, variance);
                                                            column++;
                                                        }
                                                        
                                                        setCell(row, column, percentStyle, "");
                                                        column++;

                                                        rowId++;
                                                    }
                                                    
                                                    else if (detailLineType.equals("CustomerTotals"))
                                                    {
                                                        // Advances rowId without creating a row, which
                                                        // leaves one empty row in the sheet where this line
                                                        // falls.
                                                        rowId++;
                                                    }
                                                    
                                                    else if (detailLineType.equals("ProductTotals"))
                                                    {
                                                        
                                                    }
                                                }
                                                // Checked after the loop, so a cancel skips writing
                                                // the file; run drops the thrown exception because
                                                // keepRunning is already false, and writeToFile then
                                                // returns null.
                                                if (!keepRunning)
                                                    throw new Exception("Export cancelled");

						// Column widths are set in 1/256ths of a character, so 256 * 40 makes
						// column 0 forty characters wide; the other columns keep the default
						// width.
						workSheet.setColumnWidth(0, 256 * 40);
						
						// The footer year comes from Params.getCurrentDate, separate from the
						// Calendar read used for the month cut-off.
						int currentYear = Params.getCurrentDate().get(Calendar.YEAR);
						workSheet.getFooter().setLeft("Copyright Sample Company " + currentYear);

						// Gridlines are hidden so only the cell borders show; the print setup fits
						// the sheet to one page wide and at most 200 pages tall, in A4 landscape.
						workSheet.setDisplayGridlines(false);
						workSheet.setAutobreaks(true);
						workSheet.setFitToPage(true);
						workSheet.getPrintSetup().setFitWidth((short)1);
						workSheet.getPrintSetup().setFitHeight((short)200);
						workSheet.getPrintSetup().setLandscape(true);
						workSheet.getPrintSetup().setPaperSize(PrintSetup.A4_PAPERSIZE);
						
						// Writes to the path chosen by Params.getReportFile; the finally block
						// closes the stream whether or not workbook.write throws.
						FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
						try
						{
							workBook.write(fileOut);
						}
						finally
						{
							fileOut.close();
						}
            
			// run discards this return value; the caller sees the file through the exportFile
			// field assigned at the start of this method.
			return exportFile;
		}
        }
}
