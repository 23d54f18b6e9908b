/*
 * Builds an .xlsx workbook from a prepared vector of typed report lines that set one year's
 * monthly supplier sales against another, while a modal progress dialog is on screen. writeToFile
 * creates the worker and calls progressDialog, which shows the dialog and blocks. The dialog's
 * windowOpened handler starts the worker, and the worker disposes the dialog when it ends, which
 * lets writeToFile read the result. The two threads share exportFile, exportError, exportDone and
 * the worker's keepRunning flag, which the dialog's close handlers clear to stop the row loop.
 * Element 0 of each report line names its kind, and that kind picks the rows createFile writes.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateField;
import com.welrira.utils.EscapeDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Vector;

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

public class ExportSupplierSalesByMonthYearOnYearToExcel
{
    private JFrame parent;
    private String reportTitle;
    private int year1Param;
    /**
     * year2Param chooses which year blocks get the supplier name row and the three stock columns.
     * Rows are compared against it by plain int equality.
     */
    private int year2Param;
    /**
     * Each element is a Vector whose element 0 is a line-type string: Titles, SupplierHeading,
     * Product, Supplier, ProductTotals, SupplierTotals or YearSpacer. createFile passes over any
     * other type without writing a row.
     */
    private Vector reportDetails;
    /**
     * Set from reportDetails.size() in init. It is the denominator of the progress percentage in
     * setProgress.
     */
    private int numberOfRecords;
    /**
     * Numerator of the progress percentage. It starts at zero in the constructor.
     */
    private int recordCount;
    private WriteFileThread writeFileThread;
    private EscapeDialog dialog;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    /**
     * Set by the worker from Params.getReportFile before any row is built. writeToFile returns it
     * only when exportDone is true.
     */
    private File exportFile;
    /**
     * Written by the worker only when createFile fails and the user has not closed the dialog.
     * writeToFile reads it after the modal dialog has gone and rethrows it.
     */
    private Exception exportError = null;
    /**
     * Volatile so that the worker's write is visible to the thread returning from writeToFile.
     */
    private volatile boolean exportDone = false;
    
    /**
     * Stores the inputs and counts the report lines. reportDetails must not be null, because init
     * calls size on it and any exception from init reaches the caller.
     */
    public ExportSupplierSalesByMonthYearOnYearToExcel(JFrame parent, String reportTitle, int year1Param, int year2Param, Vector reportDetails) throws Exception
    {
        this.numberOfRecords = 0;
        this.recordCount = 0;
        this.writeFileThread = null;
        this.exportFile = null;
        
        this.parent = parent;
        this.reportTitle = reportTitle;
        this.year1Param = year1Param;
        this.year2Param = year2Param;
        this.reportDetails = reportDetails;
        
        try
        {
            init();
        }
        catch (Exception e)
        {
            throw e;
        }
    }
    
    private void init() throws Exception
    {
        this.numberOfRecords = this.reportDetails.size();
    }
    
    /**
     * The thread is started once the dialog is showing; setVisible on a modal dialog blocks
     * until the dialog is disposed. Returns the written file, or null when the user closed the
     * dialog first; an export failure is thrown.
     */
    public File writeToFile() throws Exception
    {
        // A fresh thread object is made on each call because a Thread can be started only once. It
        // is not started here but by the dialog's windowOpened handler.
        this.writeFileThread = new WriteFileThread();
        progressDialog();
        
        // A stored failure takes precedence over the done flag, so the caller gets the worker's
        // exception rather than a null file.
        if (exportError != null)
        {
            throw exportError;
        }
        return exportDone ? this.exportFile : null;
    }
    
    private void progressDialog()
    {
        // The true argument makes the dialog modal, so setVisible at the end of this method holds
        // the calling thread until the dialog is disposed.
        this.dialog = new EscapeDialog(parent, "Supplier Sales By Month Year On Year", true);
        this.dialog.addWindowListener(new WindowAdapter()
        {
            // The worker starts once the dialog is showing, so its dispose at the end always finds it.
            public void windowOpened(WindowEvent e) { writeFileThread.start(); }
            // Closing the window only clears the worker's flag. The worker notices it before its
            // next report line and throws "Export cancelled". That exception is not stored,
            // because the flag is already false when run catches it.
            public void windowClosing(WindowEvent e)
            {
                if (writeFileThread != null)
                {
                    writeFileThread.cancel();
                }
            }
            
            // windowClosed also fires after the worker's own dispose in run. By then createFile
            // has returned and the flag is no longer read, so this cancel has no effect on a
            // finished export.
            public void windowClosed(WindowEvent e)
            {
                if (writeFileThread != null)
                {
                    writeFileThread.cancel();
                }
            }
        });
        
        // The bar runs from 0 to 100 and paints a string over itself. setProgress replaces that
        // string with the rounded percentage.
        this.progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        this.progressBar.setPreferredSize(new Dimension(400, 25));
        this.progressBar.setStringPainted(true);
        // A single space gives the label a text height before any status line is set, so pack
        // leaves room for the line setProgress writes there.
        this.progressLabel = new JLabel(" ");
        this.progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
        this.progressLabel.setForeground(Color.black);
        
        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        progressPanel.add(this.progressBar);
        
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        labelPanel.add(this.progressLabel);
        
        Box detailBox = Box.createVerticalBox();
        Box progressBox = Box.createHorizontalBox();
        Box labelBox = Box.createHorizontalBox();
        progressBox.add(progressPanel);
        labelBox.add(labelPanel);
        detailBox.add(progressBox);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(labelBox);
        
        // A centred flow layout holds the vertical box: the bar, a 10-pixel strut, then the status
        // label.
        this.dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        this.dialog.getContentPane().add(detailBox);
        this.dialog.pack();
        
        // The packed size is clamped before centring: a dialog taller than the screen is given
        // half the screen height, and one wider than the screen gets the full width. On a
        // 1920x1080 screen, a 420x80 dialog gets its top-left corner at (750, 500).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();
        
        if (dialogSize.height > screenSize.height)
        {
            dialogSize.height = screenSize.height/2;
        }
        
        if (dialogSize.width > screenSize.width)
        {
            dialogSize.width = screenSize.width;
        }
        
        this.dialog.setLocation((screenSize.width - dialogSize.width)/2, (screenSize.height - dialogSize.height)/2);
        // Returns only once the dialog is hidden or disposed, which normally happens at the end of
        // the worker's run.
        this.dialog.setVisible(true);
    }
    
    /**
     * Turns recordCount out of numberOfRecords into a whole percent. For example, 37 of 150 gives
     * 0.2467; times 100 that is 24.67, which rounds to 25 and shows as "25%". With no records, 0/0
     * is NaN and Math.round returns 0, so the bar reads 0%.
     */
    private void setProgress()
    {
        Double progressPct = new Double(Math.round(((double)recordCount/numberOfRecords) * 100));
        int progress = progressPct.intValue();
        this.progressBar.setValue(progress);
        this.progressBar.setString(progress + "%");
        // NumberFormat.getInstance follows the default locale. In an English locale, 1500 records
        // show as "1,500" in the label.
        NumberFormat numberFormat = NumberFormat.getInstance();
        this.progressLabel.setText("    " + numberFormat.format(this.recordCount) + " records exported [out of " + numberFormat.format(this.numberOfRecords) + "]");
    }
    
    /**
     * Builds the whole workbook off the event thread. It holds the POI workbook, the current sheet
     * and row, and the fonts and styles that createFile and setCellStyles share. Every style stays
     * null until setCellStyles runs.
     */
    class WriteFileThread extends Thread
    {
        /**
         * Volatile so that the value cleared on the event thread by cancel is seen by the loop in
         * createFile. It also decides whether run keeps a failure for writeToFile.
         */
        private volatile boolean keepRunning;
                
        // XLS work book data
        private XSSFWorkbook workBook;
        private XSSFSheet workSheet;
        /**
         * The row being filled. Each branch of createFile replaces it with a newly created row
         * before writing cells.
         */
        private XSSFRow row;
        
        private XSSFFont titleFont;
        private XSSFFont normalFont;
        private XSSFFont boldFont;
        private XSSFCellStyle titleStyle;
        private XSSFCellStyle titleCenterStyle;
        private XSSFCellStyle normalStyle;
        private XSSFCellStyle normalCenterStyle;
        private XSSFCellStyle normalRightStyle;
        private XSSFCellStyle boldRightStyle;
        private XSSFCellStyle wrapStyle;
        private XSSFCellStyle boldWrapStyle;
        private XSSFCellStyle amountStyle;
        private XSSFCellStyle numberStyle;
        private XSSFCellStyle boldAmountStyle;
        private XSSFCellStyle percentStyle;
        
        public WriteFileThread()
        {
            this.keepRunning = true;
            this.workBook = null;
            this.workSheet = null;
            this.row = null;
            this.titleFont = null;
            this.normalFont = null;
            this.boldFont = null;
            this.titleStyle = null;
            this.titleCenterStyle = null;
            this.normalStyle = null;
            this.normalCenterStyle = null;
            this.normalRightStyle = null;
            this.boldRightStyle = null;
            this.wrapStyle = null;
            this.boldWrapStyle = null;
            this.amountStyle = null;
            this.numberStyle = null;
            this.boldAmountStyle = null;
            this.percentStyle = null;
        }
        
        /**
         * Disposing the dialog lets writeToFile return. An exception is printed and, unless the
         * user closed the dialog, kept for writeToFile to throw.
         */
        public void run()
        {
            // exportDone is set only when createFile returns normally, so a cancelled or failed
            // export leaves it false and writeToFile returns null or throws.
            try
            {
                createFile();
                exportDone = true;
            }
            catch (Exception e)
            {
                System.out.println(e.getMessage());
                if (keepRunning)
                {
                    exportError = e;
                }
            }
            // Sits outside the try, so the dialog is disposed, and writeToFile resumes, after
            // success or after any caught exception.
            dialog.dispose();
        }
        
        /**
         * Only requests a stop. The loop checks the flag before each report line, so the current
         * line finishes first. A request that arrives after the check that follows the loop does
         * not stop the file from being written.
         */
        public void cancel()
        {
            this.keepRunning = false;
        }
        
        /**
         * Text goes in as rich text. An empty string therefore still gives a styled cell, and
         * createFile uses such cells to draw borders over blank and merged columns.
         */
        private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, String value)
        {
            XSSFCell cell = row.createCell(column);
            cell.setCellValue(new XSSFRichTextString(value));
            cell.setCellStyle(style);
            
            return cell;
        }
        
        /**
         * Numeric overload. The int stock counts that createFile passes widen to float and land
         * here, which keeps whole numbers exact only up to 16,777,216.
         */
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
        
        private XSSFCell setCellFormula(XSSFRow row, short column, XSSFCellStyle style, String formula)
        {
            XSSFCell cell = row.createCell(column);
            cell.setCellFormula(formula);
            cell.setCellStyle(style);
            
            return cell;
        }
        
        /**
         * Builds each shared style once per workbook, every one with thin borders on all four
         * sides. Each style takes titleFont, normalFont or boldFont, so this must run after
         * createFile has created the fonts.
         */
        private void setCellStyles(String amountFormat)
        {
            // amntFormat resolves both the amount pattern passed in and the fixed #,##0 count
            // pattern. pctFormat resolves 0%, under which a stored 0.25 displays as 25%.
            XSSFDataFormat amntFormat = this.workBook.createDataFormat();
            XSSFDataFormat pctFormat = this.workBook.createDataFormat();
            
            // Title styles use the bold title font and wrap long headings. The centred variant is
            // used for column headers and the year banner.
            this.titleStyle = this.workBook.createCellStyle();
            this.titleStyle.setFont(titleFont);
            this.titleStyle.setWrapText(true);
            this.titleStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            this.titleStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            this.titleStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            this.titleStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            
            this.titleCenterStyle = this.workBook.createCellStyle();
            this.titleCenterStyle.setFont(titleFont);
            this.titleCenterStyle.setWrapText(true);
            this.titleCenterStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            this.titleCenterStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            this.titleCenterStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            this.titleCenterStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            this.titleCenterStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
            
            this.normalStyle = this.workBook.createCellStyle();
            this.normalStyle.setFont(normalFont);
            this.normalStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            this.normalStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            this.normalStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            this.normalStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            this.normalStyle.setVerticalAlignment(XSSFCellStyle.ALIGN_GENERAL);
            
            this.normalCenterStyle = this.workBook.createCellStyle();
            this.normalCenterStyle.setFont(normalFont);
            this.normalCenterStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            this.normalCenterStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            this.normalCenterStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            this.normalCenterStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            this.normalCenterStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
            this.normalCenterStyle.setVerticalAlignment(XSSFCellStyle.ALIGN_GENERAL);
            
            this.normalRightStyle = this.workBook.createCellStyle();
            this.normalRightStyle.setFont(normalFont);
            this.normalRightStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            this.normalRightStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            this.normalRightStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            this.normalRightStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            this.normalRightStyle.setAlignment(XSSFCellStyle.ALIGN_RIGHT);
            this.normalRightStyle.setVerticalAlignment(XSSFCellStyle.ALIGN_GENERAL);
            
            this.boldRightStyle = this.workBook.createCellStyle();
            this.boldRightStyle.setFont(boldFont);
            this.boldRightStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            this.boldRightStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            this.boldRightStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            this.boldRightStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            this.boldRightStyle.setAlignment(XSSFCellStyle.ALIGN_RIGHT);
            this.boldRightStyle.setVerticalAlignment(XSSFCellStyle.ALIGN_GENERAL);
            
            this.wrapStyle = this.workBook.createCellStyle();
            this.wrapStyle.setFont(normalFont);
            this.wrapStyle.setWrapText(true);
            this.wrapStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            this.wrapStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            this.wrapStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            this.wrapStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            this.wrapStyle.setVerticalAlignment(XSSFCellStyle.ALIGN_GENERAL);
            
            this.boldWrapStyle = this.workBook.createCellStyle();
            this.boldWrapStyle.setFont(boldFont);
            this.boldWrapStyle.setWrapText(true);
            this.boldWrapStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            this.boldWrapStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            this.boldWrapStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            this.boldWrapStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            this.boldWrapStyle.setVerticalAlignment(XSSFCellStyle.ALIGN_GENERAL);
            
            // With the #,##0 pattern that createFile passes, a stored 1234.6 displays as 1,235
            // while the cell keeps the full float value.
            this.amountStyle = this.workBook.createCellStyle();
            this.amountStyle.setFont(normalFont);
            this.amountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
            this.amountStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            this.amountStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            this.amountStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            this.amountStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            this.amountStyle.setVerticalAlignment(XSSFCellStyle.ALIGN_GENERAL);
            
            this.boldAmountStyle = this.workBook.createCellStyle();
            this.boldAmountStyle.setFont(boldFont);
            this.boldAmountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
            this.boldAmountStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            this.boldAmountStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            this.boldAmountStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            this.boldAmountStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            this.boldAmountStyle.setVerticalAlignment(XSSFCellStyle.ALIGN_GENERAL);
            
            this.numberStyle = this.workBook.createCellStyle();
            this.numberStyle.setFont(normalFont);
            this.numberStyle.setDataFormat(amntFormat.getFormat("#,##0"));
            this.numberStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            this.numberStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            this.numberStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            this.numberStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            this.numberStyle.setVerticalAlignment(XSSFCellStyle.ALIGN_GENERAL);
            
            this.percentStyle = this.workBook.createCellStyle();
            this.percentStyle.setFont(normalFont);
            this.percentStyle.setDataFormat(pctFormat.getFormat("0%"));
            this.percentStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
            this.percentStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
            this.percentStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
            this.percentStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
            this.percentStyle.setVerticalAlignment(XSSFCellStyle.ALIGN_GENERAL);
        }
        
        /**
         * Writes the report title, then walks reportDetails in order, turning each line into zero
         * or more rows, then sets column widths and print setup and writes the file. rowId is the
         * next free row index. Branches step it past rows they leave empty, so a spacer is simply
         * a row that is never created.
         */
        private File createFile() throws Exception
        {
            int rowId =  0;
            Vector monthColumnTitles = null;
            int numMonthColumns = 0;
            
            // The target file is fixed before any work, so writeToFile can return it once
            // exportDone is set.
            exportFile = Params.getReportFile(reportTitle);
            
            this.workBook = new XSSFWorkbook();
            this.workSheet = this.workBook.createSheet();
            this.titleFont = this.workBook.createFont();
            this.titleFont.setFontName("Tahoma");
            this.titleFont.setFontHeightInPoints((short)8);
            this.titleFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);
            this.normalFont = this.workBook.createFont();
            this.normalFont.setFontName("Tahoma");
            this.normalFont.setFontHeightInPoints((short)8);
            this.boldFont = this.workBook.createFont();
            this.boldFont.setFontName("Tahoma");
            this.boldFont.setFontHeightInPoints((short)8);
            this.boldFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);
            
            String amountFormat = "#,##0";
            
            setCellStyles(amountFormat);
            
            this.row = this.workSheet.createRow(rowId);
            // The title sits in row 0, merged over columns 0 to 4. The four blank cells carry the
            // bordered style so the merged box is outlined. The two increments leave row 1 empty,
            // so report lines start at row 2.
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, (short)0, (short)4));
            setCell(this.row, (short) 0, this.titleStyle, reportTitle);
            setCell(this.row, (short) 1, this.titleStyle, "");
            setCell(this.row, (short) 2, this.titleStyle, "");
            setCell(this.row, (short) 3, this.titleStyle, "");
            setCell(this.row, (short) 4, this.titleStyle, "");
            rowId ++;
            rowId ++;
            
            // The current month and year decide which month cells are blanked. If setDate throws,
            // the exception is swallowed and the field is read as it stands.
            LightDateField currDate = new LightDateField();
            currDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            try
            {
                currDate.setDate(Params.getCurrentDate());
            }
            catch (Exception err)
            {
            }
            // Calendar.MONTH is zero-based (January is 0) and is compared directly with the index
            // j of monthlyTotals, so list position 0 is treated as January.
            int currMonth = currDate.getDate().get(Calendar.MONTH);
            int currYear = currDate.getDate().get(Calendar.YEAR);
            
            // The flag is tested before each line. After a cancel the loop ends early, and the
            // check after the loop turns that into an exception.
            for (int i = 0; i < reportDetails.size() && keepRunning; i++)
            {
                Vector detailLine = (Vector)reportDetails.elementAt(i);
                
                String detailLineType = (String)detailLine.elementAt(0);
                
                // A Titles line must come before any SupplierHeading, because that branch reads
                // monthColumnTitles, which stays null until then. numMonthColumns also sizes the
                // blank totals row and the column widths.
                if (detailLineType.equals("Titles"))
                {
                    monthColumnTitles = (Vector)detailLine.elementAt(1);
                    numMonthColumns = monthColumnTitles.size();
                }
                else if (detailLineType.equals("SupplierHeading"))
                {
                    String supplierName = (String)detailLine.elementAt(1);
                    // Writes the column header row. For the year2Param block, the counter skips
                    // one column after Total, leaving a gap, before the three stock headers. With
                    // 12 month titles, Total lands in column 14 and the stock headers in 16, 17
                    // and 18.
                    int year = ((Integer)detailLine.elementAt(2)).intValue();
                    this.row = this.workSheet.createRow(rowId);
                    setCell(this.row, (short) 0, this.titleCenterStyle, "Product Code");
                    setCell(this.row, (short) 1, this.titleStyle, "Name");
                    short column = 2;
                    for (int j = 0; j < monthColumnTitles.size(); j++)
                    {
                        setCell(this.row, column, this.titleCenterStyle, (String)monthColumnTitles.elementAt(j));
                        column ++;
                    }
                    setCell(this.row, column, this.titleCenterStyle, "Total");
                    if (year == year2Param)
                    {
                        column ++;
                        column ++;
                        setCell(this.row, column, this.titleCenterStyle, "Current Stock Physical Cases");
                        column ++;
                        setCell(this.row, column, this.titleCenterStyle, "Current Stock Total Bottles");
                        column ++;
                        setCell(this.row, column, this.titleCenterStyle, "Current Stock 9L Cases");
                        column ++;
                    }
                    rowId ++;
                }
                else if (detailLineType.equals("Product"))
                {
                    String productCode = (String)detailLine.elementAt(1);
                    String productName = (String)detailLine.elementAt(2);
                    // Element layout: 1 is the code, 2 the name, 3 a Boolean exclude flag, 4 an
                    // Integer year, 5 a Vector of Float monthly totals, 6 a Float total, 7 and 8
                    // Integer stock counts, and 9 a Float 9L case count. A wrong element type
                    // throws ClassCastException, which run catches.
                    boolean excludeCurrentMonthFromSalesReport = ((Boolean)detailLine.elementAt(3)).booleanValue();
                    int year = ((Integer)detailLine.elementAt(4)).intValue();
                    Vector monthlyTotals = (Vector)detailLine.elementAt(5);
                    float total = ((Float)detailLine.elementAt(6)).floatValue();
                    int currentStockCases = ((Integer)detailLine.elementAt(7)).intValue();
                    int currentStockBottles = ((Integer)detailLine.elementAt(8)).intValue();
                    float currentStock9LCases = ((Float)detailLine.elementAt(9)).floatValue();
                    
                    this.row = this.workSheet.createRow(rowId);
                    setCell(this.row, (short) 0, this.normalCenterStyle, productCode);
                    setCell(this.row, (short) 1, this.wrapStyle, productName);
                    short column = 2;
                    // If the current month is May (index 4), current-year rows get blank cells at
                    // every index above 4, and at index 4 too when the product excludes the
                    // current month. Rows for any other year show every value.
                    for (int j = 0; j < monthlyTotals.size(); j++)
                    {
                        Float monthTotal = (Float)monthlyTotals.elementAt(j);
                        // Months of the current year still to come (or the current one, if excluded) are left blank
                        if (year == currYear && j > currMonth)
                        {
                            setCell(this.row, column, this.normalStyle, "");
                        }
                        else if (year == currYear && j == currMonth && excludeCurrentMonthFromSalesReport)
                        {
                            setCell(this.row, column, this.normalStyle, "");
                        }
                        else
                        {
                            setCell(this.row, column, this.amountStyle, monthTotal.floatValue());
                        }
                        
                        column ++;
                    }
                    // The total is written from element 6 as supplied, not summed from the cells
                    // shown, so blanked months do not change it.
                    setCell(this.row, column, this.amountStyle, total);
                    // The stock values go in the same columns as the header row's stock titles,
                    // and the gap column stays uncreated.
                    if (year == year2Param)
                    {
                        column ++;
                        column ++;
                        setCell(this.row, column, this.numberStyle, currentStockCases);
                        column ++;
                        setCell(this.row, column, this.numberStyle, currentStockBottles);
                        column ++;
                        setCell(this.row, column, this.amountStyle, currentStock9LCases);
                        column ++;
                    }
                    rowId ++;
                }
                else if (detailLineType.equals("Supplier"))
                {
                    String supplierName = (String)detailLine.elementAt(1);
                    int year = ((Integer)detailLine.elementAt(2)).intValue();
                    
                    // The supplier name row, merged over columns 0 and 1, is written only for the
                    // year2Param block. Every block, whatever its year, gets the year banner that
                    // follows.
                    if (year == year2Param)
                    {
                        this.row = this.workSheet.createRow(rowId);
                        workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, (short)0, (short)1));
                        setCell(this.row, (short) 0, this.titleStyle, supplierName);
                        setCell(this.row, (short) 1, this.titleStyle, "");
                        rowId ++;
                    }
                    this.row = this.workSheet.createRow(rowId);
                    // The banner covers a fixed span of columns 2 to 14, which with 12 months is
                    // the months plus Total. The blank cells give the merged box its borders. For
                    // year Y it reads "Year Y Physical Case Sales".
                    workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, (short)2, (short)14));
                    setCell(this.row, (short) 2, this.titleCenterStyle, "Year " + year + " Physical Case Sales");
                    setCell(this.row, (short) 3, this.titleStyle, "");
                    setCell(this.row, (short) 4, this.titleStyle, "");
                    setCell(this.row, (short) 5, this.titleStyle, "");
                    setCell(this.row, (short) 6, this.titleStyle, "");
                    setCell(this.row, (short) 7, this.titleStyle, "");
                    setCell(this.row, (short) 8, this.titleStyle, "");
                    setCell(this.row, (short) 9, this.titleStyle, "");
                    setCell(this.row, (short) 10, this.titleStyle, "");
                    setCell(this.row, (short) 11, this.titleStyle, "");
                    setCell(this.row, (short) 12, this.titleStyle, "");
                    setCell(this.row, (short) 13, this.titleStyle, "");
                    setCell(this.row, (short) 14, this.titleStyle, "");
                    rowId ++;
                }
                else if (detailLineType.equals("ProductTotals") || detailLineType.equals("SupplierTotals"))
                {
                    // Totals arrive as a primitive float array, not as a Vector like the monthly
                    // values of Product lines. The branch writes a bordered blank row as wide as
                    // the header (2 + numMonthColumns + 1 cells), then the Total row without stock
                    // columns, then leaves one row empty.
                    float[] monthlyTotals = (float[])detailLine.elementAt(1);
                    float total = ((Float)detailLine.elementAt(2)).floatValue();
                    
                    this.row = this.workSheet.createRow(rowId);
                    setCell(this.row, (short) 0, this.wrapStyle, "");
                    setCell(this.row, (short) 1, this.wrapStyle, "");
                    short column = 2;
                    for (int j = 0; j < numMonthColumns; j++)
                    {
                        setCell(this.row, column, this.wrapStyle, "");
                        column ++;
                    }
                    setCell(this.row, column, this.wrapStyle, "");
                    rowId ++;
                    
                    this.row = this.workSheet.createRow(rowId);
                    setCell(this.row, (short) 0, this.wrapStyle, "Total");
                    setCell(this.row, (short) 1, this.wrapStyle, "");
                    column = 2;
                    for (int j = 0; j < monthlyTotals.length; j++)
                    {
                        setCell(this.row, column, this.amountStyle, monthlyTotals[j]);
                        column ++;
                    }
                    setCell(this.row, column, this.amountStyle, total);
                    rowId ++;
                    rowId ++;
                }
                else if (detailLineType.equals("YearSpacer"))
                {
                    // Leaves one empty row between year blocks.
                    rowId ++;
                }
            }
            // Turns a cancel into an exception, so run does not set exportDone and nothing is
            // written to disk.
            if (!keepRunning)
            {
                throw new Exception("Export cancelled");
            }
            
            // Widths are in 1/256ths of a character: 3072 gives 12 characters for the code, 10240
            // gives 40 for the name, and 2560 gives 10 for each month and for Total. 1280 gives 5
            // for the gap column, and the two columns after it get 10 each.
            this.workSheet.setColumnWidth(0, 3072);
            this.workSheet.setColumnWidth(1, 10240);
            short column = 2;
            for (int j = 0; j < numMonthColumns; j++)
            {
                this.workSheet.setColumnWidth(column, 2560);
                column ++;
            }
            this.workSheet.setColumnWidth(column, 2560);
            column ++;
            this.workSheet.setColumnWidth(column, 1280);
            column ++;
            this.workSheet.setColumnWidth(column, 2560);
            column ++;
            this.workSheet.setColumnWidth(column, 2560);
            column ++;
            
            int currentYear = Params.getCurrentDate().get(Calendar.YEAR);
            this.workSheet.getFooter().setLeft("Copyright Sample Traders Ltd " + currentYear);
            this.workSheet.setDisplayGridlines(false);
            // Fit-to-page with width 1 and height 200 scales the sheet to one page wide while
            // allowing up to 200 pages down. Gridlines are hidden and pages print landscape on A4.
            this.workSheet.setAutobreaks(true);
            this.workSheet.setFitToPage(true);
            this.workSheet.getPrintSetup().setFitWidth((short)1);
            this.workSheet.getPrintSetup().setFitHeight((short)200);
            this.workSheet.getPrintSetup().setLandscape(true);
            this.workSheet.getPrintSetup().setPaperSize(XSSFPrintSetup.A4_PAPERSIZE);
            
            // The stream is closed in finally, so a failed write still releases the file before
            // the exception reaches run.
            FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
            try
            {
                this.workBook.write(fileOut);
            }
            finally
            {
                fileOut.close();
            }
            
            return exportFile;
        }
    }
}
