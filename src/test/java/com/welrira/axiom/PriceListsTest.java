/*
 * Tests the price list screens end to end against the test database. Each test seeds currency,
 * product or price list rows with SQL, then drives PriceLists, PriceListDetails or
 * ImportPriceListDataDialog on the Swing event thread, then reads the tables back to check what
 * was stored. It borrows ProductsTest's helpers to read private fields, find nested controls, wait
 * for dialogs and count rows, and reuses its cleanup after every test. Rows use fixed IDs
 * (951–954, 961–963, 9700–9749), and only the paging test deletes what it inserted.
 */
package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.toedter.calendar.JDateChooser;

public class PriceListsTest {

    /**
     * Runs ProductsTest's cleanup through a fresh instance, so both classes dispose every window
     * except Params.frame in the same way.
     */
    @After
    public void closeWindows() throws Exception {
        new ProductsTest().closeWindows();
    }

    @BeforeClass
    public static void openDatabase() throws Exception {
        TestDatabase.open();
        // The shared frame is created only when absent, so a frame set by an earlier test class is
        // kept and never disposed by closeWindows.
        if (Params.frame == null) {
            Params.frame = new JFrame();
        }
    }

    /**
     * Runs one update on the "db_statement" connection; the tests follow each batch with
     * DatabaseManager.commit("db").
     */
    private static void sql(String statement) throws Exception {
        DatabaseManager.executeUpdate("db_statement", statement);
    }

