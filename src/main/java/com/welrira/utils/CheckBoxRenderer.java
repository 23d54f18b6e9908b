/*
 * Draws each Boolean table cell as a centred check box, reusing this one component for every cell,
 * so each call resets its colours and tick before returning it.
 */
package com.welrira.utils;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a Boolean cell as a centred check box.
 */
public class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {

    public CheckBoxRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
        setVerticalAlignment(SwingConstants.TOP);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // A focused cell takes the selection colours even when its row is not selected.
        if (isSelected || hasFocus) {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
        } else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }
        // Null or any value that is not Boolean true shows unticked.
        setSelected(Boolean.TRUE.equals(value));
        return this;
    }
}
