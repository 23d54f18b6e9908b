package com.welrira.axiom;

import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.textfields.LightNumberField;
import com.welrira.utils.StringManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;

/**
 * Panel for the items of one transfer order. The fields at the bottom give the order and warehouse
 * context that save() writes with.
 */
class TransferOrderItems extends JPanel {

    /**
     * Table model for the item rows. Column 0 holds the product code, 4 and 5 the cases and
     * bottles requested, 6 the transfer reason, 9 the new rotation number, 10 and 11 the cases and
     * bottles transferred, 12 the RHAndD cost, 13 to 16 the amounts, and 17 the duty paid flag.
     */
    class TransferOrderItemModel extends AbstractTableModel {

        String query;
        ResultSet resultSet;
        Vector<Integer> modifiedRows = new Vector<Integer>(); //a list of the rows which have been edited
                                                              //in the table model
                                                              //(only the edited rows need to be saved)

        //saves only the rows which have been edited in the model
        public void save() throws Exception {

            // Rows are checked and written one at a time. A throw on a later row leaves the
            // earlier rows already written to the database. modifiedRows is cleared only when
            // every row succeeds, so a throw or the early return on a declined duplicate rotation
            // number leaves the list as it was.
            int rowId;
            long productID;
            long newProductID;
            long ID;
            int itemID;
            String productCode;
            String rotationNumber;
            String transferReason;
            boolean dutyPaidValue;
            int transferReasonID;
            long purchaseOrderID;
            long purchaseOrderItemID;
            long oldStockItemID, origOldStockItemID;
            long stockItemID;
            long stockID;
            long stockAuditTrailID;
            String dutyPaid;
            String query;
            ResultSet resultSet;
            ResultSet resultSet3;
            LightAmountField RHAndDCost;
            LightNumberField casesRequested, origCasesRequested;
            LightNumberField bottlesRequested, origBottlesRequested;
            LightNumberField casesTransferred, origCasesTransferred;
            LightNumberField bottlesTransferred, origBottlesTransferred;
            LightNumberField totalBottlesTransferred;
            LightAmountField ubCasePrice, caseDuty, dutyElement, miscCost;
            int bottlesPerCase;
            int casesPerPallet;
            float casesLanded;
            float RHAndD;
            int bottlesLanded;
            float volumeOfLiquid;
            int casesReceived;
            float rhdCost;
            int casesReq, bottlesReq;
            int option;
            boolean exists;
            int stockCases;
            int stockLooseBottles;
            int stockTotalBottles;
            LightDateTimeField entryDateTime;
            int stockCasesNew, stockItemCasesNew;
            int stockLooseBottlesNew, stockItemLooseBottlesNew;
            int stockTotalBottlesNew, stockItemTotalBottlesNew;
            boolean setRHAndD;

            // These field objects are created once and reused for every row in the loop.
            origCasesRequested = new LightNumberField();
            origBottlesRequested = new LightNumberField();
            origCasesTransferred = new LightNumberField();
            origBottlesTransferred = new LightNumberField();
            origOldStockItemID = 0;
            casesRequested = new LightNumberField();
            bottlesRequested = new LightNumberField();
            casesTransferred = new LightNumberField();
            bottlesTransferred = new LightNumberField();
            totalBottlesTransferred = new LightNumberField();
            ubCasePrice = new LightAmountField();
            caseDuty = new LightAmountField();
            dutyElement = new LightAmountField();
            miscCost = new LightAmountField();
            // Set before any amount is stored, so all four fields use the same
            // Params.amountFormat.
            ubCasePrice.setAmountFormat(Params.amountFormat);
            caseDuty.setAmountFormat(Params.amountFormat);
            dutyElement.setAmountFormat(Params.amountFormat);
            miscCost.setAmountFormat(Params.amountFormat);

            String saveStatement = "";

            for (int row = 0; row < modifiedRows.size(); row++) {

                // rowId is an index into the model, not into the database.
                rowId = (modifiedRows.elementAt(row)).intValue();

                //check each rows product, number of cases and/or bottles
                //cases or bottles and rotation number values for validity

                if (((String) getValueAt(rowId, 0) == null) ||
                   ((String) getValueAt(rowId, 0)).equals(""))
                    throw new Exception("Please select a product");
                // Either cases (column 4) or bottles (column 5) may be blank, but not both.
                if (((((String) getValueAt(rowId, 4)) == null) ||
                   ((String) getValueAt(rowId, 4)).equals("")) &&
                   ((((String) getValueAt(rowId, 5)) == null) ||
                   ((String) getValueAt(rowId, 5)).equals("")))
                    throw new Exception("Please enter a number of cases and/or bottles requested");
                // && binds tighter than ||, so a non-blank value in column 10 or in column 11 is
                // enough to enter this check. A rotation number (column 9) is required only when a
                // transferred value parses to more than zero.
                if ((((String) getValueAt(rowId, 10)) != null) &&
                   !((String) getValueAt(rowId, 10)).equals("") ||
                   (((String) getValueAt(rowId, 11)) != null) &&
                   !((String) getValueAt(rowId, 11)).equals("")) {
                    // A value that does not parse is ignored here, and the field keeps what it
                    // held before.
                    try {casesTransferred.setNumber((String) getValueAt(rowId, 10));} catch (Exception e) {}
                    try {bottlesTransferred.setNumber((String) getValueAt(rowId, 11));} catch (Exception e) {}
                    if ((casesTransferred.getNumber() > 0) ||
                        (bottlesTransferred.getNumber() > 0)) {
                        if ((((String) getValueAt(rowId, 9)) == null) ||
                            ((String) getValueAt(rowId, 9)).equals(""))
                            throw new Exception("Please enter a new rotation number");
                    }
                }

                // Key columns 1 and 3 must hold a Long. A null key throws NullPointerException
                // when it is unboxed.
                productID = ((Long) getKeyValueAt(rowId, 1)).longValue();
                oldStockItemID = ((Long) getKeyValueAt(rowId, 3)).longValue();

                // A newProductID of 0 means the product is unchanged, and a stored key of 0 is
                // treated like an absent one.
                newProductID = 0;
                if (getKeyValueAt(rowId, 2) != null) {
                    ID = ((Long) getKeyValueAt(rowId, 2)).longValue();
                    if (ID != 0)
                        newProductID = ID;
                }

                // Reset before parsing, so a blank or unparseable cell is saved as 0 rather than
                // the previous row's value.
                casesRequested.setNumber(0);
                bottlesRequested.setNumber(0);
                casesTransferred.setNumber(0);
                bottlesTransferred.setNumber(0);
                totalBottlesTransferred.setNumber(0);
                productCode = (String) getValueAt(rowId, 0);
                rotationNumber = (String) getValueAt(rowId, 9);
                transferReason = (String) getValueAt(rowId, 6);
                try{casesRequested.setNumber((String) getValueAt(rowId, 4));}catch(Exception e){}
                try{bottlesRequested.setNumber((String) getValueAt(rowId, 5));}catch(Exception e){}
                try{casesTransferred.setNumber((String) getValueAt(rowId, 10));}catch(Exception e){}
                try{bottlesTransferred.setNumber((String) getValueAt(rowId, 11));}catch(Exception e){}
                try{ubCasePrice.setAmount((String) getValueAt(rowId, 13));}catch(Exception e){}
                try{caseDuty.setAmount((String) getValueAt(rowId, 14));}catch(Exception e){}
                try{dutyElement.setAmount((String) getValueAt(rowId, 15));}catch(Exception e){}
                try{miscCost.setAmount((String) getValueAt(rowId, 16));}catch(Exception e){}
                // Column 17 must hold a Boolean. A null value throws when it is unboxed.
                dutyPaidValue = ((Boolean) getValueAt(rowId, 17)).booleanValue();

                transferReasonID = getTransferReasonID(transferReason);
                // Stored as a quoted SQL literal, 'T' or 'F', so it can be concatenated straight
                // into the statements below.
                dutyPaid = "'F'";
                if (dutyPaidValue) dutyPaid = "'T'";

                itemID = 0;

                try {
                // True means the row already exists in tblTransferOrderItem, so it is updated
                // rather than inserted.
                if (checkDBRow(rowId)) {

                    // Key column 0 holds the item ID as an Integer.
                    itemID = ((Integer) getKeyValueAt(rowId, 0)).intValue();

                    //get the original cases & bottles requested and transferred
                    //and the old stock item id from the database
                    query = " select CasesRequested,        " +
                            "BottlesRequested,        " +
                            "CasesTransferred,\t " +
                            "BottlesTransferred,        " +
                            "OldStockItemID " +
                            "from\t tblTransferOrderItem " +
                            "where\t TransferOrderID = " + transferOrderID + " and\t " +
                            "ItemID = " + itemID;
                    // The stored quantities must be read before the update below overwrites them,
                    // because the stock changes are worked out from the difference. If no row is
                    // found, the orig fields keep whatever they held before.
                    try {
                        resultSet = DatabaseManager.executeQuery("db_statement", query);
                        if (resultSet.next()) {
                            origCasesRequested.setNumber(resultSet.getInt(1));
                            origBottlesRequested.setNumber(resultSet.getInt(2));
                            origCasesTransferred.setNumber(resultSet.getInt(3));
                            origBottlesTransferred.setNumber(resultSet.getInt(4));
                            origOldStockItemID = resultSet.getLong(5);
                        }
                        resultSet.close();
                    }
                    catch (SQLException ex) {
                        throw new Exception(ex.getMessage() +
                                            " [" + ex.getSQLState() + "] Database error code:" +
                                            ex.getErrorCode());
                    }
                    catch (Exception e) {
                        throw e;
                    }

                    // StockItemID is not set here. It is written only when a stock item is created
                    // for this row (see the update before the tblStockItem insert).
                    saveStatement = " update tblTransferOrderItem set" +
                                    "    OldStockItemID = " + oldStockItemID + "," +
                                    "        CasesRequested = " + casesRequested.getNumber() + "," +
                                    "\t BottlesRequested = " + bottlesRequested.getNumber() + "," +
                                    "\t TransferReasonID = " + transferReasonID + "," +
                                    "\t NewProductID = " + newProductID + "," +
                                    "        CasesTransferred = " + casesTransferred.getNumber() + "," +
                                    "\t BottlesTransferred = " + bottlesTransferred.getNumber() + "," +
                                    "        UBCasePrice = " + ubCasePrice.getAmount() + "," +
                                    "        CaseDuty = " + caseDuty.getAmount() + "," +
                                    "        DutyElement = " + dutyElement.getAmount() + "," +
                                    "        MiscCost = " + miscCost.getAmount() + "," +
                                    "        DutyPaid = " + dutyPaid + " " +
                                    "where\t TransferOrderID = " + transferOrderID + " and\t " +
                                    "ItemID = " + itemID;

                    try {
                        DatabaseManager.executeUpdate("db_statement", saveStatement);
                    }
                    catch (SQLException ex) {
                        throw new Exception(ex.getMessage() +
                                            " [" + ex.getSQLState() + "] Database error code:" +
                                            ex.getErrorCode());
                    }
                    catch (Exception e) {
                        throw e;
                    }

                    // Only the change in the requested quantity is applied. For example, stored 10
                    // cases and now 12 gives casesReq = 2. When the stored OldStockItemID is 0,
                    // the whole new quantity is passed instead.
                    casesReq = casesRequested.getNumber();
                    bottlesReq = bottlesRequested.getNumber();
                    if (origOldStockItemID != 0) {
                        casesReq -= origCasesRequested.getNumber();
                        bottlesReq -= origBottlesRequested.getNumber();
                    }

                    // No stock or allocation call is made when the requested quantities are
                    // unchanged.
                    if ((casesReq != 0) || (bottlesReq != 0)) {

                        TransferOrderItems.updateStock(oldStockItemID,
                                                       productID,
                                                       transferOrderID, itemID,
                                                       casesReq, bottlesReq,
                                                       "Transfer order item updated");

                        //update the cases taken in stock allocation for the
                        //item being removed from stock
                        TransferOrderItems.updateAllocationCasesTaken(warehouseID, productID, 
                                                                      getOrderPlacedDate(),
                                                                      casesReq, bottlesReq);

                    }

                }
                else { //new database row

                    // The new item ID is kept in key column 0 of the row.
                    itemID = getItemID();

                    setKeyValueAt(new Integer(itemID), rowId, 0);
                    // Key column 4 set to 0 means no stock item is linked yet. A new row therefore
                    // always takes the create-stock-item branch below when it has a rotation
                    // number.
                    setKeyValueAt(new Long(0), rowId, 4);

                    // Inserted with StockItemID 0. The link is filled in once the stock item
                    // exists.
                    saveStatement = " insert into tblTransferOrderItem" +
                                    "   (TransferOrderID,"+
                                    "    ItemID,"+
                                    "    ProductID,"+
                                    "    NewProductID,"+
                                    "    OldStockItemID,"+
                                    "    StockItemID,"+
                                    "    CasesRequested,"+
                                    "    BottlesRequested,"+
                                    "    TransferReasonID,"+
                                    "    CasesTransferred,"+
                                    "    BottlesTransferred,"+
                                    "    UBCasePrice,"+
                                    "    CaseDuty,"+
                                    "    DutyElement,"+
                                    "    MiscCost,"+
                                    "    DutyPaid) values ("+
                                    transferOrderID + "," +
                                    itemID + "," +
                                    productID + "," +
                                    newProductID + "," +
                                    oldStockItemID + "," +
                                    0 + "," +
                                    casesRequested.getNumber() + "," +
                                    bottlesRequested.getNumber() + "," +
                                    transferReasonID + "," +
                                    casesTransferred.getNumber() + "," +
                                    bottlesTransferred.getNumber() + "," +
                                    ubCasePrice.getAmount() + "," +
                                    caseDuty.getAmount() + "," +
                                    dutyElement.getAmount() + "," +
                                    miscCost.getAmount() + "," +
                                    dutyPaid +")";

                    try {
                        DatabaseManager.executeUpdate("db_statement", saveStatement);
                    }
                    catch (SQLException ex) {
                        throw new Exception(ex.getMessage() +
                                            " [" + ex.getSQLState() + "] Database error code:" +
                                            ex.getErrorCode());
                    }
                    catch (Exception e) {
                        throw e;
                    }

                    //update the cases taken in the stock record
                    TransferOrderItems.updateStock(oldStockItemID, productID,
                                                   transferOrderID, itemID,
                                                   casesRequested.getNumber(),
                                                   bottlesRequested.getNumber(),
                                                   "Transfer order item added");

                    //update the cases taken in stock allocation for the
                    //item being added to from stock
                    TransferOrderItems.updateAllocationCasesTaken(warehouseID, productID, 
                                                                  getOrderPlacedDate(),
                                                                  casesRequested.getNumber(),
                                                                  bottlesRequested.getNumber());

                }
                }
                catch (Exception e) {
                    throw e;
                }

                // Runs for new and existing rows alike, after the item row is written, so itemID
                // is always set by this point.
                if ((rotationNumber != null) && !rotationNumber.trim().equals("")) {

                    casesPerPallet = 0;
                    bottlesPerCase = 0;
                    volumeOfLiquid = 0;
                    // When no new product is given, the stock item is created under the original
                    // product.
                    if (newProductID == 0) newProductID = productID;
                    query = " select CasesPerPallet,\t     " +
                            "BottlesPerCase,        " +
                            "VolumeOfLiquid " +
                            "from   tblProduct " +
                            "where  ID = " + newProductID;
                    // When the product is not found, casesPerPallet, bottlesPerCase and
                    // volumeOfLiquid stay 0.
                    try {
                        resultSet = DatabaseManager.executeQuery("db_statement", query);
                        if (resultSet.next()) {
                            casesPerPallet = resultSet.getInt(1);
                            bottlesPerCase = resultSet.getInt(2);
                            volumeOfLiquid = resultSet.getFloat(3);
                        }
                        resultSet.close();
                    }
                    catch (SQLException ex) {
                        throw new Exception(ex.getMessage() +
                                            " [" + ex.getSQLState() + "] Database error code:" +
                                            ex.getErrorCode());
                    }
                    catch (Exception e) {
                        throw e;
                    }

                    // For example, 3 cases at 12 bottles per case plus 5 loose bottles gives 41
                    // bottles.
                    totalBottlesTransferred.setNumber(casesTransferred.getNumber() * bottlesPerCase +
                                                      bottlesTransferred.getNumber());

                    RHAndDCost = new LightAmountField();
                    RHAndDCost.setAmountFormat(Params.amountFormat);

                    // A cost entered in column 12 is used as it stands. A blank or unparseable
                    // value leaves 0, which triggers the calculation below.
                    if ((((String) getValueAt(rowId, 12)) != null) &&
                        !((String) getValueAt(rowId, 12)).equals("")) {
                        try{RHAndDCost.setAmount((String) getValueAt(rowId, 12));}catch(Exception e){}
                    }
                    
                    setRHAndD = false;
                    // The cost is worked out only when none was given.
                    if (RHAndDCost.getAmount() == 0) {
                         //work out the warehouse's rhd cost
                        casesReceived = casesTransferred.getNumber();
                        if (bottlesTransferred.getNumber() > 0) casesReceived += 1;
                        rhdCost = warehouseRHDCost;
                        // Half rate applies when the liquid per case is no more than the half-rate
                        // volume. For example, 12 × 0.75 = 9 against a limit of 9 gives half rate.
                        // A limit of 0 turns half rate off.
                        if ((warehouseHalfRateVolume != 0) &&
                            (bottlesPerCase * volumeOfLiquid <= warehouseHalfRateVolume)) rhdCost = rhdCost * 0.5f;
                        // Per case: a rate of 2.00 and 5 cases gives 10.00. Any
                        // warehouseRHDCostPer other than 1 or 2 leaves the cost at 0.
                        if (warehouseRHDCostPer == 1) {
                            RHAndDCost.setAmount(rhdCost * casesReceived);
                        }
                        else if (warehouseRHDCostPer == 2) {
                            // Per pallet, charged as a fraction of a pallet. For example, 2.00 × 5
                            // / 50 cases per pallet gives 0.20.
                            RHAndDCost.setAmount(rhdCost * ((float) casesReceived / casesPerPallet));
                        }
                        // Marks the cost as calculated, so the original stock item's share is
                        // added later. A cost the user entered is never added to.
                        setRHAndD = true;
                    }
                    
                    // A non-zero key in column 4 means a stock item has already been created for
                    // this row. A new row reaches this branch only on a later save, because its
                    // key 4 was set to 0 above, so the orig values here come from the database
                    // read.
                    if ((getKeyValueAt(rowId, 4) != null) &&
                        (((Long) getKeyValueAt(rowId, 4)).longValue() != 0)
                       ) {

                        //the stock item link exists, this means that a stock item
                        //record already exists, so just update this record

                        stockItemID = ((Long) getKeyValueAt(rowId, 4)).longValue();

                        // Quoted only after the trim check above. From here on, rotationNumber is
                        // an SQL literal.
                        rotationNumber = "'" + StringManager.SQLStringFormat(rotationNumber) + "'";
                        saveStatement = " update tblStockItem set\t " +
                                        "RotationNumber = " + rotationNumber + "," +
                                        "        LandedAtWarehouseDate = " + landedAtWarehouseDate.getDBDate() + "," +
                                        "        RHAndDCost = " + RHAndDCost.getAmount() + " " +
                                        "where\t ID = " + stockItemID;

                        // Only the rotation number, landed date and cost are updated here. The
                        // quantities move by the change in the transferred amounts. For example,
                        // going from 5 to 7 cases passes -2 to updateStock and +2 to
                        // updateAllocationCasesTaken.
                        try {
                            DatabaseManager.executeUpdate("db_statement", saveStatement);
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() +
                                                " [" + ex.getSQLState() + "] Database error code:" +
                                                ex.getErrorCode());
                        }
                        catch (Exception e) {
                            throw e;
                        }

                        //update the cases taken in the stock record
                        TransferOrderItems.updateStock(stockItemID, newProductID,
                                                       transferOrderID, itemID,
                                                       (casesTransferred.getNumber() - origCasesTransferred.getNumber()) * -1,
                                                       (bottlesTransferred.getNumber() - origBottlesTransferred.getNumber()) * -1,
                                                       "Transfer order item updated");

                        //update the cases taken in stock allocation for the item
                        //being removed from stock
                        TransferOrderItems.updateAllocationCasesTaken(warehouseID, newProductID, 
                                                                      getOrderPlacedDate(),
                                                                      casesTransferred.getNumber() - origCasesTransferred.getNumber(),
                                                                      bottlesTransferred.getNumber() - origBottlesTransferred.getNumber());

                    }
                    else {

                        //a new stock item needs to be created

                        if (landedAtWarehouseDate.getText().equals("")) throw new Exception("Please enter a landed at warehouse date");
                        // A new stock item is not created with zero quantity.
                        if ((casesTransferred.getNumber() == 0) && (bottlesTransferred.getNumber() == 0)) throw new Exception("Please enter a number of cases &/or bottles transferred");

                        rotationNumber = "'" + StringManager.SQLStringFormat(rotationNumber) + "'";

                        //check the rotation number
                        exists = false;
                        // Checked against every stock item, regardless of warehouse or product.
                        query = " select 0 " +
                                "from   tblStockItem " +
                                "where  RotationNumber = " + rotationNumber;
                        try {
                            resultSet = DatabaseManager.executeQuery("db_statement", query);
                            if (resultSet.next()) {
                                exists = true;
                            }
                            resultSet.close();
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() +
                                                " [" + ex.getSQLState() + "] Database error code:" +
                                                ex.getErrorCode());
                        }
                        catch (Exception e) {
                            throw e;
                        }

                        if (exists) {
                            // The user may go ahead with a duplicate rotation number.
                            option = JOptionPane.showConfirmDialog(parentFrame,
                                         "Rotation number " + rotationNumber + " already exists" +
                                         ", do you want to continue?",
                                         "Duplicate Rotation Number",
                                         JOptionPane.YES_NO_OPTION,
                                         JOptionPane.QUESTION_MESSAGE);
                            // 1 is the No answer for YES_NO_OPTION. The rotation cell is cleared
                            // and the whole save stops here. Rows after this one are not
                            // processed, while this row's item record and all earlier rows stay
                            // written.
                            if (option == 1) {
                                setValueAt("", rowId, 9);
                                return;
                            }
                        }

                        // Reset so that a lookup that finds nothing saves 0, not the previous
                        // row's ID.
                        stockID = 0;
                        stockItemID = 0;
                        purchaseOrderID = 0;
                        purchaseOrderItemID = 0;

                        //get the stock id
                        query = " select ID " +
                                "from   tblStock " +
                                "where  WarehouseID = " + warehouseID + " and " +
                                "   ProductID = " + newProductID;
                        try {
                            resultSet = DatabaseManager.executeQuery("db_statement", query);
                            if (resultSet.next()) {
                                stockID = resultSet.getLong(1);
                            }
                            resultSet.close();
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() +
                                                " [" + ex.getSQLState() + "] Database error code:" +
                                                ex.getErrorCode());
                        }
                        catch (Exception e) {
                            throw e;
                        }

                        // When the warehouse has no stock record for the product, an empty one is
                        // made, so the new stock item has a parent. Its quantities start at 0, and
                        // the update further down adds the transfer to them.
                        if (stockID == 0) {

                            //then add it into the stock table
                            try {
                                stockID = (int) IDGenerator.getID("tblStock","ID");
                                saveStatement = " insert into tblStock" +
                                   "   (ID,"+
                                   "    ProductID,"+
                                   "    WarehouseID,"+
                                   "    WholeCases,"+
                                   "    LooseBottles,"+
                                   "    TotalBottles,"+
                                   "    WholeCasesFrozen,"+
                                   "    LooseBottlesFrozen,"+
                                   "    TotalBottlesFrozen) values ("+
                                   stockID + "," +
                                   newProductID + "," +
                                   warehouseID + "," +
                                   0 + "," +
                                   0 + "," +
                                   0 + "," +
                                   0 + "," +
                                   0 + "," +
                                   0 + ")";
                                DatabaseManager.executeUpdate("db_statement", saveStatement);
                            }
                            catch (SQLException ex) {
                                 throw new Exception(ex.getMessage() +
                                                     " [" + ex.getSQLState() + "] Database error code:" +
                                                     ex.getErrorCode());
                            }
                            catch (Exception e) {
                                 throw e;
                            }

                        }

                        //get the data required from the original stock item record
                        query = " select PurchaseOrderID,        " +
                                "PurchaseOrderItemID,        " +
                                "RHAndDCost,        " +
                                "TotalBottlesLanded " +
                                "from\t tblStockItem " +
                                "where\t ID = " + oldStockItemID;
                        // The original stock item supplies the purchase order links and the landed
                        // cost that is shared out. If it is not found, the links stay 0 and
                        // nothing is added to the cost.
                        try {
                            resultSet = DatabaseManager.executeQuery("db_statement", query);
                            if (resultSet.next()) {
                                purchaseOrderID = resultSet.getLong(1);
                                purchaseOrderItemID = resultSet.getLong(2);
                                RHAndD = resultSet.getFloat(3);
                                bottlesLanded = resultSet.getInt(4);

                                // The share is the landed cost scaled by the cases received over
                                // the cases landed. For example, a cost of 60.00 over 120 bottles
                                // at 12 bottles per case is 10 cases landed. Receiving 5 cases
                                // gives a share of 30.00. When nothing was landed, the full cost
                                // is kept.
                                casesLanded = (float) bottlesLanded / bottlesPerCase;
                                casesReceived = casesTransferred.getNumber();
                                if (bottlesTransferred.getNumber() > 0) casesReceived += 1;

                                if (casesLanded != 0)
                                    RHAndD = RHAndD *
                                             (casesReceived / casesLanded);

                                //add the original stock item's share of the RHD cost
                                //to the warehouse's RHD cost
                                if (setRHAndD) RHAndDCost.setAmount(RHAndDCost.getAmount() + RHAndD);
                            }
                            resultSet.close();
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() +
                                                " [" + ex.getSQLState() + "] Database error code:" +
                                                ex.getErrorCode());
                        }
                        catch (Exception e) {
                            throw e;
                        }

