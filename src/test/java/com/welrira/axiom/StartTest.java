/*
 * Starts the whole program once for the class by constructing Application on a copy of the test
 * database's definition file, then works its main window through Swing: the menus, menu shortcuts,
 * help and the release check. Application replaces static Params values such as the frame,
 * definition file and user. The earlier values are therefore kept in static fields and restored,
 * with the window disposed, after the last test. Tests reach menu items by text path and dialogs
 * by title, every JDialog is disposed after each test, and the release check test serves release
 * folders from an embedded Apache FtpServer.
 */
package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program started its own way (Application, as ApplicationMain starts it) on a database made
 * from database.xml, and the shell's jobs on the main window it builds.
 */
public class StartTest {

    /**
     * The Params values from before the start, put back in stopProgram so later test classes see
     * them.
     */
    private static JFrame frame;
    private static String definitionFile;
    private static String userID;

    @BeforeClass
    public static void startProgram() throws Exception {
        TestDatabase.open();
        // Locks left by earlier tests on the connections Application replaces
        DatabaseManager.rollback("db");
        DatabaseManager.rollback("synchronizeddb");
        // Saved before Application runs, because its start overwrites these statics.
        frame = Params.frame;
        definitionFile = Params.definitionFile;
        userID = Params.userID;
        // Nothing answers the release check during the start
        new Application((byte) 0, definition("localhost:" + freePort()));
    }

    @AfterClass
    public static void stopProgram() {
        // Stops the task reminders the start set going, then disposes the main window, before the
        // saved statics are restored.
        Params.myTaskRemindersThread.cancel();
        Params.frame.dispose();
        Params.frame = frame;
        Params.definitionFile = definitionFile;
        Params.userID = userID;
    }

