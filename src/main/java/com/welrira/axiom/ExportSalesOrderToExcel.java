/*
 * Builds an Excel workbook for one sales order on a background thread while a modal Swing dialog
 * shows progress. The constructor counts the order's items to use as the progress denominator.
 * writeToFile creates the worker and opens the dialog, and the dialog's windowOpened handler
 * starts the worker. The worker reads the order, warehouse and customer details and lays out a
 * header with a logo. It then writes one row per item result while updating the bar through
 * setProgress, saves the file and disposes the dialog. Results return through the shared fields
 * exportFile, exportError and exportDone, which writeToFile reads once the modal dialog returns;
 * closing the dialog early sets a cancel flag that the item loop checks.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.textfields.LightNumberField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Each instance exports one sales order. The constructor values select the order, the optional
 * warehouse and customer address choices, and whether price columns appear.
 */
public class ExportSalesOrderToExcel {

    private JFrame parentFrame;
    /**
     * Concatenated directly into the SQL strings below as a number.
     */
    private long salesOrderID;
    /**
     * Zero selects the warehouse's own address and contact columns. Any other value selects that
     * address through the warehouse-address link table, which must also match the order's
     * warehouse.
     */
    private long warehouseAddressID;
    /**
     * Zero selects the customer's own address and contact columns. Any other value selects that
     * address through the customer-address link table, which must also match the order's customer.
     */
    private long customerAddressID;
    /**
     * Switches the item table between eleven columns, with unit price and totals, and nine columns
     * without them.
     */
    private boolean printPrices;

    /**
     * Item count from init; setProgress uses it as the denominator.
     */
    private int numberOfRecords = 0;
    /**
     * Incremented by the worker after each written item row.
     */
    private int recordCount = 0;

    /**
     * Created in writeToFile and started only from the dialog's windowOpened handler.
     */
    private WriteFileThread writeFileThread = null;

    private EscapeDialog dialog;
    private JProgressBar progressBar;
    private JLabel progressLabel;

    /**
     * Assigned early in createFile; writeToFile returns it only when exportDone is true.
     */
    private File exportFile = null;
    /**
     * Set by the worker when createFile throws while not cancelled, then rethrown by writeToFile
     * on the calling thread.
     */
    private Exception exportError = null;
    /**
     * Volatile because the worker thread sets it and the caller of writeToFile reads it after the
     * modal dialog returns.
     */
    private volatile boolean exportDone = false;

