/*
 * Shows and edits one warehouse record: its main fields, a main address, lookup selections and
 * sub-panels for other addresses, subsidiaries, contacts, contact history, RH&D rows and rent
 * rows. find() reads the tblWarehouse row for warehouseID and has each sub-panel load its rows.
 * save() writes the address, inserts or updates the row, has each sub-panel save, copies shared
 * details to warehouses that name this one as reserve parent, and commits or rolls back the "db"
 * connection. Four pairs of parallel ID and name vectors, filled from the database in init(), turn
 * combo box text back into stored IDs. The holding object receives actionSave, previousRecord and
 * nextRecord by reflection, while public methods such as sendEmail, letterCreated, saveDetails and
 * customerSaved act on results passed in from other windows.
 */
package com.welrira.axiom;

import com.moyosoft.connector.ms.outlook.Outlook;
import com.moyosoft.connector.ms.outlook.contact.OutlookContact;
import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.item.ItemType;
import com.welrira.textfields.AmountField;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.FormattedTextField;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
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
import java.io.File;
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
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * A JPanel, so it can sit in a window or a tab. All record state lives in instance fields;
 * deleteWarehouse is the only static method, so a warehouse can be removed without building a
 * panel.
 */
class Warehouse extends JPanel {

    /**
     * Typed as Object because the only calls on it are reflective: actionSave, previousRecord and
     * nextRecord are looked up on its runtime class. It must declare public no-argument methods
     * with those names, or those calls throw NoSuchMethodException.
     */
    private Object parent = null;
    /**
     * Owner for every message box and file chooser this panel opens, and passed on to the
     * sub-panels and the windows created for contacts.
     */
    private JFrame parentFrame = null;
    /**
     * Read only in setupPanel: when false the previous and next buttons are built but never added
     * to any panel, so they cannot be pressed.
     */
    private boolean showNavigation;
    /**
     * ID of the shown record, 0 after clear(). save() checks whether a row with this ID exists to
     * choose insert or update. On insert it is replaced by a new ID from IDGenerator before the
     * sub-panels save against it.
     */
    private long warehouseID;
    private JButton previous = new JButton(Images.upIcon);
    private JButton next = new JButton(Images.downIcon);
    private TextField warehouseName = new TextField(50);
    private JCheckBox reserveAccount = new JCheckBox(" Reserve account", false);
    /**
     * Shows the strings in customerNames. The selected text is turned back into an ID by
     * getCustomerID, so two customers with the same display string cannot be told apart: the first
     * match wins.
     */
    private AutoCompleteComboBox reserveCustomerName = new AutoCompleteComboBox(new Vector());
    private JCheckBox includeAllCustomers = new JCheckBox(" All customers", false);
    private JButton viewCustomer = new JButton("Customer");
    private AutoCompleteComboBox reserveParentWarehouseName = new AutoCompleteComboBox(new Vector());
    private AutoCompleteComboBox addressType = new AutoCompleteComboBox(new Vector());
    /**
     * ID of the main address row. find() reads it from tblWarehouse, save() replaces it with the
     * value address.save() returns, and the email, letter and mailshot windows receive it.
     */
    private long addressID;
    private AddressDetails address = null;
    private TextField phoneNumber = new TextField(15);
    private TextField faxNumber = new TextField(15);
    private TextField emailAddress = new TextField(25);
    private JButton sendEmail = new JButton(Images.emailIcon);
    private TextField warehouseNumber = new TextField(15);
    private TextField exciseNumber = new TextField(15);
    private TextField vatNumber = new TextField(15);
    private JCheckBox directDelivery = new JCheckBox("", false);
    private JCheckBox palletServiceAvailable = new JCheckBox("", false);
    private JCheckBox transmitOrdersToEDI = new JCheckBox("", false);
    private FormattedTextField salesOrderNumberCode = new FormattedTextField(3);
    private JCheckBox applyReserveAccountRent = new JCheckBox("", false);
    private JCheckBox storesStockAssets = new JCheckBox("", false);
    private FormattedTextField transferOrderNumberCode = new FormattedTextField(3);
    /**
     * Built in the constructor from Params.dutyStatus. Its selected index is stored as
     * DutyStatusID and restored with setSelectedIndex, so the position of each entry in that array
     * is what the stored number means; reordering the array changes the meaning of existing rows.
     */
    private AutoCompleteComboBox dutyStatus;
    private TextField LCBExciseDutyAccount = new TextField(6);
    private TextField LCBCustomsDutyAccount = new TextField(6);
    private TextField awrsRegistrationNumber = new TextField(20);
    private AutoCompleteComboBox priceList = new AutoCompleteComboBox(new Vector());
    /**
     * Volume in litres at or below which half rate is charged, as its label says. Stored as
     * HalfRateVolume and copied to child reserve warehouses by updateChildReserveAccounts.
     */
    private AmountField halfRateVolume = new AmountField(4);
    private TextField emailPurchaseOrderTo = new TextField(60);
    private TextField emailPurchaseOrderCC = new TextField(60);
    private TextField emailedPurchaseOrderDirectory = new TextField(60);
    private JButton chooseEmailedPurchaseOrderDirectory = new JButton(Images.moreIcon);
    private TextField emailSalesOrderTo = new TextField(60);
    private TextField emailSalesOrderCC = new TextField(60);
    private TextField emailedSalesOrderDirectory = new TextField(60);
    private JButton chooseEmailedSalesOrderDirectory = new JButton(Images.moreIcon);
    private TextArea notes = new TextArea(5, 5);
    /**
     * Sub-panels are created in the constructor with this panel as owner. Each receives the init,
     * clear, find, save and modified calls made by the methods of the same names here, keyed by
     * warehouseID.
     */
    private WarehouseAddresses otherAddresses;
    private WarehouseSubsidiary subsidiaries;
    private WarehouseContacts contacts;
    private ContactHistory contactHistory;
    private WarehouseRHD rhd;
    private WarehouseWeeklyStorage weeklyStorage;
    /**
     * Last manual-contact window opened. manualContact closes any earlier one before replacing it,
     * and saveDetails(Byte, Integer, Long) reads the entered values from it.
     */
    private ContactHistoryDetails manualContactDetails;
    /**
     * Task window in use. addTask sets it, saveTaskDetails reads from it, and dialogClosed(Byte,
     * Integer) sets it back to null.
     */
    private TaskDetails taskDetails;
    /**
     * True while find() runs and while clear() resets the reserve combos. The reserve customer and
     * parent warehouse listeners still record the new index but skip setCustomer and setWarehouse,
     * so loading a record does not replace its saved contacts, details and rates with the
     * customer's or parent's.
     */
    private boolean finding = false;
    /**
     * True once a row has been loaded or saved. modified() then compares the screen with the
     * stored row; while false it compares with empty defaults.
     */
    private boolean foundWarehouse = false;
    /**
     * Held as fields, unlike the add buttons, because init() enables them only when
     * Params.deleteRecordsEnabled() allows deletion.
     */
    private JButton deleteAddressButton = new JButton(Images.deleteIcon);
    private JButton deleteContactButton = new JButton(Images.deleteIcon);
    /**
     * Parallel lists: the ID at index i of customerIDs belongs to the display string at index i of
     * customerNames. getCustomers puts ID 0 with an empty name first as the blank choice, and
     * checkCustomer inserts into both at the same index so they stay aligned.
     */
    private Vector<Integer> customerIDs = new Vector<Integer>();
    private Vector<String> customerNames = new Vector<String>();
    /**
     * Same pairing for warehouses; the blank entry has ID 0, and getWarehouseID returns 0 for it,
     * so ReserveParentWarehouseID is stored as 0 when no parent is chosen.
     */
    private Vector<Integer> warehouseIDs = new Vector<Integer>();
    private Vector<String> warehouseNames = new Vector<String>();
    /**
     * Same pairing for address types, filled by getAddressTypes.
     */
    private Vector<Integer> addressTypeIDs = new Vector<Integer>();
    private Vector<String> addressTypeNames = new Vector<String>();
    /**
     * Same pairing for price lists, keyed by code rather than name.
     */
    private Vector<Integer> priceListIDs = new Vector<Integer>();
    private Vector<String> priceListCodes = new Vector<String>();
    /**
     * Last index acted on by the reserve customer listeners. The action and item listeners both
     * fire for one change; whichever runs first updates this value, so the other sees no
     * difference and setCustomer runs once.
     */
    private int currentReserveCustomerIndex = 0;
    /**
     * Same guard for the parent warehouse combo, whose action listener and editor focus-lost
     * listener can both see one change; setWarehouse runs once per new index.
     */
    private int currentReserveParentWarehouseIndex = 0;

