package com.welrira.axiom;
import com.welrira.textfields.DateField;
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
 * Panel listing the items of one sales order. It can re-land an item's stock into the warehouse.
 */
class SalesOrderItems extends JPanel {
    private static JFrame parentFrame;
    
    private long salesOrderID;
    private long warehouseID;
    private SalesOrderItemModel salesOrderItemModel = new SalesOrderItemModel();
    private int sortColumn = 0;
    private String sortDirection = "asc";
    private boolean relandStock = false;
    private int selectedRow;
    
    // re-land a line of a sales order, together with associated stock level adjustments
    private void reLandStock(int salesOrderItemID, 
                             long origStockItemID,
                             long productID,
                             String rotationNumber,
                             DateField landedAtWarehouseDate,
                             int wholeCases, 
                             int looseBottles,
                             String dutyPaid,
                             float reLandedDutyAmount,
                             LightDateField bestBeforeDate) throws Exception {
        
        // These defaults are used when a lookup below finds no row.
        long stockID = 0;
        long purchaseOrderID = 0;
        int purchaseOrderItemID = 0;
        int bottlesPerCase = 0;
        int casesPerPallet = 0;
        float volumeOfLiquid = 0;
        int totalBottles = 0;
        long supplierID = 0;
        float caseVolume = 0;
        float warehouseRHAndDCost = 0;
        int warehouseRHAndDPerCaseOrPallette = 0;
        float halfRateVolume = 0;
        LightAmountField RHAndDCost = new LightAmountField();
        RHAndDCost.setAmountFormat(Params.amountFormat);

        // Wraps the escaped rotation number in quotes so it can be put straight into the insert as
        // a string literal. dutyPaid is put in as it stands, so the caller must pass a ready SQL
        // literal.
        rotationNumber = "'"+StringManager.SQLStringFormat(rotationNumber)+"'";
        LightDateField today = new LightDateField();
        today.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
        today.setDate(Params.getCurrentDate());
        
        try {
            String query = " select BottlesPerCase,"+
                           "	     CasesPerPallet,"+
                           "        VolumeOfLiquid,"+
                           "        SupplierID "+
                           "from   tblProduct "+
                           "where  ID = "+productID;
            
            // If no product row is found, the bottle and pallet counts, the volume and the
            // supplier all stay 0.
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
            if (resultSet.next()) {
                bottlesPerCase   = resultSet.getInt(1);
                casesPerPallet    = resultSet.getInt(2);
                volumeOfLiquid = resultSet.getFloat(3);
                supplierID = resultSet.getLong(4);
            }
            resultSet.close();
            
            // For example, 3 cases at 12 per case plus 4 loose bottles gives 40 bottles.
            totalBottles = (wholeCases * bottlesPerCase) + looseBottles;
            // Liquid per case, compared with the warehouse half-rate volume. For example, 0.75 per
            // bottle times 12 gives 9.0.
            caseVolume = volumeOfLiquid * bottlesPerCase;
            
            query = " select StockID,"+
                    "	     PurchaseOrderID,"+
                    "	     PurchaseOrderItemID "+
                    "from   tblStockItem "+
                    "where  ID = "+origStockItemID;
            
            resultSet = DatabaseManager.executeQuery("db_statement",query);
            if (resultSet.next()) {
                stockID = resultSet.getLong(1);
                purchaseOrderID = resultSet.getLong(2);
                purchaseOrderItemID = resultSet.getInt(3);
            }
            resultSet.close();
            
            // Only the first row is used. SupplierID descending puts a rate for this supplier
            // ahead of a SupplierID 0 rate, and EffectiveDate descending then picks the latest
            // rate already in force. Where null SupplierID rows sort depends on the database.
            query = " select tblWarehouseRHD.Cost," +
                    "        tblWarehouseRHD.CostPer,"+
                    "        tblWarehouse.HalfRateVolume "+
                    "from   tblWarehouseRHD, "+
                    "       tblWarehouse "+
                    "where  tblWarehouse.ID = tblWarehouseRHD.WarehouseID "+
                    "and    tblWarehouse.ID = "+warehouseID+
                    " and    (tblWarehouseRHD.SupplierID is null or tblWarehouseRHD.SupplierID = 0 or tblWarehouseRHD.SupplierID = "+supplierID+") "+
                    "and    tblWarehouseRHD.EffectiveDate <= "+today.getDBQueryDate()+
                    " order by tblWarehouseRHD.SupplierID desc, tblWarehouseRHD.EffectiveDate desc";

            resultSet = DatabaseManager.executeQuery("db_statement",query);
            if (resultSet.next()) {
                warehouseRHAndDCost                  = resultSet.getFloat(1);
                warehouseRHAndDPerCaseOrPallette = resultSet.getInt(2);
                halfRateVolume                       = resultSet.getFloat(3);
                // A HalfRateVolume of 0 turns the half rate off. Otherwise a case whose liquid
                // volume is at or below it pays half. A cost of 2.00 with a case volume of 9.0 and
                // a half-rate volume of 9.0 gives 1.00.
                if (halfRateVolume != 0) {
                    if (caseVolume <= halfRateVolume) warehouseRHAndDCost = warehouseRHAndDCost * 0.5F;
                }
            }
            resultSet.close();
            
            // These stock levels are read before tblStock is updated below and become the "Old"
            // figures in the audit trail. Moving this read after the update would make the old and
            // new figures the same.
            int stockCases = 0;
            int stockLooseBottles = 0;
            int stockTotalBottles = 0;

            query = " select WholeCases,"+
                    "	     LooseBottles,"+
                    "	     TotalBottles "+
                    "from   tblStock "+
                    "where  ID = "+stockID;
            
            ResultSet resultSet3 = DatabaseManager.executeQuery("db_statement3",query);
            if (resultSet3.next()) {
                stockCases = resultSet3.getInt(1); // whole cases
                stockLooseBottles = resultSet3.getInt(2); // loose bottles
                stockTotalBottles = resultSet3.getInt(3); // total bottles
            }
            resultSet3.close();
            
            // The re-landed quantity goes into a new tblStockItem row under the same stock,
            // purchase order and purchase order item as the original item. The original item row
            // is not changed.
            long stockItemID = IDGenerator.getID("tblStockItem","ID");
            
            // CostPer 1 charges per whole case and 2 charges per fraction of a pallet. Loose
            // bottles are never charged. Any other CostPer leaves RHAndDCost unset. Per pallet, a
            // cost of 50 for 30 cases at 60 cases per pallet gives 25.
            if (warehouseRHAndDPerCaseOrPallette == 1) RHAndDCost.setAmount(warehouseRHAndDCost*wholeCases); // per case
            if (warehouseRHAndDPerCaseOrPallette == 2) RHAndDCost.setAmount(warehouseRHAndDCost*((float)wholeCases/(float)casesPerPallet)); // per pallet
            
            String saveStatement = " insert into tblStockItem"+
                                   "	(ID,"+
                                   "	 StockID,"+
                                   "	 PurchaseOrderID,"+
                                   "	 PurchaseOrderItemID,"+
                                   "	 RotationNumber,"+
                                   "	 LandedAtWarehouseDate,"+
                                   "	 TotalBottlesLanded,"+
                                   "	 WholeCases,"+
                                   "	 LooseBottles,"+
                                   "	 TotalBottles,"+
                                   "	 RHAndDCost,"+
                                   "	 DutyPaid,"+
                                   "	 Frozen,"+
                                   "    BestBeforeDate) values ("+
                                   stockItemID+","+
                                   stockID+","+
                                   purchaseOrderID+","+
                                   purchaseOrderItemID+","+
                                   rotationNumber+","+
                                   landedAtWarehouseDate.getDBDate()+","+
                                   totalBottles+","+
                                   wholeCases+","+
                                   looseBottles+","+
                                   totalBottles+","+
                                   RHAndDCost.getAmount()+","+
                                   dutyPaid+","+
                                   "'F',"+
                                   bestBeforeDate.getDBDate()+")";
            
            DatabaseManager.executeUpdate("db_statement",saveStatement);

            saveStatement = " update tblStock "+
                            "set    WholeCases = WholeCases + "+wholeCases+","+
                            "	     LooseBottles = LooseBottles + "+looseBottles+","+
                            "	     TotalBottles = TotalBottles + "+totalBottles+" "+
                            "where  ID = "+stockID;
            
            DatabaseManager.executeUpdate("db_statement",saveStatement);
            
            saveStatement = " insert into tblReLandedHistory  "+
                            " (SalesOrderID,  "+
                            "  SalesOrderItemID,  "+
                            "  ReLandedStockItemID,  "+
                            "  CasesReLanded,  "+
                            "  BottlesReLanded) values ("+
                            salesOrderID+","+
                            salesOrderItemID+","+
                            stockItemID+","+
                            wholeCases+","+
                            looseBottles+")";
            
            DatabaseManager.executeUpdate("db_statement",saveStatement);
            
            int stockItemCasesNew = 0;
            int stockItemLooseBottlesNew = 0;
            int stockItemTotalBottlesNew = 0;

            int stockCasesNew = 0;
            int stockLooseBottlesNew = 0;
            int stockTotalBottlesNew = 0;

            // Reads back the new item and its stock totals after the insert and update, so the
            // audit row records the levels as stored.
            query = " select tblStockItem.WholeCases,"+
                    "	     tblStockItem.LooseBottles,"+
                    "	     tblStockItem.TotalBottles,"+
                    "	     tblStock.WholeCases,"+
                    "	     tblStock.LooseBottles,"+
                    "	     tblStock.TotalBottles "+
                    "from   tblStockItem,"+
                    "	     tblStock "+
                    "where  tblStock.ID = tblStockItem.StockID "+
                    "and    tblStockItem.ID = "+stockItemID;

            resultSet3 = DatabaseManager.executeQuery("db_statement3",query);
            if (resultSet3.next()) {
                stockItemCasesNew      = resultSet3.getInt(1); // whole cases
                stockItemLooseBottlesNew = resultSet3.getInt(2); // loose bottles
                stockItemTotalBottlesNew   = resultSet3.getInt(3); // total bottles
                stockCasesNew          = resultSet3.getInt(4); // whole cases
                stockLooseBottlesNew     = resultSet3.getInt(5); // loose bottles
                stockTotalBottlesNew       = resultSet3.getInt(6); // total bottles
            }
            resultSet3.close();
            
            long stockAuditTrailID = IDGenerator.getID("tblStockAuditTrail","ID");
            
            LightDateTimeField entryDateTime = new LightDateTimeField();
            entryDateTime.setDisplayFormat(Params.dateTimeFormat,Params.dateDelimiter,Params.timeDelimiter,Params.dateTimeDBFormat);
            entryDateTime.setDateTime(Params.getCurrentTime());
            
            // The item is new, so its old case and bottle figures are written as 0. SalesOrderID
            // and SalesOrderItemID are also written as 0 here, while tblReLandedHistory above
            // carries the real sales order link.
            saveStatement = " insert into tblStockAuditTrail"+
                            "	(ID,"+
                            "	 EntryDateTime,"+
                            "	 Description,"+
                            "	 StockItemID,"+
                            "	 SalesOrderID,"+
                            "	 SalesOrderItemID,"+
                            "	 StockItemCasesOld,"+
                            "	 StockItemLooseBottlesOld,"+
                            "	 StockItemTotalBottlesOld,"+
                            "	 StockCasesOld,"+
                            "	 StockLooseBottlesOld,"+
                            "	 StockTotalBottlesOld,"+
                            "	 StockItemCasesNew,"+
                            "	 StockItemLooseBottlesNew,"+
                            "	 StockItemTotalBottlesNew,"+
                            "	 StockCasesNew,"+
                            "	 StockLooseBottlesNew,"+
                            "	 StockTotalBottlesNew) values ("+
                            stockAuditTrailID+","+
                            entryDateTime.getDBDateTime()+","+
                            "'Sales order item re-landed',"+
                            stockItemID+","+
                            0+","+
                            0+","+
                            0+","+
                            0+","+
                            0+","+
                            stockCases+","+
                            stockLooseBottles+","+
                            stockTotalBottles+","+
                            stockItemCasesNew+","+
                            stockItemLooseBottlesNew+","+
                            stockItemTotalBottlesNew+","+
                            stockCasesNew+","+
                            stockLooseBottlesNew+","+
                            stockTotalBottlesNew+")";
            
            DatabaseManager.executeUpdate("db_statement",saveStatement);
            
            // The new item holds only what was re-landed, so it is already finished when that was
            // zero bottles.
            if (stockItemTotalBottlesNew == 0) {
                LightDateField finishedDate = new LightDateField();
                finishedDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
                finishedDate.setDate(Params.getCurrentDate());
                
                saveStatement = " update tblStockItem "+
                                "set    FinishedDate = "+finishedDate.getDBDate()+" "+
                                "where  ID = "+stockItemID;
                
                DatabaseManager.executeUpdate("db_statement",saveStatement);
            }
            
            LightNumberField casesOrdered = new LightNumberField();
            LightNumberField bottlesOrdered = new LightNumberField();
            LightAmountField totalCasesReLanded = new LightAmountField();
            
            // A cell that cannot be read as a number is ignored and leaves the field at its
            // default value.
            try {casesOrdered.setNumber((String)salesOrderItemModel.getValueAt(selectedRow,4));} catch (Exception ex) {}
            try {bottlesOrdered.setNumber((String)salesOrderItemModel.getValueAt(selectedRow,5));} catch (Exception ex) {}
            
            casesOrdered.setNumber(casesOrdered.getNumber() - wholeCases);
            bottlesOrdered.setNumber(bottlesOrdered.getNumber() - looseBottles);

            // Borrows whole cases until the bottle count is no longer negative, so the ordered
            // quantity stays a valid cases-plus-bottles pair. With 12 per case, 5 cases 2 bottles
            // less a re-landing of 1 case 8 bottles gives 4 cases and -6 bottles, which becomes 3
            // cases and 6 bottles. The loop ends only if bottlesPerCase is above zero.
            if (bottlesOrdered.getNumber() < 0) {
                while (bottlesOrdered.getNumber() < 0) {
                    bottlesOrdered.setNumber(bottlesOrdered.getNumber() + bottlesPerCase);
                    casesOrdered.setNumber(casesOrdered.getNumber() - 1);
                }
            }
            
            // Key columns 3 and 4 hold running totals of bottles re-landed and re-landed duty for
            // this line. Each re-landing adds to them rather than replacing them.
            int totalBottlesReLanded = ((Integer)salesOrderItemModel.getKeyValueAt(selectedRow,3)).intValue();
            totalBottlesReLanded += totalBottles;
            salesOrderItemModel.setKeyValueAt(new Integer(totalBottlesReLanded),selectedRow,3);
            
            float totalReLandedDutyAmount = ((Float)salesOrderItemModel.getKeyValueAt(selectedRow,4)).floatValue();
            totalReLandedDutyAmount += reLandedDutyAmount;
            salesOrderItemModel.setKeyValueAt(new Float(totalReLandedDutyAmount),selectedRow,4);
            
            // Converts the running bottle total to cases for column 14, e.g. 30 bottles at 12 per
            // case shows 2.5.
            totalCasesReLanded.setAmount((float)totalBottlesReLanded / (float)bottlesPerCase );
            
            // relandStock is true only while these cells are set, and is cleared straight after.
            relandStock = true;
            // The ordered cases and bottles are reduced only when this parameter is on. The
            // re-landed case count in column 14 is always updated.
            if (Params.removeReLandedStockFromSalesOrder) {
                salesOrderItemModel.setValueAt(casesOrdered.getText(),selectedRow,4);
                salesOrderItemModel.setValueAt(bottlesOrdered.getText(),selectedRow,5);
            }
            salesOrderItemModel.setValueAt(totalCasesReLanded.getText(),selectedRow,14);
            relandStock = false;
            
            // Commit happens only after the item model and the order are saved. Any exception
            // before it triggers a rollback, so the stock, history and audit rows are kept only
            // when the whole re-landing succeeds.
            salesOrderItemModel.save(false);
            
            saveSalesOrder();
            
            DatabaseManager.commit("db");
        }
        catch (SQLException ex) {
            // A failing rollback is ignored so that the original database error, with its SQL
            // state and code, is the one reported.
            try{DatabaseManager.rollback("db");}catch (Exception ex2){}
            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
        }
        catch (Exception ex) {try{DatabaseManager.rollback("db");}catch (Exception ex2){} throw ex;}
    }
    
