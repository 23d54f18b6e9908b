/*
 * Shows one product in a tabbed Swing form and moves its values to and from tblProduct,
 * tblProductNutrition and two allocation sub-panels. init() sets the amount formats, fills the
 * supplier, brand and category lists and decides whether the purchase price is shown, then clear()
 * blanks every control. find(id, ...) clears the form, stores productID and loads the product row
 * and its nutrition row; the finding flag is set throughout, so duty-type listeners leave the
 * stored case duty alone. modified() reads both rows again and compares them with the controls,
 * and the navigation buttons use it to offer a save before handing record movement to the owner by
 * reflection. save() probes for productID to choose insert or update, then commits the product,
 * nutrition and allocation writes together and rolls them back if any of them fails. deleteProduct
 * refuses a product that stock or order items still reference, and otherwise deletes the dependent
 * rows before the product row.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

//USE: To create a GUI to take in various data related to the product
// Holds the product's input controls and its save() method, which validates the form, builds
// either an insert or an update statement from the control values, and runs it together with
// the related nutrition, allocation and allocation-share saves inside one database transaction.
/**
 * Product detail panel: brand, strength, packing, duty, pricing and coded attributes. Some values
 * are recalculated from others as the user edits.
 *
 * Panel of pallet measurements, suitability flags and allergen flags for a product. Every input is
 * a field of this class, while the layout is built by the two private methods.
 *
 * Editing panel for one product's details. Save and record navigation are handed to the owning
 * object by reflection, so that object needs public no-argument actionSave, previousRecord and
 * nextRecord methods.
 *
 * Swing panel for viewing and editing one product record, with its packaging, labelling and
 * pricing fields and its allocation sub-panels.
 *
 * Form panel for one product. productID selects the tblProduct row that find() loads.
 *
 * Panel holding one product's dietary and allergen checkboxes and its nutrition amount fields,
 * filled from tblProductNutrition for productID.
 *
 * Panel holding one product's dietary flags and nutrition amounts. saveProductNutrition writes
 * them as a single tblProductNutrition row keyed by productID.
 *
 * Swing panel holding the edit controls for one product row in tblProduct, identified by
 * productID. modified() compares the controls with the stored row to tell whether the user has
 * unsaved changes.
 *
 * This panel holds the dietary flags, allergen flags, additive flags and nutrition amounts for one
 * product. The checkbox and amount fields are the form state that is compared with the stored row.
 *
 * Edit panel for one product record. Its fields are built here once per panel and reached only
 * through the getters below and the key-listener forwarding.
 */
class Product extends JPanel {
  /**
   * Index 0 is the blank entry, so a product with no duty status is stored as 0. The three
   * constants below name the remaining positions of this array.
   */
  public static final String[] dutyStatuses = {"", "DP", "UB", "DP/UB"};
  /**
   * Each constant equals the array position of its label in dutyStatuses. For example,
   * dutyStatus_UB is 2 because "UB" is the third entry after the blank one.
   */
  public static final int dutyStatus_DP = 1;
  public static final int dutyStatus_UB = 2;
  public static final int dutyStatus_DPUB = 3;

  /**
   * Index 0 is blank here too, so a product with no VAT type is stored as VATTypeID 0. The two
   * constants below name positions 1 and 2.
   */
  public static final String[] vatTypes = {"", "Standard", "Exempt"};
  /**
   * vatType_STANDARD and vatType_EXEMPT are the positions of "Standard" and "Exempt" in vatTypes,
   * and so are also the stored VATTypeID values for those labels.
   */
  public static final int vatType_STANDARD = 1;
  public static final int vatType_EXEMPT = 2;

  /**
   * Declared as Object and reached only by reflection. Nothing checks it when the panel is built,
   * so an owner without a matching public method shows up only as a NoSuchMethodException when a
   * navigation button or actionSave runs.
   */
  private Object parent;
  /**
   * Every error and confirmation dialog opened here uses this frame as its owner. It is also
   * passed to both allocation sub-panels and to the parent-product chooser.
   */
  private JFrame parentFrame;
  /**
   * Read once, in setupPanel. When it is false the previous and next buttons are never placed in
   * the layout, but they are still created, and clear() and find() still set their enabled state.
   */
  private boolean showNavigation;

  /**
   * 0 means no product is loaded, which is the value clear() sets.
   *
   * Key of the row being edited. The existence probe in save() reads it, and on insert save()
   * overwrites it with the generated ID.
   *
   * Key of the nutrition row. It is used both in the existence check and in the insert values or
   * the update's where clause.
   *
   * Key of the row in tblProduct that modified() reads back, through the where clause of its
   * query.
   *
   * This selects the single row in tblProductNutrition that the form is compared with.
   */
  private long productID;

  /**
   * The arrow buttons start enabled, but clear() disables them. Only find(long, boolean, boolean)
   * enables them again, using the flags its caller passes, so the owner decides whether a
   * neighbouring record exists.
   */
  private JButton previous = new JButton(Images.upIcon);
  private JButton next = new JButton(Images.downIcon);
  /**
   * Holds the only value checkMand requires. find() trims the loaded code, and modified() trims
   * both sides before comparing, so spaces around the code are never counted as a change.
   */
  private TextField productCode = new TextField(8);
  /**
   * Saved quoted, or as SQL NULL when empty. Its caret is reset to the start after loading so that
   * a long name shows from its first character.
   */
  private TextField productName = new TextField(50);
  /**
   * Its items are the names in supplierNames, so the position of a name matches the ID at the same
   * position in supplierIDs. getSupplierID turns the selected name back into the ID that is saved.
   */
  private AutoCompleteComboBox supplier = new AutoCompleteComboBox(new Vector<>());
  /**
   * Read-only. setSupplier fills it from the chosen supplier's LeadTimeInWeeks. Neither insert nor
   * update statement includes it, so it is only shown, never stored on the product.
   */
  private AmountField leadTimeInWeeks = new AmountField(5);
  /**
   * Set only by showProduct when it receives a non-empty list; otherwise it keeps its previous
   * value.
   *
   * 0 means no parent product, which is the value clear() sets.
   *
   * 0 means no parent product. parentProductCode shows the parent's code once it is found.
   *
   * Written as a bare number in both statements, so it is saved as whatever value it holds,
   * never as NULL.
   *
   * Held as a plain field rather than a control, so modified() compares it directly with the
   * stored ParentProductID.
   */
  private long parentProductID;
  /**
   * Display only. The saved value is parentProductID; this field shows that product's code, filled
   * by find() or by showProduct.
   */
  private TextField parentProductCode = new TextField(8);
  /**
   * Opens ChooseProduct in parent-product mode through chooseParentProduct, which passes the
   * current supplier, brand and category selections.
   */
  private JButton chooseParentProduct = new JButton("Choose");
  /**
   * These four flags are stored as 'T' or 'F' text columns. Loading ticks a box only when its
   * column equals "T", so NULL or any other value reads as unticked.
   */
  private JCheckBox inactive = new JCheckBox("Inactive", false);
  private JCheckBox excludeFromSalesReport = new JCheckBox("Exclude from sales report", false);
  private JCheckBox includeOnSupplierSalesReport = new JCheckBox("Include on supplier sales report", false);
  private JCheckBox reserveRentLargeCase = new JCheckBox("Reserve rent large case", false);

  /**
   * Uses the same parallel-list scheme as supplier. Index 0 is the blank entry that maps to brand
   * ID 0, which is what save() writes when no brand is chosen.
   */
  private AutoCompleteComboBox brand = new AutoCompleteComboBox(new Vector<>()); 
  /**
   * Maps through productCategoryIDs and productCategoryNames in the same way. A blank or unknown
   * selection is saved as ProductCategoryID 0.
   */
  private AutoCompleteComboBox productCategory = new AutoCompleteComboBox(new Vector<>());
  /**
   * Losing focus here, or on volumeOfLiquid, recomputes caseDuty through Duty.getCaseDuty. Saved
   * rounded to 2 decimal places.
   */
  private AmountField alcoholByVolume = new AmountField(5);
  /**
   * Stored beside the actual ABV but not used in the duty calculation. Only alcoholByVolume feeds
   * Duty.getCaseDuty.
   */
  private AmountField alcoholByVolumeOnLabel = new AmountField(5);
  /**
   * Formatted with Params.volumeOfLiquidFormat and saved rounded to 4 decimal places, against 2
   * for the ABV fields. getCaseVolume multiplies it by bottlesPerCase.
   */
  private AmountField volumeOfLiquid = new AmountField(5);
  /**
   * Feeds the duty calculation but has no focus listener of its own. caseDuty is recalculated only
   * when ABV or volume loses focus or when the duty type changes.
   */
  private NumberField bottlesPerCase = new NumberField(5);
  /**
   * casesPerPallet is derived from this field and layersPerPallet. With 4 cases per layer and 5
   * layers, leaving either field sets casesPerPallet to 20.
   */
  private NumberField casesPerLayer = new NumberField(5);
  private NumberField layersPerPallet = new NumberField(5);
  /**
   * Still editable by hand. A later focus loss on either factor overwrites a typed value, but only
   * when both factors are positive.
   */
  private NumberField casesPerPallet = new NumberField(5);
  /**
   * For these three lists the selected index is the stored ID; find() sets them that way.
   *
   * The saved DutyStatusID is this combo's selected index, not a looked-up key. Reordering
   * dutyStatuses changes what existing rows mean.
   *
   * Compared in modified() by selected position, not by text. The stored DutyStatusID must equal
   * the index of the entry in Product.dutyStatuses, so reordering or inserting entries changes
   * how stored rows are read. dutyType and Duty.dutyTypes follow the same rule.
   */
  private AutoCompleteComboBox dutyStatus = new AutoCompleteComboBox(Arrays.asList(dutyStatuses));
  /**
   * The list is built from Duty.dutyTypes, so the selected index is passed unchanged to
   * Duty.getCaseDuty as the duty type. The item order must match that array.
   *
   * DutyTypeID is stored as the selected index into Duty.dutyTypes, so that array's order is
   * tied to saved data.
   */
  private AutoCompleteComboBox dutyType = new AutoCompleteComboBox(Arrays.asList(Duty.dutyTypes));
  /**
   * Normally written by the duty listeners, but it stays editable. A typed value remains until
   * ABV, volume or duty type next triggers a recalculation, which replaces it.
   */
  private AmountField caseDuty = new AmountField(7);
  /**
   * Kept as a field rather than an anonymous label so that init() can hide the caption together
   * with its field for users without the purchase-price right.
   */
  private JLabel casePurchasePriceLabel = new JLabel("Case purchase price: ");
  /**
   * setSupplier changes the currency symbol on this field's own format object, so init() gives it
   * a copy of Params.amountFormat rather than the shared instance the other price fields use.
   */
  private AmountField casePurchasePrice = new AmountField(7);

  /**
   * Each of these price fields shares Params.amountFormat, and save() writes each one rounded to 2
   * decimal places with Params.round.
   */
  private AmountField recommendedRetailPrice = new AmountField(7);
  private AmountField wholesaleSellingPriceDP = new AmountField(7);
  private AmountField averageTransportPerCase = new AmountField(7);
  private AmountField averageStoragePerCase = new AmountField(7);
  private AmountField averageDistributionPerCase = new AmountField(7);
  private AmountField additionalCostsPerCase = new AmountField(7);
  /**
   * Saved as CustomsClearanceTax, rounded to 2 places like the other amounts in this block.
   */
  private AmountField customsClearanceTax = new AmountField(7);
  private AmountField retroAmount = new AmountField(7);

  /**
   * VATTypeID is stored as the selected index into vatTypes, so the array order must stay fixed
   * once rows exist.
   *
   * Same rule as dutyStatus: the stored VATTypeID must equal the index of the entry in
   * Product.vatTypes.
   */
  private AutoCompleteComboBox vatType = new AutoCompleteComboBox(Arrays.asList(vatTypes));
  /**
   * Each of these free-text fields is saved quoted after StringManager.SQLStringFormat, or as SQL
   * NULL when empty. find() trims each one after loading.
   */
  private TextField countryOrRegion = new TextField(25);
  private TextField grapeVariety = new TextField(25);
  private TextField vintage = new TextField(25);
  private TextField specifiedQuality = new TextField(25);
  /**
   * Although it holds a quantity, this field and orderMultiple are plain text fields, so they are
   * stored and compared as strings rather than numbers.
   */
  private TextField minOrderQuantity = new TextField(25);
  private TextField orderMultiple = new TextField(25);
  private TextField commodityCode = new TextField(25);
  /**
   * Barcodes are kept as text, so leading zeros typed by the user survive the save and the reload
   * unchanged.
   */
  private TextField bottleBarcode = new TextField(25);
  private TextField caseBarcode = new TextField(25);
  private TextField supplierCode = new TextField(25);
  private TextField taxTypeCode = new TextField(25);
  private TextField shelfLifeUnopened = new TextField(25);
  private TextField shelfLifeOpened = new TextField(25);
  /**
   * These input fields are created once per Product and shared by the builder methods below. A
   * Swing component can have only one parent, so calling a builder twice moves these fields into
   * the newer panel and leaves the earlier one without them.
   *
   * Bottle, label, gift box and case dimensions are free-text fields, so modified() compares them
   * as strings. For example, "75" and "75.0" count as different.
   */
  private TextField bottleHeight = new TextField(5);
  private TextField bottleDepth = new TextField(5);
  private TextField bottleLength = new TextField(5);
  /**
   * Bottle weights are AmountFields. save() writes them as raw getAmount() values without
   * Params.round, unlike the price fields, and modified() compares them as floats.
   */
  private AmountField totalFullWeightBottle = new AmountField(5);
  private AmountField totalEmptyWeightBottle = new AmountField(5);
  private AmountField glassWeightBottle = new AmountField(5);
  private AmountField labelWeightBottle = new AmountField(5);
  private AmountField corkWeightBottle = new AmountField(5);
  private AmountField metalCapsuleWeightBottle = new AmountField(5);
  private AmountField plasticCapsuleWeightBottle = new AmountField(5);
  private AmountField capWeightBottle = new AmountField(5);
  /**
   * Free text, saved quoted or as NULL. Like the dimension fields, it is trimmed on load and
   * compared as a trimmed string.
   */
  private TextField closureType = new TextField(15);
  private TextField frontLabelHeight = new TextField(5);
  private TextField frontLabelWidth = new TextField(5);
  private TextField backLabelWidth = new TextField(5);
  private TextField lotNoPosition = new TextField(15);
  /**
   * Stored as JulianFormatLotNo 'T' or 'F'. This caption and the three below are set on the
   * checkbox itself, not on a separate label.
   */
  private JCheckBox julianFormatLotNo = new JCheckBox("Is the lot number format Julian L-YY-DDD-TT:TT?", false);
  private JCheckBox pregnancyLogo = new JCheckBox("Label include preganancy logo?", false);
  private JCheckBox drinkResponsiblyMessage = new JCheckBox("Label include 'drink responsibly' message?", false);
  private JCheckBox governmentGuidelines = new JCheckBox("Label include UK Government guidelines on the consumption of alcohol?", false);
  private TextField giftBoxWidth = new TextField(5);
  private TextField giftBoxHeight = new TextField(5);
  private TextField giftBoxLength = new TextField(5);
  /**
   * Gift box weights are amounts, while the gift box width, height and length beside them are free
   * text.
   */
  private AmountField giftBoxCardboardWeight = new AmountField(5);
  private AmountField giftBoxWoodWeight = new AmountField(5);
  private TextField caseWidth = new TextField(5);
  private TextField caseHeight = new TextField(5);
  private TextField caseLength = new TextField(5);
  /**
   * A free-text field stored as a quoted string in TotalCaseVolume. save(), find() and modified()
   * all handle it like the case dimensions.
   */
  private TextField totalCaseVolume = new TextField(5);
  /**
   * The layout labels this in kilograms while the other case weights are labelled in grams. Values
   * are stored exactly as entered, with no conversion.
   */
  private AmountField grossCaseWeight = new AmountField(5);
  private AmountField cartonWeight = new AmountField(5);
  private AmountField woodenBoxWeight = new AmountField(5);
  private TextField fullPalletHeight = new TextField(5);
  /**
   * Stored unrounded as FullPalletWeight. palletPanel labels it in kilograms.
   */
  private AmountField fullPalletWeight = new AmountField(5);
  private AmountField shrinkWrapWeight = new AmountField(5);

