/*
 * Imports customer sales reps from a spreadsheet. A modal file chooser picks the workbook. A modal
 * progress dialog then starts a worker thread when it opens. The worker reads the first sheet from
 * the second row on, takes each row's company name and rep name, and looks both up in the
 * database. It points the customer at that user and adds the rep to the customer's rep list. The
 * worker commits every 100 rows and once more at the end. Progress, log lines and errors go back
 * to the Swing event thread. Cancelling clears a volatile flag that the worker checks after each
 * row.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.TextArea;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;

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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ImportCustomerSalesReps
{
    /**
     * Set only by the Okay button in chooseFilename; it stays null when the chooser is cancelled
     * or closed, and the constructor then does nothing more.
     */
    private String						customerSalesRepsFilename   	= null;
    private File						customerSalesRepsFile		  	= null;
    /**
     * Created in the progress dialog's windowOpened handler, so the close and Cancel handlers
     * check it for null before cancelling.
     */
    private	ImportCustomerSalesRepsThread importCustomerSalesRepsThread	= null;

    private EscapeDialog       			dialog;
	private JProgressBar          		progressBar;
	private JLabel                		progressLabel;
	/**
	 * Filled only through appendLog with customers or reps that were not found.
	 */
	private TextArea					log                             = new TextArea(10, 5);
	
    private JButton                     cancelButton;

    /**
     * Set by the worker's init to the number of rows after the header row; the divisor of
     * setProgress.
     */
    private int                         numberOfLines                   = 0;
	/**
	 * Counts rows handled, including blank rows that are skipped. The error message uses it to
	 * give the failing line number.
	 */
	private int                         lineCount                       = 0;
	/**
	 * Rows between commits. With 250 rows, commits happen after rows 100 and 200, and the final
	 * commit covers the last 50.
	 */
	private int                         commitRate				  	    = 100;
	private int                         commitCount				    	= 0;

    private File             	  		exceptionFile                   = null;
	
    /**
     * Both dialogs are modal, so setVisible blocks. The constructor returns only after the
     * progress dialog has been disposed.
     */
    public ImportCustomerSalesReps() throws Exception
    {
        chooseFilename();
        if (customerSalesRepsFilename != null)
        {
            customerSalesRepsFile = new File(customerSalesRepsFilename);
            try
            {
                init();
                importCustomerSalesRepsData();
            }
            catch (Exception ex)
            {
                throw ex;
            }
        }
    }

    /**
     * Reset first so that closing the dialog any way other than Okay leaves the name null.
     */
    private void chooseFilename()
    {
        customerSalesRepsFilename = null;

        final EscapeDialog dialog = new EscapeDialog(Params.frame, "Import Customer Sales Reps", true);
        final JFileChooser fc = new JFileChooser();

        // Starts browsing in the Docs folder under the working directory.
        File directory = new File(System.getProperty("user.dir"), "Docs");
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setMultiSelectionEnabled(false);
        // Hides the chooser's own buttons; the Okay and Cancel buttons below replace them.
        fc.setControlButtonsAreShown(false);
        fc.setCurrentDirectory(directory);
        //
        // Create the 'OK' button, which requires a file to be selected
        //
        JButton okay = new JButton("Okay");
        okay.setMnemonic('O');
        okay.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    File selectedFile = fc.getSelectedFile();
                    // Okay with nothing selected shows an error and keeps the chooser open.
                    if (selectedFile == null)
                    {
                        JOptionPane.showMessageDialog(Params.frame, "Please select a data file", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    customerSalesRepsFilename = fc.getSelectedFile().getPath();
                    dialog.dispose();
                }
            }
        );
        //
        // Create the button panel
        //
        JButton cancel = new JButton("Cancel");
        cancel.setMnemonic('C');
        cancel.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    dialog.dispose();
                }
            }
        );

        JPanel buttonPanel = new JPanel();
        // Two rows stack Okay above Cancel, with 10 pixels between them.
        buttonPanel.setLayout(new GridLayout(2, 0, 10, 10));
        buttonPanel.add(okay);
        buttonPanel.add(cancel);
        //
        // Panel to produce boarder between the buttons and the edge of the panel
        //
        JPanel buttonDetailPanel = new JPanel();
        buttonDetailPanel.setLayout(new BorderLayout());
        buttonDetailPanel.add(buttonPanel, BorderLayout.NORTH);
        buttonDetailPanel.setBorder(new EmptyBorder(12, 0, 0, 0));
        //
        // The dialog panel
        //
        JPanel dialogPanel = new JPanel();

        dialogPanel.setLayout(new BorderLayout());
        dialogPanel.add(fc, BorderLayout.CENTER);
        dialogPanel.add(buttonDetailPanel, BorderLayout.EAST);
        dialogPanel.setBorder(new EmptyBorder(0, 0, 0, 10));
        //
        // The dialog itself
        //
        dialog.addWindowListener(new WindowAdapter()
        {
            public void windowOpened(WindowEvent e)
            {
            }
            public void windowClosing(WindowEvent e)
            {
            }
        });
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(dialogPanel, BorderLayout.CENTER);
        dialog.pack();
        //
        // Centre the dialog
        //
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();

        //
        // Ensure the dialog is no larger than the screen
        //
        if (dialogSize.height > screenSize.height)
        {
            // These clamped values are used only to centre the dialog; its real size is not
            // changed. With a 1080-pixel screen and a 1200-pixel dialog, the height counts as 540,
            // so the top sits at (1080 - 540) / 2 = 270.
            dialogSize.height = screenSize.height / 2;
        }
        if (dialogSize.width > screenSize.width)
        {
            dialogSize.width = screenSize.width;
        }
        dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
        dialog.setVisible(true);
    }

    private void init() throws Exception
    {
    }

    /**
     * Opens the progress dialog; the import itself starts from that dialog's windowOpened handler.
     */
    private void importCustomerSalesRepsData()
    {
        progressDialog();
    }

    /**
     * Called from the worker thread when it finishes without being cancelled. It opens
     * exceptionFile with the desktop's default application when that field is set.
     */
    private void loadCompleted()
	{
        if (exceptionFile != null)
        {
            try
            {
                Desktop.getDesktop().open(exceptionFile);
            }
            catch (Exception ex)
            {
                JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
	}

    private void progressDialog()
    {
        // Kept in a field so that loadException can dispose this dialog from the event thread.
        dialog = new EscapeDialog(Params.frame, "Importing Customer Sales Reps", true);
        dialog.addWindowListener(new WindowAdapter()
			{
				public void windowOpened(WindowEvent e)
				{
                    // Starting the worker only once the window is open means the progress bar,
                    // label and log already exist before it posts updates. setVisible blocks
                    // below, so nothing after that call could start it while the dialog is
                    // showing.
                    importCustomerSalesRepsThread = new ImportCustomerSalesRepsThread();
                    importCustomerSalesRepsThread.start();
				}

				// Closing the window only asks the worker to stop; it finishes the current row and
				// still commits what it has done.
				public void windowClosing(WindowEvent e)
				{
					if (importCustomerSalesRepsThread != null)
                    {
                        importCustomerSalesRepsThread.cancel();
                    }
				}

				// Disposal by loadException also lands here, so a reported error clears the
				// worker's keepRunning flag.
				public void windowClosed(WindowEvent e)
				{
					if (importCustomerSalesRepsThread != null)
                    {
                        importCustomerSalesRepsThread.cancel();
                    }
				}
			});

		// The range is 0 to 100 percent.
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		progressBar.setPreferredSize(new Dimension(600, 25));
		progressBar.setStringPainted(true);
        progressLabel = new JLabel(" ");
        progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
 		progressLabel.setForeground(Color.black);

    	cancelButton = new JButton("Cancel");
        cancelButton.setMnemonic('C');
		cancelButton.setToolTipText("Cancel the importing of the file");
        cancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// Only signals the worker; the dialog stays open until closed by the user or
					// by loadException.
					if (importCustomerSalesRepsThread != null)
                    {
                        importCustomerSalesRepsThread.cancel();
                    }
				}
			});
		JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		progressPanel.add(progressBar);
		progressPanel.add(cancelButton);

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

        JPanel logPanel = new JPanel();
	    logPanel.setLayout(new BorderLayout(0, 0));
		logPanel.add(new JScrollPane(log), BorderLayout.CENTER);
   		logPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        dialog.getContentPane().setLayout(new BorderLayout(0, 0));
		dialog.getContentPane().add(detailBox, BorderLayout.NORTH);
        dialog.getContentPane().add(logPanel, BorderLayout.CENTER);
		dialog.pack();
            

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();
		//
		// Ensure the dialog is no larger than the screen
		//
        if (dialogSize.height > screenSize.height)
        {
            dialogSize.height = screenSize.height / 2;
        }
        if (dialogSize.width > screenSize.width)
        {
            dialogSize.width = screenSize.width;
        }
        dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
        dialog.setVisible(true);
    }

	/**
	 * Runs on the event thread, posted by the worker after each row. With 37 of 150 lines done, 37
	 * / 150 * 100 = 24.67 rounds to 25%.
	 */
	private void setProgress()
	{
		Double progressPct = new Double(Math.round((double)lineCount / numberOfLines * 100));
		int progress = progressPct.intValue();
		progressBar.setValue(progress);
		progressBar.setString(progress + "%");
		NumberFormat numberFormat = NumberFormat.getInstance();
		progressLabel.setText("    " + numberFormat.format(lineCount) + " lines processed [out of " + numberFormat.format(numberOfLines) + "]");
	}

    private void setProgressLabel(String label)
    {
        progressLabel.setText(label);
    }

    /**
     * Called from the worker thread, so the change is posted to the event thread. Each call
     * rebuilds the whole text with the new line appended.
     */
    private void appendLog(final String text)
    {
        EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    log.setText(log.getText() + text);
                }
            }
        );
    }

    /**
     * Disposing the dialog unblocks the constructor's modal setVisible and fires windowClosed,
     * which cancels the worker. The error box then shows over the main frame.
     */
    private void loadException(final String exceptionMessage, final String exceptionTitle)
    {
        EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    dialog.dispose();
                    JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
                }
            }
        );
    }

    /**
     * Copies the customer's tblCustomer.SalesRep into tblCustomerSalesRep, where the program reads
     * a customer's reps, numbered per customer from 1 as createCustomerSalesRep numbers them,
     * unless the customer already has that rep there.
     */
    static void addCustomerSalesRep(long customerID) throws SQLException
    {
        // The new ID is one above the customer's highest existing rep ID: with IDs 1 and 2 it gets
        // 3, with none it gets 1. Nothing is inserted when the customer is missing, its SalesRep
        // is null, or that rep is already listed, so importing the same file twice adds no
        // duplicates.
        PreparedStatement statement = DatabaseManager.prepareStatement("db",
                " insert into tblCustomerSalesRep (CustomerID, ID, SalesRep)" +
                " select ID, (select coalesce(max(ID), 0) + 1 from tblCustomerSalesRep where CustomerID = tblCustomer.ID), SalesRep" +
                " from   tblCustomer" +
                " where  ID = ? and SalesRep is not null" +
                " and    not exists (select 0 from tblCustomerSalesRep where CustomerID = tblCustomer.ID and SalesRep = tblCustomer.SalesRep)");
        try
        {
            statement.setLong(1, customerID);
            statement.executeUpdate();
        }
        finally
        {
            // Closed even when the insert fails. Nothing is committed here; the insert joins the
            // caller's open transaction.
            statement.close();
        }
    }

	/**
	 * Runs the import off the event thread. init loads the workbook, and importCustomerSalesReps
	 * walks its rows until they end, an error occurs, or cancel is called.
	 */
	class ImportCustomerSalesRepsThread extends Thread
	{
		/**
		 * Volatile because cancel is called on the event thread while run reads the flag on the
		 * worker thread.
		 */
		private volatile boolean        		keepRunning  	 = true;

        private Workbook 						workBook 			= null;
        private Sheet	 						workSheet 			= null;
        private FormulaEvaluator				evaluator 			= null;

		public ImportCustomerSalesRepsThread()
		{
		}

		public void run()
		{
            try
            {
                init();
                // init reports its own failures and leaves workSheet null, so a file that cannot
                // be read skips the import.
                if (workSheet != null)
                {
                    importCustomerSalesReps();
                }
			}
			catch (Exception ex)
			{
				// Reached by exceptions that escape the row loop, such as a failed commit inside
				// it.
				cancelButton.setEnabled(false);
				loadException(ex.getMessage(), "Importing Customer Sales Reps");
			}

	        if (keepRunning)
            {
   				loadCompleted();
            }
		}

		public void cancel()
		{
			keepRunning = false;
		}

        /**
         * The whole workbook is read into memory and the stream closed before any row is used.
         * Only the first sheet is imported.
         */
        private void init() throws Exception
        {
            try
            {
                customerSalesRepsFile = new File(customerSalesRepsFilename);

                FileInputStream inputStream = new FileInputStream(customerSalesRepsFile);
                try
                {
                    // WorkbookFactory picks the older binary or the newer XML workbook format from
                    // the file contents.
                    workBook = WorkbookFactory.create(inputStream);
                }
                finally
                {
                    inputStream.close();
                }
                // Used by getCellContents to get the computed value of formula cells.
                evaluator = workBook.getCreationHelper().createFormulaEvaluator();
                workSheet = workBook.getSheetAt(0);

                int firstRowNumber = 1;
                int lastRowNumber  = workSheet.getLastRowNum() + 1;

                // getLastRowNum is the zero-based index of the last row. A header plus 150 data
                // rows gives index 150, so 151 - 1 = 150 lines.
                numberOfLines = lastRowNumber - firstRowNumber;
            }

            catch(FileNotFoundException fe)
            {
                loadException(fe.getMessage(), Params.applicationTitle + " - Importing Customer Sales Reps");
            }
            catch (IOException ioe)
            {
                loadException(ioe.getMessage(), Params.applicationTitle + " - Importing Customer Sales Reps");
            }
            catch (InvalidFormatException ife)
            {
                loadException(ife.getMessage(), Params.applicationTitle + " - Importing Customer Sales Reps");
            }
            catch (Exception ex)
            {
                loadException(ex.getMessage(), Params.applicationTitle + " - Importing Customer Sales Reps");
            }
 
        }

		/**
		 * Row 0 is treated as a header and skipped. Rows 1 through getLastRowNum are processed in
		 * order.
		 */
		private void importCustomerSalesReps() throws Exception
		{
   
            int firstRowNumber = 1;
            int lastRowNumber  = workSheet.getLastRowNum() + 1;

            for (int row = firstRowNumber; row < lastRowNumber; row++)
            {
                // getRow returns null for rows with no cells; importCustomerSalesRepsData skips
                // those.
                Row customerSalesRepsDetails = workSheet.getRow(row);
                
                try
                {
                    importCustomerSalesRepsData(customerSalesRepsDetails);
                }
                catch (Exception e)
                {
                    try
                    {
                        // Undoes only the rows since the last commit, at most 99. Earlier batches
                        // stay committed.
                        DatabaseManager.rollback("db");
                    }
                    catch (Exception e1)
                    {
                    }
                    loadException("Error on line " + (lineCount + firstRowNumber + 1) + " - " + e.getMessage(), Params.applicationTitle + " - Import Customer Sales Reps");
                    return;
                }
   
                // Checked after the row is written, so the row in progress when Cancel is pressed
                // is kept. It is included in the final commit but not counted in lineCount.
                if (keepRunning)
                {
                    commitCount++;
                    if (commitCount == commitRate)
                    {
                        DatabaseManager.commit("db");
                        commitCount = 0;
                    }
                    lineCount++;
                    EventQueue.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                setProgress();
                            }
                        }
                    );

                    // A minimal sleep that lets other threads run between rows.
                    sleep(0, 1);
                }
                else
                {
                    break;
                }
            }

            // Runs after normal completion and after a cancel, so rows processed before cancelling
            // are committed.
            try
            {
                DatabaseManager.commit("db");
            }
            catch (SQLException ex)
            {
                try
                {
                    DatabaseManager.rollback("db");
                }
                catch (Exception e)
                {
                }
                loadException("Could not commit" + "\n" + ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), Params.applicationTitle + " - Import Customer Sales Reps");
                return;
            }
 
            if (keepRunning)
            {
                loadCompleted();
            }
		}

		/**
		 * Reads only the zero-based columns 1 and 2, the company's trading name and the rep's user
		 * name. Blank or whitespace-only values become null. A row with both null is skipped
		 * without a log entry.
		 */
		private void importCustomerSalesRepsData(Row customerSalesRepsDetails) throws Exception
        {
            Cell cell = null;

            String             				companyName         	= null;
            String             				salesRepName          	= null;
            
            if (customerSalesRepsDetails == null)
            {
                return;
            }
            // A row with no cells gives a first and last cell number of -1, so the loop does not
            // run.
            for (short column = customerSalesRepsDetails.getFirstCellNum(); column < customerSalesRepsDetails.getLastCellNum(); column++)
            {
                cell = customerSalesRepsDetails.getCell(column);
                if (cell == null)
                {
                    continue;
                }
                if (column == 1)
                {
                    companyName = getCellContents(cell, column + 1);
                    if (companyName.trim().equals(""))
                    {
                        companyName = null;
                    }
                }
                if (column == 2)
                {
                    salesRepName = getCellContents(cell, column + 1);
                    if (salesRepName.trim().equals(""))
                    {
                        salesRepName = null;
                    }
                }
            }
            if (companyName == null && salesRepName == null)
            {
                return;

            }
            try
            {
                loadCustomerSalesRep(customerSalesRepsDetails.getRowNum() + 1, companyName, salesRepName);
            }
            catch (Exception ex)
            {
                throw ex;
            }
        }

        /**
         * Sets tblCustomer.SalesRep to the UserID whose UserName matches and adds it to the
         * customer's reps in tblCustomerSalesRep. The update is made only
         * when both the customer and the user are found; otherwise each missing name is appended
         * to the log.
         */
        private void loadCustomerSalesRep(int rowNumber, String companyName, String salesRepName) throws Exception
        {
            String  saveStatement       = "";
            String  query               = "";

            // Names are escaped, quoted and written into the SQL text. A null name stays null,
            // giving "TradingName = null", which matches no row, so the customer is logged as not
            // found.
            if (companyName != null && !companyName.equals(""))
            {
                companyName = "'" + StringManager.SQLStringFormat(companyName) + "'";
            }
            if (salesRepName != null && !salesRepName.equals(""))
            {
                salesRepName = "'" + StringManager.SQLStringFormat(salesRepName) + "'";
            }

            long    customerID      = 0;
            boolean customerExists  = false;
            String  salesRep        = null;
            boolean salesRepExists  = false;
            
            query = " select ID" +
                    " from   tblCustomer" +
                    " where  TradingName = " + companyName;
            try
            {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                // Only the first matching customer is used when several share a trading name.
                if (resultSet.next())
                {
                    customerID = resultSet.getLong(1);
                    customerExists = true;
                }
                resultSet.close();
            }
            catch (SQLException ex)
            {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            // With no rep name the user lookup is skipped, so salesRepExists stays false and the
            // log shows "Sales rep: null not found".
            if (salesRepName != null && !salesRepName.equals(""))
            {
                query = " select UserID" +
                        " from   tblUser" +
                        " where  UserName = " + salesRepName;
                try
                {
                    ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next())
                    {
                        salesRep = resultSet.getString(1);
                        salesRepExists = true;
                        // A null UserID leaves salesRep null. The update then sets SalesRep to SQL
                        // null, and addCustomerSalesRep inserts nothing.
                        if (salesRep != null && !salesRep.equals(""))
                        {
                            salesRep = "'" + StringManager.SQLStringFormat(salesRep) + "'";
                        }
                    }
                    resultSet.close();
                }
                catch (SQLException ex)
                {
                    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                }
            }
            if (customerExists && salesRepExists)
            {
                saveStatement = " update tblCustomer" +
                                " set    SalesRep = " + salesRep +
                                " where  ID = " + customerID;
                try
                {
                    // The update and the insert stay uncommitted until the next batch commit, so a
                    // later row failure can roll them back.
                    DatabaseManager.executeUpdate("db_statement", saveStatement);
                    addCustomerSalesRep(customerID);
                }
                catch (SQLException ex)
                {
                    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                }
            }
            else
            {
                if (!customerExists)
                {
                    // The logged name keeps the SQL quotes added above, e.g. 'X'.
                    appendLog("\nCustomer: " + companyName + " not found");
                }
                if (!salesRepExists)
                {
                    appendLog("\nSales rep: " + salesRepName + " not found");
                }
            }
       }

        /**
         * Converts a cell to text by its type. Blank, boolean and error cells, and formulas with
         * other result types, give an empty string.
         */
        private String getCellContents(Cell cell, int column)
        {
            String cellContents = "";

            LightDateField date = new LightDateField();
            date.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            LightAmountField    amount      		= new LightAmountField();
			AmountFieldFormat 	format      		= new AmountFieldFormat();

            // Formula cells are evaluated. A numeric result is formatted with pattern "#", while a
            // plain numeric cell below uses "#.##".
            if(cell.getCellType() == Cell.CELL_TYPE_FORMULA)
            {
                CellValue cellValue = evaluator.evaluate(cell);

                if(cellValue.getCellType() == Cell.CELL_TYPE_NUMERIC)
                {
        			amount.setAmount(cellValue.getNumberValue());
        			format.setFormatPattern("#");
        			amount.setAmountFormat(format);
                    cellContents = amount.getText();
                }

                if(cellValue.getCellType() == Cell.CELL_TYPE_STRING)
                {
                    cellContents = cellValue.getStringValue();
                }
            }	
                    
            if(cell.getCellType() == Cell.CELL_TYPE_STRING)
            {
                cellContents = cell.getRichStringCellValue().getString();
            }

            if(cell.getCellType() == Cell.CELL_TYPE_NUMERIC)
            {
                // Numeric cells formatted as valid dates are turned into Java dates and shown in
                // the application's date format. Other numbers are formatted as amounts.
                if (DateUtil.isCellDateFormatted(cell) && DateUtil.isValidExcelDate(cell.getNumericCellValue()))
                {
                     date.setDate(DateUtil.getJavaDate(cell.getNumericCellValue()));
                     cellContents = date.getText();
                }
                else
                {
        			amount.setAmount(cell.getNumericCellValue());
        			format.setFormatPattern("#.##");
        			amount.setAmountFormat(format);
                    cellContents = amount.getText();
                }
            }
            return cellContents;
        }
    }
}
