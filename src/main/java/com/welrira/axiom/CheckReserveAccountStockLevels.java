/*
 * Audits stock held in reserve-account warehouses by rebuilding each stock item's expected bottle
 * count from transfer-order and sales-order history and printing any item whose stored total
 * differs. The constructor loads the warehouse list into a combo box with parallel ID and name
 * vectors, then builds and shows the dialog. Start launches the inner worker thread, whose init
 * counts the matching stock rows and fails on zero, and whose main loop walks the same rows,
 * queues progress updates to the event thread and disposes the dialog when it returns. Cancel, or
 * closing the window, clears the worker's volatile flag, which the loop checks once per stock row.
 */
package com.welrira.axiom;

import com.welrira.textfields.FormattedTextField;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

public class CheckReserveAccountStockLevels {
    /**
     * Row count from the worker's init count query; setProgress divides by it, and init throws on
     * zero so the scan does not start with a zero divisor.
     */
    private int              numberOfRecords = 0;
    /**
     * Stock rows processed so far, incremented on the worker thread and read by setProgress on the
     * event thread.
     */
    private int              recordCount      = 0;
    private EscapeDialog    dialog;
    private JProgressBar     progressBar;
    private JLabel           progressLabel;

    /**
     * Item index 0 is a blank entry meaning all warehouses; every entry lines up by index with
     * warehouseIDs and warehouseNames.
     */
    private JComboBox        warehouseParam    = new JComboBox<>();
    /**
     * Optional product code filter; empty text leaves products unfiltered.
     */
    private FormattedTextField        productCodeParam = new FormattedTextField(6);

    //Vectors to hold the Warehouse IDs and Names
    private Vector<Integer>   warehouseIDs      = new Vector<>();
    private Vector<String>    warehouseNames    = new Vector<>();

    private JButton           start            = new JButton("Start");
    private JButton           cancel           = new JButton("Cancel");

    /**
     * Stays null until Start is first pressed, which is why the window listeners test it before
     * cancelling.
     */
    private CheckReserveAccountStockLevelsThread checkReserveAccountStockLevelsThread = null;

