/*
 * Rebuilds the rows of tblProductTransaction from purchase, sales and transfer order items while a
 * progress dialog is shown. The constructor builds the dialog, and opening the window starts a
 * worker thread that runs three stages in a fixed order. Each stage counts its source rows, then
 * walks a cursor over them and deletes, updates or inserts one transaction row per item,
 * committing every commitRate rows. The worker writes the shared counters, and setProgress hands
 * their values to the Swing components through EventQueue.invokeLater. Closing the window sets a
 * volatile flag that each loop checks after a row, and errors are reported in a message box before
 * the dialog is closed.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateField;
import com.welrira.utils.EscapeDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

//################################################################
  class UpdateProductTransactions
  {
 //----------------------------------------------------------------
    private int numberOfRecords = 0;
    /**
     * recordCount is the number of rows handled in the current stage and numberOfRecords is that
     * stage's total; each stage resets both to 0, and setProgress turns them into a percentage,
     * e.g. 37 of 200 shows 19%.
     */
    private int recordCount = 0;
    /**
     * Rows processed between commits; with 250 rows a stage commits after rows 100 and 200, and
     * commits the last 50 once the cursor is done.
     */
    private int commitRate = 100;

    // thread class to update the database
    private UpdateProductTransactionsThread updateProductTransactionsThread = null;

    // dialog to display progress
    private EscapeDialog dialog;
    /**
     * These three components show the current stage name, a 0 to 100 percent bar and the record
     * counts; the bar and count label are only updated through setProgress.
     */
    private JLabel stageLabel;
    private JProgressBar progressBar;
    private JLabel progressLabel;

 //----------------------------------------------------------------
    UpdateProductTransactions()
      throws Exception
    {
    //................................................
    // initialisations

      try
      {
        // init has an empty body; an exception from it is rethrown before any dialog is built.
        init();
      }
      catch (Exception exception)
      {
        throw exception;
      }

      // create and display the progress dialog
      progressDialog();
    }

 //----------------------------------------------------------------
    private void init()
      throws Exception
    {

    }

 //----------------------------------------------------------------
    private void progressDialog()
    {
    //................................................
    // dialog to show progress

      // create the dialog
      dialog = new EscapeDialog(Params.frame, "Updating Product Transactions", true);

      // The worker is tied to window events, so the update only starts once the dialog has opened
      // and can already display progress.
      dialog.addWindowListener(new WindowAdapter()
      {
        public void windowOpened(WindowEvent e)
        {
          // start the thread to perform the time consuming update
          updateProductTransactionsThread = new UpdateProductTransactionsThread();
          // The thread reference is kept in the field so windowClosing can reach it later.
          updateProductTransactionsThread.start();
        }

        public void windowClosing(WindowEvent e)
        {
          // ask the thread to stop
          if (updateProductTransactionsThread != null)
          {
            // cancel only clears a flag; the worker finishes the row it is on, then still closes
            // its cursor and commits what it has done. The null check covers a close that arrives
            // before windowOpened has created the thread.
            updateProductTransactionsThread.cancel();
          }
        }
      });


      // create the components which show progress
      stageLabel = new JLabel(" ");
      // Labels start as a single space so they take up a line of height before any text arrives;
      // deriveFont keeps the family and size and applies the application style.
      stageLabel.setFont(stageLabel.getFont().deriveFont(Params.applicationFontStyle));
      stageLabel.setForeground(Color.black);

      // The range 0 to 100 lets setProgress pass the rounded percentage directly, and string
      // painting shows the percent text that setProgress sets on the bar.
      progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
      progressBar.setPreferredSize(new Dimension(400, 25));
      progressBar.setStringPainted(true);
      
      progressLabel = new JLabel(" ");
      progressLabel.setFont(progressLabel.getFont().deriveFont(Params.applicationFontStyle));
      progressLabel.setForeground(Color.black);


      // set the components in panels for formating
      JPanel stagePanel = new JPanel();
      // Each component sits in a left-aligned FlowLayout panel inside its own horizontal box; the
      // vertical box then stacks stage text, bar and count text with 10 pixel struts between them.
      stagePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      stagePanel.add(stageLabel);

      JPanel progressPanel = new JPanel();
      progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
      progressPanel.add(progressBar);

      JPanel labelPanel = new JPanel();
      labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      labelPanel.add(progressLabel);


      // add the panels to create the dialog box
      Box detailBox = Box.createVerticalBox();

      Box stageBox = Box.createHorizontalBox();
      Box progressBox = Box.createHorizontalBox();
      Box labelBox = Box.createHorizontalBox();

      stageBox.add(stagePanel);
      progressBox.add(progressPanel);
      labelBox.add(labelPanel);

      detailBox.add(stageBox);
      detailBox.add(Box.createVerticalStrut(10));

      detailBox.add(progressBox);
      detailBox.add(Box.createVerticalStrut(10));

      detailBox.add(labelBox);

      // add the box that presents the dialog to the content pane
      dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
      // pack below sizes the dialog from these preferred sizes, including the 400 by 25 bar.
      dialog.getContentPane().add(detailBox);


      // set the display size according to the components
      dialog.pack();

      // set the position to be in the middle of the screen
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

      // getSize returns a new Dimension, so the clamping below only changes where the dialog is
      // placed, not its actual size.
      Dimension dialogSize = dialog.getSize();

      // if the size of the window is greater than the size of the screen
      if (dialogSize.height > screenSize.height)
      {
        // An oversized height is replaced by half the screen height; on a 1080 pixel screen the
        // top is then placed at (1080 - 540) / 2 = 270.
        dialogSize.height = screenSize.height/2;
      }

      if (dialogSize.width > screenSize.width)
      {
        // An oversized width is clamped to the screen width, which puts the left edge at x = 0.
        dialogSize.width = screenSize.width;
      }

      // Centres the dialog; for a 1920 by 1080 screen and a 430 by 120 dialog the location is
      // (745, 480).
      dialog.setLocation((screenSize.width - dialogSize.width)/2, (screenSize.height - dialogSize.height)/2);

      // display the dialog
      dialog.setVisible(true);

    }

 //----------------------------------------------------------------
    private void setProgress()
    {
    //................................................
    // set the progress label

      Double progressPct = new Double(Math.round(((double)recordCount/(double)numberOfRecords) * 100));

      // The ratio is computed in double and rounded to a whole percent, e.g. 37 of 200 is 18.5 and
      // rounds to 19. When a stage has no rows the division is 0/0, giving NaN, and
      // Math.round(NaN) returns 0, so the bar shows 0%.
      final int progress = progressPct.intValue();

      // set the progress text
      NumberFormat numberFormat = NumberFormat.getInstance();

      // NumberFormat uses the default locale, so large counts get that locale's grouping, for
      // example 1234 as 1,234 in an English locale.
      final String labelText = "    "  
        + numberFormat.format(recordCount)
        + " records processed [out of "
        + numberFormat.format(numberOfRecords)
        + "]";
      // setProgress runs on the worker thread, so the values are captured in final locals and the
      // Swing components are only touched inside this runnable on the event dispatch thread.
      EventQueue.invokeLater(new Runnable()
      {
        public void run()
        {
          // set the progress bar
          progressBar.setValue(progress);
          progressBar.setString(progress + "%");
          progressLabel.setText(labelText);
        }
      });

    }

 //----------------------------------------------------------------
    private void updateProductTransactionsException(final String message, final String title)
    {
    //................................................
    // show exceptions and close the dialog box when the GUI has quiesced

      EventQueue.invokeLater(new Runnable()
      {
        // Runs on the event dispatch thread after any progress updates queued before it;
        // showMessageDialog blocks until the user dismisses the message, and only then is the
        // progress dialog disposed.
        public void run()
        {
          // show the error message
          JOptionPane.showMessageDialog(Params.frame, message, title, JOptionPane.ERROR_MESSAGE);

          dialog.dispose();
        }
      });

    }

 //----------------------------------------------------------------
