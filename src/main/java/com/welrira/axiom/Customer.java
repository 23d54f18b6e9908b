/*
 * Edits one customer row of tblCustomer in a Swing panel, with header fields above a tabbed area
 * and a contacts-and-history pane below. The constructor builds the layout and the owned
 * sub-panels (main address, other addresses, contacts, contact history, products stocked, sales
 * order authority, sales reps, POS). init() loads the lookup lists into parallel ID and name
 * vectors and then calls clear(); find() and save() translate between database IDs and the names
 * shown in the combos through those vectors. find() reads the row and passes the customer ID to
 * the sub-panels, modified() re-reads the row to compare it with the screen, and save() writes the
 * row, calls the sub-panels' save, copies contacts to reserve warehouses and commits once. Saving
 * and record navigation are forwarded by reflection to the host object passed in as parent, and
 * the contact buttons open email, letter, label, task and manual-contact dialogs whose public
 * callbacks here record contact history.
 */
package com.welrira.axiom;

import com.moyosoft.connector.ms.outlook.Outlook;
import com.moyosoft.connector.ms.outlook.contact.OutlookContact;
import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.item.ItemType;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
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
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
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

/**
 * The host passed as parent must expose public no-argument methods named actionSave,
 * previousRecord and nextRecord; they are looked up by name only when called, so a host that lacks
 * one fails with NoSuchMethodException only when that action is used.
 */
