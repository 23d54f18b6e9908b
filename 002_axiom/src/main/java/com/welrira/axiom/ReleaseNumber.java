/*
 * Checks an FTP release server for a newer build and, if one is found, hands over to an external
 * release manager. checkNumber asks getCurrentReleaseNumber for the highest numeric folder name
 * under the product folder and compares it with 242. A result of -1 ends the check silently. A
 * result above 242 shows a yes/no prompt, or a plain notice when Params.opSystem is not 0. A yes
 * answer starts releasemanager.bat through cmd with the product, release, library, help and report
 * paths and a start script picked by Params.branding, then exits the application.
 */
package com.welrira.axiom;

import com.jscape.inet.ftp.FtpException;
import com.jscape.inet.ftp.FtpFile;

import java.util.Enumeration;

import javax.swing.JOptionPane;

public class ReleaseNumber  {

    // ftp release server variables
    private static final String ftpHostname = "ftp.release.example";
    private static final String ftpUsername = "release";
    private static final String ftpPassword = "CHANGE_ME";
    // ftp  folder variables
    private static final String releaseFolder = "Axiom";

    /**
     * Holds the last number returned by getCurrentReleaseNumber, which is -1 after an FTP failure.
     */
    private static int releaseNumber = 0;
    /**
     * Reassigned on every check; if the constructor throws, the assignment never happens and the
     * previous value stays.
     */
    private static ReleaseFTP ftp;

    public static void checkNumber() throws Exception {

        releaseNumber = getCurrentReleaseNumber();

        // a negative release number means the check failed
        if (releaseNumber < 0) {
            // ftp or internet connection failed
            return;
        } else if (releaseNumber > 242) {
            // new release number

            // Confirmation
            if (Params.opSystem == 0) {
                int option = JOptionPane.showConfirmDialog(Params.frame,
                        "A new version of " + Params.applicationTitle + " is available.\nDo you want to download it now?",
                        "Check For Updates",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if (option == JOptionPane.YES_OPTION) {

                    // Branding values other than 0, 1 or 2 keep this default script.
                    String runbat = "runaxiom.bat";
                    // launch release manager
                    if (Params.branding == 0) {
                        runbat = "runaxiom.bat";
                    } else if (Params.branding == 1) {
                        runbat = "runaxiomreserve.bat";
                    } else if (Params.branding == 2) {
                        runbat = "runaxiomaker.bat";
                    }
                            // The release manager runs as a separate minimized process, and
                            // AppExit follows straight away without waiting for it.
                            Runtime.getRuntime().exec("cmd /c start /min releasemanager.bat"
                            + " /log:releaseLog.txt"
                            + " /product:\"" + releaseFolder + "\""
                            + " /release:" + 242
                            + " /lib:\"" + Params.libDirectory + "\""
                            + " /help:\"" + Params.helpDirectory + "\""
                            + " /reports:\"" + Params.reportDirectory + "\""
                            + " /start:" + runbat);
                    // release other programs and exit
                    Params.navigation.AppExit(true);
                }
            } else {
                JOptionPane.showMessageDialog(Params.frame,
                        "A new version of " + Params.applicationTitle + " is available.",
                        "Check For Updates",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    private static int getCurrentReleaseNumber() throws Exception {

        // Starting at 1 means an empty listing, or one with no numeric folder names, yields 1;
        // that never exceeds 242, so no update is offered.
        int currentReleaseNumber = 1;

        try {
            ftp = new ReleaseFTP(ftpHostname, ftpUsername, ftpPassword);
            try {

            ftp.setDir(releaseFolder);

            // the highest numbered folder is the current release
            Enumeration e = ftp.listFiles();
            while (e.hasMoreElements()) {
                FtpFile f = (FtpFile) e.nextElement();
                if (f.isDirectory()) {
                    int releaseNumber;
                    try {
                        // Folder names that are not plain integers are skipped, so folders 240,
                        // 243 and beta give 243.
                        releaseNumber = Integer.parseInt(f.getFilename());
                    } catch (NumberFormatException nfe) {
                        continue;
                    }
                    if (releaseNumber > currentReleaseNumber) {
                        currentReleaseNumber = releaseNumber;
                    }
                }
            }
            return currentReleaseNumber;
            } finally {
                // disconnect from ftp server
                ftp.disconnect();
            }
        } catch (FtpException ex) {
            // Any FtpException becomes -1, whether it comes from connecting, changing directory or
            // listing, so checkNumber returns quietly; other exceptions propagate.
            return -1;
        } catch (Exception ex) {
            throw ex;
        }
    }
}
