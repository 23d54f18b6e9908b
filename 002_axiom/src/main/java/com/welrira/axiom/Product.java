package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

class Product extends JPanel {
  
  /**
   * Index 0 is the blank entry, so a combo box built from this array starts with nothing chosen.
   * The dutyStatus_ constants are positions in this array, so reordering the entries changes what
   * each constant means.
   */
  public static final String[] dutyStatuses = {"", "DP", "UB", "DP/UB"};
  public static final int dutyStatus_DP = 1;
  public static final int dutyStatus_UB = 2;
  public static final int dutyStatus_DPUB = 3;
  
  /**
   * Same layout as dutyStatuses: entry 0 is blank and the vatType_ constants are positions in this
   * array, which must stay in step with it.
   */
  public static final String[] vatTypes = {"", "Standard", "Exempt"};
  public static final int vatType_STANDARD = 1;
  public static final int vatType_EXEMPT = 2;
  
  private Object parent;
  private JFrame parentFrame;
  private boolean showNavigation;

  private long productID;

  private JButton previous = new JButton(Images.upIcon);
  private JButton next = new JButton(Images.downIcon);
  private TextField productCode = new TextField(8);
  private TextField productName = new TextField(50);
  private AutoCompleteComboBox supplier = new AutoCompleteComboBox(new Vector<>());
  private AmountField leadTimeInWeeks = new AmountField(5);
  private long parentProductID;
  private TextField parentProductCode = new TextField(8);
  private JButton chooseParentProduct = new JButton("Choose");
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
  private AmountField giftBoxWoodWeight = new AmountField(5);
  private TextField caseWidth = new TextField(5);
  private TextField caseHeight = new TextField(5);
  private TextField caseLength = new TextField(5);
  private TextField totalCaseVolume = new TextField(5);
  private AmountField grossCaseWeight = new AmountField(5);
  private AmountField cartonWeight = new AmountField(5);
  private AmountField woodenBoxWeight = new AmountField(5);
  private TextField fullPalletHeight = new TextField(5);
  private AmountField fullPalletWeight = new AmountField(5);
  private AmountField shrinkWrapWeight = new AmountField(5);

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
  
  private JCheckBox hasAllocations = new JCheckBox(" Has allocations",false);
  private JCheckBox hasBottleNumbers = new JCheckBox(" Has bottle numbers",false);
  private JCheckBox firstComeFirstServed = new JCheckBox(" First come, first served",false);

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

  private ProductAllocation allocations;
  private CustomerAllocationCustomerShare allocationCustomerShare;

  private JTabbedPane productPane = new JTabbedPane();

  private Vector<Integer> supplierIDs = new Vector<Integer>();
  private Vector<String> supplierNames = new Vector<String>();
  private Vector<Integer> brandIDs = new Vector<Integer>();
  private Vector<String> brandNames = new Vector<String>();
  private Vector<Integer> productCategoryIDs = new Vector<Integer>();
  private Vector<String> productCategoryNames = new Vector<String>();
  private int currentDutyTypeIndex = 0;
  
  /**
   * While true, the supplier listener still applies a changed selection but does not record it in
   * currentSupplierIndex.
   */
  private boolean finding = false;
  private boolean foundProduct = false;
  /**
   * Last supplier index recorded by the action listener. A supplier change is applied only when
   * the combo box's index differs from this value.
   */
  private int currentSupplierIndex = 0;
  
  private ChooseProduct chooseProduct;
  
  /**
   * The allocation helpers are created before setupPanel(), which builds every tab, so any tab
   * that refers to them finds them already set.
   */
  Product(Object parent, JFrame parentFrame, boolean showNavigation) {
    this.parent = parent;
    this.parentFrame = parentFrame;
    this.showNavigation = showNavigation;
    allocations = new ProductAllocation(this, this.parentFrame, 0);
    allocationCustomerShare = new CustomerAllocationCustomerShare(this, this.parentFrame);
    setupPanel();
  }
  