class Customer extends JPanel
                           {
  /**
   * Typed as Object so any window class can own the panel; it is used only by the reflective calls
   * in actionSave, previousRecord and nextRecord.
   */
  private Object parent;
  /**
   * Owner for message boxes, dialogs and the sub-panels created here; most error boxes use it,
   * though init reports lookup failures against Params.frame.
   */
  private JFrame parentFrame;
  /**
   * When true the previous/next buttons go at the end of the trading-name row; when false they are
   * built but never placed.
   */
  private boolean showNavigation;
  /**
   * ID of the record on screen. clear() sets it to 0, find(long,...) sets it before loading, and
   * save() replaces it with a new IDGenerator value when no tblCustomer row has the current ID, so
   * an unsaved record is inserted.
   */
  private long customerID;
  
  /**
   * clear() disables both arrows and find(long,boolean,boolean) enables them from the caller's
   * flags, so this panel itself never decides whether neighbouring records exist.
   */
  private JButton previous = new JButton(Images.upIcon);
  private JButton next = new JButton(Images.downIcon);
  private TextField customerTradingName = new TextField(60);
  /**
   * Choices come from Params.customerTypes, and the selected index is mapped through
   * Params.customerTypeIDs on save, load and modified(), so those two Params arrays must keep the
   * same order and length.
   */
  private AutoCompleteComboBox customerType = new AutoCompleteComboBox(Arrays.asList(Params.customerTypes));
  private JCheckBox headOffice = new JCheckBox(" Head office",false);
  private TextField customerLegalName = new TextField(60);
  /**
   * On insert an empty value is replaced by the new customer ID padded to eight digits, while an
   * update with it empty is refused.
   */
  private TextField accountNumber = new TextField(9);
  private AutoCompleteComboBox customerTier = new AutoCompleteComboBox(new Vector());
  /**
   * The selected index itself is stored as CustomerStatusID and find selects by that stored
   * number, so the order of Params.customerStatus fixes what the stored values mean.
   */
  private AutoCompleteComboBox customerStatus = new AutoCompleteComboBox(Arrays.asList(Params.customerStatus));
  /**
   * A click only sticks through the national-account flow in its action listener; find and
   * setNationalAccountManager set it directly.
   */
  private JCheckBox nationalAccount = new JCheckBox("National Account",false);
  private JCheckBox optOutOfEmails = new JCheckBox("Opt-out of emails",false);
  private JCheckBox hasAllocations = new JCheckBox("Allocations",false);
  private JCheckBox archived = new JCheckBox("Archived",false);
  private TextField nationalAccountManager = new TextField(15);
  /**
   * Lists head-office customers from getHeadOfficeCustomers; a change of choice refreshes the
   * read-only national account manager field.
   */
  private AutoCompleteComboBox headOfficeCustomer = new AutoCompleteComboBox(new Vector());
  /**
   * Both wholesaler combos get the same names vector from getWholesalerCustomers; their choices
   * save to WholesalerCustomerID and WholesalerCustomerID2.
   */
  private AutoCompleteComboBox wholesalerCustomer1 = new AutoCompleteComboBox(new Vector());
  private AutoCompleteComboBox wholesalerCustomer2 = new AutoCompleteComboBox(new Vector());
  private JDateChooser activationMonthDate = new JDateChooser();
  private JDateChooser lastVisitedDate = new JDateChooser();
  private AutoCompleteComboBox addressType = new AutoCompleteComboBox(new Vector());
  /**
   * ID of the main address row: find reads it from tblCustomer.AddressID, save overwrites it with
   * the value address.save() returns, and the email, letter and mailshot paths pass it on.
   */
  private long addressID;
  private AddressDetails address;
  private TextField phoneNumber = new TextField(15);
  private TextField faxNumber = new TextField(15);
  private TextField emailAddress = new TextField(25);
  private JButton sendEmail = new JButton(Images.emailIcon);
  private JCheckBox accountOnHold = new JCheckBox("",false);
  private JCheckBox collectOrders = new JCheckBox("",false);
  /**
   * Built in the constructor from Params.dutyStatus; its selected index is stored as DutyStatusID
   * and restored by index in find.
   */
  private AutoCompleteComboBox dutyStatus;
  private TextField LCBExciseDutyAccount = new TextField(6);
  private TextField LCBCustomsDutyAccount = new TextField(6);
  private TextField awrsRegistrationNumber = new TextField(20);
  private TextField c426Number = new TextField(10);
  /**
   * Holds the zone text itself rather than an ID; index 0 is the blank entry, which saves as NULL.
   */
  private AutoCompleteComboBox palletServiceZone = new AutoCompleteComboBox(new Vector());
  /**
   * Filled by getPriceLists, which filters by the selected sales order currency; the chosen code
   * maps to PriceListID.
   */
  private AutoCompleteComboBox priceList = new AutoCompleteComboBox(new Vector());
  private NumberField minSalesOrderCases = new NumberField(4);
  /**
   * Kept as text and written to CreditLimit as a quoted string, not parsed as a number.
   */
  private TextField creditLimit = new TextField(26);
  private AutoCompleteComboBox salesOrderCurrency = new AutoCompleteComboBox(new Vector());
  /**
   * Read-only display of the currency name, refreshed by the currency combo's listeners.
   */
  private TextField salesOrderCurrencyName = new TextField(20);
  private TextArea followUpRequired = new TextArea(5,5);
  private TextArea deliveryNotes = new TextArea(5,5);
  private TextArea promotions = new TextArea(5,5);
  private TextArea support = new TextArea(5,5);
  private TextArea notes = new TextArea(5,5);
  private JTabbedPane customerPane = new JTabbedPane();
  private JPanel accountAdminPanel;
  /**
   * Owned sub-panels, each built with this panel as owner; this class drives their init, clear,
   * find, save, modified and addKeyListener calls.
   */
  private CustomerAddresses otherAddresses;
  private CustomerContacts contacts;
  private ContactHistory contactHistory;
  private CustomerProductsStocked productsStocked;
  private CustomerSOAuthority soAuthority;
  private CustomerSalesRep salesReps;
  private CustomerPOS pos;
  /**
   * At most one manual-contact dialog is kept: manualContact closes the previous one before
   * opening another, and saveDetails(Byte,Integer,Long) reads its fields.
   */
  private ContactHistoryDetails manualContactDetails;
  /**
   * Current task dialog; addTask closes an older one, dialogClosed(Byte,Integer) drops the
   * reference and saveTaskDetails reads its values.
   */
  private TaskDetails taskDetails;

  /**
   * True while find() runs and reset in its finally block; the currency item listener checks it so
   * that listener does not reload the price list while a record is loading.
   */
  private boolean finding = false;
  /**
   * True after find loaded a row or save wrote one; modified() compares the screen with the
   * database only when it is set, otherwise with blank defaults.
   */
  private boolean foundCustomer = false;
  
  /**
   * Kept as fields, unlike the add buttons, because init enables or disables them from
   * Params.deleteRecordsEnabled.
   */
  private JButton deleteAddressButton = new JButton(Images.deleteIcon);
  private JButton deleteContactButton = new JButton(Images.deleteIcon);
  
  /**
   * Parallel lookup vectors: position i of the ID vector belongs to position i of the name vector,
   * and position 0 holds 0 and an empty name as the blank choice. The pairs below follow the same
   * layout.
   */
  private Vector<Integer> addressTypeIDs = new Vector();
  private Vector<String> addressTypeNames = new Vector();
  
  /**
   * User IDs and display names from getUsers, with empty strings at position 0; the names also
   * feed the account-manager combo in the national account dialog.
   */
  private Vector<String> userIDs = new Vector();
  private Vector<String> userNames = new Vector();

  private Vector<Integer> customerTierIDs = new Vector();
  private Vector<String> customerTierNames = new Vector();

  private Vector<Integer> headOfficeCustomerIDs = new Vector();
  private Vector<String> headOfficeCustomerNames = new Vector();
  
  private Vector<Integer> wholesalerIDs = new Vector();
  private Vector<String> wholesalerNames = new Vector();

  private Vector<Integer> priceListIDs = new Vector();
  private Vector<String> priceListCodes = new Vector();

  /**
   * Three parallel vectors: the currency combo shows codes, while the name at the same position
   * fills salesOrderCurrencyName.
   */
  private Vector<Integer> currencyIDs = new Vector();
  private Vector<String> currencyCodes = new Vector();
  private Vector<String> currencyNames = new Vector();

  /**
   * The sub-panels must exist before setupPanel, which places them in tabs; the lookup lists stay
   * empty until init() loads them.
   */
  Customer(Object parent,JFrame parentFrame,boolean showNavigation) 
  {
    super();
    this.parent = parent;
    this.parentFrame = parentFrame;
    this.showNavigation = showNavigation;

    // Must be created before setupPanel, since setupAccountAdminPanel styles and places it.
    dutyStatus = new AutoCompleteComboBox(Arrays.asList(Params.dutyStatus));
    
    // The third AddressDetails argument differs with the Mac look and feel: 24 there, 19
    // otherwise.
    if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
      address = new AddressDetails(this,parentFrame,24);
    else
      address = new AddressDetails(this,parentFrame,19);
      
    // Each sub-panel receives this panel as owner and the frame for its own dialogs.
    otherAddresses = new CustomerAddresses(this,parentFrame);
    contacts = new CustomerContacts(this,parentFrame);
    contactHistory = new ContactHistory(this,parentFrame);
    productsStocked = new CustomerProductsStocked(this,parentFrame);
    soAuthority = new CustomerSOAuthority(this,parentFrame);
    salesReps = new CustomerSalesRep(this,parentFrame);
    pos = new CustomerPOS(this,parentFrame);

    setupPanel();
  }

  /**
   * Lays out the header rows, the tab pane and the contacts pane below; the header alternates
   * label rows with field rows inside a vertical box.
   */
  private void setupPanel() 
  {    
    // Width and height both fixed at 22 so the arrow buttons keep one size in the flow layout.
    previous.setPreferredSize(new Dimension(22,22));
    previous.setMaximumSize(new Dimension(22,22));
    previous.setToolTipText("Previous record");
    previous.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent ae) 
      {
        try
        {
          // Unsaved-changes prompt: Yes saves through the host and then moves, No moves without
          // saving, Cancel stays. Closing the prompt returns CLOSED_OPTION, which falls through
          // like No. A failed save throws before previousRecord, so the record does not change and
          // the error is shown.
          if(modified()) 
          {
            int option = JOptionPane.showConfirmDialog(parentFrame,"Do you want to save the changes made","Save Changes",JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
            if(option == JOptionPane.CANCEL_OPTION) return;
            if(option == JOptionPane.YES_OPTION) actionSave();
          }
          previousRecord();
        }
        catch(Exception ex)
        {
          JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    
    next.setPreferredSize(new Dimension(22,22));
    next.setMaximumSize(new Dimension(22,22));
    next.setToolTipText("Next record");
    // Same save prompt as the previous button, followed by nextRecord on the host.
    next.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent ae) 
      {
        try
        {
          if(modified()) 
          {
            int option = JOptionPane.showConfirmDialog(parentFrame,"Do you want to save the changes made","Save Changes",JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
            if(option == JOptionPane.CANCEL_OPTION) return;
            if(option == JOptionPane.YES_OPTION) actionSave();
          }
          nextRecord();
        }
        catch(Exception ex)
        {
          JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    customerType.setEditable(true);
    customerType.setBackground(Color.white);
    customerType.setStrict(true);
    customerType.setPreferredSize(new Dimension(100,20));

    customerTier.setEditable(true);
    customerTier.setBackground(Color.white);
    customerTier.setFont(customerTier.getFont().deriveFont(Font.PLAIN));
    customerTier.setStrict(true);

    customerStatus.setEditable(true);
    customerStatus.setBackground(Color.white);
    customerStatus.setStrict(true);
    customerStatus.setPreferredSize(new Dimension(150,20));

    // The text areas wrap at word boundaries inside their scroll panes.
    followUpRequired.setWrapStyleWord(true);
    followUpRequired.setLineWrap(true);
    deliveryNotes.setWrapStyleWord(true);
    deliveryNotes.setLineWrap(true);
    promotions.setWrapStyleWord(true);
    promotions.setLineWrap(true);
    support.setWrapStyleWord(true);
    support.setLineWrap(true);
    notes.setWrapStyleWord(true);
    notes.setLineWrap(true);
    
    // Swing flips the box before this runs. Only ticking it on a head office is kept: the record
    // is saved through the host, then setNationalAccount finds or creates the account. Any other
    // click is undone, so a tick on a non-head-office record or any untick reverts at once; a
    // failed save or lookup also reverts and shows the error.
    nationalAccount.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent ae) 
      {
        if(headOffice.isSelected() && nationalAccount.isSelected()) 
        {
          try
          {
            actionSave();
            setNationalAccount();
          }
          catch(Exception ex)
          {
            nationalAccount.setSelected(!nationalAccount.isSelected());
            JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
          }
        }
        else
          nationalAccount.setSelected(!nationalAccount.isSelected());
      }
    });
    
    // Right-aligned flow panel for the two arrow buttons, placed on the trading-name row only when
    // showNavigation is true.
    JPanel navigationPanel = new JPanel();
    navigationPanel.setLayout(new FlowLayout(FlowLayout.RIGHT,5,0));
    navigationPanel.add(previous);
    navigationPanel.add(next);
    navigationPanel.setBorder(new EmptyBorder(0,10,0,0));

    // Label row above the trading-name fields; the long blank label is a spacer that pushes
    // "Type:" over the type combo, with a shorter spacer under the Mac look and feel.
    JPanel row0Panel = new JPanel();
    row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
    {
      row0Panel.add(new JLabel(" Trading Name:"));
      row0Panel.add(new JLabel("                                                                                                                                                   "));
      row0Panel.add(new JLabel("Type:"));
    }
    else
    {
      row0Panel.add(new JLabel("Trading Name:"));
      row0Panel.add(new JLabel("                                                                                                                                                                                                    "));
      row0Panel.add(new JLabel("Type:"));
    }
    row0Panel.setBorder(new EmptyBorder(0,5,0,5));

    JPanel row1Panel = new JPanel();
    row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
    row1Panel.add(customerTradingName);
    row1Panel.add(customerType);
    row1Panel.add(new JLabel(" "));
    row1Panel.add(headOffice);
    if(showNavigation) row1Panel.add(navigationPanel);

    // The same spacer approach places "Account number:" above its field.
    JPanel row2Panel = new JPanel();
    row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
    {
      row2Panel.add(new JLabel(" Legal Name:"));
      row2Panel.add(new JLabel("                                                                                                                                                       "));
      row2Panel.add(new JLabel("Account number:"));
    }
    else
    {
      row2Panel.add(new JLabel("Legal Name:"));
      row2Panel.add(new JLabel("                                                                                                                                                                                                        "));
      row2Panel.add(new JLabel("Account number:"));
    }
    row2Panel.setBorder(new EmptyBorder(0,5,0,5));

    JPanel row3Panel = new JPanel();
    row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
    row3Panel.add(customerLegalName);
    row3Panel.add(accountNumber);

    // Spacer places "Status:" above the status combo.
    JPanel row4Panel = new JPanel();
    row4Panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
    {
      row4Panel.add(new JLabel(" Tier:"));
      row4Panel.add(new JLabel("                                                        "));
      row4Panel.add(new JLabel("Status:"));
    }
    else
    {
      row4Panel.add(new JLabel("Tier:"));
      row4Panel.add(new JLabel("                                                                          "));
      row4Panel.add(new JLabel("Status:"));
    }
    row4Panel.setBorder(new EmptyBorder(0,5,0,5));

    // Blank labels separate the tier and status combos from the four flag check boxes.
    JPanel row5Panel = new JPanel();
    row5Panel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
    row5Panel.add(customerTier);
    row5Panel.add(new JLabel("     "));
    row5Panel.add(customerStatus);
    row5Panel.add(new JLabel("     "));
    row5Panel.add(nationalAccount);
    row5Panel.add(new JLabel("     "));
    row5Panel.add(optOutOfEmails);
    row5Panel.add(new JLabel("     "));
    row5Panel.add(hasAllocations);
    row5Panel.add(new JLabel("     "));
    row5Panel.add(archived);

    // Stacks each label row directly over its field row with 2-pixel struts, and separates the
    // groups with 5-pixel struts.
    Box titleBox1 = Box.createVerticalBox();
    titleBox1.add(row0Panel);
    titleBox1.add(Box.createVerticalStrut(2));
    titleBox1.add(row1Panel);
    titleBox1.add(Box.createVerticalStrut(5));
    titleBox1.add(row2Panel);
    titleBox1.add(Box.createVerticalStrut(2));
    titleBox1.add(row3Panel);
    titleBox1.add(Box.createVerticalStrut(5));
    titleBox1.add(row4Panel);
    titleBox1.add(Box.createVerticalStrut(2));
    titleBox1.add(row5Panel);
    titleBox1.add(Box.createVerticalStrut(5));

    // Left-aligned flow wrapper keeps the box at its preferred width instead of stretching it
    // across the north slot.
    JPanel titlePanel = new JPanel();
    titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    titlePanel.add(titleBox1);

    JPanel detailsPanel = new JPanel();
    detailsPanel.setLayout(new BorderLayout());
    detailsPanel.add(titlePanel,BorderLayout.NORTH);

    // The four plain text tabs share one layout: a scroll pane in the centre of a panel with a
    // 5-pixel empty border.
    JPanel deliveryNotesPanel = new JPanel();
    deliveryNotesPanel.setLayout(new BorderLayout(0,0));
    deliveryNotesPanel.add(new JScrollPane(deliveryNotes),BorderLayout.CENTER);
    deliveryNotesPanel.setBorder(new EmptyBorder(5,5,5,5));

    JPanel promotionsPanel = new JPanel();
    promotionsPanel.setLayout(new BorderLayout(0,0));
    promotionsPanel.add(new JScrollPane(promotions),BorderLayout.CENTER);
    promotionsPanel.setBorder(new EmptyBorder(5,5,5,5));

    JPanel supportPanel = new JPanel();
    supportPanel.setLayout(new BorderLayout(0,0));
    supportPanel.add(new JScrollPane(support),BorderLayout.CENTER);
    supportPanel.setBorder(new EmptyBorder(5,5,5,5));

    JPanel notesPanel = new JPanel();
    notesPanel.setLayout(new BorderLayout(0,0));
    notesPanel.add(new JScrollPane(notes),BorderLayout.CENTER);
    notesPanel.setBorder(new EmptyBorder(5,5,5,5));

    // Kept in a field before it is added to the pane.
    accountAdminPanel = setupAccountAdminPanel();

    // Tab order as shown to the user; nothing here refers to the tabs by index.
    customerPane.add("Details",setupCustomerDetailsPanel());
    customerPane.add("Main Address",setupDetailsPanel());
    customerPane.add("Other Addresses",setupOtherAddressesPanel());
    customerPane.add("Account Admin",accountAdminPanel);
    customerPane.add("Delivery Notes",deliveryNotesPanel);
    customerPane.add("Activations",promotionsPanel);
    customerPane.add("POS",pos);
    customerPane.add("Support",supportPanel);
    customerPane.add("Notes",notesPanel);

    // Header fixed at the top, tabs taking the remaining centre space.
    JPanel topPanel = new JPanel();
    topPanel.setLayout(new BorderLayout());
    topPanel.add(detailsPanel,BorderLayout.NORTH);
    topPanel.add(customerPane,BorderLayout.CENTER);

    setLayout(new BorderLayout(0,10));
    add(topPanel,BorderLayout.CENTER);
    // The contacts pane sits under the tabs in the south slot, so it keeps its preferred height.
    add(setupContactsPanel(),BorderLayout.SOUTH);
    setBorder(new EmptyBorder(5,5,5,5));
  }

  /**
   * Builds the Details tab: a label column and a field column on the left, sales reps and
   * follow-up text in a small tab pane below them, and products stocked filling the right.
   */
  private JPanel setupCustomerDetailsPanel() 
  {
    // Display only; setNationalAccountManager writes it.
    nationalAccountManager.setEditable(false);

    headOfficeCustomer.setEditable(true);
    headOfficeCustomer.setBackground(Color.white);
    headOfficeCustomer.setFont(headOfficeCustomer.getFont().deriveFont(Font.PLAIN));
    headOfficeCustomer.setStrict(true);
    // This action listener and the SELECTED item listener below both call
    // setNationalAccountManager, so one change can repeat the same lookup; errors from either are
    // shown in a box.
    headOfficeCustomer.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent ae) 
      {
        try
        {
          setNationalAccountManager();
        }
        catch(Exception ex)
        {
          JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    headOfficeCustomer.addItemListener(new ItemListener() 
    {
      public void itemStateChanged(ItemEvent ie) 
      {
        // Only SELECTED events act; the DESELECTED event for the previous item is ignored.
        if(ie.getStateChange() == ItemEvent.SELECTED) 
        {
          try
          {
            setNationalAccountManager();
          }
          catch(Exception ex)
          {
            JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });

    wholesalerCustomer1.setEditable(true);
    wholesalerCustomer1.setBackground(Color.white);
    wholesalerCustomer1.setFont(wholesalerCustomer1.getFont().deriveFont(Font.PLAIN));
    wholesalerCustomer1.setStrict(true);

    wholesalerCustomer2.setEditable(true);
    wholesalerCustomer2.setBackground(Color.white);
    wholesalerCustomer2.setFont(wholesalerCustomer2.getFont().deriveFont(Font.PLAIN));
    wholesalerCustomer2.setStrict(true);
    
    // Both date pickers offer clear and today buttons, so null is a valid value, as clear() also
    // sets.
    activationMonthDate.getJCalendar().setNullDateButtonVisible(true);
    activationMonthDate.getJCalendar().setTodayButtonVisible(true);
    activationMonthDate.setPreferredSize(new Dimension(140,20));

    ((JTextFieldDateEditor)activationMonthDate.getDateEditor()).addFocusListener(new FocusAdapter() 
    {
      // When the typed text loses focus it is parsed again with Params.getDate and written back as
      // the date; a parse failure shows the message and returns focus to the field.
      public void focusLost(FocusEvent evt) 
      {
        JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
        try
        {
          dateField.setDate(Params.getDate(dateField.getText()));
        }
        catch(Exception ex)
        {
          JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
          dateField.requestFocus();
        }
      }
    });

    lastVisitedDate.getJCalendar().setNullDateButtonVisible(true);
    lastVisitedDate.getJCalendar().setTodayButtonVisible(true);
    lastVisitedDate.setPreferredSize(new Dimension(140,20));

    ((JTextFieldDateEditor)lastVisitedDate.getDateEditor()).addFocusListener(new FocusAdapter() 
    {
      // Same re-parse on focus loss as the activation month editor.
      public void focusLost(FocusEvent evt) 
      {
        JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
        try
        {
          dateField.setDate(Params.getDate(dateField.getText()));
        }
        catch(Exception ex)
        {
          JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
          dateField.requestFocus();
        }
      }
    });

    JPanel nationalAccountManagerPanel = new JPanel();
    nationalAccountManagerPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    nationalAccountManagerPanel.add(nationalAccountManager);

    JPanel headOfficePanel = new JPanel();
    headOfficePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    headOfficePanel.add(headOfficeCustomer);

    JPanel wholesaler1Panel = new JPanel();
    wholesaler1Panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    wholesaler1Panel.add(wholesalerCustomer1);

    JPanel wholesaler2Panel = new JPanel();
    wholesaler2Panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    wholesaler2Panel.add(wholesalerCustomer2);

    JPanel activationMonthDatePanel = new JPanel();
    activationMonthDatePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    activationMonthDatePanel.add(activationMonthDate);

    JPanel lastVisitedDatePanel = new JPanel();
    lastVisitedDatePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    lastVisitedDatePanel.add(lastVisitedDate);

    JPanel labelsPanel = new JPanel();
    // Six rows in each grid; label gaps are 10 and field gaps 0 under the Mac look and feel, 7 and
    // 3 otherwise. Both grids must keep the same row count and order so labels sit beside their
    // fields.
    if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
      labelsPanel.setLayout(new GridLayout(6,0,0,10));
    else
      labelsPanel.setLayout(new GridLayout(6,0,0,7));
    labelsPanel.add(new JLabel("National account manager: "));
    labelsPanel.add(new JLabel("Head office: "));
    labelsPanel.add(new JLabel("Wholesaler 1: "));
    labelsPanel.add(new JLabel("Wholesaler 2: "));
    labelsPanel.add(new JLabel("Activation month: "));
    labelsPanel.add(new JLabel("Last visited: "));

    JPanel fieldsPanel = new JPanel();
    if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
      fieldsPanel.setLayout(new GridLayout(6,0,0,0));
    else
      fieldsPanel.setLayout(new GridLayout(6,0,0,3));
    fieldsPanel.add(nationalAccountManagerPanel);
    fieldsPanel.add(headOfficePanel);
    fieldsPanel.add(wholesaler1Panel);
    fieldsPanel.add(wholesaler2Panel);
    fieldsPanel.add(activationMonthDatePanel);
    fieldsPanel.add(lastVisitedDatePanel);
    
    JPanel topLeftPanel = new JPanel();
    topLeftPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    topLeftPanel.add(labelsPanel);
    topLeftPanel.add(fieldsPanel);

    JPanel followUpRequiredPanel = new JPanel();
    followUpRequiredPanel.setLayout(new BorderLayout(0,0));
    followUpRequiredPanel.add(new JScrollPane(followUpRequired),BorderLayout.CENTER);

    // Sales reps and follow-up notes share one tab pane under the fields.
    JTabbedPane bottomLeftPane = new JTabbedPane();
    bottomLeftPane.add("Sales Rep(s)",salesReps);
    bottomLeftPane.add("Follow Up Required",followUpRequiredPanel);
    
    JPanel leftPanel = new JPanel();
    leftPanel.setLayout(new BorderLayout(0,10));
    leftPanel.add(topLeftPanel,BorderLayout.NORTH);
    leftPanel.add(bottomLeftPane,BorderLayout.CENTER);

    // Title colour and font come from Params; the inner 5-pixel empty border pads the panel inside
    // the title.
    TitledBorder productsStockedBorder;
    productsStockedBorder = new TitledBorder(" Products Stocked ");
    productsStockedBorder.setTitleColor(Params.titleColour);
    productsStockedBorder.setTitleFont(Params.titleFont);
    productsStocked.setBorder(new CompoundBorder(productsStockedBorder,new EmptyBorder(5,5,5,5)));

    // Left column at its preferred width in WEST, products stocked stretching in CENTER.
    JPanel detailsPanel = new JPanel();
    detailsPanel.setLayout(new BorderLayout(10,0));
    detailsPanel.add(leftPanel,BorderLayout.WEST); 
    detailsPanel.add(productsStocked,BorderLayout.CENTER); 
    detailsPanel.setBorder(new EmptyBorder(5,5,5,5));

    return detailsPanel;
  }

  /**
   * Builds the Main Address tab: address type, the AddressDetails panel, then phone, fax and email
   * with a send button.
   */
  private JPanel setupDetailsPanel() 
  {
    addressType.setEditable(true);
    addressType.setBackground(Color.white);
    addressType.setFont(addressType.getFont().deriveFont(Font.PLAIN));
    addressType.setStrict(true);

    sendEmail.setPreferredSize(new Dimension(22,22));
    sendEmail.setToolTipText("Send an email to the customer");
    // Shows a wait cursor while emailCustomer runs; both the success and failure paths restore the
    // default cursor, the failure path before the error box appears.
    sendEmail.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent ae) 
      {
        try
        {
          sendEmail.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          emailCustomer(emailAddress.getText());
          sendEmail.setCursor(Cursor.getDefaultCursor());
        }
        catch(Exception ex)
        {
          sendEmail.setCursor(Cursor.getDefaultCursor());
          JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    JPanel addressTypePanel = new JPanel();
    addressTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    addressTypePanel.add(new JLabel("Address type: "));
    addressTypePanel.add(addressType);

    JPanel phoneNumberPanel = new JPanel();
    phoneNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    phoneNumberPanel.add(phoneNumber);

    JPanel faxNumberPanel = new JPanel();
    faxNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    faxNumberPanel.add(faxNumber);

    JPanel emailAddressPanel = new JPanel();
    emailAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    emailAddressPanel.add(emailAddress);
    emailAddressPanel.add(new JLabel("  "));
    emailAddressPanel.add(sendEmail);

    // Three label rows matched to three field rows, with the same platform-dependent gaps as the
    // Details tab.
    JPanel customerLabelsPanel = new JPanel();
    if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
      customerLabelsPanel.setLayout(new GridLayout(3,0,0,10));
    else
      customerLabelsPanel.setLayout(new GridLayout(3,0,0,7));
    customerLabelsPanel.add(new JLabel("Telephone:     "));
    customerLabelsPanel.add(new JLabel("Fax: "));
    customerLabelsPanel.add(new JLabel("Email: "));

    JPanel customerFieldsPanel = new JPanel();
    if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
      customerFieldsPanel.setLayout(new GridLayout(3,0,0,0));
    else
      customerFieldsPanel.setLayout(new GridLayout(3,0,0,3));
    customerFieldsPanel.add(phoneNumberPanel);
    customerFieldsPanel.add(faxNumberPanel);
    customerFieldsPanel.add(emailAddressPanel);

    JPanel customerPanel = new JPanel();
    customerPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    customerPanel.add(customerLabelsPanel);
    customerPanel.add(customerFieldsPanel);

    Box addressBox = Box.createVerticalBox();
    addressBox.add(addressTypePanel);
    addressBox.add(Box.createVerticalStrut(5));
    addressBox.add(address);
    addressBox.add(Box.createVerticalStrut(5));
    addressBox.add(customerPanel);
    addressBox.add(Box.createVerticalStrut(5));

    JPanel leftPanel = new JPanel();
    leftPanel.setLayout(new BorderLayout(0,0));
    leftPanel.add(addressBox,BorderLayout.NORTH);
    leftPanel.setBorder(new EmptyBorder(0,0,0,5));

    JPanel detailsPanel = new JPanel();
    detailsPanel.setLayout(new BorderLayout(10,0));
    detailsPanel.add(leftPanel,BorderLayout.WEST); 
    detailsPanel.setBorder(new EmptyBorder(5,5,5,5));

    return detailsPanel;
  }

  /**
   * Builds the Account Admin tab: twelve label rows beside twelve field rows, with the authorised
   * names sub-panel filling the right.
   */
  private JPanel setupAccountAdminPanel() 
  {
    dutyStatus.setEditable(true);
    dutyStatus.setBackground(Color.white);
    dutyStatus.setFont(dutyStatus.getFont().deriveFont(Font.PLAIN));
    dutyStatus.setStrict(true);
    // Keeps the combo's natural width but fixes its height at 20.
    dutyStatus.setPreferredSize(new Dimension((int)dutyStatus.getPreferredSize().getWidth(),20));

    palletServiceZone.setEditable(true);
    palletServiceZone.setBackground(Color.white);
    palletServiceZone.setFont(palletServiceZone.getFont().deriveFont(Font.PLAIN));
    palletServiceZone.setStrict(true);

    priceList.setEditable(true);
    priceList.setBackground(Color.white);
    priceList.setFont(priceList.getFont().deriveFont(Font.PLAIN));
    priceList.setStrict(true);

    minSalesOrderCases.setHorizontalAlignment(SwingConstants.RIGHT);

    salesOrderCurrency.setEditable(true);
    salesOrderCurrency.setBackground(Color.white);
    salesOrderCurrency.setStrict(true);
    // On a currency change: shows the currency name (getCurrencyName gives an empty string for the
    // blank code and null for an unknown one), reloads the price lists for the new currency, then
    // passes the price list code that was showing back to setSelectedItem. For example, with code
    // X chosen before a switch, the list is rebuilt from the new currency's lists and X is offered
    // again. A load failure is shown and the reselect is still attempted.
    salesOrderCurrency.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent ae) 
      {
        int currencyID = getCurrencyID((String)salesOrderCurrency.getSelectedItem());
        salesOrderCurrencyName.setText(getCurrencyName(currencyID));
        String currPriceList = (String)priceList.getSelectedItem();
        try 
        {
          getPriceLists();
        }
        catch(Exception ex) 
        {
          JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
        if(currPriceList != null && !currPriceList.equals("")) priceList.setSelectedItem(currPriceList);
      }
    });

    salesOrderCurrency.addItemListener(new ItemListener() 
    {
      // Repeats the name update on SELECTED events, but skips the price list reload while finding
      // is true.
      public void itemStateChanged(ItemEvent ie) 
      {
        if(ie.getStateChange() == ItemEvent.SELECTED) 
        {
          int currencyID = getCurrencyID((String)salesOrderCurrency.getSelectedItem());
          salesOrderCurrencyName.setText(getCurrencyName(currencyID));
          if(!finding) 
          {
            String currPriceList = (String)priceList.getSelectedItem();
            try 
            {
              getPriceLists();
            }
            catch(Exception ex) 
            {
              JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
            }
            if(currPriceList != null && !currPriceList.equals("")) priceList.setSelectedItem(currPriceList);
          }
        }
      }
    });
    // Read-only and shown in Params.noEditColour because it is derived from the currency code.
    salesOrderCurrencyName.setEditable(false);
    salesOrderCurrencyName.setBackground(Params.noEditColour);

    JPanel accountOnHoldPanel = new JPanel();
    accountOnHoldPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    accountOnHoldPanel.add(accountOnHold);

    JPanel collectOrdersPanel = new JPanel();
    collectOrdersPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    collectOrdersPanel.add(collectOrders);

    JPanel dutyStatusPanel = new JPanel();
    dutyStatusPanel.setLayout(new FlowLayout(FlowLayout.LEFT,4,0));
    dutyStatusPanel.add(dutyStatus);

    JPanel LCBExciseDutyAccountPanel = new JPanel();
    LCBExciseDutyAccountPanel.setLayout(new FlowLayout(FlowLayout.LEFT,4,0));
    LCBExciseDutyAccountPanel.add(LCBExciseDutyAccount);

    JPanel LCBCustomsDutyAccountPanel = new JPanel();
    LCBCustomsDutyAccountPanel.setLayout(new FlowLayout(FlowLayout.LEFT,4,0));
    LCBCustomsDutyAccountPanel.add(LCBCustomsDutyAccount);

    JPanel awrsRegistrationNumberPanel = new JPanel();
    awrsRegistrationNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT,4,0));
    awrsRegistrationNumberPanel.add(awrsRegistrationNumber);

    JPanel c426NumberPanel = new JPanel();
    c426NumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT,4,0));
    c426NumberPanel.add(c426Number);

    JPanel palletServiceZonePanel = new JPanel();
    palletServiceZonePanel.setLayout(new FlowLayout(FlowLayout.LEFT,4,0));
    palletServiceZonePanel.add(palletServiceZone);

    JPanel salesOrderCurrencyPanel = new JPanel();
    salesOrderCurrencyPanel.setLayout(new FlowLayout(FlowLayout.LEFT,4,0));
    salesOrderCurrencyPanel.add(salesOrderCurrency);
    salesOrderCurrencyPanel.add(new JLabel(" "));
    salesOrderCurrencyPanel.add(salesOrderCurrencyName);

    JPanel priceListPanel = new JPanel();
    priceListPanel.setLayout(new FlowLayout(FlowLayout.LEFT,4,0));
    priceListPanel.add(priceList);

    JPanel minSalesOrderCasesPanel = new JPanel();
    minSalesOrderCasesPanel.setLayout(new FlowLayout(FlowLayout.LEFT,4,0));
    minSalesOrderCasesPanel.add(minSalesOrderCases);
    minSalesOrderCasesPanel.add(new JLabel("cases"));

    JPanel creditLimitPanel = new JPanel();
    creditLimitPanel.setLayout(new FlowLayout(FlowLayout.LEFT,4,0));
    creditLimitPanel.add(creditLimit);

    // Twelve labels in the same order as the twelve field panels below; adding a field means
    // adding a label at the same position.
    JPanel labelsPanel = new JPanel();
    if(Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF)
      labelsPanel.setLayout(new GridLayout(12,0,0,10));
    else
      labelsPanel.setLayout(new GridLayout(12,0,0,7));
    labelsPanel.add(new JLabel("Account on hold: "));
    labelsPanel.add(new JLabel("Collect orders: "));
    labelsPanel.add(new JLabel("Duty status: "));
    labelsPanel.add(new JLabel("EDI excise duty account: "));
    labelsPanel.add(new JLabel("EDI customs duty account: "));
    labelsPanel.add(new JLabel("EDI AWRS registration number: "));
    labelsPanel.add(new JLabel("EDI C426 number: "));
    labelsPanel.add(new JLabel("Pallet service zone: "));
    labelsPanel.add(new JLabel("Sales order currency: "));
    labelsPanel.add(new JLabel("Price list: "));
    labelsPanel.add(new JLabel("Min sales order size: "));
    labelsPanel.add(new JLabel("Credit limit: "));

    JPanel fieldsPanel = new JPanel();
    // The field grid has no vertical gap on any platform, unlike the label grid.
    fieldsPanel.setLayout(new GridLayout(12,0,0,0));
    fieldsPanel.add(accountOnHoldPanel);
    fieldsPanel.add(collectOrdersPanel);
    fieldsPanel.add(dutyStatusPanel);
    fieldsPanel.add(LCBExciseDutyAccountPanel);
    fieldsPanel.add(LCBCustomsDutyAccountPanel);
    fieldsPanel.add(awrsRegistrationNumberPanel);
    fieldsPanel.add(c426NumberPanel);
    fieldsPanel.add(palletServiceZonePanel);
    fieldsPanel.add(salesOrderCurrencyPanel);
    fieldsPanel.add(priceListPanel);
    fieldsPanel.add(minSalesOrderCasesPanel);
    fieldsPanel.add(creditLimitPanel);

    JPanel detailsPanel = new JPanel();
    detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    detailsPanel.add(labelsPanel);
    detailsPanel.add(fieldsPanel);

    // Authorised names get the same titled border style as products stocked.
    TitledBorder soAuthorityBorder;
    soAuthorityBorder = new TitledBorder(" Authorised Names ");
    soAuthorityBorder.setTitleColor(Params.titleColour);
    soAuthorityBorder.setTitleFont(Params.titleFont);
    soAuthority.setBorder(new CompoundBorder(soAuthorityBorder,new EmptyBorder(5,5,5,5)));

    // Labels and fields at preferred width in WEST, authorised names stretching in CENTER.
    JPanel accountAdminPanel = new JPanel();
    accountAdminPanel.setLayout(new BorderLayout(10,0));
    accountAdminPanel.add(detailsPanel,BorderLayout.WEST); 
    accountAdminPanel.add(soAuthority,BorderLayout.CENTER); 
    accountAdminPanel.setBorder(new EmptyBorder(5,5,5,5));

    return accountAdminPanel;
  }

  /**
   * Other Addresses tab: add and delete buttons above the CustomerAddresses table, which does the
   * work.
   */
  private JPanel setupOtherAddressesPanel() 
  {
    JButton addAddressButton = new JButton(Images.addIcon);
    addAddressButton.setMaximumSize(new Dimension(22,22));
    addAddressButton.setPreferredSize(new Dimension(22,22));
    addAddressButton.setToolTipText("Add record");
    // Adding is not wrapped in a try, unlike delete, whose failures are shown in an error box.
    addAddressButton.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        otherAddresses.add();
      }
    });

    deleteAddressButton.setMaximumSize(new Dimension(22,22));
    deleteAddressButton.setPreferredSize(new Dimension(22,22));
    deleteAddressButton.setToolTipText("Delete record");
    deleteAddressButton.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        try
        {
          otherAddresses.delete();
        }
        catch(Exception ex)
        {
          JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT,3,0)); 
    buttonPanel.add(addAddressButton);
    buttonPanel.add(deleteAddressButton);
    buttonPanel.setBorder(new EmptyBorder(5,5,0,0));

    JPanel addressDetailsPanel = new JPanel();
    addressDetailsPanel.setLayout(new BorderLayout()); 
    addressDetailsPanel.add(buttonPanel,BorderLayout.NORTH);
    addressDetailsPanel.add(otherAddresses,BorderLayout.CENTER);

    return addressDetailsPanel;
  }

  /**
   * Builds the contacts area: add and delete buttons, action buttons for the selected contact or
   * contacts, and a tab pane holding the contacts list and the contact history.
   */
  private JPanel setupContactsPanel() 
  {
    JButton addContactButton = new JButton(Images.addIcon);
    addContactButton.setMaximumSize(new Dimension(22,22));
    addContactButton.setPreferredSize(new Dimension(22,22));
    addContactButton.setToolTipText("Add record");
    addContactButton.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        contacts.add();
      }
    });

    deleteContactButton.setMaximumSize(new Dimension(22,22));
    deleteContactButton.setPreferredSize(new Dimension(22,22));
    deleteContactButton.setToolTipText("Delete record");
    deleteContactButton.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        try
        {
          contacts.delete();
        }
        catch(Exception ex)
        {
          JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    // The action buttons below share one pattern: wait cursor, call the private method, restore
    // the cursor on success or failure, and show any exception's message.
    JButton emailContact = new JButton("Email");
    emailContact.setFont(emailContact.getFont().deriveFont(11f));
    emailContact.setPreferredSize(new Dimension(60,20));
    emailContact.setToolTipText("Email the contact");
    emailContact.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        try
        {
          emailContact.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          emailContact();
          emailContact.setCursor(Cursor.getDefaultCursor());
        }
        catch(Exception ex)
        {
          emailContact.setCursor(Cursor.getDefaultCursor());
          JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    JButton contactLetter = new JButton("Letter");
    contactLetter.setFont(contactLetter.getFont().deriveFont(11f));
    contactLetter.setPreferredSize(new Dimension(60,20));
    contactLetter.setToolTipText("Write a letter to the contact");
    contactLetter.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        try
        {
          contactLetter.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          contactLetter();
          contactLetter.setCursor(Cursor.getDefaultCursor());
        }
        catch(Exception ex)
        {
          contactLetter.setCursor(Cursor.getDefaultCursor());
          JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    JButton addressLabel = new JButton("Label");
    addressLabel.setFont(addressLabel.getFont().deriveFont(11f));
    addressLabel.setPreferredSize(new Dimension(60,20));
    addressLabel.setToolTipText("Create an address label for the contact");
    addressLabel.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        try
        {
          addressLabel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          contactAddressLabel();
          addressLabel.setCursor(Cursor.getDefaultCursor());
        }
        catch(Exception ex)
        {
          addressLabel.setCursor(Cursor.getDefaultCursor());
          JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    JButton manualContact = new JButton("Contact");
    manualContact.setFont(manualContact.getFont().deriveFont(11f));
    manualContact.setPreferredSize(new Dimension(62,20));
    manualContact.setToolTipText("Record a manual contact");
    manualContact.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        try
        {
          manualContact.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          manualContact();
          manualContact.setCursor(Cursor.getDefaultCursor());
        }
        catch(Exception ex)
        {
          manualContact.setCursor(Cursor.getDefaultCursor());
          JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    JButton importEmails = new JButton("Import Emails ...");
    importEmails.setFont(importEmails.getFont().deriveFont(11f));
    importEmails.setMaximumSize(new Dimension(90,20));
    importEmails.setPreferredSize(new Dimension(90,20));
    importEmails.setToolTipText("Import emails");
    importEmails.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        try
        {
          importEmails.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          importEmails();
          importEmails.setCursor(Cursor.getDefaultCursor());
        }
        catch(Exception ex)
        {
          importEmails.setCursor(Cursor.getDefaultCursor());
          JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    JButton addTask = new JButton("Task");
    addTask.setFont(addTask.getFont().deriveFont(11f));
    addTask.setPreferredSize(new Dimension(60,20));
    addTask.setToolTipText("Create a new task for the contact");
    addTask.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        try
        {
          addTask.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          addTask();
          addTask.setCursor(Cursor.getDefaultCursor());
        }
        catch(Exception ex)
        {
          addTask.setCursor(Cursor.getDefaultCursor());
          JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    JButton addToOutlookContacts = new JButton("Outlook");
    addToOutlookContacts.setFont(addToOutlookContacts.getFont().deriveFont(11f));
    addToOutlookContacts.setPreferredSize(new Dimension(60,20));
    addToOutlookContacts.setToolTipText("Create an Outlook contact for the contact");
    addToOutlookContacts.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        try
        {
          addToOutlookContacts.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          addToOutlookContacts();
          addToOutlookContacts.setCursor(Cursor.getDefaultCursor());
        }
        catch(Exception ex)
        {
          addToOutlookContacts.setCursor(Cursor.getDefaultCursor());
          JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT,3,0)); 
    buttonPanel.add(addContactButton);
    buttonPanel.add(deleteContactButton);
    buttonPanel.add(new JLabel("  "));
    buttonPanel.add(emailContact);
    buttonPanel.add(contactLetter);
    buttonPanel.add(addressLabel);
    buttonPanel.add(manualContact);
    buttonPanel.add(importEmails);
    buttonPanel.add(addTask);
    // The Outlook button is added only on Windows, though its listener is attached on every
    // platform.
    if(Params.opSystem == Params.OS_WINDOWS) buttonPanel.add(addToOutlookContacts);
    buttonPanel.setBorder(new EmptyBorder(5,5,0,0));

    JPanel contactDetailsPanel = new JPanel();
    contactDetailsPanel.setLayout(new BorderLayout()); 
    contactDetailsPanel.add(buttonPanel,BorderLayout.NORTH);
    contactDetailsPanel.add(contacts,BorderLayout.CENTER);

    // Contacts and history share one tab pane.
    JTabbedPane contactsPane = new JTabbedPane();
    contactsPane.add("Contacts",contactDetailsPanel);
    contactsPane.add("History",contactHistory);

    JPanel contactsPanel = new JPanel();
    contactsPanel.setLayout(new BorderLayout());
    // The tab pane in WEST keeps its preferred width; an empty panel fills CENTER.
    contactsPanel.add(contactsPane,BorderLayout.WEST); 
    contactsPanel.add(new JPanel(),BorderLayout.CENTER); 

    return contactsPanel;
  }

  /**
   * Returns null for an ID not in the loaded list; ID 0 gives the empty name of the blank entry at
   * position 0.
   */
  private String getCustomerTierName(int customerTierID) 
  {
    String customerTierName = null;

    int i = customerTierIDs.indexOf(new Integer(customerTierID));
    if(i >= 0) customerTierName = customerTierNames.elementAt(i);

    return customerTierName;
  }

  /**
   * Name to ID; the blank entry and any unknown name give 0.
   */
  private int getCustomerTierID(String customerTierName) 
  {
    Integer customerTierID = new Integer(0);

    int i = customerTierNames.indexOf(customerTierName);
    if(i >= 0) customerTierID = customerTierIDs.elementAt(i);

    return customerTierID;
  }

  /**
   * Rebuilds the tier vectors from tblCustomerTier ordered by name, blank entry first, then hands
   * the names to the combo. A database error is rethrown as a plain Exception carrying the
   * message, SQL state and vendor error code, the pattern every loader here follows.
   */
  private void getCustomerTiers() throws Exception 
  {
    int customerTierID;
    String customerTierName;

    // Vectors are emptied and refilled in place, so repeat calls do not duplicate entries.
    customerTierIDs.removeAllElements();
    customerTierNames.removeAllElements();
    // Position 0 is the blank choice, which lets clear() select index 0 and lets an unset tier
    // save as ID 0.
    customerTierIDs.addElement(new Integer(0));
    customerTierNames.addElement("");

    String query = 
      " select ID," +
      "\t Name " +
      "from\t tblCustomerTier " +
      "order by Name";
    try 
    {
      // Runs on the named statement "db_statement" from DatabaseManager, as most queries here do.
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
      while(resultSet.next()) 
      {
        customerTierID = resultSet.getInt(1);
        customerTierName = resultSet.getString(2);

        // trim trailing spaces
        if(customerTierName != null) customerTierName = customerTierName.trim();

        customerTierIDs.addElement(new Integer(customerTierID));
        customerTierNames.addElement(customerTierName);
      }
      resultSet.close();
    }
    catch(SQLException ex) 
    {
      throw new Exception(
        ex.getMessage() + " [" + 
        ex.getSQLState() + "] " + 
        "Database error code:" + ex.getErrorCode()
      );
    }
    // The names vector is passed to the combo; choices are turned back into IDs by
    // getCustomerTierID.
    customerTier.setDataList(customerTierNames);
    customerTier.setPreferredSize(new Dimension(220,20));
  }
    
  /**
   * Address type ID to name, null when not listed.
   */
  private String getAddressTypeName(int addressTypeID) 
  {
    String addressTypeName = null;

    int i = addressTypeIDs.indexOf(new Integer(addressTypeID));
    if(i >= 0) addressTypeName = addressTypeNames.elementAt(i);

    return addressTypeName;
  }

  /**
   * Address type name to ID, 0 when blank or unknown.
   */
  private int getAddressTypeID(String addressTypeName) 
  {
    Integer addressTypeID = new Integer(0);

    int i = addressTypeNames.indexOf(addressTypeName);
    if(i >= 0) addressTypeID = addressTypeIDs.elementAt(i);

    return addressTypeID;
  }

  /**
   * Loads address types the same way as getCustomerTiers, then sizes the combo.
   */
  private void getAddressTypes() throws Exception 
  {
    int addressTypeID;
    String addressTypeName;

    addressTypeIDs.removeAllElements();
    addressTypeNames.removeAllElements();
    addressTypeIDs.addElement(new Integer(0));
    addressTypeNames.addElement("");

    String query = 
      " select ID," +
      "\t Name " +
      "from\t tblAddressType " +
      "order by Name";
    try 
    {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
      while(resultSet.next()) 
      {
        addressTypeID = resultSet.getInt(1);
        addressTypeName = resultSet.getString(2);

        // trim trailing spaces
        if(addressTypeName != null) addressTypeName = addressTypeName.trim();

        addressTypeIDs.addElement(new Integer(addressTypeID));
        addressTypeNames.addElement(addressTypeName);
      }
      resultSet.close();
    }
    catch(SQLException ex) 
    {
      throw new Exception(
        ex.getMessage() + " [" + 
        ex.getSQLState() + "] " + 
        "Database error code:" + ex.getErrorCode()
      );
    }
    addressType.setDataList(addressTypeNames);
    // Width at least 100 pixels, height 20; e.g. a computed width of 80 becomes 100, while 130
    // stays.
    int width = (int)addressType.getPreferredSize().getWidth();
    if(width < 100) width = 100;
    addressType.setPreferredSize(new Dimension(width,20));
  }

  /**
   * ID to display name; null is treated as the blank ID, so it and any unknown ID give an empty
   * string.
   */
  private String getUserName(String userID) 
  {
    String userName = "";

    if(userID == null) userID = "";
    
    int i = userIDs.indexOf(userID);
    if(i >= 0) userName = userNames.elementAt(i);

    return userName;
  }

  /**
   * Display name to user ID, empty for blank or unknown names; a name carrying the " (ID)" suffix
   * added by getUsers maps to its own ID.
   */
  private String getUserID(String userName) 
  {
    String userID = "";

    if(userName == null) userName = "";

    int i = userNames.indexOf(userName);
    if(i >= 0) userID = userIDs.elementAt(i);

    return userID;
  }

  /**
   * Loads users ordered by name into userIDs and userNames, blank entry first. Names are trimmed,
   * a blank name is replaced by the ID, and a repeated name gets its ID appended; e.g. a second
   * user named Sales with ID S2 is listed as "Sales (S2)".
   */
  private void getUsers() throws Exception 
  {
    String userID;
    String userName;

    userIDs.removeAllElements();
    userNames.removeAllElements();
    userIDs.addElement("");
    userNames.addElement("");

    String query = 
      " select UserID," +
      "\t UserName " +
      "from\t tblUser " +
      "order by UserName";
    try 
    {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
      while(resultSet.next()) 
      {
        userID = resultSet.getString(1);
        userName = resultSet.getString(2);

        // trim trailing spaces
        if(userID != null) userID = userID.trim();
        if(userName != null) userName = userName.trim();

        // A missing or empty name falls back to the user ID.
        if((userName == null || userName.equals("")) && userID != null) userName = userID;
        // Two users sharing a name: the second is listed with its ID, so it can be chosen.
        if(userNames.contains(userName)) userName += " (" + userID + ")";

        // Appended together so the positions of the two vectors stay aligned.
        userIDs.addElement(userID);
        userNames.addElement(userName);
      }
      resultSet.close();
    }
    catch(SQLException ex) 
    {
      throw new Exception(
        ex.getMessage() + " [" + 
        ex.getSQLState() + "] " + 
        "Database error code:" + ex.getErrorCode()
      );
    }
  }

  /**
   * Head office ID to the display name built in getHeadOfficeCustomers; null when not listed.
   */
  private String getHeadOfficeCustomerName(int headOfficeCustomerID) 
  {
    String headOfficeCustomerName = null;

    int i = headOfficeCustomerIDs.indexOf(new Integer(headOfficeCustomerID));
    if(i >= 0) headOfficeCustomerName = headOfficeCustomerNames.elementAt(i);

    return headOfficeCustomerName;
  }

  /**
   * Reverse lookup by the full display name, 0 when blank or unknown.
   */
  private int getHeadOfficeCustomerID(String headOfficeCustomerName) 
  {
    Integer headOfficeCustomerID = new Integer(0);

    int i = headOfficeCustomerNames.indexOf(headOfficeCustomerName);
    if(i >= 0) headOfficeCustomerID = headOfficeCustomerIDs.elementAt(i);

    return headOfficeCustomerID;
  }

  /**
   * Loads customers flagged HeadOffice = 'T' ordered by trading name, left-joined to their main
   * address so a head office without an address still appears, with null address parts. Rows with
   * a null trading name are skipped in both vectors, keeping them aligned.
   */
  private void getHeadOfficeCustomers() throws Exception 
  {
    int headOfficeCustomerID;
    String headOfficeCustomerName;
    String addressLine1;
    String addressLine2;
    String addressLine3;
    String addressTown;
    String addressCounty;
    String addressPostcode;
    String addressCountry;

    headOfficeCustomerIDs.removeAllElements();
    headOfficeCustomerNames.removeAllElements();
    headOfficeCustomerIDs.addElement(new Integer(0));
    headOfficeCustomerNames.addElement("");

    String query = 
      " select tblCustomer.ID," +
      "\t tblCustomer.TradingName," +
      "        tblAddress.Line1," +
      "        tblAddress.Line2," +
      "        tblAddress.Line3," +
      "        tblAddress.Town," +
      "        tblAddress.County," +
      "        tblAddress.Postcode," +
      "        tblAddress.Country " +
      "from   tblCustomer left join tblAddress on " +
      "    tblAddress.ID = tblCustomer.AddressID " +
      "where  tblCustomer.HeadOffice = 'T'" +
      " order by tblCustomer.TradingName";
    try 
    {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
      while(resultSet.next()) 
      {
        headOfficeCustomerID = resultSet.getInt(1);
        headOfficeCustomerName = resultSet.getString(2);
        addressLine1 = resultSet.getString(3);
        addressLine2 = resultSet.getString(4);
        addressLine3 = resultSet.getString(5);
        addressTown = resultSet.getString(6);
        addressCounty = resultSet.getString(7);
        addressPostcode = resultSet.getString(8);
        addressCountry = resultSet.getString(9);

        // trim trailing spaces
        if(headOfficeCustomerName != null) 
        {
          headOfficeCustomerName = Params.getCustomerName(
            headOfficeCustomerName.trim(),
            addressLine1,
            addressTown,
            addressPostcode
          );

          headOfficeCustomerIDs.addElement(new Integer(headOfficeCustomerID));
          headOfficeCustomerNames.addElement(headOfficeCustomerName);
        }
      }
      resultSet.close();
    }
    catch(SQLException ex) 
    {
      throw new Exception(
        ex.getMessage() + " [" + 
        ex.getSQLState() + "] " + 
        "Database error code:" + ex.getErrorCode()
      );
    }
    // Fixed 400-pixel width for the combined names.
    headOfficeCustomer.setDataList(headOfficeCustomerNames);
    headOfficeCustomer.setPreferredSize(new Dimension(400,20));
  }

  /**
   * Wholesaler ID to display name, null when not listed.
   */
  private String getWholesalerCustomerName(int wholesalerID) 
  {
    String wholesalerName = null;

    int i = wholesalerIDs.indexOf(new Integer(wholesalerID));
    if(i >= 0) wholesalerName = wholesalerNames.elementAt(i);

    return wholesalerName;
  }

  /**
   * Wholesaler display name to ID, 0 when blank or unknown.
   */
  private int getWholesalerCustomerID(String wholesalerName) 
  {
    Integer wholesalerID = new Integer(0);

    int i = wholesalerNames.indexOf(wholesalerName);
    if(i >= 0) wholesalerID = wholesalerIDs.elementAt(i);

    return wholesalerID;
  }

  /**
   * Same as getHeadOfficeCustomers but selects customers whose CustomerTypeID is 1.
   */
  private void getWholesalerCustomers() throws Exception 
  {
    int wholesalerID;
    String wholesalerName;
    String addressLine1;
    String addressLine2;
    String addressLine3;
    String addressTown;
    String addressCounty;
    String addressPostcode;
    String addressCountry;

    wholesalerIDs.removeAllElements();
    wholesalerNames.removeAllElements();
    wholesalerIDs.addElement(new Integer(0));
    wholesalerNames.addElement("");

    String query = 
      " select tblCustomer.ID," +
      "\t tblCustomer.TradingName," +
      "        tblAddress.Line1," +
      "        tblAddress.Line2," +
      "        tblAddress.Line3," +
      "        tblAddress.Town," +
      "        tblAddress.County," +
      "        tblAddress.Postcode," +
      "        tblAddress.Country " +
      "from   tblCustomer left join tblAddress on " +
      "    tblAddress.ID = tblCustomer.AddressID " +
      "where  tblCustomer.CustomerTypeID = 1" +
      " order by tblCustomer.TradingName";
    try 
    {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
      while(resultSet.next()) 
      {
        wholesalerID = resultSet.getInt(1);
        wholesalerName = resultSet.getString(2);
        addressLine1 = resultSet.getString(3);
        addressLine2 = resultSet.getString(4);
        addressLine3 = resultSet.getString(5);
        addressTown = resultSet.getString(6);
        addressCounty = resultSet.getString(7);
        addressPostcode = resultSet.getString(8);
        addressCountry = resultSet.getString(9);

        // trim trailing spaces
        if(wholesalerName != null) 
        {
          wholesalerName = Params.getCustomerName(
            wholesalerName.trim(),
            addressLine1,
            addressTown,
            addressPostcode
          );

          wholesalerIDs.addElement(new Integer(wholesalerID));
          wholesalerNames.addElement(wholesalerName);
        }
      }
      resultSet.close();
    }
    catch(SQLException ex) 
    {
      throw new Exception(
        ex.getMessage() + " [" + 
        ex.getSQLState() + "] " + 
        "Database error code:" + ex.getErrorCode()
      );
    }
    // One vector serves both wholesaler combos and both ID lookups.
    wholesalerCustomer1.setDataList(wholesalerNames);
    wholesalerCustomer2.setDataList(wholesalerNames);
    wholesalerCustomer1.setPreferredSize(new Dimension(400,20));
    wholesalerCustomer2.setPreferredSize(new Dimension(400,20));
  }

  /**
   * Zones go into a local list with a blank first entry; save writes the chosen text and find
   * selects by text, so no ID vector is kept.
   */
  private void getPalletServiceZones() throws Exception 
  {
    Vector<String> palletServiceZones = new Vector();

    palletServiceZones.addElement("");

    String query = 
      " select Zone " +
      "from\t tblPalletServiceCompanyTariff " +
      "order by Zone";
    try 
    {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
      while(resultSet.next()) 
      {
        String zone = resultSet.getString(1);

        // trim trailing spaces
        if(zone != null) zone = zone.trim();

        palletServiceZones.addElement(zone);
      }
      resultSet.close();
    }
    catch(SQLException ex) 
    {
      throw new Exception(
        ex.getMessage() + " [" + 
        ex.getSQLState() + "] " + 
        "Database error code:" + ex.getErrorCode()
      );
    }
    palletServiceZone.setDataList(palletServiceZones);
    // Keeps the computed width and fixes the height at 20.
    palletServiceZone.setPreferredSize(new Dimension((int)palletServiceZone.getPreferredSize().getWidth(),20));
  }

  /**
   * Code for an ID, null when unknown; ID 0 gives the blank code.
   */
  private String getCurrencyCode(int currencyID) 
  {
    String currencyCode = null;

    int i = currencyIDs.indexOf(new Integer(currencyID));
    if(i >= 0) currencyCode = currencyCodes.elementAt(i);

    return currencyCode;
  }

  /**
   * Name for an ID, null when unknown; ID 0 gives an empty string, which clears the name field.
   */
  private String getCurrencyName(int currencyID) 
  {
    String currencyName = null;

    int i = currencyIDs.indexOf(new Integer(currencyID));
    if(i >= 0) currencyName = currencyNames.elementAt(i);

    return currencyName;
  }

  /**
   * Code to ID, 0 for blank or unknown codes; getPriceLists uses it for its filter.
   */
  private int getCurrencyID(String currencyCode) 
  {
    Integer currencyID = new Integer(0);
 
    int i = currencyCodes.indexOf(currencyCode);
    if(i >= 0) currencyID = currencyIDs.elementAt(i);
    
    return currencyID;
  }

  /**
   * Loads currencies ordered by code into three parallel vectors with a blank first entry; the
   * combo lists codes at a fixed 60-pixel width.
   */
  private void getCurrencies() throws Exception 
  {
    int currencyID;
    String currencyCode;
    String currencyName;

    currencyIDs.removeAllElements();
    currencyCodes.removeAllElements();
    currencyNames.removeAllElements();
    currencyIDs.addElement(new Integer(0));
    currencyCodes.addElement("");
    currencyNames.addElement("");

    String query = 
      " select ID," +
      "        Code," +
      "\t Name " +
      "from\t tblCurrency " +
      "order by Code";
    try 
    {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
      while(resultSet.next()) 
      {
        currencyID = resultSet.getInt(1);
        currencyCode = resultSet.getString(2);
        currencyName = resultSet.getString(3);

        // trim trailing spaces
        if(currencyCode != null) currencyCode = currencyCode.trim();
        if(currencyName != null) currencyName = currencyName.trim();

        currencyIDs.addElement(new Integer(currencyID));
        currencyCodes.addElement(currencyCode);
        currencyNames.addElement(currencyName);
      }
      resultSet.close();
    }
    catch(SQLException ex) 
    {
      throw new Exception(
        ex.getMessage() + " [" + 
        ex.getSQLState() + "] " + 
        "Database error code:" + ex.getErrorCode()
      );
    }
    salesOrderCurrency.setDataList(currencyCodes);
    salesOrderCurrency.setPreferredSize(new Dimension(60,20));
  }

  /**
   * Price list code to ID, 0 for blank or unknown codes.
   */
  private int getPriceListID(String priceListCode) 
  {
    Integer priceListID = new Integer(0);
 
    int i = priceListCodes.indexOf(priceListCode);
    if(i >= 0) priceListID = priceListIDs.elementAt(i);
    
    return priceListID;
  }

  /**
   * Unlike the other ID-to-name lookups this returns an empty string rather than null for an
   * unknown ID.
   */
  private String getPriceListCode(int priceListID) 
  {
    String priceListCode = "";
 
    int i = priceListIDs.indexOf(new Integer(priceListID));
    if(i >= 0) priceListCode = priceListCodes.elementAt(i);
    
    return priceListCode;
  }

  /**
   * Rebuilds the price list vectors, filtered by the selected currency when one is chosen, and
   * resizes the combo. It runs from init and from both currency listeners, and queries through
   * "db_statement2" rather than "db_statement".
   */
  private void getPriceLists() throws Exception 
  {
    int priceListID;
    String priceListCode;

    priceListIDs.removeAllElements();
    priceListCodes.removeAllElements();
    priceListIDs.addElement(new Integer(0));
    priceListCodes.addElement("");

    String query = 
      " select ID," +
      "\t Code " +
      "from\t tblPriceList";
    // Index 0 is the blank currency, so no filter is added and every price list loads. With a
    // currency chosen, only lists whose CurrencyID equals getCurrencyID of the shown code are
    // kept; e.g. a code mapped to ID 3 adds " where  CurrencyID = 3".
    if(salesOrderCurrency.getSelectedIndex() > 0) 
    {
      query += " where  CurrencyID = " + getCurrencyID((String)salesOrderCurrency.getSelectedItem());
    }
    query += " order by Code";
    try 
    {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement2",query);
      while(resultSet.next()) 
      {
        priceListID = resultSet.getInt(1);
        priceListCode = resultSet.getString(2);

        // trim trailing spaces
        if(priceListCode != null) priceListCode = priceListCode.trim();

        priceListIDs.addElement(new Integer(priceListID));
        priceListCodes.addElement(priceListCode);
      }
      resultSet.close();
    }
    catch(SQLException ex) 
    {
      throw new Exception(
        ex.getMessage() + " [" + 
        ex.getSQLState() + "] " + 
        "Database error code:" + ex.getErrorCode()
      );
    }
    priceList.setDataList(priceListCodes);
    // Width at least 150 pixels, height 20; e.g. a computed 120 becomes 150.
    int width = (int)priceList.getPreferredSize().getWidth();
    if(width < 150) width = 150;
    priceList.setPreferredSize(new Dimension(width,20));
  }

  /**
   * Finds the national account that covers this record and shows its manager. A head office is
   * looked up by its own customerID, another customer by the head office chosen in the combo; with
   * the blank choice no query runs. A tblNationalAccount row joined to tblUser gives the manager's
   * trimmed name and ticks the flag; no row leaves the name empty and the flag unticked.
   */
  private void setNationalAccountManager() throws Exception 
  {
    boolean nationalAccount = false;
    String nationalAccountManager = "";

    if(headOffice.isSelected()) 
    {
      String query2 = 
        " select tblUser.UserName " +
        "from   tblUser," +
        "        tblNationalAccount " +
        "where  tblUser.UserID = tblNationalAccount.AccountManager and " +
        "   tblNationalAccount.HOCustomerID = " + customerID;
      try 
      {
        ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2",query2);
        // Only the first matching row is used; a null user name shows as empty but still ticks the
        // flag.
        if(resultSet2.next()) 
        {
          nationalAccountManager = resultSet2.getString(1);
          if(nationalAccountManager != null)
            nationalAccountManager = nationalAccountManager.trim();
          else
            nationalAccountManager = "";

          nationalAccount = true;
        }
        resultSet2.close();
      }
      catch(SQLException ex) 
      {
        throw new Exception(
          ex.getMessage() + " [" + 
          ex.getSQLState() + "] " +
          "Database error code:" + ex.getErrorCode()
        );
      }
    }
    else 
    {
      if(headOfficeCustomer.getSelectedIndex() > 0) 
      {
        String query2 = 
          " select tblUser.UserName " +
          "from   tblUser," +
          "        tblNationalAccount " +
          "where  tblUser.UserID = tblNationalAccount.AccountManager and " +
          "   tblNationalAccount.HOCustomerID = " + getHeadOfficeCustomerID((String)headOfficeCustomer.getSelectedItem());
        try 
        {
          ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2",query2);
          if(resultSet2.next()) 
          {
            nationalAccountManager = resultSet2.getString(1);
            if(nationalAccountManager != null)
              nationalAccountManager = nationalAccountManager.trim();
            else
              nationalAccountManager = "";
            nationalAccount = true;
          }
          resultSet2.close();
        }
        catch(SQLException ex) 
        {
          throw new Exception(
            ex.getMessage() + " [" + 
            ex.getSQLState() + "] " +
            "Database error code:" + ex.getErrorCode()
          );
        }
      }
    }
    // this. reaches the fields that the same-named locals shadow. setSelected does not fire an
    // ActionEvent, so the national-account action listener does not run here.
    this.nationalAccountManager.setText(nationalAccountManager);
    this.nationalAccount.setSelected(nationalAccount);
  }

  /**
   * Called from the national-account listener after a head office's flag is ticked. If a
   * tblNationalAccount row already exists for this customer the tick stays and nothing more
   * happens; otherwise a modal dialog asks for an account name and manager, where Okay creates the
   * account and Cancel unticks the flag.
   */
  private void setNationalAccount() throws Exception 
  {
    // check if there is an existing national account
    long nationalAccountID = 0;
    String query = 
      " select ID " +
      "from   tblNationalAccount " +
      "where  HOCustomerID = " + customerID;
    try 
    {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
      // Only the first row's ID is read; 0 means no national account exists yet.
      if(resultSet.next()) nationalAccountID = resultSet.getLong(1);
      resultSet.close();
    }
    catch(SQLException ex) 
    {
      throw new Exception(
        ex.getMessage() + " [" + 
        ex.getSQLState() + "] " +
        "Database error code:" + ex.getErrorCode()
      );
    }
    if(nationalAccountID != 0) 
    {
      nationalAccount.setSelected(true);
      // there is already a national account created for this customer
      return;
    }

    EscapeDialog dialog = new EscapeDialog(parentFrame,"National Account",true);
    // The title-bar close does nothing; Okay and Cancel dispose the dialog.
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

    // Final so the button listeners can read them.
    final TextField nationalAccountNameParam = new TextField(25);
    final AutoCompleteComboBox nationalAccountManagerParam = new AutoCompleteComboBox(new Vector());

    // The account name defaults to the trading name.
    nationalAccountNameParam.setText(customerTradingName.getText());

    nationalAccountManagerParam.setEditable(true);
    nationalAccountManagerParam.setBackground(Color.white);
    nationalAccountManagerParam.setFont(nationalAccountManagerParam.getFont().deriveFont(Font.PLAIN));
    nationalAccountManagerParam.setStrict(true);
    // Manager choices come from userNames loaded by getUsers; index 0 is the blank entry that Okay
    // rejects.
    nationalAccountManagerParam.setDataList(userNames);
    nationalAccountManagerParam.setPreferredSize(new Dimension(110,20));

    JPanel nationalAccountNamePanel = new JPanel();
    nationalAccountNamePanel.setLayout(new FlowLayout(FlowLayout.LEFT,4,0));
    nationalAccountNamePanel.add(nationalAccountNameParam);

    JPanel nationalAccountManagerPanel = new JPanel();
    nationalAccountManagerPanel.setLayout(new FlowLayout(FlowLayout.LEFT,4,0));
    nationalAccountManagerPanel.add(nationalAccountManagerParam);

    JPanel headOfficeCustomerLabelsPanel = new JPanel();
    headOfficeCustomerLabelsPanel.setLayout(new GridLayout(2,0,0,7));
    headOfficeCustomerLabelsPanel.add(new JLabel("Name: "));
    headOfficeCustomerLabelsPanel.add(new JLabel("Account manager: "));

    JPanel headOfficeCustomerFieldsPanel = new JPanel();
    headOfficeCustomerFieldsPanel.setLayout(new GridLayout(2,0,0,3));
    headOfficeCustomerFieldsPanel.add(nationalAccountNamePanel);
    headOfficeCustomerFieldsPanel.add(nationalAccountManagerPanel);

    JPanel hoCustomerDetailsPanel = new JPanel();
    hoCustomerDetailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    hoCustomerDetailsPanel.add(headOfficeCustomerLabelsPanel);
    hoCustomerDetailsPanel.add(headOfficeCustomerFieldsPanel);

    JButton okay = new JButton("Okay");
    okay.setMnemonic('O');
    okay.setPreferredSize(new Dimension(80,25));
    okay.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent ae) 
      {
        // A failed check unticks the flag but leaves the dialog open for correction; a later
        // successful Okay ticks it again through createNationalAccount.
        if(nationalAccountNameParam.getText().equals("")) 
        {
          nationalAccount.setSelected(false);
          nationalAccountNameParam.requestFocus();
          JOptionPane.showMessageDialog(dialog,"Please enter a national account name","Error",JOptionPane.ERROR_MESSAGE);
          return;
        }
        if(nationalAccountManagerParam.getSelectedIndex() == 0) 
        {
          nationalAccount.setSelected(false);
          nationalAccountManagerParam.requestFocus();
          JOptionPane.showMessageDialog(dialog,"Please select a national account manager","Error",JOptionPane.ERROR_MESSAGE);
          return;
        }
        try
        {
          // The chosen display name is turned back into a user ID, so a "name (ID)" entry from
          // getUsers still resolves. On failure the error is shown over the dialog, which stays
          // open.
          createNationalAccount(
            nationalAccountNameParam.getText(),
            getUserID((String)nationalAccountManagerParam.getSelectedItem())
          );
          dialog.dispose();
        }
        catch(Exception ex)
        {
          JOptionPane.showMessageDialog(dialog,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    JButton cancel = new JButton("Cancel");
    cancel.setMnemonic('C');
    cancel.setPreferredSize(new Dimension(80,25));
    cancel.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent ae) 
      {
        // Cancel unticks because the click that opened the dialog ticked it.
        nationalAccount.setSelected(false);
        dialog.dispose();
      }
    });
    
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridLayout(2,0,0,5));
    buttonPanel.add(okay);
    buttonPanel.add(cancel);
    
    JPanel controlPanel = new JPanel();
    controlPanel.setLayout(new BorderLayout(0,0));
    controlPanel.add(buttonPanel,BorderLayout.NORTH);
    controlPanel.setBorder(new EmptyBorder(5,5,5,5));

    JPanel detailPanel = new JPanel();
    detailPanel.setLayout(new BorderLayout(0,0));
    detailPanel.add(hoCustomerDetailsPanel,BorderLayout.NORTH);
    detailPanel.setBorder(new EmptyBorder(5,5,5,5));

    dialog.getContentPane().add(detailPanel,BorderLayout.CENTER);
    dialog.getContentPane().add(controlPanel,BorderLayout.EAST);
    dialog.pack();

    // Centres the dialog on Params.frame: e.g. a frame at (100,50) sized 1000x800 and a dialog of
    // 300x100 give offsets (350,350) and a location of (450,400).
    Point point = Params.frame.getLocation();
    int frameHeight = Params.frame.getHeight();
    int frameWidth = Params.frame.getWidth();
    int dialogHeight = dialog.getHeight();
    int dialogWidth = dialog.getWidth();
    int translateX = (frameWidth / 2) - (dialogWidth / 2);
    int translateY = (frameHeight / 2) - (dialogHeight / 2);
    point.translate(translateX,translateY);
    dialog.setLocation(point);
    // Modal, so this call returns only after Okay or Cancel disposes the dialog.
    dialog.setVisible(true);
  }

  /**
   * Creates an active national account and flags the head office and its branches. Both strings
   * are escaped with SQLStringFormat and quoted, and the ID comes from IDGenerator. The insert and
   * the NationalAccount = 'T' update are committed together; an SQL error rolls back and is
   * rethrown with its state and code.
   */
  private void createNationalAccount(String name,String accountManager) throws Exception 
  {
    name = "'" + StringManager.SQLStringFormat(name) + "'";
    accountManager = "'" + StringManager.SQLStringFormat(accountManager) + "'";
    long nationalAccountID = IDGenerator.getID("tblNationalAccount","ID");

    try
    {
      String saveStatement = 
        " insert into tblNationalAccount" +
        "   (ID," + 
        "    Name," +
        "    HOCustomerID," +
        "    AccountManager," +
        "    Active) values (" +
        nationalAccountID + "," + 
        name + "," +
        customerID + "," +
        accountManager + "," +
        "'T')";
      DatabaseManager.executeUpdate("db_statement",saveStatement);
      // Flags this customer plus every customer whose HOCustomerID points at it.
      saveStatement =
         " update tblCustomer set" +
         "    NationalAccount = 'T' " +
         "where  ID = " + customerID + " or " +
         "    ID in (select ID from tblCustomer " +
         "where HOCustomerID = " + customerID + ")";
      DatabaseManager.executeUpdate("db_statement",saveStatement);
      nationalAccount.setSelected(true);
      DatabaseManager.commit("db");
    }
    catch(SQLException ex) 
    {
      try
      {
        DatabaseManager.rollback("db");
      }
      catch(Exception ignore) 
      {
      }
      throw new Exception(
        ex.getMessage() + " [" + 
        ex.getSQLState() + "] " + 
        "Database error code:" + ex.getErrorCode()
      );
    }
  }

  /**
   * Opens an email to the main address. When Params.useOutlookEmail is set, the shared
   * Params.outlookApplication is created on first use and the current user read; any failure there
   * switches to the non-Outlook path. The Outlook path sends straight through
   * SendEmail.sendOutlookMsg, the other opens EmailParameterDialog prefilled with the To address,
   * empty subject and empty message.
   */
  private void emailCustomer(String emailToList) throws Exception 
  {
    boolean useOutlook;
    String emailFromName = "";
    String emailFromList = "";
    String emailSubject = "";
    String emailMessage = "";
    int importanceType = Params.emailImportanceType_NORMAL;

    try 
    {
      useOutlook = true;
      if(Params.useOutlookEmail) 
      {
        try
        {
          if(Params.outlookApplication == null) 
          {
            // Created once and kept in Params for later calls from this and other code paths here.
            Params.outlookApplication = new Outlook();
          }
          emailFromName = Params.outlookApplication.getCurrentUser().getName();
          emailFromList = Params.outlookApplication.getCurrentUser().getName();
        }
        catch(Exception ex)
        {
          useOutlook = false;
        }
      }
      else
        useOutlook = false;
      
      if(useOutlook) 
      {
        // Same argument order as the call in sendEmail below: no CC or BCC, empty subject and
        // message, normal importance and null for the account.
        SendEmail.sendOutlookMsg(
          emailToList,
          null,
          null,
          emailSubject,
          emailMessage,
          importanceType,
          null,
          true
        );
      }
      else 
      {
        // Reached only when Outlook was not used, so useOutlook is false here.
        EmailParameterDialog email = new EmailParameterDialog(this,useOutlook);
        email.setToList(emailToList);
        email.setSubject(emailSubject);
        email.setMessage(emailMessage);
        email.getParameters();
      }
    }
    catch(Exception e) 
    {
      throw e;
    }
  }

  /**
   * Saves through the host first, so a failed save stops the email. With no contacts it returns
   * quietly; with more than one selected it opens a Mailshot in email mode; otherwise it prepares
   * an EmailParameterDialog for the one selected contact.
   */
  private void emailContact() throws Exception 
  {
    actionSave();

    if(contacts.getNumberOfContacts() == 0) return;

    if(contacts.getNumberOfSelectedContacts() > 1) 
    {
      // Mailshot address block: the trading name on its own line above the formatted main address,
      // or the address alone when the trading name is blank.
      String address = Params.formatAddress(this.address.getAddress());
      String contactAddress = "";
      
      if(!customerTradingName.getText().equals("")) 
        contactAddress = customerTradingName.getText() + "\n" + address;
      else
        contactAddress = address;
        
      Vector<Vector<Object>> contactDetails = 
        contacts.getSelectedContactDetails(EntityMailshot.mode_EMAIL,contactAddress);
      new Mailshot(this,parentFrame,EntityMailshot.mode_EMAIL,Params.entity_CUSTOMER,
                   customerID,addressID,contactDetails);
    }
    else 
    {
      long contactID = contacts.getSelectedContactID();
      // No selected contact means nothing happens.
      if(contactID == 0) return;

      boolean useOutlook = true;
      String emailName = "";
      String emailAddress = "";
      // Sender details come from the current Outlook user when Outlook email is enabled and
      // reachable; otherwise from the user's tblUserEmail row, where an SQL error is swallowed and
      // leaves both blank.
      if(Params.useOutlookEmail) 
      {
        try
        {
          if(Params.outlookApplication == null) 
          {
            Params.outlookApplication = new Outlook();
          }
          emailName = Params.outlookApplication.getCurrentUser().getName();
          emailAddress = Params.outlookApplication.getCurrentUser().getName();
        }
        catch(Exception ex)
        {
          // The failure is printed and the dialog opens in non-Outlook mode with empty sender
          // fields, since the tblUserEmail lookup runs only in the else branch.
          ex.printStackTrace();
          useOutlook = false;
        }
      }
      else
      {
        useOutlook = false;
        String query = 
          " select SMTPEmailName," +
          "        SMTPEmailAddress " +
          "from   tblUserEmail " +
          "where  UserID = '" + Params.userID + "'";
        try 
        {
          ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
          
          if(resultSet.next()) 
          {
            emailName = resultSet.getString(1);
            emailAddress = resultSet.getString(2);
  
            if(emailName != null) emailName = emailName.trim();
            if(emailAddress != null) emailAddress = emailAddress.trim();
          }
          resultSet.close();
        }
        catch(SQLException e) 
        {
        }
      }
      
      // Greeting is "Hi" plus the forenames, or an empty message when no forenames are set.
      String emailMessage = "";
      if(contacts.getSelectedContactForenames() != null &&
         !contacts.getSelectedContactForenames().equals("")) 
        emailMessage = "Hi " + contacts.getSelectedContactForenames();

      // Parent type, customer, contact and address IDs travel with the dialog;
      // sendEmail(SendEmailParameters) below records history only when the parameters carry a
      // non-zero contact ID.
      EmailParameterDialog emailParameterDialog = new EmailParameterDialog(this,useOutlook);
      emailParameterDialog.setParentType(Params.entity_CUSTOMER);
      emailParameterDialog.setParentID(customerID);
      emailParameterDialog.setContactID(contactID);
      emailParameterDialog.setAddressID(addressID);
      emailParameterDialog.setFromName(emailName);
      emailParameterDialog.setFromList(emailAddress);
      emailParameterDialog.setToList(contacts.getSelectedContactEmailAddress());
      emailParameterDialog.setMessage(emailMessage);
      emailParameterDialog.getParameters();
    }
  }

  /**
   * Saves through the host, then either starts a letter mailshot for several selected contacts or
   * builds an HTML letter head for the one selected contact and opens LetterDialog with it.
   */
  private void contactLetter() throws Exception 
  {
    actionSave();

    if(contacts.getNumberOfContacts() == 0) return;

    if(contacts.getNumberOfSelectedContacts() > 1) 
    {
      String address = Params.formatAddress(this.address.getAddress());
      String contactAddress = "";
      
      if(!customerTradingName.getText().equals("")) 
        contactAddress = customerTradingName.getText() + "\n" + address;
      else
        contactAddress = address;
        
      Vector<Vector<Object>> contactDetails = 
        contacts.getSelectedContactDetails(EntityMailshot.mode_LETTER,contactAddress);
      new Mailshot(
        this,
        parentFrame,
        EntityMailshot.mode_LETTER,
        Params.entity_CUSTOMER,
        customerID,
        addressID,
        contactDetails
      );
    }
    else 
    {
      long contactID = contacts.getSelectedContactID();
      if(contactID == 0) return;

      Address add = this.address.getAddress();
    
      String line1 = add.getLine1();
      String line2 = add.getLine2();
      String line3 = add.getLine3();
      String town = add.getTown();
      String county = add.getCounty();
      String postcode = add.getPostcode();
      String country = add.getCountry();

      if(line1 != null && !line1.trim().equals("")) 
        line1 = line1.trim();
      if(line2 != null && !line2.trim().equals("")) 
        line2 = "<br>" + line2.trim();
      if(line3 != null && !line3.trim().equals("")) 
        line3 = "<br>" + line3.trim();
      if(town != null && !town.trim().equals("")) 
        town = "<br>" + town.trim();
      if(county != null && !county.trim().equals("")) 
        county = "<br>" + county.trim();
      if(postcode != null && !postcode.trim().equals("")) 
        postcode = "<br>" + postcode.trim();
      if(country != null && !country.trim().equals("")) 
        country = "<br>" + country.trim();

      // Name from salutation, forenames and surname, followed by the trading name on a new line
      // when it is set.
      String contactName = Params.formatName(
        contacts.getSelectedContactSalutation(),
        contacts.getSelectedContactForenames(),
        contacts.getSelectedContactSurname()
      );
      String contactAddress = Params.formatAddress(
        line1,
        line2,
        line3,
        town,
        county,
        postcode,
        country
      );
      if(!customerTradingName.getText().equals("")) 
      {
        if(!contactName.equals("")) contactName = contactName + "<br>";
        contactName = contactName + customerTradingName.getText();
      }
      
      String today = "";
      // Today's date as a two-digit day, full month name and four-digit year, taken from
      // Params.getCurrentDate.
      SimpleDateFormat todayFormat = new SimpleDateFormat("dd MMMM yyyy");
      today = todayFormat.format(Params.getCurrentDate().getTime());
      String salutation = "";
      // Greeting is "Dear <salutation> <surname>" when both exist, else "Dear <forenames>", else
      // none; e.g. salutation Dr with surname Lee gives "Dear Dr Lee".
      if(contacts.getSelectedContactSalutation() != null &&
         !contacts.getSelectedContactSalutation().equals("") &&
         contacts.getSelectedContactSurname() != null &&
         !contacts.getSelectedContactSurname().equals("")) 
      {
        salutation = "Dear " + 
          contacts.getSelectedContactSalutation() + " " +
          contacts.getSelectedContactSurname();
      }
      else 
      {
        if(contacts.getSelectedContactForenames() != null &&
           !contacts.getSelectedContactForenames().equals("")) 
        {
          salutation = "Dear " + contacts.getSelectedContactForenames();
        }
      }
      
      // The letter opens with name and address in one paragraph, then the date, the greeting if
      // any, and an empty paragraph.
      String letterText = 
        "<p>" + contactName + 
        "<br>" + contactAddress +
        "</p>" + 
        "<p>" + today + "</p>";
      if(!salutation.equals("")) letterText += "<p>" + salutation + "</p>";
      letterText += "<p></p>";

      // The dialog carries parent type, customer, contact and address IDs; letterCreated below is
      // the public method that records a finished letter.
      LetterDialog letter = new LetterDialog(this);
      letter.setParentType(Params.entity_CUSTOMER);
      letter.setParentID(customerID);
      letter.setContactID(contactID);
      letter.setAddressID(addressID);
      letter.setMessage(letterText);
      letter.createLetter();
    }
  }

  /**
   * Prints address labels for the main address. Unlike contactLetter it separates parts with
   * newlines, returns when there is no address, and makes one label per name when several contacts
   * are selected.
   */
  private void contactAddressLabel() throws Exception 
  {
    actionSave();

    if(contacts.getNumberOfContacts() == 0) return;

    Address add = this.address.getAddress();
    // Returns quietly when AddressDetails has no address to give.
    if(add == null) return;

    String contactName = "";
    String address = "";

    String line1 = add.getLine1();
    String line2 = add.getLine2();
    String line3 = add.getLine3();
    String town = add.getTown();
    String county = add.getCounty();
    String postcode = add.getPostcode();
    String country = add.getCountry();

    // These checks do not trim first: a part holding only spaces still gets the newline prefix and
    // becomes just "\n".
    if(line1 != null && !line1.equals("")) 
      line1 = line1.trim();
    if(line2 != null && !line2.equals("")) 
      line2 = "\n" + line2.trim();
    if(line3 != null && !line3.equals("")) 
      line3 = "\n" + line3.trim();
    if(town != null && !town.equals("")) 
      town = "\n" + town.trim();
    if(county != null && !county.equals("")) 
      county = "\n" + county.trim();
    if(postcode != null && !postcode.equals("")) 
      postcode = "\n" + postcode.trim();
    if(country != null && !country.equals("")) 
      country = "\n" + country.trim();
      
    address = Params.formatAddress(
      line1,
      line2,
      line3,
      town,
      county,
      postcode,
      country
    );

    // Several selected contacts make several labels, one per name from getSelectedContactNames.
    if(contacts.getNumberOfSelectedContacts() > 1) 
    {
      Vector<String> contactNames = contacts.getSelectedContactNames();
      Vector<String> labelDetails = new Vector();

      // Each label holds the contact name, the trading name on the next line when set, then the
      // address block.
      for(int i = 0;i < contactNames.size();i++) 
      {
        contactName = contactNames.elementAt(i);
        
        if(!customerTradingName.getText().equals("")) 
        {
          if(!contactName.equals("")) contactName = contactName + "\n";
          contactName = contactName + customerTradingName.getText();
        }
        labelDetails.addElement(contactName + "\n" + address);
      }

      try 
      {
        new AddressLabel(parentFrame,labelDetails);
      }
      catch(Exception ex) 
      {
        throw ex;
      }
    }
    else 
    {
      // Single contact: same layout, with the name built from salutation, forenames and surname.
      contactName = Params.formatName(
        contacts.getSelectedContactSalutation(),
        contacts.getSelectedContactForenames(),
        contacts.getSelectedContactSurname()
      );
      
      if(!customerTradingName.getText().equals("")) 
      {
        if(!contactName.equals("")) contactName = contactName + "\n";
        contactName = contactName + customerTradingName.getText();
      }
      
      try 
      {
        new AddressLabel(parentFrame,contactName + "\n" + address);
      }
      catch(Exception ex) 
      {
        throw ex;
      }
    }
  }

  /**
   * Saves through the host, then opens a fresh manual contact-history dialog for the selected
   * contact after closing any earlier one; nothing happens when no contact is selected.
   * saveDetails(Byte,Integer,Long) later reads the values from this dialog.
   */
  private void manualContact() throws Exception 
  {
    actionSave();
    
    long contactID = contacts.getSelectedContactID();

    String contactEmailAddress = contacts.getSelectedContactEmailAddress();

    if(contactID == 0) return;
    
    if(manualContactDetails != null) manualContactDetails.close();

    manualContactDetails = 
      new ContactHistoryDetails(this,parentFrame,contactID,(byte)1,0,contactEmailAddress);
    manualContactDetails.addDetails();
  }

  /**
   * Saves, then hands the selected contact's ID and email address to the history panel's
   * importEmails; with no selection nothing happens.
   */
  private void importEmails() throws Exception 
  {
    actionSave();
    
    long contactID = contacts.getSelectedContactID();

    String contactEmailAddress = contacts.getSelectedContactEmailAddress();

    if(contactID == 0) return;
    
    contactHistory.importEmails(contactID,contactEmailAddress);
  }

  /**
   * Unlike the other contact actions, no selection throws "No contact selected", which the button
   * shows as an error. The new task dialog opens with the contact preset by ID and formatted name.
   */
  private void addTask() throws Exception 
  {
    actionSave();
    
    long contactID = contacts.getSelectedContactID();

    if(contactID == 0) throw new Exception("No contact selected");
    
    String contactName = 
      Params.formatName(
        contacts.getSelectedContactSalutation(),
        contacts.getSelectedContactForenames(),
        contacts.getSelectedContactSurname()
      );

    // An open task dialog is closed before a new one replaces it.
    if(taskDetails != null) taskDetails.close();

    taskDetails = 
      new TaskDetails(this,(byte)1,0,parentFrame,true);
    taskDetails.addDetails();
    taskDetails.showContact(new Long(contactID),contactName,"");
  }

  /**
   * Saves, then creates one contact item in the default Outlook contacts folder per selected
   * contact, filled from the contact detail vector, the trading name and the main address, and
   * confirms when done. Outlook is started on first use with no fallback, so a failure reaches the
   * button's error box.
   */
  private void addToOutlookContacts() throws Exception 
  {
    actionSave();
    
    if(contacts.getNumberOfContacts() == 0) return;

    if(Params.outlookApplication == null) 
    {
      Params.outlookApplication = new Outlook();
    }

    Address add = this.address.getAddress();

    String line1 = add.getLine1();
    String line2 = add.getLine2();
    String line3 = add.getLine3();
    String town = add.getTown();
    String county = add.getCounty();
    String postcode = add.getPostcode();
    String country = add.getCountry();

    if(line1 != null && !line1.equals("")) 
      line1 = line1.trim();
    if(line2 != null && !line2.equals("")) 
      line2 = "\n" + line2.trim();
    if(line3 != null && !line3.equals("")) 
      line3 = "\n" + line3.trim();
    if(town != null && !town.equals("")) 
      town = "\n" + town.trim();
    if(county != null && !county.equals("")) 
      county = "\n" + county.trim();
    if(postcode != null && !postcode.equals("")) 
      postcode = "\n" + postcode.trim();
    if(country != null && !country.equals("")) 
      country = "\n" + country.trim();
      
    String address = Params.formatAddress(
      line1,
      line2,
      line3,
      town,
      county,
      postcode,
      country
    );

    // Each detail vector is read by position: 0 Long contact ID, 1 salutation, 2 forenames, 3
    // surname, 4 telephone, 5 fax, 6 mobile, 7 email, 8 contact type; this order must match what
    // CustomerContacts.getSelectedContactDetails() returns.
    Vector<Vector<Object>> contactDetails = contacts.getSelectedContactDetails();

    for(int i = 0;i < contactDetails.size();i++) 
    {
      Vector contactDetail = contactDetails.elementAt(i);

      long contactID = ((Long)contactDetail.elementAt(0)).longValue();
      String salutation = (String)contactDetail.elementAt(1);
      String forenames = (String)contactDetail.elementAt(2);
      String surname = (String)contactDetail.elementAt(3);
      String telephone = (String)contactDetail.elementAt(4);
      String fax = (String)contactDetail.elementAt(5);
      String mobile = (String)contactDetail.elementAt(6);
      String emailAddress = (String)contactDetail.elementAt(7);
      String contactType = (String)contactDetail.elementAt(8);

      // The folder is fetched again for each contact, and save() on the new item stores it there.
      OutlookFolder folder = Params.outlookApplication.getDefaultFolder(FolderType.CONTACTS);

      OutlookContact contact = (OutlookContact)folder.createItem(ItemType.CONTACT);

      contact.setFirstName(forenames);
      contact.setLastName(surname);
      contact.setBusinessTelephoneNumber(telephone);
      contact.setBusinessFaxNumber(fax);
      contact.setMobileTelephoneNumber(mobile);
      contact.setEmail1Address(emailAddress);
      contact.setCompanyName(customerTradingName.getText());
      // The contact type goes into the job title field.
      contact.setJobTitle(contactType);
      contact.setBusinessAddress(address);
      contact.setBusinessAddressCity(StringManager.replaceChar(town,'\n',""));
      contact.setBusinessAddressState(StringManager.replaceChar(county,'\n',""));
      contact.setBusinessAddressPostalCode(StringManager.replaceChar(postcode,'\n',""));
      contact.setBusinessAddressCountry(StringManager.replaceChar(country,'\n',""));
      contact.save();
    }

    JOptionPane.showMessageDialog(
      parentFrame,
      "The contact(s) have been created",
      "Outlook Contacts",
      JOptionPane.INFORMATION_MESSAGE
    );
  }

  /**
   * Sends an email described by a SendEmailParameters object, then records it. Null parameters do
   * nothing, and null text fields become empty strings. With useOutlook the Outlook overload with
   * attachments is used only when the list is non-empty; otherwise SendEmail.sendEmail is used. A
   * non-zero contact ID triggers history recording, and a confirmation box ends the call.
   */
  public void sendEmail(SendEmailParameters parameters) throws Exception 
  {
    if(parameters == null) return;
    
    String emailFromName = parameters.getFromName();
    String emailFromList = parameters.getFromList();
    String emailToList = parameters.getToList();
    String emailCCList = parameters.getCCList();
    String emailBCCList = parameters.getBCCList();
    String emailSubject = parameters.getSubject();
    String emailMessage = parameters.getMessage();
    Vector emailAttachments = parameters.getAttachments();
    int importanceType = parameters.getImportanceType();
    String standardLetterName = parameters.getStandardLetterName();
    boolean useOutlook = parameters.getUseOutlook();
    String outlookAccount = parameters.getOutlookAccount();

    if(emailFromName == null) emailFromName = "";
    if(emailFromList == null) emailFromList = "";
    if(emailToList == null) emailToList = "";
    if(emailCCList == null) emailCCList = "";
    if(emailBCCList == null) emailBCCList = "";
    if(emailSubject == null) emailSubject = "";
    if(emailMessage == null) emailMessage = "";

    if(useOutlook) 
    {
      if(emailAttachments != null && !emailAttachments.isEmpty()) 
      {
        SendEmail.sendOutlookMsg(
          emailToList,
          emailCCList,
          emailBCCList,
          emailSubject,
          emailMessage,
          emailAttachments,
          importanceType,
          outlookAccount,
          true
        );
      }
      else 
      {
        SendEmail.sendOutlookMsg(
          emailToList,
          emailCCList,
          emailBCCList,
          emailSubject,
          emailMessage,
          importanceType,
          outlookAccount,
          true
        );
      }
    }
    else
      SendEmail.sendEmail(
        emailToList,
        emailCCList,
        emailBCCList,
        emailSubject,
        emailMessage,
        emailAttachments
      );

    // The contact ID in the parameters only decides whether to record; contactEmailSent saves
    // against the contact currently selected in the contacts panel.
    if(parameters.getContactID() != 0) 
    {
      contactEmailSent(
        emailToList,
        emailCCList,
        emailBCCList,
        emailFromList,
        emailSubject,
        emailMessage,
        emailAttachments,
        importanceType,
        standardLetterName
      );
    }

    JOptionPane.showMessageDialog(parentFrame,"The email has been sent","Email",JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Saves the sent email into the selected contact's history, then reloads the history list for
   * this customer.
   */
  private void contactEmailSent(
    String emailToList,
    String emailCCList,
    String emailBCCList,
    String emailFromList,
    String emailSubject,
    String emailMessage,
    Vector      emailAttachments,
    int emailImportance,
    String standardLetterName) throws Exception 
  {
    // Read at callback time, so if the selection changed since the email was started the history
    // goes to the newly selected contact.
    long contactID = contacts.getSelectedContactID();
   
    try 
    {
      ContactHistory.saveContactEmailHistory(
        contactID,
        emailToList,
        emailCCList,
        emailBCCList,
        emailFromList,
        emailSubject,
        emailMessage,
        emailAttachments,
        emailImportance,
        standardLetterName
      );
      
      contactHistory.find(customerID,Params.entity_CUSTOMER);
    }
    catch(Exception ex) 
    {
      throw ex;
    }
  }

  /**
   * Public callback for a finished letter; records it against the selected contact.
   */
  public void letterCreated(String standardLetterName,String letterText) throws Exception 
  {
    contactLetterCreated(standardLetterName,letterText);
  }

  /**
   * Saves the letter text under the selected contact, then reloads the history list.
   */
  private void contactLetterCreated(String standardLetterName,String letterText) throws Exception 
  {
    long contactID = contacts.getSelectedContactID();
    
    try 
    {
      ContactHistory.saveContactLetterHistory(contactID,standardLetterName,letterText);

      contactHistory.find(customerID,Params.entity_CUSTOMER);
    }
    catch(Exception ex) 
    {
      throw ex;
    }
  }
  
  /**
   * Next history ID for one contact: the highest existing ID plus one. E.g. IDs 1 to 4 give 5;
   * with no rows max(ID) is SQL NULL, getInt reads 0 and the result is 1.
   */
  private int getContactHistoryID(long contactID) throws Exception 
  {
    int contactHistoryID = 0;

    String query = 
      " select max(ID) from\t tblContactHistory " +
      "where\t ContactID = " + contactID;
    try 
    {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
      if(resultSet.next()) contactHistoryID = resultSet.getInt(1);
      resultSet.close();
    }
    catch(SQLException ex) 
    {
      throw new Exception(
        ex.getMessage() + " [" + 
        ex.getSQLState() + "] " + 
        "Database error code:" + ex.getErrorCode()
      );
    }

    // bump it up one for the next one
    contactHistoryID = contactHistoryID + 1;

    return contactHistoryID;
  }

  /**
   * Callback that stores the manual-contact dialog's entry as a new tblContactHistory row for the
   * given contact. Text values are escaped and quoted; a null one is concatenated as the word
   * null, i.e. SQL NULL. The insert is committed and the list reloaded; any failure rolls back and
   * is shown in an error box rather than thrown.
   */
  public void saveDetails(Byte mode,Integer row,Long contactIDValue) 
  {
    Byte dialogMode = mode.byteValue();
    int dialogRow = row.intValue();
    long contactID = contactIDValue.longValue();

    try
    {
      // Converts the dialog's date and time into database format using the application's display
      // and database formats.
      LightDateTimeField contactDateTime = new LightDateTimeField();
      contactDateTime.setDisplayFormat(
        Params.dateTimeFormat,
        Params.dateDelimiter,
        Params.timeDelimiter,
        Params.dateTimeDBFormat
      );
      contactDateTime.setDateTime(manualContactDetails.getContactDateTime());

      int contactType = manualContactDetails.getContactType();
      int madeOrReceived = manualContactDetails.getMadeOrReceived();
      String userID = manualContactDetails.getUserID();
      String contactNotes = manualContactDetails.getContactNotes();
      String filename = manualContactDetails.getCorrespondenceFilename();
      long emailID = manualContactDetails.getEmailID();
      long letterID = manualContactDetails.getLetterID();

      if(userID != null) 
        userID = "'" + StringManager.SQLStringFormat(userID.trim()) +  "'";
      if(contactNotes != null) 
        contactNotes = "'" + StringManager.SQLStringFormat(contactNotes.trim()) + "'";
      if(filename != null) 
        filename = "'" + StringManager.SQLStringFormat(filename.trim()) + "'";

      // History IDs are numbered per contact by getContactHistoryID.
      int ID = getContactHistoryID(contactID);

      String saveStatement = 
        " insert into tblContactHistory" +
        "   (ContactID," + 
        "    ID," + 
        "    ContactDateTime," + 
        "    ContactType," + 
        "    MadeOrReceived," + 
        "    UserID," + 
        "    ContactNotes," + 
        "    Filename," + 
        "    EmailID," + 
        "    LetterID) values (" + 
        contactID + "," + 
        ID + "," + 
        contactDateTime.getDBDateTime() + "," + 
        contactType + "," + 
        madeOrReceived + "," +
        userID + "," + 
        contactNotes + "," + 
        filename + "," + 
        emailID + "," +
        letterID + ")";
      DatabaseManager.executeUpdate("db_statement",saveStatement);

      DatabaseManager.commit("db");

      contactHistory.find(customerID,Params.entity_CUSTOMER);
    }
    catch(SQLException ex) 
    {
      try
      {
        DatabaseManager.rollback("db");
      }
      catch(Exception e) 
      {
      }
      JOptionPane.showMessageDialog(
        parentFrame,
        ex.getMessage() + " [" +                     ex.getSQLState() + "] " + 
        "Database error code:" + ex.getErrorCode(),
        "Error",
        JOptionPane.ERROR_MESSAGE
      );
    }
    catch(Exception ex) 
    {
      try
      {
        DatabaseManager.rollback("db");
      }
      catch(Exception e) 
      {
      }
      JOptionPane.showMessageDialog(
        parentFrame,
        ex.getMessage(),
        "Error",
        JOptionPane.ERROR_MESSAGE
      );
    }
  }

  /**
   * Forgets the task dialog so addTask does not try to close it again.
   */
  public void dialogClosed(Byte taskMode,Integer row) 
  {
    taskDetails = null;
  }

  /**
   * Callback for a saved task: writes the task and its history row, commits, and refreshes the
   * shared my-tasks list when one exists. A failure rolls back and is rethrown to the caller.
   */
  public void saveDetails(Byte mode,Integer row) throws Exception
  {
    try
    {
      saveTaskDetails();
      DatabaseManager.commit("db");
      
      // refresh my task list to show the new task
      if(Params.myTasks != null) Params.myTasks.refresh(true);
    }
    catch(Exception ex) 
    {
      try
      {
        DatabaseManager.rollback("db");
      }
      catch(Exception e) 
      {
      }
      throw ex;
    }
  }

  /**
   * Builds and runs the inserts for a new task without committing: the tblTask row, one
   * tblTaskBrand row per discussed brand, and a tblContactHistory row linked by TaskID.
   * saveDetails(Byte,Integer) commits or rolls back around it.
   */
  private void saveTaskDetails() throws Exception 
  {
    String saveStatement = "";

    // Field objects used only to convert the dialog's values into database format.
    LightDateField taskDate = new LightDateField();
    LightDateTimeField taskTime = new LightDateTimeField();
    LightDateTimeField reminderDateTime = new LightDateTimeField();
    taskDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
    taskTime.setDisplayFormat(Params.dateTimeFormat,Params.dateDelimiter,Params.timeDelimiter,Params.dateTimeDBFormat);
    reminderDateTime.setDisplayFormat(Params.dateTimeFormat,Params.dateDelimiter,Params.timeDelimiter,Params.dateTimeDBFormat);

    long contactID = taskDetails.getContactID();

    int taskType = taskDetails.getTaskType();
    taskDate.setDate(taskDetails.getTaskDate());
    taskTime.setDateTime(taskDetails.getTaskTime());
    int taskDuration = taskDetails.getTaskDuration();
    String userID = taskDetails.getUserID();
    String taskNotes = taskDetails.getTaskNotes();
    String postTaskNotes = taskDetails.getPostTaskNotes();
    boolean rem = taskDetails.getReminder();
    int reminderValue = taskDetails.getReminderValue();
    boolean dismissed = taskDetails.getReminderDismissed();
    boolean taskClosed = taskDetails.getClosed();
    Vector<Long> brandsDiscussedIDs = taskDetails.getBrandsDiscussedIDs();
    String brandsDiscussed = taskDetails.getBrandsDiscussed();

    // Text values are escaped and quoted; null stays null and is written as SQL NULL. Flags become
    // 'T' or 'F'.
    if(userID != null) 
      userID = "'" + StringManager.SQLStringFormat(userID.trim()) +  "'";
    if(taskNotes != null) 
      taskNotes = "'" + StringManager.SQLStringFormat(taskNotes.trim()) + "'";
    if(postTaskNotes != null) 
      postTaskNotes = "'" + StringManager.SQLStringFormat(postTaskNotes.trim()) + "'";
    String closed = "'F'";
    if(taskClosed) closed = "'T'";
    String reminder = "'F'";
    if(rem) reminder = "'T'";
    String reminderDismissed = "'F'";
    if(dismissed) reminderDismissed = "'T'";

    // The reminder starts from the task time and adds reminderValue * -1 minutes to the Calendar
    // from getDateTime; e.g. a value of 15 adds -15 minutes.
    reminderDateTime.setDateTime(taskTime.getText());
    reminderDateTime.getDateTime().add(Calendar.MINUTE,reminderValue * -1);

    try 
    {
      // New task ID from IDGenerator; it links the brand rows and the history row.
      long ID = IDGenerator.getID("tblTask","ID");
      
      saveStatement = 
        " insert into tblTask" +
        "   (ID," +
        "    ContactID," +
        "    TaskType," +
        "    TaskDate," +
        "    TaskTime," +
        "    TaskDuration," +
        "    UserID," +
        "    Reminder," +
        "    ReminderValue," +
        "    ReminderDateTime," +
        "    ReminderDismissed," +
        "    Closed," +
        "    Notes," +
        "    PostTaskNotes) values (" +
        ID + "," +
        contactID + "," +
        taskType + "," +
        taskDate.getDBDate() + "," +
        taskTime.getDBDateTime() + "," +
        taskDuration + "," +
        userID + "," +
        reminder + "," +
        reminderValue + "," +
        reminderDateTime.getDBDateTime() + "," +
        reminderDismissed + "," +
        closed + "," +
        taskNotes + "," +
        postTaskNotes + ")";
      DatabaseManager.executeUpdate("db_statement",saveStatement);

      // One tblTaskBrand row per discussed brand ID.
      if(!brandsDiscussedIDs.isEmpty()) 
      {
        for(int i = 0;i < brandsDiscussedIDs.size();i++) 
        {
          long brandID = brandsDiscussedIDs.elementAt(i).longValue();

          saveStatement = 
            " insert into tblTaskBrand" +
            "   (TaskID," +
            "    BrandID) values (" +
            ID + "," +
            brandID + ")";
          DatabaseManager.executeUpdate("db_statement",saveStatement);
        }
      }
      
      int contactHistoryID = getContactHistoryID(contactID);

      // SQL literal with doubled quotes: for a task type named Call it reads '''Call'' task
      // created for the contact', which stores 'Call' task created for the contact. The name comes
      // from TaskDetails.taskTypes at the task type index.
      String notes = "'''" + TaskDetails.taskTypes[taskType] +  "'' task created for the contact'";

      // The history entry uses the task time, ContactType 6, MadeOrReceived 1 and the logged-in
      // Params.userID.
      saveStatement = 
        " insert into tblContactHistory" +
        "\t(ContactID," +
        "\t ID," +
        "\t ContactDateTime," +
        "\t ContactType," +
        "\t MadeOrReceived," +
        "\t UserID," +
        "    TaskID," + 
        "\t ContactNotes) values (" +
        contactID + "," +
        contactHistoryID + "," +
        taskTime.getDBDateTime()  + "," +
        6 + "," +
        1 + "," +
        "'" + Params.userID + "'," + 
        ID + "," +
        notes + ")";
      DatabaseManager.executeUpdate("db_statement",saveStatement);

      // Reloads the history list before the caller commits.
      contactHistory.find(customerID,Params.entity_CUSTOMER);
    }
    catch(SQLException ex) 
    {
      throw new Exception(
        ex.getMessage() + " [" + 
        ex.getSQLState() + "] " +
        "Database error code:" + ex.getErrorCode()
      );
    }
    catch(Exception ex) 
    {
      throw ex;
    }
  }

  /**
   * Calls the host's public no-argument actionSave by reflection; null parameter types and
   * arguments mean no parameters. InvocationTargetException is unwrapped so callers see the host's
   * own exception and message.
   */
  public void actionSave() throws Exception
  {
    try
    {
      Class[] parameterTypes = null;
      Object[] arguments = null;
      Method actionSaveMethod = parent.getClass().getMethod("actionSave",parameterTypes);
      actionSaveMethod.invoke(parent,arguments);
    }
    catch(NoSuchMethodException e)
    {
      throw e;
    }
    catch(IllegalAccessException e)
    {
      throw e;
    }
    catch(InvocationTargetException e)
    {
      throw (Exception)e.getCause();
    }
  }

  /**
   * Same reflective forwarding as actionSave, for previousRecord.
   */
  private void previousRecord() throws Exception
  {
    try
    {
      Class[] parameterTypes = null;
      Object[] arguments = null;
      Method previousRecordMethod = parent.getClass().getMethod(
        "previousRecord",
        parameterTypes
      );
      previousRecordMethod.invoke(parent,arguments);
    }
    catch(NoSuchMethodException e)
    {
      throw e;
    }
    catch(IllegalAccessException e)
    {
      throw e;
    }
    catch(InvocationTargetException e)
    {
      throw (Exception)e.getCause();
    }
  }

  /**
   * Same reflective forwarding as actionSave, for nextRecord.
   */
  private void nextRecord() throws Exception
  {
    try
    {
      Class[] parameterTypes = null;
      Object[] arguments = null;
      Method nextRecordMethod = parent.getClass().getMethod("nextRecord",parameterTypes);
      nextRecordMethod.invoke(parent,arguments);
    }
    catch(NoSuchMethodException e)
    {
      throw e;
    }
    catch(IllegalAccessException e)
    {
      throw e;
    }
    catch(InvocationTargetException e)
    {
      throw (Exception)e.getCause();
    }
  }

  /**
   * Copies this customer's contacts to every warehouse whose ReserveCustomerID is this customer.
   * For each such warehouse the existing contacts and links are deleted, then each
   * tblCustomerContact row is copied into a new tblContact row owned by the warehouse and linked
   * in tblWarehouseContact with the same position. No commit happens here; save() commits.
   */
  private void updateChildReserveAccounts() throws Exception
  {
    String saveStatement;
    String query2;
    String query3;
    ResultSet resultSet2;
    ResultSet resultSet3;

    query2 =
      " select ID " +
      "from   tblWarehouse " +
      "where  ReserveCustomerID = " + customerID;
    try 
    {
      // The outer loop reads through "db_statement2", the inner queries through "db_statement3"
      // and the changes through "db_statement", keeping each open result set on a statement other
      // than those executed inside its loop.
      resultSet2 = DatabaseManager.executeQuery("db_statement2",query2);
      while(resultSet2.next()) 
      {
        int reserveWarehouseID = resultSet2.getInt(1);

        // firstly delete the contacts list
        query3 = 
          " select ContactID from   tblWarehouseContact " +
          "where  WarehouseID = " + reserveWarehouseID;
        // Old warehouse contacts are deleted from tblContact one by one before their links are
        // removed.
        resultSet3 = DatabaseManager.executeQuery("db_statement3",query3);
        while(resultSet3.next()) 
        {
          int contactID = resultSet3.getInt(1);
          saveStatement = 
            " delete from tblContact " +
            "where  ID = " + contactID;
          DatabaseManager.executeUpdate("db_statement",saveStatement);
        }
        resultSet3.close();

        saveStatement = 
          " delete from tblWarehouseContact " +
          "where  WarehouseID = " + reserveWarehouseID;
        DatabaseManager.executeUpdate("db_statement",saveStatement);

        query3 = 
          " select tblContact.Salutation," +
          "        tblContact.Forenames," +
          "        tblContact.Surname," +
          "        tblContact.Telephone," +
          "        tblContact.Fax," +
          "        tblContact.Mobile," +
          "        tblContact.EmailAddress," +
          "        tblCustomerContact.ContactPositionID " +
          "from   tblCustomerContact left join tblContact on " +
          "    tblContact.ID = tblCustomerContact.ContactID " +
          "where\t tblCustomerContact.CustomerID = " + customerID;

        resultSet3 = DatabaseManager.executeQuery("db_statement3",query3);
        while(resultSet3.next()) 
        {
          String   salutation = resultSet3.getString(1);
          String   forenames = resultSet3.getString(2);
          String   surname = resultSet3.getString(3);
          String   telephone = resultSet3.getString(4);
          String   fax = resultSet3.getString(5);
          String   mobile = resultSet3.getString(6);
          String   emailAddress = resultSet3.getString(7);
          int contactPositionID = resultSet3.getInt(8);

          // Each value is trimmed, escaped and quoted; null stays null and is written as SQL NULL.
          if(salutation != null) 
            salutation = "'" + StringManager.SQLStringFormat(salutation.trim()) +  "'";
          if(forenames != null) 
            forenames = "'" + StringManager.SQLStringFormat(forenames.trim()) +  "'";
          if(surname != null) 
            surname = "'" + StringManager.SQLStringFormat(surname.trim()) +  "'";
          if(telephone != null) 
            telephone = "'" + StringManager.SQLStringFormat(telephone.trim()) +  "'";
          if(fax != null) 
            fax = "'" + StringManager.SQLStringFormat(fax.trim()) +  "'";
          if(mobile != null) 
            mobile = "'" + StringManager.SQLStringFormat(mobile.trim()) +  "'";
          if(emailAddress != null) 
            emailAddress = "'" + StringManager.SQLStringFormat(emailAddress.trim()) +  "'";

          // create new contact for reserve warehouse
          long contactID = IDGenerator.getID("tblContact","ID");
          // ParentID is the warehouse and ParentType is the fixed value 3.
          saveStatement = 
            " insert into tblContact" +
            "   (ID," +
            "    ParentID," +
            "    ParentType," +
            "    Salutation," +
            "    Forenames," +
            "    Surname," + 
            "     Telephone," + 
            "    Fax," + 
            "    Mobile," + 
            "    EmailAddress) values (" + 
            contactID + "," + 
            reserveWarehouseID + "," + 
            3 + "," + 
            salutation + "," + 
            forenames + "," + 
            surname + "," + 
            telephone + "," + 
            fax + "," + 
            mobile + "," + 
            emailAddress + ")";
          DatabaseManager.executeUpdate("db_statement",saveStatement);

          // The link keeps the position the contact had for the customer.
          saveStatement = 
            " insert into tblWarehouseContact" +
            "   (WarehouseID," + 
            "    ContactID," + 
            "    ContactPositionID) values (" +
            reserveWarehouseID + "," +
            contactID + "," + 
            contactPositionID + ")";
          DatabaseManager.executeUpdate("db_statement",saveStatement);
        }
        resultSet3.close();
      }
      resultSet2.close();
    }
    catch(SQLException ex) 
    {
      throw new Exception(
        ex.getMessage() + " [" + 
        ex.getSQLState() + "] " + 
        "Database error code:" + ex.getErrorCode()
      );
    }
  }
  
  /**
   * Checks run before saving: a trading name is required and limited to 40 characters, and
   * delivery notes to 120. A failure moves focus to the field and throws the message; e.g. a
   * 41-character trading name throws the 40-character message.
   */
  public void checkMand() throws Exception 
  {
    if(customerTradingName.getText().equals("")) 
    {
      customerTradingName.requestFocus();
      throw new Exception("Enter a trading name");
    }
    if(customerTradingName.getText().length() > 40) 
    {
      customerTradingName.requestFocus();
      throw new Exception("A maximum of 40 characters is allowed for the trading name");
    }

    Address address = this.address.getAddress();
    if(address.getLine1() == null && 
       address.getLine2() == null && 
       address.getLine3() == null && 
       address.getTown() == null && 
       address.getCounty() == null && 
       address.getPostcode() == null && 
       address.getCountry() == null) 
    {
    }

    if(!deliveryNotes.getText().equals("")) 
    {
      if(deliveryNotes.getText().length() > 120) 
      {
        deliveryNotes.requestFocus();
        throw new Exception("A maximum of 120 characters is allowed for the delivery notes");
      }
    }
  }

  /**
   * Prepares the panel: date formats, sub-panel init, delete button state, the lookup lists, then
   * clear(). The lookup loads share one try, so one failure stops the later loads (a failing
   * getUsers leaves the head office, wholesaler, pallet zone, currency and price lists empty)
   * while clear() still runs.
   */
  public void init() 
  {
    activationMonthDate.setDateFormatString(Params.getDateFormatString());
    lastVisitedDate.setDateFormatString(Params.getDateFormatString());

    address.init();
    otherAddresses.init();
    contacts.init();
    contactHistory.init();
    productsStocked.init();
    soAuthority.init();
    salesReps.init();
    pos.init();
    try 
    {
      // A failure here only shows an error; the lookup loads still run.
      boolean deleteEnabled = Params.deleteRecordsEnabled();
      deleteAddressButton.setEnabled(deleteEnabled);
      deleteContactButton.setEnabled(deleteEnabled);
    }
    catch(Exception ex) 
    {
      JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
    }
    try
    {
      getCustomerTiers();
      getAddressTypes();
      getUsers();
      getHeadOfficeCustomers();
      getWholesalerCustomers();
      getPalletServiceZones();
      // getPriceLists reads the currency combo's selected index, so it comes after getCurrencies.
      getCurrencies();
      getPriceLists();
    }
    catch(Exception ex)
    {
      JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
    }
    // clear() selects index 0 in the lookup combos, so it runs after the loads that put the blank
    // entries there.
    clear();

    customerTradingName.requestFocus();
  }

  /**
   * Resets the panel to an empty new record: ID 0, navigation off, fields empty, combos on index 0
   * (the blank entries the loaders put first) and sub-panels cleared. foundCustomer becomes false,
   * so modified() then compares against blank defaults.
   */
  public void clear() 
  {
    customerID = 0;

    previous.setEnabled(false);
    next.setEnabled(false);

    customerTradingName.setText("");
    customerLegalName.setText("");
    accountNumber.setText("");
    customerType.setSelectedIndex(0);
    headOffice.setSelected(false);
    customerTier.setSelectedIndex(0);
    customerStatus.setSelectedIndex(0);
    nationalAccount.setSelected(false);
    optOutOfEmails.setSelected(false);
    hasAllocations.setSelected(false);
    archived.setSelected(false);
    headOfficeCustomer.setSelectedIndex(0);
    wholesalerCustomer1.setSelectedIndex(0);
    wholesalerCustomer2.setSelectedIndex(0);
    activationMonthDate.setDate(null);
    lastVisitedDate.setDate(null);
    addressType.setSelectedIndex(0);
    addressID = 0;
    address.clear();
    phoneNumber.setText("");
    faxNumber.setText("");
    emailAddress.setText("");
    accountOnHold.setSelected(false);
    collectOrders.setSelected(false);
    dutyStatus.setSelectedIndex(0);
    LCBExciseDutyAccount.setText("");
    LCBCustomsDutyAccount.setText("");
    awrsRegistrationNumber.setText("");
    c426Number.setText("");
    palletServiceZone.setSelectedIndex(0);
    // Selecting the blank currency can run the currency listeners, which reload price lists
    // without a filter; priceList is reset after it.
    salesOrderCurrency.setSelectedIndex(0);
    priceList.setSelectedIndex(0);
    try 
    {
      // Any exception from setNumber with an empty string is ignored.
      minSalesOrderCases.setNumber("");
    }
    catch(Exception ignore) 
    {
    }
    creditLimit.setText("");
    followUpRequired.setText("");
    deliveryNotes.setText("");
    promotions.setText("");
    support.setText("");
    notes.setText("");

    otherAddresses.clear();
    contacts.clear();
    contactHistory.clear();
    productsStocked.clear();
    soAuthority.clear();
    salesReps.clear();
    pos.clear();
    
    foundCustomer = false;
    
    customerTradingName.requestFocus();
  }

  /**
   * clear() resets customerID to 0, so the new ID and button states are set after it and before
   * find().
   */
  public void find(long customerID,boolean enablePrevious,boolean enableNext) throws Exception 
  {
    clear();
    this.customerID = customerID;
    previous.setEnabled(enablePrevious);
    next.setEnabled(enableNext);

    find();
  }

  /**
   * Loads the row for customerID into the fields, then asks each sub-panel to load its data.
   * finding stays true for the whole load and is reset in finally, even when a query fails. find()
   * only ever ticks check boxes, so it relies on clear() having unticked them, as
   * find(long,boolean,boolean) does. No row leaves foundCustomer false and the sub-panels
   * untouched.
   */
  public void find() throws Exception 
  {
    finding = true;
    try
    {
    foundCustomer = false;

    String accountNumber;
    String customerTradingName;
    String customerLegalName;
    int customerTypeID;
    String headOffice;
    int customerTierID;
    int customerStatusID;
    String nationalAccount;
    String optOutOfEmails;
    String hasAllocations;
    String archived;
    int headOfficeCustomerID;
    int wholesalerCustomerID1;
    int wholesalerCustomerID2;
    String phoneNumber;
    String faxNumber;
    String emailAddress;
    int addressTypeID;
    String accountOnHold;
    String collectOrders;
    int dutyStatusID;
    String LCBExciseDutyAccount;
    String LCBCustomsDutyAccount;
    String awrsRegistrationNumber;
    String c426Number;
    String palletServiceZone;
    int salesOrderCurrencyID;
    int priceListID;
    int minSalesOrderCases;
    String creditLimit;
    String followUpRequired;
    String deliveryNotes;
    String promotions;
    String support;
    String notes;

    String query =
      " select AccountNumber," +
      "        TradingName," +
      "        LegalName," +
      "\t CustomerTypeID," +
      "\t HeadOffice," +
      "\t CustomerTierID," +
      "\t CustomerStatusID," +
      "\t NationalAccount," +
      "\t OptOutOfEmails," +
      "\t HasAllocations," +
      "\t Archived," +
      "\t HOCustomerID," +
      "\t WholesalerCustomerID," +
      "\t WholesalerCustomerID2," +
      "\t ActivationMonthDate," +
      "\t LastVisitedDate," +
      "\t AddressTypeID," +
      "\t AddressID," +
      "\t Telephone," +
      "\t Fax," +
      "\t EmailAddress," +
      "\t AccountOnHold," +
      "\t CollectOrders," +
      "\t DutyStatusID," +
      "\t LCBExciseDutyAccount," +
      "\t LCBCustomsDutyAccount," +
      "\t AWRSRegistrationNumber," +
      "\t C426Number," +
      "\t PalletServiceZone," +
      "\t SalesOrderCurrencyID," +
      "\t PriceListID," +
      "\t MinSalesOrderCases," +
      "\t CreditLimit," +
      "\t FollowUpRequired," +
      "\t DeliveryNotes," +
      "\t Promotions," +
      "\t Support," +
      "\t Notes " +
      "from\t tblCustomer " +
      "where\t ID = " + customerID;
    try 
    {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
      if(resultSet.next()) 
      {
        accountNumber = resultSet.getString(1);
        customerTradingName = resultSet.getString(2);
        customerLegalName = resultSet.getString(3);
        customerTypeID = resultSet.getInt(4);
        headOffice = resultSet.getString(5);
        customerTierID = resultSet.getInt(6);
        customerStatusID = resultSet.getInt(7);
        nationalAccount = resultSet.getString(8);
        optOutOfEmails = resultSet.getString(9);
        hasAllocations = resultSet.getString(10);
        archived = resultSet.getString(11);
        headOfficeCustomerID = resultSet.getInt(12);
        wholesalerCustomerID1 = resultSet.getInt(13);
        wholesalerCustomerID2 = resultSet.getInt(14);
        // Dates go straight into the choosers; an SQL NULL date sets them to null.
        activationMonthDate.setDate(resultSet.getDate(15));
        lastVisitedDate.setDate(resultSet.getDate(16));
        addressTypeID = resultSet.getInt(17);
        addressID = resultSet.getLong(18);
        phoneNumber = resultSet.getString(19);
        faxNumber = resultSet.getString(20);
        emailAddress = resultSet.getString(21);
        accountOnHold = resultSet.getString(22);
        collectOrders = resultSet.getString(23);
        dutyStatusID = resultSet.getInt(24);
        LCBExciseDutyAccount = resultSet.getString(25);
        LCBCustomsDutyAccount = resultSet.getString(26);
        awrsRegistrationNumber = resultSet.getString(27);
        c426Number = resultSet.getString(28);
        palletServiceZone = resultSet.getString(29);
        salesOrderCurrencyID = resultSet.getInt(30);
        priceListID = resultSet.getInt(31);
        minSalesOrderCases = resultSet.getInt(32);
        creditLimit = resultSet.getString(33);
        followUpRequired = resultSet.getString(34);
        deliveryNotes = resultSet.getString(35);
        promotions = resultSet.getString(36);
        support = resultSet.getString(37);
        notes = resultSet.getString(38);

        // trim trailing spaces
        if(accountNumber != null) accountNumber = accountNumber.trim();
        if(customerTradingName != null) customerTradingName = customerTradingName.trim();
        if(customerLegalName != null) customerLegalName = customerLegalName.trim();
        if(phoneNumber != null) phoneNumber = phoneNumber.trim();
        if(faxNumber != null) faxNumber = faxNumber.trim();
        if(emailAddress != null) emailAddress = emailAddress.trim();
        if(LCBExciseDutyAccount != null) LCBExciseDutyAccount = LCBExciseDutyAccount.trim();
        if(LCBCustomsDutyAccount != null) LCBCustomsDutyAccount = LCBCustomsDutyAccount.trim();
        if(awrsRegistrationNumber != null) awrsRegistrationNumber = awrsRegistrationNumber.trim();
        if(c426Number != null) c426Number = c426Number.trim();
        if(creditLimit != null) creditLimit = creditLimit.trim();
        if(followUpRequired != null) followUpRequired = followUpRequired.trim();
        if(deliveryNotes != null) deliveryNotes = deliveryNotes.trim();
        if(promotions != null) promotions = promotions.trim();
        if(support != null) support = support.trim();
        if(notes != null) notes = notes.trim();

        // select the combo box entries
        int idx = 0;
        // Maps the stored type ID back to a list position; e.g. if Params.customerTypeIDs were
        // {5,7}, a stored 7 selects index 1, and an ID not in the array leaves index 0.
        for(int i = 0;i < Params.customerTypeIDs.length; i++) 
        {
          if(customerTypeID == Params.customerTypeIDs[i]) 
          {
            idx = i;
            break;
          }
        }
        customerType.setSelectedIndex(idx);
        customerTier.setSelectedItem(getCustomerTierName(customerTierID));
        // Status and duty status are stored as list positions, so they are selected by index
        // directly. The other combos are selected by the name looked up from the stored ID; an ID
        // missing from the loaded list gives null, or an empty string for price lists.
        customerStatus.setSelectedIndex(customerStatusID);
        headOfficeCustomer.setSelectedItem(getHeadOfficeCustomerName(headOfficeCustomerID));
        wholesalerCustomer1.setSelectedItem(getWholesalerCustomerName(wholesalerCustomerID1));
        wholesalerCustomer2.setSelectedItem(getWholesalerCustomerName(wholesalerCustomerID2));
        addressType.setSelectedItem(getAddressTypeName(addressTypeID));
        dutyStatus.setSelectedIndex(dutyStatusID);
        this.palletServiceZone.setSelectedItem(palletServiceZone);
        // Currency is selected before the price list, since a currency selection can rebuild the
        // price list through its action listener.
        salesOrderCurrency.setSelectedItem(getCurrencyCode(salesOrderCurrencyID));
        priceList.setSelectedItem(getPriceListCode(priceListID));

        // set caret position for text fields
        headOfficeCustomer.getAutoTextFieldEditor().setCaretPosition(0);
        // Position 0 shows the start of the long combined names rather than their end.
        wholesalerCustomer1.getAutoTextFieldEditor().setCaretPosition(0);
        wholesalerCustomer2.getAutoTextFieldEditor().setCaretPosition(0);
        
        // set storage values for text fields
        this.accountNumber.setText(accountNumber);
        this.customerTradingName.setText(customerTradingName);
        this.customerLegalName.setText(customerLegalName);
        this.phoneNumber.setText(phoneNumber);
        this.faxNumber.setText(faxNumber);
        this.emailAddress.setText(emailAddress);
        this.LCBExciseDutyAccount.setText(LCBExciseDutyAccount);
        this.LCBCustomsDutyAccount.setText(LCBCustomsDutyAccount);
        this.awrsRegistrationNumber.setText(awrsRegistrationNumber);
        this.c426Number.setText(c426Number);
        // Read with getInt, so a NULL column arrives as 0.
        this.minSalesOrderCases.setNumber(minSalesOrderCases);
        this.creditLimit.setText(creditLimit);
        this.followUpRequired.setText(followUpRequired);
        this.deliveryNotes.setText(deliveryNotes);
        this.promotions.setText(promotions);
        this.support.setText(support);
        this.notes.setText(notes);
        
        // Only 'T' ticks a box; anything else leaves the unticked state from clear().
        if(headOffice != null && headOffice.equals("T")) this.headOffice.setSelected(true);
        if(nationalAccount != null && nationalAccount.equals("T")) this.nationalAccount.setSelected(true);
        if(optOutOfEmails != null && optOutOfEmails.equals("T")) this.optOutOfEmails.setSelected(true);
        if(hasAllocations != null && hasAllocations.equals("T")) this.hasAllocations.setSelected(true);
        if(archived != null && archived.equals("T")) this.archived.setSelected(true);
        if(accountOnHold != null && accountOnHold.equals("T")) this.accountOnHold.setSelected(true);
        if(collectOrders != null && collectOrders.equals("T")) this.collectOrders.setSelected(true);

        foundCustomer = true;
      }
      resultSet.close();
    }
    catch(SQLException ex) 
    {
      throw new Exception(
        ex.getMessage() + " [" + 
        ex.getSQLState() + "] " + 
        "Database error code:" + ex.getErrorCode()
      );
    }
    // Sub-panels load only when the customer row exists: the main address by addressID, the others
    // by customerID.
    if(foundCustomer) 
    {
      try
      {
        address.find(addressID);
        otherAddresses.find(customerID);
        contacts.find(customerID);
        contactHistory.find(customerID,Params.entity_CUSTOMER);
        productsStocked.find(customerID);
        soAuthority.find(customerID);
        salesReps.find(customerID);
        pos.find(customerID);
      }
      catch(Exception ex) 
      {
        throw ex;
      }
      
      // Text areas scroll back to their top after setText.
      this.followUpRequired.setCaretPosition(0);
      this.deliveryNotes.setCaretPosition(0);
      this.promotions.setCaretPosition(0);
      this.support.setCaretPosition(0);
      this.notes.setCaretPosition(0);
    }
    }
    finally
    {
      finding = false;
    }
      
    this.customerTradingName.requestFocus();
  }
  
  public void add() 
  {
  }

  /**
   * Validates, writes the main address, inserts or updates the tblCustomer row, saves each
   * sub-panel and the reserve warehouse contacts, and commits once; returns the customer ID, which
   * is new after an insert.
   */
  public long save() throws Exception 
  {
    boolean insert = true;
    try 
    {
      checkMand();
    }
    catch(Exception me) 
    {
      throw me;
    }

    // Insert or update is decided by whether a row with the current ID exists, so the ID 0 left by
    // clear() leads to an insert.
    String select = 
      "select 0 from tblCustomer where ID = " + customerID;
    try 
    {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement",select);
      if(resultSet.next()) insert = false;
      resultSet.close();
    }
    catch(SQLException ex) 
    {
      throw new Exception(
        ex.getMessage() + " [" + 
        ex.getSQLState() + "] " + 
        "Database error code:" + ex.getErrorCode()
      );
    }
    
    // One SQL literal per column: empty text stays null and is concatenated as the word null, i.e.
    // SQL NULL; other text is escaped with SQLStringFormat and quoted. Check boxes become 'T' or
    // 'F'.
    String accountNumber = null;
    String customerTradingName = null;
    String customerLegalName = null;
    String headOffice = "'F'";
    String nationalAccount = "'F'";
    String optOutOfEmails = "'F'";
    String hasAllocations = "'F'";
    String archived = "'F'";
    // Dates go through LightDateField to get the database date format.
    LightDateField activationMonthDate = new LightDateField();
    activationMonthDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
    activationMonthDate.setDate(this.activationMonthDate.getDate());
    LightDateField lastVisitedDate = new LightDateField();
    lastVisitedDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
    lastVisitedDate.setDate(this.lastVisitedDate.getDate());
    long addressID = 0;
    String phoneNumber = null;
    String faxNumber = null;
    String emailAddress = null;
    String accountOnHold = "'F'";
    String collectOrders = "'F'";
    String LCBExciseDutyAccount = null;
    String LCBCustomsDutyAccount = null;
    String awrsRegistrationNumber = null;
    String c426Number = null;
    String creditLimit = null;
    String palletServiceZone = null;
    String followUpRequired = null;
    String deliveryNotes = null;
    String promotions = null;
    String support = null;
    String notes = null;
    
    if(!this.accountNumber.getText().equals("")) 
      accountNumber = "'" + StringManager.SQLStringFormat(this.accountNumber.getText()) +  "'";
    if(!this.customerTradingName.getText().equals("")) 
      customerTradingName = "'" + StringManager.SQLStringFormat(this.customerTradingName.getText()) +  "'";
    if(!this.customerLegalName.getText().equals("")) 
      customerLegalName = "'" + StringManager.SQLStringFormat(this.customerLegalName.getText()) +  "'";
    if(!this.phoneNumber.getText().equals("")) 
      phoneNumber = "'" + StringManager.SQLStringFormat(this.phoneNumber.getText()) +  "'";
    if(!this.faxNumber.getText().equals("")) 
      faxNumber = "'" + StringManager.SQLStringFormat(this.faxNumber.getText()) +  "'";
    if(!this.emailAddress.getText().equals("")) 
      emailAddress = "'" + StringManager.SQLStringFormat(this.emailAddress.getText()) +  "'";
    if(!this.LCBExciseDutyAccount.getText().equals("")) 
      LCBExciseDutyAccount = "'" + StringManager.SQLStringFormat(this.LCBExciseDutyAccount.getText()) +  "'";
    if(!this.LCBCustomsDutyAccount.getText().equals("")) 
      LCBCustomsDutyAccount = "'" + StringManager.SQLStringFormat(this.LCBCustomsDutyAccount.getText()) +  "'";
    if(!this.awrsRegistrationNumber.getText().equals("")) 
      awrsRegistrationNumber = "'" + StringManager.SQLStringFormat(this.awrsRegistrationNumber.getText()) +  "'";
    if(!this.c426Number.getText().equals("")) 
      c426Number = "'" + StringManager.SQLStringFormat(this.c426Number.getText()) +  "'";
    if(!this.creditLimit.getText().equals("")) 
      creditLimit = "'" + StringManager.SQLStringFormat(this.creditLimit.getText()) +  "'";
    if(!this.followUpRequired.getText().equals("")) 
      followUpRequired = "'" + StringManager.SQLStringFormat(this.followUpRequired.getText()) +  "'";
    if(!this.deliveryNotes.getText().equals("")) 
      deliveryNotes = "'" + StringManager.SQLStringFormat(this.deliveryNotes.getText()) +  "'";
    if(!this.promotions.getText().equals("")) 
      promotions = "'" + StringManager.SQLStringFormat(this.promotions.getText()) +  "'";
    if(!this.support.getText().equals("")) 
      support = "'" + StringManager.SQLStringFormat(this.support.getText()) +  "'";
    if(!this.notes.getText().equals("")) 
      notes = "'" + StringManager.SQLStringFormat(this.notes.getText()) +  "'";
      
    if(this.headOffice.isSelected()) headOffice = "'T'";
    if(this.nationalAccount.isSelected()) nationalAccount = "'T'";
    if(this.optOutOfEmails.isSelected()) optOutOfEmails = "'T'";
    if(this.hasAllocations.isSelected()) hasAllocations = "'T'";
    if(this.archived.isSelected()) archived = "'T'";
    if(this.accountOnHold.isSelected()) accountOnHold = "'T'";
    if(this.collectOrders.isSelected()) collectOrders = "'T'";
    // The blank zone at index 0 saves as NULL.
    if(this.palletServiceZone.getSelectedIndex() > 0) 
      palletServiceZone = "'" + StringManager.SQLStringFormat((String)this.palletServiceZone.getSelectedItem()) + "'";

    String saveStatement = "";

    // save the main address
    try 
    {
      // The main address is saved before the customer row so its ID can go into AddressID.
      this.addressID = address.save();
    }
    catch(Exception ex) 
    {
      throw ex;
    }

    if(insert) 
    {
      try 
      {
        // A new ID from IDGenerator replaces the current one.
        customerID = IDGenerator.getID("tblCustomer","ID");

        if(this.accountNumber.getText().equals("")) 
        {
          // A blank account number becomes the ID left-padded with zeros to 8 characters; e.g.
          // 1234 gives 00001234, shown in the field and saved.
          this.accountNumber.setText(StringManager.padStringLeft("" + customerID,8,'0'));
          accountNumber = "'" + StringManager.SQLStringFormat(this.accountNumber.getText()) +  "'";
        }
      }
      catch(Exception ex) 
      {
        throw ex;
      }

      // CreatedDate is set only on insert; updates leave it alone.
      LightDateField createdDate = new LightDateField();
      createdDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
      createdDate.setDate(Params.getCurrentDate());

      // Column and value lists must stay in the same order; combo choices are turned back into IDs
      // or indexes here, with type going through Params.customerTypeIDs and status and duty status
      // saved as indexes.
      saveStatement = 
        " insert into tblCustomer" +
        "\t(ID," +
        "    AccountNumber," +
        "\t TradingName," +
        "    LegalName," +
        "\t CustomerTypeID," +
        "\t HeadOffice," +
        "\t CustomerTierID," +
        "\t CustomerStatusID," +
        "\t NationalAccount," +
        "\t OptOutOfEmails," +
        "\t HasAllocations," +
        "\t Archived," +
        "\t HOCustomerID," +
        "\t WholesalerCustomerID," +
        "\t WholesalerCustomerID2," +
        "    ActivationMonthDate," +
        "    LastVisitedDate," +
        "\t AddressTypeID," +
        "\t AddressID," +
        "\t Telephone," +
        "\t Fax," +
        "\t EmailAddress," +
        "\t AccountOnHold," +
        "\t CollectOrders," +
        "\t DutyStatusID," +
        "\t LCBExciseDutyAccount," +
        "\t LCBCustomsDutyAccount," +
        "\t AWRSRegistrationNumber," +
        "\t C426Number," +
        "\t PalletServiceZone," +
        "\t SalesOrderCurrencyID," +
        "\t PriceListID," +
        "    MinSalesOrderCases," +
        "\t CreditLimit," +
        "    CreatedDate," +
        "\t FollowUpRequired," +
        "\t DeliveryNotes," +
        "\t Promotions," +
        "\t Support," +
        "\t Notes) values (" +
        customerID + "," +
        accountNumber + "," +
        customerTradingName + "," +
        customerLegalName + "," +
        Params.customerTypeIDs[customerType.getSelectedIndex()] + "," +
        headOffice + "," +
        getCustomerTierID((String)customerTier.getSelectedItem()) + "," +
        customerStatus.getSelectedIndex() + "," +
        nationalAccount + "," +
        optOutOfEmails + "," +
        hasAllocations + "," +
        archived + "," +        
        getHeadOfficeCustomerID((String)headOfficeCustomer.getSelectedItem()) + "," +
        getWholesalerCustomerID((String)wholesalerCustomer1.getSelectedItem()) + "," +
        getWholesalerCustomerID((String)wholesalerCustomer2.getSelectedItem()) + "," +
        activationMonthDate.getDBDate() + "," +
        lastVisitedDate.getDBDate() + "," +
        getAddressTypeID((String)addressType.getSelectedItem()) + "," +
        this.addressID + "," +
        phoneNumber + "," +
        faxNumber + "," +
        emailAddress + "," +
        accountOnHold + "," +
        collectOrders + "," +
        dutyStatus.getSelectedIndex() + "," +
        LCBExciseDutyAccount + "," +
        LCBCustomsDutyAccount + "," +
        awrsRegistrationNumber + "," +
        c426Number + "," +
        palletServiceZone + "," +
        getCurrencyID((String)salesOrderCurrency.getSelectedItem()) + "," +
        getPriceListID((String)priceList.getSelectedItem()) + "," +
        minSalesOrderCases.getNumber() + "," +
        creditLimit + "," +
        createdDate.getDBDate() + "," +
        followUpRequired + "," +
        deliveryNotes + "," +
        promotions + "," +
        support + "," +
        notes + ")";
    }
    else 
    {
      // An update needs an account number.
      if(this.accountNumber.getText().equals("")) 
      {
        this.accountNumber.requestFocus();
        throw new Exception("Enter an account number");
      }

      // The update writes every column except ID and CreatedDate.
      saveStatement = 
        " update tblCustomer set" + 
        "    AccountNumber = " + accountNumber + "," + 
        "        TradingName = " + customerTradingName + "," + 
        "        LegalName = " + customerLegalName + "," +
        "\t     CustomerTypeID = " + Params.customerTypeIDs[customerType.getSelectedIndex()] + "," +
        "\t     HeadOffice = " + headOffice + "," +
        "\t     CustomerTierID = " + getCustomerTierID((String)customerTier.getSelectedItem()) + "," +
        "\t     CustomerStatusID = " + customerStatus.getSelectedIndex() + "," +
        "\t     NationalAccount = " + nationalAccount + "," +
        "\t     OptOutOfEmails = " + optOutOfEmails + "," +
        "\t     HasAllocations = " + hasAllocations + "," +
        "\t     Archived = " + archived + "," +
        "\t     HOCustomerID = " + getHeadOfficeCustomerID((String)headOfficeCustomer.getSelectedItem()) + "," +
        "\t     WholesalerCustomerID = " + getWholesalerCustomerID((String)wholesalerCustomer1.getSelectedItem()) + "," +
        "\t     WholesalerCustomerID2 = " + getWholesalerCustomerID((String)wholesalerCustomer2.getSelectedItem()) + "," +
        "        ActivationMonthDate = " + activationMonthDate.getDBDate() + "," +
        "        LastVisitedDate = " + lastVisitedDate.getDBDate() + "," +
        "\t     AddressTypeID = " + getAddressTypeID((String)addressType.getSelectedItem()) + "," +
        "\t     AddressID = " + this.addressID + "," +
        "\t     Telephone = " + phoneNumber + "," +
        "\t     Fax = " + faxNumber + "," +
        "\t     EmailAddress = " + emailAddress + "," +
        "\t     AccountOnHold = " + accountOnHold + "," +
        "\t     CollectOrders = " + collectOrders + "," +
        "\t     DutyStatusID = " + dutyStatus.getSelectedIndex() + "," +
        "\t     LCBExciseDutyAccount = " + LCBExciseDutyAccount + "," +
        "\t     LCBCustomsDutyAccount = " + LCBCustomsDutyAccount + "," +
        "\t     AWRSRegistrationNumber = " + awrsRegistrationNumber + "," +
        "\t     C426Number = " + c426Number + "," +
        "\t     PalletServiceZone = " + palletServiceZone + "," +
        "\t     SalesOrderCurrencyID = " + getCurrencyID((String)salesOrderCurrency.getSelectedItem()) + "," +
        "\t     PriceListID = " + getPriceListID((String)priceList.getSelectedItem()) + "," +
        "        MinSalesOrderCases = " + minSalesOrderCases.getNumber() + "," +
        "\t     CreditLimit = " + creditLimit + "," +
        "\t     FollowUpRequired = " + followUpRequired + "," +
        "\t     DeliveryNotes = " + deliveryNotes + "," +
        "\t     Promotions = " + promotions + "," +
        "\t     Support = " + support + "," +
        "\t     Notes = " + notes + " " + 
        "where  ID = " + customerID;
    }

    try
    {
      // The customer row, sub-panel saves and reserve warehouse copies run before one commit on
      // "db"; a failure calls rollback on "db" and rethrows.
      DatabaseManager.executeUpdate("db_statement",saveStatement);

      // save the other addresses details
      otherAddresses.save(customerID);
      // save the contacts details
      contacts.save(customerID);
      // save the contact history details
      contactHistory.save(customerID,Params.entity_CUSTOMER);
      // save the product details
      productsStocked.save(customerID);
      // save the sales order authority details
      soAuthority.save(customerID);
      // save the sales reps details
      salesReps.save(customerID);
      // save the POS details
      pos.save(customerID);

      // Reserve warehouse contacts are rebuilt after contacts.save, so the copy reads the contact
      // list just saved.
      updateChildReserveAccounts();

      DatabaseManager.commit("db");
    }
    catch(SQLException ex) 
    {
      try
      {
        DatabaseManager.rollback("db");
      }
      catch(Exception ignore) 
      {
      }
      throw new Exception(
        ex.getMessage() + " [" + 
        ex.getSQLState() + "] " + 
        "Database error code:" + ex.getErrorCode()
      );
    }
    catch(Exception ex) 
    {
      try
      {
        DatabaseManager.rollback("db");
      }
      catch(Exception ignore) 
      {
      }
      throw ex;
    }

    // From now on modified() compares against the saved row.
    foundCustomer = true;

    return customerID;
  }

  /**
   * Reports unsaved changes by comparing each field with stored values and then asking every
   * sub-panel. For a loaded record the stored values are re-read from tblCustomer; for a new one
   * they stay at blank defaults, so any typed text or non-blank choice counts. A failed query
   * returns true. Every comparison runs, with no early exit.
   */
  public boolean modified() 
  {
    boolean modifiedFlag = false;
    String accountNumber = "";
    String customerTradingName = "";
    String customerLegalName = "";
    int customerTypeID = 0;
    boolean headOffice = false;
    int customerTierID = 0;
    int customerStatusID = 0;
    boolean nationalAccount = false;
    boolean optOutOfEmails = false;
    boolean hasAllocations = false;
    boolean archived = false;
    int headOfficeCustomerID = 0;
    int wholesalerCustomerID1 = 0;
    int wholesalerCustomerID2 = 0;
    LightDateField activationMonthDate = new LightDateField();
    LightDateField lastVisitedDate = new LightDateField();
    int addressTypeID = 0;
    String phoneNumber = "";
    String faxNumber = "";
    String emailAddress = "";
    boolean accountOnHold = false;
    boolean collectOrders = false;
    int dutyStatusID = 0;
    String LCBExciseDutyAccount = "";
    String LCBCustomsDutyAccount = "";
    String awrsRegistrationNumber = "";
    String c426Number = "";
    String palletServiceZone = "";
    int salesOrderCurrencyID = 0;
    int priceListID = 0;
    int minSalesOrderCases = 0;
    String creditLimit = "";
    String followUpRequired = "";
    String deliveryNotes = "";
    String promotions = "";
    String support = "";
    String notes = "";

    activationMonthDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
    lastVisitedDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);

    // Dates are compared as text produced by LightDateField with the same format on both sides.
    LightDateField activationMonthDt = new LightDateField();
    activationMonthDt.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
    activationMonthDt.setDate(this.activationMonthDate.getDate());
    LightDateField lastVisitedDt = new LightDateField();
    lastVisitedDt.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
    lastVisitedDt.setDate(this.lastVisitedDate.getDate());

    if(foundCustomer) 
    {
      // This select omits AddressID, so its column numbers differ from find's from column 18 on:
      // Telephone is 18 here and 19 in find.
      String query = 
        " select AccountNumber," +
        "        TradingName," +
        "        LegalName," +
        "\t     CustomerTypeID," +
        "        HeadOffice," +
        "\t     CustomerTierID," +
        "\t     CustomerStatusID," +
        "\t     NationalAccount," +
        "\t     OptOutOfEmails," +
        "\t     HasAllocations," +
        "\t     Archived," +
        "        HOCustomerID," +
        "        WholesalerCustomerID," +
        "        WholesalerCustomerID2," +
        "        ActivationMonthDate," +
        "        LastVisitedDate," +
        "\t     AddressTypeID," +
        "\t     Telephone," +
        "\t     Fax," +
        "\t     EmailAddress," +
        "        AccountOnHold," +
        "        CollectOrders," +
        "        DutyStatusID," +
        "        LCBExciseDutyAccount," +
        "        LCBCustomsDutyAccount," +
        "        AWRSRegistrationNumber," +
        "        C426Number," +
        "        PalletServiceZone," +
        "        SalesOrderCurrencyID," +
        "        PriceListID," +
        "        MinSalesOrderCases," +
        "        CreditLimit," +
        "\t     FollowUpRequired," +
        "\t     DeliveryNotes," +
        "\t     Promotions," +
        "\t     Support," +
        "\t     Notes " +
        "from   tblCustomer " +
        "where  ID = " + customerID;
      try 
      {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement",query);
        if(resultSet.next()) 
        {
          accountNumber = resultSet.getString(1);
          customerTradingName = resultSet.getString(2);
          customerLegalName = resultSet.getString(3);
          customerTypeID = resultSet.getInt(4);
          String headOfficeStr = resultSet.getString(5);
          customerTierID = resultSet.getInt(6);
          customerStatusID = resultSet.getInt(7);
          String nationalAccountStr = resultSet.getString(8);
          String optOutOfEmailsStr = resultSet.getString(9);
          String hasAllocationsStr = resultSet.getString(10);
          String archivedStr = resultSet.getString(11);
          headOfficeCustomerID = resultSet.getInt(12);
          wholesalerCustomerID1 = resultSet.getInt(13);
          wholesalerCustomerID2 = resultSet.getInt(14);
          activationMonthDate.setDate(resultSet.getDate(15));
          lastVisitedDate.setDate(resultSet.getDate(16));
          addressTypeID = resultSet.getInt(17);
          phoneNumber = resultSet.getString(18);
          faxNumber = resultSet.getString(19);
          emailAddress = resultSet.getString(20);
          String accountOnHoldStr = resultSet.getString(21);
          String collectOrdersStr = resultSet.getString(22);
          dutyStatusID = resultSet.getInt(23);
          LCBExciseDutyAccount = resultSet.getString(24); 
          LCBCustomsDutyAccount = resultSet.getString(25); 
          awrsRegistrationNumber = resultSet.getString(26); 
          c426Number = resultSet.getString(27); 
          palletServiceZone = resultSet.getString(28); 
          salesOrderCurrencyID = resultSet.getInt(29);
          priceListID = resultSet.getInt(30);
          minSalesOrderCases = resultSet.getInt(31);
          creditLimit = resultSet.getString(32);
          followUpRequired = resultSet.getString(33);
          deliveryNotes = resultSet.getString(34);
          promotions = resultSet.getString(35);
          support = resultSet.getString(36);
          notes = resultSet.getString(37);

          // trim trailing spaces
          if(accountNumber != null) 
            accountNumber = accountNumber.trim();
          else
            accountNumber = "";
          // Stored text is trimmed and null becomes an empty string, matching the trimmed screen
          // text; e.g. a stored "Shop  " equals a field showing "Shop".
          if(customerTradingName != null) 
            customerTradingName = customerTradingName.trim();
          else
            customerTradingName = "";
          if(customerLegalName != null) 
            customerLegalName = customerLegalName.trim();
          else
            customerLegalName = "";
          if(phoneNumber != null) 
            phoneNumber = phoneNumber.trim();
          else
            phoneNumber = "";
          if(faxNumber != null) 
            faxNumber = faxNumber.trim();
          else
            faxNumber = "";
          if(emailAddress != null) 
            emailAddress = emailAddress.trim();
          else
            emailAddress = "";
          if(LCBExciseDutyAccount != null) 
            LCBExciseDutyAccount = LCBExciseDutyAccount.trim();
          else
            LCBExciseDutyAccount = "";
          if(LCBCustomsDutyAccount != null) 
            LCBCustomsDutyAccount = LCBCustomsDutyAccount.trim();
          else
            LCBCustomsDutyAccount = "";
          if(awrsRegistrationNumber != null) 
            awrsRegistrationNumber = awrsRegistrationNumber.trim();
          else
            awrsRegistrationNumber = "";
          if(c426Number != null) 
            c426Number = c426Number.trim();
          else
            c426Number = "";
          if(creditLimit != null) 
            creditLimit = creditLimit.trim();
          else
            creditLimit = "";
          if(palletServiceZone != null) 
            palletServiceZone = palletServiceZone.trim();
          else
            palletServiceZone = "";
          if(followUpRequired != null) 
            followUpRequired = followUpRequired.trim();
          else
            followUpRequired = "";
          if(deliveryNotes != null) 
            deliveryNotes = deliveryNotes.trim();
          else
            deliveryNotes = "";
          if(promotions != null) 
            promotions = promotions.trim();
          else
            promotions = "";
          if(support != null) 
            support = support.trim();
          else
            support = "";
          if(notes != null) 
            notes = notes.trim();
          else
            notes = "";
  
          if(headOfficeStr != null && headOfficeStr.equals("T")) headOffice = true;
          if(nationalAccountStr != null && nationalAccountStr.equals("T")) nationalAccount = true;
          if(optOutOfEmailsStr != null && optOutOfEmailsStr.equals("T")) optOutOfEmails = true;
          if(hasAllocationsStr != null && hasAllocationsStr.equals("T")) hasAllocations = true;
          if(archivedStr != null && archivedStr.equals("T")) archived = true;
          if(accountOnHoldStr != null && accountOnHoldStr.equals("T")) accountOnHold = true;
          if(collectOrdersStr != null && collectOrdersStr.equals("T")) collectOrders = true;
        }
        resultSet.close();
      }
      catch(Exception ex) 
      {
        // A read failure counts as modified, so navigation asks before moving on.
        return true;
      }
    }

    // The blank zone compares as an empty string.
    String palletServZone = "";
    if(this.palletServiceZone.getSelectedIndex() > 0) 
    {
      palletServZone = (String)this.palletServiceZone.getSelectedItem();
    }

    if(!accountNumber.equals(this.accountNumber.getText().trim())) modifiedFlag = true;
    if(!customerTradingName.equals(this.customerTradingName.getText().trim())) modifiedFlag = true;
    if(!customerLegalName.equals(this.customerLegalName.getText().trim())) modifiedFlag = true;
    // Type compares by ID through Params.customerTypeIDs; status and duty status compare by index,
    // as they are stored.
    if(customerTypeID != Params.customerTypeIDs[customerType.getSelectedIndex()]) modifiedFlag = true;
    if(headOffice != this.headOffice.isSelected()) modifiedFlag = true;
    if(customerTierID != getCustomerTierID((String)customerTier.getSelectedItem())) modifiedFlag = true;
    if(customerStatusID != customerStatus.getSelectedIndex()) modifiedFlag = true;
    if(nationalAccount != this.nationalAccount.isSelected()) modifiedFlag = true;
    if(optOutOfEmails != this.optOutOfEmails.isSelected()) modifiedFlag = true;
    if(hasAllocations != this.hasAllocations.isSelected()) modifiedFlag = true;
    if(archived != this.archived.isSelected()) modifiedFlag = true;
    if(headOfficeCustomerID != getHeadOfficeCustomerID((String)headOfficeCustomer.getSelectedItem())) modifiedFlag = true;
    if(wholesalerCustomerID1 != getWholesalerCustomerID((String)wholesalerCustomer1.getSelectedItem())) modifiedFlag = true;
    if(wholesalerCustomerID2 != getWholesalerCustomerID((String)wholesalerCustomer2.getSelectedItem())) modifiedFlag = true;
    if(!activationMonthDate.getText().equals(activationMonthDt.getText())) modifiedFlag = true;
    if(!lastVisitedDate.getText().equals(lastVisitedDt.getText())) modifiedFlag = true;
    if(addressTypeID != getAddressTypeID((String)addressType.getSelectedItem())) modifiedFlag = true;
    if(!phoneNumber.equals(this.phoneNumber.getText().trim())) modifiedFlag = true;
    if(!faxNumber.equals(this.faxNumber.getText().trim())) modifiedFlag = true;
    if(!emailAddress.equals(this.emailAddress.getText().trim())) modifiedFlag = true;
    if(accountOnHold != this.accountOnHold.isSelected()) modifiedFlag = true;
    if(collectOrders != this.collectOrders.isSelected()) modifiedFlag = true;
    if(dutyStatusID != dutyStatus.getSelectedIndex()) modifiedFlag = true;
    if(!LCBExciseDutyAccount.equals(this.LCBExciseDutyAccount.getText().trim())) modifiedFlag = true;
    if(!LCBCustomsDutyAccount.equals(this.LCBCustomsDutyAccount.getText().trim())) modifiedFlag = true;
    if(!awrsRegistrationNumber.equals(this.awrsRegistrationNumber.getText().trim())) modifiedFlag = true;
    if(!c426Number.equals(this.c426Number.getText().trim())) modifiedFlag = true;
    if(!palletServiceZone.equals(palletServZone)) modifiedFlag = true;
    if(salesOrderCurrencyID != getCurrencyID((String)salesOrderCurrency.getSelectedItem())) 
      modifiedFlag = true;
    if(priceListID != getPriceListID((String)priceList.getSelectedItem())) 
      modifiedFlag = true;
    if(minSalesOrderCases != this.minSalesOrderCases.getNumber()) modifiedFlag = true;
    if(!creditLimit.equals(this.creditLimit.getText().trim())) modifiedFlag = true;
    if(!followUpRequired.equals(this.followUpRequired.getText().trim())) modifiedFlag = true;
    if(!deliveryNotes.equals(this.deliveryNotes.getText().trim())) modifiedFlag = true;
    if(!promotions.equals(this.promotions.getText().trim())) modifiedFlag = true;
    if(!support.equals(this.support.getText().trim())) modifiedFlag = true;
    if(!notes.equals(this.notes.getText().trim())) modifiedFlag = true;

    // Sub-panels are asked last; any one reporting a change marks the record modified.
    if(this.address.modified()) modifiedFlag = true;
    if(this.otherAddresses.modified()) modifiedFlag = true;
    if(this.contacts.modified()) modifiedFlag = true;
    if(this.contactHistory.modified()) modifiedFlag = true;
    if(this.productsStocked.modified()) modifiedFlag = true;
    if(this.soAuthority.modified()) modifiedFlag = true;
    if(this.salesReps.modified()) modifiedFlag = true;
    if(this.pos.modified()) modifiedFlag = true;

    return modifiedFlag;
  }

  /**
   * Forwards the listener to the listed editing fields and sub-panels instead of registering it on
   * this panel, so key presses in those fields reach it; super is not called.
   */
  @Override
  public void addKeyListener(KeyListener l) 
  {
    customerTradingName.addKeyListener(l);
    customerLegalName.addKeyListener(l);
    customerType.addKeyListener(l);
    headOffice.addKeyListener(l);
    customerTier.addKeyListener(l);
    customerStatus.addKeyListener(l);
    nationalAccount.addKeyListener(l);
    optOutOfEmails.addKeyListener(l);
    hasAllocations.addKeyListener(l);
    archived.addKeyListener(l);
    headOfficeCustomer.addKeyListener(l);
    wholesalerCustomer1.addKeyListener(l);
    wholesalerCustomer2.addKeyListener(l);
    activationMonthDate.addKeyListener(l);
    lastVisitedDate.addKeyListener(l);
    addressType.addKeyListener(l);
    phoneNumber.addKeyListener(l);
    faxNumber.addKeyListener(l);
    emailAddress.addKeyListener(l);
    accountOnHold.addKeyListener(l);
    collectOrders.addKeyListener(l);
    dutyStatus.addKeyListener(l);
    LCBExciseDutyAccount.addKeyListener(l);
    LCBCustomsDutyAccount.addKeyListener(l);
    awrsRegistrationNumber.addKeyListener(l);
    c426Number.addKeyListener(l);
    palletServiceZone.addKeyListener(l);
    salesOrderCurrency.addKeyListener(l);
    priceList.addKeyListener(l);
    minSalesOrderCases.addKeyListener(l);
    creditLimit.addKeyListener(l);
    followUpRequired.addKeyListener(l);
    deliveryNotes.addKeyListener(l);
    promotions.addKeyListener(l);
    support.addKeyListener(l);
    notes.addKeyListener(l);

    this.address.addKeyListener(l);
    this.otherAddresses.addKeyListener(l);
    this.contacts.addKeyListener(l);
    this.contactHistory.addKeyListener(l);
    this.productsStocked.addKeyListener(l);
    this.soAuthority.addKeyListener(l);
    this.salesReps.addKeyListener(l);
    this.pos.addKeyListener(l);
  }

  /**
   * Deletes a customer and its dependent rows in one transaction, refusing with an error when any
   * tblSalesOrder row references it. Addresses, contacts, products stocked, authorised names,
   * sales reps, product allocations, POS entries and national accounts go first and the customer
   * row last; any failure rolls back and rethrows.
   */
  public static void deleteCustomer(long customerID) throws Exception 
  {
    Vector<Long> addressIDs = new Vector();
    Vector<Long> contactIDs = new Vector();
    String query = "";
    String delete = "";
    String customerTradingName = "";
    ResultSet resultSet;
      
    try 
    {
      query = 
        " select TradingName," +
        "        AddressID " +
        "from   tblCustomer " +
        "where  ID = " + customerID;
      resultSet = DatabaseManager.executeQuery("db_statement",query);
      // The main address ID is collected here; the trading name is used only in the refusal
      // message.
      if(resultSet.next()) 
      {
        customerTradingName = resultSet.getString(1);
        long addressID = resultSet.getLong(2);
        
        // trim trailing spaces
        if(customerTradingName != null) 
          customerTradingName = customerTradingName.trim();

        addressIDs.addElement(new Long(addressID));
      }
      resultSet.close();

      // check if the customer has not been assigned to a sales order
      boolean assigned = false;
      query = 
        " select 0 from   tblSalesOrder " +
        "where  CustomerID = " + customerID;
      try 
      {
        resultSet = DatabaseManager.executeQuery("db_statement",query);
        if(resultSet.next()) assigned = true;
        resultSet.close();
      }
      catch(SQLException ex) 
      {
        throw new Exception(
          ex.getMessage() + " [" + 
          ex.getSQLState() + "] " + 
          "Database error code:" + ex.getErrorCode()
        );
      }
      // Thrown before anything is deleted; the outer catch still calls rollback.
      if(assigned) 
      {
        throw new Exception("Customer '" + customerTradingName + "' has been assigned to one or more sales order");
      }

      // Other addresses join the main address in one list, so the same loop deletes both.
      query = 
        " select AddressID " +
        "from   tblCustomerAddress " +
        "where  CustomerID = " + customerID;
      resultSet = DatabaseManager.executeQuery("db_statement",query);
      while(resultSet.next()) 
      {
        long addressID = resultSet.getLong(1);
        addressIDs.addElement(new Long(addressID));
      }
      resultSet.close();

      query = 
        " select ContactID " +
        "from   tblCustomerContact " +
        "where  CustomerID = " + customerID;
      resultSet = DatabaseManager.executeQuery("db_statement",query);
      while(resultSet.next()) 
      {
        long contactID = resultSet.getLong(1);
        contactIDs.addElement(new Long(contactID));
      }
      resultSet.close();

      // delete the addresses
      for(int i = 0;i < addressIDs.size();i++) 
      {
        long addressID = addressIDs.elementAt(i).longValue();
        delete = 
          " delete from tblAddress " +
          "where  ID = " + addressID;
        DatabaseManager.executeUpdate("db_statement",delete);
        delete = 
          " delete from tblCustomerAddress " +
          "where  CustomerID = " + customerID + " and " +
          "   AddressID = " + addressID;
        DatabaseManager.executeUpdate("db_statement",delete);
      }

      // delete the contacts
      for(int i = 0;i < contactIDs.size();i++) 
      {
        long contactID = contactIDs.elementAt(i).longValue();

        // CustomerContacts.deleteContact removes the contact itself; the link row is removed next.
        CustomerContacts.deleteContact(contactID);

        delete = 
          " delete from tblCustomerContact " +
          "where  CustomerID = " + customerID + " and " +
          "   ContactID = " + contactID;
        DatabaseManager.executeUpdate("db_statement",delete);
      }

      // delete the product records
      delete = 
        " delete from tblCustomerProductStocked " +
        "where  CustomerID = " + customerID;
      DatabaseManager.executeUpdate("db_statement",delete);
      
      // delete the authorised names list
      delete = 
        " delete from tblCustomerSOAuthority " +
        "where  CustomerID = " + customerID;
      DatabaseManager.executeUpdate("db_statement",delete);

      // delete the sales reps
      delete = 
        " delete from tblCustomerSalesRep " +
        "where  CustomerID = " + customerID;
      DatabaseManager.executeUpdate("db_statement",delete);

      // delete the product allocations
      delete = 
        " delete from tblCustomerProductAllocation " +
        "where  CustomerID = " + customerID;
      DatabaseManager.executeUpdate("db_statement",delete);
      
      // adjust the stock quantities for the POS stock items
      query = 
        " select POSStockID," +
        "        QtySent," +
        "        QtyReturned " +
        "from   tblCustomerPOS " +
        "where  CustomerID = " + customerID;
      // POS rows are read through "db_statement2" while the stock updates run on "db_statement".
      resultSet = DatabaseManager.executeQuery("db_statement2",query);
      while(resultSet.next()) 
      {
        long posStockID = resultSet.getLong(1);
        int qtySent = resultSet.getInt(2);
        int qtyReturned = resultSet.getInt(3);
        
        // Stock still at the customer goes back: e.g. 10 sent and 3 returned adds 7 to QtyInStock.
        int quantity = qtySent - qtyReturned;
        
        String saveStatement = 
          " update tblPOSStock set" +
          "    QtyInStock = QtyInStock + " + quantity  + 
          " where  ID = " + posStockID;
        DatabaseManager.executeUpdate("db_statement",saveStatement);
      }
      resultSet.close();

      // delete the POS stock entries
      delete = 
        " delete from tblCustomerPOS " +
        "where  CustomerID = " + customerID;
      DatabaseManager.executeUpdate("db_statement",delete);

      // delete the entries from the national account table
      delete = 
        " delete from tblNationalAccount " +
        "where  HOCustomerID = " + customerID;
      // Only national accounts headed by this customer are removed.
      DatabaseManager.executeUpdate("db_statement",delete);

      // finally delete the customer record
      delete = 
        " delete from tblCustomer " +
        "where  ID = " + customerID;
      DatabaseManager.executeUpdate("db_statement",delete);
      
      // One commit covers the whole delete.
      DatabaseManager.commit("db");
    }
    catch(SQLException ex) 
    {
      try
      {
        DatabaseManager.rollback("db");
      }
      catch(Exception e) 
      {
      }
      throw new Exception(
        ex.getMessage() + " [" + 
        ex.getSQLState() + "] " + 
        "Database error code:" + ex.getErrorCode()
      );
    }
    catch(Exception ex) 
    {
      try
      {
        DatabaseManager.rollback("db");
      }
      catch(Exception e) 
      {
      }
      throw ex;
    }
  }

  /**
   * Called when a dialog closes; focus returns to this panel.
   */
  public void dialogClosed() 
  {
    requestFocus();
  }

  /**
   * Reloads the history list for the current customer.
   */
  public void refreshRows() 
  {
    contactHistory.find(customerID,Params.entity_CUSTOMER);
  }

  public String getCustomerName() 
  {
    return customerTradingName.getText();
  }

  public Address getAddress() 
  {
    return address.getAddress();
  }

  public String getPhoneNumber() 
  {
    return phoneNumber.getText();
  }

  public String getFaxNumber() 
  {
    return faxNumber.getText();
  }

  public String getEmailAddress() 
  {
    return emailAddress.getText();
  }

  /**
   * Type ID from Params.customerTypeIDs at the selected index.
   */
  public Integer getCustomerType() 
  {
    return Params.customerTypeIDs[customerType.getSelectedIndex()];
  }

  public String getCustomerTypeName() 
  {
    return (String)customerType.getSelectedItem();
  }
}
