/*
 * Builds the main window's menu bar, tool bar, status bar and a card-layout panel that holds every
 * screen, then sends menu, tool bar and shortcut commands to whichever screen is showing. Each
 * screen is registered under a string key with a title, a help page and a list of allowed actions.
 * navigateTo and showScreen switch the visible card, set the frame title, enable that screen's
 * actions and keep a stack of screen names that Close pops. Commands reach a screen by looking up
 * one of its public methods by name through reflection, such as save, delete, find or modified.
 * After the screen's save or delete returns, the database is committed, or rolled back when that
 * method throws.
 */
package com.welrira.axiom;

import com.welrira.textfields.TextField;
import com.welrira.utils.ClearAllAction;
import com.welrira.utils.CopyAction;
import com.welrira.utils.CutAction;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.PasteAction;
import com.welrira.utils.SaveOutput;
import com.welrira.utils.SelectAllAction;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

/**
 * One instance owns all navigation state, and the constructor's order is fixed. Images load first,
 * then the actions, then the screen registry, which stores those actions. The menus come next
 * because they look up help URLs in the registry, followed by the tool bar, the status bar, the
 * card panel and finally the title screen. Params.frame must already exist when the constructor
 * runs, since showScreen sets its title.
 */
public class Navigation {
	/**
	 * Card container for every screen. Each screen component is added under its applicationScreens
	 * key, and showScreen flips to a card by that same key.
	 */
	private JPanel		navigationPanel = new JPanel();
	private JMenuBar	menuBar = null;
	private JToolBar	toolBar = null;
	private JToolBar	statusBar = null;
	/**
	 * The CardLayout shows one child at a time, chosen by the name the child was added under.
	 * navigationPanel is switched to it in createNavigationPanel.
	 */
	private CardLayout	navigationLayout = new CardLayout();
	/**
	 * Component of the visible screen. It is held as Object because commands reach it only through
	 * reflection, by looking up a public method by name. It is null until the first showScreen
	 * call, and each action method returns early while it is null.
	 */
	private Object		currentScreen = null;
	/**
	 * Registry entry of the visible screen. showScreen sets it together with currentScreen, and
	 * getCurrentApplicationScreen returns it.
	 */
	private ApplicationScreen	currentApplicationScreen = null;
	/**
	 * Key of the visible screen in applicationScreens, for example "User Details", not its frame
	 * title "System Users". showScreen pushes the old value onto screenStack before overwriting
	 * it. screenHelpAction reads it at click time to find that screen's help page.
	 */
	private String		thisScreen = null;
	/**
	 * Names of screens to return to, with the last element on top. navigateTo with addToStack true
	 * resets it to just "Title", and actionClose pops the top entry and shows that screen.
	 */
	private Vector<String>		screenStack = new Vector<String>();
	/**
	 * Maps each screen key to its ApplicationScreen. applicationScreens() fills it once, and
	 * createNavigationPanel, showScreen, setEnabledActions, actionHelp and getScreenHelpURL read
	 * it. Keys must match exactly, including case and spaces.
	 */
	private Hashtable<String, ApplicationScreen>	applicationScreens = new Hashtable<String, ApplicationScreen>();
	/**
	 * Shared Swing actions. One action object backs both a menu item and a tool bar button, so a
	 * single setEnabled call greys out or restores both. setEnabledActions sets their state for
	 * each screen.
	 */
	public AbstractAction	closeAction;
	public AbstractAction	clearAction;
	public AbstractAction	clearFilterAction;
	public AbstractAction	findAction;
	public AbstractAction	saveAction;
	public AbstractAction	printAction;
	public AbstractAction	printPreviewAction;
	public AbstractAction	addAction;
	public AbstractAction	deleteAction;
	public AbstractAction	helpContentsAction;
	public AbstractAction	screenHelpAction;
	public AbstractAction	exportToExcelAction;
	public AbstractAction	chartAction;
	public AbstractAction	emailAction;
	public ClearAllAction	clearAllAction;
	public SelectAllAction	selectAllAction;
	public CutAction		cutAction;
	public CopyAction		copyAction;
	public PasteAction		pasteAction;
	/**
	 * Read-only status bar fields laid out by createStatusBar. setStatus writes to statusMessage;
	 * userId, userType and environment are public so that other code can fill them.
	 */
	public TextField		statusMessage = new TextField();
	public TextField		userId = new TextField();
	public TextField		userType = new TextField();
	public TextField		environment = new TextField();
	
	/**
	 * A single check box created with the field. createSecurityMenu sets its tick from
	 * Params.securityEnabled at menu build time and attaches the listener that turns security on
	 * or off.
	 */
	public JCheckBoxMenuItem
							securityEnabledMenuOption = new JCheckBoxMenuItem("Enable security", false);
	/**
	 * Each element is a three-item Vector: full menu path, menu name and item name.
	 * setMenuItemAccelerator appends one for every item whose shortcut can be configured.
	 * createMenuBar replaces it with an empty Vector before each build.
	 */
	public Vector<Object>	configurableAcceleratorMenuItems = null;
	/**
	 * Uses the same three-item layout as the accelerator list. setMenuItemAccess appends one
	 * element for every item whose access can be granted per user.
	 */
	public Vector<Vector>	configurableAccessMenuItems = null;
	/**
	 * Holds one MenuItemHelpTopic per item passed to setMenuItemHelp: the help page, the menu
	 * name, the item name and the full path.
	 */
	public Vector<MenuItemHelpTopic>
							menuItemHelpTopics = null; 
	
	/**
	 * Handle the navigation implied by the menu selections and tool bar buttons
	 */
	public Navigation () {
		
		/* Load up the images */
		Images.loadImages();
		
		/* Setup the tool bar actions */
		createActions();
		
		/* Setup the application screens */
		applicationScreens();
		
		/* Create the menu bar */
		createMenuBar();
		
		/* Create the tool bar */
		createToolBar();
		
		/* Create the status bar */
		createStatusBar();
		
		/* Create the navigation panel */
		createNavigationPanel();

		/* Show the title panel */
		navigateTo("Title", false);
	}
	
	
	/**
	 * Create the navigation panel
	 */
	private void createNavigationPanel() {
		// The layout must be set before any card is added, because the name passed with each add
		// is how CardLayout later finds the card.
		navigationPanel.setLayout(navigationLayout);
		
		/* Add all of the screens */
		Enumeration	screens = applicationScreens.keys();
		// Hashtable enumeration order is unspecified, so cards are added in no fixed order. This
		// does not matter, because cards are shown by name and not by position.
		while (screens.hasMoreElements()) {
			String screenName = (String)screens.nextElement();
			ApplicationScreen screen = applicationScreens.get(screenName);
			// Every registered screen object must be a Component, otherwise this cast throws
			// ClassCastException while the object is being constructed.
			Component screenObject = (Component)screen.getScreenObject();
			// The card name is the registry key, which is what showScreen passes to
			// navigationLayout.show.
			navigationPanel.add(screenObject, screenName);
		}
	}
	
	
	/**
	 * Create the title screen
	 * 
	 * @return panel
	 */
	private JPanel setupTitleScreen() {

		// Title card content. A label in the BorderLayout centre fills the card with the brand
		// image.
		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new BorderLayout());
		// Chooses the background and image by Params.branding. If Params.branding matches none of
		// the three constants, the panel is returned empty with its default background.
		if (Params.branding == Params.branding_AXIOM_BRANDS) {
			titlePanel.setBackground(Color.white);
			titlePanel.add(new JLabel(Images.titleAxiomBrandsIcon), BorderLayout.CENTER);
		} else if (Params.branding == Params.branding_AXIOM_RESERVE) {
			titlePanel.setBackground(new Color(76, 75, 73));
			titlePanel.add(new JLabel(Images.titleAxiomReserveIcon), BorderLayout.CENTER);
		} else if (Params.branding == Params.branding_AXIOM_AKER) {
			titlePanel.setBackground(Color.white);
			titlePanel.add(new JLabel(Images.titleAkerIcon), BorderLayout.CENTER);
		}
		
