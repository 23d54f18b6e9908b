package com.welrira.axiom;

/**
 * Title:		UserType
 * Description:	Setup > Security > User types: the names of tblUserType (see LookupTable). A user's
 *				type (tblUser.UserTypeID) chooses the menu items the user may use
 *				(tblMenuAccess.UserType). A type given to a user is not deleted; a deleted type's menu
 *				access goes with it.
 */
class UserType extends LookupTable {

    UserType() {
        super("tblUserType", "User type", "User Type", new String[][] {
                {"tblUser", "UserTypeID", "user(s)"}});
        children = new String[][] {{"tblMenuAccess", "UserType"}};
    }
}