    public void checkBackOrderItems() throws Exception {
        salesOrderItemModel.checkBackOrderItems();
    }
    
    public boolean checkProducts() throws Exception {
       return salesOrderItemModel.checkProducts();
    }
    
    /**
     * Table model that pages the order's items in sets of numRecordSetRows.
     */
    class SalesOrderItemModel extends AbstractTableModel {
        String query;
        String countQuery;
        ResultSet resultSet;
        String[] columnNames = {"<html><div align=center><small>Product<br>Code</small></div></html>",
                                "<html><div align=center><small>Product Name</small></div></html>",
                                "<html><div align=center><small>Rotation</small></div></html>",
                                "<html><div align=center><small>Best Before</small></div></html>",
                                "<html><div align=center><small>Cases<br>Ordered</small></div></html>",
                                "<html><div align=center><small>Bottles<br>Ordered</small></div></html>",
                                "<html><div align=center><small>Case<br>Price</small></div></html>",
                                "<html><div align=center><small>Case<br>Duty</small></div></html>",
                                "<html><div align=center><small>Duty<br>Element</small></div></html>",
                                "<html><div align=center><small>Total<br>Price</small></div></html>",
                                "<html><div align=center><small>Total<br>Duty</small></div></html>",
                                "<html><div align=center><small>Duty<br>Element</small></div></html>",
                                "<html><div align=center><small>Total Net<br>of Duty</small></div></html>",
                                "<html><div align=center><small>Cases<br>Remaining</small></div></html>",
                                "<html><div align=center><small>Cases<br>Re-Landed</small></div></html>",
                                "<html><div align=center><small>Net Cases<br>Ordered</small></div></html>"};
        /**
         * rows holds the shown cell values and keys holds the hidden values for the same row
         * index. Both are rebuilt, together with modifiedRows, on every page load.
         */
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
        Vector<Integer> modifiedRows = new Vector<Integer>();
        // paging flags
        boolean endOfRecords = false;
        int firstRecordSetRow = 1;
        int lastRecordSetRow = 0;
        int numRecords = 0;
        int numCurrentSetRows = 0;
        /**
         * Page size for nextRecordSet and previousRecordSet.
         */
        int numRecordSetRows = 500;