  /**
   * These boxes have empty text because their captions are separate JLabels in a parallel grid.
   * All of them start unchecked.
   *
   * Every checkbox starts unselected, and loading only ever ticks boxes, so an unticked box means
   * the stored flag was not "T".
   *
   * Every flag box starts unchecked, so an untouched box is saved as 'F'.
   *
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

  /**
   * The twenty-four contains-flags are shown in two grids of twelve and map one-to-one, in this
   * order, to the Contains columns of tblProductNutrition.
   */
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
   *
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
   * Stored on tblProduct as 'T' or 'F' like the other flags. The allocation rows themselves are
   * saved and loaded by the allocations and allocationCustomerShare panels.
   */
  private JCheckBox hasAllocations = new JCheckBox(" Has allocations",false);
  private JCheckBox hasBottleNumbers = new JCheckBox(" Has bottle numbers",false);
  private JCheckBox firstComeFirstServed = new JCheckBox(" First come, first served",false);

  /**
   * Each long-text area is word-wrapped inside its own tab. find() trims its text and moves the
   * caret to the start after loading.
   */
  private TextArea webInformation = new TextArea(5, 5);
  private TextArea distilleryInformation = new TextArea(5, 5);
  private TextArea productDescription = new TextArea(5, 5);
  private TextArea productionDescription = new TextArea(5, 5);
  private TextArea tastingNotesPrimary = new TextArea(5, 5);
  private TextArea tastingNotesSecondary = new TextArea(5, 5);
  private TextArea recentAwards = new TextArea(5, 5);
  private TextArea pressQuote = new TextArea(5, 5);
  private TextArea foodPairing = new TextArea(5, 5);
  private TextArea serveSuggestion = new TextArea(5, 5);

  /**
   * Created in the constructor in setup mode, with this panel as owner. init, clear, find,
   * modified and save are each forwarded to it, so it follows the product's load and save cycle.
   */
  private ProductAllocation allocations;
  /**
   * Follows the same forwarding as allocations and is saved with productID inside save()'s
   * transaction.
   */
  private CustomerAllocationCustomerShare allocationCustomerShare;

  /**
   * The tab pane below the title block. setupPanel adds its tabs in display order.
   */
  private JTabbedPane productPane = new JTabbedPane();

  /**
   * Parallel to supplierNames: supplierIDs[i] belongs to supplierNames[i]. After getSuppliers
   * runs, position 0 holds ID 0 with a blank name, which stands for no supplier.
   */
  private Vector<Integer> supplierIDs = new Vector<Integer>();
  private Vector<String> supplierNames = new Vector<String>();
  /**
   * brandIDs and brandNames follow the same rule. getBrands puts the blank, ID-0 entry first.
   */
  private Vector<Integer> brandIDs = new Vector<Integer>();
  private Vector<String> brandNames = new Vector<String>();
  /**
   * productCategoryIDs and productCategoryNames are filled by getProductCategories with the same
   * blank first entry.
   */
  private Vector<Integer> productCategoryIDs = new Vector<Integer>();
  private Vector<String> productCategoryNames = new Vector<String>();
  /**
   * The last duty type the listeners acted on. Both the action listener and the item listener
   * compare against it, so one selection change triggers one recalculation, not two.
   */
  private int currentDutyTypeIndex = 0;

  /**
   * While true, the supplier listener still applies a changed selection but does not record it in
   * currentSupplierIndex.
   *
   * While this is true, changing the duty type does not recalculate case duty. The ABV and
   * volume focus listeners do not check it.
   */
  private boolean finding = false;
  /**
   * True only after find() loaded a row or save() committed. modified() reads the stored product
   * row only when it is true; otherwise it compares the controls with blank defaults.
   */
  private boolean foundProduct = false;
  /**
   * The supplier index last recorded by the action listener. clear() resets it to 0, the blank
   * entry.
   */
  private int currentSupplierIndex = 0;

  /**
   * The parent-product chooser that is currently open, if any. It is kept so that
   * chooseParentProduct can close the earlier window before opening a new one.
   */
  private ChooseProduct chooseProduct;

  /**
   * The panel is not usable until init() has run, because init() loads the lookup lists and
   * applies the amount formats that find() and save() depend on.
   */
  Product(Object parent, JFrame parentFrame, boolean showNavigation) {
    this.parent = parent;
    this.parentFrame = parentFrame;
    this.showNavigation = showNavigation;
    // The allocation sub-panels have to exist before setupPanel runs, because
    // setupAllocationsPanel places them in a nested tab pane.
    allocations = new ProductAllocation(this, this.parentFrame, ProductAllocation.mode_SETUP);
    allocationCustomerShare = new CustomerAllocationCustomerShare(this, this.parentFrame);
    // Builds every tab and attaches the listeners once. The fields declared above are placed in
    // the layout here.
    setupPanel();
  }

