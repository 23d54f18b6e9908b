package com.welrira.axiom;
import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightNumberField;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;

class SalesOrderItems extends JPanel {
    private static JFrame parentFrame;
    private long salesOrderID;
    private long warehouseID;
    private long customerID;
    private boolean addDutyToOrder = false;
    private boolean refresh = false;
    private boolean relandStock = false;
    private AmountFieldFormat amountFormat = new AmountFieldFormat("###,##0.00", '.',
                                                                   ',', '-', true, "", false, false);

    /**
     * Table model for the items of one order. rows holds the displayed text of each row, keys
     * holds the matching hidden values at the same index, and modifiedRows lists the row indexes
     * edited since the last save.
     */
    class SalesOrderItemModel extends AbstractTableModel {

        String query;
        ResultSet resultSet;
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
        Vector<Integer> modifiedRows = new Vector<Integer>();
        boolean endOfRecords = false;
        int firstRecordSetRow = 1;
        int lastRecordSetRow = 0;
        int numRecords = 0;
        int numCurrentSetRows = 0;

        /**
         * Writes every modified row, inserting new items and updating existing ones. updateStock
         * controls whether stock levels are adjusted, while allocations are adjusted either way.
         */
        public void save(boolean updateStock) throws Exception {

            String saveStatement = "";

            try {

                // A failure to read the currency symbol is ignored, and the format keeps whatever
                // symbol it had.
                amountFormat.setCurrencySymbol(getCurrencySymbol());

            } catch (Exception ex) {

            }

            LightAmountField unitCost = new LightAmountField();
            unitCost.setAmountFormat(amountFormat);

            LightAmountField unitPrice = new LightAmountField();
            unitPrice.setAmountFormat(amountFormat);

            LightAmountField unitProductDuty = new LightAmountField();
            unitProductDuty.setAmountFormat(amountFormat);

            LightAmountField unitDuty = new LightAmountField();
            unitDuty.setAmountFormat(amountFormat);

            LightNumberField origCasesOrdered = new LightNumberField();
            LightNumberField origBottlesOrdered = new LightNumberField();

            LightNumberField casesOrdered = new LightNumberField();
            LightNumberField bottlesOrdered = new LightNumberField();

            LightAmountField totalCost = new LightAmountField();
            totalCost.setAmountFormat(amountFormat);

            LightAmountField totalPrice = new LightAmountField();
            totalPrice.setAmountFormat(amountFormat);

            LightAmountField totalProductDuty = new LightAmountField();
            totalProductDuty.setAmountFormat(amountFormat);

            LightAmountField totalDuty = new LightAmountField();
            totalDuty.setAmountFormat(amountFormat);

            LightAmountField totalNetOfDuty = new LightAmountField();
            totalNetOfDuty.setAmountFormat(amountFormat);

            LightNumberField casesRemaining = new LightNumberField();

            LightDateField deliveryReportDate = new LightDateField();
            deliveryReportDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

            // The delivery report date falls back to the order placed date when none is set or it
            // is empty.
            if (getDeliveryReportDate() != null && !getDeliveryReportDate().equals("")) {

                deliveryReportDate.setDate(getDeliveryReportDate());

            } else {

                deliveryReportDate.setDate(getOrderPlacedDate());

            }

            long productID;
            long stockItemID;
            int itemID;
            int totalBottlesReLanded;
            int netTotalBottlesOrdered;
            long origStockItemID;

            float reLandedDutyAmount;

            int row;
            int rowId;

            // Save modified rows
            for (row = 0; row < modifiedRows.size(); row++) {

                // Validation stops at the first row missing a required cell, and rows earlier in
                // the list have already been written to the database by then.
                rowId = ((Integer) modifiedRows.elementAt(row)).intValue();

                if (((String) getValueAt(rowId, 0)) == null
                        || ((String) getValueAt(rowId, 0)).equals("")) {

                    throw new Exception("Please select a product");

                }

                if (((String) getValueAt(rowId, 6)) == null
                        || ((String) getValueAt(rowId, 6)).equals("")) {

                    throw new Exception("Please enter a case unit price");

                }

                // Duty cells are required only when duty is added to the order.
                if ((addDutyToOrder)
                        && (((String) getValueAt(rowId, 8)) == null
                        || ((String) getValueAt(rowId, 8)).equals(""))) {

                    throw new Exception("Please enter a case duty price");

                }

                // A row needs cases or bottles, and either one alone is enough.
                if ((((String) getValueAt(rowId, 4)) == null
                        || ((String) getValueAt(rowId, 4)).equals(""))
                        && (((String) getValueAt(rowId, 5)) == null
                        || ((String) getValueAt(rowId, 5)).equals(""))) {

                    throw new Exception("Please enter a number of cases and/or bottles ordered");

                }

                if (((String) getValueAt(rowId, 9)) == null
                        || ((String) getValueAt(rowId, 9)).equals("")) {

                    throw new Exception("Please enter a total item price");

                }

                if ((addDutyToOrder)
                        && (((String) getValueAt(rowId, 11)) == null
                        || ((String) getValueAt(rowId, 11)).equals(""))) {

                    throw new Exception("Please enter a total item duty");

                }

                // Key columns hold what the grid does not show: 0 item ID, 1 product ID, 2 stock
                // item ID, 3 relanded bottles, 4 relanded duty and 9 net bottles ordered. Columns
                // 3, 4 and 9 may be null and then count as zero.
                productID = ((Long) getKeyValueAt(rowId, 1)).longValue();
                stockItemID = ((Long) getKeyValueAt(rowId, 2)).longValue();

                totalBottlesReLanded = 0;

                if (getKeyValueAt(rowId, 3) != null) {

                    totalBottlesReLanded = ((Integer) getKeyValueAt(rowId, 3)).intValue();

                }

                reLandedDutyAmount = 0;

                if (getKeyValueAt(rowId, 4) != null) {

                    reLandedDutyAmount = ((Float) getKeyValueAt(rowId, 4)).floatValue();

                }

                netTotalBottlesOrdered = 0;

                if (getKeyValueAt(rowId, 9) != null) {

                    netTotalBottlesOrdered = ((Integer) getKeyValueAt(rowId, 9)).intValue();

                }

                // If data not valid, set value to zero
                casesRemaining.setNumber(0);
                unitPrice.setAmount(0.0);
                unitProductDuty.setAmount(0.0);
                unitDuty.setAmount(0.0);
                casesOrdered.setNumber(0);
                bottlesOrdered.setNumber(0);
                totalPrice.setAmount(0.0);
                totalProductDuty.setAmount(0.0);
                totalDuty.setAmount(0.0);
                totalNetOfDuty.setAmount(0.0);

                // The fields are shared by every row, so the zeroing above keeps a blank or
                // unparsable cell from taking the previous row's value. Each parse failure is
                // ignored and leaves that zero.
                try {

                    casesRemaining.setNumber((String) getValueAt(rowId, 13));

                } catch (Exception ex) {

                }

                // Unit cost, unit price, total cost and total price are read from key columns 5 to
                // 8, not from the grid. setValueAt keeps key 6 and key 8 in step with grid columns
                // 6 and 9.
                try {

                    unitCost.setAmount((String) getKeyValueAt(rowId, 5));

                } catch (Exception ex) {

                }

                try {

                    unitPrice.setAmount((String) getKeyValueAt(rowId, 6));

                } catch (Exception ex) {

                }

                try {

                    unitProductDuty.setAmount((String) getValueAt(rowId, 7));

                } catch (Exception ex) {

                }

                try {

                    unitDuty.setAmount((String) getValueAt(rowId, 8));

                } catch (Exception ex) {

                }

                try {

                    casesOrdered.setNumber((String) getValueAt(rowId, 4));

                } catch (Exception ex) {

                }

                try {

                    bottlesOrdered.setNumber((String) getValueAt(rowId, 5));

                } catch (Exception ex) {

                }

                try {

                    totalCost.setAmount((String) getKeyValueAt(rowId, 7));

                } catch (Exception ex) {

                }

                try {

                    totalPrice.setAmount((String) getKeyValueAt(rowId, 8));

                } catch (Exception ex) {

                }

                try {

                    totalProductDuty.setAmount((String) getValueAt(rowId, 10));

                } catch (Exception ex) {

                }

                try {

                    totalDuty.setAmount((String) getValueAt(rowId, 11));

                } catch (Exception ex) {

                }

                try {

                    totalNetOfDuty.setAmount((String) getValueAt(rowId, 12));

                } catch (Exception ex) {

                }

                itemID = 0;

                try {

                    if (!checkDBRow(rowId)) {

                        itemID = getItemID();

                        // The new ItemID is written to key column 0 before the insert runs, so
                        // checkDBRow finds the row on the next save and it takes the update path
                        // instead of being inserted again. Key column 3 is zeroed to match the
                        // relanded bottles the insert writes.
                        setKeyValueAt(new Integer(itemID), rowId, 0);
                        setKeyValueAt(new Integer(0), rowId, 3);

                        saveStatement = " insert into tblSalesOrderItem   (SalesOrderID,    ItemID,"
                                + "    ProductID,"
                                + "    StockItemID,"
                                + "    UnitCost,"
                                + "    UnitPrice,"
                                + "    UnitProductDuty,"
                                + "    UnitDuty,"
                                + "    CasesOrdered,"
                                + "    BottlesOrdered,"
                                + "    TotalCost,"
                                + "    TotalPrice,"
                                + "    TotalProductDuty,"
                                + "    TotalDuty,"
                                + "    TotalNetOfDuty,"
                                + "    CasesRemaining,"
                                + "    TotalBottlesReLanded,"
                                + "    ReLandedDutyAmount,"
                                + "    NetTotalBottlesOrdered)"
                                + " values ("
                                + salesOrderID + ","
                                + itemID + ","
                                + productID + ","
                                + stockItemID + ","
                                + unitCost.getAmount() + ","
                                + unitPrice.getAmount() + ","
                                + unitProductDuty.getAmount() + ","
                                + unitDuty.getAmount() + ","
                                + casesOrdered.getNumber() + ","
                                + bottlesOrdered.getNumber() + ","
                                + totalCost.getAmount() + ","
                                + totalPrice.getAmount() + ","
                                + totalProductDuty.getAmount() + ","
                                + totalDuty.getAmount() + ","
                                + totalNetOfDuty.getAmount() + ","
                                + casesRemaining.getNumber() + ","
                                + 0 + ","
                                + 0 + ","
                                + netTotalBottlesOrdered + ")";

                        // Save record
                        try {

                            DatabaseManager.executeUpdate("db_statement", saveStatement);

                            // A new item takes its full cases and bottles from stock, since
                            // nothing was held for it before. The allocation update below runs
                            // whether or not updateStock is set.
                            if (updateStock) {

                                // Update stock case and bottle levels
                                SalesOrderItems.updateStock(parentFrame, stockItemID, productID,
                                        salesOrderID, itemID, casesOrdered.getNumber(),
                                        bottlesOrdered.getNumber(), "Sales order item added");

                            }

                            // Update allocation cases taken
                            updateAllocationCasesTaken(warehouseID, customerID, productID,
                                    getOrderPlacedDate(), casesOrdered.getNumber(),
                                    bottlesOrdered.getNumber());

                        } catch (SQLException ex) {

                            // SQL errors are rethrown as plain exceptions carrying the message,
                            // SQLState and vendor error code, and other exceptions pass through
                            // unchanged. The SQLException catch must stay first because it is a
                            // subclass of Exception.
                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

                        } catch (Exception ex) {

                            throw ex;

                        }

                    } else {

                        // Get ItemID field
                        itemID = ((Integer) getKeyValueAt(rowId, 0)).intValue();

                        // Get existing cases ordered, bottles ordered
                        query = " select CasesOrdered,"
                                + "\t BottlesOrdered,"
                                + "        StockItemID"
                                + " from"
                                + "\t tblSalesOrderItem"
                                + " where"
                                + "\t SalesOrderID = " + salesOrderID
                                + " and"
                                + "\t ItemID = " + itemID;

                        try {

                            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

                            if (resultSet.next()) {

                                origCasesOrdered.setNumber(resultSet.getInt(1));
                                origBottlesOrdered.setNumber(resultSet.getInt(2));
                                origStockItemID = resultSet.getLong(3);

                                // Item without a stock item has no stock to adjust against
                                if (origStockItemID == 0) {

                                    // Zeroing the stored quantities makes the difference below
                                    // equal the full new quantity. For example, 5 cases ordered
                                    // against a row that had no stock item moves all 5.
                                    origCasesOrdered.setNumber(0);
                                    origBottlesOrdered.setNumber(0);

                                }

                            }

                            // Close cursor
                            resultSet.close();

                        } catch (SQLException ex) {

                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

                        } catch (Exception ex) {

                            throw ex;

                        }

                        // Update record
                        saveStatement = " update tblSalesOrderItem set"
                                + "    StockItemID = " + stockItemID + ","
                                + "        UnitCost = " + unitCost.getAmount() + ","
                                + "        UnitPrice = " + unitPrice.getAmount() + ","
                                + "\t UnitProductDuty = " + unitProductDuty.getAmount() + ","
                                + "\t UnitDuty = " + unitDuty.getAmount() + ","
                                + "\t CasesOrdered = " + casesOrdered.getNumber() + ","
                                + "\t BottlesOrdered = " + bottlesOrdered.getNumber() + ","
                                + "\t TotalCost = " + totalCost.getAmount() + ","
                                + "\t TotalPrice = " + totalPrice.getAmount() + ","
                                + "\t TotalProductDuty = " + totalProductDuty.getAmount() + ","
                                + "\t TotalDuty = " + totalDuty.getAmount() + ","
                                + "\t TotalNetOfDuty = " + totalNetOfDuty.getAmount() + ","
                                + "\t CasesRemaining = " + casesRemaining.getNumber() + ","
                                + "\t TotalBottlesReLanded = " + totalBottlesReLanded + ","
                                + "\t ReLandedDutyAmount = " + reLandedDutyAmount + ","
                                + "\t NetTotalBottlesOrdered = " + netTotalBottlesOrdered
                                + " where"
                                + "\t SalesOrderID = " + salesOrderID
                                + " and"
                                + "\t ItemID = " + itemID;

                        // Update record
                        try {

                            DatabaseManager.executeUpdate("db_statement", saveStatement);

                            if (updateStock) {

                                // Update stock case and bottle levels
                                SalesOrderItems.updateStock(parentFrame, stockItemID, productID,
                                        salesOrderID, itemID, casesOrdered.getNumber() - origCasesOrdered.getNumber(),
                                        bottlesOrdered.getNumber() - origBottlesOrdered.getNumber(), "Sales order item updated");

                            }

                            // Update allocation cases taken for warehouse
                            updateAllocationCasesTaken(warehouseID, customerID, productID,
                                    getOrderPlacedDate(), casesOrdered.getNumber() - origCasesOrdered.getNumber(),
                                    bottlesOrdered.getNumber() - origBottlesOrdered.getNumber());

                        } catch (SQLException ex) {

                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

                        } catch (Exception ex) {

                            throw ex;

                        }

                    }

                } catch (Exception ex) {

                    throw ex;

                }

            }

            // The modified list is cleared only when every row has been saved. If any row throws,
            // the list is kept and the next save walks all of them again, and rows already written
            // then go through the update path.
            modifiedRows = new Vector<Integer>();

        }

