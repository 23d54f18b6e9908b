package com.welrira.axiom;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellEditor;

/**
 * Title:		DateTableCellEditor
 * Description:	Edits a table cell's java.util.Date as text in the program's date display format.
 *				Typed text is read with Params.getDate, so the short forms it accepts work here too;
 *				empty text gives null. Text that is not a date is reported and editing goes on.
 */
public class DateTableCellEditor extends AbstractCellEditor implements TableCellEditor {

    private JTextField dateField = new JTextField();
    private Date date;

    public DateTableCellEditor() {
        dateField.setBorder(new LineBorder(Color.black));
        dateField.setHorizontalAlignment(JTextField.CENTER);
        // Enter ends the edit, as it does in a DefaultCellEditor.
        dateField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stopCellEditing();
            }
        });
    }

    /**
     * The text field that is edited; callers give it the focus.
     */
    public Component getComponent() {
        return dateField;
    }

    /**
     * Key listeners go to the text field, which has the focus while editing.
     */
    public void addKeyListener(KeyListener listener) {
        dateField.addKeyListener(listener);
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        date = (Date) value;
        dateField.setText((date == null) ? "" : new SimpleDateFormat(Params.getDateFormatString()).format(date));
        return dateField;
    }

    public Object getCellEditorValue() {
        return date;
    }

    public boolean stopCellEditing() {
        try {
            date = Params.getDate(dateField.getText().trim());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(dateField, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            dateField.requestFocus();
            return false;
        }
        return super.stopCellEditing();
    }
}
