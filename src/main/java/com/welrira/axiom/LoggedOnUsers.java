/*
 * Lists the logon records in tblUserActivity, each joined to tblUser for the user's name, and
 * deletes the selected ones. The panel's table reads from LoggedOnUsersModel. find runs the
 * model's query and then reattaches the column renderers. delete passes each selected row to the
 * model, which deletes the matching record on the "db" connection and only then removes the row
 * from its two parallel vectors. The table has no editable cells, so modified has nothing to
 * report.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateTimeField;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.Cursor;
import java.awt.Dimension;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Title:		LoggedOnUsers
 * Description:	Lists the logons recorded in tblUserActivity (by Logon, removed at logout). A
 *				logon left behind by a program that did not exit normally can be deleted.
 */
class LoggedOnUsers extends JPanel {
    private LoggedOnUsersModel loggedOnUsersModel = new LoggedOnUsersModel();
    private JTable loggedOnUsersTable = new JTable(loggedOnUsersModel);
    private JScrollPane loggedOnUsersTableScrollPane = new JScrollPane(loggedOnUsersTable);

    LoggedOnUsers() {
        loggedOnUsersTable.setPreferredScrollableViewportSize(new Dimension(450, 370));
        loggedOnUsersTable.setShowHorizontalLines(false);
        setColumnCells();

        Box workBox = Box.createVerticalBox();
        workBox.add(Box.createVerticalStrut(30));
        workBox.add(loggedOnUsersTableScrollPane);
        add(workBox);
    }

    /**
     * Renderers belong to the JTable's columns. A null table-changed event makes the JTable build
     * its columns from the model again, which drops the renderers, so this runs again after every
     * load or clear.
     */
    private void setColumnCells() {
        TableCellRenderer headerRenderer = loggedOnUsersTable.getTableHeader().getDefaultRenderer();
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer) headerRenderer).setToolTipText("Logged on users");
            ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(JLabel.CENTER);
        }
        // One tooltip for each model column, in the model's order. The loop assumes the table
        // already has these three columns.
        String[] toolTips = {"User ID", "User name", "Logged on"};
        for (int i = 0; i < toolTips.length; i++) {
            MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
            renderer.setToolTipText(toolTips[i]);
            renderer.setHorizontalAlignment(JLabel.LEFT);
            loggedOnUsersTable.getColumnModel().getColumn(i).setCellRenderer(renderer);
        }
        loggedOnUsersTable.getColumnModel().getColumn(1).setPreferredWidth(200);
        loggedOnUsersTable.getColumnModel().getColumn(2).setPreferredWidth(150);
    }

    public void init() {
        find();
    }

    public void clear() {
        loggedOnUsersModel.clear();
        setColumnCells();
    }

    /**
     * A query error is shown in a dialog rather than thrown, so the renderers, the status text and
     * the cursor below are still handled.
     */
    public void find() {
        Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            loggedOnUsersModel.executeQuery();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        setColumnCells();
        // With no rows, only the status text changes; otherwise the first row is selected so that
        // delete has a target.
        if (loggedOnUsersModel.getRowCount() < 1) {
            Params.navigation.setStatus("No matching entries found");
        } else {
            loggedOnUsersTable.addRowSelectionInterval(0, 0);
        }
        Params.frame.setCursor(Cursor.getDefaultCursor());
    }

    // Delete the selected logons (Navigation commits)
    public void delete() throws Exception {
        if (loggedOnUsersTable.getSelectedRowCount() < 1)
            throw new Exception("No Row Selected");
        int[] selectRows = loggedOnUsersTable.getSelectedRows();
        // Rows are removed from the highest selected index down, because each deleteRow shifts the
        // rows below it up by one. For example, with rows 1 and 3 selected, deleting row 3 first
        // leaves row 1 where it was. A failure throws and leaves the remaining rows in place.
        for (int i = selectRows.length - 1; i >= 0; i--) {
            loggedOnUsersModel.deleteRow(selectRows[i]);
        }
    }

    /**
     * The model holds no pending edits: cells cannot be edited, and deleteRow writes to the
     * database at once.
     */
    public boolean modified() {
        return false;
    }

    /**
     * Rows of user ID, name and logon time shown in the program's date and time format; the
     * keys hold the user ID and logon timestamp.
     */
    class LoggedOnUsersModel extends AbstractTableModel {
        String[] columnNames = {"User ID", "Name", "Logged On"};
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        /**
         * Parallel to rows: element i is the raw Logon timestamp of row i. It is kept because the
         * shown column holds only formatted text, and deleteRow needs the exact value to match the
         * record.
         */
        Vector<Timestamp> logons = new Vector<Timestamp>();

        public void executeQuery() throws Exception {
            rows = new Vector<Vector<Object>>();
            logons = new Vector<Timestamp>();
            // A single field formats every timestamp in the program's date and time format. Its
            // text is read straight after each setDateTime, so one instance serves every row.
            LightDateTimeField logonTime = new LightDateTimeField();
            logonTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement",
                        " select tblUserActivity.UserID," +
                        "        tblUser.UserName," +
                        "        tblUserActivity.Logon" +
                        " from   tblUserActivity left join tblUser on tblUser.UserID = tblUserActivity.UserID" +
                        " order by tblUserActivity.Logon");
                // The left join keeps a logon whose user has no tblUser row, and that row's name
                // is then empty.
                while (resultSet.next()) {
                    String userID = resultSet.getString(1);
                    String userName = resultSet.getString(2);
                    Timestamp logon = resultSet.getTimestamp(3);
                    logonTime.setDateTime(logon);
                    Vector<Object> newRow = new Vector<Object>();
                    newRow.addElement(userID == null ? "" : userID.trim());
                    newRow.addElement(userName == null ? "" : userName.trim());
                    newRow.addElement(logonTime.getText());
                    rows.addElement(newRow);
                    logons.addElement(logon);
                }
                resultSet.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            fireTableChanged(null);
        }

        public void clear() {
            rows = new Vector<Vector<Object>>();
            logons = new Vector<Timestamp>();
            fireTableChanged(null);
        }

        /**
         * The record is matched on both user ID and exact logon time, so the same user's other
         * logons stay. The vectors change only after the delete succeeds, so a SQLException leaves
         * the row on screen.
         */
        public void deleteRow(int rowId) throws Exception {
            try {
                PreparedStatement statement = DatabaseManager.prepareStatement("db",
                        " delete from tblUserActivity where UserID = ? and Logon = ?");
                statement.setString(1, (String) getValueAt(rowId, 0));
                statement.setTimestamp(2, logons.elementAt(rowId));
                statement.executeUpdate();
                statement.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            rows.removeElementAt(rowId);
            logons.removeElementAt(rowId);
            // Only the deleted row is reported, so the columns and their renderers stay as they
            // are.
            fireTableRowsDeleted(rowId, rowId);
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return rows.size();
        }

        public String getColumnName(int column) {
            return columnNames[column];
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public boolean isCellEditable(int row, int column) {
            return false;
        }

        public Object getValueAt(int aRow, int aColumn) {
            return rows.elementAt(aRow).elementAt(aColumn);
        }
    }
}