    /**
     * Price lists > Add: a price list with two product prices is saved from PriceListDetails and
     * listed; Delete is refused, naming the list, while a customer uses it. Customers > Import
     * price list data then gives one product a new price from a later date, ending the old one.
     */
    @Test
    public void priceListWithTwoProductsThenImportedPrice() throws Exception {
        sql("insert into tblCurrency (ID, Code, Name, Symbol) values (951, 'GBP', 'Pound sterling', '')");
        sql("insert into tblProduct (ID, ProductCode, ProductName, CaseDuty, Inactive) values (952, 'PL1', 'First', 0, 'F')");
        sql("insert into tblProduct (ID, ProductCode, ProductName, CaseDuty, Inactive) values (953, 'PL2', 'Second', 0, 'F')");
        DatabaseManager.commit("db");

        PriceLists priceLists = new PriceLists();
        PriceListDetails details = new PriceListDetails(priceLists);
        // The screen is filled and saved inside invokeAndWait so components are touched only on
        // the event thread and the queries below run after the save returns; checked exceptions
        // are rethrown unchecked because the lambda is a Runnable.
        SwingUtilities.invokeAndWait(() -> {
            try {
                details.add();
                PriceList priceList = (PriceList) ProductsTest.field(details, "priceListDetails");
                ((JTextField) ProductsTest.field(priceList, "code")).setText("TRADE");
                ((JComboBox) ProductsTest.field(priceList, "restrictionType")).setSelectedIndex(PriceList.restrictionType_UNRESTRICTED);
                ((PriceListProduct) ProductsTest.field(priceList, "productPrices")).showProduct(new Vector<Long>(List.of(952L, 953L)));
                // The first JTable under the price list is taken as the price grid: column 2 takes
                // the start date and column 4 the case price as text.
                TableModel prices = ProductsTest.components(priceList, JTable.class).get(0).getModel();
                for (int row = 0; row < 2; row++) {
                    // Months are zero-based in GregorianCalendar, so (2024, 0, 1) is 1 January
                    // 2024.
                    prices.setValueAt(new GregorianCalendar(2024, 0, 1).getTime(), row, 2);
                    prices.setValueAt(row == 0 ? "100.00" : "120.00", row, 4);
                }
                details.actionSave();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });

        // Ordering by CasePrice fixes the row order as 100 then 120; each row is encoded as
        // "currency:product:price", and priceListID keeps the list's ID for the customer row
        // below.
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", "select l.ID, l.CurrencyID, p.ProductID, p.CasePrice"
                + " from tblPriceList l join tblPriceListProduct p on p.PriceListID = l.ID where l.Code = 'TRADE' order by p.CasePrice");
        List<String> saved = new ArrayList<String>();
        int priceListID = 0;
        while (resultSet.next()) {
            priceListID = resultSet.getInt(1);
            saved.add(resultSet.getInt(2) + ":" + resultSet.getLong(3) + ":" + resultSet.getDouble(4));
        }
        resultSet.close();
        // No currency is chosen in the screen, yet the test expects CurrencyID 951, the GBP row
        // inserted above; getDouble renders 100 as "100.0".
        assertEquals(List.of("951:952:100.0", "951:953:120.0"), saved);
        // Row 0 of the list model shows the code in column 0 and the currency name in column 1.
        TableModel list = (TableModel) ProductsTest.field(priceLists, "priceListsModel");
        assertEquals("TRADE", list.getValueAt(0, 0));
        assertEquals("Pound sterling", list.getValueAt(0, 1));

        // A customer pointing at the list puts it in use, so delete must throw with a message
        // naming the code TRADE.
        sql("insert into tblCustomer (ID, TradingName, PriceListID) values (954, 'Corner Shop', " + priceListID + ")");
        DatabaseManager.commit("db");
        try {
            priceLists.delete();
            fail("a price list in use was deleted");
        } catch (Exception ex) {
            assertEquals("Price list 'TRADE' has been assigned to one or more customer", ex.getMessage());
        }

        // The sheet has one row and no header: A is the list code, B the product code (PL1 is
        // product 952), C the new case price 110.0.
        File sheet = File.createTempFile("pricelist", ".xlsx");
        sheet.deleteOnExit();
        try (XSSFWorkbook workBook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(sheet)) {
            XSSFRow row = workBook.createSheet().createRow(0);
            row.createCell(0).setCellValue("TRADE");
            row.createCell(1).setCellValue("PL1");
            row.createCell(2).setCellValue(110.0);
            workBook.write(out);
        }
        // invokeLater leaves the test thread free while the dialog is built on the event thread;
        // the window is then found by polling for its title ending.
        SwingUtilities.invokeLater(() -> new ImportPriceListDataDialog());
        java.awt.Window dialog = ProductsTest.waitForWindow("Import Price List Data");
        SwingUtilities.invokeAndWait(() -> {
            ProductsTest.components(dialog, JTextField.class).get(0).setText(sheet.getPath());
            // Month 5 is June, so the new price starts on 1 June 2024; the old price for 952 is
            // expected to end the day before, 31 May.
            ProductsTest.components(dialog, JDateChooser.class).get(0).setDate(new GregorianCalendar(2024, 5, 1).getTime());
            int column = 1;
            for (JComboBox combo : ProductsTest.components(dialog, JComboBox.class)) {
                // Column selectors are recognised by having as many items as
                // ImportProductMarketValueData.columns, and get indexes 1, 2, 3 in the order they
                // are found.
                if (combo.getItemCount() == ImportProductMarketValueData.columns.length) {
                    combo.setSelectedIndex(column++);   // price list code A, product code B, case price C
                }
            }
            for (JButton button : ProductsTest.components(dialog, JButton.class)) {
                if ("Import".equals(button.getText())) {
                    button.doClick();
                }
            }
        });
        // The test does not assume the import is done when doClick returns; it polls up to 100
        // times 100 ms (about 10 s) for a second price row for product 952.
        for (int i = 0; i < 100 && ProductsTest.count("select count(*) from tblPriceListProduct where ProductID = 952") < 2; i++) {
            Thread.sleep(100);
        }
        resultSet = DatabaseManager.executeQuery("db_statement",
                "select StartDate, EndDate, CasePrice from tblPriceListProduct where ProductID = 952 order by StartDate");
        // Rows come out by StartDate: first the 1 January price, now closed.
        assertTrue(resultSet.next());
        assertEquals(java.sql.Date.valueOf("2024-05-31"), resultSet.getDate(2));
        assertTrue(resultSet.next());
        // The second row is the imported price: it starts 1 June, has no end date and holds 110.
        assertEquals(java.sql.Date.valueOf("2024-06-01"), resultSet.getDate(1));
        assertNull(resultSet.getDate(2));
        assertEquals(110.0, resultSet.getDouble(3), 0.001);
        assertFalse(resultSet.next());
        resultSet.close();
    }

