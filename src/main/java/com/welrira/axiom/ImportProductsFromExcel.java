/*
 * Imports product details from an Excel sheet into the database through a Swing window and a
 * background thread. The user names a workbook, a sheet and a row range; Import runs checkMand,
 * then starts an ImportProductsThread whose init opens the workbook with Apache POI and fixes
 * zero-based row bounds, and whose importProducts passes each row to importProductDetails. That
 * method reads cells by fixed column index through getCellContents and updates or inserts rows in
 * tblProduct and tblProductNutrition. The worker shares productCount, numberOfProducts and
 * commitCount, commits every commitRate rows, and changes the screen only through the invokeLater
 * helpers.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightNumberField;
import com.welrira.textfields.TextArea;
import com.welrira.utils.StringManager;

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

import javax.swing.Box;
import javax.swing.JButton;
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
 * Owns the import window, the input widgets that the worker thread reads, and the counters that
 * the worker updates and the progress display reads. Constructing an instance builds and shows the
 * window at once. An import starts only when the Import button is pressed, and each run gets a
 * fresh ImportProductsThread.
 */
public class ImportProductsFromExcel {

    /**
     * The window itself. It is the parent for the file chooser, the validation message and the
     * file-open error box, while import failures reported by the worker are shown over
     * Params.frame instead.
     */
    private JFrame importDialog;
    /**
     * Path of the workbook, typed by the user or filled in by chooseFilename. Code that builds a
     * File from it trims it first, but the empty checks in checkMand and the view button test the
     * raw text.
     */
    private JTextField filename = new JTextField(30);
    /**
     * The two small buttons beside the filename: the first opens the file chooser, the second
     * opens the named file with the desktop's associated application.
     */
    private JButton	getFilename = new JButton(Images.moreIcon);
    private JButton	viewFile = new JButton(Images.openIcon);
    /**
     * Sheet names of the chosen workbook, preceded by a blank entry at index 0. The worker imports
     * the named sheet only when an index above 0 is selected; the blank entry, or no selection at
     * all, means the first sheet of the workbook.
     */
    private JComboBox applicableWorksheet = new JComboBox();
    /**
     * First data row as the user counts rows, starting at 1. A value of 0 means start at the
     * sheet's first row; otherwise the worker subtracts 1 to get POI's zero-based index, so
     * entering 2 skips one header row.
     */
    private LightNumberField firstRow = new LightNumberField(5);
    /**
     * Last data row, counted from 1 and included in the import. The worker uses the number
     * unchanged as an exclusive zero-based bound, so 10 imports up to index 9, which is row 10 as
     * the user sees it; 0 means up to the sheet's last row.
     */
    private LightNumberField lastRow = new LightNumberField(5);
    /**
     * Receives one line per problem row from the worker through addLogEntry; startImport clears it
     * before each run.
     */
    private TextArea importLog = new TextArea(5,65);
    /**
     * Created in setupPanel rather than here, like the progress bar and label, so these stay null
     * until createDialog has run.
     */
    private JButton startImport;
    private JButton cancelImport;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    /**
     * The current or most recent worker, null until the first import starts. It is replaced on
     * every run, so Cancel and window closing reach only the latest one.
     */
    private ImportProductsThread importProductsThread = null;
    /**
     * Number of rows in the selected range, written by the worker's init as lastRowNumber minus
     * firstRowNumber; the progress display divides by it.
     */
    private int numberOfProducts = 0;
    /**
     * Rows handled so far in the current run, whether saved or logged and skipped. startImport
     * resets it, and together with firstRowNumber it yields the sheet line number printed in every
     * log entry.
     */
    private int productCount = 0;
    /**
     * Rows per batch: importProducts commits the "db" connection each time commitCount reaches
     * this value.
     */
    private int commitRate = 100;
    /**
     * Rows executed since the last batch commit; importProducts increments it once per row and
     * sets it back to 0 after each successful batch commit.
     */
    private int commitCount = 0;

    /**
     * Builds the window, runs init and makes the window visible, so constructing the object is all
     * a caller needs to do to open it. The init called here is the outer class's own method, not
     * the worker's method of the same name.
     */
    public ImportProductsFromExcel() throws Exception {
        createDialog();
        init();

        importDialog.setVisible(true);
    }

    /**
     * Creates the frame, attaches the window listener, fills the content pane with the panel from
     * setupPanel and centres the packed window on the screen. Packing has to come before the size
     * is read, because only then does getSize reflect the laid-out components.
     */
    private void createDialog() {
        importDialog = new JFrame( Params.applicationTitle + " - Import Product Details From Excel");
        importDialog.setIconImage(Params.iconImage);
            // On opening, focus goes to the filename field. On closing, a running worker is asked
            // to stop: it finishes the row in progress, leaves its loop and still commits the rows
            // it has executed, so closing the window keeps the work already done.
            importDialog.addWindowListener(new WindowAdapter() {
                public void windowOpened(WindowEvent e) {
                    filename.requestFocus();
                }
                public void windowClosing(WindowEvent e) {
                    if (importProductsThread != null) {importProductsThread.cancel();}
                }
            });

        importDialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        importDialog.getContentPane().add(setupPanel());
        // pack sizes the frame from the preferred sizes of the nested panels, including the
        // 650-pixel progress bar and the 65-column log, so the window has no fixed size of its
        // own.
        importDialog.pack();

        /* Make sure the dialog size is not larger than the screen size */
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = importDialog.getSize();
        // The size is clamped before centring: a height above the screen height is replaced by
        // half the screen height and a width above the screen width by the screen width. These
        // values feed the location; on a 1920 by 1080 screen a 700 by 500 window gets its origin
        // at (610, 290).
        if (dialogSize.height > screenSize.height) {dialogSize.height = screenSize.height / 2;}
        if (dialogSize.width > screenSize.width) {dialogSize.width = screenSize.width;}
        importDialog.setLocation((screenSize.width - dialogSize.width)/2, (screenSize.height - dialogSize.height)/2);
    }

