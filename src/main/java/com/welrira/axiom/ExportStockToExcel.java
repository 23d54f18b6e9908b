/*
 * Exports stock records, one row per stock item, with a cost breakdown to an .xlsx workbook while
 * a modal progress dialog is shown. The constructor counts the matching rows first, so the
 * progress bar has a total before any work starts. writeToFile then opens the dialog, and the
 * dialog's opening starts WriteFileThread. For each row of the main join, the worker runs two
 * further queries, one for the order's cases and one for the weekly storage rate. From these it
 * computes product, transport, RH&D and storage costs and a value, writes a row and posts progress
 * to the Swing thread. Closing the dialog sets the worker's flag, so it stops at its next record
 * and writeToFile returns null; success or a kept failure reaches the caller once the worker
 * disposes the dialog.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightNumberField;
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

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds the filter, sort and option values passed to the constructor, the row counts for progress
 * and the outcome fields that the worker sets and writeToFile reads after the modal dialog
 * returns.
 */
public class ExportStockToExcel
{
  private JFrame parent;
  /**
   * A SQL fragment starting with " where" or null; init may extend it, and createFile appends it
   * to the main query, so both queries see the same filter.
   */
  private String whereClause;
  /**
   * Selects the order by column in createFile: 0 to 5 map to code, name, warehouse, whole cases,
   * loose bottles and total bottles; any other value adds no ordering.
   */
  private int sortColumn;
  private String sortDirection;
  private boolean showFinishedItems;
  /**
   * Total set by init from the count query; the denominator of the progress percentage.
   */
  private int numberOfRecords = 0;
  /**
   * Rows written so far, bumped by the worker after each row and read by setProgress.
   */
  private int recordCount = 0;
  private WriteFileThread writeFileThread = null;
  private EscapeDialog dialog;
  private JProgressBar progressBar;
  private JLabel progressLabel;
  /**
   * Set by createFile from Params.getReportFile before writing and returned to the caller only
   * when exportDone is true.
   */
  private File exportFile = null;
  /**
   * Kept by the worker only when the export was not cancelled, and rethrown by writeToFile.
   */
  private Exception exportError = null;
  /**
   * Volatile because the worker sets it and the caller thread reads it after the dialog returns.
   */
  private volatile boolean exportDone = false;

