package com.welrira.utils;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/**
 * Edit menu action: pastes the clipboard's text into the text field that last had the focus.
 */
public class PasteAction extends TextAction {

    public PasteAction(Icon icon) {
        super("Paste");
        putValue(SMALL_ICON, icon);
    }

    public void actionPerformed(ActionEvent e) {
        JTextComponent textComponent = getFocusedComponent();
        if (textComponent != null) {
            textComponent.paste();
        }
    }
}
