/*
 * Shows and edits the single row with ID 1 of tblParameters as a seven-tab Swing panel, plus three
 * embedded sub-panels that load and save their own data. init() first fills four pairs of parallel
 * ID and name lists from lookup tables, then find() reads the row and turns each stored ID into
 * the name its combo box shows. save() turns the selected names back into IDs, saves the reserve
 * address first so its ID can go into the row, then inserts or updates the row and saves the
 * sub-panels. modified() re-reads the row and compares it with the screen. The lookup lists must
 * be loaded before find() runs, or every combo resolves to the blank entry.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.FormattedTextField;
import com.welrira.textfields.TextField;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Every widget is held as a field so that find(), clear(), save() and modified() can all reach it;
 * the setup methods only place widgets on panels and give them no values.
 */
class Parameters extends JPanel implements ApplicationScreenInterface
{
	/**
	 * Tabs are added in the constructor, so their indexes follow that order; init() selects index
	 * 0, which is the General tab.
	 */
	private JTabbedPane parametersPane = new JTabbedPane();
	private AutoCompleteComboBox defaultPriceList;
	private AutoCompleteComboBox defaultStockWarehouse;
	private TextField postcodeAccessToken;
	private AmountField vatRate;
	private AutoCompleteComboBox supplierPurchaseOrderAddressType;
	private AutoCompleteComboBox warehousePurchaseOrderAddressType;
	private AutoCompleteComboBox shippingCoPurchaseOrderAddressType;
	private TextField purchaseOrderPrefix;
	private AutoCompleteComboBox warehouseSalesOrderAddressType;
	private AutoCompleteComboBox customerSalesOrderAddressType;
	private AutoCompleteComboBox customerSalesOrderContactPosition;
	private AutoCompleteComboBox buyerContactPosition;
	private AutoCompleteComboBox warehouseTransferOrderAddressType;
	private AutoCompleteComboBox warehouseTransferOrderContactPosition;
	private TextField ftpHostname;
	private TextField ftpUsername;
	private JPasswordField ftpPassword;
	private TextField LCBEmailAddress;
	private TextField CCEmailAddress;
	private FormattedTextField reserveSONumberCode;
	private FormattedTextField reserveTONumberCode;
	private AutoCompleteComboBox reservePriceList;
	private AutoCompleteComboBox reserveAddressType;
	/**
	 * Set from column 24 in find() and handed to reserveAddress.find(); save() replaces it with
	 * the value returned by reserveAddress.save() before building its statement, and clear()
	 * resets it to 0.
	 */
	private long reserveAddressID;
	/**
	 * Built in the constructor with a numeric argument chosen by the operating system and look and
	 * feel check, and placed between the top and bottom grids of the Reserve Accounts tab.
	 */
	private AddressDetails reserveAddress;
	private AmountField reserveAccountRentPerCase;
	private AmountField reserveAccountHalfRateVolume;
	private AutoCompleteComboBox  reserveAccountReportContactPosition;
	private TextField reserveAccountReportCCEmailAddress;
	/**
	 * Both sub-panels follow the same life cycle as this screen: init() from init(), find() from
	 * find() only when the row exists, save() from save() after the row is written, clear() from
	 * clear() and modified() from modified().
	 */
	private CustomerAllocationCustomerShare allocationCustomerShare;
	private ReserveAccountRent reserveAccountRent;

	/**
	 * Four pairs of parallel lists: entry i of each ID list belongs to entry i of its name list,
	 * so both lists of a pair must always grow and shrink together. Each load puts (0, "") at
	 * index 0 and then the table rows in name or code order, which makes index 0 the blank choice
	 * that clear() selects and that maps back to ID 0.
	 */
	private Vector<Integer> priceListIDs = new Vector<Integer>();
	private Vector<String> priceListCodes = new Vector<String>();
	private Vector<Integer> warehouseIDs = new Vector<Integer>();
	private Vector<String> warehouseNames = new Vector<String>();
	/**
	 * Address type names feed seven combos and contact position names feed four, so one reload of
	 * either table updates every combo that uses it.
	 */
	private Vector<Integer> addressTypeIDs = new Vector<Integer>();
	private Vector<String> addressTypeNames = new Vector<String>();
	private Vector<Integer> contactPositionIDs = new Vector<Integer>();
	private Vector<String> contactPositionNames = new Vector<String>();

	/**
	 * True only after find() has read row ID 1 without an error; it decides whether find() goes on
	 * to load the three sub-panels, and clear() sets it back to false.
	 */
	private boolean foundParameters = false;

	/**
	 * Widgets start with empty lists and no values; nothing is read from the database here, so the
	 * screen stays blank until init() loads the lookups and calls find().
	 */
	Parameters()
	{
		defaultPriceList = new AutoCompleteComboBox(new Vector<String>());
		defaultStockWarehouse = new AutoCompleteComboBox(new Vector<String>());
		postcodeAccessToken = new TextField(18);
		vatRate = new AmountField(4);
		supplierPurchaseOrderAddressType = new AutoCompleteComboBox(new Vector<String>());
		warehousePurchaseOrderAddressType = new AutoCompleteComboBox(new Vector<String>());
		shippingCoPurchaseOrderAddressType = new AutoCompleteComboBox(new Vector<String>());
		purchaseOrderPrefix = new TextField(5);
		warehouseSalesOrderAddressType = new AutoCompleteComboBox(new Vector<String>());
		customerSalesOrderAddressType = new AutoCompleteComboBox(new Vector<String>());
		customerSalesOrderContactPosition = new AutoCompleteComboBox(new Vector<String>());
		buyerContactPosition = new AutoCompleteComboBox(new Vector<String>());
		warehouseTransferOrderAddressType = new AutoCompleteComboBox(new Vector<String>());
		warehouseTransferOrderContactPosition = new AutoCompleteComboBox(new Vector<String>());
		ftpHostname = new TextField(20);
		ftpUsername = new TextField(20);
		ftpPassword = new JPasswordField(20);
		LCBEmailAddress = new TextField(55);
		CCEmailAddress = new TextField(55);
		reserveSONumberCode = new FormattedTextField(3);
		reserveTONumberCode = new FormattedTextField(3);
		reservePriceList = new AutoCompleteComboBox(new Vector<String>());
		reserveAddressType = new AutoCompleteComboBox(new Vector<String>());
		reserveAccountRentPerCase = new AmountField(4);
		reserveAccountHalfRateVolume = new AmountField(4);
		reserveAccountReportContactPosition = new AutoCompleteComboBox(new Vector<String>());
		reserveAccountReportCCEmailAddress = new TextField(40);

		// The sub-panels receive this screen and the application frame; they are created before
		// the setup methods run because setupReserveAccountPanel() and setupAllocationsPanel()
		// place them on their tabs.
		allocationCustomerShare = new CustomerAllocationCustomerShare(this, Params.frame);
		reserveAccountRent = new ReserveAccountRent();

		// Spacing depends on the operating system and look and feel in use
		if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
			reserveAddress = new AddressDetails(this, Params.frame, 116);
		else
			reserveAddress = new AddressDetails(this, Params.frame, 102);

		// The order of these calls fixes each tab's index; moving a line changes which tab init()
		// selects with index 0.
		parametersPane.add("General", setupGeneralPanel());
		parametersPane.add("Purchase Orders", setupPurchaseOrderPanel());
		parametersPane.add("Sales Orders", setupSalesOrderPanel());
		parametersPane.add("Transfer Orders", setupTransferOrderPanel());
		parametersPane.add("EDI Transmissions",setupLCBTransmissionPanel());
		parametersPane.add("Reserve Accounts", setupReserveAccountPanel());
		parametersPane.add("Allocations",setupAllocationsPanel());

		// The 60-pixel strut pushes the tabs down from the top, and the zero-gap centred
		// FlowLayout below keeps the box at its preferred size in the middle of the screen width.
		Box workBox = Box.createVerticalBox();
		workBox.add(Box.createVerticalStrut(60));
		workBox.add(parametersPane);

		setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		add(workBox);
	}

	/**
	 * Lays out the General tab as a label column beside a field column. Row i of labelsPanel sits
	 * beside row i of fieldsPanel only because both grids hold four rows in the same order; they
	 * share no layout, so a new setting needs a label and a field added at the same position in
	 * both, with both row counts raised together.
	 */
	private JPanel setupGeneralPanel()
	{
		// Each combo gets the same four steps: editable, white background, a plain version of its
		// current font and strict mode; the later combos in this class repeat this setup.
		defaultPriceList.setEditable(true);
		defaultPriceList.setBackground(Color.white);
		defaultPriceList.setFont(defaultPriceList.getFont().deriveFont(Font.PLAIN));
		defaultPriceList.setStrict(true);

		defaultStockWarehouse.setEditable(true);
		defaultStockWarehouse.setBackground(Color.white);
		defaultStockWarehouse.setFont(defaultStockWarehouse.getFont().deriveFont(Font.PLAIN));
		defaultStockWarehouse.setStrict(true);

		JPanel defaultPriceListPanel = new JPanel();
		defaultPriceListPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		defaultPriceListPanel.add(defaultPriceList);

		JPanel defaultStockWarehousePanel = new JPanel();
		defaultStockWarehousePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		defaultStockWarehousePanel.add(defaultStockWarehouse);

		JPanel postcodeAccessTokenPanel = new JPanel();
		postcodeAccessTokenPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		postcodeAccessTokenPanel.add(postcodeAccessToken);

		// The percent sign is a separate label after the amount field, so it is not part of the
		// value the field holds or saves.
		JPanel vatRatePanel = new JPanel();
		vatRatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		vatRatePanel.add(vatRate);
		vatRatePanel.add(new JLabel("%"));

		/*
		 * Create the label column
		 */
		JPanel labelsPanel = new JPanel();
		// Under the Mac look and feel the label gap becomes 8 instead of 7 and the field gap 0
		// instead of 3; the two checks change together, so altering one without the other shifts
		// the labels away from their fields.
		if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
			labelsPanel.setLayout(new GridLayout(4, 0, 0, 8));
		else
			labelsPanel.setLayout(new GridLayout(4, 0, 0, 7));

		labelsPanel.add(new JLabel("Default price list: "));
		labelsPanel.add(new JLabel("Default stock warehouse: "));
		labelsPanel.add(new JLabel("Postcode access token: "));
		labelsPanel.add(new JLabel("VAT rate: "));

		JPanel fieldsPanel = new JPanel();
		if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
			fieldsPanel.setLayout(new GridLayout(4, 0, 0, 0));
		else
			fieldsPanel.setLayout(new GridLayout(4, 0, 0, 3));

		fieldsPanel.add(defaultPriceListPanel);
		fieldsPanel.add(defaultStockWarehousePanel);
		fieldsPanel.add(postcodeAccessTokenPanel);
		fieldsPanel.add(vatRatePanel);

		// The left-aligned FlowLayout with no gaps places the label grid directly against the
		// field grid, and the 5-pixel empty border is the only margin around the tab.
		JPanel parameterPanel = new JPanel();
		parameterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		parameterPanel.add(labelsPanel);
		parameterPanel.add(fieldsPanel);
		parameterPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		return parameterPanel;
	}

