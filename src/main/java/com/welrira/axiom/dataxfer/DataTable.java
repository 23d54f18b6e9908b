package com.welrira.axiom.dataxfer;

/**
 * A database table that the database export and import carry: its name, the description shown
 * to the user and the columns that identify a row.
 */
public class DataTable {
    private String tableName;
    private String description;
    private String[] keyFields;

    public DataTable(String tableName, String description, String[] keyFields) {
        this.tableName = tableName;
        this.description = description;
        this.keyFields = keyFields;
    }

    public String getTableName() {
        return tableName;
    }

    public String getDescription() {
        return description;
    }

    public String[] getKeyFields() {
        return keyFields;
    }
}
