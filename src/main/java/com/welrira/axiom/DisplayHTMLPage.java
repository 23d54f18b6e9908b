/*
 * Shows an HTML page in its own dialog and follows the links in it. The constructor loads the page
 * through show, puts it in a 700 by 500 scroll pane above an Ok button that disposes the dialog,
 * and only then makes the dialog visible. show turns the name into a URL, reads the page as UTF-8
 * and sets the document's base, or puts an error page in its place. hyperlinkUpdate sends http and
 * https links to the browser and reloads any other link into the same pane through show.
 */
package com.welrira.axiom;

import com.welrira.utils.BrowserLauncher;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

/**
 * Title:		DisplayHTMLPage
 * Description:	Shows an HTML page over a dialog (About's links). A name without a scheme is a file
 *				of Params.helpDirectory; links in the page open in the same window, web links in the
 *				browser. Modal: the constructor returns once the page is closed.
 */
class DisplayHTMLPage implements HyperlinkListener {
    /**
     * Kept as a field so the Ok button's listener and hyperlinkUpdate's error message can reach
     * the dialog after the constructor has built it.
     */
    private EscapeDialog dialog;
    private JEditorPane page = new JEditorPane();

    DisplayHTMLPage(EscapeDialog parent, String url) {
        this(parent, url, url);
    }

    DisplayHTMLPage(EscapeDialog parent, String url, String title) {
        dialog = new EscapeDialog(parent, title, true);
        page.setEditable(false);
        page.setBackground(Color.white);
        page.setContentType("text/html");
        page.addHyperlinkListener(this);
        // The page is loaded before the dialog is shown, because setVisible on a modal dialog does
        // not return until it is closed.
        show(url);

        JButton ok = new JButton("Ok");
        ok.setMnemonic('O');
        ok.setPreferredSize(new Dimension(100, 25));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        JPanel okPanel = new JPanel();
        okPanel.add(ok);

        JScrollPane pagePane = new JScrollPane(page);
        pagePane.setPreferredSize(new Dimension(700, 500));
        dialog.getContentPane().add(pagePane, BorderLayout.CENTER);
        dialog.getContentPane().add(okPanel, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    /** Shows the page, with its address as the base of its links, or says it could not be opened. */
    private void show(String url) {
        try {
            URL pageURL;
            try {
                pageURL = new URL(url);
            } catch (MalformedURLException e) {
                // A name such as "about.html" has no scheme, so new URL throws and the name
                // becomes a file URL inside the help directory.
                pageURL = new File(Params.helpDirectory, url).toURI().toURL();
            }
            try (InputStream in = pageURL.openStream()) {
                String text = new String(in.readAllBytes(), "UTF-8");
                ((HTMLDocument) page.getDocument()).setBase(pageURL);
                page.setText(text);
            }
        } catch (Exception e) {
            // Any failure to open, read or decode the page ends here, and the name is shown as it
            // was given.
            page.setText("<html><body><p>The page " + url + " could not be opened.</p></body></html>");
        }
        // Scrolls back to the top, also when a followed link replaces the page in the same pane.
        page.setCaretPosition(0);
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            try {
                // The raw href is tested, so only absolute http and https links reach the browser;
                // relative and file links load here, resolved against the base.
                if (e.getDescription().startsWith("http:") || e.getDescription().startsWith("https:")) {
                    BrowserLauncher.openURL(e.getDescription());
                } else {
                    show(e.getURL().toString());
                }
            } catch (Exception ex) {
                // Failures from the browser launch or from loading a link are reported over this
                // dialog.
                JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
