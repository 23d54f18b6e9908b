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
 * Acts as the hyperlink listener for both editor panes, so all link routing lives in
 * hyperlinkUpdate.
 */
public class About implements HyperlinkListener {
    private JFrame frame;
    private EscapeDialog dialog;

    private JButton ok;

    private JEditorPane aboutDetails      = new JEditorPane();
    private JEditorPane copyrightDetails  = new JEditorPane();

    /**
     * Stores the owner frame before createDialog runs, since that method uses it both as the
     * dialog's owner and to compute the centred position.
     */
    About(JFrame frame) {
        this.frame = frame;

        try {
            createDialog();
        }

        catch (Exception e) {
        }
    }

    private void createDialog() throws Exception {
        // The final true asks EscapeDialog for a modal dialog titled with the application title.
        dialog = new EscapeDialog(frame, Params.applicationTitle, true);
        aboutDetails.addHyperlinkListener(this);
        copyrightDetails.addHyperlinkListener(this);

        ok = new JButton("Ok");
        ok.setMnemonic('O');
        ok.setPreferredSize(new Dimension(100, 25));
        ok.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });

        // Typing Enter while the Ok button has focus closes the dialog just as a click does; the
        // same listener is attached to both editor panes below, so Enter works wherever focus sits
        // among these three components.
        ok.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent ke) {
                if (ke.getKeyChar() == '\n') {
                    dialog.dispose();
                }
            }
        });

        aboutDetails.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent ke) {
                if (ke.getKeyChar() == '\n') {
                    dialog.dispose();
                }
            }
        });

        copyrightDetails.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent ke) {
                if (ke.getKeyChar() == '\n') {
                    dialog.dispose();
                }
            }
        });

        JPanel splashPanel = new JPanel();
        splashPanel.setBackground(Color.white);

        Box splashBox = Box.createVerticalBox();
        Box imageBox    = Box.createHorizontalBox();
        Box okBox      = Box.createHorizontalBox();

        imageBox.add(new JLabel(Images.helpAboutIcon));
        okBox.add(ok);

        splashBox.add(imageBox);
        splashBox.add(Box.createVerticalStrut(30));
        splashBox.add(okBox);

        splashPanel.add(splashBox);

        // A JEditorPane only fires hyperlink events while it is not editable, so this call is what
        // makes the link in the table clickable.
        aboutDetails.setEditable(false);
        aboutDetails.setBackground(Color.WHITE);
        aboutDetails.setContentType("text/html");

        aboutDetails.setText(
            "<html>" +
            "<p><font face=\"tahoma\" size=4><b>Version: 3.00.000</b></font></p>" +
            "<p>" +
            "  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">"+
            "    <tr>"+
            "      <td><font face=\"tahoma\" size=3>Written by:</font></td>"+
            "      <td><font face=\"tahoma\" size=3>&nbsp;Example Author</font></td>"+
            "    </tr>"+
            "    <tr>"+
            "      <td></td>"+
            "      <td><font face=\"tahoma\" size=3>&nbsp;Example Software Company</font></td>"+
            "    </tr>"+
            "    <tr>"+
            "      <td></td>"+
            "      <td><font face=\"tahoma\" size=3>&nbsp;<a href=\"http://www.software-house.example\">www.software-house.example</a></font></td>"+
            "    </tr>"+
            "  </table>"+
            "</p>" +
            "</html>");

        copyrightDetails.setEditable(false);
        copyrightDetails.setBackground(Color.WHITE);
        copyrightDetails.setContentType("text/html");

        copyrightDetails.setText(
            "<html>" +
            "<hr><div align=\"center\"><font face=\"tahoma\" size=2>" + "Copyright &copy; Sample Trading Co " + Params.getCurrentDate().get(Calendar.YEAR) +
            "<br>" + "All Rights Reserved" +
            "</font></div>" +
            "</html>");

        JPanel detailPanel = new JPanel();
        detailPanel.setBackground(Color.white);

        Box detailBox = Box.createVerticalBox();
        Box aboutBox    = Box.createHorizontalBox();

        aboutBox.add(aboutDetails);

        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(aboutBox);

        detailPanel.add(detailBox);

        JPanel copyrightPanel = new JPanel();
        copyrightPanel.setBackground(Color.white);
        copyrightPanel.add(copyrightDetails);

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

        // Packing first fixes the dialog's real size, which the centring arithmetic below depends
        // on.
        dialog.pack();

        // For example, a frame at (100, 50) sized 800 by 600 with a 400 by 300 dialog gives
        // offsets of 200 and 150, so the dialog lands at (300, 200).
        Point point = frame.getLocation();   //Find the coordinates of the parent frame's north-west corner
        int frameHeight  = frame.getHeight();  //Find the height of the parent frame
        int frameWidth   = frame.getWidth();   //Find the width of the parent frame
        int dialogHeight = dialog.getHeight(); //Find our height
        int dialogWidth  = dialog.getWidth();  //Find our width
        int translateX = frameWidth/2 - dialogWidth/2;     //Find what we would have to translate our JDialog window x pixels
        int translateY = frameHeight/2 - dialogHeight/2;      //Find what we would have to translate our JDialog window y pixels
         point.translate(translateX, translateY);    //Offset from the parent frame's north-west corner
        dialog.setLocation(point);                      //Tell our JDialog where to place itself on the screen

        dialog.setVisible(true);
    }

    /**
     * Acts only on ACTIVATED events, ignoring mouse enter and exit, and routes by substring of the
     * link's description.
     */
    public void hyperlinkUpdate(HyperlinkEvent le) {
        if (le.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // This test runs first, so an http link naming VersionHistory.html opens in the
            // VersionHistory window instead of the browser; the credits link falls to the second
            // branch.
            if (le.getDescription().indexOf("VersionHistory.html") != -1) {
                new VersionHistory(dialog, le.getDescription());
            } else
            if (le.getDescription().indexOf("http:") != -1) {
                try {
                    BrowserLauncher.openURL(le.getDescription());
                } catch (Exception ex) {

                  // A browser launch failure is reported in a message box over the main
                  // application frame rather than over the about dialog.
                  JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                new DisplayHTMLPage(dialog, le.getDescription());
            }
        }
    }
}
