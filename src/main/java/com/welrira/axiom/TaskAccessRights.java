/*
 * A Swing panel lists, for one user, the other users whose tasks that user may see, held in an
 * in-memory table model until saved. find loads the rows from tblTaskAccessRights joined to
 * tblUser; add offers users from tblUser in a modal list and appends the chosen ones; delete drops
 * the selected rows; save replaces the user's stored rows with the table's keys. The panel and its
 * model share the userID field, which the model reads directly, so find or save must set it before
 * the model queries or writes. The model's modified flag lets save skip the database when nothing
 * changed.
 */
package com.welrira.axiom;

import com.welrira.utils.EscapeDialog;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Title:		TaskAccessRights
 * Description:	The users whose tasks a user may see (tblTaskAccessRights), a tab of AccessRights.
 *				Added and removed rows are written by save(String), inside the caller's
 *				transaction: it does not commit.
 */
class TaskAccessRights extends JPanel {
    /**
     * Set by find and save and cleared by clear; the model's query and writes read it, and add
     * uses it to leave the user out of the choices.
     */
    private String userID;
    private TaskAccessRightsModel taskAccessRightsModel = new TaskAccessRightsModel();
    private JTable taskAccessRightsTable = new JTable(taskAccessRightsModel);
    private JScrollPane taskAccessRightsTableScrollPane = new JScrollPane(taskAccessRightsTable);

    private JButton addButton = new JButton(Images.addIcon);
    private JButton deleteButton = new JButton(Images.deleteIcon);

    // Constructor of panel
    TaskAccessRights() {
        taskAccessRightsTable.setPreferredScrollableViewportSize(new Dimension(300, 100));
        taskAccessRightsTable.setShowHorizontalLines(false);
        // fireTableChanged(null) makes the JTable rebuild its columns from the model, which drops
        // these renderers, so clear, find and add call setColumnCells again after changing the
        // model.
        setColumnCells();

        setLayout(new BorderLayout(0, 5));
        add(setupControlPanel(), BorderLayout.NORTH);
        add(taskAccessRightsTableScrollPane, BorderLayout.CENTER);
    }