    /**
     * Creates the sub-panels with this panel as owner and then builds the layout. No data is
     * loaded here: init() fills the lookup lists and clears the record before the panel is usable.
     */
    Warehouse(Object parentPanel, JFrame parentPanelFrame, boolean navigationFlag) {

        parent = parentPanel;
        parentFrame = parentPanelFrame;
        showNavigation = navigationFlag;
        dutyStatus = new AutoCompleteComboBox(Arrays.asList(Params.dutyStatus));
        // On the Mac look and feel the address panel is built with 24 instead of 19. The same test
        // elsewhere adds a leading space to labels and widens label grid gaps from 7 to 10 pixels.
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
            address = new AddressDetails(this, parentFrame, 24);
        }else{
            address = new AddressDetails(this, parentFrame, 19);
        }
        otherAddresses = new WarehouseAddresses(this, parentFrame);
        subsidiaries = new WarehouseSubsidiary(this, parentFrame);
        contacts = new WarehouseContacts(this, parentFrame);
        contactHistory = new ContactHistory(this, parentFrame);
        rhd = new WarehouseRHD(this, parentFrame);
        weeklyStorage = new WarehouseWeeklyStorage(this, parentFrame);
        setupPanel();

    }

    /**
     * Wires the listeners for navigation and the reserve controls, then stacks the name, customer
     * and parent warehouse rows above a tab pane of detail pages, with the contacts and history
     * tabs along the bottom.
     */
    private void setupPanel() {

        previous.setPreferredSize(new Dimension(22, 22));
        previous.setMaximumSize(new Dimension(22, 22));
        previous.setToolTipText("Previous record");
        previous.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                try {
                    // Unsaved changes are offered for saving before moving. Only YES saves; NO
                    // moves on without saving and CANCEL stays.
                    if (modified()) {
                        int option = JOptionPane.showConfirmDialog(parentFrame,
                                "Do you want to save the changes made",
                                "Save Changes",
                                JOptionPane.YES_NO_CANCEL_OPTION,
                                JOptionPane.QUESTION_MESSAGE);
                        if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
                            return;
                        }
                        if (option == JOptionPane.YES_OPTION) {
                            actionSave();
                        }
                    }
                    // Reached after NO as well as after YES. With YES, a save that throws skips
                    // the move: the catch below shows the error and the record stays on screen.
                    previousRecord();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }

            }
        });

        next.setPreferredSize(new Dimension(22, 22));
        next.setMaximumSize(new Dimension(22, 22));
        next.setToolTipText("Next record");
        next.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                try {
                    // Mirrors the previous button: the same save prompt, then nextRecord on the
                    // holding object through reflection.
                    if (modified()) {
                        int option = JOptionPane.showConfirmDialog(parentFrame,
                                "Do you want to save the changes made",
                                "Save Changes",
                                JOptionPane.YES_NO_CANCEL_OPTION,
                                JOptionPane.QUESTION_MESSAGE);
                        if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
                            return;
                        }
                        if (option == JOptionPane.YES_OPTION) {
                            actionSave();
                        }
                    }
                    nextRecord();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }

            }
        });

        reserveAccount.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                try {
                    // Ticking enables the customer, all-customers, view and parent warehouse
                    // controls and applies the reserve defaults from tblParameters. Unticking only
                    // disables those controls; their selections remain and save() still writes the
                    // selected customer and parent IDs.
                    if (reserveAccount.isSelected()) {
                        reserveCustomerName.setEnabled(true);
                        includeAllCustomers.setEnabled(true);
                        viewCustomer.setEnabled(true);
                        reserveParentWarehouseName.setEnabled(true);
                        // Overwrites the order number codes, price list, address type and address
                        // wherever tblParameters holds a value for them.
                        setReserveAccount();
                    } else {
                        reserveCustomerName.setEnabled(false);
                        includeAllCustomers.setEnabled(false);
                        viewCustomer.setEnabled(false);
                        reserveParentWarehouseName.setEnabled(false);
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }

            }
        });

        reserveCustomerName.setEditable(true);
        reserveCustomerName.setBackground(Color.white);
        reserveCustomerName.setStrict(true);
        reserveCustomerName.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                // Only a change of index counts. The index is updated even while finding, so a
                // later user choice is compared with the customer that was loaded.
                if (reserveCustomerName.getSelectedIndex() != currentReserveCustomerIndex) {
                    currentReserveCustomerIndex = reserveCustomerName.getSelectedIndex();
                    if (!finding) {
                        try {
                            setCustomer();
                        } catch (Exception ex) {
                            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        });

        // Second path to the same handler. Only SELECTED events are handled, because one change
        // also fires a DESELECTED event for the old item.
        reserveCustomerName.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent ie) {
                // The shared index check means that when the action listener has already handled
                // this change, nothing runs again here.
                if (ie.getStateChange() == ItemEvent.SELECTED) {
                    if (reserveCustomerName.getSelectedIndex() != currentReserveCustomerIndex) {
                        currentReserveCustomerIndex = reserveCustomerName.getSelectedIndex();
                        if (!finding) {
                            try {
                                setCustomer();
                            } catch (Exception ex) {
                                JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                }
            }
        });

        // Rebuilds the customer lists in getCustomers, with or without the CustomerStatusID filter
        // depending on the box.
        includeAllCustomers.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                try {
                    getCustomers();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }

            }
        });

        viewCustomer.setPreferredSize(new Dimension(80, 21));
        viewCustomer.setToolTipText("View the customer details");
        viewCustomer.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                try {
                    // The parent's save runs first; if it throws, the customer window is not
                    // opened and the error is shown instead.
                    actionSave();
                    viewCustomer();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        reserveParentWarehouseName.setEditable(true);
        reserveParentWarehouseName.setBackground(Color.white);
        reserveParentWarehouseName.setStrict(true);
        // Picking a parent warehouse copies its details and its RH&D and rent rows into this
        // record through setWarehouse.
        reserveParentWarehouseName.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                if (reserveParentWarehouseName.getSelectedIndex() != currentReserveParentWarehouseIndex) {
                    currentReserveParentWarehouseIndex = reserveParentWarehouseName.getSelectedIndex();
                    if (!finding) {
                        try {
                            setWarehouse();
                        } catch (Exception ex) {
                            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        });

        // Leaving the editor is a second trigger for the same copy. Both paths compare with
        // currentReserveParentWarehouseIndex, so setWarehouse runs once per change.
        reserveParentWarehouseName.getEditor().getEditorComponent().addFocusListener(new FocusAdapter() {

            public void focusLost(FocusEvent fe) {
                if (reserveParentWarehouseName.getSelectedIndex() != currentReserveParentWarehouseIndex) {
                    currentReserveParentWarehouseIndex = reserveParentWarehouseName.getSelectedIndex();
                    if (!finding) {
                        try {
                            setWarehouse();
                        } catch (Exception ex) {
                            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        });

        //    Text area settings
        notes.setWrapStyleWord(true);
        // Long notes wrap at word boundaries inside the scroll pane instead of scrolling sideways.
        notes.setLineWrap(true);

        //    Navigation panel    
        JPanel navigationPanel = new JPanel();
        navigationPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        navigationPanel.add(previous);
        navigationPanel.add(next);
        navigationPanel.setBorder(new EmptyBorder(0, 10, 0, 0));

        //    Row 0
        JPanel row0Panel = new JPanel();
        row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
            row0Panel.add(new JLabel(" Name:"));
        } else {
            row0Panel.add(new JLabel("Name:"));
        }
        row0Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

        //    Row 1
        JPanel row1Panel = new JPanel();
        row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row1Panel.add(warehouseName);
        row1Panel.add(new JLabel("    "));
        row1Panel.add(reserveAccount);
        // With showNavigation false the buttons never appear, so previousRecord and nextRecord are
        // never reached from this panel.
        if (showNavigation) {
            row1Panel.add(navigationPanel);
        }

        //    Row 2
        JPanel row2Panel = new JPanel();
        row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
            row2Panel.add(new JLabel(" Customer:"));
        } else {
            row2Panel.add(new JLabel("Customer:"));
        }
        row2Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

        //    Row 3
        JPanel row3Panel = new JPanel();
        row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row3Panel.add(reserveCustomerName);
        row3Panel.add(includeAllCustomers);
        row3Panel.add(new JLabel("     "));
        row3Panel.add(viewCustomer);

        //    Row 4
        JPanel row4Panel = new JPanel();
        row4Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
            row4Panel.add(new JLabel(" Parent Warehouse:"));
        } else {
            row4Panel.add(new JLabel("Parent Warehouse:"));
        }
        row4Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

        //    Row 5
        JPanel row5Panel = new JPanel();
        row5Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row5Panel.add(reserveParentWarehouseName);

        //    Title
        Box titleBox1 = Box.createVerticalBox();
        titleBox1.add(row0Panel);
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row1Panel);
        titleBox1.add(Box.createVerticalStrut(3));
        titleBox1.add(row2Panel);
        titleBox1.add(row3Panel);
        titleBox1.add(Box.createVerticalStrut(3));
        titleBox1.add(row4Panel);
        titleBox1.add(row5Panel);
        titleBox1.add(Box.createVerticalStrut(5));
        // The title box is wrapped in a left-aligned FlowLayout panel so the rows keep their
        // preferred widths instead of stretching across the window.
        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        titlePanel.add(titleBox1);

        //    Details panel
        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new BorderLayout());
        detailsPanel.add(titlePanel, BorderLayout.NORTH);

        //    Notes panel
        JPanel notesPanel = new JPanel();
        notesPanel.setLayout(new BorderLayout(0, 0));
        notesPanel.add(new JScrollPane(notes), BorderLayout.CENTER);
        notesPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        //    Warehouse tab pane
        JTabbedPane warehousePane = new JTabbedPane();
        // Tabs appear in the order added. Subsidiaries is a sub-panel added directly; the other
        // pages come from the setup methods.
        warehousePane.add("Details", setupWarehouseDetailsPanel());
        warehousePane.add("Main Address", setupDetailsPanel());
        warehousePane.add("Other Addresses", setupOtherAddressesPanel());
        warehousePane.add("Order Emails", setupEmailOrderPanel());
        warehousePane.add("Subsidiaries", subsidiaries);
        
        warehousePane.add("Notes", notesPanel);
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        topPanel.add(detailsPanel, BorderLayout.NORTH);
        topPanel.add(warehousePane, BorderLayout.CENTER);


        setLayout(new BorderLayout(0, 10));
        add(topPanel, BorderLayout.CENTER);
        // Contacts sit in SOUTH, below the tab pane, so they stay visible whichever detail tab is
        // open.
        add(setupContactsPanel(), BorderLayout.SOUTH);
        setBorder(new EmptyBorder(5, 5, 5, 5));

    }

    /**
     * Builds the Details tab: a label grid and a field grid side by side, nine rows each, so the
     * label in row n names the field in row n. Adding a field means adding to both grids at the
     * same position and raising both row counts.
     */
    private JPanel setupWarehouseDetailsPanel() {

        //    Warehouse number panel
        JPanel warehouseNumberPanel = new JPanel();
        warehouseNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
        warehouseNumberPanel.add(warehouseNumber);

        //    Excise number panel
        JPanel exciseNumberPanel = new JPanel();
        exciseNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
        exciseNumberPanel.add(exciseNumber);

        //    VAT number panel
        JPanel vatNumberPanel = new JPanel();
        vatNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
        vatNumberPanel.add(vatNumber);

        //    Direct delivery panel    
        JPanel directDeliveryPanel = new JPanel();
        directDeliveryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        directDeliveryPanel.add(directDelivery);

        //    Pallet service available panel    
        JPanel palletServiceAvailablePanel = new JPanel();
        palletServiceAvailablePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        palletServiceAvailablePanel.add(palletServiceAvailable);

        //    Transmit orders to EDI panel
        JPanel transmitOrdersToEDIPanel = new JPanel();
        transmitOrdersToEDIPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        transmitOrdersToEDIPanel.add(transmitOrdersToEDI);

        //    Sales order number code panel
        JPanel salesOrderNumberCodePanel = new JPanel();
        salesOrderNumberCodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
        salesOrderNumberCodePanel.add(salesOrderNumberCode);

        //    Apply reserve account rent panel
        JPanel applyReserveAccountRentPanel = new JPanel();
        applyReserveAccountRentPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        applyReserveAccountRentPanel.add(applyReserveAccountRent);

        //    Stores stock assets panel    
        JPanel storesStockAssetsPanel = new JPanel();
        storesStockAssetsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        storesStockAssetsPanel.add(storesStockAssets);

        //    Labels panel    
        JPanel labelsPanel = new JPanel();
        // Label rows are 10 pixels apart on the Mac look and feel and 7 elsewhere; the field grid
        // below has no gap.
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
            labelsPanel.setLayout(new GridLayout(9, 0, 0, 10));
        } else {
            labelsPanel.setLayout(new GridLayout(9, 0, 0, 7));
        }
        labelsPanel.add(new JLabel("Warehouse keeper number: "));
        labelsPanel.add(new JLabel("Excise number: "));
        labelsPanel.add(new JLabel("VAT number: "));
        labelsPanel.add(new JLabel("Direct delivery: "));
        labelsPanel.add(new JLabel("Pallet service available: "));
        labelsPanel.add(new JLabel("Transmit orders to EDI: "));
        labelsPanel.add(new JLabel("Sales order number code: "));
        labelsPanel.add(new JLabel("Apply reserve account rent: "));
        labelsPanel.add(new JLabel("Stores stock assets: "));

        //    Fields panel    
        JPanel fieldsPanel = new JPanel();
        // Fields go in exactly the order of the labels above.
        fieldsPanel.setLayout(new GridLayout(9, 0, 0, 0));
        fieldsPanel.add(warehouseNumberPanel);
        fieldsPanel.add(exciseNumberPanel);
        fieldsPanel.add(vatNumberPanel);
        fieldsPanel.add(directDeliveryPanel);
        fieldsPanel.add(palletServiceAvailablePanel);
        fieldsPanel.add(transmitOrdersToEDIPanel);        
        fieldsPanel.add(salesOrderNumberCodePanel);
        fieldsPanel.add(applyReserveAccountRentPanel);
        fieldsPanel.add(storesStockAssetsPanel);

        //    Left top panel
        JPanel leftTopPanel = new JPanel();
        leftTopPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        leftTopPanel.add(labelsPanel);
        leftTopPanel.add(fieldsPanel);        

        //    Left panel
        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BorderLayout(0, 0));
        leftPanel.add(leftTopPanel, BorderLayout.NORTH);
        // The Warehouse Transfers box sits under the checkbox grid on the left.
        leftPanel.add(setupWarehouseTransferPanel(), BorderLayout.SOUTH);

        //    Details panel
        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new BorderLayout(10, 0));
        detailsPanel.add(leftPanel, BorderLayout.WEST);
        // The RH&D / Rent box takes the remaining width in CENTER.
        detailsPanel.add(setupRHDAndRentPanel(), BorderLayout.CENTER);
        detailsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return (detailsPanel);

    }

    /**
     * Configures the duty status and price list combos and lays out six label rows against six
     * field rows under a titled border, paired the same way as on the Details tab.
     */
    private JPanel setupWarehouseTransferPanel() {

        dutyStatus.setEditable(true);
        dutyStatus.setBackground(Color.white);
        dutyStatus.setFont(dutyStatus.getFont().deriveFont(Font.PLAIN));
        dutyStatus.setStrict(true);
        // Keeps the combo's computed width but fixes its height at 20 pixels.
        dutyStatus.setPreferredSize(new Dimension((int) dutyStatus.getPreferredSize().getWidth(), 20));

        priceList.setEditable(true);
        priceList.setBackground(Color.white);
        priceList.setFont(priceList.getFont().deriveFont(Font.PLAIN));
        priceList.setStrict(true);
        
        //    Transfer order number code panel
        JPanel transferOrderNumberCodePanel = new JPanel();
        transferOrderNumberCodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
        transferOrderNumberCodePanel.add(transferOrderNumberCode);

        //    Duty status panel
        JPanel dutyStatusPanel = new JPanel();
        dutyStatusPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
        dutyStatusPanel.add(dutyStatus);

        //    EDI excise duty account panel
        JPanel LCBExciseDutyAccountPanel = new JPanel();
        LCBExciseDutyAccountPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
        LCBExciseDutyAccountPanel.add(LCBExciseDutyAccount);

        //    EDI customs duty account panel
        JPanel LCBCustomsDutyAccountPanel = new JPanel();
        LCBCustomsDutyAccountPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
        LCBCustomsDutyAccountPanel.add(LCBCustomsDutyAccount);

        //    EDI AWRS registration number panel
        JPanel awrsRegistrationNumberPanel = new JPanel();
        awrsRegistrationNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
        awrsRegistrationNumberPanel.add(awrsRegistrationNumber);

        //    Price list panel
        JPanel priceListPanel = new JPanel();
        priceListPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
        priceListPanel.add(priceList);
        
        //    Labels panel    
        JPanel labelsPanel = new JPanel();
        // Label gaps of 10 or 7 pixels are matched below by field gaps of 0 or 3, keeping the two
        // grids level on each look and feel.
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
            labelsPanel.setLayout(new GridLayout(6, 0, 0, 10));
        } else {
            labelsPanel.setLayout(new GridLayout(6, 0, 0, 7));
        }
        labelsPanel.add(new JLabel("Transfer order number code: "));
        labelsPanel.add(new JLabel("Duty status: "));
        labelsPanel.add(new JLabel("EDI excise duty account: "));
        labelsPanel.add(new JLabel("EDI customs duty account: "));
        labelsPanel.add(new JLabel("EDI AWRS registration number: "));
        labelsPanel.add(new JLabel("Price list: "));

        //    Fields panel    
        JPanel fieldsPanel = new JPanel();
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
            fieldsPanel.setLayout(new GridLayout(6, 0, 0, 0));
        } else {        
            fieldsPanel.setLayout(new GridLayout(6, 0, 0, 3));
        }
        fieldsPanel.add(transferOrderNumberCodePanel);
        fieldsPanel.add(dutyStatusPanel);
        fieldsPanel.add(LCBExciseDutyAccountPanel);
        fieldsPanel.add(LCBCustomsDutyAccountPanel);
        fieldsPanel.add(awrsRegistrationNumberPanel);
        fieldsPanel.add(priceListPanel);

        //    Panel
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.add(labelsPanel);
        panel.add(fieldsPanel);        
        // Title colour and font come from Params and are shared by every titled box in this panel.
        TitledBorder panelBorder = new TitledBorder(" Warehouse Transfers ");
        panelBorder.setTitleColor(Params.titleColour);
        panelBorder.setTitleFont(Params.titleFont);
        panel.setBorder(new CompoundBorder(panelBorder, new EmptyBorder(5, 5, 5, 5)));

        return (panel);

    }

    /**
     * Builds the Order Emails tab: two titled boxes, purchase orders above sales orders, each with
     * To, CC and a directory for saved attachments picked with a directory-only chooser.
     */
    private JPanel setupEmailOrderPanel() {

        chooseEmailedPurchaseOrderDirectory.setPreferredSize(new Dimension(22, 22));
        chooseEmailedPurchaseOrderDirectory.setToolTipText("Select a directory");
        chooseEmailedPurchaseOrderDirectory.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // A new chooser is created on each press. It starts in the working directory from
                // the user.dir property and allows one directory only.
                JFileChooser fc = new JFileChooser();
                fc.setDialogTitle("Choose Directory");
                fc.setApproveButtonMnemonic('O');
                fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fc.setMultiSelectionEnabled(false);
                if (fc.showDialog(parentFrame, "Ok") == JFileChooser.APPROVE_OPTION) {
                    // The field changes only on approval; cancelling or closing the chooser leaves
                    // the text as it was.
                    emailedPurchaseOrderDirectory.setText(fc.getSelectedFile().getPath());
                }
            }
        });

        chooseEmailedSalesOrderDirectory.setPreferredSize(new Dimension(22, 22));
        chooseEmailedSalesOrderDirectory.setToolTipText("Select a directory");
        chooseEmailedSalesOrderDirectory.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser();
                fc.setDialogTitle("Choose Directory");
                fc.setApproveButtonMnemonic('O');
                fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fc.setMultiSelectionEnabled(false);
                if (fc.showDialog(parentFrame, "Ok") == JFileChooser.APPROVE_OPTION) {
                    emailedSalesOrderDirectory.setText(fc.getSelectedFile().getPath());
                }
            }
        });
        
        //    Purchase order email to panel
        JPanel emailPurchaseOrderToPanel = new JPanel();
        emailPurchaseOrderToPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        emailPurchaseOrderToPanel.add(emailPurchaseOrderTo);

        //    Purchase order email cc panel
        JPanel emailPurchaseOrderCCPanel = new JPanel();
        emailPurchaseOrderCCPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        emailPurchaseOrderCCPanel.add(emailPurchaseOrderCC);

        //    Emailed purchase order directory panel
        JPanel emailedPurchaseOrderDirectoryPanel = new JPanel();
        emailedPurchaseOrderDirectoryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        emailedPurchaseOrderDirectoryPanel.add(emailedPurchaseOrderDirectory);
        emailedPurchaseOrderDirectoryPanel.add(new JLabel(" "));
        emailedPurchaseOrderDirectoryPanel.add(chooseEmailedPurchaseOrderDirectory);

        //    Sales order email to panel
        JPanel emailSalesOrderToPanel = new JPanel();
        emailSalesOrderToPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        emailSalesOrderToPanel.add(emailSalesOrderTo);

        //    Sales order cc panel
        JPanel emailSalesOrderCCPanel = new JPanel();
        emailSalesOrderCCPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        emailSalesOrderCCPanel.add(emailSalesOrderCC);

        //    Emailed sales order directory panel
        JPanel emailedSalesOrderDirectoryPanel = new JPanel();
        emailedSalesOrderDirectoryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        emailedSalesOrderDirectoryPanel.add(emailedSalesOrderDirectory);
        emailedSalesOrderDirectoryPanel.add(new JLabel(" "));
        emailedSalesOrderDirectoryPanel.add(chooseEmailedSalesOrderDirectory);

        //    Purchase order labels panel
        JPanel emailPurchaseOrderLabelsPanel = new JPanel();
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
            emailPurchaseOrderLabelsPanel.setLayout(new GridLayout(3, 0, 0, 10));
        } else {
            emailPurchaseOrderLabelsPanel.setLayout(new GridLayout(3, 0, 0, 7));
        }
        emailPurchaseOrderLabelsPanel.add(new JLabel("Email to: "));
        emailPurchaseOrderLabelsPanel.add(new JLabel("Email CC: "));
        emailPurchaseOrderLabelsPanel.add(new JLabel("Save attachments in: "));

        //    Purchase order fields panel    
        JPanel emailPurchaseOrderFieldsPanel = new JPanel();
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
            emailPurchaseOrderFieldsPanel.setLayout(new GridLayout(3, 0, 0, 0));
        } else {        
            emailPurchaseOrderFieldsPanel.setLayout(new GridLayout(3, 0, 0, 3));
        }
        emailPurchaseOrderFieldsPanel.add(emailPurchaseOrderToPanel);
        emailPurchaseOrderFieldsPanel.add(emailPurchaseOrderCCPanel);
        emailPurchaseOrderFieldsPanel.add(emailedPurchaseOrderDirectoryPanel);

        //    Purchase order panel
        JPanel emailPurchaseOrderPanel = new JPanel();
        emailPurchaseOrderPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        emailPurchaseOrderPanel.add(emailPurchaseOrderLabelsPanel);
        emailPurchaseOrderPanel.add(emailPurchaseOrderFieldsPanel);        
        TitledBorder emailPurchaseOrderBorder = new TitledBorder(" Purchase Orders ");
        emailPurchaseOrderBorder.setTitleColor(Params.titleColour);
        emailPurchaseOrderBorder.setTitleFont(Params.titleFont);
        emailPurchaseOrderPanel.setBorder(new CompoundBorder(emailPurchaseOrderBorder, new EmptyBorder(5, 5, 5, 5)));

        //    Sales order labels panel
        JPanel emailSalesOrderLabelsPanel = new JPanel();
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
            emailSalesOrderLabelsPanel.setLayout(new GridLayout(3, 0, 0, 10));
        } else {
            emailSalesOrderLabelsPanel.setLayout(new GridLayout(3, 0, 0, 7));
        }
        emailSalesOrderLabelsPanel.add(new JLabel("Email to: "));
        emailSalesOrderLabelsPanel.add(new JLabel("Email CC: "));
        emailSalesOrderLabelsPanel.add(new JLabel("Save attachments in: "));

        //    Sales order fields panel    
        JPanel emailSalesOrderFieldsPanel = new JPanel();
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
            emailSalesOrderFieldsPanel.setLayout(new GridLayout(3, 0, 0, 0));
        } else {
            emailSalesOrderFieldsPanel.setLayout(new GridLayout(3, 0, 0, 3));
        }
        emailSalesOrderFieldsPanel.add(emailSalesOrderToPanel);
        emailSalesOrderFieldsPanel.add(emailSalesOrderCCPanel);
        emailSalesOrderFieldsPanel.add(emailedSalesOrderDirectoryPanel);

        //    Sales order panel
        JPanel emailSalesOrderPanel = new JPanel();
        emailSalesOrderPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        emailSalesOrderPanel.add(emailSalesOrderLabelsPanel);
        emailSalesOrderPanel.add(emailSalesOrderFieldsPanel);        
        TitledBorder emailSalesOrderBorder = new TitledBorder(" Sales Orders ");
        emailSalesOrderBorder.setTitleColor(Params.titleColour);
        emailSalesOrderBorder.setTitleFont(Params.titleFont);
        emailSalesOrderPanel.setBorder(new CompoundBorder(emailSalesOrderBorder, new EmptyBorder(5, 5, 5, 5)));

        //    Email orders panel
        JPanel emailOrdersPanel = new JPanel();
        // Two rows with a 10-pixel gap keep the purchase and sales boxes the same height.
        emailOrdersPanel.setLayout(new GridLayout(2, 0, 0, 10));        
        emailOrdersPanel.add(emailPurchaseOrderPanel);
        emailOrdersPanel.add(emailSalesOrderPanel);        
        emailOrdersPanel.setBorder(new EmptyBorder(5, 5, 5, 5));        

        return (emailOrdersPanel);                

    }

    /**
     * Puts the half rate volume field above a tab pane holding the RH&D and rent sub-panels, all
     * inside one titled box.
     */
    private JPanel setupRHDAndRentPanel() {

        //    Half rate volume panel
        JPanel halfRateVolumePanel = new JPanel();     
        halfRateVolumePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
        halfRateVolumePanel.add(halfRateVolume);
        halfRateVolumePanel.add(new JLabel("Litre(s)"));
        
        //    Labels panel    
        JPanel labelsPanel = new JPanel();
        labelsPanel.setLayout(new GridLayout(1, 0, 0, 7));
        // The field is a threshold in litres: case volumes up to and including it are charged at
        // half rate, as the label reads.
        labelsPanel.add(new JLabel("Half rate charged for case volumes <=: "));

        //    Fields panel    
        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new GridLayout(1, 0, 0, 0));
        fieldsPanel.add(halfRateVolumePanel);

        //    Half rate volume top panel
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        topPanel.add(labelsPanel);
        topPanel.add(fieldsPanel);

        //    RHD and rent panes
        JTabbedPane RHDAndRentPane = new JTabbedPane();
        // The sub-panels themselves are the tab contents; setWarehouse and
        // updateChildReserveAccounts fill and copy their rows.
        RHDAndRentPane.add("RH&D", rhd);
        RHDAndRentPane.add("Rent", weeklyStorage);

        //    Panel
        JPanel panel = new JPanel();          
        panel.setLayout(new BorderLayout());
        panel.add(topPanel, BorderLayout.NORTH);
        panel.add(RHDAndRentPane, BorderLayout.CENTER);
        TitledBorder panelBorder = new TitledBorder(" RH&D / Rent ");
        panelBorder.setTitleColor(Params.titleColour);
        panelBorder.setTitleFont(Params.titleFont);
        panel.setBorder(new CompoundBorder(panelBorder, new EmptyBorder(5, 5, 5, 5)));
         
        return (panel);

    }
    
    /**
     * Builds the Main Address tab: address type, the AddressDetails panel, then telephone, fax and
     * email with a send button beside the email field.
     */
    private JPanel setupDetailsPanel() {

        addressType.setEditable(true);
        addressType.setBackground(Color.white);
        addressType.setFont(addressType.getFont().deriveFont(Font.PLAIN));
        addressType.setStrict(true);

        sendEmail.setPreferredSize(new Dimension(22, 22));
        sendEmail.setToolTipText("Send an email to the warehouse");
        sendEmail.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                try {
                		// The wait cursor is set on the button itself and reset in both the normal
                		// and error paths, so an exception does not leave it showing.
                		sendEmail.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    	// Uses whatever is in the email field now, unsaved edits included; unlike
                    	// the contact actions, no save runs first.
                    	emailWarehouse(emailAddress.getText());
                    	sendEmail.setCursor(Cursor.getDefaultCursor());
                   
                } catch (Exception ex) {
                    sendEmail.setCursor(Cursor.getDefaultCursor());
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        //    Address type panel    
        JPanel addressTypePanel = new JPanel();
        addressTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        addressTypePanel.add(new JLabel("Address type: "));
        addressTypePanel.add(addressType);

        //    Telephone number panel    
        JPanel phoneNumberPanel = new JPanel();
        phoneNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        phoneNumberPanel.add(phoneNumber);

        //    Fax number panel    
        JPanel faxNumberPanel = new JPanel();
        faxNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        faxNumberPanel.add(faxNumber);

        //    Email address panel    
        JPanel emailAddressPanel = new JPanel();
        emailAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        emailAddressPanel.add(emailAddress);
        emailAddressPanel.add(new JLabel("  "));
        emailAddressPanel.add(sendEmail);
        
        //    Warehouse address labels panel    
        JPanel warehouseLabelsPanel = new JPanel();
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
            warehouseLabelsPanel.setLayout(new GridLayout(3, 0, 0, 10));
        } else {                
            warehouseLabelsPanel.setLayout(new GridLayout(3, 0, 0, 7));
        }
        warehouseLabelsPanel.add(new JLabel("Telephone:     "));
        warehouseLabelsPanel.add(new JLabel("Fax: "));
        warehouseLabelsPanel.add(new JLabel("Email: "));

        //    Warehouse address fields panel    
        JPanel warehouseFieldsPanel = new JPanel();
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF)) {
            warehouseFieldsPanel.setLayout(new GridLayout(3, 0, 0, 0));
        } else {
            warehouseFieldsPanel.setLayout(new GridLayout(3, 0, 0, 3));
        }
        warehouseFieldsPanel.add(phoneNumberPanel);
        warehouseFieldsPanel.add(faxNumberPanel);
        warehouseFieldsPanel.add(emailAddressPanel);
        
        JPanel warehousePanel = new JPanel();
        warehousePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        warehousePanel.add(warehouseLabelsPanel);
        warehousePanel.add(warehouseFieldsPanel);        

        //    Address panel
        Box addressBox = Box.createVerticalBox();
        addressBox.add(addressTypePanel);
        addressBox.add(Box.createVerticalStrut(5));
        addressBox.add(address);
        addressBox.add(Box.createVerticalStrut(5));
        addressBox.add(warehousePanel);
        addressBox.add(Box.createVerticalStrut(5));

        //    Left panel
        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BorderLayout(0, 0));
        leftPanel.add(addressBox, BorderLayout.NORTH);
        leftPanel.setBorder(new EmptyBorder(0, 0, 0, 5));
        
        //    Details panel
        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new BorderLayout(10, 0));
        detailsPanel.add(leftPanel, BorderLayout.WEST);
        detailsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        
     return (detailsPanel);
     
    }

    /**
     * Builds the Other Addresses tab with add and delete buttons above the sub-panel. Delete
     * errors are shown in a message box.
     */
    private JPanel setupOtherAddressesPanel() {

        JButton addAddressButton = new JButton(Images.addIcon);
        addAddressButton.setMaximumSize(new Dimension(22, 22));
        addAddressButton.setPreferredSize(new Dimension(22, 22));
        addAddressButton.setToolTipText("Add record");
        addAddressButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Adding a row happens only in the sub-panel; nothing is written until save().
                otherAddresses.add();
            }
        });

        deleteAddressButton.setMaximumSize(new Dimension(22, 22));
        deleteAddressButton.setPreferredSize(new Dimension(22, 22));
        deleteAddressButton.setToolTipText("Delete record");
        deleteAddressButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    otherAddresses.delete();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
        buttonPanel.add(addAddressButton);
        buttonPanel.add(deleteAddressButton);
        buttonPanel.setBorder(new EmptyBorder(5, 5, 0, 0));

        JPanel addressDetailsPanel = new JPanel();
        addressDetailsPanel.setLayout(new BorderLayout());
        addressDetailsPanel.add(buttonPanel, BorderLayout.NORTH);
        addressDetailsPanel.add(otherAddresses, BorderLayout.CENTER);

        return (addressDetailsPanel);

    }

    /**
     * Builds the contact buttons and the Contacts and History tabs. Every action button follows
     * one pattern: wait cursor on the button, call the method, reset the cursor in both paths,
     * show any exception message.
     */
    private JPanel setupContactsPanel() {

        JButton addContactButton = new JButton(Images.addIcon);
        addContactButton.setMaximumSize(new Dimension(22, 22));
        addContactButton.setPreferredSize(new Dimension(22, 22));
        addContactButton.setToolTipText("Add record");
        addContactButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                contacts.add();
            }
        });

        deleteContactButton.setMaximumSize(new Dimension(22, 22));
        deleteContactButton.setPreferredSize(new Dimension(22, 22));
        deleteContactButton.setToolTipText("Delete record");
        deleteContactButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    contacts.delete();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // Each contact action method called below begins with the parent's save, so pressing one
        // can write the whole record before the action itself happens.
        JButton emailContact = new JButton("Email");
        emailContact.setFont(emailContact.getFont().deriveFont(11f));
        emailContact.setPreferredSize(new Dimension(60, 20));
        emailContact.setToolTipText("Email the contact");
        emailContact.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    emailContact.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    emailContact();
                    emailContact.setCursor(Cursor.getDefaultCursor());
                } catch (Exception ex) {
                    emailContact.setCursor(Cursor.getDefaultCursor());
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JButton contactLetter = new JButton("Letter");
        contactLetter.setFont(contactLetter.getFont().deriveFont(11f));
        contactLetter.setPreferredSize(new Dimension(60, 20));
        contactLetter.setToolTipText("Write a letter to the contact");
        contactLetter.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    contactLetter.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    contactLetter();
                    contactLetter.setCursor(Cursor.getDefaultCursor());
                } catch (Exception ex) {
                    contactLetter.setCursor(Cursor.getDefaultCursor());
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JButton addressLabel = new JButton("Label");
        addressLabel.setFont(addressLabel.getFont().deriveFont(11f));
        addressLabel.setPreferredSize(new Dimension(60, 20));
        addressLabel.setToolTipText("Create an address label for the contact");
        addressLabel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    addressLabel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    contactAddressLabel();
                    addressLabel.setCursor(Cursor.getDefaultCursor());
                } catch (Exception ex) {
                    addressLabel.setCursor(Cursor.getDefaultCursor());
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JButton manualContact = new JButton("Contact");
        manualContact.setFont(manualContact.getFont().deriveFont(11f));
        manualContact.setPreferredSize(new Dimension(62, 20));
        manualContact.setToolTipText("Record a manual contact");
        manualContact.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    manualContact.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    manualContact();
                    manualContact.setCursor(Cursor.getDefaultCursor());
                } catch (Exception ex) {
                    manualContact.setCursor(Cursor.getDefaultCursor());
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JButton importEmails = new JButton("Import Emails ...");
        importEmails.setFont(importEmails.getFont().deriveFont(11f));
        importEmails.setMaximumSize(new Dimension(90, 20));
        importEmails.setPreferredSize(new Dimension(90, 20));
        importEmails.setToolTipText("Import emails");
        importEmails.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    importEmails.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    importEmails();
                    importEmails.setCursor(Cursor.getDefaultCursor());
                } catch (Exception ex) {
                    importEmails.setCursor(Cursor.getDefaultCursor());
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JButton addTask = new JButton("Task");
        addTask.setFont(addTask.getFont().deriveFont(11f));
        addTask.setPreferredSize(new Dimension(60, 20));
        addTask.setToolTipText("Create a new task for the contact");
        addTask.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    addTask.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    addTask();
                    addTask.setCursor(Cursor.getDefaultCursor());
                } catch (Exception ex) {
                    addTask.setCursor(Cursor.getDefaultCursor());
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JButton addToOutlookContacts = new JButton("Outlook");
        addToOutlookContacts.setFont(addToOutlookContacts.getFont().deriveFont(11f));
        addToOutlookContacts.setPreferredSize(new Dimension(60, 20));
        addToOutlookContacts.setToolTipText("Create an Outlook contact for the contact");
        addToOutlookContacts.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    addToOutlookContacts.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    addToOutlookContacts();
                    addToOutlookContacts.setCursor(Cursor.getDefaultCursor());
                } catch (Exception ex) {
                    addToOutlookContacts.setCursor(Cursor.getDefaultCursor());
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // Button order in the bar follows the add order here; the Outlook button is added last and
        // only on Windows.
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
        buttonPanel.add(addContactButton);
        buttonPanel.add(deleteContactButton);
        buttonPanel.add(new JLabel("  "));
        buttonPanel.add(emailContact);
        buttonPanel.add(contactLetter);
        buttonPanel.add(addressLabel);
        buttonPanel.add(manualContact);
        buttonPanel.add(importEmails);
        buttonPanel.add(addTask);
        // The button that creates mail client contacts is added only when opSystem is OS_WINDOWS. Elsewhere
        // the handler is never reachable.
        if (Params.opSystem == Params.OS_WINDOWS) {
            buttonPanel.add(addToOutlookContacts);
        }
        buttonPanel.setBorder(new EmptyBorder(5, 5, 0, 0));

        JPanel contactDetailsPanel = new JPanel();
        contactDetailsPanel.setLayout(new BorderLayout());
        contactDetailsPanel.add(buttonPanel, BorderLayout.NORTH);
        contactDetailsPanel.add(contacts, BorderLayout.CENTER);

        JTabbedPane contactsPane = new JTabbedPane();
        contactsPane.add("Contacts", contactDetailsPanel);
        contactsPane.add("History", contactHistory);

        JPanel contactsPanel = new JPanel();
        contactsPanel.setLayout(new BorderLayout());
        // The tab pane is in WEST with an empty panel in CENTER, so it keeps its preferred width
        // instead of stretching.
        contactsPanel.add(contactsPane, BorderLayout.WEST);
        contactsPanel.add(new JPanel(), BorderLayout.CENTER);

        return (contactsPanel);

    }

    /**
     * Looks up the display name for an ID in the parallel lists and returns null when that ID is
     * not loaded; find() passes that null on to setSelectedItem.
     */
    private String getCustomerName(int customerID) {

        String customerName = null;
        int i = customerIDs.indexOf(customerID);
        if (i >= 0) {
            customerName = customerNames.elementAt(i);
        }
        return (customerName);

    }

    /**
     * Reverse lookup by display text. Null, unknown text and the blank entry all give 0, which
     * save() then stores as ReserveCustomerID. With two equal names the first one's ID is
     * returned, because indexOf stops at the first match.
     */
    private int getCustomerID(String customerName) {

        Integer customerID = new Integer(0);
        int i = customerNames.indexOf(customerName);
        if (i >= 0) {
            customerID = customerIDs.elementAt(i);
        }
        return (customerID);

    }

    private void getCustomers() throws Exception {

        int customerID;
        String customerName;

        customerIDs.removeAllElements();
        customerNames.removeAllElements();
        // The blank entry is added before the query, so it stays first even when the query returns
        // nothing or fails.
        customerIDs.addElement(new Integer(0));
        customerNames.addElement("");

        String addressLine1;
        String addressLine2;
        String addressLine3;
        String addressTown;
        String addressCounty;
        String addressPostcode;
        String addressCountry;

        String query = " select tblCustomer.ID,";
        query = query + "\t tblCustomer.TradingName,";
        query = query + "        tblAddress.Line1,";
        query = query + "        tblAddress.Line2,";
        query = query + "        tblAddress.Line3,";
        query = query + "        tblAddress.Town,";
        query = query + "        tblAddress.County,";
        query = query + "        tblAddress.Postcode,";
        query = query + "        tblAddress.Country";
        // The left join keeps customers with no address row; their address parts reach
        // Params.getCustomerName as null.
        query = query + " from   tblCustomer left join tblAddress on";
        query = query + "     tblAddress.ID = tblCustomer.AddressID";

        // The filter is added only when All customers is unticked, so ticking it lists every
        // status.
        if (!includeAllCustomers.isSelected()) {
            query = query + " where  tblCustomer.CustomerStatusID != 3";
        }

        query = query + " order by tblCustomer.TradingName";

        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {

                customerID = resultSet.getInt(1);
                customerName = resultSet.getString(2);
                addressLine1 = resultSet.getString(3);
                addressLine2 = resultSet.getString(4);
                addressLine3 = resultSet.getString(5);
                addressTown = resultSet.getString(6);
                addressCounty = resultSet.getString(7);
                addressPostcode = resultSet.getString(8);
                addressCountry = resultSet.getString(9);

                // Rows with no trading name are skipped, so their IDs never appear in the lists
                // and cannot be selected.
                if (customerName != null) {
                    customerName = Params.getCustomerName(customerName.trim(), addressLine1, addressTown, addressPostcode);
                    customerIDs.addElement(new Integer(customerID));
                    customerNames.addElement(customerName);
                }

            }
            resultSet.close();

        } catch (SQLException ex) {
            // SQL errors are rethrown as plain exceptions whose message carries the SQL state and
            // vendor error code; every database block in this class wraps them the same way.
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        }

        // The combo gets the rebuilt name list; its width is then fixed at 700 pixels to fit long
        // display strings.
        reserveCustomerName.setDataList(customerNames);
        reserveCustomerName.setPreferredSize(new Dimension(700, 20));

    }

    //    Adds the customer to the lists if it is not already there
    private void checkCustomer(int customerID, String customerName) {

        // Nothing is added when the name already maps to this ID. find() calls this for the stored
        // reserve customer, so a customer left out by the status filter is still put in the lists
        // and can be shown as selected.
        if ((customerID != 0) && (getCustomerID(customerName) == customerID)) {
            return;
        }

        // The new entry goes before the first name that sorts after it, ignoring case. Example:
        // with "", "Alpha", "Delta", inserting "Charlie" is greater than "" and "ALPHA" and less
        // than "DELTA", so idx is 2 and the list becomes "", "Alpha", "Charlie", "Delta".
        int idx = 0;
        for (int i = 0; i < customerNames.size(); i++) {
            String name = customerNames.elementAt(i);
            if (customerName.toUpperCase().compareTo(name.toUpperCase()) < 0) {
                idx = i;
                break;
            }
        }

        // Both lists get the insert at the same index so they stay aligned, then the combo is
        // given the updated name list.
        customerIDs.insertElementAt(new Integer(customerID), idx);
        customerNames.insertElementAt(customerName, idx);
        reserveCustomerName.setDataList(customerNames);

    }

    /**
     * Same lookup as getCustomerName, over the warehouse lists; null when the ID is not loaded.
     */
    private String getWarehouseName(int warehouseID) {

        String warehouseName = null;
        int i = warehouseIDs.indexOf(warehouseID);
        if (i >= 0) {
            warehouseName = warehouseNames.elementAt(i);
        }
        return (warehouseName);
    }

    /**
     * Same reverse lookup as getCustomerID; 0 for null, the blank entry or unknown text.
     */
    private int getWarehouseID(String warehouseName) {

        Integer warehouseID = new Integer(0);
        int i = warehouseNames.indexOf(warehouseName);
        if (i >= 0) {
            warehouseID = warehouseIDs.elementAt(i);
        }
        return (warehouseID);
    }

    /**
     * Lists every warehouse by name, ID 0 with an empty name first. No row is filtered out, so the
     * shown warehouse itself is among the choices for parent.
     */
    private void getWarehouses() throws Exception {

        int warehouseID;
        String warehouseName;

        warehouseIDs.removeAllElements();
        warehouseNames.removeAllElements();
        warehouseIDs.addElement(new Integer(0));
        warehouseNames.addElement("");

        String query = " select ID,";
        query = query + "\t Name from";
        query = query + "\t tblWarehouse order by Name";

        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {

                warehouseID = resultSet.getInt(1);
                warehouseName = resultSet.getString(2);
                // Unlike customers, a row with a null name is kept as a null entry, so IDs and
                // names still line up.
                if (warehouseName != null) {
                    warehouseName = warehouseName.trim();
                }
                warehouseIDs.addElement(new Integer(warehouseID));
                warehouseNames.addElement(warehouseName);

            }
            resultSet.close();

        } catch (SQLException ex) {
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        }

        // Width is fixed at 300 pixels, height 20.
        reserveParentWarehouseName.setDataList(warehouseNames);
        reserveParentWarehouseName.setPreferredSize(new Dimension(300, 20));

    }

    private String getAddressTypeName(int addressTypeID) {

        String addressTypeName = null;
        int i = addressTypeIDs.indexOf(addressTypeID);
        if (i >= 0) {
            addressTypeName = addressTypeNames.elementAt(i);
        }
        return (addressTypeName);

    }

    private int getAddressTypeID(String addressTypeName) {

        Integer addressTypeID = new Integer(0);
        int i = addressTypeNames.indexOf(addressTypeName);
        if (i >= 0) {
            addressTypeID = addressTypeIDs.elementAt(i);
        }
        return (addressTypeID);

    }

    /**
     * Same pattern for address types from tblAddressType, blank entry first, null names kept as
     * null entries.
     */
    private void getAddressTypes() throws Exception {

        int addressTypeID;
        String addressTypeName;

        addressTypeIDs.removeAllElements();
        addressTypeNames.removeAllElements();
        addressTypeIDs.addElement(new Integer(0));
        addressTypeNames.addElement("");

        String query = " select ID,";
        query = query + "\t Name from";
        query = query + "\t tblAddressType order by Name";

        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {

                addressTypeID = resultSet.getInt(1);
                addressTypeName = resultSet.getString(2);
                if (addressTypeName != null) {
                    addressTypeName = addressTypeName.trim();
                }
                addressTypeIDs.addElement(new Integer(addressTypeID));
                addressTypeNames.addElement(addressTypeName);

            }
            resultSet.close();

        } catch (SQLException ex) {
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        }

        addressType.setDataList(addressTypeNames);

        // The preferred width is kept at no less than 100 pixels: a computed 80 becomes 100, a
        // computed 140 stays 140. The height is fixed at 20.
        int width = (int) addressType.getPreferredSize().getWidth();
        if (width < 100) {
            width = 100;
        }
        addressType.setPreferredSize(new Dimension(width, 20));        

    }

    /**
     * Reverse lookup by code; 0 for the blank entry or an unknown code.
     */
    private int getPriceListID(String priceListCode) {

        Integer priceListID = new Integer(0);
        int i = priceListCodes.indexOf(priceListCode);
        if (i >= 0) {
            priceListID = priceListIDs.elementAt(i);
        }
        return (priceListID);

    }

    /**
     * Unlike the other name lookups this returns the empty string, not null, when the ID is not
     * loaded, so setSelectedItem is then given the blank entry's text.
     */
    private String getPriceListCode(int priceListID) {

        String priceListCode = "";
        int i = priceListIDs.indexOf(priceListID);
        if (i >= 0) {
            priceListCode = priceListCodes.elementAt(i);
        }
        return (priceListCode);

    }

    /**
     * Loads price list codes in code order, blank entry first, with a minimum combo width of 150
     * pixels.
     */
    private void getPriceLists() throws Exception {

        int priceListID;
        String priceListCode;

        priceListIDs.removeAllElements();
        priceListCodes.removeAllElements();
        priceListIDs.addElement(new Integer(0));
        priceListCodes.addElement("");

        String query = " select ID,";
        query = query + "\t Code from";
        query = query + "\t tblPriceList order by Code";

        try {

            // This query runs on the db_statement2 handle rather than db_statement.
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);
            while (resultSet.next()) {

                priceListID = resultSet.getInt(1);
                priceListCode = resultSet.getString(2);
                if (priceListCode != null) {
                    priceListCode = priceListCode.trim();
                }
                priceListIDs.addElement(new Integer(priceListID));
                priceListCodes.addElement(priceListCode);

            }
            resultSet.close();

        } catch (SQLException ex) {
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        }

        priceList.setDataList(priceListCodes);

        // Example: a computed width of 90 becomes 150; 200 stays 200.
        int width = (int) priceList.getPreferredSize().getWidth();
        if (width < 150) {
            width = 150;
        }
        priceList.setPreferredSize(new Dimension(width, 20));
        
    }
    
    /**
     * Reads the reserve-account defaults from the tblParameters row with ID 1 and applies each
     * that is set: sales and transfer order number codes when non-empty, price list and address
     * type when their IDs are non-zero, and the address when its ID is non-zero. When the row is
     * missing, nothing on screen changes.
     */
    private void setReserveAccount() throws Exception {

        String line1;
        String line2;
        String line3;
        String town;
        String county;
        String postcode;
        String country;

        String reserveSONumberCode = "";
        String reserveTONumberCode = "";
        int reservePriceListID = 0;
        int reserveAddressTypeID = 0;
        long reserveAddressID = 0;

        String query = " select ReserveSONumberCode,";
        query = query + "\t ReserveTONumberCode,";
        query = query + "\t ReservePriceListID,";
        query = query + "\t ReserveAddressTypeID,";
        query = query + "\t ReserveAddressID";
        query = query + " from   tblParameters";
        query = query + " where  ID = 1";

        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            // Only the first row is read; the query selects by ID = 1.
            if (resultSet.next()) {
                reserveSONumberCode = resultSet.getString(1);
                reserveTONumberCode = resultSet.getString(2);
                reservePriceListID = resultSet.getInt(3);
                reserveAddressTypeID = resultSet.getInt(4);
                reserveAddressID = resultSet.getLong(5);
            }
            resultSet.close();

        } catch (SQLException ex) {
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        }

        // A null or empty code leaves the field as it is instead of blanking it.
        if ((reserveSONumberCode != null) && (!reserveSONumberCode.equals(""))) {
            salesOrderNumberCode.setText(reserveSONumberCode.trim());
        }

        if ((reserveTONumberCode != null) && (!reserveTONumberCode.equals(""))) {
            transferOrderNumberCode.setText(reserveTONumberCode.trim());
        }

        // Selected by code through getPriceListCode, so an ID not in the loaded list selects the
        // blank entry.
        if (reservePriceListID != 0) {
            priceList.setSelectedItem(getPriceListCode(reservePriceListID));
        }

        if (reserveAddressTypeID != 0) {
            addressType.setSelectedItem(getAddressTypeName(reserveAddressTypeID));
        }
        
        // The default address is read by ID from tblAddress and copied into the address panel;
        // only the panel's contents change here, not the addressID field.
        if (reserveAddressID != 0) {

            query = " select Line1,";
            query = query + "        Line2,";
            query = query + "        Line3,";
            query = query + "        Town,";
            query = query + "        County,";
            query = query + "        Postcode,";
            query = query + "        Country";
            query = query + " from   tblAddress";
            query = query + " where  ID = " + reserveAddressID;

            try {

                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {

                    line1 = resultSet.getString(1);
                    line2 = resultSet.getString(2);
                    line3 = resultSet.getString(3);
                    town = resultSet.getString(4);
                    county = resultSet.getString(5);
                    postcode = resultSet.getString(6);
                    country = resultSet.getString(7);

                    // Null columns become empty strings, so the Address built from this path holds
                    // no null parts.
                    if (line1 != null) {
                        line1 = line1.trim();
                    } else {
                        line1 = "";
                    }
                    if (line2 != null) {
                        line2 = line2.trim();
                    } else {
                        line2 = "";
                    }
                    if (line3 != null) {
                        line3 = line3.trim();
                    } else {
                        line3 = "";
                    }
                    if (town != null) {
                        town = town.trim();
                    } else {
                        town = "";
                    }
                    if (county != null) {
                        county = county.trim();
                    } else {
                        county = "";
                    }
                    if (postcode != null) {
                        postcode = postcode.trim();
                    } else {
                        postcode = "";
                    }
                    if (country != null) {
                        country = country.trim();
                    } else {
                        country = "";
                    }

                    // Replaces whatever address the panel showed.
                    address.setAddress(new Address(line1, line2, line3, town, county, postcode, country));

                }
                resultSet.close();

            } catch (SQLException ex) {
                throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
            }
        
        
        }
        
    }

    /**
     * Opens a new message to the given address list. With Params.useOutlookEmail set it tries the
     * shared Outlook connection; reading the current user's name is part of that attempt, and any
     * exception switches to EmailParameterDialog instead. Subject and message start empty on both
     * paths.
     */
    private void emailWarehouse(String emailToList) throws Exception {

    	  String emailFromName = "";
          String emailFromList = "";
          String emailSubject = "";
          String emailMessage = "";
          int importanceType = Params.emailImportanceType_NORMAL;
    
      
    	try {

            boolean useOutlook = true;

            // With the setting off, the dialog is used directly and no connection is created.
            if (Params.useOutlookEmail) {

                try {

                    // Params.outlookApplication is created on first use and shared; the other mail
                    // and contact methods here reuse the same object.
                    if (Params.outlookApplication == null) {
                        Params.outlookApplication = new Outlook();
                    }

                    emailFromName = Params.outlookApplication.getCurrentUser().getName();
                    emailFromList = Params.outlookApplication.getCurrentUser().getName();

                } catch (Exception ex) {
                    useOutlook = false;
                }

            } else {
                useOutlook = false;
            }

            if (useOutlook) {
                // Passes null for CC, BCC and account, the empty subject and message, and normal
                // importance.
                SendEmail.sendOutlookMsg(emailToList, null, null, emailSubject, emailMessage, importanceType, null, true);
            } else {
                // The dialog receives this panel and the To list; useOutlook is false on this
                // branch.
                EmailParameterDialog email = new EmailParameterDialog(this, useOutlook);                
                email.setToList(emailToList);
                email.setSubject(emailSubject);
                email.setMessage(emailMessage);
                email.getParameters();
            }

        } catch (Exception e) {
            throw (e);
        }

    }
    
    /**
     * Saves through the parent, then emails either several selected contacts or one. Nothing
     * happens when the contact table is empty. Several selected open a Mailshot in mode 0; one
     * selected opens an EmailParameterDialog prefilled with sender, recipient and greeting, tagged
     * with the warehouse, contact and address IDs.
     */
    private void emailContact() throws Exception {

        actionSave();

        // Checked after the save, so the count reflects the contacts as they now stand.
        if (contacts.getNumberOfContacts() == 0) {
            return;
        }

        // The multiple branch is taken only for more than one selected contact; exactly one or
        // none goes to the single-contact branch.
        if (contacts.getNumberOfSelectedContacts() > 1) {

            byte mode = 0;

            // From here this local String shadows the address field, which is why the panel is
            // reached through this.address.
            String address = Params.formatAddress(this.address.getAddress());
            String contactAddress = "";
            // The warehouse name, when present, goes on its own line above the formatted address:
            // a name "North Store" gives "North Store\n" followed by the address text.
            if (!warehouseName.getText().equals("")) {
                contactAddress = warehouseName.getText() + "\n" + address;
            } else {
                contactAddress = address;
            }

            // The contact details are taken with the same mode value that Mailshot receives.
            Vector<Vector<Object>> contactDetails = contacts.getSelectedContactDetails(mode, contactAddress);
            new Mailshot(this, parentFrame, mode, Params.entity_WAREHOUSE, warehouseID, addressID, contactDetails);

        } else {

            long contactID = contacts.getSelectedContactID();
            // A zero ID means no single contact is selected, so nothing opens.
            if (contactID == 0) {
                return;
            }

            boolean useOutlook = true;
            
            String emailName = "";
            String emailAddress = "";

            // With Outlook configured, both sender values take the current user's name; otherwise
            // they come from the tblUserEmail row for Params.userID.
            if (Params.useOutlookEmail) {

                try {

                    if (Params.outlookApplication == null) {
                        Params.outlookApplication = new Outlook();
                    }

                    emailName = Params.outlookApplication.getCurrentUser().getName();
                    emailAddress = Params.outlookApplication.getCurrentUser().getName();

                } catch (Exception ex) {
                    // A connection failure is printed and the dialog then opens with useOutlook
                    // false instead of stopping.
                    ex.printStackTrace();
                    useOutlook = false;
                }

            } else {
                useOutlook = false;
                // useOutlook is set false before the lookup, so the dialog sends through the SMTP
                // path with these values.
                String query = " select SMTPEmailName,";
                query = query + "        SMTPEmailAddress";
                query = query + " from   tblUserEmail";
                query = query + " where  UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'";
                // SQL errors here are swallowed, leaving sender name and address empty rather than
                // stopping the email.
                try {
                    ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                    if (resultSet.next()) {
                        emailName = resultSet.getString(1);
                        emailAddress = resultSet.getString(2);
                        if (emailName != null) {
                            emailName = emailName.trim();
                        }
                        if (emailAddress != null) {
                            emailAddress = emailAddress.trim();
                        }
                    }
                    resultSet.close();
                } catch (SQLException e) {
                }
            }

            String emailMessage = "";
            // The message starts "Hi " plus the forenames only when they are non-empty; otherwise
            // it is blank.
            if (contacts.getSelectedContactForenames() != null && !contacts.getSelectedContactForenames().equals("")) {
                emailMessage = "Hi " + contacts.getSelectedContactForenames();
            }

            // The parent type and IDs set here tie the sent message to this warehouse and contact.
            EmailParameterDialog emailParameterDialog = new EmailParameterDialog(this, useOutlook);
            emailParameterDialog.setParentType(Params.entity_WAREHOUSE);
            emailParameterDialog.setParentID(warehouseID);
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
     * Same single-or-several split as emailContact, with Mailshot mode 1 for several contacts. For
     * one contact it builds the start of an HTML letter: name and warehouse, address, today's
     * date, an optional salutation and an empty paragraph, and hands it to LetterDialog with the
     * record, contact and address IDs.
     */
    private void contactLetter() throws Exception {

        actionSave();

        if (contacts.getNumberOfContacts() == 0) {
            return;
        }

        // Only more than one selection takes the mailshot path; a single selection writes one
        // letter.
        if (contacts.getNumberOfSelectedContacts() > 1) {

            byte mode = 1;

            String address = Params.formatAddress(this.address.getAddress());
            String contactAddress = "";
            if (!warehouseName.getText().equals("")) {
                contactAddress = warehouseName.getText() + "\n" + address;
            } else {
                contactAddress = address;
            }

            Vector<Vector<Object>> contactDetails = contacts.getSelectedContactDetails(mode, contactAddress);
            new Mailshot(this, parentFrame, mode, Params.entity_WAREHOUSE, warehouseID, addressID, contactDetails);

        } else {

            long contactID = contacts.getSelectedContactID();
            if (contactID == 0) {
                return;
            }

            // Taken from the address panel as it stands, which the parent's save has just stored.
            Address add = this.address.getAddress();
            String line1 = add.getLine1();
            String line2 = add.getLine2();
            String line3 = add.getLine3();
            String town = add.getTown();
            String county = add.getCounty();
            String postcode = add.getPostcode();
            String country = add.getCountry();

            if ((line1 != null) && (!line1.trim().equals(""))) {
                line1 = line1.trim();
            }
            if ((line2 != null) && (!line2.trim().equals(""))) {
                line2 = "<br>" + line2.trim();
            }
            if ((line3 != null) && (!line3.trim().equals(""))) {
                line3 = "<br>" + line3.trim();
            }
            if ((town != null) && (!town.trim().equals(""))) {
                town = "<br>" + town.trim();
            }
            if ((county != null) && (!county.trim().equals(""))) {
                county = "<br>" + county.trim();
            }
            if ((postcode != null) && (!postcode.trim().equals(""))) {
                postcode = "<br>" + postcode.trim();
            }
            if ((country != null) && (!country.trim().equals(""))) {
                country = "<br>" + country.trim();
            }

            // Params.formatName builds the name from salutation, forenames and surname of the
            // selected contact.
            String contactName = Params.formatName(contacts.getSelectedContactSalutation(), contacts.getSelectedContactForenames(),
                    contacts.getSelectedContactSurname());
            String contactAddress = Params.formatAddress(line1, line2, line3, town, county,
                    postcode, country);

            // The warehouse name follows the contact name after a break, or stands alone when the
            // contact name is empty.
            if (!warehouseName.getText().equals("")) {
                if (!contactName.equals("")) {
                    contactName += "<br>";
                }
                contactName += warehouseName.getText();
            }

            String today = "";
            // Pattern dd MMMM yyyy: two-digit day, full month name and four-digit year in the
            // default locale, taken from Params.getCurrentDate().
            SimpleDateFormat todayFormat = new SimpleDateFormat("dd MMMM yyyy");
            today = todayFormat.format(Params.getCurrentDate().getTime());

            String salutation = "";
            // Salutation and surname together win, giving "Dear " plus both; forenames alone are
            // the fallback; with neither, no greeting paragraph is added.
            if ((contacts.getSelectedContactSalutation() != null) && (!contacts.getSelectedContactSalutation().equals("")) &&
                    (contacts.getSelectedContactSurname() != null) && (!contacts.getSelectedContactSurname().equals(""))) {
                salutation = "Dear " + contacts.getSelectedContactSalutation() + " " + contacts.getSelectedContactSurname();
            } else if ((contacts.getSelectedContactForenames() != null) && (!contacts.getSelectedContactForenames().equals(""))) {
                salutation = "Dear " + contacts.getSelectedContactForenames();
            }            
            // Layout: name block and address in one paragraph, then the date, then the greeting if
            // any, then an empty paragraph where the body starts.
            String letterText = "<p>" + contactName + "<br>" + contactAddress + "</p><p>" + today + "</p>";
            if (!salutation.equals("")) {
                letterText += "<p>" + salutation + "</p>";
            }
            letterText += "<p></p>";
            
            // letterCreated is the public method that records a finished letter in the contact's
            // history.
            LetterDialog letter = new LetterDialog(this);
            letter.setParentType(Params.entity_WAREHOUSE);
            letter.setParentID(warehouseID);
            letter.setContactID(contactID);
            letter.setAddressID(addressID);
            letter.setMessage(letterText);            
            letter.createLetter();

        }

    }

    /**
     * Builds plain-text address labels: contact name, warehouse name, then the main address,
     * separated by newlines. Stops when there are no contacts or no main address. Several selected
     * contacts give one label each in a Vector; otherwise a single label string is used.
     */
    private void contactAddressLabel() throws Exception {

        actionSave();

        if (contacts.getNumberOfContacts() == 0) {
            return;
        }

        Address add = this.address.getAddress();
        // Checked after the save, so a record with no address gives no label.
        if (add == null) {
            return;
        }

        String contactName = "";
        String address = "";

        String line1 = add.getLine1();
        String line2 = add.getLine2();
        String line3 = add.getLine3();
        String town = add.getTown();
        String county = add.getCounty();
        String postcode = add.getPostcode();
        String country = add.getCountry();

        if ((line1 != null) && (!line1.equals(""))) {
            line1 = line1.trim();
        }
        if ((line2 != null) && (!line2.equals(""))) {
            line2 = "\n" + line2.trim();
        }
        if ((line3 != null) && (!line3.equals(""))) {
            line3 = "\n" + line3.trim();
        }
        if ((town != null) && (!town.equals(""))) {
            town = "\n" + town.trim();
        }
        if ((county != null) && (!county.equals(""))) {
            county = "\n" + county.trim();
        }
        if ((postcode != null) && (!postcode.equals(""))) {
            postcode = "\n" + postcode.trim();
        }
        if ((country != null) && (!country.equals(""))) {
            country = "\n" + country.trim();
        }
        address = Params.formatAddress(line1, line2, line3, town, county, postcode, country);

        // More than one selected contact gives one label per contact; otherwise the single
        // selected contact is used.
        if (contacts.getNumberOfSelectedContacts() > 1) {

            // Names come already formatted from the contacts panel; each label adds the warehouse
            // name on the next line when it is set.
            Vector<String> contactNames = contacts.getSelectedContactNames();
            Vector<String> labelDetails = new Vector<String>();

            for (int i = 0; i < contactNames.size(); i++) {

                contactName = contactNames.elementAt(i);
                if (!warehouseName.getText().equals("")) {
                    if (!contactName.equals("")) {
                        contactName += "\n";
                    }
                    contactName += warehouseName.getText();
                }

                labelDetails.addElement(contactName + "\n" + address);
            }

            try {
                new AddressLabel(parentFrame, labelDetails);
            } catch (Exception ex) {
                throw (ex);
            }

        } else {

            // The single label uses formatName, as the letter does, with the warehouse name on the
            // line below.
            contactName = Params.formatName(contacts.getSelectedContactSalutation(), contacts.getSelectedContactForenames(),
                    contacts.getSelectedContactSurname());

            if (!warehouseName.getText().equals("")) {
                if (!contactName.equals("")) {
                    contactName += "\n";
                }
                contactName += warehouseName.getText();
            }

            try {
                new AddressLabel(parentFrame, contactName + "\n" + address);
            } catch (Exception ex) {
                throw (ex);
            }

        }

    }

    /**
     * Opens a manual contact-history window for the selected contact, closing any earlier one so
     * only one is tracked in manualContactDetails. saveDetails(Byte, Integer, Long) later reads
     * its values. The contact's email address goes in too; a zero contact ID opens nothing.
     */
    private void manualContact() throws Exception {

        actionSave();

        long contactID = contacts.getSelectedContactID();
        String contactEmailAddress = contacts.getSelectedContactEmailAddress();

        if (contactID == 0) {
            return;
        }

        // Closing the earlier window first keeps manualContactDetails pointing at the window whose
        // values saveDetails will read.
        if (manualContactDetails != null) {
            manualContactDetails.close();
        }

        manualContactDetails = new ContactHistoryDetails(this, parentFrame, contactID, (byte) 1, 0, contactEmailAddress);
        manualContactDetails.addDetails();

    }

    /**
     * Saves through the parent, then passes the selected contact's ID and email address to the
     * history panel's importEmails; a zero ID does nothing.
     */
    private void importEmails() throws Exception {

        actionSave();

        long contactID = contacts.getSelectedContactID();
        String contactEmailAddress = contacts.getSelectedContactEmailAddress();

        if (contactID == 0) {
            return;
        }

        // The history panel does the import; this panel only chooses the contact.
        contactHistory.importEmails(contactID, contactEmailAddress);

    }

    /**
     * Saves through the parent, then opens a TaskDetails window for the selected contact showing
     * its formatted name. saveDetails(Byte, Integer) stores the task and dialogClosed(Byte,
     * Integer) forgets the window.
     */
    private void addTask() throws Exception {

        actionSave();

        long contactID = contacts.getSelectedContactID();
        if (contactID == 0) {
            return;
        }
        
        String contactName = Params.formatName(contacts.getSelectedContactSalutation(), contacts.getSelectedContactForenames(),
                                               contacts.getSelectedContactSurname());

        // Any open task window is closed first, so only one is tracked in taskDetails.
        if (taskDetails != null) {
            taskDetails.close();
        }

        taskDetails = new TaskDetails(this, (byte) 1, 0, parentFrame, true);        
        taskDetails.addDetails();
        taskDetails.showContact(new Long(contactID), contactName, "");

    }

    /**
     * Creates one contact in the default contacts folder of the shared Outlook connection for each
     * selected contact. Company is the warehouse name, job title the contact type, business
     * address the main address joined with newlines; city, county, postcode and country are also
     * set one by one. A confirmation follows the loop.
     */
    private void addToOutlookContacts() throws Exception {

        actionSave();

        if (contacts.getNumberOfContacts() == 0) {
            return;
        }

        Address add = this.address.getAddress();
        String line1 = add.getLine1();
        String line2 = add.getLine2();
        String line3 = add.getLine3();
        String town = add.getTown();
        String county = add.getCounty();
        String postcode = add.getPostcode();
        String country = add.getCountry();

        if ((line1 != null) && (!line1.equals(""))) {
            line1 = line1.trim();
        }
        if ((line2 != null) && (!line2.equals(""))) {
            line2 = "\n" + line2.trim();
        }
        if ((line3 != null) && (!line3.equals(""))) {
            line3 = "\n" + line3.trim();
        }
        if ((town != null) && (!town.equals(""))) {
            town = "\n" + town.trim();
        }
        if ((county != null) && (!county.equals(""))) {
            county = "\n" + county.trim();
        }
        if ((postcode != null) && (!postcode.equals(""))) {
            postcode = "\n" + postcode.trim();
        }
        if ((country != null) && (!country.equals(""))) {
            country = "\n" + country.trim();
        }
        String address = Params.formatAddress(line1, line2, line3, town, county, postcode, country);

        // Each element is a Vector read by position: 0 contact ID as Long, 1 salutation, 2
        // forenames, 3 surname, 4 telephone, 5 fax, 6 mobile, 7 email, 8 contact type. Changing
        // that order in the contacts panel breaks the casts here.
        Vector<Vector<Object>> contactDetails = contacts.getSelectedContactDetails();

        for (int i = 0; i < contactDetails.size(); i++) {

            Vector<Object> contactDetail = contactDetails.elementAt(i);

            long tmpContactID = ((Long) contactDetail.elementAt(0)).longValue();
            String salutation = (String) contactDetail.elementAt(1);
            String forenames = (String) contactDetail.elementAt(2);
            String surname = (String) contactDetail.elementAt(3);
            String telephone = (String) contactDetail.elementAt(4);
            String fax = (String) contactDetail.elementAt(5);
            String mobile = (String) contactDetail.elementAt(6);
            String emailAddress = (String) contactDetail.elementAt(7);
            String contactType = (String) contactDetail.elementAt(8);

	       // The connection is created on first use, as in the email methods, and reused after
	       // that.
	       if (Params.outlookApplication == null) {
	        Params.outlookApplication = new Outlook();
	    }
	    // A new item is created in the default contacts folder for every selected contact, even if
	    // a matching one already exists there.
	    OutlookFolder folder = Params.outlookApplication.getDefaultFolder(FolderType.CONTACTS);
        OutlookContact contact = (OutlookContact) folder.createItem(ItemType.CONTACT);
        contact.setFirstName(forenames);
        contact.setLastName(surname);
        contact.setBusinessTelephoneNumber(telephone);
        contact.setBusinessFaxNumber(fax);
        contact.setMobileTelephoneNumber(mobile);
        contact.setEmail1Address(emailAddress);
        contact.setCompanyName(warehouseName.getText());
        contact.setJobTitle(contactType);
        contact.setBusinessAddress(address);
        // replaceChar is called with '\n' and an empty string to take out the newline prefixed
        // above for the combined address, e.g. "\nLeeds" back to "Leeds".
        contact.setBusinessAddressCity(StringManager.replaceChar(town, '\n', ""));
        contact.setBusinessAddressState(StringManager.replaceChar(county, '\n', ""));
        contact.setBusinessAddressPostalCode(StringManager.replaceChar(postcode, '\n', ""));
        contact.setBusinessAddressCountry(StringManager.replaceChar(country, '\n', ""));
        contact.save();

        }

        // Shown after the loop whatever the number of contacts created.
        JOptionPane.showMessageDialog(parentFrame, "The contact(s) have been created", "Outlook Contacts", JOptionPane.INFORMATION_MESSAGE);

    }

    /**
     * Sends a message described by SendEmailParameters and, when it carries a contact ID, records
     * it in contact history. Null parameters send nothing; null text fields become empty strings
     * first. A confirmation follows a successful send.
     */
    public void sendEmail(SendEmailParameters parameters) throws Exception {

        if (parameters == null) {
            return;
        }
        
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
        
        // Each null becomes "" so the send methods always receive strings.
        if (emailFromName == null) {
            emailFromName = "";
        }
        if (emailFromList == null) {
            emailFromList = "";
        }
        if (emailToList == null) {
            emailToList = "";
        }
        if (emailCCList == null) {
            emailCCList = "";
        }
        if (emailBCCList == null) {
            emailBCCList = "";
        }
        if (emailSubject == null) {
            emailSubject = "";
        }
        if (emailMessage == null) {
            emailMessage = "";
        }

        // On the Outlook path the overload with attachments is used only when the list is
        // non-empty.
        if (useOutlook) {
            if ((emailAttachments != null) && (!emailAttachments.isEmpty())) {
                SendEmail.sendOutlookMsg(emailToList, emailCCList, emailBCCList, emailSubject, emailMessage, emailAttachments, importanceType, outlookAccount, true);
            } else {
                SendEmail.sendOutlookMsg(emailToList, emailCCList, emailBCCList, emailSubject, emailMessage, importanceType, outlookAccount, true);
            }
        } else {
            // The attachment Vector passes to SendEmail.sendEmail as it is, null included.
            SendEmail.sendEmail(emailToList, emailCCList, emailBCCList, emailSubject, emailMessage, emailAttachments);
        }

        // The parameters' contact ID only decides whether to record; contactEmailSent stores the
        // row for the contact selected in the table at this point.
        if (parameters.getContactID() != 0) {
            contactEmailSent(emailToList, emailCCList, emailBCCList, emailFromList, emailSubject, emailMessage, emailAttachments, importanceType, standardLetterName);
        }

        JOptionPane.showMessageDialog(parentFrame, "The email has been sent", "Email", JOptionPane.INFORMATION_MESSAGE);

    }

    /**
     * Stores the sent email through the static ContactHistory.saveContactEmailHistory, then
     * reloads the history panel for this warehouse so the new row shows.
     */
    private void contactEmailSent(String emailToList, String emailCCList, String emailBCCList, String emailFromList, String emailSubject,
            String emailMessage, Vector emailAttachments, int emailImportance, String standardLetterName) throws Exception {

        long contactID = contacts.getSelectedContactID();
        try {
        	 ContactHistory.saveContactEmailHistory(contactID, emailToList, emailCCList, emailBCCList, emailFromList,
                    emailSubject, emailMessage, emailAttachments, emailImportance, standardLetterName);            
            // Reloading after the save is what makes the new entry appear in the History tab.
            contactHistory.find(warehouseID, Params.entity_WAREHOUSE);
        } catch (Exception ex) {
            throw (ex);
        }
    }

    /**
     * Public entry that records a finished letter; forwards to contactLetterCreated.
     */
    public void letterCreated(String standardLetterName, String letterText) throws Exception {
        contactLetterCreated(standardLetterName, letterText);
    }
    
    /**
     * Saves letter history for the contact selected now, then refreshes the history list.
     */
    private void contactLetterCreated(String standardLetterName, String letterText) throws Exception {

        long contactID = contacts.getSelectedContactID();
        try {
            ContactHistory.saveContactLetterHistory(contactID, standardLetterName, letterText);
            contactHistory.find(warehouseID, Params.entity_WAREHOUSE);
        } catch (Exception ex) {
            throw (ex);
        }

    }

    /**
     * Next per-contact history ID: the highest existing ID for the contact plus one. Example: IDs
     * 1, 2 and 5 give 6. With no rows max() is SQL NULL, getInt returns 0, and the result is 1.
     */
    private int getContactHistoryID(long contactID) throws Exception {

        int contactHistoryID = 0;

        String query = " select max(ID) from";
        query = query + "\t tblContactHistory where";
        query = query + "\t ContactID = " + contactID;

        try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
                contactHistoryID = resultSet.getInt(1);
            }
            resultSet.close();
        } catch (SQLException ex) {
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        }

        // The increment happens after reading, so 0 from an empty history becomes 1.
        contactHistoryID++;

        return (contactHistoryID);

    }

    /**
     * Stores the manual contact entered in manualContactDetails as a tblContactHistory row for
     * contactIDParam and commits. The ID comes from getContactHistoryID and null user, notes or
     * filename are written as SQL null. Errors roll back and are shown in a message box rather
     * than thrown.
     */
    public void saveDetails(Byte modeParam, Integer rowParam, Long contactIDParam) {

        byte mode = modeParam.byteValue();
        int row = rowParam.intValue();
        long contactID = contactIDParam;

        try {

            // Used only to turn the window's value into database date-time text through
            // getDBDateTime, in the formats from Params.
            LightDateTimeField contactDateTime = new LightDateTimeField();
            contactDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);

            contactDateTime.setDateTime(manualContactDetails.getContactDateTime());
            int contactType = manualContactDetails.getContactType();
            int madeOrReceived = manualContactDetails.getMadeOrReceived();
            String userID = manualContactDetails.getUserID();
            String contactNotes = manualContactDetails.getContactNotes();
            String filename = manualContactDetails.getCorrespondenceFilename();
            long emailID = manualContactDetails.getEmailID();
            long letterID = manualContactDetails.getLetterID();

            // A null value stays Java null and concatenates as the word null, giving SQL NULL;
            // otherwise the trimmed text is quoted.
            if (userID != null) {
                userID = "'" + StringManager.SQLStringFormat(userID.trim()) + "'";
            }
            if (contactNotes != null) {
                contactNotes = "'" + StringManager.SQLStringFormat(contactNotes.trim()) + "'";
            }
            if (filename != null) {
                filename = "'" + StringManager.SQLStringFormat(filename.trim()) + "'";
            }

            // Read before the insert so the new row takes the next number for this contact.
            int ID = getContactHistoryID(contactID);

            String saveStatement = " insert into tblContactHistory";
            saveStatement = saveStatement + "   (ContactID,";
            saveStatement = saveStatement + "    ID,";
            saveStatement = saveStatement + "    ContactDateTime,";
            saveStatement = saveStatement + "    ContactType,";
            saveStatement = saveStatement + "    MadeOrReceived,";
            saveStatement = saveStatement + "    UserID,";
            saveStatement = saveStatement + "    ContactNotes,";
            saveStatement = saveStatement + "    Filename,";
            saveStatement = saveStatement + "    EmailID,";
            saveStatement = saveStatement + "    LetterID)";
            saveStatement = saveStatement + " values (";
            saveStatement = saveStatement + contactID + ",";
            saveStatement = saveStatement + ID + ",";
            saveStatement = saveStatement + contactDateTime.getDBDateTime() + ",";
            saveStatement = saveStatement + contactType + ",";
            saveStatement = saveStatement + madeOrReceived + ",";
            saveStatement = saveStatement + userID + ",";
            saveStatement = saveStatement + contactNotes + ",";
            saveStatement = saveStatement + filename + ",";
            saveStatement = saveStatement + emailID + ",";
            saveStatement = saveStatement + letterID + ")";

            DatabaseManager.executeUpdate("db_statement", saveStatement);

            // The commit covers this insert; the history panel is reloaded afterwards so it shows
            // the new row.
            DatabaseManager.commit("db");

            contactHistory.find(warehouseID, Params.entity_WAREHOUSE);

        } catch (SQLException ex) {
			// A failing rollback is ignored, so the message shown is the original error.
			try {
				DatabaseManager.rollback("db");
			} catch (Exception rex) {
			}
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
			try {
				DatabaseManager.rollback("db");
			} catch (Exception rex) {
			}
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Drops the reference once the task window closes, so addTask has nothing to close next time.
     */
    public void dialogClosed(Byte taskModeParam, Integer rowParam) {
        taskDetails = null;
    }

    /**
     * Stores the task from taskDetails with its brands and a history row, commits, and refreshes
     * the task list in Params.myTasks when there is one. On failure everything is rolled back and
     * the exception passed on.
     */
    public void saveDetails(Byte modeParam, Integer rowParam) throws Exception {
        try {
            saveTaskDetails();
            DatabaseManager.commit("db");
            // Params.myTasks may be null, in which case there is nothing to refresh.
            if (Params.myTasks != null) {
                Params.myTasks.refresh(true);
            }
        } catch (Exception ex) {
			try {
				DatabaseManager.rollback("db");
			} catch (Exception rex) {
			}
            throw ex;
        }
    }

    /**
     * Inserts one tblTask row, one tblTaskBrand row per brand discussed and a tblContactHistory
     * row noting the task, without committing; saveDetails(Byte, Integer) commits. Booleans become
     * 'T' or 'F', text fields are quoted or left as SQL null.
     */
    private void saveTaskDetails() throws Exception {

        LightDateField taskDate = new LightDateField();
        LightDateTimeField taskTime = new LightDateTimeField();
        LightDateTimeField reminderDateTime = new LightDateTimeField();

        taskDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        taskTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
        reminderDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);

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
        String brands = taskDetails.getBrandsDiscussed();

        if (userID != null) {
            userID = "'" + StringManager.SQLStringFormat(userID.trim()) + "'";
        }

        if (taskNotes != null) {
            taskNotes = "'" + StringManager.SQLStringFormat(taskNotes.trim()) + "'";
        }

        if (postTaskNotes != null) {
            postTaskNotes = "'" + StringManager.SQLStringFormat(postTaskNotes.trim()) + "'";
        }

        // Flags are written as the one-character literals 'T' and 'F', the same encoding the
        // warehouse flags use.
        String closed = "'F'";
        if (taskClosed) {
            closed = "'T'";
        }

        String reminder = "'F'";
        if (rem) {
            reminder = "'T'";
        }

        String reminderDismissed = "'F'";
        if (dismissed) {
            reminderDismissed = "'T'";
        }

        // The reminder starts from the task time text and has reminderValue minutes subtracted: a
        // 10:30 task with reminderValue 15 gives 10:15, and 0 leaves 10:30.
        reminderDateTime.setDateTime(taskTime.getText());
        reminderDateTime.getDateTime().add(Calendar.MINUTE, reminderValue * -1); // Correct for the reminder setting

        try {

            // The task ID comes from IDGenerator and is reused for the brand links and the history
            // row's TaskID.
            long ID = IDGenerator.getID("tblTask", "ID");

            String saveStatement = " insert into tblTask";
            saveStatement += "   (ID,";
            saveStatement += "    ContactID,";
            saveStatement += "    TaskType,";
            saveStatement += "    TaskDate,";
            saveStatement += "    TaskTime,";
            saveStatement += "    TaskDuration,";
            saveStatement += "    UserID,";
            saveStatement += "    Reminder,";
            saveStatement += "    ReminderValue,";
            saveStatement += "    ReminderDateTime,";
            saveStatement += "    ReminderDismissed,";
            saveStatement += "    Closed,";
            saveStatement += "    Notes,";
            saveStatement += "    PostTaskNotes)";
            saveStatement += " values (";
            saveStatement += ID + ",";
            saveStatement += contactID + ",";
            saveStatement += taskType + ",";
            saveStatement += taskDate.getDBDate() + ",";
            saveStatement += taskTime.getDBDateTime() + ",";
            saveStatement += taskDuration + ",";
            saveStatement += userID + ",";
            saveStatement += reminder + ",";
            saveStatement += reminderValue + ",";
            saveStatement += reminderDateTime.getDBDateTime() + ",";
            saveStatement += reminderDismissed + ",";
            saveStatement += closed + ",";
            saveStatement += taskNotes + ",";
            saveStatement += postTaskNotes + ")";

            DatabaseManager.executeUpdate("db_statement", saveStatement);

            // Each brand ID gets its own link row; an empty list skips the loop.
            if (!brandsDiscussedIDs.isEmpty()) {
                for (int i = 0; i < brandsDiscussedIDs.size(); i++) {
                    long brandID = brandsDiscussedIDs.elementAt(i).longValue();
                    saveStatement = " insert into tblTaskBrand";
                    saveStatement = saveStatement + "   (TaskID,";
                    saveStatement = saveStatement + "    BrandID)";
                    saveStatement = saveStatement + " values (";
                    saveStatement = saveStatement + ID + ",";
                    saveStatement = saveStatement + "" + brandID + ")";
                    DatabaseManager.executeUpdate("db_statement", saveStatement);
                }
            }

            // Computed after the task insert, within the same uncommitted work.
            int contactHistoryID = getContactHistoryID(contactID);

            // Doubled quotes inside a SQL literal stand for one quote, so for a type name T this
            // builds '''T'' task created for the contact' and stores 'T' task created for the
            // contact. taskType indexes TaskDetails.taskTypes directly and must be a valid index.
            String notes = "'''" + TaskDetails.taskTypes[taskType] + "'' task created for the contact'";

            saveStatement = " insert into tblContactHistory";
            saveStatement = saveStatement + "\t(ContactID,";
            saveStatement = saveStatement + "\t ID,";
            saveStatement = saveStatement + "\t ContactDateTime,";
            saveStatement = saveStatement + "\t ContactType,";
            saveStatement = saveStatement + "\t MadeOrReceived,";
            saveStatement = saveStatement + "\t UserID,";
            saveStatement = saveStatement + "    TaskID,";
            saveStatement = saveStatement + "\t ContactNotes) values (";
            saveStatement = saveStatement + contactID + ",";
            saveStatement = saveStatement + contactHistoryID + ",";
            // The history row's date is the task time, not the current time.
            saveStatement = saveStatement + taskTime.getDBDateTime() + ",";
            saveStatement = saveStatement + 6 + ",";
            saveStatement = saveStatement + 1 + ",'";
            saveStatement = saveStatement + StringManager.SQLStringFormat(Params.userID) + "',";
            saveStatement = saveStatement + ID + ",";
            saveStatement = saveStatement + notes + ")";

            DatabaseManager.executeUpdate("db_statement", saveStatement);

            contactHistory.find(warehouseID, Params.entity_WAREHOUSE);

        } catch (SQLException ex) {
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        } catch (Exception ex) {
            throw (ex);
        }

    }

    /**
     * Calls the holding object's public no-argument actionSave by reflection; getMethod with a
     * null parameter list finds the no-argument form.
     */
    public void actionSave() throws Exception {

        Class[] parameterTypes = null;
        Object[] arguments = null;

        try {

            // The lookup runs on every call, on whatever class parent has at run time.
            Method actionSaveMethod = parent.getClass().getMethod("actionSave", parameterTypes);
            actionSaveMethod.invoke(parent, arguments);

        } catch (NoSuchMethodException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw e;
        } catch (InvocationTargetException e) {
            // An exception thrown inside the parent's method is unwrapped and rethrown, so callers
            // show the parent's own message instead of the reflection wrapper.
            throw (Exception) e.getCause();
        }

    }

    /**
     * Same reflective call for previousRecord; the holding object chooses and loads the record.
     */
    private void previousRecord() throws Exception {

        Class[] parameterTypes = null;
        Object[] arguments = null;

        try {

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

    /**
     * Same reflective call for nextRecord.
     */
    private void nextRecord() throws Exception {

        Class[] parameterTypes = null;
        Object[] arguments = null;

        try {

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
     * Opens CustomerDetails on the selected reserve customer; the blank entry gives ID 0 and opens
     * nothing.
     */
    private void viewCustomer() throws Exception {

        long customerID = getCustomerID((String) reserveCustomerName.getSelectedItem());
        if (customerID != 0) {
            CustomerDetails customerDetails = new CustomerDetails(this);
            customerDetails.find(0, customerID, false, false);
        }

    }

    /**
     * Whatever customer was saved, contacts are reloaded for the customer now selected in the
     * reserve customer box; errors are shown rather than thrown.
     */
    public void customerSaved(Integer rowId, Long customerID, String customerName, String address,
            String contactDetails, String customerType)
            throws Exception {

        try {
            setCustomer();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Replaces every contact in the contacts table with those linked to the selected reserve
     * customer through tblCustomerContact, with position names from tblContactPosition. Null
     * columns pass on as null; others are trimmed.
     */
    private void setCustomer() throws Exception {

        // Runs before the query, so a database error leaves the table empty rather than as it was.
        contacts.deleteAll();

        String query = " select tblContact.Salutation,";
        query = query + "\t tblContact.Forenames,";
        query = query + "\t tblContact.Surname,";
        query = query + "\t tblContact.Telephone,";
        query = query + "\t tblContact.Fax,";
        query = query + "\t tblContact.Mobile,";
        query = query + "\t tblContact.EmailAddress,";
        query = query + "\t tblContactPosition.Name";
        query = query + " from   (tblCustomerContact left join tblContact on";
        query = query + "     tblContact.ID = tblCustomerContact.ContactID) left join tblContactPosition on";
        query = query + "\t tblContactPosition.ID = tblCustomerContact.ContactPositionID";
        // The blank selection queries CustomerID 0.
        query = query + " where\t tblCustomerContact.CustomerID = " + getCustomerID((String) reserveCustomerName.getSelectedItem());

        try {

            String salutation;
            String forenames;
            String surname;
            String telephone;
            String fax;
            String mobile;
            String emailAddress;
            String contactPosition;

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {

                salutation = resultSet.getString(1);
                forenames = resultSet.getString(2);
                surname = resultSet.getString(3);
                telephone = resultSet.getString(4);
                fax = resultSet.getString(5);
                mobile = resultSet.getString(6);
                emailAddress = resultSet.getString(7);
                contactPosition = resultSet.getString(8);

                if (salutation != null) {
                    salutation = salutation.trim();
                }
                if (forenames != null) {
                    forenames = forenames.trim();
                }
                if (surname != null) {
                    surname = surname.trim();
                }
                if (telephone != null) {
                    telephone = telephone.trim();
                }
                if (fax != null) {
                    fax = fax.trim();
                }
                if (mobile != null) {
                    mobile = mobile.trim();
                }
                if (emailAddress != null) {
                    emailAddress = emailAddress.trim();
                }
                if (contactPosition != null) {
                    contactPosition = contactPosition.trim();
                }

                contacts.addContact(salutation, forenames, surname, telephone, fax, mobile, emailAddress, contactPosition);

            }
            resultSet.close();

        } catch (SQLException ex) {
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        }

    }

    /**
     * Copies the chosen parent warehouse's details into this record: text fields only when the
     * parent has a non-empty value, every flag set from the parent's T or not, duty status index
     * and half rate volume. Then it empties the RH&D and rent tables and refills them with the
     * parent's rows, newest effective date first.
     */
    private void setWarehouse() throws Exception {

        LightDateField effectiveDate = new LightDateField();
        effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

        LightAmountField rhdCost = new LightAmountField();
        rhdCost.setAmountFormat(Params.RHAndDCostAmountFormat);

        LightAmountField weeklyStorageCost = new LightAmountField();
        weeklyStorageCost.setAmountFormat(Params.weeklyStorageCostAmountFormat);

        String query = " select WarehouseNumber,";
        query = query + "\t ExciseNumber,";
        query = query + "\t VATNumber,";
        query = query + "\t DirectDelivery,";
        query = query + "\t PalletServiceAvailable,";
        query = query + "\t TransmitOrdersToEDI,";
        query = query + "        ApplyReserveAccountRent,";
        query = query + "\t DutyStatusID,";
        query = query + "\t LCBExciseDutyAccount,";
        query = query + "\t LCBCustomsDutyAccount,";
        query = query + "\t AWRSRegistrationNumber,";
        query = query + "        HalfRateVolume";
        query = query + " from\t tblWarehouse";
        // The blank selection gives ID 0.
        query = query + " where\t ID = " + getWarehouseID((String) reserveParentWarehouseName.getSelectedItem());

        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {

                String warehouseNumber = resultSet.getString(1);
                String exciseNumber = resultSet.getString(2);
                String vatNumber = resultSet.getString(3);
                String directDelivery = resultSet.getString(4);
                String palletServiceAvailable = resultSet.getString(5);
                String transmitOrdersToEDI = resultSet.getString(6);
                String applyReserveAccountRent = resultSet.getString(7);
                int dutyStatusID = resultSet.getInt(8);
                String LCBExciseDutyAccount = resultSet.getString(9);
                String LCBCustomsDutyAccount = resultSet.getString(10);
                String awrsRegistrationNumber = resultSet.getString(11);
                float halfRateVolume = resultSet.getFloat(12);
                                                
                // An empty parent value leaves this record's text unchanged rather than clearing
                // it.
                if ((warehouseNumber != null) && (!warehouseNumber.equals(""))) {
                    this.warehouseNumber.setText(warehouseNumber.trim());
                }
                if ((exciseNumber != null) && (!exciseNumber.equals(""))) {
                    this.exciseNumber.setText(exciseNumber.trim());
                }
                if ((vatNumber != null) && (!vatNumber.equals(""))) {
                    this.vatNumber.setText(vatNumber.trim());
                }                                                                
                if ((LCBExciseDutyAccount != null) && (!LCBExciseDutyAccount.equals(""))) {
                    this.LCBExciseDutyAccount.setText(LCBExciseDutyAccount.trim());
                }                
                if ((LCBCustomsDutyAccount != null) && (!LCBCustomsDutyAccount.equals(""))) {
                    this.LCBCustomsDutyAccount.setText(LCBCustomsDutyAccount.trim());
                }                
                if ((awrsRegistrationNumber != null) && (!awrsRegistrationNumber.equals(""))) {
                    this.awrsRegistrationNumber.setText(awrsRegistrationNumber.trim());
                }                                                
                
                // The stored DutyStatusID is used directly as the combo index.
                dutyStatus.setSelectedIndex(dutyStatusID);
                
                
                // Flags, unlike text, are always overwritten: anything but "T", null included,
                // unticks.
                if ((directDelivery != null) && (directDelivery.equals("T"))) {
                    this.directDelivery.setSelected(true);
                } else {
                    this.directDelivery.setSelected(false);
                }

                if ((palletServiceAvailable != null) && (palletServiceAvailable.equals("T"))) {
                    this.palletServiceAvailable.setSelected(true);
                } else {
                    this.palletServiceAvailable.setSelected(false);
                }

                if ((transmitOrdersToEDI != null) && (transmitOrdersToEDI.equals("T"))) {
                    this.transmitOrdersToEDI.setSelected(true);
                } else {
                    this.transmitOrdersToEDI.setSelected(false);
                }

                if ((applyReserveAccountRent != null) && (applyReserveAccountRent.equals("T"))) {
                    this.applyReserveAccountRent.setSelected(true);
                } else {
                    this.applyReserveAccountRent.setSelected(false);
                }
                
                // A null HalfRateVolume reads as 0 through getFloat.
                this.halfRateVolume.setAmount(halfRateVolume);

            }
            resultSet.close();

        } catch (SQLException ex) {
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        }

        // Both tables are emptied whether or not the parent row was found.
        rhd.deleteAll();
        weeklyStorage.deleteAll();

        //    Warehouse RHD
        query = " select tblSupplier.Name,";
        query = query + "\t tblWarehouseRHD.EffectiveDate,";
        query = query + "\t tblWarehouseRHD.Cost,";
        query = query + "\t tblWarehouseRHD.CostPer";
        query = query + " from   tblWarehouseRHD left join tblSupplier on";
        query = query + "     tblSupplier.ID = tblWarehouseRHD.SupplierID";
        query = query + " where\t tblWarehouseRHD.WarehouseID = " + getWarehouseID((String) reserveParentWarehouseName.getSelectedItem());
        query = query + " order by tblWarehouseRHD.EffectiveDate desc";

        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {

                String supplierName = resultSet.getString(1);
                // One LightDateField and one LightAmountField, created at the top, are refilled
                // for every row to carry values to rhd.add in the formats set from Params.
                effectiveDate.setDate(resultSet.getDate(2));
                rhdCost.setAmount(resultSet.getDouble(3));
                int costPerID = resultSet.getInt(4);

                if (supplierName != null) {
                    supplierName = supplierName.trim();
                }

                rhd.add(supplierName, effectiveDate, rhdCost, costPerID);

            }
            resultSet.close();

        } catch (SQLException ex) {
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        }

        //    Warehouse weekly storage
        query = " select tblSupplier.Name,";
        query = query + "\t tblWarehouseWeeklyStorage.EffectiveDate,";
        query = query + "\t tblWarehouseWeeklyStorage.Cost,";
        query = query + "\t tblWarehouseWeeklyStorage.CostPer";
        query = query + " from   tblWarehouseWeeklyStorage left join tblSupplier on";
        query = query + "     tblSupplier.ID = tblWarehouseWeeklyStorage.SupplierID";
        query = query + " where\t tblWarehouseWeeklyStorage.WarehouseID = " + getWarehouseID((String) reserveParentWarehouseName.getSelectedItem());
        query = query + " order by tblWarehouseWeeklyStorage.EffectiveDate desc";

        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {

                String supplierName = resultSet.getString(1);
                effectiveDate.setDate(resultSet.getDate(2));
                weeklyStorageCost.setAmount(resultSet.getDouble(3));
                int costPerID = resultSet.getInt(4);

                if (supplierName != null) {
                    supplierName = supplierName.trim();
                }

                weeklyStorage.add(supplierName, effectiveDate, weeklyStorageCost, costPerID);

            }
            resultSet.close();

        } catch (SQLException ex) {
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        }

    }

    /**
     * Pushes this warehouse's shared details to every warehouse whose ReserveParentWarehouseID is
     * this ID: keeper, excise and VAT numbers, four flags, duty status, the LCB accounts, AWRS
     * number and half rate volume. Each child's RH&D and rent rows are deleted and replaced by
     * copies of this warehouse's rows. Nothing is committed here; save() commits it with
     * everything else.
     */
    private void updateChildReserveAccounts() throws Exception {

        String warehouseNumber = null;
        String exciseNumber = null;
        String vatNumber = null;
        String directDelivery = "'F'";
        String palletServiceAvailable = "'F'";
        String transmitOrdersToEDI = "'F'";
        String applyReserveAccountRent = "'F'";
        String LCBExciseDutyAccount = null;
        String LCBCustomsDutyAccount = null;
        String awrsRegistrationNumber = null;

        // Empty text becomes SQL null in the child rows, so clearing a field here clears it in
        // every child.
        if (!this.warehouseNumber.getText().equals("")) {
            warehouseNumber = "'" + StringManager.SQLStringFormat(this.warehouseNumber.getText()) + "'";
        }
        if (!this.exciseNumber.getText().equals("")) {
            exciseNumber = "'" + StringManager.SQLStringFormat(this.exciseNumber.getText()) + "'";
        }
        if (!this.vatNumber.getText().equals("")) {
            vatNumber = "'" + StringManager.SQLStringFormat(this.vatNumber.getText()) + "'";
        }                
        if (!this.LCBExciseDutyAccount.getText().equals("")) {
            LCBExciseDutyAccount = "'" + StringManager.SQLStringFormat(this.LCBExciseDutyAccount.getText()) + "'";
        }        
        if (!this.LCBCustomsDutyAccount.getText().equals("")) {
            LCBCustomsDutyAccount = "'" + StringManager.SQLStringFormat(this.LCBCustomsDutyAccount.getText()) + "'";
        }                
        if (!this.awrsRegistrationNumber.getText().equals("")) {
            awrsRegistrationNumber = "'" + StringManager.SQLStringFormat(this.awrsRegistrationNumber.getText()) + "'";
        }                        
        
        // Unticked flags keep the 'F' literal set at the top.
        if (this.directDelivery.isSelected()) {
            directDelivery = "'T'";
        }

        if (this.palletServiceAvailable.isSelected()) {
            palletServiceAvailable = "'T'";
        }

        if (this.transmitOrdersToEDI.isSelected()) {
            transmitOrdersToEDI = "'T'";
        }

        if (this.applyReserveAccountRent.isSelected()) {
            applyReserveAccountRent = "'T'";
        }

        // Date and amount fields carry each copied row's values into the database text form of the
        // insert.
        LightDateField effectiveDate = new LightDateField();
        effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

        LightAmountField rhdCost = new LightAmountField();
        rhdCost.setAmountFormat(Params.RHAndDCostAmountFormat);

        LightAmountField weeklyStorageCost = new LightAmountField();
        weeklyStorageCost.setAmountFormat(Params.weeklyStorageCostAmountFormat);
        
        String query2 = " select ID";
        query2 = query2 + " from   tblWarehouse";
        query2 = query2 + " where  ReserveParentWarehouseID = " + warehouseID;

        try {

            // Three statement handles: db_statement2 holds the list of children, db_statement3
            // reads this warehouse's rows, updates go through db_statement. In JDBC, running a new
            // statement on a Statement closes its open ResultSet, so sharing one handle would end
            // the outer loops early.
            ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);
            while (resultSet2.next()) {

                int reserveWarehouseID = resultSet2.getInt(1);

                //    Update main details
                String saveStatement = " update tblWarehouse set";
                saveStatement = saveStatement + "    WarehouseNumber = " + warehouseNumber + ",";
                saveStatement = saveStatement + "        ExciseNumber = " + exciseNumber + ",";
                saveStatement = saveStatement + "        VATNumber = " + vatNumber + ",";
                saveStatement = saveStatement + "        DirectDelivery = " + directDelivery + ",";
                saveStatement = saveStatement + "        PalletServiceAvailable = " + palletServiceAvailable + ",";
                saveStatement = saveStatement + "        TransmitOrdersToEDI = " + transmitOrdersToEDI + ",";
                saveStatement = saveStatement + "        ApplyReserveAccountRent = " + applyReserveAccountRent + ",";
                // Duty status is written as the combo index, the same encoding save() uses.
                saveStatement = saveStatement + "\t DutyStatusID = " + dutyStatus.getSelectedIndex() + ",";
                saveStatement = saveStatement + "\t LCBExciseDutyAccount = " + LCBExciseDutyAccount + ",";
                saveStatement = saveStatement + "\t LCBCustomsDutyAccount = " + LCBCustomsDutyAccount + ",";
                saveStatement = saveStatement + "\t AWRSRegistrationNumber = " + awrsRegistrationNumber + ",";
                saveStatement = saveStatement + "\t HalfRateVolume = " + halfRateVolume.getAmount();
                saveStatement = saveStatement + " where  ID = " + reserveWarehouseID;
                DatabaseManager.executeUpdate("db_statement", saveStatement);

                //    Delete the existing RHD
                saveStatement = " delete from tblWarehouseRHD where  WarehouseID = " + reserveWarehouseID;
                // Deleting first means the child ends up with exactly this warehouse's rows, none
                // of its own earlier ones.
                DatabaseManager.executeUpdate("db_statement", saveStatement);

                //    Save the current RHD
                int ID = 0;

                // save() calls rhd.save and weeklyStorage.save before this method, so these reads
                // see the rows just written for this warehouse.
                String query3 = " select SupplierID,";
                query3 = query3 + "\t EffectiveDate,";
                query3 = query3 + "\t Cost,";
                query3 = query3 + "\t CostPer";
                query3 = query3 + " from   tblWarehouseRHD where";
                query3 = query3 + "\t WarehouseID = " + warehouseID;
                query3 = query3 + " order by EffectiveDate desc";

                ResultSet resultSet3 = DatabaseManager.executeQuery("db_statement3", query3);
                while (resultSet3.next()) {

                    int supplierID = resultSet3.getInt(1);
                    effectiveDate.setDate(resultSet3.getDate(2));
                    rhdCost.setAmount(resultSet3.getDouble(3));
                    int costPerID = resultSet3.getInt(4);

                    // IDs restart at 1 for each child; with three rows ordered newest first the
                    // child gets IDs 1, 2, 3 in that order.
                    ID++;

                    saveStatement = " insert into tblWarehouseRHD";
                    saveStatement = saveStatement + "   (WarehouseID,";
                    saveStatement = saveStatement + "    ID,";
                    saveStatement = saveStatement + "    SupplierID,";
                    saveStatement = saveStatement + "    EffectiveDate,";
                    saveStatement = saveStatement + "    Cost,";
                    saveStatement = saveStatement + "    CostPer)";
                    saveStatement = saveStatement + " values (";
                    saveStatement = saveStatement + reserveWarehouseID + ",";
                    saveStatement = saveStatement + ID + ",";
                    saveStatement = saveStatement + supplierID + ",";
                    saveStatement = saveStatement + effectiveDate.getDBDate() + ",";
                    saveStatement = saveStatement + rhdCost.getAmount() + ",";
                    saveStatement = saveStatement + costPerID + ")";

                    DatabaseManager.executeUpdate("db_statement", saveStatement);

                }
                resultSet3.close();

                //    Delete the existing weekly storage
                saveStatement = " delete from tblWarehouseWeeklyStorage where  WarehouseID = " + reserveWarehouseID;
                DatabaseManager.executeUpdate("db_statement", saveStatement);

                //    Save the current weekly storage
                ID = 0;

                query3 = " select SupplierID,";
                query3 = query3 + "        EffectiveDate,";
                query3 = query3 + "        Cost,";
                query3 = query3 + "        CostPer";
                query3 = query3 + " from   tblWarehouseWeeklyStorage where";
                query3 = query3 + "  WarehouseID = " + warehouseID;
                query3 = query3 + " order by EffectiveDate desc";

                resultSet3 = DatabaseManager.executeQuery("db_statement3", query3);
                while (resultSet3.next()) {

                    int supplierID = resultSet3.getInt(1);
                    effectiveDate.setDate(resultSet3.getDate(2));
                    weeklyStorageCost.setAmount(resultSet3.getDouble(3));
                    int costPerID = resultSet3.getInt(4);

                    ID++;

                    saveStatement = " insert into tblWarehouseWeeklyStorage";
                    saveStatement = saveStatement + "   (WarehouseID,";
                    saveStatement = saveStatement + "    ID,";
                    saveStatement = saveStatement + "    SupplierID,";
                    saveStatement = saveStatement + "    EffectiveDate,";
                    saveStatement = saveStatement + "    Cost,";
                    saveStatement = saveStatement + "    CostPer)";
                    saveStatement = saveStatement + " values (";
                    saveStatement = saveStatement + reserveWarehouseID + ",";
                    saveStatement = saveStatement + ID + ",";
                    saveStatement = saveStatement + supplierID + ",";
                    saveStatement = saveStatement + effectiveDate.getDBDate() + ",";
                    saveStatement = saveStatement + weeklyStorageCost.getAmount() + ",";
                    saveStatement = saveStatement + costPerID + ")";

                    DatabaseManager.executeUpdate("db_statement", saveStatement);

                }
                resultSet3.close();

            }
            resultSet2.close();

        } catch (SQLException ex) {
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        }

    }

    /**
     * Only the warehouse name is required; an empty name moves focus there and throws, and save()
     * stops before writing anything.
     */
    public void checkMand() throws Exception {

        if (warehouseName.getText().equals("")) {
            warehouseName.requestFocus();
            throw (new Exception("Enter a warehouse name"));
        }

        Address address = this.address.getAddress();
        if ((address.getLine1() == null) && (address.getLine2() == null) && (address.getLine3() == null)
                && (address.getTown() == null) && (address.getCounty() == null) && (address.getPostcode() == null) && (address.getCountry() == null)) {
        }

    }

    /**
     * Prepares the panel: format styles on the two number code fields, each sub-panel's init, the
     * delete buttons per Params.deleteRecordsEnabled(), the four lookup lists, then clear(). The
     * lists are loaded before clear(), which selects index 0 in each combo. A failure in either
     * try block is shown and init carries on.
     */
    public void init() {

        salesOrderNumberCode.setFormatStyle((byte) 0);
        transferOrderNumberCode.setFormatStyle((byte) 0);
        
        address.init();
        otherAddresses.init();
        subsidiaries.init();
        contacts.init();
        contactHistory.init();
        rhd.init();
        weeklyStorage.init();

        boolean deleteEnabled;

        try {

            // Delete is disabled for both tables when the setting is off.
            deleteEnabled = Params.deleteRecordsEnabled();
            deleteAddressButton.setEnabled(deleteEnabled);
            deleteContactButton.setEnabled(deleteEnabled);

        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        // The four loaders share one try, so if getCustomers fails the later lists are not loaded.
        try {
            getCustomers();
            getWarehouses();
            getAddressTypes();
            getPriceLists();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        // Clearing last starts the panel on a blank record with each combo on its blank entry.
        clear();
        warehouseName.requestFocus();

    }

    /**
     * Resets to a blank new record: ID 0, navigation disabled, every field and flag empty, each
     * combo on index 0, each sub-panel cleared, reserve controls disabled and foundWarehouse false
     * so modified() compares with empty defaults.
     */
    public void clear() {

        warehouseID = 0;
        previous.setEnabled(false);
        next.setEnabled(false);
        warehouseName.setText("");
        reserveAccount.setSelected(false);
        // Index 0 is the blank entry in each lookup list. Blanking them is no user change, so the
        // reserve listeners are held off; they would remove the shown record's contacts and rates.
        boolean wasFinding = finding;
        finding = true;
        // The index guards still update to 0 here, so a later user choice is compared with the
        // blank entry.
        reserveCustomerName.setSelectedIndex(0);
        reserveParentWarehouseName.setSelectedIndex(0);
        finding = wasFinding;
        addressType.setSelectedIndex(0);
        addressID = 0;
        address.clear();
        phoneNumber.setText("");
        faxNumber.setText("");
        emailAddress.setText("");
        warehouseNumber.setText("");
        exciseNumber.setText("");
        vatNumber.setText("");
        directDelivery.setSelected(false);
        palletServiceAvailable.setSelected(false);
        transmitOrdersToEDI.setSelected(false);
        salesOrderNumberCode.setText("");
        applyReserveAccountRent.setSelected(false);
        storesStockAssets.setSelected(false);
        transferOrderNumberCode.setText("");
        // Index 0 is also what modified() expects for a record that has never been found.
        dutyStatus.setSelectedIndex(0);
        LCBExciseDutyAccount.setText("");
        LCBCustomsDutyAccount.setText("");
        awrsRegistrationNumber.setText("");
        priceList.setSelectedIndex(0);
        try {
            // Any exception from setAmount("") is ignored so the rest of the reset still runs.
            halfRateVolume.setAmount("");
        } catch (Exception e) {
        }            
        emailPurchaseOrderTo.setText("");
        emailPurchaseOrderCC.setText("");
        emailedPurchaseOrderDirectory.setText("");
        emailSalesOrderTo.setText("");
        emailSalesOrderCC.setText("");
        emailedSalesOrderDirectory.setText("");
        notes.setText("");
        otherAddresses.clear();
        subsidiaries.clear();
        contacts.clear();
        contactHistory.clear();
        rhd.clear();
        weeklyStorage.clear();
        // reserveAccount was just unticked above, so this always takes the disabling branch.
        if (reserveAccount.isSelected()) {
            reserveCustomerName.setEnabled(true);
            includeAllCustomers.setEnabled(true);
            viewCustomer.setEnabled(true);
            reserveParentWarehouseName.setEnabled(true);
        } else {
            reserveCustomerName.setEnabled(false);
            includeAllCustomers.setEnabled(false);
            viewCustomer.setEnabled(false);
            reserveParentWarehouseName.setEnabled(false);
        }
        foundWarehouse = false;
        warehouseName.requestFocus();

    }

    /**
     * Loads a record from scratch: clear() first, then the ID and navigation button states, then
     * find(). find() only ever ticks checkboxes, so it relies on this clear() having unticked
     * them.
     */
    public void find(long warehouseID, boolean enablePrevious, boolean enableNext) throws Exception {

        clear();
        this.warehouseID = warehouseID;
        previous.setEnabled(enablePrevious);
        next.setEnabled(enableNext);
        find();

    }

    /**
     * Reads the tblWarehouse row for warehouseID with its reserve customer and that customer's
     * address, fills every field, selects each lookup by ID, then has every sub-panel load its
     * rows. When no row matches, fields are not touched and foundWarehouse stays false.
     */
    public void find() throws Exception {

        int reserveCustomerID;
        // This local String shadows the reserveCustomerName combo, which is why the combo is
        // reached through this. further down.
        String reserveCustomerName;
        String reserveCustomerAddressLine1;
        String reserveCustomerAddressLine2;
        String reserveCustomerAddressLine3;
        String reserveCustomerAddressTown;
        String reserveCustomerAddressCounty;
        String reserveCustomerAddressPostcode;
        String reserveCustomerAddressCountry;

        int reserveParentWarehouseID;
        int addressTypeID;
        String reserveAccount;
        String directDelivery;
        String palletServiceAvailable;
        String transmitOrdersToEDI;
        String applyReserveAccountRent;
        String storesStockAssets;

        int dutyStatusID;
        int priceListID;
                
        // Set before the try so the finally block always puts it back to false, even when a query
        // throws.
        finding = true;
        try {
        foundWarehouse = false;

        String query = " select tblWarehouse.Name,";
        query = query + "        tblWarehouse.ReserveAccount,";
        query = query + "        tblWarehouse.ReserveCustomerID,";
        query = query + "\t tblCustomer.TradingName,";
        query = query + "        tblAddress.Line1,";
        query = query + "        tblAddress.Line2,";
        query = query + "        tblAddress.Line3,";
        query = query + "        tblAddress.Town,";
        query = query + "        tblAddress.County,";
        query = query + "        tblAddress.Postcode,";
        query = query + "        tblAddress.Country,";
        query = query + "        tblWarehouse.ReserveParentWarehouseID,";
        query = query + "\t tblWarehouse.AddressTypeID,";
        query = query + "\t tblWarehouse.AddressID,";
        query = query + "\t tblWarehouse.Telephone,";
        query = query + "\t tblWarehouse.Fax,";
        query = query + "\t tblWarehouse.EmailAddress,";
        query = query + "\t tblWarehouse.WarehouseNumber,";
        query = query + "\t tblWarehouse.ExciseNumber,";
        query = query + "\t tblWarehouse.VATNumber,";
        query = query + "\t tblWarehouse.DirectDelivery,";
        query = query + "\t tblWarehouse.PalletServiceAvailable,";
        query = query + "\t tblWarehouse.TransmitOrdersToEDI,";
        query = query + "\t tblWarehouse.SalesOrderNumberCode,";
        query = query + "\t tblWarehouse.ApplyReserveAccountRent,";
        query = query + "\t tblWarehouse.StoresStockAssets,";
        query = query + "\t tblWarehouse.TransferOrderNumberCode,";
        query = query + "\t tblWarehouse.DutyStatusID,";
        query = query + "\t tblWarehouse.LCBExciseDutyAccount,";
        query = query + "\t tblWarehouse.LCBCustomsDutyAccount,";
        query = query + "\t tblWarehouse.AWRSRegistrationNumber,";
        query = query + "\t tblWarehouse.PriceListID,";                
        query = query + "\t tblWarehouse.HalfRateVolume,";
        query = query + "\t tblWarehouse.EmailPurchaseOrderTo,";
        query = query + "\t tblWarehouse.EmailPurchaseOrderCC,";
        query = query + "\t tblWarehouse.EmailedPurchaseOrderDirectory,";
        query = query + "\t tblWarehouse.EmailSalesOrderTo,";
        query = query + "\t tblWarehouse.EmailSalesOrderCC,";
        query = query + "\t tblWarehouse.EmailedSalesOrderDirectory,";
        query = query + "\t tblWarehouse.Notes from";
        // The customer's address comes from tblCustomer.AddressID, not the warehouse's own
        // address, and serves only to build the customer display name.
        query = query + "\t (tblWarehouse left join tblCustomer on";
        query = query + "     tblCustomer.ID = tblWarehouse.ReserveCustomerID) left join tblAddress on";
        query = query + "     tblAddress.ID = tblCustomer.AddressID where";
        query = query + "\t tblWarehouse.ID = " + warehouseID;

        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {

                // Values are set raw first and trimmed further down.
                warehouseName.setText(resultSet.getString(1));
                reserveAccount = resultSet.getString(2);
                reserveCustomerID = resultSet.getInt(3);
                reserveCustomerName = resultSet.getString(4);
                reserveCustomerAddressLine1 = resultSet.getString(5);
                reserveCustomerAddressLine2 = resultSet.getString(6);
                reserveCustomerAddressLine3 = resultSet.getString(7);
                reserveCustomerAddressTown = resultSet.getString(8);
                reserveCustomerAddressCounty = resultSet.getString(9);
                reserveCustomerAddressPostcode = resultSet.getString(10);
                reserveCustomerAddressCountry = resultSet.getString(11);
                reserveParentWarehouseID = resultSet.getInt(12);

                addressTypeID = resultSet.getInt(13);
                addressID = resultSet.getLong(14);
                phoneNumber.setText(resultSet.getString(15));
                faxNumber.setText(resultSet.getString(16));
                emailAddress.setText(resultSet.getString(17));
                warehouseNumber.setText(resultSet.getString(18));
                exciseNumber.setText(resultSet.getString(19));
                vatNumber.setText(resultSet.getString(20));
                directDelivery = resultSet.getString(21);
                palletServiceAvailable = resultSet.getString(22);
                transmitOrdersToEDI = resultSet.getString(23);
                salesOrderNumberCode.setText(resultSet.getString(24));
                applyReserveAccountRent = resultSet.getString(25);
                storesStockAssets = resultSet.getString(26);
                transferOrderNumberCode.setText(resultSet.getString(27));                                
                dutyStatusID = resultSet.getInt(28);
                LCBExciseDutyAccount.setText(resultSet.getString(29));
                LCBCustomsDutyAccount.setText(resultSet.getString(30));
                awrsRegistrationNumber.setText(resultSet.getString(31));                
                priceListID = resultSet.getInt(32);
                // A null HalfRateVolume reads as 0 through getFloat.
                halfRateVolume.setAmount(resultSet.getFloat(33));
                emailPurchaseOrderTo.setText(resultSet.getString(34));
                emailPurchaseOrderCC.setText(resultSet.getString(35));
                emailedPurchaseOrderDirectory.setText(resultSet.getString(36));
                emailSalesOrderTo.setText(resultSet.getString(37));
                emailSalesOrderCC.setText(resultSet.getString(38));
                emailedSalesOrderDirectory.setText(resultSet.getString(39));
                notes.setText(resultSet.getString(40));

                // Empty text is left as it is; anything else is trimmed, matching how modified()
                // trims the stored values.
                if (!warehouseName.getText().equals("")) {
                    warehouseName.setText(warehouseName.getText().trim());
                }
                if (!phoneNumber.getText().equals("")) {
                    phoneNumber.setText(phoneNumber.getText().trim());
                }
                if (!faxNumber.getText().equals("")) {
                    faxNumber.setText(faxNumber.getText().trim());
                }
                if (!emailAddress.getText().equals("")) {
                    emailAddress.setText(emailAddress.getText().trim());
                }
                if (!warehouseNumber.getText().equals("")) {
                    warehouseNumber.setText(warehouseNumber.getText().trim());
                }
                if (!exciseNumber.getText().equals("")) {
                    exciseNumber.setText(exciseNumber.getText().trim());
                }
                if (!vatNumber.getText().equals("")) {
                    vatNumber.setText(vatNumber.getText().trim());
                }
                if (!salesOrderNumberCode.getText().equals("")) {
                    salesOrderNumberCode.setText(salesOrderNumberCode.getText().trim());
                }
                if (!transferOrderNumberCode.getText().equals("")) {
                    transferOrderNumberCode.setText(transferOrderNumberCode.getText().trim());
                }                
                if (!LCBExciseDutyAccount.getText().equals("")) {
                    LCBExciseDutyAccount.setText(LCBExciseDutyAccount.getText().trim());
                }                
                if (!LCBCustomsDutyAccount.getText().equals("")) {
                    LCBCustomsDutyAccount.setText(LCBCustomsDutyAccount.getText().trim());
                }                
                if (!awrsRegistrationNumber.getText().equals("")) {
                    awrsRegistrationNumber.setText(awrsRegistrationNumber.getText().trim());
                }                
                if (!emailPurchaseOrderTo.getText().equals("")) {
                    emailPurchaseOrderTo.setText(emailPurchaseOrderTo.getText().trim());
                }
                if (!emailPurchaseOrderCC.getText().equals("")) {
                    emailPurchaseOrderCC.setText(emailPurchaseOrderCC.getText().trim());
                }
                if (!emailedPurchaseOrderDirectory.getText().equals("")) {
                    emailedPurchaseOrderDirectory.setText(emailedPurchaseOrderDirectory.getText().trim());
                }
                if (!emailSalesOrderTo.getText().equals("")) {
                    emailSalesOrderTo.setText(emailSalesOrderTo.getText().trim());
                }
                if (!emailSalesOrderCC.getText().equals("")) {
                    emailSalesOrderCC.setText(emailSalesOrderCC.getText().trim());
                }
                if (!emailedSalesOrderDirectory.getText().equals("")) {
                    emailedSalesOrderDirectory.setText(emailedSalesOrderDirectory.getText().trim());
                }
                if (!notes.getText().equals("")) {
                    notes.setText(notes.getText().trim());
                }

                if (reserveCustomerName != null) {
                    reserveCustomerName = Params.getCustomerName(reserveCustomerName.trim(), reserveCustomerAddressLine1, reserveCustomerAddressTown, reserveCustomerAddressPostcode);
                    // checkCustomer adds the reserve customer to the lists if the status filter
                    // left it out, so the selection below finds its name.
                    checkCustomer(reserveCustomerID, reserveCustomerName);
                }

                // With finding true, this selection updates the index guard but does not call
                // setCustomer, so the stored contacts stay.
                this.reserveCustomerName.setSelectedItem(getCustomerName(reserveCustomerID));
                
                reserveParentWarehouseName.setSelectedItem(getWarehouseName(reserveParentWarehouseID));
                addressType.setSelectedItem(getAddressTypeName(addressTypeID));
                // The stored DutyStatusID becomes the combo index.
                dutyStatus.setSelectedIndex(dutyStatusID);
                priceList.setSelectedItem(getPriceListCode(priceListID));

                // setSelected does not fire ActionListeners, so ticking Reserve account here does
                // not apply the tblParameters defaults; the reserve controls are enabled
                // explicitly further down.
                if ((reserveAccount != null) && (reserveAccount.equals("T"))) {
                    this.reserveAccount.setSelected(true);
                }

                if ((directDelivery != null) && (directDelivery.equals("T"))) {
                    this.directDelivery.setSelected(true);
                }

                if ((palletServiceAvailable != null) && (palletServiceAvailable.equals("T"))) {
                    this.palletServiceAvailable.setSelected(true);
                }

                if ((transmitOrdersToEDI != null) && (transmitOrdersToEDI.equals("T"))) {
                    this.transmitOrdersToEDI.setSelected(true);
                }

                if ((applyReserveAccountRent != null) && (applyReserveAccountRent.equals("T"))) {
                    this.applyReserveAccountRent.setSelected(true);
                }

                if ((storesStockAssets != null) && (storesStockAssets.equals("T"))) {
                    this.storesStockAssets.setSelected(true);
                }

        		// Caret at 0 so long email and directory values show from their start.
        		emailPurchaseOrderTo.setCaretPosition(0);
        		emailPurchaseOrderCC.setCaretPosition(0);
        		emailedPurchaseOrderDirectory.setCaretPosition(0);
        		emailSalesOrderTo.setCaretPosition(0);
        		emailSalesOrderCC.setCaretPosition(0);
        		emailedSalesOrderDirectory.setCaretPosition(0);

                foundWarehouse = true;
                
            }
            resultSet.close();

        } catch (SQLException ex) {
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        }

        // Sub-panels load only for an existing row; otherwise they keep whatever state they had.
        if (foundWarehouse) {
            try {
                address.find(addressID);
                otherAddresses.find(warehouseID);
                subsidiaries.find(warehouseID);
                contacts.find(warehouseID);
                contactHistory.find(warehouseID, Params.entity_WAREHOUSE);
                rhd.find(warehouseID);
                weeklyStorage.find(warehouseID);
            } catch (Exception ex) {
                throw (ex);
            }
        }

        if (this.reserveAccount.isSelected()) {
            this.reserveCustomerName.setEnabled(true);
            includeAllCustomers.setEnabled(true);
            viewCustomer.setEnabled(true);
            reserveParentWarehouseName.setEnabled(true);
        } else {
            this.reserveCustomerName.setEnabled(false);
            includeAllCustomers.setEnabled(false);
            viewCustomer.setEnabled(false);
            reserveParentWarehouseName.setEnabled(false);
        }

        } finally {
        // The reserve listeners act on user changes again from here.
        finding = false;
        }

        warehouseName.requestFocus();

    }

    /**
     * Default for a new record: direct delivery ticked. Call after clear(); modified() then
     * reports a change for the blank record, since its default is unticked.
     */
    public void add() {
        directDelivery.setSelected(true);
    }

    /**
     * Validates, chooses insert or update by whether a row with warehouseID exists, saves the main
     * address for its ID, writes tblWarehouse, has each sub-panel save under warehouseID, pushes
     * shared details to child reserve warehouses, and commits. Failures after the address step
     * roll back the db connection and rethrow. Returns the warehouse ID, new on insert.
     */
    public long save() throws Exception {

        boolean insert = true;

        try {
            checkMand();
        } catch (Exception me) {
            throw (me);
        }

        // An unsaved record has ID 0; insert stays true unless a row with that ID exists.
        String select = "select 0 from tblWarehouse where ID = " + warehouseID;
        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", select);
            if (resultSet.next()) {insert = false;}
            resultSet.close();

        } catch (SQLException ex) {
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        }

        // Locals named like the fields hold SQL literal text: quoted strings, 'T' or 'F' for
        // flags, or Java null, which concatenation turns into the word null. Example: an empty
        // telephone field leaves phoneNumber null and produces Telephone = null in the update.
        String warehouseName = null;
        String reserveAccount = "'F'";
        long addressID = 0;
        String phoneNumber = null;
        String faxNumber = null;
        String emailAddress = null;
        String warehouseNumber = null;
        String exciseNumber = null;
        String vatNumber = null;
        String directDelivery = "'F'";
        String palletServiceAvailable = "'F'";
        String transmitOrdersToEDI = "'F'";
        String salesOrderNumberCode = null;
        String applyReserveAccountRent = "'F'";
        String storesStockAssets = "'F'";
        String transferOrderNumberCode = null;
        String LCBExciseDutyAccount = null;
        String LCBCustomsDutyAccount = null;
        String awrsRegistrationNumber = null;
        String emailPurchaseOrderTo = null;
        String emailPurchaseOrderCC = null;
        String emailedPurchaseOrderDirectory = null;
        String emailSalesOrderTo = null;
        String emailSalesOrderCC = null;
        String emailedSalesOrderDirectory = null;
        String notes = null;

        if (!this.warehouseName.getText().equals("")) {
            warehouseName = "'" + StringManager.SQLStringFormat(this.warehouseName.getText()) + "'";
        }
        if (!this.phoneNumber.getText().equals("")) {
            phoneNumber = "'" + StringManager.SQLStringFormat(this.phoneNumber.getText()) + "'";
        }
        if (!this.faxNumber.getText().equals("")) {
            faxNumber = "'" + StringManager.SQLStringFormat(this.faxNumber.getText()) + "'";
        }
        if (!this.emailAddress.getText().equals("")) {
            emailAddress = "'" + StringManager.SQLStringFormat(this.emailAddress.getText()) + "'";
        }
        if (!this.warehouseNumber.getText().equals("")) {
            warehouseNumber = "'" + StringManager.SQLStringFormat(this.warehouseNumber.getText()) + "'";
        }
        if (!this.exciseNumber.getText().equals("")) {
            exciseNumber = "'" + StringManager.SQLStringFormat(this.exciseNumber.getText()) + "'";
        }
        if (!this.vatNumber.getText().equals("")) {
            vatNumber = "'" + StringManager.SQLStringFormat(this.vatNumber.getText()) + "'";
        }
        if (!this.salesOrderNumberCode.getText().equals("")) {
            salesOrderNumberCode = "'" + StringManager.SQLStringFormat(this.salesOrderNumberCode.getText()) + "'";
        }
        if (!this.transferOrderNumberCode.getText().equals("")) {
            transferOrderNumberCode = "'" + StringManager.SQLStringFormat(this.transferOrderNumberCode.getText()) + "'";
        }
        if (!this.LCBExciseDutyAccount.getText().equals("")) {
            LCBExciseDutyAccount = "'" + StringManager.SQLStringFormat(this.LCBExciseDutyAccount.getText()) + "'";
        }
        if (!this.LCBCustomsDutyAccount.getText().equals("")) {
            LCBCustomsDutyAccount = "'" + StringManager.SQLStringFormat(this.LCBCustomsDutyAccount.getText()) + "'";
        }
        if (!this.awrsRegistrationNumber.getText().equals("")) {
            awrsRegistrationNumber = "'" + StringManager.SQLStringFormat(this.awrsRegistrationNumber.getText()) + "'";
        }
        if (!this.emailPurchaseOrderTo.getText().equals("")) {
            emailPurchaseOrderTo = "'" + StringManager.SQLStringFormat(this.emailPurchaseOrderTo.getText()) + "'";
        }
        if (!this.emailPurchaseOrderCC.getText().equals("")) {
            emailPurchaseOrderCC = "'" + StringManager.SQLStringFormat(this.emailPurchaseOrderCC.getText()) + "'";
        }
        if (!this.emailedPurchaseOrderDirectory.getText().equals("")) {
            emailedPurchaseOrderDirectory = "'" + StringManager.SQLStringFormat(this.emailedPurchaseOrderDirectory.getText()) + "'";
        }        
        if (!this.emailSalesOrderTo.getText().equals("")) {
            emailSalesOrderTo = "'" + StringManager.SQLStringFormat(this.emailSalesOrderTo.getText()) + "'";
        }
        if (!this.emailSalesOrderCC.getText().equals("")) {
            emailSalesOrderCC = "'" + StringManager.SQLStringFormat(this.emailSalesOrderCC.getText()) + "'";
        }
        if (!this.emailedSalesOrderDirectory.getText().equals("")) {
            emailedSalesOrderDirectory = "'" + StringManager.SQLStringFormat(this.emailedSalesOrderDirectory.getText()) + "'";
        }        
        if (!this.notes.getText().equals("")) {
            notes = "'" + StringManager.SQLStringFormat(this.notes.getText()) + "'";
        }
        if (this.reserveAccount.isSelected()) {
            reserveAccount = "'T'";
        }
        if (this.directDelivery.isSelected()) {
            directDelivery = "'T'";
        }
        if (this.palletServiceAvailable.isSelected()) {
            palletServiceAvailable = "'T'";
        }
        if (this.transmitOrdersToEDI.isSelected()) {
            transmitOrdersToEDI = "'T'";
        }
        if (this.applyReserveAccountRent.isSelected()) {
            applyReserveAccountRent = "'T'";
        }
        if (this.storesStockAssets.isSelected()) {
            storesStockAssets = "'T'";
        }

        String saveStatement = "";

        //    Save the address
        try {
            // Saved before the main statement because AddressID in both the insert and the update
            // takes the ID returned here.
            this.addressID = address.save();
        } catch (Exception ex) {
            throw (ex);
        }

        //    Save the main table        
        if (insert) {

            try {
                // A new ID is taken only for inserts and written to the field, so the sub-panel
                // saves below use it.
                warehouseID = IDGenerator.getID("tblWarehouse", "ID");
            } catch (Exception ex) {
                throw (ex);
            }

            saveStatement = " insert into tblWarehouse";
            saveStatement = saveStatement + "\t(ID,";
            saveStatement = saveStatement + "\t Name,";
            saveStatement = saveStatement + "    ReserveAccount,";
            saveStatement = saveStatement + "    ReserveCustomerID,";
            saveStatement = saveStatement + "    ReserveParentWarehouseID,";
            saveStatement = saveStatement + "\t AddressTypeID,";
            saveStatement = saveStatement + "\t AddressID,";
            saveStatement = saveStatement + "\t Telephone,";
            saveStatement = saveStatement + "\t Fax,";
            saveStatement = saveStatement + "\t EmailAddress,";
            saveStatement = saveStatement + "    WarehouseNumber,";
            saveStatement = saveStatement + "    ExciseNumber,";
            saveStatement = saveStatement + "    VATNumber,";
            saveStatement = saveStatement + "    DirectDelivery,";
            saveStatement = saveStatement + "    PalletServiceAvailable,";
            saveStatement = saveStatement + "    TransmitOrdersToEDI,";
            saveStatement = saveStatement + "    SalesOrderNumberCode,";
            saveStatement = saveStatement + "    ApplyReserveAccountRent,";
            saveStatement = saveStatement + "    StoresStockAssets,";
            saveStatement = saveStatement + "    TransferOrderNumberCode,";
            saveStatement = saveStatement + "\t DutyStatusID,";
            saveStatement = saveStatement + "\t LCBExciseDutyAccount,";
            saveStatement = saveStatement + "\t LCBCustomsDutyAccount,";
            saveStatement = saveStatement + "\t AWRSRegistrationNumber,";
            saveStatement = saveStatement + "\t PriceListID,";                
            saveStatement = saveStatement + "\t HalfRateVolume,";
            saveStatement = saveStatement + "    EmailPurchaseOrderTo,";
            saveStatement = saveStatement + "    EmailPurchaseOrderCC,";
            saveStatement = saveStatement + "    EmailedPurchaseOrderDirectory,";
            saveStatement = saveStatement + "    EmailSalesOrderTo,";
            saveStatement = saveStatement + "    EmailSalesOrderCC,";
            saveStatement = saveStatement + "    EmailedSalesOrderDirectory,";
            saveStatement = saveStatement + "\t Notes) values (";
            saveStatement = saveStatement + warehouseID + ",";
            saveStatement = saveStatement + warehouseName + ",";
            saveStatement = saveStatement + reserveAccount + ",";
            // Combo text maps back to IDs through the parallel lists; the blank entry and unknown
            // text give 0.
            saveStatement = saveStatement + getCustomerID((String) reserveCustomerName.getSelectedItem()) + ",";
            saveStatement = saveStatement + getWarehouseID((String) reserveParentWarehouseName.getSelectedItem()) + ",";
            saveStatement = saveStatement + getAddressTypeID((String) addressType.getSelectedItem()) + ",";
            saveStatement = saveStatement + this.addressID + ",";
            saveStatement = saveStatement + phoneNumber + ",";
            saveStatement = saveStatement + faxNumber + ",";
            saveStatement = saveStatement + emailAddress + ",";
            saveStatement = saveStatement + warehouseNumber + ",";
            saveStatement = saveStatement + exciseNumber + ",";
            saveStatement = saveStatement + vatNumber + ",";
            saveStatement = saveStatement + directDelivery + ",";
            saveStatement = saveStatement + palletServiceAvailable + ",";
            saveStatement = saveStatement + transmitOrdersToEDI + ",";
            saveStatement = saveStatement + salesOrderNumberCode + ",";
            saveStatement = saveStatement + applyReserveAccountRent + ",";
            saveStatement = saveStatement + storesStockAssets + ",";
            saveStatement = saveStatement + transferOrderNumberCode + ",";
            // Duty status is stored as the combo index, matching how find() restores it.
            saveStatement = saveStatement + dutyStatus.getSelectedIndex() + ",";
            saveStatement = saveStatement + LCBExciseDutyAccount + ",";
            saveStatement = saveStatement + LCBCustomsDutyAccount + ",";
            saveStatement = saveStatement + awrsRegistrationNumber + ",";
            saveStatement = saveStatement + getPriceListID((String) priceList.getSelectedItem()) + ",";                
            saveStatement = saveStatement + halfRateVolume.getAmount() + ",";                
            saveStatement = saveStatement + emailPurchaseOrderTo + ",";
            saveStatement = saveStatement + emailPurchaseOrderCC + ",";
            saveStatement = saveStatement + emailedPurchaseOrderDirectory + ",";
            saveStatement = saveStatement + emailSalesOrderTo + ",";
            saveStatement = saveStatement + emailSalesOrderCC + ",";
            saveStatement = saveStatement + emailedSalesOrderDirectory + ",";
            saveStatement = saveStatement + notes + ")";
        } else {

            saveStatement = " update tblWarehouse set";
            saveStatement = saveStatement + "    Name = " + warehouseName + ",";
            saveStatement = saveStatement + "        ReserveAccount = " + reserveAccount + ",";
            saveStatement = saveStatement + "        ReserveCustomerID = " + getCustomerID((String) reserveCustomerName.getSelectedItem()) + ",";
            saveStatement = saveStatement + "        ReserveParentWarehouseID = " + getWarehouseID((String) reserveParentWarehouseName.getSelectedItem()) + ",";
            saveStatement = saveStatement + "\t     AddressTypeID = " + getAddressTypeID((String) addressType.getSelectedItem()) + ",";
            saveStatement = saveStatement + "\t     AddressID = " + this.addressID + ",";
            saveStatement = saveStatement + "\t     Telephone = " + phoneNumber + ",";
            saveStatement = saveStatement + "\t     Fax = " + faxNumber + ",";
            saveStatement = saveStatement + "\t     EmailAddress = " + emailAddress + ",";
            saveStatement = saveStatement + "        WarehouseNumber = " + warehouseNumber + ",";
            saveStatement = saveStatement + "        ExciseNumber = " + exciseNumber + ",";
            saveStatement = saveStatement + "        VATNumber = " + vatNumber + ",";
            saveStatement = saveStatement + "        DirectDelivery = " + directDelivery + ",";
            saveStatement = saveStatement + "        PalletServiceAvailable = " + palletServiceAvailable + ",";
            saveStatement = saveStatement + "        TransmitOrdersToEDI = " + transmitOrdersToEDI + ",";
            saveStatement = saveStatement + "        SalesOrderNumberCode = " + salesOrderNumberCode + ",";
            saveStatement = saveStatement + "        ApplyReserveAccountRent = " + applyReserveAccountRent + ",";
            saveStatement = saveStatement + "        StoresStockAssets = " + storesStockAssets + ",";
            saveStatement = saveStatement + "        TransferOrderNumberCode = " + transferOrderNumberCode + ",";
            saveStatement = saveStatement + "\t     DutyStatusID = " + dutyStatus.getSelectedIndex() + ",";
            saveStatement = saveStatement + "\t     LCBExciseDutyAccount = " + LCBExciseDutyAccount + ",";
            saveStatement = saveStatement + "\t     LCBCustomsDutyAccount = " + LCBCustomsDutyAccount + ",";
            saveStatement = saveStatement + "\t     AWRSRegistrationNumber = " + awrsRegistrationNumber + ",";
            saveStatement = saveStatement + "\t     PriceListID = " + getPriceListID((String) priceList.getSelectedItem()) + ",";
            saveStatement = saveStatement + "\t     HalfRateVolume = " + halfRateVolume.getAmount() + ",";
            saveStatement = saveStatement + "        EmailPurchaseOrderTo = " + emailPurchaseOrderTo + ",";
            saveStatement = saveStatement + "        EmailPurchaseOrderCC = " + emailPurchaseOrderCC + ",";
            saveStatement = saveStatement + "        EmailedPurchaseOrderDirectory = " + emailedPurchaseOrderDirectory + ",";
            saveStatement = saveStatement + "        EmailSalesOrderTo = " + emailSalesOrderTo + ",";
            saveStatement = saveStatement + "        EmailSalesOrderCC = " + emailSalesOrderCC + ",";
            saveStatement = saveStatement + "        EmailedSalesOrderDirectory = " + emailedSalesOrderDirectory + ",";
            saveStatement = saveStatement + "\t     Notes = " + notes;
            saveStatement = saveStatement + " where  ID = " + warehouseID;
        }

        // Order matters: the main row first, then the sub-panels keyed by warehouseID, then
        // updateChildReserveAccounts, which copies the RH&D and rent rows the sub-panels have just
        // saved, and only then the commit.
        try {

            //    Execute the main table statement
            DatabaseManager.executeUpdate("db_statement", saveStatement);

            //    Update the other addresses
            otherAddresses.save(warehouseID);

            //    Update the subsidiaries
            subsidiaries.save(warehouseID);

            //    Update the contacts
            contacts.save(warehouseID);

            //    Update the contact history
            contactHistory.save(warehouseID, Params.entity_WAREHOUSE);

            //    Update the RHD
            rhd.save(warehouseID);

            //    Update the weekly storage
            weeklyStorage.save(warehouseID);

            //    Update the child reserve warehouses
            updateChildReserveAccounts();

            // One commit covers the main row, every sub-panel and all child updates.
            DatabaseManager.commit("db");

        } catch (SQLException ex) {
			// A failing rollback is ignored so the original error reaches the caller.
			try {
				DatabaseManager.rollback("db");
			} catch (Exception rex) {
			}
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        } catch (Exception ex) {
			try {
				DatabaseManager.rollback("db");
			} catch (Exception rex) {
			}
            throw (ex);
        }

        // From now on modified() compares with the stored row.
        foundWarehouse = true;

        return (warehouseID);

    }

    /**
     * True when anything on screen differs from the stored row, or from empty defaults for an
     * unsaved record, including any sub-panel reporting a change. A database error while reading
     * counts as "modified".
     */
    public boolean modified() {

        // Starts false and is set by any single difference; every comparison still runs.
        boolean modifiedFlag = false;

        String warehouseName = "";
        boolean reserveAccount = false;
        int reserveCustomerID = 0;
        int reserveParentWarehouseID = 0;
        int addressTypeID = 0;
        String phoneNumber = "";
        String faxNumber = "";
        String emailAddress = "";
        String warehouseNumber = "";
        String exciseNumber = "";
        String vatNumber = "";
        boolean directDelivery = false;
        boolean palletServiceAvailable = false;
        boolean transmitOrdersToEDI = false;
        String salesOrderNumberCode = "";
        boolean applyReserveAccountRent = false;
        boolean storesStockAssets = false;
        String transferOrderNumberCode = "";
        int dutyStatusID = 0;
        String LCBExciseDutyAccount = "";
        String LCBCustomsDutyAccount = "";
        String awrsRegistrationNumber = "";
        int priceListID = 0;
        float halfRateVolume = 0.0f;            
        String emailPurchaseOrderTo = "";
        String emailPurchaseOrderCC = "";
        String emailedPurchaseOrderDirectory = "";
        String emailSalesOrderTo = "";
        String emailSalesOrderCC = "";
        String emailedSalesOrderDirectory = "";
        String notes = "";

        // When no record is loaded, the screen is compared with the defaults declared above.
        if (foundWarehouse) {

            String query = " select Name,";
            query = query + "        ReserveAccount,";
            query = query + "        ReserveCustomerID,";
            query = query + "        ReserveParentWarehouseID,";
            query = query + "\t     AddressTypeID,";
            query = query + "\t     Telephone,";
            query = query + "\t     Fax,";
            query = query + "\t     EmailAddress,";
            query = query + "        WarehouseNumber,";
            query = query + "        ExciseNumber,";
            query = query + "        VATNumber,";
            query = query + "        DirectDelivery,";
            query = query + "        PalletServiceAvailable,";
            query = query + "        TransmitOrdersToEDI,";
            query = query + "        SalesOrderNumberCode,";
            query = query + "        ApplyReserveAccountRent,";
            query = query + "        StoresStockAssets,";
            query = query + "        TransferOrderNumberCode,";
            query = query + "        DutyStatusID,";
            query = query + "        LCBExciseDutyAccount,";
            query = query + "        LCBCustomsDutyAccount,";
            query = query + "        AWRSRegistrationNumber,";
            query = query + "        PriceListID,";
            query = query + "        HalfRateVolume,";
            query = query + "        EmailPurchaseOrderTo,";
            query = query + "        EmailPurchaseOrderCC,";
            query = query + "        EmailedPurchaseOrderDirectory,";
            query = query + "        EmailSalesOrderTo,";
            query = query + "        EmailSalesOrderCC,";
            query = query + "        EmailedSalesOrderDirectory,";
            query = query + "\t     Notes from";
            query = query + "   tblWarehouse where";
            query = query + "  ID = " + warehouseID;

            try {

                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                // A missing row leaves those defaults in place.
                if (resultSet.next()) {

                    warehouseName = resultSet.getString(1);
                    String reserveAccnt = resultSet.getString(2);
                    reserveCustomerID = resultSet.getInt(3);
                    reserveParentWarehouseID = resultSet.getInt(4);
                    addressTypeID = resultSet.getInt(5);
                    phoneNumber = resultSet.getString(6);
                    faxNumber = resultSet.getString(7);
                    emailAddress = resultSet.getString(8);
                    warehouseNumber = resultSet.getString(9);
                    exciseNumber = resultSet.getString(10);
                    vatNumber = resultSet.getString(11);
                    String directDeliv = resultSet.getString(12);
                    String palletServiceAvail = resultSet.getString(13);
                    String transOrdersToEDI = resultSet.getString(14);
                    salesOrderNumberCode = resultSet.getString(15);
                    String applyReserveAccountRentStr = resultSet.getString(16);
                    String storesStockAssetsStr = resultSet.getString(17);
                    transferOrderNumberCode = resultSet.getString(18);                    
                    dutyStatusID = resultSet.getInt(19);
                    LCBExciseDutyAccount = resultSet.getString(20);
                    LCBCustomsDutyAccount = resultSet.getString(21);
                    awrsRegistrationNumber = resultSet.getString(22);
                    priceListID = resultSet.getInt(23);                                        
                    halfRateVolume = resultSet.getFloat(24);
                    emailPurchaseOrderTo = resultSet.getString(25);
                    emailPurchaseOrderCC = resultSet.getString(26);
                    emailedPurchaseOrderDirectory = resultSet.getString(27);
                    emailSalesOrderTo = resultSet.getString(28);
                    emailSalesOrderCC = resultSet.getString(29);
                    emailedSalesOrderDirectory = resultSet.getString(30);
                    notes = resultSet.getString(31);

                    // Null columns become empty strings and others are trimmed, matching the
                    // trimmed text find() puts on screen.
                    if (warehouseName != null) {
                        warehouseName = warehouseName.trim();
                    } else {
                        warehouseName = "";
                    }
                    if (phoneNumber != null) {
                        phoneNumber = phoneNumber.trim();
                    } else {
                        phoneNumber = "";
                    }
                    if (faxNumber != null) {
                        faxNumber = faxNumber.trim();
                    } else {
                        faxNumber = "";
                    }
                    if (emailAddress != null) {
                        emailAddress = emailAddress.trim();
                    } else {
                        emailAddress = "";
                    }
                    if (warehouseNumber != null) {
                        warehouseNumber = warehouseNumber.trim();
                    } else {
                        warehouseNumber = "";
                    }
                    if (exciseNumber != null) {
                        exciseNumber = exciseNumber.trim();
                    } else {
                        exciseNumber = "";
                    }
                    if (vatNumber != null) {
                        vatNumber = vatNumber.trim();
                    } else {
                        vatNumber = "";
                    }
                    if (salesOrderNumberCode != null) {
                        salesOrderNumberCode = salesOrderNumberCode.trim();
                    } else {
                        salesOrderNumberCode = "";
                    }
                    if (transferOrderNumberCode != null) {
                        transferOrderNumberCode = transferOrderNumberCode.trim();
                    } else {
                        transferOrderNumberCode = "";
                    }
                    if (LCBExciseDutyAccount != null) {
                        LCBExciseDutyAccount = LCBExciseDutyAccount.trim();
                    } else {
                        LCBExciseDutyAccount = "";
                    }
                    if (LCBCustomsDutyAccount != null) {
                        LCBCustomsDutyAccount = LCBCustomsDutyAccount.trim();
                    } else {
                        LCBCustomsDutyAccount = "";
                    }                    
                    if (awrsRegistrationNumber != null) {
                        awrsRegistrationNumber = awrsRegistrationNumber.trim();
                    } else {
                        awrsRegistrationNumber = "";
                    }                    
                    if (emailPurchaseOrderTo != null) {
                        emailPurchaseOrderTo = emailPurchaseOrderTo.trim();
                    } else {
                        emailPurchaseOrderTo = "";
                    }
                    if (emailPurchaseOrderCC != null) {
                        emailPurchaseOrderCC = emailPurchaseOrderCC.trim();
                    } else {
                        emailPurchaseOrderCC = "";
                    }
                    if (emailedPurchaseOrderDirectory != null) {
                        emailedPurchaseOrderDirectory = emailedPurchaseOrderDirectory.trim();
                    } else {
                        emailedPurchaseOrderDirectory = "";
                    }
                    if (emailSalesOrderTo != null) {
                        emailSalesOrderTo = emailSalesOrderTo.trim();
                    } else {
                        emailSalesOrderTo = "";
                    }
                    if (emailSalesOrderCC != null) {
                        emailSalesOrderCC = emailSalesOrderCC.trim();
                    } else {
                        emailSalesOrderCC = "";
                    }
                    if (emailedSalesOrderDirectory != null) {
                        emailedSalesOrderDirectory = emailedSalesOrderDirectory.trim();
                    } else {
                        emailedSalesOrderDirectory = "";
                    }
                    if (notes != null) {
                        notes = notes.trim();
                    } else {
                        notes = "";
                    }

                    // Only "T" means true; null or any other value is false, as in find().
                    if ((reserveAccnt != null) && (reserveAccnt.equals("T"))) {
                        reserveAccount = true;
                    }
                    if ((directDeliv != null) && (directDeliv.equals("T"))) {
                        directDelivery = true;
                    }
                    if ((palletServiceAvail != null) && (palletServiceAvail.equals("T"))) {
                        palletServiceAvailable = true;
                    }
                    if ((transOrdersToEDI != null) && (transOrdersToEDI.equals("T"))) {
                        transmitOrdersToEDI = true;
                    }
                    if ((applyReserveAccountRentStr != null) && (applyReserveAccountRentStr.equals("T"))) {
                        applyReserveAccountRent = true;
                    }
                    if ((storesStockAssetsStr != null) && (storesStockAssetsStr.equals("T"))) {
                        storesStockAssets = true;
                    }

                }
                resultSet.close();

            } catch (Exception ex) {
                // Returning true on error means the save prompt is shown.
                return (true);
            }

        }

        // Name, telephone, fax, email, notes and the LCB and AWRS fields are compared with the
        // screen text trimmed.
        if (!warehouseName.equals(this.warehouseName.getText().trim())) {
            modifiedFlag = true;
        }
        if (reserveAccount != this.reserveAccount.isSelected()) {
            modifiedFlag = true;
        }
        // Selections are compared as IDs, so text not found in its list counts as ID 0.
        if (reserveCustomerID != getCustomerID((String) reserveCustomerName.getSelectedItem())) {
            modifiedFlag = true;
        }
        if (reserveParentWarehouseID != getWarehouseID((String) reserveParentWarehouseName.getSelectedItem())) {
            modifiedFlag = true;
        }
        if (addressTypeID != getAddressTypeID((String) addressType.getSelectedItem())) {
            modifiedFlag = true;
        }
        if (!phoneNumber.equals(this.phoneNumber.getText().trim())) {
            modifiedFlag = true;
        }
        if (!faxNumber.equals(this.faxNumber.getText().trim())) {
            modifiedFlag = true;
        }
        if (!emailAddress.equals(this.emailAddress.getText().trim())) {
            modifiedFlag = true;
        }
        if (!warehouseNumber.equals(this.warehouseNumber.getText())) {
            modifiedFlag = true;
        }
        if (!exciseNumber.equals(this.exciseNumber.getText())) {
            modifiedFlag = true;
        }
        if (!vatNumber.equals(this.vatNumber.getText())) {
            modifiedFlag = true;
        }
        if (directDelivery != this.directDelivery.isSelected()) {
            modifiedFlag = true;
        }
        if (palletServiceAvailable != this.palletServiceAvailable.isSelected()) {
            modifiedFlag = true;
        }
        if (transmitOrdersToEDI != this.transmitOrdersToEDI.isSelected()) {
            modifiedFlag = true;
        }
        if (!salesOrderNumberCode.equals(this.salesOrderNumberCode.getText())) {
            modifiedFlag = true;
        }
        if (applyReserveAccountRent != this.applyReserveAccountRent.isSelected()) {
            modifiedFlag = true;
        }
        if (storesStockAssets != this.storesStockAssets.isSelected()) {
            modifiedFlag = true;
        }
        if (!transferOrderNumberCode.equals(this.transferOrderNumberCode.getText())) {
            modifiedFlag = true;
        }
        if (dutyStatusID != dutyStatus.getSelectedIndex()) {
            modifiedFlag = true;
        }        
        if (!LCBExciseDutyAccount.equals(this.LCBExciseDutyAccount.getText().trim())) {
            modifiedFlag = true;
        }        
        if (!LCBCustomsDutyAccount.equals(this.LCBCustomsDutyAccount.getText().trim())) {
            modifiedFlag = true;
        }        
        if (!awrsRegistrationNumber.equals(this.awrsRegistrationNumber.getText().trim())) {
            modifiedFlag = true;
        }        
        if (priceListID != getPriceListID((String) priceList.getSelectedItem())) {
            modifiedFlag = true;
        }        
        // The stored value is read as a float and the field's amount cast to float, so both sides
        // compare at float precision.
        if (halfRateVolume != (float) this.halfRateVolume.getAmount()) {
            modifiedFlag = true;
        }      
        if (!emailPurchaseOrderTo.equals(this.emailPurchaseOrderTo.getText())) {
            modifiedFlag = true;
        }
        if (!emailPurchaseOrderCC.equals(this.emailPurchaseOrderCC.getText())) {
            modifiedFlag = true;
        }
        if (!emailedPurchaseOrderDirectory.equals(this.emailedPurchaseOrderDirectory.getText())) {
            modifiedFlag = true;
        }
        if (!emailSalesOrderTo.equals(this.emailSalesOrderTo.getText())) {
            modifiedFlag = true;
        }
        if (!emailSalesOrderCC.equals(this.emailSalesOrderCC.getText())) {
            modifiedFlag = true;
        }
        if (!emailedSalesOrderDirectory.equals(this.emailedSalesOrderDirectory.getText())) {
            modifiedFlag = true;
        }
        if (!notes.equals(this.notes.getText().trim())) {
            modifiedFlag = true;
        }
        // Sub-panel changes count too, so edits only to contacts or rates still bring up the save
        // prompt.
        if (address.modified()) {
            modifiedFlag = true;
        }
        if (otherAddresses.modified()) {
            modifiedFlag = true;
        }
        if (subsidiaries.modified()) {
            modifiedFlag = true;
        }
        if (contacts.modified()) {
            modifiedFlag = true;
        }
        if (contactHistory.modified()) {
            modifiedFlag = true;
        }
        if (rhd.modified()) {
            modifiedFlag = true;
        }
        if (weeklyStorage.modified()) {
            modifiedFlag = true;
        }

        return (modifiedFlag);

    }

    /**
     * Registers the listener on each editable field and sub-panel rather than on this panel, since
     * key events go to the focused component. super.addKeyListener is not called, so the panel
     * itself gets none.
     */
    @Override
    public void addKeyListener(KeyListener l) {

        warehouseName.addKeyListener(l);
        reserveAccount.addKeyListener(l);
        reserveCustomerName.addKeyListener(l);
        reserveParentWarehouseName.addKeyListener(l);
        addressType.addKeyListener(l);
        phoneNumber.addKeyListener(l);
        faxNumber.addKeyListener(l);
        emailAddress.addKeyListener(l);
        warehouseNumber.addKeyListener(l);
        exciseNumber.addKeyListener(l);
        vatNumber.addKeyListener(l);
        directDelivery.addKeyListener(l);
        palletServiceAvailable.addKeyListener(l);
        transmitOrdersToEDI.addKeyListener(l);
        salesOrderNumberCode.addKeyListener(l);
        applyReserveAccountRent.addKeyListener(l);
        storesStockAssets.addKeyListener(l);
        transferOrderNumberCode.addKeyListener(l);
        dutyStatus.addKeyListener(l);
        LCBExciseDutyAccount.addKeyListener(l);
        LCBCustomsDutyAccount.addKeyListener(l);
        awrsRegistrationNumber.addKeyListener(l);
        priceList.addKeyListener(l);                       
        halfRateVolume.addKeyListener(l);
        emailPurchaseOrderTo.addKeyListener(l);
        emailPurchaseOrderCC.addKeyListener(l);
        emailedPurchaseOrderDirectory.addKeyListener(l);
        emailSalesOrderTo.addKeyListener(l);
        emailSalesOrderCC.addKeyListener(l);
        emailedSalesOrderDirectory.addKeyListener(l);
        notes.addKeyListener(l);
        address.addKeyListener(l);
        otherAddresses.addKeyListener(l);
        subsidiaries.addKeyListener(l);
        contacts.addKeyListener(l);
        contactHistory.addKeyListener(l);
        rhd.addKeyListener(l);
        weeklyStorage.addKeyListener(l);

    }

    /**
     * Deletes a warehouse with its addresses, contacts, RH&D, rent and subsidiary rows, then
     * commits. It refuses, with a message naming the warehouse, when tblStock, tblPurchaseOrder or
     * tblSalesOrder has any row for the ID; those checks run before any delete. Any failure rolls
     * back.
     */
    public static void deleteWarehouse(long warehouseID) throws Exception {

        Vector<Long> addressIDs = new Vector<Long>();
        Vector<Long> contactIDs = new Vector<Long>();
        String query = "";
        String delete = "";
        String warehouseName = "";

        try {

            query = " select Name,";
            query = query + "        AddressID";
            query = query + " from   tblWarehouse where";
            query = query + "  ID = " + warehouseID;

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
                warehouseName = resultSet.getString(1);
                long addressID = resultSet.getLong(2);
                if (warehouseName != null) {
                    warehouseName = warehouseName.trim();
                }
                // The main address goes first in addressIDs; the other addresses from
                // tblWarehouseAddress follow, and each is deleted from tblAddress with its link
                // row.
                addressIDs.addElement(new Long(addressID));
            }
            resultSet.close();

            //    Check any stock records exist for this warehouse id
            boolean assigned = false;

            // One row is enough to refuse; select 0 returns no data, only whether a row exists.
            query = " select 0 from";
            query = query + "   tblStock where";
            query = query + "  WarehouseID = " + warehouseID;

            try {
                resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    assigned = true;
                }
                resultSet.close();
            } catch (SQLException ex) {
                throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
            }

            if (assigned) {
                // The throw is inside the outer try, so the general catch rolls back, with nothing
                // yet written, and passes the message on.
                throw (new Exception("Warehouse \'" + warehouseName + "\' has been assigned to stock"));
            }

            //    Check any purchase order records exist for this warehouse id
            assigned = false;

            query = " select 0 from";
            query = query + "   tblPurchaseOrder where";
            query = query + "  WarehouseID = " + warehouseID;

            try {
                resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    assigned = true;
                }
                resultSet.close();
            } catch (SQLException ex) {
                throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
            }

            if (assigned) {
                throw (new Exception("Warehouse \'" + warehouseName + "\' has been assigned to one or more purchase order"));
            }

            //    Check any sales order records exist for this warehouse id
            assigned = false;

            query = " select 0 from";
            query = query + "   tblSalesOrder where";
            query = query + "  WarehouseID = " + warehouseID;

            try {
                resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                    assigned = true;
                }
                resultSet.close();
            } catch (SQLException ex) {
                throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
            }

            if (assigned) {
                throw (new Exception("Warehouse \'" + warehouseName + "\' has been assigned to one or more sales order"));
            }

            // Read only after all three checks pass.
            query = " select AddressID from";
            query = query + "   tblWarehouseAddress where";
            query = query + "  WarehouseID = " + warehouseID;

            resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {
                long addressID = resultSet.getLong(1);
                addressIDs.addElement(new Long(addressID));
            }
            resultSet.close();

            query = " select ContactID from   tblWarehouseContact where  WarehouseID = " + warehouseID;

            resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next()) {
                long contactID = resultSet.getLong(1);
                contactIDs.addElement(new Long(contactID));
            }
            resultSet.close();

            // Each address row and its link row are deleted together.
            for (int i = 0; i < addressIDs.size(); i++) {

                long addressID = addressIDs.elementAt(i).longValue();

                delete = " delete from tblAddress where  ID = " + addressID;
                DatabaseManager.executeUpdate("db_statement", delete);

                delete = " delete from tblWarehouseAddress where";
                delete = delete + "  WarehouseID = " + warehouseID + " and";
                delete = delete + "    AddressID = " + addressID;
                DatabaseManager.executeUpdate("db_statement", delete);

            }

            for (int i = 0; i < contactIDs.size(); i++) {

                long contactID = contactIDs.elementAt(i).longValue();

                // Contacts are removed through WarehouseContacts.deleteContact before their link
                // rows.
                WarehouseContacts.deleteContact(contactID);

                delete = " delete from tblWarehouseContact where";
                delete = delete + "  WarehouseID = " + warehouseID + " and";
                delete = delete + "    ContactID = " + contactID;
                DatabaseManager.executeUpdate("db_statement", delete);

            }

            // Rates and subsidiaries are deleted by WarehouseID in one statement each.
            delete = " delete from tblWarehouseRHD where  WarehouseID = " + warehouseID;
            DatabaseManager.executeUpdate("db_statement", delete);

            delete = " delete from tblWarehouseWeeklyStorage where  WarehouseID = " + warehouseID;
            DatabaseManager.executeUpdate("db_statement", delete);

            delete = " delete from tblWarehouseSubsidiary where  WarehouseID = " + warehouseID;
            DatabaseManager.executeUpdate("db_statement", delete);

            // The warehouse row goes last, after every row that refers to it.
            delete = " delete from tblWarehouse where  ID = " + warehouseID;
            DatabaseManager.executeUpdate("db_statement", delete);

            // Nothing is kept unless every delete has run.
            DatabaseManager.commit("db");

        } catch (SQLException ex) {
			try {
				DatabaseManager.rollback("db");
			} catch (Exception rex) {
			}
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        } catch (Exception ex) {
			try {
				DatabaseManager.rollback("db");
			} catch (Exception rex) {
			}
            throw (ex);
        }

    }

    /**
     * Returns focus to this panel after a dialog closes.
     */
    public void dialogClosed() {

        this.requestFocus();

    }

    /**
     * Reloads the contact history for the shown record.
     */
    public void refreshRows() {
        contactHistory.find(warehouseID, Params.entity_WAREHOUSE);
    }

    /**
     * These getters return the current screen values, unsaved edits included.
     */
    public String getWarehouseName() {
        return (warehouseName.getText());
    }

    public Address getAddress() {
        return (address.getAddress());
    }

    public String getPhoneNumber() {
        return (phoneNumber.getText());
    }

    public String getFaxNumber() {
        return (faxNumber.getText());
    }

    public String getEmailAddress() {
        return (emailAddress.getText());
    }

}