    /**
     * Creates every control, wires their listeners to the methods of this class and nests them in
     * panels and boxes: a file section of captions and fields, the progress bar and label, an
     * Import and Cancel column on the right, and a titled log area underneath. The returned panel
     * is the only child of the content pane.
     */
    private JPanel setupPanel() {

            /* Filename text field and associated ellipsis button */
            filename.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent fe) {
                    getWorksheets();
                }
            });
            getFilename.setPreferredSize(new Dimension(25, 22));
            getFilename.setToolTipText("Select a file to import");
            // The ellipsis button goes through chooseFilename, which also refreshes the sheet
            // list.
            getFilename.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    chooseFilename();
                }
            });
            viewFile.setPreferredSize(new Dimension(25, 22));
            viewFile.setToolTipText("Open the file");
            viewFile.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Opening the file with its associated application is tried only when some
                    // text is present. Failures such as a missing file or no application
                    // registered for the type are shown with the exception's message in an error
                    // box over this window.
                    if (!filename.getText().equals("")) {
                        try {
                            File dataFile = new File(filename.getText().trim());
                            Desktop.getDesktop().open(dataFile);
                        }
                        catch(Exception ex) {
                            JOptionPane.showMessageDialog(importDialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            });

            /* Applicable worksheet list */
            applicableWorksheet.setEditable(false);
            // The preferred width of 150 pixels fixes the combo width whatever the length of the
            // sheet names; the font uses the application's font style, like the progress label.
            applicableWorksheet.setPreferredSize(new Dimension(150, 20));
            applicableWorksheet.setBackground(Color.white);
            applicableWorksheet.setFont(applicableWorksheet.getFont().deriveFont(Params.applicationFontStyle));

            /* Start import button */
            startImport = new JButton("Import");
            startImport.setPreferredSize(new Dimension(75, 25));
            startImport.setToolTipText("Import the selected file");
            startImport.setMnemonic('I');
            startImport.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    startImport();
                }
            });

            /* Cancel import button */
            cancelImport = new JButton("Cancel");
            cancelImport.setPreferredSize(new Dimension(75, 25));
            cancelImport.setToolTipText("Cancel the import of the selected file");
            cancelImport.setMnemonic('C');
            cancelImport.setEnabled(false);
            cancelImport.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    stopImport();
                }
            });

            /* Progress bar and associated label */
            progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
            progressBar.setPreferredSize(new Dimension(650, 25));
            progressBar.setStringPainted(true);
            progressLabel = new JLabel(" ");
            progressLabel.setFont(progressLabel.getFont().deriveFont(Params.applicationFontStyle));
            progressLabel.setForeground(Color.black);

            /* Import Log box */
            importLog.setEditable(false);
            importLog.setBackground(Params.noEditColour);
            importLog.setLineWrap(true);
            importLog.setWrapStyleWord(true);
            JScrollPane logPane = new JScrollPane(importLog);
            // The vertical scroll bar is always shown, even while the log is short.
            logPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

            /* Layout the Filename panel */
            JPanel filenamePanel = new JPanel();
            filenamePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            filenamePanel.add(filename);
            filenamePanel.add(new JLabel("  "));
            filenamePanel.add(getFilename);
            filenamePanel.add(new JLabel("  "));
            filenamePanel.add(viewFile);

            /* Layout the Applicable Worksheet panel */
            JPanel applicableWorksheetPanel = new JPanel();
            applicableWorksheetPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            applicableWorksheetPanel.add(applicableWorksheet);

            /* Layout the Data Row panel */
            JPanel dataRowPanel = new JPanel();
            dataRowPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            dataRowPanel.add(firstRow);
            dataRowPanel.add(new JLabel("      Last data row: "));
            dataRowPanel.add(lastRow);

            /* Layout the Label panel */
            JPanel labelPanel1 = new JPanel();
            // The three captions live in their own grid beside a second grid of field rows, so
            // this vertical gap decides how the captions line up with the fields. The gap is 10
            // pixels only on a Mac with the Mac look and feel selected, otherwise 8.
            if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
                labelPanel1.setLayout(new GridLayout(3, 0, 0, 10));
            }
            else {
                labelPanel1.setLayout(new GridLayout(3, 0, 0, 8));
            }
            labelPanel1.add(new JLabel("Filename: "));
            labelPanel1.add(new JLabel("Worksheet: "));
            labelPanel1.add(new JLabel("First data row: "));

            /* Layout the Field panel 1 */
            JPanel fieldPanel1 = new JPanel();
            // Row order here must match the caption order in labelPanel1, namely filename,
            // worksheet, data rows, because the two grids are matched only by position.
            fieldPanel1.setLayout(new GridLayout(3, 0, 0, 2));
            fieldPanel1.add(filenamePanel);
            fieldPanel1.add(applicableWorksheetPanel);
            fieldPanel1.add(dataRowPanel);

            /* Layout the File panel */
            JPanel filePanel = new JPanel();
            filePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            filePanel.add(labelPanel1);
            filePanel.add(fieldPanel1);
            filePanel.setBorder(new EmptyBorder(10, 5, 5, 5));

            /* Layout the Progress panel */
            JPanel progressPanel = new JPanel();
            progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 5));
            progressPanel.add(progressBar);

            /* Layout the Progress Label panel */
            JPanel progressLabelPanel = new JPanel();
            progressLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 0));
            progressLabelPanel.add(progressLabel);

            /* Layout the Detail panel */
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

            /* Layout the Button panel */
            JPanel buttonPanel = new JPanel();
            // Two rows with a 5-pixel gap put Import above Cancel. Placing this panel at the north
            // of the control panel keeps the buttons at their preferred height instead of
            // stretching them down the window.
            buttonPanel.setLayout(new GridLayout(2, 0, 0, 5));
            buttonPanel.add(startImport);
            buttonPanel.add(cancelImport);

            /* Layout the Control panel */
            JPanel controlPanel = new JPanel();
            controlPanel.setLayout(new BorderLayout());
            controlPanel.add(buttonPanel, BorderLayout.NORTH);
            controlPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

            /* Layout the Detail panel */
            JPanel detailPanel = new JPanel();
            detailPanel.setLayout(new BorderLayout());
            detailPanel.add(detailBox, BorderLayout.CENTER);
            // The details take the centre and the button column the east side of the upper
            // section.
            detailPanel.add(controlPanel, BorderLayout.EAST);

            /* Layout the Log panel */
            JPanel logPanel = new JPanel();
            logPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            logPanel.add(logPane);
            logPanel.setBorder(new TitledBorder("Import Log"));

            /* Layout the Dialog panel */
            JPanel dialogPanel = new JPanel();
            dialogPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            // The upper section sits above the import log; the outer FlowLayout panel keeps this
            // box at its preferred size.
            Box dialogBox = Box.createVerticalBox();
            dialogBox.add(detailPanel);
            dialogBox.add(logPanel);

            dialogPanel.add(dialogBox);

            return dialogPanel;
    }


    /**
     * Shows the platform file dialog filtered to .xls and .xlsx files. A null or empty result
     * counts as no choice and leaves the field and the worksheet list unchanged; otherwise the
     * path is stored and the sheet list rebuilt.
     */
    private void chooseFilename() {
        String fname = Params.chooseFile(importDialog, "", "*.xls; *.xlsx", FileDialog.LOAD);
        if (fname != null && !fname.equals("")) {
            // Setting the text from code fires no focus event, so the sheet list is refreshed
            // explicitly here.
            filename.setText(fname);
            getWorksheets();
        }
    }

    /**
     * Rebuilds the worksheet list for the current filename. The list is emptied, the blank entry
     * is added first, then the workbook is opened with POI's WorkbookFactory, which reads both
     * .xls and .xlsx, and every sheet name is appended in workbook order.
     */
    private void getWorksheets() {
        applicableWorksheet.removeAllItems();
        // The blank entry at index 0 is what the worker treats as the first sheet, so it has to
        // stay first.
        applicableWorksheet.addItem("");
        Workbook workBook;

        // Any failure, such as an empty or missing path or a file POI cannot read, ends in the
        // empty catch, leaving only the blank entry; the problem shows up later when checkMand or
        // the worker's init looks at the file.
        try {
            File dataFile = new File(filename.getText().trim());
            FileInputStream inputStream = new FileInputStream(dataFile);
            try {
                workBook = WorkbookFactory.create(inputStream);
            }
            finally {
                // Closing in finally releases the file whether or not create succeeded; the sheet
                // names are then read from the workbook object, not from the stream.
                inputStream.close();
            }

            String sheetName;
            // Sheet positions run from 0 to getNumberOfSheets minus 1, so the entries after the
            // blank one follow the order of the workbook's tabs.
            for (int i = 0; i < workBook.getNumberOfSheets(); i++) {
                sheetName = workBook.getSheetName(i);
                applicableWorksheet.addItem(sheetName);
            }
        }
        catch(Exception ex) {
        }
    }


    private void init() throws Exception {
    }

    /**
     * Validates the filename before an import: it must be non-empty, name an existing regular file
     * and be readable. Each failure puts focus back on the field and throws an Exception whose
     * message startImport shows unchanged. The first test uses the raw text while the others trim
     * it, so a path of only spaces passes the first test and fails with Please enter a valid
     * filename.
     */
    private void checkMand() throws Exception {
        if (filename.getText().equals("")) {
            filename.requestFocus();
            throw new Exception("Please enter a filename");
        }
        else {
            File dataFile = new File(filename.getText().trim());
            // exists and isFile together reject both a missing path and a directory; a readable
            // file passes with nothing further to do.
            if (dataFile.exists() && dataFile.isFile()) {
                if (dataFile.canRead()) {

                }
                else {
                    filename.requestFocus();
                    throw new Exception("The file cannot be read");
                }
            }
            else {
                filename.requestFocus();
                throw new Exception("Please enter a valid filename");
            }

        }
    }


    /**
     * Runs on the event dispatch thread when Import is pressed. A validation failure is shown and
     * ends the method before any state changes; otherwise the counter, progress bar and log are
     * reset, the buttons swapped and a new worker started.
     */
    private void startImport() {
        try {
            checkMand();
        }
        catch (Exception ex) {
            // The message is the one checkMand wrote for the failing check; the title repeats the
            // window title.
            JOptionPane.showMessageDialog(importDialog, ex.getMessage(), Params.applicationTitle + " - Import Product Details From Excel", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Reset before the thread starts, so the worker sees 0, because starting a thread makes
        // the writes made before it visible to that thread.
        productCount = 0;

        // Progress bar and log are cleared for the new run; the progress label keeps the previous
        // run's text until the first row is counted.
        progressBar.setValue(0);

        importLog.setText("");

        // Swapping the buttons stops a second run being started while this one is active;
        // importCompleted swaps them back.
        startImport.setEnabled(false);
        cancelImport.setEnabled(true);

        // A new thread object on every run, because a Java Thread can be started only once;
        // storing it lets Cancel and window closing reach it.
        importProductsThread = new ImportProductsThread();
        importProductsThread.start();
    }


    /**
     * Asks the worker to stop. The worker finishes its current row first and then commits what it
     * has executed, so Cancel does not undo rows already processed.
     */
    private void stopImport() {
        importProductsThread.cancel();
    }


    /**
     * The worker thread for one import run. As an inner class it reads the outer widgets for the
     * file, sheet and row range and updates the outer counters that drive progress and log line
     * numbers. run calls init, which sets the workbook, sheet, evaluator and row bounds, before
     * importProducts, which relies on all of them.
     */
    class ImportProductsThread extends Thread {

        /**
         * Volatile so that the false written by cancel on the event dispatch thread is seen by the
         * loop in importProducts, which checks it once per row.
         */
        private volatile boolean keepRunning = true;
        /**
         * Loaded once by init and kept for the whole run.
         */
        private Workbook workBook = null;
        /**
         * The sheet being imported, chosen by init from the worksheet list.
         */
        private Sheet workSheet = null;
        /**
         * Formula evaluator for workBook, created by init; getCellContents uses it to turn formula
         * cells into their computed values.
         */
        private FormulaEvaluator evaluator = null;
        /**
         * Zero-based row bounds: firstRowNumber is the first row read and lastRowNumber is one
         * past the last.
         */
        private int firstRowNumber,lastRowNumber;
        /**
         * Nanoseconds requested for the pause between rows in importProducts.
         */
        private int sleepTime = 1;


        /**
         * Runs init and then importProducts; an Exception from either ends the run and its message
         * alone is shown in an error dialog. importCompleted is reached after success,
         * cancellation and any such Exception, so the buttons are restored. The init called here
         * is this class's own, which hides the outer init of the same name.
         */
        public void run() {
             try {
                init();
                importProducts();
             } catch (Exception ex) {
                 // When init rewrapped the error, or importProducts built the message, the text
                 // already carries the detail, such as the sheet line and SQL state.
                 importException(ex.getMessage(), Params.applicationTitle + " - Import Product Details From Excel");
             }

             // Placed after the try, so a failure in init, before any database work, still
             // re-enables Import.
             importCompleted();
        }


        /**
         * Only clears the flag; the loop notices it once the row in progress has been saved.
         */
        public void cancel() {
             keepRunning = false;
        }


        /**
         * Opens the workbook named in the filename field, builds the formula evaluator, picks the
         * sheet and turns the row fields into zero-based bounds, storing the row count in
         * numberOfProducts. Every failure is rethrown as a plain Exception carrying only the
         * original message, which is what run shows to the user.
         */
        private void init() throws Exception{
            try {
                File productsFile = new File(filename.getText().trim());
                FileInputStream inputStream = new FileInputStream(productsFile);
                try {
                    workBook = WorkbookFactory.create(inputStream);
                }
                finally {
                    inputStream.close();
                }
                // The evaluator belongs to this workbook and exists before any row is read, since
                // getCellContents needs it for the first formula cell.
                evaluator = workBook.getCreationHelper().createFormulaEvaluator();

                // Index 0 is the blank entry and -1 means nothing is selected; both fall back to
                // the sheet at position 0.
                if (applicableWorksheet.getSelectedIndex() > 0) {
                    workSheet = workBook.getSheet((String)applicableWorksheet.getSelectedItem());
                }
                else {
                    workSheet = workBook.getSheetAt(0);
                }

                // Example: with data in sheet rows 1 to 51 and both row fields at 0,
                // firstRowNumber is 0 and lastRowNumber is 50 + 1 = 51, so 51 rows are read.
                // Entering 2 and 51 gives 1 and 51, importing the 50 rows under a header row.
                if (firstRow.getNumber() == 0) {
                    firstRowNumber = workSheet.getFirstRowNum();
                }
                else {
                      // Subtracting 1 converts the 1-based row the user sees in Excel into POI's
                      // zero-based index.
                      firstRowNumber = firstRow.getNumber() - 1;
                }
                if (lastRow.getNumber() == 0) {
                    // getLastRowNum is the zero-based index of the last row, so adding 1 makes an
                    // exclusive bound that still includes that row.
                    lastRowNumber = workSheet.getLastRowNum()+1;
                }
                else {
                      lastRowNumber = lastRow.getNumber();
                }
                // Written here on the worker thread into the outer field that setProgress copies
                // for the percentage; for the second example above it is 51 - 1 = 50.
                numberOfProducts = lastRowNumber - firstRowNumber;

            }
            catch (FileNotFoundException fe) {
                // The catches differ only in type; each discards the exception class and stack
                // trace and keeps just the message text.
                throw new Exception(fe.getMessage());
            }
            catch (IOException ioe) {
                throw new Exception(ioe.getMessage());
            }
            catch (InvalidFormatException ife) {
                throw new Exception(ife.getMessage());
            }
            catch (Exception ex) {
                throw new Exception(ex.getMessage());
            }
        }


        /**
         * Walks the row range, saving each row through importProductDetails, counting it, updating
         * progress and committing the "db" connection every commitRate rows, then commits once
         * more after the loop. An exception escaping importProductDetails, or a failed commit or
         * pause, rolls back the rows since the last commit and ends the run by throwing; batches
         * committed earlier stay in the database.
         */
        private void importProducts() throws Exception {

            // row is a zero-based sheet index; empty or missing rows still count as handled.
            for (int row = firstRowNumber; row < lastRowNumber;row++) {
                // POI returns null for a row that was never written; importProductDetails then
                // fails inside its own try, logs the line and returns, so the loop simply moves
                // on.
                Row productDetails = workSheet.getRow(row);
                    try {
                        // Most row problems, bad numbers and failed saves, are logged and absorbed
                        // inside importProductDetails. Exceptions that reach this catch come from
                        // the supplier, brand, category and product lookups, which run outside its
                        // handlers, and they abort the whole import.
                        importProductDetails(productDetails);
                    }
                    catch (Exception e) {
                        try {
                            // A failed rollback is ignored so that the row error is the one
                            // reported.
                            DatabaseManager.rollback("db");
                        }
                        catch (Exception e2) {

                        }
                        throw new Exception("Error on line " + (firstRowNumber + productCount + 1) + " - " + e.getMessage());
                    }

                // Checked after the row has been executed but before it is counted: a cancelled
                // run leaves the loop here, and the commit after the loop still saves this row
                // along with every other row not yet committed.
                if (!keepRunning) {break;}

                // Counts every handled row, including rows that were logged and skipped, so a run
                // that is not cancelled ends at 100% even when some rows failed.
                productCount = productCount + 1;
                // Posts the new count to the progress bar; the task runs later on the event
                // dispatch thread with the count copied now.
                setProgress();

                // Runs alongside productCount but is set back to 0 after each batch commit.
                commitCount = commitCount + 1;

                // Starting from a count of 0, a run of 250 rows commits after the 100th and 200th
                // rows and leaves the last 50 for the commit after the loop. A failed batch commit
                // rolls back only the rows since the previous commit.
                if (commitCount == commitRate) {
                    try {
                        DatabaseManager.commit("db");
                    }
                    catch (SQLException ex) {
                        try {
                             DatabaseManager.rollback("db");
                        }
                        catch (Exception e) {

                        }
                        // The thrown message becomes the text of the error dialog shown by run.
                        throw new Exception("Could not commit\n" + ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                    }
                    catch (Exception ex) {
                        try {
                            DatabaseManager.rollback("db");
                        }
                        catch (Exception e) {

                        }
                        throw new Exception("Could not commit\n" + ex.getMessage());
                    }
                    // Reset only once the commit succeeded; on failure the method has already
                    // thrown.
                    commitCount = 0;
                }

                // No pause follows the final row. An interruption or other failure during the
                // pause rolls back the open batch and ends the run like a failed commit. sleep is
                // static, so calling it through currentThread pauses this worker.
                if (productCount < numberOfProducts) {
                     try  {
                         Thread.currentThread().sleep(0, sleepTime);
                    }
                    catch (Exception e) {
                        try {
                             DatabaseManager.rollback("db");
                        }
                        catch (Exception e2) {

                        }
                        throw new Exception ("Thread Exception\n" + e.getMessage());
                    }
                }
            }

            // Commits whatever is left after the loop: the last partial batch, the rows before a
            // cancellation, or nothing when the range was empty. Its failure handling mirrors the
            // batch commit.
            try {
                DatabaseManager.commit("db");
            }
            catch (SQLException ex) {
                try {
                     DatabaseManager.rollback("db");
                }
                catch (Exception e) {

                }
                throw new Exception("Could not commit\n" + ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception ex) {
                try {
                    DatabaseManager.rollback("db");
                }
                catch (Exception e) {

                }
                throw new Exception("Could not commit\n" + ex.getMessage());
            }

        }


        /**
         * Imports one sheet row. Cells are read by fixed zero-based column, 0 to 105, into typed
         * locals; text becomes quoted SQL literals, Yes or Y flags become 'T' or 'F', and duty
         * status, duty type and VAT type become list positions. Names are looked up to IDs and the
         * product code decides between update and insert, in tblProduct then tblProductNutrition.
         * Read and save errors are logged with the sheet line and the row is dropped by returning;
         * lookup misses are only logged and the row is still saved.
         */
        private void importProductDetails(Row productDetails) throws Exception {
                        Cell cell = null;

                        // Defaults for cells that are absent: text stays null and is written as
                        // SQL NULL, since concatenating a null String yields the word null, and
                        // numbers stay 0.
                        String productCode = null;
                        String productName = null;
                        String supplierName = null;
                        String brandName = null;
                        String productCategoryName = null;
                        float alcoholByVolume = 0;
                        float alcoholByVolumeOnLabel = 0;
                        float volumeOfLiquid = 0;
                        int bottlesPerCase = 0;
                        int casesPerLayer = 0;
                        int layersPerPallet = 0;
                        int casesPerPallet = 0;
                        String dutyStatus = null;
                        String dutyType = null;
                        float caseDuty = 0;
                        float casePurchasePrice = 0;
                        float recommendedRetailPrice = 0;
                        String vatType = null;
                        String countryOrRegion = null;
                        String grapeVariety = null;
                        String vintage = null;
                        String specifiedQuality = null;
                        String minOrderQuantity = null;
                        String orderMultiple = null;
                        String commodityCode = null;
                        String bottleBarcode = null;
                        String caseBarcode = null;
                        String supplierCode = null;
                        String taxTypeCode = null;
                        String shelfLifeUnopened = null;
                        String shelfLifeOpened = null;
                        String bottleHeight = null;
                        String bottleDepth = null;
                        String bottleLength = null;
                        String closureType = null;
                        float totalFullWeightBottle = 0;
                        float totalEmptyWeightBottle = 0;
                        float labelWeightBottle = 0;
                        float corkWeightBottle = 0;
                        float glassWeightBottle = 0;
                        float metalCapsuleWeightBottle = 0;
                        float plasticCapsuleWeightBottle = 0;
                        float capWeightBottle = 0;
                        String frontLabelHeight = null;
                        String frontLabelWidth = null;
                        String backLabelWidth = null;
                        String lotNoPosition = null;
                        String julianFormatLotNoStr = null;
                        String pregnancyLogoStr = null;
                        String drinkResponsiblyMessageStr = null;
                        String governmentGuidelinesStr = null;
                        String giftBoxWidth = null;
                        String giftBoxHeight = null;
                        String giftBoxLength = null;
                        float giftBoxCardboardWeight = 0;
                        float giftBoxWoodWeight = 0;
                        String caseWidth = null;
                        String caseHeight = null;
                        String caseLength = null;
                        float grossCaseWeight = 0;
                        float cartonWeight = 0;
                        String fullPalletHeight = null;
                        float fullPalletWeight = 0;
                        float shrinkWrapWeight = 0;
                        String vegetarianStr = null;
                        String veganStr = null;
                        String coeliacStr = null;
                        String lactoseIntolerantStr = null;
                        String nutAllergyStr = null;
                        String sesameAllergyStr = null;
                        String organicStr = null;
                        String kosherStr = null;
                        String containsEggStr = null;
                        String containsFishStr = null;
                        String containsCrustaceanStr = null;
                        String containsMolluscStr = null;
                        String containsMilkStr = null;
                        String containsPeanutStr = null;
                        String containsTreeNutStr = null;
                        String containsSesameSeedStr = null;
                        String containsCeleryStr = null;
                        String containsMustardStr = null;
                        String containsSoyabeansStr = null;
                        String containsSulphiteStr = null;
                        String containsGlutenStr = null;
                        String containsLupinStr = null;
                        String containsWheatRyeBarleyOatsStr = null;
                        String containsMaizeStr = null;
                        String containsAdditivesStr = null;
                        String containsGMAdditivesStr = null;
                        String containsArtificialFlavoursStr = null;
                        String containsPreservativesStr = null;
                        String containsGlutamatesStr = null;
                        String containsMRMStr = null;
                        String containsGMFoodstuffsStr = null;
                        String containsIrradiatedFoodstuffsStr = null;
                        float energyKCal = 0;
                        float energyKJ = 0;
                        float totalFat = 0;
                        float saturatedFat = 0;
                        float carbohydrates = 0;
                        float totalSugars = 0;
                        float sodium = 0;
                        float protein = 0;
                        float fibre = 0;
                        float salt = 0;
                        // Holds the raw text of each numeric column before parsing; it is reused
                        // across columns and read only within the same case.
                        String val = "";
                        try {
                            // POI's getLastCellNum is one past the last cell index, so the loop
                            // covers every cell that exists. Cells missing in between come back
                            // null and keep their defaults.
                            for (short column = productDetails.getFirstCellNum();column < productDetails.getLastCellNum();column++) {
                                cell = productDetails.getCell(column);

                                if (cell != null) {
                                    // The switch binds each column index to one field, so
                                    // inserting a column into the sheet layout means shifting
                                    // every case after it. Each case hands getCellContents the
                                    // column plus 1, the number a user would count.
                                    switch (column) {
                                        case 0:
                                                  // Text columns keep the cell text but become null
                                                  // when blank or only spaces; trimming happens later,
                                                  // when the value is quoted. getCellContents returns
                                                  // an empty string rather than null, so trim here
                                                  // never meets a null.
                                                  productCode = getCellContents(cell, column + 1);
                                                  if (productCode.trim().equals("")) {productCode = null;}
                                                  break;
                                        case 1:
                                                  productName = getCellContents(cell, column + 1);
                                                  if (productName.trim().equals("")) {productName = null;}
                                                  break;
                                        case 2:
                                                  supplierName = getCellContents(cell, column + 1);
                                                  if (supplierName.trim().equals("")) {supplierName = null;}
                                                  break;
                                        case 3:
                                                  brandName = getCellContents(cell, column + 1);
                                                  if (brandName.trim().equals("")) {brandName = null;}
                                                  break;
                                        case 4:
                                                 productCategoryName = getCellContents(cell, column + 1);
                                                 if (productCategoryName.trim().equals("")) {productCategoryName = null;}
                                                 break;
                                        // Alcohol by volume is read as a fraction and stored
                                        // multiplied by 100, so cell text 0.125 becomes 12.5. This
                                        // column reaches getCellContents as 6, so a numeric cell
                                        // is formatted with the #.#### pattern rather than #.##.
                                        case 5:
                                                  val = getCellContents(cell, column + 1);
                                                  // A missing or empty value means 0. Text that is not
                                                  // a number makes parseFloat throw, and the catch
                                                  // after the loop logs the line and drops the whole
                                                  // row; every numeric column below works the same
                                                  // way.
                                                  if (val == null || val.equals("")) {
                                                      alcoholByVolume = 0;
                                                  }
                                                  else {
                                                      alcoholByVolume = Float.parseFloat(val);
                                                      alcoholByVolume = alcoholByVolume * 100;
                                                  }
                                                  break;
                                        // Same scaling as column 5; this column reaches
                                        // getCellContents as 7, the other number that selects the
                                        // #.#### pattern.
                                        case 6:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      alcoholByVolumeOnLabel = 0;
                                                  }
                                                  else {
                                                      alcoholByVolumeOnLabel = Float.parseFloat(val);
                                                      alcoholByVolumeOnLabel = alcoholByVolumeOnLabel * 100;
                                                  }
                                                 break;
                                        // Liquid volume is stored unscaled. It reaches
                                        // getCellContents as 8, so a numeric cell is formatted
                                        // with the #.## pattern; the save statements pass it to
                                        // Params.round with 4.
                                        case 7:
                                                 val = getCellContents(cell, column + 1);
                                                 if (val == null || val.equals("")) {
                                                     volumeOfLiquid = 0;
                                                 }
                                                 else {
                                                     volumeOfLiquid = Float.parseFloat(val);
                                                 }
                                                  break;
                                        // Case and pallet counts use Integer.parseInt, so the text
                                        // must be a whole number without a decimal point or
                                        // grouping separators; anything else throws and the row is
                                        // dropped.
                                        case 8:
                                                 val = getCellContents(cell, column + 1);
                                                 if (val == null || val.equals("")) {
                                                     bottlesPerCase = 0;
                                                 }
                                                 else {
                                                     bottlesPerCase = Integer.parseInt(val);
                                                 }
                                                  break;
                                        case 9:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      casesPerLayer = 0;
                                                  }
                                                  else {
                                                      casesPerLayer = Integer.parseInt(val);
                                                  }
                                                  break;
                                        case 10:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      layersPerPallet = 0;
                                                  }
                                                  else {
                                                      layersPerPallet = Integer.parseInt(val);
                                                  }
                                                  break;
                                        case 11:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      casesPerPallet = 0;
                                                  }
                                                  else {
                                                      casesPerPallet = Integer.parseInt(val);
                                                  }
                                                  break;
                                        // Duty status and duty type stay plain text without
                                        // quotes, because they are matched against lists after the
                                        // loop rather than written to SQL.
                                        case 12:
                                                  dutyStatus = getCellContents(cell, column + 1);
                                                  if (dutyStatus.trim().equals("")) {dutyStatus = null;}
                                                  break;
                                        case 13:
                                                  dutyType = getCellContents(cell, column + 1);
                                                  if (dutyType.trim().equals("")) {dutyType = null;}
                                                  break;
                                        // Case duty, purchase price and retail price are floats
                                        // rounded to 2 places when saved. A case duty left at 0
                                        // may be computed from other columns after the loop.
                                        case 14:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      caseDuty = 0;
                                                  }
                                                  else {
                                                      caseDuty = Float.parseFloat(val);
                                                  }
                                                  break;
                                        case 15:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      casePurchasePrice = 0;
                                                  }
                                                  else {
                                                      casePurchasePrice = Float.parseFloat(val);
                                                  }
                                                  break;
                                        case 16:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      recommendedRetailPrice = 0;
                                                  }
                                                  else {
                                                      recommendedRetailPrice = Float.parseFloat(val);
                                                  }
                                                  break;
                                        // VAT type, like the duty columns, is only matched against
                                        // a list and never written as text.
                                        case 17:
                                                  vatType = getCellContents(cell, column + 1);
                                                  if (vatType.trim().equals("")) {vatType = null;}
                                                  break;
                                        case 18:
                                                  countryOrRegion = getCellContents(cell, column + 1);
                                                  if (countryOrRegion.trim().equals("")) {countryOrRegion = null;}
                                                  break;
                                        case 19:
                                                  grapeVariety = getCellContents(cell, column + 1);
                                                  if (grapeVariety.trim().equals("")) {grapeVariety = null;}
                                                  break;
                                        case 20:
                                                  vintage = getCellContents(cell, column + 1);
                                                  if (vintage.trim().equals("")) {vintage = null;}
                                                  break;
                                        case 21:
                                                  specifiedQuality = getCellContents(cell, column + 1);
                                                  if (specifiedQuality.trim().equals("")) {specifiedQuality = null;}
                                                  break;
                                        case 22:
                                                  minOrderQuantity = getCellContents(cell, column + 1);
                                                  if (minOrderQuantity.trim().equals("")) {minOrderQuantity = null;}
                                                  break;
                                        case 23:
                                                  orderMultiple = getCellContents(cell, column + 1);
                                                  if (orderMultiple.trim().equals("")) {orderMultiple = null;}
                                                  break;
                                        case 24:
                                                  commodityCode = getCellContents(cell, column + 1);
                                                  if (commodityCode.trim().equals("")) {commodityCode = null;}
                                                  break;
                                        case 25:
                                                  bottleBarcode = getCellContents(cell, column + 1);
                                                  if (bottleBarcode.trim().equals("")) {bottleBarcode = null;}
                                                  break;
                                        case 26:
                                                  caseBarcode = getCellContents(cell, column + 1);
                                                  if (caseBarcode.trim().equals("")) {caseBarcode = null;}
                                                  break;
                                        case 27:
                                                  supplierCode = getCellContents(cell, column + 1);
                                                  if (supplierCode.trim().equals("")) {supplierCode = null;}
                                                  break;
                                        case 28:
                                                  taxTypeCode = getCellContents(cell, column + 1);
                                                  if (taxTypeCode.trim().equals("")) {taxTypeCode = null;}
                                                  break;
                                        case 29:
                                                  shelfLifeUnopened = getCellContents(cell, column + 1);
                                                  if (shelfLifeUnopened.trim().equals("")) {shelfLifeUnopened = null;}
                                                  break;
                                        case 30:
                                                  shelfLifeOpened = getCellContents(cell, column + 1);
                                                  if (shelfLifeOpened.trim().equals("")) {shelfLifeOpened = null;}
                                                  break;
                                        case 31:
                                                  bottleHeight = getCellContents(cell, column + 1);
                                                  if (bottleHeight.trim().equals("")) {bottleHeight = null;}
                                                  break;
                                        case 32:
                                                  bottleDepth = getCellContents(cell, column + 1);
                                                  if (bottleDepth.trim().equals("")) {bottleDepth = null;}
                                                  break;
                                        case 33:
                                                  bottleLength = getCellContents(cell, column + 1);
                                                  if (bottleLength.trim().equals("")) {bottleLength = null;}
                                                  break;
                                        case 34:
                                                  closureType = getCellContents(cell, column + 1);
                                                  if (closureType.trim().equals("")) {closureType = null;}
                                                  break;
                                        // Columns 35 to 42 are bottle weights, read like the other
                                        // float columns and written to SQL without rounding.
                                        case 35:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      totalFullWeightBottle = 0;
                                                  }
                                                  else {
                                                      totalFullWeightBottle = Float.parseFloat(val);
                                                  }
                                                  break;
                                        case 36:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      totalEmptyWeightBottle = 0;
                                                  }
                                                  else {
                                                      totalEmptyWeightBottle = Float.parseFloat(val);
                                                  }
                                                  break;
                                        case 37:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      labelWeightBottle = 0;
                                                  }
                                                  else {
                                                      labelWeightBottle = Float.parseFloat(val);
                                                  }
                                                  break;
                                        case 38:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      corkWeightBottle = 0;
                                                  }
                                                  else {
                                                      corkWeightBottle = Float.parseFloat(val);
                                                  }
                                                  break;
                                        case 39:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      glassWeightBottle = 0;
                                                  }
                                                  else {
                                                      glassWeightBottle = Float.parseFloat(val);
                                                  }
                                                  break;
                                        case 40:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      metalCapsuleWeightBottle = 0;
                                                  }
                                                  else {
                                                      metalCapsuleWeightBottle = Float.parseFloat(val);
                                                  }
                                                  break;
                                        case 41:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      plasticCapsuleWeightBottle = 0;
                                                  }
                                                  else {
                                                      plasticCapsuleWeightBottle = Float.parseFloat(val);
                                                  }
                                                  break;
                                        case 42:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      capWeightBottle = 0;
                                                  }
                                                  else {
                                                      capWeightBottle = Float.parseFloat(val);
                                                  }
                                                  break;
                                        // Columns 43 to 53 mix text columns with the yes/no
                                        // columns 47 to 50, which are read as text and turned into
                                        // 'T' or 'F' after the loop.
                                        case 43:
                                                  frontLabelHeight = getCellContents(cell, column + 1);
                                                  if (frontLabelHeight.trim().equals("")) {frontLabelHeight = null;}
                                                  break;
                                        case 44:
                                                  frontLabelWidth = getCellContents(cell, column + 1);
                                                  if (frontLabelWidth.trim().equals("")) {frontLabelWidth = null;}
                                                  break;
                                        case 45:
                                                  backLabelWidth = getCellContents(cell, column + 1);
                                                  if (backLabelWidth.trim().equals("")) {backLabelWidth = null;}
                                                  break;
                                        case 46:
                                                  lotNoPosition = getCellContents(cell, column + 1);
                                                  if (lotNoPosition.trim().equals("")) {lotNoPosition = null;}
                                                  break;
                                        case 47:
                                                  julianFormatLotNoStr = getCellContents(cell, column + 1);
                                                  if (julianFormatLotNoStr.trim().equals("")) {julianFormatLotNoStr = null;}
                                                  break;
                                        case 48:
                                                  pregnancyLogoStr = getCellContents(cell, column + 1);
                                                  if (pregnancyLogoStr.trim().equals("")) {pregnancyLogoStr = null;}
                                                  break;
                                        case 49:
                                                  drinkResponsiblyMessageStr = getCellContents(cell, column + 1);
                                                  if (drinkResponsiblyMessageStr.trim().equals("")) {drinkResponsiblyMessageStr = null;}
                                                  break;
                                        case 50:
                                                  governmentGuidelinesStr = getCellContents(cell, column + 1);
                                                  if (governmentGuidelinesStr.trim().equals("")) {governmentGuidelinesStr = null;}
                                                  break;
                                        case 51:
                                                  giftBoxWidth = getCellContents(cell, column + 1);
                                                  if (giftBoxWidth.trim().equals("")) {giftBoxWidth = null;}
                                                  break;
                                        case 52:
                                                  giftBoxHeight = getCellContents(cell, column + 1);
                                                  if (giftBoxHeight.trim().equals("")) {giftBoxHeight = null;}
                                                  break;
                                        case 53:
                                                  giftBoxLength = getCellContents(cell, column + 1);
                                                  if (giftBoxLength.trim().equals("")) {giftBoxLength = null;}
                                                  break;
                                        case 54:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      giftBoxCardboardWeight = 0;
                                                  }
                                                  else {
                                                      giftBoxCardboardWeight = Float.parseFloat(val);
                                                  }
                                                  break;
                                        case 55:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      giftBoxWoodWeight = 0;
                                                  }
                                                  else {
                                                      giftBoxWoodWeight = Float.parseFloat(val);
                                                  }
                                                  break;
                                        case 56:
                                                  caseWidth = getCellContents(cell, column + 1);
                                                  if (caseWidth.trim().equals("")) {caseWidth = null;}
                                                  break;
                                        case 57:
                                                  caseHeight = getCellContents(cell, column + 1);
                                                  if (caseHeight.trim().equals("")) {caseHeight = null;}
                                                  break;
                                        case 58:
                                                  caseLength = getCellContents(cell, column + 1);
                                                  if (caseLength.trim().equals("")) {caseLength = null;}
                                                  break;
                                        case 59:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      grossCaseWeight = 0;
                                                  }
                                                  else {
                                                      grossCaseWeight = Float.parseFloat(val);
                                                  }
                                                  break;
                                        case 60:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      cartonWeight = 0;
                                                  }
                                                  else {
                                                      cartonWeight = Float.parseFloat(val);
                                                  }
                                                  break;
                                        case 61:
                                                  fullPalletHeight = getCellContents(cell, column + 1);
                                                  if (fullPalletHeight.trim().equals("")) {fullPalletHeight = null;}
                                                  break;
                                        case 62:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      fullPalletWeight = 0;
                                                  }
                                                  else {
                                                      fullPalletWeight = Float.parseFloat(val);
                                                  }
                                                  break;
                                        case 63:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      shrinkWrapWeight = 0;
                                                  }
                                                  else {
                                                      shrinkWrapWeight = Float.parseFloat(val);
                                                  }
                                                  break;
                                        // Columns 64 to 95 are dietary and allergen yes/no columns
                                        // for tblProductNutrition, read as text here and converted
                                        // after the loop.
                                        case 64:
                                                  vegetarianStr = getCellContents(cell, column + 1);
                                                  if (vegetarianStr.trim().equals("")) {vegetarianStr = null;}
                                                  break;
                                        case 65:
                                                  veganStr = getCellContents(cell, column + 1);
                                                  if (veganStr.trim().equals("")) {veganStr = null;}
                                                  break;
                                        case 66:
                                                  coeliacStr = getCellContents(cell, column + 1);
                                                  if (coeliacStr.trim().equals("")) {coeliacStr = null;}
                                                  break;
                                        case 67:
                                                  lactoseIntolerantStr = getCellContents(cell, column + 1);
                                                  if (lactoseIntolerantStr.trim().equals("")) {lactoseIntolerantStr = null;}
                                                  break;
                                        case 68:
                                                  nutAllergyStr = getCellContents(cell, column + 1);
                                                  if (nutAllergyStr.trim().equals("")) {nutAllergyStr = null;}
                                                  break;
                                        case 69:
                                                  sesameAllergyStr = getCellContents(cell, column + 1);
                                                  if (sesameAllergyStr.trim().equals("")) {sesameAllergyStr = null;}
                                                  break;
                                        case 70:
                                                  organicStr = getCellContents(cell, column + 1);
                                                  if (organicStr.trim().equals("")) {organicStr = null;}
                                                  break;
                                        case 71:
                                                  kosherStr = getCellContents(cell, column + 1);
                                                  if (kosherStr.trim().equals("")) {kosherStr = null;}
                                                  break;
                                        case 72:
                                                  containsEggStr = getCellContents(cell, column + 1);
                                                  if (containsEggStr.trim().equals("")) {containsEggStr = null;}
                                                  break;
                                        case 73:
                                                  containsFishStr = getCellContents(cell, column + 1);
                                                  if (containsFishStr.trim().equals("")) {containsFishStr = null;}
                                                  break;
                                        case 74:
                                                  containsCrustaceanStr = getCellContents(cell, column + 1);
                                                  if (containsCrustaceanStr.trim().equals("")) {containsCrustaceanStr = null;}
                                                  break;
                                        case 75:
                                                  containsMolluscStr = getCellContents(cell, column + 1);
                                                  if (containsMolluscStr.trim().equals("")) {containsMolluscStr = null;}
                                                  break;
                                        case 76:
                                                  containsMilkStr = getCellContents(cell, column + 1);
                                                  if (containsMilkStr.trim().equals("")) {containsMilkStr = null;}
                                                  break;
                                        case 77:
                                                  containsPeanutStr = getCellContents(cell, column + 1);
                                                  if (containsPeanutStr.trim().equals("")) {containsPeanutStr = null;}
                                                  break;
                                        case 78:
                                                  containsTreeNutStr = getCellContents(cell, column + 1);
                                                  if (containsTreeNutStr.trim().equals("")) {containsTreeNutStr = null;}
                                                  break;
                                        case 79:
                                                  containsSesameSeedStr = getCellContents(cell, column + 1);
                                                  if (containsSesameSeedStr.trim().equals("")) {containsSesameSeedStr = null;}
                                                  break;
                                        case 80:
                                                  containsCeleryStr = getCellContents(cell, column + 1);
                                                  if (containsCeleryStr.trim().equals("")) {containsCeleryStr = null;}
                                                  break;
                                        case 81:
                                                  containsMustardStr = getCellContents(cell, column + 1);
                                                  if (containsMustardStr.trim().equals("")) {containsMustardStr = null;}
                                                  break;
                                        case 82:
                                                  containsSoyabeansStr = getCellContents(cell, column + 1);
                                                  if (containsSoyabeansStr.trim().equals("")) {containsSoyabeansStr = null;}
                                                  break;
                                        case 83:
                                                  containsSulphiteStr = getCellContents(cell, column + 1);
                                                  if (containsSulphiteStr.trim().equals("")) {containsSulphiteStr = null;}
                                                  break;
                                        case 84:
                                                  containsGlutenStr = getCellContents(cell, column + 1);
                                                  if (containsGlutenStr.trim().equals("")) {containsGlutenStr = null;}
                                                  break;
                                        case 85:
                                                  containsLupinStr = getCellContents(cell, column + 1);
                                                  if (containsLupinStr.trim().equals("")) {containsLupinStr = null;}
                                                  break;
                                        case 86:
                                                  containsWheatRyeBarleyOatsStr = getCellContents(cell, column + 1);
                                                  if (containsWheatRyeBarleyOatsStr.trim().equals("")) {containsWheatRyeBarleyOatsStr = null;}
                                                  break;
                                        case 87:
                                                  containsMaizeStr = getCellContents(cell, column + 1);
                                                  if (containsMaizeStr.trim().equals("")) {containsMaizeStr = null;}
                                                  break;
                                        case 88:
                                                  containsAdditivesStr = getCellContents(cell, column + 1);
                                                  if (containsAdditivesStr.trim().equals("")) {containsAdditivesStr = null;}
                                                  break;
                                        case 89:
                                                  containsGMAdditivesStr = getCellContents(cell, column + 1);
                                                  if (containsGMAdditivesStr.trim().equals("")) {containsGMAdditivesStr = null;}
                                                  break;
                                        case 90:
                                                  containsArtificialFlavoursStr = getCellContents(cell, column + 1);
                                                  if (containsArtificialFlavoursStr.trim().equals("")) {containsArtificialFlavoursStr = null;}
                                                  break;
                                        case 91:
                                                  containsPreservativesStr = getCellContents(cell, column + 1);
                                                  if (containsPreservativesStr.trim().equals("")) {containsPreservativesStr = null;}
                                                  break;
                                        case 92:
                                                  containsGlutamatesStr = getCellContents(cell, column + 1);
                                                  if (containsGlutamatesStr.trim().equals("")) {containsGlutamatesStr = null;}
                                                  break;
                                        case 93:
                                                  containsMRMStr = getCellContents(cell, column + 1);
                                                  if (containsMRMStr.trim().equals("")) {containsMRMStr = null;}
                                                  break;
                                        case 94:
                                                  containsGMFoodstuffsStr = getCellContents(cell, column + 1);
                                                  if (containsGMFoodstuffsStr.trim().equals("")) {containsGMFoodstuffsStr = null;}
                                                  break;
                                        case 95:
                                                  containsIrradiatedFoodstuffsStr = getCellContents(cell, column + 1);
                                                  if (containsIrradiatedFoodstuffsStr.trim().equals("")) {containsIrradiatedFoodstuffsStr = null;}
                                                  break;
                                        // Columns 96 to 105 are nutrition figures, written to
                                        // tblProductNutrition as plain floats.
                                        case 96:
                                                  val = getCellContents(cell, column + 1);
                                                  if (val == null || val.equals("")) {
                                                      energyKCal = 0;
                                                  }
                                                  else {
                                                      energyKCal = Float.parseFloat(val);
                                                  }
                                                  break;
                                        case 97:
                                                 val = getCellContents(cell, column + 1);
                                                 if (val == null || val.equals("")) {
                                                     energyKJ = 0;
                                                 }
                                                 else {
                                                     energyKJ = Float.parseFloat(val);
                                                 }
                                                 break;
                                        case 98:
                                                 val = getCellContents(cell, column + 1);
                                                 if (val == null || val.equals("")) {
                                                     totalFat = 0;
                                                 }
                                                 else {
                                                     totalFat = Float.parseFloat(val);
                                                 }
                                                 break;
                                        case 99:
                                                 val = getCellContents(cell, column + 1);
                                                 if (val == null || val.equals("")) {
                                                     saturatedFat = 0;
                                                 }
                                                 else {
                                                     saturatedFat = Float.parseFloat(val);
                                                 }
                                                 break;
                                        case 100:
                                                 val = getCellContents(cell, column + 1);
                                                 if (val == null || val.equals("")) {
                                                     carbohydrates = 0;
                                                 }
                                                 else {
                                                     carbohydrates = Float.parseFloat(val);
                                                 }
                                                 break;
                                        case 101:
                                                 val = getCellContents(cell, column + 1);
                                                 if (val == null || val.equals("")) {
                                                     totalSugars = 0;
                                                 }
                                                 else {
                                                     totalSugars = Float.parseFloat(val);
                                                 }
                                                 break;
                                        case 102:
                                                 val = getCellContents(cell, column + 1);
                                                 if (val == null || val.equals("")) {
                                                     sodium = 0;
                                                 }
                                                 else {
                                                     sodium = Float.parseFloat(val);
                                                 }
                                                 break;
                                        case 103:
                                                 val = getCellContents(cell, column + 1);
                                                 if (val == null || val.equals("")) {
                                                     protein = 0;
                                                 }
                                                 else {
                                                     protein = Float.parseFloat(val);
                                                 }
                                                 break;
                                        case 104:
                                                 val = getCellContents(cell, column + 1);
                                                 if (val == null || val.equals("")) {
                                                     fibre = 0;
                                                 }
                                                 else {
                                                     fibre = Float.parseFloat(val);
                                                 }
                                                 break;
                                        case 105:
                                                 val = getCellContents(cell, column + 1);
                                                 if (val == null || val.equals("")) {
                                                     salt = 0;
                                                 }
                                                 else {
                                                     salt = Float.parseFloat(val);
                                                 }
                                                 break;
                                        // Columns past 105 are skipped, so extra columns at the
                                        // right of the sheet are not read.
                                        default: break;
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            // Any read or parse failure in the loop lands here: the line is logged
                            // and the row is not saved, yet the caller still counts it and moves
                            // on. The line number follows the same firstRowNumber + productCount +
                            // 1 rule traced in importProducts.
                            addLogEntry("Error on line " + (firstRowNumber + productCount + 1) + " - " +  e.getMessage());
                            return;
                        }

                        // Each text value that is not null is trimmed, passed through
                        // StringManager.SQLStringFormat and wrapped in single quotes, becoming a
                        // literal that the statements below splice in directly; a null stays null
                        // and is written as NULL. The lookup names are quoted here too, so their
                        // queries compare against this quoted form.
                        if (productCode != null) {productCode = "'" + StringManager.SQLStringFormat(productCode.trim()) + "'";}
                        if (productName != null) {productName = "'" + StringManager.SQLStringFormat(productName.trim()) + "'";}
                        if (supplierName != null) {supplierName = "'" + StringManager.SQLStringFormat(supplierName.trim()) + "'";}
                        if (brandName != null) {brandName = "'" + StringManager.SQLStringFormat(brandName.trim()) + "'";}
                        if (productCategoryName != null && !productCategoryName.equals("")) {productCategoryName = "'" + StringManager.SQLStringFormat(productCategoryName.trim()) + "'";}
                        if (countryOrRegion != null) {countryOrRegion = "'" + StringManager.SQLStringFormat(countryOrRegion.trim()) + "'";}
                        if (grapeVariety != null) {grapeVariety = "'" + StringManager.SQLStringFormat(grapeVariety.trim()) + "'";}
                        if (vintage != null) {vintage = "'" + StringManager.SQLStringFormat(vintage.trim()) + "'";}
                        if (specifiedQuality != null) {specifiedQuality = "'" + StringManager.SQLStringFormat(specifiedQuality.trim()) + "'";}
                        if (minOrderQuantity != null) {minOrderQuantity = "'" + StringManager.SQLStringFormat(minOrderQuantity.trim()) + "'";}
                        if (orderMultiple != null) {orderMultiple = "'" + StringManager.SQLStringFormat(orderMultiple.trim()) + "'";}
                        if (commodityCode != null) {commodityCode = "'" + StringManager.SQLStringFormat(commodityCode.trim()) + "'";}
                        if (bottleBarcode != null) {bottleBarcode = "'" + StringManager.SQLStringFormat(bottleBarcode.trim()) + "'";}
                        if (caseBarcode != null) {caseBarcode = "'" + StringManager.SQLStringFormat(caseBarcode.trim()) + "'";}
                        if (supplierCode != null) {supplierCode = "'" + StringManager.SQLStringFormat(supplierCode.trim()) + "'";}
                        if (taxTypeCode != null) {taxTypeCode = "'" + StringManager.SQLStringFormat(taxTypeCode.trim()) + "'";}
                        if (shelfLifeUnopened != null) {shelfLifeUnopened = "'" + StringManager.SQLStringFormat(shelfLifeUnopened.trim()) + "'";}
                        if (shelfLifeOpened != null) {shelfLifeOpened = "'" + StringManager.SQLStringFormat(shelfLifeOpened.trim()) + "'";}
                        if (bottleHeight != null) {bottleHeight = "'" + StringManager.SQLStringFormat(bottleHeight.trim()) + "'";}
                        if (bottleDepth != null) {bottleDepth = "'" + StringManager.SQLStringFormat(bottleDepth.trim()) + "'";}
                        if (bottleLength != null) {bottleLength = "'" + StringManager.SQLStringFormat(bottleLength.trim()) + "'";}
                        if (closureType != null) {closureType = "'" + StringManager.SQLStringFormat(closureType.trim()) + "'";}
                        if (frontLabelHeight != null) {frontLabelHeight = "'" + StringManager.SQLStringFormat(frontLabelHeight.trim()) + "'";}
                        if (frontLabelWidth != null) {frontLabelWidth = "'" + StringManager.SQLStringFormat(frontLabelWidth.trim()) + "'";}
                        if (backLabelWidth != null) {backLabelWidth = "'" + StringManager.SQLStringFormat(backLabelWidth.trim()) + "'";}
                        if (lotNoPosition != null) {lotNoPosition = "'" + StringManager.SQLStringFormat(lotNoPosition.trim()) + "'";}
                        if (giftBoxWidth != null) {giftBoxWidth = "'" + StringManager.SQLStringFormat(giftBoxWidth.trim()) + "'";}
                        if (giftBoxHeight != null) {giftBoxHeight = "'" + StringManager.SQLStringFormat(giftBoxHeight.trim()) + "'";}
                        if (giftBoxLength != null) {giftBoxLength = "'" + StringManager.SQLStringFormat(giftBoxLength.trim()) + "'";}
                        if (caseWidth != null) {caseWidth = "'" + StringManager.SQLStringFormat(caseWidth.trim()) + "'";}
                        if (caseHeight != null) {caseHeight = "'" + StringManager.SQLStringFormat(caseHeight.trim()) + "'";}
                        if (caseLength != null) {caseLength = "'" + StringManager.SQLStringFormat(caseLength.trim()) + "'";}
                        if (fullPalletHeight != null) {fullPalletHeight = "'" + StringManager.SQLStringFormat(fullPalletHeight.trim()) + "'";}

                        // The saved ID is the index of the first case-insensitive match in
                        // Product.dutyStatuses. When it stays 0 the line is logged but the row is
                        // still saved with 0. The cell text is matched as read, without trimming.
                        int dutyStatusID = 0;
                        if (dutyStatus != null && !dutyStatus.equals("")) {
                            for (int i = 0; i < Product.dutyStatuses.length; i++) {
                                if (Product.dutyStatuses[i].equalsIgnoreCase(dutyStatus)) {
                                    dutyStatusID = i;
                                    break;
                                }
                            }
                            if (dutyStatusID == 0) {
                                addLogEntry("Error on line " + (firstRowNumber + productCount + 1) + " - No matching duty status found for: " + dutyStatus);
                            }
                        }

                        // Same matching against Duty.dutyTypes; the index found also selects the
                        // case duty calculation, which runs only for a non-zero type.
                        int dutyTypeID = 0;
                        if (dutyType != null && !dutyType.equals("")) {
                            for (int i = 0; i < Duty.dutyTypes.length; i++) {
                                if (Duty.dutyTypes[i].equalsIgnoreCase(dutyType)) {
                                    dutyTypeID = i;
                                    break;
                                }
                            }
                            if (dutyTypeID == 0) {
                                addLogEntry("Error on line " + (firstRowNumber + productCount + 1) + " - No matching duty type found for: " + dutyType);
                            }
                        }

                        // Same matching against Product.vatTypes, saved as VATTypeID.
                        int vatTypeID = 0;
                        if (vatType != null && !vatType.equals("")) {
                            for (int i = 0; i < Product.vatTypes.length; i++) {
                                if (Product.vatTypes[i].equalsIgnoreCase(vatType)) {
                                    vatTypeID = i;
                                    break;
                                }
                            }
                            if (vatTypeID == 0) {
                                addLogEntry("Error on line " + (firstRowNumber + productCount + 1) + " - No matching VAT type found for: " + vatType);
                            }
                        }

                        // Yes/no columns: only Yes or Y in any letter case give 'T'; blank, No,
                        // True, 1 or anything else give 'F'. The quotes are part of the value, so
                        // it goes straight into the SQL.
                        String julianFormatLotNo = "'F'";
                        if (julianFormatLotNoStr != null && (julianFormatLotNoStr.equalsIgnoreCase("Yes") || julianFormatLotNoStr.equalsIgnoreCase("Y"))) {
                            julianFormatLotNo = "'T'";
                        }

                        String pregnancyLogo = "'F'";
                        if (pregnancyLogoStr != null && (pregnancyLogoStr.equalsIgnoreCase("Yes") || pregnancyLogoStr.equalsIgnoreCase("Y"))) {
                            pregnancyLogo = "'T'";
                        }

                        String drinkResponsiblyMessage = "'F'";
                        if (drinkResponsiblyMessageStr != null && (drinkResponsiblyMessageStr.equalsIgnoreCase("Yes") || drinkResponsiblyMessageStr.equalsIgnoreCase("Y"))) {
                            drinkResponsiblyMessage = "'T'";
                        }

                        String governmentGuidelines = "'F'";
                        if (governmentGuidelinesStr != null && (governmentGuidelinesStr.equalsIgnoreCase("Yes") || governmentGuidelinesStr.equalsIgnoreCase("Y"))) {
                            governmentGuidelines = "'T'";
                        }

                        // The dietary and allergen flags follow the same Yes or Y rule and are
                        // written to tblProductNutrition only.
                        String vegetarian = "'F'";
                        if (vegetarianStr != null && (vegetarianStr.equalsIgnoreCase("Yes") || vegetarianStr.equalsIgnoreCase("Y"))) {
                            vegetarian = "'T'";
                        }

                        String vegan = "'F'";
                        if (veganStr != null && (veganStr.equalsIgnoreCase("Yes") || veganStr.equalsIgnoreCase("Y"))) {
                            vegan = "'T'";
                        }

                        String coeliac = "'F'";
                        if (coeliacStr != null && (coeliacStr.equalsIgnoreCase("Yes") || coeliacStr.equalsIgnoreCase("Y"))) {
                            coeliac = "'T'";
                        }

                        String lactoseIntolerant = "'F'";
                        if (lactoseIntolerantStr != null && (lactoseIntolerantStr.equalsIgnoreCase("Yes") || lactoseIntolerantStr.equalsIgnoreCase("Y"))) {
                            lactoseIntolerant = "'T'";
                        }

                        String nutAllergy = "'F'";
                        if (nutAllergyStr != null && (nutAllergyStr.equalsIgnoreCase("Yes") || nutAllergyStr.equalsIgnoreCase("Y"))) {
                            nutAllergy = "'T'";
                        }

                        String sesameAllergy = "'F'";
                        if (sesameAllergyStr != null && (sesameAllergyStr.equalsIgnoreCase("Yes") || sesameAllergyStr.equalsIgnoreCase("Y"))) {
                            sesameAllergy = "'T'";
                        }

                        String organic = "'F'";
                        if (organicStr != null && (organicStr.equalsIgnoreCase("Yes") || organicStr.equalsIgnoreCase("Y"))) {
                            organic = "'T'";
                        }

                        String kosher = "'F'";
                        if (kosherStr != null && (kosherStr.equalsIgnoreCase("Yes") || kosherStr.equalsIgnoreCase("Y"))) {
                            kosher = "'T'";
                        }

                        String containsEgg = "'F'";
                        if (containsEggStr != null && (containsEggStr.equalsIgnoreCase("Yes") || containsEggStr.equalsIgnoreCase("Y"))) {
                            containsEgg = "'T'";
                        }

                        String containsFish = "'F'";
                        if (containsFishStr != null && (containsFishStr.equalsIgnoreCase("Yes") || containsFishStr.equalsIgnoreCase("Y"))) {
                            containsFish = "'T'";
                        }

                        String containsCrustacean = "'F'";
                        if (containsCrustaceanStr != null && (containsCrustaceanStr.equalsIgnoreCase("Yes") || containsCrustaceanStr.equalsIgnoreCase("Y"))) {
                            containsCrustacean = "'T'";
                        }

                        String containsMollusc = "'F'";
                        if (containsMolluscStr != null && (containsMolluscStr.equalsIgnoreCase("Yes") || containsMolluscStr.equalsIgnoreCase("Y"))) {
                            containsMollusc = "'T'";
                        }

                        String containsMilk = "'F'";
                        if (containsMilkStr != null && (containsMilkStr.equalsIgnoreCase("Yes") || containsMilkStr.equalsIgnoreCase("Y"))) {
                            containsMilk = "'T'";
                        }

                        String containsPeanut = "'F'";
                        if (containsPeanutStr != null && (containsPeanutStr.equalsIgnoreCase("Yes") || containsPeanutStr.equalsIgnoreCase("Y"))) {
                            containsPeanut = "'T'";
                        }

                        String containsTreeNut = "'F'";
                        if (containsTreeNutStr != null && (containsTreeNutStr.equalsIgnoreCase("Yes") || containsTreeNutStr.equalsIgnoreCase("Y"))) {
                            containsTreeNut = "'T'";
                        }

                        String containsSesameSeed = "'F'";
                        if (containsSesameSeedStr != null && (containsSesameSeedStr.equalsIgnoreCase("Yes") || containsSesameSeedStr.equalsIgnoreCase("Y"))) {
                            containsSesameSeed = "'T'";
                        }

                        String containsCelery = "'F'";
                        if (containsCeleryStr != null && (containsCeleryStr.equalsIgnoreCase("Yes") || containsCeleryStr.equalsIgnoreCase("Y"))) {
                            containsCelery = "'T'";
                        }

                        String containsMustard = "'F'";
                        if (containsMustardStr != null && (containsMustardStr.equalsIgnoreCase("Yes") || containsMustardStr.equalsIgnoreCase("Y"))) {
                            containsMustard = "'T'";
                        }

                        String containsSoyabeans = "'F'";
                        if (containsSoyabeansStr != null && (containsSoyabeansStr.equalsIgnoreCase("Yes") || containsSoyabeansStr.equalsIgnoreCase("Y"))) {
                            containsSoyabeans = "'T'";
                        }

                        String containsSulphite = "'F'";
                        if (containsSulphiteStr != null && (containsSulphiteStr.equalsIgnoreCase("Yes") || containsSulphiteStr.equalsIgnoreCase("Y"))) {
                            containsSulphite = "'T'";
                        }

                        String containsGluten = "'F'";
                        if (containsGlutenStr != null && (containsGlutenStr.equalsIgnoreCase("Yes") || containsGlutenStr.equalsIgnoreCase("Y"))) {
                            containsGluten = "'T'";
                        }

                        String containsLupin = "'F'";
                        if (containsLupinStr != null && (containsLupinStr.equalsIgnoreCase("Yes") || containsLupinStr.equalsIgnoreCase("Y"))) {
                            containsLupin = "'T'";
                        }

                        String containsWheatRyeBarleyOats = "'F'";
                        if (containsWheatRyeBarleyOatsStr != null && (containsWheatRyeBarleyOatsStr.equalsIgnoreCase("Yes") || containsWheatRyeBarleyOatsStr.equalsIgnoreCase("Y"))) {
                            containsWheatRyeBarleyOats = "'T'";
                        }

                        String containsMaize = "'F'";
                        if (containsMaizeStr != null && (containsMaizeStr.equalsIgnoreCase("Yes") || containsMaizeStr.equalsIgnoreCase("Y"))) {
                            containsMaize = "'T'";
                        }

                        String containsAdditives = "'F'";
                        if (containsAdditivesStr != null && (containsAdditivesStr.equalsIgnoreCase("Yes") || containsAdditivesStr.equalsIgnoreCase("Y"))) {
                            containsAdditives = "'T'";
                        }

                        String containsGMAdditives = "'F'";
                        if (containsGMAdditivesStr != null && (containsGMAdditivesStr.equalsIgnoreCase("Yes") || containsGMAdditivesStr.equalsIgnoreCase("Y"))) {
                            containsGMAdditives = "'T'";
                        }

                        String containsArtificialFlavours = "'F'";
                        if (containsArtificialFlavoursStr != null && (containsArtificialFlavoursStr.equalsIgnoreCase("Yes") || containsArtificialFlavoursStr.equalsIgnoreCase("Y"))) {
                            containsArtificialFlavours = "'T'";
                        }

                        String containsPreservatives = "'F'";
                        if (containsPreservativesStr != null && (containsPreservativesStr.equalsIgnoreCase("Yes") || containsPreservativesStr.equalsIgnoreCase("Y"))) {
                            containsPreservatives = "'T'";
                        }

                        String containsGlutamates = "'F'";
                        if (containsGlutamatesStr != null && (containsGlutamatesStr.equalsIgnoreCase("Yes") || containsGlutamatesStr.equalsIgnoreCase("Y"))) {
                            containsGlutamates = "'T'";
                        }

                        String containsMRM = "'F'";
                        if (containsMRMStr != null && (containsMRMStr.equalsIgnoreCase("Yes") || containsMRMStr.equalsIgnoreCase("Y"))) {
                            containsMRM = "'T'";
                        }

                        String containsGMFoodstuffs = "'F'";
                        if (containsGMFoodstuffsStr != null && (containsGMFoodstuffsStr.equalsIgnoreCase("Yes") || containsGMFoodstuffsStr.equalsIgnoreCase("Y"))) {
                            containsGMFoodstuffs = "'T'";
                        }

                        String containsIrradiatedFoodstuffs = "'F'";
                        if (containsIrradiatedFoodstuffsStr != null && (containsIrradiatedFoodstuffsStr.equalsIgnoreCase("Yes") || containsIrradiatedFoodstuffsStr.equalsIgnoreCase("Y"))) {
                            containsIrradiatedFoodstuffs = "'T'";
                        }

                        // Shared by the lookups below; each closes its result set before the next
                        // query reuses the "db_statement" key.
                        ResultSet resultSet;

                        // Finds the supplier ID by exact name, using the already quoted literal in
                        // the where clause. The first matching row wins; with no match the ID
                        // stays 0, the line is logged and the product is still saved with
                        // SupplierID 0. These lookups sit outside any try in this method, so a
                        // database error here propagates to importProducts and ends the import.
                        long supplierID = 0;
                        if (supplierName != null && !supplierName.equals("")) {
                            String query = " select ID" +
                                                " from   tblSupplier" +
                                                " where  Name = " + supplierName;
                            resultSet = DatabaseManager.executeQuery("db_statement", query);
                            if (resultSet.next()) {
                                supplierID = resultSet.getLong(1);
                            }
                            resultSet.close();
                            if (supplierID == 0) {
                                addLogEntry("Error on line " + (firstRowNumber + productCount + 1) + " - No matching supplier record found for: " + supplierName);
                            }
                        }

                        // Brand lookup with the same rules as the supplier: first match by name,
                        // and 0 plus a log line when none matches.
                        long brandID = 0;
                        if (brandName != null && !brandName.equals("")) {
                            String query = " select ID" +
                                                " from   tblBrand" +
                                                " where  Name = " + brandName;
                            resultSet = DatabaseManager.executeQuery("db_statement", query);
                            if (resultSet.next()) {
                                brandID = resultSet.getLong(1);
                            }
                            resultSet.close();
                            if (brandID == 0) {
                                addLogEntry("Error on line " + (firstRowNumber + productCount + 1) + " - No matching brand record found for: " + brandName);
                            }
                        }


                        // Category lookup, same rules again.
                        long productCategoryID = 0;
                        if (productCategoryName != null && !productCategoryName.equals("")) {
                            String query = " select ID" +
                                                " from   tblProductCategory" +
                                                " where  Name = " + productCategoryName;
                            resultSet = DatabaseManager.executeQuery("db_statement", query);
                            if (resultSet.next()) {
                                productCategoryID = resultSet.getLong(1);
                            }
                            resultSet.close();
                            if (productCategoryID == 0) {
                                addLogEntry("Error on line " + (firstRowNumber + productCount + 1) + " - No matching product category record found for: " + productCategoryName);
                            }
                        }

                        // An existing product with the same code turns the save into an update. No
                        // match, or no code in the sheet, leaves productID 0 and leads to an
                        // insert under a newly generated ID, without any log line.
                        long productID = 0;
                        if (productCode != null && !productCode.equals("")) {
                            String query = " select ID" +
                                                " from   tblProduct" +
                                                " where  ProductCode = " + productCode;
                            resultSet = DatabaseManager.executeQuery("db_statement", query);
                            if (resultSet.next()) {
                                productID = resultSet.getLong(1);
                            }
                            resultSet.close();
                        }

                        // Case duty comes from the sheet unless it is 0; then, given a duty type,
                        // ABV, volume and bottles per case that are all non-zero, Duty.getCaseDuty
                        // computes it from the ABV already multiplied by 100. A calculation
                        // failure is logged and leaves the duty at 0, and the row is saved anyway.
                        if (caseDuty == 0 && dutyTypeID != 0 && alcoholByVolume != 0 && volumeOfLiquid != 0 && bottlesPerCase != 0) {
                           try {
                               caseDuty = Duty.getCaseDuty(dutyTypeID, alcoholByVolume, volumeOfLiquid, bottlesPerCase);
                           }
                           catch (Exception ex) {
                               caseDuty = 0;
                               addLogEntry("Error on line " + (firstRowNumber + productCount + 1) + " - Error calculating case duty: " + ex.getMessage());
                           }
                        }

                        // Holds each SQL text in turn; committing is left to importProducts.
                        String saveStatement = "";
                        try {
                            // Update path: rewrites every column read from the sheet except the
                            // product code, which located the row, and Inactive, which only the
                            // insert sets. ABV values and money go through Params.round with 2 and
                            // volume with 4, while weights go in unrounded.
                            if (productID != 0) {
                                    saveStatement = " update tblProduct" +
                                        " set    ProductName = " + productName + "," +
                                        "\t     SupplierID = " + supplierID + "," +
                                        "\t     BrandID = " + brandID + "," +
                                        "\t     ProductCategoryID = " + productCategoryID + "," +
                                        "\t     AlcoholByVolume = " + Params.round(alcoholByVolume, 2) + "," +
                                        "\t     AlcoholByVolumeOnLabel = " + Params.round(alcoholByVolumeOnLabel, 2) + "," +
                                        "\t     VolumeOfLiquid = " + Params.round(volumeOfLiquid, 4) + "," +
                                        "\t     BottlesPerCase = " + bottlesPerCase + "," +
                                        "\t     CasesPerLayer = " + casesPerLayer + "," +
                                        "\t     LayersPerPallet = " + layersPerPallet + "," +
                                        "\t     CasesPerPallet = " + casesPerPallet + "," +
                                        "\t     DutyStatusID = " + dutyStatusID + "," +
                                        "\t     DutyTypeID = " + dutyTypeID + "," +
                                        "\t     CaseDuty = " + Params.round(caseDuty, 2) + "," +
                                        "\t     CasePurchasePrice = " + Params.round(casePurchasePrice, 2) + "," +
                                        "\t     RecommendedRetailPrice = " + Params.round(recommendedRetailPrice, 2) + "," +
                                        "\t     VATTypeID = " + vatTypeID + "," +
                                        "\t     CountryOrRegion = " + countryOrRegion + "," +
                                        "\t     GrapeVariety = " + grapeVariety + "," +
                                        "\t     Vintage = " + vintage + "," +
                                        "\t     SpecifiedQuality = " + specifiedQuality + "," +
                                        "\t     MinOrderQuantity = " + minOrderQuantity + "," +
                                        "\t     OrderMultiple = " + orderMultiple + "," +
                                        "\t     CommodityCode = " + commodityCode + "," +
                                        "\t     BottleBarcode = " + bottleBarcode + "," +
                                        "\t     CaseBarcode = " + caseBarcode + "," +
                                        "\t     SupplierCode = " + supplierCode + "," +
                                        "\t     TaxTypeCode = " + taxTypeCode + "," +
                                        "\t     ShelfLifeUnopened = " + shelfLifeUnopened + "," +
                                        "\t     ShelfLifeOpened = " + shelfLifeOpened + "," +
                                        "\t     BottleHeight = " + bottleHeight + "," +
                                        "\t     BottleDepth = " + bottleDepth + "," +
                                        "\t     BottleLength = " + bottleLength + "," +
                                        "\t     TotalFullWeightBottle = " + totalFullWeightBottle + "," +
                                        "\t     TotalEmptyWeightBottle = " + totalEmptyWeightBottle + "," +
                                        "\t     GlassWeightBottle = " + glassWeightBottle + "," +
                                        "\t     LabelWeightBottle = " + labelWeightBottle + "," +
                                        "\t     CorkWeightBottle = " + corkWeightBottle + "," +
                                        "\t     MetalCapsuleWeightBottle = " + metalCapsuleWeightBottle + "," +
                                        "\t     PlasticCapsuleWeightBottle = " + plasticCapsuleWeightBottle + "," +
                                        "\t     CapWeightBottle = " + capWeightBottle + "," +
                                        "\t     ClosureType = " + closureType + "," +
                                        "\t     FrontLabelHeight = " + frontLabelHeight + "," +
                                        "\t     FrontLabelWidth = " + frontLabelWidth + "," +
                                        "\t     BackLabelWidth = " + backLabelWidth + "," +
                                        "\t     LotNoPosition = " + lotNoPosition + "," +
                                        "\t     JulianFormatLotNo = " + julianFormatLotNo + "," +
                                        "\t     PregnancyLogo = " + pregnancyLogo + "," +
                                        "\t     DrinkResponsiblyMessage = " + drinkResponsiblyMessage + "," +
                                        "\t     GovernmentGuidelines = " + governmentGuidelines + "," +
                                        "\t     GiftBoxWidth = " + giftBoxWidth + "," +
                                        "\t     GiftBoxHeight = " + giftBoxHeight + "," +
                                        "\t     GiftBoxLength = " + giftBoxLength + "," +
                                        "\t     GiftBoxCardboardWeight = " + giftBoxCardboardWeight + "," +
                                        "\t     GiftBoxWoodWeight = " + giftBoxWoodWeight + "," +
                                        "\t     CaseWidth = " + caseWidth + "," +
                                        "\t     CaseHeight = " + caseHeight + "," +
                                        "\t     CaseLength = " + caseLength + "," +
                                        "\t     GrossCaseWeight = " + grossCaseWeight + "," +
                                        "\t     CartonWeight = " + cartonWeight + "," +
                                        "\t     FullPalletHeight = " + fullPalletHeight + "," +
                                        "\t     FullPalletWeight = " + fullPalletWeight + "," +
                                        "\t     ShrinkWrapWeight = " + shrinkWrapWeight +
                                        " where  ID = " + productID;
                                // The product row is written before the nutrition row.
                                DatabaseManager.executeUpdate("db_statement", saveStatement);
                                // The nutrition row is matched on ProductID rather than ID and
                                // receives every flag as 'T' or 'F' and every nutrition figure as
                                // a float, with 0 for cells left empty.
                                saveStatement = " update tblProductNutrition" +
                                        " set    Vegetarian = " + vegetarian + "," +
                                        "\t     Vegan = " + vegan + "," +
                                        "\t     Coeliac = " + coeliac + "," +
                                        "\t     LactoseIntolerant = " + lactoseIntolerant + "," +
                                        "\t     NutAllergy = " + nutAllergy + "," +
                                        "\t     SesameAllergy = " + sesameAllergy + "," +
                                        "\t     Organic = " + organic + "," +
                                        "\t     Kosher = " + kosher + "," +
                                        "\t     ContainsEgg = " + containsEgg + "," +
                                        "\t     ContainsFish = " + containsFish + "," +
                                        "\t     ContainsCrustacean = " + containsCrustacean + "," +
                                        "\t     ContainsMollusc = " + containsMollusc + "," +
                                        "\t     ContainsMilk = " + containsMilk + "," +
                                        "\t     ContainsPeanut = " + containsPeanut + "," +
                                        "\t     ContainsTreeNut = " + containsTreeNut + "," +
                                        "\t     ContainsSesameSeed = " + containsSesameSeed + "," +
                                        "\t     ContainsCelery = " + containsCelery + "," +
                                        "\t     ContainsMustard = " + containsMustard + "," +
                                        "\t     ContainsSoyabeans = " + containsSoyabeans + "," +
                                        "\t     ContainsSulphite = " + containsSulphite + "," +
                                        "\t     ContainsGluten = " + containsGluten + "," +
                                        "\t     ContainsLupin = " + containsLupin + "," +
                                        "\t     ContainsWheatRyeBarleyOats = " + containsWheatRyeBarleyOats + "," +
                                        "\t     ContainsMaize = " + containsMaize + "," +
                                        "\t     ContainsAdditives = " + containsAdditives + "," +
                                        "\t     ContainsGMAdditives = " + containsGMAdditives + "," +
                                        "\t     ContainsArtificialFlavours = " + containsArtificialFlavours + "," +
                                        "\t     ContainsPreservatives = " + containsPreservatives + "," +
                                        "\t     ContainsGlutamates = " + containsGlutamates + "," +
                                        "\t     ContainsMRM = " + containsMRM + "," +
                                        "\t     ContainsGMFoodstuffs = " + containsGMFoodstuffs + "," +
                                        "\t     ContainsIrradiatedFoodstuffs = " + containsIrradiatedFoodstuffs + "," +
                                        "\t     EnergyKCal = " + energyKCal + "," +
                                        "\t     EnergyKJ = " + energyKJ + "," +
                                        "\t     TotalFat = " + totalFat + "," +
                                        "\t     SaturatedFat = " + saturatedFat + "," +
                                        "\t     Carbohydrates = " + carbohydrates + "," +
                                        "\t     TotalSugars = " + totalSugars + "," +
                                        "\t     Sodium = " + sodium + "," +
                                        "\t     Protein = " + protein + "," +
                                        "\t     Fibre = " + fibre + "," +
                                        "\t     Salt = " + salt +
                                        " where  ProductID = " + productID;
                                DatabaseManager.executeUpdate("db_statement", saveStatement);
                            }
                            else {
                                    // Insert path: the ID comes from IDGenerator for tblProduct
                                    // before the statement is built, and the same value keys the
                                    // nutrition row inserted next. New products are created with
                                    // Inactive set to 'F'.
                                    productID = IDGenerator.getID("tblProduct", "ID");
                                    // The column list and the values list are matched only by
                                    // position, so adding a field means adding it at the same
                                    // place in both.
                                    saveStatement = " insert into tblProduct" +
                                        "	(ID," +
                                        "	 ProductCode," +
                                        "	 ProductName," +
                                        "	 SupplierID," +
                                        "	 Inactive," +
                                        "	 BrandID," +
                                        "	 ProductCategoryID," +
                                        "	 AlcoholByVolume," +
                                        "	 AlcoholByVolumeOnLabel," +
                                        "	 VolumeOfLiquid," +
                                        "	 BottlesPerCase," +
                                        "	 CasesPerLayer," +
                                        "	 LayersPerPallet," +
                                        "	 CasesPerPallet," +
                                        "	 DutyStatusID," +
                                        "	 DutyTypeID," +
                                        "	 CaseDuty," +
                                        "	 CasePurchasePrice," +
                                        "	 RecommendedRetailPrice," +
                                        "	 VATTypeID," +
                                        "	 CountryOrRegion," +
                                        "	 GrapeVariety," +
                                        "	 Vintage," +
                                        "	 SpecifiedQuality," +
                                        "	 MinOrderQuantity," +
                                        "	 OrderMultiple," +
                                        "	 CommodityCode," +
                                        "	 BottleBarcode," +
                                        "	 CaseBarcode," +
                                        "	 SupplierCode," +
                                        "	 TaxTypeCode," +
                                        "	 ShelfLifeUnopened," +
                                        "	 ShelfLifeOpened," +
                                        "	 BottleHeight," +
                                        "	 BottleDepth," +
                                        "	 BottleLength," +
                                        "	 TotalFullWeightBottle," +
                                        "	 TotalEmptyWeightBottle," +
                                        "	 GlassWeightBottle," +
                                        "	 LabelWeightBottle," +
                                        "	 CorkWeightBottle," +
                                        "	 MetalCapsuleWeightBottle," +
                                        "	 PlasticCapsuleWeightBottle," +
                                        "	 CapWeightBottle," +
                                        "	 ClosureType," +
                                        "	 FrontLabelHeight," +
                                        "	 FrontLabelWidth," +
                                        "	 BackLabelWidth," +
                                        "	 LotNoPosition," +
                                        "	 JulianFormatLotNo," +
                                        "	 PregnancyLogo," +
                                        "	 DrinkResponsiblyMessage," +
                                        "	 GovernmentGuidelines," +
                                        "	 GiftBoxWidth," +
                                        "	 GiftBoxHeight," +
                                        "	 GiftBoxLength," +
                                        "	 GiftBoxCardboardWeight," +
                                        "	 GiftBoxWoodWeight," +
                                        "	 CaseWidth," +
                                        "	 CaseHeight," +
                                        "	 CaseLength," +
                                        "	 GrossCaseWeight," +
                                        "	 CartonWeight," +
                                        "	 FullPalletHeight," +
                                        "	 FullPalletWeight," +
                                        "	 ShrinkWrapWeight" +
                                        ") values (" +
                                        productID + "," +
                                        productCode + "," +
                                        productName + "," +
                                        supplierID + "," +
                                        "'F'," +
                                        brandID + "," +
                                        productCategoryID + "," +
                                        Params.round(alcoholByVolume, 2) + "," +
                                        Params.round(alcoholByVolumeOnLabel, 2) + "," +
                                        Params.round(volumeOfLiquid, 4) + "," +
                                        bottlesPerCase + "," +
                                        casesPerLayer + "," +
                                        layersPerPallet + "," +
                                        casesPerPallet + "," +
                                        dutyStatusID + "," +
                                        dutyTypeID + "," +
                                        Params.round(caseDuty, 2) + "," +
                                        Params.round(casePurchasePrice, 2) + "," +
                                        Params.round(recommendedRetailPrice, 2) + "," +
                                        vatTypeID + "," +
                                        countryOrRegion + "," +
                                        grapeVariety + "," +
                                        vintage + "," +
                                        specifiedQuality + "," +
                                        minOrderQuantity + "," +
                                        orderMultiple + "," +
                                        commodityCode + "," +
                                        bottleBarcode + "," +
                                        caseBarcode + "," +
                                        supplierCode + "," +
                                        taxTypeCode + "," +
                                        shelfLifeUnopened + "," +
                                        shelfLifeOpened + "," +
                                        bottleHeight + "," +
                                        bottleDepth + "," +
                                        bottleLength + "," +
                                        totalFullWeightBottle + "," +
                                        totalEmptyWeightBottle + "," +
                                        glassWeightBottle + "," +
                                        labelWeightBottle + "," +
                                        corkWeightBottle + "," +
                                        metalCapsuleWeightBottle + "," +
                                        plasticCapsuleWeightBottle + "," +
                                        capWeightBottle + "," +
                                        closureType + "," +
                                        frontLabelHeight + "," +
                                        frontLabelWidth + "," +
                                        backLabelWidth + "," +
                                        lotNoPosition + "," +
                                        julianFormatLotNo + "," +
                                        pregnancyLogo + "," +
                                        drinkResponsiblyMessage + "," +
                                        governmentGuidelines + "," +
                                        giftBoxWidth + "," +
                                        giftBoxHeight + "," +
                                        giftBoxLength + "," +
                                        giftBoxCardboardWeight + "," +
                                        giftBoxWoodWeight + "," +
                                        caseWidth + "," +
                                        caseHeight + "," +
                                        caseLength + "," +
                                        grossCaseWeight + "," +
                                        cartonWeight + "," +
                                        fullPalletHeight + "," +
                                        fullPalletWeight + "," +
                                        shrinkWrapWeight +
                                        ")";

                                DatabaseManager.executeUpdate("db_statement", saveStatement);
                                // The nutrition insert reuses productID from the product insert,
                                // and its column and values lists are likewise matched only by
                                // position.
                                saveStatement = " insert into tblProductNutrition" +
                                        "	(ProductID," +
                                        "    Vegetarian," +
                                        "	 Vegan," +
                                        "	 Coeliac," +
                                        "	 LactoseIntolerant," +
                                        "	 NutAllergy," +
                                        "	 SesameAllergy," +
                                        "	 Organic," +
                                        "	 Kosher," +
                                        "	 ContainsEgg," +
                                        "	 ContainsFish," +
                                        "	 ContainsCrustacean," +
                                        "	 ContainsMollusc," +
                                        "	 ContainsMilk," +
                                        "	 ContainsPeanut," +
                                        "	 ContainsTreeNut," +
                                        "	 ContainsSesameSeed," +
                                        "	 ContainsCelery," +
                                        "	 ContainsMustard," +
                                        "	 ContainsSoyabeans," +
                                        "	 ContainsSulphite," +
                                        "	 ContainsGluten," +
                                        "	 ContainsLupin," +
                                        "	 ContainsWheatRyeBarleyOats," +
                                        "	 ContainsMaize," +
                                        "	 ContainsAdditives," +
                                        "	 ContainsGMAdditives," +
                                        "	 ContainsArtificialFlavours," +
                                        "	 ContainsPreservatives," +
                                        "	 ContainsGlutamates," +
                                        "	 ContainsMRM," +
                                        "	 ContainsGMFoodstuffs," +
                                        "	 ContainsIrradiatedFoodstuffs," +
                                        "	 EnergyKCal," +
                                        "	 EnergyKJ," +
                                        "	 TotalFat," +
                                        "	 SaturatedFat," +
                                        "	 Carbohydrates," +
                                        "	 TotalSugars," +
                                        "	 Sodium," +
                                        "	 Protein," +
                                        "	 Fibre," +
                                        "	 Salt" +
                                        ") values (" +
                                        productID + "," +
                                        vegetarian + "," +
                                        vegan + "," +
                                        coeliac + "," +
                                        lactoseIntolerant + "," +
                                        nutAllergy + "," +
                                        sesameAllergy + "," +
                                        organic + "," +
                                        kosher + "," +
                                        containsEgg + "," +
                                        containsFish + "," +
                                        containsCrustacean + "," +
                                        containsMollusc + "," +
                                        containsMilk + "," +
                                        containsPeanut + "," +
                                        containsTreeNut + "," +
                                        containsSesameSeed + "," +
                                        containsCelery + "," +
                                        containsMustard + "," +
                                        containsSoyabeans + "," +
                                        containsSulphite + "," +
                                        containsGluten + "," +
                                        containsLupin + "," +
                                        containsWheatRyeBarleyOats + "," +
                                        containsMaize + "," +
                                        containsAdditives + "," +
                                        containsGMAdditives + "," +
                                        containsArtificialFlavours + "," +
                                        containsPreservatives + "," +
                                        containsGlutamates + "," +
                                        containsMRM + "," +
                                        containsGMFoodstuffs + "," +
                                        containsIrradiatedFoodstuffs + "," +
                                        energyKCal + "," +
                                        energyKJ + "," +
                                        totalFat + "," +
                                        saturatedFat + "," +
                                        carbohydrates + "," +
                                        totalSugars + "," +
                                        sodium + "," +
                                        protein + "," +
                                        fibre + "," +
                                        salt +
                                        ")";
                                // Last statement for the row; nothing in this method commits.
                                DatabaseManager.executeUpdate("db_statement", saveStatement);
                            }

                        }
                        catch (SQLException ex) {
                           // A failed save is logged with the SQL state and vendor code and the
                           // row is abandoned without a rollback, so a product statement that
                           // already ran stays in the open batch.
                           addLogEntry("Error on line " + (firstRowNumber + productCount + 1) + " - " + ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                           return;
                        }
                        catch (Exception ex) {
                           // Any other exception is logged with its message only, and the row is
                           // abandoned in the same way.
                           addLogEntry("Error on line " + (firstRowNumber + productCount + 1) + " - " + ex.getMessage());
                           return;
                        }

        }


        /**
         * Converts one cell to text. Formula cells are evaluated and their numeric or string
         * result used; string cells give their text; numeric cells with a date format and a valid
         * Excel date give the date in Params.dateFormat; other numbers are formatted with #.##, or
         * #.#### when column is 6 or 7. Blank, boolean and other types, and formulas yielding
         * them, give the empty string. column is the 1-based number passed by the caller.
         */
        private String getCellContents(Cell cell, int column) {
            String cellContents = "";
            // The date and amount fields are created on every call and used only as formatters;
            // the date field is set to the application's display format before use.
            LightDateField date = new LightDateField();
            date.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            LightAmountField amount = new LightAmountField();
            AmountFieldFormat format = new AmountFieldFormat();

            // The three type checks are separate ifs, but the cell's own type is formula here, so
            // the string and numeric checks that follow leave the evaluated result alone.
            if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
                // The evaluator computes the formula's current result without changing the cell's
                // stored type.
                CellValue cellValue = evaluator.evaluate(cell);
                if (cellValue.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                    amount.setAmount(cellValue.getNumberValue());
                    format.setFormatPattern("#.##");
                    // Because the caller passes column + 1, the values 6 and 7 select zero-based
                    // columns 5 and 6, the two ABV columns, for four decimals.
                    if (column == 6 || column == 7) {
                        format.setFormatPattern("#.####");
                    }
                    amount.setAmountFormat(format);
                    // The amount field renders the number with the chosen pattern, and its text is
                    // what the caller parses.
                    cellContents = amount.getText();
                }
                if (cellValue.getCellType() == Cell.CELL_TYPE_STRING) {
                    cellContents = cellValue.getStringValue();
                }
            }
            if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
                // String cells give their rich-text content as a plain string, without its
                // formatting runs.
                cellContents = cell.getRichStringCellValue().getString();
            }
            if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                // Both conditions are required: a date-formatted cell whose value is not a valid
                // Excel date falls through to number formatting. A date landing in a numeric
                // product column fails to parse and drops the row.
                if (DateUtil.isCellDateFormatted(cell) && DateUtil.isValidExcelDate(cell.getNumericCellValue())) {
                    date.setDate(DateUtil.getJavaDate(cell.getNumericCellValue()));
                    cellContents = date.getText();
                }
                else {
                    amount.setAmount(cell.getNumericCellValue());
                    format.setFormatPattern("#.##");
                    if (column == 6 || column == 7) {
                        format.setFormatPattern("#.####");
                    }
                    amount.setAmountFormat(format);
                    cellContents = amount.getText();
                }
            }
            // Starts as an empty string, which is what callers test to recognise a blank value.
            return cellContents;
        }


    }

    /**
     * Appends a line to the log on the event dispatch thread, so the worker can call it directly.
     * invokeLater runs tasks in the order posted, so lines appear in the order they were logged;
     * the parameter is final because the anonymous Runnable captures it.
     */
    private void addLogEntry(final String text) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                importLog.append(text + "\n");
            }
        });
    }


    /**
     * Shows the worker's failure message on the event dispatch thread, parented to Params.frame
     * rather than to the import window.
     */
    private void importException(final String exceptionMessage, final String exceptionTitle) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
            }
        });
     }


    /**
     * Restores the idle button state on the event dispatch thread at the end of each run.
     */
    private void importCompleted() {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                startImport.setEnabled(true);
                cancelImport.setEnabled(false);
            }
        });
     }


    /**
     * Copies productCount and numberOfProducts into finals on the calling worker thread, so the
     * queued task shows the values of that moment even after the worker has moved on.
     */
    private void setProgress() {
        final int count = productCount;
        final int total = numberOfProducts;
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The cast to double avoids integer division, which would give 0 until the last
                // row. The result is rounded to a whole percent: 37 of 150 gives 24.67, shown as
                // 25.
                Double progressPct = new Double(Math.round((double)count / total * 100));
                int progress = progressPct.intValue();
                // setString replaces the bar's default text with the same rounded value followed
                // by a percent sign.
                progressBar.setValue(progress);
                progressBar.setString(progress + "%");
                NumberFormat numberFormat = NumberFormat.getInstance();
                // NumberFormat.getInstance uses the default locale, so the counts get that
                // locale's grouping, such as 1,234 in an English locale.
                progressLabel.setText("    " + numberFormat.format(count) + " products processed [out of " + numberFormat.format(total) + "]");
            }
        });
     }


    /**
     * Sets the label directly, without posting to the event queue, so a caller must already be on
     * the event dispatch thread.
     */
    private void setProgressLabel(final String label) {
        progressLabel.setText(label);
     }

}
