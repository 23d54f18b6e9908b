/*
 * A modal dialog takes a file name and, when Start is pressed, runs a worker thread that reads
 * every data table into an in-memory XML document and then writes it out. The worker reports its
 * progress through EventQueue, updating the bar after each table and the label as each table
 * starts. Stop and closing the window both clear a volatile flag. The worker checks that flag
 * after each row it fetches and again after each table. On success, cancellation or an exception,
 * finished disposes the dialog and then shows a message over the main frame.
 */
package com.welrira.axiom;

import com.welrira.axiom.dataxfer.DataTable;
import com.welrira.extranet.dataxfer.GenericNodeWriter;
import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Base64;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Title:		ExportDatabaseDialog
 * Description:	File > Database > Export database: writes the rows of every table of
 *				Params.getDataTables() to an XML file through GenericNodeWriter, XORed with XORVAL
 *				when Params.encryptFiles is set. The file is <database version="..."> holding a
 *				<table name="..."> for each table and a <row> for each row, whose attributes are the
 *				row's columns that are not null (binary columns in Base64). ImportDatabaseDialog
 *				reads it back.
 */
class ExportDatabaseDialog {

    /**
     * Passed to GenericNodeWriter.createXMLFile only when Params.encryptFiles is set; 0 is passed
     * otherwise.
     */
    static final int XORVAL = 255;   // The value EncryptXMLFile encrypts with

    private EscapeDialog dialog;
    private TextField filename = new TextField(40);
    private JButton startProcess;
    private JButton cancelProcess;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    /**
     * Stays null until Start is pressed, which is why the window listener checks it before
     * cancelling.
     */
    private ExportDatabaseThread exportDatabaseThread = null;
    private String title = Params.applicationTitle + " - Export Database";

    /**
     * The dialog is modal, so setVisible blocks and the constructor returns only after the dialog
     * is closed or disposed by finished.
     */
    ExportDatabaseDialog() {
        createDialog();
        dialog.setVisible(true);
    }

    private void createDialog() {
        dialog = new EscapeDialog(Params.frame, title, true);
        dialog.addWindowListener(new WindowAdapter() {
            // Closing the window stops a running export; no file is written then.
            public void windowClosing(WindowEvent e) {
                if (exportDatabaseThread != null) exportDatabaseThread.cancel();
            }
        });

        dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        dialog.getContentPane().add(setupPanel());
        dialog.pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();
        // Centres the dialog on the screen.
        dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
    }

