package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextField;
import java.awt.event.KeyListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Edit panel for one product record. Its fields are built here once per panel and reached only
 * through the getters below and the key-listener forwarding.
 */
class Product extends JPanel {
    private TextField productCode = new TextField(8);

    private TextField productName = new TextField(50);

    private AutoCompleteComboBox supplier = new AutoCompleteComboBox(new Vector<String>());

    private AmountField leadTimeInWeeks = new AmountField(5);

    private TextField parentProductCode = new TextField(8);

    private JCheckBox inactive = new JCheckBox("Inactive", false);

    private JCheckBox excludeFromSalesReport = new JCheckBox("Exclude from sales report", false);

    private JCheckBox includeOnSupplierSalesReport = new JCheckBox("Include on supplier sales report", false);

    private JCheckBox reserveRentLargeCase = new JCheckBox("Reserve rent large case", false);

    private AutoCompleteComboBox brand = new AutoCompleteComboBox(new Vector<String>());

    private AutoCompleteComboBox productCategory = new AutoCompleteComboBox(new Vector());

    private AmountField alcoholByVolume = new AmountField(5);

    private AmountField alcoholByVolumeOnLabel = new AmountField(5);

    private AmountField volumeOfLiquid = new AmountField(5);

    private NumberField bottlesPerCase = new NumberField(5);

    private NumberField casesPerLayer = new NumberField(5);

    private NumberField layersPerPallet = new NumberField(5);

    private NumberField casesPerPallet = new NumberField(5);

    private AutoCompleteComboBox dutyStatus = new AutoCompleteComboBox(Arrays.asList(dutyStatuses));

    private AutoCompleteComboBox dutyType = new AutoCompleteComboBox(Arrays.asList(Duty.dutyTypes));

    private AmountField caseDuty = new AmountField(7);

    private AmountField casePurchasePrice = new AmountField(7);

    private AmountField recommendedRetailPrice = new AmountField(7);

    private AmountField wholesaleSellingPriceDP = new AmountField(7);

    private AmountField averageTransportPerCase = new AmountField(7);

    private AmountField averageStoragePerCase = new AmountField(7);

    private AmountField averageDistributionPerCase = new AmountField(7);

    private AmountField additionalCostsPerCase = new AmountField(7);

    private AmountField customsClearanceTax = new AmountField(7);

    private AmountField retroAmount = new AmountField(7);

    private AutoCompleteComboBox vatType = new AutoCompleteComboBox(Arrays.asList(vatTypes));

    private TextField countryOrRegion = new TextField(25);

    private TextField grapeVariety = new TextField(25);

    private TextField vintage = new TextField(25);

    private TextField specifiedQuality = new TextField(25);

    private TextField minOrderQuantity = new TextField(25);

    private TextField orderMultiple = new TextField(25);

    private TextField commodityCode = new TextField(25);

    private TextField bottleBarcode = new TextField(25);

    private TextField caseBarcode = new TextField(25);

    private TextField supplierCode = new TextField(25);

    private TextField taxTypeCode = new TextField(25);

    private TextField shelfLifeUnopened = new TextField(25);

    private TextField shelfLifeOpened = new TextField(25);

    private TextField bottleHeight = new TextField(5);

    private TextField bottleDepth = new TextField(5);

    private TextField bottleLength = new TextField(5);

    private AmountField totalFullWeightBottle = new AmountField(5);

    private AmountField totalEmptyWeightBottle = new AmountField(5);

    private AmountField glassWeightBottle = new AmountField(5);

    private AmountField labelWeightBottle = new AmountField(5);

    private AmountField corkWeightBottle = new AmountField(5);

    private AmountField metalCapsuleWeightBottle = new AmountField(5);

    private AmountField plasticCapsuleWeightBottle = new AmountField(5);

    private AmountField capWeightBottle = new AmountField(5);

    private TextField closureType = new TextField(15);

    private TextField frontLabelHeight = new TextField(5);

    private TextField frontLabelWidth = new TextField(5);

    private TextField backLabelWidth = new TextField(5);

    private TextField lotNoPosition = new TextField(15);

    private JCheckBox julianFormatLotNo = new JCheckBox("Is the lot number format Julian L-YY-DDD-TT:TT?", false);

    private JCheckBox pregnancyLogo = new JCheckBox("Label include preganancy logo?", false);

