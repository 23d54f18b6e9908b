/*
 * Imports customer rows from the first sheet of a spreadsheet the user picks into the customer,
 * address, contact, user, national account and products-stocked tables. The constructor shows a
 * modal file chooser, then a modal progress dialog; opening that dialog starts a worker thread,
 * and the constructor does not return until the dialog is closed. The worker reads the header row
 * to map product columns to product IDs, then processes each data row in turn, committing every
 * commitRate rows and once more at the end. The worker and the event thread share the row
 * counters, the progress widgets, the log area and a volatile cancel flag. All screen updates from
 * the worker are queued with EventQueue.invokeLater.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Vector;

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

/**
 * All of the work happens inside the constructor, so creating an instance runs the whole import
 * and blocks the caller until both modal dialogs have closed.
 */
public class ImportCustomers {

    /**
     * Only the Okay button sets this; it stays null after Cancel or after the chooser window is
     * closed, and then the constructor returns without importing.
     */
    private String customersFilename = null;
    private File customersFile = null;

    /**
     * Stays null until the progress dialog's windowOpened event creates and starts it, which is
     * why every listener checks it before calling cancel.
     */
    private ImportCustomersThread importCustomersThread = null;

    /**
     * The progress dialog and its widgets are built in progressDialog before the worker starts, so
     * the worker's queued runnables always find them in place.
     */
    private EscapeDialog dialog;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    /**
     * Grows only through appendLog, so every update runs on the event thread; messages begin with
     * a newline, which gives one entry per line.
     */
    private TextArea log = new TextArea(10, 5);
    private JButton cancelButton;

    /**
     * Set by the worker's init to the number of rows below the header; for example, a last row
     * index of 250 gives 250 data rows, which is the denominator of the progress percentage.
     */
    private int numberOfLines = 0;
    /**
     * Counts the rows handled so far, blank rows included. During row index r it equals r - 1,
     * which is how messages turn it into a 1-based sheet line with lineCount + 2.
     */
    private int lineCount = 0;
    /**
     * Rows per batch commit; commitCount counts rows since the last commit and goes back to 0
     * after each one.
     */
    private int commitRate = 100;
    private int commitCount = 0;

    private File exceptionFile = null;

    /**
     * Zero-based column index where the product flag columns begin. Header cells from this column
     * onward hold product codes, and entry column - firstProductCol of products describes that
     * column.
     */
    private static final int firstProductCol = 31;

