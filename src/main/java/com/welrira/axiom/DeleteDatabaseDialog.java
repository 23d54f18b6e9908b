/*
 * Clears the database from a modal dialog. The Start button confirms, then starts a worker thread
 * that runs one delete per table. The worker checks a cancel flag shared with the Stop button and
 * the window's close handler, and posts each label and progress update back to the event thread.
 * finished() ends every run (commit, cancel or SQL error) by disposing the dialog and reporting
 * the outcome over the main frame.
 */
package com.welrira.axiom;

import com.welrira.axiom.dataxfer.DataTable;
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
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Title:		DeleteDatabaseDialog
 * Description:	File > Database > Clear down database: after asking, deletes the rows of every
 *				table of Params.getDataTables() in one transaction that a failure or Stop rolls
 *				back. The row of tblDatabaseVersion stays: it records the schema's version, and
 *				without it the next start would apply every version's changes again.
 */
class DeleteDatabaseDialog {

    private EscapeDialog dialog;
    private JButton startProcess;
    private JButton cancelProcess;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    /**
     * Stays null until Start is confirmed; Stop is disabled until then, so its listener never sees
     * null.
     */
    private DeleteDatabaseThread deleteDatabaseThread = null;
    private String title = Params.applicationTitle + " - Clear Down Database";

    DeleteDatabaseDialog() {
        createDialog();
        // The dialog is modal, so the constructor returns only once the dialog is disposed,
        // normally by finished().
        dialog.setVisible(true);
    }

    private void createDialog() {
        dialog = new EscapeDialog(Params.frame, title, true);
        dialog.addWindowListener(new WindowAdapter() {
            // Closing the window stops a running clear down, which then rolls back.
            public void windowClosing(WindowEvent e) {
                if (deleteDatabaseThread != null) deleteDatabaseThread.cancel();
            }
        });

        startProcess = new JButton("Start");
        startProcess.setPreferredSize(new Dimension(75, 25));
        startProcess.setToolTipText("Delete all the data in the database");
        startProcess.setMnemonic('A');
        startProcess.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int option = JOptionPane.showConfirmDialog(dialog, "Delete all the data in the database?", title,
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                // No, or closing the confirmation, returns here with nothing deleted and Start
                // still enabled.
                if (option != JOptionPane.YES_OPTION) return;
                // Start is disabled before the thread starts, so a second click cannot launch a
                // second worker over the same transaction.
                startProcess.setEnabled(false);
                cancelProcess.setEnabled(true);
                deleteDatabaseThread = new DeleteDatabaseThread();
                deleteDatabaseThread.start();
            }
        });

        cancelProcess = new JButton("Stop");
        cancelProcess.setPreferredSize(new Dimension(75, 25));
        cancelProcess.setToolTipText("Cancel the clear down");
        cancelProcess.setMnemonic('O');
        cancelProcess.setEnabled(false);
        cancelProcess.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteDatabaseThread.cancel();
            }
        });

        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        progressBar.setPreferredSize(new Dimension(500, 25));
        progressBar.setStringPainted(true);
        progressLabel = new JLabel("Start deletes all the data in the database");
        progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
        progressLabel.setForeground(Color.black);

        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        progressPanel.add(progressBar);

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        labelPanel.add(progressLabel);

        Box panelBox = Box.createHorizontalBox();
        Box detailBox = Box.createVerticalBox();
        Box buttonBox = Box.createVerticalBox();
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(progressPanel);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(labelPanel);
        buttonBox.add(startProcess);
        buttonBox.add(Box.createVerticalStrut(9));
        buttonBox.add(cancelProcess);
        panelBox.add(detailBox);
        panelBox.add(Box.createHorizontalStrut(10));
        panelBox.add(buttonBox);

        JPanel detailPanel = new JPanel();
        detailPanel.add(panelBox);

        dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        dialog.getContentPane().add(detailPanel);
        dialog.pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();
        dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
    }

    /**
     * Runs on the event thread, so the worker can call it directly; the dialog is disposed before
     * the message shows, leaving the message over the main frame.
     */
    private void finished(final String message, final int messageType) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                dialog.dispose();
                JOptionPane.showMessageDialog(Params.frame, message, title, messageType);
            }
        });
    }

    class DeleteDatabaseThread extends Thread {

        /**
         * Volatile because the event thread sets the flag and the worker thread reads it; without
         * it the worker might not see a Stop.
         */
        private volatile boolean keepRunning = true;

        public void cancel() {
            keepRunning = false;
        }

        public void run() {
            try {
                Vector<DataTable> tables = Params.getDataTables();
                for (int i = 0; i < tables.size(); i++) {
                    DataTable table = tables.elementAt(i);
                    // The flag is read only between tables, so a delete already running completes
                    // before the rollback undoes it.
                    if (!keepRunning) {
                        DatabaseManager.rollback("db");
                        finished("Clear down aborted", JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    // Skipping the version table still advances i, so its share of the progress
                    // bar is filled by the next table's update.
                    if (table.getTableName().equals("tblDatabaseVersion")) continue;
                    // Copied into a final local so the event-thread Runnable can read it after the
                    // loop moves on.
                    final String description = table.getDescription();
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            progressLabel.setText("Deleting " + description);
                        }
                    });
                    DatabaseManager.executeUpdate("db_statement", " delete from " + table.getTableName());
                    // Progress counts tables handled so far, including skipped ones. For example,
                    // with 8 tables, after the third (i = 2) it is round(3 / 8 * 100) =
                    // round(37.5) = 38.
                    final int progress = (int) Math.round((double) (i + 1) / (double) tables.size() * 100);
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            progressBar.setValue(progress);
                            progressBar.setString(progress + "%");
                        }
                    });
                }
                // A Stop that arrives during the last table's delete is caught here, and that
                // delete is rolled back too.
                if (!keepRunning) {
                    DatabaseManager.rollback("db");
                    finished("Clear down aborted", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                // The only commit, so the deletes of all tables become permanent together or not
                // at all.
                DatabaseManager.commit("db");
                finished("The data has been deleted from the database", JOptionPane.INFORMATION_MESSAGE);
            } catch (SQLException ex) {
                try {
                    // A failing rollback is ignored, so the message reports the SQL error that
                    // stopped the clear down rather than the rollback's own error.
                    DatabaseManager.rollback("db");
                } catch (SQLException e) {
                }
                finished(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