        public SalesOrderItemModel() {
        }
        
        public void executeQuery() throws Exception {
            String whereClause = null;
            query = " select tblSalesOrderItem.ItemID,"+
                    "	 tblSalesOrderItem.ProductID,"+
                    "	 tblSalesOrderItem.StockItemID,"+
                    "	 tblProduct.ProductCode,"+
                    "	 tblProduct.ProductName,"+
                    "	 tblProduct.BottlesPerCase,"+
                    "	 tblStockItem.RotationNumber,"+
                    "	 tblStockItem.BestBeforeDate,"+
                    "	 tblSalesOrderItem.CasesOrdered,"+
                    "	 tblSalesOrderItem.BottlesOrdered,"+
                    "	 tblSalesOrderItem.UnitCost,"+
                    "	 tblSalesOrderItem.UnitPrice,"+
                    "	 tblSalesOrderItem.UnitProductDuty,"+
                    "	 tblSalesOrderItem.UnitDuty,"+
                    "	 tblSalesOrderItem.TotalCost,"+
                    "	 tblSalesOrderItem.TotalPrice,"+
                    "	 tblSalesOrderItem.TotalProductDuty,"+
                    "	 tblSalesOrderItem.TotalDuty,"+
                    "	 tblSalesOrderItem.TotalNetOfDuty,"+
                    "	 tblStockItem.WholeCases,"+
                    "	 tblSalesOrderItem.TotalBottlesReLanded,"+
                    "	 tblSalesOrderItem.NetTotalBottlesOrdered,"+
                    "	 tblSalesOrderItem.ReLandedDutyAmount from   (tblSalesOrderItem left join tblProduct on"+
                    "	 tblProduct.ID = tblSalesOrderItem.ProductID) left join tblStockItem on"+
                    "	 tblStockItem.ID = tblSalesOrderItem.StockItemID where"+
                    "	 tblSalesOrderItem.SalesOrderID = "+salesOrderID;
                    
            // Uses the same joins and filter as query, so numRecords counts exactly the rows that
            // can be paged through.
            countQuery = " select count(*)"+
                         " from   (tblSalesOrderItem left join tblProduct on"+
                         "     tblProduct.ID = tblSalesOrderItem.ProductID) left join tblStockItem on"+
                         "     tblStockItem.ID = tblSalesOrderItem.StockItemID where "+
                         " tblSalesOrderItem.SalesOrderID = "+salesOrderID;
                    
            // sortColumn matches the column positions in columnNames, 0 to 15. Any other value
            // leaves the query unsorted. sortDirection is appended as it stands.
            if (sortColumn == 0) query += " order by tblProduct.ProductCode "+sortDirection;
            if (sortColumn == 1) query += " order by tblProduct.ProductName "+sortDirection;
            if (sortColumn == 2) query += " order by tblStockItem.RotationNumber "+sortDirection;
            if (sortColumn == 3) query += " order by tblStockItem.BestBeforeDate "+sortDirection;
            if (sortColumn == 4) query += " order by tblSalesOrderItem.CasesOrdered "+sortDirection;
            if (sortColumn == 5) query += " order by tblSalesOrderItem.BottlesOrdered "+sortDirection;
            if (sortColumn == 6) query += " order by tblSalesOrderItem.UnitPrice "+sortDirection;
            if (sortColumn == 7) query += " order by tblSalesOrderItem.UnitProductDuty "+sortDirection;
            if (sortColumn == 8) query += " order by tblSalesOrderItem.UnitDuty "+sortDirection;
            if (sortColumn == 9) query += " order by tblSalesOrderItem.TotalPrice "+sortDirection;
            if (sortColumn == 10) query += " order by tblSalesOrderItem.TotalProductDuty "+sortDirection;
            if (sortColumn == 11) query += " order by tblSalesOrderItem.TotalDuty "+sortDirection;
            if (sortColumn == 12) query += " order by tblSalesOrderItem.TotalNetOfDuty "+sortDirection;
            if (sortColumn == 13) query += " order by tblStockItem.WholeCases "+sortDirection;
            if (sortColumn == 14) query += " order by tblSalesOrderItem.TotalBottlesReLanded "+sortDirection;
            if (sortColumn == 15) query += " order by tblSalesOrderItem.NetTotalBottlesOrdered "+sortDirection;
            
            // A failed count is shown to the user but does not stop loading. numRecords then keeps
            // its previous value.
            try{getNumRecords();} catch(Exception ex) {JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);}
            // Resets paging so that nextRecordSet loads the first page.
            firstRecordSetRow = 1;
            lastRecordSetRow = 0;
            endOfRecords = false;
            try {
                nextRecordSet();
            }
            catch (Exception ex) {
                throw ex;
            }
        }

