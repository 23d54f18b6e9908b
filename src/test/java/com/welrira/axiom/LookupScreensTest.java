/*
 * Tests the lookup and setup screens (LookupTable subclasses) by calling their init, add, save,
 * find and delete on the event thread through onEdt, committing after each save and delete, and
 * then checking the rows on the "db" connection. addAndFind, deleteRefused and delete make up the
 * shared add, find and delete cycle. edit sets cells as an editor would, and component, components
 * and collect search a container's tree depth first. dialog and message poll the open windows,
 * because the screens that open dialogs are started with invokeLater. After each test every dialog
 * is disposed and "db" is rolled back, so work a failed test left uncommitted does not reach the
 * next one. Rows a test commits use IDs from 900001 upward and are deleted by that test.
 */
package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welrira.textfields.TextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The lookup and setup screens as Navigation drives them (on the event thread, committing after
 * save and delete), and the dialogs they open, on a database made from database.xml.
 */
public class LookupScreensTest {

    // An error dialog left open on the event thread stops the test rather than the run.
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void open() throws Exception {
        // Opens the test database and makes one shared Navigation, only if none exists yet.
        TestDatabase.open();
        if (Params.navigation == null) {
            Params.navigation = new Navigation();
        }
    }

    @After
    public void closeWindows() throws Exception {
        // Disposing on the event thread closes any dialog a failed test left open.
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog) {
                    window.dispose();
                }
            }
        });
        // Discards whatever the test left uncommitted on "db".
        DatabaseManager.rollback("db");
    }

    /**
     * An ID + Name screen (the class the six lookups share, here over tblAddressType): a row is
     * added, saved and found again; it is not deleted while a customer holds it, and is once that
     * customer has gone.
     */
    @Test
    public void idAndNameLookups() throws Exception {
        AddressType lookup = new AddressType();
        // Adds the lookup row and returns its ID; the customer below is inserted with that ID as
        // its AddressTypeID.
        long id = addAndFind(lookup, "Head office");
        execute("insert into tblCustomer (ID, AddressTypeID) values (900001, ?)", id);
        DatabaseManager.commit("db");
        deleteRefused(lookup, id);
        // Not committed here; delete's own commit stores the removal together with the lookup
        // row's deletion.
        execute("delete from tblCustomer where ID = 900001");
        delete(lookup, id);
    }

    /**
     * Setup > Products & Stock > Brands: a brand typed into a new row is saved and listed when the
     * screen opens again; it is not deleted while a product has it, and is once the product has gone.
     */
    @Test
    public void brands() throws Exception {
        Brand brands = new Brand();
        // The table exists as soon as the screen is made, before init.
        JTable table = component(brands, JTable.class);
        onEdt(() -> brands.init());
        // init and add run in separate event-thread calls, so each one's queued work ends before
        // the next starts.
        onEdt(() -> brands.add());
        onEdt(() -> {
            // After add, the new row is the selected row.
            edit(table, table.getSelectedRow(), 0, "Glen Barrow Reserve");
            brands.save();
            DatabaseManager.commit("db");
            assertFalse(brands.modified());
        });
        onEdt(() -> brands.init());
        int found = 0;
        // Scans from the top for the brand's name; past the last row getValueAt throws, failing
        // the test.
        while (!"Glen Barrow Reserve".equals(table.getValueAt(found, 0))) {
            found++;
        }
        // Copied into an effectively final local for the lambdas below.
        int row = found;
        long id = (Long) ((Brand.BrandModel) table.getModel()).getKeyValueAt(row, 0);
        assertEquals("Glen Barrow Reserve", select("select Name from tblBrand where ID = ?", id));

        execute("insert into tblProduct (ID, BrandID) values (900001, ?)", id);
        DatabaseManager.commit("db");
        onEdt(() -> {
            table.setRowSelectionInterval(row, row);
            try {
                brands.delete();
                fail("brand deleted while in use");
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains("has been assigned to one or more product(s)"));
                // The refused delete is rolled back, so the next commit does not carry any part of
                // it.
                DatabaseManager.rollback("db");
            }
        });
        execute("delete from tblProduct where ID = 900001");
        DatabaseManager.commit("db");
        onEdt(() -> {
            table.setRowSelectionInterval(row, row);
            brands.delete();
            DatabaseManager.commit("db");
        });
        // select returns null when no row matches, so null means the brand is gone.
        assertEquals(null, select("select 0 from tblBrand where ID = ?", id));
    }

    /**
     * Brands that fill exactly one set of 50: the set is the last, so Forward is off.
     */
    @Test
    public void brandsFillingOneSetHaveNoNextSet() throws Exception {
        ResultSet count = DatabaseManager.executeQuery("db_statement", "select count(*) from tblBrand");
        count.next();
        // The brands already in the database, so the loop can top the table up to exactly 50.
        int brands = count.getInt(1);
        count.close();
        try {
            // With 12 brands already present, for example, 38 are inserted with IDs 900112 to
            // 900149; with 50 or more, none are.
            for (int i = brands; i < 50; i++) {
                execute("insert into tblBrand (ID, Name) values (?, 'Paged brand " + i + "')", 900100 + i);
            }
            DatabaseManager.commit("db");
            Brand screen = new Brand();
            onEdt(() -> screen.init());
            Component forward = null;
            // Keeps the last button with the Next group tooltip; if there is none, forward stays
            // null and the assert throws.
            for (Component button : components(screen, AbstractButton.class)) {
                forward = "Next group of records".equals(((AbstractButton) button).getToolTipText()) ? button : forward;
            }
            assertFalse(forward.isEnabled());
        } finally {
            // The range 900100 to 900149 covers every ID the loop could have used.
            execute("delete from tblBrand where ID >= 900100 and ID < 900150");
            DatabaseManager.commit("db");
        }
    }

    /**
     * A currency and its exchange rate: the rate is read back in the rate format, the currency is
     * not deleted while the rate uses it.
     */
    @Test
    public void currencyAndExchangeRate() throws Exception {
        Currency currency = new Currency();
        // The new currency row's code, name and symbol cells.
        long currencyID = addAndFind(currency, "EUR", "Euro", "\u20ac");
        ExchangeRate exchangeRate = new ExchangeRate();
        // Month 0 is January, so the rate is effective from 31 January 2024.
        Date effective = new GregorianCalendar(2024, 0, 31).getTime();
        long rateID = addAndFind(exchangeRate, "EUR", effective, "1.1725");
        // The rate typed as 1.1725 is read back as "1.17250" in column 2; addAndFind skips this
        // check for amount columns.
        assertEquals("1.17250", exchangeRate.model.getValueAt(rowOf(exchangeRate, rateID), 2));
        // getObject gives this column as an Integer, so the currency ID is compared as one.
        assertEquals(Integer.valueOf((int) currencyID), select("select CurrencyID from tblExchangeRate where ID = ?", rateID));

        // The rate still uses the currency, so its delete is refused; it succeeds once the rate is
        // deleted.
        deleteRefused(currency, currencyID);
        delete(exchangeRate, rateID);
        delete(currency, currencyID);
    }

    /**
     * A reason and its new-product flag; find with the name filter, and the reason is kept while a
     * transfer order item gives it.
     */
    @Test
    public void stockTransferReasons() throws Exception {
        StockTransferReason reasons = new StockTransferReason();
        // Boolean.TRUE goes into the new-product flag cell, and the next assert expects it stored
        // as "T".
        long id = addAndFind(reasons, "Relabelled", Boolean.TRUE);
        addAndFind(reasons, "Damaged", Boolean.FALSE);
        assertEquals("T", select("select NewProduct from tblStockTransferReason where ID = ?", id));

        onEdt(() -> {
            // The name filter "label" matches "Relabelled" but not "Damaged".
            component(reasons, TextField.class).setText("label");
            reasons.find();
        });
        assertEquals(1, reasons.model.getRowCount());
        assertEquals("Relabelled", reasons.model.getValueAt(0, 0));
        onEdt(() -> reasons.clearFilter());
        // After the filter is cleared, exactly the two reasons added here are listed.
        assertEquals(2, reasons.model.getRowCount());

        // A transfer order item giving the reason, so the delete below is refused.
        execute("insert into tblTransferOrderItem (TransferOrderID, ItemID, TransferReasonID) values (900001, 1, ?)", id);
        DatabaseManager.commit("db");
        deleteRefused(reasons, id);
        execute("delete from tblTransferOrderItem where TransferOrderID = 900001");
        delete(reasons, id);
    }

    /**
     * A band rate with a cost band, a warehouse's tariff that uses it (found by postcode), the band
     * rate kept while the tariff uses it and its cost bands deleted with it.
     */
    @Test
    public void distributionBandRatesAndTariffs() throws Exception {
        DistributionBandRate bandRates = new DistributionBandRate();
        // The null leaves column 0 untouched, and 25 goes into column 1.
        long bandRateID = addAndFind(bandRates, null, "25");
        onEdt(() -> {
            // The band rate's row is selected so that addCost adds the cost band under it.
            bandRates.table.setRowSelectionInterval(rowOf(bandRates, bandRateID), rowOf(bandRates, bandRateID));
            bandRates.addCost();
        });
        onEdt(() -> {
            // The second JTable found is the cost bands table.
            JTable costs = (JTable) components(bandRates, JTable.class)[1];
            // The cost band's cells are filled in order; "Cases" is expected stored as
            // LitresOrCases 2.
            Object[] values = {"Cases", "1", "10", "12.50"};
            for (int column = 0; column < values.length; column++) {
                edit(costs, costs.getSelectedRow(), column, values[column]);
            }
            bandRates.save();
            DatabaseManager.commit("db");
        });
        assertEquals(Double.valueOf(12.5),
                select("select DistributionCost from tblDistributionBandRateCost where BandRateID = ? and LitresOrCases = 2",
                        bandRateID));

        execute("insert into tblWarehouse (ID, Name) values (900001, 'Test Bond')");
        DatabaseManager.commit("db");
        DistributionTariff tariffs = new DistributionTariff();
        // The tariff names the warehouse, the postcode AB1 and the band rate by its number as
        // text.
        long tariffID = addAndFind(tariffs, "Test Bond", "AB1", String.valueOf(bandRateID));
        onEdt(() -> {
            // The filter "ab" is expected to find the tariff by its postcode AB1, as the first row
            // listed.
            component(tariffs, TextField.class).setText("ab");
            tariffs.find();
        });
        assertEquals(tariffID, tariffs.model.getKeyValueAt(0).longValue());

        // The tariff uses the band rate, so deleting the band rate is refused until the tariff is
        // gone.
        deleteRefused(bandRates, bandRateID);
        delete(tariffs, tariffID);
        delete(bandRates, bandRateID);
        // No cost band row is left, so the band rate's costs were deleted with it.
        assertEquals(null, select("select 0 from tblDistributionBandRateCost where BandRateID = ?", bandRateID));
        execute("delete from tblWarehouse where ID = 900001");
        DatabaseManager.commit("db");
    }

    /**
     * With "show negative in red" set, a negative cost band shows in red without its sign, and
     * keeps the sign when another cell of its row is edited and saved.
     */
    @Test
    public void negativeAmountKeepsItsSignInRed() throws Exception {
        // The parameter is set and committed, then reread by Params.readParameterDetails, which
        // the finally block calls again after resetting it.
        execute("update tblSystemParameters set ShowNegativeInRed = 'T' where ID = 1");
        execute("insert into tblDistributionBandRate (ID, MinimumCost) values (900003, 10)");
        execute("insert into tblDistributionBandRateCost (BandRateID, ID, LitresOrCases, ValueFrom, ValueTo, DistributionCost)"
                + " values (900003, 900101, 1, 0, 10, -3.5)");
        DatabaseManager.commit("db");
        Params.readParameterDetails();
        try {
            DistributionBandRate bandRates = new DistributionBandRate();
            onEdt(() -> {
                bandRates.init();
                bandRates.table.setRowSelectionInterval(rowOf(bandRates, 900003), rowOf(bandRates, 900003));
                JTable costs = (JTable) components(bandRates, JTable.class)[1];
                // The cost cell (row 0, column 3) is rendered as the table would render it, and
                // the JLabel inside the renderer holds the shown text.
                JLabel cost = component((Container) costs.prepareRenderer(costs.getCellRenderer(0, 3), 0, 3), JLabel.class);
                // The stored -3.5 shows as "3.50" in red, without its sign.
                assertEquals("3.50", cost.getText());
                assertEquals(Color.red, cost.getForeground());
                // Only ValueTo (column 2) is changed; the sign of the cost in the same row must
                // survive the save.
                edit(costs, 0, 2, "20");
                bandRates.save();
                DatabaseManager.commit("db");
            });
            assertEquals(Double.valueOf(-3.5), select("select DistributionCost from tblDistributionBandRateCost where ID = ?", 900101));
        } finally {
            execute("delete from tblDistributionBandRateCost where BandRateID = 900003");
            execute("delete from tblDistributionBandRate where ID = 900003");
            execute("update tblSystemParameters set ShowNegativeInRed = 'F' where ID = 1");
            DatabaseManager.commit("db");
            Params.readParameterDetails();
        }
    }

    /**
     * A name of only spaces is refused as no name.
     */
    @Test
    public void spacesOnlyNameRefused() throws Exception {
        ListingType listingTypes = new ListingType();
        onEdt(() -> listingTypes.add());
        onEdt(() -> {
            // A name of three spaces is typed into the new row.
            edit(listingTypes.table, listingTypes.table.getSelectedRow(), 0, "   ");
            try {
                listingTypes.save();
                fail("saved a blank name");
            } catch (Exception e) {
                assertEquals("Please enter the listing type", e.getMessage());
            }
        });
    }

    /**
     * A duty rate gives the case duty of a product of that type and strength; a strength no rate
     * covers is refused. Update product duty raises a product's case duty by the amount typed.
     */
    @Test
    public void dutyRatesAndProductDutyUpdate() throws Exception {
        Duty duty = new Duty();
        // Spirits from 0.00 to 100.00 percent at 28.74 per litre of pure alcohol.
        long id = addAndFind(duty, "Spirits", "0.00", "100.00", "28.74", "Litre of pure alcohol");
        // 6 x 0.7 l at 40%: 1.68 l of pure alcohol at 28.74
        assertEquals(48.28f, Duty.getCaseDuty(1, 40f, 0.7f, 6), 0.001);
        try {
            // Type 5 at 4.5 percent has no rate, so getCaseDuty throws a message naming beer.
            Duty.getCaseDuty(5, 4.5f, 0.5f, 12);
            fail("no beer rate");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("beer"));
        }
        delete(duty, id);

        execute("insert into tblProduct (ID, ProductCode, CaseDuty) values (900001, 'ZZ-DUTY', 10)");
        DatabaseManager.commit("db");
        // invokeLater lets the test thread go on and find the dialog while it is being shown.
        EventQueue.invokeLater(() -> new UpdateProductDutyDialog());
        JDialog dialog = dialog("Update Product Duty");
        onEdt(() -> {
            JTable products = component(dialog, JTable.class);
            for (int row = 0; row < products.getRowCount(); row++) {
                if (products.getValueAt(row, 0).equals("ZZ-DUTY")) {
                    // Column 4 of the ZZ-DUTY row receives the amount to add.
                    products.setValueAt("2.5", row, 4);
                }
            }
            button(dialog, "Start").doClick();
        });
        assertEquals("The product duty has been updated", message());
        // The case duty of 10 plus the 2.5 typed is 12.5.
        assertEquals(Double.valueOf(12.5), select("select CaseDuty from tblProduct where ID = ?", 900001));
        execute("delete from tblProduct where ID = 900001");
        DatabaseManager.commit("db");
    }

    /**
     * A sheet made here replaces the cost bands of the band rate it names.
     */
    @Test
    public void bandRateCostImport() throws Exception {
        execute("insert into tblDistributionBandRate (ID, MinimumCost) values (900002, 10)");
        // One old cost band, which the import must replace.
        execute("insert into tblDistributionBandRateCost (BandRateID, ID, LitresOrCases) values (900002, 900100, 1)");
        DatabaseManager.commit("db");
        // Made under target and deleted at the end of the test.
        File file = File.createTempFile("bandratecost", ".xlsx", new File("target"));
        XSSFWorkbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        Object[][] lines = {{"Band rate", "Litres or cases", "From", "To", "Cost"},
                {900002.0, "Cases", 1.0, 10.0, 20.5}, {900002.0, 2.0, 11.0, 50.0, 40.0}};
        for (int i = 0; i < lines.length; i++) {
            Row row = sheet.createRow(i);
            for (int j = 0; j < lines[i].length; j++) {
                if (lines[i][j] instanceof String) {
                    row.createCell(j).setCellValue((String) lines[i][j]);
                } else {
                    // Every value that is not text in these lines is a Double, so the cast holds.
                    row.createCell(j).setCellValue((Double) lines[i][j]);
                }
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }

        EventQueue.invokeLater(() -> new ImportDistributionBandRateCost());
        JDialog chooser = dialog("Import Distribution Band Rate Cost");
        onEdt(() -> {
            // The file is picked and Okay is pressed in the same event-thread call.
            component(chooser, JFileChooser.class).setSelectedFile(file);
            button(chooser, "Okay").doClick();
        });
        assertEquals("2 distribution band rate cost(s) imported", message());

        // A count of 2 means the old band was replaced, not kept alongside the new ones.
        assertEquals(Integer.valueOf(2), select("select count(*) from tblDistributionBandRateCost where BandRateID = ?", 900002));
        assertEquals(Double.valueOf(40),
                select("select DistributionCost from tblDistributionBandRateCost where BandRateID = ? and ValueFrom = 11", 900002));
        assertEquals(Integer.valueOf(2), select("select min(LitresOrCases) from tblDistributionBandRateCost where BandRateID = ?", 900002));
        execute("delete from tblDistributionBandRateCost where BandRateID = 900002");
        execute("delete from tblDistributionBandRate where ID = 900002");
        DatabaseManager.commit("db");
        file.delete();
    }

    /**
     * A letter written in StandardLetterDetails from the screen's Add is listed, a change made on
     * a double click shows in its row, its price change box is stored, and the letter is deleted.
     */
    @Test
    public void standardLetters() throws Exception {
        StandardLetter letters = new StandardLetter();
        onEdt(() -> letters.init());
        onEdt(() -> letters.add());
        writeLetter("Price rise", false);
        // After the dialog closes, the new letter is the table's selected row.
        assertEquals("Price rise", letters.model.getValueAt(letters.table.getSelectedRow(), 0));
        long id = letters.model.getKeyValueAt(letters.table.getSelectedRow()).longValue();
        assertEquals("Price rise", select("select Name from tblStandardLetter where ID = ?", id));

        // Opens the saved row, as a double click does, for the second writeLetter.
        onEdt(() -> letters.open(rowOf(letters, id)));
        writeLetter("Price rise 2025", true);
        assertEquals("Price rise 2025", letters.model.getValueAt(rowOf(letters, id), 0));
        assertEquals("T", select("select PriceChange from tblStandardLetter where ID = ?", id));
        // Editing through the dialog leaves the screen with no unsaved changes.
        assertFalse(letters.modified());
        delete(letters, id);
    }

    private void writeLetter(String name, boolean priceChange) throws Exception {
        // Waits for the Standard Letter dialog; the first TextField in it takes the name.
        JDialog dialog = dialog("Standard Letter");
        onEdt(() -> {
            component(dialog, TextField.class).setText(name);
            component(dialog, HTMLEditor.class).setText("<p>Dear [Contact Name]</p>");
            // The check box's text starts with a space, and button matches the text exactly.
            button(dialog, " Price change").setSelected(priceChange);
            button(dialog, "Ok").doClick();
        });
        // The dialog must close after Ok, or waitUntilClosed fails.
        waitUntilClosed(dialog);
    }

    // ---- Navigation's part: actions on the event thread, commit after save and delete ----

    /**
     * Init, Add, the values typed into the new row, Save; then Find again and the row's ID.
     */
    private long addAndFind(LookupTable screen, Object... values) throws Exception {
        // Each step runs in its own event-thread call, so events each step queues are handled
        // before the next one.
        onEdt(() -> screen.init());
        onEdt(() -> screen.add());
        // A one-element array lets the lambda hand the new row's index back.
        int[] row = new int[1];
        onEdt(() -> {
            row[0] = screen.table.getSelectedRow();
            for (int column = 0; column < values.length; column++) {
                // A null value leaves that cell as add made it.
                if (values[column] != null) {
                    edit(screen.table, row[0], column, values[column]);
                }
            }
            screen.save();
            DatabaseManager.commit("db");
            // After save and commit, the screen must report no unsaved changes.
            assertFalse(screen.modified());
        });
        Long id = screen.model.getKeyValueAt(row[0]);
        assertNotNull(id);
        // A shown key (the band rate number) is there as soon as the row is saved.
        for (int column = 0; column < screen.columns.size(); column++) {
            if (screen.columns.elementAt(column).kind == LookupTable.KEY) {
                assertEquals(String.valueOf(id), screen.model.getValueAt(row[0], column));
            }
        }
        // find reloads from the database, so the values compared below are the stored ones, read
        // back by the row's ID.
        onEdt(() -> screen.find());
        int found = rowOf(screen, id);
        for (int column = 0; column < values.length; column++) {
            // Amounts come back in their column's format.
            if (values[column] != null && screen.columns.elementAt(column).kind != LookupTable.AMOUNT) {
                assertEquals(values[column], screen.model.getValueAt(found, column));
            }
        }
        return id.longValue();
    }

    private void deleteRefused(LookupTable screen, long id) throws Exception {
        onEdt(() -> {
            // find reloads before the row is selected by its ID. The delete must throw a message
            // with "has been assigned to one or more" and is then rolled back, and the row must
            // still exist.
            screen.find();
            screen.table.setRowSelectionInterval(rowOf(screen, id), rowOf(screen, id));
            try {
                screen.delete();
                fail(screen.itemName + " deleted while in use");
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains("has been assigned to one or more"));
                DatabaseManager.rollback("db");
            }
        });
        // tableName lets one query check any screen's table.
        assertNotNull(select("select 0 from " + screen.tableName + " where ID = ?", id));
    }

    private void delete(LookupTable screen, long id) throws Exception {
        onEdt(() -> {
            // Same reload and selection as deleteRefused; here the delete must succeed and is
            // committed.
            screen.find();
            screen.table.setRowSelectionInterval(rowOf(screen, id), rowOf(screen, id));
            screen.delete();
            DatabaseManager.commit("db");
        });
        assertEquals(null, select("select 0 from " + screen.tableName + " where ID = ?", id));
    }

    /**
     * Types a value into a cell, as the cell's editor hands it to the table.
     */
    private static void edit(JTable table, int row, int column, Object value) {
        // An editor left open is cancelled first, so it cannot later write its own value over the
        // one set here.
        if (table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
        table.setValueAt(value, row, column);
    }

    /**
     * Finds the row by key, not by position, because reloads can reorder rows; an ID that is not
     * listed fails the test.
     */
    private static int rowOf(LookupTable screen, long id) {
        for (int row = 0; row < screen.model.getRowCount(); row++) {
            if (Long.valueOf(id).equals(screen.model.getKeyValueAt(row))) {
                return row;
            }
        }
        throw new AssertionError("row " + id + " not listed");
    }

    private static Object select(String sql, long id) throws Exception {
        // One long parameter bound as the first placeholder. The first column of the first row is
        // returned, or null when there is no row; Strings are trimmed.
        PreparedStatement statement = DatabaseManager.prepareStatement("db", sql);
        statement.setLong(1, id);
        ResultSet resultSet = statement.executeQuery();
        Object value = resultSet.next() ? resultSet.getObject(1) : null;
        // Closing the statement also closes its result set under JDBC.
        statement.close();
        return value instanceof String ? ((String) value).trim() : value;
    }

    private static void execute(String sql, long... ids) throws Exception {
        // Binds each ID to the next placeholder in order and runs the update without committing;
        // callers commit.
        PreparedStatement statement = DatabaseManager.prepareStatement("db", sql);
        for (int i = 0; i < ids.length; i++) {
            statement.setLong(i + 1, ids[i]);
        }
        statement.executeUpdate();
        statement.close();
    }

    /**
     * Unlike Runnable, it lets test lambdas throw checked exceptions.
     */
    interface Action {
        void run() throws Exception;
    }

    private static void onEdt(Action action) throws Exception {
        Exception[] thrown = new Exception[1];
        Error[] failed = new Error[1];
        // invokeAndWait blocks until the action ends, and it must not be called from the event
        // thread itself.
        EventQueue.invokeAndWait(() -> {
            try {
                action.run();
            } catch (Exception e) {
                // Exceptions and Errors, assertion failures among them, are caught and rethrown on
                // the test thread as they are, so JUnit sees the real failure rather than a
                // wrapper.
                thrown[0] = e;
            } catch (Error e) {
                failed[0] = e;
            }
        });
        if (thrown[0] != null) {
            throw thrown[0];
        }
        if (failed[0] != null) {
            throw failed[0];
        }
    }

    /**
     * The showing dialog whose title holds the text, waited for.
     */
    private static JDialog dialog(String title) throws Exception {
        // Polls up to 200 times, 50 ms apart (about ten seconds), for a showing JDialog whose
        // title contains the text.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getTitle().contains(title)) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * The message of the option pane shown next, waited for.
     */
    private static String message() throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    Component[] panes = new Component[0];
                    try {
                        // components throws AssertionError when a dialog has no option pane; it is
                        // caught, so that dialog is skipped.
                        panes = components((JDialog) window, JOptionPane.class);
                    } catch (AssertionError e) {
                    }
                    if (panes.length > 0) {
                        // The first option pane's message, turned into a string.
                        return String.valueOf(((JOptionPane) panes[0]).getMessage());
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message");
    }

    private static void waitUntilClosed(Window window) throws Exception {
        // Waits up to about ten seconds for the window to close, then asserts that it has.
        for (int i = 0; i < 200 && window.isShowing(); i++) {
            Thread.sleep(50);
        }
        assertFalse("still open: " + window, window.isShowing());
    }

    private static AbstractButton button(Container container, String text) {
        // Only an exact match of the button's text counts.
        for (Component component : components(container, AbstractButton.class)) {
            if (text.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static <T> T component(Container container, Class<T> type) {
        // The first match in depth-first order; components throws when there is none.
        return type.cast(components(container, type)[0]);
    }

    private static Component[] components(Container container, Class<?> type) {
        java.util.Vector<Component> found = new java.util.Vector<Component>();
        collect(container, type, found);
        // An empty search fails with the type's name, so callers never get an empty array.
        if (found.isEmpty()) {
            throw new AssertionError("no " + type.getSimpleName());
        }
        return found.toArray(new Component[0]);
    }

    private static void collect(Container container, Class<?> type, java.util.Vector<Component> found) {
        // Depth first and in order: each component is added before its own children, so the first
        // match is the outermost and earliest.
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.addElement(component);
            }
            if (component instanceof Container) {
                collect((Container) component, type, found);
            }
        }
    }
}
