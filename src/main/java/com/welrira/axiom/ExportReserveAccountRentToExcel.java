/*
 * Builds a reserve-account rent spreadsheet for one customer on a worker thread and reports to a
 * caller-supplied parent object by reflection. createReport copies the customer and date-range
 * arguments into shared fields, starts WriteFileThread and blocks on join. The thread's init reads
 * the half-rate volume threshold and the count of matching stock items. createFile then reads the
 * rent rates, writes one priced row per stock item plus a total formula, and saves the XLSX file.
 * The parent's setProgress is called after each stock item, and its exportCompleted is called only
 * once the file has been saved.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateField;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPrintSetup;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * An instance can be reused. Each createReport resets the counters and builds a fresh thread, but
 * cancel only reaches the thread from the latest call.
 */
public class ExportReserveAccountRentToExcel {

    /**
     * Receives the setProgress and exportCompleted callbacks. getMethod finds only public methods
     * whose parameter types match exactly, so the parent's class must declare both that way with
     * the boxed types used below.
     */
    private Object parent;


    /**
     * Report inputs read by the worker thread. createReport sets them before start(), and
     * Thread.start makes those writes visible to the new thread.
     */
    private long    customerID;
    private String  customerName;
    private String  customerAccountNumber;
    private String  customerEmailAddress;
    private LightDateField dateFromParam;
    private LightDateField dateToParam;

    /**
     * numberOfRecords is the progress total from init's count query, and recordCount is the number
     * of stock items handled so far. recordCount also rises for skipped zero-case items, so it
     * reaches numberOfRecords when the loop runs to its end.
     */
    private int numberOfRecords;
    private int recordCount;


    /**
     * Null until the first createReport, so calling cancel before that does nothing.
     */
    private WriteFileThread writeFileThread;

    /**
     * Set by createFile from Params.getReportFile before any rows are built, and passed to the
     * parent on completion.
     */
    private File    exportFile;


    /**
     * Only stores the parent and zeroes state. No query or thread work happens until createReport.
     */
    public ExportReserveAccountRentToExcel ( Object parent )
    {
        numberOfRecords = 0;
        recordCount     = 0;

        writeFileThread = null;

        exportFile     = null;


        this.parent = parent;
    }

    /**
     * Starts the writer thread and then joins it, so the caller blocks until the export ends.
     * cancel() must therefore be called from another thread. An exception inside the thread is
     * printed there and then rethrown by this method after the join.
     */
    public void createReport(long customerID, String customerName, String customerAccountNumber, String customerEmailAddress, LightDateField dateFromParam, LightDateField dateToParam) throws Exception
    {
        this.customerID            = customerID;
        this.customerName          = customerName;
        this.customerAccountNumber = customerAccountNumber;
        this.customerEmailAddress  = customerEmailAddress;
        this.dateFromParam         = dateFromParam;
        this.dateToParam           = dateToParam;

        // Counters restart for each report, so progress from an earlier run does not carry over.
        numberOfRecords = 0;
        recordCount     = 0;

        // A new thread is needed on every call because a Thread can be started only once.
        writeFileThread = new WriteFileThread();

        writeFileThread.start();

        writeFileThread.join();

        // join makes the thread's write to failure visible here, so the field needs no volatile.
        if (writeFileThread.failure != null) throw writeFileThread.failure;
    }

    public void cancel()
    {
        // Only sets a flag. The worker checks it between stock items, so a cancelled export stops
        // before the workbook is saved.
        if (writeFileThread != null) writeFileThread.cancel();
    }


