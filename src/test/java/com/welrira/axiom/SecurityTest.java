/*
 * Tests logon, password change, the user and menu access screens, the logged-on users list and the
 * system parameters against the database that WarehousesTest opens. Setup adds a user type and
 * three users and commits them; one user holds a password in the older unsalted form. Logon and
 * other dialogs are modal and block the calling thread, so each test first starts an Answer
 * thread. That thread waits for the named dialog, fills it in and clicks Ok through invokeLater.
 * The test thread then calls the blocking method and, once it returns, calls done() to rethrow
 * anything that failed on the answer thread. After each test every dialog is disposed and the user
 * fields in Params are cleared.
 */
package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.welrira.textfields.LightDateField;
import com.welrira.utils.EscapeDialog;

public class SecurityTest {

    @BeforeClass
    public static void openDatabase() throws Exception {
        WarehousesTest.openDatabase();
        DatabaseManager.executeUpdate("db_statement", "insert into tblUserType (ID, Name) values (501, 'Sales staff')");
        // Passwords are stored in the form Crypto.encrypt gives, which logon compares with what is
        // typed.
        DatabaseManager.executeUpdate("db_statement", "insert into tblUser (UserID, UserName, Password, UserTypeID)"
                + " values ('SECANNA', 'Anna Sec', '" + Crypto.encrypt("secret") + "', 501)");
        DatabaseManager.executeUpdate("db_statement", "insert into tblUser (UserID, UserName, Password, UserTypeID)"
                + " values ('SECBEN', 'Ben Sec', '" + Crypto.encrypt("old1") + "', 501)");
        // "secret" in the earlier unsalted SHA-256 form
        DatabaseManager.executeUpdate("db_statement", "insert into tblUser (UserID, UserName, Password, UserTypeID)"
                + " values ('SECDAN', 'Dan Sec', '2BB80D537B1DA3E38BD30361AA855686BDE0EACD7162FEF6A25FE97BF527A25B', 501)");
        DatabaseManager.commit("db");
    }

