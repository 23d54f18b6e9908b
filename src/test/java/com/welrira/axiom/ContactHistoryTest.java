/*
 * Checks that contacts with a customer's contacts are written to tblContactHistory: a letter sent
 * by a mailshot, and a contact recorded by hand and then edited from the History tab. Each test
 * adds a contact under its own customer ID through addContact, drives dialogs on the event thread,
 * finds them by title with window and their parts by class and text with component, and then polls
 * the database with waitForHistory until the work done behind the dialogs has written a row. After
 * each test every window but JFrames and Params.frame is disposed.
 */
package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.welrira.textfields.TextArea;
import com.welrira.utils.EscapeDialog;

public class ContactHistoryTest {

    /**
     * Static and pre-incremented in addContact, so contact IDs run 1001, 1002, and so on across
     * both tests of a run.
     */
    private static long nextContactID = 1000;

    @BeforeClass
    public static void openDatabase() throws Exception {
        TestDatabase.open();
    }

    @After
    public void closeDialogs() throws Exception {
        closeWindows();
    }

    /**
     * A letter to contacts of a customer (Mailshot, letter mode): the standard letter is merged for
     * the contact, printed (to a file, as there is no printer here) and recorded in the contact's
     * history, which the customer's History tab lists once the mailshot is done.
     */
    @Test
    public void letterIsPrintedAndRecorded() throws Exception {
        long customerID = 701;
        long contactID = addContact(customerID, "Bea", "");
        DatabaseManager.executeUpdate("db_statement", "insert into tblStandardLetter (ID, Name, LetterText)"
                + " values (71, 'Price rise', '<p>Dear @ContactForename, our prices rise.</p>')");
        DatabaseManager.commit("db");
        // Rounded down to the whole second, e.g. 1234567 ms gives 1234000, so a file stamped in
        // the second the test began still passes the lastModified check below.
        long started = System.currentTimeMillis() / 1000 * 1000;

        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        // One mailshot row: the contact's ID, its address text and an empty third column.
        rows.add(new Vector<Object>(List.of(contactID, "Bea Jones\n1 High Street", "")));
        Customer customer = new Customer(null, Params.frame, false);
        // The private customerID is set by reflection, as this Customer is built without finding a
        // record.
        java.lang.reflect.Field id = Customer.class.getDeclaredField("customerID");
        id.setAccessible(true);
        id.set(customer, customerID);
        EntityMailshot[] mailshot = new EntityMailshot[1];
        SwingUtilities.invokeAndWait(() -> mailshot[0] = new Mailshot(customer, Params.frame, (byte) 1, (byte) 4, customerID,
                0L, rows));
        // The Mailshot built above opens this letter dialog; window polls until it shows.
        EscapeDialog dialog = window("Send A Letter To The Contacts");
        SwingUtilities.invokeAndWait(() -> component(dialog, JComboBox.class, null).setSelectedItem("Price rise"));
        // invokeLater, so the test thread is not held while the click's work runs and may open
        // modal messages such as the one waitForMailshot closes.
        SwingUtilities.invokeLater(() -> component(dialog, JButton.class, "Ok").doClick());

        // The join reaches the merged letter stored for this history row.
        ResultSet resultSet = waitForHistory(contactID, "select h.ContactType, h.ContactNotes, cast(l.LetterText as varchar(32672))"
                + " from tblContactHistory h join tblLetter l on l.ID = h.LetterID where h.ContactID = ?");
        assertEquals(Params.contactType_LETTER, resultSet.getInt(1));
        assertEquals("Price rise", resultSet.getString(2));
        // @ContactForename is replaced by the contact's forename, Bea, in the merged text.
        assertTrue(resultSet.getString(3).contains("Dear Bea, our prices rise."));
        resultSet.close();

        // Only files named Letter ... .ps in the temp directory that changed since the test began
        // and are not empty count, so files from earlier runs are ignored.
        File[] printed = new File(System.getProperty("java.io.tmpdir"))
                .listFiles((directory, name) -> name.startsWith("Letter ") && name.endsWith(".ps"));
        assertTrue(List.of(printed).stream().anyMatch(file -> file.lastModified() >= started && file.length() > 0));

        // Once the "sent" message is closed the mailshot's thread refreshes the customer's History tab
        // and ends (closing its progress window would cancel it)
        waitForMailshot(mailshot[0]);
        ContactHistory history = (ContactHistory) CustomersTest.field(customer, "contactHistory");
        JTable table = component(history, JTable.class, null);
        assertEquals(1, table.getRowCount());
        // Column 1 shows the contact's salutation, forename and surname as addContact stored them:
        // Ms, Bea, Smith.
        assertEquals("Ms Bea Smith", table.getValueAt(0, 1));
        assertEquals("Letter", table.getValueAt(0, 2));
    }