    /**
     * A failed warehouse load is reported but the dialog is still built, leaving only the blank
     * entry to choose.
     */
    public CheckReserveAccountStockLevels() {
        try {
            getWarehouses();
        }

        catch (Exception ex) {
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        createDialog();
    }

    private void createDialog() {
        dialog = new EscapeDialog(Params.frame, "Check Reserve Account Stock Levels", true);

        dialog.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
            }

            // Closing the window clears the worker's flag so it stops after the stock row it is
            // on; the thread itself is not interrupted.
            public void windowClosing(WindowEvent e) {
                if (checkReserveAccountStockLevelsThread != null) {
                    checkReserveAccountStockLevelsThread.cancel();
                }
            }

            public void windowClosed(WindowEvent e) {
                if (checkReserveAccountStockLevelsThread != null) {
                    checkReserveAccountStockLevelsThread.cancel();
                }
            }
        });

        warehouseParam.setEditable(false);
        warehouseParam.setBackground(Color.white);
        warehouseParam.setFont(warehouseParam.getFont().deriveFont(Font.PLAIN));

        productCodeParam.setFormatStyle((byte) 0);

        // The 0 to 100 range matches the percentage computed in setProgress.
        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        progressBar.setPreferredSize(new Dimension(400, 25));
        progressBar.setStringPainted(true);

        progressLabel = new JLabel(" ");
        progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
        progressLabel.setForeground(Color.black);

        start.addActionListener(new ActionListener() {
                                         public void actionPerformed(ActionEvent ae) {
                                             try {
                                                 // Start is disabled and Cancel enabled for the run;
                                                 // a failure to launch the thread restores both and
                                                 // shows the message.
                                                 start.setEnabled(false);
                                                 cancel.setEnabled(true);

                                                 checkReserveAccountStockLevelsThread = new CheckReserveAccountStockLevelsThread();
                                                 checkReserveAccountStockLevelsThread.start();
                                             }

                                             catch (Exception ex) {
                                                 start.setEnabled(true);
                                                 cancel.setEnabled(false);

                                                 JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                                             }
                                         }
                                     });

        cancel.setEnabled(false);
        cancel.addActionListener(new ActionListener() {
                                         public void actionPerformed(ActionEvent ae) {
                                             // Only sets the flag; the worker notices it once per
                                             // stock row, then returns normally and disposes the
                                             // dialog.
                                             checkReserveAccountStockLevelsThread.cancel();
                                         }
                                     });

        JPanel warehousePanel = new JPanel();
        warehousePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        warehousePanel.add(warehouseParam);

        JPanel productCodePanel = new JPanel();
        productCodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        productCodePanel.add(productCodeParam);

        JPanel labelsPanel = new JPanel();
        labelsPanel.setLayout(new GridLayout(2, 0, 0, 7));
        labelsPanel.add(new JLabel("Warehouse: "));
        labelsPanel.add(new JLabel("Product code: "));

        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new GridLayout(2, 0, 0, 3));
        fieldsPanel.add(warehousePanel);
        fieldsPanel.add(productCodePanel);

        JPanel paramPanel = new JPanel();
        paramPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        paramPanel.add(labelsPanel);
        paramPanel.add(fieldsPanel);

        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        progressPanel.add(progressBar);

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        labelPanel.add(progressLabel);

        Box detailBox      = Box.createVerticalBox();
        Box paramBox      = Box.createHorizontalBox();
        Box progressBox   = Box.createHorizontalBox();
        Box labelBox      = Box.createHorizontalBox();

        paramBox.add(paramPanel);
        progressBox.add(progressPanel);
        labelBox.add(labelPanel);

        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(paramBox);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(progressBox);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(labelBox);

        detailBox.setBorder(new EmptyBorder(5, 5, 0, 5));

        JPanel controlPanel = new JPanel();

        controlPanel.setLayout(new GridLayout(2, 0, 0, 10));
        controlPanel.add(start);
        controlPanel.add(cancel);

        controlPanel.setBorder(new EmptyBorder(33, 0, 33, 5));

        dialog.getContentPane().add(detailBox, BorderLayout.CENTER);
        dialog.getContentPane().add(controlPanel, BorderLayout.EAST);

        dialog.pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize   = dialog.getSize();

        // A dialog taller than the screen is treated as half the screen height and a wider one as
        // the screen width, only for centring; the dialog's actual size is unchanged.
        if (dialogSize.height > screenSize.height) {
            dialogSize.height = screenSize.height / 2;
        }

        if (dialogSize.width > screenSize.width) {
            dialogSize.width = screenSize.width;
        }

        // For example, on a 1920 by 1080 screen a 520 by 200 dialog is placed at (700, 440).
        dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);

        dialog.setVisible(true);
    }

    private void getWarehouses() throws Exception {
        // Clears all three collections together so they stay index-aligned when refilled.
        warehouseParam.removeAllItems();
        warehouseIDs.removeAllElements();
        warehouseNames.removeAllElements();

        // The blank entry pairs with ID 0 and an empty name, so index 0 means no warehouse filter.
        warehouseParam.addItem("");
        warehouseIDs.addElement(new Integer(0));
        warehouseNames.addElement("");

        // Lists only reserve-account warehouses, ordered by name, which sets the combo order.
        String query = " select ID,\t Name from\t tblWarehouse where  ReserveAccount = 'T' order by Name";

        try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            while (resultSet.next()) {
                int warehouseID     = resultSet.getInt(1);

                String warehouseName = resultSet.getString(2);

                // Names are trimmed before storing so the lookup in getWarehouseID compares the
                // same text the combo shows.
                if (warehouseName != null) {
                    warehouseName = warehouseName.trim();
                }

                warehouseParam.addItem(warehouseName);
                warehouseIDs.addElement(new Integer(warehouseID));
                warehouseNames.addElement(warehouseName);
            }

            resultSet.close();
        }

        catch (SQLException ex) {
            // SQL errors are rethrown with SQL state and vendor error code so the constructor's
            // message box shows them.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // Keeps the width the entries need but forces a 21 pixel height.
        warehouseParam.setPreferredSize(new Dimension((int) warehouseParam.getPreferredSize().getWidth(), 21));
    }

    /**
     * Linear search by name: returns the ID of the first matching entry, so duplicate names
     * resolve to the earliest one, and 0 when nothing matches or the blank entry is passed.
     */
    private int getWarehouseID(String warehouseName) {
        int warehouseID = 0;

        for (int i = 0; i < warehouseNames.size(); i++) {
            if (warehouseName.equals(warehouseNames.elementAt(i))) {
                warehouseID = warehouseIDs.elementAt(i).intValue();

                break;
            }
        }

        return warehouseID;
    }

    private void setProgress() {
        // Percentage rounded to a whole number; for example 3 of 8 rows gives 37.5, rounded to 38,
        // shown as 38% with the bar at 38.
        Double progressPct = new Double(Math.round(((double) recordCount / (double) numberOfRecords) * 100));
        int progress = progressPct.intValue();

        progressBar.setValue(progress);
        progressBar.setString(progress + "%");

        NumberFormat numberFormat = NumberFormat.getInstance();
        // NumberFormat uses the default locale's grouping, so 12345 may show as 12,345.
        progressLabel.setText("    " + numberFormat.format(recordCount) + " records exported" + " [out of " + numberFormat.format(numberOfRecords) + "]");
    }

    private void updateComplete() {
    }

    /**
     * Callable from the worker thread; the message box is shown later on the event dispatch
     * thread.
     */
    public void threadException(final String exceptionMessage, final String exceptionTitle) {
        EventQueue.invokeLater(new Runnable() {
                                         public void run() {
                                             JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
                                         }
                                     });
    }

    /**
     * Worker that runs the audit off the event thread; its keepRunning flag is volatile so a
     * cancel set from the event thread becomes visible to it.
     */
    class CheckReserveAccountStockLevelsThread extends Thread {
        private volatile boolean keepRunning = true;

        public void run() {
            try {
                // init must run first: it sets numberOfRecords and throws when there are no rows,
                // which skips the scan and lands in the catch below.
                init();

                checkReserveAccountStockLevels();
                // Reached after a complete scan and also after a cancel, since a cancelled scan
                // returns normally.
                dialog.dispose();
            }

            catch (Exception e) {
                // Button states are restored on the event thread, then the message is queued for
                // display.
                EventQueue.invokeLater(new Runnable() {
                                                 public void run() {
                                                     start.setEnabled(true);
                                                     cancel.setEnabled(false);
                                                 }
                                             });

                threadException(e.getMessage(), "Error");
            }
        }

        public void cancel() {
            keepRunning = false;
        }

        private void init() throws Exception {
            // Counts the same joined stock rows the scan will walk, so the progress percentage is
            // measured against the rows actually visited.
            String countQuery = " select count(*) from   (tblStock left join tblProduct on     tblProduct.ID = tblStock.ProductID) left join tblWarehouse on     tblWarehouse.ID = tblStock.WarehouseID";

            // The clause starts with the reserve-account test, so each optional filter is appended
            // with and; selected index 0 is the blank all-warehouses entry, so only a real
            // selection adds a warehouse filter.
            String whereClause = " where  tblWarehouse.ReserveAccount = 'T'";

            // Warehouse
            if (warehouseParam.getSelectedIndex() > 0) {
                if (whereClause == null) {
                    whereClause = " where\t tblStock.WarehouseID = " + getWarehouseID((String) warehouseParam.getSelectedItem());
                }

                whereClause += " and\t tblStock.WarehouseID = " + getWarehouseID((String) warehouseParam.getSelectedItem());
            }

            // Product code
            if (!productCodeParam.getText().equals("")) {
                if (whereClause == null) {
                    whereClause = " where\t tblProduct.ProductCode = '" + productCodeParam.getText().replace("'", "''") + "'";
                } else {
                    // Single quotes in the code are doubled before being embedded in the SQL
                    // literal, so O'Hare becomes O''Hare.
                    whereClause += " and\t tblProduct.ProductCode = '" + productCodeParam.getText().replace("'", "''") + "'";
                }
            }

            if (whereClause != null) {
                countQuery = countQuery + whereClause;
            }

            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", countQuery);

                if (resultSet.next()) {
                    numberOfRecords = resultSet.getInt(1);
                }

                resultSet.close();
            }

            catch (SQLException ex) {
               throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            // Zero matching rows aborts the run with a message instead of scanning.
            if (numberOfRecords == 0) {
                throw new Exception("No matching records found");
            }
        }

        private void checkReserveAccountStockLevels() throws Exception {
            try {
                // These joins and filters must match those built in init, otherwise the progress
                // total and the rows walked diverge.
                String query = " select tblStock.ID,        tblProduct.BottlesPerCase,        tblProduct.ProductCode,        tblWarehouse.Name from   (tblStock left join tblProduct on     tblProduct.ID = tblStock.ProductID) left join tblWarehouse on     tblWarehouse.ID = tblStock.WarehouseID";

                String whereClause = " where  tblWarehouse.ReserveAccount = 'T'";

                // Warehouse
                if (warehouseParam.getSelectedIndex() > 0) {
                    if (whereClause == null) {
                        whereClause = " where\t tblStock.WarehouseID = " + getWarehouseID((String) warehouseParam.getSelectedItem());
                    }

                    whereClause += " and\t tblStock.WarehouseID = " + getWarehouseID((String) warehouseParam.getSelectedItem());
                }

                // Product code
                if (!productCodeParam.getText().equals("")) {
                    if (whereClause == null) {
                        whereClause = " where\t tblProduct.ProductCode = '" + productCodeParam.getText().replace("'", "''") + "'";
                    } else {
                        whereClause += " and\t tblProduct.ProductCode = '" + productCodeParam.getText().replace("'", "''") + "'";
                    }
                }

                if (whereClause != null) {
                    query = query + whereClause;
                }

                // Each nesting level uses its own statement name, db_statement2 for stock rows,
                // db_statement3 for items and db_statement4 for the per-item lookups, and each
                // db_statement4 result set is closed before the next query reuses that name.
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);

                while (resultSet.next()) {
                    long stockID = resultSet.getLong(1);
                    int bottlesPerCase = resultSet.getInt(2);
                    String productCode = resultSet.getString(3);
                    String warehouseName = resultSet.getString(4);

                    // Only stock items with bottles remaining are checked.
                    String query2 = " select ID,        RotationNumber,        WholeCases,        LooseBottles,        TotalBottles from   tblStockItem where  StockID = " + stockID + " and    TotalBottles > 0";

                    ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement3", query2);

                    while (resultSet2.next()) {
                        long stockItemID = resultSet2.getLong(1);
                        String rotationNumber = resultSet2.getString(2);
                        int wholeCases = resultSet2.getInt(3);
                        int looseBottles = resultSet2.getInt(4);
                        int itemTotalBottles = resultSet2.getInt(5);

                        String transferOrderNumber = "";
                        int casesLanded = 0;
                        int bottlesLanded = 0;

                        float numCasesTaken = 0;

                        // Get the Transfer Order (if any) so that we can sort out the cases and bottles landed - if any
                        String query3 = " select tblTransferOrder.TransferOrderNumber,        tblTransferOrderItem.CasesRequested,        tblTransferOrderItem.BottlesRequested,        tblTransferOrderItem.CasesTransferred,        tblTransferOrderItem.BottlesTransferred from   tblTransferOrderItem left join tblTransferOrder on     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID where  tblTransferOrderItem.StockItemID = " + stockItemID;

                        // Only the first transfer order row for the item is used; without one,
                        // cases and bottles landed stay 0 and the expected total starts from
                        // nothing.
                        ResultSet resultSet3 = DatabaseManager.executeQuery("db_statement4", query3);

                        if (resultSet3.next()) {
                            transferOrderNumber = resultSet3.getString(1);
                            int casesRequested = resultSet3.getInt(2);
                            int bottlesRequested = resultSet3.getInt(3);
                            int casesTransferred = resultSet3.getInt(4);
                            int bottlesTransferred = resultSet3.getInt(5);

                            if ((casesTransferred == 0) && (bottlesTransferred == 0)) {
                                // If no Transfer then use the Transfer Order (planned Transfer values) to work out the starting levels of the received stock
                                casesLanded = casesRequested;
                                bottlesLanded = bottlesRequested;
                            } else {
                                // If a Transfer has taken place then use the values of how much was actually transferred to work out the starting levels of the received stock
                                casesLanded = casesTransferred;
                                bottlesLanded = bottlesTransferred;
                            }
                        }

                        resultSet3.close();

                        wholeCases = casesLanded;
                        looseBottles = bottlesLanded;
                        // Expected starting bottles; for example 10 cases and 6 bottles at 12 per
                        // case gives 126.
                        int totalBottles = (casesLanded * bottlesPerCase) + bottlesLanded;

                        // Check for any Sales Orders that include the Stock Item and work out how many cases were taken
                        query3 = " select SUM(CasesOrdered),        SUM(BottlesOrdered),        SUM(TotalBottlesReLanded) from   tblSalesOrderItem where  StockItemID = " + stockItemID;

                        resultSet3 = DatabaseManager.executeQuery("db_statement4", query3);

                        // SUM over no matching rows still returns one row, of NULLs, and getInt
                        // returns 0 for NULL, so an item with no sales orders adds nothing to the
                        // cases taken.
                        if (resultSet3.next()) {
                            int wholeCasesOrdered = resultSet3.getInt(1);
                            int looseBottlesOrdered = resultSet3.getInt(2);
                            int totalBottlesReLanded = resultSet3.getInt(3);

                            // Bottle counts become fractional cases, so 3 cases and 6 bottles at
                            // 12 per case is 3.5 cases, and 12 re-landed bottles subtract 1 case,
                            // leaving 2.5.
                            float totalCasesOrdered = wholeCasesOrdered + ((float) looseBottlesOrdered / bottlesPerCase);
                            float totalCasesReLanded = ((float) totalBottlesReLanded / bottlesPerCase);

                            // Add to the number of cases taken
                            numCasesTaken += totalCasesOrdered;

                            // and take off any cases shown on the Sales Order as being Re-landed
                            numCasesTaken -= totalCasesReLanded;
                        }

                        resultSet3.close();

                        // Check for any Transfer Orders where Stock has been transferred out and work out how many cases were transferred out
                        query3 = " select SUM(CasesTransferred),        SUM(BottlesTransferred) from   tblTransferOrderItem where  OldStockItemID = " + stockItemID;

                        // Transfers out of this item are found through OldStockItemID and added to
                        // the cases taken.
                        resultSet3 = DatabaseManager.executeQuery("db_statement4", query3);

                        if (resultSet3.next()) {
                            int wholeCasesTransferred = resultSet3.getInt(1);
                            int looseBottlesTransferred = resultSet3.getInt(2);

                            float totalCasesTransferred = wholeCasesTransferred + ((float) looseBottlesTransferred / bottlesPerCase);

                            // Add to the number of cases taken
                            numCasesTaken += totalCasesTransferred;
                        }

                        resultSet3.close();

                        // Now take off the number of cases taken
                        if (numCasesTaken != 0) {
                            // Compound subtraction narrows the float result back to int, dropping
                            // any fraction; in the running example 2.5 cases sold net of
                            // re-landing plus 1 case transferred out is 3.5 cases, so 126 - 42
                            // leaves 84.
                            totalBottles -= (numCasesTaken * bottlesPerCase);
                        }

                        // A mismatch with the stored TotalBottles is printed to standard output;
                        // matching items print nothing, so a stored total of 84 would pass
                        // silently.
                        if (totalBottles != itemTotalBottles) {
                            // Report discrepancy
                            System.out.println("Warehouse: " + warehouseName + " Product code: " + productCode + " Rotation number: " + rotationNumber + " total bottles: " + totalBottles + " Item total bottles: " + itemTotalBottles);
                        }
                    }

                    resultSet2.close();

                    // Cancellation is checked only after all items of a stock row are done;
                    // breaking here skips the count, the progress update and updateComplete.
                    if (!keepRunning) {
                        break;
                    } else {
                        recordCount++;
                        // The progress update is queued to the event thread because Swing
                        // components are touched there.
                        EventQueue.invokeLater(new Runnable() {
                                                         public void run() {
                                                             setProgress();
                                                         }
                                                     });
                    }

                    // Pauses for 0 milliseconds and 1 nanosecond between stock rows; an interrupt
                    // here raises InterruptedException, which reaches run's catch as an error.
                    sleep(0, 1);
                }

                resultSet.close();
            }

            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            catch (Exception e) {
                // Other exceptions, including the interruption above, pass through unchanged.
                throw e;
            }

            // updateComplete is called only after an uncancelled scan.
            if (keepRunning) {
                updateComplete();
            }
        }
    }
}