  /**
   * Stores the options and runs the count query at once, so a database failure reaches the caller
   * before any dialog is shown.
   */
  public ExportStockToExcel(JFrame parent, String whereClause, int sortColumn, String sortDirection, boolean showFinishedItems)
    throws Exception
  {
    this.parent = parent;

    this.whereClause = whereClause;
    this.sortColumn = sortColumn;
    this.sortDirection = sortDirection;
    this.showFinishedItems = showFinishedItems;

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
   * Counts the rows of the same five-table join that createFile reads, so the count and the number
   * of rows written agree. The left joins keep stock rows with no items, purchase order or order
   * line, and each such row counts once.
   */
  private void init()
    throws Exception
  {
    String query = " select count(*)" +
                   " from   (((((tblStock inner join tblProduct on" +
                   "     tblStock.ProductID = tblProduct.ID) inner join tblProductCategory on" +
                   "     tblProductCategory.ID = tblProduct.ProductCategoryID) inner join tblWarehouse on" +
                   "     tblStock.WarehouseID = tblWarehouse.ID) left join tblStockItem on" +
                   "     tblStockItem.StockID = tblStock.ID) left join tblPurchaseOrder on" +
                   "     tblPurchaseOrder.ID = tblStockItem.PurchaseOrderID) left join tblPurchaseOrderItem on" +
                   "     tblPurchaseOrderItem.PurchaseOrderID = tblStockItem.PurchaseOrderID and" +
                   "    tblPurchaseOrderItem.ItemID = tblStockItem.PurchaseOrderItemID";

    // When finished items are hidden, only items with bottles left are kept; the condition starts
    // a where clause or is joined to an existing one with "and". The result is stored back in the
    // field, so createFile sees it.
    if (! showFinishedItems)
    {
      if (whereClause == null)
      {
        whereClause = " where tblStockItem.TotalBottles > 0";
      }
      else
      {
        whereClause += " and tblStockItem.TotalBottles > 0";
      }
    }

    if (whereClause != null)
    {
      query += whereClause;
    }

    // Get number of matching records.
    try
    {
      // The "db_statement" handle is the one the worker later uses for its main query.
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

      // A count query returns one row; if none comes back, numberOfRecords stays 0.
      if (resultSet.next())
      {
        numberOfRecords = resultSet.getInt(1);
      }

      resultSet.close();
    }
    catch (SQLException ex)
    {
      // The SQL exception is wrapped with its message, SQL state and vendor error code, so the
      // caller gets all three in one message.
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }
  }

  /**
   * Must be called after construction, because it relies on numberOfRecords and on the filter that
   * init built.
   */
  public File writeToFile()
    throws Exception
  {
    // The thread is created here but started from windowOpened. The listeners read this field, so
    // it must be set before progressDialog runs.
    writeFileThread = new WriteFileThread();
    // The dialog is modal, so this call blocks until the worker disposes it or the user closes it.
    // A dialog closed first gives null; a failure is thrown.
    progressDialog();

    // A cancelled run leaves exportError null and exportDone false, so the caller gets null and no
    // exception.
    if (exportError != null)
    {
      throw exportError;
    }
    return exportDone ? exportFile : null;
  }

  /**
   * Builds a modal dialog that holds a 0–100 progress bar above a status label. setVisible at the
   * end blocks until the dialog is disposed.
   */
  private void progressDialog()
  {
    dialog = new EscapeDialog(parent, "Export Stock", true);

    dialog.addWindowListener(new WindowAdapter()
    {
      // The worker starts once the dialog is showing, so its dispose at the end always finds it.
      public void windowOpened(WindowEvent e) { writeFileThread.start(); }
      // Both closing and closed only clear the worker's flag. After a normal finish the worker has
      // already returned, so the later windowClosed has no effect.
      public void windowClosing(WindowEvent e)
      {
        if (writeFileThread != null)
        {
          writeFileThread.cancel();
        }
      }

      public void windowClosed(WindowEvent e)
      {
        if (writeFileThread != null)
        {
          writeFileThread.cancel();
        }
      }
    });

    // The bar's range is a percentage, and setProgress sets both the value and the painted text.
    progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
    progressBar.setPreferredSize(new Dimension(400, 25));
    progressBar.setStringPainted(true);
    progressLabel = new JLabel(" ");
    // The label font is set to plain weight.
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

    // Centres the dialog on the screen. For example, on a 1920×1080 screen a 420×90 dialog is
    // placed at (750, 495).
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dialogSize = dialog.getSize();

    // These clamps change only the Dimension copy that getSize returned, so they affect the
    // computed position and not the dialog's size; an oversize height is treated as half the
    // screen height.
    if (dialogSize.height > screenSize.height)
    {
       dialogSize.height = screenSize.height / 2;
    }

    if (dialogSize.width > screenSize.width)
    {
       dialogSize.width = screenSize.width;
    }

    dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
    // Modal, so this call returns only after the worker or the user disposes the dialog.
    dialog.setVisible(true);
  }

  /**
   * Called on the worker thread after each row; it computes the values there and hands them to the
   * Swing thread.
   */
  private void setProgress()
  {
    // The percentage is rounded to a whole number. For example, 37 of 120 rows is 30.83, shown as
    // 31%.
    Double progressPct = new Double(Math.round((double) recordCount / numberOfRecords * 100));
    final int progress = progressPct.intValue();

    // A locale number format adds grouping, so 1234 may read "1,234 records exported [out of
    // 5,000]".
    NumberFormat numberFormat = NumberFormat.getInstance();

    final String labelText = "    " + numberFormat.format(recordCount) + " records exported" +
                          " [out of " + numberFormat.format(numberOfRecords) + "]";
    // Swing components are touched only on the event dispatch thread, so the update is queued
    // rather than done from the worker.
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
   * Inner thread that builds the workbook; it reads the outer filter, sort and count fields and
   * writes exportFile, exportDone, exportError and recordCount.
   */
  class WriteFileThread extends Thread
  {
    /**
     * Volatile so that a cancel from the Swing thread is seen by the loop in createFile.
     */
    private volatile boolean keepRunning = true;
    /**
     * The workbook, sheet, current row, fonts and styles are created once per export in createFile
     * and shared by the helper methods.
     */
    private XSSFWorkbook workBook = null;
    private XSSFSheet workSheet = null;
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
     * A failure is printed and, unless the user closed the dialog, kept for writeToFile.
     */
    public void run()
    {
      try
      {
        createFile();
        // exportDone is set before dispose, so writeToFile sees it once setVisible returns.
        exportDone = true;
        dialog.dispose();
      }
      catch (Exception e)
      {
        System.out.println(e.getMessage());
        // After a cancel, the "Export cancelled" exception lands here with keepRunning false, so
        // it is dropped and the caller gets null.
        if (keepRunning)
        {
          exportError = e;
        }
        // Disposed on failure too; otherwise the modal dialog would keep writeToFile blocked.
        dialog.dispose();
      }
    }

    /**
     * Only clears the flag; the worker notices it at the next record, after that record's queries
     * and costs are done.
     */
    public void cancel()
    {
      keepRunning = false;
    }

    /**
     * Each overload creates a new cell at the column, sets its value and applies the style; a cell
     * created again at the same column takes the place of the earlier one.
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
     * Sets a formula cell; nothing in this class calls it.
     */
    private XSSFCell setCellFormula(XSSFRow row, short column, XSSFCellStyle style, String formula)
    {
      XSSFCell cell = row.createCell(column);
      cell.setCellFormula(formula);
      cell.setCellStyle(style);
      return cell;
    }

    /**
     * Must run after the three fonts are created, because the styles take the current font fields.
     * Every style has thin borders on all four sides; they differ in font, alignment, text wrap
     * and number format.
     */
    private void setCellStyles(String amountFormat)
    {
      // A workbook-level format table: getFormat returns the index of a format string, adding the
      // string if it is new.
      XSSFDataFormat amntFormat = workBook.createDataFormat();
      XSSFDataFormat pctFormat = workBook.createDataFormat();

      // The title styles use the bold title font and wrap text; the centred one is used for the
      // column headings.
      titleStyle = workBook.createCellStyle();
      titleStyle.setFont(titleFont);
      titleStyle.setWrapText(true);
      titleStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
      titleStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
      titleStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
      titleStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
      titleCenterStyle = workBook.createCellStyle();
      titleCenterStyle.setFont(titleFont);
      titleCenterStyle.setWrapText(true);
      titleCenterStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
      titleCenterStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
      titleCenterStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
      titleCenterStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
      titleCenterStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
      normalStyle = workBook.createCellStyle();
      normalStyle.setFont(normalFont);
      normalStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
      normalStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
      normalStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
      normalStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
      normalStyle.setVerticalAlignment(HSSFCellStyle.ALIGN_GENERAL);
      normalCenterStyle = workBook.createCellStyle();
      normalCenterStyle.setFont(normalFont);
      normalCenterStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
      normalCenterStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
      normalCenterStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
      normalCenterStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
      normalCenterStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
      normalCenterStyle.setVerticalAlignment(HSSFCellStyle.ALIGN_GENERAL);
      normalRightStyle = workBook.createCellStyle();
      normalRightStyle.setFont(normalFont);
      normalRightStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
      normalRightStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
      normalRightStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
      normalRightStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
      normalRightStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
      normalRightStyle.setVerticalAlignment(HSSFCellStyle.ALIGN_GENERAL);
      boldRightStyle = workBook.createCellStyle();
      boldRightStyle.setFont(boldFont);
      boldRightStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
      boldRightStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
      boldRightStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
      boldRightStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
      boldRightStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
      boldRightStyle.setVerticalAlignment(HSSFCellStyle.ALIGN_GENERAL);
      wrapStyle = workBook.createCellStyle();
      wrapStyle.setFont(normalFont);
      wrapStyle.setWrapText(true);
      wrapStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
      wrapStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
      wrapStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
      wrapStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
      wrapStyle.setVerticalAlignment(HSSFCellStyle.ALIGN_GENERAL);
      // The amount styles use the "#,##0.00" pattern passed in, so 1234.5 shows as 1,234.50.
      amountStyle = workBook.createCellStyle();
      amountStyle.setFont(normalFont);
      amountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
      amountStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
      amountStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
      amountStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
      amountStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
      amountStyle.setVerticalAlignment(HSSFCellStyle.ALIGN_GENERAL);
      boldAmountStyle = workBook.createCellStyle();
      boldAmountStyle.setFont(boldFont);
      boldAmountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
      boldAmountStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
      boldAmountStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
      boldAmountStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
      boldAmountStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
      boldAmountStyle.setVerticalAlignment(HSSFCellStyle.ALIGN_GENERAL);
      // Whole numbers with grouping, for example 12,000.
      numberStyle = workBook.createCellStyle();
      numberStyle.setFont(normalFont);
      numberStyle.setDataFormat(amntFormat.getFormat("#,##0"));
      numberStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
      numberStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
      numberStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
      numberStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
      numberStyle.setVerticalAlignment(HSSFCellStyle.ALIGN_GENERAL);
      // "0%" multiplies by 100 and rounds, so 0.256 shows as 26%.
      percentStyle = workBook.createCellStyle();
      percentStyle.setFont(normalFont);
      percentStyle.setDataFormat(pctFormat.getFormat("0%"));
      percentStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
      percentStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
      percentStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
      percentStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
      percentStyle.setVerticalAlignment(HSSFCellStyle.ALIGN_GENERAL);
    }

    /**
     * Builds the whole sheet: a title row, a header row, then one data row per query row, followed
     * by column widths, print setup and the write to exportFile. It returns that file or throws.
     */
    private File createFile()
      throws Exception
    {
      int rowId = 0;

      // The target file is fixed before any work, so writeToFile can return it once exportDone is
      // set.
      exportFile = Params.getReportFile("Stock");

      workBook = new XSSFWorkbook();
      workSheet = workBook.createSheet();
      // All three fonts are 8-point Tahoma; the title and bold fonts add bold weight.
      titleFont = workBook.createFont();
      titleFont.setFontName("Tahoma");
      titleFont.setFontHeightInPoints((short)8);
      titleFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);
      normalFont = workBook.createFont();
      normalFont.setFontName("Tahoma");
      normalFont.setFontHeightInPoints((short)8);
      boldFont = workBook.createFont();
      boldFont.setFontName("Tahoma");
      boldFont.setFontHeightInPoints((short)8);
      boldFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);

      // Used for the two amount styles; the text values written below come from the light fields'
      // own formats.
      String amountFormat = "#,##0.00";

      setCellStyles(amountFormat);

      // Layout is row 0 title, row 1 blank, row 2 headings, and data from row 3 (zero-based).
      row = workSheet.createRow(rowId);

      // The title cell spans columns 0 and 1; column 1 is given an empty styled cell so the border
      // shows across the merge.
      workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 0, 1));

