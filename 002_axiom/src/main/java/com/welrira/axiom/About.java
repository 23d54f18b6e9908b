package com.welrira.axiom;

import com.welrira.utils.BrowserLauncher;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Title:		About
 * Description:	Application about dialog
 */
public class About implements HyperlinkListener {

    /**
     * Parent frame, read at the end of createDialog to centre the dialog; if it is null the
     * centring step throws, the constructor's catch hides it, and no dialog appears.
     */
    private JFrame frame;
    private EscapeDialog dialog;
    private JButton ok;
    private JEditorPane aboutDetails = new JEditorPane();
    private JEditorPane copyrightDetails = new JEditorPane();

    /** Constructor for about dialog
     * @param frame The application JFrame that this dialog should anchor to
     */
    About(JFrame frame) {
        this.frame = frame;
        try {
            createDialog();
        } catch (Exception e) {
        }
    }

    /**
     * Creates the about dialog
     */
    private void createDialog() throws Exception {
        //Create dialog
        dialog = new EscapeDialog(frame, Params.applicationTitle, true);
        //Add hyperlink listener to capture link clicks
        aboutDetails.addHyperlinkListener(this);
        copyrightDetails.addHyperlinkListener(this);

        //Create button
        ok = new JButton("Ok");
        ok.setMnemonic('O');
        ok.setPreferredSize(new Dimension(100, 25));
        ok.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        dialog.dispose();
                    }
                });
        // keyTyped compares the typed character, so Enter arrives here as '\n' and closes the
        // dialog just as a click does.
        ok.addKeyListener(
                new KeyAdapter() {

                    public void keyTyped(KeyEvent ke) {
                        if (ke.getKeyChar() == '\n') {
                            dialog.dispose();
                        }
                    }
                });
        //Add keypress handle to enter
        aboutDetails.addKeyListener(
                new KeyAdapter() {

                    // Same Enter handling as the button, so the dialog closes whichever of the
                    // three components has focus.
                    public void keyTyped(KeyEvent ke) {
                        //If enter pressed
                        if (ke.getKeyChar() == '\n') {
                            dialog.dispose();
                        }
                    }
                });
        //Add keypress handle to enter
        copyrightDetails.addKeyListener(
                new KeyAdapter() {

                    public void keyTyped(KeyEvent ke) {
                        //If enter pressed
                        if (ke.getKeyChar() == '\n') {
                            dialog.dispose();
                        }
                    }
                });
        //Create splash panel
        JPanel splashPanel = new JPanel();
        splashPanel.setBackground(Color.white);
        // The image sits above a 30-pixel gap and the Ok button, forming the right-hand column of
        // the top row.
        Box splashBox = Box.createVerticalBox();
        Box imageBox = Box.createHorizontalBox();
        Box okBox = Box.createHorizontalBox();
        imageBox.add(new JLabel(Images.helpAboutIcon));
        okBox.add(ok);
        splashBox.add(imageBox);
        splashBox.add(Box.createVerticalStrut(30));
        splashBox.add(okBox);
        splashPanel.add(splashBox);

        //Create about panel
        aboutDetails.setEditable(false);
        aboutDetails.setBackground(Color.WHITE);
        aboutDetails.setContentType("text/html");
        // The details are set as HTML so the link in them raises hyperlink events; its absolute
        // http address takes the browser branch of hyperlinkUpdate.
        aboutDetails.setText("<html>" +
                "<p><font face=\"tahoma\" size=4><b>Version: 2.56.000</b></font></p>" +
                "<p>" +
                "  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" +
                "    <tr>" +
                "      <td><font face=\"tahoma\" size=3>Written by:</font></td>" +
                "      <td><font face=\"tahoma\" size=3>&nbsp;Alex Morgan</font></td>" +
                "    </tr>" +
                "    <tr>" +
                "      <td></td>" +
                "      <td><font face=\"tahoma\" size=3>&nbsp;Example Software Ltd</font></td>" +
                "    </tr>" +
                "    <tr>" +
                "      <td></td>" +
                "      <td><font face=\"tahoma\" size=3>&nbsp;<a href=\"http://www.examplesoftware.example\">www.examplesoftware.example</a></font></td>" +
                "    </tr>" +
                "  </table>" +
                "</p>" +
                "</html>"
        );
        //Create copyright text
        copyrightDetails.setEditable(false);
        copyrightDetails.setBackground(Color.WHITE);
        copyrightDetails.setContentType("text/html");
        copyrightDetails.setText("<html>" +
                "<hr><div align=\"center\"><font face=\"tahoma\" size=2>Copyright &copy; Sample Holdings " + Params.getCurrentDate().get(Calendar.YEAR) + "<br>All Rights Reserved</font></div>" +
                "</html>"
        );

        //Create details panel
        JPanel detailPanel = new JPanel();
        detailPanel.setBackground(Color.white);
        Box detailBox = Box.createVerticalBox();
        Box aboutBox = Box.createHorizontalBox();
        aboutBox.add(aboutDetails);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(aboutBox);
        detailPanel.add(detailBox);
        //Create copyright panel
        JPanel copyrightPanel = new JPanel();
        copyrightPanel.setBackground(Color.white);
        copyrightPanel.add(copyrightDetails);

        //Add panels to dialog
        Box workBox = Box.createVerticalBox();
        Box topBox = Box.createHorizontalBox();
        Box bottomBox = Box.createHorizontalBox();
        Box topLeftBox = Box.createVerticalBox();
        Box topRightBox = Box.createVerticalBox();

        topLeftBox.add(detailPanel);
        topRightBox.add(splashPanel);
        topBox.add(topLeftBox);
        topBox.add(topRightBox);
        bottomBox.add(copyrightPanel);
        workBox.add(topBox);
        workBox.add(bottomBox);
        dialog.getContentPane().add(workBox, BorderLayout.CENTER);

        //Set size and location and make visible
        dialog.pack();
        //Anchor to parent frame
        Point point = frame.getLocation();
        int frameHeight = frame.getHeight();
        int frameWidth = frame.getWidth();
        // Read after pack, which has sized the dialog to its contents; before pack these values
        // would not reflect the layout.
        int dialogHeight = dialog.getHeight();
        int dialogWidth = dialog.getWidth();
        // Integer halves put the dialog's centre on the frame's centre: an 800x600 frame and a
        // 400x300 dialog give 400-200=200 and 300-150=150, so the dialog opens at the frame's
        // corner plus (200,150). A dialog larger than the frame gets negative offsets and
        // overhangs it.
        int translateX = frameWidth / 2 - dialogWidth / 2;
        int translateY = frameHeight / 2 - dialogHeight / 2;
        point.translate(translateX, translateY);
        //Make dialog visible
        dialog.setLocation(point);
        dialog.setVisible(true);
    }

    /** Capture hyperlink click events */
    public void hyperlinkUpdate(HyperlinkEvent event) {
        // Only clicks (ACTIVATED) are handled; hover events entering or leaving a link are
        // ignored.
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            //Trap requests for the version history page
            if (event.getDescription().indexOf("VersionHistory.html") != -1) {
                // Tested first, so a link containing VersionHistory.html opens the version history
                // window even if it also contains http:.
                new VersionHistory(dialog, event.getDescription());
            } else {
                // A substring test: http: anywhere sends the link to the browser, while an address
                // starting https: does not contain http: and falls through to DisplayHTMLPage.
                if (event.getDescription().indexOf("http:") != -1) {
                    //Open web site in browser window
                    try {
                        BrowserLauncher.openURL(event.getDescription());
                    } catch (Exception ex) {
                        // Browser failures are reported over the main application frame held in
                        // Params, not over this dialog.
                        JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    //Capture clicks on other pages and display
                    new DisplayHTMLPage(dialog, event.getDescription());
                }
            }
        }
    }
}
