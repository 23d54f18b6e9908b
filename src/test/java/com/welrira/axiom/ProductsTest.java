/*
 * Tests the product and product market value screens and provides helpers that PriceListsTest also
 * calls. field reads a private field by reflection, and components collects nested components of
 * one type depth-first. waitForWindow polls for a showing dialog by title ending, and count reads
 * a one-value query. Each test seeds rows, drives the screens on the Swing event thread, then
 * checks the database; closeWindows disposes every window but Params.frame after each test.
 */
package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.NumberField;

public class ProductsTest {

    @BeforeClass
    public static void openDatabase() throws Exception {
        TestDatabase.open();
        if (Params.frame == null) {
            Params.frame = new JFrame();
        }
    }

    /**
     * Closes the windows a test leaves open (details frames, import dialogs, their messages).
     */
    @After
    public void closeWindows() throws Exception {
        // Window.getWindows lists every window the application created; disposal runs on the event
        // thread, and Params.frame is skipped so it stays usable by later tests.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window != Params.frame) {
                    window.dispose();
                }
            }
        });
    }

    /**
     * getDeclaredField searches only the owner's own class, so a field declared in a superclass
     * throws NoSuchFieldException; setAccessible lets private fields be read.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Expects a query with at least one row, such as count(*), and returns its first column as a
     * long; on an empty result getLong is called with no current row and fails.
     */
    static long count(String query) throws Exception {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        resultSet.next();
        long count = resultSet.getLong(1);
        resultSet.close();
        return count;
    }

    /**
     * Products > Add: the product is entered in ProductDetails, its case duty worked out by Duty
     * when the strength is left, saved and added to the list; Delete on the list is then refused
     * while stock holds the product.
     */
    @Test
    public void productSavedWithDutyAndRefusedDeletionWhileStocked() throws Exception {
        // Supplier 901 is chosen by name below, and duty band 901 covers duty type 1 from 0 to 100
        // % ABV at 28.74.
        DatabaseManager.executeUpdate("db_statement", "insert into tblSupplier (ID, Name, SupplierType, Inactive) values (901, 'Highland Stills', 1, 'F')");
        DatabaseManager.executeUpdate("db_statement", "insert into tblDuty (ID, DutyTypeID, ABVFrom, ABVTo, Rate, RatePer) values (901, 1, 0, 100, 28.74, 2)");
        DatabaseManager.commit("db");

        Products products = new Products();
        ProductDetails details = new ProductDetails(products);
        // add runs and finishes on the event thread before productDetails is read, so the field
        // holds the screen add prepared.
        SwingUtilities.invokeAndWait(() -> details.add());
        Product product = (Product) field(details, "productDetails");
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField) field(product, "productCode")).setText("HS12");
                ((JTextField) field(product, "productName")).setText("Highland 12 year old");
                ((JComboBox) field(product, "supplier")).setSelectedItem("Highland Stills");
                ((JComboBox) field(product, "dutyType")).setSelectedIndex(1);
                ((NumberField) field(product, "bottlesPerCase")).setNumber(6);
                ((AmountField) field(product, "volumeOfLiquid")).setAmount(0.7);
                // setAmount fires no focus events, so each FocusListener's focusLost is called
                // directly to act as leaving the strength field, which per the test's description
                // is when case duty is worked out.
                AmountField alcoholByVolume = (AmountField) field(product, "alcoholByVolume");
                alcoholByVolume.setAmount(40);
                for (FocusListener listener : alcoholByVolume.getFocusListeners()) {
                    listener.focusLost(new FocusEvent(alcoholByVolume, FocusEvent.FOCUS_LOST));
                }
                details.actionSave();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });

        ResultSet resultSet = DatabaseManager.executeQuery("db_statement",
                "select ID, CaseDuty, SupplierID from tblProduct where ProductCode = 'HS12'");
        assertTrue(resultSet.next());
        long productID = resultSet.getLong(1);
        // 0.7 × 6 = 4.2 l per case, × 0.40 = 1.68 l of alcohol, × 28.74 = 48.2832; the 0.001
        // tolerance is tighter than the 0.0032 gap, so the stored duty must be rounded to 48.28.
        assertEquals(48.28, resultSet.getDouble(2), 0.001);   // 28.74 x 0.7 l x 6 x 40%
        assertEquals(901, resultSet.getLong(3));
        resultSet.close();
        // Column 2 of the products list shows the supplier name rather than its ID.
        assertEquals("Highland Stills", ((TableModel) field(products, "productsModel")).getValueAt(0, 2));

        // A stock row holding one whole case of six bottles of the new product is what makes
        // delete refuse.
        DatabaseManager.executeUpdate("db_statement", "insert into tblStock (ID, ProductID, WarehouseID, WholeCases, LooseBottles, TotalBottles)"
                + " values (901, " + productID + ", 0, 1, 0, 6)");
        DatabaseManager.commit("db");
        try {
            products.delete();
            fail("a stocked product was deleted");
        } catch (Exception ex) {
            assertEquals("Product code 'HS12' has been assigned to stock", ex.getMessage());
        }
        // After the refusal the product row must still exist.
        assertEquals(1, count("select count(*) from tblProduct where ID = " + productID));
    }

    /**
     * Product Market Value > Import: a sheet of product code, effective date and bottle value is
     * read into tblProductMarketValue; an unknown code is only logged.
     */
    @Test
    public void marketValuesImportedFromSheet() throws Exception {
        DatabaseManager.executeUpdate("db_statement", "insert into tblProduct (ID, ProductCode, ProductName, Inactive) values (902, 'MV1', 'Market value test', 'F')");
        DatabaseManager.commit("db");
        File sheet = File.createTempFile("marketvalue", ".xlsx");
        sheet.deleteOnExit();
        try (XSSFWorkbook workBook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(sheet)) {
            XSSFSheet workSheet = workBook.createSheet("Values");
            // Row 1 is a header; dates go in as text such as "01-Mar-2024", not date cells; NOSUCH
            // matches no product.
            Object[][] rows = {{"Code", "Date", "Value"}, {"MV1", "01-Mar-2024", 21.5}, {"NOSUCH", "01-Mar-2024", 3.0}};
            for (int r = 0; r < rows.length; r++) {
                XSSFRow row = workSheet.createRow(r);
                for (int c = 0; c < 3; c++) {
                    // Doubles become numeric cells and everything else text cells.
                    if (rows[r][c] instanceof Double) {
                        row.createCell(c).setCellValue((Double) rows[r][c]);
                    } else {
                        row.createCell(c).setCellValue((String) rows[r][c]);
                    }
                }
            }
            workBook.write(out);
        }

        SwingUtilities.invokeLater(() -> new ImportProductMarketValueDataDialog());
        Window dialog = waitForWindow("Import Product Market Value Data");
        SwingUtilities.invokeAndWait(() -> {
            // Text field 0 takes the file path; text field 1, set below, is the first data row,
            // where "2" skips the header.
            components(dialog, JTextField.class).get(0).setText(sheet.getPath());
            List<JComboBox> combos = components(dialog, JComboBox.class);
            // combos.get(0) is the worksheet; blank means the first sheet
            combos.get(1).setSelectedIndex(1);   // product code: column A
            combos.get(2).setSelectedIndex(2);   // effective date: column B
            combos.get(3).setSelectedIndex(3);   // bottle value: column C
            components(dialog, JTextField.class).get(1).setText("2");   // first data row
            for (JButton button : components(dialog, JButton.class)) {
                if ("Import".equals(button.getText())) {
                    button.doClick();
                }
            }
        });
        // Polls up to about 10 s for the MV1 row, since the import is not assumed to be done when
        // doClick returns.
        for (int i = 0; i < 100 && count("select count(*) from tblProductMarketValue where ProductID = 902") == 0; i++) {
            Thread.sleep(100);
        }
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement",
                "select EffectiveDate, BottleValue from tblProductMarketValue where ProductID = 902");
        assertTrue(resultSet.next());
        Calendar date = Calendar.getInstance();
        date.setTime(resultSet.getDate(1));
        // Only year and month of the effective date are compared.
        assertEquals(2024, date.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, date.get(Calendar.MONTH));
        assertEquals(21.5, resultSet.getDouble(2), 0.0001);
        resultSet.close();
    }

    /**
     * Product Market Value: Tab in the effective date editor of a new row moves editing to the
     * price cell of that row.
     */
    @Test
    public void tabFromEffectiveDateMovesToPrice() throws Exception {
        ProductMarketValue screen = new ProductMarketValue();
        JTable table = (JTable) field(screen, "productMarketValueTable");
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Showing product 0 gives the table a row 0 to edit.
                screen.showProduct(new Vector<Long>(List.of(0L)));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            // Column 2 is the effective date; the Tab press goes straight to the editor's key
            // listeners instead of through keyboard focus.
            table.editCellAt(0, 2);
            Component editor = table.getEditorComponent();
            KeyEvent tab = new KeyEvent(editor, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, '\t');
            for (KeyListener listener : editor.getKeyListeners()) {
                listener.keyPressed(tab);
            }
        });
        // An empty invokeAndWait lets any work the listener queued on the event thread run before
        // the editing column is read.
        SwingUtilities.invokeAndWait(() -> { });
        // Column 3 is the price cell of the same row.
        assertEquals(3, table.getEditingColumn());
    }

    /**
     * Tries 100 times 100 ms apart (about 10 s); only showing java.awt.Dialog windows whose title
     * ends with titleEnd match, and failure throws AssertionError.
     */
    static Window waitForWindow(String titleEnd) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof java.awt.Dialog && ((java.awt.Dialog) window).getTitle().endsWith(titleEnd)) {
                    return window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + titleEnd);
    }

    /**
     * Searches depth-first, adding each match before descending into it, so results follow
     * getComponents order and callers' get(0) or get(1) pick controls by position.
     */
    static <T extends Component> List<T> components(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(components((Container) component, type));
            }
        }
        return found;
    }
}
