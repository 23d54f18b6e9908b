package com.welrira.utils;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

/**
 * Table cell editor over a drop-down list.
 */
public class DropdownCellEditor extends DefaultCellEditor {

    public DropdownCellEditor(JComboBox comboBox) {
        super(comboBox);
    }
}
