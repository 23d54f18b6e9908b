/*
 * Counts the rows in six contact tables, then opens a progress dialog whose window-opened event
 * starts a worker thread. For each contact row that has a position, the worker reads the
 * position's name and maps it onto a broader name through a fixed list of exact matches. It then
 * finds or inserts a position with that name and points the contact row at it. After all six
 * tables it deletes every position no contact table still uses. The count from init is the
 * denominator for progress, which the worker posts to the event thread after each row. Closing the
 * dialog sets a flag the row loop checks, and a final rollback discards anything not yet
 * committed.
 */
package com.welrira.axiom;

import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;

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

/******************************************************************************
* The UpdateContactPositions class updates contact positions held in the database.
******************************************************************************/
class UpdateContactPositions
{
  /**
   * Sum of the row counts of all six contact tables, set by init; setProgress divides by it, so it
   * must cover the same tables the worker walks.
   */
  private int numberOfRecords = 0;
  /**
   * Rows handled so far across all tables, including rows with no position, so at the end it
   * equals numberOfRecords if the tables did not change meanwhile.
   */
  private int recordCount = 0;
  /**
   * Number of handled rows between intermediate commits in the worker loop.
   */
  private int commitRate = 100;
  /**
   * Assigned only when the dialog opens, so it stays null if the window closes before that.
   */
  private UpdateContactPositionsThread updateContactPositionsThread = null;
  /**
   * Progress window; the worker disposes it on success and updateContactPositionsException
   * disposes it on failure.
   */
  private EscapeDialog dialog;
  private JProgressBar progressBar;
  private JLabel progressLabel;

  /**************************************************************************
  * Constructor method.
  **************************************************************************/
  UpdateContactPositions() throws Exception
  {
    // A failure while counting leaves the constructor unchanged before the dialog is built, so no
    // worker thread is ever started.
    try
    {
      init();
    }
    catch (Exception e)
    {
      throw e;
    }

    progressDialog();
  }

  /**************************************************************************
  * Count the contact records to be processed.
  **************************************************************************/
  private void init() throws Exception
  {
    String query;
    ResultSet resultSet;
    int numRecords;

    // Reset before summing so a repeated call does not add to an old total.
    numberOfRecords = 0;
    // Each try block below runs the query set by the block before it and then sets the next
    // table's query, so the blocks must stay in this order; with counts 120, 30, 0, 5, 0, 45 the
    // total is 200.
    query = " select count(*) from\t tblCustomerContact";

    try
    {
      resultSet = DatabaseManager.executeQuery("db_statement",query);

      // A count query returns one row; the guard only protects against an empty result, which
      // would add nothing.
      if (resultSet.next())
      {
        numRecords = resultSet.getInt(1);
        numberOfRecords = numberOfRecords + numRecords;
      }

      resultSet.close();
      query = " select count(*) from\t tblCourierContact";
    }
    catch(SQLException ex)
    {
      // The SQLException becomes a plain Exception whose message carries the SQL state and vendor
      // error code, which is the form every database failure in this class takes.
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }

    try
    {
      resultSet = DatabaseManager.executeQuery("db_statement",query);

      if (resultSet.next())
      {
        numRecords = resultSet.getInt(1);
        numberOfRecords = numberOfRecords + numRecords;
      }

      resultSet.close();
      query = " select count(*) from\t tblSupplierContact";
    }
    catch(SQLException ex)
    {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }

    try
    {
      resultSet = DatabaseManager.executeQuery("db_statement",query);

      if (resultSet.next())
      {
        numRecords = resultSet.getInt(1);
        numberOfRecords = numberOfRecords + numRecords;
      }

      resultSet.close();
      query = " select count(*) from\t tblShippingCompanyContact";
    }
    catch(SQLException ex)
    {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }

    try
    {
      resultSet = DatabaseManager.executeQuery("db_statement",query);

      if (resultSet.next())
      {
        numRecords = resultSet.getInt(1);
        numberOfRecords = numberOfRecords + numRecords;
      }

      resultSet.close();
      query = " select count(*) from\t tblPalletServiceCompanyContact";
    }
    catch(SQLException ex)
    {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }

    try
    {
      resultSet = DatabaseManager.executeQuery("db_statement",query);

      if (resultSet.next())
      {
        numRecords = resultSet.getInt(1);
        numberOfRecords = numberOfRecords + numRecords;
      }

      resultSet.close();
      query = " select count(*) from\t tblWarehouseContact";
    }
    catch(SQLException ex)
    {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }

    try
    {
      resultSet = DatabaseManager.executeQuery("db_statement",query);

      if (resultSet.next())
      {
        numRecords = resultSet.getInt(1);
        numberOfRecords = numberOfRecords + numRecords;
      }

      resultSet.close();
    }
    catch(SQLException ex)
    {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }
  }

