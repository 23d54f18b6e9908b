/*
 * Tests the task screens: adding a task through TaskDetails, counting and dismissing due reminders
 * in MyTasks, and deleting a task from the TaskDiary calendar. Before the class runs, the shared
 * database is opened and customer 7301 is added with contact 9301, and every task in these tests
 * refers to that contact. insertTask writes task rows directly for the reminder and calendar
 * tests, while the first test saves its task through the UI. Windows and components are found by
 * title, button text or type with the helpers at the end. After each test the user goes back to
 * SYSTEM and every frame except Params.frame is disposed on the event thread.
 */
package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mindfusion.scheduling.awt.AwtCalendar;
import com.mindfusion.scheduling.awt.ItemSelection;
import com.mindfusion.scheduling.model.Item;
import com.welrira.textfields.AutoCompleteComboBox;

public class TasksTest {

    @BeforeClass
    public static void openDatabase() throws Exception {
        WarehousesTest.openDatabase();
        update("insert into tblCustomer (ID, TradingName) values (7301, 'Corner Shop')");
        // ParentType 4 with ParentID 7301 attaches the contact to the customer, which is how the
        // task list comes to show "Ann Baker, Corner Shop".
        update("insert into tblContact (ID, Forenames, Surname, ParentID, ParentType) values (9301, 'Ann', 'Baker', 7301, 4)");
    }

    @After
    public void restore() throws Exception {
        Params.userID = "SYSTEM";
        SwingUtilities.invokeAndWait(() -> {
            for (Frame frame : Frame.getFrames()) {
                // Params.frame is kept because other test classes in the same JVM use it.
                if (frame != Params.frame) frame.dispose();
            }
        });
    }

    /** Added on the Tasks screen through TaskDetails, a task is listed there and in this week's calendar. */
    @Test(timeout = 60000)
    public void taskAddedThroughTaskDetailsIsListedAndInTheCalendar() throws Exception {
        Params.userID = "SYSTEM";
        Tasks tasks = new Tasks();
        tasks.init();
        tasks.add();
        // The Tasks screen's details field is private, so reflection is used to reach the
        // TaskDetails that add() used.
        Field field = Tasks.class.getDeclaredField("details");
        field.setAccessible(true);
        TaskDetails details = (TaskDetails) field.get(tasks);
        // Passing contact 9301 fills the Add Task window, which frame then finds by its title.
        details.showContact(9301L, "Ann Baker", "Corner Shop");
        Frame dialog = frame("Add Task");
        EventQueue.invokeAndWait(() -> {
            components(dialog, AutoCompleteComboBox.class).get(0).setSelectedIndex(3);
            button(dialog, "Ok").doClick();
        });

        // Reads the first task row for contact 9301.
        long taskID = value("select ID from tblTask where ContactID = 9301");
        List<Object> listed = new ArrayList<Object>();
        JTable table = components(tasks, JTable.class).get(0);
        // Each entry joins column 3, the contact text, with column 2, the task type.
        for (int row = 0; row < table.getRowCount(); row++) listed.add(table.getValueAt(row, 3) + " " + table.getValueAt(row, 2));
        assertTrue(listed.toString(), listed.contains("Ann Baker, Corner Shop Telephone call"));

        TaskDiary diary = diary();
        boolean shown = false;
        for (Item item : components(diary, AwtCalendar.class).get(0).getSchedule().getItems()) {
            // The |= keeps shown true once any item matches: an item whose ID is the task ID and
            // whose header gives start time, type and contact name.
            shown |= item.getId().equals("" + taskID) && item.getHeaderText().equals("09:00 Telephone call Ann Baker");
        }
        assertTrue(shown);
    }

    /** A reminder that has fallen due is counted, one not yet due is not, and a dismissed one is gone. */
    @Test(timeout = 60000)
    public void dueReminderIsCountedUntilDismissed() throws Exception {
        Params.userID = "ANNE";
        long now = System.currentTimeMillis();
        // Task 9311's reminder time is one minute ago, so it is due; task 9312's reminder is an
        // hour ahead, so it is not. Both belong to ANNE, the current user.
        insertTask(9311, "ANNE", new Timestamp(now + 60000), "T", new Timestamp(now - 60000));
        insertTask(9312, "ANNE", new Timestamp(now + 7200000), "T", new Timestamp(now + 3600000));

        MyTasks reminders = new MyTasks((byte) 1);
        reminders.refresh(false);
        // refresh(false) counts only reminders already due, so only 9311 is counted.
        assertEquals(1, reminders.getNumberOfTasks());
        reminders.show();
        // The empty task waits until the events queued by show() have run, so the reminders window
        // is visible before it is looked up.
        EventQueue.invokeAndWait(() -> {});

        Frame window = frame("Task Reminders");
        EventQueue.invokeAndWait(() -> {
            // Row 0 is the single due reminder.
            components(window, JTable.class).get(0).setRowSelectionInterval(0, 0);
            button(window, "Dismiss").doClick();
        });
        // The count drops at once, and it stays 0 after a refresh from the database, which shows
        // the dismissal was stored.
        assertEquals(0, reminders.getNumberOfTasks());
        reminders.refresh(false);
        assertEquals(0, reminders.getNumberOfTasks());
        assertEquals(9311, value("select ID from tblTask where ReminderDismissed = 'T'"));
    }

