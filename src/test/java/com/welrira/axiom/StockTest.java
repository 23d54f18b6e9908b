package com.welrira.axiom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class StockTest {

    /**
     * Receives the where clause as the Stock screen does from its Find window.
     */
    public static class StockScreen {
        String whereClause;

        public void stockSearch(String whereClause) {
            this.whereClause = whereClause;
        }
    }

    private static void sql(String statement) throws Exception {
        DatabaseManager.executeUpdate("db_statement", statement);
    }

    /**
     * All the text of the first sheet of a workbook.
     */
    static String sheetText(File file) throws Exception {
        StringBuilder text = new StringBuilder();
        try (FileInputStream in = new FileInputStream(file); XSSFWorkbook workBook = new XSSFWorkbook(in)) {
            for (Row row : workBook.getSheetAt(0)) {
                for (Cell cell : row) {
                    text.append(cell.toString()).append('|');
                }
            }
        }
        return text.toString();
    }

    /**
     * The Find window's default criteria (in stock, the default stock warehouse) select the stock
     * that the Stock screen's export then writes.
     */
    @Test(timeout = 120000)
    public void defaultSearchFindsStockInTheDefaultWarehouse() throws Exception {
        TestDatabase.open();

        sql("insert into tblProductCategory (ID, Name) values (801, 'Stock test')");
        sql("insert into tblWarehouse (ID, Name) values (802, 'Default store')");
        sql("insert into tblWarehouse (ID, Name) values (803, 'Other store')");
        sql("update tblParameters set DefaultStockWarehouseID = 802 where ID = 1");
        String[][] stock = {{"804", "STK-IN", "802", "120"}, {"805", "STK-EMPTY", "802", "0"}, {"806", "STK-OTHER", "803", "120"},
                {"807", "STK-IN2", "802", "24"}};
        for (String[] s : stock) {
            sql("insert into tblProduct (ID, ProductCode, ProductName, BottlesPerCase, ProductCategoryID, Inactive)"
                    + " values (" + s[0] + ", '" + s[1] + "', '" + s[1] + " name', 12, 801, 'F')");
            sql("insert into tblStock (ID, ProductID, WarehouseID, WholeCases, LooseBottles, TotalBottles)"
                    + " values (" + s[0] + ", " + s[0] + ", " + s[2] + ", " + Integer.parseInt(s[3]) / 12 + ", 0, " + s[3] + ")");
            sql("insert into tblStockItem (ID, StockID, RotationNumber, WholeCases, LooseBottles, TotalBottles, Frozen)"
                    + " values (" + s[0] + ", " + s[0] + ", 'R" + s[0] + "', " + Integer.parseInt(s[3]) / 12 + ", 0, " + s[3] + ", 'F')");
        }
        DatabaseManager.commit("db");

        StockScreen screen = new StockScreen();
        new StockSearchDetails(screen).stockSearch();

        String sheet = sheetText(new ExportStockToExcel(Params.frame, screen.whereClause, 0, "asc", false).writeToFile());
        assertTrue(sheet, sheet.contains("STK-IN"));
        assertTrue(sheet, sheet.contains("STK-IN2"));
        assertFalse(sheet, sheet.contains("STK-EMPTY"));
        assertFalse(sheet, sheet.contains("STK-OTHER"));
    }
}
