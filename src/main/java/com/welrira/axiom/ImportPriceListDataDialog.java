/*
 * Builds a modal form for a workbook, worksheet, row range, start and optional end date and the
 * columns holding price list code, product code and case price, then hands those values to an
 * ImportPriceListDataThread. The worker looks up a price list ID and product ID for each row and
 * passes them to savePriceListData, committing every 100 rows and at the end. Progress, log lines
 * and the closing message return through EventQueue.invokeLater, since Swing components belong to
 * the event dispatch thread. Import is disabled and Cancel enabled only while a worker runs;
 * cancelling stops before the next row and keeps the rows already done.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightNumberField;
import com.welrira.textfields.TextArea;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.ExcelFileFilter;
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
import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Title:		ImportPriceListDataDialog
 * Description:	Customers > Import price list data. Reads a sheet of price list code, product code
 *				and case price columns and adds each price to tblPriceListProduct from the start date
 *				(to the end date, if one is given) the way the master profit and loss import does,
 *				through its savePriceListData: an open-ended price that started earlier is ended the
 *				day before. The work runs on ImportPriceListDataThread so the window stays responsive.
 */
class ImportPriceListDataDialog
  {

    private static final String title = "Import Price List Data";

    private EscapeDialog importDialog;

    // input fields

    private JTextField filename = new JTextField(30);
    private JButton getFilename = new JButton(Images.moreIcon);
    private JButton viewFile = new JButton(Images.openIcon);
    /**
     * getWorksheets refills the worksheet list whenever a file is chosen or the filename field
     * loses focus; the chosen entry, including the blank first one, is passed to the worker as it
     * stands.
     */
    private JComboBox applicableWorksheet = new JComboBox();
    private LightNumberField firstRow = new LightNumberField(5);
    private LightNumberField lastRow = new LightNumberField(5);
    /**
     * The three column lists share ImportProductMarketValueData.columns; index 0 means no column
     * chosen and checkMand refuses it.
     */
    private JComboBox priceListCodeColumn = new JComboBox(ImportProductMarketValueData.columns);
    private JComboBox productCodeColumn = new JComboBox(ImportProductMarketValueData.columns);
    private JComboBox casePriceColumn = new JComboBox(ImportProductMarketValueData.columns);
    /**
     * checkMand requires the start date; the end date may be left empty, and then the worker
     * receives null for it.
     */
    private JDateChooser startDateParam = new JDateChooser();
    private JDateChooser endDateParam = new JDateChooser();
    private TextArea importLog = new TextArea(8, 54);

    /**
     * Enabled and disabled as a pair: Import is off and Cancel on only from startImport until
     * importCompleted runs.
     */
    private JButton startImport;
    private JButton cancelImport;
    private JProgressBar progressBar;
    private JLabel progressLabel;

    /**
     * Replaced on every import; after a run ends it still refers to the finished worker, whose
     * cancel only clears a flag.
     */
    private ImportPriceListDataThread importPriceListDataThread = null;

//  Constructor

    ImportPriceListDataDialog()
      {
        // init needs the progress bar and log that createDialog builds, so it must come second;
        // setVisible then blocks because the dialog is modal.
        createDialog();
        init();
        importDialog.setVisible(true);
      }

//  Create the import Dialog

    private void createDialog()
      {
        // The dialog is modal, so setVisible(true) in the constructor blocks until it is closed.
        importDialog = new EscapeDialog(Params.frame, Params.applicationTitle + " - " + title, true);
        importDialog.addWindowListener
          (
            new WindowAdapter()
              {
                public void windowOpened(WindowEvent e)
                  {
                    // Focus starts in the filename field; leaving it later triggers the worksheet
                    // reload.
                    filename.requestFocus();
                  }

                // Closing the window while an import is running cancels it.
                public void windowClosing(WindowEvent e)
                  {
                    if (importPriceListDataThread != null)
                        importPriceListDataThread.cancel();
                  }
              }
          );

        importDialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        importDialog.getContentPane().add(setupPanel());
        importDialog.pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = importDialog.getSize();
        // Only the size used for centring is capped, and the dialog keeps its packed size; for
        // example a dialog 1200 high on a 1080-pixel screen is placed as if 540 high, at y = 270.
        if (dialogSize.height > screenSize.height)
            dialogSize.height = screenSize.height / 2;
        if (dialogSize.width > screenSize.width)
            dialogSize.width = screenSize.width;
        importDialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
      }

//  Set up the panel

    private JPanel setupPanel()
      {
        // Typing a path and leaving the field reloads the worksheet names, just as choosing
        // through the file chooser does.
        filename.addFocusListener
          (
            new FocusAdapter()
              {
                public void focusLost(FocusEvent fe)
                  {
                    getWorksheets();
                  }
              }
          );
        getFilename.setPreferredSize(new Dimension(25, 22));
        getFilename.setToolTipText("Select a file to import");
        getFilename.addActionListener
          (
            new ActionListener()
              {
                public void actionPerformed(ActionEvent e)
                  {
                    chooseFilename();
                  }
              }
          );
        viewFile.setPreferredSize(new Dimension(25, 22));
        viewFile.setToolTipText("Open the file");
        viewFile.addActionListener
          (
            new ActionListener()
              {
                public void actionPerformed(ActionEvent e)
                  {
                    // An empty field does nothing; if the desktop cannot open the file with its
                    // associated program, the error is shown as a message.
                    if (!filename.getText().equals(""))
                      {
                        try
                          {
                            Desktop.getDesktop().open(new File(filename.getText().trim()));
                          }
                            catch (Exception ex)
                              {
                                JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                              }
                      }
                  }
              }
          );
        applicableWorksheet.setEditable(false);
        applicableWorksheet.setPreferredSize(new Dimension(150, 22));
        applicableWorksheet.setBackground(Color.white);
        applicableWorksheet.setFont(applicableWorksheet.getFont().deriveFont(Font.PLAIN));
        setupDateParam(startDateParam);
        setupDateParam(endDateParam);
        startImport = new JButton("Import");
        startImport.setPreferredSize(new Dimension(75, 25));
        startImport.setToolTipText("Import the selected file");
        startImport.setMnemonic('I');
        startImport.addActionListener
          (
            new ActionListener()
              {
                public void actionPerformed(ActionEvent e)
                  {
                    startImport();
                  }
              }
          );
        cancelImport = new JButton("Cancel");
        cancelImport.setPreferredSize(new Dimension(75, 25));
        cancelImport.setToolTipText("Cancel the import of the selected file");
        cancelImport.setMnemonic('C');
        cancelImport.setEnabled(false);
        cancelImport.addActionListener
          (
            new ActionListener()
              {
                public void actionPerformed(ActionEvent e)
                  {
                    // The button is enabled only after startImport has created the worker, so the
                    // field is already set whenever this runs.
                    importPriceListDataThread.cancel();
                  }
              }
          );
        // The three column lists get the same look here and the same row layout below, in the
        // order their labels are added.
        JComboBox[] columnFields = { priceListCodeColumn, productCodeColumn, casePriceColumn };
        for (int i = 0; i < columnFields.length; i++)
          {
            columnFields[i].setEditable(false);
            columnFields[i].setPreferredSize(new Dimension(42, 22));
            columnFields[i].setBackground(Color.white);
            columnFields[i].setFont(columnFields[i].getFont().deriveFont(Font.PLAIN));
          }
        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        progressBar.setPreferredSize(new Dimension(520, 25));
        progressBar.setStringPainted(true);
        progressLabel = new JLabel(" ");
        progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
        progressLabel.setForeground(Color.black);
        // The log is read-only and wraps by word, so long error lines stay inside its fixed width.
        importLog.setEditable(false);
        importLog.setBackground(Params.noEditColour);
        importLog.setLineWrap(true);
        importLog.setWrapStyleWord(true);
        JScrollPane logPane = new JScrollPane(importLog);
        // The scroll bar is always shown, so the log's width does not change as it fills.
        logPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        JPanel labelPanel1 = new JPanel();
        labelPanel1.setLayout(new GridLayout(4, 0, 0, 8));
        labelPanel1.add(new JLabel("Filename: "));
        labelPanel1.add(new JLabel("Worksheet: "));
        labelPanel1.add(new JLabel("First data row: "));
        labelPanel1.add(new JLabel("Start date: "));
        labelPanel1.setBorder(new EmptyBorder(0, 0, 0, 28));
        JPanel fieldPanel1 = new JPanel();
        fieldPanel1.setLayout(new GridLayout(4, 0, 0, 2));
        JPanel filenamePanel = new JPanel();
        filenamePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        filenamePanel.add(filename);
        filenamePanel.add(new JLabel("  "));
        filenamePanel.add(getFilename);
        filenamePanel.add(new JLabel("  "));
        filenamePanel.add(viewFile);
        fieldPanel1.add(filenamePanel);
        JPanel applicableWorksheetPanel = new JPanel();
        applicableWorksheetPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        applicableWorksheetPanel.add(applicableWorksheet);
        fieldPanel1.add(applicableWorksheetPanel);
        JPanel dataRowPanel = new JPanel();
        dataRowPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        dataRowPanel.add(firstRow);
        dataRowPanel.add(new JLabel("      Last data row: "));
        dataRowPanel.add(lastRow);
        fieldPanel1.add(dataRowPanel);
        JPanel datePanel = new JPanel();
        datePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        datePanel.add(startDateParam);
        datePanel.add(new JLabel("      End date: "));
        datePanel.add(endDateParam);
        fieldPanel1.add(datePanel);

        JPanel labelPanel2 = new JPanel();
        labelPanel2.setLayout(new GridLayout(3, 0, 0, 9));
        labelPanel2.add(new JLabel("Price list code: "));
        labelPanel2.add(new JLabel("Product code: "));
        labelPanel2.add(new JLabel("Case price: "));
        labelPanel2.setBorder(new EmptyBorder(0, 0, 0, 25));
        JPanel fieldPanel2 = new JPanel();
        fieldPanel2.setLayout(new GridLayout(3, 0, 0, 3));
        for (int i = 0; i < columnFields.length; i++)
          {
            JPanel columnPanel = new JPanel();
            columnPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            columnPanel.add(columnFields[i]);
            fieldPanel2.add(columnPanel);
          }

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        topPanel.add(labelPanel1);
        topPanel.add(fieldPanel1);
        topPanel.setBorder(new EmptyBorder(0, 10, 5, 0));
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        bottomPanel.add(labelPanel2);
        bottomPanel.add(fieldPanel2);
        bottomPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new BorderLayout());
        filterPanel.add(topPanel, BorderLayout.NORTH);
        filterPanel.add(bottomPanel, BorderLayout.CENTER);
        filterPanel.setBorder(new EmptyBorder(5, 5, 0, 0));
        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 5));
        progressPanel.add(progressBar);
        JPanel progressLabelPanel = new JPanel();
        progressLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 0));
        progressLabelPanel.add(progressLabel);
        Box detailBox = Box.createVerticalBox();
        detailBox.add(filterPanel);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(progressPanel);
        detailBox.add(Box.createVerticalStrut(3));
        detailBox.add(progressLabelPanel);
        detailBox.add(Box.createVerticalStrut(7));
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayout(2, 0, 0, 5));
        buttonPanel.add(startImport);
        buttonPanel.add(cancelImport);
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BorderLayout());
        controlPanel.add(buttonPanel, BorderLayout.NORTH);
        // The top border lowers the Import and Cancel buttons beside the form.
        controlPanel.setBorder(new EmptyBorder(140, 0, 0, 0));
        JPanel detailPanel = new JPanel();
        detailPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        detailPanel.add(detailBox);
        detailPanel.add(controlPanel);
        JPanel logPanel = new JPanel();
        logPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        logPanel.add(logPane);
        logPanel.setBorder(new TitledBorder("Import Log"));
        JPanel dialogPanel = new JPanel();
        dialogPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        Box dialogBox = Box.createVerticalBox();
        dialogBox.add(detailPanel);
        dialogBox.add(logPanel);
        dialogPanel.add(dialogBox);
        return dialogPanel;
      }

    /**
     * Typed dates are read back through Params.getDate when the field is left; an unreadable one
     * is reported and focus returns to it.
     */
    private void setupDateParam(JDateChooser dateParam)
      {
        // The null-date button lets a date be cleared, which the optional end date needs.
        dateParam.getJCalendar().setNullDateButtonVisible(true);
        dateParam.getJCalendar().setTodayButtonVisible(true);
        dateParam.setPreferredSize(new Dimension(140, 20));
        ((JTextFieldDateEditor)dateParam.getDateEditor()).addFocusListener
          (
            new FocusAdapter()
              {
                public void focusLost(FocusEvent evt)
                  {
                    JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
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
              }
          );
      }

    private void init()
      {
        // Clears the bar and the log; the row-count label keeps its last text until the next
        // progress update.
        progressBar.setValue(0);
        importLog.setText("");
      }

    private void chooseFilename()
      {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Choose An Excel File");
        fc.setApproveButtonMnemonic('O');
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setMultiSelectionEnabled(false);
        fc.setFileFilter(new ExcelFileFilter());
        fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
        // The field and the worksheet list change only when the chooser is approved.
        if (fc.showDialog(importDialog, "Ok") == JFileChooser.APPROVE_OPTION)
          {
            filename.setText(fc.getSelectedFile().getPath());
            getWorksheets();
          }
      }

    /**
     * The blank first entry stands for the first sheet; an unreadable file leaves only it.
     */
    private void getWorksheets()
      {
        applicableWorksheet.removeAllItems();
        applicableWorksheet.addItem("");
        try
          {
            FileInputStream input = new FileInputStream(new File(filename.getText().trim()));
            try
              {
                // The whole workbook is loaded just to list its sheet names in workbook order, and
                // the stream is closed whether or not loading succeeds.
                Workbook workBook = WorkbookFactory.create(input);
                for (int i = 0; i < workBook.getNumberOfSheets(); i++)
                    applicableWorksheet.addItem(workBook.getSheetName(i));
              }
                finally
                  {
                    input.close();
                  }
          }
            catch (Exception ex)
              {
              }
      }

    private void checkMand()
        throws Exception
      {
        // Checks run in this order and stop at the first failure, moving focus to the field
        // concerned. Only the raw text is tested for emptiness here, so a name made only of spaces
        // fails at the file checks below, which trim it.
        if (filename.getText().equals(""))
          {
            filename.requestFocus();
            throw new Exception("Please enter a filename");
          }
        File dataFile = new File(filename.getText().trim());
        if (!dataFile.exists() || !dataFile.isFile())
          {
            filename.requestFocus();
            throw new Exception("Please enter a valid filename");
          }
        if (!dataFile.canRead())
          {
            filename.requestFocus();
            throw new Exception("The file cannot be read");
          }
        // Only the start date is required; the first and last row fields are not checked here.
        if (startDateParam.getDate() == null)
          {
            startDateParam.requestFocus();
            throw new Exception("Enter a price list start date");
          }
        if (priceListCodeColumn.getSelectedIndex() == 0)
          {
            priceListCodeColumn.requestFocus();
            throw new Exception("Select a price list code column");
          }
        if (productCodeColumn.getSelectedIndex() == 0)
          {
            productCodeColumn.requestFocus();
            throw new Exception("Select a product code column");
          }
        if (casePriceColumn.getSelectedIndex() == 0)
          {
            casePriceColumn.requestFocus();
            throw new Exception("Select a case price column");
          }
      }

    private void startImport()
      {
        try
          {
            checkMand();
          }
            catch (Exception ex)
              {
                JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), Params.applicationTitle + " - " + title, JOptionPane.ERROR_MESSAGE);
                return;
              }
        // Clears the previous run's log and progress before the new worker starts writing.
        init();
        startImport.setEnabled(false);
        cancelImport.setEnabled(true);
        // All settings are read from the form here, on the event thread; the worker receives them
        // as arguments and never reads the input fields itself.
        importPriceListDataThread = new ImportPriceListDataThread(new File(filename.getText().trim()),
            (String)applicableWorksheet.getSelectedItem(), firstRow.getNumber(), lastRow.getNumber(),
            priceListCodeColumn.getSelectedIndex(), productCodeColumn.getSelectedIndex(), casePriceColumn.getSelectedIndex(),
            startDateParam.getDate(), endDateParam.getDate());
        importPriceListDataThread.start();
      }

    /**
     * Called from the worker; the window is updated on the event dispatch thread.
     */
    private void setProgress(final long rowCount, final long numberOfRows)
      {
        EventQueue.invokeLater
          (
            new Runnable()
              {
                public void run()
                  {
                    // No rows counts as complete and avoids dividing by zero; otherwise, for
                    // example, 45 of 120 rows gives 37.5, rounded to 38%.
                    int progress = (numberOfRows == 0) ? 100 : (int)Math.round((double)rowCount / numberOfRows * 100);
                    progressBar.setValue(progress);
                    progressBar.setString(progress + "%");
                    NumberFormat numberFormat = NumberFormat.getInstance();
                    progressLabel.setText(numberFormat.format(rowCount) + " rows processed [out of " + numberFormat.format(numberOfRows) + "]");
                  }
              }
          );
      }

    private void addLogEntry(final String text)
      {
        EventQueue.invokeLater
          (
            new Runnable()
              {
                public void run()
                  {
                    // Each line is appended on the event thread in the order it was queued, so the
                    // log keeps the order the worker produced.
                    importLog.append(text + "\n");
                  }
              }
          );
      }

    private void importCompleted(final String message, final int messageType)
      {
        EventQueue.invokeLater
          (
            new Runnable()
              {
                public void run()
                  {
                    // The buttons are reset before the message because showMessageDialog blocks
                    // until it is dismissed.
                    startImport.setEnabled(true);
                    cancelImport.setEnabled(false);
                    JOptionPane.showMessageDialog(Params.frame, message, Params.applicationTitle + " - " + title, messageType);
                  }
              }
          );
      }

    /**
     * Worker that reads the sheet and writes to the "db" connection. It commits every commitRate
     * rows and at the end. A row that cannot be read, or whose price list or product is unknown,
     * is logged and skipped; a database error rolls back the rows not yet committed and ends the
     * import.
     */
    class ImportPriceListDataThread
        extends Thread
      {
        /**
         * These fields hold the form values as they were at start; the column fields are list
         * indexes, one more than POI cell indexes.
         */
        private File dataFile;
        private String worksheet;
        private int firstRow;
        private int lastRow;
        private int priceListCodeColumn;
        private int productCodeColumn;
        private int casePriceColumn;
        /**
         * The dates are held in LightDateField objects set up with the application's date formats,
         * the type savePriceListData takes.
         */
        private LightDateField startDate = new LightDateField();
        private LightDateField endDate = new LightDateField();

        /**
         * Volatile so that a cancel set from the event thread is seen by the loop test before the
         * next row.
         */
        private volatile boolean keepRunning = true;
        /**
         * Rows between commits, counted per row number whether or not that row exists in the
         * sheet.
         */
        private int commitRate = 100;
        /**
         * Counts only rows whose call to savePriceListData returned; blank and skipped rows are
         * not counted.
         */
        private long pricesSaved = 0;

        ImportPriceListDataThread(File dataFile, String worksheet, int firstRow, int lastRow,
                                  int priceListCodeColumn, int productCodeColumn, int casePriceColumn,
                                  Date startDate, Date endDate)
          {
            this.dataFile = dataFile;
            this.worksheet = worksheet;
            this.firstRow = firstRow;
            this.lastRow = lastRow;
            this.priceListCodeColumn = priceListCodeColumn;
            this.productCodeColumn = productCodeColumn;
            this.casePriceColumn = casePriceColumn;
            this.startDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            this.endDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            this.startDate.setDate(startDate);
            this.endDate.setDate(endDate);
          }

        public void cancel()
          {
            keepRunning = false;
          }

        public void run()
          {
            try
              {
                // A normal return, after a cancel as well, reports the saved count; only the log
                // records that the import was cancelled.
                importPriceListData();
                importCompleted(pricesSaved + " price(s) saved", JOptionPane.INFORMATION_MESSAGE);
              }
                catch (Exception ex)
                  {
                    // The rollback undoes only rows since the last commit, so earlier batches of
                    // 100 stay saved even though the import ends with an error message and no
                    // count.
                    try
                      {
                        DatabaseManager.rollback("db");
                      }
                        catch (Exception e)
                          {
                          }
                    importCompleted(ex.getMessage(), JOptionPane.ERROR_MESSAGE);
                  }
          }

        void importPriceListData()
            throws Exception
          {
            // The shared helper in ImportProductMarketValueData finds the sheet from the file and
            // the worksheet name as chosen, the blank entry included.
            Sheet workSheet = ImportProductMarketValueData.getSheet(dataFile, worksheet);
            // One evaluator for the whole workbook is passed to every row, so formula cells are
            // evaluated against the same workbook.
            FormulaEvaluator evaluator = workSheet.getWorkbook().getCreationHelper().createFormulaEvaluator();

            // Rows are entered 1-based; a blank first or last row means the sheet's first or last.
            int firstRowNumber = (firstRow == 0) ? workSheet.getFirstRowNum() : firstRow - 1;
            int lastRowNumber = (lastRow == 0) ? workSheet.getLastRowNum() : lastRow - 1;
            // For example first row 2 and last row blank on a sheet whose last row index is 50
            // gives indexes 1 to 50, 50 rows; a first row after the last gives 0 and the loop
            // never runs.
            long numberOfRows = Math.max(0, lastRowNumber - firstRowNumber + 1);
            long rowCount = 0;
            int commitCount = 0;
            // keepRunning is tested before each row, so a cancel lets the current row finish and
            // stops before the next.
            for (int rowNumber = firstRowNumber; rowNumber <= lastRowNumber && keepRunning; rowNumber++)
              {
                Row row = workSheet.getRow(rowNumber);
                // Rows missing from the sheet are still counted for progress and commits, but
                // nothing is read from them.
                if (row != null)
                  {
                    try
                      {
                        importRow(row, evaluator);
                      }
                        catch (SQLException ex)
                          {
                            // A database error ends the whole import, with the line number, SQL
                            // state and vendor code; run then rolls back the uncommitted rows.
                            throw new Exception("Error on line " + (rowNumber + 1) + " - " + ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                          }
                        catch (Exception ex)
                          {
                            // Any other error costs only this row: it is logged with its Excel
                            // line number and the loop carries on.
                            addLogEntry("Error on line " + (rowNumber + 1) + " - " + ex.getMessage());
                          }
                  }
                rowCount++;
                setProgress(rowCount, numberOfRows);
                if (++commitCount == commitRate)
                  {
                    // Committing in batches makes the work up to the last batch permanent even if
                    // a later row fails.
                    DatabaseManager.commit("db");
                    commitCount = 0;
                  }
              }
            // This final commit also keeps the rows processed before a cancel, so a cancelled
            // import is partly saved.
            DatabaseManager.commit("db");
            if (!keepRunning)
                addLogEntry("Import cancelled after " + rowCount + " row(s)");
          }

        private void importRow(Row row, FormulaEvaluator evaluator)
            throws Exception
          {
            // List index 1 reads cell 0, the sheet's first column, because POI cell indexes start
            // at zero.
            String priceListCode = ImportProductMarketValueData.getText(row.getCell(priceListCodeColumn - 1), evaluator);
            String productCode = ImportProductMarketValueData.getText(row.getCell(productCodeColumn - 1), evaluator);
            // A row with neither code counts as blank and is skipped without a log entry or a
            // count.
            if (priceListCode.equals("") && productCode.equals(""))
                return;
            Cell priceCell = row.getCell(casePriceColumn - 1);
            // Evaluating handles plain and formula cells alike; a missing cell, or one that
            // evaluates to neither a number nor text, ends in the no-case-price error.
            CellValue price = (priceCell == null) ? null : evaluator.evaluate(priceCell);
            float casePrice;
            if (price != null && price.getCellType() == Cell.CELL_TYPE_NUMERIC)
                casePrice = (float)price.getNumberValue();
            else if (price != null && price.getCellType() == Cell.CELL_TYPE_STRING)
              {
                try
                  {
                    // Text prices are parsed as they stand after trimming, so text with a
                    // thousands separator such as "1,250" is refused.
                    casePrice = Float.parseFloat(price.getStringValue().trim());
                  }
                    catch (NumberFormatException ex)
                      {
                        throw new Exception("Invalid case price " + price.getStringValue());
                      }
              }
            else
                throw new Exception("No case price found for product code " + productCode);

            // getID returns 0 when nothing matches, so 0 is read as an unknown code; the message
            // becomes this row's log entry.
            long priceListID = getID("select ID from tblPriceList where Code = ?", priceListCode);
            if (priceListID == 0)
                throw new Exception("No matching price list record found for code " + priceListCode);
            long productID = getID("select ID from tblProduct where ProductCode = ?", productCode);
            if (productID == 0)
                throw new Exception("No matching product record found for product code " + productCode);

            // The price list ID is narrowed to int to fit savePriceListData, and every row uses
            // the same start and end dates.
            ImportMasterProfitAndLossFromExcel.ImportProfitAndLossThread.savePriceListData((int)priceListID, productID, casePrice, startDate, endDate);
            pricesSaved++;
          }

        /**
         * Returns the first column of the first matching row, or 0 when none matches; under JDBC,
         * closing the statement also closes its result set.
         */
        private long getID(String query, String code)
            throws SQLException
          {
            long ID = 0;
            PreparedStatement statement = DatabaseManager.prepareStatement("db", query);
            try
              {
                statement.setString(1, code);
                ResultSet resultSet = statement.executeQuery();
                if (resultSet.next())
                    ID = resultSet.getLong(1);
              }
                finally
                  {
                    statement.close();
                  }
            return ID;
          }
      }
  }