    /**
     * Any exception from init or importCustomerData is passed on unchanged to the caller.
     */
    public ImportCustomers()
            throws Exception {
        // Blocks until the chooser dialog is disposed, because that dialog is modal.
        chooseFilename();

        if (customersFilename == null)
            return;

        // The worker's init builds this File again from customersFilename before opening it.
        customersFile = new File(customersFilename);

        try {
            init();
            // Shows the modal progress dialog and returns only once that dialog has been disposed
            // or closed.
            importCustomerData();
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Embeds a JFileChooser with its own buttons hidden in a modal dialog that has Okay and Cancel
     * on the right. Only a single file can be picked, and browsing starts in the Docs folder under
     * the working directory.
     */
    private void chooseFilename() {
        // Cleared first so that a value left from an earlier call cannot stand in for a fresh
        // choice.
        customersFilename = null;

        final EscapeDialog dialog = new EscapeDialog(Params.frame, "Import Customers", true);

        File directory = new File(System.getProperty("user.dir"), "Docs");
        final JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setMultiSelectionEnabled(false);
        // The chooser's own approve button is hidden, so the dialog's Okay button is the only way
        // to accept a file.
        fc.setControlButtonsAreShown(false);
        fc.setCurrentDirectory(directory);

        JButton okay = new JButton("Okay");
        okay.setMnemonic('O');
        okay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                File selectedFile = fc.getSelectedFile();
                // Pressing Okay with nothing selected shows an error and keeps the dialog open so
                // the user can try again.
                if (selectedFile == null) {
                    JOptionPane.showMessageDialog(Params.frame, "Please select a data file", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                customersFilename = fc.getSelectedFile().getPath();
                dialog.dispose();
            }
        });

        JButton cancel = new JButton("Cancel");
        cancel.setMnemonic('C');
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                dialog.dispose();
            }
        });

        JPanel buttonPanel = new JPanel();
        // Two rows and zero columns stack Okay above Cancel, with a 10-pixel gap between them.
        buttonPanel.setLayout(new GridLayout(2, 0, 10, 10));
        buttonPanel.add(okay);
        buttonPanel.add(cancel);

        JPanel buttonDetailPanel = new JPanel();
        buttonDetailPanel.setLayout(new BorderLayout());
        buttonDetailPanel.add(buttonPanel, BorderLayout.NORTH);
        buttonDetailPanel.setBorder(new EmptyBorder(12, 0, 0, 0));

        JPanel dialogPanel = new JPanel();
        dialogPanel.setLayout(new BorderLayout());
        dialogPanel.add(fc, BorderLayout.CENTER);
        dialogPanel.add(buttonDetailPanel, BorderLayout.EAST);
        dialogPanel.setBorder(new EmptyBorder(0, 0, 0, 10));

        // Both handlers do nothing, so closing the window by its frame behaves like Cancel and
        // leaves customersFilename null.
        dialog.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
            }

            public void windowClosing(WindowEvent e) {
            }
        });

        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(dialogPanel, BorderLayout.CENTER);
        dialog.pack();

        // getSize returns a copy, so the adjustments below only move the window and never resize
        // it. For example, on a 1920x1080 screen a 700x1200 dialog is treated as 540 high and
        // placed at (610, 270).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();
        if (dialogSize.height > screenSize.height)
            dialogSize.height = screenSize.height / 2;

        if (dialogSize.width > screenSize.width)
            dialogSize.width = screenSize.width;

        dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
        // Modal, so this call blocks until Okay or Cancel disposes the dialog.
        dialog.setVisible(true);
    }

    /**
     * Does nothing here; the workbook is opened and measured by the worker thread's own init.
     */
    private void init()
            throws Exception {
    }

    /**
     * Hands over to progressDialog; the import itself runs on the worker thread that the dialog
     * starts.
     */
    private void importCustomerData() {
        progressDialog();
    }

    /**
     * Opens exceptionFile in the desktop's default application when it is set. Any failure to open
     * it is shown to the user rather than thrown.
     */
    private void loadCompleted() {
        if (exceptionFile != null) {
            try {
                Desktop.getDesktop().open(exceptionFile);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * The worker is started from windowOpened rather than here, because setVisible on a modal
     * dialog blocks. Starting it there also guarantees the progress bar, label and log exist
     * before the worker touches them.
     */
    private void progressDialog() {
        dialog = new EscapeDialog(Params.frame, "Importing Customers", true);

        dialog.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                importCustomersThread = new ImportCustomersThread();
                importCustomersThread.start();
            }

            // Pressing the window's close button only raises the cancel flag; the worker stops
            // after finishing its current row.
            public void windowClosing(WindowEvent e) {
                if (importCustomersThread != null)
                    importCustomersThread.cancel();
            }

            // Also raised when loadException disposes the dialog, so after an error the flag is
            // cleared and run skips loadCompleted.
            public void windowClosed(WindowEvent e) {
                if (importCustomersThread != null)
                    importCustomersThread.cancel();
            }
        });

        // The range 0 to 100 matches the whole-number percentage that setProgress computes.
        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        progressBar.setPreferredSize(new Dimension(600, 25));
        progressBar.setStringPainted(true);

        progressLabel = new JLabel(" ");
        progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
        progressLabel.setForeground(Color.black);

        cancelButton = new JButton("Cancel");
        cancelButton.setMnemonic('C');
        cancelButton.setToolTipText("Cancel the importing of the file");
        // Cancel only sets a flag. The worker finishes the row it is on, leaves the loop, and
        // still makes its final commit, so rows already processed are kept.
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (importCustomersThread != null)
                    importCustomersThread.cancel();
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
        // pack sizes the dialog around the 600-pixel progress bar and the 10-row log area before
        // it is centred.
        dialog.pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();
        if (dialogSize.height > screenSize.height)
            dialogSize.height = screenSize.height / 2;

        if (dialogSize.width > screenSize.width)
            dialogSize.width = screenSize.width;

        dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
        // Blocks the constructor until the dialog is disposed, either by loadException or by the
        // user closing it.
        dialog.setVisible(true);
    }

    /**
     * Always runs on the event thread, queued by importCustomers. For example, lineCount 37 of 250
     * gives 14.8, which rounds to 15 and shows as "15%". The label reads "37 lines processed [out
     * of 250]", with digit grouping from the default locale.
     */
    private void setProgress() {
        // Never reached with numberOfLines at 0, because that happens only when the sheet has no
        // rows below the header and so the row loop does not run.
        Double progressPct = new Double(Math.round((double) lineCount / (double) numberOfLines * 100));
        int progress = progressPct.intValue();
        progressBar.setValue(progress);
        progressBar.setString(progress + "%");

        NumberFormat numberFormat = NumberFormat.getInstance();
        progressLabel.setText(
                "    " + numberFormat.format(lineCount) + " lines processed [out of " +
                        numberFormat.format(numberOfLines) + "]");
    }

    /**
     * Writes to the label directly, so unlike appendLog it must be called from the event thread.
     */
    private void setProgressLabel(String label) {
        progressLabel.setText(label);
    }

    /**
     * Queued on the event thread so the worker never touches the component itself. Each call
     * rereads and rewrites the whole text, so calls land in the order they were queued.
     */
    private void appendLog(final String text) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                log.setText(log.getText() + text);
            }
        });
    }

    /**
     * Disposing first fires windowClosed, which cancels the worker, and then the error box appears
     * over the main frame. The whole step is queued on the event thread, so it runs after any
     * updates already waiting there.
     */
    private void loadException(final String exceptionMessage, final String exceptionTitle) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                dialog.dispose();
                JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * Runs init, getProducts and importCustomers in that order. getProducts needs the sheet that
     * init opened, and importCustomers needs the product table that getProducts built.
     */
    class ImportCustomersThread extends Thread {

        /**
         * Volatile because cancel is called on the event thread while the worker reads the flag
         * after each row.
         */
        private volatile boolean keepRunning = true;
        private Workbook workBook = null;
        private Sheet workSheet = null;
        private FormulaEvaluator evaluator = null;

        /**
         * Set by createCustomer and then read by createContact for the same row, which is why
         * loadCustomer calls them in that order. A row with a contact but no customer name links
         * its contact to the last customer set, or to 0 before any has been.
         */
        private long customerID;
        /**
         * Holds one entry per header column from firstProductCol onward, blank columns included,
         * so an entry's position always matches its column.
         */
        private Vector<Product> products = new Vector<Product>();

        /**
         * If init failed, it has already reported the problem and workSheet is still null, so the
         * thread simply ends. An exception from the later steps disables Cancel and is reported
         * through loadException.
         */
        public void run() {
            try {
                init();
                if (workSheet == null)
                    return;
                getProducts();
                importCustomers();
            } catch (Exception ex) {
                cancelButton.setEnabled(false);
                loadException(ex.getMessage(), "Importing Customers");
            }

            // Skipped after a cancel, or once an error has disposed the dialog and so cleared the
            // flag.
            if (keepRunning)
                loadCompleted();
        }

        public void cancel() {
            keepRunning = false;
        }

        /**
         * WorkbookFactory reads both the older binary and the XML spreadsheet formats. Every
         * failure is reported here instead of being thrown, which leaves workSheet null for run to
         * check.
         */
        private void init()
                throws Exception {
            try {
                customersFile = new File(customersFilename);

                FileInputStream inputStream = new FileInputStream(customersFile);
                try {
                    workBook = WorkbookFactory.create(inputStream);
                } finally {
                    // The input stream is closed once the workbook is built, whether or not
                    // building it succeeded.
                    inputStream.close();
                }
                // getCellContents uses this evaluator to read the computed value of formula cells.
                evaluator = workBook.getCreationHelper().createFormulaEvaluator();
                workSheet = workBook.getSheetAt(0);

                // Row 0 holds the product codes, so the data starts at row 1. For example,
                // getLastRowNum 250 gives lastRowNumber 251 and 250 data rows.
                int firstRowNumber = 1;
                int lastRowNumber = workSheet.getLastRowNum() + 1;
                numberOfLines = lastRowNumber - firstRowNumber;

            } catch (FileNotFoundException fe) {
                loadException(fe.getMessage(), Params.applicationTitle + " - Importing Customers");
            } catch (IOException ioe) {
                loadException(ioe.getMessage(), Params.applicationTitle + " - Importing Customers");
            } catch (InvalidFormatException ife) {
                loadException(ife.getMessage(), Params.applicationTitle + " - Importing Customers");
            } catch (Exception ex) {
                loadException(ex.getMessage(), Params.applicationTitle + " - Importing Customers");
            }
        }

        /**
         * Reads row 0 from firstProductCol onward and resolves each product code to a product ID.
         */
        private void getProducts()
                throws Exception {
            Row productDetails = workSheet.getRow(0);
            Cell cell = null;

            // getLastCellNum is already one past the last cell, so adding 1 makes the loop visit
            // one more column. For example, cells up to index 40 give getLastCellNum 41, and the
            // loop covers 31 to 41 and makes 11 entries, the last from a null cell.
            int lastColumnNumber = productDetails.getLastCellNum() + 1;
            for (int column = firstProductCol; column < lastColumnNumber; column++) {
                cell = productDetails.getCell(column);
                if (cell == null) {
                    // An empty entry keeps the positions aligned, so a later column still maps to
                    // products.elementAt(column - firstProductCol).
                    products.addElement(new Product(0, ""));
                    continue;
                }

                // The second argument is a 1-based column number; getCellContents only treats
                // column 21 specially, which no product column can be.
                String productCode = getCellContents(cell, column + 1);
                long productID = 0;
                boolean productExists = false;

                // A code that is not found is logged and stored with ID 0, so a "Y" under it later
                // is ignored. A blank code is stored with ID 0 and not logged.
                if (!productCode.equals("")) {
                    String query =
                            " select ID" +
                                    " from   tblProduct" +
                                    " where  ProductCode = '" + StringManager.SQLStringFormat(productCode) + "'";

                    ResultSet resultSet;
                    try {
                        resultSet = DatabaseManager.executeQuery("db_statement", query);
                        if (resultSet.next()) {
                            productID = resultSet.getLong(1);
                            productExists = true;
                        }
                        resultSet.close();
                    } catch (SQLException ex) {
                        // Wraps the SQLException with its SQL state and vendor error code. The
                        // same wrapping is used for every database call in this class.
                        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " +
                                "Database error code:" + ex.getErrorCode());
                    }

                    if (!productExists)
                        appendLog("\nProduct code: " + productCode + " not found");
                }
                products.addElement(new Product(productID, productCode));
            }
        }

        /**
         * Processes rows 1 to getLastRowNum one at a time. A failing row stops the whole import
         * after rolling back only the rows since the last commit, so earlier batches remain saved.
         */
        private void importCustomers()
                throws Exception {
            int firstRowNumber = 1;
            int lastRowNumber = workSheet.getLastRowNum() + 1;

            for (int row = firstRowNumber; row < lastRowNumber; row++) {
                // getRow returns null for a row that was never written in the sheet, and
                // importCustomerData skips such rows.
                Row customerDetails = workSheet.getRow(row);

                try {
                    importCustomerData(customerDetails);
                } catch (Exception e) {
                    try {
                        // Rolls back the failing row and up to commitRate - 1 rows before it;
                        // errors from the rollback are ignored so the original error is still
                        // reported.
                        DatabaseManager.rollback("db");
                    } catch (Exception e1) {
                    }
                    loadException(
                            "Error on line " + (lineCount + firstRowNumber + 1) + " - " + e.getMessage(),
                            Params.applicationTitle + " - Import Customers");
                    return;
                }

                // Tested after the row is saved but before it is counted, so a row in progress
                // when Cancel is pressed is still committed below.
                if (keepRunning == false)
                    break;

                commitCount++;

                // With commitRate 100, rows 1 to 100 are committed together just after row 100,
                // then rows 101 to 200, and so on.
                if (commitCount == commitRate) {
                    DatabaseManager.commit("db");
                    commitCount = 0;
                }

                lineCount++;
                // The percentage is computed on the event thread from the shared counters when the
                // runnable runs, not when it is queued.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        setProgress();
                    }
                });

                // A sleep of at least 1 nanosecond after each row gives the event thread a chance
                // to repaint the progress.
                sleep(0, 1);
            }

            try {
                // Commits the rows left over after the last full batch, and any rows finished
                // before a cancel.
                DatabaseManager.commit("db");
            } catch (SQLException ex) {
                try {
                    DatabaseManager.rollback("db");
                } catch (Exception e1) {
                }
                loadException(
                        "Could not commit\n" + ex.getMessage() + " [" + ex.getSQLState() + "] " +
                                "Database error code:" + ex.getErrorCode(),
                        Params.applicationTitle + " - Import Customers");
                return;
            }

            // Reached only when the loop ran to the end without a cancel and the final commit
            // succeeded.
            if (keepRunning)
                loadCompleted();
        }

        /**
         * Turns one sheet row into field values, using a fixed column index for each field.
         * Columns 2, 27, 29 and 30 are not read. Blank text becomes null, so that the SQL built
         * later writes NULL for it.
         */
        private void importCustomerData(Row customerDetails)
                throws Exception {
            // A missing row is skipped, but importCustomers still counts it in lineCount.
            if (customerDetails == null)
                return;

            Cell cell = null;

            String nationalAccountName = null;
            String headOfficeOrSite = null;
            String customerName = null;
            String customerType = null;
            String addressLine1 = null;
            String addressLine2 = null;
            String addressLine3 = null;
            String addressTown = null;
            String addressCounty = null;
            String addressPostcode = null;
            String addressCountry = null;
            String phoneNumber = null;
            String faxNumber = null;
            String emailAddress = null;
            String website = null;
            String contactForenames = null;
            String contactSurname = null;
            String contactTelephone = null;
            String contactMobile = null;
            String contactEmailAddress = null;
            String contactPosition = null;
            String creditLimit = null;
            String notes = null;
            String salesRep = null;
            // Date fields stay empty unless a cell holds a date that setDate accepts. getText is
            // used below to tell whether one was set.
            LightDateField lastVisitedDate = new LightDateField();
            String wholesaleSupplier1 = null;
            String wholesaleSupplier2 = null;
            LightDateField activationMonthDate = new LightDateField();

            Vector<Long> productsStocked = new Vector<Long>();

            lastVisitedDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            activationMonthDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

            // Cells the sheet never created come back null and are skipped, which leaves that
            // field null.
            for (short column = customerDetails.getFirstCellNum(); column < customerDetails.getLastCellNum(); column++) {
                cell = customerDetails.getCell(column);
                if (cell == null)
                    continue;

                // Each field is trimmed only for the blank test; the value kept keeps any spaces
                // around it.
                if (column == 0) {
                    nationalAccountName = getCellContents(cell, column + 1);
                    if (nationalAccountName.trim().equals(""))
                        nationalAccountName = null;
                }

                if (column == 1) {
                    headOfficeOrSite = getCellContents(cell, column + 1);
                    if (headOfficeOrSite.trim().equals(""))
                        headOfficeOrSite = null;
                }

                if (column == 3) {
                    customerName = getCellContents(cell, column + 1);
                    if (customerName.trim().equals(""))
                        customerName = null;
                }

                if (column == 4) {
                    customerType = getCellContents(cell, column + 1);
                    if (customerType.trim().equals(""))
                        customerType = null;
                }

                if (column == 5) {
                    addressLine1 = getCellContents(cell, column + 1);
                    if (addressLine1.trim().equals(""))
                        addressLine1 = null;
                }

                if (column == 6) {
                    addressLine2 = getCellContents(cell, column + 1);
                    if (addressLine2.trim().equals(""))
                        addressLine2 = null;
                }

                if (column == 7) {
                    addressLine3 = getCellContents(cell, column + 1);
                    if (addressLine3.trim().equals(""))
                        addressLine3 = null;
                }

                if (column == 8) {
                    addressTown = getCellContents(cell, column + 1);
                    if (addressTown.trim().equals(""))
                        addressTown = null;
                }

                if (column == 9) {
                    addressCounty = getCellContents(cell, column + 1);
                    if (addressCounty.trim().equals(""))
                        addressCounty = null;
                }

                if (column == 10) {
                    addressPostcode = getCellContents(cell, column + 1);
                    if (addressPostcode.trim().equals(""))
                        addressPostcode = null;
                }

                if (column == 11) {
                    addressCountry = getCellContents(cell, column + 1);
                    if (addressCountry.trim().equals(""))
                        addressCountry = null;
                }

                if (column == 12) {
                    phoneNumber = getCellContents(cell, column + 1);
                    if (phoneNumber.trim().equals(""))
                        phoneNumber = null;
                }

                if (column == 13) {
                    emailAddress = getCellContents(cell, column + 1);
                    if (emailAddress.trim().equals(""))
                        emailAddress = null;
                }

                if (column == 14) {
                    contactForenames = getCellContents(cell, column + 1);
                    if (contactForenames.trim().equals(""))
                        contactForenames = null;
                }

                if (column == 15) {
                    contactSurname = getCellContents(cell, column + 1);
                    if (contactSurname.trim().equals(""))
                        contactSurname = null;
                }

                if (column == 16) {
                    contactTelephone = getCellContents(cell, column + 1);
                    if (contactTelephone.trim().equals(""))
                        contactTelephone = null;
                }

                if (column == 17) {
                    contactMobile = getCellContents(cell, column + 1);
                    if (contactMobile.trim().equals(""))
                        contactMobile = null;
                }

                if (column == 18) {
                    contactEmailAddress = getCellContents(cell, column + 1);
                    if (contactEmailAddress.trim().equals(""))
                        contactEmailAddress = null;
                }

                if (column == 19) {
                    contactPosition = getCellContents(cell, column + 1);
                    if (contactPosition.trim().equals(""))
                        contactPosition = null;
                }

                if (column == 20) {
                    creditLimit = getCellContents(cell, column + 1);
                    if (creditLimit.trim().equals(""))
                        creditLimit = null;
                }

                if (column == 21) {
                    notes = getCellContents(cell, column + 1);
                    if (notes.trim().equals(""))
                        notes = null;
                }

                if (column == 22) {
                    salesRep = getCellContents(cell, column + 1);
                    if (salesRep.trim().equals(""))
                        salesRep = null;
                }

                // A date that setDate rejects is logged with the 1-based sheet line, and the row
                // carries on importing.
                if (column == 23) {
                    String lastVisitedDt = getCellContents(cell, column + 1);
                    if (!lastVisitedDt.trim().equals(""))
                        try {
                            lastVisitedDate.setDate(lastVisitedDt);
                        } catch (Exception ex) {
                            appendLog("\nError on line " + (lineCount + 2) +
                                    " - Invalid last visited date: " + lastVisitedDt);
                        }
                }

                if (column == 24) {
                    website = getCellContents(cell, column + 1);
                    if (website.trim().equals(""))
                        website = null;
                }

                if (column == 25) {
                    wholesaleSupplier1 = getCellContents(cell, column + 1);
                    if (wholesaleSupplier1.trim().equals(""))
                        wholesaleSupplier1 = null;
                }

                if (column == 26) {
                    wholesaleSupplier2 = getCellContents(cell, column + 1);
                    if (wholesaleSupplier2.trim().equals(""))
                        wholesaleSupplier2 = null;
                }

                // Column 28 is read as a date in the same way as column 23 and feeds
                // ActivationMonthDate.
                if (column == 28) {
                    String activationMonthDt = getCellContents(cell, column + 1);
                    if (!activationMonthDt.trim().equals(""))
                        try {
                            activationMonthDate.setDate(activationMonthDt);
                        } catch (Exception ex) {
                            appendLog("\nError on line " + (lineCount + 2) +
                                    " - Invalid activation date month: " + activationMonthDt);
                        }
                }

                // Only columns that have a products entry are checked. With 11 entries that is
                // columns 31 to 41. A "Y" in any letter case adds that column's product ID, unless
                // the ID is 0.
                if (column >= firstProductCol &&
                        column <= (products.size() + firstProductCol - 1)) {
                    String productStocked = getCellContents(cell, column + 1);
                    if (productStocked.equalsIgnoreCase("Y")) {
                        // Position column - firstProductCol matches the order in which getProducts
                        // filled the vector, one entry per header column.
                        long productID = products.elementAt(column - firstProductCol).getID();
                        if (productID != 0)
                            productsStocked.addElement(productID);
                    }
                }
            }

            // A row with no text or dates is skipped without touching the database, even if it has
            // product "Y" flags, because productsStocked is not part of this test.
            if (nationalAccountName == null &&
                    headOfficeOrSite == null &&
                    customerName == null &&
                    customerType == null &&
                    addressLine1 == null &&
                    addressLine2 == null &&
                    addressLine3 == null &&
                    addressTown == null &&
                    addressCounty == null &&
                    addressPostcode == null &&
                    addressCountry == null &&
                    phoneNumber == null &&
                    faxNumber == null &&
                    emailAddress == null &&
                    website == null &&
                    contactForenames == null &&
                    contactSurname == null &&
                    contactPosition == null &&
                    contactTelephone == null &&
                    contactMobile == null &&
                    contactEmailAddress == null &&
                    creditLimit == null &&
                    notes == null &&
                    salesRep == null &&
                    lastVisitedDate.getText().equals("") &&
                    wholesaleSupplier1 == null &&
                    wholesaleSupplier2 == null &&
                    activationMonthDate.getText().equals(""))
                return;

            try {
                // getRowNum + 1 gives the 1-based sheet line of this row.
                loadCustomer(customerDetails.getRowNum() + 1,
                        nationalAccountName,
                        headOfficeOrSite,
                        customerName,
                        customerType,
                        addressLine1,
                        addressLine2,
                        addressLine3,
                        addressTown,
                        addressCounty,
                        addressPostcode,
                        addressCountry,
                        phoneNumber,
                        faxNumber,
                        emailAddress,
                        website,
                        creditLimit,
                        notes,
                        salesRep,
                        lastVisitedDate,
                        wholesaleSupplier1,
                        wholesaleSupplier2,
                        activationMonthDate,
                        contactForenames,
                        contactSurname,
                        contactPosition,
                        contactTelephone,
                        contactMobile,
                        contactEmailAddress,
                        productsStocked);
            } catch (Exception ex) {
                throw ex;
            }
        }

        /**
         * Creates or updates the customer only when a name is present, then the contact when
         * either name part is present. The customer must come first because createContact reads
         * the customerID it leaves.
         */
        private void loadCustomer(int rowNumber,
                                  String nationalAccountName,
                                  String headOfficeOrSite,
                                  String customerName,
                                  String customerType,
                                  String addressLine1,
                                  String addressLine2,
                                  String addressLine3,
                                  String addressTown,
                                  String addressCounty,
                                  String addressPostcode,
                                  String addressCountry,
                                  String phoneNumber,
                                  String faxNumber,
                                  String emailAddress,
                                  String website,
                                  String creditLimit,
                                  String notes,
                                  String salesRep,
                                  LightDateField lastVisitedDate,
                                  String wholesaleSupplier1,
                                  String wholesaleSupplier2,
                                  LightDateField activationMonthDate,
                                  String contactForenames,
                                  String contactSurname,
                                  String contactPosition,
                                  String contactTelephone,
                                  String contactMobile,
                                  String contactEmailAddress,
                                  Vector<Long> productsStocked)
                throws Exception {
            if (customerName != null && !customerName.equals(""))
                createCustomer(rowNumber,
                        nationalAccountName,
                        headOfficeOrSite,
                        customerName,
                        customerType,
                        addressLine1,
                        addressLine2,
                        addressLine3,
                        addressTown,
                        addressCounty,
                        addressPostcode,
                        addressCountry,
                        phoneNumber,
                        faxNumber,
                        emailAddress,
                        website,
                        creditLimit,
                        notes,
                        salesRep,
                        lastVisitedDate,
                        wholesaleSupplier1,
                        wholesaleSupplier2,
                        activationMonthDate,
                        productsStocked);

            if ((contactForenames != null && !contactForenames.equals("")) ||
                    (contactSurname != null && !contactSurname.equals("")))
                createContact(rowNumber,
                        contactForenames,
                        contactSurname,
                        contactPosition,
                        contactTelephone,
                        contactMobile,
                        contactEmailAddress);
        }

        /**
         * Finds or creates the customer, its address, its sales rep user, its wholesaler links and
         * its national account, then saves the products it stocks. The work runs in the current
         * transaction, which importCustomers commits or rolls back.
         */
        private void createCustomer(int rowNumber,
                                    String nationalAccountName,
                                    String headOfficeOrSite,
                                    String customerName,
                                    String customerType,
                                    String addressLine1,
                                    String addressLine2,
                                    String addressLine3,
                                    String addressTown,
                                    String addressCounty,
                                    String addressPostcode,
                                    String addressCountry,
                                    String phoneNumber,
                                    String faxNumber,
                                    String emailAddress,
                                    String website,
                                    String creditLimit,
                                    String notes,
                                    String salesRepName,
                                    LightDateField lastVisitedDate,
                                    String wholesaleSupplier1,
                                    String wholesaleSupplier2,
                                    LightDateField activationMonthDate,
                                    Vector<Long> productsStocked)
                throws Exception {
            String saveStatement = "";

            // "UK" in any letter case is stored as "United Kingdom". This happens before quoting,
            // so the full name is what gets quoted.
            if (addressCountry != null &&
                    !addressCountry.equals("") &&
                    addressCountry.equalsIgnoreCase("UK"))
                addressCountry = "United Kingdom";

            // Each non-empty value becomes a quoted SQL string literal here. A null stays null,
            // which Java string concatenation writes as the word null, read by SQL as NULL. For
            // example, a missing addressLine2 produces "Line2 = null".
            if (nationalAccountName != null && !nationalAccountName.equals(""))
                nationalAccountName = "'" + StringManager.SQLStringFormat(nationalAccountName) + "'";

            if (customerName != null && !customerName.equals(""))
                customerName = "'" + StringManager.SQLStringFormat(customerName) + "'";

            if (addressLine1 != null && !addressLine1.equals(""))
                addressLine1 = "'" + StringManager.SQLStringFormat(addressLine1) + "'";

            if (addressLine2 != null && !addressLine2.equals(""))
                addressLine2 = "'" + StringManager.SQLStringFormat(addressLine2) + "'";

            if (addressLine3 != null && !addressLine3.equals(""))
                addressLine3 = "'" + StringManager.SQLStringFormat(addressLine3) + "'";

            if (addressTown != null && !addressTown.equals(""))
                addressTown = "'" + StringManager.SQLStringFormat(addressTown) + "'";

            if (addressCounty != null && !addressCounty.equals(""))
                addressCounty = "'" + StringManager.SQLStringFormat(addressCounty) + "'";

            if (addressPostcode != null && !addressPostcode.equals(""))
                addressPostcode = "'" + StringManager.SQLStringFormat(addressPostcode) + "'";

            if (addressCountry != null && !addressCountry.equals(""))
                addressCountry = "'" + StringManager.SQLStringFormat(addressCountry) + "'";

            if (phoneNumber != null && !phoneNumber.equals(""))
                phoneNumber = "'" + StringManager.SQLStringFormat(phoneNumber) + "'";

            if (faxNumber != null && !faxNumber.equals(""))
                faxNumber = "'" + StringManager.SQLStringFormat(faxNumber) + "'";

            if (emailAddress != null && !emailAddress.equals(""))
                emailAddress = "'" + StringManager.SQLStringFormat(emailAddress) + "'";

            if (website != null && !website.equals(""))
                website = "'" + StringManager.SQLStringFormat(website) + "'";

            if (creditLimit != null && !creditLimit.equals(""))
                creditLimit = "'" + StringManager.SQLStringFormat(creditLimit) + "'";

            if (notes != null && !notes.equals(""))
                notes = "'" + StringManager.SQLStringFormat(notes) + "'";

            // Reset before the lookup so the value left from the previous row is never reused for
            // this customer.
            customerID = 0;
            long addressID = 0;
            boolean customerExists = false;

            // These are the defaults that new customers receive; apart from the fields set below,
            // an existing customer's update writes only a subset of them.
            int customerTypeID = 0;
            int customerTier = 0;
            String nationalAccount = "'F'";
            String archived = "'F'";
            String accountOnHold = "'F'";
            String collectOrders = "'F'";
            long headOfficeCustomerID = 0;
            int dutyStatusID = 0;
            int currencyID = 0;
            int priceListID = 0;
            String salesRep = null;
            long wholesalerCustomerID = 0;
            long wholesalerCustomerID2 = 0;

            if (customerType != null && !customerType.equals("")) {
                // The name is matched case-insensitively after trimming, against the parallel
                // arrays customerTypes and customerTypeIDs. A matched ID of 0 could not be told
                // apart from no match.
                for (int i = 0; i < Params.customerTypes.length; i++) {
                    if (Params.customerTypes[i].equalsIgnoreCase(customerType.trim())) {
                        customerTypeID = Params.customerTypeIDs[i];
                        break;
                    }
                }

                if (customerTypeID == 0)
                    throw new Exception("No matching customer type: " + customerType);

                // Matches by the quoted trading name and the type. The left join means a row
                // without a postcode matches on name and type alone. When several customers match,
                // only the first returned is used.
                String query =
                        " select tblCustomer.ID, " +
                                "       tblCustomer.AddressID" +
                                " from   tblCustomer left join tblAddress on" +
                                "     tblAddress.ID = tblCustomer.AddressID" +
                                " where  tblCustomer.TradingName = " + customerName +
                                " and    tblCustomer.CustomerTypeID = " + customerTypeID;

                // addressPostcode is already quoted at this point, so it is added as a literal.
                if (addressPostcode != null && !addressPostcode.equals(""))
                    query = query +
                            " and    tblAddress.Postcode = " + addressPostcode;

                ResultSet resultSet;
                try {
                    resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next()) {
                        customerID = resultSet.getLong(1);
                        addressID = resultSet.getLong(2);

                        customerExists = true;
                    }
                    resultSet.close();
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() +
                            " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
                }

                // New customer and address IDs come from IDGenerator; an existing customer keeps
                // both of its IDs, and its address row is updated below.
                if (!customerExists) {
                    customerID = IDGenerator.getID("tblCustomer", "ID");
                    addressID = IDGenerator.getID("tblAddress", "ID");
                }

                // The sales rep is looked up by UserName. When found, its UserID, quoted, is
                // stored on the customer; when not found, a new user is created below.
                if (salesRepName != null && !salesRepName.equals("")) {
                    boolean salesRepFound = false;

                    query =
                            " select UserID" +
                                    " from   tblUser" +
                                    " where  UserName = '" + StringManager.SQLStringFormat(salesRepName) + "'";

                    try {
                        resultSet = DatabaseManager.executeQuery("db_statement", query);
                        if (resultSet.next()) {
                            salesRep = resultSet.getString(1);
                            salesRepFound = true;

                            if (salesRep != null && !salesRep.equals(""))
                                salesRep = "'" + StringManager.SQLStringFormat(salesRep) + "'";
                        }

                        resultSet.close();
                    } catch (SQLException ex) {
                        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " +
                                "Database error code:" + ex.getErrorCode());
                    }

                    if (!salesRepFound) {
                        // User ID is the first word of the name, upper-cased
                        int idx = salesRepName.indexOf(" ");
                        // An index above 0 means there is a space after the first character. For
                        // example, "north team" gives the user ID "NORTH". A name with no space,
                        // or with a space only at the front, is upper-cased whole.
                        if (idx > 0)
                            salesRep = salesRepName.substring(0, idx).toUpperCase();
                        else
                            salesRep = salesRepName.toUpperCase();

                        salesRep = "'" + StringManager.SQLStringFormat(salesRep) + "'";
                        // salesRepName is quoted only in this branch, where it is written as the
                        // new user's UserName.
                        salesRepName = "'" + StringManager.SQLStringFormat(salesRepName) + "'";
                        // No password until one is set in the user's details, so nobody can log on as the new rep
                        String password = null;

                        // The new user gets UserTypeID 0 and no email or line manager. salesRep,
                        // now holding the derived ID, is what the customer row stores.
                        saveStatement =
                                " insert into tblUser" +
                                        "   (UserID," +
                                        "    UserName," +
                                        "    Password," +
                                        "    EmailAddress," +
                                        "    LineManager," +
                                        "    UserTypeID)" +
                                        " values (" +
                                        salesRep + "," +
                                        salesRepName + "," +
                                        password + "," +
                                        null + "," +
                                        null + "," +
                                        0 +
                                        ")";
                        try {
                            DatabaseManager.executeUpdate("db_statement", saveStatement);
                        } catch (SQLException ex) {
                            throw new Exception(ex.getMessage() +
                                    " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
                        }
                    }
                }

                // Wholesalers must already exist as customers with CustomerTypeID 1 whose trading
                // name matches the trimmed text. If none matches, the error is logged and the ID
                // stays 0.
                if (wholesaleSupplier1 != null && !wholesaleSupplier1.equals("")) {
                    boolean wholesaleSupplier1Found = false;

                    query =
                            " select ID" +
                                    " from   tblCustomer" +
                                    " where  TradingName = '" + StringManager.SQLStringFormat(wholesaleSupplier1.trim()) + "'" +
                                    " and    CustomerTypeID = " + 1;

                    try {
                        resultSet = DatabaseManager.executeQuery("db_statement", query);
                        if (resultSet.next()) {
                            wholesalerCustomerID = resultSet.getLong(1);
                            wholesaleSupplier1Found = true;
                        }

                        resultSet.close();
                    } catch (SQLException ex) {
                        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " +
                                "Database error code:" + ex.getErrorCode());
                    }

                    if (!wholesaleSupplier1Found)
                        appendLog("\nError on line " + (lineCount + 2) +
                                " - No wholesale customer found: " + wholesaleSupplier1.trim());
                }

                if (wholesaleSupplier2 != null && !wholesaleSupplier2.equals("")) {
                    boolean wholesaleSupplier2Found = false;

                    query =
                            " select ID" +
                                    " from   tblCustomer" +
                                    " where  TradingName = '" + StringManager.SQLStringFormat(wholesaleSupplier2.trim()) + "'" +
                                    " and    CustomerTypeID = " + 1;

                    try {
                        resultSet = DatabaseManager.executeQuery("db_statement", query);
                        if (resultSet.next()) {
                            wholesalerCustomerID2 = resultSet.getLong(1);
                            wholesaleSupplier2Found = true;
                        }

                        resultSet.close();
                    } catch (SQLException ex) {
                        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " +
                                "Database error code:" + ex.getErrorCode());
                    }

                    if (!wholesaleSupplier2Found)
                        appendLog("\nError on line " + (lineCount + 2) +
                                " - No wholesale customer found: " + wholesaleSupplier2.trim());
                }

                // The customer is flagged as a national account as soon as a name is given,
                // whether or not a match is found below. nationalAccountName is already quoted
                // here, so log messages show it in quotes.
                if (nationalAccountName != null && !nationalAccountName.equals("")) {
                    nationalAccount = "'T'";
                    long nationalAccountID = 0;
                    boolean nationalAccountFound = false;
                    long nationalAccountHOCustomerID = 0;

                    query =
                            " select ID," +
                                    "        HOCustomerID" +
                                    " from   tblNationalAccount" +
                                    " where  Name = " + nationalAccountName;

                    try {
                        resultSet = DatabaseManager.executeQuery("db_statement", query);
                        if (resultSet.next()) {
                            nationalAccountID = resultSet.getLong(1);
                            nationalAccountHOCustomerID = resultSet.getLong(2);
                            nationalAccountFound = true;
                        }

                        resultSet.close();
                    } catch (SQLException ex) {
                        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " +
                                "Database error code:" + ex.getErrorCode());
                    }

                    // A found account with a head office customer points the account at this
                    // customer. A found account with any other type copies the account's head
                    // office onto this customer. So head office rows should come earlier in the
                    // sheet than their sites.
                    if (nationalAccountFound)
                        if (customerTypeID == Params.customerType_HO) {
                            saveStatement =
                                    " update tblNationalAccount" +
                                            " set    HOCustomerID = " + customerID +
                                            " where  ID = " + nationalAccountID;
                            try {
                                DatabaseManager.executeUpdate("db_statement", saveStatement);
                            } catch (SQLException ex) {
                                throw new Exception(ex.getMessage() +
                                        " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
                            }
                        } else
                            headOfficeCustomerID = nationalAccountHOCustomerID;
                    else if (customerTypeID == Params.customerType_HO) {
                        nationalAccountID = IDGenerator.getID("tblNationalAccount", "ID");

                        saveStatement =
                                " insert into tblNationalAccount" +
                                        "   (ID," +
                                        "    Name," +
                                        "    HOCustomerID," +
                                        "    AccountManager," +
                                        "    Active," +
                                        "    Notes)" +
                                        " values (" +
                                        nationalAccountID + "," +
                                        nationalAccountName + "," +
                                        customerID + "," +
                                        null + "," +
                                        "'T'," +
                                        null +
                                        ")";
                        try {
                            DatabaseManager.executeUpdate("db_statement", saveStatement);
                        } catch (SQLException ex) {
                            throw new Exception(ex.getMessage() +
                                    " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
                        }
                    } else
                        appendLog("\nError on line " + (lineCount + 2) +
                                " - No matching national account: " + nationalAccountName);
                }

                // An existing customer's address is overwritten with the sheet values. Blank cells
                // set their columns to NULL rather than keeping the stored value.
                if (customerExists) {
                    saveStatement =
                            " update tblAddress" +
                                    " set    Line1 = " + addressLine1 + "," +
                                    "        Line2 = " + addressLine2 + "," +
                                    "        Line3 = " + addressLine3 + "," +
                                    "        Town = " + addressTown + "," +
                                    "        County = " + addressCounty + "," +
                                    "        Postcode = " + addressPostcode + "," +
                                    "        Country = " + addressCountry +
                                    " where  ID = " + addressID;
                    try {
                        DatabaseManager.executeUpdate("db_statement", saveStatement);
                    } catch (SQLException ex) {
                        throw new Exception(ex.getMessage() +
                                " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
                    }

                    // Every listed column is replaced from the sheet. Blank text becomes NULL, and
                    // a rep, head office or wholesaler that was not resolved becomes 0 or NULL.
                    saveStatement =
                            " update tblCustomer" +
                                    " set    CustomerTypeID = " + customerTypeID + "," +
                                    "        Telephone = " + phoneNumber + "," +
                                    // The sheet has no fax column: a stored fax is replaced only by one read from it
                                    (faxNumber == null ? "" : "\t Fax = " + faxNumber + ",") +
                                    "\t EmailAddress = " + emailAddress + "," +
                                    "        CreditLimit = " + creditLimit + "," +
                                    "        SalesRep = " + salesRep + "," +
                                    "        HOCustomerID = " + headOfficeCustomerID + "," +
                                    "        WholesalerCustomerID = " + wholesalerCustomerID + "," +
                                    "        WholesalerCustomerID2 = " + wholesalerCustomerID2 + "," +
                                    "        LastVisitedDate = " + lastVisitedDate.getDBDate() + "," +
                                    "        ActivationMonthDate = " + activationMonthDate.getDBDate() + "," +
                                    "        NationalAccount = " + nationalAccount + "," +
                                    "        Notes = " + notes +
                                    " where  ID = " + customerID;
                    try {
                        DatabaseManager.executeUpdate("db_statement", saveStatement);
                        // Called with the customer ID after the customer row is saved, both here
                        // and after an insert.
                        ImportCustomerSalesReps.addCustomerSalesRep(customerID);
                    } catch (SQLException ex) {
                        throw new Exception(ex.getMessage() +
                                " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
                    }
                } else {
                    // The address is inserted before the customer row, which refers to it through
                    // AddressID.
                    saveStatement =
                            " insert into tblAddress" +
                                    "   (ID," +
                                    "    Line1," +
                                    "    Line2," +
                                    "    Line3," +
                                    "    Town," +
                                    "    County," +
                                    "    Postcode," +
                                    "    Country)" +
                                    " values (" +
                                    addressID + "," +
                                    addressLine1 + "," +
                                    addressLine2 + "," +
                                    addressLine3 + "," +
                                    addressTown + "," +
                                    addressCounty + "," +
                                    addressPostcode + "," +
                                    addressCountry + ")";
                    try {
                        DatabaseManager.executeUpdate("db_statement", saveStatement);
                    } catch (SQLException ex) {
                        throw new Exception(ex.getMessage() +
                                " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
                    }


                    // Stamped with the current date in the configured database date format, on new
                    // customers only.
                    LightDateField createdDate = new LightDateField();
                    createdDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
                    createdDate.setDate(Params.getCurrentDate());

                    // The insert starts the customer as active, with tier, duty status, currency,
                    // price list and AddressTypeID all 0, and not archived, on hold or collecting
                    // orders.
                    saveStatement =
                            " insert into tblCustomer" +
                                    "   (ID," +
                                    "    TradingName," +
                                    "    CustomerTypeID," +
                                    "    CustomerTierID," +
                                    "    CustomerStatusID," +
                                    "    NationalAccount," +
                                    "    Archived," +
                                    "    SalesRep," +
                                    "    HOCustomerID," +
                                    "    WholesalerCustomerID," +
                                    "    WholesalerCustomerID2," +
                                    "    AddressTypeID," +
                                    "    AddressID," +
                                    "    Telephone," +
                                    "    Fax," +
                                    "    EmailAddress," +
                                    "    AccountOnHold," +
                                    "    CollectOrders," +
                                    "    DutyStatusID," +
                                    "    SalesOrderCurrencyID," +
                                    "    PriceListID," +
                                    "    CreditLimit," +
                                    "    LastVisitedDate," +
                                    "    ActivationMonthDate," +
                                    "    CreatedDate," +
                                    "    Notes)" +
                                    " values (" +
                                    customerID + "," +
                                    customerName + "," +
                                    customerTypeID + "," +
                                    customerTier + "," +
                                    Params.customerStatus_ACTIVE + "," +
                                    nationalAccount + "," +
                                    archived + "," +
                                    salesRep + "," +
                                    headOfficeCustomerID + "," +
                                    wholesalerCustomerID + "," +
                                    wholesalerCustomerID2 + "," +
                                    0 + "," +
                                    addressID + "," +
                                    phoneNumber + "," +
                                    faxNumber + "," +
                                    emailAddress + "," +
                                    accountOnHold + "," +
                                    collectOrders + "," +
                                    dutyStatusID + "," +
                                    currencyID + "," +
                                    priceListID + "," +
                                    creditLimit + "," +
                                    lastVisitedDate.getDBDate() + "," +
                                    activationMonthDate.getDBDate() + "," +
                                    createdDate.getDBDate() + "," +
                                    notes +
                                    ")";
                    try {
                        DatabaseManager.executeUpdate("db_statement", saveStatement);
                        ImportCustomerSalesReps.addCustomerSalesRep(customerID);
                    } catch (SQLException ex) {
                        throw new Exception(ex.getMessage() +
                                " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
                    }
                }

                // Each product is linked only when no link exists yet, so importing the same sheet
                // again adds no duplicates.
                if (!productsStocked.isEmpty())
                    for (int i = 0; i < productsStocked.size(); i++) {
                        long productID = productsStocked.elementAt(i);
                        boolean productStockedFound = false;

                        query =
                                " select 0" +
                                        " from   tblCustomerProductStocked" +
                                        " where  CustomerID = " + customerID +
                                        " and    ProductID = " + productID;

                        try {
                            resultSet = DatabaseManager.executeQuery("db_statement", query);
                            if (resultSet.next())
                                productStockedFound = true;
                            resultSet.close();
                        } catch (SQLException ex) {
                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " +
                                    "Database error code:" + ex.getErrorCode());
                        }

                        if (!productStockedFound) {
                            // The link ID is numbered per customer. A customer with links 1 and 2
                            // gets 3, and a customer's first link gets coalesce(null, 0) + 1 = 1.
                            saveStatement =
                                    " insert into tblCustomerProductStocked" +
                                            "   (CustomerID, ID," +
                                            "    ProductID," +
                                            "    ListingTypeID)" +
                                            " values (" +
                                            customerID + ",(select coalesce(max(ID),0)+1 from tblCustomerProductStocked where CustomerID = " + customerID + ")," +
                                            productID + "," +
                                            0 +
                                            ")";
                            try {
                                DatabaseManager.executeUpdate("db_statement", saveStatement);
                            } catch (SQLException ex) {
                                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " +
                                        "Database error code:" + ex.getErrorCode());
                            }
                        }
                    }
            } else
                throw new Exception("No customer type");
        }

        /**
         * Attaches a contact to the customer whose ID is in customerID, reusing a contact with the
         * same forenames and surname, and sets its position through tblCustomerContact.
         */
        private void createContact(int rowNumber,
                                   String contactForenames,
                                   String contactSurname,
                                   String contactPosition,
                                   String contactTelephone,
                                   String contactMobile,
                                   String contactEmailAddress)
                throws Exception {
            String saveStatement = "";

            // Quoted the same way as in createCustomer, so absent values reach the SQL as NULL.
            if (contactForenames != null && !contactForenames.equals(""))
                contactForenames = "'" + StringManager.SQLStringFormat(contactForenames) + "'";

            if (contactSurname != null && !contactSurname.equals(""))
                contactSurname = "'" + StringManager.SQLStringFormat(contactSurname) + "'";

            if (contactPosition != null && !contactPosition.equals(""))
                contactPosition = "'" + StringManager.SQLStringFormat(contactPosition) + "'";

            if (contactTelephone != null && !contactTelephone.equals(""))
                contactTelephone = "'" + StringManager.SQLStringFormat(contactTelephone) + "'";

            if (contactMobile != null && !contactMobile.equals(""))
                contactMobile = "'" + StringManager.SQLStringFormat(contactMobile) + "'";

            if (contactEmailAddress != null && !contactEmailAddress.equals(""))
                contactEmailAddress = "'" + StringManager.SQLStringFormat(contactEmailAddress) + "'";

            int contactPositionID = 0;

            // The position is matched by exact name; a new position is created when there is no
            // match. A contact without a position keeps contactPositionID 0.
            if (contactPosition != null && !contactPosition.equals("")) {
                String query = " select ID" +
                        " from   tblContactPosition" +
                        " where  Name = " + contactPosition;
                ResultSet resultSet;
                try {
                    resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next())
                        contactPositionID = resultSet.getInt(1);
                    resultSet.close();
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() +
                            " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
                }

                if (contactPositionID == 0) {
                    contactPositionID = (int) IDGenerator.getID("tblContactPosition", "ID");
                    saveStatement = " insert into tblContactPosition" +
                            "   (ID," +
                            "    Name)" +
                            " values (" +
                            contactPositionID + "," +
                            contactPosition +
                            ")";
                    try {
                        DatabaseManager.executeUpdate("db_statement", saveStatement);
                    } catch (SQLException ex) {
                        throw new Exception(ex.getMessage() +
                                " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
                    }
                }
            }

            long contactID = 0;
            boolean contactExists = false;

            // A missing name part is tested with "is null" because "= null" matches no rows in
            // SQL. For example, forenames 'A' with no surname gives "Forenames = 'A' and Surname
            // is null".
            String query =
                    " select ID" +
                            " from   tblContact" +
                            " where  ParentID = " + customerID +
                            " and    ParentType = " + Params.entity_CUSTOMER +
                            " and    Forenames " + (contactForenames == null ? "is null" : "= " + contactForenames) +
                            " and    Surname " + (contactSurname == null ? "is null" : "= " + contactSurname);
            ResultSet resultSet;
            try {
                resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    contactID = resultSet.getInt(1);

                    contactExists = true;
                }
                resultSet.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() +
                        " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
            }

            // An existing contact keeps its name; only its phone, mobile and email are replaced,
            // blanks becoming NULL. Its position link is updated too, to 0 when no position was
            // given.
            if (contactExists) {
                saveStatement =
                        " update tblContact" +
                                " set    Telephone = " + contactTelephone + "," +
                                "        Mobile = " + contactMobile + "," +
                                "        EmailAddress = " + contactEmailAddress +
                                " where  ID = " + contactID;
                try {
                    DatabaseManager.executeUpdate("db_statement", saveStatement);
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() +
                            " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
                }

                saveStatement =
                        " update tblCustomerContact" +
                                " set    ContactPositionID = " + contactPositionID +
                                " where  CustomerID = " + customerID +
                                " and    ContactID = " + contactID;
                try {
                    DatabaseManager.executeUpdate("db_statement", saveStatement);
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() +
                            " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
                }
            } else {
                // A new contact is inserted first and then linked to the customer, because the
                // link row refers to the new contact ID.
                contactID = IDGenerator.getID("tblContact", "ID");

                saveStatement =
                        " insert into tblContact" +
                                "   (ID," +
                                "    ParentID," +
                                "    ParentType," +
                                "    Forenames," +
                                "    Surname, " +
                                "    Telephone," +
                                "    Mobile," +
                                "    EmailAddress)" +
                                " values (" +
                                contactID + "," +
                                customerID + "," +
                                Params.entity_CUSTOMER + "," +
                                contactForenames + "," +
                                contactSurname + "," +
                                contactTelephone + "," +
                                contactMobile + "," +
                                contactEmailAddress +
                                ")";
                try {
                    DatabaseManager.executeUpdate("db_statement", saveStatement);
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() +
                            " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
                }

                saveStatement =
                        " insert into tblCustomerContact" +
                                "   (CustomerID," +
                                "    ContactID," +
                                "    ContactPositionID)" +
                                " values (" +
                                customerID + "," +
                                contactID + "," +
                                contactPositionID +
                                ")";
                try {
                    DatabaseManager.executeUpdate("db_statement", saveStatement);
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() +
                            " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
                }
            }
        }

        /**
         * Returns the text of any cell, and "" for cells it does not handle, such as blank,
         * boolean or error cells. The column argument is 1-based and only changes how plain
         * numbers are formatted.
         */
        private String getCellContents(Cell cell, int column) {
            String cellContents = "";
            LightDateField date = new LightDateField();
            date.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            LightAmountField amount = new LightAmountField();
            AmountFieldFormat format = new AmountFieldFormat();

            // Formula cells use the evaluated result, and only number and text results are kept.
            // The later checks test the cell's own type, which is still formula, so they do not
            // overwrite this text.
            if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
                CellValue cellValue = evaluator.evaluate(cell);

                if (cellValue.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                    amount.setAmount(cellValue.getNumberValue());
                    // Evaluated numbers use pattern "#", while plain number cells below use
                    // "#.##".
                    format.setFormatPattern("#");
                    amount.setAmountFormat(format);
                    cellContents = amount.getText();
                }

                if (cellValue.getCellType() == Cell.CELL_TYPE_STRING)
                    cellContents = cellValue.getStringValue();
            }

            if (cell.getCellType() == Cell.CELL_TYPE_STRING)
                cellContents = cell.getRichStringCellValue().getString();

            if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                // A number only counts as a date when its cell has a date format and the value is
                // a valid spreadsheet date. It is then rendered in the application's display date
                // format.
                if (DateUtil.isCellDateFormatted(cell) && DateUtil.isValidExcelDate(cell.getNumericCellValue())) {
                    date.setDate(DateUtil.getJavaDate(cell.getNumericCellValue()));
                    cellContents = date.getText();
                } else {
                    amount.setAmount(cell.getNumericCellValue());
                    format.setFormatPattern("#.##");
                    amount.setAmountFormat(format);

                    // Column 21 in 1-based terms is sheet index 20, the credit limit, so a plain
                    // number there gets a pound sign in front.
                    if (column == 21)
                        cellContents = "\u00a3" + amount.getText();
                    else
                        cellContents = amount.getText();
                }
            }

            return cellContents;
        }
    }

    /**
     * One header column's product. An ID of 0 marks a blank or unmatched code, which
     * importCustomerData skips.
     */
    class Product {

        private long ID;
        private String productCode;

        /**
         * Leaves the ID at 0 and the code null.
         */
        Product() {
        }

        Product(long ID, String productCode) {
            this.ID = ID;
            this.productCode = productCode;
        }

        public long getID() {
            return ID;
        }

        public String getProductCode() {
            return productCode;
        }
    }
}
