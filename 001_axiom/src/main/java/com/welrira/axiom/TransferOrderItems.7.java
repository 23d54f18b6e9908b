package com.welrira.axiom;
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

class TransferOrderItems extends JPanel {

    private JFrame parentFrame;
    private long transferOrderID;
    private long warehouseID;
    private boolean finding = false;

    /**
     * Each entry in rows holds a row's display values by column. The matching entry in keys holds
     * its key values: 0 is the ItemID (an Integer, or null for an unsaved row), 1 is the product
     * ID, 2 is the new product ID and 3 is the old stock item ID.
     */
    class TransferOrderItemModel extends AbstractTableModel {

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
         * This returns true only when the row has an item key and a saved tblTransferOrderItem row
         * exists for this order and item. A null key returns false without a query.
         */
        private boolean checkDBRow(int rowId) throws Exception {
            boolean DBrecord = false;
            if (getKeyValueAt(rowId, 0) != null) {
                int itemID = (Integer) getKeyValueAt(rowId, 0);
                try {
                    String query = " select 0 " +
                            "from   tblTransferOrderItem " +
                            "where  TransferOrderID = " + transferOrderID +
                            " and    ItemID = " + itemID;
                    resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next()) {
                        DBrecord = true;
                    }
                    resultSet.close();
                } catch (SQLException ex) {
                    // SQL failures are rethrown with their state and vendor code appended, so the
                    // caller's dialog shows them.
                    throw new Exception(ex.getMessage() + " [" +
                            ex.getSQLState() + "] Database error code:" +
                            ex.getErrorCode());
                }
            }
            return DBrecord;
        }

        /**
         * The next item ID is one more than the highest saved for this order. For example, max 7
         * gives 8. With no items, MAX is NULL, which getInt reads as 0, so the first item gets 1.
         */
        private int getItemID() throws Exception {
            int itemID = 0;
            String query = " select max(ItemID) " +
                    "from   tblTransferOrderItem " +
                    "where  TransferOrderID = " + transferOrderID;
            try {
                resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    itemID = resultSet.getInt(1);
                }
                resultSet.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" +
                        ex.getSQLState() + "] Database error code:" +
                        ex.getErrorCode());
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
         * A null column name is shown as an empty header.
         */
        public String getColumnName(int column) {
            if (columnNames[column] != null) {
                return columnNames[column];
            } else {
                return "";
            }
        }

        /**
         * Columns 0 to 16 are text and column 17 is Boolean, so it renders as a check box. Any
         * other index reports Object.
         */
        public Class getColumnClass(int column) {
            if (column == 0) {
                return String.class;
            } else if (column == 1) {
                return String.class;
            } else if (column == 2) {
                return String.class;
            } else if (column == 3) {
                return String.class;
            } else if (column == 4) {
                return String.class;
            } else if (column == 5) {
                return String.class;
            } else if (column == 6) {
                return String.class;
            } else if (column == 7) {
                return String.class;
            } else if (column == 8) {
                return String.class;
            } else if (column == 9) {
                return String.class;
            } else if (column == 10) {
                return String.class;
            } else if (column == 11) {
                return String.class;
            } else if (column == 12) {
                return String.class;
            } else if (column == 13) {
                return String.class;
            } else if (column == 14) {
                return String.class;
            } else if (column == 15) {
                return String.class;
            } else if (column == 16) {
                return String.class;
            } else if (column == 17) {
                return Boolean.class;
            }
            return Object.class;
        }

