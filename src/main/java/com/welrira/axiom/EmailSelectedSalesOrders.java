/*
 * Shows a progress dialog that, once opened, starts a worker thread which renders each selected
 * sales order ID to a PDF in the system temp directory and then mails them together. Order details
 * come from database lookups of the order, its warehouse address and its customer address. The PDF
 * itself comes from the report object held in Params. When Params enables Outlook and the current
 * Outlook user can be read, the PDF paths go straight to SendEmail.sendOutlookMsg. Otherwise the
 * files go to an EmailParameterDialog built around the worker thread, whose sendEmail method sends
 * a message from the parameters it receives. The worker and the Swing thread share the record
 * counters, and closing the dialog or pressing Cancel stops the loop at the next order.
 */
package com.welrira.axiom;

import com.moyosoft.connector.ms.outlook.Outlook;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

public class EmailSelectedSalesOrders {

  /**
   * Total orders to process, set in init from the ID list size; init throws on zero, so the
   * percentage in setProgress always has a nonzero divisor.
   */
  private int            numberOfRecords         = 0;
  /**
   * Orders processed so far; written by the worker thread and copied into finals in setProgress
   * before the event thread reads them.
   */
  private int            recordCount             = 0;
  /**
   * Wraps back to zero each time it reaches commitRate, so with a rate of 100 it cycles every 100
   * orders.
   */
  private int            commitCount             = 0;
  private int            commitRate              = 100;

  private Vector<Long>   selectedSalesOrderIDs;
  private boolean        showPrices;
  private boolean        showDuty;

  private EscapeDialog   dialog;
  private JProgressBar   progressBar;
  private JLabel         progressLabel;
  private JButton        cancel                  = new JButton("Cancel");

  private EmailSelectedSalesOrdersThread emailSelectedSalesOrdersThread = null;
  
  /**
   * Cleared when Params disables Outlook or Outlook setup throws; it decides both how PDFs are
   * collected (paths or File objects) and which sending route is used.
   */
  private boolean  useOutlook                     = true;
  private String   emailSalesOrderFromName        = "";
  private String   emailSalesOrderFromList        = "";
  
  /**
   * The Outlook connection is created once and cached in Params.outlookApplication for later
   * instances. Any exception while reading the current user only prints a stack trace and falls
   * back to the non-Outlook route. createDialog comes last because it shows the dialog, which
   * starts the work.
   */
  public EmailSelectedSalesOrders(Vector<Long> selectedSalesOrderIDs, boolean showPrices, boolean showDuty) {

    this.selectedSalesOrderIDs = selectedSalesOrderIDs;
    this.showPrices            = showPrices;
    this.showDuty              = showDuty;
    
    if (Params.useOutlookEmail) {
      
      try {
        
        if (Params.outlookApplication == null) {
          Params.outlookApplication = new Outlook();
        }
        
        emailSalesOrderFromName = Params.outlookApplication.getCurrentUser().getName();
        emailSalesOrderFromList = Params.outlookApplication.getCurrentUser().getName();
      }
      
      catch (Exception ex) {
        
        ex.printStackTrace();
        useOutlook = false;
      }
    }
    else {
      useOutlook = false;
    }
    
    createDialog();
  }

  private void createDialog() {

    dialog = new EscapeDialog(Params.frame, "Email Selected Sales Orders", true);

    // Work starts in windowOpened so progress has a visible target; both closing and closed cancel
    // the worker, covering the window control and dispose, and the null checks cover a close
    // before startEmail ran.
    dialog.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        try {
          startEmail();
        }
        catch (Exception ex) {
          JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
      public void windowClosing(WindowEvent e) {
        if ( emailSelectedSalesOrdersThread != null ) {
          emailSelectedSalesOrdersThread.cancel();
        }
      }
      public void windowClosed(WindowEvent e) {
        if ( emailSelectedSalesOrdersThread != null ) {
          emailSelectedSalesOrdersThread.cancel();
        }
      }
    });

    progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
    progressBar.setPreferredSize(new Dimension(450, 25));
    progressBar.setStringPainted(true);

