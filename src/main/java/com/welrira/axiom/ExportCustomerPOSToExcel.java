/*
 * Lets the user filter customer POS records by sent-date range, brand, product category and an
 * overdue-only flag, then writes the matching rows from the database into an Excel workbook with
 * one worksheet per brand. The constructor loads the brand and category lookup lists and then
 * builds and shows the dialog. Start creates a WriteFileThread, whose constructor turns the
 * current filter values into a SQL where clause. The thread's run counts the matching rows, writes
 * them sheet by sheet while setProgress pushes progress to the event thread, saves the file, and
 * finally closes the dialog and opens the file. Cancel and closing the window only set a flag that
 * the thread checks before writing each row.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.LightDateField;
import com.welrira.utils.EscapeDialog;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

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
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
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
 * Holds the dialog, its filter controls, the lookup lists and the progress counters; the inner
 * WriteFileThread reads the controls and lists, and updates numberOfRecords, recordCount and
 * exportFile, which the outer methods then use.
 */
public class ExportCustomerPOSToExcel {

    private EscapeDialog dialog;

    /**
     * The filter controls are created with the object but only configured and laid out in
     * createDialog; WriteFileThread reads their values when it is built, so a change made after
     * Start does not affect the running export.
     */
    private JDateChooser dateFromParam = new JDateChooser();
    private JDateChooser dateToParam = new JDateChooser();
    private AutoCompleteComboBox brandParam = new AutoCompleteComboBox(new Vector<String>());
    private AutoCompleteComboBox productCategoryParam = new AutoCompleteComboBox(new Vector<String>());
    private JCheckBox overDueItemsOnlyParam = new JCheckBox("", false);

    private JButton start = new JButton("Start");
    private JButton cancel = new JButton("Cancel");
    private JProgressBar progressBar;
    private JLabel progressLabel;
    /**
     * numberOfRecords is set by the thread's count query and recordCount is increased once per
     * written row; setProgress divides the second by the first to get the percentage.
     */
    private int numberOfRecords = 0;
    private int recordCount = 0;

    /**
     * The ID and name vectors for each lookup are parallel: position i of one matches position i
     * of the other, and position 0 always holds the blank entry with ID 0 that stands for no
     * filter.
     */
    private Vector<Integer> brandIDs = new Vector<Integer>();
    private Vector<String> brandNames = new Vector<String>();
    private Vector<Integer> productCategoryIDs = new Vector<Integer>();
    private Vector<String> productCategoryNames = new Vector<String>();

    /**
     * Stays null until the first Start, so every listener checks for null before cancelling; after
     * that it refers to the latest thread, finished or not.
     */
    private WriteFileThread writeFileThread = null;
    /**
     * Set by createFile from Params.getReportFile and read by exportCompleted to open the finished
     * workbook.
     */
    private File exportFile = null;

    /**
     * Constructor
     */