    @After
    public void closeDialogs() throws Exception {
        // Runs on the event thread and disposes only dialogs, so the main frame stays up for the
        // next test and window() cannot match a dialog an earlier test left.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog) window.dispose();
            }
        });
    }

    /** The main window shows with every menu, the user and the environment. */
    @Test
    public void programStarts() {
        assertTrue(Params.frame instanceof Application);
        assertTrue(Params.frame.isShowing());
        assertEquals("Axiom Brands", Params.frame.getTitle());
        List<String> menus = new ArrayList<String>();
        // The bar's children are its JMenus in display order, so the list string checks both the
        // names and their order.
        for (Component menu : Params.frame.getJMenuBar().getComponents()) menus.add(((JMenu) menu).getText());
        assertEquals("[File, Edit, View, Setup, Suppliers, Transport, Warehouse, Customers, Reports, Tasks, Help]", menus.toString());
        // The labels carry a leading space before the user id and the environment name.
        assertEquals(" SYSTEM", Params.navigation.userId.getText());
        assertEquals(" TEST", Params.navigation.environment.getText());
    }

    /** A key given to a menu item on the Menu shortcuts screen and saved opens the item's screen. */
    @Test(timeout = 60000)
    public void menuShortcutAssignedAndAnswered() throws Exception {
        // The shortcut is set up as a user does it: open Menu shortcuts, choose the F5 key in the
        // navigation panel, pick the menu path in the "Menu Shortcut F5" dialog, Assign, then Save
        // on the toolbar.
        click(menuItem("Edit", "Menu shortcuts"));
        click(component(Params.navigation.getNavigationPanel(), JButton.class, "F5"));
        JDialog assignment = window("Menu Shortcut F5");
        // List entries are menu paths joined with " > "; false asks for no scrolling to the entry.
        component(assignment, JList.class, null).setSelectedValue("Setup > General > Currencies", false);
        click(component(assignment, JButton.class, "Assign"));
        click(component(Params.navigation.getToolBar(), JButton.class, "Save"));

        // After Save, the Currencies item holds F5 with no modifiers as its accelerator.
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), menuItem("Setup", "General", "Currencies").getAccelerator());
        // A synthetic F5 press goes through the frame's key bindings as a real key would; the
        // title then names the screen the item opened.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.processKeyBindings(new KeyEvent(Params.frame.getContentPane(),
                KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED)));
        assertEquals("Axiom Brands - Currencies", Params.frame.getTitle());
    }

    /** Help topics shows the shipped contents; a screen's help shows its page, or says it has none. */
    @Test(timeout = 60000)
    public void helpForScreens() throws Exception {
        click(menuItem("Help", "Help topics"));
        assertTrue(helpText().contains("Currencies"));
        // Called directly to dispose the help dialog, so the next window() call finds the new one.
        closeDialogs();

        // Points help at a temporary folder holding only Currency.html; the old directory is
        // restored in finally.
        String helpDirectory = Params.helpDirectory;
        File pages = Files.createTempDirectory("help").toFile();
        Files.write(new File(pages, "Currency.html").toPath(), "<html><body>How to keep currencies</body></html>".getBytes());
        Params.helpDirectory = pages.getPath();
        try {
            click(menuItem("Setup", "General", "Currencies"));
            click(menuItem("Help", "Help using this screen"));
            assertTrue(helpText().contains("How to keep currencies"));
            closeDialogs();

            click(menuItem("Setup", "General", "Address types"));
            click(menuItem("Help", "Help using this screen"));
            // The folder has no AddressType.html, so the screen's help shows this text naming the
            // missing page.
            assertTrue(helpText().contains("There is no help page AddressType.html"));
        } finally {
            Params.helpDirectory = helpDirectory;
        }
    }

    /**
     * The release check reports a newer release folder on the FTP server the definition file
     * names, and says nothing when no server answers.
     */
    @Test(timeout = 60000)
    public void releaseCheck() throws Exception {
        // The FTP user's home holds two numbered release folders for the check to list.
        File home = Files.createTempDirectory("release").toFile();
        new File(home, "Axiom/259").mkdirs();
        new File(home, "Axiom/260").mkdirs();
        // This port was free a moment ago; the listener binds it next.
        int port = freePort();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(port);
        serverFactory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("release");
        user.setPassword("FTP_PASSWORD_PLACEHOLDER");
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(List.of(new WritePermission()));
        // The user is saved into the user manager the server is given, so it can log in with this
        // home directory.
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        serverFactory.getUserManager().save(user);
        FtpServer server = serverFactory.createServer();
        server.start();
        try {
            // The definition now names this server; OpenDefinitionFile reads it back into Params
            // before the check.
            Params.definitionFile = definition("localhost:" + port);
            Params.OpenDefinitionFile();
            String[] message = new String[1];
            // checkNumber shows its message on this thread and does not return until the message
            // is closed, so a second thread closes it and keeps its text; join waits for that
            // thread.
            Thread answer = new Thread(() -> message[0] = closeMessage());
            answer.start();
            ReleaseNumber.checkNumber();
            answer.join();
            assertEquals("A new version of Axiom Brands is available.", message[0]);
        } finally {
            // After the stop, the later checkNumber call finds no server at that port.
            server.stop();
        }
        // Returns without a message (one would block here)
        ReleaseNumber.checkNumber();
    }

    /** A copy of the test database's definition file that points the release check at a server. */
    private static String definition(String releaseServer) throws Exception {
        // Copies the file named by the saved definitionFile and appends a ReleaseServer line, for
        // example "ReleaseServer=localhost:40123".
        File definition = File.createTempFile("start", ".def");
        try (FileWriter writer = new FileWriter(definition)) {
            writer.write(new String(Files.readAllBytes(new File(definitionFile).toPath())) + "ReleaseServer=" + releaseServer + "\n");
        }
        return definition.getPath();
    }

    private static int freePort() throws Exception {
        // Port 0 asks the system for any free port; the socket is closed on return, so the port
        // can be taken by the next user or left unanswered, as during the start.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Walks the path one text at a time: the bar's children at the first step, then the chosen
     * JMenu's popup items. For ("Setup", "General", "Currencies") it goes bar, Setup, General,
     * Currencies; JMenu is a JMenuItem, so submenus match like items, and the last match at each
     * level wins.
     */
    private static JMenuItem menuItem(String... path) {
        Object menu = Params.frame.getJMenuBar();
        for (String text : path) {
            Component[] items = (menu instanceof JMenuBar) ? ((JMenuBar) menu).getComponents() : ((JMenu) menu).getMenuComponents();
            menu = null;
            for (Component item : items) {
                if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText())) menu = item;
            }
        }
        return (JMenuItem) menu;
    }

    /** Clicks as the user does, on the event thread. */
    private static void click(AbstractButton button) throws Exception {
        // invokeAndWait returns only after the click's listeners have run, so the click's effects
        // are in place when the next step looks.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    private static String helpText() throws Exception {
        // Reads the help dialog's document text, without markup, from its editor pane.
        JEditorPane page = component(window("Axiom Brands Help"), JEditorPane.class, null);
        return page.getDocument().getText(0, page.getDocument().getLength());
    }

    /** The showing dialog with the title (waits up to 10 s for it). */
    private static JDialog window(String title) throws Exception {
        // 100 tries 100 ms apart give the 10 second limit.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof JDialog && ((JDialog) window).getTitle().equals(title)) return (JDialog) window;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No window " + title);
    }

    /** Closes the message box that shows next and gives its text, null if none shows in 10 s. */
    private static String closeMessage() {
        try {
            for (int i = 0; i < 100; i++) {
                for (Window window : Window.getWindows()) {
                    // Any showing dialog that contains a JOptionPane counts as the message box.
                    JOptionPane pane = window instanceof JDialog && window.isShowing() ? component((JDialog) window, JOptionPane.class, null) : null;
                    if (pane != null) {
                        // Hiding the dialog on the event thread ends its modal wait and lets the
                        // blocked checkNumber call return.
                        SwingUtilities.invokeAndWait(() -> window.setVisible(false));
                        return String.valueOf(pane.getMessage());
                    }
                }
                Thread.sleep(100);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /** The first component of the class (and, for buttons, with the text) inside the container. */
    private static <T extends Component> T component(Container container, Class<T> type, String text) {
        for (Component child : container.getComponents()) {
            // Searches depth-first in component order; the text test casts to AbstractButton, so a
            // text may be given only for button types.
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) return type.cast(child);
            if (child instanceof Container) {
                T found = component((Container) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
