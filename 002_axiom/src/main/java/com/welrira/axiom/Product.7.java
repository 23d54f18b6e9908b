package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextField;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Form panel for one product. productID selects the tblProduct row that find() loads.
 */
class Product extends JPanel
{
	private long productID = 0;

    private TextField			productCode 				= new TextField(8);
	private TextField 			productName 				= new TextField(50);
    private AutoCompleteComboBox supplier                   = new AutoCompleteComboBox(new Vector<String>());
    /**
     * 0 means no parent product. parentProductCode shows the parent's code once it is found.
     */
    private long				parentProductID 			= 0;
    private TextField			parentProductCode			= new TextField(8);
    private JCheckBox			inactive					= new JCheckBox("Inactive", false);
    private JCheckBox			excludeFromSalesReport		= new JCheckBox("Exclude from sales report", false);
    private JCheckBox			includeOnSupplierSalesReport= new JCheckBox("Include on supplier sales report", false);
    private JCheckBox			reserveRentLargeCase		= new JCheckBox("Reserve rent large case", false);

	private AutoCompleteComboBox	brand					= new AutoCompleteComboBox(new Vector<String>());
	private AutoCompleteComboBox  productCategory		    = new AutoCompleteComboBox(new Vector<String>());
	private AmountField       	alcoholByVolume				= new AmountField(5);
	private AmountField       	alcoholByVolumeOnLabel		= new AmountField(5);
	private AmountField       	volumeOfLiquid				= new AmountField(5);
	private NumberField       	bottlesPerCase 				= new NumberField(5);
	private NumberField       	casesPerLayer 				= new NumberField(5);
	private NumberField       	layersPerPallet 			= new NumberField(5);
	private NumberField       	casesPerPallet 				= new NumberField(5);

    /**
     * For these three lists the selected index is the stored ID; find() sets them that way.
     */
    private AutoCompleteComboBox dutyStatus                 = new AutoCompleteComboBox(Arrays.asList(dutyStatuses));
    private AutoCompleteComboBox dutyType                   = new AutoCompleteComboBox(Arrays.asList(Duty.dutyTypes));
	private AmountField  		caseDuty 					= new AmountField(7);
	private AmountField     	casePurchasePrice			= new AmountField(7);
	private AmountField  		recommendedRetailPrice		= new AmountField(7);
	private AmountField     	wholesaleSellingPriceDP		= new AmountField(7);
	private AmountField     	averageTransportPerCase		= new AmountField(7);
	private AmountField     	averageStoragePerCase		= new AmountField(7);
	private AmountField     	averageDistributionPerCase	= new AmountField(7);
	private AmountField     	additionalCostsPerCase		= new AmountField(7);
	private AmountField     	customsClearanceTax			= new AmountField(7);
	private AmountField     	retroAmount					= new AmountField(7);
    private AutoCompleteComboBox vatType                    = new AutoCompleteComboBox(Arrays.asList(vatTypes));
    private TextField			countryOrRegion 			= new TextField(25);
    private TextField			grapeVariety 				= new TextField(25);
    private TextField			vintage 			     	= new TextField(25);
    private TextField			specifiedQuality 			= new TextField(25);
	private TextField			minOrderQuantity			= new TextField(25);
    private TextField			orderMultiple      			= new TextField(25);
	private TextField			commodityCode 				= new TextField(25);
    private TextField			bottleBarcode 				= new TextField(25);
    private TextField			caseBarcode 				= new TextField(25);
	private TextField			supplierCode 				= new TextField(25);
	private TextField			taxTypeCode 				= new TextField(25);
	private TextField			shelfLifeUnopened 			= new TextField(25);
	private TextField			shelfLifeOpened 			= new TextField(25);