    private JCheckBox drinkResponsiblyMessage = new JCheckBox("Label include 'drink responsibly' message?", false);

    private JCheckBox governmentGuidelines = new JCheckBox(
            "Label include UK Government guidelines on the consumption of alcohol?", false);

    private TextField giftBoxWidth = new TextField(5);

    private TextField giftBoxHeight = new TextField(5);

    private TextField giftBoxLength = new TextField(5);

    private AmountField giftBoxCardboardWeight = new AmountField(5);

    private AmountField giftBoxWoodWeight = new AmountField(5);

    private TextField caseWidth = new TextField(5);

    private TextField caseHeight = new TextField(5);

    private TextField caseLength = new TextField(5);

    private TextField totalCaseVolume = new TextField(5);

    private AmountField grossCaseWeight = new AmountField(5);

    private AmountField cartonWeight = new AmountField(5);

    /**
     * Hands the listener to every child field rather than to the panel, so typing in any field
     * reaches it. A new field gets no key events until a line is added here.
     */
    @Override
    public void addKeyListener(KeyListener l) {
        productCode.addKeyListener(l);
        productName.addKeyListener(l);
        supplier.addKeyListener(l);
        leadTimeInWeeks.addKeyListener(l);
        parentProductCode.addKeyListener(l);

        inactive.addKeyListener(l);
        excludeFromSalesReport.addKeyListener(l);
        includeOnSupplierSalesReport.addKeyListener(l);
        reserveRentLargeCase.addKeyListener(l);

        brand.addKeyListener(l);
        productCategory.addKeyListener(l);
        alcoholByVolume.addKeyListener(l);
        alcoholByVolumeOnLabel.addKeyListener(l);

        volumeOfLiquid.addKeyListener(l);
        bottlesPerCase.addKeyListener(l);
        casesPerLayer.addKeyListener(l);
        layersPerPallet.addKeyListener(l);
        casesPerPallet.addKeyListener(l);
        totalCaseVolume.addKeyListener(l);

        dutyStatus.addKeyListener(l);
        dutyType.addKeyListener(l);
        caseDuty.addKeyListener(l);
        casePurchasePrice.addKeyListener(l);

        recommendedRetailPrice.addKeyListener(l);
        wholesaleSellingPriceDP.addKeyListener(l);

        averageTransportPerCase.addKeyListener(l);
        averageStoragePerCase.addKeyListener(l);
        averageDistributionPerCase.addKeyListener(l);
        additionalCostsPerCase.addKeyListener(l);
        customsClearanceTax.addKeyListener(l);
        retroAmount.addKeyListener(l);

        vatType.addKeyListener(l);
        countryOrRegion.addKeyListener(l);
        grapeVariety.addKeyListener(l);
        vintage.addKeyListener(l);
        specifiedQuality.addKeyListener(l);
        minOrderQuantity.addKeyListener(l);
        orderMultiple.addKeyListener(l);
        commodityCode.addKeyListener(l);
        bottleBarcode.addKeyListener(l);
        caseBarcode.addKeyListener(l);
        supplierCode.addKeyListener(l);
        taxTypeCode.addKeyListener(l);
        shelfLifeUnopened.addKeyListener(l);
        shelfLifeOpened.addKeyListener(l);

        bottleHeight.addKeyListener(l);
        bottleDepth.addKeyListener(l);
        bottleLength.addKeyListener(l);
        totalFullWeightBottle.addKeyListener(l);
        totalEmptyWeightBottle.addKeyListener(l);
        glassWeightBottle.addKeyListener(l);
        labelWeightBottle.addKeyListener(l);
        corkWeightBottle.addKeyListener(l);
        metalCapsuleWeightBottle.addKeyListener(l);
        plasticCapsuleWeightBottle.addKeyListener(l);
        capWeightBottle.addKeyListener(l);

        closureType.addKeyListener(l);
        frontLabelHeight.addKeyListener(l);
        frontLabelWidth.addKeyListener(l);
        backLabelWidth.addKeyListener(l);

        lotNoPosition.addKeyListener(l);
        julianFormatLotNo.addKeyListener(l);
        pregnancyLogo.addKeyListener(l);
        drinkResponsiblyMessage.addKeyListener(l);
        governmentGuidelines.addKeyListener(l);

        giftBoxWidth.addKeyListener(l);
        giftBoxHeight.addKeyListener(l);
        giftBoxLength.addKeyListener(l);
        giftBoxCardboardWeight.addKeyListener(l);
        giftBoxWoodWeight.addKeyListener(l);

        caseWidth.addKeyListener(l);
        caseHeight.addKeyListener(l);
        caseLength.addKeyListener(l);
        totalCaseVolume.addKeyListener(l);
        grossCaseWeight.addKeyListener(l);
        cartonWeight.addKeyListener(l);
        woodenBoxWeight.addKeyListener(l);
        fullPalletHeight.addKeyListener(l);
        fullPalletWeight.addKeyListener(l);
        shrinkWrapWeight.addKeyListener(l);

        vegetarian.addKeyListener(l);
        vegan.addKeyListener(l);
        coeliac.addKeyListener(l);
        lactoseIntolerant.addKeyListener(l);
        nutAllergy.addKeyListener(l);
        sesameAllergy.addKeyListener(l);
        organic.addKeyListener(l);
        kosher.addKeyListener(l);
        containsEgg.addKeyListener(l);
        containsFish.addKeyListener(l);
        containsCrustacean.addKeyListener(l);
        containsMollusc.addKeyListener(l);
        containsMilk.addKeyListener(l);
        containsPeanut.addKeyListener(l);
        containsTreeNut.addKeyListener(l);
        containsSesameSeed.addKeyListener(l);
        containsCelery.addKeyListener(l);
        containsMustard.addKeyListener(l);
        containsSoyabeans.addKeyListener(l);
        containsSulphite.addKeyListener(l);
        containsGluten.addKeyListener(l);
        containsLupin.addKeyListener(l);
        containsWheatRyeBarleyOats.addKeyListener(l);
        containsMaize.addKeyListener(l);
        containsAdditives.addKeyListener(l);
        containsGMAdditives.addKeyListener(l);
        containsArtificialFlavours.addKeyListener(l);
        containsPreservatives.addKeyListener(l);
        containsGlutamates.addKeyListener(l);
        containsMRM.addKeyListener(l);
        containsGMFoodstuffs.addKeyListener(l);
        containsIrradiatedFoodstuffs.addKeyListener(l);

        energyKCal.addKeyListener(l);
        energyKJ.addKeyListener(l);
        totalFat.addKeyListener(l);
        saturatedFat.addKeyListener(l);
        carbohydrates.addKeyListener(l);
        totalSugars.addKeyListener(l);
        sodium.addKeyListener(l);
        protein.addKeyListener(l);
        fibre.addKeyListener(l);
        salt.addKeyListener(l);

        hasAllocations.addKeyListener(l);
        hasBottleNumbers.addKeyListener(l);
        firstComeFirstServed.addKeyListener(l);

        webInformation.addKeyListener(l);
        distilleryInformation.addKeyListener(l);
        productDescription.addKeyListener(l);
        productionDescription.addKeyListener(l);
        tastingNotesPrimary.addKeyListener(l);
        tastingNotesSecondary.addKeyListener(l);
        recentAwards.addKeyListener(l);
        pressQuote.addKeyListener(l);
        foodPairing.addKeyListener(l);
        serveSuggestion.addKeyListener(l);
    }