      setCell(row, (short) 0, titleStyle, "Northwind Wines - Stock");
      setCell(row, (short) 1, titleStyle, "");
      rowId++;

      rowId++;
      row = workSheet.createRow(rowId);

      setCell(row, (short) 0, titleCenterStyle, "Code");
      setCell(row, (short) 1, titleCenterStyle, "Name");
      setCell(row, (short) 2, titleCenterStyle, "Category");
      setCell(row, (short) 3, titleCenterStyle, "Warehouse");
      setCell(row, (short) 4, titleCenterStyle, "Whole Cases");
      setCell(row, (short) 5, titleCenterStyle, "Loose Bottles");
      setCell(row, (short) 6, titleCenterStyle, "Total Bottles");
      setCell(row, (short) 7, titleCenterStyle, "Rotation Number");
      setCell(row, (short) 8, titleCenterStyle, "Purchase Order");
      // Columns 0 to 6 describe the stock record and columns 7 to 17 the stock item; the second
      // set of case and bottle headings belongs to the item.
      setCell(row, (short) 9, titleCenterStyle, "Whole Cases");
      setCell(row, (short) 10, titleCenterStyle, "Loose Bottles");
      setCell(row, (short) 11, titleCenterStyle, "Total Bottles");
      setCell(row, (short) 12, titleCenterStyle, "Cost");
      setCell(row, (short) 13, titleCenterStyle, "Transport");
      setCell(row, (short) 14, titleCenterStyle, "RH&D Cost");
      setCell(row, (short) 15, titleCenterStyle, "Storage Cost");
      setCell(row, (short) 16, titleCenterStyle, "Best Before");
      setCell(row, (short) 17, titleCenterStyle, "Value");

