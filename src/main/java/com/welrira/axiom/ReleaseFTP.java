/*
 * Wraps a jscape Ftp session for the release server and passes each call straight through to it.
 * The constructor connects at once, so every instance is live and the caller must call disconnect
 * when done, as getCurrentReleaseNumber does in a finally block.
 */
package com.welrira.axiom;

import com.jscape.inet.ftp.Ftp;
import com.jscape.inet.ftp.FtpException;

import java.io.File;
import java.util.Enumeration;

class ReleaseFTP {

    private String ftpHostname;
    private String ftpUsername;
    private String ftpPassword;
    private Ftp ftp;

    /**
     * A failed connection surfaces as FtpException from the constructor, so no unconnected
     * instance is returned.
     */
    ReleaseFTP(String ftpHostname, String ftpUsername, String ftpPassword) throws FtpException {

        this.ftpHostname = ftpHostname;
        this.ftpUsername = ftpUsername;
        this.ftpPassword = ftpPassword;


        ftp = new Ftp(this.ftpHostname, this.ftpUsername, this.ftpPassword);
        ftp.connect();
    }

    public void disconnect() throws FtpException  {

        ftp.disconnect();
    }

    public String getDir() throws FtpException {

        return ftp.getDir();

    }

    public void setDir(String remoteDirectory) throws FtpException {

        ftp.setDir(remoteDirectory);

    }

    public void setDirUp() throws FtpException {

        ftp.setDirUp();

    }

    public void setLocalDir(File localDirectory) throws FtpException {

        ftp.setLocalDir(localDirectory);
    }

    public void upload(File file) throws FtpException {

        ftp.upload(file);
    }

    public void upload(File file, String remoteFilename) throws FtpException {

        ftp.upload(file, remoteFilename);
    }

    /**
     * Lists whatever remote directory the session is currently in, as last chosen by setDir or
     * setDirUp.
     */
    public Enumeration listFiles() throws FtpException {

        return ftp.getDirListing();
    }

    public Enumeration listFiles(String filter) throws FtpException {

        return ftp.getDirListing(filter);
    }

    /**
     * Changes the session's local directory before downloading; the change persists, so a later
     * download(filename) saves into the same directory.
     */
    public void download(String filename, String downloadDirectory) throws FtpException {

        ftp.setLocalDir(new File(downloadDirectory));
        ftp.download(filename);
    }

    public void download(String filename, File downloadDirectory) throws FtpException {

        ftp.setLocalDir(downloadDirectory);
        ftp.download(filename);
    }

    public void download(String filename)  throws FtpException {

        ftp.download(filename);
    }
}
