/*
 * Holds one screen object together with its title, help URL and the actions to enable for it. The
 * constructor stores each argument as given, and the getters return the same references, the
 * action array included.
 */
package com.welrira.axiom;

import javax.swing.AbstractAction;

class ApplicationScreen {

    Object screenObject;
    String screenTitle;
    String helpURL;
    AbstractAction[] enabledActions;

    public ApplicationScreen(
            Object screenObject,
            String screenTitle,
            String helpURL,
            AbstractAction[] enabledActions) {

        this.screenObject = screenObject;
        this.screenTitle = screenTitle;
        this.helpURL = helpURL;
        this.enabledActions = enabledActions;
    }

    public Object getScreenObject() {
        return screenObject;
    }

    public String getScreenTitle() {
        return screenTitle;
    }

    public String getHelpURL() {
        return helpURL;
    }

    public AbstractAction[] getEnabledActions() {
        return enabledActions;
    }
}