    progressLabel = new JLabel(" ");
    progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
    progressLabel.setForeground(Color.black);

    cancel.setMnemonic('S');
    // Cancel stays disabled until startEmail has created the worker, because its listener calls
    // cancel on emailSelectedSalesOrdersThread with no null check.
    cancel.setEnabled(false);
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        emailSelectedSalesOrdersThread.cancel();
      }
    });

    JPanel progressPanel = new JPanel();
    progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
    progressPanel.add(progressBar);

    JPanel labelPanel = new JPanel();
    labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    labelPanel.add(progressLabel);

    Box detailBox = Box.createVerticalBox();

    Box progressBox  = Box.createHorizontalBox();
    Box labelBox     = Box.createHorizontalBox();

    progressBox.add(progressPanel);
    labelBox.add(labelPanel);

    detailBox.add(Box.createVerticalStrut(10));
    detailBox.add(progressBox);
    detailBox.add(Box.createVerticalStrut(10));
    detailBox.add(labelBox);
    detailBox.setBorder(new EmptyBorder(5,5,0,5));

    JPanel controlPanel = new JPanel();
    controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    controlPanel.add(cancel);
    controlPanel.setBorder(new EmptyBorder(0,0,5,5));
    
    dialog.getContentPane().add(detailBox, BorderLayout.CENTER);
    dialog.getContentPane().add(controlPanel, BorderLayout.EAST);
    dialog.pack();

    // Centres the dialog: an oversize height becomes half the screen height and an oversize width
    // the screen width, but only the position uses these values. For example, a 450x100 dialog on
    // a 1920x1080 screen lands at (735, 490).
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dialogSize = dialog.getSize();

    if (dialogSize.height > screenSize.height) {
      dialogSize.height = screenSize.height / 2;
    }
    if (dialogSize.width > screenSize.width) {
      dialogSize.width = screenSize.width;
    }
    dialog.setLocation((screenSize.width - dialogSize.width) / 2,
                       (screenSize.height - dialogSize.height) / 2);

    dialog.setVisible(true);
  }

  /**
   * The worker is created before Cancel is enabled, so the button never fires against a null
   * reference.
   */
  private void startEmail() throws Exception {

    emailSelectedSalesOrdersThread = new EmailSelectedSalesOrdersThread();
    cancel.setEnabled(true);
    emailSelectedSalesOrdersThread.start();
  }

  /**
   * The counters are captured into finals on the worker thread, so the queued Runnable shows this
   * update's values. Progress rounds to a whole percent: 1 of 3 gives 33.33, shown as 33%, and 2
   * of 3 gives 67%.
   */
  private void setProgress() {

    final int records = recordCount;
    final int total   = numberOfRecords;

    EventQueue.invokeLater(new Runnable() {
      public void run() {
        Double progressPct = new Double(Math.round((double)records/(double)total*100));
        int    progress    = progressPct.intValue();
    
        progressBar.setValue(progress);
        progressBar.setString(progress+"%");

        NumberFormat numberFormat = NumberFormat.getInstance();

        progressLabel.setText("    "+numberFormat.format(records)+" records emailed [out of "+
                              numberFormat.format(total)+"]");
      }
    });
  }

  private void emailComplete() {
    
    // Chooses the wording from numberOfRecords; for example, 3 gives "3 sales orders have been
    // emailed".
    if (numberOfRecords == 1) {
      JOptionPane.showMessageDialog(dialog, "The sales order has been emailed", "Email Selected Sales Orders", JOptionPane.INFORMATION_MESSAGE);
    }
    else {
      JOptionPane.showMessageDialog(dialog, numberOfRecords+" sales orders have been emailed", "Email Selected Sales Orders", JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * Worker errors are passed to the event thread and shown against the main frame rather than the
   * progress dialog.
   */
  public void threadException(final String exceptionMessage, final String exceptionTitle) {

    EventQueue.invokeLater(new Runnable() {
      public void run() {
        JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
      }
    });
  }

  class EmailSelectedSalesOrdersThread extends Thread {

    /**
     * Volatile so a cancel set from the event thread is seen by the worker loop without further
     * locking.
     */
    private volatile boolean keepRunning = true;
    
    /**
     * On success the dialog is disposed, which fires windowClosed and sets keepRunning false after
     * the work is done. On any exception, including an empty selection, Cancel is disabled and the
     * message shown, while the dialog stays open.
     */
    public void run() {
      try {
        init();
        emailSelectedSalesOrders();
        dialog.dispose();
      }
      catch (Exception e) {
        cancel.setEnabled(false);
        threadException(e.getMessage(), "Error");
      }
    }

    public void cancel() {
      keepRunning = false;
    }

    /**
     * An empty selection throws before the loop starts, and run reports "No matching records
     * found".
     */
    private void init() throws Exception {
        
      numberOfRecords = selectedSalesOrderIDs.size();
      
      if (numberOfRecords == 0) {
        throw new Exception("No matching records found");
      }
    }
    
    /**
     * Each order is rendered before keepRunning is checked, so a cancel still finishes the current
     * PDF. That order is left uncounted, and nothing is sent after a cancel.
     */
    private void emailSelectedSalesOrders() throws Exception {

      Vector<String> salesOrderFilepaths = new Vector<String>();
      Vector<File> salesOrderFiles  = new Vector<File>();
      
      for (int i=0; i<selectedSalesOrderIDs.size(); i++) {
        
        long salesOrderID = selectedSalesOrderIDs.elementAt(i).longValue();
        
        if (useOutlook) {
          salesOrderFilepaths.addElement(getSalesOrder(salesOrderID));
        }
        else {
          salesOrderFiles.addElement(new File(getSalesOrder(salesOrderID)));
        }
        
        if (!keepRunning) {
          break;
        }
        
        commitCount++;
        
        if (commitCount == commitRate) {
          commitCount = 0;
        }
        
        ++recordCount;
        setProgress();
        // A nominal pause between orders (zero milliseconds, one nanosecond).
        sleep(0,1);
      }
      
      // Email the sales orders
      //
      if (keepRunning) {
        
        // Recipient, CC and message start empty, so the checks below leave both lists empty; the
        // subject is fixed as "Sales Orders".
        String emailSalesOrderTo = "";
        String emailSalesOrderCC = "";
        String emailedSalesOrderDirectory = "";
        String emailSalesOrderToList = "";
        String emailSalesOrderCCList = "";
        String emailSalesOrderSubject = "Sales Orders";
        String emailSalesOrderMessage = "";
        
        int importanceType = Params.emailImportanceType_NORMAL;

        if (emailSalesOrderTo != null && !emailSalesOrderTo.equals("")) {
          emailSalesOrderToList = emailSalesOrderTo;
        }

        if (emailSalesOrderCC != null && !emailSalesOrderCC.equals("")) {
          emailSalesOrderCCList = emailSalesOrderCC;
        }

        if (useOutlook) {
          
          // The Outlook route sends the collected PDF paths with normal importance.
          SendEmail.sendOutlookMsg(emailSalesOrderToList, emailSalesOrderCCList, null,
                  emailSalesOrderSubject, emailSalesOrderMessage,
                  salesOrderFilepaths, importanceType, null, true);
        }
        else {
          
          // The worker itself is passed in, and the fields are filled with files attached only
          // when some were produced. The prompt opens through invokeLater because this code runs
          // on the worker thread, not the event thread.
          final EmailParameterDialog email = new EmailParameterDialog(this, useOutlook);
          
          email.setToList(emailSalesOrderToList);
          email.setCCList(emailSalesOrderCCList);
          email.setSubject(emailSalesOrderSubject);
          email.setMessage(emailSalesOrderMessage);
          
          if (!salesOrderFiles.isEmpty()) {
            email.setAttachments(salesOrderFiles);
          }

          email.setMessage("");
          
          EventQueue.invokeLater(new Runnable() {
            public void run() {
              email.getParameters();
            }
          });
        }
      }
    }
    
    /**
     * A null parameters object sends nothing and shows no message. Null fields become empty
     * strings before SendEmail.sendEmail; the from name and list are normalised but not passed on,
     * and attachments go through as returned.
     */
    public void sendEmail(SendEmailParameters parameters) throws Exception {

      if (parameters == null) {
        return;
      }

      String  emailFromName     = parameters.getFromName();
      String  emailFromList     = parameters.getFromList();
      String  emailToList       = parameters.getToList();
      String  emailCCList       = parameters.getCCList();
      String  emailBCCList      = parameters.getBCCList();
      String  emailSubject      = parameters.getSubject();
      String  emailMessage      = parameters.getMessage();
      Vector  emailAttachments  = parameters.getAttachments();

      if (emailFromName == null) {
        emailFromName = "";
      }
      if (emailFromList == null) {
        emailFromList = "";
      }
      if (emailToList == null) {
        emailToList = "";
      }
      if (emailCCList == null) {
        emailCCList = "";
      }
      if (emailBCCList == null) {
        emailBCCList = "";
      }
      if (emailSubject == null) {
        emailSubject = "";
      }
      if (emailMessage == null) {
        emailMessage = "";
      }

      SendEmail.sendEmail(emailToList, emailCCList, emailBCCList, emailSubject, emailMessage, emailAttachments);
      
      JOptionPane.showMessageDialog(Params.frame, "The email has been sent", "Email", JOptionPane.INFORMATION_MESSAGE);
    }
    
    /**
     * Reads the order's number, warehouse and customer, then the addresses whose type matches the
     * sales-order address types in tblParameters row 1. A zero warehouse or customer ID skips its
     * lookup and leaves that address ID 0, and a missing order leaves the number empty. SQL errors
     * are rethrown with the state and error code appended.
     */
    private String getSalesOrder(long salesOrderID) throws Exception {

      String  salesOrderNumber        = "";
      
      long    warehouseID             = 0;
      long    customerID              = 0;
      long    warehouseAddressID      = 0;
      long    customerAddressID       = 0;

      try {

        String query = " select SalesOrderNumber,"+
                       "        WarehouseID,"+
                       "        CustomerID"+
                       " from   tblSalesOrder"+
                       " where  ID = "+salesOrderID;

        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

        if (resultSet.next()) {

          salesOrderNumber        = resultSet.getString(1);
          warehouseID             = resultSet.getLong(2);
          customerID              = resultSet.getLong(3);
        }

        resultSet.close();

        if (warehouseID != 0) {

          query = " select AddressID"+
                  " from   tblWarehouseAddress"+
                  " where  WarehouseID = "+warehouseID+
                  " and    AddressTypeID = (select WarehouseSalesOrderAddressTypeID from tblParameters where ID = 1)";
        
          resultSet = DatabaseManager.executeQuery("db_statement", query);

          if (resultSet.next()) {
            warehouseAddressID = resultSet.getLong(1);
          }
          resultSet.close();
        }

        if (customerID != 0) {

          query = " select AddressID"+
                  " from   tblCustomerAddress"+
                  " where  CustomerID = "+customerID+
                  " and    AddressTypeID = (select CustomerSalesOrderAddressTypeID from tblParameters where ID = 1)";
        
          resultSet = DatabaseManager.executeQuery("db_statement", query);

          if (resultSet.next()) {
            customerAddressID = resultSet.getLong(1);
          }
          resultSet.close();
        }
        
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
      }

      // The PDF is named from the order number, so number 1234 becomes SO1234.pdf in
      // java.io.tmpdir. It is recorded in Params.tempFiles before the report object writes to that
      // path.
      String filename = "SO"+salesOrderNumber+".pdf";
      File exportFile = new File(System.getProperty("java.io.tmpdir"), filename);

      Params.tempFiles.addElement(exportFile);
      
      Params.crystalReport.runSalesOrderReport(salesOrderID,
                                               warehouseAddressID,
                                               customerAddressID,
                                               showPrices,
                                               showDuty,
                                               4,
                                               exportFile.getPath());
      
      return exportFile.getPath();
    }
  }
}