    /**
     * A manual contact (the customer's "Contact" button): the entry made in ContactHistoryDetails
     * is written by the customer's saveDetails and shows in the History tab; a change to its notes
     * made from the tab is kept until the tab is saved.
     */
    @Test
    public void manualContactIsRecorded() throws Exception {
        long customerID = 702;
        long contactID = addContact(customerID, "Cai", "cai@example.com");
        DatabaseManager.commit("db");
        // The stored row's UserID is checked against this value below.
        Params.userID = "SYSTEM";

        Customer customer = new Customer(null, Params.frame, false);
        ContactHistoryDetails details = new ContactHistoryDetails(customer, Params.frame, contactID, (byte) 1, 0,
                "cai@example.com");
        // Set by reflection so the Customer holds this ContactHistoryDetails as its manual
        // contact.
        java.lang.reflect.Field field = Customer.class.getDeclaredField("manualContactDetails");
        field.setAccessible(true);
        field.set(customer, details);
        SwingUtilities.invokeAndWait(() -> details.addDetails());
        EscapeDialog dialog = window("Record A Contact");
        SwingUtilities.invokeAndWait(() -> {
            // The combo index is used as the contact type; the stored ContactType is checked
            // against the same constant below.
            component(dialog, JComboBox.class, null).setSelectedIndex(Params.contactType_PHONE);
            component(dialog, TextArea.class, null).setText("Asked for a price list");
            component(dialog, JButton.class, "Ok").doClick();
        });

        ResultSet resultSet = waitForHistory(contactID,
                "select ContactType, MadeOrReceived, UserID, ContactNotes from tblContactHistory where ContactID = ?");
        assertEquals(Params.contactType_PHONE, resultSet.getInt(1));
        assertEquals(Params.contactDirection_SENT_MADE, resultSet.getInt(2));
        assertEquals("SYSTEM", resultSet.getString(3));
        assertEquals("Asked for a price list", resultSet.getString(4));
        resultSet.close();

        // A fresh tab loaded for the customer with 4, the ParentType addContact gives a customer's
        // contacts.
        ContactHistory history = new ContactHistory(null, Params.frame);
        history.find(customerID, 4);
        JTable table = component(history, JTable.class, null);
        assertEquals("Telephone", table.getValueAt(0, 2));
        // A synthetic click with click count 2 at (5, 5), inside the first row, opens the entry's
        // Contact History dialog.
        SwingUtilities.invokeAndWait(() -> table.dispatchEvent(new java.awt.event.MouseEvent(table,
                java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false)));
        EscapeDialog view = window("Contact History");
        SwingUtilities.invokeAndWait(() -> {
            component(view, TextArea.class, null).setText("Sent the price list");
            component(view, JButton.class, "Ok").doClick();
        });
        // The edit is held in the tab: modified() stays true until save writes it.
        assertTrue(history.modified());
        history.save(customerID, 4);
        DatabaseManager.commit("db");
        assertTrue(!history.modified());
        resultSet = waitForHistory(contactID, "select ContactNotes from tblContactHistory where ContactID = ?");
        assertEquals("Sent the price list", resultSet.getString(1));
        resultSet.close();
    }

    /** A contact of a customer; returns its ID. */
    static long addContact(long customerID, String forenames, String emailAddress) throws Exception {
        // Pre-increment, so the first contact gets 1001.
        long contactID = ++nextContactID;
        // ParentType 4 files the contact under a customer; Salutation Ms and Surname Smith are
        // fixed, giving names like Ms Bea Smith.
        PreparedStatement statement = DatabaseManager.prepareStatement("db", "insert into tblContact (ID, ParentID,"
                + " ParentType, Salutation, Forenames, Surname, EmailAddress) values (?, ?, 4, 'Ms', ?, 'Smith', ?)");
        statement.setLong(1, contactID);
        statement.setLong(2, customerID);
        statement.setString(3, forenames);
        statement.setString(4, emailAddress);
        statement.executeUpdate();
        statement.close();
        return contactID;
    }

    /** Waits (up to 20 s) for the query on a contact's history to find a row and returns it. */
    static ResultSet waitForHistory(long contactID, String query) throws Exception {
        // 200 tries 100 ms apart, about 20 s; each try prepares the query afresh and closes an
        // empty result set before sleeping.
        for (int i = 0; i < 200; i++) {
            PreparedStatement statement = DatabaseManager.prepareStatement("db", query);
            statement.setLong(1, contactID);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                // The cursor is left on the found row for the caller, which reads its columns and
                // closes it.
                return resultSet;
            }
            resultSet.close();
            Thread.sleep(100);
        }
        fail("Nothing recorded in the history");
        // Unreachable, as fail throws AssertionError; the method still needs a return.
        return null;
    }

    /** The showing dialog with the title (waits up to 10 s for it). */
    static EscapeDialog window(String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                // isShowing skips hidden or disposed dialogs with the same title; the first
                // showing match is returned.
                if (window.isShowing() && window instanceof EscapeDialog && ((EscapeDialog) window).getTitle().equals(title)) {
                    return (EscapeDialog) window;
                }
            }
            Thread.sleep(100);
        }
        fail("No window " + title);
        return null;
    }

    /** The first component of the class (and, for buttons, with the text) inside the container. */
    static <T extends Component> T component(Container container, Class<T> type, String text) {
        for (Component child : container.getComponents()) {
            // The cast to AbstractButton runs only when text is given, so text may be passed only
            // for button types.
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = component((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Closes the mailshot's messages until its thread ends (closing its progress window would cancel it). */
    static void waitForMailshot(EntityMailshot mailshot) throws Exception {
        // The mailshot's worker thread is read from the private field entityMailshotThread.
        java.lang.reflect.Field running = EntityMailshot.class.getDeclaredField("entityMailshotThread");
        running.setAccessible(true);
        Thread thread = (Thread) running.get(mailshot);
        // Each round disposes every showing window that holds a JOptionPane, such as the sent
        // message, then waits up to 100 ms for the thread to end.
        while (thread.isAlive()) {
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && component(window, JOptionPane.class, null) != null) window.dispose();
                }
            });
            thread.join(100);
        }
    }

    static void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                // Params.frame and any other JFrame stay open; dialogs and other windows are
                // disposed.
                if (window != Params.frame && !(window instanceof JFrame)) {
                    window.dispose();
                }
            }
        });
    }
}
