/*
 * Exports POS stock rows to an .xlsx workbook while a modal progress dialog is shown. The
 * constructor counts the rows that match the caller's filter, so progress can be shown as a
 * fraction. writeToFile then builds the dialog, and its windowOpened event starts a
 * WriteFileThread worker. The worker reads each stock row with its product, category and warehouse
 * names, sums the quantity still out with customers, writes the row and posts progress to the
 * event thread. The worker disposes the dialog when it ends, which lets writeToFile return the
 * file, null or the stored error.
 */
package com.welrira.axiom;

import com.welrira.utils.EscapeDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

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

public class ExportPOSStockToExcel
{
    private JFrame parent;
    /**
     * Filter text appended verbatim after the joins in both the count query and the export query,
     * so it must bring its own leading space and where keyword; null means no filter.
     */
    private String whereClause;
    /**
     * Chooses the order by column in createFile: 0 sorts by product code, 1 by warehouse name and
     * 2 by quantity in stock; any other value adds no order by at all.
     */
    private int sortColumn;
    /**
     * Appended as-is after the sort column, so it must be a valid direction keyword such as asc or
     * desc.
     */
    private String sortDirection;
    /**
     * Row total from the count query in init, used as the denominator of the progress percentage.
     */
    private int numberOfRecords = 0;
    /**
     * Rows written so far; only the worker increments it, and setProgress reads it on that same
     * thread before handing copies to the event thread.
     */
    private int recordCount = 0;
    private WriteFileThread writeFileThread = null;
    private EscapeDialog dialog;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    /**
     * Set by createFile before any row is written, so it is non-null even for a cancelled export;
     * writeToFile hides it in that case by checking exportDone.
     */
    private File exportFile = null;
    /**
     * Failure raised by the worker while not cancelled; rethrown by writeToFile on the calling
     * thread once the dialog is gone.
     */
    private Exception exportError = null;
    /**
     * Volatile because the worker writes it and the thread that called writeToFile reads it after
     * the modal wait ends.
     */
    private volatile boolean exportDone = false;
    
    /**
     * Runs the count query at once, so a bad filter or a database failure surfaces here before any
     * dialog is shown.
     */
    public ExportPOSStockToExcel(JFrame parent,
        String whereClause,
        int sortColumn,
        String sortDirection)
        throws Exception
    {
        this.parent = parent;
        this.whereClause = whereClause;
        this.sortColumn = sortColumn;
        this.sortDirection = sortDirection;
        
        try
        {
            init();
        }
        catch (Exception e)
        {
            throw e;
        }
    }
    
