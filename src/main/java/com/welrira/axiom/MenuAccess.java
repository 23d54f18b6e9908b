/*
 * Edits which configurable menu items each user type may use, with a combo of user types above a
 * table of that type's items. Choosing a type runs userTypeChanged, which lets Navigation save
 * pending changes and then calls find to reload the table for the chosen userTypeID, the field
 * every query of the inner model binds. Items picked in add become unsaved rows that save inserts;
 * delete removes stored rows from the database at once and simply drops unsaved ones. init must
 * run first, since it fills the combo and the parallel ID list.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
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

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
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
 * Title:		MenuAccess
 * Description:	The menu items a user type may use (tblMenuAccess). The items offered are those
 *				Navigation lets be access controlled (configurableAccessMenuItems); a user of
 *				the type gets them at the next logon (Params.setupMenuItemAccess). Added items are
 *				written by save; delete removes the selected items at once.
 */
class MenuAccess extends JPanel {
    private AutoCompleteComboBox userType = new AutoCompleteComboBox(new Vector<String>());
    /**
     * Parallel to userTypeNames and the combo entries: combo index i has ID userTypeIDs[i], with
     * index 0 the blank choice whose ID is 0.
     */
    private Vector<Integer> userTypeIDs = new Vector<Integer>();
    private Vector<String> userTypeNames = new Vector<String>();
    // The user type whose items the table holds, 0 for none
    private int userTypeID = 0;
    /**
     * Set while code changes the combo, so the action listener ignores those changes and triggers
     * neither a reload nor the save prompt.
     */
    private boolean changingUserType = false;

    private MenuAccessModel menuAccessModel = new MenuAccessModel();
    private JTable menuAccessTable = new JTable(menuAccessModel);
    private JScrollPane menuAccessTableScrollPane = new JScrollPane(menuAccessTable);

