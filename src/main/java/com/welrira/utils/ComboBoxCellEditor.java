package com.welrira.utils;

import javax.swing.JComboBox;

/**
 * Table cell editor over a combo box, editable or not. It is a drop-down editor, so callers
 * that reach the editor as a DropdownCellEditor find their combo box through getComponent.
 */
public class ComboBoxCellEditor extends DropdownCellEditor {

    public ComboBoxCellEditor(JComboBox comboBox) {
        super(comboBox);
    }
}
