/*
 * Shows a progress dialog and, once it opens, prints each sales order in the given ID list on a
 * background thread through the sales order report. For each order the worker looks up a warehouse
 * address ID and a customer address ID, runs the report, counts the order and posts a progress
 * update to the event thread. Cancel and closing the window share one volatile flag, which stops
 * the loop after the order being printed. The worker disposes the dialog when the loop ends, and
 * any failure reaches the user through threadException.
 */
package com.welrira.axiom;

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
import java.sql.PreparedStatement;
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

/**
 * Title:		PrintSelectedSalesOrders
 * Description:	Prints each of the given sales orders through the sales order report, with a
 *				progress bar and a cancel button, in the way EmailSelectedSalesOrders e-mails them.
 */
public class PrintSelectedSalesOrders {

  /**
   * Both counters are written by the worker thread and read by setProgress. numberOfRecords comes
   * from the list size in init, and recordCount goes up once per order printed in full.
   */
  private int            numberOfRecords         = 0;
  private int            recordCount             = 0;

  private Vector<Long>   selectedSalesOrderIDs;
  private boolean        showPrices;
  private boolean        showDuty;

  private EscapeDialog   dialog;
  private JProgressBar   progressBar;
  private JLabel         progressLabel;
  private JButton        cancel                  = new JButton("Cancel");

  private PrintSelectedSalesOrdersThread printSelectedSalesOrdersThread = null;
  
  public PrintSelectedSalesOrders(Vector<Long> selectedSalesOrderIDs, boolean showPrices, boolean showDuty) {

    this.selectedSalesOrderIDs = selectedSalesOrderIDs;
    this.showPrices            = showPrices;
    this.showDuty              = showDuty;
    
    createDialog();
  }

