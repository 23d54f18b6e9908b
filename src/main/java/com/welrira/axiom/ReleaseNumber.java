/*
 * Checks an FTP server for a newer release and offers it to the user. checkNumber gets the highest
 * numbered release folder from getCurrentReleaseNumber and compares it with Params.releaseNumber.
 * On Windows, accepting starts an external release manager script and exits the application; other
 * systems only get a notice.
 */
package com.welrira.axiom;

import com.jscape.inet.ftp.FtpException;
import com.jscape.inet.ftp.FtpFile;

import java.util.Enumeration;

import javax.swing.JOptionPane;

public class ReleaseNumber {
    
    static String ftpHostname = "ftp.vendor.example";  // definition file key ReleaseServer (host or host:port)
    private static final String ftpUsername = "release";
    private static final String ftpPassword = "FTP_PASSWORD_PLACEHOLDER";
    private static final String releaseFolder = "Axiom";
 
    /**
     * Holds the number from the latest check, including -1 after a failed lookup.
     */
    private static int releaseNumber = 0;

    private static ReleaseFTP ftp;
    
    public static void checkNumber() throws Exception {
        releaseNumber = getCurrentReleaseNumber();
        // A negative result comes only from a failed FTP lookup, so the check ends silently.
        if (releaseNumber < 0) {
            return;
        }
        // Example: server 15 against running 14 prompts, while 14 against 14 shows nothing.
        if (releaseNumber > Params.releaseNumber) {
            if (Params.opSystem == Params.OS_WINDOWS) {                    
                int option = JOptionPane.showConfirmDialog(Params.frame, "A new version of " + Params.applicationTitle + " is available.\nDo you want to download it now?", "Check For Updates", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (option == JOptionPane.YES_OPTION) {
                    // Stays runaxiom.bat when the branding matches none of the three checks.
                    String runbat = "runaxiom.bat";
                    if (Params.branding == Params.branding_AXIOM_BRANDS) {
                        runbat = "runaxiom.bat";
                    } else if (Params.branding == Params.branding_AXIOM_RESERVE) {
                        runbat = "runaxiomreserve.bat";
                    } else if (Params.branding == Params.branding_AXIOM_AKER) {
                        runbat = "runaxiomaker.bat";
                    }
                    // cmd /c start /min launches the script minimized without waiting, passing the
                    // running release, directories and the script to start afterwards.
                    Runtime.getRuntime().exec("cmd /c start /min releasemanager.bat /log:releaseLog.txt /product:\"" + releaseFolder + "\" /release:" + Params.releaseNumber + " /lib:\"" + Params.libDirectory + "\" /help:\"" + Params.helpDirectory + "\" /reports:\"" + Params.reportDirectory + "\" /start:" + runbat);
                    Params.navigation.AppExit(true);
                }
            } else {
                JOptionPane.showMessageDialog(Params.frame, "A new version of " + Params.applicationTitle + " is available.", "Check For Updates", JOptionPane.INFORMATION_MESSAGE);            
            }
        }
    }

    /**
     * Returns the largest directory name that parses as an integer, so folders 12, 15 and beta
     * give 15; any FtpException gives -1, other exceptions propagate.
     */
    private static int getCurrentReleaseNumber() throws Exception {
        // Starting at 1 makes the result 1 when no numeric folder exists.
        int currentReleaseNumber = 1;
        try {
            ftp = new ReleaseFTP(ftpHostname, ftpUsername, ftpPassword);
            try {
            ftp.setDir("Axiom");
            Enumeration e = ftp.listFiles();
            while (e.hasMoreElements()) {
                FtpFile f = (FtpFile)e.nextElement();
                if (f.isDirectory()) {
                    int releaseNumber;
                    try {
                        releaseNumber = Integer.parseInt(f.getFilename());
                    } catch (NumberFormatException nfe) {
                        continue;
                    }
                    if (releaseNumber > currentReleaseNumber) {
                        currentReleaseNumber = releaseNumber;
                    }
                }
            }
            } finally {
                // Runs whether or not listing succeeds, before the outer catch maps failures.
                ftp.disconnect();
            }
        } catch (FtpException ex) {
            return -1;
        } catch (Exception ex) {
            throw ex;
        }
        return currentReleaseNumber;
    }
    
    
}