    /**
     * Counts rows with exactly the same joins and filter as the export query, so numberOfRecords
     * matches the rows the worker will visit if the data does not change in between.
     */
    private void init() throws Exception
    {
            String query =  " select count(*) from" +
                            "   ((tblPOSStock left join tblPOSProduct on" +
                            "     tblPOSProduct.ID = tblPOSStock.POSProductID) left join tblPOSProductCategory on" +
                            "     tblPOSProductCategory.ID = tblPOSProduct.POSProductCategoryID) left join tblWarehouse on" +
                            "     tblWarehouse.ID = tblPOSStock.WarehouseID";
      
            if (whereClause != null)
            {
                query += whereClause;
            }
            
        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next())
            {
                numberOfRecords = resultSet.getInt(1);
            }
            resultSet.close();
        }
        catch (SQLException ex)
        {
            // Folds the SQL state and vendor error code into the message, since callers only
            // receive a plain Exception.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
    }
    
    /**
     * Blocks the caller until the export ends, because progressDialog returns only after the modal
     * dialog is disposed by the worker or closed by the user. The thread object is created first
     * so the windowOpened listener has something to start.
     */
    public File writeToFile() throws Exception
    {
        writeFileThread = new WriteFileThread();
        progressDialog();
        // The dialog is gone: a failure is thrown, and a closed dialog gives no file.
        if (exportError != null)
        {
            throw exportError;
        }
        // exportDone is false when the user closed the dialog early, giving null even though a
        // file path was already chosen.
        return exportDone ? exportFile : null;
    }
    
    private void progressDialog()
    {
        dialog = new EscapeDialog(parent, "Export POS Stock", true);
        
        // Add a window listener for close button
        dialog.addWindowListener(new WindowAdapter()
        {
            // The worker starts once the dialog is showing, so its dispose at the end always finds it.
            public void windowOpened(WindowEvent e) { writeFileThread.start(); }
            // Closing the window only asks the worker to stop; it notices at its next per-row
            // check, after that row's customer quantity query.
            @Override
            public void windowClosing(WindowEvent e)
            {
                if (writeFileThread != null)
                {
                    writeFileThread.cancel();
                }
            }
            
            // Also fires after the worker's own dispose; by then run has already stored
            // exportDone, so this late cancel does not change the result.
            @Override
            public void windowClosed(WindowEvent e)
            {
                if (writeFileThread != null)
                {
                    writeFileThread.cancel();
                }
            }
        });
        
        // Percent scale from 0 to 100; setProgress paints the text, for example 19%.
        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        progressBar.setPreferredSize(new Dimension(400, 25));
        progressBar.setStringPainted(true);
        progressLabel = new JLabel(" ");
        progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
        progressLabel.setForeground(Color.black);
        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        progressPanel.add(progressBar);
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        labelPanel.add(progressLabel);
        Box detailBox = Box.createVerticalBox();
        Box progressBox = Box.createHorizontalBox();
        Box labelBox = Box.createHorizontalBox();
        progressBox.add(progressPanel);
        labelBox.add(labelPanel);
        detailBox.add(progressBox);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(labelBox);
        dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        dialog.getContentPane().add(detailBox);
        dialog.pack();
        
        // Position the window in the centre of the screen
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();
        
        // If the packed dialog is taller than the screen, half the screen height is used only for
        // centring, e.g. a 1080-pixel screen puts the top at 270; an over-wide dialog is clamped
        // so its left edge sits at 0.
        if (dialogSize.height > screenSize.height)
        {
            dialogSize.height = screenSize.height / 2;
        }
        if (dialogSize.width > screenSize.width)
        {
            dialogSize.width = screenSize.width;
        }
        // After centring, the modal setVisible call below blocks until the dialog is disposed, and
        // the worker is started from windowOpened once it shows.
        dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
        
        // Show the modal dialog
        dialog.setVisible(true);
    }
    
    /**
     * Called on the worker after each written row; it computes the values there and passes only
     * final copies to the event thread, since Swing components are updated there. Example: 37 of
     * 200 rows gives 0.185, times 100 is 18.5, rounded to 19, shown as 19% with the label reading
     * 37 records exported [out of 200].
     */
    private void setProgress()
    {
        Double progressPct = new Double(Math.round((((double) recordCount / (double) numberOfRecords)) * 100));
        final int progress = progressPct.intValue();
        // The default-locale NumberFormat adds grouping, so 1234 rows show as 1,234 in an English
        // locale.
        NumberFormat numberFormat = NumberFormat.getInstance();
        final String labelText = "    " + numberFormat.format(recordCount) + " records exported [out of " + numberFormat.format(numberOfRecords) + "]";
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                progressBar.setValue(progress);
                progressBar.setString(progress + "%");
                progressLabel.setText(labelText);
            }
        });
    }
    
    /**
     * Worker that builds the workbook off the event thread. It shares the outer object's fields,
     * setting exportFile, exportDone and exportError and bumping recordCount. It owns the POI
     * workbook, fonts and styles, which createFile and setCellStyles fill once per export.
     */
    class WriteFileThread extends Thread
    {
        /**
         * Cleared by cancel from the event thread; volatile so the worker sees the change at its
         * per-row check.
         */
        private volatile boolean keepRunning = true;
        private XSSFWorkbook workBook = null;
        private XSSFSheet workSheet = null;
        /**
         * Current row, replaced each time createFile moves to a new row index.
         */
        private XSSFRow row = null;
        private XSSFFont titleFont = null;
        private XSSFFont normalFont = null;
        private XSSFFont boldFont = null;
        private XSSFCellStyle titleStyle = null;
        private XSSFCellStyle titleCenterStyle = null;
        private XSSFCellStyle normalStyle = null;
        private XSSFCellStyle normalCenterStyle = null;
        private XSSFCellStyle normalRightStyle = null;
        private XSSFCellStyle boldRightStyle = null;
        private XSSFCellStyle wrapStyle = null;
        private XSSFCellStyle amountStyle = null;
        private XSSFCellStyle numberStyle = null;
        private XSSFCellStyle boldAmountStyle = null;
        private XSSFCellStyle percentStyle = null;

        /**
         * Order matters: exportDone or exportError is stored before dispose, because dispose ends
         * the modal wait in writeToFile, which reads them straight after.
         */
        @Override
        public void run()
        {
            try
            {
                createFile();
                // A cancelled export returns before the file is written, so it is not done.
                exportDone = keepRunning;
            }
            catch (Exception e)
            {
                System.out.println(e.getMessage());
                // Errors after a cancel are only printed; with keepRunning false they are not
                // stored, so writeToFile returns null instead of throwing.
                if (keepRunning)
                {
                    exportError = e;
                }
            }
            // Runs after success, cancel and caught failure alike, so the modal dialog is taken
            // down in each of those cases.
            dialog.dispose();
        }
        
        /**
         * Only clears the flag. If it is cleared after the row loop has finished, the file is
         * still written, but run records the export as not done.
         */
        public void cancel()
        {
            keepRunning = false;
        }
        
        /**
         * Each overload creates the cell at the given column, stores the value and applies the
         * style; the int quantities in createFile resolve to the float overload by widening, so
         * they become numeric cells.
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
         * Same pattern, but stores a formula string for the spreadsheet to evaluate instead of a
         * fixed value.
         */
        private XSSFCell setCellFormula(XSSFRow row, short column, XSSFCellStyle style, String formula)
        {
            XSSFCell cell = row.createCell(column);
            cell.setCellFormula(formula);
            cell.setCellStyle(style);
            return cell;
        }
        
        /**
         * Builds each shared style once per workbook and reads the font fields, so createFile must
         * create the fonts first. All these styles have thin borders on four sides and differ in
         * font, alignment, wrapping and number format. amountFormat feeds both amount styles; the
         * count style uses a whole-number format with grouping, and the percent style shows 0.25
         * as 25%.
         */
        private void setCellStyles(String amountFormat)
        {
            XSSFDataFormat amntFormat = workBook.createDataFormat(); //Format in excel format instead of using DecimalFormat!
            XSSFDataFormat pctFormat = workBook.createDataFormat();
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
            normalRightStyle = workBook.createCellStyle();
            normalRightStyle.setFont(normalFont);
            normalRightStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            normalRightStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            normalRightStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            normalRightStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            normalRightStyle.setAlignment(XSSFCellStyle.ALIGN_RIGHT);
            normalRightStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
            boldRightStyle = workBook.createCellStyle();
            boldRightStyle.setFont(boldFont);
            boldRightStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            boldRightStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            boldRightStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            boldRightStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            boldRightStyle.setAlignment(XSSFCellStyle.ALIGN_RIGHT);
            boldRightStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
            wrapStyle = workBook.createCellStyle();
            wrapStyle.setFont(normalFont);
            wrapStyle.setWrapText(true);
            wrapStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            wrapStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            wrapStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            wrapStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            wrapStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
            amountStyle = workBook.createCellStyle();
            amountStyle.setFont(normalFont);
            // getFormat returns the workbook's index for the pattern, adding it when absent, which
            // is the value setDataFormat takes.
            amountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
            amountStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            amountStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            amountStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            amountStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            amountStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
            boldAmountStyle = workBook.createCellStyle();
            boldAmountStyle.setFont(boldFont);
            boldAmountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
            boldAmountStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            boldAmountStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            boldAmountStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            boldAmountStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            boldAmountStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
            numberStyle = workBook.createCellStyle();
            numberStyle.setFont(normalFont);
            numberStyle.setDataFormat(amntFormat.getFormat("#,##0"));
            numberStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            numberStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            numberStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            numberStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            numberStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
            percentStyle = workBook.createCellStyle();
            percentStyle.setFont(normalFont);
            percentStyle.setDataFormat(pctFormat.getFormat("0%"));
            percentStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            percentStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            percentStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            percentStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            percentStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
        }
        
        /**
         * Lays out a title on row 0, a blank row 1, headers on row 2 and data from row 3, then
         * sets print layout and writes the workbook. When cancelled it returns exportFile early,
         * without writing anything to disk.
         */
        private File createFile() throws Exception
        {
            int rowId = 0;
            exportFile = Params.getReportFile("POS Stock");
            workBook = new XSSFWorkbook();
            workSheet = workBook.createSheet();
            titleFont = workBook.createFont();
            titleFont.setFontName("Tahoma");
            titleFont.setFontHeightInPoints((short) 8);
            titleFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);
            normalFont = workBook.createFont();
            normalFont.setFontName("Tahoma");
            normalFont.setFontHeightInPoints((short) 8);
            boldFont = workBook.createFont();
            boldFont.setFontName("Tahoma");
            boldFont.setFontHeightInPoints((short) 8);
            boldFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);
            String amountFormat = "#,##0.00";
            setCellStyles(amountFormat);

            // Write titles
            row = workSheet.createRow(rowId);
            // Merges columns 0 and 1 of the title row; cell 1 is also given the title style so the
            // merged area carries it across both columns.
            workSheet.addMergedRegion(new CellRangeAddress(rowId,rowId,0,1));
            setCell(row, (short) 0, titleStyle, "Lakeside Supplies - POS Stock");
            setCell(row, (short) 1, titleStyle, "");
            // Two increments leave row 1 empty between the title and the column headers.
            rowId++;
            rowId++;
            row = workSheet.createRow(rowId);
            setCell(row, (short) 0, titleCenterStyle, "Code");
            setCell(row, (short) 1, titleCenterStyle, "Description");
            setCell(row, (short) 2, titleCenterStyle, "Category");
            setCell(row, (short) 3, titleCenterStyle, "Warehouse");
            setCell(row, (short) 4, titleCenterStyle, "Qty In Stock");
            setCell(row, (short) 5, titleCenterStyle, "With Customers");
            rowId++;
            
            // Same joins and filter as the count in init, with the six selected columns read by
            // position in the loop below; any order by is appended after the filter.
            String query =  " select tblPOSStock.ID," +
                            "        tblPOSProduct.ProductCode," +
                            "        tblPOSProduct.Description," +
                            "        tblPOSProductCategory.Name," +
                            "        tblWarehouse.Name," +
                            "        tblPOSStock.QtyInStock" +
                            " from   ((tblPOSStock left join tblPOSProduct on" +
                            "     tblPOSProduct.ID = tblPOSStock.POSProductID) left join tblPOSProductCategory on" +
                            "     tblPOSProductCategory.ID = tblPOSProduct.POSProductCategoryID) left join tblWarehouse on" +
                            "     tblWarehouse.ID = tblPOSStock.WarehouseID";
                            
            if (whereClause != null)
            {
                query += whereClause;
            }
            
            if (sortColumn == 0)
            {
                query += " order by tblPOSProduct.ProductCode " + sortDirection;
            }
            if (sortColumn == 1)
            {
                query += " order by tblWarehouse.Name " + sortDirection;
            }
            if (sortColumn == 2)
            {
                query += " order by tblPOSStock.QtyInStock " + sortDirection;
            }

            try
            {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                while (resultSet.next())
                {	
                    long posStockID = resultSet.getLong(1);
                    String posProductCode = resultSet.getString(2);
                    String posProductDescription = resultSet.getString(3);
                    String posProductCategory = resultSet.getString(4);
                    String warehouseName = resultSet.getString(5);
                    int qtyInStock = resultSet.getInt(6);
                    
                    // Left joins give null names when a product, category or warehouse row is
                    // missing, so each value is trimmed only when present.
                    if (posProductCode != null)
                    {
                        posProductCode = posProductCode.trim();
                    }
                    if (posProductDescription != null)
                    {
                        posProductDescription = posProductDescription.trim();
                    }
                    if (posProductCategory != null)
                    {
                        posProductCategory = posProductCategory.trim();
                    }
                    if (warehouseName != null)
                    {
                        warehouseName = warehouseName.trim();
                    }
                    
                    // Counts units sent to customers and not yet returned for this stock row. With
                    // no matching rows SUM yields SQL NULL, which getInt reads as 0, so the result
                    // is 0 either way.
                    int qtyWithCustomers = 0;
                    String query2 = " select SUM(QtySent) from" +
                                    "   tblCustomerPOS" +
                                    " where" +
                                    "  POSStockID  = " + posStockID +
                                    " and" +
                                    "    ReturnedDate is null";
                                    
                    // Uses a separate statement key from the outer query, whose result set is
                    // still open and being read.
                    ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);
                    if (resultSet2.next())
                    {	
                        qtyWithCustomers = resultSet2.getInt(1);
                    }
                    resultSet2.close();

                    // Cancellation is checked once per row, after the customer query and before
                    // the row is written, so a cancel leaves the loop and skips writing the file.
                    if (!keepRunning)
                    {
                        return exportFile;
                    }

                    row = workSheet.createRow(rowId);

                    setCell(row, (short) 0, normalCenterStyle, posProductCode);
                    setCell(row, (short) 1, wrapStyle, posProductDescription);
                    setCell(row, (short) 2, wrapStyle, posProductCategory);
                    setCell(row, (short) 3, wrapStyle, warehouseName);
                    setCell(row, (short) 4, numberStyle, qtyInStock);
                    setCell(row, (short) 5, numberStyle, qtyWithCustomers);
                    rowId++;
                    recordCount++;
                    setProgress();
                    // Pauses for a minimal time after each row, giving other threads, such as the
                    // event thread painting progress, a chance to run.
                    sleep(0, 1);
                }
                resultSet.close();
            }
            catch  (SQLException ex)
            {
                // Same message conversion as in init, covering both the outer and the per-row
                // query.
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch  (Exception e)
            {
                throw e;
            }
            
            // Set column widths for page layout
            workSheet.setColumnWidth(0, 3840);
            // POI column widths are in 1/256ths of a character, so 3840 is 15 characters, 11520 is
            // 45, 5120 is 20 and 7680 is 30.
            workSheet.setColumnWidth(1, 11520);
            workSheet.setColumnWidth(2, 5120);
            workSheet.setColumnWidth(3, 7680);
            workSheet.setColumnWidth(4, 3840);
            workSheet.setColumnWidth(5, 3840);
                      
            // Export footer
            int currentYear = Params.getCurrentDate().get(Calendar.YEAR);
            // The footer year comes from Params.getCurrentDate, so it follows the application's
            // date rather than a fixed value.
            workSheet.getFooter().setLeft("Copyright Lakeside Supplies " + currentYear);
            workSheet.setDisplayGridlines(false);
            workSheet.setAutobreaks(true);
            
            // Page setup
            workSheet.setFitToPage(true);
            // Fits to one page wide and up to 200 pages tall on landscape A4, so rows shrink to
            // the page width while long lists still break across pages.
            workSheet.getPrintSetup().setFitWidth((short) 1);
            workSheet.getPrintSetup().setFitHeight((short) 200);
            workSheet.getPrintSetup().setLandscape(true);
            workSheet.getPrintSetup().setPaperSize(XSSFPrintSetup.A4_PAPERSIZE);
            
            // Repeat header rows
            workBook.setRepeatingRowsAndColumns(0, 0, 0, 0, 2);
            
            // Write the output to file
            FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
            // The repeating range set above is sheet 0, columns 0 to 0 and rows 0 to 2, so each
            // printed page repeats the title, blank and header rows. The stream is closed in
            // finally even when write fails.
            try
            {
                workBook.write(fileOut);
            }
            finally
            {
                fileOut.close();
            }
            return exportFile;
        }
    }
}
