/*
 * Brings the database schema and its data up to the version held in Params.databaseVersion, one
 * version at a time. checkVersion reads the stored version from the row with ID 1 of
 * tblDatabaseVersion, then calls applyDatabaseUpdate for each later version in ascending order.
 * For one version, applyDatabaseUpdate runs that version's T-SQL schema statements and
 * default-setting updates, writes the new number into tblDatabaseVersion, runs any data migration
 * the version needs, and commits the connection named "db". The data migrations are private
 * helpers that walk a result set on one named statement while running lookups and writes on other
 * named statements. Several of these helpers commit on their own. Any exception that reaches the
 * loop in checkVersion rolls back "db" and ends the loop, so no later version is attempted.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.utils.StringManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class DatabaseVersion 
{
    /**
     * Last version number read from tblDatabaseVersion, or the value from an earlier call. Because
     * it is static and checkVersion only assigns it when a row is found, a missing row leaves the
     * old value in place, which is 0 on the first call.
     */
    private static int databaseVersion = 0;
    /**
     * Character table that decryptPassword uses to reverse the old password encoding. Each
     * character's index in this string is the position used in the shift arithmetic, so changing
     * the order or length of the string changes every decoded password.
     */
    private static final String encryptSourcePassword = "K9CEPB1FH3X6JLRN7AUO2ZQD0SMTG8VW4YI5";

    /**
     * Entry point of the upgrade. If the stored version is already equal to or greater than
     * Params.databaseVersion, it reads the version row and does nothing else. Otherwise it applies
     * each missing version in ascending order, so every block in applyDatabaseUpdate sees the
     * schema left by the versions before it.
     */
    public static void checkVersion() throws Exception {

        String query = 
                " select Version from\t" +
                " tblDatabaseVersion where\t" +
                " ID = 1";

        try {

            // The version comes from the row with ID 1. Only the first column of the first row is
            // read.
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            // If the table has no row with ID 1, databaseVersion keeps its previous value, so a
            // fresh database with an empty version table is upgraded from 0. That means versions 1
            // up to the newest all run.
            if (resultSet.next()) {
                databaseVersion = resultSet.getInt(1);
            }

        } catch (SQLException ex) {
            // An SQLException is rethrown as a plain Exception whose message carries the driver
            // message, the SQL state in brackets and the vendor error code. The same format is
            // used everywhere in this class.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // Params.databaseVersion is the newest version. Adding a version means a new block in
        // applyDatabaseUpdate and raising Params.databaseVersion.
        if (databaseVersion < Params.databaseVersion) {
            // a change to the database is required

            for (int i = databaseVersion+1; i <= Params.databaseVersion; i++){
                // apply the change to the database

                try {
                    // Versions are applied strictly in sequence, for example stored 45 with
                    // Params.databaseVersion 53 runs 46, 47, … 53. The loop stops at the first
                    // version that throws, so the stored version stays at the last one that
                    // committed.
                    applyDatabaseUpdate(i);

                } catch (Exception ex) {
                    try {
                        // Rolls back only work that has not yet been committed on "db". Helpers
                        // such as createCustomerSalesRep, and the version 47 step, commit part way
                        // through, and those commits stay in place. A failure while rolling back
                        // is swallowed so that the original exception is the one rethrown.
                        DatabaseManager.rollback("db");

                    } catch (Exception rollbackEx) {
                        
                    }
                    // The original exception, not the rollback failure, reaches the caller, and
                    // the remaining versions are skipped.
                    throw ex;
                }
            }
        }
    }

    /**
     * Runs the statements for one version, records the version in tblDatabaseVersion, runs the data
     * steps for versions that need existing rows rewritten, then commits. A version with no
     * block here, such as 1, only updates the version row.
     */
    private static void applyDatabaseUpdate(int version) throws Exception {

        // Reused for each statement in turn. After the version blocks it always ends up holding
        // the tblDatabaseVersion update.
        String update = "";

        // Printed once per version applied, so the console shows which version a failing run
        // stopped at.
        System.out.println("Apply database changes for database version:" + version);

        // Each version block is a separate if rather than an else-if chain, but only the block
        // whose number matches runs, because version has a single value. A number with no block
        // falls through to the version-row update alone.
        if (version == 2) {

            update = 
                    " ALTER TABLE tblCustomer ADD " +
                    "  WholesalerCustomerID2 INT NULL";

            // Every schema statement goes to executeUpdate on the statement named db_statement.
            // Any exception there leaves this method before the version row is written.
            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblAccessRights ADD " +
                    "  RestrictCustomerBySalesRep CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            // New CHAR(1) flag columns start as NULL in existing rows. This and the many similar
            // UPDATEs below set a 'T' or 'F' default on every existing row straight after the
            // column is added.
            update = 
                    " UPDATE tblAccessRights SET " +
                    "   RestrictCustomerBySalesRep = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 3) {

            // CreditLimit is changed to a text column of up to 200 characters, and its existing
            // values are kept by the ALTER COLUMN.
            update = 
                    " ALTER TABLE tblCustomer ALTER COLUMN " +
                    "CreditLimit NVARCHAR(200) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblCustomer ADD " +
                    "  ActivationMonthDate SMALLDATETIME NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            // New lookup tables follow one pattern: CREATE TABLE with NOT NULL key columns, an
            // index on the key, then a named PRIMARY KEY constraint. The key columns must be NOT
            // NULL for the constraint to be accepted.
            update = 
                    " CREATE TABLE tblListingType ( " +
                    "ID SMALLINT NOT NULL," +
                    " Name NVARCHAR(250) NOT NULL)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblListingTypeidx1 ON " +
                    "tblListingType(ID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = " ALTER TABLE tblListingType ADD " +
                    "CONSTRAINT PK_tblListingType PRIMARY " +
                    "KEY (ID)";

            DatabaseManager.executeUpdate("db_statement", update);

            // Lets each stocked-product row refer to a tblListingType row by its ID. No data is
            // written to it here.
            update = 
                    " ALTER TABLE tblCustomerProductStocked ADD " +
                    "  ListingTypeID SMALLINT NULL";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 4) {

            // Stock quantities move out of tblPOSProduct into the new tblPOSStock table, which
            // keys them by product and warehouse. The old column and its values are dropped
            // without being copied.
            update = 
                    " ALTER TABLE tblPOSProduct DROP " +
                    "COLUMN QtyInStock";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE TABLE tblPOSStock ( " +
                    "ID INT NOT NULL," +
                    " POSProductID INT NOT NULL," +
                    " WarehouseID INT NOT NULL," +
                    " QtyInStock INT NULL)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblPOSStockidx1 ON " +
                    "tblPOSStock(ID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblPOSStockidx2 ON " +
                    "tblPOSStock(POSProductID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblPOSStockidx3 ON " +
                    "tblPOSStock(WarehouseID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblPOSStock ADD " +
                    "CONSTRAINT PK_tblPOSStock PRIMARY KEY (ID)";

            DatabaseManager.executeUpdate("db_statement", update);

            // The index on POSProductID is dropped before that column is renamed with sp_rename.
            // It is then recreated under the same name tblCustomerPOSidx3 on the renamed
            // POSStockID column, so the three statements must stay in this order.
            update = 
                    " DROP INDEX tblCustomerPOS.tblCustomerPOSidx3";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " sp_rename 'tblCustomerPOS.POSProductID', " +
                    "'POSStockID', 'COLUMN';";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblCustomerPOSidx3 ON " +
                    "tblCustomerPOS(POSStockID)";

            DatabaseManager.executeUpdate("db_statement", update);

            // Quantity is renamed to QtySent to sit beside the return columns added next, which
            // record reason, due date, returned date and quantity returned.
            update = 
                    " sp_rename 'tblCustomerPOS.Quantity', " +
                    "'QtySent', 'COLUMN';";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblCustomerPOS ADD " +
                    "  Reason NVARCHAR(250) NULL," +
                    "       ReturnDueDate SMALLDATETIME NULL," +
                    "       ReturnedDate SMALLDATETIME NULL," +
                    "       QtyReturned INT NULL";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 5) {

            // ProductPurchasePrice is set to 'T' for all existing access-rights rows, unlike the
            // other new access flags, which default to 'F'.
            update = 
                    " ALTER TABLE tblAccessRights ADD " +
                    "  ProductPurchasePrice CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " UPDATE tblAccessRights SET " +
                    "   ProductPurchasePrice = 'T'";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 6) {

            // Adds settings and links for the transfer orders introduced in this version, covering
            // the parameters row, the stock audit trail, warehouses and stock items.
            update = 
                    " ALTER TABLE tblParameters ADD " +
                    "  WarehouseTransferOrderAddressTypeID INT NULL," +
                    "       WarehouseTransferOrderContactPositionID INT NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblStockAuditTrail ADD " +
                    "  TransferOrderID INT NULL," +
                    "       TransferOrderItemID INT NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblWarehouse ADD " +
                    "  TransferOrderNumberCode NVARCHAR(5) NULL," +
                    "       DutyStatusID SMALLINT NULL," +
                    "       LCBExciseDutyAccount NVARCHAR(8) NULL," +
                    "       LCBCustomsDutyAccount NVARCHAR(8) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblStockItem ADD " +
                    "  TransferStockItemID INT NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE TABLE tblStockTransferReason ( " +
                    "ID SMALLINT NOT NULL," +
                    " Name NVARCHAR(250) NULL," +
                    " NewProduct NVARCHAR(1) NULL)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblStockTransferReasonidx1 ON " +
                    "tblStockTransferReason(ID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblStockTransferReason ADD " +
                    "CONSTRAINT PK_tblStockTransferReason " +
                    "PRIMARY KEY (ID)";

            DatabaseManager.executeUpdate("db_statement", update);

            // Header table for transfer orders. Its items live in tblTransferOrderItem, keyed by
            // TransferOrderID plus a per-order ItemID.
            update = 
                    " CREATE TABLE tblTransferOrder ( " +
                    "ID INT NOT NULL," +
                    " TransferOrderNumber NVARCHAR(10) NULL," +
                    " OldWarehouseID INT NULL," +
                    " WarehouseID INT NULL," +
                    " WarehouseReference NVARCHAR(25) NULL," +
                    " AADNumber NVARCHAR(25) NULL," +
                    " OrderPlacedDate SMALLDATETIME NULL," +
                    " BookedDeliveryDate SMALLDATETIME NULL," +
                    " EarliestDeliveryTime DATETIME NULL," +
                    " LatestDeliveryTime DATETIME NULL," +
                    " DeliveredToWarehouseDate SMALLDATETIME NULL," +
                    " LandedAtWarehouseDate SMALLDATETIME NULL," +
                    " TotalDuty MONEY NULL," +
                    " TotalMiscCost MONEY NULL," +
                    " TransportCost MONEY NULL," +
                    " TransmitToLCB NVARCHAR(1) NULL," +
                    " TransmittedToLCBFileID INT NULL," +
                    " TransportInvoicedDate SMALLDATETIME NULL," +
                    " TransportInvoiceReference NVARCHAR(50) NULL," +
                    " TransportCreditReference NVARCHAR(50) NULL," +
                    " TransportInvoiceAmount MONEY NULL," +
                    " TransportInvoiceApproved NVARCHAR(1) NULL," +
                    " Notes NTEXT NULL)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblTransferOrderidx1 ON " +
                    "tblTransferOrder(ID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblTransferOrderidx2 ON " +
                    "tblTransferOrder(TransferOrderNumber)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblTransferOrderidx3 ON " +
                    "tblTransferOrder(OLDWarehouseID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblTransferOrderidx4 ON " +
                    "tblTransferOrder(WarehouseID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblTransferOrderidx5 ON " +
                    "tblTransferOrder(TransmittedToLCBFileID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblTransferOrder ADD " +
                    "CONSTRAINT PK_tblTransferOrder PRIMARY " +
                    "KEY (ID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE TABLE tblTransferOrderItem ( " +
                    "TransferOrderID INT NOT NULL," +
                    " ItemID SMALLINT NOT NULL," +
                    " ProductID INT NOT NULL," +
                    " NewProductID INT NULL," +
                    " OldStockItemID INT NOT NULL," +
                    " StockItemID INT NULL," +
                    " TransferReasonID SMALLINT NOT NULL," +
                    " CasesRequested SMALLINT NOT NULL," +
                    " BottlesRequested INT NOT NULL," +
                    " CasesTransferred SMALLINT NOT NULL," +
                    " BottlesTransferred INT NOT NULL," +
                    " CaseDuty MONEY NULL," +
                    " DutyElement MONEY NULL," +
                    " MiscCost MONEY NULL," +
                    " DutyPaid NVARCHAR(1) NULL)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblTransferOrderItemidx1 ON " +
                    "tblTransferOrderItem(TransferOrderID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblTransferOrderItemidx2 ON " +
                    "tblTransferOrderItem(ProductID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblTransferOrderItemidx3 ON " +
                    "tblTransferOrderItem(NewProductID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblTransferOrderItemidx4 ON " +
                    "tblTransferOrderItem(OLDStockItemID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblTransferOrderItemidx5 ON " +
                    "tblTransferOrderItem(StockItemID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblTransferOrderItemidx6 ON " +
                    "tblTransferOrderItem(TransferReasonID)";

            DatabaseManager.executeUpdate("db_statement", update);

            // Composite key: ItemID only has to be unique within one transfer order, so two orders
            // can each have an item 1.
            update = 
                    " ALTER TABLE tblTransferOrderItem ADD " +
                    "CONSTRAINT PK_tblTransferOrderItem PRIMARY " +
                    "KEY (TransferOrderID, ItemID)";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 7) {

            // The same registration-number column is added to both customers and warehouses, with
            // identical type and size.
            update = 
                    " ALTER TABLE tblCustomer ADD " +
                    "  AWRSRegistrationNumber NVARCHAR(30) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblWarehouse ADD " +
                    "  AWRSRegistrationNumber NVARCHAR(30) NULL";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 8) {

            update = 
                    " ALTER TABLE tblSalesOrder ADD " +
                    "  CollectionByName NVARCHAR(50) NULL," +
                    "       CollectionVehicleRegistration NVARCHAR(15) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblCustomer ADD " +
                    "  C426Number NVARCHAR(10) NULL";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 9) {

            update = 
                    " ALTER TABLE tblSalesOrder ADD " +
                    "  Samples CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            // Every existing sales order is marked as not a samples order.
            update = 
                    " UPDATE tblSalesOrder SET " +
                    "   Samples = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        // Only the nullable columns are added here. Filling ID and changing the key is done in the
        // version 10 data step further down.
        if (version == 10) {

            // ID is added as nullable because existing rows have no value yet; the data step after
            // the version row is written fills it, then makes it NOT NULL and rebuilds the primary key.
            update = 
                    " ALTER TABLE tblCustomerProductStocked ADD " +
                    "  ID SMALLINT NULL," +
                    "       ListingDate SMALLDATETIME NULL";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        // The table is created empty. A customer's rows are keyed by CustomerID plus an ID
        // numbered from 1 by getCustomerSalesRepID.
        if (version == 11) {

            // Holds the rows copied from tblCustomer.SalesRep by createCustomerSalesRep, which
            // runs after this version's schema changes.
            update = 
                    " CREATE TABLE tblCustomerSalesRep ( " +
                    "CustomerID INT NOT NULL," +
                    " ID SMALLINT NOT NULL," +
                    " SalesRep NVARCHAR(10) NULL)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblCustomerSalesRepidx1 ON " +
                    "tblCustomerSalesRep(CustomerID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblCustomerSalesRep ADD " +
                    "CONSTRAINT PK_tblCustomerSalesRep " +
                    "PRIMARY KEY (CustomerID,ID)";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 12) {

            // AdvancedCustomerSearch defaults to 'F' for every existing access-rights row.
            update = 
                    " ALTER TABLE tblAccessRights ADD " +
                    "  AdvancedCustomerSearch CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " UPDATE tblAccessRights SET " +
                    "   AdvancedCustomerSearch = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 13) {

            update = 
                    " ALTER TABLE tblSalesOrder ADD " +
                    "  InvoiceNumber NVARCHAR(50) NULL";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 14) {

            // One row of outgoing mail settings per user. UserID is both indexed and made the
            // primary key.
            update = 
                    " CREATE TABLE tblUserEmail ( " +
                    "UserID NVARCHAR(10) NOT NULL," +
                    " SMTPEmailAddress NVARCHAR(250) NULL," +
                    " SMTPEmailName NVARCHAR(100) NULL," +
                    " SMTPHostname NVARCHAR(250) NULL," +
                    " SMTPPort NVARCHAR(10) NULL," +
                    " SMTPRequiresTLS CHAR(1) NULL," +
                    " SMTPRequiresSSL CHAR(1) NULL," +
                    " SMTPRequiresAuthentication CHAR(1) NULL," +
                    " SMTPUsername NVARCHAR(250) NULL," +
                    " SMTPPassword NVARCHAR(250) NULL," +
                    " SMTPBCCEmailAddress NVARCHAR(250) NULL," +
                    " SMTPEmailSignature NTEXT NULL)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblUserEmailidx1 ON " +
                    "tblUserEmail(UserID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblUserEmail ADD " +
                    "CONSTRAINT PK_tblUserEmail PRIMARY KEY " +
                    "(UserID)";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 15) {

            // ReserveAccount defaults to 'F' here, and the version 18 data step later updates only
            // warehouses whose ReserveAccount is 'T'.
            update = 
                    " ALTER TABLE tblWarehouse ADD " +
                    "  ReserveAccount CHAR(1) NULL," +
                    "       PriceListID SMALLINT NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " UPDATE tblWarehouse SET " +
                    "   ReserveAccount = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblTransferOrderItem ADD " +
                    "  UBCasePrice MONEY NULL";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 16) {

            // Free-text delivery instructions on transfer orders. NTEXT has no length limit.
            update = 
                    " ALTER TABLE tblTransferOrder ADD " +
                    "  DeliveryInstructions NTEXT NULL";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 17) {

            // PayCustomsDuty is added to sales orders and transfer orders alike, and both are
            // defaulted to 'T' after both columns exist.
            update = 
                    " ALTER TABLE tblSalesOrder ADD " +
                    "  PayCustomsDuty CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblTransferOrder ADD " +
                    "  PayCustomsDuty CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " UPDATE tblSalesOrder SET " +
                    "   PayCustomsDuty = 'T'";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " UPDATE tblTransferOrder SET " +
                    "   PayCustomsDuty = 'T'";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 18) {

            // Adds the columns that the version 18 data step fills: VATRate and the Reserve*
            // settings on tblParameters, and ReserveParentWarehouseID on tblWarehouse.
            update = 
                    " ALTER TABLE tblProduct ADD " +
                    "  RecommendedRetailPrice MONEY NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            // These parameter columns start as NULL. The data step writes them into the parameters
            // row with ID 1 after the version row is updated.
            update = 
                    " ALTER TABLE tblParameters ADD " +
                    "  VATRate FLOAT NULL," +
                    "       ReserveSONumberCode NVARCHAR(5) NULL," +
                    "       ReserveTONumberCode NVARCHAR(5) NULL," +
                    "       ReservePriceListID SMALLINT NULL," +
                    "       ReserveAddressID INT NULL," +
                    "       ReserveAddressTypeID SMALLINT NULL," +
                    "       ReserveAccountRentPerCase MONEY NULL," +
                    "       ReserveAccountReportContactPositionID INT NULL," +
                    "       ReserveAccountReportCCEmailAddress NVARCHAR(100) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblParameters10 ON " +
                    "tblParameters(ReserveAccountReportContactPositionID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblWarehouse ADD " +
                    "  ReserveCustomerID INT NULL," +
                    "       ReserveParentWarehouseID INT NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblWarehouseidx5 ON " +
                    "tblWarehouse(ReserveCustomerID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblWarehouseidx6 ON " +
                    "tblWarehouse(ReserveParentWarehouseID)";

            DatabaseManager.executeUpdate("db_statement", update);

            // Keyed by its own ID, with ProductID indexed so all values for one product can be
            // found.
            update = 
                    " CREATE TABLE tblProductMarketValue ( " +
                    "ID INT NOT NULL," +
                    " ProductID INT NOT NULL," +
                    " EffectiveDate SMALLDATETIME NULL," +
                    " BottleValue MONEY NULL)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblProductMarketValueidx1 ON " +
                    "tblProductMarketValue(ID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblProductMarketValueidx2 ON " +
                    "tblProductMarketValue(ProductID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblProductMarketValue ADD " +
                    "CONSTRAINT PK_tblProductMarketValue " +
                    "PRIMARY KEY (ID)";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 19) {

            // Gift box sizes are stored as text, while the two weights are FLOAT.
            update = 
                    " ALTER TABLE tblProduct ADD " +
                    "  GiftBoxWidth NVARCHAR(50) NULL," +
                    "       GiftBoxHeight NVARCHAR(50) NULL," +
                    "       GiftBoxLength NVARCHAR(50) NULL," +
                    "       GiftBoxCardboardWeight FLOAT NULL," +
                    "       GiftBoxWoodWeight FLOAT NULL";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 20) {

            update = 
                    " ALTER TABLE tblParameters ADD " +
                    "  BuyerContactPositionID INT NULL";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 21) {

            // HasAllocations is defaulted to 'F' for every product, and the allocation tables
            // created below hold the detail.
            update = 
                    " ALTER TABLE tblProduct ADD " +
                    "  AverageTransportPerCase MONEY NULL," +
                    "\tCustomsClearanceTax MONEY NULL," +
                    "       HasAllocations CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " UPDATE tblProduct SET " +
                    "   HasAllocations = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE TABLE tblProductAllocation ( " +
                    "ID INT NOT NULL," +
                    " ProductID INT NOT NULL," +
                    " AllocationDate SMALLDATETIME NULL," +
                    " NumCases SMALLINT NULL)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblProductAllocationidx1 ON " +
                    "tblProductAllocation(ID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblProductAllocationidx2 ON " +
                    "tblProductAllocation(ProductID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblProductAllocation ADD " +
                    "CONSTRAINT PK_tblProductAllocation " +
                    "PRIMARY KEY (ID)";

            DatabaseManager.executeUpdate("db_statement", update);

            // Per-product customer shares, numbered by ID within each ProductID.
            update = 
                    " CREATE TABLE tblProductAllocationCustomerShare ( " +
                    "ProductID INT NOT NULL," +
                    " ID SMALLINT NOT NULL," +
                    " CustomerID INT NOT NULL," +
                    " AllocationPercentage FLOAT NULL)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblProductAllocationCustomerShareidx1 ON " +
                    "tblProductAllocationCustomerShare(ProductID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblProductAllocationCustomerShareidx2 ON " +
                    "tblProductAllocationCustomerShare(CustomerID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblProductAllocationCustomerShare ADD " +
                    "CONSTRAINT PK_tblProductAllocationCustomerShare " +
                    "PRIMARY KEY (ProductID,ID)";

            DatabaseManager.executeUpdate("db_statement", update);

            // Links a customer to a product allocation. The composite key allows at most one row
            // per customer and allocation.
            update = 
                    " CREATE TABLE tblCustomerProductAllocation ( " +
                    "CustomerID INT NOT NULL," +
                    " ProductAllocationID INT NOT NULL," +
                    " CasesAllocated SMALLINT NULL)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblCustomerProductAllocationidx1 ON " +
                    "tblCustomerProductAllocation(CustomerID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " CREATE INDEX tblCustomerProductAllocationidx2 ON " +
                    "tblCustomerProductAllocation(ProductAllocationID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " ALTER TABLE tblCustomerProductAllocation ADD " +
                    "CONSTRAINT PK_tblCustomerProductAllocation " +
                    "PRIMARY KEY (CustomerID,ProductAllocationID)";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 22) {

            // Both new customer flags are first set to 'F' for every row, and the next update then
            // sets HeadOffice to 'T' for a subset.
            update = 
                    " ALTER TABLE tblCustomer ADD " +
                    "  HeadOffice CHAR(1) NULL," +
                    "       OptOutOfEmails CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " UPDATE tblCustomer SET " +
                    "   HeadOffice = 'F'," +
                    "        OptOutOfEmails = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);

            // customers of customer type 2 are flagged as head offices
            update = 
                    " UPDATE tblCustomer SET " +
                    "   HeadOffice = 'T' WHERE " +
                    " CustomerTypeID = 2";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 23) {

            // BackOrder defaults to 'F' for every existing sales order. Version 25 adds the same
            // flag to transfer orders.
            update = 
                    " ALTER TABLE tblSalesOrder ADD " +
                    "  BackOrder CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " UPDATE tblSalesOrder SET " +
                    "   BackOrder = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 24) {

            // Both columns are left NULL for existing transfer orders.
            update = 
                    " ALTER TABLE tblTransferOrder ADD " +
                    "  InvoiceNumber NVARCHAR(50) NULL," +
                    "       DeliveryReportDate SMALLDATETIME NULL";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 25) {

            update = 
                    " ALTER TABLE tblTransferOrder ADD " +
                    "  BackOrder CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update = 
                    " UPDATE tblTransferOrder SET " +
                    "   BackOrder = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 26) {

            // Five per-case money columns for products, all left NULL.
            update = 
                    " ALTER TABLE tblProduct ADD " +
                    "  AverageStoragePerCase MONEY NULL," +
                    "       AverageDistributionPerCase MONEY NULL," +
                    "       AdditionalCostsPerCase MONEY NULL," +
                    "       RetroAmount MONEY NULL," +
                    "       WholesaleSellingPriceDP MONEY NULL";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 27) {

            // Changes CasesAllocated from SMALLINT to FLOAT so fractional case counts can be
            // stored. Version 49 does the same for tblProductAllocation.NumCases.
            update =
                    " ALTER TABLE tblCustomerProductAllocation ALTER COLUMN " +
                    "CasesAllocated FLOAT NULL";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 28) {
            
            // The column is defaulted to 'F' here. setCustomerHasAllocations, run after the
            // version row is written, sets 'T' for customers that have allocation rows.
            update = 
                    " ALTER TABLE tblCustomer ADD " +
                    "  HasAllocations CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " UPDATE tblCustomer SET " +
                    "   HasAllocations = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 29) {
            
            update =
                    " ALTER TABLE tblProduct ADD " +
                    "  HasBottleNumbers CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);
            
            update =
                    " UPDATE tblProduct SET " +
                    "   HasBottleNumbers = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 30) {
            
            // Two email-sent flags per customer allocation, both defaulted to 'F', plus free-text
            // notes.
            update =
                    " ALTER TABLE tblCustomerProductAllocation ADD " +
                    "  Email1Sent CHAR(1) NULL," +
                    "       Email2Sent CHAR(1) NULL," +
                    "       Notes NTEXT NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " UPDATE tblCustomerProductAllocation SET " +
                    "   Email1Sent = 'F', " +
                    "Email2Sent = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);

            // Matching flags on standard letters, also defaulted to 'F'.
            update =
                    " ALTER TABLE tblStandardLetter ADD " +
                    "  AllocationsEmail1 CHAR(1) NULL," +
                    "       AllocationsEmail2 CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);
            
            update =
                    " UPDATE tblStandardLetter SET " +
                    "   AllocationsEmail1 = 'F', " +
                    "AllocationsEmail2 = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 31) {
            
            // FirstComeFirstServed defaults to 'F' for every product.
            update =
                    " ALTER TABLE tblProduct ADD " +
                    "  FirstComeFirstServed CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " UPDATE tblProduct SET " +
                    "   FirstComeFirstServed = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 32) {
            
            // Stock item notes are limited to 500 characters.
            update =
                    " ALTER TABLE tblStockItem ADD " +
                    "  Notes NVARCHAR(500) NULL";

            DatabaseManager.executeUpdate("db_statement", update);            
        }

        if (version == 33) {
            
            // Left NULL for every product. No ordering is assigned here.
            update =
                    " ALTER TABLE tblProduct ADD " +
                    "  AllocationSeqNo SMALLINT NULL";

            DatabaseManager.executeUpdate("db_statement", update);            
        }

        if (version == 34) {
            
            // Stored as FLOAT to match CasesAllocated after version 27.
            update =
                    " ALTER TABLE tblCustomerProductAllocation ADD " +
                    "  CasesTaken FLOAT NULL";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 35) {
            
            // Unlike most new flags, this one defaults to 'T', so every existing supplier is
            // included.
            update =
                    " ALTER TABLE tblSupplier ADD " +
                    "  IncludeOnStockForecast CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " UPDATE tblSupplier SET "
                    + "   IncludeOnStockForecast = 'T'";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 36) {
            
            // Retro defaults to 'F' for every existing sales order.
            update =
                    " ALTER TABLE tblSalesOrder ADD " +
                    "  Retro CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " UPDATE tblSalesOrder SET "
                    + "   Retro = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 37) {
            
            // Lists subsidiary warehouses under a parent warehouse, numbered by ID within each
            // WarehouseID. Both warehouse columns are indexed.
            update =
                    " CREATE TABLE tblWarehouseSubsidiary ( " +
                    "WarehouseID INT NOT NULL," +
                    " ID SMALLINT NOT NULL," +
                    " SubsidiaryWarehouseID INT NULL)";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " CREATE INDEX tblWarehouseSubsidiaryidx1 ON " +
                    "tblWarehouseSubsidiary(WarehouseID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " CREATE INDEX tblWarehouseSubsidiaryidx2 ON " +
                    "tblWarehouseSubsidiary(SubsidiaryWarehouseID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " ALTER TABLE tblWarehouseSubsidiary ADD " +
                    "CONSTRAINT PK_tblWarehouseSubsidiary " +
                    "PRIMARY KEY (WarehouseID, ID)";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 38) {
            
            // Defaults to 'F', so no existing product is excluded.
            update =
                    " ALTER TABLE tblProduct ADD " +
                    "  ExcludeFromSalesReport CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " UPDATE tblProduct SET "
                    + "   ExcludeFromSalesReport = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);            
        }

        if (version == 39) {
            
            // Left NULL, so no product has a parent after the upgrade.
            update =
                    " ALTER TABLE tblProduct ADD " +
                    "  ParentProductID INT NULL";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 40) {
            
            // Added empty. setSupplierLeadTimes fills it from tblProduct once the version row is
            // written.
            update =
                    " ALTER TABLE tblSupplier ADD " +
                    "  LeadTimeInWeeks FLOAT NULL";

            DatabaseManager.executeUpdate("db_statement", update);            
        }

        if (version == 41) {
            
            // The default prefix depends on which Params.branding value is set. If it matches none
            // of the three checked below, the column stays NULL for this database.
            update =
                    " ALTER TABLE tblParameters ADD " +
                    "  PurchaseOrderPrefix NVARCHAR(5) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            if (Params.branding == Params.branding_AXIOM_AKER) {
                    
                update =
                        " UPDATE tblParameters SET "
                        + "   PurchaseOrderPrefix = 'AKP'";

                DatabaseManager.executeUpdate("db_statement", update);
                
            } else if (Params.branding == Params.branding_AXIOM_RESERVE) {
                                                        
                update =
                        " UPDATE tblParameters SET "
                        + "   PurchaseOrderPrefix = 'RP'";

                DatabaseManager.executeUpdate("db_statement", update);
                
            } else if (Params.branding == Params.branding_AXIOM_BRANDS) {
                                                        
                update =
                        " UPDATE tblParameters SET "
                        + "   PurchaseOrderPrefix = 'P'";

                DatabaseManager.executeUpdate("db_statement", update);
            }
        }

        if (version == 42) {
            
            // Products default to 'F' (not on the report) and suppliers to 'F' (current month not
            // excluded).
            update =
                    " ALTER TABLE tblProduct ADD " +
                    "  IncludeOnSupplierSalesReport CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);
            
            update =
                    " UPDATE tblProduct SET "
                    + "   IncludeOnSupplierSalesReport = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);
            
            update =
                    " ALTER TABLE tblSupplier ADD " +
                    "  ExcludeCurrentMonthFromSalesReport CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);
            
            update =
                    " UPDATE tblSupplier SET "
                    + "   ExcludeCurrentMonthFromSalesReport = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 43) {
            
            // Left NULL for existing purchase order items.
            update =
                    " ALTER TABLE tblPurchaseOrderItem ADD " +
                    "  LooseBottlesOrdered INT NULL";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 44) {
            
            // Added empty here. setCustomerAccountNumber fills it and then adds a unique index on
            // it.
            update =
                    " ALTER TABLE tblCustomer ADD " +
                    "  AccountNumber NVARCHAR(10) NULL";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 45) {
            
            // Web user accounts belong to a supplier. The unique index on Username below makes the
            // database refuse a second row with the same Username.
            update =
                    " CREATE TABLE tblSupplierWebUser ( " +
                    "ID INT NOT NULL," +
                    " SupplierID INT NOT NULL," +
                    " Username NVARCHAR(100) NULL," +
                    " Password NVARCHAR(100) NULL," +
                    " Name NVARCHAR(250) NULL)";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " CREATE INDEX tblSupplierWebUseridx1 ON " +
                    "tblSupplierWebUser(ID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " CREATE INDEX tblSupplierWebUseridx2 ON " +
                    "tblSupplierWebUser(SupplierID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " CREATE UNIQUE INDEX tblSupplierWebUseridx3 ON " +
                    "tblSupplierWebUser(Username)";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " ALTER TABLE tblSupplierWebUser ADD " +
                    "CONSTRAINT PK_tblSupplierWebUser " +
                    "PRIMARY KEY (ID)";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        // Left NULL for every supplier.
        if (version == 46) {
            
            update =
                    " ALTER TABLE tblSupplier ADD " +
                    "  EmailPurchaseOrderBCC NVARCHAR(250) NULL";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 47) {
            
            // Created empty. The version 47 data step inserts the first rate row after the table
            // has been committed.
            update =
                    " CREATE TABLE tblReserveAccountRent ( " +
                    "ID INT NOT NULL," +
                    " EffectiveDate SMALLDATETIME NULL," +
                    " RentPerCase MONEY NULL)";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " CREATE INDEX tblReserveAccountRentidx1 ON " +
                    "tblReserveAccountRent(ID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " ALTER TABLE tblReserveAccountRent ADD " +
                    "CONSTRAINT PK_tblReserveAccountRent " +
                    "PRIMARY KEY (ID)";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        // There is no schema block for version 48. Its work is the password migration run after
        // the version row is written.
        if (version == 49) {
            
            update =
                    " ALTER TABLE tblProductAllocation ALTER COLUMN " +
                    "NumCases FLOAT NULL";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 50) {
            
            // Defaults to 'F', so rent is not applied to any existing warehouse.
            update =
                    " ALTER TABLE tblWarehouse ADD " +
                    "  ApplyReserveAccountRent CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " UPDATE tblWarehouse SET "
                    + "   ApplyReserveAccountRent = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 51) {
            
            // Mirrors the collection columns that version 8 added to tblSalesOrder.
            // CustomerToCollect is defaulted to 'F' for every existing transfer order.
            update =
                    " ALTER TABLE tblTransferOrder ADD " +
                    "  CustomerToCollect CHAR(1) NULL," 
                    + "\tCollectionByName NVARCHAR(50) NULL," +
                    "       CollectionVehicleRegistration NVARCHAR(15) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " UPDATE tblTransferOrder SET "
                    + "   CustomerToCollect = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 52) {
            
            // Adds the half-rate volume setting, a large-case rent column on rent rows, and a
            // per-product large-case flag defaulted to 'F'.
            update =
                    " ALTER TABLE tblParameters ADD " +
                    "  ReserveAccountHalfRateVolume FLOAT NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " ALTER TABLE tblReserveAccountRent ADD " +
                    "  RentPerLargeCase FLOAT NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " ALTER TABLE tblProduct ADD " +
                    "  ReserveRentLargeCase CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " UPDATE tblProduct SET "
                    + "   ReserveRentLargeCase = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 53) {
            
            // StoresStockAssets defaults to 'F' for every warehouse, and tblProductTransaction
            // below is created empty.
            update =
                    " ALTER TABLE tblWarehouse ADD " +
                    "  StoresStockAssets CHAR(1) NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " UPDATE tblWarehouse SET "
                    + "   StoresStockAssets = 'F'";

            DatabaseManager.executeUpdate("db_statement", update);
            
            // One row per product movement. The optional purchase, sales and transfer order
            // columns link the row to its source, and the order ID columns are indexed.
            update =
                    " CREATE TABLE tblProductTransaction ( " +
                    "ID INT NOT NULL," +
                    " ProductID INT NOT NULL," +
                    " TransactionDate SMALLDATETIME NULL," +
                    " NumBottles INT NULL," +
                    " NumBottlesSign NVARCHAR(1) NULL," +
                    " PurchaseOrderID INT NULL," +
                    " PurchaseOrderItemID INT NULL," +
                    " SalesOrderID INT NULL," +
                    " SalesOrderItemID INT NULL," +
                    " TransferOrderID INT NULL," +
                    " TransferOrderItemID INT NULL)";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " CREATE INDEX tblProductTransactionidx1 ON " +
                    "tblProductTransaction(ID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " CREATE INDEX tblProductTransactionidx2 ON " +
                    "tblProductTransaction(ProductID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " CREATE INDEX tblProductTransactionidx3 ON " +
                    "tblProductTransaction(TransactionDate)";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " CREATE INDEX tblProductTransactionidx4 ON " +
                    "tblProductTransaction(PurchaseOrderID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " CREATE INDEX tblProductTransactionidx5 ON " +
                    "tblProductTransaction(SalesOrderID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " CREATE INDEX tblProductTransactionidx6 ON " +
                    "tblProductTransaction(TransferOrderID)";

            DatabaseManager.executeUpdate("db_statement", update);

            update =
                    " ALTER TABLE tblProductTransaction ADD " +
                    "CONSTRAINT PK_tblProductTransaction " +
                    "PRIMARY KEY (ID)";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        // update the database version entry
        update =
                " update tblDatabaseVersion set " +
                "   Version = " + version +
                " where " +
                " ID = 1";

        // The version row is written in the same commit as the schema changes above and the data
        // steps below, so a version is marked as applied only once its statements have succeeded.
        try {
            // Sets Version to this version's number in the same row with ID 1 that checkVersion
            // reads. From this point the data steps below run on a database that already records
            // the new number.
            DatabaseManager.executeUpdate("db_statement", update);

        } catch (SQLException ex) {
            try {
                DatabaseManager.rollback("db");

            } catch (Exception rollbackEx) {
                
            }
            // Only an SQLException is caught here. It is wrapped after the rollback, and other
            // exception types pass straight up to checkVersion.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // The data steps below run after the version row has been written. If one of them fails,
        // the version is rolled back and a rerun repeats it.
        if (version == 10) {
            // Must run before the ALTER below, because changing ID to NOT NULL is refused while
            // any row still holds NULL.
            updateCustomerProductStocked();

            // A column must be NOT NULL before it can be part of a PRIMARY KEY, so this precedes
            // the key rebuild.
            update =
                    " ALTER TABLE tblCustomerProductStocked ALTER COLUMN " +
                    "ID SMALLINT NOT NULL";

            DatabaseManager.executeUpdate("db_statement", update);

            // The old constraint is dropped first because the new one reuses the name
            // PK_tblCustomerProductStocked.
            update =
                    " ALTER TABLE tblCustomerProductStocked DROP " +
                    "CONSTRAINT PK_tblCustomerProductStocked";

            DatabaseManager.executeUpdate("db_statement", update);

            // After this, a customer can stock the same product in more than one row, as long as
            // each row has its own ID.
            update =
                    " ALTER TABLE tblCustomerProductStocked ADD " +
                    "CONSTRAINT PK_tblCustomerProductStocked " +
                    "PRIMARY KEY (CustomerID, ID)";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        if (version == 11) {
            // The helper commits on success, so this version's work is committed before the final
            // commit below.
            createCustomerSalesRep();
        }

        // Looks up four IDs by fixed names, inserts one address, and writes these into the
        // parameters row and the reserve warehouses. An ID whose lookup finds no row stays 0 and
        // is written as 0.
        if (version == 18) {
            // populate parameter table
            int priceListID = 0;
            // These start at 0 so a missing lookup row still leaves a usable number for the SQL
            // text below.
            int addressTypeID = 0;
            int reserveParentWarehouseID = 0;
            int reserveAccountReportContactPositionID = 0;

            // query2 is reused through four try blocks. Each block runs the current text and then
            // sets the next lookup, so the blocks must stay in this order.
            String query2 = " select ID from   tblPriceList where  Code = 'Reserve Accounts'";

            try {

                ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);

                if (resultSet2.next()) {
                    priceListID = resultSet2.getInt(1);
                }
                resultSet2.close();

                // Set inside the try after the price-list result is read, ready for the next
                // block.
                query2 = " select ID from   tblAddressType where  Name = 'Delivery'";

            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            try {

                ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);

                if (resultSet2.next()) {
                    addressTypeID = resultSet2.getInt(1);
                }
                resultSet2.close();
                // Next lookup is the warehouse used as ReserveParentWarehouseID for every reserve
                // warehouse.
                query2 = " select ID from   tblWarehouse where  Name = 'London City Bond'";

            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            try {

                ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);

                if (resultSet2.next()) {
                    reserveParentWarehouseID = resultSet2.getInt(1);
                }
                resultSet2.close();
                // Next lookup is the contact position stored as
                // ReserveAccountReportContactPositionID.
                query2 = " select ID from   tblContactPosition where  Name = 'Reserve Customer'";

            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            try {

                ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);

                if (resultSet2.next()) {
                    reserveAccountReportContactPositionID = resultSet2.getInt(1);
                }
                resultSet2.close();

            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            // create new address
            long addressID = IDGenerator.getID("tblAddress", "ID");

            // IDGenerator supplies addressID just above. The same value is written as
            // ReserveAddressID below, so the parameters row points at this new address.
            update = " insert into tblAddress   (ID," +
                    "    Line1," +
                    "    Line2," +
                    "    Line3," +
                    "    Town," +
                    "    County," +
                    "    Postcode," +
                    "    Country) values (" +
                    addressID + "," +
                    "'Bonded Store'," +
                    "'Unit 1'," +
                    "NULL," +
                    "'Exampleton'," +
                    "'Sampleshire'," +
                    "'ZZ1 1ZZ'," +
                    "'United Kingdom')";

            DatabaseManager.executeUpdate("db_statement", update);


            // Builds the SQL with string concatenation. The double 20.0 appears in the text as
            // 20.0, and the four looked-up IDs and addressID are written as plain integers.
            update =
                    " UPDATE tblParameters SET " +
                    "  VATRate = " + 20.0 + "," +
                    "       ReserveSONumberCode = 'R'," +
                    "       ReserveTONumberCode = 'RT'," +
                    "       ReservePriceListID = " + priceListID + "," +
                    "       ReserveAddressTypeID = " + addressTypeID + "," +
                    "       ReserveAddressID = " + addressID + "," +
                    "       ReserveAccountReportContactPositionID = " + reserveAccountReportContactPositionID + " " +
                    "WHERE ID = 1";

            DatabaseManager.executeUpdate("db_statement", update);


            // Only warehouses flagged ReserveAccount = 'T' are updated. Because version 15 set
            // every existing warehouse to 'F', this affects only those flagged since then.
            update =
                    " UPDATE tblWarehouse SET " +
                    "   ReserveParentWarehouseID = " + reserveParentWarehouseID + " WHERE " +
                    " ReserveAccount = 'T'";

            DatabaseManager.executeUpdate("db_statement", update);
        }

        // Runs after version 28's schema changes, so the HasAllocations column already exists and has
        // been defaulted to 'F' for every customer.
        if (version == 28) {
            // The helper commits on its own when it succeeds.
            setCustomerHasAllocations();            
        }

        if (version == 40) {
            // Unlike the helpers for versions 11, 28 and 44, this one does not commit, so its
            // updates are committed by the final commit of this method.
            setSupplierLeadTimes();            
        }

        if (version == 44) {
            // The helper also creates a unique index on AccountNumber, and it commits.
            setCustomerAccountNumber();            
        }
        
        if (version == 47) {
 
            // initialise the reserve account rent
            LightDateField effectiveDate = new LightDateField();
            // The date field takes the application's display and database formats from Params, and
            // getDBDate below supplies the text put into the insert.
            effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            effectiveDate.setDate("1-Jan-2020");
            
            LightAmountField rentPerCase = new LightAmountField();
            rentPerCase.setAmountFormat(Params.GBPAmountFormat);
            // The amount is set through an amount field using the GBP format from Params, and
            // getAmount is concatenated into the insert.
            rentPerCase.setAmount(1.11);
                        
            // create a new entry
            // IDGenerator reads the new table on its own connection, which waits for the table
            // until it is committed, so this version's changes and row are committed first.
            DatabaseManager.commit("db");
            // Runs after the commit above, then takes the next ID for tblReserveAccountRent and
            // narrows it from long to int.
            int ID = (int)IDGenerator.getID("tblReserveAccountRent", "ID");

            // Inserts one rent row. getDBDate and getAmount are concatenated without added quotes,
            // so they must produce text the database accepts as a date and a number.
            update = " insert into tblReserveAccountRent   (ID," +
                    "    EffectiveDate," +                    
                    "    RentPerCase) values (" +
                    ID + "," +
                    effectiveDate.getDBDate() + "," +
                    rentPerCase.getAmount() + ")";

                // The insert is committed at the end of this version.
                DatabaseManager.executeUpdate("db_statement", update);
        }

        // Password migration runs after version 48's row is written and is committed together
        // with it at the end.
        if (version == 48) {
            
            try {
                
                // Rewrites every user's stored password. The commit that follows makes the new
                // passwords permanent together with the version 48 row.
                updateUserPasswords();
                DatabaseManager.commit("db");

            } catch (SQLException ex) {
                try {
                    DatabaseManager.rollback("db");

                } catch (Exception rollbackEx) {
                    
                }

                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

            } catch (Exception ex) {
                // Exceptions other than SQLException skip the rollback here and are rethrown as a
                // new plain Exception that keeps only the message. checkVersion then rolls back.
                throw new Exception(ex.getMessage());
            }
        }

        // The version row and this version's data steps are committed together.
        DatabaseManager.commit("db");
    }

    /**
     * Fills the new ID column of tblCustomerProductStocked with a per-customer sequence. It does
     * not commit; the caller commits.
     */
    private static void updateCustomerProductStocked() throws Exception {

        // 1) For each entry in tblCustomerProductStocked update the ID field
        // A) get all customers with a product stocked entries
        String query2 =
                " select CustomerID," +
                "        ProductID from  " +
                " tblCustomerProductStocked";

        try {

            // The outer result set stays open on db_statement2 while updates run on db_statement
            // and lookups on db_statement3. In JDBC, running a new query on the same Statement
            // closes its open ResultSet, so these names must stay distinct.
            ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);

            while (resultSet2.next()) {
                // B) determine the number of product stocked entries per customer
                long customerID = resultSet2.getLong(1);
                int productID = resultSet2.getInt(2);

                // For example, a customer with three rows gets 1, 2 and 3 in read order, provided
                // each update is visible to the next max(ID) lookup. The first row sees max NULL,
                // which reads as 0, and gets 1.
                int ID = getCustomerProductStockedID(customerID);

                String saveStatement =
                        " update tblCustomerProductStocked set " +
                        "   ID = " + ID +
                        " where " +
                        " CustomerID = " + customerID +
                        " and   " +
                        " ProductID = " + productID;

                // The update matches on CustomerID and ProductID, so every row for that pair gets
                // the same ID.
                DatabaseManager.executeUpdate("db_statement", saveStatement);
            }

            resultSet2.close();

        } catch (SQLException ex) {
            try {
                DatabaseManager.rollback("db");

            } catch (Exception rollbackEx) {
                
            }
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
    }

    /**
     * Returns one more than the largest ID stored for the customer. When the customer has no
     * numbered row, max(ID) is SQL NULL, getInt returns 0, and the result is 1.
     */
    private static int getCustomerProductStockedID(long customerID) throws Exception {
        int ID = 0;

        String query3 =
                " select max(ID) from  " +
                " tblCustomerProductStocked where " +
                " CustomerID = " + customerID;

        try {
            ResultSet resultSet3 = DatabaseManager.executeQuery("db_statement3", query3);

            if (resultSet3.next()) {
                ID = resultSet3.getInt(1);
            }
            resultSet3.close();

        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        // increment the ID for the next customer product stocked entry
        ID++;
        // Both the value 0 from an empty result and the value 0 from a NULL max become 1.
        return ID;
    }

    /**
     * Copies each non-null tblCustomer.SalesRep into tblCustomerSalesRep as that customer's first
     * row, then commits.
     */
    private static void createCustomerSalesRep() throws Exception {

        // For each customer that has a sales rep stored in the tblCustomer table, save them into tblCustomerSalesRep
        String query2 =
                " select ID," +
                "        SalesRep from  " +
                " tblCustomer where " +
                " SalesRep is not null";

        try {

            ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);

            while (resultSet2.next()) {
                long customerID = resultSet2.getLong(1);
                String salesRep = resultSet2.getString(2);

                if (salesRep != null) {
                    // Trims the value, passes it through StringManager.SQLStringFormat and wraps
                    // it in single quotes, so it goes into the insert as a string literal.
                    salesRep = "'" + StringManager.SQLStringFormat(salesRep.trim()) + "'";
                }

                // tblCustomerSalesRep is created empty in version 11, so the first row for each
                // customer gets ID 1. Any further row for the same customer gets the next number.
                int ID = getCustomerSalesRepID(customerID);

                String saveStatement =
                        " insert into tblCustomerSalesRep " +
                        "(CustomerID," +
                        "  ID," +
                        "  SalesRep) values (" +
                        customerID + "," +
                        ID + "," +
                        salesRep + ")";

                DatabaseManager.executeUpdate("db_statement", saveStatement);
            }

            resultSet2.close();

            // This commit also commits the version 11 schema changes and version row, which were
            // still pending on "db".
            DatabaseManager.commit("db");

        } catch (SQLException ex) {
            try {
                DatabaseManager.rollback("db");

            } catch (Exception rollbackEx) {
                
            }
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
    }

    /**
     * Same max-plus-one numbering as getCustomerProductStockedID, applied to tblCustomerSalesRep.
     * A customer with no rows gets 1.
     */
    private static int getCustomerSalesRepID(long customerID) throws Exception {
        int ID = 0;

        String query3 =
                " select max(ID) from  " +
                " tblCustomerSalesRep where " +
                " CustomerID = " + customerID;

        try {
            ResultSet resultSet3 = DatabaseManager.executeQuery("db_statement3", query3);

            if (resultSet3.next()) {
                ID = resultSet3.getInt(1);
            }
            resultSet3.close();

        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        // increment the ID for the next customer sales rep entry
        ID++;
        return ID;
    }

    /**
     * Sets HasAllocations to 'T' for each customer that appears in tblCustomerProductAllocation.
     * Others keep the 'F' written during the version 28 schema step.
     */
    private static void setCustomerHasAllocations() throws Exception {

        // flag each customer that has product allocations
        String query2 =
                " select DISTINCT CustomerID from  " +
                " tblCustomerProductAllocation";

        try {

            ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);

            while (resultSet2.next()) {
                long customerID = resultSet2.getLong(1);
                
                String saveStatement =
                        " update tblCustomer set " +
                        "   HasAllocations = 'T' where " +
                        " ID = " + customerID;

                // DISTINCT in the query means each customer is updated once, however many
                // allocation rows it has.
                DatabaseManager.executeUpdate("db_statement", saveStatement);
            }

            resultSet2.close();

            // Commits this version's pending schema changes and version row together with the
            // flags.
            DatabaseManager.commit("db");

        } catch (SQLException ex) {
            try {
                DatabaseManager.rollback("db");

            } catch (Exception rollbackEx) {
                
            }
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
    }

    /**
     * Gives each supplier one lead time taken from its products. This is the first non-zero
     * LeadTimeInWeeks row returned, or 0 when there is none.
     */
    private static void setSupplierLeadTimes() throws Exception {

        // For each supplier entry get the lead time from the products purchased from that supplier
        String query2 =
                " select ID from  " +
                " tblSupplier";

        try {

            ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);

            while (resultSet2.next()) {
                long supplierID = resultSet2.getLong(1);
                
                float leadTimeInWeeks = 0;

                // There is no ORDER BY, so when a supplier's products have different non-zero lead
                // times, which one is used depends on the order in which the database returns
                // rows.
                String query3 =
                        " select LeadTimeInWeeks from  " +
                        " tblProduct where " +
                        " SupplierID = " + supplierID +
                        " and   " +
                        " LeadTimeInWeeks != 0";

                ResultSet resultSet3 = DatabaseManager.executeQuery("db_statement3", query3);

                // The break stops after the first row. For example, product lead times 3 and 4
                // give the supplier 3 if that row comes back first.
                while (resultSet3.next()) {
                    leadTimeInWeeks = resultSet3.getFloat(1);
                    break;
                }
                resultSet3.close();

                String saveStatement =
                        " update tblSupplier set " +
                        "   LeadTimeInWeeks = " + leadTimeInWeeks + " where " +
                        " ID = " + supplierID;

                // The float is written as its Java text form, for example 2.5 or 0.0 when the
                // supplier has no product with a lead time.
                DatabaseManager.executeUpdate("db_statement", saveStatement);
            }

            resultSet2.close();

        } catch (SQLException ex) {
            try {
                DatabaseManager.rollback("db");

            } catch (Exception rollbackEx) {
                
            }
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
    }

    /**
     * Writes a quoted account number into each customer row, then adds a unique index on
     * AccountNumber and commits.
     */
    private static void setCustomerAccountNumber() throws Exception {

        // for each customer set the customer's account number equal to the customer ID but padded with zeros
        String query2 =
                " select ID from  " +
                " tblCustomer";

        try {

            ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);

            while (resultSet2.next()) {
                long customerID = resultSet2.getLong(1);
                
                // The customer ID text is passed to padStringLeft with width 8 and fill character
                // '0', and the result is quoted for the update.
                String accountNumber = "'" + StringManager.padStringLeft("" + customerID, 8, '0') + "'";

                String saveStatement =
                        " update tblCustomer set " +
                        "   AccountNumber = " + accountNumber + " where " +
                        " ID = " + customerID;

                DatabaseManager.executeUpdate("db_statement", saveStatement);
            }

            resultSet2.close();

            // The unique index is created only after every customer has a value. The numbers come
            // from the distinct customer IDs, so the index has no duplicates to reject.
            String update =
                    " CREATE UNIQUE INDEX tblCustomeridx30 ON " +
                    "tblCustomer(AccountNumber)";

            DatabaseManager.executeUpdate("db_statement", update);

            DatabaseManager.commit("db");

        } catch (SQLException ex) {

            try {
                DatabaseManager.rollback("db");

            } catch (Exception rollbackEx) {
                
            }
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
    }

    /**
     * Re-encodes every password in tblUser in two passes. All rows are read and converted first,
     * then written back, so no update runs while the user result set is open.
     */
    private static void updateUserPasswords() throws Exception {

        // Parallel lists: index i of userIDs pairs with index i of userPasswords.
        Vector<String> userIDs = new Vector<String>();
        Vector<String> userPasswords = new Vector<String>();
    
        try {
            String query2 =
                    " select UserID," +
                    "        Password from  " +
                    " tblUser";

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query2);

            // A NULL password is kept as null, and a non-null one is trimmed, decoded with
            // decryptPassword and re-encoded with Crypto.encrypt.
            while (resultSet.next()) {

                String userID = resultSet.getString(1);
                String password = resultSet.getString(2);
                if (userID != null) {
                    userID = userID.trim();
                }
                if (password != null) {
                    // decrypt the existing password
                    char[] decryptedPassword = decryptPassword(password.trim());
                    // Turns the decoded char array into a String before it is passed to
                    // Crypto.encrypt.
                    password = new String(decryptedPassword, 0, decryptedPassword.length);
                    // now encrypt the password using the new algorithm
                    password = Crypto.encrypt(password);
                }

                userIDs.addElement(userID);
                userPasswords.addElement(password);
            }

            // Closed before the update loop starts, so the second pass works only from the two
            // lists.
            resultSet.close();
        
            // now update the users with the new password
            for (int i = 0; i < userIDs.size(); i++) {
                
                String userID = userIDs.elementAt(i);
                String password = userPasswords.elementAt(i);
                
                // User IDs are escaped with SQLStringFormat and quoted before use in the WHERE
                // clause.
                userID = "'" + StringManager.SQLStringFormat(userID) + "'";

                if (password != null) {
                    password = "'" + StringManager.SQLStringFormat(password) + "'";
                }

                // A null password is concatenated by Java as the text null, so the statement reads
                // Password = null and sets the column to SQL NULL.
                String update =
                        " update tblUser set " +
                        "   Password = " + password + " where\t" +
                        " UserID = " + userID;

                DatabaseManager.executeUpdate("db_statement", update);
            }

        } catch (SQLException ex) {
            try {
                DatabaseManager.rollback("db");

            } catch (Exception rollbackEx) {
                
            }
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
    }
    
    /**
     * Reverses the old password encoding. The first character gives a seed, and each later
     * character is shifted back through the character table by seed plus its index plus 2. The
     * input must have at least one character, because an empty string asks for an array of size
     * -1, which throws NegativeArraySizeException.
     */
    private static char[] decryptPassword(String password) {

        // decrypt the password, a simple substitution of characters
        char[] decryptedPassword = new char[password.length() - 1];
        // Index of the first input character in the table. The decoded output is one character
        // shorter than the input.
        int seed = 0;
        int charPosition = 0;
        int decryptPosition = 0;

        // the first character is the seed
        seed = encryptSourcePassword.indexOf(password.charAt(0));
        // remove first character
        password = password.substring(1);

        // Walks the input after the seed character has been removed, so i counts from 0 over the
        // encoded characters.
        for (int i = 0; i < password.length(); i++) {
            // get the char's position
            charPosition = encryptSourcePassword.indexOf(password.charAt(i));

            // When the shift would go below the start of the table, the table length is added to
            // wrap around. For example, seed 3 at i 0 with the character at index 2 gives 2 +
            // length − 3 − 2, that is, length − 3.
            if (seed + i >= charPosition) {
                // cycled back round
                decryptPosition = charPosition + encryptSourcePassword.length() - (seed + i) - 2;
                // -2 because the found position is based on the character position starting at 1 and the source passwords is 0 based
            } else {
                // No wrap is needed. For example, seed 3 at i 0 with the character at index 10
                // gives 10 − 3 − 2 = 5.
                decryptPosition = charPosition - (seed + i) - 2;
            }

            // Any position still below zero after the arithmetic is set to the last index of the
            // table rather than being wrapped again.
            if (decryptPosition < 0) {
                decryptPosition = encryptSourcePassword.length() - 1;
            }

            // Looks up the decoded character at the computed index. Output position i matches the
            // i-th encoded character.
            decryptedPassword[i] = encryptSourcePassword.charAt(decryptPosition);
        }

        // Returned as a char array of the input length minus one, with no trailing padding.
        return decryptedPassword;
    }
}
