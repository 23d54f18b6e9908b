/*
 * Shows a modal dialog that takes an XML file name and replaces table contents from that file on a
 * background thread. Start launches ImportDatabaseThread, whose DatabaseFileParser handles each
 * table element. For each one it deletes the table's rows, inserts the file's rows through a
 * prepared statement, and advances the progress bar. The thread commits on the "db" connection
 * once at the end, or rolls back on any exception. finished then disposes the dialog and reports
 * the outcome on the event thread. Both Stop and closing the window clear keepRunning, which the
 * parser checks before each element and each row.
 */
package com.welrira.axiom;

import com.welrira.axiom.dataxfer.DataTable;
import com.welrira.extranet.dataxfer.GenericParser;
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
import java.io.IOException;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Title:		ImportDatabaseDialog
 * Description:	File > Database > Import database: reads a file written by ExportDatabaseDialog
 *				(GenericParser, XORed when Params.encryptFiles is set) and replaces the rows of each
 *				table it holds with the file's rows, in one transaction that a failure or Stop
 *				rolls back.
 */
class ImportDatabaseDialog {

    private EscapeDialog dialog;
    private TextField filename = new TextField(40);
    private JButton startProcess;
    private JButton cancelProcess;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    /**
     * Stays null until Start is pressed, which is why the window listener tests for null. The Stop
     * button is enabled only after this field is set.
     */
    private ImportDatabaseThread importDatabaseThread = null;
    private String title = Params.applicationTitle + " - Import Database";

    ImportDatabaseDialog() {
        // The dialog is modal, so this call blocks until finished disposes the dialog or the user
        // closes it.
        createDialog();
        dialog.setVisible(true);
    }

    private void createDialog() {
        dialog = new EscapeDialog(Params.frame, title, true);
        dialog.addWindowListener(new WindowAdapter() {
            // Closing the window stops a running import, which then rolls back.
            public void windowClosing(WindowEvent e) {
                if (importDatabaseThread != null) importDatabaseThread.cancel();
            }
        });

        dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        dialog.getContentPane().add(setupPanel());
        dialog.pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();
        dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
    }

