package com.welrira.axiom;

import com.welrira.textfields.LightDateField;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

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
 * Class to export reserve account stock value to Excel.
 *
 */

public class ExportReserveAccountStockValueToExcel {

    // The parent form object.
    private Object parent;

    // The customer id.
    private long customerID;

    // The customer name.
    private String customerName;

    // The customer account number.
    private String customerAccountNumber;

    // The customers email address.
    private String customerEmailAddress;

    // The from date.
    private LightDateField dateFromParam;

    // The to date.
    private LightDateField dateToParam;

    // Flag to indicate whether to include market value or not.
    private boolean includeMarketValue;

    // The number of records to process.
    private int numberOfRecords = 0;

    // The number of records processed.
    private int recordCount = 0;

    // The write file thread object.
    private WriteFileThread writeFileThread = null;

    // The export file.
    private File exportFile = null;

// -------------------------------------------------------------------------------------------------

    /**
     * Constructor - this just sets up the parent object so
     * we can call back to report progress and completion.
     */

    public ExportReserveAccountStockValueToExcel( Object parent ) {

        // Save the parent object.
        this.parent = parent;

    }

// -------------------------------------------------------------------------------------------------

    /*
     * Method to create reserve account stock value report.
     */

    public void createReport( long customerID, String customerName, String customerAccountNumber, String customerEmailAddress, LightDateField dateFromParam, LightDateField dateToParam, boolean includeMarketValue ) throws Exception {

        // Store values.
        this.customerID = customerID;
        // These fields are read by WriteFileThread, so they must all be set before start() is
        // called.
        this.customerName = customerName;
        this.customerAccountNumber = customerAccountNumber;
        this.customerEmailAddress = customerEmailAddress;
        this.dateFromParam = dateFromParam;
        this.dateToParam = dateToParam;
        this.includeMarketValue = includeMarketValue;

        // Set to zero.
        numberOfRecords = 0;
        // Reset on every call so a second report on the same instance does not carry on the
        // previous progress counts.
        recordCount = 0;

        // Start the write file thread.
        writeFileThread = new WriteFileThread();
        writeFileThread.start();
        // join() makes createReport block until the whole workbook is written or abandoned.
        // cancel() therefore only has an effect when it is called from another thread while this
        // call is waiting.
        writeFileThread.join();

        // A failure on the thread is thrown to the caller.
        if( writeFileThread.failure != null ) throw writeFileThread.failure;

    }

// -------------------------------------------------------------------------------------------------

    /**
     * Method to set the cancel flag to stop writing to the file.
     */

    public void cancel() {

        // Check the write file thread object.
        if( writeFileThread != null ) {

            // Call the write file thread cancel method.
            writeFileThread.cancel();

        }

    }

// -------------------------------------------------------------------------------------------------

    /**
     * Method to inform the parent the report export has completed.
     *
     * This will invoke the 'exportCompleted' method of the parent object.
     *
     * @param bool
     */

    private void exportCompleted( boolean bool ) {

        // Check flag.
        if( !bool ) {

            // Return here.
            return;

        }

        // The parent must declare a public exportCompleted(Object, Long, String, String, String,
        // File). getMethod matches only public methods with exactly these types, so a parameter
        // declared as primitive long would not be found. A missing or failing method is only
        // printed, and the written file stays on disk.
        try {

            // Set up the parameters we want to pass to the method.
            Class[] parameterTypes = new Class[]{ Object.class, Long.class, String.class, String.class, String.class, File.class };
            // customerID is boxed to Long because the lookup above is by Long.class.
            Object[] arguments = new Object[]{ this, new Long( customerID ), customerName, customerAccountNumber, customerEmailAddress, exportFile };

            // Invoke the 'exportCompleted' method of the parent
            // object. This allows all/any parent to use this class
            // without having to implement an interface - as long
            // as they implement the 'exportCompleted' method.
            Method exportCompletedMethod = parent.getClass().getMethod( "exportCompleted", parameterTypes );
            exportCompletedMethod.invoke( parent, arguments );

        } catch( NoSuchMethodException e ) {

            // Print the exception.
            e.printStackTrace();

        } catch ( IllegalAccessException ex ) {

            // Print the exception.
            ex.printStackTrace();

        } catch ( InvocationTargetException ex ) {

            // Print the exception.
            ex.printStackTrace();

        }

    }

// -------------------------------------------------------------------------------------------------

