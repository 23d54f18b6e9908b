package com.welrira.axiom;

import com.welrira.utils.BrowserLauncher;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Title:		DisplayHTMLPage
 * Description:	Shows an HTML page over a dialog (About's links). A name without a scheme is a file
 *				of Params.helpDirectory; links in the page open in the same window, web links in the
 *				browser. Modal: the constructor returns once the page is closed.
 */
class DisplayHTMLPage implements HyperlinkListener {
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
        try {
            URL pageURL;
            try {
                pageURL = new URL(url);
            } catch (MalformedURLException e) {
                pageURL = new File(Params.helpDirectory, url).toURI().toURL();
            }
            page.setPage(pageURL);
        } catch (Exception e) {
            page.setText("<html><body><p>The page " + url + " could not be opened.<br>" + e.getMessage() + "</p></body></html>");
        }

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
        // Centred over the dialog it is opened from
        Point point = parent.getLocation();
        point.translate((parent.getWidth() - dialog.getWidth()) / 2, (parent.getHeight() - dialog.getHeight()) / 2);
        dialog.setLocation(point);
        dialog.setVisible(true);
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            try {
                if (e.getDescription().startsWith("http:") || e.getDescription().startsWith("https:")) {
                    BrowserLauncher.openURL(e.getDescription());
                } else {
                    page.setPage(e.getURL());
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