	/**
	 * Lays out the Purchase Orders tab with the same paired four-row grids as the General tab,
	 * with fixed gaps of 7 and 3 and no platform check.
	 */
	private JPanel setupPurchaseOrderPanel()
	{
		supplierPurchaseOrderAddressType.setEditable(true);
		supplierPurchaseOrderAddressType.setBackground(Color.white);
		supplierPurchaseOrderAddressType.setFont(supplierPurchaseOrderAddressType.getFont().deriveFont(Font.PLAIN));
		supplierPurchaseOrderAddressType.setStrict(true);

		warehousePurchaseOrderAddressType.setEditable(true);
		warehousePurchaseOrderAddressType.setBackground(Color.white);
		warehousePurchaseOrderAddressType.setFont(warehousePurchaseOrderAddressType.getFont().deriveFont(Font.PLAIN));
		warehousePurchaseOrderAddressType.setStrict(true);

		shippingCoPurchaseOrderAddressType.setEditable(true);
		shippingCoPurchaseOrderAddressType.setBackground(Color.white);
		shippingCoPurchaseOrderAddressType.setFont(shippingCoPurchaseOrderAddressType.getFont().deriveFont(Font.PLAIN));
		shippingCoPurchaseOrderAddressType.setStrict(true);

		JPanel supplierAddressTypePanel = new JPanel();
		supplierAddressTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		supplierAddressTypePanel.add(supplierPurchaseOrderAddressType);

		JPanel warehouseAddressTypePanel = new JPanel();
		warehouseAddressTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		warehouseAddressTypePanel.add(warehousePurchaseOrderAddressType);

		JPanel shippingCompanyAddressTypePanel = new JPanel();
		shippingCompanyAddressTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		shippingCompanyAddressTypePanel.add(shippingCoPurchaseOrderAddressType);

		JPanel purchaseOrderPrefixPanel = new JPanel();
		purchaseOrderPrefixPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		purchaseOrderPrefixPanel.add(purchaseOrderPrefix);

		/*
		 * Create the label column
		 */
		JPanel labelsPanel = new JPanel();
		// Label row i must stay aligned with field row i, so the order of the four labels here has
		// to match the order of the four field panels added below.
		labelsPanel.setLayout(new GridLayout(4, 0, 0, 7));

		labelsPanel.add(new JLabel("Supplier address type: "));
		labelsPanel.add(new JLabel("Warehouse address type: "));
		labelsPanel.add(new JLabel("Shipping company address type: "));
		labelsPanel.add(new JLabel("PO number prefix: "));

		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new GridLayout(4, 0, 0, 3));

		fieldsPanel.add(supplierAddressTypePanel);
		fieldsPanel.add(warehouseAddressTypePanel);
		fieldsPanel.add(shippingCompanyAddressTypePanel);
		fieldsPanel.add(purchaseOrderPrefixPanel);

