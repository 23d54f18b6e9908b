/*
 * Passes each remote command's result through check, which turns a null result, a false result or
 * a reply code outside 2xx into an FtpException carrying the server's reply string; IOExceptions
 * are rewrapped as FtpException too. The connection is opened by connect, and the same client is
 * then used by every other call. The listing drops the . and .. entries and keeps only names
 * matched by a glob built from the filter.
 */
package com.jscape.inet.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Stand-in for the FTP client of jscape's FTP library (com.jscape.inet.ftp), handing on to the commons-net
 * FTPClient (passive mode, binary transfers). The host may be given as "host:port" (port 21 otherwise).
 * Files are downloaded into the local directory (the working directory until setLocalDir). Every failure
 * is an FtpException.
 */
public class Ftp {

    private final String hostname;
    private final String username;
    private final String password;
    private final FTPClient client = new FTPClient();
    private File localDir;

    public Ftp(String hostname, String username, String password) {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
    }

    public void connect() throws FtpException {
        String[] hostAndPort = hostname.split(":");
        try {
            if (hostAndPort.length == 2) {
                client.connect(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
            } else {
                client.connect(hostname);
            }
            if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(username, password)) {
                String reply = client.getReplyString();
                client.disconnect();
                throw new FtpException("FTP connection to " + hostname + " refused: " + reply, null);
            }
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
        } catch (IOException ex) {
            throw new FtpException("FTP connection to " + hostname + " failed: " + ex.getMessage(), ex);
        }
    }

    public void disconnect() throws FtpException {
        try {
            client.logout();
            client.disconnect();
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    public String getDir() throws FtpException {
        try {
            return check(client.printWorkingDirectory());
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    public void setDir(String remoteDirectory) throws FtpException {
        try {
            check(client.changeWorkingDirectory(remoteDirectory));
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    public void setDirUp() throws FtpException {
        try {
            check(client.changeToParentDirectory());
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    public void setLocalDir(File localDirectory) {
        localDir = localDirectory;
    }

    public void upload(File file) throws FtpException {
        upload(file, file.getName());
    }

    public void upload(File file, String remoteFilename) throws FtpException {
        try (InputStream in = new FileInputStream(file)) {
            check(client.storeFile(remoteFilename, in));
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    public void download(String filename) throws FtpException {
        try (OutputStream out = new FileOutputStream(new File(localDir, filename))) {
            check(client.retrieveFile(filename, out));
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    /** The entries (FtpFile) of the current remote directory. */
    public Enumeration<FtpFile> getDirListing() throws FtpException {
        return getDirListing("*");
    }

    /** The entries (FtpFile) of the current remote directory whose names match the wildcard filter (* and ?). */
    public Enumeration<FtpFile> getDirListing(String filter) throws FtpException {
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + filter);
        List<FtpFile> files = new ArrayList<FtpFile>();
        try {
            for (FTPFile file : check(client.listFiles())) {
                if (file != null && !file.getName().equals(".") && !file.getName().equals("..")
                        && matcher.matches(Paths.get(file.getName()))) {
                    files.add(new FtpFile(file));
                }
            }
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
        return Collections.enumeration(files);
    }

    /** The result of a command, or an FtpException with the server's reply when the command failed. */
    private <T> T check(T result) throws FtpException {
        if (result == null || Boolean.FALSE.equals(result) || !FTPReply.isPositiveCompletion(client.getReplyCode())) {
            throw new FtpException(client.getReplyString(), null);
        }
        return result;
    }
}