	private TextField			bottleHeight 				= new TextField(5);
	private TextField			bottleDepth 				= new TextField(5);
	private TextField			bottleLength 				= new TextField(5);
	private AmountField       	totalFullWeightBottle 		= new AmountField(5);
	private AmountField       	totalEmptyWeightBottle		= new AmountField(5);
	private AmountField       	glassWeightBottle 			= new AmountField(5);
	private AmountField       	labelWeightBottle 			= new AmountField(5);
	private AmountField       	corkWeightBottle 			= new AmountField(5);
	private AmountField       	metalCapsuleWeightBottle	= new AmountField(5);
	private AmountField       	plasticCapsuleWeightBottle	= new AmountField(5);
	private AmountField         capWeightBottle 			= new AmountField(5);
	private TextField			closureType 				= new TextField(15);
	private TextField			frontLabelHeight 			= new TextField(5);
	private TextField			frontLabelWidth 			= new TextField(5);
	private TextField			backLabelWidth 				= new TextField(5);
	private TextField			lotNoPosition 				= new TextField(15);
	private JCheckBox			julianFormatLotNo 			= new JCheckBox("Is the lot number format Julian L-YY-DDD-TT:TT?", false);
	private JCheckBox			pregnancyLogo 				= new JCheckBox("Label include preganancy logo?", false);
	private JCheckBox			drinkResponsiblyMessage	 	= new JCheckBox("Label include 'drink responsibly' message?", false);
	private JCheckBox			governmentGuidelines 		= new JCheckBox("Label include UK Government guidelines on the consumption of alcohol?", false);

	private TextField			giftBoxWidth 				= new TextField(5);
	private TextField			giftBoxHeight 				= new TextField(5);
	private TextField			giftBoxLength 				= new TextField(5);
	private AmountField       	giftBoxCardboardWeight 		= new AmountField(5);
	private AmountField       	giftBoxWoodWeight 			= new AmountField(5);
	private TextField			caseWidth 					= new TextField(5);
	private TextField			caseHeight 					= new TextField(5);
	private TextField			caseLength 					= new TextField(5);
	private TextField			totalCaseVolume 			= new TextField(5);
	private AmountField       	grossCaseWeight 			= new AmountField(5);
	private AmountField       	cartonWeight 				= new AmountField(5);

	private ProductAllocation		allocations;

