package com.welrira.utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor showing the cell's text on several lines, as MultiLineCellRenderer draws it.
 * Editing starts with a single click. A read-only editor lets the user select and copy the text,
 * and the caller's mouse and key listeners act on it. With the dialog option a double-click opens
 * the whole text in a larger window titled with the editor's title; Okay there ends the edit
 * with the text of that window.
 */
public class MultiLineCellEditor extends AbstractCellEditor implements TableCellEditor {
    private JFrame parentFrame;
    private String title;
    private boolean editable;
    private JTextArea textArea = new JTextArea();
    private JScrollPane scrollPane = new JScrollPane(textArea);

    /**
     * @param parentFrame owner of the dialog
     * @param title       title of the dialog
     * @param editable    whether the text can be changed
     * @param dialog      whether a double-click opens the text in a dialog
     */
    public MultiLineCellEditor(JFrame parentFrame, String title, boolean editable, boolean dialog) {
        this.parentFrame = parentFrame;
        this.title = title;
        this.editable = editable;
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(editable);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        if (dialog) {
            textArea.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        showDialog();
                    }
                }
            });
        }
    }

    public void addKeyListener(KeyListener listener) {
        textArea.addKeyListener(listener);
    }

    public void addMouseListener(MouseListener listener) {
        textArea.addMouseListener(listener);
    }

    public void setFont(Font font) {
        textArea.setFont(font);
    }

    public Font getFont() {
        return textArea.getFont();
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        textArea.setForeground(table.getSelectionForeground());
        textArea.setBackground(table.getSelectionBackground());
        textArea.setText((value == null) ? "" : value.toString());
        textArea.setCaretPosition(0);
        return scrollPane;
    }

    public Object getCellEditorValue() {
        return textArea.getText();
    }

    private void showDialog() {
        final EscapeDialog dialog = new EscapeDialog(parentFrame, title, true);
        final JTextArea dialogText = new JTextArea(textArea.getText(), 10, 40);
        dialogText.setLineWrap(true);
        dialogText.setWrapStyleWord(true);
        dialogText.setEditable(editable);
        dialogText.setCaretPosition(0);

        JButton okay = new JButton("Okay");
        okay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                textArea.setText(dialogText.getText());
                dialog.dispose();
                stopCellEditing();
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                dialog.dispose();
            }
        });
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okay);
        buttonPanel.add(cancel);

        dialog.getContentPane().add(new JScrollPane(dialogText), BorderLayout.CENTER);
        dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(parentFrame);
        dialog.setVisible(true);
    }
}
