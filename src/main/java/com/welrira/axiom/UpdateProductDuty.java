/*
 * Lists every product from tblProduct, ordered by product code, in a six-column table where only
 * the two amount columns take input. init loads the model, and the dialog then reads the rows,
 * product IDs and typed amounts back through getRowCount, getKeyValueAt and getValueAt. The model
 * keeps product IDs in keys, in step with rows by index. Each row holds code, name, duty type
 * name, case duty text and two amount texts that start empty.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.LightAmountField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.Dimension;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Title:		UpdateProductDuty
 * Description:	The products of UpdateProductDutyDialog: code, name, duty type and case duty, with the
 *				amounts to increase or decrease each case duty by typed in. The dialog reads the rows
 *				and writes the new case duties.
 */
class UpdateProductDuty extends JPanel {

    /**
     * The order here fixes the column indices used throughout: 0 to 2 are text, 3 is the case
     * duty, and 4 and 5 are the amounts that can be typed in.
     */
    private static final String[] columnNames = {"Product Code", "Product Name", "Duty Type", "Case Duty",
            "Increase By", "Decrease By"};
    /**
     * Preferred widths in pixels, matched to columnNames by index.
     */
    private static final int[] columnWidths = {90, 250, 100, 80, 80, 80};

    private UpdateProductDutyModel model = new UpdateProductDutyModel();
    private JTable table = new JTable(model);

    UpdateProductDuty() {
        table.setPreferredScrollableViewportSize(new Dimension(700, 300));
        table.setShowHorizontalLines(false);
        // An amount being typed is kept when Start is pressed.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        setColumnCells();
        add(new JScrollPane(table));
    }

    private void setColumnCells() {
        // Columns 0 to 2 are left-aligned and the rest right-aligned. Only columns 4 and 5 (i > 3)
        // get an AmountField editor in Params.amountFormat, which starts after
        // Params.editTableCellClickCount clicks.
        for (int i = 0; i < columnNames.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
            MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
            renderer.setToolTipText(columnNames[i]);
            renderer.setHorizontalAlignment(i < 3 ? JLabel.LEFT : JLabel.RIGHT);
            table.getColumnModel().getColumn(i).setCellRenderer(renderer);
            if (i > 3) {
                AmountField amount = new AmountField();
                amount.setAmountFormat(Params.amountFormat);
                CellEditor editor = new CellEditor(amount);
                editor.setClickCountToStart(Params.editTableCellClickCount);
                table.getColumnModel().getColumn(i).setCellEditor(editor);
            }
        }
    }

    /**
     * Loads the products, by code.
     */
    public void init() {
        try {
            model.load();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        // load ends with fireTableChanged(null), which a JTable treats as a structure change and
        // answers by rebuilding its columns from the model, so widths, renderers and editors are
        // set again here; this also runs when the load failed.
        setColumnCells();
    }

    public int getRowCount() {
        return model.getRowCount();
    }

    /**
     * Returns the product ID for the row from keys; the result is the same whatever the column.
     */
    public Object getKeyValueAt(int row, int column) {
        return model.keys.elementAt(row);
    }

    public Object getValueAt(int row, int column) {
        return model.getValueAt(row, column);
    }

    class UpdateProductDutyModel extends AbstractTableModel {
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        Vector<Long> keys = new Vector<Long>();

        void load() throws Exception {
            // New vectors each load, so a reload drops any amounts typed since the last one.
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Long>();
            // One formatter serves every row; its text is copied into the row before the next
            // setAmount overwrites it.
            LightAmountField caseDuty = new LightAmountField();
            caseDuty.setAmountFormat(Params.amountFormat);
            String query = " select ID, ProductCode, ProductName, DutyTypeID, CaseDuty"
                    + " from   tblProduct"
                    + " order by ProductCode";
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                while (resultSet.next()) {
                    // The key is added with its row, so keys.elementAt(i) is always the ID of
                    // rows.elementAt(i).
                    keys.addElement(new Long(resultSet.getLong(1)));
                    Vector<Object> row = new Vector<Object>();
                    row.addElement(trim(resultSet.getString(2)));
                    row.addElement(trim(resultSet.getString(3)));
                    int dutyType = resultSet.getInt(4);
                    // The duty type is an index into Duty.dutyTypes; an index outside it, such as
                    // -1, shows an empty name.
                    row.addElement(dutyType >= 0 && dutyType < Duty.dutyTypes.length ? Duty.dutyTypes[dutyType] : "");
                    caseDuty.setAmount(resultSet.getDouble(5));
                    row.addElement(caseDuty.getText());
                    // Increase By and Decrease By start empty.
                    row.addElement("");
                    row.addElement("");
                    rows.addElement(row);
                }
                resultSet.close();
            } catch (SQLException ex) {
                // SQL errors are rethrown as a plain Exception carrying message, SQLState and
                // vendor code; init shows that message.
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                        + ex.getErrorCode());
            }
            fireTableChanged(null);
        }

        private String trim(String text) {
            return text == null ? "" : text.trim();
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

        public boolean isCellEditable(int row, int column) {
            // Only the Increase By and Decrease By columns (4 and 5) accept edits.
            return column > 3;
        }

        public Object getValueAt(int row, int column) {
            return rows.elementAt(row).elementAt(column);
        }

        /**
         * Amounts are kept as the text of the amount format; text that is not an amount is
         * reported and the cell keeps its value.
         */
        public void setValueAt(Object value, int row, int column) {
            // The cell receives the formatter's text after setAmount, not the raw input, so every
            // stored amount reads in Params.amountFormat.
            LightAmountField amount = new LightAmountField();
            amount.setAmountFormat(Params.amountFormat);
            try {
                amount.setAmount((String) value);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            rows.elementAt(row).setElementAt(amount.getText(), column);
            // Only this cell is repainted; the row and key vectors are otherwise unchanged.
            fireTableCellUpdated(row, column);
        }
    }
}
