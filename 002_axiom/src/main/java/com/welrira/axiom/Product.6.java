package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextField;
import com.welrira.utils.StringManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Swing panel for viewing and editing one product record, with its packaging, labelling and
 * pricing fields and its allocation sub-panels.
 */
class Product extends JPanel {
	
	private JFrame parentFrame;
	
	/**
	 * 0 means no product is loaded, which is the value clear() sets.
	 */
	private long productID;
	
	private JButton previous = new JButton(Images.upIcon);
	private JButton next = new JButton(Images.downIcon);
	
	private TextField productCode = new TextField(8);
	private TextField productName = new TextField(50);
	private AutoCompleteComboBox supplier = new AutoCompleteComboBox(new Vector<String>());
	private AmountField leadTimeInWeeks = new AmountField(5);

	/**
	 * 0 means no parent product, which is the value clear() sets.
	 */
	private long parentProductID;
	private TextField parentProductCode = new TextField(8);

	private JCheckBox inactive = new JCheckBox("Inactive", false);
	private JCheckBox excludeFromSalesReport = new JCheckBox("Exclude from sales report", false);
	private JCheckBox includeOnSupplierSalesReport = new JCheckBox("Include on supplier sales report", false);
	private JCheckBox reserveRentLargeCase = new JCheckBox("Reserve rent large case", false);
	
	private AutoCompleteComboBox brand = new AutoCompleteComboBox(new Vector<String>());
	private AutoCompleteComboBox productCategory = new AutoCompleteComboBox(new Vector<String>());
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
	private JLabel casePurchasePriceLabel = new JLabel("Case purchase price: ");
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
	private JCheckBox governmentGuidelines = new JCheckBox("Label include UK Government guidelines on the consumption of alcohol?", false);
	
	private TextField giftBoxWidth = new TextField(5);
	private TextField giftBoxHeight = new TextField(5);
	private TextField giftBoxLength = new TextField(5);
	private AmountField giftBoxCardboardWeight = new AmountField(5);
	
	private ProductAllocation allocations;
	private CustomerAllocationCustomerShare allocationCustomerShare;
	
