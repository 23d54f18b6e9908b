package com.welrira.utils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Dialog that closes when Escape is pressed. Escape closes it the same way as the window's
 * close button: windowClosing listeners run and the default close operation (dispose, unless the
 * caller sets another) applies.
 */
public class EscapeDialog extends JDialog {

    public EscapeDialog(JFrame parent, String title, boolean modal) {
        super(parent, title, modal);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public EscapeDialog(EscapeDialog parent, String title, boolean modal) {
        super(parent, title, modal);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    protected JRootPane createRootPane() {
        JRootPane rootPane = new JRootPane();
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escapeDialog");
        rootPane.getActionMap().put("escapeDialog", new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                dispatchEvent(new WindowEvent(EscapeDialog.this, WindowEvent.WINDOW_CLOSING));
            }
        });
        return rootPane;
    }
}
