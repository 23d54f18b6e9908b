/*
 * Builds a dialog that takes a sales rep and a date range, then exports the matching customer
 * tasks to an Excel workbook on a worker thread and opens the saved file. The constructor loads
 * users into parallel ID and name lists, then builds and shows the dialog; Start checks the dates
 * and launches a WriteFileThread. That thread counts the matching tasks, collects the brands
 * linked to them, writes one row per task with a tick column per brand and a closing brand count
 * row, then saves the file. Progress and errors reach the dialog through EventQueue.invokeLater,
 * and Cancel or closing the window clears the thread's running flag so the task loop stops early.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.LightDateField;
import com.welrira.utils.EscapeDialog;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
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
import javax.swing.border.EmptyBorder;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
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
 * State here is shared between the dialog, built on the event thread, and the export thread, which
 * reads the parameter fields and user lists and writes the counters, exportFile and the button
 * states.
 */
public class ExportCustomerTaskSummaryToExcel {

	/**
	 * reportTitle serves as the dialog title, the text of the sheet's title cell and the argument
	 * to Params.getReportFile that yields the output file.
	 */
	private String reportTitle = "Customer Task Summary Report";
	
	// Progress bar
	private int numberOfRecords = 0;
	/**
	 * numberOfRecords comes from the count query in init, and recordCount rises by one per
	 * exported task; setProgress divides one by the other, so init rejects a zero count before any
	 * progress is reported.
	 */
	private int recordCount = 0;
	/**
	 * Built in createDialog and disposed by the worker thread after a successful export.
	 */
	private EscapeDialog dialog;
	private JProgressBar progressBar;
	private JLabel progressLabel;
	
	// Params
	private AutoCompleteComboBox salesRepParam = new AutoCompleteComboBox(new Vector<String>());
	private JDateChooser dateFromParam = new JDateChooser();
	private JDateChooser dateToParam = new JDateChooser();
	
	/**
	 * The two lists are parallel, so the same index gives a user's ID and display name. Index 0
	 * holds an empty entry in both, which the combo box shows first and the queries treat as all
	 * sales reps.
	 */
	private Vector<String> userIDs = new Vector<String>();
	private Vector<String> userNames = new Vector<String>();
	
	private JButton start = new JButton("Start");
	private JButton cancel = new JButton("Cancel");
	
	private File exportFile = null;
	/**
	 * Null until the first Start. Each Start replaces it with a new thread, so the brand list and
	 * its counts begin empty on every run.
	 */
	private WriteFileThread writeFileThread = null;
	
