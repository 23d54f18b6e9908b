package com.welrira.axiom;

import com.welrira.utils.EscapeDialog;

/**
 * Title:		VersionHistory
 * Description:	Shows the version history page (Params.versionHistoryURL, or the link About gives).
 */
class VersionHistory extends DisplayHTMLPage {

    VersionHistory(EscapeDialog parent, String url) {
        super(parent, url, Params.applicationTitle + " Version History");
    }
}
