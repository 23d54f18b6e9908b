package com.welrira.utils;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a cell's value as HTML (bold, colours, line breaks) on as many lines as the cell holds.
 * The pane stands in a scroll pane whose bars are shown only when asked for.
 */
public class MultiLineHTMLCellRenderer implements TableCellRenderer {
    private JEditorPane htmlPane = new JEditorPane();
    private JScrollPane scrollPane = new JScrollPane(htmlPane);

    /**
     * @param verticalScrollBar   show a vertical scroll bar when the text is longer than the cell
     * @param horizontalScrollBar show a horizontal scroll bar when the text is wider than the cell
     */
    public MultiLineHTMLCellRenderer(boolean verticalScrollBar, boolean horizontalScrollBar) {
        htmlPane.setContentType("text/html");
        htmlPane.setEditable(false);
        htmlPane.setOpaque(true);
        // The table's font applies to HTML without its own font
        htmlPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        scrollPane.setVerticalScrollBarPolicy(verticalScrollBar
                ? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED : JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        scrollPane.setHorizontalScrollBarPolicy(horizontalScrollBar
                ? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED : JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
    }

    public void setToolTipText(String text) {
        htmlPane.setToolTipText(text);
        scrollPane.setToolTipText(text);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        htmlPane.setFont(table.getFont());
        if (isSelected || hasFocus) {
            htmlPane.setForeground(table.getSelectionForeground());
            htmlPane.setBackground(table.getSelectionBackground());
        } else {
            htmlPane.setForeground(table.getForeground());
            htmlPane.setBackground(table.getBackground());
        }
        scrollPane.setBackground(htmlPane.getBackground());
        htmlPane.setText((value == null) ? "" : value.toString());
        htmlPane.setCaretPosition(0);
        return scrollPane;
    }
}
