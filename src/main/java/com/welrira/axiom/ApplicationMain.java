/*
 * Entry point that turns slash-prefixed arguments into start-up settings and then opens either the
 * setup screen or the main Application. After parsing, it detects the operating system. On macOS
 * outside NetBeans, it moves the definition, jar, help and report paths into the application
 * bundle, and the log into the user's Library/Axiom folder. It then sets the temp directory, fonts
 * and look and feel, and redirects output to the log file. Arguments are parsed before these
 * steps, so /netbeans can skip the macOS path changes. The look and feel is set before any window
 * is built.
 */
package com.welrira.axiom;

import com.apple.eio.FileManager;
import com.jtattoo.plaf.aero.AeroLookAndFeel;
import com.welrira.utils.SaveOutput;

import java.awt.Font;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

class ApplicationMain {

    private static String definitionFile = null;
    /**
     * Relative default; on macOS outside NetBeans it is replaced by a fixed path under the user's
     * home, whatever /log= gave.
     */
    private static String logFile = "AxiomLog.txt";
    private static boolean lookAndFeelSpecified = false;
    private static byte applicationLF = Params.METAL_LF;
    private static boolean setup = false;
    /**
     * Cleared only on macOS; it decides both whether setFonts runs and which look and feel is
     * installed.
     */
    private static boolean useJTattooLF = true;

