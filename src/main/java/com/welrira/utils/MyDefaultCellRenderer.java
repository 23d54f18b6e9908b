package com.welrira.utils;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer showing the value in a label at the top of the cell, so that single line
 * values line up with the multi-line cells of tall rows. The table paints labelPanel; subclasses
 * colour label and labelPanel and return labelPanel.
 */
public class MyDefaultCellRenderer implements TableCellRenderer {
    protected JLabel label = new JLabel();
    protected JPanel labelPanel = new JPanel(new BorderLayout());

    public MyDefaultCellRenderer() {
        label.setBorder(new EmptyBorder(1, 2, 1, 2));
        labelPanel.add(label, BorderLayout.NORTH);
    }

    public void setToolTipText(String text) {
        label.setToolTipText(text);
        labelPanel.setToolTipText(text);
    }

    public void setHorizontalAlignment(int alignment) {
        label.setHorizontalAlignment(alignment);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        label.setFont(table.getFont());
        if (isSelected || hasFocus) {
            label.setForeground(table.getSelectionForeground());
            labelPanel.setBackground(table.getSelectionBackground());
        } else {
            label.setForeground(table.getForeground());
            labelPanel.setBackground(table.getBackground());
        }
        label.setBackground(labelPanel.getBackground());
        label.setText((value == null) ? "" : value.toString());
        return labelPanel;
    }
}
