package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.TextField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.ComboBoxCellEditor;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Title:		DetailTable
 * Description:	A small table of one record's detail rows in CustomerSalesRep's shape: the rows of
 *				tableName whose parentField holds the record's ID, keyed (parentField, ID), added and
 *				edited in the table, deleted, and saved under the record's ID with a new row numbered
 *				max(ID) + 1 within the record. Neither save nor delete commits. Each panel is a
 *				subclass that names its table and its columns (LookupTable.Column: text, amount, date
 *				or a list stored as the number that goes with the name, 0 for the blank choice).
 */
class DetailTable extends JPanel {

    Object parent;
    JFrame parentFrame;
    String tableName;
    String parentField;
    /**
     * The order of the rows: a field list for the query's order by.
     */
    String orderBy = "ID";
    long parentID;
    Vector<LookupTable.Column> columns = new Vector<LookupTable.Column>();
    private Vector<TableCellEditor> editors = new Vector<TableCellEditor>();
    DetailTableModel model = new DetailTableModel();
    JTable table = new JTable(model);
    private JScrollPane tableScrollPane = new JScrollPane(table);
    private JButton addButton = new JButton(Images.addIcon);
    private JButton deleteButton = new JButton(Images.deleteIcon);

    DetailTable(Object parent, JFrame parentFrame, String tableName, String parentField) {
        this.parent = parent;
        this.parentFrame = parentFrame;
        this.tableName = tableName;
        this.parentField = parentField;
    }

    LookupTable.Column addColumn(String heading, String field, int kind, int width) {
        LookupTable.Column column = new LookupTable.Column(heading, field, kind, width);
        columns.addElement(column);
        return column;
    }

