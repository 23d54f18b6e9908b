/*
 * Runs a Swing window that imports product cost rows from an Excel workbook, read with Apache POI,
 * into the product table, and can also add dated price list records. The user picks a file, and
 * the worksheet list fills from it. Import checks the form in checkMand and then starts an
 * ImportProfitAndLossThread. That thread opens the workbook, reads the heading row, works out the
 * row range and passes each row to importProductDetails. It commits every commitRate rows and once
 * more at the end. The worker and the window share rowCount, numberOfRows and a volatile cancel
 * flag, and every UI change from the worker goes through EventQueue.invokeLater.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightNumberField;
import com.welrira.textfields.TextArea;
import com.welrira.utils.StringManager;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.FlowLayout;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Holds both the window's controls and the counters that the worker thread writes and the event
 * thread reads through setProgress.
 */
public class ImportMasterProfitAndLossFromExcel {

  /**
   * The frame used as the parent for file choosing, file opening errors and validation messages.
   */
  private JFrame               importDialog;
  private JTextField           filename                = new JTextField(30);
  private JButton              getFilename             = new JButton(Images.moreIcon);
  private JButton              viewFile                = new JButton(Images.openIcon);
  /**
   * The first item is always blank: index 0 means the first sheet in the workbook, and any later
   * index selects that sheet by name.
   */
  private JComboBox            applicableWorksheet     = new JComboBox();
  /**
   * A 1-based spreadsheet row number; the worker subtracts one to get POI's 0-based row index.
   */
  private LightNumberField     headingRow              = new LightNumberField(5);
  /**
   * A 1-based first data row; 0 makes the worker start at the sheet's first row.
   */
  private LightNumberField     firstRow                = new LightNumberField(5);
  /**
   * A 1-based last data row that is included in the import, because it becomes an exclusive
   * 0-based bound; 0 means run to the sheet's last row.
   */
  private LightNumberField     lastRow                 = new LightNumberField(5);
  /**
   * When ticked, a start date is required and each row also writes price list records for the
   * headings that contain UB.
   */
  private JCheckBox            updatePriceListsParam   = new JCheckBox("", false);
  /**
   * Start of the validity period given to new price list records; required only when price lists
   * are updated.
   */
  private JDateChooser         dateFromParam           = new JDateChooser();
  /**
   * Optional end of the price list period; leaving it empty makes savePriceListData close the
   * current open record first.
   */
  private JDateChooser         dateToParam             = new JDateChooser();
  /**
   * Read-only log of rows that were skipped; it is cleared at each new import.
   */
  private TextArea             importLog               = new TextArea(5, 65);
  private JButton              startImport;
  private JButton              cancelImport;
  private JProgressBar         progressBar;
  private JLabel               progressLabel;

  /**
   * Null until the first Import, so the close handler checks for null; each Import replaces it
   * with a new thread.
   */
  private ImportProfitAndLossThread importProfitAndLossThread = null;

  /**
   * Set by the worker's init to the size of the row range and read for the progress percentage.
   */
  private int                  numberOfRows            = 0;
  /**
   * Rows finished so far; reset by startImport. firstRowNumber + rowCount + 1 gives the 1-based
   * spreadsheet line used in messages.
   */
  private int                  rowCount                = 0;
  /**
   * Number of processed rows between database commits.
   */
  private int                  commitRate              = 100;
  /**
   * Rows processed since the last commit; set back to zero each time it reaches commitRate.
   */
  private int                  commitCount             = 0;

  /**
   * Builds the frame, runs the empty init and shows the window at once, so creating the object is
   * enough to open the import screen.
   */
  public ImportMasterProfitAndLossFromExcel()
      throws Exception
  {
    createDialog();
    init();
    importDialog.setVisible(true);
  }

  /**
   * Creates the frame, wires the open and close events, lays out the panel and centres the window
   * on the screen.
   */
  private void createDialog()
  {
    importDialog = new JFrame(Params.applicationTitle
                              + " - Import Master Profit and Loss Details From Excel");
    importDialog.setIconImage(Params.iconImage);
    importDialog.addWindowListener(new WindowAdapter()
    {
      // Puts the cursor in the filename field as soon as the window appears.
      public void windowOpened(WindowEvent e)
      {
        filename.requestFocus();
      }

      // Closing the window only asks a running import to stop; the worker still finishes its
      // current row and commits before it ends.
      public void windowClosing(WindowEvent e)
      {
        if (importProfitAndLossThread != null)
          importProfitAndLossThread.cancel();
      }
    });

    importDialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
    importDialog.getContentPane().add(setupPanel());

    // The frame is packed to its preferred size, and the clamped dimensions are used only to work
    // out the location. For example, a 800x600 window on a 1920x1080 screen is placed at (560,
    // 240).
    importDialog.pack();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dialogSize = importDialog.getSize();
    if (dialogSize.height > screenSize.height)
    {
      // A window taller than the screen is centred as if it were half the screen height, so its
      // top edge lands a quarter of the way down.
      dialogSize.height = screenSize.height / 2;
    }
    if (dialogSize.width > screenSize.width)
    {
      dialogSize.width = screenSize.width;
    }
    importDialog.setLocation((screenSize.width - dialogSize.width) / 2,
        (screenSize.height - dialogSize.height) / 2);
  }