    /**
     * Returns at once when the flag is false, which is the cancelled case. Otherwise it looks up
     * the parent's public exportCompleted(Object, Long, String, String, String, File) and calls it
     * on the worker thread with this exporter, the customer details and the saved file. Lookup or
     * invocation failures are only printed, so createReport still returns normally.
     */
    private void exportCompleted(boolean exportCompleted)
    {
        if (exportCompleted!=true) return;

        try {
            Class[]     parameterTypes  = {  Object.class,   Long.class,  String.class,  String.class,  String.class  ,File.class };
            // customerID is boxed to Long to match the declared parameter type.
            Object[]    arguments       = {         this ,(Long) customerID    ,    customerName     ,customerAccountNumber,customerEmailAddress,exportFile };

            Method method = parent.getClass().getMethod( "exportCompleted", parameterTypes );

            method.invoke( parent, arguments );
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }


    /**
     * Passes the expected total and the count done so far, boxed as Integer, to the parent's
     * public setProgress(Integer, Integer). It runs on the worker thread once per stock item, and
     * reflection failures are only printed. For example, after 3 of 40 items the parent receives
     * (40, 3).
     */
    private void setProgress()
    {
        try {
            Class[]     parameterTypes  = {   Integer.class , Integer.class };
            Object[]    arguments       = {  new Integer(numberOfRecords)  ,new Integer(recordCount) };

            Method method = parent.getClass().getMethod( "setProgress", parameterTypes );

            method.invoke( parent, arguments );
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }


    /**
     * Holds the workbook, the shared cell styles and the flags for one export. run calls init and
     * then createFile, and both read and update the outer counters and exportFile.
     */
    class WriteFileThread extends Thread
    {
        /**
         * volatile so that a cancel flag written by another thread is seen by the loop in
         * createFile.
         */
        private volatile boolean keepRunning;

        /**
         * Set by run when init or createFile throws, and read by createReport after the join.
         */
        private Exception     failure;

        /**
         * Workbook objects are created in createFile. row is reused for whichever sheet row is
         * being filled.
         */
        private XSSFWorkbook  workBook;
        private XSSFSheet     workSheet;
        private XSSFRow       row;

        private XSSFFont          titleFont;
        private XSSFFont          normalFont;
        private XSSFFont          boldFont;

        /**
         * Built once per workbook by setCellStyles and shared by all cells. Each style has thin
         * borders on all four sides, and these draw the lines once gridlines are hidden later.
         */
        private XSSFCellStyle     titleStyle;
        private XSSFCellStyle     titleCenterStyle;
        private XSSFCellStyle     normalStyle;
        private XSSFCellStyle     normalCenterStyle;
        private XSSFCellStyle     wrapStyle;
        private XSSFCellStyle     amountStyle;
        private XSSFCellStyle     numberStyle;

        /**
         * Becomes true only after the workbook has been written to disk, so a cancelled or failed
         * export leaves it false.
         */
        private boolean exportCompleted;

        /**
         * Volume threshold read from tblParameters. It stays 0 when no parameter row exists, and 0
         * turns the half-rate rule off.
         */
        private float reserveAccountHalfRateVolume;


        public WriteFileThread()
        {
            workBook          = null;
            workSheet         = null;
            row               = null;
            titleFont         = null;
            normalFont        = null;
            boldFont          = null;
            titleStyle        = null;
            titleCenterStyle  = null;
            normalStyle       = null;
            normalCenterStyle = null;
            wrapStyle         = null;
            amountStyle       = null;
            numberStyle       = null;

            keepRunning     = true;
            exportCompleted = false;


            reserveAccountHalfRateVolume = 0.0f;
        }


        /**
         * Any failure is printed as its message on standard output and kept for createReport to
         * rethrow. The parent gets no exportCompleted call.
         */
        public void run()
        {
            try {
                init();
                createFile();

                // The flag is false when createFile returned early after a cancel, so the parent
                // is not told of completion.
                exportCompleted( exportCompleted );
            } catch (Exception e) {
                System.out.println(e.getMessage());
                failure = e;
            }
        }


        public void cancel()
        {
            keepRunning = false;
        }


        /**
         * Runs two queries before any sheet work: one for the half-rate threshold and one for the
         * count used as the progress total. Each SQLException is rethrown as a plain Exception
         * whose message carries the SQL state and vendor error code.
         */
        private void init() throws Exception {
            ResultSet   rs         = null;
            String      selectSQL  = null;


            selectSQL = (" "
                      +  "select ReserveAccountHalfRateVolume"
                      +  " from   tblParameters"
                      +  " where  ID = 1");

            try {

                rs = DatabaseManager.executeQuery( "db_statement3",
                                                    selectSQL );
                // Only the first row for parameter record ID 1 is read. With no row, the threshold
                // keeps its 0 default.
                if (rs.next()) reserveAccountHalfRateVolume = rs.getFloat(1);

                rs.close();
            }
            catch(SQLException ex) {
                throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
            }


            // customerID is a long, so concatenating it yields a numeric literal. The date text
            // comes from getDBQueryDate in the database's format.
            selectSQL = (" "
                     +  "select count(*)"
                     +  " from   ((tblStock left join tblStockItem on"
                     +  "     tblStockItem.StockID = tblStock.ID) left join tblProduct on"
                     +  "     tblProduct.ID = tblStock.ProductID) left join tblWarehouse on"
                     +  "     tblWarehouse.ID = tblStock.WarehouseID"
                     +  " where"
                     +  "   tblStock.WarehouseID in (select ID from tblWarehouse where ReserveCustomerID = " + customerID + ") and"
                     +  "    tblStockItem.LandedAtWarehouseDate <= " + dateToParam.getDBQueryDate() + " and"
                     +  "    tblStockItem.TotalBottles > 0");

            try {

                rs = DatabaseManager.executeQuery( "db_statement3",
                                                    selectSQL );
                // This count uses the same landing-date condition as the detail query, so
                // numberOfRecords matches the rows that are processed.
                if (rs.next()) numberOfRecords = rs.getInt(1);

                rs.close();
            }
            catch(SQLException ex) {
                throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
            }
        }


        /**
         * Each setCell overload creates a cell at the given column and applies the style. The
         * overload is chosen by the value's type, so int counts such as whole cases widen to the
         * float version and are stored as numeric cells.
         */
        private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, String value)
        {
            XSSFCell cell = row.createCell(column);

            cell.setCellValue(new XSSFRichTextString(value));
            cell.setCellStyle(style);

            return cell;
        }


        private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, float value)
        {
            XSSFCell cell = row.createCell(column);

            cell.setCellValue(value);
            cell.setCellStyle(style);

            return cell;
        }


        private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, boolean value)
        {
            XSSFCell cell = row.createCell(column);

            cell.setCellValue(value);
            cell.setCellStyle(style);

            return cell;
        }