    /**
     * Loads the tblProduct row whose ID is productID into the form fields, then loads the related
     * nutrition, allocation and customer share data. finding is true while the fields are being
     * filled.
     */
    public void find() throws Exception
    {
    	finding      = true;
    	foundProduct = false;
    	float liquidCostPerLitre = 0;

		// The reads below go by column position, 1 to 91, so this column order is their contract.
		// Adding, removing or moving a column means renumbering every later getX call.
		String query = " select "
			+	"ProductCode,	"
			+	"ProductName,	"
			+	"SupplierID,	"
			+	"ParentProductID,	"
			+	"Inactive,	"
			+	"ExcludeFromSalesReport,	"
			+	"IncludeOnSupplierSalesReport,	"
			+	"ReserveRentLargeCase,	"
			+	"BrandID,	"
			+	"ProductCategoryID,	"
			+	"AlcoholByVolume,	"
			+	"AlcoholByVolumeOnLabel,	"
			+	"VolumeOfLiquid,	"
			+	"BottlesPerCase,	"
			+	"CasesPerLayer,	"
			+	"LayersPerPallet,	"
			+	"CasesPerPallet,	"
			+	"DutyStatusID,	"
			+	"DutyTypeID,	"
			+	"CaseDuty,	"
			+	"CasePurchasePrice,	"
			+	"RecommendedRetailPrice,	"
			+	"WholesaleSellingPriceDP,	"
			+	"AverageTransportPerCase,	"
			+	"AverageStoragePerCase,	"
			+	"AverageDistributionPerCase,	"
			+	"AdditionalCostsPerCase,	"
			+	"CustomsClearanceTax,	"
			+	"RetroAmount,	"
			+	"VATTypeID,	"
			+	"CountryOrRegion,	"
			+	"GrapeVariety,	"
			+	"Vintage,	"
			+	"SpecifiedQuality,	"
			+	"MinOrderQuantity,	"
			+	"OrderMultiple,	"
			+	"CommodityCode,	"
			+	"BottleBarcode,	"
			+	"CaseBarcode,	"
			+	"SupplierCode,	"
			+	"TaxTypeCode,	"
			+	"ShelfLifeUnopened,	"
			+	"ShelfLifeOpened,	"
			+	"BottleHeight,	"
			+	"BottleDepth,	"
			+	"BottleLength,	"
			+	"TotalFullWeightBottle,	"
			+	"TotalEmptyWeightBottle,	"
			+	"GlassWeightBottle,	"
			+	"LabelWeightBottle,	"
			+	"CorkWeightBottle,	"
			+	"MetalCapsuleWeightBottle,	"
			+	"PlasticCapsuleWeightBottle,	"
			+	"CapWeightBottle,	"
			+	"ClosureType,	"
			+	"FrontLabelHeight,	"
			+	"FrontLabelWidth,	"
			+	"BackLabelWidth,	"
			+	"LotNoPosition,	"
			+	"JulianFormatLotNo,	"
			+	"PregnancyLogo,	"
			+	"DrinkResponsiblyMessage,	"
			+	"GovernmentGuidelines,	"
			+	"GiftBoxWidth,	"
			+	"GiftBoxHeight,	"
			+	"GiftBoxLength,	"
			+	"GiftBoxCardboardWeight,	"
			+	"GiftBoxWoodWeight,	"
			+	"CaseWidth,	"
			+	"CaseHeight,	"
			+	"CaseLength,	"
			+	"TotalCaseVolume,	"
			+	"GrossCaseWeight,	"
			+	"CartonWeight,	"
			+	"WoodenBoxWeight,	"
			+	"FullPalletHeight,	"
			+	"FullPalletWeight,	"
			+	"ShrinkWrapWeight,	"
			+	"HasAllocations,	"
			+	"HasBottleNumbers,	"
			+	"FirstComeFirstServed,	"
			+	"WebInformation,	"
			+	"DistilleryInformation,	"
			+	"ProductDescription,	"
			+	"ProductionDescription,	"
			+	"TastingNotesPrimary,	"
			+	"TastingNotesSecondary,	"
			+	"RecentAwards,	"
			+	"PressQuote,	"
			+	"FoodPairing,	"
			+	"ServeSuggestion "
			+	"from	"
			+	"tblProduct "
			+	"where	"
			+	"ID = " +  productID;

		try
		{
			ResultSet rs = DatabaseManager.executeQuery("db_statement", query);

			// Only the first row is read. If no row matches, foundProduct stays false and every
			// field keeps its earlier content.
			if(rs.next())
			{
				productCode.setText(rs.getString(1));
				productName.setText(rs.getString(2));

				// getInt, getLong and getFloat return 0 for a NULL column, so a missing supplier,
				// brand, category or amount looks the same as zero. getString returns null
				// instead.
				int supplierID					= rs.getInt(3);
				parentProductID					= rs.getLong(4);
				String inactive					= rs.getString(5);
				String excludeFromSalesReport	= rs.getString(6);
				String includeOnSupplierSalesReport	= rs.getString(7);
				String reserveRentLargeCase		= rs.getString(8);
				int brandID							= rs.getInt(9);
				int productCategoryID				= rs.getInt(10);
				alcoholByVolume.setAmount(			rs.getFloat(11));
				alcoholByVolumeOnLabel.setAmount(	rs.getFloat(12));
				volumeOfLiquid.setAmount(			rs.getFloat(13));
				bottlesPerCase.setNumber(			rs.getInt(14));
				casesPerLayer.setNumber(			rs.getInt(15));
				layersPerPallet.setNumber(			rs.getInt(16));
				casesPerPallet.setNumber(			rs.getInt(17));
				int dutyStatusID				=   rs.getInt(18);
				int dutyTypeID					=   rs.getInt(19);
				caseDuty.setAmount(					rs.getFloat(20));
				casePurchasePrice.setAmount(		rs.getFloat(21));
				recommendedRetailPrice.setAmount(	rs.getFloat(22));
				wholesaleSellingPriceDP.setAmount(	rs.getFloat(23));
				averageTransportPerCase.setAmount(	rs.getFloat(24));
				averageStoragePerCase.setAmount(	rs.getFloat(25));
				averageDistributionPerCase.setAmount(rs.getFloat(26));
				additionalCostsPerCase.setAmount(	rs.getFloat(27));
				customsClearanceTax.setAmount(		rs.getFloat(28));
				retroAmount.setAmount(				rs.getFloat(29));
				int vatTypeID						= rs.getInt(30);
				countryOrRegion.setText(			rs.getString(31));
				grapeVariety.setText(				rs.getString(32));
				vintage.setText(					rs.getString(33));
				specifiedQuality.setText(			rs.getString(34));
				minOrderQuantity.setText(			rs.getString(35));
				orderMultiple.setText(				rs.getString(36));
				commodityCode.setText(				rs.getString(37));
				bottleBarcode.setText(				rs.getString(38));
				caseBarcode.setText(				rs.getString(39));
				supplierCode.setText(				rs.getString(40));
				taxTypeCode.setText(				rs.getString(41));
				shelfLifeUnopened.setText(			rs.getString(42));
				shelfLifeOpened.setText(			rs.getString(43));
				bottleHeight.setText(				rs.getString(44));
				bottleDepth.setText(				rs.getString(45));
				bottleLength.setText(				rs.getString(46));
				totalFullWeightBottle.setAmount(	rs.getFloat(47));
				totalEmptyWeightBottle.setAmount(	rs.getFloat(48));
				glassWeightBottle.setAmount(		rs.getFloat(49));
				labelWeightBottle.setAmount(		rs.getFloat(50));
				corkWeightBottle.setAmount(			rs.getFloat(51));
				metalCapsuleWeightBottle.setAmount(	rs.getFloat(52));
				plasticCapsuleWeightBottle.setAmount(rs.getFloat(53));
				capWeightBottle.setAmount(			rs.getFloat(54));
				closureType.setText(				rs.getString(55));
				frontLabelHeight.setText(			rs.getString(56));
				frontLabelWidth.setText(			rs.getString(57));
				backLabelWidth.setText(				rs.getString(58));
				lotNoPosition.setText(				rs.getString(59));
				String julianFormatLotNo			= rs.getString(60);
				String pregnancyLogo				= rs.getString(61);
				String drinkResponsiblyMessage		= rs.getString(62);
				String governmentGuidelines			= rs.getString(63);
				giftBoxWidth.setText(				rs.getString(64));
				giftBoxHeight.setText(				rs.getString(65));
				giftBoxLength.setText(				rs.getString(66));
				giftBoxCardboardWeight.setAmount(	rs.getFloat(67));
				giftBoxWoodWeight.setAmount(		rs.getFloat(68));
				caseWidth.setText(					rs.getString(69));
				caseHeight.setText(					rs.getString(70));
				caseLength.setText(					rs.getString(71));
				totalCaseVolume.setText(			rs.getString(72));
				grossCaseWeight.setAmount(			rs.getFloat(73));
				cartonWeight.setAmount(				rs.getFloat(74));
				woodenBoxWeight.setAmount(			rs.getFloat(75));
				fullPalletHeight.setText(			rs.getString(76));
				fullPalletWeight.setAmount(			rs.getFloat(77));
				shrinkWrapWeight.setAmount(			rs.getFloat(78));
				String hasAllocations				= rs.getString(79);
				String hasBottleNumbers				= rs.getString(80);
				String firstComeFirstServed			= rs.getString(81);
				webInformation.setText(				rs.getString(82));
				distilleryInformation.setText(		rs.getString(83));
				productDescription.setText(			rs.getString(84));
				productionDescription.setText(		rs.getString(85));
				tastingNotesPrimary.setText(		rs.getString(86));
				tastingNotesSecondary.setText(		rs.getString(87));
				recentAwards.setText(				rs.getString(88));
				pressQuote.setText(					rs.getString(89));
				foodPairing.setText(				rs.getString(90));
				serveSuggestion.setText(			rs.getString(91));

				// Leading and trailing spaces from the stored values are removed before display.
				// An empty field is left as it is.
				if(!productCode.getText().equals(""))
					productCode.setText(productCode.getText().trim());

				if(!productName.getText().equals(""))
					productName.setText(productName.getText().trim());

				if(!countryOrRegion.getText().equals(""))
					countryOrRegion.setText(countryOrRegion.getText().trim());

				if(!grapeVariety.getText().equals(""))
					grapeVariety.setText(grapeVariety.getText().trim());

				if(!vintage.getText().equals(""))
					vintage.setText(vintage.getText().trim());

				if(!specifiedQuality.getText().equals(""))
					specifiedQuality.setText(specifiedQuality.getText().trim());

				if(!minOrderQuantity.getText().equals(""))
					minOrderQuantity.setText(minOrderQuantity.getText().trim());

				if(!orderMultiple.getText().equals(""))
					orderMultiple.setText(orderMultiple.getText().trim());

				if(!commodityCode.getText().equals(""))
					commodityCode.setText(commodityCode.getText().trim());

				if(!bottleBarcode.getText().equals(""))
					bottleBarcode.setText(bottleBarcode.getText().trim());

				if(!caseBarcode.getText().equals(""))
					caseBarcode.setText(caseBarcode.getText().trim());

				if(!supplierCode.getText().equals(""))
					supplierCode.setText(supplierCode.getText().trim());

				if(!taxTypeCode.getText().equals(""))
					taxTypeCode.setText(taxTypeCode.getText().trim());

				if(!shelfLifeUnopened.getText().equals(""))
					shelfLifeUnopened.setText(shelfLifeUnopened.getText().trim());

				if(!shelfLifeOpened.getText().equals(""))
					shelfLifeOpened.setText(shelfLifeOpened.getText().trim());

				if(!bottleHeight.getText().equals(""))
					bottleHeight.setText(bottleHeight.getText().trim());

				if(!bottleDepth.getText().equals(""))
					bottleDepth.setText(bottleDepth.getText().trim());

				if(!bottleLength.getText().equals(""))
					bottleLength.setText(bottleLength.getText().trim());

				if(!closureType.getText().equals(""))
					closureType.setText(closureType.getText().trim());

				if(!frontLabelHeight.getText().equals(""))
					frontLabelHeight.setText(frontLabelHeight.getText().trim());

				if(!frontLabelWidth.getText().equals(""))
					frontLabelWidth.setText(frontLabelWidth.getText().trim());

				if(!backLabelWidth.getText().equals(""))
					backLabelWidth.setText(backLabelWidth.getText().trim());

				if(!lotNoPosition.getText().equals(""))
					lotNoPosition.setText(lotNoPosition.getText().trim());

				if(!giftBoxWidth.getText().equals(""))
					giftBoxWidth.setText(giftBoxWidth.getText().trim());

				if(!giftBoxHeight.getText().equals(""))
					giftBoxHeight.setText(giftBoxHeight.getText().trim());

				if(!giftBoxLength.getText().equals(""))
					giftBoxLength.setText(giftBoxLength.getText().trim());

				if(!caseWidth.getText().equals(""))
					caseWidth.setText(caseWidth.getText().trim());

				if(!caseHeight.getText().equals(""))
					caseHeight.setText(caseHeight.getText().trim());

				if(!caseLength.getText().equals(""))
					caseLength.setText(caseLength.getText().trim());

				if(!totalCaseVolume.getText().equals(""))
					totalCaseVolume.setText(totalCaseVolume.getText().trim());

				if(!fullPalletHeight.getText().equals(""))
					fullPalletHeight.setText(fullPalletHeight.getText().trim());

				if(!webInformation.getText().equals(""))
					webInformation.setText(webInformation.getText().trim());

				if(!distilleryInformation.getText().equals(""))
					distilleryInformation.setText(distilleryInformation.getText().trim());

				if(!productDescription.getText().equals(""))
					productDescription.setText(productDescription.getText().trim());

				if(!productionDescription.getText().equals(""))
					productionDescription.setText(productionDescription.getText().trim());

				if(!tastingNotesPrimary.getText().equals(""))
					tastingNotesPrimary.setText(tastingNotesPrimary.getText().trim());

				if(!tastingNotesSecondary.getText().equals(""))
					tastingNotesSecondary.setText(tastingNotesSecondary.getText().trim());

				if(!recentAwards.getText().equals(""))
					recentAwards.setText(recentAwards.getText().trim());

				if(!pressQuote.getText().equals(""))
					pressQuote.setText(pressQuote.getText().trim());

				if(!foodPairing.getText().equals(""))
					foodPairing.setText(foodPairing.getText().trim());

				if(!serveSuggestion.getText().equals(""))
					serveSuggestion.setText(serveSuggestion.getText().trim());

				// Flags are stored as the string "T". Any other value, including NULL, leaves the
				// box as it was rather than clearing it, so a box ticked before this call stays
				// ticked.
				if(inactive!=null && inactive.equals("T"))
					this.inactive.setSelected(true);

				if(excludeFromSalesReport!=null && excludeFromSalesReport.equals("T"))
					this.excludeFromSalesReport.setSelected(true);

				if(includeOnSupplierSalesReport!=null && includeOnSupplierSalesReport.equals("T"))
					this.includeOnSupplierSalesReport.setSelected(true);

				if(reserveRentLargeCase!=null&& reserveRentLargeCase.equals("T"))
					this.reserveRentLargeCase.setSelected(true);

				if(julianFormatLotNo!=null&& julianFormatLotNo.equals("T"))
					this.julianFormatLotNo.setSelected(true);

				if(pregnancyLogo!=null&& pregnancyLogo.equals("T"))
					this.pregnancyLogo.setSelected(true);

				if(drinkResponsiblyMessage!=null&& drinkResponsiblyMessage.equals("T"))
					this.drinkResponsiblyMessage.setSelected(true);

				if(governmentGuidelines!=null&& governmentGuidelines.equals("T"))
					this.governmentGuidelines.setSelected(true);

        		supplier.setSelectedItem(getSupplierName(supplierID));
        		brand.setSelectedItem(getBrandName(brandID));
        		productCategory.setSelectedItem(getProductCategoryName(productCategoryID));

        		// The stored IDs are used directly as list positions. The entries of dutyStatuses,
        		// Duty.dutyTypes and vatTypes must therefore stay in the same order as the IDs in
        		// the database. A NULL column reads as 0 and picks the first entry.
        		dutyStatus.setSelectedIndex(dutyStatusID);
        		dutyType.setSelectedIndex(dutyTypeID);
        		vatType.setSelectedIndex(vatTypeID);

				if(hasAllocations!=null && hasAllocations.equals("T"))
					this.hasAllocations.setSelected(true);

				if(hasBottleNumbers!=null && hasBottleNumbers.equals("T"))
					this.hasBottleNumbers.setSelected(true);

				if(firstComeFirstServed!=null && firstComeFirstServed.equals("T"))
					this.firstComeFirstServed.setSelected(true);

				// A parent ID of 0 means the product has no parent. If the parent row is not
				// found, parentProductCode keeps whatever text it already held.
				if(parentProductID != 0)
				{
					query =	" select "
						+	"ProductCode "
						+	"from	"
						+	"tblProduct "
						+	"where	"
						+	"ID = " +  parentProductID;

					// rs is still open at this point, so the parent lookup runs under a different
					// statement name from the main query.
					ResultSet rs2 = DatabaseManager.executeQuery("db_statement2", query);

					if(rs2.next())
					{
						parentProductCode.setText(rs2.getString(1));
					}

					rs2.close();

				}


					// After setText the caret sits at the end of the text, which scrolls long
					// fields to their tail. Moving it to 0 shows each one from its start.
					productName.setCaretPosition(0);
					webInformation.setCaretPosition(0);
					distilleryInformation.setCaretPosition(0);
					productDescription.setCaretPosition(0);
					productionDescription.setCaretPosition(0);
					tastingNotesPrimary.setCaretPosition(0);
					tastingNotesSecondary.setCaretPosition(0);
					recentAwards.setCaretPosition(0);
					pressQuote.setCaretPosition(0);
					foodPairing.setCaretPosition(0);
					serveSuggestion.setCaretPosition(0);
					foundProduct = true;
			}

			rs.close();
		}
		catch(SQLException ex)
		{
			// The SQLException becomes a plain Exception whose message carries the SQL state and
			// the vendor error code. The original exception is not attached as a cause.
			throw new Exception(	ex.getMessage()
									+ " [" + ex.getSQLState() + "]"
									+ " Database error code:"
									+ ex.getErrorCode());
		}

		// Nutrition, allocations and customer shares are loaded only when the product row exists,
		// and all are keyed by the same productID.
		if(foundProduct)
		{	try
			{
				findProductNutrition();
				allocations.find(productID);
				allocationCustomerShare.find(productID);
			}
			catch(Exception ex)
		    {
				throw ex;
		    }

		}

		finding = false;

		// Focus goes back to the product code once loading is done.
		productCode.requestFocus();
    }

}