    /**
     * Method to set the parents progress.
     */

    private void setProgress() {

        try {

            // Set up the parameters we want to pass to the method.
            Class[] parameterTypes = new Class[]{ Integer.class, Integer.class };
            // The parent must declare a public setProgress(Integer, Integer). The total comes from
            // the count in init(), which includes only rows with TotalBottles > 0. The data query
            // also returns back-order rows, so recordCount can exceed numberOfRecords.
            Object[] arguments = new Object[]{ new Integer( numberOfRecords ), new Integer( recordCount ) };

            // The method is looked up again on every row; a missing method only prints a stack
            // trace, and the export continues.
            Method setProgressMethod = parent.getClass().getMethod( "setProgress", parameterTypes );
            setProgressMethod.invoke( parent, arguments );

        } catch( NoSuchMethodException e ) {

            // Print the exception.
            e.printStackTrace();

        } catch ( IllegalAccessException ex ) {

            // Print the exception.
            ex.printStackTrace();

        } catch ( InvocationTargetException ex ) {

            // Print the exception.
            ex.printStackTrace();

        }

    }

// -------------------------------------------------------------------------------------------------

    /*
     * Thread to create excel workbook.
     */

    class WriteFileThread extends Thread {

        // Flag to keep running.
        private volatile boolean keepRunning = true;

        // The Excel workbook objects.
        private XSSFWorkbook workBook = null;
        private XSSFSheet workSheet = null;
        private XSSFRow row = null;

        // Fonts.
        private XSSFFont titleFont = null;
        private XSSFFont normalFont = null;
        private XSSFFont boldFont = null;
        private XSSFFont termsAndConditionsFont = null;

        // Cell styles.
        private XSSFCellStyle titleStyle = null;
        private XSSFCellStyle titleCenterStyle = null;
        private XSSFCellStyle normalStyle = null;
        private XSSFCellStyle normalCenterStyle = null;
        private XSSFCellStyle wrapStyle = null;
        private XSSFCellStyle amountStyle = null;
        private XSSFCellStyle numberStyle = null;
        private XSSFCellStyle termsAndConditionsStyle = null;

        // The export completed flag.
        private boolean exportCompleted = false;

        // A failure, kept for createReport to throw.
        private Exception failure;

// -------------------------------------------------------------------------------------------------

        /**
         * Thread run method.
         */

        public void run() {

            // Catch exceptions in a try statement.
            try {

                // Run basic initialisations.
                init();

                // Call the method to create the file.
                createFile();

                // Tell the parent we've completed the export.
                exportCompleted( exportCompleted );

            } catch( Exception e ) {

                // Print the exception and keep it for createReport.
                System.out.println( e.getMessage() );
                failure = e;

            }

        }

// -----------------------------------------------------------------------------------------------------------------------

        /**
         * Method to set the cancel flag to stop writing to the file.
         */

        public void cancel() {

            // Set the flag.
            keepRunning = false;

        }

// -----------------------------------------------------------------------------------------------------------------------

        /**
         * Method to do initial setups.
         *
         * @throws Exception
         */

        private void init() throws Exception {

            // Counts rows for the progress total. customerID is a long, so concatenating it can
            // only produce a number. If the query returns no row, numberOfRecords stays 0.
            String sql = " select count(*) " +
                         " from   (((tblTransferOrderItem left join tblTransferOrder on " +
                         "              tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID) left join tblWarehouse on " +
                         "              tblWarehouse.ID = tblTransferOrder.WarehouseID) left join tblStockItem on " +
                         "              tblStockItem.ID = tblTransferOrderItem.StockItemID) left join tblProduct on " +
                         "              tblProduct.ID = tblTransferOrderItem.ProductID " +
                         " where  tblWarehouse.ReserveCustomerID = " + customerID +
                         " and    tblStockItem.TotalBottles > 0";

            try {

                // Create a statement to read the database and assign the result set to a result set.
                ResultSet resultSet = DatabaseManager.executeQuery( "db_statement3", sql );

                // Read the count.
                if( resultSet.next() ) {

                    // Populate vars.
                    numberOfRecords = resultSet.getInt( 1 );

                }

                // Close result set.
                resultSet.close();

            } catch( SQLException ex ) {

                // The SQLException is flattened into a plain Exception carrying the SQL state and
                // code. run() keeps it for createReport to throw, so the parent's exportCompleted is
                // not called when this happens.
                throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );

            }

        }

// -----------------------------------------------------------------------------------------------------------------------

