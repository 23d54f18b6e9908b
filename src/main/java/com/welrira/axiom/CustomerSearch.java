/*
 * Presents a Swing form for filtering customer records and turns what the user enters into SQL
 * WHERE text for a caller to append to its own customer query. The constructor builds every input,
 * then lays out either a three-field basic form or a header with five tabs. loadDropdowns, called
 * from init, fills the combos from database tables through pairs of parallel ID and display-text
 * vectors that the lookup methods later search. Listeners on sales rep, brand, POS brand and
 * allocation supplier reload the dependent lists when the choice changes; the brand and supplier
 * listeners keep a last-seen index so one change reloads once. getWhereClause reads the current
 * mode's fields, maps shown text back to IDs through the vectors, and nests the text from the
 * product, allocation and POS clause builders inside subqueries.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.LightDateField;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Customer search form in one of two modes. The basic mode has name text, type and sales rep. The
 * advanced mode has header fields plus tabs for details, address, stocked products, allocations
 * and POS. The form does not run the search; it returns SQL filter text through getWhereClause.
 */
class CustomerSearch extends JPanel
{
    /**
     * Index 0 is blank and means "no filter". booleanValue_YES and booleanValue_NO are the
     * positions of "Yes" and "No" in this array, and every Yes/No combo is tested against them by
     * index. The _VAL strings repeat the same entries as text.
     */
    public static final String[] booleanValues = { "", "Yes", "No" };
    /**
     * Every Yes/No test in the clause builders compares getSelectedIndex against these two
     * numbers, so index 0, the blank entry, matches neither and adds no condition.
     */
    public static final int booleanValue_YES = 1;
    public static final int booleanValue_NO = 2;
    public static final String booleanValue_YES_VAL = "Yes";
    public static final String booleanValue_NO_VAL = "No";

    /**
     * The matchingValue_ constants are the positions of these entries.
     */
    public static final String[] matchingValues = { "Starts with", "Contains", "Ends with" };
    public static final int matchingValue_STARTS_WITH = 0;
    public static final int matchingValue_CONTAINS = 1;
    public static final int matchingValue_ENDS_WITH = 2;

    private Object parent;
    /**
     * Owner window for the error dialogs shown from the combo listeners; loadDropdowns shows its
     * dialog over Params.frame instead.
     */
    private JFrame parentFrame;
    /**
     * Fixed at construction. It chooses the layout, and clear, addKeyListener, requestFocus and
     * getWhereClause branch on it to decide which fields they touch.
     */
    private boolean advancedCustomerSearch;
    /**
     * Holds trading names already decorated with address parts by getCustomers; the chosen text is
     * turned back into tblCustomer.ID through customerTradingNames and customerTradingIDs.
     */
    private AutoCompleteComboBox customerTradingName;
    /**
     * Its list comes from Params.customerTypes, and its selected index reads
     * Params.customerTypeIDs directly, so it has no vector pair of its own.
     */
    private AutoCompleteComboBox customerType;
    private AutoCompleteComboBox customerLegalName;
    private TextField accountNumber;
    private AutoCompleteComboBox customerTier;
    /**
     * Its list comes from Params.customerStatus; the selected index is written into the query as
     * CustomerStatusID without any lookup.
     */
    private AutoCompleteComboBox customerStatus;
    private JComboBox headOffice;
    private JComboBox hasAllocations;
    private JComboBox archived;
    private TextField customerNameContains;
    private JComboBox hasSalesRep;
    /**
     * Enabled only while hasSalesRep shows Yes, through the listener set up in
     * setupCustomerDetailsPanel; getWhereClause reads it only under Yes.
     */
    private JCheckBox hasMultipleSalesReps;
    /**
     * Placed on the screen in both modes. In advanced mode its listeners reload the customer name
     * lists; its shown text maps to a user ID through userNames and userIDs.
     */
    private AutoCompleteComboBox salesRep;
    private AutoCompleteComboBox headOfficeCustomer;
    private AutoCompleteComboBox wholesalerCustomer;
    /**
     * Besides its own filter, this choice supplies the warehouse ID for the hasStock filter in
     * getWhereClause, so that filter depends on it.
     */
    private AutoCompleteComboBox reserveParentWarehouseName;
    private JComboBox hasStock;
    private JComboBox accountOnHold;
    private JComboBox collectOrders;
    /**
     * Created in the constructor from Params.dutyStatus rather than by a loader; its selected
     * index is used directly as DutyStatusID.
     */
    private AutoCompleteComboBox dutyStatus;
    private TextField LCBExciseDutyAccount;
    private TextField LCBCustomsDutyAccount;
    /**
     * Has no ID vector; the zone text chosen here is compared with tblCustomer.PalletServiceZone.
     */
    private AutoCompleteComboBox palletServiceZone;
    /**
     * Yes and No test whether tblCustomer.PriceListID is non-zero; priceList below can narrow
     * further to one list.
     */
    private JComboBox priceListSetup;
    private AutoCompleteComboBox priceList;
    private TextField customerAddress;
    private TextField customerPostcode;
    private TextField customerPhoneNumber;
    private TextField customerFaxNumber;
    private TextField customerEmailAddress;
    /**
     * A plain JComboBox rather than an AutoCompleteComboBox; getContactPositions adds its items
     * one by one instead of calling setDataList.
     */
    private JComboBox contactPosition;
    private TextField productCode;
    private AutoCompleteComboBox productName;
    private AutoCompleteComboBox supplier;
    private JComboBox inactive;
    private AutoCompleteComboBox brand;
    private AutoCompleteComboBox productCategory;
    /**
     * Its list is set once from Duty.dutyTypes in setupProductDetailsPanel, and its selected index
     * is used as DutyTypeID.
     */
    private AutoCompleteComboBox dutyType;
    private TextField commodityCode;
    private TextField bottleBarcode;
    private TextField caseBarcode;
    private AutoCompleteComboBox allocationsSupplier;
    private AutoCompleteComboBox allocationsProductName;
    /**
     * Free text that getAllocationsWhereClause turns into a first-of-January to end-of-December
     * date range.
     */
    private TextField allocationsYear;
    /**
     * Chooses whether the allocation subquery is applied with in or not in; at the blank entry the
     * allocation fields add nothing to the query.
     */
    private JComboBox stockAllocated;
    private TextField posProductCode;
    private AutoCompleteComboBox posProductDescription;
    private AutoCompleteComboBox posSupplier;
    private JComboBox posInactive;
    private AutoCompleteComboBox posBrand;
    private AutoCompleteComboBox posProductCategory;
    /**
     * Tested against tblCustomerPOS.ReturnedDate being set or null, not against a flag column.
     */
    private JComboBox posReturned;
    /**
     * Each ID vector runs parallel to the name vector below it, so one index gives one row's ID
     * and display text. Every loader clears both vectors together and puts a blank entry with ID 0
     * at index 0, or a blank ID for users. The combos show that blank entry as "no filter", which
     * is why selected index > 0 means a real choice.
     */
    private Vector<Integer> customerTradingIDs = new Vector<Integer>();
    private Vector<String> customerTradingNames = new Vector<String>();
    private Vector<Integer> customerLegalIDs = new Vector<Integer>();
    private Vector<String> customerLegalNames = new Vector<String>();
    private Vector<Integer> customerTierIDs = new Vector<Integer>();
    private Vector<String> customerTierNames = new Vector<String>();
    private Vector<String> userIDs = new Vector<String>();
    private Vector<String> userNames = new Vector<String>();
    private Vector<Integer> headOfficeCustomerIDs = new Vector<Integer>();
    private Vector<String> headOfficeCustomerNames = new Vector<String>();
    private Vector<Integer> wholesalerCustomerIDs = new Vector<Integer>();
    private Vector<String> wholesalerCustomerNames = new Vector<String>();
    private Vector<Integer> warehouseIDs = new Vector<Integer>();
    private Vector<String> warehouseNames = new Vector<String>();
    /**
     * Filled in the same loop that adds items to contactPosition, so these indexes equal the
     * combo's indexes.
     */
    private Vector<Integer> contactPositionIDs = new Vector<Integer>();
    private Vector<String> contactPositionNames = new Vector<String>();
    private Vector<Integer> productIDs = new Vector<Integer>();
    private Vector<String> productNames = new Vector<String>();
    private Vector<Integer> allocationsProductIDs = new Vector<Integer>();
    private Vector<String> allocationsProductNames = new Vector<String>();
    private Vector<Integer> supplierIDs = new Vector<Integer>();
    private Vector<String> supplierNames = new Vector<String>();
    private Vector<Integer> allocationsSupplierIDs = new Vector<Integer>();
    private Vector<String> allocationsSupplierNames = new Vector<String>();
    private Vector<Integer> brandIDs = new Vector<Integer>();
    private Vector<String> brandNames = new Vector<String>();
    private Vector<Integer> productCategoryIDs = new Vector<Integer>();
    private Vector<String> productCategoryNames = new Vector<String>();
    private Vector<Integer> posProductIDs = new Vector<Integer>();
    private Vector<String> posProductDescriptions = new Vector<String>();
    private Vector<Integer> posSupplierIDs = new Vector<Integer>();
    private Vector<String> posSupplierNames = new Vector<String>();
    private Vector<Integer> posBrandIDs = new Vector<Integer>();
    private Vector<String> posBrandNames = new Vector<String>();
    private Vector<Integer> posProductCategoryIDs = new Vector<Integer>();
    private Vector<String> posProductCategoryNames = new Vector<String>();
    private Vector<Integer> priceListIDs = new Vector<Integer>();
    private Vector<String> priceListCodes = new Vector<String>();
    /**
     * Last selected brand index seen by the brand listeners. It starts at 0, the blank row, so the
     * first real choice counts as a change.
     */
    private int currentBrandIndex = 0;
    /**
     * Plays the same role as currentBrandIndex for the two allocation supplier listeners, which
     * both read and update it.
     */
    private int currentAllocationsSupplierIndex = 0;
    /**
     * Plays the same role as currentBrandIndex for the POS brand listeners, kept apart so the two
     * brand combos do not interfere.
     */
    private int currentPOSBrandIndex = 0;

    /**
     * Every field is built whatever the mode, so no member is null. Only the panel for the chosen
     * mode lays them out. clear, addKeyListener and getWhereClause read only that mode's fields.
     * Dropdown data is not loaded here; init or loadDropdowns does that.
     */
    CustomerSearch( Object parent, JFrame parentFrame, boolean advancedCustomerSearch )
    {
	// Combos whose lists come from the database start with an empty list; the loaders later
	// replace it with setDataList.
	this.customerTradingName = new AutoCompleteComboBox( new Vector<>() );
	// The type, status and duty status lists come from fixed Params arrays, so they are ready at
	// construction and no loader touches them.
	this.customerType = new AutoCompleteComboBox( Arrays.asList( Params.customerTypes ) );
	this.customerLegalName = new AutoCompleteComboBox( new Vector<>() );
	this.accountNumber = new TextField( 9 );
	this.customerTier = new AutoCompleteComboBox( new Vector<>() );
	this.customerStatus = new AutoCompleteComboBox( Arrays.asList( Params.customerStatus ) );
	// Each Yes/No combo is built from booleanValues, which is what keeps its indexes aligned with
	// booleanValue_YES and booleanValue_NO.
	this.headOffice = new JComboBox( booleanValues );
	this.hasAllocations = new JComboBox( booleanValues );
	this.archived = new JComboBox( booleanValues );
	this.customerNameContains = new TextField( 40 );
	this.hasSalesRep = new JComboBox( booleanValues );
	// Starts unticked; setupCustomerDetailsPanel also disables it until hasSalesRep is set to Yes.
	this.hasMultipleSalesReps = new JCheckBox( " Multiple sales reps", false );
	this.salesRep = new AutoCompleteComboBox( new Vector<>() );
	this.headOfficeCustomer = new AutoCompleteComboBox( new Vector<>() );
	this.wholesalerCustomer = new AutoCompleteComboBox( new Vector<>() );
	this.reserveParentWarehouseName = new AutoCompleteComboBox( new Vector<>() );
	this.hasStock = new JComboBox( booleanValues );
	this.accountOnHold = new JComboBox( booleanValues );
	this.collectOrders = new JComboBox( booleanValues );
	this.LCBExciseDutyAccount = new TextField( 6 );
	this.LCBCustomsDutyAccount = new TextField( 6 );
	this.palletServiceZone = new AutoCompleteComboBox( new Vector<>() );
	this.priceListSetup = new JComboBox( booleanValues );
	this.priceList = new AutoCompleteComboBox( new Vector<>() );
	this.customerAddress = new TextField( 20 );
	this.customerPostcode = new TextField( 8 );
	this.customerPhoneNumber = new TextField( 14 );
	this.customerFaxNumber = new TextField( 14 );
	this.customerEmailAddress = new TextField( 20 );
	// Starts with no items; getContactPositions adds the blank entry and the loaded positions
	// straight into it.
	this.contactPosition = new JComboBox();
	this.productCode = new TextField( 6 );
	this.productName = new AutoCompleteComboBox( new Vector<>() );
	this.supplier = new AutoCompleteComboBox( new Vector<>() );
	this.inactive = new JComboBox( booleanValues );
	this.brand = new AutoCompleteComboBox( new Vector<>() );
	this.productCategory = new AutoCompleteComboBox( new Vector<>() );
	this.dutyType = new AutoCompleteComboBox( new Vector<>() );
	this.commodityCode = new TextField( 15 );
	this.bottleBarcode = new TextField( 15 );
	this.caseBarcode = new TextField( 15 );
	this.allocationsSupplier = new AutoCompleteComboBox( new Vector<>() );
	this.allocationsProductName = new AutoCompleteComboBox( new Vector<>() );
	this.allocationsYear = new TextField( 5 );
	this.stockAllocated = new JComboBox( booleanValues );
	this.posProductCode = new TextField( 6 );
	this.posProductDescription = new AutoCompleteComboBox( new Vector<>() );
	this.posSupplier = new AutoCompleteComboBox( new Vector<>() );
	this.posInactive = new JComboBox( booleanValues );
	this.posBrand = new AutoCompleteComboBox( new Vector<>() );
	this.posProductCategory = new AutoCompleteComboBox( new Vector<>() );
	this.posReturned = new JComboBox( booleanValues );
	this.parent = parent;
	this.parentFrame = parentFrame;
	this.advancedCustomerSearch = advancedCustomerSearch;
	// It has to exist before setupAdvancedPanel runs, because setupAccountAdminPanel configures it
	// and places it on the Details tab.
	dutyStatus = new AutoCompleteComboBox( Arrays.asList( Params.dutyStatus ) );
	// The mode decides which fields are placed on screen; the others are still built but are not
	// added to any panel.
	if ( advancedCustomerSearch )
	{
	    setupAdvancedPanel();
	}
	else
	{
	    setupBasicPanel();
	}
    }