    /**
     * Price lists: a product price entered in a sterling list, then the list's currency changed to
     * euros and Yes answered to saving, is stored as entered (it still shows the pound sign).
     */
    @Test
    public void currencyChangedWithPriceUnsavedKeepsThePrice() throws Exception {
        // Two currencies with symbols are needed so the switch from STG to EUR is a real change on
        // a list that already has a price.
        sql("insert into tblCurrency (ID, Code, Name, Symbol) values (961, 'STG', 'Sterling', '\u00a3')");
        sql("insert into tblCurrency (ID, Code, Name, Symbol) values (962, 'EUR', 'Euro', '\u20ac')");
        sql("insert into tblProduct (ID, ProductCode, ProductName, CaseDuty, Inactive) values (963, 'PL3', 'Third', 0, 'F')");
        DatabaseManager.commit("db");

        PriceListDetails details = new PriceListDetails(new PriceLists());
        // The answering thread waits off the event thread for the "Save Changes" question and
        // queues YES on the event thread; its exceptions are swallowed, so if no question appears
        // the stored-price assertion decides the outcome.
        Thread yes = new Thread(() -> {
            try {
                JOptionPane question = ProductsTest.components(ProductsTest.waitForWindow("Save Changes"), JOptionPane.class).get(0);
                SwingUtilities.invokeLater(() -> question.setValue(JOptionPane.YES_OPTION));
            } catch (Exception ex) {
            }
        });
        SwingUtilities.invokeAndWait(() -> {
            try {
                details.add();
                PriceList priceList = (PriceList) ProductsTest.field(details, "priceListDetails");
                ((JTextField) ProductsTest.field(priceList, "code")).setText("EXPORT");
                ((JComboBox) ProductsTest.field(priceList, "restrictionType")).setSelectedIndex(PriceList.restrictionType_UNRESTRICTED);
                JComboBox currency = (JComboBox) ProductsTest.field(priceList, "currency");
                currency.setSelectedItem("STG");
                ((PriceListProduct) ProductsTest.field(priceList, "productPrices")).showProduct(new Vector<Long>(List.of(963L)));
                TableModel prices = ProductsTest.components(priceList, JTable.class).get(0).getModel();
                prices.setValueAt(new GregorianCalendar(2024, 0, 1).getTime(), 0, 2);
                prices.setValueAt("95.00", 0, 4);
                // The thread starts just before the currency change that should raise the
                // question, so it is already polling when the dialog shows.
                yes.start();
                currency.setSelectedItem("EUR");
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // Joining makes the query wait until the answering thread has finished.
        yes.join();
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", "select CasePrice from tblPriceListProduct where ProductID = 963");
        assertTrue(resultSet.next());
        // 95.0 is the price as typed; the test expects no change from the currency switch.
        assertEquals(95.0, resultSet.getDouble(1), 0.001);
        resultSet.close();
    }

    /**
     * Price lists > Find: when the lists found fill exactly one page (50), Forward is left
     * disabled, so no empty page can be asked for.
     */
    @Test
    public void onePageExactlyLeavesForwardDisabled() throws Exception {
        // Fifty lists, PAGE0 to PAGE49 with IDs 9700–9749, fill exactly the page size the test
        // names.
        for (int i = 0; i < 50; i++) {
            sql("insert into tblPriceList (ID, Code, CurrencyID, RestrictionType) values (" + (9700 + i) + ", 'PAGE" + i + "', 0, 0)");
        }
        DatabaseManager.commit("db");
        // Params.navigation is created only when no earlier test has set it.
        if (Params.navigation == null) {
            Params.navigation = new Navigation();
        }

        PriceLists priceLists = new PriceLists();
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField) ProductsTest.field(priceLists, "codeFilter")).setText("PAGE");
                priceLists.find();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // Exactly 50 rows shown means one full page; with nothing beyond it, Forward must stay
        // disabled.
        assertEquals(50, ((TableModel) ProductsTest.field(priceLists, "priceListsModel")).getRowCount());
        assertFalse(((JButton) ProductsTest.field(priceLists, "navigateForward")).isEnabled());
        // Removes the 50 lists by their ID range and commits.
        sql("delete from tblPriceList where ID between 9700 and 9749");
        DatabaseManager.commit("db");
    }
}