      rowId++;

      // Reusable formatting fields: each row sets a number, amount or date and reads back the
      // display text written to the cell.
      LightNumberField stockWholeCases = new LightNumberField();
      LightNumberField stockLooseBottles = new LightNumberField();
      LightNumberField stockTotalBottles = new LightNumberField();
      LightNumberField stockItemWholeCases = new LightNumberField();
      LightNumberField stockItemLooseBottles = new LightNumberField();
      LightNumberField stockItemTotalBottles = new LightNumberField();
      LightAmountField productCost = new LightAmountField();
      LightAmountField transportCost = new LightAmountField();
      LightAmountField RHAndDCost = new LightAmountField();
      LightAmountField storageCost = new LightAmountField();
      LightAmountField stockValue = new LightAmountField();

      // All amounts use the amount format from Params, so the cell text matches the rest of the
      // program.
      productCost.setAmountFormat(Params.amountFormat);
      transportCost.setAmountFormat(Params.amountFormat);
      RHAndDCost.setAmountFormat(Params.amountFormat);
      storageCost.setAmountFormat(Params.amountFormat);
      stockValue.setAmountFormat(Params.amountFormat);

      LightDateField orderDate = new LightDateField();
      LightDateField placedWithSupplierDate = new LightDateField();
      LightDateField landedAtWarehouseDate = new LightDateField();
      LightDateField effectiveDate = new LightDateField();
      LightDateField bestBeforeDate = new LightDateField();

      orderDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      placedWithSupplierDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      landedAtWarehouseDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      bestBeforeDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

