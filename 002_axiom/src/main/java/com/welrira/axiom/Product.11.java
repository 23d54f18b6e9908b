package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextField;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Swing panel holding the edit controls for one product row in tblProduct, identified by
 * productID. modified() compares the controls with the stored row to tell whether the user has
 * unsaved changes.
 */
class Product extends JPanel {

   /**
    * Key of the row in tblProduct that modified() reads back, through the where clause of its
    * query.
    */
   private long productID;
   private TextField productCode = new TextField(8);
   private TextField productName = new TextField(50);

   private AutoCompleteComboBox supplier = new AutoCompleteComboBox(new Vector<>());
   /**
    * Held as a plain field rather than a control, so modified() compares it directly with the
    * stored ParentProductID.
    */
   private long parentProductID;
   private JCheckBox inactive = new JCheckBox("Inactive", false);
   private JCheckBox excludeFromSalesReport = new JCheckBox("Exclude from sales report", false);
   private JCheckBox includeOnSupplierSalesReport = new JCheckBox("Include on supplier sales report", false);
   private JCheckBox reserveRentLargeCase = new JCheckBox("Reserve rent large case", false);
   private AutoCompleteComboBox brand = new AutoCompleteComboBox(new Vector<>());
   private AutoCompleteComboBox productCategory = new AutoCompleteComboBox(new Vector<>());
   private AmountField alcoholByVolume = new AmountField(5);
   private AmountField alcoholByVolumeOnLabel = new AmountField(5);
   private AmountField volumeOfLiquid = new AmountField(5);
   private NumberField bottlesPerCase = new NumberField(5);
   private NumberField casesPerLayer = new NumberField(5);
   private NumberField layersPerPallet = new NumberField(5);
   private NumberField casesPerPallet = new NumberField(5);

   /**
    * Compared in modified() by selected position, not by text. The stored DutyStatusID must equal
    * the index of the entry in Product.dutyStatuses, so reordering or inserting entries changes
    * how stored rows are read. dutyType and Duty.dutyTypes follow the same rule.
    */
   private AutoCompleteComboBox dutyStatus = new AutoCompleteComboBox(Arrays.asList(Product.dutyStatuses));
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

   /**
    * Same rule as dutyStatus: the stored VATTypeID must equal the index of the entry in
    * Product.vatTypes.
    */
   private AutoCompleteComboBox vatType = new AutoCompleteComboBox(Arrays.asList(Product.vatTypes));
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

   /**
    * Bottle, label, gift box and case dimensions are free-text fields, so modified() compares them
    * as strings. For example, "75" and "75.0" count as different.
    */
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
   private JCheckBox governmentGuidelines = new JCheckBox("Label include UK Government guidelines on the consumption of alcohol?", false);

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
   private AmountField woodenBoxWeight = new AmountField(5);


