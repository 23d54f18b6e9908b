/*
 * Holds application-wide settings as static fields and offers static helpers that read and use
 * them. OpenDefinitionFile reads key = value lines into the connection, directory and branding
 * fields, then picks the database date code from the chosen database. After a database connection
 * is open, readParameterDetails overwrites the amount and date display settings and the security
 * flag from the parameter tables. After logon, once userID and userTypeID are set,
 * setupMenuItemAccelerators and setupMenuItemAccess load per-user menu data. The remaining helpers
 * format text, parse dates using dateInputFormat, choose files, and walk stock week by week from
 * its landed date to price storage and rent.
 */
package com.welrira.axiom;

import com.moyosoft.connector.ms.outlook.Outlook;
import com.welrira.axiom.dataxfer.DataTable;
import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringBreaker;
import com.welrira.utils.StringManager;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Image;
import java.awt.Window;
import java.awt.font.TextLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
	Application wide settings and helper methods.
 */
public class Params {

	public static final String companyName = "Axiom Brands";
	public static final String productName = "Axiom";
	/**
	 * Not final, so OpenDefinitionFile can replace both titles with a matching Branding value.
	 */
	public static String licensedApplicationTitle = "Axiom Brands";
	public static String applicationTitle = "Axiom Brands";

	public static final String reportApplicationTitle = "Axiom Brands";

	public static final String internalDBName = "Database";
	public static final String internalDBEnvironment = "AXIOM";

	/**
	 * Built once at class load from the starting applicationTitle. A later Branding line in the
	 * definition file does not change this value, the log name below, or the group name.
	 */
	public static final String applicationShortcut = applicationTitle + ".lnk";
	public static final String applicationShortcutLog = StringManager.removeSpaces(applicationTitle + "Log.txt");
	public static String applicationShortcutGroupName = applicationTitle;

	public static final String codeVersion = "3.00.000";
	public static final int    databaseVersion	= 53;  // Version of the database needed for this version of code.
	public static final int	   releaseNumber = 259;
	public static final String versionHistoryURL = "VersionHistory.html";
	public static final String bugListURL = "BugList.html";
	/**
	 * A relative path, so FileReader resolves it against the process working directory when
	 * OpenDefinitionFile runs.
	 */
	public static String definitionFile = "default.def";
	public static String libDirectory = "lib";
	public static String helpDirectory = "Help";       // Look in this directory for help
	public static String reportDirectory = "Reports";  // Look in this directory for reports
	public static String attachmentDirectory = "Email Attachments";
	public static String ediTransmissionsDirectory = "EDI Transmissions";
	public static String iconFile = "axiom.ico";
	public static String jarFile  = "axiom.jar";
	public static String licenseFile = "com/welrira/axiom/files/license.txt";
	public static String databaseSchemaFile = "com/welrira/axiom/files/database.xml";
	public static final String registeredOfficeAddress = "1 Example Street, Sampleton EX1 1AA";

	public static CrystalReport crystalReport;

	// Used to set up remote reporting
	public static final String webServerAddress = "https://dataportal.example/";
	/**
	 * Concatenated once at class load, so it always ends with the Reports/ folder under
	 * webServerAddress.
	 */
	public static final String reportsAddress = webServerAddress+"Reports/";
	public static final int    requestType_UPLOAD_REPORT = 1;
	public static final int    requestType_RUN_REPORT = 2;
	public static final int    requestType_DELETE_EXPORTED_REPORT = 3;

	public static boolean logFile = false;
	public static String  logFilename = "";

	/**
	 * Each position matches a branding_ constant below. OpenDefinitionFile stores the matching
	 * index in branding, so the array order and the constants must change together.
	 */
	public static final String[] brandings = {"Axiom Brands", "Axiom Reserve", "Axiom Aker"};
	public static final int branding_AXIOM_BRANDS = 0;
	public static final int branding_AXIOM_RESERVE = 1;
	public static final int branding_AXIOM_AKER = 2;
	public static int branding = branding_AXIOM_BRANDS;

	/**
	 * Copied from Images when Params loads. chooseFile and chooseFiles use it as the icon of their
	 * dialogs.
	 */
	public static Image iconImage = Images.iconImage;

	public static boolean runningInNetBeans = false;

	public static boolean useOutlookEmail = true;
	public static Outlook outlookApplication = null;

	public static boolean useRemoteReports = false;

	/**
	 * Read by getStorageCost, getReserveCustomerRent and getWeeksInWarehouse each time they
	 * subtract sales order bottles from stock.
	 */
	public static boolean removeReLandedStockFromSalesOrder = false;	// If set, re-landed stock on sales orders is also removed in the weeks in warehouse, storage cost and rent calculations.

	public static final int editTableCellClickCount = 1; //2 for double click, 1 for single click

	public static String tempFileDirName = "";
	public static File   tempFileDir;

	public static final Color titleColour = new Color(82,108,144);

	public static String applicationFontFace = "Dialog";
	public static float  applicationFontSize = 12;
	public static float  applicationFontSizeSmall = 11;
	public static int    applicationFontStyle = Font.PLAIN;  // 0 = Plain, 1 = Bold, 2 = Italics, 3 = Bold and Italics

	public static final byte OS_UNKNOWN = -1;
	public static final byte OS_WINDOWS = 0;
	public static final byte OS_MAC     = 1;
	/**
	 * Starts as OS_UNKNOWN (-1). This class never assigns it, so it keeps that value until other
	 * code sets it.
	 */
	public static byte opSystem = OS_UNKNOWN;

	// Used to give the application a main frame to display pop-up messages
	public static JFrame frame = new JFrame();

	public static MyTasks myTasks;
	public static MyTasks myTaskReminders;
	public static MyTaskRemindersThread myTaskRemindersThread;

	public static final String xmlFileHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	public static boolean encryptFiles = false;
	public static final boolean zipFtpImageFiles = true;

	/**
	 * Both colours come from throwaway components created when the class initialises. A look and
	 * feel installed afterwards does not change them.
	 */
	public static final Color labelColour = (new JLabel()).getForeground();
	public static final Color panelColour = (new JPanel()).getBackground();
	public static final Color noEditColour = Color.lightGray;

	/**
	 * parseDate reads this to decide whether the first of three date tokens is the day or the
	 * month. readParameterDetails overwrites it from the DateInputFormat column.
	 */
	public static byte dateInputFormat = 0;	// 0 = day before month, otherwise month before day

	/**
	 * getDateFormatString turns this code (0 to 11) into a SimpleDateFormat pattern.
	 * readParameterDetails overwrites this code and dateTimeFormat.
	 */
	public static byte   dateFormat              = 3;	// Default date display format (dd-MMM-yyyy)
	public static byte   dateTimeFormat          = 3;	// Default date and time display format
	/**
	 * Used by getDateFormatString between the day, month and year parts, and passed to the date
	 * fields in the stock calculations. readParameterDetails replaces it with the first character
	 * of the DateDelimiter column.
	 */
	public static char   dateDelimiter           = '-';								// Default delimiter between dd, mm and yy

	public static char   timeDelimiter           = ':';

	public static String currencyCode = "";

	/**
	 * readParameterDetails overwrites this count and rebuilds the decimal part of amountFormat's
	 * pattern to match it.
	 */
	public static int    amountDecimalPlaces              = 2;	// Number of decimal places to display for an amount
	/**
	 * Only amountFormat is reconfigured by readParameterDetails. Every other format below keeps
	 * the fixed pattern, separators and symbol given here.
	 */
	public static AmountFieldFormat amountFormat                   = new AmountFieldFormat("###,##0.00",   '.', ',', '-', true, "", false, false);
	public static AmountFieldFormat weeklyStorageCostAmountFormat  = new AmountFieldFormat("###,##0.00000",'.', ',', '-', true, "", false, false);
	public static AmountFieldFormat RHAndDCostAmountFormat  = new AmountFieldFormat("###,##0.00000",'.', ',', '-', true, "", false, false);
	public static AmountFieldFormat GBPAmountFormat                = new AmountFieldFormat("###,##0.00",   '.', ',', '-', true, "\u00A3", true, false);
	public static AmountFieldFormat noCurrencyAmountFormat         = new AmountFieldFormat("###,##0.00",   '.', ',', '-', true, "", false, false);
	public static AmountFieldFormat exchangeRateFormat             = new AmountFieldFormat("###,##0.00000",'.', ',', '-', true, "", false, false);
	public static AmountFieldFormat volumeOfLiquidFormat           = new AmountFieldFormat("###,##0.0000", '.', ',', '-', true, "", false, false);
	public static AmountFieldFormat percentageFormat               = new AmountFieldFormat("###,##0.00",   '.', ',', '-', true, "", false, false);
	public static AmountFieldFormat packagingWeightFormat          = new AmountFieldFormat("###,##0.0000", '.', ',', '-', true, "", false, false);
	public static AmountFieldFormat rateFormat                     = new AmountFieldFormat("###,##0.00",   '.', ',', '-', true, "", false, false);
	public static String[]          amountCurrencySymbols          = {"", "\u00A3", "$"};

	/**
	 * Holds one of the _LF codes below and starts at METAL_LF (0).
	 */
	public static byte applicationLF = 0;
	public static final byte METAL_LF  = 0;
	public static final byte WINDOWS_LF= 1;
	public static final byte NIMBUS_LF = 2;
	public static final byte MAC_LF    = 3;
	public static final byte TATTOO_LF = 4;

	/**
	 * deleteRecordsEnabled lets this user ID delete records even when security is enabled, without
	 * looking up tblAccessRights.
	 */
	public static final String systemAdminUserID = "SYSTEM";
	public static final String systemAdminPassword = "ADMIN";
	/**
	 * Set by readParameterDetails from tblSecurityParameters. setSecurityEnabled writes the table
	 * but does not change this field, so the field only catches up when readParameterDetails runs
	 * again.
	 */
	public static		 boolean securityEnabled   = false;
	/**
	 * An empty ID means nobody is logged on. In that case setupMenuItemAccelerators and
	 * setupMenuItemAccess leave their vectors empty.
	 */
	public static		  String userID            = new String("");
	public static         String userName          = new String("");
	public static         String userType          = new String("");
	/**
	 * Placed directly into the tblMenuAccess query by setupMenuItemAccess.
	 */
	public static         int    userTypeID        = 0;
	public static		  String environment       = new String();

	/**
	 * getReportFile adds each spreadsheet file it names, so the session keeps a list of the
	 * temporary report files it created.
	 */
	public static Vector<File> tempFiles = new Vector<File>();	// Temporary files created during the session.

	public static final Font  titleFont    = new Font("Dialog", Font.BOLD, 14);

	/*
	Database Access Variables
	*/
	public static final String DataType_INTEGER  = "0";
	public static final String DataType_LONG     = "1";
	public static final String DataType_STRING   = "2";
	public static final String DataType_DOUBLE   = "3";
	public static final String DataType_DATE     = "4";
	public static final String DataType_DATETIME = "5";

	/**
	 * Parallel to supportedDatabaseNames by index, so supportedDatabaseNames[2] is the display
	 * name for supportedDatabases[2]. OpenDefinitionFile compares the Database value with these
	 * same codes, ignoring case.
	 */
	public static final String[] supportedDatabases      = {"DERBY", "MSACCESS", "SQLSERVER", "MYSQL", "POSTGRESQL"};
	public static final String[] supportedDatabaseNames  = {"Internal", "Microsoft Access", "Microsoft SQL Server", "MySQL", "PostgreSQL"};

	/**
	 * Of these connection fields, OpenDefinitionFile sets database, db_server, db_port, db_name,
	 * db_username and db_password. driver and db_url are not assigned in this class.
	 */
	public static String driver          = null;
	public static String database        = null;
	public static String db_server       = null;
	public static String db_port         = null;
	public static String db_name         = null;
	public static String db_url          = null;
	public static String db_username     = "";
	public static String db_password     = "";

