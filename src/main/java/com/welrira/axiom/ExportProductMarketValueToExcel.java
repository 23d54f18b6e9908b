/*
 * Exports product market values to an Excel workbook while a non-modal progress dialog is shown.
 * Creating the object builds and shows the dialog, and the dialog's open event starts a worker
 * thread that counts the matching rows, then streams the sorted rows into a styled sheet. The
 * worker writes the file and opens it with the desktop handler. Progress and errors are passed
 * back to the Swing event thread through invokeLater. Closing the dialog only raises a cancel flag
 * that the worker checks between rows.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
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
import java.util.Date;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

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

public class ExportProductMarketValueToExcel
{
  /**
   * Export options fixed at construction; the worker thread reads them when it builds its queries.
   */
  private boolean showCurrentPrice = true;
  private int sortColumn = 0;
  private String sortDirection = "asc";

  private EscapeDialog dialog;
  private JProgressBar progressBar;
  private JLabel progressLabel;

  /**
   * numberOfRecords is the progress denominator set by the count query, and recordCount grows by
   * one for every row read, whether written or skipped, so the bar can reach 100%.
   */
  private int numberOfRecords = 0;
  private int recordCount = 0;
  /**
   * Created in windowOpened, so it stays null if the dialog never opens; the close handlers check
   * for that.
   */
  private WriteFileThread writeFileThread = null;
  /**
   * Set by createFile before any rows are written and read later by exportCompleted to open the
   * result.
   */
  private File exportFile = null;

  /**
   * The export starts as a side effect of this constructor, because createDialog shows the dialog
   * and its open event starts the worker.
   */
  public ExportProductMarketValueToExcel(boolean showCurrentPrice, int sortColumn, String sortDirection)
    throws Exception
  {
    this.showCurrentPrice = showCurrentPrice;
    this.sortColumn = sortColumn;
    this.sortDirection = sortDirection;
    createDialog();
  }

  private void createDialog()
  {
    // Non-modal, so setVisible returns at once and the constructor does not wait for the export.
    dialog = new EscapeDialog(Params.frame, "Export Product Market Value", false);
    dialog.addWindowListener(new WindowAdapter()
    {
      // Starting the worker here rather than in the constructor means progress updates target a
      // dialog that is already on screen.
      public void windowOpened(WindowEvent e)
      {
        try
        {
          writeFileThread = new WriteFileThread();
          writeFileThread.start();
        } catch (Exception ex)
        {
          JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }

      // Both closing and closed cancel the worker, covering a user close and a dispose; a second
      // cancel only sets the flag again.
      public void windowClosing(WindowEvent e)
      {
        if (writeFileThread != null)
          writeFileThread.cancel();
      }

      public void windowClosed(WindowEvent e)
      {
        if (writeFileThread != null)
          writeFileThread.cancel();
      }
    });

    progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
    progressBar.setPreferredSize(new Dimension(600, 25));
    progressBar.setStringPainted(true);

    // A single space gives the label its full height before any progress text exists, so pack
    // sizes the dialog correctly.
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
    detailBox.add(Box.createVerticalStrut(10));
    detailBox.add(progressBox);
    detailBox.add(Box.createVerticalStrut(10));
    detailBox.add(labelBox);
    detailBox.setBorder(new EmptyBorder(5, 5, 0, 5));
    dialog.getContentPane().add(detailBox, BorderLayout.CENTER);

    dialog.pack();

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dialogSize = dialog.getSize();
    // A dialog taller than the screen is cut to half the screen height, and one wider than the
    // screen is cut to the screen width, before it is centred.
    if (dialogSize.height > screenSize.height)
      dialogSize.height = screenSize.height / 2;
    if (dialogSize.width > screenSize.width)
      dialogSize.width = screenSize.width;
    dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
    dialog.setVisible(true);
  }

  /**
   * Called from the worker thread for every row it reads.
   */
  private void setProgress()
  {
    // The counters are copied into finals now, so the event thread shows the values at the time of
    // the call rather than whatever the worker has reached by then.
    final int count = recordCount;
    final int total = numberOfRecords;
    EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        // Rounds to a whole percent: 25 of 200 is 12.5, which rounds to 13 and shows "13%"; total
        // is never zero here because createFile throws before reading rows when the count is zero.
        Double progressPct = new Double(Math.round(((double) count / (double) total) * 100));
        int progress = progressPct.intValue();
        progressBar.setValue(progress);
        progressBar.setString(progress + "%");
        NumberFormat numberFormat = NumberFormat.getInstance();
        progressLabel.setText("    " + numberFormat.format(count) +
          " records exported [out of " +
          numberFormat.format(total) + "]");
      }
    });
  }

  /**
   * Runs on the worker thread after the workbook is written, and only when the export was not
   * cancelled.
   */
  private void exportCompleted()
  {
    if (exportFile != null)
    {
      try
      {
        Desktop.getDesktop().open(exportFile);
      } catch (Exception ex)
      {
        JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Used for any failure in the worker: the dialog is disposed and the message shown on the event
   * thread, parented to the main frame because the dialog is gone.
   */
  public void threadException(final String exceptionMessage, final String exceptionTitle)
  {
    EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        dialog.dispose();
        JOptionPane.showMessageDialog(Params.frame,exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
      }
    });
  }

  /**
   * Does the whole export off the event thread; the workbook, fonts and styles below belong to
   * this one run.
   */
  class WriteFileThread extends Thread
  {
    /**
     * Volatile because the event thread sets it through cancel while this thread polls it in the
     * row loop.
     */
    private volatile boolean keepRunning = true;

    private XSSFWorkbook workBook = null;
    private XSSFSheet workSheet = null;
    private XSSFRow row = null;

    private XSSFFont reportTitleFont = null;
    private XSSFFont titleFont = null;
    private XSSFFont normalFont = null;

    private XSSFCellStyle reportTitleCenterStyle = null;
    private XSSFCellStyle titleStyle = null;
    private XSSFCellStyle titleCenterStyle = null;
    private XSSFCellStyle normalStyle = null;
    private XSSFCellStyle normalCenterStyle = null;
    private XSSFCellStyle wrapStyle = null;
    private XSSFCellStyle dateStyle = null;
    private XSSFCellStyle currencyStyle = null;

    /**
     * On success the dialog is disposed here; on failure threadException disposes it, so the
     * dialog closes either way.
     */
    public void run()
    {
      try
      {
        createFile();
        dialog.dispose();
      } catch (Exception e)
      {
        threadException(e.getMessage(), "Error");
      }
    }

    /**
     * Takes effect only at the next check in the row loop; rows already written stay in the
     * workbook.
     */
    public void cancel()
    {
      keepRunning = false;
    }

    /**
     * Each overload creates the cell at the given column, stores the value and applies the style;
     * only the value type differs.
     */
    private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, String value)
    {
      XSSFCell cell;
      cell = row.createCell(column);
      cell.setCellValue(new XSSFRichTextString(value));
      cell.setCellStyle(style);
      return cell;
    }

    /**
     * This overload takes an int column, which is why the date cell call passes a plain 2 rather
     * than a short.
     */
    private XSSFCell setCell(XSSFRow row, int column, XSSFCellStyle style, Date value)
    {
      XSSFCell cell;
      cell = row.createCell(column);
      cell.setCellValue(value);
      cell.setCellStyle(style);
      return cell;
    }

    private XSSFCell setCell(XSSFRow row, short column, XSSFCellStyle style, float value)
    {
      XSSFCell cell;
      cell = row.createCell(column);
      cell.setCellValue(value);
      cell.setCellStyle(style);
      return cell;
    }

    private XSSFCell setCell(XSSFRow row, short column,
                         XSSFCellStyle style, boolean value)
    {
      XSSFCell cell;
      cell = row.createCell(column);
      cell.setCellValue(value);
      cell.setCellStyle(style);
      return cell;
    }

    private XSSFCell setCellFormula(XSSFRow row, short column,
                                XSSFCellStyle style, String formula)
    {
      XSSFCell cell;
      cell = row.createCell(column);
      cell.setCellFormula(formula);
      cell.setCellStyle(style);
      return cell;
    }

    /**
     * Must run after createFile has created the three fonts, because each style stores a reference
     * to a font field.
     */
    private void setCellStyles(String amountFormat)
    {
      XSSFDataFormat dateFormat = workBook.createDataFormat();
      XSSFDataFormat amntFormat = workBook.createDataFormat();

      reportTitleCenterStyle = workBook.createCellStyle();
      reportTitleCenterStyle.setFont(reportTitleFont);
      reportTitleCenterStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);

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

      dateStyle = workBook.createCellStyle();
      dateStyle.setFont(normalFont);
      // Date cells hold real date values, and this format shows them as day, short month name and
      // two-digit year.
      dateStyle.setDataFormat(dateFormat.getFormat("d-mmm-yy"));
      dateStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
      dateStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
      dateStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
      dateStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
      dateStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
      dateStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);

      currencyStyle = workBook.createCellStyle();
      currencyStyle.setFont(normalFont);
      // The currency pattern comes from the caller, so the money format is set in one place in
      // createFile.
      currencyStyle.setDataFormat(amntFormat.getFormat(amountFormat));
      currencyStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
      currencyStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
      currencyStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
      currencyStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
      currencyStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);

    }

    private void createFile()
      throws Exception
    {
      // The target file is chosen before any query runs, so exportCompleted can open it at the
      // end.
      exportFile = Params.getReportFile("Product Market Value");

      workBook = new XSSFWorkbook();
      workSheet = workBook.createSheet();

      reportTitleFont = workBook.createFont();
      reportTitleFont.setFontName("Tahoma");
      reportTitleFont.setFontHeightInPoints((short) 12);
      reportTitleFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);

      titleFont = workBook.createFont();
      titleFont.setFontName("Tahoma");
      titleFont.setFontHeightInPoints((short) 8);
      titleFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);

      normalFont = workBook.createFont();
      normalFont.setFontName("Tahoma");
      normalFont.setFontHeightInPoints((short) 8);

      // Currency pattern with a thousands separator and two decimal places, used by currencyStyle.
      String amountFormat = "\u00A3#,##0.00";

      setCellStyles(amountFormat);

      // Counts the joined rows without the current-price filter, so the total matches every row
      // the main loop reads, including those it skips.
      String query
        = " select count(*)" +
          " from   tblProductMarketValue," +
          "	     tblProduct" +
          " where  tblProduct.ID = tblProductMarketValue.ProductID";

      try
      {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        if (resultSet.next())
        {
          numberOfRecords = resultSet.getInt(1);
        }
        resultSet.close();
      } catch (SQLException ex)
      {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() +
        "] Database error code:" + ex.getErrorCode());
      }

      // An empty result stops the export early; run passes this message to threadException, which
      // closes the dialog and reports it.
      if (numberOfRecords==0)
      {
        throw new Exception("No matching records found");   
      }

      // search and retrieve values from database
      LightDateField effectiveDate = new LightDateField();
      effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      LightDateField today = new LightDateField();
      today.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      // The today field supplies the cut-off date, in database query form, for the current-price
      // lookup.
      today.setDate(Params.getCurrentDate());
      
      // Sheet layout: row 0 is left empty, row 1 holds the title merged over columns 0 to 1, row 2
      // is blank, row 3 holds the headers, and data starts at row 4.
      int rowId = 1;

      row = workSheet.createRow(rowId);
      workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 0, 1));
      setCell(row, (short) 0, reportTitleCenterStyle, "Product Market Value");
      // Column 1 gets an empty styled cell so the merged title region is styled across its whole
      // width.
      setCell(row, (short) 1, reportTitleCenterStyle, "");
      rowId++;

      rowId++;
      row = workSheet.createRow(rowId);
      setCell(row, (short) 0, titleCenterStyle, "Product Code");
      setCell(row, (short) 1, titleCenterStyle, "Product Name");
      setCell(row, (short) 2, titleCenterStyle, "Effective Date");
      setCell(row, (short) 3, titleCenterStyle, "Bottle Value");
      rowId++;

      query
        = " select tblProductMarketValue.ID," +
          "        tblProduct.ID," +
          "        tblProduct.ProductCode," +
          "        tblProduct.ProductName," +
          "        tblProductMarketValue.EffectiveDate," +
          "        tblProductMarketValue.BottleValue" +
          " from   tblProductMarketValue," +
          "	     tblProduct" +
          " where  tblProduct.ID = tblProductMarketValue.ProductID";

      // only allow a known sort keyword into the query
      String direction = "desc".equalsIgnoreCase(sortDirection) ? "desc" : "asc";

      // Column numbers 0 to 3 match the header order; any other sortColumn adds no order by
      // clause, and the rows come back in database order.
      if (sortColumn == 0)
      {
        query = query + " order by tblProduct.ProductCode " + direction;
      }

      if (sortColumn == 1)
      {
        query = query + " order by tblProduct.ProductName " + direction;
      }

      if (sortColumn == 2)
      {
        query = query + " order by tblProductMarketValue.EffectiveDate " + direction;
      }

      if (sortColumn == 3)
      {
        query = query + " order by tblProductMarketValue.BottleValue " + direction;
      }

      try
      {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        while (resultSet.next())
        {
          // The market value ID is read with getInt and widened to long for the comparison with
          // currentID below.
          long ID = resultSet.getInt(1);
          long productID = resultSet.getLong(2);
          String productCode = resultSet.getString(3);
          String productName = resultSet.getString(4);
          effectiveDate.setDate(resultSet.getDate(5));
          float bottleValue = resultSet.getFloat(6);

          if (productCode != null)
            productCode = productCode.trim();
          if (productName != null)
            productName = productName.trim();

          // In current-price mode a row is kept only if it is the product's latest value dated on
          // or before today. For example, with values effective on earlier dates A and B and a
          // future date C, only the row for B is written.
          if (showCurrentPrice)
          {
            long currentID = 0;
            String query2
              = " select ID" +
                " from   tblProductMarketValue" +
                " where  ProductID = " + productID +
                " and    EffectiveDate <= " + today.getDBQueryDate() +
                " order by EffectiveDate desc";
            // Runs under a separate statement name from the outer query, which is still being
            // iterated.
            ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);
            if (resultSet2.next())
            {
              currentID = resultSet2.getLong(1);
            }
            resultSet2.close();
            // A product whose values all start after today gives no row, so currentID stays 0 and
            // every one of its rows is skipped.
            if (ID != currentID)
            {
              // only including current price so skip
              recordCount++;
              setProgress();
              continue;
            }
          }

          // The cancel flag is checked only for rows that would be written, so cancelling ends the
          // loop before the next written row.
          if (!keepRunning)
          {
            break;
          }

          row = workSheet.createRow(rowId);
          setCell(row, (short) 0, normalCenterStyle, productCode);
          setCell(row, (short) 1, wrapStyle, productName);
          // getTime gives a Date, which selects the date overload, so the cell stores a real date
          // shown through dateStyle.
          setCell(row, 2, dateStyle, effectiveDate.getDate().getTime());
          setCell(row, (short) 3, currencyStyle, bottleValue);

          rowId++;
          recordCount++;
          setProgress();
          // A minimal sleep after every written row lets other threads run between rows.
          sleep(0, 1);
        }
        resultSet.close();
      } catch (SQLException ex)
      {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() +
        "] Database error code:" + ex.getErrorCode());
      } catch (Exception e)
      {
        throw e;
      }

      // Widths are in 1/256ths of a character, so 10 * 256 = 2560 gives about ten characters.
      workSheet.setColumnWidth(0, (short) (10.0f * 256f));// 2560/256 = 10.0f chars
      workSheet.setColumnWidth(1, (short) (30.0f * 256f));// 7680/256 = 30.0f chars
      workSheet.setColumnWidth(2, (short) (10.0f * 256f));// 2560/256 = 10.0f chars
      workSheet.setColumnWidth(3, (short) (10.0f * 256f));// 2560/256 = 10.0f chars

      LightDateTimeField now = new LightDateTimeField();
      now.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
      now.setDateTime(Params.getCurrentTime());
      // The footer carries the current calendar year, read from the application's clock.
      int currentYear = now.getDateTime().get(Calendar.YEAR);
      workSheet.getFooter().setLeft("Copyright Example Spirits Ltd " + currentYear);
      workSheet.setDisplayGridlines(false);
      workSheet.setMargin(XSSFSheet.TopMargin, .1);
      workSheet.setMargin(XSSFSheet.BottomMargin, .1);
      workSheet.setMargin(XSSFSheet.LeftMargin, .1);
      workSheet.setMargin(XSSFSheet.RightMargin, .1);
      workSheet.setAutobreaks(true);
      // Fit-to-page scales printing to one page wide and up to 200 pages tall, on landscape A4.
      workSheet.setFitToPage(true);
      workSheet.getPrintSetup().setFitWidth((short) 1);
      workSheet.getPrintSetup().setFitHeight((short) 200);
      workSheet.getPrintSetup().setLandscape(true);
      workSheet.getPrintSetup().setPaperSize(XSSFPrintSetup.A4_PAPERSIZE);
      // Marks column 0 and rows 0 to 2 of the first sheet to repeat on every printed page.
      workBook.setRepeatingRowsAndColumns(0,0,0,0,2);

      // A cancelled export still reaches this point and writes the rows made so far.
      FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
      try
      {
        workBook.write(fileOut);
      }
      finally
      {
        // The stream is closed in finally so a failed write does not leave the file handle open.
        fileOut.close();
      }

      // Only an export that was not cancelled opens the file; a cancelled one leaves the partly
      // filled file on disk unopened.
      if (keepRunning)
      {
        exportCompleted();
      }
    }
  }
}