    /** A task selected on the calendar and deleted leaves the calendar and the database. */
    @Test(timeout = 60000)
    public void taskDeletedFromTheCalendar() throws Exception {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 11);
        today.set(Calendar.MINUTE, 0);
        // Today at 11:00 for SYSTEM, the user restored after each test and used for the first
        // test, with no reminder, so the calendar of this week shows it.
        insertTask(9321, "SYSTEM", new Timestamp(today.getTimeInMillis()), "F", null);
        TaskDiary diary = diary();
        AwtCalendar calendar = components(diary, AwtCalendar.class).get(0);
        Item item = null;
        for (Item each : calendar.getSchedule().getItems()) if (each.getId().equals("9321")) item = each;

        // As a click on the item selects it.
        Field selected = ItemSelection.class.getDeclaredField("items");
        selected.setAccessible(true);
        ((List<Item>) selected.get(calendar.getItemSelection())).add(item);
        EventQueue.invokeAndWait(() -> {
            try {
                // delete runs on the event thread because it changes the calendar.
                diary.delete();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        assertFalse(calendar.getSchedule().getItems().contains(item));
        assertEquals(0, value("select count(*) from tblTask where ID = 9321"));
    }

    private static void insertTask(long id, String userID, Timestamp time, String reminder, Timestamp reminderTime)
            throws Exception {
        // Every inserted task has contact 9301, task type 3, a 30-minute duration, ReminderValue
        // 0, and is neither dismissed nor closed.
        PreparedStatement statement = DatabaseManager.prepareStatement("db", "insert into tblTask (ID, ContactID,"
                + " TaskType, TaskDate, TaskTime, TaskDuration, UserID, Reminder, ReminderValue, ReminderDateTime,"
                + " ReminderDismissed, Closed, Notes) values (?, 9301, 3, ?, ?, 30, ?, ?, 0, ?, 'F', 'F', 'Call')");
        statement.setLong(1, id);
        // TaskDate takes the day of the timestamp and TaskTime the timestamp itself, so a date and
        // a time both come from one value.
        statement.setDate(2, new java.sql.Date(time.getTime()));
        statement.setTimestamp(3, time);
        statement.setString(4, userID);
        statement.setString(5, reminder);
        statement.setTimestamp(6, reminderTime);
        statement.executeUpdate();
        statement.close();
        // Committed on "db" so that the screens' later queries see the row.
        DatabaseManager.commit("db");
    }

    /** The calendar as its menu item opens it, on the event thread, with the events its start raises run. */
    private static TaskDiary diary() throws Exception {
        TaskDiary[] diary = new TaskDiary[1];
        EventQueue.invokeAndWait(() -> {
            diary[0] = new TaskDiary();
            // init runs on the event thread together with the constructor, just as when the
            // calendar is opened from its menu item.
            diary[0].init();
        });
        // The empty task lets the events queued by init run before the diary is returned.
        EventQueue.invokeAndWait(() -> {});
        return diary[0];
    }

    private static void update(String sql) throws Exception {
        DatabaseManager.executeUpdate("db_statement", sql);
        DatabaseManager.commit("db");
    }

    private static long value(String sql) throws Exception {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", sql);
        // The result of next() is not checked, so a query with no rows fails in getLong rather
        // than returning a value.
        resultSet.next();
        long value = resultSet.getLong(1);
        resultSet.close();
        return value;
    }

    /**
     * Only visible frames with exactly this title are considered, and there is no waiting, so the
     * window must already be showing.
     */
    private static Frame frame(String title) {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isVisible() && frame.getTitle().equals(title)) return frame;
        }
        throw new AssertionError("No window " + title);
    }

    private static JButton button(Container container, String text) {
        for (JButton button : components(container, JButton.class)) {
            if (text.equals(button.getText())) return button;
        }
        throw new AssertionError("No button " + text);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> components(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) found.add((T) component);
            if (component instanceof Container) found.addAll(components((Container) component, type));
        }
        return found;
    }
}
