package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextField;
import com.welrira.utils.StringManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

// Holds the product's input controls and its save() method, which validates the form, builds
// either an insert or an update statement from the control values, and runs it together with
// the related nutrition, allocation and allocation-share saves inside one database transaction.
class Product extends JPanel {
	/**
	 * Key of the row being edited. The existence probe in save() reads it, and on insert save()
	 * overwrites it with the generated ID.
	 */
	private long productID;
	private TextField productCode= new TextField(8);
	private TextField productName=new TextField(50);
	/**
	 * The selected supplier text is turned into SupplierID by getSupplierID at save time, not
	 * stored directly.
	 */
	private AutoCompleteComboBox supplier=new AutoCompleteComboBox(new Vector());
	/**
	 * Written as a bare number in both statements, so it is saved as whatever value it holds,
	 * never as NULL.
	 */
	private long parentProductID;
	private JCheckBox inactive= new JCheckBox ("Inactive", false);
	private JCheckBox excludeFromSalesReport= new JCheckBox ("Exclude from sales report", false);
	private JCheckBox includeOnSupplierSalesReport= new JCheckBox ("Include on supplier sales report", false);
	private JCheckBox reserveRentLargeCase=new JCheckBox ("Reserve rent large case", false);
	/**
	 * The selected brand text is turned into BrandID by getBrandID during save().
	 */
	private AutoCompleteComboBox brand=new AutoCompleteComboBox(new Vector());
	/**
	 * The selected category text is turned into ProductCategoryID by getProductCategoryID during
	 * save().
	 */
	private AutoCompleteComboBox productCategory=new AutoCompleteComboBox(new Vector());
	/**
	 * Passed through Params.round with 2 places before it is written. The bottle and case weight
	 * fields are written from getAmount without that call.
	 */
	private AmountField alcoholByVolume=new AmountField(5);
	private AmountField alcoholByVolumeOnLabel=new AmountField(5);
	/**
	 * Passed through Params.round with 4 places rather than the 2 used for the other rounded
	 * amounts.
	 */
	private AmountField volumeOfLiquid=new AmountField(5);
	/**
	 * Written from getNumber as an unquoted number, so it is never NULL in the statement.
	 */
	private NumberField bottlesPerCase=new NumberField(5);
	private NumberField casesPerLayer=new NumberField(5);
	private NumberField layersPerPallet= new NumberField(5);
	private NumberField casesPerPallet=new NumberField(5);
	/**
	 * The saved DutyStatusID is this combo's selected index, not a looked-up key. Reordering
	 * dutyStatuses changes what existing rows mean.
	 */
	private AutoCompleteComboBox dutyStatus=new AutoCompleteComboBox(Arrays.asList(dutyStatuses));
	/**
	 * DutyTypeID is stored as the selected index into Duty.dutyTypes, so that array's order is
	 * tied to saved data.
	 */
	private AutoCompleteComboBox dutyType=new AutoCompleteComboBox(Arrays.asList(Duty.dutyTypes));
	private AmountField caseDuty=new AmountField(7);
	private AmountField casePurchasePrice=new AmountField(7);
	private AmountField recommendedRetailPrice=new AmountField(7);
	private AmountField wholesaleSellingPriceDP=new AmountField(7);
	private AmountField averageTransportPerCase=new AmountField(7);
	private AmountField averageStoragePerCase=new AmountField(7);
	private AmountField averageDistributionPerCase=new AmountField(7);
	private AmountField additionalCostsPerCase=new AmountField(7);
	private AmountField customsClearanceTax=new AmountField(7);
	private AmountField retroAmount=new AmountField(7);
	/**
	 * VATTypeID is stored as the selected index into vatTypes, so the array order must stay fixed
	 * once rows exist.
	 */
	private AutoCompleteComboBox vatType=new AutoCompleteComboBox(Arrays.asList(vatTypes));
	private TextField countryOrRegion=new TextField(25);
	private TextField grapeVariety=new TextField(25);
	private TextField vintage=new TextField(25);
	private TextField specifiedQuality=new TextField(25);
	private TextField minOrderQuantity=new TextField(25);
	private TextField orderMultiple=new TextField(25);
	private TextField commodityCode=new TextField(25);
	private TextField bottleBarcode=new TextField(25);
	private TextField caseBarcode=new TextField(25);
	private TextField supplierCode=new TextField(25);
	private TextField taxTypeCode=new TextField(25);
	private TextField shelfLifeUnopened=new TextField(25);
	private TextField shelfLifeOpened= new TextField(25);
	private TextField bottleHeight= new TextField(5);
	private TextField bottleDepth= new TextField(5);
	private TextField bottleLength= new TextField(5);
	/**
	 * Written straight from getAmount, without Params.round, in both the insert and the update.
	 */
	private AmountField totalFullWeightBottle= new AmountField(5);
	private AmountField totalEmptyWeightBottle= new AmountField(5);
	private AmountField glassWeightBottle= new AmountField(5);
	private AmountField labelWeightBottle= new AmountField(5);
	private AmountField corkWeightBottle= new AmountField(5);
	private AmountField metalCapsuleWeightBottle= new AmountField(5);
	private AmountField plasticCapsuleWeightBottle= new AmountField(5);
	private AmountField capWeightBottle= new AmountField(5);
	private TextField closureType= new TextField(15);
	private TextField frontLabelHeight= new TextField(5);
	private TextField frontLabelWidth= new TextField(5);
	private TextField backLabelWidth= new TextField(5);
	private TextField lotNoPosition= new TextField(15);
	private JCheckBox julianFormatLotNo=new JCheckBox ("Is the lot number format Julian L-YY-DDD-TT:TT?", false);
	private JCheckBox pregnancyLogo= new JCheckBox ("Label include preganancy logo?", false);
	private JCheckBox drinkResponsiblyMessage= new JCheckBox ("Label include 'drink responsibly' message?", false);
	private JCheckBox governmentGuidelines= new JCheckBox ("Label include UK Government guidelines on the consumption of alcohol?", false);
	private TextField giftBoxWidth=new TextField(5);
	private TextField giftBoxHeight=new TextField(5);
	private TextField giftBoxLength=new TextField(5);
	private AmountField giftBoxCardboardWeight=new AmountField(5);
	private AmountField giftBoxWoodWeight=new AmountField(5);
	private TextField caseWidth=new TextField(5);
	private TextField caseHeight=new TextField(5);
	private TextField caseLength=new TextField(5);
	private TextField totalCaseVolume=new TextField(5);
	private AmountField grossCaseWeight=new AmountField(5);
	private AmountField cartonWeight=new AmountField(5);
	private AmountField woodenBoxWeight=new AmountField(5);
	/**
	 * Validates the form and then either inserts a new product or updates the existing one. The
	 * product row and its nutrition, allocation and allocation-share data are saved under one
	 * commit. Returns the product's ID, which is newly generated on insert. Any failure rolls back
	 * and is rethrown.
	 */
	public long save() throws Exception{
		boolean insert=true;
		try {
			// Validation runs before any database access, so a form that fails checkMand writes
			// nothing and starts no transaction work.
			checkMand();
		} catch (Exception me) {
			// Rethrown unchanged so the caller sees checkMand's own exception and message.
			throw me;
		}
		// Whether a row with the current productID already exists decides the statement type. With
		// no matching row, a fresh ID is generated and a row is inserted, whatever productID held
		// before.
		String select="select 0 from tblProduct where ID = " + productID;
		try {
			ResultSet resultSet=DatabaseManager.executeQuery("db_statement", select);
			if (resultSet.next()){
				insert=false;
			}
			resultSet.close();
		} catch (SQLException ex) {
			// The caller receives a plain Exception whose text holds the message, the SQL state in
			// brackets and the vendor error code. For example: "msg [23000] Database error
			// code:1062".
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		// These locals share names with the control fields, so the controls below are reached
		// through "this.". Each local holds a finished SQL fragment: either a quoted literal or a
		// null reference, which string concatenation prints as null, so the column receives SQL
		// NULL.
		String productCode=null;
		String productName= null;
		// Flag columns are never NULL: they start as 'F' and become 'T' only when the matching
		// checkbox is selected.
		String inactive="'F'";
		String excludeFromSalesReport="'F'";
		String includeOnSupplierSalesReport="'F'";
		String reserveRentLargeCase="'F'";
		String countryOrRegion=null;
		String grapeVariety=null;
		String vintage=null;
		String specifiedQuality=null;
		String minOrderQuantity=null;
		String orderMultiple=null;
		String commodityCode=null;
		String bottleBarcode=null;
		String caseBarcode=null;
		String supplierCode=null;
		String taxTypeCode=null;
		String shelfLifeUnopened=null;
		String shelfLifeOpened=null;
		String bottleHeight=null;
		String bottleDepth=null;
		String bottleLength=null;
		String closureType=null;
		String frontLabelHeight=null;
		String frontLabelWidth=null;
		String backLabelWidth=null;
		String lotNoPosition=null;
		String julianFormatLotNo="'F'";
		String pregnancyLogo="'F'";
		String drinkResponsiblyMessage="'F'";
		String governmentGuidelines="'F'";
		String giftBoxWidth=null;
		String giftBoxHeight=null;
		String giftBoxLength=null;
		String caseWidth=null;
		String caseHeight=null;
		String caseLength=null;
		String totalCaseVolume=null;
		String fullPalletHeight=null;
		String hasAllocations="'F'";
		String hasBottleNumbers="'F'";
		String firstComeFirstServed="'F'";
		String webInformation=null;
		String distilleryInformation=null;
		String productDescription=null;
		String productionDescription=null;
		String tastingNotesPrimary=null;
		String tastingNotesSecondary=null;
		String recentAwards=null;
		String pressQuote=null;
		String foodPairing=null;
		String serveSuggestion=null;
		// Only exact empty text maps to NULL. Text of spaces alone is not equal to "" and is
		// stored as a quoted value. Non-empty text passes through StringManager.SQLStringFormat
		// and is then wrapped in single quotes.
		if (!this.productCode.getText().equals(""))
		{
			productCode="'" + StringManager.SQLStringFormat(this.productCode.getText())
				 + "'";
		}
		if (!this.productName.getText().equals(""))
		{
			productName="'" + StringManager.SQLStringFormat(this.productName.getText())
				 + "'";
		}
		if (!this.countryOrRegion.getText().equals(""))
		{
			countryOrRegion="'" + StringManager.SQLStringFormat(this.countryOrRegion.getText())
				 + "'";
		}
		if (!this.grapeVariety.getText().equals(""))
		{
			grapeVariety="'" + StringManager.SQLStringFormat(this.grapeVariety.getText())
				 + "'";
		}
		if (!this.vintage.getText().equals(""))
		{
			vintage="'" + StringManager.SQLStringFormat(this.vintage.getText())
				 + "'";
		}
		if (!this.specifiedQuality.getText().equals(""))
		{
			specifiedQuality="'" + StringManager.SQLStringFormat(this.specifiedQuality.getText())
				 + "'";
		}
		if (!this.minOrderQuantity.getText().equals(""))
		{
			minOrderQuantity="'" + StringManager.SQLStringFormat(this.minOrderQuantity.getText())
				 + "'";
		}
		if (!this.orderMultiple.getText().equals(""))
		{
			orderMultiple="'" + StringManager.SQLStringFormat(this.orderMultiple.getText())
				 + "'";
		}
		if (!this.commodityCode.getText().equals(""))
		{
			commodityCode="'" + StringManager.SQLStringFormat(this.commodityCode.getText())
				 + "'";
		}
		if (!this.bottleBarcode.getText().equals(""))
		{
			bottleBarcode="'" + StringManager.SQLStringFormat(this.bottleBarcode.getText())
				 + "'";
		}
		if (!this.caseBarcode.getText().equals(""))
		{
			caseBarcode="'" + StringManager.SQLStringFormat(this.caseBarcode.getText())
				 + "'";
		}
		if (!this.supplierCode.getText().equals(""))
		{
			supplierCode="'" + StringManager.SQLStringFormat(this.supplierCode.getText())
				 + "'";
		}
		if (!this.taxTypeCode.getText().equals(""))
		{
			taxTypeCode="'" + StringManager.SQLStringFormat(this.taxTypeCode.getText())
				 + "'";
		}
		if (!this.shelfLifeUnopened.getText().equals(""))
		{
			shelfLifeUnopened="'" + StringManager.SQLStringFormat(this.shelfLifeUnopened.getText())
				 + "'";
		}
		if (!this.shelfLifeOpened.getText().equals(""))
		{
			shelfLifeOpened="'" + StringManager.SQLStringFormat(this.shelfLifeOpened.getText())
				 + "'";
		}
		if (!this.bottleHeight.getText().equals(""))
		{
			bottleHeight="'" + StringManager.SQLStringFormat(this.bottleHeight.getText())
				 + "'";
		}
		if (!this.bottleDepth.getText().equals(""))
		{
			bottleDepth="'" + StringManager.SQLStringFormat(this.bottleDepth.getText())
				 + "'";
		}
		if (!this.bottleLength.getText().equals(""))
		{
			bottleLength="'" + StringManager.SQLStringFormat(this.bottleLength.getText())
				 + "'";
		}
		if (!this.closureType.getText().equals(""))
		{
			closureType="'" + StringManager.SQLStringFormat(this.closureType.getText())
				 + "'";
		}
		if (!this.frontLabelHeight.getText().equals(""))
		{
			frontLabelHeight="'" + StringManager.SQLStringFormat(this.frontLabelHeight.getText())
				 + "'";
		}
		if (!this.frontLabelWidth.getText().equals(""))
		{
			frontLabelWidth="'" + StringManager.SQLStringFormat(this.frontLabelWidth.getText())
				 + "'";
		}
		if (!this.backLabelWidth.getText().equals(""))
		{
			backLabelWidth="'" + StringManager.SQLStringFormat(this.backLabelWidth.getText())
				 + "'";
		}
		if (!this.lotNoPosition.getText().equals(""))
		{
			lotNoPosition="'" + StringManager.SQLStringFormat(this.lotNoPosition.getText())
				 + "'";
		}
		if (!this.giftBoxWidth.getText().equals(""))
		{
			giftBoxWidth="'" + StringManager.SQLStringFormat(this.giftBoxWidth.getText())
				 + "'";
		}
		if (!this.giftBoxHeight.getText().equals(""))
		{
			giftBoxHeight="'" + StringManager.SQLStringFormat(this.giftBoxHeight.getText())
				 + "'";
		}
		if (!this.giftBoxLength.getText().equals(""))
		{
			giftBoxLength="'" + StringManager.SQLStringFormat(this.giftBoxLength.getText())
				 + "'";
		}
		if (!this.caseWidth.getText().equals(""))
		{
			caseWidth="'" + StringManager.SQLStringFormat(this.caseWidth.getText())
				 + "'";
		}
		if (!this.caseHeight.getText().equals(""))
		{
			caseHeight="'" + StringManager.SQLStringFormat(this.caseHeight.getText())
				 + "'";
		}
		if (!this.caseLength.getText().equals(""))
		{
			caseLength="'" + StringManager.SQLStringFormat(this.caseLength.getText())
				 + "'";
		}
		if (!this.totalCaseVolume.getText().equals(""))
		{
			totalCaseVolume="'" + StringManager.SQLStringFormat(this.totalCaseVolume.getText())
				 + "'";
		}
		if (!this.fullPalletHeight.getText().equals(""))
		{
			fullPalletHeight="'" + StringManager.SQLStringFormat(this.fullPalletHeight.getText())
				 + "'";
		}
		if (!this.webInformation.getText().equals(""))
		{
			webInformation="'" + StringManager.SQLStringFormat(this.webInformation.getText())
				 + "'";
		}
		if (!this.distilleryInformation.getText().equals(""))
		{
			distilleryInformation="'" + StringManager.SQLStringFormat(this.distilleryInformation.getText())
				 + "'";
		}
		if (!this.productDescription.getText().equals(""))
		{
			productDescription="'" + StringManager.SQLStringFormat(this.productDescription.getText())
				 + "'";
		}
		if (!this.productionDescription.getText().equals(""))
		{
			productionDescription="'" + StringManager.SQLStringFormat(this.productionDescription.getText())
				 + "'";
		}
		if (!this.tastingNotesPrimary.getText().equals(""))
		{
			tastingNotesPrimary="'" + StringManager.SQLStringFormat(this.tastingNotesPrimary.getText())
				 + "'";
		}
		if (!this.tastingNotesSecondary.getText().equals(""))
		{
			tastingNotesSecondary="'" + StringManager.SQLStringFormat(this.tastingNotesSecondary.getText())
				 + "'";
		}
		if (!this.recentAwards.getText().equals(""))
		{
			recentAwards="'" + StringManager.SQLStringFormat(this.recentAwards.getText())
				 + "'";
		}
		if (!this.pressQuote.getText().equals(""))
		{
			pressQuote="'" + StringManager.SQLStringFormat(this.pressQuote.getText())
				 + "'";
		}
		if (!this.foodPairing.getText().equals(""))
		{
			foodPairing="'" + StringManager.SQLStringFormat(this.foodPairing.getText())
				 + "'";
		}
		if (!this.serveSuggestion.getText().equals(""))
		{
			serveSuggestion="'" + StringManager.SQLStringFormat(this.serveSuggestion.getText())
				 + "'";
		}
		// A checkbox maps to 'T' when selected and stays 'F' otherwise. Both are quoted literals
		// that go into the statement as they are.
		if (this.inactive.isSelected()){
			inactive="'T'";
		}
		if (this.excludeFromSalesReport.isSelected()){
			excludeFromSalesReport="'T'";
		}
		if (this.includeOnSupplierSalesReport.isSelected()){
			includeOnSupplierSalesReport="'T'";
		}
		if (this.reserveRentLargeCase.isSelected()){
			reserveRentLargeCase="'T'";
		}
		if (this.julianFormatLotNo.isSelected()){
			julianFormatLotNo="'T'";
		}
		if (this.pregnancyLogo.isSelected()){
			pregnancyLogo="'T'";
		}
		if (this.drinkResponsiblyMessage.isSelected()){
			drinkResponsiblyMessage="'T'";
		}
		if (this.governmentGuidelines.isSelected()){
			governmentGuidelines="'T'";
		}
		if (this.hasAllocations.isSelected()){
			hasAllocations="'T'";
		}
		if (this.hasBottleNumbers.isSelected()){
			hasBottleNumbers="'T'";
		}
		if (this.firstComeFirstServed.isSelected()){
			firstComeFirstServed="'T'";
		}
		// Set to exactly one statement below: an insert when no row matched, otherwise an update.
		String saveStatement="";
		if (insert){
			try {
				// The new ID replaces productID before any statement is built. The insert, the
				// nutrition, allocation and share saves, and the return value all use it. If getID
				// throws, this method has written nothing.
				productID=IDGenerator.getID("tblProduct", "ID");
			} catch (Exception ex) {
				// A failure to obtain an ID propagates as it is, before any write has been made.
				throw ex;
			}
			// The column list and the values list are matched only by position. A column added,
			// removed or moved here must change in the same place in both lists, and the update
			// statement must change as well.
			saveStatement=" insert into tblProduct\t" +
				"(ID,\t " +
				"ProductCode,\t " +
				"ProductName,\t " +
				"SupplierID,\t " +
				"ParentProductID,\t " +
				"Inactive,\t " +
				"ExcludeFromSalesReport,\t " +
				"IncludeOnSupplierSalesReport,\t " +
				"ReserveRentLargeCase,\t " +
				"BrandID,\t " +
				"ProductCategoryID,\t " +
				"AlcoholByVolume,\t " +
				"AlcoholByVolumeOnLabel,\t " +
				"VolumeOfLiquid,\t " +
				"BottlesPerCase,\t " +
				"CasesPerLayer,\t " +
				"LayersPerPallet,\t " +
				"CasesPerPallet,\t " +
				"DutyStatusID,\t " +
				"DutyTypeID,\t " +
				"CaseDuty,\t " +
				"CasePurchasePrice,\t " +
				"RecommendedRetailPrice,\t " +
				"WholesaleSellingPriceDP,\t " +
				"AverageTransportPerCase,\t " +
				"AverageStoragePerCase,\t " +
				"AverageDistributionPerCase,\t " +
				"AdditionalCostsPerCase,\t " +
				"CustomsClearanceTax,\t " +
				"RetroAmount,\t " +
				"VATTypeID,\t " +
				"CountryOrRegion,\t " +
				"GrapeVariety,\t " +
				"Vintage,\t " +
				"SpecifiedQuality,\t " +
				"MinOrderQuantity,\t " +
				"OrderMultiple,\t " +
				"CommodityCode,\t " +
				"BottleBarcode,\t " +
				"CaseBarcode,\t " +
				"SupplierCode,\t " +
				"TaxTypeCode,\t " +
				"ShelfLifeUnopened,\t " +
				"ShelfLifeOpened,\t " +
				"BottleHeight,\t " +
				"BottleDepth,\t " +
				"BottleLength,\t " +
				"TotalFullWeightBottle,\t " +
				"TotalEmptyWeightBottle,\t " +
				"GlassWeightBottle,\t " +
				"LabelWeightBottle,\t " +
				"CorkWeightBottle,\t " +
				"MetalCapsuleWeightBottle,\t " +
				"PlasticCapsuleWeightBottle,\t " +
				"CapWeightBottle,\t " +
				"ClosureType,\t " +
				"FrontLabelHeight,\t " +
				"FrontLabelWidth,\t " +
				"BackLabelWidth,\t " +
				"LotNoPosition,\t " +
				"JulianFormatLotNo,\t " +
				"PregnancyLogo,\t " +
				"DrinkResponsiblyMessage,\t " +
				"GovernmentGuidelines,\t " +
				"GiftBoxWidth,\t " +
				"GiftBoxHeight,\t " +
				"GiftBoxLength,\t " +
				"GiftBoxCardboardWeight,\t " +
				"GiftBoxWoodWeight,\t " +
				"CaseWidth,\t " +
				"CaseHeight,\t " +
				"CaseLength,\t " +
				"TotalCaseVolume,\t " +
				"GrossCaseWeight,\t " +
				"CartonWeight,\t " +
				"WoodenBoxWeight,\t " +
				"FullPalletHeight,\t " +
				"FullPalletWeight,\t " +
				"ShrinkWrapWeight,\t " +
				"HasAllocations,\t " +
				"HasBottleNumbers,\t " +
				"FirstComeFirstServed,    " +
				"WebInformation,    " +
				"DistilleryInformation,    " +
				"ProductDescription,    " +
				"ProductionDescription,    " +
				"TastingNotesPrimary,    " +
				"TastingNotesSecondary,    " +
				"RecentAwards,    " +
				"PressQuote,    " +
				"FoodPairing,    " +
				"ServeSuggestion) values (" +
				productID + "," +
				productCode + "," +
				productName + "," +
				getSupplierID((String)supplier.getSelectedItem()) + "," +
				parentProductID + "," +
				inactive + "," +
				excludeFromSalesReport + "," +
				includeOnSupplierSalesReport + "," +
				reserveRentLargeCase + "," +
				getBrandID((String)brand.getSelectedItem()) + "," +
				getProductCategoryID((String)productCategory.getSelectedItem()) + "," +
				Params.round(alcoholByVolume.getAmount(),2) + "," +
				Params.round(alcoholByVolumeOnLabel.getAmount(),2) + "," +
				Params.round(volumeOfLiquid.getAmount(),4) + "," +
				bottlesPerCase.getNumber() + "," +
				casesPerLayer.getNumber() + "," +
				layersPerPallet.getNumber() + "," +
				casesPerPallet.getNumber() + "," +
				dutyStatus.getSelectedIndex() + "," +
				dutyType.getSelectedIndex() + "," +
				Params.round(caseDuty.getAmount(),2) + "," +
				Params.round(casePurchasePrice.getAmount(),2) + "," +
				Params.round(recommendedRetailPrice.getAmount(),2) + "," +
				Params.round(wholesaleSellingPriceDP.getAmount(),2) + "," +
				Params.round(averageTransportPerCase.getAmount(),2) + "," +
				Params.round(averageStoragePerCase.getAmount(),2) + "," +
				Params.round(averageDistributionPerCase.getAmount(),2) + "," + 
				Params.round(additionalCostsPerCase.getAmount(),2) + "," +
				Params.round(customsClearanceTax.getAmount(),2) + "," +
				Params.round(retroAmount.getAmount(),2) + "," +
				vatType.getSelectedIndex() + "," +
				countryOrRegion + "," +
				grapeVariety + "," +
				vintage + "," +
				specifiedQuality + "," +
				minOrderQuantity + "," +
				orderMultiple + "," +
				commodityCode + "," +
				bottleBarcode + "," +
				caseBarcode + "," +
				supplierCode + "," +
				taxTypeCode + "," +
				shelfLifeUnopened + "," +
				shelfLifeOpened + "," +
				bottleHeight + "," +
				bottleDepth + "," +
				bottleLength + "," +
				totalFullWeightBottle.getAmount() + "," + 
				totalEmptyWeightBottle.getAmount() + "," +   
				glassWeightBottle.getAmount() + "," +
				labelWeightBottle.getAmount() + "," +
				corkWeightBottle.getAmount() + "," +
				metalCapsuleWeightBottle.getAmount() + "," +
				plasticCapsuleWeightBottle.getAmount() + "," +
				capWeightBottle.getAmount() + "," +
				closureType + "," +
				frontLabelHeight + "," +
				frontLabelWidth + "," +
				backLabelWidth + "," +
				lotNoPosition + "," +
				julianFormatLotNo + "," +
				pregnancyLogo + "," +
				drinkResponsiblyMessage + "," +
				governmentGuidelines + "," +
				giftBoxWidth + "," +
				giftBoxHeight + "," +
				giftBoxLength + "," +
				giftBoxCardboardWeight.getAmount() + "," +
				giftBoxWoodWeight.getAmount() + "," +
				caseWidth + "," +
				caseHeight + "," +
				caseLength + "," +
				totalCaseVolume + "," +
				grossCaseWeight.getAmount() + "," +
				cartonWeight.getAmount() + "," +
				woodenBoxWeight.getAmount() + "," +
				fullPalletHeight + "," +
				fullPalletWeight.getAmount() + "," +
				shrinkWrapWeight.getAmount() + "," +
				hasAllocations + "," +
				hasBottleNumbers + "," +
				firstComeFirstServed + "," +
				webInformation + "," +
				distilleryInformation + "," +
				productDescription + "," +
				productionDescription + "," +
				tastingNotesPrimary + "," +
				tastingNotesSecondary + "," +
				recentAwards + "," +
				pressQuote + "," +
				foodPairing + "," +
				serveSuggestion + ")";
		} else {
			// Every column except ID is rewritten from the form, with the same NULL and 'T'/'F'
			// rules as the insert. This means a cleared text field sets its column to NULL. Only
			// the row whose ID equals productID is changed.
			saveStatement= " update tblProduct set    ProductCode = " + productCode + "," +
				"\t     ProductName = " + productName + "," +
				"\t     SupplierID = " + getSupplierID((String)supplier.getSelectedItem()) + "," +
				"\t     ParentProductID = " + parentProductID + "," +
				"\t     Inactive = " + inactive + "," +
				"\t     ExcludeFromSalesReport = " + excludeFromSalesReport + "," +
				"\t     IncludeOnSupplierSalesReport = " + includeOnSupplierSalesReport + "," +
				"\t     ReserveRentLargeCase = " + reserveRentLargeCase + "," +
				"\t     BrandID = " + getBrandID((String)brand.getSelectedItem()) + "," +
				"\t     ProductCategoryID = " + getProductCategoryID((String)productCategory.getSelectedItem()) + "," +
				"\t     AlcoholByVolume = " + Params.round(alcoholByVolume.getAmount(),2) + "," +
				"\t     AlcoholByVolumeOnLabel = " + Params.round(alcoholByVolumeOnLabel.getAmount(),2) + "," +
				"\t     VolumeOfLiquid = " + Params.round(volumeOfLiquid.getAmount(),4) + "," +
				"\t     BottlesPerCase = " + bottlesPerCase.getNumber() + "," +
				"\t     CasesPerLayer = " + casesPerLayer.getNumber() + "," +
				"\t     LayersPerPallet = " + layersPerPallet.getNumber() + "," +
				"\t     CasesPerPallet = " + casesPerPallet.getNumber() + "," +
				"\t     DutyStatusID = " + dutyStatus.getSelectedIndex() + "," +
				"\t     DutyTypeID = " + dutyType.getSelectedIndex() + "," +
				"\t     CaseDuty = " + Params.round(caseDuty.getAmount(),2) + "," +
				"\t     CasePurchasePrice = " + Params.round(casePurchasePrice.getAmount(),2) + "," +
				"\t     RecommendedRetailPrice = " + Params.round(recommendedRetailPrice.getAmount(),2) + "," +
				"\t     WholesaleSellingPriceDP = " + Params.round(wholesaleSellingPriceDP.getAmount(),2) + "," +
				"\t     AverageTransportPerCase = " + Params.round(averageTransportPerCase.getAmount(),2) + "," +
				"\t     AverageStoragePerCase = " + Params.round(averageStoragePerCase.getAmount(),2) + "," +
				"\t     AverageDistributionPerCase = " + Params.round(averageDistributionPerCase.getAmount(),2) + "," +
				"\t     AdditionalCostsPerCase = " + Params.round(additionalCostsPerCase.getAmount(),2) + "," +
				"\t     CustomsClearanceTax = " + Params.round(customsClearanceTax.getAmount(),2) + "," +
				"\t     RetroAmount = " + Params.round(retroAmount.getAmount(),2) + "," +
				"\t     VATTypeID = " + vatType.getSelectedIndex() + "," +
				"\t     CountryOrRegion = " + countryOrRegion + "," +
				"\t     GrapeVariety = " + grapeVariety + "," +
				"\t     Vintage = " + vintage + "," +
				"\t     SpecifiedQuality = " + specifiedQuality + "," +
				"\t     MinOrderQuantity = " + minOrderQuantity + "," +
				"\t     OrderMultiple = " + orderMultiple + "," +
				"\t     CommodityCode = " + commodityCode + "," +
				"\t     BottleBarcode = " + bottleBarcode + "," +
				"\t     CaseBarcode = " + caseBarcode + "," +
				"\t     SupplierCode = " + supplierCode + "," +
				"\t     TaxTypeCode = " + taxTypeCode + "," +
				"\t     ShelfLifeUnopened = " + shelfLifeUnopened + "," +
				"\t     ShelfLifeOpened = " + shelfLifeOpened + "," +
				"\t     BottleHeight = " + bottleHeight + "," +
				"\t     BottleDepth = " + bottleDepth + "," +
				"\t     BottleLength = " + bottleLength + "," +
				"\t     TotalFullWeightBottle = " + totalFullWeightBottle.getAmount() + "," +
				"\t     TotalEmptyWeightBottle = " + totalEmptyWeightBottle.getAmount() + "," +
				"\t     GlassWeightBottle = " + glassWeightBottle.getAmount() + "," +
				"\t     LabelWeightBottle = " + labelWeightBottle.getAmount() + "," +
				"\t     CorkWeightBottle = " + corkWeightBottle.getAmount() + "," +
				"\t     MetalCapsuleWeightBottle = " + metalCapsuleWeightBottle.getAmount() + "," +
				"\t     PlasticCapsuleWeightBottle = " + plasticCapsuleWeightBottle.getAmount() + "," +
				"\t     CapWeightBottle = " + capWeightBottle.getAmount() + "," +
				"\t     ClosureType = " + closureType + "," +
				"\t     FrontLabelHeight = " + frontLabelHeight + "," +
				"\t     FrontLabelWidth = " + frontLabelWidth + "," +
				"\t     BackLabelWidth = " + backLabelWidth + "," +
				"\t     LotNoPosition = " + lotNoPosition + "," +
				"\t     JulianFormatLotNo = " + julianFormatLotNo + "," +
				"\t     PregnancyLogo = " + pregnancyLogo + "," +
				"\t     DrinkResponsiblyMessage = " + drinkResponsiblyMessage + "," +
				"\t     GovernmentGuidelines = " + governmentGuidelines + "," +
				"\t     GiftBoxWidth = " + giftBoxWidth + "," +
				"\t     GiftBoxHeight = " + giftBoxHeight + "," +
				"\t     GiftBoxLength = " + giftBoxLength + "," +
				"\t     GiftBoxCardboardWeight = " + giftBoxCardboardWeight.getAmount() + "," +
				"\t     GiftBoxWoodWeight = " + giftBoxWoodWeight.getAmount() + "," +
				"\t     CaseWidth = " + caseWidth + "," +
				"\t     CaseHeight = " + caseHeight + "," +
				"\t     CaseLength = " + caseLength + "," +
				"\t     TotalCaseVolume = " + totalCaseVolume + "," +
				"\t     GrossCaseWeight = " + grossCaseWeight.getAmount() + "," +
				"\t     CartonWeight = " + cartonWeight.getAmount() + "," +
				"\t     WoodenBoxWeight = " + woodenBoxWeight.getAmount() + "," +
				"\t     FullPalletHeight = " + fullPalletHeight + "," +
				"\t     FullPalletWeight = " + fullPalletWeight.getAmount() + "," +
				"\t     ShrinkWrapWeight = " + shrinkWrapWeight.getAmount() + "," +
				"\t     HasAllocations = " + hasAllocations + "," +
				"\t     HasBottleNumbers = " + hasBottleNumbers + "," +
				"\t     FirstComeFirstServed = " + firstComeFirstServed + "," +
				"        WebInformation = " + webInformation + "," +
				"        DistilleryInformation = " + distilleryInformation + "," +
				"        ProductDescription = " + productDescription + "," +
				"        ProductionDescription = " + productionDescription + "," +
				"        TastingNotesPrimary = " + tastingNotesPrimary + "," +
				"        TastingNotesSecondary = " + tastingNotesSecondary + "," +
				"        RecentAwards = " + recentAwards + "," +
				"        PressQuote = " + pressQuote + "," +
				"        FoodPairing = " + foodPairing + "," +
				"        ServeSuggestion = " + serveSuggestion + " where  ID = " + productID;
		}
		// The product row is written first so the dependent saves can refer to its ID. Nothing is
		// committed until all four steps succeed, so a failure in any of them undoes the product
		// row too.
		try {
			DatabaseManager.executeUpdate("db_statement", saveStatement);
			saveProductNutrition();
			allocations.save(productID);
			allocationCustomerShare.save(productID);
			DatabaseManager.commit("db");
		} catch (SQLException ex){
			try {
				DatabaseManager.rollback("db");
			} catch (Exception rollbackException) {}
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		} catch (Exception ex){
			try {
				DatabaseManager.rollback("db");
			} catch (Exception rollbackException) {}
			throw ex;
		}
		// Set only after a successful commit. Any exception above leaves foundProduct as it was.
		foundProduct=true;
		// On insert this is the ID generated above, so callers should keep it in place of any ID
		// they passed in.
		return productID;
	}
}