    /**
     * Deletes a product and its nutrition, allocation, customer share and market value rows as one
     * unit. It refuses if the product is referenced by stock, purchase order items or sales order
     * items. Nothing is committed unless every step succeeds, and any failure rolls back and is
     * rethrown.
     */
    public static void deleteProduct(long productID) throws Exception {
        String delete = "";
        String query = "";
        ResultSet resultSet;
        String productCode = "";
        try {
            // The code is read only to make the refusal messages readable. If no row matches, it
            // stays "" and the messages show ''.
            query = " select ProductCode from   tblProduct" + " where  ID = " + productID;
            resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
                productCode = resultSet.getString(1);
                if (productCode != null) {
                    productCode = productCode.trim();
                }
            }
            // Closed before the next query so the result set is not left open while "db_statement"
            // runs more queries.
            resultSet.close();

            // Any single row in tblStock blocks the delete, so the query selects a constant and
            // only next() is tested.
            boolean assigned = false;
            query = " select 0 from   tblStock" + " where  ProductID = " + productID;
            try {
                resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next())
                    assigned = true;
                resultSet.close();
            } catch (SQLException ex) {
                // The SQL error becomes a plain Exception carrying its state and error code. The
                // outer Exception branch then catches it, so it is still rolled back.
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            if (assigned) {
                throw new Exception("Product code '" + productCode + "' has been assigned to stock");
            }

            // Reset so a result from the stock check cannot carry over into the purchase order
            // check.
            assigned = false;
            query = " select 0 from   tblPurchaseOrderItem" + " where  ProductID = " + productID;
            try {
                resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next())
                    assigned = true;
                resultSet.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            if (assigned) {
                throw new Exception("Product '" + productCode + "' has been assigned to one or more purchase order(s)");
            }

            assigned = false;
            query = " select 0 from   tblSalesOrderItem" + " where  ProductID = " + productID;
            try {
                resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next())
                    assigned = true;
                resultSet.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            if (assigned) {
                throw new Exception("Product '" + productCode + "' has been assigned to one or more sales order(s)");
            }

            // Dependent rows go first and tblProduct last, so no row is left pointing at a product
            // that no longer exists. An ID with no rows passes every check, deletes nothing and
            // still commits.
            delete = " delete from tblProductNutrition" + " where  ProductID = " + productID;
            DatabaseManager.executeUpdate("db_statement", delete);

            delete = " delete from tblProductAllocation" + " where  ProductID = " + productID;
            DatabaseManager.executeUpdate("db_statement", delete);

            delete = " delete from tblProductAllocationCustomerShare" + " where  ProductID = " + productID;
            DatabaseManager.executeUpdate("db_statement", delete);

            delete = " delete from tblProductMarketValue" + " where  ProductID = " + productID;
            DatabaseManager.executeUpdate("db_statement", delete);

            delete = " delete from tblProduct" + " where  ID = " + productID;
            DatabaseManager.executeUpdate("db_statement", delete);

            // This is the only commit, and it comes after all checks and deletes. A refusal thrown
            // above leaves the deletes unrun and is rolled back.
            DatabaseManager.commit("db");
        } catch (SQLException ex) {
            // A failing rollback is swallowed so the caller sees the original database error, not
            // the rollback error.
            try {
                DatabaseManager.rollback("db");
            } catch (Exception ex2) {
            }
            ;
            // Reports the message, SQL state and vendor error code together in one Exception.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        } catch (Exception ex) {
            try {
                DatabaseManager.rollback("db");
            } catch (Exception ex2) {
            }
            ;
            // Rethrown unchanged, so refusal messages such as "has been assigned to stock" reach
            // the caller as written.
            throw ex;
        }
    }
    

    /**
     * Gives keyboard focus back to this panel once a dialog opened from it has closed.
     */
    public void dialogClosed() {
        requestFocus();
    }

    public String getProductCode() {
        return productCode.getText();
    }

    public String getProductName() {
        return productName.getText();
    }

    /**
     * The selected supplier name is resolved to an ID by the overload taking a name.
     */
    public Integer getSupplierID() {
        return getSupplierID((String) supplier.getSelectedItem());
    }

    public String getSupplierName() {
        return (String) supplier.getSelectedItem();
    }

    /**
     * The case volume is the liquid volume per bottle times the bottle count. For example, 0.75
     * with 12 bottles per case gives 9.0. If getNumber returns null, the unboxing in the cast
     * throws NullPointerException.
     */
    public Float getCaseVolume() {

        return new Float(volumeOfLiquid.getAmount() * (float) bottlesPerCase.getNumber());
    }

    public Integer getBottlesPerCase() {
        return bottlesPerCase.getNumber();
    }

    public Integer getCasesPerPallet() {
        return casesPerPallet.getNumber();
    }

    /**
     * Boxes the primitive amount so callers get a Float like the other numeric getters.
     */
    public Float getCaseDuty() {
        return new Float(caseDuty.getAmount());
    }

    public Integer getBrandID() {
        return getBrandID((String) brand.getSelectedItem());
    }

    /**
     * The raw field text, not parsed, so empty or non-numeric input comes back exactly as typed.
     */
    public String getBottlesPerCaseStr() {
        return bottlesPerCase.getText();
    }

    public String getAlcoholByVolumeStr() {
        return alcoholByVolume.getText();
    }

    /**
     * The text of volumeOfLiquid is returned under the name bottle volume.
     */
    public String getBottleVolumeStr() {
        return volumeOfLiquid.getText();
    }
}
