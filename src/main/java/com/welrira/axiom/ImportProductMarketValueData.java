package com.welrira.axiom;

import java.io.File;
import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Title:		ImportProductMarketValueData
 * Description:	Worker of ImportProductMarketValueDataDialog. Reads the chosen sheet row by row: the
 *				product code finds the tblProduct row, and the effective date and bottle value become
 *				a tblProductMarketValue row (the value already held for that product and date is
 *				replaced). Rows that cannot be read are logged and skipped; a database error rolls
 *				back the rows not yet committed and ends the import.
 */
class ImportProductMarketValueData extends Thread
{
	/**
	 * Column choices of the dialog. The position is the column number handed to the constructor:
	 * 0 is "no column", 1 is sheet column A, 2 is B and so on.
	 */
	public static final String[] columns = {"", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
											"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

	private static final String title = "Import Product Market Value Data";

	private ImportProductMarketValueDataDialog dialog;
	private File dataFile;
	private String worksheet;
	private int firstRow;
	private int lastRow;
	private int productCodeColumn;
	private int effectiveDateColumn;
	private int bottleValueColumn;

	/**
	 * Set false by cancel(); checked after each row.
	 */
	private volatile boolean keepRunning = true;

	private int commitRate = 100;

	ImportProductMarketValueData(ImportProductMarketValueDataDialog dialog, File dataFile, String worksheet,
								 int firstRow, int lastRow,
								 int productCodeColumn, int effectiveDateColumn, int bottleValueColumn)
	{
		this.dialog = dialog;
		this.dataFile = dataFile;
		this.worksheet = worksheet;
		this.firstRow = firstRow;
		this.lastRow = lastRow;
		this.productCodeColumn = productCodeColumn;
		this.effectiveDateColumn = effectiveDateColumn;
		this.bottleValueColumn = bottleValueColumn;
	}

	public void cancel()
	{
		keepRunning = false;
	}

	public void run()
	{
		long recordsCreated = 0;
		try
		{
			recordsCreated = importData();
		}
		catch (Exception ex)
		{
			try
			{
				DatabaseManager.rollback("db");
			}
			catch (Exception e)
			{
			}
			dialog.importProductMarketValueDataException(ex.getMessage(), Params.applicationTitle + " - " + title);
		}
		dialog.loadCompleted(new Long(recordsCreated));
	}

	/**
	 * Reads the rows and returns how many market values were created.
	 */
	private long importData() throws Exception
	{
		dialog.setStageLabel("Reading " + dataFile.getName());
		Sheet workSheet = getSheet(dataFile, worksheet);
		FormulaEvaluator evaluator = workSheet.getWorkbook().getCreationHelper().createFormulaEvaluator();

		// Rows are entered 1-based; a blank first or last row means the sheet's first or last row.
		int firstRowNumber = (firstRow == 0) ? workSheet.getFirstRowNum() : firstRow - 1;
		int lastRowNumber = (lastRow == 0) ? workSheet.getLastRowNum() : lastRow - 1;
		long numberOfRows = Math.max(0, lastRowNumber - firstRowNumber + 1);

		dialog.setStageLabel("Importing product market values");
		long rowCount = 0;
		long recordsCreated = 0;
		int commitCount = 0;
		for (int rowNumber = firstRowNumber; rowNumber <= lastRowNumber && keepRunning; rowNumber++)
		{
			Row row = workSheet.getRow(rowNumber);
			if (row != null)
			{
				try
				{
					if (importRow(row, evaluator))
						recordsCreated++;
				}
				catch (SQLException ex)
				{
					throw new Exception("Error on line " + (rowNumber + 1) + " - " + ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}
				catch (Exception ex)
				{
					dialog.addLogEntry("Error on line " + (rowNumber + 1) + " - " + ex.getMessage() + "\n");
				}
			}
			rowCount++;
			dialog.setProgress(new Long(rowCount), new Long(numberOfRows), "processed");
			if (++commitCount == commitRate)
			{
				DatabaseManager.commit("db");
				commitCount = 0;
			}
		}
		DatabaseManager.commit("db");
		if (!keepRunning)
			dialog.addLogEntry("Import cancelled after " + rowCount + " row(s)\n");
		dialog.setStageLabel("Import completed");
		return recordsCreated;
	}

	/**
	 * The named sheet of the workbook (also used by ImportPriceListDataDialog). No worksheet chosen
	 * (the blank first entry) means the first sheet.
	 */
	static Sheet getSheet(File dataFile, String worksheet) throws Exception
	{
		Workbook workBook;
		FileInputStream input = new FileInputStream(dataFile);
		try
		{
			workBook = WorkbookFactory.create(input);
		}
		finally
		{
			input.close();
		}
		Sheet workSheet;
		if (worksheet != null && !worksheet.equals(""))
			workSheet = workBook.getSheet(worksheet);
		else
			workSheet = workBook.getSheetAt(0);
		if (workSheet == null)
			throw new Exception("Worksheet " + worksheet + " not found");
		return workSheet;
	}

	/**
	 * Saves one row; true when a new market value was created, false when an existing one (same
	 * product and effective date) was replaced.
	 */
	private boolean importRow(Row row, FormulaEvaluator evaluator) throws Exception
	{
		String productCode = getText(row.getCell(productCodeColumn - 1), evaluator);
		if (productCode.equals(""))
			throw new Exception("No product code found");
		Date effectiveDate = getDate(row.getCell(effectiveDateColumn - 1), evaluator);
		if (effectiveDate == null)
			throw new Exception("No effective date found for product code " + productCode);
		double bottleValue = getNumber(row.getCell(bottleValueColumn - 1), evaluator);

		long productID = 0;
		PreparedStatement productStatement = DatabaseManager.prepareStatement("db", "select ID from tblProduct where ProductCode = ?");
		try
		{
			productStatement.setString(1, productCode);
			ResultSet resultSet = productStatement.executeQuery();
			if (resultSet.next())
				productID = resultSet.getLong(1);
		}
		finally
		{
			productStatement.close();
		}
		if (productID == 0)
			throw new Exception("No matching product record found for product code " + productCode);

		java.sql.Date dbDate = new java.sql.Date(effectiveDate.getTime());
		PreparedStatement updateStatement = DatabaseManager.prepareStatement("db",
				"update tblProductMarketValue set BottleValue = ? where ProductID = ? and EffectiveDate = ?");
		int updated;
		try
		{
			updateStatement.setDouble(1, bottleValue);
			updateStatement.setLong(2, productID);
			updateStatement.setDate(3, dbDate);
			updated = updateStatement.executeUpdate();
		}
		finally
		{
			updateStatement.close();
		}
		if (updated > 0)
			return false;

		long ID = IDGenerator.getID("tblProductMarketValue", "ID");
		PreparedStatement insertStatement = DatabaseManager.prepareStatement("db",
				"insert into tblProductMarketValue (ID, ProductID, EffectiveDate, BottleValue) values (?, ?, ?, ?)");
		try
		{
			insertStatement.setLong(1, ID);
			insertStatement.setLong(2, productID);
			insertStatement.setDate(3, dbDate);
			insertStatement.setDouble(4, bottleValue);
			insertStatement.executeUpdate();
		}
		finally
		{
			insertStatement.close();
		}
		return true;
	}

	/**
	 * The text of a cell (also used by ImportPriceListDataDialog); "" when it is empty.
	 */
	static String getText(Cell cell, FormulaEvaluator evaluator)
	{
		if (cell == null)
			return "";
		CellValue value = evaluator.evaluate(cell);
		if (value == null)
			return "";
		if (value.getCellType() == Cell.CELL_TYPE_STRING)
			return value.getStringValue().trim();
		if (value.getCellType() == Cell.CELL_TYPE_NUMERIC)
		{
			// A code typed as a number, such as 1001, reads back without ".0".
			double number = value.getNumberValue();
			if (number == Math.rint(number))
				return String.valueOf((long)number);
			return String.valueOf(number);
		}
		return "";
	}

	private Date getDate(Cell cell, FormulaEvaluator evaluator) throws Exception
	{
		if (cell == null)
			return null;
		CellValue value = evaluator.evaluate(cell);
		if (value == null)
			return null;
		if (value.getCellType() == Cell.CELL_TYPE_NUMERIC)
		{
			if (!DateUtil.isValidExcelDate(value.getNumberValue()))
				throw new Exception("Invalid effective date");
			return DateUtil.getJavaDate(value.getNumberValue());
		}
		if (value.getCellType() == Cell.CELL_TYPE_STRING && !value.getStringValue().trim().equals(""))
			return Params.getDate(value.getStringValue().trim());
		return null;
	}

	private double getNumber(Cell cell, FormulaEvaluator evaluator) throws Exception
	{
		if (cell == null)
			return 0;
		CellValue value = evaluator.evaluate(cell);
		if (value == null)
			return 0;
		if (value.getCellType() == Cell.CELL_TYPE_NUMERIC)
			return value.getNumberValue();
		if (value.getCellType() == Cell.CELL_TYPE_STRING && !value.getStringValue().trim().equals(""))
		{
			try
			{
				return Double.parseDouble(value.getStringValue().trim());
			}
			catch (NumberFormatException ex)
			{
				throw new Exception("Invalid bottle value " + value.getStringValue());
			}
		}
		return 0;
	}
}