        /**
         * Method to create a cell object.
         *
         * @param row
         * @param column
         * @param style
         * @param value
         *
         * @return
         */

        private XSSFCell setCell( XSSFRow row, short column, XSSFCellStyle style, String value ) {

            // Create a new cell.
            XSSFCell cell = row.createCell( column );

            // Add a formatted value to the cell.
            cell.setCellValue( new XSSFRichTextString( value ) );

            // Add the style to the cell.
            cell.setCellStyle( style );

            // Return the cell.
            return cell;

        }

// -----------------------------------------------------------------------------------------------------------------------

        /**
         * Method to create a cell object.
         *
         * @param row
         * @param column
         * @param style
         * @param value
         *
         * @return
         */

        private XSSFCell setCell( XSSFRow row, short column, XSSFCellStyle style, float value ) {

            // Create a new cell.
            XSSFCell cell = row.createCell( column );

            // Add a formatted value to the cell.
            cell.setCellValue( value );

            // Add the style to the cell.
            cell.setCellStyle( style );

            // Return the cell.
            return cell;

        }

// -----------------------------------------------------------------------------------------------------------------------

        /**
         * Method to create a cell object.
         *
         * @param row
         * @param column
         * @param style
         * @param value
         *
         * @return
         */

        private XSSFCell setCell( XSSFRow row, short column, XSSFCellStyle style, boolean value ) {

            // Create a new cell.
            XSSFCell cell = row.createCell( column );

            // Add a formatted value to the cell.
            cell.setCellValue( value );

            // Add the style to the cell.
            cell.setCellStyle( style );

            // Return the cell.
            return cell;

        }

// -----------------------------------------------------------------------------------------------------------------------

        /**
         * Method to create a cell object.
         *
         * @param row
         * @param column
         * @param style
         * @param formula
         *
         * @return
         */

        private XSSFCell setCellFormula( XSSFRow row, short column, XSSFCellStyle style, String formula ) {

            // Create a new cell.
            XSSFCell cell = row.createCell( column );

            // Add a formula to the cell.
            cell.setCellFormula( formula );

            // Add the style to the cell.
            cell.setCellStyle( style );

            // Return the cell.
            return cell;

        }

// -----------------------------------------------------------------------------------------------------------------------

        /**
         * Method to create cell styles.
         */