	/**
	 * OpenDefinitionFile derives both codes from database. The stock calculations and log pass
	 * them to the date fields' setDisplayFormat.
	 */
	public static byte dateDBFormat     = 0;
	public static byte dateTimeDBFormat = 0;

	public static final int tableRecordSetSize = 50;	// Number of records displayed at a time when moving around a display table by 'Page UP' and 'Page DOWN'

	public static String  defaultFontFace                  = "Tahoma";
	public static int     defaultReportHeadingFontSize     = 10;
	public static int     defaultReportDetailFontSize      = 8;
	public static int     defaultReportHeadingFontSizeSmall = 8;
	public static int     defaultReportDetailFontSizeSmall  = 6;
	public static int     defaultLabelDetailFontSize       = 12;
	public static String[] fontFaces = {"Arial", "Arial Narrow", "Arial Black", "Comic Sans MS", "Courier New", "Garamond", "Georgia", "Helvetica", "Impact", "Lucida Console", "Lucida Sans Unicode", "Platino Linotype", "Tahoma", "Times New Roman", "Trebuchet MS", "Verdana"};
	public static String[] fontSizes = {"8", "9", "10", "11", "12", "14", "16", "18"};

	// Email importance
	public static final String[] emailImportanceTypes = {"Normal", "High", "Low"};
	/**
	 * Each constant is an index into emailImportanceTypes, for example emailImportanceType_HIGH
	 * (1) gives "High".
	 */
	public static final int emailImportanceType_NORMAL = 0;
	public static final int emailImportanceType_HIGH   = 1;
	public static final int emailImportanceType_LOW    = 2;

	// Type of Contact
	public static final String[] contactTypes      = {"", "Email", "Letter", "Telephone", "Fax", "Meeting", "Task"};
	/**
	 * Codes start at 1 because index 0 of contactTypes is an empty entry, so contactType_PHONE (3)
	 * gives "Telephone".
	 */
	public static final byte contactType_EMAIL   = 1;
	public static final byte contactType_LETTER  = 2;
	public static final byte contactType_PHONE   = 3;
	public static final byte contactType_FAX     = 4;
	public static final byte contactType_MEETING = 5;
	public static final byte contactType_TASK    = 6;

	// Contacts Sent or Received
	public static final String[] contactDirections  = {"", "Sent/Made by", "Received by"};
	public static final String[] contactDirectionsShort  = {"", "Sent", "Recd"};
	/**
	 * Indexes into contactDirections and contactDirectionsShort, so contactDirection_RECEIVED (2)
	 * gives "Received by" and "Recd".
	 */
	public static final byte contactDirection_SENT_MADE   = 1;		// emails, letters made
	public static final byte contactDirection_RECEIVED = 2;			// emails, letters received

	// Entities
	public static String[] entity  = {"", "Supplier", "Shipping Company", "Warehouse", "Customer", "Pallet Service Company", "Courier"};
	/**
	 * entity, entityTable and entityName are parallel, with index 0 empty. For example,
	 * entity_CUSTOMER (4) maps to "Customer", table tblCustomer and display column TradingName,
	 * while the other entities use column Name.
	 */
	public static String[] entityTable  = {"", "tblSupplier", "tblShippingCompany", "tblWarehouse", "tblCustomer", "tblPalletServiceCompany", "tblCourier"};
	public static String[] entityName  = {"", "Name", "Name", "Name", "TradingName", "Name", "Name"};
	public static final byte entity_SUPPLIER = 1;
	public static final byte entity_SHIPPINGCO = 2;
	public static final byte entity_WAREHOUSE = 3;
	public static final byte entity_CUSTOMER = 4;
	public static final byte entity_PALLETSERVICECO = 5;
	public static final byte entity_COURIER = 6;

	// Salutations
	public static final String[] salutations		= {"", "Mr", "Mrs", "Mr & Mrs", "Miss", "Ms", "Dr", "Prof.", "Sir"};

	// Customer Type : These are the business types of customers
	public static final byte   customerType_WHOLESALER   = 1;
	/**
	 * Each code is the index of its description in customerTypes, for example customerType_HO (2)
	 * gives "Head Office". customerTypeIDs lists 0 to 10, the same positions.
	 */
	public static final byte   customerType_HO           = 2;
	public static final byte   customerType_RETAILER     = 3;
	public static final byte   customerType_ON_TRADE     = 4;
	public static final byte   customerType_CONSUMER     = 5;
	public static final byte   customerType_BRAND_PARTNER= 6;
	public static final byte   customerType_PR= 7;
	public static final byte   customerType_EVENT= 8;
	public static final byte   customerType_WHISKY_CLUB= 9;
	public static final byte   customerType_RESERVE= 10;
	public static final String[] customerTypes = {"", "Wholesaler", "Head Office", "Retailer", "On Trade", "Consumer", "Brand Partner", "PR", "Event", "Whisky Club", "Reserve"};
	public static final int[] customerTypeIDs = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

	// Customer Status : These are the status of customers
	public static final String[] customerStatus    = {"", "Prospect", "Active", "Inactive", "Closed", "Pending"};
	/**
	 * Each code indexes customerStatus, where index 0 is empty, for example customerStatus_CLOSED
	 * (4) gives "Closed".
	 */
	public static final byte   customerStatus_PROSPECT = 1;
	public static final byte   customerStatus_ACTIVE   = 2;
	public static final byte   customerStatus_INACTIVE = 3;
	public static final byte   customerStatus_CLOSED   = 4;
	public static final byte   customerStatus_PENDING  = 5;

	// Duty Status : descriptions of the customers duty status
	public static final String[] dutyStatus        = {"", "UK Duty Paid Delivery", "UK Under Bond Delivery", "UK Duty Deferred", "Export", "Other EC Warehouse", "Diplomatic Order", "Visiting Forces", "Other Duty Free Use", "Transfer Stock within LCB"};
	/**
	 * addDutyToOrders, underBond and underBondType run parallel to dutyStatus by index. Only index
	 * 1 has duty added, with underBond "N" and type "P". Index 2 has "Y" and "U".
	 */
	public static final Boolean[] addDutyToOrders  = {new Boolean(false), new Boolean(true), new Boolean(false), new Boolean(false), new Boolean(false), new Boolean(false), new Boolean(false), new Boolean(false), new Boolean(false), new Boolean(false)};
	public static final String [] underBond        = {"",  "N", "Y", "Y", "Y", "Y", "Y", "Y", "Y", "Y"};
	public static final String [] underBondType    = {"",  "P", "U", "U", "X", "E", "D", "V", "O", "T"};

	// Menu Information
	public static Vector<MenuItemAccelerator> menuItemAccelerators = null;
	/**
	 * Both vectors stay null until setupMenuItemAccelerators and setupMenuItemAccess run. Each
	 * call replaces its vector with a new one.
	 */
	public static Vector<MenuItemAccess> menuItemAccess = null;

	// Reference to main navigation frame
	public static Navigation navigation = null;

	// Maintains who is logged on
	public static Logon userLogon = null;
	
	// Whether to show the Utilities menu.
	public static boolean enableUtilitiesMenu = true;


	/**
	Read the settings from the definition file.
	 */
	public static void OpenDefinitionFile()
	throws Exception
	{
		// Each line is split at its first '=', and both sides are trimmed. The value may therefore
		// contain further '=' characters, and when a key appears twice the later line wins.
		String definitionFileLine = null;

		try
		{
			// A missing file surfaces as FileNotFoundException here. The outer catch rethrows it
			// as an Exception that names definitionFile.
			FileReader     fr = new FileReader(definitionFile);
			BufferedReader br = new BufferedReader(fr);

			// readLine returns null at end of file. The body skips a null line, and the same null
			// ends the loop, so the last pass does no work.
			do
			{
				try
				{
					definitionFileLine = br.readLine();

					if (definitionFileLine != null)
					{
						int pos = definitionFileLine.indexOf('=');

						// pos > 0 skips lines with no '=' and lines that start with '=' (an empty
						// key). Such lines, like any key not matched below, are ignored without
						// error.
						if (pos > 0)
						{
							String definitionType  = definitionFileLine.substring(0, pos).trim();
							String definitionValue = definitionFileLine.substring(pos+1).trim();

							// Keys are compared ignoring case, so "dbserver = host" sets db_server
							// to "host" just as "DBServer=host" does.
							if (definitionType.equalsIgnoreCase("Database")) {database = definitionValue;}
							if (definitionType.equalsIgnoreCase("DBServer")) {db_server = definitionValue;}
							if (definitionType.equalsIgnoreCase("DBPort")) {db_port = definitionValue;}
							if (definitionType.equalsIgnoreCase("DBName")) {db_name = definitionValue;}
							if (definitionType.equalsIgnoreCase("DBUsername")) {db_username = definitionValue;}
							if (definitionType.equalsIgnoreCase("DBPassword")) {db_password = definitionValue;}
							if (definitionType.equalsIgnoreCase("Environment")) {environment = definitionValue;}
							if (definitionType.equalsIgnoreCase("Help")) {helpDirectory = definitionValue;}
							if (definitionType.equalsIgnoreCase("Reports")) {reportDirectory = definitionValue;}
							// These two keys set static fields on other classes rather than on
							// Params.
							if (definitionType.equalsIgnoreCase("ReleaseServer")) {ReleaseNumber.ftpHostname = definitionValue;}
							if (definitionType.equalsIgnoreCase("PostcodeService")) {CraftyClicks.serviceAddress = definitionValue;}
							if (definitionType.equalsIgnoreCase("Branding"))
							{
								String brandingName = definitionValue;
								// Reset to the default first, so a Branding value that matches no
								// entry leaves branding at 0 and keeps the current titles. A match
								// sets the titles to the value as written in the file, in its own
								// letter case.
								branding = branding_AXIOM_BRANDS;
								for (int i=0;i<Params.brandings.length;i++)
								{
									if (Params.brandings[i].equalsIgnoreCase(brandingName))
									{
										branding = i;
										applicationTitle = brandingName;
										licensedApplicationTitle = applicationTitle;
										break;
									}
								}
							}
						}
					}
				}
				catch (IOException e)
				{
					throw new Exception("Error reading from definition file " + definitionFile + "\n" + e.getMessage());
				}
			}
			while (definitionFileLine != null);

			try
			{
				// Closing the FileReader also ends the BufferedReader that wraps it. A failure
				// here is rethrown with the file name.
				fr.close();
			}
			catch (Exception e)
			{
				throw new Exception("Error closing definition file " + definitionFile + "\n" + e.getMessage());
			}
		}
		catch (FileNotFoundException e)
		{
			throw new Exception("Error opening definition file " + definitionFile + "\n" + e.getMessage());
		}

		// Database date format codes used by the date fields
		if ("DERBY".equalsIgnoreCase(database))
		{
			// Calling equalsIgnoreCase on the literal means a null database, from a file with no
			// Database key, does not throw. It falls through to the else branch with code 0.
			dateDBFormat = 5;
			dateTimeDBFormat = 5;
		}
		else if ("SQLSERVER".equalsIgnoreCase(database))
		{
			dateDBFormat = 3;
			dateTimeDBFormat = 3;
		}
		else if ("MSACCESS".equalsIgnoreCase(database))
		{
			dateDBFormat = 1;
			dateTimeDBFormat = 1;
		}
		else if ("MYSQL".equalsIgnoreCase(database))
		{
			dateDBFormat = 4;
			dateTimeDBFormat = 4;
		}
		else if ("POSTGRESQL".equalsIgnoreCase(database))
		{
			dateDBFormat = 6;
			dateTimeDBFormat = 6;
		}
		else
		{
			// Any database value not listed above, including null, gets code 0 for both dates and
			// date-times.
			dateDBFormat = 0;
			dateTimeDBFormat = 0;
		}
	}