    private JPanel setupPanel() {
        JButton getFilename = new JButton("...");
        getFilename.setPreferredSize(new Dimension(25, 20));
        getFilename.setToolTipText("Choose the file to import");
        getFilename.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A cancelled chooser gives null or "", and the field's current text is kept.
                String fname = Params.chooseFile(dialog, filename.getText(), "*.xml", FileDialog.LOAD);
                if (fname != null && !fname.equals("")) filename.setText(fname);
            }
        });

        startProcess = new JButton("Start");
        startProcess.setPreferredSize(new Dimension(75, 25));
        startProcess.setToolTipText("Replace the data of the database with the file's");
        startProcess.setMnemonic('A');
        startProcess.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (filename.getText().trim().equals("")) {
                    filename.requestFocus();
                    JOptionPane.showMessageDialog(dialog, "Please enter a filename", title, JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Start is never re-enabled, since finished disposes the dialog; this prevents a
                // second import thread.
                startProcess.setEnabled(false);
                cancelProcess.setEnabled(true);
                importDatabaseThread = new ImportDatabaseThread(filename.getText().trim());
                importDatabaseThread.start();
            }
        });

        cancelProcess = new JButton("Stop");
        cancelProcess.setPreferredSize(new Dimension(75, 25));
        cancelProcess.setToolTipText("Cancel the import");
        cancelProcess.setMnemonic('O');
        cancelProcess.setEnabled(false);
        cancelProcess.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                importDatabaseThread.cancel();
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
     * Called from the worker thread. invokeLater moves the dispose and the message onto the event
     * thread. The message is owned by the main frame because the dialog is gone by then.
     */
    private void finished(final String message, final int messageType) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                dialog.dispose();
                JOptionPane.showMessageDialog(Params.frame, message, title, messageType);
            }
        });
    }

    class ImportDatabaseThread extends Thread {

        /**
         * Volatile so the worker sees a cancel written on the event thread.
         */
        private volatile boolean keepRunning = true;
        private String file;

        ImportDatabaseThread(String file) {
            this.file = file;
        }

        public void cancel() {
            keepRunning = false;
        }

        public void run() {
            try {
                // Label and progress updates go through invokeLater because run executes off the
                // event thread.
                EventQueue.invokeLater(() -> progressLabel.setText("Reading " + file));
                // The parser is built only for its effect, and the commit follows straight after
                // it. With encryption off the key passed is 0.
                new DatabaseFileParser(file, Params.encryptFiles ? ExportDatabaseDialog.XORVAL : 0);
                DatabaseManager.commit("db");
                finished("The database has been imported from " + file, JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                try {
                    // A failing rollback is ignored so that the original error is the one
                    // reported.
                    DatabaseManager.rollback("db");
                } catch (SQLException e) {
                }
                // The flag is checked first, so a Stop that lands during a database error is still
                // reported as aborted.
                if (!keepRunning) {
                    finished("Import aborted", JOptionPane.INFORMATION_MESSAGE);
                } else if (ex.getCause() instanceof SQLException) {
                    SQLException sqlException = (SQLException) ex.getCause();
                    finished(ex.getMessage() + " [" + sqlException.getSQLState() + "] Database error code:"
                            + sqlException.getErrorCode(), JOptionPane.ERROR_MESSAGE);
                } else {
                    finished(ex.getMessage(), JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        /**
         * Walks the file as it is read: each <table> of the database's tables loses its rows and
         * gets the file's. An IOException stops the walk (Stop, or a database error as its cause).
         */
        private class DatabaseFileParser extends GenericParser {
            /**
             * The number of tables imported so far, used only for the progress percentage.
             */
            private int tableCount;

            DatabaseFileParser(String xmlFile, int XORVAL) throws Exception {
                super(xmlFile, XORVAL);
            }

            public void documentNode(Node node) throws IOException {
                processChildren(node);
            }

            public void elementNode(Node node) throws IOException {
                // Checked on every element, so Stop also takes effect between tables and not only
                // between rows.
                if (!keepRunning) throw new IOException("Import aborted");
                // The database element is descended into. Elements with other names, apart from
                // table, are ignored with their children.
                if (node.getNodeName().equals("database")) {
                    processChildren(node);
                } else if (node.getNodeName().equals("table")) {
                    try {
                        importTable((Element) node);
                    } catch (SQLException ex) {
                        throw new IOException(((Element) node).getAttribute("name") + ": " + ex.getMessage(), ex);
                    }
                }
            }

            private void importTable(Element table) throws SQLException, IOException {
                // Names are matched ignoring case, and a later match replaces an earlier one. An
                // unknown table name aborts the whole import through the IOException below.
                Vector<DataTable> tables = Params.getDataTables();
                DataTable dataTable = null;
                for (int i = 0; i < tables.size(); i++) {
                    if (tables.elementAt(i).getTableName().equalsIgnoreCase(table.getAttribute("name"))) {
                        dataTable = tables.elementAt(i);
                    }
                }
                if (dataTable == null) throw new IOException(table.getAttribute("name") + " is not a table of the database");
                final String description = dataTable.getDescription();
                EventQueue.invokeLater(() -> progressLabel.setText("Importing " + description));

                // The columns as the database names them; a row's attributes are matched to them
                // ignoring case, and a column the row lacks is NULL.
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", " select * from " + dataTable.getTableName() + " where 1 = 0");
                ResultSetMetaData metaData = resultSet.getMetaData();
                String[] columns = new String[metaData.getColumnCount()];
                String parameters = "";
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = metaData.getColumnName(i + 1);
                    // For three columns this builds "?, ?, ?", one placeholder per column in the
                    // same order.
                    parameters += (i == 0 ? "?" : ", ?");
                }
                resultSet.close();

                // The delete runs before any insert, so the file's rows replace the table's rows
                // instead of adding to them.
                DatabaseManager.executeUpdate("db_statement", " delete from " + dataTable.getTableName());
                PreparedStatement insert = DatabaseManager.prepareStatement("db", " insert into " + dataTable.getTableName()
                        + " (" + String.join(", ", columns) + ") values (" + parameters + ")");
                // The driver's parameter types drive setNull, the binary check and the setObject
                // conversion for each column.
                ParameterMetaData types = insert.getParameterMetaData();
                try {
                    for (Node child = table.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (!keepRunning) throw new IOException("Import aborted");
                        // Children that are not row elements, such as whitespace text between
                        // rows, are skipped.
                        if (!child.getNodeName().equals("row")) continue;
                        Element row = (Element) child;
                        for (int i = 0; i < columns.length; i++) {
                            String value = attribute(row, columns[i]);
                            int type = types.getParameterType(i + 1);
                            if (value == null) {
                                insert.setNull(i + 1, type);
                            } else if (ExportDatabaseDialog.isBinary(type)) {
                                // Binary columns hold Base64 text in the file and are decoded back
                                // to bytes.
                                insert.setBytes(i + 1, Base64.getDecoder().decode(value));
                            } else {
                                // The scale keeps a DECIMAL's places, as when the schema's rows are made.
                                insert.setObject(i + 1, value, type, types.getScale(i + 1));
                            }
                        }
                        insert.executeUpdate();
                    }
                } finally {
                    // The statement is closed even when Stop or an error ends the loop.
                    insert.close();
                }

                tableCount++;
                // The share is taken of all the database's tables, so 9 of 45 gives 20%; a file
                // with fewer tables finishes below 100%. Math.min caps the value at 100.
                int progress = Math.min(100, (int) Math.round((double) tableCount / (double) tables.size() * 100));
                EventQueue.invokeLater(() -> {
                    progressBar.setValue(progress);
                    progressBar.setString(progress + "%");
                });
            }

            /**
             * Scans the row's attributes for each column and returns the first whose name matches
             * ignoring case, or null when none does, which becomes NULL.
             */
            private String attribute(Element row, String column) {
                for (int i = 0; i < row.getAttributes().getLength(); i++) {
                    Node attribute = row.getAttributes().item(i);
                    if (attribute.getNodeName().equalsIgnoreCase(column)) return attribute.getNodeValue();
                }
                return null;
            }

            /**
             * Text, CDATA, comments and the other node kinds below carry no data for the import
             * and are ignored.
             */
            public void textNode(Node node) {
            }

            public void cdatasectionNode(Node node) {
            }

            public void commentNode(Node node) {
            }

            public void processinstructionNode(Node node) {
            }

            public void entityreferenceNode(Node node) {
            }

            public void documenttypeNode(Node node) {
            }

            public void attributeNode(Node elementNode, Node node) {
            }
        }
    }
}