        /**
         * Columns 0 to 3 and 7 are read-only. Column 7 is filled only from column 8 in setValueAt.
         * Columns 8 and 13 query the database on every call. A database error shows a dialog and
         * leaves the cell read-only.
         */
        public boolean isCellEditable(int row, int column) {
            if (column == 0
                    || column == 1
                    || column == 2
                    || column == 3
                    || column == 7) {
                return false;
            } else if (column == 9) {
                return true;
            } else if (column == 8) {
                boolean editable = false;
                String transferReason = (String) getValueAt(row, 6);
                // Column 8 can be edited only when the transfer reason in column 6 maps to a
                // non-zero ID whose NewProduct flag is "T".
                int transferReasonID = getTransferReasonID(transferReason);
                if (transferReasonID != 0) {
                    String query = " select NewProduct " +
                            "from   tblStockTransferReason " +
                            "where  ID = " + transferReasonID;
                    try {
                        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                        if (resultSet.next()) {
                            String newProduct = resultSet.getString(1);
                            if (newProduct != null && newProduct.equals("T")) {
                                editable = true;
                            }
                        }
                        resultSet.close();
                    } catch (SQLException ex) {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage() + " [" +
                                ex.getSQLState() + "] Database error code:" +
                                ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
                return editable;
            } else if (column == 13) {
                boolean editable = false;
                // Column 13 can be edited only when this order's warehouse has ReserveAccount set
                // to "T".
                String query = " select ReserveAccount " +
                        "from   tblWarehouse " +
                        "where  ID = " + warehouseID;
                try {
                    ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next()) {
                        String reserveAccount = resultSet.getString(1);
                        if (reserveAccount != null && reserveAccount.equals("T")) {
                            editable = true;
                        }
                    }
                    resultSet.close();
                } catch (SQLException ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage() + " [" +
                            ex.getSQLState() + "] Database error code:" +
                            ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
                return editable;
            }
            return true;
        }

        public Object getValueAt(int aRow, int aColumn) {
            Vector<Object> row = rows.elementAt(aRow);
            return row.elementAt(aColumn);
        }

        public Object getKeyValueAt(int aRow, int aColumn) {
            Vector<Object> key = keys.elementAt(aRow);
            return key.elementAt(aColumn);
        }

        public void setValueAt(Object value, int row, int column) {
            // The row is recorded as modified before its value is validated. A value rejected
            // below still leaves the row in modifiedRows. indexOf compares by equals, so each row
            // index is stored once.
            if ( modifiedRows.indexOf(new Integer(row)) < 0 ) {
                modifiedRows.addElement(new Integer(row));
            }
            if (column == 4
                    || column == 5
                    || column == 10
                    || column == 11) {
                LightNumberField num = new LightNumberField();
                try {
                    num.setNumber((String) value);
                    value = num.getText();
                    // The stock check runs only when the normalised text differs from the current
                    // cell. Re-entering the same quantity skips the database queries.
                    if (!value.equals((String) getValueAt(row, column))) {
                        if (column == 4
                                || column == 5) {
                            checkStockLevel(row, column, (String) value);
                        }
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    // A parse or stock-level failure leaves the cell at its old value after the
                    // message is shown.
                    return;
                }
            }
            if (column == 12
                    || column == 13
                    || column == 14
                    || column == 15
                    || column == 16) {
                LightAmountField amnt = new LightAmountField();
                amnt.setAmountFormat(Params.amountFormat);
                try {
                    amnt.setAmount( (String) value);
                    value = amnt.getText();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            Vector<Object> dataRow = rows.elementAt(row);
            dataRow.setElementAt(value, column);
            fireTableCellUpdated(row, column);
            // Choosing a new product by name stores its ID in key column 2. It also writes its
            // code into column 7 through this method, which fires that cell's update too. A null
            // name is looked up as an empty name.
            if (column == 8) {
                String newProductName = (String) value;
                if (newProductName == null) {
                    newProductName = "";
                }
                long newProductID = getProductID(newProductName);
                String newProductCode = getProductCode(newProductID);
                setKeyValueAt(newProductID, row, 2);
                this.setValueAt(newProductCode, row, 7);
            }
            // Duty depends on the quantities and on columns 14 and 15, so it is recalculated when
            // any of them changes.
            if (column == 4
                    || column == 5
                    || column == 14
                    || column == 15) {
                try {
                    setTotalDuty(getTotalDuty());
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
            // Transport cost is not recalculated while finding is true. Duty above is still
            // recalculated.
            if ((column == 4
                  || column == 5)
                  && !finding) {
                try {
                    setTransportCost(getTransportCost());
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
            // Only column 16 feeds the total miscellaneous cost.
            if (column == 16) {
                try {
                    setTotalMiscCost(getTotalMiscCost());
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        /**
         * This compares the requested quantity with the quantity saved for this item. A row with
         * no item key counts as 0 saved. It throws when stock or allocations cannot cover the
         * increase.
         */
        private void checkStockLevel(int row, int column, String value) throws Exception {
            LightNumberField currCasesRequested = new LightNumberField();
            LightNumberField currBottlesRequested = new LightNumberField();
            if (getKeyValueAt(row, 0) != null) {
                int itemID = (Integer) getKeyValueAt(row, 0);
                String query = " select CasesRequested, " +
                        "       BottlesRequested " +
                        "from   tblTransferOrderItem " +
                        "where  TransferOrderID = " + transferOrderID +
                        " and    ItemID = " + itemID;
                try {
                    ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next()) {
                        currCasesRequested.setNumber(resultSet.getInt(1));
                        currBottlesRequested.setNumber(resultSet.getInt(2));
                    }
                    resultSet.close();
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" +
                            ex.getSQLState() + "] Database error code:" +
                            ex.getErrorCode());
                }
            }
            else {
                currCasesRequested.setNumber(0);
                currBottlesRequested.setNumber(0);
            }
            LightNumberField casesRequested = new LightNumberField();
            LightNumberField bottlesRequested = new LightNumberField();
            if (column == 4) {
                try {
                    // A quantity that cannot be parsed is ignored here, leaving that field unset
                    // rather than failing the check.
                    casesRequested.setNumber(value);
                } catch (Exception e) {
                }
            }
            else {
                try {
                    casesRequested.setNumber((String) getValueAt(row, 4));
                } catch (Exception e) {
                }
            }
            if (column == 5) {
                try {
                    bottlesRequested.setNumber(value);
                } catch (Exception e) {
                }
            }
            else {
                try {
                    bottlesRequested.setNumber((String) getValueAt(row, 5));
                } catch (Exception e) {
                }
            }
            // Key columns 1 and 3 must hold non-null Long values, or the unboxing casts throw.
            long productID = (Long) getKeyValueAt(row, 1);
            long oldStockItemID = (Long) getKeyValueAt(row, 3);
            boolean hasAllocations = false;
            boolean firstComeFirstServed = false;
            int bottlesPerCase = 0;
            int totalBottlesRequested = 0;
            int totalBottlesAvailable = 0;
            try {
                this.query = " select BottlesPerCase, " +
                       "       HasAllocations, " +
                       "       FirstComeFirstServed " +
                       "from   tblProduct " +
                       "where  ID = " + productID;
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", this.query);
                if (resultSet.next()) {
                    bottlesPerCase = resultSet.getInt(1);
                    String hasAllocationsStr = resultSet.getString(2);
                    String firstComeFirstServedStr = resultSet.getString(3);
                    if (hasAllocationsStr != null && hasAllocationsStr.equals("T")) {
                        hasAllocations = true;
                    }
                    if (firstComeFirstServedStr != null && firstComeFirstServedStr.equals("T")) {
                        firstComeFirstServed = true;
                    }
                }
                resultSet.close();
                // Total bottles are cases times BottlesPerCase plus loose bottles. For example, 2
                // cases of 12 plus 3 bottles gives 27. Both the saved and the requested quantities
                // use the same BottlesPerCase, so they can be compared directly.
                int currTotalBottlesRequested = (currCasesRequested.getNumber() * bottlesPerCase) + currBottlesRequested.getNumber();
                totalBottlesRequested = (casesRequested.getNumber() * bottlesPerCase) + bottlesRequested.getNumber();
                // The stock item is checked only when the row has an old stock item and the
                // request grows past the saved quantity. Reducing or keeping the quantity never
                // fails here. If no tblStockItem row matches, available stays 0, so any increase
                // is rejected.
                if ((oldStockItemID != 0) && (totalBottlesRequested > currTotalBottlesRequested)) {
                    this.query = " select TotalBottles " +
                                 "from   tblStockItem " +
                                 "where  ID = " + oldStockItemID;
                    resultSet = DatabaseManager.executeQuery("db_statement", this.query);
                    if (resultSet.next()) {
                        totalBottlesAvailable = resultSet.getInt(1);
                    }
                    resultSet.close();
                    if (totalBottlesRequested > totalBottlesAvailable) {
                        throw new Exception("There is not enough stock available on the stock item");
                    }
                }
                // Allocations are checked against the full requested quantity, not only the
                // increase.
                if (hasAllocations) {
                    checkAllocations(row, productID, bottlesPerCase, totalBottlesRequested, firstComeFirstServed);
                }
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" +
                        ex.getSQLState() + "] Database error code:" +
                        ex.getErrorCode());
            }
        }

        /**
         * This throws when the request exceeds the bottles still free on the reserve customer's
         * allocations. Warehouses 4, 6, 1 and 186 return without any check.
         */
        private void checkAllocations(int row, long productID, int bottlesPerCase,
                                      int totalBottlesRequested, boolean firstComeFirstServed) throws Exception {
            float totalCasesAllocated = 0;
            int totalBottlesAllocated = 0;
            String query = "";
            if ((warehouseID == 4) || (warehouseID == 6)) {
                // No allocation check for these warehouses
            }
            else {
                if ((warehouseID == 1) || (warehouseID == 186)) {
                    return;
                }
                if (warehouseID == 4) {
                    // Hard coded
                    query = " select SUM(tblCustomerProductAllocation.CasesAllocated) " +
                            "from   tblCustomerProductAllocation " +
                            "left join tblProductAllocation on " +
                            "    tblProductAllocation.ID = tblCustomerProductAllocation.ProductAllocationID " +
                            "where  tblCustomerProductAllocation.CustomerID = 208 " +
                            "and    tblProductAllocation.ProductID = " + productID;
                }
                else if (warehouseID == 9) {
                    // Hard coded
                    query = " select SUM(tblCustomerProductAllocation.CasesAllocated) " +
                            "from   tblCustomerProductAllocation " +
                            "left join tblProductAllocation on " +
                            "    tblProductAllocation.ID = tblCustomerProductAllocation.ProductAllocationID " +
                            "where  tblCustomerProductAllocation.CustomerID = 4979 " +
                            "and    tblProductAllocation.ProductID = " + productID;
                }
                else {
                    // The allocation is the sum of cases allocated for this product to the
                    // customer named as the warehouse's reserve customer.
                    query = " select SUM(tblCustomerProductAllocation.CasesAllocated) " +
                            "from   ((tblCustomerProductAllocation " +
                            "left join tblProductAllocation on " +
                            "    tblProductAllocation.ID = tblCustomerProductAllocation.ProductAllocationID) " +
                            "left join tblCustomer on " +
                            "    tblCustomer.ID = tblCustomerProductAllocation.CustomerID) " +
                            "left join tblWarehouse on " +
                            "    tblWarehouse.ReserveCustomerID = tblCustomer.ID " +
                            "where  tblWarehouse.ID = " + warehouseID +
                            " and    tblProductAllocation.ProductID = " + productID;
                }
                try {
                    ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next()) {
                        totalCasesAllocated = resultSet.getFloat(1);
                        // Allocated cases can be fractional and are turned into whole bottles by
                        // Params.round to 0 places. For example, 2.5 cases at 12 per case is 30
                        // bottles. A SUM over no rows reads as 0 through getFloat, so nothing is
                        // allocated.
                        totalBottlesAllocated = (int)Params.round(totalCasesAllocated * bottlesPerCase, 0);
                    }
                    resultSet.close();
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" +
                            ex.getSQLState() + "] Database error code:" +
                            ex.getErrorCode());
                }
                int bottlesTaken = getBottlesTaken(productID);
                // For example, 30 bottles allocated and 24 taken leaves 6 available. A request of
                // 10 is then 4 short.
                int bottlesAvailable = totalBottlesAllocated - bottlesTaken;
                if (totalBottlesRequested > bottlesAvailable) {
                    // For first-come-first-served products the shortfall is added to the reserve
                    // customer's allocation instead of rejecting the quantity.
                    // updateCustomerAllocation can still throw if the product allocation has too
                    // few free cases.
                    if (firstComeFirstServed) {
                        int additionalBottles = totalBottlesRequested - bottlesAvailable;
                        updateCustomerAllocation(productID, bottlesPerCase, additionalBottles);
                    }
                    else {
                        throw new Exception("Total bottles requested (" + totalBottlesRequested +
                                            ") exceeds the number of bottles available on the reserve customer's allocations (" +
                                            bottlesAvailable + ")");
                    }
                }
            }
        }

        private void updateCustomerAllocation(long productID, int bottlesPerCase, int additionalBottles) throws Exception {
            // The shortfall is converted to fractional cases. For example, 4 bottles at 12 per
            // case is about 0.333 cases. With bottlesPerCase 0, float division gives Infinity, so
            // the check before the update throws.
            float additionalCases = (float)additionalBottles / (float)bottlesPerCase;
            LightDateField effectiveDate = new LightDateField();
            effectiveDate.setDisplayFormat(Params.dateFormat,
                                           Params.dateDelimiter,
                                           Params.dateDBFormat);
            // The effective date is the order placed date when present, otherwise today. Any
            // failure reading or parsing the placed date also falls back to today.
            try {
                if ((getOrderPlacedDate() != null) && !getOrderPlacedDate().equals("")) {
                    effectiveDate.setDate(getOrderPlacedDate());
                }
                else {
                    effectiveDate.setDate(Params.getCurrentDate());
                }
            }
            catch (Exception ex) {
                effectiveDate.setDate(Params.getCurrentDate());
            }
            int allocationID = 0;
            float allocationNumCases = 0, allocationNumCasesAvailable = 0;
            // Only the latest product allocation dated on or before the effective date is used. If
            // there is none, allocationID and NumCases stay 0.
            String query = " select ID, " +
                           "       NumCases " +
                           "from   tblProductAllocation " +
                           "where  ProductID = " + productID +
                           " and    AllocationDate <= " + effectiveDate.getDBQueryDate() +
                           " order by AllocationDate desc";
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    allocationID = resultSet.getInt(1);  // Set allocation ID
                    allocationNumCases = resultSet.getFloat(2);
                }
                resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" +
                        ex.getSQLState() + "] Database error code:" +
                        ex.getErrorCode());
            }
            catch (Exception ex) {
                throw ex;
            }
            // Free cases equal the allocation's NumCases minus what all customers already hold on
            // it. For example, 50 minus 48.5 leaves 1.5.
            query = " select SUM(CasesAllocated) " +
                    "from   tblCustomerProductAllocation " +
                    "where  ProductAllocationID = " + allocationID;
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    float numCasesAllocated = resultSet.getFloat(1);
                    allocationNumCasesAvailable = allocationNumCases - numCasesAllocated;
                }
                resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" +
                        ex.getSQLState() + "] Database error code:" +
                        ex.getErrorCode());
            }
            catch (Exception ex) {
                throw ex;
            }
            if (allocationNumCasesAvailable < additionalCases) {
                throw new Exception("Can't update the customer allocation, additional cases required (" + additionalCases +
                                    ") exceeds the number of cases available on the product allocation (" +
                                    allocationNumCasesAvailable + ")");
            }

            // The customer chosen here must match the customer whose allocations checkAllocations
            // summed. Otherwise the top-up would not cover the shortfall that was measured.
            long customerID = 0;
            if (warehouseID == 4) {

                // Hard coded
                customerID = 208;

            }
            else if (warehouseID == 9) {

                // Hard coded
                customerID = 4979;

            }
            else {
                query = " select ReserveCustomerID " +
                        "from   tblWarehouse " +
                        "where  ID = " + warehouseID;
                try {
                    ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next()) {
                        customerID = resultSet.getLong(1);
                    }
                    resultSet.close();
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" +
                            ex.getSQLState() + "] Database error code:" +
                            ex.getErrorCode());
                }
            }
            // A customerID of 0 means the warehouse has no reserve customer. The update is skipped
            // and no error is raised. If no allocation row exists for this customer and
            // allocation, the update changes nothing and also raises no error.
            if (customerID != 0) {

                String saveStatement = " update tblCustomerProductAllocation set " +
                                       "   CasesAllocated = CasesAllocated + " + additionalCases +
                                       " where  CustomerID = " + customerID +
                                       " and    ProductAllocationID = " + allocationID;
                try {
                    DatabaseManager.executeUpdate("db_statement", saveStatement);
                }
                catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" +
                            ex.getSQLState() + "] Database error code:" +
                            ex.getErrorCode());
                }
                catch (Exception ex) {
                    throw ex;
                }
            }
        }

    }

}