	/**
	Read the parameter values from the table in the database.
	 */
	public static void readParameterDetails()
	{
		String query = "";

		// Reads the single settings row with ID 1. If that row is missing, resultSet.next() is
		// false and every formatting field keeps its current value.
		query = " select GroupDelimiter," +
				"\t DecimalDelimiter," +
				"\t ShowGroupDelimiter," +
				"\t ShowNegativeInRed," +
				"\t CurrencySymbol," +
				"\t CurrencyCode," +
				"\t DecimalPlaces," +
				"\t DateInputFormat," +
				"\t DateDelimiter," +
				"\t TimeDelimiter," +
				"\t DateFormat," +
				"\t DateTimeFormat" +
				" from   tblSystemParameters" +
				" where  ID = 1";

		// Any exception in this block is swallowed. A failure part way leaves earlier assignments
		// in place, so currencyCode and amountDecimalPlaces can be updated while the separators
		// and date settings are not.
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

			if (resultSet.next())
			{
				boolean showGroupDelimiter = false;
				boolean showNegativeInRed  = false;

				// Columns are read by position, so their order must match the select list above.
				String amountGroupDelim        = resultSet.getString(1);
				String amountDecimalDelim      = resultSet.getString(2);
				String showGroupDelim          = resultSet.getString(3);
				String showNegInRed            = resultSet.getString(4);
				String amountCurrencySymbol    = resultSet.getString(5);
				currencyCode                   = resultSet.getString(6);
				amountDecimalPlaces            = resultSet.getInt(7);
				byte   dateInputFmt            = resultSet.getByte(8);
				String dateDelim               = resultSet.getString(9);
				String timeDelim               = resultSet.getString(10);
				byte   dateFmt                 = resultSet.getByte(11);
				byte   dateTimeFmt             = resultSet.getByte(12);

				// Only an exact "T" turns these options on. "t", "Y" or null leave them false.
				if      (showGroupDelim  != null && showGroupDelim.equals("T"))
				{
					showGroupDelimiter = true;
				}
				if (showNegInRed != null && showNegInRed.equals("T"))
				{
					showNegativeInRed = true;
				}

				// Only the first character of each delimiter column is used. An empty or null
				// value throws here, and the catch below then skips everything after this point.
				amountFormat.setGroupingSeparator(amountGroupDelim.charAt(0));
				amountFormat.setDecimalSeparator(amountDecimalDelim.charAt(0));

				// Worked example: grouping on with 3 decimal places gives "###,##0.000". Grouping
				// off with 0 places gives "#####0" and no decimal point.
				String formatPattern = "";
				if (showGroupDelimiter)
				{
					formatPattern = "###,##0";
				}
				else
				{
					formatPattern = "#####0";
				}

				if (amountDecimalPlaces > 0)
				{
					formatPattern += ".";
					for (int i=0;i<amountDecimalPlaces;i++)
					{
						formatPattern += "0";
					}
				}
				amountFormat.setFormatPattern(formatPattern);

				// Red display and the minus sign are set as opposites, so a negative amount shows
				// in exactly one of the two ways.
				if (showNegativeInRed)
				{
					amountFormat.setShowNegativeInRed(true);
					amountFormat.setShowMinusSign(false);
				}
				else
				{
					amountFormat.setShowNegativeInRed(false);
					amountFormat.setShowMinusSign(true);
				}

				// A null or empty symbol only turns the symbol off. The symbol previously stored
				// on amountFormat is not cleared.
				if (amountCurrencySymbol != null && !amountCurrencySymbol.equals(""))
				{
					amountFormat.setCurrencySymbol(amountCurrencySymbol);
					amountFormat.setShowCurrencySymbol(true);
				}
				else
				{
					amountFormat.setShowCurrencySymbol(false);
				}

				// The date settings are applied last, so they change only when all the amount
				// settings above succeeded.
				dateInputFormat                = dateInputFmt;
				dateDelimiter                  = dateDelim.charAt(0);
				timeDelimiter                  = timeDelim.charAt(0);
				dateFormat                     = dateFmt;
				dateTimeFormat                 = dateTimeFmt;
			}
			resultSet.close();
		}
		catch (Exception e)
		{
		}


		// Runs in its own try block, so a failure reading the formatting row does not stop the
		// security flag from loading.
		query = " select EnableSecurity" +
				" from   tblSecurityParameters" +
				" where  ID = 1";

		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

