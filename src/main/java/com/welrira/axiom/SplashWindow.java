package com.welrira.axiom;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Title:		SplashWindow
 * Description:	Borderless window showing the splash image in the middle of the screen while the
 *				application starts. The owner disposes it once the main frame has opened.
 */
class SplashWindow extends JWindow {

    /**
     * Shows the window at once.
     * @param owner the application frame
     * @param imagePath image name relative to this package, e.g. "Images/splashAxiomBrands.jpg"
     */
    SplashWindow(JFrame owner, String imagePath) {
        super(owner);

        URL splashURL = SplashWindow.class.getResource(imagePath);
        Image splashImage = Toolkit.getDefaultToolkit().getImage(splashURL);
        getContentPane().add(new JLabel(new ImageIcon(splashImage)));
        pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension splashSize = getSize();
        setLocation((screenSize.width - splashSize.width) / 2, (screenSize.height - splashSize.height) / 2);
        setVisible(true);
    }
}
