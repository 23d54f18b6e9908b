package com.welrira.utils;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a cell's text on several lines: line breaks in the value start new lines and long lines
 * wrap at the cell's width. The text area stands in a scroll pane whose bars are shown only when
 * asked for.
 */
public class MultiLineCellRenderer implements TableCellRenderer {
    private JTextArea textArea = new JTextArea();
    private JScrollPane scrollPane = new JScrollPane(textArea);

    public MultiLineCellRenderer() {
        this(false, false);
    }

    /**
     * @param verticalScrollBar   show a vertical scroll bar when the text is longer than the cell
     * @param horizontalScrollBar show a horizontal scroll bar when a line is wider than the cell
     */
    public MultiLineCellRenderer(boolean verticalScrollBar, boolean horizontalScrollBar) {
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setOpaque(true);
        scrollPane.setVerticalScrollBarPolicy(verticalScrollBar
                ? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED : JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        scrollPane.setHorizontalScrollBarPolicy(horizontalScrollBar
                ? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED : JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
    }

    public void setToolTipText(String text) {
        textArea.setToolTipText(text);
        scrollPane.setToolTipText(text);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        textArea.setFont(table.getFont());
        if (isSelected || hasFocus) {
            textArea.setForeground(table.getSelectionForeground());
            textArea.setBackground(table.getSelectionBackground());
        } else {
            textArea.setForeground(table.getForeground());
            textArea.setBackground(table.getBackground());
        }
        scrollPane.setBackground(textArea.getBackground());
        textArea.setText((value == null) ? "" : value.toString());
        textArea.setCaretPosition(0);
        return scrollPane;
    }
}
