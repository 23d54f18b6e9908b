package com.apple.eio;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Stand-in for Apple's com.apple.eio.FileManager (macOS Java extensions). Its caller, ApplicationMain, uses it
 * only on macOS. The application bundle is the folder that holds Contents/Java/ with the running jar; run
 * from anywhere else, it is the working directory.
 */
public class FileManager {

    public static String getPathToApplicationBundle() {
        try {
            File jarFolder = new File(FileManager.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .getParentFile();
            if (jarFolder.getPath().endsWith("Contents" + File.separator + "Java")) {
                return jarFolder.getParentFile().getParent();
            }
        } catch (URISyntaxException ex) {
        }
        return System.getProperty("user.dir");
    }
}