			// If no row exists, securityEnabled keeps its current value. If a row exists, anything
			// other than "T", including null, sets it to false.
			if (resultSet.next())
			{
				String enableSecurity = resultSet.getString(1);
				if (enableSecurity != null)
				{
					if (enableSecurity.equals("T"))
					{
						securityEnabled = true;
					}
					else
					{
						securityEnabled = false;
					}
				}
				else
				{
					securityEnabled = false;
				}
			}
			resultSet.close();
		}
		catch (Exception e)
		{
		}
	}


	/**
	Enable/disable security for the system
	 */
	public static synchronized void setSecurityEnabled(boolean enabled)
	throws Exception
	{
		// Kept as a quoted SQL literal so it can go straight into either statement below.
		String enableSecurity = "'F'";
		if (enabled)
		{
			enableSecurity = "'T'";
		}

		String saveStatement = "";
		boolean update       = false;

		// Checks whether row 1 exists, to choose between UPDATE and INSERT. Both this check and
		// the write use the "synchronizeddb" connection, and the method is synchronized on the
		// class.
		String query = " select 0" +
						" from   tblSecurityParameters" +
						" where  ID = 1";

		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("synchronizeddb_statement", query);

			if (resultSet.next())
			{
				update = true;
			}
			resultSet.close();
		}
		catch (SQLException ex)
		{
			// SQL errors are rethrown with their SQL state and vendor error code added to the
			// message.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception ex)
		{
			throw ex;
		}

		if (update)
		{
			saveStatement = " update tblSecurityParameters" +
							" set\t EnableSecurity = " + enableSecurity +
							" where\t ID = 1";
		}
		else
		{
			saveStatement = " insert into tblSecurityParameters" +
							"\t(ID," +
							"\t EnableSecurity)" +
							" values " +
							"(1," +
							enableSecurity +
							")";
		}


		// The write is committed explicitly. On failure it is rolled back, and any rollback error
		// is ignored so that the original exception reaches the caller.
		try
		{
			DatabaseManager.executeUpdate("synchronizeddb_statement", saveStatement);
			DatabaseManager.commit("synchronizeddb");
		}
		catch (Exception ex)
		{
			try
			{
				DatabaseManager.rollback("synchronizeddb");
			}
			catch (Exception e) {}
			throw ex;
		}
	}


	/**
	Reads the accelerator keys set up for the user. This is to be called whenever a user logs on the system.
	 */
	public static void setupMenuItemAccelerators()
	{
		// The vector is replaced before the userID check, so callers get an empty list rather than
		// null when nobody is logged on, and the previous user's shortcuts are discarded.
		menuItemAccelerators = new Vector<MenuItemAccelerator>();

		if (userID.equals("")) return;

		String query = "";

		// The user ID goes through StringManager.SQLStringFormat before it is placed inside the
		// quotes.
		query = " select AcceleratorKey," +
				"\t MenuItemPath," +
				"\t MenuName," +
				"\t MenuItemName" +
				" from\t tblMenuShortcuts" +
				" where\t UserID = '" + StringManager.SQLStringFormat(userID) + "'";
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

			// Each row becomes one accelerator. Text columns are trimmed, and null columns stay
			// null.
			while (resultSet.next())
			{
				int acceleratorKey   = resultSet.getInt(1);
				String menuItemPath  = resultSet.getString(2);
				String menuName      = resultSet.getString(3);
				String menuItemName  = resultSet.getString(4);

				if (menuItemPath  != null) menuItemPath  = menuItemPath.trim();
				if (menuName      != null) menuName      = menuName.trim();
				if (menuItemName  != null) menuItemName  = menuItemName.trim();

				menuItemAccelerators.addElement(new MenuItemAccelerator(menuItemPath, menuName, menuItemName, acceleratorKey));
			}
			resultSet.close();
		}
		catch (Exception e) {}
	}


	/**
	Reads the user menu access for the user. This is to be called whenever a user logs on the system.
	 */
	public static void setupMenuItemAccess()
	{
		// Same pattern as setupMenuItemAccelerators. Access rows are selected by the numeric
		// userTypeID, not by the user ID.
		menuItemAccess = new Vector<MenuItemAccess>();

		if (userID.equals("")) return;

		String query = "";

		query = " select MenuItemPath," +
				"\t MenuName," +
				"\t MenuItemName" +
				" from\t tblMenuAccess" +
				" where\t UserType = " + userTypeID;
		try
		{
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

			while (resultSet.next())
			{
				String menuItemPath  = resultSet.getString(1);
				String menuName      = resultSet.getString(2);
				String menuItemName  = resultSet.getString(3);

				if (menuItemPath  != null) menuItemPath  = menuItemPath.trim();
				if (menuName      != null) menuName      = menuName.trim();
				if (menuItemName  != null) menuItemName  = menuItemName.trim();

				menuItemAccess.addElement(new MenuItemAccess(menuItemPath, menuName, menuItemName));
			}
			resultSet.close();
		}
		catch (Exception e) {}
	}


	/**
		Convert time to a string. format -> 0h 00m 00s
		@param	timeInSeconds time in seconds
		@return	formatted string containing time
	*/
	public static String formatTime(long timeInSeconds)
	{
		// Worked example: 3725 seconds gives 1 hour with 125 left, then 2 minutes with 5 left, so
		// "1h 02m 05s". 65 gives "01m 05s" and 7 gives "07s". Minutes and seconds are always
		// padded to two digits.
		String formattedTime = "";
		int hours   = 0;
		int minutes = 0;
		int seconds = 0;
		String min = "";
		String sec = "";

		if (timeInSeconds >= 3600)
		{
			// Division of the long is already integral, so Math.floor does not change the value.
			// Negative input skips both divisions, and -5 yields "0-5s".
			hours    = (int) Math.floor(timeInSeconds/3600);
			timeInSeconds -= hours * 3600;
		}

		if (timeInSeconds >=  60)
		{
			minutes = (int) Math.floor(timeInSeconds/60);
			timeInSeconds  -= minutes * 60;
		}

		seconds = (int) timeInSeconds;

		if (hours != 0)
		{
			if (minutes < 10)
			{
				min = "0" + minutes;
			}
			else
			{
				min = "" + minutes;
			}
			if (seconds < 10)
			{
				sec = "0" + seconds;
			}
			else
			{
				sec = "" + seconds;
			}
			formattedTime = hours + "h " + min + "m " + sec + "s";
		}
		else if (minutes != 0)
		{
			if (minutes < 10)
			{
				min = "0" + minutes;
			}
			else
			{
				min = "" + minutes;
			}
			if (seconds < 10)
			{
				sec = "0" + seconds;
			}
			else
			{
				sec = "" + seconds;
			}
			formattedTime = min + "m " + sec + "s";
		}
		else
		{
			if (seconds < 10)
			{
				sec = "0" + seconds;
			}
			else
			{
				sec = "" + seconds;
			}
			formattedTime = sec + "s";
		}
		return formattedTime;
	}


	/**
		Convert time to a string. format -> x weeks, yy days, zz hours, aa minutes, bb seconds
		@param	timeInSeconds time in seconds
		@param	showSeconds whether to include the seconds
		@return	formatted string containing time
	*/
	public static String formatTime(long timeInSeconds, boolean showSeconds)
	{
		// Worked example: 694861 seconds is 1 week (604800) with 90061 left, then 1 day, 1 hour, 1
		// minute and 1 second. The result is "1 week, 1 day, 1 hour, 1 minute, 1 second".
		String formattedTime = "";

		int weeks   = 0;
		int days    = 0;
		int hours   = 0;
		int minutes = 0;
		int seconds = 0;
		// Each label starts with a space, so appending it to the number gives "3 days". The
		// singular form is used only when the count is exactly 1.
		String  weeksLabel   = " ";
		String  daysLabel    = " ";
		String  hoursLabel   = " ";
		String  minutesLabel = " ";
		String  secondsLabel = " ";

		if (timeInSeconds >= (7 * 86400))
		{
			weeks    = (int) Math.floor(timeInSeconds/(7 * 86400));
			timeInSeconds -= weeks * (7 * 86400);
		}

		if (timeInSeconds >= 86400)
		{
			days    = (int) Math.floor(timeInSeconds/86400);
			timeInSeconds  -= days * 86400;
		}

		if (timeInSeconds >= 3600)
		{
			hours    = (int) Math.floor(timeInSeconds/3600);
			timeInSeconds -= hours * 3600;
		}

		if (timeInSeconds >=  60)
		{
			minutes = (int) Math.floor(timeInSeconds/60);
			timeInSeconds  -= minutes * 60;
		}

		seconds = (int) timeInSeconds;

		if (weeks == 1)
		{
			weeksLabel += "week";
		}
		else
		{
			weeksLabel += "weeks";
		}
		if (days == 1)
		{
			daysLabel += "day";
		}
		else
		{
			daysLabel += "days";
		}
		if (hours == 1)
		{
			hoursLabel += "hour";
		}
		else
		{
			hoursLabel += "hours";
		}
		if (minutes == 1)
		{
			minutesLabel += "minute";
		}
		else
		{
			minutesLabel += "minutes";
		}
		if (seconds == 1)
		{
			secondsLabel += "second";
		}
		else
		{
			secondsLabel += "seconds";
		}

		// Units with a zero count are left out. An input of 0 returns "", and so does 45 when
		// showSeconds is false. Weeks always come first, so the " " separator in this branch is
		// never added.
		if (weeks > 0)
		{
			if (!formattedTime.equals("")) formattedTime += " ";
			formattedTime += weeks + weeksLabel;
		}
		if (days > 0)
		{
			if (!formattedTime.equals("")) formattedTime += ", ";
			formattedTime += days + daysLabel;
		}
		if (hours > 0)
		{
			if (!formattedTime.equals("")) formattedTime += ", ";
			formattedTime += hours + hoursLabel;
		}
		if (minutes > 0)
		{
			if (!formattedTime.equals("")) formattedTime += ", ";
			formattedTime += minutes + minutesLabel;
		}
		if (seconds > 0 && showSeconds)
		{
			if (!formattedTime.equals("")) formattedTime += ", ";
			formattedTime += seconds + secondsLabel;
		}

		return formattedTime;
	}




	/**
		Format names in the fields provided into a string.
	 */
	public static String formatName(String salutation, String forenames, String surname)
	{
		// Null and empty parts are skipped, and the rest are joined with single spaces, so a null
		// forenames gives salutation and surname with one space between them.
		String name = "";

		if (salutation != null && !salutation.equals(""))
		{
			if (!name.equals("")) name += " ";
			name += salutation;
		}
		if (forenames != null && !forenames.equals(""))
		{
			if (!name.equals("")) name += " ";
			name += forenames;
		}
		if (surname != null && !surname.equals(""))
		{
			if (!name.equals("")) name += " ";
			name += surname;
		}
		return name;
	}

	/**
		Format addresses in the fields provided into a string.
	 */
	public static String formatAddress(String line1, String line2, String line3, String town, String county, String postcode, String country)
	{
		// Lines, town and county are joined with ", ", but postcode and country are preceded by ".
		// ". Parts A, T, P and C give "A, T. P. C". Null or empty parts are skipped, and all-empty
		// input returns "".
		String address = "";

		if (line1 != null && !line1.equals(""))
		{
			if (!address.equals("")) address += ", ";
			address += line1;
		}
		if (line2 != null && !line2.equals(""))
		{
			if (!address.equals("")) address += ", ";
			address += line2;
		}
		if (line3 != null && !line3.equals(""))
		{
			if (!address.equals("")) address += ", ";
			address += line3;
		}
		if (town != null && !town.equals(""))
		{
			if (!address.equals("")) address += ", ";
			address += town;
		}
		if (county != null && !county.equals(""))
		{
			if (!address.equals("")) address += ", ";
			address += county;
		}
		if (postcode != null && !postcode.equals(""))
		{
			if (!address.equals("")) address += ". ";
			address += postcode;
		}
		if (country != null && !country.equals(""))
		{
			if (!address.equals("")) address += ". ";
			address += country;
		}
		return address;
	}


	/**
		Format addresses in the fields provided into a string.
	 */
	public static String formatAddress(Address addr)
	{
		String address = "";

		// A null Address returns "" rather than throwing. Otherwise the getters' values go through
		// the seven-part overload.
		if (addr == null) return address;

		String line1 = addr.getLine1();
		String line2 = addr.getLine2();
		String line3 = addr.getLine3();
		String town = addr.getTown();
		String county = addr.getCounty();
		String postcode = addr.getPostcode();
		String country = addr.getCountry();

		address = formatAddress(line1, line2, line3, town, county, postcode, country);

		return address;
	}


	/**
		Format addresses in the fields provided into a multi-line string.
	 */
	public static String formatMultilineAddress(String line1, String line2, String line3, String town, String county, String postcode, String country)
	{
		// The same joining rules as formatAddress, except that each separator ends with a newline,
		// so every part after the first starts on its own line.
		String address = "";

		if (line1 != null && !line1.equals(""))
		{
			if (!address.equals("")) address += ",\n";
			address += line1;
		}
		if (line2 != null && !line2.equals(""))
		{
			if (!address.equals("")) address += ",\n";
			address += line2;
		}
		if (line3 != null && !line3.equals(""))
		{
			if (!address.equals("")) address += ",\n";
			address += line3;
		}
		if (town != null && !town.equals(""))
		{
			if (!address.equals("")) address += ",\n";
			address += town;
		}
		if (county != null && !county.equals(""))
		{
			if (!address.equals("")) address += ",\n";
			address += county;
		}
		if (postcode != null && !postcode.equals(""))
		{
			if (!address.equals("")) address += ".\n";
			address += postcode;
		}
		if (country != null && !country.equals(""))
		{
			if (!address.equals("")) address += ".\n";
			address += country;
		}
		return address;
	}


	/**
		Format addresses in the fields provided into a multi-line string.
	 */
	public static String formatMultilineAddress(Address addr)
	{
		String address = "";
		// A null Address returns "". Otherwise this delegates to the seven-part multi-line
		// overload.
		if (addr == null) return address;

		String line1 = addr.getLine1();
		String line2 = addr.getLine2();
		String line3 = addr.getLine3();
		String town = addr.getTown();
		String county = addr.getCounty();
		String postcode = addr.getPostcode();
		String country = addr.getCountry();

		address = formatMultilineAddress(line1, line2, line3, town, county, postcode, country);

		return address;
	}


	/**
		Get customer name to display
	 */
	public static String getCustomerName(String customerName,
										 String addressLine1,
										 String addressTown,
										 String addressPostcode
										 )
	{
		String customerAddress = "";

		if (addressLine1 != null && !addressLine1.equals(""))
		{
			if (!customerAddress.equals("")) customerAddress += ", ";
			customerAddress += addressLine1;

			if (addressTown != null && !addressTown.equals(""))
			{
				if (!customerAddress.equals("")) customerAddress += ", ";
				customerAddress += addressTown;
			}
		}
		else if (addressTown != null && !addressTown.equals(""))
		{
			if (!customerAddress.equals("")) customerAddress += ", ";
			customerAddress += addressTown;
		}
		else if (addressPostcode != null && !addressPostcode.equals(""))
		{
			if (!customerAddress.equals("")) customerAddress += ", ";
			customerAddress += addressPostcode;
		}

		if (!customerAddress.equals(""))
		{
			customerName += " (" + customerAddress + ")";
		}
		return customerName;
	}


	/**
		Round an amount to a given  number of decimal places
		@param	amount the amount to round
		@param	decimalPlaces number of decimal places
		@return	rounded amount
	*/
	public static double round(double amount, int decimalPlaces)
	{
		// The sign is taken off before rounding so that halves round away from zero both ways.
		// -1.25 to 1 place becomes 12.5, rounds to 13, and returns -1.3, whereas Math.round(-12.5)
		// alone would give -12.
		double multiplier = 1;

		if (amount < 0)
		{
			amount *= -1.0;
			multiplier = -1.0;
		}

		// Zero or negative decimalPlaces skips both loops, so the amount is rounded to a whole
		// number.
		if (decimalPlaces > 0)
		{
			for (int i=0;i<decimalPlaces;i++)
			{
				amount *= 10;
			}
		}

		amount = ((double) Math.round(amount)) * multiplier;

		if (decimalPlaces > 0)
		{
			for (int i=0;i<decimalPlaces;i++)
			{
				amount /= 10;
			}
		}

		return amount;

	}


	/**
		Get the date pattern for the current date display format (0 to 11).
	 */
	public static String getDateFormatString()
	{
		// Codes 0 to 5 put the day first and 6 to 11 the month first. Even codes use a two-digit
		// year and odd codes a four-digit year. An unknown code keeps this literal pattern with
		// '-' whatever dateDelimiter is.
		String dateFormatString = "dd-MMM-yyyy";
		switch (dateFormat)
		{
			// Worked example: code 7 with delimiter '/' gives "MM/dd/yyyy". Code 2 with '-' gives
			// "dd-MMM-yy".
			case 0:
				dateFormatString = "dd" + dateDelimiter + "MM" + dateDelimiter + "yy";
				break;
			case 1:
				dateFormatString = "dd" + dateDelimiter + "MM" + dateDelimiter + "yyyy";
				break;
			case 2:
				dateFormatString = "dd" + dateDelimiter + "MMM" + dateDelimiter + "yy";
				break;
			case 3:
				dateFormatString = "dd" + dateDelimiter + "MMM" + dateDelimiter + "yyyy";
				break;
			case 4:
				dateFormatString = "dd" + dateDelimiter + "MMMM" + dateDelimiter + "yy";
				break;
			case 5:
				dateFormatString = "dd" + dateDelimiter + "MMMM" + dateDelimiter + "yyyy";
				break;
			case 6:
				dateFormatString = "MM" + dateDelimiter + "dd" + dateDelimiter + "yy";
				break;
			case 7:
				dateFormatString = "MM" + dateDelimiter + "dd" + dateDelimiter + "yyyy";
				break;
			case 8:
				dateFormatString = "MMM" + dateDelimiter + "dd" + dateDelimiter + "yy";
				break;
			case 9:
				dateFormatString = "MMM" + dateDelimiter + "dd" + dateDelimiter + "yyyy";
				break;
			case 10:
				dateFormatString = "MMMM" + dateDelimiter + "dd" + dateDelimiter + "yy";
				break;
			case 11:
				dateFormatString = "MMMM" + dateDelimiter + "dd" + dateDelimiter + "yyyy";
				break;
		}

		return dateFormatString;
	}


	/**
		Parse a date from a string
	 */
	public static Date getDate(String stringValue)
	throws Exception
	{
		// Null or empty input returns null. SimpleDateFormat is lenient by default, so fmt.parse
		// accepts some out-of-range values, and only text it cannot parse at all reaches
		// parseDate.
		if (stringValue == null || stringValue.equals("")) return null;

		try
		{
			SimpleDateFormat fmt = new SimpleDateFormat(getDateFormatString());
			return fmt.parse(stringValue);
		}
		catch (Exception e)
		{
			return parseDate(stringValue, getDateFormatString());
		}
	}


	/**
		Parse a date from a string
	 */
	public static Date getDate(String stringValue, String dateFormatString)
	throws Exception
	{
		// The same as getDate(String), but the caller supplies the pattern instead of the current
		// display format.
		if (stringValue == null || stringValue.equals("")) return null;

		try
		{
			SimpleDateFormat fmt = new SimpleDateFormat(dateFormatString);
			return fmt.parse(stringValue);
		}
		catch (Exception e)
		{
			return parseDate(stringValue, dateFormatString);
		}
	}


	/**
	 * Splits the text into at most three tokens, takes day and month positions from
	 * dateInputFormat, and accepts numeric or English month names. Missing month or year parts
	 * default to the current ones. A date that the Calendar rolls over is rejected by comparing
	 * the fields back after setting them.
	 */
	public static Date parseDate(String stringValue, String dateFormatString)
	throws Exception
	{
		// Any run of these characters separates tokens, so "1/Jan/2020" and "1 - Jan - 2020" both
		// give three tokens.
		String validDelimiters = "-/., ";  // If you change these do not remove the space at the end
		String[] fullMonths = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
		String[] abrvMonths = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

		// A year of 0 to 99 is treated as two digits: below 50 it has 2000 added, and 50 to 99 has
		// 1900 added. A year of 100 or more is used as given.
		byte centuryBreak = 50;

		if (stringValue != null && !stringValue.equals(""))
		{
			Calendar dateVal = Calendar.getInstance();

			StringTokenizer dateString = new StringTokenizer(stringValue, validDelimiters);
			String[] dateParts = new String[3];

			String datePartDay=null;
			String datePartMonth=null;
			String datePartYear=null;

			int datePart = 0, day = 0, month = 0, year = 0;
			// A fourth token throws at once. Fewer than three tokens leave the later parts null,
			// and they are then treated as missing.
			while (dateString.hasMoreTokens())
			{
				switch (datePart)
				{
					case 0:
					case 1:
					case 2:
						dateParts[datePart] = dateString.nextToken();
						datePart += 1;
						break;
					default:
						throw new Exception("Invalid Format For A Date");
				}
			}

			// In month-first mode a single token is taken as the month, so the day stays 0.
			// Setting day 0 rolls the Calendar back a day, the check below fails, and the method
			// throws.
			if (dateInputFormat == 0)
			{	// Day before month
				datePartDay   = dateParts[0];
				datePartMonth = dateParts[1];
				datePartYear  = dateParts[2];
			}
			else
			{	// Month before day
				datePartDay   = dateParts[1];
				datePartMonth = dateParts[0];
				datePartYear  = dateParts[2];
			}

			if (datePartDay != null)
			{
				try
				{
					day = Integer.parseInt(datePartDay);
					if (day <  1 || day > 31) throw new Exception("Invalid Value For A Day In Date");
				}
				catch (java.lang.NumberFormatException e)
				{
					throw new Exception("Invalid Value For A Day In Date");
				}
			}
			if (datePartMonth != null)
			{
				// Names are matched ignoring case against the full English names and three-letter
				// abbreviations, whatever the locale. "Sept" matches neither and fails as a number
				// too.
				for (int i=0; i<12; i++)
				{
					if (datePartMonth.equalsIgnoreCase(fullMonths[i]) || datePartMonth.equalsIgnoreCase(abrvMonths[i]))
					{
						month = i+1;
						break;
					}
				}
				if (month == 0)  // full or abbrv month not found
				{
					try
					{
						month = Integer.parseInt(datePartMonth);
						if (month <  1 || month > 12) throw new Exception("Invalid Value For A Month In Date");
					}
					catch (java.lang.NumberFormatException e)
					{
						throw new Exception("Invalid Value For A Month In Date");
					}
				}
			}

			if (datePartYear != null)
			{
				try
				{
					year = Integer.parseInt(datePartYear);
					if (year  <= 99)
					{
						if (year < centuryBreak)
						{  // < centuryBreak goes from 0-49
							year += 2000;
						}
						else
						{  // >= centuryBreak goes from 50 to 99
							year += 1900;
						}
					}
				}
				catch (java.lang.NumberFormatException e)
				{
					throw new Exception("Invalid Value For A Year In Date");
				}
			}

			// Calendar is lenient, so day 31 in a 30-day month rolls into the next month. The
			// comparison below catches this: 31 with month 4 comes back as day 1, so the method
			// throws.
			dateVal.set(Calendar.DATE, day);

			if (month > 0)
			{	// month value is Calendar.JANUARY to Calendar.DECEMBER
				dateVal.set(Calendar.MONTH, month-1);
			}
			else
			{	// month value is Calendar.JANUARY to Calendar.DECEMBER
				month = dateVal.get(Calendar.MONTH)+1;
			}

			if (year > 0)
			{
				dateVal.set(Calendar.YEAR, year);
			}
			else
			{
				year  = dateVal.get(Calendar.YEAR);
			}

			// Set hours, minutes and seconds to 0
			dateVal.set(Calendar.SECOND, 0);
			dateVal.set(Calendar.MINUTE, 0);
			dateVal.set(Calendar.HOUR_OF_DAY, 0);

			// All three fields must read back unchanged for the date to be accepted. The time of
			// day has already been cleared to midnight, apart from milliseconds.
			if (dateVal.get(Calendar.DATE)  == day  &&
					dateVal.get(Calendar.MONTH) == month-1 &&
					dateVal.get(Calendar.YEAR)  == year)
			{
				return dateVal.getTime();
			}
			else
			{
				throw new Exception("Invalid Day Value For The Month In Date");
			}
		}
		return null;
	}


	/**
		Get the current date and time of the client
		@return	current date and time
	*/
	public static synchronized Calendar getCurrentTime()
	throws Exception
	{
		// A static synchronized method locks the Params class, so this waits while getCurrentDate
		// or setSecurityEnabled is running.
		LightDateTimeField currentTime = new LightDateTimeField();
		currentTime.setDateTime(Calendar.getInstance());
		return currentTime.getDateTime();
	}


	/**
		Get the current date of the client
		@return	current date
	*/
	public static synchronized Calendar getCurrentDate()
	throws Exception
	{
		// The stock calculations call this in every loop test, so a long walk reads the clock each
		// week.
		LightDateField currentDate = new LightDateField();
		currentDate.setDate(Calendar.getInstance());
		return currentDate.getDate();
	}


	/**
	Split text at its "\n"'s and break each line so that the width is constrained
	 */
	public static Vector<TextLayout> getSplitLines(String stringValue, Font font, float lineLength)
	{
		// StringTokenizer drops empty tokens, so blank lines vanish: "a\n\nb" gives the breaks of
		// "a" followed by those of "b", with no empty line between them.
		Vector<TextLayout> stringValueLines = new Vector<TextLayout>();

		StringTokenizer stringValueTokenizer = new StringTokenizer(stringValue, "\n");

		while (stringValueTokenizer.hasMoreTokens())
		{
			String stringValueLine = stringValueTokenizer.nextToken();

			// Each line is broken by StringBreaker to fit lineLength in the given font. The pieces
			// are appended in order.
			Vector<TextLayout> splitLines = StringBreaker.breakString(stringValueLine, font, lineLength);

			for (int i=0;i<splitLines.size();i++)
			{
				stringValueLines.addElement(splitLines.elementAt(i));
			}
		}

		return stringValueLines;
	}


	public static String initCap(String text) 
	{
		// Starting as a space makes the first character uppercase. After a space, hyphen or full
		// stop the next character is uppercased, and all others are lowercased. "aBC-dEF x.y"
		// becomes "Abc-Def X.Y".
		char prevChar = ' '; // intialize for first character
		String initCapText = new String();

		for ( int i = 0; i < text.length(); i++ ) 
		{
			if (prevChar == ' ' || prevChar == '-' || prevChar == '.')
			{
				initCapText += Character.toUpperCase(text.charAt(i));;
			}
			else
			{
				initCapText += Character.toLowerCase(text.charAt(i));;
			}
			prevChar = text.charAt(i);
		}
		return initCapText;
	} 

	
	
	/**
		Checks to see if the user is allowed to delete records.
	 */
	public static boolean deleteRecordsEnabled()
	throws Exception
	{
		// With security off, or for the system admin ID, the answer is true without a query.
		// Otherwise no access-rights row means false, and a row means true only for an exact "T".
		boolean deleteRecords = false;

		if (!Params.securityEnabled || Params.userID.equals(Params.systemAdminUserID))
		{
			deleteRecords = true;
		}
		else
		{
			String query = " select DeleteRecords" +
										 " from   tblAccessRights" +
										 " where  UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'";

			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
				if (resultSet.next())
				{
					String delRecords = resultSet.getString(1);

					if (delRecords  !=  null &&
							delRecords.equals("T")
						 )
					{
						deleteRecords = true;
					}
					else
					{
						deleteRecords = false;
					}
				}
				resultSet.close();
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			catch (Exception ex)
			{
				throw ex;
			}
		}

		return deleteRecords;
	}


	/**
		Format the date and time and print it to std out.
	*/
	public static void log(String message)
	{
		// Any error while building the timestamp is swallowed, so log never throws and the message
		// is simply not printed. Output goes to standard out as "[time]: message".
		try
		{
			LightDateTimeField time = new LightDateTimeField();
			time.setDisplayFormat((byte) 9, dateDelimiter, timeDelimiter, dateTimeDBFormat);
			time.setDateTime(getCurrentTime());
			System.out.println("[" + time.getText() + "]: " + message);
		}
		catch (Exception e) {}
	}


	/**
		Choose a file to open or save.
	 */
	public static String chooseFile(Window parentFrame, String currFilename, String filter, int mode)
	{
		// The dialog opens in the process working directory unless currFilename names an existing
		// file, which is then preselected. Only a JFrame or EscapeDialog parent is handled.
		String filename = currFilename;

		File fileDirectory = new File(System.getProperty("user.dir"));

		FileDialog fd = null;

		if (parentFrame instanceof JFrame)
		{
			fd = new FileDialog((JFrame) parentFrame, "Choose File", mode);
		}
		if (parentFrame instanceof EscapeDialog)
		{
			fd = new FileDialog((EscapeDialog) parentFrame, "Choose File", mode);
		}

		fd.setIconImage(iconImage);
		fd.setMultipleMode(false);

		boolean fileSet = false;

		if (currFilename != null && !currFilename.equals(""))
		{
			File f = new File(currFilename);
			if (f.exists())
			{
				fd.setFile(f.getPath());
				fileSet = true;
			}
			else
			{
				fd.setDirectory(fileDirectory.getPath());
			}
		}
		else
		{
			fd.setDirectory(fileDirectory.getPath());
		}

		// The filter is used as the initial file name only when no existing file was preselected.
		if (!fileSet  &&  filter != null &&  !filter.equals(""))
		{
			fd.setFile(filter);
		}

		fd.setVisible(true);

		String fname = fd.getFile();

		// On cancel getFile returns null, and the method then returns null rather than the file
		// name passed in. Otherwise the path of the first selected file is returned.
		if (fname != null)
		{
			File f = fd.getFiles()[0];
			filename = f.getPath();
		}
		else
		{
			filename = null;
		}

		return filename;
	}


	/**
		Choose files to open or save.
	 */
	public static File[] chooseFiles(Window parentFrame, String filter, int mode)
	{
		// Opens in the working directory with multiple selection on. FileDialog.getFiles returns
		// an empty array when the user cancels, so callers get an empty array rather than null.
		File fileDirectory = new File(System.getProperty("user.dir"));

		FileDialog fd = null;
		if (parentFrame instanceof JFrame)
		{
			fd = new FileDialog((JFrame) parentFrame, "Choose Files", mode);
		}
		if (parentFrame instanceof EscapeDialog)
		{
			fd = new FileDialog((EscapeDialog) parentFrame, "Choose Files", mode);
		}

		fd.setIconImage(iconImage);
		fd.setDirectory(fileDirectory.getPath());
		fd.setMultipleMode(true);

		if (filter != null &&  !filter.equals(""))
		{
			fd.setFile(filter);
		}

		fd.setVisible(true);

		return fd.getFiles();
	}


	/**
		Generate a file in the temporary directory in which to store a spreadsheet report.
	 */
	public static File getReportFile(String reportTitle)
	throws Exception
	{
		// Worked example: title "Sales" gives "Sales - " followed by the current date as
		// dd-MMM-yyyy, a space and HHmmss, then ".xlsx", in the system temporary directory.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HHmmss");
		// createTempFile is used to find the temporary directory. The file returned is deleted and
		// swapped for one named from the report title and the current date.
		File exportFile = File.createTempFile(Params.applicationTitle, ".xlsx");
		// Only the directory of the temporary file is wanted, so it is deleted at once. The
		// returned File does not exist until the caller writes it.
		exportFile.delete();
		exportFile = new File(exportFile.getParent(), reportTitle + " - " + dateFormat.format(getCurrentDate().getTime()) + ".xlsx");
		// Recorded in tempFiles so the session keeps a list of the report files it has named.
		Params.tempFiles.addElement(exportFile);
		return exportFile;
	}


	/**
		Calculate the storage cost due for a stock item.

	 	Starting from the landed date, each week is charged at the warehouse weekly storage cost for the number of
	 	cases still in stock, after subtracting the sales orders placed in that week, until no stock is left or the
	 	current date is reached. Cases under the warehouse half rate volume are charged at half rate.
	 	If removeReLandedStockFromSalesOrder is set, re-landed bottles on the sales orders are also subtracted.
	 */
	public static double getStorageCost(long stockItemID)
	throws Exception
	{
		double storageCost = 0;
		LightDateField landedDate = new LightDateField();
		LightDateField salesOrderFromDate = new LightDateField();
		LightDateField salesOrderToDate = new LightDateField();
		long warehouseID = 0;
		float halfRateVolume = 0f;
		long supplierID = 0;
		float weeklyStorageCost = 0;
		int bottlesPerCase = 0;
		float volumeOfLiquid = 0;
		int numberOfBottles = 0;

		salesOrderFromDate.setDisplayFormat(dateFormat, dateDelimiter, dateDBFormat);
		salesOrderToDate.setDisplayFormat(dateFormat, dateDelimiter, dateDBFormat);

		try
		{
			// Left joins keep the stock item even when its order, product or warehouse row is
			// missing. Those columns then read back as 0 from getLong, getInt and getFloat, which
			// turns off the half rate and supplier-specific pricing.
			String query = " select tblStockItem.LandedAtWarehouseDate," +
				"\t     tblWarehouse.ID," +
				"        tblWarehouse.HalfRateVolume," +
				"\t     tblProduct.SupplierID," +
				"\t     tblProduct.BottlesPerCase," +
				"        tblProduct.VolumeOfLiquid," +
				"\t     tblStockItem.TotalBottlesLanded" +
				" from   (((tblStockItem left join tblPurchaseOrderItem on" +
				"     tblPurchaseOrderItem.PurchaseOrderID = tblStockItem.PurchaseOrderID and" +
				"    tblPurchaseOrderItem.ItemID = tblStockItem.PurchaseOrderItemID) left join tblPurchaseOrder on" +
				"     tblPurchaseOrder.ID = tblPurchaseOrderItem.PurchaseOrderID) left join tblProduct on" +
				"     tblProduct.ID = tblPurchaseOrderItem.ProductID) left join tblWarehouse on" +
				"     tblWarehouse.ID = tblPurchaseOrder.WarehouseID" +
				" where  tblStockItem.ID = " + stockItemID;

			ResultSet resultSet = DatabaseManager.executeQuery("db_statement3", query);

			// With no stock item row the landed date stays empty, the weekly walk is skipped, and
			// the cost is 0.
			if (resultSet.next())
			{
				landedDate.setDate(resultSet.getDate(1));
				warehouseID = resultSet.getLong(2);
				halfRateVolume = resultSet.getFloat(3);
				supplierID = resultSet.getLong(4);
				bottlesPerCase = resultSet.getInt(5);
				volumeOfLiquid = resultSet.getFloat(6);
				numberOfBottles = resultSet.getInt(7);
			}
			resultSet.close();

			if (!landedDate.getText().equals(""))
			{
				Calendar weekStart = Calendar.getInstance();
				Calendar weekEnd   = Calendar.getInstance();

				// Only the date fields are copied from the landed date. weekEnd starts 7 days
				// after weekStart, so each pass covers one week, with the start included and the
				// end excluded.
				weekStart.set(Calendar.DATE, landedDate.getDate().get(Calendar.DATE));
				weekStart.set(Calendar.MONTH, landedDate.getDate().get(Calendar.MONTH));
				weekStart.set(Calendar.YEAR, landedDate.getDate().get(Calendar.YEAR));

				weekEnd.set(Calendar.DATE, landedDate.getDate().get(Calendar.DATE));
				weekEnd.set(Calendar.MONTH, landedDate.getDate().get(Calendar.MONTH));
				weekEnd.set(Calendar.YEAR, landedDate.getDate().get(Calendar.YEAR));
				weekEnd.add(Calendar.DATE, 7);

				// The body runs at least once, and the week is advanced before the test. With a
				// landing 20 days before today, two weeks are charged: after the first the end
				// moves to day 14, before today, and after the second to day 21, which is not.
				do
				{
					salesOrderFromDate.setDate(weekStart);
					salesOrderToDate.setDate(weekEnd);

					// Supplier-specific rates sort before the general rate for the same warehouse,
					// and among those the latest effective date on or before the week start sorts
					// first. Only the first row is used.
					query = " select Cost" +
						" from   tblWarehouseWeeklyStorage" +
						" where  WarehouseID = " + warehouseID +
						" and    (SupplierID is null or SupplierID = 0 or SupplierID = " + supplierID + ")" +
						" and    EffectiveDate <= " + salesOrderFromDate.getDBQueryDate() +
						" order by SupplierID desc, EffectiveDate desc";
					resultSet = DatabaseManager.executeQuery("db_statement3", query);
					// If no rate row is found, weeklyStorageCost keeps the previous week's value,
					// which is 0 in the first week.
					if (resultSet.next())
					{
						weeklyStorageCost = resultSet.getFloat(1);

						// Half rate applies when one case holds no more than the warehouse limit.
						// For example, 6 bottles of 0.7 each is 4.2, which at a limit of 5 halves
						// the rate. A limit of 0 turns this off.
						if (halfRateVolume != 0 && (bottlesPerCase * volumeOfLiquid <= halfRateVolume))
						{
							// If line is under half rate volume then apply half rate
							weeklyStorageCost *= 0.5f;
						}
					}
					resultSet.close();

					// Only orders placed on or after the week's start date and before its end date
					// reduce the stock for that week. Later weeks start from the reduced count.
					query = " select tblSalesOrderItem.CasesOrdered," +
						"\t     tblSalesOrderItem.BottlesOrdered," +
						"\t     tblSalesOrderItem.TotalBottlesReLanded" +
						" from   tblSalesOrderItem," +
						"\t     tblSalesOrder" +
						" where  tblSalesOrderItem.SalesOrderID = tblSalesOrder.ID and" +
						"    tblSalesOrderItem.StockItemID = " + stockItemID +
						" and    tblSalesOrder.OrderPlacedDate >= " + salesOrderFromDate.getDBQueryDate() + " and tblSalesOrder.OrderPlacedDate < " + salesOrderToDate.getDBQueryDate();

					resultSet = DatabaseManager.executeQuery("db_statement3", query);
					// Worked example: 2 cases and 3 bottles at 12 per case remove 27 bottles. With
					// the re-landed option on and 4 re-landed bottles, 31 are removed.
					while (resultSet.next())
					{
						int casesOrdered       = resultSet.getInt(1);
						int bottlesOrdered     = resultSet.getInt(2);
						int totalBottlesReLanded = resultSet.getInt(3);

						if (removeReLandedStockFromSalesOrder)
						{
							numberOfBottles -= (casesOrdered * bottlesPerCase) + bottlesOrdered + totalBottlesReLanded;
						}
						else
						{
							numberOfBottles -= (casesOrdered * bottlesPerCase) + bottlesOrdered;
						}
					}
					resultSet.close();

					// The walk stops when stock reaches 0 or below, and that week is not
					// charged.
					if (numberOfBottles <= 0)
					{
						break;
					}

					// A product with no case size is priced per bottle, so each bottle counts as
					// one case from here on.
					if (bottlesPerCase == 0)
					{
						bottlesPerCase = 1;
					}

					// Part cases round up: 25 bottles at 12 per case gives 2, and since 24 is less
					// than 25 the count becomes 3.
					int numberOfCases = numberOfBottles / bottlesPerCase;
					if (numberOfCases * bottlesPerCase < numberOfBottles) numberOfCases++;

					// Each week is rounded to 2 places before it is added. 3 cases at 0.12345 adds
					// 0.37, not 0.37035.
					storageCost += Params.round(numberOfCases * weeklyStorageCost, 2);

					weekStart.add(Calendar.DATE, 7);
					weekEnd.add(Calendar.DATE, 7);
				}
				while (weekEnd.before(getCurrentDate()));
			}
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception ex)
		{
			throw ex;
		}

		return storageCost;
	}


	/**
		Calculate the Reserve customer rent charge (per case per quarter) for the stock item.

	 	Starting from the landed date, each week is charged at the weekly share of the rent that is effective for
	 	that week, for the number of cases still in stock after subtracting the sales and transfer orders placed in
	 	that week, until no stock is left or the current date is reached.
	 	If removeReLandedStockFromSalesOrder is set, re-landed bottles on the sales orders are also subtracted.
	 */
	public static float getReserveCustomerRent(long stockItemID)
		throws Exception
	{
		float totalRent = 0;
		LightDateField effectiveDate = new LightDateField();
		LightDateField landedDate = new LightDateField();
		LightDateField orderDate = new LightDateField();
		LightDateField weekFromDate = new LightDateField();
		LightDateField weekToDate = new LightDateField();

		effectiveDate.setDisplayFormat(dateFormat, dateDelimiter, dateDBFormat);
		landedDate.setDisplayFormat(dateFormat, dateDelimiter, dateDBFormat);
		orderDate.setDisplayFormat(dateFormat, dateDelimiter, dateDBFormat);
		weekFromDate.setDisplayFormat(dateFormat, dateDelimiter, dateDBFormat);
		weekToDate.setDisplayFormat(dateFormat, dateDelimiter, dateDBFormat);

		String rotationNumber = "";
		int numberOfBottles = 0;
		int bottlesPerCase = 0;
		Vector<Rent> rentPerCase = new Vector<Rent>();
		Vector<Order> orders = new Vector<Order>();

		try
		{
			// Every rate is loaded newest first. The weekly lookup below depends on this order to
			// find the latest rate effective for each week.
			String query = " select EffectiveDate, " +
				"       RentPerCase" +
				" from   tblReserveAccountRent" +
				" order by EffectiveDate desc";

			ResultSet resultSet = DatabaseManager.executeQuery("db_statement3", query);
			while (resultSet.next())
			{
				effectiveDate.setDate(resultSet.getDate(1));
				float reserveAccountRentPerCase = resultSet.getFloat(2);

				// Dates are kept as display text from the date field and turned back into
				// Calendars by setDate in the weekly loop.
				rentPerCase.addElement(new Rent(effectiveDate.getText(), reserveAccountRentPerCase));
			}
			resultSet.close();

			query = " select tblStockItem.RotationNumber, " +
				"       tblStockItem.LandedAtWarehouseDate," +
				"\t     tblStockItem.TotalBottlesLanded," +
				"\t     tblProduct.BottlesPerCase" +
				" from   (tblStockItem left join tblPurchaseOrderItem on" +
				"     tblPurchaseOrderItem.PurchaseOrderID = tblStockItem.PurchaseOrderID and" +
				"    tblPurchaseOrderItem.ItemID = tblStockItem.PurchaseOrderItemID) left join tblProduct on" +
				"     tblProduct.ID = tblPurchaseOrderItem.ProductID" +
				" where  tblStockItem.ID = " + stockItemID;

			resultSet = DatabaseManager.executeQuery("db_statement3", query);
			if (resultSet.next())
			{
				rotationNumber = resultSet.getString(1);
				landedDate.setDate(resultSet.getDate(2));
				numberOfBottles = resultSet.getInt(3);
				bottlesPerCase = resultSet.getInt(4);
			}
			resultSet.close();

			if (!landedDate.getText().equals(""))
			{
				// Sales order quantities for this stock item are summed per order number and
				// placed date. All orders are loaded once before the weekly walk rather than
				// queried each week.
				query = " select tblSalesOrder.SalesOrderNumber," +
					"        tblSalesOrder.OrderPlacedDate," +
					"        SUM(tblSalesOrderItem.CasesOrdered)," +
					"\t SUM(tblSalesOrderItem.BottlesOrdered)," +
					"\t SUM(tblSalesOrderItem.TotalBottlesReLanded)" +
					" from   tblSalesOrderItem," +
					"\t tblSalesOrder" +
					" where  tblSalesOrderItem.SalesOrderID = tblSalesOrder.ID and" +
					"    tblSalesOrderItem.StockItemID = " + stockItemID +
					" group by tblSalesOrder.SalesOrderNumber," +
					"          tblSalesOrder.OrderPlacedDate";

				resultSet = DatabaseManager.executeQuery("db_statement3", query);
				while (resultSet.next())
				{
					String salesOrderNumber = resultSet.getString(1);
					orderDate.setDate(resultSet.getDate(2));
					int casesOrdered = resultSet.getInt(3);
					int bottlesOrdered = resultSet.getInt(4);
					int totalBottlesReLanded = resultSet.getInt(5);

					int numBottles = 0;
					if (removeReLandedStockFromSalesOrder)
					{
						numBottles = casesOrdered * bottlesPerCase + bottlesOrdered + totalBottlesReLanded;
					}
					else
					{
						numBottles = casesOrdered * bottlesPerCase + bottlesOrdered;
					}

					orders.addElement(new Order(salesOrderNumber, orderDate.getText(), numBottles));
				}
				resultSet.close();

				// Transfer orders that took stock from this item count against it as well. Their
				// bottles are cases times the product case size plus loose bottles, with no
				// re-landed adjustment.
				query = " select tblTransferOrder.TransferOrderNumber," +
					"        tblTransferOrder.OrderPlacedDate," +
					"        SUM(tblTransferOrderItem.CasesRequested)," +
					"\t SUM(tblTransferOrderItem.BottlesRequested)" +
					" from   tblTransferOrderItem," +
					"\t tblTransferOrder" +
					" where  tblTransferOrderItem.TransferOrderID = tblTransferOrder.ID and" +
					"    tblTransferOrderItem.OldStockItemID = " + stockItemID +
					" group by tblTransferOrder.TransferOrderNumber," +
					"          tblTransferOrder.OrderPlacedDate";

				resultSet = DatabaseManager.executeQuery("db_statement3", query);
				while (resultSet.next())
				{
					String transferOrderNumber = resultSet.getString(1);
					orderDate.setDate(resultSet.getDate(2));
					int casesTransferred = resultSet.getInt(3);
					int bottlesTransferred = resultSet.getInt(4);

					int numBottles = casesTransferred * bottlesPerCase + bottlesTransferred;

					orders.addElement(new Order(transferOrderNumber, orderDate.getText(), numBottles));
				}
				resultSet.close();

				// Both week bounds are set to midnight, like the rate and order dates below, so
				// the comparisons depend only on the day.
				Calendar weekStart = Calendar.getInstance();
				Calendar weekEnd   = Calendar.getInstance();

				weekStart.set(Calendar.DATE, landedDate.getDate().get(Calendar.DATE));
				weekStart.set(Calendar.MONTH, landedDate.getDate().get(Calendar.MONTH));
				weekStart.set(Calendar.YEAR, landedDate.getDate().get(Calendar.YEAR));
				weekStart.set(Calendar.HOUR_OF_DAY, 0);
				weekStart.set(Calendar.MINUTE, 0);
				weekStart.set(Calendar.SECOND, 0);
				weekStart.set(Calendar.MILLISECOND, 0);

				weekEnd.set(Calendar.DATE, landedDate.getDate().get(Calendar.DATE));
				weekEnd.set(Calendar.MONTH, landedDate.getDate().get(Calendar.MONTH));
				weekEnd.set(Calendar.YEAR, landedDate.getDate().get(Calendar.YEAR));
				weekEnd.add(Calendar.DATE, 7);
				weekEnd.set(Calendar.HOUR_OF_DAY, 0);
				weekEnd.set(Calendar.MINUTE, 0);
				weekEnd.set(Calendar.SECOND, 0);
				weekEnd.set(Calendar.MILLISECOND, 0);

				do
				{
					weekFromDate.setDate(weekStart);
					weekToDate.setDate(weekEnd);

					float reserveAccountRentPerCase = 0;
					// Rates are newest first, so the first whose effective date is not after the
					// week start is the latest one that applies. If none applies, the week's rate
					// stays 0.
					for (int i=0;i<rentPerCase.size();i++)
					{
						effectiveDate.setDate(rentPerCase.elementAt(i).getEffectiveDate());
						Calendar cal = effectiveDate.getDate();
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);

						if (!cal.after(weekFromDate.getDate()))
						{
							reserveAccountRentPerCase = rentPerCase.elementAt(i).getRent();
							break;
						}
					}

					// The rent per case is quarterly, so it is multiplied by 4 for a year and
					// divided by 52. A rent of 2.60 gives 10.40 a year and 0.20 a week.
					float annualRentPerCase = reserveAccountRentPerCase * 4;
					float weeklyRentPerCase = annualRentPerCase / 52f;

					for (int i=0;i<orders.size();i++)
					{
						orderDate.setDate(orders.elementAt(i).getOrderDate());
						Calendar cal = orderDate.getDate();
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);

						// The start is inclusive and the end exclusive, so an order dated on
						// weekEnd counts in the next week.
						if (!cal.before(weekStart) && cal.before(weekEnd))
						{
							numberOfBottles -= orders.elementAt(i).getNumBottles();
						}
					}

					// The same rules as in getStorageCost follow: stop at 0 bottles or below, use 1
					// bottle per case when the case size is missing, round part cases up, and
					// round each week to 2 places.
					if (numberOfBottles <= 0)
					{
						break;
					}

					if (bottlesPerCase == 0)
					{
						bottlesPerCase = 1;
					}

					int numberOfCases = numberOfBottles / bottlesPerCase;
					if (numberOfCases * bottlesPerCase < numberOfBottles) numberOfCases++;

					// Each week's rent is rounded to 2 places before it is added, and the total is
					// kept as a float.
					totalRent += Params.round(numberOfCases * weeklyRentPerCase, 2);

					weekStart.add(Calendar.DATE, 7);
					weekEnd.add(Calendar.DATE, 7);
				}
				while (weekEnd.before(getCurrentDate()));
			}
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception ex)
		{
			throw ex;
		}

		return totalRent;
	}


	/**
		Calculate the weeks that an item of stock has been in the warehouse.
	 */
	public static int getWeeksInWarehouse(long stockItemID)
	throws Exception
	{
		int weeksInWarehouse = 0;
		LightDateField landedDate = new LightDateField();
		LightDateField salesOrderFromDate = new LightDateField();
		LightDateField salesOrderToDate = new LightDateField();
		long warehouseID = 0;
		int bottlesPerCase = 0;
		int numberOfBottles = 0;

		salesOrderFromDate.setDisplayFormat(dateFormat, dateDelimiter, dateDBFormat);
		salesOrderToDate.setDisplayFormat(dateFormat, dateDelimiter, dateDBFormat);

		try
		{
			// Inner joins mean a stock item without a matching order line, order or product gives
			// no row. The landed date then stays empty and the result is 0.
			String query = " select tblStockItem.LandedAtWarehouseDate," +
				"\t     tblPurchaseOrder.WarehouseID," +
				"\t     tblProduct.BottlesPerCase," +
				"\t     tblStockItem.TotalBottlesLanded" +
				" from   tblStockItem," +
				"\t     tblPurchaseOrder," +
				"\t     tblPurchaseOrderItem," +
				"\t     tblProduct" +
				" where  tblPurchaseOrderItem.PurchaseOrderID = tblStockItem.PurchaseOrderID and" +
				"    tblPurchaseOrderItem.ItemID = tblStockItem.PurchaseOrderItemID and" +
				"    tblProduct.ID = tblPurchaseOrderItem.ProductID and" +
				"    tblPurchaseOrder.ID = tblPurchaseOrderItem.PurchaseOrderID and" +
				"    tblStockItem.ID = " + stockItemID;

			ResultSet resultSet = DatabaseManager.executeQuery("db_statement3", query);

			if (resultSet.next())
			{
				landedDate.setDate(resultSet.getDate(1));
				warehouseID = resultSet.getLong(2);
				bottlesPerCase = resultSet.getInt(3);
				numberOfBottles = resultSet.getInt(4);
			}
			resultSet.close();

			if (!landedDate.getText().equals(""))
			{
				Calendar weekStart = Calendar.getInstance();
				Calendar weekEnd   = Calendar.getInstance();

				weekStart.set(Calendar.DATE, landedDate.getDate().get(Calendar.DATE));
				weekStart.set(Calendar.MONTH, landedDate.getDate().get(Calendar.MONTH));
				weekStart.set(Calendar.YEAR, landedDate.getDate().get(Calendar.YEAR));

				weekEnd.set(Calendar.DATE, landedDate.getDate().get(Calendar.DATE));
				weekEnd.set(Calendar.MONTH, landedDate.getDate().get(Calendar.MONTH));
				weekEnd.set(Calendar.YEAR, landedDate.getDate().get(Calendar.YEAR));
				weekEnd.add(Calendar.DATE, 7);

				do
				{
					salesOrderFromDate.setDate(weekStart);
					salesOrderToDate.setDate(weekEnd);

					// Sales orders placed from the week start up to, but not including, the week
					// end are subtracted from the remaining bottles. The re-landed option applies
					// as in getStorageCost.
					query = " select tblSalesOrderItem.CasesOrdered," +
						"\t     tblSalesOrderItem.BottlesOrdered," +
						"\t     tblSalesOrderItem.TotalBottlesReLanded" +
						" from   tblSalesOrderItem," +
						"\t     tblSalesOrder" +
						" where  tblSalesOrderItem.SalesOrderID = tblSalesOrder.ID and" +
						"    tblSalesOrderItem.StockItemID = " + stockItemID +
						" and    tblSalesOrder.OrderPlacedDate >= " + salesOrderFromDate.getDBQueryDate() + " and tblSalesOrder.OrderPlacedDate < " + salesOrderToDate.getDBQueryDate();

					resultSet = DatabaseManager.executeQuery("db_statement3", query);
					while (resultSet.next())
					{
						int casesOrdered       = resultSet.getInt(1);
						int bottlesOrdered     = resultSet.getInt(2);
						int totalBottlesReLanded = resultSet.getInt(3);

						if (removeReLandedStockFromSalesOrder)
						{
							numberOfBottles -= (casesOrdered * bottlesPerCase) + bottlesOrdered + totalBottlesReLanded;
						}
						else
						{
							numberOfBottles -= (casesOrdered * bottlesPerCase) + bottlesOrdered;
						}
					}
					resultSet.close();

					// The week in which stock reaches 0 or less is not counted. Only weeks that
					// end with bottles still in stock add to the total.
					if (numberOfBottles <= 0)
					{
						break;
					}

					// The count follows the same loop as getStorageCost, so a landing 20 days
					// before today gives 2 weeks, provided stock remains.
					weeksInWarehouse++;

					weekStart.add(Calendar.DATE, 7);
					weekEnd.add(Calendar.DATE, 7);
				}
				while (weekEnd.before(getCurrentDate()));
			}
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception ex)
		{
			throw ex;
		}

		return weeksInWarehouse;
	}


	/**
		Calculate the weeks from the landed date of an item of stock up to the effective date.
	 */
	public static int getWeeksInWarehouse(long stockItemID, LightDateField effectiveDate)
	throws Exception
	{
		int weeksInWarehouse = 0;
		LightDateField landedDate = new LightDateField();

		landedDate.setDisplayFormat(dateFormat, dateDelimiter, dateDBFormat);

		try
		{
			// Only the landed date is read, so orders and stock levels play no part in this count.
			String query = " select LandedAtWarehouseDate" +
				" from   tblStockItem" +
				" where  ID = " + stockItemID;

			ResultSet resultSet = DatabaseManager.executeQuery("db_statement3", query);

			if (resultSet.next())
			{
				landedDate.setDate(resultSet.getDate(1));
			}
			resultSet.close();

			if (!landedDate.getText().equals(""))
			{
				Calendar weekStart = Calendar.getInstance();
				Calendar weekEnd   = Calendar.getInstance();

				weekStart.set(Calendar.DATE, landedDate.getDate().get(Calendar.DATE));
				weekStart.set(Calendar.MONTH, landedDate.getDate().get(Calendar.MONTH));
				weekStart.set(Calendar.YEAR, landedDate.getDate().get(Calendar.YEAR));

				weekEnd.set(Calendar.DATE, landedDate.getDate().get(Calendar.DATE));
				weekEnd.set(Calendar.MONTH, landedDate.getDate().get(Calendar.MONTH));
				weekEnd.set(Calendar.YEAR, landedDate.getDate().get(Calendar.YEAR));
				weekEnd.add(Calendar.DATE, 7);

				// The count is at least 1 whenever a landed date exists. Each pass moves the week
				// on by 7 days and continues while the new week end is before effectiveDate, so a
				// landing 20 days before it gives 2.
				do
				{
					weeksInWarehouse++;

					weekStart.add(Calendar.DATE, 7);
					weekEnd.add(Calendar.DATE, 7);
				}
				while (weekEnd.before(effectiveDate.getDate()));
			}
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception ex)
		{
			throw ex;
		}

		return weeksInWarehouse;
	}


	/**
		Get all data tables.
	 */
	public static Vector<DataTable> getDataTables()
	{
		// A new vector is built on each call, grouped by area.
		Vector<DataTable> tables = new Vector<DataTable>();

		// System
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblDatabaseVersion",        "Database version",        new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblSystemParameters",       "System parameters",       new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblSecurityParameters",     "Security parameters",     new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblNextID",                 "System IDs",              new String[]{"TableName", "FieldName"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblNextReference",          "System references",       new String[]{"TableName", "FieldName"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblAddressLabel",           "Address labels",          new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblStandardLetter",         "Standard letters",        new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblUserType",               "User types",             new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblUser",                   "Users",                   new String[]{"UserID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblUserEmail",              "User email details",      new String[]{"UserID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblAccessRights",           "User access rights",      new String[]{"UserID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblTaskAccessRights",       "User task access rights", new String[]{"UserID", "TaskUserID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblUserActivity",           "User activity",           new String[]{"UserID", "Logon"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblMenuShortcuts",          "Menu shortcuts",          new String[]{"UserID", "AcceleratorKey"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblMenuAccess",             "Menu access",             new String[]{"UserType", "MenuName", "MenuItemName"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblParameters",             "Parameters",              new String[]{"ID"}));

		// Marketing
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblAddress",                "Addresses",               new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblContact",                "Contacts",                new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblContactHistory",         "Contact history",         new String[]{"ContactID", "ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblLetter",                 "Letters",                 new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblEmail",                  "Emails",                  new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblEmailAttachment",        "Email attachments",       new String[]{"EmailID", "AttachmentID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblTask",                   "Tasks",                   new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblTaskBrand",              "Task brands",             new String[]{"TaskID", "BrandID"}));

		// Book Keeping
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblReserveAccountRent",			 "Reserve account rent",	new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblAddressType",            "Address types",           new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblContactPosition",        "Contact positions",       new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblCurrency",               "Currencies",              new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblExchangeRate",           "Exchange rates",          new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblDuty",                   "Duty rates",              new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblBrand",                  "Brands",                  new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblProductCategory",        "Product categories",      new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblPOSProductCategory",     "POS product categories",  new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblCustomerTier",           "Customer tiers",          new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblListingType",            "Listing types",           new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblDistributionBandRate",   "Distribution band rates", new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblDistributionBandRateCost","Distribution band rate costs", new String[]{"BandRateID", "ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblDistributionTariff",     "Distribution tariff",     new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblStockTransferReason",    "Stock transfer reasons",  new String[]{"ID"}));

		// Supplier
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblSupplier",               "Suppliers",               new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblSupplierAddress",        "Supplier addresses",      new String[]{"SupplierID", "AddressID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblSupplierContact",        "Supplier contacts",       new String[]{"SupplierID", "ContactID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblSupplierBrand",          "Supplier brands",         new String[]{"SupplierID", "BrandID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblSupplierWebUser",        "Supplier web users",      new String[]{"ID"}));

		// Courier
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblCourier",                "Couriers",               new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblCourierAddress",         "Courier addresses",      new String[]{"CourierID", "AddressID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblCourierContact",         "Courier contacts",          new String[]{"CourierID", "ContactID"}));

		// Shipping Company
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblShippingCompany",            "Shipping companies",               new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblShippingCompanyAddress",     "Shipping company addresses",       new String[]{"ShippingCompanyID", "AddressID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblShippingCompanyContact",     "Shipping company contacts",        new String[]{"ShippingCompanyID", "ContactID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblShippingCompanyCost",        "Shipping company costs",           new String[]{"ShippingCompanyID", "ID"}));

		// Pallet Service Company
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblPalletServiceCompany",        "Pallet service companies",        new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblPalletServiceCompanyAddress", "Pallet service company addresses", new String[]{"PalletServiceCompanyID", "AddressID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblPalletServiceCompanyContact", "Pallet service company contacts",  new String[]{"PalletServiceCompanyID", "ContactID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblPalletServiceCompanyTariff",  "Pallet service company tariff",   new String[]{"PalletServiceCompanyID", "ID"}));

		// Warehouse
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblWarehouse",                  "Warehouses",                      new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblWarehouseAddress",           "Warehouse addresses",             new String[]{"WarehouseID", "AddressID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblWarehouseContact",           "Warehouse contacts",              new String[]{"WarehouseID", "ContactID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblWarehouseRHD",               "Warehouse RHD costs",             new String[]{"WarehouseID", "ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblWarehouseWeeklyStorage",     "Warehouse weekly storage costs",  new String[]{"WarehouseID", "ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblWarehouseSubsidiary",        "Warehouse subsidiary",            new String[]{"WarehouseID", "ID"}));

		// Customer
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblCustomer",                   "Customers",                      new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblCustomerAddress",            "Customer addresses",             new String[]{"CustomerID", "AddressID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblCustomerContact",            "Customer contacts",              new String[]{"CustomerID", "ContactID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblCustomerProductStocked",     "Customer products stocked",      new String[]{"CustomerID", "ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblCustomerSOAuthority",        "Customer authorised names",      new String[]{"CustomerID", "ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblCustomerSalesRep",           "Customer sales reps",            new String[]{"CustomerID", "ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblCustomerProductAllocation",  "Customer product allocations",   new String[]{"CustomerID", "ProductAllocationID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblCustomerPOS",                "Customer POS",                   new String[]{"CustomerID", "ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblNationalAccount",            "National accounts",              new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblPriceList",                  "Price lists",                      new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblPriceListProduct",           "Price list products",              new String[]{"PriceListID", "ID"}));

		// Product
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblProduct",                    "Products",                 new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblProductNutrition",           "Product nutrition",         new String[]{"ProductID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblProductAllocation",          "Product allocations",       new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblProductAllocationCustomerShare", "Product allocation customer share",       new String[]{"ProductID", "ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblProductMarketValue",         "Product market value",      new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblProductTransaction",         "Product transactions",      new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblPOSProduct",                 "POS products",              new String[]{"ID"}));

		// Purchase Order
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblPurchaseOrder",              "Purchase orders",               new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblPurchaseOrderItem",          "Purchase order items",          new String[]{"PurchaseOrderID", "ItemID"}));

		// Sales Order
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblSalesOrder",                 "Sales orders",                  new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblSalesOrderItem",             "Sales order items",             new String[]{"SalesOrderID", "ItemID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblReLandedHistory",            "Sales order item re-landed history",  new String[]{"SalesOrderID", "SalesOrderItemID", "ReLandedStockItemID"}));

		// Transfer Order
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblTransferOrder",             "Transfer orders",               new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblTransferOrderItem",         "Transfer order items",          new String[]{"TransferOrderID", "ItemID"}));

		// Stock
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblStock",                      "Stock",                      new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblStockItem",                  "Stock items",                  new String[]{"ID"}));
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblStockAuditTrail",            "Stock audit trail",                  new String[]{"ID"}));

		// POS Stock
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblPOSStock",            "POS Stock",                  new String[]{"ID"}));

		// EDI Files
		tables.addElement(new com.welrira.axiom.dataxfer.DataTable("tblLCBTransmissionFile",            "Sales order transmission files",  new String[]{"ID"}));

		return tables;
	}



	// This class holds details of the rent per case for reserve customers
	static class Rent
	{
		/**
		 * The date is held as display text produced by LightDateField.getText, and
		 * getReserveCustomerRent parses it back each week. The no-argument constructor leaves it
		 * null with a rent of 0.
		 */
		private String effectiveDate;
		private float  rent;

		Rent()
		{
		}

		Rent(String effectiveDate, float rent)
		{
			this.effectiveDate = effectiveDate;
			this.rent = rent;
		}

		public String getEffectiveDate()
		{
			return effectiveDate;
		}

		public float getRent()
		{
			return rent;
		}
	}


	// This class holds details of orders for reserve customers, for either sales orders or stock transfers
	static class Order
	{
		/**
		 * numBottles has already been converted from cases using the product case size, so sales
		 * and transfer orders can be subtracted alike. The date is display text, parsed back in
		 * the weekly loop.
		 */
		private String orderNumber;
		private String orderDate;
		private int    numBottles;

		Order()
		{
		}

		Order(String orderNumber, String orderDate, int numBottles)
		{
			this.orderNumber = orderNumber;
			this.orderDate = orderDate;
			this.numBottles = numBottles;
		}

		public String getOrderNumber()
		{
			return orderNumber;
		}

		public String getOrderDate()
		{
			return orderDate;
		}

		public int getNumBottles()
		{
			return numBottles;
		}

		public void setNumBottles(int numBottles)
		{
			this.numBottles = numBottles;
		}
	}
}