    public ExportCustomerPOSToExcel() {
        // Both lookups are loaded before the dialog is built. If loading brands fails, categories
        // are not loaded either; a combo box whose load failed keeps the empty list it was created
        // with, and the dialog is still shown after the error message.
        try {
            getBrands();
            getProductCategories();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        createDialog();
    }

    /**
     * Create Export Dialog
     */

    private void createDialog() {
        dialog = new EscapeDialog(Params.frame, "Customer POS", false);
        // Both closing and closed cancel the export; cancel only clears a flag, so calling it
        // twice, or after the thread has finished, is harmless.
        dialog.addWindowListener(new WindowAdapter() {

            public void windowOpened(WindowEvent e) {
            }

            public void windowClosing(WindowEvent e) {
                if (writeFileThread != null) {
                    writeFileThread.cancel();
                }
            }

            public void windowClosed(WindowEvent e) {
                if (writeFileThread != null) {
                    writeFileThread.cancel();
                }
            }

        });

        // Each date chooser gets null and today buttons, so a date can be cleared, and a blank
        // date means no bound on that side of the range.
        dateFromParam.getJCalendar().setNullDateButtonVisible(true);
        dateFromParam.getJCalendar().setTodayButtonVisible(true);
        dateFromParam.setPreferredSize(new Dimension(140, 20));
        ((JTextFieldDateEditor) dateFromParam.getDateEditor()).addFocusListener(new FocusAdapter() {

            // When the typed text loses focus it is parsed with Params.getDate and written back as
            // a date; if parsing throws, the message is shown and focus returns to the field so
            // the user must correct it.
            public void focusLost(FocusEvent evt) {
                JTextFieldDateEditor dateField = (JTextFieldDateEditor) evt.getSource();
                try {
                    dateField.setDate(Params.getDate(dateField.getText()));
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    dateField.requestFocus();
                }
            }

        });

        dateToParam.getJCalendar().setNullDateButtonVisible(true);
        dateToParam.getJCalendar().setTodayButtonVisible(true);
        dateToParam.setPreferredSize(new Dimension(140, 20));
        ((JTextFieldDateEditor) dateToParam.getDateEditor()).addFocusListener(new FocusAdapter() {

            public void focusLost(FocusEvent evt) {
                JTextFieldDateEditor dateField = (JTextFieldDateEditor) evt.getSource();
                try {
                    dateField.setDate(Params.getDate(dateField.getText()));
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    dateField.requestFocus();
                }
            }

        });

        brandParam.setEditable(true);
        brandParam.setBackground(Color.white);
        brandParam.setStrict(true);
        productCategoryParam.setEditable(true);
        productCategoryParam.setBackground(Color.white);
        productCategoryParam.setStrict(true);

        // The bar runs from 0 to 100 because setProgress feeds it a whole percentage, and the
        // painted string shows that same number with a percent sign.
        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        progressBar.setPreferredSize(new Dimension(500, 25));
        progressBar.setStringPainted(true);
        // A single space rather than an empty string keeps the label's height when it is first
        // packed, so the layout does not shift once progress text arrives.
        progressLabel = new JLabel(" ");
        progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
        progressLabel.setForeground(Color.black);

        start.setMnemonic('S');
        start.setPreferredSize(new Dimension(80, 25));
        // startExport runs on the event thread; any exception it raises is shown in a message box,
        // and the dialog stays open.
        start.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    startExport();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }

        });

        cancel.setMnemonic('C');
        cancel.setPreferredSize(new Dimension(80, 25));
        // Cancelling stops the thread at its next row check and closes the dialog right away
        // without waiting for the thread to notice.
        cancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (writeFileThread != null) {
                    writeFileThread.cancel();
                }
                dialog.dispose();
            }

        });

        JPanel datePanel = new JPanel();
        datePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
        datePanel.add(dateFromParam);
        datePanel.add(new JLabel("    To: "));
        datePanel.add(dateToParam);
        JPanel brandPanel = new JPanel();
        brandPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
        brandPanel.add(brandParam);
        JPanel productCategoryPanel = new JPanel();
        productCategoryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
        productCategoryPanel.add(productCategoryParam);
        JPanel overDueItemsOnlyPanel = new JPanel();
        overDueItemsOnlyPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        overDueItemsOnlyPanel.add(overDueItemsOnlyParam);
        JPanel labelsPanel = new JPanel();
        // Four rows with a vertical gap of 7 line each label up with the four field rows in
        // fieldsPanel, which use no gap because each row is a flow panel with its own height.
        labelsPanel.setLayout(new GridLayout(4, 0, 0, 7));
        labelsPanel.add(new JLabel("Date sent from: "));
        labelsPanel.add(new JLabel("Brand: "));
        labelsPanel.add(new JLabel("Category: "));
        labelsPanel.add(new JLabel("Overdue items: "));
        labelsPanel.setBorder(new EmptyBorder(0, 5, 0, 0));
        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new GridLayout(4, 0, 0, 0));
        fieldsPanel.add(datePanel);
        fieldsPanel.add(brandPanel);
        fieldsPanel.add(productCategoryPanel);
        fieldsPanel.add(overDueItemsOnlyPanel);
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
        Box paramsBox = Box.createHorizontalBox();
        Box progressBox = Box.createHorizontalBox();
        Box labelBox = Box.createHorizontalBox();
        paramsBox.add(paramsPanel);
        progressBox.add(progressPanel);
        labelBox.add(labelPanel);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(paramsBox);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(progressBox);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(labelBox);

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
        // The 80-pixel top inset pushes the Start and Cancel buttons down beside the lower part of
        // the filter area, while the detail box stays anchored to the top.
        constraints.insets = new Insets(80, 10, 0, 0);
        layout.setConstraints(buttonPanel, constraints);
        dialogPanel.add(buttonPanel);
        dialogPanel.setBorder(new EmptyBorder(0, 5, 0, 10));

        dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        dialog.getContentPane().add(dialogPanel);
        dialog.pack();
        // The dialog is centred on the screen after pack. The adjusted size is only used for
        // placement and is never applied to the dialog; for example, a 1200-pixel-high dialog on a
        // 1080-pixel screen is placed as if it were 540 high, at y = (1080 - 540) / 2 = 270.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();
        if (dialogSize.height > screenSize.height) {
            dialogSize.height = screenSize.height / 2;
        }
        if (dialogSize.width > screenSize.width) {
            dialogSize.width = screenSize.width;
        }
        dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
        dialog.setVisible(true);

    }

    /**
     * Get Brand Name.
     * @param brandID Brand ID.
     * @return The Brand Name.
     */

    private String getBrandName(int brandID) {
        String brandName = null;
        // indexOf compares with equals, so any Integer of the same value matches. With IDs [0, 7,
        // 3], ID 3 is at index 2 and returns the third name; an ID that is not in the list returns
        // null.
        int i = brandIDs.indexOf(new Integer(brandID));
        if (i >= 0) {
            brandName = brandNames.elementAt(i);
        }
        return brandName;
    }

    /**
     * Get Brand ID.
     * @param brandName Brand Name.
     * @return The Brand ID.
     */

    private int getBrandID(String brandName) {
        // The first matching name wins when names repeat, and an unknown name returns 0, the same
        // ID as the blank entry.
        Integer brandID = new Integer(0);
        int i = brandNames.indexOf(brandName);
        if (i >= 0) {
            brandID = brandIDs.elementAt(i);
        }
        return brandID.intValue();
    }

    /**
     * Get Brands from database.
     */

    private void getBrands() throws Exception {

        // The lists are cleared before reloading so that a repeat call does not add duplicates,
        // and the blank entry with ID 0 is added first so that selectedIndex 0 always means no
        // brand filter.
        brandIDs.removeAllElements();
        brandNames.removeAllElements();
        brandIDs.addElement(new Integer(0));
        brandNames.addElement("");

        String query = " select "
            + "ID,"
            + "\t Name "
            + "from"
            + "\t tblBrand "
            + "order by Name";

        try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {
                int brandID = resultSet.getInt(1);
                String brandName = resultSet.getString(2);
                // Names are trimmed so that what the combo box shows and what getBrandID looks up
                // agree, even when the column pads values with spaces; a null name is kept as
                // null.
                if (brandName != null) {
                    brandName = brandName.trim();
                }
                brandIDs.addElement(new Integer(brandID));
                brandNames.addElement(brandName);
            }
            resultSet.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        // The combo box receives the same Vector object that getBrandID searches, so the selected
        // text is found in the list it came from.
        brandParam.setDataList(brandNames);
        brandParam.setPreferredSize(new Dimension(202, 20));
    }

    /**
     * Get Product Category Name.
     * @param productCategoryID Product Category ID.
     * @return The Product Category Name.
     */

    private String getProductCategoryName(int productCategoryID) {
        String productCategoryName = null;
        int i = productCategoryIDs.indexOf(new Integer(productCategoryID));
        if (i >= 0) {
            productCategoryName = productCategoryNames.elementAt(i);
        }
        return productCategoryName;
    }

    /**
     * Get Product CategoryID.
     * @param productCategoryName Product Category Name.
     * @return The Product Category ID.
     */

    private int getProductCategoryID(String productCategoryName) {
        Integer productCategoryID = new Integer(0);
        int i = productCategoryNames.indexOf(productCategoryName);
        if (i >= 0) {
            productCategoryID = productCategoryIDs.elementAt(i);
        }
        return productCategoryID.intValue();
    }

    /**
     * Get Product Categories from database.
     */

    private void getProductCategories() throws Exception {

        // Same rule as for brands: position 0 is a blank entry with ID 0, which the thread's
        // selectedIndex > 0 test treats as no category filter.
        productCategoryIDs.removeAllElements();
        productCategoryNames.removeAllElements();
        productCategoryIDs.addElement(new Integer(0));
        productCategoryNames.addElement("");

        String query = " select "
            + "ID,"
            + "\t Name "
            + "from"
            + "\t tblPOSProductCategory "
            + "order by Name";

        try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {
                int productCategoryID = resultSet.getInt(1);
                String productCategoryName = resultSet.getString(2);
                // Trimmed for the same reason as brand names, so that getProductCategoryID finds
                // the exact text the combo box offered.
                if (productCategoryName != null) {
                    productCategoryName = productCategoryName.trim();
                }
                productCategoryIDs.addElement(new Integer(productCategoryID));
                productCategoryNames.addElement(productCategoryName);
            }
            resultSet.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        // The shared Vector becomes the combo box's data, so index positions in the box and in
        // productCategoryIDs match.
        productCategoryParam.setDataList(productCategoryNames);
        productCategoryParam.setPreferredSize(new Dimension(202, 20));
    }

    /**
     * Start Export by creating and starting the write to file thread.
     */

    private void startExport() throws Exception {
        // A Start while an export is running is ignored. Otherwise a new thread is built, which
        // reads the current filters in its constructor.
        if (writeFileThread != null && writeFileThread.isAlive()) {
            return;
        }
        writeFileThread = new WriteFileThread();
        writeFileThread.start();
    }

    /**
     * Close the dialog and, if the export completed, open the exported file.
     */

    private void exportCompleted(boolean exportCompleted) {
        // Called from the worker thread at the end of run, with true only when the workbook was
        // written; a cancelled run also arrives here with false, so the dialog closes without
        // opening anything.
        dialog.dispose();
        if (exportCompleted) {
            try {
                // Desktop.open hands the file to the program the operating system links to its
                // extension; a failure such as no associated program is reported without affecting
                // the file already saved.
                Desktop.getDesktop().open(exportFile);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Set progress details
     */

    private void setProgress() {
        // Math.round gives a whole-number percentage; for example, 37 of 120 records is 0.3083 ×
        // 100 = 30.83, which rounds to 31 and appears as "31%".
        Double progressPct = new Double(Math.round(((double) recordCount / (double) numberOfRecords) * 100));
        final int progress = progressPct.intValue();
        NumberFormat numberFormat = NumberFormat.getInstance();
        final String labelText = "    " + numberFormat.format(recordCount) + " records exported [out of " + numberFormat.format(numberOfRecords) + "]";
        // setProgress is called from the worker thread, so the Swing updates are queued to the
        // event thread; the values are copied into final locals so that each queued update shows
        // the counts from the moment it was posted.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                progressBar.setValue(progress);
                progressBar.setString(progress + "%");
                progressLabel.setText(labelText);
            }
        });
    }

    /**
     * Thread that writes the records to the file.
     */

    class WriteFileThread extends Thread {

        /**
         * volatile lets a cancel issued on the event thread be seen by the worker's loop without
         * other synchronisation.
         */
        private volatile boolean keepRunning = true;
        /**
         * The workbook, the current sheet and the current row are shared between createFile and
         * the setCell helpers; workSheet always refers to the sheet of the brand being written.
         */
        private XSSFWorkbook workBook = null;
        private XSSFSheet workSheet = null;
        private XSSFRow row = null;

        /**
         * Fonts are created in createFile before setCellStyles runs, because every style takes one
         * of these three fonts; calling setCellStyles first would attach null fonts.
         */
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
        private XSSFCellStyle boldAmountStyle = null;
        private XSSFCellStyle percentStyle = null;

        /**
         * Becomes true only after the workbook has been written to disk, and run passes it on to
         * exportCompleted to decide whether to open the file.
         */
        private boolean exportCompleted = false;

        /**
         * Starts as null for each new thread; the first condition added begins with " where" and
         * every later one is joined with " and", so the conditions can be combined in any mix.
         */
        private String whereClause = null;

        /**
         * Constructor
         */

        WriteFileThread() {
            // Runs on the thread that calls startExport, which is the event thread when Start is
            // pressed, so the Swing controls are read there rather than inside run.
            LightDateField dateFrom = new LightDateField();
            dateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            dateFrom.setDate(dateFromParam.getDate());
            LightDateField dateTo = new LightDateField();
            dateTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            dateTo.setDate(dateToParam.getDate());
            // Both dates give a between range, only a start date gives >=, only an end date gives
            // <=, and neither adds no date condition. For example, a start date with the end blank
            // produces " where tblCustomerPOS.SentDate >= " followed by the formatted start date.
            if (!dateFrom.getText().equals("")) {
                if (!dateTo.getText().equals("")) {
                    if (whereClause == null) {
                        whereClause = " where   " +
                            "tblCustomerPOS.SentDate between " + dateFrom.getDBQueryDate() + " and " + dateTo.getDBQueryDate();
                    } else {
                        whereClause = whereClause + " and    " +
                            "tblCustomerPOS.SentDate between " + dateFrom.getDBQueryDate() + " and " + dateTo.getDBQueryDate();
                    }
                } else {
                    if (whereClause == null) {
                        whereClause = " where   " +
                            "tblCustomerPOS.SentDate >= " + dateFrom.getDBQueryDate();
                    } else {
                        whereClause = whereClause + " and    " +
                            "tblCustomerPOS.SentDate >= " + dateFrom.getDBQueryDate();
                    }
                }
            } else {
                if (!dateTo.getText().equals("")) {
                    if (whereClause == null) {
                        whereClause = " where   " +
                            "tblCustomerPOS.SentDate <= " + dateTo.getDBQueryDate();
                    } else {
                        whereClause = whereClause + " and    " +
                            "tblCustomerPOS.SentDate <= " + dateTo.getDBQueryDate();
                    }
                }
            }
            // Index 0 is the blank entry, so only a real selection adds a brand condition; the
            // selected text is turned back into its ID through the parallel lists.
            if (brandParam.getSelectedIndex() > 0) {
                if (whereClause == null) {
                    whereClause = " where   " +
                        "tblPOSProduct.BrandID = " + getBrandID((String) brandParam.getSelectedItem());
                } else {
                    whereClause = whereClause + " and    " +
                        "tblPOSProduct.BrandID = " + getBrandID((String) brandParam.getSelectedItem());
                }
            }
            // Same pattern for category: the selected name is mapped to its ID, and index 0 adds
            // no condition.
            if (productCategoryParam.getSelectedIndex() > 0) {
                if (whereClause == null) {
                    whereClause = " where   " +
                        "tblPOSProduct.POSProductCategoryID = " + getProductCategoryID((String) productCategoryParam.getSelectedItem());
                } else {
                    whereClause = whereClause + " and    " +
                        "tblPOSProduct.POSProductCategoryID = " + getProductCategoryID((String) productCategoryParam.getSelectedItem());
                }
            }
            // Overdue means not yet returned and due on or before today; both tests are added
            // together so an item already returned never counts as overdue.
            if (overDueItemsOnlyParam.isSelected()) {
                LightDateField today = new LightDateField();
                today.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
                // If reading the current date fails, the exception is dropped and the field keeps
                // whatever state it was created with.
                try {
                    today.setDate(Params.getCurrentDate());
                } catch (Exception ex) {
                }
                if (whereClause == null) {
                    whereClause = " where   " +
                        "tblCustomerPOS.ReturnedDate is null and tblCustomerPOS.ReturnDueDate <= " + today.getDBQueryDate();
                } else {
                    whereClause = whereClause + " and    " +
                        "tblCustomerPOS.ReturnedDate is null and tblCustomerPOS.ReturnDueDate <= " + today.getDBQueryDate();
                }
            }
        }

        /**
         * Main write file routine.
         */

        public void run() {
            // The order matters: init sets numberOfRecords before createFile starts reporting
            // progress, and exportCompleted runs only if both steps finish without throwing.
            try {
                init();
                createFile();
                ExportCustomerPOSToExcel.this.exportCompleted(exportCompleted);
            } catch (final Exception ex) {
                // A failure is printed and shown on the event thread; exportCompleted is not
                // called, so the dialog stays open and Start can be pressed again.
                System.out.println(ex.getMessage());
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                });
            }
        }

        /**
         * Only clears the flag; the thread stops at its next per-row check in createFile, before
         * the workbook is written.
         */
        public void cancel() {
            keepRunning = false;
        }

        /**
         * Initialise.
         */

        private void init() throws Exception {
            // The count uses the same joins and the same where clause as the data query in
            // createFile, so numberOfRecords equals the number of rows the loop will write and a
            // full run reaches 100%.
            String query = " select count(*) from "
                + "  (((tblCustomerPOS left join tblPOSStock on "
                + "    tblPOSStock.ID = tblCustomerPOS.POSStockID) left join tblPOSProduct on "
                + "    tblPOSProduct.ID = tblPOSStock.POSProductID) left join tblBrand on "
                + "    tblBrand.ID = tblPOSProduct.BrandID) left join tblCustomer on "
                + "    tblCustomer.ID = tblCustomerPOS.CustomerID";
            if (whereClause != null) {
                query = query + whereClause;
            }
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                // A count query returns one row; if none comes back, numberOfRecords keeps its
                // previous value.
                if (resultSet.next()) {
                    numberOfRecords = resultSet.getInt(1);
                }
                resultSet.close();
            } catch (SQLException ex) {
                // SQL errors are rewrapped with the SQL state and vendor error code in the
                // message, which run then shows to the user.
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
        }

        /**
         * Set Cell.
         */

        private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, String value) {
            // Writes text as a rich text string and applies the given style; every setCell variant
            // creates a new cell, replacing any existing cell at that column in the row.
            XSSFCell cell = row.createCell(column);
            cell.setCellValue(new XSSFRichTextString(value));
            cell.setCellStyle(style);
            return cell;
        }

        /**
         * Set Cell.
         */

        private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, float value) {
            // Used for the integer quantities, which widen to float; with the "#,###" style, 1234
            // shows as "1,234" and 0 shows as an empty cell.
            XSSFCell cell = row.createCell(column);
            cell.setCellValue(value);
            cell.setCellStyle(style);
            return cell;
        }

        /**
         * Set Cell.
         */

        private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, boolean value) {
            // Stores a true Excel boolean value rather than text.
            XSSFCell cell = row.createCell(column);
            cell.setCellValue(value);
            cell.setCellStyle(style);
            return cell;
        }

        /**
         * Set Cell Formula.
         */

        private XSSFCell setCellFormula(XSSFRow row, short column, XSSFCellStyle style, String formula) {
            // Stores a formula string that Excel evaluates when it opens the file; the text is not
            // checked here.
            XSSFCell cell = row.createCell(column);
            cell.setCellFormula(formula);
            cell.setCellStyle(style);
            return cell;
        }

        /**
         * Set CellStyles.
         */

        private void setCellStyles(String amountFormat) {
            // Every style gets thin borders on all four sides, so written cells look like a grid
            // even though createFile hides the sheet gridlines.
            XSSFDataFormat amntFormat = workBook.createDataFormat();
            XSSFDataFormat pctFormat = workBook.createDataFormat();

            // Title styles use the bold title font and wrap text, which lets long header captions
            // such as "Date Returned" break over two lines within the narrow columns.
            titleStyle = workBook.createCellStyle();
            titleStyle.setFont(titleFont);
            titleStyle.setWrapText(true);
            titleStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            titleStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            titleStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            titleStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);

            titleCenterStyle = workBook.createCellStyle();
            titleCenterStyle.setFont(titleFont);
            titleCenterStyle.setWrapText(true);
            titleCenterStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            titleCenterStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            titleCenterStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            titleCenterStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            titleCenterStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);

            // The normal styles align to the top so that, in rows made taller by wrapped
            // description or reason text, the short cells stay level with the first line.
            normalStyle = workBook.createCellStyle();
            normalStyle.setFont(normalFont);
            normalStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            normalStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            normalStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            normalStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            normalStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

            normalCenterStyle = workBook.createCellStyle();
            normalCenterStyle.setFont(normalFont);
            normalCenterStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            normalCenterStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            normalCenterStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            normalCenterStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            normalCenterStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
            normalCenterStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

            normalRightStyle = workBook.createCellStyle();
            normalRightStyle.setFont(normalFont);
            normalRightStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            normalRightStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            normalRightStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            normalRightStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            normalRightStyle.setAlignment(XSSFCellStyle.ALIGN_RIGHT);
            normalRightStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

            boldRightStyle = workBook.createCellStyle();
            boldRightStyle.setFont(boldFont);
            boldRightStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            boldRightStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            boldRightStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            boldRightStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            boldRightStyle.setAlignment(XSSFCellStyle.ALIGN_RIGHT);
            boldRightStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

            // Used for description, customer and reason, the columns that can hold long free text;
            // wrapping keeps the width fixed and lets the row grow instead.
            wrapStyle = workBook.createCellStyle();
            wrapStyle.setFont(normalFont);
            wrapStyle.setWrapText(true);
            wrapStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            wrapStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            wrapStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            wrapStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            wrapStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

            // amountFormat is passed in from createFile so amount styles share one number format,
            // for example "#,##0.00" shows 1234.5 as "1,234.50".
            amountStyle = workBook.createCellStyle();
            amountStyle.setFont(normalFont);
            amountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
            amountStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            amountStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            amountStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            amountStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            amountStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

            boldAmountStyle = workBook.createCellStyle();
            boldAmountStyle.setFont(boldFont);
            boldAmountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
            boldAmountStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            boldAmountStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            boldAmountStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            boldAmountStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            boldAmountStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

            // The quantity format has no decimals and groups thousands, matching the whole-number
            // quantities written from the result set.
            numberStyle = workBook.createCellStyle();
            numberStyle.setFont(normalFont);
            numberStyle.setDataFormat(amntFormat.getFormat("#,###"));
            numberStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            numberStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            numberStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            numberStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            numberStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

            percentStyle = workBook.createCellStyle();
            percentStyle.setFont(normalFont);
            // "0%" multiplies the stored value by 100 for display, so a cell holding 0.25 would
            // show "25%".
            percentStyle.setDataFormat(pctFormat.getFormat("0%"));
            percentStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            percentStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            percentStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            percentStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            percentStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

        }

        /**
         * Create File.
         */

        private File createFile() throws Exception {

            int rowId = 0;
            String currBrandName = null;

            // The target file is chosen before any rows are read, so its path is known to
            // exportCompleted even though the workbook is only saved after the loop.
            exportFile = Params.getReportFile("Customer POS");

            workBook = new XSSFWorkbook();

            // All three fonts are 8-point Tahoma; the title and bold fonts differ from the normal
            // one only in weight.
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

            String amountFormat = "#,##0.00";
            setCellStyles(amountFormat);

            // One date field per date column is reused for every row: setDate loads the row's
            // value and getText returns it in the display format configured below.
            LightDateField sentDate = new LightDateField();
            LightDateField returnDueDate = new LightDateField();
            LightDateField returnedDate = new LightDateField();

            sentDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            returnDueDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            returnedDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

            // The joins are all left joins, so a POS record with no stock, product, brand or
            // customer row still appears, with nulls in the missing columns.
            String query = " select tblBrand.Name, "
                + "       tblPOSProduct.ProductCode, "
                + "       tblPOSProduct.Description, "
                + "       tblCustomerPOS.SentDate, "
                + "       tblCustomerPOS.QtySent, "
                + "       tblCustomer.TradingName, "
                + "       tblCustomerPOS.Reason, "
                + "       tblCustomerPOS.ReturnDueDate, "
                + "       tblCustomerPOS.ReturnedDate, "
                + "       tblCustomerPOS.QtyReturned "
                + "from   (((tblCustomerPOS left join tblPOSStock on "
                + "    tblPOSStock.ID = tblCustomerPOS.POSStockID) left join tblPOSProduct on "
                + "    tblPOSProduct.ID = tblPOSStock.POSProductID) left join tblBrand on "
                + "    tblBrand.ID = tblPOSProduct.BrandID) left join tblCustomer on "
                + "    tblCustomer.ID = tblCustomerPOS.CustomerID";
            if (whereClause != null) {
                query = query + whereClause;
            }
            // Sorting by brand name lets the loop open a new worksheet only when the name changes.
            // Without it, one brand could come back in several separate runs, each on a sheet of
            // its own.
            query = query + " order by tblBrand.Name";

            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                while (resultSet.next()) {

                    String brandName = resultSet.getString(1);
                    String posProductCode = resultSet.getString(2);
                    String posProductDescription = resultSet.getString(3);
                    // Dates are read into the reused fields immediately, so their text must be
                    // written out for this row before the next iteration replaces it.
                    sentDate.setDate(resultSet.getDate(4));
                    int qtySent = resultSet.getInt(5);
                    String customerName = resultSet.getString(6);
                    String reason = resultSet.getString(7);
                    returnDueDate.setDate(resultSet.getDate(8));
                    returnedDate.setDate(resultSet.getDate(9));
                    // JDBC getInt returns 0 for a SQL null, so a record with no returned quantity
                    // is written as 0.
                    int qtyReturned = resultSet.getInt(10);

                    // A null brand becomes an empty string so the equals test below works and all
                    // brandless rows form one group on a default-named sheet.
                    if (brandName != null) {
                        brandName = brandName.trim();
                    } else {
                        brandName = "";
                    }
                    if (posProductCode != null) {
                        posProductCode = posProductCode.trim();
                    }
                    if (posProductDescription != null) {
                        posProductDescription = posProductDescription.trim();
                    }
                    if (customerName != null) {
                        customerName = customerName.trim();
                    }
                    if (reason != null) {
                        reason = reason.trim();
                    }

                    // Checked once per row before anything is written for it; returning here skips
                    // the save, so a cancelled export leaves exportCompleted false and no file is
                    // written.
                    if (!keepRunning) {
                        return exportFile;
                    }

                    // Each brand gets its own worksheet; finish the previous one first.
                    if ((currBrandName == null) || !brandName.equals(currBrandName)) {
                        // The first brand has no earlier sheet to finish; later brands finish the
                        // previous sheet with the same widths, footer and print settings that the
                        // code after the loop gives the last sheet.
                        if (currBrandName != null) {
                            // POI column widths are in 1/256ths of a character, so 256 * 15 makes
                            // column 0 about 15 characters wide and 256 * 45 about 45.
                            workSheet.setColumnWidth(0, 256 * 15);
                            workSheet.setColumnWidth(1, 256 * 45);
                            workSheet.setColumnWidth(2, 256 * 10);

                            workSheet.setColumnWidth(3, 256 * 10);
                            workSheet.setColumnWidth(4, 256 * 45);
                            workSheet.setColumnWidth(5, 256 * 25);

                            workSheet.setColumnWidth(6, 256 * 10);
                            workSheet.setColumnWidth(7, 256 * 10);
                            workSheet.setColumnWidth(8, 256 * 10);

                            int currentYear = Params.getCurrentDate().get(Calendar.YEAR);
                            workSheet.getFooter().setLeft("Copyright Northwind Goods " + currentYear);
                            workSheet.setDisplayGridlines(false);
                            workSheet.setAutobreaks(true);
                            workSheet.setFitToPage(true);
                            // Fitting to 1 page wide by up to 200 pages tall shrinks the nine
                            // columns onto one landscape A4 width while letting the rows run onto
                            // as many pages as they need.
                            workSheet.getPrintSetup().setFitWidth((short) 1);
                            workSheet.getPrintSetup().setFitHeight((short) 200);
                            workSheet.getPrintSetup().setLandscape(true);
                            workSheet.getPrintSetup().setPaperSize(XSSFPrintSetup.A4_PAPERSIZE);
                        }
                        // Each new sheet restarts at row 0: title in row 0, row 1 left blank,
                        // headers in row 2 and data from row 3.
                        rowId = 0;
                        // The brand name loses the characters Excel bars from sheet names and is cut
                        // to 31. An empty brand name, which includes rows with no brand, or a name
                        // another sheet has already (Excel ignores case), gets a default sheet name.
                        String sheetName = WorkbookUtil.createSafeSheetName(brandName);
                        if ((brandName != null) && (!brandName.equals("")) && (workBook.getSheet(sheetName) == null)) {
                            workSheet = workBook.createSheet(sheetName);
                        } else {
                            workSheet = workBook.createSheet();
                        }
                        // Columns 0 and 1 of the title row are merged, and an empty styled cell is
                        // written in column 1 so the border is drawn across the whole merged area.
                        row = workSheet.createRow(rowId);
                        workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 0, 1));
                        setCell(row, (short) 0, titleStyle, "Northwind Goods - Customer POS");
                        setCell(row, (short) 1, titleStyle, "");
                        rowId++;
                        rowId++;
                        // The two increments above skip row 1, leaving a blank line between the
                        // title and the column headers.
                        row = workSheet.createRow(rowId);
                        setCell(row, (short) 0, titleCenterStyle, "Product Code");
                        setCell(row, (short) 1, titleCenterStyle, "Description");
                        setCell(row, (short) 2, titleCenterStyle, "Date Sent");
                        setCell(row, (short) 3, titleCenterStyle, "Qty Sent");
                        setCell(row, (short) 4, titleCenterStyle, "Customer");
                        setCell(row, (short) 5, titleCenterStyle, "Reason");
                        setCell(row, (short) 6, titleCenterStyle, "Return Due");
                        setCell(row, (short) 7, titleCenterStyle, "Date Returned");
                        setCell(row, (short) 8, titleCenterStyle, "Qty Returned");

                        // After the headers rowId is 3, where the first data row of this brand
                        // goes; currBrandName is updated last so the next row with the same brand
                        // stays on this sheet.
                        rowId++;
                        currBrandName = brandName;
                    }
                    // Column order here must match the headers written for each new sheet: code,
                    // description, date sent, qty sent, customer, reason, return due, date
                    // returned, qty returned.
                    row = workSheet.createRow(rowId);
                    setCell(row, (short) 0, normalCenterStyle, posProductCode);
                    setCell(row, (short) 1, wrapStyle, posProductDescription);
                    setCell(row, (short) 2, normalCenterStyle, sentDate.getText());
                    setCell(row, (short) 3, numberStyle, qtySent);
                    setCell(row, (short) 4, wrapStyle, customerName);
                    setCell(row, (short) 5, wrapStyle, reason);
                    setCell(row, (short) 6, normalCenterStyle, returnDueDate.getText());
                    setCell(row, (short) 7, normalCenterStyle, returnedDate.getText());
                    setCell(row, (short) 8, numberStyle, qtyReturned);

                    rowId++;

                    // recordCount is updated before setProgress reads it, so the last row of a
                    // full run reports numberOfRecords out of numberOfRecords.
                    recordCount++;
                    setProgress();
                    // A very short pause after every row hands time to other threads, such as the
                    // event thread applying queued progress updates; an interruption here ends the
                    // export through run's error handling.
                    sleep(0, 1);
                }
                resultSet.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            } catch (Exception e) {
                throw e;
            }

            // When no rows matched, no sheet exists yet, so an empty sheet with only the title and
            // headers is created and the saved workbook still has the usual layout.
            if (currBrandName == null) {
                workSheet = workBook.createSheet();
                row = workSheet.createRow(rowId);
                workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 0, 1));
                setCell(row, (short) 0, titleStyle, "Northwind Goods - Customer POS");
                setCell(row, (short) 1, titleStyle, "");
                rowId++;
                rowId++;
                row = workSheet.createRow(rowId);
                setCell(row, (short) 0, titleCenterStyle, "Product Code");
                setCell(row, (short) 1, titleCenterStyle, "Description");
                setCell(row, (short) 2, titleCenterStyle, "Date Sent");
                setCell(row, (short) 3, titleCenterStyle, "Qty Sent");
                setCell(row, (short) 4, titleCenterStyle, "Customer");
                setCell(row, (short) 5, titleCenterStyle, "Reason");
                setCell(row, (short) 6, titleCenterStyle, "Return Due");
                setCell(row, (short) 7, titleCenterStyle, "Date Returned");
                setCell(row, (short) 8, titleCenterStyle, "Qty Returned");

                rowId++;
            }

            // The loop finishes a sheet only when the next brand starts, so the last brand's
            // sheet, or the empty sheet, gets its widths, footer and print settings here.
            workSheet.setColumnWidth(0, 256 * 15);
            workSheet.setColumnWidth(1, 256 * 45);
            workSheet.setColumnWidth(2, 256 * 10);

            workSheet.setColumnWidth(3, 256 * 10);
            workSheet.setColumnWidth(4, 256 * 45);
            workSheet.setColumnWidth(5, 256 * 25);

            workSheet.setColumnWidth(6, 256 * 10);
            workSheet.setColumnWidth(7, 256 * 10);
            workSheet.setColumnWidth(8, 256 * 10);

            int currentYear = Params.getCurrentDate().get(Calendar.YEAR);
            workSheet.getFooter().setLeft("Copyright Northwind Goods " + currentYear);
            workSheet.setDisplayGridlines(false);
            workSheet.setAutobreaks(true);
            workSheet.setFitToPage(true);
            workSheet.getPrintSetup().setFitWidth((short) 1);
            workSheet.getPrintSetup().setFitHeight((short) 200);
            workSheet.getPrintSetup().setLandscape(true);
            workSheet.getPrintSetup().setPaperSize(XSSFPrintSetup.A4_PAPERSIZE);
            // Marks columns 0 to 0 and rows 0 to 2 of the first sheet, index 0, to repeat on every
            // printed page, so the title and header rows print at the top of each page of that
            // sheet.
            workBook.setRepeatingRowsAndColumns(0, 0, 0, 0, 2);

            // The stream is closed in the finally block even when write throws, and the error then
            // travels to run, which reports it.
            FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());

            try {
                workBook.write(fileOut);
            } finally {
                fileOut.close();
            }

            // Reached only after a successful write, which is what allows exportCompleted to open
            // the file.
            exportCompleted = true;
            return exportFile;
        }

    }

}
