/*
 * Exports the product list to an .xlsx workbook while a small progress dialog is on screen. The
 * constructor stores the filter and sort choices and builds the dialog. Opening the window starts
 * a WriteFileThread, which does all database and spreadsheet work away from the event thread. The
 * worker counts the matching products, writes two heading rows, then writes one row per product
 * combined with its nutrition record, and hands progress to the dialog through the event queue
 * after each row. Closing the dialog sets a volatile flag that stops the loop; the file is still
 * saved, but only an export that was not cancelled is opened with the desktop's default
 * application.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateTimeField;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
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
 * The export runs from construction alone. The constructor shows the dialog, and the dialog's
 * window listener starts the worker, so callers need no further method after new.
 */
public class ExportProductsToExcel {
   /**
    * SQL text appended as is to both the count query and the main query, right after the last join
    * condition. It must therefore bring its own leading space and where keyword; null adds
    * nothing. The count query joins only tblProduct and tblSupplier, so the clause can refer only
    * to those two tables, or the count query fails before any row is written.
    */
   private String whereClause;
   /**
    * Picks the order by column in createFile: 0 product code, 1 product name, 2 supplier name, 3
    * bottles per case, 4 bottle volume, 5 ABV. Any other value adds no order by clause, so rows
    * come in whatever order the database returns.
    */
   private int sortColumn       = 0;
   /**
    * Never placed into the SQL directly. Only "desc", matched after trimming and ignoring case,
    * gives a descending sort; null or any other text sorts ascending.
    */
   private String sortDirection = "asc";
   
   /**
    * Progress window. The worker disposes it when the export finishes or fails, and its close
    * events cancel the worker.
    */
   private EscapeDialog dialog;
   /**
    * Range 0 to 100. It is fed the rounded percentage from setProgress and is only changed on the
    * event thread.
    */
   private JProgressBar progressBar;
   /**
    * Shows the "n records exported [out of m]" text built in setProgress.
    */
   private JLabel progressLabel;
   /**
    * Total from the count query, set once before the main loop. It stays 0 when the count returns
    * no row, and setProgress divides by it.
    */
   private int numberOfRecords = 0;
   /**
    * Rows written so far. The worker increments it after each data row, just before calling
    * setProgress, and it is the numerator of the percentage.
    */
   private int recordCount     = 0;
   
   /**
    * Created in windowOpened, so it is null until the dialog has opened. It also stays null if
    * constructing the thread throws, which is why both close handlers check for null.
    */
   private WriteFileThread writeFileThread = null;
   /**
    * Target file from Params.getReportFile, set at the start of createFile. exportCompleted opens
    * it only when it is non-null.
    */
   private File exportFile                 = null;

   /**
    * Fields are stored before createDialog runs, because showing the dialog fires windowOpened and
    * the worker started there reads whereClause, sortColumn and sortDirection.
    */
   public ExportProductsToExcel(String whereClause, int sortColumn, String sortDirection) {
      this.whereClause = whereClause;
      this.sortColumn = sortColumn;
      this.sortDirection = sortDirection;
      createDialog();
   }
   
   /**
    * Builds the progress window and registers the listener that ties the worker's lifetime to the
    * window. It then lays out the bar above the label, centres the window and shows it. The
    * listener must be added before setVisible, because the windowOpened event that starts the
    * export is delivered when the window is first shown.
    */
   private void createDialog() {
      dialog = new EscapeDialog(Params.frame, "Export Products", false);
      dialog.addWindowListener(new WindowAdapter() {
         // Starting the worker here, not in the constructor, means the export begins only once the
         // window is on screen. If creating or starting the thread throws, the message is shown
         // over the dialog and no export takes place.
         public void windowOpened(WindowEvent e) {
            try {
               writeFileThread = new WriteFileThread();
               writeFileThread.start();
            } catch (Exception ex) {
               JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error",  JOptionPane.ERROR_MESSAGE);
            }
         }

         // Covers the user closing the window. cancel only clears a flag, so both handlers calling
         // it for the same close does no harm.
         public void windowClosing(WindowEvent e) {
            if(writeFileThread != null) {
               writeFileThread.cancel();
            }
         }

         // Covers dispose. This also fires when the worker disposes the dialog after a finished
         // export. By then createFile has already tested keepRunning and returned, so that late
         // cancel changes nothing.
         public void windowClosed(WindowEvent e) {
            if(writeFileThread != null) {
               writeFileThread.cancel();
            }
         }
      });
      
      // Horizontal bar from 0 to 100. String painting is on, so the text that setProgress sets,
      // such as "25%", is drawn on the bar instead of the default percentage text.
      progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
      progressBar.setPreferredSize(new Dimension(600, 25));
      progressBar.setStringPainted(true);
      // Starts as a single space rather than empty text, so the label takes a text line's height
      // when the dialog is packed and the layout does not jump when the first progress text
      // arrives.
      progressLabel = new JLabel(" ");
      // Derives a plain, non-bold copy of the label's current font at the same size.
      progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
      progressLabel.setForeground(Color.black);
      
      // Left-aligned flow with 5-pixel gaps around the 600-pixel-wide bar.
      JPanel progressPanel = new JPanel();
      progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
      progressPanel.add(progressBar);
      
      // Zero gaps, so the label sits flush left under the bar's panel.
      JPanel labelPanel = new JPanel();
      labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      labelPanel.add(progressLabel);
      
      // Vertical stack: a 10-pixel gap, the bar row, another 10-pixel gap, then the label row. A
      // 5-pixel empty border goes on every side except the bottom.
      Box detailBox = Box.createVerticalBox();
      Box progressBox = Box.createHorizontalBox();
      Box labelBox = Box.createHorizontalBox();
      progressBox.add(progressPanel);
      labelBox.add(labelPanel);
      detailBox.add(Box.createVerticalStrut(10));
      detailBox.add(progressBox);
      detailBox.add(Box.createVerticalStrut(10));
      detailBox.add(labelBox);
      detailBox.setBorder(new EmptyBorder(5, 5, 0, 5));
      
      dialog.getContentPane().add(detailBox, BorderLayout.CENTER);
      // Packing sets the window to its preferred size, which the centring below reads back.
      dialog.pack();

      // The clamped size is used only to work out the position; the window is not resized. If the
      // packed height is taller than the screen, half the screen height is used instead, and the
      // width is capped at the screen width. Example: on a 1920 by 1080 screen, a packed 630 by
      // 110 window goes to x = (1920 - 630) / 2 = 645 and y = (1080 - 110) / 2 = 485.
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension dialogSize = dialog.getSize();
      if(dialogSize.height > screenSize.height) {
         dialogSize.height = screenSize.height / 2;
      }
      if(dialogSize.width > screenSize.width) {
         dialogSize.width = screenSize.width;
      }
      dialog.setLocation((screenSize.width - dialogSize.width) / 2,
         (screenSize.height - dialogSize.height) / 2);

      // Showing the window fires windowOpened, which starts the worker.
      dialog.setVisible(true);
   }
   