        private void setCellStyles( String amountFormat ) {

            // Set up the workbook data formats.
            XSSFDataFormat amntFormat = workBook.createDataFormat();

            // Create cell styles.
            titleStyle = workBook.createCellStyle();
            // The fonts are assigned here, so setCellStyles must run after they are created in
            // createFile; otherwise the styles get null fonts.
            titleStyle.setFont( titleFont );
            titleStyle.setWrapText( true );
            titleStyle.setBorderTop( XSSFCellStyle.BORDER_THIN );
            titleStyle.setBorderBottom( XSSFCellStyle.BORDER_THIN );
            titleStyle.setBorderLeft( XSSFCellStyle.BORDER_THIN );
            titleStyle.setBorderRight( XSSFCellStyle.BORDER_THIN );

            titleCenterStyle = workBook.createCellStyle();
            titleCenterStyle.setFont( titleFont );
            titleCenterStyle.setWrapText( true );
            titleCenterStyle.setBorderTop( XSSFCellStyle.BORDER_THIN );
            titleCenterStyle.setBorderBottom( XSSFCellStyle.BORDER_THIN );
            titleCenterStyle.setBorderLeft( XSSFCellStyle.BORDER_THIN );
            titleCenterStyle.setBorderRight( XSSFCellStyle.BORDER_THIN );
            titleCenterStyle.setAlignment( XSSFCellStyle.ALIGN_CENTER );

            normalStyle = workBook.createCellStyle();
            normalStyle.setFont( normalFont );
            normalStyle.setBorderTop( XSSFCellStyle.BORDER_THIN );
            normalStyle.setBorderBottom( XSSFCellStyle.BORDER_THIN );
            normalStyle.setBorderLeft( XSSFCellStyle.BORDER_THIN );
            normalStyle.setBorderRight( XSSFCellStyle.BORDER_THIN );
            normalStyle.setVerticalAlignment( XSSFCellStyle.VERTICAL_TOP );

            normalCenterStyle = workBook.createCellStyle();
            normalCenterStyle.setFont( normalFont );
            normalCenterStyle.setBorderTop( XSSFCellStyle.BORDER_THIN );
            normalCenterStyle.setBorderBottom( XSSFCellStyle.BORDER_THIN );
            normalCenterStyle.setBorderLeft( XSSFCellStyle.BORDER_THIN );
            normalCenterStyle.setBorderRight( XSSFCellStyle.BORDER_THIN );
            normalCenterStyle.setAlignment( XSSFCellStyle.ALIGN_CENTER );
            normalCenterStyle.setVerticalAlignment( XSSFCellStyle.VERTICAL_TOP );

            wrapStyle = workBook.createCellStyle();
            wrapStyle.setFont( normalFont );
            wrapStyle.setWrapText( true );
            wrapStyle.setBorderTop( XSSFCellStyle.BORDER_THIN );
            wrapStyle.setBorderBottom( XSSFCellStyle.BORDER_THIN );
            wrapStyle.setBorderLeft( XSSFCellStyle.BORDER_THIN );
            wrapStyle.setBorderRight( XSSFCellStyle.BORDER_THIN );
            wrapStyle.setVerticalAlignment( XSSFCellStyle.VERTICAL_TOP );

            amountStyle = workBook.createCellStyle();
            amountStyle.setFont( normalFont );
            // amountFormat is a custom pattern; getFormat adds it to the workbook if it is not
            // already there.
            amountStyle.setDataFormat( amntFormat.getFormat( amountFormat ) );
            amountStyle.setBorderTop( XSSFCellStyle.BORDER_THIN );
            amountStyle.setBorderBottom( XSSFCellStyle.BORDER_THIN );
            amountStyle.setBorderLeft( XSSFCellStyle.BORDER_THIN );
            amountStyle.setBorderRight( XSSFCellStyle.BORDER_THIN );
            amountStyle.setVerticalAlignment( XSSFCellStyle.VERTICAL_TOP );

            numberStyle = workBook.createCellStyle();
            numberStyle.setFont( normalFont );
            // With "#,###" a zero count displays as an empty cell in Excel.
            numberStyle.setDataFormat( amntFormat.getFormat( "#,###" ) );
            numberStyle.setBorderTop( XSSFCellStyle.BORDER_THIN );
            numberStyle.setBorderBottom( XSSFCellStyle.BORDER_THIN );
            numberStyle.setBorderLeft( XSSFCellStyle.BORDER_THIN );
            numberStyle.setBorderRight( XSSFCellStyle.BORDER_THIN );
            numberStyle.setVerticalAlignment( XSSFCellStyle.VERTICAL_TOP );

            termsAndConditionsStyle = workBook.createCellStyle();
            termsAndConditionsStyle.setFont( termsAndConditionsFont );
            termsAndConditionsStyle.setWrapText( true );
            // The terms style has no borders, unlike every other style, because it sits under the
            // table.
            termsAndConditionsStyle.setVerticalAlignment( XSSFCellStyle.VERTICAL_TOP );

        }

// -----------------------------------------------------------------------------------------------------------------------

        /**
         * Method to create the Excel workbook.
         *
         * @return
         *
         * @throws Exception
         */

