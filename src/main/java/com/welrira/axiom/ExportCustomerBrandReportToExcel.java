/*
 * Shows a modal dialog that collects a date range and optional filters, then exports matching
 * customer product listings and customer-linked tasks to an Excel workbook on a worker thread. The
 * constructor loads the sales rep, brand and listing type lists from the database, then builds and
 * shows the dialog. Start checks the dates and launches WriteFileThread. Its init counts matching
 * rows to size the progress bar, and its createFile writes the sheet and opens it. The worker
 * shares the record counters and filter controls with the dialog, and a volatile flag lets Cancel
 * or closing the window stop it.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.LightDateField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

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
import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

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
 * Each instance owns one dialog and at most one running export. The parallel ID and name vectors
 * map combo box selections back to database keys. Index 0 of each is a blank entry that means "no
 * filter", which is why the queries test getSelectedIndex() > 0.
 */
public class ExportCustomerBrandReportToExcel {

   /**
    * Used as the dialog title, passed to Params.getReportFile to choose the output file, and
    * written as the sheet's title cell.
    */
   private String reportTitle = "Brand Report";
   /**
    * The indexes here match the two constants below: index 1 selects only training tasks and index
    * 2 only retail tastings. The blank index 0 selects both task types and also adds product
    * listings to the export.
    */
   private static String[] taskTypes = { "","Training","Retail Tasting" };
   private static final byte taskType_TRAINING = 1;
   private static final byte taskType_RETAIL_TASTING = 2;
   
   /**
    * numberOfRecords is the total from init's count queries. recordCount advances once per row the
    * worker handles, including rows skipped by the New/Existing checkboxes. Both are reset by init
    * and read by setProgress.
    */
   private int numberOfRecords = 0;
   private int recordCount = 0;

   private EscapeDialog dialog;
   private JProgressBar progressBar;
   private JLabel progressLabel;
   private JDateChooser dateFromParam = new JDateChooser();
   private JDateChooser dateToParam = new JDateChooser();
   /**
    * These three combo boxes start empty and are filled by getUsers, getBrands and getListingTypes
    * before the dialog is built.
    */
   private AutoCompleteComboBox salesRepParam = new AutoCompleteComboBox(new Vector<String>());
   private AutoCompleteComboBox brandParam = new AutoCompleteComboBox(new Vector<String>());
   private AutoCompleteComboBox listingTypeParam = new AutoCompleteComboBox(new Vector<String>());
   private AutoCompleteComboBox taskTypeParam = new AutoCompleteComboBox(Arrays.asList(taskTypes));
   /**
    * The combo's indexes line up with Params.customerTypeIDs, which the queries index with
    * getSelectedIndex().
    */
   private AutoCompleteComboBox customerTypeParam = new AutoCompleteComboBox(Arrays.asList(Params.customerTypes));
   /**
    * Both boxes start ticked. Unticking one makes createFile skip rows classed as New or as
    * Existing.
    */
   private JCheckBox newCustomerParam = new JCheckBox(" New customers",true);
   private JCheckBox existingCustomerParam = new JCheckBox(" Existing customers",true);
   /**
    * Parallel lists: the name at index i belongs to the ID at index i, and getUserID relies on
    * this.
    */
   private Vector<String> userIDs = new Vector<String>();
   private Vector<String> userNames = new Vector<String>();
   private Vector<Integer> brandIDs = new Vector<Integer>();
   private Vector<String> brandNames = new Vector<String>();
   private Vector<Integer> listingTypeIDs = new Vector<Integer>();
   private Vector<String> listingTypeNames = new Vector<String>();
   private JButton start = new JButton("Start");
   private JButton cancel = new JButton("Cancel");
   private File exportFile = null;
   /**
    * Stays null until the first Start and is replaced on each Start. Cancel and the window
    * listener call cancel() on it.
    */
   private WriteFileThread writeFileThread = null;

   /**
    * Loads run in order, so the first failing load stops the ones after it. A list whose load
    * failed is never handed to its combo box, yet the dialog is still built and shown after the
    * error message.
    */
   public ExportCustomerBrandReportToExcel() {
      try {
         getUsers();
         getBrands();
         getListingTypes();
      }
      catch(Exception ex) {
         javax.swing.JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",javax.swing.JOptionPane.ERROR_MESSAGE);
      }
      // The dialog is modal, so this call, and therefore the constructor, returns only after the
      // dialog is closed or disposed.
      createDialog();
   }
   
