package com.welrira.axiom;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Title:		MenuItemAccelerator
 * Description:	A user's shortcut for one menu item as stored in tblMenuShortcuts. The key is one
 *				of the codes MenuAccelerators assigns: 0-11 F1..F12, 12-23 Ctrl-F1..F12,
 *				24-35 Shift-F1..F12, 36-47 Alt-F1..F12.
 */
class MenuItemAccelerator {

    private String menuItemPath;
    private String menuName;
    private String menuItemName;
    private int acceleratorKey;

    MenuItemAccelerator(String menuItemPath, String menuName, String menuItemName, int acceleratorKey) {
        this.menuItemPath = menuItemPath;
        this.menuName = menuName;
        this.menuItemName = menuItemName;
        this.acceleratorKey = acceleratorKey;
    }

    public String getMenuName() {
        return menuName;
    }

    public String getMenuItemName() {
        return menuItemName;
    }

    /**
     * @return the key stroke for the accelerator key code
     */
    public KeyStroke getKeyStroke() {
        int[] modifiers = {0, InputEvent.CTRL_DOWN_MASK, InputEvent.SHIFT_DOWN_MASK, InputEvent.ALT_DOWN_MASK};
        return KeyStroke.getKeyStroke(KeyEvent.VK_F1 + acceleratorKey % 12, modifiers[acceleratorKey / 12]);
    }
}