   /**
    * Compares the values shown on the form with the stored product record
    * and returns true if any of them differ. Returns false if the stored
    * record could not be read.
    */
   public boolean modified()
   {
      // Any single mismatch sets this. There is no early return, so every comparison and the
      // sub-panel checks run each time.
      boolean modified = false;
      // These locals shadow the fields of the same name. Every form control below must be reached
      // through "this." or the code would compare a local with itself. The defaults stand for an
      // empty record and are what the form is compared against when no stored row is read.
      String productCode = "", productName = "";
      int supplierID = 0;
      long parentProductID = 0;
      boolean inactive = false, excludeFromSalesReport = false,
              includeOnSupplierSalesReport = false, reserveRentLargeCase = false;
      int brandID = 0, productCategoryID = 0;
      float alcoholByVolume = 0.0F, alcoholByVolumeOnLabel = 0.0F, volumeOfLiquid = 0.0F;
      int bottlesPerCase = 0, casesPerLayer = 0, layersPerPallet = 0, casesPerPallet = 0;
      int dutyStatusID = 0, dutyTypeID = 0;
      double caseDuty = 0.0, casePurchasePrice = 0.0, recommendedRetailPrice = 0.0,
              wholesaleSellingPriceDP = 0.0, averageTransportPerCase = 0.0,
              averageStoragePerCase = 0.0, averageDistributionPerCase = 0.0,
              additionalCostsPerCase = 0.0, customsClearanceTax = 0.0, retroAmount = 0.0;
      int vatTypeID = 0;
      String countryOrRegion = "", grapeVariety = "", vintage = "", specifiedQuality = "",
              minOrderQuantity = "", orderMultiple = "", commodityCode = "", bottleBarcode = "",
              caseBarcode = "", supplierCode = "", taxTypeCode = "", shelfLifeUnopened = "",
              shelfLifeOpened = "", bottleHeight = "", bottleDepth = "", bottleLength = "";
      float totalFullWeightBottle = 0.0F,
              totalEmptyWeightBottle = 0.0F,
              glassWeightBottle = 0.0F,
              labelWeightBottle = 0.0F,
              corkWeightBottle = 0.0F,
              metalCapsuleWeightBottle = 0.0F,
              plasticCapsuleWeightBottle = 0.0F,
              capWeightBottle = 0.0F;
      String closureType = "", frontLabelHeight = "", frontLabelWidth = "", backLabelWidth = "", lotNoPosition = "";
      boolean julianFormatLotNo = false, pregnancyLogo = false,
              drinkResponsiblyMessage = false, governmentGuidelines = false;
      String giftBoxWidth = "", giftBoxHeight = "", giftBoxLength = "";
      float giftBoxCardboardWeight = 0.0F, giftBoxWoodWeight = 0.0F;

      String caseWidth = "", caseHeight = "", caseLength = "", totalCaseVolume = "";
      float grossCaseWeight = 0.0F, cartonWeight = 0.0F, woodenBoxWeight = 0.0F;

      String fullPalletHeight = "";
      float fullPalletWeight = 0.0F;
      float shrinkWrapWeight = 0.0F;

      boolean hasAllocations = false, hasBottleNumbers = false,
              firstComeFirstServed = false;
      String webInformation = "", distilleryInformation = "", productDescription = "",
              productionDescription = "", tastingNotesPrimary = "", tastingNotesSecondary = "",
              recentAwards = "", pressQuote = "", foodPairing = "", serveSuggestion = "";

      // With no stored product to read, the query is skipped and the form is compared against the
      // empty defaults above. Any non-blank entry then counts as a change.
      if (foundProduct)
      {
         // The select list order is the contract for the numbered getters below. Column 1 is
         // ProductCode and column 91 is ServeSuggestion. Adding, removing or moving a column means
         // renumbering every getter after it.
         String query = " select " +
                 "ProductCode," +
                 "        ProductName," +
                 "        SupplierID," +
                 "        ParentProductID," +
                 "        Inactive," +
                 "        ExcludeFromSalesReport," +
                 "        IncludeOnSupplierSalesReport," +
                 "        ReserveRentLargeCase," +
                 "        BrandID," +
                 "        ProductCategoryID," +
                 "        AlcoholByVolume," +
                 "        AlcoholByVolumeOnLabel," +
                 "        VolumeOfLiquid," +
                 "        BottlesPerCase," +
                 "        CasesPerLayer," +
                 "        LayersPerPallet," +
                 "        CasesPerPallet," +
                 "        DutyStatusID," +
                 "        DutyTypeID," +
                 "        CaseDuty," +
                 "        CasePurchasePrice," +
                 "        RecommendedRetailPrice," +
                 "        WholesaleSellingPriceDP," +
                 "        AverageTransportPerCase," +
                 "        AverageStoragePerCase," +
                 "        AverageDistributionPerCase," +
                 "        AdditionalCostsPerCase," +
                 "        CustomsClearanceTax," +
                 "        RetroAmount," +
                 "        VATTypeID," +
                 "        CountryOrRegion," +
                 "        GrapeVariety," +
                 "        Vintage," +
                 "        SpecifiedQuality," +
                 "        MinOrderQuantity," +
                 "        OrderMultiple," +
                 "        CommodityCode," +
                 "        BottleBarcode," +
                 "        CaseBarcode," +
                 "        SupplierCode," +
                 "        TaxTypeCode," +
                 "        ShelfLifeUnopened," +
                 "        ShelfLifeOpened," +
                 "        BottleHeight," +
                 "        BottleDepth," +
                 "        BottleLength," +
                 "        TotalFullWeightBottle," +
                 "        TotalEmptyWeightBottle," +
                 "        GlassWeightBottle," +
                 "        LabelWeightBottle," +
                 "        CorkWeightBottle," +
                 "        MetalCapsuleWeightBottle," +
                 "        PlasticCapsuleWeightBottle," +
                 "        CapWeightBottle," +
                 "        ClosureType," +
                 "        FrontLabelHeight," +
                 "        FrontLabelWidth," +
                 "        BackLabelWidth," +
                 "        LotNoPosition," +
                 "        JulianFormatLotNo," +
                 "        PregnancyLogo," +
                 "        DrinkResponsiblyMessage," +
                 "        GovernmentGuidelines," +
                 "        GiftBoxWidth," +
                 "        GiftBoxHeight," +
                 "        GiftBoxLength," +
                 "        GiftBoxCardboardWeight," +
                 "        GiftBoxWoodWeight," +
                 "        CaseWidth," +
                 "        CaseHeight," +
                 "        CaseLength," +
                 "        TotalCaseVolume," +
                 "        GrossCaseWeight," +
                 "        CartonWeight," +
                 "        WoodenBoxWeight," +
                 "        FullPalletHeight," +
                 "        FullPalletWeight," +
                 "        ShrinkWrapWeight," +
                 "        HasAllocations," +
                 "        HasBottleNumbers," +
                 "        FirstComeFirstServed," +
                 "        WebInformation," +
                 "        DistilleryInformation," +
                 "        ProductDescription," +
                 "        ProductionDescription," +
                 "        TastingNotesPrimary," +
                 "        TastingNotesSecondary," +
                 "        RecentAwards," +
                 "        PressQuote," +
                 "        FoodPairing," +
                 "        ServeSuggestion" +
                 " from   tblProduct" +
                 " where  ID = " + productID;

         try
         {
            ResultSet res = DatabaseManager.executeQuery("db_statement", query);

            // If no row matches productID, the defaults stay in place and the form is compared as
            // if the record were empty.
            if (res.next())
            {
               productCode = res.getString(1);
               productName = res.getString(2);
               // Numeric getters return 0 for SQL NULL under JDBC. A null stored number therefore
               // compares equal to a zero on the form.
               supplierID = res.getInt(3);
               parentProductID = res.getLong(4);
               // The yes/no columns are read as text and turned into booleans further down, once
               // all columns are read.
               String _inactive = res.getString(5);
               String _excludeFromSalesReport = res.getString(6);
               String _includeOnSupplierSalesReport = res.getString(7);
               String _reserveRentLargeCase = res.getString(8);
               brandID = res.getInt(9);
               productCategoryID = res.getInt(10);
               alcoholByVolume = res.getFloat(11);
               alcoholByVolumeOnLabel = res.getFloat(12);
               volumeOfLiquid = res.getFloat(13);
               bottlesPerCase = res.getInt(14);
               casesPerLayer = res.getInt(15);
               layersPerPallet = res.getInt(16);
               casesPerPallet = res.getInt(17);
               dutyStatusID = res.getInt(18);
               dutyTypeID = res.getInt(19);
               caseDuty = res.getDouble(20);
               casePurchasePrice = res.getDouble(21);
               recommendedRetailPrice = res.getDouble(22);
               wholesaleSellingPriceDP = res.getDouble(23);
               averageTransportPerCase = res.getDouble(24);
               averageStoragePerCase = res.getDouble(25);
               averageDistributionPerCase = res.getDouble(26);
               additionalCostsPerCase = res.getDouble(27);
               customsClearanceTax = res.getDouble(28);
               retroAmount = res.getDouble(29);
               vatTypeID = res.getInt(30);
               countryOrRegion = res.getString(31);
               grapeVariety = res.getString(32);
               vintage = res.getString(33);
               specifiedQuality = res.getString(34);
               minOrderQuantity = res.getString(35);
               orderMultiple = res.getString(36);
               commodityCode = res.getString(37);
               bottleBarcode = res.getString(38);
               caseBarcode = res.getString(39);
               supplierCode = res.getString(40);
               taxTypeCode = res.getString(41);
               shelfLifeUnopened = res.getString(42);
               shelfLifeOpened = res.getString(43);
               bottleHeight = res.getString(44);
               bottleDepth = res.getString(45);
               bottleLength = res.getString(46);
               totalFullWeightBottle = res.getFloat(47);
               totalEmptyWeightBottle = res.getFloat(48);
               glassWeightBottle = res.getFloat(49);
               labelWeightBottle = res.getFloat(50);
               corkWeightBottle = res.getFloat(51);
               metalCapsuleWeightBottle = res.getFloat(52);
               plasticCapsuleWeightBottle = res.getFloat(53);
               capWeightBottle = res.getFloat(54);
               closureType = res.getString(55);
               frontLabelHeight = res.getString(56);
               frontLabelWidth = res.getString(57);
               backLabelWidth = res.getString(58);
               lotNoPosition = res.getString(59);
               String _julianFormatLotNo = res.getString(60);
               String _pregnancyLogo = res.getString(61);
               String _drinkResponsiblyMessage = res.getString(62);
               String _governmentGuidelines = res.getString(63);
               giftBoxWidth = res.getString(64);
               giftBoxHeight = res.getString(65);
               giftBoxLength = res.getString(66);
               giftBoxCardboardWeight = res.getFloat(67);
               giftBoxWoodWeight = res.getFloat(68);
               caseWidth = res.getString(69);
               caseHeight = res.getString(70);
               caseLength = res.getString(71);
               totalCaseVolume = res.getString(72);
               grossCaseWeight = res.getFloat(73);
               cartonWeight = res.getFloat(74);
               woodenBoxWeight = res.getFloat(75);
               fullPalletHeight = res.getString(76);
               fullPalletWeight = res.getFloat(77);
               shrinkWrapWeight = res.getFloat(78);
               String _hasAllocations = res.getString(79);
               String _hasBottleNumbers = res.getString(80);
               String _firstComeFirstServed = res.getString(81);
               webInformation = res.getString(82);
               distilleryInformation = res.getString(83);
               productDescription = res.getString(84);
               productionDescription = res.getString(85);
               tastingNotesPrimary = res.getString(86);
               tastingNotesSecondary = res.getString(87);
               recentAwards = res.getString(88);
               pressQuote = res.getString(89);
               foodPairing = res.getString(90);
               serveSuggestion = res.getString(91);

               // Every stored string is trimmed and null becomes "". The form text is trimmed in
               // the same way before comparing, so a null column matches an empty field, and
               // leading or trailing spaces never count as a change.
               if (productCode != null)
                  productCode = productCode.trim();
               else
                  productCode = "";
               if (productName != null)
                  productName = productName.trim();
               else
                  productName = "";
               if (countryOrRegion != null)
                  countryOrRegion = countryOrRegion.trim();
               else
                  countryOrRegion = "";
               if (grapeVariety != null)
                  grapeVariety = grapeVariety.trim();
               else
                  grapeVariety = "";
               if (vintage != null)
                  vintage = vintage.trim();
               else
                  vintage = "";
               if (specifiedQuality != null)
                  specifiedQuality = specifiedQuality.trim();
               else
                  specifiedQuality = "";
               if (minOrderQuantity != null)
                  minOrderQuantity = minOrderQuantity.trim();
               else
                  minOrderQuantity = "";
               if (orderMultiple != null)
                  orderMultiple = orderMultiple.trim();
               else
                  orderMultiple = "";
               if (commodityCode != null)
                  commodityCode = commodityCode.trim();
               else
                  commodityCode = "";
               if (bottleBarcode != null)
                  bottleBarcode = bottleBarcode.trim();
               else
                  bottleBarcode = "";
               if (caseBarcode != null)
                  caseBarcode = caseBarcode.trim();
               else
                  caseBarcode = "";
               if (supplierCode != null)
                  supplierCode = supplierCode.trim();
               else
                  supplierCode = "";
               if (taxTypeCode != null)
                  taxTypeCode = taxTypeCode.trim();
               else
                  taxTypeCode = "";
               if (shelfLifeUnopened != null)
                  shelfLifeUnopened = shelfLifeUnopened.trim();
               else
                  shelfLifeUnopened = "";
               if (shelfLifeOpened != null)
                  shelfLifeOpened = shelfLifeOpened.trim();
               else
                  shelfLifeOpened = "";
               if (bottleHeight != null)
                  bottleHeight = bottleHeight.trim();
               else
                  bottleHeight = "";
               if (bottleDepth != null)
                  bottleDepth = bottleDepth.trim();
               else
                  bottleDepth = "";
               if (bottleLength != null)
                  bottleLength = bottleLength.trim();
               else
                  bottleLength = "";
               if (closureType != null)
                  closureType = closureType.trim();
               else
                  closureType = "";
               if (frontLabelHeight != null)
                  frontLabelHeight = frontLabelHeight.trim();
               else
                  frontLabelHeight = "";
               if (frontLabelWidth != null)
                  frontLabelWidth = frontLabelWidth.trim();
               else
                  frontLabelWidth = "";
               if (backLabelWidth != null)
                  backLabelWidth = backLabelWidth.trim();
               else
                  backLabelWidth = "";
               if (lotNoPosition != null)
                  lotNoPosition = lotNoPosition.trim();
               else
                  lotNoPosition = "";
               if (giftBoxWidth != null)
                  giftBoxWidth = giftBoxWidth.trim();
               else
                  giftBoxWidth = "";
               if (giftBoxHeight != null)
                  giftBoxHeight = giftBoxHeight.trim();
               else
                  giftBoxHeight = "";
               if (giftBoxLength != null)
                  giftBoxLength = giftBoxLength.trim();
               else
                  giftBoxLength = "";
               if (caseWidth != null)
                  caseWidth = caseWidth.trim();
               else
                  caseWidth = "";
               if (caseHeight != null)
                  caseHeight = caseHeight.trim();
               else
                  caseHeight = "";
               if (caseLength != null)
                  caseLength = caseLength.trim();
               else
                  caseLength = "";
               if (totalCaseVolume != null)
                  totalCaseVolume = totalCaseVolume.trim();
               else
                  totalCaseVolume = "";
               if (fullPalletHeight != null)
                  fullPalletHeight = fullPalletHeight.trim();
               else
                  fullPalletHeight = "";
               if (webInformation != null)
                  webInformation = webInformation.trim();
               else
                  webInformation = "";
               if (distilleryInformation != null)
                  distilleryInformation = distilleryInformation.trim();
               else
                  distilleryInformation = "";
               if (productDescription != null)
                  productDescription = productDescription.trim();
               else
                  productDescription = "";
               if (productionDescription != null)
                  productionDescription = productionDescription.trim();
               else
                  productionDescription = "";
               if (tastingNotesPrimary != null)
                  tastingNotesPrimary = tastingNotesPrimary.trim();
               else
                  tastingNotesPrimary = "";
               if (tastingNotesSecondary != null)
                  tastingNotesSecondary = tastingNotesSecondary.trim();
               else
                  tastingNotesSecondary = "";
               if (recentAwards != null)
                  recentAwards = recentAwards.trim();
               else
                  recentAwards = "";
               if (pressQuote != null)
                  pressQuote = pressQuote.trim();
               else
                  pressQuote = "";
               if (foodPairing != null)
                  foodPairing = foodPairing.trim();
               else
                  foodPairing = "";
               if (serveSuggestion != null)
                  serveSuggestion = serveSuggestion.trim();
               else
                  serveSuggestion = "";

               // Only the exact text "T" means true. Null, "F", lower-case "t" or any other value
               // leaves the flag false.
               if (_inactive != null && _inactive.equals("T"))
                  inactive = true;
               if (_excludeFromSalesReport != null && _excludeFromSalesReport.equals("T"))
                  excludeFromSalesReport = true;
               if (_includeOnSupplierSalesReport != null && _includeOnSupplierSalesReport.equals("T"))
                  includeOnSupplierSalesReport = true;
               if (_reserveRentLargeCase != null && _reserveRentLargeCase.equals("T"))
                  reserveRentLargeCase = true;
               if (_julianFormatLotNo != null && _julianFormatLotNo.equals("T"))
                  julianFormatLotNo = true;
               if (_pregnancyLogo != null && _pregnancyLogo.equals("T"))
                  pregnancyLogo = true;
               if (_drinkResponsiblyMessage != null && _drinkResponsiblyMessage.equals("T"))
                  drinkResponsiblyMessage = true;
               if (_governmentGuidelines != null && _governmentGuidelines.equals("T"))
                  governmentGuidelines = true;
               if (_hasAllocations != null && _hasAllocations.equals("T"))
                  hasAllocations = true;
               if (_hasBottleNumbers != null && _hasBottleNumbers.equals("T"))
                  hasBottleNumbers = true;
               if (_firstComeFirstServed != null && _firstComeFirstServed.equals("T"))
                  firstComeFirstServed = true;
            }

            res.close();
         }
         catch (Exception e)
         {
            return false;
         }
      }

      // getText() is trimmed to match the trimming applied to the stored value above.
      if (!productCode.equals(this.productCode.getText().trim()))
         modified = true;

      if (!productName.equals(this.productName.getText().trim()))
         modified = true;

      // The stored SupplierID is compared with the ID looked up from the selected supplier name,
      // so renaming a supplier does not by itself mark the product changed.
      if (supplierID != getSupplierID((String) supplier.getSelectedItem()))
         modified = true;

      if (parentProductID != this.parentProductID)
         modified = true;

      if (inactive != this.inactive.isSelected())
         modified = true;

      if (excludeFromSalesReport != this.excludeFromSalesReport.isSelected())
         modified = true;

      if (includeOnSupplierSalesReport != this.includeOnSupplierSalesReport.isSelected())
         modified = true;

      if (reserveRentLargeCase != this.reserveRentLargeCase.isSelected())
         modified = true;

      if (brandID != getBrandID((String) brand.getSelectedItem()))
         modified = true;

      if (productCategoryID != getProductCategoryID((String) productCategory.getSelectedItem()))
         modified = true;

      // The form amount is narrowed to float because the stored value was read with getFloat.
      // Comparing at the same precision avoids a false mismatch. For example, 0.1F widened to
      // double is not equal to 0.1, but (float) 0.1 == 0.1F.
      if (alcoholByVolume != (float) this.alcoholByVolume.getAmount())
         modified = true;

      if (alcoholByVolumeOnLabel != (float) this.alcoholByVolumeOnLabel.getAmount())
         modified = true;

      if (volumeOfLiquid != (float) this.volumeOfLiquid.getAmount())
         modified = true;

      // Whole-number counts are compared exactly, with no rounding.
      if (bottlesPerCase != this.bottlesPerCase.getNumber())
         modified = true;

      if (casesPerLayer != this.casesPerLayer.getNumber())
         modified = true;

      if (layersPerPallet != this.layersPerPallet.getNumber())
         modified = true;

      if (casesPerPallet != this.casesPerPallet.getNumber())
         modified = true;

      // The stored ID is compared with the combo box position, not with the shown text. See the
      // note on the dutyStatus field.
      if (dutyStatusID != dutyStatus.getSelectedIndex())
         modified = true;

      if (dutyTypeID != dutyType.getSelectedIndex())
         modified = true;

      // Money amounts are read as double and both sides pass through the same Params.round(...,
      // 2), so only differences that survive that rounding count as a change.
      if (Params.round(caseDuty, 2) != Params.round(this.caseDuty.getAmount(), 2))
         modified = true;

      if (Params.round(casePurchasePrice, 2) != Params.round(this.casePurchasePrice.getAmount(), 2))
         modified = true;

      if (Params.round(recommendedRetailPrice, 2) != Params.round(this.recommendedRetailPrice.getAmount(), 2))
         modified = true;

      if (Params.round(wholesaleSellingPriceDP, 2) != Params.round(this.wholesaleSellingPriceDP.getAmount(), 2))
         modified = true;

      if (Params.round(averageTransportPerCase, 2) != Params.round(this.averageTransportPerCase.getAmount(), 2))
         modified = true;

      if (Params.round(averageStoragePerCase, 2) != Params.round(this.averageStoragePerCase.getAmount(), 2))
         modified = true;

      if (Params.round(averageDistributionPerCase, 2) != Params.round(this.averageDistributionPerCase.getAmount(), 2))
         modified = true;

      if (Params.round(additionalCostsPerCase, 2) != Params.round(this.additionalCostsPerCase.getAmount(), 2))
         modified = true;

      if (Params.round(customsClearanceTax, 2) != Params.round(this.customsClearanceTax.getAmount(), 2))
         modified = true;

      if (Params.round(retroAmount, 2) != Params.round(this.retroAmount.getAmount(), 2))
         modified = true;

      // As with duty status, VATTypeID must equal the position of the selection in
      // Product.vatTypes.
      if (vatTypeID != vatType.getSelectedIndex())
         modified = true;

      if (!countryOrRegion.equals(this.countryOrRegion.getText().trim()))
         modified = true;

      if (!grapeVariety.equals(this.grapeVariety.getText().trim()))
         modified = true;

      if (!vintage.equals(this.vintage.getText().trim()))
         modified = true;

      if (!specifiedQuality.equals(this.specifiedQuality.getText().trim()))
         modified = true;

      if (!minOrderQuantity.equals(this.minOrderQuantity.getText().trim()))
         modified = true;

      if (!orderMultiple.equals(this.orderMultiple.getText().trim()))
         modified = true;

      if (!commodityCode.equals(this.commodityCode.getText().trim()))
         modified = true;

      if (!bottleBarcode.equals(this.bottleBarcode.getText().trim()))
         modified = true;

      if (!caseBarcode.equals(this.caseBarcode.getText().trim()))
         modified = true;

      if (!supplierCode.equals(this.supplierCode.getText().trim()))
         modified = true;

      if (!taxTypeCode.equals(this.taxTypeCode.getText().trim()))
         modified = true;

      if (!shelfLifeUnopened.equals(this.shelfLifeUnopened.getText().trim()))
         modified = true;

      if (!shelfLifeOpened.equals(this.shelfLifeOpened.getText().trim()))
         modified = true;

      // Dimensions are compared as text. "750" and "750 " match after trimming, but "750" and
      // "750.0" do not.
      if (!bottleHeight.equals(this.bottleHeight.getText().trim()))
         modified = true;

      if (!bottleDepth.equals(this.bottleDepth.getText().trim()))
         modified = true;

      if (!bottleLength.equals(this.bottleLength.getText().trim()))
         modified = true;

      // Weights use the same float narrowing as the alcohol and volume amounts, so a value stored
      // through getFloat matches the amount shown.
      if (totalFullWeightBottle != (float) this.totalFullWeightBottle.getAmount())
         modified = true;

      if (totalEmptyWeightBottle != (float) this.totalEmptyWeightBottle.getAmount())
         modified = true;

      if (glassWeightBottle != (float) this.glassWeightBottle.getAmount())
         modified = true;

      if (labelWeightBottle != (float) this.labelWeightBottle.getAmount())
         modified = true;

      if (corkWeightBottle != (float) this.corkWeightBottle.getAmount())
         modified = true;

      if (metalCapsuleWeightBottle != (float) this.metalCapsuleWeightBottle.getAmount())
         modified = true;

      if (plasticCapsuleWeightBottle != (float) this.plasticCapsuleWeightBottle.getAmount())
         modified = true;

      if (capWeightBottle != (float) this.capWeightBottle.getAmount())
         modified = true;

      if (!closureType.equals(this.closureType.getText().trim()))
         modified = true;

      if (!frontLabelHeight.equals(this.frontLabelHeight.getText().trim()))
         modified = true;

      if (!frontLabelWidth.equals(this.frontLabelWidth.getText().trim()))
         modified = true;

      if (!backLabelWidth.equals(this.backLabelWidth.getText().trim()))
         modified = true;

      if (!lotNoPosition.equals(this.lotNoPosition.getText().trim()))
         modified = true;

      if (julianFormatLotNo != this.julianFormatLotNo.isSelected())
         modified = true;

      if (pregnancyLogo != this.pregnancyLogo.isSelected())
         modified = true;

      if (drinkResponsiblyMessage != this.drinkResponsiblyMessage.isSelected())
         modified = true;

      if (governmentGuidelines != this.governmentGuidelines.isSelected())
         modified = true;

      if (!giftBoxWidth.equals(this.giftBoxWidth.getText().trim()))
         modified = true;

      if (!giftBoxHeight.equals(this.giftBoxHeight.getText().trim()))
         modified = true;

      if (!giftBoxLength.equals(this.giftBoxLength.getText().trim()))
         modified = true;

      if (giftBoxCardboardWeight != (float) this.giftBoxCardboardWeight.getAmount())
         modified = true;

      if (giftBoxWoodWeight != (float) this.giftBoxWoodWeight.getAmount())
         modified = true;

      if (!caseWidth.equals(this.caseWidth.getText().trim()))
         modified = true;

      if (!caseHeight.equals(this.caseHeight.getText().trim()))
         modified = true;

      if (!caseLength.equals(this.caseLength.getText().trim()))
         modified = true;

      if (!totalCaseVolume.equals(this.totalCaseVolume.getText().trim()))
         modified = true;

      if (grossCaseWeight != (float) this.grossCaseWeight.getAmount())
         modified = true;

      if (cartonWeight != (float) this.cartonWeight.getAmount())
         modified = true;

      if (woodenBoxWeight != (float) this.woodenBoxWeight.getAmount())
         modified = true;

      // Pallet height is text like the other dimensions, while the pallet and shrink wrap weights
      // below are float amounts.
      if (!fullPalletHeight.equals(this.fullPalletHeight.getText().trim()))
         modified = true;

      if (fullPalletWeight != (float) this.fullPalletWeight.getAmount())
         modified = true;

      if (shrinkWrapWeight != (float) this.shrinkWrapWeight.getAmount())
         modified = true;

      // These three flags came back as "T" or other text and were turned into booleans above, so
      // only a stored "T" matches a ticked box.
      if (hasAllocations != this.hasAllocations.isSelected())
         modified = true;

      if (hasBottleNumbers != this.hasBottleNumbers.isSelected())
         modified = true;

      if (firstComeFirstServed != this.firstComeFirstServed.isSelected())
         modified = true;

      // The long descriptive text fields follow the same trim and null-to-empty rule as the short
      // ones. Whitespace added or removed only at the ends is not a change.
      if (!webInformation.equals(this.webInformation.getText().trim()))
         modified = true;

      if (!distilleryInformation.equals(this.distilleryInformation.getText().trim()))
         modified = true;

      if (!productDescription.equals(this.productDescription.getText().trim()))
         modified = true;

      if (!productionDescription.equals(this.productionDescription.getText().trim()))
         modified = true;

      if (!tastingNotesPrimary.equals(this.tastingNotesPrimary.getText().trim()))
         modified = true;

      if (!tastingNotesSecondary.equals(this.tastingNotesSecondary.getText().trim()))
         modified = true;

      if (!recentAwards.equals(this.recentAwards.getText().trim()))
         modified = true;

      if (!pressQuote.equals(this.pressQuote.getText().trim()))
         modified = true;

      if (!foodPairing.equals(this.foodPairing.getText().trim()))
         modified = true;

      if (!serveSuggestion.equals(this.serveSuggestion.getText().trim()))
         modified = true;

      // Nutrition and the two allocation views are checked on every call, even when a product
      // field already differs. A change in any of them alone marks the product as modified.
      if (modifiedProductNutrition())
         modified = true;

      if (allocations.modified())
         modified = true;

      if (allocationCustomerShare.modified())
         modified = true;

      return modified;
   }

}