  /**
   * Builds every control and its listener, then nests the label, field, progress, button and log
   * panels into one panel for the frame.
   */
  private JPanel setupPanel()
  {
    // Reloads the worksheet list whenever the filename field loses focus, so a path typed by hand
    // fills the list just as a chosen one does.
    filename.addFocusListener(new FocusAdapter()
    {
      public void focusLost(FocusEvent fe)
      {
        getWorksheets();
      }
    });

    getFilename.setPreferredSize(new Dimension(25, 22));
    getFilename.setToolTipText("Select a file to import");
    getFilename.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        chooseFilename();
      }
    });

    viewFile.setPreferredSize(new Dimension(25, 22));
    viewFile.setToolTipText("Open the file");
    viewFile.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Opens the named file in the desktop's default application; an empty field does nothing,
        // and any failure is shown as an error.
        if (!filename.getText().equals(""))
        {
          try
          {
            File dataFile = new File(filename.getText().trim());
            Desktop.getDesktop().open(dataFile);
          }
          catch (Exception ex)
          {
            JOptionPane.showMessageDialog(importDialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });

    // Not editable, so the only choices are the blank default and the sheet names read from the
    // file.
    applicableWorksheet.setEditable(false);
    applicableWorksheet.setPreferredSize(new Dimension(150, 20));
    applicableWorksheet.setBackground(Color.white);
    applicableWorksheet.setFont(applicableWorksheet.getFont()
        .deriveFont(Params.applicationFontStyle));

    dateFromParam.getJCalendar().setNullDateButtonVisible(true);
    dateFromParam.getJCalendar().setTodayButtonVisible(true);
    dateFromParam.setPreferredSize(new Dimension(140, 20));
    ((JTextFieldDateEditor)dateFromParam.getDateEditor()).addFocusListener(new FocusAdapter()
    {
      // Reparses the typed text with Params.getDate and stores the result. If parsing fails, an
      // error is shown and focus returns to the field so the bad text is not left behind
      // unnoticed.
      public void focusLost(FocusEvent evt)
      {
        JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
        try
        {
          dateField.setDate(Params.getDate(dateField.getText()));
        }
        catch (Exception ex)
        {
          JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),
              "Error", JOptionPane.ERROR_MESSAGE);
          dateField.requestFocus();
        }
      }
    });

    dateToParam.getJCalendar().setNullDateButtonVisible(true);
    dateToParam.getJCalendar().setTodayButtonVisible(true);
    dateToParam.setPreferredSize(new Dimension(140, 20));
    ((JTextFieldDateEditor)dateToParam.getDateEditor()).addFocusListener(new FocusAdapter()
    {
      // Same reparse-and-refocus handling as the start date field.
      public void focusLost(FocusEvent evt)
      {
        JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
        try
        {
          dateField.setDate(Params.getDate(dateField.getText()));
        }
        catch (Exception ex)
        {
          JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),
              "Error", JOptionPane.ERROR_MESSAGE);
          dateField.requestFocus();
        }
      }
    });

    startImport = new JButton("Import");
    startImport.setPreferredSize(new Dimension(75, 25));
    startImport.setToolTipText("Import the selected file");
    startImport.setMnemonic('I');
    // Validation and thread start happen in startImport; this listener only forwards the click.
    startImport.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        startImport();
      }
    });

    cancelImport = new JButton("Cancel");
    cancelImport.setPreferredSize(new Dimension(75, 25));
    cancelImport.setToolTipText("Cancel the import of the selected file");
    cancelImport.setMnemonic('C');
    // Disabled until an import starts, so stopImport is only reached once a worker thread exists.
    cancelImport.setEnabled(false);
    cancelImport.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        stopImport();
      }
    });
    
    // The bar's range is 0 to 100 because setProgress passes it a percentage.
    progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
    progressBar.setPreferredSize(new Dimension(650, 25));
    progressBar.setStringPainted(true);

    progressLabel = new JLabel(" ");
    progressLabel.setFont(progressLabel.getFont().deriveFont(Params.applicationFontStyle));
    progressLabel.setForeground(Color.black);

    // The log is for display only; entries are added through addLogEntry on the event thread.
    importLog.setEditable(false);
    importLog.setBackground(Params.noEditColour);
    importLog.setLineWrap(true);
    importLog.setWrapStyleWord(true);
    JScrollPane logPane = new JScrollPane(importLog);
    logPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

    JPanel filenamePanel = new JPanel();
    filenamePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    filenamePanel.add(filename);
    filenamePanel.add(new JLabel("  "));
    filenamePanel.add(getFilename);
    filenamePanel.add(new JLabel("  "));
    filenamePanel.add(viewFile);

    JPanel applicableWorksheetPanel = new JPanel();
    applicableWorksheetPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    applicableWorksheetPanel.add(applicableWorksheet);

    JPanel headingRowPanel = new JPanel();
    headingRowPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    headingRowPanel.add(headingRow);

    JPanel dataRowPanel = new JPanel();
    dataRowPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    dataRowPanel.add(firstRow);
    dataRowPanel.add(new JLabel("      Last data row: "));
    dataRowPanel.add(lastRow);

    JPanel updatePriceListsPanel = new JPanel();
    updatePriceListsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    updatePriceListsPanel.add(updatePriceListsParam);

    JPanel datePanel = new JPanel();
    datePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    datePanel.add(dateFromParam);
    datePanel.add(new JLabel("  End date: "));
    datePanel.add(dateToParam);

    // Both grids have six rows in the same order, so each label lines up with its field; the row
    // gap is different under the Mac look and feel.
    JPanel labelPanel1 = new JPanel();
    if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
      labelPanel1.setLayout(new GridLayout(6, 0, 0, 10));
    else
      labelPanel1.setLayout(new GridLayout(6, 0, 0, 8));
    labelPanel1.add(new JLabel("Filename: "));
    labelPanel1.add(new JLabel("Worksheet: "));
    labelPanel1.add(new JLabel("Heading row: "));
    labelPanel1.add(new JLabel("First data row: "));
    labelPanel1.add(new JLabel("Update price lists: "));
    labelPanel1.add(new JLabel("Start date: "));

    JPanel fieldPanel1 = new JPanel();
    fieldPanel1.setLayout(new GridLayout(6, 0, 0, 2));
    fieldPanel1.add(filenamePanel);
    fieldPanel1.add(applicableWorksheetPanel);
    fieldPanel1.add(headingRowPanel);
    fieldPanel1.add(dataRowPanel);
    fieldPanel1.add(updatePriceListsPanel);
    fieldPanel1.add(datePanel);

    JPanel filePanel = new JPanel();
    filePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    filePanel.add(labelPanel1);
    filePanel.add(fieldPanel1);
    filePanel.setBorder(new EmptyBorder(10, 5, 5, 5));

    JPanel progressPanel = new JPanel();
    progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 5));
    progressPanel.add(progressBar);
    
    JPanel progressLabelPanel = new JPanel();
    progressLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 0));
    progressLabelPanel.add(progressLabel);
    
    Box detailBox = Box.createVerticalBox();
    Box fileBox = Box.createHorizontalBox();
    Box progressBox = Box.createHorizontalBox();
    Box labelBox = Box.createHorizontalBox();
    fileBox.add(filePanel);
    progressBox.add(progressPanel);
    labelBox.add(progressLabelPanel);
    detailBox.add(fileBox);
    detailBox.add(Box.createVerticalStrut(5));
    detailBox.add(progressBox);
    detailBox.add(Box.createVerticalStrut(3));
    detailBox.add(labelBox);
    detailBox.add(Box.createVerticalStrut(7));

    // The Import and Cancel buttons stack in a two-row grid, pinned to the top-right of the form.
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridLayout(2, 0, 0, 5));
    buttonPanel.add(startImport);
    buttonPanel.add(cancelImport);

    JPanel controlPanel = new JPanel();
    controlPanel.setLayout(new BorderLayout());
    controlPanel.add(buttonPanel, BorderLayout.NORTH);
    controlPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

    JPanel detailPanel = new JPanel();
    detailPanel.setLayout(new BorderLayout());
    detailPanel.add(detailBox, BorderLayout.CENTER);
    detailPanel.add(controlPanel, BorderLayout.EAST);

    JPanel logPanel = new JPanel();
    logPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    logPanel.add(logPane);
    logPanel.setBorder(new TitledBorder("Import Log"));

    // The form and the log are stacked vertically and returned for createDialog to add to the
    // frame.
    JPanel dialogPanel = new JPanel();
    dialogPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    Box dialogBox = Box.createVerticalBox();
    dialogBox.add(detailPanel);
    dialogBox.add(logPanel);
    dialogPanel.add(dialogBox);

    return dialogPanel;
  }

  /**
   * A null or empty result from the file chooser means the user cancelled, and the current
   * filename and sheet list are kept.
   */
  private void chooseFilename()
  {
    String fname = Params.chooseFile(importDialog, "", "*.xls; *.xlsx", FileDialog.LOAD);
    if (fname != null && !fname.equals(""))
    {
      filename.setText(fname);
      getWorksheets();
    }
  }

  /**
   * Rebuilds the sheet list from the file named in the field. Any failure, such as a missing or
   * non-workbook file, is swallowed, which leaves only the blank entry. The stream is closed once
   * POI has built the workbook.
   */
  private void getWorksheets()
  {
    applicableWorksheet.removeAllItems();
    applicableWorksheet.addItem("");
    try
    {
      File dataFile = new File(filename.getText().trim());
      Workbook workBook;
      try (FileInputStream in = new FileInputStream(dataFile))
      {
        workBook = WorkbookFactory.create(in);
      }
      for (int i = 0; i < workBook.getNumberOfSheets(); i++)
      {
        String sheetName = workBook.getSheetName(i);
        applicableWorksheet.addItem(sheetName);
      }
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Called by the constructor; it does no work.
   */
  private void init()
      throws Exception
  {

  }

  /**
   * Checks the form in order and stops at the first problem: it focuses the bad field and throws a
   * message that startImport shows. A name made only of spaces passes the first test but is
   * trimmed to an empty path, which then fails the exists check.
   */
  private void checkMand()
      throws Exception
  {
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
    if (headingRow.getText().equals(""))
    {
      headingRow.requestFocus();
      throw new Exception("Please enter a heading row");
    }
    // A start date is required only when price lists are updated; the end date is always optional.
    if (updatePriceListsParam.isSelected())
    {
      if (dateFromParam.getDate() == null)
      {
        dateFromParam.requestFocus();
        throw new Exception("Enter a price list start date");
      }
    }
  }

  /**
   * Validates the form, resets the progress bar, row count and log, swaps which button is enabled
   * and starts a fresh worker thread. Nothing runs if validation fails.
   */
  private void startImport()
  {
    try
    {
      checkMand();
    }
    catch (Exception ex)
    {
      JOptionPane.showMessageDialog(importDialog, ex.getMessage(), Params.applicationTitle
          + " - Import Master Profit and Loss Details From Excel", JOptionPane.ERROR_MESSAGE);
      return;
    }
    progressBar.setValue(0);
    rowCount = 0;
    importLog.setText("");
    startImport.setEnabled(false);
    cancelImport.setEnabled(true);
    importProfitAndLossThread = new ImportProfitAndLossThread();
    importProfitAndLossThread.start();
  }

  /**
   * Only sets the worker's cancel flag; the loop stops after the row in progress, and rows already
   * processed are still committed.
   */
  private void stopImport()
  {
    importProfitAndLossThread.cancel();
  }

  /**
   * Called from the worker thread at the end of every run, so the button changes are passed to the
   * event thread.
   */
  private void importCompleted()
  {
    EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        startImport.setEnabled(true);
        cancelImport.setEnabled(false);
      }
    });
  }

  /**
   * Copies the shared counters into final locals on the worker thread, so the queued update shows
   * the values from this moment. For example, 45 done out of 180 gives 25%. It is called only
   * inside the row loop, which runs only when total is at least 1, so the division never uses a
   * zero total.
   */
  private void setProgress()
  {
    final int done = rowCount;
    final int total = numberOfRows;
    EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        Double progressPct = new Double(Math.round((double)done / (double)total * 100));
        int progress = progressPct.intValue();
        progressBar.setValue(progress);
        progressBar.setString(progress + "%");
        NumberFormat numberFormat = NumberFormat.getInstance();
        progressLabel.setText("    " + numberFormat.format(done) + " products processed [out of "
            + numberFormat.format(total) + "]");
      }
    });
  }

  /**
   * Sets the label directly without the event queue, so by the usual Swing rule it belongs on the
   * event thread.
   */
  private void setProgressLabel(String label)
  {
    progressLabel.setText(label);
  }

  /**
   * Queues the append on the event thread so the worker never touches the text area; each entry
   * ends with a line break.
   */
  private void addLogEntry(String text)
  {
    EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        importLog.append(text + "\n");
      }
    });
  }

  /**
   * Shows a worker error on the event thread, parented to Params.frame rather than the import
   * window.
   */
  private void importException(String exceptionMessage, String exceptionTitle)
  {
    EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle,
            JOptionPane.ERROR_MESSAGE);
        return;
      }
    });
  }

  /**
   * A single import run. init must complete before importProfitAndLoss, because it loads the
   * workbook, sheet, evaluator, price list headings and row bounds that the loop uses.
   */
  class ImportProfitAndLossThread
      extends Thread
  {

    /**
     * Volatile so that a cancel issued on the event thread is seen by the worker's loop.
     */
    private volatile boolean keepRunning        = true;

    private Workbook    workBook           = null;
    private Sheet          workSheet          = null;
    private FormulaEvaluator evaluator = null;
    /**
     * firstRowNumber is a 0-based inclusive index and lastRowNumber a 0-based exclusive bound.
     */
    private int              firstRowNumber;
    private int              lastRowNumber;

    /**
     * Nanoseconds passed to the pause between rows.
     */
    private int                     sleepTime          = 1;

    /**
     * Heading text of each non-null heading cell from column index 32 on; entries whose text
     * contains UB name a price list.
     */
    private Vector<String>         priceLists         = new Vector<String>();
    /**
     * Case prices from the current row's price list columns, matched to priceLists by position and
     * reset to zero for each row.
     */
    private Vector<Float>         priceListAmounts         = new Vector<Float>();
    /**
     * The chosen start and end dates in the form that Params sets for display and database text,
     * used when writing price list records.
     */
    private LightDateField  startDate   = new LightDateField();
    private LightDateField  endDate     = new LightDateField();

    /**
     * Any exception from setup or the import becomes an error dialog, and importCompleted runs
     * afterwards in every case.
     */
    public void run()
    {
      try
      {
        init();
        importProfitAndLoss();
      }
      catch (Exception ex)
      {
        importException(ex.getMessage(), Params.applicationTitle
            + " - Import Master Profit and Loss Details From Excel");
      }
      // importCompleted runs whether the import finished, failed or was cancelled.
      importCompleted();
    }

    /**
     * Takes effect only at the check after each row in importProfitAndLoss.
     */
    public void cancel()
    {
      keepRunning = false;
    }

    /**
     * Copies the dates, opens the workbook, picks the sheet, collects price list headings and
     * works out the row range and numberOfRows. A failure to copy either chooser date is
     * swallowed, and the import goes on without it.
     */
    private void init()
        throws Exception
    {
      startDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      endDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      try
      {
        startDate.setDate(dateFromParam.getCalendar());
      }
      catch (Exception e)
      {
      }
      try
      {
        endDate.setDate(dateToParam.getCalendar());
      }
      catch (Exception e)
      {
      }
      try
      {
        File profitAndLossFile = new File(filename.getText().trim());
        try (FileInputStream in = new FileInputStream(profitAndLossFile))
        {
          workBook = WorkbookFactory.create(in);
        }
        // Used by getCellContents to compute formula cells, so their results are imported rather
        // than the formula text.
        evaluator = workBook.getCreationHelper().createFormulaEvaluator();
        if (applicableWorksheet.getSelectedIndex() > 0)
          workSheet = workBook.getSheet((String)applicableWorksheet.getSelectedItem());
        else
          workSheet = workBook.getSheetAt(0);
        // The 1-based heading row becomes a 0-based index; for example, heading row 1 reads POI
        // row 0.
        Row headingDetails = workSheet.getRow(headingRow.getNumber() - 1);
        // Price list headings begin at index 32, the 33rd column, which matches the default branch
        // in importProductDetails.
        for (short column = 32; column < headingDetails.getLastCellNum(); column++)
        {
          Cell cell = headingDetails.getCell(column);
          if (cell != null)
          {
            String val = getCellContents(cell, column + 1);
            priceLists.addElement(val);
          }
        }
        // For example, first data row 2 gives index 1, and an empty or zero field starts at the
        // sheet's first row.
        if (firstRow.getNumber() == 0)
          firstRowNumber = workSheet.getFirstRowNum();
        else
          firstRowNumber = firstRow.getNumber() - 1;
        // The end stays exclusive: last row 10 gives bound 10, so 0-based index 9, which is
        // spreadsheet row 10, is the last one read.
        if (lastRow.getNumber() == 0)
          lastRowNumber = workSheet.getLastRowNum() + 1;
        else
          lastRowNumber = lastRow.getNumber();
        // For example, rows 2 to 10 give 10 - 1 = 9 rows.
        numberOfRows = lastRowNumber - firstRowNumber;
        for (int i = 0; i < priceLists.size(); i++)
        {
          priceListAmounts.addElement(new Float(0.0f));
        }
      }
      catch (FileNotFoundException fe)
      {
        // Each handler keeps only the message, which run then shows in the error dialog.
        throw new Exception(fe.getMessage());
      }
      catch (IOException ioe)
      {
        throw new Exception(ioe.getMessage());
      }
      catch (InvalidFormatException ife)
      {
        throw new Exception(ife.getMessage());
      }
      catch (Exception ex)
      {
        throw new Exception(ex.getMessage());
      }
    }

    /**
     * Processes rows in order, stopping at the first thrown error after a rollback. A cancel takes
     * effect after the current row's updates, and the final commit covers everything since the
     * last batch commit, including a cancelled run.
     */
    private void importProfitAndLoss()
        throws Exception
    {
      for (int row = firstRowNumber; row < lastRowNumber; row++)
      {
        // getRow returns null for a row with no cells. importProductDetails then fails inside its
        // parsing try block, logs the line and returns, so the loop carries on.
        Row productDetails = workSheet.getRow(row);
        try
        {
          importProductDetails(productDetails);
        }
        catch (Exception e)
        {
          try
          {
            DatabaseManager.rollback("db");
          }
          catch (Exception e1)
          {}
          throw new Exception("Error on line " + (firstRowNumber + rowCount + 1) + " - " + e.getMessage());
        }
        // Checked after the row's updates and before rowCount grows, so a cancelled row is left
        // out of the progress count but its changes are committed below.
        if (keepRunning == false)
        {
          break;
        }
        rowCount++;
        setProgress();
        commitCount++;
        // With a rate of 100, rows 1 to 100 are committed together when commitCount reaches 100,
        // and then the count starts again.
        if (commitCount == commitRate)
        {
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
            {}
            throw new Exception("Could not commit\n" + ex.getMessage() + " [" + ex.getSQLState()
                + "] Database error code:" + ex.getErrorCode());
          }
          catch (Exception ex)
          {
            try
            {
              DatabaseManager.rollback("db");
            }
            catch (Exception e)
            {}
            throw new Exception("Could not commit\n" + ex.getMessage());
          }
          commitCount = 0;
        }
        // No pause after the last row. sleep(0, 1) gives up the processor for about a nanosecond,
        // and an interruption rolls back and ends the import.
        if (rowCount < numberOfRows)
        {
          try
          {
            Thread.currentThread().sleep(0, sleepTime);
          }
          catch (Exception e)
          {
            try
            {
              DatabaseManager.rollback("db");
            }
            catch (Exception e1)
            {}
            throw new Exception("Thread Exception\n" + e.getMessage());
          }
        }
      }
      // Commits whatever is left after the last batch of 100, for example 50 rows out of 250, or
      // the rows done before a cancel.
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
        {}
        throw new Exception("Could not commit\n" + ex.getMessage() + " [" + ex.getSQLState()
            + "] Database error code:" + ex.getErrorCode());
      }
      catch (Exception ex)
      {
        try
        {
          DatabaseManager.rollback("db");
        }
        catch (Exception e)
        {}
        throw new Exception("Could not commit\n" + ex.getMessage());
      }
    }

    /**
     * Reads one row by 0-based column: code in 0, name in 1, cost fields in 2 to 30, notes in 31
     * and price list amounts from 32 on. It then updates the matching product and, if requested,
     * its price lists. Bad data or an unknown product or price list is logged and skipped;
     * database errors are thrown.
     */
    private void importProductDetails(Row productDetails)
        throws Exception
    {
      Cell cell = null;
      String productCode = null;
      String productName = null;
      int bottlesPerCase = 0;
      float volumeOfLiquid = 0.0f;
      float alcoholByVolume = 0.0f;
      float pricePerBottle = 0.0f;
      float pricePerBottleGBP = 0.0f;
      float pricePerCaseGBP = 0.0f;
      float averageTransportPerCase = 0.0f;
      float RHAndDPerCase = 0.0f;
      float averageStoragePerCase = 0.0f;
      float customsClearanceTax = 0.0f;
      float additionalCostsPerCase = 0.0f;
      float pricePerBottleIB = 0.0f;
      float pricePerCaseIB = 0.0f;
      float bottleDuty = 0.0f;
      float caseDuty = 0.0f;
      float pricePerBottleDP = 0.0f;
      float pricePerCaseDP = 0.0f;
      float averageDistributionPerCase = 0.0f;
      float costPerCaseDPPlusTransport = 0.0f;
      float costPerBottleDPPlusTransport = 0.0f;
      float retroAmount = 0.0f;
      float wholesaleSellingPriceUB = 0.0f;
      float wholesaleSellingPriceDP = 0.0f;
      float marginPerCase = 0.0f;
      float sellingPricePerBottleDP = 0.0f;
      float guideTradePricePerCase = 0.0f;
      float guideTradePricePerBottle = 0.0f;
      float retailVAT = 0.0f;
      float recommendedRetailPrice = 0.0f;
      String notes = null;
      // Resets the amounts so that a blank price list cell does not carry over the previous row's
      // value.
      for (int i = 0; i < priceListAmounts.size(); i++)
        priceListAmounts.setElementAt(new Float(0.0f), i);
      // get the master spreadsheet row contents
      try
      {
        // Null cells are skipped, so their fields keep the defaults of zero or null set above.
        for (short column = productDetails.getFirstCellNum(); column < productDetails.getLastCellNum(); column++)
        {
          cell = productDetails.getCell(column);
          if (cell != null)
          {
            String val = getCellContents(cell, column + 1);
            // Cases follow the 0-based column index, so spreadsheet column A is case 0.
            switch (column)
            {
            case 0:
              productCode = val;
              // getCellContents never returns null, so trim is safe here; a blank code becomes
              // null and leads to the No product code found entry below.
              if (productCode.trim().equals(""))
                productCode = null;
              break;
            case 1:
              productName = val;
              if (productName.trim().equals(""))
                productName = null;
              break;
            case 2:
              if (val != null && !val.equals(""))
                bottlesPerCase = Integer.parseInt(val);
              break;
            case 3:
              if (val != null && !val.equals(""))
                volumeOfLiquid = Float.parseFloat(val);
              break;
            case 4:
              if (val != null && !val.equals(""))
                alcoholByVolume = Float.parseFloat(val);
              break;
            case 5:
              if (val != null && !val.equals(""))
                pricePerBottle = Float.parseFloat(val);
              break;
            case 6:
              if (val != null && !val.equals(""))
                pricePerBottleGBP = Float.parseFloat(val);
              break;
            case 7:
              if (val != null && !val.equals(""))
                pricePerCaseGBP = Float.parseFloat(val);
              break;
            case 8:
              if (val != null && !val.equals(""))
                averageTransportPerCase = Float.parseFloat(val);
              break;
            case 9:
              if (val != null && !val.equals(""))
                RHAndDPerCase = Float.parseFloat(val);
              break;
            case 10:
              if (val != null && !val.equals(""))
                averageStoragePerCase = Float.parseFloat(val);
              break;
            case 11:
              if (val != null && !val.equals(""))
                customsClearanceTax = Float.parseFloat(val);
              break;
            case 12:
              if (val != null && !val.equals(""))
                additionalCostsPerCase = Float.parseFloat(val);
              break;
            case 13:
              if (val != null && !val.equals(""))
                pricePerBottleIB = Float.parseFloat(val);
              break;
            case 14:
              if (val != null && !val.equals(""))
                pricePerCaseIB = Float.parseFloat(val);
              break;
            case 15:
              if (val != null && !val.equals(""))
                bottleDuty = Float.parseFloat(val);
              break;
            case 16:
              if (val != null && !val.equals(""))
                caseDuty = Float.parseFloat(val);
              break;
            case 17:
              if (val != null && !val.equals(""))
                pricePerBottleDP = Float.parseFloat(val);
              break;
            case 18:
              if (val != null && !val.equals(""))
                pricePerCaseDP = Float.parseFloat(val);
              break;
            case 19:
              if (val != null && !val.equals(""))
                averageDistributionPerCase = Float.parseFloat(val);
              break;
            case 20:
              if (val != null && !val.equals(""))
                costPerCaseDPPlusTransport = Float.parseFloat(val);
              break;
            case 21:
              if (val != null && !val.equals(""))
                costPerBottleDPPlusTransport = Float.parseFloat(val);
              break;
            case 22:
              if (val != null && !val.equals(""))
                retroAmount = Float.parseFloat(val);
              break;
            case 23:
              if (val != null && !val.equals(""))
                wholesaleSellingPriceUB = Float.parseFloat(val);
              break;
            case 24:
              if (val != null && !val.equals(""))
                wholesaleSellingPriceDP = Float.parseFloat(val);
              break;
            case 25:
              if (val != null && !val.equals(""))
                marginPerCase = Float.parseFloat(val);
              break;
            case 26:
              if (val != null && !val.equals(""))
                sellingPricePerBottleDP = Float.parseFloat(val);
              break;
            case 27:
              if (val != null && !val.equals(""))
                guideTradePricePerCase = Float.parseFloat(val);
              break;
            case 28:
              if (val != null && !val.equals(""))
                guideTradePricePerBottle = Float.parseFloat(val);
              break;
            case 29:
              if (val != null && !val.equals(""))
                retailVAT = Float.parseFloat(val);
              break;
            case 30:
              if (val != null && !val.equals(""))
                recommendedRetailPrice = Float.parseFloat(val);
              break;
            case 31:
              notes = val;
              if (notes.trim().equals(""))
                notes = null;
              break;
            // Price list columns map to priceListAmounts by column - 32; for example, index 34
            // fills entry 2.
            default:
              if (column > 31)
              {
                float priceListCost = 0.0f;
                if (val != null && !val.equals(""))
                  priceListCost = Float.parseFloat(val);
                priceListAmounts.setElementAt(new Float(priceListCost), column - 32);
              }
              break;
            }
          }
        }
      }
      catch (Exception e)
      {
        // A parse failure logs the spreadsheet line and returns normally, so the import continues
        // and this row still counts toward progress and commits.
        addLogEntry("Error on line " + (firstRowNumber + rowCount + 1) + " - " + e.getMessage());
        return;
      }
      // Wraps the trimmed code in quotes after StringManager.SQLStringFormat, so it can be dropped
      // into the SQL text; log messages then show it with the quotes.
      if (productCode != null)
        productCode = "'" + StringManager.SQLStringFormat(productCode.trim()) + "'";
      long productID = 0;
      // For example, 6 bottles at 8.5 each give a case purchase price of 51.0.
      float casePurchasePrice = pricePerBottle * bottlesPerCase;  // case purchase price is calculated from the bottle price
      if (productCode != null)
      {
        boolean validProduct = false;
        // get the product details
        String query = " select ID from   tblProduct where  ProductCode = " + productCode;
        try
        {
          ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
          // Only the first matching product ID is used.
          if (resultSet.next())
          {
            productID = resultSet.getLong(1);
            validProduct = true;
          }
          resultSet.close();
        }
        catch (SQLException ex)
        {
          throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
              + "] Database error code:" + ex.getErrorCode());
        }
        // An unknown product code is logged and the row skipped without error, so the import
        // carries on.
        if (!validProduct)
        {
          addLogEntry("Error on line " + (firstRowNumber + rowCount + 1)
              + " - No matching product record found for product code:" + productCode);
          return;
        }
        // update the product details
        String saveStatement = " update tblProduct "
                              + "set    CasePurchasePrice = "
                              + casePurchasePrice 
                              + ",        CaseDuty = " 
                              + caseDuty
                              + ",        AverageTransportPerCase = "
                              + averageTransportPerCase 
                              + ",        AverageStoragePerCase = "
                              + averageStoragePerCase
                              + ",        AverageDistributionPerCase = "
                              + averageDistributionPerCase
                              + ",        AdditionalCostsPerCase = "
                              + additionalCostsPerCase
                              + ",        CustomsClearanceTax = "
                              + customsClearanceTax
                              + ",        RecommendedRetailPrice = "
                              + recommendedRetailPrice
                              + ",        WholesaleSellingPriceDP = "
                              + wholesaleSellingPriceDP 
                              + ",        RetroAmount = " 
                              + retroAmount
                              + " where  ID = " + productID;
        // Writes ten cost columns to the product found above; the float values go into the SQL
        // text through Java's default float-to-text conversion.
        try
        {
          DatabaseManager.executeUpdate("db_statement", saveStatement);
        }
        catch (SQLException ex)
        {
          throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
              + "] Database error code:" + ex.getErrorCode());
        }
        // set up the product price list costs
        if (updatePriceListsParam.isSelected())
        {
          // Only headings containing UB are used, and the code is the text before the character
          // ahead of UB, trimmed. For example, TRADE UB gives TRADE.
          for (int i = 0; i < priceLists.size(); i++)
          {
            int idx = priceLists.elementAt(i).indexOf("UB");
            if (idx >= 0)
            {
              String priceListCode = priceLists.elementAt(i).substring(0, idx - 1).trim();
              float casePrice = priceListAmounts.elementAt(i).floatValue();
              int priceListID = 0;
              boolean validPriceList = false;
              // get the price list details
              String query1 = " select ID from   tblPriceList where  Code = '"
                  + StringManager.SQLStringFormat(priceListCode) + "'";
              try
              {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query1);
                if (resultSet.next())
                {
                  priceListID = resultSet.getInt(1);
                  validPriceList = true;
                }
                resultSet.close();
              }
              catch (SQLException ex)
              {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                    + "] Database error code:" + ex.getErrorCode());
              }
              // An unknown price list code ends this row's price list work after logging; the
              // product update above has already run, and later price lists in the row are
              // skipped.
              if (!validPriceList)
              {
                addLogEntry("Error on line " + (firstRowNumber + rowCount + 1)
                    + " - No matching price list record found for code:" + priceListCode);
                return;
              }
              savePriceListData(priceListID, productID, casePrice, startDate, endDate);
            }
          }
        }
      }
      else
      {
        addLogEntry("Error on line " + (firstRowNumber + rowCount + 1)
            + " - No product code found");
      }
    }

    /**
     * With an empty end date, the open-ended record for this product and price list that started
     * before the new start date is ended the day before it. A new record is then always inserted
     * with the next ID for the price list. When an end date is given, existing records are left
     * alone.
     */
    static void savePriceListData(int priceListID, long productID, float casePrice, LightDateField startDate, LightDateField endDate)
      throws Exception
    {
      // check for existing current price list record
      if (endDate.getText().equals(""))
      {
        int currPriceListProductID = 0;
        // Matches only a record with no end date and an earlier start; if several match, only the
        // first row returned is closed.
        String query = " select ID from   tblPriceListProduct where  PriceListID = " + priceListID + " and    ProductID = " + productID
                       + " and    StartDate < " + startDate.getDBQueryDate() + " and    EndDate is null";
        try
        {
          ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
          if (resultSet.next())
          {
            currPriceListProductID = resultSet.getInt(1);
          }
          resultSet.close();
        }
        catch (SQLException ex)
        {
          throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
              + "] Database error code:" + ex.getErrorCode());
        }
        // update the current record end date
        if (currPriceListProductID != 0)
        {
          // The closing date is worked out on a copy of the start date, moved back one day.
          Calendar end = (Calendar)startDate.getDate().clone();
          end.add(Calendar.DATE, -1);
          LightDateField currPriceListProductEndDate = new LightDateField();
          currPriceListProductEndDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
          currPriceListProductEndDate.setDate(end);
          String saveStatement = " update tblPriceListProduct "
                                 + "set    EndDate = " + currPriceListProductEndDate.getDBDate()
                                 + " where  PriceListID = " + priceListID 
                                 + " and    ID = " + currPriceListProductID;
            // The update is restricted to both the price list and the record ID, since IDs are
            // numbered separately in each price list.
            try
            {
              DatabaseManager.executeUpdate("db_statement", saveStatement);
            }
            catch (SQLException ex)
            {
              throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                  + "] Database error code:" + ex.getErrorCode());
            }
        }
      }
      // get next id
      int ID = getPriceListProductID(priceListID);
      // create a new price list item
      String saveStatement = " insert into tblPriceListProduct   "
                             + "(PriceListID,    ID,    ProductID,    StartDate,    EndDate,    CasePrice) "
                             + "values (" 
                             + priceListID 
                             + "," 
                             + ID
                             + "," 
                             + productID
                             + ","
                             + startDate.getDBDate() 
                             + "," 
                             + endDate.getDBDate()
                             + "," 
                             + casePrice 
                             + ")";
      // Inserts the new record with the row's case price and the chosen dates; any SQL error is
      // rethrown with its state and error code.
      try
      {
        DatabaseManager.executeUpdate("db_statement", saveStatement);
      }
      catch (SQLException ex)
      {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
            + "] Database error code:" + ex.getErrorCode());
      }
    }

    /**
     * Returns one more than the highest ID in the given price list. A list with no records gives
     * SQL NULL, which getInt reads as 0, so the first ID is 1.
     */
    private static int getPriceListProductID(int priceListID)
      throws Exception
    {
      int ID = 0;
      String query = " select MAX(ID) from   tblPriceListProduct where  PriceListID = " + priceListID;
      try
      {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        if (resultSet.next())
        {
          ID = resultSet.getInt(1);
        }
        resultSet.close();
      }
      catch (SQLException ex)
      {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
            + "] Database error code:" + ex.getErrorCode());
      }
      ID++;
      return ID;
    }
    
    /**
     * Turns any cell into text. Formula results are evaluated first, numbers use the #.## amount
     * pattern, date-formatted numbers become date text, and any other cell type, such as boolean,
     * blank or error, gives an empty string.
     */
    private String getCellContents(Cell cell, int column)
    {
      String cellContents = "";
      LightDateField date = new LightDateField();
      date.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      LightAmountField amount = new LightAmountField();
      AmountFieldFormat format = new AmountFieldFormat();
      
      // A formula is replaced by its computed value; a numeric result always takes the amount
      // format, even when the cell is shown as a date.
      if(cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
        CellValue cellValue = evaluator.evaluate(cell);
        if (cellValue.getCellType() == Cell.CELL_TYPE_NUMERIC) {
          amount.setAmount(cellValue.getNumberValue());
          format.setFormatPattern("#.##");
          amount.setAmountFormat(format);
          cellContents = amount.getText();
        }
        if (cellValue.getCellType() == Cell.CELL_TYPE_STRING) {
          cellContents = cellValue.getStringValue();
        }
    }
    if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
      cellContents = cell.getRichStringCellValue().getString();
    }
    if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
      // A number is treated as a date only when the cell has a date format and the value is a
      // valid Excel date; otherwise it is formatted as an amount.
      if (DateUtil.isCellDateFormatted(cell) && DateUtil.isValidExcelDate(cell.getNumericCellValue())) {
        date.setDate(DateUtil.getJavaDate(cell.getNumericCellValue()));
        cellContents = date.getText();
      }
      else {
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
