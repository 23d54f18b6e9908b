package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Panel holding one product's dietary flags and nutrition amounts. saveProductNutrition writes
 * them as a single tblProductNutrition row keyed by productID.
 */
class Product extends JPanel {

    /**
     * Key of the nutrition row. It is used both in the existence check and in the insert values or
     * the update's where clause.
     */
    private long productID;
    /**
     * Every flag box starts unchecked, so an untouched box is saved as 'F'.
     */
    private JCheckBox vegetarian = new JCheckBox("", false);
    private JCheckBox vegan = new JCheckBox("", false);
    private JCheckBox coeliac = new JCheckBox("", false);
    private JCheckBox lactoseIntolerant = new JCheckBox("", false);
    private JCheckBox nutAllergy = new JCheckBox("", false);
    private JCheckBox sesameAllergy = new JCheckBox("", false);
    private JCheckBox organic = new JCheckBox("", false);
    private JCheckBox kosher = new JCheckBox("", false);
    private JCheckBox containsEgg = new JCheckBox("", false);
    private JCheckBox containsFish = new JCheckBox("", false);
    private JCheckBox containsCrustacean = new JCheckBox("", false);
    private JCheckBox containsMollusc = new JCheckBox("", false);
    private JCheckBox containsMilk = new JCheckBox("", false);
    private JCheckBox containsPeanut = new JCheckBox("", false);
    private JCheckBox containsTreeNut = new JCheckBox("", false);
    private JCheckBox containsSesameSeed = new JCheckBox("", false);
    private JCheckBox containsCelery = new JCheckBox("", false);
    private JCheckBox containsMustard = new JCheckBox("", false);
    private JCheckBox containsSoyabeans = new JCheckBox("", false);
    private JCheckBox containsSulphite = new JCheckBox("", false);
    private JCheckBox containsGluten = new JCheckBox("", false);
    private JCheckBox containsLupin = new JCheckBox("", false);
    private JCheckBox containsWheatRyeBarleyOats = new JCheckBox("", false);
    private JCheckBox containsMaize = new JCheckBox("", false);
    private JCheckBox containsAdditives = new JCheckBox("", false);
    private JCheckBox containsGMAdditives = new JCheckBox("", false);
    private JCheckBox containsArtificialFlavours = new JCheckBox("", false);
    private JCheckBox containsPreservatives = new JCheckBox("", false);
    private JCheckBox containsGlutamates = new JCheckBox("", false);
    private JCheckBox containsMRM = new JCheckBox("", false);
    private JCheckBox containsGMFoodstuffs = new JCheckBox("", false);
    private JCheckBox containsIrradiatedFoodstuffs = new JCheckBox("", false);
    /**
     * Whatever getAmount() returns is spliced into the SQL text unquoted. Its string form must
     * therefore read as a numeric literal, or the statement will not parse.
     */
    private AmountField energyKCal = new AmountField(5);
    private AmountField energyKJ = new AmountField(5);
    private AmountField totalFat = new AmountField(5);
    private AmountField saturatedFat = new AmountField(5);
    private AmountField carbohydrates = new AmountField(5);
    private AmountField totalSugars = new AmountField(5);
    private AmountField sodium = new AmountField(5);
    private AmountField protein = new AmountField(5);
    private AmountField fibre = new AmountField(5);
    private AmountField salt = new AmountField(5);