        /**
         * Returns true only if the row's ItemID already exists on this order. A row with no ItemID
         * in key column 0 has never been inserted and returns false without a query.
         */
        private boolean checkDBRow(int rowId) throws Exception {

            int itemID;

            boolean DBrecord = false;

            if (getKeyValueAt(rowId, 0) != null) {

                itemID = ((Integer) getKeyValueAt(rowId, 0)).intValue();

            } else {

                return false;

            }

            try {

                // Get record
                String query = " select"
                        + " 0"
                        + " from"
                        + "   tblSalesOrderItem"
                        + " where"
                        + "  SalesOrderID = " + salesOrderID
                        + " and"
                        + "    ItemID = " + itemID;

                resultSet = DatabaseManager.executeQuery("db_statement", query);

                if (resultSet.next()) {
                    // Exists on the database
                    DBrecord = true;
                } else {
                    // Does not exist on the database
                    DBrecord = false;
                }

                // Close cursor
                resultSet.close();

            } catch (SQLException ex) {

                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

            } catch (Exception ex) {

                throw ex;

            }

            return DBrecord;

        }

        /**
         * Returns one more than the highest ItemID on this order. With no items, max() is SQL
         * NULL, which getInt reads as 0, so the first item gets 1. Items 1, 2 and 5 give 6, and
         * gaps are never reused.
         */
        private int getItemID() throws Exception {

            int itemID = 0;

            String query = " select"
                    + " max(ItemID)"
                    + " from"
                    + "   tblSalesOrderItem"
                    + " where"
                    + "  SalesOrderID = " + salesOrderID;

            try {

                resultSet = DatabaseManager.executeQuery("db_statement", query);

                if (resultSet.next()) {
                    itemID = (int) resultSet.getInt(1);
                }

                // Close cursor
                resultSet.close();

            } catch (SQLException ex) {

                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            itemID++;

            return itemID;

        }

        public int getFirstRecordSetRow() {
            return firstRecordSetRow;
        }

        public int getLastRecordSetRow() {

            return lastRecordSetRow;
        }

        public int getNumCurrentSetRows() {
            return numCurrentSetRows;
        }

        public int getNumRecordSetRows() {

            return numRecords;

        }

        public boolean getEndOfRecords() {

            return endOfRecords;

        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return rows.size();
        }

        /**
         * A null column name shows as an empty header.
         */
        public String getColumnName(int column) {
            if (columnNames[column] != null) {
                return columnNames[column];
            } else {
                return "";
            }
        }

        /**
         * Every grid column up to 15 holds formatted text, so all are String. Any other index
         * falls back to Object.
         */
        public Class getColumnClass(int column) {

            if (column == 0) {
                return String.class;
            }

            if (column == 1) {
                return String.class;
            }

            if (column == 2) {
                return String.class;
            }

            if (column == 3) {
                return String.class;
            }

            if (column == 4) {
                return String.class;
            }

            if (column == 5) {
                return String.class;
            }

            if (column == 6) {
                return String.class;
            }

            if (column == 7) {
                return String.class;
            }

            if (column == 8) {
                return String.class;
            }

            if (column == 9) {
                return String.class;
            }

            if (column == 10) {
                return String.class;
            }

            if (column == 11) {
                return String.class;
            }

            if (column == 12) {
                return String.class;
            }

            if (column == 13) {
                return String.class;
            }

            if (column == 14) {
                return String.class;
            }

            if (column == 15) {
                return String.class;
            }

            return Object.class;

        }

        /**
         * Only cases, bottles, case unit price, case duty, total item price and total duty
         * (columns 4, 5, 6, 8, 9 and 11) can be edited. These are the columns setValueAt formats
         * and reacts to.
         */
        public boolean isCellEditable(int row, int column) {

            boolean editable = false;

            if (column == 0 || column == 1 || column == 2 || column == 3
                    || column == 13 || column == 7 || column == 10 || column == 12
                    || column == 14 || column == 15) {
                editable = false;
            } else {
                editable = true;
            }

            return editable;

        }

        public Object getValueAt(int aRow, int aColumn) {
            Vector<Object> row = (Vector<Object>) rows.elementAt(aRow);
            return row.elementAt(aColumn);
        }

        public Object getKeyValueAt(int aRow, int aColumn) {

            Vector<Object> key = (Vector<Object>) keys.elementAt(aRow);

            return key.elementAt(aColumn);

        }

        public void setValueAt(Object value, int row, int column) {

            String currencySymbol;

            LightAmountField amnt;
            LightNumberField num;
            LightNumberField oldCasesOrdered = new LightNumberField();
            LightNumberField oldBottlesOrdered = new LightNumberField();
            LightNumberField newCasesOrdered = new LightNumberField();
            LightNumberField newBottlesOrdered = new LightNumberField();

            LightNumberField casesOrdered;
            LightNumberField casesRemaining;

            // The old quantities are read before the cell changes so the end of this method can
            // tell whether cases or bottles really changed.
            try {

                oldCasesOrdered.setNumber((String) getValueAt(row, 4));

            } catch (Exception ex) {

            }

            try {

                oldBottlesOrdered.setNumber((String) getValueAt(row, 5));

            } catch (Exception ex) {

            }

            // The row is marked modified before the value is parsed, so a rejected entry still
            // leaves it in the list for the next save. indexOf keeps each row listed once.
            if (modifiedRows.indexOf(new Integer(row)) < 0) {

                // Add row modified to vector
                modifiedRows.addElement(new Integer(row));

            }

            // Amount columns are reparsed and stored as formatted text, and the currency symbol is
            // shown only when one is set. A value that does not parse shows an error and leaves
            // the cell as it was.
            if (column == 6 || column == 8 || column == 9 || column == 11) {

                amnt = new LightAmountField();

                amnt.setAmountFormat(amountFormat);

                try {

                    currencySymbol = getCurrencySymbol();

                    if (currencySymbol == null || currencySymbol.equals("")) {

                        amnt.getAmountFormat().setCurrencySymbol("");
                        amnt.getAmountFormat().setShowCurrencySymbol(false);

                    } else {

                        amnt.getAmountFormat().setCurrencySymbol(getCurrencySymbol());
                        amnt.getAmountFormat().setShowCurrencySymbol(true);

                    }

                } catch (Exception ex) {

                }

                try {

                    amnt.setAmount((String) value);
                    value = amnt.getText();

                } catch (Exception ex) {

                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    return;

                }

                // Case unit price and total item price are also copied to key columns 6 and 8,
                // which save reads.
                if (column == 6) {

                    setKeyValueAt(amnt.getText(), row, 6);

                } else if (column == 9) {

                    setKeyValueAt(amnt.getText(), row, 8);

                }

            }

            if (column == 4 || column == 5) {

                num = new LightNumberField();

                try {

                    num.setNumber((String) value);
                    value = num.getText();

                    // The stock check runs only when stock is not being relanded and the formatted
                    // value differs from the cell. If it throws, the edit is refused and the cell
                    // keeps its old value.
                    if (!relandStock) {

                        if (!value.equals((String) getValueAt(row, column))) {

                            checkStockLevel(row, column, num.getNumber());

                        }

                    }

                    if (column == 4) {
                        newCasesOrdered.setNumber(num.getNumber());
                    }
                    if (column == 5) {
                        newBottlesOrdered.setNumber(num.getNumber());
                    }

                } catch (Exception ex) {

                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    return;

                }

            }

            // Get vector for data row
            Vector<Object> dataRow = rows.elementAt(row);

            // Set value for selected cell
            dataRow.setElementAt(value, column);

            // Update table for selected cell
            fireTableCellUpdated(row, column);

            // Set only around the nested cases remaining update below, so that call stores and
            // repaints the cell and does nothing more.
            if (refresh) {
                return;
            }

            // Quantity and unit amount edits recalculate the row and then the totals. An edited
            // total price or total duty only recalculates the totals.
            if (column == 6 || column == 8 || column == 4 || column == 5) {

                try {

                    calculatePriceAndDuty(row);
                    calculateTotalAmounts();

                } catch (Exception ex) {

                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

                }

            }

            if (column == 9 || column == 11) {

                try {

                    calculateTotalAmounts();

                } catch (Exception ex) {

                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

                }

            }

            if (column == 4) {

                casesOrdered = new LightNumberField();
                casesRemaining = new LightNumberField();

                try {

                    casesOrdered.setNumber((String) value);
                    casesRemaining.setNumber(getCasesRemaining((int) row, casesOrdered.getNumber()));

                    // refresh is raised around the nested setValueAt so the cases remaining value
                    // is written back without recalculating or saving again.
                    refresh = true;
                    setValueAt(casesRemaining.getText(), row, 13);
                    refresh = false;

                } catch (Exception ex) {

                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

                }

            }

            if (column == 4 || column == 5) {

                try {

                    calculateNetCasesOrdered(row);

                } catch (Exception ex) {

                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

                }

            }

            // Saving is triggered only when the number of cases or bottles actually changed, so
            // retyping the same quantity or editing any other column does not save. On failure the
            // cell is put back into edit mode.
            if ((column == 4 && newCasesOrdered.getNumber() != oldCasesOrdered.getNumber())
                    || (column == 5 && newBottlesOrdered.getNumber() != oldBottlesOrdered.getNumber())) {

                try {

                    // Save changes to database
                    actionSave();

                } catch (Exception ex) {

                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    editCell(row, column);

                }

            }

        }

    }

}
