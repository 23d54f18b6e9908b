package com.welrira.utils;

import java.awt.event.KeyListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;

/**
 * Table cell editor over a check box, for Boolean columns.
 */
public class CheckBoxCellEditor extends DefaultCellEditor {

    public CheckBoxCellEditor(JCheckBox checkBox) {
        super(checkBox);
    }

    /**
     * Listens to the keys pressed on the check box. Tab then reaches the listener instead of
     * moving the focus, so the caller can move the edit to another cell.
     */
    public void addKeyListener(KeyListener listener) {
        getComponent().setFocusTraversalKeysEnabled(false);
        getComponent().addKeyListener(listener);
    }
}