        private File createFile() throws Exception {

            // rowId is a zero-based POI row index. Title is row 0, customer is row 2, the header
            // is row 4, and rows 1 and 3 stay blank.
            int rowId = 0;

            // Get the report file.
            exportFile = Params.getReportFile( "Reserve Account Stock" );

            // Create a workbook object.
            workBook = new XSSFWorkbook();

            // Create a workbook work sheet.
            workSheet = workBook.createSheet();

            // Create some fonts.
            titleFont = workBook.createFont();
            titleFont.setFontName( "Tahoma" );
            titleFont.setFontHeightInPoints( ( short ) 8 );
            titleFont.setBoldweight( XSSFFont.BOLDWEIGHT_BOLD );

            normalFont = workBook.createFont();
            normalFont.setFontName( "Tahoma" );
            normalFont.setFontHeightInPoints( ( short ) 8 );

            boldFont = workBook.createFont();
            boldFont.setFontName( "Tahoma" );
            boldFont.setFontHeightInPoints( ( short ) 8 );
            boldFont.setBoldweight( XSSFFont.BOLDWEIGHT_BOLD );

            termsAndConditionsFont = workBook.createFont();
            termsAndConditionsFont.setFontName( "Arial" );
            termsAndConditionsFont.setFontHeightInPoints( ( short ) 8 );

            // The amount pattern is registered in the workbook by getFormat in setCellStyles, so
            // currency cells show a pound sign with two decimals.
            String amountFormat = "£#,##0.00";

            // Set up the workbook cell styles.
            setCellStyles( amountFormat );

            // Terms and conditions text shown below the data.
            String termsAndConditions = "* The Potential Market Price is the amount that we would expect the product to collect if it were sold [at auction] OR [on the open market] on the date of this report. The Potential Market Price is not a guaranteed or recommended sale or reserve price, it is a price based on our market experience together with,to the best of our knowledge, [the current sale price for an equivalent product of the relevant manufacturer]OR [the highest value collected at auction for an equivalent product in the last 12 months] OR [the average sale value at auction for equivalent products over the last 3 months] OR [the most recent sale of an equivalent product [at auction]]. We are not authorised or regulated by the Financial Conduct Authority and we cannot offer financial advice. The Potential Market Price is provided for informational purposes only and you should not construe any such information as tax, investment, financial, or other similar advice.";

// ----------------------------------- Title and headers ------------------------------------------------

            // Create a row (0) and add to worksheet.
            row = workSheet.createRow( rowId );

            // Merge the first two cells.
            workSheet.addMergedRegion( new CellRangeAddress( rowId, rowId, 0, 1  ) );

            // Create a cell, add data and assign styles.
            setCell( row, ( short ) 0, titleStyle, "Axiom Brands - Reserve Account Stock" );
            // An empty styled cell is written so the merged title region gets borders across both
            // columns.
            setCell( row, ( short ) 1, titleStyle, "" );

            // Increment row id.
            rowId++;

            // Increment row id.
            rowId++;

            // Create a row (2) and add to worksheet.
            row = workSheet.createRow( rowId );

            // Merge the first two cells.
            workSheet.addMergedRegion( new CellRangeAddress( rowId, rowId, 0, 1 ) );

            // Create a cell, add data and assign styles.

            setCell( row, ( short ) 0, titleStyle, customerName + " - " + customerAccountNumber );
            // An empty styled cell is written so the merged customer region is bordered across
            // both columns.
            setCell( row, ( short ) 1, titleStyle, "" );

            // Increment row id.
            rowId++;

            // Increment row id.
            rowId++;

            // Header row, index 4 (Excel row 5).
            row = workSheet.createRow( rowId );

            setCell( row, ( short ) 0, titleCenterStyle, "Product Code" );
            setCell( row, ( short ) 1, titleCenterStyle, "Name" );
            setCell( row, ( short ) 2, titleCenterStyle, "Warehouse" );
            setCell( row, ( short ) 3, titleCenterStyle, "Account Number" );
            setCell( row, ( short ) 4, titleCenterStyle, "Rotation" );
            setCell( row, ( short ) 5, titleCenterStyle, "Total Casks/Bottles" );
            setCell( row, ( short ) 6, titleCenterStyle, "Under Bond Purchase Price per Cask/Bottle" );
            setCell( row, ( short ) 7, titleCenterStyle, "Total Cost" );
            // Columns 8 and 9 appear only with market value. The data row, totals, column widths
            // and terms merge all test the same flag, and all of them must change together.
            if( includeMarketValue ) {
                setCell( row, ( short ) 8, titleCenterStyle, "Potential Market Price Ex VAT, Ex Duty Per Bottle/Cask" );
                setCell( row, ( short ) 9, titleCenterStyle, "Total Potential Market Price Ex VAT, Ex Duty" );
            }

            // Increment row id.
            rowId++;

// ---------------------------------------------------------------------------------------------------------------

            // Set the first data row.
            int firstDataRow = rowId + 1;

            // Get VAT parameter.
            float VATRate = 0;
            // Only the parameter row with ID 1 is read.
            String sql = " select VATRate " +
                         " from   tblParameters " +
                         " where  ID = 1";

            // The loop keeps the last row read. If no row exists, VATRate stays 0 and net market
            // value equals gross.
            try {

                // Create a statement to read the database and assign the result set to a result set.
                ResultSet resultSet = DatabaseManager.executeQuery( "db_statement3", sql );

                // Loop through the records.
                while( resultSet.next() ) {

                    // Populate vars.
                    VATRate = resultSet.getFloat( 1 );

                }
                // Close result set.
                resultSet.close();

            } catch( SQLException ex ) {

                throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );

            }

