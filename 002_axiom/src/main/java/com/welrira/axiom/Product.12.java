package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import java.sql.ResultSet;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * This panel holds the dietary flags, allergen flags, additive flags and nutrition amounts for one
 * product. The checkbox and amount fields are the form state that is compared with the stored row.
 */
class Product extends JPanel
{
   /**
    * This selects the single row in tblProductNutrition that the form is compared with.
    */
   private long productID;

   /**
    * Each checkbox starts unticked, which matches the false default used when no stored row
    * exists.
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
    * Each amount field corresponds to one float column. The declaration order here matches the
    * order of the nutrition columns in the query.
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
    * Compares the nutrition values stored for the product with what the form
    * currently shows. Returns false if the stored values cannot be read.
    */
   private boolean modifiedProductNutrition()
   {
      // This starts as false and is only ever set to true, never cleared, so one differing value
      // is enough to make the method return true.
      boolean modifiedFlag = false;

      // These locals share their names with the fields. Later code reaches the form controls only
      // through "this.", and dropping that prefix would compare a local with itself.
      boolean vegetarian = false;
      boolean vegan = false;
      boolean coeliac = false;
      boolean lactoseIntolerant = false;
      boolean nutAllergy = false;
      boolean sesameAllergy = false;
      boolean organic = false;
      boolean kosher = false;

      boolean containsEgg = false;
      boolean containsFish = false;
      boolean containsCrustacean = false;
      boolean containsMollusc = false;
      boolean containsMilk = false;
      boolean containsPeanut = false;
      boolean containsTreeNut = false;
      boolean containsSesameSeed = false;
      boolean containsCelery = false;
      boolean containsMustard = false;
      boolean containsSoyabeans = false;
      boolean containsSulphite = false;
      boolean containsGluten = false;
      boolean containsLupin = false;
      boolean containsWheatRyeBarleyOats = false;
      boolean containsMaize = false;

      boolean containsAdditives = false;
      boolean containsGMAdditives = false;
      boolean containsArtificialFlavours = false;
      boolean containsPreservatives = false;
      boolean containsGlutamates = false;
      boolean containsMRM = false;
      boolean containsGMFoodstuffs = false;
      boolean containsIrradiatedFoodstuffs = false;

      // Zero is the value compared against the form when the product has no nutrition row.
      float energyKCal = 0f;
      float energyKJ = 0f;
      float totalFat = 0f;
      float saturatedFat = 0f;
      float carbohydrates = 0f;
      float totalSugars = 0f;
      float sodium = 0f;
      float protein = 0f;
      float fibre = 0f;
      float salt = 0f;

      // These stay null when there is no row; null is then treated the same as "not T".
      String vegetarianStr = null;
      String veganStr = null;
      String coeliacStr = null;
      String lactoseIntolerantStr = null;
      String nutAllergyStr = null;
      String sesameAllergyStr = null;
      String organicStr = null;
      String kosherStr = null;

      String containsEggStr = null;
      String containsFishStr = null;
      String containsCrustaceanStr = null;
      String containsMolluscStr = null;
      String containsMilkStr = null;
      String containsPeanutStr = null;
      String containsTreeNutStr = null;
      String containsSesameSeedStr = null;
      String containsCeleryStr = null;
      String containsMustardStr = null;
      String containsSoyabeansStr = null;
      String containsSulphiteStr = null;
      String containsGlutenStr = null;
      String containsLupinStr = null;
      String containsWheatRyeBarleyOatsStr = null;
      String containsMaizeStr = null;

      String containsAdditivesStr = null;
      String containsGMAdditivesStr = null;
      String containsArtificialFlavoursStr = null;
      String containsPreservativesStr = null;
      String containsGlutamatesStr = null;
      String containsMRMStr = null;
      String containsGMFoodstuffsStr = null;
      String containsIrradiatedFoodstuffsStr = null;

      // productID is a long, so it is appended as a bare number with no quotes. The select order
      // here fixes the column indexes used below.
      String query = " select Vegetarian, " +
       "       Vegan, " +
       "       Coeliac, " +
       "       LactoseIntolerant, " +
       "       NutAllergy, " +
       "       SesameAllergy, " +
       "       Organic, " +
       "       Kosher, " +
       "       ContainsEgg, " +
       "       ContainsFish, " +
       "       ContainsCrustacean, " +
       "       ContainsMollusc, " +
       "       ContainsMilk, " +
       "       ContainsPeanut, " +
       "       ContainsTreeNut, " +
       "       ContainsSesameSeed, " +
       "       ContainsCelery, " +
       "       ContainsMustard, " +
       "       ContainsSoyabeans, " +
       "       ContainsSulphite, " +
       "       ContainsGluten, " +
       "       ContainsLupin, " +
       "       ContainsWheatRyeBarleyOats, " +
       "       ContainsMaize, " +
       "       ContainsAdditives, " +
       "       ContainsGMAdditives, " +
       "       ContainsArtificialFlavours, " +
       "       ContainsPreservatives, " +
       "       ContainsGlutamates, " +
       "       ContainsMRM, " +
       "       ContainsGMFoodstuffs, " +
       "       ContainsIrradiatedFoodstuffs, " +
       "       EnergyKCal, " +
       "       EnergyKJ, " +
       "       TotalFat, " +
       "       SaturatedFat, " +
       "       Carbohydrates, " +
       "       TotalSugars, " +
       "       Sodium, " +
       "       Protein, " +
       "       Fibre, " +
       "       Salt" +
       " from   tblProductNutrition" +
       " where  ProductID = " + this.productID;

      try
      {
         // The result set is closed below only when no exception is thrown before that point.
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

         // Only the first row for the product is read. If there is no row, every flag stays false
         // and every amount stays 0, so the form counts as modified only if a box is ticked or an
         // amount is not 0.
         if (resultSet.next())
         {
                               // Column indexes follow the order of the select list above.
                               // Inserting a column there shifts every later index, so both lists
                               // must be changed together.
                               vegetarianStr = resultSet.getString(1);
                               veganStr = resultSet.getString(2);
                               coeliacStr = resultSet.getString(3);
                               lactoseIntolerantStr = resultSet.getString(4);
                               nutAllergyStr = resultSet.getString(5);
                               sesameAllergyStr = resultSet.getString(6);
                               organicStr = resultSet.getString(7);
                               kosherStr = resultSet.getString(8);

                               containsEggStr = resultSet.getString(9);
                               containsFishStr = resultSet.getString(10);
                               containsCrustaceanStr = resultSet.getString(11);
                               containsMolluscStr = resultSet.getString(12);
                               containsMilkStr = resultSet.getString(13);
                               containsPeanutStr = resultSet.getString(14);
                               containsTreeNutStr = resultSet.getString(15);
                               containsSesameSeedStr = resultSet.getString(16);
                               containsCeleryStr = resultSet.getString(17);
                               containsMustardStr = resultSet.getString(18);
                               containsSoyabeansStr = resultSet.getString(19);
                               containsSulphiteStr = resultSet.getString(20);
                               containsGlutenStr = resultSet.getString(21);
                               containsLupinStr = resultSet.getString(22);
                               containsWheatRyeBarleyOatsStr = resultSet.getString(23);
                               containsMaizeStr = resultSet.getString(24);

                               containsAdditivesStr = resultSet.getString(25);
                               containsGMAdditivesStr = resultSet.getString(26);
                               containsArtificialFlavoursStr = resultSet.getString(27);
                               containsPreservativesStr = resultSet.getString(28);
                               containsGlutamatesStr = resultSet.getString(29);
                               containsMRMStr = resultSet.getString(30);
                               containsGMFoodstuffsStr = resultSet.getString(31);
                               containsIrradiatedFoodstuffsStr = resultSet.getString(32);

                                // getFloat returns 0 for a SQL NULL, so a missing amount and a
                                // stored 0 compare as the same value.
                                energyKCal = resultSet.getFloat(33);
                                   energyKJ = resultSet.getFloat(34);
                                   totalFat = resultSet.getFloat(35);
                               saturatedFat = resultSet.getFloat(36);
                              carbohydrates = resultSet.getFloat(37);
                               totalSugars = resultSet.getFloat(38);
                                    sodium = resultSet.getFloat(39);
                                   protein = resultSet.getFloat(40);
                                     fibre = resultSet.getFloat(41);
                                      salt = resultSet.getFloat(42);

                               // A flag is true only for exactly "T". Null, "F", lower-case "t" or
                               // padded text all read as false. The null check comes first because
                               // calling equals on a null column would throw and send the method
                               // to the catch block.
                               if (vegetarianStr != null)
                               {
                                  if (vegetarianStr.equals("T")) vegetarian = true;
                               }

                               if (veganStr != null)
                               {
                                  if (veganStr.equals("T")) vegan = true;
                               }

                               if (coeliacStr != null)
                               {
                                  if (coeliacStr.equals("T")) coeliac = true;
                               }

                               if (lactoseIntolerantStr != null)
                               {
                                  if (lactoseIntolerantStr.equals("T")) lactoseIntolerant = true;
                               }

                               if (nutAllergyStr != null)
                               {
                                  if (nutAllergyStr.equals("T")) nutAllergy = true;
                               }

                               if (sesameAllergyStr != null)
                               {
                                  if (sesameAllergyStr.equals("T")) sesameAllergy = true;
                               }

                               if (organicStr != null)
                               {
                                  if (organicStr.equals("T")) organic = true;
                               }

                               if (kosherStr != null)
                               {
                                  if (kosherStr.equals("T")) kosher = true;
                               }



                               // Each allergen column follows the same rule: only "T" sets the
                               // flag.
                               if (containsEggStr != null)
                               {
                                  if (containsEggStr.equals("T")) containsEgg = true;
                               }

                               if (containsFishStr != null)
                               {
                                  if (containsFishStr.equals("T")) containsFish = true;
                               }

                               if (containsCrustaceanStr != null)
                               {
                                  if (containsCrustaceanStr.equals("T")) containsCrustacean = true;
                               }

                               if (containsMolluscStr != null)
                               {
                                  if (containsMolluscStr.equals("T")) containsMollusc = true;
                               }

                               if (containsMilkStr != null)
                               {
                                  if (containsMilkStr.equals("T")) containsMilk = true;
                               }

                               if (containsPeanutStr != null)
                               {
                                  if (containsPeanutStr.equals("T")) containsPeanut = true;
                               }

                               if (containsTreeNutStr != null)
                               {
                                  if (containsTreeNutStr.equals("T")) containsTreeNut = true;
                               }

                               if (containsSesameSeedStr != null)
                               {
                                  if (containsSesameSeedStr.equals("T")) containsSesameSeed = true;
                               }

                               if (containsCeleryStr != null)
                               {
                                  if (containsCeleryStr.equals("T")) containsCelery = true;
                               }

                               if (containsMustardStr != null)
                               {
                                  if (containsMustardStr.equals("T")) containsMustard = true;
                               }

                               if (containsSoyabeansStr != null)
                               {
                                  if (containsSoyabeansStr.equals("T")) containsSoyabeans = true;
                               }

                               if (containsSulphiteStr != null)
                               {
                                  if (containsSulphiteStr.equals("T")) containsSulphite = true;
                               }

                               if (containsGlutenStr != null)
                               {
                                  if (containsGlutenStr.equals("T")) containsGluten = true;
                               }

                               if (containsLupinStr != null)
                               {
                                  if (containsLupinStr.equals("T")) containsLupin = true;
                               }

                               if (containsWheatRyeBarleyOatsStr != null)
                               {
                                  if (containsWheatRyeBarleyOatsStr.equals("T")) containsWheatRyeBarleyOats = true;
                               }

                               if (containsMaizeStr != null)
                               {
                                  if (containsMaizeStr.equals("T")) containsMaize = true;
                               }



                               // The additive columns follow the same rule: only "T" sets the
                               // flag.
                               if (containsAdditivesStr != null)
                               {
                                  if (containsAdditivesStr.equals("T")) containsAdditives = true;
                               }

                               if (containsGMAdditivesStr != null)
                               {
                                  if (containsGMAdditivesStr.equals("T")) containsGMAdditives = true;
                               }

                               if (containsArtificialFlavoursStr != null)
                               {
                                  if (containsArtificialFlavoursStr.equals("T")) containsArtificialFlavours = true;
                               }

                               if (containsPreservativesStr != null)
                               {
                                  if (containsPreservativesStr.equals("T")) containsPreservatives = true;
                               }

                               if (containsGlutamatesStr != null)
                               {
                                  if (containsGlutamatesStr.equals("T")) containsGlutamates = true;
                               }

                               if (containsMRMStr != null)
                               {
                                  if (containsMRMStr.equals("T")) containsMRM = true;
                               }

                               if (containsGMFoodstuffsStr != null)
                               {
                                  if (containsGMFoodstuffsStr.equals("T")) containsGMFoodstuffs = true;
                               }

                               if (containsIrradiatedFoodstuffsStr != null)
                               {
                                  if (containsIrradiatedFoodstuffsStr.equals("T")) containsIrradiatedFoodstuffs = true;
                               }
         }

         // This is reached whether or not a row was found.
         resultSet.close();
      }
      catch (Exception ex)
      {
         // Any failure, including a failed query or a missing column, lands here and reports the
         // form as unmodified, so a caller cannot tell a read error from "nothing changed".
         return false;
      }

      // Every check runs even after a difference has been found. The result depends only on
      // whether any single value differs.
      if (vegetarian != this.vegetarian.isSelected()) modifiedFlag = true;
      if (vegan != this.vegan.isSelected()) modifiedFlag = true;
      if (coeliac != this.coeliac.isSelected()) modifiedFlag = true;
      if (lactoseIntolerant != this.lactoseIntolerant.isSelected()) modifiedFlag = true;
      if (nutAllergy != this.nutAllergy.isSelected()) modifiedFlag = true;
      if (sesameAllergy != this.sesameAllergy.isSelected()) modifiedFlag = true;
      if (organic != this.organic.isSelected()) modifiedFlag = true;
      if (kosher != this.kosher.isSelected()) modifiedFlag = true;

      if (containsEgg != this.containsEgg.isSelected()) modifiedFlag = true;
      if (containsFish != this.containsFish.isSelected()) modifiedFlag = true;
      if (containsCrustacean != this.containsCrustacean.isSelected()) modifiedFlag = true;
      if (containsMollusc != this.containsMollusc.isSelected()) modifiedFlag = true;
      if (containsMilk != this.containsMilk.isSelected()) modifiedFlag = true;
      if (containsPeanut != this.containsPeanut.isSelected()) modifiedFlag = true;
      if (containsTreeNut != this.containsTreeNut.isSelected()) modifiedFlag = true;
      if (containsSesameSeed != this.containsSesameSeed.isSelected()) modifiedFlag = true;
      if (containsCelery != this.containsCelery.isSelected()) modifiedFlag = true;
      if (containsMustard != this.containsMustard.isSelected()) modifiedFlag = true;
      if (containsSoyabeans != this.containsSoyabeans.isSelected()) modifiedFlag = true;
      if (containsSulphite != this.containsSulphite.isSelected()) modifiedFlag = true;
      if (containsGluten != this.containsGluten.isSelected()) modifiedFlag = true;
      if (containsLupin != this.containsLupin.isSelected()) modifiedFlag = true;
      if (containsWheatRyeBarleyOats != this.containsWheatRyeBarleyOats.isSelected()) modifiedFlag = true;
      if (containsMaize != this.containsMaize.isSelected()) modifiedFlag = true;

      if (containsAdditives != this.containsAdditives.isSelected()) modifiedFlag = true;
      if (containsGMAdditives != this.containsGMAdditives.isSelected()) modifiedFlag = true;
      if (containsArtificialFlavours != this.containsArtificialFlavours.isSelected()) modifiedFlag = true;
      if (containsPreservatives != this.containsPreservatives.isSelected()) modifiedFlag = true;
      if (containsGlutamates != this.containsGlutamates.isSelected()) modifiedFlag = true;
      if (containsMRM != this.containsMRM.isSelected()) modifiedFlag = true;
      if (containsGMFoodstuffs != this.containsGMFoodstuffs.isSelected()) modifiedFlag = true;
      if (containsIrradiatedFoodstuffs != this.containsIrradiatedFoodstuffs.isSelected()) modifiedFlag = true;

      // The form value is narrowed to float, the type getFloat returns, before the exact
      // comparison. If getAmount returns the double 0.1, comparing it without the cast would widen
      // the stored 0.1f to 0.10000000149011612 and report a change that is not there.
      if (energyKCal != (float) this.energyKCal.getAmount()) modifiedFlag = true;
      if (energyKJ != (float) this.energyKJ.getAmount()) modifiedFlag = true;
      if (totalFat != (float) this.totalFat.getAmount()) modifiedFlag = true;
      if (saturatedFat != (float) this.saturatedFat.getAmount()) modifiedFlag = true;
      if (carbohydrates != (float) this.carbohydrates.getAmount()) modifiedFlag = true;
      if (totalSugars != (float) this.totalSugars.getAmount()) modifiedFlag = true;
      if (sodium != (float) this.sodium.getAmount()) modifiedFlag = true;
      if (protein != (float) this.protein.getAmount()) modifiedFlag = true;
      if (fibre != (float) this.fibre.getAmount()) modifiedFlag = true;
      if (salt != (float) this.salt.getAmount()) modifiedFlag = true;

      // A true result means at least one checkbox state or amount differs from the stored row, or
      // from the defaults when no row exists.
      return modifiedFlag;
   }
}
