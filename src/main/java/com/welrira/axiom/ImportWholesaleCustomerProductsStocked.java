/*
 * Lets the user pick a spreadsheet and records, for each wholesale customer in it, which products
 * they stock. The constructor runs chooseFilename; if a file was chosen, importProductsStockedData
 * opens a modal progress dialog, and that dialog's windowOpened starts
 * ImportProductsStockedThread. The thread reads the first sheet in three steps. Header row 0, from
 * column 1 on, holds product codes looked up in tblProduct. Each later row names a customer in
 * column 0, and a "Y" cell means that customer stocks the column's product, so a
 * tblCustomerProductStocked row is inserted unless it already exists. The thread shares lineCount,
 * numberOfLines, the log area and a volatile cancel flag with the dialog, and commits every
 * commitRate rows.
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

public class ImportWholesaleCustomerProductsStocked {

   /**
    * Stays null unless Okay is pressed with a file selected; the constructor treats null as a
    * cancelled choice and does nothing more.
    */
   private String productsStockedFilename = null;
   private File productsStockedFile = null;
   /**
    * Created only when the progress dialog opens, which is why every listener checks for null
    * before calling cancel.
    */
   private ImportProductsStockedThread importProductsStockedThread = null;

   private EscapeDialog dialog;
   private JProgressBar progressBar;
   private JLabel progressLabel;
   private TextArea log = new TextArea(10,5);
   private JButton cancelButton;

   /**
    * Row count excluding the header, set by the thread's init; setProgress divides lineCount by it
    * to get the percentage.
    */
   private int numberOfLines = 0;
   /**
    * Rows fully processed so far; it also gives the spreadsheet line number in row error messages.
    */
   private int lineCount = 0;

   /**
    * Rows per commit: with 250 data rows, commits happen after rows 100 and 200, and the final
    * commit covers the last 50.
    */
   private int commitRate = 100;
   private int commitCount = 0;

   private File exceptionFile = null;

   /**
    * Both dialogs are modal, so each setVisible call blocks, and the constructor returns only
    * after the file chooser and then the progress dialog have closed.
    */
   public ImportWholesaleCustomerProductsStocked() throws Exception {

      chooseFilename();

      if (productsStockedFilename != null) {
         productsStockedFile = new File(productsStockedFilename);
         try {
            init();
            importProductsStockedData();
         }
         catch ( Exception ex ) { throw ex; }
      }

   }

   /**
    * Wraps a JFileChooser in a modal dialog that has its own Okay and Cancel buttons; setVisible
    * blocks until one of them disposes the dialog.
    */
   private void chooseFilename() {

      productsStockedFilename = null;
      // This local dialog shadows the field of the same name, which holds the progress dialog.
      EscapeDialog dialog = new EscapeDialog (Params.frame, "Import Wholesale Customer Products Stocked", true);

//		the Docs folder under the working directory
      File directory = new File (System.getProperty ("user.dir"), "Docs");

      // Declared final so the Okay listener can read the current selection.
      final JFileChooser fc = new JFileChooser();
      fc.setFileSelectionMode (JFileChooser.FILES_ONLY);
      fc.setMultiSelectionEnabled (false);
      // With the chooser's own buttons hidden, only the Okay and Cancel buttons below can close
      // this dialog.
      fc.setControlButtonsAreShown(false);
      fc.setCurrentDirectory(directory);

      JButton okay = new JButton ("Okay");
      okay.setMnemonic ('O');
      okay.addActionListener (new ActionListener() {
         public void actionPerformed (ActionEvent ae) {
            File selectedFile = fc.getSelectedFile();

            // With nothing selected, the dialog stays open after the message, so the user can pick
            // a file or cancel.
            if (selectedFile == null) {
               JOptionPane.showMessageDialog (Params.frame, "Please select a data file", "Error", JOptionPane.ERROR_MESSAGE);
               return;
            }

            productsStockedFilename = fc.getSelectedFile().getPath();
            dialog.dispose();
         }
      });

      JButton cancel = new JButton ("Cancel");
      cancel.setMnemonic ('C');
      cancel.addActionListener (new ActionListener() {
         public void actionPerformed (ActionEvent ae) {
            // Cancel leaves productsStockedFilename null, so the constructor skips the import.
            dialog.dispose();
         }
      });

      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout (new GridLayout(2,0,10,10));
      buttonPanel.add (okay);
      buttonPanel.add (cancel);

      JPanel buttonDetailPanel = new JPanel();
      buttonDetailPanel.setLayout (new BorderLayout());
      buttonDetailPanel.add (buttonPanel,BorderLayout.NORTH);
      buttonDetailPanel.setBorder (new EmptyBorder(12,0,0,0));

      JPanel dialogPanel = new JPanel();
      dialogPanel.setLayout (new BorderLayout());
      dialogPanel.add (fc,BorderLayout.CENTER);
      dialogPanel.add (buttonDetailPanel,BorderLayout.EAST);
      dialogPanel.setBorder (new EmptyBorder(0,0,0,10));

      dialog.addWindowListener (new WindowAdapter() {
         public void windowOpened (WindowEvent e) {
         }
         public void windowClosing (WindowEvent e) {}
      });

      dialog.getContentPane().setLayout (new BorderLayout());
      dialog.getContentPane().add (dialogPanel,BorderLayout.CENTER);

      dialog.pack();
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension dialogSize = dialog.getSize();
      // Only the values used for centring are clamped, not the dialog itself. For example, on a
      // screen 1080 high, a 1200-high dialog is treated as 540 high, giving y = (1080 - 540) / 2 =
      // 270.
      if (dialogSize.height > screenSize.height) {
         dialogSize.height = screenSize.height / 2;
      }
      if (dialogSize.width > screenSize.width) {
         dialogSize.width = screenSize.width;
      }
      dialog.setLocation ((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
      dialog.setVisible (true);

   }

   private void init() throws Exception {
   }

   /**
    * Only opens the progress dialog; the work itself begins when the dialog's windowOpened starts
    * the thread.
    */
   private void importProductsStockedData() {
      progressDialog();
   }

   /**
    * If exceptionFile has been set, it is opened with the desktop's default application; a failure
    * to open it is shown as an error.
    */
   private void loadCompleted() {
      if (exceptionFile != null) {
         Desktop desktop = Desktop.getDesktop();
         try { desktop.open(exceptionFile); }
         catch (Exception ex) {
            JOptionPane.showMessageDialog (Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
         }
      }
   }

   /**
    * The thread is started from windowOpened, so the dialog is already showing when rows start to
    * be processed. setVisible blocks until loadException or the user closes the dialog.
    */
   private void progressDialog() {

      dialog = new EscapeDialog (Params.frame, "Importing Wholesale Customer Products Stocked", true);

      dialog.addWindowListener (new WindowAdapter() {
         public void windowOpened (WindowEvent e) {
            importProductsStockedThread = new ImportProductsStockedThread();
            importProductsStockedThread.start();
         }
         // Closing the window only requests a stop; the thread finishes its current row, commits
         // what it has done and exits.
         public void windowClosing (WindowEvent e) { if (importProductsStockedThread != null) importProductsStockedThread.cancel(); }
         public void windowClosed (WindowEvent e) { if (importProductsStockedThread != null) importProductsStockedThread.cancel(); }
      });

      // Orientation 0 is SwingConstants.HORIZONTAL, and the range is 0 to 100 so the value can be
      // a percentage.
      progressBar = new JProgressBar (0, 0, 100);
      progressBar.setPreferredSize (new Dimension (600, 25));
      progressBar.setStringPainted (true);

      progressLabel = new JLabel (" ");
      progressLabel.setFont (progressLabel.getFont().deriveFont(Font.PLAIN));
      progressLabel.setForeground (Color.black);

      cancelButton = new JButton ("Cancel");
      cancelButton.setMnemonic('C');
      cancelButton.setToolTipText ("Cancel the importing of the file");
      cancelButton.addActionListener (new ActionListener() {
         public void actionPerformed (ActionEvent ae) {
            // Sets only the stop flag; the dialog stays open until the user closes it.
            if (importProductsStockedThread != null) importProductsStockedThread.cancel();
         }
      });

      JPanel progressPanel = new JPanel();
      progressPanel.setLayout (new FlowLayout(FlowLayout.LEFT, 5, 5));
      progressPanel.add (progressBar);
      progressPanel.add (cancelButton);

      JPanel labelPanel = new JPanel();
      labelPanel.setLayout (new FlowLayout(FlowLayout.LEFT, 0, 0));
      labelPanel.add (progressLabel);

      Box detailBox = Box.createVerticalBox();
      Box progressBox = Box.createHorizontalBox();
      Box labelBox = Box.createHorizontalBox();
      progressBox.add (progressPanel);
      labelBox.add (labelPanel);
      detailBox.add (progressBox);
      detailBox.add (Box.createVerticalStrut(10));
      detailBox.add (labelBox);

      JPanel logPanel = new JPanel();
      logPanel.setLayout(new BorderLayout(0,0));
      logPanel.add(new JScrollPane(log), BorderLayout.CENTER);
      logPanel.setBorder(new EmptyBorder(5,5,5,5));

      dialog.getContentPane().setLayout (new BorderLayout(0,0));
      dialog.getContentPane().add (detailBox,BorderLayout.NORTH);
      dialog.getContentPane().add (logPanel,BorderLayout.CENTER);

      dialog.pack();
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension dialogSize = dialog.getSize();
      if (dialogSize.height > screenSize.height) {
         dialogSize.height = screenSize.height / 2;
      }
      if (dialogSize.width > screenSize.width) {
         dialogSize.width = screenSize.width;
      }
      dialog.setLocation ((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
      dialog.setVisible (true);
   }

   /**
    * Called from the worker thread after each row. The values are computed there and captured as
    * finals, and the Swing components are updated on the event thread.
    */
   private void setProgress () {

      // Rounds to a whole percent. For example, 37 of 150 lines gives 24.67, shown as 25%.
      Double progressPct = new Double(Math.round((double) lineCount / (double)numberOfLines * 100));
      final int progress = progressPct.intValue();

      NumberFormat numberFormat= NumberFormat.getInstance();
      final String labelText = "    " + numberFormat.format(lineCount) + " lines processed [out of " + numberFormat.format(numberOfLines) + "]";
      EventQueue.invokeLater (new Runnable()
      {
         public void run() {
            progressBar.setValue(progress);
            progressBar.setString(progress + "%");
            progressLabel.setText(labelText);
         }
      });

   }

   private void setProgressLabel (String label) {
      progressLabel.setText (label);
   }

   /**
    * Disposing the progress dialog unblocks the constructor and fires windowClosed, which sets the
    * thread's stop flag; the error dialog then appears on the event thread.
    */
   private void loadException(final String exceptionMessage,  final String exceptionTitle) {
      EventQueue.invokeLater (new Runnable()
      {
         public void run() {
            dialog.dispose();
            JOptionPane.showMessageDialog (Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
         }
      });
   }



   class ImportProductsStockedThread extends Thread {

      /**
       * Volatile because cancel is called on the event thread while run reads the flag on this
       * worker thread.
       */
      private volatile boolean keepRunning = true;
      private Workbook workBook = null;
      private Sheet workSheet = null;
      private FormulaEvaluator evaluator = null;
      /**
       * Element n-1 belongs to header column n, including placeholders with ID 0.
       */
      private Vector<Product> products = new Vector<Product>();

      /**
       * The steps must run in this order: init loads the workbook and counts rows, getProducts
       * maps header columns to product IDs, and importProductsStocked then uses that map for every
       * data row.
       */
      public void run() {
         try {
            init();
            // A null sheet means init has already reported its failure through loadException.
            if (workSheet == null) return;
            getProducts();
            importProductsStocked();
         }
         catch (Exception ex ) {
            cancelButton.setEnabled(false);
            loadException (ex.getMessage(), "Importing Wholesale Customer Products Stocked");
         }

         // Skipped after a cancel, so the follow-up file is opened only when the run was not
         // stopped.
         if (keepRunning) loadCompleted();

      }

      public void cancel() {
         keepRunning = false;
      }

      /**
       * Failures are reported through loadException and not rethrown, so run checks that a sheet
       * was loaded before carrying on.
       */
      private void init() throws Exception {

         try {

            productsStockedFile = new File(productsStockedFilename);

            FileInputStream inputStream = new FileInputStream(productsStockedFile);
            try {
               // The stream is closed in finally whether or not the workbook could be built; the
               // formula evaluator below needs the built workbook.
               workBook = WorkbookFactory.create(inputStream);
            }
            finally {
               inputStream.close();
            }
            evaluator = workBook.getCreationHelper().createFormulaEvaluator();

            // Only the first sheet is read; any other sheets are ignored.
            workSheet = workBook.getSheetAt(0);

            // Row 0 is the header of product codes, so data starts at row 1.
            int firstRowNumber = 1;
            // getLastRowNum is zero-based, so adding 1 gives an exclusive bound. For example, a
            // last row index of 50 gives 51, and numberOfLines becomes 50.
            int lastRowNumber = workSheet.getLastRowNum()+1;

            numberOfLines = lastRowNumber - firstRowNumber;
         }
         catch (FileNotFoundException fe) { loadException (fe.getMessage(), Params.applicationTitle + " - Importing Wholesale Customer Products Stocked"); return; }
         catch ( IOException ioe ) { loadException (ioe.getMessage(), Params.applicationTitle + " - Importing Wholesale Customer Products Stocked"); return; }
         catch ( InvalidFormatException ife ) { loadException (ife.getMessage(), Params.applicationTitle + " - Importing Wholesale Customer Products Stocked"); return; }
         catch ( Exception ex ) { loadException ( ex.getMessage(), Params.applicationTitle + " - Importing Wholesale Customer Products Stocked"); return; }
      }

      /**
       * Header cells that are missing or blank get a placeholder with ID 0, so element n-1 matches
       * column n. A code with no tblProduct match is logged and kept with ID 0, so its column is
       * later skipped.
       */
      private void getProducts() throws Exception {

         String productCode;
         long productID;
         boolean productExists;

         Row productDetails = workSheet.getRow (0);
         Cell cell = null;

         // POI's getLastCellNum is already one past the last cell index, so the loop also visits
         // one column past the last cell; getCell returns null there, and that column is skipped.
         int lastColumnNumber = productDetails.getLastCellNum() + 1;
         for ( int column = 1; column < lastColumnNumber; column++ ) {
            while (products.size() < column - 1) products.addElement(new Product (0, ""));
            cell = productDetails.getCell(column);
            if ( cell != null ) {
               productCode = getCellContents(cell, column+1);
               productID = 0;
               productExists = false;
               if (!productCode.equals("")) {
                  // The code goes through StringManager.SQLStringFormat before being wrapped in
                  // quotes in the literal.
                  String query =
                        " select ID" +
                        " from   tblProduct" +
                        " where  ProductCode = '" + StringManager.SQLStringFormat(productCode) + "'";

                  ResultSet resultSet;
                  try {
                     resultSet = DatabaseManager.executeQuery("db_statement", query);
                     if (resultSet.next()) {
                        productID = resultSet.getLong (1);
                        productExists = true;
                     }
                     resultSet.close();
                  }
                  catch (SQLException ex) { throw new Exception (ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }

                  if (!productExists) {
                     log.setText (log.getText() + "\nProduct code: " + productCode + " not found");
                  }

                  // Added even when not found, with ID 0, so that later columns keep their
                  // positions.
                  products.addElement(new Product (productID, productCode));
               }
            }
         }
      }

      private void importProductsStocked() throws Exception {

         int firstRowNumber = 1;
         int lastRowNumber = workSheet.getLastRowNum()+1;

         Row productsStockedDetails = null;

         // The getLastRowNum()+1 bound counts the same rows as numberOfLines in init, so the
         // progress reaches 100% on the last row.
         for ( int row = firstRowNumber; row < lastRowNumber; row++ ) {
            productsStockedDetails = workSheet.getRow(row);
            try { importProductsStockedData(productsStockedDetails); }
            catch (Exception e) {
               // Undoes only the rows since the last commit; earlier batches of commitRate rows
               // stay in the database.
               try { DatabaseManager.rollback("db"); } catch (Exception e1) {}
               loadException ("Error on line " + (lineCount + firstRowNumber + 1) + " - " + e.getMessage(), Params.applicationTitle + " - Import Products Stocked");
               return;
            }

            // Cancellation is checked only after a row is fully processed; breaking out still
            // reaches the final commit, so rows done before the cancel are kept.
            if (!keepRunning) break;
            commitCount++;
            if (commitCount == commitRate) {
               DatabaseManager.commit("db");
               commitCount = 0;
            }

            lineCount++;
            setProgress();
            sleep(0, 1);
         }

         // Commits the rows left after the last full batch, or all rows when there were fewer than
         // commitRate.
         try { DatabaseManager.commit("db"); }
         catch ( SQLException ex ) {
            try { DatabaseManager.rollback("db"); } catch (Exception e) {}
            loadException ("Could not commit\n" + ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), Params.applicationTitle + " - Import Products Stocked");
            return;
         }

         if (keepRunning) loadCompleted();

      }


      /**
       * A missing row is skipped, and so is a missing cell. The loop runs in ascending column
       * order, so the company name from column 0 is known before any product column is handled.
       */
      private void importProductsStockedData (Row productsStockedDetails) throws Exception {

         if (productsStockedDetails == null) return;

         Cell cell = null;
         String companyName = null;
         long productID;

         // POI's getLastCellNum is exclusive, so this loop visits each existing cell index once.
         for (short column = productsStockedDetails.getFirstCellNum(); column < productsStockedDetails.getLastCellNum(); column++) {

            cell = productsStockedDetails.getCell(column);
            if (cell != null) {

               if (column == 0) {
                  companyName = getCellContents(cell, column+1);
                  // A blank name becomes null, and with no column 0 cell the name stays null;
                  // either way it is then passed to the customer lookup.
                  if (companyName.trim().equals("")) companyName = null;
               }
               else {

                  String productStocked = getCellContents(cell, column+1);
                  // Only "Y", in either case, marks a product as stocked; any other value,
                  // including blank, is ignored.
                  if (productStocked.equalsIgnoreCase("Y")) {

                     // Column n maps to products element n-1, as blank header cells hold
                     // placeholders. Columns past the last header code get ID 0.
                     productID = column-1 < products.size() ? products.elementAt(column-1).getID() : 0;
                     // Placeholders, unknown product codes and columns past the header all carry
                     // ID 0 and add nothing.
                     if (productID != 0) {
                        try {
                           loadCustomerProductStocked (productsStockedDetails.getRowNum()+1,
                                                       companyName,
                                                       productID);
                        }
                        catch (Exception ex) { throw ex; }
                     }
                  }

               }
            }
         }
      }

      /**
       * Runs once for each "Y" cell with a known product. It looks up the customer by trading
       * name, checks for an existing customer-product pair, and inserts the pair only if it is
       * absent.
       */
      private void loadCustomerProductStocked (
         int rowNumber, String companyName, long productID) throws Exception {


         String saveStatement = "";
         long customerID;
         boolean customerExists;
         boolean productStockedExists;

         // Escapes the name and turns it into a quoted SQL literal; a null name is left as is and
         // is concatenated as the text null.
         if (companyName != null && !companyName.equals("")) companyName = "'" + StringManager.SQLStringFormat(companyName) + "'";

         customerID = 0;
         customerExists = false;

         String query =
             " select ID" +
             " from   tblCustomer" +
             " where  TradingName = " + companyName +
             " and    CustomerTypeID = " + 1;

         ResultSet resultSet;
         try {
            resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
               customerID = resultSet.getLong (1);
               customerExists = true;
            }
            resultSet.close();
         }
         catch (SQLException ex) { throw new Exception (ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }

         if (customerExists) {

            // Because of this check, rows already in tblCustomerProductStocked are not inserted
            // again, so re-importing a committed file adds nothing new for those pairs.
            productStockedExists = false;
            query =
             " select 0" +
             " from   tblCustomerProductStocked" +
             " where  CustomerID = " + customerID +
             " and    ProductID = " + productID;

            try {
               resultSet = DatabaseManager.executeQuery("db_statement", query);
               if (resultSet.next()) {
                  productStockedExists = true;
               }
               resultSet.close();
            }
            catch (SQLException ex) { throw new Exception (ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }

            if (!productStockedExists) {

               // ID counts per customer: the new ID is that customer's highest ID plus 1, so a
               // customer with IDs 1 to 3 gets 4, and a customer with none gets 1.
               saveStatement =
                 " insert into tblCustomerProductStocked" +
                 "   (CustomerID, ID," +
                 "    ProductID)" +
                 " values (" +
                    customerID + ",(select coalesce(max(ID),0)+1 from tblCustomerProductStocked where CustomerID = " + customerID + ")," +
                    productID + ")";

               try { DatabaseManager.executeUpdate("db_statement", saveStatement); }
               catch ( SQLException ex ) { throw new Exception (ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }

            }

         }
         else {
            // Logged once for each "Y" cell with a known product, so one unknown customer can
            // appear several times; processing continues with the next cell.
            log.setText (log.getText() + "\nWholesale customer: " + companyName + " not found");
         }
      }

      /**
       * Returns "" for any cell type other than formula, string or numeric (for example blank,
       * boolean or error), and for formulas whose result is neither numeric nor string.
       */
      private String getCellContents( Cell cell, int column ) {

         String cellContents = "";
         LightDateField date = new LightDateField();
         // Dates are rendered in the application's configured display format from Params.
         date.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
         LightAmountField amount = new LightAmountField();
         AmountFieldFormat format = new AmountFieldFormat();

         // Numeric formula results are formatted with no decimal places. A string result is read
         // from the evaluated value.
         if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
            CellValue cellValue = evaluator.evaluate(cell);
            if (cellValue.getCellType() == Cell.CELL_TYPE_NUMERIC) {
               amount.setAmount(cellValue.getNumberValue());
               format.setFormatPattern("#");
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
            // A number counts as a date only if the cell has a date format and the value is a
            // valid spreadsheet date; any other number is formatted with the "#.##" pattern.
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

   /**
    * Pairs a tblProduct ID with the header code it came from; ID 0 marks a blank header
    * placeholder or a code that was not found.
    */
   class Product {
      private long ID;
      private String productCode;

      Product() {}

      Product(long ID, String productCode) {
         this.ID = ID;
         this.productCode = productCode;
      }

      public long getID() { return ID; }
      public String getProductCode() { return productCode; }
   }

}