                        try {
                            // The ID is linked onto the item row and into key column 4 before the
                            // stock item is inserted. A later save of this row then takes the
                            // update branch instead of creating a second stock item.
                            stockItemID = IDGenerator.getID("tblStockItem", "ID");

                            setKeyValueAt(new Long(stockItemID), rowId, 4);

                            //update the transfer order item so that the stock link exists
                            saveStatement = " update tblTransferOrderItem set" +
                                            "    StockItemID = " + stockItemID + " " +
                                            "where  TransferOrderID = " + transferOrderID + " and" +
                                            "    ItemID = " + itemID;
                            DatabaseManager.executeUpdate("db_statement", saveStatement);
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() +
                                                " [" + ex.getSQLState() + "] Database error code:" +
                                                ex.getErrorCode());
                        }
                        catch (Exception e) {
                            throw e;
                        }

                        // TransferStockItemID records the source stock item. The new item starts
                        // unfrozen, and its landed, current and total quantities all equal the
                        // amount transferred.
                        saveStatement = " insert into tblStockItem" +
                           "   (ID,"+
                           "    StockID,"+
                           "    PurchaseOrderID,"+
                           "    PurchaseOrderItemID,"+
                           "    RotationNumber,"+
                           "    LandedAtWarehouseDate,"+
                           "    TotalBottlesLanded,"+
                           "    WholeCases,"+
                           "    LooseBottles,"+
                           "    TotalBottles,"+
                           "    RHAndDCost,"+
                           "    DutyPaid,"+
                           "    Frozen,"+
                           "    TransferStockItemID) values ("+
                           stockItemID + "," +
                           stockID + "," +
                           purchaseOrderID + "," +
                           purchaseOrderItemID + "," +
                           rotationNumber + "," +
                           landedAtWarehouseDate.getDBDate() + "," +
                           totalBottlesTransferred.getNumber() + "," +
                           casesTransferred.getNumber() + "," +
                           bottlesTransferred.getNumber() + "," +
                           totalBottlesTransferred.getNumber() + "," +
                           RHAndDCost.getAmount() + "," +
                           dutyPaid + "," +
                           "'F'" + "," +
                           oldStockItemID + ")";
                        try {
                            DatabaseManager.executeUpdate("db_statement", saveStatement);
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() +
                                                " [" + ex.getSQLState() + "] Database error code:" +
                                                ex.getErrorCode());
                        }
                        catch (Exception e) {
                            throw e;
                        }

                        //get the old stock quantities, then add the number of
                        //cases & bottles transferred to the stock quantity
                        stockCases = 0;
                        stockLooseBottles = 0;
                        stockTotalBottles = 0;
                        query = " select WholeCases,\t " +
                                "LooseBottles,\t " +
                                "TotalBottles " +
                                "from   tblStock " +
                                "where\t ID = " + stockID;
                        resultSet3 = DatabaseManager.executeQuery("db_statement3", query);
                        if (resultSet3.next()) {
                            stockCases = resultSet3.getInt(1);
                            stockLooseBottles = resultSet3.getInt(2);
                            stockTotalBottles = resultSet3.getInt(3);
                        }
                        resultSet3.close();
                        // The quantities are added to in SQL, not overwritten with the values read
                        // above.
                        saveStatement = " update tblStock set\t " +
                                        "WholeCases = WholeCases + " + casesTransferred.getNumber() + "," +
                                        "\t LooseBottles = LooseBottles + " + bottlesTransferred.getNumber() + "," +
                                        "\t TotalBottles = TotalBottles + " + totalBottlesTransferred.getNumber() + " " +
                                        "where\t ID = " + stockID;
                        try {
                            DatabaseManager.executeUpdate("db_statement", saveStatement);
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() +
                                                " [" + ex.getSQLState() + "] Database error code:" +
                                                ex.getErrorCode());
                        }
                        catch (Exception e) {
                            throw e;
                        }

                        //add a row to the stock audit trail
                        //get the new stock and stock item quantities
                        stockItemCasesNew = 0;
                        stockItemLooseBottlesNew = 0;
                        stockItemTotalBottlesNew = 0;
                        stockCasesNew = 0;
                        stockLooseBottlesNew = 0;
                        stockTotalBottlesNew = 0;
                        query = " select tblStockItem.WholeCases,\t " +
                                "tblStockItem.LooseBottles,\t " +
                                "tblStockItem.TotalBottles,\t " +
                                "tblStock.WholeCases,\t " +
                                "tblStock.LooseBottles,\t " +
                                "tblStock.TotalBottles " +
                                "from   tblStockItem,\t " +
                                "tblStock " +
                                "where  tblStock.ID = tblStockItem.StockID and " +
                                "   tblStockItem.ID = " + stockItemID;
                        resultSet3 = DatabaseManager.executeQuery("db_statement3", query);
                        if (resultSet3.next()) {
                            stockItemCasesNew = resultSet3.getInt(1);
                            stockItemLooseBottlesNew = resultSet3.getInt(2);
                            stockItemTotalBottlesNew = resultSet3.getInt(3);
                            stockCasesNew = resultSet3.getInt(4);
                            stockLooseBottlesNew = resultSet3.getInt(5);
                            stockTotalBottlesNew = resultSet3.getInt(6);
                        }
                        resultSet3.close();
                        stockAuditTrailID = IDGenerator.getID("tblStockAuditTrail","ID");
                        entryDateTime = new LightDateTimeField();
                        entryDateTime.setDisplayFormat(Params.dateTimeFormat,
                                                       Params.dateDelimiter,
                                                       Params.timeDelimiter,
                                                       Params.dateTimeDBFormat);
                        // The audit time comes from Params.getCurrentTime().
                        entryDateTime.setDateTime(Params.getCurrentTime());
                        saveStatement = " insert into tblStockAuditTrail" +
                                        "\t(ID," +
                                        "\t EntryDateTime," +
                                        "\t Description," +
                                        "\t StockItemID," +
                                        "\t TransferOrderID," +
                                        "\t TransferOrderItemID," +
                                        "\t StockItemCasesOld," +
                                        "\t StockItemLooseBottlesOld," +
                                        "\t StockItemTotalBottlesOld," +
                                        "\t StockCasesOld," +
                                        "\t StockLooseBottlesOld," +
                                        "\t StockTotalBottlesOld," +
                                        "\t StockItemCasesNew," +
                                        "\t StockItemLooseBottlesNew," +
                                        "\t StockItemTotalBottlesNew," +
                                        "\t StockCasesNew," +
                                        "\t StockLooseBottlesNew," +
                                        "\t StockTotalBottlesNew) values (" +
                                        stockAuditTrailID + "," +
                                        entryDateTime.getDBDateTime() + "," +
                                        "'Transfer order item added'," +
                                        stockItemID + "," +
                                        transferOrderID + "," +
                                        itemID + "," +
                                        0 + "," +
                                        0 + "," +
                                        0 + "," +
                                        stockCases + "," +
                                        stockLooseBottles + "," +
                                        stockTotalBottles + "," +
                                        stockItemCasesNew + "," +
                                        stockItemLooseBottlesNew + "," +
                                        stockItemTotalBottlesNew + "," +
                                        stockCasesNew + "," +
                                        stockLooseBottlesNew + "," +
                                        stockTotalBottlesNew + ")";
                        try {
                            DatabaseManager.executeUpdate("db_statement", saveStatement);
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() +
                                                " [" + ex.getSQLState() + "] Database error code:" +
                                                ex.getErrorCode());
                        }
                        catch (Exception e) {
                            throw e;
                        }

                    }

                    // The final cost is written back into column 12. Because it is then non-zero,
                    // a later save of this row uses it as entered and does not recalculate it or
                    // add the original stock item's share again.
                    setValueAt(RHAndDCost.getText(), rowId, 12);

                } //end of "if ((rotationNumber != null) && !rotationNumber.trim().equals(""))... "

            } //end of "for (int row = 0; row < modifiedRows.size(); row++) {..."

            // Reached only when every modified row has been saved.
            modifiedRows = new Vector<Integer>();

        }
    }

    private JFrame parentFrame;
    /**
     * Used in every where clause on tblTransferOrderItem.
     */
    private long transferOrderID;
    private long warehouseID;
    /**
     * The rate charged per case or per pallet, as set by warehouseRHDCostPer.
     */
    private float warehouseRHDCost = 0f;
    private int warehouseRHDCostPer = 0; //1=per case ; 2=per pallet
    /**
     * 0 means half rate never applies.
     */
    private float warehouseHalfRateVolume = 0f;
    /**
     * Required only when a new stock item has to be created. It is also written on every update of
     * an existing stock item.
     */
    private LightDateField landedAtWarehouseDate;

}