        public void getNumRecords() throws Exception {
            try {
               resultSet = DatabaseManager.executeQuery("db_statement",countQuery);
               if (resultSet.next()) {numRecords = resultSet.getInt(1);}
               resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
            }
        }

        /**
         * Re-runs the query and skips the lastRecordSetRow rows already paged past. With
         * lastRecordSetRow 500, it makes 500 calls to next() and the page starts at row 501. On
         * the first load lastRecordSetRow is 0 and nothing is skipped.
         */
        public void nextRecordSet() throws Exception {
            // Once the end has been reached, further calls change nothing.
            if (endOfRecords) return; // all records read
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();
            try {
               resultSet = DatabaseManager.executeQuery("db_statement",query);
            }
            catch (SQLException ex) {
               throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
            }

            if (lastRecordSetRow>0) {
               firstRecordSetRow = 1;
               while (firstRecordSetRow<=lastRecordSetRow) {
                  resultSet.next();
                  firstRecordSetRow++;
               }
            }

            try{loadRecordSet();} catch(Exception ex) {throw ex;}

            resultSet.close();
        }

        /**
         * Steps back one page from the end of the current one. If rows 501 to 1000 are shown (last
         * 1000, current 500), nothing is skipped and rows 1 to 500 are loaded. If a short last
         * page of rows 1001 to 1120 is shown, 500 rows are skipped and rows 501 to 1000 are
         * loaded.
         */
        public void previousRecordSet() throws Exception {
            // firstRecordSetRow 1 means the first page is already shown.
            if (firstRecordSetRow == 1) return; //at start of records
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();
            try {
               resultSet = DatabaseManager.executeQuery("db_statement",query);
            }
            catch (SQLException ex) {
               throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
            }
            if (firstRecordSetRow>1) {
               // Moving back means more records lie ahead, so the end flag is cleared.
               endOfRecords = false;
               firstRecordSetRow = 1;
               while (firstRecordSetRow <= (lastRecordSetRow-(numCurrentSetRows+numRecordSetRows))) {
                  resultSet.next();
                  firstRecordSetRow++;
               }
               lastRecordSetRow -= (numCurrentSetRows+numRecordSetRows);
            }
            try{loadRecordSet();} catch(Exception ex) {throw ex;}

            resultSet.close();
        }
    }
}