   /**
    * Called on the worker after every data row. It turns the counters into a whole percentage and
    * a label text on the worker, then posts only those final copies to the event thread. Swing
    * components are therefore changed on that thread, and the Runnable never reads the shared
    * counters. Example: 37 of 150 rows gives 37 / 150 = 0.2467, times 100 is 24.67, rounded to 25
    * and shown as "25%".
    */
   private void setProgress() {
      // The cast makes the division floating point; integer division would give 0 until the very
      // last row. With numberOfRecords at 0, 0 / 0 gives NaN rather than an ArithmeticException,
      // and Math.round turns NaN into 0.
      Double progressPct = new Double(Math.round(((double)recordCount / numberOfRecords) * 100));
      final int progress = progressPct.intValue();
      
      // The default-locale formatter adds digit grouping. In an English locale, 1234 records show
      // as "1,234".
      NumberFormat numberFormat = NumberFormat.getInstance();
      final String labelText = "    " + numberFormat.format(recordCount)  + " records exported [out of " +
         numberFormat.format(numberOfRecords) + "]";
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            progressBar.setValue(progress);
            progressBar.setString(progress + "%");
            progressLabel.setText(labelText);
         }
      });
   }
   
   /**
    * Opens the saved workbook with the application the desktop associates with its file type.
    * createFile calls it only when the export was not cancelled. Any failure, such as no
    * associated application, is shown as an error box over the main frame instead of failing the
    * export.
    */
   private void exportCompleted() {
      if(exportFile != null) {
         try {
            Desktop.getDesktop().open(exportFile);
         } catch (Exception ex) {
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error",  JOptionPane.ERROR_MESSAGE);
         }
      }
   }
   
   /**
    * Worker that runs the whole export away from the event thread. It owns the workbook, the
    * sheet, the fonts and the styles, which createFile builds in a fixed order: fonts, then the
    * styles that use them, then heading rows, data rows, column widths, print setup and finally
    * the file write. Its only state shared with the event thread is the keepRunning flag, plus the
    * values setProgress hands over through invokeLater.
    */
   class WriteFileThread extends Thread {
      /**
       * Cleared by cancel on the event thread and read by the worker once per product. It is
       * volatile so the worker sees the change without other locking.
       */
      private volatile boolean keepRunning       = true;
      /**
       * Built entirely in memory for the whole export and written to disk only at the end of
       * createFile.
       */
      private XSSFWorkbook workBook     = null;
      private XSSFSheet workSheet       = null;
      /**
       * Row currently being filled, replaced for each heading row and each data row.
       */
      private XSSFRow row               = null;
      private XSSFFont reportTitleFont  = null;
      private XSSFFont titleFont        = null;
      private XSSFFont normalFont       = null;
      private XSSFFont boldFont         = null;
      private XSSFCellStyle reportTitleCenterStyle = null;
      /**
       * titleStyle and titleCenterStyle use the bold 8-point title font, wrap text and have thin
       * borders. The centred one is used for every heading cell in both heading rows.
       */
      private XSSFCellStyle titleStyle             = null;
      private XSSFCellStyle titleCenterStyle       = null;
      /**
       * The data styles share the normal 8-point font, thin borders on all sides and top vertical
       * alignment. They differ only in horizontal alignment, wrapping or number format.
       */
      private XSSFCellStyle normalStyle            = null;
      private XSSFCellStyle normalCenterStyle      = null;
      private XSSFCellStyle normalRightStyle       = null;
      private XSSFCellStyle wrapStyle              = null;
      private XSSFCellStyle amountStyle            = null;
      private XSSFCellStyle volumeStyle            = null;
      private XSSFCellStyle nutritionStyle         = null;
      private XSSFCellStyle numberStyle            = null;
      private XSSFCellStyle percentStyle           = null;
      private XSSFCellStyle currencyStyle          = null;
      /**
       * Begins with the same currency format as currencyStyle. Its data format is then replaced
       * for each product with a pattern built from that product's supplier currency symbol.
       */
      private XSSFCellStyle currencyStyleSupplier  = null;

      /**
       * Runs createFile, then disposes the dialog. On any exception, the message is printed to
       * standard output, the dialog is disposed, and an error box is queued on the event thread.
       * No exception escapes the thread.
       */
      public void run() {
         try {
            createFile();
            dialog.dispose();
         } catch(final Exception e) {
            System.out.println(e.getMessage());
            // A failure closes the progress dialog and is shown on the event thread.
            dialog.dispose();
            // e is declared final so this anonymous Runnable can capture it. The box is parented
            // to the main frame, as the dialog was disposed just before.
            EventQueue.invokeLater(new Runnable() {
               public void run() {
                  JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error",  JOptionPane.ERROR_MESSAGE);
               }
            });
         }
      }
   
      /**
       * Only requests a stop. The worker sees it at its next per-product check, so a product
       * already being processed finishes its nutrition lookup first.
       */
      public void cancel() {
         keepRunning = false;
      }
      
      /**
       * Creates a fresh cell in the given column, stores the text as a rich text string and
       * applies the style. The heading rows call this with empty strings to fill every cell under
       * a merged title, so the bordered style covers the whole merged range.
       */
      private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, String value) {
         XSSFCell cell = row.createCell(column);
         cell.setCellValue(new XSSFRichTextString(value));
         cell.setCellStyle(style);
         return cell;
      }
   
      /**
       * Stores a numeric cell, and the style's data format decides how it is shown. The int
       * columns, such as bottles per case, also come here widened to float. That is exact for
       * whole numbers up to 16,777,216.
       */
      private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, float value) {
         XSSFCell cell = row.createCell(column);
         cell.setCellValue(value);
         cell.setCellStyle(style);
         return cell;
      }
      
      /**
       * Writes text, not a spreadsheet boolean: true becomes "Yes" and false an empty string. The
       * label flags in columns 47 to 50 therefore show blank when false. The suitability and
       * allergen columns differ, because they are written as "Yes" or "No" strings.
       */
      private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, boolean value) {
         String valueStr = "";
         if(value) {
            valueStr = "Yes";
         }
         XSSFCell cell = row.createCell(column);
         cell.setCellValue(valueStr);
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
       * Builds every shared cell style from the fields titleFont and normalFont, so those fonts
       * must already exist; createFile calls this right after creating them. Each style gets thin
       * borders on all four sides, so the sheet still reads as a grid after gridlines are turned
       * off. amountFormat and currencyFormat are passed in by createFile.
       */
      private void setCellStyles(String amountFormat, String currencyFormat) {
         // getFormat looks up or registers a format pattern in the workbook and returns its index,
         // which setDataFormat then stores on a style.
         XSSFDataFormat amntFormat = workBook.createDataFormat();
         workBook.createDataFormat();
         XSSFDataFormat pctFormat = workBook.createDataFormat();
         
         // Heading style with wrapping, so long titles such as the allergen questions break over
         // several lines within the column width.
         titleStyle = workBook.createCellStyle();
         titleStyle.setFont(titleFont);
         titleStyle.setWrapText(true);
         titleStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
         titleStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
         titleStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
         titleStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);

         // Centred heading style used for every cell of both heading rows.
         titleCenterStyle = workBook.createCellStyle();
         titleCenterStyle.setFont(titleFont);
         titleCenterStyle.setWrapText(true);
         titleCenterStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
         titleCenterStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
         titleCenterStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
         titleCenterStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
         titleCenterStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
         
         // Plain data style with no horizontal alignment set. The nutrition columns use it for the
         // empty cell written when a value is 0.
         normalStyle = workBook.createCellStyle();
         normalStyle.setFont(normalFont);
         normalStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
         normalStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
         normalStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
         normalStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
         normalStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);

         // Centred style for codes, IDs mapped to names, measurements stored as text, and the Yes
         // or No answers.
         normalCenterStyle = workBook.createCellStyle();
         normalCenterStyle.setFont(normalFont);
         normalCenterStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
         normalCenterStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
         normalCenterStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
         normalCenterStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
         normalCenterStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
         normalCenterStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);

         normalRightStyle = workBook.createCellStyle();
         normalRightStyle.setFont(normalFont);
         normalRightStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
         normalRightStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
         normalRightStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
         normalRightStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
         normalRightStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
         normalRightStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);

         // Wrapping text style for free-text columns such as names, supplier, brand, region and
         // barcodes, so long values grow the row instead of spilling over.
         wrapStyle = workBook.createCellStyle();
         wrapStyle.setFont(normalFont);
         wrapStyle.setWrapText(true);
         wrapStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
         wrapStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
         wrapStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
         wrapStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
         wrapStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);

         // Takes the amountFormat argument, "#,##0.00" from createFile, so 1234.5 shows as
         // "1,234.50". Used for the bottle, gift box, case and pallet weights.
         amountStyle = workBook.createCellStyle();
         amountStyle.setFont(normalFont);
         amountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
         amountStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
         amountStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
         amountStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
         amountStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
         amountStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);

         // Four decimals for bottle volume, so 0.75 shows as "0.7500".
         volumeStyle = workBook.createCellStyle();
         volumeStyle.setFont(normalFont);
         volumeStyle.setDataFormat(amntFormat.getFormat("#,##0.0000"));
         volumeStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
         volumeStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
         volumeStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
         volumeStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
         volumeStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);

         // Whole numbers with grouping for the pack counts: 1200 shows as "1,200".
         numberStyle = workBook.createCellStyle();
         numberStyle.setFont(normalFont);
         numberStyle.setDataFormat(amntFormat.getFormat("#,##0"));
         numberStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
         numberStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
         numberStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
         numberStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
         numberStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);

         // A percent format multiplies by 100 for display. That is why the ABV values are divided
         // by 100 before being stored: 13.5 is stored as 0.135 and shown as "13.50%".
         percentStyle = workBook.createCellStyle();
         percentStyle.setFont(normalFont);
         percentStyle.setDataFormat(pctFormat.getFormat("0.00%"));
         percentStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
         percentStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
         percentStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
         percentStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
         percentStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);

         // Two decimals for the nutrition values, so 0.5 shows as "0.50".
         nutritionStyle = workBook.createCellStyle();
         nutritionStyle.setFont(normalFont);
         nutritionStyle.setDataFormat(amntFormat.getFormat("#,##0.00"));
         nutritionStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
         nutritionStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
         nutritionStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
         nutritionStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
         nutritionStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);

         // Takes currencyFormat from createFile, a pound sign before "#,##0.00", so 12.5 shows as
         // "£12.50". Used for case duty and the recommended retail price.
         currencyStyle = workBook.createCellStyle();
         currencyStyle.setFont(normalFont);
         currencyStyle.setDataFormat(amntFormat.getFormat(currencyFormat));
         currencyStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
         currencyStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
         currencyStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
         currencyStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
         currencyStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);

         // Starts with the same pound format. createFile swaps in each supplier's symbol before
         // writing that product's purchase price.
         currencyStyleSupplier = workBook.createCellStyle();
         currencyStyleSupplier.setFont(normalFont);
         currencyStyleSupplier.setDataFormat(amntFormat.getFormat(currencyFormat));
         currencyStyleSupplier.setBorderTop(HSSFCellStyle.BORDER_THIN);
         currencyStyleSupplier.setBorderBottom(HSSFCellStyle.BORDER_THIN);
         currencyStyleSupplier.setBorderLeft(HSSFCellStyle.BORDER_THIN);
         currencyStyleSupplier.setBorderRight(HSSFCellStyle.BORDER_THIN);
         currencyStyleSupplier.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
      }
      
      /**
       * Does the export in one pass: fonts and styles, a count query for the progress total, two
       * heading rows, the main product query with one nutrition query per product, column widths,
       * page setup, and the file write. SQL errors from any query become plain Exceptions carrying
       * the message, SQL state and vendor code, which run shows to the user. Cancelling stops the
       * row loop, but the rows built so far are still written to the file.
       */
      private void createFile() throws Exception {
         // Chosen first, so exportFile is set even when a later step fails.
         exportFile = Params.getReportFile("Products");

         // Per-row values are declared outside the loop, but each one is reassigned from the
         // result set on every pass, so nothing carries over from the previous product.
         String productCode = null;
         String productName = null;
         String supplierName = null;
         String supplierCurrencySymbol = null;
         String brand = null;
         String productCategory = null;
         float alcoholByVolume = 0;
         float alcoholByVolumeOnLabel = 0;
         float volumeOfLiquid = 0;
         int bottlesPerCase = 0;
         int casesPerLayer = 0;
         int layersPerPallet = 0;
         int casesPerPallet = 0;
         int dutyStatusID = 0;
         int dutyTypeID = 0;
         float caseDuty = 0;
         float casePurchasePrice = 0;
         float recommendedRetailPrice = 0;
         int vatTypeID = 0;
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
         float totalFullWeightBottle = 0;
         float totalEmptyWeightBottle = 0;
         float glassWeightBottle = 0;
         float labelWeightBottle = 0;
         float corkWeightBottle = 0;
         float metalCapsuleWeightBottle = 0;
         float plasticCapsuleWeightBottle = 0;
         float capWeightBottle = 0;
         String closureType = null;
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
         String totalCaseVolume = null;
         float grossCaseWeight = 0;
         float cartonWeight = 0;
         float woodenBoxWeight = 0;
         String fullPalletHeight = null;
         float fullPalletWeight = 0;
         float shrinkWrapWeight = 0;
      
         // amountFormat feeds amountStyle. currencyFormat, a pound sign followed by the same
         // pattern, feeds currencyStyle and the first format of currencyStyleSupplier.
         String amountFormat = "#,##0.00";
         String currencyFormat = "\u00a3#,##0.00";

         // Only one sheet is created, so it has index 0, which the repeating-rows call near the
         // end refers to.
         workBook     = new XSSFWorkbook();
         workSheet     = workBook.createSheet("Products");

         // Fonts are created before setCellStyles because the styles take them from these fields.
         reportTitleFont = workBook.createFont();
         reportTitleFont.setFontName("Calibri");
         reportTitleFont.setFontHeightInPoints((short)12);
         reportTitleFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);
         
         // The title and normal fonts are both 8-point Tahoma and differ only in bold weight.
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
         
         // Must come after the fonts above and before any setCell call, since every setCell passes
         // one of these style fields.
         setCellStyles(amountFormat, currencyFormat);
         
         // One format table for the whole loop, used to register each supplier's currency pattern
         // as rows are written.
         XSSFDataFormat amntFormatSupplier = workBook.createDataFormat();
         
         // Counts the rows for the progress total. It uses the same base table, supplier join and
         // whereClause as the main query. The main query's extra left joins keep every product
         // row.
         String query = " select count(*)"
            + " from   tblProduct left join tblSupplier on"
            + "     tblSupplier.ID = tblProduct.SupplierID";

            // Appended directly after the join condition; see whereClause for what it may contain.
            if(whereClause != null) {
               query += whereClause;
            }
            
            try {
               // Runs under the statement name db_statement, the same name the main query uses
               // below; this result set is closed before that query runs.
               ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
               // An empty result leaves numberOfRecords at 0.
               if (resultSet.next()) {
                  numberOfRecords = resultSet.getInt(1);
               }
               resultSet.close();
            } catch (SQLException ex) {
               // Example: message "Invalid column", state "42S22" and code 0 become "Invalid
               // column [42S22] Database error code:0".
               throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + 
                  ex.getErrorCode());
            }
            
         // Row 0 holds the group titles and row 1 the column titles. rowId then advances to 2,
         // where the data starts.
         int rowId = 0;
         row = workSheet.createRow(rowId);
         // Eight merged bands cover columns 0 to 105 with no gaps. They are details 0 to 30 (31
         // columns), bottle packaging 31 to 50, gift box 51 to 55, case 56 to 60, pallet 61 to 63,
         // suitability 64 to 71, allergens and additives 72 to 95, and nutrition 96 to 105. Adding
         // or moving a data column means moving these ranges and the titles with it.
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 0, 30));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 31, 50));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 51, 55));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 56, 60));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 61, 63));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 64, 71));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 72, 95));
         workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 96, 105));
         // Each band's title goes in its first cell. The remaining cells get empty text in the
         // same bordered style, so the border is drawn along the whole merged area.
         setCell(row, (short)0, titleCenterStyle, "Details");
         setCell(row, (short)1, titleCenterStyle, "");
         setCell(row, (short)2, titleCenterStyle, "");
         setCell(row, (short)3, titleCenterStyle, "");
         setCell(row, (short)4, titleCenterStyle, "");
         setCell(row, (short)5, titleCenterStyle, "");
         setCell(row, (short)6, titleCenterStyle, "");
         setCell(row, (short)7, titleCenterStyle, "");
         setCell(row, (short)8, titleCenterStyle, "");
         setCell(row, (short)9, titleCenterStyle, "");
         setCell(row, (short)10, titleCenterStyle, "");
         setCell(row, (short)11, titleCenterStyle, "");
         setCell(row, (short)12, titleCenterStyle, "");
         setCell(row, (short)13, titleCenterStyle, "");
         setCell(row, (short)14, titleCenterStyle, "");
         setCell(row, (short)15, titleCenterStyle, "");
         setCell(row, (short)16, titleCenterStyle, "");
         setCell(row, (short)17, titleCenterStyle, "");
         setCell(row, (short)18, titleCenterStyle, "");
         setCell(row, (short)19, titleCenterStyle, "");
         setCell(row, (short)20, titleCenterStyle, "");
         setCell(row, (short)21, titleCenterStyle, "");
         setCell(row, (short)22, titleCenterStyle, "");
         setCell(row, (short)23, titleCenterStyle, "");
         setCell(row, (short)24, titleCenterStyle, "");
         setCell(row, (short)25, titleCenterStyle, "");
         setCell(row, (short)26, titleCenterStyle, "");
         setCell(row, (short)27, titleCenterStyle, "");
         setCell(row, (short)28, titleCenterStyle, "");
         setCell(row, (short)29, titleCenterStyle, "");
         setCell(row, (short)30, titleCenterStyle, "");
         setCell(row, (short)31, titleCenterStyle, "Bottle Packaging");
         setCell(row, (short)32, titleCenterStyle, "");
         setCell(row, (short)33, titleCenterStyle, "");
         setCell(row, (short)34, titleCenterStyle, "");
         setCell(row, (short)35, titleCenterStyle, "");
         setCell(row, (short)36, titleCenterStyle, "");
         setCell(row, (short)37, titleCenterStyle, "");
         setCell(row, (short)38, titleCenterStyle, "");
         setCell(row, (short)39, titleCenterStyle, "");
         setCell(row, (short)40, titleCenterStyle, "");
         setCell(row, (short)41, titleCenterStyle, "");
         setCell(row, (short)42, titleCenterStyle, "");
         setCell(row, (short)43, titleCenterStyle, "");
         setCell(row, (short)44, titleCenterStyle, "");
         setCell(row, (short)45, titleCenterStyle, "");
         setCell(row, (short)46, titleCenterStyle, "");
         setCell(row, (short)47, titleCenterStyle, "");
         setCell(row, (short)48, titleCenterStyle, "");
         setCell(row, (short)49, titleCenterStyle, "");
         setCell(row, (short)50, titleCenterStyle, "");
         setCell(row, (short)51, titleCenterStyle, "Gift Box packaging");
         setCell(row, (short)52, titleCenterStyle, "");
         setCell(row, (short)53, titleCenterStyle, "");
         setCell(row, (short)54, titleCenterStyle, "");
         setCell(row, (short)55, titleCenterStyle, "");
         setCell(row, (short)56, titleCenterStyle, "Case Packaging");
         setCell(row, (short)57, titleCenterStyle, "");
         setCell(row, (short)58, titleCenterStyle, "");
         setCell(row, (short)59, titleCenterStyle, "");
         setCell(row, (short)60, titleCenterStyle, "");
         setCell(row, (short)61, titleCenterStyle, "Pallet Packaging");
         setCell(row, (short)62, titleCenterStyle, "");
         setCell(row, (short)63, titleCenterStyle, "");
         setCell(row, (short)64, titleCenterStyle, "Is This Product Suitable For");
         setCell(row, (short)65, titleCenterStyle, "");
         setCell(row, (short)66, titleCenterStyle, "");
         setCell(row, (short)67, titleCenterStyle, "");
         setCell(row, (short)68, titleCenterStyle, "");
         setCell(row, (short)69, titleCenterStyle, "");
         setCell(row, (short)70, titleCenterStyle, "");
         setCell(row, (short)71, titleCenterStyle, "");
         setCell(row, (short)72, titleCenterStyle, "Does the product contain any of the below or is it at risk of contamination.");
         setCell(row, (short)73, titleCenterStyle, "");
         setCell(row, (short)74, titleCenterStyle, "");
         setCell(row, (short)75, titleCenterStyle, "");
         setCell(row, (short)76, titleCenterStyle, "");
         setCell(row, (short)77, titleCenterStyle, "");
         setCell(row, (short)78, titleCenterStyle, "");
         setCell(row, (short)79, titleCenterStyle, "");
         setCell(row, (short)80, titleCenterStyle, "");
         setCell(row, (short)81, titleCenterStyle, "");
         setCell(row, (short)82, titleCenterStyle, "");
         setCell(row, (short)83, titleCenterStyle, "");
         setCell(row, (short)84, titleCenterStyle, "");
         setCell(row, (short)85, titleCenterStyle, "");
         setCell(row, (short)86, titleCenterStyle, "");
         setCell(row, (short)87, titleCenterStyle, "");
         setCell(row, (short)88, titleCenterStyle, "");
         setCell(row, (short)89, titleCenterStyle, "");
         setCell(row, (short)90, titleCenterStyle, "");
         setCell(row, (short)91, titleCenterStyle, "");
         setCell(row, (short)92, titleCenterStyle, "");
         setCell(row, (short)93, titleCenterStyle, "");
         setCell(row, (short)94, titleCenterStyle, "");
         setCell(row, (short)95, titleCenterStyle, "");
         setCell(row, (short)96, titleCenterStyle, "Product nutritional typical values per 100ml");
         setCell(row, (short)97, titleCenterStyle, "");
         setCell(row, (short)98, titleCenterStyle, "");
         setCell(row, (short)99, titleCenterStyle, "");
         setCell(row, (short)100, titleCenterStyle, "");
         setCell(row, (short)101, titleCenterStyle, "");
         setCell(row, (short)102, titleCenterStyle, "");
         setCell(row, (short)103, titleCenterStyle, "");
         setCell(row, (short)104, titleCenterStyle, "");
         setCell(row, (short)105, titleCenterStyle, "");
         rowId++;
         // Column titles. Each index here must match the column the data loop writes for the same
         // value.
         row = workSheet.createRow(rowId);
         setCell(row, (short)0, titleCenterStyle, "Code");
         setCell(row, (short)1, titleCenterStyle, "Name");
         setCell(row, (short)2, titleCenterStyle, "Supplier");
         setCell(row, (short)3, titleCenterStyle, "Brand");
         setCell(row, (short)4, titleCenterStyle, "Category");
         setCell(row, (short)5, titleCenterStyle, "Actual ABV (%)");
         setCell(row, (short)6, titleCenterStyle, "Label ABV (%)");
         setCell(row, (short)7, titleCenterStyle, "Bottle Volume (Ltr)");
         setCell(row, (short)8, titleCenterStyle, "Bottles / Case");
         setCell(row, (short)9, titleCenterStyle, "Cases / Layer");
         setCell(row, (short)10, titleCenterStyle, "Layers / Pallet");
         setCell(row, (short)11, titleCenterStyle, "Cases / Pallet");
         setCell(row, (short)12, titleCenterStyle, "Duty Status");
         setCell(row, (short)13, titleCenterStyle, "Duty Type");
         setCell(row, (short)14, titleCenterStyle, "Case Duty");
         setCell(row, (short)15, titleCenterStyle, "Case Purchase Price");
         setCell(row, (short)16, titleCenterStyle, "RRP");
         setCell(row, (short)17, titleCenterStyle, "VAT Type");
         setCell(row, (short)18, titleCenterStyle, "Country/Region");
         setCell(row, (short)19, titleCenterStyle, "Grape Variety");
         setCell(row, (short)20, titleCenterStyle, "Vintage");
         setCell(row, (short)21, titleCenterStyle, "Specified Quality");
         setCell(row, (short)22, titleCenterStyle, "Min Order Qty");
         setCell(row, (short)23, titleCenterStyle, "Order Multiple");
         setCell(row, (short)24, titleCenterStyle, "Commodity Code");
         setCell(row, (short)25, titleCenterStyle, "Bottle Barcode");
         setCell(row, (short)26, titleCenterStyle, "Case Barcode");
         setCell(row, (short)27, titleCenterStyle, "Supplier Code");
         setCell(row, (short)28, titleCenterStyle, "Tax Type Code");
         setCell(row, (short)29, titleCenterStyle, "Shelf Life Un-Opened");
         setCell(row, (short)30, titleCenterStyle, "Shelf Life Opened");
         setCell(row, (short)31, titleCenterStyle, "Height (cm)");
         setCell(row, (short)32, titleCenterStyle, "Depth (cm)");
         setCell(row, (short)33, titleCenterStyle, "Length (cm)");
         setCell(row, (short)34, titleCenterStyle, "Closure Type");
         setCell(row, (short)35, titleCenterStyle, "Total Weigtht - Full (gr)");
         setCell(row, (short)36, titleCenterStyle, "Total Weigtht - Empty (gr)");
         setCell(row, (short)37, titleCenterStyle, "Label Weight (front, back & neck) (gr)");
         setCell(row, (short)38, titleCenterStyle, "Cork Weight (gr)");
         setCell(row, (short)39, titleCenterStyle, "Glass Weight (gr)");
         setCell(row, (short)40, titleCenterStyle, "Metal Capsule Weight (gr)");
         setCell(row, (short)41, titleCenterStyle, "Plastic Capsule Weight (gr)");
         setCell(row, (short)42, titleCenterStyle, "Stelvin / Screwcap Weight (gr)");
         setCell(row, (short)43, titleCenterStyle, "Front Label Height (cm)");
         setCell(row, (short)44, titleCenterStyle, "Front Label Width (cm)");
         setCell(row, (short)45, titleCenterStyle, "Back Label Width (cm)");
         setCell(row, (short)46, titleCenterStyle, "Position of Lot No.");
         setCell(row, (short)47, titleCenterStyle, "Julian Format Lot No.?");
         setCell(row, (short)48, titleCenterStyle, "Label Incl Pregnancy Logo?");
         setCell(row, (short)49, titleCenterStyle, "Label Incl Drink Responsibly Message?");
         setCell(row, (short)50, titleCenterStyle, "Label Incl UK Govt Guidelines On Consumption Of Alcohol?");
         setCell(row, (short)51, titleCenterStyle, "Width (cm)");
         setCell(row, (short)52, titleCenterStyle, "Height (cm)");
         setCell(row, (short)53, titleCenterStyle, "Length (cm)");
         setCell(row, (short)54, titleCenterStyle, "Cardboard Weight (gr)");
         setCell(row, (short)55, titleCenterStyle, "Wood Weight (gr)");
         setCell(row, (short)56, titleCenterStyle, "Width (cm)");
         setCell(row, (short)57, titleCenterStyle, "Height (cm)");
         setCell(row, (short)58, titleCenterStyle, "Length (cm)");
         setCell(row, (short)59, titleCenterStyle, "Case Weight (Kg)");
         setCell(row, (short)60, titleCenterStyle, "Outer Case Cardboard Weight (gr)");
         setCell(row, (short)61, titleCenterStyle, "Full Pallet Height (Cases & Pallet) (m)");
         setCell(row, (short)62, titleCenterStyle, "Full Pallet Weight (Kg)");
         setCell(row, (short)63, titleCenterStyle, "Shrinkwrap Weight (gr)");
         setCell(row, (short)64, titleCenterStyle, "Vegetarians");
         setCell(row, (short)65, titleCenterStyle, "Vegans");
         setCell(row, (short)66, titleCenterStyle, "Coeliacs");
         setCell(row, (short)67, titleCenterStyle, "Lactose intolerants");
         setCell(row, (short)68, titleCenterStyle, "Nut allergy sufferers");
         setCell(row, (short)69, titleCenterStyle, "Sesame allergy sufferers");
         setCell(row, (short)70, titleCenterStyle, "Is it organic");
         setCell(row, (short)71, titleCenterStyle, "Kosher");
         setCell(row, (short)72, titleCenterStyle, "Egg or egg derivatives");
         setCell(row, (short)73, titleCenterStyle, "Fish or fish derivatives");
         setCell(row, (short)74, titleCenterStyle, "Crustacean or derivatives");
         setCell(row, (short)75, titleCenterStyle, "Mollusc or derivatives");
         setCell(row, (short)76, titleCenterStyle, "Milk or milk derivatives");
         setCell(row, (short)77, titleCenterStyle, "Peanuts / Groundnuts or derivatives");
         setCell(row, (short)78, titleCenterStyle, "Tree Nuts or derivatives");
         setCell(row, (short)79, titleCenterStyle, "Sesame Seed or derivatives");
         setCell(row, (short)80, titleCenterStyle, "Celery / Celeriac or derivatives");
         setCell(row, (short)81, titleCenterStyle, "Mustard or derivatives");
         setCell(row, (short)82, titleCenterStyle, "Soyabeans or derivatives");
         setCell(row, (short)83, titleCenterStyle, "Sulphite (declare if > 10mg/kg)");
         setCell(row, (short)84, titleCenterStyle, "Gluten containing cereals");
         setCell(row, (short)85, titleCenterStyle, "Lupin or derivatives");
         setCell(row, (short)86, titleCenterStyle, "Wheat, rye, barley, oats and derivatives");
         setCell(row, (short)87, titleCenterStyle, "Maize and maize derivatives");
         setCell(row, (short)88, titleCenterStyle, "Additives");
         setCell(row, (short)89, titleCenterStyle, "GM additives / flavourings (including carriers)");
         setCell(row, (short)90, titleCenterStyle, "Artificial flavours");
         setCell(row, (short)91, titleCenterStyle, "Preservatives");
         setCell(row, (short)92, titleCenterStyle, "Added glutamates");
         setCell(row, (short)93, titleCenterStyle, "MRM");
         setCell(row, (short)94, titleCenterStyle, "Declarable GM foodstuffs");
         setCell(row, (short)95, titleCenterStyle, "Irradiated foodstuffs");
         setCell(row, (short)96, titleCenterStyle, "Energy (kcal)");
         setCell(row, (short)97, titleCenterStyle, "Energy (kj)");
         setCell(row, (short)98, titleCenterStyle, "Total fat (g)");
         setCell(row, (short)99, titleCenterStyle, "Saturated fat (g)");
         setCell(row, (short)100, titleCenterStyle, "Carbohydrates (g)");
         setCell(row, (short)101, titleCenterStyle, "Total sugars (g)");
         setCell(row, (short)102, titleCenterStyle, "Sodium (g)");
         setCell(row, (short)103, titleCenterStyle, "Protein (g)");
         setCell(row, (short)104, titleCenterStyle, "Fibre (g)");
         setCell(row, (short)105, titleCenterStyle, "Salt (g)");
         rowId++;
         
         // One row per product, with supplier, supplier currency, brand and category added by left
         // joins. A product with no matching supplier, currency, brand or category still appears,
         // with nulls in those columns. The select-list positions are the indexes the loop reads,
         // starting at 1 for tblProduct.ID.
         query = " select tblProduct.ID,"
         + "     tblProduct.ProductCode,"
         + "     tblProduct.ProductName,"
         + "     tblSupplier.Name,"
         + "     tblCurrency.Symbol,"
         + "     tblBrand.Name,"
         + "     tblProductCategory.Name,"
         + "     tblProduct.AlcoholByVolume,"
         + "     tblProduct.AlcoholByVolumeOnLabel,"
         + "     tblProduct.VolumeOfLiquid,"
         + "     tblProduct.BottlesPerCase,"
         + "     tblProduct.CasesPerLayer,"
         + "     tblProduct.LayersPerPallet,"
         + "     tblProduct.CasesPerPallet,"
         + "     tblProduct.DutyStatusID,"
         + "     tblProduct.DutyTypeID,"
         + "     tblProduct.CaseDuty,"
         + "     tblProduct.CasePurchasePrice,"
         + "     tblProduct.RecommendedRetailPrice,"
         + "     tblProduct.VATTypeID,"
         + "     tblProduct.CountryOrRegion,"
         + "     tblProduct.GrapeVariety,"
         + "     tblProduct.Vintage,"
         + "     tblProduct.SpecifiedQuality,"
         + "     tblProduct.MinOrderQuantity,"
         + "     tblProduct.OrderMultiple,"
         + "     tblProduct.CommodityCode,"
         + "     tblProduct.BottleBarcode,"
         + "     tblProduct.CaseBarcode,"
         + "     tblProduct.SupplierCode,"
         + "     tblProduct.TaxTypeCode,"
         + "     tblProduct.ShelfLifeUnopened,"
         + "     tblProduct.ShelfLifeOpened,"
         + "     tblProduct.BottleHeight,"
         + "     tblProduct.BottleDepth,"
         + "     tblProduct.BottleLength,"
         + "     tblProduct.TotalFullWeightBottle,"
         + "     tblProduct.TotalEmptyWeightBottle,"
         + "     tblProduct.GlassWeightBottle,"
         + "     tblProduct.LabelWeightBottle,"
         + "     tblProduct.CorkWeightBottle,"
         + "     tblProduct.MetalCapsuleWeightBottle,"
         + "     tblProduct.PlasticCapsuleWeightBottle,"
         + "     tblProduct.CapWeightBottle,"
         + "     tblProduct.ClosureType,"
         + "     tblProduct.FrontLabelHeight,"
         + "     tblProduct.FrontLabelWidth,"
         + "     tblProduct.BackLabelWidth,"
         + "     tblProduct.LotNoPosition,"
         + "     tblProduct.JulianFormatLotNo,"
         + "     tblProduct.PregnancyLogo,"
         + "     tblProduct.DrinkResponsiblyMessage,"
         + "     tblProduct.GovernmentGuidelines,"
         + "     tblProduct.GiftBoxWidth,"
         + "     tblProduct.GiftBoxHeight,"
         + "     tblProduct.GiftBoxLength,"
         + "     tblProduct.GiftBoxCardboardWeight,"
         + "     tblProduct.GiftBoxWoodWeight,"
         + "     tblProduct.CaseWidth,"
         + "     tblProduct.CaseHeight,"
         + "     tblProduct.CaseLength,"
         + "     tblProduct.TotalCaseVolume,"
         + "     tblProduct.GrossCaseWeight,"
         + "     tblProduct.CartonWeight,"
         + "     tblProduct.WoodenBoxWeight,"
         + "     tblProduct.FullPalletHeight,"
         + "     tblProduct.FullPalletWeight,"
         + "     tblProduct.ShrinkWrapWeight"
         + " from   (((tblProduct left join tblSupplier on"
         + "     tblSupplier.ID = tblProduct.SupplierID) left join tblCurrency on"
         + "     tblCurrency.ID = tblSupplier.CurrencyID) left join tblBrand on"
         + "     tblBrand.ID = tblProduct.BrandID) left join tblProductCategory on"
         + "     tblProductCategory.ID = tblProduct.ProductCategoryID";

         // Same placement as in the count query, so both queries filter the same products.
         if(whereClause != null) {
            query += whereClause;
         }
         
         // Only the two fixed keywords can reach the SQL, whatever text sortDirection holds.
         String orderDirection = "asc";
         if(sortDirection != null && sortDirection.trim().equalsIgnoreCase("desc")) {
            orderDirection = "desc";
         }

         // The checks compare one value against distinct constants, so at most one order by is
         // appended.
         if(sortColumn == 0) {
            query += " order by tblProduct.ProductCode " + orderDirection;
         }

         if(sortColumn == 1) {
            query += " order by tblProduct.ProductName " + orderDirection;
         }

         if(sortColumn == 2) {
            query += " order by tblSupplier.Name " + orderDirection;
         }

         if(sortColumn == 3) {
            query += " order by tblProduct.BottlesPerCase " + orderDirection;
         }

         if(sortColumn == 4) {
            query += " order by tblProduct.VolumeOfLiquid " + orderDirection;
         }

         if(sortColumn == 5) {
            query += " order by tblProduct.AlcoholByVolume " + orderDirection;
         }

         // Main loop: read one product, fetch its nutrition row, check for cancellation, write the
         // row, then update progress.
         try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while(resultSet.next()) {
               // Kept only to look up the nutrition row; the ID itself is not written to the
               // sheet.
               long productID = resultSet.getLong(1);
               productCode = resultSet.getString(2);
               productName = resultSet.getString(3);
               supplierName = resultSet.getString(4);
               supplierCurrencySymbol = resultSet.getString(5);
               brand = resultSet.getString(6);
               productCategory = resultSet.getString(7);
               // getFloat and getInt return 0 for SQL NULL, so missing numbers become 0. Most of
               // them are then written as 0 in their numeric format.
               alcoholByVolume = resultSet.getFloat(8);
               alcoholByVolumeOnLabel = resultSet.getFloat(9);
               volumeOfLiquid = resultSet.getFloat(10);
               bottlesPerCase = resultSet.getInt(11);
               casesPerLayer = resultSet.getInt(12);
               layersPerPallet = resultSet.getInt(13);
               casesPerPallet = resultSet.getInt(14);
               dutyStatusID = resultSet.getInt(15);
               dutyTypeID = resultSet.getInt(16);
               caseDuty = resultSet.getFloat(17);
               casePurchasePrice = resultSet.getFloat(18);
               recommendedRetailPrice = resultSet.getFloat(19);
               vatTypeID = resultSet.getInt(20);
               countryOrRegion = resultSet.getString(21);
               grapeVariety = resultSet.getString(22);
               vintage = resultSet.getString(23);
               specifiedQuality = resultSet.getString(24);
               minOrderQuantity = resultSet.getString(25);
               orderMultiple = resultSet.getString(26);
               commodityCode = resultSet.getString(27);
               bottleBarcode = resultSet.getString(28);
               caseBarcode = resultSet.getString(29);
               supplierCode = resultSet.getString(30);
               taxTypeCode = resultSet.getString(31);
               shelfLifeUnopened = resultSet.getString(32);
               shelfLifeOpened = resultSet.getString(33);
               // The bottle, label, gift box, case and pallet dimensions are read as text and
               // written as text cells, so they export exactly as stored rather than as numbers.
               bottleHeight = resultSet.getString(34);
               bottleDepth = resultSet.getString(35);
               bottleLength = resultSet.getString(36);
               totalFullWeightBottle = resultSet.getFloat(37);
               totalEmptyWeightBottle = resultSet.getFloat(38);
               glassWeightBottle = resultSet.getFloat(39);
               labelWeightBottle = resultSet.getFloat(40);
               corkWeightBottle = resultSet.getFloat(41);
               metalCapsuleWeightBottle = resultSet.getFloat(42);
               plasticCapsuleWeightBottle = resultSet.getFloat(43);
               capWeightBottle = resultSet.getFloat(44);
               closureType = resultSet.getString(45);
               frontLabelHeight = resultSet.getString(46);
               frontLabelWidth = resultSet.getString(47);
               backLabelWidth = resultSet.getString(48);
               lotNoPosition = resultSet.getString(49);
               julianFormatLotNoStr = resultSet.getString(50);
               pregnancyLogoStr = resultSet.getString(51);
               drinkResponsiblyMessageStr = resultSet.getString(52);
               governmentGuidelinesStr = resultSet.getString(53);
               giftBoxWidth = resultSet.getString(54);
               giftBoxHeight = resultSet.getString(55);
               giftBoxLength = resultSet.getString(56);
               giftBoxCardboardWeight = resultSet.getFloat(57);
               giftBoxWoodWeight = resultSet.getFloat(58);
               caseWidth = resultSet.getString(59);
               caseHeight = resultSet.getString(60);
               caseLength = resultSet.getString(61);
               totalCaseVolume = resultSet.getString(62);
               grossCaseWeight = resultSet.getFloat(63);
               cartonWeight = resultSet.getFloat(64);
               woodenBoxWeight = resultSet.getFloat(65);
               fullPalletHeight = resultSet.getString(66);
               fullPalletWeight = resultSet.getFloat(67);
               shrinkWrapWeight = resultSet.getFloat(68);
               
               // Text columns are trimmed when present. Nulls are left as null, except for the
               // currency symbol.
               if(productCode != null) { 
                  productCode = productCode.trim();
               }
               if(productName != null) { 
                  productName = productName.trim();
               }
               if(supplierName != null) { 
                  supplierName = supplierName.trim();
               }
               // A missing currency symbol becomes an empty string. The format pattern below is
               // then plain "#,##0.00" rather than beginning with the text "null".
               if(supplierCurrencySymbol != null) { 
                  supplierCurrencySymbol = supplierCurrencySymbol.trim();
               } else {
                  supplierCurrencySymbol = "";
               }
               if(brand != null) { 
                  brand = brand.trim();
               }
               if(productCategory != null) { 
                  productCategory = productCategory.trim();
               }
               if(countryOrRegion != null) { 
                  countryOrRegion = countryOrRegion.trim();
               }
               if(grapeVariety != null) { 
                  grapeVariety = grapeVariety.trim();
               }
               if(vintage != null) { 
                  vintage = vintage.trim();
               }
               if(specifiedQuality != null) { 
                  specifiedQuality = specifiedQuality.trim();
               }
               if(minOrderQuantity != null) { 
                  minOrderQuantity = minOrderQuantity.trim();
               }
               if(orderMultiple != null) { 
                  orderMultiple = orderMultiple.trim();
               }
               if(commodityCode != null) { 
                  commodityCode = commodityCode.trim();
               }
               if(bottleBarcode != null) { 
                  bottleBarcode = bottleBarcode.trim();
               }
               if(caseBarcode != null) { 
                  caseBarcode = caseBarcode.trim();
               }
               if(supplierCode != null) { 
                  supplierCode = supplierCode.trim();
               }
               if(taxTypeCode != null) { 
                  taxTypeCode = taxTypeCode.trim();
               }
               if(shelfLifeUnopened != null) { 
                  shelfLifeUnopened = shelfLifeUnopened.trim();
               }
               if(shelfLifeOpened != null) { 
                  shelfLifeOpened = shelfLifeOpened.trim();
               }
               if(bottleHeight != null) { 
                  bottleHeight = bottleHeight.trim();
               }
               if(bottleDepth != null) { 
                  bottleDepth = bottleDepth.trim();
               }
               if(bottleLength != null) { 
                  bottleLength = bottleLength.trim();
               }
               if(closureType != null) { 
                  closureType = closureType.trim();
               }
               if(frontLabelHeight != null) { 
                  frontLabelHeight = frontLabelHeight.trim();
               }
               if(frontLabelWidth != null) { 
                  frontLabelWidth = frontLabelWidth.trim();
               }
               if(backLabelWidth != null) { 
                  backLabelWidth = backLabelWidth.trim();
               }
               if(lotNoPosition != null) { 
                  lotNoPosition = lotNoPosition.trim();
               }
               if(giftBoxWidth != null) { 
                  giftBoxWidth = giftBoxWidth.trim();
               }
               if(giftBoxHeight != null) { 
                  giftBoxHeight = giftBoxHeight.trim();
               }
               if(giftBoxLength != null) { 
                  giftBoxLength = giftBoxLength.trim();
               }
               if(caseWidth != null) { 
                  caseWidth = caseWidth.trim();
               }
               if(caseHeight != null) { 
                  caseHeight = caseHeight.trim();
               }
               if(caseLength != null) { 
                  caseLength = caseLength.trim();
               }
               if(totalCaseVolume != null) { 
                  totalCaseVolume = totalCaseVolume.trim();
               }
               if(fullPalletHeight != null) { 
                  fullPalletHeight = fullPalletHeight.trim();
               }

               // Example: symbol "$" gives "$#,##0.00", so 12.5 shows as "$12.50". An empty symbol
               // gives "#,##0.00", which shows "12.50".
               String amountFormatSupplier = supplierCurrencySymbol + "#,##0.00";
               currencyStyleSupplier.setDataFormat(amntFormatSupplier.getFormat(amountFormatSupplier));
               
               // The four label flags are stored as text. Only exactly "T" counts as true, so
               // null, "F", a lower-case "t" or " T" with a space all count as false.
               boolean julianFormatLotNo = false;
               boolean pregnancyLogo = false;
               boolean drinkResponsiblyMessage = false;
               boolean governmentGuidelines = false;

               if(julianFormatLotNoStr != null && julianFormatLotNoStr.equals("T")) {
                  julianFormatLotNo = true;
               }
               if(pregnancyLogoStr != null && pregnancyLogoStr.equals("T")) {
                  pregnancyLogo = true;
               }
               if(drinkResponsiblyMessageStr != null && drinkResponsiblyMessageStr.equals("T")) {
                  drinkResponsiblyMessage = true;
               }
               if(governmentGuidelinesStr != null && governmentGuidelinesStr.equals("T")) {
                  governmentGuidelines = true;
               }
               
               // Suitability and allergen answers default to "No", and nutrition values to 0. They
               // are reset for every product, so a product without a nutrition row exports every
               // answer as "No" and every nutrition cell blank.
               String vegetarian = "No";
               String vegan = "No";
               String coeliac = "No";
               String lactoseIntolerant = "No";
               String nutAllergy = "No";
               String sesameAllergy = "No";
               String organic = "No";
               String kosher = "No";
               String containsEgg = "No";
               String containsFish = "No";
               String containsCrustacean = "No";
               String containsMollusc = "No";
               String containsMilk = "No";
               String containsPeanut = "No";
               String containsTreeNut = "No";
               String containsSesameSeed = "No";
               String containsCelery = "No";
               String containsMustard = "No";
               String containsSoyabeans = "No";
               String containsSulphite = "No";
               String containsGluten = "No";
               String containsLupin = "No";
               String containsWheatRyeBarleyOats = "No";
               String containsMaize = "No";
               String containsAdditives = "No";
               String containsGMAdditives = "No";
               String containsArtificialFlavours = "No";
               String containsPreservatives = "No";
               String containsGlutamates = "No";
               String containsMRM = "No";
               String containsGMFoodstuffs = "No";
               String containsIrradiatedFoodstuffs = "No";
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

               // Dietary and nutrition data for the current product, selected by its numeric ID.
               // The ID is a long read from the database, so the concatenated text is always a
               // plain number.
               String query2 = " select Vegetarian,"
                  + "        Vegan,"
                  + "        Coeliac,"
                  + "        LactoseIntolerant,"
                  + "        NutAllergy,"
                  + "        SesameAllergy,"
                  + "        Organic,"
                  + "        Kosher,"
                  + "        ContainsEgg,"
                  + "        ContainsFish,"
                  + "        ContainsCrustacean,"
                  + "        ContainsMollusc,"
                  + "        ContainsMilk,"
                  + "        ContainsPeanut,"
                  + "        ContainsTreeNut,"
                  + "        ContainsSesameSeed,"
                  + "        ContainsCelery,"
                  + "        ContainsMustard,"
                  + "        ContainsSoyabeans,"
                  + "        ContainsSulphite,"
                  + "        ContainsGluten,"
                  + "        ContainsLupin,"
                  + "        ContainsWheatRyeBarleyOats,"
                  + "        ContainsMaize,"
                  + "        ContainsAdditives,"
                  + "        ContainsGMAdditives,"
                  + "        ContainsArtificialFlavours,"
                  + "        ContainsPreservatives,"
                  + "        ContainsGlutamates,"
                  + "        ContainsMRM,"
                  + "        ContainsGMFoodstuffs,"
                  + "        ContainsIrradiatedFoodstuffs,"
                  + "        EnergyKCal,"
                  + "        EnergyKJ,"
                  + "        TotalFat,"
                  + "        SaturatedFat,"
                  + "        Carbohydrates,"
                  + "        TotalSugars,"
                  + "        Sodium,"
                  + "        Protein,"
                  + "        Fibre,"
                  + "        Salt"
                  + " from   tblProductNutrition where  ProductID = " + productID;

               // Uses the statement name db_statement2, distinct from db_statement, whose result
               // set the outer loop is still reading.
               ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);
               
               // Only the first matching row is read; any further rows for the same product are
               // ignored.
               if (resultSet2.next()) {
                  // All 32 answers are read as text and tested below; positions 33 to 42 are the
                  // numeric nutrition values.
                  String vegetarianStr = resultSet2.getString(1);
                  String veganStr = resultSet2.getString(2);
                  String coeliacStr = resultSet2.getString(3);
                  String lactoseIntolerantStr = resultSet2.getString(4);
                  String nutAllergyStr = resultSet2.getString(5);
                  String sesameAllergyStr = resultSet2.getString(6);
                  String organicStr = resultSet2.getString(7);
                  String kosherStr = resultSet2.getString(8);
                  String containsEggStr = resultSet2.getString(9);
                  String containsFishStr = resultSet2.getString(10);
                  String containsCrustaceanStr = resultSet2.getString(11);
                  String containsMolluscStr = resultSet2.getString(12);
                  String containsMilkStr = resultSet2.getString(13);
                  String containsPeanutStr = resultSet2.getString(14);
                  String containsTreeNutStr = resultSet2.getString(15);
                  String containsSesameSeedStr = resultSet2.getString(16);
                  String containsCeleryStr = resultSet2.getString(17);
                  String containsMustardStr = resultSet2.getString(18);
                  String containsSoyabeansStr = resultSet2.getString(19);
                  String containsSulphiteStr = resultSet2.getString(20);
                  String containsGlutenStr = resultSet2.getString(21);
                  String containsLupinStr = resultSet2.getString(22);
                  String containsWheatRyeBarleyOatsStr = resultSet2.getString(23);
                  String containsMaizeStr = resultSet2.getString(24);
                  String containsAdditivesStr = resultSet2.getString(25);
                  String containsGMAdditivesStr = resultSet2.getString(26);
                  String containsArtificialFlavoursStr = resultSet2.getString(27);
                  String containsPreservativesStr = resultSet2.getString(28);
                  String containsGlutamatesStr = resultSet2.getString(29);
                  String containsMRMStr = resultSet2.getString(30);
                  String containsGMFoodstuffsStr = resultSet2.getString(31);
                  String containsIrradiatedFoodstuffsStr = resultSet2.getString(32);
                  // As with the product columns, SQL NULL reads as 0 here, which the writing code
                  // below turns into a blank cell.
                  energyKCal = resultSet2.getFloat(33);
                  energyKJ = resultSet2.getFloat(34);
                  totalFat = resultSet2.getFloat(35);
                  saturatedFat = resultSet2.getFloat(36);
                  carbohydrates = resultSet2.getFloat(37);
                  totalSugars = resultSet2.getFloat(38);
                  sodium = resultSet2.getFloat(39);
                  protein = resultSet2.getFloat(40);
                  fibre = resultSet2.getFloat(41);
                  salt = resultSet2.getFloat(42);
                  
                  // As with the label flags, only an exact "T" turns an answer into "Yes";
                  // anything else keeps the default "No".
                  if(vegetarianStr != null && vegetarianStr.equals("T")) {
                     vegetarian = "Yes";
                  }
                  if(veganStr != null && veganStr.equals("T")) {
                     vegan = "Yes";
                  }
                  if(coeliacStr != null && coeliacStr.equals("T")) {
                     coeliac = "Yes";
                  }
                  if(lactoseIntolerantStr != null && lactoseIntolerantStr.equals("T")) {
                     lactoseIntolerant = "Yes";
                  }
                  if(nutAllergyStr != null && nutAllergyStr.equals("T")) {
                     nutAllergy = "Yes";
                  }
                  if(sesameAllergyStr != null && sesameAllergyStr.equals("T")) {
                     sesameAllergy = "Yes";
                  }
                  if(organicStr != null && organicStr.equals("T")) {
                     organic = "Yes";
                  }
                  if(kosherStr != null && kosherStr.equals("T")) {
                     kosher = "Yes";
                  }
                  if(containsEggStr != null && containsEggStr.equals("T")) {
                     containsEgg = "Yes";
                  }
                  if(containsFishStr != null && containsFishStr.equals("T")) {
                     containsFish = "Yes";
                  }
                  if(containsCrustaceanStr != null && containsCrustaceanStr.equals("T")) {
                     containsCrustacean = "Yes";
                  }
                  if(containsMolluscStr != null && containsMolluscStr.equals("T")) {
                     containsMollusc = "Yes";
                  }
                  if(containsMilkStr != null && containsMilkStr.equals("T")) {
                     containsMilk = "Yes";
                  }
                  if(containsPeanutStr != null && containsPeanutStr.equals("T")) {
                     containsPeanut = "Yes";
                  }
                  if(containsTreeNutStr != null && containsTreeNutStr.equals("T")) {
                     containsTreeNut = "Yes";
                  }
                  if(containsSesameSeedStr != null && containsSesameSeedStr.equals("T")) {
                     containsSesameSeed = "Yes";
                  }
                  if(containsCeleryStr != null && containsCeleryStr.equals("T")) {
                     containsCelery = "Yes";
                  }
                  if(containsMustardStr != null && containsMustardStr.equals("T")) {
                     containsMustard = "Yes";
                  }
                  if(containsSoyabeansStr != null && containsSoyabeansStr.equals("T")) {
                     containsSoyabeans = "Yes";
                  }
                  if(containsSulphiteStr != null && containsSulphiteStr.equals("T")) {
                     containsSulphite = "Yes";
                  }
                  if(containsGlutenStr != null && containsGlutenStr.equals("T")) {
                     containsGluten = "Yes";
                  }
                  if(containsLupinStr != null && containsLupinStr.equals("T")) {
                     containsLupin = "Yes";
                  }
                  if(containsWheatRyeBarleyOatsStr != null && containsWheatRyeBarleyOatsStr.equals("T")) {
                     containsWheatRyeBarleyOats = "Yes";
                  }
                  if(containsMaizeStr != null && containsMaizeStr.equals("T")) {
                     containsMaize = "Yes";
                  }
                  if(containsAdditivesStr != null && containsAdditivesStr.equals("T")) {
                     containsAdditives = "Yes";
                  }
                  if(containsGMAdditivesStr != null && containsGMAdditivesStr.equals("T")) {
                     containsGMAdditives = "Yes";
                  }
                  if(containsArtificialFlavoursStr != null && containsArtificialFlavoursStr.equals("T")) {
                     containsArtificialFlavours = "Yes";
                  }
                  if(containsPreservativesStr != null && containsPreservativesStr.equals("T")) {
                     containsPreservatives = "Yes";
                  }
                  if(containsGlutamatesStr != null && containsGlutamatesStr.equals("T")) {
                     containsGlutamates = "Yes";
                  }
                  if(containsMRMStr != null && containsMRMStr.equals("T")) {
                     containsMRM = "Yes";
                  }
                  if(containsGMFoodstuffsStr != null && containsGMFoodstuffsStr.equals("T")) {
                     containsGMFoodstuffs = "Yes";
                  }
                  if(containsIrradiatedFoodstuffsStr != null && containsIrradiatedFoodstuffsStr.equals("T")) {
                     containsIrradiatedFoodstuffs = "Yes";
                  }
               }
               // Closed for each product, so only one nutrition result set is open at a time.
               resultSet2.close();

               // The check comes after the nutrition lookup and before the row is created, so a
               // cancelled export ends with complete rows only. The loop is left by break, and the
               // column widths, page setup and file write below still run.
               if(!keepRunning) {
                  break;
               }
               
               // Every column index here must line up with the titles in row 1 and the merged
               // bands in row 0.
               row = workSheet.createRow(rowId);
               setCell(row, (short)0, normalCenterStyle, productCode);
               setCell(row, (short)1, wrapStyle, productName);
               setCell(row, (short)2, wrapStyle, supplierName);
               setCell(row, (short)3, wrapStyle, brand);
               setCell(row, (short)4, wrapStyle, productCategory);
               // Divided by 100 to suit the percent format: 40 becomes 0.4 and shows as "40.00%".
               setCell(row, (short)5, percentStyle, alcoholByVolume/100);
               setCell(row, (short)6, percentStyle, alcoholByVolumeOnLabel/100);
               setCell(row, (short)7, volumeStyle, volumeOfLiquid);
               // Int counts widen to float and go through the numeric overload with the grouped
               // whole-number format.
               setCell(row, (short)8, numberStyle, bottlesPerCase);
               setCell(row, (short)9, numberStyle, casesPerLayer);
               setCell(row, (short)10, numberStyle, layersPerPallet);
               setCell(row, (short)11, numberStyle, casesPerPallet);
               // The stored IDs are used directly as indexes into the arrays on Product and Duty.
               // An ID outside an array's bounds throws ArrayIndexOutOfBoundsException, which ends
               // the export through run's error path. A NULL ID reads as 0 and picks the first
               // entry.
               setCell(row, (short)12, normalCenterStyle, Product.dutyStatuses[dutyStatusID]);
               setCell(row, (short)13, normalCenterStyle, Duty.dutyTypes[dutyTypeID]);
               // Duty and retail price use the fixed pound format; the purchase price on the next
               // line uses the supplier's own symbol.
               setCell(row, (short)14, currencyStyle, caseDuty);
               // The only column that uses the per-supplier currency pattern registered above for
               // this row.
               setCell(row, (short)15, currencyStyleSupplier, casePurchasePrice);
               setCell(row, (short)16, currencyStyle, recommendedRetailPrice);
               // Index lookup into Product.vatTypes, under the same bounds rule as the duty
               // columns.
               setCell(row, (short)17, normalCenterStyle, Product.vatTypes[vatTypeID]);
               setCell(row, (short)18, wrapStyle, countryOrRegion);
               setCell(row, (short)19, wrapStyle, grapeVariety);
               setCell(row, (short)20, wrapStyle, vintage);
               setCell(row, (short)21, wrapStyle, specifiedQuality);
               // Order quantities are read as text and written as text cells, centred.
               setCell(row, (short)22, normalCenterStyle, minOrderQuantity);
               setCell(row, (short)23, normalCenterStyle, orderMultiple);
               setCell(row, (short)24, wrapStyle, commodityCode);
               setCell(row, (short)25, wrapStyle, bottleBarcode);
               setCell(row, (short)26, wrapStyle, caseBarcode);
               setCell(row, (short)27, normalCenterStyle, supplierCode);
               setCell(row, (short)28, normalCenterStyle, taxTypeCode);
               setCell(row, (short)29, wrapStyle, shelfLifeUnopened);
               setCell(row, (short)30, wrapStyle, shelfLifeOpened);
               setCell(row, (short)31, normalCenterStyle, bottleHeight);
               setCell(row, (short)32, normalCenterStyle, bottleDepth);
               setCell(row, (short)33, normalCenterStyle, bottleLength);
               setCell(row, (short)34, wrapStyle, closureType);
               // Bottle weights use amountStyle, two decimals with grouping. They are not written
               // in the order of their titles, so the label weight goes in column 37 and the glass
               // weight in column 39.
               setCell(row, (short)35, amountStyle, totalFullWeightBottle);
               setCell(row, (short)36, amountStyle, totalEmptyWeightBottle);
               setCell(row, (short)37, amountStyle, labelWeightBottle);
               setCell(row, (short)38, amountStyle, corkWeightBottle);
               setCell(row, (short)39, amountStyle, glassWeightBottle);
               setCell(row, (short)40, amountStyle, metalCapsuleWeightBottle);
               setCell(row, (short)41, amountStyle, plasticCapsuleWeightBottle);
               setCell(row, (short)42, amountStyle, capWeightBottle);
               setCell(row, (short)43, normalCenterStyle, frontLabelHeight);
               setCell(row, (short)44, normalCenterStyle, frontLabelWidth);
               setCell(row, (short)45, normalCenterStyle, backLabelWidth);
               setCell(row, (short)46, wrapStyle, lotNoPosition);
               // Boolean overload: "Yes" when the flag was "T", otherwise an empty cell.
               setCell(row, (short)47, normalCenterStyle, julianFormatLotNo);
               setCell(row, (short)48, normalCenterStyle, pregnancyLogo);
               setCell(row, (short)49, normalCenterStyle, drinkResponsiblyMessage);
               setCell(row, (short)50, normalCenterStyle, governmentGuidelines);
               setCell(row, (short)51, normalCenterStyle, giftBoxWidth);
               setCell(row, (short)52, normalCenterStyle, giftBoxHeight);
               setCell(row, (short)53, normalCenterStyle, giftBoxLength);
               // Gift box weights follow the three gift box dimensions inside the gift box band,
               // columns 51 to 55.
               setCell(row, (short)54, amountStyle, giftBoxCardboardWeight);
               setCell(row, (short)55, amountStyle, giftBoxWoodWeight);
               setCell(row, (short)56, normalCenterStyle, caseWidth);
               setCell(row, (short)57, normalCenterStyle, caseHeight);
               setCell(row, (short)58, normalCenterStyle, caseLength);
               // Case weights fill the last two columns of the case band. The wooden box weight
               // read above is not written to any column.
               setCell(row, (short)59, amountStyle, grossCaseWeight);
               setCell(row, (short)60, amountStyle, cartonWeight);
               // Pallet height is text, while the pallet and shrink-wrap weights are numbers,
               // closing the pallet band at column 63.
               setCell(row, (short)61, normalCenterStyle, fullPalletHeight);
               setCell(row, (short)62, amountStyle, fullPalletWeight);
               setCell(row, (short)63, amountStyle, shrinkWrapWeight);
               // Suitability answers, columns 64 to 71, are "Yes" or "No" strings prepared above.
               setCell(row, (short)64, normalCenterStyle, vegetarian);
               setCell(row, (short)65, normalCenterStyle, vegan);
               setCell(row, (short)66, normalCenterStyle, coeliac);
               setCell(row, (short)67, normalCenterStyle, lactoseIntolerant);
               setCell(row, (short)68, normalCenterStyle, nutAllergy);
               setCell(row, (short)69, normalCenterStyle, sesameAllergy);
               setCell(row, (short)70, normalCenterStyle, organic);
               setCell(row, (short)71, normalCenterStyle, kosher);
               // Allergen and additive answers fill columns 72 to 95 in the same order as their
               // titles.
               setCell(row, (short)72, normalCenterStyle, containsEgg);
               setCell(row, (short)73, normalCenterStyle, containsFish);
               setCell(row, (short)74, normalCenterStyle, containsCrustacean);
               setCell(row, (short)75, normalCenterStyle, containsMollusc);
               setCell(row, (short)76, normalCenterStyle, containsMilk);
               setCell(row, (short)77, normalCenterStyle, containsPeanut);
               setCell(row, (short)78, normalCenterStyle, containsTreeNut);
               setCell(row, (short)79, normalCenterStyle, containsSesameSeed);
               setCell(row, (short)80, normalCenterStyle, containsCelery);
               setCell(row, (short)81, normalCenterStyle, containsMustard);
               setCell(row, (short)82, normalCenterStyle, containsSoyabeans);
               setCell(row, (short)83, normalCenterStyle, containsSulphite);
               setCell(row, (short)84, normalCenterStyle, containsGluten);
               setCell(row, (short)85, normalCenterStyle, containsLupin);
               setCell(row, (short)86, normalCenterStyle, containsWheatRyeBarleyOats);
               setCell(row, (short)87, normalCenterStyle, containsMaize);
               setCell(row, (short)88, normalCenterStyle, containsAdditives);
               setCell(row, (short)89, normalCenterStyle, containsGMAdditives);
               setCell(row, (short)90, normalCenterStyle, containsArtificialFlavours);
               setCell(row, (short)91, normalCenterStyle, containsPreservatives);
               setCell(row, (short)92, normalCenterStyle, containsGlutamates);
               setCell(row, (short)93, normalCenterStyle, containsMRM);
               setCell(row, (short)94, normalCenterStyle, containsGMFoodstuffs);
               setCell(row, (short)95, normalCenterStyle, containsIrradiatedFoodstuffs);
               // A zero nutrition value, including SQL NULL read as 0, is written as an empty
               // string cell in normalStyle rather than "0.00", so missing data shows as blank. A
               // genuine value of exactly 0 is therefore also blank.
               if(energyKCal != 0) {
                  setCell(row, (short)96, nutritionStyle, energyKCal);
               } else {
                  setCell(row, (short)96, normalStyle, "");
               }
               if(energyKJ != 0) {
                  setCell(row, (short)97, nutritionStyle, energyKJ);
               } else {
                  setCell(row, (short)97, normalStyle, "");
               }
               if(totalFat != 0) {
                  setCell(row, (short)98, nutritionStyle, totalFat);
               } else {
                  setCell(row, (short)98, normalStyle, "");
               }
               if(saturatedFat != 0) {
                  setCell(row, (short)99, nutritionStyle, saturatedFat);
               } else {
                  setCell(row, (short)99, normalStyle, "");
               }
               if(carbohydrates != 0) {
                  setCell(row, (short)100, nutritionStyle, carbohydrates);
               } else {
                  setCell(row, (short)100, normalStyle, "");
               }
               if(totalSugars != 0) {
                  setCell(row, (short)101, nutritionStyle, totalSugars);
               } else {
                  setCell(row, (short)101, normalStyle, "");
               }
               if(sodium != 0) {
                  setCell(row, (short)102, nutritionStyle, sodium);
               } else {
                  setCell(row, (short)102, normalStyle, "");
               }
               if(protein != 0) {
                  setCell(row, (short)103, nutritionStyle, protein);
               } else {
                  setCell(row, (short)103, normalStyle, "");
               }
               if(fibre != 0) {
                  setCell(row, (short)104, nutritionStyle, fibre);
               } else {
                  setCell(row, (short)104, normalStyle, "");
               }
               if(salt != 0) {
                  setCell(row, (short)105, nutritionStyle, salt);
               } else {
                  setCell(row, (short)105, normalStyle, "");
               }
               
               // rowId advances only for rows actually written, so data rows stay contiguous from
               // row 2.
               rowId++;
               
               // The counter is updated before setProgress reads it, so the last row reports 100%
               // when the count matched.
               recordCount++;
               setProgress();
               // A brief pause per row. Thread.sleep can throw InterruptedException, which the
               // second catch below rethrows unchanged to run.
               sleep(0,1);
            }
            // Reached only when the loop ends normally or through the cancel break.
            resultSet.close();
         } catch (SQLException ex) {
            // SQL errors from the main query or any nutrition query are rewrapped in the same
            // message format as the count query's.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + 
               ex.getErrorCode());
         } catch (Exception e) {
            // Any other exception passes through unchanged to run's handler.
            throw e;
         }
         
         // Widths are in 1/256 of a character width: 3840 is 15 characters, 7680 is 30, 2560 is
         // 10, 2816 is 11, 3072 is 12 and 5120 is 20. Columns not listed keep the sheet's default
         // width, and their wrapping titles break to fit it.
         workSheet.setColumnWidth(0, 3840);
         workSheet.setColumnWidth(1, 7680);
         workSheet.setColumnWidth(2, 7680);
         workSheet.setColumnWidth(3, 7680);
         workSheet.setColumnWidth(4, 7680);
         workSheet.setColumnWidth(5, 2560);
         workSheet.setColumnWidth(6, 2560);
         workSheet.setColumnWidth(7, 2560);
         workSheet.setColumnWidth(8, 2560);
         workSheet.setColumnWidth(9, 2560);
         workSheet.setColumnWidth(10, 2560);
         workSheet.setColumnWidth(11, 2560);
         workSheet.setColumnWidth(12, 2560);
         workSheet.setColumnWidth(13, 2816);
         workSheet.setColumnWidth(14, 2560);
         workSheet.setColumnWidth(15, 2560);
         workSheet.setColumnWidth(16, 2560);
         workSheet.setColumnWidth(17, 2560);
         workSheet.setColumnWidth(18, 7680);
         workSheet.setColumnWidth(19, 3840);
         workSheet.setColumnWidth(20, 3840);
         workSheet.setColumnWidth(21, 3840);
         workSheet.setColumnWidth(22, 2816);
         workSheet.setColumnWidth(23, 3840);
         workSheet.setColumnWidth(24, 5120);
         workSheet.setColumnWidth(25, 5120);
         workSheet.setColumnWidth(26, 5120);
         workSheet.setColumnWidth(27, 5120);
         workSheet.setColumnWidth(28, 2560);
         workSheet.setColumnWidth(29, 2560);
         workSheet.setColumnWidth(30, 2560);
         workSheet.setColumnWidth(34, 2560);
         workSheet.setColumnWidth(46, 3840);
         workSheet.setColumnWidth(48, 2560);
         workSheet.setColumnWidth(49, 2816);
         workSheet.setColumnWidth(50, 3072);
         workSheet.setColumnWidth(63, 2560);
         workSheet.setColumnWidth(64, 2816);
         workSheet.setColumnWidth(67, 2560);
         workSheet.setColumnWidth(72, 2560);
         workSheet.setColumnWidth(73, 2560);
         workSheet.setColumnWidth(74, 2560);
         workSheet.setColumnWidth(75, 2560);
         workSheet.setColumnWidth(76, 2560);
         workSheet.setColumnWidth(77, 2816);
         workSheet.setColumnWidth(78, 2560);
         workSheet.setColumnWidth(79, 2560);
         workSheet.setColumnWidth(80, 2560);
         workSheet.setColumnWidth(81, 2560);
         workSheet.setColumnWidth(82, 2560);
         workSheet.setColumnWidth(85, 2560);
         workSheet.setColumnWidth(86, 2560);
         workSheet.setColumnWidth(87, 2560);
         workSheet.setColumnWidth(89, 2560);
         workSheet.setColumnWidth(91, 3072);
         workSheet.setColumnWidth(92, 2560);
         workSheet.setColumnWidth(94, 2560);
         
         // Builds the current date and time in the application's configured formats and reads the
         // calendar year from it for the footer.
         LightDateTimeField now = new LightDateTimeField();
         now.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
         now.setDateTime(Params.getCurrentTime());
         int currentYear = now.getDateTime().get(Calendar.YEAR);
         
         workSheet.getFooter().setLeft("Copyright Example Drinks Co " + currentYear);
         workSheet.setDisplayGridlines(false);
         // Margins are in inches, so each side gets a tenth of an inch.
         workSheet.setMargin(XSSFSheet.TopMargin, 0.1);
         workSheet.setMargin(XSSFSheet.BottomMargin, 0.1);
         workSheet.setMargin(XSSFSheet.LeftMargin, 0.1);
         workSheet.setMargin(XSSFSheet.RightMargin, 0.1);
         // Fit-to-page printing at 1 page wide and up to 200 pages tall, landscape on A4. All 106
         // columns are scaled onto one page width, and rows continue over as many pages as needed.
         workSheet.setAutobreaks(true);
         workSheet.setFitToPage(true);
         workSheet.getPrintSetup().setFitWidth((short)1);
         workSheet.getPrintSetup().setFitHeight((short)200);
         workSheet.getPrintSetup().setLandscape(true);
         workSheet.getPrintSetup().setPaperSize(XSSFPrintSetup.A4_PAPERSIZE);
         
         // Arguments are sheet index 0, columns 0 to 0 and rows 0 to 2, so those rows and the code
         // column repeat on every printed page.
         workBook.setRepeatingRowsAndColumns(0, 0, 0, 0, 2);

         // The stream is closed in finally, so a failed write still releases the file before the
         // exception reaches run.
         FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
         try {
            workBook.write(fileOut);
         } finally {
            fileOut.close();
         }
         // A cancelled export has already written its partial file above; only an export that ran
         // to the end is opened.
         if(keepRunning) {
            exportCompleted();
         }
      }
   }
}
