/*
 * Exports one warehouse transfer order to an .xlsx workbook while a modal progress dialog is on
 * screen. The constructor counts the order's item rows so progress can be shown as a percentage.
 * writeToFile() then builds a WriteFileThread and opens the dialog; the dialog's windowOpened
 * handler starts the thread and its closing handlers cancel it. The thread reads the order header
 * and both warehouse addresses, lays out the header blocks, streams the item rows into the sheet
 * while posting progress to the Swing event thread, writes the file, and disposes the dialog
 * whether it succeeds or fails. Results pass back to writeToFile() through the shared fields
 * exportFile, exportError and exportDone, which are read only after the modal dialog has closed.
 */
package com.welrira.axiom;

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

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.PrintSetup;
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

//=====================================================================================================================
public class ExportTransferOrderToExcel {

   //***************************************************************************************************************
   private JFrame parentFrame;

   /**
    * Key of the tblTransferOrder row being exported. It is concatenated straight into the where
    * clause of the count query and of each worker query.
    */
   private long transferOrderID;

   /**
    * Delivery address chosen for each warehouse. A value of 0 makes readTransferOrderData() use
    * the address linked directly from tblWarehouse; any other value selects that address among the
    * warehouse's tblWarehouseAddress entries.
    */
   private long oldWarehouseAddressID;
   private long newWarehouseAddressID;

   /**
    * numberOfRecords is the item count taken by init() and is the denominator of the progress
    * percentage. recordCount is raised by the worker thread after each item row is written.
    */
   private int numberOfRecords = 0;
   private int recordCount = 0;

   /**
    * Replaced with a new thread by writeToFile() before the dialog is built, so the window
    * listener always has a thread to start or cancel.
    */
   private WriteFileThread writeFileThread = null;

   /**
    * Built by progressDialog(). The bar and label are changed only through invokeLater in
    * setProgress(), while the worker calls dispose() on the dialog directly.
    */
   private EscapeDialog dialog;
   private JProgressBar progressBar;
   private JLabel progressLabel;

   /**
    * Written by the worker thread and read by writeToFile() once the modal dialog returns.
    * exportFile is the target file, exportError is the failure to rethrow, and exportDone becomes
    * true only after createFile() has completed without throwing.
    */
   private File exportFile = null;
   private Exception exportError = null;
   private volatile boolean exportDone = false;

   //***************************************************************************************************************
   public ExportTransferOrderToExcel(JFrame parentFrame, long transferOrderID,
                                     long oldWarehouseAddressID, long newWarehouseAddressID)
      throws Exception {
      // Only stores the keys and counts the items. No workbook or database work for the export
      // itself happens until writeToFile().
      this.parentFrame = parentFrame;

      this.transferOrderID = transferOrderID;

      this.oldWarehouseAddressID = oldWarehouseAddressID;
      this.newWarehouseAddressID = newWarehouseAddressID;

      // A failed count query leaves the constructor by exception, so a caller never receives an
      // object whose item count was not read.
      try {
         init();
      }
      catch (Exception e) {
         throw e;
      }
   }


