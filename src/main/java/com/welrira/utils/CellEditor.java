package com.welrira.utils;

import java.awt.event.KeyListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * Table cell editor over one of the application's text fields.
 */
public class CellEditor extends DefaultCellEditor {

    public CellEditor(JTextField textField) {
        super(textField);
    }

    /**
     * Listens to the keys typed in the field. Tab then reaches the listener instead of moving the
     * focus, so the caller can move the edit to another cell.
     */
    public void addKeyListener(KeyListener listener) {
        getComponent().setFocusTraversalKeysEnabled(false);
        getComponent().addKeyListener(listener);
    }
}
