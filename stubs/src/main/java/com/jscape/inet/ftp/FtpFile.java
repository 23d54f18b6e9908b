package com.jscape.inet.ftp;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Stand-in for an entry of a directory listing of jscape's FTP library (com.jscape.inet.ftp), over the
 * commons-net FTPFile.
 */
public class FtpFile {

    private final FTPFile file;

    FtpFile(FTPFile file) {
        this.file = file;
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public String getFilename() {
        return file.getName();
    }
}