    /**
     * Runs the item count query at once, so a database failure surfaces here before any dialog is
     * shown.
     */
    public ExportSalesOrderToExcel(JFrame parentFrame, long salesOrderID, long warehouseAddressID, long customerAddressID, boolean printPrices) throws Exception {
        this.parentFrame = parentFrame;
        this.salesOrderID = salesOrderID;
        this.warehouseAddressID = warehouseAddressID;
        this.customerAddressID = customerAddressID;
        this.printPrices = printPrices;

        try {
            init();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Reads count(*) for the order's items into numberOfRecords. If the query yields no row, the
     * count stays 0.
     */
    private void init() throws Exception {

        String query = " select count(*)"
                       + " from   tblSalesOrderItem"
                       + " where  SalesOrderID = " + salesOrderID;

        try {

            // Every query in this class goes through the statement named db_statement3.
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement3", query);

            // count(*) returns a single row; only its first column is read.
            if (resultSet.next()) {
                numberOfRecords = resultSet.getInt(1);
            }

            // close resultset
            resultSet.close();
        } catch (SQLException ex) {
            // The SQLException is rewrapped as a plain Exception carrying its message, SQL state
            // and vendor error code. The same pattern is repeated for each query in this class.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
    }

    /**
     * Blocks in the modal progress dialog, which starts the worker once it is open. setVisible
     * returns only once the worker disposes the dialog or the user closes it. Returns the written
     * file, or null when the user closed the dialog first; an export failure is thrown.
     */
    public File writeToFile() throws Exception {

        // write to file as a separate thread
        writeFileThread = new WriteFileThread();

        // display a progress dialog for file export
        progressDialog();

        // A stored failure takes precedence over the file: it is thrown even though exportFile may
        // already have been assigned before the failure.
        if (exportError != null) {
            throw exportError;
        }
        return exportDone ? this.exportFile : null;
    }

    /**
     * Builds and shows the modal progress dialog. It returns only when the dialog closes, which is
     * why writeToFile can read the worker's results right after calling it.
     */
    private void progressDialog() {

        // Modal, so setVisible below blocks the calling thread while the event dispatch thread
        // keeps painting progress updates.
        dialog = new EscapeDialog(parentFrame, "Export Sales Order", true);

        dialog.addWindowListener(
                new WindowAdapter() {
            // The worker starts here rather than before setVisible. That way the dialog is showing
            // when the worker later disposes it, and a very fast export cannot dispose it before
            // it opens.
            public void windowOpened(WindowEvent e) {
                writeFileThread.start();
            }

            // A user close only sets the cancel flag. The item loop checks it before each row, and
            // createFile then throws "Export cancelled".
            public void windowClosing(WindowEvent e) {
                if (writeFileThread != null) {
                    writeFileThread.cancel();
                }
            }

            // This also fires when the worker's own dispose closes the dialog. By then run has
            // already set exportDone or exportError, so the extra cancel changes no result.
            public void windowClosed(WindowEvent e) {
                if (writeFileThread != null) {
                    writeFileThread.cancel();
                }
            }
        });

        // The range 0 to 100 matches the whole-percent value computed in setProgress.
        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        progressBar.setPreferredSize(new Dimension(400, 25));
        progressBar.setStringPainted(true);

        // A single space gives the label a text height when pack sizes the dialog, before any
        // progress text arrives.
        progressLabel = new JLabel(" ");
        progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
        progressLabel.setForeground(Color.black);

        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        progressPanel.add(progressBar);

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        labelPanel.add(progressLabel);

        // create progress box
        Box detailBox = Box.createVerticalBox();
        Box progressBox = Box.createHorizontalBox();
        Box labelBox = Box.createHorizontalBox();

        progressBox.add(progressPanel);
        labelBox.add(labelPanel);

        // add panels to detail box
        detailBox.add(progressBox);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(labelBox);

        // add detail box to dialog
        dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        dialog.getContentPane().add(detailBox);
        // Sizes the dialog to the 400 by 25 progress bar, the 10-pixel strut and the label box,
        // plus the layout gaps.
        dialog.pack();

        // ensure dialog is not larger than the screen size
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();

        // Only the computed size used for centring is adjusted here. A height above the screen
        // becomes half the screen height, and a width above the screen becomes the full screen
        // width.
        if (dialogSize.height > screenSize.height) {
            dialogSize.height = screenSize.height / 2;
        }

        // Example for the centring below: a 1920 by 1080 screen and a 420 by 80 dialog give the
        // location ((1920-420)/2, (1080-80)/2) = (750, 500).
        if (dialogSize.width > screenSize.width) {
            dialogSize.width = screenSize.width;
        }

        // centre dialog in screen
        dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);

        // Blocks until the worker disposes the dialog or the user closes it. The windowOpened
        // handler starts the worker during this call.
        dialog.setVisible(true);
    }

    /**
     * Called on the worker thread after every item row. It computes the percent and the text on
     * the worker and hands only the widget updates to the event dispatch thread.
     */
    private void setProgress() {

        // Example: 7 of 20 records gives 0.35 × 100 = 35.0, which rounds to 35; 1 of 3 gives
        // 33.33, which rounds to 33. The cast to double keeps the division from truncating to 0.
        Double progressPct = new Double(Math.round((double) recordCount / numberOfRecords * 100));
        final int progress = progressPct.intValue();

        // Uses the default locale's number format, so a count such as 1234 may print with a
        // grouping separator.
        NumberFormat numberFormat = NumberFormat.getInstance();

        // update progress label text
        final String labelText = "    " + numberFormat.format(recordCount) + " records exported [out of " + numberFormat.format(numberOfRecords) + "]";
        // Swing widgets are updated on the event dispatch thread. progress and labelText are final
        // copies, so the posted task shows this row's values even if later rows have already been
        // counted.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                progressBar.setValue(progress);
                progressBar.setString(progress + "%");
                progressLabel.setText(labelText);
            }
        });
    }

    /**
     * Runs createFile off the event dispatch thread. Its fields hold the workbook, fonts, styles
     * and order data that readSalesOrderData fills before layout starts.
     */
    class WriteFileThread extends Thread {

        /**
         * Cleared by cancel. It is read before each item row and in run's catch, where it tells a
         * cancellation apart from a failure.
         */
        private volatile boolean keepRunning = true;

        /**
         * The workbook, sheet and current row are shared by createFile and its helpers; they stay
         * null until createFile builds them.
         */
        private XSSFWorkbook workBook = null;
        private XSSFSheet workSheet = null;
        private XSSFRow row = null;
        /**
         * The fonts must exist before setCellStyles runs, because every style takes one of these
         * three.
         */
        private XSSFFont titleFont = null;
        private XSSFFont normalFont = null;
        private XSSFFont boldFont = null;
        private XSSFCellStyle titleLeftStyle = null;
        private XSSFCellStyle titleLeftNormalStyle = null;
        private XSSFCellStyle addressStyle = null;
        private XSSFCellStyle addressTitleStyle = null;
        private XSSFCellStyle titleRightStyle = null;
        private XSSFCellStyle titleRightNormalStyle = null;
        private XSSFCellStyle headingCenterStyle = null;
        private XSSFCellStyle normalStyle = null;
        private XSSFCellStyle centerStyle = null;
        private XSSFCellStyle rightStyle = null;
        private XSSFCellStyle boldRightStyle = null;
        private XSSFCellStyle wrapStyle = null;
        /**
         * Created once by writeLogoImage; drawingBegun records that the drawing patriarch already
         * exists.
         */
        private Drawing drawing;
        private Boolean drawingBegun = false;

        /**
         * Fixed company details printed in the left header block. An empty companyFax drops the
         * fax row and adds a spacer row in its place.
         */
        private String companyName = "Example Trading Company";
        private String companyAddress = "1 Sample Street,\nSampletown.\nAB1 2CD.\nExampleland";
        private String companyTelephone = "000 0000 0000";
        private String companyFax = "";
        private String companyEmail = "orders@example-trading.example";

        /**
         * Order details filled by readSalesOrderData. They default to empty strings, so the header
         * still prints when the order query returns no row.
         */
        private String salesOrderNumber = "";
        private LightDateField orderPlacedDate = new LightDateField();
        private String warehouseName = "";
        private String warehouseAddress = "";
        private String warehouseTelephone = "";
        private String warehouseFax = "";
        private String warehouseEmail = "";
        private String customerName = "";
        private String customerAddress = "";
        private String customerTelephone = "";
        private String customerFax = "";
        private String customerEmail = "";
        private String customerReference = "";
        private String deliveryInstructions = "";
        private LightDateField bookedDeliveryDate = new LightDateField();
        private LightDateTimeField earliestDeliveryTime = new LightDateTimeField();
        private LightDateTimeField latestDeliveryTime = new LightDateTimeField();
        /**
         * Delivery times as HH:MM text, left empty when the timestamp is absent or exactly 00:00.
         */
        private String earliestDelivery = "";
        private String latestDelivery = "";
        /**
         * Order-level amounts. createFile resets totalOrderPrice and totalOrderDuty to 0 and
         * re-sums them from the item rows.
         */
        private LightAmountField totalOrderPrice = new LightAmountField();
        private LightAmountField totalOrderCost = new LightAmountField();
        private LightAmountField totalOrderDuty = new LightAmountField();
        private LightAmountField customerDistributionCharge = new LightAmountField();
        private LightAmountField timedDeliveryCharge = new LightAmountField();
        /**
         * One format object shared by every amount field. The currency symbol set on it in
         * readSalesOrderData therefore also reaches the item fields created later in createFile.
         */
        private AmountFieldFormat amountFormat = null;

        /**
         * Builds the shared amount format and gives the four date fields display formats from the
         * Params settings, so their getText output follows those settings.
         */
        WriteFileThread() {
            amountFormat = new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", false, false);

            orderPlacedDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            bookedDeliveryDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            earliestDeliveryTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
            latestDeliveryTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
        }

        /**
         * A successful createFile sets exportDone before the dialog is disposed, so writeToFile
         * sees true once setVisible returns.
         */
        @Override
        public void run() {
            try {
                createFile();
                exportDone = true;
                // Disposing the dialog is what releases writeToFile.
                dialog.dispose();
            } catch (Exception e) {
                // A failure is printed and, unless the user closed the dialog, kept for writeToFile.
                System.out.println(e.getMessage());
                // After a cancel, the "Export cancelled" exception from createFile is not stored,
                // so writeToFile returns null instead of throwing.
                if (keepRunning) {
                    exportError = e;
                }
                // The dialog is disposed on the failure path as well, so the modal wait in
                // writeToFile ends.
                dialog.dispose();
            }
        }

        /**
         * Only flips the volatile flag. The item loop reads it before its next row; nothing
         * earlier in createFile checks it.
         */
        public void cancel() {
            keepRunning = false;
        }

        /**
         * Creates the cell at the given column and stores the value as rich text with the given
         * style. Every cell in this sheet is written through here as text, including amounts and
         * counts.
         */
        private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, String value) {

            // create cell
            XSSFCell cell = row.createCell(column);
            cell.setCellValue(new XSSFRichTextString(value));
            cell.setCellStyle(style);

            return cell;
        }

        /**
         * Creates each style once and reuses it, since every createCellStyle call adds a style to
         * the workbook. The six header styles have no borders, while the six table styles draw
         * thin borders on all four sides.
         */
        private void setCellStyles() {
            // set left title cell style
            titleLeftStyle = workBook.createCellStyle();
            titleLeftStyle.setFont(titleFont);
            titleLeftStyle.setWrapText(true);
            titleLeftStyle.setAlignment(CellStyle.ALIGN_LEFT);
            titleLeftStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);

            // set left title (normal font only) cell style
            titleLeftNormalStyle = workBook.createCellStyle();
            titleLeftNormalStyle.setFont(normalFont);
            titleLeftNormalStyle.setWrapText(true);
            titleLeftNormalStyle.setAlignment(CellStyle.ALIGN_LEFT);
            titleLeftNormalStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);

            // set address title cell style
            addressTitleStyle = workBook.createCellStyle();
            addressTitleStyle.setFont(titleFont);
            addressTitleStyle.setWrapText(true);
            addressTitleStyle.setAlignment(CellStyle.ALIGN_LEFT);
            addressTitleStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);

            // set address cell style
            addressStyle = workBook.createCellStyle();
            addressStyle.setFont(normalFont);
            addressStyle.setWrapText(true);
            addressStyle.setAlignment(CellStyle.ALIGN_LEFT);
            addressStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);

            // set right title cell style
            titleRightStyle = workBook.createCellStyle();
            titleRightStyle.setFont(titleFont);
            titleRightStyle.setWrapText(true);
            titleRightStyle.setAlignment(CellStyle.ALIGN_RIGHT);
            titleRightStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);

            // set right title (normal font only) cell style
            titleRightNormalStyle = workBook.createCellStyle();
            titleRightNormalStyle.setFont(normalFont);
            titleRightNormalStyle.setWrapText(true);
            titleRightNormalStyle.setAlignment(CellStyle.ALIGN_RIGHT);
            titleRightNormalStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);

            // set center heading cell style
            headingCenterStyle = workBook.createCellStyle();
            // Column headings use the bold title font, centred and boxed, with wrapping so longer
            // headings fit their column width.
            headingCenterStyle.setFont(titleFont);
            headingCenterStyle.setWrapText(true);
            headingCenterStyle.setBorderTop(CellStyle.BORDER_THIN);
            headingCenterStyle.setBorderBottom(CellStyle.BORDER_THIN);
            headingCenterStyle.setBorderLeft(CellStyle.BORDER_THIN);
            headingCenterStyle.setBorderRight(CellStyle.BORDER_THIN);
            headingCenterStyle.setAlignment(CellStyle.ALIGN_CENTER);
            headingCenterStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);

            // set normal style
            normalStyle = workBook.createCellStyle();
            normalStyle.setFont(normalFont);
            normalStyle.setBorderTop(CellStyle.BORDER_THIN);
            normalStyle.setBorderBottom(CellStyle.BORDER_THIN);
            normalStyle.setBorderLeft(CellStyle.BORDER_THIN);
            normalStyle.setBorderRight(CellStyle.BORDER_THIN);
            normalStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);

            // set center style
            centerStyle = workBook.createCellStyle();
            centerStyle.setFont(normalFont);
            centerStyle.setWrapText(true);
            centerStyle.setBorderTop(CellStyle.BORDER_THIN);
            centerStyle.setBorderBottom(CellStyle.BORDER_THIN);
            centerStyle.setBorderLeft(CellStyle.BORDER_THIN);
            centerStyle.setBorderRight(CellStyle.BORDER_THIN);
            centerStyle.setAlignment(CellStyle.ALIGN_CENTER);
            centerStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);

            // set right style
            rightStyle = workBook.createCellStyle();
            rightStyle.setFont(normalFont);
            rightStyle.setBorderTop(CellStyle.BORDER_THIN);
            rightStyle.setBorderBottom(CellStyle.BORDER_THIN);
            rightStyle.setBorderLeft(CellStyle.BORDER_THIN);
            rightStyle.setBorderRight(CellStyle.BORDER_THIN);
            rightStyle.setAlignment(CellStyle.ALIGN_RIGHT);
            rightStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);

            // set bold right style
            boldRightStyle = workBook.createCellStyle();
            // Used for totals labels and values. boldFont has the same Tahoma 8-point bold
            // settings as titleFont but is a separate font object.
            boldRightStyle.setFont(boldFont);
            boldRightStyle.setBorderTop(CellStyle.BORDER_THIN);
            boldRightStyle.setBorderBottom(CellStyle.BORDER_THIN);
            boldRightStyle.setBorderLeft(CellStyle.BORDER_THIN);
            boldRightStyle.setBorderRight(CellStyle.BORDER_THIN);
            boldRightStyle.setAlignment(CellStyle.ALIGN_RIGHT);
            boldRightStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);

            // set wrap style
            wrapStyle = workBook.createCellStyle();
            // Used for product names and blank filler cells in the table, so a long name wraps
            // inside the merged name columns.
            wrapStyle.setFont(normalFont);
            wrapStyle.setWrapText(true);
            wrapStyle.setBorderTop(CellStyle.BORDER_THIN);
            wrapStyle.setBorderBottom(CellStyle.BORDER_THIN);
            wrapStyle.setBorderLeft(CellStyle.BORDER_THIN);
            wrapStyle.setBorderRight(CellStyle.BORDER_THIN);
            wrapStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
        }

        // write the given region of the image to a jpg file
        private void encode(Image img, int x, int y, int w, int h, String absoluteFileName) throws Exception {

            // One int per pixel, in row-major order with w entries per row.
            int[] pixels = new int[w * h];
            // Requests the region starting at (x, y) into pixels with offset 0 and scansize w, so
            // pixel (i, j) lands at index j*w + i.
            PixelGrabber pg = new PixelGrabber(img, x, y, w, h, pixels, 0, w);

            try {
                // Blocks until the pixels are delivered. On interruption nothing is written, and
                // the file stays as createTempFile left it.
                pg.grabPixels();
            } catch (InterruptedException e) {
                System.err.println("interrupted waiting for pixels!");

                return;
            }

            // ABORT set in the status bits means the fetch did not complete, so no file is
            // written.
            if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
                System.err.println("image fetch aborted or errored");

                return;
            }

            // create a Java image from the data in the pixel array
            BufferedImage bimg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            // Copies each grabbed pixel into the buffered image, whose TYPE_INT_RGB ignores the
            // alpha byte. writeLogoImage passes x = y = 0, so the image coordinates equal the loop
            // indexes.
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    bimg.setRGB(x + i, y + j, pixels[j * w + i]);
                }
            }

            File file = new File(absoluteFileName);
            // ImageIO chooses its JPEG writer from the "jpg" format name and writes to the given
            // path.
            ImageIO.write(bimg, "jpg", file);
        }

        /**
         * Embeds the logo. It is copied from the classpath into a temporary JPEG, read back as
         * bytes, added to the workbook and anchored at column 0, row 2. Any exception is printed
         * and swallowed, so a missing logo leaves the rest of the export running.
         */
        private void writeLogoImage() {

            try {
                // create the temporary file for the image
                File companyLogoFile = File.createTempFile("companyLogo", ".jpg");

                // add the temporary file to the temporary file list
                Params.tempFiles.addElement(companyLogoFile);

                // The image is loaded and encoded only while drawingBegun is false; the flag is
                // set further down once the drawing exists.
                if (!drawingBegun) {
                    // Resolved relative to the package of the Images class.
                    URL companyLogoURL = Images.class.getResource("Images/companyLogo.jpg");
                    Image companyLogoImage = Toolkit.getDefaultToolkit().getImage(companyLogoURL);

                    // Waits for the asynchronous Toolkit load, because getWidth and getHeight
                    // return -1 until the image has loaded.
                    MediaTracker mt = new MediaTracker(Params.frame);
                    mt.addImage(companyLogoImage, 0);

                    try {
                        mt.waitForID(0);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }

                    // Passes the full image size, so the whole logo is encoded into the temporary
                    // file.
                    encode(companyLogoImage, 0, 0, companyLogoImage.getWidth(null), companyLogoImage.getHeight(null), companyLogoFile.getPath());
                }

                InputStream is = new FileInputStream(companyLogoFile);
                // Reads the whole temporary file into memory before the stream is closed.
                byte[] bytes = IOUtils.toByteArray(is);
                // addPicture returns the index that createPicture needs to place this image.
                int pictureIdx = workBook.addPicture(bytes, Workbook.PICTURE_TYPE_JPEG);
                is.close();

                XSSFCreationHelper creationHelper = workBook.getCreationHelper();

                // The sheet's drawing patriarch is created once and kept in the drawing field.
                if (!drawingBegun) {
                    drawing = workSheet.createDrawingPatriarch();
                    drawingBegun = true;
                }

                ClientAnchor anchor = creationHelper.createClientAnchor();

                // Anchors the top-left corner at column 0 of row 2. That is the first header row
                // after the title row and the blank row, so the logo sits beside the company name
                // and address, whose columns 0 and 1 are left blank.
                anchor.setCol1(0);
                anchor.setRow1(2);

                Picture pict = drawing.createPicture(anchor, pictureIdx);

                // scale picture relative to its top-left corner
                pict.resize(0.4);
            } catch (Exception e) {
                // Printing and continuing lets the workbook be written without the logo.
                e.printStackTrace();
            }
        }

        /**
         * Loads the order header, then the warehouse address, then the customer address into the
         * thread's fields. It must run before any cell is written, because createFile uses the
         * order number for the file name and the currency symbol for every amount.
         */
        private void readSalesOrderData() throws Exception {
            // Filled from the order row and used in the address queries. JDBC getLong returns 0
            // for a NULL ID, and 0 is then what those queries filter on.
            long warehouseID = 0, customerID = 0;
            // The left joins keep the order row even without a warehouse, customer or currency;
            // those columns then come back NULL.
            String query = " select tblSalesOrder.SalesOrderNumber,"
                           + "        tblSalesOrder.OrderPlacedDate,"
                           + "        tblWarehouse.ID,"
                           + "        tblWarehouse.Name,"
                           + "        tblCustomer.ID,"
                           + "        tblCustomer.TradingName,"
                           + "        tblSalesOrder.CustomerReference,"
                           + "        tblSalesOrder.DeliveryInstructions,"
                           + "        tblSalesOrder.BookedDeliveryDate,"
                           + "        tblSalesOrder.EarliestDeliveryTime,"
                           + "        tblSalesOrder.LatestDeliveryTime,"
                           + "        tblSalesOrder.TotalOrderPrice,"
                           + "        tblSalesOrder.TotalOrderDuty,"
                           + "        tblSalesOrder.CustomerDistributionCharge,"
                           + "        tblSalesOrder.TimedDeliveryCharge,"
                           + "        tblCurrency.Symbol"
                           + " from   ((tblSalesOrder left join tblWarehouse on"
                           + "     tblWarehouse.ID = tblSalesOrder.WarehouseID) left join tblCustomer on"
                           + "     tblCustomer.ID = tblSalesOrder.CustomerID) left join tblCurrency on"
                           + "     tblCurrency.ID = tblCustomer.SalesOrderCurrencyID"
                           + " where  tblSalesOrder.ID = " + salesOrderID;

            try {

                ResultSet resultSet = DatabaseManager.executeQuery("db_statement3", query);

                // Only the first row is read. With no row, every field keeps its empty default and
                // the amount format keeps no currency symbol.
                if (resultSet.next()) {
                    salesOrderNumber = resultSet.getString(1);
                    orderPlacedDate.setDate(resultSet.getDate(2));
                    warehouseID = resultSet.getLong(3);
                    warehouseName = resultSet.getString(4);
                    customerID = resultSet.getLong(5);
                    customerName = resultSet.getString(6);
                    customerReference = resultSet.getString(7);
                    deliveryInstructions = resultSet.getString(8);
                    bookedDeliveryDate.setDate(resultSet.getDate(9));
                    earliestDeliveryTime.setDateTime(resultSet.getTimestamp(10));
                    latestDeliveryTime.setDateTime(resultSet.getTimestamp(11));

                    // These totals are replaced later: createFile resets price and duty to 0 and
                    // sums the item rows instead.
                    totalOrderPrice.setAmount(resultSet.getFloat(12));
                    totalOrderDuty.setAmount(resultSet.getFloat(13));

                    customerDistributionCharge.setAmount(resultSet.getFloat(14));
                    timedDeliveryCharge.setAmount(resultSet.getFloat(15));

                    String currencySymbol = resultSet.getString(16);

                    // Each string is trimmed only when not NULL, so a NULL column stays null
                    // rather than becoming empty.
                    if (salesOrderNumber != null) {
                        salesOrderNumber = salesOrderNumber.trim();
                    }

                    if (warehouseName != null) {
                        warehouseName = warehouseName.trim();
                    }

                    if (customerName != null) {
                        customerName = customerName.trim();
                    }

                    if (customerReference != null) {
                        customerReference = customerReference.trim();
                    }

                    // Delivery instructions become empty when NULL, because createFile splits them
                    // with StringTokenizer, which throws on a null string.
                    if (deliveryInstructions != null) {
                        deliveryInstructions = deliveryInstructions.trim();
                    } else {
                        deliveryInstructions = "";
                    }

                    // A NULL timestamp leaves earliestDelivery as the empty string.
                    if (earliestDeliveryTime.getDateTime() != null) {
                        // Hour and minute are each padded on the left with '0' to two characters,
                        // so a time of 9:05 reads 09:05.
                        earliestDelivery = StringManager.padStringLeft("" + earliestDeliveryTime.getDateTime().get(Calendar.HOUR_OF_DAY), 2, '0') + ":" + StringManager.padStringLeft("" + earliestDeliveryTime.getDateTime().get(Calendar.MINUTE), 2, '0');

                        // A time of exactly 00:00 prints as blank. The same rule is applied to
                        // latestDelivery below.
                        if (earliestDelivery.equals("00:00")) {
                            earliestDelivery = "";
                        }
                    }

                    if (latestDeliveryTime.getDateTime() != null) {
                        latestDelivery = StringManager.padStringLeft("" + latestDeliveryTime.getDateTime().get(Calendar.HOUR_OF_DAY), 2, '0') + ":" + StringManager.padStringLeft("" + latestDeliveryTime.getDateTime().get(Calendar.MINUTE), 2, '0');

                        if (latestDelivery.equals("00:00")) {
                            latestDelivery = "";
                        }
                    }

                    // A missing currency gives an empty symbol.
                    if (currencySymbol != null) {
                        currencySymbol = currencySymbol.trim();
                    } else {
                        currencySymbol = "";
                    }

                    // The symbol goes on the shared format, which is then attached to the order
                    // amounts. The item amounts in createFile reuse this same object.
                    amountFormat.setCurrencySymbol(currencySymbol);
                    amountFormat.setShowCurrencySymbol(true);
                    totalOrderPrice.setAmountFormat(amountFormat);
                    totalOrderCost.setAmountFormat(amountFormat);
                    totalOrderDuty.setAmountFormat(amountFormat);
                    customerDistributionCharge.setAmountFormat(amountFormat);
                    timedDeliveryCharge.setAmountFormat(amountFormat);
                }

                // close resultset
                resultSet.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            // A chosen address must belong to this warehouse: the link table is filtered by both
            // the warehouse ID and the address ID, and the telephone, fax and email come from the
            // link row.
            if (warehouseAddressID != 0) {
                query = " select tblAddress.Line1,"
                        + "        tblAddress.Line2,"
                        + "        tblAddress.Line3,"
                        + "        tblAddress.Town,"
                        + "        tblAddress.County,"
                        + "        tblAddress.Postcode,"
                        + "        tblAddress.Country,"
                        + "        tblWarehouseAddress.Telephone,"
                        + "        tblWarehouseAddress.Fax,"
                        + "        tblWarehouseAddress.EmailAddress"
                        + " from   tblAddress left join tblWarehouseAddress on"
                        + "     tblWarehouseAddress.AddressID = tblAddress.ID"
                        + " where  tblWarehouseAddress.WarehouseID = " + warehouseID
                        + " and    tblAddress.ID = " + warehouseAddressID;
            } else {
                // Without a chosen address, the warehouse's own AddressID is used along with its
                // own telephone, fax and email.
                query = " select tblAddress.Line1,"
                        + "        tblAddress.Line2,"
                        + "        tblAddress.Line3,"
                        + "        tblAddress.Town,"
                        + "        tblAddress.County,"
                        + "        tblAddress.Postcode,"
                        + "        tblAddress.Country,"
                        + "        tblWarehouse.Telephone,"
                        + "        tblWarehouse.Fax,"
                        + "        tblWarehouse.EmailAddress"
                        + " from   tblAddress left join tblWarehouse on"
                        + "     tblWarehouse.AddressID = tblAddress.ID"
                        + " where  tblWarehouse.ID = " + warehouseID;
            }

            try {

                ResultSet resultSet = DatabaseManager.executeQuery("db_statement3", query);

                // With no matching row, warehouseAddress and the contact fields keep their empty
                // defaults.
                if (resultSet.next()) {
                    String line1 = resultSet.getString(1);
                    String line2 = resultSet.getString(2);
                    String line3 = resultSet.getString(3);
                    String town = resultSet.getString(4);
                    String county = resultSet.getString(5);
                    String postcode = resultSet.getString(6);
                    String country = resultSet.getString(7);

                    warehouseTelephone = resultSet.getString(8);
                    warehouseFax = resultSet.getString(9);
                    warehouseEmail = resultSet.getString(10);

                    if (line1 != null) {
                        line1 = line1.trim();
                    }

                    if (line2 != null) {
                        line2 = line2.trim();
                    }

                    if (line3 != null) {
                        line3 = line3.trim();
                    }

                    if (town != null) {
                        town = town.trim();
                    }

                    if (county != null) {
                        county = county.trim();
                    }

                    if (postcode != null) {
                        postcode = postcode.trim();
                    }

                    if (country != null) {
                        country = country.trim();
                    }

                    if (warehouseTelephone != null) {
                        warehouseTelephone = warehouseTelephone.trim();
                    }

                    if (warehouseFax != null) {
                        warehouseFax = warehouseFax.trim();
                    }

                    if (warehouseEmail != null) {
                        warehouseEmail = warehouseEmail.trim();
                    }

                    // The address is built into a single string. createFile counts its lines by
                    // splitting on newlines to set the address row height.
                    warehouseAddress = Params.formatMultilineAddress(line1, line2, line3, town, county, postcode, country);
                }

                // close resultset
                resultSet.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            // The same choice applies to the customer. A non-zero customerAddressID must be linked
            // to this order's customer in the customer-address table.
            if (customerAddressID != 0) {
                query = " select tblAddress.Line1,"
                        + "        tblAddress.Line2,"
                        + "        tblAddress.Line3,"
                        + "        tblAddress.Town,"
                        + "        tblAddress.County,"
                        + "        tblAddress.Postcode,"
                        + "        tblAddress.Country,"
                        + "        tblCustomerAddress.Telephone,"
                        + "        tblCustomerAddress.Fax,"
                        + "        tblCustomerAddress.EmailAddress"
                        + " from   tblAddress left join tblCustomerAddress on"
                        + "     tblCustomerAddress.AddressID = tblAddress.ID"
                        + " where  tblCustomerAddress.CustomerID = " + customerID
                        + " and    tblAddress.ID = " + customerAddressID;
            } else {
                // Without a chosen address, the customer's own AddressID is used along with its
                // own telephone, fax and email.
                query = " select tblAddress.Line1,"
                        + "        tblAddress.Line2,"
                        + "        tblAddress.Line3,"
                        + "        tblAddress.Town,"
                        + "        tblAddress.County,"
                        + "        tblAddress.Postcode,"
                        + "        tblAddress.Country,"
                        + "        tblCustomer.Telephone,"
                        + "        tblCustomer.Fax,"
                        + "        tblCustomer.EmailAddress"
                        + " from   tblAddress left join tblCustomer on"
                        + "     tblCustomer.AddressID = tblAddress.ID"
                        + " where  tblCustomer.ID = " + customerID;
            }

            try {

                ResultSet resultSet = DatabaseManager.executeQuery("db_statement3", query);

                if (resultSet.next()) {
                    String line1 = resultSet.getString(1);
                    String line2 = resultSet.getString(2);
                    String line3 = resultSet.getString(3);
                    String town = resultSet.getString(4);
                    String county = resultSet.getString(5);
                    String postcode = resultSet.getString(6);
                    String country = resultSet.getString(7);

                    customerTelephone = resultSet.getString(8);
                    customerFax = resultSet.getString(9);
                    customerEmail = resultSet.getString(10);

                    if (line1 != null) {
                        line1 = line1.trim();
                    }

                    if (line2 != null) {
                        line2 = line2.trim();
                    }

                    if (line3 != null) {
                        line3 = line3.trim();
                    }

                    if (town != null) {
                        town = town.trim();
                    }

                    if (county != null) {
                        county = county.trim();
                    }

                    if (postcode != null) {
                        postcode = postcode.trim();
                    }

                    if (country != null) {
                        country = country.trim();
                    }

                    if (customerTelephone != null) {
                        customerTelephone = customerTelephone.trim();
                    }

                    if (customerFax != null) {
                        customerFax = customerFax.trim();
                    }

                    if (customerEmail != null) {
                        customerEmail = customerEmail.trim();
                    }

                    // Formatted the same way as the warehouse address, and counted by newlines
                    // later for the row height.
                    customerAddress = Params.formatMultilineAddress(line1, line2, line3, town, county, postcode, country);
                }

                // close resultset
                resultSet.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
        }

        /**
         * Lays out the sheet top to bottom, with rowId as the next free row. The order is: title,
         * company and warehouse block, customer and delivery block, item table, totals and
         * charges, then page setup and the file write. The returned file is also stored in
         * exportFile, which is where writeToFile gets it.
         */
        private File createFile() throws Exception {
            // This must come first, because the file name below uses salesOrderNumber.
            readSalesOrderData();

            int rowId = 0;

            // get report file
            exportFile = Params.getReportFile("Sales Order " + salesOrderNumber);

            // create workbook
            workBook = new XSSFWorkbook();

            // create sheet
            workSheet = workBook.createSheet();

            // create fonts
            titleFont = workBook.createFont();
            // All three fonts are Tahoma 8 point; title and bold differ from normal only in
            // weight.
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

            // set cell styles
            setCellStyles();

            // write title
            row = workSheet.createRow(rowId);

            // Row 0 splits into three merged areas: columns 0-3 hold the order number, 4-5 stay
            // empty, and 6-10 hold the right-aligned date.
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 0, 3));
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 4, 5));
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 6, 10));

            // Every cell inside a merged area is created with the same style, so fonts and borders
            // apply across the whole area. The value goes only in the first cell of each area.
            setCell(row, (short) 0, titleLeftStyle, "Sales Order No.: " + salesOrderNumber);
            setCell(row, (short) 4, titleLeftStyle, "");
            setCell(row, (short) 1, titleLeftStyle, "");
            setCell(row, (short) 2, titleLeftStyle, "");
            setCell(row, (short) 3, titleLeftStyle, "");
            setCell(row, (short) 5, titleLeftStyle, "");
            // getText renders the date in the display format set in the thread's constructor.
            setCell(row, (short) 6, titleRightStyle, "Date: " + orderPlacedDate.getText());
            setCell(row, (short) 7, titleLeftStyle, "");
            setCell(row, (short) 8, titleLeftStyle, "");
            setCell(row, (short) 9, titleLeftStyle, "");
            setCell(row, (short) 10, titleLeftStyle, "");

            // increment row id
            rowId++;

            // increment row id [twice]
            rowId++;

            // draw the logo image
            writeLogoImage();

            // left header & right address heading
            Vector<XSSFRow> rows = new Vector<XSSFRow>();
            // rows lets two columns of the header share rows. The left block is written first; the
            // right block then reuses the same row objects in order. lastHeaderRowId marks where
            // the left block ends.
            int lastHeaderRowId = rowId;
            // Largest line count in the block, used for the address row height.
            int addressLines = 0;

            // write name heading
            row = workSheet.createRow(rowId);

            // Columns 2-3 hold the company values. Columns 8-10 are merged in advance for the
            // warehouse values written later on this same row.
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 2, 3));
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));

            setCell(row, (short) 0, titleLeftNormalStyle, "");
            setCell(row, (short) 1, titleLeftStyle, "");
            setCell(row, (short) 2, titleLeftNormalStyle, companyName);
            setCell(row, (short) 3, titleLeftNormalStyle, "");
            rows.addElement(row);

            // increment row id
            rowId++;

            // count the number of lines in the company address
            int addressLine = 0;
            // Counting newline-separated tokens gives the address row height. The four lines of
            // companyAddress make 4 × 255 = 1020 twips, or 51 points. StringTokenizer skips empty
            // tokens, so blank lines are not counted.
            StringTokenizer t = new StringTokenizer(companyAddress, "\n");

            while (t.hasMoreTokens()) {
                t.nextToken();
                addressLine++;
            }

            addressLines = addressLine;

            // write address heading
            row = workSheet.createRow(rowId);
            // POI row heights are in twips, a twentieth of a point, so each line gets 255 twips,
            // which is 12.75 points.
            row.setHeight((short) (addressLines * 255));

            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 2, 3));
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));
            setCell(row, (short) 0, titleLeftNormalStyle, "");
            setCell(row, (short) 1, titleLeftStyle, "");
            // The style wraps text, so the embedded newlines show as separate lines in the cell.
            setCell(row, (short) 2, titleLeftNormalStyle, companyAddress);
            setCell(row, (short) 3, titleLeftNormalStyle, "");
            rows.addElement(row);

            // increment row id
            rowId++;

            // write telephone
            row = workSheet.createRow(rowId);

            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 2, 3));
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));
            setCell(row, (short) 0, titleLeftStyle, "Telephone:");
            setCell(row, (short) 1, titleLeftStyle, "");
            setCell(row, (short) 2, titleLeftNormalStyle, companyTelephone);
            setCell(row, (short) 3, titleLeftNormalStyle, "");
            rows.addElement(row);

            // increment row id
            rowId++;

            // write fax
            if (companyFax != null && !companyFax.equals("")) {
                // Written only when companyFax is not empty; otherwise the spacer row further down
                // takes its place.
                row = workSheet.createRow(rowId);

                workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 2, 3));
                workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));
                setCell(row, (short) 0, titleLeftStyle, "Fax:");
                setCell(row, (short) 1, titleLeftStyle, "");
                setCell(row, (short) 2, titleLeftNormalStyle, companyFax);
                setCell(row, (short) 3, titleLeftNormalStyle, "");
                rows.addElement(row);

                // increment row id
                rowId++;
            }

            // write email
            row = workSheet.createRow(rowId);
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 2, 3));
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));
            setCell(row, (short) 0, titleLeftStyle, "Email:");
            setCell(row, (short) 1, titleLeftStyle, "");
            setCell(row, (short) 2, titleLeftNormalStyle, companyEmail);
            setCell(row, (short) 3, titleLeftNormalStyle, "");
            rows.addElement(row);

            // increment row id
            rowId++;

            // space before next section, if fax doesn't exist
            if (companyFax == null || companyFax.equals("")) {
                // The spacer keeps the left block at five rows whether or not a fax row exists.
                // That matches the five warehouse entries the right block writes into these rows.
                row = workSheet.createRow(rowId);
                workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 2, 3));
                workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));
                rows.addElement(row);

                // increment row id
                rowId++;
            }

            // Marks the row after the left block, the lowest row the next section may start from.
            lastHeaderRowId = rowId;

            // print rows
            int rowsIndex = 0;

            // rows already holds five rows here, so each of the five right-hand entries reuses an
            // existing row. The createRow branch would run only if the left block were shorter
            // than five rows.
            if (rowsIndex >= rows.size()) {
                row = workSheet.createRow(rowId);

                // increment row id
                rowId++;
            } else {
                row = rows.elementAt(rowsIndex);

                // increment rows index
                rowsIndex++;
            }

            // Warehouse details go in column 7 for the label and in columns 8-10, merged earlier,
            // for the value, beside the company block.
            setCell(row, (short) 7, titleLeftStyle, "To:");
            setCell(row, (short) 8, titleLeftNormalStyle, warehouseName);
            setCell(row, (short) 9, titleLeftNormalStyle, "");
            setCell(row, (short) 10, titleLeftNormalStyle, "");

            // count the number of lines in the warehouse address
            addressLine = 0;
            // Warehouse address lines are counted the same way, and the larger of the two counts
            // sets the shared row. For example, 4 company lines and 6 warehouse lines give 6 × 255
            // = 1530 twips.
            t = new StringTokenizer(warehouseAddress, "\n");

            while (t.hasMoreTokens()) {
                t.nextToken();
                addressLine++;
            }

            if (addressLine > addressLines) {
                addressLines = addressLine;
            }

            if (rowsIndex >= rows.size()) {
                row = workSheet.createRow(rowId);

                //increment row id
                rowId++;
            } else {
                row = rows.elementAt(rowsIndex);

                //increment rows index
                rowsIndex++;
            }

            // This is the company address row from the left block, so its height grows to fit
            // whichever address is taller.
            row.setHeight((short) (addressLines * 255));

            setCell(row, (short) 7, titleLeftStyle, "Address:");
            setCell(row, (short) 8, titleLeftNormalStyle, warehouseAddress);
            setCell(row, (short) 9, titleLeftNormalStyle, "");
            setCell(row, (short) 10, titleLeftNormalStyle, "");

            if (rowsIndex >= rows.size()) {
                row = workSheet.createRow(rowId);

                //				increment row id
                rowId++;
            } else {
                row = rows.elementAt(rowsIndex);

                //				increment rows index
                rowsIndex++;
            }

            setCell(row, (short) 7, titleLeftStyle, "Telephone:");
            setCell(row, (short) 8, titleLeftNormalStyle, warehouseTelephone);
            setCell(row, (short) 9, titleLeftNormalStyle, "");
            setCell(row, (short) 10, titleLeftNormalStyle, "");

            if (rowsIndex >= rows.size()) {
                row = workSheet.createRow(rowId);

                // increment row id
                rowId++;
            } else {
                row = rows.elementAt(rowsIndex);

                //increment rows index
                rowsIndex++;
            }

            setCell(row, (short) 7, titleLeftStyle, "Fax:");
            setCell(row, (short) 8, titleLeftNormalStyle, warehouseFax);
            setCell(row, (short) 9, titleLeftNormalStyle, "");
            setCell(row, (short) 10, titleLeftNormalStyle, "");

            if (rowsIndex >= rows.size()) {
                row = workSheet.createRow(rowId);

                //increment row id
                rowId++;
            } else {
                row = rows.elementAt(rowsIndex);

                //increment rows index
                rowsIndex++;
            }

            setCell(row, (short) 7, titleLeftStyle, "Email:");
            setCell(row, (short) 8, titleLeftNormalStyle, warehouseEmail);
            setCell(row, (short) 9, titleLeftNormalStyle, "");
            setCell(row, (short) 10, titleLeftNormalStyle, "");

            // Keeps the next section from starting inside the left block. The increment below then
            // leaves one blank row between the sections.
            if (rowId < lastHeaderRowId) {
                rowId = lastHeaderRowId;
            }

            // increment row id
            rowId++;

            // Fresh state for the second block: customer details on the left and delivery details
            // on the right.
            rows = new Vector<XSSFRow>();
            lastHeaderRowId = rowId;
            addressLines = 0;

            // write name heading
            row = workSheet.createRow(rowId);

            // Labels go in column 0 and customer values in merged columns 1-3. Columns 5-7 and
            // 8-10 are merged for the delivery labels and values written later on these rows.
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 3));
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 5, 7));
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));
            // Unlike the block above, each row here is created and rowId advanced at once. This
            // gives six rows: name, address, telephone, fax, email and reference.
            setCell(row, (short) 0, titleLeftStyle, "Deliver To:");
            setCell(row, (short) 1, titleLeftNormalStyle, customerName);
            setCell(row, (short) 2, titleLeftNormalStyle, "");
            setCell(row, (short) 3, titleLeftNormalStyle, "");
            rowId++;
            rows.addElement(row);

            // count the number of lines in the customer address
            addressLine = 0;
            // addressLines restarted at 0, so only the customer address and, later, the delivery
            // instructions decide this block's address row height.
            t = new StringTokenizer(customerAddress, "\n");

            while (t.hasMoreTokens()) {
                t.nextToken();
                addressLine++;
            }

            if (addressLine > addressLines) {
                addressLines = addressLine;
            }

            // write address heading
            row = workSheet.createRow(rowId);
            // An empty customer address gives 0 lines here. The height is set again below, and
            // grows if the delivery instructions have more lines.
            row.setHeight((short) (addressLines * 255));

            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 3));
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 5, 7));
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));
            setCell(row, (short) 0, titleLeftStyle, "Address:");
            setCell(row, (short) 1, titleLeftNormalStyle, customerAddress);
            setCell(row, (short) 2, titleLeftNormalStyle, "");
            setCell(row, (short) 3, titleLeftNormalStyle, "");
            rowId++;
            rows.addElement(row);

            // write telephone
            row = workSheet.createRow(rowId);

            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 3));
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 5, 7));
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));
            setCell(row, (short) 0, titleLeftStyle, "Telephone:");
            setCell(row, (short) 1, titleLeftNormalStyle, customerTelephone);
            setCell(row, (short) 2, titleLeftNormalStyle, "");
            setCell(row, (short) 3, titleLeftNormalStyle, "");
            rowId++;
            rows.addElement(row);

            // write fax
            row = workSheet.createRow(rowId);

            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 3));
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 5, 7));
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));
            setCell(row, (short) 0, titleLeftStyle, "Fax:");
            setCell(row, (short) 1, titleLeftNormalStyle, customerFax);
            setCell(row, (short) 2, titleLeftNormalStyle, "");
            setCell(row, (short) 3, titleLeftNormalStyle, "");
            rowId++;
            rows.addElement(row);

            // write email
            row = workSheet.createRow(rowId);

            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 3));
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 5, 7));
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));
            setCell(row, (short) 0, titleLeftStyle, "Email:");
            setCell(row, (short) 1, titleLeftNormalStyle, customerEmail);
            setCell(row, (short) 2, titleLeftNormalStyle, "");
            setCell(row, (short) 3, titleLeftNormalStyle, "");
            rowId++;
            rows.addElement(row);

            // write reference
            row = workSheet.createRow(rowId);

            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 3));
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 5, 7));
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));
            setCell(row, (short) 0, titleLeftStyle, "Reference:");
            setCell(row, (short) 1, titleLeftNormalStyle, customerReference);
            setCell(row, (short) 2, titleLeftNormalStyle, "");
            setCell(row, (short) 3, titleLeftNormalStyle, "");
            rowId++;
            rows.addElement(row);
            // With six left-hand rows written, the five right-hand entries below all fit into
            // existing rows.
            lastHeaderRowId = rowId;

            // print rows
            rowsIndex = 0;

            // The first reused row is the customer name row; its right side only gets blank styled
            // cells in columns 4-10.
            if (rowsIndex >= rows.size()) {
                row = workSheet.createRow(rowId);

                // increment row id
                rowId++;
            } else {
                row = rows.elementAt(rowsIndex);

                // increment rows index
                rowsIndex++;
            }

            setCell(row, (short) 4, titleLeftStyle, "");
            setCell(row, (short) 5, titleLeftStyle, "");
            setCell(row, (short) 6, titleLeftStyle, "");
            setCell(row, (short) 7, titleLeftStyle, "");
            setCell(row, (short) 8, titleLeftStyle, "");
            setCell(row, (short) 9, titleLeftStyle, "");
            setCell(row, (short) 10, titleLeftStyle, "");

            // count the number of lines in the delivery instructions
            int deliveryInstructionLine = 0;

            // Counted like the addresses. deliveryInstructions is never null here, because
            // readSalesOrderData replaces null with an empty string.
            t = new StringTokenizer(deliveryInstructions, "\n");

            while (t.hasMoreTokens()) {
                t.nextToken();
                deliveryInstructionLine++;
            }

            // The taller of the customer address and the delivery instructions wins.
            if (deliveryInstructionLine > addressLines) {
                addressLines = deliveryInstructionLine;
            }

            if (rowsIndex >= rows.size()) {
                row = workSheet.createRow(rowId);

                //increment row id
                rowId++;
            } else {
                row = rows.elementAt(rowsIndex);

                //increment rows index
                rowsIndex++;
            }

            // This is the customer address row. For example, 3 address lines and 5 instruction
            // lines give 5 × 255 = 1275 twips.
            row.setHeight((short) (addressLines * 255));

            setCell(row, (short) 4, titleLeftStyle, "");
            setCell(row, (short) 5, titleLeftStyle, "Delivery instructions:");
            setCell(row, (short) 6, titleLeftStyle, "");
            setCell(row, (short) 7, titleLeftStyle, "");
            // The instructions sit in column 8, inside the 8-10 area merged on this row, with a
            // wrapping style so several lines show.
            setCell(row, (short) 8, titleLeftNormalStyle, deliveryInstructions);
            setCell(row, (short) 9, titleLeftStyle, "");
            setCell(row, (short) 10, titleLeftStyle, "");

            if (rowsIndex >= rows.size()) {
                row = workSheet.createRow(rowId);

                // increment row id
                rowId++;
            } else {
                row = rows.elementAt(rowsIndex);

                //increment rows index
                rowsIndex++;
            }

            setCell(row, (short) 4, titleLeftStyle, "");
            setCell(row, (short) 5, titleLeftStyle, "Booked date:");
            setCell(row, (short) 6, titleLeftStyle, "");
            setCell(row, (short) 7, titleLeftStyle, "");
            // The date prints in the display format set in the constructor.
            setCell(row, (short) 8, titleLeftNormalStyle, bookedDeliveryDate.getText());
            setCell(row, (short) 9, titleLeftStyle, "");
            setCell(row, (short) 10, titleLeftStyle, "");

            if (rowsIndex >= rows.size()) {
                row = workSheet.createRow(rowId);

                //increment row id
                rowId++;
            } else {
                row = rows.elementAt(rowsIndex);

                //increment rows index
                rowsIndex++;
            }

            setCell(row, (short) 4, titleLeftStyle, "");
            setCell(row, (short) 5, titleLeftStyle, "Earliest delivery:");
            setCell(row, (short) 6, titleLeftStyle, "");
            setCell(row, (short) 7, titleLeftStyle, "");
            // Empty when no time was given or the time was 00:00, as derived in
            // readSalesOrderData.
            setCell(row, (short) 8, titleLeftNormalStyle, earliestDelivery);
            setCell(row, (short) 9, titleLeftStyle, "");
            setCell(row, (short) 10, titleLeftStyle, "");

            if (rowsIndex >= rows.size()) {
                row = workSheet.createRow(rowId);

                // increment row id
                rowId++;
            } else {
                row = rows.elementAt(rowsIndex);

                //increment rows index
                rowsIndex++;
            }

            setCell(row, (short) 4, titleLeftStyle, "");
            setCell(row, (short) 5, titleLeftStyle, "Latest delivery:");
            setCell(row, (short) 6, titleLeftStyle, "");
            setCell(row, (short) 7, titleLeftStyle, "");
            setCell(row, (short) 8, titleLeftNormalStyle, latestDelivery);
            setCell(row, (short) 9, titleLeftStyle, "");
            setCell(row, (short) 10, titleLeftStyle, "");

            // As in the first block, this keeps the table below the taller column, and the
            // increment leaves one blank row before the headings.
            if (rowId < lastHeaderRowId) {
                rowId = lastHeaderRowId;
            }

            // increment row id
            rowId++;

            // write data heading
            row = workSheet.createRow(rowId);

            // Columns 1-4 merge for the product name, both in the heading and in every item row
            // below.
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 4));

            // With prices, the table runs to column 10. Without prices, Unit Price and Total Price
            // drop out, and Duty, Total Units and Duty Element shift left to columns 6-8.
            if (printPrices) {
                setCell(row, (short) 0, headingCenterStyle, "Code");
                setCell(row, (short) 1, headingCenterStyle, "Name");
                setCell(row, (short) 2, headingCenterStyle, "");
                setCell(row, (short) 3, headingCenterStyle, "");
                setCell(row, (short) 4, headingCenterStyle, "");
                setCell(row, (short) 5, headingCenterStyle, "Rotation");
                setCell(row, (short) 6, headingCenterStyle, "Unit Price");
                setCell(row, (short) 7, headingCenterStyle, "Duty");
                setCell(row, (short) 8, headingCenterStyle, "Total Units");
                setCell(row, (short) 9, headingCenterStyle, "Total Price");
                setCell(row, (short) 10, headingCenterStyle, "Duty Element");
            } else {
                setCell(row, (short) 0, headingCenterStyle, "Code");
                setCell(row, (short) 1, headingCenterStyle, "Name");
                setCell(row, (short) 2, headingCenterStyle, "");
                setCell(row, (short) 3, headingCenterStyle, "");
                setCell(row, (short) 4, headingCenterStyle, "");
                setCell(row, (short) 5, headingCenterStyle, "Rotation");
                setCell(row, (short) 6, headingCenterStyle, "Duty");
                setCell(row, (short) 7, headingCenterStyle, "Total Units");
                setCell(row, (short) 8, headingCenterStyle, "Duty Element");
            }

            // record the row id of the headings, used for the rows repeated on each printed page
            int columnHeadingRowId = rowId;

            // increment row id
            rowId++;

            // Per-row field objects, reset from each result row. They format through the shared
            // amountFormat and so show the order's currency symbol.
            LightAmountField unitPrice = new LightAmountField();

            unitPrice.setAmountFormat(amountFormat);

            LightAmountField unitCost = new LightAmountField();

            unitCost.setAmountFormat(amountFormat);

            LightAmountField unitDuty = new LightAmountField();

            unitDuty.setAmountFormat(amountFormat);

            // Integer fields for whole cases, loose bottles and their combined bottle count.
            LightNumberField casesOrdered = new LightNumberField();
            LightNumberField bottlesOrdered = new LightNumberField();
            LightNumberField totalBottlesOrdered = new LightNumberField();

            LightAmountField totalPrice = new LightAmountField();

            totalPrice.setAmountFormat(amountFormat);

            LightAmountField totalCost = new LightAmountField();

            totalCost.setAmountFormat(amountFormat);

            LightAmountField totalDuty = new LightAmountField();

            totalDuty.setAmountFormat(amountFormat);

            // The totals read from the database are cleared, so the printed Total Price and Duty
            // Element are the sums of the rows written below.
            totalOrderPrice.setAmount(0.0);
            totalOrderDuty.setAmount(0.0);
            // The left joins keep an item row even when its product or stock item is missing.
            // BottlesPerCase then reads as 0 through getInt.
            String query = " select tblProduct.ProductCode,"
                    + "        tblProduct.ProductName,"
                    + "        tblProduct.BottlesPerCase,"
                    + "        tblStockItem.RotationNumber,"
                    + "        tblSalesOrderItem.UnitPrice,"
                    + "        tblSalesOrderItem.UnitCost,"
                    + "        tblSalesOrderItem.UnitDuty,"
                    + "        tblSalesOrderItem.CasesOrdered,"
                    + "        tblSalesOrderItem.BottlesOrdered,"
                    + "        tblSalesOrderItem.TotalPrice,"
                    + "        tblSalesOrderItem.TotalCost,"
                    + "        tblSalesOrderItem.TotalDuty"
                    + " from   (tblSalesOrderItem left join tblProduct on"
                    + "     tblProduct.ID = tblSalesOrderItem.ProductID) left join tblStockItem on"
                    + "     tblStockItem.ID = tblSalesOrderItem.StockItemID"
                    + " where  tblSalesOrderItem.SalesOrderID = " + salesOrderID;

            try {

                ResultSet resultSet = DatabaseManager.executeQuery("db_statement3", query);

                // keepRunning is checked before each next(), so a cancel stops the loop at a row
                // boundary, with the rows so far already in the sheet.
                while (keepRunning && resultSet.next()) {
                    // get result set data
                    String productCode = resultSet.getString(1);
                    String productName = resultSet.getString(2);
                    int productBottlesPerCase = resultSet.getInt(3);
                    String rotationNumber = resultSet.getString(4);

                    unitPrice.setAmount(resultSet.getDouble(5));
                    unitCost.setAmount(resultSet.getDouble(6));
                    unitDuty.setAmount(resultSet.getDouble(7));
                    casesOrdered.setNumber(resultSet.getInt(8));
                    bottlesOrdered.setNumber(resultSet.getInt(9));
                    totalPrice.setAmount(resultSet.getDouble(10));
                    totalCost.setAmount(resultSet.getDouble(11));
                    totalDuty.setAmount(resultSet.getDouble(12));

                    if (productCode != null) {
                        productCode = productCode.trim();
                    }

                    if (productName != null) {
                        productName = productName.trim();
                    }

                    if (rotationNumber != null) {
                        rotationNumber = rotationNumber.trim();
                    }

                    // Converts cases to bottles: 2 cases of 12 plus 3 loose bottles give 2 × 12 +
                    // 3 = 27.
                    totalBottlesOrdered.setNumber(casesOrdered.getNumber() * productBottlesPerCase + bottlesOrdered.getNumber());

                    // When BottlesPerCase is 0, the per-bottle conversion is skipped, and the
                    // stored unit and total amounts print as read.
                    if (productBottlesPerCase != 0) {
                        // The stored unit price and duty are divided down to per-bottle amounts;
                        // for example, 60.00 over 12 bottles gives 5.00.
                        unitPrice.setAmount(unitPrice.getAmount() / (float) productBottlesPerCase);
                        unitDuty.setAmount(unitDuty.getAmount() / (float) productBottlesPerCase);
                        // The totals are recomputed as Params.round(unit, 2) times the bottle
                        // count, so 5.00 × 27 gives 135.00 whatever total was stored.
                        totalPrice.setAmount(Params.round(unitPrice.getAmount(), 2) * totalBottlesOrdered.getNumber());
                        totalDuty.setAmount(Params.round(unitDuty.getAmount(), 2) * totalBottlesOrdered.getNumber());
                    }

                    // Running sums over all written rows. totalOrderPrice and totalOrderDuty feed
                    // the Total Price and Duty Element rows below.
                    totalOrderCost.setAmount(totalOrderCost.getAmount() + totalCost.getAmount());
                    totalOrderPrice.setAmount(totalOrderPrice.getAmount() + totalPrice.getAmount());
                    totalOrderDuty.setAmount(totalOrderDuty.getAmount() + totalDuty.getAmount());

                    // write data row
                    row = workSheet.createRow(rowId);

                    // Merges the name columns 1-4 on every item row to match the heading.
                    workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 4));

                    if (printPrices) {
                        setCell(row, (short) 0, centerStyle, productCode);
                        setCell(row, (short) 1, wrapStyle, productName);
                        setCell(row, (short) 2, wrapStyle, "");
                        setCell(row, (short) 3, wrapStyle, "");
                        setCell(row, (short) 4, wrapStyle, "");
                        setCell(row, (short) 5, centerStyle, rotationNumber);
                        setCell(row, (short) 6, rightStyle, unitPrice.getText());
                        setCell(row, (short) 7, rightStyle, unitDuty.getText());
                        setCell(row, (short) 8, rightStyle, totalBottlesOrdered.getText());
                        setCell(row, (short) 9, rightStyle, totalPrice.getText());
                        setCell(row, (short) 10, rightStyle, totalDuty.getText());
                    } else {
                        setCell(row, (short) 0, centerStyle, productCode);
                        setCell(row, (short) 1, wrapStyle, productName);
                        setCell(row, (short) 2, wrapStyle, "");
                        setCell(row, (short) 3, wrapStyle, "");
                        setCell(row, (short) 4, wrapStyle, "");
                        setCell(row, (short) 5, centerStyle, rotationNumber);
                        setCell(row, (short) 6, rightStyle, unitDuty.getText());
                        setCell(row, (short) 7, rightStyle, totalBottlesOrdered.getText());
                        setCell(row, (short) 8, rightStyle, totalDuty.getText());
                    }

                    rowId++;

                    // increment record count
                    recordCount++;

                    // update progress bar/label
                    setProgress();
                    // sleep(0, 1) asks for a one-nanosecond pause after each row. An interrupt
                    // here throws, and run's catch ends the export.
                    sleep(0, 1);
                }

                // close resultset
                resultSet.close();
                // After the result set is closed, a cancelled loop becomes an exception. run skips
                // storing it because keepRunning is false, so writeToFile returns null.
                if (!keepRunning) {
                    throw new Exception("Export cancelled");
                }
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            // add empty data row
            row = workSheet.createRow(rowId);
            // An empty bordered row closes the item table before the totals.
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 4));
            setCell(row, (short) 0, centerStyle, "");
            setCell(row, (short) 1, wrapStyle, "");
            setCell(row, (short) 2, wrapStyle, "");
            setCell(row, (short) 3, wrapStyle, "");
            setCell(row, (short) 4, wrapStyle, "");
            setCell(row, (short) 5, wrapStyle, "");
            setCell(row, (short) 6, wrapStyle, "");
            setCell(row, (short) 7, rightStyle, "");
            setCell(row, (short) 8, boldRightStyle, "");

            // Columns 9-10 exist only in the priced layout, so they are boxed only then.
            if (printPrices) {
                setCell(row, (short) 9, rightStyle, "");
                setCell(row, (short) 10, boldRightStyle, "");
            }

            rowId++;

            // Total Price appears only with prices. Its label spans merged columns 8-9, and the
            // value sits in column 10.
            if (printPrices) {
                row = workSheet.createRow(rowId);
                workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 4));
                workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 9));
                setCell(row, (short) 0, centerStyle, "");
                setCell(row, (short) 1, wrapStyle, "");
                setCell(row, (short) 2, wrapStyle, "");
                setCell(row, (short) 3, wrapStyle, "");
                setCell(row, (short) 4, wrapStyle, "");
                setCell(row, (short) 5, wrapStyle, "");
                setCell(row, (short) 6, wrapStyle, "");
                setCell(row, (short) 7, rightStyle, "");
                setCell(row, (short) 8, boldRightStyle, "Total Price:");
                setCell(row, (short) 9, rightStyle, "");
                setCell(row, (short) 10, boldRightStyle, totalOrderPrice.getText());
                rowId++;
            }

            // Duty Element prints in both layouts: label in merged 8-9 and value in 10 with
            // prices, or label in merged 6-7 and value in 8 without.
            if (printPrices) {
                row = workSheet.createRow(rowId);
                workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 4));
                workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 9));
                setCell(row, (short) 0, centerStyle, "");
                setCell(row, (short) 1, wrapStyle, "");
                setCell(row, (short) 2, wrapStyle, "");
                setCell(row, (short) 3, wrapStyle, "");
                setCell(row, (short) 4, wrapStyle, "");
                setCell(row, (short) 5, wrapStyle, "");
                setCell(row, (short) 6, wrapStyle, "");
                setCell(row, (short) 7, rightStyle, "");
                setCell(row, (short) 8, boldRightStyle, "Duty Element:");
                setCell(row, (short) 9, rightStyle, "");
                setCell(row, (short) 10, boldRightStyle, totalOrderDuty.getText());
                rowId++;
            } else {
                row = workSheet.createRow(rowId);
                workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 4));
                workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 6, 7));
                setCell(row, (short) 0, centerStyle, "");
                setCell(row, (short) 1, wrapStyle, "");
                setCell(row, (short) 2, wrapStyle, "");
                setCell(row, (short) 3, wrapStyle, "");
                setCell(row, (short) 4, wrapStyle, "");
                setCell(row, (short) 5, wrapStyle, "");
                setCell(row, (short) 6, boldRightStyle, "Duty Element:");
                setCell(row, (short) 7, rightStyle, "");
                setCell(row, (short) 8, boldRightStyle, totalOrderDuty.getText());
                rowId++;
            }

            // write customer distribution charge, if it exists
            if (customerDistributionCharge.getAmount() > 0) {
                // The distribution row appears only when the charge is above zero, using the same
                // placement as the Duty Element row.
                if (printPrices) {
                    row = workSheet.createRow(rowId);
                    workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 4));
                    workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 9));
                    setCell(row, (short) 0, centerStyle, "");
                    setCell(row, (short) 1, wrapStyle, "");
                    setCell(row, (short) 2, wrapStyle, "");
                    setCell(row, (short) 3, wrapStyle, "");
                    setCell(row, (short) 4, wrapStyle, "");
                    setCell(row, (short) 5, wrapStyle, "");
                    setCell(row, (short) 6, wrapStyle, "");
                    setCell(row, (short) 7, rightStyle, "");
                    setCell(row, (short) 8, boldRightStyle, "Distribution:");
                    setCell(row, (short) 9, rightStyle, "");
                    setCell(row, (short) 10, boldRightStyle, customerDistributionCharge.getText());
                    rowId++;
                } else {
                    row = workSheet.createRow(rowId);
                    workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 4));
                    workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 6, 7));
                    setCell(row, (short) 0, centerStyle, "");
                    setCell(row, (short) 1, wrapStyle, "");
                    setCell(row, (short) 2, wrapStyle, "");
                    setCell(row, (short) 3, wrapStyle, "");
                    setCell(row, (short) 4, wrapStyle, "");
                    setCell(row, (short) 5, wrapStyle, "");
                    setCell(row, (short) 6, boldRightStyle, "Distribution:");
                    setCell(row, (short) 7, rightStyle, "");
                    setCell(row, (short) 8, boldRightStyle, customerDistributionCharge.getText());
                    rowId++;
                }
            }

            // write timed delivery charge, if it exists
            if (timedDeliveryCharge.getAmount() > 0) {
                // The timed delivery row follows the same above-zero rule and the same column
                // placement.
                if (printPrices) {
                    row = workSheet.createRow(rowId);
                    workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 4));
                    workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 9));
                    setCell(row, (short) 0, centerStyle, "");
                    setCell(row, (short) 1, wrapStyle, "");
                    setCell(row, (short) 2, wrapStyle, "");
                    setCell(row, (short) 3, wrapStyle, "");
                    setCell(row, (short) 4, wrapStyle, "");
                    setCell(row, (short) 5, wrapStyle, "");
                    setCell(row, (short) 6, wrapStyle, "");
                    setCell(row, (short) 7, rightStyle, "");
                    setCell(row, (short) 8, boldRightStyle, "Timed delivery:");
                    setCell(row, (short) 9, rightStyle, "");
                    setCell(row, (short) 10, boldRightStyle, timedDeliveryCharge.getText());
                    rowId++;
                } else {
                    row = workSheet.createRow(rowId);
                    workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 4));
                    workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 6, 7));
                    setCell(row, (short) 0, centerStyle, "");
                    setCell(row, (short) 1, wrapStyle, "");
                    setCell(row, (short) 2, wrapStyle, "");
                    setCell(row, (short) 3, wrapStyle, "");
                    setCell(row, (short) 4, wrapStyle, "");
                    setCell(row, (short) 5, wrapStyle, "");
                    setCell(row, (short) 6, boldRightStyle, "Timed delivery:");
                    setCell(row, (short) 7, rightStyle, "");
                    setCell(row, (short) 8, boldRightStyle, timedDeliveryCharge.getText());
                    rowId++;
                }
            }

            // resize columns
            if (printPrices) {
                // Widths are in 1/256ths of a character, so 256 * 12 sets column 0 to 12
                // characters. Column 1 is only 5 characters because the name area merges columns
                // 1-4.
                workSheet.setColumnWidth(0, 256 * 12);
                workSheet.setColumnWidth(1, 256 * 5);
                workSheet.setColumnWidth(2, 256 * 12);
                workSheet.setColumnWidth(3, 256 * 12);
                workSheet.setColumnWidth(4, 256 * 12);
                workSheet.setColumnWidth(5, 256 * 10);
                workSheet.setColumnWidth(6, 256 * 10);
                workSheet.setColumnWidth(7, 256 * 10);
                workSheet.setColumnWidth(8, 256 * 10);
                workSheet.setColumnWidth(9, 256 * 11);
                workSheet.setColumnWidth(10, 256 * 11);
            } else {
                // Without prices, only columns 0-7 are sized here; column 8 keeps the sheet's
                // default width.
                workSheet.setColumnWidth(0, 256 * 12);
                workSheet.setColumnWidth(1, 256 * 5);
                workSheet.setColumnWidth(2, 256 * 12);
                workSheet.setColumnWidth(3, 256 * 12);
                workSheet.setColumnWidth(4, 256 * 12);
                workSheet.setColumnWidth(5, 256 * 10);
                workSheet.setColumnWidth(6, 256 * 10);
                workSheet.setColumnWidth(7, 256 * 10);
            }

            // set the left footer string for the sheet
            workSheet.getFooter().setLeft("Registered office: 1 Sample Street, Sampletown AB1 2CD");

            // turn off grid lines and set autobreaks
            workSheet.setDisplayGridlines(false);
            // Lets page breaks fall automatically when printing, alongside the fit-to-page
            // settings below.
            workSheet.setAutobreaks(true);

            // setup page for 1 x 200 pages or less
            workSheet.setFitToPage(true);
            // Scales the sheet to one page wide. The 200-page height limit lets long orders run on
            // across pages rather than shrink onto one.
            workSheet.getPrintSetup().setFitWidth((short) 1);
            workSheet.getPrintSetup().setFitHeight((short) 200);
            workSheet.getPrintSetup().setLandscape(false);
            // Portrait A4 paper.
            workSheet.getPrintSetup().setPaperSize(PrintSetup.A4_PAPERSIZE);

            // setup rows to repeat on multiple page print
            workBook.setRepeatingRowsAndColumns(0, 0, 0, columnHeadingRowId, columnHeadingRowId);

            // output report to file
            FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
            // The finally block closes the stream whether or not the write throws; a write failure
            // still reaches run's catch.
            try {
                workBook.write(fileOut);
            } finally {
                fileOut.close();
            }

            // return report export file
            return exportFile;
        }
    }
}