	/**
	 * Users are loaded before the dialog is built so the combo box has its list. If loading fails,
	 * the error is shown and the dialog still opens, but the sales rep list stays unfilled because
	 * setDataList is skipped.
	 */
	public ExportCustomerTaskSummaryToExcel() {
		// Get the Users
		try {
			getUsers();
		} catch(Exception ex) {
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		
		// Create the dialog
		createDialog();
	}
	
	private void createDialog() {
		dialog = new EscapeDialog(Params.frame, reportTitle, true);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
			}
			// Both the closing and the closed events clear the running flag. cancel only sets a
			// flag, so calling it twice does no harm, and the worker still finishes its current
			// row and saves the file.
			public void windowClosing(WindowEvent e) {
				if(writeFileThread != null)
					writeFileThread.cancel();
			}
			public void windowClosed(WindowEvent e) {
				if(writeFileThread != null)
					writeFileThread.cancel();
			}
		});
		
		// Add the sales rep param
		salesRepParam.setEditable(true);
		salesRepParam.setBackground(Color.white);
		salesRepParam.setStrict(true);
		
		// Add the date from param
		dateFromParam.getJCalendar().setNullDateButtonVisible(true);
		dateFromParam.getJCalendar().setTodayButtonVisible(true);
		dateFromParam.setPreferredSize(new Dimension(140,20));
		((JTextFieldDateEditor)dateFromParam.getDateEditor()).addFocusListener(
			new FocusAdapter() {
				// The typed text is passed through Params.getDate and the result is written back
				// into the editor. If that throws, the message is shown and focus returns to the
				// field so the entry can be corrected.
				public void focusLost(FocusEvent evt) {
					JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
					try {
						java.util.Date date = Params.getDate(dateField.getText());
						dateField.setDate(date);
					} catch(Exception ex) {
						JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						dateField.requestFocus();
					}
				}
		});
		
		// Add the date to param
		dateToParam.getJCalendar().setNullDateButtonVisible(true);
		dateToParam.getJCalendar().setTodayButtonVisible(true);
		dateToParam.setPreferredSize(new Dimension(140,20));
		((JTextFieldDateEditor)dateToParam.getDateEditor()).addFocusListener(
			new FocusAdapter() {
				// Same handling as the from date, applied to the to-date editor.
				public void focusLost(FocusEvent evt) {
					JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
					try {
						java.util.Date date = Params.getDate(dateField.getText());
						dateField.setDate(date);
					} catch(Exception ex) {
						JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						dateField.requestFocus();
					}
				}
		});
		
		// Create the progress bar
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		progressBar.setPreferredSize(new Dimension(400,25));
		progressBar.setStringPainted(true);
		
		// Create the label below the progress bar
		progressLabel = new JLabel(" ");
		progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
		progressLabel.setForeground(Color.black);
		
		start.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// checkMand throws before the buttons change, so a missing date leaves Start
				// enabled; the catch restores both buttons for any failure while starting.
				try {
					// Make sure the required parameters have been filled in
					checkMand();
					
					start.setEnabled(false);
					cancel.setEnabled(true);
					
					writeFileThread = new WriteFileThread();
					writeFileThread.start();
					
				} catch(Exception ex) {
					start.setEnabled(true);
					cancel.setEnabled(false);
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage() , "Error", JOptionPane.ERROR_MESSAGE );
				}
			}
		});
		cancel.setEnabled(false);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Cancel is enabled only after Start has created writeFileThread, so the field is
				// set whenever this runs.
				writeFileThread.cancel();
			}
		});
		
		// Build the sales rep param panel
		JPanel salesRepPanel = new JPanel();
		salesRepPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,5));
		salesRepPanel.add(new JLabel("Sales rep:  "));
		salesRepPanel.add(salesRepParam);
		
		// Build the parameter panel
		JPanel paramPanel = new JPanel();
		paramPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
		paramPanel.add(new JLabel("Date from: "));
		paramPanel.add(dateFromParam);
		paramPanel.add(new JLabel("  To: "));
		paramPanel.add(dateToParam);
		
		// Build the progress bar panel
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,5));
		progressPanel.add(progressBar);
		
		// Build the progress bar label panel
		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
		labelPanel.add(progressLabel);
		
		// Set the layout of the parameter panel
		Box detailBox = Box.createVerticalBox();
		Box salesRepBox = Box.createHorizontalBox();
		Box paramBox = Box.createHorizontalBox();
		Box progressBox = Box.createHorizontalBox();
		Box labelBox = Box.createHorizontalBox();
		salesRepBox.add(salesRepPanel);
		paramBox.add(paramPanel);
		progressBox.add(progressPanel);
		labelBox.add(labelPanel);
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(salesRepBox);
		detailBox.add(Box.createVerticalStrut(5));
		detailBox.add(paramBox);
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(progressBox);
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(labelBox);
		detailBox.setBorder(new EmptyBorder(5,5,0,5));
		
		// Build the button panel and set its layout
		JPanel controlPanel = new JPanel();
		// Two grid rows with 10 pixels between them stack Start above Cancel on the east side.
		controlPanel.setLayout(new GridLayout(2,0,0,10));
		controlPanel.add(start);
		controlPanel.add(cancel);
		controlPanel.setBorder(new EmptyBorder(50,0,35,5));
		
		// Add the parameter and button panels to the center and east
		dialog.getContentPane().add(detailBox, BorderLayout.CENTER);
		dialog.getContentPane().add(controlPanel, BorderLayout.EAST);
		
		// Center the dialog
		dialog.pack();
		Dimension screenSize =  Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		// Only the position uses the clamped size; the dialog keeps its packed size. Example: a
		// 1200-high dialog on a 1080-high screen is treated as 1080 high and placed at y = 0.
		if(dialogSize.height > screenSize.height)
			dialogSize.height = screenSize.height;
		if(dialogSize.width > screenSize.width)
			dialogSize.width = screenSize.width;
		// Example: a 500 by 300 dialog on a 1920 by 1080 screen is placed at (710, 390).
		dialog.setLocation((screenSize.width-dialogSize.width)/2, (screenSize.height-dialogSize.height)/2);

		dialog.setVisible(true);
	}
	
	/**
	 * Rebuilds both lists from tblUser in name order, trimming values and falling back to the ID
	 * when a name is null or blank. Any SQLException is rethrown as a plain Exception carrying the
	 * message, SQL state and vendor error code, the same wrapping that every query here uses.
	 */
	private void getUsers() throws Exception {
		userIDs.removeAllElements();
		userNames.removeAllElements();
		// The empty first entry keeps index 0 free for no sales rep chosen, which init and
		// createFile test with getSelectedIndex() > 0.
		userIDs.addElement("");
		userNames.addElement("");
		
		String query = " select UserID,"	+
						"\t UserName" 		+
						" from"				+
						"\t tblUser"		+
						" order by UserName";
		try {
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			while(resultSet.next()) {
				String userID = resultSet.getString(1);
				String userName = resultSet.getString(2);
				
				if(userID != null)
				    userID = userID.trim();
				    
				if(userName != null)
				    userName = userName.trim();
				    
				// Example: a user with ID X1 and a blank name is listed as X1. A user whose ID and
				// name are both null keeps a null name.
				if((userName == null || userName.equals("")) && userID != null)
				    userName = userID;
				
				// Two users sharing a name: the second is listed with its ID, so it can be chosen.
				if(userNames.contains(userName))
				    userName += " (" + userID + ")";
				
				userIDs.addElement(userID);
				userNames.addElement(userName);
			}
			resultSet.close();
		} catch(SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		
		salesRepParam.setDataList(userNames);
		salesRepParam.setPreferredSize(new Dimension(120,20));
	}
	
	private String getUserID(String userName) {
		String userID = null;
		// getUsers lists a repeated name with its ID, so each name maps to one ID. The result is
		// null when the name is not in the list.
		int i = userNames.indexOf(userName);
		if(i >= 0)
			userID = userIDs.elementAt(i);
		return userID;
	}
	
	/**
	 * Wraps the value in single quotes and doubles any quote inside it, so AB'C becomes 'AB''C'. A
	 * null value goes through String.valueOf and becomes the text null inside quotes.
	 */
	private String quoteLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	/**
	 * Only checks that both dates are present. The empty field gets focus so the user lands on the
	 * missing entry.
	 */
	private void checkMand() throws Exception {
		if(dateFromParam.getDate() == null) {
			dateFromParam.requestFocus();
			throw new Exception("Enter a from date");
		}
		if(dateToParam.getDate() == null) {
			dateToParam.requestFocus();
			throw new Exception("Enter a to date");
		}
	}
	
	/**
	 * Computed on the worker thread and handed to the event thread; the final copies let the
	 * Runnable capture them. Example: 37 of 150 records gives 24.67, rounded to 25 and shown as
	 * 25%, with the label reading 37 records exported [out of 150] in the default locale's number
	 * format.
	 */
	private void setProgress() {
		Double progressPct = new Double(Math.round(((double)recordCount / (double)numberOfRecords) * 100d));
		final int progress = progressPct.intValue();
		
		NumberFormat numberFormat = NumberFormat.getInstance();
		final String labelText = "    " + numberFormat.format(recordCount) + " records exported [out of " + numberFormat.format(numberOfRecords) + "]";
		EventQueue.invokeLater(new Runnable(){
			public void run() {
				progressBar.setValue(progress);
				progressBar.setString(progress + "%");
				progressLabel.setText(labelText);
			}
		});
	}
	
	/**
	 * Opens the saved file with the desktop's default application. This runs on the worker thread,
	 * and any failure is shown in an error box.
	 */
	private void exportComplete() {
		try {
			// Open the Excel Spreadsheet
			Desktop.getDesktop().open(exportFile);
					
		} catch(Exception ex) {
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage() , "Error", JOptionPane.ERROR_MESSAGE );
		}
	}
	
	/**
	 * Lets the worker thread report errors by posting the message box to the event thread instead
	 * of showing it directly.
	 */
	public void threadException(final String exceptionMessage, final String exceptionTitle) {
		EventQueue.invokeLater(new Runnable(){
			public void run() {
				JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * run calls init and then createFile. init fills the brands and numberOfRecords that
	 * createFile relies on, so the order is fixed. Any exception ends the run, re-enables Start
	 * and reports the message; success disposes the dialog.
	 */
	class WriteFileThread extends Thread {
		/**
		 * Volatile so that a false written by cancel on the event thread is seen by the task loop
		 * in createFile.
		 */
		private volatile boolean keepRunning = true;
		
		/**
		 * The workbook, sheet, current row, fonts and styles are all created inside createFile.
		 * The fonts are made before setCellStyles because each style reads the font fields.
		 */
		private XSSFWorkbook workBook = null;
		private XSSFSheet workSheet = null;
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
		private XSSFCellStyle boldNumberStyle = null;
		private XSSFCellStyle boldAmountStyle = null;
		private XSSFCellStyle percentStyle = null;
		private XSSFCellStyle brandStyle = null;
		
		/**
		 * Holds one entry per brand linked to a matching task, in name order. Brand i owns sheet
		 * column 7 + i in the header, tick, count and width loops, which keeps all four aligned.
		 */
		private Vector<Brand> brands = new Vector<Brand>();
		
		public void run() {
			try {
				init();
				
				createFile();
				
				dialog.dispose();
			} catch(Exception e) {
				start.setEnabled(true);
				cancel.setEnabled(false);
				
				threadException(e.getMessage(), "Error");
			}
		}
		
		public void cancel() {
			keepRunning = false;
		}
		
		/**
		 * Each overload creates the cell at the given column, sets its value and then applies the
		 * style. The String form wraps the text as rich text, and an int such as a brand count
		 * goes to the float form.
		 */
		private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, String value) {
			XSSFCell cell = row.createCell(column);
			cell.setCellValue(new XSSFRichTextString(value));
			cell.setCellStyle(style);
			return cell;
		}
		private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, float value) {
			XSSFCell cell = row.createCell(column);
			cell.setCellValue(value);
			cell.setCellStyle(style);
			return cell;
		}
		private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, boolean value) {
			XSSFCell cell = row.createCell(column);
			cell.setCellValue(value);
			cell.setCellStyle(style);
			return cell;
		}
		private XSSFCell setCellFormula(XSSFRow row, short column, XSSFCellStyle style, String formula) {
			XSSFCell cell = row.createCell(column);
			cell.setCellFormula(formula);
			cell.setCellStyle(style);
			return cell;
		}
		
		/**
		 * Must run after the three fonts exist. amountFormat applies to the two amount styles, the
		 * number styles use #,##0 and the percent style uses 0%.
		 */
		private void setCellStyles(String amountFormat) {
			XSSFDataFormat amntFormat = workBook.createDataFormat();
			XSSFDataFormat pctFormat = workBook.createDataFormat();
			
			titleStyle = workBook.createCellStyle();
			titleStyle.setFont(titleFont);
			titleStyle.setWrapText(true);
			// A thin line on every side. All styles share it so the sheet reads
			// as a table, since gridlines are turned off below.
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
			
			amountStyle = workBook.createCellStyle();
			amountStyle.setFont(normalFont);
			amountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
			amountStyle.setBorderTop(CellStyle.BORDER_THIN);
			amountStyle.setBorderBottom(CellStyle.BORDER_THIN);
			amountStyle.setBorderLeft(CellStyle.BORDER_THIN);
			amountStyle.setBorderRight(CellStyle.BORDER_THIN);
			amountStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			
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
			numberStyle.setDataFormat(amntFormat.getFormat("#,##0"));
			numberStyle.setBorderTop(CellStyle.BORDER_THIN);
			numberStyle.setBorderBottom(CellStyle.BORDER_THIN);
			numberStyle.setBorderLeft(CellStyle.BORDER_THIN);
			numberStyle.setBorderRight(CellStyle.BORDER_THIN);
			numberStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			
			boldNumberStyle = workBook.createCellStyle();
			boldNumberStyle.setFont(boldFont);
			boldNumberStyle.setDataFormat(amntFormat.getFormat("#,##0"));
			boldNumberStyle.setBorderTop(CellStyle.BORDER_THIN);
			boldNumberStyle.setBorderBottom(CellStyle.BORDER_THIN);
			boldNumberStyle.setBorderLeft(CellStyle.BORDER_THIN);
			boldNumberStyle.setBorderRight(CellStyle.BORDER_THIN);
			boldNumberStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			
			percentStyle = workBook.createCellStyle();
			percentStyle.setFont(normalFont);
			percentStyle.setDataFormat(pctFormat.getFormat("0%"));
			percentStyle.setBorderTop(CellStyle.BORDER_THIN);
			percentStyle.setBorderBottom(CellStyle.BORDER_THIN);
			percentStyle.setBorderLeft(CellStyle.BORDER_THIN);
			percentStyle.setBorderRight(CellStyle.BORDER_THIN);
			percentStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			
			brandStyle = workBook.createCellStyle();
			brandStyle.setFont(normalFont);
			brandStyle.setBorderTop(CellStyle.BORDER_THIN);
			brandStyle.setBorderBottom(CellStyle.BORDER_THIN);
			brandStyle.setBorderLeft(CellStyle.BORDER_THIN);
			brandStyle.setBorderRight(CellStyle.BORDER_THIN);
			brandStyle.setAlignment(CellStyle.ALIGN_CENTER);
			brandStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		}
		
		/**
		 * Resets the counters, renders both dates through LightDateField for use in SQL, counts
		 * the matching tasks and then loads the brands. The count query uses the same joins and
		 * filters as the main query in createFile, so numberOfRecords equals the number of rows
		 * that loop will read.
		 */
		private void init() throws Exception {
			numberOfRecords = 0;
			recordCount = 0;

			LightDateField dateFrom = new LightDateField();
			dateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			dateFrom.setDate(dateFromParam.getDate());
			
			LightDateField dateTo = new LightDateField();
			dateTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			dateTo.setDate(dateToParam.getDate());
			
			String countQuery = " select count(*)"								+
								" from"											+
								"   ((tblTask left join tblUser on"				+
								"     tblUser.UserID = tblTask.UserID) left join tblContact on"		+
								"     tblContact.ID = tblTask.ContactID) left join tblCustomer on"	+
								"     tblCustomer.ID = tblContact.ParentID"		+
								" where"										+
								"  tblContact.ParentType = 4"					+
								" and    tblTask.TaskDate between " + dateFrom.getDBQueryDate()   	+
								"\t\t\t  and " + dateTo.getDBQueryDate() ;
			// Index 0 is the empty all-reps entry, so the rep filter is added only for a real
			// choice; the selected name is mapped back to its ID and quoted.
			if(salesRepParam.getSelectedIndex() > 0) {
				countQuery += " and"											+
							  "\t tblTask.UserID = " + quoteLiteral(getUserID((String) salesRepParam.getSelectedItem()));
			}
			try {
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", countQuery);
				if(resultSet.next())
					numberOfRecords = resultSet.getInt(1);
				resultSet.close();
			} catch(SQLException ex) {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			// Stopping here keeps setProgress from dividing by zero and means no file is created;
			// run then shows the message and re-enables Start.
			if(numberOfRecords == 0)
				throw new Exception("No matching records found");
			
			// Brand columns come only from brands linked through tblTaskBrand to tasks with the
			// same date range, contact type and rep, so a brand with no matching task gets no
			// column.
			String query = " select DISTINCT tblBrand.ID,"	+
						   "        tblBrand.Name"	 + 
						   " from"								+
						   "   ((tblTaskBrand left join tblBrand on"	+
						   "     tblBrand.ID = tblTaskBrand.BrandID) left join tblTask on"	+
						   "     tblTask.ID = tblTaskBrand.TaskID) left join tblContact on"	+
						   "     tblContact.ID = tblTask.ContactID"		+
						   " where"								+
						   "  tblContact.ParentType = 4"		+
						   " and    tblTask.TaskDate between " + dateFrom.getDBQueryDate()   				+
						   "\t\t\t      and " + dateTo.getDBQueryDate();
			if(salesRepParam.getSelectedIndex() > 0) {
				query += " and"												+
						 "\t tblTask.UserID = " + quoteLiteral(getUserID((String) salesRepParam.getSelectedItem()));
			}
			query += " order by tblBrand.Name";
			try {
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				while(resultSet.next()) {
					long brandID = resultSet.getLong(1);
					String brandName = resultSet.getString(2);
					if(brandName != null)
						brandName = brandName.trim();
					brands.addElement(new Brand(brandID,brandName));
				}
				resultSet.close();
			} catch(SQLException ex) {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
		}
		
		/**
		 * Lays out rows in order: the title at row 0, a blank row 1, column headings at row 2, one
		 * row per task from row 3, a blank row, then the brand count row. It then sets widths,
		 * footer, gridlines and print setup, writes the file and opens it unless the export was
		 * cancelled.
		 */
		private void createFile() throws Exception {
			int rowId = 0;
			
			// Get the export file
			exportFile = Params.getReportFile(reportTitle);
			
			// Create a new workSheet
			workBook = new XSSFWorkbook();
			workSheet = workBook.createSheet();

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
			
			String amountFormat = "#,##0.00";
			setCellStyles(amountFormat);
			
			// Title
			row = workSheet.createRow(rowId);
			// The title spans columns 0 to 2. Cells 1 and 2 get the same style so the border is
			// drawn across the whole merged area.
			workSheet.addMergedRegion(new CellRangeAddress(rowId,rowId,0,2));
			setCell(row, (short)0, titleStyle, reportTitle);
			setCell(row, (short)1, titleStyle, "");
			setCell(row, (short)2, titleStyle, "");
			rowId++;
			
			
			rowId++;
			
			row = workSheet.createRow(rowId);
			setCell(row, (short)0, titleCenterStyle, "Sales Rep");
			setCell(row, (short)1, titleCenterStyle, "Customer");
			setCell(row, (short)2, titleCenterStyle, "Contact");
			setCell(row, (short)3, titleCenterStyle, "Date");
			setCell(row, (short)4, titleCenterStyle, "Task Type");
			setCell(row, (short)5, titleCenterStyle, "Pre Task Notes");
			setCell(row, (short)6, titleCenterStyle, "Post Task Notes");
			// Brand headings start at column 7, right after the seven fixed headings.
			short col = 7;
			for(int i=0; i<brands.size(); i++) {
				setCell(row, col, titleCenterStyle, brands.elementAt(i).getName());
				col++;
			}
			rowId++;

			// Same date rendering as in init, rebuilt here because init's LightDateFields are
			// local to it.
			LightDateField dateFrom = new LightDateField();
			dateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			dateFrom.setDate(dateFromParam.getDate());
			
			LightDateField dateTo = new LightDateField();
			dateTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			dateTo.setDate(dateToParam.getDate());

			// Reused for each task row to turn TaskDate into display text.
			LightDateField date = new LightDateField();
			date.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			
			String query = " select tblTask.ID,"					+
						   "        tblUser.UserName,"				+
						   "        tblCustomer.TradingName,"		+
						   "        tblContact.Salutation,"			+
						   "        tblContact.Forenames,"			+
						   "        tblContact.Surname,"			+
						   "        tblTask.TaskDate,"				+
						   "        tblTask.TaskType,"				+
						   "        tblTask.Notes,"					+
						   "        tblTask.PostTaskNotes"			+
						   " from"									+
						   "   ((tblTask left join tblUser on"		+
						   "     tblUser.UserID = tblTask.UserID) left join tblContact on"		+
						   "     tblContact.ID = tblTask.ContactID) left join tblCustomer on"	+
						   "     tblCustomer.ID = tblContact.ParentID"	+
						   " where"								+
						   "  tblContact.ParentType = 4"		+
						   " and    tblTask.TaskDate between " + dateFrom.getDBQueryDate()   			+
						   "\t\t\t      and " + dateTo.getDBQueryDate();
			if(salesRepParam.getSelectedIndex() > 0) {
				query += " and"																			+
						 "    tblTask.UserID = " + quoteLiteral(getUserID((String) salesRepParam.getSelectedItem()));
			}
			// Ordering by rep, customer and date groups each rep's tasks by customer, in date
			// order.
			query += " order by tblUser.UserName,"				+
					 "          tblCustomer.TradingName,"		+
					 "          tblTask.TaskDate";
			try {
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				while(resultSet.next()) {
					long taskID = resultSet.getLong(1);
					String userName = resultSet.getString(2);
					String customerName = resultSet.getString(3);
					String contactSalutation = resultSet.getString(4);
					String contactForenames = resultSet.getString(5);
					String contactSurname = resultSet.getString(6);
					date.setDate(resultSet.getDate(7));
					// getInt returns 0 for a SQL NULL, so a task with no type reads entry 0 of
					// TaskDetails.taskTypes.
					int taskType = resultSet.getInt(8);
					String preTaskNotes = resultSet.getString(9);
					String postTaskNotes = resultSet.getString(10);
					
					if(userName != null)
						userName = userName.trim();
					if(customerName != null)
						customerName = customerName.trim();
					if(contactSalutation != null)
						contactSalutation = contactSalutation.trim();
					if(contactForenames != null)
						contactForenames = contactForenames.trim();
					if(contactSurname != null)
						contactSurname = contactSurname.trim();
					if(preTaskNotes != null)
						preTaskNotes = preTaskNotes.trim();
					if(postTaskNotes != null)
						postTaskNotes = postTaskNotes.trim();
					// Built from the trimmed salutation, forenames and surname by
					// Params.formatName.
					String contactName = Params.formatName(contactSalutation, contactForenames, contactSurname);

					// Get the brands for the task
					Vector<Long> taskBrands = new Vector<Long>();
					
					// Runs once per task under the statement name db_statement2 while the outer
					// result set on db_statement is still open.
					String query2 = " select BrandID"			+
									" from"						+
									"   tblTaskBrand"			+
									" where"					+
									"  TaskID = " + taskID;
					ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);
					while(resultSet2.next()) {
						long brandID = resultSet2.getLong(1);
						taskBrands.addElement(new Long(brandID));
					}
					resultSet2.close();
					
					row = workSheet.createRow(rowId);
					setCell(row, (short)0, wrapStyle, userName);
					setCell(row, (short)1, wrapStyle, customerName);
					setCell(row, (short)2, wrapStyle, contactName);
					setCell(row, (short)3, normalCenterStyle, date.getText());
					setCell(row, (short)4, normalCenterStyle, TaskDetails.taskTypes[taskType]);
					setCell(row, (short)5, wrapStyle, preTaskNotes);
					setCell(row, (short)6, wrapStyle, postTaskNotes);
					// Tick each brand discussed in the task and count it
					col = 7;
					// Example: with brands A (ID 5), B (ID 7) and C (ID 9), a task linked to 5 and
					// 9 gets ticks in columns 7 and 9 and a blank in column 8, and the counts of A
					// and C each rise by one. The break means a brand listed twice for one task is
					// still counted once.
					for(int i=0; i<brands.size(); i++) {
						String discussed = "";
						for(int j=0; j<taskBrands.size(); j++) {
							if(taskBrands.elementAt(j).longValue() == brands.elementAt(i).getID()) {
								brands.elementAt(i).setCount(brands.elementAt(i).getCount() + 1);
								discussed = "\u2714";
								break;
							}
						}
						setCell(row, col, brandStyle, discussed);
						col++;
					}
					rowId++;
					
					// A cancel is seen only after the current row is complete. That row stays in
					// the sheet but is not added to recordCount, and the file is still saved
					// below.
					if(keepRunning == false)
						break;
					
					recordCount++;
					setProgress();
					// Pauses for 0 ms and 1 ns between rows. An InterruptedException from it
					// leaves through the generic catch and ends the export.
					sleep(0L,1);
				} // while()
				resultSet.close();
			} catch(SQLException ex) {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			} catch(Exception e) {
				throw e;
			}
			// Leaves one blank row between the last task and the brand count row.
			rowId++;
			
			// Brand count
			row = workSheet.createRow(rowId);
			setCell(row, (short)0, wrapStyle, "");
			setCell(row, (short)1, wrapStyle, "");
			setCell(row, (short)2, wrapStyle, "");
			setCell(row, (short)3, wrapStyle, "");
			setCell(row, (short)4, wrapStyle, "");
			setCell(row, (short)5, wrapStyle, "");
			setCell(row, (short)6, boldRightStyle, "Brand count:");
			col = 7;
			for(int i=0; i<brands.size(); i++) {
				// The int count goes to the float overload, so the cell holds a number displayed
				// with #,##0.
				setCell(row, col, boldNumberStyle, brands.elementAt(i).getCount());
				col++;
			}
			rowId++;
			
			// Column widths
			workSheet.setColumnWidth(0, 3840);
			workSheet.setColumnWidth(1, 7680);
			workSheet.setColumnWidth(2, 3840);
			workSheet.setColumnWidth(3, 2560);
			workSheet.setColumnWidth(4, 2560);
			workSheet.setColumnWidth(5, 12800);
			workSheet.setColumnWidth(6, 12800);
			col = 7;
			for(int i=0; i<brands.size(); i++) {
				workSheet.setColumnWidth(col, 2560);
				col++;
			}
			
			// Footer
			int currentYear = Params.getCurrentDate().get(Calendar.YEAR);
			workSheet.getFooter().setLeft("Copyright Example Company " + currentYear);
			
			// Display Gridlines
			workSheet.setDisplayGridlines(false);
			
			// Print setup
			workSheet.getPrintSetup().setLandscape(false);
			// Portrait orientation on A4 paper.
			workSheet.getPrintSetup().setPaperSize(XSSFPrintSetup.A4_PAPERSIZE);
			
			// Save the workbook
			FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
			// The stream is closed in finally even if the write fails. After a cancel the file is
			// still written, holding the rows up to the point of cancelling.
			try {
				workBook.write(fileOut);
			} finally {
				fileOut.close();
			}
			
			// Open the Excel Spreadsheet
			if(keepRunning == true)
				exportComplete();
			
		} // createFile()
	}

	/**
	 * Holds a brand's ID, its trimmed name and the number of exported tasks that include it;
	 * createFile raises the count and writes it to the brand count row.
	 */
	class Brand {
		private long ID;
		private String name;
		private int count;
		Brand(long ID, String name) {
			this.ID = ID;
			this.name = name;
			this.count = 0;
		}
		public long getID() {
			return this.ID;
		}
		public String getName() {
			return this.name;
		}
		public int getCount() {
			return this.count;
		}
		public void setCount(int count) {
			this.count = count;
		}
	}
}