  private void setupPanel() {
    
    previous.setPreferredSize(new Dimension(22, 22));
    previous.setMaximumSize(new Dimension(22, 22));
    previous.setToolTipText("Previous record");
    // An exception from actionSave() lands in the same catch, so a failed save shows the error and
    // the record stays where it is. Only a Yes answer saves before moving.
    previous.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          if (modified()) {
            int option = JOptionPane.showConfirmDialog(parentFrame, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (option == JOptionPane.YES_OPTION) {
              actionSave();
            }
          }
          previousRecord();
        }
        catch (Exception ex) {
          JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    
    next.setPreferredSize(new Dimension(22, 22));
    next.setMaximumSize(new Dimension(22, 22));
    next.setToolTipText("Next record");
    // Same rule as the previous button: only Yes saves, and a failed save stops the move.
    next.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          if (modified()) {
            int option = JOptionPane.showConfirmDialog(parentFrame, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (option == JOptionPane.YES_OPTION) {
              actionSave();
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
    supplier.setStrict(true);
    // Fires only when the selection index differs from the recorded one. The index is recorded
    // only when finding is false, but setSupplier() runs either way.
    supplier.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        if (supplier.getSelectedIndex() != currentSupplierIndex) {
          if (!finding) {
            if (supplier.getSelectedIndex() != currentSupplierIndex) {
              currentSupplierIndex = supplier.getSelectedIndex();
            }
          }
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
    // Applies a supplier typed into the editor when focus leaves it, in case no action event has
    // already applied it. This path applies the supplier but does not update currentSupplierIndex.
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
    
    leadTimeInWeeks.setHorizontalAlignment(SwingConstants.RIGHT);
    // Lead time is display only. The user cannot type into it.
    leadTimeInWeeks.setEditable(false);
    
    // The parent product code is read only here, so it can be changed only through the Choose
    // button.
    parentProductCode.setEditable(false);
    chooseParentProduct.setFont(chooseParentProduct.getFont().deriveFont(Params.applicationFontSizeSmall));
    chooseParentProduct.setPreferredSize(new Dimension(60, 20));
    chooseParentProduct.setToolTipText("Choose a parent product");
    chooseParentProduct.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        chooseParentProduct();
      }
    });
    
    // Previous and next sit at the right-hand end of the code and name row, and only when
    // showNavigation is true.
    JPanel navigationPanel = new JPanel();
    navigationPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
    navigationPanel.add(previous);
    navigationPanel.add(next);
    navigationPanel.setBorder(new EmptyBorder(0, 10, 0, 0));

    // Label rows use zero gaps, and runs of spaces in blank labels push each caption over its
    // field in the row below. If a field width changes, the padding needs adjusting to keep the
    // alignment.
    JPanel row0Panel = new JPanel();
    row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    // This setting combination puts a leading space on each caption and uses shorter padding. The
    // same check appears on every label row.
    if (Params.opSystem == 1 && Params.applicationLF == 3) {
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
    // A gap of 5 between fields, while the caption rows above use 0 plus a border of 5, so
    // captions and fields start at the same x.
    row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    row1Panel.add(productCode);
    row1Panel.add(productName);
    if (showNavigation) {
      row1Panel.add(navigationPanel);
    }
    
    JPanel row2Panel = new JPanel();
    row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    if (Params.opSystem == 1 && Params.applicationLF == 3) {
      row2Panel.add(new JLabel(" Supplier:"));
      // This padding is identical in both branches. It spaces the lead time caption over the lead
      // time field, past the supplier combo box.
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
    row3Panel.add(leadTimeInWeeks);
    row3Panel.add(new JLabel(" week(s)"));
    
    JPanel row4Panel = new JPanel();
    row4Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    if (Params.opSystem == 1 && Params.applicationLF == 3) {
      row4Panel.add(new JLabel(" Parent Product:"));
    }
    else {
      row4Panel.add(new JLabel("Parent Product:"));
    }
    row4Panel.setBorder(new EmptyBorder(0, 5, 0, 5));
    
    JPanel row5Panel = new JPanel();
    row5Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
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
    
    // Rows are stacked caption, then field, with a strut of 2 inside each pair and 5 before the
    // parent product pair to separate the groups.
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
    
    // A left-aligned FlowLayout keeps the header box at its preferred width instead of stretching
    // it across the window.
    JPanel titlePanel = new JPanel();
    titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    titlePanel.add(titleBox1);    
    
    JPanel detailsPanel = new JPanel();
    detailsPanel.setLayout(new BorderLayout());
    detailsPanel.add(titlePanel, BorderLayout.NORTH);
    
    // Tabs appear in the order they are added, and each tab's index follows that order.
    productPane.add("Details", setupDetailsPanel());
    productPane.add("Packaging", setupPackagingPanel());
    productPane.add("Allergen", setupAllergenPanel());
    productPane.add("Nutrional", setupNutritionalPanel());    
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

    // The vertical gap of 10 separates the header from the tabbed pane. The tabs take the CENTER
    // region, so they get all the extra height.
    setLayout(new BorderLayout(0, 10));
    add(topPanel, BorderLayout.NORTH);
    add(productPane, BorderLayout.CENTER);
    
    setBorder(new EmptyBorder(5, 5, 5, 5));

  }

}