   //***************************************************************************************************************
   private void init() throws Exception {
      // Counts the order's item rows. The count only drives the progress bar and label, and it
      // stays 0 if the query returns no row.
      String query = " select count(*) " +
         "   from   tblTransferOrderItem " +
         " where  TransferOrderID = " + transferOrderID;
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement3", query);
         if (resultSet.next()) {
            numberOfRecords = resultSet.getInt(1);
         }
         resultSet.close();
      }
      catch (SQLException ex) {
         // SQL errors are rewrapped as a plain Exception whose message carries the SQL state and
         // the vendor error code. Every query in this class uses this same form.
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }

   }

   //***************************************************************************************************************
   public File writeToFile() throws
      Exception {
      // A new thread is needed on each call because a Thread can be started only once.
      writeFileThread = new WriteFileThread();

      // progressDialog() opens a modal dialog and starts the thread once it is open, so this
      // return runs only after the dialog has gone away. run() disposes it once createFile() has
      // finished, so on success exportFile is already written here; a dialog closed first gives null.
      progressDialog();
      // A failure that run() caught while the export was not cancelled is rethrown here, on the
      // caller's thread.
      if (exportError != null)
         throw exportError;
      return exportDone ? exportFile : null;
   }


   //***************************************************************************************************************
   private void progressDialog() {
      // Show a progress dialog to display information about the export.
      dialog = new EscapeDialog(parentFrame, "Export Warehouse Stock Transfer", true);
      // The worker starts only in windowOpened, so the dialog is already showing when run() calls
      // dispose(). That dispose() is what releases the blocking modal setVisible(true) at the end
      // of this method and lets writeToFile() continue.
      dialog.addWindowListener(new WindowAdapter() {
         public void windowOpened(WindowEvent e) {
            writeFileThread.start();
         }

         // A user close only clears keepRunning. The item loop in createFile() sees this before
         // reading its next row and ends with an "Export cancelled" exception. run() does not
         // record that exception, so writeToFile() returns null.
         public void windowClosing(WindowEvent e) {
            if (writeFileThread != null)
               writeFileThread.cancel();
         }

         // This also fires after run() disposes the dialog itself. By then createFile() has
         // returned or thrown, and run() has already set exportDone or exportError, so the cancel
         // changes nothing.
         public void windowClosed(WindowEvent e) {
            if (writeFileThread != null)
               writeFileThread.cancel();
         }
      });

      // The range is 0 to 100 to match the percentage set in setProgress().
      progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
      // Fixed 400 by 25 pixel bar. The label starts as a single space so that pack() reserves a
      // line of height for the text that comes later.
      progressBar.setPreferredSize(new Dimension(400, 25));
      progressBar.setStringPainted(true);
      progressLabel = new JLabel(" ");
      // deriveFont(Font.PLAIN) keeps the look-and-feel font's face and size and drops any bold.
      progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
      progressLabel.setForeground(Color.black);

      JPanel progressPanel = new JPanel();
      progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
      progressPanel.add(progressBar);

      JPanel labelPanel = new JPanel();
      labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      labelPanel.add(progressLabel);

      // A vertical box stacks the bar over the label with a 10 pixel gap. The left-aligned
      // FlowLayout panels keep both against the left edge.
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
      // pack() sizes the dialog to its content before it is centred. A dialog taller than the
      // screen is cut to half the screen height, and one wider than the screen to the screen
      // width.
      dialog.pack();
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension dialogSize = dialog.getSize();
      if (dialogSize.height > screenSize.height)
         dialogSize.height = screenSize.height / 2;
      if (dialogSize.width > screenSize.width)
         dialogSize.width = screenSize.width;
      // Centres the dialog. For example, a 440 by 90 dialog on a 1920 by 1080 screen is placed at
      // (740, 495).
      dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);

      // Modal, so this call blocks the thread that called writeToFile() until the dialog is
      // disposed by run() or closed by the user.
      dialog.setVisible(true);
   }

   //***************************************************************************************************************
   private void setProgress() {
      // Display the number of records processed.
      Double progressPct = new Double(Math.round(((double) recordCount / (double) numberOfRecords) * 100.0));
      // Called from the worker thread after each item row. The ratio is rounded to a whole
      // percent: 3 of 8 records gives 37.5, which Math.round turns into 38, shown as "38%".
      final int progress = progressPct.intValue();

      // The default-locale NumberFormat adds grouping, so in an English locale 1234 shows as
      // "1,234".
      NumberFormat numberFormat = NumberFormat.getInstance();
      final String labelText = "    " + numberFormat.format(recordCount) + " records exported [out of " +
         numberFormat.format(numberOfRecords) + "]";
      // Swing components are changed only on the event dispatch thread. The worker therefore
      // computes the values into final locals and hands them to invokeLater instead of setting the
      // widgets directly.
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            progressBar.setValue(progress);
            progressBar.setString(progress + "%");
            progressLabel.setText(labelText);
         }
      });
   }


   //==============================================================================================================
   class WriteFileThread
      extends
      Thread {
      /**
       * Cleared by cancel() on the event thread and read by the worker's item loop, hence
       * volatile.
       */
      private volatile boolean keepRunning = true;
      /**
       * Created in createFile() and shared with the helper methods. row is reassigned as each
       * sheet row is built or revisited.
       */
      private XSSFWorkbook workBook = null;
      private XSSFSheet workSheet = null;
      private XSSFRow row = null;
      /**
       * The fonts must exist before setCellStyles() runs, because every style takes one of them.
       */
      private XSSFFont titleFont = null;
      private XSSFFont normalFont = null;
      private XSSFFont boldFont = null;
      /**
       * The title and address styles wrap text and have no borders; they serve the header blocks.
       * The heading, normal, center, right, boldRight, wrap and centerWrap styles have thin
       * borders on all four sides for the item table.
       */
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
      private XSSFCellStyle centerWrapStyle = null;

      /**
       * drawing is the sheet's drawing patriarch. drawingBegun makes writeLogoImage() create the
       * patriarch and load the logo image only on its first call.
       */
      private Drawing drawing;
      private Boolean drawingBegun = false;

      /**
       * Fixed company details written into the header block. companyAddress separates its lines
       * with newlines, and both the wrapped cell and the line count used for the row height depend
       * on that.
       */
      private String companyName = "Example Trading Ltd";
      private String companyAddress = "1 Sample Street,\nSampletown.\nAB1 2CD.\nUnited Kingdom";
      private String companyTelephone = "000 0000 0000";
      private String companyFax = "";
      private String companyEmail = "orders@company.example";

      /**
       * Header values filled by readTransferOrderData(). The strings start empty and keep that
       * value when the order or address query returns no row.
       */
      private String transferOrderNumber = "";
      private LightDateField orderPlacedDate = new LightDateField();
      private String oldWarehouseName = "";
      private String oldWarehouseAddress = "";
      private String oldWarehouseTelephone = "";
      private String oldWarehouseFax = "";
      private String oldWarehouseEmail = "";
      private String newWarehouseName = "";
      private String newWarehouseAddress = "";
      private String newWarehouseTelephone = "";
      private String newWarehouseFax = "";
      private String newWarehouseEmail = "";
      private String warehouseReference = "";
      private String notes = "";
      /**
       * The date and date-time fields hold and format the read values. earliestDelivery and
       * latestDelivery hold only the HH:MM text derived from the two date-time fields.
       */
      private LightDateField bookedDeliveryDate = new LightDateField();
      private LightDateTimeField earliestDeliveryTime = new LightDateTimeField();
      private LightDateTimeField latestDeliveryTime = new LightDateTimeField();
      private String earliestDelivery = "";
      private String latestDelivery = "";
      /**
       * Order-level totals read from the header and printed on the last row. They are not summed
       * from the item rows.
       */
      private LightAmountField totalDuty = new LightAmountField();
      private LightAmountField totalMiscCost = new LightAmountField();

      //***************************************************************************************************************
      WriteFileThread() {
         // Formats are set once here, before readTransferOrderData() loads any values, so each
         // later getText() returns text in the Params date, date-time and amount formats.
         orderPlacedDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
         bookedDeliveryDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
         earliestDeliveryTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter,
                                               Params.dateTimeDBFormat);
         latestDeliveryTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter,
                                             Params.dateTimeDBFormat);
         totalDuty.setAmountFormat(Params.amountFormat);
         totalMiscCost.setAmountFormat(Params.amountFormat);
      }

      //***************************************************************************************************************
      public void run() {
         try {
            // All the export work runs on this thread. exportDone is set only when createFile()
            // returns normally, and it is set before dispose() so that writeToFile() sees it once
            // its modal call returns.
            createFile();
            exportDone = true;

            dialog.dispose();
         }
         catch (Exception e) {
            // A failure is printed and, unless the user closed the dialog, kept for writeToFile().
            System.out.println(e.getMessage());
            // Because of the keepRunning test, the "Export cancelled" exception that follows a
            // user close is dropped, and the cancelled export reaches the caller as a null file
            // instead of an error.
            if (keepRunning)
               exportError = e;
            dialog.dispose();
         }
      }

      //***************************************************************************************************************
      public void cancel() {
         // Only a request. The item loop stops before its next row, but earlier phases such as the
         // header and address queries still run to the end.
         keepRunning = false;
      }

      //***************************************************************************************************************
      private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, String value) {
         // Every value is stored as rich text, numbers included, because callers pass strings that
         // are already formatted, such as getText() output. Empty strings are passed to give the
         // other cells of a merged range the same style and borders.
         XSSFCell cell = row.createCell(column);
         cell.setCellValue(new XSSFRichTextString(value));
         cell.setCellStyle(style);
         return cell;
      }

      //***************************************************************************************************************
      private XSSFCell setCellFormula(XSSFRow row, short column, XSSFCellStyle style, String formula) {
         // Follows the same pattern as setCell() but stores a formula instead of text.
         XSSFCell cell = row.createCell(column);
         cell.setCellFormula(formula);
         cell.setCellStyle(style);
         return cell;
      }

      //***************************************************************************************************************
      private void setCellStyles() {
         // Each style is a separate workbook style object. All of them align to the top, so
         // multi-line cells on the same row line up.
         titleLeftStyle = workBook.createCellStyle();
         titleLeftStyle.setFont(titleFont);
         titleLeftStyle.setWrapText(true);
         titleLeftStyle.setAlignment(XSSFCellStyle.ALIGN_LEFT);
         titleLeftStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

         titleLeftNormalStyle = workBook.createCellStyle();
         titleLeftNormalStyle.setFont(normalFont);
         titleLeftNormalStyle.setWrapText(true);
         titleLeftNormalStyle.setAlignment(XSSFCellStyle.ALIGN_LEFT);
         titleLeftNormalStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

         addressTitleStyle = workBook.createCellStyle();
         addressTitleStyle.setFont(titleFont);
         addressTitleStyle.setWrapText(true);
         addressTitleStyle.setAlignment(XSSFCellStyle.ALIGN_LEFT);
         addressTitleStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

         addressStyle = workBook.createCellStyle();
         addressStyle.setFont(normalFont);
         addressStyle.setWrapText(true);
         addressStyle.setAlignment(XSSFCellStyle.ALIGN_LEFT);
         addressStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

         titleRightStyle = workBook.createCellStyle();
         titleRightStyle.setFont(titleFont);
         titleRightStyle.setWrapText(true);
         titleRightStyle.setAlignment(XSSFCellStyle.ALIGN_RIGHT);
         titleRightStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

         titleRightNormalStyle = workBook.createCellStyle();
         titleRightNormalStyle.setFont(normalFont);
         titleRightNormalStyle.setWrapText(true);
         titleRightNormalStyle.setAlignment(XSSFCellStyle.ALIGN_RIGHT);
         titleRightNormalStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

         // Bold, centred, wrapped and boxed, for the item table's column titles.
         headingCenterStyle = workBook.createCellStyle();
         headingCenterStyle.setFont(titleFont);
         headingCenterStyle.setWrapText(true);
         headingCenterStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
         headingCenterStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
         headingCenterStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
         headingCenterStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
         headingCenterStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
         headingCenterStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

         // Sets borders but no horizontal alignment, so text uses the default alignment.
         normalStyle = workBook.createCellStyle();
         normalStyle.setFont(normalFont);
         normalStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
         normalStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
         normalStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
         normalStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
         normalStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

         centerStyle = workBook.createCellStyle();
         centerStyle.setFont(normalFont);
         centerStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
         centerStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
         centerStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
         centerStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
         centerStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
         centerStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

         rightStyle = workBook.createCellStyle();
         rightStyle.setFont(normalFont);
         rightStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
         rightStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
         rightStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
         rightStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
         rightStyle.setAlignment(XSSFCellStyle.ALIGN_RIGHT);
         rightStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

         // Used only for the "Total:" label on the last row.
         boldRightStyle = workBook.createCellStyle();
         boldRightStyle.setFont(boldFont);
         boldRightStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
         boldRightStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
         boldRightStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
         boldRightStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
         boldRightStyle.setAlignment(XSSFCellStyle.ALIGN_RIGHT);
         boldRightStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

         wrapStyle = workBook.createCellStyle();
         wrapStyle.setFont(normalFont);
         wrapStyle.setWrapText(true);
         wrapStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
         wrapStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
         wrapStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
         wrapStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
         wrapStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

         centerWrapStyle = workBook.createCellStyle();
         centerWrapStyle.setFont(normalFont);
         centerWrapStyle.setWrapText(true);
         centerWrapStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
         centerWrapStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
         centerWrapStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
         centerWrapStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
         centerWrapStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
         centerWrapStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
      }

      //***************************************************************************************************************
      private void encode(Image img, int x, int y, int w, int h, String absoluteFileName)
         throws Exception {
         // Copies a w by h region of an AWT Image into an RGB BufferedImage and writes it to the
         // given path as a JPEG. grabPixels() fills the array row by row with scan width w, so
         // pixel (i, j) sits at index j * w + i. For a 200 by 80 logo the array holds 16000 ints,
         // and pixel (5, 2) is at index 405.
         int[] pixels = new int[w * h];
         PixelGrabber pg = new PixelGrabber(img, x, y, w, h, pixels, 0, w);
         // On an interrupt or an aborted grab, the method returns without writing, leaving the
         // target file as it was.
         try {
            pg.grabPixels();
         }
         catch (InterruptedException e) {
            System.err.println("interrupted waiting for pixels!");
            return;
         }
         // ABORT is a bit flag in the status word, so it is tested with a mask rather than with
         // equality.
         if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
            System.err.println("image fetch aborted or errored");
            return;
         }

         /* Create a BufferedImage and set the pixels */
         BufferedImage bimg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
         // TYPE_INT_RGB has no alpha channel, so any alpha in the grabbed pixels is dropped. The
         // only caller passes x and y as 0, so the grabbed region maps onto the buffer one to one.
         for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
               bimg.setRGB(x + i, y + j, pixels[j * w + i]);
            }
         }

         File file = new File(absoluteFileName);
         ImageIO.write(bimg, "jpg", file);
      }

      //***************************************************************************************************************
      private void writeLogoImage() {
         // Add the company logo.
         try {
            // The logo is re-encoded into a temporary JPEG so its bytes can be handed to the
            // workbook. The file is recorded in Params.tempFiles and is not deleted here.
            File companyLogoFile = File.createTempFile("companyLogo", ".jpg");
            Params.tempFiles.addElement(companyLogoFile);

            // Runs only on the first call: loads the bundled logo resource and converts it into
            // the temporary file.
            if (!drawingBegun) {
               URL companyLogoURL = Images.class.getResource("Images/companyLogo.jpg");
               Image companyLogoImage = Toolkit.getDefaultToolkit().getImage(companyLogoURL);
               // Toolkit.getImage() loads asynchronously, and getWidth(null) and getHeight(null)
               // return -1 until loading is done. The MediaTracker wait must therefore finish
               // before encode() is given the size.
               MediaTracker mt = new MediaTracker(Params.frame);
               mt.addImage(companyLogoImage, 0);
               try {
                  mt.waitForID(0);
               }
               catch (InterruptedException ie) {
                  ie.printStackTrace();
               }
               encode(companyLogoImage, 0, 0, companyLogoImage.getWidth(null), companyLogoImage.getHeight(null), companyLogoFile.getPath());
            }

            InputStream is = new FileInputStream(companyLogoFile);
            byte[] bytes = IOUtils.toByteArray(is);
            // addPicture() returns the index of the stored picture, which createPicture() below
            // needs.
            int pictureIdx = workBook.addPicture(bytes, workBook.PICTURE_TYPE_JPEG);
            is.close();
            XSSFCreationHelper creationHelper = workBook.getCreationHelper();

            // Create the Drawing patriarch.  This is the top level container for all shapes.
            if (!drawingBegun) {
               drawing = workSheet.createDrawingPatriarch();
               drawingBegun = true;
            }

            // Anchors the picture's top-left corner at column 0, row 2, the first row of the
            // merged logo area that createFile() sets up. resize(0.4) scales the picture to 40% of
            // its own size.
            ClientAnchor anchor = creationHelper.createClientAnchor();
            anchor.setCol1(0);
            anchor.setRow1(2);
            Picture pict = drawing.createPicture(anchor, pictureIdx);
            pict.resize(0.4);
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }

      //***************************************************************************************************************
      private void readTransferOrderData()
         throws Exception {
         // Reads the order header, then the source and destination warehouse addresses. The two
         // warehouse IDs from the first query key the address queries. They stay 0 when the order
         // row is missing, and getLong() also returns 0 for a SQL NULL from an unmatched join.
         long oldWarehouseID = 0;
         long newWarehouseID = 0;

         // Both warehouse joins are left joins, so an order whose warehouse row is missing still
         // returns a row, with null name and ID columns.
         String query = " select tblTransferOrder.TransferOrderNumber, " +
            "       tblTransferOrder.OrderPlacedDate, " +
            "       OldWarehouse.ID, " +
            "       OldWarehouse.Name, " +
            "       NewWarehouse.ID, " +
            "       NewWarehouse.Name, " +
            "       tblTransferOrder.WarehouseReference, " +
            "       tblTransferOrder.Notes, " +
            "       tblTransferOrder.BookedDeliveryDate, " +
            "       tblTransferOrder.EarliestDeliveryTime, " +
            "       tblTransferOrder.LatestDeliveryTime, " +
            "       tblTransferOrder.TotalDuty, " +
            "       tblTransferOrder.TotalMiscCost" +
            " from   (tblTransferOrder left join tblWarehouse as OldWarehouse on" +
            "    OldWarehouse.ID = tblTransferOrder.OldWarehouseID) left join tblWarehouse as NewWarehouse on" +
            "    NewWarehouse.ID = tblTransferOrder.WarehouseID" +
            " where  tblTransferOrder.ID = " + transferOrderID;

         try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement3", query);
            if (resultSet.next()) {
               transferOrderNumber = resultSet.getString(1);
               orderPlacedDate.setDate(resultSet.getDate(2));
               oldWarehouseID = resultSet.getLong(3);
               oldWarehouseName = resultSet.getString(4);
               newWarehouseID = resultSet.getLong(5);
               newWarehouseName = resultSet.getString(6);
               warehouseReference = resultSet.getString(7);
               notes = resultSet.getString(8);
               bookedDeliveryDate.setDate(resultSet.getDate(9));
               earliestDeliveryTime.setDateTime(resultSet.getTimestamp(10));
               latestDeliveryTime.setDateTime(resultSet.getTimestamp(11));
               totalDuty.setAmount(resultSet.getFloat(12));
               totalMiscCost.setAmount(resultSet.getFloat(13));

               // Text columns are trimmed when present. Only notes is turned into an empty string
               // when null, because createFile() counts its lines with a StringTokenizer, which
               // cannot take null.
               if (transferOrderNumber != null)
                  transferOrderNumber = transferOrderNumber.trim();
               if (oldWarehouseName != null)
                  oldWarehouseName = oldWarehouseName.trim();
               if (newWarehouseName != null)
                  newWarehouseName = newWarehouseName.trim();
               if (warehouseReference != null)
                  warehouseReference = warehouseReference.trim();
               if (notes != null)
                  notes = notes.trim();
               else
                  notes = "";

               // Only the hour and minute are kept, each padded to two digits, so 9:05 becomes
               // "09:05". A time of exactly 00:00 becomes an empty string, so the cell is printed
               // blank.
               if (earliestDeliveryTime.getDateTime() != null) {
                  earliestDelivery = StringManager.padStringLeft("" + earliestDeliveryTime.getDateTime().get(Calendar.HOUR_OF_DAY), 2, '0') +
                     ":" + StringManager.padStringLeft("" + earliestDeliveryTime.getDateTime().get(Calendar.MINUTE), 2, '0');
                  if (earliestDelivery.equals("00:00"))
                     earliestDelivery = "";
               }
               if (latestDeliveryTime.getDateTime() != null) {
                  latestDelivery = StringManager.padStringLeft("" + latestDeliveryTime.getDateTime().get(Calendar.HOUR_OF_DAY), 2, '0') +
                     ":" + StringManager.padStringLeft("" + latestDeliveryTime.getDateTime().get(Calendar.MINUTE), 2, '0');
                  if (latestDelivery.equals("00:00"))
                     latestDelivery = "";
               }
            }
            resultSet.close();
         }
         catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
               + ex.getErrorCode());
         }

         // Read from warehouse address.
         if (oldWarehouseAddressID != 0) {
            // A nonzero address ID picks that address among the warehouse's tblWarehouseAddress
            // entries, matched on both warehouse and address. A value of 0 falls back to the
            // address linked directly from tblWarehouse.
            query = " select tblAddress.Line1, " +
               "       tblAddress.Line2, " +
               "       tblAddress.Line3, " +
               "       tblAddress.Town, " +
               "       tblAddress.County, " +
               "       tblAddress.Postcode, " +
               "       tblAddress.Country, " +
               "       tblWarehouseAddress.Telephone, " +
               "       tblWarehouseAddress.Fax, " +
               "       tblWarehouseAddress.EmailAddress" +
               " from   tblAddress left join tblWarehouseAddress on" +
               "    tblWarehouseAddress.AddressID = tblAddress.ID" +
               " where  tblWarehouseAddress.WarehouseID = " + oldWarehouseID +
               " and    tblAddress.ID = " + oldWarehouseAddressID;
         }
         else {
            query = " select tblAddress.Line1, " +
               "       tblAddress.Line2, " +
               "       tblAddress.Line3, " +
               "       tblAddress.Town, " +
               "       tblAddress.County, " +
               "       tblAddress.Postcode, " +
               "       tblAddress.Country, " +
               "       tblWarehouse.Telephone, " +
               "       tblWarehouse.Fax, " +
               "       tblWarehouse.EmailAddress" +
               " from   tblAddress left join tblWarehouse on" +
               "    tblWarehouse.AddressID = tblAddress.ID" +
               " where  tblWarehouse.ID = " + oldWarehouseID;
         }

         // Only the first row is used. When no row is found, the address and contact strings keep
         // their empty starting values.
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
               // Telephone, fax and email go straight into fields. The seven address parts are
               // trimmed and then joined by Params.formatMultilineAddress(); createFile() later
               // splits that result on newline to size the address row.
               oldWarehouseTelephone = resultSet.getString(8);
               oldWarehouseFax = resultSet.getString(9);
               oldWarehouseEmail = resultSet.getString(10);

               if (line1 != null)
                  line1 = line1.trim();
               if (line2 != null)
                  line2 = line2.trim();
               if (line3 != null)
                  line3 = line3.trim();
               if (town != null)
                  town = town.trim();
               if (county != null)
                  county = county.trim();
               if (postcode != null)
                  postcode = postcode.trim();
               if (country != null)
                  country = country.trim();
               if (oldWarehouseTelephone != null)
                  oldWarehouseTelephone = oldWarehouseTelephone.trim();
               if (oldWarehouseFax != null)
                  oldWarehouseFax = oldWarehouseFax.trim();
               if (oldWarehouseEmail != null)
                  oldWarehouseEmail = oldWarehouseEmail.trim();

               oldWarehouseAddress = Params.formatMultilineAddress(line1, line2, line3, town, county, postcode, country);
            }
            resultSet.close();
         }
         catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
               + ex.getErrorCode());
         }

         // Read to warehouse address.
         if (newWarehouseAddressID != 0) {
            // The same two-way lookup for the destination warehouse, keyed by newWarehouseID and
            // newWarehouseAddressID.
            query = " select tblAddress.Line1, " +
               "       tblAddress.Line2, " +
               "       tblAddress.Line3, " +
               "       tblAddress.Town, " +
               "       tblAddress.County, " +
               "       tblAddress.Postcode, " +
               "       tblAddress.Country, " +
               "       tblWarehouseAddress.Telephone, " +
               "       tblWarehouseAddress.Fax, " +
               "       tblWarehouseAddress.EmailAddress" +
               " from   tblAddress left join tblWarehouseAddress on" +
               "    tblWarehouseAddress.AddressID = tblAddress.ID" +
               " where  tblWarehouseAddress.WarehouseID = " + newWarehouseID +
               " and    tblAddress.ID = " + newWarehouseAddressID;
         }
         else {
            query = " select tblAddress.Line1, " +
               "       tblAddress.Line2, " +
               "       tblAddress.Line3, " +
               "       tblAddress.Town, " +
               "       tblAddress.County, " +
               "       tblAddress.Postcode, " +
               "       tblAddress.Country, " +
               "       tblWarehouse.Telephone, " +
               "       tblWarehouse.Fax, " +
               "       tblWarehouse.EmailAddress" +
               " from   tblAddress left join tblWarehouse on" +
               "    tblWarehouse.AddressID = tblAddress.ID" +
               " where  tblWarehouse.ID = " + newWarehouseID;
         }
         // Handled exactly like the source address block above, filling the newWarehouse fields.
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
               newWarehouseTelephone = resultSet.getString(8);
               newWarehouseFax = resultSet.getString(9);
               newWarehouseEmail = resultSet.getString(10);

               if (line1 != null)
                  line1 = line1.trim();
               if (line2 != null)
                  line2 = line2.trim();
               if (line3 != null)
                  line3 = line3.trim();
               if (town != null)
                  town = town.trim();
               if (county != null)
                  county = county.trim();
               if (postcode != null)
                  postcode = postcode.trim();
               if (country != null)
                  country = country.trim();
               if (newWarehouseTelephone != null)
                  newWarehouseTelephone = newWarehouseTelephone.trim();
               if (newWarehouseFax != null)
                  newWarehouseFax = newWarehouseFax.trim();
               if (newWarehouseEmail != null)
                  newWarehouseEmail = newWarehouseEmail.trim();

               newWarehouseAddress = Params.formatMultilineAddress(line1, line2, line3, town, county, postcode, country);
            }
            resultSet.close();
         }
         catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
               + ex.getErrorCode());
         }
      }

      //***************************************************************************************************************
      private File createFile()
         throws Exception {
         // The header must be read first because the order number both names the output file and
         // titles the sheet.
         readTransferOrderData();

         // rowId is the next free sheet row. Blocks placed side by side share rows through the
         // rows vector instead of advancing it.
         int rowId = 0;

         exportFile = Params.getReportFile("Warehouse Transfer " + transferOrderNumber);

         // Create an Excel workbook and add a worksheet.
         workBook = new XSSFWorkbook();
         // A single sheet is created. Its index, 0, is the one passed to
         // setRepeatingRowsAndColumns() at the end.
         workSheet = workBook.createSheet();

         // Create the fonts.
         titleFont = workBook.createFont();
         // All three fonts are 8 point Tahoma. titleFont and boldFont have identical settings but
         // are separate font objects.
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

         // The styles reference the fonts, so this call must come after the fonts are created.
         setCellStyles();

         // Display the report title.
         row = workSheet.createRow(rowId);
         // Row 0 is split into three merged areas: columns 0-3, 4-5 and 6-11. The order number
         // goes in the first area and the right-aligned placed date in the third. Empty cells are
         // still created so that every cell of each merged area carries the same style.
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 0, 3));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 4, 5));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 6, 11));
         setCell(row, (short) 0, titleLeftStyle, "Warehouse Transfer No.: " + transferOrderNumber);
         setCell(row, (short) 4, titleLeftStyle, "");
         setCell(row, (short) 1, titleLeftStyle, "");
         setCell(row, (short) 2, titleLeftStyle, "");
         setCell(row, (short) 3, titleLeftStyle, "");
         setCell(row, (short) 5, titleLeftStyle, "");
         setCell(row, (short) 6, titleRightStyle, "Date: " + orderPlacedDate.getText());
         setCell(row, (short) 7, titleLeftStyle, "");
         setCell(row, (short) 8, titleLeftStyle, "");
         setCell(row, (short) 9, titleLeftStyle, "");
         setCell(row, (short) 10, titleLeftStyle, "");
         setCell(row, (short) 11, titleLeftStyle, "");
         // Two increments leave row 1 blank, so the header blocks start at row 2.
         rowId++;
         rowId++;

         // Output the company logo.
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId + 1, 0, 1));
         // Columns 0-1 over rows 2 and 3 are merged for the logo, which writeLogoImage() anchors
         // at row 2, column 0.
         writeLogoImage();

         // Display the company details.
         Vector<XSSFRow> rows = new Vector<XSSFRow>(); // rows that later sections fill in alongside
         // lastHeaderRowId marks the row after the left-hand block. addressLines holds the largest
         // line count among the addresses that share one row.
         int lastHeaderRowId = rowId;
         int addressLines = 0;

         // The company block takes five rows, with labels in column 0 and values in merged columns
         // 2-3. Columns 8-11 are merged now on each row so that the source warehouse values
         // written later into column 8 span them.
         row = workSheet.createRow(rowId);
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 2, 3));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 11));
         setCell(row, (short) 0, titleLeftNormalStyle, "");
         setCell(row, (short) 1, titleLeftStyle, "");
         setCell(row, (short) 2, titleLeftNormalStyle, companyName);
         setCell(row, (short) 3, titleLeftNormalStyle, "");
         rows.addElement(row);
         rowId++;

         // Counts the company address lines by splitting on newline; with the four-line address
         // above, the count is 4. StringTokenizer skips empty tokens, so blank lines are not
         // counted.
         int addressLine = 0;
         StringTokenizer st = new StringTokenizer(companyAddress, "\n");
         while (st.hasMoreTokens()) {
            st.nextToken();
            addressLine++;
         }
         addressLines = addressLine;

         row = workSheet.createRow(rowId);
         // Row height is given in twentieths of a point. At 255 per line, each line gets 12.75
         // points, so four lines make 1020, or 51 points.
         row.setHeight((short) (addressLines * 255));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 2, 3));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 11));
         setCell(row, (short) 0, titleLeftNormalStyle, "");
         setCell(row, (short) 1, titleLeftStyle, "");
         setCell(row, (short) 2, titleLeftNormalStyle, companyAddress);
         setCell(row, (short) 3, titleLeftNormalStyle, "");
         rows.addElement(row);
         rowId++;

         row = workSheet.createRow(rowId);
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 2, 3));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 11));
         setCell(row, (short) 0, titleLeftStyle, "Telephone:");
         setCell(row, (short) 1, titleLeftStyle, "");
         setCell(row, (short) 2, titleLeftNormalStyle, companyTelephone);
         setCell(row, (short) 3, titleLeftNormalStyle, "");
         rows.addElement(row);
         rowId++;

         row = workSheet.createRow(rowId);
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 2, 3));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 11));
         setCell(row, (short) 0, titleLeftStyle, "Fax:");
         setCell(row, (short) 1, titleLeftStyle, "");
         setCell(row, (short) 2, titleLeftNormalStyle, companyFax);
         setCell(row, (short) 3, titleLeftNormalStyle, "");
         rows.addElement(row);
         rowId++;

         row = workSheet.createRow(rowId);
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 2, 3));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 11));
         setCell(row, (short) 0, titleLeftStyle, "Email:");
         setCell(row, (short) 1, titleLeftStyle, "");
         setCell(row, (short) 2, titleLeftNormalStyle, companyEmail);
         setCell(row, (short) 3, titleLeftNormalStyle, "");
         rows.addElement(row);
         rowId++;
         // Rows 2-6 now hold the company block, so lastHeaderRowId becomes 7.
         lastHeaderRowId = rowId;

         // The source warehouse block reuses the saved rows one by one. A new row is created and
         // rowId advanced only if the saved rows run out, which does not happen here: there are
         // five saved rows and five entries.
         int rowsIndex = 0;

         // Display the From address.
         if (rowsIndex >= rows.size()) {
            row = workSheet.createRow(rowId);
            rowId++;
         }
         else {
            row = rows.elementAt(rowsIndex);
            rowsIndex++;
         }
         // Label in column 7 and value in column 8, which each company row has merged across
         // columns 8-11.
         setCell(row, (short) 7, titleLeftStyle, "To:");
         setCell(row, (short) 8, titleLeftNormalStyle, oldWarehouseName);
         setCell(row, (short) 9, titleLeftNormalStyle, "");
         setCell(row, (short) 10, titleLeftNormalStyle, "");
         setCell(row, (short) 11, titleLeftNormalStyle, "");

         // The warehouse address shares a row with the company address, so that row's height comes
         // from whichever address has more lines. For example, a 4-line company address beside a
         // 6-line warehouse address gives 6 * 255 = 1530.
         addressLine = 0;
         st = new StringTokenizer(oldWarehouseAddress, "\n");
         while (st.hasMoreTokens()) {
            st.nextToken();
            addressLine++;
         }
         if (addressLine > addressLines)
            addressLines = addressLine;

         if (rowsIndex >= rows.size()) {
            row = workSheet.createRow(rowId);
            rowId++;
         }
         else {
            row = rows.elementAt(rowsIndex);
            rowsIndex++;
         }
         row.setHeight((short) (addressLines * 255));
         setCell(row, (short) 7, titleLeftStyle, "Address:");
         setCell(row, (short) 8, titleLeftNormalStyle, oldWarehouseAddress);
         setCell(row, (short) 9, titleLeftNormalStyle, "");
         setCell(row, (short) 10, titleLeftNormalStyle, "");
         setCell(row, (short) 11, titleLeftNormalStyle, "");

         if (rowsIndex >= rows.size()) {
            row = workSheet.createRow(rowId);
            rowId++;
         }
         else {
            row = rows.elementAt(rowsIndex);
            rowsIndex++;
         }
         setCell(row, (short) 7, titleLeftStyle, "Telephone:");
         setCell(row, (short) 8, titleLeftNormalStyle, oldWarehouseTelephone);
         setCell(row, (short) 9, titleLeftNormalStyle, "");
         setCell(row, (short) 10, titleLeftNormalStyle, "");
         setCell(row, (short) 11, titleLeftNormalStyle, "");

         if (rowsIndex >= rows.size()) {
            row = workSheet.createRow(rowId);
            rowId++;
         }
         else {
            row = rows.elementAt(rowsIndex);
            rowsIndex++;
         }
         setCell(row, (short) 7, titleLeftStyle, "Fax:");
         setCell(row, (short) 8, titleLeftNormalStyle, oldWarehouseFax);
         setCell(row, (short) 9, titleLeftNormalStyle, "");
         setCell(row, (short) 10, titleLeftNormalStyle, "");
         setCell(row, (short) 11, titleLeftNormalStyle, "");

         if (rowsIndex >= rows.size()) {
            row = workSheet.createRow(rowId);
            rowId++;
         }
         else {
            row = rows.elementAt(rowsIndex);
            rowsIndex++;
         }
         setCell(row, (short) 7, titleLeftStyle, "Email:");
         setCell(row, (short) 8, titleLeftNormalStyle, oldWarehouseEmail);
         setCell(row, (short) 9, titleLeftNormalStyle, "");
         setCell(row, (short) 10, titleLeftNormalStyle, "");
         setCell(row, (short) 11, titleLeftNormalStyle, "");

         // If the right-hand block used more rows than the left, rowId is already past both
         // blocks. Otherwise it is moved to the row after the left block. The next increment then
         // leaves one blank row.
         if (rowId < lastHeaderRowId)
            rowId = lastHeaderRowId;

         rowId++;
         // Starts a fresh pair of side-by-side blocks, with the destination details on the left
         // and the delivery notes on the right.
         rows = new Vector<XSSFRow>(); // rows that later sections fill in alongside
         lastHeaderRowId = rowId;

         addressLines = 0;

         // Display the Deliver To address.
         row = workSheet.createRow(rowId);
         // Each destination row merges columns 1-3 for its value. It also merges 5-7 and 8-10 for
         // the note label and value that are placed on the same row later.
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 3));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 5, 7));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));
         setCell(row, (short) 0, titleLeftStyle, "Deliver To:");
         setCell(row, (short) 1, titleLeftNormalStyle, newWarehouseName);
         setCell(row, (short) 2, titleLeftNormalStyle, "");
         setCell(row, (short) 3, titleLeftNormalStyle, "");
         rowId++;
         rows.addElement(row);

         addressLine = 0;
         st = new StringTokenizer(newWarehouseAddress, "\n");
         while (st.hasMoreTokens()) {
            st.nextToken();
            addressLine++;
         }
         if (addressLine > addressLines)
            addressLines = addressLine;

         // This height, based on the destination address alone, is replaced below once the notes
         // line count is known.
         row = workSheet.createRow(rowId);
         row.setHeight((short) (addressLines * 255));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 3));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 5, 7));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));
         setCell(row, (short) 0, titleLeftStyle, "Address:");
         setCell(row, (short) 1, titleLeftNormalStyle, newWarehouseAddress);
         setCell(row, (short) 2, titleLeftNormalStyle, "");
         setCell(row, (short) 3, titleLeftNormalStyle, "");
         rowId++;
         rows.addElement(row);

         row = workSheet.createRow(rowId);
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 3));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 5, 7));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));
         setCell(row, (short) 0, titleLeftStyle, "Telephone:");
         setCell(row, (short) 1, titleLeftNormalStyle, newWarehouseTelephone);
         setCell(row, (short) 2, titleLeftNormalStyle, "");
         setCell(row, (short) 3, titleLeftNormalStyle, "");
         rowId++;
         rows.addElement(row);

         row = workSheet.createRow(rowId);
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 3));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 5, 7));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));
         setCell(row, (short) 0, titleLeftStyle, "Fax:");
         setCell(row, (short) 1, titleLeftNormalStyle, newWarehouseFax);
         setCell(row, (short) 2, titleLeftNormalStyle, "");
         setCell(row, (short) 3, titleLeftNormalStyle, "");
         rowId++;
         rows.addElement(row);

         row = workSheet.createRow(rowId);
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 3));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 5, 7));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));
         setCell(row, (short) 0, titleLeftStyle, "Email:");
         setCell(row, (short) 1, titleLeftNormalStyle, newWarehouseEmail);
         setCell(row, (short) 2, titleLeftNormalStyle, "");
         setCell(row, (short) 3, titleLeftNormalStyle, "");
         rowId++;
         rows.addElement(row);

         row = workSheet.createRow(rowId);
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 3));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 5, 7));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));
         setCell(row, (short) 0, titleLeftStyle, "Reference:");
         setCell(row, (short) 1, titleLeftNormalStyle, warehouseReference);
         setCell(row, (short) 2, titleLeftNormalStyle, "");
         setCell(row, (short) 3, titleLeftNormalStyle, "");
         rowId++;
         rows.addElement(row);

         // The five destination rows end here, and lastHeaderRowId marks the row after them.
         lastHeaderRowId = rowId;

         // Output the delivery notes.
         rowsIndex = 0;

         // The first shared row, the warehouse name row, gets only empty styled cells in columns
         // 4-10, so the notes begin on the address row.
         if (rowsIndex >= rows.size()) {
            row = workSheet.createRow(rowId);
            rowId++;
         }
         else {
            row = rows.elementAt(rowsIndex);
            rowsIndex++;
         }
         setCell(row, (short) 4, titleLeftStyle, "");
         setCell(row, (short) 5, titleLeftStyle, "");
         setCell(row, (short) 6, titleLeftStyle, "");
         setCell(row, (short) 7, titleLeftStyle, "");
         setCell(row, (short) 8, titleLeftStyle, "");
         setCell(row, (short) 9, titleLeftStyle, "");
         setCell(row, (short) 10, titleLeftStyle, "");

         // The notes share a row with the destination address, so that row's height becomes the
         // larger of the two line counts. For example, a 5-line address with 2 lines of notes
         // gives 5 * 255 = 1275.
         int noteLine = 0;
         st = new StringTokenizer(notes, "\n");
         while (st.hasMoreTokens()) {
            st.nextToken();
            noteLine++;
         }
         if (noteLine > addressLines)
            addressLines = noteLine;

         if (rowsIndex >= rows.size()) {
            row = workSheet.createRow(rowId);
            rowId++;
         }
         else {
            row = rows.elementAt(rowsIndex);
            rowsIndex++;
         }
         row.setHeight((short) (addressLines * 255));
         setCell(row, (short) 4, titleLeftStyle, "");
         setCell(row, (short) 5, titleLeftStyle, "Notes:");
         setCell(row, (short) 6, titleLeftStyle, "");
         setCell(row, (short) 7, titleLeftStyle, "");
         setCell(row, (short) 8, titleLeftNormalStyle, notes);
         setCell(row, (short) 9, titleLeftStyle, "");
         setCell(row, (short) 10, titleLeftStyle, "");

         // Booked date, earliest delivery and latest delivery take the telephone, fax and email
         // rows in turn. The reference row gets no notes cells.
         if (rowsIndex >= rows.size()) {
            row = workSheet.createRow(rowId);
            rowId++;
         }
         else {
            row = rows.elementAt(rowsIndex);
            rowsIndex++;
         }
         setCell(row, (short) 4, titleLeftStyle, "");
         setCell(row, (short) 5, titleLeftStyle, "Booked date:");
         setCell(row, (short) 6, titleLeftStyle, "");
         setCell(row, (short) 7, titleLeftStyle, "");
         setCell(row, (short) 8, titleLeftNormalStyle, bookedDeliveryDate.getText());
         setCell(row, (short) 9, titleLeftStyle, "");
         setCell(row, (short) 10, titleLeftStyle, "");

         if (rowsIndex >= rows.size()) {
            row = workSheet.createRow(rowId);
            rowId++;
         }
         else {
            row = rows.elementAt(rowsIndex);
            rowsIndex++;
         }
         setCell(row, (short) 4, titleLeftStyle, "");
         setCell(row, (short) 5, titleLeftStyle, "Earliest delivery:");
         setCell(row, (short) 6, titleLeftStyle, "");
         setCell(row, (short) 7, titleLeftStyle, "");
         setCell(row, (short) 8, titleLeftNormalStyle, earliestDelivery);
         setCell(row, (short) 9, titleLeftStyle, "");
         setCell(row, (short) 10, titleLeftStyle, "");

         if (rowsIndex >= rows.size()) {
            row = workSheet.createRow(rowId);
            rowId++;
         }
         else {
            row = rows.elementAt(rowsIndex);
            rowsIndex++;
         }
         setCell(row, (short) 4, titleLeftStyle, "");
         setCell(row, (short) 5, titleLeftStyle, "Latest delivery:");
         setCell(row, (short) 6, titleLeftStyle, "");
         setCell(row, (short) 7, titleLeftStyle, "");
         setCell(row, (short) 8, titleLeftNormalStyle, latestDelivery);
         setCell(row, (short) 9, titleLeftStyle, "");
         setCell(row, (short) 10, titleLeftStyle, "");


         // As before, rowId is kept past the longer of the two blocks.
         if (rowId < lastHeaderRowId)
            rowId = lastHeaderRowId;

         // Output the transfer order items.
         rowId++;
         // The increment above leaves a blank row, so the headings sit one row below the header
         // blocks. The headings span columns 0-17, with Name merged over 1-3 and New Product Name
         // over 8-10, matching the item rows below.
         row = workSheet.createRow(rowId);
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 3));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));
         setCell(row, (short) 0, headingCenterStyle, "Code");
         setCell(row, (short) 1, headingCenterStyle, "Name");
         setCell(row, (short) 2, headingCenterStyle, "");
         setCell(row, (short) 3, headingCenterStyle, "");
         setCell(row, (short) 4, headingCenterStyle, "Old Rotation");
         setCell(row, (short) 5, headingCenterStyle, "Cases Req");
         setCell(row, (short) 6, headingCenterStyle, "Bottles Req");
         setCell(row, (short) 7, headingCenterStyle, "New Product Code");
         setCell(row, (short) 8, headingCenterStyle, "New Product Name");
         setCell(row, (short) 9, headingCenterStyle, "");
         setCell(row, (short) 10, headingCenterStyle, "");
         setCell(row, (short) 11, headingCenterStyle, "New Rotation");
         setCell(row, (short) 12, headingCenterStyle, "Cases Trans");
         setCell(row, (short) 13, headingCenterStyle, "Bottles Trans");
         setCell(row, (short) 14, headingCenterStyle, "UB Case Price");
         setCell(row, (short) 15, headingCenterStyle, "Case Duty");
         setCell(row, (short) 16, headingCenterStyle, "Duty Element");
         setCell(row, (short) 17, headingCenterStyle, "Misc Cost");
         // Remembered for the print setup, which repeats this row on every printed page.
         int columnHeadingRowId = rowId;
         rowId++;

         // The formatting fields are created once and reused for every item. Each row's values are
         // set into them and then read back as text with getText(). The amount fields use
         // Params.amountFormat.
         LightNumberField casesRequested = new LightNumberField();
         LightNumberField bottlesRequested = new LightNumberField();
         LightNumberField casesTransferred = new LightNumberField();
         LightNumberField bottlesTransferred = new LightNumberField();
         LightAmountField ubCasePrice = new LightAmountField();
         ubCasePrice.setAmountFormat(Params.amountFormat);
         LightAmountField caseDuty = new LightAmountField();
         caseDuty.setAmountFormat(Params.amountFormat);
         LightAmountField dutyElement = new LightAmountField();
         dutyElement.setAmountFormat(Params.amountFormat);
         LightAmountField miscCost = new LightAmountField();
         miscCost.setAmountFormat(Params.amountFormat);

         // The left joins fetch the original product and rotation and the new product and
         // rotation. A missing link comes back as null columns and does not drop the item.
         String query = " select tblProduct.ProductCode, " +
            "       tblProduct.ProductName, " +
            "       OldStockItem.RotationNumber, " +
            "       NewProduct.ProductCode, " +
            "       NewProduct.ProductName, " +
            "       NewStockItem.RotationNumber, " +
            "       tblTransferOrderItem.CasesRequested, " +
            "       tblTransferOrderItem.BottlesRequested, " +
            "       tblTransferOrderItem.CasesTransferred, " +
            "       tblTransferOrderItem.BottlesTransferred, " +
            "       tblTransferOrderItem.UBCasePrice, " +
            "       tblTransferOrderItem.CaseDuty, " +
            "       tblTransferOrderItem.DutyElement, " +
            "       tblTransferOrderItem.MiscCost" +
            " from   (((tblTransferOrderItem left join tblProduct on" +
            "    tblProduct.ID = tblTransferOrderItem.ProductID) left join tblStockItem as OldStockItem on" +
            "    OldStockItem.ID = tblTransferOrderItem.OldStockItemID) left join tblProduct as NewProduct on" +
            "    NewProduct.ID = tblTransferOrderItem.NewProductID) left join tblStockItem as NewStockItem on" +
            "    NewStockItem.ID = tblTransferOrderItem.StockItemID" +
            " where  tblTransferOrderItem.TransferOrderID = " + transferOrderID;
         try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement3", query);
            // keepRunning is checked before each next(), so a cancel stops the loop after the row
            // in progress.
            while (keepRunning && resultSet.next()) {
               String productCode = resultSet.getString(1);
               String productName = resultSet.getString(2);
               String rotationNumber = resultSet.getString(3);
               String newProductCode = resultSet.getString(4);
               String newProductName = resultSet.getString(5);
               String newRotationNumber = resultSet.getString(6);
               // getInt() and getDouble() return 0 for SQL NULL, so an absent quantity or amount
               // is shown as a zero value.
               casesRequested.setNumber(resultSet.getInt(7));
               bottlesRequested.setNumber(resultSet.getInt(8));
               casesTransferred.setNumber(resultSet.getInt(9));
               bottlesTransferred.setNumber(resultSet.getInt(10));
               ubCasePrice.setAmount(resultSet.getDouble(11));
               caseDuty.setAmount(resultSet.getDouble(12));
               dutyElement.setAmount(resultSet.getDouble(13));
               miscCost.setAmount(resultSet.getDouble(14));

               if (productCode != null)
                  productCode = productCode.trim();
               if (productName != null)
                  productName = productName.trim();
               if (rotationNumber != null)
                  rotationNumber = rotationNumber.trim();
               if (newProductCode != null)
                  newProductCode = newProductCode.trim();
               if (newProductName != null)
                  newProductName = newProductName.trim();
               if (newRotationNumber != null)
                  newRotationNumber = newRotationNumber.trim();

               row = workSheet.createRow(rowId);
               // Each item row is 17 * 30 = 510 twentieths of a point, or 25.5 points, leaving
               // room for wrapped names in the 8 point font.
               row.setHeight((short) (17 * 30));
               workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 3));
               workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 10));
               setCell(row, (short) 0, centerWrapStyle, productCode);
               setCell(row, (short) 1, wrapStyle, productName);
               setCell(row, (short) 2, wrapStyle, "");
               setCell(row, (short) 3, wrapStyle, "");
               setCell(row, (short) 4, centerWrapStyle, rotationNumber);
               // Quantities and amounts are stored as formatted text rather than numbers, so their
               // right alignment comes from the style.
               setCell(row, (short) 5, rightStyle, casesRequested.getText());
               setCell(row, (short) 6, rightStyle, bottlesRequested.getText());
               setCell(row, (short) 7, centerWrapStyle, newProductCode);
               setCell(row, (short) 8, wrapStyle, newProductName);
               setCell(row, (short) 9, wrapStyle, "");
               setCell(row, (short) 10, wrapStyle, "");
               setCell(row, (short) 11, centerWrapStyle, newRotationNumber);
               setCell(row, (short) 12, rightStyle, casesTransferred.getText());
               setCell(row, (short) 13, rightStyle, bottlesTransferred.getText());
               setCell(row, (short) 14, rightStyle, ubCasePrice.getText());
               setCell(row, (short) 15, rightStyle, caseDuty.getText());
               setCell(row, (short) 16, rightStyle, dutyElement.getText());
               setCell(row, (short) 17, rightStyle, miscCost.getText());
               rowId++;
               // recordCount and setProgress() advance after each written row. The bar reaches
               // 100% on the last row as long as the count taken by init() still matches the rows
               // read here.
               recordCount++;
               setProgress();
               // sleep(0, 1) asks for a one-nanosecond pause, giving other threads a chance to run
               // between rows.
               sleep(0, 1); // allow time for other threads to execute
            }
            resultSet.close();
            // Cancellation is turned into an exception so the file is never written. run() sees
            // keepRunning false and does not record this as an error.
            if (!keepRunning)
               throw new Exception("Export cancelled");
         }
         catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
               + ex.getErrorCode());
         }
         // One blank row separates the items from the totals row.
         rowId++;
         row = workSheet.createRow(rowId);
         // The totals come from the order header and sit under the Duty Element and Misc Cost
         // columns, with the bold label to their left.
         setCell(row, (short) 15, boldRightStyle, "Total:");
         setCell(row, (short) 16, rightStyle, totalDuty.getText());
         setCell(row, (short) 17, rightStyle, totalMiscCost.getText());
         rowId++;

         // Widths are in 1/256 of a character width, so 256 * 12 gives twelve characters.
         workSheet.setColumnWidth(0, 256 * 12);
         workSheet.setColumnWidth(1, 256 * 10);
         workSheet.setColumnWidth(2, 256 * 10);
         workSheet.setColumnWidth(3, 256 * 10);
         workSheet.setColumnWidth(4, 256 * 12);
         workSheet.setColumnWidth(5, 256 * 8);
         workSheet.setColumnWidth(6, 256 * 8);
         workSheet.setColumnWidth(7, 256 * 12);
         workSheet.setColumnWidth(8, 256 * 10);
         workSheet.setColumnWidth(9, 256 * 10);
         workSheet.setColumnWidth(10, 256 * 10);
         workSheet.setColumnWidth(11, 256 * 12);
         workSheet.setColumnWidth(12, 256 * 10);
         workSheet.setColumnWidth(13, 256 * 8);
         workSheet.setColumnWidth(14, 256 * 8);
         workSheet.setColumnWidth(15, 256 * 8);
         workSheet.setColumnWidth(16, 256 * 10);
         workSheet.setColumnWidth(17, 256 * 10);

         // Footer
         workSheet.getFooter().setLeft("Registered office: 1 Sample Street, Sampletown AB1 2CD");

         // Hide the gridlines
         workSheet.setDisplayGridlines(false);

         // Force automatic page breaks
         workSheet.setAutobreaks(true);

         // Set the A4 print area.
         workSheet.setFitToPage(true);
         // Fits the sheet to one page wide and up to 200 pages tall, so it scales to the page
         // width while long item lists still break across pages. The sheet prints in portrait on
         // A4.
         workSheet.getPrintSetup().setFitWidth((short) 1);
         workSheet.getPrintSetup().setFitHeight((short) 200);
         workSheet.getPrintSetup().setLandscape(false);
         workSheet.getPrintSetup().setPaperSize(PrintSetup.A4_PAPERSIZE);

         // Repeat the column headings row on each page.
         workBook.setRepeatingRowsAndColumns(0, 0, 0, columnHeadingRowId, columnHeadingRowId);

         // Write the workbook to file.
         FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
         // The stream is closed in finally even when write() fails, and that failure still
         // propagates to run().
         try {
            workBook.write(fileOut);
         }
         finally {
            fileOut.close();
         }

         // The same File is also held in the outer exportFile field, which is what writeToFile()
         // returns.
         return exportFile;
      }
   }

//======================================================================================================================
}