            // Set up date to today.
            LightDateField today = new LightDateField();

            // Set dates display format.
            today.setDisplayFormat( Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat );

            // Try to set to today.
            try { today.setDate( Params.getCurrentDate() ); } catch( Exception e ) {}

            // The where clause on tblWarehouse means only rows with a warehouse for this customer
            // appear. Back-order rows are included even without stock. Rows are sorted by product
            // code, then rotation.
            sql = " select tblProduct.ID, " +
                  "        tblProduct.ProductCode, " +
                  "        tblProduct.ProductName, " +
                  "        tblProduct.BottlesPerCase, " +
                  "        tblProduct.CaseDuty, " +
                  "        tblWarehouse.Name, " +
                  "        tblWarehouse.ReserveCustomerID, " +
                  "        tblCustomer.AccountNumber, " +
                  "        tblStockItem.RotationNumber, " +
                  "        tblStockItem.WholeCases, " +
                  "        tblStockItem.LooseBottles, " +
                  "        tblTransferOrder.BackOrder, " +
                  "        tblTransferOrderItem.CasesRequested, " +
                  "        tblTransferOrderItem.BottlesRequested, " +
                  "        tblTransferOrderItem.UBCasePrice " +
                  " from   ((((tblTransferOrderItem left join tblTransferOrder on " +
                  "              tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID) left join tblWarehouse on " +
                  "              tblWarehouse.ID = tblTransferOrder.WarehouseID) left join tblCustomer on " +
                  "              tblCustomer.ID = tblWarehouse.ReserveCustomerID) left join tblStockItem on " +
                  "              tblStockItem.ID = tblTransferOrderItem.StockItemID) left join tblProduct on " +
                  "              tblProduct.ID = tblTransferOrderItem.ProductID " +
                  " where  tblWarehouse.ReserveCustomerID = " + customerID +
                  " and    (tblStockItem.TotalBottles > 0 or tblTransferOrder.BackOrder = 'T') " +
                  " order by tblProduct.ProductCode, tblStockItem.RotationNumber";

