/*
 * Builds and shows the main window at start-up, running each step in a fixed order inside the
 * constructor. It loads the definition file, picks the branding icon and splash image, and starts
 * a Derby network server if the database is Derby and none answers yet. It then opens the database
 * connections, checks the database version, reads parameters and creates the Navigation that
 * supplies the menu, tool bar, panel and status bar. Shared state lives in static Params fields
 * that later steps and other classes read. Failures before the window appears show a dialog and
 * end the JVM, except a failed release check, which only warns. Logon, the final menu and the
 * reminders thread come last.
 */
package com.welrira.axiom;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.derby.drda.NetworkServerControl;

class Application extends JFrame {

    private SplashWindow splashscreen = null;
    private String definitionFile = null;
    private byte applicationLF = Params.METAL_LF;

    /**
     * A null definitionFile leaves Params.definitionFile as it already stands; a non-null one
     * replaces it before the file is opened.
     */
    Application(byte applicationLF, String definitionFile) {
        super();
        this.applicationLF = applicationLF;
        this.definitionFile = definitionFile;

        if (this.definitionFile != null) {
            Params.definitionFile = this.definitionFile;
        }

        try {
            System.out.println("Opening definition file: "+Params.definitionFile);
            Params.OpenDefinitionFile();
        } catch (Exception e) {
            // Each fatal start-up failure follows this pattern: the exception message is shown
            // with this not-yet-visible frame as parent, then System.exit(0) ends the JVM.
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
        // Only these three branding values set Params.iconImage, which setIconImage uses below,
        // and create the splash window; any other value sets neither.
        if (Params.branding == Params.branding_AXIOM_BRANDS) {
            URL iconURL = Application.class.getResource("Images/applicationIcon.gif");
            Params.iconImage = Toolkit.getDefaultToolkit().getImage(iconURL);
            splashscreen = new SplashWindow(this, "Images/splashAxiomBrands.jpg");
        } else if (Params.branding == Params.branding_AXIOM_RESERVE) {
            URL iconURL = Application.class.getResource("Images/applicationIconReserve.gif");
            Params.iconImage = Toolkit.getDefaultToolkit().getImage(iconURL);
            splashscreen = new SplashWindow(this, "Images/splashAxiomReserve.jpg");
        } else if (Params.branding == Params.branding_AXIOM_AKER) {
            URL iconURL = Application.class.getResource("Images/applicationIconAker.gif");
            Params.iconImage = Toolkit.getDefaultToolkit().getImage(iconURL);
            splashscreen = new SplashWindow(this, "Images/splashAker.jpg");
        }

        // windowOpened fires once, on the first setVisible(true), which is when the splash is
        // closed. windowClosing asks before exiting.
        this.addWindowListener(new WindowAdapter() {

            @Override
            public void windowOpened(WindowEvent e) {
                splashscreen.dispose();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                // Params.frame is this frame, assigned further down before the window can be
                // shown, so the dialog opens over it.
                int option = JOptionPane.showConfirmDialog(Params.frame, "Exit " + Params.applicationTitle + "?", "Exit", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (option == JOptionPane.YES_OPTION) {
                    dispose();
                    if (Params.myTaskRemindersThread != null) {
                        Params.myTaskRemindersThread.cancel();
                    }
                    // The reminders thread is cancelled first so it stops before AppExit runs.
                    Params.navigation.AppExit(true);
                }
            }
        });

        // The close button does nothing by itself, so the window only closes through the confirmed
        // path in windowClosing.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        Params.frame = this;
        Params.applicationLF = applicationLF;

        /*==========================================================
        // Start Derby database server
        ==========================================================*/
        if ("DERBY".equalsIgnoreCase(Params.database)) {
            NetworkServerControl serverControl = null;
            boolean serverRunning = false;
            try {
                // ping throws when no server answers at the configured host and port, and so does
                // parseInt on a non-numeric port; any exception leaves serverRunning false and the
                // start branch runs.
                serverControl = new NetworkServerControl(InetAddress.getByName(Params.db_server), Integer.parseInt(Params.db_port));
                serverControl.ping();
                serverRunning = true;
            } catch (Exception e) {
            }
            if (!serverRunning) {
                System.out.println("Starting Derby network server");
                try {
                    // A null console writer turns off the server's console output. start returns
                    // before the new server answers, so it is pinged until it does (up to 5 s).
                    serverControl.start(null);
                    // Trace: attempts i = 0 to 49 that fail each sleep 100 ms. The attempt at i =
                    // 50 rethrows, so the wait is 51 pings and about 5 s before the error dialog
                    // and exit.
                    for (int i = 0; ; i++) {
                        try {
                            serverControl.ping();
                            break;
                        } catch (Exception e) {
                            if (i == 50) {
                                throw e;
                            }
                            Thread.sleep(100);
                        }
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    System.exit(0);
                }
            }
        }

        /*==========================================================
        // Open database connections
        ==========================================================*/
        try {
            DatabaseManager.OpenDBConnections(false);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Could Not Connect To The Database\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }

        /*==========================================================
        // Check that correct database version exists
        ==========================================================*/
        try {
            DatabaseVersion.checkVersion();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Could Not Verify The Database Version\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }

        /*==========================================================
        // Read system parameters
        ==========================================================*/
        Params.readParameterDetails();

        /*==========================================================
        // Create navigation
        ==========================================================*/
        Params.navigation = new Navigation();


        /*==========================================================
        // Check release number
        ==========================================================*/
        try {
            // Unlike the checks above, a failed release check only shows a warning, and start-up
            // continues.
            ReleaseNumber.checkNumber();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Could Not Verify The Release Version\n" + e.getMessage(), "Check For Updates", JOptionPane.WARNING_MESSAGE);
        }

        /*==========================================================
        // Start and configure Crystal Reports
        ==========================================================*/
        InitCrystalReports initCrystalReports = new InitCrystalReports();
        initCrystalReports.start();

        /*==========================================================
        // Add GUI components
        ==========================================================*/
        setBackground(Color.white);
        // The frame is assembled from the Navigation created above: its menu bar, then tool bar at
        // the top, panel in the centre and status bar at the bottom.
        setTitle(Params.licensedApplicationTitle);
        setIconImage(Params.iconImage);
        setJMenuBar(Params.navigation.getMenuBar());
        getContentPane().add(Params.navigation.getToolBar(), BorderLayout.NORTH);
        getContentPane().add(Params.navigation.getNavigationPanel(), BorderLayout.CENTER);
        getContentPane().add(Params.navigation.getStatusBar(), BorderLayout.SOUTH);

        /*==========================================================
        // Set the screen position
        ==========================================================*/
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = getPreferredSize();
        // frameSize is only used to centre the frame. Example: on a 1920x1080 screen, a preferred
        // size of 800x1200 has its height cut to 540, giving location (560, 270).
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height / 2;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        Params.navigation.environment.setText(" " + Params.environment);
        // The frame is made visible before logon, so the Logon dialog has a showing parent.
        setVisible(true);

        /*==========================================================
        // Check for security
        ==========================================================*/
        if (Params.securityEnabled) {
            Params.userLogon = new Logon(this);
            // A result of 0 from logonUser ends the application through AppExit; any other result
            // takes the user ID from the Logon object.
            if (Params.userLogon.logonUser() == 0) {
                Params.navigation.AppExit(true);
            } else {
                Params.userID = Params.userLogon.getUserID();
            }
        } else {
            Params.userID = "SYSTEM";
            Params.navigation.userId.setText(" " + Params.userID);
        }

        /*==========================================================
        // Completed the rest
        ==========================================================*/
        Params.navigation.createMenuBar();
        setJMenuBar(Params.navigation.getMenuBar());
        setVisible(true);
        Params.navigation.showScreen("Title", false);

        /*==========================================================
        // Start reminders engine
        ==========================================================*/
        Params.myTaskRemindersThread = new MyTaskRemindersThread();
        Params.myTaskRemindersThread.start();

    }
}
