package com.welrira.axiom;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Title:		IDGenerator
 * Description:	Hands out new key values. The next value of each table's key field is kept in
 *				tblNextID and is taken and committed on the "synchronizeddb" connection, so an ID once
 *				given is not given again, even when the caller's "db" work is rolled back.
 */
public class IDGenerator {

    /**
     * Returns the next ID for the field of the table. The first call for a table starts after the
     * highest value the table already holds.
     */
    public static synchronized long getID(String table, String field) throws Exception {
        long ID = 0;
        PreparedStatement statement = null;

        try {
            // The update comes first, so the row stays locked until the commit and no other
            // program on the same database reads the same value meanwhile.
            statement = DatabaseManager.prepareStatement("synchronizeddb",
                    " update tblNextID" +
                    " set    NextID = NextID + 1" +
                    " where  TableName = ?" +
                    " and    FieldName = ?");
            statement.setString(1, table);
            statement.setString(2, field);
            boolean found = statement.executeUpdate() > 0;
            statement.close();

            if (found) {
                statement = DatabaseManager.prepareStatement("synchronizeddb",
                        " select NextID - 1" +
                        " from   tblNextID" +
                        " where  TableName = ?" +
                        " and    FieldName = ?");
                statement.setString(1, table);
                statement.setString(2, field);
                ResultSet resultSet = statement.executeQuery();
                resultSet.next();
                ID = resultSet.getLong(1);
                resultSet.close();
                statement.close();
            } else {
                // An empty table gives null, read as 0, so its first ID is 1.
                ResultSet resultSet = DatabaseManager.executeQuery("synchronizeddb_statement",
                        " select max(" + field + ") from " + table);
                resultSet.next();
                ID = resultSet.getLong(1) + 1;
                resultSet.close();

                statement = DatabaseManager.prepareStatement("synchronizeddb",
                        " insert into tblNextID" +
                        "   (TableName," +
                        "    FieldName," +
                        "    NextID)" +
                        " values (?, ?, ?)");
                statement.setString(1, table);
                statement.setString(2, field);
                statement.setLong(3, ID + 1);
                statement.executeUpdate();
                statement.close();
            }
            DatabaseManager.commit("synchronizeddb");
        } catch (SQLException ex) {
            try {
                DatabaseManager.rollback("synchronizeddb");
            } catch (Exception e) {
            }
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                }
            }
        }
        return ID;
    }
}
