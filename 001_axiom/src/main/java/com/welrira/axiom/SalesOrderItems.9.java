package com.welrira.axiom;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightNumberField;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;

class SalesOrderItems extends JPanel {

    private long salesOrderID = 0;
    private long warehouseID = 0;
    private long customerID = 0;

	/**
	 * Table model for the items of one sales order. Columns 0 to 2 carry the item, product and
	 * stock item keys, and columns 4 and 5 carry cases and bottles ordered.
	 */
	class SalesOrderItemModel extends AbstractTableModel {

		String query = null;
		ResultSet resultSet = null;

		/**
		 * Throws with a message when the edited cases or bottles would exceed the stock item's
		 * bottles or the customer's allocation for the product. Returns normally when the quantity
		 * is acceptable.
		 */
		private void checkStockLevel(int row, int column, int value) throws Exception {

            // initialise the cases and bottles ordered values
            LightNumberField casesOrdered = new LightNumberField();
            LightNumberField bottlesOrdered = new LightNumberField();
            // Columns 4 and 5 hold cases and bottles. The value being checked is not in the model
            // yet, so the edited column takes the passed value and the other column is read from
            // the model. A cell that fails to convert is ignored.
            if (column == 4) casesOrdered.setNumber(value); else
                try { casesOrdered.setNumber((String)getValueAt(row, 4)); } catch (Exception ex) {}
            if (column == 5) bottlesOrdered.setNumber(value); else
                try { bottlesOrdered.setNumber((String)getValueAt(row, 5)); } catch (Exception ex) {}

            // get the product/stock item IDs
            long productID = (Long)getKeyValueAt(row, 1);
            long stockItemID = (Long)getKeyValueAt(row, 2);
            boolean hasAllocations = false;
            boolean firstComeFirstServed = false;
            int bottlesPerCase = 0;

            int totalBottlesOrdered = 0;
            int totalBottlesOrderedAllocations = 0;
            int totalBottlesAvailable = 0;

            try {

                String query =
                        " select " +
                        "        BottlesPerCase, " +
                        "        HasAllocations, " +
                        "        FirstComeFirstServed " +
                        " from   tblProduct " +
                        " where  ID = " +
                        productID;
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                // When no product row is found, bottlesPerCase stays 0 and both flags stay false,
                // so cases ordered add nothing and no allocation check runs.
                if (resultSet.next()) {
                    bottlesPerCase = resultSet.getInt(1);
                    String hasAllocationsStr = resultSet.getString(2);
                    String firstComeFirstServedStr = resultSet.getString(3);
                    if ((hasAllocationsStr != null) && (hasAllocationsStr.equals("T"))) {
                        hasAllocations = true;
                    }
                    if ((firstComeFirstServedStr != null) && (firstComeFirstServedStr.equals("T"))) {
                        firstComeFirstServed = true;
                    }
                }
                resultSet.close();
                // For example, 2 cases at 12 bottles per case plus 3 loose bottles gives 27
                // bottles.
                totalBottlesOrdered = (casesOrdered.getNumber() * bottlesPerCase) + bottlesOrdered.getNumber();
                // The allocation check keeps the full row total from before the saved values are
                // deducted below, because getBottlesTaken leaves out every item of this sales
                // order, so this row is not counted there at all.
                totalBottlesOrderedAllocations = totalBottlesOrdered;

                // if this is not a new row then get the original row values to deduct their contribution
                // to the totalBottlesOrdered for the stock item
                if (checkDBRow(row)) {

                    // get the stock item ordered bottles for the row in the database
                    int itemID = ((Integer)getKeyValueAt(row, 0)).intValue();
                    query =
                            " select CasesOrdered, " +
                            "        BottlesOrdered " +
                            " from   tblSalesOrderItem " +
                            " where  SalesOrderID = " +
                            salesOrderID +
                            " and    ItemID = " +
                            itemID;
                    resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next()) {
                        int origCasesOrdered = resultSet.getInt(1);
                        int origBottlesOrdered = resultSet.getInt(2);
                        int origTotalBottlesOrdered = (origCasesOrdered * bottlesPerCase) + origBottlesOrdered;
                        // Only the change against the saved row is compared with stock. For
                        // example, a row saved as 1 case that is now 2 cases of 12 adds 12
                        // bottles, not 24.
                        totalBottlesOrdered -= origTotalBottlesOrdered;
                    }
                    resultSet.close();

                }

                // check the stock item total bottles available (cases/bottles) when it is referenced (assuming it is required for the order)
                if (stockItemID != 0) {

                    query =
                            " select TotalBottles " +
                            " from   tblStockItem " +
                            " where  ID = " +
                            stockItemID;
                    resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next()) {
                        totalBottlesAvailable = resultSet.getInt(1);
                    }
                    resultSet.close();
                    if (totalBottlesOrdered > totalBottlesAvailable) {
                        throw new Exception("There is not enough stock available on the stock item");
                    }

                }

