/*
 * Runs a bulk change of product case duty from a dialog: the embedded UpdateProductDuty panel
 * supplies rows holding a product key and duty amounts, and Start launches an
 * UpdateProductDutyThread that walks those rows, writes one update per adjustment and then
 * commits. The worker reports back through the dialog's public methods, which show progress and
 * messages and dispose the dialog when the run ends. Stop and closing the window both only clear a
 * volatile flag in the worker, which checks it after each row, rolls back and aborts.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightAmountField;
import com.welrira.utils.EscapeDialog;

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
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

class UpdateProductDutyDialog {
    
    /**
     * Built in createDialog with the application frame as owner; the constructor must call
     * createDialog before init, because init uses the progress bar that setupPanel creates.
     */
    private EscapeDialog dialog;
    // Instanciate the panels that are within the application
    //
    private UpdateProductDuty updateProductDuty = new UpdateProductDuty();
    // Instanciate the buttons that are within the application
    //
    private JButton startProcess;
    private JButton cancelProcess;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    /**
     * Stays null until Start is pressed, so the window listeners test for null before cancelling;
     * a new thread is made on every start.
     */
    private UpdateProductDutyThread updateProductDutyThread = null;

    UpdateProductDutyDialog() {
        
        createDialog();
        init();
        // Shown only after the layout is packed and centred, so the on-screen size and position
        // are already final.
        dialog.setVisible(true);
    }   // End Constructor
    
    private void createDialog() {
        dialog = new EscapeDialog(Params.frame, Params.applicationTitle+" - Update Product Duty", true);

        //Listen for window closing events
        dialog.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
            }
            
            // windowClosing and windowClosed both cancel, so a run stops whether the user closes
            // the window or the worker disposes the dialog; after a finished run this only sets
            // the flag of a thread that is ending.
            public void windowClosing(WindowEvent e) {
                if (updateProductDutyThread != null) updateProductDutyThread.cancel();
            }
            
            public void windowClosed(WindowEvent e) {
                if (updateProductDutyThread != null) updateProductDutyThread.cancel();
            }
        });

        dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        dialog.getContentPane().add(setupPanel());
        dialog.pack();

        // Centres the dialog on the screen, for example a 900 by 200 dialog on a 1920 by 1080
        // screen is placed at (510, 440).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();
        
        // dialogSize is only used for the centring arithmetic and setSize is never called, so an
        // oversized dialog keeps its packed size and is just positioned as if it were half the
        // screen high or exactly screen wide.
        if (dialogSize.height > screenSize.height) {
            dialogSize.height = screenSize.height / 2;
        }
        if (dialogSize.width > screenSize.width) {
            dialogSize.width = screenSize.width;
        }
        dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
    }   // End createDialog
    
    private JPanel setupPanel() {
        //
        //Set up a Start button
        //
        startProcess = new JButton("Start");
        startProcess.setPreferredSize(new Dimension(75, 25));
        startProcess.setMnemonic('A');
        // Any exception from starting the worker is shown as an error box rather than passed to
        // the event thread.
        startProcess.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    startProcess();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), Params.applicationTitle+" - Update Product Duty", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        //
        //Set up a Stop button
        //
        cancelProcess = new JButton("Stop");
        cancelProcess.setPreferredSize(new Dimension(75, 25));
        cancelProcess.setMnemonic('O');
        // Stop is disabled until Start has created the worker, so stopProcess never runs while the
        // thread field is still null.
        cancelProcess.setEnabled(false);
        cancelProcess.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stopProcess();
            }
        });
        //
        //Set up a Progress bar
        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        progressBar.setPreferredSize(new Dimension(750, 25));
        progressBar.setStringPainted(true);
        //
        // Set up the Progress Label
        progressLabel = new JLabel(" ");
        progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
        progressLabel.setForeground(Color.black);
        // Create the progress panel
        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        progressPanel.add(progressBar);
        // Create the label panel
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        labelPanel.add(progressLabel);

        //Set up the boxes to hold the objects in the panel
        Box detailBox = Box.createVerticalBox();
        Box updateProductDutyBox = Box.createHorizontalBox();
        Box bottomBox = Box.createHorizontalBox();
        Box bottomLeftBox = Box.createVerticalBox();
        Box progressBox = Box.createHorizontalBox();
        Box labelBox = Box.createHorizontalBox();
        Box buttonBox = Box.createVerticalBox();
        
        // Put the fields onto the boxes that will be used in the panel 
        updateProductDutyBox.add(updateProductDuty);
        progressBox.add(progressPanel);
        labelBox.add(labelPanel);
        bottomLeftBox.add(progressBox);
        bottomLeftBox.add(Box.createVerticalStrut(10));
        bottomLeftBox.add(labelBox);
        buttonBox.add(startProcess);
        buttonBox.add(Box.createVerticalStrut(5));
        buttonBox.add(cancelProcess);
        bottomBox.add(bottomLeftBox);
        bottomBox.add(Box.createHorizontalStrut(5));
        bottomBox.add(buttonBox);
        detailBox.add(updateProductDutyBox);
        detailBox.add(Box.createVerticalStrut(5));
        detailBox.add(bottomBox);
        
        JPanel detailPanel = new JPanel();
        detailPanel.add(detailBox);
        
        return detailPanel;
    }   // End setupPanel
    
    private void init() {
        // Initialise fields
        progressBar.setValue(0);
        // Resets the panel each time the dialog opens.
        updateProductDuty.init();
        }   // End Init
    
    private void startProcess() throws Exception {
        // Disabling Start stops a second worker from running alongside the first on the same
        // database connection.
        startProcess.setEnabled(false);
        cancelProcess.setEnabled(true);
        updateProductDutyThread = new UpdateProductDutyThread();
        updateProductDutyThread.start();
    }   // End startProcess
    
    /**
     * Only requests a stop; the worker finishes its current row before acting on it.
     */
    private void stopProcess() {
        updateProductDutyThread.cancel();
    }   // End stopProcess
    
    
    /**
     * Sets the text in whatever thread calls it, which for the worker is its own thread, unlike
     * setProgress, which queues its change.
     */
    public void setProgressLabel(String text) {
        progressLabel.setText(text);
    }   // End setProgressLabel
    
    /**
     * Turns a count and total into a whole percentage: 3 of 8 gives 3 / 8 * 100 = 37.5, which
     * Math.round makes 38 and the bar shows as "38%".
     */
    public void setProgress (Long count, Long total) {
        long itemCount = count.longValue();
        long numberOfItems = total.longValue();
        Double progressPct = new Double(Math.round ((double) itemCount/(double)numberOfItems*100));
        final int progress = progressPct.intValue();
        // The value is copied into a final local so the queued Runnable can paint it later on the
        // event dispatch thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                progressBar.setValue(progress);
                progressBar.setString(progress + "%");
            }
        });
    }   // End setProgress
    
    /**
     * The message is queued for the event thread while dispose runs at once in the calling thread,
     * so the dialog closes before the message box appears.
     */
    public void processAborted() {
        updateProductDutyMessage("Process aborted", Params.applicationTitle+" - Update Product Duty");
        dialog.dispose();
    }   // End processAborted
    
    public void processCompleted() {
        updateProductDutyMessage("The product duty has been updated", Params.applicationTitle+" - Update Product Duty");
        dialog.dispose();
    }   // End processCompleted
    
    /**
     * Unlike the two end-of-process methods, the error box and the dispose run together on the
     * event thread, so the dialog stays open until the error is dismissed.
     */
    public void updateProductDutyException (String exceptionMessage, final String exceptionTitle) {
        final String finalExceptionMessage = exceptionMessage;
        //Schedule a job for the event dispatch thread:
        //showing the error message and closing the dialog.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(Params.frame, finalExceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
                dialog.dispose();
            }
        });
    }   // End updateProductDutyException
    
    public void updateProductDutyMessage(String messageText, final String messageTitle) {
        final String textMessageText = messageText;
        //Schedule a job for the event dispatch thread:
        //showing the information message.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(Params.frame, textMessageText, messageTitle, JOptionPane.INFORMATION_MESSAGE);
            }
        });
    }   // End updateProductDutyMessage
    
    
    /**
     * Performs the update off the event thread; it talks to the dialog only through the outer
     * class's methods and reads rows from the shared updateProductDuty panel.
     */
    class UpdateProductDutyThread extends Thread {
        
        /**
         * Volatile because the event thread writes it through cancel while this thread reads it
         * between rows.
         */
        private volatile boolean keepRunning = true;
        /**
         * Passed as nanoseconds to sleep, with zero milliseconds, for the pause after each row.
         */
        private int sleepTime = 1;
        /**
         * Taken from the row count before the loop and used as the total for every progress
         * update.
         */
        private long numberOfRecords = 0;
        private long recordCount = 0;
        
        UpdateProductDutyThread() {
        }   // End Constructor
        
        // Initialise
        private void init() throws Exception {
            setProgressLabel("Preparing ...");
        }   // End init

        public void run() {
            try {
                init();
                updateDuty();
            } catch (Exception e) {
                // Any failure in preparing or updating rolls back uncommitted changes, ignoring a
                // failed rollback, and reports the original message instead of completing.
                try {
                    DatabaseManager.rollback("db");
                } catch (SQLException ex) {
                }
                updateProductDutyException(e.getMessage(), Params.applicationTitle+" - Update Product Duty");
                return;
            }
            // Reached only when updateDuty returns normally, including after an abort, in which
            // case processAborted has already run and closed the dialog.
            processCompleted();
        }   // End Run
       
        
        public void cancel() {
            keepRunning = false;
        }   // End cancel
        
        // Update product duty
        //
        // Using the "update product duty" SQL statement
        private void updateDuty() throws Exception {
            // The amount fields parse the table's text using the application's amount format.
            LightAmountField caseDuty = new LightAmountField();
            LightAmountField increaseDutyBy = new LightAmountField();
            LightAmountField decreaseDutyBy = new LightAmountField();
            LightAmountField newCaseDuty = new LightAmountField();

            caseDuty.setAmountFormat(Params.amountFormat);
            increaseDutyBy.setAmountFormat(Params.amountFormat);
            decreaseDutyBy.setAmountFormat(Params.amountFormat);
            newCaseDuty.setAmountFormat(Params.amountFormat);

            numberOfRecords = updateProductDuty.getRowCount();

            // Loop through all the rows in the updateProductdutyTable
            for (int row=0; row<updateProductDuty.getRowCount(); row++) {
                // Column 0 holds the product key and columns 3, 4 and 5 hold the current duty, the
                // increase and the decrease as text; a null key fails on unboxing and is reported
                // through run.
                long productID = (Long) updateProductDuty.getKeyValueAt(row, 0);
                caseDuty.setAmount((String)updateProductDuty.getValueAt(row, 3));
                increaseDutyBy.setAmount((String)updateProductDuty.getValueAt(row, 4));
                decreaseDutyBy.setAmount((String)updateProductDuty.getValueAt(row, 5));
                // Check if we need to increase the casr duty
                if (increaseDutyBy.getAmount() > 0) {
                    newCaseDuty.setAmount(caseDuty.getAmount() + increaseDutyBy.getAmount());
                    // Update the product case duty                    
                        updateProductDuty(productID, (float) newCaseDuty.getAmount());
                    }
                    // Check if we need to decrease the casr duty
                    if (decreaseDutyBy.getAmount() > 0) {
                        newCaseDuty.setAmount(caseDuty.getAmount() - decreaseDutyBy.getAmount());
                        // Update the product case duty
                            updateProductDuty(productID, (float) newCaseDuty.getAmount());
                        }
                        // A row counts toward progress even when neither amount is positive and
                        // nothing is written.
                        recordCount++;
                        setProgress(recordCount, numberOfRecords);
                        // Test for exiting early
                        if (!keepRunning) {
                            try {
                                DatabaseManager.rollback("db");
                            } catch (SQLException ex) {
                            };
                            processAborted();
                            return;
                        }
                        // Allow the event dispatch thread to do some work
                        sleep(0L, sleepTime);
                    }
                    
                    // Commit all the updates
                    try {
                        // Commit happens once, after every row, so the whole batch goes through or
                        // is rolled back together.
                        DatabaseManager.commit("db");
                    } catch (SQLException ex) {
                        // A failed commit is rolled back and rethrown with its SQL state and error
                        // code; run then rolls back again and shows the message.
                        try {
                            DatabaseManager.rollback("db");
                        } catch (SQLException e) {
                        }
                        throw new Exception (ex.getMessage()+" ["+ex.getSQLState()+"]"+" Database error code:"+ex.getErrorCode());
                    } catch (Exception ex) {
                        try {
                            DatabaseManager.rollback("db");
                        } catch (SQLException e) {
                        }
                        throw ex;
                    }
                }   // End updateDuty
                
                // Update product duty
                private void updateProductDuty(long productID, float newCaseDuty) throws Exception {
                    
                    // The new duty is cast to float and written by concatenating its text and the
                    // product key into the statement.
                    String update = " update tblProduct" +
                    " set    CaseDuty = "+newCaseDuty+
                    " where  ID = " + productID;

                    try {
                        // Runs on the "db_statement" statement, while commit and rollback act on
                        // "db", so these updates stay pending until updateDuty commits.
                        DatabaseManager.executeUpdate("db_statement", update);
                    } catch (SQLException ex) {
                        // SQL errors gain their SQL state and vendor error code in the message
                        // that run shows to the user.
                        throw new Exception (ex.getMessage()+" ["+ex.getSQLState()+"]"+" Database error code:"+ex.getErrorCode());
                    } catch (Exception ex) {
                        throw ex;
                    }
                }   //End updateProductDuty
            }   // End UpdateProductDutyThread
        }   // End UpdateProductDutyDialog
