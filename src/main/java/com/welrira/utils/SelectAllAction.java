package com.welrira.utils;

import java.awt.event.ActionEvent;

import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/**
 * Edit menu action: selects all the text of the text field that last had the focus.
 */
public class SelectAllAction extends TextAction {

    public SelectAllAction() {
        super("Select all");
    }

    public void actionPerformed(ActionEvent e) {
        JTextComponent textComponent = getFocusedComponent();
        if (textComponent != null) {
            textComponent.selectAll();
        }
    }
}
