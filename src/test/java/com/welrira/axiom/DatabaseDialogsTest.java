/*
 * Drives the File > Database export, import and clear-down dialogs end to end against the shared
 * test database. openDatabase seeds rows that are awkward to round-trip: text with a line break, a
 * date, and binary bytes. run opens a dialog on the event thread and finds it by title among open
 * windows. It then fills in the file path and clicks Start, and answer closes the message boxes
 * that follow and returns their text. The tests share the database and the static
 * Params.encryptFiles flag, so clearDown puts both back in a finally block.
 */
package com.welrira.axiom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;

/**
 * File > Database: export, import and clear down, each through its dialog, on a database made from database.xml.
 */
public class DatabaseDialogsTest {

    /**
     * Runs from 0 to (byte) 255, which is -1 as a signed byte, so the byte comparison after import
     * covers both ends of the byte range.
     */
    private static final byte[] attachment = {0, 1, 2, (byte) 255};

    @BeforeClass
    public static void openDatabase() throws Exception {
        TestDatabase.open();
        // ID 9101 marks the seeded rows, so the tests can query them directly.
        DatabaseManager.executeUpdate("db_statement", "insert into tblBrand (ID, Name) values (9101, 'Export brand')");
        PreparedStatement statement = DatabaseManager.prepareStatement("db",
                "insert into tblCustomerPOS (CustomerID, ID, QtySent, Reason, SentDate) values (9101, 1, 12, ?, '2024-03-01')");
        // The line break has to come back intact after an export and import.
        statement.setString(1, "Shelf\ndisplay");
        statement.executeUpdate();
        statement.close();
        statement = DatabaseManager.prepareStatement("db",
                "insert into tblEmailAttachment (EmailID, AttachmentID, Filename, Attachment) values (9101, 1, 'a.bin', ?)");
        statement.setBytes(1, attachment);
        statement.executeUpdate();
        statement.close();
        // Committed so that a later rollback on "db" cannot undo the seed rows.
        DatabaseManager.commit("db");
    }

    /** The exported rows replace what the tables hold when the file is imported: deleted rows come back. */
    @Test
    public void exportThenImport() throws Exception {
        File file = File.createTempFile("axiomexport", ".xml");
        assertTrue(run(ExportDatabaseDialog::new, "Export Database", file, false).startsWith("The database has been exported"));
        // With encryptFiles off, the export is plain XML text.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("<?xml"));

        DatabaseManager.executeUpdate("db_statement", "delete from tblBrand where ID = 9101");
        DatabaseManager.executeUpdate("db_statement", "delete from tblCustomerPOS");
        DatabaseManager.executeUpdate("db_statement", "delete from tblEmailAttachment");
        // Row 9102 is not in the export, so its absence after import shows that import replaces
        // table contents rather than merging into them.
        DatabaseManager.executeUpdate("db_statement", "insert into tblBrand (ID, Name) values (9102, 'Not in the file')");
        DatabaseManager.commit("db");

        assertTrue(run(ImportDatabaseDialog::new, "Import Database", file, false).startsWith("The database has been imported"));
        assertEquals("Export brand", string("select Name from tblBrand where ID = 9101"));
        assertEquals(0, count("select count(*) from tblBrand where ID = 9102"));
        assertEquals("Shelf\ndisplay", string("select Reason from tblCustomerPOS where CustomerID = 9101 and ID = 1"));
        assertEquals("2024-03-01", string("select SentDate from tblCustomerPOS where CustomerID = 9101 and ID = 1"));
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", "select Attachment from tblEmailAttachment where EmailID = 9101");
        assertTrue(resultSet.next());
        assertArrayEquals(attachment, resultSet.getBytes(1));
        resultSet.close();
        // count reads any integer column, not only a count: here the version row must stay at 53.
        assertEquals(53, count("select Version from tblDatabaseVersion where ID = 1"));
    }