  private void setupPanel() {
    
    // Preferred and maximum size are both fixed at 22 by 22 pixels, so the icon button stays
    // square even in layouts that would stretch it.
    previous.setPreferredSize(new Dimension(22, 22));
    previous.setMaximumSize(new Dimension(22, 22));
    previous.setToolTipText("Previous record");
    previous.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          // Asks before leaving only when modified() reports a change. Yes saves through the owner
          // and then moves; No moves without saving; Cancel, or closing the dialog, returns and
          // stays on this record.
          if (modified()) {
            int option = JOptionPane.showConfirmDialog(parentFrame, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (option == JOptionPane.YES_OPTION) {
              // If the owner's save throws, the exception reaches the catch below, which shows its
              // message, and the move to the previous record does not happen.
              actionSave();
            }
            else if (option != JOptionPane.NO_OPTION) {
              // CLOSED_OPTION and CANCEL_OPTION both end up here, because the test accepts only
              // NO_OPTION as permission to move without saving.
              return;
            }
          }
          // Delegated to the owner by reflection. The owner is responsible for finding the
          // previous product and reloading this panel.
          previousRecord();
        }
        catch (Exception ex) {
          // Errors from modified, the save or the move are all shown in one dialog, and the panel
          // keeps its current state.
          JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    
    next.setPreferredSize(new Dimension(22, 22));
    next.setMaximumSize(new Dimension(22, 22));
    next.setToolTipText("Next record");
    // Same sequence as the previous button: check modified(), optionally save through the owner,
    // then call nextRecord unless the user cancelled.
    next.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          if (modified()) {
            int option = JOptionPane.showConfirmDialog(parentFrame, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (option == JOptionPane.YES_OPTION) {
              actionSave();
            }
            else if (option != JOptionPane.NO_OPTION) {
              return;
            }
          }
          nextRecord();
        }
        catch (Exception ex) {
          JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });    
    
    supplier.setEditable(true);
    supplier.setBackground(Color.white);
    // The same editable, strict set-up is used for every lookup combo on the form: brand,
    // category, duty status, duty type and VAT type.
    supplier.setStrict(true);
    supplier.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // Acts only when the selection differs from the last recorded index. The inner repeat of
        // the same test does not change the outcome.
        if (supplier.getSelectedIndex() != currentSupplierIndex) {
          if (!finding) {
            if (supplier.getSelectedIndex() != currentSupplierIndex) {
              currentSupplierIndex = supplier.getSelectedIndex();
            }
          }
          // A name that is not in supplierNames maps to ID 0. setSupplier's query finds no row for
          // ID 0, so lead time keeps its previous value and the currency symbol becomes empty.
          long supplierID = getSupplierID((String)supplier.getSelectedItem());
          try {
            // Refreshes lead time and the purchase-price currency for the new supplier. A database
            // error appears in a dialog, and the selection still stands.
            setSupplier(supplierID);
          }
          catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });
    // Also refreshes when focus leaves the combo's editor, which covers typed entries. This
    // listener does not update currentSupplierIndex, so it repeats the lookup on each focus loss
    // while the two differ.
    supplier.getEditor().getEditorComponent().addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent fe) {
        if (supplier.getSelectedIndex() != currentSupplierIndex) {
          long supplierID = getSupplierID((String)supplier.getSelectedItem());
          try {
            setSupplier(supplierID);
          }
          catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });
    
    // Right-aligned and read-only, because its value always comes from the supplier row rather
    // than from the user.
    leadTimeInWeeks.setHorizontalAlignment(SwingConstants.RIGHT);
    leadTimeInWeeks.setEditable(false);
    
    // Not editable, so the parent can only be changed through the Choose button. showProduct is
    // the method that fills it from a chosen product ID.
    parentProductCode.setEditable(false);
    // Uses the application's small font size so the button fits its fixed 60 by 20 pixel size.
    chooseParentProduct.setFont(chooseParentProduct.getFont().deriveFont(Params.applicationFontSizeSmall));
    chooseParentProduct.setPreferredSize(new Dimension(60, 20));
    chooseParentProduct.setToolTipText("Choose a parent product");
    chooseParentProduct.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        chooseParentProduct();
      }
    });
    
    // The right-aligned arrow pair. It is added to the first field row only when showNavigation is
    // true.
    JPanel navigationPanel = new JPanel();
    navigationPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
    navigationPanel.add(previous);
    navigationPanel.add(next);
    navigationPanel.setBorder(new EmptyBorder(0, 10, 0, 0));

    // Caption rows and field rows are separate FlowLayout panels. The blank JLabels pad the
    // captions so that "Name:" sits above productName, with shorter padding on the Mac look and
    // feel.
    JPanel row0Panel = new JPanel();
    row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    // The Mac look-and-feel branch adds a leading space to the caption and uses a different
    // padding width, because control widths differ there.
    if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
      row0Panel.add(new JLabel(" Code:"));
      row0Panel.add(new JLabel("                 "));
      row0Panel.add(new JLabel("Name:"));
    }
    else {
      row0Panel.add(new JLabel("Code:"));
      row0Panel.add(new JLabel("                      "));
      row0Panel.add(new JLabel("Name:"));
    }
    row0Panel.setBorder(new EmptyBorder(0, 5, 0, 5));
    
    JPanel row1Panel = new JPanel();
    row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    row1Panel.add(productCode);
    row1Panel.add(productName);
    // With navigation hidden, the row holds only the code and name fields.
    if (showNavigation) {
      row1Panel.add(navigationPanel);
    }
    
    JPanel row2Panel = new JPanel();
    row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
      row2Panel.add(new JLabel(" Supplier:"));
      // This long blank label pushes "Lead time:" to sit above leadTimeInWeeks, to the right of
      // the supplier combo, which getSuppliers makes 500 pixels wide.
      row2Panel.add(new JLabel("                                                                                                                                                               "));
      row2Panel.add(new JLabel("Lead time:"));
    }
    else {
      row2Panel.add(new JLabel("Supplier:"));
      row2Panel.add(new JLabel("                                                                                                                                                               "));
      row2Panel.add(new JLabel("Lead time:"));
    }
    row2Panel.setBorder(new EmptyBorder(0, 5, 0, 5));
    
    JPanel row3Panel = new JPanel();
    row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    row3Panel.add(supplier);
    row3Panel.add(new JLabel("     "));
    // Lead time sits after a fixed five-space gap, followed by its unit label.
    row3Panel.add(leadTimeInWeeks);
    row3Panel.add(new JLabel(" week(s)"));
    
    JPanel row4Panel = new JPanel();
    row4Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
      row4Panel.add(new JLabel(" Parent Product:"));
    }
    else {
      row4Panel.add(new JLabel("Parent Product:"));
    }
    row4Panel.setBorder(new EmptyBorder(0, 5, 0, 5));
    
    JPanel row5Panel = new JPanel();
    row5Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    // Shows the parent code next to its Choose button, followed by the four product flags spaced
    // by blank labels.
    row5Panel.add(parentProductCode);
    row5Panel.add(chooseParentProduct);
    row5Panel.add(new JLabel("     "));
    row5Panel.add(inactive);
    row5Panel.add(new JLabel("   "));
    row5Panel.add(excludeFromSalesReport);
    row5Panel.add(new JLabel("   "));
    row5Panel.add(includeOnSupplierSalesReport);
    row5Panel.add(new JLabel("   "));
    row5Panel.add(reserveRentLargeCase);
    
    // Stacks the six caption and field rows, with 2-pixel struts between them and a 5-pixel gap
    // before the parent-product block.
    Box titleBox1 = Box.createVerticalBox();
    titleBox1.add(row0Panel);
    titleBox1.add(Box.createVerticalStrut(2));
    titleBox1.add(row1Panel);
    titleBox1.add(Box.createVerticalStrut(2));
    titleBox1.add(row2Panel);
    titleBox1.add(Box.createVerticalStrut(2));
    titleBox1.add(row3Panel);
    titleBox1.add(Box.createVerticalStrut(5));
    titleBox1.add(row4Panel);
    titleBox1.add(Box.createVerticalStrut(2));
    titleBox1.add(row5Panel);
    
    // Wrapping the box in a left-aligned FlowLayout keeps it at its preferred width instead of
    // letting the border layout stretch it.
    JPanel titlePanel = new JPanel();
    titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    titlePanel.add(titleBox1);    
    
    JPanel detailsPanel = new JPanel();
    detailsPanel.setLayout(new BorderLayout());
    detailsPanel.add(titlePanel, BorderLayout.NORTH);
    
    // Tab titles are display text only. Nothing in this class looks tabs up by title or by index.
    productPane.add("Details", setupDetailsPanel());
    productPane.add("Packaging", setupPackagingPanel());
    productPane.add("Allergen", setupAllergenPanel());
    productPane.add("Nutrional", setupNutritionalPanel());    
    // The Allocations tab holds the two sub-panels built in the constructor, under the three
    // allocation flags.
    productPane.add("Allocations", setupAllocationsPanel());
    productPane.add("Web Information", setupWebInformationPanel());
    productPane.add("Distillery Information", setupDistilleryInformationPanel());
    productPane.add("On-Trade Product Info", setupProductDescriptionPanel());
    productPane.add("Off-Trade Product Info", setupProductionDescriptionPanel());
    productPane.add("Tasting Notes", setupTastingNotesPanel());
    productPane.add("Recent Awards", setupRecentAwardsPanel());
    productPane.add("Press Quote", setupPressQuotePanel());
    productPane.add("Food Pairing", setupFoodPairingPanel());
    productPane.add("Serve Suggestion", setupServeSuggestionPanel());
    
    JPanel topPanel = new JPanel();
    topPanel.setLayout(new BorderLayout());
    topPanel.add(detailsPanel, BorderLayout.NORTH);

    // The title block takes its preferred height at the top, and the tab pane fills the rest, with
    // a 10-pixel vertical gap between them.
    setLayout(new BorderLayout(0, 10));
    add(topPanel, BorderLayout.NORTH);
    add(productPane, BorderLayout.CENTER);
    
    setBorder(new EmptyBorder(5, 5, 5, 5));

  }

    /**
     * Configures the Details tab's controls, attaches the recalculation listeners and lays them
     * out as two label-and-field column pairs. Each column is a 23-row GridLayout, and labels and
     * fields sit in separate grids, so the rows line up only while both grids keep the same number
     * of cells.
     */
    private JPanel setupDetailsPanel() {

        brand.setEditable(true);
        brand.setBackground(Color.white);
        brand.setFont(brand.getFont().deriveFont(Font.PLAIN));
        brand.setStrict(true);

        productCategory.setEditable(true);
        productCategory.setBackground(Color.white);
        productCategory.setFont(productCategory.getFont().deriveFont(Font.PLAIN));
        productCategory.setStrict(true);

        bottlesPerCase.setHorizontalAlignment(SwingConstants.RIGHT);
        casesPerLayer.setHorizontalAlignment(SwingConstants.RIGHT);
        layersPerPallet.setHorizontalAlignment(SwingConstants.RIGHT);
        casesPerPallet.setHorizontalAlignment(SwingConstants.RIGHT);

        // casesPerPallet is recomputed only when both factors are non-empty and positive. For
        // example, 6 cases per layer with 0 layers leaves casesPerPallet unchanged rather than
        // writing 0.
        casesPerLayer.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent fe) {
                if (!casesPerLayer.getText().equals("") &&
                        casesPerLayer.getNumber() > 0 &&
                        !layersPerPallet.getText().equals("") &&
                        layersPerPallet.getNumber() > 0) {
                    // The product is written through setNumber. With 8 cases per layer and 7
                    // layers, casesPerPallet becomes 56.
                    casesPerPallet.setNumber(casesPerLayer.getNumber() * layersPerPallet.getNumber());
                }
            }
        });

        // The same rule applies on leaving layersPerPallet, so the pallet count follows whichever
        // factor the user edited last.
        layersPerPallet.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent fe) {
                if (!casesPerLayer.getText().equals("") &&
                        casesPerLayer.getNumber() > 0 &&
                        !layersPerPallet.getText().equals("") &&
                        layersPerPallet.getNumber() > 0) {
                    casesPerPallet.setNumber(casesPerLayer.getNumber() * layersPerPallet.getNumber());
                }
            }
        });

        // Recomputes duty from the selected duty-type index, ABV, bottle volume and bottles per
        // case, with the amounts narrowed to float before the call. Any exception from the
        // calculation or from setAmount is shown in a dialog, and caseDuty keeps its old value.
        alcoholByVolume.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent fe) {
                try {
                    caseDuty.setAmount(Duty.getCaseDuty(
                                               dutyType.getSelectedIndex(),
                                               (float) alcoholByVolume.getAmount(),
                                               (float) volumeOfLiquid.getAmount(),
                                               bottlesPerCase.getNumber()));
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // Identical to the ABV listener, so a change to either factor refreshes caseDuty when the
        // field is left.
        volumeOfLiquid.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent fe) {
                try {
                    caseDuty.setAmount(Duty.getCaseDuty(
                                               dutyType.getSelectedIndex(),
                                               (float) alcoholByVolume.getAmount(),
                                               (float) volumeOfLiquid.getAmount(),
                                               bottlesPerCase.getNumber()));
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        dutyStatus.setEditable(true);
        dutyStatus.setBackground(Color.white);
        dutyStatus.setFont(dutyStatus.getFont().deriveFont(Font.PLAIN));
        dutyStatus.setStrict(true);
        // The fixed sizes keep the duty status and duty type combos at a width that suits their
        // short fixed lists.
        dutyStatus.setPreferredSize(new Dimension(70, 20));

        dutyType.setEditable(true);
        dutyType.setBackground(Color.white);
        dutyType.setFont(dutyType.getFont().deriveFont(Font.PLAIN));
        dutyType.setStrict(true);
        dutyType.setPreferredSize(new Dimension(120, 20));
        // Both an action listener and an item listener are attached. Whichever fires first updates
        // currentDutyTypeIndex; the other then sees no difference and does nothing, so one change
        // gives one recalculation.
        dutyType.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (!finding) {
                    // Skipped while find() is loading, so the CaseDuty read from the row is not
                    // replaced by a freshly computed figure.
                    if (dutyType.getSelectedIndex() != currentDutyTypeIndex) {
                        currentDutyTypeIndex = dutyType.getSelectedIndex();
                        try {
                            caseDuty.setAmount(Duty.getCaseDuty(
                                                       dutyType.getSelectedIndex(),
                                                       (float) alcoholByVolume.getAmount(),
                                                       (float) volumeOfLiquid.getAmount(),
                                                       bottlesPerCase.getNumber()));
                        } catch (Exception ex) {
                            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        });

        dutyType.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                // Only SELECTED events count. The DESELECTED event for the previous item is
                // ignored, because the index it would report belongs to the old choice.
                if (ie.getStateChange() == ItemEvent.SELECTED) {
                    if (!finding) {
                        if (dutyType.getSelectedIndex() != currentDutyTypeIndex) {
                            currentDutyTypeIndex = dutyType.getSelectedIndex();
                            try {
                                caseDuty.setAmount(Duty.getCaseDuty(
                                                           dutyType.getSelectedIndex(),
                                                           (float) alcoholByVolume.getAmount(),
                                                           (float) volumeOfLiquid.getAmount(),
                                                           bottlesPerCase.getNumber()));
                            } catch (Exception ex) {
                                JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                }
            }
        });

        vatType.setEditable(true);
        vatType.setBackground(Color.white);
        vatType.setFont(vatType.getFont().deriveFont(Font.PLAIN));
        vatType.setStrict(true);
        // The VAT combo gets the same look as the duty combos. Its index is saved directly as
        // VATTypeID.
        vatType.setPreferredSize(new Dimension(80, 20));

        // Each control is wrapped in a zero-gap FlowLayout panel, so the GridLayout cell does not
        // stretch it to the full column width.
        JPanel brandPanel = new JPanel();
        brandPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        brandPanel.add(brand);
        JPanel productCategoryPanel = new JPanel();
        productCategoryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        productCategoryPanel.add(productCategory);
        JPanel alcoholByVolumePanel = new JPanel();
        alcoholByVolumePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        alcoholByVolumePanel.add(alcoholByVolume);
        // Unit suffixes are separate labels inside the wrapper panel, so they are never part of
        // the field's text or its parsed amount.
        alcoholByVolumePanel.add(new JLabel(" %"));
        JPanel alcoholByVolumeOnLabelPanel = new JPanel();
        alcoholByVolumeOnLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        alcoholByVolumeOnLabelPanel.add(alcoholByVolumeOnLabel);
        alcoholByVolumeOnLabelPanel.add(new JLabel(" %"));
        JPanel volumeOfLiquidPanel = new JPanel();
        volumeOfLiquidPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        volumeOfLiquidPanel.add(volumeOfLiquid);
        volumeOfLiquidPanel.add(new JLabel(" Ltr"));
        JPanel bottlesPerCasePanel = new JPanel();
        bottlesPerCasePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        bottlesPerCasePanel.add(bottlesPerCase);
        JPanel casesPerLayerPanel = new JPanel();
        casesPerLayerPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        casesPerLayerPanel.add(casesPerLayer);
        JPanel layersPerPalletPanel = new JPanel();
        layersPerPalletPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        layersPerPalletPanel.add(layersPerPallet);
        JPanel casesPerPalletPanel = new JPanel();
        casesPerPalletPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        casesPerPalletPanel.add(casesPerPallet);
        JPanel dutyStatusPanel = new JPanel();
        dutyStatusPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        dutyStatusPanel.add(dutyStatus);
        JPanel dutyTypePanel = new JPanel();
        dutyTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        dutyTypePanel.add(dutyType);
        JPanel caseDutyPanel = new JPanel();
        caseDutyPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        caseDutyPanel.add(caseDuty);
        JPanel casePurchasePricePanel = new JPanel();
        casePurchasePricePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        casePurchasePricePanel.add(casePurchasePrice);
        JPanel recommendedRetailPricePanel = new JPanel();
        recommendedRetailPricePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        recommendedRetailPricePanel.add(recommendedRetailPrice);
        JPanel wholesaleSellingPriceDPPanel = new JPanel();
        wholesaleSellingPriceDPPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        wholesaleSellingPriceDPPanel.add(wholesaleSellingPriceDP);
        JPanel averageTransportPerCasePanel = new JPanel();
        averageTransportPerCasePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        averageTransportPerCasePanel.add(averageTransportPerCase);
        JPanel averageStoragePerCasePanel = new JPanel();
        averageStoragePerCasePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        averageStoragePerCasePanel.add(averageStoragePerCase);
        JPanel averageDistributionPerCasePanel = new JPanel();
        averageDistributionPerCasePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        averageDistributionPerCasePanel.add(averageDistributionPerCase);
        JPanel additionalCostsPerCasePanel = new JPanel();
        additionalCostsPerCasePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        additionalCostsPerCasePanel.add(additionalCostsPerCase);
        JPanel customsClearanceTaxPanel = new JPanel();
        customsClearanceTaxPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        customsClearanceTaxPanel.add(customsClearanceTax);
        JPanel retroAmountPanel = new JPanel();
        retroAmountPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        retroAmountPanel.add(retroAmount);
        JPanel vatTypePanel = new JPanel();
        vatTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        vatTypePanel.add(vatType);
        JPanel countryOrRegionPanel = new JPanel();
        // The right-hand text fields use a 5-pixel horizontal gap in their wrappers, unlike the
        // zero gap used in the left column.
        countryOrRegionPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        countryOrRegionPanel.add(countryOrRegion);
        JPanel grapeVarietyPanel = new JPanel();
        grapeVarietyPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        grapeVarietyPanel.add(grapeVariety);
        JPanel vintagePanel = new JPanel();
        vintagePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        vintagePanel.add(vintage);
        JPanel specifiedQualityPanel = new JPanel();
        specifiedQualityPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        specifiedQualityPanel.add(specifiedQuality);
        JPanel minOrderQuantityPanel = new JPanel();
        minOrderQuantityPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        minOrderQuantityPanel.add(minOrderQuantity);
        JPanel orderMultiplePanel = new JPanel();
        orderMultiplePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        orderMultiplePanel.add(orderMultiple);
        JPanel commodityCodePanel = new JPanel();
        commodityCodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        commodityCodePanel.add(commodityCode);
        JPanel bottleBarcodePanel = new JPanel();
        bottleBarcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        bottleBarcodePanel.add(bottleBarcode);
        JPanel caseBarcodePanel = new JPanel();
        caseBarcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        caseBarcodePanel.add(caseBarcode);
        JPanel supplierCodePanel = new JPanel();
        supplierCodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        supplierCodePanel.add(supplierCode);
        JPanel taxTypeCodePanel = new JPanel();
        taxTypeCodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        taxTypeCodePanel.add(taxTypeCode);
        JPanel shelfLifeUnopenedPanel = new JPanel();
        shelfLifeUnopenedPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        shelfLifeUnopenedPanel.add(shelfLifeUnopened);
        JPanel shelfLifeOpenedPanel = new JPanel();
        shelfLifeOpenedPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        shelfLifeOpenedPanel.add(shelfLifeOpened);

        JPanel labelsPanel1 = new JPanel();
        // Label rows are spaced further apart than field rows: 10 against 0 on the Mac look and
        // feel, 7 against 3 otherwise. This makes up for the taller field cells, so changing one
        // gap without the other misaligns captions and fields.
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
            labelsPanel1.setLayout(new GridLayout(23, 0, 0, 10));
        }
        else {
            labelsPanel1.setLayout(new GridLayout(23, 0, 0, 7));
        }
        labelsPanel1.add(new JLabel("Brand: "));
        labelsPanel1.add(new JLabel("Category: "));
        labelsPanel1.add(new JLabel("Actual ABV: "));
        labelsPanel1.add(new JLabel("Label ABV: "));
        labelsPanel1.add(new JLabel("Bottle volume: "));
        labelsPanel1.add(new JLabel("Bottles per case: "));
        labelsPanel1.add(new JLabel("Cases per layer: "));
        labelsPanel1.add(new JLabel("Layers per pallet: "));
        labelsPanel1.add(new JLabel("Cases per pallet: "));
        // This empty cell matches the empty cell in fieldsPanel1 and leaves a blank row between
        // the pallet block and the tax and price block.
        labelsPanel1.add(new JLabel());
        labelsPanel1.add(new JLabel("VAT type: "));
        labelsPanel1.add(new JLabel("Duty status: "));
        labelsPanel1.add(new JLabel("Duty type: "));
        labelsPanel1.add(new JLabel("Case duty: "));
        // The field-held caption is added here, so hiding it in init() leaves an empty grid row
        // rather than shifting the captions below it.
        labelsPanel1.add(casePurchasePriceLabel);
        labelsPanel1.add(new JLabel("RRP: "));
        labelsPanel1.add(new JLabel("Wholesale selling price DP: "));
        labelsPanel1.add(new JLabel("Avg transport (from supplier) per case: "));
        labelsPanel1.add(new JLabel("Avg storage per case: "));
        labelsPanel1.add(new JLabel("Avg distribution (to customer) per case: "));
        labelsPanel1.add(new JLabel("Additional costs per case: "));
        labelsPanel1.add(new JLabel("Customs clearance tax: "));
        labelsPanel1.add(new JLabel("Retro: "));

        JPanel fieldsPanel1 = new JPanel();
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
            fieldsPanel1.setLayout(new GridLayout(23, 0, 0, 0));
        }
        else {
            fieldsPanel1.setLayout(new GridLayout(23, 0, 0, 3));
        }
        fieldsPanel1.add(brandPanel);
        fieldsPanel1.add(productCategoryPanel);
        fieldsPanel1.add(alcoholByVolumePanel);
        fieldsPanel1.add(alcoholByVolumeOnLabelPanel);
        fieldsPanel1.add(volumeOfLiquidPanel);
        fieldsPanel1.add(bottlesPerCasePanel);
        fieldsPanel1.add(casesPerLayerPanel);
        fieldsPanel1.add(layersPerPalletPanel);
        fieldsPanel1.add(casesPerPalletPanel);
        fieldsPanel1.add(new JLabel());
        fieldsPanel1.add(vatTypePanel);
        fieldsPanel1.add(dutyStatusPanel);
        fieldsPanel1.add(dutyTypePanel);
        fieldsPanel1.add(caseDutyPanel);
        fieldsPanel1.add(casePurchasePricePanel);
        fieldsPanel1.add(recommendedRetailPricePanel);
        fieldsPanel1.add(wholesaleSellingPriceDPPanel);
        fieldsPanel1.add(averageTransportPerCasePanel);
        fieldsPanel1.add(averageStoragePerCasePanel);
        fieldsPanel1.add(averageDistributionPerCasePanel);
        fieldsPanel1.add(additionalCostsPerCasePanel);
        fieldsPanel1.add(customsClearanceTaxPanel);
        fieldsPanel1.add(retroAmountPanel);

        JPanel detailsPanel1 = new JPanel();
        detailsPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        detailsPanel1.add(labelsPanel1);
        detailsPanel1.add(fieldsPanel1);

        JPanel labelsPanel2 = new JPanel();
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
            labelsPanel2.setLayout(new GridLayout(23, 0, 0, 10));
        }
        else {
            labelsPanel2.setLayout(new GridLayout(23, 0, 0, 7));
        }
        labelsPanel2.add(new JLabel("Country / region: "));
        labelsPanel2.add(new JLabel("Grape variety: "));
        labelsPanel2.add(new JLabel("Vintage: "));
        labelsPanel2.add(new JLabel("Specified quality: "));
        labelsPanel2.add(new JLabel("Min order quantity: "));
        labelsPanel2.add(new JLabel("Order multiple: "));
        labelsPanel2.add(new JLabel("Commodity code: "));
        labelsPanel2.add(new JLabel("Bottle barcode: "));
        labelsPanel2.add(new JLabel("Case barcode: "));
        labelsPanel2.add(new JLabel("Supplier code: "));
        labelsPanel2.add(new JLabel("Tax type code: "));
        labelsPanel2.add(new JLabel("Shelf life un-opened: "));
        labelsPanel2.add(new JLabel("Shelf life opened: "));
        // Ten empty labels pad this grid to 23 rows, the same as labelsPanel1: 13 captions plus 10
        // blanks. Both columns therefore get the same row height and spacing.
        labelsPanel2.add(new JLabel());
        labelsPanel2.add(new JLabel());
        labelsPanel2.add(new JLabel());
        labelsPanel2.add(new JLabel());
        labelsPanel2.add(new JLabel());
        labelsPanel2.add(new JLabel());
        labelsPanel2.add(new JLabel());
        labelsPanel2.add(new JLabel());
        labelsPanel2.add(new JLabel());
        labelsPanel2.add(new JLabel());

        JPanel fieldsPanel2 = new JPanel();
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
            fieldsPanel2.setLayout(new GridLayout(23, 0, 0, 0));
        }
        else {
            fieldsPanel2.setLayout(new GridLayout(23, 0, 0, 3));
        }
        fieldsPanel2.add(countryOrRegionPanel);
        fieldsPanel2.add(grapeVarietyPanel);
        fieldsPanel2.add(vintagePanel);
        fieldsPanel2.add(specifiedQualityPanel);
        fieldsPanel2.add(minOrderQuantityPanel);
        fieldsPanel2.add(orderMultiplePanel);
        fieldsPanel2.add(commodityCodePanel);
        fieldsPanel2.add(bottleBarcodePanel);
        fieldsPanel2.add(caseBarcodePanel);
        fieldsPanel2.add(supplierCodePanel);
        fieldsPanel2.add(taxTypeCodePanel);
        fieldsPanel2.add(shelfLifeUnopenedPanel);
        fieldsPanel2.add(shelfLifeOpenedPanel);
        // The field grid is padded with the same ten blanks, so its 23 rows stay in line with
        // labelsPanel2.
        fieldsPanel2.add(new JLabel());
        fieldsPanel2.add(new JLabel());
        fieldsPanel2.add(new JLabel());
        fieldsPanel2.add(new JLabel());
        fieldsPanel2.add(new JLabel());
        fieldsPanel2.add(new JLabel());
        fieldsPanel2.add(new JLabel());
        fieldsPanel2.add(new JLabel());
        fieldsPanel2.add(new JLabel());
        fieldsPanel2.add(new JLabel());

        JPanel detailsPanel2 = new JPanel();
        detailsPanel2.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        detailsPanel2.add(labelsPanel2);
        detailsPanel2.add(fieldsPanel2);

        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BorderLayout(0, 0));
        leftPanel.add(detailsPanel1, BorderLayout.NORTH);

        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout(0, 0));
        rightPanel.add(detailsPanel2, BorderLayout.NORTH);
        // The 30-pixel left inset separates the two column pairs.
        rightPanel.setBorder(new EmptyBorder(0, 30, 0, 0));

        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        detailsPanel.add(leftPanel);
        detailsPanel.add(rightPanel);
        detailsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        return detailsPanel;
    }

	/**
	 * Places the bottle panel on the left and stacks the gift box, case and pallet panels on the
	 * right, all in one left-aligned row.
	 */
	private JPanel setupPackagingPanel()
	{
		JPanel rightTopPanel = new JPanel();
		rightTopPanel.setLayout(new BorderLayout(0, 10));
		rightTopPanel.add(giftBoxPanel(), BorderLayout.NORTH);
		rightTopPanel.add(casePanel(), BorderLayout.SOUTH);
		
		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout(0, 10));
		rightPanel.add(rightTopPanel, BorderLayout.NORTH);
		rightPanel.add(palletPanel(), BorderLayout.SOUTH);
		// A 60-pixel bottom inset under the right-hand stack.
		rightPanel.setBorder(new EmptyBorder(0, 0, 60, 0));
		
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		panel.add(bottlePanel());
		panel.add(rightPanel);
		
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		return panel;
	}

	/*
	 * USE: TO CREATE THE PANEL THAT DEALS WITH BOTTLE DETAILS
	 */
	private JPanel bottlePanel()
	{
		// Right alignment is set here for the measurement text fields, including fullPalletHeight,
		// which palletPanel places.
		bottleHeight.setHorizontalAlignment(SwingConstants.RIGHT);
		bottleDepth.setHorizontalAlignment(SwingConstants.RIGHT);
		bottleLength.setHorizontalAlignment(SwingConstants.RIGHT);
		
		frontLabelHeight.setHorizontalAlignment(SwingConstants.RIGHT);
		frontLabelWidth.setHorizontalAlignment(SwingConstants.RIGHT);
		backLabelWidth.setHorizontalAlignment(SwingConstants.RIGHT);
		
		totalCaseVolume.setHorizontalAlignment(SwingConstants.RIGHT);
		
		fullPalletHeight.setHorizontalAlignment(SwingConstants.RIGHT);

		JPanel bottleHeightPanel = new JPanel();
		// FlowLayout(0, 0, 0) is FlowLayout.LEFT with no gaps, written as its numeric value. Each
		// bottle row pairs a field with its unit label.
		bottleHeightPanel.setLayout(new FlowLayout(0, 0, 0));
		bottleHeightPanel.add(bottleHeight);
		bottleHeightPanel.add(new JLabel(" cm"));

		JPanel bottleDepthPanel = new JPanel();
		bottleDepthPanel.setLayout(new FlowLayout(0, 0, 0));
		bottleDepthPanel.add(bottleDepth);
		bottleDepthPanel.add(new JLabel(" cm"));

		JPanel bottleLengthPanel = new JPanel();
		bottleLengthPanel.setLayout(new FlowLayout(0, 0, 0));
		bottleLengthPanel.add(bottleLength);
		bottleLengthPanel.add(new JLabel(" cm"));

		JPanel closureTypePanel = new JPanel();
		closureTypePanel.setLayout(new FlowLayout(0, 0, 0));
		closureTypePanel.add(closureType);

		JPanel totalFullWeightBottlePanel = new JPanel();
		totalFullWeightBottlePanel.setLayout(new FlowLayout(0, 0, 0));
		totalFullWeightBottlePanel.add(totalFullWeightBottle);
		totalFullWeightBottlePanel.add(new JLabel(" gr"));
		
		JPanel totalEmptyWeightBottlePanel = new JPanel();
		totalEmptyWeightBottlePanel.setLayout(new FlowLayout(0, 0, 0));
		totalEmptyWeightBottlePanel.add(totalEmptyWeightBottle);
		totalEmptyWeightBottlePanel.add(new JLabel(" gr"));
		
		JPanel labelWeightBottlePanel = new JPanel();
		labelWeightBottlePanel.setLayout(new FlowLayout(0, 0, 0));
		labelWeightBottlePanel.add(labelWeightBottle);
		labelWeightBottlePanel.add(new JLabel(" gr"));
		
		JPanel corkWeightBottlePanel = new JPanel();
		corkWeightBottlePanel.setLayout(new FlowLayout(0, 0, 0));
		corkWeightBottlePanel.add(corkWeightBottle);
		corkWeightBottlePanel.add(new JLabel(" gr"));
		
		JPanel glassWeightBottlePanel = new JPanel();
		glassWeightBottlePanel.setLayout(new FlowLayout(0, 0, 0));
		glassWeightBottlePanel.add(glassWeightBottle);
		glassWeightBottlePanel.add(new JLabel(" gr"));
		
		JPanel metalCapsuleWeightBottlePanel = new JPanel();
		metalCapsuleWeightBottlePanel.setLayout(new FlowLayout(0, 0, 0));
		metalCapsuleWeightBottlePanel.add(metalCapsuleWeightBottle);
		metalCapsuleWeightBottlePanel.add(new JLabel(" gr"));
		
		JPanel plasticCapsuleWeightBottlePanel = new JPanel();
		plasticCapsuleWeightBottlePanel.setLayout(new FlowLayout(0, 0, 0));
		plasticCapsuleWeightBottlePanel.add(plasticCapsuleWeightBottle);
		plasticCapsuleWeightBottlePanel.add(new JLabel(" gr"));
		
		JPanel capWeightBottlePanel = new JPanel();
		capWeightBottlePanel.setLayout(new FlowLayout(0, 0, 0));
		capWeightBottlePanel.add(capWeightBottle);
		capWeightBottlePanel.add(new JLabel(" gr"));

		JPanel frontLabelHeightPanel = new JPanel();
		frontLabelHeightPanel.setLayout(new FlowLayout(0, 0, 0));
		frontLabelHeightPanel.add(frontLabelHeight);
		frontLabelHeightPanel.add(new JLabel(" mm"));

		JPanel frontLabelWidthPanel = new JPanel();
		frontLabelWidthPanel.setLayout(new FlowLayout(0, 0, 0));
		frontLabelWidthPanel.add(frontLabelWidth);
		frontLabelWidthPanel.add(new JLabel(" mm"));

		JPanel backLabelWidthPanel = new JPanel();
		backLabelWidthPanel.setLayout(new FlowLayout(0, 0, 0));
		backLabelWidthPanel.add(backLabelWidth);
		backLabelWidthPanel.add(new JLabel(" mm"));

		JPanel lotNoPositionPanel = new JPanel();
		lotNoPositionPanel.setLayout(new FlowLayout(0, 0, 0));
		lotNoPositionPanel.add(lotNoPosition);

		JPanel labelsPanel = new JPanel();
		if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
		{
			// Sixteen rows, one for each bottle caption. The field grid below must hold the same
			// sixteen entries in the same order.
			labelsPanel.setLayout(new GridLayout(16, 0, 0, 10));
		}
		else
		{
			labelsPanel.setLayout(new GridLayout(16, 0, 0, 7));
		}
		labelsPanel.add(new JLabel("Height: "));
		labelsPanel.add(new JLabel("Depth: "));
		labelsPanel.add(new JLabel("Length: "));
		labelsPanel.add(new JLabel("Closure type: "));
		labelsPanel.add(new JLabel("Total weight - full: "));
		labelsPanel.add(new JLabel("Total weight - empty: "));
		labelsPanel.add(new JLabel("Label weight (front, back & neck): "));
		labelsPanel.add(new JLabel("Cork weight: "));
		labelsPanel.add(new JLabel("Glass weight: "));
		labelsPanel.add(new JLabel("Metal capsule weight: "));
		labelsPanel.add(new JLabel("Plastic capsule weight: "));
		labelsPanel.add(new JLabel("Stelvin / Screwcap weight: "));
		labelsPanel.add(new JLabel("Front label height: "));
		labelsPanel.add(new JLabel("Front label width: "));
		labelsPanel.add(new JLabel("Back label width: "));
		labelsPanel.add(new JLabel("Position of Lot No.: "));

		JPanel fieldsPanel = new JPanel();
		if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
		{
			fieldsPanel.setLayout(new GridLayout(16, 0, 0, 0));
		}
		else
		{
			fieldsPanel.setLayout(new GridLayout(16, 0, 0, 3));
		}
		// The order here must match the caption order in labelsPanel, because the two grids are
		// aligned only by row position.
		fieldsPanel.add(bottleHeightPanel);
		fieldsPanel.add(bottleDepthPanel);
		fieldsPanel.add(bottleLengthPanel);
		fieldsPanel.add(closureTypePanel);
		fieldsPanel.add(totalFullWeightBottlePanel);
		fieldsPanel.add(totalEmptyWeightBottlePanel);
		fieldsPanel.add(labelWeightBottlePanel);
		fieldsPanel.add(corkWeightBottlePanel);
		fieldsPanel.add(glassWeightBottlePanel);
		fieldsPanel.add(metalCapsuleWeightBottlePanel);
		fieldsPanel.add(plasticCapsuleWeightBottlePanel);
		fieldsPanel.add(capWeightBottlePanel);
		fieldsPanel.add(frontLabelHeightPanel);
		fieldsPanel.add(frontLabelWidthPanel);
		fieldsPanel.add(backLabelWidthPanel);
		fieldsPanel.add(lotNoPositionPanel);

		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new FlowLayout(0, 5, 0));
		detailsPanel.add(labelsPanel);
		detailsPanel.add(fieldsPanel);

		JPanel checkBoxPanel = new JPanel();
		// The four label flags sit in their own four-row grid under the bottle measurements,
		// carrying their own captions.
		checkBoxPanel.setLayout(new GridLayout(4, 0, 0, 0));
		checkBoxPanel.add(julianFormatLotNo);
		checkBoxPanel.add(pregnancyLogo);
		checkBoxPanel.add(drinkResponsiblyMessage);
		checkBoxPanel.add(governmentGuidelines);
		
		// The title font is Params.titleFont resized to 12 points. Each packaging sub-panel
		// repeats the same three border calls.
		TitledBorder bottlePanelBorder = new TitledBorder(" Bottle ");
		bottlePanelBorder.setTitleColor(Params.titleColour);
		bottlePanelBorder.setTitleFont(Params.titleFont);
		bottlePanelBorder.setTitleFont(bottlePanelBorder.getTitleFont().deriveFont(12f));

		//Bottle Features
		JPanel bottlePanel = new JPanel();
		bottlePanel.setLayout(new BorderLayout());
		bottlePanel.add(detailsPanel, BorderLayout.NORTH);
		bottlePanel.add(checkBoxPanel, BorderLayout.SOUTH);
		// The compound border adds a 5-pixel inner margin inside the titled frame.
		bottlePanel.setBorder(new CompoundBorder(bottlePanelBorder, new EmptyBorder(5, 5, 5, 5)));

		return bottlePanel;
	}

	/*
	 * USE: TO CREATE THE PANEL THAT DEALS WITH THE GIFT BOX
	 */
	private JPanel giftBoxPanel()
	{
		giftBoxWidth.setHorizontalAlignment(SwingConstants.RIGHT);
		giftBoxHeight.setHorizontalAlignment(SwingConstants.RIGHT);
		giftBoxLength.setHorizontalAlignment(SwingConstants.RIGHT);

		JPanel giftBoxWidthPanel = new JPanel();
		giftBoxWidthPanel.setLayout(new FlowLayout(0, 0, 0));
		giftBoxWidthPanel.add(giftBoxWidth);
		giftBoxWidthPanel.add(new JLabel(" cm"));

		JPanel giftBoxHeightPanel = new JPanel();
		giftBoxHeightPanel.setLayout(new FlowLayout(0, 0, 0));
		giftBoxHeightPanel.add(giftBoxHeight);
		giftBoxHeightPanel.add(new JLabel(" cm"));

		JPanel giftBoxLengthPanel = new JPanel();
		giftBoxLengthPanel.setLayout(new FlowLayout(0, 0, 0));
		giftBoxLengthPanel.add(giftBoxLength);
		giftBoxLengthPanel.add(new JLabel(" cm"));

		JPanel giftBoxCardboardWeightPanel = new JPanel();
		giftBoxCardboardWeightPanel.setLayout(new FlowLayout(0, 0, 0));
		giftBoxCardboardWeightPanel.add(giftBoxCardboardWeight);
		giftBoxCardboardWeightPanel.add(new JLabel(" gr"));

		JPanel giftBoxWoodWeightPanel = new JPanel();
		giftBoxWoodWeightPanel.setLayout(new FlowLayout(0, 0, 0));
		giftBoxWoodWeightPanel.add(giftBoxWoodWeight);
		giftBoxWoodWeightPanel.add(new JLabel(" gr"));

		//Labels on the left
		JPanel labelsPanel = new JPanel();
		if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
		{
			labelsPanel.setLayout(new GridLayout(5, 0, 0, 10));
		}
		else
		{
			labelsPanel.setLayout(new GridLayout(5, 0, 0, 7));
		}
		labelsPanel.add(new JLabel("Width: "));
		labelsPanel.add(new JLabel("Height: "));
		labelsPanel.add(new JLabel("Length: "));
		labelsPanel.add(new JLabel("Cardboard weight: "));
		labelsPanel.add(new JLabel("Wood weight: "));

		// Right padding separates the captions from the fields. casePanel uses 20 pixels, next to
		// its longer captions.
		labelsPanel.setBorder(new EmptyBorder(0, 0, 0, 80));

		//Fields
		JPanel fieldsPanel = new JPanel();
		if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
		{
			fieldsPanel.setLayout(new GridLayout(5, 0, 0, 0));
		}
		else
		{
			fieldsPanel.setLayout(new GridLayout(5, 0, 0, 3));
		}
		fieldsPanel.add(giftBoxWidthPanel);
		fieldsPanel.add(giftBoxHeightPanel);
		fieldsPanel.add(giftBoxLengthPanel);
		fieldsPanel.add(giftBoxCardboardWeightPanel);
		fieldsPanel.add(giftBoxWoodWeightPanel);

		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new FlowLayout(0, 5, 0));
		detailsPanel.add(labelsPanel);
		detailsPanel.add(fieldsPanel);

		TitledBorder giftBoxPanelBorder = new TitledBorder(" Gift Box ");
		giftBoxPanelBorder.setTitleColor(Params.titleColour);
		giftBoxPanelBorder.setTitleFont(Params.titleFont);
		giftBoxPanelBorder.setTitleFont(giftBoxPanelBorder.getTitleFont().deriveFont(12f));
		
		//Gift Box
		JPanel giftBoxPanel = new JPanel();
		giftBoxPanel.setLayout(new BorderLayout());
		giftBoxPanel.add(detailsPanel, BorderLayout.NORTH);
		giftBoxPanel.setBorder(new CompoundBorder(giftBoxPanelBorder, new EmptyBorder(5, 5, 5, 5)));

		return giftBoxPanel;
	}

	/*
	 * USE: TO CREATE THE PANEL THAT DEALS WITH THE CASE
	 */
	private JPanel casePanel()
	{
		caseWidth.setHorizontalAlignment(SwingConstants.RIGHT);
		caseHeight.setHorizontalAlignment(SwingConstants.RIGHT);
		caseLength.setHorizontalAlignment(SwingConstants.RIGHT);

		JPanel caseWidthPanel = new JPanel();
		caseWidthPanel.setLayout(new FlowLayout(0, 0, 0));
		caseWidthPanel.add(caseWidth);
		caseWidthPanel.add(new JLabel(" cm"));

		JPanel caseHeightPanel = new JPanel();
		caseHeightPanel.setLayout(new FlowLayout(0, 0, 0));
		caseHeightPanel.add(caseHeight);
		caseHeightPanel.add(new JLabel(" cm"));

		JPanel caseLengthPanel = new JPanel();
		caseLengthPanel.setLayout(new FlowLayout(0, 0, 0));
		caseLengthPanel.add(caseLength);
		caseLengthPanel.add(new JLabel(" cm"));

		JPanel totalCaseVolumePanel = new JPanel();
		totalCaseVolumePanel.setLayout(new FlowLayout(0, 0, 0));
		totalCaseVolumePanel.add(totalCaseVolume);
		totalCaseVolumePanel.add(new JLabel(" m3"));

		JPanel grossCaseWeightPanel = new JPanel();
		grossCaseWeightPanel.setLayout(new FlowLayout(0, 0, 0));
		grossCaseWeightPanel.add(grossCaseWeight);
		grossCaseWeightPanel.add(new JLabel(" Kg"));

		JPanel cartonWeightPanel = new JPanel();
		cartonWeightPanel.setLayout(new FlowLayout(0, 0, 0));
		cartonWeightPanel.add(cartonWeight);
		cartonWeightPanel.add(new JLabel(" gr"));

		JPanel woodenBoxWeightPanel = new JPanel();
		woodenBoxWeightPanel.setLayout(new FlowLayout(0, 0, 0));
		woodenBoxWeightPanel.add(woodenBoxWeight);
		woodenBoxWeightPanel.add(new JLabel(" gr"));

		//Labels on the left
		JPanel labelsPanel = new JPanel();
		if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
		{
			labelsPanel.setLayout(new GridLayout(5, 0, 0, 10));
		}
		else
		{
			labelsPanel.setLayout(new GridLayout(5, 0, 0, 7));
		}
		labelsPanel.add(new JLabel("Width: "));
		labelsPanel.add(new JLabel("Height: "));
		labelsPanel.add(new JLabel("Length: "));
		labelsPanel.add(new JLabel("Case weight (Gross): "));
		labelsPanel.add(new JLabel("Outer case cardboard weight: "));

		// A narrower right inset than the gift box panel's 80 pixels, because these captions are
		// longer.
		labelsPanel.setBorder(new EmptyBorder(0, 0, 0, 20));

		//Fields
		JPanel fieldsPanel = new JPanel();
		if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
		{
			fieldsPanel.setLayout(new GridLayout(5, 0, 0, 0));
		}
		else
		{
			fieldsPanel.setLayout(new GridLayout(5, 0, 0, 3));
		}
		fieldsPanel.add(caseWidthPanel);
		fieldsPanel.add(caseHeightPanel);
		fieldsPanel.add(caseLengthPanel);
		fieldsPanel.add(grossCaseWeightPanel);
		fieldsPanel.add(cartonWeightPanel);
		
		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new FlowLayout(0, 5, 0));
		detailsPanel.add(labelsPanel);
		detailsPanel.add(fieldsPanel);

		TitledBorder casePanelBorder = new TitledBorder(" Case ");
		casePanelBorder.setTitleColor(Params.titleColour);
		casePanelBorder.setTitleFont(Params.titleFont);
		casePanelBorder.setTitleFont(casePanelBorder.getTitleFont().deriveFont(12f));
		
		//Case
		JPanel casePanel = new JPanel();
		casePanel.setLayout(new BorderLayout());
		casePanel.add(detailsPanel, BorderLayout.NORTH);
		casePanel.setBorder(new CompoundBorder(casePanelBorder, new EmptyBorder(5, 5, 5, 5)));	

	return casePanel;
	}

  /**
   * Unlike the other packaging panels, this one uses the same grid gaps, 7 for captions and 3 for
   * fields, on every platform.
   */
  private JPanel palletPanel()
  {
    JPanel fullPalletHeightPanel = new JPanel();
    fullPalletHeightPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    fullPalletHeightPanel.add(fullPalletHeight);
    fullPalletHeightPanel.add(new JLabel(" m"));

    JPanel fullPalletWeightPanel = new JPanel();
    fullPalletWeightPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    fullPalletWeightPanel.add(fullPalletWeight);
    fullPalletWeightPanel.add(new JLabel(" Kg"));

    JPanel shrinkWrapWeightPanel = new JPanel();
    shrinkWrapWeightPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    shrinkWrapWeightPanel.add(shrinkWrapWeight);
    shrinkWrapWeightPanel.add(new JLabel(" gr"));

    JPanel labelsPanel = new JPanel();
    labelsPanel.setLayout(new GridLayout(3,0,0,7));
    labelsPanel.add(new JLabel("Full pallet height (cases & pallet): "));
    labelsPanel.add(new JLabel("Full pallet weight: "));
    labelsPanel.add(new JLabel("Shrinkwrap weight: "));

    JPanel fieldsPanel = new JPanel();
    fieldsPanel.setLayout(new GridLayout(3,0,0,3));
    fieldsPanel.add(fullPalletHeightPanel);
    fieldsPanel.add(fullPalletWeightPanel);
    fieldsPanel.add(shrinkWrapWeightPanel);

    JPanel detailsPanel = new JPanel();
    detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
    detailsPanel.add(labelsPanel);
    detailsPanel.add(fieldsPanel);

    TitledBorder casePanelBorder = new TitledBorder(" Pallet ");
    casePanelBorder.setTitleColor(Params.titleColour);
    casePanelBorder.setTitleFont(Params.titleFont);
    casePanelBorder.setTitleFont(casePanelBorder.getTitleFont().deriveFont(12.0f));

    JPanel palletPanel = new JPanel();
    palletPanel.setLayout(new BorderLayout());
    palletPanel.add(detailsPanel,BorderLayout.NORTH);
    palletPanel.setBorder(new CompoundBorder(casePanelBorder,new EmptyBorder(5,5,5,5)));

    return palletPanel;

  }

  /**
   * Builds the Allergen tab. Eight suitability flags sit on the left, and two columns of twelve
   * contains-flags sit on the right, each a caption grid next to a checkbox grid.
   */
  private JPanel setupAllergenPanel()
  {
    JPanel suitableLabelsPanel = new JPanel();
    // Labels and check boxes sit in separate grids, so rows line up only through the gap. The
    // label rows have a 7-pixel gap, or 8 when opSystem is OS_MAC and applicationLF is MAC_LF, while the
    // check box grid has none. A change to either gap shifts every label away from its box.
    if ((Params.opSystem==Params.OS_MAC)&&(Params.applicationLF==Params.MAC_LF))
      suitableLabelsPanel.setLayout(new GridLayout(12,0,0,8));
    else
      suitableLabelsPanel.setLayout(new GridLayout(12,0,0,7));
    suitableLabelsPanel.add(new JLabel("Vegetarians: "));
    suitableLabelsPanel.add(new JLabel("Vegans: "));
    suitableLabelsPanel.add(new JLabel("Coeliacs: "));
    suitableLabelsPanel.add(new JLabel("Lactose intolerants: "));
    suitableLabelsPanel.add(new JLabel("Nut allergy sufferers: "));
    suitableLabelsPanel.add(new JLabel("Sesame allergy sufferers: "));
    suitableLabelsPanel.add(new JLabel("Is it organic: "));
    suitableLabelsPanel.add(new JLabel("Kosher: "));
    // Four blank rows pad the suitability grids to twelve, so they share row height with the
    // twelve-row allergen grids beside them.
    suitableLabelsPanel.add(new JLabel(""));
    suitableLabelsPanel.add(new JLabel(""));
    suitableLabelsPanel.add(new JLabel(""));
    suitableLabelsPanel.add(new JLabel(""));

    JPanel suitableFieldsPanel = new JPanel();
    suitableFieldsPanel.setLayout(new GridLayout(12,0,0,0));
    suitableFieldsPanel.add(vegetarian);
    suitableFieldsPanel.add(vegan);
    suitableFieldsPanel.add(coeliac);
    suitableFieldsPanel.add(lactoseIntolerant);
    suitableFieldsPanel.add(nutAllergy);
    suitableFieldsPanel.add(sesameAllergy);
    suitableFieldsPanel.add(organic);
    suitableFieldsPanel.add(kosher);
    suitableFieldsPanel.add(new JLabel(""));
    suitableFieldsPanel.add(new JLabel(""));
    suitableFieldsPanel.add(new JLabel(""));
    suitableFieldsPanel.add(new JLabel(""));


    JPanel suitableDetailsPanel = new JPanel();
    suitableDetailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    suitableDetailsPanel.add(suitableLabelsPanel);
    suitableDetailsPanel.add(suitableFieldsPanel);

    JPanel suitablePanel = new JPanel();
    suitablePanel.setLayout(new BorderLayout(0,5));
    suitablePanel.add(new JLabel("Is this product suitable for:"),BorderLayout.NORTH);
    suitablePanel.add(suitableDetailsPanel,BorderLayout.SOUTH);
    suitablePanel.setBorder(new EmptyBorder(10,20,0,10));

    JPanel containsEggPanel = new JPanel();
    // Each allergen box is wrapped in a centred FlowLayout panel so it keeps its natural size
    // inside the grid cell.
    containsEggPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsEggPanel.add(containsEgg);
    JPanel containsFishPanel = new JPanel();
    containsFishPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsFishPanel.add(containsFish);
    JPanel containsCrustaceanPanel = new JPanel();
    containsCrustaceanPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsCrustaceanPanel.add(containsCrustacean);
    JPanel containsMolluscPanel = new JPanel();
    containsMolluscPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsMolluscPanel.add(containsMollusc);
    JPanel containsMilkPanel = new JPanel();
    containsMilkPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsMilkPanel.add(containsMilk);
    JPanel containsPeanutPanel = new JPanel();
    containsPeanutPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsPeanutPanel.add(containsPeanut);
    JPanel containsTreeNutPanel = new JPanel();
    containsTreeNutPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsTreeNutPanel.add(containsTreeNut);
    JPanel containsSesameSeedPanel = new JPanel();
    containsSesameSeedPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsSesameSeedPanel.add(containsSesameSeed);
    JPanel containsCeleryPanel = new JPanel();
    containsCeleryPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsCeleryPanel.add(containsCelery);
    JPanel containsMustardPanel = new JPanel();
    containsMustardPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsMustardPanel.add(containsMustard);
    JPanel containsSoyabeansPanel = new JPanel();
    containsSoyabeansPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsSoyabeansPanel.add(containsSoyabeans);
    JPanel containsSulphitePanel = new JPanel();
    containsSulphitePanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsSulphitePanel.add(containsSulphite);

    JPanel containsGlutenPanel = new JPanel();
    containsGlutenPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsGlutenPanel.add(containsGluten);
    JPanel containsLupinPanel = new JPanel();
    containsLupinPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsLupinPanel.add(containsLupin);
    JPanel containsWheatRyeBarleyOatsPanel = new JPanel();
    containsWheatRyeBarleyOatsPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsWheatRyeBarleyOatsPanel.add(containsWheatRyeBarleyOats);
    JPanel containsMaizePanel = new JPanel();
    containsMaizePanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsMaizePanel.add(containsMaize);
    JPanel containsAdditivesPanel = new JPanel();
    containsAdditivesPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsAdditivesPanel.add(containsAdditives);
    JPanel containsGMAdditivesPanel = new JPanel();
    containsGMAdditivesPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsGMAdditivesPanel.add(containsGMAdditives);
    JPanel containsArtificialFlavoursPanel = new JPanel();
    containsArtificialFlavoursPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsArtificialFlavoursPanel.add(containsArtificialFlavours);
    JPanel containsPreservativesPanel = new JPanel();
    containsPreservativesPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsPreservativesPanel.add(containsPreservatives);
    JPanel containsGlutamatesPanel = new JPanel();
    containsGlutamatesPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsGlutamatesPanel.add(containsGlutamates);
    JPanel containsMRMPanel = new JPanel();
    containsMRMPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsMRMPanel.add(containsMRM);
    JPanel containsGMFoodstuffsPanel = new JPanel();
    containsGMFoodstuffsPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsGMFoodstuffsPanel.add(containsGMFoodstuffs);
    JPanel containsIrradiatedFoodstuffsPanel = new JPanel();
    containsIrradiatedFoodstuffsPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsIrradiatedFoodstuffsPanel.add(containsIrradiatedFoodstuffs);

    JPanel allergenLabelsPanel1 = new JPanel();
    // The two allergen caption grids use the same 8 or 7 pixel gaps as the suitability captions,
    // matching the zero-gap checkbox grids beside them.
    if ((Params.opSystem==Params.OS_MAC)&&(Params.applicationLF==Params.MAC_LF))
      allergenLabelsPanel1.setLayout(new GridLayout(12,0,0,8));
    else
      allergenLabelsPanel1.setLayout(new GridLayout(12,0,0,7));
    allergenLabelsPanel1.add(new JLabel("Egg or egg derivatives "));
    allergenLabelsPanel1.add(new JLabel("Fish or fish derivatives "));
    allergenLabelsPanel1.add(new JLabel("Crustacean or derivatives "));
    allergenLabelsPanel1.add(new JLabel("Mollusc or derivatives "));
    allergenLabelsPanel1.add(new JLabel("Milk or milk derivatives "));
    allergenLabelsPanel1.add(new JLabel("Peanuts/Groundnuts or derivatives "));
    allergenLabelsPanel1.add(new JLabel("Tree Nuts or derivatives "));
    allergenLabelsPanel1.add(new JLabel("Sesame Seed or derivatives "));
    allergenLabelsPanel1.add(new JLabel("Celery / Celeriac or derivatives "));
    allergenLabelsPanel1.add(new JLabel("Mustard or derivatives "));
    allergenLabelsPanel1.add(new JLabel("Soyabeans or derivatives "));
    allergenLabelsPanel1.add(new JLabel("Sulphite (declare if > 10mg/kg) "));

    JPanel allergenLabelsPanel2 = new JPanel();
    if ((Params.opSystem==Params.OS_MAC)&&(Params.applicationLF==Params.MAC_LF))
      allergenLabelsPanel2.setLayout(new GridLayout(12,0,0,8));
    else
      allergenLabelsPanel2.setLayout(new GridLayout(12,0,0,7));
    allergenLabelsPanel2.add(new JLabel("Gluten containing cereals "));
    allergenLabelsPanel2.add(new JLabel("Lupin or derivatives "));
    allergenLabelsPanel2.add(new JLabel("Wheat, rye, barley, oats and derivatives "));
    allergenLabelsPanel2.add(new JLabel("Maize and maize derivatives "));
    allergenLabelsPanel2.add(new JLabel("Additives "));
    allergenLabelsPanel2.add(new JLabel("GM additives/flavourings (including carriers) "));
    allergenLabelsPanel2.add(new JLabel("Artificial flavours "));
    allergenLabelsPanel2.add(new JLabel("Preservatives "));
    allergenLabelsPanel2.add(new JLabel("Added glutamates "));
    allergenLabelsPanel2.add(new JLabel("MRM "));
    allergenLabelsPanel2.add(new JLabel("Declarable GM foodstuffs "));
    allergenLabelsPanel2.add(new JLabel("Irradiated foodstuffs "));

    JPanel allergenDetailsPanel1 = new JPanel();
    allergenDetailsPanel1.setLayout(new GridLayout(12,0,0,0));
    allergenDetailsPanel1.add(containsEggPanel);
    allergenDetailsPanel1.add(containsFishPanel);
    allergenDetailsPanel1.add(containsCrustaceanPanel);
    allergenDetailsPanel1.add(containsMolluscPanel);
    allergenDetailsPanel1.add(containsMilkPanel);
    allergenDetailsPanel1.add(containsPeanutPanel);
    allergenDetailsPanel1.add(containsTreeNutPanel);
    allergenDetailsPanel1.add(containsSesameSeedPanel);
    allergenDetailsPanel1.add(containsCeleryPanel);
    allergenDetailsPanel1.add(containsMustardPanel);
    allergenDetailsPanel1.add(containsSoyabeansPanel);
    allergenDetailsPanel1.add(containsSulphitePanel);

    JPanel allergenDetailsPanel2 = new JPanel();
    allergenDetailsPanel2.setLayout(new GridLayout(12,0,0,0));
    allergenDetailsPanel2.add(containsGlutenPanel);
    allergenDetailsPanel2.add(containsLupinPanel);
    allergenDetailsPanel2.add(containsWheatRyeBarleyOatsPanel);
    allergenDetailsPanel2.add(containsMaizePanel);
    allergenDetailsPanel2.add(containsAdditivesPanel);
    allergenDetailsPanel2.add(containsGMAdditivesPanel);
    allergenDetailsPanel2.add(containsArtificialFlavoursPanel);
    allergenDetailsPanel2.add(containsPreservativesPanel);
    allergenDetailsPanel2.add(containsGlutamatesPanel);
    allergenDetailsPanel2.add(containsMRMPanel);
    allergenDetailsPanel2.add(containsGMFoodstuffsPanel);
    allergenDetailsPanel2.add(containsIrradiatedFoodstuffsPanel);

    JPanel allergenDetailsPanel = new JPanel();
    allergenDetailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    allergenDetailsPanel.add(allergenLabelsPanel1);
    allergenDetailsPanel.add(allergenDetailsPanel1);
    // A fixed blank label separates the two allergen column pairs.
    allergenDetailsPanel.add(new JLabel("          "));
    allergenDetailsPanel.add(allergenLabelsPanel2);
    allergenDetailsPanel.add(allergenDetailsPanel2);

    JPanel allergenPanel = new JPanel();
    allergenPanel.setLayout(new BorderLayout(0,5));
    // The heading covers both allergen columns. Ticking a box saves 'T' in the matching Contains
    // column of tblProductNutrition.
    allergenPanel.add(new JLabel("Does the product contain any of the below or is it at risk of contamination."),BorderLayout.NORTH);
    allergenPanel.add(allergenDetailsPanel,BorderLayout.SOUTH);
    allergenPanel.setBorder(new EmptyBorder(10,20,0,0));

    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    panel.add(suitablePanel);
    panel.add(allergenPanel);
    panel.setBorder(new EmptyBorder(0,0,5,0));
    return panel;
  }

    /**
     * Ten amount fields, labelled per 100ml, go straight into the grid. Captions and fields use
     * the same platform-dependent gaps as the Details tab.
     */
    private JPanel setupNutritionalPanel() {

        JPanel labelsPanel = new JPanel();
        if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
            labelsPanel.setLayout(new GridLayout(10, 0, 0, 10));
        } else {
            labelsPanel.setLayout(new GridLayout(10, 0, 0, 7));
        }
        labelsPanel.add(new JLabel("Energy (kcal): "));
        labelsPanel.add(new JLabel("Energy (kj): "));
        labelsPanel.add(new JLabel("Total fat (g): "));
        labelsPanel.add(new JLabel("Saturated fat (g): "));
        labelsPanel.add(new JLabel("Carbohydrates (g): "));
        labelsPanel.add(new JLabel("Total sugars (g): "));
        labelsPanel.add(new JLabel("Sodium (g): "));
        labelsPanel.add(new JLabel("Protein (g): "));
        labelsPanel.add(new JLabel("Fibre (g): "));
        labelsPanel.add(new JLabel("Salt (g): "));

        JPanel fieldsPanel = new JPanel();
        if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
            fieldsPanel.setLayout(new GridLayout(10, 0, 0, 0));
        } else {
            fieldsPanel.setLayout(new GridLayout(10, 0, 0, 3));
        }
        // The field order matches the caption order above and the order of the amount columns read
        // by findProductNutrition.
        fieldsPanel.add(energyKCal);
        fieldsPanel.add(energyKJ);
        fieldsPanel.add(totalFat);
        fieldsPanel.add(saturatedFat);
        fieldsPanel.add(carbohydrates);
        fieldsPanel.add(totalSugars);
        fieldsPanel.add(sodium);
        fieldsPanel.add(protein);
        fieldsPanel.add(fibre);
        fieldsPanel.add(salt);

        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        detailsPanel.add(labelsPanel);
        detailsPanel.add(fieldsPanel);

        JPanel nutritionalDetailsPanel = new JPanel();
        nutritionalDetailsPanel.setLayout(new BorderLayout(0, 5));
        nutritionalDetailsPanel.add(new JLabel("Product nutritional typical values per 100ml"), BorderLayout.NORTH);
        nutritionalDetailsPanel.add(detailsPanel, BorderLayout.SOUTH);

        JPanel nutritionalPanel = new JPanel();
        nutritionalPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        nutritionalPanel.add(nutritionalDetailsPanel);
        nutritionalPanel.setBorder(new EmptyBorder(10, 10, 0, 0));

        return nutritionalPanel;
    }

    /**
     * The sub-panel objects are created in the constructor; this method only places them in a
     * nested tab pane below the three allocation flags.
     */
    private JPanel setupAllocationsPanel() {

        JPanel hasPanel = new JPanel();
        hasPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        hasPanel.add(hasAllocations);
        hasPanel.add(new JLabel("     "));
        hasPanel.add(hasBottleNumbers);
        hasPanel.add(new JLabel("     "));
        hasPanel.add(firstComeFirstServed);

        JTabbedPane allocationsPane = new JTabbedPane();
        allocationsPane.add("Allocations", allocations);
        allocationsPane.add("Customer Share", allocationCustomerShare);

        JPanel allocationsPanel = new JPanel();
        allocationsPanel.setLayout(new BorderLayout(0, 10));
        allocationsPanel.add(hasPanel, BorderLayout.NORTH);
        allocationsPanel.add(allocationsPane, BorderLayout.CENTER);
        allocationsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return allocationsPanel;
    }

    /**
     * Each long-text tab follows one pattern: word wrapping, a scroll pane filling the tab, and a
     * 5-pixel margin.
     */
    private JPanel setupWebInformationPanel() {

        webInformation.setWrapStyleWord(true);
        webInformation.setLineWrap(true);

        JPanel webInformationPanel = new JPanel();
        webInformationPanel.setLayout(new BorderLayout(0, 0));
        webInformationPanel.add(new JScrollPane(webInformation), BorderLayout.CENTER);
        webInformationPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return webInformationPanel;
    }

    private JPanel setupDistilleryInformationPanel() {

        distilleryInformation.setWrapStyleWord(true);
        distilleryInformation.setLineWrap(true);

        JPanel distilleryInformationPanel = new JPanel();
        distilleryInformationPanel.setLayout(new BorderLayout(0, 0));
        distilleryInformationPanel.add(new JScrollPane(distilleryInformation), BorderLayout.CENTER);
        distilleryInformationPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return distilleryInformationPanel;
    }

    private JPanel setupProductDescriptionPanel() {

        productDescription.setWrapStyleWord(true);
        productDescription.setLineWrap(true);

        JPanel productDescriptionPanel = new JPanel();
        productDescriptionPanel.setLayout(new BorderLayout(0, 0));
        productDescriptionPanel.add(new JScrollPane(productDescription), BorderLayout.CENTER);
        productDescriptionPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return productDescriptionPanel;
    }

    private JPanel setupProductionDescriptionPanel() {

        productionDescription.setWrapStyleWord(true);
        productionDescription.setLineWrap(true);

        JPanel productionDescriptionPanel = new JPanel();
        productionDescriptionPanel.setLayout(new BorderLayout(0, 0));
        productionDescriptionPanel.add(new JScrollPane(productionDescription), BorderLayout.CENTER);
        productionDescriptionPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return productionDescriptionPanel;
    }

    /**
     * Two areas share this tab in a two-row grid, so each takes half the height. The first maps to
     * TastingNotesPrimary and the second to TastingNotesSecondary.
     */
    private JPanel setupTastingNotesPanel() {

        tastingNotesPrimary.setWrapStyleWord(true);
        tastingNotesPrimary.setLineWrap(true);
        tastingNotesSecondary.setWrapStyleWord(true);
        tastingNotesSecondary.setLineWrap(true);

        JPanel tastingNotesPrimaryPanel = new JPanel();
        tastingNotesPrimaryPanel.setLayout(new GridLayout(2, 0, 0, 10));
        tastingNotesPrimaryPanel.add(new JScrollPane(tastingNotesPrimary));
        tastingNotesPrimaryPanel.add(new JScrollPane(tastingNotesSecondary));
        tastingNotesPrimaryPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return tastingNotesPrimaryPanel;
    }

    private JPanel setupRecentAwardsPanel() {

        recentAwards.setWrapStyleWord(true);
        recentAwards.setLineWrap(true);

        JPanel recentAwardsPanel = new JPanel();
        recentAwardsPanel.setLayout(new BorderLayout(0, 0));
        recentAwardsPanel.add(new JScrollPane(recentAwards), BorderLayout.CENTER);
        recentAwardsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return recentAwardsPanel;
    }

    private JPanel setupPressQuotePanel() {

        pressQuote.setWrapStyleWord(true);
        pressQuote.setLineWrap(true);

        JPanel pressQuotePanel = new JPanel();
        pressQuotePanel.setLayout(new BorderLayout(0, 0));
        pressQuotePanel.add(new JScrollPane(pressQuote), BorderLayout.CENTER);
        pressQuotePanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return pressQuotePanel;
    }

    private JPanel setupFoodPairingPanel() {

        foodPairing.setWrapStyleWord(true);
        foodPairing.setLineWrap(true);

        JPanel foodPairingPanel = new JPanel();
        foodPairingPanel.setLayout(new BorderLayout(0, 0));
        foodPairingPanel.add(new JScrollPane(foodPairing), BorderLayout.CENTER);
        foodPairingPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return foodPairingPanel;
    }

    private JPanel setupServeSuggestionPanel() {

        serveSuggestion.setWrapStyleWord(true);
        serveSuggestion.setLineWrap(true);

        JPanel serveSuggestionPanel = new JPanel();
        serveSuggestionPanel.setLayout(new BorderLayout(0, 0));
        serveSuggestionPanel.add(new JScrollPane(serveSuggestion), BorderLayout.CENTER);
        serveSuggestionPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return serveSuggestionPanel;
    }

    /**
     * Returns null when supplierID is not among the loaded IDs, for example a supplier whose
     * SupplierType is not 1 and so was not listed.
     */
    private String getSupplierName(int supplierID) {

        String supplierName = null;
        // indexOf autoboxes the int to Integer and matches by equals, so the position comes from
        // value, not from object identity.
        int i = supplierIDs.indexOf(supplierID);
        if (i >= 0) {
            supplierName = supplierNames.elementAt(i);
        }
        return supplierName;
    }

    /**
     * Looks up the name by exact, case-sensitive match. A blank, null or unknown name gives 0. If
     * two suppliers share a name, the earlier entry in Name order wins.
     */
    private int getSupplierID(String supplierName) {

        // 0 is the value saved as SupplierID when nothing valid is selected.
        Integer supplierID = new Integer(0);
        int i = supplierNames.indexOf(supplierName);
        if (i >= 0) {
            supplierID = supplierIDs.elementAt(i);
        }
        return supplierID;
    }

    /*
       Get the list of suppliers and insert them into the supplier combo box.
    */
    private void getSuppliers() throws Exception {

        supplierIDs.removeAllElements();
        supplierNames.removeAllElements();

        // set the 0 row to be a non-supplier
        supplierIDs.addElement(new Integer(0));
        supplierNames.addElement("");

        // Only rows with SupplierType 1 are listed, sorted by name, after the blank first entry.
        String query = " select ID,\t" +
                       " Name from\t" +
                       " tblSupplier where " +
                       " SupplierType = 1 order by Name";

        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            while (resultSet.next()) {

                int supplierID = resultSet.getInt(1);
                String supplierName = resultSet.getString(2);

                // A NULL name is kept as null in the list rather than replaced with an empty
                // string.
                if (supplierName != null) {
                    supplierName = supplierName.trim();
                }

                supplierIDs.addElement(new Integer(supplierID));
                supplierNames.addElement(supplierName);
            }

            resultSet.close();

        } catch (SQLException ex) {
            // SQL errors are rewrapped as plain Exceptions carrying the message, SQLState and
            // vendor error code, the same form every database method in this class uses.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // Sets the data list before the preferred size, which gives the supplier combo its
        // 500-pixel width.
        supplier.setDataList(supplierNames);
        supplier.setPreferredSize(new Dimension(500, 20));
    }

    /**
     * Returns null for an ID not in brandIDs, which find() then passes to setSelectedItem.
     */
    private String getBrandName(int brandID) {

        String brandName = null;
        int i = brandIDs.indexOf(brandID);
        if (i >= 0) {
            brandName = brandNames.elementAt(i);
        }
        return brandName;
    }

    /**
     * Exact, case-sensitive name match. A blank or unknown brand gives 0.
     */
    private int getBrandID(String brandName) {

        Integer brandID = new Integer(0);
        int i = brandNames.indexOf(brandName);
        if (i >= 0) {
            brandID = brandIDs.elementAt(i);
        }
        return brandID;
    }

    /*
       Get the list of brands and insert them into the brand combo box.
    */
    private void getBrands() throws Exception {

        brandIDs.removeAllElements();
        brandNames.removeAllElements();

        // set the 0 row to be a non-brand
        brandIDs.addElement(new Integer(0));
        brandNames.addElement("");

        String query = " select ID,\t" +
                       " Name from\t" +
                       " tblBrand order by Name";

        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            while (resultSet.next()) {

                int brandID = resultSet.getInt(1);
                String brandName = resultSet.getString(2);

                if (brandName != null) {
                    brandName = brandName.trim();
                }

                brandIDs.addElement(new Integer(brandID));
                brandNames.addElement(brandName);
            }

            resultSet.close();

        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        brand.setDataList(brandNames);
        brand.setPreferredSize(new Dimension(202, 20));
    }

    /**
     * Returns null when the category ID is not among the loaded ones.
     */
    private String getProductCategoryName(int productCategoryID) {

        String productCategoryName = null;
        int i = productCategoryIDs.indexOf(productCategoryID);
        if (i >= 0) {
            productCategoryName = productCategoryNames.elementAt(i);
        }
        return productCategoryName;
    }

    /**
     * A blank or unknown category name maps to 0, the value saved for no category.
     */
    private int getProductCategoryID(String productCategoryName) {

        Integer productCategoryID = new Integer(0);
        int i = productCategoryNames.indexOf(productCategoryName);
        if (i >= 0) {
            productCategoryID = productCategoryIDs.elementAt(i);
        }
        return productCategoryID;
    }

    /*
       Get the list of product categories and insert them into the product category combo box.
    */
    private void getProductCategories() throws Exception {

        productCategoryIDs.removeAllElements();
        productCategoryNames.removeAllElements();

        // set the 0 row to be a non-category
        productCategoryIDs.addElement(new Integer(0));
        productCategoryNames.addElement("");

        String query = " select ID,\t" +
                       " Name from\t" +
                       " tblProductCategory order by Name";

        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            while (resultSet.next()) {

                int productCategoryID = resultSet.getInt(1);
                String productCategoryName = resultSet.getString(2);

                if (productCategoryName != null) {
                    productCategoryName = productCategoryName.trim();
                }

                productCategoryIDs.addElement(new Integer(productCategoryID));
                productCategoryNames.addElement(productCategoryName);
            }

            resultSet.close();

        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        productCategory.setDataList(productCategoryNames);
        productCategory.setPreferredSize(new Dimension(202, 20));
    }

    /**
     * Loads lead time and currency symbol for one supplier. The left join keeps suppliers that
     * have no currency; their symbol reads as null and becomes empty.
     */
    private void setSupplier(long supplierID) throws Exception {

        String supplierCurrencySymbol = "";

        String query = " select tblSupplier.LeadTimeInWeeks," +
                       "        tblCurrency.Symbol from" +
                       "   tblSupplier left join tblCurrency on" +
                       "     tblCurrency.ID = tblSupplier.CurrencyID where " +
                       " tblSupplier.ID = " + supplierID;

        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            // A while loop over the rows. If several rows matched, the last one's values would be
            // the ones that remain.
            while (resultSet.next()) {
                // getFloat returns 0 for a NULL LeadTimeInWeeks, so such a supplier shows 0 weeks.
                leadTimeInWeeks.setAmount(resultSet.getFloat(1));
                supplierCurrencySymbol = resultSet.getString(2);
                if ( supplierCurrencySymbol != null ) {
                    supplierCurrencySymbol = supplierCurrencySymbol.trim();
                }
                else {
                    supplierCurrencySymbol = "";
                }
            }

            resultSet.close();

        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // Set the supplier's currency.
        casePurchasePrice.getAmountFormat().setCurrencySymbol(supplierCurrencySymbol);
        casePurchasePrice.setAmount(casePurchasePrice.getAmount());  // reset value to the right currency symbol
    }

    /**
     * Open a window to choose a parent product.
     */
    private void chooseParentProduct() {

        // Close any open chooser.
        if (chooseProduct != null) {
            chooseProduct.close();
        }

        chooseProduct = new ChooseProduct(
                this,
                parentFrame,
                ChooseProduct.mode_PARENT_PRODUCT,
                getSupplierID((String) supplier.getSelectedItem()),
                getBrandID((String) brand.getSelectedItem()),
                0L,
                getProductCategoryID((String) productCategory.getSelectedItem()));
    }

    /**
     * Show the product code of the first chosen product as the parent product.
     */
    public void showProduct(Vector<Long> productIDs) throws Exception {
        // Only the first ID is used, and an empty vector changes nothing. parentProductID is set
        // before the lookup, so if no row has that ID, the new ID is kept while parentProductCode
        // still shows its previous text.
        if (!productIDs.isEmpty()) {
            parentProductID = productIDs.elementAt(0);

            String query = " select ProductCode from" +
                           "   tblProduct where " +
                           " ID = " + parentProductID;

            try {

                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

                if (resultSet.next()) {
                    // The code is shown as stored, without the trim that find() applies to the
                    // parent code loaded with the record.
                    parentProductCode.setText(resultSet.getString(1));
                }

                resultSet.close();

            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
        }
    }

    /**
     * Call actionSave() on the parent by reflection.
     */
    public void actionSave() throws Exception {
        // getMethod finds only public methods, including inherited ones, so the owner's actionSave
        // must be public and take no arguments. Null parameter types and null arguments both mean
        // an empty list.
        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;
            Method actionSaveMethod = parent.getClass().getMethod("actionSave", parameterTypes);
            actionSaveMethod.invoke(parent, arguments);
        } catch (NoSuchMethodException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw e;
        } catch (InvocationTargetException e) {
            // An exception thrown inside the owner's method arrives wrapped in
            // InvocationTargetException. It is unwrapped here so the caller sees the original
            // exception and its message.
            throw (Exception) e.getCause();
        }
    }

    /**
     * Same reflection pattern as actionSave, calling the owner's public no-argument
     * previousRecord.
     */
    private void previousRecord() throws Exception {
        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;
            Method previousRecordMethod = parent.getClass().getMethod("previousRecord", parameterTypes);
            previousRecordMethod.invoke(parent, arguments);
        } catch (NoSuchMethodException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw e;
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /*
       Move to the next record in the list.
    */
    private void nextRecord() throws Exception {
        // Calls the owner's public no-argument nextRecord, and unwraps exceptions the same way.
        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;
            Method nextRecordMethod = parent.getClass().getMethod("nextRecord", parameterTypes);
            nextRecordMethod.invoke(parent, arguments);
        } catch (NoSuchMethodException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw e;
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * Check the mandatory fields.
     * Throws an Exception if a mandatory field is empty.
     */
    public void checkMand() throws Exception {

        // Tests the raw text, so a code made only of spaces passes this check, while find() and
        // modified() trim it.
        if (productCode.getText().equals("")) {
            // Focus moves to the field before the exception is thrown, so when the caller shows
            // the error the cursor is already where the value is needed.
            productCode.requestFocus();
            throw new Exception("Enter a product code");
        }
    }

	/**
	 * Must run after construction and before the first find(). It sets the number formats, loads
	 * the lookup lists, decides purchase-price visibility, initialises both allocation panels and
	 * ends with clear().
	 */
	@SuppressWarnings("deprecation")
	public void init() {
		
		// A new AmountFieldFormat that copies every setting of Params.amountFormat, so setSupplier
		// can change this field's currency symbol without touching the shared format.
		AmountFieldFormat casePurchasePriceFormat = new AmountFieldFormat(Params.amountFormat.getFormatPattern(), Params.amountFormat.getDecimalSeparator(),
				Params.amountFormat.getGroupingSeparator(), Params.amountFormat.getMinusSign(), Params.amountFormat.getShowMinusSign(),
				Params.amountFormat.getCurrencySymbol(), Params.amountFormat.getShowCurrencySymbol(), Params.amountFormat.getShowNegativeInRed());
		volumeOfLiquid.setAmountFormat(Params.volumeOfLiquidFormat);
		caseDuty.setAmountFormat(Params.amountFormat);
		// Only casePurchasePrice gets the private copy. The other price fields share
		// Params.amountFormat itself.
		casePurchasePrice.setAmountFormat(casePurchasePriceFormat);
		recommendedRetailPrice.setAmountFormat(Params.amountFormat);
		wholesaleSellingPriceDP.setAmountFormat(Params.amountFormat);
		averageTransportPerCase.setAmountFormat(Params.amountFormat);
		averageStoragePerCase.setAmountFormat(Params.amountFormat);
		averageDistributionPerCase.setAmountFormat(Params.amountFormat);
		additionalCostsPerCase.setAmountFormat(Params.amountFormat);
		customsClearanceTax.setAmountFormat(Params.amountFormat);
		retroAmount.setAmountFormat(Params.amountFormat);
		
		// If loading the lists fails, the error is shown in a dialog and init carries on with
		// whatever had been loaded, so the combos may hold only their blank entry.
		try {
			getSuppliers();
			getBrands();
			getProductCategories();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		
		// Only users with the purchase price access right see the case purchase price
		if (Params.securityEnabled && !Params.userID.equals("SYSTEM")) {
			
			// Starts false. A missing access-rights row, a NULL or non-"T" value, or a query error
			// all leave the price hidden.
			boolean productPurchasePrice = false;
			
			// The user ID goes through StringManager.SQLStringFormat before it is quoted into the
			// statement.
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
				if(resultSet.next()) {
					String productPurchasePriceStr = resultSet.getString(1);
					if (productPurchasePriceStr != null) if (productPurchasePriceStr.equals("T")) productPurchasePrice = true;
				}
				resultSet.close();
			} catch(SQLException ex) {
				JOptionPane.showMessageDialog(parentFrame, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}

			// The caption and the field are hidden or shown together. The value itself is still
			// loaded and saved as usual.
			casePurchasePriceLabel.setVisible(productPurchasePrice);
			casePurchasePrice.setVisible(productPurchasePrice);
			
		} else {
			
			// When security is disabled, or the user is SYSTEM, the price is shown without
			// consulting tblAccessRights.
			casePurchasePriceLabel.setVisible(true);
			casePurchasePrice.setVisible(true);
			
		}
		
		// The allocation panels are initialised before clear(), which in turn clears them.
		allocations.init();
		allocationCustomerShare.init();
		
		// clear() runs last, so the first view after init is a blank new product.
		clear();
		
		productCode.requestFocus();
		
	}

	/**
	 * Resets every control and the held IDs to the empty state of a new product. productID 0 makes
	 * save() probe for a row with ID 0 before choosing insert, and foundProduct false makes
	 * modified() compare against blanks.
	 */
	public void clear() {

		productID = 0;
		
		previous.setEnabled(false);
		next.setEnabled(false);

		productCode.setText("");
		productName.setText("");
		// Index 0 is the blank supplier entry, which getSupplierID turns into ID 0.
		supplier.setSelectedIndex(0);
		
		parentProductID = 0;
		parentProductCode.setText("");
		
		inactive.setSelected(false);
		excludeFromSalesReport.setSelected(false);
		includeOnSupplierSalesReport.setSelected(false);
		reserveRentLargeCase.setSelected(false);
		
		brand.setSelectedIndex(0);
		productCategory.setSelectedIndex(0);
		// Each blanking call is wrapped separately, so one failing field does not stop the rest of
		// the reset.
		try { alcoholByVolume.setAmount(""); } catch (Exception ex) { }
		try { alcoholByVolumeOnLabel.setAmount(""); } catch (Exception ex) { }
		try { volumeOfLiquid.setAmount(""); } catch (Exception ex) { }
		try { bottlesPerCase.setNumber(""); } catch (Exception ex) { }
		try { casesPerLayer.setNumber(""); } catch (Exception ex) { }
		try { layersPerPallet.setNumber(""); } catch (Exception ex) { }
		try { casesPerPallet.setNumber(""); } catch (Exception ex) { }
		// Index 0 is the blank entry of each fixed list, and save() writes it as ID 0.
		dutyStatus.setSelectedIndex(0);
		dutyType.setSelectedIndex(0);
		// caseDuty is blanked after the duty type is reset, so any recalculation the reset
		// triggers does not survive the clear.
		try { caseDuty.setAmount(""); } catch (Exception ex) { }
		// Blanking the purchase price does not reset its currency symbol, which stays as the last
		// setSupplier left it.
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
		// These weight fields are reset through setText("") rather than setAmount, so no exception
		// handling is needed here.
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
		
		// The allocation flags are reset here; the allocation rows are cleared below by their own
		// panels.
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
		
		// Reset after the selection changes above, so the next supplier choice is compared against
		// the blank entry.
		currentSupplierIndex = 0;
		// Clearing this flag makes modified() treat the form as new until the next find() or
		// save().
		foundProduct = false;
		
		productCode.requestFocus();
		
	}

	/**
	 * The usual way to load a record. It clears first, so flags and fields that the row does not
	 * set start blank, then stores the key and the button states, then loads.
	 */
	public void find(long productID, boolean enablePrevious, boolean enableNext) throws Exception {
		
		clear();
		
		this.productID = productID;
		
		// Set after clear(), which disables both buttons; setting them before would be undone.
		previous.setEnabled(enablePrevious);
		next.setEnabled(enableNext);

		find();
		
	}

    /**
     * Loads tblProduct row productID into the controls, then the nutrition row and the two
     * allocation panels. If no row exists, foundProduct stays false, nothing further is loaded,
     * and the form keeps whatever it held before.
     */
    public void find() throws Exception
    {
    	// Set before anything is loaded and cleared in finally, so it is reset even when loading
    	// throws.
    	finding      = true;
    	try
    	{
    	foundProduct = false;

		// The column order fixes the positional reads below: 91 columns, read by position. Adding
		// or moving a column means renumbering every later getString, getInt and getFloat.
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

			if(rs.next())
			{
				productCode.setText(rs.getString(1));
				productName.setText(rs.getString(2));

				// getInt and getFloat return 0 for SQL NULL, so a NULL ID or measurement loads as
				// 0, which for IDs means the blank entry.
				int supplierID					= rs.getInt(3);
				parentProductID					= rs.getLong(4);
				// The flag columns are held as strings here and ticked further down, after the
				// text fields are trimmed.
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
				// The duty and VAT indexes are held in locals and applied after the text fields,
				// together with the lookup combos.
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

				// Text is trimmed after loading, so stored leading or trailing spaces do not
				// appear. The empty-check skips trimming fields that are already blank.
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

				// The local strings share the checkbox names, so this. selects the control. Only
				// "T" ticks a box; anything else leaves the unticked state from clear().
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

        		// The lookup combos are selected by name, converted from the stored IDs through
        		// the lists loaded by init(). An ID missing from a list gives a null name.
        		supplier.setSelectedItem(getSupplierName(supplierID));
        		brand.setSelectedItem(getBrandName(brandID));
        		productCategory.setSelectedItem(getProductCategoryName(productCategoryID));

        		// The three fixed lists are set by stored index directly, so DutyStatusID 2
        		// selects "UB".
        		dutyStatus.setSelectedIndex(dutyStatusID);
        		dutyType.setSelectedIndex(dutyTypeID);
        		// Recorded here so that the first user change after loading is measured against
        		// the stored duty type.
        		currentDutyTypeIndex = dutyTypeID;
        		vatType.setSelectedIndex(vatTypeID);

				if(hasAllocations!=null && hasAllocations.equals("T"))
					this.hasAllocations.setSelected(true);

				if(hasBottleNumbers!=null && hasBottleNumbers.equals("T"))
					this.hasBottleNumbers.setSelected(true);

				if(firstComeFirstServed!=null && firstComeFirstServed.equals("T"))
					this.firstComeFirstServed.setSelected(true);

				// The parent's code is read only when a parent is set. 0 means none and leaves the
				// field blank from clear().
				if(parentProductID != 0)
				{
					query =	" select "
						+	"ProductCode "
						+	"from	"
						+	"tblProduct "
						+	"where	"
						+	"ID = " +  parentProductID;

					// A separate statement name is used because rs is still open, and under JDBC
					// re-executing the statement behind an open ResultSet closes it.
					ResultSet rs2 = DatabaseManager.executeQuery("db_statement2", query);

					if(rs2.next())
					{
						parentProductCode.setText(rs2.getString(1));
					}

					rs2.close();

				}


					// The caret is moved to position 0 so each long text shows from its beginning
					// after setText.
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
					// Set only once the whole row has been applied, so an exception part-way
					// through leaves it false.
					foundProduct = true;
			}

			rs.close();
		}
		catch(SQLException ex)
		{
			throw new Exception(	ex.getMessage()
									+ " [" + ex.getSQLState() + "]"
									+ " Database error code:"
									+ ex.getErrorCode());
		}

		// Nutrition and allocations are loaded only when the row was found. Their exceptions
		// propagate unchanged, and finally still clears finding.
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
		}
		finally
		{
			finding = false;
		}

		// Runs after finally, so focus returns to the code field only when loading did not throw.
		productCode.requestFocus();
    }

  // Loads the product's dietary flags and nutrition amounts into the checkboxes and amount fields.
  private void findProductNutrition() throws Exception {
    // Uses the same column order as saveProductNutrition and modifiedProductNutrition. The 32
    // flags are columns 1 to 32 and the ten amounts are columns 33 to 42.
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
      // With no row nothing is set. Called through find(long, ...), the boxes stay unticked and
      // the amounts blank, as clear() left them.
      if (rset_TBLProductNutrition.next()) {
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
      // getFloat gives 0 for NULL, so a missing amount and a stored 0 both end up blank after the
      // checks below.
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
      // A stored 0 is shown as an empty field rather than as a zero amount. Each of the ten
      // amounts is handled the same way.
      if (energyKCal.getAmount() == 0) {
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
      // Runs only when the query succeeded, whether or not a row was found.
      rset_TBLProductNutrition.close();
    } catch (SQLException ex) {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " +
                          "Database error code:" + ex.getErrorCode());
    }
  }

  /**
   * Does nothing. A new product is started with clear(), and save() inserts when productID has no
   * row.
   */
  public void add() {}

	/**
	 * Validates, chooses insert or update, builds one SQL statement by concatenation and runs it
	 * with the nutrition and allocation saves, then commits. Returns the product's ID, newly
	 * generated on insert. Failures in checkMand or in the existence probe throw before any write.
	 */
	public long save() throws Exception{
		boolean insert=true;
		try {
			checkMand();
		} catch (Exception me) {
			throw me;
		}
		// Existence is probed by ID rather than by foundProduct, so a productID whose row has
		// since been deleted is inserted again under a newly generated ID.
		String select="select 0 from tblProduct where ID = " + productID;
		try {
			ResultSet resultSet=DatabaseManager.executeQuery("db_statement", select);
			if (resultSet.next()){
				insert=false;
			}
			resultSet.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		// Text values start as null, which concatenates as the SQL literal null. Only a non-empty
		// field becomes a quoted, SQLStringFormat-processed string, so an empty vintage is saved
		// as Vintage = null.
		String productCode=null;
		String productName= null;
		// Flags start as the quoted literal 'F' and become 'T' for a ticked box, so flag columns
		// are never written as NULL.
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
		// The locals shadow the field names: this. reads the control, and the bare name is the SQL
		// literal being built.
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
		// One 'T' test per checkbox, in the same order as the flag declarations above.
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
		String saveStatement="";
		if (insert){
			try {
				// The new ID comes from IDGenerator and replaces productID before the insert runs.
				// saveProductNutrition and both allocation saves then use it.
				productID=IDGenerator.getID("tblProduct", "ID");
			} catch (Exception ex) {
				throw ex;
			}
			// The column list and the values list must stay in the same order. Both have 92
			// entries: ID followed by the 91 columns that find() reads.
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
			// Sets the same 91 columns as the insert, keyed by the unchanged productID. Numbers
			// are spliced in unquoted and text as prepared above.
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
		// Every write is committed once, through DatabaseManager.commit("db"). Any failure,
		// including one from the nutrition or allocation saves, rolls back the whole save and is
		// rethrown.
		try {
			DatabaseManager.executeUpdate("db_statement", saveStatement);
			saveProductNutrition();
			allocations.save(productID);
			allocationCustomerShare.save(productID);
			DatabaseManager.commit("db");
		} catch (SQLException ex){
			// A failing rollback is swallowed, so the caller sees the original error rather than
			// the rollback's.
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
		// Set only after the commit, so the next modified() call compares against the row just
		// written.
		foundProduct=true;
		// On an update this is the unchanged ID. On an insert the caller gets the new ID and can
		// pass it to find later.
		return productID;
	}

    /**
     * Writes the nutrition row for productID. It must run after save() has fixed productID, and
     * inside save()'s transaction, since it never commits by itself.
     */
    private void saveProductNutrition()
            throws Exception {
        boolean insert = true;
        // An existing row for this product means an update rather than an insert
        String Statement = "select 0 from tblProductNutrition"
                + " where ProductID = " + productID;
        try {
            ResultSet rset = DatabaseManager.executeQuery(
                    "db_statement", Statement);
            if (rset.next()) {
                insert = false;
            }
            rset.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage()
                    + " [" + ex.getSQLState() + "]"
                    + " Database error code:"
                    + ex.getErrorCode());
        }
        // Each flag starts as the literal 'F' and becomes 'T' for a ticked box. Nothing in this
        // row is saved as NULL.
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
        // The probe statement string is reused to hold the write statement.
        Statement = "";
        if (insert) {
            // ProductID comes first, then the 32 flags and the 10 amounts, in the same order in
            // the column list and the values.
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
            // The update touches every nutrition column and leaves ProductID as the key.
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
        try {
            // An SQLException is rewrapped with its state and code. Other exceptions pass through,
            // and save() rolls back either kind.
            DatabaseManager.executeUpdate("db_statement",
                    Statement);
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage()
                    + " [" + ex.getSQLState() + "]"
                    + " Database error code:"
                    + ex.getErrorCode());
        } catch (Exception ex) {
            throw ex;
        }
    }

   /**
    * Compares the values shown on the form with the stored product record
    * and returns true if any of them differ. Returns true if the stored
    * record could not be read.
    */
   public boolean modified()
   {
      // The locals default to blank strings, false and 0. When foundProduct is false these
      // defaults are what the controls are compared with, so a new form counts as modified once
      // any control differs from empty.
      boolean modified = false;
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

      // The row is read fresh on every call rather than cached from find().
      if (foundProduct)
      {
         // The column order matches the query in find(), and the positional reads below depend on
         // it.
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

            // With no row the defaults stay, so a product deleted elsewhere compares as if the
            // form were new.
            if (res.next())
            {
               productCode = res.getString(1);
               productName = res.getString(2);
               supplierID = res.getInt(3);
               parentProductID = res.getLong(4);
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
               // Prices are read as doubles, and both sides are rounded to 2 places before
               // comparing, matching the rounding save() applies.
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

               // NULL strings become empty and others are trimmed, so a NULL column matches an
               // empty control, which save() writes back as NULL.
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

               // Only "T" counts as true, so a NULL flag compares equal to an unticked box.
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

            // The try catches any exception, not just SQLException, so a wrong column type also
            // counts as modified.
            res.close();
         }
         catch (Exception e)
         {
            // Reporting a change when the row cannot be read means the user is asked to save
            // rather than having edits dropped silently.
            return true;
         }
      }

      // The control text is trimmed as well, so adding only surrounding spaces is not a change.
      if (!productCode.equals(this.productCode.getText().trim()))
         modified = true;

      if (!productName.equals(this.productName.getText().trim()))
         modified = true;

      // Supplier, brand and category are compared by ID, mapping the selected name back through
      // the loaded lists.
      if (supplierID != getSupplierID((String) supplier.getSelectedItem()))
         modified = true;

      // Compared with the field, since the parent is held as an ID and not as a control.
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

      // getAmount() is narrowed to float to match getFloat. Two values that differ only beyond
      // float precision compare equal.
      if (alcoholByVolume != (float) this.alcoholByVolume.getAmount())
         modified = true;

      if (alcoholByVolumeOnLabel != (float) this.alcoholByVolumeOnLabel.getAmount())
         modified = true;

      if (volumeOfLiquid != (float) this.volumeOfLiquid.getAmount())
         modified = true;

      // Integer counts are compared as read, so a blank count field matches a stored 0 only if
      // getNumber() returns 0 for blank.
      if (bottlesPerCase != this.bottlesPerCase.getNumber())
         modified = true;

      if (casesPerLayer != this.casesPerLayer.getNumber())
         modified = true;

      if (layersPerPallet != this.layersPerPallet.getNumber())
         modified = true;

      if (casesPerPallet != this.casesPerPallet.getNumber())
         modified = true;

      // Indexes are compared with the stored IDs directly, because the saved ID is the selected
      // index.
      if (dutyStatusID != dutyStatus.getSelectedIndex())
         modified = true;

      if (dutyTypeID != dutyType.getSelectedIndex())
         modified = true;

      // Both sides are rounded to 2 places first, so a difference only in the third decimal place
      // is not reported.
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

      if (!bottleHeight.equals(this.bottleHeight.getText().trim()))
         modified = true;

      if (!bottleDepth.equals(this.bottleDepth.getText().trim()))
         modified = true;

      if (!bottleLength.equals(this.bottleLength.getText().trim()))
         modified = true;

      // Weights are compared as exact floats without rounding, matching save(), which writes them
      // unrounded.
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

      if (!fullPalletHeight.equals(this.fullPalletHeight.getText().trim()))
         modified = true;

      if (fullPalletWeight != (float) this.fullPalletWeight.getAmount())
         modified = true;

      if (shrinkWrapWeight != (float) this.shrinkWrapWeight.getAmount())
         modified = true;

      if (hasAllocations != this.hasAllocations.isSelected())
         modified = true;

      if (hasBottleNumbers != this.hasBottleNumbers.isSelected())
         modified = true;

      if (firstComeFirstServed != this.firstComeFirstServed.isSelected())
         modified = true;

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

      // Every check runs even after one has found a change, so the nutrition and allocation
      // queries are always executed.
      if (modifiedProductNutrition())
         modified = true;

      // The allocation panels decide for themselves whether their rows changed.
      if (allocations.modified())
         modified = true;

      if (allocationCustomerShare.modified())
         modified = true;

      return modified;
   }

   /**
    * Compares the nutrition values stored for the product with what the form
    * currently shows. Returns true if the stored values cannot be read.
    */
   private boolean modifiedProductNutrition()
   {
      // Unlike modified(), this queries regardless of foundProduct. With no row every stored value
      // stays false or 0, so a new product is compared with unticked boxes and zero amounts.
      boolean modifiedFlag = false;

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

      // The same 42-column order as findProductNutrition and saveProductNutrition.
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
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

         // Without a row, every stored flag and amount keeps its default.
         if (resultSet.next())
         {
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

                                // getFloat returns 0 for NULL, the same value the comparison below
                                // would expect from an empty amount.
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

                               // As in find(), only "T" counts as true.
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

         resultSet.close();
      }
      catch (Exception ex)
      {
         // Any failure, including a failed query or a missing column, lands here and reports the
         // form as modified, so a caller offers to save.
         return true;
      }

      // Each flag is compared with its checkbox, and any single difference sets the result.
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

      // Amounts are compared as floats without rounding. A value typed with more precision than
      // float holds compares equal to its stored float.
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

      return modifiedFlag;
   }

    /**
     * Overrides JPanel's method so the listener goes on each input control rather than on the
     * panel. super is not called, so the panel itself does not receive it, and the buttons and
     * allocation sub-panels are not included.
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
     * Static, so no form is needed; it deletes by ID inside one transaction. It first reads the
     * code for its messages, then throws if any stock, purchase order item or sales order item
     * references the product.
     */
    public static void deleteProduct(long productID) throws Exception {
        String delete = "";
        String query = "";
        ResultSet resultSet;
        String productCode = "";
        try {
            query = " select ProductCode from   tblProduct" + " where  ID = " + productID;
            resultSet = DatabaseManager.executeQuery("db_statement", query);
            // The code is used only in the refusal messages. A missing product leaves it empty,
            // and the delete still runs against an ID with no row.
            if (resultSet.next()) {
                productCode = resultSet.getString(1);
                if (productCode != null) {
                    productCode = productCode.trim();
                }
            }
            resultSet.close();

            boolean assigned = false;
            // Each reference check stops at the first matching row, since existence alone blocks
            // the delete.
            query = " select 0 from   tblStock" + " where  ProductID = " + productID;
            try {
                resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next())
                    assigned = true;
                resultSet.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            if (assigned) {
                // Thrown inside the outer try, so the catch below also runs a rollback before
                // rethrowing.
                throw new Exception("Product code '" + productCode + "' has been assigned to stock");
            }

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

            // Dependent tables are emptied before tblProduct, so no row is left pointing at a
            // removed product.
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

            // A single commit covers all five deletes. A failure in any of them rolls all of them
            // back.
            DatabaseManager.commit("db");
        } catch (SQLException ex) {
            try {
                // A failed rollback is ignored, so the caller receives the original error.
                DatabaseManager.rollback("db");
            } catch (Exception ex2) {
            }
            ;
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        } catch (Exception ex) {
            try {
                DatabaseManager.rollback("db");
            } catch (Exception ex2) {
            }
            ;
            throw ex;
        }
    }

    /**
     * Returns keyboard focus to this panel.
     */
    public void dialogClosed() {
        requestFocus();
    }

    /**
     * Returns the raw text, untrimmed, unlike the value save() and modified() work with.
     */
    public String getProductCode() {
        return productCode.getText();
    }

    public String getProductName() {
        return productName.getText();
    }

    /**
     * The public form of the private lookup. It returns 0 when no supplier, or an unknown name, is
     * selected.
     */
    public Integer getSupplierID() {
        return getSupplierID((String) supplier.getSelectedItem());
    }

    /**
     * Returns the selected item as shown, which may be the blank entry.
     */
    public String getSupplierName() {
        return (String) supplier.getSelectedItem();
    }

    /**
     * Bottle volume times bottles per case, computed in floating point. For example, 0.75 litres
     * times 12 bottles gives 9.0.
     */
    public Float getCaseVolume() {

        return new Float(volumeOfLiquid.getAmount() * (float) bottlesPerCase.getNumber());
    }

    public Integer getBottlesPerCase() {
        return bottlesPerCase.getNumber();
    }

    /**
     * Returns the shown count, which may have been derived from cases per layer times layers per
     * pallet.
     */
    public Integer getCasesPerPallet() {
        return casesPerPallet.getNumber();
    }

    /**
     * Returns the duty currently shown, whether computed by the listeners or typed by the user.
     */
    public Float getCaseDuty() {
        return new Float(caseDuty.getAmount());
    }

    /**
     * Maps the selected brand name back to its ID, or 0 when nothing valid is selected.
     */
    public Integer getBrandID() {
        return getBrandID((String) brand.getSelectedItem());
    }

    /**
     * This getter and the two below return the displayed text as the field formats it, not the
     * parsed number.
     */
    public String getBottlesPerCaseStr() {
        return bottlesPerCase.getText();
    }

    public String getAlcoholByVolumeStr() {
        return alcoholByVolume.getText();
    }

    public String getBottleVolumeStr() {
        return volumeOfLiquid.getText();
    }
}