    private JPanel setupPanel() {
        JButton getFilename = new JButton("...");
        getFilename.setPreferredSize(new Dimension(25, 20));
        getFilename.setToolTipText("Choose the file to export to");
        getFilename.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A null or empty choice leaves the current file name unchanged.
                String fname = Params.chooseFile(dialog, filename.getText(), "*.xml", FileDialog.SAVE);
                if (fname != null && !fname.equals("")) filename.setText(fname);
            }
        });

        startProcess = new JButton("Start");
        startProcess.setPreferredSize(new Dimension(75, 25));
        startProcess.setToolTipText("Export the database to the file");
        startProcess.setMnemonic('A');
        startProcess.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A blank name is refused and focus goes back to the field, so no thread is
                // started.
                if (filename.getText().trim().equals("")) {
                    filename.requestFocus();
                    JOptionPane.showMessageDialog(dialog, "Please enter a filename", title, JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Disabling Start lets only one export run per dialog. Stop is enabled only now,
                // because its handler uses exportDatabaseThread, which exists only from this
                // point.
                startProcess.setEnabled(false);
                cancelProcess.setEnabled(true);
                exportDatabaseThread = new ExportDatabaseThread(filename.getText().trim());
                exportDatabaseThread.start();
            }
        });

        cancelProcess = new JButton("Stop");
        cancelProcess.setPreferredSize(new Dimension(75, 25));
        cancelProcess.setToolTipText("Cancel the export");
        cancelProcess.setMnemonic('O');
        cancelProcess.setEnabled(false);
        cancelProcess.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clears the flag only; the worker stops at its next check and reports "Export
                // aborted".
                exportDatabaseThread.cancel();
            }
        });

        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        progressBar.setPreferredSize(new Dimension(500, 25));
        progressBar.setStringPainted(true);
        progressLabel = new JLabel(" ");
        progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
        progressLabel.setForeground(Color.black);

        JPanel filenamePanel = new JPanel();
        filenamePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        filenamePanel.add(new JLabel("Filename: "));
        filenamePanel.add(filename);
        filenamePanel.add(getFilename);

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
        detailBox.add(filenamePanel);
        detailBox.add(Box.createVerticalStrut(5));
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
        return detailPanel;
    }

    /**
     * Whole percent of the tables done, worked out on the worker thread: 3 of 8 gives 37.5, which
     * rounds to 38.
     */
    private void setProgress(int count, int total) {
        int progress = (int) Math.round((double) count / (double) total * 100);
        EventQueue.invokeLater(() -> {
            progressBar.setValue(progress);
            progressBar.setString(progress + "%");
        });
    }

    /**
     * Closes the dialog and then shows the message, on the event dispatch thread.
     */
    private void finished(final String message, final int messageType) {
        // Disposing the dialog first ends the blocking setVisible in the constructor, so the
        // message then appears over Params.frame.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                dialog.dispose();
                JOptionPane.showMessageDialog(Params.frame, message, title, messageType);
            }
        });
    }

    /**
     * True for the column types that getString cannot give as text.
     */
    static boolean isBinary(int columnType) {
        // Every other column type is read with getString.
        return columnType == Types.BLOB || columnType == Types.BINARY || columnType == Types.VARBINARY
                || columnType == Types.LONGVARBINARY;
    }

    class ExportDatabaseThread extends Thread {

        /**
         * Written by the event thread through cancel and read by the worker, so volatile makes the
         * change visible to the worker.
         */
        private volatile boolean keepRunning = true;
        private String file;

        ExportDatabaseThread(String file) {
            this.file = file;
        }

        public void cancel() {
            keepRunning = false;
        }

        public void run() {
            try {
                // Success, cancellation and any Exception each end in finished, so the dialog is
                // closed on every one of these outcomes.
                if (exportTables()) {
                    finished("The database has been exported to " + file, JOptionPane.INFORMATION_MESSAGE);
                } else {
                    finished("Export aborted", JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (SQLException ex) {
                // Database errors also show their SQL state and the driver's error code.
                finished(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
                        JOptionPane.ERROR_MESSAGE);
            } catch (Exception ex) {
                finished(ex.getMessage(), JOptionPane.ERROR_MESSAGE);
            }
        }

        /**
         * Returns false when cancelled, before the file is written.
         */
        private boolean exportTables() throws Exception {
            // The whole document is built in memory before anything is written, so a cancelled
            // export never creates the file.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element database = document.createElement("database");
            // Records Params.databaseVersion so that the reader can see which schema produced the
            // file.
            database.setAttribute("version", Integer.toString(Params.databaseVersion));
            document.appendChild(database);

            Vector<DataTable> tables = Params.getDataTables();
            for (int i = 0; i < tables.size(); i++) {
                DataTable table = tables.elementAt(i);
                // table is a fresh local on each pass, so the lambda captures the table currently
                // being read.
                EventQueue.invokeLater(() -> progressLabel.setText("Exporting " + table.getDescription()));
                Element tableElement = document.createElement("table");
                tableElement.setAttribute("name", table.getTableName());
                database.appendChild(tableElement);

                // A statement of its own, so that other work on "db" does not close the rows read.
                PreparedStatement statement = DatabaseManager.prepareStatement("db", " select * from " + table.getTableName()
                        + " order by " + String.join(", ", table.getKeyFields()));
                // Rows come ordered by the table's key fields joined with commas, so key fields A
                // and B give "order by A, B" and a stable row order.
                ResultSet resultSet = statement.executeQuery();
                ResultSetMetaData columns = resultSet.getMetaData();
                // next() runs before the flag is tested, so after a cancel at most one more row is
                // fetched and it is not added.
                while (resultSet.next() && keepRunning) {
                    Element row = document.createElement("row");
                    // JDBC column numbers start at 1.
                    for (int column = 1; column <= columns.getColumnCount(); column++) {
                        String value;
                        if (isBinary(columns.getColumnType(column))) {
                            byte[] bytes = resultSet.getBytes(column);
                            // Binary values become Base64 text, and a null stays null.
                            value = (bytes == null) ? null : Base64.getEncoder().encodeToString(bytes);
                        } else {
                            value = resultSet.getString(column);
                        }
                        // A NULL column gets no attribute, while an empty string still gets an
                        // attribute with an empty value, so the reader can tell the two apart.
                        if (value != null) row.setAttribute(columns.getColumnName(column), value);
                    }
                    tableElement.appendChild(row);
                }
                // The rows and statement are closed before the cancel check, so a cancelled export
                // still releases them.
                resultSet.close();
                statement.close();
                // Returning false skips the write, so no partial file is left.
                if (!keepRunning) return false;
                // Progress counts whole tables: it is updated once each table's rows have all been
                // read.
                setProgress(i + 1, tables.size());
            }

            EventQueue.invokeLater(() -> progressLabel.setText("Writing " + file));
            // The file is written only after every table has been read.
            GenericNodeWriter.createXMLFile(document, file, Params.encryptFiles ? XORVAL : 0);
            return true;
        }
    }
}
