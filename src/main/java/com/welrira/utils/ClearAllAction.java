package com.welrira.utils;

import java.awt.event.ActionEvent;

import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/**
 * Edit menu action: empties the text field that last had the focus, unless it is read-only.
 */
public class ClearAllAction extends TextAction {

    public ClearAllAction() {
        super("Clear all");
    }

    public void actionPerformed(ActionEvent e) {
        JTextComponent textComponent = getFocusedComponent();
        if (textComponent != null && textComponent.isEditable()) {
            textComponent.setText("");
        }
    }
}