    private static void setFonts() {
        try {
            // Entries put into UIManager take precedence over the look and feel's own defaults, so
            // these keys all get plain 12-point Dialog, and mnemonics are shown on buttons.
            javax.swing.plaf.FontUIResource systemFont = new javax.swing.plaf.FontUIResource("Dialog", Font.PLAIN, 12);
            UIManager.put("Label.font", systemFont);
            UIManager.put("RadioButton.font", systemFont);
            UIManager.put("ToggleButton.font", systemFont);
            UIManager.put("TitledBorder.font", systemFont);
            UIManager.put("ComboBox.font", systemFont);
            UIManager.put("CheckBox.font", systemFont);
            UIManager.put("List.font", systemFont);
            UIManager.put("ToolBar.font", systemFont);
            UIManager.put("TabbedPane.font", systemFont);
            UIManager.put("Button.font", systemFont);
            UIManager.put("TextField.font", systemFont);
            UIManager.put("TextArea.font", systemFont);
            UIManager.put("EditorPane.font", systemFont);
            UIManager.put("MenuBar.font", systemFont);
            UIManager.put("Menu.font", systemFont);
            UIManager.put("MenuItem.font", systemFont);
            UIManager.put("RadioButtonMenuItem.font", systemFont);
            UIManager.put("CheckBoxMenuItem.font", systemFont);
            UIManager.put("Button.showMnemonics", Boolean.TRUE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns OS_WINDOWS, OS_MAC or OS_UNKNOWN; the "win" test runs first, so any OS name
     * containing it counts as Windows.
     */
    private static byte getOpSystem() {
        byte opSystem = Params.OS_UNKNOWN;
        // Lower-casing makes the match case-insensitive: "Mac OS X" becomes "mac os x" and gives
        // OS_MAC, while "Linux" gives OS_UNKNOWN.
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.indexOf("win") >= 0) {
            opSystem = Params.OS_WINDOWS;
        } else if (osName.indexOf("mac") >= 0) {
            opSystem = Params.OS_MAC;
        } else {
            opSystem = Params.OS_UNKNOWN;
        }
        return opSystem;
    }

    /**
     * JTattoo takes priority; WINDOWS_LF selects the Windows look only when JTattoo is off,
     * and any other value keeps the default.
     */
    private static void setLookAndFeel() {
        if (useJTattooLF) {
            try {     
                // The Aero theme is set before the class is installed by name; on failure only a
                // dialog appears and the current look and feel stays.
                AeroLookAndFeel.setTheme("Default", "", "Axiom");
                UIManager.setLookAndFeel("com.jtattoo.plaf.aero.AeroLookAndFeel");
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Could Not Set Look & Feel\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        } else if (applicationLF == Params.WINDOWS_LF) {
            try {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Could Not Set Look & Feel\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public static void main(String[] args) {

        /*==========================================================
        // Get command line arguments
        ==========================================================*/
        if (args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                // Prefixes are matched case-insensitively, and the length test keeps substring
                // from throwing on short arguments. "/LF=windows" selects WINDOWS_LF. Other
                // values, or a bare "/lf=", change nothing. A later repeat of any option overrides
                // an earlier one.
                if (args[i].length() >= 4 && args[i].substring(0, 4).equalsIgnoreCase("/lf=")) {
                    if (args[i].length() > 4) {
                        String lf = args[i].substring(4);
                        if (lf.equalsIgnoreCase("Java")) {
                            applicationLF = Params.METAL_LF;
                            lookAndFeelSpecified = true;
                        } else if (lf.equalsIgnoreCase("Windows")) {
                            applicationLF = Params.WINDOWS_LF;
                            lookAndFeelSpecified = true;
                        }
                    }
                } else if (args[i].length() >= 5 && args[i].substring(0, 5).equalsIgnoreCase("/def=")) {
                    if (args[i].length() > 5) {
                        definitionFile = args[i].substring(5);
                    }
                } else if (args[i].length() >= 5 && args[i].substring(0, 5).equalsIgnoreCase("/log=")) {
                    if (args[i].length() > 5) {
                        logFile = args[i].substring(5);
                    }
                } else if (args[i].length() >= 7 && args[i].substring(0, 7).equalsIgnoreCase("/group=")) {
                    if (args[i].length() > 7) {
                        Params.applicationShortcutGroupName = args[i].substring(7);
                    }
                } else if (args[i].equalsIgnoreCase("/netbeans")) {
                    Params.runningInNetBeans = true;
                } else if (args[i].equalsIgnoreCase("/setup")) {
                    setup = true;
                } else {
                    // Unknown arguments are reported on standard output and otherwise ignored.
                    System.out.println("Invalid argument: " + args[i]);
                }
            }
        }

        Params.opSystem = getOpSystem();

        if (Params.opSystem == Params.OS_MAC) {
            // With JTattoo off and MAC_LF not equal to WINDOWS_LF, setLookAndFeel installs
            // nothing, so the default look and feel stays; setFonts runs instead.
            useJTattooLF = false;
            applicationLF = Params.MAC_LF;

            if (!Params.runningInNetBeans) {
                /*==========================================================
		 // Set path for MAC OS, stored under user.home\Library\Axiom
		 ==========================================================*/
                String rootFolder = System.getProperty("user.home");
                // Whatever name is chosen, even a full path from /def=, is appended after the
                // bundle's Contents/Java folder. Example: "/def=shop.def" becomes the bundle path
                // + "/Contents/Java/shop.def".
                if (definitionFile == null) {
                    definitionFile = "default.def";
                }

                definitionFile = com.apple.eio.FileManager.getPathToApplicationBundle() + File.separator + "Contents" + File.separator + "Java" + File.separator + definitionFile;

                logFile = rootFolder + File.separator + "Library" + File.separator + "Axiom" + File.separator + "AxiomLog.txt";
                File destinationFolder = new File(rootFolder + File.separator + "Library" + File.separator + "Axiom");

                // mkdir creates only the final Axiom folder and its result is not checked; an
                // existing folder is left as it is.
                destinationFolder.mkdir();

                // The jar, help and report locations are rebased the same way, and reports are
                // switched to remote.
                Params.jarFile = com.apple.eio.FileManager.getPathToApplicationBundle() + File.separator + "Contents" + File.separator + "Java" + File.separator + Params.jarFile;

                Params.helpDirectory = com.apple.eio.FileManager.getPathToApplicationBundle() + File.separator + "Contents" + File.separator + "Java" + File.separator + Params.helpDirectory;
                Params.reportDirectory = com.apple.eio.FileManager.getPathToApplicationBundle() + File.separator + "Contents" + File.separator + "Java" + File.separator + Params.reportDirectory;
                Params.useRemoteReports = true;
            }
        }

        /*==========================================================
        // Set the temporary file location
        ==========================================================*/
        Params.tempFileDirName = System.getProperty("java.io.tmpdir");
        Params.tempFileDir = new File(Params.tempFileDirName);

        /*==========================================================
        // Set the font
        ==========================================================*/
        if (!useJTattooLF) {
            setFonts();
        }
        /*==========================================================
        // Set the look and feel
        ==========================================================*/
        setLookAndFeel();

        /*==========================================================
        // Start logging
        ==========================================================*/
        if (logFile != null) {
            try {
                // Params.logFile and logFilename are set only if SaveOutput.start returns without
                // throwing; on failure the stack trace is printed and start-up continues.
                SaveOutput.start(logFile);
                Params.logFile = true;
                Params.logFilename = logFile;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /*==========================================================
        // Start
        ==========================================================*/
        if (setup) {
            // The created object is not kept: the Application constructor itself builds and shows
            // the main window.
            new Setup(applicationLF, definitionFile);
        } else {
            new Application(applicationLF, definitionFile);
        }
    }
}