   /**
    * Wires the date, filter and button controls, lays out the labels in a column beside the
    * fields, then centers the dialog and shows it. Because the dialog is modal, setVisible(true)
    * at the end blocks until it closes.
    */
   private void createDialog() {
      dialog = new EscapeDialog(Params.frame,reportTitle,true);
      dialog.addWindowListener( new java.awt.event.WindowAdapter() {
        public void windowOpened(java.awt.event.WindowEvent e) {
        }
        // Closing the window during an export only clears the worker's flag. The worker stops at
        // its next row check, still writes the file, and does not open it.
        public void windowClosing(java.awt.event.WindowEvent e) {
           if(writeFileThread != null) {
              writeFileThread.cancel();
           }
        }
        // windowClosed also fires when the worker disposes the dialog after createFile. Calling
        // cancel then only sets the flag on a thread that has already finished writing.
        public void windowClosed(java.awt.event.WindowEvent e) {
           if(writeFileThread != null) {
              writeFileThread.cancel();
           }
        }
      });
      dateFromParam.getJCalendar().setNullDateButtonVisible(true);
      dateFromParam.getJCalendar().setTodayButtonVisible(true);
      dateFromParam.setPreferredSize(new Dimension(140, 20));
      ((JTextFieldDateEditor)dateFromParam.getDateEditor()).addFocusListener( new java.awt.event.FocusAdapter() {
         public void focusLost(java.awt.event.FocusEvent evt) {
            JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
            try {
               dateField.setDate(Params.getDate(dateField.getText()));
            }
            catch(Exception ex) {
               javax.swing.JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",javax.swing.JOptionPane.ERROR_MESSAGE);
               dateField.requestFocus();
            }
         }
      });
      dateToParam.getJCalendar().setNullDateButtonVisible(true);
      dateToParam.getJCalendar().setTodayButtonVisible(true);
      dateToParam.setPreferredSize(new Dimension(140, 20));
      ((JTextFieldDateEditor)dateToParam.getDateEditor()).addFocusListener( new java.awt.event.FocusAdapter() {
         public void focusLost(java.awt.event.FocusEvent evt) {
            JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
            try {
               dateField.setDate(Params.getDate(dateField.getText()));
            }
            catch(Exception ex) {
               javax.swing.JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",javax.swing.JOptionPane.ERROR_MESSAGE);
               dateField.requestFocus();
            }
         }
      });
      salesRepParam.setEditable(true);
      salesRepParam.setBackground(Color.white);
      salesRepParam.setStrict(true);
      brandParam.setEditable(true);
      brandParam.setBackground(Color.white);
      brandParam.setFont(brandParam.getFont().deriveFont(Font.PLAIN));
      brandParam.setStrict(true);
      listingTypeParam.setEditable(true);
      listingTypeParam.setBackground(Color.white);
      listingTypeParam.setFont(listingTypeParam.getFont().deriveFont(Font.PLAIN));
      listingTypeParam.setStrict(true);
      taskTypeParam.setEditable(true);
      taskTypeParam.setBackground(Color.white);
      taskTypeParam.setFont(taskTypeParam.getFont().deriveFont(Font.PLAIN));
      taskTypeParam.setStrict(true);
      taskTypeParam.setPreferredSize(new Dimension(100,20));
      customerTypeParam.setEditable(true);
      customerTypeParam.setBackground(Color.white);
      customerTypeParam.setStrict(true);
      customerTypeParam.setPreferredSize(new Dimension(100,20));
      // The bar runs from 0 to 100 percent. setProgress sets both its value and its painted
      // string.
      progressBar = new JProgressBar(JProgressBar.HORIZONTAL,0,100);
      progressBar.setPreferredSize(new Dimension(420,25));
      progressBar.setStringPainted(true);
      progressLabel = new JLabel(" ");
      progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
      progressLabel.setForeground(Color.black);
      // checkMand throws before any state changes, so the buttons flip and a worker starts only
      // when both dates are set. A new thread is made on every Start because a Java Thread can be
      // started only once.
      start.addActionListener( new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            try {
               checkMand();
               start.setEnabled(false);
               cancel.setEnabled(true);
               writeFileThread = new WriteFileThread();
               writeFileThread.start();
            }
            catch(Exception ex) {
               // Puts the buttons back into their idle state and shows why the export did not
               // start.
               start.setEnabled(true);
               cancel.setEnabled(false);
               javax.swing.JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",javax.swing.JOptionPane.ERROR_MESSAGE);
            }
         }
      });
      // Cancel stays disabled until Start launches a worker, so writeFileThread has been set
      // whenever the button can be clicked.
      cancel.setEnabled(false);
      cancel.addActionListener( new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            writeFileThread.cancel();
         }
      });
      JPanel datePanel = new JPanel();
      datePanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
      datePanel.add(dateFromParam);
      datePanel.add(new JLabel("  To: "));
      datePanel.add(dateToParam);
      JPanel salesRepPanel = new JPanel();
      salesRepPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
      salesRepPanel.add(salesRepParam);
      JPanel brandPanel = new JPanel();
      brandPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
      brandPanel.add(brandParam);
      JPanel listingTypePanel = new JPanel();
      listingTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
      listingTypePanel.add(listingTypeParam);
      JPanel taskTypePanel = new JPanel();
      taskTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
      taskTypePanel.add(taskTypeParam);
      JPanel customerTypePanel = new JPanel();
      customerTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
      customerTypePanel.add(customerTypeParam);
      JPanel customerPanel = new JPanel();
      customerPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
      customerPanel.add(newCustomerParam);
      customerPanel.add(existingCustomerParam);
      JPanel labelsPanel = new JPanel();
      // Both grids have seven rows, so each label sits beside its field panel. The "Date from" row
      // holds both date choosers.
      labelsPanel.setLayout(new GridLayout(7,0,0,8));
      labelsPanel.add(new JLabel("Date from: "));
      labelsPanel.add(new JLabel("Sales rep: "));
      labelsPanel.add(new JLabel("Brand: "));
      labelsPanel.add(new JLabel("Listing/Task type: "));
      labelsPanel.add(new JLabel("Task type: "));
      labelsPanel.add(new JLabel("Customer type: "));
      labelsPanel.add(new JLabel("Include: "));
      JPanel fieldsPanel = new JPanel();
      fieldsPanel.setLayout(new GridLayout(7,0,0,0));
      fieldsPanel.add(datePanel);
      fieldsPanel.add(salesRepPanel);
      fieldsPanel.add(brandPanel);
      fieldsPanel.add(listingTypePanel);
      fieldsPanel.add(taskTypePanel);
      fieldsPanel.add(customerTypePanel);
      fieldsPanel.add(customerPanel);
      JPanel detailsPanel = new JPanel();
      detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
      detailsPanel.add(labelsPanel);
      detailsPanel.add(fieldsPanel);
      JPanel progressPanel = new JPanel();
      progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,5));
      progressPanel.add(progressBar);
      JPanel labelPanel = new JPanel();
      labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
      labelPanel.add(progressLabel);
      Box detailBox = Box.createVerticalBox();
      Box paramBox = Box.createHorizontalBox();
      Box progressBox = Box.createHorizontalBox();
      Box labelBox = Box.createHorizontalBox();
      paramBox.add(detailsPanel);
      progressBox.add(progressPanel);
      labelBox.add(labelPanel);
      detailBox.add(Box.createVerticalStrut(10));
      detailBox.add(paramBox);
      detailBox.add(Box.createVerticalStrut(10));
      detailBox.add(progressBox);
      detailBox.add(Box.createVerticalStrut(10));
      detailBox.add(labelBox);
      detailBox.setBorder(new EmptyBorder(5,5,0,5));
      JPanel controlPanel = new JPanel();
      controlPanel.setLayout(new GridLayout(2,0,0,10));
      controlPanel.add(start);
      controlPanel.add(cancel);
      // The large top inset pushes Start and Cancel down, level with the lower part of the form.
      controlPanel.setBorder(new EmptyBorder(170,0,40,5));
      dialog.getContentPane().add(detailBox,"Center");
      dialog.getContentPane().add(controlPanel,"East");
      dialog.pack();
      // Centers the dialog on screen. The clamped size is used only for the position, not applied
      // to the dialog. For example, a 600x400 dialog on a 1366x768 screen is placed at (383,184),
      // and one taller than the screen gets y = 0.
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension dialogSize = dialog.getSize();
      if(dialogSize.height > screenSize.height ) {
         dialogSize.height = screenSize.height;
      }
      if(dialogSize.width > screenSize.width) {
         dialogSize.width = screenSize.width;
      }
      dialog.setLocation((screenSize.width-dialogSize.width)/2, (screenSize.height-dialogSize.height)/2);
      dialog.setVisible(true);
   }

   /**
    * Reloads the sales rep list from tblUser, ordered by name, with the blank "any rep" entry
    * first. Names are trimmed, and a blank name falls back to the user ID.
    */
   private void getUsers() throws Exception {
      userIDs.removeAllElements();
      userNames.removeAllElements();
      userIDs.addElement("");
      userNames.addElement("");
      String query = " select UserID,"
                   + "\t UserName"
                   + " from"
                   + "\t tblUser";
      // With security on and a user other than SYSTEM, only that user and the users granted to
      // them in tblTaskAccessRights are listed. The export queries apply the same restriction when
      // no rep is picked.
      if(Params.securityEnabled && !Params.userID.equals("SYSTEM")) {
         query += " where  (UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'"
                + " or UserID in (select TaskUserID from tblTaskAccessRights where UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'))";
      }
      query += " order by UserName";
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
         while(resultSet.next()) {
            String userID = resultSet.getString(1);
            String userName = resultSet.getString(2);
            if(userID != null) userID = userID.trim();
            if(userName != null) userName = userName.trim();
            if((userName == null || userName.equals("")) && userID != null) {
               userName = userID;
            }
            // Two users sharing a name: the second is listed with its ID, so it can be chosen.
            if(userNames.contains(userName)) {
               userName += " (" + userID + ")";
            }
            userIDs.addElement(userID);
            userNames.addElement(userName);
         }
         resultSet.close();
      }
      catch(SQLException ex) {
         // The SQLException is rewrapped with its SQL state and vendor error code appended. Every
         // query in this class reports database errors this way.
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      // The list reaches the combo only after every row has been read. A failed load leaves the
      // combo with whatever list it had before.
      salesRepParam.setDataList(userNames);
      salesRepParam.setPreferredSize(new Dimension(120, 20));
   }

   /**
    * Maps a displayed name back to its user ID. getUsers lists a repeated name with its ID, so each
    * name maps to one ID. Returns null when the name is not in the list.
    */
   private String getUserID(String userName) {
      String userID = null;
      int i = userNames.indexOf(userName);
      if(i >= 0) {
         userID = userIDs.elementAt(i);
      }
      return userID;
   }

   /**
    * Reloads brands from tblBrand, ordered by name, with ID 0 paired to the blank entry. Names are
    * trimmed but not made unique.
    */
   private void getBrands() throws Exception {
      brandIDs.removeAllElements();
      brandNames.removeAllElements();
      brandIDs.addElement(new Integer(0));
      brandNames.addElement("");
      String query = " select ID,"
                   + "\t Name"
                   + " from"
                   + "\t tblBrand"
                   + " order by Name";
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
         while(resultSet.next()) {
            int brandID = resultSet.getInt(1);
            String brandName = resultSet.getString(2);
            if(brandName != null) brandName = brandName.trim();
            brandIDs.addElement(new Integer(brandID));
            brandNames.addElement(brandName);
         }
         resultSet.close();
      }
      catch(SQLException ex) {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      brandParam.setDataList(brandNames);
      brandParam.setPreferredSize(new Dimension(202, 20));
   }

   /**
    * indexOf returns the first match, so when two brands share a name, the first one's ID is used.
    * A name not in the list gives 0.
    */
   private int getBrandID(String brandName) {
      Integer brandID = new Integer(0);
      int i = brandNames.indexOf(brandName);
      if(i >= 0) {
         brandID = brandIDs.elementAt(i);
      }
      return brandID.intValue();
   }
  
   private void getListingTypes() throws Exception {
      listingTypeIDs.removeAllElements();
      listingTypeNames.removeAllElements();
      listingTypeIDs.addElement(new Integer(0));
      listingTypeNames.addElement("");
      String query = " select ID,"
                   + "\t Name"
                   + " from"
                   + "\t tblListingType"
                   + " order by Name";
      try {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
         while(resultSet.next()) {
            int listingTypeID = resultSet.getInt(1);
            String listingTypeName = resultSet.getString(2);
            if(listingTypeName != null) listingTypeName = listingTypeName.trim();
            listingTypeIDs.addElement(new Integer(listingTypeID));
            listingTypeNames.addElement(listingTypeName);
         }
         resultSet.close();
      }
      catch(SQLException ex) {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      listingTypeParam.setDataList(listingTypeNames);
      listingTypeParam.setPreferredSize(new Dimension(202, 20));
   }

   /**
    * Linear search over the listing type names. The first equal name wins, and a missing name
    * gives 0, the same ID as the blank entry.
    */
   private int getListingTypeID(String listingTypeName) {
      int listingTypeID = 0;
      for(int i=0; i < listingTypeNames.size(); i++) {
         if(listingTypeName.equals(listingTypeNames.elementAt(i))) {
            listingTypeID = listingTypeIDs.elementAt(i).intValue();
            break;
         }
      }
      return listingTypeID;
   }
  
   /**
    * Only the two dates are required; every other filter may stay blank. The from date is checked
    * first. The missing field gets focus, and Start's handler shows the message.
    */
   private void checkMand() throws Exception {
      if(dateFromParam.getDate() == null) {
         dateFromParam.requestFocus();
         throw new Exception("Enter a from date");
      }
      if(dateToParam.getDate() == null) {
         dateToParam.requestFocus();
         throw new Exception("Enter a to date");
      }
   }
  
   /**
    * Rounds the share of handled rows to a whole percent. For example, 37 of 150 gives 24.67,
    * shown as 25%. init guarantees numberOfRecords is above zero before any row is handled. The
    * values are computed on the worker thread, and final copies are passed to invokeLater so Swing
    * is updated on the event thread.
    */
   private void setProgress() {
      Double progressPct = new Double(Math.round(((double)recordCount/(double)numberOfRecords)*100.0));
      final int progress = progressPct.intValue();
      NumberFormat numberFormat = NumberFormat.getInstance();
      final String labelText = "    " + numberFormat.format(recordCount) + " records exported [out of " + numberFormat.format(numberOfRecords) + "]";
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            progressBar.setValue(progress);
            progressBar.setString(progress + "%");
            progressLabel.setText(labelText);
         }
      });
   }
   
   /**
    * Opens the finished workbook with the platform's associated application. Any failure,
    * including a platform without Desktop support, is shown as an error message instead of ending
    * the thread.
    */
   private void exportComplete() {
      try {
         Desktop.getDesktop().open(exportFile);
      }
      catch(Exception ex) {
         javax.swing.JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",javax.swing.JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Called from the worker thread, so the message box is queued to the event thread instead of
    * shown directly.
    */
   public void threadException(final String exceptionMessage, final String exceptionTitle) {
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            javax.swing.JOptionPane.showMessageDialog(Params.frame,exceptionMessage,exceptionTitle,javax.swing.JOptionPane.ERROR_MESSAGE);
         }
      });
   }

   /**
    * Runs one export per instance. Fonts and styles belong to the workbook that createFile builds,
    * and row holds the sheet row currently being filled.
    */
   class WriteFileThread extends Thread {
      /**
       * Volatile so that a cancel set on the event thread is seen by the worker's row loop.
       */
      private volatile boolean keepRunning = true;
      private XSSFWorkbook workBook = null;
      private XSSFSheet workSheet = null;
      private XSSFRow row = null;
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
      private XSSFCellStyle boldNumberStyle = null;
      private XSSFCellStyle boldAmountStyle = null;
      private XSSFCellStyle percentStyle = null;
      private XSSFCellStyle brandStyle = null;

      /**
       * init runs first and throws "No matching records found" when both counts are zero, before
       * any file is made. After a finished or cancelled export the dialog is disposed. On an
       * error, the buttons are reset so the user can change the filters and try again.
       */
      public void run() {
         try {
            init();
            createFile();
            dialog.dispose();
         }
         catch(Exception e) {
            start.setEnabled(true);
            cancel.setEnabled(false);
            threadException(e.getMessage(), "Error");
         }
      }
      
      /**
       * Only clears the flag; the thread is not interrupted, and the loops notice the change after
       * their current row.
       */
      public void cancel() {
         keepRunning = false;
      }
      
      /**
       * Each overload creates the cell at the given column, sets its value and applies the style.
       * String values are wrapped in rich text, as XSSF cells expect.
       */
      private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, String value) {
         XSSFCell cell = row.createCell(column);
         cell.setCellValue(new XSSFRichTextString(value));
         cell.setCellStyle(style);
         return cell;
      }

      private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, float value) {
         XSSFCell cell = row.createCell(column);
         cell.setCellValue(value);
         cell.setCellStyle(style);
         return cell;
      }
      
      private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, boolean value) {
         XSSFCell cell = row.createCell(column);
         cell.setCellValue(value);
         cell.setCellStyle(style);
         return cell;
      }

      /**
       * The formula text is handed to POI as is, which takes formulas without a leading equals
       * sign.
       */
      private XSSFCell setCellFormula(XSSFRow row, short column, XSSFCellStyle style, String formula) {
         XSSFCell cell = row.createCell(column);
         cell.setCellFormula(formula);
         cell.setCellStyle(style);
         return cell;
      }
      
      /**
       * Must run after createFile has made the three fonts, since each style takes one of them.
       * Every style here gets a thin border on all four sides. They differ in font, alignment,
       * wrapping and number format.
       */
      private void setCellStyles(String amountFormat) {
         XSSFDataFormat amntFormat = workBook.createDataFormat();
         XSSFDataFormat pctFormat = workBook.createDataFormat();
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
         wrapStyle = workBook.createCellStyle();
         wrapStyle.setFont(normalFont);
         wrapStyle.setWrapText(true);
         wrapStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
         wrapStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
         wrapStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
         wrapStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
         wrapStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
         amountStyle = workBook.createCellStyle();
         amountStyle.setFont(normalFont);
         // With the "#,##0.00" format passed by createFile, 1234.5 displays as 1,234.50.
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
         numberStyle = workBook.createCellStyle();
         numberStyle.setFont(normalFont);
         // Whole-number format: 1234.5 displays as 1,235.
         numberStyle.setDataFormat(amntFormat.getFormat("#,##0"));
         numberStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
         numberStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
         numberStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
         numberStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
         numberStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
         boldNumberStyle = workBook.createCellStyle();
         boldNumberStyle.setFont(boldFont);
         boldNumberStyle.setDataFormat(amntFormat.getFormat("#,##0"));
         boldNumberStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
         boldNumberStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
         boldNumberStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
         boldNumberStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
         boldNumberStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
         percentStyle = workBook.createCellStyle();
         percentStyle.setFont(normalFont);
         // Percent format: a stored 0.256 displays as 26%.
         percentStyle.setDataFormat(pctFormat.getFormat("0%"));
         percentStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
         percentStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
         percentStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
         percentStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
         percentStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
         brandStyle = workBook.createCellStyle();
         brandStyle.setFont(normalFont);
         brandStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
         brandStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
         brandStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
         brandStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
         // The brand style centers text both across and down the cell, unlike the other styles,
         // which align to the top.
         brandStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
         brandStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
      }
      
      /**
       * Resets the counters so that a retry after an error starts from zero. It then sums the row
       * counts of the listing and task queries, so the progress bar has a total. The dates are
       * converted with LightDateField to the text form the SQL expects.
       */
      private void init() throws Exception {
         numberOfRecords = 0;
         recordCount = 0;
         LightDateField dateFrom = new LightDateField();
         dateFrom.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
         dateFrom.setDate(dateFromParam.getDate());
         LightDateField dateTo = new LightDateField();
         dateTo.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
         dateTo.setDate(dateToParam.getDate());
         // Product listings are only counted when no task type is selected
         if(taskTypeParam.getSelectedIndex() == 0) {
            // Uses the same joins and filters as createFile's listing query, so the count matches
            // the rows that loop will handle. SQL BETWEEN includes both end dates.
            String countQuery = " select count(*)"
                              + " from"
                              + "   ((((tblCustomerProductStocked left join tblCustomer on"
                              + "     tblCustomer.ID = tblCustomerProductStocked.CustomerID) left join tblProduct on"
                              + "     tblProduct.ID = tblCustomerProductStocked.ProductID) left join tblListingType on"
                              + "     tblListingType.ID = tblCustomerProductStocked.ListingTypeID) left join tblCustomerSalesRep on"
                              + "     tblCustomerSalesRep.CustomerID = tblCustomer.ID) left join tblUser on"
                              + "     tblUser.UserID = tblCustomerSalesRep.SalesRep"
                              + " where  tblCustomerProductStocked.ListingDate between " + dateFrom.getDBQueryDate()
                              + "                                              and " + dateTo.getDBQueryDate();
            // An explicit rep selection takes priority. Otherwise the security restriction from
            // getUsers applies. All four queries in the thread make this same choice.
            if(salesRepParam.getSelectedIndex() > 0) {
               countQuery += " and    tblUser.UserID = '" + StringManager.SQLStringFormat(getUserID((String)salesRepParam.getSelectedItem())) + "'";
            }
            else if(Params.securityEnabled && !Params.userID.equals("SYSTEM")) {
               countQuery += " and    (tblUser.UserID = '" + StringManager.SQLStringFormat(Params.userID) + "' or tblUser.UserID in (select TaskUserID from tblTaskAccessRights where UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'))";
            }
            if(brandParam.getSelectedIndex() > 0) {
               countQuery += " and\t tblProduct.BrandID = " + getBrandID((String)brandParam.getSelectedItem());
            }
            if(listingTypeParam.getSelectedIndex() > 0) {
               countQuery += " and\t tblCustomerProductStocked.ListingTypeID = " + getListingTypeID((String)listingTypeParam.getSelectedItem());
            }
            if(customerTypeParam.getSelectedIndex() > 0) {
               // The combo index selects the matching ID from Params.customerTypeIDs. Index 0 is
               // skipped, so no customer type filter is added.
               countQuery += " and\t tblCustomer.CustomerTypeID = " + Params.customerTypeIDs[customerTypeParam.getSelectedIndex()];
            }
            try {
               ResultSet resultSet = DatabaseManager.executeQuery("db_statement",countQuery);
               if(resultSet.next()) {
                  int numRecords = resultSet.getInt(1);
                  numberOfRecords += numRecords;
               }
               resultSet.close();
            }
            catch(SQLException ex) {
               throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
         }
         // The task count always runs and adds to any listing count. For example, 120 listings
         // plus 30 tasks give a total of 150.
         String countQuery = " select count(*)"
                           + " from"
                           + "   ((((tblTask left join tblUser on"
                           + "     tblUser.UserID = tblTask.UserID) left join tblContact on"
                           + "     tblContact.ID = tblTask.ContactID) left join tblCustomer on"
                           + "     tblCustomer.ID = tblContact.ParentID) left join tblTaskBrand on"
                           + "     tblTaskBrand.TaskID = tblTask.ID) left join tblBrand on"
                           + "     tblBrand.ID = tblTaskBrand.BrandID"
                           + " where  tblTask.TaskDate between " + dateFrom.getDBQueryDate() + "                         and " + dateTo.getDBQueryDate()
                           + " and    tblContact.ParentType = " + 4;  
         // Index 1 adds the TaskType 14 filter and index 2 adds TaskType 15. The blank entry
         // accepts both.
         if(taskTypeParam.getSelectedIndex() > 0) {
            if(taskTypeParam.getSelectedIndex() == taskType_TRAINING) {
               countQuery += " and    tblTask.TaskType  = 14";
            }
            else if(taskTypeParam.getSelectedIndex() == taskType_RETAIL_TASTING) {
               countQuery += " and    tblTask.TaskType  = 15";
            }
         }
         else {
            countQuery += " and    tblTask.TaskType in (14,15)";
         }
         if(salesRepParam.getSelectedIndex() > 0) {
            countQuery += " and tblTask.UserID = '" + StringManager.SQLStringFormat(getUserID((String)salesRepParam.getSelectedItem())) + "'";
         }
         else if(Params.securityEnabled && !Params.userID.equals("SYSTEM")) {
            countQuery += " and  (tblTask.UserID = '" + StringManager.SQLStringFormat(Params.userID) + "' or tblTask.UserID in (select TaskUserID from tblTaskAccessRights where UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'))";
         }
         if(brandParam.getSelectedIndex() > 0) {
            countQuery += " and\t tblTaskBrand.BrandID = " + getBrandID((String)brandParam.getSelectedItem());
         }
         if(customerTypeParam.getSelectedIndex() > 0) {
            countQuery += " and\t tblCustomer.CustomerTypeID = " + Params.customerTypeIDs[customerTypeParam.getSelectedIndex()];
         }
         try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement",countQuery);
            if(resultSet.next()) {
               int numRecords = resultSet.getInt(1);
               numberOfRecords += numRecords;
            }
            resultSet.close();
         }
         catch(SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
         }
         // A zero total aborts here, and run shows the message with no file written.
         if(numberOfRecords == 0) {
            throw new Exception("No matching records found");
         }
      }
      
      /**
       * Sheet layout: row 0 holds the title merged over columns A to C, row 1 is left blank, row 2
       * holds the headers, and data starts at row 3. Listing rows come first, when no task type is
       * chosen, then task rows. Each data row has eleven text cells.
       */
      private void createFile() throws Exception {
         int rowId = 0;
         exportFile = Params.getReportFile(reportTitle);
         workBook = new XSSFWorkbook();
         workSheet = workBook.createSheet();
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
         String amountFormat = "#,##0.00";
         setCellStyles(amountFormat);
         row = workSheet.createRow(rowId);
         // Cells 1 and 2 of the merged title are still created with the bordered style, so the
         // border is drawn around the whole merged region.
         workSheet.addMergedRegion(new CellRangeAddress(rowId,rowId,0,2));
         setCell(row,(short)0,titleStyle,reportTitle);
         setCell(row,(short)1,titleStyle,"");
         setCell(row,(short)2,titleStyle,"");
         rowId++;
         // The second increment leaves row 1 empty between the title and the headers.
         rowId++;
         row = workSheet.createRow(rowId);
         setCell(row,(short)0,titleCenterStyle,"Sales Rep");
         setCell(row,(short)1,titleCenterStyle,"Product / Brand");
         setCell(row,(short)2,titleCenterStyle,"New / Existing");
         setCell(row,(short)3,titleCenterStyle,"Customer Type");
         setCell(row,(short)4,titleCenterStyle,"Customer");
         setCell(row,(short)5,titleCenterStyle,"Listing / Task Type");
         setCell(row,(short)6,titleCenterStyle,"Other Products Listed");
         setCell(row,(short)7,titleCenterStyle,"Pre Task Notes");
         setCell(row,(short)8,titleCenterStyle,"Post Task Notes");
         setCell(row,(short)9,titleCenterStyle,"Notes");
         setCell(row,(short)10,titleCenterStyle,"Link");
         rowId++;         
         // The dates are built again here because init's LightDateField objects were local. Both
         // read the same dialog values.
         LightDateField dateFrom = new LightDateField();
         dateFrom.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
         dateFrom.setDate(dateFromParam.getDate());
         LightDateField dateTo = new LightDateField();
         dateTo.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
         dateTo.setDate(dateToParam.getDate());
         LightDateField activationMonthDate = new LightDateField();
         activationMonthDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
         LightDateField listingDate = new LightDateField();
         listingDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
         LightDateField taskDate = new LightDateField();
         taskDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
         LightDateField otherProductListingDate = new LightDateField();
         otherProductListingDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
         // Listings are exported only when no task type is chosen, which is the same rule init
         // used when counting.
         if(taskTypeParam.getSelectedIndex() == 0) {
            String query = " select tblUser.UserName,"
                         + "        tblProduct.ProductName,"
                         + "        tblCustomer.ID,"
                         + "        tblCustomer.CustomerTypeID,"
                         + "        tblCustomer.HeadOffice,"
                         + "        tblCustomer.TradingName,"
                         + "        tblCustomer.ActivationMonthDate,"
                         + "        tblListingType.Name,"
                         + "        tblCustomerProductStocked.ListingDate"
                         + " from"
                         + "   ((((tblCustomerProductStocked left join tblCustomer on"
                         + "     tblCustomer.ID = tblCustomerProductStocked.CustomerID) left join tblProduct on"
                         + "     tblProduct.ID = tblCustomerProductStocked.ProductID) left join tblListingType on"
                         + "     tblListingType.ID = tblCustomerProductStocked.ListingTypeID) left join tblCustomerSalesRep on"
                         + "     tblCustomerSalesRep.CustomerID = tblCustomer.ID) left join tblUser on"
                         + "     tblUser.UserID = tblCustomerSalesRep.SalesRep"
                         + " where  tblCustomerProductStocked.ListingDate between " + dateFrom.getDBQueryDate()
                         + "                                              and " + dateTo.getDBQueryDate();
            if(salesRepParam.getSelectedIndex() > 0) {
               query += " and    tblUser.UserID = '" + StringManager.SQLStringFormat(getUserID((String)salesRepParam.getSelectedItem())) + "'";
            }
            else if(Params.securityEnabled && !Params.userID.equals("SYSTEM")) {
               query += " and    (tblUser.UserID = '" + StringManager.SQLStringFormat(Params.userID) + "' or tblUser.UserID in (select TaskUserID from tblTaskAccessRights where UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'))";
            }
            if(brandParam.getSelectedIndex() > 0) {
               query += " and\t tblProduct.BrandID = " + getBrandID((String)brandParam.getSelectedItem());
            }
            if(listingTypeParam.getSelectedIndex() > 0) {
               query += " and\t tblCustomerProductStocked.ListingTypeID = " + getListingTypeID((String)listingTypeParam.getSelectedItem());
            }
            if(customerTypeParam.getSelectedIndex() > 0) {
               query += " and\t tblCustomer.CustomerTypeID = " + Params.customerTypeIDs[customerTypeParam.getSelectedIndex()];
            }
            // Orders rows by rep, product, customer, listing type and date, so each rep's listings
            // appear together.
            query += " order by tblUser.UserName,"
                   + "          tblProduct.ProductName,"
                   + "          tblCustomer.TradingName,"
                   + "          tblListingType.Name,"
                   + "          tblCustomerProductStocked.ListingDate";
            try {
               ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
               while(resultSet.next()) {
                  String userName = resultSet.getString(1);
                  String productName = resultSet.getString(2);
                  int customerID = resultSet.getInt(3);
                  int customerTypeID = resultSet.getInt(4);
                  String headOfficeStr = resultSet.getString(5);
                  String customerName = resultSet.getString(6);
                  activationMonthDate.setDate(resultSet.getDate(7));
                  String listingType = resultSet.getString(8);
                  listingDate.setDate(resultSet.getDate(9));
                  if(userName != null) userName = userName.trim();
                  if(productName != null) productName = productName.trim();
                  if(customerName != null) customerName = customerName.trim();
                  if(listingType != null) listingType = listingType.trim();
                  boolean headOffice = false;
                  // Only the exact value "T" marks a head office; null or any other value does
                  // not.
                  if(headOfficeStr != null && headOfficeStr.equals("T")) {
                     headOffice = true;
                  }
                  // The type ID is matched against three Params constants, and an unmatched ID
                  // leaves the label empty. A head office gets "Head office" whatever its type ID.
                  String customerType = "";
                  if(customerTypeID == Params.customerType_ON_TRADE) {
                     customerType = "On-trade";
                  }
                  if(customerTypeID == Params.customerType_RETAILER) {
                     customerType = "Off-trade";
                  }
                  if(customerTypeID == Params.customerType_WHOLESALER) {
                     customerType = "Wholesale";
                  }
                  if(headOffice) {
                     customerType = "Head office";
                  }
                  // New only when activation falls strictly after the from date and strictly
                  // before the to date. With a range of 1 to 31 March, activation on 15 March
                  // gives New, while activation on 1 March gives Existing, because before() is
                  // strict.
                  String newOrExisting = "Existing";
                  if(dateFrom.getDate().before(activationMonthDate.getDate()) && dateTo.getDate().after(activationMonthDate.getDate())) {
                     newOrExisting = "New";
                  }
                  // && binds tighter than ||, so a row is skipped when it is New with New
                  // unticked, or Existing with Existing unticked. Skipped rows still advance
                  // recordCount, so progress keeps pace with init's total.
                  if(newOrExisting.equals("New") && !newCustomerParam.isSelected() || newOrExisting.equals("Existing") && !existingCustomerParam.isSelected()) {
                     recordCount++;
                     setProgress();
                     // sleep(0,1) pauses the worker very briefly after each row, giving the event
                     // thread a chance to repaint the progress bar.
                     sleep(0,1);
                     continue;
                  }
                  String otherProductsListed = "";
                  // Collects the product codes of everything the customer stocks, with no date
                  // filter, and includes the listing's own product. Codes are joined in code
                  // order, so "A10" and "B20" give "A10, B20".
                  String query2 = " select tblProduct.ProductCode,"
                                + "        tblListingType.Name,"
                                + "        tblCustomerProductStocked.ListingDate"
                                + " from"
                                + "   (tblCustomerProductStocked left join tblProduct on"
                                + "     tblProduct.ID = tblCustomerProductStocked.ProductID) left join tblListingType on"
                                + "     tblListingType.ID = tblCustomerProductStocked.ListingTypeID"
                                + " where  tblCustomerProductStocked.CustomerID = " + customerID
                                + " order by tblProduct.ProductCode";
                  // Uses a separate statement name, so the outer result set on db_statement stays
                  // open while this lookup runs.
                  ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2",query2);
                  while(resultSet2.next()) {
                     String productCode = resultSet2.getString(1);
                     resultSet2.getString(2);
                     otherProductListingDate.setDate(resultSet2.getDate(3));
                     if(productCode != null) productCode = productCode.trim();
                     if(!otherProductsListed.equals("")) otherProductsListed += ", ";
                     otherProductsListed += productCode;
                  }
                  resultSet2.close();
                  // Listing rows have no task notes, so columns 7 to 10 are written as empty
                  // bordered cells.
                  row = workSheet.createRow(rowId);
                  setCell(row,(short)0,wrapStyle,userName);
                  setCell(row,(short)1,wrapStyle,productName);
                  setCell(row,(short)2,wrapStyle,newOrExisting);
                  setCell(row,(short)3,wrapStyle,customerType);
                  setCell(row,(short)4,wrapStyle,customerName);
                  setCell(row,(short)5,wrapStyle,listingType);
                  setCell(row,(short)6,wrapStyle,otherProductsListed);
                  setCell(row,(short)7,wrapStyle,"");
                  setCell(row,(short)8,wrapStyle,"");
                  setCell(row,(short)9,wrapStyle,"");
                  setCell(row,(short)10,wrapStyle,"");
                  rowId++;
                  // The flag is checked after the row is written, so the row in progress is kept
                  // but not counted before the loop exits.
                  if(!keepRunning) {
                     break;
                  }
                  recordCount++;
                  setProgress();
                  sleep(0,1);
               }
               resultSet.close();
            }
            catch(SQLException ex) {
               throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch(Exception e) {
               throw e;
            }
         }
         // The join to tblTaskBrand gives one row per task and brand pair. A task linked to three
         // brands therefore yields three rows. There is no order by clause, so rows come in
         // whatever order the database returns.
         String query = " select tblUser.UserName,"
                      + "        tblBrand.Name,"
                      + "        tblCustomer.ID,"
                      + "        tblCustomer.CustomerTypeID,"
                      + "        tblCustomer.HeadOffice,"
                      + "        tblCustomer.TradingName,"
                      + "        tblCustomer.ActivationMonthDate,"
                      + "        tblTask.TaskDate,"
                      + "        tblTask.TaskType,"
                      + "        tblTask.Notes,"
                      + "        tblTask.PostTaskNotes"
                      + " from"
                      + "   ((((tblTask left join tblUser on"
                      + "     tblUser.UserID = tblTask.UserID) left join tblContact on"
                      + "     tblContact.ID = tblTask.ContactID) left join tblCustomer on"
                      + "     tblCustomer.ID = tblContact.ParentID) left join tblTaskBrand on"
                      + "     tblTaskBrand.TaskID = tblTask.ID) left join tblBrand on"
                      + "     tblBrand.ID = tblTaskBrand.BrandID"
                      + " where  tblTask.TaskDate between " + dateFrom.getDBQueryDate() + "                         and " + dateTo.getDBQueryDate()
                      + " and    tblContact.ParentType = " + 4;  
         // Same task type mapping as init: index 1 adds TaskType 14, index 2 adds 15, and blank
         // accepts both.
         if(taskTypeParam.getSelectedIndex() > 0) {
            if(taskTypeParam.getSelectedIndex() == taskType_TRAINING) {
               query += " and    tblTask.TaskType  = 14";
            }
            else if(taskTypeParam.getSelectedIndex() == taskType_RETAIL_TASTING) {
               query += " and    tblTask.TaskType  = 15";
            }
         }
         else {
            query += " and    tblTask.TaskType in (14,15)";
         }
         if(salesRepParam.getSelectedIndex() > 0) {
            query += " and tblTask.UserID = '" + StringManager.SQLStringFormat(getUserID((String)salesRepParam.getSelectedItem())) + "'";
         }
         else if(Params.securityEnabled && !Params.userID.equals("SYSTEM")) {
            query += " and  (tblTask.UserID = '" + StringManager.SQLStringFormat(Params.userID) + "' or tblTask.UserID in (select TaskUserID from tblTaskAccessRights where UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'))";
         }
         if(brandParam.getSelectedIndex() > 0) {
            query += " and\t tblTaskBrand.BrandID = " + getBrandID((String)brandParam.getSelectedItem());
         }
         else {
            // With the left join, a task that has no brand row has a null BrandID, which fails
            // this comparison. Unbranded tasks are therefore left out, as are tasks linked to
            // brand 0.
            query += " and\t tblTaskBrand.BrandID != 0";
         }
         if(customerTypeParam.getSelectedIndex() > 0) {
            query += " and\t tblCustomer.CustomerTypeID = " + Params.customerTypeIDs[customerTypeParam.getSelectedIndex()];
         }
         try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
            while(resultSet.next()) {
               String userName = resultSet.getString(1);
               String brandName = resultSet.getString(2);
               int customerID = resultSet.getInt(3);
               int customerTypeID = resultSet.getInt(4);
               String headOfficeStr = resultSet.getString(5);
               String customerName = resultSet.getString(6);
               activationMonthDate.setDate(resultSet.getDate(7));
               taskDate.setDate(resultSet.getDate(8));
               int taskTypeID = resultSet.getInt(9);
               String preTaskNotes = resultSet.getString(10);
               String postTaskNotes = resultSet.getString(11);
               if(userName != null) userName = userName.trim();
               if(brandName != null) brandName = brandName.trim();
               if(customerName != null) customerName = customerName.trim();
               // Missing notes become empty strings so the note cells hold empty text.
               if(preTaskNotes != null) preTaskNotes = preTaskNotes.trim(); else preTaskNotes = "";
               if(postTaskNotes != null) postTaskNotes = postTaskNotes.trim(); else postTaskNotes = "";
               boolean headOffice = false;
               if(headOfficeStr != null && headOfficeStr.equals("T")) {
                  headOffice = true;
               }
               String customerType = "";
               if(customerTypeID == Params.customerType_ON_TRADE) {
                  customerType = "On-trade";
               }
               if(customerTypeID == Params.customerType_RETAILER) {
                  customerType = "Off-trade";
               }
               if(customerTypeID == Params.customerType_WHOLESALER) {
                  customerType = "Wholesale";
               }
               if(headOffice) {
                  customerType = "Head office";
               }
               String newOrExisting = "Existing";
               if(dateFrom.getDate().before(activationMonthDate.getDate()) && dateTo.getDate().after(activationMonthDate.getDate())) {
                  newOrExisting = "New";
               }
               if(newOrExisting.equals("New") && !newCustomerParam.isSelected() || newOrExisting.equals("Existing") && !existingCustomerParam.isSelected()) {
                  recordCount++;
                  setProgress();
                  sleep(0,1);
                  continue;
               }
               // The label is looked up in TaskDetails.taskTypes using the raw type ID. The where
               // clause limits that ID to 14 or 15.
               String taskType = TaskDetails.taskTypes[taskTypeID];
               String otherProductsListed = "";
               String query2 = " select tblProduct.ProductCode,"
                             + "        tblListingType.Name,"
                             + "        tblCustomerProductStocked.ListingDate"
                             + " from"
                             + "   (tblCustomerProductStocked left join tblProduct on"
                             + "     tblProduct.ID = tblCustomerProductStocked.ProductID) left join tblListingType on"
                             + "     tblListingType.ID = tblCustomerProductStocked.ListingTypeID"
                             + " where  tblCustomerProductStocked.CustomerID = " + customerID
                             + " order by tblProduct.ProductCode";
               ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2",query2);
               while(resultSet2.next()) {
                  String productCode = resultSet2.getString(1);
                  resultSet2.getString(2);
                  otherProductListingDate.setDate(resultSet2.getDate(3));
                  if(productCode != null) productCode = productCode.trim();
                  if(!otherProductsListed.equals("")) otherProductsListed += ", ";
                  otherProductsListed += productCode;
               }
               resultSet2.close();
               row = workSheet.createRow(rowId);
               setCell(row,(short)0,wrapStyle,userName);
               setCell(row,(short)1,wrapStyle,brandName);
               setCell(row,(short)2,wrapStyle,newOrExisting);
               setCell(row,(short)3,wrapStyle,customerType);
               setCell(row,(short)4,wrapStyle,customerName);
               setCell(row,(short)5,wrapStyle,taskType);
               setCell(row,(short)6,wrapStyle,otherProductsListed);
               // Pre-task notes come from tblTask.Notes and post-task notes from
               // tblTask.PostTaskNotes. Columns 9 and 10 stay empty.
               setCell(row,(short)7,wrapStyle,preTaskNotes);
               setCell(row,(short)8,wrapStyle,postTaskNotes);
               setCell(row,(short)9,wrapStyle,"");
               setCell(row,(short)10,wrapStyle,"");
               rowId++;
               if(!keepRunning) {
                  break;
               }
               recordCount++;
               setProgress();
               sleep(0,1);
            }
            resultSet.close();
         }
         catch(SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
         }
         catch(Exception e) {
            throw e;
         }
         // POI column widths are in 1/256 of a character. So 3840 is 15 characters, 7680 is 30 and
         // 12800 is 50.
         workSheet.setColumnWidth(0,3840);
         workSheet.setColumnWidth(1,7680);
         workSheet.setColumnWidth(2,3840);
         workSheet.setColumnWidth(3,3840);
         workSheet.setColumnWidth(4,7680);
         workSheet.setColumnWidth(5,3840);
         workSheet.setColumnWidth(6,12800);
         workSheet.setColumnWidth(7,12800);
         workSheet.setColumnWidth(8,12800);
         workSheet.setColumnWidth(9,12800);
         workSheet.setColumnWidth(10,12800);
         int currentYear = Params.getCurrentDate().get(Calendar.YEAR);
         workSheet.getFooter().setLeft("Copyright Sample Trading Co " + currentYear);
         // Gridlines are hidden because every cell draws its own border. Pages print portrait on
         // A4.
         workSheet.setDisplayGridlines(false);
         workSheet.getPrintSetup().setLandscape(false);
         workSheet.getPrintSetup().setPaperSize(XSSFPrintSetup.A4_PAPERSIZE);
         // Writes to the path from Params.getReportFile. The stream is closed in finally even if
         // the write fails, and that failure then reaches run's error handler.
         FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
         try {
            workBook.write(fileOut);
         }
         finally {
            fileOut.close();
         }
         // A cancelled export still leaves the rows written so far in the file on disk, but it is
         // not opened.
         if(keepRunning) {
            exportComplete();
         }
      }
   }
}
