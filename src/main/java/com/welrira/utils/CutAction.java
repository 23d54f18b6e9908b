package com.welrira.utils;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/**
 * Edit menu action: cuts the selected text of the text field that last had the focus.
 */
public class CutAction extends TextAction {

    public CutAction(Icon icon) {
        super("Cut");
        putValue(SMALL_ICON, icon);
    }

    public void actionPerformed(ActionEvent e) {
        JTextComponent textComponent = getFocusedComponent();
        if (textComponent != null) {
            textComponent.cut();
        }
    }
}