            try {

                // Create a statement to read the database and assign the result set to a result set.
                ResultSet resultSet = DatabaseManager.executeQuery( "db_statement3", sql );

                // Loop through the records.
                while( resultSet.next() ) {

                    // Variables to receive data.
                    long productID = resultSet.getLong( 1 );
                    String productCode = resultSet.getString( 2 );
                    String productName = resultSet.getString( 3 );
                    // JDBC getInt and getFloat return 0 for SQL NULL, so a row without a matched
                    // product gets 0 bottles per case.
                    int productBottlesPerCase = resultSet.getInt( 4 );
                    float productCaseDuty = resultSet.getFloat( 5 );
                    String warehouseName = resultSet.getString( 6 );
                    long reserveCustomerID = resultSet.getLong( 7 );
                    String reserveCustomerAccountNumber = resultSet.getString( 8 );
                    String rotationNumber = resultSet.getString( 9 );
                    int wholeCases = resultSet.getInt( 10 );
                    int looseBottles= resultSet.getInt( 11 );
                    String backOrderStr = resultSet.getString( 12 );
                    int wholeCasesRequested = resultSet.getInt( 13 );
                    int looseBottlesRequested = resultSet.getInt( 14 );
                    float ubCasePrice = resultSet.getFloat( 15 );

                    // Trim strings.
                    if( productCode != null ) { productCode = productCode.trim(); }
                    if( productName != null ) { productName = productName.trim(); }
                    if( warehouseName != null ) { warehouseName = warehouseName.trim(); }
                    if( rotationNumber != null ) { rotationNumber = rotationNumber.trim(); }
                    if( reserveCustomerAccountNumber != null ) { reserveCustomerAccountNumber = reserveCustomerAccountNumber.trim(); }

                    // Set the back order flag.
                    boolean backOrder = false;
                    // Only an exact, untrimmed "T" marks a back order; null or any other value
                    // counts as not a back order.
                    if( backOrderStr != null && backOrderStr.equals( "T" ) ) { backOrder = true; }

                    // If back order flag is true.
                    if( backOrder ) {

                        // Use requested wholecases and loose bottles.
                        wholeCases = wholeCasesRequested;
                        // Back-order rows report the requested quantities instead of stock on
                        // hand.
                        looseBottles = looseBottlesRequested;

                    }

                    // Work out number of bottles.
                    int numBottles = ( wholeCases * productBottlesPerCase ) + looseBottles;

                    // Calculate UB Prices.
                    float ubBottlePrice = ubCasePrice / productBottlesPerCase;
                    // numBottles is widened to float for the multiplication.
                    float totalValue = numBottles * ubBottlePrice;

                    // Calculate product bottle duty.
                    float productBottleDuty = productCaseDuty / productBottlesPerCase;

                    // Get product's market value (as at today's date).
                    float grossBottleMarketValue = 0;
                    // The value used is the newest one effective on or before today, taken from
                    // the first row of the descending order. Without any value, the gross stays 0
                    // and the per-bottle figure below becomes minus the bottle duty. A different
                    // statement name from the outer query is used because that result set is still
                    // being read.
                    String sql2 = " select BottleValue " +
                                  " from   tblProductMarketValue " +
                                  " where  ProductID = " + productID +
                                  " and    EffectiveDate <= " + today.getDBQueryDate() +
                                  " order by EffectiveDate desc";

                    // Create a statement to read the database and assign the result set to a result set.
                    ResultSet resultSet2 = DatabaseManager.executeQuery( "db_statement4", sql2 );

                    // Read the most recent value.
                    if( resultSet2.next() ) {

                        // Populate var.
                        grossBottleMarketValue = resultSet2.getFloat( 1 );

                    }

                    // Close result set.
                    resultSet2.close();

                    // Calculate net bottle market value.
                    float netBottleMarketValue = ( 100 / ( 100 + VATRate ) * grossBottleMarketValue );

                    // Calculate bottle market value ex duty.
                    float bottleMarketValue = netBottleMarketValue - productBottleDuty;

                    // Work out the total value.
                    float totalMarketValue = bottleMarketValue * numBottles;

                    // If the thread should stop.
                    if( !keepRunning ) {

                        // Close result set.
                        resultSet.close();

                        // Return.
                        return exportFile;

                    }

                    // Create a row and put some cells in it.
                    row = workSheet.createRow( rowId );

                    setCell( row, ( short ) 0, normalCenterStyle, productCode );
                    setCell( row, ( short ) 1, wrapStyle, productName );
                    setCell( row, ( short ) 2, wrapStyle, warehouseName );
                    setCell( row, ( short ) 3, normalCenterStyle, reserveCustomerAccountNumber );
                    setCell( row, ( short ) 4, normalCenterStyle, rotationNumber );
                    // The int count goes through the float overload, so it is stored as a numeric
                    // cell that the number format applies to.
                    setCell( row, ( short ) 5, numberStyle, numBottles );
                    setCell( row, ( short ) 6, amountStyle, ubBottlePrice );
                    // Column H holds the values the totals formula sums.
                    setCell( row, ( short ) 7, amountStyle, totalValue );

                    if( includeMarketValue ) {

                        setCell( row, ( short ) 8, amountStyle, bottleMarketValue );
                        // Column J holds the values the market totals formula sums.
                        setCell( row, ( short ) 9, amountStyle, totalMarketValue );

                    }

                    // Increment row id.
                    rowId++;

                    // Increment record count.
                    recordCount++;

                    // Set the progress to the caller class.
                    setProgress();

                    // Attempt to pause thread.
                    sleep( 0, 1 );

                }

                // Close result set.
                resultSet.close();

            } catch( SQLException ex ) {

                throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );

            } catch( Exception e ) {

                // Non-SQL exceptions, including an interrupt from sleep, are rethrown unchanged.
                throw( e );

            }

            // Increment row id.
            rowId++;

            // Totals row, one blank row below the last data row.
            row = workSheet.createRow( rowId );

