package com.welrira.axiom;

import com.jscape.inet.ftp.FtpException;

/**
 * Title:		FTP
 * Description:	The FTP connection TransmitSalesOrdersToLCB sends its file through: ReleaseFTP under
 *              that name.
 */
class FTP extends ReleaseFTP {

    FTP(String ftpHostname, String ftpUsername, String ftpPassword) throws FtpException {
        super(ftpHostname, ftpUsername, ftpPassword);
    }
}