                // if the product has allocations set check its cases/bottles available when it is referenced
                // (assuming they are required for the order)
                if (hasAllocations) {

                    // check the allocations
                    checkAllocations(row, productID, bottlesPerCase, totalBottlesOrderedAllocations, firstComeFirstServed);

                }

	        }

            // catch the sql exceptions
            catch (SQLException ex) {
                // SQL errors are rethrown with their state and vendor code in the message. Any
                // other exception passes through unchanged.
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

		}

        /**
         * totalBottlesOrdered is the whole row quantity, not the change against the saved row. It
         * passes when the customer's remaining allocated bottles cover it. Otherwise the
         * allocation may be topped up first-come-first-served, or an exception is thrown.
         */
        private void checkAllocations(int row, long productID, int bottlesPerCase, int totalBottlesOrdered, boolean firstComeFirstServed) throws Exception {

            // determine whether the order's warehouse is a reserve account and if so, get its reserve customer ID
            boolean reserveAccount = false;
            int reserveCustomerID = 0;
            String query =
                    " select ReserveAccount, " +
                    "        ReserveCustomerID " +
                    " from   tblWarehouse " +
                    " where  ID = " +
                    warehouseID;
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    String reserveAccountStr = resultSet.getString(1);
                    reserveCustomerID = resultSet.getInt(2);
                    if ((reserveAccountStr != null) && (reserveAccountStr.equals("T"))) {
                        reserveAccount = true;
                    }
                }
                resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception ex) {
                throw ex;
            }
            // if the order is on the customer's reserve account then exit
            // no allocations needs to be check (stock item availability should have been checked)
            if (reserveAccount && (reserveCustomerID == customerID)) {
                return;
            }

            // check whether the customer has an allocation set
            boolean hasAllocations = false;
            float totalCasesAllocated = 0;
            int totalBottlesAllocated = 0;
            query =
                    " select HasAllocations " +
                    " from   tblCustomer " +
                    " where  ID = " +
                    customerID;
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    String hasAllocationsStr = resultSet.getString(1);
                    if ((hasAllocationsStr != null) && (hasAllocationsStr.equals("T"))) {
                        hasAllocations = true;
                    }
                }
                resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception ex) {
                throw ex;
            }
            // A product with allocations cannot be ordered by a customer without them, except on
            // the customer's own reserve account handled above.
            if (!hasAllocations) {
                throw new Exception("The customer does not have an allocation");
            }

            // get the total number of cases allocated to the customer
            query =
                    " select SUM(tblCustomerProductAllocation.CasesAllocated) " +
                    " from   tblCustomerProductAllocation left join tblProductAllocation on " +
                    "        tblProductAllocation.ID = tblCustomerProductAllocation.ProductAllocationID " +
                    " where  tblCustomerProductAllocation.CustomerID = " +
                    customerID +
                    " and    tblProductAllocation.ProductID = " +
                    productID;
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                	totalCasesAllocated = resultSet.getFloat(1);
                	// Allocations are held in fractional cases and rounded to whole bottles. For
                	// example, 2.5 cases at 12 per case gives 30 bottles. A NULL sum, when no
                	// allocation rows match, reads as 0.
                	totalBottlesAllocated = (int)Params.round((totalCasesAllocated * bottlesPerCase), 0);
                }
                resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception ex) {
                throw ex;
            }

            // get the total number of bottles taken by the customer
            int bottlesTaken = getBottlesTaken(productID);

            // determine whether there are enough bottles available
            int bottlesAvailable = totalBottlesAllocated - bottlesTaken;
            if (totalBottlesOrdered > bottlesAvailable) {
                // if the first-come-first-served feature has been set then try to adjust the customer allocation
                if (firstComeFirstServed && hasAllocations) {
                    // For example, 30 bottles ordered against 24 available asks for 6 more
                    // bottles.
                    int additionalBottles = totalBottlesOrdered - bottlesAvailable;
                    updateCustomerAllocation(productID, bottlesPerCase, additionalBottles);
                } else {
                    throw new Exception(
                        "Total bottles ordered (" + totalBottlesOrdered + ") exceeds the number of bottles available on the customer's allocations (" + bottlesAvailable + ")");
                }
            }

        }

        /**
         * Adds the shortfall, as fractional cases, to the customer's share of the latest product
         * allocation effective at the order date. This only happens when that allocation still has
         * enough unassigned cases.
         */
        private void updateCustomerAllocation(long productID, int bottlesPerCase, int additionalBottles) throws Exception {

            // get the additional bottles in terms of cases to inspect the product allocation
            float additionalCases = (float)additionalBottles / (float)bottlesPerCase;

            // get the order date to restrict the allocation effective date
            LightDateField effectiveDate = new LightDateField();
            effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            try {
                // Falls back to today when the order date is empty or cannot be set.
                if ((getOrderPlacedDate() != null) && (!getOrderPlacedDate().equals(""))) {
                    effectiveDate.setDate(getOrderPlacedDate());
                } else {
                    effectiveDate.setDate(Params.getCurrentDate());
                }
            } catch (Exception ex) {
                effectiveDate.setDate(Params.getCurrentDate());
            }

            // get the latest product allocation, which is effective on or before the order placed date
            int allocationID = 0;
            float allocationNumCases = 0;
            float allocationNumCasesAvailable = 0;
            // Ordered newest first so only the first row is used, which is the latest allocation
            // on or before the effective date. When none qualifies, allocationID stays 0.
            String query =
                    " select ID, " +
                    "        NumCases " +
                    " from   tblProductAllocation " +
                    " where  ProductID = " +
                    productID +
                    " and    AllocationDate <= " +
                    effectiveDate.getDBQueryDate() +
                    " order by AllocationDate desc";
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    allocationID = resultSet.getInt(1);
                    allocationNumCases = resultSet.getFloat(2);
                }
                resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception ex) {
                throw ex;
            }

            // get the number of cases available on the allocation
            query =
                    " select SUM(CasesAllocated) " +
                    " from   tblCustomerProductAllocation " +
                    " where  ProductAllocationID = " +
                    allocationID;
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    float numCasesAllocated = resultSet.getFloat(1);
                    // Unassigned cases are the allocation's total less what all customers already
                    // hold on it. A NULL sum reads as 0.
                    allocationNumCasesAvailable = allocationNumCases - numCasesAllocated;
                }
                resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception ex) {
                throw ex;
            }
            // The comparison is in cases, so the bottle shortfall has already been converted
            // above.
            if (allocationNumCasesAvailable < additionalCases) {
                throw new Exception(
                    "Can't update the customer allocation, additional cases required (" + additionalCases + ") exceeds the number of cases available on the product allocation (" + allocationNumCasesAvailable + ")");
            }

            // build the update statement
            String saveStatement = "";
            boolean exists = false;
            // Checking for an existing row keeps one row per customer and allocation. The existing
            // row's cases are increased, and a second row is not inserted.
            query =
                    " select 0 " +
                    " from   tblCustomerProductAllocation " +
                    " where  CustomerID = " +
                    customerID +
                    " and    ProductAllocationID = " +
                    allocationID;
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    exists = true;
                }
                resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            if (exists) {
                saveStatement =
                        " update tblCustomerProductAllocation " +
                        " set    CasesAllocated = CasesAllocated + " + additionalCases +
                        " where  CustomerID = " +
                        customerID +
                        " and    ProductAllocationID = " +
                        allocationID;
            } else {
                // A new row starts with no cases taken and both email flags set to 'F'.
                saveStatement =
                        " insert into tblCustomerProductAllocation " +
                        "   (CustomerID, " +
                        "    ProductAllocationID, " +
                        "    CasesAllocated, " +
                        "    CasesTaken, " +
                        "    Email1Sent, " +
                        "    Email2Sent) " +
                        " values (" +
                        customerID +
                        "," +
                        allocationID +
                        "," +
                        additionalCases +
                        "," +
                        "0" +
                        ",'F','F')" +
                        "";
            }
            try {
                DatabaseManager.executeUpdate("db_statement", saveStatement);
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception ex) {
                throw ex;
            }

        }

        /**
         * Returns bottles of the product the customer has taken since the earliest allocation
         * date. It counts sales orders other than this one, less re-landed bottles, and leaves out
         * orders on the customer's own reserve warehouse. Transfers into that reserve warehouse
         * are added and transfers out of it are subtracted.
         */
        private int getBottlesTaken(long productID) throws Exception {

            int numBottlesTaken = 0;

            // get the date of the first product allocation to restrict the calculation of the number of bottles taken for the product
            LightDateField orderPlacedDateFrom = new LightDateField();
            orderPlacedDateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            // Ascending order makes the first row the earliest allocation date, which starts the
            // counting period.
            String query =
                    " select AllocationDate " +
                    " from   tblProductAllocation " +
                    " where  ProductID = " +
                    productID +
                    " order by AllocationDate";
            try {
	            ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);
	            if (resultSet.next()) {
	                orderPlacedDateFrom.setDate(resultSet.getDate(1));
	            }
	            resultSet.close();
	        }

	        // catch the sql exceptions
	        catch (SQLException ex) {
	            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	        }

            // get the total bottles taken by the customer from the sales orders together with the reserve account transactions
            query =
                    " select tblWarehouse.ID, " +
                    "        tblWarehouse.ReserveAccount, " +
                    "        tblWarehouse.ReserveCustomerID, " +
                    "        tblProduct.BottlesPerCase, " +
                    "        SUM(tblSalesOrderItem.CasesOrdered), " +
                    "        SUM(tblSalesOrderItem.BottlesOrdered), " +
                    "        SUM(tblSalesOrderItem.TotalBottlesReLanded) " +
                    " from   ((tblSalesOrderItem left join tblSalesOrder on " +
                    "     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID) left join tblProduct on " +
                    "     tblProduct.ID = tblSalesOrderItem.ProductID) left join tblWarehouse on " +
                    "     tblWarehouse.ID = tblSalesOrder.WarehouseID " +
                    " where  tblSalesOrderItem.ProductID = " +
                    productID +
                    " and    tblSalesOrder.CustomerID = " +
                    customerID +
                    " and    tblSalesOrder.OrderPlacedDate >= " +
                    orderPlacedDateFrom.getDBQueryDate() +
                    " and    tblSalesOrder.ID <> " +
                    salesOrderID +
                    " group by tblWarehouse.ID, " +
                    "          tblWarehouse.ReserveAccount, " +
                    "          tblWarehouse.ReserveCustomerID, " +
                    "          tblProduct.BottlesPerCase";
            try {
	            ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);
	            while (resultSet.next()) {
	            	// warehouse ID (read but not used)
	                resultSet.getLong(1);
	                // reserve account
	                String reserveAccountStr = resultSet.getString(2);
	                // reserve account customer ID
	                int reserveCustomerID = resultSet.getInt(3);
	                // bottles per case
	                int bottlesPerCase = resultSet.getInt(4);
	                // whole cases ordered
	                int wholeCasesOrdered = resultSet.getInt(5);
	                // loose bottles ordered
	                int looseBottlesOrdered = resultSet.getInt(6);
	                // total bottles re-landed
	                int totalBottlesReLanded = resultSet.getInt(7);
	                // determine whether the warehouse is a reserve account
	                boolean reserveAccount = false;
	                if ((reserveAccountStr != null) && (reserveAccountStr.equals("T"))) {
	                    reserveAccount = true;
	                }
	                // if the warehouse is a reserve account and the reserve account customer is the customer for the row being checked the bottles taken should not be counted
	                if (reserveAccount && (reserveCustomerID == customerID)) {
	                	continue;
	                }
	                // accumulate the result of the row
	                int totalBottlesOrdered = (wholeCasesOrdered * bottlesPerCase) + looseBottlesOrdered;
	                numBottlesTaken += totalBottlesOrdered;
	                numBottlesTaken -= totalBottlesReLanded;
	            }
	            resultSet.close();
	        }

	        // catch the sql exceptions
	        catch (SQLException ex) {
	            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	        }

            // count any bottles transferred to the customer's reserve account as taken
            query =
                    " select tblProduct.BottlesPerCase, " +
                    "        SUM(tblTransferOrderItem.CasesTransferred), " +
                    "        SUM(tblTransferOrderItem.BottlesTransferred) " +
                    " from   ((tblTransferOrderItem left join tblTransferOrder on " +
                    "     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID) left join tblProduct on " +
                    "     tblProduct.ID = tblTransferOrderItem.ProductID) left join tblWarehouse on " +
                    "     tblWarehouse.ID = tblTransferOrder.WarehouseID " +
                    " where  tblTransferOrderItem.ProductID = " +
                    productID +
                    " and    tblWarehouse.ReserveCustomerID = " +
                    customerID +
                    " and    tblTransferOrder.OrderPlacedDate >= " +
                    orderPlacedDateFrom.getDBQueryDate() +
                    " group by tblProduct.BottlesPerCase";
            try {
	            ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);
	            // All items are for one product, so a single BottlesPerCase group is expected and
	            // only the first row is read.
	            if (resultSet.next()) {
                    // bottles per case
                    int bottlesPerCase = resultSet.getInt(1);
	                // whole cases transferred
	                int wholeCasesTransferred = resultSet.getInt(2);
	                // bottles transferred
	                int looseBottlesTransferred = resultSet.getInt(3);
	                // accumulate the result of the row
	                int totalBottlesTransferred = (wholeCasesTransferred * bottlesPerCase) + looseBottlesTransferred;
	                numBottlesTaken += totalBottlesTransferred;
	            }
	            resultSet.close();
	        }

	        // catch the sql exceptions
	        catch (SQLException ex) {
	            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	        }

            // deduct any bottles transferred from the customer's reserve account from the bottles taken
            query =
                    " select tblProduct.BottlesPerCase, " +
                    "        SUM(tblTransferOrderItem.CasesTransferred), " +
                    "        SUM(tblTransferOrderItem.BottlesTransferred) " +
                    " from   ((tblTransferOrderItem left join tblTransferOrder on " +
                    "     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID) left join tblProduct on " +
                    "     tblProduct.ID = tblTransferOrderItem.ProductID) left join tblWarehouse on " +
                    "     tblWarehouse.ID = tblTransferOrder.OldWarehouseID " +
                    " where  tblTransferOrderItem.ProductID = " +
                    productID +
                    " and    tblWarehouse.ReserveCustomerID = " +
                    customerID +
                    " and    tblTransferOrder.OrderPlacedDate >= " +
                    orderPlacedDateFrom.getDBQueryDate() +
                    " group by tblProduct.BottlesPerCase";
            try {
	            ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);
	            // All items are for one product, so a single BottlesPerCase group is expected and
	            // only the first row is read.
	            if (resultSet.next()) {
                    // bottles per case
                    int bottlesPerCase = resultSet.getInt(1);
	                // whole cases transferred
	                int wholeCasesTransferred = resultSet.getInt(2);
	                // bottles transferred
	                int looseBottlesTransferred = resultSet.getInt(3);
	                // accumulate the result of the row
	                int totalBottlesTransferred = (wholeCasesTransferred * bottlesPerCase) + looseBottlesTransferred;
	                numBottlesTaken -= totalBottlesTransferred;
	            }
	            resultSet.close();
	        }

	        // catch the sql exceptions
	        catch (SQLException ex) {
	            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	        }

	        return numBottlesTaken;

        }

	}

}
