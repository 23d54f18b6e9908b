/*
 * Tests DatabaseManager's named statements and connections on the test database. Work goes through
 * statement names such as "db_statement" and "db_statement2" and is ended by commit or rollback on
 * "db". The name "synchronizeddb" gives a second view that only shows committed work. Each test
 * rolls back or deletes its own rows, so tblNextID is left as it was found.
 */
package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseManagerTest {

    @BeforeClass
    public static void openDatabase() throws Exception {
        TestDatabase.open();
    }

    /**
     * The schema's starting rows are there, in the columns' types.
     */
    @Test
    public void createdDatabaseHoldsSchemaRows() throws Exception {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement",
                " select Version from tblDatabaseVersion where ID = 1");
        assertTrue(resultSet.next());
        assertEquals(Params.databaseVersion, resultSet.getInt(1));
        resultSet.close();
    }

    /**
     * As DatabaseVersion does: an outer result on one statement name is read to its end while
     * other names query and update.
     */
    @Test
    public void outerResultSurvivesWorkOnOtherStatements() throws Exception {
        // Three uncommitted rows F1 to F3 with NextID 1 to 3.
        for (int i = 1; i <= 3; i++) {
            DatabaseManager.executeUpdate("db_statement",
                    " insert into tblNextID (TableName, FieldName, NextID) values ('Outer', 'F" + i + "', " + i + ")");
        }
        try {
            ResultSet outer = DatabaseManager.executeQuery("db_statement2",
                    " select FieldName, NextID from tblNextID where TableName = 'Outer' order by NextID");
            int rows = 0;
            while (outer.next()) {
                rows++;
                // Each pass opens a query on a different name while the outer result is still
                // open; the count includes this test's uncommitted inserts.
                ResultSet inner = DatabaseManager.executeQuery("db_statement3",
                        " select count(*) from tblNextID where TableName = 'Outer'");
                inner.next();
                assertEquals(3, inner.getInt(1));
                // An update through a third name must not close or disturb the outer result being
                // read.
                DatabaseManager.executeUpdate("db_statement",
                        " update tblNextID set NextID = NextID + 10 where TableName = 'Outer' and FieldName = '"
                        + outer.getString(1) + "'");
            }
            assertEquals(3, rows);
            ResultSet sum = DatabaseManager.executeQuery("db_statement4",
                    " select sum(NextID) from tblNextID where TableName = 'Outer'");
            sum.next();
            // The sum is (1+10) + (2+10) + (3+10) = 36, which shows that each of the three rows
            // was updated exactly once.
            assertEquals(36, sum.getInt(1));
        } finally {
            // Nothing here was committed, so the rollback removes both the inserts and the
            // updates.
            DatabaseManager.rollback("db");
        }
    }

    /**
     * Work on "db" is seen by the other connection only once committed, and a rollback undoes it.
     */
    @Test
    public void commitIsSeenByOtherConnectionAndRollbackUndoes() throws Exception {
        DatabaseManager.executeUpdate("db_statement",
                " insert into tblNextID (TableName, FieldName, NextID) values ('Committed', 'ID', 1)");
        DatabaseManager.commit("db");
        DatabaseManager.executeUpdate("db_statement",
                " insert into tblNextID (TableName, FieldName, NextID) values ('RolledBack', 'ID', 1)");
        DatabaseManager.rollback("db");

        // The other connection must see 'Committed' and must not see 'RolledBack'.
        ResultSet resultSet = DatabaseManager.executeQuery("synchronizeddb_statement",
                " select TableName from tblNextID where TableName in ('Committed', 'RolledBack')");
        assertTrue(resultSet.next());
        assertEquals("Committed", resultSet.getString(1));
        assertFalse(resultSet.next());
        resultSet.close();
        // Ends the read transaction on the other connection.
        DatabaseManager.commit("synchronizeddb");

        // Removes the committed row so it does not leak into other tests that use tblNextID.
        DatabaseManager.executeUpdate("db_statement", " delete from tblNextID where TableName = 'Committed'");
        DatabaseManager.commit("db");
    }
}
