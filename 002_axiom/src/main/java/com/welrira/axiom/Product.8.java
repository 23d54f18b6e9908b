package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Panel holding one product's dietary and allergen checkboxes and its nutrition amount fields,
 * filled from tblProductNutrition for productID.
 */
class Product extends JPanel {
  private long productID;
  /**
   * Every checkbox starts unselected, and loading only ever ticks boxes, so an unticked box means
   * the stored flag was not "T".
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

  // Loads the product's dietary flags and nutrition amounts into the checkboxes and amount fields.
  private void findProductNutrition() throws Exception {
    // The select order fixes the column indexes read below: flags are 1 to 32 and amounts are 33
    // to 42. Adding, removing or moving a column means renumbering every getString and getFloat
    // after it. productID is a long, so it joins the text as plain digits.
    String query_TBLProductNutrition =
        " select" +
            " Vegetarian," +
            "        Vegan," +
            "        Coeliac," +
            "        LactoseIntolerant," +
            "        NutAllergy," +
            "        SesameAllergy," +
            "        Organic," +
            "        Kosher," +
            "        ContainsEgg," +
            "        ContainsFish," +
            "        ContainsCrustacean," +
            "        ContainsMollusc," +
            "        ContainsMilk," +
            "        ContainsPeanut," +
            "        ContainsTreeNut," +
            "        ContainsSesameSeed," +
            "        ContainsCelery," +
            "        ContainsMustard," +
            "        ContainsSoyabeans," +
            "        ContainsSulphite," +
            "        ContainsGluten," +
            "        ContainsLupin," +
            "        ContainsWheatRyeBarleyOats," +
            "        ContainsMaize," +
            "        ContainsAdditives," +
            "        ContainsGMAdditives," +
            "        ContainsArtificialFlavours," +
            "        ContainsPreservatives," +
            "        ContainsGlutamates," +
            "        ContainsMRM," +
            "        ContainsGMFoodstuffs," +
            "        ContainsIrradiatedFoodstuffs," +
            "        EnergyKCal," +
            "        EnergyKJ," +
            "        TotalFat," +
            "        SaturatedFat," +
            "        Carbohydrates," +
            "        TotalSugars," +
            "        Sodium," +
            "        Protein," +
            "        Fibre," +
            "        Salt" +
            " from   tblProductNutrition" +
            " where  ProductID = " + productID;

    try {
      ResultSet rset_TBLProductNutrition = DatabaseManager.executeQuery("db_statement", query_TBLProductNutrition);
      // Only the first matching row is read. If there is no row, no checkbox or amount is touched,
      // and the fields keep whatever they held before.
      if (rset_TBLProductNutrition.next()) {
      // These locals share their names with the checkbox fields and hide them, which is why the
      // checks below must write through this.
      String vegetarian = rset_TBLProductNutrition.getString(1);
      String vegan = rset_TBLProductNutrition.getString(2);
      String coeliac = rset_TBLProductNutrition.getString(3);
      String lactoseIntolerant = rset_TBLProductNutrition.getString(4);
      String nutAllergy = rset_TBLProductNutrition.getString(5);
      String sesameAllergy = rset_TBLProductNutrition.getString(6);
      String organic = rset_TBLProductNutrition.getString(7);
      String kosher = rset_TBLProductNutrition.getString(8);
      String containsEgg = rset_TBLProductNutrition.getString(9);
      String containsFish = rset_TBLProductNutrition.getString(10);
      String containsCrustacean = rset_TBLProductNutrition.getString(11);
      String containsMollusc = rset_TBLProductNutrition.getString(12);
      String containsMilk = rset_TBLProductNutrition.getString(13);
      String containsPeanut = rset_TBLProductNutrition.getString(14);
      String containsTreeNut = rset_TBLProductNutrition.getString(15);
      String containsSesameSeed = rset_TBLProductNutrition.getString(16);
      String containsCelery = rset_TBLProductNutrition.getString(17);
      String containsMustard = rset_TBLProductNutrition.getString(18);
      String containsSoyabeans = rset_TBLProductNutrition.getString(19);
      String containsSulphite = rset_TBLProductNutrition.getString(20);
      String containsGluten = rset_TBLProductNutrition.getString(21);
      String containsLupin = rset_TBLProductNutrition.getString(22);
      String containsWheatRyeBarleyOats = rset_TBLProductNutrition.getString(23);
      String containsMaize = rset_TBLProductNutrition.getString(24);
      String containsAdditives = rset_TBLProductNutrition.getString(25);
      String containsGMAdditives = rset_TBLProductNutrition.getString(26);
      String containsArtificialFlavours = rset_TBLProductNutrition.getString(27);
      String containsPreservatives = rset_TBLProductNutrition.getString(28);
      String containsGlutamates = rset_TBLProductNutrition.getString(29);
      String containsMRM = rset_TBLProductNutrition.getString(30);
      String containsGMFoodstuffs = rset_TBLProductNutrition.getString(31);
      String containsIrradiatedFoodstuffs = rset_TBLProductNutrition.getString(32);
      // Per JDBC, getFloat returns 0 for a SQL NULL, so a missing amount and a stored zero both
      // arrive here as 0.
      energyKCal.setAmount(rset_TBLProductNutrition.getFloat(33));
      energyKJ.setAmount(rset_TBLProductNutrition.getFloat(34));
      totalFat.setAmount(rset_TBLProductNutrition.getFloat(35));
      saturatedFat.setAmount(rset_TBLProductNutrition.getFloat(36));
      carbohydrates.setAmount(rset_TBLProductNutrition.getFloat(37));
      totalSugars.setAmount(rset_TBLProductNutrition.getFloat(38));
      sodium.setAmount(rset_TBLProductNutrition.getFloat(39));
      protein.setAmount(rset_TBLProductNutrition.getFloat(40));
      fibre.setAmount(rset_TBLProductNutrition.getFloat(41));
      salt.setAmount(rset_TBLProductNutrition.getFloat(42));

      // Only the exact string "T" ticks a box. Null, "F", lowercase "t" or anything else leaves it
      // as it was. The null test must come first, or equals would throw on a NULL column.
      if (vegetarian != null && vegetarian.equals("T")) {
        this.vegetarian.setSelected(true);
      }
      if (vegan != null && vegan.equals("T")) {
        this.vegan.setSelected(true);
      }
      if (coeliac != null && coeliac.equals("T")) {
        this.coeliac.setSelected(true);
      }
      if (lactoseIntolerant != null && lactoseIntolerant.equals("T")) {
        this.lactoseIntolerant.setSelected(true);
      }
      if (nutAllergy != null && nutAllergy.equals("T")) {
        this.nutAllergy.setSelected(true);
      }
      if (sesameAllergy != null && sesameAllergy.equals("T")) {
        this.sesameAllergy.setSelected(true);
      }
      if (organic != null && organic.equals("T")) {
        this.organic.setSelected(true);
      }
      if (kosher != null && kosher.equals("T")) {
        this.kosher.setSelected(true);
      }
      if (containsEgg != null && containsEgg.equals("T")) {
        this.containsEgg.setSelected(true);
      }
      if (containsFish != null && containsFish.equals("T")) {
        this.containsFish.setSelected(true);
      }
      if (containsCrustacean != null && containsCrustacean.equals("T")) {
        this.containsCrustacean.setSelected(true);
      }
      if (containsMollusc != null && containsMollusc.equals("T")) {
        this.containsMollusc.setSelected(true);
      }
      if (containsMilk != null && containsMilk.equals("T")) {
        this.containsMilk.setSelected(true);
      }
      if (containsPeanut != null && containsPeanut.equals("T")) {
        this.containsPeanut.setSelected(true);
      }
      if (containsTreeNut != null && containsTreeNut.equals("T")) {
        this.containsTreeNut.setSelected(true);
      }
      if (containsSesameSeed != null && containsSesameSeed.equals("T")) {
        this.containsSesameSeed.setSelected(true);
      }
      if (containsCelery != null && containsCelery.equals("T")) {
        this.containsCelery.setSelected(true);
      }
      if (containsMustard != null && containsMustard.equals("T")) {
        this.containsMustard.setSelected(true);
      }
      if (containsSoyabeans != null && containsSoyabeans.equals("T")) {
        this.containsSoyabeans.setSelected(true);
      }
      if (containsSulphite != null && containsSulphite.equals("T")) {
        this.containsSulphite.setSelected(true);
      }
      if (containsGluten != null && containsGluten.equals("T")) {
        this.containsGluten.setSelected(true);
      }
      if (containsLupin != null && containsLupin.equals("T")) {
        this.containsLupin.setSelected(true);
      }
      if (containsWheatRyeBarleyOats != null && containsWheatRyeBarleyOats.equals("T")) {
        this.containsWheatRyeBarleyOats.setSelected(true);
      }
      if (containsMaize != null && containsMaize.equals("T")) {
        this.containsMaize.setSelected(true);
      }
      if (containsAdditives != null && containsAdditives.equals("T")) {
        this.containsAdditives.setSelected(true);
      }
      if (containsGMAdditives != null && containsGMAdditives.equals("T")) {
        this.containsGMAdditives.setSelected(true);
      }
      if (containsArtificialFlavours != null && containsArtificialFlavours.equals("T")) {
        this.containsArtificialFlavours.setSelected(true);
      }
      if (containsPreservatives != null && containsPreservatives.equals("T")) {
        this.containsPreservatives.setSelected(true);
      }
      if (containsGlutamates != null && containsGlutamates.equals("T")) {
        this.containsGlutamates.setSelected(true);
      }
      if (containsMRM != null && containsMRM.equals("T")) {
        this.containsMRM.setSelected(true);
      }
      if (containsGMFoodstuffs != null && containsGMFoodstuffs.equals("T")) {
        this.containsGMFoodstuffs.setSelected(true);
      }
      if (containsIrradiatedFoodstuffs != null && containsIrradiatedFoodstuffs.equals("T")) {
        this.containsIrradiatedFoodstuffs.setSelected(true);
      }
      // Amounts are blanked only after all ten have been set, so a zero shows as an empty field
      // rather than 0. For example, a NULL EnergyKCal is read as 0 and then displayed blank. This
      // means a real zero cannot be told apart from a missing value on screen.
      if (energyKCal.getAmount() == 0) {
        // A failure to blank one field is ignored, so the remaining fields still get cleared.
        try {
          energyKCal.setAmount("");
        } catch (Exception ex) {
        }
      }
      if (energyKJ.getAmount() == 0) {
        try {
          energyKJ.setAmount("");
        } catch (Exception ex) {
        }
      }
      if (totalFat.getAmount() == 0) {
        try {
          totalFat.setAmount("");
        } catch (Exception ex) {
        }
      }
      if (saturatedFat.getAmount() == 0) {
        try {
          saturatedFat.setAmount("");
        } catch (Exception ex) {
        }
      }
      if (carbohydrates.getAmount() == 0) {
        try {
          carbohydrates.setAmount("");
        } catch (Exception ex) {
        }
      }
      if (totalSugars.getAmount() == 0) {
        try {
          totalSugars.setAmount("");
        } catch (Exception ex) {
        }
      }
      if (sodium.getAmount() == 0) {
        try {
          sodium.setAmount("");
        } catch (Exception ex) {
        }
      }
      if (protein.getAmount() == 0) {
        try {
          protein.setAmount("");
        } catch (Exception ex) {
        }
      }
      if (fibre.getAmount() == 0) {
        try {
          fibre.setAmount("");
        } catch (Exception ex) {
        }
      }
      if (salt.getAmount() == 0) {
        try {
          salt.setAmount("");
        } catch (Exception ex) {
        }
      }
      }
      // On the normal path this is reached whether or not a row was found.
      rset_TBLProductNutrition.close();
    } catch (SQLException ex) {
      // The SQLException is rethrown as a plain Exception whose text carries the message, the SQL
      // state and the vendor error code, in the form "<message> [<state>] Database error
      // code:<code>". The original exception is not attached as a cause. Exceptions of other types
      // pass out unchanged.
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " +
                          "Database error code:" + ex.getErrorCode());
    }
  }

  public void add() {}
}
