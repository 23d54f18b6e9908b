package com.welrira.utils;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a web address in the user's default browser.
 */
public class BrowserLauncher {

    public static void openURL(String url) throws Exception {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new Exception("No web browser can be opened on this system to show " + url);
        }
        Desktop.getDesktop().browse(new URI(url));
    }
}