    /** Clear down empties the data tables but keeps the version row; an encrypted export brings the rows back. */
    @Test
    public void clearDown() throws Exception {
        File backup = File.createTempFile("axiombackup", ".xml");
        // encryptFiles is static and shared by every test, so the finally block resets it.
        Params.encryptFiles = true;
        try {
            run(ExportDatabaseDialog::new, "Export Database", backup, false);
            // Encrypted output no longer shows table names in the clear.
            assertFalse(new String(Files.readAllBytes(backup.toPath()), "UTF-8").contains("tblBrand"));

            // The clear-down dialog asks for confirmation before it deletes, so run answers Yes
            // first.
            assertEquals("The data has been deleted from the database", run(DeleteDatabaseDialog::new, "Clear Down Database", null, true));
            for (String table : new String[]{"tblBrand", "tblCustomerPOS", "tblParameters", "tblSystemParameters", "tblNextID"}) {
                assertEquals(table, 0, count("select count(*) from " + table));
            }
            assertEquals(53, count("select Version from tblDatabaseVersion where ID = 1"));
        } finally {
            // Runs even when an assertion fails, and while encryption is still on, so the
            // encrypted backup can be read and the seed rows return for later tests.
            run(ImportDatabaseDialog::new, "Import Database", backup, false);
            Params.encryptFiles = false;
        }
        assertEquals("Export brand", string("select Name from tblBrand where ID = 9101"));
        assertEquals(1, count("select count(*) from tblParameters where ID = 1"));
    }

    /** Opens the dialog, gives it the file, presses Start (answering Yes when asked) and returns the closing message. */
    private static String run(Runnable dialogOpener, String title, File file, boolean confirm) throws Exception {
        // dialogOpener is a dialog constructor, so building and showing the dialog happens on the
        // event thread.
        SwingUtilities.invokeLater(dialogOpener);
        EscapeDialog dialog = null;
        // Polls up to 100 times at 100 ms, about ten seconds. If no window matches, dialog stays
        // null, the click below fails on the event thread, and answer then gives up with "No
        // message shown".
        for (int i = 0; dialog == null && i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof EscapeDialog
                        && ((EscapeDialog) window).getTitle().equals(Params.applicationTitle + " - " + title)) {
                    dialog = (EscapeDialog) window;
                }
            }
            Thread.sleep(100);
        }
        // An effectively final copy, so the lambda can capture it.
        EscapeDialog shown = dialog;
        SwingUtilities.invokeLater(() -> {
            if (file != null) component(shown, TextField.class, null).setText(file.getPath());
            // The field is filled before Start is clicked, so the dialog reads the path when it
            // runs.
            component(shown, JButton.class, "Start").doClick();
        });
        // Answers are given in the order the boxes appear: the Yes confirmation first, then the
        // closing OK message.
        if (confirm) answer(JOptionPane.YES_OPTION);
        return answer(JOptionPane.OK_OPTION);
    }

    /** Answers the next message box and gives its text. */
    private static String answer(int option) throws Exception {
        // Waits up to 300 polls of 100 ms, about thirty seconds, because the export or import runs
        // before the message appears.
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                JOptionPane pane = window instanceof JDialog && window.isShowing()
                        ? component((JDialog) window, JOptionPane.class, null) : null;
                if (pane != null) {
                    // Setting the pane's value closes its dialog as a button press would;
                    // invokeAndWait makes this finish before the message text is read.
                    SwingUtilities.invokeAndWait(() -> pane.setValue(option));
                    return String.valueOf(pane.getMessage());
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No message shown");
    }

    /**
     * Depth-first search of the component tree that returns the first match, or null. A non-null
     * text casts the match to AbstractButton, so pass text only for button types.
     */
    private static <T extends Component> T component(Container container, Class<T> type, String text) {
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

    /**
     * Reads the first column of the first row. The result of next() is not checked, so a query
     * that returns no rows fails inside getInt.
     */
    private static int count(String sql) throws Exception {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", sql);
        resultSet.next();
        int count = resultSet.getInt(1);
        resultSet.close();
        return count;
    }

    /**
     * Like count, but returns the first column as a string.
     */
    private static String string(String sql) throws Exception {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", sql);
        resultSet.next();
        String value = resultSet.getString(1);
        resultSet.close();
        return value;
    }
}