    MenuAccess() {
        userType.setEditable(true);
        userType.setBackground(Color.white);
        userType.setFont(userType.getFont().deriveFont(Font.PLAIN));
        userType.setStrict(true);
        userType.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                userTypeChanged();
            }
        });

        menuAccessTable.setPreferredScrollableViewportSize(new Dimension(450, 370));
        menuAccessTable.setShowHorizontalLines(false);
        setColumnCells();

        JPanel userTypePanel = new JPanel();
        userTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        userTypePanel.add(new JLabel("User type: "));
        userTypePanel.add(userType);

        Box workBox = Box.createVerticalBox();
        workBox.add(Box.createVerticalStrut(30));
        workBox.add(userTypePanel);
        workBox.add(Box.createVerticalStrut(5));
        workBox.add(menuAccessTableScrollPane);
        add(workBox);
    }

    /**
     * Applies the header tooltip and left-aligned cell renderers. It is called again after each
     * model change fired with a null event, because JTable then rebuilds its columns from the
     * model and the renderers set here are lost.
     */
    private void setColumnCells() {
        TableCellRenderer headerRenderer = menuAccessTable.getTableHeader().getDefaultRenderer();
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer) headerRenderer).setToolTipText("Menu items the user type may use");
            ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(JLabel.CENTER);
        }
        MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Menu");
        renderer.setHorizontalAlignment(JLabel.LEFT);
        menuAccessTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Menu item");
        renderer.setHorizontalAlignment(JLabel.LEFT);
        menuAccessTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
    }

    // Load the user types into the combo; index 0 is the blank choice
    private void getUserTypes() throws Exception {
        userTypeIDs.removeAllElements();
        userTypeNames.removeAllElements();
        // The blank entry goes first so that clear can select index 0 for no type.
        userTypeIDs.addElement(new Integer(0));
        userTypeNames.addElement("");
        try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement",
                    " select ID, Name from tblUserType order by Name");
            while (resultSet.next()) {
                userTypeIDs.addElement(new Integer(resultSet.getInt(1)));
                String name = resultSet.getString(2);
                // A null name is shown as blank so each ID keeps a name at the same index.
                userTypeNames.addElement(name == null ? "" : name.trim());
            }
            resultSet.close();
        } catch (SQLException ex) {
            // SQL errors are rethrown with state and vendor code in the message, which init shows
            // in a dialog.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        changingUserType = true;
        userType.setDataList(userTypeNames);
        changingUserType = false;
        // The combo is at least 150 pixels wide and 20 high; a wider preferred size from long
        // names is kept.
        int width = (int) userType.getPreferredSize().getWidth();
        if (width < 150)
            width = 150;
        userType.setPreferredSize(new Dimension(width, 20));
    }

    // A new user type chosen: unsaved items are dealt with first, then its items are shown
    private void userTypeChanged() {
        if (changingUserType) return;
        int index = userType.getSelectedIndex();
        // Nothing happens when no entry is selected or the same type is chosen again.
        if (index < 0 || userTypeIDs.elementAt(index).intValue() == userTypeID) return;
        // When Navigation does not clear pending changes, the combo is put back on the current
        // type without reloading; with userTypeID 0 that is the blank entry at index 0.
        if (!Params.navigation.saveModifications()) {
            changingUserType = true;
            userType.setSelectedIndex(userTypeIDs.indexOf(new Integer(userTypeID)));
            changingUserType = false;
            return;
        }
        find();
    }

    public void init() {
        try {
            getUserTypes();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        // clear runs even when loading the types failed, so the table starts empty with no type
        // chosen.
        clear();
        userType.requestFocus();
    }

    public void clear() {
        userTypeID = 0;
        changingUserType = true;
        if (userType.getItemCount() > 0)
            userType.setSelectedIndex(0);
        changingUserType = false;
        menuAccessModel.clear();
        setColumnCells();
    }

    // Show the items of the chosen user type
    public void find() {
        int index = userType.getSelectedIndex();
        // userTypeID changes here, before the query, since executeQuery binds it.
        userTypeID = (index < 0) ? 0 : userTypeIDs.elementAt(index).intValue();
        try {
            menuAccessModel.executeQuery();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        setColumnCells();
        // The status message is shown only when a type is chosen.
        if (userTypeID != 0 && menuAccessModel.getRowCount() < 1)
            Params.navigation.setStatus("No matching entries found");
    }

    // Choose menu items that the user type does not have yet
    public void add() {
        // Items can only be added for a chosen type, as save writes them under userTypeID.
        if (userTypeID == 0) {
            JOptionPane.showMessageDialog(Params.frame, "Please choose a user type", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        Vector<Vector> items = new Vector<Vector>();
        Vector<String> paths = new Vector<String>();
        for (int i = 0; i < Params.navigation.configurableAccessMenuItems.size(); i++) {
            Vector item = Params.navigation.configurableAccessMenuItems.elementAt(i);
            // Items already in the table, saved or not, are left out; the match is on menu name
            // and item name, not on the path.
            if (menuAccessModel.indexOf((String) item.elementAt(1), (String) item.elementAt(2)) < 0) {
                items.addElement(item);
                paths.addElement(((String) item.elementAt(0)).replace("|", " > "));
            }
        }

        // Modal, so setVisible below blocks until the dialog is disposed, and the selection is
        // read only after that.
        final EscapeDialog dialog = new EscapeDialog(Params.frame, "Menu Items", true);
        // The list keeps JList's default multiple selection, so several items can be added at
        // once; its indices match items.
        JList<String> menuItems = new JList<String>(paths);
        JScrollPane menuItemsPane = new JScrollPane(menuItems);
        menuItemsPane.setPreferredSize(new Dimension(350, 300));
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
        layout.setConstraints(menuItemsPane, constraints);
        dialogPanel.add(menuItemsPane);
        constraints.insets = new Insets(5, 10, 0, 0);
        layout.setConstraints(okay, constraints);
        dialogPanel.add(okay);
        dialogPanel.setBorder(new EmptyBorder(5, 5, 5, 10));

        dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        dialog.getContentPane().add(dialogPanel);
        dialog.pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();
        dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
        dialog.setVisible(true);

        // Each selected entry becomes an unsaved row; with nothing selected, nothing is added.
        int[] selected = menuItems.getSelectedIndices();
        for (int i = 0; i < selected.length; i++) {
            Vector item = items.elementAt(selected[i]);
            menuAccessModel.addRow((String) item.elementAt(0), (String) item.elementAt(1), (String) item.elementAt(2));
        }
        setColumnCells();
    }

    /**
     * Only rows added since the last load or save are inserted.
     */
    public void save() throws Exception {
        menuAccessModel.save();
    }

    // Remove the selected items of the user type
    public void delete() throws Exception {
        if (menuAccessTable.getSelectedRowCount() < 1)
            throw new Exception("No Row Selected");
        int[] selectRows = menuAccessTable.getSelectedRows();
        // Rows are removed from the highest index down so the indices still to be removed stay
        // valid: with rows 1 and 3 selected, 3 goes first, whereas removing 1 first would shift
        // the old row 3 to 2. If a database delete fails, rows already removed stay removed and
        // the rest are kept.
        for (int i = selectRows.length - 1; i >= 0; i--) {
            menuAccessModel.deleteRow(selectRows[i]);
        }
    }

    public boolean modified() {
        return menuAccessModel.modified();
    }

    private void closeStatement(PreparedStatement statement) {
        // A close error is swallowed, so it never replaces an exception from the try block.
        if (statement == null) return;
        try {
            statement.close();
        } catch (SQLException ex) {
        }
    }

    /**
     * The user type's menu items: menu name and item name shown, the path kept; new rows are not
     * stored yet.
     */
    class MenuAccessModel extends AbstractTableModel {
        String[] columnNames = {"Menu", "Menu Item"};
        /**
         * Each row is {path, menu name, item name}; only the last two are shown. newRows runs
         * parallel to rows, TRUE for a row not yet inserted.
         */
        Vector<String[]> rows = new Vector<String[]>();
        Vector<Boolean> newRows = new Vector<Boolean>();

        public void executeQuery() throws Exception {
            // The vectors are replaced rather than cleared, and every loaded row is flagged FALSE.
            rows = new Vector<String[]>();
            newRows = new Vector<Boolean>();
            PreparedStatement statement = null;
            try {
                statement = DatabaseManager.prepareStatement("db",
                        " select MenuItemPath, MenuName, MenuItemName from tblMenuAccess" +
                        " where UserType = ? order by MenuItemPath");
                statement.setInt(1, userTypeID);
                ResultSet resultSet = statement.executeQuery();
                while (resultSet.next()) {
                    String[] row = new String[3];
                    for (int i = 0; i < 3; i++) {
                        row[i] = resultSet.getString(i + 1);
                        // Values are trimmed; a null stays null.
                        if (row[i] != null) row[i] = row[i].trim();
                    }
                    rows.addElement(row);
                    newRows.addElement(Boolean.FALSE);
                }
                resultSet.close();
                statement.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            } finally {
                closeStatement(statement);
            }
            // A null event makes JTable rebuild its columns, which is why callers reapply
            // setColumnCells.
            fireTableChanged(null);
        }

        public void clear() {
            rows = new Vector<String[]>();
            newRows = new Vector<Boolean>();
            fireTableChanged(null);
        }

        public int indexOf(String menuName, String menuItemName) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.elementAt(i)[1].equals(menuName) && rows.elementAt(i)[2].equals(menuItemName))
                    return i;
            }
            return -1;
        }

        public void addRow(String menuItemPath, String menuName, String menuItemName) {
            rows.addElement(new String[] {menuItemPath, menuName, menuItemName});
            newRows.addElement(Boolean.TRUE);
            fireTableChanged(null);
        }

        public void deleteRow(int rowId) throws Exception {
            // Only stored rows need a database delete, matched on user type, menu name and item
            // name; an unsaved row is just dropped from both vectors.
            if (!newRows.elementAt(rowId).booleanValue()) {
                PreparedStatement statement = null;
                try {
                    statement = DatabaseManager.prepareStatement("db",
                            " delete from tblMenuAccess where UserType = ? and MenuName = ? and MenuItemName = ?");
                    statement.setInt(1, userTypeID);
                    statement.setString(2, rows.elementAt(rowId)[1]);
                    statement.setString(3, rows.elementAt(rowId)[2]);
                    statement.executeUpdate();
                    statement.close();
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                } finally {
                    closeStatement(statement);
                }
            }
            rows.removeElementAt(rowId);
            newRows.removeElementAt(rowId);
            fireTableRowsDeleted(rowId, rowId);
        }

        public void save() throws Exception {
            PreparedStatement statement = null;
            try {
                statement = DatabaseManager.prepareStatement("db",
                        " insert into tblMenuAccess (UserType, MenuName, MenuItemName, MenuItemPath) values (?, ?, ?, ?)");
                for (int i = 0; i < rows.size(); i++) {
                    // Rows loaded or already saved are skipped, so a second save in a row inserts
                    // nothing.
                    if (!newRows.elementAt(i).booleanValue()) continue;
                    statement.setInt(1, userTypeID);
                    statement.setString(2, rows.elementAt(i)[1]);
                    statement.setString(3, rows.elementAt(i)[2]);
                    statement.setString(4, rows.elementAt(i)[0]);
                    statement.executeUpdate();
                }
                statement.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            } finally {
                closeStatement(statement);
            }
            // Flags are cleared only after every insert succeeded; an exception skips this loop
            // and leaves them set.
            for (int i = 0; i < newRows.size(); i++) {
                newRows.setElementAt(Boolean.FALSE, i);
            }
        }

        public boolean modified() {
            // True while at least one added row is unsaved; deleting that row makes it false
            // again.
            return newRows.contains(Boolean.TRUE);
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
            // Columns are offset by one so column 0 shows the menu name and column 1 the item
            // name, leaving the path hidden.
            return rows.elementAt(aRow)[aColumn + 1];
        }
    }
}