	/**
	 * Sets up the panel once: it applies number formats, loads the lookup lists, decides whether
	 * the case purchase price is visible for the current user, and leaves the form empty with
	 * focus on the product code.
	 */
	@SuppressWarnings("deprecation")
	public void init() {
		
		// The case purchase price gets its own AmountFieldFormat built from the same settings as
		// Params.amountFormat, so later changes to this instance do not reach the shared format
		// used by the other amount fields.
		AmountFieldFormat casePurchasePriceFormat = new AmountFieldFormat(Params.amountFormat.getFormatPattern(), Params.amountFormat.getDecimalSeparator(),
				Params.amountFormat.getGroupingSeparator(), Params.amountFormat.getMinusSign(), Params.amountFormat.getShowMinusSign(),
				Params.amountFormat.getCurrencySymbol(), Params.amountFormat.getShowCurrencySymbol(), Params.amountFormat.getShowNegativeInRed());
		volumeOfLiquid.setAmountFormat(Params.volumeOfLiquidFormat);
		caseDuty.setAmountFormat(Params.amountFormat);
		casePurchasePrice.setAmountFormat(casePurchasePriceFormat);
		recommendedRetailPrice.setAmountFormat(Params.amountFormat);
		wholesaleSellingPriceDP.setAmountFormat(Params.amountFormat);
		averageTransportPerCase.setAmountFormat(Params.amountFormat);
		averageStoragePerCase.setAmountFormat(Params.amountFormat);
		averageDistributionPerCase.setAmountFormat(Params.amountFormat);
		additionalCostsPerCase.setAmountFormat(Params.amountFormat);
		customsClearanceTax.setAmountFormat(Params.amountFormat);
		retroAmount.setAmountFormat(Params.amountFormat);
		
		// One try covers all three lookups, so if suppliers fail to load, brands and categories
		// are skipped too. The error is shown and init carries on.
		try {
			getSuppliers();
			getBrands();
			getProductCategories();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		
		// Only users with the purchase price access right see the case purchase price
		if (Params.securityEnabled && !Params.userID.equals("SYSTEM")) {
			
			// The price stays hidden unless a row is found with the flag set, including when the
			// query fails or the user has no row in tblAccessRights.
			boolean productPurchasePrice = false;
			
			String query =
					" select " +
						"ProductPurchasePrice " +
					"from   " +
						"tblAccessRights " +
					"where  " +
						"UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'"
					;
			
			try {
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				// Only the first matching row is read.
				if(resultSet.next()) {
					String productPurchasePriceStr = resultSet.getString(1);
					// Only the exact, case-sensitive value "T" grants access. The null check comes
					// first so equals is never called on a null column.
					if (productPurchasePriceStr != null) if (productPurchasePriceStr.equals("T")) productPurchasePrice = true;
				}
				resultSet.close();
			} catch(SQLException ex) {
				// SQLException is a subclass of Exception, so it has to be caught first; this
				// catch adds the SQL state and vendor error code to the message.
				JOptionPane.showMessageDialog(parentFrame, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}

			// The label and the field are always shown or hidden together.
			casePurchasePriceLabel.setVisible(productPurchasePrice);
			casePurchasePrice.setVisible(productPurchasePrice);
			
		} else {
			
			// With security off, or for the SYSTEM user, the purchase price is always shown.
			casePurchasePriceLabel.setVisible(true);
			casePurchasePrice.setVisible(true);
			
		}
		
		// allocations and allocationCustomerShare must be assigned before init() runs, or these
		// calls throw NullPointerException.
		allocations.init();
		allocationCustomerShare.init();
		
		// clear() runs after the lookups above are filled, so its setSelectedIndex(0) calls apply
		// to the loaded lists.
		clear();
		
		productCode.requestFocus();
		
	}

	/**
	 * Returns the form to the no-product state: productID and parentProductID are 0, both
	 * navigation arrows are disabled, and every input is blank, unticked or on its first entry.
	 */
	public void clear() {

		productID = 0;
		
		previous.setEnabled(false);
		next.setEnabled(false);

		productCode.setText("");
		productName.setText("");
		supplier.setSelectedIndex(0);
		
		parentProductID = 0;
		parentProductCode.setText("");
		
		inactive.setSelected(false);
		excludeFromSalesReport.setSelected(false);
		includeOnSupplierSalesReport.setSelected(false);
		reserveRentLargeCase.setSelected(false);
		
		brand.setSelectedIndex(0);
		productCategory.setSelectedIndex(0);
		// Blanking a numeric field can throw. Each exception is ignored so that one field cannot
		// stop the rest of the form from being reset.
		try { alcoholByVolume.setAmount(""); } catch (Exception ex) { }
		try { alcoholByVolumeOnLabel.setAmount(""); } catch (Exception ex) { }
		try { volumeOfLiquid.setAmount(""); } catch (Exception ex) { }
		try { bottlesPerCase.setNumber(""); } catch (Exception ex) { }
		try { casesPerLayer.setNumber(""); } catch (Exception ex) { }
		try { layersPerPallet.setNumber(""); } catch (Exception ex) { }
		try { casesPerPallet.setNumber(""); } catch (Exception ex) { }
		dutyStatus.setSelectedIndex(0);
		dutyType.setSelectedIndex(0);
		try { caseDuty.setAmount(""); } catch (Exception ex) { }
		try { casePurchasePrice.setAmount(""); } catch (Exception ex) { }
		try { recommendedRetailPrice.setAmount(""); } catch (Exception ex) { }
		try { wholesaleSellingPriceDP.setAmount(""); } catch (Exception ex) { }
		try { averageTransportPerCase.setAmount(""); } catch (Exception ex) { }
		try { averageStoragePerCase.setAmount(""); } catch (Exception ex) { }
		try { averageDistributionPerCase.setAmount(""); } catch (Exception ex) { }
		try { additionalCostsPerCase.setAmount(""); } catch (Exception ex) { }
		try { customsClearanceTax.setAmount(""); } catch (Exception ex) { }
		try { retroAmount.setAmount(""); } catch (Exception ex) { }
		vatType.setSelectedIndex(0);
		countryOrRegion.setText("");
		grapeVariety.setText("");
		vintage.setText("");
		specifiedQuality.setText("");
		try { leadTimeInWeeks.setAmount(""); } catch (Exception ex) { }
		minOrderQuantity.setText("");
		orderMultiple.setText("");
		commodityCode.setText("");
		bottleBarcode.setText("");
		caseBarcode.setText("");
		supplierCode.setText("");
		taxTypeCode.setText("");
		shelfLifeUnopened.setText("");
		shelfLifeOpened.setText("");
		
		bottleHeight.setText("");
		bottleDepth.setText("");
		bottleLength.setText("");
		try { totalFullWeightBottle.setAmount(""); } catch (Exception ex) { }
		try { totalEmptyWeightBottle.setAmount(""); } catch (Exception ex) { }
		glassWeightBottle.setText("");
		labelWeightBottle.setText("");
		corkWeightBottle.setText("");
		metalCapsuleWeightBottle.setText("");
		plasticCapsuleWeightBottle.setText("");
		capWeightBottle.setText("");
		closureType.setText("");
		frontLabelHeight.setText("");
		frontLabelWidth.setText("");
		backLabelWidth.setText("");
		lotNoPosition.setText("");
		julianFormatLotNo.setSelected(false);
		pregnancyLogo.setSelected(false);
		drinkResponsiblyMessage.setSelected(false);
		governmentGuidelines.setSelected(false);
		giftBoxWidth.setText("");
		giftBoxHeight.setText("");
		giftBoxLength.setText("");
		try { giftBoxCardboardWeight.setAmount(""); } catch (Exception ex) { }
		try { giftBoxWoodWeight.setAmount(""); } catch (Exception ex) { }
		caseWidth.setText("");
		caseHeight.setText("");
		caseLength.setText("");
		totalCaseVolume.setText("");
		try { grossCaseWeight.setAmount(""); } catch (Exception ex) { }
		try { cartonWeight.setAmount(""); } catch (Exception ex) { }
		try { woodenBoxWeight.setAmount(""); } catch (Exception ex) { }
		fullPalletHeight.setText("");
		try { fullPalletWeight.setAmount(""); } catch (Exception ex) { }
		try { shrinkWrapWeight.setAmount(""); } catch (Exception ex) { }
		
		vegetarian.setSelected(false);
		vegan.setSelected(false);
		coeliac.setSelected(false);
		lactoseIntolerant.setSelected(false);
		nutAllergy.setSelected(false);
		sesameAllergy.setSelected(false);
		organic.setSelected(false);
		kosher.setSelected(false);
		
		containsEgg.setSelected(false);
		containsFish.setSelected(false);
		containsCrustacean.setSelected(false);
		containsMollusc.setSelected(false);
		containsMilk.setSelected(false);
		containsPeanut.setSelected(false);
		containsTreeNut.setSelected(false);
		containsSesameSeed.setSelected(false);
		containsCelery.setSelected(false);
		containsMustard.setSelected(false);
		containsSoyabeans.setSelected(false);
		containsSulphite.setSelected(false);
		containsGluten.setSelected(false);
		containsLupin.setSelected(false);
		containsWheatRyeBarleyOats.setSelected(false);
		containsMaize.setSelected(false);
		containsAdditives.setSelected(false);
		containsGMAdditives.setSelected(false);
		containsArtificialFlavours.setSelected(false);
		containsPreservatives.setSelected(false);
		containsGlutamates.setSelected(false);
		containsMRM.setSelected(false);
		containsGMFoodstuffs.setSelected(false);
		containsIrradiatedFoodstuffs.setSelected(false);
		
		try { energyKCal.setAmount(""); } catch (Exception ex) { }
		try { energyKJ.setAmount(""); } catch (Exception ex) { }
		try { totalFat.setAmount(""); } catch (Exception ex) { }
		try { saturatedFat.setAmount(""); } catch (Exception ex) { }
		try { carbohydrates.setAmount(""); } catch (Exception ex) { }
		try { totalSugars.setAmount(""); } catch (Exception ex) { }
		try { sodium.setAmount(""); } catch (Exception ex) { }
		try { protein.setAmount(""); } catch (Exception ex) { }
		try { fibre.setAmount(""); } catch (Exception ex) { }
		try { salt.setAmount(""); } catch (Exception ex) { }
		
		hasAllocations.setSelected(false);
		hasBottleNumbers.setSelected(false);
		firstComeFirstServed.setSelected(false);

		webInformation.setText("");
		distilleryInformation.setText("");
		productDescription.setText("");
		productionDescription.setText("");
		tastingNotesPrimary.setText("");
		tastingNotesSecondary.setText("");
		recentAwards.setText("");
		pressQuote.setText("");
		foodPairing.setText("");
		serveSuggestion.setText("");
		
		allocations.clear();
		allocationCustomerShare.clear();
		
		// Per-record lookup state is reset too, so a following find starts from scratch.
		currentSupplierIndex = 0;
		foundProduct = false;
		
		productCode.requestFocus();
		
	}
	
	/**
	 * clear() sets productID to 0 and disables both arrows, so the assignments below must come
	 * after it or they would be wiped.
	 */
	public void find(long productID, boolean enablePrevious, boolean enableNext) throws Exception {
		
		clear();
		
		this.productID = productID;
		
		// The caller decides whether a neighbouring record exists in each direction.
		previous.setEnabled(enablePrevious);
		next.setEnabled(enableNext);

		// The no-argument find() runs with the productID and arrow states set just above.
		find();
		
	}

}