    /**
     * Lays the panel out once the columns are known: add and delete buttons above the table.
     */
    void setupPanel(int height) {

        for (int i = 0; i < columns.size(); i++) {
            LookupTable.Column column = columns.elementAt(i);
            CellEditor editor = null;
            if (column.kind == LookupTable.AMOUNT) {
                AmountField amount = new AmountField();
                amount.setAmountFormat(LookupTable.keptFormat(column.format));
                editor = new CellEditor(amount);
            } else if (column.kind == LookupTable.DATE) {
                editors.addElement(new DateTableCellEditor());
                continue;
            } else if (column.kind == LookupTable.LIST) {
                // The combo box keeps its own copy of the names; loadLists refills it.
                editors.addElement(new ComboBoxCellEditor(new JComboBox(new Vector<String>(column.names))));
                continue;
            } else {
                editor = new CellEditor(new TextField());
            }
            editor.setClickCountToStart(Params.editTableCellClickCount);
            editors.addElement(editor);
        }

        int width = 0;
        for (int i = 0; i < columns.size(); i++) {
            width += columns.elementAt(i).width;
        }
        table.setPreferredScrollableViewportSize(new Dimension(width, height));
        table.setShowHorizontalLines(false);
        model.fireTableStructureChanged();
        setColumnCells();

        addButton.setMaximumSize(new Dimension(22, 22));
        addButton.setPreferredSize(new Dimension(22, 22));
        addButton.setToolTipText("Add record");
        addButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                add();
            }
        });

        deleteButton.setMaximumSize(new Dimension(22, 22));
        deleteButton.setPreferredSize(new Dimension(22, 22));
        deleteButton.setToolTipText("Delete record");
        deleteButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    delete();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
        controlPanel.add(addButton);
        controlPanel.add(deleteButton);

        setLayout(new BorderLayout(0, 5));
        add(controlPanel, BorderLayout.NORTH);
        add(tableScrollPane, BorderLayout.CENTER);
        setBorder(new EmptyBorder(5, 5, 5, 5));

    }

    /**
     * Widths, renderers and editors belong to the table's columns, which every full model change
     * rebuilds, so this runs again after each load.
     */
    void setColumnCells() {

        TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(JLabel.CENTER);
        }
        for (int i = 0; i < columns.size() && i < table.getColumnCount(); i++) {
            LookupTable.Column column = columns.elementAt(i);
            TableColumn tableColumn = table.getColumnModel().getColumn(i);
            tableColumn.setPreferredWidth(column.width);
            if (column.kind == LookupTable.DATE) {
                DateTableCellRenderer dateRenderer = new DateTableCellRenderer();
                dateRenderer.setToolTipText(column.heading);
                dateRenderer.setHorizontalAlignment(JLabel.CENTER);
                tableColumn.setCellRenderer(dateRenderer);
            } else {
                MyDefaultCellRenderer renderer = column.kind == LookupTable.AMOUNT
                        ? new LookupTable.AmountCellRenderer(column.format) : new MyDefaultCellRenderer();
                renderer.setToolTipText(column.heading);
                renderer.setHorizontalAlignment(column.kind == LookupTable.AMOUNT ? JLabel.RIGHT : JLabel.LEFT);
                tableColumn.setCellRenderer(renderer);
            }
            if (i < editors.size()) {
                tableColumn.setCellEditor(editors.elementAt(i));
            }
        }

    }

    private void scrollRowToVisible(int row) {
        JViewport viewport = tableScrollPane.getViewport();
        Rectangle rect = table.getCellRect(row, 0, true);
        viewport.setViewPosition(rect.getLocation());
    }

    private void editCell(final int row, final int column) {
        // Deferred so the edit starts after the pending table change and scroll.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                if (row < table.getRowCount() && table.editCellAt(row, column)) {
                    Component editor = table.getEditorComponent();
                    table.requestFocus();
                    if (editor != null) {
                        editor.requestFocus();
                    }
                }
            }
        });
    }

    /**
     * The open edit is committed, so the typed value reaches the model.
     */
    void stopEditing() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }

    /**
     * Fills the lists that come from the database: the blank choice (0), then each row of the
     * list query ("select number, name").
     */
    void loadLists() throws Exception {

        for (int i = 0; i < columns.size(); i++) {
            LookupTable.Column column = columns.elementAt(i);
            if (column.listQuery == null) {
                continue;
            }
            column.names.removeAllElements();
            column.values.removeAllElements();
            column.names.addElement("");
            column.values.addElement(new Integer(0));
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", column.listQuery);
                while (resultSet.next()) {
                    column.values.addElement(new Integer(resultSet.getInt(1)));
                    String name = resultSet.getString(2);
                    column.names.addElement(name == null ? "" : name.trim());
                }
                resultSet.close();
            } catch (SQLException ex) {
                throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
            }
            if (editors.elementAt(i) instanceof ComboBoxCellEditor) {
                JComboBox comboBox = (JComboBox) ((ComboBoxCellEditor) editors.elementAt(i)).getComponent();
                comboBox.removeAllItems();
                for (int j = 0; j < column.names.size(); j++) {
                    comboBox.addItem(column.names.elementAt(j));
                }
            }
        }

    }

    /**
     * Loads the lists, and applies the delete permission to the delete button.
     */
    public void init() {

        try {
            deleteButton.setEnabled(Params.deleteRecordsEnabled());
            loadLists();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

    }

    public void clear() {
        stopEditing();
        parentID = 0;
        model.clear();
        setColumnCells();
    }

    public void find(long parentID) {

        stopEditing();
        this.parentID = parentID;
        try {
            model.executeQuery();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        setColumnCells();
        if (model.getRowCount() > 0) {
            table.addRowSelectionInterval(0, 0);
        }

    }

    /**
     * A blank row below the selected one (or at the top), ready to type.
     */
    public void add() {

        stopEditing();
        int rowId = 0;
        if (table.getSelectedRowCount() > 0) {
            rowId = table.getSelectedRow() + 1;
        }
        model.addRow(rowId, null);
        setColumnCells();
        table.clearSelection();
        table.addRowSelectionInterval(rowId, rowId);
        scrollRowToVisible(rowId);
        editCell(rowId, 0);

    }

    /**
     * A new row with the values given (in the table's form: names, dates, amounts as text) at the
     * end of the table.
     */
    void addRow(Vector<Object> values) {
        model.addRow(model.getRowCount(), values);
        setColumnCells();
    }

    public void delete() throws Exception {

        stopEditing();
        if (table.getSelectedRowCount() < 1) {
            throw (new Exception("No Row Selected"));
        }
        // Deleted bottom up, so the lower indices stay valid.
        int[] selectRows = table.getSelectedRows();
        for (int i = selectRows.length - 1; i >= 0; i--) {
            int rowId = selectRows[i];
            model.deleteRow(rowId);
            if (model.getRowCount() > 0) {
                table.clearSelection();
                int row = rowId == 0 ? 0 : rowId - 1;
                table.addRowSelectionInterval(row, row);
            }
        }

    }

    /**
     * Removes every row; the next save deletes the stored ones before it stores the rows added
     * afterwards.
     */
    public void deleteAll() throws Exception {
        stopEditing();
        for (int rowId = model.getRowCount() - 1; rowId >= 0; rowId--) {
            model.deleteRow(rowId);
        }
    }

    /**
     * Stores the new and edited rows under the record's ID. Does not commit.
     */
    public void save(long parentID) throws Exception {
        stopEditing();
        this.parentID = parentID;
        model.save();
    }

    public boolean modified() {
        stopEditing();
        return model.modified();
    }

    @Override
    public void addKeyListener(KeyListener l) {
        table.addKeyListener(l);
        for (int i = 0; i < editors.size(); i++) {
            if (editors.elementAt(i) instanceof CellEditor) {
                ((CellEditor) editors.elementAt(i)).getComponent().addKeyListener(l);
            }
        }
    }

    public int getRowCount() {
        return model.getRowCount();
    }

    /**
     * The rows of the record, keyed by their ID (null until saved), and the rows edited since the
     * last load or save.
     */
    class DetailTableModel extends AbstractTableModel {

        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        Vector<Integer> keys = new Vector<Integer>();
        Vector<Integer> modifiedRows = new Vector<Integer>();
        /**
         * The rows edited and the keys of the stored rows deleted since the load: every save writes
         * them again, as a save rolled back (a refused Ok) leaves them unsaved. changed is true while
         * there is a change not yet saved.
         */
        Vector<Integer> deletedKeys = new Vector<Integer>();
        boolean changed = false;

        public void executeQuery() throws Exception {

            rows = new Vector<Vector<Object>>();
            keys = new Vector<Integer>();
            modifiedRows = new Vector<Integer>();
            deletedKeys = new Vector<Integer>();
            changed = false;

            String fields = "";
            for (int i = 0; i < columns.size(); i++) {
                fields += ", " + columns.elementAt(i).field;
            }
            PreparedStatement statement = null;
            try {
                statement = DatabaseManager.prepareStatement("db",
                        " select ID" + fields + " from " + tableName + " where " + parentField + " = ? order by " + orderBy);
                statement.setLong(1, parentID);
                ResultSet resultSet = statement.executeQuery();
                while (resultSet.next()) {
                    Vector<Object> newRow = new Vector<Object>();
                    for (int i = 0; i < columns.size(); i++) {
                        LookupTable.Column column = columns.elementAt(i);
                        if (column.kind == LookupTable.DATE) {
                            java.sql.Date date = resultSet.getDate(i + 2);
                            newRow.addElement(date == null ? null : new Date(date.getTime()));
                        } else if (column.kind == LookupTable.AMOUNT) {
                            double amount = resultSet.getDouble(i + 2);
                            newRow.addElement(resultSet.wasNull() ? "" : LookupTable.keptFormat(column.format).format(amount));
                        } else if (column.kind == LookupTable.LIST) {
                            newRow.addElement(column.getName(resultSet.getInt(i + 2)));
                        } else {
                            String text = resultSet.getString(i + 2);
                            newRow.addElement(text == null ? "" : text.trim());
                        }
                    }
                    rows.addElement(newRow);
                    keys.addElement(new Integer(resultSet.getInt(1)));
                }
                resultSet.close();
                statement.close();
            } catch (SQLException ex) {
                throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
            fireTableChanged(null);

        }

        public void clear() {
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Integer>();
            modifiedRows = new Vector<Integer>();
            deletedKeys = new Vector<Integer>();
            changed = false;
            fireTableChanged(null);
        }

        /**
         * Inserts a row to be saved: empty, or holding the values given.
         */
        public void addRow(int rowId, Vector<Object> values) {

            // The pending row positions at or after the new row move down one.
            for (int i = 0; i < modifiedRows.size(); i++) {
                int row = modifiedRows.elementAt(i).intValue();
                if (row >= rowId) {
                    modifiedRows.setElementAt(new Integer(row + 1), i);
                }
            }
            if (values == null) {
                values = new Vector<Object>();
                for (int i = 0; i < columns.size(); i++) {
                    values.addElement(columns.elementAt(i).kind == LookupTable.DATE ? null : "");
                }
            }
            rows.insertElementAt(values, rowId);
            keys.insertElementAt(null, rowId);
            modifiedRows.addElement(new Integer(rowId));
            changed = true;
            fireTableChanged(null);

        }

        /**
         * Removes a row; a stored one is deleted from the table by the next save.
         */
        public void deleteRow(int rowId) throws Exception {

            if (keys.elementAt(rowId) != null) {
                deletedKeys.addElement(keys.elementAt(rowId));
            }
            changed = true;
            modifiedRows.remove(new Integer(rowId));
            // The pending row positions after the removed row move up one.
            for (int i = 0; i < modifiedRows.size(); i++) {
                int row = modifiedRows.elementAt(i).intValue();
                if (row > rowId) {
                    modifiedRows.setElementAt(new Integer(row - 1), i);
                }
            }
            rows.removeElementAt(rowId);
            keys.removeElementAt(rowId);
            fireTableRowsDeleted(rowId, rowId);

        }

        /**
         * Deletes the deleted rows, updates the edited rows that are stored and inserts the others.
         * Does not commit.
         */
        public void save() throws Exception {

            for (int i = 0; i < deletedKeys.size(); i++) {
                try {
                    PreparedStatement statement = DatabaseManager.prepareStatement("db",
                            " delete from " + tableName + " where " + parentField + " = ? and ID = ?");
                    statement.setLong(1, parentID);
                    statement.setInt(2, deletedKeys.elementAt(i).intValue());
                    statement.executeUpdate();
                    statement.close();
                } catch (SQLException ex) {
                    throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
                }
            }

            String fields = "";
            String values = "";
            String updates = "";
            for (int i = 0; i < columns.size(); i++) {
                fields += ", " + columns.elementAt(i).field;
                values += ", ?";
                updates += (i == 0 ? "" : ", ") + columns.elementAt(i).field + " = ?";
            }

            for (int row = 0; row < modifiedRows.size(); row++) {
                int rowId = modifiedRows.elementAt(row).intValue();
                for (int i = 0; i < columns.size(); i++) {
                    Object value = getValueAt(rowId, i);
                    if (columns.elementAt(i).mandatory && (value == null || value.toString().trim().equals(""))) {
                        throw (new Exception("Please enter the " + columns.elementAt(i).heading.toLowerCase()));
                    }
                }
                PreparedStatement statement = null;
                try {
                    if (checkDBRow(rowId)) {
                        statement = DatabaseManager.prepareStatement("db",
                                " update " + tableName + " set " + updates + " where " + parentField + " = ? and ID = ?");
                    } else {
                        // The key is set before the insert, so a later save of the row updates it.
                        keys.setElementAt(new Integer(getID()), rowId);
                        statement = DatabaseManager.prepareStatement("db",
                                " insert into " + tableName + " (" + fields.substring(2) + ", " + parentField + ", ID) values ("
                                + values.substring(2) + ", ?, ?)");
                    }
                    int parameter = setFields(statement, rowId);
                    statement.setLong(parameter++, parentID);
                    statement.setInt(parameter, keys.elementAt(rowId).intValue());
                    statement.executeUpdate();
                    statement.close();
                } catch (SQLException ex) {
                    throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
                } finally {
                    if (statement != null) {
                        statement.close();
                    }
                }
            }
            changed = false;

        }

        private int setFields(PreparedStatement statement, int rowId) throws Exception {

            int parameter = 1;
            for (int i = 0; i < columns.size(); i++) {
                LookupTable.Column column = columns.elementAt(i);
                Object value = getValueAt(rowId, i);
                if (column.kind == LookupTable.DATE) {
                    if (value == null) {
                        statement.setNull(parameter, Types.DATE);
                    } else {
                        statement.setDate(parameter, new java.sql.Date(((Date) value).getTime()));
                    }
                } else if (column.kind == LookupTable.LIST) {
                    // The blank choice, or a name no longer in the list, is stored as 0.
                    int index = column.names.indexOf(value);
                    statement.setInt(parameter, index < 0 ? 0 : column.values.elementAt(index).intValue());
                } else if (value == null || ((String) value).trim().equals("")) {
                    statement.setNull(parameter, column.kind == LookupTable.AMOUNT ? Types.DOUBLE : Types.VARCHAR);
                } else if (column.kind == LookupTable.AMOUNT) {
                    statement.setDouble(parameter, column.format.parse((String) value));
                } else {
                    statement.setString(parameter, ((String) value).trim());
                }
                parameter++;
            }
            return parameter;

        }

        /**
         * True when the row has a key and the table still holds it for this record.
         */
        private boolean checkDBRow(int rowId) throws SQLException {

            if (keys.elementAt(rowId) == null) {
                return false;
            }
            PreparedStatement statement = DatabaseManager.prepareStatement("db",
                    " select 0 from " + tableName + " where " + parentField + " = ? and ID = ?");
            statement.setLong(1, parentID);
            statement.setInt(2, keys.elementAt(rowId).intValue());
            ResultSet resultSet = statement.executeQuery();
            boolean DBrecord = resultSet.next();
            resultSet.close();
            statement.close();
            return DBrecord;

        }

        /**
         * The next ID within the record: the highest so far, or of a deleted row that a later save
         * deletes again, plus one (1 for the first row).
         */
        private int getID() throws SQLException {

            PreparedStatement statement = DatabaseManager.prepareStatement("db",
                    " select max(ID) from " + tableName + " where " + parentField + " = ?");
            statement.setLong(1, parentID);
            ResultSet resultSet = statement.executeQuery();
            int ID = 0;
            if (resultSet.next()) {
                ID = resultSet.getInt(1);
            }
            resultSet.close();
            statement.close();
            for (int i = 0; i < deletedKeys.size(); i++) {
                ID = Math.max(ID, deletedKeys.elementAt(i).intValue());
            }
            return ID + 1;

        }

        public int getColumnCount() {
            return columns.size();
        }

        public int getRowCount() {
            return rows.size();
        }

        public String getColumnName(int column) {
            return columns.elementAt(column).heading;
        }

        public Class getColumnClass(int column) {
            return columns.elementAt(column).kind == LookupTable.DATE ? Date.class : String.class;
        }

        public boolean isCellEditable(int row, int column) {
            return columns.elementAt(column).editable;
        }

        public Object getValueAt(int aRow, int aColumn) {
            return rows.elementAt(aRow).elementAt(aColumn);
        }

        /**
         * Any change marks the row for saving. An amount is kept as the text of LookupTable.keptFormat; text
         * that is not an amount is reported and the cell is edited again.
         */
        public void setValueAt(Object value, int row, int column) {

            Object oldValue = getValueAt(row, column);
            if (value == null ? oldValue == null : value.equals(oldValue)) {
                return;
            }
            if (columns.elementAt(column).kind == LookupTable.AMOUNT) {
                LightAmountField amount = new LightAmountField();
                amount.setAmountFormat(LookupTable.keptFormat(columns.elementAt(column).format));
                try {
                    amount.setAmount((String) value);
                    value = amount.getText();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    editCell(row, column);
                    return;
                }
            }
            if (modifiedRows.indexOf(new Integer(row)) < 0) {
                modifiedRows.addElement(new Integer(row));
            }
            changed = true;
            rows.elementAt(row).setElementAt(value, column);
            fireTableCellUpdated(row, column);

        }

        public boolean modified() {
            return changed;
        }
    }
}
