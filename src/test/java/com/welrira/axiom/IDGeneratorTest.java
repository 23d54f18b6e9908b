package com.welrira.axiom;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class IDGeneratorTest {

    @BeforeClass
    public static void openDatabase() throws Exception {
        TestDatabase.open();
    }

    /**
     * As Brand's save does: an ID is taken, the row inserted on "db", and the save fails and is
     * rolled back. The first ID follows the table's highest one, taking IDs leaves the caller's
     * work uncommitted, and the rollback gives no ID back.
     */
    @Test
    public void idsFollowTableMaxAndSurviveRollback() throws Exception {
        // tblDatabaseVersion starts with row 1, and the program takes no IDs for it.
        long first = IDGenerator.getID("tblDatabaseVersion", "ID");
        assertEquals(2, first);
        DatabaseManager.executeUpdate("db_statement", " insert into tblDatabaseVersion (ID) values (" + first + ")");
        assertEquals(3, IDGenerator.getID("tblDatabaseVersion", "ID"));
        DatabaseManager.rollback("db");
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", " select count(*) from tblDatabaseVersion");
        resultSet.next();
        assertEquals(1, resultSet.getInt(1));
        resultSet.close();
        assertEquals(4, IDGenerator.getID("tblDatabaseVersion", "ID"));
    }

    /**
     * Worker threads taking IDs for one table at once never get the same one.
     */
    @Test
    public void idsAreUniqueAcrossThreads() throws Exception {
        Set<Long> ids = Collections.synchronizedSet(new HashSet<Long>());
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 25; i++) {
                        try {
                            ids.add(IDGenerator.getID("tblSecurityParameters", "ID"));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            };
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(100, ids.size());
    }
}
