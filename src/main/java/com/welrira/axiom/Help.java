/*
 * Shows a non-modal help window with a tree of topics beside an HTML page. createDialog builds the
 * tree from Params.navigation.menuItemHelpTopics, splitting each topic's menu path on "|" into
 * nested folders. It records the last node's page in topicURLs, and the root is mapped to the
 * contents page. Selecting a mapped node, or activating a link that is not a web link, loads a
 * file from the help directory through setHelpURL; http and https links go to BrowserLauncher
 * instead. The two constructors differ only in the window that owns the dialog.
 */
package com.welrira.axiom;

import com.welrira.utils.BrowserLauncher;
import com.welrira.utils.EscapeDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Title:		Help
 * Description:	The help window: the help topics of the menus (Navigation's menuItemHelpTopics, one
 *				folder a menu) beside the page chosen. Pages are HTML files in Params.helpDirectory;
 *				no page (null) is the contents page. Where a page is absent the window says so.
 *				Links in a page open in the window, web links in the browser.
 */
class Help implements HyperlinkListener, TreeSelectionListener {
    /**
     * The page shown for a null help URL and for the root node.
     */
    static final String contentsURL = "Contents.html";

    private EscapeDialog dialog;
    private JEditorPane page = new JEditorPane();
    /**
     * Only the root and the nodes that end a topic path get an entry; intermediate folders have
     * none.
     */
    private HashMap<DefaultMutableTreeNode, String> topicURLs = new HashMap<DefaultMutableTreeNode, String>();

    Help(JFrame frame, String helpURL) {
        dialog = new EscapeDialog(frame, Params.applicationTitle + " Help", false);
        createDialog(helpURL);
    }

    Help(EscapeDialog parent, String helpURL) {
        dialog = new EscapeDialog(parent, Params.applicationTitle + " Help", false);
        createDialog(helpURL);
    }

    private void createDialog(String helpURL) {
        DefaultMutableTreeNode contents = new DefaultMutableTreeNode("Contents");
        topicURLs.put(contents, contentsURL);
        for (MenuItemHelpTopic topic : Params.navigation.menuItemHelpTopics) {
            // A topic without a page is skipped and creates no folders.
            if (topic.getHelpURL() == null) continue;
            // One folder for each menu of the path "Setup|Security|Menu access", the item last
            DefaultMutableTreeNode node = contents;
            for (String name : topic.getMenuItemPath().split("\\|")) {
                DefaultMutableTreeNode child = null;
                // Reuses an existing child with the same name, so "Setup|Security|Menu access" and
                // "Setup|Security|Users" share the Setup and Security folders; the loop stops at
                // the first match.
                for (int i = 0; i < node.getChildCount() && child == null; i++) {
                    if (((DefaultMutableTreeNode) node.getChildAt(i)).getUserObject().equals(name))
                        child = (DefaultMutableTreeNode) node.getChildAt(i);
                }
                if (child == null) {
                    child = new DefaultMutableTreeNode(name);
                    node.add(child);
                }
                node = child;
            }
            // When two topics have the same path, the later topic's page replaces the earlier one.
            // A folder whose own path is also a topic gets a page as well.
            topicURLs.put(node, topic.getHelpURL());
        }
        JTree topics = new JTree(contents);
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setOpenIcon(Images.openHelpTopicsIcon);
        renderer.setClosedIcon(Images.closedHelpTopicsIcon);
        renderer.setLeafIcon(Images.helpTopicIcon);
        topics.setCellRenderer(renderer);
        topics.addTreeSelectionListener(this);

        // Not editable, so that the links fire
        page.setEditable(false);
        page.setBackground(Color.white);
        page.setContentType("text/html");
        page.addHyperlinkListener(this);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(topics), new JScrollPane(page));
        // Gives the topic tree 250 px of the 850 px window.
        splitPane.setDividerLocation(250);
        dialog.getContentPane().add(splitPane);
        dialog.setSize(new Dimension(850, 600));
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the window using its fixed 850x600 size rather than a packed size.
        dialog.setLocation((screenSize.width - 850) / 2, (screenSize.height - 600) / 2);

        // Loads the page before the dialog is shown, so it opens on the requested topic.
        setHelpURL(helpURL);
        dialog.setVisible(true);
    }

    /**
     * Shows a page of the help directory.
     * @param helpURL String file name, e.g. Customers.html; null for the contents page
     */
    public void setHelpURL(String helpURL) {
        if (helpURL == null) helpURL = contentsURL;
        // The name is resolved against Params.helpDirectory, so a link such as "Customers.html"
        // inside a page loads the file of that name from the same folder.
        File file = new File(Params.helpDirectory, helpURL);
        String text;
        try {
            // Any read failure, such as a missing or unreadable file, falls through to the
            // generated page below. File bytes are decoded as UTF-8.
            text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            text = "<html><body><h3>No help page</h3><p>There is no help page " + helpURL
                 + " for this topic in the help folder " + new File(Params.helpDirectory).getAbsolutePath()
                 + ".</p></body></html>";
        }
        page.setText(text);
        // Moving the caret to 0 scrolls a newly loaded page back to its top.
        page.setCaretPosition(0);
    }

    public void valueChanged(TreeSelectionEvent e) {
        // Selecting a folder that has no entry gives null and leaves the current page shown.
        String helpURL = topicURLs.get(e.getPath().getLastPathComponent());
        if (helpURL != null) setHelpURL(helpURL);
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // The description is the href exactly as written. The prefix test is case-sensitive,
            // so only lower-case http: and https: links go to the browser.
            if (e.getDescription().startsWith("http:") || e.getDescription().startsWith("https:")) {
                try {
                    BrowserLauncher.openURL(e.getDescription());
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                // Any other href is taken as a file name in the help directory.
                setHelpURL(e.getDescription());
            }
        }
    }
}