      // Group tracking: -1 means no row is written yet, and stockFirstRow is the sheet row where
      // the current stock ID's rows begin.
      long currentStockID = -1;
      int stockFirstRow = 0;
      ResultSet resultSet, resultSet2;
      // Same join and column set as the count in init, with 31 columns read by index below; adding
      // or moving a column shifts every index after it.
      String query = " select tblStock.ID," +
                     "\t     tblProduct.ProductCode," +
                     "\t     tblProduct.ProductName," +
                     "\t     tblProduct.BottlesPerCase," +
                     "        tblProduct.VolumeOfLiquid," +
                     "\t     tblProductCategory.Name," +
                     "\t     tblWarehouse.ID," +
                     "\t     tblWarehouse.Name," +
                     "        tblWarehouse.HalfRateVolume," +
                     "\t     tblStock.WholeCases," +
                     "\t     tblStock.LooseBottles," +
                     "\t     tblStock.TotalBottles," +
                     "\t     tblStockItem.ID," +
                     "\t     tblStockItem.RotationNumber," +
                     "\t     tblPurchaseOrder.ID," +
                     "\t     tblPurchaseOrder.PurchaseOrderNumber," +
                     "\t     tblPurchaseOrder.OrderDate," +
                     "\t     tblPurchaseOrder.PlacedWithSupplierDate," +
                     "\t     tblPurchaseOrder.LandedAtWarehouseDate," +
                     "\t     tblPurchaseOrder.SupplierID," +
                     "        tblPurchaseOrder.TransportCostGBP," +
                     "        tblPurchaseOrder.PalletCostGBP," +
                     "        tblPurchaseOrder.SupplierCurrencyExchangeRate," +
                     "        tblPurchaseOrder.ShippingCoCurrencyExchangeRate," +
                     "\t     tblStockItem.WholeCases," +
                     "\t     tblStockItem.LooseBottles," +
                     "\t     tblStockItem.TotalBottles," +
                     "\t     tblStockItem.RHAndDCost," +
                     "        tblStockItem.BestBeforeDate," +
                     "        tblPurchaseOrderItem.UnitCost," +
                     "        tblPurchaseOrderItem.TotalBottlesReceived" +
                     " from   (((((tblStock inner join tblProduct on" +
                     "     tblStock.ProductID = tblProduct.ID) inner join tblProductCategory on" +
                     "     tblProductCategory.ID = tblProduct.ProductCategoryID) inner join tblWarehouse on" +
                     "     tblStock.WarehouseID = tblWarehouse.ID) left join tblStockItem on" +
                     "     tblStockItem.StockID = tblStock.ID) left join tblPurchaseOrder on" +
                     "     tblPurchaseOrder.ID = tblStockItem.PurchaseOrderID) left join tblPurchaseOrderItem on" +
                     "     tblPurchaseOrderItem.PurchaseOrderID = tblStockItem.PurchaseOrderID and" +
                     "    tblPurchaseOrderItem.ItemID = tblStockItem.PurchaseOrderItemID";

      // When init has already added this condition to whereClause, it is added again here. Joining
      // identical conditions with "and" selects the same rows, so the count and the rows still
      // agree.
      if (! showFinishedItems)
      {
        if (whereClause == null)
        {
          whereClause = " where tblStockItem.TotalBottles > 0";
        }
        else
        {
          whereClause += " and tblStockItem.TotalBottles > 0";
        }
      }

      if (whereClause != null)
      {
        query += whereClause;
      }

      // Only "desc" or "asc" reach the SQL: a direction other than "desc" (trimmed, any case), or
      // null, gives "asc".
      String direction = (sortDirection != null && "desc".equalsIgnoreCase(sortDirection.trim())) ? "desc" : "asc";

      // At most one of these branches matches, so the query gets at most one order by clause.
      if (sortColumn == 0)
      {
        query += " order by tblProduct.ProductCode " + direction;
      }
      if (sortColumn == 1)
      {
        query += " order by tblProduct.ProductName " + direction;
      }
      if (sortColumn == 2)
      {
        query += " order by tblWarehouse.Name " + direction;
      }
      if (sortColumn == 3)
      {
        query += " order by tblStock.WholeCases " + direction;
      }
      if (sortColumn == 4)
      {
        query += " order by tblStock.LooseBottles " + direction;
      }
      if (sortColumn == 5)
      {
        query += " order by tblStock.TotalBottles " + direction;
      }