		return titlePanel;
	}
	
	
	/**
	 * Create the application screens
	 */
	private void applicationScreens() {

		/* Create the title screen */
		JPanel titlePanel = setupTitleScreen();
		// The action fields are read here, so createActions must already have run, which is why
		// the constructor calls it first. A field that was still null would be stored as null in
		// these arrays. The title screen has no help page and an empty action array, so while it
		// shows, every screen action is disabled except Help topics.
		ApplicationScreen	titleScreen = new ApplicationScreen(titlePanel, Params.applicationTitle,
																null, new AbstractAction[] {});
		// Keys registered here are the names passed to navigateTo, getScreenHelpURL and
		// actionHelp. The constructor's final navigateTo("Title", false) depends on this entry.
		applicationScreens.put("Title", titleScreen);
		
		/* Create the menu accelerators screen */
		ApplicationScreen	menuAcceleratorsScreen = new ApplicationScreen(new MenuAccelerators(), "Menu Accelerators", "MenuAccelerators.html",
																	 new AbstractAction[] {closeAction, saveAction, screenHelpAction});
		// Each screen's action array decides which tool bar buttons and menu items are enabled
		// while that screen shows. To enable an action such as Print on a screen, its action has
		// to appear in that screen's array.
		applicationScreens.put("Menu Accelerators", menuAcceleratorsScreen);
		
		/* Create the user type screen */
		ApplicationScreen	userTypeScreen = new ApplicationScreen(new UserType(), "User Types", "UserType.html",
																	 new AbstractAction[] {closeAction, clearAction, findAction, saveAction,
																	                       addAction, deleteAction, screenHelpAction});
		// User Types allows seven actions: Close, Clear, Find, Save, Add, Delete and screen help.
		// Delete is still subject to the delete-records setting checked in setEnabledActions.
		applicationScreens.put("User Types", userTypeScreen);
		
		/* Create the user details screen */
		ApplicationScreen	userDetailsScreen = new ApplicationScreen(new UserDetails(), "System Users", "UserDetails.html",
				 															new AbstractAction[] {closeAction, clearAction, clearFilterAction,
																                                  findAction, saveAction, addAction, deleteAction,
				 																				  screenHelpAction});
		// The key and the title differ here: menus navigate to "User Details" while the frame
		// shows "System Users". The same split applies to "Parameter Details", "Transfer Orders",
		// "LCB Transmission Files" and "Task Diary".
		applicationScreens.put("User Details", userDetailsScreen);
		
		/* Create the menu access screen */
		ApplicationScreen	menuAccessScreen = new ApplicationScreen(new MenuAccess(), "Menu Access", "MenuAccess.html",
				 															new AbstractAction[] {closeAction, clearAction, findAction,
																                                  saveAction, addAction, deleteAction,
				 																				  screenHelpAction});
		applicationScreens.put("Menu Access", menuAccessScreen);
		
		/* Create the logged on users screen */
		ApplicationScreen	loggedOnUsersScreen = new ApplicationScreen(new LoggedOnUsers(), "Logged On Users", "LoggedOnUsers.html",
																	 new AbstractAction[] {closeAction, clearAction, findAction,
				 																			deleteAction, screenHelpAction});
		applicationScreens.put("Logged On Users", loggedOnUsersScreen);
		
		/* Create the parameter details screen */
		ApplicationScreen	parameterDetailsScreen = new ApplicationScreen(new ParameterDetails(), "System Parameters", "SystemParameters.html",
				 															new AbstractAction[] {closeAction, saveAction, screenHelpAction});
		applicationScreens.put("Parameter Details", parameterDetailsScreen);
		
		/* Create the parameters screen */
		ApplicationScreen	parametersScreen = new ApplicationScreen(new Parameters(), "Parameters", "Parameters.html",
				 									new AbstractAction[] {closeAction, saveAction, screenHelpAction});
		applicationScreens.put("Parameters", parametersScreen);
		
		/* Create the address type screen */
		ApplicationScreen	addressTypeScreen = new ApplicationScreen(new AddressType(), "Address Types", "AddressType.html",
																	new AbstractAction[] {closeAction, saveAction, addAction, 
																						   deleteAction, screenHelpAction});
		applicationScreens.put("Address Types", addressTypeScreen);
		
		/* Create the contact position screen */
		ApplicationScreen	contactPositionScreen = new ApplicationScreen(new ContactPosition(), "Contact Positions", "ContactPosition.html",
																		new AbstractAction[] {closeAction, saveAction, addAction, 
																							   deleteAction, screenHelpAction});
		applicationScreens.put("Contact Positions", contactPositionScreen);
		
		/* Create the customer tier screen */
		ApplicationScreen	customerTiersScreen = new ApplicationScreen(new CustomerTier(), "Customer Tiers", "CustomerTier.html",
				 															new AbstractAction[] {closeAction, saveAction, addAction, 
				 																				  deleteAction, screenHelpAction});
		applicationScreens.put("Customer Tiers", customerTiersScreen);
		
		/* Create the currency screen */
		ApplicationScreen	currencyScreen = new ApplicationScreen(new Currency(), "Currencies", "Currency.html",
																	new AbstractAction[] {closeAction, saveAction, addAction,
																						   deleteAction, screenHelpAction});
		applicationScreens.put("Currencies", currencyScreen);
		
		/* Create the exchange rate screen */
		ApplicationScreen	exchangeRateScreen = new ApplicationScreen(new ExchangeRate(), "Exchange Rates", "ExchangeRate.html",
																	new AbstractAction[] {closeAction, saveAction, addAction,
				 																		   deleteAction, clearFilterAction, screenHelpAction});
		applicationScreens.put("Exchange Rates", exchangeRateScreen);
		
		/* Create the duty screen */
		ApplicationScreen	dutyScreen = new ApplicationScreen(new Duty(), "Duty", "Duty.html",
																	new AbstractAction[] {closeAction, saveAction, addAction,
																						   deleteAction, screenHelpAction});
		applicationScreens.put("Duty", dutyScreen);
		
		/* Create the brand screen */
		ApplicationScreen	brandScreen = new ApplicationScreen(new Brand(), "Brands", "Brand.html",
				 															new AbstractAction[] {closeAction, saveAction, addAction,
				 																				  deleteAction, screenHelpAction});
		applicationScreens.put("Brands", brandScreen);
		
		/* Create the product category screen */
		ApplicationScreen	productCategoryScreen = new ApplicationScreen(new ProductCategory(), "Product Categories", "ProductCategory.html",
																	new AbstractAction[] {closeAction, saveAction, addAction, 
																						   deleteAction, screenHelpAction});
		applicationScreens.put("Product Categories", productCategoryScreen);
		
		/* Create the pos product category screen */
		ApplicationScreen	posProductCategoryScreen = new ApplicationScreen(new POSProductCategory(), "POS Product Categories", "POSProductCategory.html",
																		new AbstractAction[] {closeAction, saveAction, addAction, 
																							   deleteAction, screenHelpAction});
		applicationScreens.put("POS Product Categories", posProductCategoryScreen);
		
		/* Create the listing type screen */
		ApplicationScreen	listingTypeScreen = new ApplicationScreen(new ListingType(), "Listing Types", "ListingType.html",
				 													new AbstractAction[] {closeAction, saveAction, addAction,
				 																		  deleteAction, screenHelpAction});
		applicationScreens.put("Listing Types", listingTypeScreen);
		
		/* Create the standard letter screen */
		ApplicationScreen	standardLetterScreen = new ApplicationScreen(new StandardLetter(), "Standard Letters", "StandardLetter.html",
																	new AbstractAction[] {closeAction, addAction,
																						   deleteAction, screenHelpAction});
		applicationScreens.put("Standard Letters", standardLetterScreen);
		
		/* Create the distribution band rate screen */
		ApplicationScreen	distributionBandRateScreen = new ApplicationScreen(new DistributionBandRate(), "Distribution Band Rates", "DistributionBandRates.html",
																				new AbstractAction[] {closeAction, saveAction, addAction,
																									  deleteAction, screenHelpAction});
		applicationScreens.put("Distribution Band Rates", distributionBandRateScreen);
		
		/* Create the distribution tariff screen */
		ApplicationScreen	distributionTariffScreen = new ApplicationScreen(new DistributionTariff(), "Distribution Tariffs", "DistributionTariff.html",
																				new AbstractAction[] {closeAction, clearAction, clearFilterAction,
																									  findAction, saveAction, addAction,
																									  deleteAction, screenHelpAction});
		applicationScreens.put("Distribution Tariffs", distributionTariffScreen);
		
		/* Create the stock transfer reasons screen */
		ApplicationScreen	stockTransferReasonsScreen = new ApplicationScreen(new StockTransferReason(), "Stock Transfer Reasons", "StockTransferReasons.html",
																				new AbstractAction[] {closeAction, clearAction, clearFilterAction,
																									  findAction, saveAction, addAction,
																									  deleteAction, screenHelpAction});
		applicationScreens.put("Stock Transfer Reasons", stockTransferReasonsScreen);
		
		/* Create the suppliers screen */
		ApplicationScreen	suppliersScreen = new ApplicationScreen(new Suppliers(), "Suppliers", "Suppliers.html",
				 															new AbstractAction[] {closeAction, findAction, addAction,
				 																				  deleteAction, screenHelpAction});
		applicationScreens.put("Suppliers", suppliersScreen);
		
		/* Create the products screen */
		ApplicationScreen	productsScreen = new ApplicationScreen(new Products(), "Products", "Products.html",
				 															new AbstractAction[] {closeAction, findAction, addAction,
				 																				  deleteAction, screenHelpAction});
		applicationScreens.put("Products", productsScreen);
		
		/* Create the product market value screen */
		ApplicationScreen	productMarketValueScreen = new ApplicationScreen(new ProductMarketValue(), "Product Market Value", "ProductMarketValue.html",
				 															new AbstractAction[] {closeAction, clearAction, findAction, saveAction,
																				  									addAction, deleteAction, screenHelpAction});
		applicationScreens.put("Product Market Value", productMarketValueScreen);
		
		/* Create the pos products screen */
		ApplicationScreen	posProductsScreen = new ApplicationScreen(new POSProducts(), "POS Products", "POSProducts.html",
				 															new AbstractAction[] {closeAction, findAction, addAction,
				 																				  deleteAction, screenHelpAction});
		applicationScreens.put("POS Products", posProductsScreen);
		
		/* Create the price lists screen */
		ApplicationScreen	priceListsScreen = new ApplicationScreen(new PriceLists(), "Price Lists", "PriceLists.html",
				 															new AbstractAction[] {closeAction, clearAction, clearFilterAction,
																									  findAction, addAction, deleteAction,
																									  screenHelpAction});
		applicationScreens.put("Price Lists", priceListsScreen);
		
		/* Create the purchase orders screen */
		ApplicationScreen	purchaseOrdersScreen = new ApplicationScreen(new PurchaseOrders(), "Purchase Orders", "PurchaseOrders.html",
				 															new AbstractAction[] {closeAction, findAction, addAction,
				 																				  deleteAction, screenHelpAction});
		applicationScreens.put("Purchase Orders", purchaseOrdersScreen);
		
		/* Create the allocations screen */
		ApplicationScreen	allocationsScreen = new ApplicationScreen(new Allocations(), "Allocations", "allocations.html",
				 													new AbstractAction[] {closeAction, clearFilterAction, screenHelpAction});
		// Allocations lists only Close, Clear filter and screen help, so Find, Save, Add and
		// Delete stay disabled on that screen.
		applicationScreens.put("Allocations", allocationsScreen);
		
		/* Create the shipping companies screen */
		ApplicationScreen	shippingCompaniesScreen = new ApplicationScreen(new ShippingCompanies(), "Shipping Companies", "ShippingCompanies.html",
				 															new AbstractAction[] {closeAction, findAction, addAction,
				 																				  deleteAction, screenHelpAction});
		applicationScreens.put("Shipping Companies", shippingCompaniesScreen);
		
		/* Create the pallet service companies screen */
		ApplicationScreen	palletServiceCompaniesScreen = new ApplicationScreen(new PalletServiceCompanies(), "Pallet Service Companies", "PalletServiceCompanies.html",
				 															new AbstractAction[] {closeAction, findAction, addAction,
				 																				  deleteAction, screenHelpAction});
		applicationScreens.put("Pallet Service Companies", palletServiceCompaniesScreen);
		
		/* Create the couriers screen */
		ApplicationScreen	couriersScreen = new ApplicationScreen(new Couriers(), "Couriers", "Couriers.html",
				 															new AbstractAction[] {closeAction, findAction, addAction,
				 																				  deleteAction, screenHelpAction});
		applicationScreens.put("Couriers", couriersScreen);
		
		/* Create the warehouses screen */
		ApplicationScreen	warehousesScreen = new ApplicationScreen(new Warehouses(), "Warehouses", "Warehouses.html",
				 															new AbstractAction[] {closeAction, findAction, addAction,
				 																				  deleteAction, screenHelpAction});
		applicationScreens.put("Warehouses", warehousesScreen);
		
		/* Create the stock screen */
		ApplicationScreen	stockScreen = new ApplicationScreen(new Stock(), "Stock", "Stock.html",
				 															new AbstractAction[] {closeAction, findAction, 
				 																				  screenHelpAction});
		// Stock allows only Close, Find and screen help, so Save, Add and Delete stay disabled
		// there.
		applicationScreens.put("Stock", stockScreen);
		
		/* Create the pos stock screen */
		ApplicationScreen	posStockScreen = new ApplicationScreen(new POSStock(), "POS Stock", "POSStock.html",
				 															new AbstractAction[] {closeAction, findAction, addAction,
				 																				  deleteAction, saveAction, screenHelpAction});
		applicationScreens.put("POS Stock", posStockScreen);
		
		/* Create the sales orders screen */
		ApplicationScreen	salesOrdersScreen = new ApplicationScreen(new SalesOrders(), "Sales Orders", "SalesOrders.html",
				 															new AbstractAction[] {closeAction, findAction, addAction,
				 																				  deleteAction, screenHelpAction});
		applicationScreens.put("Sales Orders", salesOrdersScreen);
		
		/* Create the transfer orders screen */
		ApplicationScreen	transferOrdersScreen = new ApplicationScreen(new TransferOrders(), "Warehouse Stock Transfers", "WarehouseStockTransfers.html",
				 															new AbstractAction[] {closeAction, findAction, addAction,
				 																				  deleteAction, screenHelpAction});
		applicationScreens.put("Transfer Orders", transferOrdersScreen);
		
		/* Create the LCB Transmission Files screen */
		ApplicationScreen	LCBTransmissionFilesScreen = new ApplicationScreen(new LCBTransmissionFiles(), "Sales Order Transmission Files",
																					"LCBTransmissionFiles.html",
				 															new AbstractAction[] {closeAction, clearFilterAction, clearAction,
				 																				  findAction, deleteAction, screenHelpAction});
		applicationScreens.put("LCB Transmission Files", LCBTransmissionFilesScreen);
		
		/* Create the customers screen */
		ApplicationScreen	customersScreen = new ApplicationScreen(new Customers(), "Customers", "Customers.html",
				 															new AbstractAction[] {closeAction, findAction, addAction,
				 																				  deleteAction, screenHelpAction});
		applicationScreens.put("Customers", customersScreen);
		
		/* Create the national accounts screen */
		ApplicationScreen	nationalAccountsScreen = new ApplicationScreen(new NationalAccounts(), "National Accounts", "NationalAccount.html",
				 															new AbstractAction[] {closeAction, findAction, addAction,
				 																				  deleteAction, screenHelpAction});
		applicationScreens.put("National Accounts", nationalAccountsScreen);
		
		/* Create the tasks screen */
		ApplicationScreen	tasksScreen = new ApplicationScreen(new Tasks(), "Tasks", "Tasks.html",
				 		new AbstractAction[] {closeAction, clearAction, clearFilterAction, findAction, addAction, deleteAction,
				 																				  screenHelpAction});
		applicationScreens.put("Tasks", tasksScreen);
		
		/* Create the task calendar screen */
		ApplicationScreen	taskDiaryScreen = new ApplicationScreen(new TaskDiary(), "Task Calendar", "TaskCalendar.html",
				 		new AbstractAction[] {closeAction, clearFilterAction, findAction, deleteAction, screenHelpAction});
		// Last registration. createNavigationPanel, which the constructor calls later, turns every
		// screen registered here into a card.
		applicationScreens.put("Task Diary", taskDiaryScreen);
	}

	
	/**
	 * Create the actions for the toolbar buttons
	 */
	private void createActions() {

		// Each action is an anonymous AbstractAction whose actionPerformed forwards to one action
		// method of this class. Its name and icon become the menu text and the button icon.
		closeAction	= new AbstractAction("Close", Images.closeIcon) {
			 public void actionPerformed(ActionEvent e) {
				 actionClose();
			 }
		};

		clearAction	= new AbstractAction("Clear", Images.clearIcon) {
			 public void actionPerformed(ActionEvent e) {
				 // Passing true makes Clear ask about unsaved changes first. The navigation that
				 // follows Close passes false instead, because Close has already asked.
				 actionClear(true);
			 }
		};
		
		clearFilterAction = new AbstractAction("Clear filter", Images.clearFilterIcon) {
			 public void actionPerformed(ActionEvent e) {
				 actionClearFilter();
			 }
		};
		
		findAction	= new AbstractAction("Find", Images.findIcon) {
			 public void actionPerformed(ActionEvent e) {
				 actionFind();
			 }
		};
		
		saveAction	= new AbstractAction("Save", Images.saveIcon) {
			 public void actionPerformed(ActionEvent e) {
				 actionSave();
			 }
		};
		
		printAction	= new AbstractAction("Print", Images.printIcon) {
			 public void actionPerformed(ActionEvent e) {
				 actionPrint();
			 }
		};
		
		printPreviewAction	= new AbstractAction("Print preview", Images.previewIcon) {
			 public void actionPerformed(ActionEvent e) {
				 actionPrintPreview();
			 }
		};
		
		addAction	= new AbstractAction("Add record", Images.addIcon) {
			 public void actionPerformed(ActionEvent e) {
				 actionAdd();
			 }
		};
		
		deleteAction	= new AbstractAction("Delete record", Images.deleteIcon) {
			 public void actionPerformed(ActionEvent e) {
				 actionDelete();
			 }
		};
		
		helpContentsAction	= new AbstractAction("Help topics", Images.helpContentsIcon) {
			 public void actionPerformed(ActionEvent e) {
				 // "Contents" is the one value that actionHelp treats as the contents page rather
				 // than as a screen key.
				 actionHelp("Contents");
			 }
		};
		
		screenHelpAction	= new AbstractAction("Help using this screen", Images.screenHelpIcon) {
			 public void actionPerformed(ActionEvent e) {
				 // thisScreen is read when the action fires, not when it is created, so help
				 // always follows the screen showing at that moment.
				 actionHelp(thisScreen);
			 }
		};
		
		exportToExcelAction	= new AbstractAction("Export to Excel", Images.excelIcon) {
			 public void actionPerformed(ActionEvent e) {
				 actionExportToExcel();
			 }
		};
		
		chartAction = new AbstractAction("Chart", Images.chartIcon) {
			 public void actionPerformed(ActionEvent e) {
				 actionChart();
			 }
		};
		
		emailAction = new AbstractAction("Email", Images.emailIcon) {
			 public void actionPerformed(ActionEvent e) {
				 actionEmail();
			 }
		};
		
		// These edit actions come from the utils package. setEnabledActions never touches them, so
		// their enabled state is managed by their own classes.
		cutAction	= new CutAction(Images.cutIcon);
		copyAction	= new CopyAction(Images.copyIcon);
		pasteAction	= new PasteAction(Images.pasteIcon);
		clearAllAction = new ClearAllAction();
		selectAllAction = new SelectAllAction();
	}

	
	/**
	 * Create the menu bar
	 */
	public void createMenuBar() {
		JMenuItem menuItem = null;
		
		/* Initialise vectors */
		configurableAcceleratorMenuItems = new Vector<Object>();
		// Both list vectors are replaced with empty ones before any menu is built, because the
		// set* helpers append to them. The Params setup calls run first, since the builders read
		// Params.menuItemAccelerators and Params.menuItemAccess.
		Params.setupMenuItemAccelerators();
		configurableAccessMenuItems = new Vector<Vector>();
		Params.setupMenuItemAccess();
		// A fresh help-topic list for the same reason: every setMenuItemHelp call during the build
		// appends to it.
		menuItemHelpTopics = new Vector<MenuItemHelpTopic>();

		/* Create the menu bar */
		menuBar = new JMenuBar();
		// Each create method returns a finished menu and records its items in the three lists as
		// it goes. The order of these calls sets the order of entries in those lists; the add
		// calls below set the order on screen.
		JMenu fileMenu = createFileMenu();
		JMenu editMenu = createEditMenu();
		JMenu viewMenu = createViewMenu();
		JMenu setupMenu = createSetupMenu();
		JMenu suppliersMenu = createSuppliersMenu();
		JMenu transportMenu = createTransportMenu();
		JMenu warehouseMenu = createWarehouseMenu();
		JMenu customersMenu = createCustomersMenu();
		JMenu reportsMenu = createReportsMenu();
		JMenu tasksMenu = createTasksMenu();
		JMenu helpMenu = createHelpMenu();
		
		// Under this settings pair, the bar and every top-level menu take the default background
		// of a new JPanel.
		if ((Params.opSystem == Params.OS_WINDOWS) && (Params.applicationLF == Params.WINDOWS_LF)) {
			// A new JPanel supplies the look and feel's default panel background, which is copied
			// onto the bar and all eleven top-level menus.
			JPanel panel = new JPanel();
			Color menuColour = panel.getBackground();
			menuBar.setBackground(menuColour);
			fileMenu.setBackground(menuColour);
			editMenu.setBackground(menuColour);
			viewMenu.setBackground(menuColour);
			setupMenu.setBackground(menuColour);
			suppliersMenu.setBackground(menuColour);
			transportMenu.setBackground(menuColour);
			warehouseMenu.setBackground(menuColour);
			customersMenu.setBackground(menuColour);
			reportsMenu.setBackground(menuColour);
			tasksMenu.setBackground(menuColour);
			helpMenu.setBackground(menuColour);
		}
		
		// Menus appear on the bar from left to right in the order they are added.
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(viewMenu);
		menuBar.add(setupMenu);
		menuBar.add(suppliersMenu);
		menuBar.add(transportMenu);
		menuBar.add(warehouseMenu);
		menuBar.add(customersMenu);
		menuBar.add(reportsMenu);
		menuBar.add(tasksMenu);
		menuBar.add(helpMenu);
	}
	
	
	/**
	 * Create the file menu on the menu bar
	 * 
	 * @return file menu
	 */
	private JMenu createFileMenu() {
		JMenuItem menuItem = null;

		/* File menu */
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic('F');
		fileMenu.setIcon(Images.fileMenuIcon);
		
		// JMenu.add(Action) builds a JMenuItem bound to the action, so the item's text, icon and
		// enabled state follow the action. Shortcuts for these action-based items come from the
		// Mac test below and cannot be configured.
		menuItem = fileMenu.add(clearAction);
		menuItem.setMnemonic('L');
		// When Params.opSystem is OS_MAC and Params.applicationLF is MAC_LF, the platform's menu shortcut
		// modifier from Toolkit is used; otherwise Ctrl is used. The same test chooses shortcuts
		// and some sizes throughout this class. These action-based items are not passed to
		// setMenuItemAccelerator, so their shortcuts cannot be configured.
		if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		} else {
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_MASK));
		}
		
		menuItem = fileMenu.add(clearFilterAction);
		menuItem.setMnemonic('T');
		if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		} else {
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_MASK));
		}
		
		menuItem = fileMenu.add(findAction);
		menuItem.setMnemonic('F');
		if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
		    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		} else {
		    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK));
		}
		
		// Close uses Cmd-W under the Mac look and feel and Shift+Escape elsewhere, rather than a
		// letter shortcut like the items above.
		menuItem = fileMenu.add(closeAction);
		menuItem.setMnemonic('C');
		if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
		    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		} else {
		    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, InputEvent.SHIFT_MASK));
		}
		
		/* Separator */
		fileMenu.add(new JSeparator());
		
		menuItem = fileMenu.add(saveAction);
		menuItem.setMnemonic('S');
		if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
		    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		} else {
		    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));
		}
		
		menuItem = fileMenu.add(printAction);
		menuItem.setMnemonic('P');
		if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		} else {
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK));
		}
		
		menuItem = fileMenu.add(printPreviewAction);
		// Print preview gets a mnemonic but no accelerator.
		menuItem.setMnemonic('W');
		
		/* Separator */
		fileMenu.add(new JSeparator());
		
		/* Add utilities menu  (from configuration) */
		if (Params.enableUtilitiesMenu) {
			// The Utilities submenu exists only when Params.enableUtilitiesMenu is set at build
			// time. Its items record paths that start with "File".
			menuItem = fileMenu.add(createUtilsMenu(fileMenu.getText()));
			
			/* Separator */
			fileMenu.add(new JSeparator());
		}
		
		/* Add database menu */
		menuItem = fileMenu.add(createDatabaseMenu(fileMenu.getText()));
		// menuItem here is the Database submenu itself, as returned by JMenu.add, so the icon goes
		// on the submenu entry.
		menuItem.setIcon(Images.databaseIcon);
		
		/* Separator */
		fileMenu.add(new JSeparator());
		
		// Quit and Exit differ only in text, mnemonic and shortcut (Cmd-Q versus Alt-F4). Both ask
		// a Yes/No question before calling AppExit(true), which also logs the user out and closes
		// the database connections.
		if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
		    menuItem = fileMenu.add("Quit " + Params.applicationTitle);
		    menuItem.setMnemonic('Q');
		    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		    menuItem.addActionListener(new ActionListener() {
		    	public void actionPerformed(ActionEvent event) {
		    		int option = JOptionPane.showConfirmDialog(Params.frame, 
															"Exit " + Params.applicationTitle + "?",
															"Exit",
															JOptionPane.YES_NO_OPTION,
															JOptionPane.QUESTION_MESSAGE);
		    		// Any answer other than Yes, including closing the dialog, leaves the
		    		// application running.
		    		if (option == JOptionPane.YES_OPTION)
		    			AppExit(true);
		    	}
		    });
		} else {
		    menuItem = fileMenu.add("Exit");
		    menuItem.setMnemonic('X');
		    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_MASK));
		    menuItem.addActionListener(new ActionListener() {
		    	public void actionPerformed(ActionEvent event) {
		    		int option = JOptionPane.showConfirmDialog(Params.frame, 
			  				 									"Exit " + Params.applicationTitle + "?",
			  				 									"Exit",
			  				 									JOptionPane.YES_NO_OPTION,
			  				 									JOptionPane.QUESTION_MESSAGE);
		    		if (option == JOptionPane.YES_OPTION)
		    			AppExit(true);
		    	}
		    });
		}
		
		return fileMenu;
	}
	
	
	/**
	 * Create the utilities menu
	 * 
	 * @params parentMenu
	 * @return menu
	 */
	private JMenu createUtilsMenu(String parentMenu) {
		JMenuItem menuItem = null;
		
		// Items in this submenu call the helpers with menu name "Utilities" and parent "File", so
		// the recorded path is, for example, "File|Utilities|Update contact positions".
		JMenu utilsMenu = new JMenu("Utilities");
		utilsMenu.setMnemonic('U');
		
		menuItem = utilsMenu.add("Update contact positions");
		menuItem.setMnemonic('P');
		// The accelerator helper applies any stored shortcut that matches this menu and item name.
		// The access helper then enables or disables the item for the logged-on user. Both record
		// the item's path for the configuration screens.
		setMenuItemAccelerator(menuItem, utilsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, utilsMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each utility starts when its class is constructed. Any exception from the
				// constructor is shown in an error dialog instead of escaping the event handler.
				try {
					new UpdateContactPositions();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		menuItem = utilsMenu.add("Check reserve account stock");
		menuItem.setMnemonic('R');
		setMenuItemAccelerator(menuItem, utilsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, utilsMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new CheckReserveAccountStockLevels();;
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		menuItem = utilsMenu.add("Update product transactions");
		menuItem.setMnemonic('P');
		setMenuItemAccelerator(menuItem, utilsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, utilsMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new UpdateProductTransactions();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		return utilsMenu;
	}
	
	
	/**
	 * Create the database menu
	 * 
	 * @param parentMenu
	 * @return menu
	 */
	private JMenu createDatabaseMenu(String parentMenu) {
		JMenuItem menuItem = null;
		
		JMenu databaseMenu = new JMenu("Database");
		databaseMenu.setMnemonic('D');
		
		menuItem = databaseMenu.add("Export database");
		menuItem.setMnemonic('E');
		setMenuItemAccelerator(menuItem, databaseMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, databaseMenu.getText(), menuItem.getText(), parentMenu);
		// These help topics are fixed file names, not screen lookups, because these items open
		// dialogs rather than registered screens.
		setMenuItemHelp("ExportDatabase.html", databaseMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog is created without a try/catch, so an exception from its constructor
				// propagates out of this listener.
				new ExportDatabaseDialog();
			}
		});
		
		menuItem = databaseMenu.add("Import database");
		menuItem.setMnemonic('I');
		setMenuItemAccelerator(menuItem, databaseMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, databaseMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("ImportDatabase.html", databaseMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ImportDatabaseDialog();
			}
		});
		
		/* Separator */
		databaseMenu.add(new JSeparator());
		
		menuItem = databaseMenu.add("Clear down database");
		menuItem.setMnemonic('C');
		setMenuItemAccelerator(menuItem, databaseMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, databaseMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("DeleteDatabase.html", databaseMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new DeleteDatabaseDialog();
			}
		});
		
		/* Separator */
		databaseMenu.add(new JSeparator());
		
		// The parent passed down is "File|Database", so import items get paths such as
		// "File|Database|Import data|Products".
		menuItem = databaseMenu.add(createImportDataMenu(parentMenu + "|" + databaseMenu.getText()));
		
		return databaseMenu;
	}

	
	/**
	 * Create the import data menu
	 * 
	 * @param parentMenu
	 * @return menu
	 */
	private JMenu createImportDataMenu(String parentMenu) {
		JMenuItem menuItem = null;
		
		JMenu importDataMenu = new JMenu("Import data");
		importDataMenu.setMnemonic('I');
		
		menuItem = importDataMenu.add("Products");
		menuItem.setMnemonic('P');
		setMenuItemAccelerator(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("ImportProducts.html", importDataMenu.getText(), menuItem.getText(), parentMenu);
		// Each import item follows the same pattern: record the item for shortcut, access and
		// help, then construct the importer inside a try that shows any exception as an error
		// dialog.
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new ImportProductsFromExcel();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		menuItem = importDataMenu.add("Suppliers");
		menuItem.setMnemonic('S');
		setMenuItemAccelerator(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("ImportSuppliers.html", importDataMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new ImportSuppliers();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		menuItem = importDataMenu.add("POS Suppliers");
		menuItem.setMnemonic('U');
		setMenuItemAccelerator(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("ImportPOSSuppliers.html", importDataMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new ImportPOSSuppliers();;
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		menuItem = importDataMenu.add("POS Products");
		menuItem.setMnemonic('R');
		setMenuItemAccelerator(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("ImportPOSProducts.html", importDataMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new ImportPOSProducts();;
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		menuItem = importDataMenu.add("Shipping companies");
		menuItem.setMnemonic('H');
		setMenuItemAccelerator(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("ImportShippingCompanies.html", importDataMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new ImportShippingCompanies();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		menuItem = importDataMenu.add("Warehouses");
		menuItem.setMnemonic('W');
		setMenuItemAccelerator(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("ImportWarehouses.html", importDataMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new ImportWarehouses();;
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		menuItem = importDataMenu.add("Wholesale customers");
		menuItem.setMnemonic('H');
		setMenuItemAccelerator(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("ImportWholesaleCustomers.html", importDataMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new ImportWholesaleCustomers();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		menuItem = importDataMenu.add("Customers");
		menuItem.setMnemonic('C');
		setMenuItemAccelerator(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("ImportCustomers.html", importDataMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new ImportCustomers();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		menuItem = importDataMenu.add("Wholesale customer products stocked");
		menuItem.setMnemonic('K');
		setMenuItemAccelerator(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("ImportWholesaleCustomerProductsStocked.html", importDataMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new ImportWholesaleCustomerProductsStocked();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		menuItem = importDataMenu.add("Customer sales reps");
		menuItem.setMnemonic('R');
		setMenuItemAccelerator(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("ImportCustomerSalesReps.html", importDataMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new ImportCustomerSalesReps();;
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		menuItem = importDataMenu.add("Distribution band rate cost");
		menuItem.setMnemonic('C');
		setMenuItemAccelerator(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("ImportDistributionBandRateCost.html", importDataMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Unlike the items around it, this constructor call has no try/catch.
				new ImportDistributionBandRateCost();
			}
		});
		
		menuItem = importDataMenu.add("Master profit & loss");
		menuItem.setMnemonic('F');
		setMenuItemAccelerator(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, importDataMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("ImportMasterProfitAndLoss.html", importDataMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new ImportMasterProfitAndLossFromExcel();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		return importDataMenu;
	}
	
	
	/**
	 * Create the edit menu
	 * 
	 * @return edit menu
	 */
	private JMenu createEditMenu() {
		JMenuItem menuItem = null;
		
		JMenu editMenu = new JMenu("Edit");
		editMenu.setMnemonic('E');
		editMenu.setIcon(Images.editMenuIcon);
		
		// Add and Delete use Cmd or Ctrl with D and E, chosen by the same Mac look and feel test
		// as the File menu.
		menuItem = editMenu.add(addAction);
		menuItem.setMnemonic('D');
		if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		} else {
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_MASK));
		}
		
		menuItem = editMenu.add(deleteAction);
		menuItem.setMnemonic('E');
		if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		} else {
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_MASK));
		}
		
		// Seperator
		editMenu.add(new JSeparator());
		
		// The clear-all, select-all, cut, copy and paste actions get mnemonics only; no
		// accelerator is set for them here.
		menuItem = editMenu.add(clearAllAction);
		menuItem.setMnemonic('L');
		
		menuItem = editMenu.add(selectAllAction);
		menuItem.setMnemonic('A');
		
		// Seperator
		editMenu.add(new JSeparator());
		menuItem = editMenu.add(cutAction);
		menuItem.setMnemonic('T');
		
		menuItem = editMenu.add(copyAction);
		menuItem.setMnemonic('C');
		
		menuItem = editMenu.add(pasteAction);
		menuItem.setMnemonic('P');
		
		// Seperator
		editMenu.add(new JSeparator());
		menuItem											= editMenu.add("Menu shortcuts");
		menuItem.setMnemonic('M');
		// Menu shortcuts is recorded for shortcut configuration and help but is not passed to
		// setMenuItemAccess, so it is always enabled. Its parent is null, which makes its path
		// "Edit|Menu shortcuts".
		setMenuItemAccelerator(menuItem, editMenu.getText(), menuItem.getText(), null);
		// getScreenHelpURL reads applicationScreens, so applicationScreens() must run before
		// createMenuBar, as it does in the constructor.
		setMenuItemHelp(getScreenHelpURL("Menu Accelerators"), editMenu.getText(), menuItem.getText(), null);
		
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				navigateTo("Menu Accelerators", true);
			}
		});
		
		// Evaluated once, when the menu is built. The Change password item exists only if security
		// was on and the user was not SYSTEM at that moment.
		if (Params.securityEnabled && !Params.userID.equals("SYSTEM")) {
			menuItem										= editMenu.add("Change password");
			menuItem.setMnemonic('P');
			setMenuItemAccelerator(menuItem, editMenu.getText(), menuItem.getText(), null);
			setMenuItemHelp("ChangePassword.html", editMenu.getText(), menuItem.getText(), null);
			menuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					changePassword();
				}
			});
		}
		
		return editMenu;
	}
	
	
	/**
	 * Create the view menu
	 * 
	 * @return view menu
	 */
	private JMenu createViewMenu() {
		JMenuItem menuItem = null;
		
		JMenu viewMenu =  new JMenu("View");
		viewMenu.setMnemonic('V');
		viewMenu.setIcon(Images.viewMenuIcon);
		// Refresh only repaints the main frame. Neither View item is recorded for shortcuts,
		// access or help.
		menuItem = viewMenu.add("Refresh");
		menuItem.setMnemonic('F');
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Params.frame.repaint();
			}
		});
		menuItem = viewMenu.add("Log file");
		menuItem.setMnemonic('L');
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
		  		// The log file is opened in the platform's default application. If the file does
		  		// not exist the click does nothing, and a failure to open it is shown as an error.
		  		File logFile = new File(Params.logFilename);
		  		if (logFile.exists()) {
		  			try {
		  				Desktop.getDesktop().open(logFile);
		  			} catch (Exception ex) {
		  				JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		  			}
		  		}
			}
		});
		
		return viewMenu;
	}
	
	
	/**
	 * Create the set up menu
	 * 
	 * @return setup menu
	 */
	private JMenu createSetupMenu() {
		JMenuItem menuItem = null;
		
		JMenu setupMenu = new JMenu("Setup");
		setupMenu.setMnemonic('S');
		setupMenu.setIcon(Images.setupMenuIcon);
		// The security submenu receives "Setup" as its parent, so its items record paths such as
		// "Setup|Security|User types".
		menuItem = setupMenu.add(createSecurityMenu(setupMenu.getText()));
		setupMenu.add(new JSeparator());
		menuItem = setupMenu.add("System configuration");
		menuItem.setMnemonic('C');
		setMenuItemAccelerator(menuItem, setupMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, setupMenu.getText(), menuItem.getText(), null);
		// The system configuration item opens the screen registered as "Parameter Details", and
		// takes its help page from that registry entry.
		setMenuItemHelp(getScreenHelpURL("Parameter Details"), setupMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Parameter Details", true);
			}
		});
		menuItem = setupMenu.add("Parameters");
		menuItem.setMnemonic('P');
		setMenuItemAccelerator(menuItem, setupMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, setupMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("Parameters"), setupMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Parameters", true);
			}
		});
		setupMenu.add(new JSeparator());
		// The three setup submenus also receive "Setup" as parent, for example
		// "Setup|General|Currencies".
		menuItem = setupMenu.add(createSetupGeneralMenu(setupMenu.getText()));
		menuItem = setupMenu.add(createSetupProductsAndStockMenu(setupMenu.getText()));
		menuItem = setupMenu.add(createSetupSalesOrdersMenu(setupMenu.getText()));
		
		return setupMenu;
	}
	
	
	/**
	 * Create the security menu
	 * 
	 * @param parentMenu
	 * @return security menu
	 */
	private JMenu createSecurityMenu(String parentMenu) {
		JMenuItem menuItem = null;
		
		JMenu securityMenu = new JMenu("Security");
		securityMenu.setMnemonic('S');
		// The tick reflects Params.securityEnabled as it stood when the menu was built.
		securityEnabledMenuOption.setState(Params.securityEnabled);
		securityMenu.add(securityEnabledMenuOption);
		setMenuItemAccelerator(securityEnabledMenuOption, securityMenu.getText(), securityEnabledMenuOption.getText(), parentMenu);
		setMenuItemAccess(securityEnabledMenuOption, securityMenu.getText(), securityEnabledMenuOption.getText(), parentMenu);
		setMenuItemHelp("EnableSecurity.html", securityMenu.getText(), securityEnabledMenuOption.getText(), parentMenu);
		// The listener fires after Swing has toggled the box, so getState returns the newly
		// requested state.
		securityEnabledMenuOption.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				
				// Turning security on requires at least one row in tblUser. Turning it off skips
				// that check and goes straight to Params.setSecurityEnabled(false).
				if (securityEnabledMenuOption.getState()) {
					/* Check there is at least one user before switching security on */
					boolean usersExist = false;
					// Selects a constant for each row; only whether a first row exists matters.
					String users = " select 0 from\t tblUser";
					try {
				 		ResultSet resultSet = DatabaseManager.executeQuery("db_statement", users);
	
				 		if (resultSet.next()) {
				 			usersExist = true;
				 		}
				 		
						resultSet.close();

					} catch (SQLException ex) {
	    				// SQL errors are shown with the message, the SQL state and the vendor
	    				// error code. The return that follows skips Params.setSecurityEnabled.
	    				JOptionPane.showMessageDialog(Params.frame,
	    											  ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
	    											  "Error",
	    											  JOptionPane.ERROR_MESSAGE);
	    				return;
	    			} catch (Exception ex) {
	    				JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	    				return;
	    			}
	    			
	    			/* Bomb out if no users existed */
					if (!usersExist) {
						// With no users, the box is unticked again so that it matches the setting,
						// which has not changed.
						JOptionPane.showMessageDialog(Params.frame, "No users have been setup", "Error", JOptionPane.ERROR_MESSAGE);
						securityEnabledMenuOption.setState(false);
						return;
					}
				}
				
				/* Setup security flag */
				try {
					// Saves the new state through Params. A failure is shown in a dialog, and the
					// box is left as it is.
					Params.setSecurityEnabled(securityEnabledMenuOption.getState());
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		// Each security item opens a registered screen through navigateTo(key, true), which resets
		// the stack so that Close returns to the title screen.
		menuItem = securityMenu.add("User types");
		menuItem.setMnemonic('T');
		setMenuItemAccelerator(menuItem, securityMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, securityMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp(getScreenHelpURL("User Types"), securityMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("User Types", true);
			}
		});
		
		menuItem = securityMenu.add("System users");
		menuItem.setMnemonic('U');
		setMenuItemAccelerator(menuItem, securityMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, securityMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp(getScreenHelpURL("User Details"), securityMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("User Details", true);
			}
		});
		
		menuItem = securityMenu.add("Menu access");
		menuItem.setMnemonic('A');
		setMenuItemAccelerator(menuItem, securityMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, securityMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp(getScreenHelpURL("Menu Access"), securityMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Menu Access", true);
			}
		});
		
		securityMenu.add(new JSeparator());
		
		menuItem = securityMenu.add("Logged on users");
		menuItem.setMnemonic('L');
		setMenuItemAccelerator(menuItem, securityMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, securityMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp(getScreenHelpURL("Logged On Users"), securityMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Logged On Users", true);
			}
		});

		return securityMenu;
	}
	
	
	/**
	 * Create the set up general menu
	 * 
	 * @param parentMenu
	 * @return menu
	 */
	private JMenu createSetupGeneralMenu(String parentMenu) {
		JMenuItem menuItem = null;
		
		// Every General item follows the same four steps: record its shortcut, apply access,
		// record its help page from the screen registry, and navigate to that screen's key.
		JMenu setupGeneralMenu = new JMenu("General");
		setupGeneralMenu.setMnemonic('G');
		menuItem = setupGeneralMenu.add("Address types");
		menuItem.setMnemonic('A');
		setMenuItemAccelerator(menuItem, setupGeneralMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, setupGeneralMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp(getScreenHelpURL("Address Types"), setupGeneralMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Address Types", true);
			}
		});
		
		menuItem = setupGeneralMenu.add("Contact positions");
		menuItem.setMnemonic('P');
		setMenuItemAccelerator(menuItem, setupGeneralMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, setupGeneralMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp(getScreenHelpURL("Contact Positions"), setupGeneralMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Contact Positions", true);
			}
		});
		
		menuItem = setupGeneralMenu.add("Customer tiers");
		menuItem.setMnemonic('T');
		setMenuItemAccelerator(menuItem, setupGeneralMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, setupGeneralMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp(getScreenHelpURL("Customer Tiers"), setupGeneralMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Customer Tiers", true);
			}
		});
		
		menuItem = setupGeneralMenu.add("Currencies");
		menuItem.setMnemonic('U');
		setMenuItemAccelerator(menuItem, setupGeneralMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, setupGeneralMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp(getScreenHelpURL("Currencies"), setupGeneralMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Currencies", true);
			}
		});
		
		menuItem = setupGeneralMenu.add("Exchange rates");
		menuItem.setMnemonic('X');
		setMenuItemAccelerator(menuItem, setupGeneralMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, setupGeneralMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp(getScreenHelpURL("Exchange Rates"), setupGeneralMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Exchange Rates", true);
			}
		});
		
		menuItem = setupGeneralMenu.add("Standard letters");
		menuItem.setMnemonic('L');
		setMenuItemAccelerator(menuItem, setupGeneralMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, setupGeneralMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp(getScreenHelpURL("Standard Letters"), setupGeneralMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Standard Letters", true);
			}
		});

		return setupGeneralMenu;
	}
	
	
	/**
	 * Create the set up products and stock menu
	 * 
	 * @param parentMenu
	 * @return menu
	 */
	private JMenu createSetupProductsAndStockMenu(String parentMenu) {
		JMenuItem menuItem = null;
		
		// Items pass the screen key to both getScreenHelpURL and navigateTo. The key must match
		// applicationScreens exactly, or the help lookup throws while the menu is being built.
		JMenu setupProductsAndStockMenu = new JMenu("Products & Stock");
		setupProductsAndStockMenu.setMnemonic('R');
		menuItem = setupProductsAndStockMenu.add("Duty");
		menuItem.setMnemonic('D');
		setMenuItemAccelerator(menuItem, setupProductsAndStockMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, setupProductsAndStockMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp(getScreenHelpURL("Duty"), setupProductsAndStockMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Duty", true);
			}
		});
		menuItem = setupProductsAndStockMenu.add("Product categories");
		menuItem.setMnemonic('C');
		setMenuItemAccelerator(menuItem, setupProductsAndStockMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, setupProductsAndStockMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp(getScreenHelpURL("Product Categories"), setupProductsAndStockMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Product Categories", true);
			}
		});
		menuItem = setupProductsAndStockMenu.add("POS product categories");
		menuItem.setMnemonic('T');
		setMenuItemAccelerator(menuItem, setupProductsAndStockMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, setupProductsAndStockMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp(getScreenHelpURL("POS Product Categories"), setupProductsAndStockMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("POS Product Categories", true);
			}
		});
		menuItem = setupProductsAndStockMenu.add("Brands");
		menuItem.setMnemonic('B');
		setMenuItemAccelerator(menuItem, setupProductsAndStockMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, setupProductsAndStockMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp(getScreenHelpURL("Brands"), setupProductsAndStockMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Brands", true);
			}
		});
		menuItem = setupProductsAndStockMenu.add("Listing types");
		menuItem.setMnemonic('L');
		setMenuItemAccelerator(menuItem, setupProductsAndStockMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, setupProductsAndStockMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp(getScreenHelpURL("Listing Types"), setupProductsAndStockMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Listing Types", true);
			}
		});
		menuItem = setupProductsAndStockMenu.add("Stock transfer reasons");
		menuItem.setMnemonic('F');
		setMenuItemAccelerator(menuItem, setupProductsAndStockMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, setupProductsAndStockMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp(getScreenHelpURL("Stock Transfer Reasons"), setupProductsAndStockMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Stock Transfer Reasons", true);
			}
		});
		
		return setupProductsAndStockMenu;
	}
	
	
	/**
	 * Create the set up sales orders menu
	 * 
	 * @param parentMenu
	 * @return menu
	 */
	private JMenu createSetupSalesOrdersMenu(String parentMenu) {
		JMenuItem menuItem = null;
		
		JMenu setupSalesOrdersMenu = new JMenu("Sales Orders");
		setupSalesOrdersMenu.setMnemonic('S');
		menuItem = setupSalesOrdersMenu.add("Distribution band rates");
		menuItem.setMnemonic('R');
		setMenuItemAccelerator(menuItem, setupSalesOrdersMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, setupSalesOrdersMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp(getScreenHelpURL("Distribution Band Rates"), setupSalesOrdersMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Distribution Band Rates", true);
			}
		});
		menuItem = setupSalesOrdersMenu.add("Distribution tariffs");
		menuItem.setMnemonic('T');
		setMenuItemAccelerator(menuItem, setupSalesOrdersMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, setupSalesOrdersMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp(getScreenHelpURL("Distribution Tariffs"), setupSalesOrdersMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Distribution Tariffs", true);
			}
		});

		return setupSalesOrdersMenu;
	}
	
	
	/**
	 * Create the suppliers menu 
	 * 
	 * @return supplier menu
	 */
	private JMenu createSuppliersMenu() {
		JMenuItem menuItem = null;
		
		// Top-level menus pass null as the parent, so an item's path is just the menu and the
		// item, for example "Suppliers|Products".
		JMenu suppliersMenu = new JMenu("Suppliers");
		suppliersMenu.setMnemonic('S');
		suppliersMenu.setIcon(Images.suppliersMenuIcon);
		menuItem = suppliersMenu.add("Suppliers");
		menuItem.setMnemonic('U');
		setMenuItemAccelerator(menuItem, suppliersMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, suppliersMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("Suppliers"), suppliersMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Suppliers", true);
			}
		});
		menuItem = suppliersMenu.add("Products");
		menuItem.setMnemonic('R');
		setMenuItemAccelerator(menuItem, suppliersMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, suppliersMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("Products"), suppliersMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Products", true);
			}
		});
		menuItem = suppliersMenu.add("Product Market Value");
		menuItem.setMnemonic('M');
		setMenuItemAccelerator(menuItem, suppliersMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, suppliersMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("Product Market Value"), suppliersMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Product Market Value", true);
			}
		});
		menuItem = suppliersMenu.add("POS Products");
		menuItem.setMnemonic('P');
		setMenuItemAccelerator(menuItem, suppliersMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, suppliersMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("POS Products"), suppliersMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("POS Products", true);
			}
		});
		
		/* Separator */
		suppliersMenu.add(new JSeparator());
		
		menuItem = suppliersMenu.add("Purchase orders");
		menuItem.setMnemonic('O');
		setMenuItemAccelerator(menuItem, suppliersMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, suppliersMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("Purchase Orders"), suppliersMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Purchase Orders", true);
			}
		});
		menuItem = suppliersMenu.add("Allocations");
		menuItem.setMnemonic('A');
		setMenuItemAccelerator(menuItem, suppliersMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, suppliersMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("Allocations"), suppliersMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Allocations", true);
			}
		});

		return suppliersMenu;
	}
	
	
	/**
	 * Create the transport menu
	 * 
	 * @return transport menu
	 */
	private JMenu createTransportMenu() {
		JMenuItem menuItem = null;
		
		JMenu transportMenu = new JMenu("Transport");
		transportMenu.setMnemonic('T');
		transportMenu.setIcon(Images.transportMenuIcon);
		menuItem = transportMenu.add("Shipping companies");
		menuItem.setMnemonic('S');
		setMenuItemAccelerator(menuItem, transportMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, transportMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("Shipping Companies"), transportMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Shipping Companies", true);
			}
		});
		menuItem = transportMenu.add("Pallet service companies");
		menuItem.setMnemonic('P');
		setMenuItemAccelerator(menuItem, transportMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, transportMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("Pallet Service Companies"), transportMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Pallet Service Companies", true);
			}
		});
		menuItem = transportMenu.add("Couriers");
		menuItem.setMnemonic('C');
		setMenuItemAccelerator(menuItem, transportMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, transportMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("Couriers"), transportMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Couriers", true);
			}
		});

		return transportMenu;
	}
	
	
	/**
	 * Create the warehouse menu
	 * 
	 * @return warehouse menu
	 */
	private JMenu createWarehouseMenu() {
		JMenuItem menuItem = null;
		
		JMenu warehouseMenu = new JMenu("Warehouse");
		warehouseMenu.setMnemonic('W');
		warehouseMenu.setIcon(Images.warehouseMenuIcon);
		menuItem = warehouseMenu.add("Warehouses");
		menuItem.setMnemonic('W');
		setMenuItemAccelerator(menuItem, warehouseMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, warehouseMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("Warehouses"), warehouseMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Warehouses", true);
			}
		});
		menuItem = warehouseMenu.add("Stock");
		menuItem.setMnemonic('K');
		setMenuItemAccelerator(menuItem, warehouseMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, warehouseMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("Stock"), warehouseMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Stock", true);
			}
		});
		menuItem = warehouseMenu.add("POS Stock");
		menuItem.setMnemonic('P');
		setMenuItemAccelerator(menuItem, warehouseMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, warehouseMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("POS Stock"), warehouseMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("POS Stock", true);
			}
		});
		
		/* Separator */
		warehouseMenu.add(new JSeparator());
		
		menuItem = warehouseMenu.add("Sales orders");
		menuItem.setMnemonic('S');
		setMenuItemAccelerator(menuItem, warehouseMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, warehouseMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("Sales Orders"), warehouseMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Sales Orders", true);
			}
		});
		
		menuItem = warehouseMenu.add("Warehouse stock transfers");
		menuItem.setMnemonic('T');
		setMenuItemAccelerator(menuItem, warehouseMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, warehouseMenu.getText(), menuItem.getText(), null);
		// The menu text and the screen title say Warehouse stock transfers, but the registry key
		// is "Transfer Orders".
		setMenuItemHelp(getScreenHelpURL("Transfer Orders"), warehouseMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Transfer Orders", true);
			}
		});
		
		/* Separator */
		warehouseMenu.add(new JSeparator());
		
		// This item opens a dialog rather than a screen, so its help page is a fixed file name.
		// The related screen is registered under "LCB Transmission Files".
		menuItem = warehouseMenu.add("Transmit sales orders");
		menuItem.setMnemonic('M');
		setMenuItemAccelerator(menuItem, warehouseMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, warehouseMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp("TransmitSalesOrdersToLCB.html", warehouseMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new TransmitSalesOrdersToLCBDialog();
			}
		});
		
		menuItem = warehouseMenu.add("Sales order transmission files");
		menuItem.setMnemonic('F');
		setMenuItemAccelerator(menuItem, warehouseMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, warehouseMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("LCB Transmission Files"), warehouseMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("LCB Transmission Files", true);
			}
		});
		
		/* Separator */
		warehouseMenu.add(new JSeparator());
		
		// Runs the stock check by constructing CheckWarehouseStock; any exception is shown as an
		// error dialog.
		menuItem = warehouseMenu.add("Check warehouse stock");
		menuItem.setMnemonic('C');
		setMenuItemAccelerator(menuItem, warehouseMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, warehouseMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp("CheckWarehouseStock.html", warehouseMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new CheckWarehouseStock();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		return warehouseMenu;
	}
	
	
	/**
	 * Create the customers menu
	 * 
	 * @return customers menu
	 */
	private JMenu createCustomersMenu() {
		JMenuItem menuItem = null;
		
		JMenu customersMenu = new JMenu("Customers");
		customersMenu.setMnemonic('C');
		customersMenu.setIcon(Images.customersMenuIcon);
		menuItem = customersMenu.add("Customers");
		menuItem.setMnemonic('C');
		setMenuItemAccelerator(menuItem, customersMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, customersMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("Customers"), customersMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Customers", true);
			}
		});
		menuItem = customersMenu.add("National accounts");
		menuItem.setMnemonic('N');
		setMenuItemAccelerator(menuItem, customersMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, customersMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("National Accounts"), customersMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("National Accounts", true);
			}
		});

		/* Separator */
		customersMenu.add(new JSeparator());

		menuItem = customersMenu.add("Price lists");
		menuItem.setMnemonic('P');
		setMenuItemAccelerator(menuItem, customersMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, customersMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("Price Lists"), customersMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Price Lists", true);
			}
		});


		// Opens a dialog; the visible screen and the stack do not change.
		menuItem = customersMenu.add("Import price list data");
		menuItem.setMnemonic('I');
		setMenuItemAccelerator(menuItem, customersMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, customersMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp("ImportPriceListData.html", customersMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ImportPriceListDataDialog();
			}
		});
		
		return customersMenu;
	}
	
	
	/**
	 * Create the reports menu 
	 * 
	 * @return reports menu
	 */
	private JMenu createReportsMenu() {
		JMenuItem menuItem = null;
		
		JMenu reportsMenu = new JMenu("Reports");
		reportsMenu.setMnemonic('R');
		reportsMenu.setIcon(Images.reportsMenuIcon);
		
		// Report submenus receive "Reports" as their parent, giving paths such as
		// "Reports|Stock|Stock valuation".
		menuItem = reportsMenu.add(createSupplierReportsMenu(reportsMenu.getText()));
		
		menuItem = reportsMenu.add(createWarehouseReportsMenu(reportsMenu.getText()));
		
		menuItem = reportsMenu.add(createStockReportsMenu(reportsMenu.getText()));
		
		menuItem = reportsMenu.add(createCustomerReportsMenu(reportsMenu.getText()));
		
		menuItem = reportsMenu.add(createTasksReportsMenu(reportsMenu.getText()));

		return reportsMenu;
	}
	
	
	/**
	 * Create the supplier reports menu
	 * 
	 * @param parentMenu
	 * @return menu
	 */
	private JMenu createSupplierReportsMenu(String parentMenu) {
		JMenuItem menuItem = null;
		
		JMenu supplierReportsMenu = new JMenu("Supplier");
		supplierReportsMenu.setMnemonic('S');
		menuItem = supplierReportsMenu.add("Profit & loss");
		menuItem.setMnemonic('F');
		setMenuItemAccelerator(menuItem, supplierReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, supplierReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("ProfitAndLossReport.html", supplierReportsMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new ExportProfitAndLossReportToExcel();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		menuItem = supplierReportsMenu.add("Supplier sales by month year on year");
		menuItem.setMnemonic('Y');
		setMenuItemAccelerator(menuItem, supplierReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, supplierReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("SupplierSalesByMonthYearOnYearReport.html", supplierReportsMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// These report classes are constructed with the main frame as their owner.
				new ExportSupplierSalesByMonthYearOnYear(Params.frame);
			}
		});
		
		return supplierReportsMenu;
	}
	
	
	/**
	 * Create the warehouse reports menu
	 * 
	 * @param parentMenu
	 * @return menu
	 */
	private JMenu createWarehouseReportsMenu(String parentMenu) {
		JMenuItem menuItem = null;
		
		JMenu warehouseReportsMenu = new JMenu("Warehouse");
		warehouseReportsMenu.setMnemonic('W');
		menuItem = warehouseReportsMenu.add("Back orders");
		menuItem.setMnemonic('B');
		setMenuItemAccelerator(menuItem, warehouseReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, warehouseReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("BackOrdersReport.html", warehouseReportsMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ExportBackOrdersToExcel();
			}
		});
		
		return warehouseReportsMenu;
	}
	
	
	/**
	 * Create the stock reports menu
	 * 
	 * @param parentMenu
	 * @return menu
	 */
	private JMenu createStockReportsMenu(String parentMenu) {
		JMenuItem menuItem = null;
		
		JMenu stockReportsMenu = new JMenu("Stock");
		stockReportsMenu.setMnemonic('S');
		menuItem = stockReportsMenu.add("Reserve account stock");
		menuItem.setMnemonic('R');
		setMenuItemAccelerator(menuItem, stockReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, stockReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("ReserveAccountStockReport.html", stockReportsMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ExportReserveAccountStockToExcel();
			}
		});
		menuItem = stockReportsMenu.add("Stock forecast");
		menuItem.setMnemonic('F');
		setMenuItemAccelerator(menuItem, stockReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, stockReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("StockForecastReport.html", stockReportsMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ExportStockForecastToExcel();
			}
		});
		menuItem = stockReportsMenu.add("Stock valuation");
		menuItem.setMnemonic('V');
		setMenuItemAccelerator(menuItem, stockReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, stockReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("StockValuationReport.html", stockReportsMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ExportStockValuationToExcel();
			}
		});
		
		return stockReportsMenu;
	}
	
	
	/**
	 * Create the customer reports menu
	 * 
	 * @param parentMenu
	 * @return menu
	 */
	private JMenu createCustomerReportsMenu(String parentMenu) {
		JMenuItem menuItem = null;
		
		JMenu customerReportsMenu = new JMenu("Customer");
		customerReportsMenu.setMnemonic('C');
		menuItem = customerReportsMenu.add("Customer sales by month");
		menuItem.setMnemonic('M');
		setMenuItemAccelerator(menuItem, customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("CustomerSalesByMonthReport.html", customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ExportCustomerSalesByMonth(Params.frame);
			}
		});
		menuItem = customerReportsMenu.add("Customer sales by month year on year");
		menuItem.setMnemonic('Y');
		setMenuItemAccelerator(menuItem, customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("CustomerSalesByMonthYearOnYearReport.html", customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ExportCustomerSalesByMonthYearOnYear(Params.frame);
			}
		});
		menuItem = customerReportsMenu.add("Customer POS");
		menuItem.setMnemonic('P');
		setMenuItemAccelerator(menuItem, customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("CustomerPOSReport.html", customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ExportCustomerPOSToExcel();
			}
		});
		menuItem = customerReportsMenu.add("Brand report");
		menuItem.setMnemonic('B');
		setMenuItemAccelerator(menuItem, customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("CustomerBrandReport.html", customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ExportCustomerBrandReportToExcel();
			}
		});
		menuItem = customerReportsMenu.add("Reserve account rent & stock");
		menuItem.setMnemonic('V');
		setMenuItemAccelerator(menuItem, customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("CustomerReserveAccountRentAndStockReport.html", customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ExportReserveAccountRentAndStockToExcel();
			}
		});
		menuItem = customerReportsMenu.add("Sales");
		menuItem.setMnemonic('S');
		setMenuItemAccelerator(menuItem, customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("SalesReport.html", customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ExportSalesReportToExcel();
			}
		});
		menuItem = customerReportsMenu.add("RTM");
		menuItem.setMnemonic('R');
		setMenuItemAccelerator(menuItem, customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("RTMReport.html", customerReportsMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new ExportRTMToExcel();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		return customerReportsMenu;
	}
	
	
	/**
	 * Create the tasks report menu
	 * 
	 * @param parentMenu
	 * @return menu
	 */
	private JMenu createTasksReportsMenu(String parentMenu) {
		JMenuItem menuItem = null;
		
		JMenu tasksReportsMenu = new JMenu("Tasks");
		tasksReportsMenu.setMnemonic('T');
		menuItem = tasksReportsMenu.add("Customer task summary");
		menuItem.setMnemonic('S');
		setMenuItemAccelerator(menuItem, tasksReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemAccess(menuItem, tasksReportsMenu.getText(), menuItem.getText(), parentMenu);
		setMenuItemHelp("CustomerTaskSummaryReport.html", tasksReportsMenu.getText(), menuItem.getText(), parentMenu);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ExportCustomerTaskSummaryToExcel();
			}
		});
		
		return tasksReportsMenu;
	}

	
	/**
	 * Create the tasks menu
	 * 
	 * @return tasks menu
	 */
	private JMenu createTasksMenu() {
		JMenuItem menuItem = null;
		JMenu tasksMenu = new JMenu("Tasks");
		tasksMenu.setMnemonic('K');
		tasksMenu.setIcon(Images.tasksMenuIcon);
		menuItem = tasksMenu.add("My tasks");
		menuItem.setMnemonic('M');
		setMenuItemAccelerator(menuItem, tasksMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, tasksMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp("MyTasks.html", tasksMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// My tasks is created on first use and kept in Params.myTasks, so later clicks
				// show the same instance instead of building a new one.
				if (Params.myTasks == null)
					Params.myTasks = new MyTasks((byte) 0);
				Params.myTasks.show();
			}
		});
		// The Tasks menu item and the Tasks report submenu have different menu names ("Tasks" with
		// parent null versus "Tasks" under "Reports"), but shortcut and access matching ignore the
		// parent.
		menuItem = tasksMenu.add("Tasks");
		menuItem.setMnemonic('T');
		setMenuItemAccelerator(menuItem, tasksMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, tasksMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("Tasks"), tasksMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Tasks", true);
			}
		});
		
		menuItem = tasksMenu.add("Task calendar");
		menuItem.setMnemonic('C');
		setMenuItemAccelerator(menuItem, tasksMenu.getText(), menuItem.getText(), null);
		setMenuItemAccess(menuItem, tasksMenu.getText(), menuItem.getText(), null);
		setMenuItemHelp(getScreenHelpURL("Task Diary"), tasksMenu.getText(), menuItem.getText(), null);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateTo("Task Diary", true);
			}
		});
		
		return tasksMenu;
	}
	
	
	/**
	 * Create the help menu
	 * 
	 * @return help menu
	 */
	private JMenu createHelpMenu() {
		JMenuItem menuItem = null;
		
		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic('H');
		helpMenu.setIcon(Images.helpMenuIcon);
		// The Help actions are bound like the File actions, with their shortcuts fixed by the Mac
		// look and feel test.
		menuItem = helpMenu.add(helpContentsAction);
		menuItem.setMnemonic('T');
		if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
	    	menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		} else {
			// Outside the Mac look and feel, Help topics is F1 with no modifier and screen help is
			// Alt-F1.
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		}
		
		menuItem = helpMenu.add(screenHelpAction);
		menuItem.setMnemonic('S');
		if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
	    	menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		} else {
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.ALT_MASK));
		}
		
		/* Separator */
		helpMenu.add(new JSeparator());
		
		// The About item is not recorded for shortcuts, access or help.
		menuItem = helpMenu.add("About " + Params.applicationTitle + "...");
		menuItem.setMnemonic('A');
		menuItem.setIcon(Images.smallAboutIcon);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new About(Params.frame);
			}
		});

		return helpMenu;
	}
	
	
	/**
	 * Create the tool bar
	 */
	private void createToolBar() {
		JButton button = null;
		
		toolBar = new JToolBar();
		
		/********** Screen function buttons **********/
		toolBar.addSeparator(new Dimension(5,0));
		// toolBar.add(Action) returns a JButton bound to the action, so the button enables and
		// disables together with the matching menu item. Its text, size, tooltip and font are then
		// set directly on each button.
		button				= toolBar.add(clearAction);
		button.setText("Clear");
		button.setPreferredSize(new Dimension(50, 42));
		button.setToolTipText("Clear");
		// deriveFont(11.0f) keeps the button's own font family and style and changes only the
		// size.
		button.setFont(button.getFont().deriveFont(11.0f));
		button				= toolBar.add(findAction);
		button.setText("Find");
		button.setPreferredSize(new Dimension(50, 42));
		button.setToolTipText("Find");
		button.setFont(button.getFont().deriveFont(11.0f));
		button				= toolBar.add(closeAction);
		button.setText("Close");
		button.setPreferredSize(new Dimension(50, 42));
		button.setToolTipText("Close");
		button.setFont(button.getFont().deriveFont(11.0f));
		
		/********** Record function buttons **********/
		toolBar.addSeparator(new Dimension(10,0));
		button				= toolBar.add(saveAction);
		button.setText("Save");
		button.setPreferredSize(new Dimension(50, 42));
		button.setToolTipText("Save");
		button.setFont(button.getFont().deriveFont(11.0f));
		button				= toolBar.add(printAction);
		button.setText("Print");
		button.setPreferredSize(new Dimension(50, 42));
		button.setToolTipText("Print");
		button.setFont(button.getFont().deriveFont(11.0f));
		button = toolBar.add(printPreviewAction);
		button.setText("Preview");
		// Buttons use a fixed 50 by 42 preferred size. Preview and Clear Filter are wider under
		// the Mac look and feel, at 60 and 75 instead of 50 and 65.
		if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
			button.setPreferredSize(new Dimension(60, 42));
		} else {
			button.setPreferredSize(new Dimension(50, 42));
		}
		button.setToolTipText("Print preview");
		button.setFont(button.getFont().deriveFont(11.0f));
		
		/********** Add and delete record buttons **********/
		toolBar.addSeparator(new Dimension(10,0));
		button = toolBar.add(addAction);
		button.setText("Add");
		button.setPreferredSize(new Dimension(50, 42));
		button.setToolTipText("Add record");
		button.setFont(button.getFont().deriveFont(11.0f));
		button = toolBar.add(deleteAction);
		button.setText("Delete");
		button.setPreferredSize(new Dimension(50, 42));
		button.setToolTipText("Delete record");
		button.setFont(button.getFont().deriveFont(11.0f));
		
		/********** Clear filter button **********/
		toolBar.addSeparator(new Dimension(10,0));
		button = toolBar.add(clearFilterAction);
		button.setText("Clear Filter");
		if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
			button.setPreferredSize(new Dimension(75, 42));
		} else {
			button.setPreferredSize(new Dimension(65, 42));
		}
		button.setToolTipText("Clear filter");
		button.setFont(button.getFont().deriveFont(11.0f));
		
		/********** Spacer **********/
		toolBar.addSeparator(new Dimension(20,0));
		
		/******** Logo panel **********/
		toolBar.addSeparator(new Dimension(50, 0));
		// An empty right-aligned panel placed after the spacers; nothing is added to it here.
		JPanel logoPanel = new JPanel();
		logoPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 3));
		toolBar.add(logoPanel);
		
		toolBar.setBorder(new BevelBorder(BevelBorder.RAISED));
		// The tool bar is not floatable, so the user cannot drag it out of the window.
		toolBar.setFloatable(false);
	}
	
	
	/**
	 * Create the status bar
	 */
	private void createStatusBar() {
		// All four fields share an 11-point plain font; only environment is drawn in red.
		statusMessage.setFont(new Font("CourierNew", Font.PLAIN, 11));
		userId.setFont(new Font("CourierNew", Font.PLAIN, 11));
		userType.setFont(new Font("CourierNew", Font.PLAIN, 11));
		environment.setFont(new Font("CourierNew", Font.PLAIN, 11));
		environment.setForeground(Color.red);
		statusMessage.setPreferredSize(new Dimension(80, 20));
		userId.setPreferredSize(new Dimension(80, 20));
		userType.setPreferredSize(new Dimension(75, 20));
		environment.setPreferredSize(new Dimension(90, 20));
		// The fields are display-only, and their values are set by code such as setStatus.
		statusMessage.setEditable(false);
		userId.setEditable(false);
		userType.setEditable(false);
		environment.setEditable(false);
		statusMessage.setBorder(new BevelBorder(BevelBorder.LOWERED));
		userId.setBorder(new BevelBorder(BevelBorder.LOWERED));
		userType.setBorder(new BevelBorder(BevelBorder.LOWERED));
		environment.setBorder(new BevelBorder(BevelBorder.LOWERED));
		statusMessage.setToolTipText("Status message");
		userId.setToolTipText("User ID");
		userType.setToolTipText("User type");
		environment.setToolTipText("Environment");
		
		JPanel statusBarPanel2 = new JPanel();
		statusBarPanel2.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		statusBarPanel2.add(userId);
		statusBarPanel2.add(userType);
		statusBarPanel2.add(environment);
		
		JPanel statusMessagePanel = new JPanel();
		statusMessagePanel.setLayout(new BorderLayout());
		// statusMessage sits in CENTER and stretches to take the spare width. The user, type and
		// environment fields keep their preferred sizes on the right.
		statusMessagePanel.add(statusMessage, BorderLayout.CENTER);
		statusMessagePanel.add(statusBarPanel2, BorderLayout.EAST);
		
		// The status bar is a non-floating JToolBar that wraps the message panel; getStatusBar
		// returns it.
		statusBar = new JToolBar();
		statusBar.addSeparator(new Dimension(5,0));
		statusBar.add(statusMessagePanel);
		statusBar.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		statusBar.setFloatable(false);
	}
	
	
	/**
	 * Setup a menu item accelerator 
	 * 
	 * @param menuItem
	 */
	private void setMenuItemAccelerator(JMenuItem menuItem, String menuName, String menuItemName, String parentMenuName) {
		MenuItemAccelerator	menuItemAccelerator = null;
		
		/* Setup accelerator if menu item can have one */
		for (int i = 0; i < Params.menuItemAccelerators.size(); i++) {
			// The first entry whose menu name and item name both match wins. The parent path plays
			// no part, so identical names under two parents would share one shortcut. If nothing
			// matches, the item's existing accelerator stays as it is.
			menuItemAccelerator = Params.menuItemAccelerators.elementAt(i);

			if (menuItemAccelerator.getMenuName().equals(menuName) &&
				menuItemAccelerator.getMenuItemName().equals(menuItemName)) {
				menuItem.setAccelerator(menuItemAccelerator.getKeyStroke());
				break;
			}
		}
		
		/* Add menu item and accelerator string to vector for later use */
		String menuItemPath = "";
		// The path joins the parent (when given), the menu and the item with '|'. For example,
		// parent "File|Database", menu "Import data" and item "Warehouses" give
		// "File|Database|Import data|Warehouses".
		if (parentMenuName != null)
			menuItemPath += parentMenuName + "|";
		menuItemPath += menuName + "|" + menuItemName;
		// An entry is recorded for every item passed in, whether or not a shortcut was found, so
		// the configuration list covers all configurable items in menu-build order.
		Vector<Object>	configurableAcceleratorMenuItem = new Vector<Object>();
		configurableAcceleratorMenuItem.addElement(menuItemPath);
		configurableAcceleratorMenuItem.addElement(menuName);
		configurableAcceleratorMenuItem.addElement(menuItemName);
		configurableAcceleratorMenuItems.addElement(configurableAcceleratorMenuItem);
	}
	
	
	/**
	 * Setup menu item access based on user rights
	 * 
	 * @param menuItem
	 * @param menuName
	 * @param menuItemName
	 */
	private void setMenuItemAccess(JMenuItem menuItem, String menuName, String menuItemName, String parentMenuName) {
		MenuItemAccess	menuItemAccess = null;
		
		/* Check user permissions (not if SYSTEM) */
		if (!Params.userID.equals("SYSTEM")) {
			// For any user other than SYSTEM, the item starts disabled and is enabled only if
			// Params.menuItemAccess holds a matching menu and item pair. An empty list therefore
			// leaves every item that comes through here disabled. Params.userID must be non-null.
			menuItem.setEnabled(false);
			
			for (int i = 0; i < Params.menuItemAccess.size(); i++) {
				menuItemAccess = Params.menuItemAccess.elementAt(i);

				if (menuItemAccess.getMenuName().equals(menuName) &&
					menuItemAccess.getMenuItemName().equals(menuItemName)) {
					menuItem.setEnabled(true);
					break;
				}
			}
			
		} else {
			
			/* Enable menu item for SYSTEM user */
			menuItem.setEnabled(true);
		}
		
		/* Add menu item access string to vector for later use */
		String menuItemPath = "";
		if (parentMenuName != null)
			menuItemPath += parentMenuName + "|";
		menuItemPath += menuName + "|" + menuItemName;
		// Recorded for every item, whatever the access result, giving the full list of items whose
		// access can be granted.
		Vector<Object>	configurableAccessMenuItem = new Vector<Object>();
		configurableAccessMenuItem.addElement(menuItemPath);
		configurableAccessMenuItem.addElement(menuName);
		configurableAccessMenuItem.addElement(menuItemName);
		configurableAccessMenuItems.addElement(configurableAccessMenuItem);
	}
	
	
	/**
	 * Setup menu item help topic 
	 * 
	 * @param helpURL
	 * @param menuName
	 * @param menuItemName
	 * @param parentMenuName
	 */
	private void setMenuItemHelp(String helpURL, String menuName, String menuItemName, String parentMenuName) {
		MenuItemHelpTopic menuItemHelpTopic = null;
		
		/* Add menu item help topic string */
		String menuItemPath = "";
		if (parentMenuName != null)
			menuItemPath += parentMenuName + "|";
		menuItemPath += menuName + "|" + menuItemName;
		
		// Uses the same path rule as the other two helpers. A null helpURL, from a screen
		// registered without one, is stored as given.
		menuItemHelpTopic = new MenuItemHelpTopic(helpURL, menuName, menuItemName, menuItemPath);
		
		/* Add menu item help topic to vector for later use */
		menuItemHelpTopics.addElement(menuItemHelpTopic);
		
		return;
	}
	
	
	/**
	 * Check if modifications should be saved
	 * 
	 * @return true if processing is to continue
	 */
	private boolean checkModifications() {
		
		/* Ask user whether they want to save the modifications */
    	int option = JOptionPane.showConfirmDialog(Params.frame, "Do you want to save the changes made",
    											   "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION,
    											   JOptionPane.QUESTION_MESSAGE);
    	
    	/* Cancel processing */
    	if (option == JOptionPane.CANCEL_OPTION)
    		return false;

    	/* If the user wants to save and it fails don't continue processing */
        if (option == JOptionPane.YES_OPTION)
        	return (actionSave());
        
        // Only Cancel stops processing. No discards the changes and continues. Closing the dialog
        // returns CLOSED_OPTION, which is neither Cancel nor Yes, so it also continues. Yes
        // continues only if actionSave returns true.
        return true;
    }
	
	
	/**
	 * Check if modifications should be saved
	 * 
	 * @return true if processing is to continue
	 */
	public boolean saveModifications() {
		
		// With no screen showing there is nothing to save, so callers may go ahead.
		if (currentScreen == null)
			return true;
		
		/* Check with each screen to see if there are any modifications to be saved */
		try {
			// Null parameter types and null arguments are accepted by getMethod and invoke as
			// meaning no parameters.
			Class[] parameterTypes = null;
			Object[] arguments = null;
			// getMethod finds only public methods, including inherited ones, so a non-public
			// modified() is not found and counts as missing.
			Method modifiedMethod = currentScreen.getClass().getMethod("modified", parameterTypes);
			// modified() must return boolean or Boolean. invoke boxes a primitive result, which is
			// unboxed here, and false means there is nothing to save.
			boolean returnValue = ((Boolean)modifiedMethod.invoke(currentScreen, arguments)).booleanValue();
			if (!returnValue)
				return true;
		} catch(NoSuchMethodException e) {
			// A screen without modified() is treated as having no changes.
			return true;
		} catch(IllegalAccessException e) {
			JOptionPane.showMessageDialog(Params.frame, "Could not access the modified method of "
												+ currentScreen.getClass().getName() + "\n" + e.getMessage(), "Error",
												JOptionPane.ERROR_MESSAGE);
			return false;
		} catch(InvocationTargetException e) {
			// An exception thrown inside the screen's method arrives wrapped, so the inner
			// exception's message is shown. Returning false stops the caller's navigation or
			// command.
			JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		/* Process any modifications */
		return(checkModifications());
	}
	
	
	/**
	 * Close the current screen and show the previous screen
	 */
	public void actionClose() {
		
		/* Check with the screen if any modifications should be saved */
        if (!saveModifications()) {
        	// Cancel or a failed save keeps the current screen open and the stack unchanged.
        	return;
        }
        
        /* Pops the last screen off the screen stack */
        int lastScreenId = screenStack.size() - 1;
        // Pops the top name. After a menu opens Currencies the stack is ["Title"], so Close shows
        // the title screen and leaves the stack empty. Close is disabled on the title screen
        // because its action list is empty. The navigation below passes false because the
        // unsaved-changes question has already been asked.
        String lastScreenName = screenStack.elementAt(lastScreenId);
        screenStack.removeElementAt(lastScreenId);
		
		/* Make the last screen active, without adding the current screen, or checking for modifications to be saved */
        navigateTo(lastScreenName, false, false);
	}
	
	
	/**
	 * Call the screens init method to do setup processing
	 */
	public void actionInit() {
		
		/* Remove status message */
		setStatus("");
		
		// The status line is cleared before this check, so it is emptied even when no screen is
		// showing.
		if (currentScreen == null)
			return;
		
		/* Initialise this screen */
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			// A screen may expose a public no-argument init(), which navigateTo calls after every
			// switch; screens without one are skipped silently.
			Method initMethod = currentScreen.getClass().getMethod("init", parameterTypes);
			initMethod.invoke(currentScreen, arguments);
			return;
		} catch(NoSuchMethodException e) {
			return;
		} catch(IllegalAccessException e) {
			JOptionPane.showMessageDialog(Params.frame, "Could not access the init method of "
												+ currentScreen.getClass().getName() + "\n" + e.getMessage(), "Error",
												JOptionPane.ERROR_MESSAGE);
			return;
		} catch(InvocationTargetException e) {
			JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(), "Error",
											JOptionPane.ERROR_MESSAGE);
			return;
		}
	}
	
	
	/**
	 * Call the screens menu init method to do setup processing
	 */
	public void actionMenuInit() {
		
		/* Remove status message */
		setStatus("");
		
		if (currentScreen == null)
			return;
		
		/* Initialise this screen */
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			// Same lookup as actionInit, for an optional public menuInit() on the screen.
			Method menuInitMethod = currentScreen.getClass().getMethod("menuInit", parameterTypes);
			menuInitMethod.invoke(currentScreen, arguments);
			return;
		} catch(NoSuchMethodException e) {
			return;
		} catch(IllegalAccessException e) {
			JOptionPane.showMessageDialog(Params.frame, "Could not access the menuInit method of "
												+ currentScreen.getClass().getName() + "\n" + e.getMessage(), "Error",
												JOptionPane.ERROR_MESSAGE);
			return;
		} catch(InvocationTargetException e) {
			JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(), "Error",
											JOptionPane.ERROR_MESSAGE);
			return;
		}
	}
	
	
	/**
	 * Clear all the fields on the current screen
	 */
	public boolean actionClear(boolean saveMods) {
		
		/* Remove status message */
		setStatus("");
		
		// Returns true when no screen is showing, which lets the first navigateTo at construction
		// go ahead.
		if (currentScreen == null)
			return true;
		
		/* Check the screen for modifications if required */
		if (saveMods && !saveModifications())
			return false;
		
		/* Clear the current screen */
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			// When saveMods was true, the unsaved-changes question has already been answered, and
			// a false result returned earlier. A screen without clear() counts as cleared.
			Method clearMethod = currentScreen.getClass().getMethod("clear", parameterTypes);
			clearMethod.invoke(currentScreen, arguments);
			return true;
		} catch(NoSuchMethodException e) {
			return true;
		} catch(IllegalAccessException e) {
			JOptionPane.showMessageDialog(Params.frame, "Could not access the clear method of "
												+ currentScreen.getClass().getName() + "\n" + e.getMessage(), "Error",
												JOptionPane.ERROR_MESSAGE);
			// A false return makes navigateTo abandon the switch and keep the current screen.
			return false;
		} catch(InvocationTargetException e) {
			JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(), "Error",
											JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	
	
	/**
	 * Clear the filters on the current screen
	 */
	public void actionClearFilter() {
		
		if (currentScreen == null)
			return;
		
		/* Clear the filters on the current screen */
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			// Clear filter neither checks for unsaved changes nor resets the status line, unlike
			// Clear.
			Method clearFilterMethod = currentScreen.getClass().getMethod("clearFilter", parameterTypes);
			clearFilterMethod.invoke(currentScreen, arguments);
			return;
		} catch(NoSuchMethodException e) {
			return;
		} catch(IllegalAccessException e) {
			JOptionPane.showMessageDialog(Params.frame, "Could not access the clearFilter method of "
												+ currentScreen.getClass().getName() + "\n" + e.getMessage(), "Error",
												JOptionPane.ERROR_MESSAGE);
			return;
		} catch(InvocationTargetException e) {
			JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(), "Error",
											JOptionPane.ERROR_MESSAGE);
			return;
		}
	}
	
	
	/**
	 * Call the screen find method to perform a find
	 */
	public boolean actionFind() {
		
		/* Remove status message */
		setStatus("");
		
		// Find first runs the unsaved-changes check; Cancel or a failed save returns false without
		// searching.
		if (currentScreen == null)
			return true;
		
		/* Check the screen for modifications */
		if (!saveModifications())
			return false;
		
		/* Call the screen find method */
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The wait cursor is set on the main frame before the call and reset on every exit path
		// below.
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			Method findMethod = currentScreen.getClass().getMethod("find", parameterTypes);
			findMethod.invoke(currentScreen, arguments);
		} catch(NoSuchMethodException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return true;
		} catch(IllegalAccessException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame, "Could not access the find method of "
												+ currentScreen.getClass().getName() + "\n" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		} catch(InvocationTargetException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(), "Error",
											JOptionPane.ERROR_MESSAGE);
			return false;
		}
		Params.frame.setCursor(Cursor.getDefaultCursor());
		return true;
	}
	
	
	/**
	 * Call the screen find method to perform a find
	 */
	public boolean actionFind(String paramValue) throws Exception {
		
		/* Exit if no current screen */
		if (currentScreen == null) { 
			// This overload skips the status reset and the unsaved-changes check that the
			// no-argument find performs.
			return true;
		}
		
		/* Show the wait cursor */
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		/* Call the screen find method */
		try {
			// Looks up find(String) specifically. A screen that has only find() is treated as a
			// missing method and returns true without searching.
			Class[] parameterTypes = new Class[] {String.class};
			Object[] arguments = new Object[] {paramValue};
			Method findMethod = currentScreen.getClass().getMethod("find", parameterTypes);
			findMethod.invoke(currentScreen, arguments);
		} catch(NoSuchMethodException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return true;
		} catch(IllegalAccessException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame, "Could not access the find method of "
												+ currentScreen.getClass().getName() + "\n" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		} catch(InvocationTargetException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			// Unlike the other overloads, a failure inside the screen's find is rethrown as the
			// InvocationTargetException wrapper, so callers must call getTargetException to reach
			// the original error.
			throw(e);
		}
		Params.frame.setCursor(Cursor.getDefaultCursor());
		return true;
	}
	
	
	/**
	 * Call the screen find method to perform a find
	 */
	public boolean actionFind(String param1, String param2) {
		
		/* Exit if no current screen */
		if (currentScreen == null)
			return true;
		
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		/* Call the screen find method */
		try {
			// Targets find(String, String). Like the one-string form it does no unsaved-changes
			// check, but it shows screen errors itself and returns false.
			Class[] parameterTypes = new Class[] {String.class, String.class};
			Object[] arguments = new Object[] {param1, param2};
			Method findMethod = currentScreen.getClass().getMethod("find", parameterTypes);
			findMethod.invoke(currentScreen, arguments);
		} catch(NoSuchMethodException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return true;
		} catch(IllegalAccessException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame, "Could not access the find method of "
												+ currentScreen.getClass().getName() + "\n" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		} catch(InvocationTargetException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(), "Error",
											JOptionPane.ERROR_MESSAGE);
			return false;
		}
		Params.frame.setCursor(Cursor.getDefaultCursor());
		return true;
	}
	
	
	/**
	 * Call the current screen to perform the save processing
	 */
	public boolean actionSave() {
		// Returns true when there is no screen, so checkModifications can continue when there is
		// nothing to save.
		if (currentScreen == null)
			return true;
		
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		/* Save the details on the screen */
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			// After the screen's save() returns normally, this method commits the "db" connection;
			// if save() throws, it rolls that connection back.
			Method saveMethod = currentScreen.getClass().getMethod("save", parameterTypes);
			saveMethod.invoke(currentScreen, arguments);
		} catch(NoSuchMethodException e) {
			// With no save() method, returns true without committing.
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return true;
		} catch(IllegalAccessException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame, "Could not access the save method of "
												+ currentScreen.getClass().getName() + "\n" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		} catch(InvocationTargetException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(), "Error",
											JOptionPane.ERROR_MESSAGE);
			
			/* Roll back the save */
			try {
				// A rollback failure is reported in its own dialog. Either way the method returns
				// false, so callers such as checkModifications stop.
				DatabaseManager.rollback("db");
			} catch (Exception re) {
				JOptionPane.showMessageDialog(Params.frame, 
											 "Could not rollback the transaction\n" + re.getMessage(), "Error",
											 JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}
		
		/* Commit the save */
		try {
			// A commit failure restores the cursor, shows the error and returns false.
			DatabaseManager.commit("db");
		} catch (Exception ce) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame, 
										 "Could not commit the transaction\n" + ce.getMessage(), "Error",
										 JOptionPane.ERROR_MESSAGE);
			return false;
		}
		Params.frame.setCursor(Cursor.getDefaultCursor());
		// Shows " Details saved" after a successful commit; setStatus adds the leading space.
		setStatus("Details saved");
		return true;
	}
	
	
	/**
	 * Call the current screen to perform the delete processing
	 */
	public boolean actionDelete() {
		
		// Unlike save, delete always asks for confirmation first. Any answer other than Yes
		// returns true without touching the screen.
		if (currentScreen == null)
			return true;
		
		/* Confirm delete */
		int option = JOptionPane.showConfirmDialog(Params.frame, 
				 "Delete the selected record(s)",
				 "Delete",
				 JOptionPane.YES_NO_OPTION,
				 JOptionPane.QUESTION_MESSAGE);
		
		if (option != JOptionPane.YES_OPTION)
			return true;
		
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		/* Delete the selected record */
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			// Calls the screen's public no-argument delete(), then commits or rolls back "db" as
			// actionSave does.
			Method deleteMethod = currentScreen.getClass().getMethod("delete", parameterTypes);
			deleteMethod.invoke(currentScreen, arguments);
		} catch(NoSuchMethodException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return true;
		} catch(IllegalAccessException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame, "Could not access the delete method of "
												+ currentScreen.getClass().getName() + "\n" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		} catch(InvocationTargetException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			// A screen can throw an exception whose message is exactly "DELETE ABORTED" to cancel
			// quietly: no error dialog appears, but the rollback still runs and false is returned.
			// Any other message is shown. The constant is on the left so that a null message does
			// not throw.
			if (!"DELETE ABORTED".equals(e.getTargetException().getMessage()))
				JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(), "Error",
											  JOptionPane.ERROR_MESSAGE);
			/* Roll back the delete */
			try {
				DatabaseManager.rollback("db");
			} catch (Exception re) {
				JOptionPane.showMessageDialog(Params.frame, 
											 "Could not rollback the transaction\n" + re.getMessage(), "Error",
											 JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}
		
		/* Commit the delete */
		try {
			DatabaseManager.commit("db");
		} catch (Exception ce) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame, 
										 "Could not commit the transaction\n" + ce.getMessage(), "Error",
										 JOptionPane.ERROR_MESSAGE);
			return false;
		}
		Params.frame.setCursor(Cursor.getDefaultCursor());
		// On success the status reads " Details deleted".
		setStatus("Details deleted");
		return true;
	}
	
	
	/**
	 * Call the current screen to perform the add processing
	 */
	public void actionAdd() {
		
		// Add has no unsaved-changes check and no commit; what happens is left entirely to the
		// screen's add().
		if (currentScreen == null)
			return;
		
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		/* Add a new record */
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			Method addMethod = currentScreen.getClass().getMethod("add", parameterTypes);
			addMethod.invoke(currentScreen, arguments);
		} catch(NoSuchMethodException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return;
		} catch(IllegalAccessException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame, "Could not access the add method of "
												+ currentScreen.getClass().getName() + "\n" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		} catch(InvocationTargetException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(), "Error",
											JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		Params.frame.setCursor(Cursor.getDefaultCursor());
	}
	
	
	/**
	 * Call the print method on the current screen
	 */
	public void actionPrint() {
		
		if (currentScreen == null)
			return;
		
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		/* Perform the print action */
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			// Print and preview follow the same pattern: wait cursor, optional public method,
			// errors shown in a dialog, cursor reset. setEnabledActions enables them only on
			// screens whose action array includes them.
			Method printMethod = currentScreen.getClass().getMethod("print", parameterTypes);
			printMethod.invoke(currentScreen, arguments);
		} catch(NoSuchMethodException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return;
		} catch(IllegalAccessException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame, "Could not access the print method of "
												+ currentScreen.getClass().getName() + "\n" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		} catch(InvocationTargetException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(), "Error",
											JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		Params.frame.setCursor(Cursor.getDefaultCursor());
    }
	
	
	/**
	 * Call the print preview method on the current screen
	 */
	public void actionPrintPreview() {
		
		if (currentScreen == null)
			return;
		
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		/* Perform the print preview action */
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			Method printPreviewMethod = currentScreen.getClass().getMethod("printPreview", parameterTypes);
			printPreviewMethod.invoke(currentScreen, arguments);
		} catch(NoSuchMethodException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return;
		} catch(IllegalAccessException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame, "Could not access the printPreview method of "
												+ currentScreen.getClass().getName() + "\n" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		} catch(InvocationTargetException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(), "Error",
											JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		Params.frame.setCursor(Cursor.getDefaultCursor());
	}
	
	
	/**
	 * Perform export to Excel on the current screen
	 */
	public void actionExportToExcel() {
		
		if (currentScreen == null)
			return;
		
		/* Perform the export to Excel action */
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			// Export runs without a wait cursor and, like email, is enabled only on screens whose
			// action array lists it.
			Method exportToExcelMethod = currentScreen.getClass().getMethod("exportToExcel", parameterTypes);
			exportToExcelMethod.invoke(currentScreen, arguments);
		} catch(NoSuchMethodException e) {
			return;
		} catch(IllegalAccessException e) {
			JOptionPane.showMessageDialog(Params.frame, "Could not access the exportToExcel method of "
												+ currentScreen.getClass().getName() + "\n" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		} catch(InvocationTargetException e) {
			JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(), "Error",
											JOptionPane.ERROR_MESSAGE);
			return;
		}
	}
	
	
	/**
	 * Perform chart action on the current screen
	 */
	public void actionChart() {
		
		if (currentScreen == null)
			return;
		
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		/* Perform the chart action */
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			Method chartMethod = currentScreen.getClass().getMethod("chart", parameterTypes);
			chartMethod.invoke(currentScreen, arguments);
		} catch(NoSuchMethodException e) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return;
		} catch(IllegalAccessException e) {
			// Here the error dialog is shown before the cursor is reset, so the wait cursor stays
			// while the dialog is open.
			JOptionPane.showMessageDialog(Params.frame, "Could not access the chart method of "
												+ currentScreen.getClass().getName() + "\n" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return;
		} catch(InvocationTargetException e) {
			JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(), "Error",
											JOptionPane.ERROR_MESSAGE);
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return;
		}
		
		Params.frame.setCursor(Cursor.getDefaultCursor());
	}
	
	
	/**
	 * Perform email on the current screen
	 */
	public void actionEmail() {
		
		if (currentScreen == null)
			return;
		
		/* Perform the email action */
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			Method emailMethod = currentScreen.getClass().getMethod("email", parameterTypes);
			emailMethod.invoke(currentScreen, arguments);
		} catch(NoSuchMethodException e) {
			return;
		} catch(IllegalAccessException e) {
			JOptionPane.showMessageDialog(Params.frame, "Could not access the email method of "
												+ currentScreen.getClass().getName() + "\n" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		} catch(InvocationTargetException e) {
			JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(), "Error",
											JOptionPane.ERROR_MESSAGE);
			return;
		}
	}
	
	
	/**
	 * Call the screens goTo method
	 */
	public void actionGoTo() {
		
		if (currentScreen == null)
			return;
		
		/* Call the goTo */
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			// Optional public goTo() on the screen; if the screen has none, nothing happens.
			Method goToMethod = currentScreen.getClass().getMethod("goTo", parameterTypes);
			goToMethod.invoke(currentScreen, arguments);
			return;
		} catch(NoSuchMethodException e) {
			return;
		} catch(IllegalAccessException e) {
			JOptionPane.showMessageDialog(Params.frame, "Could not access the goTo method of "
												+ currentScreen.getClass().getName() + "\n" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		} catch(InvocationTargetException e) {
			JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(), "Error",
											JOptionPane.ERROR_MESSAGE);
			return;
		}
	}
	
	
	/**
	 * Show the screen help topic, or if no topic is given show the contents page
	 * 
	 * @param screen
	 */
	public void actionHelp(String screen) {
		// helpURL stays null on the Contents branch, so Help receives null there.
		String	helpURL = null;
		
		// Any value other than "Contents" is treated as a screen key. It must be registered, or
		// the lookup returns null and the getHelpURL call throws.
		if (!screen.equals("Contents")) {
		
			/* Get the help URL for the screen */
			ApplicationScreen appScreen = applicationScreens.get(screen);
			helpURL = appScreen.getHelpURL();
			
			/* The help is shown on the screen */
			try {
				Class[] parameterTypes = new Class[] {String.class};
				Object[] arguments = new Object[] {helpURL};
				// A screen may show help itself through a public help(String). Otherwise the
				// NoSuchMethodException branch opens a separate Help window for the same URL.
				Method helpMethod = currentScreen.getClass().getMethod("help", parameterTypes);
				helpMethod.invoke(currentScreen, arguments);
			} catch(NoSuchMethodException e) {
				new Help(Params.frame, helpURL);
			} catch(IllegalAccessException e) {
				JOptionPane.showMessageDialog(Params.frame, "Could not access the help method of "
													+ currentScreen.getClass().getName() + "\n" + e.getMessage(), "Error",
						JOptionPane.ERROR_MESSAGE);
			} catch(InvocationTargetException e) {
				JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(), "Error",
												JOptionPane.ERROR_MESSAGE);
			}
			
		} else {
			/* Show the contents help page */
			new Help(Params.frame, helpURL);
		}
	}
	
	
	/**
	 * Show a help page on an dialog
	 * 
	 * @param dialog
	 * @param helpURL
	 */
	public void showHelpPage(EscapeDialog dialog, String helpURL) {
		// The wait cursor goes on the main frame even though the help opens over the given dialog;
		// it is reset once the Help constructor returns.
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		new Help(dialog, helpURL);
		Params.frame.setCursor(Cursor.getDefaultCursor());
	}
	
	
	/**
	 * Show a help page from a link on an dialog
	 * 
	 * @param dialog
	 * @param helpURL
	 * @param linkURL
	 */
	public void showHelpPageLink(EscapeDialog dialog, String helpURL, String linkURL) {
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		Help help = new Help(dialog, helpURL);
		// The Help window is built for helpURL and then given linkURL through setHelpURL, for
		// links followed from a page.
		help.setHelpURL(linkURL);
		Params.frame.setCursor(Cursor.getDefaultCursor());
	}
	
	
	/**
	 * Show a help page on a frame
	 * 
	 * @param frame
	 * @param helpURL
	 */
	public void showHelpPage(JFrame frame, String helpURL) {
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		new Help(frame, helpURL);
		Params.frame.setCursor(Cursor.getDefaultCursor());
	}
	
	
	/**
	 * Show a help page from a link on an frame
	 * 
	 * @param frame
	 * @param helpURL
	 * @param linkURL
	 */
	public void showHelpPageLink(JFrame frame, String helpURL, String linkURL) {
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Same as the dialog overload, but the Help window is owned by the given frame.
		Help help = new Help(frame, helpURL);
		help.setHelpURL(linkURL);
		Params.frame.setCursor(Cursor.getDefaultCursor());
	}
	
	
	/**
	 * Refresh the enabled actions
	 */
	public void refreshEnabledActions() {
		
		// Reapplies the action list of thisScreen without switching screens, for example after the
		// delete-records setting changes.
		setEnabledActions(thisScreen);
	}
	
	
	/**
	 * Set the appropriate actions enabled for the given screen
	 */
	private void setEnabledActions(String screen) {
		
		/* Initially disable all actions */
		closeAction.setEnabled(false);
		// All fourteen screen actions are disabled first, except Help topics, which is always
		// enabled, so an action ends up enabled only if the new screen lists it.
		clearAction.setEnabled(false);
		clearFilterAction.setEnabled(false);
		findAction.setEnabled(false);
		saveAction.setEnabled(false);
	    addAction.setEnabled(false);
	    deleteAction.setEnabled(false);
		printAction.setEnabled(false);
		printPreviewAction.setEnabled(false);
		helpContentsAction.setEnabled(true);
		screenHelpAction.setEnabled(false);
		exportToExcelAction.setEnabled(false);
		emailAction.setEnabled(false);
		chartAction.setEnabled(false);
		
		/* Enable required actions */
		ApplicationScreen appScreen = applicationScreens.get(screen);
		// The array comes from the screen's registry entry. An unregistered key leaves appScreen
		// null, and this call then throws.
		AbstractAction[] enabledActions = appScreen.getEnabledActions();
		boolean deleteRecords = false;
		try {
			// If the setting cannot be read, an error is shown and deleteRecords stays false, so
			// Delete stays disabled.
			deleteRecords = Params.deleteRecordsEnabled();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		for (int i = 0; i < enabledActions.length; i++) {
			// AbstractAction does not override equals, so this is an identity test against
			// deleteAction. Example: User Types lists deleteAction; with deleteRecordsEnabled
			// false, the other six actions are enabled and Delete stays off.
			if (!enabledActions[i].equals(deleteAction) || deleteRecords) // Disable delete if deleteRecords not enabled
				enabledActions[i].setEnabled(true);
		}
	}
	
	
	/**
	 * Return the help URL for the given screen name
	 * 
	 * @param screen
	 * @return helpURL
	 */
	private String getScreenHelpURL(String screen) {
		String	helpURL = null;
		
		/* Get the help URL for the screen */
		ApplicationScreen appScreen = applicationScreens.get(screen);
		// Called while the menus are being built. An unknown key leaves appScreen null, so the
		// getHelpURL call throws NullPointerException and construction fails.
		helpURL = appScreen.getHelpURL();
		
		return(helpURL);
	}
	
	
	/**
	 * Navigate to the given screen, adding the current screen to the stack
	 * Check the current screen for modifications and prompt to save if necessary
	 *
	 * @param screen to navigate to 
	 * @param addToStack screen
	 */
	private void navigateTo(String screen, boolean addToStack) {		
		// The two-argument form always checks the current screen for unsaved changes.
		navigateTo(screen, addToStack, true);
	}
	
	
	/**
	 * Navigate to the given screen, adding the current screen to the stack
	 * Check the current screen for modifications if required, and prompt to save if necessary
	 *
	 * @param screen to navigate to 
	 * @param addToStack screen
	 * @param saveModifications from the current screen
	 */
	private void navigateTo(String screen, boolean addToStack, boolean saveModifications) {
		
		// actionClear runs on the outgoing screen first, asking to save when saveModifications is
		// true and then clearing its fields. A false result (cancel, failed save or clear error)
		// leaves the user on the current screen.
		if (!actionClear(saveModifications)) {
			return;
		}
		
		/* Show the next screen */
		showScreen(screen, addToStack);
		
		/* If the screen is to be added to the screen stack then the screen stack should be initialised as we are at the start of a function */
		if (addToStack) {
			// showScreen has just pushed the previous screen. Resetting the stack to ["Title"]
			// discards that entry, so every screen opened from a menu closes back to the title
			// screen, whatever was open before.
			screenStack.removeAllElements();    // All screens can go back the title
			// init runs after the card switch and the stack update, so currentScreen already
			// refers to the new screen.
			screenStack.addElement("Title");
		}
		
		/* Initialise the new screen */
		actionInit();
	}
	
	
	/**
	 * Show the given screen
	 * Add the current screen to the stack
	 *
	 * @param screen to navigate to 
	 * @param addToStack screen
	 */
	public void showScreen(String screen, boolean addToStack) {

		/* Set which actions should be enabled for this screen */
		setEnabledActions(screen);
		
		/* Show the next screen */
		ApplicationScreen appScreen = applicationScreens.get(screen);

		// The title screen shows the licensed title alone. Any other screen shows it followed by "
		// - " and the screen title, for example " - Currencies".
		if (screen.equals("Title"))
			Params.frame.setTitle(Params.licensedApplicationTitle);
		else
			Params.frame.setTitle(Params.licensedApplicationTitle + " - " + appScreen.getScreenTitle());
		
		// Both current-screen fields are updated here, so the reflection-based actions target the
		// new screen from now on. The push below happens before thisScreen is overwritten, so the
		// stack receives the outgoing key.
		currentApplicationScreen = appScreen;
		currentScreen = appScreen.getScreenObject();
		
		/* If the screen is to be added to the screen stack */
		if (addToStack)
			screenStack.addElement(thisScreen);
		
		/* Show the new screen */
		thisScreen = screen;
		// CardLayout ignores a name that has no card, but an unknown key would already have failed
		// at the getScreenTitle call above unless it was "Title".
		navigationLayout.show(navigationPanel, screen);
	}
	
	
	/**
	 * Return the navigation panel
	 * 
	 * @return navigation panel
	 */
	public JPanel getNavigationPanel() {
		return(navigationPanel);
	}
	
	
	/**
	 * Return the menu bar
	 * 
	 * @return menu bar
	 */
	public JMenuBar getMenuBar() {
		return(menuBar);
	}
	
	
	/**
	 * Return the tool bar
	 * 
	 * @return tool bar
	 */
	public JToolBar getToolBar() {
		return(toolBar);
	}
	
	
	/**
	 * Return the status bar
	 * 
	 * @return status bar
	 */
	public JToolBar getStatusBar() {
		return(statusBar);
	}
	
	
	/**
	 * Return the current application screen
	 * 
	 * @return application screen
	 */
	public ApplicationScreen getCurrentApplicationScreen() {
		return(currentApplicationScreen);
	}
	
	
	/**
	 * Set the status message
	 * 
	 * @param statusMessage
	 */
	public void setStatus(String statusMessage) {
		// Prefixes a space: setStatus("Details saved") shows " Details saved", and setStatus("")
		// leaves a single space.
		this.statusMessage.setText(" " + statusMessage);
	}
	
	
	/**
	 * Change password function for current operator
	 */
	public void changePassword() {	
		// Hands the change of password for the current Params.userID to Params.userLogon.
		Params.userLogon.changePassword(Params.userID);
	}
	
	
	/**
	 * Application exit routine
	 * 
	 * @param closeDB Logout & close database connections
	 */
	public void AppExit(boolean closeDB) {
	
		/* Try and shutdown nicely */
		if (closeDB) {
	    	// Logout errors are swallowed, so the database connections are still closed and the
	    	// exit continues.
	    	try {
	    		Params.userLogon.logoutUser(Params.userID);
	    	} catch (Exception ignore) {}
	    	DatabaseManager.CloseDBConnections();
		}
    	
    	// When Params.logFile is set, SaveOutput.stop is called before the files are removed and
    	// the JVM exits.
    	if (Params.logFile) {
    		SaveOutput.stop();
    	}
    	
    	/* Cleanup any temporary files */
		for (int file = 0; file < Params.tempFiles.size(); file++) {
			// Every file in Params.tempFiles is deleted in turn. The boolean result of delete is
			// not checked, so a file that cannot be removed is left without any message.
			File tempFile = Params.tempFiles.elementAt(file);
			tempFile.delete();
		}
		
		// Ends the JVM with status 0 in every case, including after partial cleanup; with closeDB
		// false, the logout and connection close are skipped.
		System.exit(0);
	}
	
	
	/**
	 * Close all the screens and show the title screen
	 */
	public void closeAll() {
		// Runs the usual unsaved-changes check and clear on the current screen, then shows the
		// title screen without changing the stack.
		navigateTo("Title", false);
	}
}
