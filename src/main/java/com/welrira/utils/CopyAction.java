package com.welrira.utils;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/**
 * Edit menu action: copies the selected text of the text field that last had the focus.
 */
public class CopyAction extends TextAction {

    public CopyAction(Icon icon) {
        super("Copy");
        putValue(SMALL_ICON, icon);
    }

    public void actionPerformed(ActionEvent e) {
        JTextComponent textComponent = getFocusedComponent();
        if (textComponent != null) {
            textComponent.copy();
        }
    }
}
