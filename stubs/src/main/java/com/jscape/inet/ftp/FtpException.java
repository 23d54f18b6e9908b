package com.jscape.inet.ftp;

/**
 * Stand-in for the FTP error of jscape's FTP library (com.jscape.inet.ftp): a failed connection, login,
 * transfer or command of Ftp.
 */
public class FtpException extends Exception {

    public FtpException(String message, Throwable cause) {
        super(message, cause);
    }
}
