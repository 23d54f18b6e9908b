package com.welrira.axiom;

/**
 * Title:		MenuItemAccess
 * Description:	A menu item the user's type may use, as stored in tblMenuAccess.
 */
class MenuItemAccess {

    private String menuItemPath;
    private String menuName;
    private String menuItemName;

    MenuItemAccess(String menuItemPath, String menuName, String menuItemName) {
        this.menuItemPath = menuItemPath;
        this.menuName = menuName;
        this.menuItemName = menuItemName;
    }

    public String getMenuName() {
        return menuName;
    }

    public String getMenuItemName() {
        return menuItemName;
    }
}