  private void createDialog() {

    dialog = new EscapeDialog(Params.frame, "Print Selected Sales Orders", true);

    dialog.addWindowListener(new WindowAdapter() {
      // Printing starts from windowOpened, so the worker is created only after the dialog is on
      // screen.
      public void windowOpened(WindowEvent e) {
        try {
          startPrint();
        }
        catch (Exception ex) {
          JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
      public void windowClosing(WindowEvent e) {
        // The window can close before windowOpened has created the thread, hence the null check.
        // Closing and closed both cancel, and setting the flag twice does no harm.
        if ( printSelectedSalesOrdersThread != null ) {
          printSelectedSalesOrdersThread.cancel();
        }
      }
      public void windowClosed(WindowEvent e) {
        if ( printSelectedSalesOrdersThread != null ) {
          printSelectedSalesOrdersThread.cancel();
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
    // The button stays disabled until startPrint has created the thread, because its listener
    // calls cancel() without a null check.
    cancel.setEnabled(false);
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        printSelectedSalesOrdersThread.cancel();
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

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dialogSize = dialog.getSize();

    // The height is halved only for working out the position, since the size is never set back on
    // the dialog. For example, a 1200-pixel dialog on a 1080 screen is treated as 540 high, giving
    // y = (1080 - 540) / 2 = 270.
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

  private void startPrint() throws Exception {

    // The thread must be assigned before Cancel is enabled, so a press on Cancel always finds it.
    printSelectedSalesOrdersThread = new PrintSelectedSalesOrdersThread();
    cancel.setEnabled(true);
    printSelectedSalesOrdersThread.start();
  }

  private void setProgress() {

    // The value is rounded to a whole percent. For example, 3 of 8 orders gives 37.5, which rounds
    // to 38. numberOfRecords is never 0 here, because init throws on an empty list before any
    // progress is posted.
    Double progressPct = new Double(Math.round((double)recordCount/(double)numberOfRecords*100));
    int    progress    = progressPct.intValue();
    
    progressBar.setValue(progress);
    progressBar.setString(progress+"%");

    NumberFormat numberFormat = NumberFormat.getInstance();

    progressLabel.setText("    "+numberFormat.format(recordCount)+" records printed [out of "+
                          numberFormat.format(numberOfRecords)+"]");
  }

  public void threadException(final String exceptionMessage, final String exceptionTitle) {

    // This is called from the worker thread, so the message box is posted to the event thread
    // instead of being shown directly.
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
      }
    });
  }

  class PrintSelectedSalesOrdersThread extends Thread {

    /**
     * volatile makes the write from cancel(), which runs on the event thread, visible to the
     * worker's loop.
     */
    private volatile boolean keepRunning = true;
    
    public void run() {
      try {
        init();
        printSelectedSalesOrders();
        // Reached after the last order or after a cancel. disposing fires windowClosed, which
        // calls cancel again to no effect.
        dialog.dispose();
      }
      catch (Exception e) {
        // On failure the dialog stays open with Cancel disabled, so the user closes it after
        // reading the error.
        cancel.setEnabled(false);
        threadException(e.getMessage(), "Error");
      }
    }

    public void cancel() {
      keepRunning = false;
    }

    private void init() throws Exception {
        
      numberOfRecords = selectedSalesOrderIDs.size();
      
      // An empty selection is reported as an error instead of closing the dialog at once.
      if (numberOfRecords == 0) {
        throw new Exception("No matching records found");
      }
    }
    
    private void printSelectedSalesOrders() throws Exception {

      for (int i=0; i<selectedSalesOrderIDs.size(); i++) {
        
        long salesOrderID = selectedSalesOrderIDs.elementAt(i).longValue();
        
        printSalesOrder(salesOrderID);
        
        // The flag is tested only after printSalesOrder returns, so the order in progress still
        // prints. break then skips the count, and that order is not shown in the progress.
        if (!keepRunning) {
          break;
        }
        
        ++recordCount;
        EventQueue.invokeLater(new Runnable() {
          public void run() {
            setProgress();
          }
        });
        // A minimal pause between orders, one nanosecond requested with zero milliseconds.
        sleep(0,1);
      }
    }
    
    /**
     * Prints one order with the warehouse and customer addresses of the sales order address types
     * named in tblParameters. A party without such an address is passed as 0.
     */
    private void printSalesOrder(long salesOrderID) throws Exception {

      // These stay 0 when no address of the configured type is found, and 0 is passed to the
      // report as is.
      long    warehouseAddressID      = 0;
      long    customerAddressID       = 0;

      try {

        String query = " select tblWarehouseAddress.AddressID"+
                       " from   tblSalesOrder, tblWarehouseAddress"+
                       " where  tblWarehouseAddress.WarehouseID = tblSalesOrder.WarehouseID"+
                       " and    tblWarehouseAddress.AddressTypeID = (select WarehouseSalesOrderAddressTypeID from tblParameters where ID = 1)"+
                       " and    tblSalesOrder.ID = ?";

        PreparedStatement statement = DatabaseManager.prepareStatement("db", query);
        statement.setLong(1, salesOrderID);
        ResultSet resultSet = statement.executeQuery();

        // Only the first matching row is used if several addresses share the type.
        if (resultSet.next()) {
          warehouseAddressID = resultSet.getLong(1);
        }
        resultSet.close();
        statement.close();

        query = " select tblCustomerAddress.AddressID"+
                " from   tblSalesOrder, tblCustomerAddress"+
                " where  tblCustomerAddress.CustomerID = tblSalesOrder.CustomerID"+
                " and    tblCustomerAddress.AddressTypeID = (select CustomerSalesOrderAddressTypeID from tblParameters where ID = 1)"+
                " and    tblSalesOrder.ID = ?";

        statement = DatabaseManager.prepareStatement("db", query);
        statement.setLong(1, salesOrderID);
        resultSet = statement.executeQuery();

        if (resultSet.next()) {
          customerAddressID = resultSet.getLong(1);
        }
        resultSet.close();
        statement.close();
      }
      catch (SQLException ex) {
        // The message carries the SQL state and the vendor code. The SQLException itself is not
        // attached as the cause.
        throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
      }

      // This call is outside the try, so an exception from the report passes up unwrapped and ends
      // the run through the catch in run().
      Params.crystalReport.runSalesOrderReport(salesOrderID,
                                               warehouseAddressID,
                                               customerAddressID,
                                               showPrices,
                                               showDuty,
                                               2,
                                               "");
    }
  }
}