        /**
         * The formula text is given without a leading equals sign.
         */
        private XSSFCell setCellFormula(XSSFRow row, short column, XSSFCellStyle style, String value)
        {
            XSSFCell cell = row.createCell(column);

            cell.setCellFormula(value);
            cell.setCellStyle(style);

            return cell;
        }

        /**
         * Must run after titleFont and normalFont are created, because each style keeps a
         * reference to its font. amountFormat sets the format of amountStyle. numberStyle uses
         * #,###, which adds thousands separators and shows a zero count as an empty cell.
         */
        private void setCellStyles(String amountFormat)
        {
            XSSFDataFormat amntFormat = workBook.createDataFormat();

            titleStyle = workBook.createCellStyle();
            titleStyle.setFont(titleFont);
            titleStyle.setWrapText(true);
            titleStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            titleStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            titleStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            titleStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);

            titleCenterStyle = workBook.createCellStyle();
            titleCenterStyle.setFont(titleFont);
            titleCenterStyle.setWrapText(true);
            titleCenterStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            titleCenterStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            titleCenterStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            titleCenterStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            titleCenterStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);

            normalStyle = workBook.createCellStyle();
            normalStyle.setFont(normalFont);
            normalStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            normalStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            normalStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            normalStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            normalStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

            normalCenterStyle = workBook.createCellStyle();
            normalCenterStyle.setFont(normalFont);
            normalCenterStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            normalCenterStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            normalCenterStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            normalCenterStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            normalCenterStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
            normalCenterStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

            wrapStyle = workBook.createCellStyle();
            wrapStyle.setFont(normalFont);
            wrapStyle.setWrapText(true);
            wrapStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            wrapStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            wrapStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            wrapStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            wrapStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

            amountStyle  = workBook.createCellStyle();
            amountStyle.setFont(normalFont);
            amountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
            amountStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            amountStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            amountStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            amountStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            amountStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

            numberStyle  = workBook.createCellStyle();
            numberStyle.setFont(normalFont);
            numberStyle.setDataFormat(amntFormat.getFormat("#,###"));
            numberStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            numberStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            numberStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            numberStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            numberStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
        }

        /**
         * Builds the whole sheet in order: title block, headings, one row per stock item, the
         * payment and total row, column widths and print setup, then the save. After a cancel it
         * returns exportFile without writing the workbook.
         */
        private File createFile() throws Exception
        {
            ResultSet   rs            = null;
            String      selectSQL     = null;
            int         rowCount      = 0;

            exportFile = Params.getReportFile("Reserve Account Rent");


            // *****************************************************************
            // Create the workbook and a sheet
            // *****************************************************************
            workBook         = new XSSFWorkbook();
            // XSSFWorkbook produces the XLSX format. No name is passed, so the sheet gets the
            // default name.
            workSheet        = workBook.createSheet();


            // *****************************************************************
            // Setup the fonts
            // *****************************************************************
            titleFont  = workBook.createFont();
            titleFont.setFontName("Tahoma");
            titleFont.setFontHeightInPoints((short)8);
            titleFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);

            normalFont  = workBook.createFont();
            normalFont.setFontName("Tahoma");
            normalFont.setFontHeightInPoints((short)8);

            boldFont  = workBook.createFont();
            boldFont.setFontName("Tahoma");
            boldFont.setFontHeightInPoints((short)8);
            boldFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);


            // *****************************************************************
            // Set the cell styles
            // *****************************************************************
            String amountFormat  = "\u00A3#,##0.00";

            // Called after the fonts exist because the styles link to them.
            setCellStyles(amountFormat);


            // *****************************************************************
            // Heading in first two cells
            // *****************************************************************
            row = workSheet.createRow(rowCount);

            // The title spans columns 0 and 1. The second cell is still created with titleStyle so
            // that the merged area carries the same borders.
            workSheet.addMergedRegion( new CellRangeAddress(rowCount,rowCount,0,1) );

            setCell(row,(short)0, titleStyle,"Northwind Cellars - Reserve Account Rent");
            setCell(row,(short)1, titleStyle,"");


            // Each title line is followed by an empty row. rowCount moves past that row without
            // creating it.
            ++rowCount;


            ++rowCount;
            row = workSheet.createRow(rowCount);

            workSheet.addMergedRegion( new CellRangeAddress(rowCount,rowCount,0,1) );
            setCell(row,(short)0, titleStyle,customerName);
            setCell(row,(short)1, titleStyle,"");


            ++rowCount;


            ++rowCount;
            row = workSheet.createRow(rowCount);

            workSheet.addMergedRegion( new CellRangeAddress(rowCount,rowCount,0,1) );
            setCell(row,(short)0, titleStyle,"Date Range: " + dateFromParam.getText() + " - " + dateToParam.getText());
            setCell(row,(short)1, titleStyle,"");


            ++rowCount;


            // *************************************************************
            // Setup Headings
            // *************************************************************
            ++rowCount;
            row = workSheet.createRow(rowCount);

            setCell(row,(short)0, titleCenterStyle,"Product Code");
            setCell(row,(short)1, titleCenterStyle,"Name");
            setCell(row,(short)2, titleCenterStyle,"Warehouse");
            setCell(row,(short)3, titleCenterStyle,"Account Number");
            setCell(row,(short)4, titleCenterStyle,"Rotation");
            setCell(row,(short)5, titleCenterStyle,"Whole Cases");
            setCell(row,(short)6, titleCenterStyle,"Loose Bottles");
            setCell(row,(short)7, titleCenterStyle,"Rent Per Case Per Quarter");
            setCell(row,(short)8, titleCenterStyle,"Total Value");


            ++rowCount;
            // firstDataRow is the 1-based spreadsheet row of the first data row, used by the SUM
            // formula. Tracing rowCount: the title is at 0, the customer at 2, the date range at 4
            // and the headings at 6, so data starts at index 7 and firstDataRow is 8.
            int firstDataRow = rowCount + 1;


            // *************************************************************
            // Data Section
            // *************************************************************
            String   productCode                = null;
            String   productName                = null;
            int      productBottlesPerCase      = 0;
            float    productVolumeOfLiquid      = 0;
            String   reserveRentLargeCaseStr    = null;
            boolean  reserveRentLargeCase       = false;

            // Both rates stay 0 when no rate row is found, which makes every weekly charge and
            // total 0.
            float    reserveAccountRentPerCase      = 0.0f;
            float    reserveAccountRentPerLargeCase = 0.0f;
            float    rentPerCase                    = 0.0f;
            float    rentPerCasePerQtr              = 0.0f;
            float    rentPerCasePerWk               = 0.0f;

            String   warehouseName            = null;

            String    rotationNumber          = null;
            int       totalWholeCases         = 0;
            int       totalLooseBottles       = 0;
            float     numCases                = 0.0f;

            Calendar  week                    = null;
            int       numWeeks                = 0;

            float     totalValue              = 0.0f;

            String   reserveCustomerAccountNumber   = null;
            String   applyReserveAccountRentStr = null;
            boolean  applyReserveAccountRent    = false;


            // Rent rates in effect at the start of the date range
            selectSQL = (" "
                      +  "select RentPerCase,"
                      +  "        RentPerLargeCase"
                      +  " from   tblReserveAccountRent"
                      +  " where  EffectiveDate <= " + dateFromParam.getDBQueryDate()
                      +  " order by EffectiveDate desc");

            // The query orders newest first, so only the first row is read: the latest rate
            // effective on or before the start date.
            try {

                rs = DatabaseManager.executeQuery( "db_statement3",
                                                    selectSQL );
                if (rs.next()) {
                    reserveAccountRentPerCase      = rs.getFloat(1);
                    reserveAccountRentPerLargeCase = rs.getFloat(2);
                }

                rs.close();
            }
            catch(SQLException ex) {
                throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
            }


            // These date fields are reused for every stock item. All share the display and
            // database formats from Params, so dates can be copied between them as text.
            LightDateField landedAtWarehouseDate = new LightDateField();
            landedAtWarehouseDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);

            LightDateField inStockFromDate = new LightDateField();
            LightDateField inStockToDate = new LightDateField();
            inStockFromDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
            inStockToDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);

            // Uses the same filter as the count in init, plus a join to tblCustomer for the
            // account number. Ordering by product code and then rotation number fixes the row
            // order in the sheet.
            selectSQL = (" "
                      +  "select tblProduct.ID,"
                      +  "        tblProduct.ProductCode,"
                      +  "        tblProduct.ProductName,"
                      +  "        tblProduct.BottlesPerCase,"
                      +  "        tblProduct.VolumeOfLiquid,"
                      +  "        tblProduct.ReserveRentLargeCase,"
                      +  "        tblWarehouse.ID,"
                      +  "        tblWarehouse.Name,"
                      +  "        tblWarehouse.ReserveCustomerID,"
                      +  "        tblWarehouse.ApplyReserveAccountRent,"
                      +  "        tblCustomer.AccountNumber,"
                      +  "        tblStockItem.RotationNumber,"
                      +  "        tblStockItem.WholeCases,"
                      +  "        tblStockItem.LooseBottles,"
                      +  "        tblStockItem.LandedAtWarehouseDate"
                      +  " from   (((tblStock left join tblStockItem on"
                      +  "     tblStockItem.StockID = tblStock.ID) left join tblProduct on"
                      +  "     tblProduct.ID = tblStock.ProductID) left join tblWarehouse on"
                      +  "     tblWarehouse.ID = tblStock.WarehouseID) left join tblCustomer on"
                      +  "     tblCustomer.ID = tblWarehouse.ReserveCustomerID"
                      +  " where"
                      +  "   tblStock.WarehouseID in (select ID from tblWarehouse where ReserveCustomerID = " + customerID + ") and"
                      +  "    tblStockItem.LandedAtWarehouseDate <= " + dateToParam.getDBQueryDate() + " and"
                      +  "    tblStockItem.TotalBottles > 0"
                      +  " order by tblProduct.ProductCode,"
                      +  " tblStockItem.RotationNumber");

            try {

                rs = DatabaseManager.executeQuery( "db_statement3",
                                                    selectSQL );

                while (rs.next()) {

                    rs.getLong(1);
                    productCode               = rs.getString(2);
                    productName               = rs.getString(3);
                    productBottlesPerCase     = rs.getInt(4);
                    productVolumeOfLiquid     = rs.getFloat(5);
                    reserveRentLargeCaseStr   = rs.getString(6);

                    rs.getLong(7);
                    warehouseName             = rs.getString(8);

                    rs.getLong(9);
                    applyReserveAccountRentStr= rs.getString(10);
                    reserveCustomerAccountNumber = rs.getString(11);

                    rotationNumber            = rs.getString(12);
                    totalWholeCases           = rs.getInt(13);
                    totalLooseBottles         = rs.getInt(14);

                    landedAtWarehouseDate.setDate(rs.getDate(15));


                    // Text columns are trimmed only when they are non-null.
                    if (productCode != null       ) productCode      = productCode.trim();
                    if (productName != null       ) productName      = productName.trim();
                    if (warehouseName != null     ) warehouseName    = warehouseName.trim();
                    if (rotationNumber != null    ) rotationNumber   = rotationNumber.trim();
                    if (reserveCustomerAccountNumber != null) {
                        reserveCustomerAccountNumber = reserveCustomerAccountNumber.trim();
                    }


                    // Both flags are reset for each row and become true only for the exact value
                    // T. Null or any other value leaves them false.
                    reserveRentLargeCase = false;
                    if (reserveRentLargeCaseStr != null) {
                        if (reserveRentLargeCaseStr.equals("T")) reserveRentLargeCase = true;
                    }

                    applyReserveAccountRent = false;
                    if (applyReserveAccountRentStr != null) {
                        if (applyReserveAccountRentStr.equals("T")) applyReserveAccountRent = true;
                    }


                    // Loose bottles become a fraction of a case, and any part case below 1 is
                    // billed as a full case. Example: 2 whole cases and 6 loose bottles at 12 per
                    // case give 2.5. 0 whole and 3 loose give 0.25, which is raised to 1.0. 0 and
                    // 0 give 0, and that item is skipped below.
                    numCases = totalWholeCases + (float)totalLooseBottles/productBottlesPerCase;
                    if (numCases > 0.0f && numCases < 1.0f)
                        numCases = 1.0f;


                    // The displayed quarterly rate starts at the standard rate, but the charged
                    // rate stays 0 unless the warehouse flag applies rent. A warehouse without the
                    // flag therefore shows a quarterly rate but gets a total of 0.
                    rentPerCasePerQtr = reserveAccountRentPerCase;
                    rentPerCase       = 0;

                    // For large-case products, both the displayed rate and the charged rate switch
                    // to the large-case rate.
                    if (applyReserveAccountRent) {

                        // If rent per large case flag set on product
                        if (reserveRentLargeCase) {
                            rentPerCasePerQtr = reserveAccountRentPerLargeCase;
                            rentPerCase       = reserveAccountRentPerLargeCase;
                        }
                        else
                            rentPerCase       = reserveAccountRentPerCase;
                    }

                    // Calculate Annual Rent From Quarterly Rent
                    // Divide by the number of weeks in a year (52)
                    float annualRentPerCase = rentPerCase * 4;
                    // Example: a quarterly rate of 2.60 gives 10.40 a year, which is 0.20 a week.
                    rentPerCasePerWk = annualRentPerCase / 52;

                    // If Product does not attract Large Rent ****
                    // And its Volume is less than or equal to volume specified in Params
                    // Then Set Rent at Half Rate
                    if (!reserveRentLargeCase && reserveAccountHalfRateVolume != 0 &&
                        (productBottlesPerCase * productVolumeOfLiquid) <= reserveAccountHalfRateVolume) {

                        // Bottles per case times volume of liquid is compared with the threshold.
                        // For example, 12 bottles of 0.75 give 9, so a threshold of 9 or more
                        // halves both the shown quarterly rate and the weekly charge.
                        rentPerCasePerQtr *= 0.5f;
                        rentPerCasePerWk  *= 0.5f;
                    }

                    // Set the Start Date in StockFromDate
                    if (landedAtWarehouseDate.getDate().before(dateFromParam.getDate())) {
                        // Stock that landed before the range is charged from the range start, and
                        // later arrivals from their landing date. The dates are copied as text, so
                        // they pass through the field's display format.
                        inStockFromDate.setDate(dateFromParam.getText());
                    }
                    else {
                        inStockFromDate.setDate(landedAtWarehouseDate.getText());
                    }

                    // Set the End Date in StockToDate
                    inStockToDate.setDate(dateToParam.getText());

                    // Only day, month and year are copied, so week keeps the current time of day
                    // from getInstance.
                    week = Calendar.getInstance();
                    week.set(Calendar.DAY_OF_MONTH, inStockFromDate.getDate().get(Calendar.DAY_OF_MONTH));
                    week.set(Calendar.MONTH, inStockFromDate.getDate().get(Calendar.MONTH));
                    week.set(Calendar.YEAR, inStockFromDate.getDate().get(Calendar.YEAR));

                    // Count the Number of Weeks From StockFromDate to StockToDate
                    numWeeks = 0;
                    // The do-while always counts at least one week, even when the start is on or
                    // after the end. Example: from the 1st to the 14th it steps to the 8th (1),
                    // then to the 15th (2), and the 15th is not before the 14th, so numWeeks is 2.
                    // Any part week counts as a full week. With 0.20 a week and 2.5 cases, the
                    // total is 1.00.
                    do {
                        // Increment Week Count
                        numWeeks++;
                        // Move start date forward by one week
                        week.add(Calendar.DAY_OF_MONTH,7);
                    }
                    while (week.before(inStockToDate.getDate()));


                    // Calculate Total Value
                    totalValue = rentPerCasePerWk * numWeeks * numCases;


                    // Zero-case items still count toward progress but produce no row. This check
                    // runs before the cancel test, so zero-case items are passed over even after a
                    // cancel.
                    if (numCases == 0.0f) {
                        ++recordCount;
                        setProgress();

                        continue;
                    }


                    // Cancel is checked once for each item that has cases, before its row is
                    // written. Returning here skips the total row, the save and the completion
                    // flag.
                    if (!keepRunning)
                    {
                        rs.close();
                        return exportFile;
                    }


                    // Columns follow the heading row. The quarterly rate column shows the rate
                    // after any large-case or half-rate change, while the total uses the weekly
                    // charge.
                    row = workSheet.createRow(rowCount);

                    setCell(row,(short)0, normalCenterStyle,productCode);
                    setCell(row,(short)1, wrapStyle,productName);
                    setCell(row,(short)2, wrapStyle,warehouseName);
                    setCell(row,(short)3, normalCenterStyle,reserveCustomerAccountNumber);
                    setCell(row,(short)4, normalCenterStyle,rotationNumber);
                    setCell(row,(short)5, numberStyle,totalWholeCases);
                    setCell(row,(short)6, numberStyle,totalLooseBottles);
                    setCell(row,(short)7, amountStyle,rentPerCasePerQtr);
                    setCell(row,(short)8, amountStyle,totalValue);


                    // rowCount advances only for written rows, so the data rows stay contiguous
                    // for the SUM range.
                    ++rowCount;


                    ++recordCount;
                    setProgress();

                    // Pauses briefly after each row. An interrupt raises InterruptedException,
                    // which the generic catch rethrows and run stores as the failure.
                    sleep(0,1);
                }

                rs.close();
            }
            catch(SQLException ex) {
                throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
            }
            catch( Exception e ) {
                // Non-SQL exceptions pass through unchanged; only SQLException is rewrapped.
                throw e;
            }




            // Leaves one empty row after the data, before the payment and total row.
            ++rowCount;

            row = workSheet.createRow(rowCount);

            // The payment note is merged over columns 0 to 4. Cells 1 to 6 are created blank with
            // normalStyle so the row's borders run across it.
            workSheet.addMergedRegion( new CellRangeAddress(rowCount,rowCount,0,4) );
            setCell(row,(short)0, normalStyle,"Payment due on receipt: Northwind Cellars Ltd, Sort Code: 00-00-00, Account Number: 00000000");
            setCell(row,(short)1, normalStyle,"");
            setCell(row,(short)2, normalStyle,"");
            setCell(row,(short)3, normalStyle,"");
            setCell(row,(short)4, normalStyle,"");
            setCell(row,(short)5, normalStyle,"");
            setCell(row,(short)6, normalStyle,"");
            setCell(row,(short)7, normalStyle,"Total:");
            setCellFormula(row,(short)8, amountStyle,"SUM(I" + firstDataRow + ":I" + (rowCount-1) + ")");




            // Widths are in 1/256 of a character: 3840 is 15 characters, 11520 is 45, 7680 is 30,
            // 3072 is 12, 5120 is 20 and 2560 is 10.
            workSheet.setColumnWidth(0, 3840);
            workSheet.setColumnWidth(1, 11520);
            workSheet.setColumnWidth(2, 7680);
            workSheet.setColumnWidth(3, 3072);
            workSheet.setColumnWidth(4, 5120);
            workSheet.setColumnWidth(5, 2560);
            workSheet.setColumnWidth(6, 2560);
            workSheet.setColumnWidth(7, 2560);
            workSheet.setColumnWidth(8, 2560);


            // The footer's left section carries the year taken from Params.getCurrentDate.
            int currentYear = Params.getCurrentDate().get(Calendar.YEAR);
            Footer footer = workSheet.getFooter();
            footer.setLeft("Copyright Northwind Cellars " + currentYear);

            // Print setup hides gridlines, scales pages to one page wide and up to 200 tall, and
            // prints landscape on A4.
            workSheet.setDisplayGridlines(false);
            workSheet.setAutobreaks(true);
            workSheet.setFitToPage(true);
            workSheet.getPrintSetup().setFitWidth((short)1);
            workSheet.getPrintSetup().setFitHeight((short)200);
            workSheet.getPrintSetup().setLandscape(true);
            workSheet.getPrintSetup().setPaperSize(XSSFPrintSetup.A4_PAPERSIZE);
            // Repeats rows 0 to 2 of sheet 0, which hold the title and customer name, at the top
            // of each printed page. Column 0 also repeats at the left.
            workBook.setRepeatingRowsAndColumns(0,0,0,0,2);

            // *************************************************************
            // Save the workbook as exportFile
            // *************************************************************
            FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
            // The stream is closed in finally even when write fails, and the failure then
            // propagates to run.
            try {
                workBook.write(fileOut);
            } finally {
                fileOut.close();
            }

            // Set only after a successful write, so run notifies the parent only when the file has
            // been saved.
            exportCompleted = true;

            return exportFile;
        }
    }
}