    /**
     * Builds the basic form from customerNameContains, customerType and salesRep only. No listener
     * is put on salesRep in this mode, so choosing a rep does not reload any customer list.
     */
    private void setupBasicPanel()
    {
        // Type is given a fixed preferred size of 100 by 20 here and in the advanced header, so
        // its width does not follow its entries.
        customerType.setEditable( true );
        customerType.setBackground( Color.white );
        customerType.setStrict( true );
        customerType.setPreferredSize( new Dimension( 100, 20 ) );
        // salesRep's list and its 170 by 20 size come later from getUsers, which loadDropdowns
        // calls in both modes.
        salesRep.setEditable( true );
        salesRep.setBackground( Color.white );
        salesRep.setFont( salesRep.getFont().deriveFont( Font.PLAIN ) );
        salesRep.setStrict( true );
        // Rows alternate between a caption row and a field row; the zero-gap FlowLayout keeps
        // captions flush with the 5-pixel border set below.
        JPanel row0Panel = new JPanel();
        row0Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	// When Params.opSystem is OS_MAC and Params.applicationLF is MAC_LF, labels get a leading space and a
	// narrower spacer than otherwise. The spacer pads the row so "Type:" sits above the type combo
	// in the row below.
	if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
	{
	    row0Panel.add( new JLabel(" Trading or Legal Name Contains:") );
	    // Spaces only. Its width decides where "Type:" lands, so a change to the name field's
	    // width needs a matching change here.
	    row0Panel.add( new JLabel("                                                                  ") );
	    row0Panel.add( new JLabel("Type:") );
	}
	else
	{
	    row0Panel.add( new JLabel("Trading or Legal Name Contains:") );
	    row0Panel.add( new JLabel("                                                                                         ") );
	    row0Panel.add( new JLabel("Type:") );
	}
        row0Panel.setBorder( new EmptyBorder( 0, 5, 0, 5 ));
        // Field rows use a 5-pixel horizontal gap between components, which the spacer label in
        // the caption row above has to allow for.
        JPanel row1Panel = new JPanel();
        row1Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 5, 0 ) );
        row1Panel.add( customerNameContains );
        row1Panel.add( customerType );
        JPanel row2Panel = new JPanel();
        row2Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
	{
	    row2Panel.add( new JLabel(" Sales rep:") );
	}
	else
	{
	    row2Panel.add( new JLabel("Sales rep:") );
	}
        row2Panel.setBorder( new EmptyBorder( 0, 5, 0, 5 ));
        JPanel row3Panel = new JPanel();
        row3Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 5, 0 ) );
        row3Panel.add( salesRep );
        // A vertical Box stacks the rows, with 2-pixel struts between a caption and its field and
        // 5 pixels between groups.
        Box titleBox1 = Box.createVerticalBox();
        titleBox1.add( row0Panel );
        titleBox1.add( Box.createVerticalStrut( 2 ));
        titleBox1.add( row1Panel );
        titleBox1.add( Box.createVerticalStrut( 5 ));
        titleBox1.add( row2Panel );
        titleBox1.add( Box.createVerticalStrut( 2 ));
        titleBox1.add( row3Panel );
        // Wrapping the box in a left-aligned FlowLayout keeps it at its preferred width instead of
        // stretching across the panel.
        JPanel titlePanel = new JPanel();
        titlePanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        titlePanel.add( titleBox1 );
	JPanel detailsPanel = new JPanel();
	detailsPanel.setLayout( new BorderLayout() );
        detailsPanel.add( titlePanel,BorderLayout.NORTH );
	// The form goes at NORTH so spare height collects below it rather than stretching the fields.
	setLayout( new BorderLayout( 0, 10 ) );
	add( detailsPanel,BorderLayout.NORTH );
        this.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
    }

    /**
     * Builds the advanced form: header rows for names, account number, tier, status and name text,
     * then five tabs. The tab builders also wire their combos' listeners, so this must run only
     * once per instance.
     */
    private void setupAdvancedPanel()
    {
        // The header combos are made editable with a white background; the two customer name
        // combos get their lists and 700-pixel width from getCustomers.
        customerTradingName.setEditable( true );
        customerTradingName.setBackground( Color.white );
        customerTradingName.setStrict( true );
        customerType.setEditable( true );
        customerType.setBackground( Color.white );
        customerType.setStrict( true );
        customerType.setPreferredSize( new Dimension( 100, 20 ) );
        customerLegalName.setEditable( true );
        customerLegalName.setBackground( Color.white );
        customerLegalName.setStrict( true );
        customerTier.setEditable( true );
        customerTier.setBackground( Color.white );
        // Tier uses a plain font, unlike the other header combos, and getCustomerTiers later sets
        // its width to 220.
        customerTier.setFont( customerTier.getFont().deriveFont( Font.PLAIN ) );
        customerTier.setStrict( true );
        customerStatus.setEditable( true );
        customerStatus.setBackground( Color.white );
        customerStatus.setStrict( true );
        customerStatus.setPreferredSize( new Dimension( 150, 20 ) );
        // Same caption-row pattern as the basic form: a spacer label pushes the second caption
        // over the second field of the row below.
        JPanel row0Panel = new JPanel();
        row0Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
	{
	    row0Panel.add( new JLabel(" Trading Name:") );
	    // Spacer that puts "Type:" above the type combo. It depends on the trading-name combo's
	    // width, which is set to 700 when the names load.
	    row0Panel.add( new JLabel("                                                                                                                                                           ") );
	    row0Panel.add( new JLabel("Type:") );
	}
	else
	{
	    row0Panel.add( new JLabel("Trading Name:") );
	    row0Panel.add( new JLabel("                                                                                                                                                                                                                ") );
	    row0Panel.add( new JLabel("Type:") );
	}
        row0Panel.setBorder( new EmptyBorder( 0, 5, 0, 5 ));
        JPanel row1Panel = new JPanel();
        row1Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 5, 0 ) );
        row1Panel.add( customerTradingName );
        row1Panel.add( customerType );
        JPanel row2Panel = new JPanel();
        row2Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
	{
	    // This spacer places "Account number:" over the account field that follows the 700-pixel
	    // legal-name combo.
	    row2Panel.add( new JLabel(" Legal Name:") );
	    row2Panel.add( new JLabel("                                                                                                                                                               ") );
	    row2Panel.add( new JLabel("Account number:") );
	}
	else
	{
	    row2Panel.add( new JLabel("Legal Name:") );
	    row2Panel.add( new JLabel("                                                                                                                                                                                                                    ") );
	    row2Panel.add( new JLabel("Account number:") );
	}
        row2Panel.setBorder( new EmptyBorder( 0, 5, 0, 5 ));
        JPanel row3Panel = new JPanel();
        row3Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 5, 0 ) );
        row3Panel.add( customerLegalName );
        row3Panel.add( accountNumber );
        JPanel row4Panel = new JPanel();
        row4Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
	{
	    // A narrower spacer than the name rows, because the tier combo before Status is 220 pixels
	    // wide.
	    row4Panel.add( new JLabel(" Tier:") );
	    row4Panel.add( new JLabel("                                                        ") );
	    row4Panel.add( new JLabel("Status:") );
	}
	else
	{
	    row4Panel.add( new JLabel("Tier:") );
	    row4Panel.add( new JLabel("                                                                          ") );
	    row4Panel.add( new JLabel("Status:") );
	}
        row4Panel.setBorder( new EmptyBorder( 0, 5, 0, 5 ));
        // Status and the Head office, Allocations and Archived Yes/No combos share one row,
        // separated by spacer labels.
        JPanel row5Panel = new JPanel();
        row5Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 5, 0 ) );
        row5Panel.add( customerTier );
        row5Panel.add( new JLabel("     ") );
        row5Panel.add( customerStatus );
        row5Panel.add( new JLabel("     Head office: ") );
        row5Panel.add( headOffice );
        row5Panel.add( new JLabel("     Allocations: ") );
        row5Panel.add( hasAllocations );
        row5Panel.add( new JLabel("     Archived: ") );
        row5Panel.add( archived );
        JPanel row6Panel = new JPanel();
        row6Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
	{
	    row6Panel.add( new JLabel(" Trading or Legal Name Contains:") );
	}
	else
	{
	    row6Panel.add( new JLabel("Trading or Legal Name Contains:") );
	}
        row6Panel.setBorder( new EmptyBorder( 0, 5, 0, 5 ));
        JPanel row7Panel = new JPanel();
        row7Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 5, 0 ) );
        row7Panel.add( customerNameContains );
        // Eight rows in four caption and field pairs: trading name with type, legal name with
        // account number, tier with status and flags, then the name-contains text.
        Box titleBox1 = Box.createVerticalBox();
        titleBox1.add( row0Panel );
        titleBox1.add( Box.createVerticalStrut( 2 ));
        titleBox1.add( row1Panel );
        titleBox1.add( Box.createVerticalStrut( 5 ));
        titleBox1.add( row2Panel );
        titleBox1.add( Box.createVerticalStrut( 2 ));
        titleBox1.add( row3Panel );
        titleBox1.add( Box.createVerticalStrut( 5 ));
        titleBox1.add( row4Panel );
        titleBox1.add( Box.createVerticalStrut( 2 ));
        titleBox1.add( row5Panel );
        titleBox1.add( Box.createVerticalStrut( 5 ));
        titleBox1.add( row6Panel );
        titleBox1.add( Box.createVerticalStrut( 2 ));
        titleBox1.add( row7Panel );
        titleBox1.add( Box.createVerticalStrut( 5 ));
        JPanel titlePanel = new JPanel();
        titlePanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        titlePanel.add( titleBox1 );
	JPanel detailsPanel = new JPanel();
	detailsPanel.setLayout( new BorderLayout() );
        detailsPanel.add( titlePanel,BorderLayout.NORTH );
        // The tab builders run in this order; each configures its own fields and attaches any
        // listeners as it is called.
        JTabbedPane customerPane = new JTabbedPane();
        customerPane.add( "Details",setupCustomerDetailsPanel() );
        customerPane.add( "Address & Contacts",setupDetailsPanel() );
        customerPane.add( "Product(s) Stocked",productsPanel() );
        customerPane.add( "Allocations",allocationsPanel() );
        customerPane.add( "POS",posProductsPanel() );
	// Header at NORTH and tabs at CENTER, so the tabs take any extra space the window gives.
	setLayout( new BorderLayout( 0, 10 ) );
	add( detailsPanel,BorderLayout.NORTH );
	add( customerPane,BorderLayout.CENTER );
        this.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
    }

    /**
     * Builds the Details tab: sales rep, head office, wholesaler, parent warehouse and stock
     * fields on the left, the account admin block on the right, and attaches the sales rep
     * listeners that reload the customer name lists.
     */
    private JPanel setupCustomerDetailsPanel()
    {
        // Not editable, so the Yes/No combo can hold only its three entries and its index always
        // maps onto booleanValues.
        hasSalesRep.setEditable( false );
        hasSalesRep.setBackground( Color.white );
        hasSalesRep.setFont( hasSalesRep.getFont().deriveFont( Font.PLAIN ) );
        // Keeps the default width but fixes the height at 20 to match the other fields in its row.
        hasSalesRep.setPreferredSize( new Dimension( ( int )hasSalesRep.getPreferredSize().getWidth(),20 ) );
        // The multiple-reps box only applies to Yes. Any other choice unticks and disables it, so
        // a tick left from an earlier Yes cannot reach the query.
        hasSalesRep.addActionListener( new ActionListener()
	{
	    public void actionPerformed( ActionEvent ae )
	    {
                if ( hasSalesRep.getSelectedIndex() == booleanValue_YES )
                {
                    hasMultipleSalesReps.setEnabled( true );
                }
                else
                {
                    hasMultipleSalesReps.setSelected( false );
                    hasMultipleSalesReps.setEnabled( false );
                }
	    }
        });
        // Starts disabled because hasSalesRep starts on the blank entry.
        hasMultipleSalesReps.setEnabled( false );
        salesRep.setEditable( true );
        salesRep.setBackground( Color.white );
        salesRep.setFont( salesRep.getFont().deriveFont( Font.PLAIN ) );
        salesRep.setStrict( true );
        // Changing the rep reloads the trading and legal name lists, limited to that rep's
        // customers. Errors are shown in a dialog and not thrown out of the listener.
        salesRep.addActionListener( new ActionListener()
	{
	    public void actionPerformed( ActionEvent ae )
	    {
		try
		{
		    // getCustomers reads salesRep's current selection, so by the time this runs it sees
		    // the new rep and limits the lists to that rep's customers.
		    getCustomers();
		}
		catch ( Exception ex )
		{
		    JOptionPane.showMessageDialog( parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE );
		}
	    }
        });
        // Only SELECTED is handled, because each change also fires DESELECTED for the old item.
        salesRep.addItemListener( new ItemListener()
	{
	    public void itemStateChanged( ItemEvent ie )
	    {
		if ( ie.getStateChange() == ItemEvent.SELECTED )
		{
		    try
		    {
			getCustomers();
		    }
		    catch ( Exception ex )
		    {
			JOptionPane.showMessageDialog( parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE );
		    }
		}
	    }
        });
        // Head office, wholesaler and parent warehouse combos get their widths, 400, 400 and 300,
        // from their loaders.
        headOfficeCustomer.setEditable( true );
        headOfficeCustomer.setBackground( Color.white );
        headOfficeCustomer.setFont( headOfficeCustomer.getFont().deriveFont( Font.PLAIN ) );
        headOfficeCustomer.setStrict( true );
        wholesalerCustomer.setEditable( true );
        wholesalerCustomer.setBackground( Color.white );
        wholesalerCustomer.setFont( wholesalerCustomer.getFont().deriveFont( Font.PLAIN ) );
        wholesalerCustomer.setStrict( true );
        reserveParentWarehouseName.setEditable( true );
        reserveParentWarehouseName.setBackground( Color.white );
        reserveParentWarehouseName.setFont( reserveParentWarehouseName.getFont().deriveFont( Font.PLAIN ) );
        reserveParentWarehouseName.setStrict( true );
        hasStock.setEditable( false );
        hasStock.setBackground( Color.white );
        hasStock.setFont( hasStock.getFont().deriveFont( Font.PLAIN ) );
        hasStock.setPreferredSize( new Dimension( ( int )hasStock.getPreferredSize().getWidth(),20 ) );
        // Each field sits in its own zero-gap FlowLayout panel because a GridLayout cell would
        // otherwise stretch the field to the full cell size.
        JPanel hasSalesRepPanel = new JPanel();
        hasSalesRepPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        hasSalesRepPanel.add( hasSalesRep );
        hasSalesRepPanel.add( new JLabel("    ") );
        // The checkbox shares the hasSalesRep cell so that the multiple option sits beside the
        // choice that enables it.
        hasSalesRepPanel.add( hasMultipleSalesReps );
        JPanel salesRepPanel = new JPanel();
        salesRepPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        salesRepPanel.add( salesRep );
	JPanel headOfficePanel = new JPanel();
	headOfficePanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	headOfficePanel.add( headOfficeCustomer );
        JPanel wholesalerCustomerPanel = new JPanel();
        wholesalerCustomerPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        wholesalerCustomerPanel.add( wholesalerCustomer );
	JPanel reserveParentWarehouseNamePanel = new JPanel();
	reserveParentWarehouseNamePanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	reserveParentWarehouseNamePanel.add( reserveParentWarehouseName );
        JPanel hasStockPanel = new JPanel();
        hasStockPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        hasStockPanel.add( hasStock );
        JPanel labelsPanel = new JPanel();
        // Labels and fields sit in two grids with the same number of rows. The labels' vertical
        // gap makes up for the taller field rows, so each label stays level with its field.
        labelsPanel.setLayout( new GridLayout( 6,0,0,7 ));
        labelsPanel.add( new JLabel("Has a sales rep: ") );
        labelsPanel.add( new JLabel("Sales rep: ") );
	labelsPanel.add( new JLabel("Head office: ") );
        labelsPanel.add( new JLabel("Wholesaler: ") );
	labelsPanel.add( new JLabel("Parent warehouse: ") );
        labelsPanel.add( new JLabel("Storing stock: ") );
        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout( new GridLayout( 6,0,0,0 ));
        fieldsPanel.add( hasSalesRepPanel );
        fieldsPanel.add( salesRepPanel );
	fieldsPanel.add( headOfficePanel );
        fieldsPanel.add( wholesalerCustomerPanel );
	fieldsPanel.add( reserveParentWarehouseNamePanel );
        fieldsPanel.add( hasStockPanel );
        // The label grid and the field grid sit side by side, left-aligned, and are matched only
        // by row position.
        JPanel topLeftPanel = new JPanel();
        topLeftPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        topLeftPanel.add( labelsPanel );
        topLeftPanel.add( fieldsPanel );
        // NORTH placement keeps the two grids at their preferred height instead of spreading them
        // over the tab.
        JPanel leftPanel = new JPanel();
        leftPanel.setLayout( new BorderLayout( 0,10 ) );
        leftPanel.add( topLeftPanel,BorderLayout.NORTH );
	JPanel detailsPanel = new JPanel();
	detailsPanel.setLayout( new BorderLayout( 10,10 ) );
	detailsPanel.add( leftPanel,BorderLayout.WEST );
        // The account admin block is built here and placed at EAST, on the other side of the tab
        // from the sales rep block.
        detailsPanel.add( setupAccountAdminPanel(),BorderLayout.EAST );
        detailsPanel.setBorder( new EmptyBorder( 5,5,5,5 ));
        return detailsPanel;
    }

    /**
     * Builds the right-hand block of the Details tab: on-hold, collect orders, duty status, two
     * EDI duty accounts, pallet zone and price list fields in an eight-row label grid beside an
     * eight-row field grid.
     */
    private JPanel setupAccountAdminPanel()
    {
        accountOnHold.setEditable( false );
        accountOnHold.setBackground( Color.white );
        accountOnHold.setFont( accountOnHold.getFont().deriveFont( Font.PLAIN ) );
        accountOnHold.setPreferredSize( new Dimension( ( int )accountOnHold.getPreferredSize().getWidth(),20 ) );
        collectOrders.setEditable( false );
        collectOrders.setBackground( Color.white );
        collectOrders.setFont( collectOrders.getFont().deriveFont( Font.PLAIN ) );
        collectOrders.setPreferredSize( new Dimension( ( int )collectOrders.getPreferredSize().getWidth(),20 ) );
        // dutyStatus already holds its Params.dutyStatus list from the constructor; here only its
        // look, strictness and 20-pixel height are set.
        dutyStatus.setEditable( true );
        dutyStatus.setBackground( Color.white );
        dutyStatus.setFont( dutyStatus.getFont().deriveFont( Font.PLAIN ) );
        dutyStatus.setStrict( true );
        dutyStatus.setPreferredSize( new Dimension( ( int )dutyStatus.getPreferredSize().getWidth(),20 ) );
        palletServiceZone.setEditable( true );
        palletServiceZone.setBackground( Color.white );
        palletServiceZone.setFont( palletServiceZone.getFont().deriveFont( Font.PLAIN ) );
        palletServiceZone.setStrict( true );
        // Only the height of priceListSetup is pinned to 20; its width stays at the Swing default
        // for its three entries.
        priceListSetup.setPreferredSize( new Dimension( ( int )priceListSetup.getPreferredSize().getWidth(),20 ) );
        priceList.setEditable( true );
        priceList.setBackground( Color.white );
        priceList.setFont( priceList.getFont().deriveFont( Font.PLAIN ) );
        priceList.setStrict( true );
        JPanel accountOnHoldPanel = new JPanel();
        accountOnHoldPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        accountOnHoldPanel.add( accountOnHold );
	JPanel collectOrdersPanel = new JPanel();
	collectOrdersPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	collectOrdersPanel.add( collectOrders );
        JPanel dutyStatusPanel = new JPanel();
        dutyStatusPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        dutyStatusPanel.add( dutyStatus );
	// These two text fields sit under the "EDI ... duty account" captions; getWhereClause compares
	// them with the LCBExciseDutyAccount and LCBCustomsDutyAccount columns.
	JPanel LCBExciseDutyAccountPanel = new JPanel();
	LCBExciseDutyAccountPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	LCBExciseDutyAccountPanel.add( LCBExciseDutyAccount );
        JPanel LCBCustomsDutyAccountPanel = new JPanel();
        LCBCustomsDutyAccountPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        LCBCustomsDutyAccountPanel.add( LCBCustomsDutyAccount );
	JPanel palletServiceZonePanel = new JPanel();
	palletServiceZonePanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	palletServiceZonePanel.add( palletServiceZone );
        JPanel priceListSetupPanel = new JPanel();
        priceListSetupPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        priceListSetupPanel.add( priceListSetup );
	JPanel priceListPanel = new JPanel();
	priceListPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	priceListPanel.add( priceList );
        JPanel labelsPanel = new JPanel();
	if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
	{
	    // The gaps differ between the two look-and-feel cases for the same purpose: keeping each
	    // label level with its field.
	    labelsPanel.setLayout( new GridLayout( 8,0,0,10 ));
	}
	else
	{
	    labelsPanel.setLayout( new GridLayout( 8,0,0,7 ));
	}
        // The caption order has to match the order fields are added to fieldsPanel below, row for
        // row, since nothing else ties a caption to its field.
        labelsPanel.add( new JLabel("Account on hold: ") );
        labelsPanel.add( new JLabel("Collect orders: ") );
        labelsPanel.add( new JLabel("Duty status: ") );
	labelsPanel.add( new JLabel("EDI excise duty account: ") );
	labelsPanel.add( new JLabel("EDI customs duty account: ") );
	labelsPanel.add( new JLabel("Pallet service zone: ") );
        labelsPanel.add( new JLabel("Has a price list: ") );
	labelsPanel.add( new JLabel("Price list: ") );
        JPanel fieldsPanel = new JPanel();
	if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
	{
	    fieldsPanel.setLayout( new GridLayout( 8,0,0,0 ));
	}
	else
	{
	    fieldsPanel.setLayout( new GridLayout( 8,0,0,3 ));
	}
        fieldsPanel.add( accountOnHoldPanel );
        fieldsPanel.add( collectOrdersPanel );
        fieldsPanel.add( dutyStatusPanel );
	fieldsPanel.add( LCBExciseDutyAccountPanel );
	fieldsPanel.add( LCBCustomsDutyAccountPanel );
	fieldsPanel.add( palletServiceZonePanel );
        fieldsPanel.add( priceListSetupPanel );
 	fieldsPanel.add( priceListPanel );
	JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	detailsPanel.add( labelsPanel );
        detailsPanel.add( fieldsPanel );
        return detailsPanel;
    }

    /**
     * Builds the Address & Contacts tab with two titled groups: address and postcode, then
     * telephone, fax, email and contact position.
     */
    private JPanel setupDetailsPanel()
    {
        // Not editable, so only loaded positions can be chosen and the selected index always
        // points into contactPositionIDs.
        contactPosition.setEditable( false );
        contactPosition.setBackground( Color.white );
        contactPosition.setFont( contactPosition.getFont().deriveFont( Font.PLAIN ) );
        JPanel customerAddressPanel = new JPanel();
        customerAddressPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        customerAddressPanel.add( customerAddress );
        JPanel customerPostcodePanel = new JPanel();
        customerPostcodePanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        customerPostcodePanel.add( customerPostcode );
        JPanel customerPhoneNumberPanel = new JPanel();
        customerPhoneNumberPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        customerPhoneNumberPanel.add( customerPhoneNumber );
        JPanel customerFaxNumberPanel = new JPanel();
        customerFaxNumberPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        customerFaxNumberPanel.add( customerFaxNumber );
        JPanel customerEmailAddressPanel = new JPanel();
        customerEmailAddressPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        customerEmailAddressPanel.add( customerEmailAddress );
        JPanel contactPositionPanel = new JPanel();
        contactPositionPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        contactPositionPanel.add( contactPosition );
        // Two-row grids for the address group; the 7-pixel caption gap against the 3-pixel field
        // gap keeps each caption level with its field.
        JPanel customerAddressLabelsPanel = new JPanel();
        customerAddressLabelsPanel.setLayout( new GridLayout( 2,0,0,7 ));
        customerAddressLabelsPanel.add( new JLabel("Address: ") );
        customerAddressLabelsPanel.add( new JLabel("Postcode: ") );
        JPanel customerAddressFieldsPanel = new JPanel();
        customerAddressFieldsPanel.setLayout( new GridLayout( 2,0,0,3 ));
        customerAddressFieldsPanel.add( customerAddressPanel );
        customerAddressFieldsPanel.add( customerPostcodePanel );
        JPanel customerAddressDetailsPanel = new JPanel();
        customerAddressDetailsPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        customerAddressDetailsPanel.add( customerAddressLabelsPanel );
        customerAddressDetailsPanel.add( customerAddressFieldsPanel );
        // Group titles take their colour and font from Params; the inner empty border pads the
        // group contents by 5 pixels on each side.
        TitledBorder addTitleBorder = new TitledBorder(" Address ");
        addTitleBorder.setTitleColor( Params.titleColour );
        addTitleBorder.setTitleFont( Params.titleFont );
        customerAddressDetailsPanel.setBorder( new CompoundBorder( addTitleBorder, new EmptyBorder( 5, 5, 5, 5 ) ) );
        JPanel customerLabelsPanel = new JPanel();
	if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
	{
	    customerLabelsPanel.setLayout( new GridLayout( 4,0,0,10 ));
	}
	else
	{
	    customerLabelsPanel.setLayout( new GridLayout( 4,0,0,7 ));
	}
        customerLabelsPanel.add( new JLabel("Telephone:     ") );
        customerLabelsPanel.add( new JLabel("Fax: ") );
        customerLabelsPanel.add( new JLabel("Email: ") );
        customerLabelsPanel.add( new JLabel("Contact position: ") );
        JPanel customerFieldsPanel = new JPanel();
	if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
	{
	    customerFieldsPanel.setLayout( new GridLayout( 4,0,0,0 ));
	}
	else
	{
	    customerFieldsPanel.setLayout( new GridLayout( 4,0,0,3 ));
	}
        customerFieldsPanel.add( customerPhoneNumberPanel );
        customerFieldsPanel.add( customerFaxNumberPanel );
        customerFieldsPanel.add( customerEmailAddressPanel );
        customerFieldsPanel.add( contactPositionPanel );
        JPanel customerPanel = new JPanel();
        customerPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        customerPanel.add( customerLabelsPanel );
        customerPanel.add( customerFieldsPanel );
        TitledBorder customerTitleBorder = new TitledBorder(" Contact ");
        customerTitleBorder.setTitleColor( Params.titleColour );
        customerTitleBorder.setTitleFont( Params.titleFont );
        customerPanel.setBorder( new CompoundBorder( customerTitleBorder, new EmptyBorder( 5, 5, 5, 5 ) ) );
	// The address group sits above the contact group with 10 pixels between them.
	Box customerAddressBox = Box.createVerticalBox();
	customerAddressBox.add( customerAddressDetailsPanel );
	customerAddressBox.add( Box.createVerticalStrut( 10 ));
	customerAddressBox.add( customerPanel );
        JPanel leftPanel = new JPanel();
        leftPanel.setLayout( new BorderLayout( 0, 0 ) );
        leftPanel.add( customerAddressBox,BorderLayout.NORTH );
        leftPanel.setBorder( new EmptyBorder( 0, 0, 0, 5 ) );
        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout( new BorderLayout( 0, 0 ) );
        detailsPanel.add( leftPanel,BorderLayout.WEST );
        // An empty centre panel takes the spare width, so the left panel keeps its preferred size.
        detailsPanel.add( new JPanel(),BorderLayout.CENTER );
        detailsPanel.setBorder( new EmptyBorder( 5, 5, 5, 0 ) );
	return detailsPanel;
    }

    /**
     * Builds the Product(s) Stocked tab: code and name, supplier and inactive in a header, with a
     * nested Details tab for brand, category, duty and barcode fields. All of these fields feed
     * getProductWhereClause.
     */
    private JPanel productsPanel()
    {
        // productName and supplier get their lists and their 700 and 500 pixel widths from
        // getProducts and getSuppliers.
        productName.setEditable( true );
        productName.setBackground( Color.white );
        productName.setStrict( true );
        supplier.setEditable( true );
        supplier.setBackground( Color.white );
        supplier.setStrict( true );
	JPanel row0Panel = new JPanel();
        row0Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
	{
	    row0Panel.add( new JLabel(" Code:") );
	    row0Panel.add( new JLabel("            ") );
	    row0Panel.add( new JLabel("Name:") );
	}
	else
	{
	    row0Panel.add( new JLabel("Code:") );
	    row0Panel.add( new JLabel("              ") );
	    row0Panel.add( new JLabel("Name:") );
	}
        row0Panel.setBorder( new EmptyBorder( 0, 5, 0, 5 ));
	JPanel row1Panel = new JPanel();
        row1Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 5, 0 ) );
        row1Panel.add( productCode );
        row1Panel.add( productName );
        JPanel row2Panel = new JPanel();
        row2Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
	{
	    row2Panel.add( new JLabel(" Supplier:") );
	}
	else
	{
	    row2Panel.add( new JLabel("Supplier:") );
	}
        row2Panel.setBorder( new EmptyBorder( 0, 5, 0, 5 ));
        JPanel row3Panel = new JPanel();
        row3Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 5, 0 ) );
        row3Panel.add( supplier );
        // Inactive shares the supplier row; getProductWhereClause turns Yes and No into
        // tblProduct.Inactive 'T' and 'F'.
        row3Panel.add( new JLabel("     Inactive: ") );
        row3Panel.add( inactive );
        Box titleBox1 = Box.createVerticalBox();
        titleBox1.add( row0Panel );
	titleBox1.add( Box.createVerticalStrut( 2 ));
        titleBox1.add( row1Panel );
	titleBox1.add( Box.createVerticalStrut( 2 ));
        titleBox1.add( row2Panel );
	titleBox1.add( Box.createVerticalStrut( 2 ));
        titleBox1.add( row3Panel );
        JPanel titlePanel = new JPanel();
        titlePanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        titlePanel.add( titleBox1 );
	JPanel detailsPanel = new JPanel();
	detailsPanel.setLayout( new BorderLayout() );
        detailsPanel.add( titlePanel,BorderLayout.NORTH );
	// A nested tab pane with a single Details tab holds the remaining product fields below the
	// header.
	JTabbedPane productPane = new JTabbedPane();
	productPane.add( "Details",setupProductDetailsPanel() );
	JPanel topPanel = new JPanel();
	topPanel.setLayout( new BorderLayout() );
	topPanel.add( detailsPanel,BorderLayout.NORTH );
	JPanel productsPanel = new JPanel();
	productsPanel.setLayout( new BorderLayout( 0, 10 ) );
	productsPanel.add( topPanel,BorderLayout.NORTH );
	productsPanel.add( productPane,BorderLayout.CENTER );
	productsPanel.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
	return productsPanel;
    }

    /**
     * Builds the product Details sub-tab and attaches the brand listeners that narrow the category
     * list to the chosen brand.
     */
    private JPanel setupProductDetailsPanel()
    {
        brand.setEditable( true );
        brand.setBackground( Color.white );
        brand.setFont( brand.getFont().deriveFont( Font.PLAIN ) );
        brand.setStrict( true );
        brand.addActionListener( new ActionListener()
	{
	    public void actionPerformed( ActionEvent ae )
	    {
		// Reload only when the brand really changed. The action and item listeners both fire for
		// one change, and this check stops the second one from reloading again.
		if ( brand.getSelectedIndex() != currentBrandIndex )
		{
		    // Recorded before the reload, so the item listener that fires for the same change
		    // finds equal indexes and skips a second reload.
		    currentBrandIndex = brand.getSelectedIndex();
		    // The category is kept so it can be chosen again after the list is replaced.
		    String currProductCategory = ( String )productCategory.getSelectedItem();
		    try
		    {
			// getProductCategories reads brand's current index: a real brand limits the list to
			// that brand's categories, the blank row restores all categories.
			getProductCategories();
		    }
		    catch ( Exception ex )
		    {
			JOptionPane.showMessageDialog( parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE );
		    }
		    // A blank or null category is left as the reload set it.
		    if ( ( currProductCategory != null ) && !currProductCategory.equals("") )
		    {
			productCategory.setSelectedItem( currProductCategory );
		    }
		}
	    }
        });
        // Handles changes that arrive as item events, with the same steps as the action listener
        // under the shared currentBrandIndex guard.
        brand.addItemListener( new ItemListener()
	{
	    public void itemStateChanged( ItemEvent ie )
	    {
		// Only SELECTED is handled; the same index check as the action listener stops a second
		// reload.
		if ( ie.getStateChange() == ItemEvent.SELECTED )
		{
		    if ( brand.getSelectedIndex() != currentBrandIndex )
		    {
			currentBrandIndex = brand.getSelectedIndex();
			String currProductCategory = ( String )productCategory.getSelectedItem();
			try
			{
			    getProductCategories();
			}
			catch ( Exception ex )
			{
			    JOptionPane.showMessageDialog( parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE );
			}
			if ( ( currProductCategory != null ) && !currProductCategory.equals("") )
			{
			    productCategory.setSelectedItem( currProductCategory );
			}
		    }
		}
	    }
        });
        productCategory.setEditable( true );
        productCategory.setBackground( Color.white );
        productCategory.setFont( productCategory.getFont().deriveFont( Font.PLAIN ) );
        productCategory.setStrict( true );
        dutyType.setEditable( true );
        dutyType.setBackground( Color.white );
        dutyType.setFont( dutyType.getFont().deriveFont( Font.PLAIN ) );
        dutyType.setStrict( true );
        // The duty type list is set once here and no loader replaces it, so its indexes stay
        // aligned with Duty.dutyTypes.
        dutyType.setDataList( Arrays.asList( Duty.dutyTypes ) );
        dutyType.setPreferredSize( new Dimension( 120, 20 ) );
        JPanel brandPanel = new JPanel();
        brandPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        brandPanel.add( brand );
        JPanel productCategoryPanel = new JPanel();
        productCategoryPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        productCategoryPanel.add( productCategory );
	JPanel dutyTypePanel = new JPanel();
        dutyTypePanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	dutyTypePanel.add( dutyType );
	JPanel commodityCodePanel = new JPanel();
        commodityCodePanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	commodityCodePanel.add( commodityCode );
        JPanel bottleBarcodePanel = new JPanel();
        bottleBarcodePanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	bottleBarcodePanel.add( bottleBarcode );
	JPanel caseBarcodePanel = new JPanel();
        caseBarcodePanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	caseBarcodePanel.add( caseBarcode );
	JPanel labelsPanel1 = new JPanel();
        labelsPanel1.setLayout( new GridLayout( 4,0,0,7 ));
        labelsPanel1.add( new JLabel("Brand: ") );
        labelsPanel1.add( new JLabel("Category: ") );
	// Two empty cells make this column four rows high like the duty column beside it, so the two
	// grids' rows line up.
	labelsPanel1.add( new JLabel() );
	labelsPanel1.add( new JLabel() );
        JPanel fieldsPanel1 = new JPanel();
        fieldsPanel1.setLayout( new GridLayout( 4,0,0,3 ));
        fieldsPanel1.add( brandPanel );
        fieldsPanel1.add( productCategoryPanel );
	fieldsPanel1.add( new JLabel() );
	fieldsPanel1.add( new JLabel() );
        JPanel detailsPanel1 = new JPanel();
        detailsPanel1.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        detailsPanel1.add( labelsPanel1 );
        detailsPanel1.add( fieldsPanel1 );
	// 40 pixels on the right separate the brand and category column from the duty and barcode
	// column.
	detailsPanel1.setBorder( new EmptyBorder( 0, 0, 0, 40 ));
        JPanel labelsPanel2 = new JPanel();
	if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
	{
	    labelsPanel2.setLayout( new GridLayout( 4,0,0,10 ));
	}
	else
	{
	    labelsPanel2.setLayout( new GridLayout( 4,0,0,7 ));
	}
        labelsPanel2.add( new JLabel("Duty type: ") );
        labelsPanel2.add( new JLabel("Commodity code: ") );
	labelsPanel2.add( new JLabel("Bottle barcode: ") );
	labelsPanel2.add( new JLabel("Case barcode: ") );
        JPanel fieldsPanel2 = new JPanel();
	if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
	{
	    fieldsPanel2.setLayout( new GridLayout( 4,0,0,0 ));
	}
	else
	{
	    fieldsPanel2.setLayout( new GridLayout( 4,0,0,3 ));
	}
        fieldsPanel2.add( dutyTypePanel );
        fieldsPanel2.add( commodityCodePanel );
	fieldsPanel2.add( bottleBarcodePanel );
	fieldsPanel2.add( caseBarcodePanel );
        JPanel detailsPanel2 = new JPanel();
        detailsPanel2.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        detailsPanel2.add( labelsPanel2 );
        detailsPanel2.add( fieldsPanel2 );
        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        detailsPanel.add( detailsPanel1 );
        detailsPanel.add( detailsPanel2 );
        detailsPanel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
	return detailsPanel;
    }

    /**
     * Builds the Allocations tab with supplier, product, year and a Yes/No Allocation choice, and
     * attaches the supplier listeners that narrow the product list to that supplier.
     */
    private JPanel allocationsPanel()
    {
        allocationsSupplier.setEditable( true );
        allocationsSupplier.setBackground( Color.white );
        allocationsSupplier.setStrict( true );
        allocationsSupplier.addActionListener( new ActionListener()
	{
	    public void actionPerformed( ActionEvent ae )
	    {
		// Reload products only when the supplier really changed. Both listeners fire for one
		// change and share this index.
		if ( allocationsSupplier.getSelectedIndex() != currentAllocationsSupplierIndex )
		{
		    currentAllocationsSupplierIndex = allocationsSupplier.getSelectedIndex();
		    // The product is kept so it can be chosen again in the reloaded, supplier-limited
		    // list.
		    String currAllocationsProduct = ( String )allocationsProductName.getSelectedItem();
		    try
		    {
			// getAllocationsProducts reads allocationsSupplier's index: 0 lists every product with
			// allocations, a real supplier lists only that supplier's products.
			getAllocationsProducts();
		    }
		    catch ( Exception ex )
		    {
			JOptionPane.showMessageDialog( parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE );
		    }
		    if ( ( currAllocationsProduct != null ) && !currAllocationsProduct.equals("") )
		    {
			allocationsProductName.setSelectedItem( currAllocationsProduct );
		    }
		}
	    }
        });
        // Item-event counterpart of the action listener above, guarded by the same
        // currentAllocationsSupplierIndex.
        allocationsSupplier.addItemListener( new ItemListener()
	{
	    public void itemStateChanged( ItemEvent ie )
	    {
		if ( ie.getStateChange() == ItemEvent.SELECTED )
		{
		    if ( allocationsSupplier.getSelectedIndex() != currentAllocationsSupplierIndex )
		    {
			currentAllocationsSupplierIndex = allocationsSupplier.getSelectedIndex();
			String currAllocationsProduct = ( String )allocationsProductName.getSelectedItem();
			try
			{
			    getAllocationsProducts();
			}
			catch ( Exception ex )
			{
			    JOptionPane.showMessageDialog( parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE );
			}
			if ( ( currAllocationsProduct != null ) && !currAllocationsProduct.equals("") )
			{
			    allocationsProductName.setSelectedItem( currAllocationsProduct );
			}
		    }
		}
	    }
        });
        // Its list and 700-pixel width come from getAllocationsProducts, which runs at load time
        // and again on each supplier change.
        allocationsProductName.setEditable( true );
        allocationsProductName.setBackground( Color.white );
        allocationsProductName.setStrict( true );
	// Fixed width so the short Yes/No list does not stretch.
	stockAllocated.setPreferredSize( new Dimension( 50,20 ) );
        JPanel supplierPanel = new JPanel();
        supplierPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        supplierPanel.add( allocationsSupplier );
        JPanel productPanel = new JPanel();
        productPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        productPanel.add( allocationsProductName );
	JPanel yearPanel = new JPanel();
        yearPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	yearPanel.add( allocationsYear );
	JPanel stockAllocatedPanel = new JPanel();
        stockAllocatedPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	stockAllocatedPanel.add( stockAllocated );
        JPanel labelsPanel = new JPanel();
        labelsPanel.setLayout( new GridLayout( 4,0,0,7 ));
        labelsPanel.add( new JLabel("Supplier: ") );
        labelsPanel.add( new JLabel("Product: ") );
        labelsPanel.add( new JLabel("Year: ") );
	labelsPanel.add( new JLabel("Allocation: ") );
        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout( new GridLayout( 4,0,0,3 ));
        fieldsPanel.add( supplierPanel );
        fieldsPanel.add( productPanel );
        fieldsPanel.add( yearPanel );
	fieldsPanel.add( stockAllocatedPanel );
        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        detailsPanel.add( labelsPanel );
        detailsPanel.add( fieldsPanel );
        detailsPanel.setBorder( new EmptyBorder( 5, 5, 5, 0 ) );
        return detailsPanel;
    }

    /**
     * Builds the POS tab with the same layout as the stocked-products tab: code, description,
     * supplier and inactive in a header, with a nested Details tab. These fields feed
     * getPOSProductWhereClause.
     */
    private JPanel posProductsPanel()
    {
        posProductDescription.setEditable( true );
        posProductDescription.setBackground( Color.white );
        posProductDescription.setStrict( true );
        // posSupplier lists type 2 suppliers loaded by getPOSSuppliers, separate from the type 1
        // list on the products tab.
        posSupplier.setEditable( true );
        posSupplier.setBackground( Color.white );
        posSupplier.setStrict( true );
	JPanel row0Panel = new JPanel();
        row0Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
	{
	    row0Panel.add( new JLabel(" Code:") );
	    row0Panel.add( new JLabel("            ") );
	    row0Panel.add( new JLabel("Name:") );
	}
	else
	{
	    row0Panel.add( new JLabel("Code:") );
	    row0Panel.add( new JLabel("              ") );
	    row0Panel.add( new JLabel("Name:") );
	}
        row0Panel.setBorder( new EmptyBorder( 0, 5, 0, 5 ));
	JPanel row1Panel = new JPanel();
        row1Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 5, 0 ) );
        row1Panel.add( posProductCode );
        row1Panel.add( posProductDescription );
        JPanel row2Panel = new JPanel();
        row2Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
	{
	    row2Panel.add( new JLabel(" Supplier:") );
	}
	else
	{
	    row2Panel.add( new JLabel("Supplier:") );
	}
        row2Panel.setBorder( new EmptyBorder( 0, 5, 0, 5 ));
        JPanel row3Panel = new JPanel();
        row3Panel.setLayout( new FlowLayout( FlowLayout.LEFT, 5, 0 ) );
        row3Panel.add( posSupplier );
        row3Panel.add( new JLabel("     Inactive: ") );
        row3Panel.add( posInactive );
        Box titleBox1 = Box.createVerticalBox();
        titleBox1.add( row0Panel );
	titleBox1.add( Box.createVerticalStrut( 2 ));
        titleBox1.add( row1Panel );
	titleBox1.add( Box.createVerticalStrut( 2 ));
        titleBox1.add( row2Panel );
	titleBox1.add( Box.createVerticalStrut( 2 ));
        titleBox1.add( row3Panel );
        JPanel titlePanel = new JPanel();
        titlePanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        titlePanel.add( titleBox1 );
	JPanel detailsPanel = new JPanel();
	detailsPanel.setLayout( new BorderLayout() );
        detailsPanel.add( titlePanel,BorderLayout.NORTH );
	JTabbedPane productPane = new JTabbedPane();
	productPane.add( "Details",setupPOSProductDetailsPanel() );
	JPanel topPanel = new JPanel();
	topPanel.setLayout( new BorderLayout() );
	topPanel.add( detailsPanel,BorderLayout.NORTH );
	JPanel productsPanel = new JPanel();
	productsPanel.setLayout( new BorderLayout( 0, 10 ) );
	productsPanel.add( topPanel,BorderLayout.NORTH );
	productsPanel.add( productPane,BorderLayout.CENTER );
	productsPanel.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
	return productsPanel;
    }

    /**
     * Builds the POS Details sub-tab and attaches the posBrand listeners that narrow
     * posProductCategory to the chosen brand.
     */
    private JPanel setupPOSProductDetailsPanel()
    {
        posBrand.setEditable( true );
        posBrand.setBackground( Color.white );
        posBrand.setFont( posBrand.getFont().deriveFont( Font.PLAIN ) );
        posBrand.setStrict( true );
        posBrand.addActionListener( new ActionListener()
	{
	    public void actionPerformed( ActionEvent ae )
	    {
		// Same one-reload-per-change check as the product brand, using its own index for the POS
		// tab.
		if ( posBrand.getSelectedIndex() != currentPOSBrandIndex )
		{
		    currentPOSBrandIndex = posBrand.getSelectedIndex();
		    // The POS category is kept so it can be chosen again after the list is replaced.
		    String currPOSProductCategory = ( String )posProductCategory.getSelectedItem();
		    try
		    {
			// getPOSProductCategories reads posBrand's index and turns the shown brand into its ID
			// through getBrandID.
			getPOSProductCategories();
		    }
		    catch ( Exception ex )
		    {
			JOptionPane.showMessageDialog( parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE );
		    }
		    if ( ( currPOSProductCategory != null ) && !currPOSProductCategory.equals("") )
		    {
			posProductCategory.setSelectedItem( currPOSProductCategory );
		    }
		}
	    }
        });
        posBrand.addItemListener( new ItemListener()
	{
	    public void itemStateChanged( ItemEvent ie )
	    {
		if ( ie.getStateChange() == ItemEvent.SELECTED )
		{
		    if ( posBrand.getSelectedIndex() != currentPOSBrandIndex )
		    {
			currentPOSBrandIndex = posBrand.getSelectedIndex();
			String currPOSProductCategory = ( String )posProductCategory.getSelectedItem();
			try
			{
			    getPOSProductCategories();
			}
			catch ( Exception ex )
			{
			    JOptionPane.showMessageDialog( parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE );
			}
			if ( ( currPOSProductCategory != null ) && !currPOSProductCategory.equals("") )
			{
			    posProductCategory.setSelectedItem( currPOSProductCategory );
			}
		    }
		}
	    }
        });
        posProductCategory.setEditable( true );
        posProductCategory.setBackground( Color.white );
        posProductCategory.setFont( posProductCategory.getFont().deriveFont( Font.PLAIN ) );
        posProductCategory.setStrict( true );
	// Returned gets a fixed 50 by 20 size, the same as the Allocation combo, so the short Yes/No
	// list does not stretch.
	posReturned.setPreferredSize( new Dimension( 50,20 ) );
        JPanel brandPanel = new JPanel();
        brandPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        brandPanel.add( posBrand );
        JPanel productCategoryPanel = new JPanel();
        productCategoryPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        productCategoryPanel.add( posProductCategory );
	JPanel returnedPanel = new JPanel();
        returnedPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
	returnedPanel.add( posReturned );
	JPanel labelsPanel = new JPanel();
        // Three rows on this sub-tab, so both the caption grid and the field grid are three rows
        // high.
        labelsPanel.setLayout( new GridLayout( 3,0,0,7 ));
        labelsPanel.add( new JLabel("Brand: ") );
        labelsPanel.add( new JLabel("Category: ") );
        labelsPanel.add( new JLabel("Returned: ") );
        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout( new GridLayout( 3,0,0,3 ));
        fieldsPanel.add( brandPanel );
        fieldsPanel.add( productCategoryPanel );
        fieldsPanel.add( returnedPanel );
        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        detailsPanel.add( labelsPanel );
        detailsPanel.add( fieldsPanel );
        detailsPanel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
	return detailsPanel;
    }

    /**
     * Reverse lookup by ID. Returns null when the ID was not loaded.
     */
    private String getCustomerTradingName( int customerTradingID )
    {
	String customerTradingName = null;
	// The int is boxed so Vector.indexOf compares with equals and finds the entry by value.
	int i = customerTradingIDs.indexOf( new Integer( customerTradingID ) );
	if ( i >= 0 )
	{
	    customerTradingName = customerTradingNames.elementAt( i );
	}
	return( customerTradingName );
    }

    /**
     * Lookup by display text, where the first match wins. Two rows showing the same text both
     * resolve to the first one's ID. Text that is not in the list gives 0.
     */
    private int getCustomerTradingID( String customerTradingName )
    {
	Integer customerTradingID = new Integer( 0 );
	int i = customerTradingNames.indexOf( customerTradingName );
	if ( i >= 0 )
	{
	    customerTradingID = customerTradingIDs.elementAt( i );
	}
	return( customerTradingID.intValue() );
    }

    /**
     * Same reverse lookup as the trading-name one, over the legal-name vectors; returns null for
     * an ID that was not loaded.
     */
    private String getCustomerLegalName( int customerLegalID )
    {
	String customerLegalName = null;
	int i = customerLegalIDs.indexOf( new Integer( customerLegalID ) );
	if ( i >= 0 )
	{
	    customerLegalName = customerLegalNames.elementAt( i );
	}
	return( customerLegalName );
    }

    /**
     * The text compared is the decorated name built by getCustomers, not the raw LegalName; the
     * first match wins and unknown text gives 0.
     */
    private int getCustomerLegalID( String customerLegalName )
    {
	Integer customerLegalID = new Integer( 0 );
	int i = customerLegalNames.indexOf( customerLegalName );
	if ( i >= 0 )
	{
	    customerLegalID = customerLegalIDs.elementAt( i );
	}
	return( customerLegalID.intValue() );
    }

    /**
     * Reloads both customer name lists from the database. When a sales rep is chosen, only that
     * rep's customers are loaded. A customer with no trading name is left out of the trading list,
     * and one with no legal name is left out of the legal list, so the two lists can differ in
     * length and in index.
     */
    private void getCustomers() throws Exception
    {
	// Both pairs are emptied and re-seeded with the blank entry before the query runs, so earlier
	// results never mix with the new ones.
	customerTradingIDs.removeAllElements();
	customerTradingNames.removeAllElements();
	customerLegalIDs.removeAllElements();
	customerLegalNames.removeAllElements();
	// The blank first entry with ID 0 is what the combos show as "no filter".
	customerTradingIDs.addElement( new Integer( 0 ) );
	customerTradingNames.addElement( "" );
	customerLegalIDs.addElement( new Integer( 0 ) );
	customerLegalNames.addElement( "" );
        // The left join keeps customers without an address row; their address values then come
        // back null into Params.getCustomerName.
        String query = " select tblCustomer.ID,"
			+ "\t tblCustomer.TradingName,"
			+ "\t tblCustomer.LegalName,"

                        + "        tblAddress.Line1,"
                        + "        tblAddress.Line2,"
                        + "        tblAddress.Line3,"
                        + "        tblAddress.Town,"
                        + "        tblAddress.County,"
                        + "        tblAddress.Postcode,"
                        + "        tblAddress.Country"

                        + " from   tblCustomer left join tblAddress on"
                        + "     tblAddress.ID = tblCustomer.AddressID";
	// Index 0 is the blank row, so > 0 means a rep is chosen. getUserID turns the shown name back
	// into the user ID that tblCustomerSalesRep stores.
	if ( salesRep.getSelectedIndex() > 0 )
	{
	    query = query + " where  tblCustomer.ID in (select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat( getUserID( ( String )salesRep.getSelectedItem() ) ) + "')";
	}
	// Rows come back in trading-name order, so the legal-name list follows that order too rather
	// than being sorted by legal name.
	query = query + " order by tblCustomer.TradingName";
	try
	{
	    // DatabaseManager.executeQuery takes a statement name and the SQL text; the result set is
	    // closed once the loop ends.
	    ResultSet resultSet = DatabaseManager.executeQuery( "db_statement",query );
	    while ( resultSet.next() )
	    {
		// Columns are read by position, so these numbers have to follow the order of the select
		// list above.
		int customerID = resultSet.getInt(1);
		String customerTradingName = resultSet.getString(2);
		String customerLegalName = resultSet.getString(3);

                String addressLine1 = resultSet.getString(4);
                resultSet.getString(5);
                resultSet.getString(6);
                String addressTown = resultSet.getString(7);
                resultSet.getString(8);
                String addressPostcode = resultSet.getString(9);
                resultSet.getString(10);

		// The stored text is the result of Params.getCustomerName with address line 1, town and
		// postcode added. Lookups compare that text, not the raw name from the table.
		if ( customerTradingName != null )
		{
                    customerTradingName = Params.getCustomerName( customerTradingName.trim(), addressLine1, addressTown, addressPostcode );
		    customerTradingIDs.addElement( new Integer( customerID ) );
		    customerTradingNames.addElement( customerTradingName );
		}
		if ( customerLegalName != null )
		{
                    customerLegalName = Params.getCustomerName( customerLegalName.trim(), addressLine1, addressTown, addressPostcode );
		    customerLegalIDs.addElement( new Integer( customerID ) );
		    customerLegalNames.addElement( customerLegalName );
		}
	    }
	    resultSet.close();
	}
	catch ( SQLException ex )
	{
	    // SQL errors are rethrown as a plain Exception whose text carries the message, the SQL
	    // state and the vendor error code. Callers show that text in a dialog. Every loader below
	    // follows this pattern.
	    throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
	}
	// setDataList replaces the combo's items, so the current choice is read before the swap and
	// set again afterwards. The same step follows every load below.
	String currValue = ( String )customerTradingName.getSelectedItem();
	customerTradingName.setDataList( customerTradingNames );
	if ( currValue != null ) customerTradingName.setSelectedItem( currValue );
	customerTradingName.setPreferredSize( new Dimension( 700,20 ) );
	currValue = ( String )customerLegalName.getSelectedItem();
	customerLegalName.setDataList( customerLegalNames );
	if ( currValue != null ) customerLegalName.setSelectedItem( currValue );
	customerLegalName.setPreferredSize( new Dimension( 700,20 ) );
    }

    /**
     * Reverse lookup over the tier vectors; returns null for an ID that was not loaded.
     */
    private String getCustomerTierName( int customerTierID )
    {
	String customerTierName = null;
	int i = customerTierIDs.indexOf( new Integer( customerTierID ) );
	if ( i >= 0 )
	{
	    customerTierName = customerTierNames.elementAt( i );
	}
	return( customerTierName );
    }

    /**
     * Turns the shown tier into its ID for the CustomerTierID filter; the first match wins and
     * unknown text gives 0.
     */
    private int getCustomerTierID( String customerTierName )
    {
	Integer customerTierID = new Integer( 0 );
	int i = customerTierNames.indexOf( customerTierName );
	if ( i >= 0 )
	{
	    customerTierID = customerTierIDs.elementAt( i );
	}
	return( customerTierID.intValue() );
    }

    /**
     * Loads every tier ordered by name into the tier vectors, then refreshes the tier combo and
     * keeps its current choice.
     */
    private void getCustomerTiers() throws Exception
    {
	customerTierIDs.removeAllElements();
	customerTierNames.removeAllElements();
	customerTierIDs.addElement( new Integer( 0 ) );
	customerTierNames.addElement( "" );
        String query = " select ID,"
			+ "\t Name from"
			+ "\t tblCustomerTier order by Name";
	try
	{
	    ResultSet resultSet = DatabaseManager.executeQuery( "db_statement",query );
	    while ( resultSet.next() )
	    {
		int customerTierID = resultSet.getInt(1);
		String customerTierName = resultSet.getString(2);
		// Names are trimmed so the stored text is exactly what the combo shows and what
		// getCustomerTierID later compares.
		if ( customerTierName != null ) customerTierName = customerTierName.trim();
		// A null name is still added, which keeps the ID and name vectors the same length and
		// aligned.
		customerTierIDs.addElement( new Integer( customerTierID ) );
		customerTierNames.addElement( customerTierName );
	    }
	    resultSet.close();
	}
	catch ( SQLException ex )
	{
	    throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
	}
	String currValue = ( String )customerTier.getSelectedItem();
	customerTier.setDataList( customerTierNames );
	if ( currValue != null ) customerTier.setSelectedItem( currValue );
	customerTier.setPreferredSize( new Dimension( 220,20 ) );
    }

    /**
     * A null ID is treated as blank. An ID that was not loaded gives an empty name rather than
     * null.
     */
    private String getUserName( String userID )
    {
	String userName = "";
	if ( userID == null ) userID = "";
	int i = userIDs.indexOf( userID );
	if ( i >= 0 )
	{
	    userName = userNames.elementAt( i );
	}
	return( userName );
    }

    /**
     * A null name is treated as blank. A name that was not loaded gives an empty ID rather than
     * null.
     */
    private String getUserID( String userName )
    {
	String userID = "";
	if ( userName == null ) userName = "";
	int i = userNames.indexOf( userName );
	if ( i >= 0 )
	{
	    userID = userIDs.elementAt( i );
	}
	return( userID );
    }

    /**
     * Loads users ordered by name; the stored names are the display texts salesRep shows, after
     * the blank-name and shared-name rules below are applied.
     */
    private void getUsers() throws Exception
    {
	userIDs.removeAllElements();
	userNames.removeAllElements();
	userIDs.addElement( "" );
	userNames.addElement( "" );
        String query = " select UserID,"
			+ "\t UserName from"
			+ "\t tblUser order by UserName";
	try
	{
	    ResultSet resultSet = DatabaseManager.executeQuery( "db_statement",query );
	    while ( resultSet.next() )
	    {
		String userID = resultSet.getString(1);
		String userName = resultSet.getString(2);
		if ( userID != null ) userID = userID.trim();
		if ( userName != null ) userName = userName.trim();
		// A user with a blank or missing name is listed under the user ID, so the entry is not
		// blank and the lookup can still find it. getUserID then maps that text back to the same
		// ID.
		if ( ( userName == null || userName.equals("") ) && ( userID != null ) ) userName = userID;
		// Two users sharing a name: the second is listed with its ID, so it can be chosen.
		if ( userNames.contains( userName ) ) userName += " (" + userID + ")";
		// Example: rows (U1, Rep) and (U2, Rep) give entries "Rep" and "Rep (U2)", and
		// getUserID("Rep (U2)") returns U2.
		userIDs.addElement( userID );
		userNames.addElement( userName );
	    }
	    resultSet.close();
	}
	catch ( SQLException ex )
	{
	    throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
	}
	String currValue = ( String )salesRep.getSelectedItem();
	salesRep.setDataList( userNames );
	if ( currValue != null ) salesRep.setSelectedItem( currValue );
	// salesRep is fixed at 170 pixels wide in both modes.
	salesRep.setPreferredSize( new Dimension( 170,20 ) );
    }

    /**
     * Reverse lookup over the head office vectors; returns null for an ID that was not loaded.
     */
    private String getHeadOfficeCustomerName( int headOfficeCustomerID )
    {
	String headOfficeCustomerName = null;
	int i = headOfficeCustomerIDs.indexOf( new Integer( headOfficeCustomerID ) );
	if ( i >= 0 )
	{
	    headOfficeCustomerName = headOfficeCustomerNames.elementAt( i );
	}
	return( headOfficeCustomerName );
    }

    /**
     * Turns the shown head office text into the ID used by the HOCustomerID filter; unknown text
     * gives 0.
     */
    private int getHeadOfficeCustomerID( String headOfficeCustomerName )
    {
	Integer headOfficeCustomerID = new Integer( 0 );
	int i = headOfficeCustomerNames.indexOf( headOfficeCustomerName );
	if ( i >= 0 )
	{
	    headOfficeCustomerID = headOfficeCustomerIDs.elementAt( i );
	}
	return( headOfficeCustomerID.intValue() );
    }

    /**
     * Loads head office candidates with the same name decoration as getCustomers, but reads
     * trading names only.
     */
    private void getHeadOfficeCustomers() throws Exception
    {
	headOfficeCustomerIDs.removeAllElements();
	headOfficeCustomerNames.removeAllElements();
	headOfficeCustomerIDs.addElement( new Integer( 0 ) );
	headOfficeCustomerNames.addElement( "" );
        // Only customers flagged HeadOffice 'T' are offered as head offices.
        String query = " select tblCustomer.ID,"
			+ "\t tblCustomer.TradingName,"

                        + "        tblAddress.Line1,"
                        + "        tblAddress.Line2,"
                        + "        tblAddress.Line3,"
                        + "        tblAddress.Town,"
                        + "        tblAddress.County,"
                        + "        tblAddress.Postcode,"
                        + "        tblAddress.Country"

                        + " from   tblCustomer left join tblAddress on"
                        + "     tblAddress.ID = tblCustomer.AddressID"

			+ " where  tblCustomer.HeadOffice = 'T' order by tblCustomer.TradingName";
	try
	{
	    ResultSet resultSet = DatabaseManager.executeQuery( "db_statement",query );
	    while ( resultSet.next() )
	    {
		int headOfficeCustomerID = resultSet.getInt(1);
		String headOfficeCustomerName = resultSet.getString(2);

                String addressLine1 = resultSet.getString(3);
                resultSet.getString(4);
                resultSet.getString(5);
                String addressTown = resultSet.getString(6);
                resultSet.getString(7);
                String addressPostcode = resultSet.getString(8);
                resultSet.getString(9);

		// A row with a null trading name is skipped, so this list can hold fewer entries than the
		// query returned.
		if ( headOfficeCustomerName != null )
		{
                    headOfficeCustomerName = Params.getCustomerName( headOfficeCustomerName.trim(), addressLine1, addressTown, addressPostcode );
		    headOfficeCustomerIDs.addElement( new Integer( headOfficeCustomerID ) );
		    headOfficeCustomerNames.addElement( headOfficeCustomerName );
		}
	    }
	    resultSet.close();
	}
	catch ( SQLException ex )
	{
	    throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
	}
	String currValue = ( String )headOfficeCustomer.getSelectedItem();
	headOfficeCustomer.setDataList( headOfficeCustomerNames );
	if ( currValue != null ) headOfficeCustomer.setSelectedItem( currValue );
	headOfficeCustomer.setPreferredSize( new Dimension( 400,20 ) );
    }

    /**
     * Reverse lookup over the wholesaler vectors; returns null for an ID that was not loaded.
     */
    private String getWholesalerCustomerName( int wholesalerCustomerID )
    {
	String wholesalerCustomerName = null;
	int i = wholesalerCustomerIDs.indexOf( new Integer( wholesalerCustomerID ) );
	if ( i >= 0 )
	{
	    wholesalerCustomerName = wholesalerCustomerNames.elementAt( i );
	}
	return( wholesalerCustomerName );
    }

    /**
     * Turns the shown wholesaler text into the ID used by the WholesalerCustomerID filter; unknown
     * text gives 0.
     */
    private int getWholesalerCustomerID( String wholesalerCustomerName )
    {
	Integer wholesalerCustomerID = new Integer( 0 );
	int i = wholesalerCustomerNames.indexOf( wholesalerCustomerName );
	if ( i >= 0 )
	{
	    wholesalerCustomerID = wholesalerCustomerIDs.elementAt( i );
	}
	return( wholesalerCustomerID.intValue() );
    }

    /**
     * Loads wholesaler candidates with the same name decoration as getCustomers, skipping rows
     * that have no trading name.
     */
    private void getWholesalerCustomers() throws Exception
    {
	wholesalerCustomerIDs.removeAllElements();
	wholesalerCustomerNames.removeAllElements();
	wholesalerCustomerIDs.addElement( new Integer( 0 ) );
	wholesalerCustomerNames.addElement( "" );
        // Only customers with CustomerTypeID 1 are offered as wholesalers.
        String query = " select tblCustomer.ID,"
			+ "\t tblCustomer.TradingName,"

                        + "        tblAddress.Line1,"
                        + "        tblAddress.Line2,"
                        + "        tblAddress.Line3,"
                        + "        tblAddress.Town,"
                        + "        tblAddress.County,"
                        + "        tblAddress.Postcode,"
                        + "        tblAddress.Country"

                        + " from   tblCustomer left join tblAddress on"
                        + "     tblAddress.ID = tblCustomer.AddressID"

			+ " where  tblCustomer.CustomerTypeID = 1 order by tblCustomer.TradingName";
	try
	{
	    ResultSet resultSet = DatabaseManager.executeQuery( "db_statement",query );
	    while ( resultSet.next() )
	    {
		int wholesalerCustomerID = resultSet.getInt(1);
		String wholesalerCustomerName = resultSet.getString(2);

                String addressLine1 = resultSet.getString(3);
                resultSet.getString(4);
                resultSet.getString(5);
                String addressTown = resultSet.getString(6);
                resultSet.getString(7);
                String addressPostcode = resultSet.getString(8);
                resultSet.getString(9);

		if ( wholesalerCustomerName != null )
		{
                    wholesalerCustomerName = Params.getCustomerName( wholesalerCustomerName.trim(), addressLine1, addressTown, addressPostcode );
		    wholesalerCustomerIDs.addElement( new Integer( wholesalerCustomerID ) );
		    wholesalerCustomerNames.addElement( wholesalerCustomerName );
		}
	    }
	    resultSet.close();
	}
	catch ( SQLException ex )
	{
	    throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
	}
	String currValue = ( String )wholesalerCustomer.getSelectedItem();
	wholesalerCustomer.setDataList( wholesalerCustomerNames );
	if ( currValue != null ) wholesalerCustomer.setSelectedItem( currValue );
	wholesalerCustomer.setPreferredSize( new Dimension( 400,20 ) );
    }

    /**
     * Reverse lookup over the warehouse vectors; returns null for an ID that was not loaded.
     */
    private String getWarehouseName( int warehouseID )
    {
	String warehouseName = null;
	int i = warehouseIDs.indexOf( new Integer( warehouseID ) );
	if ( i >= 0 )
	{
	    warehouseName = warehouseNames.elementAt( i );
	}
	return( warehouseName );
    }

    /**
     * Serves both the parent warehouse filter and the hasStock filter in getWhereClause; the blank
     * row and unknown text both give 0.
     */
    private int getWarehouseID( String warehouseName )
    {
	Integer warehouseID = new Integer( 0 );
	int i = warehouseNames.indexOf( warehouseName );
	if ( i >= 0 )
	{
	    warehouseID = warehouseIDs.elementAt( i );
	}
	return( warehouseID.intValue() );
    }

    /**
     * Loads every warehouse ordered by name; names are trimmed and a null name is kept so the two
     * vectors stay aligned.
     */
    private void getWarehouses() throws Exception
    {
	warehouseIDs.removeAllElements();
	warehouseNames.removeAllElements();
	warehouseIDs.addElement( new Integer(0 ) );
	warehouseNames.addElement( "" );
        String query = " select ID,"
			+ "\t Name from"
			+ "\t tblWarehouse order by Name";
	try
	{
	    ResultSet resultSet = DatabaseManager.executeQuery( "db_statement",query );
	    while ( resultSet.next() )
	    {
		int warehouseID = resultSet.getInt(1);
		String warehouseName = resultSet.getString(2);
		if ( warehouseName != null ) warehouseName = warehouseName.trim();
		warehouseIDs.addElement( new Integer( warehouseID ) );
		warehouseNames.addElement( warehouseName );
	    }
	    resultSet.close();
	}
	catch ( SQLException ex )
	{
	    throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
	}
	String currValue = ( String )reserveParentWarehouseName.getSelectedItem();
	reserveParentWarehouseName.setDataList( warehouseNames );
	if ( currValue != null ) reserveParentWarehouseName.setSelectedItem( currValue );
	reserveParentWarehouseName.setPreferredSize( new Dimension( 300,20 ) );
    }

    /**
     * Reads Zone from every tariff row in zone order; the query has no distinct, so a zone that
     * appears on several rows is listed that many times.
     */
    private void getPalletServiceZones() throws Exception
    {
	// Zones keep no ID list. The search filter compares the zone text itself.
	Vector<String> palletServiceZones = new Vector<String>();
	palletServiceZones.addElement( "" );
        String query = " select Zone from"
			+ "\t tblPalletServiceCompanyTariff order by Zone";
	try
	{
	    ResultSet resultSet = DatabaseManager.executeQuery( "db_statement",query );
	    while ( resultSet.next() )
	    {
		String zone = resultSet.getString(1);
		if ( zone != null ) zone = zone.trim();
		palletServiceZones.addElement( zone );
	    }
	    resultSet.close();
	}
	catch ( SQLException ex )
	{
	    throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
	}
	String currValue = ( String )palletServiceZone.getSelectedItem();
	palletServiceZone.setDataList( palletServiceZones );
	if ( currValue != null ) palletServiceZone.setSelectedItem( currValue );
	// Keeps the default width for the loaded zones and fixes the height at 20.
	palletServiceZone.setPreferredSize( new Dimension( ( int )palletServiceZone.getPreferredSize().getWidth(),20 ) );
    }

    /**
     * Turns the shown code into its ID for the PriceListID filter; unknown text gives 0.
     */
    private int getPriceListID( String priceListCode )
    {
	Integer priceListID = new Integer( 0 );
	int i = priceListCodes.indexOf( priceListCode );
	if ( i >= 0 )
	{
	    priceListID = priceListIDs.elementAt( i );
	}
	return( priceListID.intValue() );
    }

    /**
     * Loads price list codes, which are what the priceList combo shows, paired with their IDs.
     */
    private void getPriceLists() throws Exception
    {
	priceListIDs.removeAllElements();
	priceListCodes.removeAllElements();
	priceListIDs.addElement( new Integer(0 ) );
	priceListCodes.addElement( "" );
        String query = " select ID,"
			+ "\t Code from"
			+ "\t tblPriceList order by Code";
	try
	{
	    // This loader runs on the statement named db_statement2, while the other loaders use
	    // db_statement.
	    ResultSet resultSet = DatabaseManager.executeQuery( "db_statement2",query );
	    while ( resultSet.next() )
	    {
		int priceListID = resultSet.getInt(1);
		String priceListCode = resultSet.getString(2);
		if ( priceListCode != null ) priceListCode = priceListCode.trim();
		priceListIDs.addElement( new Integer( priceListID ) );
		priceListCodes.addElement( priceListCode );
	    }
	    resultSet.close();
	}
	catch ( SQLException ex )
	{
	    throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
	}
	String currValue = ( String )priceList.getSelectedItem();
	priceList.setDataList( priceListCodes );
	if ( currValue != null ) priceList.setSelectedItem( currValue );
	priceList.setPreferredSize( new Dimension( ( int )priceList.getPreferredSize().getWidth(),20 ) );
    }

    /**
     * Takes a boxed Integer, so indexOf compares it by value against the stored IDs.
     */
    private String getContactPositionName( Integer contactPositionID )
    {
	String contactPositionName = null;
	int i = contactPositionIDs.indexOf( contactPositionID );
	contactPositionName = contactPositionNames.elementAt( i );
	return( contactPositionName );
    }

    /**
     * Resolves the chosen position to its ID for the ContactPositionID subquery; getWhereClause
     * calls it only when the combo's index is above 0, so the text comes from the loaded list.
     */
    private int getContactPositionID( String contactPositionName )
    {
	Integer contactPositionID = null;
	int i = contactPositionNames.indexOf( contactPositionName );
	if ( i >= 0 )
	{
	    contactPositionID = contactPositionIDs.elementAt( i );
	}
	return( contactPositionID.intValue() );
    }

    /**
     * Loads positions ordered by name into the combo and both vectors in one pass, then restores
     * the previous choice.
     */
    private void getContactPositions() throws Exception
    {
	// The choice is read before removeAllItems, which clears it. This plain JComboBox is filled
	// item by item in step with the two vectors, so combo index and vector index stay the same.
	String currValue = ( String )contactPosition.getSelectedItem();
	contactPosition.removeAllItems();
	contactPositionIDs.removeAllElements();
	contactPositionNames.removeAllElements();
	contactPosition.addItem( "" );
	contactPositionIDs.addElement( new Integer( 0 ) );
	contactPositionNames.addElement( "" );
        String query = " select ID,"
			+ "\t Name from"
			+ "\t tblContactPosition order by Name";
	try
	{
	    ResultSet resultSet = DatabaseManager.executeQuery( "db_statement",query );
	    while ( resultSet.next() )
	    {
		int contactPositionID = resultSet.getInt(1);
		String contactPositionName = resultSet.getString(2);
		if ( contactPositionName != null ) contactPositionName = contactPositionName.trim();
		contactPosition.addItem( contactPositionName );
		contactPositionIDs.addElement( new Integer( contactPositionID ) );
		contactPositionNames.addElement( contactPositionName );
	    }
	    resultSet.close();
	}
	catch ( SQLException ex )
	{
	    throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
	}
	if ( currValue != null ) contactPosition.setSelectedItem( currValue );
	contactPosition.setPreferredSize( new Dimension( ( int )contactPosition.getPreferredSize().getWidth(),20 ) );
    }

    /**
     * Reverse lookup over the product vectors; returns null for an ID that was not loaded.
     */
    private String getProductName( int productID )
    {
	String productName = null;
	int i = productIDs.indexOf( new Integer( productID ) );
	if ( i >= 0 )
	{
	    productName = productNames.elementAt( i );
	}
	return( productName );
    }

    /**
     * Turns the shown product name into the ID used by the stocked-products filter; the first
     * match wins and unknown text gives 0.
     */
    private int getProductID( String productName )
    {
	Integer productID = new Integer( 0 );
	int i = productNames.indexOf( productName );
	if ( i >= 0 )
	{
	    productID = productIDs.elementAt( i );
	}
	return( productID.intValue() );
    }

    /**
     * Loads every product ordered by name, trimmed, into the product name combo at 700 pixels
     * wide.
     */
    private void getProducts() throws Exception
    {
	productIDs.removeAllElements();
	productNames.removeAllElements();
	productIDs.addElement( new Integer( 0 ) );
	productNames.addElement( "" );
        String query = " select ID,"
			+ "\t ProductName from"
			+ "\t tblProduct order by ProductName";
	try
	{
	    ResultSet resultSet = DatabaseManager.executeQuery( "db_statement",query );
	    while ( resultSet.next() )
	    {
		int productID = resultSet.getInt(1);
		String productName = resultSet.getString(2);
		if ( productName != null ) productName = productName.trim();
		productIDs.addElement( new Integer( productID ) );
		productNames.addElement( productName );
	    }
	    resultSet.close();
	}
	catch ( SQLException ex )
	{
	    throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
	}
	String currValue = ( String )productName.getSelectedItem();
	productName.setDataList( productNames );
	if ( currValue != null ) productName.setSelectedItem( currValue );
	productName.setPreferredSize( new Dimension( 700,20 ) );
    }

    /**
     * Reverse lookup over the type 1 supplier vectors; returns null for an ID that was not loaded.
     */
    private String getSupplierName( int supplierID )
    {
	String supplierName = null;
	int i = supplierIDs.indexOf( new Integer( supplierID ) );
	if ( i >= 0 )
	{
	    supplierName = supplierNames.elementAt( i );
	}
	return( supplierName );
    }

    /**
     * Turns the shown supplier into the ID used for tblProduct.SupplierID in
     * getProductWhereClause; unknown text gives 0.
     */
    private int getSupplierID( String supplierName )
    {
	Integer supplierID = new Integer( 0 );
	int i = supplierNames.indexOf( supplierName );
	if ( i >= 0 )
	{
	    supplierID = supplierIDs.elementAt( i );
	}
	return( supplierID.intValue() );
    }

    /**
     * Loads type 1 suppliers for the stocked-products tab and sets that combo to 500 pixels wide.
     */
    private void getSuppliers() throws Exception
    {
	supplierIDs.removeAllElements();
	supplierNames.removeAllElements();
	supplierIDs.addElement( new Integer( 0 ) );
	supplierNames.addElement( "" );
        // The product supplier list reads SupplierType 1 and the POS list reads type 2. Each tab
        // looks IDs up in its own vectors.
        String query = " select ID,"
			+ "\t Name from"
			+ "\t tblSupplier"
			+ " where  SupplierType = 1 order by Name";
	try
	{
	    ResultSet resultSet = DatabaseManager.executeQuery( "db_statement",query );
	    while ( resultSet.next() )
	    {
		int supplierID = resultSet.getInt(1);
		String supplierName = resultSet.getString(2);
		if ( supplierName != null ) supplierName = supplierName.trim();
		supplierIDs.addElement( new Integer( supplierID ) );
		supplierNames.addElement( supplierName );
	    }
	    resultSet.close();
	}
	catch ( SQLException ex )
	{
	    throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
	}
	String currValue = ( String )supplier.getSelectedItem();
	supplier.setDataList( supplierNames );
	if ( currValue != null ) supplier.setSelectedItem( currValue );
	supplier.setPreferredSize( new Dimension( 500,20 ) );
    }

    /**
     * Reverse lookup over the allocation supplier vectors; returns null for an ID that was not
     * loaded.
     */
    private String getAllocationsSupplierName( int allocationsSupplierID )
    {
	String allocationsSupplierName = null;
	int i = allocationsSupplierIDs.indexOf( new Integer( allocationsSupplierID ) );
	if ( i >= 0 )
	{
	    allocationsSupplierName = allocationsSupplierNames.elementAt( i );
	}
	return( allocationsSupplierName );
    }

    /**
     * Used by getAllocationsProducts to narrow the product list and by getAllocationsWhereClause
     * for the supplier condition; unknown text gives 0.
     */
    private int getAllocationsSupplierID( String allocationsSupplierName )
    {
	Integer allocationsSupplierID = new Integer( 0 );
	int i = allocationsSupplierNames.indexOf( allocationsSupplierName );
	if ( i >= 0 )
	{
	    allocationsSupplierID = allocationsSupplierIDs.elementAt( i );
	}
	return( allocationsSupplierID.intValue() );
    }

    /**
     * Loads the allocation supplier list; loadDropdowns runs it before getAllocationsProducts,
     * which reads this combo.
     */
    private void getAllocationsSuppliers() throws Exception
    {
	allocationsSupplierIDs.removeAllElements();
	allocationsSupplierNames.removeAllElements();
	allocationsSupplierIDs.addElement( new Integer( 0 ) );
	allocationsSupplierNames.addElement( "" );
        // Only type 1 suppliers with at least one product that has allocations are listed.
        String query = " select ID,"
			+ "\t Name from"
			+ "\t tblSupplier"
			+ " where  SupplierType = 1 and"
			+ "    ID in (select SupplierID from tblProduct where HasAllocations = 'T') order by Name";
	try
	{
	    ResultSet resultSet = DatabaseManager.executeQuery( "db_statement",query );
	    while ( resultSet.next() )
	    {
		int allocationsSupplierID = resultSet.getInt(1);
		String allocationsSupplierName = resultSet.getString(2);
		if ( allocationsSupplierName != null ) allocationsSupplierName = allocationsSupplierName.trim();
		allocationsSupplierIDs.addElement( new Integer( allocationsSupplierID ) );
		allocationsSupplierNames.addElement( allocationsSupplierName );
	    }
	    resultSet.close();
	}
	catch ( SQLException ex )
	{
	    throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
	}
	String currValue = ( String )allocationsSupplier.getSelectedItem();
	allocationsSupplier.setDataList( allocationsSupplierNames );
	if ( currValue != null ) allocationsSupplier.setSelectedItem( currValue );
	allocationsSupplier.setPreferredSize( new Dimension( 500,20 ) );
    }

    /**
     * Reverse lookup over the allocation product vectors; returns null for an ID that was not
     * loaded.
     */
    private String getAllocationsProductName( int allocationsProductID )
    {
	String allocationsProductName = null;
	int i = allocationsProductIDs.indexOf( new Integer( allocationsProductID ) );
	if ( i >= 0 )
	{
	    allocationsProductName = allocationsProductNames.elementAt( i );
	}
	return( allocationsProductName );
    }

    /**
     * Turns the shown allocation product into its tblProduct.ID for getAllocationsWhereClause;
     * unknown text gives 0.
     */
    private int getAllocationsProductID( String allocationsProductName )
    {
	Integer allocationsProductID = new Integer( 0 );
	int i = allocationsProductNames.indexOf( allocationsProductName );
	if ( i >= 0 )
	{
	    allocationsProductID = allocationsProductIDs.elementAt( i );
	}
	return( allocationsProductID.intValue() );
    }

    /**
     * Rebuilds the allocation product list; called from loadDropdowns and from both allocation
     * supplier listeners after the supplier changes.
     */
    private void getAllocationsProducts() throws Exception
    {
	allocationsProductIDs.removeAllElements();
	allocationsProductNames.removeAllElements();
	allocationsProductIDs.addElement( new Integer( 0 ) );
	allocationsProductNames.addElement( "" );
        String query = " select ID,"
			+ "\t ProductName from"
			+ "\t tblProduct"
			+ " where  HasAllocations = 'T'";
	// Only products with HasAllocations 'T' are listed, and only the chosen supplier's when one is
	// picked.
	if ( allocationsSupplier.getSelectedIndex() > 0 )
	{
	    // Example: a supplier whose row holds ID 12 gives "... where HasAllocations = 'T' and
	    // SupplierID = 12 order by ProductName".
	    query = query + " and    SupplierID = " + getAllocationsSupplierID( ( String )allocationsSupplier.getSelectedItem() );
	}
	query = query + " order by ProductName";
	try
	{
	    ResultSet resultSet = DatabaseManager.executeQuery( "db_statement",query );
	    while ( resultSet.next() )
	    {
		int allocationsProductID = resultSet.getInt(1);
		String allocationsProductName = resultSet.getString(2);
		if ( allocationsProductName != null ) allocationsProductName = allocationsProductName.trim();
		allocationsProductIDs.addElement( new Integer( allocationsProductID ) );
		allocationsProductNames.addElement( allocationsProductName );
	    }
	    resultSet.close();
	}
	catch ( SQLException ex )
	{
	    throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
	}
	String currValue = ( String )allocationsProductName.getSelectedItem();
	allocationsProductName.setDataList( allocationsProductNames );
	if ( currValue != null ) allocationsProductName.setSelectedItem( currValue );
	allocationsProductName.setPreferredSize( new Dimension( 700,20 ) );
    }

    /**
     * Reverse lookup over the brand vectors, which both brand combos share; returns null for an ID
     * that was not loaded.
     */
    private String getBrandName( int brandID )
    {
	String brandName = null;
	int i = brandIDs.indexOf( new Integer( brandID ) );
	if ( i >= 0 )
	{
	    brandName = brandNames.elementAt( i );
	}
	return( brandName );
    }

    /**
     * Serves both brand and posBrand because both show brandNames; the first match wins and
     * unknown text gives 0.
     */
    private int getBrandID( String brandName )
    {
	Integer brandID = new Integer( 0 );
	int i = brandNames.indexOf( brandName );
	if ( i >= 0 )
	{
	    brandID = brandIDs.elementAt( i );
	}
	return( brandID.intValue() );
    }

    /**
     * Loads brands once for both the stocked-products and POS tabs; loadDropdowns runs it before
     * either category load.
     */
    private void getBrands() throws Exception
    {
	brandIDs.removeAllElements();
	brandNames.removeAllElements();
	brandIDs.addElement( new Integer( 0 ) );
	brandNames.addElement( "" );
        String query = " select ID,"
			+ "\t Name from"
			+ "\t tblBrand order by Name";
	try
	{
	    ResultSet resultSet = DatabaseManager.executeQuery( "db_statement",query );
	    while ( resultSet.next() )
	    {
		int brandID = resultSet.getInt(1);
		String brandName = resultSet.getString(2);
		if ( brandName != null ) brandName = brandName.trim();
		brandIDs.addElement( new Integer( brandID ) );
		brandNames.addElement( brandName );
	    }
	    resultSet.close();
	}
	catch ( SQLException ex )
	{
	    throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
	}
	// brand and posBrand are both filled from brandNames. One load serves both tabs, and POS
	// lookups can therefore use getBrandID.
	String currValue = ( String )brand.getSelectedItem();
	brand.setDataList( brandNames );
	if ( currValue != null ) brand.setSelectedItem( currValue );
	brand.setPreferredSize( new Dimension( 200,20 ) );
	currValue = ( String )posBrand.getSelectedItem();
	posBrand.setDataList( brandNames );
	if ( currValue != null ) posBrand.setSelectedItem( currValue );
	posBrand.setPreferredSize( new Dimension( 200,20 ) );
    }

    /**
     * Reverse lookup over the product category vectors; returns null for an ID that was not
     * loaded.
     */
    private String getProductCategoryName( int productCategoryID )
    {
	String productCategoryName = null;
	int i = productCategoryIDs.indexOf( new Integer( productCategoryID ) );
	if ( i >= 0 )
	{
	    productCategoryName = productCategoryNames.elementAt( i );
	}
	return( productCategoryName );
    }

    /**
     * Turns the shown category into the ID used for tblProduct.ProductCategoryID; unknown text
     * gives 0.
     */
    private int getProductCategoryID( String productCategoryName )
    {
	Integer productCategoryID = new Integer( 0 );
	int i = productCategoryNames.indexOf( productCategoryName );
	if ( i >= 0 )
	{
	    productCategoryID = productCategoryIDs.elementAt( i );
	}
	return( productCategoryID.intValue() );
    }

    /**
     * Called by loadDropdowns after getBrands, and again from the brand listeners whenever the
     * brand really changes.
     */
    private void getProductCategories() throws Exception
    {
	productCategoryIDs.removeAllElements();
	productCategoryNames.removeAllElements();
	productCategoryIDs.addElement( new Integer( 0 ) );
	productCategoryNames.addElement( "" );
        String query = " select ID,"
			+ "\t Name from"
			+ "\t tblProductCategory";
	// With a brand chosen, only categories used by at least one product of that brand are listed.
	if ( brand.getSelectedIndex() > 0 )
	{
	    // Example: a brand whose row holds ID 7 adds "where ID in (select DISTINCT
	    // ProductCategoryID from tblProduct where BrandID = 7)".
	    query = query + " where  ID in (select DISTINCT ProductCategoryID from tblProduct where BrandID = " + getBrandID( ( String )brand.getSelectedItem() ) + ")";
	}
	query = query + " order by Name";
	try
	{
	    ResultSet resultSet = DatabaseManager.executeQuery( "db_statement",query );
	    while ( resultSet.next() )
	    {
		int productCategoryID = resultSet.getInt(1);
		String productCategoryName = resultSet.getString(2);
		if ( productCategoryName != null ) productCategoryName = productCategoryName.trim();
		productCategoryIDs.addElement( new Integer( productCategoryID ) );
		productCategoryNames.addElement( productCategoryName );
	    }
	    resultSet.close();
	}
	catch ( SQLException ex )
	{
	    throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
	}
	String currValue = ( String )productCategory.getSelectedItem();
	productCategory.setDataList( productCategoryNames );
	if ( currValue != null ) productCategory.setSelectedItem( currValue );
	productCategory.setPreferredSize( new Dimension( 200,20 ) );
    }

    /**
     * Reverse lookup over the POS product vectors; returns null for an ID that was not loaded.
     */
    private String getPOSProductDescription( int posProductID )
    {
	String posProductDescription = null;
	int i = posProductIDs.indexOf( new Integer( posProductID ) );
	if ( i >= 0 )
	{
	    posProductDescription = posProductDescriptions.elementAt( i );
	}
	return( posProductDescription );
    }

    /**
     * Turns the shown description into the tblPOSProduct.ID used by getPOSProductWhereClause;
     * unknown text gives 0.
     */
    private int getPOSProductID( String posProductDescription )
    {
	Integer posProductID = new Integer( 0 );
	int i = posProductDescriptions.indexOf( posProductDescription );
	if ( i >= 0 )
	{
	    posProductID = posProductIDs.elementAt( i );
	}
	return( posProductID.intValue() );
    }

    /**
     * POS products are listed and looked up by Description, trimmed, rather than by a product
     * name.
     */
    private void getPOSProducts() throws Exception
    {
	posProductIDs.removeAllElements();
	posProductDescriptions.removeAllElements();
	posProductIDs.addElement( new Integer( 0 ) );
	posProductDescriptions.addElement( "" );
        String query = " select ID,"
			+ "\t Description from"
			+ "\t tblPOSProduct order by Description";
	try
	{
	    ResultSet resultSet = DatabaseManager.executeQuery( "db_statement",query );
	    while ( resultSet.next() )
	    {
		int posProductID = resultSet.getInt(1);
		String posProductDescription = resultSet.getString(2);
		if ( posProductDescription != null ) posProductDescription = posProductDescription.trim();
		posProductIDs.addElement( new Integer( posProductID ) );
		posProductDescriptions.addElement( posProductDescription );
	    }
	    resultSet.close();
	}
	catch ( SQLException ex )
	{
	    throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
	}
	String currValue = ( String )posProductDescription.getSelectedItem();
	posProductDescription.setDataList( posProductDescriptions );
	if ( currValue != null ) posProductDescription.setSelectedItem( currValue );
	posProductDescription.setPreferredSize( new Dimension( 700,20 ) );
    }

    /**
     * Reverse lookup over the type 2 supplier vectors; returns null for an ID that was not loaded.
     */
    private String getPOSSupplierName( int posSupplierID )
    {
	String posSupplierName = null;
	int i = posSupplierIDs.indexOf( new Integer( posSupplierID ) );
	if ( i >= 0 )
	{
	    posSupplierName = posSupplierNames.elementAt( i );
	}
	return( posSupplierName );
    }

    /**
     * Turns the shown POS supplier into the ID used for tblPOSProduct.SupplierID; unknown text
     * gives 0.
     */
    private int getPOSSupplierID( String posSupplierName )
    {
	Integer posSupplierID = new Integer( 0 );
	int i = posSupplierNames.indexOf( posSupplierName );
	if ( i >= 0 )
	{
	    posSupplierID = posSupplierIDs.elementAt( i );
	}
	return( posSupplierID.intValue() );
    }

    /**
     * Loads type 2 suppliers for the POS tab and sets that combo to 500 pixels wide.
     */
    private void getPOSSuppliers() throws Exception
    {
	posSupplierIDs.removeAllElements();
	posSupplierNames.removeAllElements();
	posSupplierIDs.addElement( new Integer( 0 ) );
	posSupplierNames.addElement( "" );
        String query = " select ID,"
			+ "\t Name from"
			+ "\t tblSupplier"
			+ " where  SupplierType = 2 order by Name";
	try
	{
	    ResultSet resultSet = DatabaseManager.executeQuery( "db_statement",query );
	    while ( resultSet.next() )
	    {
		int posSupplierID = resultSet.getInt(1);
		String posSupplierName = resultSet.getString(2);
		if ( posSupplierName != null ) posSupplierName = posSupplierName.trim();
		posSupplierIDs.addElement( new Integer( posSupplierID ) );
		posSupplierNames.addElement( posSupplierName );
	    }
	    resultSet.close();
	}
	catch ( SQLException ex )
	{
	    throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
	}
	String currValue = ( String )posSupplier.getSelectedItem();
	posSupplier.setDataList( posSupplierNames );
	if ( currValue != null ) posSupplier.setSelectedItem( currValue );
	posSupplier.setPreferredSize( new Dimension( 500,20 ) );
    }

    /**
     * Reverse lookup over the POS category vectors; returns null for an ID that was not loaded.
     */
    private String getPOSProductCategoryName( int posProductCategoryID )
    {
	String posProductCategoryName = null;
	int i = posProductCategoryIDs.indexOf( new Integer( posProductCategoryID ) );
	if ( i >= 0 )
	{
	    posProductCategoryName = posProductCategoryNames.elementAt( i );
	}
	return( posProductCategoryName );
    }

    /**
     * Turns the shown POS category into the ID used for tblPOSProduct.POSProductCategoryID;
     * unknown text gives 0.
     */
    private int getPOSProductCategoryID( String posProductCategoryName )
    {
	Integer posProductCategoryID = new Integer( 0 );
	int i = posProductCategoryNames.indexOf( posProductCategoryName );
	if ( i >= 0 )
	{
	    posProductCategoryID = posProductCategoryIDs.elementAt( i );
	}
	return( posProductCategoryID.intValue() );
    }

    /**
     * Rebuilds the POS category list; called by loadDropdowns after getBrands and again from the
     * posBrand listeners.
     */
    private void getPOSProductCategories() throws Exception
    {
	posProductCategoryIDs.removeAllElements();
	posProductCategoryNames.removeAllElements();
	posProductCategoryIDs.addElement( new Integer( 0 ) );
	posProductCategoryNames.addElement( "" );
        String query = " select ID,"
			+ "\t Name from"
			+ "\t tblPOSProductCategory";
	if ( posBrand.getSelectedIndex() > 0 )
	{
	    // posBrand shares brandIDs and brandNames with brand, which is why the brand lookup serves
	    // here too. With a brand chosen, only categories used by at least one POS product of that
	    // brand are listed.
	    query = query + " where  ID in (select DISTINCT POSProductCategoryID from tblPOSProduct where BrandID = " + getBrandID( ( String )posBrand.getSelectedItem() ) + ")";
	}
	query = query + " order by Name";
	try
	{
	    ResultSet resultSet = DatabaseManager.executeQuery( "db_statement",query );
	    while ( resultSet.next() )
	    {
		int posProductCategoryID = resultSet.getInt(1);
		String posProductCategoryName = resultSet.getString(2);
		if ( posProductCategoryName != null ) posProductCategoryName = posProductCategoryName.trim();
		posProductCategoryIDs.addElement( new Integer( posProductCategoryID ) );
		posProductCategoryNames.addElement( posProductCategoryName );
	    }
	    resultSet.close();
	}
	catch ( SQLException ex )
	{
	    throw new Exception( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
	}
	String currValue = ( String )posProductCategory.getSelectedItem();
	posProductCategory.setDataList( posProductCategoryNames );
	if ( currValue != null ) posProductCategory.setSelectedItem( currValue );
	posProductCategory.setPreferredSize( new Dimension( 200,20 ) );
    }

    /**
     * Order matters here. getUsers runs before getCustomers because the customer query reads the
     * chosen rep. getAllocationsSuppliers runs before getAllocationsProducts, and getBrands runs
     * before both category loads, because each later load filters on the earlier combo. The first
     * failure stops every load after it and shows a single error dialog. Basic mode loads only
     * users, since its type list is fixed.
     */
    public void loadDropdowns()
    {
	try
	{
	    if ( advancedCustomerSearch )
	    {
		// The first six loads read no other combo, so their order among themselves does not
		// matter.
		getCustomerTiers();
		getHeadOfficeCustomers();
		getWholesalerCustomers();
		getWarehouses();
		getPalletServiceZones();
		getPriceLists();
		getUsers();
		getCustomers();
		getContactPositions();
		getProducts();
		getSuppliers();
		getAllocationsSuppliers();
		getAllocationsProducts();
		getBrands();
		getProductCategories();
		getPOSProducts();
		getPOSSuppliers();
		getPOSProductCategories();
	    }
	    else
	    {
		getUsers();
	    }
	}
	catch ( Exception ex )
	{
	    // This dialog is owned by Params.frame, not parentFrame as in the listener dialogs.
	    JOptionPane.showMessageDialog( Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
	}
    }

    /**
     * Loads the lists and sets Archived to No, so a first search leaves out archived customers
     * unless the user changes it. Focus then goes to the mode's first field.
     */
    public void init()
    {
	loadDropdowns();
	// Set in both modes, although the basic form neither shows Archived nor filters on it.
	archived.setSelectedIndex( booleanValue_NO );
	if ( advancedCustomerSearch )
	{
	    customerTradingName.requestFocus();
	}
	else
	{
	    customerNameContains.requestFocus();
	}
    }

    /**
     * Returns every field of the current mode to the state init leaves. All choices go back to the
     * blank row except Archived, which goes back to No.
     */
    public void clear()
    {
	// Setting salesRep, brand, allocationsSupplier and posBrand back to index 0 fires their
	// listeners when the choice changes, so the dependent lists reload unfiltered during this
	// reset.
	if ( advancedCustomerSearch )
	{
	    customerTradingName.setSelectedIndex( 0 );
	    customerType.setSelectedIndex( 0 );
	    customerLegalName.setSelectedIndex( 0 );
	    accountNumber.setText( "" );
	    customerTier.setSelectedIndex( 0 );
	    customerStatus.setSelectedIndex( 0 );
	    headOffice.setSelectedIndex( 0 );
	    hasAllocations.setSelectedIndex( 0 );
	    // Archived returns to No, matching what init sets, rather than to the blank entry.
	    archived.setSelectedIndex( booleanValue_NO );
	    customerNameContains.setText( "" );
	    hasSalesRep.setSelectedIndex( 0 );
	    // Unticked here as well as through the hasSalesRep listener, so the box ends unticked
	    // whatever events the reset above fired.
	    hasMultipleSalesReps.setSelected( false );
	    salesRep.setSelectedIndex( 0 );
	    headOfficeCustomer.setSelectedIndex( 0 );
	    wholesalerCustomer.setSelectedIndex( 0 );
	    reserveParentWarehouseName.setSelectedIndex( 0 );
	    hasStock.setSelectedIndex( 0 );
	    accountOnHold.setSelectedIndex( 0 );
	    collectOrders.setSelectedIndex( 0 );
	    dutyStatus.setSelectedIndex( 0 );
	    LCBExciseDutyAccount.setText( "" );
	    LCBCustomsDutyAccount.setText( "" );
	    palletServiceZone.setSelectedIndex( 0 );
	    priceListSetup.setSelectedIndex( 0 );
	    priceList.setSelectedIndex( 0 );
	    customerAddress.setText( "" );
	    customerPostcode.setText( "" );
	    customerPhoneNumber.setText( "" );
	    customerFaxNumber.setText( "" );
	    customerEmailAddress.setText( "" );
	    contactPosition.setSelectedIndex( 0 );
	    productCode.setText( "" );
	    productName.setSelectedIndex( 0 );
	    supplier.setSelectedIndex( 0 );
	    inactive.setSelectedIndex( 0 );
	    brand.setSelectedIndex( 0 );
	    // Reset after brand: if the brand changed, its listener reloaded the categories and
	    // re-selected the old one, and this line then clears it.
	    productCategory.setSelectedIndex( 0 );
	    dutyType.setSelectedIndex( 0 );
	    commodityCode.setText( "" );
	    bottleBarcode.setText( "" );
	    caseBarcode.setText( "" );
	    allocationsSupplier.setSelectedIndex( 0 );
	    // Reset after allocationsSupplier for the same reason: the supplier listener may have
	    // re-selected the old product after reloading.
	    allocationsProductName.setSelectedIndex( 0 );
	    allocationsYear.setText( "" );
	    stockAllocated.setSelectedIndex( 0 );
	    posProductCode.setText( "" );
	    posProductDescription.setSelectedIndex( 0 );
	    posSupplier.setSelectedIndex( 0 );
	    posInactive.setSelectedIndex( 0 );
	    posBrand.setSelectedIndex( 0 );
	    // Reset after posBrand, whose listener may have reloaded the POS categories and
	    // re-selected the old one.
	    posProductCategory.setSelectedIndex( 0 );
	    posReturned.setSelectedIndex( 0 );
	    customerTradingName.requestFocus();
	}
	else
	{
	    customerNameContains.setText( "" );
	    customerType.setSelectedIndex( 0 );
	    salesRep.setSelectedIndex( 0 );
	    customerNameContains.requestFocus();
	}
    }

    /**
     * Overrides the JPanel method so the listener is attached to each input field of the current
     * mode rather than to the panel. Key events reach the field that has focus, not this
     * container. A field added to the form needs a line here too, or keys typed in it are not
     * seen.
     */
    public void addKeyListener( KeyListener l )
    {
	// The mode check matches clear and getWhereClause, so only the fields placed on screen receive
	// the listener.
	if ( advancedCustomerSearch )
	{
	    customerTradingName.addKeyListener( l );
	    customerType.addKeyListener( l );
	    customerLegalName.addKeyListener( l );
	    accountNumber.addKeyListener( l );
	    customerTier.addKeyListener( l );
	    customerStatus.addKeyListener( l );
	    headOffice.addKeyListener( l );
	    hasAllocations.addKeyListener( l );
	    archived.addKeyListener( l );
	    customerNameContains.addKeyListener( l );
	    hasSalesRep.addKeyListener( l );
	    hasMultipleSalesReps.addKeyListener( l );
	    salesRep.addKeyListener( l );
	    headOfficeCustomer.addKeyListener( l );
	    wholesalerCustomer.addKeyListener( l );
	    reserveParentWarehouseName.addKeyListener( l );
	    hasStock.addKeyListener( l );
	    accountOnHold.addKeyListener( l );
	    collectOrders.addKeyListener( l );
	    dutyStatus.addKeyListener( l );
	    LCBExciseDutyAccount.addKeyListener( l );
	    LCBCustomsDutyAccount.addKeyListener( l );
	    palletServiceZone.addKeyListener( l );
	    priceListSetup.addKeyListener( l );
	    priceList.addKeyListener( l );
	    customerAddress.addKeyListener( l );
	    customerPostcode.addKeyListener( l );
	    customerPhoneNumber.addKeyListener( l );
	    customerFaxNumber.addKeyListener( l );
	    customerEmailAddress.addKeyListener( l );
	    contactPosition.addKeyListener( l );
	    productCode.addKeyListener( l );
	    productName.addKeyListener( l );
	    supplier.addKeyListener( l );
	    inactive.addKeyListener( l );
	    brand.addKeyListener( l );
	    productCategory.addKeyListener( l );
	    dutyType.addKeyListener( l );
	    commodityCode.addKeyListener( l );
	    bottleBarcode.addKeyListener( l );
	    caseBarcode.addKeyListener( l );
	    allocationsSupplier.addKeyListener( l );
	    allocationsProductName.addKeyListener( l );
	    allocationsYear.addKeyListener( l );
	    stockAllocated.addKeyListener( l );
	    posProductCode.addKeyListener( l );
	    posProductDescription.addKeyListener( l );
	    posSupplier.addKeyListener( l );
	    posInactive.addKeyListener( l );
	    posBrand.addKeyListener( l );
	    posProductCategory.addKeyListener( l );
	    posReturned.addKeyListener( l );
	}
	else
	{
	    // Basic mode has three inputs, so only these three get the listener.
	    customerNameContains.addKeyListener( l );
	    customerType.addKeyListener( l );
	    salesRep.addKeyListener( l );
	}
    }

    /**
     * Sends focus to the mode's first field instead of to the panel.
     */
    public void requestFocus()
    {
	if ( advancedCustomerSearch )
	{
	    customerTradingName.requestFocus();
	}
	else
	{
	    customerNameContains.requestFocus();
	}
    }

    /**
     * Builds the filter for a customer query from the fields of the current mode. The first
     * condition opens with " where" and each later one is joined with " and", so every field the
     * user sets narrows the result further. A null return means no field is set, and the caller
     * must add no clause at all. Every condition names tblCustomer, so the caller's query has to
     * select from that table under that name.
     */
    public String getWhereClause() throws Exception
    {
	// Starts null; each condition tests for null to choose between opening with " where" and
	// joining with " and".
	String whereClause = null;
	if ( advancedCustomerSearch )
	{
	    // A check of != 0 rather than > 0 also lets through an index of -1, which a JComboBox
	    // reports when its text matches no list item. In that case the name lookup finds nothing
	    // and the condition filters on ID 0.
	    if ( customerTradingName.getSelectedIndex() != 0 )
	    {
		if ( whereClause == null )
		{
		    // Example: a trading name whose row holds ID 42 gives " where tblCustomer.ID = 42".
		    whereClause = " where tblCustomer.ID = " + getCustomerTradingID( ( String )customerTradingName.getSelectedItem() );
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.ID = " + getCustomerTradingID( ( String )customerTradingName.getSelectedItem() );
		}
	    }
	    if ( customerType.getSelectedIndex() > 0 )
	    {
		if ( whereClause == null )
		{
		    // The type ID is read from Params.customerTypeIDs at the combo's position. That array
		    // must stay parallel to Params.customerTypes, blank entry included.
		    whereClause = " where tblCustomer.CustomerTypeID = " + Params.customerTypeIDs[customerType.getSelectedIndex()];
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.CustomerTypeID = " + Params.customerTypeIDs[customerType.getSelectedIndex()];
		}
	    }
	    // Trading name and legal name both pin tblCustomer.ID. Choosing two different customers in
	    // these two fields therefore returns no rows.
	    if ( customerLegalName.getSelectedIndex() != 0 )
	    {
		if ( whereClause == null )
		{
		    whereClause = " where tblCustomer.ID = " + getCustomerLegalID( ( String )customerLegalName.getSelectedItem() );
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.ID = " + getCustomerLegalID( ( String )customerLegalName.getSelectedItem() );
		}
	    }
	    // The parentheses keep the OR inside this one condition so it is ANDed as a whole with the
	    // rest. The text is placed between % signs, so it matches anywhere in either name.
	    if ( !customerNameContains.getText().equals("") )
	    {
		if ( whereClause == null )
		{
		    // Example: typing ab, after SQLStringFormat, gives " where (tblCustomer.TradingName
		    // like '%ab%' or tblCustomer.LegalName like '%ab%')".
		    whereClause = " where (tblCustomer.TradingName like '%" + StringManager.SQLStringFormat( customerNameContains.getText() ) + "%' or tblCustomer.LegalName like '%" + StringManager.SQLStringFormat( customerNameContains.getText() ) + "%')";
		}
		else
		{
		    whereClause = whereClause + " and (tblCustomer.TradingName like '%" + StringManager.SQLStringFormat( customerNameContains.getText() ) + "%' or tblCustomer.LegalName like '%" + StringManager.SQLStringFormat( customerNameContains.getText() ) + "%')";
		}
	    }
	    // Partial match: the typed text may appear anywhere in the account number.
	    if ( !accountNumber.getText().equals("") )
	    {
		if ( whereClause == null )
		{
		    whereClause = " where tblCustomer.AccountNumber like '%" + StringManager.SQLStringFormat( accountNumber.getText() ) + "%'";
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.AccountNumber like '%" + StringManager.SQLStringFormat( accountNumber.getText() ) + "%'";
		}
	    }
	    if ( customerTier.getSelectedIndex() > 0 )
	    {
		if ( whereClause == null )
		{
		    // The tier text is mapped back to its ID through customerTierNames and
		    // customerTierIDs.
		    whereClause = " where tblCustomer.CustomerTierID = " + getCustomerTierID( ( String )customerTier.getSelectedItem() );
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.CustomerTierID = " + getCustomerTierID( ( String )customerTier.getSelectedItem() );
		}
	    }
	    if ( customerStatus.getSelectedIndex() > 0 )
	    {
		if ( whereClause == null )
		{
		    // The list position itself is stored as the status ID. Params.customerStatus must keep
		    // its blank entry at index 0 and list statuses in ID order: the third entry, at index
		    // 2, filters on CustomerStatusID 2.
		    whereClause = " where tblCustomer.CustomerStatusID = " + ( customerStatus.getSelectedIndex() );
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.CustomerStatusID = " + ( customerStatus.getSelectedIndex() );
		}
	    }
	    if ( headOffice.getSelectedIndex() > 0 )
	    {
		// Yes maps to 'T' and No to 'F'; the other Yes/No flag columns below follow the same
		// pattern.
		if ( headOffice.getSelectedIndex() == booleanValue_YES )
		{
		    if ( whereClause == null )
		    {
			whereClause = " where tblCustomer.HeadOffice = 'T'";
		    }
		    else
		    {
			whereClause = whereClause + " and tblCustomer.HeadOffice = 'T'";
		    }
		}
		else if ( headOffice.getSelectedIndex() == booleanValue_NO )
		{
		    if ( whereClause == null )
		    {
			whereClause = " where tblCustomer.HeadOffice = 'F'";
		    }
		    else
		    {
			whereClause = whereClause + " and tblCustomer.HeadOffice = 'F'";
		    }
		}
	    }
	    if ( hasAllocations.getSelectedIndex() > 0 )
	    {
		if ( hasAllocations.getSelectedIndex() == booleanValue_YES )
		{
		    if ( whereClause == null )
		    {
			whereClause = " where tblCustomer.HasAllocations = 'T'";
		    }
		    else
		    {
			whereClause = whereClause + " and tblCustomer.HasAllocations = 'T'";
		    }
		}
		else if ( hasAllocations.getSelectedIndex() == booleanValue_NO )
		{
		    if ( whereClause == null )
		    {
			whereClause = " where tblCustomer.HasAllocations = 'F'";
		    }
		    else
		    {
			whereClause = whereClause + " and tblCustomer.HasAllocations = 'F'";
		    }
		}
	    }
	    // Archived starts at No from init and clear, so archived customers are left out unless the
	    // user picks another value.
	    if ( archived.getSelectedIndex() > 0 )
	    {
		if ( archived.getSelectedIndex() == booleanValue_YES )
		{
		    if ( whereClause == null )
		    {
			whereClause = " where tblCustomer.Archived = 'T'";
		    }
		    else
		    {
			whereClause = whereClause + " and tblCustomer.Archived = 'T'";
		    }
		}
		else if ( archived.getSelectedIndex() == booleanValue_NO )
		{
		    if ( whereClause == null )
		    {
			whereClause = " where tblCustomer.Archived = 'F'";
		    }
		    else
		    {
			whereClause = whereClause + " and tblCustomer.Archived = 'F'";
		    }
		}
	    }
	    if ( hasSalesRep.getSelectedIndex() > 0 )
	    {
                if ( hasSalesRep.getSelectedIndex() == booleanValue_YES )
                {
		    // The multiple-reps box only counts under Yes, because the hasSalesRep listener
		    // unticks and disables it for any other choice. Multiple means more than one
		    // tblCustomerSalesRep row: a customer with two reps gives count 2 and matches, one
		    // with a single rep gives 1 and does not.
		    if ( hasMultipleSalesReps.isSelected() )
		    {
			if ( whereClause == null )
			{
			    whereClause = " where  tblCustomer.ID in (select CustomerID from tblCustomerSalesRep group by CustomerID having count(*) > 1)";
			}
			else
			{
			    whereClause = whereClause + " and    tblCustomer.ID in (select CustomerID from tblCustomerSalesRep group by CustomerID having count(*) > 1)";
			}
		    }
                    else
                    {
			if ( whereClause == null )
			{
			    whereClause = " where  tblCustomer.ID in (select CustomerID from tblCustomerSalesRep)";
			}
			else
			{
			    whereClause = whereClause + " and    tblCustomer.ID in (select CustomerID from tblCustomerSalesRep)";
			}
                    }
                }
		else if ( hasSalesRep.getSelectedIndex() == booleanValue_NO )
		{
		    // No keeps customers that have no row at all in tblCustomerSalesRep.
		    if ( whereClause == null )
		    {
			whereClause = " where  tblCustomer.ID not in (select CustomerID from tblCustomerSalesRep)";
		    }
		    else
		    {
			whereClause = whereClause + " and    tblCustomer.ID not in (select CustomerID from tblCustomerSalesRep)";
		    }
                }
	    }
	    // The shown rep name is mapped back to the user ID stored in tblCustomerSalesRep.
	    if ( salesRep.getSelectedIndex() > 0 )
	    {
		if ( whereClause == null )
		{
		    whereClause = " where  tblCustomer.ID in (select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat( getUserID( ( String )salesRep.getSelectedItem() ) ) + "')";
		}
		else
		{
		    whereClause = whereClause + " and    tblCustomer.ID in (select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat( getUserID( ( String )salesRep.getSelectedItem() ) ) + "')";
		}
	    }
	    if ( headOfficeCustomer.getSelectedIndex() > 0 )
	    {
		if ( whereClause == null )
		{
		    // The head office text is mapped to its ID through the head office vectors, which hold
		    // only customers flagged HeadOffice 'T'.
		    whereClause = " where tblCustomer.HOCustomerID = " + getHeadOfficeCustomerID( ( String )headOfficeCustomer.getSelectedItem() );
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.HOCustomerID = " + getHeadOfficeCustomerID( ( String )headOfficeCustomer.getSelectedItem() );
		}
	    }
	    if ( wholesalerCustomer.getSelectedIndex() > 0 )
	    {
		if ( whereClause == null )
		{
		    whereClause = " where tblCustomer.WholesalerCustomerID = " + getWholesalerCustomerID( ( String )wholesalerCustomer.getSelectedItem() );
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.WholesalerCustomerID = " + getWholesalerCustomerID( ( String )wholesalerCustomer.getSelectedItem() );
		}
	    }
	    // Matches customers set as the reserve customer of a warehouse whose parent is the chosen
	    // warehouse.
	    if ( reserveParentWarehouseName.getSelectedIndex() > 0 )
	    {
		if ( whereClause == null )
		{
		    // Example: a parent warehouse with ID 5 keeps customers that are the ReserveCustomerID
		    // of a warehouse whose ReserveParentWarehouseID is 5.
		    whereClause = " where tblCustomer.ID in (select ReserveCustomerID from tblWarehouse where ReserveParentWarehouseID = " + getWarehouseID( ( String )reserveParentWarehouseName.getSelectedItem() ) + ")";
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.ID in (select ReserveCustomerID from tblWarehouse where ReserveParentWarehouseID = " + getWarehouseID( ( String )reserveParentWarehouseName.getSelectedItem() ) + ")";
		}
	    }
	    // The warehouse ID here comes from the parent warehouse dropdown, not from a field of its
	    // own. With that dropdown left blank, the lookup returns the blank row's ID 0. Yes keeps
	    // reserve customers of warehouses under that parent that have a stock row with a non-zero
	    // TotalBottles. No keeps those that have a stock row with TotalBottles of 0.
	    if ( hasStock.getSelectedIndex() > 0 )
	    {
		if ( hasStock.getSelectedIndex() == booleanValue_YES )
		{
		    if ( whereClause == null )
		    {
			whereClause = " where tblCustomer.ID in (select distinct tblWarehouse.ReserveCustomerID from tblWarehouse, tblStock where tblStock.WarehouseID = tblWarehouse.ID and tblWarehouse.ReserveParentWarehouseID = " + getWarehouseID( ( String )reserveParentWarehouseName.getSelectedItem() ) + " and tblStock.TotalBottles != 0)";
		    }
		    else
		    {
			whereClause = whereClause + " and tblCustomer.ID in (select distinct tblWarehouse.ReserveCustomerID from tblWarehouse, tblStock where tblStock.WarehouseID = tblWarehouse.ID and tblWarehouse.ReserveParentWarehouseID = " + getWarehouseID( ( String )reserveParentWarehouseName.getSelectedItem() ) + " and tblStock.TotalBottles != 0)";
		    }
		}
		else if ( hasStock.getSelectedIndex() == booleanValue_NO )
		{
		    if ( whereClause == null )
		    {
			whereClause = " where tblCustomer.ID in (select distinct tblWarehouse.ReserveCustomerID from tblWarehouse, tblStock where tblStock.WarehouseID = tblWarehouse.ID and tblWarehouse.ReserveParentWarehouseID = " + getWarehouseID( ( String )reserveParentWarehouseName.getSelectedItem() ) + " and tblStock.TotalBottles = 0)";
		    }
		    else
		    {
			whereClause = whereClause + " and tblCustomer.ID in (select distinct tblWarehouse.ReserveCustomerID from tblWarehouse, tblStock where tblStock.WarehouseID = tblWarehouse.ID and tblWarehouse.ReserveParentWarehouseID = " + getWarehouseID( ( String )reserveParentWarehouseName.getSelectedItem() ) + " and tblStock.TotalBottles = 0)";
		    }
		}
	    }
	    if ( accountOnHold.getSelectedIndex() > 0 )
	    {
		if ( accountOnHold.getSelectedIndex() == booleanValue_YES )
		{
		    if ( whereClause == null )
		    {
			whereClause = " where tblCustomer.AccountOnHold = 'T'";
		    }
		    else
		    {
			whereClause = whereClause + " and tblCustomer.AccountOnHold = 'T'";
		    }
		}
		else if ( accountOnHold.getSelectedIndex() == booleanValue_NO )
		{
		    if ( whereClause == null )
		    {
			whereClause = " where tblCustomer.AccountOnHold = 'F'";
		    }
		    else
		    {
			whereClause = whereClause + " and tblCustomer.AccountOnHold = 'F'";
		    }
		}
	    }
	    if ( collectOrders.getSelectedIndex() > 0 )
	    {
		if ( collectOrders.getSelectedIndex() == booleanValue_YES )
		{
		    if ( whereClause == null )
		    {
			whereClause = " where tblCustomer.CollectOrders = 'T'";
		    }
		    else
		    {
			whereClause = whereClause + " and tblCustomer.CollectOrders = 'T'";
		    }
		}
		else if ( collectOrders.getSelectedIndex() == booleanValue_NO )
		{
		    if ( whereClause == null )
		    {
			whereClause = " where tblCustomer.CollectOrders = 'F'";
		    }
		    else
		    {
			whereClause = whereClause + " and tblCustomer.CollectOrders = 'F'";
		    }
		}
	    }
	    if ( dutyStatus.getSelectedIndex() > 0 )
	    {
		if ( whereClause == null )
		{
		    // As with status, the position in Params.dutyStatus is used directly as DutyStatusID,
		    // so that list's order must match the IDs.
		    whereClause = " where tblCustomer.DutyStatusID = " + ( dutyStatus.getSelectedIndex() );
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.DutyStatusID = " + ( dutyStatus.getSelectedIndex() );
		}
	    }
	    if ( !LCBExciseDutyAccount.getText().equals("") )
	    {
		if ( whereClause == null )
		{
		    // Exact match, unlike the other text fields, which match a part of the value.
		    whereClause = " where tblCustomer.LCBExciseDutyAccount = '" + StringManager.SQLStringFormat( LCBExciseDutyAccount.getText() ) + "'";
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.LCBExciseDutyAccount = '" + StringManager.SQLStringFormat( LCBExciseDutyAccount.getText() ) + "'";
		}
	    }
	    if ( !LCBCustomsDutyAccount.getText().equals("") )
	    {
		if ( whereClause == null )
		{
		    whereClause = " where tblCustomer.LCBCustomsDutyAccount = '" + StringManager.SQLStringFormat( LCBCustomsDutyAccount.getText() ) + "'";
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.LCBCustomsDutyAccount = '" + StringManager.SQLStringFormat( LCBCustomsDutyAccount.getText() ) + "'";
		}
	    }
	    if ( palletServiceZone.getSelectedIndex() > 0 )
	    {
		if ( whereClause == null )
		{
		    // The zone text itself is compared, since zones have no ID.
		    whereClause = " where tblCustomer.PalletServiceZone = '" + StringManager.SQLStringFormat( ( String )palletServiceZone.getSelectedItem() ) + "'";
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.PalletServiceZone = '" + StringManager.SQLStringFormat( ( String )palletServiceZone.getSelectedItem() ) + "'";
		}
	    }
	    if ( priceListSetup.getSelectedIndex() > 0 )
	    {
		if ( priceListSetup.getSelectedIndex() == booleanValue_YES )
		{
		    if ( whereClause == null )
		    {
			// In these filters PriceListID 0 means no price list, and Yes and No test against it.
			// A price list chosen below adds its own condition on top.
			whereClause = " where tblCustomer.PriceListID <> 0";
		    }
		    else
		    {
			whereClause = whereClause + " and tblCustomer.PriceListID <> 0";
		    }
		}
		else if ( priceListSetup.getSelectedIndex() == booleanValue_NO )
		{
		    if ( whereClause == null )
		    {
			whereClause = " where tblCustomer.PriceListID = 0";
		    }
		    else
		    {
			whereClause = whereClause + " and tblCustomer.PriceListID = 0";
		    }
		}
	    }
	    // The chosen code is mapped back to its ID through the price list vectors.
	    if ( priceList.getSelectedIndex() > 0 )
	    {
		if ( whereClause == null )
		{
		    // Combined with a Yes from priceListSetup, both conditions apply, and a chosen list
		    // already implies a non-zero ID.
		    whereClause = " where tblCustomer.PriceListID = " + getPriceListID( ( String )priceList.getSelectedItem() );
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.PriceListID = " + getPriceListID( ( String )priceList.getSelectedItem() );
		}
	    }
	    if ( !customerAddress.getText().equals("") )
	    {
		// The text is formatted once and reused in all six LIKE tests of the address subquery.
		String address = StringManager.SQLStringFormat( customerAddress.getText() );
		if ( whereClause == null )
		{
		    // One text is searched across address lines 1 to 3, town, county and country. Postcode
		    // is searched by its own field.
		    whereClause = " where tblCustomer.AddressID in (select ID from tblAddress where Line1 like '%" + address + "%' or Line2 like '%" + address + "%' or Line3 like '%" + address + "%' or Town like '%" + address + "%' or County like '%" + address + "%' or Country like '%" + address + "%')";
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.AddressID in (select ID from tblAddress where Line1 like '%" + address + "%' or Line2 like '%" + address + "%' or Line3 like '%" + address + "%' or Town like '%" + address + "%' or County like '%" + address + "%' or Country like '%" + address + "%')";
		}
	    }
	    if ( !customerPostcode.getText().equals("") )
	    {
		if ( whereClause == null )
		{
		    whereClause = " where tblCustomer.AddressID in (select ID from tblAddress where Postcode like '%" + StringManager.SQLStringFormat( customerPostcode.getText() ) + "%')";
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.AddressID in (select ID from tblAddress where Postcode like '%" + StringManager.SQLStringFormat( customerPostcode.getText() ) + "%')";
		}
	    }
	    if ( !customerPhoneNumber.getText().equals("") )
	    {
		if ( whereClause == null )
		{
		    // Matches the customer's own number, or the number of any contact linked through
		    // tblCustomerContact. The parentheses keep that OR together.
		    whereClause = " where (tblCustomer.Telephone like '%" + StringManager.SQLStringFormat( customerPhoneNumber.getText() ) + "%' or tblCustomer.ID in (select tblCustomerContact.CustomerID from tblCustomerContact, tblContact where tblContact.ID = tblCustomerContact.ContactID and tblContact.Telephone like '%" + StringManager.SQLStringFormat( customerPhoneNumber.getText() ) + "%'))";
		}
		else
		{
		    whereClause = whereClause + " and (tblCustomer.Telephone like '%" + StringManager.SQLStringFormat( customerPhoneNumber.getText() ) + "%' or tblCustomer.ID in (select tblCustomerContact.CustomerID from tblCustomerContact, tblContact where tblContact.ID = tblCustomerContact.ContactID and tblContact.Telephone like '%" + StringManager.SQLStringFormat( customerPhoneNumber.getText() ) + "%'))";
		}
	    }
	    if ( !customerFaxNumber.getText().equals("") )
	    {
		if ( whereClause == null )
		{
		    // Same pattern as telephone, on the Fax columns of the customer and of its linked
		    // contacts.
		    whereClause = " where (tblCustomer.Fax like '%" + StringManager.SQLStringFormat( customerFaxNumber.getText() ) + "%' or tblCustomer.ID in (select tblCustomerContact.CustomerID from tblCustomerContact, tblContact where tblContact.ID = tblCustomerContact.ContactID and tblContact.Fax like '%" + StringManager.SQLStringFormat( customerFaxNumber.getText() ) + "%'))";
		}
		else
		{
		    whereClause = whereClause + " and (tblCustomer.Fax like '%" + StringManager.SQLStringFormat( customerFaxNumber.getText() ) + "%' or tblCustomer.ID in (select tblCustomerContact.CustomerID from tblCustomerContact, tblContact where tblContact.ID = tblCustomerContact.ContactID and tblContact.Fax like '%" + StringManager.SQLStringFormat( customerFaxNumber.getText() ) + "%'))";
		}
	    }
	    if ( !customerEmailAddress.getText().equals("") )
	    {
		if ( whereClause == null )
		{
		    // Same pattern as telephone, on the EmailAddress columns of the customer and of its
		    // linked contacts.
		    whereClause = " where (tblCustomer.EmailAddress like '%" + StringManager.SQLStringFormat( customerEmailAddress.getText() ) + "%' or tblCustomer.ID in (select tblCustomerContact.CustomerID from tblCustomerContact, tblContact where tblContact.ID = tblCustomerContact.ContactID and tblContact.EmailAddress like '%" + StringManager.SQLStringFormat( customerEmailAddress.getText() ) + "%'))";
		}
		else
		{
		    whereClause = whereClause + " and (tblCustomer.EmailAddress like '%" + StringManager.SQLStringFormat( customerEmailAddress.getText() ) + "%' or tblCustomer.ID in (select tblCustomerContact.CustomerID from tblCustomerContact, tblContact where tblContact.ID = tblCustomerContact.ContactID and tblContact.EmailAddress like '%" + StringManager.SQLStringFormat( customerEmailAddress.getText() ) + "%'))";
		}
	    }
	    // Matches customers with at least one contact in the chosen position.
	    if ( contactPosition.getSelectedIndex() > 0 )
	    {
		if ( whereClause == null )
		{
		    whereClause = " where tblCustomer.ID in (select CustomerID from tblCustomerContact where ContactPositionID = " + getContactPositionID( ( String )contactPosition.getSelectedItem() ) + ")";
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.ID in (select CustomerID from tblCustomerContact where ContactPositionID = " + getContactPositionID( ( String )contactPosition.getSelectedItem() ) + ")";
		}
	    }
	    // Product fields filter customers through the products they stock. The subquery is added
	    // only when some product field is set.
	    String productWhereClause = getProductWhereClause();
	    if ( productWhereClause != null )
	    {
		if ( whereClause == null )
		{
		    // The product text is appended after the join; since each of its conditions tests a
		    // tblProduct column, stocked rows without a matching product never pass it.
		    whereClause = " where tblCustomer.ID in (select tblCustomerProductStocked.CustomerID from tblCustomerProductStocked left join tblProduct on tblProduct.ID = tblCustomerProductStocked.ProductID " + productWhereClause + ")";
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.ID in (select tblCustomerProductStocked.CustomerID from tblCustomerProductStocked left join tblProduct on tblProduct.ID = tblCustomerProductStocked.ProductID " + productWhereClause + ")";
		}
	    }
	    // The allocation filter is added only when Allocation is Yes or No and at least one of
	    // supplier, product or year is set. With none of those set, the Allocation choice adds
	    // nothing. No keeps the customers that have no allocation row matching the other three
	    // fields.
	    if ( stockAllocated.getSelectedIndex() > 0 )
	    {
		// Built only when Allocation is set, so the year text is turned into dates only for a
		// query that uses them.
		String allocationsWhereClause = getAllocationsWhereClause();
		if ( allocationsWhereClause != null )
		{
		    if ( stockAllocated.getSelectedIndex() == booleanValue_YES )
		    {
			if ( whereClause == null )
			{
			    // Example: Yes with a product whose ID is 9 keeps customers that have at least one
			    // allocation row for product 9.
			    whereClause = " where tblCustomer.ID in (select tblCustomerProductAllocation.CustomerID from (tblCustomerProductAllocation left join tblProductAllocation on tblProductAllocation.ID = tblCustomerProductAllocation.ProductAllocationID) left join tblProduct on tblProduct.ID = tblProductAllocation.ProductID " + allocationsWhereClause + ")";
			}
			else
			{
			    whereClause = whereClause + " and tblCustomer.ID in (select tblCustomerProductAllocation.CustomerID from (tblCustomerProductAllocation left join tblProductAllocation on tblProductAllocation.ID = tblCustomerProductAllocation.ProductAllocationID) left join tblProduct on tblProduct.ID = tblProductAllocation.ProductID " + allocationsWhereClause + ")";
			}
		    }
		    else if ( stockAllocated.getSelectedIndex() == booleanValue_NO )
		    {
			if ( whereClause == null )
			{
			    whereClause = " where tblCustomer.ID not in (select tblCustomerProductAllocation.CustomerID from (tblCustomerProductAllocation left join tblProductAllocation on tblProductAllocation.ID = tblCustomerProductAllocation.ProductAllocationID) left join tblProduct on tblProduct.ID = tblProductAllocation.ProductID " + allocationsWhereClause + ")";
			}
			else
			{
			    whereClause = whereClause + " and tblCustomer.ID not in (select tblCustomerProductAllocation.CustomerID from (tblCustomerProductAllocation left join tblProductAllocation on tblProductAllocation.ID = tblCustomerProductAllocation.ProductAllocationID) left join tblProduct on tblProduct.ID = tblProductAllocation.ProductID " + allocationsWhereClause + ")";
			}
		    }
		}
	    }
	    // POS fields filter customers through their POS stock rows. The subquery is added only
	    // when some POS field is set.
	    String posProductWhereClause = getPOSProductWhereClause();
	    if ( posProductWhereClause != null )
	    {
		if ( whereClause == null )
		{
		    // tblCustomerPOS is the outer table of this subquery, which is why the Returned
		    // condition in getPOSProductWhereClause can name it.
		    whereClause = " where tblCustomer.ID in (select tblCustomerPOS.CustomerID from (tblCustomerPOS left join tblPOSStock on tblPOSStock.ID = tblCustomerPOS.POSStockID) left join tblPOSProduct on tblPOSProduct.ID = tblPOSStock.POSProductID " + posProductWhereClause + ")";
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.ID in (select tblCustomerPOS.CustomerID from (tblCustomerPOS left join tblPOSStock on tblPOSStock.ID = tblCustomerPOS.POSStockID) left join tblPOSProduct on tblPOSProduct.ID = tblPOSStock.POSProductID " + posProductWhereClause + ")";
		}
	    }
	}
	else
	{
	    // Basic mode filters only on its three fields, in the same form as the advanced clauses.
	    if ( !customerNameContains.getText().equals("") )
	    {
		if ( whereClause == null )
		{
		    whereClause = " where (tblCustomer.TradingName like '%" + StringManager.SQLStringFormat( customerNameContains.getText() ) + "%' or tblCustomer.LegalName like '%" + StringManager.SQLStringFormat( customerNameContains.getText() ) + "%')";
		}
		else
		{
		    whereClause = whereClause + " and (tblCustomer.TradingName like '%" + StringManager.SQLStringFormat( customerNameContains.getText() ) + "%' or tblCustomer.LegalName like '%" + StringManager.SQLStringFormat( customerNameContains.getText() ) + "%')";
		}
	    }
	    if ( customerType.getSelectedIndex() > 0 )
	    {
		if ( whereClause == null )
		{
		    // Same type lookup through Params.customerTypeIDs as the advanced form.
		    whereClause = " where tblCustomer.CustomerTypeID = " + Params.customerTypeIDs[customerType.getSelectedIndex()];
		}
		else
		{
		    whereClause = whereClause + " and tblCustomer.CustomerTypeID = " + Params.customerTypeIDs[customerType.getSelectedIndex()];
		}
	    }
	    if ( salesRep.getSelectedIndex() > 0 )
	    {
		if ( whereClause == null )
		{
		    // Same rep subquery as the advanced form, using getUserID to get the stored ID.
		    whereClause = " where  tblCustomer.ID in (select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat( getUserID( ( String )salesRep.getSelectedItem() ) ) + "')";
		}
		else
		{
		    whereClause = whereClause + " and    tblCustomer.ID in (select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat( getUserID( ( String )salesRep.getSelectedItem() ) ) + "')";
		}
	    }
	}
	// Null when no field of the current mode is set.
	return( whereClause );
    }

    /**
     * The conditions name tblProduct and take effect inside the stocked-products subquery of
     * getWhereClause. Returns null when no product field is set.
     */
    public String getProductWhereClause() throws Exception
    {
	// Starts null and joins conditions the same way as getWhereClause, so its text can follow the
	// stocked-products join directly.
	String whereClause = null;
	if ( !productCode.getText().equals("") )
	{
	    if ( whereClause == null )
	    {
		// Exact code match. The barcode and commodity fields below match a part of the value
		// instead.
		whereClause = " where tblProduct.ProductCode = '" + StringManager.SQLStringFormat( productCode.getText() ) + "'";
	    }
	    else
	    {
		whereClause = whereClause + " and tblProduct.ProductCode = '" + StringManager.SQLStringFormat( productCode.getText() ) + "'";
	    }
	}
	// != 0 is used here as in the name filters; a -1 index is let through and the lookup then
	// gives ID 0.
	if ( productName.getSelectedIndex() != 0 )
	{
	    if ( whereClause == null )
	    {
		whereClause = " where tblProduct.ID = " + getProductID( ( String )productName.getSelectedItem() );
	    }
	    else
	    {
		whereClause = whereClause + " and tblProduct.ID = " + getProductID( ( String )productName.getSelectedItem() );
	    }
	}
	if ( supplier.getSelectedIndex() != 0 )
	{
	    if ( whereClause == null )
	    {
		// The product tab's supplier list holds type 1 suppliers and is looked up through
		// supplierNames and supplierIDs.
		whereClause = " where tblProduct.SupplierID = " + getSupplierID( ( String )supplier.getSelectedItem() );
	    }
	    else
	    {
		whereClause = whereClause + " and tblProduct.SupplierID = " + getSupplierID( ( String )supplier.getSelectedItem() );
	    }
	}
	if ( inactive.getSelectedIndex() > 0 )
	{
	    // Yes maps to tblProduct.Inactive 'T' and No to 'F'.
	    if ( inactive.getSelectedIndex() == booleanValue_YES )
	    {
		if ( whereClause == null )
		{
		    whereClause = " where tblProduct.Inactive = 'T'";
		}
		else
		{
		    whereClause = whereClause + " and tblProduct.Inactive = 'T'";
		}
	    }
	    else if ( inactive.getSelectedIndex() == booleanValue_NO )
	    {
		if ( whereClause == null )
		{
		    whereClause = " where tblProduct.Inactive = 'F'";
		}
		else
		{
		    whereClause = whereClause + " and tblProduct.Inactive = 'F'";
		}
	    }
	}
	if ( brand.getSelectedIndex() != 0 )
	{
	    if ( whereClause == null )
	    {
		// The brand text is turned into its ID by getBrandID; the blank row at index 0 adds
		// nothing.
		whereClause = " where tblProduct.BrandID = " + getBrandID( ( String )brand.getSelectedItem() );
	    }
	    else
	    {
		whereClause = whereClause + " and tblProduct.BrandID = " + getBrandID( ( String )brand.getSelectedItem() );
	    }
	}
	if ( productCategory.getSelectedIndex() != 0 )
	{
	    if ( whereClause == null )
	    {
		whereClause = " where tblProduct.ProductCategoryID = " + getProductCategoryID( ( String )productCategory.getSelectedItem() );
	    }
	    else
	    {
		whereClause = whereClause + " and tblProduct.ProductCategoryID = " + getProductCategoryID( ( String )productCategory.getSelectedItem() );
	    }
	}
	if ( dutyType.getSelectedIndex() != 0 )
	{
	    if ( whereClause == null )
	    {
		// The position in Duty.dutyTypes is used as DutyTypeID, so that list must keep a blank
		// first entry and the IDs' order.
		whereClause = " where tblProduct.DutyTypeID = " + ( dutyType.getSelectedIndex() );
	    }
	    else
	    {
		whereClause = whereClause + " and tblProduct.DutyTypeID = " + ( dutyType.getSelectedIndex() );
	    }
	}
	if ( !commodityCode.getText().equals("") )
	{
	    if ( whereClause == null )
	    {
		// Partial match: the typed text may appear anywhere in the commodity code, and the two
		// barcode tests below work the same way.
		whereClause = " where tblProduct.CommodityCode like '%" + StringManager.SQLStringFormat( commodityCode.getText() ) + "%'";
	    }
	    else
	    {
		whereClause = whereClause + " and tblProduct.CommodityCode like '%" + StringManager.SQLStringFormat( commodityCode.getText() ) + "%'";
	    }
	}
	if ( !bottleBarcode.getText().equals("") )
	{
	    if ( whereClause == null )
	    {
		whereClause = " where tblProduct.BottleBarcode like '%" + StringManager.SQLStringFormat( bottleBarcode.getText() ) + "%'";
	    }
	    else
	    {
		whereClause = whereClause + " and tblProduct.BottleBarcode like '%" + StringManager.SQLStringFormat( bottleBarcode.getText() ) + "%'";
	    }
	}
	if ( !caseBarcode.getText().equals("") )
	{
	    if ( whereClause == null )
	    {
		whereClause = " where tblProduct.CaseBarcode like '%" + StringManager.SQLStringFormat( caseBarcode.getText() ) + "%'";
	    }
	    else
	    {
		whereClause = whereClause + " and tblProduct.CaseBarcode like '%" + StringManager.SQLStringFormat( caseBarcode.getText() ) + "%'";
	    }
	}
	return( whereClause );
    }

    /**
     * The conditions here name tblProduct and tblProductAllocation, which are joined only inside
     * the allocation subquery that getWhereClause wraps around this text. Returns null when no
     * allocation field is set.
     */
    public String getAllocationsWhereClause() throws Exception
    {
	String whereClause = null;
	if ( allocationsSupplier.getSelectedIndex() != 0 )
	{
	    if ( whereClause == null )
	    {
		// Uses the allocation supplier vectors, not the stocked-products ones, so the ID comes
		// from the list this tab shows.
		whereClause = " where tblProduct.SupplierID = " + getAllocationsSupplierID( ( String )allocationsSupplier.getSelectedItem() );
	    }
	    else
	    {
		whereClause = whereClause + " and tblProduct.SupplierID = " + getAllocationsSupplierID( ( String )allocationsSupplier.getSelectedItem() );
	    }
	}
	if ( allocationsProductName.getSelectedIndex() != 0 )
	{
	    if ( whereClause == null )
	    {
		whereClause = " where tblProduct.ID = " + getAllocationsProductID( ( String )allocationsProductName.getSelectedItem() );
	    }
	    else
	    {
		whereClause = whereClause + " and tblProduct.ID = " + getAllocationsProductID( ( String )allocationsProductName.getSelectedItem() );
	    }
	}
	// The year text becomes a whole-year range. Typing Y gives AllocationDate between 1-Jan-Y and
	// 31-Dec-Y, both written in the database date form by LightDateField using the Params date
	// settings.
	if ( !allocationsYear.getText().equals("") )
	{
	    LightDateField dateFrom = new LightDateField();
	    dateFrom.setDisplayFormat( Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat );
	    dateFrom.setDate( "1-Jan-" + allocationsYear.getText() );
	    LightDateField dateTo = new LightDateField();
	    dateTo.setDisplayFormat( Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat );
	    dateTo.setDate( "31-Dec-" + allocationsYear.getText() );
	    if ( whereClause == null )
	    {
		whereClause = " where tblProductAllocation.AllocationDate between " + dateFrom.getDBQueryDate() + " and " + dateTo.getDBQueryDate();
	    }
	    else
	    {
		whereClause = whereClause + " and tblProductAllocation.AllocationDate between " + dateFrom.getDBQueryDate() + " and " + dateTo.getDBQueryDate();
	    }
	}
	return( whereClause );
    }

    /**
     * The conditions name tblPOSProduct and tblCustomerPOS, which are joined only in the POS
     * subquery of getWhereClause. Returns null when no POS field is set, and that subquery is then
     * left out.
     */
    public String getPOSProductWhereClause() throws Exception
    {
	// Starts null and joins conditions like the other builders; getWhereClause places its text
	// after the POS joins.
	String whereClause = null;
	if ( !posProductCode.getText().equals("") )
	{
	    if ( whereClause == null )
	    {
		// Exact match on the POS product code, as for the stocked product code.
		whereClause = " where tblPOSProduct.ProductCode = '" + StringManager.SQLStringFormat( posProductCode.getText() ) + "'";
	    }
	    else
	    {
		whereClause = whereClause + " and tblPOSProduct.ProductCode = '" + StringManager.SQLStringFormat( posProductCode.getText() ) + "'";
	    }
	}
	if ( posProductDescription.getSelectedIndex() != 0 )
	{
	    if ( whereClause == null )
	    {
		whereClause = " where tblPOSProduct.ID = " + getPOSProductID( ( String )posProductDescription.getSelectedItem() );
	    }
	    else
	    {
		whereClause = whereClause + " and tblPOSProduct.ID = " + getPOSProductID( ( String )posProductDescription.getSelectedItem() );
	    }
	}
	if ( posSupplier.getSelectedIndex() != 0 )
	{
	    if ( whereClause == null )
	    {
		// The POS supplier text maps through the POS supplier vectors, which hold type 2
		// suppliers.
		whereClause = " where tblPOSProduct.SupplierID = " + getPOSSupplierID( ( String )posSupplier.getSelectedItem() );
	    }
	    else
	    {
		whereClause = whereClause + " and tblPOSProduct.SupplierID = " + getPOSSupplierID( ( String )posSupplier.getSelectedItem() );
	    }
	}
	if ( posInactive.getSelectedIndex() > 0 )
	{
	    if ( posInactive.getSelectedIndex() == booleanValue_YES )
	    {
		if ( whereClause == null )
		{
		    whereClause = " where tblPOSProduct.Inactive = 'T'";
		}
		else
		{
		    whereClause = whereClause + " and tblPOSProduct.Inactive = 'T'";
		}
	    }
	    else if ( posInactive.getSelectedIndex() == booleanValue_NO )
	    {
		if ( whereClause == null )
		{
		    whereClause = " where tblPOSProduct.Inactive = 'F'";
		}
		else
		{
		    whereClause = whereClause + " and tblPOSProduct.Inactive = 'F'";
		}
	    }
	}
	if ( posBrand.getSelectedIndex() != 0 )
	{
	    if ( whereClause == null )
	    {
		// posBrand is filled from the same brandNames list as brand, so its ID comes from
		// getBrandID and not from a POS-specific list.
		whereClause = " where tblPOSProduct.BrandID = " + getBrandID( ( String )posBrand.getSelectedItem() );
	    }
	    else
	    {
		whereClause = whereClause + " and tblPOSProduct.BrandID = " + getBrandID( ( String )posBrand.getSelectedItem() );
	    }
	}
	if ( posProductCategory.getSelectedIndex() != 0 )
	{
	    if ( whereClause == null )
	    {
		whereClause = " where tblPOSProduct.POSProductCategoryID = " + getPOSProductCategoryID( ( String )posProductCategory.getSelectedItem() );
	    }
	    else
	    {
		whereClause = whereClause + " and tblPOSProduct.POSProductCategoryID = " + getPOSProductCategoryID( ( String )posProductCategory.getSelectedItem() );
	    }
	}
	// Returned is decided by whether tblCustomerPOS.ReturnedDate is set, not by a flag column.
	if ( posReturned.getSelectedIndex() > 0 )
	{
	    if ( posReturned.getSelectedIndex() == booleanValue_YES )
	    {
		if ( whereClause == null )
		{
		    whereClause = " where tblCustomerPOS.ReturnedDate is not null";
		}
		else
		{
		    whereClause = whereClause + " and tblCustomerPOS.ReturnedDate is not null";
		}
	    }
	    else if ( posReturned.getSelectedIndex() == booleanValue_NO )
	    {
		if ( whereClause == null )
		{
		    whereClause = " where tblCustomerPOS.ReturnedDate is null";
		}
		else
		{
		    whereClause = whereClause + " and tblCustomerPOS.ReturnedDate is null";
		}
	    }
	}
	// Null when no POS field is set, and getWhereClause then adds no POS subquery.
	return( whereClause );
    }
}