    @After
    public void loggedOff() throws Exception {
        // Disposes every dialog, including any left open by a failed test, so the next test's
        // window lookup only finds its own dialogs.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog) window.dispose();
            }
        });
        // Clears what a logon sets, so logonRefused can expect an empty user ID whatever ran
        // before it.
        Params.userID = "";
        Params.userName = "";
        Params.userType = "";
        Params.userTypeID = 0;
    }

    /**
     * The right password logs the user on as the user ID stored, in whatever case it is typed:
     * the logon is recorded until logout, Params and the status bar hold the user and the user
     * type. The built-in administrator needs no tblUser row.
     */
    @Test
    public void logonAccepted() throws Throwable {
        // The answer thread starts before logonUser, which blocks in the modal logon dialog until
        // the answer clicks Ok; logonUser returns 1 for a logon and 0 for a failure.
        Logon logon = new Logon(Params.frame);
        Answer answers = answer(() -> logonWith("secanna", "secret"));
        assertEquals(1, logon.logonUser());
        answers.done();
        assertEquals("SECANNA", logon.getUserID());
        assertEquals("SECANNA", Params.userID);
        // The status bar shows the ID with a leading space.
        assertEquals(" SECANNA", Params.navigation.userId.getText());
        assertEquals("SECANNA", string("select UserID from tblUserActivity where UserID = 'SECANNA'"));
        assertEquals("Anna Sec", Params.userName);
        assertEquals("Sales staff", Params.userType);
        assertEquals(501, Params.userTypeID);
        assertEquals(1, count("select count(*) from tblUserActivity where UserID = 'SECANNA'"));
        // Logout deletes the tblUserActivity row that the logon added.
        logon.logoutUser("SECANNA");
        assertEquals(0, count("select count(*) from tblUserActivity where UserID = 'SECANNA'"));

        Logon unsalted = new Logon(Params.frame);
        answers = answer(() -> logonWith("SECDAN", "secret"));
        assertEquals(1, unsalted.logonUser());
        answers.done();
        unsalted.logoutUser("SECDAN");
        // A successful logon with the unsalted stored form rewrites it as a salted value that
        // still matches the password.
        String stored = string("select Password from tblUser where UserID = 'SECDAN'");
        assertFalse(Crypto.isUnsalted(stored));
        assertTrue(Crypto.matches("secret", stored));

        Logon admin = new Logon(Params.frame);
        // The built-in administrator logs on with the credentials held in Params.
        answers = answer(() -> logonWith(Params.systemAdminUserID, Params.systemAdminPassword));
        assertEquals(1, admin.logonUser());
        answers.done();
        assertEquals("SYSTEM", admin.getUserID());
        admin.logoutUser("SYSTEM");
    }

    /**
     * A wrong password is refused with a message each time; after the third the logon fails and
     * nothing is recorded.
     */
    @Test
    public void logonRefused() throws Throwable {
        Logon logon = new Logon(Params.frame);
        Answer answers = answer(() -> {
            // Three wrong attempts; closeMessage confirms each refusal so the dialog can accept
            // the next try.
            for (int i = 0; i < 3; i++) {
                logonWith("SECANNA", "wrong");
                assertEquals("Incorrect user ID or password", closeMessage());
            }
        });
        assertEquals(0, logon.logonUser());
        answers.done();
        assertEquals(0, count("select count(*) from tblUserActivity where UserID = 'SECANNA'"));
        assertEquals("", Params.userID);
    }

    /**
     * The old password must be right; the new one is stored as Crypto gives it, salted: another
     * user's equal password is stored as another value.
     */
    @Test
    public void passwordChanged() throws Throwable {
        Logon logon = new Logon(Params.frame);
        Answer answers = answer(() -> {
            // After the wrong old password is refused, the same dialog takes the second attempt.
            changePasswordWith("bad", "new2", "new2");
            assertEquals("The old password is not correct", closeMessage());
            changePasswordWith("old1", "secret", "secret");
        });
        logon.changePassword("SECBEN");
        answers.done();
        String stored = string("select Password from tblUser where UserID = 'SECBEN'");
        assertTrue(Crypto.matches("secret", stored));
        // SECANNA's password is also "secret", but the stored values differ, which shows that each
        // stored value is salted.
        assertNotEquals(string("select Password from tblUser where UserID = 'SECANNA'"), stored);
    }

    /**
     * A user added on the System users screen with a type, SMTP settings, a delete right and
     * another user's tasks is stored and shown again by a new screen's find.
     */
    @Test
    public void userWithAccessRightsSavedAndFoundAgain() throws Throwable {
        UserDetails screen = new UserDetails();
        screen.init();
        screen.add();
        // Reaches the screen's private fields by reflection and types into them as a user would.
        text(screen, "userID").setText("SECCAROL");
        text(screen, "userName").setText("Carol Sec");
        text(screen, "password").setText("pw");
        text(screen, "confirmPassword").setText("pw");
        ((JComboBox) field(screen, "userType")).setSelectedItem("Sales staff");
        text(screen, "smtpHostname").setText("smtp.example.com");
        text(screen, "smtpEmailAddress").setText("carol@example.com");
        AccessRights accessRights = (AccessRights) field(screen, "accessRights");
        ((JCheckBox) field(accessRights, "deleteRecords")).setSelected(true);
        TaskAccessRights taskAccessRights = (TaskAccessRights) field(accessRights, "taskAccessRights");
        // taskAccessRights.add() opens the modal Users dialog; the answer picks Anna Sec there,
        // giving the new user that user's tasks.
        Answer answers = answer(() -> {
            EscapeDialog dialog = window("Users");
            SwingUtilities.invokeLater(() -> {
                component(dialog, JList.class, null).setSelectedValue("Anna Sec", false);
                component(dialog, JButton.class, "Ok").doClick();
            });
        });
        taskAccessRights.add();
        answers.done();
        // Entering the values marks the screen modified, and saving clears that flag.
        assertTrue(screen.modified());
        screen.save();
        DatabaseManager.commit("db");
        assertFalse(screen.modified());
        assertTrue(Crypto.matches("pw", string("select Password from tblUser where UserID = 'SECCAROL'")));

        // A separate screen instance shows that the values come back from the database, not from
        // the first screen.
        UserDetails again = new UserDetails();
        again.init();
        text(again, "filterUserID").setText("SECCAROL");
        again.find();
        assertEquals("Carol Sec", text(again, "userName").getText());
        assertEquals("Sales staff", ((JComboBox) field(again, "userType")).getSelectedItem());
        assertEquals("smtp.example.com", text(again, "smtpHostname").getText());
        accessRights = (AccessRights) field(again, "accessRights");
        assertTrue(((JCheckBox) field(accessRights, "deleteRecords")).isSelected());
        JTable tasksOf = component((TaskAccessRights) field(accessRights, "taskAccessRights"), JTable.class, null);
        assertEquals(1, tasksOf.getRowCount());
        assertEquals("Anna Sec", tasksOf.getValueAt(0, 0));
    }

    /**
     * A menu item granted to a user type on the Menu access screen is enabled for a user of that
     * type at the next logon, and an item not granted stays disabled.
     */
    @Test
    public void userTypeMenuAccessApplied() throws Throwable {
        MenuAccess screen = new MenuAccess();
        screen.init();
        ((JComboBox) field(screen, "userType")).setSelectedItem("Sales staff");
        // add() opens the modal Menu Items dialog; the answer grants the User types item to Sales
        // staff.
        Answer answers = answer(() -> {
            EscapeDialog dialog = window("Menu Items");
            SwingUtilities.invokeLater(() -> {
                component(dialog, JList.class, null).setSelectedValue("Setup > Security > User types", false);
                component(dialog, JButton.class, "Ok").doClick();
            });
        });
        screen.add();
        answers.done();
        screen.save();
        DatabaseManager.commit("db");

        // The answer thread waits up to 10 s for the logon dialog, so it may start before the
        // Logon exists.
        answers = answer(() -> logonWith("SECANNA", "secret"));
        Logon logon = new Logon(Params.frame);
        assertEquals(1, logon.logonUser());
        answers.done();
        logon.logoutUser("SECANNA");
        // The menu bar is rebuilt after the logon, so its enabled items come from the Sales staff
        // rights that the logon read.
        Params.navigation.createMenuBar();
        JMenu security = (JMenu) menuItem(menuItem(Params.navigation.getMenuBar(), "Setup"), "Security");
        assertTrue(menuItem(security, "User types").isEnabled());
        assertFalse(menuItem(security, "System users").isEnabled());
        assertEquals(" Sales staff", Params.navigation.userType.getText());
    }

    /**
     * Setup > Security > Logged on users lists each recorded logon with the user's name; a logon
     * left behind by a program that did not exit normally is deleted there.
     */
    @Test
    public void loggedOnUsersListedAndLeftLogonDeleted() throws Throwable {
        // A logon row with no running session stands for one left behind; it is committed so the
        // screen's query sees it.
        DatabaseManager.executeUpdate("db_statement", "insert into tblUserActivity (UserID, Logon) values ('SECBEN', '2024-01-02 09:30:00')");
        DatabaseManager.commit("db");
        // Builds the menu as the administrator so the Logged on users item can be clicked;
        // loggedOff clears this afterwards.
        Params.userID = "SYSTEM";
        Params.navigation.createMenuBar();
        menuItem(menuItem(menuItem(Params.navigation.getMenuBar(), "Setup"), "Security"), "Logged on users").doClick();
        JTable table = component((LoggedOnUsers) Params.navigation.getCurrentApplicationScreen().getScreenObject(), JTable.class, null);
        // Scans the rows for SECBEN, since other logon rows may come first.
        int row = 0;
        while (!table.getValueAt(row, 0).equals("SECBEN")) row++;
        assertEquals("Ben Sec", table.getValueAt(row, 1));
        table.setRowSelectionInterval(row, row);
        // The delete confirmation is answered Yes, and actionDelete reports true once the row is
        // gone.
        Answer answers = answer(() -> assertEquals("Delete the selected record(s)", closeMessage()));
        assertTrue(Params.navigation.actionDelete());
        answers.done();
        assertEquals(0, count("select count(*) from tblUserActivity where UserID = 'SECBEN'"));
    }

    /**
     * Saving the system configuration with another date format and delimiter makes the program
     * show dates that way straight away.
     */
    @Test
    public void systemParametersChangeDateFormat() throws Exception {
        ParameterDetails screen = new ParameterDetails();
        screen.init();
        ((JComboBox) field(screen, "dateFormat")).setSelectedIndex(1);
        // The assertions below fix what these settings give: day, month and year with slashes.
        text(screen, "dateDelimiter").setText("/");
        assertTrue(screen.modified());
        try {
            screen.save();
            // A new date field reads the format that save() put into Params, so the change takes
            // effect without a restart.
            LightDateField date = new LightDateField();
            date.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            Calendar christmas = Calendar.getInstance();
            christmas.set(2024, Calendar.DECEMBER, 25);
            date.setDate(christmas);
            assertEquals("25/12/2024", date.getText());
            assertEquals("dd/MM/yyyy", Params.getDateFormatString());
        } finally {
            // Other tests share the database and Params
            DatabaseManager.rollback("db");
            // Reloads Params from the rolled-back table so later tests see the stored format.
            Params.readParameterDetails();
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    /** Runs the steps on another thread while the test thread waits in a modal dialog. */
    private static Answer answer(Step steps) {
        // Started at once so it is already waiting for the dialog when the test thread blocks on
        // it.
        Answer answer = new Answer(steps);
        answer.start();
        return answer;
    }

    /**
     * Keeps any Throwable from the steps, assertion failures included, so that done() can rethrow
     * it on the test thread.
     */
    private static class Answer extends Thread {
        private final Step steps;
        private Throwable failure;

        Answer(Step steps) {
            this.steps = steps;
        }

        public void run() {
            try {
                steps.run();
            } catch (Throwable e) {
                failure = e;
            }
        }

        /** Waits for the steps and fails the test as they failed. */
        void done() throws Throwable {
            // Waits at most 20 s for the steps to finish.
            join(20000);
            if (failure != null) throw failure;
        }
    }

    private static void logonWith(String userID, String password) throws Exception {
        // The dialog is awaited on the answer thread; the fields are filled and Ok is clicked on
        // the event thread.
        EscapeDialog dialog = window("Logon");
        SwingUtilities.invokeLater(() -> {
            // The first application TextField in the logon dialog takes the user ID.
            component(dialog, com.welrira.textfields.TextField.class, null).setText(userID);
            component(dialog, JPasswordField.class, null).setText(password);
            component(dialog, JButton.class, "Ok").doClick();
        });
    }

    private static void changePasswordWith(String oldPassword, String newPassword, String confirm) throws Exception {
        EscapeDialog dialog = window("Change Password");
        SwingUtilities.invokeLater(() -> {
            String[] values = {oldPassword, newPassword, confirm};
            int i = 0;
            // Fills the password fields in component order as old, new and confirm, so the dialog
            // must show them in that order.
            for (JPasswordField field : fields(dialog)) {
                field.setText(values[i++]);
            }
            component(dialog, JButton.class, "Ok").doClick();
        });
    }

    /**
     * Depth-first, so fields come in the order the layout nests them.
     */
    private static java.util.List<JPasswordField> fields(Container container) {
        java.util.List<JPasswordField> found = new java.util.ArrayList<JPasswordField>();
        for (Component child : container.getComponents()) {
            if (child instanceof JPasswordField) found.add((JPasswordField) child);
            else if (child instanceof Container) found.addAll(fields((Container) child));
        }
        return found;
    }

    /** The showing dialog with the title (waits up to 10 s for it). */
    private static EscapeDialog window(String title) throws Exception {
        // Polls 100 times at 100 ms, about 10 s, before failing.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof EscapeDialog && ((EscapeDialog) window).getTitle().equals(title)) {
                    return (EscapeDialog) window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No window " + title);
    }

    /** The first component of the class (and, for buttons, with the text) inside the container. */
    private static <T extends Component> T component(Container container, Class<T> type, String text) {
        // Depth-first, with the first match in child order winning; text is compared only when
        // given, through AbstractButton, so a text search must be for buttons.
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = component((Container) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Answers Yes (or OK) to the message box that shows next and gives its text. */
    private static String closeMessage() throws Exception {
        // Polls up to about 10 s for any showing dialog that holds an option pane.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                JOptionPane pane = window instanceof JDialog && window.isShowing()
                        ? component((JDialog) window, JOptionPane.class, null) : null;
                if (pane != null) {
                    // YES_OPTION and OK_OPTION are both 0 in JOptionPane, so this answers a
                    // question and confirms a plain message alike; invokeAndWait makes sure the
                    // value is set before the text is returned.
                    SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.YES_OPTION));
                    return String.valueOf(pane.getMessage());
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No message shown");
    }

    private static JMenuItem menuItem(Object menu, String text) {
        // A menu bar's items are its components, while a menu's items come from getMenuComponents;
        // only direct items are searched.
        Component[] items = (menu instanceof JMenuBar) ? ((JMenuBar) menu).getComponents()
                : ((JMenu) menu).getMenuComponents();
        for (Component item : items) {
            if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText())) return (JMenuItem) item;
        }
        throw new AssertionError("No menu item " + text);
    }

    private static Object field(Object screen, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    private static JTextComponent text(Object screen, String name) throws Exception {
        return (JTextComponent) field(screen, name);
    }

    /**
     * Reads column 1 of the first row, so the query must return a row.
     */
    private static int count(String sql) throws Exception {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", sql);
        resultSet.next();
        int count = resultSet.getInt(1);
        resultSet.close();
        return count;
    }

    /**
     * Returns column 1 of the first row as a String, which may be null.
     */
    private static String string(String sql) throws Exception {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", sql);
        resultSet.next();
        String value = resultSet.getString(1);
        resultSet.close();
        return value;
    }
}