		JPanel parameterPanel = new JPanel();
		parameterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		parameterPanel.add(labelsPanel);
		parameterPanel.add(fieldsPanel);
		parameterPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		return parameterPanel;
	}

	/**
	 * Lays out the Sales Orders tab as two paired four-row grids, one for labels and one for
	 * combos.
	 */
	private JPanel setupSalesOrderPanel()
	{
		// This combo sits on the Sales Orders tab, but its column WarehouseSalesOrderAddressTypeID
		// is read and written among the purchase order columns in find(), save() and modified().
		warehouseSalesOrderAddressType.setEditable(true);
		warehouseSalesOrderAddressType.setBackground(Color.white);
		warehouseSalesOrderAddressType.setFont(warehouseSalesOrderAddressType.getFont().deriveFont(Font.PLAIN));
		warehouseSalesOrderAddressType.setStrict(true);

		customerSalesOrderAddressType.setEditable(true);
		customerSalesOrderAddressType.setBackground(Color.white);
		customerSalesOrderAddressType.setFont(customerSalesOrderAddressType.getFont().deriveFont(Font.PLAIN));
		customerSalesOrderAddressType.setStrict(true);

		customerSalesOrderContactPosition.setEditable(true);
		customerSalesOrderContactPosition.setBackground(Color.white);
		customerSalesOrderContactPosition.setFont(customerSalesOrderContactPosition.getFont().deriveFont(Font.PLAIN));
		customerSalesOrderContactPosition.setStrict(true);

		buyerContactPosition.setEditable(true);
		buyerContactPosition.setBackground(Color.white);
		buyerContactPosition.setFont(buyerContactPosition.getFont().deriveFont(Font.PLAIN));
		buyerContactPosition.setStrict(true);

		JPanel warehouseAddressTypePanel = new JPanel();
		warehouseAddressTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		warehouseAddressTypePanel.add(warehouseSalesOrderAddressType);

		JPanel customerAddressTypePanel = new JPanel();
		customerAddressTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		customerAddressTypePanel.add(customerSalesOrderAddressType);

		JPanel customerContactPositionPanel = new JPanel();
		customerContactPositionPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		customerContactPositionPanel.add(customerSalesOrderContactPosition);

		JPanel buyerContactPositionPanel = new JPanel();
		buyerContactPositionPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		buyerContactPositionPanel.add(buyerContactPosition);

		/*
		 * Create the label column
		 */
		JPanel labelsPanel = new JPanel();
		labelsPanel.setLayout(new GridLayout(4, 0, 0, 7));

		labelsPanel.add(new JLabel("Warehouse address type: "));
		labelsPanel.add(new JLabel("Customer address type: "));
		labelsPanel.add(new JLabel("Customer contact position: "));
		labelsPanel.add(new JLabel("Buyer contact position: "));

		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new GridLayout(4, 0, 0, 3));

		fieldsPanel.add(warehouseAddressTypePanel);
		fieldsPanel.add(customerAddressTypePanel);
		fieldsPanel.add(customerContactPositionPanel);
		fieldsPanel.add(buyerContactPositionPanel);

		JPanel parameterPanel = new JPanel();
		parameterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		parameterPanel.add(labelsPanel);
		parameterPanel.add(fieldsPanel);
		parameterPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		return parameterPanel;
	}

	/**
	 * Lays out the Transfer Orders tab with two-row grids, one row for the warehouse address type
	 * and one for the warehouse contact position.
	 */
	private JPanel setupTransferOrderPanel()
	{
		warehouseTransferOrderAddressType.setEditable(true);
		warehouseTransferOrderAddressType.setBackground(Color.white);
		warehouseTransferOrderAddressType.setFont(warehouseTransferOrderAddressType.getFont().deriveFont(Font.PLAIN));
		warehouseTransferOrderAddressType.setStrict(true);

		warehouseTransferOrderContactPosition.setEditable(true);
		warehouseTransferOrderContactPosition.setBackground(Color.white);
		warehouseTransferOrderContactPosition.setFont(warehouseTransferOrderContactPosition.getFont().deriveFont(Font.PLAIN));
		warehouseTransferOrderContactPosition.setStrict(true);

		JPanel warehouseAddressTypePanel = new JPanel();
		warehouseAddressTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		warehouseAddressTypePanel.add(warehouseTransferOrderAddressType);

		JPanel warehouseContactPositionPanel = new JPanel();
		warehouseContactPositionPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		warehouseContactPositionPanel.add(warehouseTransferOrderContactPosition);

		/*
		 * Create the label column
		 */
		JPanel labelsPanel = new JPanel();
		labelsPanel.setLayout(new GridLayout(2, 0, 0, 7));

		labelsPanel.add(new JLabel("Warehouse address type: "));
		labelsPanel.add(new JLabel("Warehouse contact position: "));

		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new GridLayout(2, 0, 0, 3));

		fieldsPanel.add(warehouseAddressTypePanel);
		fieldsPanel.add(warehouseContactPositionPanel);

		JPanel parameterPanel = new JPanel();
		parameterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		parameterPanel.add(labelsPanel);
		parameterPanel.add(fieldsPanel);
		parameterPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		return parameterPanel;
	}

	/**
	 * Lays out the EDI Transmissions tab as two titled groups stacked with a 5-pixel strut: an FTP
	 * group of three rows and an Email group of two rows, each with its own label and field grids.
	 */
	private JPanel setupLCBTransmissionPanel()
	{
		JPanel ftpHostnamePanel = new JPanel();
		ftpHostnamePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		ftpHostnamePanel.add(ftpHostname);

		JPanel ftpUsernamePanel = new JPanel();
		ftpUsernamePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		ftpUsernamePanel.add(ftpUsername);

		JPanel ftpPasswordPanel = new JPanel();
		ftpPasswordPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		ftpPasswordPanel.add(ftpPassword);

		JPanel LCBEmailAddressPanel = new JPanel();
		LCBEmailAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		LCBEmailAddressPanel.add(LCBEmailAddress);

		JPanel CCEmailAddressPanel = new JPanel();
		CCEmailAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		CCEmailAddressPanel.add(CCEmailAddress);

		/*
		 * Create the FTP label column
		 */
		JPanel ftpParameterLabels = new JPanel();
		// Only the FTP grids carry the Mac look and feel check (gaps 10 and 0 instead of 7 and 3);
		// the email grids use fixed gaps of 8 and 2 on every platform.
		if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
			ftpParameterLabels.setLayout(new GridLayout(3, 0, 0, 10));
		else
			ftpParameterLabels.setLayout(new GridLayout(3, 0, 0, 7));

		ftpParameterLabels.add(new JLabel("FTP hostname: "));
		ftpParameterLabels.add(new JLabel("FTP username: "));
		ftpParameterLabels.add(new JLabel("FTP password: "));

		/*
		 * Create the FTP field column
		 */
		JPanel ftpParameterFields = new JPanel();
		if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
			ftpParameterFields.setLayout(new GridLayout(3, 0, 0, 0));
		else
			ftpParameterFields.setLayout(new GridLayout(3, 0, 0, 3));

		ftpParameterFields.add(ftpHostnamePanel);
		ftpParameterFields.add(ftpUsernamePanel);
		ftpParameterFields.add(ftpPasswordPanel);

		/*
		 * Create the e-mail label column
		 */
		JPanel emailParameterLabels = new JPanel();
		emailParameterLabels.setLayout(new GridLayout(2, 0, 0, 8));

		emailParameterLabels.add(new JLabel("To email address: "));
		emailParameterLabels.add(new JLabel("CC email address: "));

		/*
		 * Create the e-mail field column
		 */
		JPanel emailParameterFields = new JPanel();
		emailParameterFields.setLayout(new GridLayout(2, 0, 0, 2));

		emailParameterFields.add(LCBEmailAddressPanel);
		emailParameterFields.add(CCEmailAddressPanel);

		JPanel ftpParameterPanel = new JPanel();
		ftpParameterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		ftpParameterPanel.add(ftpParameterLabels);
		ftpParameterPanel.add(ftpParameterFields);
		// Both group borders take their title colour and font from Params, and the inner 5-pixel
		// empty border keeps the fields off the titled line.
		TitledBorder ftpParameterTitleBorder = new TitledBorder(" FTP ");
		ftpParameterTitleBorder.setTitleColor(Params.titleColour);
		ftpParameterTitleBorder.setTitleFont(Params.titleFont);
		ftpParameterPanel.setBorder(new CompoundBorder(ftpParameterTitleBorder, new EmptyBorder(5, 5, 5, 5)));


		JPanel emailParameterPanel = new JPanel();
		emailParameterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		emailParameterPanel.add(emailParameterLabels);
		emailParameterPanel.add(emailParameterFields);
		TitledBorder emailParameterTitleBorder = new TitledBorder(" Email ");
		emailParameterTitleBorder.setTitleColor(Params.titleColour);
		emailParameterTitleBorder.setTitleFont(Params.titleFont);
		emailParameterPanel.setBorder(new CompoundBorder(emailParameterTitleBorder, new EmptyBorder(5, 5, 5, 5)));

		/*
		 * Assemble everything
		 */
		Box workBox = Box.createVerticalBox();
		// Each group sits alone in a horizontal box before going into the vertical box, so the
		// groups stack one above the other.
		Box ftpBox = Box.createHorizontalBox();
		Box emailBox = Box.createHorizontalBox();

		ftpBox.add(ftpParameterPanel);
		emailBox.add(emailParameterPanel);

		workBox.add(ftpBox);
		workBox.add(Box.createVerticalStrut(5));
		workBox.add(emailBox);

		JPanel parameterPanel = new JPanel();
		parameterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		parameterPanel.add(workBox);
		parameterPanel.setBorder(new EmptyBorder(5, 10, 5, 10));

		return parameterPanel;
	}

	/**
	 * Lays out the Reserve Accounts tab: on the left a four-row grid, the reserve address details
	 * and a two-row grid stacked vertically; on the right a titled rent section with the half-rate
	 * volume field above the reserveAccountRent table.
	 */
	private JPanel setupReserveAccountPanel()
	{
		reservePriceList.setEditable(true);
		reservePriceList.setBackground(Color.white);
		reservePriceList.setFont(reservePriceList.getFont().deriveFont(Font.PLAIN));
		reservePriceList.setStrict(true);

		reserveAddressType.setEditable(true);
		reserveAddressType.setBackground(Color.white);
		reserveAddressType.setFont(reserveAddressType.getFont().deriveFont(Font.PLAIN));
		reserveAddressType.setStrict(true);

		reserveAccountReportContactPosition.setEditable(true);
		reserveAccountReportContactPosition.setBackground(Color.white);
		reserveAccountReportContactPosition.setFont(reserveAccountReportContactPosition.getFont().deriveFont(Font.PLAIN));
		reserveAccountReportContactPosition.setStrict(true);

		/*
		 * >>>>>>>>> Start general details <<<<<<<<<<<<
		 */
		JPanel reserveSONumberCodePanel = new JPanel();
		reserveSONumberCodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		reserveSONumberCodePanel.add(reserveSONumberCode);

		JPanel reserveTONumberCodePanel = new JPanel();
		reserveTONumberCodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		reserveTONumberCodePanel.add(reserveTONumberCode);

		JPanel reservePriceListPanel = new JPanel();
		reservePriceListPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		reservePriceListPanel.add(reservePriceList);

		JPanel reserveAddressTypePanel = new JPanel();
		reserveAddressTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		reserveAddressTypePanel.add(reserveAddressType);

		JPanel reserveAccountRentPerCasePanel = new JPanel();
		reserveAccountRentPerCasePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		reserveAccountRentPerCasePanel.add(reserveAccountRentPerCase);
		reserveAccountRentPerCasePanel.add(new JLabel(" Per case per quarter"));

		JPanel reserveAccountReportContactPositionPanel = new JPanel();
		reserveAccountReportContactPositionPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		reserveAccountReportContactPositionPanel.add(reserveAccountReportContactPosition);

		JPanel reserveAccountReportCCEmailAddressPanel = new JPanel();
		reserveAccountReportCCEmailAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		reserveAccountReportCCEmailAddressPanel.add(reserveAccountReportCCEmailAddress);

		/*
		 * Create the top label column
		 */
		JPanel labelsPanel1 = new JPanel();
		// The top grid has four rows in the order sales order code, transfer order code, price
		// list, main address type, and its field grid below must keep the same order.
		labelsPanel1.setLayout(new GridLayout(4, 0, 0, 7));

		labelsPanel1.add(new JLabel("Sales order number code: "));
		labelsPanel1.add(new JLabel("Transfer order number code: "));
		labelsPanel1.add(new JLabel("Price list: "));
		labelsPanel1.add(new JLabel("Main address type: "));

		/*
		 * Create the top fields column
		 */
		JPanel fieldsPanel1 = new JPanel();
		fieldsPanel1.setLayout(new GridLayout(4, 0, 0, 3));

		fieldsPanel1.add(reserveSONumberCodePanel);
		fieldsPanel1.add(reserveTONumberCodePanel);
		fieldsPanel1.add(reservePriceListPanel);
		fieldsPanel1.add(reserveAddressTypePanel);

		/*
		 * Create the bottom label column
		 */
		JPanel labelsPanel2 = new JPanel();
		labelsPanel2.setLayout(new GridLayout(2, 0, 0, 7));
		labelsPanel2.add(new JLabel("Report contact position: "));
		labelsPanel2.add(new JLabel("Report CC email address: "));
		// The bottom label column gets extra right padding, 22 pixels under the Mac look and feel
		// and 12 otherwise; this padding is the only platform-dependent spacing on this tab.
		if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
			labelsPanel2.setBorder(new EmptyBorder(0, 0, 0, 22));
		else
			labelsPanel2.setBorder(new EmptyBorder(0, 0, 0, 12));

		/*
		 * Create the bottom fields column
		 */
		JPanel fieldsPanel2 = new JPanel();
		fieldsPanel2.setLayout(new GridLayout(2, 0, 0, 3));

		fieldsPanel2.add(reserveAccountReportContactPositionPanel);
		fieldsPanel2.add(reserveAccountReportCCEmailAddressPanel);

		/*
		 * Top and bottom panels
		 */
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		topPanel.add(labelsPanel1);
		topPanel.add(fieldsPanel1);

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		bottomPanel.add(labelsPanel2);
		bottomPanel.add(fieldsPanel2);

		/*
		 * Create the address details with the work area
		 */
		Box detailsBox = Box.createVerticalBox();
		detailsBox.add(topPanel);
		detailsBox.add(Box.createVerticalStrut(5));
		detailsBox.add(reserveAddress);
		detailsBox.add(Box.createVerticalStrut(5));
		detailsBox.add(bottomPanel);

		JPanel leftPanel = new JPanel();
		// Placing the box at NORTH of a BorderLayout keeps it at its preferred height at the top
		// instead of stretching it to the tab's height.
		leftPanel.setLayout(new BorderLayout(0, 0));
		leftPanel.add(detailsBox, BorderLayout.NORTH);
		leftPanel.setBorder(new EmptyBorder(0, 0, 0, 5));

		/*
		 * Create the Reserve Account rent panel
		 */
		JPanel halfRateVolumePanel = new JPanel();
		// The 4-pixel horizontal gap separates the volume field from its unit label.
		halfRateVolumePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
		halfRateVolumePanel.add(reserveAccountHalfRateVolume);
		halfRateVolumePanel.add(new JLabel("Litre(s)"));

		JPanel labelsPanel = new JPanel();
		labelsPanel.setLayout(new GridLayout(1, 0, 0, 7));
		labelsPanel.add(new JLabel("Half rate charged for case volumes <=: "));

		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new GridLayout(1, 0, 0, 0));
		fieldsPanel.add(halfRateVolumePanel);

		JPanel reserveAccountRentDetailsPanel = new JPanel();
		reserveAccountRentDetailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		reserveAccountRentDetailsPanel.add(labelsPanel);
		reserveAccountRentDetailsPanel.add(fieldsPanel);

		JPanel reserveAccountRentPanel = new JPanel();
		// The details row takes NORTH at its preferred height, and reserveAccountRent takes CENTER
		// with all remaining space and a 10-pixel gap between the two.
		reserveAccountRentPanel.setLayout(new BorderLayout(0, 10));
		reserveAccountRentPanel.add(reserveAccountRentDetailsPanel, BorderLayout.NORTH);
		reserveAccountRentPanel.add(reserveAccountRent, BorderLayout.CENTER);
		TitledBorder reserveAccountRentBorder = new TitledBorder(" Rent per Case per Qtr ");
		reserveAccountRentBorder.setTitleColor(Params.titleColour);
		reserveAccountRentBorder.setTitleFont(Params.titleFont);
		reserveAccountRentPanel.setBorder(new CompoundBorder(reserveAccountRentBorder, new EmptyBorder(5, 5, 5, 5)));

		/*
		 * Add to main panel
		 */
		JPanel detailsPanel = new JPanel();
		// The left column keeps its preferred width at WEST, the rent section fills the rest at
		// CENTER, and the two are 10 pixels apart.
		detailsPanel.setLayout(new BorderLayout(10, 0));
		detailsPanel.add(leftPanel, BorderLayout.WEST);
		detailsPanel.add(reserveAccountRentPanel, BorderLayout.CENTER);
		detailsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		return detailsPanel;
	}

	/**
	 * Wraps allocationCustomerShare in its own inner tabbed pane with a single Customer Share tab,
	 * placed inside the outer Allocations tab.
	 */
	private JPanel setupAllocationsPanel()
	{
		JTabbedPane allocationsPane = new JTabbedPane();
		allocationsPane.add("Customer Share", allocationCustomerShare);

		JPanel allocationsPanel = new JPanel();
		allocationsPanel.setLayout(new BorderLayout(0, 10));
		allocationsPanel.add(allocationsPane, BorderLayout.CENTER);
		allocationsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		return allocationsPanel;
	}

	/**
	 * Linear search from index 0 that returns the ID paired with the first code equal to the
	 * argument, or 0 when none matches. Because index 0 holds the blank entry, "" also gives 0;
	 * for example, with codes ["", "A", "B"] and IDs [0, 3, 5], "B" gives 5 and "C" gives 0. The
	 * argument must not be null, since equals is called on it.
	 */
	private int getPriceListID(String priceListCode)
	{
		int priceListID = 0;
		for (int i = 0; i < priceListCodes.size(); i++)
		{
			if (priceListCode.equals(priceListCodes.elementAt(i)))
			{
				priceListID = priceListIDs.elementAt(i).intValue();
				break;
			}
		}

		return priceListID;
	}

	/**
	 * Returns the code paired with the first matching ID, or "" when the ID is absent. For
	 * example, a stored ID of 7 that no longer exists in tblPriceList gives "", so find() shows
	 * the blank entry for it.
	 */
	private String getPriceListCode(int priceListID)
	{
		String priceListCode = "";
		for (int i = 0; i < priceListIDs.size(); i++)
		{
			if (priceListID == priceListIDs.elementAt(i).intValue())
			{
				priceListCode = priceListCodes.elementAt(i);
				break;
			}
		}

		return priceListCode;
	}

	/**
	 * Reloads both price list vectors from tblPriceList and gives the code list to both price list
	 * combos. If the query throws, the vectors keep only the blank entry and the combos are not
	 * given the new list, because the exception leaves before setDataList runs.
	 */
	private void getPriceLists() throws Exception
	{
		priceListIDs.removeAllElements();
		priceListCodes.removeAllElements();
		priceListIDs.addElement(new Integer(0));
		priceListCodes.addElement("");

		String query = " select ID,"
				+ "	 Code"
				+ " from"
				+ "	 tblPriceList"
				+ " order by Code";
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			while (resultSet.next())
			{
				int priceListID = resultSet.getInt(1);
				String priceListCode = resultSet.getString(2);

				// Codes are trimmed as they are stored, so getPriceListID() compares a combo
				// selection with trimmed codes; a null code is kept as null in its slot so the ID
				// and code lists still line up.
				if (priceListCode != null)
					priceListCode = priceListCode.trim();

				priceListIDs.addElement(new Integer(priceListID));
				priceListCodes.addElement(priceListCode);
			}
			resultSet.close();
		}
		catch (SQLException ex)
		{
			// The SQLException is rethrown as a plain Exception whose message carries the SQL
			// state and vendor error code, which is the text init() shows in its dialog.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// Reset the combo display area
		defaultPriceList.setDataList(priceListCodes);
		// The combo keeps at least 150 pixels of width and always 20 of height: a preferred width
		// of 120 becomes 150, while 180 stays 180.
		int width = (int) defaultPriceList.getPreferredSize().getWidth();
		if (width < 150)
			width = 150;
		defaultPriceList.setPreferredSize(new Dimension(width, 20));

		// The reserve price list combo gets the same list and the same 150-pixel minimum width as
		// the default price list combo.
		reservePriceList.setDataList(priceListCodes);
		width = (int) reservePriceList.getPreferredSize().getWidth();
		if (width < 150)
			width = 150;
		reservePriceList.setPreferredSize(new Dimension(width, 20));
	}

	/**
	 * Returns the warehouse name paired with the first matching ID, or "" when the ID is not in
	 * the list; for example, ID 0 gives the blank entry at index 0.
	 */
	private String getWarehouseName(int warehouseID)
	{
		String warehouseName = "";
		for (int i = 0; i < warehouseIDs.size(); i++)
		{
			if (warehouseID == warehouseIDs.elementAt(i).intValue())
			{
				warehouseName = warehouseNames.elementAt(i);
				break;
			}
		}

		return warehouseName;
	}

	/**
	 * Returns the ID paired with the first warehouse name equal to the argument, or 0 when none
	 * matches; with duplicate names the earliest one in name order wins. The argument must not be
	 * null.
	 */
	private int getWarehouseID(String warehouseName)
	{
		int warehouseID = 0;
		for (int i = 0; i < warehouseNames.size(); i++)
		{
			if (warehouseName.equals(warehouseNames.elementAt(i)))
			{
				warehouseID = warehouseIDs.elementAt(i).intValue();
				break;
			}
		}

		return warehouseID;
	}

	/**
	 * Reloads both warehouse vectors from tblWarehouse with the blank entry first; only
	 * defaultStockWarehouse uses this list, and it gets the same 150-pixel minimum width as the
	 * price list combos.
	 */
	private void getWarehouses() throws Exception
	{
		warehouseIDs.removeAllElements();
		warehouseNames.removeAllElements();
		warehouseIDs.addElement(new Integer(0));
		warehouseNames.addElement("");

		String query = " select ID,"
				+ "	 Name"
				+ " from"
				+ "	 tblWarehouse"
				+ " order by Name";
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			while (resultSet.next())
			{
				int warehouseID = resultSet.getInt(1);
				String warehouseName = resultSet.getString(2);

				if (warehouseName != null)
					warehouseName = warehouseName.trim();

				warehouseIDs.addElement(new Integer(warehouseID));
				warehouseNames.addElement(warehouseName);
			}
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// Reset the combo display area
		defaultStockWarehouse.setDataList(warehouseNames);
		int width = (int) defaultStockWarehouse.getPreferredSize().getWidth();
		if (width < 150)
			width = 150;
		defaultStockWarehouse.setPreferredSize(new Dimension(width, 20));
	}

	/**
	 * Returns the address type name for an ID, or "" when the ID is not loaded, which makes the
	 * matching combo show its blank entry.
	 */
	private String getAddressTypeName(int addressTypeID)
	{
		String addressTypeName = "";
		for (int i = 0; i < addressTypeIDs.size(); i++)
		{
			if (addressTypeID == addressTypeIDs.elementAt(i).intValue())
			{
				addressTypeName = addressTypeNames.elementAt(i);
				break;
			}
		}

		return addressTypeName;
	}

	/**
	 * Returns the ID of the first address type whose name equals the argument, or 0 when none
	 * matches, so a blank selection saves as 0.
	 */
	private int getAddressTypeID(String addressTypeName)
	{
		int addressTypeID = 0;
		for (int i = 0; i < addressTypeNames.size(); i++)
		{
			if (addressTypeName.equals(addressTypeNames.elementAt(i)))
			{
				addressTypeID = addressTypeIDs.elementAt(i).intValue();
				break;
			}
		}

		return addressTypeID;
	}

	/**
	 * Reloads both address type vectors from tblAddressType and passes the name list to all seven
	 * address type combos.
	 */
	private void getAddressTypes() throws Exception
	{
		addressTypeIDs.removeAllElements();
		addressTypeNames.removeAllElements();
		addressTypeIDs.addElement(new Integer(0));
		addressTypeNames.addElement("");

		String query = " select ID,"
				+ "	 Name"
				+ " from"
				+ "	 tblAddressType"
				+ " order by Name";
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			while (resultSet.next())
			{
				int addressTypeID = resultSet.getInt(1);
				String addressTypeName = resultSet.getString(2);

				if (addressTypeName != null)
					addressTypeName = addressTypeName.trim();

				addressTypeIDs.addElement(new Integer(addressTypeID));
				addressTypeNames.addElement(addressTypeName);
			}
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// Reset the combo display area
		supplierPurchaseOrderAddressType.setDataList(addressTypeNames);
		warehousePurchaseOrderAddressType.setDataList(addressTypeNames);
		shippingCoPurchaseOrderAddressType.setDataList(addressTypeNames);
		warehouseSalesOrderAddressType.setDataList(addressTypeNames);
		customerSalesOrderAddressType.setDataList(addressTypeNames);
		warehouseTransferOrderAddressType.setDataList(addressTypeNames);
		reserveAddressType.setDataList(addressTypeNames);

		// Reset the combo display area
		supplierPurchaseOrderAddressType.setPreferredSize(new Dimension((int) supplierPurchaseOrderAddressType.getPreferredSize().getWidth(), 20));
		warehousePurchaseOrderAddressType.setPreferredSize(new Dimension((int) warehousePurchaseOrderAddressType.getPreferredSize().getWidth(), 20));
		shippingCoPurchaseOrderAddressType.setPreferredSize(new Dimension((int) shippingCoPurchaseOrderAddressType.getPreferredSize().getWidth(), 20));
		warehouseSalesOrderAddressType.setPreferredSize(new Dimension((int) warehouseSalesOrderAddressType.getPreferredSize().getWidth(), 20));
		customerSalesOrderAddressType.setPreferredSize(new Dimension((int) customerSalesOrderAddressType.getPreferredSize().getWidth(), 20));
		warehouseTransferOrderAddressType.setPreferredSize(new Dimension((int) warehouseTransferOrderAddressType.getPreferredSize().getWidth(), 20));
		reserveAddressType.setPreferredSize(new Dimension((int) reserveAddressType.getPreferredSize().getWidth(), 20));
	}

	/**
	 * Returns the contact position name for an ID, or "" when the ID is not loaded.
	 */
	private String getContactPositionName(int contactPositionID)
	{
		String contactPositionName = "";
		for (int i = 0; i < contactPositionIDs.size(); i++)
		{
			if (contactPositionID == contactPositionIDs.elementAt(i).intValue())
			{
				contactPositionName = contactPositionNames.elementAt(i);
				break;
			}
		}

		return contactPositionName;
	}

	/**
	 * Returns the ID of the first contact position whose name equals the argument, or 0 when none
	 * matches.
	 */
	private int getContactPositionID(String contactPositionName)
	{
		int contactPositionID = 0;
		for (int i = 0; i < contactPositionNames.size(); i++)
		{
			if (contactPositionName.equals(contactPositionNames.elementAt(i)))
			{
				contactPositionID = contactPositionIDs.elementAt(i).intValue();
				break;
			}
		}

		return contactPositionID;
	}

	/**
	 * Reloads both contact position vectors from tblContactPosition and passes the name list to
	 * the four contact position combos, which keep their own width with a height of 20.
	 */
	private void getContactPositions() throws Exception
	{
		contactPositionIDs.removeAllElements();
		contactPositionNames.removeAllElements();
		contactPositionIDs.addElement(new Integer(0));
		contactPositionNames.addElement("");

		String query = " select ID,"
				+ "	 Name"
				+ " from"
				+ "	 tblContactPosition"
				+ " order by Name";
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			while (resultSet.next())
			{
				int contactPositionID = resultSet.getInt(1);
				String contactPositionName = resultSet.getString(2);

				if (contactPositionName != null)
					contactPositionName = contactPositionName.trim();

				contactPositionIDs.addElement(new Integer(contactPositionID));
				contactPositionNames.addElement(contactPositionName);
			}
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// Reset the combo display area
		customerSalesOrderContactPosition.setDataList(contactPositionNames);
		buyerContactPosition.setDataList(contactPositionNames);
		warehouseTransferOrderContactPosition.setDataList(contactPositionNames);
		reserveAccountReportContactPosition.setDataList(contactPositionNames);

		// Reset the combo display area
		customerSalesOrderContactPosition.setPreferredSize(new Dimension((int) customerSalesOrderContactPosition.getPreferredSize().getWidth(), 20));
		buyerContactPosition.setPreferredSize(new Dimension((int) buyerContactPosition.getPreferredSize().getWidth(), 20));
		warehouseTransferOrderContactPosition.setPreferredSize(new Dimension((int) warehouseTransferOrderContactPosition.getPreferredSize().getWidth(), 20));
		reserveAccountReportContactPosition.setPreferredSize(new Dimension((int) reserveAccountReportContactPosition.getPreferredSize().getWidth(), 20));
	}

	private void checkMand() throws Exception
	{
	}

	/**
	 * The order matters: the sub-panels and amount formats are set up first, then the lookup lists
	 * load, and only then does find() run, because find() turns stored IDs into names through
	 * those lists.
	 */
	public void init()
	{
		allocationCustomerShare.init();
		reserveAccountRent.init();

		vatRate.setAmountFormat(Params.percentageFormat);

		reserveAccountRentPerCase.setAmountFormat(Params.GBPAmountFormat);

		// All four loads share one try block, so a failure in one skips the loads after it; for
		// example, if getWarehouses() throws, address types and contact positions are not
		// reloaded. The error dialog is shown and find() still runs, and any ID from an unloaded
		// list then resolves to "".
		try
		{
			getPriceLists();
			getWarehouses();
			getAddressTypes();
			getContactPositions();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}

		find();
		parametersPane.setSelectedIndex(0);

		// Focus goes to the first field of the General tab, which setSelectedIndex(0) has just
		// brought to the front.
		defaultPriceList.requestFocus();
	}

	public void clearFilter()
	{
	}

	/**
	 * Puts every field back to blank. setSelectedIndex(0) relies on the lookup lists having been
	 * loaded, since loading is what places the blank entry at index 0.
	 */
	public void clear()
	{
		defaultPriceList.setSelectedIndex(0);
		defaultStockWarehouse.setSelectedIndex(0);
		postcodeAccessToken.setText("");
		// Any exception from setAmount(null) is ignored so that the remaining fields are still
		// cleared.
		try
		{
			vatRate.setAmount(null);
		}
		catch (Exception ex)
		{
		}

		supplierPurchaseOrderAddressType.setSelectedIndex(0);
		warehousePurchaseOrderAddressType.setSelectedIndex(0);
		warehouseSalesOrderAddressType.setSelectedIndex(0);
		shippingCoPurchaseOrderAddressType.setSelectedIndex(0);
		purchaseOrderPrefix.setText("");

		customerSalesOrderAddressType.setSelectedIndex(0);
		customerSalesOrderContactPosition.setSelectedIndex(0);
		buyerContactPosition.setSelectedIndex(0);

		warehouseTransferOrderAddressType.setSelectedIndex(0);
		warehouseTransferOrderContactPosition.setSelectedIndex(0);

		ftpHostname.setText("");
		ftpUsername.setText("");
		ftpPassword.setText("");

		LCBEmailAddress.setText("");
		CCEmailAddress.setText("");

		reserveSONumberCode.setText("");
		reserveTONumberCode.setText("");

		reservePriceList.setSelectedIndex(0);

		reserveAddressType.setSelectedIndex(0);
		// The address ID and the address sub-panel are reset together, so a later find() or save()
		// does not pair the cleared details with the old ID.
		reserveAddressID = 0;
		reserveAddress.clear();

		try
		{
			reserveAccountRentPerCase.setAmount(null);
		}
		catch (Exception ex)
		{
		}

		try
		{
			reserveAccountHalfRateVolume.setAmount(null);
		}
		catch (Exception ex)
		{
		}

		reserveAccountReportContactPosition.setSelectedIndex(0);
		reserveAccountReportCCEmailAddress.setText("");

		// The sub-panels are cleared too, and foundParameters goes false, so a following find()
		// must succeed before the sub-panels are loaded again.
		allocationCustomerShare.clear();
		reserveAccountRent.clear();

		foundParameters = false;
	}

	/**
	 * Reads row ID 1 into the screen. Each column is read by position, so the select list order
	 * must match the getInt/getString indexes below; here ReserveAddressID is column 24, which
	 * shifts every later column one place compared with modified().
	 */
	public void find()
	{
		foundParameters = false;
		String query = " select DefaultPriceListID, "
				+ "       DefaultStockWarehouseID,"
				+ "	 PostcodeAccessToken,"
				+ "	 VATRate,"
				+ "	 SupplierPurchaseOrderAddressTypeID,"
				+ "	 WarehousePurchaseOrderAddressTypeID,"
				+ "	 WarehouseSalesOrderAddressTypeID,"
				+ "	 ShippingCoPurchaseOrderAddressTypeID, "
				+ "       PurchaseOrderPrefix,"
				+ "	 CustomerSalesOrderAddressTypeID,"
				+ "	 CustomerSalesOrderContactPositionID,"
				+ "	 BuyerContactPositionID,"
				+ "	 WarehouseTransferOrderAddressTypeID,"
				+ "	 WarehouseTransferOrderContactPositionID,"
				+ "	 LCBFTPHostname,"
				+ "	 LCBFTPUsername,"
				+ "	 LCBFTPPassword,"
				+ "	 LCBEmailAddress,"
				+ "	 CCEmailAddress,"
				+ "	 ReserveSONumberCode,"
				+ "	 ReserveTONumberCode,"
				+ "	 ReservePriceListID,"
				+ "	 ReserveAddressTypeID,"
				+ "	 ReserveAddressID,"
				+ "       ReserveAccountRentPerCase,"
				+ "       ReserveAccountHalfRateVolume,"
				+ "       ReserveAccountReportContactPositionID,"
				+ "       ReserveAccountReportCCEmailAddress"
				+ " from"
				+ "	 tblParameters"
				+ " where"
				+ "	 ID = 1";
		try
		{
			// These int locals share their names with the combo fields, so inside this method the
			// combos are reached only through this.; without that prefix the setSelectedItem calls
			// below would not compile.
			int defaultPriceListID, defaultStockWarehouseID, supplierPurchaseOrderAddressType, warehousePurchaseOrderAddressType, warehouseSalesOrderAddressType, shippingCoPurchaseOrderAddressType, customerSalesOrderAddressType, customerSalesOrderContactPosition, buyerContactPosition, warehouseTransferOrderAddressType, warehouseTransferOrderContactPosition, reservePriceListID, reserveAddressTypeID, reserveAccountReportContactPosition;

			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next())
			{
				// JDBC getInt returns 0 for SQL NULL, and 0 maps to the blank entry in each lookup
				// list, so a NULL ID shows as an empty combo.
				defaultPriceListID = resultSet.getInt(1);
				defaultStockWarehouseID = resultSet.getInt(2);
				postcodeAccessToken.setText(resultSet.getString(3));
				// JDBC getFloat also returns 0 for SQL NULL, so a NULL rate shows as 0 rather than
				// as an empty field.
				vatRate.setAmount(resultSet.getFloat(4));
				supplierPurchaseOrderAddressType = resultSet.getInt(5);
				warehousePurchaseOrderAddressType = resultSet.getInt(6);
				warehouseSalesOrderAddressType = resultSet.getInt(7);
				shippingCoPurchaseOrderAddressType = resultSet.getInt(8);
				purchaseOrderPrefix.setText(resultSet.getString(9));

				customerSalesOrderAddressType = resultSet.getInt(10);
				customerSalesOrderContactPosition = resultSet.getInt(11);
				buyerContactPosition = resultSet.getInt(12);

				warehouseTransferOrderAddressType = resultSet.getInt(13);
				warehouseTransferOrderContactPosition = resultSet.getInt(14);

				ftpHostname.setText(resultSet.getString(15));
				ftpUsername.setText(resultSet.getString(16));
				// The password is held in a String local that shadows the JPasswordField field; it
				// is checked for null before trim(), and the field itself is reached through
				// this.ftpPassword.
				String ftpPassword = resultSet.getString(17);

				LCBEmailAddress.setText(resultSet.getString(18));
				CCEmailAddress.setText(resultSet.getString(19));

				reserveSONumberCode.setText(resultSet.getString(20));
				reserveTONumberCode.setText(resultSet.getString(21));

				reservePriceListID = resultSet.getInt(22);

				reserveAddressTypeID = resultSet.getInt(23);
				reserveAddressID = resultSet.getLong(24);
				reserveAccountRentPerCase.setAmount(resultSet.getFloat(25));
				reserveAccountHalfRateVolume.setAmount(resultSet.getFloat(26));
				reserveAccountReportContactPosition = resultSet.getInt(27);
				reserveAccountReportCCEmailAddress.setText(resultSet.getString(28));

				// Remove any leading and trailing white space from text fields
				if (!postcodeAccessToken.getText().equals(""))
					postcodeAccessToken.setText(postcodeAccessToken.getText().trim());
				if (!ftpHostname.getText().equals(""))
					ftpHostname.setText(ftpHostname.getText().trim());
				if (!ftpUsername.getText().equals(""))
					ftpUsername.setText(ftpUsername.getText().trim());
				if ((ftpPassword != null) && (!ftpPassword.equals("")))
					this.ftpPassword.setText(ftpPassword.trim());
				else
					this.ftpPassword.setText("");

				if (!LCBEmailAddress.getText().equals(""))
					LCBEmailAddress.setText(LCBEmailAddress.getText().trim());
				if (!CCEmailAddress.getText().equals(""))
					CCEmailAddress.setText(CCEmailAddress.getText().trim());

				if (!reserveSONumberCode.getText().equals(""))
					reserveSONumberCode.setText(reserveSONumberCode.getText().trim());
				if (!reserveTONumberCode.getText().equals(""))
					reserveTONumberCode.setText(reserveTONumberCode.getText().trim());
				if (!reserveAccountReportCCEmailAddress.getText().equals(""))
					reserveAccountReportCCEmailAddress.setText(reserveAccountReportCCEmailAddress.getText().trim());

				// Set the combo box names
				defaultPriceList.setSelectedItem(getPriceListCode(defaultPriceListID));
				defaultStockWarehouse.setSelectedItem(getWarehouseName(defaultStockWarehouseID));

				this.supplierPurchaseOrderAddressType.setSelectedItem(getAddressTypeName(supplierPurchaseOrderAddressType));
				this.warehousePurchaseOrderAddressType.setSelectedItem(getAddressTypeName(warehousePurchaseOrderAddressType));
				this.warehouseSalesOrderAddressType.setSelectedItem(getAddressTypeName(warehouseSalesOrderAddressType));
				this.shippingCoPurchaseOrderAddressType.setSelectedItem(getAddressTypeName(shippingCoPurchaseOrderAddressType));

				this.customerSalesOrderAddressType.setSelectedItem(getAddressTypeName(customerSalesOrderAddressType));
				this.customerSalesOrderContactPosition.setSelectedItem(getContactPositionName(customerSalesOrderContactPosition));
				this.buyerContactPosition.setSelectedItem(getContactPositionName(buyerContactPosition));

				this.warehouseTransferOrderAddressType.setSelectedItem(getAddressTypeName(warehouseTransferOrderAddressType));
				this.warehouseTransferOrderContactPosition.setSelectedItem(getContactPositionName(warehouseTransferOrderContactPosition));

				reservePriceList.setSelectedItem(getPriceListCode(reservePriceListID));
				reserveAddressType.setSelectedItem(getAddressTypeName(reserveAddressTypeID));
				this.reserveAccountReportContactPosition.setSelectedItem(getContactPositionName(reserveAccountReportContactPosition));

				// Set only once every column has been read and shown; any exception before this
				// line leaves it false.
				foundParameters = true;
			}
			else
			{
				// A missing row clears the screen, and foundParameters stays false so the
				// sub-panels are not loaded.
				clear();
			}

			resultSet.close();
		}
		catch (SQLException ex)
		{
			// On a read failure the screen is cleared before the dialog, so no half-loaded values
			// stay visible.
			clear();
			JOptionPane.showMessageDialog(Params.frame, "Could not read the parameter details\n" + ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		catch (Exception ex)
		{
			clear();
			JOptionPane.showMessageDialog(Params.frame, "Could not read the parameter details\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}

		// The three sub-panels load only when the row was found; reserveAddress uses the ID read
		// above. An error in one skips the ones after it and shows a dialog, but the main fields
		// keep their values and foundParameters stays true.
		if (foundParameters)
		{
			try
			{
				reserveAddress.find(reserveAddressID);
				allocationCustomerShare.find(0L);
				reserveAccountRent.find();
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(Params.frame,	"Could not read the parameter details\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public void add()
	{
	}

	public void delete() throws Exception
	{
	}

	/**
	 * Writes the screen back as row ID 1: it checks whether the row exists, builds SQL literals
	 * from the text fields, saves the reserve address, then runs one insert or update and saves
	 * the two sub-panels. A failure at any step throws and skips the steps after it.
	 */
	public void save() throws Exception
	{
		boolean insert = true;
		String select;

		try
		{
			checkMand();
			select = "select 0 from tblParameters"
					+ " where"
					+ "	 ID = 1";
		}
		catch (Exception me)
		{
			throw me;
		}

		try
		{
			// The existence check picks insert or update: with no row ID 1, insert stays true and
			// the row is created with ID 1 written explicitly; once it exists, every later save
			// updates it.
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", select);
			if (resultSet.next())
				insert = false;

			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// Empty text fields stay Java null, and string concatenation writes a null String as the
		// word null, which SQL reads as NULL; for example, an empty FTP hostname produces
		// LCBFTPHostname = null.
		String postcodeAccessToken = null;
		String ftpHostname = null;
		String ftpUsername = null;
		String ftpPassword = null;
		String LCBEmailAddress = null;
		String CCEmailAddress = null;
		String reserveSONumberCode = null;
		String reserveTONumberCode = null;
		String reserveAccountReportCCEmailAddress = null;
		String purchaseOrderPrefix = null;

		// Screen text is quoted as it stands with no trim, unlike find(), which trims what it
		// reads.
		if (!this.postcodeAccessToken.getText().equals(""))
			postcodeAccessToken = "'" + StringManager.SQLStringFormat(this.postcodeAccessToken.getText()) + "'";
		if (!this.ftpHostname.getText().equals(""))
			ftpHostname = "'" + StringManager.SQLStringFormat(this.ftpHostname.getText()) + "'";
		if (!this.ftpUsername.getText().equals(""))
			ftpUsername = "'" + StringManager.SQLStringFormat(this.ftpUsername.getText()) + "'";
		// The password is turned from the field's char array into a String, then formatted and
		// quoted like the other text values.
		if (this.ftpPassword.getPassword().length > 0)
		{
			ftpPassword = new String(this.ftpPassword.getPassword(), 0, this.ftpPassword.getPassword().length);
			ftpPassword = "'" + StringManager.SQLStringFormat(ftpPassword) + "'";
		}
		if (!this.LCBEmailAddress.getText().equals(""))
			LCBEmailAddress = "'" + StringManager.SQLStringFormat(this.LCBEmailAddress.getText()) + "'";
		if (!this.CCEmailAddress.getText().equals(""))
			CCEmailAddress = "'" + StringManager.SQLStringFormat(this.CCEmailAddress.getText()) + "'";

		if (!this.reserveSONumberCode.getText().equals(""))
			reserveSONumberCode = "'" + StringManager.SQLStringFormat(this.reserveSONumberCode.getText()) + "'";
		if (!this.reserveTONumberCode.getText().equals(""))
			reserveTONumberCode = "'" + StringManager.SQLStringFormat(this.reserveTONumberCode.getText()) + "'";
		if (!this.reserveAccountReportCCEmailAddress.getText().equals(""))
			reserveAccountReportCCEmailAddress = "'" + StringManager.SQLStringFormat(this.reserveAccountReportCCEmailAddress.getText()) + "'";

		if (!this.purchaseOrderPrefix.getText().equals(""))
			purchaseOrderPrefix = "'" + StringManager.SQLStringFormat(this.purchaseOrderPrefix.getText()) + "'";

		String saveStatement = "";

		// Update the reserve account address prior to general parameter details
		try
		{
			// The address is saved before the row because its returned ID is written into
			// ReserveAddressID; if this throws, the parameters row is not written.
			reserveAddressID = reserveAddress.save();
		}
		catch (Exception ex)
		{
			throw ex;
		}

		if (insert)
		{
			// The column list and the values list are matched by position, so a new column must be
			// added at the same place in both; each combo's selected name is turned back into its
			// ID by the lookup methods.
			saveStatement = " insert into tblParameters"
					+ "	(ID,"
					+ "    DefaultPriceListID,"
					+ "    DefaultStockWarehouseID,"
					+ "	 PostcodeAccessToken,"
					+ "	 VATRate,"
					+ "	 SupplierPurchaseOrderAddressTypeID,"
					+ "	 WarehousePurchaseOrderAddressTypeID,"
					+ "	 WarehouseSalesOrderAddressTypeID,"
					+ "	 ShippingCoPurchaseOrderAddressTypeID,"
					+ "    PurchaseOrderPrefix,"
					+ "	 CustomerSalesOrderAddressTypeID,"
					+ "	 CustomerSalesOrderContactPositionID,"
					+ "	 BuyerContactPositionID,"
					+ "	 WarehouseTransferOrderAddressTypeID,"
					+ "	 WarehouseTransferOrderContactPositionID,"
					+ "	 LCBFTPHostname,"
					+ "	 LCBFTPUsername,"
					+ "	 LCBFTPPassword,"
					+ "	 LCBEmailAddress,"
					+ "	 CCEmailAddress,"
					+ "    ReserveSONumberCode,"
					+ "    ReserveTONumberCode,"
					+ "	 ReservePriceListID,"
					+ "	 ReserveAddressTypeID,"
					+ "	 ReserveAddressID,"
					+ "	 ReserveAccountRentPerCase,"
					+ "	 ReserveAccountHalfRateVolume,"
					+ "    ReserveAccountReportContactPositionID,"
					+ "    ReserveAccountReportCCEmailAddress)"
					+ " values"
					+ "	(1,"
					+ getPriceListID((String) defaultPriceList.getSelectedItem()) + ","
					+ getWarehouseID((String) defaultStockWarehouse.getSelectedItem()) + ","
					+ postcodeAccessToken + ","
					+ vatRate.getAmount() + ","
					+ getAddressTypeID((String) supplierPurchaseOrderAddressType.getSelectedItem()) + ","
					+ getAddressTypeID((String) warehousePurchaseOrderAddressType.getSelectedItem()) + ","
					+ getAddressTypeID((String) warehouseSalesOrderAddressType.getSelectedItem()) + ","
					+ getAddressTypeID((String) shippingCoPurchaseOrderAddressType.getSelectedItem()) + ","
					+ purchaseOrderPrefix + ","
					+ getAddressTypeID((String) customerSalesOrderAddressType.getSelectedItem()) + ","
					+ getContactPositionID((String) customerSalesOrderContactPosition.getSelectedItem()) + ","
					+ getContactPositionID((String) buyerContactPosition.getSelectedItem()) + ","
					+ getAddressTypeID((String) warehouseTransferOrderAddressType.getSelectedItem()) + ","
					+ getContactPositionID((String) warehouseTransferOrderContactPosition.getSelectedItem()) + ","
					+ ftpHostname + ","
					+ ftpUsername + ","
					+ ftpPassword + ","
					+ LCBEmailAddress + ","
					+ CCEmailAddress + ","
					+ reserveSONumberCode + ","
					+ reserveTONumberCode + ","
					+ getPriceListID((String) reservePriceList.getSelectedItem()) + ","
					+ getAddressTypeID((String) reserveAddressType.getSelectedItem()) + ","
					+ reserveAddressID + ","
					+ reserveAccountRentPerCase.getAmount() + ","
					+ reserveAccountHalfRateVolume.getAmount() + ","
					+ getContactPositionID((String) reserveAccountReportContactPosition.getSelectedItem()) + ","
					+ reserveAccountReportCCEmailAddress + ")";
		}
		else
		{
			// The update writes every column of row ID 1, including those left blank, which become
			// NULL or 0.
			saveStatement = " update tblParameters set"
					+ "    DefaultPriceListID = " + getPriceListID((String) defaultPriceList.getSelectedItem())
					+ ",        DefaultStockWarehouseID = " + getWarehouseID((String) defaultStockWarehouse.getSelectedItem())
					+ ",	     PostcodeAccessToken = " + postcodeAccessToken
					+ ",	     VATRate = " + vatRate.getAmount()
					+ ",	     SupplierPurchaseOrderAddressTypeID = " + getAddressTypeID((String) supplierPurchaseOrderAddressType.getSelectedItem())
					+ ",	     WarehousePurchaseOrderAddressTypeID = " + getAddressTypeID((String) warehousePurchaseOrderAddressType.getSelectedItem())
					+ ",	     WarehouseSalesOrderAddressTypeID = " + getAddressTypeID((String) warehouseSalesOrderAddressType.getSelectedItem())
					+ ",	     ShippingCoPurchaseOrderAddressTypeID = " + getAddressTypeID((String) shippingCoPurchaseOrderAddressType.getSelectedItem())
					+ ",        PurchaseOrderPrefix = " + purchaseOrderPrefix
					+ ",	     CustomerSalesOrderAddressTypeID = " + getAddressTypeID((String) customerSalesOrderAddressType.getSelectedItem())
					+ ",	     CustomerSalesOrderContactPositionID = " + getContactPositionID((String) customerSalesOrderContactPosition.getSelectedItem())
					+ ",	     BuyerContactPositionID = " + getContactPositionID((String) buyerContactPosition.getSelectedItem())
					+ ",	     WarehouseTransferOrderAddressTypeID = " + getAddressTypeID((String) warehouseTransferOrderAddressType.getSelectedItem())
					+ ",	     WarehouseTransferOrderContactPositionID = " + getContactPositionID((String) warehouseTransferOrderContactPosition.getSelectedItem())
					+ ",	     LCBFTPHostname = " + ftpHostname
					+ ",	     LCBFTPUsername = " + ftpUsername
					+ ",	     LCBFTPPassword = " + ftpPassword
					+ ",	     LCBEmailAddress = " + LCBEmailAddress
					+ ",	     CCEmailAddress = " + CCEmailAddress
					+ ",        ReserveSONumberCode = " + reserveSONumberCode
					+ ",        ReserveTONumberCode = " + reserveTONumberCode
					+ ",	     ReservePriceListID = " + getPriceListID((String) reservePriceList.getSelectedItem())
					+ ",	     ReserveAddressTypeID = " + getAddressTypeID((String) reserveAddressType.getSelectedItem())
					+ ",	     ReserveAddressID = " + reserveAddressID
					+ ",	     ReserveAccountRentPerCase = " + reserveAccountRentPerCase.getAmount()
					+ ",	     ReserveAccountHalfRateVolume = " + reserveAccountHalfRateVolume.getAmount()
					+ ",        ReserveAccountReportContactPositionID = " + getContactPositionID((String) reserveAccountReportContactPosition.getSelectedItem())
					+ ",        ReserveAccountReportCCEmailAddress = " + reserveAccountReportCCEmailAddress
					+ " where"
					+ "	 ID = 1";
		}

		try
		{
			// The sub-panels are saved only after the row statement succeeds; a SQLException from
			// any of the three is rethrown with its state and error code, while other exceptions
			// pass through unchanged.
			DatabaseManager.executeUpdate("db_statement", saveStatement);

			allocationCustomerShare.save(0L);
			reserveAccountRent.save();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

	}

	/**
	 * Compares the screen against a fresh read of row ID 1, not against values kept from find().
	 * Stored text is trimmed, and null becomes "" so that it equals an empty field. Screen text is
	 * compared untrimmed, so a typed leading or trailing space counts as a change. If the row is
	 * missing, the zero and "" defaults are compared, so a blank screen reports no change. Any
	 * read error returns true, so the screen is treated as changed whatever the fields hold.
	 */
	public boolean modified()
	{
		// Every comparison runs even after one finds a difference, so the three sub-panel
		// modified() calls at the end are always made.
		boolean modifiedFlag = false;

		// Store any databases fields when initially read
		int defaultPriceListID = 0;
		int defaultStockWarehouseID = 0;
		String postcodeAccessToken = "";
		float vatRate = 0;
		int supplierPurchaseOrderAddressType = 0;
		int warehousePurchaseOrderAddressType = 0;
		int warehouseSalesOrderAddressType = 0;
		int shippingCoPurchaseOrderAddressType = 0;
		String purchaseOrderPrefix = "";
		int customerSalesOrderAddressType = 0;
		int customerSalesOrderContactPosition = 0;
		int buyerContactPosition = 0;
		int warehouseTransferOrderAddressType = 0;
		int warehouseTransferOrderContactPosition = 0;
		String ftpHostname = "";
		String ftpUsername = "";
		String ftpPassword = "";
		String ftpPwd = "";
		String LCBEmailAddress = "";
		String CCEmailAddress = "";
		String reserveSONumberCode = "";
		String reserveTONumberCode = "";
		int reservePriceListID = 0;
		int reserveAddressTypeID = 0;
		float reserveAccountRentPerCase = 0;
		float reserveAccountHalfRateVolume = 0;
		int reserveAccountReportContactPosition = 0;
		String reserveAccountReportCCEmailAddress = "";

		// The screen password is copied into a String first so it can be compared with the stored
		// one; an empty field leaves it "".
		if (this.ftpPassword.getPassword().length > 0)
			ftpPassword = new String(this.ftpPassword.getPassword(), 0, this.ftpPassword.getPassword().length);

		// This select omits ReserveAddressID, so from column 24 on the indexes are one lower than
		// in find(); for example, ReserveAccountRentPerCase is column 24 here and column 25 there.
		String query = " select DefaultPriceListID,"
				+ "	 DefaultStockWarehouseID,"
				+ "	 PostcodeAccessToken,"
				+ "	 VATRate,"
				+ "	 SupplierPurchaseOrderAddressTypeID,"
				+ "	 WarehousePurchaseOrderAddressTypeID,"
				+ "	 WarehouseSalesOrderAddressTypeID,"
				+ "	 ShippingCoPurchaseOrderAddressTypeID, "
				+ "       PurchaseOrderPrefix,"
				+ "	 CustomerSalesOrderAddressTypeID,"
				+ "	 CustomerSalesOrderContactPositionID,"
				+ "	 BuyerContactPositionID,"
				+ "	 WarehouseTransferOrderAddressTypeID,"
				+ "	 WarehouseTransferOrderContactPositionID,"
				+ "	 LCBFTPHostname,"
				+ "	 LCBFTPUsername,"
				+ "	 LCBFTPPassword,"
				+ "	 LCBEmailAddress,"
				+ "	 CCEmailAddress,"
				+ "       ReserveSONumberCode,"
				+ "       ReserveTONumberCode,"
				+ "       ReservePriceListID,"
				+ "	 ReserveAddressTypeID,"
				+ "       ReserveAccountRentPerCase,"
				+ "       ReserveAccountHalfRateVolume,"
				+ "       ReserveAccountReportContactPositionID,"
				+ "       ReserveAccountReportCCEmailAddress"
				+ " from"
				+ "	 tblParameters"
				+ " where"
				+ "	 ID = 1";
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
			if (resultSet.next())
			{
				defaultPriceListID = resultSet.getInt(1);
				defaultStockWarehouseID = resultSet.getInt(2);
				postcodeAccessToken = resultSet.getString(3);
				vatRate = resultSet.getFloat(4);
				supplierPurchaseOrderAddressType = resultSet.getInt(5);
				warehousePurchaseOrderAddressType = resultSet.getInt(6);
				// JDBC getInt and getFloat give 0 for NULL, matching the defaults a blank screen
				// maps back to.
				warehouseSalesOrderAddressType = resultSet.getInt(7);
				shippingCoPurchaseOrderAddressType = resultSet.getInt(8);
				purchaseOrderPrefix = resultSet.getString(9);
				customerSalesOrderAddressType = resultSet.getInt(10);
				customerSalesOrderContactPosition = resultSet.getInt(11);
				buyerContactPosition = resultSet.getInt(12);
				warehouseTransferOrderAddressType = resultSet.getInt(13);
				warehouseTransferOrderContactPosition = resultSet.getInt(14);
				ftpHostname = resultSet.getString(15);
				ftpUsername = resultSet.getString(16);
				ftpPwd = resultSet.getString(17);
				LCBEmailAddress = resultSet.getString(18);
				CCEmailAddress = resultSet.getString(19);
				reserveSONumberCode = resultSet.getString(20);
				reserveTONumberCode = resultSet.getString(21);
				reservePriceListID = resultSet.getInt(22);
				reserveAddressTypeID = resultSet.getInt(23);
				reserveAccountRentPerCase = resultSet.getFloat(24);
				reserveAccountHalfRateVolume = resultSet.getFloat(25);
				reserveAccountReportContactPosition = resultSet.getInt(26);
				reserveAccountReportCCEmailAddress = resultSet.getString(27);

				if (postcodeAccessToken != null)
					postcodeAccessToken = postcodeAccessToken.trim();
				else
					postcodeAccessToken = "";
				if (ftpHostname != null)
					ftpHostname = ftpHostname.trim();
				else
					ftpHostname = "";
				if (ftpUsername != null)
					ftpUsername = ftpUsername.trim();
				else
					ftpUsername = "";
				if (ftpPwd != null)
					ftpPwd = ftpPwd.trim();
				else
					ftpPwd = "";
				if (LCBEmailAddress != null)
					LCBEmailAddress = LCBEmailAddress.trim();
				else
					LCBEmailAddress = "";
				if (CCEmailAddress != null)
					CCEmailAddress = CCEmailAddress.trim();
				else
					CCEmailAddress = "";
				if (reserveSONumberCode != null)
					reserveSONumberCode = reserveSONumberCode.trim();
				else
					reserveSONumberCode = "";
				if (reserveTONumberCode != null)
					reserveTONumberCode = reserveTONumberCode.trim();
				else
					reserveTONumberCode = "";
				if (reserveAccountReportCCEmailAddress != null)
					reserveAccountReportCCEmailAddress = reserveAccountReportCCEmailAddress.trim();
				else
					reserveAccountReportCCEmailAddress = "";
				if (purchaseOrderPrefix != null)
					purchaseOrderPrefix = purchaseOrderPrefix.trim();
				else
					purchaseOrderPrefix = "";
			}

			resultSet.close();
		}
		catch (SQLException ex)
		{
			return true;
		}
		catch (Exception ex)
		{
			return true;
		}

		// Each ID comparison goes through the selected name and the lookup lists. A stored ID that
		// is missing from its list shows as "" after find(), maps back to 0, and is reported as a
		// change; for example, a stored DefaultPriceListID of 7 against 0.
		if (defaultPriceListID != getPriceListID((String) defaultPriceList.getSelectedItem()))
			modifiedFlag = true;

		if (defaultStockWarehouseID != getWarehouseID((String) defaultStockWarehouse.getSelectedItem()))
			modifiedFlag = true;

		if (!postcodeAccessToken.equals(this.postcodeAccessToken.getText()))
			modifiedFlag = true;

		// The amount is cast to float and compared exactly with the stored float, so any
		// difference in the last float digit counts as a change.
		if (vatRate != (float) this.vatRate.getAmount())
			modifiedFlag = true;

		if (supplierPurchaseOrderAddressType != getAddressTypeID((String) this.supplierPurchaseOrderAddressType.getSelectedItem()))
			modifiedFlag = true;

		if (warehousePurchaseOrderAddressType != getAddressTypeID((String) this.warehousePurchaseOrderAddressType.getSelectedItem()))
			modifiedFlag = true;

		if (warehouseSalesOrderAddressType != getAddressTypeID((String) this.warehouseSalesOrderAddressType.getSelectedItem()))
			modifiedFlag = true;

		if (shippingCoPurchaseOrderAddressType != getAddressTypeID((String) this.shippingCoPurchaseOrderAddressType.getSelectedItem()))
			modifiedFlag = true;

		if (!purchaseOrderPrefix.equals(this.purchaseOrderPrefix.getText()))
			modifiedFlag = true;

		if (customerSalesOrderAddressType != getAddressTypeID((String) this.customerSalesOrderAddressType.getSelectedItem()))
			modifiedFlag = true;

		if (customerSalesOrderContactPosition != getContactPositionID((String) this.customerSalesOrderContactPosition.getSelectedItem()))
			modifiedFlag = true;

		if (buyerContactPosition != getContactPositionID((String) this.buyerContactPosition.getSelectedItem()))
			modifiedFlag = true;

		if (warehouseTransferOrderAddressType != getAddressTypeID((String) this.warehouseTransferOrderAddressType.getSelectedItem()))
			modifiedFlag = true;

		if (warehouseTransferOrderContactPosition != getContactPositionID((String) this.warehouseTransferOrderContactPosition.getSelectedItem()))
			modifiedFlag = true;

		if (!ftpHostname.equals(this.ftpHostname.getText()))
			modifiedFlag = true;

		if (!ftpUsername.equals(this.ftpUsername.getText()))
			modifiedFlag = true;

		// The stored password is trimmed but the screen password is taken as typed, so a trailing
		// space in the field makes the two differ.
		if (!ftpPwd.equals(ftpPassword))
			modifiedFlag = true;

		if (!LCBEmailAddress.equals(this.LCBEmailAddress.getText()))
			modifiedFlag = true;

		if (!CCEmailAddress.equals(this.CCEmailAddress.getText()))
			modifiedFlag = true;

		if (!reserveSONumberCode.equals(this.reserveSONumberCode.getText()))
			modifiedFlag = true;

		if (!reserveTONumberCode.equals(this.reserveTONumberCode.getText()))
			modifiedFlag = true;

		if (reservePriceListID != getPriceListID((String) reservePriceList.getSelectedItem()))
			modifiedFlag = true;

		if (reserveAddressTypeID != getAddressTypeID((String) reserveAddressType.getSelectedItem()))
			modifiedFlag = true;

		if (reserveAccountRentPerCase!= (float) this.reserveAccountRentPerCase.getAmount())
			modifiedFlag = true;

		if (reserveAccountHalfRateVolume != (float) this.reserveAccountHalfRateVolume.getAmount())
			modifiedFlag = true;

		if (reserveAccountReportContactPosition != getContactPositionID((String) this.reserveAccountReportContactPosition.getSelectedItem()))
			modifiedFlag = true;

		if (!reserveAccountReportCCEmailAddress.equals(this.reserveAccountReportCCEmailAddress.getText()))
			modifiedFlag = true;

		// Each sub-panel reports its own changes, and any one of them makes the whole screen count
		// as modified.
		if (reserveAddress.modified())
			modifiedFlag = true;

		if (allocationCustomerShare.modified())
			modifiedFlag = true;

		if (reserveAccountRent.modified())
			modifiedFlag = true;

		return modifiedFlag;
	}
}