  /**************************************************************************
  * Show the progress dialog.
  **************************************************************************/
  private void progressDialog()
  {
    JPanel progressPanel;
    JPanel labelPanel;
    Box detailBox;
    Box progressBox;
    Box labelBox;
    Dimension screenSize;
    Dimension dialogSize;

    // The dialog is owned by the application frame so it is placed over it.
    dialog = new EscapeDialog(Params.frame,"Updating Contact Positions",true);

    // The worker is started from windowOpened rather than here, so the dialog, progressBar and
    // progressLabel fields are all assigned before the thread writes to them.
    dialog.addWindowListener(new WindowAdapter()
    {
      public void windowOpened(WindowEvent e)
      {
        updateContactPositionsThread = new UpdateContactPositionsThread();
        updateContactPositionsThread.start();
      }

      public void windowClosing(WindowEvent e)
      {
        // The thread field is only set in windowOpened, so a close before opening finds null.
        if (updateContactPositionsThread != null)
        {
          // Cancelling only sets a flag; the worker sees it after finishing the row it is on and
          // then commits.
          updateContactPositionsThread.cancel();
        }
      }
    });

    // Range 0 to 100 matches the whole-number percentage computed in setProgress.
    progressBar = new JProgressBar(JProgressBar.HORIZONTAL,0,100);
    progressBar.setPreferredSize(new Dimension(400,25));
    progressBar.setStringPainted(true);
    // A single space gives the label a height before the first progress text arrives.
    progressLabel = new JLabel(" ");
    progressLabel.setFont(progressLabel.getFont().deriveFont(Params.applicationFontStyle));
    progressLabel.setForeground(Color.black);
    progressPanel = new JPanel();
    progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,5));
    progressPanel.add(progressBar);
    labelPanel = new JPanel();
    labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    labelPanel.add(progressLabel);
    detailBox = Box.createVerticalBox();
    progressBox = Box.createHorizontalBox();
    labelBox = Box.createHorizontalBox();
    progressBox.add(progressPanel);
    labelBox.add(labelPanel);
    detailBox.add(progressBox);
    detailBox.add(Box.createVerticalStrut(10));
    detailBox.add(labelBox);
    dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    dialog.getContentPane().add(detailBox);
    dialog.pack();

    // Centres the dialog, clamping its size to the screen first; for example a 420 by 80 dialog on
    // a 1920 by 1080 screen is placed at 750, 500.
    screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    dialogSize = dialog.getSize();
    if (dialogSize.height > screenSize.height)
    {
      // An oversized dialog is treated as half the screen height, only for the centring
      // arithmetic; the dialog itself is not resized.
      dialogSize.height = screenSize.height / 2;
    }
    if (dialogSize.width > screenSize.width)
    {
      dialogSize.width = screenSize.width;
    }
    dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);

    dialog.setVisible(true);
  }

  /**************************************************************************
  * Set update progress.
  **************************************************************************/
  private void setProgress()
  {
    // Percentage of rows handled, rounded to the nearest whole number; for example 1 of 3 rows
    // gives 33.33, which rounds to 33, and 250 of 1000 gives 25.
    Double progressPct = new Double(Math.round(((double) recordCount / (double) numberOfRecords) * 100));
    final int progress = progressPct.intValue();

    // Uses the default locale's grouping, so in an English locale 12345 shows as 12,345.
    NumberFormat numberFormat = NumberFormat.getInstance();
    // Both values are computed on the worker thread and captured in final locals, so the runnable
    // shows a consistent snapshot even if recordCount moves on.
    final String labelText = "    " + numberFormat.format(recordCount) + " records processed [out of " + numberFormat.format(numberOfRecords) + "]";
    // This method is called from the worker thread, so the Swing components are updated on the
    // event dispatch thread instead.
    EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        progressBar.setValue(progress);
        progressBar.setString(progress + "%");
        progressLabel.setText(labelText);
      }
    });
  }

  /**************************************************************************
  * Close the progress dialog and show the exception message.
  **************************************************************************/
  private void updateContactPositionsException(String exceptionMessage, String exceptionTitle)
  {
    // Called from the worker's catch block, so the message box and disposal are queued on the
    // event thread; the dialog is only disposed after the user dismisses the message.
    EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
        dialog.dispose();
      }
    });
  }

  /**************************************************************************
  * Update contact positions.
  **************************************************************************/
  class UpdateContactPositionsThread extends Thread
  {
    /**
     * Volatile because cancel is called on the event thread while run reads the flag on the worker
     * thread.
     */
    private volatile boolean keepRunning = true;
    /**
     * Not reset between tables or at each table's final commit, so the commit cadence runs across
     * tables; with 150 rows in the first table it commits at row 100 and at the table's end, then
     * commits again after 50 rows of the next table.
     */
    private int commitCount = 0;

    /************************************************************************
    * Execution of the thread.
    ************************************************************************/
    public void run()
    {
      // Tables are processed in the same order init counted them; the deletion runs last so it
      // sees every contact already repointed.
      try
      {
        updateContactPositions("tblCustomerContact","CustomerID");
        updateContactPositions("tblCourierContact","CourierID");
        updateContactPositions("tblSupplierContact","SupplierID");
        updateContactPositions("tblShippingCompanyContact","ShippingCompanyID");
        updateContactPositions("tblPalletServiceCompanyContact","PalletServiceCompanyID");
        updateContactPositions("tblWarehouseContact","WarehouseID");
        deleteUnusedContactPositions();
        // Disposed here only on success; on failure updateContactPositionsException disposes it
        // after showing the error.
        dialog.dispose();
      }
      catch (Exception e)
      {
        updateContactPositionsException(e.getMessage(), "Error");
      }
      finally
      {
        try
        {
          // Discards whatever was done since the last commit, for example rows updated before an
          // exception; any failure of the rollback itself is ignored so it cannot hide the
          // original error.
          DatabaseManager.rollback("db");
        }
        catch (Exception e)
        {
        }
      }
    }

    /************************************************************************
    * Cancel the update.
    ************************************************************************/
    public void cancel()
    {
      // The row loop checks this after each row, breaks, and then commits what it has done.
      keepRunning = false;
    }

    /************************************************************************
    * Update contact positions.
    ************************************************************************/
    private void updateContactPositions(String tableName, String keyFieldName) throws Exception
    {
      String query;
      ResultSet resultSet;
      int keyFieldID;
      int contactID;
      int contactPositionID;
      int newContactPositionID;
      String contactPositionName;
      String contactPositionQuery;
      ResultSet contactPositionResultSet;
      String saveStatement;

      try
      {
        // The key field and ContactID are read so the update below can target just this contact
        // row.
        query = " select " + keyFieldName + ", "
              + "       ContactID, "
              + "       ContactPositionID "
              + "from   " + tableName;

        // The outer rows are read under a different statement name from the lookups and updates
        // issued inside the loop, keeping this result set separate from them.
        resultSet = DatabaseManager.executeQuery("db_statement2", query);

        while (resultSet.next())
        {
          keyFieldID = resultSet.getInt(1);
          contactID = resultSet.getInt(2);
          contactPositionID = resultSet.getInt(3);

          // An ID of 0 is taken as having no position; such rows change nothing but are still
          // counted for progress and commits.
          if (contactPositionID != 0)
          {
            // Stays empty if no position row has this ID, and the empty name is still passed on to
            // checkContactPosition.
            contactPositionName = "";
            contactPositionQuery = " select Name "
                                 + "from   tblContactPosition "
                                 + "where  ID = " + contactPositionID;

            contactPositionResultSet = DatabaseManager.executeQuery("db_statement3", contactPositionQuery);

            if (contactPositionResultSet.next())
            {
              contactPositionName = contactPositionResultSet.getString(1);

              if (contactPositionName != null)
              {
                // Trimmed so the exact matches in checkContactPosition are not defeated by
                // surrounding spaces.
                contactPositionName = contactPositionName.trim();
              }
            }

            contactPositionResultSet.close();
            // A null name keeps the current ID; otherwise the ID of the mapped name is returned,
            // created if needed.
            newContactPositionID = (contactPositionName == null) ? contactPositionID : checkContactPosition(contactPositionID,contactPositionName);

            // Rows are only written when the ID changes; for example a contact on position 7 named
            // Account Manager, mapped to Sales with ID 3, is updated to 3.
            if (newContactPositionID != contactPositionID)
            {
              saveStatement = " update " + tableName + " "
                            + "set    ContactPositionID = " + newContactPositionID + " "
                            + "where  " + keyFieldName + " = " + keyFieldID + " "
                            + "and    ContactID = " + contactID;

              DatabaseManager.executeUpdate("db_statement", saveStatement);
            }
          }

          // Commit changes every commitRate records.
          commitCount++;

          if (commitCount == commitRate)
          {
            DatabaseManager.commit("db");
            commitCount = 0;
          }

          // Counted whether or not the row had a position, matching the plain row counts taken in
          // init.
          recordCount++;
          setProgress();

          // Checked only after the current row is fully handled and counted, so cancelling never
          // leaves a row half done.
          if (! keepRunning)
          {
            break;
          }

          // Pauses for the smallest requested interval between rows, giving other threads a chance
          // to run during a long pass.
          sleep(0,1);
        }

        resultSet.close();
        // Commits rows left over after the last intermediate commit, including when the loop ended
        // early through cancel.
        DatabaseManager.commit("db");
      }
      catch(SQLException ex)
      {
        // Only SQL failures roll back here before being wrapped; other exceptions pass straight up
        // and are rolled back by the finally block in run.
        try
        {
          DatabaseManager.rollback("db");
        }
        catch (Exception e)
        {
        }
      
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
    }

    /************************************************************************
    * Check whether a contact position should be changed.
    ************************************************************************/
    private int checkContactPosition(int contactPositionID, String contactPositionName) throws Exception
    {
      // Defaults to the current ID and name, so a name not in the list below keeps its own name
      // but is still resolved through the lookup by name.
      int newContactPositionID = contactPositionID;
      String newContactPositionName = contactPositionName;
      String query;
      ResultSet resultSet;
      boolean exists;
      String saveStatement;

      // Every test compares the original trimmed name, exactly and case-sensitively, rather than
      // the already-mapped one, so mappings never chain; for example Accounts Department becomes
      // Accounts and Bartender stays Bartender.
      if (contactPositionName.equals("Account Manager"))
      {
        newContactPositionName = "Sales";
      }

      if (contactPositionName.equals("Accounts"))
      {
        newContactPositionName = "Accounts";
      }

      if (contactPositionName.equals("Accounts Department"))
      {
        newContactPositionName = "Accounts";
      }

      if (contactPositionName.equals("Accounts/Purchase Ledger Clerk"))
      {
        newContactPositionName = "Accounts";
      }

      if (contactPositionName.equals("ARC Queries"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Assistant Buyer"))
      {
        newContactPositionName = "Buyer";
      }

      if (contactPositionName.equals("Bar Manager"))
      {
        newContactPositionName = "Bar Manager";
      }

      if (contactPositionName.equals("Bartender"))
      {
        newContactPositionName = "Bartender";
      }

      if (contactPositionName.equals("Bond Administration Manager"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Buyer"))
      {
        newContactPositionName = "Buyer";
      }

      if (contactPositionName.equals("Buyer, Wines and Spirits"))
      {
        newContactPositionName = "Buyer";
      }

      if (contactPositionName.equals("Buying Team Administration Assistant"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("CEO"))
      {
        newContactPositionName = "CEO";
      }

      if (contactPositionName.equals("Chief Financial Officer"))
      {
        newContactPositionName = "CFO";
      }

      if (contactPositionName.equals("Collection Requests"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Commercial Finance Manager"))
      {
        newContactPositionName = "Accounts";
      }

      if (contactPositionName.equals("Cost Controller & Purchasing Manager"))
      {
        newContactPositionName = "Purchasing";
      }

      if (contactPositionName.equals("Customer Account Manager"))
      {
        newContactPositionName = "Sales";
      }

      if (contactPositionName.equals("Customer Services"))
      {
        newContactPositionName = "Customer Service";
      }

      if (contactPositionName.equals("Customer Services Manager"))
      {
        newContactPositionName = "Customer Service";
      }

      if (contactPositionName.equals("Deep Sea Operations"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Delivery Requests & Queries"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Empress of Events"))
      {
        newContactPositionName = "Events";
      }

      if (contactPositionName.equals("European Groupage Manager"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("European Groupage/French Full Load Manager"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Eurpoean Imports"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Events"))
      {
        newContactPositionName = "Events";
      }

      if (contactPositionName.equals("Export Customer Services Rep"))
      {
        newContactPositionName = "Customer Service";
      }

      if (contactPositionName.equals("Export Operator"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Export Operator"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Export Supervisor"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("F&B Director"))
      {
        newContactPositionName = "Group Bar Manager";
      }

      if (contactPositionName.equals("Floor Manager"))
      {
        newContactPositionName = "Group Bar Manager";
      }

      if (contactPositionName.equals("Founder"))
      {
        newContactPositionName = "Owner/Founder";
      }

      if (contactPositionName.equals("General Manager"))
      {
        newContactPositionName = "General Manager";
      }

      if (contactPositionName.equals("Goods In Pre-advices & Queries"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Goods In Supervisor"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Goods In/Out Supervisor, Fonthill"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Goods Out Supervisor"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Group Bar Manager"))
      {
        newContactPositionName = "Group Bar Manager";
      }

      if (contactPositionName.equals("Group Beverage Manager"))
      {
        newContactPositionName = "Group Bar Manager";
      }

      if (contactPositionName.equals("Group Operations Manager"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Head of Buying & Merchandising"))
      {
        newContactPositionName = "Buyer";
      }

      if (contactPositionName.equals("Head of Marketing"))
      {
        newContactPositionName = "PR/Marketing";
      }

      if (contactPositionName.equals("Head of Operations"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Hixter Events Manager"))
      {
        newContactPositionName = "Events";
      }

      if (contactPositionName.equals("Imports Coordinator"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Internal Stock Transfers & Queries"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Joint Managing director"))
      {
        newContactPositionName = "Managing Director";
      }

      if (contactPositionName.equals("Logistics"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Logistics Executive"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Managing Director"))
      {
        newContactPositionName = "Managing Director";
      }

      if (contactPositionName.equals("Marketing Director"))
      {
        newContactPositionName = "Marketing Director";
      }

      if (contactPositionName.equals("Marketing Projects Manager"))
      {
        newContactPositionName = "PR/Marketing";
      }

      if (contactPositionName.equals("National Account Manager"))
      {
        newContactPositionName = "National Account Manager";
      }

      if (contactPositionName.equals("NPD Coordinator"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Office Administration Manager"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Office Manager"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Online Content Executive"))
      {
        newContactPositionName = "PR/Marketing";
      }

      if (contactPositionName.equals("Operations Clerk"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Operations Director"))
      {
        newContactPositionName = "Operations Director";
      }

      if (contactPositionName.equals("Operations Manaager"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Operations Manager"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Operations Manager, Fonthill"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Owner"))
      {
        newContactPositionName = "Owner/Founder";
      }

      if (contactPositionName.equals("P&L Operations Supervisor"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Purchasing"))
      {
        newContactPositionName = "Purchasing";
      }

      if (contactPositionName.equals("Purchasing Administrator"))
      {
        newContactPositionName = "Purchasing";
      }

      if (contactPositionName.equals("Purchasing Manager"))
      {
        newContactPositionName = "Purchasing";
      }

      if (contactPositionName.equals("Retail Manager & Events Ordaniser"))
      {
        newContactPositionName = "Events";
      }

      if (contactPositionName.equals("Sales"))
      {
        newContactPositionName = "Sales";
      }

      if (contactPositionName.equals("Sales and Marketing Director"))
      {
        newContactPositionName = "Sales Director";
      }

      if (contactPositionName.equals("Sales and Purchaing Director"))
      {
        newContactPositionName = "Sales Director";
      }

      if (contactPositionName.equals("Sales and Purchasing Director"))
      {
        newContactPositionName = "Sales Director";
      }

      if (contactPositionName.equals("Sales Director"))
      {
        newContactPositionName = "Sales Director";
      }

      if (contactPositionName.equals("Shop manager"))
      {
        newContactPositionName = "Store Manager";
      }

      if (contactPositionName.equals("Sipping Services Hero"))
      {
        newContactPositionName = "Events";
      }

      if (contactPositionName.equals("Site Manager"))
      {
        newContactPositionName = "General Manager";
      }

      if (contactPositionName.equals("Spirits Buyer"))
      {
        newContactPositionName = "Buyer";
      }

      if (contactPositionName.equals("Stock Controller"))
      {
        newContactPositionName = "Purchasing";
      }

      if (contactPositionName.equals("Stock Ordering Co-ordinator"))
      {
        newContactPositionName = "Purchasing";
      }

      if (contactPositionName.equals("Supply Chain Manager"))
      {
        newContactPositionName = "Purchasing";
      }

      if (contactPositionName.equals("Team Leader - Europe & Middle East"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Transport"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("Transport Manager"))
      {
        newContactPositionName = "Operations";
      }

      if (contactPositionName.equals("VP Procurement and Supply"))
      {
        newContactPositionName = "Buyer";
      }

      if (contactPositionName.equals("Wholesale Purchasing Manager"))
      {
        newContactPositionName = "Buyer";
      }

      // Set only when a position with the target name is found; decides below whether a new row
      // must be inserted.
      exists = false;

      // The target name is passed through StringManager.SQLStringFormat before being placed inside
      // the quoted literal.
      query = " select ID "
            + "from   tblContactPosition "
            + "where  Name = '" + StringManager.SQLStringFormat(newContactPositionName) + "'";

      try
      {
        resultSet = DatabaseManager.executeQuery("db_statement3", query);

        // If several positions share the name, only the first row returned is used, so every
        // contact with that name is moved onto the same ID.
        if (resultSet.next())
        {
          newContactPositionID = resultSet.getInt(1);
          exists = true;
        }

        resultSet.close();
      }
      catch(SQLException ex)
      {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }

      if (! exists)
      {
        // A new ID comes from IDGenerator for the position table; the insert is not committed here
        // but with the calling table's commits, so a later rollback also removes it.
        newContactPositionID = (int) IDGenerator.getID("tblContactPosition","ID");

        saveStatement = " insert into tblContactPosition "
                      + "  (ID, "
                      + "   Name) "
                      + "values (" + newContactPositionID + ","
                      + "'" + StringManager.SQLStringFormat(newContactPositionName) + "')";

        try
        {
          DatabaseManager.executeUpdate("db_statement", saveStatement);
        }
        catch(SQLException ex)
        {
          throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
      }
      // Returns either the ID of an existing position with the target name or the newly inserted
      // one; it equals the input only when that position already has the target name.
      return newContactPositionID;
    }

    /************************************************************************
    * Delete redundant contact positions.
    ************************************************************************/
    private void deleteUnusedContactPositions() throws Exception
    {
      String query;
      ResultSet resultSet;
      int contactPositionID;
      String usageQuery;
      ResultSet usageResultSet;
      String saveStatement;
      // Comma-separated IDs of unused positions, such as 4,9,12, built while scanning and removed
      // in one statement at the end.
      String deleteIDs = "";
      boolean used;

      query = " select ID "
            + "from   tblContactPosition";

      try
      {
        // The outer scan again uses its own statement name while each usage check uses another.
        resultSet = DatabaseManager.executeQuery("db_statement2", query);

        while (resultSet.next())
        {
          contactPositionID = resultSet.getInt(1);
          // Each of the six contact tables is checked in turn, and checks stop at the first table
          // that references this ID.
          used = false;

          // Only whether any row exists matters, so a constant is selected instead of real
          // columns.
          usageQuery = " select 0 "
                     + "from   tblCustomerContact "
                     + "where  ContactPositionID = " + contactPositionID;

          usageResultSet = DatabaseManager.executeQuery("db_statement3", usageQuery);

          if (usageResultSet.next())
          {
            used = true;
          }

          usageResultSet.close();

          if (! used)
          {
            usageQuery = " select 0 "
                       + "from   tblCourierContact "
                       + "where  ContactPositionID = " + contactPositionID;

            usageResultSet = DatabaseManager.executeQuery("db_statement3", usageQuery);

            if (usageResultSet.next())
            {
              used = true;
            }

            usageResultSet.close();
          }

          if (! used)
          {
            usageQuery = " select 0 "
                       + "from   tblSupplierContact "
                       + "where  ContactPositionID = " + contactPositionID;

            usageResultSet = DatabaseManager.executeQuery("db_statement3", usageQuery);

            if (usageResultSet.next())
            {
              used = true;
            }

            usageResultSet.close();
          }

          if (! used)
          {
            usageQuery = " select 0 "
                        + "from   tblShippingCompanyContact "
                        + "where  ContactPositionID = " + contactPositionID;

            usageResultSet = DatabaseManager.executeQuery("db_statement3", usageQuery);

            if (usageResultSet.next())
            {
              used = true;
            }

            usageResultSet.close();
          }

          if (! used)
          {
            usageQuery = " select 0 "
                       + "from   tblPalletServiceCompanyContact "
                       + "where  ContactPositionID = " + contactPositionID;

            usageResultSet = DatabaseManager.executeQuery("db_statement3", usageQuery);

            if (usageResultSet.next())
            {
              used = true;
            }

            usageResultSet.close();
          }

          if (! used)
          {
            usageQuery = " select 0 "
                       + "from   tblWarehouseContact "
                       + "where  ContactPositionID = " + contactPositionID;

            usageResultSet = DatabaseManager.executeQuery("db_statement3", usageQuery);

            if (usageResultSet.next())
            {
              used = true;
            }

            usageResultSet.close();
          }

          if (! used)
          {
            // The comma goes before every ID except the first, so the list has no leading or
            // trailing comma.
            if (! deleteIDs.equals(""))
            {
              deleteIDs = deleteIDs + ",";
            }

            deleteIDs = deleteIDs + contactPositionID;
          }
        }

        resultSet.close();
      }
      catch(SQLException ex)
      {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }

      // Nothing is deleted or committed when every position is still referenced.
      if (! deleteIDs.equals(""))
      {
        saveStatement = " delete from tblContactPosition "
                      + "where  ID in (" + deleteIDs + ")";

        try
        {
          DatabaseManager.executeUpdate("db_statement", saveStatement);
          // The deletion is committed at once, so the rollback in run's finally block does not
          // undo it.
          DatabaseManager.commit("db");
        }
        catch(SQLException ex)
        {
          try
          {
            // A failed delete is rolled back, and a failure of the rollback itself is ignored
            // before the original error is rethrown.
            DatabaseManager.rollback("db");
          }
          catch (Exception e)
          {
          }

          throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
      }
    }
  }
}