    // Build control panel for top of panel
    private JPanel setupControlPanel() {
        addButton.setPreferredSize(new Dimension(22, 22));
        addButton.setToolTipText("Add user");
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                add();
            }
        });

        deleteButton.setPreferredSize(new Dimension(22, 22));
        deleteButton.setToolTipText("Remove the selected user(s)");
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                delete();
            }
        });

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
        controlPanel.add(addButton);
        controlPanel.add(deleteButton);
        return controlPanel;
    }

    // Set result table cell alignment
    private void setColumnCells() {
        TableCellRenderer headerRenderer = taskAccessRightsTable.getTableHeader().getDefaultRenderer();
        // Only a DefaultTableCellRenderer header can be centred this way; any other header
        // renderer keeps its own alignment.
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        }
        MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("User");
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
        taskAccessRightsTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Line manager");
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
        taskAccessRightsTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
    }

    // Initialise panel components
    public void init() {
    }

    // Clear the table
    public void clear() {
        userID = null;
        taskAccessRightsModel.clear();
        setColumnCells();
    }

    // Find and display the users whose tasks the user may see
    public void find(String userID) throws Exception {
        this.userID = userID;
        // The model's query binds the outer userID, so it is assigned on the line above before the
        // query runs.
        taskAccessRightsModel.executeQuery();
        setColumnCells();
    }

    // Choose users from tblUser and add them
    public void add() {
        Vector<String> userIDs = new Vector<String>();
        Vector<String> userNames = new Vector<String>();
        Vector<String> lineManagers = new Vector<String>();

        String query = " select UserID," +
                "        UserName," +
                "        LineManager" +
                " from   tblUser" +
                " order by UserName";
        try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {
                // trim maps a null column to "", so equals cannot throw; when userID is null after
                // clear, no user is skipped.
                String taskUserID = trim(resultSet.getString(1));
                // A user always sees their own tasks, so they are not offered
                if (taskUserID.equals(userID)) continue;
                // The three vectors grow together, so the same index addresses one user in each,
                // and the JList index matches them.
                userIDs.addElement(taskUserID);
                userNames.addElement(trim(resultSet.getString(2)));
                lineManagers.addElement(trim(resultSet.getString(3)));
            }
            resultSet.close();
        } catch (SQLException ex) {
            // On a database error the message is shown and no dialog opens, so the table is
            // unchanged.
            JOptionPane.showMessageDialog(Params.frame,
                    ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The dialog is modal, so setVisible below returns only after it closes; the Ok button
        // just disposes it, and the selection is read afterwards.
        final EscapeDialog dialog = new EscapeDialog(Params.frame, "Users", true);
        JList<String> users = new JList<String>(userNames);
        JScrollPane usersPane = new JScrollPane(users);
        int height = (int) usersPane.getPreferredSize().getHeight();
        int width = (int) usersPane.getPreferredSize().getWidth();
        // The list pane is at least 200 by 100 pixels, so a short list still gives a usable
        // dialog.
        usersPane.setPreferredSize(new Dimension(Math.max(width, 200), Math.max(height, 100)));

        JButton okay = new JButton("Ok");
        okay.setMnemonic('O');
        okay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });

        JPanel dialogPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        dialogPanel.setLayout(layout);
        constraints.anchor = GridBagConstraints.NORTH;
        layout.setConstraints(usersPane, constraints);
        dialogPanel.add(usersPane);
        constraints.insets = new Insets(5, 10, 0, 0);
        layout.setConstraints(okay, constraints);
        dialogPanel.add(okay);
        dialogPanel.setBorder(new EmptyBorder(5, 5, 5, 10));

        dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        dialog.getContentPane().add(dialogPanel);
        dialog.pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();
        // Centres the dialog: on a 1920 by 1080 screen a 300 by 200 dialog goes to (810, 440).
        dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
        dialog.setVisible(true);

        // Users already in the table are added once
        int[] selected = users.getSelectedIndices();
        // addRow skips any TaskUserID already in keys, so reselecting a listed user leaves the
        // table and the modified flag as they were.
        for (int i = 0; i < selected.length; i++) {
            taskAccessRightsModel.addRow(userIDs.elementAt(selected[i]), userNames.elementAt(selected[i]),
                    lineManagers.elementAt(selected[i]));
        }
        // addRow fires a full table change, which resets the column renderers.
        setColumnCells();
    }

    // Remove the selected users
    public void delete() {
        int[] selectRows = taskAccessRightsTable.getSelectedRows();
        // Rows go from the highest index down so earlier indices stay valid: with rows 1 and 3
        // selected, 3 is removed, then 1; going upward would remove 1 and then the old row 4, now
        // at index 3.
        for (int i = selectRows.length - 1; i >= 0; i--) {
            taskAccessRightsModel.deleteRow(selectRows[i]);
        }
    }

    // Save the users for the user (no commit)
    public void save(String userID) throws Exception {
        // The model writes under this field, so it is set before save runs.
        this.userID = userID;
        taskAccessRightsModel.save();
    }

    // Has any row been added or removed since the last find or save
    public boolean modified() {
        return taskAccessRightsModel.modified;
    }

    /**
     * Null becomes "" so cells show empty, and equals and contains on keys work on plain strings.
     */
    private static String trim(String value) {
        return (value == null) ? "" : value.trim();
    }

    // Inner class defining the task access rights table model
    class TaskAccessRightsModel extends AbstractTableModel {
        String[] columnNames = {"User", "Line Manager"};
        // rows hold user name and line manager, keys the TaskUserID, index for index
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        /**
         * Parallel to rows: every method that changes one changes the other at the same index.
         */
        Vector<String> keys = new Vector<String>();
        /**
         * Set by addRow and deleteRow; reset by executeQuery, clear and a successful save.
         */
        boolean modified = false;

        public void executeQuery() throws Exception {
            // Fresh vectors are built, so rows read before this call are not changed by it.
            rows = new Vector<Vector<Object>>();
            keys = new Vector<String>();
            modified = false;

            // The left join keeps a right whose TaskUserID has no tblUser row; its name and
            // manager come back null and show as "".
            String query = " select tblTaskAccessRights.TaskUserID," +
                    "        tblUser.UserName," +
                    "        tblUser.LineManager" +
                    " from   tblTaskAccessRights left join tblUser on" +
                    "          tblUser.UserID = tblTaskAccessRights.TaskUserID" +
                    " where  tblTaskAccessRights.UserID = ?" +
                    " order by tblUser.UserName";
            PreparedStatement statement = null;
            try {
                statement = DatabaseManager.prepareStatement("db", query);
                statement.setString(1, userID);
                ResultSet resultSet = statement.executeQuery();
                while (resultSet.next()) {
                    Vector<Object> newRow = new Vector<Object>();
                    newRow.addElement(trim(resultSet.getString(2)));
                    newRow.addElement(trim(resultSet.getString(3)));
                    rows.addElement(newRow);
                    keys.addElement(trim(resultSet.getString(1)));
                }
                resultSet.close();
                statement.close();
            } catch (SQLException ex) {
                // The SQLException is rethrown as a plain Exception carrying its message, SQL
                // state and error code, so the caller handles it.
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            } finally {
                // The finally block closes the statement even when the query fails; JDBC makes
                // closing an already closed statement a no-op.
                if (statement != null) try { statement.close(); } catch (SQLException ignored) {}
            }
            // A null event tells the JTable to rebuild its columns, which is why callers reapply
            // renderers.
            fireTableChanged(null);
        }

        public void clear() {
            rows = new Vector<Vector<Object>>();
            keys = new Vector<String>();
            modified = false;
            fireTableChanged(null);
        }

        public void addRow(String taskUserID, String userName, String lineManager) {
            // A duplicate key is ignored without firing an event or setting modified.
            if (keys.contains(taskUserID)) return;
            Vector<Object> newRow = new Vector<Object>();
            newRow.addElement(userName);
            newRow.addElement(lineManager);
            rows.addElement(newRow);
            keys.addElement(taskUserID);
            modified = true;
            fireTableChanged(null);
        }

        public void deleteRow(int rowId) {
            rows.removeElementAt(rowId);
            keys.removeElementAt(rowId);
            modified = true;
            // A rows-deleted event keeps the columns, so delete need not reapply renderers.
            fireTableRowsDeleted(rowId, rowId);
        }

        // The user's rows are replaced by the users in the table
        public void save() throws Exception {
            // With nothing changed, no statement runs at all.
            if (!modified) return;
            PreparedStatement statement = null;
            try {
                // Every stored row for the user is deleted first and the table's keys are then
                // inserted; save does not commit, so the caller's transaction decides whether both
                // steps stand.
                statement = DatabaseManager.prepareStatement("db",
                        " delete from tblTaskAccessRights where UserID = ?");
                statement.setString(1, userID);
                statement.executeUpdate();
                statement.close();
                statement = DatabaseManager.prepareStatement("db",
                        " insert into tblTaskAccessRights (UserID, TaskUserID) values (?, ?)");
                // With an empty table no insert runs, so the delete alone clears the user's
                // rights.
                for (int i = 0; i < keys.size(); i++) {
                    statement.setString(1, userID);
                    statement.setString(2, keys.elementAt(i));
                    statement.executeUpdate();
                }
                statement.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            } finally {
                if (statement != null) try { statement.close(); } catch (SQLException ignored) {}
            }
            // Reached only when all writes succeed; after a failure modified stays true and a
            // later save writes again.
            modified = false;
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

        /**
         * Cells are read-only; the table changes only through add and delete.
         */
        public boolean isCellEditable(int row, int column) {
            return false;
        }

        public Object getValueAt(int aRow, int aColumn) {
            return rows.elementAt(aRow).elementAt(aColumn);
        }
    }
}