//################################################################
    class UpdateProductTransactionsThread extends Thread
    {
   //----------------------------------------------------------------
      private volatile boolean keepRunning = true;
      /**
       * Rows handled since the last commit in the current stage; reset at the start of each stage
       * and after every commit.
       */
      private int commitCount = 0;

   //----------------------------------------------------------------
      public void run()
      {
      //................................................
      // thread the event handler

        try
        {
       //----------------------------------------------------------------
          // populate the tblProductTransaction table with all database modifications
          // performed through purchase orders, sales orders and transfer orders

          purchaseOrderTransactions();

          // The stages run in sequence on this thread and each commits its own rows before the
          // next starts, so an error in a later stage leaves the earlier stages' rows committed.
          salesOrderTransactions();

          // keepRunning is never set back to true, so after a cancel each remaining stage still
          // counts its rows and then stops at the first row that reaches its cancel check.
          transferOrderTransactions();

       //................................................
       // all done close the dialog

         dialog.dispose();

        }  // end of try
        catch (Exception exception)
        {
          // Only the message text reaches the user; for database errors the stage methods have
          // already folded the SQL state and vendor error code into it.
          updateProductTransactionsException(exception.getMessage(), "Error");
        }
        finally
        {
          try
          {
            // This rollback runs on every exit from run, after success as well as failure; on
            // success each stage has already committed its rows.
            DatabaseManager.rollback("db");
          }
          catch (Exception exception)
          {
          }
        }

      }

   //----------------------------------------------------------------
      public void cancel()
      {
        // keepRunning is volatile, so the worker sees this write, made from the window listener,
        // on its next check.
        keepRunning = false;
      }

   //----------------------------------------------------------------
      private void purchaseOrderTransactions()
        throws Exception
      {

        // Each stage names itself in the label and then resets the shared counters, so the bar
        // restarts from 0% for purchase orders.
        stageLabel.setText(" Processing purchase orders ...");

        numberOfRecords = 0;
        recordCount = 0;
        commitCount = 0;

       //................................................
       // count the number of records to process

        String query = " select count(*)"
          + " from   tblPurchaseOrderItem left join tblPurchaseOrder on"
          + "     tblPurchaseOrder.ID = tblPurchaseOrderItem.PurchaseOrderID";

       //.....................................
       // execute the query

        try
        {
          // The count uses the same from clause as the main cursor below, so the total matches the
          // rows the loop visits.
          ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

          // get the first (and only) row
          if (resultSet.next())
          {
            // count(*) yields one row; if none came back numberOfRecords stays 0 and progress
            // shows 0%.
            numberOfRecords = resultSet.getInt(1);
          }

          resultSet.close();
        }
        catch (SQLException exception)
        {
          // Counting failures are rewrapped with the SQL state and vendor error code; at this
          // point the stage has not written anything.
          throw new Exception(exception.getMessage() + " [" + exception.getSQLState() + "] Database error code:"+ exception.getErrorCode());
        }

        // Shows 0 of the new total before the first row is processed.
        setProgress();


       //................................................
       // cursor through all purchase orders and save the data in tblProductTransaction

        LightDateField invoiceDate =  new LightDateField();
        // One date field is reused for every row; setDate replaces its value each time, and an
        // empty getText result is treated as a missing invoice date.
        invoiceDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat); 

        query = " select tblPurchaseOrder.ID,"
          + "        tblPurchaseOrder.PurchaseOrderNumber,"
          + "        tblPurchaseOrder.SupplierInvoiceNumber,"
          + "        tblPurchaseOrder.SupplierInvoiceDate,"
          + "        tblPurchaseOrderItem.ItemID,"
          + "        tblPurchaseOrderItem.ProductID,"
          + "        tblPurchaseOrderItem.TotalBottlesReceived"
          + " from   tblPurchaseOrderItem left join tblPurchaseOrder on"
          + "     tblPurchaseOrder.ID = tblPurchaseOrderItem.PurchaseOrderID";

       // execute the query using a separate statement

        try
        {
          // The outer cursor uses db_statement2, while writes go through db_statement and
          // existence lookups through db_statement3, so no statement issued inside the loop is the
          // one holding this open cursor.
          ResultSet resultSet =  DatabaseManager.executeQuery("db_statement2", query);

          // Each purchase order item maps to at most one transaction row, identified by the pair
          // of purchase order ID and item ID.
          while(resultSet.next())
          {
            // record fields
            long purchaseOrderID = resultSet.getLong(1);
            String purchaseOrderNumber = resultSet.getString(2);
            String invoiceNumber = resultSet.getString(3);
            invoiceDate.setDate(resultSet.getDate(4));
            // getLong and getInt return 0 for SQL NULL, so an item without a matching order reads
            // its order ID as 0; its invoice number is then null and the row takes the delete
            // branch.
            long purchaseOrderItemID = resultSet.getLong(5);
            long productID = resultSet.getLong(6);
            int numBottles = resultSet.getInt(7);

            // A purchase only counts as a stock movement once the supplier invoice has both a
            // number and a date; without them any transaction written for this item is removed, so
            // a rerun drops entries whose invoice details were cleared.
            if (   invoiceNumber == null 
                || invoiceNumber.equals("")
                || invoiceDate.getText().equals(""))
            {
              // delete the transaction

              String delete = " delete from tblProductTransaction"
                + " where  PurchaseOrderID = " + purchaseOrderID
                + " and    PurchaseOrderItemID = " + purchaseOrderItemID;

              // When no transaction exists for the item, the delete matches no rows.
              DatabaseManager.executeUpdate("db_statement", delete);

            }
            else
            {

              long transactionID = 0;
              boolean exists = false;

              // check if the transaction exists
              String query2 = " select ID"
                + " from   tblProductTransaction"
                + " where  PurchaseOrderID = " + purchaseOrderID
                + " and    PurchaseOrderItemID = " + purchaseOrderItemID;

              // Looking up the existing row first means a second run rewrites the same transaction
              // instead of adding another one.
              ResultSet resultSet2 =  DatabaseManager.executeQuery("db_statement3", query2);

              // If several rows match, only the first ID returned is updated.
              if(resultSet2.next())
              {
                transactionID = resultSet2.getLong(1);
                exists = true;
              }

              resultSet2.close();

              // set numBottles sign to positive
              String numBottlesSign = "'+'";

              // Purchases always carry a '+' sign; the update rewrites the date, bottle count and
              // sign from the current order data and leaves ProductID as it was.
              if (exists)
              {
                // update the transaction

                String saveStatement = " update tblProductTransaction"
                  + " set    TransactionDate = " + invoiceDate.getDBDate() + ","
                  + "        NumBottles = " + numBottles + ","
                  + "        NumBottlesSign = " + numBottlesSign
                  + " where  ID = " + transactionID;                  

                DatabaseManager.executeUpdate("db_statement", saveStatement);

              }
              else
              {
                // insert the transaction

                // get a unique ID
                transactionID = IDGenerator.getID("tblProductTransaction", "ID");

                // A new row carries this purchase order's and item's IDs, with 0 in the four sales
                // and transfer order columns.
                String saveStatement = " insert into tblProductTransaction"
                  + "   (ID,"
                  + "    ProductID,"
                  + "    TransactionDate,"
                  + "    NumBottles,"
                  + "    NumBottlesSign,"
                  + "    PurchaseOrderID,"
                  + "    PurchaseOrderItemID,"
                  + "    SalesOrderID,"
                  + "    SalesOrderItemID,"
                  + "    TransferOrderID,"
                  + "    TransferOrderItemID)"
                  + " values"
                  + " ("
                  + transactionID
                  + "," + productID
                  + "," + invoiceDate.getDBDate()
                  + "," + numBottles
                  + "," + numBottlesSign
                  + "," + purchaseOrderID
                  + "," + purchaseOrderItemID
                  + "," + 0
                  + "," + 0
                  + "," + 0
                  + "," + 0 
                  + ")";

                DatabaseManager.executeUpdate("db_statement", saveStatement);
              }
            }

            // Deleted rows count as well as saved ones, so a commit happens every commitRate rows
            // visited.
            commitCount++;

            if (commitCount == commitRate)
            {
              // commit changes
              DatabaseManager.commit("db");
              commitCount = 0;
            }

            recordCount++;

            // Progress is refreshed after every row, queuing one update on the event dispatch
            // thread each time.
            setProgress();

            // The cancel check comes after the row is saved and counted, so breaking out never
            // leaves a row half processed; the close and final commit after the loop still run.
            if (!keepRunning)
            {
              break;
            }

            // Sleeps 0 milliseconds and 1 nanosecond between rows; an InterruptedException from it
            // reaches the generic catch below, which rolls back and rethrows.
            sleep(0L, 1);
          }

          // Closing the cursor and then committing makes permanent the rows after the last full
          // batch, e.g. the final 50 of 250.
          resultSet.close();

          // commit any outstanding changes
          DatabaseManager.commit("db");
        }
        catch (SQLException exception)
        {
          try
          {
            // Rolls back changes made since the last batch commit; earlier batches of this stage
            // stay committed. A failing rollback is ignored so the original error is the one
            // reported.
            DatabaseManager.rollback("db");
          }
          catch (Exception ex)
          {
          }

          // The SQL state and vendor error code are appended because run shows only the message to
          // the user.
          throw new Exception(exception.getMessage() + " [" + exception.getSQLState() + "] Database error code:"+ exception.getErrorCode());
        }
        catch (Exception exception)
        {
          try
          {
            // Other exceptions, such as from IDGenerator or the sleep, get the same rollback and
            // are rethrown unchanged.
            DatabaseManager.rollback("db");
          }
          catch (Exception ex)
          {
          }

          throw exception;
        }
      }

   //----------------------------------------------------------------
      private void salesOrderTransactions()
        throws Exception
      {

        // Same pattern as the purchase stage: label, reset counters, count, then cursor; the count
        // also joins tblProduct so its from clause matches the main query.
        stageLabel.setText(" Processing sales orders ...");

        numberOfRecords = 0;
        recordCount = 0;
        commitCount = 0;

       //................................................
       // count the number of records to process

        String query = " select count(*)"
          + " from   (tblSalesOrderItem left join tblSalesOrder on"
          + "     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID)"
          + " left join tblProduct on"
          + "     tblProduct.ID = tblSalesOrderItem.ProductID";

       //.....................................
       // execute the query

        try
        {
          ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

          // get the first (and only) row
          if (resultSet.next())
          {
            numberOfRecords = resultSet.getInt(1);
          }

          resultSet.close();
        }
        catch (SQLException exception)
        {
          throw new Exception(exception.getMessage() + " [" + exception.getSQLState() + "] Database error code:"+ exception.getErrorCode());
        }

        setProgress();


       //................................................
       // cursor through all sales orders and save the data in tblProductTransaction

        LightDateField invoiceDate =  new LightDateField();
        invoiceDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat); 

        // Besides the order and item IDs, the query fetches BottlesPerCase through tblProduct so
        // ordered cases can be turned into bottles, and TotalBottlesReLanded for the separate
        // positive record written below.
        query = " select tblSalesOrder.ID,"
          + "        tblSalesOrder.SalesOrderNumber,"
          + "        tblSalesOrder.InvoiceNumber,"
          + "        tblSalesOrder.DeliveryReportDate,"
          + "        tblSalesOrderItem.ItemID,"
          + "        tblSalesOrderItem.ProductID,"
          + "        tblProduct.BottlesPerCase,"
          + "        tblSalesOrderItem.CasesOrdered,"
          + "        tblSalesOrderItem.BottlesOrdered,"
          + "        tblSalesOrderItem.TotalBottlesReLanded"
          + " from   (tblSalesOrderItem left join tblSalesOrder on"
          + "     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID)"
          + " left join tblProduct on"
          + "     tblProduct.ID = tblSalesOrderItem.ProductID";


       // execute the query using a separate statement
        try
        {
          ResultSet resultSet =  DatabaseManager.executeQuery("db_statement2", query);

          while(resultSet.next())
          {
            // record fields
            long salesOrderID = resultSet.getLong(1);
            String salesOrderNumber = resultSet.getString(2);
            String invoiceNumber = resultSet.getString(3);
            invoiceDate.setDate(resultSet.getDate(4));
            long salesOrderItemID = resultSet.getLong(5);
            long productID = resultSet.getLong(6);
            // A missing product row reads BottlesPerCase as 0, so ordered cases then contribute no
            // bottles.
            int bottlesPerCase = resultSet.getInt(7);
            int wholeCasesOrdered = resultSet.getInt(8);
            int bottlesOrdered = resultSet.getInt(9);
            int totalBottlesReLanded = resultSet.getInt(10);

            // Whole cases are converted to bottles and loose bottles added, e.g. 3 cases of 12
            // plus 5 bottles gives 41.
            int totalBottlesOrdered = wholeCasesOrdered * bottlesPerCase + bottlesOrdered;

            // Sales are dated by the delivery report date; without an invoice number or that date
            // the item loses all its transactions, since the delete does not filter on sign and
            // removes both '-' and '+' rows.
            if (   invoiceNumber == null 
                || invoiceNumber.equals("")
                || invoiceDate.getText().equals(""))
            {
              // delete the transaction

              String delete = " delete from tblProductTransaction"
                + " where  SalesOrderID = " + salesOrderID
                + " and    SalesOrderItemID = " + salesOrderItemID;

              DatabaseManager.executeUpdate("db_statement", delete);

            }
            else
            {
              //------------------------------
              // create sales (negative) records

              long transactionID = 0;
              // A sales order item can own two rows, told apart by NumBottlesSign: '-' for bottles
              // ordered and '+' for re-landed bottles. The sign is part of each lookup so the two
              // never overwrite each other.
              boolean exists = false;

              // set numBottles sign to negative
              String numBottlesSign = "'-'";

              // check if the transaction exists
              String query2 = " select ID"
                + " from   tblProductTransaction"
                + " where  SalesOrderID = " + salesOrderID
                + " and    SalesOrderItemID = " + salesOrderItemID
                + " and    NumBottlesSign = " + numBottlesSign;

              ResultSet resultSet2 =  DatabaseManager.executeQuery("db_statement3", query2);

              if(resultSet2.next())
              {
                transactionID = resultSet2.getLong(1);
                exists = true;
              }

              resultSet2.close();

              // The update leaves the sign as it is because the lookup already matched on it; only
              // the date and bottle count are refreshed.
              if (exists)
              {
                // update the transaction

                String saveStatement = " update tblProductTransaction"
                  + " set    TransactionDate = " + invoiceDate.getDBDate() + ","
                  + "        NumBottles = " + totalBottlesOrdered
                  + " where  ID = " + transactionID;                  

                DatabaseManager.executeUpdate("db_statement", saveStatement);
              }
              else
              {
                // insert the transaction

                // get a unique ID
                transactionID = IDGenerator.getID("tblProductTransaction", "ID");

                // A new sales row carries the sales order and item IDs, with 0 in the purchase and
                // transfer order columns.
                String saveStatement = " insert into tblProductTransaction"
                  + "   (ID,"
                  + "    ProductID,"
                  + "    TransactionDate,"
                  + "    NumBottles,"
                  + "    NumBottlesSign,"
                  + "    PurchaseOrderID,"
                  + "    PurchaseOrderItemID,"
                  + "    SalesOrderID,"
                  + "    SalesOrderItemID,"
                  + "    TransferOrderID,"
                  + "    TransferOrderItemID)"
                  + " values"
                  + " ("
                  + transactionID
                  + "," + productID
                  + "," + invoiceDate.getDBDate()
                  + "," + totalBottlesOrdered
                  + "," + numBottlesSign
                  + "," + 0
                  + "," + 0 
                  + "," + salesOrderID
                  + "," + salesOrderItemID
                  + "," + 0 
                  + "," + 0 
                  + ")";

                DatabaseManager.executeUpdate("db_statement", saveStatement);
              }

              //------------------------------
              // create sales (positive) records for re-landed bottles

              if (totalBottlesReLanded != 0)
              {

                // transactionID and exists are reset so the '-' lookup's result cannot carry into
                // the '+' one; this block only runs when re-landed bottles are non-zero and is
                // skipped entirely, lookup included, otherwise.
                transactionID = 0;
                exists = false;

                // set numBottles sign to positive
                numBottlesSign = "'+'";

                // check if the transaction exists
                query2 = " select ID"
                  + " from   tblProductTransaction"
                  + " where  SalesOrderID = " + salesOrderID
                  + " and    SalesOrderItemID = " + salesOrderItemID
                  + " and    NumBottlesSign = " + numBottlesSign;

                // db_statement3 is reused for the second lookup; the first result set was closed
                // above.
                resultSet2 =  DatabaseManager.executeQuery("db_statement3", query2);

                if(resultSet2.next())
                {
                  transactionID = resultSet2.getLong(1);
                  exists = true;
                }

                resultSet2.close();

                if (exists)
                {
                  // update the transaction

                  String saveStatement = " update tblProductTransaction"
                    + " set    TransactionDate = " + invoiceDate.getDBDate() + ","
                    + "        NumBottles = " + totalBottlesReLanded
                    + " where  ID = " + transactionID;                  

                  DatabaseManager.executeUpdate("db_statement", saveStatement);
                }
                else
                {
                  // insert the transaction

                  // get a unique ID
                  transactionID = IDGenerator.getID("tblProductTransaction", "ID");

                  // Same insert as the negative record, but with the re-landed count and a '+'
                  // sign.
                  String saveStatement = " insert into tblProductTransaction"
                    + "   (ID,"
                    + "    ProductID,"
                    + "    TransactionDate,"
                    + "    NumBottles,"
                    + "    NumBottlesSign,"
                    + "    PurchaseOrderID,"
                    + "    PurchaseOrderItemID,"
                    + "    SalesOrderID,"
                    + "    SalesOrderItemID,"
                    + "    TransferOrderID,"
                    + "    TransferOrderItemID)"
                    + " values"
                    + " ("
                    + transactionID
                    + "," + productID
                    + "," + invoiceDate.getDBDate()
                    + "," + totalBottlesReLanded
                    + "," + numBottlesSign
                    + "," + 0
                    + "," + 0 
                    + "," + salesOrderID
                    + "," + salesOrderItemID
                    + "," + 0 
                    + "," + 0 
                    + ")";

                  DatabaseManager.executeUpdate("db_statement", saveStatement);
                }
              }
            }

            // One commit count per sales order item, whether one or two transaction rows were
            // written for it.
            commitCount++;

            if (commitCount == commitRate)
            {
              // commit changes
              DatabaseManager.commit("db");
              commitCount = 0;
            }

            recordCount++;

            setProgress();

            if (!keepRunning)
            {
              break;
            }

            sleep(0L, 1);
          }

          resultSet.close();

          // commit any outstanding changes
          DatabaseManager.commit("db");
        }
        catch (SQLException exception)
        {
          try
          {
            DatabaseManager.rollback("db");
          }
          catch (Exception ex)
          {
          }

          throw new Exception(exception.getMessage() + " [" + exception.getSQLState() + "] Database error code:"+ exception.getErrorCode());
        }
        catch (Exception exception)
        {
          try
          {
            DatabaseManager.rollback("db");
          }
          catch (Exception ex)
          {
          }

          throw exception;
        }
      }

   //----------------------------------------------------------------
      private void transferOrderTransactions()
        throws Exception
      {

        // This stage follows the same pattern, but a transfer item only produces a transaction
        // when the transfer touches body stock, which depends on both warehouses.
        stageLabel.setText(" Processing transfer orders ...");

        numberOfRecords = 0;
        recordCount = 0;
        commitCount = 0;

       //................................................
       // count the number of records to process

        String query = " select count(*)"
          + " from   ((tblTransferOrderItem left join tblTransferOrder on"
          + "     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID)"
          + " left join tblWarehouse on"
          + "     tblWarehouse.ID = tblTransferOrder.WarehouseID)"
          + " left join tblProduct on"
          + "     tblProduct.ID = tblTransferOrderItem.ProductID";

       //.....................................
       // execute the query

        try
        {
          ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

          // get the first (and only) row
          if (resultSet.next())
          {
            numberOfRecords = resultSet.getInt(1);
          }

          resultSet.close();
        }
        catch (SQLException exception)
        {
          throw new Exception(exception.getMessage() + " [" + exception.getSQLState() + "] Database error code:"+ exception.getErrorCode());
        }

        setProgress();


       //................................................
       // cursor through all transfer orders and save the data in tblProductTransaction

        LightDateField invoiceDate =  new LightDateField();
        invoiceDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat); 

        // tblWarehouse is joined twice, as OldWarehouse through OldWarehouseID and as NewWarehouse
        // through WarehouseID, so both ends of the transfer are read in one row.
        query = " select tblTransferOrder.ID,"
          + "        tblTransferOrder.TransferOrderNumber,"
          + "        OldWarehouse.ReserveCustomerID,"
          + "        OldWarehouse.StoresStockAssets," // required to determine is the transition is on/off body stock
          + "        NewWarehouse.ReserveCustomerID,"
          + "        NewWarehouse.StoresStockAssets," // required to determine is the transition is on/off body stock
          + "        tblTransferOrder.InvoiceNumber,"
          + "        tblTransferOrder.DeliveryReportDate,"
          + "        tblTransferOrderItem.ItemID,"
          + "        tblTransferOrderItem.ProductID,"
          + "        tblProduct.BottlesPerCase,"
          + "        tblTransferOrderItem.CasesTransferred,"
          + "        tblTransferOrderItem.BottlesTransferred"
          + " from   (((tblTransferOrderItem left join tblTransferOrder on"
          + "     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID)"
          + " left join tblWarehouse as OldWarehouse on"
          + "     OldWarehouse.ID = tblTransferOrder.OldWarehouseID)"
          + " left join tblWarehouse as NewWarehouse on"
          + "     NewWarehouse.ID = tblTransferOrder.WarehouseID)"
          + " left join tblProduct on"
          + "     tblProduct.ID = tblTransferOrderItem.ProductID";


       // execute the query using a separate statement
        try
        {
          ResultSet resultSet =  DatabaseManager.executeQuery("db_statement2", query);

          while(resultSet.next())
          {
            // record fields
            long transferOrderID = resultSet.getLong(1);
            String transferOrderNumber = resultSet.getString(2);
            // A NULL reserve customer, or a warehouse missing from the join, reads as 0, which the
            // check below treats as having no reserve customer.
            long oldWarehouseReserveCustomerID = resultSet.getLong(3);
            // StoresStockAssets is read as text; only the exact value "T" sets the flag, and null
            // or any other value leaves it false.
            String oldWarehouseStoresStockAssetsStr = resultSet.getString(4);
            long newWarehouseReserveCustomerID = resultSet.getLong(5);
            String newWarehouseStoresStockAssetsStr = resultSet.getString(6);
            String invoiceNumber = resultSet.getString(7);
            invoiceDate.setDate(resultSet.getDate(8));
            long transferOrderItemID = resultSet.getLong(9);
            long productID = resultSet.getLong(10);
            int bottlesPerCase = resultSet.getInt(11);
            int wholeCasesTransferred = resultSet.getInt(12);
            int bottlesTransferred = resultSet.getInt(13);

            // set stores stock assets flags
            boolean oldWarehouseStoresStockAssets = false;

            if (   oldWarehouseStoresStockAssetsStr != null
                && oldWarehouseStoresStockAssetsStr.equals("T"))
            {
              oldWarehouseStoresStockAssets = true;
            }

            boolean newWarehouseStoresStockAssets = false;

            if (   newWarehouseStoresStockAssetsStr != null
                && newWarehouseStoresStockAssetsStr.equals("T"))
            {
              newWarehouseStoresStockAssets = true;
            }

            // check for a body stock transition
            if (   oldWarehouseReserveCustomerID == 0
                && newWarehouseReserveCustomerID == 0
                && !oldWarehouseStoresStockAssets
                && !newWarehouseStoresStockAssets)
            {
              // not an on/off body stock transition
              // - just delete any existing records for the transfer order

              String delete = " delete from tblProductTransaction"
                + " where  TransferOrderID = " + transferOrderID
                + " and    TransferOrderItemID = " + transferOrderItemID;

              DatabaseManager.executeUpdate("db_statement", delete);

              // A transfer counts as a body stock transition when either warehouse has a reserve
              // customer or either stores stock assets; for any other transfer the delete above
              // removes its transaction and the row is counted for progress.
              recordCount++;

              setProgress();

              // continue skips commitCount, the cancel check and the pause, so deletes from such
              // rows are committed with the next batch or the final commit, and a run of such rows
              // goes on after a cancel.
              continue;
            }

            // transition to/from on/off body stock
            // process accordingly

            int totalBottlesTransferred = wholeCasesTransferred * bottlesPerCase + bottlesTransferred;

            // The bottle total is worked out as for sales; the invoice number and delivery report
            // date then decide between delete and save.
            if (   invoiceNumber == null 
                || invoiceNumber.equals("")
                || invoiceDate.getText().equals(""))
            {
              // delete the transaction

              String delete = " delete from tblProductTransaction"
                + " where  TransferOrderID = " + transferOrderID
                + " and    TransferOrderItemID = " + transferOrderItemID;

              DatabaseManager.executeUpdate("db_statement", delete);

            }
            else
            {

              // Unlike sales, a transfer item has one transaction row, found without regard to
              // sign, so the update below rewrites the sign as well.
              long transactionID = 0;
              boolean exists = false;

              // check if the transaction exists
              String query2 = " select ID"
                + " from   tblProductTransaction"
                + " where  TransferOrderID = " + transferOrderID
                + " and    TransferOrderItemID = " + transferOrderItemID;

              ResultSet resultSet2 =  DatabaseManager.executeQuery("db_statement3", query2);

              if(resultSet2.next())
              {
                transactionID = resultSet2.getLong(1);
                exists = true;
              }

              resultSet2.close();

              // set numBottles sign to negative for transfers to a reserve customer
              String numBottlesSign = "''";

              // The sign is '-' whenever the destination warehouse has a reserve customer, and an
              // empty quoted literal otherwise, which covers transfers out of a reserve customer's
              // warehouse and those qualifying only through stock asset flags.
              if (newWarehouseReserveCustomerID != 0)
              {
                numBottlesSign = "'-'";
              }

              if (exists)
              {
                // update the transaction

                String saveStatement = " update tblProductTransaction"
                  + " set    TransactionDate = " + invoiceDate.getDBDate() + ","
                  + "        NumBottles = " + totalBottlesTransferred + ","
                  + "        NumBottlesSign = " + numBottlesSign
                  + " where  ID = " + transactionID;                  

                DatabaseManager.executeUpdate("db_statement", saveStatement);

              }
              else
              {
                // insert the transaction

                // get a unique ID
                transactionID = IDGenerator.getID("tblProductTransaction", "ID");

                // A new transfer row carries the transfer order and item IDs, with 0 in the four
                // purchase and sales order columns.
                String saveStatement = " insert into tblProductTransaction"
                  + "   (ID,"
                  + "    ProductID,"
                  + "    TransactionDate,"
                  + "    NumBottles,"
                  + "    NumBottlesSign,"
                  + "    PurchaseOrderID,"
                  + "    PurchaseOrderItemID,"
                  + "    SalesOrderID,"
                  + "    SalesOrderItemID,"
                  + "    TransferOrderID,"
                  + "    TransferOrderItemID)"
                  + " values"
                  + " ("
                  + transactionID
                  + "," + productID
                  + "," + invoiceDate.getDBDate()
                  + "," + totalBottlesTransferred
                  + "," + numBottlesSign
                  + "," + 0
                  + "," + 0 
                  + "," + 0
                  + "," + 0 
                  + "," + transferOrderID
                  + "," + transferOrderItemID
                  + ")";

                DatabaseManager.executeUpdate("db_statement", saveStatement);
              }
            }

            // Only body stock transition rows reach this point, so only they count towards a batch
            // of commitRate.
            commitCount++;

            if (commitCount == commitRate)
            {
              // commit changes
              DatabaseManager.commit("db");
              commitCount = 0;
            }

            recordCount++;

            setProgress();

            if (!keepRunning)
            {
              break;
            }

            sleep(0L, 1);
          }

          // As in the other stages, the close and final commit also run after a cancel, keeping
          // the rows already processed.
          resultSet.close();

          // commit any outstanding changes
          DatabaseManager.commit("db");
        }
        catch (SQLException exception)
        {
          try
          {
            // Same rollback and rethrow handling as the other stages; run then reports the
            // message, and its finally block rolls back once more.
            DatabaseManager.rollback("db");
          }
          catch (Exception ex)
          {
          }

          throw new Exception(exception.getMessage() + " [" + exception.getSQLState() + "] Database error code:"+ exception.getErrorCode());
        }
        catch (Exception exception)
        {
          try
          {
            DatabaseManager.rollback("db");
          }
          catch (Exception ex)
          {
          }

          throw exception;
        }

      }

   //----------------------------------------------------------------
      // end of class
    }
 //----------------------------------------------------------------
// end of class
  }
//################################################################