    /**
     * Saves the panel's current state as an upsert. If a row exists for productID it is updated in
     * full, otherwise a new one is inserted. Every database error comes back as a plain Exception.
     */
    private void saveProductNutrition()
            throws Exception {
        // Stays true unless the lookup below returns a row. With no matching row, the write
        // becomes an insert.
        boolean insert = true;
        // An existing row for this product means an update rather than an insert
        String Statement = "select 0 from tblProductNutrition"
                + " where ProductID = " + productID;
        try {
            ResultSet rset = DatabaseManager.executeQuery(
                    "db_statement", Statement);
            // One row is enough to choose an update, and no further rows are read.
            if (rset.next()) {
                insert = false;
            }
            rset.close();
        } catch (SQLException ex) {
            // The message, SQL state and vendor code are folded into a single string, for example
            // "msg [42000] Database error code:1234". Callers get only that text; the SQLException
            // is not attached as the cause.
            throw new Exception(ex.getMessage()
                    + " [" + ex.getSQLState() + "]"
                    + " Database error code:"
                    + ex.getErrorCode());
        }
        // The flags are held as ready-quoted SQL literals, so they can be concatenated straight
        // into either statement. Each one defaults to 'F' and changes only when its box is
        // checked.
        String vegetarian = "'F'";
        String vegan = "'F'";
        String coeliac = "'F'";
        String lactoseIntolerant = "'F'";
        String nutAllergy = "'F'";
        String sesameAllergy = "'F'";
        String organic = "'F'";
        String kosher = "'F'";
        String containsEgg = "'F'";
        String containsFish = "'F'";
        String containsCrustacean = "'F'";
        String containsMollusc = "'F'";
        String containsMilk = "'F'";
        String containsPeanut = "'F'";
        String containsTreeNut = "'F'";
        String containsSesameSeed = "'F'";
        String containsCelery = "'F'";
        String containsMustard = "'F'";
        String containsSoyabeans = "'F'";
        String containsSulphite = "'F'";
        String containsGluten = "'F'";
        String containsLupin = "'F'";
        String containsWheatRyeBarleyOats = "'F'";
        String containsMaize = "'F'";
        String containsAdditives = "'F'";
        String containsGMAdditives = "'F'";
        String containsArtificialFlavours = "'F'";
        String containsPreservatives = "'F'";
        String containsGlutamates = "'F'";
        String containsMRM = "'F'";
        String containsGMFoodstuffs = "'F'";
        String containsIrradiatedFoodstuffs = "'F'";

        // Each checked box turns its flag to 'T'. Unchecked boxes keep 'F', so a save always
        // writes every flag and clears any that were unticked.
        if (this.vegetarian.isSelected()) {
            vegetarian = "'T'";
        }
        if (this.vegan.isSelected()) {
            vegan = "'T'";
        }
        if (this.coeliac.isSelected()) {
            coeliac = "'T'";
        }
        if (this.lactoseIntolerant.isSelected()) {
            lactoseIntolerant = "'T'";
        }
        if (this.nutAllergy.isSelected()) {
            nutAllergy = "'T'";
        }
        if (this.sesameAllergy.isSelected()) {
            sesameAllergy = "'T'";
        }
        if (this.organic.isSelected()) {
            organic = "'T'";
        }
        if (this.kosher.isSelected()) {
            kosher = "'T'";
        }
        if (this.containsEgg.isSelected()) {
            containsEgg = "'T'";
        }
        if (this.containsFish.isSelected()) {
            containsFish = "'T'";
        }
        if (this.containsCrustacean.isSelected()) {
            containsCrustacean = "'T'";
        }
        if (this.containsMollusc.isSelected()) {
            containsMollusc = "'T'";
        }
        if (this.containsMilk.isSelected()) {
            containsMilk = "'T'";
        }
        if (this.containsPeanut.isSelected()) {
            containsPeanut = "'T'";
        }
        if (this.containsTreeNut.isSelected()) {
            containsTreeNut = "'T'";
        }
        if (this.containsSesameSeed.isSelected()) {
            containsSesameSeed = "'T'";
        }
        if (this.containsCelery.isSelected()) {
            containsCelery = "'T'";
        }
        if (this.containsMustard.isSelected()) {
            containsMustard = "'T'";
        }
        if (this.containsSoyabeans.isSelected()) {
            containsSoyabeans = "'T'";
        }
        if (this.containsSulphite.isSelected()) {
            containsSulphite = "'T'";
        }
        if (this.containsGluten.isSelected()) {
            containsGluten = "'T'";
        }
        if (this.containsLupin.isSelected()) {
            containsLupin = "'T'";
        }
        if (this.containsWheatRyeBarleyOats.isSelected()) {
            containsWheatRyeBarleyOats = "'T'";
        }
        if (this.containsMaize.isSelected()) {
            containsMaize = "'T'";
        }
        if (this.containsAdditives.isSelected()) {
            containsAdditives = "'T'";
        }
        if (this.containsGMAdditives.isSelected()) {
            containsGMAdditives = "'T'";
        }
        if (this.containsArtificialFlavours.isSelected()) {
            containsArtificialFlavours = "'T'";
        }
        if (this.containsPreservatives.isSelected()) {
            containsPreservatives = "'T'";
        }
        if (this.containsGlutamates.isSelected()) {
            containsGlutamates = "'T'";
        }
        if (this.containsMRM.isSelected()) {
            containsMRM = "'T'";
        }
        if (this.containsGMFoodstuffs.isSelected()) {
            containsGMFoodstuffs = "'T'";
        }
        if (this.containsIrradiatedFoodstuffs.isSelected()) {
            containsIrradiatedFoodstuffs = "'T'";
        }
        // Reused for the write. The lookup text above is no longer needed at this point.
        Statement = "";
        if (insert) {
            // The column list and the values list are matched only by position: ProductID, then 32
            // flags, then 10 amounts, 43 in all. A column added, removed or reordered here must
            // change in both lists and in the update branch too.
            Statement = " insert into tblProductNutrition"
                    + "\t(ProductID,   "
                    + " Vegetarian,"
                    + "\t Vegan,"
                    + "\t Coeliac,"
                    + "\t LactoseIntolerant,"
                    + "\t NutAllergy,"
                    + "\t SesameAllergy,"
                    + "\t Organic,"
                    + "\t Kosher,"
                    + "\t ContainsEgg,"
                    + "\t ContainsFish,"
                    + "\t ContainsCrustacean,"
                    + "\t ContainsMollusc,"
                    + "\t ContainsMilk,"
                    + "\t ContainsPeanut,"
                    + "\t ContainsTreeNut,"
                    + "\t ContainsSesameSeed,"
                    + "\t ContainsCelery,"
                    + "\t ContainsMustard,"
                    + "\t ContainsSoyabeans,"
                    + "\t ContainsSulphite,"
                    + "\t ContainsGluten,"
                    + "\t ContainsLupin,"
                    + "\t ContainsWheatRyeBarleyOats,"
                    + "\t ContainsMaize,"
                    + "\t ContainsAdditives,"
                    + "\t ContainsGMAdditives,"
                    + "\t ContainsArtificialFlavours,"
                    + "\t ContainsPreservatives,"
                    + "\t ContainsGlutamates,"
                    + "\t ContainsMRM,"
                    + "\t ContainsGMFoodstuffs,"
                    + "\t ContainsIrradiatedFoodstuffs,"
                    + "\t EnergyKCal,"
                    + "\t EnergyKJ,"
                    + "\t TotalFat,"
                    + "\t SaturatedFat,"
                    + "\t Carbohydrates,"
                    + "\t TotalSugars,"
                    + "\t Sodium,"
                    + "\t Protein,"
                    + "\t Fibre,"
                    + "\t Salt) values ("
                    + productID + ","
                    + vegetarian + ","
                    + vegan + ","
                    + coeliac + ","
                    + lactoseIntolerant + ","
                    + nutAllergy + ","
                    + sesameAllergy + ","
                    + organic + ","
                    + kosher + ","
                    + containsEgg + ","
                    + containsFish + ","
                    + containsCrustacean + ","
                    + containsMollusc + ","
                    + containsMilk + ","
                    + containsPeanut + ","
                    + containsTreeNut + ","
                    + containsSesameSeed + ","
                    + containsCelery + ","
                    + containsMustard + ","
                    + containsSoyabeans + ","
                    + containsSulphite + ","
                    + containsGluten + ","
                    + containsLupin + ","
                    + containsWheatRyeBarleyOats + ","
                    + containsMaize + ","
                    + containsAdditives + ","
                    + containsGMAdditives + ","
                    + containsArtificialFlavours + ","
                    + containsPreservatives + ","
                    + containsGlutamates + ","
                    + containsMRM + ","
                    + containsGMFoodstuffs + ","
                    + containsIrradiatedFoodstuffs + ","
                    + energyKCal.getAmount() + ","
                    + energyKJ.getAmount() + ","
                    + totalFat.getAmount() + ","
                    + saturatedFat.getAmount() + ","
                    + carbohydrates.getAmount() + ","
                    + totalSugars.getAmount() + ","
                    + sodium.getAmount() + ","
                    + protein.getAmount() + ","
                    + fibre.getAmount() + ","
                    + salt.getAmount() + ")";
        } else {
            // Overwrites every flag and amount for the existing row. ProductID is left alone
            // because it is the key in the where clause.
            Statement = " update tblProductNutrition set"
                    + "    Vegetarian = " + vegetarian
                    + ",\t     Vegan = " + vegan
                    + ",\t     Coeliac = " + coeliac
                    + ",\t     LactoseIntolerant = " + lactoseIntolerant
                    + ",\t     NutAllergy = " + nutAllergy
                    + ",\t     SesameAllergy = " + sesameAllergy
                    + ",\t     Organic = " + organic
                    + ",\t     Kosher = " + kosher
                    + ",\t     ContainsEgg = " + containsEgg
                    + ",\t     ContainsFish = " + containsFish
                    + ",\t     ContainsCrustacean = " + containsCrustacean
                    + ",\t     ContainsMollusc = " + containsMollusc
                    + ",\t     ContainsMilk = " + containsMilk
                    + ",\t     ContainsPeanut = " + containsPeanut
                    + ",\t     ContainsTreeNut = " + containsTreeNut
                    + ",\t     ContainsSesameSeed = " + containsSesameSeed
                    + ",\t     ContainsCelery = " + containsCelery
                    + ",\t     ContainsMustard = " + containsMustard
                    + ",\t     ContainsSoyabeans = " + containsSoyabeans
                    + ",\t     ContainsSulphite = " + containsSulphite
                    + ",\t     ContainsGluten = " + containsGluten
                    + ",\t     ContainsLupin = " + containsLupin
                    + ",\t     ContainsWheatRyeBarleyOats = " + containsWheatRyeBarleyOats
                    + ",\t     ContainsMaize = " + containsMaize
                    + ",\t     ContainsAdditives = " + containsAdditives
                    + ",\t     ContainsGMAdditives = " + containsGMAdditives
                    + ",\t     ContainsArtificialFlavours = " + containsArtificialFlavours
                    + ",\t     ContainsPreservatives = " + containsPreservatives
                    + ",\t     ContainsGlutamates = " + containsGlutamates
                    + ",\t     ContainsMRM = " + containsMRM
                    + ",\t     ContainsGMFoodstuffs = " + containsGMFoodstuffs
                    + ",\t     ContainsIrradiatedFoodstuffs = " + containsIrradiatedFoodstuffs
                    + ",\t     EnergyKCal = " + energyKCal.getAmount()
                    + ",\t     EnergyKJ = " + energyKJ.getAmount()
                    + ",\t     TotalFat = " + totalFat.getAmount()
                    + ",\t     SaturatedFat = " + saturatedFat.getAmount()
                    + ",\t     Carbohydrates = " + carbohydrates.getAmount()
                    + ",\t     TotalSugars = " + totalSugars.getAmount()
                    + ",\t     Sodium = " + sodium.getAmount()
                    + ",\t     Protein = " + protein.getAmount()
                    + ",\t     Fibre = " + fibre.getAmount()
                    + ",\t     Salt = " + salt.getAmount()
                    + " where  ProductID = " + productID;
        }
        // Runs whichever statement was built. The earlier lookup only decided which kind of
        // statement this is.
        try {
            DatabaseManager.executeUpdate("db_statement",
                    Statement);
        } catch (SQLException ex) {
            // Same wrapping as the lookup, so both database steps report errors in one format.
            throw new Exception(ex.getMessage()
                    + " [" + ex.getSQLState() + "]"
                    + " Database error code:"
                    + ex.getErrorCode());
        } catch (Exception ex) {
            // Any other exception passes through unchanged. Only SQLException is reformatted.
            throw ex;
        }
    }
}