// ---------------------------------------------------------------------------------------------------------------------

            // Create totals.

            setCell( row, ( short ) 6, normalStyle, "Total:" );
            // firstDataRow is one-based for the formula, while rowId is zero-based. Header row
            // index 4 gives data from index 5, which is Excel row 6. With 3 records the data sits
            // at indexes 5 to 7, the totals row is index 9, and the formula reads SUM(H6:H8). The
            // blank row before the totals is what makes rowId - 1 the last data row.
            setCellFormula( row, ( short) 7, amountStyle, "SUM(H" + firstDataRow + ":H" +  ( rowId - 1 ) + ")" );

            if( includeMarketValue ) {
                // Column J only exists when includeMarketValue is set. This must match the header
                // and data conditions.
                setCellFormula( row, ( short) 9, amountStyle, "SUM(J" + firstDataRow + ":J" +  ( rowId - 1 ) + ")" );
            }

            // Set column widths.
            workSheet.setColumnWidth( 0, ( short ) ( 2560 * 1.5 ) );
            // 7680 * 1.5 = 11520, about 45 characters, for the wrapped product name.
            workSheet.setColumnWidth( 1, ( short ) ( 7680 * 1.5 ) );
            workSheet.setColumnWidth( 2, ( short ) ( 5120 * 1.5 ) );
            workSheet.setColumnWidth( 3, ( short ) ( 2048 * 1.5 ) );
            // 5120 is about 20 characters.
            workSheet.setColumnWidth( 4, 5120 );
            workSheet.setColumnWidth( 5, 2560 );
            workSheet.setColumnWidth( 6, 2560 );
            workSheet.setColumnWidth( 7, 2560 );

            if( includeMarketValue ) {
                // 2048 * 1.5 = 3072, about 12 characters.
                workSheet.setColumnWidth( 8, ( short ) ( 2048 * 1.5 ) );
                workSheet.setColumnWidth( 9, ( short ) ( 2048 * 1.5 ) );
            }

            rowId++;
            // Two increments leave one blank row between the totals and the terms.
            rowId++;

            // Create a row and put some cells in it.
            row = workSheet.createRow( rowId );
            // Four times the default height gives the wrapped terms text room inside the merged
            // cell.
            row.setHeight( ( short ) ( row.getHeight() * 4 ) );

            if( includeMarketValue ) {
                // The merge spans every table column: A to J with market value, A to H without.
                workSheet.addMergedRegion( new CellRangeAddress( rowId, rowId, 0, 9 ) );
            } else {
                workSheet.addMergedRegion( new CellRangeAddress( rowId, rowId, 0, 7 ) );
            }

            // Only cell 0 is written; the merged region displays it across the full width.
            setCell( row, ( short ) 0, termsAndConditionsStyle, termsAndConditions );

            // Get the current year.
            int currentYear = Params.getCurrentDate().get( Calendar.YEAR );

            // Set the footer.
            workSheet.getFooter().setLeft( "Copyright Axiom Brands " + currentYear );

            // Set other worksheet stuff.
            workSheet.setDisplayGridlines( false );
            workSheet.setAutobreaks( true );
            workSheet.setFitToPage( true );
            // Printing fits one page wide and allows up to 200 pages tall.
            workSheet.getPrintSetup().setFitWidth( ( short ) 1 );
            workSheet.getPrintSetup().setFitHeight( ( short ) 200 );
            workSheet.getPrintSetup().setLandscape( true );
            workSheet.getPrintSetup().setPaperSize( XSSFPrintSetup.A4_PAPERSIZE );

            // Set the title rows for printing purposes.
            // Rows 1-3 are repeated on each printed page.
            workBook.setRepeatingRowsAndColumns( 0,0, 0, 0, 2 );

            // Open the report file for writing.
            FileOutputStream fileOut = new FileOutputStream( exportFile.getPath() );

            try {

                // Write the workbook.
                workBook.write( fileOut );

            } finally {

                // Close and tidy up.
                fileOut.close();

            }

            // Set the export completed flag.
            exportCompleted = true;

            // Return.
            return exportFile;

        }

    }

}
