/*
 * Checks that date and date-time fields show, read and turn into SQL the dates they hold,
 * following the date settings in Params. The tests change Params freely, and the values captured
 * when each test's instance is built are put back after it. The last test reads a definition file
 * naming Derby and runs the fields' SQL strings against an in-memory Derby database.
 */
package com.welrira.textfields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welrira.axiom.Params;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;

public class DateFieldsTest {

    /**
     * JUnit builds a new instance for each test, so these copies hold Params as it was when that
     * test began.
     */
    private final byte dateFormat = Params.dateFormat;
    private final char dateDelimiter = Params.dateDelimiter;
    private final byte dateInputFormat = Params.dateInputFormat;

    @After
    public void restoreParams() {
        Params.dateFormat = dateFormat;
        Params.dateDelimiter = dateDelimiter;
        Params.dateInputFormat = dateInputFormat;
    }

    private LightDateField field() {
        LightDateField field = new LightDateField();
        // Params is read when the field is built, so after changing dateFormat the tests build a
        // new field for it.
        field.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        return field;
    }

    @Test
    public void datesShowAndReadInTheDisplayFormatOfParams() throws Exception {
        Params.dateFormat = 1;
        Params.dateDelimiter = '/';
        LightDateField date = field();
        date.setDate("31/01/2024");
        assertEquals("31/01/2024", date.getText());

        Params.dateFormat = 7;
        LightDateField monthFirst = field();
        monthFirst.setDate(date.getDate());
        // The same date shows as 31/01/2024 under format 1 and as 01/31/2024 under format 7.
        assertEquals("01/31/2024", monthFirst.getText());

        LightDateTimeField time = new LightDateTimeField();
        time.setDisplayFormat((byte) 3, '-', ':', Params.dateTimeDBFormat);
        Calendar taskTime = Calendar.getInstance();
        taskTime.set(2024, Calendar.JANUARY, 31, 10, 15, 30);
        time.setDateTime(taskTime);
        LightDateTimeField reminder = new LightDateTimeField();
        reminder.setDisplayFormat((byte) 3, '-', ':', Params.dateTimeDBFormat);
        // The second field parses the first field's text, so both writing and reading the format
        // are covered.
        reminder.setDateTime(time.getText());
        assertEquals("31-Jan-2024 10:15:30", reminder.getText());
    }

    @Test
    public void otherTextIsReadInTheInputOrderOfParams() throws Exception {
        LightDateField date = field();
        Params.dateInputFormat = 0;
        // Under input order 0, 5.3.24 is 5 March 2024. Under that order 5.13.24 is refused and the
        // shown date stays, but under order 1 it reads as 13 May.
        date.setDate("5.3.24");
        assertEquals("05-Mar-2024", date.getText());
        try {
            date.setDate("5.13.24");
            fail("a thirteenth month was read");
        } catch (Exception e) {
            assertEquals("05-Mar-2024", date.getText());
        }

        Params.dateInputFormat = 1;
        date.setDate("5.13.24");
        assertEquals("13-May-2024", date.getText());
        date.setDate("");
        assertEquals("", date.getText());
        // An empty field gives the text null for SQL, which the Derby test inserts into column E.
        assertEquals("null", date.getDBDate());
    }

    @Test
    public void derbyTakesTheDateLiterals() throws Exception {
        File definitionFile = File.createTempFile("derby", ".def");
        definitionFile.deleteOnExit();
        try (FileWriter writer = new FileWriter(definitionFile)) {
            writer.write("Database=DERBY\n");
        }
        Params.definitionFile = definitionFile.getPath();
        Params.OpenDefinitionFile();

        LightDateField date = field();
        date.setDate("29-Feb-2024");
        LightDateTimeField dateTime = new LightDateTimeField();
        dateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
        // The test expects the hour set on the calendar from getDateTime to reach getDBDateTime,
        // as the 23:00:00 read back below shows.
        dateTime.setDateTime(date.getDate());
        dateTime.getDateTime().set(Calendar.HOUR_OF_DAY, 23);
        LightDateField empty = field();

        // Derby writes its log to this temporary file instead of the working directory.
        System.setProperty("derby.stream.error.file", File.createTempFile("derby", ".log").getPath());
        // The in-memory database is created on the first connection. Try-with-resources closes the
        // statement and then the connection.
        try (Connection connection = DriverManager.getConnection("jdbc:derby:memory:textfields;create=true");
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("create table tblDates (D DATE, TS TIMESTAMP, E DATE)");
            statement.executeUpdate("insert into tblDates values (" + date.getDBDate() + ", "
                    + dateTime.getDBDateTime() + ", " + empty.getDBDate() + ")");
            ResultSet resultSet = statement.executeQuery("select D, TS, E from tblDates where D = "
                    + date.getDBQueryDate() + " and TS <= " + dateTime.getDBQueryDateTime());
            resultSet.next();
            assertEquals("2024-02-29", resultSet.getDate(1).toString());
            assertEquals("2024-02-29 23:00:00.0", resultSet.getTimestamp(2).toString());
            assertEquals(null, resultSet.getDate(3));
        }
    }
}
