package com.welrira.axiom;

/**
 * Title:		MenuItemHelpTopic
 * Description:	The help page of one menu item, with the item's menu path ("Setup|Security|Menu access").
 */
class MenuItemHelpTopic {

    private String helpURL;
    private String menuName;
    private String menuItemName;
    private String menuItemPath;

    MenuItemHelpTopic(String helpURL, String menuName, String menuItemName, String menuItemPath) {
        this.helpURL = helpURL;
        this.menuName = menuName;
        this.menuItemName = menuItemName;
        this.menuItemPath = menuItemPath;
    }

    public String getHelpURL() {
        return helpURL;
    }

    public String getMenuItemPath() {
        return menuItemPath;
    }
}