      try
      {
        // The inner queries below use a separate "db_statement2" handle, so this result set stays
        // open while they run.
        resultSet = DatabaseManager.executeQuery("db_statement", query);

        // For a stock row with no item, the left-joined columns are null, so getInt, getLong and
        // getFloat return 0 and the string and date getters return null.
        while (resultSet.next())
        {
          long stockID = resultSet.getLong(1);
          String productCode = resultSet.getString(2);
          String productName = resultSet.getString(3);
          int productBottlesPerCase = resultSet.getInt(4);
          float productVolumeOfLiquid = resultSet.getFloat(5);
          String productCategory = resultSet.getString(6);
          long warehouseID = resultSet.getLong(7);
          String warehouseName = resultSet.getString(8);
          float warehouseHalfRateVolume = resultSet.getFloat(9);

          stockWholeCases.setNumber(resultSet.getInt(10));
          stockLooseBottles.setNumber(resultSet.getInt(11));
          stockTotalBottles.setNumber(resultSet.getInt(12));

          long stockItemID = resultSet.getLong(13);
          String rotationNumber = resultSet.getString(14);
          long purchaseOrderID = resultSet.getLong(15);
          String purchaseOrderNumber = resultSet.getString(16);

          // The order and placement dates choose the effective date; the landed date drives the
          // weeks of storage.
          orderDate.setDate(resultSet.getDate(17));
          placedWithSupplierDate.setDate(resultSet.getDate(18));
          landedAtWarehouseDate.setDate(resultSet.getDate(19));

          long supplierID = resultSet.getLong(20);

          float transportCostGBP = resultSet.getFloat(21);
          float palletCostGBP = resultSet.getFloat(22);
          float supplierExchangeRate = resultSet.getFloat(23);
          float shippingCoExchangeRate = resultSet.getFloat(24);

          stockItemWholeCases.setNumber(resultSet.getInt(25));
          stockItemLooseBottles.setNumber(resultSet.getInt(26));
          stockItemTotalBottles.setNumber(resultSet.getInt(27));

          float totalRHAndDCost = resultSet.getFloat(28);

          bestBeforeDate.setDate(resultSet.getDate(29));

          // The order line's unit cost, treated below as the cost of one case in the supplier's
          // currency.
          float purchaseOrderCaseCost = resultSet.getFloat(30);
          int totalBottlesReceived = resultSet.getInt(31);

          // Text columns are trimmed when not null, so padded values do not carry spaces into the
          // sheet.
          if (productCode != null)
          {
            productCode = productCode.trim();
          }

          if (productName != null)
          {
            productName = productName.trim();
          }

          if (productCategory != null)
          {
            productCategory = productCategory.trim();
          }

          if (warehouseName != null)
          {
            warehouseName = warehouseName.trim();
          }

          if (rotationNumber != null)
          {
            rotationNumber = rotationNumber.trim();
          }

          if (purchaseOrderNumber != null)
          {
            purchaseOrderNumber = purchaseOrderNumber.trim();
          }

          // The date for choosing the storage rate: the order date if set, else the date placed
          // with the supplier, else today.
          if (orderDate.getDate() != null)
          {
            effectiveDate.setDate(orderDate.getDate());
          }
          else if (placedWithSupplierDate.getDate() != null)
          {
            effectiveDate.setDate(placedWithSupplierDate.getDate());
          }
          else
          {
            effectiveDate.setDate(Params.getCurrentDate());
          }

          // Total cases received on the whole purchase order, over all its products, used to
          // spread transport and pallet costs.
          float totalPOCases = 0.0f;

          // Sums bottles received per product on this order. The order ID is concatenated into the
          // SQL; a stock item with no order gives 0 here.
          query = " select tblProduct.ID," +
                  "        tblProduct.BottlesPerCase," +
                  "        SUM(tblPurchaseOrderItem.TotalBottlesReceived)" +
                  " from   tblPurchaseOrderItem left join tblProduct on" +
                  "     tblProduct.ID = tblPurchaseOrderItem.ProductID" +
                  " where  tblPurchaseOrderItem.PurchaseOrderID = " + purchaseOrderID +
                  " group by tblProduct.ID," +
                  "          tblProduct.BottlesPerCase";

          resultSet2 = DatabaseManager.executeQuery("db_statement2", query);

          while (resultSet2.next())
          {
            int po_productID = resultSet2.getInt(1);
            int po_productBottlesPerCase = resultSet2.getInt(2);
            long po_bottlesReceived = resultSet2.getLong(3);
            // Each product's bottles are turned into cases with its own case size. For example,
            // 120 bottles at 12 per case plus 36 at 6 per case makes 10 + 6 = 16 cases.
            float po_casesReceived = (float) po_bottlesReceived / po_productBottlesPerCase;

            totalPOCases += po_casesReceived;
          }

          resultSet2.close();

          // Both stay 0 when no storage rate matches or no landed date is set, which makes the
          // storage cost 0.
          float weeklyStorageCost = 0.0f;
          int numWeeks = 0;

          // Picks this warehouse's weekly rate in effect on the effective date. A row for the
          // supplier, or one with a null or 0 supplier, qualifies; the sort puts the supplier's
          // own row before a 0 row and takes the latest effective date first.
          query = " select Cost" +
                  " from   tblWarehouseWeeklyStorage" +
                  " where  WarehouseID = " + warehouseID +
                  " and    (SupplierID is null or SupplierID = 0 or SupplierID = " + supplierID + ")" +
                  " and    EffectiveDate <= " + effectiveDate.getDBQueryDate() +
                  " order by SupplierID desc, EffectiveDate desc";

          resultSet2 = DatabaseManager.executeQuery("db_statement2", query);

          // Only the first row is used, as the best match from the sort.
          if (resultSet2.next())
          {
            weeklyStorageCost = resultSet2.getFloat(1);

            // A zero half-rate volume turns the discount off. For example, 6 bottles of 0.75 is
            // 4.5 per case, at or under a limit of 5, so the rate is halved.
            if ((warehouseHalfRateVolume != 0) && (productBottlesPerCase * productVolumeOfLiquid <= warehouseHalfRateVolume))
            {
              weeklyStorageCost *= 0.5;
            }
          }

          resultSet2.close();

          // A landed date with text starts the weekly count; otherwise numWeeks stays 0.
          if (! landedAtWarehouseDate.getText().equals(""))
          {
            Calendar weekStart = Calendar.getInstance();
            Calendar weekEnd = Calendar.getInstance();

            // Only the day, month and year are copied, so both calendars keep the current time of
            // day from getInstance.
            weekStart.set(Calendar.DATE, landedAtWarehouseDate.getDate().get(Calendar.DATE));
            weekStart.set(Calendar.MONTH, landedAtWarehouseDate.getDate().get(Calendar.MONTH));
            weekStart.set(Calendar.YEAR, landedAtWarehouseDate.getDate().get(Calendar.YEAR));

            weekEnd.set(Calendar.DATE, landedAtWarehouseDate.getDate().get(Calendar.DATE));
            weekEnd.set(Calendar.MONTH, landedAtWarehouseDate.getDate().get(Calendar.MONTH));
            weekEnd.set(Calendar.YEAR, landedAtWarehouseDate.getDate().get(Calendar.YEAR));
            // weekEnd begins one week after landing.
            weekEnd.add(Calendar.DATE, 7);

            // Counts whole or part weeks up to today, and at least one. For example, landed on the
            // 1st with today the 20th: ends on the 8th and 15th are before today and the 22nd is
            // not, so numWeeks is 2.
            do
            {
              numWeeks++;
              weekStart.add(Calendar.DATE, 7);
              weekEnd.add(Calendar.DATE, 7);
            }
            while (weekEnd.before(Params.getCurrentDate()));
          }

          // Case cost in the supplier's currency times the exchange rate, then per bottle. For
          // example, 60 at 1.2 is 72 a case, 6 a bottle at 12 per case, so 30 bottles cost 180.
          float productCaseCost = purchaseOrderCaseCost * supplierExchangeRate;
          float productBottleCost = productCaseCost / productBottlesPerCase;

          productCost.setAmount(productBottleCost * stockItemTotalBottles.getNumber());

          // Transport is spread per case over the whole order. For example, 300 over 15 cases is
          // 20 per case, and an item of 30 bottles at 12 per case is 2.5 cases, so it carries 50.
          // An order with no cases received gives no transport or pallet share.
          float caseTransportCost = (totalPOCases == 0) ? 0 : transportCostGBP / totalPOCases;
          // The item's bottles in cases; this can be a fraction, and it sets the item's share of
          // order-level costs.
          float stockItemTotalCases = (float) stockItemTotalBottles.getNumber() / productBottlesPerCase;

          transportCost.setAmount(caseTransportCost * stockItemTotalCases);

          // Pallet cost is spread per case the same way and added into the transport amount, so
          // the Transport column holds both.
          float casePalletCost = (totalPOCases == 0) ? 0 : palletCostGBP / totalPOCases;
          float palletCost = casePalletCost * stockItemTotalCases;

          transportCost.setAmount(transportCost.getAmount() + palletCost);

          // The item's RH&D cost is a total, spread over the bottles received on the order line.
          // For example, 60 over 120 bottles is 0.5 per bottle; none received gives no share.
          float bottleRHAndDCost = (totalBottlesReceived == 0) ? 0 : totalRHAndDCost / totalBottlesReceived;

          RHAndDCost.setAmount(bottleRHAndDCost * stockItemTotalBottles.getNumber());

          // The weekly rate is per case. For example, 2 weeks at 0.30 is 0.60 a case, 0.05 a
          // bottle at 12 per case, so 30 bottles cost 1.50.
          float caseStoreageCost = numWeeks * weeklyStorageCost;
          float bottleStorageCost = caseStoreageCost / productBottlesPerCase;

          storageCost.setAmount(bottleStorageCost * stockItemTotalBottles.getNumber());
          // Value is the sum of the four cost amounts, each read back from its field.
          stockValue.setAmount(productCost.getAmount() +
                               transportCost.getAmount() +
                               RHAndDCost.getAmount() +
                               storageCost.getAmount());

          // Cancelled: stop without writing the file.
          if (! keepRunning)
          {
            throw new Exception("Export cancelled");
          }

          // A change of stock ID closes the previous group. Only rows that come one after another
          // with the same ID are grouped, so an ID that shows up again later starts a new group.
          if (stockID != currentStockID)
          {
            // A group of one row is not merged: POI refuses a region of a single cell.
            if (currentStockID != -1 && rowId - 1 > stockFirstRow)
            {
              workSheet.addMergedRegion(new CellRangeAddress(stockFirstRow, rowId - 1, 0, 0));
              workSheet.addMergedRegion(new CellRangeAddress(stockFirstRow, rowId - 1, 1, 1));
              workSheet.addMergedRegion(new CellRangeAddress(stockFirstRow, rowId - 1, 2, 2));
              workSheet.addMergedRegion(new CellRangeAddress(stockFirstRow, rowId - 1, 3, 3));
              workSheet.addMergedRegion(new CellRangeAddress(stockFirstRow, rowId - 1, 4, 4));
              workSheet.addMergedRegion(new CellRangeAddress(stockFirstRow, rowId - 1, 5, 5));
              workSheet.addMergedRegion(new CellRangeAddress(stockFirstRow, rowId - 1, 6, 6));
            }

            // The merge for the group starting here is made only when a different stock ID
            // arrives; for example, rows 3–5 for one stock are merged when row 6 starts the next.
            stockFirstRow = rowId;
          }

          // Every value goes into the cell as text; the numbers and amounts are the fields'
          // formatted strings, not numeric cell values.
          row = workSheet.createRow(rowId);

          setCell(row, (short) 0, normalCenterStyle, productCode);
          setCell(row, (short) 1, wrapStyle, productName);
          setCell(row, (short) 2, wrapStyle, productCategory);
          setCell(row, (short) 3, wrapStyle, warehouseName);
          // The stock-level columns 0 to 6 repeat on every item row of a stock; a merge later
          // joins them into one cell per group.
          setCell(row, (short) 4, normalRightStyle, stockWholeCases.getText());
          setCell(row, (short) 5, normalRightStyle, stockLooseBottles.getText());
          setCell(row, (short) 6, normalRightStyle, stockTotalBottles.getText());
          setCell(row, (short) 7, normalCenterStyle, rotationNumber);
          setCell(row, (short) 8, normalCenterStyle, purchaseOrderNumber);
          setCell(row, (short) 9, normalRightStyle, stockItemWholeCases.getText());
          setCell(row, (short) 10, normalRightStyle, stockItemLooseBottles.getText());
          setCell(row, (short) 11, normalRightStyle, stockItemTotalBottles.getText());
          setCell(row, (short) 12, normalRightStyle, productCost.getText());
          setCell(row, (short) 13, normalRightStyle, transportCost.getText());
          setCell(row, (short) 14, normalRightStyle, RHAndDCost.getText());
          setCell(row, (short) 15, normalRightStyle, storageCost.getText());
          setCell(row, (short) 16, normalCenterStyle, bestBeforeDate.getText());
          setCell(row, (short) 17, normalRightStyle, stockValue.getText());

          // Incremented only after the row is written, so a cancelled record is not counted.
          rowId++;
          currentStockID = stockID;
          recordCount++;

          // Progress is posted after every row; the percentage is taken against the count from
          // init.
          setProgress();
          // A brief pause after each row, so the worker does not hold the processor without a
          // break. An interrupt here throws and ends the export through the catch blocks.
          sleep(0, 1);
        }

        // Closed only on a normal end of the loop.
        resultSet.close();
      }
      catch (SQLException ex)
      {
        // Database errors are wrapped with their SQL state and error code, the same as in init.
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      catch (Exception e)
      {
        // Other exceptions, including "Export cancelled", go back to run unchanged.
        throw e;
      }

      // Widths are in 1/256 of a character, so 256 * 10 is ten characters wide. Columns without a
      // width keep the sheet default.
      workSheet.setColumnWidth(0, 256 * 10);
      workSheet.setColumnWidth(1, 256 * 25);
      workSheet.setColumnWidth(2, 256 * 15);
      workSheet.setColumnWidth(3, 256 * 25);
      workSheet.setColumnWidth(7, 256 * 12);
      workSheet.setColumnWidth(14, 256 * 12);
      workSheet.setColumnWidth(15, 256 * 12);
      workSheet.setColumnWidth(16, 256 * 12);
      workSheet.setColumnWidth(17, 256 * 12);

      int currentYear = Params.getCurrentDate().get(Calendar.YEAR);

      workSheet.getFooter().setLeft("Copyright Northwind Wines " + currentYear);

      // Gridlines are hidden, so the cell borders from the styles are the only lines drawn.
      workSheet.setDisplayGridlines(false);

      // Fit to page with width 1 and height 200 scales every column onto one page width while rows
      // run over as many as 200 pages, landscape on A4.
      workSheet.setAutobreaks(true);
      workSheet.setFitToPage(true);
      workSheet.getPrintSetup().setFitWidth((short)1);
      workSheet.getPrintSetup().setFitHeight((short)200);
      workSheet.getPrintSetup().setLandscape(true);
      workSheet.getPrintSetup().setPaperSize(HSSFPrintSetup.A4_PAPERSIZE);

      // Sheet 0 repeats column 0 and rows 0 to 2 (title, blank row and headings) on every printed
      // page.
      workBook.setRepeatingRowsAndColumns(0, 0, 0, 0, 2);

      // Written only after every row is built, so a cancel or a failure before this point creates
      // no new file.
      FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());

      try
      {
        workBook.write(fileOut);
      }
      finally
      {
        // The stream is closed even when the write throws, and that exception then goes up to run.
        fileOut.close();
      }

      // The return value is not used by run, which reads exportFile through the outer field
      // instead.
      return exportFile;
    }
  }
}
